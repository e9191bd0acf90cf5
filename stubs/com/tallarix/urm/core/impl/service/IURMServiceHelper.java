/*
 * Plain stand-in for the user-rights framework's service helper type.
 */
package com.tallarix.urm.core.impl.service;

/**
 * The UI part of the sign-in service: it shows the sign-in prompt.
 */
public interface IURMServiceHelper {

	void setPermissionsService(DefaultPermissionsService service);

	void promptForSignIn(boolean force, boolean lockUI);
}
