/*
 * Working replacement for the DBE core bundle's user-rights data source over the RPM web service.
 */
package com.tallarix.eevee.urm.core.impl.datasource;

import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.EditUserRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.GetUserByIdRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.ListRolesRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.ListUsersRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.LoginRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.SaveRoleRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUserPropertiesBean;
import com.tallarix.urm.core.impl.datasource.ICustomDataSource;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.ILoginResponse;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The DBE users and roles of the connected RPM server: sign-in, listing, and creating holders.
 */
public class DBECustomDataSource implements ICustomDataSource {

	private RPMService service() {
		return RPMService.getWebService();
	}

	@Override
	public ILoginResponse getLoginResponse(String userName, String password) {
		IWebServiceResponse<String> login = service().executeRequest(new LoginRequest(userName, password));
		DBEUser user = null;
		if (login.success()) {
			IWebServiceResponse<Map<String, Object>> read = service().executeRequest(new GetUserByIdRequest(Integer.valueOf(login.getPayLoad())));
			user = new DBEUser(null, null, null, service().getBaseUrl(), false, true);
			user.parsePayload(read.getPayLoad());
		}
		final IUser signedIn = user;
		return new ILoginResponse() {
			public IUser getUser() {
				return signedIn;
			}

			public String getResponseMessage() {
				return login.success() ? null : login.getAllMessages();
			}
		};
	}

	@Override
	public IUser[] getAllUsers(IProgressMonitor monitor) {
		IWebServiceResponse<Object[]> response = service().executeRequest(new ListUsersRequest(true), monitor);
		return response.success() ? DBEUser.parseUsersPayloadWithPropertis(service().getBaseUrl(), response.getPayLoad()) : new IUser[0];
	}

	@Override
	public IRole[] getAllRoles() {
		IWebServiceResponse<Object[]> response = service().executeRequest(new ListRolesRequest());
		return response.success() ? DBERole.parseRolesPayload(service().getBaseUrl(), response.getPayLoad()) : new IRole[0];
	}

	@Override
	public boolean updateUsers(IPermissionHolder[] holders, IProgressMonitor monitor) {
		for (IPermissionHolder holder : holders) {
			if (holder.getHolderID() != null) {
				continue;
			}
			IWebServiceResponse<Object> response;
			if (holder instanceof DBERole) {
				DBERole role = (DBERole) holder;
				HashMap<String, Object> props = new HashMap<>();
				props.put("name", role.getDisplayName());
				props.put("active", role.isActive());
				props.put("administrative", role.isAdministrative());
				props.put("remotelyAssignable", role.isRemotelyAssignable());
				response = service().executeRequest(new SaveRoleRequest(props), monitor);
				if (response.success()) {
					role.setHolderID((String) response.getPayLoad());
				}
			} else {
				DBEUserPropertiesBean bean = new DBEUserPropertiesBean();
				bean.setUserName(holder.getDisplayName());
				bean.setActive(holder.isActive());
				response = service().executeRequest(new EditUserRequest(bean), monitor);
				if (response.success()) {
					((DBEUser) holder).setHolderID((String) response.getPayLoad());
				}
			}
			if (!response.success()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getNumLicensedUsersAllowed() {
		return service().getStore().getLicensedUsers();
	}
}
