/*
 * Plain stand-in for the user-rights framework's admin dialog factory type.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionsService;

import org.eclipse.swt.widgets.Shell;

/**
 * Makes the admin dialog of a data source.
 */
public interface IUrmDialogFactory {

	AdminDialog createAdminDialog(Shell parent, IPermissionsAdministration pa, IPermissionsService ps);
}
