/*
 * Plain stand-in for the user-rights framework's user node.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IUser;

/**
 * The tree node of a user.
 */
public class UserNode implements IPermissionHolderNode {
	private final IUser user;

	public UserNode(IUser user) {
		this.user = user;
	}

	@Override
	public IPermissionHolder getPermissionHolder() {
		return user;
	}
}
