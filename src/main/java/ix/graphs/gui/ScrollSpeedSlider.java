/*
 * Slider with integer positions -6 to 6, starting at 0, labelled with signed powers of two and
 * snapping to each position.
 */
package ix.graphs.gui;

import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;

public class ScrollSpeedSlider extends JSlider {
	
	private static final long serialVersionUID = 1L;
	private final static int minIndex = -6;
	private final static int maxIndex = 6;
	
	public ScrollSpeedSlider() {
		super(minIndex, maxIndex, 0);
		
		// Create label table
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		for (int i = minIndex; i < 0; i++) {
			// Negative positions mirror positive ones: position -1 gives exponent -1 and label
			// -0.5, and position -6 gives exponent 4 and label -16; exponents below zero use
			// Double text, the rest integer text.
			int exp = -(i + 2);
			if (exp < 0) labelTable.put(i, new JLabel(Double.toString(-Math.pow(2.0, exp))));
			else labelTable.put(i, new JLabel(Integer.toString((int)-Math.pow(2.0, exp))));
		}
		labelTable.put(0, new JLabel("0"));
		for (int i = maxIndex; i > 0; i--) {
			// Position 1 gives 0.5, position 2 gives 1 and position 6 gives 16.
			int exp = i - 2;
			if (exp < 0) labelTable.put(i, new JLabel(Double.toString( Math.pow(2.0, exp))));
			else labelTable.put(i, new JLabel(Integer.toString((int)Math.pow(2.0, exp))));
		}
		
		// Set properties
		this.setSnapToTicks(true);
		this.setMajorTickSpacing(1);
		this.setPaintLabels(true);
		this.setPaintTicks(true);
		this.setLabelTable(labelTable);

	}
}
