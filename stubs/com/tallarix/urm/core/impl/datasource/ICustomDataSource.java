/*
 * Plain stand-in for the user-rights framework's custom data source type.
 */
package com.tallarix.urm.core.impl.datasource;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.util.ILoginResponse;

/**
 * The users and roles behind a CSDataSourceProvider, with their administration.
 */
public interface ICustomDataSource extends IPermissionsAdministration {

	ILoginResponse getLoginResponse(String userName, String password);
}
