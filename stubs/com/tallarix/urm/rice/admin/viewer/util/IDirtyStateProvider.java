/*
 * Plain stand-in for the user-rights framework's dirty state provider type.
 */
package com.tallarix.urm.rice.admin.viewer.util;

/**
 * Tells whether a listed element has unsaved changes.
 */
public interface IDirtyStateProvider {

	/** SWT.NONE when the element is unchanged. */
	int isDirty(Object element);
}
