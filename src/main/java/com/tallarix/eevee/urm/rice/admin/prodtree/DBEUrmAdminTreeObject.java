/*
 * Ties a permissions admin tree node to a server-config parent node and manages its sign-in state.
 * When placed under such a parent it copies the parent's config URL and session key into its own
 * provider's persistent settings and hands the provider and service URL to the parent. It then
 * forces the provider online and prompts for sign-in if the provider had been default-offline.
 * updateSourceState keeps a single Roles child only while this node's data source is the active
 * source. On close, if the parent has refresh enabled, the provider goes default-offline and the
 * user is signed out before the base close runs.
 */
package com.tallarix.eevee.urm.rice.admin.prodtree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.eevee.urm.core.impl.DBEUrmCoreImplActivator;
import com.tallarix.eevee.urm.rice.server.prodtree.DBEServerConfigTreeObject;
import com.tallarix.eevee.urm.rice.touch.DBEUrmTouchServiceHelper;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.admin.prodtree.URMAdminTreeObject;
import com.tallarix.urm.rice.internal.URMActivator;

import java.net.URL;

import javax.naming.NamingException;

import org.osgi.framework.ServiceReference;

public class DBEUrmAdminTreeObject extends URMAdminTreeObject {

	public DBEUrmAdminTreeObject(IDataSourceProvider dataSourceProvider) {
		super(dataSourceProvider);
	}
	
	/**
	 * Requires the data source to be a CSDataSourceProvider, since it is cast without a check;
	 * parents of other types get only the base behaviour.
	 */
	public void setParent(final TreeParent parent) {
		super.setParent(parent);
		if (parent instanceof DBEServerConfigTreeObject) {
			String url = ((DBEServerConfigTreeObject) parent)
					.getConnectionSettings().getSetting("config-url");
			String sessionKey = ((DBEServerConfigTreeObject) parent)
					.getConnectionSettings().getSetting("session-key");
			CSDataSourceProvider dsp = (CSDataSourceProvider) getDataSource();
			((DBEServerConfigTreeObject) parent).setDataSourceProvider(dsp);
			dsp.getConnectionSettings().setPersistentSetting("base-url", url);
			dsp.getConnectionSettings().setPersistentSetting("session-key", sessionKey);
			((DBEServerConfigTreeObject) parent).setServiceUrl(sessionKey, url);
			// The prior status is read before forcing ONLINE, because displaySignIn only prompts
			// when the provider was DEFAULT_OFFLINE.
			IDataSourceProvider.OnlineStatus currentStatus = dsp.getOnlineStatus();
			dsp.setOnlineStatus(IDataSourceProvider.OnlineStatus.ONLINE);
			displaySignIn(currentStatus);
		}
	}
	
	/**
	 * A service that does not support multiple sources never makes this node active.
	 */
	public void updateSourceState(IPermissionsService permissionService) {
		if (permissionService instanceof IMultipleSourceService) {
			setActiveSource(getDataSource().equals(((IMultipleSourceService) permissionService).getActiveSource()));
		} else {
			setActiveSource(false);
		}
		
		// The hasChildren check stops repeated calls from adding a second Roles node.
		if (isActiveSource() && !hasChildren()) { // this has become the active source
			addChild(new OpenRolesView(), false /*don't notify*/);
		} else if (!isActiveSource()) {
			clearChildren();
		}
	}

	/**
	 * Returns false only when building the provider throws; a null provider leaves the current
	 * data source unchanged and still returns true.
	 */
	public boolean updateConnectionSettings(final ConnectionSettings newSettings) {
		try {
			IDataSourceProvider dataSource = CSDataSourceProvider.getDataSourceProvider(newSettings);
			if (dataSource != null) {
				updateDataSource(dataSource);
			}
		} catch (NumberFormatException | NamingException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * This node offers no config URL, web configuration or icon of its own.
	 */
	public URL getConfigURL() {
		return null;
	}

	public boolean isWebConfigurable() {
		return false;
	}
	
	public URL getIconURL() {
		return null;
	}
	
	@Override
	public void close() {
		shouldCloseProvider();
		super.close();
	}

	/**
	 * Without a provider nothing happens, and with refresh disabled the provider's online status
	 * is left as it is.
	 */
	private void shouldCloseProvider() {
		IDataSourceProvider provider = getDataSource();
		if (provider == null) {
			return;
		}
		
		if (isConnectionRefreshEnabled()) {
			provider.setOnlineStatus(IDataSourceProvider.OnlineStatus.DEFAULT_OFFLINE);
			signOut();
		}
	}

	private boolean isConnectionRefreshEnabled() {
		// A parent of any other type counts as no server-config parent.
		DBEServerConfigTreeObject serverConfigTreeObj = getParent() instanceof DBEServerConfigTreeObject ? (DBEServerConfigTreeObject) getParent() : null;
		if(serverConfigTreeObj != null){
			return serverConfigTreeObj.isRefreshEnabled();
		}
		return false;
	}
	
	/**
	 * Does nothing if no permissions service is found; the cast requires the service to be a
	 * DefaultPermissionsService.
	 */
	private void signOut() {
		DefaultPermissionsService service = (DefaultPermissionsService) getPermssionService();
		if (service == null) {
			return;
		}
		// With false, the sign-in command is refreshed only for the default user on a provider
		// that is offline by default.
		refreshSignCommand(false, service);
		updateTouchState();
		// only sign out a signed-in user that is not the default user
		if (!service.isDefaultUser() && service.getActiveUserID() != null) {
			service.signOut(true);
		}

	}
	
	private void refreshSignCommand(boolean refreshCommand, DefaultPermissionsService service) {
		if(refreshCommand || (service.isDefaultUser() && service.isDataSourceProviderOfflineDefault())) {
			URMActivator.getDefault().refreshSignInCommand();
		}
	}
	
	private void displaySignIn(IDataSourceProvider.OnlineStatus prevStatus) {
		if(prevStatus != IDataSourceProvider.OnlineStatus.DEFAULT_OFFLINE) {
			return;
		}
		IPermissionsService service = getPermssionService();
		if (null != service) {
			service.promptForSignIn(true);
			// Passing true short-circuits the check, so the null service is never used.
			refreshSignCommand(true, null);
		}
	}
	
	
	/**
	 * Returns null when either the core activator or its service is missing; every caller checks
	 * for that.
	 */
	private IPermissionsService getPermssionService() {
		DBEUrmCoreImplActivator activator = DBEUrmCoreImplActivator.getDefault();
		if (activator != null) {
			IPermissionsService service = activator.getPermissionService();
			if (service != null ) {
				return service;
			}
		}
		return null;
	}
	
	/**
	 * Closes the logged-in view of the Touch app if the Touch service
	 * helper is registered.
	 */
	private void updateTouchState() {
		ServiceReference helperRef = URMActivator.getDefault().getBundle()
				.getBundleContext().getServiceReference(IURMServiceHelper.class.getName());
		if (helperRef != null) {
			IURMServiceHelper helper = (IURMServiceHelper) URMActivator.getDefault().getBundle()
					.getBundleContext().getService(helperRef);
			if (helper != null && helper instanceof DBEUrmTouchServiceHelper) {
				((DBEUrmTouchServiceHelper) helper).closeLoggedInView();
			}
			// Releases the reference from getService whether or not the helper was a Touch helper.
			URMActivator.getDefault().getBundle().getBundleContext().ungetService(helperRef);
		}
	}

}
