/*
 * Plain stand-in for the host application's dashboard device type.
 */
package com.tallarix.rice.dashboardsuite.system;

/**
 * The dashboard device the host runs on.
 */
public interface IDashBoardSystem {

	/** Told when the device's timeout is changed on the device. */
	interface ISystemTimeOutListener {

		void timeoutChanged(int timeout);
	}

	/** The device's id, or null while it is not registered. */
	String getDeviceId();

	String getDeviceHardwareId();

	/** Sets the device's timeout, in minutes. */
	void initTimeout(int timeout);

	void setTimeoutListener(ISystemTimeOutListener listener);

	/** Reloads the device's dashboards, e.g. after the rights of the user changed. */
	void refreshDashBoardSystemDevice();
}
