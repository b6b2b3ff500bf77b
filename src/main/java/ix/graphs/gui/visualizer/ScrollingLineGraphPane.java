/*
 * Control panel for a ScrollingLineGraph: it pulls the signal and group options and the available
 * signals and groups from the visualizer, builds Signals, Settings and Time sub-panes around it,
 * and shows them as tabs. It registers itself as the visualizer's listener and routes each change
 * event to the one sub-pane that shows that state.
 */
package ix.graphs.gui.visualizer;

import ix.graphs.SignalVisualizerApp;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.signal.options.SignalOption;
import ix.graphs.visualizer.visualizers.ScrollingLineGraph;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This is the main pane for the ScrollingLineGraph visualizer.
 * It builds up the three core sub-panes and handles events from
 * the ScrollingLineGraph
 */
public class ScrollingLineGraphPane extends JPanel implements
		ScrollingLineGraph.ScrollingLineGraphEventListener {

	private static final long serialVersionUID = 1L;
	private final ScrollingLineGraphSignalOptionsPane signalOptionsPane;
	private final ScrollingLineGraphTimePane timePane;
	private final ScrollingLineGraphSettingsPane settingsPane;

	public ScrollingLineGraphPane(ScrollingLineGraph vis) {
		List<SignalOption<Signal>> signalOptions = vis.getSignalOptions();
		List<SignalOption<SignalIdGroups.SignalGroup>> groupOptions = vis
				.getSignalGroupOptions();
		List<Signal> signals = vis.getAvailableSignals();
		List<SignalIdGroups.SignalGroup> groups = vis.getAvailableSignalGroups();

		setLayout(null);
		signalOptionsPane = new ScrollingLineGraphSignalOptionsPane(vis,
				signalOptions, signals, groupOptions, groups);
		timePane = new ScrollingLineGraphTimePane(vis);
		settingsPane = new ScrollingLineGraphSettingsPane(vis);

		// Registered only after all three panes are assigned, so an event handled by the switch
		// below finds each pane already built.
		vis.addListener(this);
		JTabbedPane tabPane = new JTabbedPane();
		tabPane.setBounds(0, 0, SignalVisualizerApp.controlPaneWidth, 550);
		tabPane.addTab("Signals", signalOptionsPane);
		tabPane.addTab("Settings", settingsPane);
		tabPane.addTab("Time", timePane);
		add(tabPane);
	}

	@Override
	public void receiveScrollingLineGraphEvent(ScrollingLineGraph.ScrollingLineGraphEvent e) {
		switch (e) {
		case SIGNALS_CHANGE:
			signalOptionsPane.refresh();
			break;
		case TIME_HISTORY_CHANGE:
			// History changes redraw just the history bar; a full TIME_CHANGE refresh of the time
			// pane is a separate case.
			timePane.refreshHistoryBar();
			break;
		case TIME_CHANGE:
			timePane.refresh();
			break;
		case SETTINGS_CHANGE:
			settingsPane.refresh();
			break;
		// Any other event value is ignored.
		default:
			break;
		}
	}

}
