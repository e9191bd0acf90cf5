/*
 * Plain stand-in for the host application's touch content area.
 */
package com.tallarix.rice.touch.window;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The content of the touch window, with a Lock button that calls the lock delegate.
 */
public class TouchContentArea extends JPanel {
	private static final long serialVersionUID = 1L;
	private volatile ITouchLockActionDelegate lockActionDelegate;

	public TouchContentArea() {
		super(new BorderLayout());
		JButton lock = new JButton("Lock");
		lock.addActionListener(e -> pressLock());
		add(lock, BorderLayout.NORTH);
		add(new JLabel("Dashboard", SwingConstants.CENTER), BorderLayout.CENTER);
	}

	public void setLockActionDelegate(ITouchLockActionDelegate delegate) {
		lockActionDelegate = delegate;
	}

	/** What the Lock button does: it calls the delegate, when there is one. */
	public void pressLock() {
		ITouchLockActionDelegate delegate = lockActionDelegate;
		if (delegate != null) {
			delegate.lockButtonSelected();
		}
	}
}
