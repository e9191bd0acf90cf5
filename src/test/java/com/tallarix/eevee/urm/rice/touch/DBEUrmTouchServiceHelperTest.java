/*
 * Checks the touch sign-in helper. Before each test the helper is swapped in as the URM service
 * helper, and the shared touch window and a DashBoardSystem device are installed. After each test
 * the desktop window manager and the default helper are restored and the shared window is reset.
 * The login panels are Swing components, so clicks and typing run on the event dispatch thread
 * through invokeAndWait. A view is read only after the events queued so far have run. The tests
 * cover the login and logged-in screens, error feedback, device refreshes on sign-in, the saved
 * timeout, and when the login view may show.
 */
package com.tallarix.eevee.urm.rice.touch;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObject;
import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.dashboardsuite.system.DashBoardSystem;
import com.tallarix.rice.dashboardsuite.system.IWindowManager;
import com.tallarix.rice.touch.window.TouchWorkbenchWindow;
import com.tallarix.urm.core.util.IDataSourceProvider.OnlineStatus;
import com.tallarix.urm.rice.internal.URMActivator;
import com.tallarix.urm.rice.internal.URMServiceHelper;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBEUrmTouchServiceHelperTest {
	/**
	 * The window is shared across tests, so teardown clears its lock delegate, lock state and
	 * login view.
	 */
	private final TouchWorkbenchWindow window = TouchWorkbenchWindow.getShared();
	private final DashBoardSystem device = new DashBoardSystem("touch-1", "00:1A:2B:3C:4D:5E");
	private final DBEUrmTouchServiceHelper helper = new DBEUrmTouchServiceHelper();
	/**
	 * Holds the desktop window manager so teardown can put it back.
	 */
	private IWindowManager desktop;
	private DBEUrmAdminTreeObject source;

	@BeforeEach
	void touchHost() throws Exception {
		start();
		// Signing out first makes every test start with no active user.
		service().signOut(false);
		desktop = DBHelper.getDefault().getWindowManager();
		DBHelper.getDefault().setWindowManager(window);
		DBHelper.getDefault().setSystem(device);
		URMActivator.getDefault().setURMServiceHelper(helper);
		source = dataSource("1");
		// The online source is what the login reaches; closing it makes the login report that no
		// server is connected.
		source.getDataSource().setOnlineStatus(OnlineStatus.ONLINE);
	}

	@AfterEach
	void desktopHost() throws Exception {
		service().signOut(false);
		// Detaches the helper from the service's user listeners so it does not hear sign-ins from
		// later tests.
		service().removeUserListener(helper);
		URMActivator.getDefault().setURMServiceHelper(new URMServiceHelper());
		source.close();
		DBHelper.getDefault().setSystem(null);
		DBHelper.getDefault().setWindowManager(desktop);
		window.getContentArea().setLockActionDelegate(null);
		window.setLockscreenState(false);
		window.hideLoginView();
		// An empty task waits for Swing events queued by the teardown to finish.
		edt(() -> { });
	}

	@Test
	void signInPromptShowsLoginScreenThatSignsInAndCloses() throws Exception {
		service().promptForSignIn(true);
		// Pressing Default User shows no feedback, signs in the default user and closes the view.
		assertNull(press(view(), "Default User"));
		assertTrue(service().isDefaultUser());
		assertNull(view());
		service().promptForSignIn(true);
		// The padded " admin " entries still sign in a user whose display name is "admin".
		assertNull(enter(view(), " admin ", " admin "));
		assertEquals("admin", service().getActiveUser().getDisplayName());
		assertNull(view());
	}

	@Test
	void lockButtonShowsLoginOrLoggedInScreen() throws Exception {
		service().promptForSignIn(true);
		assertTrue(view() instanceof LoginScreenPanel);
		helper.closeLoggedInView();
		// Closing the logged-in view also removes the login panel shown by the prompt.
		assertNull(view());
		lock();
		// With nobody signed in, lock shows the login panel; after a sign-in it shows the
		// logged-in screen, whose first label names the user.
		assertTrue(view() instanceof LoginScreenPanel);
		enter(view(), "admin", "admin");
		lock();
		assertEquals("Current User : admin", all(view(), JLabel.class).get(0).getText());
		press(view(), "Cancel");
		assertNull(view());
		lock();
		press(view(), "Lock Ultritouch");
		// Lock Ultritouch locks the window, and Log out then clears the user and returns to the
		// login panel.
		assertTrue(window.isLocked());
		press(view(), "Log out");
		assertNull(service().getActiveUser());
		assertTrue(view() instanceof LoginScreenPanel);
		// A sign-out that does not hand the service back leaves the next prompt working.
		enter(view(), "admin", "admin");
		service().signOut(false);
		service().promptForSignIn(true);
		assertTrue(view() instanceof LoginScreenPanel);
	}

	@Test
	void permissionChangeRefreshesDeviceAndTimeoutIsSaved() {
		// Without a dashboard system a sign-in refreshes nothing.
		DBHelper.getDefault().setSystem(null);
		signIn(source, "operator", "operator");
		DBHelper.getDefault().setSystem(device);
		signIn(source, "admin", "admin");
		// Counts traced: admin after operator gives 1, operator after admin stays at 1, former
		// gives 2, admin again gives 3.
		assertEquals(1, device.getRefreshCount());
		signIn(source, "operator", "operator");
		assertEquals(1, device.getRefreshCount());
		signIn(source, "former", "former");
		assertEquals(2, device.getRefreshCount());
		signIn(source, "admin", "admin");
		assertEquals(3, device.getRefreshCount());
		// The stored timeout is read first and written back in finally, so changing it here does
		// not leak into later runs.
		Preferences prefs = Preferences.userRoot().node("com/tallarix/urm/login");
		String saved = prefs.get("timeout", "FIFTEEN_MINUTES");
		try {
			device.changeTimeout(40);
			// Changing the device timeout to 40 stores "THIRTY_MINUTES" under the timeout key.
			assertEquals("THIRTY_MINUTES", prefs.get("timeout", null));
		} finally {
			prefs.put("timeout", saved);
		}
	}

	@Test
	void loginErrorsShowInThePanel() throws Exception {
		service().promptForSignIn(true);
		JPanel login = view();
		assertEquals("Login Error : Invalid username or password", enter(login, "admin", "wrong"));
		// The same panel shows each error in turn; a disabled account gets its own message.
		assertEquals("Account Disabled : This account has been disabled.  Please contact your system administrator.", enter(login, "former", "former"));
		source.close();
		assertEquals("Server Connection Error : No RPM Server Connected", enter(login, "admin", "admin"));
		// With the source closed, both Login and Default User report that no RPM server is
		// connected, nobody is signed in, and the panel stays open.
		assertEquals("Server Connection Error : No RPM Server Connected", press(login, "Default User"));
		assertNull(service().getActiveUser());
		assertSame(login, view());
	}

	@Test
	void loginViewNeedsDeviceOrServerAndShowsOnce() throws Exception {
		DBHelper.getDefault().setSystem(null);
		service().promptForSignIn(true);
		// With no device and no connected server, the prompt shows nothing.
		assertNull(view());
		RPMService.getWebService().connectServer("rpm-1", "http://rpm.example");
		try {
			// A connected RPM server alone is enough to allow the login view.
			assertTrue(helper.canDisplayLoginView());
		} finally {
			RPMService.getWebService().disconnectServer("rpm-1");
		}
		DBHelper.getDefault().setSystem(device);
		service().promptForSignIn(true);
		assertTrue(view() instanceof LoginScreenPanel);
		// Once a login view is showing, another may not be displayed.
		assertFalse(helper.canDisplayLoginView());
		signIn(source, "admin", "admin");
		service().promptForSignIn(false);
		// With admin signed in, a prompt passing false shows no view.
		assertNull(view());
	}

	private static void edt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	/** The view over the touch window, once the Swing events queued so far have run. */
	private JPanel view() throws Exception {
		// Waits for events queued so far, so the view read reflects earlier clicks.
		edt(() -> { });
		return window.getLoginView();
	}

	private void lock() throws Exception {
		edt(window.getContentArea()::pressLock);
	}

	/** Clicks the panel's button; returns the feedback the panel shows, or null. */
	private static String press(JPanel panel, String text) throws Exception {
		// Fails with NoSuchElementException if no button has the given text.
		edt(() -> all(panel, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick());
		List<JTextPane> feedback = all(panel, JTextPane.class);
		// Returns null when the panel has no text pane or its first one is hidden.
		return feedback.isEmpty() || !feedback.get(0).isVisible() ? null : feedback.get(0).getText();
	}

	private static String enter(JPanel panel, String user, String password) throws Exception {
		// The first text field found is taken as the user name and the second as the password, in
		// traversal order.
		List<JTextField> fields = all(panel, JTextField.class);
		edt(() -> {
			fields.get(0).setText(user);
			fields.get(1).setText(password);
		});
		return press(panel, "Login");
	}

	/**
	 * Walks the tree depth-first, adding each match before its own children, so nested panels are
	 * searched too.
	 */
	private static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}
}
