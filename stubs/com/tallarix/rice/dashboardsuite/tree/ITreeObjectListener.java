/*
 * Plain stand-in for the host application's tree object listener.
 */
package com.tallarix.rice.dashboardsuite.tree;

/**
 * Told of changes to a tree object.
 */
public interface ITreeObjectListener {

	void treeObjectUpdated(TreeObject obj);

	void treeObjectClosed(TreeObject obj);

	void replaceTreeObject(TreeObject oldObject, TreeObject newObject);
}
