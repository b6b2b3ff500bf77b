/*
 * Edits a normalizer's value count and output range through three text fields. setSettings loads
 * the count, minimum and maximum and keeps the settings object. Apply checks the fields into that
 * object via applySettings and then passes it to the DspBox. Each invalid field shows a dialog and
 * throws InvalidSettingsException, which the Apply handler swallows, so the DspBox is not updated.
 */
package ix.graphs.gui.dsp;

import ix.graphs.dsp.DspBox;
import ix.graphs.dsp.DspFunctionSettings;
import ix.graphs.dsp.functions.Normalizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NormalizerSettingsPane extends DspFunctionSettingsPane {
	private static final long serialVersionUID = 7684760720946167211L;
	private JTextField numValsText;
	private JTextField normMinText;
	private JTextField normMaxText;
	private final DspBox dspBox;
	private Normalizer.NormalizerSettings settings;

	public NormalizerSettingsPane(DspBox dsp) {
		super(dsp);
		setLayout(null);
		
		dspBox = dsp;
		
		setSize(470, 325);
		
		numValsText = new JTextField();
		numValsText.setBounds(257, 70, 86, 20);
		add(numValsText);
		numValsText.setColumns(10);
		
		JLabel lblNumberOfValues = new JLabel("Number of values in norm:");
		lblNumberOfValues.setBounds(80, 73, 167, 14);
		add(lblNumberOfValues);
		
		normMinText = new JTextField();
		normMinText.setBounds(257, 152, 86, 20);
		add(normMinText);
		normMinText.setColumns(10);
		
		// The max field sits above the min field on screen (y 121 versus 152), matching the label
		// order below.
		normMaxText = new JTextField();
		normMaxText.setBounds(257, 121, 86, 20);
		add(normMaxText);
		normMaxText.setColumns(10);
		
		JLabel lblNormMax = new JLabel("Norm Max:");
		lblNormMax.setBounds(154, 124, 93, 14);
		add(lblNormMax);
		
		JLabel lblNormMin = new JLabel("Norm Min:");
		lblNormMin.setBounds(154, 155, 86, 14);
		add(lblNormMin);
		
		JButton btnApply = new JButton("Apply");
		btnApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Writes into the object saved by setSettings, so that call must come first.
					applySettings(settings);
					dspBox.applySettings(settings);
				} catch (Exception err) {
					// Do nothing if they messed up
				} 
			}
		});
		btnApply.setBounds(371, 286, 89, 23);
		add(btnApply);
		
	}

	@Override
	public void applySettings(DspFunctionSettings s) throws InvalidSettingsException {
		Normalizer.NormalizerSettings settings = (Normalizer.NormalizerSettings) s;
		// Save values
		try {
			// Integer.valueOf rejects decimals such as "2.5" with NumberFormatException, and a
			// parsed 0 or negative count is turned away by the check below with the same message.
			int numVals = Integer.valueOf(numValsText.getText());
			if (numVals <= 0) {
				JOptionPane.showMessageDialog(this, "Please enter an integer greater than 0 for the number of values taken into account for the norm");
				throw new InvalidSettingsException();
			}
			// The count is stored before the range is checked, so when the range text is bad the
			// settings object keeps the new count even though the DspBox is not updated.
			settings.setNumValsInNorm(numVals);
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Please enter an integer greater than 0 for the number of values taken into account for the norm");
			throw new InvalidSettingsException();
		}
		try {
			float normMax = Float.valueOf(normMaxText.getText());
			float normMin = Float.valueOf(normMinText.getText());
			// setNormRange takes the minimum first even though the maximum is read first.
			settings.setNormRange(normMin, normMax);
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Please enter a number for norm values.");
			throw new InvalidSettingsException();
		}
	}

	@Override
	public void setSettings(DspFunctionSettings s) {
		Normalizer.NormalizerSettings settings = (Normalizer.NormalizerSettings) s;
		// Load settings into panel
		numValsText.setText(Integer.toString(settings.getNumValsInNorm()));
		normMinText.setText(Float.toString(settings.getNormMin()));
		normMaxText.setText(Float.toString(settings.getNormMax()));
		this.settings = settings;
	}

	@Override
	public JPanel getPane() {
		return this;
		
	}
}
