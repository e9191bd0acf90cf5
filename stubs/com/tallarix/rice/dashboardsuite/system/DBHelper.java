/*
 * Plain stand-in for the host application's system access point.
 */
package com.tallarix.rice.dashboardsuite.system;

/**
 * Gives the host's window manager and device, once the host has made them.
 */
public class DBHelper {
	private static final DBHelper DEFAULT = new DBHelper();
	private volatile IWindowManager windowManager;
	private volatile IDashBoardSystem system;

	public static DBHelper getDefault() {
		return DEFAULT;
	}

	/** The window manager, or null while the host has none yet. */
	public IWindowManager getWindowManager() {
		return windowManager;
	}

	public void setWindowManager(IWindowManager windowManager) {
		this.windowManager = windowManager;
	}

	/** The device, or null when the host runs on none. */
	public IDashBoardSystem getSystem() {
		return system;
	}

	public void setSystem(IDashBoardSystem system) {
		this.system = system;
	}
}
