/*
 * Plain stand-in for the user-rights framework's connection-settings data source provider.
 */
package com.tallarix.urm.core.impl.datasource;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.ILoginResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * A data source provider built from connection settings: its "source-id" (numeric) names it and
 * binds its custom data source, and "legacy" marks an old-style source.
 */
public class CSDataSourceProvider implements IDataSourceProvider {
	private static final Map<String, ICustomDataSource> BOUND = new ConcurrentHashMap<>();

	private final ConnectionSettings settings;
	private final ICustomDataSource custom;
	private volatile OnlineStatus status = OnlineStatus.DEFAULT_OFFLINE;

	private CSDataSourceProvider(ConnectionSettings settings, ICustomDataSource custom) {
		this.settings = settings;
		this.custom = custom;
	}

	/** A provider over the custom data source bound earlier to the settings' source id. */
	public static IDataSourceProvider getDataSourceProvider(ConnectionSettings cs) throws NamingException {
		ICustomDataSource custom = BOUND.get(sourceId(cs));
		if (custom == null) {
			throw new NameNotFoundException("No data source bound to " + cs.getSetting("source-id"));
		}
		return new CSDataSourceProvider(cs, custom);
	}

	/** A provider over the custom data source, which is bound to the settings' source id. */
	public static IDataSourceProvider getDataSourceProvider(ConnectionSettings cs, ICustomDataSource custom) throws NamingException {
		BOUND.put(sourceId(cs), custom);
		return new CSDataSourceProvider(cs, custom);
	}

	private static String sourceId(ConnectionSettings cs) {
		return String.valueOf(Integer.parseInt(cs.getSetting("source-id")));
	}

	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	public boolean getIsLegacy() {
		return Boolean.parseBoolean(settings.getSetting("legacy"));
	}

	/** The administration of this source's users and roles. */
	public ICustomDataSource getAdministration() {
		return custom;
	}

	@Override
	public String getSourceID() {
		return sourceId(settings);
	}

	@Override
	public OnlineStatus getOnlineStatus() {
		return status;
	}

	@Override
	public void setOnlineStatus(OnlineStatus status) {
		this.status = status;
	}

	@Override
	public ILoginResponse getLoginResponse(String userName, String password) {
		return custom.getLoginResponse(userName, password);
	}

	@Override
	public void close() {
		status = OnlineStatus.OFFLINE;
	}
}
