/*
 * Working replacement for the DBE core bundle's RPM request of this name, carried out on the
 * in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves a role from its id, name, active, administrative and remotelyAssignable keys. Without an
 * id it creates a local role; the payload is the role's id.
 */
public class SaveRoleRequest extends RPMRequest<Object> {
	private final HashMap<String, Object> props;

	public SaveRoleRequest(HashMap<String, Object> props) {
		this.props = props;
	}

	@Override
	protected Object execute(RPMStore store) {
		String name = String.valueOf(props.get("name")).trim();
		Object idValue = props.get("id");
		if (name.isEmpty() || name.length() > 64) {
			throw new IllegalArgumentException("Role names must be between 1 and 64 characters in length.");
		}
		for (int other : store.roleIds()) {
			if (!String.valueOf(other).equals(String.valueOf(idValue)) && name.equalsIgnoreCase((String) store.getRole(other).get("name"))) {
				throw new IllegalArgumentException("A role named " + name + " already exists.");
			}
		}
		Map<String, Object> fields = new HashMap<>();
		fields.put("name", name);
		for (String flag : new String[] {"active", "administrative", "remotelyAssignable"}) {
			fields.put(flag, Boolean.TRUE.equals(props.get(flag)));
		}
		int roleId = idValue == null ? store.newId() : id(idValue);
		if (idValue == null) {
			store.putRole(roleId, name, RPMStore.LOCAL, true, false, false);
		}
		if (!store.updateRole(roleId, fields)) {
			throw new IllegalArgumentException("No role with id " + idValue);
		}
		return String.valueOf(roleId);
	}
}
