/*
 * Plain stand-in for the user-rights framework's holder icon provider type.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.urm.core.userprofile.IPermissionHolder;

import org.eclipse.swt.graphics.Image;

/**
 * Gives the icon of a user or role.
 */
public interface IPermissionHolderIconProvider {

	Image getIcon(IPermissionHolder permissionHolder);
}
