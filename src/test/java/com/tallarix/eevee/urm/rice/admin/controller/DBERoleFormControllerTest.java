/*
 * Drives DBERoleFormController directly inside a plain shell, with no admin dialog, after an admin
 * signs in against the stub store. It checks when the form counts as dirty, which controls each
 * role leaves enabled, and how assignment refusals from the store become one error message or the
 * service's own text. createDialogArea runs in setup, before any setRole, because every check
 * looks up the controls it builds.
 */
package com.tallarix.eevee.urm.rice.admin.controller;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.eevee.urm.rice.admin.dialogs.DBEPermHolderForm;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObject;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.dialogs.IDialogUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of the role form: dirty detection, locked and LDAP roles, the assign error message. */
class DBERoleFormControllerTest {
	private DBEUrmAdminTreeObject source;
	private Shell shell;
	private DBERoleFormController form;

	@BeforeEach
	void open() throws Exception {
		// start reloads the stub store each time, so the unassignment below lasts for this test
		// only.
		start();
		source = dataSource("1");
		// Without Default Role, the admin's own role is Local Administrators only.
		RPMService.getWebService().getStore().unassign(5, 2);
		signIn(source, "admin", "admin");
		IPermissionsAdministration admin = URMAdminActivator.getDefault().getPermissionsAdmin();
		IDialogUpdateListener none = o -> { };
		shell = new Shell();
		// The one no-op listener serves both the controller and its DBEPermHolderForm, so nothing
		// outside the form reacts to its updates.
		form = new DBERoleFormController(none, shell, new DBEPermHolderForm(admin, service(), none), service());
		form.createDialogArea(shell, SWT.NONE);
	}

	@AfterEach
	void close() {
		shell.dispose();
		source.close();
		service().signOut(false);
	}

	/**
	 * Roles by their position in getAllRoles; the tests below use index 2 as Operators and index 0
	 * as the signed-in admin's own role.
	 */
	private static DBERole role(int index) {
		return (DBERole) URMAdminActivator.getDefault().getPermissionsAdmin().getAllRoles()[index];
	}

	private Text name() {
		// The second Text the form builds is the role name, as typing "Operators" back into it
		// clears the dirty flag.
		return find(shell, Text.class, t -> true).get(1);
	}

	/** 1 for each enabled control: name, the three flags, Add User..., Remove User. */
	private String enabled() {
		// The digits follow the order listed, so "000010" means only Add User... is enabled.
		return Stream.of(name(), button(shell, "Active"), button(shell, "Administrative"), button(shell, "Remotely Assignable"),
				button(shell, "Add User..."), button(shell, "Remove User")).map(c -> c.getEnabled() ? "1" : "0").collect(Collectors.joining());
	}

	@Test
	void dirtyOnlyWhileAFieldOrTheUserListDiffersFromTheRole() {
		form.setRole(role(2));
		assertFalse(form.isDirty());
		// Each flag is clicked twice and must be clean again after the second click, so dirtiness
		// is measured against the stored role, not latched by the first edit.
		for (String flag : new String[] {"Active", "Administrative", "Remotely Assignable"}) {
			click(button(shell, flag));
			assertTrue(form.isDirty(), flag);
			click(button(shell, flag));
			assertFalse(form.isDirty(), flag);
		}
		name().setText("Ops");
		assertTrue(form.isDirty());
		name().setText("Operators");
		assertFalse(form.isDirty());
		// Dropping the second holder from the user list alone is enough to make the form dirty.
		form.removeUsersFromList(new StructuredSelection(form.holderListTable.getPermissionHolders()[1]));
		assertTrue(form.isDirty());
	}

	@Test
	void defaultAndOwnRolesAreLockedAndLdapRolesReadOnly() {
		Table users = find(shell, Table.class, t -> true).get(0);
		List<String> states = new ArrayList<>();
		// Selecting the first user of each role makes the last digit report Remove User for that
		// user.
		for (int i = 0; i < 4; i++) {
			form.setRole(role(i));
			if (users.getItemCount() > 0) {
				// The first user of each role: admin, operator, operator, jdoe.
				users.setSelection(0);
				Event event = new Event();
				event.item = users.getItem(0);
				users.notifyListeners(SWT.Selection, event);
			}
			states.add(enabled());
		}
		// From the test name: role 0 (own) and role 1 (default) lock name and flags but keep Add
		// User..., and role 0 also refuses Remove User for the signed-in admin. Role 2 is fully
		// editable, and role 3, the LDAP role, is read-only.
		assertEquals(List.of("000010", "000011", "111111", "000000"), states);
		// The Delete key keeps the signed-in admin in Local Administrators, as Remove User does.
		form.setRole(role(0));
		// This selection event carries no item, unlike the loop above; the DEL key must still be
		// refused.
		users.setSelection(0);
		users.notifyListeners(SWT.Selection, new Event());
		Event del = new Event();
		del.character = SWT.DEL;
		users.notifyListeners(SWT.KeyDown, del);
		assertEquals(1, users.getItemCount());
		// A role without a display name still loads, with an empty name.
		form.setRole(new DBERole(role(2).getHolderID(), null, null, role(2).getPermissionSource(), true, true));
		assertEquals("", name().getText());
	}

	@Test
	void assignErrorNamesTheRefusedHoldersOfThisRoleOnly() {
		DBERole operators = role(2);
		form.setRole(operators);
		// Only the entry under Operators' key counts, and only its ids that are among the holders
		// passed in are named, in the array's order. 8 and 6 give "former,operator", while 99 is
		// dropped. Role 0 has no entry and no holders, so the result is null rather than an empty
		// message.
		HashMap<String, Object[]> failed = new HashMap<>(Map.of("3", new Object[] {"8", "99", "6"}, "8", new Object[] {"3"}));
		assertEquals("Could not assign the following to Operators: former,operator", form.parseAssignErrors(operators, failed, operators.getUsers()));
		assertNull(form.parseAssignErrors(role(0), failed, new IPermissionHolder[0]));
		// A refused request without a payload shows the service's message.
		List<String> shown = new ArrayList<>();
		// Answers the modal error so saveAssignedHolders below returns instead of blocking.
		whenShellOpens("Failed to assign", s -> {
			shown.add(message(s));
			click(button(s, "OK"));
		});
		// User id "x" is not in the store, so the refusal carries no payload and the service's
		// message is shown unchanged.
		form.saveAssignedHolders(operators, List.of(new DBEUser("x", "x", null, null, true, true)), "add", operators.getUsers());
		assertEquals(List.of("Invalid id: x"), shown);
	}
}
