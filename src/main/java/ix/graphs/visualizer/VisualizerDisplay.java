/*
 * Stacks a list of visualizers as equal-height horizontal bands on a Processing sketch, over a
 * black background layer that also outlines the selected band. VisualizerDisplay owns the layers
 * and the sketch hooks, while the inner VisualizerManager keeps the visualizer list, a parallel
 * list of their types and the selected index, and routes key, mouse and OSC input. Adding or
 * removing a visualizer goes through the outer class: it registers or unregisters the drawing
 * layer, hands destroy to processing.runOnce, and then tells registered listeners with a
 * VisualizerDisplayEvent. save writes each visualizer's type name and settings to a JSON array,
 * and load clears everything and rebuilds from such an array. Recorder start and stop events show
 * or hide a "Recording..." overlay.
 */
package ix.graphs.visualizer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ix.processing.PKeyListener;
import com.ix.processing.PMouseListener;
import com.ix.processing.PRunnable;
import com.ix.processing.PSketchLayer;
import com.ix.processing.Processing;
import com.norrorel.ix.oscP5.OscMessage;

import ix.graphs.io.Configurable;
import ix.graphs.io.osc.OscMessageListener;
import ix.graphs.io.osc.OscRecorder;
import ix.graphs.marker.Marker;
import ix.graphs.signal.SignalCache;
import ix.graphs.signal.SignalIdGroups;
import ix.graphs.visualizer.visualizers.MuseBatteryIndicator;
import ix.graphs.visualizer.visualizers.MuseNoiseIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import processing.core.PConstants;
import processing.core.PFont;
import processing.core.PShape;

/**
 * Container to manage a list of abstract visualizers
 * 
 */
public class VisualizerDisplay implements Configurable, OscRecorder.OscRecorderEventListener, AbstractVisualizer.AbstractVisualizerEventListener, OscMessageListener {

    /**
     * Thrown by the constructor when two VisType constants report the same visName, because
     * VIS_TYPES is keyed by that name.
     */
    public class DuplicateVisNameException extends RuntimeException {
        private static final long serialVersionUID = 9180704149375461557L;
    }

    /**
     * UPDATE_FRAMERATE comes from setRefreshRate, UPDATE_VISUALIZERS after add, remove, load or a
     * click that changes the selection, and UPDATE_VISUALIZER_NAMES when a visualizer reports a
     * name change.
     */
    public enum VisualizerDisplayEvent {
        UPDATE_FRAMERATE,
        UPDATE_VISUALIZERS,
        UPDATE_VISUALIZER_NAMES
    }

    public interface VisualizerDisplayListener {
        public void receiveVisualizerDisplayEvent(VisualizerDisplayEvent event);
    }

    /**
     * Bottom layer of the sketch: it fills the area black and outlines the selected band, and the
     * visualizers and indicators are added to it as child layers.
     */
    private class BackgroundLayer extends PSketchLayer {

        /**
         * Set by setVisualizerSelector right after construction; draw dereferences it, so it must
         * be set before the first frame.
         */
        private VisualizerManager manager;
        private PShape background;

        public BackgroundLayer() {
        }

        @Override
        protected void setup(Processing p) {
            // The shape is built once at setup, and draw scales it to the current width and height
            // every frame.
            background = p.createShape(PConstants.RECT, 0f, 0f, p.width,
                    p.height);
            background.setFill(p.color(0));
        }

        @Override
        protected void draw(Processing p) {
            p.shape(background, 0f, 0f, p.width, p.height);

            if (!manager.isVisualizerSelected()) return;

            p.rectMode(PConstants.CORNER);
            p.stroke(100, 100, 255);
            p.fill(100, 100, 255);

            final int visHeight = manager.visHeight();

            // The band top is index times band height, e.g. index 2 of 3 in a 600-pixel sketch
            // gives a top of 400.
            float selectedTop = manager.getSelectedVisualizer() * visHeight;
            // Four borderSize-thick rectangles form the frame: left, top, right (negative width
            // draws leftward from the right edge) and bottom (negative height draws upward from
            // the band's bottom).
            p.rect(0, selectedTop, manager.borderSize, visHeight);

            p.rect(0, selectedTop, p.width, manager.borderSize);

            p.rect(p.width, selectedTop, -manager.borderSize, visHeight);

            p.rect(0, selectedTop + visHeight, p.width, -manager.borderSize);
        }

        public void setVisualizerSelector(VisualizerManager manager) {
            this.manager = manager;

        }
    }

