/*
 * Plain stand-in for the user-rights framework's admin dialog frame.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode;
import com.tallarix.urm.rice.admin.viewer.UserTree;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * The admin dialog: a tab folder whose first tab holds the holder tree, and an editor area that
 * shows the control mapped to the selected tab.
 */
public abstract class AdminDialog extends Dialog implements IDialogUpdateListener {
	protected final IPermissionsAdministration permAdmin;
	protected UserTree userRoleTree;
	protected PermHolderForm userDialog;
	protected TabFolder tabFolder;
	protected TabItem usersItem;
	protected Composite editorArea;
	protected final Map<TabItem, Control> tabToEditorMap = new HashMap<>();
	private final IPermissionsService permService;
	private final String layout;
	private String userTitle = "User";
	private String usersTitle = "Users";
	private String blankUserTitle = "User: [none]";
	private Label editorTitle;
	private Label status;
	private int busyTasks;

	public AdminDialog(Shell parent, IPermissionsAdministration permAdmin, IPermissionsService permService, String layout) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.permAdmin = permAdmin;
		this.permService = permService;
		this.layout = layout;
		userRoleTree = createUserTree();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(layout + " permissions");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(1000, 700);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		tabFolder = new TabFolder(area, SWT.NONE);
		GridData treeData = new GridData(SWT.FILL, SWT.FILL, false, true);
		treeData.widthHint = 260;
		tabFolder.setLayoutData(treeData);
		usersItem = new TabItem(tabFolder, SWT.NONE);
		usersItem.setText(usersTitle);
		Composite usersTab = new Composite(tabFolder, SWT.NONE);
		usersTab.setLayout(new GridLayout());
		TreeViewer viewer = userRoleTree.createTreeViewer(usersTab, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL, null);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.addSelectionChangedListener(event -> {
			Object node = event.getStructuredSelection().getFirstElement();
			editorTitle.setText(node instanceof IPermissionHolderNode
					? userTitle + ": " + ((IPermissionHolderNode) node).getPermissionHolder().getDisplayName() : blankUserTitle);
		});
		createUserContextMenu(viewer);
		if (includeAddUserButton()) {
			createButton(usersTab, "Create User", () -> userDialog.createUser());
		}
		createButton(usersTab, "Create Role", () -> userDialog.createRole());
		usersItem.setControl(usersTab);

		Composite right = new Composite(area, SWT.NONE);
		right.setLayout(new GridLayout());
		right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		editorTitle = new Label(right, SWT.NONE);
		editorTitle.setText(blankUserTitle);
		editorTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		editorArea = new Composite(right, SWT.NONE);
		editorArea.setLayout(new StackLayout());
		editorArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		status = new Label(right, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		userDialog = createUserDialog(permAdmin, permService, this);
		createOtherTabContent(null, tabFolder);
		createOtherDialog();
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showEditor();
			}
		});
		showEditor();
		refreshUserTreeData();
		return area;
	}

	private void createButton(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}
		});
	}

	private void showEditor() {
		TabItem[] selected = tabFolder.getSelection();
		((StackLayout) editorArea.getLayout()).topControl = selected.length == 0 ? null : tabToEditorMap.get(selected[0]);
		editorArea.layout();
	}

	/** Gives the tree's context menu entries from populateUserContextMenu each time it opens. */
	protected void createUserContextMenu(TreeViewer viewer) {
		MenuManager menuManager = new MenuManager();
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(manager -> populateUserContextMenu(viewer, manager));
		viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
	}

	protected abstract PermHolderForm createUserDialog(IPermissionsAdministration permAdmin, IPermissionsService permService, IDialogUpdateListener updateListener);

	protected abstract void createOtherTabContent(TabItem otherItem, Composite parent);

	protected abstract void createOtherDialog();

	protected abstract void populateUserContextMenu(TreeViewer viewer, IMenuManager manager);

	protected UserTree createUserTree() {
		return new UserTree();
	}

	/** Whether the first tab has a button that creates a user. */
	protected boolean includeAddUserButton() {
		return true;
	}

	@Override
	public void dialogUpdated(Object updatedObject) {
		refreshUserTreeData();
	}

	/** Builds the tree again from the administration. */
	protected void refreshUserTreeData() {
		userRoleTree.buildFromPermissionsAdmin(permAdmin);
	}

	/** Shows that a task runs; may be called from any thread. */
	protected void markBusy(String task) {
		updateBusy(task, 1);
	}

	/** Shows that a task ended; may be called from any thread. */
	protected void markComplete(String task) {
		updateBusy(task, -1);
	}

	private void updateBusy(String task, int change) {
		Display.getDefault().asyncExec(() -> {
			busyTasks += change;
			if (status != null && !status.isDisposed()) {
				status.setText(busyTasks > 0 ? task + "..." : "");
			}
		});
	}

	public void setUserTitle(String userTitle) {
		this.userTitle = userTitle;
	}

	public void setUsersTitle(String usersTitle) {
		this.usersTitle = usersTitle;
	}

	public void setBlankUserTitle(String blankUserTitle) {
		this.blankUserTitle = blankUserTitle;
	}

	@Override
	public boolean close() {
		dispose();
		return super.close();
	}

	/** Frees what the dialog holds; it runs when the dialog closes. */
	public void dispose() {
		tabToEditorMap.clear();
	}
}
