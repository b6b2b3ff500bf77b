/*
 * Builds a fixed-layout Swing panel that controls a StationaryLineGraph through a pause button, a
 * history scroll bar, a scroll-speed slider and a checkbox for overriding master time. User
 * actions write straight into the graph, while refresh and refreshHistoryBar read the graph's
 * state back into the controls on the event dispatch thread, either directly or through
 * invokeLater. The scroll bar spans 0 to 1000000 over the time from the graph's init time to now.
 * Its listener turns a bar value into a start time, and the history refresh turns the start time
 * back into a bar value.
 */
package ix.graphs.gui.visualizer;

import ix.graphs.gui.ScrollSpeedSlider;
import ix.graphs.visualizer.visualizers.StationaryLineGraph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StationaryLineGraphTimePane extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JButton btnPause;
    private final StationaryLineGraph vis;

    private final AdjustmentListener adjList;
    private final JScrollBar scrollBar;
    private final ScrollSpeedSlider scrollSpeedSlider;

    public StationaryLineGraphTimePane(final StationaryLineGraph vis) {
        setLayout(null);
        this.vis = vis;

        btnPause = new JButton();
        btnPause.setText(vis.isPaused() ? "Resume" : "Pause");
        btnPause.setBounds(33, 199, 219, 37);
        btnPause.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Only the graph's paused flag is toggled here; the button's "Pause"/"Resume" text
                // follows only when refresh() runs.
                vis.setPaused(!vis.isPaused());
            }
        });
        add(btnPause);

        adjList = new AdjustmentListener() {

            @Override
            public void adjustmentValueChanged(AdjustmentEvent event) {
                final long curTime = System.nanoTime();
                final long initTime = vis.getInitTime();
                final int value = event.getValue();
                // The bar runs from 0 to 1000000, so the value is a fraction of the time since
                // initTime. For example, a value of 500000 with 10 s elapsed (1e10 ns) gives
                // 500000 * 1e10 / 1e6 = 5e9 ns, so the start time is initTime + 5 s. The product
                // is in double, as in long it would overflow after a few hours.
                final long startTime = (long) ((double) value * (curTime - initTime) / 1000000) + initTime;

                vis.setStartTime(startTime);
            }
        };

        scrollBar = new JScrollBar();
        scrollBar.setBounds(22, 97, 242, 23);
        scrollBar.setOrientation(JScrollBar.HORIZONTAL);
        scrollBar.addAdjustmentListener(adjList);
        add(scrollBar);


        final JLabel lblRealtime = new JLabel("Playback");
        lblRealtime.setBounds(6, 50, 85, 14);
        add(lblRealtime);

        final JSeparator separator_1 = new JSeparator();
        separator_1.setBounds(71, 52, 192, 12);
        add(separator_1);

        final JLabel lblHistory = new JLabel("History");
        lblHistory.setBounds(16, 76, 89, 16);
        add(lblHistory);


        scrollSpeedSlider = new ScrollSpeedSlider();
        scrollSpeedSlider.setBounds(6, 286, 294, 48);
        scrollSpeedSlider.setEnabled(vis.isOverridingMasterTime());
        scrollSpeedSlider.setValue(vis.getScrollSpeed());
        scrollSpeedSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                vis.setScrollSpeed(scrollSpeedSlider.getValue());
            }

        });
        add(scrollSpeedSlider);

        final JLabel lblAdjustment = new JLabel("Speed Adjustment:");
        lblAdjustment.setBounds(23, 127, 154, 16);
        add(lblAdjustment);

        final JCheckBox overrideMasterTimePaneCheckBox = new JCheckBox(
                "Override Master Time Panel");
        overrideMasterTimePaneCheckBox.setBounds(6, 6, 271, 23);
        overrideMasterTimePaneCheckBox.setSelected(vis.isOverridingMasterTime());
        overrideMasterTimePaneCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the graph's override flag changes here; the scroll bar, pause button and
                // slider are enabled or disabled only when refresh() is next called.
                vis.setOverrideMasterTime(overrideMasterTimePaneCheckBox.isSelected());
            }

        });
        add(overrideMasterTimePaneCheckBox);

        // Update Pane
        scrollBar.setEnabled(vis.isOverridingMasterTime());
        btnPause.setEnabled(vis.isOverridingMasterTime());
        scrollSpeedSlider.setEnabled(vis.isOverridingMasterTime());


    }

    /**
     * When called off the event dispatch thread, the control update is queued first and the
     * history bar update is queued after it, so both run on the event dispatch thread in that
     * order.
     */
    public void refresh() {
        if (SwingUtilities.isEventDispatchThread()) {
            refreshInEventDispatchThread();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshInEventDispatchThread();
                }
            });
        }
        refreshHistoryBar();
    }

    public void refreshHistoryBar() {
        if (SwingUtilities.isEventDispatchThread()) {
            refreshHistoryBarInEventDispatchThread();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshHistoryBarInEventDispatchThread();
                }
            });
        }
    }

    /**
     * Computes the bar position from the graph's start time at the moment of the call, so the
     * thumb drifts toward 0 as time passes unless the start time advances too.
     */
    private void refreshHistoryBarInEventDispatchThread() {
        final long startTime = vis.getStartTime();
        final long initTime = vis.getInitTime();
        final long curTime = System.nanoTime();

        // Slider Value
        final long timeRange = 1000000000;
        // Elapsed-time fraction scaled to 1000000 and computed in double, with the result capped
        // at the bar maximum. For example, a start 5 s after init with 10 s elapsed gives 1e6 *
        // 5e9 / 1e10 = 500000.
        final int value = (int) Math.min(1e6 * (startTime - initTime) / (curTime - initTime), 1000000);

        final BoundedRangeModel rangeModel = scrollBar.getModel();

        // Slider Extent
        final int extent = (int) (1000000 * ((double) timeRange / (curTime - initTime)));

        // Temporarily remove listener
        scrollBar.removeAdjustmentListener(adjList);

        // The extent is one second as a share of the elapsed time, so 10 s elapsed gives 1e6 * 1e9
        // / 1e10 = 100000, and it is passed here negated. The adjustment listener is detached
        // around this call so that this programmatic change doesn't run adjList, which would call
        // setStartTime with a value recomputed from a later nanoTime.
        rangeModel.setRangeProperties(value, -extent, 0, 1000000, false);

        // Re-add listener
        scrollBar.addAdjustmentListener(adjList);
    }

    private void refreshInEventDispatchThread() {
        // Every control except the checkbox is usable only while the graph overrides master time.
        scrollBar.setEnabled(vis.isOverridingMasterTime());
        btnPause.setEnabled(vis.isOverridingMasterTime());
        scrollSpeedSlider.setEnabled(vis.isOverridingMasterTime());

        btnPause.setText(vis.isPaused() ? "Resume" : "Pause");

        // Setting the slider value can fire its change listener, which writes the same speed back
        // to the graph.
        scrollSpeedSlider.setValue(vis.getScrollSpeed());

    }

}
