package ix.graphs.visualizer.visualizers;

import static processing.core.PConstants.BOTTOM;
import static processing.core.PConstants.CENTER;
import static processing.core.PConstants.TOP;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ix.processing.Processing;
import com.norrorel.ix.oscP5.OscMessage;

import ix.graphs.gui.visualizer.StationaryLineGraphPane;
import ix.graphs.marker.Marking;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalCache;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.signal.SignalIdGroups.SignalGroup;
import ix.graphs.signal.SignalSample;
import ix.graphs.signal.SignalTimeSeries;
import ix.graphs.signal.options.ColourOption;
import ix.graphs.signal.options.NameSignalOption;
import ix.graphs.signal.options.OptionType;
import ix.graphs.signal.options.SignalOption;
import ix.graphs.visualizer.AbstractVisualizer;
import ix.graphs.visualizer.Timing;
import ix.graphs.visualizer.Timing.TimingEvent;
import ix.graphs.visualizer.Timing.TimingListener;
import ix.graphs.visualizer.visualizers.GridLines.Orientation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;

import processing.core.PFont;

/**
 * A visualizer for plotting and viewing multiple LineGraphs
 */
public final class StationaryLineGraph extends AbstractVisualizer implements TimingListener {

    /**
     * Leaves room for the title, which is drawn 10 px below the top of the visualizer.
     */
    private static final int TOP_BORDER_SIZE = 50;
    private static final int LEFT_BORDER_SIZE = 0;
    private static final int RIGHT_BORDER_SIZE = 0;
    private static final int BOTTOM_BORDER_SIZE = 0;

    /**
     * Slider range for strength, mapped to 0..1 before it reaches the Magnifier.
     */
    public static final int MAGNIFICATION_STRENGTH_MAX = 100;
    public static final int MAGNIFICATION_STRENGTH_MIN = 0;

    /**
     * Slider range for the focus position, mapped to 0..1 before it reaches the Magnifier.
     */
    public static final int MAGNIFICATION_POSITION_MAX = 1000;
    public static final int MAGNIFICATION_POSITION_MIN = 0;

    /* Lines being drawn. */
    private final ConcurrentHashMap<SignalGroup, DataLine> dataLines;
    private final ConcurrentHashMap<SignalGroup, CapturedDataLineSeries> capturedDataLines;

    private final List<StationaryLineGraphListener> listeners = new ArrayList<>();
    private final SignalCache cache;

    /* For positioning and cycling through the Line Graphs. */
    private Timing time;
    private final Timing masterTime;
    private final Timing ownTime;

    /* All channels to draw. */
    private final SignalIdGroups groups;

    /* The max and min values of the line graphs. */
    private volatile float ampMin;
    /**
     * Volatile so writes from other threads are seen by the drawing thread. The pair is not
     * updated atomically.
     */
    private volatile float ampMax;

    /* Frames per second */
    private float fps = -1;

    /* Position and strength of the graph magnification */
    private Magnifier magnifier;

    /* The position and dimensions of the graph. */
    private Boundary boundary;

    /* Tracks the signals marked as highlighted */
    private Highlighter highlighter;

    /* Horizontal and vertical lines  */
    private GridLines horizontalGridLines;
    private GridLines verticalGridLines;

    /**
     * Static so the static CapturedDataLine can use it. It is created once and shared by all
     * instances.
     */
    private static PFont markerFont;
    private PFont axesFont;
    private boolean showingSignalValue;
    private boolean displayAmp;

    private int ampXPos;
    private String captureOscCommand = "/capture";
    private String clearCapturedOscCommand = "/clear";

    /**
     * Constructs a new {@link StationaryLineGraph}.
     * @param cache the {@link SignalCache} to receive data from.
     * @param annotations the list of {@link Marking}s.
     * @param groups the {@link SignalIdGroups} to use.
     * @param masterTime the master {@link Timing} to watch.
     */
    public StationaryLineGraph(final SignalCache cache, final List<Marking> annotations, final SignalIdGroups groups,
                               final Timing masterTime) {
        super(cache, annotations, groups, masterTime);
        this.cache = cache;
        this.masterTime = masterTime;
        this.ownTime = new Timing();
        this.ownTime.addListener(this);
        this.time = this.masterTime;
        this.groups = groups;

        this.dataLines = new ConcurrentHashMap<>();
        this.capturedDataLines = new ConcurrentHashMap<>();

        this.ampMin = -1000;
        this.ampMax = 1000;

        this.magnifier = new Magnifier();
        this.boundary = new Boundary();
        this.highlighter = new Highlighter();

        this.horizontalGridLines = new GridLines(Orientation.HORIZONTAL, null);
        this.horizontalGridLines.setNumberOfDivisions(4);

        // Only the vertical lines take the magnifier, because magnification stretches only the x
        // axis.
        this.verticalGridLines = new GridLines(Orientation.VERTICAL, this.magnifier);
        this.verticalGridLines.setNumberOfDivisions(10);

        this.showingSignalValue = true;

        addLayer(this.horizontalGridLines);
        addLayer(this.verticalGridLines);
    }

    @Override
    public void refresh() {

    }

    @Override
    protected void setup(Processing p) {
        // Both clocks run all the time, so switching to the own clock continues from its current
        // state.
        p.runPeriodically(this.time);
        p.runPeriodically(this.ownTime);
        axesFont = p.createFont("Ariel", 12);
        if(markerFont == null)
            markerFont  = p.createFont("Ariel", 10);
    }

