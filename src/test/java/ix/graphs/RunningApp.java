/*
 * Starts the program once for all test classes, with a temporary JSON configuration. That
 * configuration opens a UDP receiving port at udpPort, leaves forwarding, DSP and visualizers
 * empty, and names one marker. Reflection then reaches objects main does not expose: the
 * ConfigHandler through the Save menu item's listener, sections through its "configurables" map,
 * and listeners through the portal's "msgListeners" list. Static helpers find components, run
 * actions on the event dispatch thread, poll with a 15 s limit, pick free ports and send OSC
 * messages over UDP.
 */
package ix.graphs;

import com.ix.processing.Processing;

import ix.graphs.io.ConfigHandler;
import ix.graphs.io.osc.OscMessageListener;
import ix.graphs.io.osc.OscPortal;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the program once for the whole test run, as main does with --config, and reaches the
 * parts that main joins.
 */
public final class RunningApp {
    /**
     * Created lazily by get, which is synchronized so concurrent first callers start only one
     * program.
     */
    private static RunningApp app;

    /**
     * Field initializers run before the constructor body, so the port is known when the
     * configuration string is built.
     */
    public final int udpPort = freePort();
    public final Processing processing;
    public final ConfigHandler configHandler;

    public static synchronized RunningApp get() throws Exception {
        if (app == null) app = new RunningApp();
        return app;
    }

    private RunningApp() throws Exception {
        File config = File.createTempFile("start", ".json");
        Files.writeString(config.toPath(), "{\"Control Pane\":{\"Is Visible\":true},"
                + "\"Incoming OSC Config\":{\"Receiving Ports\":[{\"Port\":" + udpPort + ",\"UDP\":true}]},"
                + "\"Outgoing OSC Config\":{\"Forwarding\":[]},"
                + "\"DSP Config\":{\"DSP Function Settings\":[],\"DSP Signals\":[]},"
                + "\"Signal ID Groups\":[],\"Visualizers\":[],"
                + "\"Marker\":{\"Markings\":[\"/start/marker\"]}}");
        SignalVisualizerApp.main(new String[] {"--config", config.getPath()});
        // main returns before the window is built, so the constructor waits until the window is
        // showing and holds the Processing component.
        waitFor(() -> SignalVisualizerApp.mainFrame != null && SignalVisualizerApp.mainFrame.isShowing()
                && !find(SignalVisualizerApp.mainFrame, Processing.class).isEmpty(), "the main window");
        processing = find(SignalVisualizerApp.mainFrame, Processing.class).get(0);
        // The first item of the first menu is taken as Save; its first action listener holds the
        // ConfigHandler in a field.
        JMenuItem save = (JMenuItem) SignalVisualizerApp.mainFrame.getJMenuBar().getMenu(0).getMenuComponent(0);
        configHandler = fieldOfType(save.getActionListeners()[0], ConfigHandler.class);
        // Waiting for a few frames ensures the drawing loop runs before any test relies on it.
        waitFor(() -> processing.frameCount > 5, "the display's first frames");
    }

    /** The configuration section registered under that name. */
    @SuppressWarnings("unchecked")
    public <T> T section(String name) {
        try {
            Field f = ConfigHandler.class.getDeclaredField("configurables");
            f.setAccessible(true);
            // The unchecked cast lets the caller choose the section's type; an unknown name yields
            // null.
            return (T) ((Map<String, ?>) f.get(configHandler)).get(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads a configuration file as the Load Configuration... menu item does. */
    public void load(File file) {
        configHandler.setDirectory(file.getParent());
        configHandler.setFilename(file.getName());
        try {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            configHandler.load();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The message listener of that class that main registered with the portal. */
    public <T> T listener(Class<T> type) throws Exception {
        Field f = OscPortal.class.getDeclaredField("msgListeners");
        f.setAccessible(true);
        // The first listener of the requested class is returned, and an AssertionError is thrown
        // if there is none.
        for (OscMessageListener l : (List<OscMessageListener>) f.get(section("Incoming OSC Config")))
            if (type.isInstance(l)) return type.cast(l);
        throw new AssertionError("no " + type);
    }

    /**
     * Depth-first search that includes c itself, in pre-order, so get(0) is the first match met
     * from the top of the tree.
     */
    public static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
        return found;
    }

    public static <T> T fieldOfType(Object o, Class<T> type) throws IllegalAccessException {
        // Only the object's own class is searched, not its superclasses; the first assignable
        // field that reflection lists is returned.
        for (Field f : o.getClass().getDeclaredFields()) {
            if (type.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return type.cast(f.get(o));
            }
        }
        throw new AssertionError("no " + type + " in " + o.getClass());
    }

    /**
     * Like Runnable, but it may throw checked exceptions, which onEdt passes back to the caller.
     */
    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the event dispatch thread, as the program's panes and menus do. */
    public static void onEdt(Action action) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // Exceptions captured on the event dispatch thread are rethrown on the test's thread. An
        // AssertionError is not an Exception, so it escapes through invokeAndWait wrapped in
        // InvocationTargetException, and the test still fails.
        if (failure[0] != null) throw failure[0];
    }

    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 20 ms and fails with the waited-for description after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public static int freePort() {
        // Binding port 0 lets the system choose a free port, and the probe is closed before the
        // number is returned. Tests use these numbers for TCP as well as UDP.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends to the program's own receiving port from the startup configuration.
     */
    public void send(Object... addrAndArgs) throws IOException {
        send(udpPort, addrAndArgs);
    }

    public static void send(int port, Object... addrAndArgs) throws IOException {
        byte[] b = Osc.message(addrAndArgs);
        // Each message goes out as one datagram to loopback, from a fresh socket on an ephemeral
        // port.
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
        }
    }
}
