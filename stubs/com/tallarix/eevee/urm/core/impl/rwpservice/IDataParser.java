/*
 * Working replacement for the DBE core bundle's payload parser.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

import com.tallarix.urm.core.userprofile.IPermissionHolder;

/**
 * Turns a list payload of RPM records into permission holders of the kind that can be assigned to
 * T.
 */
public interface IDataParser<T> {

	IPermissionHolder[] parseHolderList(Object payload);
}
