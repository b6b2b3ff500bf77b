/*
 * Tests the recorder listener: how repeated recordings are named, the R and S hot keys, and the
 * file's binary content. The file is read as blocks, each a 6-byte little-endian header (an int
 * payload length and a short that must be 2) followed by a protobuf collection. That collection is
 * parsed with the serializer's extensions registered. Each test sets its own filename in a
 * temporary directory of its own.
 */
package ix.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ExtensionRegistry;

import ix.graphs.io.MuseDataSerializer;
import ix.graphs.io.MuseDataSerializer.Annotation;
import ix.graphs.io.MuseDataSerializer.MuseData;
import ix.graphs.io.MuseDataSerializer.MuseDataCollection;
import ix.graphs.io.osc.OscRecorder;
import ix.graphs.marker.Marker;
import ix.graphs.marker.Marking;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RecorderTest {
    private final RunningApp app;
    private final OscRecorder recorder;
    private final File dir;

    public RecorderTest() throws Exception {
        app = RunningApp.get();
        recorder = app.listener(OscRecorder.class);
        // JUnit 4 builds a new instance per test method, so each test gets a fresh directory and
        // the shared recorder is re-pointed to it.
        dir = Files.createTempDirectory("recordings").toFile();
        recorder.setAbsoluteRecordingDirectory(dir.getPath());
    }

    @Test
    public void recordAndStopNeverOverwriteAFile() throws Exception {
        recorder.setRecordingFilename("session.muse");
        RunningApp.onEdt(() -> assertTrue(recorder.record()));
        assertTrue(recorder.isRecording());
        RunningApp.onEdt(recorder::cancelRecording);
        assertFalse(recorder.isRecording());
        // Recording again under the same name must not overwrite the file: the recorder switches
        // to "session (1).muse" and reports that name.
        RunningApp.onEdt(recorder::record);
        RunningApp.onEdt(recorder::cancelRecording);
        assertEquals("session (1).muse", recorder.getRecordingFilename());
        assertTrue(new File(dir, "session.muse").exists());
    }

    @Test
    public void hotKeysRAndSStartAndStopARecordingWithMarkings() throws Exception {
        Marker marker = app.section("Marker");
        recorder.setRecordingFilename("keys.muse");
        RunningApp.onEdt(() -> {
            // The hot key is simulated by setting keyCode and calling keyReleased directly, on the
            // event dispatch thread.
            app.processing.keyCode = 'R';
            app.processing.keyReleased();
        });
        assertTrue(recorder.isRecording());
        RunningApp.onEdt(() -> {
            app.processing.keyCode = 'S';
            app.processing.keyReleased();
        });
        assertFalse(recorder.isRecording());
        List<String> labels = new ArrayList<>();
        for (Marking m : marker.getReadOnlyMarkings()) if (m.isRecordingMarking()) labels.add(m.getLabel());
        String path = dir.getPath() + "/keys.muse";
        // Recording markings carry a START or STOP label, a newline and the file's full path.
        assertTrue(labels.containsAll(Arrays.asList("START RECORD: \n" + path, "STOP RECORD: \n" + path)));
    }

    @Test
    public void theFileHoldsTypedDataForEachSourceAndAnnotationsForTheRest() throws Exception {
        recorder.setRecordingFilename("data.muse");
        RunningApp.onEdt(recorder::record);
        // The config message carries a JSON object whose four-name channel layout should yield
        // four EEG locations.
        app.send("/muse/config", "{\"mac_addr\":\"00:11\",\"eeg_channel_layout\":\"TP9 AF7 AF8 TP10\",\"eeg_units\":\"microvolts\"}");
        app.send("/muse/eeg", 1f, 2f, 3f, 4f);
        app.send("/muse/acc", 0.5f, 0.25f, 1f);
        app.send("/muse/batt", 8000, 3900, 3800, 30);
        app.send("/other/thing", 7, "x");
        Marker marker = app.section("Marker");
        RunningApp.onEdt(() -> marker.setMarkingAddressPattern(7, "/rec/mark"));
        int markings = marker.getReadOnlyMarkings().size();
        app.send("/rec/mark");
        // Waiting for the marking makes sure it is recorded before the recording ends.
        RunningApp.waitFor(() -> marker.getReadOnlyMarkings().size() > markings, "the marking");
        RunningApp.onEdt(recorder::cancelRecording);

        File file = new File(dir, "data.muse");
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        MuseDataSerializer.registerAllExtensions(registry);
        List<MuseData> data = new ArrayList<>();
        // The block is written asynchronously after cancelRecording, which still leaves the file,
        // so the test polls until it has content.
        RunningApp.waitFor(() -> file.length() > 0, "the written block");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        while (in.available() > 0) {
            byte[] header = new byte[6];
            in.readFully(header);
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // The first four header bytes give the payload length; the following short must be 2.
            byte[] payload = new byte[b.getInt()];
            assertEquals(2, b.getShort());
            in.readFully(payload);
            data.addAll(MuseDataCollection.parseFrom(payload, registry).getCollectionList());
        }

        MuseData config = find(data, MuseData.Datatype.CONFIG);
        // Sensor records point back to the config record through this id; annotations carry none.
        long id = config.getConfigId();
        assertEquals("00:11", config.getExtension(MuseDataSerializer.MuseConfig.museData).getMacAddr());
        assertEquals(4, config.getExtension(MuseDataSerializer.MuseConfig.museData).getEegLocationsCount());
        MuseData eeg = find(data, MuseData.Datatype.EEG);
        assertEquals(id, eeg.getConfigId());
        assertEquals(Arrays.asList(1f, 2f, 3f, 4f), eeg.getExtension(MuseDataSerializer.EEG.museData).getValuesList());
        assertEquals(0.25f, find(data, MuseData.Datatype.ACCEL).getExtension(MuseDataSerializer.Accelerometer.museData).getAcc2(), 0f);
        // The first battery argument, 8000, is expected unchanged as percentRemaining.
        assertEquals(8000, find(data, MuseData.Datatype.BATTERY).getExtension(MuseDataSerializer.Battery.museData).getPercentRemaining());
        List<String> annotations = new ArrayList<>();
        for (MuseData d : data) {
            if (d.getDatatype() == MuseData.Datatype.ANNOTATION) {
                assertFalse(d.hasConfigId());
                Annotation a = d.getExtension(Annotation.museData);
                // Each annotation reduces to its format and data. For an unrecognized message the
                // data is the pattern, the tag without its comma, and the arguments, as in "OSC
                // /other/thing is 7 x".
                annotations.add(a.getEventDataFormat() + " " + a.getEventData());
            }
        }
        // containsAll tolerates the other annotations, such as the recording markings. "/rec/mark"
        // appears twice: once as its OSC message with an empty tag, and once as a plain-string
        // marking.
        assertTrue(annotations.containsAll(Arrays.asList("OSC /other/thing is 7 x", "OSC /rec/mark ", "PLAIN_STRING /rec/mark")));
    }

    private static MuseData find(List<MuseData> data, MuseData.Datatype type) {
        for (MuseData d : data) if (d.getDatatype() == type) return d;
        // The message lists every parsed record, to show what the file held instead.
        throw new AssertionError("no " + type + " in " + data);
    }
}
