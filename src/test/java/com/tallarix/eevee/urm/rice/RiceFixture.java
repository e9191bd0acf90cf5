package com.tallarix.eevee.urm.rice;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObject;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.host.HostMain;
import com.tallarix.rice.serverconfig.tree.ServerConfigTreeObject;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.util.ILoginResponse;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;
import com.tallarix.urm.rice.internal.URMActivator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.framework.BundleContext;

/**
 * What the tests share: the host's start (once per run), the shipped RPM data, signing in, and
 * driving SWT widgets and modal dialogs.
 */
public final class RiceFixture {
	private static BundleContext context;

	private RiceFixture() {
	}

	/** Starts the plug-ins as the host does, with a desktop window manager; returns the context. */
	public static synchronized BundleContext start() throws Exception {
		if (context == null) {
			Display.getDefault();
			DBHelper.getDefault().setWindowManager(locked -> { });
			context = HostMain.startPlugins();
		}
		RPMService.getWebService().setStore(RPMStore.load(Path.of("stubs/rpm-data.properties")));
		return context;
	}

	public static DefaultPermissionsService service() {
		return URMActivator.getDefault().getPermissionsService();
	}

	/** A DBE data source node made by the plug-in's factory for the source id. */
	public static DBEUrmAdminTreeObject dataSource(String sourceId) {
		return (DBEUrmAdminTreeObject) new DBEUrmAdminTreeObjectFactory()
				.getTreeObject(new ConnectionSettings(Map.of("source-id", sourceId, "name", "DBE Users", "type", "urm")));
	}

	/** Makes the source active and signs the user in against it. */
	public static void signIn(DBEUrmAdminTreeObject source, String userName, String password) {
		service().setActiveSource(source.getDataSource().getSourceID(), false);
		ILoginResponse response = service().getUserSource().getLoginResponse(userName, password);
		service().setActiveUser(response.getUser());
	}

	/** Opens the admin dialog as URM admin's dialog factory makes it, without blocking. */
	public static AdminDialog openAdminDialog() {
		URMAdminActivator admin = URMAdminActivator.getDefault();
		AdminDialog dialog = admin.getDialogFactory().createAdminDialog(new Shell(), admin.getPermissionsAdmin(), admin.getPermissionsService());
		dialog.setBlockOnOpen(false);
		dialog.open();
		pump(() -> tree(dialog, "Roles").getItemCount() > 0);
		return dialog;
	}

	/** The tree of the dialog's tab. */
	public static Tree tree(AdminDialog dialog, String tab) {
		TabItem item = find(dialog.getShell(), TabFolder.class, f -> true).get(0).getItem(0).getParent().getItems()[tab.equals("Roles") ? 0 : 1];
		return find((Composite) item.getControl(), Tree.class, t -> true).get(0);
	}

	/** Selects the tree item with the label, as a click does. */
	public static void select(Tree tree, String label) {
		for (TreeItem item : tree.getItems()) {
			if (label.equals(item.getText())) {
				tree.setSelection(item);
				Event event = new Event();
				event.item = item;
				tree.notifyListeners(SWT.Selection, event);
				return;
			}
		}
		fail("no item " + label);
	}

	/** Runs the event loop until the condition holds; fails after ten seconds. */
	public static void pump(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/** Runs the event loop for a while. */
	public static void settle() {
		long end = System.currentTimeMillis() + 300;
		pump(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Once a shell with the title opens (e.g. a modal prompt), hands it to the action; closes it if
	 * the action fails. Returns the watch; {@code Display.getDefault().timerExec(-1, watch)} stops it.
	 */
	public static Runnable whenShellOpens(String title, Consumer<Shell> action) {
		Display display = Display.getDefault();
		Runnable watch = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						try {
							action.accept(shell);
						} catch (RuntimeException | Error e) {
							// A failed answer must not leave a modal prompt blocking the test.
							shell.close();
							throw e;
						}
						return;
					}
				}
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, watch);
		return watch;
	}

	/** Runs the event loop for up to a second; closes a shell with the title if one opens, and says whether one did. */
	public static boolean closeShell(String title) {
		Display display = Display.getDefault();
		boolean[] seen = {false};
		long end = System.currentTimeMillis() + 1000;
		Runnable[] poll = {null};
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.isVisible() && title.equals(shell.getText())) {
					seen[0] = true;
					display.asyncExec(shell::close);
				}
			}
			if (!seen[0] && System.currentTimeMillis() < end) {
				display.timerExec(50, poll[0]);
			}
		};
		display.timerExec(50, poll[0]);
		pump(() -> seen[0] || System.currentTimeMillis() > end);
		return seen[0];
	}

	/** Settings of an RPM server node as the host builds them from host.properties, for the replacement on the port. */
	public static ConnectionSettings nodeSettings(int port, String nodeId, String cookie) {
		String url = "http://127.0.0.1:" + port + "/rpm";
		return new ConnectionSettings(Map.of("node-id", nodeId, "node-name", "RPM Server", "base-url", url, "config-url", url + "/config.xml", "cookie", cookie, "refresh", "true"));
	}

	/** Refreshes the server node, closes the sign-in prompt its new child opens, and returns that child. */
	public static DBEUrmAdminTreeObject refreshPrompted(ServerConfigTreeObject node) {
		node.refresh();
		assertTrue(closeShell("Sign in"));
		return (DBEUrmAdminTreeObject) node.getChildren()[0];
	}

	/** Once a shell with the title opens, clicks its button with the label (mnemonics ignored). */
	public static void answer(String title, String label) {
		whenShellOpens(title, shell -> click(find(shell, Button.class, b -> b.getText().replace("&", "").equals(label)).get(0)));
	}

	/** The controls under the root that are of the type and pass the test. */
	public static <T extends Control> List<T> find(Composite root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type, test));
			}
		}
		return found;
	}

	/** The message of a message dialog. */
	public static String message(Shell shell) {
		return find(shell, Label.class, l -> !l.getText().isEmpty()).get(0).getText();
	}

	/** The button with the text under the root. */
	public static Button button(Composite root, String text) {
		return find(root, Button.class, b -> text.equals(b.getText())).get(0);
	}

	/** Clicks the button as a user would: a check box toggles first. */
	public static void click(Button button) {
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}
}
