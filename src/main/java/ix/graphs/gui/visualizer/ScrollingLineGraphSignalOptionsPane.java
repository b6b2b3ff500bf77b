/*
 * Builds a fixed-layout control panel with two option tables, one for individual signals and one
 * for signal groups, plus buttons to create, edit and remove groups. The visualizer owns the
 * selected-group state: picking a row in the group table passes that row index to it, and the edit
 * and remove buttons act on whatever group it reports as selected. The create and edit buttons
 * open a modal dialog holding a NewSignalGroupPane. refresh may be called from any thread and
 * reruns on the Swing event thread, where it reloads both tables, restores the group selection and
 * re-enables the edit and remove buttons from the visualizer's state.
 */
package ix.graphs.gui.visualizer;

import ix.graphs.SignalVisualizerApp;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.signal.options.SignalOption;
import ix.graphs.visualizer.AbstractVisualizer;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ScrollingLineGraphSignalOptionsPane extends JPanel
{
	private static final long serialVersionUID = 1L;
	private final SignalOptionsTablePane<Signal> signalOptionsTable;
	private final SignalOptionsTablePane<SignalIdGroups.SignalGroup> signalGroupOptionsTable;
	private final JButton editGroupButton;
	private final JButton removeGroupButton;
	/**
	 * The constructor's listeners capture the parameter of the same name, while
	 * refreshInEventDispatchThread reads this field.
	 */
	private AbstractVisualizer vis;
	
	public ScrollingLineGraphSignalOptionsPane(final AbstractVisualizer vis, List<SignalOption<Signal>> signalOptions, List<Signal> signals, List<SignalOption<SignalIdGroups.SignalGroup>> groupOptions, List<SignalIdGroups.SignalGroup> groups)
	{
		setLayout(null);
		this.vis = vis;

		// Create the tables
		signalOptionsTable = new SignalOptionsTablePane<Signal>(signalOptions, signals);
		signalOptionsTable.setBounds(0, 20, SignalVisualizerApp.controlPaneWidth-25, 273);
		this.add(signalOptionsTable);
		
		signalGroupOptionsTable = new SignalOptionsTablePane<SignalIdGroups.SignalGroup>(groupOptions, groups);
		// getSelectedRow gives -1 when no row is selected, and that value is passed to the
		// visualizer unchanged.
		signalGroupOptionsTable.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				vis.setSelectedSignalGroupIndex(signalGroupOptionsTable.getSelectedRow());
			}
		});
		signalGroupOptionsTable.setBounds(0, 330, SignalVisualizerApp.controlPaneWidth-25, 135);
		this.add(signalGroupOptionsTable);
		
		// Signal Options Label and Separator
		{
			JLabel lblSignalOptions = new JLabel("Signal Options");
			lblSignalOptions.setBounds(6, 0, 118, 16);
			this.add(lblSignalOptions);
			
			JSeparator separator = new JSeparator();
			separator.setBounds(116, 4, 158, 16);
			this.add(separator);
		}
		
		// Signal Group Options Label and Separator
		{
			JLabel lblSignalGroupOptions = new JLabel("Signal Group Options");
			lblSignalGroupOptions.setBounds(6, 310, 141, 16);
			this.add(lblSignalGroupOptions);
			
			JSeparator groupSeparator = new JSeparator();
			groupSeparator.setBounds(157, 314, 118, 12);
			this.add(groupSeparator);
		}

		JButton createGroupButton = new JButton("Create...");
		createGroupButton.setBounds(199, 474, 96, 29);
		createGroupButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JDialog dialog = new JDialog(SignalVisualizerApp.mainFrame, "New Signal Group");
				NewSignalGroupPane groupPane = new NewSignalGroupPane(dialog, vis);
				dialog.getContentPane().add(groupPane);
				// setVisible(true) on an application-modal dialog does not return until the dialog
				// is closed, so the button handler blocks while the group is being created.
				dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				// The dialog is sized from the pane's current width and height, so
				// NewSignalGroupPane must have set its own size in its constructor; otherwise both
				// read as 0.
				dialog.setBounds(50, 50, groupPane.getWidth(), groupPane.getHeight() + 15);
				dialog.setVisible(true);
			}
		});
		this.add(createGroupButton);

		editGroupButton = new JButton("Edit...");
		// The enabled state is set only here and in refresh; the group selection listener does not
		// touch it, so these buttons keep their old state until refresh runs.
		editGroupButton.setEnabled(vis.isSignalGroupSelected());
		editGroupButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The group being edited is the visualizer's current selection, fetched when the
				// button is clicked.
				SignalIdGroups.SignalGroup group = vis.getSelectedSignalGroup();
				JDialog dialog = new JDialog(SignalVisualizerApp.mainFrame, "Edit Signal Group");
				NewSignalGroupPane groupPane = new NewSignalGroupPane(dialog, vis, group);
				dialog.getContentPane().add(groupPane);
				dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dialog.setBounds(50, 50, groupPane.getWidth(), groupPane.getHeight() + 15);
				dialog.setVisible(true);
			}
		});
		editGroupButton.setBounds(105, 474, 96, 29);
		this.add(editGroupButton);

		removeGroupButton = new JButton("Remove");
		removeGroupButton.setEnabled(vis.isSignalGroupSelected());
		removeGroupButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only the visualizer changes here; the group table shows the change after the
				// next refresh.
				vis.removeSelectedSignalGroup();
			}
		});
		removeGroupButton.setBounds(10, 474, 96, 29);
		this.add(removeGroupButton);
	}

	public void refresh()
	{
		if (SwingUtilities.isEventDispatchThread())
			refreshInEventDispatchThread();
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					refreshInEventDispatchThread();
				}
			});
		}
	}

	private void refreshInEventDispatchThread()
	{
		signalOptionsTable.refresh();
		
		// The index is saved before the table refresh because fireTableDataChanged clears the
		// JTable selection, which fires the selection listener and sets the visualizer's index to
		// -1. For example, with row 2 selected the index would drop to -1, and the two lines after
		// the refresh put 2 back in both places.
		int selectedRow = vis.getSelectedSignalGroupIndex();

		signalGroupOptionsTable.refresh();
		vis.setSelectedSignalGroupIndex(selectedRow);
		// A negative saved index is ignored here, so a table with no selection stays unselected.
		signalGroupOptionsTable.setSelectedRow(selectedRow);
		
		editGroupButton.setEnabled(vis.isSignalGroupSelected());
		removeGroupButton.setEnabled(vis.isSignalGroupSelected());
	}
}
