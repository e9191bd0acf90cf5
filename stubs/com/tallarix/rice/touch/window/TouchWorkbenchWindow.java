/*
 * Plain stand-in for the host application's touch window.
 */
package com.tallarix.rice.touch.window;

import com.tallarix.rice.dashboardsuite.system.IWindowManager;

import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The Swing window of the touch UI: its content area, and over it the login view or, while the
 * screen is locked, the lock screen.
 */
public class TouchWorkbenchWindow implements IWindowManager {
	private static TouchWorkbenchWindow shared;

	private final TouchContentArea contentArea = new TouchContentArea();
	private volatile JPanel loginView;
	private volatile boolean locked;
	private JFrame frame;

	public static synchronized TouchWorkbenchWindow getShared() {
		if (shared == null) {
			shared = new TouchWorkbenchWindow();
		}
		return shared;
	}

	public TouchContentArea getContentArea() {
		return contentArea;
	}

	/** Shows the view over the content, in place of any other; while locked, the lock screen stays in front. */
	public void displayLoginView(JPanel view) {
		loginView = view;
		SwingUtilities.invokeLater(this::showOverlay);
	}

	public void hideLoginView() {
		loginView = null;
		SwingUtilities.invokeLater(this::showOverlay);
	}

	/** The view shown over the content, or null. */
	public JPanel getLoginView() {
		return loginView;
	}

	@Override
	public void setLockscreenState(boolean locked) {
		this.locked = locked;
		SwingUtilities.invokeLater(this::showOverlay);
	}

	public boolean isLocked() {
		return locked;
	}

	/** Opens the window on the screen. */
	public void open() {
		SwingUtilities.invokeLater(() -> {
			frame = new JFrame("Touch");
			frame.setContentPane(contentArea);
			frame.setSize(800, 560);
			frame.setVisible(true);
			showOverlay();
		});
	}

	private void showOverlay() {
		if (frame == null) {
			return;
		}
		JPanel overlay = new JPanel(new GridBagLayout());
		overlay.setOpaque(false);
		JPanel view = loginView;
		if (locked) {
			JPanel lockScreen = new JPanel();
			lockScreen.add(new JLabel("Screen locked"));
			JButton unlock = new JButton("Unlock");
			unlock.addActionListener(e -> setLockscreenState(false));
			lockScreen.add(unlock);
			overlay.add(lockScreen);
		} else if (view != null) {
			overlay.add(view);
		}
		frame.setGlassPane(overlay);
		overlay.setVisible(view != null || locked);
		frame.revalidate();
		frame.repaint();
	}
}
