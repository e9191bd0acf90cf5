/*
 * Plain stand-in for the user-rights framework's sign-in service.
 */
package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * Who is signed in and what they may do.
 */
public interface IPermissionsService {

	IUser getActiveUser();

	String getActiveUserID();

	boolean isDefaultUser();

	boolean isSystemInitialised();

	boolean hasAdminPrivileges();

	void promptForSignIn(boolean force);

	boolean isAllowed(IUser user, String objectId, String right);
}
