/*
 * Checks the server config nodes made by the fixture's node() factory. Each node registers a
 * session with the shared RPM service both by node id and by base URL, and the same node id keeps
 * returning one node until it is closed. The tests also cover how reading or replacing settings
 * carries the cookie across, and that config.xml is refused without the server's session cookie.
 * Node ids differ per test because the RPM service instance is shared.
 */
package com.tallarix.eevee.urm.rice.server.prodtree;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.rice.ServerTreeFixture;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObject;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.junit.jupiter.api.Test;

class ServerNodeTest extends ServerTreeFixture {
	/**
	 * Kept without a Path; tests append ";Path=/rpm" to check where the path is stripped.
	 */
	private static final String SESSION = "JSESSIONID=7f3a9c2e51";
	private static final RPMService rpm = RPMService.getWebService();

	private String sessionAt(int p) {
		return rpm.getSessionIdByBaseUrl("http://127.0.0.1:" + p);
	}

	@Test
	void factoryConnectsTheServerAndKeepsOneNodePerNodeIdUntilClosed() {
		ConnectionSettings cs = nodeSettings(port, "tree-1", SESSION + ";Path=/rpm");
		DBEServerConfigTreeObject node = node(cs);
		// Looked up by base URL, the full cookie including its Path is kept; looked up by node id,
		// only "JSESSIONID=7f3a9c2e51" is kept.
		assertEquals(SESSION + ";Path=/rpm", sessionAt(port));
		assertSame(cs, node.getConnectionSettings());
		assertEquals(SESSION, rpm.getSessionId("tree-1"));
		ConnectionSettings again = nodeSettings(port, "tree-1", SESSION);
		// Asking again for the same node id returns the existing node, which adopts the new
		// settings object.
		assertSame(node, node(again));
		assertSame(again, node.getConnectionSettings());
		assertFalse(node.isRemoveEnabled());
		signIn(open(dataSource("1")), "admin", "admin");
		// Removal becomes possible only after an admin signs in on a data source.
		assertTrue(node.isRemoveEnabled());
		node.close();
		assertNull(rpm.getSessionId("tree-1"));
		// After close the session is gone, and the same settings then produce a different node.
		assertNotSame(node, node(cs));
	}

	@Test
	void configXmlIsServedOnlyWithTheServersSessionCookie() {
		DBEServerConfigTreeObject refused = node(nodeSettings(port, "tree-2", "JSESSIONID=stale"));
		refused.refresh();
		assertFalse(refused.hasChildren());
		// A stale cookie makes the refresh fail with no children and "Connection refused" as the
		// status.
		assertEquals("Connection refused", refused.getStatusMessage());
		refused.close();
		DBEServerConfigTreeObject node = node(nodeSettings(port, "tree-3", SESSION + ";Path=/rpm"));
		DBEUrmAdminTreeObject child = refreshPrompted(node);
		assertEquals("DBE Users", child.getDisplayName());
		assertEquals("Connected", node.getStatusMessage());
	}

	@Test
	void readingSettingsTakesOnlyANewCookieWithoutItsPathAndTellsOfARename() {
		DBEServerConfigTreeObject node = node(nodeSettings(port, "tree-4", SESSION));
		// An array slot lets the anonymous listener count updates.
		int[] changes = {0};
		node.addTreeObjectListener(new ITreeObjectListener() {
			public void treeObjectUpdated(TreeObject obj) {
				changes[0]++;
			}

			public void treeObjectClosed(TreeObject obj) {
			}

			public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
			}
		});
		ConnectionSettings cs = node.getConnectionSettings();
		node.getConnectionSettings();
		// The two reads with unchanged settings together raise exactly one update.
		assertEquals(1, changes[0]);
		cs.setPersistentSetting("cookie", "");
		cs.setPersistentSetting("node-name", "RPM 2");
		node.getConnectionSettings();
		// An empty cookie is not taken, so the node keeps its old session; the rename alone raises
		// the count to 2.
		assertEquals(SESSION, rpm.getSessionId("tree-4"));
		assertEquals(2, changes[0]);
		cs.setPersistentSetting("cookie", "JSESSIONID=b2;Path=/");
		node.getConnectionSettings();
		// A new cookie is taken with its Path stripped, so "JSESSIONID=b2;Path=/" becomes
		// "JSESSIONID=b2".
		assertEquals("JSESSIONID=b2", rpm.getSessionId("tree-4"));
	}

	@Test
	void newSettingsMoveTheServerToTheirBaseUrlButKeepItsSession() {
		DBEServerConfigTreeObject node = node(nodeSettings(port, "tree-5", SESSION));
		ConnectionSettings moved = nodeSettings(port + 1, "tree-5", "JSESSIONID=other");
		assertSame(node, node(moved));
		// The node moves to port+1, but the new settings' cookie is overwritten with the node's
		// existing session.
		assertEquals(SESSION, moved.getSetting("cookie"));
		assertEquals(SESSION, sessionAt(port + 1));
		// The old base URL no longer has a session.
		assertNull(sessionAt(port));
		// A node that has no session yet takes the one of its new settings.
		ConnectionSettings bare = nodeSettings(port, "tree-6", "");
		bare.setPersistentSetting("cookie", null);
		DBEServerConfigTreeObject fresh = node(bare);
		assertSame(fresh, node(nodeSettings(port, "tree-6", SESSION)));
		fresh.getConnectionSettings();
		// Only a node with no session adopts the cookie of its new settings.
		assertEquals(SESSION, rpm.getSessionId("tree-6"));
	}
}
