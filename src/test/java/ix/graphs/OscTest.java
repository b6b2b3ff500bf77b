/*
 * End-to-end tests of the running program's OSC input, forwarding and marking. Each test sends UDP
 * datagrams or length-prefixed TCP frames built with Osc, then polls shared objects with waitFor
 * until the effect shows. Those objects are the incoming-message stats listener, the display's
 * signal cache, the forwarder and the marker. All tests share the one RunningApp, so each uses its
 * own address patterns and free ports. Port and pane operations run on the event dispatch thread
 * through onEdt.
 */
package ix.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ix.graphs.gui.osc.ForwardingMessagesPane;
import ix.graphs.gui.osc.IncomingOscPane;
import ix.graphs.io.osc.ForwardedOscMessages;
import ix.graphs.io.osc.IncomingOscMessageStats;
import ix.graphs.io.osc.NetAddress;
import ix.graphs.io.osc.OscForwarder;
import ix.graphs.io.osc.OscPortal;
import ix.graphs.marker.Marker;
import ix.graphs.marker.Marking;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalCache;
import ix.graphs.signal.SignalTimeSeries;
import ix.graphs.signal.options.SignalOption;
import ix.graphs.visualizer.VisualizerDisplay;
import ix.graphs.visualizer.visualizers.ScrollingLineGraph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.Test;

public class OscTest {
    private final RunningApp app;
    /**
     * The incoming section, which opens, closes and reports ports. openPort's second argument is
     * true for UDP and false for TCP.
     */
    private final OscPortal portal;

    public OscTest() throws Exception {
        app = RunningApp.get();
        portal = app.section("Incoming OSC Config");
    }

    /**
     * Binding a probe DatagramSocket fails with SocketException when the port is already held, so
     * true means someone, here the portal, holds it. The probe is released at once by
     * try-with-resources.
     */
    private static boolean udpBound(int port) {
        try (DatagramSocket s = new DatagramSocket(port)) {
            return false;
        } catch (SocketException e) {
            return true;
        }
    }

    @Test
    public void portsOpenAndCloseAndABusyPortIsRefused() throws Exception {
        int udp = RunningApp.freePort();
        int tcp = RunningApp.freePort();
        RunningApp.onEdt(() -> {
            assertTrue(portal.openPort(udp, true));
            assertTrue(portal.openPort(tcp, false));
        });
        assertTrue(udpBound(udp));
        // Connecting succeeds only if something listens on the TCP port; otherwise the constructor
        // throws and the test fails.
        new Socket(InetAddress.getLoopbackAddress(), tcp).close();

        RunningApp.onEdt(() -> {
            portal.closePort(udp);
            portal.closePort(tcp);
            assertFalse(portal.isPortOpen(udp));
            // freed at once, as a configuration load needs
            assertTrue(portal.openPort(udp, true));
            assertTrue(portal.openPort(tcp, false));
            portal.closePort(udp);
            portal.closePort(tcp);
            // An ephemeral port held by this ServerSocket must be refused, and must not be
            // reported as open afterwards.
            try (ServerSocket busy = new ServerSocket(0)) {
                assertFalse(portal.openPort(busy.getLocalPort(), false));
                assertFalse(portal.isPortOpen(busy.getLocalPort()));
            }
            // 70000 exceeds the largest port number, 65535, so openPort has to return false rather
            // than throw.
            assertFalse(portal.openPort(70000, true));
        });
    }

    @Test
    public void closingOnePortInThePaneOffersToCloseThePortSelectedNext() throws Exception {
        int first = RunningApp.freePort();
        int second = RunningApp.freePort();
        IncomingOscPane pane = RunningApp.find(SignalVisualizerApp.mainFrame, IncomingOscPane.class).get(0);
        JComboBox<?> combo = RunningApp.find(pane, JComboBox.class).get(0);
        // The open/close toggle is picked by its text suffix, since it reads "Open Port" or "Close
        // Port" depending on the selected port.
        JButton button = RunningApp.find(pane, JButton.class).stream().filter(b -> b.getText().endsWith(" Port")).findFirst().get();
        RunningApp.onEdt(() -> {
            portal.openPort(first, true);
            portal.openPort(second, true);
            combo.setSelectedItem(Integer.toString(first));
            assertEquals("Close Port", button.getText());
            // After the click, the combo must have moved to a port that is still open (here the
            // second one), so the button still offers Close Port.
            button.doClick();
            assertFalse(portal.isPortOpen(first));
            assertTrue(portal.isPortOpen(Integer.parseInt((String) combo.getSelectedItem())));
            assertEquals("Close Port", button.getText());
            portal.closePort(second);
        });
    }

