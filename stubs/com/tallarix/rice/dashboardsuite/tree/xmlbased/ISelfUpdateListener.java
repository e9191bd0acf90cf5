/*
 * Plain stand-in for the host application's self-update listener type.
 */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;

/**
 * Told when a self-updating node took a changed configuration.
 */
public interface ISelfUpdateListener {

	void treeUpdated(TreeParent parent);
}
