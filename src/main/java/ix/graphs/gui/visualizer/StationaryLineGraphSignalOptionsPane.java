package ix.graphs.gui.visualizer;

import ix.graphs.SignalVisualizerApp;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.signal.options.SignalOption;
import ix.graphs.visualizer.visualizers.StationaryLineGraph;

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

/**
 * Pane for managing signal group options for a StationaryLineGraph
 * */
public class StationaryLineGraphSignalOptionsPane extends JPanel {
	private static final long serialVersionUID = 1L;
	private final SignalOptionsTablePane<SignalIdGroups.SignalGroup> signalGroupOptionsTable;
	private final JButton editGroupButton;
	private final JButton removeGroupButton;
	private StationaryLineGraph vis;
	
	/**
	 * Create a new StationaryLineGraphSignalOptionsPane
	 * and fill the component tables based on the given data
	 * @param vis visualizer to control
	 * @param groupOptions signal group options to set up in the table
	 * @param groups available signal groups to select from
	 * */
	public StationaryLineGraphSignalOptionsPane(final StationaryLineGraph vis, List<SignalOption<SignalIdGroups.SignalGroup>> groupOptions, List<SignalIdGroups.SignalGroup> groups){
		// Absolute layout. The table is 25 px narrower than the control pane so it fits inside the
		// tab.
		setLayout(null);
		this.vis = vis;
		
		//Create a table to display signal group options
		signalGroupOptionsTable = new SignalOptionsTablePane<SignalIdGroups.SignalGroup>(groupOptions, groups);
		// Every selection change in the table is forwarded as the visualizer's selected group
		// index.
		signalGroupOptionsTable.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				//inform visualizer of selection change
				vis.setSelectedSignalGroupIndex(signalGroupOptionsTable.getSelectedRow());
			}
		});
		
		signalGroupOptionsTable.setBounds(0,25,SignalVisualizerApp.controlPaneWidth - 25, 200);
		add(signalGroupOptionsTable);
		
		JLabel lblSignalGroupOptions = new JLabel("FFT Signal Options");
		lblSignalGroupOptions.setBounds(6, 5, 141, 16);
		add(lblSignalGroupOptions);
		
		JSeparator separator_1 = new JSeparator();
		separator_1.setBounds(157, 9, 118, 12);
		add(separator_1);
		
		JButton createGroupButton = new JButton("Create...");
		createGroupButton.setBounds(199, 237, 96, 29);
		createGroupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//This creates a new modal dialog box for making a new signal group
				
				//create a new swing dialog displayed over the main frame
				JDialog dialog = new JDialog(SignalVisualizerApp.mainFrame, "New Signal Group");

				//create a panel for making a new group
				NewSignalGroupPane groupPane = new NewSignalGroupPane(dialog, vis);

				//set up dialog box by adding the panel, setting the modality type so no
				//other windows can be used until this dialog is dismissed, set the close
				//operation to dispose the dialog, set the size of the dialog to
				//the size of the panel, and finally show it.
				dialog.getContentPane().add(groupPane);
				// Application-modal, so setVisible(true) blocks until the dialog is disposed.
				dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dialog.setBounds(50, 50, groupPane.getWidth(), groupPane.getHeight() + 15);
				dialog.setVisible(true);
			}
		});
		add(createGroupButton);
		
		editGroupButton = new JButton("Edit...");
		// Edit and Remove start enabled only if the visualizer already has a group selected.
		// Refresh re-evaluates this.
		editGroupButton.setEnabled(vis.isSignalGroupSelected());
		editGroupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//get currently selected signal group
				SignalIdGroups.SignalGroup group = vis.getSelectedSignalGroup();
				
				//create a new swing dialog displayed over the main frame
				JDialog dialog = new JDialog(SignalVisualizerApp.mainFrame, "Edit Signal Group");

				//create a panel for editing the selected group
				NewSignalGroupPane groupPane = new NewSignalGroupPane(dialog, vis, group);

				//set up dialog box by adding the panel, setting the modality type so no
				//other windows can be used until this dialog is dismissed, set the close
				//operation to dispose the dialog, set the size of the dialog to
				//the size of the panel, and finally show it.
				dialog.getContentPane().add(groupPane);
				dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dialog.setBounds(50, 50, groupPane.getWidth(), groupPane.getHeight() + 15);
				dialog.setVisible(true);
			}
		});
		editGroupButton.setBounds(105, 237, 96, 29);
		add(editGroupButton);
		
		removeGroupButton = new JButton("Remove");
		removeGroupButton.setEnabled(vis.isSignalGroupSelected());
		removeGroupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//tell the visualizer to remove the currently selected signal group
				vis.removeSelectedSignalGroup();
			}
		});
		removeGroupButton.setBounds(10, 237, 96, 29);
		add(removeGroupButton);
		
	}
	
	/**
	 * This method is a wrapper for refreshInEventDispatchThread() to ensure safe access to Swing components.
	 * It can be called from any thread. The method that needs to be called inside the
	 * event dispatch thread is refreshInEventDispatchThread()
	 * @see #refreshInEventDispatchThread()
	 * */
	public void refresh(){
		// On the event dispatch thread this runs at once. From any other thread it is queued with
		// invokeLater.
		if(SwingUtilities.isEventDispatchThread()){
			//we are inside the event dispatch thread, run now
			refreshInEventDispatchThread();
		}else{
			//not inside the event dispatch thread, invoke later
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					refreshInEventDispatchThread();
				}				
			});
		}
	}
	
	/**
	 * Refresh all components on the pane
	 * */
	private void refreshInEventDispatchThread(){
		//get the row (signal group option) that is currently selected
		int selectedRow = vis.getSelectedSignalGroupIndex();
		
		//refresh the table of signal group options
		signalGroupOptionsTable.refresh();
		
		//re-select the row and update the buttons
		vis.setSelectedSignalGroupIndex(selectedRow);
		// The index was captured before the table refresh and is now applied to both the
		// visualizer and the table, so the two agree.
		signalGroupOptionsTable.setSelectedRow(selectedRow);
		// The buttons follow the visualizer's selection state after the re-select, not the state
		// from before the refresh.
		editGroupButton.setEnabled(vis.isSignalGroupSelected());
		removeGroupButton.setEnabled(vis.isSignalGroupSelected());
	}

}
