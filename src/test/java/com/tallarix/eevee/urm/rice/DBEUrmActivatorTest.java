/*
 * Checks what the DBE URM activator installs on a running host and what it removes again. Starting
 * it sets the DBE icon provider on URM admin and registers it as a user listener, and a touch
 * service helper is added once a touch window manager exists. Stopping it removes the listener,
 * and signing a DBE user in or out sets and clears URM admin's dialog factory and icon provider.
 * Each test works on its own activator object beside the host's. restore puts back the window
 * manager, the static plugin field, the URM service helper and the signed-out state so the next
 * test sees the host unchanged.
 */
package com.tallarix.eevee.urm.rice;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObject;
import com.tallarix.eevee.urm.rice.admin.viewer.DBEPermissionHolderIconProvider;
import com.tallarix.eevee.urm.rice.touch.DBEUrmTouchServiceHelper;
import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.dashboardsuite.system.IWindowManager;
import com.tallarix.rice.touch.window.TouchWorkbenchWindow;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.internal.URMActivator;
import com.tallarix.urm.rice.internal.URMServiceHelper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class DBEUrmActivatorTest {
	private URMAdminActivator admin;
	/**
	 * A second instance, apart from the host's, so start and stop can be checked here without
	 * stopping the host's own activator.
	 */
	private final DBEUrmActivator activator = new DBEUrmActivator();
	private BundleContext context;
	private IWindowManager desktop;
	/**
	 * The host's instance. restore writes it back into the static plugin field by reflection, so
	 * getDefault returns it again after each test.
	 */
	private DBEUrmActivator running;
	private DBEUrmAdminTreeObject source;

	@BeforeEach
	void startHost() throws Exception {
		// Host plug-ins start only once per run, but the RPM store is reloaded from the stub file
		// on every call, so each test begins from the shipped data.
		context = start();
		admin = URMAdminActivator.getDefault();
		// Saved so restore can put it back; the first test replaces it with null and then with the
		// shared touch window.
		desktop = DBHelper.getDefault().getWindowManager();
		running = DBEUrmActivator.getDefault();
	}

	@AfterEach
	void restore() throws Exception {
		DBHelper.getDefault().setWindowManager(desktop);
		// Stop only while the test instance is still a registered listener: the first test stops
		// it itself, and tests that never start it have nothing to stop.
		if (listening()) {
			activator.stop(context);
		}
		Field plugin = DBEUrmActivator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		plugin.set(null, running);
		// A touch helper is also a user listener on the permissions service, so it is removed
		// there before a fresh URMServiceHelper is set.
		if (helper() instanceof DBEUrmTouchServiceHelper) {
			service().removeUserListener((IUserListener) helper());
		}
		URMActivator.getDefault().setURMServiceHelper(new URMServiceHelper());
		service().signOut(false);
		if (source != null) {
			source.close();
		}
	}

	/**
	 * Reads the helper registered in the bundle context at call time, so each check sees whatever
	 * start has installed by then.
	 */
	private IURMServiceHelper helper() {
		return (IURMServiceHelper) context.getService(context.getServiceReference(IURMServiceHelper.class.getName()));
	}

	/**
	 * Compares each registered IUserListener service with this test's instance by identity; the
	 * null filter lists every listener.
	 */
	private boolean listening() throws Exception {
		return Arrays.stream(context.getServiceReferences(IUserListener.class.getName(), null)).anyMatch(r -> context.getService(r) == activator);
	}

	@Test
	void startInstallsTouchHelperOnceWindowManagerExistsAndStopUnregisters() throws Exception {
		// Cleared first, so the assertion below proves that start itself installs the DBE icon
		// provider.
		admin.setPermissionHolderIconProvider(null);
		// With no window manager there is nothing to install the touch helper for, so settle must
		// find the registered helper unchanged.
		DBHelper.getDefault().setWindowManager(null);
		activator.start(context);
		assertSame(DBEPermissionHolderIconProvider.getInstance(), admin.getPermissionHolderIconProvider());
		assertTrue(listening());
		settle();
		assertFalse(helper() instanceof DBEUrmTouchServiceHelper);
		// Once the shared touch window becomes the window manager, pump waits up to ten seconds
		// for the helper to be swapped.
		DBHelper.getDefault().setWindowManager(TouchWorkbenchWindow.getShared());
		pump(() -> helper() instanceof DBEUrmTouchServiceHelper);
		activator.stop(context);
		assertFalse(listening());
	}

	@Test
	void desktopStartKeepsTheDesktopHelper() throws Exception {
		// Under the desktop window manager the fixture sets, start must keep the very same helper
		// object.
		IURMServiceHelper before = helper();
		activator.start(context);
		settle();
		assertSame(before, helper());
	}

	@Test
	void dbeSignInInstallsDialogFactoryAndIcons() {
		source = dataSource("1");
		signIn(source, "admin", "admin");
		// The DBE activator itself acts as URM admin's dialog factory after a DBE sign-in.
		assertTrue(admin.getDialogFactory() instanceof DBEUrmActivator);
		assertSame(DBEPermissionHolderIconProvider.getInstance(), admin.getPermissionHolderIconProvider());
	}

	@Test
	void anyDbeUserGetsTheFactoryDefaultUserAndSignOutClearIt() {
		source = dataSource("1");
		signIn(source, "operator", "operator");
		assertNotNull(admin.getDialogFactory());
		// A null active user and a later signOut each clear both the factory and the icon
		// provider, even though "operator" was given them at sign-in.
		service().setActiveUser(null);
		assertNull(admin.getDialogFactory());
		assertNull(admin.getPermissionHolderIconProvider());
		signIn(source, "operator", "operator");
		service().signOut(false);
		assertNull(admin.getDialogFactory());
		assertNull(admin.getPermissionHolderIconProvider());
	}
}