    @Test
    public void theIncomingTableListsEachKindOfMessageWithItsSender() throws Exception {
        IncomingOscMessageStats stats = app.listener(IncomingOscMessageStats.class);
        // Osc writes the tag ",fis" for float, int and string. The table is expected to show it
        // without the leading comma.
        app.send("/stats/kind", 1.5f, 2, "text");
        RunningApp.waitFor(() -> row(stats, "/stats/kind") >= 0, "the message's row");
        int row = row(stats, "/stats/kind");
        assertEquals("fis", stats.getTypeTag(row));
        assertEquals("127.0.0.1", stats.getAddress(row).getHostname());
        // The row pairs the sender's host with the port the message arrived on. app.send's socket
        // has an ephemeral port of its own.
        assertEquals(app.udpPort, stats.getAddress(row).getPort());
        // The row index is looked up again on each poll, because messages from other tests can add
        // rows and shift it.
        RunningApp.waitFor(() -> stats.getIncomingRate(row(stats, "/stats/kind")) == 1, "the rate");
    }

    /**
     * A pattern can have several rows: one per TCP client, and separate rows for the marker
     * messages that differ in their type tags.
     */
    private static int rows(IncomingOscMessageStats stats, String addrPatt) {
        int rows = 0;
        for (int i = 0; i < stats.size(); i++) if (stats.getAddressPattern(i).equals(addrPatt)) rows++;
        return rows;
    }

    private static int row(IncomingOscMessageStats stats, String addrPatt) {
        for (int i = 0; i < stats.size(); i++) if (stats.getAddressPattern(i).equals(addrPatt)) return i;
        // -1 means the pattern has not reached the table yet.
        return -1;
    }

    /**
     * Signal labels are the address pattern followed by the argument index in parentheses, such as
     * "/plot/eeg (3)" for the fourth argument. The method returns null while no such signal
     * exists.
     */
    static Signal signal(SignalCache cache, String label) {
        for (Signal s : signals(cache)) if (s.getLabel().equals(label)) return s;
        return null;
    }

    /** A copy, as the display's thread adds signals meanwhile. */
    static List<Signal> signals(SignalCache cache) {
        return new ArrayList<>(cache.getAvailableSignals());
    }

    static float lastValue(SignalCache cache, String label) {
        SignalTimeSeries series = cache.getSignal(signal(cache, label));
        // This reads the newest sample, so callers first wait until the series has samples.
        return series.get(series.size() - 1).floatValue();
    }

