/*
 * Works the Roles tab of the full admin dialog that URM admin's dialog factory opens after an
 * admin signs in. It covers the role list and its icons, filling the role form, applying edits to
 * the stub store, adding and removing users, the unsaved-changes prompt, creating roles and
 * reporting refused assignments. Each modal prompt is answered by a watcher set before the click
 * that opens it, because that click blocks until the prompt closes. Every test starts from a
 * reloaded store and closes the dialog, the source and the session afterwards.
 */
package com.tallarix.eevee.urm.rice.admin.dialogs;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObject;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;
import com.tallarix.urm.rice.admin.viewer.PermissionHolderIconUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Roles tab of the DBE admin dialog and its role form, as an admin uses them. */
class RolesTabTest {
	private DBEUrmAdminTreeObject source;
	private AdminDialog dialog;
	private Tree tree;
	/** The role form's properties tab. */
	private Composite form;

	@BeforeEach
	void open() throws Exception {
		start();
		source = dataSource("1");
		signIn(source, "admin", "admin");
		dialog = openAdminDialog();
		tree = tree(dialog, "Roles");
		// The first build ends when the tree is enabled again.
		pump(tree::getEnabled);
		// The parent of the "Users assigned to this role" label is the properties tab, and the
		// name, users and button helpers search only inside it.
		form = find(dialog.getShell(), Label.class, l -> l.getText().equals("Users assigned to this role")).get(0).getParent();
	}

	@AfterEach
	void close() {
		dialog.close();
		source.close();
		service().signOut(false);
	}

	private static RPMStore store() {
		return RPMService.getWebService().getStore();
	}

	private Text name() {
		// Index 1 is the role name; index 0 holds the source, which shows "Local".
		return find(form, Text.class, t -> true).get(1);
	}

	private Table users() {
		return find(form, Table.class, t -> true).get(0);
	}

	private static List<String> texts(Table table) {
		return Arrays.stream(table.getItems()).map(TableItem::getText).toList();
	}

	private static void selectRow(Table table, int index) {
		table.setSelection(index);
		Event event = new Event();
		event.item = table.getItem(index);
		table.notifyListeners(SWT.Selection, event);
	}

	private Button apply() {
		// Apply sits two levels above the form, outside the tab folder that holds it.
		return button(form.getParent().getParent(), "Apply");
	}

	private boolean treeHas(String label) {
		return Arrays.stream(tree.getItems()).anyMatch(i -> i.getText().equals(label));
	}

	@Test
	void opensWithTheStoreRolesTheirIconsAndTheRoleForm() {
		assertEquals(List.of("Local Administrators", "DashBoard Default Role", "Operators", "Directory Viewers"),
				Arrays.stream(tree.getItems()).map(TreeItem::getText).toList());
		assertSame(PermissionHolderIconUtil.getGroupIcon(), tree.getItem(0).getImage());
		assertSame(PermissionHolderIconUtil.getGroupLdapIcon(), tree.getItem(3).getImage());
		assertTrue(form.isVisible());
		// Making role 4 inactive in the store and calling dialogUpdated(null) refreshes the tree,
		// so the fourth item switches to the disabled LDAP icon.
		store().updateRole(4, Map.of("active", false));
		dialog.dialogUpdated(null);
		pump(() -> tree.getItem(3).getImage() == PermissionHolderIconUtil.getGroupLdapIconDis());
	}

	@Test
	void selectingARoleFillsTheFormAndItsUsers() {
		select(tree, "Operators");
		assertEquals(List.of("Local", "Operators"), find(form, Text.class, t -> true).stream().map(Text::getText).toList());
		// The three check boxes in form order: Active, Administrative, Remotely Assignable.
		assertEquals(List.of(true, false, true), find(form, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0).stream().map(Button::getSelection).toList());
		assertEquals(List.of("operator", "former"), texts(users()));
	}

	@Test
	void applySavesNameAndFlagsAndTheTreeShowsThem() {
		select(tree, "Operators");
		name().setText("Ops");
		click(button(form, "Active"));
		click(button(form, "Administrative"));
		click(apply());
		Map<String, Object> role = store().getRole(3);
		// Store role 3 is Operators. Clicking Active turned it off and clicking Administrative
		// turned it on, while Remotely Assignable kept its value.
		assertEquals(List.of("Ops", false, true, true), List.of(role.get("name"), role.get("active"), role.get("administrative"), role.get("remotelyAssignable")));
		pump(() -> treeHas("Ops"));
		// An inactive role gets the disabled group icon.
		assertSame(PermissionHolderIconUtil.getGroupIconDis(), tree.getItem(2).getImage());
	}

