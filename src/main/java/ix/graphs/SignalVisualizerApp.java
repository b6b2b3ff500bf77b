/*
 * Builds the application's main Swing window: a fixed-width control pane, whose six panes are
 * switched by a combo box, laid out beside the Processing sketch that draws the visualizers.
 * createControlPane wires the data path: incoming OSC messages go from the portal to the marker,
 * forwarder, stats, signal source, recorder and display, while the signal source feeds a buffer
 * and the DSP box, whose output feeds the same buffer behind the cache the display reads. run
 * builds everything on the event dispatch thread: frame first, then control pane, layout and menu,
 * and configuration loading only after all of them exist. The class is also registered as a
 * configurable that saves and restores whether the control pane is shown.
 */
package ix.graphs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ix.processing.Processing;

import ix.graphs.dsp.DspBox;
import ix.graphs.gui.MarkerPane;
import ix.graphs.gui.TimePane;
import ix.graphs.gui.dsp.DspPane;
import ix.graphs.gui.osc.OscPane;
import ix.graphs.gui.osc.RecordingPane;
import ix.graphs.gui.visualizer.VisSelectionPane;
import ix.graphs.io.ConfigHandler;
import ix.graphs.io.Configurable;
import ix.graphs.io.osc.IncomingOscMessageStats;
import ix.graphs.io.osc.OscForwarder;
import ix.graphs.io.osc.OscPortal;
import ix.graphs.io.osc.OscRecorder;
import ix.graphs.io.osc.OscSignalSource;
import ix.graphs.marker.Marker;
import ix.graphs.marker.Marking;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalBuffer;
import ix.graphs.signal.SignalCache;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.signal.SignalType;
import ix.graphs.visualizer.Timing;
import ix.graphs.visualizer.VisualizerDisplay;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import processing.core.PApplet;

/**
 * Main window of the signal visualizer: a selectable control pane beside the Processing visualizer display.
 */
public class SignalVisualizerApp implements Configurable
{

    /**
     * Starts the application; only "--config <path>" as the first two arguments picks a
     * configuration file, so "--config a.json extra" loads a.json, while any other arguments are
     * ignored and run falls back to the default file.
     */
    public static void main(String[] args)
    {
        File configFile = null;
        // The length check keeps a lone "--config" with no path from reading past the end of args.
        if (args.length >= 2 && args[0].equals("--config"))
        {
            configFile = new File(args[1]);
        }
        instance.run(configFile);
    }//main(String[] args)

