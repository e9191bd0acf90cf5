/*
 * Plain stand-in for the host application's action provider type.
 */
package com.tallarix.rice.dashboardsuite.tree;

import org.eclipse.jface.action.IAction;

/**
 * A tree object with an action the host runs when it is opened.
 */
public interface IActionProvider {

	IAction getDefaultAction();
}