    @Override
    protected void draw(Processing p) {
        // A requested frame rate is applied once on the drawing thread. -1 means nothing is
        // pending.
        if(fps >= 0)
        {
            p.frameRate(fps);
            fps = -1;
        }

        // Set the stroke and fill colour
        p.stroke(200, 200, 200);
        p.fill(200, 200, 200);

        // Setup the basic fonts for rendering this layer
        p.textFont(axesFont, 16);

        // Draw the visualizer title
        p.textAlign(CENTER, TOP);
        p.text(getLabel(), visX() + (visWidth() / 2), visY() + 10);

        // Resets the border boundaries.
        resetGraphBounds();

        this.magnifier.setWidth(boundary.getWidth());
        setStartTime(time.getTime());
        this.verticalGridLines.setPosition(this.boundary.getX(), this.boundary.getY());
        this.verticalGridLines.setSize(this.boundary.getWidth(), this.boundary.getHeight());

        this.horizontalGridLines.setPosition(this.boundary.getX(), this.boundary.getY());
        this.horizontalGridLines.setSize(this.boundary.getWidth(), this.boundary.getHeight());

        // Captured lines are drawn first so the live lines are painted over them.
        // Entries are iterated with their values, so a line removed or cleared meanwhile by
        // another thread is not looked up again.
        for(final Map.Entry<SignalGroup, CapturedDataLineSeries> e : this.capturedDataLines.entrySet())
        {
            e.getValue().draw(p, this.ampMin, this.ampMax, this.displayAmp, this.ampXPos,
                    isHistogram(e.getKey()));
        }
        /* Draws all signals*/
        for (final Map.Entry<SignalGroup, DataLine> e : this.dataLines.entrySet())
        {
            List<SignalTimeSeries> signalTimeSeriesList = this.cache.getSignals(e.getKey());
            e.getValue().draw(p, signalTimeSeriesList);
        }
    }

    @Override
    protected void destroy(Processing p) {

    }

    /**
     * Used to reset the bounding area of the Line Graph
     */
    private void resetGraphBounds() {
        boundary.setX(visX() + LEFT_BORDER_SIZE);
        boundary.setWidth(visWidth() - LEFT_BORDER_SIZE - RIGHT_BORDER_SIZE);

        boundary.setY(visY() + TOP_BORDER_SIZE);
        boundary.setHeight(visHeight() - TOP_BORDER_SIZE - BOTTOM_BORDER_SIZE);
    }

    /**
     * Gets the Java Swing {@link JPanel} used to display configuration options.
     * @return The {@link JPanel} containing the configuration options.
     */
    @Override
    public JPanel getSettingsPane() {
        return new StationaryLineGraphPane(this);
    }

    /**
     * Retrieves the options applicable to signal groups of this visualizer.
     * @return The list of {@link SignalOption} available to this visualizer for signal groups.
     */
    public List<SignalOption<SignalGroup>> getSignalGroupOptions() {
        List<SignalOption<SignalGroup>> options = new ArrayList<>(3);
        options.add(new NameSignalOption());
        options.add(new DrawOption(this));
        options.add(new ColourOption());
        options.add(new HistogramOption(this));
        return Collections.unmodifiableList(options);
    }

    /**
     * Called when an OSC message is received on the port used to listen to.
     * <br><br>
     * Supported OSC commands are as followed:
     * <ul>
     *     <li>the capture command (default /capture) - capture the current Line Graph</li>
     *     <li>the clear command (default /clear) - clear all captured Line Graphs</li>
     *  </ul>
     * @param msg The {@link OscMessage} received.
     * @param port The port the OSC command was received on.
     */
    @Override
    public void oscEvent(final OscMessage msg, final int port) {
        // Exact match on the address pattern. If both commands are the same string, only capture
        // runs.
        if(msg.addrPattern().equals(getCaptureGraphsOscCommand()))
        {
            this.captureGraph();
        }
        else if(msg.addrPattern().equals(getClearCapturedGraphsOscCommand()))
        {
            this.clearCapturedGraphs();
        }
    }

    /**
     * Captures the current LineGraph
     */
    public void captureGraph()
    {

        // Each value is taken at the same time position the live lines use, so a capture matches
        // what is shown at that moment.
        long time = getStartTime();
        // Only groups currently drawn are captured. Each capture is added to that group's series,
        // and the series is created the first time it is needed.
        for(final SignalGroup group : this.dataLines.keySet())
        {
            List<SignalTimeSeries> signalTimeSeriesList = this.cache.getSignals(group);
            List<Float> data = new ArrayList<>(signalTimeSeriesList.size());
            for(final SignalTimeSeries signalTimeSeries : signalTimeSeriesList)
            {
                data.add(signalTimeSeries.get(signalTimeSeries.findPosition(time)).floatValue());
            }
            CapturedDataLineSeries s = this.capturedDataLines.get(group);
            if(s == null)
            {
                s = new CapturedDataLineSeries(group);
                this.capturedDataLines.put(group, s);
            }
            s.addDataLine(new CapturedDataLine(this.boundary, this.magnifier, data));
        }
    }

    /**
     * Sets the OSC command needed to capture the current line graph.
     * @param cmd The OSC command.
     */
    public void setCaptureGraphOscCommand(final String cmd)
    {
        this.captureOscCommand = cmd;
    }

    /**
     * Gets the OSC command needed to capture the current line graph.
     * @return The OSC command.
     */
    public String getCaptureGraphsOscCommand()
    {
        return this.captureOscCommand;
    }

    /**
     * Clears all captured Line Graphs.
     */
    public void clearCapturedGraphs()
    {
        this.capturedDataLines.clear();
    }

    /**
     * Sets the OSC command needed to clear all captured Line Graph.
     * @param cmd The OSC command.
     */
    public void setClearCapturedGraphsOscCommand(final String cmd)
    {
        this.clearCapturedOscCommand = cmd;
    }

    /**
     * Gets the OSC command needed to clear all captured Line Graphs.
     * @return The OSC command.
     */
    public String getClearCapturedGraphsOscCommand()
    {
        return this.clearCapturedOscCommand;
    }

