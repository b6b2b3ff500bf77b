/*
 * Drives one running application's visualizer section through its Swing and Processing surfaces,
 * checking selection, naming, removal, hot keys, time entry, OSC commands and indicator signals.
 * Each test gets the application and its "Visualizers" display, adds visualizers through add, and
 * runs GUI work inside RunningApp.onEdt lambdas. Keyboard and mouse input is simulated by setting
 * fields on app.processing and then calling its event handlers. Visualizers added by one test are
 * not removed afterwards, so assertions work from indexOf, current counts and the selected index
 * rather than assuming an empty display.
 */
package ix.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ix.graphs.gui.TimePane;
import ix.graphs.gui.visualizer.SignalOptionsTablePane;
import ix.graphs.gui.visualizer.VisSelectionPane;
import ix.graphs.io.osc.OscSignalSource;
import ix.graphs.io.osc.OscSignalSource.DefaultInputSource;
import ix.graphs.marker.Marker;
import ix.graphs.signal.SignalCache;
import ix.graphs.signal.SignalIdGroups.SignalGroup;
import ix.graphs.visualizer.AbstractVisualizer;
import ix.graphs.visualizer.Timing;
import ix.graphs.visualizer.VisualizerDisplay;
import ix.graphs.visualizer.visualizers.ScrollingLineGraph;
import ix.graphs.visualizer.visualizers.StationaryLineGraph;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

public class VisualizerTest {
    private final RunningApp app;
    private final VisualizerDisplay display;

    public VisualizerTest() throws Exception {
        app = RunningApp.get();
        display = app.section("Visualizers");
    }

    /**
     * Creates a visualizer of the named type inside onEdt and returns it. A lambda cannot assign a
     * local variable, so the one-element array carries the result out. Reading vis[0] afterwards
     * relies on onEdt having run the lambda before it returns.
     */
    private AbstractVisualizer add(String name, String type) throws Exception {
        AbstractVisualizer[] vis = new AbstractVisualizer[1];
        RunningApp.onEdt(() -> vis[0] = display.addVisualizer(name, type));
        return vis[0];
    }

    /**
     * keyCode is set before the handler call because the handlers take the key from that field
     * rather than from an argument.
     */
    private void key(int code, boolean pressed) throws Exception {
        RunningApp.onEdt(() -> {
            app.processing.keyCode = code;
            if (pressed) app.processing.keyPressed();
            else app.processing.keyReleased();
        });
    }

    @Test
    public void aVisualizerIsMadeRenamedSelectedAndRemoved() throws Exception {
        add("first", "Scrolling Line Graph");
        // Adding a visualizer makes it the selected one, so the selected index must equal the new
        // visualizer's position.
        AbstractVisualizer second = add("second", "Stationary Line Graph");
        int index = display.getVisualizers().indexOf(second);
        assertEquals(index, display.getSelectedVisualizerIndex());

        RunningApp.onEdt(() -> second.setLabel("renamed"));
        // The selection table is the first JTable inside the VisSelectionPane. Its row order
        // follows getVisualizers, and column 0 shows the label.
        JTable table = RunningApp.find(RunningApp.find(SignalVisualizerApp.mainFrame, VisSelectionPane.class).get(0), JTable.class).get(0);
        RunningApp.onEdt(() -> assertEquals("renamed", table.getValueAt(index, 0)));
        assertEquals(index, display.getSelectedVisualizerIndex());

        // a click on another band of the display selects that visualizer
        int height = app.processing.height / display.getVisualizerCount();
        // The click goes to the middle of band 0. For example, a height of 600 with 3 visualizers
        // gives bands 200 high, and mouseY 100 falls in the first band.
        RunningApp.onEdt(() -> {
            app.processing.mouseY = height / 2;
            app.processing.mouseReleased();
        });
        assertEquals(0, display.getSelectedVisualizerIndex());

        int count = display.getVisualizerCount();
        // Removing the selected visualizer lowers the count by one.
        RunningApp.onEdt(display::removeSelectedVisualizer);
        assertEquals(count - 1, display.getVisualizerCount());
    }

