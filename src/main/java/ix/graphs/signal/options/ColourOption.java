/*
 * Exposes a signal's colour as a combo-box option whose items are the keys of Signal.COLOURS, with
 * column width 140.
 */
package ix.graphs.signal.options;

import ix.graphs.signal.Signal;

public class ColourOption<S extends Signal> extends SignalOption<S> {
	
	public ColourOption() {
		super(OptionType.COMBOBOX);
	}

	@Override
	public String name() {
		return "Colour";
	}

	@Override
	public Object[] getComboBoxItems() {
		return Signal.COLOURS.keySet().toArray();
	}
	
	@Override
	public Object get(S id) {
		return id.getColourName();
	}
	
	@Override
	public void set(Object value, S id) {
		// The cast assumes the chosen item is a String.
		id.setColourName((String)value);
	}

	@Override
	public int columnWidth() {
		return 140;
	}
}
