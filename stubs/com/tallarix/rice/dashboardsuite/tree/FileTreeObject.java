/*
 * Plain stand-in for the host application's file view node.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.io.File;

/**
 * A file of the host's file view.
 */
public class FileTreeObject extends TreeObject implements IFileTreeObject {
	private final File file;

	public FileTreeObject(File file) {
		this.file = file;
	}

	@Override
	public File getFile() {
		return file;
	}
}
