/*
 * Plain stand-in for the user-rights framework's permission editor: a list of rights to tick.
 */
package com.tallarix.urm.rice.admin.dialogs;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Edits the rights a permission holder form gives; they are dirty until saved.
 */
public class PermissionsDialog {
	private static final String[] RIGHTS = {"read", "write"};
	private final Set<String> saved = new TreeSet<>();
	private Table table;

	public Composite createComposite(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new GridLayout());
		table = new Table(composite, SWT.CHECK | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String right : RIGHTS) {
			new TableItem(table, SWT.NONE).setText(right);
		}
		reset();
		return composite;
	}

	public boolean isDirty() {
		return table != null && !table.isDisposed() && !ticked().equals(saved);
	}

	public void save() {
		if (table != null && !table.isDisposed()) {
			saved.clear();
			saved.addAll(ticked());
		}
	}

	/** Ticks the saved rights again. */
	public void reset() {
		if (table != null && !table.isDisposed()) {
			Arrays.stream(table.getItems()).forEach(item -> item.setChecked(saved.contains(item.getText())));
		}
	}

	private Set<String> ticked() {
		return Arrays.stream(table.getItems()).filter(TableItem::getChecked).map(TableItem::getText).collect(Collectors.toCollection(TreeSet::new));
	}
}
