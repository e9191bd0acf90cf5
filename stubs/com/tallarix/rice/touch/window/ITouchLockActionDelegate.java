/*
 * Plain stand-in for the host application's touch lock delegate type.
 */
package com.tallarix.rice.touch.window;

/**
 * Handles the touch window's lock button.
 */
public interface ITouchLockActionDelegate {

	void lockButtonSelected();
}
