/*
 * Plain stand-in for the user-rights framework's dialog update listener.
 */
package com.tallarix.urm.rice.admin.dialogs;

/**
 * Told when a form or action changed users or roles.
 */
public interface IDialogUpdateListener {

	/** @param updatedObject what changed, or null */
	void dialogUpdated(Object updatedObject);
}