    /**
     * Returns the list of {@link SignalGroup}s available.
     * @return The list of {@link SignalGroup}s available.
     * Note: this includes those that are being displayed.
     */
    public List<SignalGroup> getAvailableSignalGroups() {
        return this.groups.getGroups();
    }

    /**
     * Sets whether or not the provided {@link SignalGroup group} and its corresponding {@link Signal}s should be displayed.
     * @param group The {@link SignalGroup} to be drawn.
     * @param draw true if the data should be drawn; false, otherwise.
     */
    private void setDrawData(final SignalGroup group, final boolean draw) {
        // Signals are accepted by the cache before the line is added, so the first draw has data
        // to read.
        if(!isDrawingDataLine(group) && draw)
        {
            for(final Signal id : group)
            {
                this.cache.acceptSignal(id);
            }
            this.dataLines.put(group, new DataLine(group));
        }
        else if(isDrawingDataLine(group) && !draw)
        {
            // The line is removed before its signals are dismissed, so draw stops asking for them
            // first.
            this.dataLines.remove(group);
            for(final Signal id : group)
            {
                this.cache.dismissSignal(id);
            }
        }
    }

    /**
     * Gets whether or not the provided {@link SignalGroup} and its corresponding {@link Signal}s are being drawn.
     * @param group The {@link SignalGroup} to determine if being drawn or not.
     * @return True if the {@link SignalGroup} is being drawn; false, otherwise.
     */
    private boolean isDrawingDataLine(final SignalGroup group)
    {
        return this.dataLines.get(group) != null;
    }

    /**
     * Sets a data LineGraph to be drawn in histogram mode.
     * @param id The {@link SignalGroup} to set as histogram.
     * @param histogram true if the LineGraph is to be drawn as a histogram; false otherwise.
     */
    public void setHistogram(final SignalGroup id, final boolean histogram) {
        if(this.dataLines.get(id) == null) {return;}
        this.dataLines.get(id).setAsHistogram(histogram);
    }

    /**
     * Gets whether the requested LineGraph is being drawn in histogram style.
     * @param id The {@link SignalGroup} to be drawn.
     * @return true is the LineGraph is being drawn in histogram style; false otherwise.
     */
    public boolean isHistogram(final SignalGroup id) {
        if(this.dataLines.get(id) == null) {return false;}
        return this.dataLines.get(id).isHistogram();
    }

    /**
     * Sets the amplitude range to be displayed.
     * @param min the value to be mapped to the bottom of the LineGraph.
     * @param max the value to be mapped to the top of the LineGraph.
     */
    public void setAmplitudeRange(final float min, final float max) {
        this.ampMin = min;
        this.ampMax = max;
        notifyListeners(StationaryLineGraphEvent.SETTINGS_CHANGE);
    }

    /**
     * Gets the current maximum of the range.
     * @return The actual top of the range mapped to the top of the LineGraph.
     */
    public float getAmpMax() {
        return this.ampMax;
    }

    /**
     * Gets the current minimum of the range.
     * @return The actual bottom of the range mapped to the bottom of the LineGraph.
     */
    public float getAmpMin() {
        return this.ampMin;
    }

    /**
     * Narrows the viewable range, enlarging the amplitude.
     */
    public void increaseAmp() {
        // Halves the span around its centre. Example: -1000..1000 (span 2000) becomes -500..500.
        float maxAmp = getAmpMax();
        float minAmp = getAmpMin();

        float diff = Math.abs(maxAmp - minAmp);

        maxAmp -= diff * 0.25f;
        minAmp += diff * 0.25f;

        setAmplitudeRange(minAmp, maxAmp);
    }

    /**
     * Widens the viewable range, shrinking the amplitude.
     */
    public void decreaseAmp() {
        // Doubles the span around its centre. Example: -500..500 becomes -1000..1000, which
        // exactly undoes increaseAmp.
        float maxAmp = getAmpMax();
        float minAmp = getAmpMin();

        float diff = Math.abs(maxAmp - minAmp);

        maxAmp += diff * .5f;
        minAmp -= diff * .5f;

        setAmplitudeRange(minAmp, maxAmp);
    }

    /**
     * Saves configurations of this visualizer and returns it serialized in a {@link JsonElement}.
     * @return The {@link JsonElement} containing the configurations of this visualizer.
     */
    @Override
    public JsonElement save() {
        final JsonObject options = new JsonObject();
        options.add("Label", new JsonPrimitive(getLabel()));
        options.add("Max Amplitude", new JsonPrimitive(this.ampMax));
        options.add("Min Amplitude", new JsonPrimitive(this.ampMin));
        options.add("Magnifier Position", new JsonPrimitive((this.magnifier.getMagnificationPosition())));
        options.add("Magnifier Strength", new JsonPrimitive((this.magnifier.getMagnificationStrength())));
        final JsonArray groups = new JsonArray();
        // Only groups being drawn are saved, and load turns each saved group on again.
        for(final SignalGroup group: this.dataLines.keySet())
        {
            groups.add(group.save());
        }
        options.add("Signal Groups", groups);
        return options;
    }

    /**
     * Loads configurations of this visualizer serialized in the provided {@link JsonElement}.
     * @param ele The {@link JsonElement} containing serialized configurations.
     */
    @Override
    public void load(final JsonElement ele) {
        // Label, both amplitudes and Signal Groups are required. A missing key makes get return
        // null, and the following call throws NullPointerException.
        final JsonObject options = ele.getAsJsonObject();
        setLabel(options.get("Label").getAsString());
        // Goes through setAmplitudeRange so that listeners are notified.
        setAmplitudeRange(options.get("Min Amplitude").getAsFloat(), options.get("Max Amplitude").getAsFloat());
        // The magnifier keys are optional. If a key is absent, the current value is kept.
        if(options.has("Magnifier Position"))
        {
            // These are the magnifier's normalised values as written by save, not the 0..1000 and
            // 0..100 slider scales.
            this.magnifier.setMagnificationPosition(options.get("Magnifier Position").getAsFloat());
        }
        if(options.has("Magnifier Strength"))
        {
            this.magnifier.setMagnificationStrength(options.get("Magnifier Strength").getAsFloat());
        }
        final JsonArray groups = options.get("Signal Groups").getAsJsonArray();
        for(final JsonElement e: groups)
        {
            final SignalGroup g = (SignalGroup)Signal.loadSignalId(e);
            setDrawData(g, true);
        }
    }