    /**
     * The order here sets the combo box order and the index used into panelHelp, so the two arrays
     * must stay aligned; each heading is also the key of its pane in controlPanes and the name of
     * its card.
     */
    private static String[] controlHeadings = {"OSC", "Visualizers", "Recording", "Markers", "Master Time Panel", "DSP Settings"};
    /**
     * One HTML help text per heading, chosen by the combo box's selected index when the "?" button
     * is pressed.
     */
    private static String[] panelHelp = {
        "<html><h3>Incoming OSC</h3><br>Open ports to receive OSC messages via the UDP protocol.  All <p>of the various types of OSC messages received from open ports <p>are displayed showing the frequency the message is received, <p>the label of the OSC message (address pattern), the types of <p>values contained within the OSC message (type tag), the address <p>of the sender of the OSC message and the port that the message <p>was received from." +
        "<h3>Outgoing OSC</h3><br>Forward OSC messages received from open ports to other specified <p>addresses.  Create a new address to send messages to by entering <p>an IP address, port number and an optional label for the address <p>(hostname), and pressing the \"add\" button." +
        "<br><br>Select the address to send messages to in the drop down box and <p>select which messages to forward in the table or select \"Forward <p>All Messages\" to send all messages received by open ports to the <p>selected address.</html>",
        "<html><h3>Visualizers</h3><br>Create and manage visualizers displayed.  Create visualizers by <p>\"New...\"." +
        "<p><p>Manage how and what signals are displayed within each visualizer <p>by selecting options specific to each signal displayed in the tables. <p>" +
        "<p>Signals can be grouped together into a signal group to make the task of <p>selecting and deselecting options for multiple signals easier.  Create a <p>signal group by clicking \"Create...\" under the signal groups table.  " +
        "<p><p>Change settings specific to the visualizer by clicking on the \"Settings\" <p>tab and, for time settings, on the \"Time\" tab.</html>",
        "<html><h3>Recording</h3><br>Record all OSC messages received via open ports to files.  " +
        "Change the <p>location of the recorded file by clicking on \"Change...\" button under <p>the location path.  " +
        "Change the filename by editing the filename text <p>box.  " +
        "Record and stop by clicking on the corresponding buttons.  " +
        "The <p>elapsed time is displayed for the current recording." +
        "<br><br>Note: Files are never overwritten.  Instead, if the specified path and <p>file point to an already existing file, then the recording will be saved <p>to a file that does not already exist by appending extra characters to <p>the specified filename.</html>",
        "<html><h3>Markers</h3><br>Mark-up the received data by selecting what OSC message address patterns <p>are used to indicate a marker.  Markers are included in recorded <p>and forwarded data and so markers should not contain white space." +
        "<p><p>Incoming OSC messages containing an address pattern that is equivalent to <p>a marker label will be treated as a marker." +
        "<p><p>By default, markers are included at the time the marker is received.  A <p>timestamp parameter can be included with OSC messages using a string <p>with a value of \"--timestamp\" as a parameter with the OSC message and <p>a second parameter as a long value (64-bit integer) containing a number <p>equal to the number of milliseconds since midnight January 1st, 1970 UTC.</html>",
        "<html><h3>Time Panel</h3><br>Change what time is displayed on the visualizer display.  Increase and decrease <p>the time range by clicking on the \"+\" and \"-\" signs under \"Time Range <p>Displayed\" or by manually entering the amount of time to display and clicking <p>\"Apply\"." +
        "<br><br>The \"Playback\" section contains options to change the speed at which the data <p>is displayed and the framerate.  The \"History\" section includes a scroll bar <p>that can be used to go forward and back in time.</html>",
        "<html><h3>DSP Settings</h3><br>Apply DSP functions such as filters to received signals.  DSP functions can <p>only be applied to copies of signals received by the application.  To create <p>these copies, click on \"Create...\" under the \"DSP Signals\" heading.  Copies <p>of signals should then show up for visualizers.  To create new DSP functions, <p>click on \"Create...\" under the \"Applied DSP Functions\" heading to open a <p>wizard." +
        "<br><br>The applied DSP functions displayed are specific to the currently selected DSP signal.  <p>" +
        "DSP functions can be chosen to be applied to the selected function and the order in <p>which DSP functions are applied are the order in which they are arranged in the <p>Applied DSP Functions table from top to bottom.  The order of the functions can be <p>altered by clicking on the up and down arrow buttons.</html>"
    };
    /**
     * HTML text shown by the Visualizer > Hot Keys menu item.
     */
    private static String hotKeys = "<html>When the visualizer display is focused the following hot keys are available:<br><br>" +
            "'<b>r</b>': Start recording all data (same as clicking the \"Record\" button in \"Recording\" control panel<p>" +
            "'<b>s</b>': Stop recording data (same as clicking the \"Stop\" button in \"Recording\" control panel<p>" +
            "'<b>0</b>'-'<b>9</b>': Each digit corresponds to the numbered marker in the \"Markers\" control panel<p>" +
            "<b>space bar</b>: Toggles pausing of the selected visualizer<p>" +
            "<b>left arrow</b>, <b>right arrow</b>: increase and decrease the time range shown in the visualizer display<p>" +
            "<b>up arrow</b>, <b>down arrow</b>: increase and decrease the amplitude of signals displayed in visualziers<p>";
    /**
     * Filled by createControlPane; every entry in controlHeadings needs a pane stored under the
     * identical string before the card loop reads it.
     */
    private static Map<String, JPanel> controlPanes = new HashMap<String, JPanel>();

