/*
 * Checks DBEUserFormController in a bare shell with an admin signed in. Only changes to the local
 * roles table make the form dirty. A pending field edit follows the Save Changes answer: Cancel
 * keeps it, No drops it and Yes writes it to the stub store.
 */
package com.tallarix.eevee.urm.rice.admin.controller;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserFormRulesTest {
	private DBEUrmAdminTreeObject source;
	private Shell shell;
	private DBEUserFormController form;

	@BeforeEach
	void open() throws Exception {
		start();
		source = dataSource("1");
		signIn(source, "admin", "admin");
		shell = new Shell();
		form = new DBEUserFormController(updated -> { }, shell, null, service());
		form.createDialogArea(shell, 0);
	}

	@AfterEach
	void close() {
		shell.dispose();
		source.close();
		service().signOut(false);
	}

	/**
	 * Builds the user from the id alone, with every other field null or fixed.
	 */
	private void show(String userId) {
		form.setUser(new DBEUser(userId, null, null, null, false, true));
	}

	@Test
	void onlyLocalRolesMakeTheFormDirty() {
		show("6");
		Table local = find(shell, Table.class, t -> true).get(0);
		// DEL on row 1 of user 6's local roles leaves one row and marks the form dirty.
		local.setSelection(1);
		local.notifyListeners(SWT.Selection, new Event());
		Event del = new Event();
		del.character = SWT.DEL;
		local.notifyListeners(SWT.KeyDown, del);
		assertEquals(1, local.getItemCount());
		assertTrue(form.isDirty());
		// Switching to user 7 raises the save prompt; answering No discards the edit, so the new
		// user starts clean.
		answer("Save Changes", "No");
		show("7");
		assertFalse(form.isDirty());
	}

	@Test
	void pendingChangesFollowTheAnswer() {
		show("6");
		find(shell, Text.class, t -> true).get(3).setText("Olga");
		// hasPendingChanges raises the prompt itself; each watcher answers only the first prompt
		// with that title. After No the store keeps its old value, and after Yes it holds the
		// edit.
		answer("Save Changes", "Cancel");
		assertTrue(form.hasPendingChanges());
		answer("Save Changes", "No");
		assertFalse(form.hasPendingChanges());
		assertEquals("Otto", RPMService.getWebService().getStore().getUser(6).get("firstName"));
		answer("Save Changes", "Yes");
		assertFalse(form.hasPendingChanges());
		assertEquals("Olga", RPMService.getWebService().getStore().getUser(6).get("firstName"));
	}
}
