/*
 * Edits the slope a and intercept b of y = a * x + b through two text fields. setSettings shows
 * the current values and keeps the settings object. Apply parses the fields into that object and
 * passes it to the DspBox, and a parse error stops before the DspBox call.
 */
package ix.graphs.gui.dsp;

import ix.graphs.dsp.DspBox;
import ix.graphs.dsp.DspFunctionSettings;
import ix.graphs.dsp.functions.LinearFunction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LinearFunctionSettingsPane extends DspFunctionSettingsPane {
	private static final long serialVersionUID = 1L;
	private JTextField aTextField;
	private JTextField bTextField;
	private final DspBox dspBox;
	private LinearFunction.LinearFunctionSettings settings;

	/**
	 * Create the panel.
	 */
	public LinearFunctionSettingsPane(DspBox dsp) {
		super(dsp);
		setLayout(null);
		setSize(470, 325);
		
		dspBox = dsp;

		JLabel lblSlopea = new JLabel("Slope (a):");
		lblSlopea.setBounds(110, 86, 115, 16);
		add(lblSlopea);
		
		// The starting texts "1" and "0" are replaced as soon as setSettings loads the real
		// values.
		aTextField = new JTextField("1");
		aTextField.setBounds(231, 80, 95, 28);
		add(aTextField);
		aTextField.setColumns(10);
		
		JLabel lblYinterceptb = new JLabel("Y-Intercept (b):");
		lblYinterceptb.setBounds(110, 125, 115, 16);
		add(lblYinterceptb);
		
		bTextField = new JTextField("0");
		bTextField.setBounds(231, 120, 95, 28);
		add(bTextField);
		bTextField.setColumns(10);
		
		JLabel lblYA = new JLabel("y = a * x + b");
		lblYA.setBounds(42, 28, 142, 16);
		add(lblYA);
		
		JButton btnApply = new JButton("Apply");
		btnApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Writes into the object stored by setSettings, so that call has to come
					// before Apply.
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
	public void applySettings(DspFunctionSettings settings) {
		LinearFunction.LinearFunctionSettings s = (LinearFunction.LinearFunctionSettings)settings;
		float a, b;
		// Both numbers are parsed before either setter runs, so bad input leaves a and b in the
		// settings untouched. The dialog tells the user, and the exception ends the Apply handler
		// before the DspBox call.
		try {
			a = Float.valueOf(aTextField.getText());
			b = Float.valueOf(bTextField.getText());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Please enter real numbers");
			throw new InvalidSettingsException();
		}
		s.setA(a);
		s.setB(b);
	}

	@Override
	public void setSettings(DspFunctionSettings settings) {
		LinearFunction.LinearFunctionSettings s = (LinearFunction.LinearFunctionSettings)settings;
		aTextField.setText(Float.toString(s.getA()));
		bTextField.setText(Float.toString(s.getB()));
		this.settings = s;
	}

	@Override
	public JPanel getPane() {
		return this;
	}
}
