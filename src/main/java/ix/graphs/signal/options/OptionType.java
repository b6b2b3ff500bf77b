/*
 * Kinds of option control, each reporting the value class it edits: Boolean for buttons and
 * checkboxes, String for combo boxes and labels.
 */
package ix.graphs.signal.options;

public enum OptionType {

	BUTTON {
		@Override
		public Class<Boolean> getType() {
			return Boolean.class;
		}
	}, CHECKBOX {
		@Override
		public Class<Boolean> getType() {
			return Boolean.class;
		}
	}, COMBOBOX {
		@Override
		public Class<String> getType() {
			return String.class;
		}
	}, LABEL {
		@Override
		public Class<String> getType() {
			return String.class;
		}
	};
	
	abstract public <T> Class<T> getType();
}
