/*
 * Works the Users tab of the admin dialog and how it interacts with the Roles tab. It covers
 * listing and filtering users, per-user locks, applying field and role edits, creating users, and
 * deleting users and roles from the context menu. It also covers the OK button's confirmation and
 * a second dialog made directly by the activator. The editor on screen is the top control of a
 * StackLayout, so form() reads whichever editor is on top when it is called. Each modal prompt is
 * answered by a watcher set before the click that opens it.
 */
package com.tallarix.eevee.urm.rice.admin.dialogs;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;
import com.tallarix.eevee.urm.rice.DBEUrmActivator;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObject;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;
import com.tallarix.urm.rice.admin.viewer.actions.UpdatingAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UsersTabTest {
	private DBEUrmAdminTreeObject source;
	private AdminDialog dialog;
	private Tree users;
	private RPMStore store;

	@BeforeEach
	void open() throws Exception {
		start();
		store = RPMService.getWebService().getStore();
		source = dataSource("1");
		signIn(source, "admin", "admin");
		dialog = openAdminDialog();
		users = showTab(dialog, 1);
	}

	@AfterEach
	void close() {
		dialog.close();
		source.close();
		service().signOut(false);
	}

	/** Selects the dialog's tab as a click does and waits until its tree is built and enabled. */
	private static Tree showTab(AdminDialog d, int index) {
		TabFolder tabs = find(d.getShell(), TabFolder.class, f -> true).get(0);
		tabs.setSelection(index);
		tabs.notifyListeners(SWT.Selection, new Event());
		Tree tree = tree(d, index == 0 ? "Roles" : "Users");
		// Both trees must be built and enabled, not only the shown one, before a test goes on.
		pump(() -> tree.getItemCount() > 0 && tree.isEnabled() && tree(d, "Roles").isEnabled());
		return tree;
	}

	/** The editor shown for the selected tab. */
	private Composite form() {
		// The first composite using a StackLayout is the editor area, and its top control is the
		// form for the current selection.
		Composite area = find(dialog.getShell(), Composite.class, c -> c.getLayout() instanceof StackLayout).get(0);
		return (Composite) ((StackLayout) area.getLayout()).topControl;
	}

	/** The form's texts: 1 user name, 3 first name, 7 email; on the role form 1 is the name. */
	private Text text(int index) {
		return find(form(), Text.class, t -> true).get(index);
	}

	/** The user form's role tables: 0 local, 1 LDAP. */
	private Table table(int index) {
		return find(form(), Table.class, t -> true).get(index);
	}

	/**
	 * Unlike select on a tree, the event sent here carries no item.
	 */
	private static void choose(Table table, int index) {
		table.setSelection(index);
		table.notifyListeners(SWT.Selection, new Event());
	}

	private static List<String> texts(Item[] items) {
		return Arrays.stream(items).map(Item::getText).toList();
	}

	/** The context menu's entry for the tree's selection, as it shows. */
	private static MenuItem entry(Tree tree) {
		Menu menu = tree.getMenu();
		// The Show event lets the menu's listeners fill it for the current selection, so the first
		// entry is read only after it.
		menu.notifyListeners(SWT.Show, new Event());
		return menu.getItem(0);
	}

	private static MenuItem entry(Tree tree, String label) {
		select(tree, label);
		return entry(tree);
	}

	@Test
	void usersTabListsSearchesAndHidesLdapUsers() {
		// "OP" matching only operator shows the search ignores case. The filter button then hides
		// jdoe, the LDAP user.
		assertEquals(List.of("admin", "operator", "jdoe", "former"), texts(users.getItems()));
		Text search = find(users.getParent(), Text.class, t -> true).get(0);
		search.setText("OP");
		assertEquals(List.of("operator"), texts(users.getItems()));
		search.setText("");
		click(button(users.getParent(), "Only configurable users"));
		assertEquals(List.of("admin", "operator", "former"), texts(users.getItems()));
	}

	@Test
	void selectedUserFillsTheFormWithItsLocks() {
		// admin is the signed-in user: the first name stays editable, but the user name, Active
		// and Add Role... are locked. Remove Role stays off, and DEL keeps both local roles.
		select(users, "admin");
		Composite form = form();
		assertEquals("Ada", text(3).getText());
		assertTrue(text(3).getEnabled());
		assertFalse(text(1).getEnabled() || button(form, "Active").getEnabled() || button(form, "Add Role...").getEnabled());
		choose(table(0), 0);
		assertFalse(button(form, "Remove Role").getEnabled());
		Event del = new Event();
		del.character = SWT.DEL;
		table(0).notifyListeners(SWT.KeyDown, del);
		assertEquals(List.of("Local Administrators", "DashBoard Default Role"), texts(table(0).getItems()));

		// jdoe is fully locked, with no local roles and one LDAP role; on the LDAP tab the role
		// buttons are hidden.
		select(users, "jdoe");
		assertEquals("jdoe", text(1).getText());
		assertFalse(text(1).getEnabled() || text(3).getEnabled() || button(form, "Active").getEnabled());
		assertEquals(List.of(), texts(table(0).getItems()));
		assertEquals(List.of("Directory Viewers"), texts(table(1).getItems()));
		TabFolder roleTabs = find(form, TabFolder.class, f -> f.getItemCount() == 2).get(0);
		roleTabs.setSelection(1);
		roleTabs.notifyListeners(SWT.Selection, new Event());
		assertFalse(button(form, "Add Role...").getVisible() || button(form, "Remove Role").getVisible());
	}

	@Test
	void applySendsTheEditedFields() {
		select(users, "operator");
		text(3).setText("Olga");
		text(7).setText("olga@example.com");
		click(button(form(), "Active"));
		click(button(form(), "Apply"));
		pump(users::isEnabled);
		// Apply writes to store user 6, the operator account, once the tree is enabled again.
		assertEquals("Olga", store.getUser(6).get("firstName"));
		assertEquals("olga@example.com", store.getUser(6).get("email"));
		assertEquals(false, store.getUser(6).get("active"));
	}

	@Test
	void addAndRemoveRolesThenApply() {
		select(users, "former");
		Composite form = form();
		List<String> offered = new ArrayList<>();
		whenShellOpens("Add Roles", shell -> {
			click(button(shell, "Search Roles"));
			Table roles = find(shell, Table.class, t -> true).get(0);
			offered.addAll(texts(roles.getItems()));
			choose(roles, 0);
			click(button(shell, "Add"));
		});
		click(button(form, "Add Role..."));
		// The search offers only DashBoard Default Role. Adding it and then removing Operators
		// leaves user 8 with role 2 alone.
		assertEquals(List.of("DashBoard Default Role"), offered);
		assertEquals(List.of("DashBoard Default Role", "Operators"), texts(table(0).getItems()));
		choose(table(0), 1);
		assertTrue(button(form, "Remove Role").getEnabled());
		click(button(form, "Remove Role"));
		click(button(form, "Apply"));
		pump(users::isEnabled);
		assertEquals(List.of(2), store.getRoleIds(8));
	}

	@Test
	void createUserAsksToSaveThenPromptsForTheName() {
		select(users, "operator");
		text(3).setText("Olga");
		Button create = button(users.getParent(), "Create User");
		whenShellOpens("Enter User name", shell -> {
			find(shell, Text.class, t -> true).get(0).setText("newbie");
			click(button(shell, "OK"));
		});
		// Cancel on the save prompt stops Create User, so the store keeps its 4 users and the name
		// watcher stays armed. Then No drops the edit, and the name prompt creates "newbie" as the
		// fifth user, selected in the tree.
		answer("Save Changes", "Cancel");
		click(create);
		assertEquals(4, store.userIds().size());
		answer("Save Changes", "No");
		click(create);
		pump(() -> users.getSelectionCount() == 1 && users.getSelection()[0].getText().equals("newbie"));
		assertEquals("newbie", text(1).getText());
		assertEquals("newbie", store.getUser(store.userIds().get(4)).get("userName"));
		assertEquals("Otto", store.getUser(6).get("firstName"));
	}

	/** Records what the menu entry's action tells its update listeners. */
	private static List<Object> told(MenuItem item) {
		// The action's update listeners receive the deleted holders, checked below as an
		// IPermissionHolder array.
		List<Object> told = new ArrayList<>();
		((UpdatingAction) ((ActionContributionItem) item.getData()).getAction()).addUpdateListener(told::add);
		return told;
	}

	@Test
	void contextMenuDeletesUsersAndRoles() {
		MenuItem item = entry(users, "operator");
		assertEquals("Delete user account", item.getText());
		List<Object> told = told(item);
		answer("Delete User", "OK");
		item.notifyListeners(SWT.Selection, new Event());
		Tree roles = tree(dialog, "Roles");
		// Deleting operator removes user 6 from the store and its row from the tree; the wait also
		// covers the Roles tree being enabled again.
		pump(() -> store.getUser(6) == null && !texts(users.getItems()).contains("operator") && roles.isEnabled());
		pump(() -> !told.isEmpty());
		assertInstanceOf(IPermissionHolder[].class, told.get(0));
		item = entry(roles, "Operators");
		assertEquals("Delete role", item.getText());
		List<Object> toldOfRole = told(item);
		answer("Delete Role", "OK");
		item.notifyListeners(SWT.Selection, new Event());
		pump(() -> store.getRole(3) == null && !texts(roles.getItems()).contains("Operators") && roles.isEnabled());
		pump(() -> !toldOfRole.isEmpty());
		assertInstanceOf(IPermissionHolder[].class, toldOfRole.get(0));
	}

	@Test
	void okAsksToApplyTheChangesOfBothForms() {
		select(users, "operator");
		text(3).setText("Olga");
		// Edits are now pending on both forms. Cancel on Confirm changes keeps the dialog open,
		// and Yes saves both edits and closes it, leaving getShell null.
		select(showTab(dialog, 0), "Operators");
		text(1).setText("Ops");
		Button ok = button(dialog.getShell(), "OK");
		answer("Confirm changes", "Cancel");
		click(ok);
		assertNotNull(dialog.getShell());
		answer("Confirm changes", "Yes");
		click(ok);
		assertNull(dialog.getShell());
		assertEquals("Olga", store.getUser(6).get("firstName"));
		assertEquals("Ops", store.getRole(3).get("name"));
	}

	@Test
	void okAnsweredNoClosesWithoutSaving() {
		select(users, "operator");
		text(3).setText("Olga");
		answer("Confirm changes", "No");
		click(button(dialog.getShell(), "OK"));
		// No closes the dialog and leaves the store's stored first name unchanged.
		assertNull(dialog.getShell());
		assertEquals("Otto", store.getUser(6).get("firstName"));
	}

	@Test
	void scopedDialogIsTheSameDialogReadingTheLicence() {
		// With the licence count at 0, the scoped dialog still lists the same users and roles but
		// has no "Only configurable users" button.
		store.setLicensedUsers(0);
		URMAdminActivator admin = URMAdminActivator.getDefault();
		Shell parent = new Shell();
		AdminDialog scoped = DBEUrmActivator.getDefault().createAdminDialog(parent, admin.getPermissionsAdmin(), admin.getPermissionsService(), new IPermissionObject() { });
		scoped.setBlockOnOpen(false);
		scoped.open();
		try {
			assertEquals(texts(users.getItems()), texts(showTab(scoped, 1).getItems()));
			assertEquals(texts(tree(dialog, "Roles").getItems()), texts(tree(scoped, "Roles").getItems()));
			assertTrue(find(scoped.getShell(), Button.class, b -> b.getText().equals("Only configurable users")).isEmpty());
		} finally {
			scoped.close();
			parent.dispose();
		}
	}

	@Test
	void deleteIsDisabledForLdapTheSignedInUserAndTheirRoles() {
		// Delete is off for admin (signed in), jdoe (LDAP), Directory Viewers and Local
		// Administrators, and for any two-role selection that includes DashBoard Default Role.
		assertFalse(entry(users, "admin").getEnabled());
		assertTrue(entry(users, "former").getEnabled());
		assertFalse(entry(users, "jdoe").getEnabled());
		Tree roles = tree(dialog, "Roles");
		assertFalse(entry(roles, "Directory Viewers").getEnabled());
		assertFalse(entry(roles, "Local Administrators").getEnabled());
		assertTrue(entry(roles, "Operators").getEnabled());
		roles.setSelection(new TreeItem[] {roles.getItem(2), roles.getItem(1)});
		assertFalse(entry(roles).getEnabled());

		// Once nobody holding it is signed in, DashBoard Default Role may be picked but still stays.
		signIn(source, "jdoe", "jdoe");
		// After jdoe signs in, the entry for DashBoard Default Role is enabled, yet confirming
		// with OK still leaves role 2 in the store.
		MenuItem item = entry(roles, "DashBoard Default Role");
		assertTrue(item.getEnabled());
		answer("Delete Role", "OK");
		item.notifyListeners(SWT.Selection, new Event());
		assertNotNull(store.getRole(2));
	}
}
