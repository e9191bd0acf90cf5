/*
 * Plain stand-in for the user-rights framework's permission holder form.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionsService;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The form that creates users and roles and edits a holder's permissions in its permissions
 * dialog.
 */
public abstract class PermHolderForm {
	/** The holder's profile part, or null when the form has none. */
	protected Control profileDialog;
	protected Label usernameLabel;
	protected final PermissionsDialog permissionsDialog = new PermissionsDialog();
	private final IDialogUpdateListener updateListener;

	public PermHolderForm(IPermissionsAdministration permAdmin, IPermissionsService permService, IDialogUpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	public Composite createComposite(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new GridLayout());
		usernameLabel = new Label(composite, SWT.NONE);
		usernameLabel.setText("Permissions");
		return composite;
	}

	public abstract void createUser();

	public abstract void createRole();

	public boolean isDirty() {
		return permissionsDialog.isDirty();
	}

	/**
	 * Asks whether to save the permission changes.
	 *
	 * @return IDialogConstants.OK_ID after Yes (saved) or No (dropped), else CANCEL_ID
	 */
	public int promptForSave() {
		MessageDialog dialog = new MessageDialog(getShell(), "Save Changes", null, "Would you like to save the permission changes?",
				MessageDialog.QUESTION, new String[] {"Yes", "No", "Cancel"}, 0);
		switch (dialog.open()) {
			case 0:
				saveSettings();
				return IDialogConstants.OK_ID;
			case 1:
				clear(true);
				return IDialogConstants.OK_ID;
			default:
				return IDialogConstants.CANCEL_ID;
		}
	}

	/** Drops the unsaved permission changes. */
	public void clear(boolean dropChanges) {
		if (dropChanges) {
			permissionsDialog.reset();
		}
	}

	public void saveSettings() {
		permissionsDialog.save();
	}

	protected void notifyUpdateListeners(Object updatedObject) {
		updateListener.dialogUpdated(updatedObject);
	}

	public Shell getShell() {
		return usernameLabel.getShell();
	}
}
