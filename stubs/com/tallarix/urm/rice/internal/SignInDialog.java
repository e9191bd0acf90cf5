/*
 * Plain stand-in for the user-rights framework's sign-in dialog.
 */
package com.tallarix.urm.rice.internal;

import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.ILoginResponse;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a user name and password and signs in against the active source, or the first one.
 */
class SignInDialog extends Dialog {
	private final DefaultPermissionsService service;
	private Text userName;
	private Text password;
	private Label message;

	SignInDialog(Shell parent, DefaultPermissionsService service) {
		super(parent);
		this.service = service;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Sign in");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("User name:");
		userName = new Text(area, SWT.BORDER);
		userName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText("Password:");
		password = new Text(area, SWT.BORDER | SWT.PASSWORD);
		password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		message = new Label(area, SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.widthHint = 300;
		message.setLayoutData(gd);
		return area;
	}

	@Override
	protected void okPressed() {
		IDataSourceProvider[] sources = service.getSources();
		if (service.getActiveSource() == null && sources.length > 0) {
			service.setActiveSource(sources[0].getSourceID(), false);
		}
		IDataSourceProvider source = service.getUserSource();
		ILoginResponse response = source == null ? null : source.getLoginResponse(userName.getText().trim(), password.getText());
		if (response == null) {
			message.setText("No data source is connected.");
		} else if (response.getUser() == null) {
			message.setText(response.getResponseMessage());
		} else if (!response.getUser().isActive()) {
			message.setText("This account has been disabled.");
		} else {
			service.setActiveUser(response.getUser());
			super.okPressed();
		}
	}
}