    @Test
    public void aClickOnTheRowsBelowTheLastBandSelectsTheLastVisualizer() throws Exception {
        // Visualizers are added until there are at least two and the integer band height leaves
        // rows over at the bottom. For example, a height of 500 with 3 visualizers gives bands 166
        // high that cover rows 0 to 497, so row 499 lies below every band.
        while (display.getVisualizerCount() < 2 || app.processing.height % display.getVisualizerCount() == 0)
            add("band", "Scrolling Line Graph");
        RunningApp.onEdt(() -> {
            display.setSelectedVisualizerIndex(0);
            app.processing.mouseY = app.processing.height - 1;
            app.processing.mouseReleased();
        });
        assertEquals(display.getVisualizerCount() - 1, display.getSelectedVisualizerIndex());
        // With no later assertion, this space press only has to complete without an exception
        // while the last visualizer is selected.
        key(' ', true);
    }

    @Test
    public void aRemovedScrollingGraphStopsItsMeanUpdates() throws Exception {
        AbstractVisualizer graph = add("removed", "Scrolling Line Graph");
        // The graph's ScheduledFuture field is filled in after add returns, so the test waits for
        // it before reading it.
        RunningApp.waitFor(() -> meanUpdates(graph) != null, "the graph's setup");
        java.util.concurrent.ScheduledFuture<?> updates = meanUpdates(graph);
        RunningApp.onEdt(display::removeSelectedVisualizer);
        // Removal has to cancel the future, otherwise the graph would keep computing means after
        // it has gone.
        RunningApp.waitFor(updates::isCancelled, "the mean updates to stop");
    }

