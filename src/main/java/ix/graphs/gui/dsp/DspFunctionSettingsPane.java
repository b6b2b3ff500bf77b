/*
 * Abstract base for function settings editors; the wizard shows getPane's component on a card and
 * calls applySettings, treating InvalidSettingsException as rejected input. The constructor
 * ignores its DspBox.
 */
package ix.graphs.gui.dsp;

import ix.graphs.dsp.DspBox;
import ix.graphs.dsp.DspFunctionSettings;

import javax.swing.JPanel;

public abstract class DspFunctionSettingsPane extends JPanel {
	
	public class InvalidSettingsException extends RuntimeException {
		private static final long serialVersionUID = 352404708505931843L;
	}
	
	private static final long serialVersionUID = 1L;
	
	public DspFunctionSettingsPane(DspBox dspBox) {
		
	}
	public abstract void applySettings(DspFunctionSettings settings);
	public abstract void setSettings(DspFunctionSettings settings);
	public abstract JPanel getPane();
}