    /**
     * Added to the background layer only while recording, by receiveOscRecorderEvent.
     */
    private class RecordingLayer extends PSketchLayer {
        private PFont font;

        @Override
        protected void setup(Processing p) {
            font = p.createFont("Ariel", 15f);
        }

        @Override
        protected void draw(Processing p) {
            p.fill(255, 200f);
            p.textFont(font);
            p.textAlign(PConstants.LEFT, PConstants.TOP);
            p.text("Recording...", 25f, 5f);
            p.fill(255f, 0f, 0f, 200f);
            p.stroke(255f, 0f, 0f, 200f);
            p.ellipseMode(PConstants.CENTER);
            p.ellipse(10, 15, 15, 15);
        }
    }

    /**
     * Keeps the visualizers, their types at matching indices, and the selected index, with -1
     * meaning none; the outer class registers it as the sketch's key and mouse listener.
     */
    private class VisualizerManager implements PMouseListener,
            PKeyListener, OscMessageListener {

        /**
         * Gap in pixels around each band, and also the thickness of the selection frame.
         */
        public final int borderSize = 3;

        /**
         * Entry i is the type of visualizer i, so both lists must be added to and removed from at
         * the same index.
         */
        private final List<VisType> visualizerTypes;
        private final List<AbstractVisualizer> visualizers;
        private int selectedVisualizer;

        public VisualizerManager() {
            visualizerTypes = new ArrayList<VisType>();
            // A copy-on-write list, so the loops over it here iterate a snapshot even when
            // visualizers are added or removed during the loop.
            visualizers = new CopyOnWriteArrayList<AbstractVisualizer>();
            selectedVisualizer = -1;
        }

        public String getVisualizerName(int index) {
            return visualizers.get(index).getLabel();
        }

        public int getVisualizerCount() {
            return visualizers.size();
        }

        /**
         * Removes the current selected visualizer
         * 
         * @return the visualizer removed
         */
        public AbstractVisualizer removeSelectedVisualizer() {
            // Needs a selection, since get(-1) throws; the type is removed by index and the
            // visualizer by identity, keeping both lists aligned.
            final AbstractVisualizer visToRemove = visualizers
                    .get(getSelectedVisualizer());
            visualizerTypes.remove(getSelectedVisualizer());
            removeVisualizer(visToRemove);
            return visToRemove;
        }

        private void removeVisualizer(final AbstractVisualizer visToRemove) {
            visualizers.remove(visToRemove);
            updateVisualizerSizes();
            // Clamps the selection to the new last index, e.g. removing the last of three with
            // index 2 selected leaves index 1, and removing the only one leaves -1.
            setSelectedVisualizer(Math.min(visualizers.size() - 1,
                    selectedVisualizer));
        }

        public void setSelectedVisualizer(int index) {
            if (index == selectedVisualizer) return;
            selectedVisualizer = index;
        }

        public int getSelectedVisualizer() {
            return selectedVisualizer;
        }

        public boolean isVisualizerSelected() {
            return selectedVisualizer >= 0;
        }

        public void addVisualizer(AbstractVisualizer newVis, VisType t) {
            // when the label is already in use, rename to "<type> (n)"
            String name = newVis.getLabel();
            int sameNameCount = 0;
            boolean renamed;
            do {
                renamed = false;
                for (AbstractVisualizer vis : getVisualizers()) {
                    if (vis.getLabel().equals(name)) {
                        ++sameNameCount;
                        // The label changes inside the loop, so the list is walked again until no
                        // label matches. For example, with type name "Line" and existing labels
                        // "Line (1)", "A" in that order, a new "A" becomes "Line (1)" and then
                        // "Line (2)".
                        name = String.format("%s (%d)", t.visName(), sameNameCount);
                        renamed = true;
                    }
                }
            } while (renamed);

            newVis.setLabel(name);
            visualizers.add(newVis);
            visualizerTypes.add(t);

            // The new visualizer is appended, becomes the selected band, and all bands are resized
            // to share the height.
            setSelectedVisualizer(visualizers.size() - 1);
            updateVisualizerSizes();
        }

        /**
         * Splits the height evenly and insets every band by borderSize; e.g. 800x600 with 3
         * visualizers gives each 794x194 at x 3 and y 3, 203 and 403. With no visualizers the loop
         * does not run, so the division by zero is never reached.
         */
        public void updateVisualizerSizes() {
            int posCount = 0;

            final int visCount = getVisualizers().size();
            for (AbstractVisualizer vis : getVisualizers()) {
                vis.visSize(processing.width - 2 * borderSize, (processing.height / visCount) - 2 * borderSize);
                vis.visPosition(borderSize, (posCount * processing.height / visCount) + borderSize);
                vis.refresh();
                ++posCount;
            }
        }

        /**
         * Read-only view; changes must go through this manager so the type list stays in step.
         */
        public List<AbstractVisualizer> getVisualizers() {
            return Collections.unmodifiableList(visualizers);
        }

        public VisType getVisualizerType(AbstractVisualizer vis) {
            // vis must be in the list, otherwise indexOf gives -1 and get throws.
            return visualizerTypes.get(visualizers.indexOf(vis));
        }

        /**
         * Integer division leaves up to count minus one pixel rows below the last band; 0 is
         * returned when the list is empty.
         */
        public int visHeight() {
            if (visualizers.size() <= 0) return 0;
            return processing.height / visualizers.size();
        }

        @Override
        public void keyPressed(int keyCode) {
            // Key presses, key releases, mouse moves and mouse presses go only to the selected
            // visualizer and are dropped when none is selected.
            if (selectedVisualizer >= 0) {
                visualizers.get(selectedVisualizer).keyPressed(keyCode);
            }
        }

        @Override
        public void keyReleased(int keyCode) {
            if (selectedVisualizer >= 0) {
                visualizers.get(selectedVisualizer).keyReleased(keyCode);
            }
        }

        @Override
        public void mouseMoved(int mouseX, int mouseY) {
            if (selectedVisualizer >= 0) {
                visualizers.get(selectedVisualizer)
                        .mouseMoved(mouseX, mouseY);
            }
        }

        @Override
        public void mousePressed(int mouseX, int mouseY, int mouseButton) {
            if (selectedVisualizer >= 0) {
                visualizers.get(selectedVisualizer).mousePressed(mouseX,
                        mouseY, mouseButton);
            }
        }

        @Override
        public void mouseReleased(int mouseX, int mouseY, int mouseButton) {
            if (visualizers.size() <= 0) return;

            // Maps the click to a band. For example, a height of 600 with 3 visualizers gives
            // visHeight 200, so mouseY 450 selects index 2. Clicking the band that is already
            // selected clears the selection instead. The empty check above keeps visHeight from
            // being 0 here. The rows left below the last band belong to the last visualizer.
            final int selectedVis = Math.min(mouseY / visHeight(), visualizers.size() - 1);
            if (selectedVis != getSelectedVisualizer()) {
                setSelectedVisualizer(selectedVis);
            } else {
                setSelectedVisualizer(-1);
            }

            notifyListeners(VisualizerDisplayEvent.UPDATE_VISUALIZERS);
        }


        @Override
        public void oscEvent(OscMessage msg, int port) {
            // OSC messages reach every visualizer, selected or not.
            for (AbstractVisualizer v : visualizers) {
                v.oscEvent(msg, port);
            }
        }
    }

