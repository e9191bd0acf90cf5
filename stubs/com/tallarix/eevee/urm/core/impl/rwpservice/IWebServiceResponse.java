/*
 * Working replacement for the DBE core bundle's web service response.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

/**
 * The answer to an RPMRequest.
 */
public interface IWebServiceResponse<T> {

	boolean success();

	T getPayLoad();

	/** The messages of a failed request, joined by new lines; empty for a success. */
	String getAllMessages();
}
