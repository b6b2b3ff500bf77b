/*
 * Marker turns digit-key releases, OSC messages whose address matches a slot label, and direct
 * calls into timestamped Marking objects. It keeps ten slots, each with an address-pattern label,
 * a colour name, a range-mode flag and a BEGIN/END toggle. Every path ends in addMarking(Marking).
 * That method records the slot colour for the label and its /BEGIN and /END forms, adds a suffix
 * in range mode, logs the timestamp per label, stores the marking, and then notifies
 * MarkingListeners before MarkerListeners. Marking reads colours through static maps that the
 * constructor sets, and save/load persist only the labels.
 */
package ix.graphs.marker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ix.processing.PKeyListener;
import com.norrorel.ix.oscP5.OscMessage;

import ix.graphs.io.Configurable;
import ix.graphs.io.osc.OscMessageListener;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides an interface for including markers into recordings, by
 * signifying the current time.
 * 
 * Can also facilitate the storing of marking events. By selecting an index that
 * is in the 'range mode', the same index should be selected again when marking
 * the end of the interval.
 * 
 * Listeners can be added to be notified of marking events.
 * 
 *
 */
public class Marker implements Configurable, PKeyListener, OscMessageListener {
  private static final Map<String, Color> COLOURS =
      Collections.unmodifiableMap(createColours());

  /**
   * This iterator is static, so colour assignment carries on across Marker instances. It walks the
   * fourteen names in TreeMap (alphabetical) order, which means a second Marker's slots start at
   * the fifth name, wrapping after the fourteenth.
   */
  private static Iterator<String> prevColour = COLOURS.keySet().iterator();
  private static final String BEGIN_MARKING = "BEGIN";
  private static final String END_MARKING = "END";

  private static final int NUM_MARKINGS = 10;
  private final CopyOnWriteArrayList<Marking> markings =
      new CopyOnWriteArrayList<Marking>();

  /**
   * Keys are final labels, so in range mode BEGIN and END times land in separate lists, such as
   * "/Marker/3/BEGIN".
   */
  private final ConcurrentHashMap<String, CopyOnWriteArrayList<Long>> markingTimes =
      new ConcurrentHashMap<String, CopyOnWriteArrayList<Long>>();
  
  private final CopyOnWriteArrayList<MarkingListener> markingListeners =
      new CopyOnWriteArrayList<MarkingListener>();
  
  private final ArrayList<MarkerListener> markerListeners =
      new ArrayList<MarkerListener>();

  private final List<String> markingLabels =
      new CopyOnWriteArrayList<String>();

  private final List<String> markingColours;
  /**
   * Maps a label to a colour name. It is filled only when a label is first marked, and
   * setLabelColourName relies on that.
   */
  private final Map<String, String> markingLabelColours = new ConcurrentHashMap<String, String>();
  private final List<Boolean> rangeModes;
  private final List<Boolean> beginEnabled;

  private static Map<String, Color> createColours() {
    Map<String, Color> colours = new TreeMap<String, Color>();
    colours.put("Light Blue", new Color(0xadd8e6));
    colours.put("Green", new Color(0x00ff00));
    colours.put("Light Green", new Color(0x90ee90));
    colours.put("Red", new Color(0xff0000));
    colours.put("Light Salmon", new Color(0xffa07a));
    colours.put("Yellow", new Color(0xffff00));
    colours.put("Green Yellow", new Color(0xadff2f));
    colours.put("Khaki", new Color(0xf0e68c));
    colours.put("Dark Khaki", new Color(0xbdb76b));
    colours.put("Cyan", new Color(0x00ffff));
    colours.put("Light Cyan", new Color(0xe0ffff));
    colours.put("Fuchsia", new Color(0xff00ff));
    colours.put("White", new Color(0xffffff));
    colours.put("Silver", new Color(0xc0c0c0));
    return colours;
  }

