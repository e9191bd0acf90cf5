/*
 * Working replacement for the DBE core bundle's request monitor.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A progress monitor that keeps the message of the last failed RPM request made with it.
 */
public class RequestProgressMonitor extends NullProgressMonitor {
	private volatile String responseMessage;

	public String getResponseMessage() {
		return responseMessage;
	}

	void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
}