    /**
     * A line drawn through the current values of the signals of a {@link SignalGroup}.
     */
    private class DataLine {
        private long[] positions;
        private SignalGroup id;
        private boolean drawingHistogram;

        public DataLine(final SignalGroup id) {
            this.positions = new long[id.size()];
            this.id = id;
        }

        public void setAsHistogram(final boolean hist) {
            this.drawingHistogram = hist;
        }
        public boolean isHistogram() {return this.drawingHistogram;}

        private void findValues(final long startTime, final List<SignalTimeSeries> data) {
            for(int i = 0; i < data.size(); i++)
            {
                final SignalTimeSeries signalTimeSeries = data.get(i);
                if(signalTimeSeries.sampleCount() > 0)
                    this.positions[i] = signalTimeSeries.findPosition(startTime);
            }
        }

        private void draw(final Processing p, final List<SignalTimeSeries> signalTimeSeriesList) {

            // The shared settings are copied once so the whole line is drawn with one amplitude
            // range, time and bounds, even if another thread changes them during the frame.
            final float ampMin = StationaryLineGraph.this.ampMin;
            final float ampMax = StationaryLineGraph.this.ampMax;
            final long startTime = StationaryLineGraph.this.time.getTime();
            final Magnifier magnifier = StationaryLineGraph.this.magnifier;
            final Boundary bounds = StationaryLineGraph.this.boundary;
            final Highlighter highlighter = StationaryLineGraph.this.highlighter;

            findValues(startTime, signalTimeSeriesList);

            int curDrawX = 0;
            float nonMagnifiedCurDrawX = 0;
            int curDrawY = 0;
            int prevDrawX = 0;

            // Evenly spaces the series across the width, with the first at 0 and the last at the
            // full width. Example: width 500 and 11 series gives 50 px. Math.max keeps a single
            // series from dividing by zero.
            final float spacing = (float) bounds.getWidth() / Math.max(signalTimeSeriesList.size() - 1, 1);

            int curIdx = -1;
            int rangeIdxStart = -1;
            int rangeIdxEnd = -1;
            boolean ampValueDisplayed = false;

            int idx = 0;
            // Walks the group's signals in step with the series list, so both must be in the same
            // order. If the list is longer than the group, it.next() throws
            // NoSuchElementException.
            final Iterator<Signal> it = this.id.iterator();
            for(final SignalTimeSeries signalTimeSeries : signalTimeSeriesList)
            {
                final Signal id = it.next();

                // The highlight tick covers the lower quarter of the plot. It is drawn before the
                // empty-series check, so a signal without samples can still be highlighted.
                if(highlighter.isSignalHighlighted(this.id, id))
                {
                    p.strokeWeight(3);
                    p.stroke(255);
                    p.line(bounds.getX() + curDrawX, bounds.getY() + bounds.getHeight(),
                            bounds.getX() + curDrawX, bounds.getY() + (bounds.getHeight() * 3 / 4));

                }
                if(signalTimeSeries.sampleCount() <= 0)
                {
                    // An empty series keeps its slot and its index.
                    nonMagnifiedCurDrawX += spacing;
                    curDrawX = magnifier.getMagnifiedPosition((int) nonMagnifiedCurDrawX);
                    idx++;
                    continue;
                }
                final SignalSample val = signalTimeSeries.get(this.positions[idx]);

                // TODO this moves the indices back and forth; FIX this so that it is reliant on more than 0, 1, or 2
                // indices; it should be dynamically accounted for
                if(this.drawingHistogram)
                {
                    if(idx == 0)
                    {
                        curIdx = (int)val.floatValue();
                        idx++;
                        continue;
                    }
                    else if(idx == 1)
                    {
                        rangeIdxStart = (int)val.floatValue();
                        idx++;
                        continue;
                    }
                    else if(idx == 2)
                    {
                        rangeIdxEnd = (int)val.floatValue();
                        idx++;
                        continue;
                    }
                }

                if(this.drawingHistogram)
                {
                    // Mark the current index and the range ends held by the first 3 signals
                    final int zeroY = (int)Processing.map(0, ampMin, ampMax, bounds.getHeight(), 0);
                    if(rangeIdxStart == idx - 3 || rangeIdxEnd == idx - 3)
                    {
                        p.strokeWeight(2);
                        p.stroke(255);
                        p.line(bounds.getX() + curDrawX, bounds.getY() + zeroY, bounds.getX() + curDrawX, bounds.getY() + zeroY * .8f);
                    }

                    if(curIdx == idx - 3)
                    {
                        p.strokeWeight(10);
                        p.stroke(255);
                        p.point(bounds.getX() + curDrawX, bounds.getY() + zeroY);
                    }
                }

                // Data Point
                final int prevDrawY = curDrawY;
                // Higher values map to smaller y because screen y grows downward. Example: range
                // -1000..1000 and height 400 puts 0 at y 200 and 500 at y 100.
                curDrawY = (int) Processing.map(val.floatValue(), ampMin, ampMax, bounds.getHeight(), 0);
                p.strokeWeight(1);
                p.stroke(this.id.getColour().getRGB(), this.id.getColour().getAlpha());

                // first data point is drawn differently than last
                if(this.drawingHistogram && signalTimeSeries == signalTimeSeriesList.get(3) ||
                        !this.drawingHistogram && signalTimeSeries == signalTimeSeriesList.get(0))
                {
                    if(signalTimeSeriesList.size() > 1)
                    {
                        p.point(bounds.getX() + curDrawX, bounds.getY() + curDrawY);
                    }
                    else
                    {
                        // A lone series has no neighbour to join, so its value is drawn as a
                        // horizontal line across the whole width.
                        p.line(bounds.getX(), bounds.getY() + curDrawY, bounds.getX() + bounds.getWidth(),  bounds.getY() + curDrawY);
                    }
                }
                else if(signalTimeSeries == signalTimeSeriesList.get(signalTimeSeriesList.size() - 1))
                {
                	// The last segment ends at the plot's right edge rather than at the magnified
                	// position, so the line always reaches the right side.
                	p.line(bounds.getX() + bounds.getWidth(), bounds.getY() + curDrawY, bounds.getX() + prevDrawX, bounds.getY() + prevDrawY);
                }
                else
                {
                	p.line(bounds.getX() + curDrawX, bounds.getY() + curDrawY, bounds.getX() + prevDrawX, bounds.getY() + prevDrawY);
                }

                // Only the first point at or to the right of the mouse x gets the value label,
                // once per line per frame.
                if(!ampValueDisplayed && StationaryLineGraph.this.displayAmp &&
                        (curDrawX + bounds.getX()) >= StationaryLineGraph.this.ampXPos)
                {
                    p.stroke(255);
                    p.fill(255);
                    p.ellipse(curDrawX + bounds.getX(), bounds.getY() + curDrawY, 10, 10);
                    p.textAlign(CENTER, BOTTOM);
                    p.textFont(markerFont);
                    p.text(String.format("%s\n%s", id.getLabel(), Float.toString(val.floatValue())),
                            curDrawX + bounds.getX(), bounds.getY() + curDrawY - 7);
                    ampValueDisplayed = true;
                    // Restores the group colour that the white label marker replaced.
                    p.stroke(this.id.getColour().getRGB(), this.id.getColour().getAlpha());
                }
                prevDrawX = curDrawX;
                nonMagnifiedCurDrawX += spacing;
                curDrawX = magnifier.getMagnifiedPosition((int) nonMagnifiedCurDrawX);
                idx++;
            }
        }
    }

