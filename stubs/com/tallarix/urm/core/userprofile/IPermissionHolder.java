/*
 * Plain stand-in for the user-rights framework's permission holder type.
 */
package com.tallarix.urm.core.userprofile;

/**
 * A user or role that permissions can be given to.
 */
public interface IPermissionHolder {

	String getHolderID();

	String getDisplayName();

	boolean isLDAP();

	boolean isActive();
}
