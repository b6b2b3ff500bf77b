/*
 * Lists the available visualizer kinds, each giving a display name, a description and a factory
 * that builds its visualizer from the shared cache, annotations, signal groups and master timing.
 * getTypeFromName maps a display name back to its constant.
 */
package ix.graphs.visualizer;

import ix.graphs.marker.Marking;
import ix.graphs.signal.SignalCache;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.visualizer.visualizers.ScrollingLineGraph;
import ix.graphs.visualizer.visualizers.StationaryLineGraph;

import java.util.List;

public enum VisType {
	
	SCROLLING_LING_GRAPH{
		@Override
		public String visName() {
			return "Scrolling Line Graph";
		}
		
		// Each call creates a new visualizer wired to the given shared objects.
		@Override
		public AbstractVisualizer newInstance(SignalCache cache, List<Marking> annotations, SignalIdGroups groups, Timing masterTime) {
			return new ScrollingLineGraph(cache, annotations, groups, masterTime);
		}
		
		@Override
		public String description() {
			return "Displays signals as a function of time.  Each signal "
					+ "is displayed as a continuous line graph scrolling from right to left.  "
					+ "A specified time range is displayed showing "
					+ "all signal samples within that range.";
		}
	},
	STATIONARY_LINE_GRAPH{
		@Override
		public String visName() {
			return "Stationary Line Graph";
		}
		
		@Override
		public AbstractVisualizer newInstance(SignalCache cache, List<Marking> annotations, SignalIdGroups groups, Timing masterTime) {
			return new StationaryLineGraph(cache, annotations, groups, masterTime);
		}
		
		@Override
		public String description() {
			return "Displays signals as a function of frequency.";
		}
	};
	
	abstract public String visName();
	
	abstract public AbstractVisualizer newInstance(SignalCache cache, List<Marking> annotations, SignalIdGroups groups, Timing masterTime);
	
	abstract public String description();
	
	/**
	 * Linear search on the exact display name, e.g. "Stationary Line Graph" gives
	 * STATIONARY_LINE_GRAPH; an unknown or null name gives null.
	 */
	public static VisType getTypeFromName(String name) {
		for(VisType type : VisType.values()) {
			if(type.visName().equals(name)) {
				return type;
			}
		}
		
		return null;
	}
}
