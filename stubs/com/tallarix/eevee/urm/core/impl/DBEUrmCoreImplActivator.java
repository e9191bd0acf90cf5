/*
 * Working replacement for the DBE core bundle's activator.
 */
package com.tallarix.eevee.urm.core.impl;

import com.tallarix.urm.core.permission.IPermissionsService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Starts the DBE core bundle; it finds the sign-in service in the OSGi service registry.
 */
public class DBEUrmCoreImplActivator implements BundleActivator {
	private static DBEUrmCoreImplActivator plugin;
	private BundleContext context;

	public static DBEUrmCoreImplActivator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) {
		this.context = context;
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) {
		plugin = null;
	}

	/** The registered sign-in service, or null. */
	public IPermissionsService getPermissionService() {
		ServiceReference<IPermissionsService> ref = context.getServiceReference(IPermissionsService.class);
		return ref == null ? null : context.getService(ref);
	}
}
