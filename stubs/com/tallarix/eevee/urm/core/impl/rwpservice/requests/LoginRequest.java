/*
 * Working replacement for the DBE core bundle's RPM request of this name, carried out on the
 * in-memory RPMStore.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMStore;

/**
 * Checks a user name and password; the payload is the user's id.
 */
public class LoginRequest extends RPMRequest<String> {
	private final String userName;
	private final String password;

	public LoginRequest(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected String execute(RPMStore store) {
		for (int userId : store.userIds()) {
			if (userName.equalsIgnoreCase((String) store.getUser(userId).get("userName")) && store.checkPassword(userId, password)) {
				return String.valueOf(userId);
			}
		}
		throw new IllegalArgumentException("Invalid username or password");
	}
}
