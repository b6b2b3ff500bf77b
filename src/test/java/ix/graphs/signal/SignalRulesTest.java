/*
 * Checks small rules of the signal classes: how a time series pairs values with timestamps, how
 * built signals compare and whether they have a colour, colour naming, and compactor reset.
 */
package ix.graphs.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SignalRulesTest {

    @Test
    public void iterationPairsEachValueWithTheTimeStampThatGetGives() {
        List<Float> data = new ArrayList<>();
        List<Long> time = new ArrayList<>();
        for (int i = 0; i < 10; i++) time.add((long) i);
        // Ten timestamps but only three values, 7, 8 and 9. With counts 3 and 10, iteration must
        // pair them with the last three stamps, so position 0 gets timestamp 7 and each value
        // equals its stamp.
        for (int i = 7; i < 10; i++) data.add((float) i);
        SignalTimeSeries series = SignalTimeSeries.wrap(data, time);
        series.dataCount(3);
        series.timeCount(10);
        long position = 0;
        for (SignalSample s : series) {
            assertEquals(series.get(position).timeStamp(), s.timeStamp());
            assertEquals(s.floatValue(), s.timeStamp(), 0f);
            position++;
        }
        assertEquals(3, position);
        // An empty signal yields no samples.
        assertFalse(SignalTimeSeries.newEmptySignal().iterator().hasNext());
    }

    @Test
    public void builtSignalsCompareByTheirComparisonStringAndHaveNoColour() {
        Signal a = Signal.builder("rules a").build();
        Signal b = Signal.builder("rules b").build();
        assertNotEquals(0, a.compareTo(b));
        assertNull(a.getColour());
    }

    @Test
    public void aTableColourIsNamed() {
        assertEquals("Dark Khaki", SignalColours.getColourName(SignalColours.COLOURS.get("Dark Khaki")));
    }

    @Test
    public void aResetCompactorCountsNoValues() {
        SignalCompactor compactor = new SignalCompactor();
        compactor.setBinSize(10);
        // Five values at times 0 to 40 in bins of 10 fill the compactor before the reset.
        for (int i = 0; i < 5; i++) compactor.update(i, i * 10L);
        compactor.reset();
        assertEquals(0, compactor.getNumNonNullVals());
    }
}
