/*
 * Plain stand-in for the host application's overlay screen panel.
 */
package com.tallarix.rice.dashboardsuite.system;

import java.awt.event.MouseAdapter;

import javax.swing.JPanel;

/**
 * A Swing panel shown over the touch window's content; its constructor builds it through
 * createView.
 */
public abstract class OverlayscreenPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	protected OverlayscreenPanel() {
		createView();
	}

	/** Builds the panel's controls. */
	protected abstract void createView();

	/** Keeps mouse input over the panel from reaching the content beneath. */
	protected void blockMouseInput() {
		MouseAdapter blocker = new MouseAdapter() {
		};
		addMouseListener(blocker);
		addMouseMotionListener(blocker);
	}
}
