/*
 * Working replacement for the DBE core bundle's RPM request of this name, carried out on the
 * in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the role records whose names match the filter.
 */
public class ListRolesRequest extends ListHolderRequest {

	@Override
	protected Object[] execute(RPMStore store) {
		List<Object> result = new ArrayList<>();
		for (int roleId : store.roleIds()) {
			Map<String, Object> role = store.getRole(roleId);
			if (matches(role, "name")) {
				result.add(role);
			}
		}
		return result.toArray();
	}
}
