package com.tallarix.eevee.urm.rice.server.prodtree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.util.Collection;
import java.util.LinkedList;

/**
 * a {@link DBEServerConfigTreeObjectFactory} describes
 * an implementation of {@link ICSTreeObjectFactory} that
 * is capable of generating a server configuration item
 * for use in URM/RICE.
 * 
 * 
 */
public class DBEServerConfigTreeObjectFactory implements ICSTreeObjectFactory {
	/**
	 * Static, so every factory shares one list, and existing objects are reused for matching
	 * settings.
	 */
	private static Collection<DBEServerConfigTreeObject> configTreeObjects = new LinkedList<>();

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public TreeObject getTreeObject(ConnectionSettings cs) {
		// iterate over the config tree objects and if one is found, inject
		// the connection settings.
		for (DBEServerConfigTreeObject config : configTreeObjects) {
			if (config != null) {
				// A match gets the new settings pushed into it and is reused, so one connection
				// never yields two tree objects.
				if (config.isConnectionMatch(cs)) {
					config.updateConnectionSettings(cs);
					return config;
				}
			}
		}

		// otherwise, create a new tree object and return it
		DBEServerConfigTreeObject treeObj = new DBEServerConfigTreeObject(cs);
		// Keeps the static list in step: closed objects are dropped and replacements swapped in.
		treeObj.addTreeObjectListener(new ITreeObjectListener() {
			/**
			 *
			 * {@inheritDoc}
			 */
			@Override
			public void treeObjectUpdated(TreeObject obj) {
				// this behavior is irrelevant
			}
			
			/**
			 *
			 * {@inheritDoc}
			 */
			@Override
			public void treeObjectClosed(TreeObject obj) {
				// remove the config tree object when requested.
				configTreeObjects.remove(obj);
			}
			
			/**
			 *
			 * {@inheritDoc}
			 */
			@Override
			public void replaceTreeObject(TreeObject oldObject,
					TreeObject newObject) {
				// remove the old object and add the new one, each only if it
				// is a DBE-related config tree object.
				if (oldObject instanceof DBEServerConfigTreeObject) {
					configTreeObjects.remove(oldObject);
				}
				if (newObject instanceof DBEServerConfigTreeObject) {
					configTreeObjects.add((DBEServerConfigTreeObject) newObject);
				}
			}
		});

		// add the new object to the config tree objects list and return it.
		configTreeObjects.add(treeObj);
		return treeObj;
	}

}