    /**
     * The option for displaying a LineGraph.
     */
    private class DrawOption extends SignalOption<SignalGroup> {
        private final StationaryLineGraph graph;

        public DrawOption(final StationaryLineGraph graph) {
            super(OptionType.CHECKBOX);
            this.graph = graph;
        }

        @Override
        public String name() {return "Draw";}

        @Override
        public void set(final Object obj, SignalGroup ids) {this.graph.setDrawData(ids, (Boolean)obj);}

        @Override
        public Boolean get(SignalGroup ids) {return this.graph.isDrawingDataLine(ids);}

        @Override
        public int columnWidth() {return 30;}
    }

    /**
     * The {@link SignalOption} for drawing a LineGraph as histogram.
     */
    private class HistogramOption extends SignalOption<SignalGroup> {
        private final StationaryLineGraph graph;

        public HistogramOption(final StationaryLineGraph graph) {
            super(OptionType.CHECKBOX);
            this.graph = graph;
        }

        @Override
        public String name() { return "Histogram"; }

        @Override
        public Object get(SignalGroup id) { return this.graph.isHistogram(id); }

        @Override
        public void set(final Object value, SignalGroup id) { this.graph.setHistogram(id, (Boolean)value); }

        @Override
        public int columnWidth() { return 50; }
    }

    /**
     * Adds a {@link StationaryLineGraphListener} to be notified of events.
     * @param l The {@link StationaryLineGraphListener} to be notified of events.
     */
    public void addListener(final StationaryLineGraphListener l)
    {
        this.listeners.add(l);
    }

    /**
     * Receive a {@link StationaryLineGraphEvent} to notify all registered listeners.
     * @param e The {@link StationaryLineGraphEvent} to notify all registered listeners of.
     */
    public void notifyListeners(final StationaryLineGraphEvent e)
    {
        for (final StationaryLineGraphListener l : this.listeners)
        {
            l.receiveStationaryLineGraphEvent(e);
        }
    }

    /**
     * {@link StationaryLineGraph} Events.
     */
    public enum StationaryLineGraphEvent {
        SETTINGS_CHANGE,
        UPDATE_TIME, UPDATE_HISTORY_TIME,
        UPDATE_SIGNAL_OPTIONS
    }

    /**
     * A listener for events from the {@link StationaryLineGraph}.
     */
    public interface StationaryLineGraphListener {
        /**
         * Receive a {@link StationaryLineGraphEvent}.
         * @param e The {@link StationaryLineGraphEvent} received.
         */
        public void receiveStationaryLineGraphEvent(final StationaryLineGraphEvent e);
    }

    /**
     *  Adds a new set of SignalIDs as a group
     *  @param name the name of the new group
     *  @param ids the signals belonging to this group
     **/
    @Override
    public void addSignalIdGroup(String name, List<Signal> ids)
    {
        super.addSignalIdGroup(name, ids);
        notifyListeners(StationaryLineGraphEvent.UPDATE_SIGNAL_OPTIONS);
    }

    @Override
    public void setSelectedSignalGroupIndex(int index)
    {
        if(index == super.getSelectedSignalGroupIndex()) return;
        super.setSelectedSignalGroupIndex(index);
        notifyListeners(StationaryLineGraphEvent.UPDATE_SIGNAL_OPTIONS);
    }

