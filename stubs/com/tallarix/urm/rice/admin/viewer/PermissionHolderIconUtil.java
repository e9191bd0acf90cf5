/*
 * Plain stand-in for the user-rights framework's holder icons: one blank placeholder image per
 * state, told apart by colour.
 */
package com.tallarix.urm.rice.admin.viewer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The icons of users and groups (roles): normal, LDAP, and disabled variants of both.
 */
public final class PermissionHolderIconUtil {
	private static final Map<Integer, Image> IMAGES = new HashMap<>();

	private PermissionHolderIconUtil() {
	}

	private static synchronized Image icon(int rgb) {
		return IMAGES.computeIfAbsent(rgb, key -> {
			Image image = new Image(Display.getDefault(), 16, 16);
			GC gc = new GC(image);
			gc.setBackground(new Color(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff));
			gc.fillOval(2, 2, 12, 12);
			gc.dispose();
			return image;
		});
	}

	public static Image getUserIcon() {
		return icon(0x2e6bd6);
	}

	public static Image getUserIconDis() {
		return icon(0x9db5e0);
	}

	public static Image getUserLdapIcon() {
		return icon(0x1f9a4a);
	}

	public static Image getUserLdapIconDis() {
		return icon(0x9fd4b1);
	}

	public static Image getGroupIcon() {
		return icon(0xd6862e);
	}

	public static Image getGroupIconDis() {
		return icon(0xe8c49d);
	}

	public static Image getGroupLdapIcon() {
		return icon(0x8a2ed6);
	}

	public static Image getGroupLdapIconDis() {
		return icon(0xc9a4e8);
	}
}
