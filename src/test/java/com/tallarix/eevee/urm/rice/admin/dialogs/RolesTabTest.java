package com.tallarix.eevee.urm.rice.admin.dialogs;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObject;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;

import java.util.Arrays;

import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RolesTabTest {
	private DBEUrmAdminTreeObject source;
	private AdminDialog dialog;

	@BeforeEach
	void open() throws Exception {
		start();
		source = dataSource("1");
		signIn(source, "admin", "admin");
		dialog = openAdminDialog();
	}

	@AfterEach
	void close() {
		dialog.close();
		source.close();
	}

	@Test
	void rolesTabListsTheStoreRolesOnly() {
		String[] labels = Arrays.stream(tree(dialog, "Roles").getItems()).map(TreeItem::getText).toArray(String[]::new);
		assertArrayEquals(new String[] {"Local Administrators", "DashBoard Default Role", "Operators", "Directory Viewers"}, labels);
	}
}
