/*
 * Plain stand-in for the user-rights framework's role type.
 */
package com.tallarix.urm.core.userprofile;

/**
 * A role; an active administrative role gives its users admin rights.
 */
public interface IRole extends IPermissionHolder {

	boolean isAdministrative();

	/** The users that hold the role. */
	IUser[] getUsers();
}
