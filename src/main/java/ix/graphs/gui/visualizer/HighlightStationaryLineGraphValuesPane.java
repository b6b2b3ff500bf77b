/*
 * Dialog panel for choosing which signals a StationaryLineGraph highlights, one signal group at a
 * time. A combo box lists the graph's groups, and the table below shows the chosen group's signals
 * with a checkbox column and a name column. Ticking a box writes straight to the graph through
 * HighlightOption, so Finish only sends a closing event to the parent dialog.
 */
package ix.graphs.gui.visualizer;

import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.signal.options.NameSignalOption;
import ix.graphs.signal.options.OptionType;
import ix.graphs.signal.options.SignalOption;
import ix.graphs.visualizer.visualizers.StationaryLineGraph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class HighlightStationaryLineGraphValuesPane extends JPanel {
	private static final long serialVersionUID = 1L;

	public HighlightStationaryLineGraphValuesPane(final JDialog parent, final StationaryLineGraph vis) {
		setLayout(null);
		setBounds(0, 0, 400, 400);
		
		// The first group is shown at the start, so the graph must offer at least one group or
		// get(0) throws.
		final List<SignalIdGroups.SignalGroup> groups = vis.getAvailableSignalGroups();
		// One name column is reused in every table rebuild; only the checkbox column is made again
		// for each group.
		final NameSignalOption<Signal> nameOption = new NameSignalOption<Signal>();
		nameOption.setColumnWidth(200);
	
		final List<SignalOption<Signal>> options = new ArrayList<SignalOption<Signal>>(2);
		options.add(new HighlightOption(vis, groups.get(0)));
		options.add(nameOption);
		
		final SignalOptionsTablePane<Signal> signalTableScroll = new SignalOptionsTablePane<Signal>(options, groups.get(0).getChildren());
		signalTableScroll.setBounds(58, 65, 235, 208);
		add(signalTableScroll);

		final JComboBox<String> signalGroupCombo = new JComboBox<String>();
		for(SignalIdGroups.SignalGroup group : groups) {
			signalGroupCombo.addItem(group.getLabel());
		}
		signalGroupCombo.setBounds(60, 26, 233, 27);
		signalGroupCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String selectedGroupName = (String)signalGroupCombo.getSelectedItem();
				
				SignalIdGroups.SignalGroup selectedGroup = null;
				// Matches by label, and the last match wins when labels repeat. The rebuilt option
				// list binds the checkbox column to the newly chosen group before the table
				// refreshes.
				for(SignalIdGroups.SignalGroup group : groups) {
					if(group.getLabel().equals(selectedGroupName)) {
						selectedGroup = group;
					}
				}
				
				final List<SignalOption<Signal>> options = new ArrayList<SignalOption<Signal>>(2);
				options.add(new HighlightOption(vis, selectedGroup));
				options.add(nameOption);
				
				signalTableScroll.refresh(options, selectedGroup.getChildren());
			}
		});
		add(signalGroupCombo);
		
		JButton finishButton = new JButton("Finish");
		finishButton.setBounds(228, 285, 117, 29);
		finishButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				parent.dispatchEvent(new WindowEvent(parent, WindowEvent.WINDOW_CLOSING));
			}
		});
		add(finishButton);
	}
	
	/**
	 * Checkbox column with an empty header and width 50; get and set read and write the highlight
	 * flag of one signal within the group fixed when the option is built.
	 */
	private static class HighlightOption extends SignalOption<Signal> {
		private StationaryLineGraph graph;
		private SignalIdGroups.SignalGroup group;
		public HighlightOption(StationaryLineGraph graph, SignalIdGroups.SignalGroup group) {
			super(OptionType.CHECKBOX);
			this.graph = graph;
			this.group = group;
		}
		@Override
		public String name() { return ""; }
		@Override
		public Object get(Signal id) { return graph.isSignalHighlighted(group, id); }
		@Override
		public void set(Object value, Signal id) { graph.setSignalHighlighted(group, id, (Boolean)value); }
		@Override
		public int columnWidth() { return 50; }
	}
}
