/*
 * Working replacement for the DBE core bundle's RPM request of this name, carried out on the
 * in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;

/**
 * Deletes a user and its role assignments.
 */
public class DeleteUserRequest extends RPMRequest<Object> {
	private final String userId;

	public DeleteUserRequest(String userId) {
		this.userId = userId;
	}

	@Override
	protected Object execute(RPMStore store) {
		if (!store.removeUser(id(userId))) {
			throw new IllegalArgumentException("No user with id " + userId);
		}
		return userId;
	}
}
