/*
 * Builds the logged-in screen of the login flow: a label naming the current user, a button that
 * switches the window manager to lock-screen state, and Log out and Cancel buttons that hand off
 * to a delegate. The constructor relies on the base constructor having run createView, so the
 * label and logout button already exist when the name and logout enablement are set.
 */
package com.tallarix.eevee.urm.rice.touch;

import com.tallarix.rice.dashboardsuite.system.DBHelper;
import com.tallarix.rice.dashboardsuite.system.IWindowManager;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

public class LoggedInScreenPanel extends BaseLoginFlowScreen {

	public static final String CURRENT_USER = "Current User";
	private JLabel userLabel;
	private final ILoggedInScreenDelegate loggedInDelegate;
	private JButton logoutButton;

	public LoggedInScreenPanel(ILoggedInScreenDelegate loggedInDelegate, final String pUserName, boolean canLogout) {
		super();

		// userLabel and logoutButton are only created in createView, so this works only because
		// super() has already built the view.
		setUserName(pUserName);
		this.loggedInDelegate = loggedInDelegate;
		logoutButton.setEnabled(canLogout);
	}

	public void setUserName(String pUserName) {
		// For a name of "admin" the label reads "Current User : admin".
		userLabel.setText(CURRENT_USER + " : " +  pUserName);
	}

	@Override
	protected void createView() {
		super.createView();
		GridBagConstraints c = new GridBagConstraints();

		userLabel = super.createLabel("", 20);
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		addControl(userLabel, c);

		JButton setLockButton = super.createButton("Lock Ultritouch");
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		super.addControl(setLockButton, c);

		logoutButton = super.createButton("Log out");
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		c.insets = new Insets(0, 5, 0, 5);
		super.addControl(logoutButton, c);

		JButton cancelButton = super.createButton("Cancel");				
		// The shared constraints still carry anchor EAST, fill HORIZONTAL, width 1 and the narrow
		// insets from the logout button, so Cancel is laid out the same way in the column to its
		// left.
		c.gridx = 0;
		c.gridy = 2;
		super.addControl(cancelButton, c);

		blockMouseInput();
		addButtonListeners(setLockButton, logoutButton, cancelButton);
	}

	private void addButtonListeners(JButton setLockButton, JButton logoutButton, JButton cancelButton) {
		setLockButton.addActionListener(new ActionListener() {		

			public void actionPerformed(ActionEvent e) {
				IWindowManager wm = DBHelper.getDefault().getWindowManager();
				// With no window manager available the click does nothing.
				if (wm != null) {
					wm.setLockscreenState(true);
				}				
			}
		});	

		logoutButton.addActionListener(new ActionListener() {		

			public void actionPerformed(ActionEvent e) {
				// The delegate is read at click time, so it is set by the time any button can
				// fire.
				loggedInDelegate.logout();
			}
		});	

		cancelButton.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				loggedInDelegate.closeLoggedInView();
			}
		});
	}

	/**
	 * Delegate interface for the LoggedInScreenPanel
	 */
	public interface ILoggedInScreenDelegate {

		/**
		 * Logs out the current user
		 */
		public void logout();

		/**
		 * Closes the logged in view
		 */
		public void closeLoggedInView();
	}
}
