/*
 * Base for one editable signal property; subclasses supply its name, accessors and column width,
 * and the combo-box item list defaults to empty.
 */
package ix.graphs.signal.options;

import ix.graphs.signal.Signal;

public abstract class SignalOption<S extends Signal> {

	public final OptionType type;	
	
	public SignalOption(OptionType type) {
		this.type = type;
	}
	
	abstract public String name();
	
	public Object[] getComboBoxItems() {
		return new Object[0];
	}
	
	abstract public Object get(S id);	
	
	abstract public void set(Object value, S id);
	
	abstract public int columnWidth();
}
