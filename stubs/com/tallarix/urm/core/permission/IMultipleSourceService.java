/*
 * Plain stand-in for the user-rights framework's multiple-source service.
 */
package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.util.IDataSourceProvider;

/**
 * A sign-in service with several data sources, one of them active.
 */
public interface IMultipleSourceService {

	IDataSourceProvider[] getSources();

	IDataSourceProvider getActiveSource();
}
