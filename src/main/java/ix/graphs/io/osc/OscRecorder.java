/*
 * Records incoming OSC traffic and user markings into a binary ".muse" file, as length-prefixed
 * blocks of serialized MuseData messages. OscRecorder holds the recording path and lets the user
 * start and stop recording, by method call or by the R and S keys, and reports each start, stop
 * and path change to its registered listeners. Once started, OSC events and markings are forwarded
 * to a nested DataRecorder, which turns them into typed messages, buffers them and hands full
 * buffers to a single background thread that writes them to the file. Forwarding is guarded by
 * locking on the active DataRecorder, so that stopping cannot run while a message is half
 * recorded.
 */
package ix.graphs.io.osc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ix.processing.PKeyListener;
import com.norrorel.ix.netP5.NetAddress;
import com.norrorel.ix.oscP5.OscMessage;

import ix.graphs.io.MuseDataSerializer.Accelerometer;
import ix.graphs.io.MuseDataSerializer.AccelerometerUnits;
import ix.graphs.io.MuseDataSerializer.Annotation;
import ix.graphs.io.MuseDataSerializer.Battery;
import ix.graphs.io.MuseDataSerializer.EEG;
import ix.graphs.io.MuseDataSerializer.EEGUnits;
import ix.graphs.io.MuseDataSerializer.HeadLocations;
import ix.graphs.io.MuseDataSerializer.MuseConfig;
import ix.graphs.io.MuseDataSerializer.MuseData;
import ix.graphs.io.MuseDataSerializer.MuseDataCollection;
import ix.graphs.io.MuseDataSerializer.MuseQuantization;
import ix.graphs.io.MuseDataSerializer.MuseVersion;
import ix.graphs.marker.Marking;
import ix.graphs.marker.MarkingListener;

import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives OSC messages, markings and key releases, and owns at most one active DataRecorder at a
 * time through currentRecording.
 */
public class OscRecorder implements OscMessageListener, MarkingListener, PKeyListener {
    /**
     * RECORDING_PATH_CHANGED is sent only when the directory changes, not the filename.
     */
    public enum OscRecorderEvent {START_RECORD, STOP_RECORD, RECORDING_PATH_CHANGED}
    public interface OscRecorderEventListener {
        void receiveOscRecorderEvent(OscRecorderEvent event);
    }

    /**
     * Relative to the process working directory, e.g. a working directory of /work gives
     * /work/recordings on a system whose separator is '/'.
     */
    private static final String DEFAULT_DIRECTORY = System.getProperty("user.dir") + File.separatorChar + "recordings";
    private static final String DEFAULT_FILENAME = "muselab_recording.muse";

    /**
     * Null whenever nothing is being recorded; record() replaces it and cancelRecording() clears
     * it.
     */
    private DataRecorder currentRecording = null;
    /**
     * filename can differ from chosenFilename after createUniqueFilename() adds a " (n)" suffix to
     * avoid an existing file.
     */
    private String directory, filename; // what the last used filename is
    private String chosenFilename; // what the user chose to call the file
    /**
     * Listeners are called in registration order, on whatever thread triggers the event.
     */
    private final ArrayList<OscRecorderEventListener> listeners = new ArrayList<>();

    /**
     * The constructor's path-change notification reaches no one, because no listener can be
     * registered yet.
     */
    public OscRecorder() {
        setAbsoluteRecordingDirectory(DEFAULT_DIRECTORY);
        setRecordingFilename(DEFAULT_FILENAME);
    }

