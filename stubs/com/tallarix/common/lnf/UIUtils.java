/*
 * Plain stand-in for the host application's look-and-feel utilities.
 */
package com.tallarix.common.lnf;

/**
 * What kind of UI the host runs.
 */
public final class UIUtils {

	private UIUtils() {
	}

	/** True when the host runs its touch UI: the system property "rice.touch" is true. */
	public static boolean isTouchUI() {
		return Boolean.getBoolean("rice.touch");
	}
}
