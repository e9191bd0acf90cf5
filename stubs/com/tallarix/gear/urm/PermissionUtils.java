/*
 * Plain stand-in for the host application's permission utilities.
 */
package com.tallarix.gear.urm;

/**
 * Helpers for permission object ids.
 */
public final class PermissionUtils {

	private PermissionUtils() {
	}

	/** The permission object id of a device: its hardware id without separators, lower case. */
	public static String convertHardwareIdentifier(String hardwareId) {
		return hardwareId == null ? null : hardwareId.replaceAll("[:\\-\\s]", "").toLowerCase();
	}
}
