/*
 * Opens the permissions administration dialog from the tree, enabled only when the active user is
 * an admin DBEUser.
 */
package com.tallarix.eevee.urm.rice.admin.prodtree;

import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.actions.OpenPermConfigSpecAction;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;

import org.eclipse.ui.PlatformUI;

public class OpenPermConfigAction extends OpenPermConfigSpecAction {
	
	public OpenPermConfigAction() {
		super(0);
	}
	
	/**
	 * Returns null when the admin activator or its dialog factory is missing; otherwise the dialog
	 * is parented to the active workbench window's shell.
	 */
	protected AdminDialog createDialog() {
		URMAdminActivator urmAdminActivator = URMAdminActivator.getDefault();
		AdminDialog dialog = null; 
		if (urmAdminActivator != null && urmAdminActivator.getDialogFactory() != null) {
			dialog = urmAdminActivator.getDialogFactory().createAdminDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					urmAdminActivator.getPermissionsAdmin(),
					urmAdminActivator.getPermissionsService());
		}
		return dialog;
	}
	
	/**
	 * Any active user that is not a DBEUser, including null, leaves the action disabled.
	 */
	protected boolean updateActionEnabled() {
		URMAdminActivator urmAdminActivator = URMAdminActivator.getDefault();
		IPermissionsService permService = urmAdminActivator.getPermissionsService();
		IUser user = permService.getActiveUser();
		
		if (user instanceof DBEUser) {
			return ((DBEUser)user).isAdmin();
		}
		return false;
	}	
}