    @Test
    public void signalsInABundleReachAScrollingLineGraph() throws Exception {
        VisualizerDisplay display = app.section("Visualizers");
        // The cache is taken from whichever declared field of the display has the SignalCache
        // type.
        SignalCache cache = RunningApp.fieldOfType(display, SignalCache.class);
        ScrollingLineGraph[] graph = new ScrollingLineGraph[1];
        // The one-element array carries the new graph out of the lambda run on the event dispatch
        // thread.
        RunningApp.onEdt(() -> graph[0] = (ScrollingLineGraph) display.addVisualizer("eeg", "Scrolling Line Graph"));
        // The int argument of "/plot/other" also becomes a signal, whose samples read back as 5f.
        byte[] bundle = Osc.bundle(Osc.message("/plot/eeg", 1f, 2f, 3f, 4f), Osc.message("/plot/other", 5));
        sendDatagram(bundle);
        RunningApp.waitFor(() -> signal(cache, "/plot/eeg (3)") != null && signal(cache, "/plot/other (0)") != null, "the signals");
        // The second signal option is taken as the drawing toggle; set(true, signal) turns it on
        // for one signal.
        SignalOption<Signal> draw = graph[0].getSignalOptions().get(1);
        RunningApp.onEdt(() -> {
            for (String label : new String[] {"/plot/eeg (0)", "/plot/eeg (3)", "/plot/other (0)"})
                draw.set(true, signal(cache, label));
        });
        // The first datagram only made the signals known. This one, sent after they are enabled,
        // supplies the samples checked below.
        sendDatagram(bundle);
        RunningApp.waitFor(() -> cache.getSignal(signal(cache, "/plot/eeg (3)")).size() > 0
                && cache.getSignal(signal(cache, "/plot/other (0)")).size() > 0, "the samples");
        assertEquals(1f, lastValue(cache, "/plot/eeg (0)"), 0f);
        // Index 3 is the fourth float of "/plot/eeg", 4f.
        assertEquals(4f, lastValue(cache, "/plot/eeg (3)"), 0f);
        assertEquals(5f, lastValue(cache, "/plot/other (0)"), 0f);
    }

