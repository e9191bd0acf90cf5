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
 * Lists user records, all of them or those holding one role; without properties a record has only
 * the id, userName, domain and active keys.
 */
public class ListUsersRequest extends ListHolderRequest {
	private static final List<String> BASIC = List.of("id", "userName", "domain", "active");
	private final boolean withProperties;
	private final String roleId;

	public ListUsersRequest(boolean withProperties) {
		this(withProperties, null);
	}

	public ListUsersRequest(boolean withProperties, String roleId) {
		this.withProperties = withProperties;
		this.roleId = roleId;
	}

	@Override
	protected Object[] execute(RPMStore store) {
		Integer role = roleId == null ? null : id(roleId);
		if (role != null && store.getRole(role) == null) {
			throw new IllegalArgumentException("No role with id " + roleId);
		}
		List<Object> result = new ArrayList<>();
		for (int userId : store.userIds()) {
			Map<String, Object> user = store.getUser(userId);
			if (user == null || !matches(user, "userName") || (role != null && !store.getRoleIds(userId).contains(role))) {
				continue;
			}
			if (!withProperties) {
				user.keySet().retainAll(BASIC);
			}
			result.add(user);
		}
		return result.toArray();
	}
}
