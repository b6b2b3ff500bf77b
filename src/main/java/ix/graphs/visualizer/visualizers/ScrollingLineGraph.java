/*
 * Draws the signals the user picks from a shared cache as scrolling lines on a Processing canvas.
 * Each drawn signal gets a DataLine that compacts its samples into one value per pixel column
 * across the current time window. Time comes from either the shared master Timing or the graph's
 * own Timing. Timing events, resizes, axis changes and range changes flag lines for redraw, so on
 * the next frame each one re-finds its first sample by binary search and then feeds newer samples
 * into its compactor. setup must run before draw, because it creates the fonts and schedules the
 * once-a-second copy of each line's mean into its label. Option objects for the settings table
 * toggle drawing, zeroing and uniform rate per signal or group, keep choices in a shared
 * OptionMemory, and report changes to registered listeners, while save and load round-trip the
 * settings as JSON.
 */
package ix.graphs.visualizer.visualizers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ix.processing.Processing;

import ix.graphs.dsp.RateLimitedFloatMean;
import ix.graphs.gui.visualizer.ScrollingLineGraphPane;
import ix.graphs.marker.Marking;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalCache;
import ix.graphs.signal.SignalCompactor;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.signal.SignalSample;
import ix.graphs.signal.SignalTimeSeries;
import ix.graphs.signal.options.ColourOption;
import ix.graphs.signal.options.NameSignalOption;
import ix.graphs.signal.options.OptionType;
import ix.graphs.signal.options.SignalOption;
import ix.graphs.visualizer.AbstractVisualizer;
import ix.graphs.visualizer.Timing;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import processing.core.PConstants;
import processing.core.PFont;

/**
 * Class used to draw multiple signals on a line graph. All data points are
 * drawn in order vs time. A historical record of the time is kept and you scroll
 * through the values.
 */
