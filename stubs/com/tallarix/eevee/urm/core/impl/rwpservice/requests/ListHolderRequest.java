/*
 * Working replacement for the DBE core bundle's RPM request of this name, carried out on the
 * in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

import java.util.Map;

/**
 * Lists users or roles whose names contain the filter, ignoring case; the payload is an array of
 * records.
 */
public abstract class ListHolderRequest extends RPMRequest<Object[]> {
	private String filter = "";

	public void setFilter(String filter) {
		this.filter = filter == null ? "" : filter;
	}

	protected boolean matches(Map<String, Object> record, String nameKey) {
		return String.valueOf(record.get(nameKey)).toLowerCase().contains(filter.toLowerCase());
	}
}
