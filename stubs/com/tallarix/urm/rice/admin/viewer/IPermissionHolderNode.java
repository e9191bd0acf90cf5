/*
 * Plain stand-in for the user-rights framework's holder node type.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;

/**
 * A tree node that stands for a user or role.
 */
public interface IPermissionHolderNode {

	IPermissionHolder getPermissionHolder();
}
