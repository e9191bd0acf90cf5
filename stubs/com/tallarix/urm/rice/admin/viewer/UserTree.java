/*
 * Plain stand-in for the user-rights framework's user and role tree.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A tree of role nodes and user nodes. It may be built from any thread: the widget work is done
 * on the UI thread.
 */
public class UserTree {
	private TreeViewer viewer;
	private volatile boolean ignoreUsers;

	public TreeViewer createTreeViewer(Composite parent, int style, IDirtyStateProvider dirtyState) {
		viewer = new TreeViewer(parent, style);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return (Object[]) input;
			}

			public Object[] getChildren(Object element) {
				return element instanceof RoleNode ? ((RoleNode) element).getChildren() : new Object[0];
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new PermissionHolderLabelProvider(dirtyState));
		viewer.setInput(new Object[0]);
		return viewer;
	}

	public TreeViewer getTreeViewer() {
		return viewer;
	}

	/** With users ignored, only roles are listed. */
	public void setIgnoreUsers(boolean ignoreUsers) {
		this.ignoreUsers = ignoreUsers;
	}

	/**
	 * Lists the roles and users (either may be null) and selects the holder, when given, else the
	 * one selected before.
	 */
	public void buildTree(IRole[] roles, IUser[] users, IPermissionHolder selected, boolean expandAll) {
		List<Object> nodes = new ArrayList<>();
		for (IRole role : roles == null ? new IRole[0] : roles) {
			nodes.add(createRoleNode(role));
		}
		for (IUser user : users == null || ignoreUsers ? new IUser[0] : users) {
			nodes.add(new UserNode(user));
		}
		Display.getDefault().asyncExec(() -> {
			if (viewer != null && !viewer.getControl().isDisposed()) {
				Object before = viewer.getStructuredSelection().getFirstElement();
				viewer.setInput(nodes.toArray());
				if (expandAll) {
					viewer.expandAll();
				}
				if (selected != null || before instanceof IPermissionHolderNode) {
					setSelectedHolder(selected != null ? selected : ((IPermissionHolderNode) before).getPermissionHolder());
				}
			}
		});
	}

	/** Lists the administration's roles, and its users unless they are ignored. */
	public void buildFromPermissionsAdmin(IPermissionsAdministration admin) {
		buildTree(admin.getAllRoles(), ignoreUsers ? null : admin.getAllUsers(null), null, false);
	}

	/** Selects the node of the holder, which tells the selection listeners. */
	public void setSelectedHolder(IPermissionHolder holder) {
		for (Object node : (Object[]) viewer.getInput()) {
			if (holder.equals(((IPermissionHolderNode) node).getPermissionHolder())) {
				viewer.setSelection(new StructuredSelection(node), true);
				return;
			}
		}
	}

	public void setEnabled(boolean enabled) {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.getControl().setEnabled(enabled);
		}
	}

	protected RoleNode createRoleNode(IRole role) {
		return new RoleNode(role);
	}
}
