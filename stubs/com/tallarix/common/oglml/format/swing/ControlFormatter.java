/*
 * Plain stand-in for the host application's Swing control formatter; it applies colours only.
 */
package com.tallarix.common.oglml.format.swing;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * Styles Swing controls from format strings such as "&lt;bg#1e1e1e;fg#ffffff;look:round&gt;".
 */
public class ControlFormatter {
	private static final ControlFormatter DEFAULT = new ControlFormatter();

	public static ControlFormatter getDefault() {
		return DEFAULT;
	}

	/** Applies the bg# and fg# colours of the format; other entries are ignored. */
	public void formatControl(String format, JComponent control) {
		for (String entry : format.replaceAll("[<>]", "").split(";")) {
			if (entry.startsWith("bg#")) {
				control.setBackground(new Color(Integer.parseInt(entry.substring(3), 16)));
			} else if (entry.startsWith("fg#")) {
				control.setForeground(new Color(Integer.parseInt(entry.substring(3), 16)));
			}
		}
	}
}
