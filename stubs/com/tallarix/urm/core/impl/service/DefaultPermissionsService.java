/*
 * Plain stand-in for the user-rights framework's sign-in service.
 */
package com.tallarix.urm.core.impl.service;

import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The one sign-in service: its data sources, the active one, and the user signed in against it.
 * User listeners, and every IUserListener registered as an OSGi service, are told of each change.
 */
public class DefaultPermissionsService implements IPermissionsService, IMultipleSourceService {

	/** The user of a default sign-in, which needs no password and holds no roles. */
	private static final IUser DEFAULT_USER = new IUser() {
		public String getHolderID() {
			return "default";
		}

		public String getDisplayName() {
			return "Default User";
		}

		public boolean isLDAP() {
			return false;
		}

		public boolean isActive() {
			return true;
		}

		public IRole[] getRoles() {
			return new IRole[0];
		}
	};

	private final BundleContext context;
	private final List<IDataSourceProvider> sources = new CopyOnWriteArrayList<>();
	private final List<IUserListener> userListeners = new CopyOnWriteArrayList<>();
	private final List<Consumer<IPermissionsService>> sourceListeners = new CopyOnWriteArrayList<>();
	private volatile IDataSourceProvider activeSource;
	private volatile IUser activeUser;
	private volatile IURMServiceHelper helper;

	public DefaultPermissionsService(BundleContext context) {
		this.context = context;
	}

	public void addSource(IDataSourceProvider source) {
		sources.add(source);
	}

	/** Drops a source; when it was the active one, no source is active any more. */
	public void removeSource(IDataSourceProvider source) {
		sources.remove(source);
		if (source == activeSource) {
			activeSource = null;
			fireSourceChanged();
		}
	}

	/** Puts a new provider in the place of an old one, keeping it active when the old one was. */
	public void replaceSource(IDataSourceProvider oldSource, IDataSourceProvider newSource) {
		sources.replaceAll(s -> s == oldSource ? newSource : s);
		if (oldSource == activeSource) {
			activeSource = newSource;
			fireSourceChanged();
		}
	}

	@Override
	public IDataSourceProvider[] getSources() {
		return sources.toArray(new IDataSourceProvider[0]);
	}

	@Override
	public IDataSourceProvider getActiveSource() {
		return activeSource;
	}

	/**
	 * Makes the source with that id the active one, unless it is offline.
	 *
	 * @return false when there is no such source or it is offline
	 */
	public boolean setActiveSource(String sourceId, boolean promptForSignIn) {
		for (IDataSourceProvider source : sources) {
			if (source.getSourceID().equals(sourceId) && source.getOnlineStatus() != IDataSourceProvider.OnlineStatus.OFFLINE) {
				if (source != activeSource) {
					activeSource = source;
					fireSourceChanged();
				}
				if (promptForSignIn) {
					promptForSignIn(true);
				}
				return true;
			}
		}
		return false;
	}

	/** The active source, which checks the user names and passwords. */
	public IDataSourceProvider getUserSource() {
		return activeSource;
	}

	/** Signs the user in; null signs in the default user. */
	public void setActiveUser(IUser user) {
		activeUser = user == null ? DEFAULT_USER : user;
		fireUserChanged(activeUser);
	}

	/**
	 * Signs the user out and tells the listeners of a null user; with nobody signed in, it does
	 * nothing.
	 *
	 * @param resetHelper hands this service to the installed helper again, so that it can offer
	 *            the next sign-in
	 */
	public void signOut(boolean resetHelper) {
		if (activeUser == null) {
			return;
		}
		activeUser = null;
		fireUserChanged(null);
		IURMServiceHelper current = helper;
		if (resetHelper && current != null) {
			current.setPermissionsService(this);
		}
	}

	/** True while someone, the default user included, is signed in. */
	public boolean isServiceActive() {
		return activeUser != null;
	}

	public boolean isDataSourceProviderOfflineDefault() {
		IDataSourceProvider source = activeSource;
		return source != null && source.getOnlineStatus() == IDataSourceProvider.OnlineStatus.DEFAULT_OFFLINE;
	}

	public void setServiceHelper(IURMServiceHelper helper) {
		this.helper = helper;
	}

	public void addUserListener(IUserListener listener) {
		userListeners.add(listener);
	}

	public void removeUserListener(IUserListener listener) {
		userListeners.remove(listener);
	}

	/** The listener is told whenever the active source changes. */
	public void addSourceListener(Consumer<IPermissionsService> listener) {
		sourceListeners.add(listener);
	}

	public void removeSourceListener(Consumer<IPermissionsService> listener) {
		sourceListeners.remove(listener);
	}

	@Override
	public IUser getActiveUser() {
		return activeUser;
	}

	@Override
	public String getActiveUserID() {
		IUser user = activeUser;
		return user == null ? null : user.getHolderID();
	}

	@Override
	public boolean isDefaultUser() {
		return activeUser == DEFAULT_USER;
	}

	@Override
	public boolean isSystemInitialised() {
		return activeSource != null;
	}

	@Override
	public boolean hasAdminPrivileges() {
		IUser user = activeUser;
		return user != null && Arrays.stream(user.getRoles()).anyMatch(r -> r.isActive() && r.isAdministrative());
	}

	@Override
	public void promptForSignIn(boolean force) {
		IURMServiceHelper current = helper;
		if (current != null) {
			current.promptForSignIn(force, false);
		}
	}

	/** An active user holding an active role may read and write. */
	@Override
	public boolean isAllowed(IUser user, String objectId, String right) {
		return user != null && user.isActive() && ("read".equals(right) || "write".equals(right))
				&& Arrays.stream(user.getRoles()).anyMatch(IRole::isActive);
	}

	private void fireSourceChanged() {
		sourceListeners.forEach(listener -> listener.accept(this));
	}

	private void fireUserChanged(IUser user) {
		userListeners.forEach(listener -> listener.userChanged(this, user));
		try {
			ServiceReference<?>[] refs = context == null ? null : context.getServiceReferences(IUserListener.class.getName(), null);
			for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
				((IUserListener) context.getService(ref)).userChanged(this, user);
				context.ungetService(ref);
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
