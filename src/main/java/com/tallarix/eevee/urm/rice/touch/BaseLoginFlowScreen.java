package com.tallarix.eevee.urm.rice.touch;

import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.rice.dashboardsuite.system.OverlayscreenPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * {@link BaseLoginFlowScreen} is the base overlay panel for the login
 * screens, providing a formatted content container and control factories.
 * 
 */
public class BaseLoginFlowScreen extends OverlayscreenPanel {
	private JPanel loginContainer;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createView() {
		// The outer panel is transparent and centers the single login container with default
		// constraints.
		setLayout(new GridBagLayout());
		setOpaque(false);
		GridBagConstraints constraints = new GridBagConstraints();

		loginContainer = new JPanel(new GridBagLayout());
		// Pads controls 10 px on each side inside the rounded background.
		loginContainer.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
				10));
		loginContainer.setOpaque(true);

		ControlFormatter.getDefault().formatControl(
				"<bg#4C5667;look:round;>", loginContainer);

		add(loginContainer, constraints);
	}

	/**
	 * Adds the specified control at the coordinates specified by constraints to
	 * the main content container
	 * 
	 * @param comp
	 *            the widget to insert into the container
	 * @param constaints
	 *            the {@link GridBagConstraints} used for the insertion. if null
	 *            a default set of constraints will be used.
	 */
	public void addControl(Component comp, GridBagConstraints constaints) {
		// Controls added before createView has run are dropped without error.
		if (loginContainer != null) {
			// With null constraints, GridBagLayout applies its default constraints.
			loginContainer.add(comp, constaints);
		}
	}

	/**
	 * Creates a formatted button
	 * 
	 * @param name
	 *            the name of the button
	 * @return - the button
	 */
	protected JButton createButton(String name) {
		JButton button = new JButton();

		button.setOpaque(false);
		button.setPreferredSize(new Dimension(150, 40));

		button.setText(name);

		ControlFormatter.getDefault().formatControl(
				"<bg#1e1e1e;fg#ffffff;look:round;nudge:0,0,0,2;center;bg-fill:fit;m:4,0,0,0;>",
				button);

		return button;
	}

	/**
	 * Creates the field used to accept a username or password
	 * 
	 * @param isPassword
	 *            - should create a password field
	 * @return the field that consists of a username or password
	 */
	protected JTextField createTextField(boolean isPassword) {
		// Both kinds get the same size and styling; only the password variant masks input.
		JTextField textfield = isPassword ? new JPasswordField()
				: new JTextField();

		textfield.setPreferredSize(new Dimension(400, 40));

		// Keeps the look-and-feel font when "Fonts.default" is not defined.
		Font defaultFont = UIManager.getFont("Fonts.default");
		if (defaultFont != null) {
			textfield.setFont(defaultFont);
		}
		ControlFormatter.getDefault().formatControl(
				"<bg#434a56;fg#ffffff;look:round>", textfield);

		return textfield;
	}

	/**
	 * Creates the label for the field
	 * 
	 * @param text
	 *            - the text of the label
	 * 
	 * @param fontSize
	 *            - font size to draw
	 * @return the {@link JLabel}
	 */
	protected JLabel createLabel(String text, float fontSize) {
		JLabel label = new JLabel(text);
		label.putClientProperty("OutlineColor", Color.BLACK);
		// deriveFont(float) changes only the size; family and style stay.
		label.setFont(label.getFont().deriveFont(fontSize));
		return label;
	}
}
