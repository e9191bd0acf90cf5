/*
 * Plain stand-in for the host application's connection settings.
 */
package com.tallarix.common.connection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named settings of one connection, such as a server's node-id and base-url.
 */
public class ConnectionSettings {
	private final Map<String, String> settings = new LinkedHashMap<>();

	public ConnectionSettings(Map<String, String> settings) {
		this.settings.putAll(settings);
	}

	/** The setting's value, or null. */
	public synchronized String getSetting(String key) {
		return settings.get(key);
	}

	/** Sets a value that is kept with the connection. */
	public synchronized void setPersistentSetting(String key, String value) {
		settings.put(key, value);
	}
}