  public Marker() {
    markingColours = new CopyOnWriteArrayList<String>();
    rangeModes = new CopyOnWriteArrayList<Boolean>();
    beginEnabled = new CopyOnWriteArrayList<Boolean>();

    for (int i = 0; i < NUM_MARKINGS; i++) {
      final String label = String.format("/Marker/%s", Integer.toString(i));
      markingLabels.add(label);
      markingColours.add(getNextColour());
      rangeModes.add(false);
      beginEnabled.add(true);
    }

    // These static fields are overwritten by each new Marker, so Marking.getColour resolves
    // colours through the most recently constructed Marker's map.
    Marking.COLOURS = COLOURS;
    Marking.labelColours = Collections.unmodifiableMap(markingLabelColours);
  }

  public Map<String, Color> getAvailableColours() {
    return COLOURS;
  }

  private String getNextColour() {
    if (prevColour.hasNext()) {
      return prevColour.next();
    } else {
      prevColour = COLOURS.keySet().iterator();
      return prevColour.next();
    }
  }

  /**
   * The label map is updated only if this slot's label has already been marked. Otherwise the new
   * colour is picked up from markingColours at the next addMarking.
   */
  public void setLabelColourName(int index, String colour) {
    markingColours.set(index, colour);

    String changedLabel = markingLabels.get(index);
    if (markingLabelColours.get(changedLabel) != null) {
      markingLabelColours.put(changedLabel, colour);

      markingLabelColours.put(String.format("%s/%s", changedLabel,
          BEGIN_MARKING), markingColours.get(index));

      markingLabelColours.put(String.format("%s/%s", changedLabel, END_MARKING),
          markingColours.get(index));

    }
  }

  public String getLabelColourName(int index) {
    return markingColours.get(index);
  }

  public int getNumberOfMarkings() {
    return NUM_MARKINGS;
  }

  /**
   * Existing entries in markingLabelColours and markingTimes stay under the old label.
   */
  public void setMarkingAddressPattern(int index, String addrPatt) {
    markingLabels.set(index, addrPatt);
  }

  public String getMarkingAddressPattern(int index) {
    return markingLabels.get(index);
  }

  public List<Marking> getReadOnlyMarkings() {
    return Collections.unmodifiableList(markings);
  }

  private void notifyListeners(Marking marking) {
    for (final MarkingListener l : markingListeners) {
      l.markingReceived(marking);
    }
  }

  public void addListener(MarkingListener listener) {
    markingListeners.add(listener);
  }

  public void removeListener(MarkingListener listener) {
    markingListeners.remove(listener);
  }

  public void setRangeMode(int index, boolean selected) {
    rangeModes.set(index, selected);
    notifyMarkerListeners();
  }

  public boolean isRangeMode(int index) {
    return rangeModes.get(index).booleanValue();
  }

  public boolean isBeginEnabled(int index) {
    return beginEnabled.get(index).booleanValue();
  }

  /**
   * Creates and adds a marking at the given index, timestamped with the
   * current time.
   * 
   * @param index
   */
  public void addMarking(int index) {
    // nanoTime is a monotonic clock unrelated to wall time, so timestamps compare only with other
    // nanoTime values.
    addMarking(index, System.nanoTime());
  }

  /**
   * Creates and adds a timestamped marking at the given index.
   * 
   * @param index
   * @param timeStamp
   */
  public void addMarking(int index, long timeStamp) {
    final String label = getMarkingAddressPattern(index);
    addMarking(new Marking(timeStamp, label));
  }

  /**
   * Creates and adds a timestamped marking with an annotation at the given
   * index.
   * 
   * @param index
   * @param annotation
   */
  public void addMarkingWithAnnotation(int index, String annotation) {
    addMarking(new Marking(System.nanoTime(), getMarkingAddressPattern(index),
        annotation));

  }

