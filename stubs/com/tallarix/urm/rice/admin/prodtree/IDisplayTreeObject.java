/*
 * Plain stand-in for the user-rights framework's displayed tree object type.
 */
package com.tallarix.urm.rice.admin.prodtree;

import java.net.URL;

/**
 * A node of the server tree that may have a web configuration page.
 */
public interface IDisplayTreeObject {

	URL getIconURL();

	boolean isWebConfigurable();
}
