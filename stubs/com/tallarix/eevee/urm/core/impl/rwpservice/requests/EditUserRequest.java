/*
 * Working replacement for the DBE core bundle's RPM request of this name, carried out on the
 * in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUserPropertiesBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves a user's properties. An empty password leaves the password as it was. Without a user id
 * it creates a local user; the payload is the user's id.
 */
public class EditUserRequest extends RPMRequest<Object> {
	private final DBEUserPropertiesBean bean;

	public EditUserRequest(DBEUserPropertiesBean bean) {
		this.bean = bean;
	}

	@Override
	protected Object execute(RPMStore store) {
		String name = bean.getUserName() == null ? "" : bean.getUserName().trim();
		if (name.isEmpty() || name.length() > 64) {
			throw new IllegalArgumentException("Usernames must be between 1 and 64 characters in length.");
		}
		for (int other : store.userIds()) {
			if (!Integer.valueOf(other).equals(bean.getUserId()) && name.equalsIgnoreCase((String) store.getUser(other).get("userName"))) {
				throw new IllegalArgumentException("A user named " + name + " already exists.");
			}
		}
		int userId = bean.getUserId() == null ? store.newId() : bean.getUserId();
		if (bean.getUserId() == null) {
			store.putUser(userId, name, RPMStore.LOCAL, true);
		}
		Map<String, Object> fields = new HashMap<>();
		fields.put("userName", name);
		fields.put("active", bean.isActive());
		if (bean.getPassword() != null && !bean.getPassword().isEmpty()) {
			fields.put("password", bean.getPassword());
		}
		fields.put("firstName", bean.getFirstName());
		fields.put("lastName", bean.getLastName());
		fields.put("title", bean.getTitle());
		fields.put("department", bean.getDepartment());
		fields.put("email", bean.getEmail());
		fields.put("phone", bean.getPhone());
		fields.put("mobile", bean.getMobile());
		if (!store.updateUser(userId, fields)) {
			throw new IllegalArgumentException("No user with id " + userId);
		}
		return String.valueOf(userId);
	}
}
