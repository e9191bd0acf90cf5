/*
 * Plain stand-in for the user-rights framework's holder labels.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.dialogs.IPermissionHolderIconProvider;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Labels users and roles, and their nodes, with their names and the icons URM admin installed;
 * dirty elements are bold.
 */
class PermissionHolderLabelProvider extends LabelProvider implements IFontProvider {
	private final IDirtyStateProvider dirtyState;

	PermissionHolderLabelProvider(IDirtyStateProvider dirtyState) {
		this.dirtyState = dirtyState;
	}

	private static IPermissionHolder holder(Object element) {
		return element instanceof IPermissionHolderNode ? ((IPermissionHolderNode) element).getPermissionHolder() : (IPermissionHolder) element;
	}

	@Override
	public String getText(Object element) {
		return holder(element).getDisplayName();
	}

	@Override
	public Image getImage(Object element) {
		URMAdminActivator admin = URMAdminActivator.getDefault();
		IPermissionHolderIconProvider icons = admin == null ? null : admin.getPermissionHolderIconProvider();
		if (icons != null) {
			return icons.getIcon(holder(element));
		}
		return holder(element) instanceof IUser ? PermissionHolderIconUtil.getUserIcon() : PermissionHolderIconUtil.getGroupIcon();
	}

	@Override
	public Font getFont(Object element) {
		boolean dirty = dirtyState != null && dirtyState.isDirty(element) != SWT.NONE;
		return dirty ? JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT) : null;
	}
}
