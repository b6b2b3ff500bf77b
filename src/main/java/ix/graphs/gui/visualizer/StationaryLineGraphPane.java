package ix.graphs.gui.visualizer;

import ix.graphs.SignalVisualizerApp;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.signal.options.SignalOption;
import ix.graphs.visualizer.visualizers.StationaryLineGraph;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Pane for controlling StationaryLineGraph settings
 * */
public class StationaryLineGraphPane extends JPanel implements StationaryLineGraph.StationaryLineGraphListener {
	private static final long serialVersionUID = 1L;
	private final StationaryLineGraphSignalOptionsPane signalOptionsPane;
	private final StationaryLineGraphTimePane timePane;
	private final StationaryLineGraphSettingsPane settingsPane;
	
	/**
	 * Create a new StationaryLineGraphPane
	 * @param vis StationaryLineGraph visualizer to control
	 * */
	public StationaryLineGraphPane(StationaryLineGraph vis){
		
		//get the signal group options and available signal groups from the visualizer
		List<SignalOption<SignalIdGroups.SignalGroup>> groupOptions = vis.getSignalGroupOptions();
		List<SignalIdGroups.SignalGroup> groups = vis.getAvailableSignalGroups();
		
		// Absolute layout: the tabbed pane is placed only by its bounds, at the control pane width
		// and a fixed 800 px height.
		setLayout(null);
		
		//Create sub panes and put them into a tabbed pane
		signalOptionsPane = new StationaryLineGraphSignalOptionsPane(vis, groupOptions, groups);
		timePane = new StationaryLineGraphTimePane(vis);
		settingsPane = new StationaryLineGraphSettingsPane(vis);
		
		JTabbedPane tabPane = new JTabbedPane();
		tabPane.setBounds(0, 0, SignalVisualizerApp.controlPaneWidth, 800);
		// The tab order shown to the user comes from these addTab calls, not from the order the
		// sub panes were built.
		tabPane.addTab("Signals", signalOptionsPane);
		tabPane.addTab("Settings", settingsPane);
		tabPane.addTab("Time", timePane);
		add(tabPane);
		
		//register as listener
		vis.addListener(this);
	}

	/** {@inheritDoc} */
	@Override
	public void receiveStationaryLineGraphEvent(StationaryLineGraph.StationaryLineGraphEvent event) {
		//refresh components based on event type
		switch(event){
		// Each event refreshes only the sub pane showing that data. UPDATE_TIME and
		// UPDATE_HISTORY_TIME both go to the time pane but refresh different parts of it.
		case SETTINGS_CHANGE:
			settingsPane.refresh();
			break;
		case UPDATE_TIME:
			timePane.refresh();
			break;
		case UPDATE_HISTORY_TIME:
			timePane.refreshHistoryBar();
			break;
		case UPDATE_SIGNAL_OPTIONS:
			signalOptionsPane.refresh();
			break;
		default:
			//nothing to change
			break;
		}
	}
}
