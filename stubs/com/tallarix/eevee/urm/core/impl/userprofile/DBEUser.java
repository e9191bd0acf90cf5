/*
 * Working replacement for the DBE core bundle's RPM user.
 */
package com.tallarix.eevee.urm.core.impl.userprofile;

import com.tallarix.eevee.urm.core.impl.rwpservice.IDataParser;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * A user of an RPM server with its properties and roles. It parses role payloads; two users are
 * equal when their holder ids are.
 */
public class DBEUser implements IUser, IDataParser<IRole> {
	private String id;
	private final String permissionSource;
	private final DBEUserPropertiesBean properties = new DBEUserPropertiesBean();
	private IRole[] roles = new IRole[0];

	/**
	 * @param domain the user's domain; when null, "Local" for a local user, else "LDAP"
	 */
	public DBEUser(String id, String name, String domain, String permissionSource, boolean active, boolean local) {
		this.id = id;
		this.permissionSource = permissionSource;
		properties.setUserName(name);
		properties.setDomain(domain != null ? domain : local ? "Local" : "LDAP");
		properties.setActive(active);
	}

	/** Builds the users of a list payload of RPM user records. */
	public static IUser[] parseUsersPayloadWithPropertis(String permissionSource, Object payload) {
		return Arrays.stream((Object[]) payload).map(record -> {
			DBEUser user = new DBEUser(null, null, null, permissionSource, false, true);
			user.parsePayload((Map<String, Object>) record);
			return user;
		}).toArray(DBEUser[]::new);
	}

	/** Takes the user's properties, and its roles when the record lists them. */
	public void parsePayload(Map<String, Object> payload) {
		id = String.valueOf(payload.get("id"));
		properties.read(payload);
		if (payload.get("roles") != null) {
			roles = (IRole[]) parseHolderList(payload.get("roles"));
		}
	}

	@Override
	public IPermissionHolder[] parseHolderList(Object payload) {
		return DBERole.parseRolesPayload(permissionSource, payload);
	}

	public DBEUserPropertiesBean getUserProperties() {
		return properties;
	}

	/** True when the user holds an active administrative role. */
	public boolean isAdmin() {
		return Arrays.stream(roles).anyMatch(role -> role.isActive() && role.isAdministrative());
	}

	@Override
	public IRole[] getRoles() {
		return roles;
	}

	public void setRoles(IRole[] roles) {
		this.roles = roles;
	}

	@Override
	public String getHolderID() {
		return id;
	}

	/** Takes the id the RPM server gave a new user. */
	public void setHolderID(String id) {
		this.id = id;
	}

	@Override
	public String getDisplayName() {
		return properties.getUserName();
	}

	@Override
	public boolean isLDAP() {
		return "LDAP".equals(properties.getDomain());
	}

	@Override
	public boolean isActive() {
		return properties.isActive();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DBEUser && Objects.equals(id, ((DBEUser) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