    /**
     * The single object main runs; it is also the configurable registered under "Control Pane".
     */
    private static final SignalVisualizerApp instance = new SignalVisualizerApp();

    /**
     * Set in run before the menu and configuration load, both of which read it through the hide
     * toggle, save and load.
     */
    private JPanel controlPane;
    /**
     * Holds the control pane and the sketch together; it is swapped with the bare sketch as the
     * frame's content pane when the control pane is hidden.
     */
    private JPanel contentPaneWithControl;
    /**
     * Kept so setControlPaneVisible can trigger the same toggle a user click would.
     */
    private JMenuItem hideControl;

    /**
     * Created in createControlPane; the resize listener added later in run calls it on every
     * resize.
     */
    private VisualizerDisplay graphDisplay;

    /**
     * Shared parent for dialogs and for the panes created in createControlPane, so it must be
     * assigned before that method runs.
     */
    public static JFrame mainFrame;
    /**
     * 300 on Windows and 320 elsewhere; the layouts use it as minimum, preferred and maximum
     * width, so the control pane never stretches.
     */
    public static int controlPaneWidth = System.getProperty("os.name").contains("Windows") ? 300 : 320;

    /**
     * Builds and shows the main window on the event dispatch thread, loading the given configuration file
     * or, if none is given, the default one when it exists.
     */
    private void run(final File configFile)
    {
        // All Swing construction is deferred to the event dispatch thread, so main returns at
        // once.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                try
                {
                    // Set before any component is created so every component built below uses the
                    // system look and feel.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

                    // A 500 by 500 sketch using the P2D renderer; it is the component that fills
                    // the rest of the window.
                    Processing processing = new Processing(500, 500, PApplet.P2D);
                    processing.setSyncInput(false);

                    ConfigHandler configHandler = new ConfigHandler();

                    // Created before createControlPane, which passes mainFrame as the parent of
                    // several panes.
                    mainFrame = new JFrame();

                    if (System.getProperty("os.name").contains("Windows"))
                    {
                        mainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);

                    }
                    controlPane = createControlPane(processing, configHandler);

                    mainFrame.setResizable(true);
                    mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    // Insets are the screen area taken by taskbars and docks, subtracted so the
                    // window fits the usable area.
                    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(mainFrame.getGraphicsConfiguration());
                    mainFrame.setBounds(0, 0, screenSize.width - screenInsets.left - screenInsets.right, screenSize.height - screenInsets.bottom - screenInsets.top);
                    // Places the window's bottom-right corner at the usable area's bottom-right;
                    // for a 1920x1080 screen with a 40-pixel bottom inset the size is 1920x1040
                    // and the location (0, 0).
                    mainFrame.setLocation(screenSize.width - mainFrame.getWidth() - screenInsets.right,
                        (screenSize.height - screenInsets.bottom) - mainFrame.getHeight());

                    contentPaneWithControl = new JPanel();
                    GroupLayout contentPaneLayout = new GroupLayout(contentPaneWithControl);
                    // Horizontally the control pane is fixed at controlPaneWidth and the sketch
                    // takes the rest, from 300 up to 20000 pixels.
                    contentPaneLayout.setHorizontalGroup(contentPaneLayout.createSequentialGroup()
                        .addComponent(controlPane, controlPaneWidth, controlPaneWidth, controlPaneWidth)
                        .addComponent(processing, 300, 300, 20000)
                    );
                    // Vertically both components sit side by side, each at least 500 pixels tall.
                    contentPaneLayout.setVerticalGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(controlPane, 500, 1000, 10000)
                        .addComponent(processing, 500, 1000, 20000)
                    );
                    contentPaneWithControl.setLayout(contentPaneLayout);

                    // The menu is built before configuration loads, because loading may press
                    // hideControl, which only exists once the menu is made.
                    mainFrame.setJMenuBar(createMenuBar(configHandler, processing));

