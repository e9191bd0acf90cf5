/*
 * Plain stand-in for the user-rights framework's data source tree node.
 */
package com.tallarix.urm.rice.prodtree;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.internal.URMActivator;

/**
 * A tree node for a data source: while open it is registered under the source's id and the source
 * is one of the sign-in service's sources.
 */
public class URMTreeObject extends TreeParent {
	private volatile IDataSourceProvider dataSource;

	public URMTreeObject(IDataSourceProvider dataSource) {
		this.dataSource = dataSource;
		URMTreeObjectRegistry.getRegistry().register(this);
		URMActivator.getDefault().getPermissionsService().addSource(dataSource);
	}

	public IDataSourceProvider getDataSource() {
		return dataSource;
	}

	/** Puts the new provider in place of the current one, with the current one's status. */
	public void updateDataSource(IDataSourceProvider newSource) {
		IDataSourceProvider old = dataSource;
		newSource.setOnlineStatus(old.getOnlineStatus());
		dataSource = newSource;
		URMActivator.getDefault().getPermissionsService().replaceSource(old, newSource);
		fireChange(this);
	}

	@Override
	public String getDisplayName() {
		return dataSource instanceof CSDataSourceProvider ? ((CSDataSourceProvider) dataSource).getConnectionSettings().getSetting("name") : dataSource.getSourceID();
	}

	@Override
	public void close() {
		URMTreeObjectRegistry.getRegistry().unregister(this);
		URMActivator.getDefault().getPermissionsService().removeSource(dataSource);
		super.close();
	}
}