    @Override
    public void removeSelectedSignalGroup()
    {
        // Turns off drawing and dismisses the group's signals while the selected group can still
        // be looked up.
        setDrawData(this.groups.getGroup(this.groups.getSelectedGroup()), false);
        super.removeSelectedSignalGroup();
        notifyListeners(StationaryLineGraphEvent.UPDATE_SIGNAL_OPTIONS);
    }

    @Override
    public SignalGroup editSignalIdGroup(SignalGroup group, List<Signal> groupSignals)
    {
        final SignalGroup newGroup = super.editSignalIdGroup(group, groupSignals);
        // The drawing state is read before the old group is turned off, then carried over to the
        // edited group.
        final boolean drawing = isDrawingDataLine(group);
        setDrawData(group, false);
        setDrawData(newGroup, drawing);
        return newGroup;
    }

    public void setOverrideMasterTime(boolean override)
    {
        if(override)
        {
            this.masterTime.removeListener(this);
            this.time = this.ownTime;
        }
        else
        {
            this.masterTime.addListener(this);
            this.time = this.masterTime;
        }

        notifyListeners(StationaryLineGraphEvent.UPDATE_TIME);
    }

    public boolean isOverridingMasterTime()
    {
        return this.time == this.ownTime;
    }

    public void setStartTime(final long time) {this.time.setTime(time);}

    public long getStartTime() {return this.time.getTime();}

    public void setPaused(final boolean b) {this.time.setPaused(b);}

    public boolean isPaused() {return this.time.isPaused();}

    public long getInitTime() {return this.time.getInitTime();}

    public void setScrollSpeed(int value) { this.time.setScrollSpeed(value); }

    public int getScrollSpeed() {
        return this.time.getScrollSpeed();
    }

    @Override
    public void receiveTimingEvent(TimingEvent e) {
        switch (e)
        {
            case UPDATE:
                notifyListeners(StationaryLineGraphEvent.UPDATE_TIME); break;
            case UPDATE_HISTORY:
                notifyListeners(StationaryLineGraphEvent.UPDATE_HISTORY_TIME); break;
            case UPDATE_PAUSE:
                // A pause change is reported as a time update.
                notifyListeners(StationaryLineGraphEvent.UPDATE_TIME);
            default:
                break;
        }
    }

    /**
     * Horizontal divisions are the columns along the x axis, which the vertical grid lines draw.
     */
    public int getNumberOfHorizontalDivisions()
    {
        return this.verticalGridLines.getNumberOfDivisions();
    }

    public void setNumberOfHorizontalDivisions(int num)
    {
        this.verticalGridLines.setNumberOfDivisions(num);
        notifyListeners(StationaryLineGraphEvent.SETTINGS_CHANGE);
    }

    /**
     * Vertical divisions are the rows, which the horizontal grid lines draw.
     */
    public int getNumberOfVerticalDivisions()
    {
        return this.horizontalGridLines.getNumberOfDivisions();
    }

    public void setNumberOfVerticalDivisions(int num)
    {
        this.horizontalGridLines.setNumberOfDivisions(num);
        notifyListeners(StationaryLineGraphEvent.SETTINGS_CHANGE);
    }

    public void setShowVerticalDivs(boolean showing)
    {
        if(showing) this.horizontalGridLines.show();
        else this.horizontalGridLines.hide();
        notifyListeners(StationaryLineGraphEvent.SETTINGS_CHANGE);
    }

    public boolean isShowingVerticalDivs()
    {
        return this.horizontalGridLines.isShowing();
    }

    public void setShowHorizontalDivs(boolean showing)
    {
        if(showing) this.verticalGridLines.show();
        else this.verticalGridLines.hide();
        notifyListeners(StationaryLineGraphEvent.SETTINGS_CHANGE);
    }

    public boolean isShowingHorizontalDivs()
    {
        return this.verticalGridLines.isShowing();
    }

    public void setShowingDataPointAmplitude(final boolean showingAmp)
    {
        this.showingSignalValue = showingAmp;
        // Clears the label at once instead of waiting for the next mouse move.
        if(!showingAmp) this.displayAmp = false;
        notifyListeners(StationaryLineGraphEvent.SETTINGS_CHANGE);
    }

    public boolean isShowingDataPointAmplitude() {return this.showingSignalValue; }
    @Override
    public void mouseMoved(int mouseX, int mouseY)
    {
        if(!this.showingSignalValue)
        {
            this.displayAmp = false;
            return;
        }
        // Strict bounds, so the edges of the plot do not count as inside.
        if( mouseX > this.boundary.getX() && mouseX <  this.boundary.getX() + this.boundary.getWidth() &&
            mouseY > this.boundary.getY() && mouseY < this.boundary.getY() + this.boundary.getHeight())
        {
            this.ampXPos = mouseX;
            this.displayAmp = true;
        }
        else
        {
            this.displayAmp = false;
        }
    }

    public boolean isSignalHighlighted(SignalGroup group, Signal id) { return highlighter.isSignalHighlighted(group, id); }

    public void setSignalHighlighted(final SignalGroup group, final Signal id, final boolean highlighting)
    {
        highlighter.setSignalHighlighted(group, id, highlighting);
    }

    /**
     * The Highlighter tracks {@link Signal}s that are currently highlighted.
     * This allows for getting and setting whether a {@link Signal} is highlighted.
     */
    private static class Highlighter
    {
        private final Map<SignalGroup, Set<Signal>> highlightedSignals;

        public Highlighter() {this.highlightedSignals = new ConcurrentHashMap<>();}

        /**
         * A signal's set is created on its first highlight. Unhighlighting in a group with no set
         * does nothing, and empty sets are kept.
         */
        public void setSignalHighlighted(final SignalGroup group, final Signal id, final boolean highlighting)
        {
            Set<Signal> ids = this.highlightedSignals.get(group);
            if (highlighting) {
                if (ids == null) {
                    ids = Collections.newSetFromMap(new ConcurrentHashMap<>());
                    this.highlightedSignals.put(group, ids);
                }
                ids.add(id);
            }
            else
            {
                if(ids == null) {return;}
                ids.remove(id);
            }
        }

