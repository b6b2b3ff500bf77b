/*
 * Dialog panel that builds a new signal group or edits an existing one by moving signals between
 * two tables: available signals on the left, group members on the right. The button handlers
 * change the two backing lists in place, then call refresh() on the tables and reselect a row.
 * Selection listeners keep the move, add, remove and finish buttons enabled only when their action
 * applies. Finish passes the member list to the visualizer and then closes the parent dialog.
 */
package ix.graphs.gui.visualizer;

import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.signal.options.NameSignalOption;
import ix.graphs.signal.options.SignalOption;
import ix.graphs.visualizer.AbstractVisualizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NewSignalGroupPane extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Working lists: each button moves a signal from one list to the other or reorders
	 * groupSignals, and nothing reaches the visualizer until Finish.
	 */
	private List<Signal> availableSignals;
	private List<Signal> groupSignals;
	private JTextField groupNameField;
	
	public NewSignalGroupPane(final JDialog parent, final AbstractVisualizer vis) {
		// A null group puts the pane in create mode.
		this(parent, vis, null);
	}
	
	public NewSignalGroupPane(final JDialog parent, final AbstractVisualizer vis, final SignalIdGroups.SignalGroup group) {
		setLayout(null);
		setBounds(0, 0, 518, 445);
		
		List<SignalOption<Signal>> nameOption = new ArrayList<SignalOption<Signal>>(1);
		nameOption.add(new NameSignalOption());
		
		// Copied into a new list so moving signals out never changes the collection the visualizer
		// returned.
		availableSignals = new ArrayList<Signal>(vis.getAvailableSignals());
		groupSignals = new ArrayList<Signal>();
		
		if(group != null) {
			// Edit mode: each member of the existing group is removed from the available list (the
			// first equal element) and appended to groupSignals in the group's order.
			for(Signal id : group) {
				availableSignals.remove(id);
				groupSignals.add(id);
			}
		}
		
		final JButton moveSignalUpButton = new JButton("\u25B2");
		final JButton moveSignalDownButton = new JButton("\u25BC");
		final JButton addSignalButton = new JButton(">>");
		final JButton removeSignalButton = new JButton("<<");
		final JButton finishButton = new JButton("Finish");

		final SignalOptionsTablePane<Signal> availableSignalsTable = new SignalOptionsTablePane<Signal>(nameOption, availableSignals);
		availableSignalsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		availableSignalsTable.setBounds(24, 89, 167, 222);
		availableSignalsTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		availableSignalsTable.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if(!e.getValueIsAdjusting()) {
					addSignalButton.setEnabled(availableSignalsTable.getSelectedRow() >= 0);
					// Finish is recomputed on every settled selection change, so it stays disabled
					// while the group is empty.
					finishButton.setEnabled(!groupSignals.isEmpty());
				}
			}
		});
		
		final SignalOptionsTablePane<Signal> groupSignalsTable = new SignalOptionsTablePane<Signal>(nameOption, groupSignals);
		groupSignalsTable.setBounds(258, 89, 167, 222);
		groupSignalsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		groupSignalsTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		groupSignalsTable.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if(!e.getValueIsAdjusting()) {
					int index = groupSignalsTable.getSelectedRow();
					moveSignalUpButton.setEnabled(index > 0);
					// Up needs a row above and Down a row below: with 3 members, row 0 enables
					// only Down, row 2 only Up, and row 1 both.
					moveSignalDownButton.setEnabled(index >= 0 && index < groupSignals.size()-1);
					removeSignalButton.setEnabled(index >= 0);
					finishButton.setEnabled(!groupSignals.isEmpty());
				}
			}
		});
		
		add(availableSignalsTable);
		add(groupSignalsTable);
		
		// Initial enabled states follow the same rules as the selection listener, applied to the
		// row the new table reports as selected.
		int index = groupSignalsTable.getSelectedRow();
		moveSignalUpButton.setEnabled(index > 0);
		moveSignalUpButton.setBounds(437, 108, 53, 77);
		moveSignalUpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selectedRow = groupSignalsTable.getSelectedRow();
				// Swaps the selected signal with the one above and keeps it selected at its new
				// index, e.g. row 2 moves to row 1. Up is disabled at row 0, so selectedRow-1 is a
				// valid index.
				Signal swapped = groupSignals.get(selectedRow-1);
				groupSignals.set(selectedRow-1, groupSignals.get(selectedRow));
				groupSignals.set(selectedRow, swapped);
				
				groupSignalsTable.refresh();
				if(selectedRow >= 0) groupSignalsTable.setSelectedRow(Math.min(selectedRow-1, groupSignals.size() - 1));
			}
		});
		add(moveSignalUpButton);
		
		moveSignalDownButton.setEnabled(index >= 0 && index < groupSignals.size()-1);
		moveSignalDownButton.setBounds(437, 208, 53, 77);
		moveSignalDownButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selectedRow = groupSignalsTable.getSelectedRow();
				// Mirror of Up: swaps with the row below and follows the signal to selectedRow+1,
				// which is in range because Down is disabled on the last row.
				Signal swapped = groupSignals.get(selectedRow+1);
				groupSignals.set(selectedRow+1, groupSignals.get(selectedRow));
				groupSignals.set(selectedRow, swapped);
				
				groupSignalsTable.refresh();
				if(selectedRow >= 0) groupSignalsTable.setSelectedRow(Math.min(selectedRow+1, groupSignals.size() - 1));
			}
		});
		add(moveSignalDownButton);
		
		addSignalButton.setEnabled(availableSignalsTable.getSelectedRow() >= 0);
		addSignalButton.setBounds(193, 164, 63, 29);
		addSignalButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selectedRow = availableSignalsTable.getSelectedRow();
				// Moves the selected signal to the end of the group and selects it there. The
				// available table keeps its index, clamped to the shorter list: removing row 2 of
				// 3 leaves 2 rows and selects row 1.
				Signal id = availableSignals.remove(selectedRow);
				groupSignals.add(id);
				
				availableSignalsTable.refresh();
				groupSignalsTable.refresh();
				
				availableSignalsTable.setSelectedRow(Math.min(selectedRow, availableSignals.size()-1));
				groupSignalsTable.setSelectedRow(groupSignals.size() - 1);
			}
		});
		add(addSignalButton);
		
		removeSignalButton.setEnabled(index >= 0);
		removeSignalButton.setBounds(193, 202, 63, 29);
		removeSignalButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selectedRow = groupSignalsTable.getSelectedRow();
				// Returns the selected member to the end of the available list and selects it
				// there; the group table keeps its index, clamped to its new size.
				Signal id = groupSignals.remove(selectedRow);
				availableSignals.add(id);
				
				availableSignalsTable.refresh();
				groupSignalsTable.refresh();
				
				groupSignalsTable.setSelectedRow(Math.min(selectedRow, groupSignals.size()-1));
				availableSignalsTable.setSelectedRow(availableSignals.size() - 1);
			}
		});
		add(removeSignalButton);
		
		groupNameField = new JTextField();
		// Edit mode starts with the group's label and create mode with a default name. focusGained
		// selects all of it, so typing replaces it.
		groupNameField.setText(group == null ? "New Signal Group" : group.getLabel());
		groupNameField.setBounds(24, 353, 401, 28);
		groupNameField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				groupNameField.selectAll();
			}
			@Override
			public void focusLost(FocusEvent e) {}
		});
		add(groupNameField);
		groupNameField.setColumns(10);
		
		JLabel lblGroupName = new JLabel("Group Name:");
		lblGroupName.setBounds(24, 336, 112, 16);
		add(lblGroupName);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setBounds(392, 402, 117, 29);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				parent.dispatchEvent(new WindowEvent(parent, WindowEvent.WINDOW_CLOSING));
			}
		});
		add(cancelButton);
		
		// Starts disabled for a new, empty group and enabled when editing a group that already has
		// members.
		finishButton.setEnabled(!groupSignals.isEmpty());
		finishButton.setBounds(263, 402, 117, 29);
		finishButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Create mode passes the typed name and the members. Edit mode passes the existing
				// group and the new member order, and the name field's text is not passed.
				if(group == null) {
					vis.addSignalIdGroup(groupNameField.getText(), groupSignals);
				} else {
					vis.editSignalIdGroup(group, groupSignals);
				}
				parent.dispatchEvent(new WindowEvent(parent, WindowEvent.WINDOW_CLOSING));
			}
		});
		add(finishButton);
		
		JLabel lblInstructions = new JLabel("<html>Create a group by moving available signals over to the new group and ordering the signals within the group as desired.</html>");
		lblInstructions.setBounds(24, 6, 466, 43);
		add(lblInstructions);
		
		JLabel lblAvailableSignals = new JLabel("Available Signals");
		lblAvailableSignals.setBounds(24, 72, 167, 16);
		add(lblAvailableSignals);
		
		JLabel lblGroupSignals = new JLabel("Group Signals");
		lblGroupSignals.setBounds(258, 72, 167, 16);
		add(lblGroupSignals);
	}
}
