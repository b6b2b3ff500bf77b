/*
 * Builds and shows a dialog in which copies of the box's available signals are made into DSP
 * signals, removed and renamed. Its constructor does all the work: it lays out an
 * available-signals table, the shared DSP signals table from DspPane, the ">>"/"<<" buttons, a
 * name field and "Apply". It then shows the non-modal dialog. Every action writes to the DspBox
 * first, then reads the selection back from the box to set the table highlight, the name field and
 * the enabled buttons. Refreshing the shared model clears the table selection, so handlers save
 * and restore the box's selected index around it. update lets DspPane refresh the available list
 * when the box reports a change.
 */
package ix.graphs.gui.dsp;

import ix.graphs.dsp.DspBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class DspSignalCreator extends JPanel {

	private static final long serialVersionUID = 1L;

	private JLabel instructionsLabel;

	private DspSignalCreator.AvailableSignalsTableModel availableSignalsTableModel;

	/**
	 * Single-column, editable view over the box's available signals; edited labels go straight to
	 * the box.
	 */
	private static class AvailableSignalsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private DspBox dspBox;

		public AvailableSignalsTableModel(DspBox dspBox) {
			this.dspBox = dspBox;
		}

		@Override
		public int getRowCount() {
			return dspBox.getNumAvailableSignals();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int col) {
			return "Available Signals";
		}

		@Override
		public void setValueAt(Object val, int row, int col) {
			dspBox.setAvailableSignalLabel(row, (String) val);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return dspBox.getAvailableSignalLabel(rowIndex);
		}

		@Override
		public Class<?> getColumnClass(int col) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return true;
		}

		/**
		 * Fires on the event dispatch thread, queuing the refresh when called from any other
		 * thread.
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

	private JTextField dspSignalNameField;

	/**
	 * DspPane calls this on AVAILABLE_SIGNALS_CHANGE to redraw the source list.
	 */
	public void update() {
		availableSignalsTableModel.update();
	}

	public DspSignalCreator(JFrame parent, final DspBox dspBox,
			final DspPane.DspSignalsTableModel dspSignalsTableModel) {
		setLayout(null);

		final JButton newDspSignalButton = new JButton(">>");
		final JButton removeDspSignalButton = new JButton("<<");
		final JButton applyButton = new JButton("Apply");
		availableSignalsTableModel = new AvailableSignalsTableModel(dspBox);
		final JTable availableSignalsTable = new JTable(availableSignalsTableModel);
		availableSignalsTable.setFillsViewportHeight(true);
		availableSignalsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// This listener has no getValueIsAdjusting check, so the box is updated on every
		// intermediate change. ">>" is enabled only while the box reports an available signal as
		// selected.
		availableSignalsTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent e) {
						dspBox.setSelectedAvailableSignal(((ListSelectionModel) e
								.getSource()).getMaxSelectionIndex());
						newDspSignalButton.setEnabled(dspBox
								.isAvailableSignalSelected());
					}
				});
		JScrollPane availableSignalsScrollPane = new JScrollPane(availableSignalsTable);
		availableSignalsScrollPane.setBounds(6, 70, 187, 158);
		add(availableSignalsScrollPane);

		final JTable dspSignalsTable = new JTable(dspSignalsTableModel);
		dspSignalsTable.setFillsViewportHeight(true);
		// This table keeps JTable's default multiple-interval selection; getMaxSelectionIndex
		// takes the highest selected row. Setting the interval to the box's row then collapses the
		// selection to that row. dspSignalNameField is read when the event fires, so it must
		// already be assigned before any selection change reaches this listener.
		dspSignalsTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						dspBox.setSelectedDspSignal(((ListSelectionModel) e.getSource())
								.getMaxSelectionIndex());
						removeDspSignalButton.setEnabled(dspBox
								.isDspSignalSelected());
						dspSignalNameField.setEnabled(dspBox.isDspSignalSelected());
						if (dspBox.isDspSignalSelected()) {
							dspSignalsTable.getSelectionModel().setSelectionInterval(
									dspBox.getSelectedDspSignal(),
									dspBox.getSelectedDspSignal());
							dspSignalNameField.setText(dspBox
									.getSelectedDspSignalName());
						}
					}
				});
		JScrollPane dspSignalsScrollPane = new JScrollPane(dspSignalsTable);
		dspSignalsScrollPane.setBounds(257, 70, 187, 158);
		add(dspSignalsScrollPane);

		newDspSignalButton.setBounds(192, 100, 65, 42);
		newDspSignalButton.setEnabled(dspBox.isAvailableSignalSelected());
		newDspSignalButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// After adding, the shared model is refreshed, which clears the table selection;
				// the new copy, last in the box, is selected again. The table selection and the
				// name field then follow whatever the box reports as selected.
				dspBox.addDspSignal();
				dspSignalsTableModel.update();
				dspBox.setSelectedDspSignal(dspBox.getNumDspSignals() - 1);
				newDspSignalButton.setEnabled(dspBox.isAvailableSignalSelected());
				dspSignalNameField.setEnabled(dspBox.isDspSignalSelected());
				if (dspBox.isDspSignalSelected()) {
					dspSignalsTable.getSelectionModel().setSelectionInterval(
							dspBox.getSelectedDspSignal(), dspBox.getSelectedDspSignal());
					dspSignalNameField
							.setText(dspBox.getSelectedDspSignalName());
				}
			}
		});
		add(newDspSignalButton);

		JButton finishButton = new JButton("Finish");
		finishButton.setBounds(327, 312, 117, 29);
		add(finishButton);

		instructionsLabel = new JLabel(
				"<html>Create copies of signals so that DSP functions can be applied to the copies.</html>");
		instructionsLabel.setHorizontalAlignment(SwingConstants.LEFT);
		instructionsLabel.setVerticalAlignment(SwingConstants.TOP);
		instructionsLabel.setBounds(6, 6, 438, 42);
		add(instructionsLabel);

		// The panel becomes the content of its own dialog; the bounds set near the end match the
		// fixed layout used here.
		final JDialog dialog = new JDialog(parent);
		dialog.setResizable(false);
		dialog.getContentPane().add(this);
		removeDspSignalButton.setEnabled(dspBox.isDspSignalSelected());
		removeDspSignalButton.setBounds(192, 143, 65, 42);
		removeDspSignalButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The box decides what is selected after the removal, and the button, the name
				// field and the highlight all follow that.
				dspBox.removeDspSignal();
				removeDspSignalButton.setEnabled(dspBox.isDspSignalSelected());
				dspSignalNameField.setEnabled(dspBox.isDspSignalSelected());
				if (dspBox.isDspSignalSelected()) {
					dspSignalsTable.getSelectionModel().setSelectionInterval(
							dspBox.getSelectedDspSignal(), dspBox.getSelectedDspSignal());
					dspSignalNameField
							.setText(dspBox.getSelectedDspSignalName());
				}
			}
		});
		add(removeDspSignalButton);

		
		// Shared by Enter in the name field and by "Apply". It renames the selected signal,
		// refreshes the shared model and then restores the selection that the refresh clears.
		// "Apply" is disabled afterwards because the field now matches the stored name.
		final ActionListener nameChangeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (dspBox.isDspSignalSelected()) {
					dspBox.setSelectedDspSignalName(dspSignalNameField
							.getText());
				}
				int index = dspBox.getSelectedDspSignal();
				dspSignalsTableModel.update();
				dspBox.setSelectedDspSignal(index);
				if (dspBox.isDspSignalSelected()) {
					dspSignalsTable.getSelectionModel().setSelectionInterval(
							dspBox.getSelectedDspSignal(), dspBox.getSelectedDspSignal());
				}
				applyButton.setEnabled(false);
			}
		};
		
		dspSignalNameField = new JTextField();
		dspSignalNameField.setEnabled(dspBox.isDspSignalSelected());
		if (dspBox.isDspSignalSelected()) {
			dspSignalNameField.setText(dspBox.getSelectedDspSignalName());
		}
		dspSignalNameField.setBounds(29, 261, 297, 28);
		add(dspSignalNameField);
		dspSignalNameField.setColumns(10);
		dspSignalNameField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Selecting all text on focus lets a new name replace the old one with a single
				// typed entry.
				dspSignalNameField.selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});

		// A JTextField fires its action listeners on Enter, so Enter behaves exactly like "Apply".
		dspSignalNameField.addActionListener(nameChangeListener);
		
		dspSignalNameField.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// By the key's release the field holds the typed character, so this compares the
				// text as it is after the keystroke.
				applyButton.setEnabled(dspBox.isDspSignalSelected()
						&& !dspBox.getSelectedDspSignalName().equals(
								dspSignalNameField.getText()));
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}
		});
		
		JLabel lblDspSignalName = new JLabel("DSP Signal Name:");
		lblDspSignalName.setBounds(39, 240, 128, 16);
		add(lblDspSignalName);

		applyButton.setBounds(338, 262, 80, 29);
		// Same rule as in keyReleased. The field was just filled with the selected name, so this
		// starts out false whenever a signal is selected.
		applyButton.setEnabled(dspBox.isDspSignalSelected()
				&& !dspBox.getSelectedDspSignalName().equals(dspSignalNameField.getText()));
		applyButton.addActionListener(nameChangeListener);
		add(applyButton);

		dialog.setBounds(30, 30, 455, 369);
		dialog.setTitle("DSP Signal Creator");
		// Closing the window and "Finish" both dispose the dialog; the box keeps every change
		// already made.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		finishButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		// JDialog(Frame) is non-modal, so the constructor returns while the dialog stays open.
		dialog.setVisible(true);
	}
}