  /**
   * Recording markings keep their label as given and skip slot colour and range handling.
   */
  public void addMarking(Marking m) {
    String label = m.getLabel();
    if (!m.isRecordingMarking()) {
      // Precondition: a non-recording marking's label must equal a current slot address pattern.
      // If it does not, indexOf yields -1 and the get below throws.
      final int index = markingLabels.indexOf(label);
      markingLabelColours.put(label, markingColours.get(index));
      markingLabelColours.put(String.format("%s/%s", label, BEGIN_MARKING),
          markingColours.get(index));
      markingLabelColours.put(String.format("%s/%s", label, END_MARKING),
          markingColours.get(index));

      // With slot 3 in range mode and beginEnabled true, the first marking becomes
      // "/Marker/3/BEGIN" and the toggle flips to false. The next becomes "/Marker/3/END", and the
      // one after that returns to BEGIN.
      if (rangeModes.get(index)) {
        if (beginEnabled.get(index)) {
          label = String.format("%s/%s", label, BEGIN_MARKING);
        } else {
          label = String.format("%s/%s", label, END_MARKING);
        }
        beginEnabled.set(index, !beginEnabled.get(index));
      }
      m.setLabel(label);
    }

    if(!markingTimes.containsKey(label)) {
      // putIfAbsent keeps a list created concurrently by another thread instead of replacing it.
      markingTimes.putIfAbsent(label, new CopyOnWriteArrayList<Long>());
    }
    markingTimes.get(label).add(m.timestamp());
    
    // The marking is stored and its time logged before listeners run, so a listener sees it in
    // getReadOnlyMarkings.
    markings.add(m);
    notifyListeners(m);
    notifyMarkerListeners();
  }

  public boolean isMarkingLabel(String addrPatt) {
    return markingLabels.contains(addrPatt);
  }

  @Override
  public JsonElement save() {
    final JsonObject marker = new JsonObject();
    final JsonArray markings = new JsonArray();
    // Only address patterns are written. Colours, range modes and recorded markings are not
    // persisted.
    for (int i = 0; i < markingLabels.size(); i++) {
      markings.add(new JsonPrimitive(markingLabels.get(i)));
    }
    marker.add("Markings", markings);
    return marker;
  }

  @Override
  public void load(JsonElement json) {
    final JsonObject marker = json.getAsJsonObject();
    final JsonArray markingsArray = marker.get("Markings").getAsJsonArray();
    // Entries are applied by position. Fewer than ten leaves the remaining slots unchanged, and
    // more than ten makes set throw.
    for (int i = 0; i < markingsArray.size(); i++) {
      markingLabels.set(i, markingsArray.get(i).getAsString());
    }
    notifyMarkerListeners();
  }

  public void addMarkerListener(MarkerListener l) {
    markerListeners.add(l);
  }

  private void notifyMarkerListeners() {
    for (final MarkerListener l : markerListeners) {
      l.update();
    }
  }

  @Override
  public void keyPressed(int keyCode) {
  }

  @Override
  public void keyReleased(int keyCode) {
    if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) {
      // VK_0 to VK_9 are consecutive codes, so releasing '4' yields index 4.
      final int index = keyCode - KeyEvent.VK_0;
      addMarking(index);
    }
  }

  @Override
  public void oscEvent(OscMessage msg, int port) {
    final String addrPatt = msg.addrPattern();
    if (isMarkingLabel(addrPatt)) {
      long timestamp = System.nanoTime();

      // A "--timestamp" flag needs at least two arguments, the flag and its value.
      if (msg.arguments().length >= 2) {
        for (int i = 0; i < msg.arguments().length; i++) {
          // The type tag is checked first so stringValue is read only from a string argument.
          if (msg.typetag().charAt(i) == 's'
              && msg.get(i).stringValue().equals("--timestamp")) {

            // The value must be a 64-bit int (type 'h'); otherwise, or with no value, local
            // receive time is kept.
            if (i + 1 >= msg.arguments().length || msg.typetag().charAt(i + 1) != 'h') {
              break;
            }

            // The sender's value is compared with local System.currentTimeMillis, and the
            // difference is shifted onto the nanoTime scale. For example, a value 250 ms behind
            // local time gives nanoTime minus 250,000,000.
            final long currentTimeMillis = System.currentTimeMillis();
            final long timeDiffMillis = currentTimeMillis
                - msg.get(i + 1).longValue();
            timestamp = System.nanoTime() - timeDiffMillis * 1000000;
            break;
          }
        }
      }

      // The raw address pattern is used as the label. addMarking may append /BEGIN or /END.
      addMarking(new Marking(timestamp, addrPatt));
    }
  }
  /**
   * update is called after a range-mode change, after load, and after each added marking, with no
   * details of what changed.
   */
  public interface MarkerListener {
    public void update();
  }
}
