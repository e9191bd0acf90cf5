/*
 * Plain stand-in for the host application's window manager type.
 */
package com.tallarix.rice.dashboardsuite.system;

/**
 * The host's main window.
 */
public interface IWindowManager {

	/** Locks or unlocks the screen. */
	void setLockscreenState(boolean locked);
}
