/*
 * Base for drawable visualizer layers: it keeps the shared signal cache and signal groups, a
 * display label, and a synchronized size and position, and forwards group selection and editing
 * calls straight to the SignalIdGroups object. Key, mouse and OSC handlers are empty defaults for
 * subclasses to override. Changing the label notifies registered listeners with UPDATE_NAME on the
 * calling thread. Subclasses supply refresh and destroy and may supply a settings panel.
 */
package ix.graphs.visualizer;

import com.ix.processing.PKeyListener;
import com.ix.processing.PMouseListener;
import com.ix.processing.PSketchLayer;
import com.ix.processing.Processing;
import com.norrorel.ix.oscP5.OscMessage;

import ix.graphs.io.Configurable;
import ix.graphs.io.osc.OscMessageListener;
import ix.graphs.marker.Marking;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalCache;
import ix.graphs.signal.SignalIdGroups;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

public abstract class AbstractVisualizer extends PSketchLayer implements
		Configurable, PKeyListener, PMouseListener, OscMessageListener {

	/**
	 * Copy-on-write, so notification can iterate while listeners are added or removed from another
	 * thread.
	 */
	private final List<AbstractVisualizerEventListener> listeners = new CopyOnWriteArrayList<AbstractVisualizerEventListener>();
	
	private SignalCache cache;
	private SignalIdGroups idGroups;
	
	private String name = "";

	private int width;
	private int height;
	private int posX;
	private int posY;

	/**
	 * Only the cache and groups are kept; the annotations and timing arguments are not stored by
	 * this class.
	 */
	public AbstractVisualizer(SignalCache cache, List<Marking> annotations, SignalIdGroups groups, Timing time) {
		this.cache = cache;
		this.idGroups = groups;
	}

	/**
	 * This method is called by a rendering thread that has most recently
	 * displayed this visualization. used to copy temp data to drawable data.
	 * refresh is only called after draw and before renderActive, guaranteeing
	 * that draw and refresh will never occur concurrently
	 */
	abstract public void refresh();

	/**
	 * Listeners run synchronously on the caller's thread before this returns.
	 */
	public void setLabel(String name) {
		this.name = name;
		notifyListeners(AbstractVisualizerEvent.UPDATE_NAME);
	}

	public final String getLabel() {
		return name;
	}

	/**
	 * Size and position setters and getters share the instance lock, so each read sees the latest
	 * completed write.
	 */
	public synchronized void visSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final synchronized int visWidth() {
		return width;
	}

	public final synchronized int visHeight() {
		return height;
	}

	public synchronized void visPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	public final synchronized int visX() {
		return posX;
	}

	public final synchronized int visY() {
		return posY;
	}

	abstract protected void destroy(Processing p);

	/**
	 * Override to provide a custom settings panel for this visualizer
	 */
	public JPanel getSettingsPane() {
		return null;
	}

	/**
	 * Returns the label, which starts as an empty string until setLabel is called.
	 */
	public final String toString() {
		return name;
	}

	/**
	 * Input handlers do nothing by default; subclasses override the ones they need.
	 */
	@Override
	public void keyPressed(int key) {
	}

	@Override
	public void keyReleased(int key) {
	}

	@Override
	public void mouseMoved(int x, int y) {
	}

	@Override
	public void mousePressed(int x, int y, int button) {
	}

	@Override
	public void mouseReleased(int x, int y, int button) {
	}

	
	public List<Signal> getAvailableSignals() {
		return cache.getAvailableSignals();
	}
	
	public void addSignalIdGroup(String name, List<Signal> ids) {
		idGroups.addGroup(name, ids);
	}

	
	public void setSelectedSignalGroupIndex(int index) {
		idGroups.setSelectedGroup(index);
	}
	
	public int getSelectedSignalGroupIndex() {
		return idGroups.getSelectedGroup();
	}
	
	public boolean isSignalGroupSelected() {
		return idGroups.isSignalGroupSelected();
	}
	
	/**
	 * Looks up the group at the current selected index; the result when nothing is selected is up
	 * to SignalIdGroups.
	 */
	public SignalIdGroups.SignalGroup getSelectedSignalGroup() {
		return idGroups.getGroup(idGroups.getSelectedGroup());
	}

	public void removeSelectedSignalGroup() {
		idGroups.removeSelectedSignalGroup();
	}
	
	public SignalIdGroups.SignalGroup editSignalIdGroup(SignalIdGroups.SignalGroup group, List<Signal> groupSignals) {
		return idGroups.editSignalIdGroup(group, groupSignals);
	}
	
	@Override
	public void oscEvent(OscMessage msg, int port) {
	}
	
	public static interface AbstractVisualizerEventListener {
		public void receiveAbstractVisualizerEvent(AbstractVisualizerEvent e);
	}
	
	public static enum AbstractVisualizerEvent {
		UPDATE_NAME;
	}
	
	public void addListener(AbstractVisualizerEventListener l) {
		listeners.add(l);
	}

	public void removeListener(AbstractVisualizerEventListener l) {
		listeners.remove(l);
	}

	/**
	 * Events are delivered in registration order.
	 */
	private void notifyListeners(AbstractVisualizerEvent e) {
		for (AbstractVisualizerEventListener l : listeners)
			l.receiveAbstractVisualizerEvent(e);
	}
}
