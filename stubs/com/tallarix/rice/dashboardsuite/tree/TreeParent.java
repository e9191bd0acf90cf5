/*
 * Plain stand-in for the host application's tree parent.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A tree node with children; closing it closes them.
 */
public class TreeParent extends TreeObject {
	private final List<TreeObject> children = new CopyOnWriteArrayList<>();

	/** Adds the child and makes this its parent; notify fires a change. */
	public void addChild(TreeObject child, boolean notify) {
		children.add(child);
		child.setParent(this);
		if (notify) {
			fireChange(this);
		}
	}

	public void removeChild(TreeObject child) {
		if (children.remove(child)) {
			child.setParent(null);
			fireChange(this);
		}
	}

	public void clearChildren() {
		for (TreeObject child : children) {
			removeChild(child);
		}
	}

	public TreeObject[] getChildren() {
		return children.toArray(new TreeObject[0]);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	@Override
	public void close() {
		children.forEach(TreeObject::close);
		super.close();
	}
}
