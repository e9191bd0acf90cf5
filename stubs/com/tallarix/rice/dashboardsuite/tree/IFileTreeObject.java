/*
 * Plain stand-in for the host application's file tree object type.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.io.File;

/**
 * A tree object that stands for a file of the host's file view.
 */
public interface IFileTreeObject {

	File getFile();
}
