/*
 * Lets an administrator create new users and roles by name on top of the base permission-holder
 * form. createUser and createRole each first offer to save unsaved edits, ask for a name of 1 to
 * 64 characters, and clear the form. They then send one new holder to the administration's
 * updateUsers call with a fresh progress monitor. On success the update listeners get the new
 * holder; otherwise a warning shows the monitor's response message, or a generic text when that
 * message is empty.
 */
package com.tallarix.eevee.urm.rice.admin.dialogs;

import com.tallarix.eevee.urm.core.impl.rwpservice.RequestProgressMonitor;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.dialogs.IDialogUpdateListener;
import com.tallarix.urm.rice.admin.dialogs.PermHolderForm;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

public class DBEPermHolderForm extends PermHolderForm {
	/**
	 * Kept here as well as in the base so both create methods can call updateUsers directly.
	 */
	private IPermissionsAdministration permAdmin;
	
	public DBEPermHolderForm(IPermissionsAdministration permAdmin,
							 IPermissionsService permService,
							 IDialogUpdateListener updateListener) {
		super(permAdmin, permService, updateListener);
		this.permAdmin = permAdmin;
		this.profileDialog = null;
	}
	
	/**
	 * Returns the entered name, or null if the dialog is cancelled; isRole only switches the
	 * labels and error text, so users and roles share the same length rule.
	 */
	protected String promptForUsername(final boolean isRole) {
		String nameType = isRole ? "Role" : "User";

		InputDialog dlg = new InputDialog(usernameLabel.getShell(),
						"Enter " +nameType+ " name" ,nameType + " name:",
						"", new IInputValidator() {								
			@Override
			public String isValid(String newText) {
				// A non-null return is shown as the error and keeps OK disabled, so "" and a
				// 65-character name are refused while a 64-character name is accepted.
				if(newText.isEmpty()  || newText.length() > 64) {
					return isRole ? "Role names must be between 1 and 64 characters in length." :
									"Username names must be between 1 and 64 characters in length.";
				}						
				return null;
			}
		});
		if(dlg.open() == InputDialog.OK){
			return dlg.getValue();
		}
		return null;
	}
	
	
	@Override
	public void createUser() {
		// Aborts unless the form is clean or the save prompt ends with OK, so pending edits are
		// never silently discarded.
		if (isDirty() && this.promptForSave() != IDialogConstants.OK_ID) {
			return;
		}
		String newUserID = promptForUsername(false);
		if(newUserID != null){
			clear(true);
			RequestProgressMonitor monitor = new RequestProgressMonitor();
			DBEUser user = new DBEUser(null, newUserID, null, null, true, true);
			boolean result = false;
			
			// Any exception from the call ends with a generic warning and skips the listener
			// notification.
			try {
				result = this.permAdmin.updateUsers(new IPermissionHolder[]{user}, monitor);
			} catch (Exception e) {
				displayWarning("User", "There was a problem creating a new user");
				return;
			}

			if (result) {
				notifyUpdateListeners(user);
			} else {
				// A false result without an exception means the server refused; its message comes
				// from the monitor filled in during the call.
				displayWarning("User", monitor.getResponseMessage());
			}

		}
	}
	
	/**
	 * Follows the same flow as createUser, but building the role and the monitor also sits inside
	 * the try, so a failure there also ends in the generic warning; roles are also sent through
	 * updateUsers.
	 */
	public void createRole() {
		if (isDirty() && this.promptForSave() != IDialogConstants.OK_ID) {
			return;
		}
		String newRoleID = promptForUsername(true);
		if(newRoleID != null){
			clear(true);
			try {
				DBERole role = new DBERole(null, newRoleID, null, null, true, true);
				
				RequestProgressMonitor monitor = new RequestProgressMonitor();
				
				if (this.permAdmin.updateUsers(new IPermissionHolder[]{role}, monitor)) {
					notifyUpdateListeners(role);
				} else {
					displayWarning("Role", monitor.getResponseMessage());
				}
			} catch (Exception e) {
				displayWarning("Role", "There was a problem creating a new role");
			}
		}
	}
	
	@Override
	public Composite createComposite(Composite parent, int style) {
		// The base composite is still built on the same parent, but callers receive the
		// permissions dialog's composite.
		super.createComposite(parent, style);
		return this.permissionsDialog.createComposite(parent, style);
	}
	
	/**
	 * A null or empty message is replaced using the title, so title "Role" gives "There was a
	 * problem creating a new Role.".
	 */
	private void displayWarning(String title, String message) {
		if (message == null || message.isEmpty()) {
			message = "There was a problem creating a new " + title + ".";
		}
		
		MessageDialog.openWarning(this.getShell(), title, message);
	}
}
