/*
 * Plain stand-in for the user-rights framework's permission object type.
 */
package com.tallarix.urm.core.permission;

/**
 * Something permissions are given on, such as the scope of an admin dialog.
 */
public interface IPermissionObject {
}