    /**
     * A listener already present (by equals) is not added again, so it is never notified twice for
     * one event.
     */
    public void registerListener(OscRecorderEventListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Runs synchronously, so a slow listener delays the caller, such as the key handler that
     * starts recording.
     */
    private void notifyListeners(OscRecorderEvent event) {
        for (OscRecorderEventListener l : listeners) {
            l.receiveOscRecorderEvent(event);
        }
    }

    /**
     * Takes effect for the next record() call; an active recording keeps writing to the file it
     * already opened.
     */
    public void setAbsoluteRecordingDirectory(String directory) {
        this.directory = directory;
        notifyListeners(OscRecorderEvent.RECORDING_PATH_CHANGED);
    }

    public String getAbsoluteRecordingDirectory() {
        return this.directory;
    }

    /**
     * Sets both the requested name and the effective name; the effective name may change again at
     * the next record().
     */
    public void setRecordingFilename(String filename) {
        this.chosenFilename = filename;
        this.filename = filename;
    }

    public String getRecordingFilename() {
        return this.filename;
    }

    /**
     * Tries the chosen name and then numbered variants until one does not exist in the directory.
     * For example, if "muselab_recording.muse" and "muselab_recording (1).muse" both exist, the
     * result is "muselab_recording (2).muse"; a name without a dot, such as "notes", becomes
     * "notes (1)".
     */
    private void createUniqueFilename() {
        String newFilename = this.chosenFilename;
        int count = 1;
        // The check runs against the current directory each time, so the loop stops at the first
        // free number.
        while (Files.exists(Paths.get(getAbsoluteRecordingDirectory(), newFilename))) {
            // The suffix goes before the last dot, so "a.b.muse" becomes "a.b (1).muse".
            int idx = this.chosenFilename.lastIndexOf(".");
            if (idx >= 0) {
                newFilename = this.chosenFilename.substring(0, idx) + " (" + count + ")" + this.chosenFilename.substring(idx);
            } else {
                newFilename = this.chosenFilename + " (" + count + ")";
            }
            count++;
        }
        // Stored for getRecordingFilename(), which callers can use to show the actual file being
        // written.
        this.filename = newFilename;
    }

    /**
     * Creates the directory if needed, picks a free filename, creates the file and starts a new
     * DataRecorder on a buffered stream to it. Returns true and sends START_RECORD once recording
     * has begun; IOExceptions from directory or file creation propagate to the caller.
     */
    public boolean record() throws IOException {
        // createDirectories does nothing if the directory already exists, so repeated recordings
        // reuse it.
        Files.createDirectories(Paths.get(getAbsoluteRecordingDirectory()));
        createUniqueFilename(); // ensure no overwriting
        // Files.createFile throws if the file appeared after the uniqueness check, so an existing
        // file is never opened and truncated.
        final File file = Files.createFile(Paths.get(getAbsoluteRecordingDirectory(), getRecordingFilename())).toFile();
        // When this returns false, no recorder is created and no event is sent.
        if (validateAndCreateFile(file)) {
            BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file));
            currentRecording = new DataRecorder(writer);
            currentRecording.record();
            notifyListeners(OscRecorderEvent.START_RECORD);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false for null, true if the file already exists, and otherwise creates missing
     * parent directories and then the file. Returns the result of createNewFile, or false on an
     * IOException.
     */
    private boolean validateAndCreateFile(File file) {
        if (file == null) {
            return false;
        }
        // The result of mkdirs is not checked; a failure shows up as an exception or a false
        // result from createNewFile below.
        if (!file.exists()) {
            final String parent = file.getParent();
            if (parent != null) {
                final File dir = new File(parent);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
            try {
                return file.createNewFile();
            } catch (IOException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * True only while a recorder exists and its flag is still set; after cancelRecording() the
     * field is null, so this is false.
     */
    public boolean isRecording() {
        return currentRecording != null && currentRecording.isRecording();
    }

    /**
     * Stops the active recording, if any: the recorder queues its last block and the close of the
     * stream, and the field is cleared. STOP_RECORD is sent only if there was a recording to stop.
     */
    public void cancelRecording() {
        if (currentRecording != null) {
            // Locking on the recorder waits for any oscEvent or markingReceived that is recording
            // a message, so cancel() never runs in the middle of a buffer update.
            synchronized (currentRecording) {
                currentRecording.cancel();
                currentRecording = null;
            }
            // Sent outside the lock, so listeners that call back into this class do not run while
            // holding the recorder's monitor.
            notifyListeners(OscRecorderEvent.STOP_RECORD);
        }
    }

    @Override
    public void markingReceived(Marking marking) {
        // Read once, since a stop may clear the field at any moment.
        final DataRecorder recording = currentRecording;
        if (recording != null) {
            synchronized (recording) {
                // Checked again under the lock, because a cancel may have finished between reading
                // the field and taking the lock. Markings that control recording are not written
                // into the file.
                if (isRecording() && !marking.isRecordingMarking()) {
                    // Builds the annotation and adds it to the same buffer as OSC data, so
                    // markings keep their place in the stream.
                    currentRecording.recordMuseDataMessage(currentRecording.recordMarking(marking));
                }
            }
        }
    }

    // OSC listener method
    @Override
    public void oscEvent(OscMessage msg, int port) {
        // Same single-read snapshot as markingReceived, so the lock and the null check use the
        // same object.
        final DataRecorder recording = currentRecording;
        if (recording != null) {
            // DataRecorder.oscEvent is itself synchronized on this same object, so taking the
            // monitor twice here is reentrant and cannot deadlock.
            synchronized (recording) {
                if (isRecording()) {
                    currentRecording.oscEvent(msg, port);
                }
            }
        }
    }

    // Key listener
    @Override
    public void keyPressed(int keyCode) {
    }

    /**
     * Keys act on release, so holding R down starts a single recording.
     */
    @Override
    public void keyReleased(int keyCode) {
        // R is ignored while a recording is active, so a second press cannot open a second file. S
        // stops the recording and does nothing if none is active.
        if (keyCode == KeyEvent.VK_R) {
            // R for recording
            if (!isRecording()) {
                // An IOException from record() is printed, and the recorder stays in the
                // not-recording state.
                try {
                    record();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else if (keyCode == KeyEvent.VK_S) {
            // S for stop recording
            cancelRecording();
        }
    }


    /**
     * Writes incoming OSC messages and markings to the output stream. Known /muse/ messages are stored as typed
     * MuseData messages; anything else is stored as an OSC annotation string. Messages are buffered and written
     * in blocks, each laid out as:
     *    uint32(payload_size), uint16(version), MuseDataCollection(payload)
     * with both header numbers in little-endian order.
     *
     * Each sending host and port gets a config_id from a monotonically increasing counter when its first
     * /muse/config message arrives; later messages from that source carry the same config_id.
     */
    private static class DataRecorder {
        /**
         * Written into every block header, so a reader can tell how to decode the payload that
         * follows.
         */
        private static final short VERSION = 2;
        private static final String UDP_HOST_KEY = "UDP";
        /**
         * Block size in messages: a new block is queued for writing when the buffer reaches 2200
         * messages, and whatever is left is written at cancel().
         */
        private static final int NUM_MESSAGES_TO_BUFFER_BEFORE_WRITE = 2200;
        private static final int BYTES_IN_INT = Integer.BYTES;
        private static final int BYTES_IN_SHORT = Short.BYTES;

        private final OutputStream writer;
        private final ExecutorService fileWritingExecutionQueue;
        /**
         * Maps a host key (an IP address, or UDP_HOST_KEY for UDP) to a map from port to
         * config_id.
         */
        private final HashMap<String, Map<Integer, Long>> configIds;
        /**
         * The next id to hand out: the first source to send a valid /muse/config gets 0, the next
         * gets 1, and so on.
         */
        private Long nextConfigId = 0L;
        private boolean recording;
        /**
         * Collects messages on the calling threads until the threshold is reached; the builder is
         * then handed to the writer thread and replaced.
         */
        private MuseDataCollection.Builder bufferedMessages;

        public DataRecorder(OutputStream writer) {
            this.writer = writer;
            // A single thread writes the blocks in the order they are submitted, so blocks land in
            // the file in arrival order and callers never wait on disk writes.
            this.fileWritingExecutionQueue = Executors.newSingleThreadExecutor();
            this.configIds = new HashMap<>();
            this.bufferedMessages = MuseDataCollection.newBuilder();
        }

        /**
         * Recording stays off until this is called, so messages that arrive before record() are
         * dropped by oscEvent.
         */
        public void record() {
            this.recording = true;
        }

        /**
         * Clears the flag first so later oscEvent calls return at once, then queues the remaining
         * messages and the flush and close behind any pending block. shutdown() accepts no new
         * tasks but still runs the queued ones, so every block is written before the stream
         * closes.
         */
        public void cancel() {
            this.recording = false;
            this.fileWritingExecutionQueue.execute(new Runnable() {
                @Override
                public void run() {
                    recordBufferedMessages(bufferedMessages);
                    try {
                        writer.flush();
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The writer thread ends once the final block is written.
            this.fileWritingExecutionQueue.shutdown();
        }

        public boolean isRecording() {
            return this.recording;
        }

        /**
         * Finds the config_id for the message's source and records a typed message, or records the
         * whole message as an OSC annotation when the source has no config yet.
         */
        public synchronized void oscEvent(OscMessage msg, int port) {
            // Any call that arrives after cancel() adds nothing, so nothing is added to a buffer
            // the writer thread has taken.
            if (!this.recording) return;
            Long configId;
            // TCP messages carry the sender's address and port; UDP messages are keyed by the
            // local receiving port under one shared host key, so UDP sources on the same port
            // share one config_id.
            if (msg.tcpConnection() != null) {
                NetAddress net = msg.tcpConnection().netAddress();
                configId = getConfigId(msg, net.address(), net.port());
            } else {
                /* UDP messages don't contain the ip address of the client that sent them so we must manually specify it */
                configId = getConfigId(msg, UDP_HOST_KEY, port);
            }
            // A null id means no valid /muse/config has come from this source yet; for example,
            // EEG data sent before a config is kept only as annotation text.
            if (configId != null) {
                recordOscMessage(msg, configId);
            } else {
                recordMuseDataMessage(newArbitraryOscMessage(msg));
            }
        }

        /**
         * Looks up, or assigns, the id for the ip and port pair. An empty inner map is created for
         * a new host even when no id is assigned.
         */
        private Long getConfigId(OscMessage msg, String ip, int port) {
            Map<Integer, Long> portToId = configIds.get(ip);
            if (portToId == null) {
                portToId = new HashMap<>();
                configIds.put(ip, portToId);
            }
            Long configId = portToId.get(port);
            if (configId == null) {
                // only new configs increase config ids
                if (msg.addrPattern().equals("/muse/config") && msg.typetag().startsWith("s")) {
                    // The id is handed out here, on the first config from this source; later
                    // configs from the same source reuse it and do not advance the counter.
                    configId = nextConfigId;
                    nextConfigId++;
                    portToId.put(port, configId);
                } else {
                    // Sources are not registered until a config arrives, so later messages from
                    // them keep returning null until then.
                    return null;
                }
            }
            return configId;
        }

        /**
         * Chooses the builder for the address. Each builder checks the OSC type tag and falls back
         * to an annotation if the argument layout is wrong.
         */
        private void recordOscMessage(OscMessage msg, long configId) {
            MuseData data;
            switch (msg.addrPattern()) {
                case "/muse/config":
                    data = newConfigMessage(msg, configId);
                    break;
                case "/muse/version":
                    data = newVersionMessage(msg, configId);
                    break;
                case "/muse/eeg":
                    data = newEegMessage(msg, configId);
                    break;
                case "/muse/acc":
                    data = newAccelMessage(msg, configId);
                    break;
                case "/muse/eeg/quantization":
                    data = newQuantMessage(msg, configId);
                    break;
                case "/muse/drlref":
                    data = newDrlRefMessage(msg, configId);
                    break;
                case "/muse/batt":
                    data = newBatteryMessage(msg, configId);
                    break;
                // Known sources can still send addresses without a typed mapping; these are stored
                // as annotations without a config_id.
                default:
                    data = newArbitraryOscMessage(msg);
            }
            recordMuseDataMessage(data);
        }

        /**
         * Appends one message and, when the buffer reaches the threshold, hands the full builder
         * to the writer thread. Callers reach this under the recorder's monitor, so two callers
         * never append to the same builder at once.
         */
        private void recordMuseDataMessage(MuseData data) {
            this.bufferedMessages.addCollection(data);
            if (this.bufferedMessages.getCollectionCount() >= NUM_MESSAGES_TO_BUFFER_BEFORE_WRITE) {
                // The full builder is kept in a local and the field is replaced before submitting,
                // so the writer thread builds a collection that no caller still appends to.
                final MuseDataCollection.Builder bufferedMessages = this.bufferedMessages;
                this.bufferedMessages = MuseDataCollection.newBuilder();
                this.fileWritingExecutionQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        recordBufferedMessages(bufferedMessages);
                    }
                });

            }
        }

        /**
         * Writes one block: payload length and format version as little-endian headers, then the
         * serialized collection. For example, a 1000-byte payload with version 2 gives the bytes
         * E8 03 00 00 02 00 before the payload. Write errors are printed and the block is lost,
         * but recording continues.
         */
        private void recordBufferedMessages(MuseDataCollection.Builder bufferedData) {
            MuseDataCollection collection = bufferedData.build();
            try {
                // getSerializedSize() is taken from the built collection, so it matches exactly
                // the bytes that writeTo writes next.
                writer.write(ByteBuffer.allocate(BYTES_IN_INT).order(ByteOrder.LITTLE_ENDIAN).putInt(collection.getSerializedSize()).array());
                writer.write(ByteBuffer.allocate(BYTES_IN_SHORT).order(ByteOrder.LITTLE_ENDIAN).putShort(VERSION).array());
                collection.writeTo(writer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses the JSON string in the first argument into a MuseConfig. Keys not listed here are
         * ignored, and a malformed JSON string or one that is not an object makes the parser throw
         * back to the caller.
         */
        private MuseData newConfigMessage(OscMessage msg, long configId) {
            if (!msg.typetag().startsWith("s")) {
                return newArbitraryOscMessage(msg);
            }
            MuseConfig.Builder builder = MuseConfig.newBuilder();
            // msg.get(0) is the string argument guaranteed by the type-tag check above.
            JsonObject json = new JsonParser().parse(msg.get(0).stringValue()).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                switch (e.getKey()) {
                    case "mac_addr":
                        builder.setMacAddr(e.getValue().getAsString());
                        break;
                    case "serial_number":
                        builder.setSerialNumber(e.getValue().getAsString());
                        break;
                    case "preset":
                        builder.setPreset(e.getValue().getAsString());
                        break;
                    case "filters_enabled":
                        builder.setFiltersEnabled(e.getValue().getAsBoolean());
                        break;
                    // This key and acc_data_enabled set the same field, so if both are present the
                    // one that comes later in the JSON wins.
                    case "accelerometer_data_enabled":
                        builder.setAccDataEnabled(e.getValue().getAsBoolean());
                        break;
                    case "notch_frequency_hz":
                        builder.setNotchFrequencyHz(e.getValue().getAsInt());
                        break;
                    case "battery_data_enabled":
                        builder.setBatteryDataEnabled(e.getValue().getAsBoolean());
                        break;
                    case "compression_enabled":
                        builder.setCompressionEnabled(e.getValue().getAsBoolean());
                        break;
                    case "eeg_sample_frequency_hz":
                        builder.setEegSampleFrequencyHz(e.getValue().getAsInt());
                        break;
                    case "eeg_output_frequency_hz":
                        builder.setEegOutputFrequencyHz(e.getValue().getAsInt());
                        break;
                    case "eeg_channel_count":
                        builder.setEegChannelCount(e.getValue().getAsInt());
                        break;
                    case "eeg_samples_bitwidth":
                        builder.setEegSamplesBitwidth(e.getValue().getAsInt());
                        break;
                    case "eeg_channel_layout":
                        String eegLayout = e.getValue().getAsString();
                        // The layout string is stored as given and also converted into
                        // head-location values.
                        builder.addAllEegLocations(getHeadLocations(eegLayout));
                        builder.setEegChannelLayout(eegLayout);
                        break;
                    case "eeg_downsample":
                        builder.setEegDownsample(e.getValue().getAsInt());
                        break;
                    case "afe_gain":
                        builder.setAfeGain(e.getValue().getAsFloat());
                        break;
                    case "battery_percent_remaining":
                        builder.setBatteryPercentRemaining(e.getValue().getAsInt());
                        break;
                    case "battery_millivolts":
                        builder.setBatteryMillivolts(e.getValue().getAsInt());
                        break;
                    case "eeg_units":
                        EEGUnits eegUnits;
                        // Only the exact string "microvolts" selects microvolts; any other value,
                        // including a differently cased one, is recorded as raw Muse 1 units.
                        switch (e.getValue().getAsString()) {
                            case "microvolts":
                                eegUnits = EEGUnits.EEG_MICROVOLTS;
                                break;
                            default:
                                eegUnits = EEGUnits.EEG_MUSE1_RAW;
                                break;
                        }
                        builder.setEegUnits(eegUnits);
                        break;
                    case "acc_units":
                        AccelerometerUnits accelUnits;
                        // Only "milliGs" selects the g-force unit; every other value is recorded
                        // as raw Muse 1 accelerometer units.
                        switch (e.getValue().getAsString()) {
                            case "milliGs":
                                accelUnits = AccelerometerUnits.ACC_GFORCE;
                                break;
                            default:
                                accelUnits = AccelerometerUnits.ACC_MUSE1_RAW;
                                break;
                        }
                        builder.setAccUnits(accelUnits);
                        break;
                    case "eeg_conversion_factor":
                        builder.setEegConversionFactor(e.getValue().getAsFloat());
                        break;
                    case "drlref_conversion_factor":
                        builder.setDrlrefConversionFactor(e.getValue().getAsFloat());
                        break;
                    case "acc_conversion_factor":
                        builder.setAccConversionFactor(e.getValue().getAsFloat());
                        break;
                    case "acc_sample_frequency_hz":
                        builder.setAccSampleFrequencyHz(e.getValue().getAsInt());
                        break;
                    case "drlref_sample_frequency_hz":
                        builder.setDrlrefSampleFrequencyHz(e.getValue().getAsInt());
                        break;
                    case "acc_data_enabled":
                        builder.setAccDataEnabled(e.getValue().getAsBoolean());
                        break;
                    case "drlref_data_enabled":
                        builder.setDrlrefDataEnabled(e.getValue().getAsBoolean());
                        break;
                    case "error_data_enabled":
                        builder.setErrorDataEnabled(e.getValue().getAsBoolean());
                }
            }
            MuseConfig museConfig = builder.build();
            // The timestamp is wall-clock seconds as a double, e.g. 1500 ms since the epoch gives
            // 1.5. The same scheme is used by every message built in this class.
            return MuseData.newBuilder()
                    .setTimestamp(System.currentTimeMillis() / 1000.0)
                    .setDatatype(MuseData.Datatype.CONFIG)
                    .setConfigId(configId)
                    .setExtension(MuseConfig.museData, museConfig)
                    .build();
        }

        /**
         * Splits the layout on single spaces and maps each token by its exact constant name, e.g.
         * "TP9 AF7" gives two locations in that order. Doubled spaces produce empty tokens, which
         * match no constant.
         */
        private List<HeadLocations> getHeadLocations(String eegChannelLayout) {
            String[] strLocations = eegChannelLayout.split(" ");
            ArrayList<HeadLocations> headLocations = new ArrayList<>(strLocations.length);
            for (String strLocation : strLocations) {
                headLocations.add(HeadLocations.valueOf(strLocation));
            }
            return headLocations;
        }

        /**
         * Same approach as the config parser: the JSON in the first string argument fills a
         * MuseVersion, and unknown keys are skipped.
         */
        private MuseData newVersionMessage(OscMessage msg, long configId) {
            if (!msg.typetag().startsWith("s")) {
                return newArbitraryOscMessage(msg);
            }
            MuseVersion.Builder builder = MuseVersion.newBuilder();
            JsonObject json = new JsonParser().parse(msg.get(0).stringValue()).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                switch (e.getKey()) {
                    case "hardware_version":
                        builder.setHardwareVersion(e.getValue().getAsString());
                        break;
                    case "firmware_version":
                        // The JSON key firmware_version is stored in the headset-firmware field.
                        builder.setFirmwareHeadsetVersion(e.getValue().getAsString());
                        break;
                    case "firmware_bootloader_version":
                        builder.setFirmwareBootloaderVersion(e.getValue().getAsString());
                        break;
                    case "firmware_type":
                        builder.setFirmwareType(e.getValue().getAsString());
                        break;
                    case "build_number":
                        builder.setBuildNumber(e.getValue().getAsString());
                        break;
                    case "protocol_version":
                        builder.setProtocolVersion(e.getValue().getAsString());
                        break;
                }
            }
            MuseVersion museVersion = builder.build();
            return MuseData.newBuilder()
                    .setTimestamp(System.currentTimeMillis() / 1000.0)
                    .setDatatype(MuseData.Datatype.VERSION)
                    .setConfigId(configId)
                    .setExtension(MuseVersion.museData, museVersion)
                    .build();

        }

        /**
         * Keeps any message as text: address, type tag, then each argument's toString(), separated
         * by single spaces. For example, "/muse/acc" with tag "ff" and arguments 1.0 and 2.0
         * becomes "/muse/acc ff 1.0 2.0". No config_id is set.
         */
        private MuseData newArbitraryOscMessage(OscMessage msg) {
            StringBuilder text = new StringBuilder()
                    .append(msg.addrPattern()).append(" ")
                    .append(msg.typetag()).append(" ");
            for (Object o : msg.arguments()) {
                text.append(o.toString()).append(" ");
            }
            // With no arguments the text ends in one space after the type tag, which this also
            // removes, giving "address tag".
            String eventData = text.substring(0, text.length() - 1); // strip last space
            Annotation annotation = Annotation.newBuilder()
                    .setEventDataFormat(Annotation.Format.OSC)
                    .setEventData(eventData)
                    .build();
            return MuseData.newBuilder()
                    .setTimestamp(System.currentTimeMillis() / 1000.0)
                    .setDatatype(MuseData.Datatype.ANNOTATION)
                    .setExtension(Annotation.museData, annotation)
                    .build();

        }

        /**
         * Needs at least four leading floats. Every float argument is then kept and non-float ones
         * are skipped, e.g. tag "ffffif" keeps arguments 0, 1, 2, 3 and 5.
         */
        private MuseData newEegMessage(OscMessage msg, long configId) {
            if (!msg.typetag().startsWith("ffff")) {
                return newArbitraryOscMessage(msg);
            }
            EEG.Builder b = EEG.newBuilder();
            // The index i is used both for the type tag and for msg.get, so the values keep their
            // argument positions.
            for (int i = 0; i < msg.typetag().length(); i++) {
                if (msg.typetag().charAt(i) == 'f') {
                    b.addValues(msg.get(i).floatValue());
                }
            }
            EEG eeg = b.build();
            return MuseData.newBuilder()
                    .setTimestamp(System.currentTimeMillis() / 1000.0)
                    .setConfigId(configId)
                    .setDatatype(MuseData.Datatype.EEG)
                    .setExtension(EEG.museData, eeg)
                    .build();
        }

        /**
         * DRL and reference readings go into the EEG message type through its drl and ref fields
         * rather than its values list, and share the EEG datatype.
         */
        private MuseData newDrlRefMessage(OscMessage msg, long configId) {
            if (!msg.typetag().startsWith("ff")) {
                return newArbitraryOscMessage(msg);
            }
            EEG eeg = EEG.newBuilder()
                    .setDrl(msg.get(0).floatValue())
                    .setRef(msg.get(1).floatValue())
                    .build();
            return MuseData.newBuilder()
                    .setTimestamp(System.currentTimeMillis() / 1000.0)
                    .setConfigId(configId)
                    .setDatatype(MuseData.Datatype.EEG)
                    .setExtension(EEG.museData, eeg)
                    .build();
        }

        /**
         * Needs four leading integers: percent remaining, fuel-gauge millivolts, ADC millivolts
         * and temperature, in that order; extra arguments are ignored.
         */
        private MuseData newBatteryMessage(OscMessage msg, long configId) {
            if (!msg.typetag().startsWith("iiii")) {
                return newArbitraryOscMessage(msg);
            }
            Battery battery = Battery.newBuilder()
                    .setPercentRemaining(msg.get(0).intValue())
                    .setBatteryFuelGaugeMillivolts(msg.get(1).intValue())
                    .setBatteryAdcMillivolts(msg.get(2).intValue())
                    .setTemperatureCelsius(msg.get(3).intValue())
                    .build();
            return MuseData.newBuilder()
                    .setTimestamp(System.currentTimeMillis() / 1000.0)
                    .setDatatype(MuseData.Datatype.BATTERY)
                    .setConfigId(configId)
                    .setExtension(Battery.museData, battery)
                    .build();
        }

        /**
         * Uses only the first three floats as the three axes; any further arguments are ignored.
         */
        private MuseData newAccelMessage(OscMessage msg, long configId) {
            if (!msg.typetag().startsWith("fff")) {
                return newArbitraryOscMessage(msg);
            }
            Accelerometer accelerometer = Accelerometer.newBuilder()
                    .setAcc1(msg.get(0).floatValue())
                    .setAcc2(msg.get(1).floatValue())
                    .setAcc3(msg.get(2).floatValue())
                    .build();
            return MuseData.newBuilder()
                    .setTimestamp(System.currentTimeMillis() / 1000.0)
                    .setDatatype(MuseData.Datatype.ACCEL)
                    .setConfigId(configId)
                    .setExtension(Accelerometer.museData, accelerometer)
                    .build();
        }

        /**
         * Needs at least four leading ints, then keeps every int argument in order, like the float
         * filter in newEegMessage.
         */
        private MuseData newQuantMessage(OscMessage msg, long configId) {
            if (!msg.typetag().startsWith("iiii")) {
                return newArbitraryOscMessage(msg);
            }
            MuseQuantization.Builder b = MuseQuantization.newBuilder();
            for (int i = 0; i < msg.typetag().length(); i++) {
                if (msg.typetag().charAt(i) == 'i') {
                    b.addValues(msg.get(i).intValue());
                }
            }
            MuseQuantization quantization = b.build();
            return MuseData.newBuilder()
                    .setTimestamp(System.currentTimeMillis() / 1000.0)
                    .setDatatype(MuseData.Datatype.QUANT)
                    .setConfigId(configId)
                    .setExtension(MuseQuantization.museData, quantization)
                    .build();
        }

        /**
         * Turns a marking label into a plain-string annotation. A "/BEGIN" or "/END" suffix
         * becomes the event type and is stripped, e.g. "blink/BEGIN" gives type begin with data
         * "blink".
         */
        public MuseData recordMarking(Marking marking) {
            Annotation.Builder b = Annotation.newBuilder()
                    .setEventDataFormat(Annotation.Format.PLAIN_STRING);
            String message = marking.getLabel();
            if (marking.getLabel().endsWith("/BEGIN")) {
                b.setEventType("begin");
                message = message.substring(0, message.lastIndexOf("/BEGIN"));
            } else if (marking.getLabel().endsWith("/END")) {
                b.setEventType("end");
                message = message.substring(0, message.lastIndexOf("/END"));
            } else {
                // Labels without either suffix are kept whole as a single instance event.
                b.setEventType("instance");
            }
            Annotation annotation = b.setEventData(message).build();
            // Like OSC annotations, markings carry no config_id, because they do not come from a
            // headset.
            return MuseData.newBuilder()
                    .setTimestamp(System.currentTimeMillis() / 1000.0)
                    .setDatatype(MuseData.Datatype.ANNOTATION)
                    .setExtension(Annotation.museData, annotation)
                    .build();

        }
    }

}
