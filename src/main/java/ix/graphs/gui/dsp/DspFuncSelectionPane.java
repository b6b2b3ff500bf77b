/*
 * Shows every DspFunctionType in a one-column, single-selection table, with a read-only
 * description area and an optional label field beside it. Row indexes equal positions in
 * DspFunctionType.values(), which is how valueChanged maps a selected row back to its type.
 * Selecting a row shows that type's description, prefills and enables the label field, then
 * reports the type to each registered FunctionSelectionListener.
 */
package ix.graphs.gui.dsp;

import ix.graphs.dsp.DspFunctionType;

import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class DspFuncSelectionPane extends JPanel implements ListSelectionListener {
	
	/**
	 * A read-only model with one row per enum constant in declaration order; values() is called on
	 * each access.
	 */
	public static class DspFunctionSelectionModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		private final String[] COLUMN_NAMES = {"Function"};

		@Override
		public String getColumnName(int col) {
			return this.COLUMN_NAMES[col];
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			return DspFunctionType.values().length;
		}

		@Override
		public Object getValueAt(int row, int col) {
			// The column index is ignored because the model has only one column.
			return DspFunctionType.values()[row].functionName();
		}
		
	}
	
	public static interface FunctionSelectionListener {
		public void selectedFunction(DspFunctionType function);
	}

	private static final long serialVersionUID = 1L;
	private DspFunctionSelectionModel selectionModel;
	private JTextArea description;
	private JTextField labelField;
	private DspFunctionType selectedFunction;
	private ArrayList<FunctionSelectionListener> listeners;
	
	public DspFuncSelectionPane() {
		this.setLayout(null);
		
		this.listeners = new ArrayList<>();
		this.selectionModel = new DspFunctionSelectionModel();
		JTable functionSelection = new JTable(this.selectionModel);
		functionSelection.setFillsViewportHeight(true);
		functionSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The pane listens to the table's selection model rather than the table, which is why
		// valueChanged casts the event source to ListSelectionModel.
		functionSelection.getSelectionModel().addListSelectionListener(this);
	
		JScrollPane functionSelectionScrollPane = new JScrollPane(functionSelection);
		functionSelectionScrollPane.setBounds(10, 31, 142, 234);
		this.description = new JTextArea();
		this.description.setEditable(false);
		this.description.setBounds(0, 0, 286, 217);
		this.description.setLineWrap(true);
		this.description.setWrapStyleWord(true);
		
		JScrollPane descriptionScroll = new JScrollPane(description);
		descriptionScroll.setBounds(171, 48, 286, 217);
		descriptionScroll.setWheelScrollingEnabled(true);
		
		this.add(functionSelectionScrollPane);
		this.add(descriptionScroll);
		
		this.labelField = new JTextField();
		this.labelField.setBounds(10, 302, 447, 20);
		this.labelField.setEnabled(false);
		this.add(this.labelField);
		this.labelField.setColumns(10);
		
		JLabel lblLabel = new JLabel("Label (Optional):");
		lblLabel.setBounds(10, 288, 168, 14);
		this.add(lblLabel);
		
		JSeparator separator = new JSeparator();
		separator.setBounds(240, 31, 217, 6);
		add(separator);
		
		JLabel lblDescription = new JLabel("Description");
		lblDescription.setBounds(171, 23, 81, 14);
		add(lblDescription);
	}
	
	/**
	 * Returns the label text, which the user may edit or clear, not the selected type.
	 */
	public String getFunctionName() {
		return this.labelField.getText();
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		int minIdx = lsm.getMinSelectionIndex();
		int maxIdx = lsm.getMaxSelectionIndex();
		
		// Clearing the selection does not notify listeners, so they keep the last reported type.
		if(lsm.isSelectionEmpty()) {
			this.description.setText("");
			this.labelField.setEnabled(false);
		} else {
			// With single selection, the min..max scan finds at most one selected index, and that
			// index is used directly as a position in values().
			for(int i = minIdx; i<=maxIdx; i++) {
				if(lsm.isSelectedIndex(i)) {
					this.description.setText(DspFunctionType.values()[i].description());
					// Moving the caret to the start makes long descriptions open scrolled to the
					// top.
					this.description.setCaretPosition(0);
					this.selectedFunction = DspFunctionType.values()[i];
					// Prefilling overwrites any label typed for the previously selected type.
					this.labelField.setText(this.selectedFunction.functionName());
					this.labelField.setEnabled(true);
					this.notifyListeners();
				}
			}
		}
	}
	
	/**
	 * Sends the current type to listeners in the order they were added.
	 */
	public void notifyListeners() {
		for(FunctionSelectionListener l : this.listeners) {
			l.selectedFunction(this.selectedFunction);
		}
	}
	
	public void addListener(FunctionSelectionListener l) {
		this.listeners.add(l);
	}
}