    /**
     * Finds the graph's ScheduledFuture field by type. The checked IllegalAccessException is
     * rethrown unchecked, so callers need not declare it.
     */
    private static java.util.concurrent.ScheduledFuture<?> meanUpdates(AbstractVisualizer graph) {
        try {
            return RunningApp.fieldOfType(graph, java.util.concurrent.ScheduledFuture.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void comboBoxCellsOfTheSignalTablesAreReadable() throws Exception {
        add("combo cells", "Scrolling Line Graph");
        RunningApp.onEdt(() -> {
            int checked = 0;
            // Every signal options table pane in the main frame is checked, not just the newest
            // visualizer's.
            for (SignalOptionsTablePane<?> pane : RunningApp.find(SignalVisualizerApp.mainFrame, SignalOptionsTablePane.class)) {
                JTable table = RunningApp.find(pane, JTable.class).get(0);
                for (int col = 0; col < table.getColumnCount(); col++) {
                    // Only columns whose renderer is itself a JComboBox are tested.
                    if (!(table.getColumnModel().getColumn(col).getCellRenderer() instanceof JComboBox)) continue;
                    // Both the unselected and selected states are rendered, because either one
                    // could leave the text the same colour as its background.
                    for (boolean selected : new boolean[] {false, true}) {
                        java.awt.Component cell = table.getColumnModel().getColumn(col).getCellRenderer()
                                .getTableCellRendererComponent(table, null, selected, false, 0, col);
                        assertNotEquals(cell.getBackground(), cell.getForeground());
                        checked++;
                    }
                }
            }
            // Requiring at least one checked cell stops the test from passing when no combo-box
            // column exists at all.
            assertTrue(checked > 0);
        });
    }

    @Test
    public void timeFieldsCountFromTheStart() {
        Timing time = new Timing();
        // Both sums are in seconds, taken from the minutes and seconds parts. For example, 1
        // minute and 7 seconds gives 67.
        int fields = time.getTime(TimeUnit.MINUTES) * 60 + time.getTime(TimeUnit.SECONDS);
        int elapsed = time.getTotalElapsedTime(TimeUnit.MINUTES) * 60 + time.getTotalElapsedTime(TimeUnit.SECONDS);
        // A difference of one second is allowed because the two reads happen at different moments
        // and can fall on either side of a second boundary.
        assertTrue(fields + " s against " + elapsed + " s", Math.abs(fields - elapsed) <= 1);
    }

    @Test
    public void theOptionsHeadingFollowsATableSelectionAndARename() throws Exception {
        AbstractVisualizer first = add("heading one", "Scrolling Line Graph");
        add("heading two", "Stationary Line Graph");
        VisSelectionPane pane = RunningApp.find(SignalVisualizerApp.mainFrame, VisSelectionPane.class).get(0);
        JTable table = RunningApp.find(pane, JTable.class).get(0);
        int index = display.getVisualizers().indexOf(first);
        // Selecting a row in the table must retitle the options heading as "<label> Options".
        RunningApp.onEdt(() -> table.setRowSelectionInterval(index, index));
        RunningApp.onEdt(() -> assertTrue(heading(pane, "heading one Options")));
        // A rename of the selected visualizer must update that heading as well.
        RunningApp.onEdt(() -> first.setLabel("heading renamed"));
        RunningApp.onEdt(() -> assertTrue(heading(pane, "heading renamed Options")));
    }

    /**
     * Returns true if any JLabel in the pane has exactly the given text.
     */
    private static boolean heading(VisSelectionPane pane, String text) {
        return RunningApp.find(pane, JLabel.class).stream().anyMatch(l -> text.equals(l.getText()));
    }

    @Test
    public void loadingFewerVisualizersThanTheSelectedIndexKeepsTheHotKeysWorking() throws Exception {
        add("a", "Scrolling Line Graph");
        add("b", "Scrolling Line Graph");
        // Loading an empty array leaves fewer visualizers than the old selected index points at.
        // After the load, no visualizer is selected.
        RunningApp.onEdt(() -> display.load(new com.google.gson.JsonArray()));
        assertEquals(null, display.getSelectedVisualizer());
        // The space hot key must still run without an exception when nothing is selected.
        key(' ', true);
    }

    @Test
    public void hotKeysPauseAndChangeTheTimeRangeAndAmplitude() throws Exception {
        ScrollingLineGraph graph = (ScrollingLineGraph) add("keys", "Scrolling Line Graph");
        boolean paused = graph.isPaused();
        key(' ', true);
        assertEquals(!paused, graph.isPaused());
        // A second space press restores the original pause state.
        key(' ', true);

        long range = graph.getTimeRange();
        // LEFT doubles the time range and RIGHT halves it again, so the two presses return to the
        // starting value.
        key(processing.core.PConstants.LEFT, true);
        assertEquals(range * 2, graph.getTimeRange());
        key(processing.core.PConstants.RIGHT, true);
        assertEquals(range, graph.getTimeRange());

        float amp = graph.getAmpMax();
        key(processing.core.PConstants.UP, true);
        // A delta of 0 means the assertion fails only if the amplitude maximum is exactly
        // unchanged.
        assertNotEquals(amp, graph.getAmpMax(), 0f);
    }

    @Test
    public void numberKeysAddTheNumberedMarking() throws Exception {
        // The Marker section is taken from the same running application.
        Marker marker = app.section("Marker");
        RunningApp.onEdt(() -> marker.setMarkingAddressPattern(4, "/key/four"));
        // A number key acts on release, so pressed is false here. It adds a marking labelled with
        // the address pattern stored for that number.
        key('4', false);
        assertEquals("/key/four", marker.getReadOnlyMarkings().get(marker.getReadOnlyMarkings().size() - 1).getLabel());
    }

    @Test
    public void typedTimeRangeSurvivesTheFramesUntilApplied() throws Exception {
        TimePane pane = RunningApp.find(SignalVisualizerApp.mainFrame, TimePane.class).get(0);
        // The pane's Timing is read by field type, so the applied range can be checked directly.
        Timing time = RunningApp.fieldOfType(pane, Timing.class);
        RunningApp.onEdt(() -> {
            text(pane, "hoursText").setText("0");
            text(pane, "minText").setText("1");
            text(pane, "secText").setText("7");
        });
        int frames = app.processing.frameCount;
        // Waiting for more than ten frames gives any per-frame refresh of the fields time to
        // overwrite the typed text before Apply is clicked.
        RunningApp.waitFor(() -> app.processing.frameCount > frames + 10, "frames");
        RunningApp.onEdt(() -> {
            assertEquals("7", text(pane, "secText").getText());
            for (JButton b : RunningApp.find(pane, JButton.class)) if (b.getText().equals("Apply")) b.doClick();
        });
        // 0 hours, 1 minute and 7 seconds make 67 seconds, which is 67 × 10^9 in the range's
        // units.
        assertEquals(67_000_000_000L, time.getTimeRange());
    }

    /**
     * Reads a private JTextField of the pane by its field name.
     */
    private static JTextField text(TimePane pane, String name) throws ReflectiveOperationException {
        Field f = TimePane.class.getDeclaredField(name);
        f.setAccessible(true);
        return (JTextField) f.get(pane);
    }

    @Test
    public void oscCommandsCaptureAndClearAStationaryLineGraph() throws Exception {
        StationaryLineGraph graph = (StationaryLineGraph) add("capture", "Stationary Line Graph");
        // The first message creates the "/capture/eeg" group. The test then polls a fresh copy of
        // the available groups until that label appears.
        app.send("/capture/eeg", 1f, 2f, 3f);
        RunningApp.waitFor(() -> new java.util.ArrayList<>(graph.getAvailableSignalGroups()).stream().anyMatch(g -> g.getLabel().equals("/capture/eeg")), "the group");
        SignalGroup group = new java.util.ArrayList<>(graph.getAvailableSignalGroups()).stream().filter(g -> g.getLabel().equals("/capture/eeg")).findFirst().get();
        // Option 1 is set true for the group. The second identical call checks that setting it
        // again does not undo the first.
        RunningApp.onEdt(() -> graph.getSignalGroupOptions().get(1).set(true, group));
        // Draw ticked again (as a load does for a drawn group) keeps the line drawn.
        RunningApp.onEdt(() -> graph.getSignalGroupOptions().get(1).set(true, group));
        app.send("/capture/eeg", 1f, 2f, 3f);
        // The pause gives the second message time to reach the graph before capturing.
        Thread.sleep(300);
        Field f = StationaryLineGraph.class.getDeclaredField("capturedDataLines");
        f.setAccessible(true);
        // The map is the live field object, so the waits below see the changes made by the OSC
        // commands.
        Map<?, ?> captured = (Map<?, ?>) f.get(graph);
        app.send("/capture");
        // "/capture" stores one captured line for the single drawn group, and "/clear" then
        // empties the map.
        RunningApp.waitFor(() -> captured.size() == 1, "the capture");
        app.send("/clear");
        RunningApp.waitFor(captured::isEmpty, "the clear");
    }

    @Test
    public void museMessagesDriveTheBatteryAndNoiseIndicators() throws Exception {
        SignalCache cache = RunningApp.fieldOfType(display, SignalCache.class);
        // The messages are resent on every poll until the default signal ids exist and the cache
        // holds battery data whose last value for channel 0 is 6500.
        RunningApp.waitFor(() -> {
            try {
                app.send("/muse/batt", 6500, 3900, 3800, 30);
                app.send("/muse/elements/horseshoe", 1f, 2f, 4f, 1f);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return OscSignalSource.getDefaultSignalId(DefaultInputSource.BATTERY_PERCENTAGE) != null
                    && OscSignalSource.getDefaultSignalId(DefaultInputSource.NOISE_RIGHT_FOREHEAD) != null
                    && cache.getSignal(OscSignalSource.getDefaultSignalId(DefaultInputSource.BATTERY_PERCENTAGE)).size() > 0
                    && OscTest.lastValue(cache, "/muse/batt (0)") == 6500f;
        }, "the indicators' signals");
        // The battery percentage comes from channel 0 of "/muse/batt", and right-forehead noise
        // comes from index 2 of the horseshoe message.
        assertEquals("/muse/batt (0)", OscSignalSource.getDefaultSignalId(DefaultInputSource.BATTERY_PERCENTAGE).getLabel());
        assertEquals("/muse/elements/horseshoe (2)", OscSignalSource.getDefaultSignalId(DefaultInputSource.NOISE_RIGHT_FOREHEAD).getLabel());
        // A positive frame count shows the sketch has drawn at least once.
        assertTrue(app.processing.frameCount > 0);
    }
}
