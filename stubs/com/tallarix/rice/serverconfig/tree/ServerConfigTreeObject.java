/*
 * Plain stand-in for the host application's server configuration node.
 */
package com.tallarix.rice.serverconfig.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.IAcceptsXMLChildren;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.ISelfUpdateListener;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A server of the host's server tree, set up from connection settings (node-id, node-name,
 * config-url, refresh). Its XML helper keeps its children in step with the server's configuration
 * XML; each child is made by the factory the host registered for the child's type.
 */
public class ServerConfigTreeObject extends TreeParent implements IAcceptsXMLChildren, ISelfUpdateListener, IImageDescriptorProvider {
	private static final Map<String, ICSTreeObjectFactory> FACTORIES = new ConcurrentHashMap<>();

	private volatile ConnectionSettings settings;
	private final SelfUpdatingXMLTreeHelper xmlHelper;

	public ServerConfigTreeObject(ConnectionSettings settings) {
		this.settings = settings;
		xmlHelper = setXMLHelper();
	}

	/** Registers the factory that makes children of the type. */
	public static void registerFactory(String type, ICSTreeObjectFactory factory) {
		FACTORIES.put(type, factory);
	}

	/** Makes the helper that reads the configuration XML. */
	protected SelfUpdatingXMLTreeHelper setXMLHelper() {
		return new SelfUpdatingXMLTreeHelper(this, this, this, 10000L, new HttpInfoCache());
	}

	/** Reads the configuration XML now. */
	public void refresh() {
		xmlHelper.update();
	}

	/** Keeps reading the configuration XML in the background while refresh is enabled, else reads it once. */
	public void startRefresh() {
		if (isRefreshEnabled()) {
			xmlHelper.start();
		} else {
			refresh();
		}
	}

	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	public boolean updateConnectionSettings(ConnectionSettings cs) {
		settings = cs;
		fireChange(this);
		return true;
	}

	/** True when the settings are for the same node. */
	public boolean isConnectionMatch(ConnectionSettings cs) {
		return Objects.equals(settings.getSetting("node-id"), cs.getSetting("node-id"));
	}

	public boolean isRefreshEnabled() {
		return !"false".equals(settings.getSetting("refresh"));
	}

	@Override
	public String getDisplayName() {
		return getConnectionSettings().getSetting("node-name");
	}

	@Override
	public URL getConfigURL() {
		try {
			return new URL(getConnectionSettings().getSetting("config-url"));
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public void acceptXMLChildren(List<ConnectionSettings> children) {
		List<TreeObject> listed = new ArrayList<>();
		for (ConnectionSettings cs : children) {
			ICSTreeObjectFactory factory = FACTORIES.get(cs.getSetting("type"));
			TreeObject child = factory == null ? null : factory.getTreeObject(cs);
			if (child != null) {
				listed.add(child);
				if (!Arrays.asList(getChildren()).contains(child)) {
					addChild(child, true);
				}
			}
		}
		for (TreeObject child : getChildren()) {
			if (!listed.contains(child)) {
				child.close();
				removeChild(child);
			}
		}
	}

	@Override
	public void treeUpdated(TreeParent parent) {
		fireChange(this);
	}

	@Override
	public void close() {
		xmlHelper.stop();
		super.close();
	}

	/** 0 when the server answers. */
	public int getStatus() {
		return 0;
	}

	public String getStatusMessage() {
		return getStatus() == 0 ? "Connected" : "Status " + getStatus();
	}

	/** True when the node itself is a row of the server tree; else its children stand there. */
	public boolean displayInTree() {
		return true;
	}

	public boolean isUseCurrentUser() {
		return false;
	}

	public boolean isRemoveEnabled() {
		return true;
	}

	@Override
	public ImageDescriptor getImageDescriptor(int size) {
		return null;
	}
}