	@Test
	void addAndRemoveUsersThenApplyAssigns() {
		select(tree, "Operators");
		List<Object> seen = new ArrayList<>();
		// A filter matching nobody shows the no-results label. "o" matches jdoe, operator and
		// former, but only jdoe is offered because the other two already hold the role.
		whenShellOpens("Add Users", s -> {
			Text filter = find(s, Text.class, t -> true).get(0);
			filter.setText("zzz");
			click(button(s, "Search Users"));
			seen.add(find(s, Label.class, l -> l.getText().equals("No results found.")).get(0).getVisible());
			filter.setText("o");
			click(button(s, "Search Users"));
			Table found = find(s, Table.class, t -> true).get(0);
			seen.add(texts(found));
			selectRow(found, 0);
			click(button(s, "Add"));
		});
		click(button(form, "Add User..."));
		assertEquals(List.of(true, List.of("jdoe")), seen);
		assertEquals(List.of("jdoe", "operator", "former"), texts(users()));
		// DEL removes former (row 2), then Remove User removes operator (row 1), leaving only
		// jdoe.
		selectRow(users(), 2);
		Event del = new Event();
		del.character = SWT.DEL;
		users().notifyListeners(SWT.KeyDown, del);
		selectRow(users(), 1);
		click(button(form, "Remove User"));
		assertEquals(List.of("jdoe"), texts(users()));
		click(apply());
		// After Apply, user 7 holds role 3 and users 6 and 8 no longer do.
		assertEquals(List.of(true, false, false), List.of(store().getRoleIds(7).contains(3), store().getRoleIds(6).contains(3), store().getRoleIds(8).contains(3)));
	}

	@Test
	void switchingWithUnsavedChangesAsksAndYesSaves() {
		select(tree, "Operators");
		click(button(form, "Remotely Assignable"));
		List<String> asked = new ArrayList<>();
		whenShellOpens("Save Changes", s -> {
			asked.add(message(s));
			click(button(s, "Yes"));
		});
		// Switching roles with a changed flag raises the prompt. Yes saves before the switch, so
		// the store holds false and the form then shows the newly selected role.
		select(tree, "Local Administrators");
		assertEquals(List.of("Would you like to save changes to Operators?"), asked);
		assertEquals(false, store().getRole(3).get("remotelyAssignable"));
		assertEquals("Local Administrators", name().getText());
	}

	@Test
	void createRoleAsksForAValidNameAndAddsTheRole() {
		List<Boolean> okEnabled = new ArrayList<>();
		whenShellOpens("Enter Role name", s -> {
			Text text = find(s, Text.class, t -> true).get(0);
			Button ok = button(s, "OK");
			// Both 65 characters and an empty name keep OK disabled, and "Auditors" enables it.
			for (String name : new String[] {"x".repeat(65), "", "Auditors"}) {
				text.setText(name);
				okEnabled.add(ok.getEnabled());
			}
			click(ok);
		});
		click(button(dialog.getShell(), "Create Role"));
		assertEquals(List.of(false, false, true), okEnabled);
		assertTrue(store().roleIds().stream().anyMatch(id -> "Auditors".equals(store().getRole(id).get("name"))));
		// The new role is selected into the form only later, hence the pump before checking its
		// name.
		pump(() -> name().getText().equals("Auditors"));
		assertTrue(treeHas("Auditors"));
	}

	@Test
	void closingBeforeTheNewRoleIsReselectedIsSafe() {
		whenShellOpens("Enter Role name", s -> {
			find(s, Text.class, t -> true).get(0).setText("Auditors");
			click(button(s, "OK"));
		});
		// Closing at once leaves the queued reselection to run against a closed dialog; settle
		// runs those events so any failure they cause shows up in this test.
		click(button(dialog.getShell(), "Create Role"));
		dialog.close();
		settle();
	}

	@Test
	void applySavesThePermissionsTabFirst() {
		select(tree, "Operators");
		TabFolder tabs = (TabFolder) form.getParent();
		assertEquals("Permissions", tabs.getItem(1).getText());
		// Checking the first permission row and applying must leave nothing unsaved, so Create
		// Role must not raise Save Changes. Both watchers are then cancelled with timerExec(-1,
		// ...), so one that never fired cannot act in a later test.
		find((Composite) tabs.getItem(1).getControl(), Table.class, t -> true).get(0).getItem(0).setChecked(true);
		click(apply());
		boolean[] asked = {false};
		Runnable save = whenShellOpens("Save Changes", s -> {
			asked[0] = true;
			click(button(s, "Cancel"));
		});
		Runnable name = whenShellOpens("Enter Role name", s -> click(button(s, "Cancel")));
		click(button(dialog.getShell(), "Create Role"));
		Display.getDefault().timerExec(-1, save);
		Display.getDefault().timerExec(-1, name);
		assertFalse(asked[0]);
	}

	@Test
	void assignThatTheStoreRefusesIsReported() {
		select(tree, "Operators");
		selectRow(users(), 1);
		click(button(form, "Remove User"));
		// former is dropped in the form and then deleted from the store, so the store refuses the
		// change Apply sends and the dialog names the user.
		store().removeUser(8);
		List<String> shown = new ArrayList<>();
		whenShellOpens("Failed to assign", s -> {
			shown.add(message(s));
			click(button(s, "OK"));
		});
		click(apply());
		assertEquals(List.of("Could not assign the following to Operators: former"), shown);
	}
}
