/*
 * Working replacement for the RPM web service's data: one in-memory store of users, roles, their
 * assignments, uploaded files and issued sessions, loaded from a properties data file.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The RPM server's data. Users and roles are records keyed by numeric string ids; every access
 * is made while holding the store's lock.
 */
public class RPMStore {

	/** Domain of holders that come from LDAP; every other holder is local. */
	public static final String LDAP = "LDAP";
	public static final String LOCAL = "Local";

	private final Map<Integer, Map<String, Object>> users = new TreeMap<>();
	private final Map<Integer, Map<String, Object>> roles = new TreeMap<>();
	/** Role ids held by each user id. */
	private final Map<Integer, Set<Integer>> assignments = new TreeMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private final Set<String> sessions = new LinkedHashSet<>();
	/** The user-rights data sources the server's configuration lists: source id to name. */
	final Map<String, String> dataSources = new LinkedHashMap<>();
	private int nextId = 1;
	private int licensedUsers;

	/**
	 * Loads a store from a properties file: {@code user.N.*} and {@code role.N.*} records,
	 * {@code user.N.roles} (comma-joined role ids), {@code session}, {@code datasource.ID} and
	 * {@code licensed-users}.
	 */
	public static RPMStore load(Path file) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(file)) {
			p.load(r);
		}
		RPMStore store = new RPMStore();
		store.licensedUsers = Integer.parseInt(p.getProperty("licensed-users", "0"));
		for (String s : p.getProperty("session", "").split(",")) {
			store.addSession(s.trim());
		}
		for (String key : new TreeMap<>(p).keySet().toArray(new String[0])) {
			String[] k = key.split("\\.");
			if (k.length == 2 && k[0].equals("datasource")) {
				store.dataSources.put(k[1], p.getProperty(key));
			}
			if (k.length != 3 || !k[2].equals("name")) {
				continue;
			}
			String prefix = k[0] + "." + k[1] + ".";
			int id = Integer.parseInt(k[1]);
			boolean active = !"false".equals(p.getProperty(prefix + "active"));
			String domain = p.getProperty(prefix + "domain", LOCAL);
			if (k[0].equals("user")) {
				Map<String, Object> user = store.putUser(id, p.getProperty(key), domain, active);
				for (String field : new String[] {"password", "firstName", "lastName", "title", "department", "email", "phone", "mobile"}) {
					user.put(field, p.getProperty(prefix + field));
				}
				for (String roleId : p.getProperty(prefix + "roles", "").split(",")) {
					if (!roleId.isBlank()) {
						store.assign(id, Integer.parseInt(roleId.trim()));
					}
				}
			} else if (k[0].equals("role")) {
				store.putRole(id, p.getProperty(key), domain, active,
						Boolean.parseBoolean(p.getProperty(prefix + "administrative")),
						Boolean.parseBoolean(p.getProperty(prefix + "remotelyAssignable")));
			}
		}
		return store;
	}

	/** Adds or replaces a user record and returns it. */
	public synchronized Map<String, Object> putUser(int id, String userName, String domain, boolean active) {
		Map<String, Object> user = new LinkedHashMap<>();
		user.put("id", String.valueOf(id));
		user.put("userName", userName);
		user.put("domain", domain);
		user.put("active", active);
		users.put(id, user);
		nextId = Math.max(nextId, id + 1);
		return user;
	}

	/** Adds or replaces a role record and returns it. */
	public synchronized Map<String, Object> putRole(int id, String name, String domain, boolean active, boolean administrative, boolean remotelyAssignable) {
		Map<String, Object> role = new LinkedHashMap<>();
		role.put("id", String.valueOf(id));
		role.put("name", name);
		role.put("domain", domain);
		role.put("active", active);
		role.put("administrative", administrative);
		role.put("remotelyAssignable", remotelyAssignable);
		roles.put(id, role);
		nextId = Math.max(nextId, id + 1);
		return role;
	}

	/** Gives the user the role. */
	public synchronized void assign(int userId, int roleId) {
		assignments.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(roleId);
	}

	/** Takes the role from the user. */
	public synchronized void unassign(int userId, int roleId) {
		assignments.getOrDefault(userId, new LinkedHashSet<>()).remove(roleId);
	}

	/** Sets the given fields of a user record; returns false when there is no such user. */
	public synchronized boolean updateUser(int id, Map<String, Object> fields) {
		return update(users.get(id), fields);
	}

	/** Sets the given fields of a role record; returns false when there is no such role. */
	public synchronized boolean updateRole(int id, Map<String, Object> fields) {
		return update(roles.get(id), fields);
	}

	private static boolean update(Map<String, Object> record, Map<String, Object> fields) {
		if (record != null) {
			record.putAll(fields);
		}
		return record != null;
	}

	public synchronized boolean removeUser(int id) {
		assignments.remove(id);
		return users.remove(id) != null;
	}

	public synchronized boolean removeRole(int id) {
		assignments.values().forEach(held -> held.remove(id));
		return roles.remove(id) != null;
	}

	public synchronized List<Integer> userIds() {
		return new ArrayList<>(users.keySet());
	}

	public synchronized List<Integer> roleIds() {
		return new ArrayList<>(roles.keySet());
	}

	/** True when the user exists and the password is its own. */
	public synchronized boolean checkPassword(int id, String password) {
		Map<String, Object> user = users.get(id);
		return user != null && password.equals(user.get("password"));
	}

	public synchronized void putFile(String name, byte[] data) {
		files.put(name, data);
	}

	/** Registers a session id the server accepts in its Cookie header. */
	public synchronized void addSession(String sessionId) {
		if (!sessionId.isEmpty()) {
			sessions.add(sessionId);
		}
	}

	/** Lists a user-rights data source in the server's configuration. */
	public synchronized void addDataSource(String sourceId, String name) {
		dataSources.put(sourceId, name);
	}

	public synchronized void setLicensedUsers(int licensedUsers) {
		this.licensedUsers = licensedUsers;
	}

	public synchronized int getLicensedUsers() {
		return licensedUsers;
	}

	/** The bytes of an uploaded file, or null. */
	public synchronized byte[] getFile(String name) {
		return files.get(name);
	}

	/** A copy of the user record with the given id, without its password, or null. */
	public synchronized Map<String, Object> getUser(int id) {
		Map<String, Object> user = users.get(id);
		if (user == null) {
			return null;
		}
		Map<String, Object> copy = new LinkedHashMap<>(user);
		copy.remove("password");
		return copy;
	}

	/** A copy of the role record with the given id, or null. */
	public synchronized Map<String, Object> getRole(int id) {
		Map<String, Object> role = roles.get(id);
		return role == null ? null : new LinkedHashMap<>(role);
	}

	/** The ids of the roles the user holds. */
	public synchronized List<Integer> getRoleIds(int userId) {
		return new ArrayList<>(assignments.getOrDefault(userId, Set.of()));
	}

	/** A fresh id for a new user or role. */
	public synchronized int newId() {
		return nextId++;
	}

	synchronized Map<String, String> dataSources() {
		return new LinkedHashMap<>(dataSources);
	}

	/** True when one of the cookies of a Cookie header is a session the store issued. */
	synchronized boolean acceptsSession(String cookieHeader) {
		for (String cookie : cookieHeader == null ? new String[0] : cookieHeader.split(";")) {
			if (sessions.contains(cookie.trim())) {
				return true;
			}
		}
		return false;
	}
}
