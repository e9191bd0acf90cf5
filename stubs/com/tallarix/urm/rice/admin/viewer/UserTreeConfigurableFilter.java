/*
 * Plain stand-in for the user-rights framework's configurable-users filter.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IUser;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Hides the users the user form cannot edit: LDAP users.
 */
public class UserTreeConfigurableFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		IPermissionHolder holder = element instanceof IPermissionHolderNode ? ((IPermissionHolderNode) element).getPermissionHolder() : null;
		return !(holder instanceof IUser && holder.isLDAP());
	}
}
