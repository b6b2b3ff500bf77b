/*
 * End-to-end tests against the running app. The first checks the six pane headings, that frames
 * keep being drawn, that the UDP port is open and the first marking pattern. The second builds a
 * configuration through several sections, saves it, changes those sections, loads the file back
 * and requires that saving again gives the same JSON.
 */
package ix.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import ix.graphs.dsp.DspBox;
import ix.graphs.dsp.DspFunctionType;
import ix.graphs.dsp.functions.LinearFunction;
import ix.graphs.io.osc.NetAddress;
import ix.graphs.io.osc.OscForwarder;
import ix.graphs.io.osc.OscPortal;
import ix.graphs.marker.Marker;
import ix.graphs.visualizer.VisualizerDisplay;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;

import org.junit.Test;

public class AppTest {

    @Test
    public void startShowsTheSixPanesAndTheDrawingDisplayWithTheGivenConfiguration() throws Exception {
        RunningApp app = RunningApp.get();
        // The first combo box in the main frame is taken as the pane selector.
        JComboBox<?> panes = RunningApp.find(SignalVisualizerApp.mainFrame, JComboBox.class).get(0);
        List<Object> headings = new ArrayList<>();
        for (int i = 0; i < panes.getItemCount(); i++) headings.add(panes.getItemAt(i));
        assertEquals(Arrays.asList("OSC", "Visualizers", "Recording", "Markers", "Master Time Panel", "DSP Settings"), headings);

        int frames = app.processing.frameCount;
        // The frame count is taken first, so the wait passes only after more than five further
        // frames, showing the display keeps drawing.
        RunningApp.waitFor(() -> app.processing.frameCount > frames + 5, "more frames");

        OscPortal portal = app.section("Incoming OSC Config");
        assertTrue(portal.isPortOpen(app.udpPort));
        assertEquals("/start/marker", ((Marker) app.section("Marker")).getMarkingAddressPattern(0));
    }

    @Test
    public void aSavedConfigurationLoadsBackToTheSameJson() throws Exception {
        RunningApp app = RunningApp.get();
        OscPortal portal = app.section("Incoming OSC Config");
        RunningApp.onEdt(() -> portal.openPort(RunningApp.freePort(), false));
        OscForwarder forwarder = app.section("Outgoing OSC Config");
        // The hostname differs from the IP; since NetAddress equality uses only address and port,
        // the lookups after the reload find the recipient either way.
        NetAddress recipient = new NetAddress("here", "127.0.0.1", RunningApp.freePort());
        forwarder.addForwardingAddress(recipient, false);
        // The recipient appears only after a wait, so the test polls before starting to forward.
        RunningApp.waitFor(() -> forwarder.getForwardedMessages(recipient) != null, "the recipient");
        forwarder.getForwardedMessages(recipient).startForwardingAll();
        DspBox dsp = app.section("DSP Config");
        LinearFunction.LinearFunctionSettings linear = (LinearFunction.LinearFunctionSettings) DspFunctionType.LINEAR.newSettingsInstance();
        linear.setA(3);
        RunningApp.onEdt(() -> dsp.addDspFunction(DspFunctionType.LINEAR, linear));
        VisualizerDisplay display = app.section("Visualizers");
        Marker marker = app.section("Marker");
        RunningApp.onEdt(() -> {
            display.addVisualizer("saved", "Stationary Line Graph");
            marker.setMarkingAddressPattern(1, "/saved/marker");
        });

        File first = File.createTempFile("first", ".json");
        File second = File.createTempFile("second", ".json");
        // Everything set above goes into the first file before any change.
        app.configHandler.save(first);
        // changed after saving, so that only a complete load gives the saved JSON back
        RunningApp.onEdt(() -> {
            marker.setMarkingAddressPattern(1, "/changed");
            dsp.addDspFunction(DspFunctionType.LINEAR, DspFunctionType.LINEAR.newSettingsInstance());
            display.addVisualizer("extra", "Scrolling Line Graph");
            ((JMenuItem) SignalVisualizerApp.mainFrame.getJMenuBar().getMenu(1).getMenuComponent(0)).doClick(); // Show/Hide Control
            app.load(first);
        });
        // The recipient is waited for again after the load, so the second save includes it.
        RunningApp.waitFor(() -> forwarder.getForwardedMessages(recipient) != null, "the reloaded recipient");
        app.configHandler.save(second);
        // The pane selector must be showing after the Show/Hide toggle and the load.
        RunningApp.onEdt(() -> assertTrue(RunningApp.find(SignalVisualizerApp.mainFrame, JComboBox.class).get(0).isShowing()));
        // Parsed trees are compared, so formatting differences between the two files do not
        // matter.
        assertEquals(JsonParser.parseString(Files.readString(first.toPath())), JsonParser.parseString(Files.readString(second.toPath())));
    }
}
