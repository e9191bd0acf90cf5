/*
 * Plain stand-in for the user-rights framework's holder list table.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * A table of users or roles.
 */
public class UserListTable {
	private IPermissionHolder[] holders = new IPermissionHolder[0];
	private TableViewer viewer;

	public TableViewer createViewer(Composite parent, int style, IDirtyStateProvider dirtyState) {
		viewer = new TableViewer(parent, style);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new PermissionHolderLabelProvider(dirtyState));
		viewer.setInput(holders);
		return viewer;
	}

	/** The listed holders; never null. */
	public IPermissionHolder[] getPermissionHolders() {
		return holders;
	}

	/** Lists the holders; null empties the table. */
	public void setPermissionHolders(IPermissionHolder[] holders) {
		this.holders = holders == null ? new IPermissionHolder[0] : holders;
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.setInput(this.holders);
		}
	}
}
