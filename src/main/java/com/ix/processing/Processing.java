/*
 * Hosts a tree of PSketchLayer objects inside a PApplet and drives it every frame. handleDraw
 * first runs the periodic and one-shot PRunnable tasks, then lets PApplet call draw, which sets up
 * any layers not yet set up, depth-first, and then draws the tree in the same order. Nothing from
 * the tree is drawn until draw(PSketchLayer) supplies the root. AWT key and mouse events are
 * turned into Processing events and either posted for later or handled at once, depending on
 * syncInput; the resulting PApplet callbacks fan out to the registered PKeyListener and
 * PMouseListener objects.
 */
package com.ix.processing;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import processing.core.PApplet;
import processing.core.PConstants;

public class Processing extends PApplet {

    private static final long serialVersionUID = 1258687366909178717L;

    /**
     * Copy-on-write lists, so listeners can be added or removed during dispatch or from another
     * thread; a loop already in progress keeps iterating its snapshot.
     */
    private final CopyOnWriteArrayList<PKeyListener> keyListeners;
    private final CopyOnWriteArrayList<PMouseListener> mouseListeners;

    private final ConcurrentLinkedQueue<PSketchLayer> layersToSetup;
    /**
     * Periodic tasks stay queued for good, since no method here removes them; one-shot tasks are
     * removed as they run in handleDraw.
     */
    private final ConcurrentLinkedQueue<PRunnable> tasksExecutedPeriodically = new ConcurrentLinkedQueue<PRunnable>();
    private final ConcurrentLinkedQueue<PRunnable> tasksExecutedOnce = new ConcurrentLinkedQueue<PRunnable>();

    /**
     * When true, converted input events go to postEvent instead of straight to PApplet's
     * handleMouseEvent or handleKeyEvent.
     */
    private boolean syncInput;
    private boolean debugging;


    /**
     * These public fields hide PApplet's own width and height fields; setup passes them to
     * super.size.
     */
    public int width;
    public int height;
    private String renderer;
    private PSketchLayer sketch;
    /**
     * System.nanoTime of the previous debug frame; it starts at 0, so the first FPS printed is
     * measured against time zero rather than against a prior frame.
     */
    private long prevFrameTime;


    /**
     * Constructs a new Sketch
     *
     * @param resWidth
     * @param resHeight
     */
    public Processing(final int resWidth, final int resHeight, final String renderer) {
        // Only stores the requested size and renderer; the window is sized later, when PApplet
        // calls setup().
        layersToSetup = new ConcurrentLinkedQueue<PSketchLayer>();
        width = resWidth;
        height = resHeight;
        this.renderer = renderer;
        keyListeners = new CopyOnWriteArrayList<PKeyListener>();
        mouseListeners = new CopyOnWriteArrayList<PMouseListener>();
    }


    @Override
    public void setup() {
        // Calls PApplet's size directly because both size overloads in this class are empty
        // overrides, so a plain size(...) call here would do nothing.
        super.size(width, height, renderer);
        // The screen size is read on every setup but used only for the debug printout.
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension displaySize = toolkit.getScreenSize();
        if (debugging) {
            System.out.println(
                    "DISPLAY WIDTH: " + displaySize.width);
            System.out.println(
                    "DISPLAY HEIGHT: " + displaySize.height);
        }
    }


    /**
     * Queues each direct child of sketch, but not sketch itself nor deeper descendants, because
     * iterating a PSketchLayer walks only its own layers list.
     */
    public void setup(final PSketchLayer sketch) {
        for (PSketchLayer layer : sketch) {
            layersToSetup.add(layer);
        }
    }


    @Override
    public void draw() {
        // test framerate
        if (debugging) {
            // Frame rate from the gap since the last frame: a gap of 16,666,667 ns gives 1E09 /
            // 16,666,667 ≈ 60 FPS. The timestamp is taken again after printing, so the time spent
            // printing is left out of the next gap.
            double fps = 1E09 / (System.nanoTime() - prevFrameTime);
            System.out.println("FPS = " + fps);
            prevFrameTime = System.nanoTime();
        }
        // exception: sketch may be not initialized...
        if (sketch == null) {
            return;
        }
        // Setup runs before drawing, so a layer added since the last frame is set up and drawn in
        // the same frame.
        setupAll(sketch);
        drawAll(sketch);
    }


