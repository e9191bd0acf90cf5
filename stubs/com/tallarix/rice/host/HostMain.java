/*
 * Plain stand-in for the host application that loads the plug-in: it starts an embedded OSGi
 * framework with the plug-in's activators, the RPM replacement, the server tree and a window.
 */
package com.tallarix.rice.host;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.eevee.urm.core.impl.DBEUrmCoreImplActivator;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;
import com.tallarix.eevee.urm.rice.DBEUrmActivator;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObjectFactory;
import com.tallarix.eevee.urm.rice.publishing.PublishCustomPanelAction;
import com.tallarix.eevee.urm.rice.server.prodtree.DBEServerConfigTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.dashboardsuite.system.DashBoardSystem;
import com.tallarix.rice.dashboardsuite.tree.FileTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.serverconfig.tree.ServerConfigTreeObject;
import com.tallarix.rice.touch.window.TouchWorkbenchWindow;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.internal.URMActivator;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs the host's part: {@code HostMain [settings file]}, by default stubs/host.properties.
 */
public final class HostMain {
	private static final String[] NODE_SETTINGS = {"node-id", "node-name", "base-url", "config-url", "cookie", "refresh"};

	private HostMain() {
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "stubs/host.properties"))) {
			settings.load(reader);
		}
		boolean touch = Boolean.parseBoolean(settings.getProperty("touch"));
		System.setProperty("rice.touch", String.valueOf(touch));
		Display display = new Display();
		RPMService rpm = RPMService.getWebService();
		rpm.setStore(RPMStore.load(Path.of(settings.getProperty("data"))));
		int port = rpm.startHttpServer(Integer.parseInt(settings.getProperty("rpm.port", "0")));

		Shell shell = new Shell(display);
		shell.setText("Dashboard host");
		if (touch) {
			DBHelper.getDefault().setSystem(new DashBoardSystem(settings.getProperty("device-id"), settings.getProperty("hardware-id")));
			DBHelper.getDefault().setWindowManager(TouchWorkbenchWindow.getShared());
			TouchWorkbenchWindow.getShared().open();
			shell.setLocation(810, 0);
		} else {
			DBHelper.getDefault().setWindowManager(locked -> shell.getDisplay().asyncExec(() -> shell.setEnabled(!locked)));
		}
		startPlugins();

		ServerConfigTreeObject.registerFactory("urm", new DBEUrmAdminTreeObjectFactory());
		Map<String, String> node = new HashMap<>();
		for (String key : NODE_SETTINGS) {
			node.put(key, settings.getProperty(key).replace("${port}", String.valueOf(port)));
		}
		ServerConfigTreeObject server = (ServerConfigTreeObject) new DBEServerConfigTreeObjectFactory().getTreeObject(new ConnectionSettings(node));
		openWindow(shell, server, new File(settings.getProperty("files")));
		server.startRefresh();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		server.close();
		rpm.stopHttpServer();
		System.exit(0);
	}

	/** Starts an embedded OSGi framework, then the user-rights activators and the plug-in's. */
	public static BundleContext startPlugins() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		new URMActivator().start(context);
		new URMAdminActivator().start(context);
		new DBEUrmCoreImplActivator().start(context);
		new DBEUrmActivator().start(context);
		return context;
	}

	private static void openWindow(Shell shell, ServerConfigTreeObject server, File folder) {
		DefaultPermissionsService service = URMActivator.getDefault().getPermissionsService();
		shell.setLayout(new GridLayout(4, false));
		Tree tree = new Tree(shell, SWT.BORDER);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		Label user = new Label(shell, SWT.NONE);
		user.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button(shell, "Sign in", () -> service.promptForSignIn(true));
		button(shell, "Sign out", () -> {
			if (service.isServiceActive()) {
				service.signOut(true);
				service.promptForSignIn(true);
			}
		});
		button(shell, "Permissions\u2026", () -> openPermissions(shell));
		Runnable select = openFiles(shell, folder);
		Display display = shell.getDisplay();
		Runnable refresh = () -> display.asyncExec(() -> {
			if (!tree.isDisposed()) {
				select.run();
				tree.removeAll();
				for (TreeObject child : server.displayInTree() ? new TreeObject[] {server} : server.getChildren()) {
					addItem(tree, null, child);
				}
				user.setText(service.getActiveUser() == null ? "Nobody signed in (" + server.getStatusMessage() + ")"
						: "Signed in: " + service.getActiveUser().getDisplayName());
			}
		});
		URMActivator.getDefault().setSignInCommand(refresh);
		service.addUserListener((s, u) -> refresh.run());
		service.addSourceListener(s -> refresh.run());
		server.addTreeObjectListener(new ITreeObjectListener() {
			public void treeObjectUpdated(TreeObject obj) {
				refresh.run();
			}

			public void treeObjectClosed(TreeObject obj) {
			}

			public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
			}
		});
		tree.addListener(SWT.DefaultSelection, e -> {
			Object item = e.item == null ? null : e.item.getData();
			IAction action = item instanceof IActionProvider ? ((IActionProvider) item).getDefaultAction() : null;
			if (action != null && action.isEnabled()) {
				try {
					action.run();
				} catch (RuntimeException ex) {
					MessageDialog.openError(shell, action.getText(), String.valueOf(ex.getMessage()));
				}
			}
		});
		refresh.run();
		shell.setSize(460, 560);
		shell.open();
	}

	/**
	 * The file view: the folder's entries as FileTreeObjects, and a button bound to the action that
	 * the plug-in's PublishCustomPanelAction delegate drives.
	 *
	 * @return hands the delegate the view's selection again and brings the button up to date
	 */
	private static Runnable openFiles(Shell shell, File folder) {
		Label title = new Label(shell, SWT.NONE);
		title.setText("Files");
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		ListViewer files = new ListViewer(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		files.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		files.setContentProvider(ArrayContentProvider.getInstance());
		files.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				File file = ((FileTreeObject) element).getFile();
				return file.isDirectory() ? file.getName() + "/" : file.getName();
			}
		});
		File[] entries = folder.listFiles();
		files.setInput(entries == null ? new Object[0] : Arrays.stream(entries).sorted().map(FileTreeObject::new).toArray());
		PublishCustomPanelAction delegate = new PublishCustomPanelAction();
		IAction action = new Action() {
		};
		Button publish = button(shell, "", () -> delegate.run(action));
		publish.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		Runnable select = () -> {
			delegate.selectionChanged(action, files.getSelection());
			publish.setText(action.getText());
			publish.setEnabled(action.isEnabled());
		};
		delegate.init(null);
		files.addSelectionChangedListener(e -> select.run());
		return select;
	}

	private static void addItem(Tree tree, TreeItem parent, TreeObject object) {
		TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		item.setText(String.valueOf(object.getDisplayName()));
		item.setData(object);
		if (object instanceof TreeParent) {
			for (TreeObject child : ((TreeParent) object).getChildren()) {
				addItem(tree, item, child);
			}
		}
		item.setExpanded(true);
	}

	private static void openPermissions(Shell shell) {
		URMAdminActivator admin = URMAdminActivator.getDefault();
		if (admin.getDialogFactory() == null) {
			MessageDialog.openInformation(shell, "Permissions", "Sign in as an RPM user first.");
		} else {
			admin.getDialogFactory().createAdminDialog(shell, admin.getPermissionsAdmin(), admin.getPermissionsService()).open();
		}
	}

	private static Button button(Shell shell, String text, Runnable action) {
		Button button = new Button(shell, SWT.PUSH);
		button.setText(text);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}
		});
		return button;
	}
}
