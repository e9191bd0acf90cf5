/*
 * Plain stand-in for the user-rights framework's admin tree node.
 */
package com.tallarix.urm.rice.admin.prodtree;

import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.internal.URMActivator;
import com.tallarix.urm.rice.prodtree.URMTreeObject;

import java.util.function.Consumer;

/**
 * The server tree node of a user-rights data source; updateSourceState is called whenever the
 * sign-in service's active source changes.
 */
public abstract class URMAdminTreeObject extends URMTreeObject implements IDisplayTreeObject {
	private final Consumer<IPermissionsService> sourceListener = this::updateSourceState;
	private volatile boolean activeSource;

	public URMAdminTreeObject(IDataSourceProvider dataSourceProvider) {
		super(dataSourceProvider);
		URMActivator.getDefault().getPermissionsService().addSourceListener(sourceListener);
		updateSourceState(URMActivator.getDefault().getPermissionsService());
	}

	/** Marks the node active when its source is the service's active source. */
	public void updateSourceState(IPermissionsService permissionService) {
		setActiveSource(permissionService instanceof IMultipleSourceService
				&& getDataSource() == ((IMultipleSourceService) permissionService).getActiveSource());
	}

	public boolean isActiveSource() {
		return activeSource;
	}

	public void setActiveSource(boolean activeSource) {
		this.activeSource = activeSource;
	}

	@Override
	public void close() {
		URMActivator.getDefault().getPermissionsService().removeSourceListener(sourceListener);
		super.close();
	}
}
