package ix.graphs.marker;

import java.awt.Color;
import java.util.Map;

/**
 * {@link Marking} documents a point in a timeline by holding a {@code long}
 * value that represents an arbitrary time, for example the result of calling
 * {@link System#nanoTime()}.
 * 
 *
 */
public class Marking {  
  private static final Color RECORDING_COLOUR = new Color(0xff0000);
  /**
   * Both maps are assigned by the Marker constructor. Until then getColour throws for
   * non-recording markings, and it returns null for a label with no colour entry.
   */
  public static Map<String, Color> COLOURS;
  public static Map<String, String> labelColours;
   
  private String label;
  private long time;
  private String annotation = "";
  
  private boolean recording;

  /**
   * Annotated markings are never recording markings.
   */
  public Marking(long time, String label, String annotation) {
    this(time, label, false);
    this.annotation = annotation;
  }

  public Marking(long time, String label) {
    this(time, label, "");
  }

  public Marking(long time, String label, boolean recording) {
    this.label = label;
    this.time = time;
    this.recording = recording;
  }
  
  public String getAnnotation() {
    return annotation;
  }
  
  /**
   * Recording markings are always red, whatever their label.
   */
  public Color getColour() {
    if(isRecordingMarking()) {
      return RECORDING_COLOUR;
    } else {
      return COLOURS.get(labelColours.get(getLabel()));
    }
  }
  
  public boolean isRecordingMarking() {
    return recording;
  }
  
  /**
   * Return the Marking's time stamp
   * 
   * @return
   */
  public long timestamp() {
    return time;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return String.format("%d %s", time, label);
  }
}
