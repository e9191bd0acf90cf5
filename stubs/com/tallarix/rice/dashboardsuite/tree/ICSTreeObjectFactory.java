/*
 * Plain stand-in for the host application's tree object factory type.
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

/**
 * Makes the tree object for connection settings.
 */
public interface ICSTreeObjectFactory {

	TreeObject getTreeObject(ConnectionSettings cs);
}
