package ix.graphs.signal;

import java.nio.Buffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;

/**
 * Provides utility methods for extracting and retrieving elements from standard
 * Buffers, based on the current position.
 * 
 * 
 */
public class BufferUtils {
  /**
   * Static helpers only; not instantiable.
   */
  private BufferUtils() {}
  /**
   * Puts the specified value into the position of the buffer, and then moves
   * the buffer's position forward. If the buffer is at capacity, then the
   * buffer will be rewound.
   * 
   * Ensures that the position of the buffer is always within the bounds of the
   * buffer.
   * 
   * @param buff
   * @param val
   */
  public static void circularPut(FloatBuffer buff, float val) {
    // A zero-capacity buffer is left untouched, since put would otherwise overflow.
    if (buff.capacity() <= 0) {
      return;
    }
    // Wrapping is checked against capacity, so this assumes limit equals capacity. A smaller limit
    // makes put throw once position reaches it.
    buff.put(val);
    if (buff.position() >= buff.capacity()) {
      // rewind sets position to 0 and keeps the limit. With capacity 4, the fifth put overwrites
      // index 0.
      buff.rewind();
    }
  }

  /**
   * Puts the specified value into the position of the buffer, and then moves
   * the buffer's position forward. If the buffer is at capacity, then the
   * buffer will be rewound.
   * 
   * Ensures that the position of the buffer is always within the bounds of the
   * buffer.
   * 
   * @param buff
   * @param val
   */
  public static void circularPut(DoubleBuffer buff, double val) {
    if (buff.capacity() <= 0) {
      return;
    }
    buff.put(val);
    if (buff.position() >= buff.capacity()) {
      buff.rewind();
    }
  }

  /**
   * Puts the specified value into the position of the buffer, and then moves
   * the buffer's position forward. If the buffer is at capacity, then the
   * buffer will be rewound.
   * 
   * Ensures that the position of the buffer is always within the bounds of the
   * buffer.
   * 
   * @param buff
   * @param val
   */
  public static void circularPut(LongBuffer buff, long val) {
    buff.put(val);
    if (buff.position() >= buff.capacity()) {
      buff.rewind();
    }
  }

  /**
   * Gets the value specified at the position of the buffer, and then moves the
   * position forward. If the buffer is at capacity, then the buffer will be
   * rewound.
   * 
   * Ensures that the position of the buffer is always within the bounds of the
   * buffer.
   * 
   * @param buff
   * @return the value of the buffer at the buffer's previous position.
   */
  public static float circularGet(FloatBuffer buff) {
    // get advances the position, so the value returned is the one at the old position.
    final float val = buff.get();
    if (buff.position() >= buff.capacity()) {
      buff.rewind();
    }
    return val;
  }

  /**
   * Gets the value specified at the position of the buffer, and then moves the
   * position forward. If the buffer is at capacity, then the buffer will be
   * rewound.
   * 
   * Ensures that the position of the buffer is always within the bounds of the
   * buffer.
   * 
   * @param buff
   * @return the value of the buffer at the buffer's previous position.
   */
  public static long circularGet(LongBuffer buff) {
    final long val = buff.get();
    if (buff.position() >= buff.capacity()) {
      buff.rewind();
    }
    return val;
  }

  /**
   * Returns the value specified at the position within the buffer. The position
   * is bounded and wrapped about the buffer, so a value of buff.capacity() will
   * refer to a position of 0; a value of buff.capacity() - 1 will refer to the
   * last position, and a value of -1 will also refer to position
   * buff.capacity() - 1.
   * 
   * @param buff
   * @param pos
   *          bounded position value to look for within the buffer.
   * @return buff.get(pos), with pos bounded within buff.capacity().
   */
  public static float circularGet(FloatBuffer buff, int pos) {
    // An absolute get does not move the buffer's position. With zero capacity realPos is -1 and
    // get throws.
    final int realPos = circularPosition(buff, pos);
    return buff.get(realPos);
  }

  /**
   * Returns the value specified at the position within the buffer. The position
   * is bounded and wrapped about the buffer, so a value of buff.capacity() will
   * refer to a position of 0; a value of buff.capacity() - 1 will refer to the
   * last position, and a value of -1 will also refer to position
   * buff.capacity() - 1.
   * 
   * @param buff
   * @param pos
   *          bounded position value to look for within the buffer.
   * @return buff.get(pos), with pos bounded within buff.capacity().
   */
  public static double circularGet(DoubleBuffer buff, int pos) {
    final int realPos = circularPosition(buff, pos);
    return buff.get(realPos);
  }

  /**
   * Returns the value specified at the position within the buffer. The position
   * is bounded and wrapped about the buffer, so a value of buff.capacity() will
   * refer to a position of 0; a value of buff.capacity() - 1 will refer to the
   * last position, and a value of -1 will also refer to position
   * buff.capacity() - 1.
   * 
   * @param buff
   * @param pos
   *          bounded position value to look for within the buffer.
   * @return buff.get(pos), with pos bounded within buff.capacity().
   */
  public static long circularGet(LongBuffer buff, int pos) {
    final int realPos = circularPosition(buff, pos);
    return buff.get(realPos);
  }

  /**
   * Bounds the position specified to be within 0 and buff.capacity() - 1.
   * Position values outside of this range will be wrapped around within the
   * range.
   * 
   * @param buff
   *          the buffer that this bounded position will reference.
   * @param position
   *          to be bounded, if possible.
   * @return The position of the buffer that is guaranteed to be within 0 &lt;=
   *         pos &lt; buff.capacity(). -1 will be returned if the buffer's
   *         capacity is 0 (and thus is always empty).
   */
  public static int circularPosition(Buffer buff, int position) {
    // -1 marks a buffer that can never hold data.
    if (buff.capacity() <= 0) {
      return -1;
    } else if (position < 0) {
      // The loop handles positions below -capacity. With capacity 5, -7 gives 3 and -1 gives 4.
      int i = position + buff.capacity();
      while (i < 0) {
        i += buff.capacity();
      }
      return i % buff.capacity();
    }
    // With capacity 5, position 12 maps to 2.
    return position % buff.capacity();
  }
}
