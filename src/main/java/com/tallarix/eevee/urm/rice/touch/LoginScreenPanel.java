package com.tallarix.eevee.urm.rice.touch;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class LoginScreenPanel extends BaseLoginFlowScreen {

	private final ILoginScreenDelegate loginDelegate;
	// Constants
	private static final long serialVersionUID = 1L;
	private static final float LABEL_FONT_SIZE = 15;

	// Attributes
	private JTextField usernameTextField;
	private JPasswordField passwordTextField;
	private JTextPane feedbackTextArea;

	/**
	 * Constructor
	 * @param loginDelegate LoginScreenPanel's delegate which implements other login flow panel methods
	 */
	public LoginScreenPanel(ILoginScreenDelegate loginDelegate) {
		// Assigned after the superclass constructor; the listeners read it only on click, so it is
		// set by then.
		this.loginDelegate = loginDelegate;
	}

	/**
	 * Initializes the view for this modal
	 */
	protected void createView() {
		super.createView();

		// Used for formatting
		GridBagConstraints c = new GridBagConstraints();

		JLabel usernameLabel = createLabel("Username", LABEL_FONT_SIZE);
		c.gridx = 0;
		c.gridy = 0;
		addControl(usernameLabel, c);

		this.usernameTextField = createTextField(false);
		// gridy stays 0 from the label, so the field sits on the label's row.
		c.gridx = 1;
		c.gridwidth = 2;
		c.insets = new Insets(0, 10, 0, 0);
		addControl(this.usernameTextField, c);

		JLabel passwordLabel = createLabel("Password", LABEL_FONT_SIZE);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.insets = new Insets(10, 0, 0, 0);
		addControl(passwordLabel, c);

		// The cast requires createTextField to return a JPasswordField when given true.
		this.passwordTextField = (JPasswordField) createTextField(true);
		c.gridx = 1;
		c.gridwidth = 2;
		c.insets = new Insets(10, 10, 0, 0);
		addControl(this.passwordTextField, c);

		JButton loginButton = createButton("Login");
		// The anchor, row, width and insets set here carry over to the default-user button, which
		// only moves to column 1. Row 2 is left empty.
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 2;
		c.gridy = 3;
		c.gridwidth = 1;
		c.insets = new Insets(10, 10, 0, 0);
		addControl(loginButton, c);

		JButton loginDefaultButton = createButton("Default User");
		c.gridx = 1;
		addControl(loginDefaultButton, c);

		// Feedback text area
		JPanel textContainer = new JPanel(new GridLayout());
		c.gridx = 0;
		c.gridy = 4;
		// Spans four columns, one more than the rows above use.
		c.gridwidth = 4;
		c.insets = new Insets(10, 0, 0, 0);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		addControl(textContainer, c);

		feedbackTextArea = new JTextPane();
		feedbackTextArea.setFont(UIManager.getFont("Fonts.default"));

		// Background and border
		feedbackTextArea.setBackground(new Color(0, 0, 0, 0));
		feedbackTextArea.setBorder(null);

		feedbackTextArea.setEditable(false);
		// Hidden until displayErrorText first runs; nothing here hides or clears it again.
		feedbackTextArea.setVisible(false);
		// Align text to the right
		StyledDocument styledDocument = feedbackTextArea.getStyledDocument();
		SimpleAttributeSet alignmentSimpleAttribute = new SimpleAttributeSet();
		StyleConstants.setAlignment(alignmentSimpleAttribute, StyleConstants.ALIGN_RIGHT);		
		StyleConstants.setFontSize(alignmentSimpleAttribute, 15);
		// The range covers the document as it is now, which is still empty.
		styledDocument.setParagraphAttributes(0, styledDocument.getLength(), alignmentSimpleAttribute, false);

		textContainer.add(feedbackTextArea);		

		addButtonLsieners(loginButton, loginDefaultButton);

		blockMouseInput();
	}

	/**
	 * Add login and default user button listeners
	 * @param loginButton Button that logs in with the entered credentials
	 * @param loginDefaultButton Button that logs in as the default user
	 */
	private void addButtonLsieners(JButton loginButton, JButton loginDefaultButton) {
		loginButton.addActionListener(new ActionListener() {		
			public void actionPerformed(ActionEvent e) {
				String username = LoginScreenPanel.this.usernameTextField.getText();
				String password = LoginScreenPanel.this.passwordTextField.getText();
				String response = loginDelegate.login(username, password);
				// A null response means there is no feedback to show; any other string is
				// displayed as the error.
				if (response != null) {
					displayErrorText(response);
				}
			}
		});

		loginDefaultButton.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				String response = loginDelegate.loginAsDefault();
				if (response != null) {
					displayErrorText(response);
				}
			}
		});
	}

	/**
	 * Shows the input text in the feedback text area
	 * @param text Text to display
	 */
	private void displayErrorText(String text) {
		feedbackTextArea.setText(text);
		feedbackTextArea.setVisible(true);
	}

	/**
	 * Delegate interface for the LoginScreenPanel
	 */
	public interface ILoginScreenDelegate {

		/**
		 * Logs in the user with the input username and password
		 * @param username Username of the user
		 * @param password Password of the user
		 * @return String representing the status of the login
		 */
		public String login(String username, String password);

		/**
		 * Logs in a default user
		 * @return String representing the status of the login
		 */
		public String loginAsDefault();
	}
}
