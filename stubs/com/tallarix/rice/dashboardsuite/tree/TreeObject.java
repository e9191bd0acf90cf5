/*
 * Plain stand-in for the host application's tree object.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A node of the host's trees. Changes go to its listeners and up to its parent.
 */
public class TreeObject implements IAdaptable {
	private final List<ITreeObjectListener> listeners = new CopyOnWriteArrayList<>();
	private volatile TreeParent parent;

	public TreeParent getParent() {
		return parent;
	}

	public void setParent(TreeParent parent) {
		this.parent = parent;
	}

	/** The label the host's tree shows. */
	public String getDisplayName() {
		return getClass().getSimpleName();
	}

	public void addTreeObjectListener(ITreeObjectListener listener) {
		listeners.add(listener);
	}

	public void removeTreeObjectListener(ITreeObjectListener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners, and the parent's, that the object changed. */
	public void fireChange(TreeObject changed) {
		listeners.forEach(listener -> listener.treeObjectUpdated(changed));
		TreeParent current = parent;
		if (current != null) {
			current.fireChange(changed);
		}
	}

	/** Tells the listeners that the object is closed. */
	public void close() {
		listeners.forEach(listener -> listener.treeObjectClosed(this));
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(this) ? adapter.cast(this) : null;
	}
}
