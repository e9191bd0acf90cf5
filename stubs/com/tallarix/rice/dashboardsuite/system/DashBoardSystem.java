/*
 * Plain stand-in for the host application's dashboard device.
 */
package com.tallarix.rice.dashboardsuite.system;

/**
 * The device the host runs on: it keeps its timeout and counts its refreshes.
 */
public class DashBoardSystem implements IDashBoardSystem {
	private final String deviceId;
	private final String hardwareId;
	private volatile int timeout;
	private volatile int refreshCount;
	private volatile ISystemTimeOutListener timeoutListener;

	public DashBoardSystem(String deviceId, String hardwareId) {
		this.deviceId = deviceId;
		this.hardwareId = hardwareId;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public String getDeviceHardwareId() {
		return hardwareId;
	}

	@Override
	public void initTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	/** The device's own timeout setting was changed: the listener is told. */
	public void changeTimeout(int timeout) {
		this.timeout = timeout;
		ISystemTimeOutListener listener = timeoutListener;
		if (listener != null) {
			listener.timeoutChanged(timeout);
		}
	}

	@Override
	public void setTimeoutListener(ISystemTimeOutListener listener) {
		timeoutListener = listener;
	}

	@Override
	public void refreshDashBoardSystemDevice() {
		refreshCount++;
	}

	public int getRefreshCount() {
		return refreshCount;
	}
}
