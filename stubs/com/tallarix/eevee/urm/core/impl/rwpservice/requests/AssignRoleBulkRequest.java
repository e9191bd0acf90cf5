/*
 * Working replacement for the DBE core bundle's RPM request of this name, carried out on the
 * in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds or removes every pair of the comma-joined user and role ids. The payload maps a holder's
 * id to the ids it could not be paired with; it is empty when every pair succeeded.
 */
public class AssignRoleBulkRequest extends RPMRequest<Object> {
	private final String userList;
	private final String roleList;
	private final String operation;

	public AssignRoleBulkRequest(String userList, String roleList, String operation) {
		this.userList = userList;
		this.roleList = roleList;
		this.operation = operation;
	}

	@Override
	protected Object execute(RPMStore store) {
		boolean add = "add".equals(operation);
		if (!add && !"remove".equals(operation)) {
			throw new IllegalArgumentException("Unknown operation " + operation);
		}
		Map<String, List<Object>> failed = new HashMap<>();
		for (String user : userList.split(",")) {
			for (String role : roleList.split(",")) {
				int userId = id(user);
				int roleId = id(role);
				if (store.getUser(userId) == null || store.getRole(roleId) == null) {
					failed.computeIfAbsent(user, k -> new ArrayList<>()).add(role);
					failed.computeIfAbsent(role, k -> new ArrayList<>()).add(user);
				} else if (add) {
					store.assign(userId, roleId);
				} else {
					store.unassign(userId, roleId);
				}
			}
		}
		HashMap<String, Object[]> payload = new HashMap<>();
		failed.forEach((holder, ids) -> payload.put(holder, ids.toArray()));
		return payload;
	}
}
