/*
 * Plain stand-in for the user-rights framework's administration type.
 */
package com.tallarix.urm.core.admin;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Administration of a data source's users and roles.
 */
public interface IPermissionsAdministration {

	IUser[] getAllUsers(IProgressMonitor monitor);

	IRole[] getAllRoles();

	/**
	 * Creates the holders that have no id yet, giving each the id the source chose.
	 *
	 * @return false when one could not be created; the monitor may tell why
	 */
	boolean updateUsers(IPermissionHolder[] holders, IProgressMonitor monitor);

	int getNumLicensedUsersAllowed();
}