        public boolean isSignalHighlighted(final SignalGroup group, final Signal id)
        {
            return this.highlightedSignals.get(group) != null && this.highlightedSignals.get(group).contains(id);
        }
    }

    public void setMagnificationPosition(final int position)
    {
        // Slider scale 0..1000 mapped to 0..1. Example: 500 gives 0.5.
        this.magnifier.setMagnificationPosition(Processing.map(position, MAGNIFICATION_POSITION_MIN, MAGNIFICATION_POSITION_MAX, 0, 1));
        notifyListeners(StationaryLineGraphEvent.SETTINGS_CHANGE);
    }

    public int getMagnificationPosition()
    {
        // Inverse of setMagnificationPosition, rounded back to the slider scale.
        return Math.round(Processing.map(this.magnifier.getMagnificationPosition(), 0, 1, MAGNIFICATION_POSITION_MIN, MAGNIFICATION_POSITION_MAX));
    }

    public void setMagnificationStrength(final int strength)
    {
        // Slider scale 0..100 mapped to 0..1. Example: 50 gives 0.5, which is a curvature of 5 in
        // the magnifier.
        this.magnifier.setMagnificationStrength(Processing.map(strength, MAGNIFICATION_STRENGTH_MIN, MAGNIFICATION_STRENGTH_MAX, 0, 1));
        notifyListeners(StationaryLineGraphEvent.SETTINGS_CHANGE);
    }

    public int getMagnificationStrength()
    {
        return Math.round(Processing.map(this.magnifier.getMagnificationStrength(), 0, 1, MAGNIFICATION_STRENGTH_MIN, MAGNIFICATION_STRENGTH_MAX));
    }



    public static class Magnifier
    {
        private static final double CURVATURE = 10;
        private float normalizedMagnificationPosition;
        private float magnificationStrength;
        private int width;

        public void setWidth(final int width)
        {
            this.width = width;
        }

        public void setMagnificationPosition(final float position)
        {
            this.normalizedMagnificationPosition = position;
        }

        public float getMagnificationPosition()
        {
            return this.normalizedMagnificationPosition;
        }

        public void setMagnificationStrength(final float strength)
        {
            this.magnificationStrength = strength;
        }

        public float getMagnificationStrength()
        {
            return this.magnificationStrength;
        }

        /**
         * Maps an evenly spaced x in [0, width] to a magnified x, keeping both ends of the axis
         * and the focus fixed while spreading out points near the focus. Example: width 566, focus
         * 0, strength 1 (k = 10): position 283 gives x = 0.5 and y = (1 - e^-5) / (1 - e^-10) ≈
         * 0.993, so the result is about 562. Half the input is pushed almost to the right edge.
         */
        public int getMagnifiedPosition(final int position)
        {
            // Strength 0 is the identity, and it also avoids k = 0, which would make the curve
            // below 0 / 0.
            if (this.magnificationStrength == 0)
            {
                return position;
            }
            // Focus in pixels. A position of 0.5 on a 566 wide plot gives 283.
            final int magnificationPosition = (int) (this.normalizedMagnificationPosition * this.width);
            final double k = CURVATURE * this.magnificationStrength;
            if (position <= magnificationPosition)
            {
                // Distance from the focus scaled to [0, 1], with 1 at the left edge. With the
                // focus at 0 only position 0 reaches this line, giving 0 / 0 = NaN.
                // Math.round(NaN) is 0, so 0 is still returned.
                final double x = (double) (magnificationPosition - position) / magnificationPosition;
                // The curve runs from 0 to 1 and is steepest near 0, so the points closest to the
                // focus are moved apart the most. The divisor makes x = 1 land exactly on 1.
                final double y = (1 - Math.exp(-x * k)) / (1 - Math.exp(-k));
                // Mirrored for the left side: the edge (y = 1) maps to 0 and the focus (y = 0)
                // maps to the focus.
                return (int) Math.round((1 - y) * magnificationPosition);
            }
            // The same curve on the right side, scaled over the distance from the focus to the
            // right edge.
            final double x = (double) (position - magnificationPosition) / (this.width - magnificationPosition);
            final double y = (1 - Math.exp(-x * k)) / (1 - Math.exp(-k));
            return (int) Math.round(y * (this.width - magnificationPosition) + magnificationPosition);
        }
    }

    private static class Boundary
    {
        private int x;
        private int y;
        private int width;
        private int height;

        public void setX(final int x)
        {
            this.x = x;
        }

        public int getX()
        {
            return this.x;
        }

        public void setY(final int y)
        {
            this.y = y;
        }

        public int getY()
        {
            return this.y;
        }

        public void setWidth(final int width)
        {
            this.width = width;
        }

        public int getWidth()
        {
            return this.width;
        }

        public void setHeight(final int height)
        {
            this.height = height;
        }

        public int getHeight()
        {
            return this.height;
        }
    }

    private static class CapturedDataLineSeries
    {
        private final List<CapturedDataLine> dataLines;
        private final SignalGroup group;

        public CapturedDataLineSeries(final SignalGroup group)
        {
            this.dataLines = new ArrayList<>();
            this.group = group;
        }

        public synchronized void addDataLine(final CapturedDataLine line)
        {
            this.dataLines.add(line);
        }

