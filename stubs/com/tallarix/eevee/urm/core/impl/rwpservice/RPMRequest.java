/*
 * Working replacement for the DBE core bundle's RPM request type: a request carries itself out on
 * the in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

/**
 * One RPM web service call whose answer's payload is a T. A request that cannot be carried out
 * throws an IllegalArgumentException whose message the response reports.
 */
public abstract class RPMRequest<T> {

	/** Carries the request out on the store, which the caller has locked. */
	protected abstract T execute(RPMStore store);

	/** Parses a numeric id, failing the request with a message when it is not one. */
	protected static int id(Object id) {
		try {
			return Integer.parseInt(String.valueOf(id).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid id: " + id);
		}
	}
}