public final class ScrollingLineGraph extends AbstractVisualizer implements
                                                                 SignalCache.SignalCacheListener,
                                                                 Timing.TimingListener
{

    /**
     * A single static thread runs the mean-update task of every graph instance, so one slow task
     * delays the label refresh of all graphs.
     */
    private static final ScheduledExecutorService executor = Executors
                                                                     .newSingleThreadScheduledExecutor();
    /**
     * Defaults used both for a fresh DataLine and for OptionMemory when no choice has been
     * recorded for a signal.
     */
    private static final boolean DEFAULT_ZEROED = true;
    private static final boolean DEFAULT_UNIFORM = true;
    /**
     * Map of signal ID to its data line.
     */
    private final ConcurrentHashMap<Signal, DataLine> dataLines;
    /**
     * Null until setup schedules the mean updater; destroy cancels it through this handle.
     */
    private ScheduledFuture<?> meanUpdater;
    private final SignalCache cache;
    private final List<Marking> markings;
    /**
     * Points at either masterTime or ownTime, and setOverrideMasterTime switches it. Every time
     * getter and setter below reads or writes through this reference, so switching changes which
     * clock all lines follow.
     */
    private Timing time; //timing object used to keep track of time
    private final Timing masterTime; //indicates the time global across multiple signal visualizers
    private final Timing ownTime; //used as the definitive time when overriding the time across multiple components
    private final SignalIdGroups idGroups;
    private final JPanel settingsPane;
    /**
     * Guards numHorDivs and numVerDivs, so draw never reads a count halfway through a setter.
     */
    private final Object LOCK = new Object();
    /**
     * Holds the same signals as the keys of dataLines, sorted into Signal's natural order, and
     * gives the top-to-bottom drawing order. draw and setDrawData both lock this list before
     * dataLines, always in that order.
     */
    private List<Signal> sortedLines;
    //the amplitude shown in drawing objects
    private volatile float vertMin;//min amplitude of time window
    private volatile float vertMax;//max amplitude of time window
    //flag determining whether or not to draw horizontal divisions
    private boolean drawHorDivs;
    //flag determining whether or not to draw vertical divisions
    private boolean drawVerDivs;
    //the number of horizontal divisions to draw
    private int numHorDivs;
    //the number of vertical divisions to draw
    private int numVerDivs;
    //the bounds of the graph which the lines are drawn in
    private int minXBound;
    /**
     * Pixel bounds of the plot area. draw overwrites minYBound every frame to leave room for the
     * title. maxYBound loses the bottom tenth while the horizontal axis is shown, and minXBound
     * gains a 150 px label margin while the vertical axis is shown.
     */
    private int maxXBound;
    private int minYBound;
    private int maxYBound;
    private boolean drawHorAxis;
    private boolean drawVerAxis;
    private PFont axesFont;
    private PFont markerFont;
    //whether or not to spread the data lines along the y axis
    private boolean spreadOutDataLines;
    private boolean showDataLineStatistics;
    //amount to shift the data lines
    private float spreadFactor;
    private boolean displayAmp;
    /**
     * Canvas x of the mouse, where the value readout is drawn. It is only meaningful while
     * displayAmp is true.
     */
    private int ampXPos;
    private boolean showingSignalValue;
    /**
     * Remembers zeroed and uniform choices per signal even while the signal is not drawn, so
     * turning Draw back on restores them.
     */
    private OptionMemory optionMemory;

    /**
     * Constructor for the ScrollingLineGraph class
     *
     * @param cache      SignalCache that holds all the data
     * @param annotations List of annotations to draw
     * @param groups     set of groups which can be drawn
     * @param masterTime common timing object shared across all visualizers
     */
    public ScrollingLineGraph(final SignalCache cache,
                              final List<Marking> annotations,
                              final SignalIdGroups groups,
                              final Timing masterTime)
    {
        super(cache, annotations, groups, masterTime);
        this.cache = cache;
        // Registering here lets receiveSignalCacheEvent forward cache availability changes to this
        // graph's own listeners.
        this.cache.addSignalCacheListener(this);
        this.markings = annotations;

        this.masterTime = masterTime;
        this.masterTime.addListener(this);

        // The listener on ownTime stays registered for the graph's whole life, unlike the one on
        // masterTime, which is dropped while overriding.
        ownTime = new Timing();
        ownTime.addListener(this);
        // The graph starts out following the shared clock.
        time = this.masterTime;

        this.idGroups = groups;
        dataLines = new ConcurrentHashMap<>();

        //amp
        vertMin = -10000f;
        // The default amplitude window runs from -10000 to 10000.
        vertMax = 10000f;

        optionMemory = new OptionMemory();

        //sets the number of horizontal and vertical divisions
        numHorDivs = 4;
        numVerDivs = 4;


        this.setSpreadFactor(1f);

        // Each show/set call below also notifies listeners, which does nothing here because no
        // listener can have registered yet.
        sortedLines = new ArrayList<Signal>();

        showVerticalAxis();
        showHorizontalAxis();
        showHorizontalDivs();
        showVerticalDivs();
        setDataLinesSpreadOut(true);

        showDataLineStatistics();

        showingSignalValue = true;
        // The settings pane is built last, after every flag above has been set, because it is
        // handed this graph.
        settingsPane = new ScrollingLineGraphPane(this);
    }

/*--------------------------------------------
    * GENERAL VISUALIZATION METHODS
    *-------------------------------------------
    */

    @Override
    protected void setup(final Processing p)
    {
        // Hands ownTime to the Processing instance to be run periodically.
        p.runPeriodically(ownTime);

        p.colorMode(PConstants.RGB, 255);

        axesFont = p.createFont("Ariel", 12f);
        markerFont = p.createFont("Ariel", 10f);

        // Re-derives minXBound and maxYBound from the position and size known at setup, and flags
        // any existing lines for redraw.
        showVerticalAxis();
        showHorizontalAxis();
        showHorizontalDivs();
        showVerticalDivs();

        // This is one static thread shared by every graph. Copying sigMean into displayedMean once
        // a second keeps the mean label from changing every frame.
        // destroy cancels it, so a removed graph is neither updated nor kept.
        meanUpdater = executor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                //go through the data lines and update the displayed mean
                synchronized (dataLines)
                {
                    // Holding the dataLines monitor, as setDrawData does when removing, keeps a
                    // line from disappearing between keySet and get.
                    for (Signal id : dataLines.keySet())
                        dataLines.get(id).updateAmplitude();
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    protected void draw(final Processing p)
    {
        // Reserves 50 px under the top of the visual for the title. This replaces the minYBound
        // that resetGraphBounds set.
        minYBound = visY() + 50;

        //draw label
        p.stroke(200, 200, 200);
        p.fill(200, 200, 200);
        p.textFont(axesFont, 16);
        p.textAlign(PConstants.CENTER, PConstants.TOP);
        p.text(getLabel(), visX() + visWidth() / 2, visY() + 10);

        // Both division passes read their counts under LOCK. A count of zero skips that pass, so
        // the division helpers never see zero from here.
        if (drawHorDivs)
        {
            //draw the horizontal divisions
            synchronized (LOCK)
            {
                if (numHorDivs > 0)
                    drawVerticalDivs(p);
            }
        }
        if (drawVerDivs)
        {
            //draw the vertical divisions
            synchronized (LOCK)
            {
                if (numVerDivs > 0)
                {
                    drawHorizontalDivs(p);
                }
            }
        }
        // Locks are taken in the same order as in setDrawData, so the line list and the map cannot
        // change while the lines are drawn.
        synchronized (sortedLines)
        {
            synchronized (dataLines)
            {
                //go through the data lines and draw
                int spacing;
                if (spreadOutDataLines && dataLines.size() > 0)
                {
                    // Each line gets a band of height (plot height / number of lines), and the
                    // offset below is relative to the plot's vertical middle. Example: height 400,
                    // 4 lines, spreadFactor 1, so spacing is 100 and offsets are 50+100*count-200,
                    // giving -150, -50, 50 and 150. With spreadFactor 0 the same inputs give
                    // 50+150-200 = 0 for every line.
                    spacing = (maxYBound - minYBound) / dataLines.size();
                    int count = 0;
                    for (Signal id : sortedLines)
                    {
                        dataLines.get(id).draw(p, cache.getSignal(id),
                                               (int) (spacing / 2 + (1 -
                                                                     spreadFactor) *
                                                                    spacing / 2f *
                                                                    (sortedLines
                                                                             .size() -
                                                                     1) +
                                                      spacing * count *
                                                      spreadFactor -
                                                      (maxYBound - minYBound) /
                                                      2));
                        count++;
                    }
                }
                else
                {
                    // Without spreading, every line is drawn over the full plot height with offset
                    // 0.
                    for (Signal id : sortedLines)
                    {
                        dataLines.get(id).draw(p, cache.getSignal(id), 0);
                    }
                }

            }
        }
        //draw markings on top of the data lines
        drawMarkings(p);

        //draw the horizontal and vertical graphs if enabled
        if (drawHorAxis)
            drawHorizontalAxis(p);
        if (drawVerAxis)
            drawVerticalAxis(p);
    }

    @Override
    public void refresh()
    {
        // Bounds are recomputed first, then every line is flagged to rebuild, because a new pixel
        // width changes the compactor's bin size.
        resetGraphBounds();
        synchronized (dataLines)
        {
            for (DataLine l : dataLines.values())
            {
                l.redraw();
            }
        }
    }

    private void resetGraphBounds()
    {
        minXBound = visX();
        maxXBound = visX() + visWidth();
        minYBound = visY();
        maxYBound = visY() + visHeight();
        // The plain bounds above drop the axis margins, and re-calling the show methods puts them
        // back for whichever axes are on.
        if (isShowingHorizontalAxis()) showHorizontalAxis();
        if (isShowingVerticalAxis()) showVerticalAxis();
    }

    @Override
    public void visSize(int width, int height)
    {
        super.visSize(width, height);
        resetGraphBounds();
    }

    @Override
    public void visPosition(int x, int y)
    {
        super.visPosition(x, y);
        resetGraphBounds();
    }

    /**
     * Vertical space between horizontal grid lines. Max with 1 avoids dividing by zero. Example:
     * 360 px and 4 divisions give 90.
     */
    private int getHorizontalDivSize()
    {
        //size of each horizontal partition on the screen
        return (maxYBound - minYBound) / Math.max(numVerDivs, 1);
    }

    /**
     * Horizontal space between vertical grid lines, derived in the same way from the plot width
     * and numHorDivs.
     */
    private int getVerticalDivSize()
    {
        //size of each vertical partition on the screen
        return (maxXBound - minXBound) / Math.max(numHorDivs, 1);
    }

    /**
     * Draws numVerDivs+1 horizontal lines starting at minYBound. Example: 4 divisions of 90 px put
     * lines at offsets 0, 90, 180, 270 and 360.
     */
    private void drawHorizontalDivs(Processing p)
    {
        p.stroke(150, 150, 150, 70);


        int divSize = getHorizontalDivSize();
        int numDivs = numVerDivs + 1;

        //draw a line for each division
        for (int i = 0; i < numDivs; i++)
        {
            int yPos = minYBound + divSize * i;

            p.line(minXBound, yPos, maxXBound, yPos);
        }
    }

    /**
     * Draws numHorDivs+1 vertical lines starting at minXBound, spaced by getVerticalDivSize.
     */
    private void drawVerticalDivs(Processing p)
    {
        p.stroke(150, 150, 150, 70);


        int divSize = getVerticalDivSize();
        int numDivs = numHorDivs + 1;

        //draw a line for each division
        for (int i = 0; i < numDivs; i++)
        {
            int xPos = minXBound + divSize * i;

            p.line(xPos, minYBound, xPos, maxYBound);
        }

    }

    private void drawMarkings(Processing p)
    {
        //draw the markings
        p.textFont(markerFont);
        p.textAlign(PConstants.LEFT);

        // The window spans from start time minus range up to start time. Markings are walked
        // newest first; those older than the window, or at or after the start time, are skipped.
        // The list is in arrival order: a timestamped marking may be older than those before it.
        long minTime = getStartTime() - getTimeRange();
        // Walks the list by index from the end, reading the size once before the loop.
        int size = markings.size();
        for (int i = size - 1; i >= 0; i--)
        {
            Marking instance = markings.get(i);

            Color colour = instance.getColour();
            p.stroke(colour.getRed(), colour.getGreen(), colour.getBlue(),
                     colour.getAlpha());
            p.fill(colour.getRed(), colour.getGreen(), colour.getBlue(),
                   colour.getAlpha());

            long time = instance.timestamp();

            if (time < minTime) continue;

            if (time < getStartTime())
            {
                //calculate x position as a function of time
                int xPos = (int) (((double) (time - minTime)) /
                                  (getStartTime() - minTime) *
                                  (maxXBound - minXBound)) + minXBound;
                p.line(xPos, minYBound, xPos, maxYBound);

                // The label and annotation are joined on a newline, wrapped to about 200 px and
                // drawn a fifteenth of the way down the plot.
                String value = wordWrap(p, String.format("%s\n%s", instance
                                                                           .getLabel(),
                                                         instance
                                                                 .getAnnotation()),
                                        200);
                p.text(value, xPos, minYBound + (maxYBound - minYBound) / 15);
            }
        }
    }

    /**
     * Splits only on spaces and adds up character widths. A line is emitted once its width reaches
     * maxWidth, so it can run past it by one word, or when the last word is reached. Each emitted
     * line is preceded by a newline and each word by a space. Example: word widths 120, 90 and 50
     * with maxWidth 200: 210 reaches the limit after the second word, so the result is "\n w1 w2\n
     * w3".
     */
    private String wordWrap(Processing p, String s, int maxWidth)
    {
        List<String> splitStrings = Arrays.asList(s.split(" "));
        String wrappedString = "";
        float curLineLen = 0;
        String word;
        Iterator<String> it = splitStrings.iterator();
        String line = "";

        while (it.hasNext())
        {
            word = it.next();

            for (int i = 0; i < word.length(); i++)
                curLineLen += p.textWidth(word.charAt(i));

            line = String.format("%s %s", line, word);

            if (curLineLen >= maxWidth || !it.hasNext())
            {
                wrappedString = String.format("%s\n%s", wrappedString, line);
                line = "";
                curLineLen = 0;
            }
        }

        return wrappedString;
    }

    private void drawHorizontalAxis(Processing p)
    {
        //draw the horizontal axes
        p.stroke(150, 150, 150, 150);
        p.fill(150, 150, 150, 150);
        p.line(minXBound, maxYBound, maxXBound, maxYBound);

        //draw the text for the rate time div
        long timePerDiv = getTimeRange() / Math.max(numHorDivs, 1);

        int min = (int) (timePerDiv / 60000000000L);
        double sec = (timePerDiv % 60000000000L) / 1000000000.0;

        p.textFont(axesFont);
        p.textAlign(PConstants.RIGHT, PConstants.TOP);

        p.text(String.format("%d:%.2f min:sec/div", min, sec), maxXBound - 10,
               maxYBound + 25);

        int startMin;
        int startSec;
        int startMSec;
        int endMin;
        int endSec;
        int endMSec;

        long curTime = System.nanoTime();
        long timeDiff;

        // When live, the right edge reads 0:00.000 and the left edge reads minus the range.
        // Otherwise the right edge shows how far the start time lags now, and the left edge shows
        // that lag plus the range. Example: 5.25 s behind with a 10 s range gives "-0:05.250" and
        // "-0:15.250".
        if (time.isCurrentTime())
        {
            startMin = 0;
            startSec = 0;
            startMSec = 0;

            timeDiff = getTimeRange();
        }
        else
        {
            timeDiff = curTime - getStartTime();

            startMin = (int) (timeDiff / 60000000000L);
            startSec = (int) ((timeDiff % 60000000000L) / 1000000000L);
            startMSec = (int) ((timeDiff % 60000000000L) / 1000000L % 1000L);

            timeDiff = (curTime - getStartTime()) + getTimeRange();
        }
        endMin = (int) (timeDiff / 60000000000L);
        endSec = (int) ((timeDiff % 60000000000L) / 1000000000L);
        endMSec = (int) ((timeDiff % 60000000000L) / 1000000L % 1000L);

        //draw the current start and end times along the bottom of the axis
        p.stroke(255);
        p.fill(255);
        // The minus sign is added only when the lag reaches at least one second, so a sub-second
        // lag prints without it.
        if (startMin > 0 || startSec > 0)
            p.text(String.format("-%d:%02d.%03d", startMin, startSec,
                                 startMSec), maxXBound - 10, maxYBound + 5);
        else
            p.text(String.format("%d:%02d.%03d", startMin, startSec, startMSec),
                   maxXBound - 10, maxYBound + 5);

        p.textAlign(PConstants.LEFT, PConstants.TOP);
        p.text(String.format("-%d:%02d.%03d", endMin, endSec, endMSec),
               minXBound + 10, maxYBound + 5);
    }

    private void drawVerticalAxis(Processing p)
    {
        //draw amplitude axes
        p.stroke(150, 150, 150, 150);
        p.fill(150, 150, 150, 150);
        p.line(minXBound, minYBound, minXBound, maxYBound);

        p.textFont(axesFont);

        // Example: the default -10000 to 10000 with 4 divisions prints "5000.00/div".
        float ampPerDiv = (vertMax - vertMin) / Math.max(numVerDivs, 1);
        p.textAlign(PConstants.LEFT, PConstants.TOP);
        p.text(String.format("%.2f/div", ampPerDiv), visX() + 5, minYBound - 20);
    }

    @Override
    protected void destroy(Processing p)
    {
        //stop caching signals from being populated
        synchronized (dataLines)
        {
            // Each drawn signal is removed from both collections and dismissed from the cache
            // before the graph stops listening.
            for (Signal id : dataLines.keySet())
                setDrawData(id, false);
        }
        cache.removeListener(this);
        masterTime.removeListener(this);
        // cancel(false) lets an update that is already running finish, but stops any further runs.
        if (meanUpdater != null) meanUpdater.cancel(false);
    }

/*--------------------------------------------
    * SIGNAL MANAGEMENT
    *-------------------------------------------
    */

    public List<SignalOption<Signal>> getSignalOptions()
    {
        // Columns are name, draw, colour, zero and uniform. The group list below uses the same
        // option classes, which expand a group into its children. Both lists are returned
        // read-only.
        List<SignalOption<Signal>> options = new ArrayList<>(5);

        options.add(new NameSignalOption());
        options.add(new DrawOption(this, optionMemory));
        options.add(new ColourOption());
        options.add(new ZeroedOption(this, optionMemory));
        options.add(new UniformOption(this, optionMemory));

        return Collections.unmodifiableList(options);
    }

    public List<SignalOption<SignalIdGroups.SignalGroup>>
    getSignalGroupOptions()
    {
        List<SignalOption<SignalIdGroups.SignalGroup>> options =
                new ArrayList<>(5);

        options.add(new NameSignalOption());
        options.add(new DrawOption(this, optionMemory));
        options.add(new ColourOption());
        options.add(new ZeroedOption(this, optionMemory));
        options.add(new UniformOption(this, optionMemory));

        return Collections.unmodifiableList(options);
    }

    public List<SignalIdGroups.SignalGroup> getAvailableSignalGroups()
    {
        return idGroups.getGroups();
    }

    /**
     * Enabling always installs a fresh DataLine with the default zero and uniform settings, so
     * callers that want the remembered values must apply them afterwards, as DrawOption.set and
     * load do. The contains check keeps sortedLines free of duplicates. Every change re-sorts the
     * list, so lines stack in Signal's natural order.
     */
    private void setDrawData(final Signal id, final boolean draw)
    {
        synchronized (sortedLines)
        {
            synchronized (dataLines)
            {
                if (draw)
                {
                    dataLines.put(id, new DataLine(id));

                    cache.acceptSignal(id);

                    if (!sortedLines.contains(id))
                    {
                        sortedLines.add(id);
                        Collections.sort(sortedLines);
                    }
                }
                else
                {
                    sortedLines.remove(id);
                    Collections.sort(sortedLines);

                    dataLines.remove(id);

                    cache.dismissSignal(id);
                }
            }
        }
    }

    private boolean isDrawingDataLine(final Signal id)
    {
        // A signal counts as drawn exactly when it has a DataLine.
        return dataLines.get(id) != null;
    }

/*--------------------------------------------
    * SAVING LOADING
    *-------------------------------------------
    */

    @Override
    public JPanel getSettingsPane()
    {
        return settingsPane;
    }

    @Override
    public JsonElement save()
    {
        JsonObject settings = new JsonObject();
        // The keys here must match the ones load reads.
        settings.add("Label", new JsonPrimitive(getLabel()));

        settings.add("Max Amplitude", new JsonPrimitive(vertMax));
        settings.add("Min Amplitude", new JsonPrimitive(vertMin));

        settings.add("Override Master Time",
                     new JsonPrimitive(isOverridingMasterTime()));
        settings.add("Time Range", new JsonPrimitive(getTimeRange()));

        settings.add("Spread Signals Apart",
                     new JsonPrimitive(spreadOutDataLines));
        settings.add("Spread Factor", new JsonPrimitive(spreadFactor));

        JsonArray linesJson = new JsonArray();
        // Lines are written in map iteration order, not drawing order. load re-sorts them through
        // setDrawData.
        for (Signal id : dataLines.keySet())
        {
            JsonObject lineJson = new JsonObject();

            lineJson.add("Signal", id.save());

            lineJson.add("Zeroed",
                         new JsonPrimitive(dataLines.get(id).zeroed));

            lineJson.add("Assuming Uniform Rate",
                         new JsonPrimitive(dataLines.get(id)
                                                           .isUniformlySampled()));

            linesJson.add(lineJson);
        }

        settings.add("Data Lines", linesJson);

        return settings;
    }

    @Override
    public void load(final JsonElement e)
    {
        JsonObject settings = e.getAsJsonObject();

        // If a key is missing, Gson's get returns null and the getAs call after it throws.
        setLabel(settings.get("Label").getAsString());
        setAmplitudeRange(settings.get("Min Amplitude").getAsFloat(), settings
                                                                            .get(
                                                                                    "Max Amplitude")
                                                                            .getAsFloat());

        // The timing source is chosen before the time range is applied, so the range goes to
        // whichever Timing the graph will use.
        setOverrideMasterTime(settings.get("Override Master Time")
                                      .getAsBoolean());
        setTimeRange(settings.get("Time Range").getAsLong());

        setDataLinesSpreadOut(settings.get("Spread Signals Apart")
                                      .getAsBoolean());
        setSpreadFactor(settings.get("Spread Factor").getAsFloat());

        //iterate the data lines
        JsonArray linesJson = settings.get("Data Lines").getAsJsonArray();
        for (JsonElement l : linesJson)
        {
            JsonObject lineJson = l.getAsJsonObject();

            Signal id = Signal.loadSignalId(lineJson.get("Signal"));
            // setDrawData creates the line first. The saved flags then go both to the line and to
            // optionMemory, so the option checkboxes show the loaded state.
            setDrawData(id, true);
            DataLine line = dataLines.get(id);

            boolean uniform = lineJson.get("Assuming Uniform Rate")
                                      .getAsBoolean();
            line.setUniform(uniform);
            optionMemory.putUniform(id, uniform);

            boolean zeroed = lineJson.get("Zeroed").getAsBoolean();
            line.setZeroed(zeroed);
            optionMemory.putZeroed(id, zeroed);
        }
    }

/*--------------------------------------------
    * DATA DISPLAY
    *--------------------------------------------
    */

    private void setUniformSamplingRate(final Signal id, final boolean uniform)
            throws IllegalArgumentException
    {
        // Throws when the signal is not drawn. UniformOption checks isDrawingDataLine first, and
        // DrawOption calls this only right after enabling the line.
        DataLine line = dataLines.get(id);
        if (line == null) throw new IllegalArgumentException();

        line.setUniform(uniform);
    }

    private void setZeroed(final Signal id, final boolean zeroed)
            throws IllegalArgumentException
    {
        DataLine line = dataLines.get(id);
        if (line == null) throw new IllegalArgumentException();

        line.setZeroed(zeroed);
    }

    /**
     * Per-signal state: a compactor with one value per pixel column, a running mean, and the
     * absolute index of the next sample to feed from the signal's time series.
     */
    private class DataLine
    {
        /**
         * Bins samples into time bins of timeRange/width ns. Bins may hold null, which draw treats
         * as a gap.
         */
        private final SignalCompactor sigCmptr;
        private float sigMean;
        /**
         * sigMean is recomputed every frame. displayedMean is the copy the scheduler refreshes
         * once a second, and it is what the label shows.
         */
        private float displayedMean;
        /**
         * Volatile because it is set from timing events, settings calls and refresh, and is
         * consumed by the next draw.
         */
        private volatile boolean redraw;
        private boolean zeroed;
        /**
         * Absolute sample index, in the same numbering as data.get, of the next sample not yet fed
         * to the compactor.
         */
        private long startTimePosition = 0;
        private Signal id;
        /**
         * The start time seen on the previous frame, used to detect time moving backwards.
         */
        private long prevStartTime;

        public DataLine(final Signal id)
        {
            redraw = true;
            sigCmptr = new SignalCompactor();
            // setUniform also flags a redraw, so the new line rebuilds on its first frame.
            setUniform(DEFAULT_UNIFORM);
            setZeroed(DEFAULT_ZEROED);

            this.id = id;

        }

        public void setUniform(final boolean uniform)
        {
            sigCmptr.setAssumeUniformSamplingRate(uniform);

            redraw = true;
        }

        public boolean isUniformlySampled()
        {
            return sigCmptr.isAssumeUniformSamplingRate();
        }

        public void setZeroed(boolean zeroed)
        {
            this.zeroed = zeroed;
        }

        public void draw(Processing p,
                         SignalTimeSeries signalTimeSeries,
                         int yOffset)
        {
            long startTime = getStartTime();


            // The compactor only takes samples moving forward. After a flag, or after time moves
            // backwards, it has to be rebuilt from a freshly searched position.
            if (redraw || startTime < prevStartTime)
            {
                /*
                If we need to redraw or our start time has gone backwards after every data point after this
                startTimePosition needs to be adjusted
                 */
                repopulateValuesToDraw(signalTimeSeries, startTime);
                redraw = false;
            }
            prevStartTime = startTime;

            // Feeds every sample older than the start time into the compactor and trims it to the
            // plot width.
            updateValuesToDraw(signalTimeSeries);

            // The label is drawn even when there are no values yet.
            if (isShowingVerticalAxis())
                drawStatistics(p, yOffset);

            LinkedList<Float> valsToDraw = sigCmptr.getValues();


            if (valsToDraw.size() <= 0) return;

            int width = maxXBound - minXBound;
            int height = maxYBound - minYBound;
            int posX = minXBound;
            int posY = minYBound;
            float maxAmp = getAmpMax();
            float minAmp = getAmpMin();

            // Nanoseconds per pixel. Example: a 10 s range (1e10 ns) over 800 px gives 12,500,000
            // ns per pixel.
            long timeBin = getTimeRange() / width;
            long mostRecentTime = sigCmptr.getNextTime();

            // Shifts the newest point left by the number of bins between the compactor's next bin
            // time and the start time. Example: 50 ms at 12.5 ms per pixel gives a cushion of 4
            // px. A negative result is clamped to 0 on the next line, and a value outside the int
            // range throws.
            int cushion = safeLongToInt((startTime - mostRecentTime) / timeBin); //how far down to move down the draw to accommodate the incomplete bin
            cushion = (cushion > 0) ? cushion : 0;

            // A zeroed line has its running mean subtracted, so it is centred on amplitude 0 in
            // its band.
            float offset = (zeroed) ? sigMean : 0f;

            int drawX1 = width - cushion;

            // Values run from newest to oldest, right to left, one pixel per value. The size check
            // above guarantees the first next succeeds.
            Iterator<Float> itr = valsToDraw.descendingIterator();
            Float val = itr.next();
            int drawY1;
            //Find the first point, starting from the most recent, that has a valid value
            for (; val == null; val = itr.next())
            {

                drawX1--;
                //Nothing to draw after this
                if (!itr.hasNext() || drawX1 < 0) return;
            }

            //Set the draw values to be the first valid point
            drawY1 = (int) Processing.map(val - offset, minAmp, maxAmp, height,
                      0f) + yOffset;

            p.stroke(id.getColour().getRGB(), id.getColour().getAlpha());
            // drawX1 can be negative here only when the cushion exceeds the width. In that case
            // nothing is drawn, and the loop below stops at its first valid value.
            if (drawX1 >= 0)
                p.point(drawX1 + posX, drawY1 + posY);

            boolean ampValueDisplayed = false;
            int drawX2 = drawX1;
            int drawY2 = drawY1;
            // A null bin moves x left without updating the previous point, so a gap is bridged by
            // one line to the next valid value.
            while (itr.hasNext())
            {
                val = itr.next();
                drawX1--;
                if (val == null) continue;
                drawY1 = (int) Processing.map(val - offset, minAmp, maxAmp,
                                              height, 0f) + yOffset;

                if (drawX1 <= 0)
                {
                    break;
                }

                p.line(drawX1 + posX, drawY1 + posY, drawX2 + posX,
                       drawY2 + posY);

                // At most one readout per line: at the first point at or left of the mouse x. The
                // line colour is restored afterwards, so the remaining segments keep their stroke.
                if (!ampValueDisplayed && ScrollingLineGraph.this.displayAmp &&
                    drawX1 + posX <= ampXPos)
                {
                    p.stroke(255);
                    p.fill(255);
                    p.ellipse(drawX1 + posX, drawY1 + posY, 10, 10);

                    p.textAlign(PConstants.CENTER, PConstants.BOTTOM);
                    p.textFont(markerFont);
                    p.text(Float.toString(val), drawX1 + posX,
                           drawY1 + posY - 7);


                    ampValueDisplayed = true;

                    p.stroke(id.getColour().getRGB(), id.getColour().getAlpha());
                }
                drawX2 = drawX1;
                drawY2 = drawY1;
            }
        }

        private void drawStatistics(Processing p,
                                    int yOffset)
        {
            // The label is right-aligned in the left margin. Its height follows the displayed
            // mean, or amplitude 0 when zeroed, mapped in absolute canvas coordinates and then
            // shifted by the band offset.
            int xPos = minXBound - 5;
            int yPos = yOffset;
            if (!zeroed)
                yPos += (int) Processing.map(displayedMean, vertMin, vertMax,
                                             maxYBound, minYBound);
            else yPos += (int) Processing.map(0, vertMin, vertMax, maxYBound,
                                              minYBound);

            p.stroke(200);
            p.fill(200);
            p.textFont(axesFont);
            p.textAlign(PConstants.RIGHT, PConstants.CENTER);

            // The mean is added only while statistics are on. isShowingDataLineStatistics also
            // requires the vertical axis.
            if (isShowingDataLineStatistics())
                p.text(String
                               .format("%s\nMean: %.2f", id.getLabel(),
                                       displayedMean), xPos - 3, yPos);
            else p.text(String.format("%s", id.getLabel()), xPos - 3, yPos);


        }

        private int safeLongToInt(long l)
        {
            // Throws instead of silently wrapping, so a huge time gap fails loudly rather than
            // drawing at a wrapped position.
            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
            {
                throw new IllegalArgumentException
                        (l + " cannot be cast to int without changing its value.");
            }
            return (int) l;
        }

        public void redraw()
        {
            redraw = true;
        }

        public void updateAmplitude()
        {
            // Runs on the scheduler thread once a second.
            displayedMean = sigMean;
        }

        private void repopulateValuesToDraw(SignalTimeSeries data, long
                startTime)
        {
            // Clears the compactor and mean, then binary-searches the retained samples for the
            // window's left edge. Retained indices run from dataCount-size to dataCount-1. An
            // empty series skips the loop and leaves the position unchanged.
            int width = maxXBound - minXBound;
            long timeRange = getTimeRange();
            long timeBin = timeRange / width;

            sigCmptr.reset();
            sigMean = 0;
            sigCmptr.setBinSize(timeBin);

            long targetTime = startTime - timeRange;

            long idxMin = data.dataCount() - data.size();
            long idxMax = data.dataCount() - 1;
            long idxMid;
            long time;

            while (idxMax >= idxMin)
            {
                idxMid = (idxMin + idxMax) / 2;
                // The position ends at the exact match or at the last probe, which can be one
                // sample before or at the first later sample. Example: timestamps 0, 10, 20, 30,
                // 40 ms at indices 100..104. Target 25 ends at 103, and target 15 ends at 101.
                startTimePosition = idxMid;
                time = data.get(idxMid).timeStamp();

                if (time < targetTime)
                    idxMin = idxMid + 1;
                else if (time > targetTime)
                    idxMax = idxMid - 1;
                else
                    break;
            }

        }

        private void updateValuesToDraw(SignalTimeSeries signalTimeSeries)
        {

            long time = 0;

            // Clamps the position to the oldest retained sample, in case older samples have been
            // dropped since the last frame.
            startTimePosition = Math.max(
                    signalTimeSeries.sampleCount() - signalTimeSeries.size(),
                    startTimePosition);


            if (startTimePosition < signalTimeSeries.sampleCount())
                time = signalTimeSeries.get(startTimePosition).timeStamp();


            // Stops at the first sample at or after the start time, leaving it to be fed on a
            // later frame once time has passed it.
            while (startTimePosition < signalTimeSeries.sampleCount() &&
                   time < getStartTime())
            {
                SignalSample val = signalTimeSeries.get(startTimePosition);
                startTimePosition++;
                if (startTimePosition < signalTimeSeries.sampleCount())
                    time = signalTimeSeries.get(startTimePosition).timeStamp();
                sigCmptr.update(val.floatValue(), val.timeStamp());
            }


            //delete old values
            LinkedList<Float> valuesToDraw = sigCmptr.getValues();
            Iterator<Float> itr = valuesToDraw.iterator();
            RateLimitedFloatMean signalMean = sigCmptr.getMean();
            Float val;

            int width = maxXBound - minXBound;

            // Keeps at most one value per pixel, dropping the oldest and removing non-null ones
            // from the running mean. Example: 803 values at 800 px drops 3.
            while (valuesToDraw.size() > width)
            {
                val = itr.next();
                if (val != null) signalMean.removeFromMean(val);
                itr.remove();
            }

            sigMean = signalMean.getMean();

        }
    }

    /**
     * The Draw checkbox. A group target acts on all of the group's child signals.
     */
    private static class DrawOption<S extends Signal> extends SignalOption<S>
    {
        private final ScrollingLineGraph graph;
        private final OptionMemory memory;

        public DrawOption(final ScrollingLineGraph graph,
                          final OptionMemory memory)
        {
            super(OptionType.CHECKBOX);
            this.graph = graph;
            this.memory = memory;
        }

        @Override
        public String name()
        {
            return "Draw";
        }

        /**
         * Enabling re-applies the remembered zero and uniform values, because setDrawData has just
         * given the signal a line with defaults.
         */
        public void set(final Object obj, final List<Signal> ids)
        {
            boolean selected = (Boolean) obj;
            for (Signal id : ids)
            {
                graph.setDrawData(id, selected);

                if (selected)
                {
                    graph.setZeroed(id, memory.getZeroed(id));
                    graph.setUniformSamplingRate(id, memory.getUniform(id));
                }
            }
        }

        /**
         * Reports true only when every signal is drawn, and an empty list also gives true.
         */
        public Boolean get(List<Signal> ids)
        {
            for (Signal id : ids)
            {
                if (!graph.isDrawingDataLine(id))
                    return false;
            }

            return true;
        }

        @Override
        public void set(final Object value, final Signal id)
        {
            if (id instanceof SignalIdGroups.SignalGroup)
                set(value, ((SignalIdGroups.SignalGroup) id).getChildren());
            else
                set(value, Collections.<Signal>singletonList(id));

            // Notifies once per set call, after all of the group's children have been handled.
            graph.notifyListeners(ScrollingLineGraphEvent.SIGNALS_CHANGE);
        }

        @Override
        public Object get(Signal id)
        {
            if (id instanceof SignalIdGroups.SignalGroup)
                return get(((SignalIdGroups.SignalGroup) id).getChildren());
            else
                return get(Collections.singletonList(id));
        }

        @Override
        public int columnWidth()
        {
            return 50;
        }
    }

    private static class UniformOption<S extends Signal> extends SignalOption<S>
    {
        private final ScrollingLineGraph graph;
        private final OptionMemory memory;

        public UniformOption(final ScrollingLineGraph graph,
                             final OptionMemory memory)
        {
            super(OptionType.CHECKBOX);
            this.graph = graph;
            this.memory = memory;
        }

        @Override
        public String name()
        {
            return "Uniform Sampling";
        }

        /**
         * Reads optionMemory rather than the lines, so undrawn signals still show their choice.
         * Mixed values give null, as does an empty list. The memory returns primitives boxed
         * through Boolean.valueOf, which gives the shared TRUE and FALSE instances, so != compares
         * values.
         */
        public Object get(List<Signal> ids)
        {
            Boolean uniform = null;
            for (Signal id : ids)
            {
                Boolean memUniform = memory.getUniform(id);

                if (uniform == null)
                    uniform = memUniform;
                else if (uniform != memUniform)
                    return null;
            }

            return uniform;
        }

        /**
         * Always records the choice. It is applied to a line only when one exists, and an undrawn
         * signal picks it up when Draw is enabled.
         */
        public void set(final Object value, final List<Signal> ids)
        {
            Boolean uniform = (Boolean) value;
            for (Signal id : ids)
            {
                memory.putUniform(id, uniform);
                if (graph.isDrawingDataLine(id))
                    graph.setUniformSamplingRate(id, uniform);
            }
        }

        @Override
        public int columnWidth()
        {
            return 50;
        }

        @Override
        public Object get(Signal id)
        {
            if (id instanceof SignalIdGroups.SignalGroup)
                return get(((SignalIdGroups.SignalGroup) id).getChildren());
            else
                return get(Collections.singletonList(id));
        }

        @Override
        public void set(final Object value, final Signal id)
        {
            if (id instanceof SignalIdGroups.SignalGroup)
                set(value, ((SignalIdGroups.SignalGroup) id).getChildren());
            else
                set(value, Collections.<Signal>singletonList(id));

            graph.notifyListeners(ScrollingLineGraphEvent.SIGNALS_CHANGE);
        }
    }

    private static class ZeroedOption<S extends Signal> extends SignalOption<S>
    {
        private final ScrollingLineGraph graph;
        private final OptionMemory memory;

        public ZeroedOption(final ScrollingLineGraph graph,
                            final OptionMemory memory)
        {
            super(OptionType.CHECKBOX);
            this.graph = graph;
            this.memory = memory;
        }

        @Override
        public String name()
        {
            return "Zero";
        }

        /**
         * Same tri-state rule as UniformOption: one common value, or null when the signals
         * disagree or the list is empty.
         */
        public Object get(List<Signal> ids)
        {
            Boolean view = null;
            for (Signal id : ids)
            {
                Boolean memZeroed = memory.getZeroed(id);

                if (view == null)
                    view = memZeroed;
                else if (view != memZeroed)
                    return null;
            }

            return view;
        }

        /**
         * Records the zero choice for every signal and changes only the lines that exist.
         */
        public void set(final Object value, final List<Signal> ids)
        {
            Boolean zeroed = (Boolean) value;
            for (Signal id : ids)
            {
                memory.putZeroed(id, zeroed);
                if (graph.isDrawingDataLine(id))
                    graph.setZeroed(id, zeroed);
            }
        }

        @Override
        public int columnWidth()
        {
            return 50;
        }

        @Override
        public Object get(Signal id)
        {
            if (id instanceof SignalIdGroups.SignalGroup)
                return get(((SignalIdGroups.SignalGroup) id).getChildren());
            else
                return get(Collections.singletonList(id));
        }

        @Override
        public void set(final Object value, final Signal id)
        {
            if (id instanceof SignalIdGroups.SignalGroup)
                set(value, ((SignalIdGroups.SignalGroup) id).getChildren());
            else
                set(value, Collections.<Signal>singletonList(id));

            graph.notifyListeners(ScrollingLineGraphEvent.SIGNALS_CHANGE);
        }
    }


    /**
     * Per-signal remembered checkbox values, with all methods synchronized on the instance.
     */
    private static class OptionMemory
    {
        private final HashMap<Signal, Boolean> zeroed;
        private final HashMap<Signal, Boolean> uniform;

        public OptionMemory()
        {
            zeroed = new HashMap<>();
            uniform = new HashMap<>();
        }

        public synchronized void putZeroed(Signal id, Boolean z)
        {
            zeroed.put(id, z);
        }

        /**
         * The first read stores the default, so later reads return the same value until it is
         * changed.
         */
        public synchronized boolean getZeroed(Signal id)
        {
            Boolean b = zeroed.get(id);

            if (b == null)
            {
                b = DEFAULT_ZEROED;
                zeroed.put(id, b);
            }

            return b;
        }

        public synchronized void putUniform(Signal id, boolean uniform)
        {
            this.uniform.put(id, uniform);
        }

        public synchronized boolean getUniform(Signal id)
        {
            Boolean b = uniform.get(id);

            if (b == null)
            {
                b = DEFAULT_UNIFORM;
                uniform.put(id, b);
            }

            return b;
        }
    }

/*--------------------------------------------
    * KEY EVENT HANDLER
    *-------------------------------------------
    */

    @Override
    public void keyPressed(int keyCode)
    {
        // Up halves the amplitude window (zoom in) and down doubles it. Left doubles the time
        // range and right halves it. Space toggles pause.
        if (keyCode == PConstants.UP)
            increaseAmp();
        else if (keyCode == PConstants.DOWN)
            decreaseAmp();
        else if (keyCode == PConstants.LEFT)
            increaseTimeRange();
        else if (keyCode == PConstants.RIGHT)
            decreaseTimeRange();
        else if (keyCode == ' ')
            setPaused(!isPaused());
    }

    @Override
    public void mouseMoved(int mouseX, int mouseY)
    {
        // While the readout is switched off, the mouse position is ignored.
        if (!showingSignalValue)
        {
            displayAmp = false;
            return;
        }
        // Strict comparisons, so the plot border itself counts as outside.
        if (mouseX > minXBound && mouseX < maxXBound &&
            mouseY > minYBound &&
            mouseY < maxYBound)
        {
            ampXPos = mouseX;
            displayAmp = true;
        }
        else displayAmp = false;
    }

/*--------------------------------------------
    * VIEW SUB COMPONENT EVENTS
    *-------------------------------------------
    */

    public enum ScrollingLineGraphEvent
    {
        SIGNALS_CHANGE, //whenever the list of signals displayed or available changes
        TIME_HISTORY_CHANGE, TIME_CHANGE, //whenever the start time changes, is played or paused
        SETTINGS_CHANGE,// whenever a setting about the graph has changed (axes, divisions, spread)
    }

    /**
     * Listeners are called one after another, on the thread that made the change.
     */
    private final List<ScrollingLineGraphEventListener> listeners =
            new ArrayList<ScrollingLineGraphEventListener>();

    public void addListener(final ScrollingLineGraphEventListener l)
    {
        listeners.add(l);
    }

    private void notifyListeners(final ScrollingLineGraphEvent e)
    {

        for (ScrollingLineGraphEventListener l : listeners)
        {
            l.receiveScrollingLineGraphEvent(e);
        }
    }

    @Override
    public void addSignalIdGroup(String name, List<Signal> ids)
    {
        super.addSignalIdGroup(name, ids);
        notifyListeners(ScrollingLineGraphEvent.SIGNALS_CHANGE);
    }

    @Override
    public void setSelectedSignalGroupIndex(int index)
    {
        // Selecting the index that is already selected sends no notification.
        if (index == super.getSelectedSignalGroupIndex())
            return;
        super.setSelectedSignalGroupIndex(index);
        notifyListeners(ScrollingLineGraphEvent.SIGNALS_CHANGE);
    }

    @Override
    public void removeSelectedSignalGroup()
    {
        super.removeSelectedSignalGroup();
        notifyListeners(ScrollingLineGraphEvent.SIGNALS_CHANGE);
    }

    @Override
    public void receiveSignalCacheEvent(final SignalCache.SignalCacheEvent e)
    {
        // Only availability changes are forwarded. Other cache events are ignored.
        switch (e)
        {
            case SIGNALS_AVAILABLE_CHANGE:
                notifyListeners(ScrollingLineGraphEvent.SIGNALS_CHANGE);
                break;
        }
    }

    public void setOverrideMasterTime(boolean override)
    {
        // While overriding, masterTime's events no longer reach this graph. ownTime's listener
        // stays registered throughout.
        if (override)
        {
            masterTime.removeListener(this);
            this.time = ownTime;
        }
        else
        {
            masterTime.addListener(this);
            this.time = masterTime;
        }

        //Remove all data samples after time jumps as the old data is no longer valid
        for (Signal id : dataLines.keySet())
            dataLines.get(id).redraw();

        notifyListeners(ScrollingLineGraphEvent.TIME_CHANGE);
    }

    public boolean isOverridingMasterTime()
    {
        // Overriding is identified by which Timing the graph currently uses.
        return this.time == ownTime;
    }

    public void setStartTime(final long time)
    {
        // redraw the data lines if time goes backwards to display all data line areas immediately
        if (time < getStartTime())
            for (Signal id : dataLines.keySet())
            {
                dataLines.get(id).redraw();
            }
        // The comparison above has to read the old start time before it is replaced here.
        this.time.setTime(time);
    }

    public long getStartTime()
    {
        return time.getTime();
    }

    public void increaseTimeRange()
    {
        // Example: a 10 s range becomes 20 s.
        setTimeRange(getTimeRange() * 2);
    }

    public void decreaseTimeRange()
    {
        // Integer halving, so an odd nanosecond count drops its remainder.
        setTimeRange(getTimeRange() / 2);
    }

    public void setTimeRange(long timeRange)
    {
        // Goes to whichever Timing is currently in use.
        time.setTimeRange(timeRange);
        if (getTimeRange() != timeRange)
            //Remove all data samples after time jumps as the old data is no longer valid
            for (Signal id : dataLines.keySet())
            {
                dataLines.get(id).redraw();
            }
    }

    public long getTimeRange()
    {
        return time.getTimeRange();
    }

    public void setPaused(final boolean b)
    {
        time.setPaused(b);
    }

    public boolean isPaused()
    {
        return time.isPaused();
    }

    public long getInitTime()
    {
        return time.getInitTime();
    }

    public void setScrollSpeed(final int value)
    {
        // An unchanged speed is not passed on.
        if (value == getScrollSpeed())
            return;

        time.setScrollSpeed(value);

    }

    public int getScrollSpeed()
    {
        return time.getScrollSpeed();
    }


    /**
     * Both bounds are stored as given, with no ordering check. Lines need no redraw, since
     * amplitudes are mapped at draw time.
     */
    public void setAmplitudeRange(final float min,
                                  final float max)
    {
        vertMax = max;
        vertMin = min;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public float getAmpMin()
    {
        return vertMin;
    }

    public float getAmpMax()
    {
        return vertMax;
    }

    /**
     * Narrows the window by a quarter of its width at each end. Example: -10000..10000 becomes
     * -5000..5000.
     */
    public void increaseAmp()
    {
        float maxAmp = getAmpMax();
        float minAmp = getAmpMin();

        float diff = Math.abs(maxAmp - minAmp);

        maxAmp -= diff * 0.25f;
        minAmp += diff * 0.25f;

        setAmplitudeRange(minAmp, maxAmp);
    }

    /**
     * Widens the window by half its width at each end, which undoes increaseAmp. Example:
     * -5000..5000 becomes -10000..10000.
     */
    public void decreaseAmp()
    {
        float maxAmp = getAmpMax();
        float minAmp = getAmpMin();

        float diff = Math.abs(maxAmp - minAmp);

        maxAmp += diff * 0.5f;
        minAmp -= diff * 0.5f;

        setAmplitudeRange(minAmp, maxAmp);
    }

    @Override
    public void setLabel(final String name)
    {
        super.setLabel(name);
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public void showHorizontalAxis()
    {
        // The bottom tenth is reserved for the time labels. Example: a height of 500 puts the plot
        // bottom at visY+450. Lines need no redraw, because bin width depends only on the x
        // bounds.
        maxYBound = visY() + (9 * visHeight()) / 10;
        drawHorAxis = true;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public void hideHorizontalAxis()
    {
        // The time-label strip is given back to the plot.
        maxYBound = visY() + visHeight();
        drawHorAxis = false;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public boolean isShowingHorizontalAxis()
    {
        return drawHorAxis;
    }

    public void showVerticalAxis()
    {
        // The 150 px margin holds the line labels. It narrows the plot, and so changes each line's
        // bin size, which is why every line is flagged.
        minXBound = visX() + 150;
        drawVerAxis = true;
        for (DataLine line : dataLines.values())
            line.redraw();
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public void hideVerticalAxis()
    {
        // The label margin is removed, widening the plot, so every line rebuilds with narrower
        // time bins.
        minXBound = visX();
        drawVerAxis = false;
        for (DataLine line : dataLines.values())
            line.redraw();
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public boolean isShowingVerticalAxis()
    {
        return drawVerAxis;
    }

    public int getNumberOfHorizontalDivisions()
    {
        return numHorDivs;
    }

    public void setNumberOfHorizontalDivisions(int num)
    {
        // Written under LOCK so that draw sees either the old count or the new one.
        synchronized (LOCK)
        {
            numHorDivs = num;
        }
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public int getNumberOfVerticalDivisions()
    {
        return numVerDivs;
    }

    public void setNumberOfVerticalDivisions(int num)
    {
        synchronized (LOCK)
        {
            // Written under the same LOCK as the horizontal count, for the same reason.
            numVerDivs = num;
        }
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public void showVerticalDivs()
    {
        drawVerDivs = true;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public void hideVerticalDivs()
    {
        drawVerDivs = false;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public boolean isDrawingVerticalDivs()
    {
        return drawVerDivs;
    }

    public void showHorizontalDivs()
    {
        drawHorDivs = true;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public void hideHorizontalDivs()
    {
        drawHorDivs = false;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public boolean isDrawingHorizontalDivs()
    {
        return drawHorDivs;
    }

    public void setDataLinesSpreadOut(final boolean b)
    {
        spreadOutDataLines = b;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public boolean isDataLinesSpreadOut()
    {
        return spreadOutDataLines;
    }

    public void showDataLineStatistics()
    {
        showDataLineStatistics = true;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public void hideDataLineStatistics()
    {
        showDataLineStatistics = false;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public boolean isShowingDataLineStatistics()
    {
        // Statistics also need the vertical axis, because they are drawn in its margin.
        return showDataLineStatistics && isShowingVerticalAxis();
    }

    public float getSpreadFactor()
    {
        return spreadFactor;
    }

    public void setSpreadFactor(final float factor)
    {
        // Not clamped. See draw's offset formula for how 0 and 1 place the lines.
        spreadFactor = factor;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public void setShowingDataPointAmplitude(boolean showingAmp)
    {
        showingSignalValue = showingAmp;

        // don't care about this if it's being disabled
        // as the mouse location is irrelevant
        if (!showingAmp)
            displayAmp = false;
        notifyListeners(ScrollingLineGraphEvent.SETTINGS_CHANGE);
    }

    public boolean isShowingDataPointAmplitude()
    {
        return showingSignalValue;
    }

    @Override
    public void receiveTimingEvent(Timing.TimingEvent e)
    {
        switch (e)
        {
            // A clock update rebuilds every line on its next frame, since its time window may have
            // jumped.
            case UPDATE:
                for (Signal id : dataLines.keySet())
                {
                    dataLines.get(id)
                             .redraw();
                }
                notifyListeners(ScrollingLineGraphEvent.TIME_CHANGE);
                break;
            // History and pause changes only notify listeners, and other timing events are
            // ignored.
            case UPDATE_HISTORY:
                notifyListeners(ScrollingLineGraphEvent.TIME_HISTORY_CHANGE);
                break;
            case UPDATE_PAUSE:
                notifyListeners(ScrollingLineGraphEvent.TIME_CHANGE);
                break;
        }
    }

    /**
     * Implemented by components that follow this graph's signal, time and settings changes.
     */
    public interface ScrollingLineGraphEventListener
    {
        void receiveScrollingLineGraphEvent(ScrollingLineGraphEvent e);
    }
}
