/*
 * Working replacement for the DBE core bundle's RPM request of this name, carried out on the
 * in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;

/**
 * Deletes a role and takes it from every user.
 */
public class DeleteRoleRequest extends RPMRequest<Object> {
	private final Integer roleId;

	public DeleteRoleRequest(Integer roleId) {
		this.roleId = roleId;
	}

	@Override
	protected Object execute(RPMStore store) {
		if (!store.removeRole(id(roleId))) {
			throw new IllegalArgumentException("No role with id " + roleId);
		}
		return roleId;
	}
}
