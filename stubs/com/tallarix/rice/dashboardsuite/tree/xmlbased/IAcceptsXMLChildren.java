/*
 * Plain stand-in for the host application's XML child acceptor type.
 */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

import com.tallarix.common.connection.ConnectionSettings;

import java.net.URL;
import java.util.List;

/**
 * A tree node whose children are listed by a configuration XML.
 */
public interface IAcceptsXMLChildren {

	/** Where the configuration XML is read from, or null. */
	URL getConfigURL();

	/** Takes the settings of the children the XML lists now. */
	void acceptXMLChildren(List<ConnectionSettings> children);
}
