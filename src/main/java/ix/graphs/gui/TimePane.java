/*
 * Builds the playback control panel for a Timing clock and a VisualizerDisplay: a time-range
 * editor, refresh-rate and scroll-speed sliders, a pause toggle and a history scroll bar. User
 * input goes straight to Timing or the display through listeners. The pane also registers itself
 * with both, so their events return through receiveTimingEvent and receiveVisualizerDisplayEvent,
 * which re-read state in refresh and refreshHistoryBar. Those two methods move onto the Swing
 * event thread before touching components. Times are System.nanoTime-scale nanoseconds, and the
 * scroll bar maps the span from getInitTime to now onto 0..1000000.
 */
package ix.graphs.gui;

import ix.graphs.visualizer.Timing;
import ix.graphs.visualizer.Timing.TimingEvent;
import ix.graphs.visualizer.Timing.TimingListener;
import ix.graphs.visualizer.VisualizerDisplay;
import ix.graphs.visualizer.VisualizerDisplay.VisualizerDisplayEvent;
import ix.graphs.visualizer.VisualizerDisplay.VisualizerDisplayListener;

import java.awt.Adjustable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.concurrent.TimeUnit;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TimePane
extends JPanel
implements TimingListener, VisualizerDisplayListener {
	
	private static final long serialVersionUID = 1L;
	private JTextField hoursText;
	private JTextField minText;
	private JTextField secText;
	private final JButton btnPause;
	private final Timing time;
	/**
	 * Kept in a field so refreshHistoryBarInEventDispatchThread can detach and reattach this exact
	 * instance while it moves the bar itself.
	 */
	private final AdjustmentListener adjList;
	private final JScrollBar scrollBar;
	private final ScrollSpeedSlider scrollSpeedSlider;
	private final VisualizerDisplay display;
	private final JSlider refreshRateSlider;
	/**
	 * Rewritten on every history refresh with the total elapsed time.
	 */
	private final JLabel minimumTimeLabel;
	
	public TimePane(VisualizerDisplay display, Timing time) {
		super();
		// With a null layout every child, here and in createTimePane, sits at the pixel bounds
		// given to setBounds, so moving a control means editing its numbers.
		setLayout(null);
		this.time = time;
		// Registering here routes Timing events to receiveTimingEvent for the life of the pane.
		this.time.addListener(this);
		this.display = display;
		this.display.addListener(this);
		add(createTimePane());
		
		
		this.btnPause = new JButton();
		// The initial label mirrors the pause state; the click handler only toggles Timing, and
		// refreshInEventDispatchThread rewrites the text from isPaused().
		this.btnPause.setText(this.time.isPaused() ? "Resume" : "Pause");
		this.btnPause.setBounds(24, 393, 219, 37);
		this.btnPause.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				time.setPaused(!time.isPaused());
			}
		});
		this.add(this.btnPause);
		
		JLabel lblRefreshRate = new JLabel("Refresh Rate");
		lblRefreshRate.setBounds(14, 169, 89, 14);
		add(lblRefreshRate);
		
		this.adjList = new AdjustmentListener() {
			
			@Override
			public void adjustmentValueChanged(AdjustmentEvent event) {
				// Map the scroll position (0..1000000) back onto the elapsed time span
				long curTime = System.nanoTime();
				long initTime = time.getInitTime();
				int value= event.getValue();
				// Example: a value of 500000 with 10 s elapsed since initTime sets the time to
				// initTime + 5 s. The product is computed in double, because in long it would
				// overflow after about 2.5 hours.
				long startTime = (long) ((double) value*(curTime-initTime)/1000000L) + initTime;
				time.setTime(startTime);
			}
			
		};
		
		this.scrollBar = new JScrollBar();
		scrollBar.setBounds( 6, 251, 287, 23);
		scrollBar.setOrientation(Adjustable.HORIZONTAL);
		scrollBar.addAdjustmentListener(this.adjList);
		add(scrollBar);
		
		JLabel lblPlayback = new JLabel("Playback");
		lblPlayback.setBounds(4, 143, 85, 14);
		add(lblPlayback);
		
		JSeparator separator = new JSeparator();
		separator.setBounds(69, 145, 192, 12);
		add(separator);
		
		JLabel lblHistory = new JLabel("History");
		lblHistory.setBounds(14, 233, 89, 16);
		add(lblHistory);
		
		scrollSpeedSlider = new ScrollSpeedSlider();
		scrollSpeedSlider.setBounds(0, 330, 301, 48);
		// The value is set before the change listener is added, so initialising the slider does
		// not call setScrollSpeed.
		scrollSpeedSlider.setValue(time.getScrollSpeed());
		scrollSpeedSlider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				time.setScrollSpeed(scrollSpeedSlider.getValue());
			}			
		});
		add(scrollSpeedSlider);

		JLabel lblAdjustment = new JLabel("Scroll Speed");
		lblAdjustment.setBounds(14, 311, 154, 16);
		add(lblAdjustment);
		
		// The slider takes min 1, max 60 and the display rate truncated to int; a rate outside
		// 1..60 makes this constructor throw IllegalArgumentException. Major spacing 59 puts
		// labels only at 1 and 60, and snapping to the minor spacing of 1 keeps every whole value.
		this.refreshRateSlider = new JSlider(1, 60, (int)display.getRefreshRate());
		this.refreshRateSlider.setBounds(14, 184, 242, 47);
		this.refreshRateSlider.setMinorTickSpacing(1);
		this.refreshRateSlider.setMajorTickSpacing(59);
		this.refreshRateSlider.setPaintTicks(true);
		this.refreshRateSlider.setSnapToTicks(true);
		this.refreshRateSlider.setPaintLabels(true);
		this.refreshRateSlider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// JSlider fires only on a real value change, so refreshInEventDispatchThread
				// setting the same rate back does not call setRefreshRate again.
				display.setRefreshRate(refreshRateSlider.getValue());
			}
		});
		add(this.refreshRateSlider);
		
		this.minimumTimeLabel = new JLabel("00:00");
		this.minimumTimeLabel.setBounds(6, 273, 117, 16);
		add(minimumTimeLabel);
		
		JLabel maximumTimeLabel = new JLabel("00:00");
		maximumTimeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		maximumTimeLabel.setBounds(232, 273, 61, 16);
		add(maximumTimeLabel);
	}

	/**
	 * Builds the sub-panel for the displayed time range: plus and minus buttons step Timing's
	 * range, three fields show it split into hours, minutes and seconds, and Apply writes the
	 * fields back as one nanosecond total.
	 */
	private JPanel createTimePane() {
		JPanel timePane = new JPanel();
		timePane.setBounds(0, 11, 281, 121);
		
		JButton increaseTimeButton = new JButton("+");
		increaseTimeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				time.increaseTimeRange();
			}
			
		});
		timePane.setLayout(null);
		
		increaseTimeButton.setBounds(20, 47, 54, 23);
		timePane.add(increaseTimeButton);
		
		JButton decreaseTimeButton = new JButton("-");
		decreaseTimeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				time.decreaseTimeRange();
			}
		});
		decreaseTimeButton.setBounds(20, 81, 54, 23);
		timePane.add(decreaseTimeButton);
		
		JLabel lblHours = new JLabel("Hours:");
		lblHours.setBounds(93, 43, 62, 14);
		timePane.add(lblHours);
		
		JLabel lblMinutes = new JLabel("Minutes:");
		lblMinutes.setBounds(93, 71, 62, 14);
		timePane.add(lblMinutes);
		
		JLabel lblSeconds = new JLabel("Seconds:");
		lblSeconds.setBounds(93, 99, 62, 14);
		timePane.add(lblSeconds);
		
		// Integer division splits the nanoseconds and drops any sub-second rest: 5,430,000,000,000
		// ns gives 1 hour, the 1,830,000,000,000 left gives 30 minutes, and the 30,000,000,000
		// left gives 30 seconds.
		long timeRange = time.getTimeRange();
		long hours = (timeRange)/(3600L*1000*1000*1000);
		long minutes = (timeRange-hours*3600L*1000*1000*1000)/(60*1000*1000*1000L);
		long seconds =(timeRange-hours*3600L*1000*1000*1000-minutes*60*1000*1000*1000L)/(1000*1000*1000L);
		
		
		hoursText = new JTextField();
		hoursText.setBounds(156, 37, 43, 20);
		hoursText.setText(Long.toString(hours));
		// Selecting all on focus lets typing replace the old number instead of appending to it.
		hoursText.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				hoursText.selectAll();
				
			}

			@Override
			public void focusLost(FocusEvent e) {
				
			}
			
		});
		timePane.add(hoursText);
		hoursText.setColumns(10);
		
		minText = new JTextField();
		minText.setColumns(10);
		minText.setBounds(156, 65, 43, 20);
		minText.setText(Long.toString(minutes));
		minText.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				minText.selectAll();				
			}

			@Override
			public void focusLost(FocusEvent e) {
				
			}
			
		});
		timePane.add(minText);
		
		secText = new JTextField();
		secText.setColumns(10);
		secText.setBounds(156, 93, 43, 20);
		secText.setText(Long.toString(seconds));
		secText.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				secText.selectAll();				
			}

			@Override
			public void focusLost(FocusEvent e) {
				
			}
			
		});
		timePane.add(secText);
		
		JButton setTimeButton = new JButton("Apply");
		setTimeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Long.parseLong throws NumberFormatException on empty or non-numeric text, so
				// setTimeRange is not reached and the range stays as it was.
				long hours=Long.parseLong(hoursText.getText());
				long minutes=Long.parseLong(minText.getText());
				long seconds=Long.parseLong(secText.getText());
				// This reverses the split: 1 h, 30 min, 30 s gives 3,600,000,000,000 +
				// 1,800,000,000,000 + 30,000,000,000 = 5,430,000,000,000 ns. Values above 59 are
				// summed as given, so 90 minutes equals 1 h 30 min.
				long timeRange = hours*3600L*1000*1000*1000+minutes*60*1000*1000*1000L+seconds*1000*1000*1000L;
				time.setTimeRange(timeRange);
			}
		});
		setTimeButton.setBounds(204, 91, 70, 23);
		timePane.add(setTimeButton);
		
		JLabel lblAdjustTimeRange = new JLabel("Time Range Displayed");
		lblAdjustTimeRange.setBounds(5, 11, 158, 14);
		timePane.add(lblAdjustTimeRange);
		
		JSeparator separator = new JSeparator();
		separator.setBounds(153, 12, 105, 16);
		timePane.add(separator);
		return timePane;
	}

	/**
	 * Callable from any thread: components are changed only on the event dispatch thread, so a
	 * call from another thread queues the work with invokeLater and returns at once.
	 */
	public void refresh() {
		if(SwingUtilities.isEventDispatchThread()) {
			refreshInEventDispatchThread();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					refreshInEventDispatchThread();		
				}
			});
		}
		// This runs after the branch above on either path; off the event thread both updates are
		// queued, the controls first and the bar second.
		refreshHistoryBar();
	}
	
	public void refreshHistoryBar() {
		if(SwingUtilities.isEventDispatchThread()) {
			refreshHistoryBarInEventDispatchThread();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					refreshHistoryBarInEventDispatchThread();		
				}
			});
		}
	}
	
	private void refreshHistoryBarInEventDispatchThread() {
		long startTime = time.getTime();
		long initTime = time.getInitTime();
		long curTime = System.nanoTime();
		long timeRange = time.getTimeRange();
		
		// The scroll bar spans 0..1000000 over the time elapsed since the start
		int value = (int) Math.min(1e6*(startTime-initTime)/(curTime-initTime),1e6);
		BoundedRangeModel rangeModel = scrollBar.getModel();
		
		// The extent is the displayed range on the same scale: a 10 s range after 20 s elapsed
		// gives 500000.
		int extent = (int) (1e6*((double)timeRange/(curTime-initTime)));
		// Detaching adjList keeps this move from firing adjustmentValueChanged, which would call
		// time.setTime and turn a display refresh into a time change.
		scrollBar.removeAdjustmentListener(adjList);
		rangeModel.setRangeProperties(value, -extent, 0, 1000000, false);
		scrollBar.addAdjustmentListener(adjList);
		this.minimumTimeLabel.setText(String.format("-%d:%02d", this.time.getTotalElapsedTime(TimeUnit.MINUTES), this.time.getTotalElapsedTime(TimeUnit.SECONDS)));
	}
	
	/**
	 * Re-reads every control from Timing and the display; the time fields are split as in
	 * createTimePane and overwrite any text typed but not yet applied.
	 */
	private void refreshInEventDispatchThread() {
		this.btnPause.setText(this.time.isPaused() ? "Resume" : "Pause");
		refreshRateSlider.setValue((int)display.getRefreshRate());
		long timeRange = time.getTimeRange();
		long hours = (timeRange)/(3600L*1000*1000*1000);
		long minutes = (timeRange-hours*3600L*1000*1000*1000)/(60*1000*1000*1000L);
		long seconds =(timeRange-hours*3600L*1000*1000*1000-minutes*60*1000*1000*1000L)/(1000*1000*1000L);
		
		hoursText.setText(Long.toString(hours));
		minText.setText(Long.toString(minutes));
		secText.setText(Long.toString(seconds));
		scrollSpeedSlider.setValue(time.getScrollSpeed());
	}
	
	/**
	 * UPDATE and UPDATE_PAUSE run the full refresh, which ends by refreshing the history bar;
	 * UPDATE_HISTORY redraws only the bar.
	 */
	@Override
	public void receiveTimingEvent(TimingEvent e) {
		switch(e) {
		case UPDATE:
			refresh();
			break;
		case UPDATE_HISTORY:
			refreshHistoryBar();
			break;
		case UPDATE_PAUSE:
			refresh();
		default:
			break;
		
		
		}
	}

	/**
	 * Only a frame-rate change is handled; the full refresh moves the refresh-rate slider to the
	 * display's new value.
	 */
	@Override
	public void receiveVisualizerDisplayEvent(VisualizerDisplayEvent e) {
		switch(e) {
		case UPDATE_FRAMERATE:
			refresh();
			break;
		default:
			break;
		}
	}
}
