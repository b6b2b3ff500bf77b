package ix.graphs.marker;

/**
 * {@link MarkingListener} objects can be placed onto {@link Marker} objects to
 * be informed of {@link Marking} events.
 * 
 *
 */
public interface MarkingListener {
  /**
   * Runs on the thread that added the marking, after the marking has been stored.
   */
  public void markingReceived(Marking marking);
}
