/*
 * Provides the time controls for a scrolling line graph: an override-master-time checkbox, a
 * time-range editor in hours, minutes and seconds, a pause button, a history scroll bar and a
 * scroll speed slider. Every control except the checkbox is enabled only while the graph overrides
 * master time. Control events write straight to the ScrollingLineGraph, and refresh and
 * refreshHistoryBar read its state back onto the controls on the event dispatch thread. The
 * history bar maps a fixed range of 0 to 1,000,000 onto the nanoseconds between the graph's init
 * time and now, so the same bar position stands for a later time as the clock advances;
 * refreshHistoryBar must be called to keep it in step.
 */
package ix.graphs.gui.visualizer;

import ix.graphs.gui.ScrollSpeedSlider;
import ix.graphs.visualizer.visualizers.ScrollingLineGraph;

import java.awt.Adjustable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScrollingLineGraphTimePane extends JPanel
{
	private static final long serialVersionUID = 1L;
	private JTextField hoursText;
	private JTextField minText;
	private JTextField secText;
	private final JButton btnPause;
	private final ScrollingLineGraph vis;
	/**
	 * This is kept as a field so refreshHistoryBarInEventDispatchThread can detach it while
	 * setting the bar programmatically.
	 */
	private final AdjustmentListener adjList;
	private final JScrollBar scrollBar;
	private final ScrollSpeedSlider scrollSpeedSlider;
	private final JCheckBox overrideMasterCheckBox;
	private JButton setTimeButton;
	private JButton increaseTimeButton;
	private JButton decreaseTimeButton;

	public ScrollingLineGraphTimePane(final ScrollingLineGraph vis)
	{
		setLayout(null);
		
		this.vis = vis;

		JPanel timePane = createTimePane(vis);
		
		add(timePane);
		
		btnPause = new JButton();
		btnPause.setEnabled(vis.isOverridingMasterTime());
		btnPause.setText(vis.isPaused() ? "Resume" : "Pause");
		btnPause.setBounds(48, 356, 219, 37);
		btnPause.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// This only toggles the graph; the button text changes to Resume or Pause on the
				// next refresh.
				vis.setPaused(!vis.isPaused());
			}
		});
		this.add(btnPause);

		adjList = new AdjustmentListener()
		{
			@Override
			public void adjustmentValueChanged(AdjustmentEvent event)
			{
				long curTime = System.nanoTime();
				long initTime = vis.getInitTime();
				int value = event.getValue();
				// The scroll bar value is in millionths of the time elapsed since initTime. For
				// example, 10 s elapsed (10,000,000,000 ns) and value 500000 give startTime =
				// initTime + 5,000,000,000. The product is in double, as in long it would overflow.
				long startTime = (long) ((double) value * (curTime - initTime) / 1000000L) + initTime;
				vis.setStartTime(startTime);
			}
		};
		
		// Until refreshHistoryBar first runs, the bar keeps the JScrollBar default model, whose
		// maximum is 100 rather than 1,000,000, so early drags map to start times very close to
		// initTime.
		scrollBar = new JScrollBar();
		scrollBar.setEnabled(vis.isOverridingMasterTime());
		scrollBar.setBounds(6, 218, 288, 23);
		scrollBar.setOrientation(Adjustable.HORIZONTAL);
		scrollBar.addAdjustmentListener(adjList);
		add(scrollBar);
		
		JLabel lblPlayback = new JLabel("Playback");
		lblPlayback.setBounds(23, 169, 85, 14);
		add(lblPlayback);
		
		JSeparator separator = new JSeparator();
		separator.setBounds(88, 171, 192, 12);
		add(separator);
		
		JLabel lblHistory = new JLabel("History");
		lblHistory.setBounds(33, 197, 89, 16);
		add(lblHistory);


		scrollSpeedSlider = new ScrollSpeedSlider();
		scrollSpeedSlider.setBounds(6, 286, 294, 48);
		scrollSpeedSlider.setEnabled(vis.isOverridingMasterTime());
		// The initial value is set before the change listener is added, so it does not write back
		// to the graph.
		scrollSpeedSlider.setValue(vis.getScrollSpeed());
		scrollSpeedSlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				vis.setScrollSpeed(scrollSpeedSlider.getValue());
			}
		});
		add(scrollSpeedSlider);
		
		JLabel lblAdjustment = new JLabel("Scroll Speed");
		lblAdjustment.setBounds(39, 269, 154, 16);
		add(lblAdjustment);
		
		overrideMasterCheckBox = new JCheckBox("Override Master Time");
		overrideMasterCheckBox.setBounds(6, 6, 183, 23);
		overrideMasterCheckBox.setSelected(vis.isOverridingMasterTime());
		overrideMasterCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Only the override flag changes here; the other controls are enabled or disabled
				// on the next refresh.
				vis.setOverrideMasterTime(overrideMasterCheckBox.isSelected());
			}
		});
		add(overrideMasterCheckBox);
	}
	
	/**
	 * Creates the fields for the time-range buttons, text fields and Apply button, so it must run
	 * before btnPause is built and before any refresh.
	 */
	private JPanel createTimePane(final ScrollingLineGraph vis)
	{
		JPanel timePane = new JPanel();
		timePane.setBounds(19, 37, 281, 121);
		
		increaseTimeButton = new JButton("+");
		increaseTimeButton.setEnabled(vis.isOverridingMasterTime());
		increaseTimeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				vis.increaseTimeRange();
			}
		});
		timePane.setLayout(null);
		increaseTimeButton.setBounds(20, 47, 54, 23);
		timePane.add(increaseTimeButton);

		decreaseTimeButton = new JButton("-");
		decreaseTimeButton.setEnabled(vis.isOverridingMasterTime());
		decreaseTimeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				vis.decreaseTimeRange();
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

		long timeRange = vis.getTimeRange();
		// The nanosecond range is split by integer division. For example, 5,430,000,000,000 ns
		// gives 1 hour (3.6e12), then 1.83e12 left gives 30 minutes, then 3e10 left gives 30
		// seconds; any fraction of a second is dropped.
		long hours = timeRange / 3600000000000L;
		long minutes = (timeRange - (hours * 3600000000000L)) / 60000000000L;
		long seconds = (timeRange - (hours * 3600000000000L) - (minutes * 60000000000L)) / 1000000000L;

		hoursText = new JTextField();
		hoursText.setEnabled(vis.isOverridingMasterTime());
		hoursText.setBounds(156, 37, 43, 20);
		hoursText.setText(Long.toString(hours));
		// Selecting all the text on focus means typing replaces the old number.
		hoursText.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{}
			
			@Override
			public void focusGained(FocusEvent e)
			{
				hoursText.selectAll();
			}
		});
		timePane.add(hoursText);
		hoursText.setColumns(10);

		minText = new JTextField();
		minText.setEnabled(vis.isOverridingMasterTime());
		minText.setColumns(10);
		minText.setBounds(156, 65, 43, 20);
		minText.setText(Long.toString(minutes));
		minText.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{}
			
			@Override
			public void focusGained(FocusEvent e)
			{
				minText.selectAll();
			}
		});
		timePane.add(minText);

		secText = new JTextField();
		secText.setEnabled(vis.isOverridingMasterTime());
		secText.setColumns(10);
		secText.setBounds(156, 93, 43, 20);
		secText.setText(Long.toString(seconds));
		secText.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{}
			
			@Override
			public void focusGained(FocusEvent e)
			{
				secText.selectAll();
			}
		});
		timePane.add(secText);

		setTimeButton = new JButton("Apply");
		setTimeButton.setEnabled(vis.isOverridingMasterTime());
		setTimeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Long.parseLong throws NumberFormatException on empty or non-numeric text, and
				// the range is then left unchanged. Fields are not range-checked, so 0 h, 90 min,
				// 0 s sets 5,400,000,000,000 ns, which refresh then shows as 1 h 30 min 0 s.
				long hours = Long.parseLong(hoursText.getText());
				long minutes = Long.parseLong(minText.getText());
				long seconds = Long.parseLong(secText.getText());
				long timeRange = (hours * 3600000000000L) + (minutes * 60000000000L) + (seconds * 1000000000L);
				vis.setTimeRange(timeRange);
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
	 * refreshHistoryBar is called after the if/else on every path; off the event thread, both
	 * updates are queued in this order.
	 */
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

		refreshHistoryBar();
	}
	
	/**
	 * This can be called alone, without the full refresh, to move the history bar as time passes.
	 */
	public void refreshHistoryBar()
	{
		if (SwingUtilities.isEventDispatchThread())
			refreshHistoryBarInEventDispatchThread();
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					refreshHistoryBarInEventDispatchThread();
				}
			});
		}
	}
	
	private void refreshHistoryBarInEventDispatchThread()
	{
		long startTime = vis.getStartTime();
		long initTime = vis.getInitTime();
		long curTime = System.nanoTime();
		long timeRange = vis.getTimeRange();
		
		// This is the inverse of the listener's formula: the start time's share of the elapsed
		// time, scaled to 1,000,000 and capped there. For example, with initTime 0, now at 10 s
		// and the start at 4 s, the value is 400,000.
		int value = (int)Math.min((1e6 * (startTime - initTime) / (double)(curTime - initTime)), 1000000);
		
		BoundedRangeModel rangeModel = scrollBar.getModel();
		
		// This is the displayed range as a share of the elapsed time on the same scale. For
		// example, a 2 s range after 10 s elapsed gives 200,000.
		int extent = (int)(1000000L * ((double)timeRange / (double)(curTime - initTime)));
		
		// Turn off listener to change of scroll bar value
		scrollBar.removeAdjustmentListener(adjList);
		// setRangeProperties fires adjustment events; with adjList attached, it would recompute
		// startTime from a fresh nanoTime and move the graph's start time on its own.
		rangeModel.setRangeProperties(value, -extent, 0, 1000000, false);
		
		// Turn the listener to change of scroll bar value back on
		scrollBar.addAdjustmentListener(adjList);
	}

	/**
	 * Copies the graph's override, pause, range and speed state onto every control; this is the
	 * only place, apart from construction, that enables or disables them.
	 */
	private void refreshInEventDispatchThread()
	{
		overrideMasterCheckBox.setSelected(vis.isOverridingMasterTime());
		btnPause.setEnabled(vis.isOverridingMasterTime());
		hoursText.setEnabled(vis.isOverridingMasterTime());
		minText.setEnabled(vis.isOverridingMasterTime());
		secText.setEnabled(vis.isOverridingMasterTime());
		scrollSpeedSlider.setEnabled(vis.isOverridingMasterTime());
		scrollBar.setEnabled(vis.isOverridingMasterTime());
		setTimeButton.setEnabled(vis.isOverridingMasterTime());
		increaseTimeButton.setEnabled(vis.isOverridingMasterTime());
		decreaseTimeButton.setEnabled(vis.isOverridingMasterTime());
		
		btnPause.setText(vis.isPaused() ? "Resume" : "Pause");

		// This uses the same hours, minutes and seconds split as createTimePane, so the text
		// fields are overwritten with the graph's current range, replacing any unapplied edits.
		long timeRange = vis.getTimeRange();
		long hours = timeRange / 3600000000000L;
		long minutes = (timeRange - (hours * 3600000000000L)) / 60000000000L;
		long seconds = (timeRange - (hours * 3600000000000L) - (minutes * 60000000000L)) / 1000000000L;
		hoursText.setText(Long.toString(hours));
		minText.setText(Long.toString(minutes));
		secText.setText(Long.toString(seconds));
		
		scrollSpeedSlider.setValue(vis.getScrollSpeed());
	}
}
