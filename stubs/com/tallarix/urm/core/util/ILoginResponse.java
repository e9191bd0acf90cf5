/*
 * Plain stand-in for the user-rights framework's login response.
 */
package com.tallarix.urm.core.util;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * The answer to a login: the user, or null and a message.
 */
public interface ILoginResponse {

	IUser getUser();

	String getResponseMessage();
}
