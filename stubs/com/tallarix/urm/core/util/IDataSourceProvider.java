/*
 * Plain stand-in for the user-rights framework's data source provider.
 */
package com.tallarix.urm.core.util;

/**
 * A source of users and roles that people sign in against.
 */
public interface IDataSourceProvider {

	/** Whether the source is reachable; DEFAULT_OFFLINE until it is first brought online. */
	enum OnlineStatus {
		ONLINE, OFFLINE, DEFAULT_OFFLINE
	}

	String getSourceID();

	OnlineStatus getOnlineStatus();

	void setOnlineStatus(OnlineStatus status);

	ILoginResponse getLoginResponse(String userName, String password);

	void close();
}
