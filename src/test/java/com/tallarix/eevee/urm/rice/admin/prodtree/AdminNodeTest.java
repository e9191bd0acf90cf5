/*
 * Checks the admin data-source nodes that appear under a server config node. Nodes are built with
 * helpers from ServerTreeFixture and RiceFixture against the fixture's port. The tests cover the
 * child's connection settings and its registry entry, how a refresh reuses a known node, and when
 * a Roles child appears. They also cover how closing or refreshing the server changes the
 * provider's online status, and which users enable the roles action.
 */
package com.tallarix.eevee.urm.rice.admin.prodtree;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;
import static com.tallarix.urm.core.util.IDataSourceProvider.OnlineStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.eevee.urm.rice.ServerTreeFixture;
import com.tallarix.eevee.urm.rice.server.prodtree.DBEServerConfigTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.prodtree.URMTreeObjectRegistry;

import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.junit.jupiter.api.Test;

class AdminNodeTest extends ServerTreeFixture {
	/**
	 * Carries a Path attribute, yet the child's session-key comes out as the node id passed to
	 * nodeSettings, not this cookie.
	 */
	private static final String SESSION = "JSESSIONID=7f3a9c2e51;Path=/rpm";
	@Test
	void childOfTheServerTakesItsConfigUrlAndSessionAndSharesItsProvider() {
		DBEServerConfigTreeObject node = node(nodeSettings(port, "admin-1", SESSION));
		DBEUrmAdminTreeObject child = refreshPrompted(node);
		// The child is registered under source id "1", so the registry must hand back this very
		// object.
		assertSame(child, URMTreeObjectRegistry.getRegistry().getDataSourceTreeObj("1"));
		ConnectionSettings cs = ((CSDataSourceProvider) child.getDataSource()).getConnectionSettings();
		assertEquals("http://127.0.0.1:" + port + "/rpm/config.xml", cs.getSetting("base-url"));
		assertEquals("admin-1", cs.getSetting("session-key"));
		assertEquals(ONLINE, child.getDataSource().getOnlineStatus());
		// Closing the server node is enough to take the child's provider from ONLINE to OFFLINE.
		node.close();
		assertEquals(OFFLINE, child.getDataSource().getOnlineStatus());
	}

	@Test
	void knownSourceKeepsItsNodeWithANewProviderAndAnOnlineOneIsNotPrompted() {
		DBEUrmAdminTreeObject known = open(dataSource("1"));
		IDataSourceProvider old = known.getDataSource();
		// The old provider is online before the refresh, which is why no sign-in shell is expected
		// afterwards.
		old.setOnlineStatus(ONLINE);
		DBEServerConfigTreeObject node = node(nodeSettings(port, "admin-2", SESSION));
		node.refresh();
		// The refresh reuses the known node as the first child, but the next assertion shows it
		// gets a new provider.
		assertSame(known, node.getChildren()[0]);
		assertNotSame(old, known.getDataSource());
		assertFalse(closeShell("Sign in"));
		IDataSourceProvider current = known.getDataSource();
		// Settings holding only a source-id are refused: the call returns false and the provider
		// stays the same object.
		assertFalse(known.updateConnectionSettings(new ConnectionSettings(Map.of("source-id", "one"))));
		assertSame(current, known.getDataSource());
	}

	@Test
	void closingUnderAnotherParentClosesTheNode() {
		DBEUrmAdminTreeObject source = dataSource("1");
		// The node is added to an unrelated parent, yet close still removes it from the registry.
		new TreeParent().addChild(source, false);
		source.close();
		assertNull(URMTreeObjectRegistry.getRegistry().getDataSourceTreeObj("1"));
	}

	@Test
	void activeSourceHasOneRolesChild() {
		DBEUrmAdminTreeObject source = open(dataSource("1"));
		open(dataSource("2"));
		service().setActiveSource("1", false);
		source.updateSourceState(service());
		// After the source becomes active and updateSourceState runs, the node has exactly one
		// child, named Roles.
		assertEquals(1, source.getChildren().length);
		assertEquals("Roles", source.getChildren()[0].getDisplayName());
		service().setActiveSource("2", false);
		// Activating another source removes the Roles child without a further updateSourceState
		// call.
		assertFalse(source.hasChildren());
	}

	@Test
	void closingUnderARefreshingServerTakesTheProviderDefaultOfflineAndSignsOut() {
		// Each pass uses its own node id ("admin-true", then "admin-false"), so the two passes
		// never share a node.
		for (boolean refresh : new boolean[] {true, false}) {
			ConnectionSettings cs = nodeSettings(port, "admin-" + refresh, SESSION);
			cs.setPersistentSetting("refresh", String.valueOf(refresh));
			DBEServerConfigTreeObject node = node(cs);
			DBEUrmAdminTreeObject child = refreshPrompted(node);
			signIn(child, "admin", "admin");
			// An expired cookie makes the next refresh find no children.
			cs.setPersistentSetting("cookie", "JSESSIONID=expired");
			node.refresh();
			assertFalse(node.hasChildren());
			// With refresh true the provider falls to DEFAULT_OFFLINE and the service is signed
			// out; with refresh false it stays ONLINE and the service stays active.
			assertEquals(refresh ? DEFAULT_OFFLINE : ONLINE, child.getDataSource().getOnlineStatus());
			assertEquals(!refresh, service().isServiceActive());
			node.close();
		}
	}

	@Test
	void rolesActionIsEnabledForADbeAdminOnly() {
		DBEUrmAdminTreeObject source = open(dataSource("1"));
		service().setActiveSource("1", false);
		IAction action = ((OpenRolesView) source.getChildren()[0]).getDefaultAction();
		assertInstanceOf(OpenPermConfigAction.class, action);
		// The action stays disabled until an admin is signed in; the operator sign-in below does
		// not enable it either.
		assertFalse(action.isEnabled());
		signIn(source, "operator", "operator");
		assertFalse(action.isEnabled());
		signIn(source, "admin", "admin");
		assertTrue(action.isEnabled());
	}
}
