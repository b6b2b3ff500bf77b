/*
 * Exposes a signal's label as a label-type option, read and written through the signal itself.
 */
package ix.graphs.signal.options;

import ix.graphs.signal.Signal;

public class NameSignalOption<S extends Signal> extends SignalOption<S> {

	private int width = 120;
	
	public NameSignalOption() {
		super(OptionType.LABEL);
	}

	@Override
	public String name() {
		return "Name";
	}
	
	@Override
	public Object get(S id) {
		return id.getLabel();
	}
	
	@Override
	public void set(Object value, S id) {
		id.setLabel((String) value);
	}
	
	/**
	 * Replaces the default width of 120 for later columnWidth calls.
	 */
	public void setColumnWidth(int width) {
		this.width = width;
	}

	@Override
	public int columnWidth() {
		return width;
	}
}
