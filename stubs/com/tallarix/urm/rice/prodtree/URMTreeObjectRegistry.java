/*
 * Plain stand-in for the user-rights framework's tree node registry.
 */
package com.tallarix.urm.rice.prodtree;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open data source tree node of each source id.
 */
public class URMTreeObjectRegistry {
	private static final URMTreeObjectRegistry REGISTRY = new URMTreeObjectRegistry();
	private final Map<String, URMTreeObject> treeObjects = new ConcurrentHashMap<>();

	public static URMTreeObjectRegistry getRegistry() {
		return REGISTRY;
	}

	/** The node of the source, or null. */
	public URMTreeObject getDataSourceTreeObj(String sourceId) {
		return treeObjects.get(sourceId);
	}

	void register(URMTreeObject treeObject) {
		treeObjects.put(treeObject.getDataSource().getSourceID(), treeObject);
	}

	void unregister(URMTreeObject treeObject) {
		treeObjects.remove(treeObject.getDataSource().getSourceID(), treeObject);
	}
}
