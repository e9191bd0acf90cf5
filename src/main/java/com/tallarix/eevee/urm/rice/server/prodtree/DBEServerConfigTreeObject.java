package com.tallarix.eevee.urm.rice.server.prodtree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.eevee.urm.core.impl.DBEUrmCoreImplActivator;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.rice.DBEUrmActivator;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;
import com.tallarix.rice.serverconfig.tree.ServerConfigTreeObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.admin.prodtree.IDisplayTreeObject;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * {@link DBEServerConfigTreeObject} is the tree object in
 * the server tree used to configure an RPM data source and to
 * configure relevant metadata including settings.
 *
 */
public class DBEServerConfigTreeObject extends ServerConfigTreeObject
		implements IDisplayTreeObject {
	/**
	 * Null when no shared service exists; nodeId and baseUrl then stay null and no server is
	 * registered.
	 */
	private RPMService webService;

	/*
	 * keys for settings accessed in the {@link ConnectionSettings} object
	 */
	private static final String BASE_URL = "base-url";
	private static final String NODE_ID = "node-id";
	private static final String NODE_NAME = "node-name";
	/**
	 * The session ID is held under the "cookie" settings key.
	 */
	private static final String SESSION_ID = "cookie";

	/*
	 * the base url of the server.
	 */
	private String baseUrl = null;
	/*
	 * the node ID, used as the key for this server in the web service.
	 */
	private String nodeId = null;

	private String nodeName = null;

	private IDataSourceProvider provider = null;

	/**
	 * Constructor
	 * 
	 * @param settings
	 *            connection settings including node ID, base URL and session
	 *            cookie
	 */
	public DBEServerConfigTreeObject(ConnectionSettings settings) {
		super(settings);

		// retrieve the shared web service instance associated with the 
		// application.  this instance will be used to provide connectivity
		// to our RPM data source instances.
		webService = RPMService.getWebService();
		if (webService != null) {
			// store the node ID and base URL from the connection settings.
			nodeId = settings.getSetting(NODE_ID);
			baseUrl = settings.getSetting(BASE_URL);

			// obtain and set the session ID for this RPM data source.
			String sessionId = settings.getSetting(SESSION_ID);
			// Saving the node id so the provider can use it to look up the server.
			settings.setPersistentSetting("session-key", nodeId);
			// Both calls use nodeId as the key; the server is connected before its session is set.
			webService.connectServer(nodeId, baseUrl);
			webService.setSessionId(nodeId, sessionId);
		}
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		if (webService != null) {
			webService.disconnectServer(nodeId);
		}
		super.close();

		// disconnect the data source provider if it exists.
		if (provider != null) {
			// The provider is marked OFFLINE before it is closed.
			provider
					.setOnlineStatus(IDataSourceProvider.OnlineStatus.OFFLINE);
			provider.close();
		}
	}

	/**
	 * overrides the base method to insert URM session information into
	 * {@link ConnectionSettings} and add an update mechanism that allows us to
	 * change dynamic server information.
	 * 
	 *
	 * {@inheritDoc}
	 */
	@Override
	public ConnectionSettings getConnectionSettings() {
		// Every read of the settings also syncs the node name and session with the web service.
		ConnectionSettings cs = super.getConnectionSettings();
		// check the name and send an update notification if it has changed
		checkName(cs.getSetting(NODE_NAME));
		// updates the session state in the web service, if necessary
		updateSession(nodeId, cs.getSetting(SESSION_ID));
		return cs;
	}

	/**
	 * Override to allow the URL and session ID information to be updated. The
	 * session ID will be checked first, then the URL will be updated.
	 * 
	 *
	 * {@inheritDoc}
	 */
	@Override
	public boolean updateConnectionSettings(ConnectionSettings cs) {
		// The service's session wins: a differing incoming value is overwritten with the stored
		// one before the base class applies the settings. Without a stored one, the incoming
		// value stays.
		String currentSession = RPMService.getWebService().getSessionId(nodeId);
		String newSession = cs.getSetting(SESSION_ID);
		if (currentSession != null && !currentSession.equals(newSession)) {
			cs.setPersistentSetting(SESSION_ID, currentSession);
		}
		// this will have no effect if the url is the same as the one in memory.
		updateBaseUrl(cs.getSetting(BASE_URL));
		
		return super.updateConnectionSettings(cs);
	}

	/**
	 * Updates the base server URL associated with the data source tied to this
	 * tree object
	 * 
	 * @param sessionKey 
	 * 			the session key associated with the server URL being set.
	 * @param serverUrl
	 *            the server URL.
	 */
	public void setServiceUrl(String sessionKey, String serverUrl) {
		// Has no effect when no web service was found at construction.
		if (webService != null) {
			webService.setBaseUrl(sessionKey, serverUrl);
		}
	}

	// fires a change notification if the new name is different from the stored
	// node name.  otherwise, no effect.
	private void checkName(String newName) {
		// Null names are ignored; a change stores the name first, then fires one notification.
		if (newName != null && !newName.equals(nodeName)) {
			synchronized (this) {
				nodeName = newName;
			}
			fireChange(this);
		}
	}

	// update a session ID associated with the specified server
	// it will only proceed if the web service is non-null
	private void updateSession(String nodeId, String cookie) {
		if (webService == null) {
			return;
		}
		String sessionId = webService.getSessionId(nodeId);
		// ";Path" is stripped before comparing, so "abc;Path=/" matches a stored "abc".
		cookie = fixCookie(cookie);

		// check to see if we need to update the session ID.  we update it
		// when no session ID is stored yet, or when the incoming cookie is
		// valid and differs from the stored session ID.
		if (shouldUpdateSession(sessionId, cookie)) {
			webService.setSessionId(nodeId, cookie);
		}
	}

	/**
	 * A missing or empty stored ID is always replaced, even by a null cookie; otherwise only a
	 * non-empty, different cookie replaces it.
	 */
	private boolean shouldUpdateSession(String sessionId, String cookie) {
		// don't update if a session ID is stored and the incoming cookie is
		// either invalid or the same as the stored session ID.
		return (sessionId == null || sessionId.isEmpty() || (isValidCookie(cookie) && !sessionId
				.equals(cookie)));
	}

	private boolean isValidCookie(String cookieToCheck) {
		return (cookieToCheck != null && !cookieToCheck.isEmpty());
	}

	// strips the path attribute from the cookie, if present
	private String fixCookie(String cookie) {
		String fixedCookie = cookie;
		if (cookie == null) {
			return fixedCookie;
		}
		// The match is case-sensitive with no space, so "abc; Path=/" is returned unchanged.
		int i = cookie.indexOf(";Path");
		if (i != (-1)) {
			fixedCookie = cookie.substring(0,i);
		}
		return fixedCookie;
	}

	// updates the base URL property associated with the service configured to
	// connect with the specified (through baseUrl) server.
	private void updateBaseUrl(String url) {
		// don't update the base URL if the incoming one is the same as 
		// the URL stored in the tree object.
		if (url.equals(baseUrl)) {
			return;
		}
		// update the url in the web service and store the value
		webService.updateBaseUrlForServer(nodeId, url);
		// baseUrl tracks the last URL pushed to the service and is what the next comparison uses.
		this.baseUrl = url;
	}

	/**
	 *
	 * {@inheritDoc}
	 * 
	 * Note: we override to use a DBE specific XML helper.
	 */
	@Override
	protected SelfUpdatingXMLTreeHelper setXMLHelper() {
		// This object serves as parent, acceptor and update listener.
		return new DBESelfUpdatingXMLTreeHelper(this, this, this);
	}

	/**
	 * stores the data source provider associated with this tree item, so it
	 * can be taken offline and closed when this tree object closes.
	 * 
	 * @param dsp
	 */
	public void setDataSourceProvider(IDataSourceProvider dsp) {
		this.provider = dsp;
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public ImageDescriptor getImageDescriptor(int size) {
		// The size is ignored; the same icon is returned for every size.
		return DBEUrmActivator.imageDescriptorFromPlugin(DBEUrmActivator.PLUGIN_ID, "icons/rpm-logo.ico");
	}

	/**
	 * this is never shown in the Server tree view.
	 * 
	 *
	 * {@inheritDoc}
	 */
	@Override
	public boolean displayInTree() {
		return false;
	}

	/**
	 *
	 * {@inheritDoc}
	 * 
	 * overridden to return a status based on children in the datasource.
	 */
	@Override
	public int getStatus() {
		// No children gives status 2, which getStatusMessage reports as "Connection refused";
		// otherwise 0.
		if (getChildren().length == 0) {
			return (2);
		}

		return (0);
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public String getStatusMessage() {
		switch (getStatus()) {
		case 2:
			return "Connection refused";
		default:
			return super.getStatusMessage();
		}
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public URL getIconURL() {
		return (null);
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUseCurrentUser() {
		return (true);
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public boolean isWebConfigurable() {
		return (false);
	}

	@Override
	public boolean isRemoveEnabled() {
		// Removal needs admin rights; a missing activator or permission service disables it.
		DBEUrmCoreImplActivator activator = DBEUrmCoreImplActivator.getDefault();
		if (activator == null) {
			return false;
		}
		IPermissionsService service = activator.getPermissionService();
		if (service == null) {
			return false;
		}
        return (service.hasAdminPrivileges());
	}

}
