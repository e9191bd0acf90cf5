/*
 * Working replacement for the DBE core bundle's RPM request of this name, carried out on the
 * in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;

import java.util.Map;

/**
 * Reads one user's record with its properties; its "roles" key holds the records of the roles it
 * holds.
 */
public class GetUserByIdRequest extends RPMRequest<Map<String, Object>> {
	private final Integer userId;

	public GetUserByIdRequest(Integer userId) {
		this.userId = userId;
	}

	@Override
	protected Map<String, Object> execute(RPMStore store) {
		Map<String, Object> user = store.getUser(id(userId));
		if (user == null) {
			throw new IllegalArgumentException("No user with id " + userId);
		}
		user.put("roles", store.getRoleIds(userId).stream().map(store::getRole).toArray());
		return user;
	}
}
