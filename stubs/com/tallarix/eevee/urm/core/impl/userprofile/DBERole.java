/*
 * Working replacement for the DBE core bundle's RPM role.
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
 * A role of an RPM server with its flags and users. It parses user payloads; two roles are equal
 * when their holder ids are.
 */
public class DBERole implements IRole, IDataParser<IUser> {
	private String id;
	private final String name;
	private final String domain;
	private final String permissionSource;
	private boolean active;
	private boolean administrative;
	private boolean remotelyAssignable;
	private IUser[] users = new IUser[0];

	/**
	 * @param domain the role's domain; when null, "Local" for a local role, else "LDAP"
	 */
	public DBERole(String id, String name, String domain, String permissionSource, boolean active, boolean local) {
		this.id = id;
		this.name = name;
		this.domain = domain != null ? domain : local ? "Local" : "LDAP";
		this.permissionSource = permissionSource;
		this.active = active;
	}

	/** Builds the roles of a list payload of RPM role records. */
	public static IRole[] parseRolesPayload(String permissionSource, Object payload) {
		return Arrays.stream((Object[]) payload).map(item -> {
			Map<String, Object> record = (Map<String, Object>) item;
			DBERole role = new DBERole(String.valueOf(record.get("id")), (String) record.get("name"), (String) record.get("domain"),
					permissionSource, Boolean.TRUE.equals(record.get("active")), true);
			role.administrative = Boolean.TRUE.equals(record.get("administrative"));
			role.remotelyAssignable = Boolean.TRUE.equals(record.get("remotelyAssignable"));
			return role;
		}).toArray(DBERole[]::new);
	}

	@Override
	public IPermissionHolder[] parseHolderList(Object payload) {
		return DBEUser.parseUsersPayloadWithPropertis(permissionSource, payload);
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public boolean isAdministrative() {
		return administrative;
	}

	public boolean isRemotelyAssignable() {
		return remotelyAssignable;
	}

	public IUser[] getUsers() {
		return users;
	}

	public void setUsers(IUser[] users) {
		this.users = users == null ? new IUser[0] : users;
	}

	public String getPermissionSource() {
		return permissionSource;
	}

	@Override
	public String getHolderID() {
		return id;
	}

	/** Takes the id the RPM server gave a new role. */
	public void setHolderID(String id) {
		this.id = id;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public boolean isLDAP() {
		return "LDAP".equals(domain);
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DBERole && Objects.equals(id, ((DBERole) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
