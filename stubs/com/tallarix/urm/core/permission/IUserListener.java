/*
 * Plain stand-in for the user-rights framework's user listener.
 */
package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * Told when the signed-in user changes; the user is null after a sign-out.
 */
public interface IUserListener {

	void userChanged(IPermissionsService service, IUser newUser);
}
