/*
 * Plain stand-in for the user-rights framework's desktop service helper.
 */
package com.tallarix.urm.rice.internal;

import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;

import org.eclipse.swt.widgets.Display;

/**
 * Shows the sign-in prompt as a plain SWT dialog.
 */
public class URMServiceHelper implements IURMServiceHelper {
	protected final AbstractLoginPreferences loginPrefs = new AbstractLoginPreferences() {
	};
	private volatile DefaultPermissionsService service;

	@Override
	public void setPermissionsService(DefaultPermissionsService service) {
		this.service = service;
	}

	/** Opens the sign-in dialog, unless someone is signed in and force is false. */
	@Override
	public void promptForSignIn(boolean force, boolean lockUI) {
		if (force || !service.isServiceActive()) {
			Display display = Display.getDefault();
			display.asyncExec(() -> new SignInDialog(display.getActiveShell(), service).open());
		}
	}
}
