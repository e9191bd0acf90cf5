/*
 * Plain stand-in for the user-rights framework's role node.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree node of a role; init, run by the constructor, adds the role's users as children.
 */
public class RoleNode implements IPermissionHolderNode {
	private final IRole role;
	private final List<UserNode> children = new ArrayList<>();

	public RoleNode(IRole role) {
		this.role = role;
		init(role);
	}

	protected void init(IRole role) {
		for (IUser user : role.getUsers()) {
			children.add(new UserNode(user));
		}
	}

	public Object[] getChildren() {
		return children.toArray();
	}

	@Override
	public IPermissionHolder getPermissionHolder() {
		return role;
	}
}
