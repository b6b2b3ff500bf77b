/*
 * Shows a filter's input and output coefficient lists as comma-separated text and writes edited
 * lists back into a Filter.FilterSettings object. setSettings fills both text areas and keeps the
 * settings object. Apply parses the text into that same object through applySettings and then
 * hands it to the DspBox, so setSettings has to run before Apply has anything to write into.
 */
package ix.graphs.gui.dsp;

import ix.graphs.dsp.DspBox;
import ix.graphs.dsp.DspFunctionSettings;
import ix.graphs.dsp.functions.Filter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class FilterSettingsPane extends DspFunctionSettingsPane {
	private static final long serialVersionUID = -4059415969222323388L;
	
	private JTextArea inputCoefText;
	private JTextArea outputCoefText;
	/**
	 * Null until setSettings runs; Apply edits this object in place rather than replacing it.
	 */
	private Filter.FilterSettings settings;

	public FilterSettingsPane(final DspBox dspBox) {
		super(dspBox);	
		setLayout(null);
		setSize(470, 325);
		
		outputCoefText = new JTextArea();
		outputCoefText.setEditable(true);
		JScrollPane outputCoefScrollPane = new JScrollPane(outputCoefText);
		outputCoefScrollPane.setBounds(246, 36, 214, 225);
		add(outputCoefScrollPane);
		
		JLabel lblInputCoefficients = new JLabel("Input Coefficients:");
		lblInputCoefficients.setBounds(10, 11, 126, 14);
		add(lblInputCoefficients);
		
		JLabel lblOutputCoefficients = new JLabel("Output Coefficients:");
		lblOutputCoefficients.setBounds(246, 11, 126, 14);
		add(lblOutputCoefficients);
		
		inputCoefText = new JTextArea();
		inputCoefText.setEditable(true);
		JScrollPane inputCoefScrollPane = new JScrollPane(inputCoefText);
		inputCoefScrollPane.setBounds(10, 36, 214, 225);
		add(inputCoefScrollPane);
		
		JButton btnApply = new JButton("Apply");
		btnApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The panel's own applySettings runs first, so the DspBox receives the object
					// already updated from the text areas; a parse failure throws before the
					// DspBox call is reached.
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
		Filter.FilterSettings settings = (Filter.FilterSettings) s;
		
		double[] inputCoefs, outputCoefs;
		// Both lists are parsed before either is stored, so a bad output list also leaves the
		// input coefficients unchanged.
		try {
			inputCoefs = parseCoefs(inputCoefText.getText());
			outputCoefs = parseCoefs(outputCoefText.getText());
		} catch (IllegalArgumentException e) {
			throw new InvalidSettingsException();
		}
		
		settings.setInputCoefs(inputCoefs);
		settings.setOutputCoefs(outputCoefs);
		
		Arrays.toString(inputCoefs);
	}
	
	@Override
	public void setSettings(DspFunctionSettings s) {
		Filter.FilterSettings settings = (Filter.FilterSettings) s;
		
		String inputCoefs = "", outputCoefs = "";
		for (double coef : settings.getInputCoefs()) {
			inputCoefs += String.format("%s, ", Double.toString(coef));
		}
		
		for (double coef : settings.getOutputCoefs()) {
			outputCoefs += String.format("%s, ", Double.toString(coef));
		}
		
		// Each loop leaves a trailing ", "; dropping the last two characters turns "0.5, 0.25, "
		// into "0.5, 0.25", while an empty list stays an empty string.
		if (inputCoefs.length() > 0) inputCoefs = inputCoefs.substring(0, inputCoefs.length() - 2);
		if (outputCoefs.length() > 0) outputCoefs = outputCoefs.substring(0, outputCoefs.length() - 2);
		
		inputCoefText.setText(inputCoefs);
		outputCoefText.setText(outputCoefs);
			
		this.settings = settings;
	}
	
	private double[] parseCoefs(String text) throws IllegalArgumentException {
		// All whitespace is removed, so "1, 2" and "1,2" parse alike, and blank text yields a
		// zero-length array.
		text = text.replaceAll("\\s", "");
		if (text.equals("")) return new double[0];
		
		// String.split drops trailing empty pieces, so "1,2," gives two coefficients, but an inner
		// gap as in "1,,2" leaves an empty piece that fails Double.parseDouble.
		String[] coefStrings = text.split(",");
		double[] coefs = new double[coefStrings.length];
		for (int i = 0; i < coefs.length; i++) {
			try {
				coefs[i] = Double.parseDouble(coefStrings[i]);
			} catch (Exception e) {
				throw new IllegalArgumentException();
			}
		}
		
		return coefs;
	}

	@Override
	public JPanel getPane() {
		return this;
	}
}
