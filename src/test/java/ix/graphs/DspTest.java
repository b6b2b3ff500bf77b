/*
 * Tests of the DSP section through the running app: each sends OSC values to its own address,
 * waits for the signals they create, then builds DSP copies and function chains and checks their
 * output, save and load, the copy-creator dialog, and how renames and removals reach every chain.
 * Separate addresses keep one test's signals out of another's labels.
 */
package ix.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import ix.graphs.dsp.DspBox;
import ix.graphs.dsp.DspFunctionSettings;
import ix.graphs.dsp.DspFunctionType;
import ix.graphs.dsp.functions.LinearFunction;
import ix.graphs.gui.dsp.DspPane;
import ix.graphs.gui.dsp.DspSignalCreator;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalCache;
import ix.graphs.visualizer.VisualizerDisplay;
import ix.graphs.visualizer.visualizers.ScrollingLineGraph;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DspTest {
    private final RunningApp app;
    private final DspBox dsp;
    private final SignalCache cache;

    public DspTest() throws Exception {
        app = RunningApp.get();
        dsp = app.section("DSP Config");
        // The signal cache is found as the field of that type in the Visualizers section.
        cache = RunningApp.fieldOfType(app.section("Visualizers"), SignalCache.class);
    }

    /** Makes a DSP copy of the received signal and returns its index. */
    private int dspCopyOf(String label) throws Exception {
        // A sent value becomes an available signal only after a wait, so the label is polled for
        // first.
        RunningApp.waitFor(() -> availableIndex(label) >= 0, "the available signal " + label);
        RunningApp.onEdt(() -> {
            dsp.setSelectedAvailableSignal(availableIndex(label));
            dsp.addDspSignal();
        });
        // The new copy is taken to be the last DSP signal.
        return dsp.getNumDspSignals() - 1;
    }

    private int availableIndex(String label) {
        for (int i = 0; i < dsp.getNumAvailableSignals(); i++) if (dsp.getAvailableSignalLabel(i).equals(label)) return i;
        // -1 when no available signal has the label.
        return -1;
    }

    @Test
    public void aDspCopyOfAReceivedSignalIsPlottedWithTheChainsOutput() throws Exception {
        app.send("/dsp/in", 3f);
        int copy = dspCopyOf("/dsp/in (0)");
        // The copy's label is the source label prefixed with "(dsp) ".
        assertEquals("(dsp) /dsp/in (0)", dsp.getDspSignalLabel(copy));
        LinearFunction.LinearFunctionSettings linear = (LinearFunction.LinearFunctionSettings) DspFunctionType.LINEAR.newSettingsInstance();
        linear.setA(2);
        linear.setB(1);
        RunningApp.onEdt(() -> {
            dsp.addDspFunction(DspFunctionType.LINEAR, linear);
            dsp.setSelectedDspSignal(copy);
            // Applies the function just added, the last one, to the selected copy.
            dsp.setApplyFunction(dsp.getNumFunctions() - 1, true);
        });
        app.send("/dsp/in", 3f);
        // The DSP signal enters the cache only after a value passes through the chain, so its
        // object is fetched after this wait.
        RunningApp.waitFor(() -> OscTest.signal(cache, "(dsp) /dsp/in (0)") != null, "the DSP signal in the visualizers' tables");
        Signal dspSignal = OscTest.signal(cache, "(dsp) /dsp/in (0)");
        ScrollingLineGraph[] graph = new ScrollingLineGraph[1];
        RunningApp.onEdt(() -> {
            graph[0] = (ScrollingLineGraph) ((VisualizerDisplay) app.section("Visualizers")).addVisualizer("dsp", "Scrolling Line Graph");
            graph[0].getSignalOptions().get(1).set(true, dspSignal);
        });
        app.send("/dsp/in", 3f);
        RunningApp.waitFor(() -> cache.getSignal(dspSignal).size() > 0, "the DSP samples");
        // A=2 and B=1 turn the input 3 into 2 * 3 + 1 = 7.
        assertEquals(7f, OscTest.lastValue(cache, "(dsp) /dsp/in (0)"), 0f);

        // settings changed afterwards apply at once
        linear.setA(3);
        app.send("/dsp/in", 3f);
        RunningApp.waitFor(() -> OscTest.lastValue(cache, "(dsp) /dsp/in (0)") == 10f, "the new settings' output");
    }

    @Test
    public void theDspSectionLoadsBackItsFunctionsSignalsAndFlags() throws Exception {
        app.send("/dsp/saved", 1f);
        int copy = dspCopyOf("/dsp/saved (0)");
        RunningApp.onEdt(() -> {
            dsp.addDspFunction(DspFunctionType.LINEAR, DspFunctionType.LINEAR.newSettingsInstance());
            dsp.setSelectedDspSignal(copy);
            dsp.setApplyFunction(dsp.getNumFunctions() - 1, true);
        });
        // The save is taken with one function applied to the copy, before further changes.
        JsonElement saved = dsp.save();
        int functions = dsp.getNumFunctions();
        int signals = dsp.getNumDspSignals();
        // One more function and a later signal are added so the load has something to undo.
        RunningApp.onEdt(() -> {
            dsp.addDspFunction(DspFunctionType.LINEAR, DspFunctionType.LINEAR.newSettingsInstance());
            app.send("/dsp/later", 1f);
        });
        int later = dspCopyOf("/dsp/later (0)");
        RunningApp.onEdt(() -> {
            dsp.setSelectedDspSignal(later);
            dsp.setSelectedFunction(dsp.getNumFunctions() - 1);
            dsp.load(saved); // the selection made above no longer exists
        });
        // The load must bring both counts back to the saved ones.
        assertEquals(functions, dsp.getNumFunctions());
        assertEquals(signals, dsp.getNumDspSignals());
        assertEquals(saved, dsp.save());
        RunningApp.onEdt(() -> dsp.setSelectedDspSignal(copy));
        // The applied flag of the copy's last function comes back, and no function is left
        // selected.
        assertTrue(dsp.isFunctionApplied(functions - 1));
        assertFalse(dsp.isFunctionSelected());
    }

    @Test
    public void theCreatorSelectsEachNewCopy() throws Exception {
        app.send("/dsp/creator", 1f);
        RunningApp.waitFor(() -> {
            for (int i = 0; i < dsp.getNumAvailableSignals(); i++) if (dsp.getAvailableSignalLabel(i).equals("/dsp/creator (0)")) return true;
            return false;
        }, "the available signal");
        // The dialog is built on the main frame's DSP pane table model.
        DspPane pane = RunningApp.find(SignalVisualizerApp.mainFrame, DspPane.class).get(0);
        RunningApp.onEdt(() -> {
            DspSignalCreator creator = new DspSignalCreator(SignalVisualizerApp.mainFrame, dsp, RunningApp.fieldOfType(pane, DspPane.DspSignalsTableModel.class));
            int row = availableIndex("/dsp/creator (0)");
            RunningApp.find(creator, JTable.class).get(0).setRowSelectionInterval(row, row);
            JButton add = RunningApp.find(creator, JButton.class).stream().filter(b -> b.getText().equals(">>")).findFirst().get();
            add.doClick();
            // The second click checks that the selection moves to the newer copy rather than
            // staying on the first.
            add.doClick(); // while the first copy is selected
            assertEquals(dsp.getNumDspSignals() - 1, dsp.getSelectedDspSignal());
            // After the clicks, the dialog's first text field must be enabled.
            assertTrue(RunningApp.find(creator, JTextField.class).get(0).isEnabled());
            // Closes the dialog window so it does not outlast the test.
            SwingUtilities.getWindowAncestor(creator).dispose();
        });
    }

    @Test
    public void renamingAndRemovingActOnTheFunctionShownInTheRowAfterAMove() throws Exception {
        app.send("/dsp/moved", 1f);
        int first = dspCopyOf("/dsp/moved (0)");
        int second = dspCopyOf("/dsp/moved (0)");
        // The count before adding, so "a" lands at row and "b" at row + 1.
        int row = dsp.getNumFunctions();
        RunningApp.onEdt(() -> {
            for (String name : new String[] {"a", "b"}) {
                DspFunctionSettings settings = DspFunctionType.LINEAR.newSettingsInstance();
                settings.setName(name);
                dsp.addDspFunction(DspFunctionType.LINEAR, settings);
            }
            dsp.setSelectedDspSignal(second);
            dsp.setSelectedFunction(row);
            dsp.moveFunctionDown(); // this chain shows b, a
            dsp.setFunctionName(row, "renamed b");
            dsp.setSelectedDspSignal(first);
            // The first chain still shows b at row + 1 with the new name, so renaming changes the
            // shared settings of b, not whatever sits at that row elsewhere.
            assertEquals("renamed b", dsp.getFunctionName(row + 1));
            dsp.setSelectedDspSignal(second);
            dsp.setSelectedFunction(row);
            // Removes b from the second chain, where it sits at row after the move.
            dsp.removeFunction();
            dsp.setSelectedDspSignal(first);
            assertEquals("a", dsp.getFunctionName(row));
            dsp.setSelectedDspSignal(second);
            // Both chains now show a at row, so removal took b out of every chain.
            assertEquals("a", dsp.getFunctionName(row));
        });
        JsonArray templates = dsp.save().getAsJsonObject().getAsJsonArray("DSP Function Settings");
        // The saved templates lose b too: row + 1 entries, with "a" last.
        assertEquals(row + 1, templates.size());
        assertEquals("a", templates.get(row).getAsJsonObject().getAsJsonObject("Function Settings").get("Name").getAsString());
    }
}
