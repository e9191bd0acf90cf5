package com.tallarix.eevee.urm.rice.admin.prodtree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.eevee.urm.core.impl.datasource.DBECustomDataSource;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.prodtree.URMTreeObject;
import com.tallarix.urm.rice.prodtree.URMTreeObjectRegistry;

import javax.naming.NamingException;

public class DBEUrmAdminTreeObjectFactory implements ICSTreeObjectFactory {

	/**
	 * Returns a DBEUrmAdminTreeObject for the ConnectionSettings, either a new one or the
	 * registered one updated with the data source. Returns null if none applies.
	 *
	 * @param cs an ConnectionSetting instance.
	 * @return the tree object, or null.
	 */
	@Override
	public TreeObject getTreeObject(ConnectionSettings cs) {
		try {
			IDataSourceProvider dsp = CSDataSourceProvider.getDataSourceProvider(cs, new DBECustomDataSource());
			// A node already registered for this source ID is reused only if it is a
			// DBEUrmAdminTreeObject. Any other node is closed and replaced by a new one.
			URMTreeObject treeObj = URMTreeObjectRegistry.getRegistry().getDataSourceTreeObj(dsp.getSourceID());
			if (dsp != null && (treeObj == null
					|| !(treeObj instanceof DBEUrmAdminTreeObject))) {
				if (treeObj != null) {
					treeObj.close();
				}
				return new DBEUrmAdminTreeObject(dsp);				
			} else if (treeObj == null){
				return null;
			} else {
				// The reused node keeps its identity but takes the newly built provider.
				treeObj.updateDataSource(dsp);
				return treeObj;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		} catch (NamingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
