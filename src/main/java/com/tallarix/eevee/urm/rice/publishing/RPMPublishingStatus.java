package com.tallarix.eevee.urm.rice.publishing;

/**
 * Whether a CustomPanel can be published to RPM now. The message is appended to the action's
 * label as it is, so a non-empty one carries its own leading separator.
 */
public enum RPMPublishingStatus {
	RPM_OK(""),
	RPM_UNAVAILABLE(" (RPM is unavailable)"),
	RPM_INVALID_USER(" (sign in as an RPM user)");

	private final String statusMessage;

	RPMPublishingStatus(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/** True for RPM_OK only. */
	public boolean isSuccess() {
		return this == RPM_OK;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
}
