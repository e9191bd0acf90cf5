/*
 * Plain stand-in for the user-rights framework's user type.
 */
package com.tallarix.urm.core.userprofile;

/**
 * A user, which holds roles.
 */
public interface IUser extends IPermissionHolder {

	IRole[] getRoles();
}