    /**
     * Pre-order walk: a layer's setup runs before its children's, and the flag makes each layer's
     * setup run only once however many frames pass. Children are read through the copy-on-write
     * list's snapshot iterator, so a layer added to a list already being walked is reached on the
     * next frame.
     */
    private void setupAll(final PSketchLayer layer) {
        if (!layer.isSetup()) {
            layer.setup(this);
            layer.setSetup(true);
        }
        for (PSketchLayer e : layer.getLayers()) {
            setupAll(e);
        }
    }


    /**
     * Skips a layer and its whole subtree while it is not set up, for example a layer added during
     * drawing; its setup then comes with the next frame's setupAll.
     */
    private void drawAll(final PSketchLayer layer) {
        if (!layer.isSetup()) {
            return;
        }
        layer.draw(this);
        for (PSketchLayer e : layer.getLayers()) {
            drawAll(e);
        }
    }


    /**
     * Only records the root; setup and drawing of the tree happen in later calls to draw().
     */
    public void draw(final PSketchLayer sketch) {
        this.sketch = sketch;
    }


    @Override
    public void handleDraw() {
        // Periodic tasks run before every frame, ahead of the one-shot tasks and before PApplet's
        // handleDraw invokes draw().
        for (PRunnable e : tasksExecutedPeriodically) {
            e.run();
        }
        for (PRunnable e : tasksExecutedOnce) {
            // Each task leaves the queue as it runs, so a task queued meanwhile is not lost.
            tasksExecutedOnce.remove(e);
            e.run();
        }
        super.handleDraw();
    }


    public void setSyncInput(final boolean b) {
        syncInput = b;
    }


    public void setDebugMode(final boolean b) {
        debugging = b;
    }


    /**
     * Null tasks are ignored; a task added twice runs twice per frame.
     */
    public void runPeriodically(final PRunnable task) {
        if (task != null) {
            tasksExecutedPeriodically.add(task);
        }
    }


    /**
     * Null tasks are ignored; the task runs at the start of a coming frame and is then dropped
     * from the queue.
     */
    public void runOnce(final PRunnable task) {
        if (task != null) {
            tasksExecutedOnce.add(task);
        }
    }


    /**
     * Duplicates are allowed, so a listener added twice is notified twice; remove drops one
     * occurrence at a time.
     */
    public void addPKeyListener(final PKeyListener listener) {
        keyListeners.add(listener);
    }


    public void removePKeyListener(final PKeyListener listener) {
        keyListeners.remove(listener);
    }


    public void addPMouseListener(final PMouseListener listener) {
        mouseListeners.add(listener);
    }


    public void removePMouseListener(final PMouseListener listener) {
        mouseListeners.remove(listener);
    }


    /**
     * @see PApplet#keyPressed()
     */
    @Override
    public void keyPressed() {
        // Forwards PApplet's keyCode field as it stands when this callback runs.
        for (PKeyListener e : keyListeners) {
            e.keyPressed(keyCode);
        }
    }


    /**
     * @see PApplet#keyReleased()
     */
    @Override
    public void keyReleased() {
        for (PKeyListener e : keyListeners) {
            e.keyReleased(keyCode);
        }
    }


    /**
     * @see PApplet#mouseMoved()
     */
    @Override
    public void mouseMoved() {
        // Listeners get PApplet's current mouseX and mouseY; the press and release callbacks below
        // also pass mouseButton.
        for (PMouseListener e : mouseListeners) {
            e.mouseMoved(mouseX, mouseY);
        }
    }


    /**
     * @see PApplet#mousePressed()
     */
    @Override
    public void mousePressed() {
        for (PMouseListener e : mouseListeners) {
            e.mousePressed(mouseX, mouseY, mouseButton);
        }
    }


    /**
     * @see PApplet#mouseReleased()
     */
    @Override
    public void mouseReleased() {
        for (PMouseListener e : mouseListeners) {
            e.mouseReleased(mouseX, mouseY, mouseButton);
        }
    }


