/*
 * Runs a dialog that adds one DSP function to a DspBox. A CardLayout shows the function selection
 * card first. Each function type that supplies a settings pane gets its own card, named after its
 * enum constant. The nested controller receives the selection and every button press by action
 * command, and switches the Next button between Next and Finish depending on whether the chosen
 * type has a settings pane. Finishing builds the settings, names them from the label field, hands
 * them to the DspBox and disposes the dialog.
 */
package ix.graphs.gui.dsp;

import com.google.gson.JsonElement;

import ix.graphs.dsp.DspBox;
import ix.graphs.dsp.DspFunctionSettings;
import ix.graphs.dsp.DspFunctionType;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class DspBoxWizard {
	
	public static class DspBoxWizardController implements ActionListener,
			DspFuncSelectionPane.FunctionSelectionListener {
		
		/**
		 * Card and command names; the wizard reads them through its controller field, while
		 * settings cards are named by DspFunctionType.name() instead.
		 */
		private final String PANE_FUNC_SELECTION = "FUNC_SELECTION",
				CMD_CANCEL = "CANCEL", CMD_NEXT = "NEXT", CMD_BACK = "BACK",
				CMD_FINISH = "FINISH";
		
		/**
		 * Holds an entry for every function type, with null as the value when a type has no
		 * settings pane; selectedFunction and finish treat null as no settings step.
		 */
		private final HashMap<DspFunctionType, DspFunctionSettingsPane> settingPanes = new HashMap<>();
		private DspBoxWizard wizard;
		private DspBox dspBox;
		private String curPane;
		private DspFunctionType selectedFunction;
		
		public DspBoxWizardController(DspBoxWizard wizard, DspBox dspBox) {
			this.wizard = wizard;
			this.dspBox = dspBox;
			this.curPane = PANE_FUNC_SELECTION;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			
			if (command.equals(this.CMD_CANCEL)) {
				this.cancel();
			} else if (command.equals(this.CMD_BACK)) {
				this.back();
			} else if (command.equals(this.CMD_NEXT)) {
				this.next();
			} else if (command.equals(this.CMD_FINISH)) {
				this.finish();
			}
		}

		/**
		 * A type with a pane turns the button to Next, and one without turns it to Finish, so the
		 * user goes straight to creating the function. A null type leaves enabling untouched and,
		 * since get(null) yields null, also turns the button to Finish.
		 */
		@Override
		public void selectedFunction(DspFunctionType function) {
			
			if (function != null) {
				this.wizard.setNextButtonEnabled(true);
			}
			
			this.selectedFunction = function;
			
			if (this.settingPanes.get(this.selectedFunction) == null) {
				this.wizard.setNextButtonToFinished();
			} else {
				this.wizard.setNextButtonToNext();
			}
		}
		
		private void cancel() {
			this.wizard.cancel();
		}

		/**
		 * Only one settings step exists, so Back always returns to the selection card and restores
		 * Next; the kept selection means a later Next reopens the same settings card.
		 */
		private void back() {
			this.wizard.setPane(this.PANE_FUNC_SELECTION);
			this.wizard.setNextButtonToNext();
			this.wizard.setBackButtonEnabled(false);			
		}
		
		private void next() {
			if (this.curPane.equals(this.PANE_FUNC_SELECTION)) {
				// This card name matches the key used in initComponents, since both come from
				// name().
				this.wizard.setPane(this.selectedFunction.name());
				this.wizard.setBackButtonEnabled(true);
				this.wizard.setNextButtonToFinished();
			}
		}
		
		private void finish() {
			DspFunctionSettingsPane pane = this.settingPanes.get(this.selectedFunction);
			DspFunctionSettings settings;
			
			if (pane != null) {
				settings = this.selectedFunction.newSettingsInstance();
				
				// Invalid input stops finishing here: the dialog stays open and nothing is added
				// to the DspBox.
				try {
					pane.applySettings(settings);
				} catch (DspFunctionSettingsPane.InvalidSettingsException e) {
					return;
				}
			} else {
				// Types without a pane still get a settings object carrying the type and the name;
				// its clone and save return null, and load ignores its input.
				settings = new DspFunctionSettings(selectedFunction) {

					@Override
					public DspFunctionSettings clone() {
						return null;
					}

					@Override
					public JsonElement save() { return null; }

					@Override
					public void load(JsonElement json) { }
				};
			}
			
			// The label is optional, so this may be empty text or the default prefilled by the
			// selection pane.
			settings.setName(this.wizard.getFuncName());
			this.dspBox.addDspFunction(this.selectedFunction, settings);
			this.wizard.cancel();
		}
		
		public void addSettingsPane(DspFunctionType function, DspFunctionSettingsPane pane) {
			this.settingPanes.put(function, pane);
		}
	}
	
	private final DspBoxWizardController controller;
	
	private JButton backButton;
	private JButton nextButton;
	private JButton cancelButton;
	private JDialog wizard;
	private JPanel cardPanel;
	private DspFuncSelectionPane funcSelectionPane;
	
	public DspBoxWizard(Frame parent, DspBox dspBox) {
		// The controller must exist before initComponents, which wires every button and the
		// selection pane to it and reads its command and card names.
		this.controller = new DspBoxWizardController(this, dspBox);
		this.wizard = new JDialog(parent);
		this.wizard.setResizable(false);
		this.wizard.setBounds(30, 30, 500, 400);
		this.wizard.setTitle("DSP Function Wizard");
		this.wizard.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		this.initComponents(dspBox);
		
		this.wizard.setVisible(true);
	}
	
	private void initComponents(DspBox dspBox) {
		JPanel buttonPanel = new JPanel();
		Box buttonBox = new Box(BoxLayout.X_AXIS);
		this.funcSelectionPane = new DspFuncSelectionPane();
		this.funcSelectionPane.addListener(this.controller);
		
		this.cardPanel = new JPanel();
		this.cardPanel.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		CardLayout cardLayout = new CardLayout();
		this.cardPanel.setLayout(cardLayout);
		this.cardPanel.add(this.funcSelectionPane, this.controller.PANE_FUNC_SELECTION);
		
		// Only types with a pane get a card, but every type is registered with the controller so
		// its map has an answer for each of them.
		for (DspFunctionType func : DspFunctionType.values()) {
			DspFunctionSettingsPane pane = func.newSettingsPaneInstance(dspBox);
			this.controller.addSettingsPane(func, pane);
			
			if (pane != null) {
				this.cardPanel.add(pane.getPane(), func.name());
			}
		}
		
		this.backButton = new JButton();
		this.backButton.setText("Back");
		this.backButton.setEnabled(false);
		this.backButton.setActionCommand(this.controller.CMD_BACK);
		this.nextButton = new JButton();
		this.nextButton.setText("Next");
		// Next stays disabled until the selection pane reports a non-null function.
		this.nextButton.setEnabled(false);
		this.nextButton.setActionCommand(this.controller.CMD_NEXT);
		this.cancelButton = new JButton();
		this.cancelButton.setText("Cancel");
		this.cancelButton.setActionCommand(this.controller.CMD_CANCEL);
		
		this.backButton.addActionListener(this.controller);
		this.nextButton.addActionListener(this.controller);
		this.cancelButton.addActionListener(this.controller);
		
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(new JSeparator(), BorderLayout.NORTH);
		buttonBox.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		buttonBox.add(this.backButton);
		buttonBox.add(Box.createHorizontalStrut(10));
		buttonBox.add(this.nextButton);
		buttonBox.add(Box.createHorizontalStrut(30));
		buttonBox.add(this.cancelButton);
		buttonPanel.add(buttonBox, BorderLayout.EAST);
		this.wizard.add(buttonPanel, BorderLayout.SOUTH);
		this.wizard.add(cardPanel, BorderLayout.CENTER);
	}
	
	public String getFuncName() {
		return this.funcSelectionPane.getFunctionName();		
	}
	
	public void setBackButtonEnabled(boolean enabled) {
		this.backButton.setEnabled(enabled);
	}
	
	public void setNextButtonEnabled(boolean enabled) {
		this.nextButton.setEnabled(enabled);		
	}
	
	/**
	 * Text and action command change together, so actionPerformed routes the same button to finish
	 * or next.
	 */
	public void setNextButtonToFinished() {
		this.nextButton.setText("Finish");
		this.nextButton.setActionCommand(this.controller.CMD_FINISH);
	}
	
	public void setNextButtonToNext() {
		this.nextButton.setText("Next");
		this.nextButton.setActionCommand(this.controller.CMD_NEXT);
	}
	
	public void cancel() {
		this.wizard.dispose();
	}
	
	/**
	 * CardLayout.show does nothing when no card has that name.
	 */
	public void setPane(String pane) {
		CardLayout cl = (CardLayout)(this.cardPanel.getLayout());
		cl.show(this.cardPanel, pane);
	}
}
