/*
 * Plain stand-in for the user-rights framework's UI plug-in activator.
 */
package com.tallarix.urm.rice.internal;

import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.permission.IPermissionsService;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the sign-in service, registers it as an OSGi service, and installs the service helper
 * that shows its sign-in prompt (a plain SWT dialog until another helper is installed).
 */
public class URMActivator extends AbstractUIPlugin {
	private static URMActivator plugin;

	private DefaultPermissionsService service;
	private BundleContext context;
	private ServiceRegistration<?> serviceRegistration;
	private ServiceRegistration<?> helperRegistration;
	private volatile Runnable signInCommand;

	public static URMActivator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		this.context = context;
		service = new DefaultPermissionsService(context);
		serviceRegistration = context.registerService(IPermissionsService.class.getName(), service, null);
		plugin = this;
		setURMServiceHelper(new URMServiceHelper());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		serviceRegistration.unregister();
		helperRegistration.unregister();
		plugin = null;
		super.stop(context);
	}

	public DefaultPermissionsService getPermissionsService() {
		return service;
	}

	/** Gives the helper the service and registers it as the IURMServiceHelper service. */
	public synchronized void setURMServiceHelper(IURMServiceHelper helper) {
		if (helperRegistration != null) {
			helperRegistration.unregister();
		}
		helper.setPermissionsService(service);
		service.setServiceHelper(helper);
		helperRegistration = context.registerService(IURMServiceHelper.class.getName(), helper, null);
	}

	/** The host's sign-in command, brought up to date by refreshSignInCommand. */
	public void setSignInCommand(Runnable signInCommand) {
		this.signInCommand = signInCommand;
	}

	public void refreshSignInCommand() {
		Runnable command = signInCommand;
		if (command != null) {
			command.run();
		}
	}
}