    /**
     * VisType constants keyed by visName, built once in the constructor and unmodifiable
     * afterwards.
     */
    private final Map<String, VisType> VIS_TYPES;
    private final SignalCache data;
    private final BackgroundLayer visualizerDisplay;
    private final Processing processing;
    private final List<VisualizerDisplayListener> listeners;
    private final VisualizerManager visManager;
    private final Marker annotator;
    private final RecordingLayer recordingLayer;
    private final SignalIdGroups idGroups;
    private final Timing masterTime;

    private final MuseNoiseIndicator noiseIndicator;
    private final MuseBatteryIndicator batteryIndicator;

    /**
     * Last rate passed to setRefreshRate, reported by getRefreshRate even before the sketch
     * applies it.
     */
    private float framerate = 60;

    /**
     * Create a new visualizer display
     * 
     * @param data
     *            the raw data cache
     * @param p
     *            the PApplet to draw on
     * @throws DuplicateVisNameException
     *             If a visualizer enum shares a name with another
     */
    public VisualizerDisplay(SignalCache data, Marker annotator,
                             Processing p, SignalIdGroups groups, Timing masterTime) throws DuplicateVisNameException {
        this.idGroups = groups;
        this.masterTime = masterTime;

        processing = p;
        processing.runPeriodically(data);
        processing.runPeriodically(masterTime);

        HashMap<String, VisType> visTypes = new HashMap<String, VisType>();
        // Any second constant with an already seen visName aborts construction.
        for (VisType vis : VisType.values()) {
            if (visTypes.containsKey(vis.visName()))
                throw new DuplicateVisNameException();
            else visTypes.put(vis.visName(), vis);
        }

        VIS_TYPES = Collections.unmodifiableMap(visTypes);
        this.data = data;
        visualizerDisplay = new BackgroundLayer();
        recordingLayer = new RecordingLayer();
        visManager = new VisualizerManager();
        // The manager must exist before it is handed over, because BackgroundLayer.draw reads it.
        visualizerDisplay.setVisualizerSelector(visManager);
        noiseIndicator = new MuseNoiseIndicator(data);
        visualizerDisplay.addLayer(noiseIndicator);
        batteryIndicator = new MuseBatteryIndicator(data);
        visualizerDisplay.addLayer(batteryIndicator);

        this.annotator = annotator;

        // Wrapped with Collections.synchronizedList so concurrent addListener calls do not corrupt
        // the list.
        listeners = Collections
                .synchronizedList(new ArrayList<VisualizerDisplayListener>());

        processing.draw(visualizerDisplay);
        processing.addPKeyListener(visManager);
        processing.addPMouseListener(visManager);
        processing.addPKeyListener(this.annotator);

        // apply the default frame rate of 60fps
        setRefreshRate(framerate);
    }

