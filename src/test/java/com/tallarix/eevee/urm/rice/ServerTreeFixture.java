package com.tallarix.eevee.urm.rice;

import static com.tallarix.eevee.urm.rice.RiceFixture.*;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.rice.admin.prodtree.DBEUrmAdminTreeObjectFactory;
import com.tallarix.eevee.urm.rice.server.prodtree.DBEServerConfigTreeObject;
import com.tallarix.eevee.urm.rice.server.prodtree.DBEServerConfigTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.serverconfig.tree.ServerConfigTreeObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * What the server tree tests share: the RPM replacement on 127.0.0.1, the child factory the host
 * registers, and closing the nodes a test opened.
 */
public abstract class ServerTreeFixture {
	protected static int port;
	private final List<TreeObject> opened = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception {
		start();
		port = RPMService.getWebService().startHttpServer(0);
		ServerConfigTreeObject.registerFactory("urm", new DBEUrmAdminTreeObjectFactory());
	}

	@AfterAll
	static void stopServer() {
		RPMService.getWebService().stopHttpServer();
	}

	@AfterEach
	void closeOpened() {
		opened.forEach(TreeObject::close);
		service().signOut(false);
	}

	/** Closes the node after the test. */
	protected <T extends TreeObject> T open(TreeObject node) {
		opened.add(node);
		return (T) node;
	}

	/** The server node the plug-in's factory gives for the settings, closed after the test. */
	protected DBEServerConfigTreeObject node(ConnectionSettings cs) {
		return open(new DBEServerConfigTreeObjectFactory().getTreeObject(cs));
	}
}
