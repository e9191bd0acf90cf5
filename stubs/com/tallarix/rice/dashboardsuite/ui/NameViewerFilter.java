/*
 * Plain stand-in for the host application's name filter.
 */
package com.tallarix.rice.dashboardsuite.ui;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows the elements whose label contains the name, ignoring case.
 */
public class NameViewerFilter extends ViewerFilter {
	private String name = "";

	public void setName(String name) {
		this.name = name == null ? "" : name.toLowerCase();
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		String label = ((ILabelProvider) ((StructuredViewer) viewer).getLabelProvider()).getText(element);
		return label != null && label.toLowerCase().contains(name);
	}
}
