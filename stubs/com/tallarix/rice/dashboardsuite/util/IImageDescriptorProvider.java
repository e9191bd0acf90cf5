/*
 * Plain stand-in for the host application's image provider type.
 */
package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A tree object with its own icon.
 */
public interface IImageDescriptorProvider {

	ImageDescriptor getImageDescriptor(int size);
}
