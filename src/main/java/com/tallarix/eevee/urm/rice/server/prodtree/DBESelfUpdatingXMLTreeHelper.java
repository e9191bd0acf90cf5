package com.tallarix.eevee.urm.rice.server.prodtree;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.IAcceptsXMLChildren;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.ISelfUpdateListener;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;

/**
 * use the {@link DBEHttpInfoCache} for generating {@link URL}
 * connection information.
 * 
 *
 */
@SuppressWarnings("restriction")
public class DBESelfUpdatingXMLTreeHelper extends SelfUpdatingXMLTreeHelper {
	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the parent tree object
	 * @param acceptor
	 *            the data acceptor for this helper
	 * @param updateListener
	 *            a callback for when an update condition occurs
	 */
	public DBESelfUpdatingXMLTreeHelper(TreeParent parent,
			IAcceptsXMLChildren acceptor, ISelfUpdateListener updateListener) {
		// Requests made through this helper go through DBECacheableHttpInfo, so each one carries
		// the RPM session cookie for its server.
		super(parent, acceptor, updateListener, 10000L,
				new DBEHttpInfoCache());
	}
}
