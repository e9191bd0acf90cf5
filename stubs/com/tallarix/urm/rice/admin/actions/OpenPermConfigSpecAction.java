/*
 * Plain stand-in for the user-rights framework's open-admin-dialog action.
 */
package com.tallarix.urm.rice.admin.actions;

import com.tallarix.urm.rice.admin.dialogs.AdminDialog;

import org.eclipse.jface.action.Action;

/**
 * Opens the admin dialog that createDialog makes; it is enabled while updateActionEnabled says so.
 */
public abstract class OpenPermConfigSpecAction extends Action {

	public OpenPermConfigSpecAction(int style) {
		super("Permissions...", style);
	}

	/** The dialog to open, or null. */
	protected abstract AdminDialog createDialog();

	protected abstract boolean updateActionEnabled();

	@Override
	public boolean isEnabled() {
		return updateActionEnabled();
	}

	@Override
	public void run() {
		AdminDialog dialog = createDialog();
		if (dialog != null) {
			dialog.open();
		}
	}
}
