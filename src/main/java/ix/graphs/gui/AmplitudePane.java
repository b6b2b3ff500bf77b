/*
 * Builds a fixed-position panel that shows and edits a minimum and maximum amplitude held by an
 * AmplitudePaneInterface model. The two text fields are filled from the model once, at
 * construction. Apply parses both fields and passes them to the model together. The Increase and
 * Decrease buttons let the model change its own values, then copy both values back into the
 * fields.
 */
package ix.graphs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AmplitudePane extends JPanel {

	private static final long serialVersionUID = -3692708735776738561L;
	private final JTextField maxAmpText;
	private final JTextField minAmpText;

	/**
	 * Create the panel.
	 */
	public AmplitudePane(final AmplitudePaneInterface model) {
		// Null layout means every component below is placed by its setBounds pixel rectangle, and
		// nothing resizes with the panel.
		this.setLayout(null);

		maxAmpText = new JTextField();
		maxAmpText.setBounds(236, 24, 82, 20);
		add(maxAmpText);
		maxAmpText.setColumns(10);

		minAmpText = new JTextField();
		minAmpText.setBounds(236, 69, 82, 20);
		add(minAmpText);
		minAmpText.setColumns(10);
		
		maxAmpText.setText(Float.toString(model.getMaxAmp()));
		minAmpText.setText(Float.toString(model.getMinAmp()));

		JLabel lblMaxAmplitude = new JLabel("Max Amplitude:");
		lblMaxAmplitude.setBounds(236, 11, 93, 14);
		add(lblMaxAmplitude);

		JLabel lblMinAmplitude = new JLabel("Min Amplitude:");
		lblMinAmplitude.setBounds(236, 54, 93, 14);
		add(lblMinAmplitude);

		JButton setAmpButton = new JButton("Apply");
		setAmpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				float minVal = 0.0f;
				float maxVal = 0.0f;
				// Both values must parse before the model is touched; an empty or non-numeric
				// field throws NumberFormatException, shows a dialog and returns, leaving the
				// model unchanged.
				try {
					minVal = Float.parseFloat(minAmpText.getText());
					maxVal = Float.parseFloat(maxAmpText.getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(AmplitudePane.this, "Invalid amplitude values!");
					return;
				}
				// The fields are not re-read from the model here, so they keep the text as typed.
				model.setAmp(minVal, maxVal);
			}
		});
		setAmpButton.setBounds(339, 50, 70, 23);
		add(setAmpButton);

		JButton btnIncreaseAmplitude = new JButton("Increase Amplitude");
		btnIncreaseAmplitude.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				model.increaseAmp();
				// Both fields are refreshed because increaseAmp may change either bound.
				maxAmpText.setText(Float.toString(model.getMaxAmp()));
				minAmpText.setText(Float.toString(model.getMinAmp()));
			}
		});
		btnIncreaseAmplitude.setBounds(10, 11, 196, 23);
		add(btnIncreaseAmplitude);

		JButton btnDecreaseAmplitude = new JButton("Decrease Amplitude");
		btnDecreaseAmplitude.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				model.decreaseAmp();
				maxAmpText.setText(Float.toString(model.getMaxAmp()));
				minAmpText.setText(Float.toString(model.getMinAmp()));
			}

		});
		btnDecreaseAmplitude.setBounds(10, 45, 196, 23);
		add(btnDecreaseAmplitude);

	}

}
