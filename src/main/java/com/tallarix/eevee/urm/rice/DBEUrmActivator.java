/*
 * Connects the DBE user-management add-ons to the URM admin plug-in during the bundle life cycle.
 * Start keeps the shared instance, gives URM admin the DBE icon provider, registers this object as
 * an IUserListener service and sets up a touch service helper once a window manager exists. Each
 * user change then installs or clears the DBE dialog factory and icon provider, depending on the
 * user's type. Stop undoes the registration and clears the shared instance before the superclass
 * cleanup.
 */
package com.tallarix.eevee.urm.rice;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.eevee.urm.rice.admin.dialogs.DBEAdminDialog;
import com.tallarix.eevee.urm.rice.admin.viewer.DBEPermissionHolderIconProvider;
import com.tallarix.eevee.urm.rice.touch.DBEUrmTouchServiceHelper;
import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.dashboardsuite.system.IWindowManager;
import com.tallarix.rice.touch.window.TouchWorkbenchWindow;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;
import com.tallarix.urm.rice.admin.dialogs.IUrmDialogFactory;
import com.tallarix.urm.rice.internal.URMActivator;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class DBEUrmActivator extends AbstractUIPlugin implements IUserListener, IUrmDialogFactory {

	public static final String PLUGIN_ID = "com.tallarix.eevee.urm.rice";

	/** The shared instance */
	private static DBEUrmActivator plugin;

	/** The registration for the user change listener */
	private ServiceRegistration userChangeServiceRegistration = null;


	/**
	 * Returns null before start and after stop, because the field is set only between those two
	 * calls.
	 */
	public static DBEUrmActivator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

		// The icon provider is set here whatever the user; a later userChanged for a non-DBE user
		// clears it again.
		DBEPermissionHolderIconProvider iconProvider = DBEPermissionHolderIconProvider.getInstance();
		// Set the role/user icon provider for urm-admin
		URMAdminActivator urmAdminActivator = URMAdminActivator.getDefault();
		if(urmAdminActivator != null) {
			urmAdminActivator.setPermissionHolderIconProvider(iconProvider);
		}

		// Get informed when the user changes so that we can react to logins
		userChangeServiceRegistration = context.registerService(IUserListener.class.getName(), this, null);

		// May not finish now; if the window manager is missing it reschedules itself on the UI
		// thread.
		setUrmServiceHelper();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if(userChangeServiceRegistration != null) {
			userChangeServiceRegistration.unregister();
			// Clearing the field makes a repeated stop skip unregister, which OSGi rejects for an
			// already unregistered registration.
			userChangeServiceRegistration = null;
		}
		plugin = null;

		// Important to do this last, since it unregisters other listeners and stuff and do cleanups
		super.stop(context);
	}

	@Override
	public void userChanged(IPermissionsService service, IUser newUser) {

		URMAdminActivator urmAdminActivator = URMAdminActivator.getDefault();
		if(urmAdminActivator != null) {
			IUrmDialogFactory factory = null;
			DBEPermissionHolderIconProvider iconProvider = null;
			// instanceof is false for null, so a null user also clears both the factory and the
			// icon provider.
			if(newUser instanceof DBEUser) {
				factory = this;
				iconProvider = DBEPermissionHolderIconProvider.getInstance();
			}

			// Only DBE users get the DBE admin dialogs and icons; otherwise both are cleared
			urmAdminActivator.setUrmDialogFactory(factory);
			urmAdminActivator.setPermissionHolderIconProvider(iconProvider);
		}
	}

	/**
	 * Builds the same dialog type with the fixed "eevee" argument as the overload below, but also
	 * passes the scope.
	 */
	public AdminDialog createAdminDialog(Shell parent, IPermissionsAdministration administration, IPermissionsService service, IPermissionObject scope) {
		return new DBEAdminDialog(parent, administration, service, scope, "eevee");
	}


	@Override
	public AdminDialog createAdminDialog(Shell parent, IPermissionsAdministration pa, IPermissionsService ps) {
		return new DBEAdminDialog(parent, pa, ps, "eevee");
	}

	private void setUrmServiceHelper() {
		IWindowManager wm = DBHelper.getDefault().getWindowManager();
		// There is no retry limit: each pass that still finds no window manager queues another
		// asyncExec.
		if(wm == null) {
			// The window manager is not ready yet, try again later on the UI thread
			Runnable r = new Runnable() {
				public void run() {
					setUrmServiceHelper();
				}
			};
			Display.getDefault().asyncExec(r);
		}
		else if(UIUtils.isTouchUI() || wm instanceof TouchWorkbenchWindow) {
			// If neither touch check holds, the URM service helper is left as it was.
			URMActivator.getDefault().setURMServiceHelper(new DBEUrmTouchServiceHelper());
		}
	}
}