                    try
                    {
                        // An explicit file is loaded as given; otherwise default.json in the
                        // handler's directory is loaded only if it exists, and no file at all
                        // leaves every component's own defaults.
                        if(configFile != null) configHandler.load(configFile);
                        else
                        {
                            File file = new File(configHandler.getDirectory() + File.separatorChar + "default.json");
                            if(file.exists()) configHandler.load(file);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure while loading, including a missing explicit file, is only
                        // reported here, and startup goes on with whatever state was already
                        // applied.
                        System.out.println("Invalid configuration file");
                    }

                    mainFrame.setTitle("muse-lab " + Version.asString());
                    mainFrame.setVisible(true);
                    // The sketch is initialised only after the frame has been made visible.
                    processing.init();
                    // On every resize of the sketch its drawing width and height follow the
                    // component, and the visualizers are told to recompute their sizes.
                    processing.addComponentListener(new ComponentAdapter() {
                        @Override
                        public void componentResized(ComponentEvent e)
                        {
                            // On Windows the content pane is rebuilt on each resize with the same
                            // choice as the Show/Hide toggle: combined layout when the control
                            // pane is shown, bare sketch otherwise.
                            if(PApplet.platform == PApplet.WINDOWS)
                            {
                                if(controlPane.isVisible())
                                {
                                    GroupLayout contentPaneLayout = new GroupLayout(contentPaneWithControl);
                                    contentPaneLayout.setHorizontalGroup(contentPaneLayout.createSequentialGroup()
                                        .addComponent(controlPane, controlPaneWidth, controlPaneWidth, controlPaneWidth)
                                        .addComponent(processing, 300, 300, 200000)
                                    );
                                    contentPaneLayout.setVerticalGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(controlPane, 500, 1000, 10000)
                                        .addComponent(processing, 500, 1000, 200000)
                                    );
                                    contentPaneWithControl.setLayout(contentPaneLayout);

                                    mainFrame.setContentPane(contentPaneWithControl);
                                }
                                else
                                {
                                    processing.setMinimumSize(new Dimension(300, 300));
                                    mainFrame.setContentPane(processing);
                                }
                            }
                            // Sizes are clamped to at least 300, so a 250x800 component gives a
                            // 300x800 drawing area.
                            processing.width = Math.max(e.getComponent().getWidth(), 300);
                            processing.height = Math.max(e.getComponent().getHeight(), 300);
                            graphDisplay.refreshVisualizerDimensions();
                        }
                    });
                    // Set after configuration loading, so a loaded hidden state only hides the
                    // control pane inside the combined panel rather than swapping in the bare
                    // sketch.
                    mainFrame.setContentPane(contentPaneWithControl);
                }
                catch(Exception e)
                {
                    // A failure anywhere in setup is printed and the window may be left partly
                    // built.
                    e.printStackTrace();
                }
            }
        });
    }//run()

    /**
     * Builds the Configuration, Control Bar and Visualizer menus, in that order on the bar; the
     * listeners capture the shared handler and sketch.
     */
    private JMenuBar createMenuBar(final ConfigHandler configHandler, final Processing processing)
    {
        JMenuBar menu = new JMenuBar();
        JMenu controlMenu = new JMenu("Control Bar");
        JMenu configMenu = new JMenu("Configuration");
        menu.add(configMenu);
        menu.add(controlMenu);

        JMenuItem saveConfig = new JMenuItem("Save Configuration...");
        saveConfig.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // Windows uses a Swing file chooser and other platforms the native AWT dialog;
                    // both start at the handler's current directory and filename.
                    if (System.getProperty("os.name").contains("Windows"))
                    {
                        JFileChooser fc = new JFileChooser();
                        fc.setSelectedFile(new File(configHandler.getFilename()));
                        fc.setCurrentDirectory(new File(configHandler.getDirectory()));
                        fc.setVisible(true);

                        int returnVal = fc.showSaveDialog(mainFrame);
                        // Cancelling leaves the handler untouched; only an approved choice updates
                        // it.
                        if (returnVal == JFileChooser.APPROVE_OPTION)
                        {
                            // Directory and filename are stored in the handler before saving, so
                            // later save and load dialogs open at that location.
                            configHandler.setDirectory(fc.getSelectedFile().getParent());
                            configHandler.setFilename(fc.getSelectedFile().getName());
                            configHandler.save();
                        }
                    }
                    else
                    {
                        FileDialog fd = new FileDialog(mainFrame, "Save *.json Configuration File", FileDialog.SAVE);
                        fd.setFile(configHandler.getFilename());
                        fd.setDirectory(configHandler.getDirectory());
                        fd.setVisible(true);

                        // The AWT dialog reports cancel as a null file.
                        if (fd.getFile() != null)
                        {
                            configHandler.setDirectory(fd.getDirectory());
                            configHandler.setFilename(fd.getFile());
                            configHandler.save();
                        }
                    }
                }
                catch (IOException e1)
                {
                    // Only IOException is caught here; other exceptions reach the event thread.
                    e1.printStackTrace();
                }
            }
        });
        configMenu.add(saveConfig);

        JMenuItem loadConfig = new JMenuItem("Load Configuration...");
        loadConfig.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    if (System.getProperty("os.name").contains("Windows"))
                    {
                        JFileChooser fc = new JFileChooser();
                        fc.setSelectedFile(new File(configHandler.getFilename()));
                        fc.setCurrentDirectory(new File(configHandler.getDirectory()));
                        fc.setVisible(true);
                        int returnVal = fc.showOpenDialog(mainFrame);
                        if (returnVal == JFileChooser.APPROVE_OPTION)
                        {
                            // This branch loads by absolute path and leaves the handler's stored
                            // directory and filename as they were, unlike the AWT branch below.
                            String path = fc.getSelectedFile().getAbsolutePath();
                            configHandler.load(path);
                        }
                    }
                    else
                    {
                        FileDialog fd = new FileDialog(mainFrame, "Load *.json Configuration File", FileDialog.LOAD);
                        fd.setFile(configHandler.getFilename());
                        fd.setDirectory(configHandler.getDirectory());
                        fd.setVisible(true);

                        if (fd.getFile() != null)
                        {
                            // Here the chosen location is stored first, then loaded through the
                            // handler's stored path.
                            configHandler.setDirectory(fd.getDirectory());
                            configHandler.setFilename(fd.getFile());
                            configHandler.load();
                        }
                    }
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        });
        configMenu.add(loadConfig);

        hideControl = new JMenuItem("Show/Hide Control");
        hideControl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Visibility is flipped first, so the branch below acts on the new state.
                controlPane.setVisible(!controlPane.isVisible());

                if(controlPane.isVisible())
                {
                    // A fresh GroupLayout is built each time the control pane comes back, with the
                    // sketch allowed to grow to 200000 pixels.
                    GroupLayout contentPaneLayout = new GroupLayout(contentPaneWithControl);
                    contentPaneLayout.setHorizontalGroup(contentPaneLayout.createSequentialGroup()
                        .addComponent(controlPane, controlPaneWidth, controlPaneWidth, controlPaneWidth)
                        .addComponent(processing, 300, 300, 200000)
                    );
                    contentPaneLayout.setVerticalGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(controlPane, 500, 1000, 10000)
                        .addComponent(processing, 500, 1000, 200000)
                    );
                    contentPaneWithControl.setLayout(contentPaneLayout);
                    mainFrame.setContentPane(contentPaneWithControl);
                }
                else
                {
                    // When hidden, the sketch alone becomes the content pane, with a 300x300
                    // minimum so it cannot collapse.
                    processing.setMinimumSize(new Dimension(300, 300));
                    mainFrame.setContentPane(processing);
                }
            }
        });
        controlMenu.add(hideControl);

        JMenu visualizerMenu = new JMenu("Visualizer");
        JMenuItem hotKeysItem = new JMenuItem("Hot Keys");
        hotKeysItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                JOptionPane.showMessageDialog(mainFrame, SignalVisualizerApp.hotKeys, "Hot Keys", JOptionPane.PLAIN_MESSAGE);
            }
        });
        visualizerMenu.add(hotKeysItem);
        menu.add(visualizerMenu);

        return menu;
    }

    /**
     * Creates the signal, OSC, marker, recording and DSP components, connects their listeners,
     * registers them for configuration, and returns the control pane with its combo box, help
     * button and card panel.
     */
    private JPanel createControlPane(Processing processing, ConfigHandler configHandler)
    {
        final DspBox dspBox = new DspBox();
        final OscForwarder oscForwarder = new OscForwarder();
        final SignalIdGroups signalGroups = new SignalIdGroups();
        final IncomingOscMessageStats incomingOscMessageStats = new IncomingOscMessageStats();
        final OscRecorder oscRecorder = new OscRecorder();
        final OscSignalSource oscSignalSource = new OscSignalSource(signalGroups);

        // Registers a source for each signal type, so DSP, OSC and group signals each resolve
        // through their own component.
        Signal.idSources.addSource(SignalType.DSP, dspBox);
        Signal.idSources.addSource(SignalType.OSC, oscSignalSource);
        Signal.idSources.addSource(SignalType.GROUP, signalGroups);

        // The marker notifies the forwarder and recorder, so markings reach forwarded and recorded
        // data.
        final Marker annotator = new Marker();
        annotator.addListener(oscForwarder);
        annotator.addListener(oscRecorder);


        // Each registered listener receives every incoming OSC message; the signal source also
        // receives TCP events.
        final OscPortal oscPortal = new OscPortal();
        oscPortal.addMessageListener(annotator);
        oscPortal.addMessageListener(oscForwarder);
        oscPortal.addMessageListener(incomingOscMessageStats);
        oscPortal.addMessageListener(oscSignalSource);
        oscPortal.addMessageListener(oscRecorder);
        oscPortal.registerTcpEventListener(oscSignalSource);

        // Raw OSC signals go to both the buffer and the DSP box, and the DSP output also goes to
        // the buffer, so the cache built on it holds raw and processed signals.
        SignalBuffer cacheBuff = new SignalBuffer();
        oscSignalSource.addSignalListener(cacheBuff);
        oscSignalSource.addSignalListener(dspBox);
        dspBox.addSignalListener(cacheBuff);

        // One Timing object is shared by the display and the Master Time Panel, so time changes
        // there move the display.
        Timing masterTime = new Timing();
        SignalCache data = new SignalCache(cacheBuff);

        graphDisplay = new VisualizerDisplay(data, annotator, processing, signalGroups, masterTime);
        oscPortal.addMessageListener(graphDisplay);
        oscRecorder.registerListener(graphDisplay);
        oscRecorder.registerListener(new OscRecorder.OscRecorderEventListener() {
            @Override
            public void receiveOscRecorderEvent(OscRecorder.OscRecorderEvent e)
            {
                String label = "";
                switch (e)
                {
                    case START_RECORD:
                        label = String.format("START RECORD: \n%s/%s", oscRecorder.getAbsoluteRecordingDirectory(), oscRecorder.getRecordingFilename());
                        annotator.addMarking(new Marking(System.nanoTime(), label, true));
                        break;
                    case STOP_RECORD:
                        label = String.format("STOP RECORD: \n%s/%s", oscRecorder.getAbsoluteRecordingDirectory(), oscRecorder.getRecordingFilename());
                        annotator.addMarking(new Marking(System.nanoTime(), label, true));
                        break;
                }
            }
        });

        // The recorder receives the sketch's key events, which the hot key text maps to r and s.
        processing.addPKeyListener(oscRecorder);


        // Each name is the section key of that component's configuration; this object saves only
        // the control pane visibility.
        configHandler.addConfigurable("Control Pane", this);
        configHandler.addConfigurable("Incoming OSC Config", oscPortal);
        configHandler.addConfigurable("Outgoing OSC Config", oscForwarder);
        configHandler.addConfigurable("DSP Config", dspBox);
        configHandler.addConfigurable("Signal ID Groups", signalGroups);
        configHandler.addConfigurable("Visualizers", graphDisplay);
        configHandler.addConfigurable("Marker", annotator);

        // Each pane is stored under the exact heading string the card loop looks up.
        controlPanes.put("OSC", new OscPane(incomingOscMessageStats, oscPortal, oscForwarder));
        controlPanes.put("Visualizers", new VisSelectionPane(mainFrame, graphDisplay));
        controlPanes.put("Recording", new RecordingPane(oscRecorder, mainFrame));
        controlPanes.put("Markers", new MarkerPane(annotator));
        controlPanes.put("Master Time Panel", new TimePane(graphDisplay, masterTime));
        DspPane dspPane = new DspPane(mainFrame, dspBox);
        // The DSP pane listens to the DSP box's events as well as editing it.
        dspBox.addDspBoxEventListener(dspPane);
        controlPanes.put("DSP Settings", dspPane);

        JPanel controlPane = new JPanel();
        // A null layout means every child is placed by explicit bounds: combo box and help button
        // on the top row, cards from y=44.
        controlPane.setLayout(null);


        final JPanel selectedControlPane = new JPanel();
        selectedControlPane.setBounds(1, 44, 314, 1000);
        selectedControlPane.setPreferredSize(new Dimension(314, 1000));
        selectedControlPane.setLayout(new CardLayout(0, 0));
        final JComboBox<String> comboBox = new JComboBox<String>();
        // Each heading becomes both a combo item and a card of the same name; the first card added
        // is shown first, matching the combo box's initial selection.
        for(String heading : controlHeadings)
        {
            comboBox.addItem(heading);
            selectedControlPane.add(controlPanes.get(heading), heading);
        }
        comboBox.setBounds(5, 10, 240, 27);
        // A selection change fires a deselect event for the old item and then a select event for
        // the new one, so the new item's card ends up shown.
        comboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                ((CardLayout)selectedControlPane.getLayout()).show(selectedControlPane, (String) e.getItem());
            }
        });
        controlPane.add(comboBox);

        final JButton helpButton = new JButton("?");
        helpButton.setBounds(250, 10, 45, 27);
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Help text and title follow the current selection, for example "OSC Help" for the
                // first heading.
                JOptionPane.showMessageDialog(mainFrame, panelHelp[comboBox.getSelectedIndex()], String.format("%s Help", comboBox.getSelectedItem()), JOptionPane.PLAIN_MESSAGE);
            }
        });
        controlPane.add(helpButton);

        controlPane.add(selectedControlPane);

        return controlPane;
    }

    @Override
    public JsonElement save()
    {
        // Writes a single "Is Visible" flag taken from the control pane.
        JsonObject jsonControlPane = new JsonObject();
        jsonControlPane.add("Is Visible", new JsonPrimitive(controlPane.isVisible()));
        return jsonControlPane;
    }

    /**
     * Once Show/Hide Control has made the display the whole content pane, only that menu item
     * brings the control pane back.
     */
    private void setControlPaneVisible(boolean visible)
    {
        // If the bare sketch is the content pane, clicking the toggle both shows the control pane
        // and restores the combined panel; otherwise only the visibility flag changes.
        if (visible && mainFrame.getContentPane() instanceof Processing) hideControl.doClick();
        else controlPane.setVisible(visible);
    }

    @Override
    public void load(final JsonElement json) throws IOException
    {
        try
        {
            // A non-object element or a missing "Is Visible" key throws, and the catch below turns
            // it into an IOException without a message.
            final JsonObject jsonControlPane = json.getAsJsonObject();
            // Swing is only touched on the event thread: applied at once when already there,
            // queued otherwise.
            if(SwingUtilities.isEventDispatchThread())
            {
                setControlPaneVisible(jsonControlPane.get("Is Visible").getAsBoolean());
            }
            else
            {
                // Failures inside the queued task happen later and are not turned into the
                // IOException below.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        setControlPaneVisible(jsonControlPane.get("Is Visible").getAsBoolean());
                    }
                });
            }
        }
        catch(Exception e)
        {
            throw new IOException();
        }
    }
}//SignalVisualizerApp