    @Override
    protected void nativeMouseEvent(final MouseEvent nativeEvent) {
        // For wheel events this click count is replaced by the wheel rotation, so peCount means
        // clicks or wheel steps depending on the action.
        int peCount = nativeEvent.getClickCount();

        int peAction = 0;
        // Maps the AWT event id to Processing's action code; an id not listed leaves peAction at
        // 0.
        switch (nativeEvent.getID()) {
            case java.awt.event.MouseEvent.MOUSE_PRESSED:
                peAction = processing.event.MouseEvent.PRESS;
                break;
            case java.awt.event.MouseEvent.MOUSE_RELEASED:
                peAction = processing.event.MouseEvent.RELEASE;
                break;
            case java.awt.event.MouseEvent.MOUSE_CLICKED:
                peAction = processing.event.MouseEvent.CLICK;
                break;
            case java.awt.event.MouseEvent.MOUSE_DRAGGED:
                peAction = processing.event.MouseEvent.DRAG;
                break;
            case java.awt.event.MouseEvent.MOUSE_MOVED:
                peAction = processing.event.MouseEvent.MOVE;
                break;
            case java.awt.event.MouseEvent.MOUSE_ENTERED:
                peAction = processing.event.MouseEvent.ENTER;
                break;
            case java.awt.event.MouseEvent.MOUSE_EXITED:
                peAction = processing.event.MouseEvent.EXIT;
                break;
            case java.awt.event.MouseEvent.MOUSE_WHEEL:
                peAction = processing.event.MouseEvent.WHEEL;
                peCount = ((MouseWheelEvent) nativeEvent).getWheelRotation();
                break;
        }

        int modifiers = nativeEvent.getModifiers();
        // Only the four keyboard modifier bits pass through; button state is reported separately
        // through peButton below.
        int peModifiers = modifiers &
                (java.awt.event.InputEvent.SHIFT_MASK |
                        java.awt.event.InputEvent.CTRL_MASK |
                        java.awt.event.InputEvent.META_MASK |
                        java.awt.event.InputEvent.ALT_MASK);

        int peButton = 0;
        // collapsing button into this, since state uses the same mask as button for some reason
        if ((modifiers &
                java.awt.event.InputEvent.BUTTON1_MASK) != 0) {
            peButton = PConstants.LEFT;
        } else if ((modifiers &
                java.awt.event.InputEvent.BUTTON2_MASK) != 0) {
            peButton = PConstants.CENTER;
        } else if ((modifiers &
                java.awt.event.InputEvent.BUTTON3_MASK) != 0) {
            peButton = PConstants.RIGHT;
        }

        // if running on mac, ctrl+click counts as the right button
        if (platform == MACOSX) {
            if ((modifiers &
                    java.awt.event.InputEvent.CTRL_MASK) != 0) {
                peButton = PConstants.RIGHT;
            }
        }

        // With syncInput the event goes to postEvent for PApplet to process later; otherwise
        // handleMouseEvent processes it now, which leads to the mouse callbacks above on the
        // calling thread.
        if (syncInput) {
            postEvent(new processing.event.MouseEvent(
                    nativeEvent, nativeEvent.getWhen(), peAction, peModifiers, nativeEvent.getX(),
                    nativeEvent.getY(), peButton, peCount));
        } else {
            super.handleMouseEvent(
                    new processing.event.MouseEvent(nativeEvent, nativeEvent.getWhen(), peAction,
                                                    peModifiers, nativeEvent.getX(), nativeEvent
                            .getY(), peButton, peCount));
        }
    }


    @Override
    protected void nativeKeyEvent(final java.awt.event.KeyEvent event) {

        // An id other than pressed, released or typed leaves the action at 0.
        int peAction = 0;

        switch (event.getID()) {
            case KeyEvent.KEY_PRESSED:
                peAction = processing.event.KeyEvent.PRESS;
                break;
            case KeyEvent.KEY_RELEASED:
                peAction = processing.event.KeyEvent.RELEASE;
                break;
            case KeyEvent.KEY_TYPED:
                peAction = processing.event.KeyEvent.TYPE;
                break;
        }

        // Same four-modifier mask as for mouse events; the key char and key code are passed
        // through unchanged.
        int peModifiers = event.getModifiers() &
                (KeyEvent.SHIFT_MASK |
                        KeyEvent.CTRL_MASK |
                        KeyEvent.META_MASK |
                        KeyEvent.ALT_MASK);

        // Same choice as for mouse events: post for later, or hand to handleKeyEvent now, which
        // leads to keyPressed or keyReleased above.
        if (syncInput) {
            postEvent(new processing.event.KeyEvent(
                    event, event.getWhen(), peAction, peModifiers, event.getKeyChar(), event
                    .getKeyCode()));
        } else {
            super.handleKeyEvent(
                    new processing.event.KeyEvent(
                            event, event.getWhen(), peAction, peModifiers, event.getKeyChar(),
                            event.getKeyCode()));
        }
    }


    /**
     * Any size call through this object has no effect; only setup()'s super.size call sizes the
     * sketch, using the constructor's values.
     */
    @Override
    public void size(final int w, final int h) {
        // don't do anything - overrides PApplet's size method,
        // the size is set in setup() instead
    }


    @Override
    public void size(final int w, final int h, final String r) {
        // don't do anything - overrides PApplet's size method,
        // the size is set in setup() instead
    }


}
