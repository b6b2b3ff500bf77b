/*
 * Shows and edits a DspBox's DSP signals and its chain of DSP functions in two tables, and keeps
 * the buttons around them in step with the box. Both table models read every row straight from the
 * box, and each selection change is pushed back into the box. The box is therefore the single
 * source of truth for content, order and selection. Box events arrive through newEvent, which
 * refreshes the affected table or re-reads button states. "Create..." on the signals side opens a
 * DspSignalCreator that shares this pane's signals model, so edits made there also show here.
 */
package ix.graphs.gui.dsp;

import ix.graphs.dsp.DspBox;
import ix.graphs.dsp.DspFunctionSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class DspPane extends JPanel implements DspBox.DspBoxEventListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Single-column view over the box's DSP signals; rows are fetched from the box on every paint,
	 * so nothing is cached here. The model is public because DspSignalCreator shows the same
	 * instance in its own table.
	 */
	public static class DspSignalsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private DspBox dspBox;

		public DspSignalsTableModel(DspBox dspBox) {
			this.dspBox = dspBox;
		}

		@Override
		public int getRowCount() {
			return dspBox.getNumDspSignals();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int col) {
			return "DSP Signals";
		}

		/**
		 * No isCellEditable override exists, and AbstractTableModel returns false there, so the
		 * JTable never starts an edit; this method runs only when called directly.
		 */
		@Override
		public void setValueAt(Object val, int row, int col) {
			dspBox.setDspSignalLabel(row, (String) val);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return dspBox.getDspSignalLabel(rowIndex);
		}

		/**
		 * fireTableDataChanged must run on the event dispatch thread. From any other thread the
		 * refresh is queued, so it happens after this method has returned.
		 */
		public void update() {
			if (SwingUtilities.isEventDispatchThread()) {
				fireTableDataChanged();
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						fireTableDataChanged();
					}
				});
			}
		}
	}

	/**
	 * Two-column view of the box's function chain: column 0 is the applied flag, column 1 the
	 * function name. Every cell is editable and each edit is written straight into the box.
	 */
	private static class DspFunctionsTableModel extends AbstractTableModel {

		private final String[] COLUMNS = new String[] { "", "DSP Function" };

		private static final long serialVersionUID = 1L;

		private DspBox dspBox;

		public DspFunctionsTableModel(DspBox dspBox) {
			this.dspBox = dspBox;
		}

		public void update() {
			if (SwingUtilities.isEventDispatchThread()) {
				fireTableDataChanged();
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						fireTableDataChanged();
					}
				});
			}
		}

		@Override
		public int getRowCount() {
			return dspBox.getNumFunctions();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int col) {
			return COLUMNS[col];
		}

		/**
		 * The casts follow getColumnClass: column 0 arrives as a Boolean from the check box
		 * editor, and column 1 as a String.
		 */
		@Override
		public void setValueAt(Object val, int row, int col) {
			if (col == 0) {
				dspBox.setApplyFunction(row, (Boolean) val);
			} else if (col == 1) {
				dspBox.setFunctionName(row, (String) val);
			}
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (col == 0) {
				return dspBox.isFunctionApplied(row);
			} else if (col == 1) {
				return dspBox.getFunctionName(row);
			}
			return null;
		}

		/**
		 * Declaring Boolean for column 0 makes JTable use its check box renderer and editor; the
		 * other column is plain text.
		 */
		@Override
		public Class<?> getColumnClass(int col) {
			if (col == 0) {
				return Boolean.class;
			} else if (col == 1) {
				return String.class;
			}
			return null;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return true;
		}
	}

	private final DspSignalsTableModel dspSignalsTableModel;

	private final DspFunctionsTableModel dspFunctionTableModel;

	private final JButton moveFunctionDownButton;

	private final JButton moveFunctionUpButton;

	private final DspBox dspBox;

	private final JTable dspFunctionTable;

	private final JButton functionSettingsButton;

	private final JButton removeDspFunctionButton;

	private final JButton removeDspSignalButton;

	/**
	 * Stays null until "Create..." is first clicked, and afterwards holds the most recently opened
	 * creator, which newEvent refreshes.
	 */
	private DspSignalCreator dspSignalCreator;

	public DspPane(final JFrame parent, final DspBox dspBox) {

		this.dspBox = dspBox;

		// With no layout manager, every child is placed by the fixed setBounds rectangles below.
		setLayout(null);

		dspSignalsTableModel = new DspSignalsTableModel(dspBox);

		JTable dspSignalsTable = new JTable(dspSignalsTableModel);
		dspSignalsTable.setFillsViewportHeight(true);
		dspSignalsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dspSignalsTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Adjusting events are skipped, so the box sees only the final selection.
						// With single selection, getMaxSelectionIndex is the selected row, or -1
						// when the selection is cleared.
						if (!e.getValueIsAdjusting()) {
							dspBox.setSelectedDspSignal(((ListSelectionModel) e
									.getSource()).getMaxSelectionIndex());
						}
					}
				});

		JScrollPane signalsScrollPane = new JScrollPane(dspSignalsTable);
		signalsScrollPane.setBounds(6, 44, 281, 138);
		signalsScrollPane
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		add(signalsScrollPane);

		JButton createSignalButton = new JButton("Create...");
		createSignalButton.setBounds(92, 17, 96, 23);
		createSignalButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The DspSignalCreator constructor builds and shows its own dialog. The reference
				// is kept only so that AVAILABLE_SIGNALS_CHANGE can refresh its list.
				dspSignalCreator = new DspSignalCreator(parent, dspBox, dspSignalsTableModel);
			}
		});
		add(createSignalButton);

		JLabel lblDspSignals = new JLabel("DSP Signals");
		lblDspSignals.setBounds(6, 22, 96, 16);
		add(lblDspSignals);

		dspFunctionTableModel = new DspFunctionsTableModel(dspBox);
		dspFunctionTable = new JTable(dspFunctionTableModel);

		// A narrow first column holds the check box, and the wider second one the function name.
		dspFunctionTable.getColumnModel().getColumn(0).setPreferredWidth(30);
		dspFunctionTable.getColumnModel().getColumn(1).setPreferredWidth(200);
		dspFunctionTable.setFillsViewportHeight(true);
		dspFunctionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dspFunctionTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						if (!e.getValueIsAdjusting()) {
							dspBox.setSelectedFunction(((ListSelectionModel) e
									.getSource()).getMaxSelectionIndex());
						}
					}
				});

		JScrollPane functionScrollPane = new JScrollPane(dspFunctionTable);
		functionScrollPane.setBounds(6, 233, 223, 128);
		functionScrollPane
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		add(functionScrollPane);

		JLabel lblAppliedDspFunctions = new JLabel("Applied DSP Functions");
		lblAppliedDspFunctions.setBounds(6, 212, 167, 16);
		add(lblAppliedDspFunctions);

		moveFunctionUpButton = new JButton("\u25B2");
		moveFunctionUpButton.setBounds(241, 247, 46, 45);
		// Enable states are read from the box once here; after that, only the
		// DSP_FUNCTIONS_POSITION_CHANGE event re-reads them.
		moveFunctionUpButton.setEnabled(dspBox.isFunctionUpMoveable());
		moveFunctionUpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dspBox.moveFunctionUp();
			}
		});
		add(moveFunctionUpButton);

		moveFunctionDownButton = new JButton("\u25BC");
		moveFunctionDownButton.setBounds(241, 304, 46, 45);
		moveFunctionDownButton.setEnabled(dspBox.isFunctionDownMoveable());
		moveFunctionDownButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dspBox.moveFunctionDown();
			}
		});
		add(moveFunctionDownButton);

		JButton createFunctionButton = new JButton("Create...");
		createFunctionButton.setBounds(191, 204, 96, 23);
		createFunctionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				 new DspBoxWizard(parent, dspBox);
			}
		});
		add(createFunctionButton);

		functionSettingsButton = new JButton("Settings...");
		functionSettingsButton.setBounds(119, 360, 110, 23);
		functionSettingsButton.setEnabled(dspBox.isFunctionSelected());
		functionSettingsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selected function's type supplies the settings pane, which is filled with
				// the current settings before it is shown. The dialog is sized to the pane plus 10
				// pixels of height. This JDialog constructor makes a non-modal dialog, so the
				// handler returns at once.
				DspFunctionSettings settings = dspBox.getSelectedFunctionSettings();
				JDialog dialog = new JDialog(parent, "DSP Function Settings");
				DspFunctionSettingsPane settingsPane = settings
						.getFunctionType().newSettingsPaneInstance(dspBox);
				settingsPane.setSettings(settings);
				dialog.getContentPane().add(settingsPane);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dialog.setBounds(10, 10, settingsPane.getWidth(),
						settingsPane.getHeight() + 10);
				dialog.setVisible(true);
			}
		});
		add(functionSettingsButton);

		removeDspFunctionButton = new JButton("Remove");
		removeDspFunctionButton.setBounds(6, 360, 110, 23);
		removeDspFunctionButton.setEnabled(dspBox.isFunctionSelected());
		removeDspFunctionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dspBox.removeFunction();
			}
		});
		add(removeDspFunctionButton);

		removeDspSignalButton = new JButton("Remove");
		removeDspSignalButton.setBounds(191, 17, 96, 23);
		removeDspSignalButton.setEnabled(dspBox.isDspSignalSelected());
		removeDspSignalButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dspBox.removeDspSignal();
			}
		});
		add(removeDspSignalButton);
	}

	/**
	 * Each event kind refreshes only what it affects; unknown kinds fall through to default and
	 * change nothing.
	 */
	@Override
	public void newEvent(DspBox.DspBoxEvent e) {
		switch (e) {
		case DSP_SIGNALS_CHANGE: {
			dspSignalsTableModel.update();
			break;
		}
		case DSP_FUNCTIONS_POSITION_CHANGE: {
			// Recomputes all five dependent buttons from the box, including the signal "Remove",
			// so selection changes that the box reports under this event are reflected too.
			moveFunctionDownButton.setEnabled(dspBox.isFunctionDownMoveable());
			moveFunctionUpButton.setEnabled(dspBox.isFunctionUpMoveable());
			functionSettingsButton.setEnabled(dspBox.isFunctionSelected());
			removeDspFunctionButton.setEnabled(dspBox.isFunctionSelected());
			removeDspSignalButton.setEnabled(dspBox.isDspSignalSelected());
			break;
		}
		case DSP_FUNCTIONS_CHANGE: {
			// fireTableDataChanged clears the JTable selection, and the listener then reports -1
			// to the box, so the index is saved first and restored to both the box and the table.
			// For example, with row 2 selected the table refreshes, the box is set back to 2 and
			// row 2 is highlighted again; with -1 nothing is reselected. On the event thread these
			// steps happen in this order.
			int selectedIndex = dspBox.getSelectedFunction();
			dspFunctionTableModel.update();
			dspBox.setSelectedFunction(selectedIndex);
			if(selectedIndex>=0)
				dspFunctionTable.setRowSelectionInterval(selectedIndex, selectedIndex);
			break;
		}
		case AVAILABLE_SIGNALS_CHANGE: {
			// The creator exists only after "Create..." has been clicked once.
			if(dspSignalCreator != null)
				dspSignalCreator.update();
			break;
		}
		default: {
			break;
		}
		}
	}
}