    /**
     * Recomputes band sizes and pins the indicators to the top right: noise 44x44 at width minus
     * 50, y 3; battery 132x132 at width minus 150, y -48, partly above the top edge. For a width
     * of 800 that is x 750 and x 650.
     */
    public void refreshVisualizerDimensions() {
        visManager.updateVisualizerSizes();

        noiseIndicator.setPosition(processing.width - 50, 3);
        noiseIndicator.setSize(44, 44);

        batteryIndicator.setPosition(processing.width - 150, - 48);
        batteryIndicator.setSize(132, 132);

    }

    @Override
    public void receiveOscRecorderEvent(OscRecorder.OscRecorderEvent e) {
        switch (e) {
        case START_RECORD:
            visualizerDisplay.addLayer(recordingLayer);
            break;
        case STOP_RECORD:
            visualizerDisplay.removeLayer(recordingLayer);
            break;
        default:
            break;
        }
    }

    @Override
    public void receiveAbstractVisualizerEvent(AbstractVisualizer.AbstractVisualizerEvent e) {
        // Only name changes are passed on, as UPDATE_VISUALIZER_NAMES.
        switch (e) {
        case UPDATE_NAME:
            notifyListeners(VisualizerDisplayEvent.UPDATE_VISUALIZER_NAMES);
            break;
        default:
            break;
        }
    }

    /**
     * Sets the index of the selected visualizer
     * 
     * @param index
     *            the index
     */
    public void setSelectedVisualizerIndex(int index) {
        // Stores the index as given and, unlike a click, sends no event to listeners.
        visManager.setSelectedVisualizer(index);
    }

    public int getSelectedVisualizerIndex() {
        return visManager.getSelectedVisualizer();
    }

    public boolean isVisualizerSelected() {
        return visManager.isVisualizerSelected();
    }

    /**
     * Returns null when no band is selected.
     */
    public AbstractVisualizer getSelectedVisualizer() {
        if (getSelectedVisualizerIndex() >= 0) {
            return visManager.getVisualizers().get(
                    visManager.getSelectedVisualizer());
        }
        return null;
    }

    /**
     * Each visualizer leaves the drawing at once while its destroy is handed to
     * processing.runOnce; afterwards both lists and the selection are reset. No event is sent
     * here, and load sends one when it finishes.
     */
    private void removeAllVisualizers() {
        for (final AbstractVisualizer vis : visManager.visualizers) {
            visualizerDisplay.removeLayer(vis);
            processing.runOnce(new PRunnable() {
                @Override
                public void run() {
                    vis.destroy(processing);
                }
            });
        }
        visManager.visualizers.clear();
        visManager.visualizerTypes.clear();
        visManager.setSelectedVisualizer(-1);
    }

    /**
     * The manager removal comes first, since it reads the selected index and then moves the
     * selection; the listener is detached so the removed visualizer's name events are no longer
     * forwarded.
     */
    public void removeSelectedVisualizer() {
        final AbstractVisualizer visToRemove = visManager
                .removeSelectedVisualizer();
        visToRemove.removeListener(this);
        visualizerDisplay.removeLayer(visToRemove);
        processing.runOnce(new PRunnable() {
            @Override
            public void run() {
                visToRemove.destroy(processing);
            }
        });
        notifyListeners(VisualizerDisplayEvent.UPDATE_VISUALIZERS);
    }