    /**
     * Sends raw bytes, such as a bundle, unlike app.send, which always builds a single message.
     */
    private void sendDatagram(byte[] packet) throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), app.udpPort));
        }
    }

    @Test
    public void chosenMessagesAndMarkingsAreForwardedOverUdpAndTcp() throws Exception {
        OscForwarder forwarder = app.section("Outgoing OSC Config");
        try (DatagramSocket udpListener = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             ServerSocket tcpListener = new ServerSocket(0)) {
            // The timeouts make receive and accept fail after 10 s instead of hanging the run.
            udpListener.setSoTimeout(10000);
            tcpListener.setSoTimeout(10000);
            NetAddress udp = new NetAddress("127.0.0.1", udpListener.getLocalPort());
            NetAddress tcp = new NetAddress("127.0.0.1", tcpListener.getLocalPort());
            assertTrue(forwarder.addForwardingAddress(udp, false));
            // The second argument is true for the TCP recipient, which the forwarder then connects
            // to.
            assertTrue(forwarder.addForwardingAddress(tcp, true));
            // Accepting before any message is sent ensures the TCP connection exists to carry
            // them.
            try (Socket connection = tcpListener.accept()) {
                RunningApp.waitFor(() -> forwarder.getForwardedMessages(tcp) != null && forwarder.getForwardedMessages(udp) != null, "the recipients");
                // A pattern must have been seen before it appears in a recipient's list, so one
                // message is sent first.
                app.send("/fwd/first", 1f);
                RunningApp.waitFor(() -> knows(forwarder.getForwardedMessages(udp), "/fwd/first"), "the first pattern");
                // UDP now forwards only "/fwd/second", while TCP forwards everything, so
                // "/fwd/first" with 2f goes to TCP alone.
                forwarder.getForwardedMessages(udp).startForwardingMessage("/fwd/second");
                forwarder.getForwardedMessages(tcp).startForwardingAll();
                app.send("/fwd/first", 2f);
                app.send("/fwd/second", "x", 3);
                Marker marker = app.section("Marker");
                RunningApp.onEdt(() -> {
                    // Slot 6 is given an address pattern, so the marking added there is forwarded
                    // under "/fwd/marking".
                    marker.setMarkingAddressPattern(6, "/fwd/marking");
                    marker.addMarking(6);
                });

                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpListener.receive(packet);
                // The first datagram to arrive must be "/fwd/second", tagged ",si" for "x" and 3.
                // The copy trims the 1024-byte buffer to the datagram's length.
                assertEquals(Arrays.asList("/fwd/second", ",si"), Osc.head(Arrays.copyOf(buffer, packet.getLength())));

                DataInputStream in = new DataInputStream(connection.getInputStream());
                String[] expected = {"/fwd/first", "/fwd/second", "/fwd/marking"};
                for (String addrPatt : expected) {
                    // TCP frames are a 4-byte big-endian length followed by the packet, and they
                    // are expected in the order sent.
                    byte[] received = new byte[in.readInt()];
                    in.readFully(received);
                    assertEquals(addrPatt, Osc.head(received).get(0));
                }
            } finally {
                // The recipients are removed, so later tests don't forward to these closed
                // sockets.
                forwarder.removeForwardingAddress(udp);
                forwarder.removeForwardingAddress(tcp);
            }
        }
    }

    private static boolean knows(ForwardedOscMessages messages, String addrPatt) {
        for (int i = 0; i < messages.size(); i++) if (messages.getAddressPattern(i).equals(addrPatt)) return true;
        return false;
    }

    @Test
    public void aMessageNamedLikeAMarkerBecomesAMarking() throws Exception {
        Marker marker = app.section("Marker");
        // Slot 5 is named "/osc/marker", so messages with that pattern become markings.
        RunningApp.onEdt(() -> marker.setMarkingAddressPattern(5, "/osc/marker"));
        app.send("/osc/marker");
        // The timestamp is sent as a long (tag 'h') in wall-clock milliseconds, 3 s in the past.
        long sentAt = System.currentTimeMillis() - 3000;
        app.send("/osc/marker", "--timestamp", sentAt);
        app.send("/osc/marker", 7, "--timestamp"); // no value: the receive time is kept
        RunningApp.waitFor(() -> marker.getReadOnlyMarkings().stream().filter(m -> m.getLabel().equals("/osc/marker")).count() == 3, "three markings");
        IncomingOscMessageStats stats = app.listener(IncomingOscMessageStats.class);
        // The three messages have type tags ",", ",sh" and ",is", and the table keeps a row for
        // each.
        RunningApp.waitFor(() -> rows(stats, "/osc/marker") == 3, "the messages in the Incoming table");
        long now = System.nanoTime();
        Marking[] markings = marker.getReadOnlyMarkings().stream().filter(m -> m.getLabel().equals("/osc/marker")).toArray(Marking[]::new);
        // Marking timestamps are compared with System.nanoTime. Markings taken at receive time
        // must be under 2 s old; the back-dated one must be 3 s old, within 1 s.
        assertTrue(now - markings[0].timestamp() < 2_000_000_000L);
        assertEquals(3_000_000_000L, now - markings[1].timestamp(), 1_000_000_000L);
        assertTrue(now - markings[2].timestamp() < 2_000_000_000L);
    }

    @Test
    public void aMessageForAnUnresolvedAddressStillReachesTheOtherListeners() throws Exception {
        OscForwarder forwarder = app.section("Outgoing OSC Config");
        // 300 is not a valid IPv4 octet, so this address cannot be resolved.
        NetAddress unresolved = new NetAddress("300.0.0.1", RunningApp.freePort());
        // Panes are counted before adding, so the wait below detects the new recipient's pane.
        int panes = RunningApp.find(SignalVisualizerApp.mainFrame, ForwardingMessagesPane.class).size();
        assertTrue(forwarder.addForwardingAddress(unresolved, false));
        try {
            RunningApp.waitFor(() -> RunningApp.find(SignalVisualizerApp.mainFrame, ForwardingMessagesPane.class).size() > panes, "the recipient's pane");
            // Forwarding all makes the program try the unresolved recipient with the next message;
            // the listeners after it must still get that message.
            forwarder.getForwardedMessages(unresolved).startForwardingAll();
            app.send("/fwd/unresolved", 1f);
            IncomingOscMessageStats stats = app.listener(IncomingOscMessageStats.class);
            RunningApp.waitFor(() -> row(stats, "/fwd/unresolved") >= 0, "the message in the Incoming table");
        } finally {
            RunningApp.onEdt(() -> forwarder.removeForwardingAddress(unresolved));
        }
    }

    @Test
    public void eachTcpClientGetsItsOwnSignalsAndALeavingClientsIdIsReused() throws Exception {
        int port = RunningApp.freePort();
        RunningApp.onEdt(() -> assertTrue(portal.openPort(port, false)));
        VisualizerDisplay display = app.section("Visualizers");
        SignalCache cache = RunningApp.fieldOfType(display, SignalCache.class);
        try (Socket a = new Socket(InetAddress.getLoopbackAddress(), port);
             Socket b = new Socket(InetAddress.getLoopbackAddress(), port)) {
            sendFramed(a, Osc.message("/tcp/sig", 1f));
            // Both clients send the same pattern, yet each must get its own signal, so the count
            // goes 1 then 2.
            RunningApp.waitFor(() -> count(cache, "/tcp/sig") == 1, "the first client's signal");
            sendFramed(b, Osc.message("/tcp/sig", 2f));
            RunningApp.waitFor(() -> count(cache, "/tcp/sig") == 2, "the second client's signal");
        }
        // The pause gives the program time to see both connections close and free their ids.
        Thread.sleep(500);
        IncomingOscMessageStats stats = app.listener(IncomingOscMessageStats.class);
        try (Socket c = new Socket(InetAddress.getLoopbackAddress(), port)) {
            sendFramed(c, Osc.message("/tcp/sig", 3f));
            // The third client gets its own row in the table (three rows), which shows its message
            // arrived.
            RunningApp.waitFor(() -> rows(stats, "/tcp/sig") == 3, "the third client's message");
            Thread.sleep(300);
            // The third client reuses a freed id, so its message takes over an existing signal:
            // the count stays 2. The pause above lets any new signal appear first.
            assertEquals(2, count(cache, "/tcp/sig"));
        }
        RunningApp.onEdt(() -> portal.closePort(port));
    }

    @Test
    public void closingATcpPortFreesTheIdsOfItsConnectedClients() throws Exception {
        int port = RunningApp.freePort();
        RunningApp.onEdt(() -> assertTrue(portal.openPort(port, false)));
        SignalCache cache = RunningApp.fieldOfType(app.section("Visualizers"), SignalCache.class);
        IncomingOscMessageStats stats = app.listener(IncomingOscMessageStats.class);
        List<Socket> clients = new ArrayList<>();
        try {
            connectAndSend(clients, port, stats);
            RunningApp.waitFor(() -> count(cache, "/tcp/reopened") == 1, "the first client's signal");
            RunningApp.onEdt(() -> {
                portal.closePort(port);
                assertTrue(portal.openPort(port, false));
            });
            // ids freed earlier in the run are given first, then the first client's: the client
            // that gets it takes over its signal
            while (count(cache, "/tcp/reopened") == clients.size()) {
                // The test fails once ten clients have connected without any of them reusing the
                // first client's freed id.
                assertTrue("the freed id was not given again", clients.size() < 10);
                connectAndSend(clients, port, stats);
                // The pause lets a new client's signal show before the loop condition checks
                // again.
                Thread.sleep(300);
            }
        } finally {
            // The sockets are closed even when an assertion fails, and the port is released for
            // later tests.
            for (Socket s : clients) s.close();
            RunningApp.onEdt(() -> portal.closePort(port));
        }
    }

    private static void connectAndSend(List<Socket> clients, int port, IncomingOscMessageStats stats) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        clients.add(s);
        sendFramed(s, Osc.message("/tcp/reopened", 1f));
        // Each TCP client gets its own row, so the row count tracks the number of connected
        // clients that have sent.
        RunningApp.waitFor(() -> rows(stats, "/tcp/reopened") == clients.size(), "the client's message");
    }

    private static long count(SignalCache cache, String addrPatt) {
        // The spaces around the pattern keep "/tcp/sig" from matching a longer pattern such as
        // "/tcp/sig2". Signals are counted whatever client they belong to.
        return signals(cache).stream().filter(s -> s.getComparisonString().contains(" " + addrPatt + " ")).count();
    }

    private static void sendFramed(Socket s, byte[] packet) throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // The same 4-byte length framing that the forwarding test reads back. The stream is
        // flushed but not closed, since closing it would close the socket.
        out.writeInt(packet.length);
        out.write(packet);
        out.flush();
    }
}
