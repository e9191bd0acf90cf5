/*
 * A "Roles" tree leaf whose default action is an OpenPermConfigAction created once per node and
 * reused on every activation.
 */
package com.tallarix.eevee.urm.rice.admin.prodtree;

import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.urm.rice.admin.URMAdminActivator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class OpenRolesView extends TreeObject implements IImageDescriptorProvider, IActionProvider {
	private IAction action;

	public OpenRolesView() {
		super();
		this.action = new OpenPermConfigAction();
	}

	public String getDisplayName() {
		return "Roles";
	}

	public IAction getDefaultAction() {
		return action;
	}

	/**
	 * The size argument is ignored; the same image file from the admin plugin is returned for
	 * every size.
	 */
	public ImageDescriptor getImageDescriptor(int size) {
		return URMAdminActivator.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/slow_connection_16.png");
	}
}
