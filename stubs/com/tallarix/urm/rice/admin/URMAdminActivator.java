/*
 * Plain stand-in for the user-rights framework's admin UI plug-in activator.
 */
package com.tallarix.urm.rice.admin;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.rice.admin.dialogs.IPermissionHolderIconProvider;
import com.tallarix.urm.rice.admin.dialogs.IUrmDialogFactory;
import com.tallarix.urm.rice.internal.URMActivator;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Holds the admin dialog factory and the holder icons a data source installs, and gives the
 * administration of the active source.
 */
public class URMAdminActivator extends AbstractUIPlugin {
	private static URMAdminActivator plugin;
	private volatile IUrmDialogFactory dialogFactory;
	private volatile IPermissionHolderIconProvider iconProvider;

	public static URMAdminActivator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/** The factory of the admin dialog, or null when none is installed. */
	public IUrmDialogFactory getDialogFactory() {
		return dialogFactory;
	}

	public void setUrmDialogFactory(IUrmDialogFactory factory) {
		dialogFactory = factory;
	}

	/** The holder icons, or null when the default ones are used. */
	public IPermissionHolderIconProvider getPermissionHolderIconProvider() {
		return iconProvider;
	}

	public void setPermissionHolderIconProvider(IPermissionHolderIconProvider provider) {
		iconProvider = provider;
	}

	public DefaultPermissionsService getPermissionsService() {
		return URMActivator.getDefault().getPermissionsService();
	}

	/** The administration of the active source, or null. */
	public IPermissionsAdministration getPermissionsAdmin() {
		Object source = getPermissionsService().getActiveSource();
		return source instanceof CSDataSourceProvider ? ((CSDataSourceProvider) source).getAdministration() : null;
	}
}