        public synchronized void draw(final Processing p, final float ampMin, final float ampMax,
                                      final boolean displayAmp, final int ampXPos, final boolean drawingHistogram)
        {
            // Older captures are drawn darker. Line i is darkened twice for each step it is away
            // from the end, so with 3 captures the colours are darkened 6, 4 and 2 times, and the
            // newest is darkened twice.
            for(int i = 0; i < this.dataLines.size(); i++)
            {
                Color colour = this.group.getColour();
                // The colour is recomputed from the group colour for every line, so the darkening
                // does not build up across lines.
                for(int j = 0; j < this.dataLines.size() - i; j++)
                {
                    colour = colour.darker().darker();
                }
                this.dataLines.get(i).draw(p, ampMin, ampMax, displayAmp, ampXPos, colour, drawingHistogram);
            }
        }
    }

    /**
     * A frozen set of values from one capture. It holds the live Boundary and Magnifier by
     * reference, so captured lines follow resizes and magnification changes while their values
     * stay fixed.
     */
    private static class CapturedDataLine
    {
        private final Boundary bounds;
        private final Magnifier magnifier;
        private final List<Float> data;

        public CapturedDataLine(final Boundary bounds, final Magnifier magnifier, final List<Float> data)
        {
            this.bounds = bounds;
            this.magnifier = magnifier;
            // The captured values are wrapped read-only before being stored.
            this.data = Collections.unmodifiableList(data);
        }

        public void draw(final Processing p, final float ampMin, final float ampMax, final boolean displayAmp,
                         final int ampXPos, final Color colour, final boolean drawingHistogram)
        {
            int curDrawX = 0;
            float nonMagnifiedCurDrawX = 0;
            int curDrawY = 0;
            int prevDrawX = 0;

            final float spacing = (float) this.bounds.getWidth() / Math.max(this.data.size() - 1, 1);

            int curIdx = -1;
            int rangeIdxStart = -1;
            int rangeIdxEnd = -1;
            boolean ampValueDisplayed = false;

            int idx = 0;
            // Same layout rules as DataLine.draw. Here the first plotted value is found with idx
            // == 0, so in histogram mode the fourth value is joined to a start point at x 0 and is
            // not treated as a first point.
            for(final Float val : this.data)
            {
                // TODO this moves the indices back and forth; FIX this so that it is reliant on more than 0, 1, or 2
                // indices; it should be dynamically accounted for
                if(drawingHistogram)
                {
                    if(idx == 0)
                    {
                        curIdx = val.intValue();
                        idx++;
                        continue;
                    }
                    else if(idx == 1)
                    {
                        rangeIdxStart = val.intValue();
                        idx++;
                        continue;
                    }
                    else if(idx == 2)
                    {
                        rangeIdxEnd = val.intValue();
                        idx++;
                        continue;
                    }
                }

                if(drawingHistogram)
                {
                    // Mark the current index and the range ends held by the first 3 values
                    final int zeroY = (int)Processing.map(0, ampMin, ampMax, this.bounds.getHeight(), 0);
                    if(rangeIdxStart == idx - 3 || rangeIdxEnd == idx - 3)
                    {
                        p.strokeWeight(2);
                        p.stroke(255);
                        p.line(this.bounds.getX() + curDrawX, this.bounds.getY() + zeroY,
                                this.bounds.getX() + curDrawX, this.bounds.getY() + zeroY * .8f);
                    }

                    if(curIdx == idx - 3)
                    {
                        p.strokeWeight(10);
                        p.stroke(255);
                        p.point(curDrawX, this.bounds.getY() + zeroY);
                    }
                }

                // Data Point
                final int prevDrawY = curDrawY;
                curDrawY = (int)Processing.map(val, ampMin, ampMax, this.bounds.getHeight(), 0);
                p.strokeWeight(1);
                p.stroke(colour.getRGB(), colour.getAlpha());

                // first data point is drawn differently than last
                if(idx == 0)
                {
                    if(this.data.size() > 1)
                    {
                        p.point(this.bounds.getX() + curDrawX, this.bounds.getY() + curDrawY);
                    }
                    else
                    {
                        p.line(0, this.bounds.getY() + curDrawY, this.bounds.getWidth(), this.bounds.getY() + curDrawY);
                    }
                }
                else if(idx == this.data.size() - 1)
                {
                    p.line(this.bounds.getWidth(), this.bounds.getY() + curDrawY,
                            this.bounds.getX() + prevDrawX, this.bounds.getY() + prevDrawY);
                }
                else
                {
                    p.line(this.bounds.getX() + curDrawX, this.bounds.getY() + curDrawY,
                            this.bounds.getX() + prevDrawX, this.bounds.getY() + prevDrawY);
                }

                if(!ampValueDisplayed && displayAmp &&
                        (curDrawX + this.bounds.getX()) >= ampXPos)
                {
                    p.stroke(255);
                    p.fill(255);
                    p.ellipse(curDrawX + this.bounds.getX(), this.bounds.getY() + curDrawY, 10, 10);
                    p.textAlign(CENTER, BOTTOM);
                    p.textFont(markerFont);
                    // Captured lines show only the value, because no signal label is kept with the
                    // data.
                    p.text(String.format("%s", Float.toString(val)),
                            curDrawX + this.bounds.getX(), this.bounds.getY() + curDrawY - 7);
                    ampValueDisplayed = true;
                    p.stroke(colour.getRGB(), colour.getAlpha());
                }
                prevDrawX = curDrawX;
                nonMagnifiedCurDrawX += spacing;
                curDrawX = this.magnifier.getMagnifiedPosition((int) nonMagnifiedCurDrawX);
                idx++;
            }
        }
    }

    /**
     * A testing main().
     * @param args main() arguments.
     */
    public static void main(final String[] args) {
        // Prints the magnified position of every x on a 566 px axis at full strength with the
        // focus at 0.
        final int width = 566;
        final Magnifier m = new Magnifier();
        m.setWidth(width);
        m.setMagnificationStrength(1);
        m.setMagnificationPosition(0);
        for(int i = 0; i <= width; i++)
        {
            System.out.println(String.format("Position %d: %d", i, m.getMagnifiedPosition(i)));
        }
    }
}