    public int getVisualizerCount() {
        return visManager.getVisualizerCount();
    }

    public String getVisualizerName(int index) {
        return visManager.getVisualizerName(index);
    }

    public void addListener(VisualizerDisplayListener l) {
        listeners.add(l);
    }

    private void notifyListeners(VisualizerDisplayEvent e) {
        for (VisualizerDisplayListener l : listeners)
            l.receiveVisualizerDisplayEvent(e);
    }

    /**
     * The names addVisualizer accepts as visType.
     */
    public Set<String> getVisualizerTypes() {
        return VIS_TYPES.keySet();
    }

    /**
     * framerate is updated immediately and listeners are notified right away, while the sketch's
     * frameRate call is handed to runOnce.
     */
    public void setRefreshRate(float fps) {
        framerate = fps;
        processing.runOnce(new PRunnable() {
            @Override
            public void run() {
                processing.frameRate(fps);
            }
        });
        notifyListeners(VisualizerDisplayEvent.UPDATE_FRAMERATE);
    }

    public float getRefreshRate() {
        return framerate;
    }

    /**
     * visType must be a key of VIS_TYPES; an unknown name leaves type null and newInstance throws
     * a NullPointerException.
     */
    public AbstractVisualizer addVisualizer(String visLabel, String visType) {
        // make sure noise indicator is added to top
        visualizerDisplay.removeLayer(noiseIndicator);

        VisType type = VIS_TYPES.get(visType);
        final AbstractVisualizer newVis = type.newInstance(data, annotator.getReadOnlyMarkings(), idGroups, masterTime);
        // visManager.addVisualizer may rename this label if it matches an existing one, so the
        // returned visualizer's label can differ from visLabel.
        newVis.setLabel(visLabel);
        newVis.addListener(this);

        visualizerDisplay.addLayer(newVis);

        visualizerDisplay.addLayer(noiseIndicator);

        visManager.addVisualizer(newVis, type);
        notifyListeners(VisualizerDisplayEvent.UPDATE_VISUALIZERS);

        return newVis;
    }

    @Override
    public JsonElement save() {
        // Entries follow band order from top to bottom; each holds the type name under "Visualizer
        // Type" and the visualizer's own save under "Visualizer Settings", the same keys load
        // reads.
        JsonArray jsonVisualizers = new JsonArray();
        for (AbstractVisualizer vis : visManager.getVisualizers()) {
            JsonObject jsonVis = new JsonObject();
            jsonVis.add(
                    "Visualizer Type",
                    new JsonPrimitive(visManager.getVisualizerType(vis)
                            .visName()));
            jsonVis.add("Visualizer Settings", vis.save());
            jsonVisualizers.add(jsonVis);
        }
        return jsonVisualizers;
    }

    @Override
    public void load(JsonElement json) throws IOException {
        // The display is cleared before parsing, so a load that fails partway leaves it empty or
        // partly rebuilt.
        removeAllVisualizers();

        try {
            JsonArray jsonVisualizers = json.getAsJsonArray();
            if (jsonVisualizers == null) return;

            for (JsonElement e : jsonVisualizers) {
                JsonObject jsonVis = e.getAsJsonObject();
                String typeName = jsonVis.get("Visualizer Type").getAsString();

                // Visualizers are added in array order, so the last one ends up selected; each
                // addVisualizer call also sends UPDATE_VISUALIZERS.
                AbstractVisualizer vis = addVisualizer("", typeName);
                vis.load(jsonVis.get("Visualizer Settings"));
            }
        } catch (Exception e) {
            // Any failure, including an unknown type name or a missing key, becomes a bare
            // IOException without the original cause.
            throw new IOException();
        }
        // One more UPDATE_VISUALIZERS after the whole array is loaded, sent even when the array is
        // empty.
        notifyListeners(VisualizerDisplayEvent.UPDATE_VISUALIZERS);
    }

    public List<AbstractVisualizer> getVisualizers() {
        return visManager.getVisualizers();
    }

    @Override
    public void oscEvent(OscMessage msg, int port) {
        // Passed to the manager, which forwards the message to every visualizer.
        visManager.oscEvent(msg, port);
    }
}
