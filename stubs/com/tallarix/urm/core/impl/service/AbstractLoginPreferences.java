/*
 * Plain stand-in for the user-rights framework's login preferences, kept in the Java user
 * preferences.
 */
package com.tallarix.urm.core.impl.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The saved sign-in settings: the device timeout.
 */
public abstract class AbstractLoginPreferences {

	/** The timeouts a device may have, in minutes. */
	public enum TimeoutValue {
		ONE_MINUTE(1), FIVE_MINUTES(5), FIFTEEN_MINUTES(15), THIRTY_MINUTES(30), ONE_HOUR(60);

		private final int value;

		TimeoutValue(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The timeout nearest to the given minutes; the shorter one on a tie. */
		public static TimeoutValue getClosestTimeout(int minutes) {
			return Arrays.stream(values()).min(Comparator.comparingInt(t -> Math.abs(t.value - minutes))).get();
		}
	}

	private final Preferences node = Preferences.userRoot().node("com/tallarix/urm/login");
	private TimeoutValue timeout = TimeoutValue.valueOf(node.get("timeout", TimeoutValue.FIFTEEN_MINUTES.name()));

	public TimeoutValue getTimeout() {
		return timeout;
	}

	public void setTimeoutValue(TimeoutValue timeout) {
		this.timeout = timeout;
	}

	public void save() {
		node.put("timeout", timeout.name());
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
