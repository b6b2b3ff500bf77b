/*
 * Turns incoming OSC messages into Signal objects and sends each message's numeric arguments
 * downstream as one timestamped packet. Each argument is keyed by port, address pattern and
 * argument index, and for TCP also by a small integer client id given to each remote address;
 * looking up before creating means one key yields one Signal, made on first sight or rebuilt from
 * saved JSON. TCP client ids are recycled: ids freed on disconnect wait in a queue, and ids
 * remapped from a save are handed first to newly seen TCP clients. A shared static record binds
 * incoming signals to a fixed set of default input roles and forgets them after a second without
 * data.
 */
package ix.graphs.io.osc;

import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.norrorel.ix.netP5.NetAddress;
import com.norrorel.ix.netP5.TcpClient;
import com.norrorel.ix.netP5.TcpEventListener;
import com.norrorel.ix.oscP5.OscMessage;

import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.signal.SignalPacket;
import ix.graphs.signal.SignalSource;
import ix.graphs.signal.SignalType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class OscSignalSource extends SignalSource implements OscMessageListener, Signal.SignalIdSource, TcpEventListener {

    /**
     * UDP lookup tree: port, then address pattern, then argument index, down to the Signal.
     */
    private final HashMap<Integer, HashMap<String, HashMap<Integer, Signal>>> udpOscIds = new HashMap<>();
    /**
     * TCP lookup tree: client id, then port, address pattern and argument index, down to the
     * Signal.
     */
    private final HashMap<Integer, HashMap<Integer, HashMap<String, HashMap<Integer, Signal>>>> tcpOscIds = new HashMap<>();
    /**
     * Maps a client id read from saved JSON to the id assigned in this run; its sorted keys let
     * oscEvent hand the lowest saved id's signals to the next new TCP client.
     */
    private final TreeMap<Integer, Integer> loadedTcpClientIds = new TreeMap<>();
    /**
     * Remote address of each connected TCP client to its client id; entries are removed on
     * disconnect.
     */
    private final HashMap<NetAddress, Integer> tcpClientIds = new HashMap<>();
    /**
     * Ids freed by disconnects; add appends and pop takes the head, so the oldest freed id is
     * reused first.
     */
    private final LinkedList<Integer> availableTcpClientIds = new LinkedList<>();
    /**
     * Grows only when neither a loaded nor a freed id is available, so ids stay small and dense.
     */
    private int nextTcpClientId = 0;
    /**
     * Receives a group for each message whose first argument produced a new signal.
     */
    private final SignalIdGroups groupSource;
    /**
     * Static, so all instances share one set of default roles and one timer thread, started when
     * the class is first used.
     */
    private static final DefaultSignals defaultSignals = new DefaultSignals();

    public OscSignalSource(SignalIdGroups idGroups){
        groupSource = idGroups;
    }

    @Override
    public synchronized Signal loadSignalId(JsonElement e) {
        // Expects "Signal Source", "Index" and "Port"; "TCP" is optional and an absent key means
        // UDP.
        final JsonObject jsonId = e.getAsJsonObject();
        final String addrPatt = jsonId.get("Signal Source").getAsString();
        final int index = jsonId.get("Index").getAsInt();
        final int port = jsonId.get("Port").getAsInt();
        final boolean tcpSignal = jsonId.has("TCP") && jsonId.get("TCP").getAsBoolean();
        Signal signal;
        if(tcpSignal) {
            // Ids saved by an earlier run are remapped so that all signals saved under one id land
            // under one new id; for example saved ids 3 and 7 with nextTcpClientId at 0 become 0
            // and 1.
            final int oldClientId = jsonId.get("Client ID").getAsInt();
            Integer newClientId = loadedTcpClientIds.get(oldClientId);
            if (newClientId == null) {
                if (availableTcpClientIds.size() > 0) {
                    newClientId = availableTcpClientIds.pop();
                } else {
                    newClientId = nextTcpClientId;
                    nextTcpClientId++;
                }
                loadedTcpClientIds.put(oldClientId, newClientId);
            }
            // An existing signal is returned as is, and the saved "Base" is applied only to a
            // newly created one.
            signal = getTcpSignal(addrPatt, index, port, newClientId);
            if(signal == null){
                signal = createTcpSignal(addrPatt, index, port, newClientId);
                signal.load(jsonId.get("Base"));
            }
        } else {
            signal = getUdpSignal(addrPatt, index, port);
            if(signal == null){
                signal = createUdpSignal(addrPatt, index, port);
                signal.load(jsonId.get("Base"));
            }
        }
        return signal;
    }

    @Override
    public synchronized void oscEvent(OscMessage msg, int port) {
        final String typeTag = msg.typetag();
        // A message with no int, float or double argument is dropped and no packet is sent.
        if(typeTag.contains("i") || typeTag.contains("f") || typeTag.contains("d")) {
            // One timestamp is taken for all arguments of the message.
            long timeStamp = System.nanoTime();
            HashMap<Signal, Float> data = Maps.newHashMapWithExpectedSize(typeTag.length());
            final String addrPatt = msg.addrPattern();
            // Stays null unless argument 0 is new, so a group forms only when a message's first
            // argument was never seen.
            ArrayList<Signal> newGroup = null;
            for (int index = 0; index < msg.arguments().length; index++) {
                // Non-numeric arguments are skipped, but index still advances so each signal's
                // index matches the argument position.
                final Float value = getValue(msg, index);
                if (value != null) {
                    Signal signal;
                    final TcpClient client = msg.tcpConnection();
                    if(client == null) {
                        signal = getUdpSignal(addrPatt, index, port);
                        if(signal == null) {
                            if(index == 0) {
                                newGroup = new ArrayList<>(msg.arguments().length);
                            }
                            signal = createUdpSignal(addrPatt, index, port);
                        }
                    } else {
                        final NetAddress net = client.netAddress();
                        Integer clientId = tcpClientIds.get(net);
                        if (clientId == null) {
                            if (loadedTcpClientIds.size() > 0) {
                                // A new TCP client first adopts the signals loaded for the lowest
                                // saved id; removing that entry stops a later client taking the
                                // same one.
                                clientId = loadedTcpClientIds.remove(loadedTcpClientIds.keySet().iterator().next());
                            } else if (availableTcpClientIds.size() > 0) {
                                clientId = availableTcpClientIds.pop();
                            } else {
                                clientId = nextTcpClientId;
                                nextTcpClientId++;
                            }
                            tcpClientIds.put(net, clientId);
                        }

                        signal = getTcpSignal(addrPatt, index, port, clientId);
                        if(signal == null) {
                            if(index == 0) {
                                newGroup = new ArrayList<>(msg.arguments().length);
                            }
                            signal = createTcpSignal(addrPatt, index, port, clientId);
                        }
                    }
                    // Once a group starts, every later numeric argument joins it, even one whose
                    // signal already existed.
                    if(newGroup != null) {
                        newGroup.add(signal);
                    }
                    // Passes the remote address for TCP and null for UDP, which setDefaultSignals
                    // uses to tell the two apart.
                    setDefaultSignals(addrPatt, index, port, client == null ? null : client.netAddress(), signal);
                    data.put(signal, value);
                }
            }
            // Groups of one signal are not registered.
            if(newGroup != null && newGroup.size() > 1) {
                final Signal id =  groupSource.addGroup(newGroup);
                // addGroup may return null, in which case no label is set.
                if (id != null) {
                    id.setLabel(addrPatt);
                }
            }
            send(new SignalPacket(timeStamp, data));
        }
    }

    /**
     * Returns null as soon as any level of the tree is missing, without creating anything.
     */
    private Signal getTcpSignal(String addrPatt, int index, int port, int clientId){
        final HashMap<Integer, HashMap<String, HashMap<Integer, Signal>>> clientIdMap = tcpOscIds.get(clientId);
        if(clientIdMap == null){
            return null;
        }
        final HashMap<String, HashMap<Integer, Signal>> portMap = clientIdMap.get(port);
        if(portMap == null){
            return null;
        }
        final HashMap<Integer, Signal> addrPattMap = portMap.get(addrPatt);
        if(addrPattMap == null){
            return null;
        }
        return addrPattMap.get(index);
    }

    /**
     * Creates each missing level of the tree on the way down and returns an existing signal if one
     * is already stored under the key.
     */
    private Signal createTcpSignal(String addrPatt, int index, int port, int clientId){
        HashMap<Integer, HashMap<String, HashMap<Integer, Signal>>> clientIdMap = tcpOscIds.get(clientId);
        if(clientIdMap == null){
            clientIdMap = new HashMap<>();
            tcpOscIds.put(clientId, clientIdMap);
        }
        HashMap<String, HashMap<Integer, Signal>> portMap = clientIdMap.get(port);
        if(portMap == null){
            portMap = new HashMap<>();
            clientIdMap.put(port, portMap);
        }
        HashMap<Integer, Signal> addrPattMap = portMap.get(addrPatt);
        if(addrPattMap == null){
            addrPattMap = new HashMap<>();
            portMap.put(addrPatt, addrPattMap);
        }
        Signal signal = addrPattMap.get(index);
        if(signal == null){
            signal = new TcpOscSignal(addrPatt, index, port, clientId);
            addrPattMap.put(index, signal);
        }
        return signal;
    }

    /**
     * Same lookup as getTcpSignal without the client id level.
     */
    private Signal getUdpSignal(String addrPatt, int index, int port){
        final HashMap<String, HashMap<Integer, Signal>> portMap = udpOscIds.get(port);
        if(portMap == null){
            return null;
        }
        final HashMap<Integer, Signal> addrPattMap = portMap.get(addrPatt);
        if(addrPattMap == null){
            return null;
        }
        return addrPattMap.get(index);
    }

    /**
     * Same create-or-return walk as createTcpSignal without the client id level.
     */
    private Signal createUdpSignal(String addrPatt, int index, int port){
        HashMap<String, HashMap<Integer, Signal>> portMap = udpOscIds.get(port);
        if(portMap == null){
            portMap = new HashMap<>();
            udpOscIds.put(port, portMap);
        }
        HashMap<Integer, Signal> addrPattMap = portMap.get(addrPatt);
        if(addrPattMap == null){
            addrPattMap = new HashMap<>();
            portMap.put(addrPatt, addrPattMap);
        }
        Signal signal = addrPattMap.get(index);
        if(signal == null){
            signal = new UdpOscSignal(addrPatt, index, port);
            addrPattMap.put(index, signal);
        }
        return signal;
    }

    private Float getValue(OscMessage msg, int index){
        // The type tag character at position index describes argument index; any other tag yields
        // null and the argument is skipped.
        switch (msg.typetag().charAt(index)) {
            case 'f':
                return msg.get(index).floatValue();
            case 'i':
                return (float)msg.get(index).intValue();
            case 'd':
                // Only the upper end is clamped: 1e300 becomes Float.MAX_VALUE, while -1e300 casts
                // to negative infinity.
                return (float)Math.min(msg.get(index).doubleValue(), Float.MAX_VALUE);
            default:
                return null;
        }
    }

    private void setDefaultSignals(String addrPatt, int index, int port, NetAddress client, Signal signal) {
        // Once all ten roles are filled, the assignment step is skipped, but the seen flag below
        // is still refreshed.
        if(!defaultSignals.isAllDefaultSignalsSet()) {
            synchronized (defaultSignals) {
                // The first message after a clear claims the default client, by remote address for
                // TCP or by port for UDP.
                if(!defaultSignals.isDefaultSignalClientDetermined()){
                    if(client != null) {
                        defaultSignals.setTcpClient(client);
                    } else {
                        defaultSignals.setUdpClient(port);
                    }
                }
                // Only signals from the claimed client or port fill roles; other senders are
                // ignored.
                if((!defaultSignals.isUdpClient() && defaultSignals.getClient().equals(client)) ||
                        (defaultSignals.isUdpClient() && defaultSignals.getPort() == port)) {
                    final DefaultInputSource source = DefaultSignals.getDefaultSource(addrPatt, index);
                    if (source != null) {
                        defaultSignals.setSignal(source, signal);
                    }
                }
            }
        }
        // Marks the window as active so the timer does not clear the roles.
        if(defaultSignals.isUsingSignal(signal)) {
            defaultSignals.defaultSignalSeen();
        }
    }

    @Override
    public synchronized void receiveTcpEvent(TcpEvent e) {
        switch (e.getEvent()) {
            case CLIENT_DISCONNECTED:
                // Only the address mapping is dropped; the client's signals stay in tcpOscIds, so
                // the next client given this id gets the same Signal objects.
                final Integer clientId = tcpClientIds.remove(e.getClient());
                if (clientId != null) {
                    availableTcpClientIds.add(clientId);
                }
                break;
        }
    }

    /**
     * Roles that a default input signal can fill, looked up by getDefaultSignalId.
     */
    public enum DefaultInputSource {
        NOISE_DRLREF,
        NOISE_LEFT_EAR,
        NOISE_LEFT_FOREHEAD,
        NOISE_RIGHT_FOREHEAD,
        NOISE_RIGHT_EAR,
        EEG_LEFT_EAR,
        EEG_LEFT_FOREHEAD,
        EEG_RIGHT_FOREHEAD,
        EEG_RIGHT_EAR,
        BATTERY_PERCENTAGE
    }

    /**
     * Holds which signal fills each role and which single client or port supplies them, guarded by
     * its own monitor.
     */
    private static class DefaultSignals {

        /**
         * Address patterns that getDefaultSource maps to roles.
         */
        public static final String HSI_ADDRESS_PATTERN = "/muse/elements/horseshoe";
        public static final String DRL_REF_PATTERN = "/muse/elements/touching_forehead";
        public static final String EEG_ADDRESS_PATTERN = "/muse/eeg";
        public static final String BATTERY_ADDRESS_PATTERN = "/muse/batt";

        /**
         * Set when a role signal arrives; the timer checks and resets it once a second.
         */
        private boolean defaultSignalsSeen = false;
        /**
         * True when the claimed source is a UDP port, false when it is a TCP remote address.
         */
        private boolean udpClient;
        private NetAddress client = null;
        /**
         * -1 means no UDP port is claimed.
         */
        private int port = -1;
        private final EnumMap<DefaultInputSource, Signal> ids = new EnumMap<>(DefaultInputSource.class);

        /**
         * The scheduler's single thread first runs the task one second after construction and then
         * every second.
         */
        public DefaultSignals(){
            // Forget the default client if none of its signals arrived within the last second
            Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Locks the same monitor as the synchronized methods, so the check and reset
                    // cannot interleave with setDefaultSignals.
                    synchronized (DefaultSignals.this) {
                        if(!defaultSignalsSeen) {
                            clearClient();
                        }
                        // Reset after the check, so each one-second window needs a fresh sighting.
                        defaultSignalsSeen = false;
                    }
                }
            }, 1, 1, TimeUnit.SECONDS);
        }

        public synchronized boolean isUsingSignal(Signal signal){
            return ids.containsValue(signal);
        }

        /**
         * Emptying the roles makes isAllDefaultSignalsSet false, so the next message claims a
         * client again; udpClient is left as is and is overwritten on the next claim.
         */
        public synchronized void clearClient(){
            ids.clear();
            client = null;
            port = -1;
        }

        public synchronized void defaultSignalSeen(){
            defaultSignalsSeen = true;
        }

        /**
         * True once either a UDP port or a TCP address is recorded.
         */
        public boolean isDefaultSignalClientDetermined(){
            return port != -1 || client != null;
        }

        /**
         * Maps a pattern and argument index to a role, for example the EEG pattern with index 2
         * gives EEG_RIGHT_FOREHEAD and index 4 gives null.
         */
        public static DefaultInputSource getDefaultSource(String addrPattern, int index) {
            switch (addrPattern) {
                case HSI_ADDRESS_PATTERN:
                    switch (index) {
                        case 0:
                            return DefaultInputSource.NOISE_LEFT_EAR;
                        case 1:
                            return DefaultInputSource.NOISE_LEFT_FOREHEAD;
                        case 2:
                            return DefaultInputSource.NOISE_RIGHT_FOREHEAD;
                        case 3:
                            return DefaultInputSource.NOISE_RIGHT_EAR;
                        default:
                            return null;
                    }
                case DRL_REF_PATTERN:
                    return index == 0 ? DefaultInputSource.NOISE_DRLREF : null;
                case EEG_ADDRESS_PATTERN:
                    switch (index) {
                        case 0:
                            return DefaultInputSource.EEG_LEFT_EAR;
                        case 1:
                            return DefaultInputSource.EEG_LEFT_FOREHEAD;
                        case 2:
                            return DefaultInputSource.EEG_RIGHT_FOREHEAD;
                        case 3:
                            return DefaultInputSource.EEG_RIGHT_EAR;
                        default:
                            return null;
                    }
                case BATTERY_ADDRESS_PATTERN:
                    return index == 0 ? DefaultInputSource.BATTERY_PERCENTAGE : null;
                default:
                    return null;
            }
        }

        /**
         * True only when every one of the ten roles has a signal.
         */
        public synchronized boolean isAllDefaultSignalsSet(){
            return ids.size() == DefaultInputSource.values().length;
        }

        public synchronized void setSignal(DefaultInputSource s, Signal id){
            ids.put(s, id);
        }

        public synchronized Signal getSignal(DefaultInputSource s){
            return ids.get(s);
        }

        public synchronized void setUdpClient(int port){
            this.port = port;
            this.udpClient = true;
        }

        public synchronized void setTcpClient(NetAddress client){
            this.client = client;
            this.udpClient = false;
        }

        public synchronized int getPort(){
            return port;
        }

        public synchronized NetAddress getClient(){
            return client;
        }

        private synchronized boolean isUdpClient(){
            return udpClient;
        }
    }

    /**
     * Signal for one argument of a UDP OSC message on one port.
     */
    private static class UdpOscSignal extends Signal {

        private String addrPatt;
        private int index;
        private int port;

        private String comparisonString;

        private UdpOscSignal(String addrPatt, int index, int port){
            // The first string includes the argument index and the second omits it, so all
            // arguments of one pattern and port give the same second string; the label reads like
            // "/x (2)".
            super(String.format("UDP OSC %d %s %d", port, addrPatt, index), String.format("UDP OSC %d %s", port, addrPatt));
            this.addrPatt = addrPatt;
            this.index = index;
            this.port = port;
            this.setLabel(String.format("%s (%d)", addrPatt, index));
        }

        @Override
        public SignalType getType() {
            return SignalType.OSC;
        }

        @Override
        public JsonElement save() {
            final JsonObject idJson = new JsonObject();
            idJson.add("Base", super.save());
            idJson.add("Signal Source", new JsonPrimitive(addrPatt));
            idJson.add("Index", new JsonPrimitive(index));
            idJson.add("Port", new JsonPrimitive(port));
            idJson.add("TCP", new JsonPrimitive(false));
            final JsonObject savedId = new JsonObject();
            savedId.add("Signal Type", new JsonPrimitive(getType().name()));
            savedId.add("Signal", idJson);
            return savedId;
        }

        public String getAddrPatt(){
            return addrPatt;
        }

        public int getIndex(){
            return index;
        }

    }

    /**
     * Signal for one argument of a TCP OSC message, additionally keyed by client id.
     */
    private static class TcpOscSignal extends Signal {

        private NetAddress clientAddress;
        private String addrPatt;
        private int index;
        private int clientId;
        private int port;

        public TcpOscSignal(String addrPatt, int index, int port, int clientId){
            // Both strings include the port and client id, so the same pattern from two clients
            // yields distinct values.
            super(String.format("TCP OSC %d %d %s %d", port, clientId, addrPatt, index), String.format("TCP OSC %d %d %s", port, clientId, addrPatt));
            this.port = port;
            this.clientId = clientId;
            this.addrPatt = addrPatt;
            this.index = index;
            this.setLabel(String.format("%s (%d)", addrPatt, index));
        }

        @Override
        public JsonElement save() {
            final JsonObject idJson = new JsonObject();
            idJson.add("Base", super.save());
            idJson.add("Signal Source", new JsonPrimitive(addrPatt));
            idJson.add("Index", new JsonPrimitive(index));
            idJson.add("Port", new JsonPrimitive(port));
            // Saves this run's client id; loadSignalId remaps it to a fresh id on the next load.
            idJson.add("Client ID", new JsonPrimitive(clientId));
            idJson.add("TCP", new JsonPrimitive(true));
            final JsonObject savedId = new JsonObject();
            savedId.add("Signal Type", new JsonPrimitive(getType().name()));
            savedId.add("Signal", idJson);
            return savedId;
        }

        @Override
        public SignalType getType() {
            return SignalType.OSC;
        }
    }

    /**
     * Returns the signal currently filling the role, or null if the role is unfilled or was
     * cleared by the timer.
     */
    public static Signal getDefaultSignalId(DefaultInputSource s){
        synchronized(defaultSignals) {
            return defaultSignals.getSignal(s);
        }
    }
}
