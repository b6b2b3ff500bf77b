/*
 * Rescales each sample against the spread of recent samples. A running mean and a ring of squared
 * deviations from it give a standard deviation over the last numPrevVals samples, and each value
 * is mapped from the band two deviations either side of the mean onto the range normMin to
 * normMax. apply rewrites the list in place and carries the rings and the mean between calls.
 * setSettings resizes the rings while keeping their history, and LOCK keeps the two from
 * interleaving. NormalizerSettings holds the window size and range and converts them to and from
 * JSON.
 */
package ix.graphs.dsp.functions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ix.processing.Processing;

import ix.graphs.dsp.DspFunction;
import ix.graphs.dsp.DspFunctionSettings;
import ix.graphs.dsp.DspFunctionType;
import ix.graphs.dsp.FloatMean;
import ix.graphs.signal.BufferUtils;
import ix.graphs.signal.SignalSample;

import java.nio.FloatBuffer;
import java.util.List;

public class Normalizer implements DspFunction<Normalizer.NormalizerSettings> {

    private final Object LOCK = new Object();
    private NormalizerSettings settings;

    /**
     * These rings are empty until setSettings sizes them; the mean object is never reset, even
     * when the window changes.
     */
    private FloatBuffer squareDiffs = FloatBuffer.allocate(0);
    private FloatBuffer prevVals = FloatBuffer.allocate(0);
    private int numPrevVals;

    private float normMin;
    private float normMax;

    private FloatMean mean = new FloatMean();

    @Override
    public List<SignalSample> apply(List<SignalSample> workBuff) {
        synchronized (LOCK) {
            int limit = workBuff.size();
            for (int i = 0; i < limit; i++) {
                // This is read before the sample joins the mean: it is the mean's value count
                // capped at the window size, and once it reaches numPrevVals the oldest value is
                // dropped first.
                int numVals = Math.min(mean.getNumValuesInMean(), numPrevVals);

                float newVal = workBuff.get(i).floatValue();

                // if the buffer is full; remove oldest value, which the put below overwrites, from mean
                if (numVals >= numPrevVals) {
                    // The absolute get leaves the buffer position alone for the put below.
                    float oldVal = prevVals.get(prevVals.position());
                    mean.removeFromMean(oldVal);
                }

                // add value to buffer and mean
                BufferUtils.circularPut(prevVals, newVal);
                mean.addToMean(newVal);

                // square the difference from the mean
                BufferUtils.circularPut(squareDiffs, (float) Math.pow(newVal - mean.getMean(), 2));

                // sum over the square differences
                float sumOfSquares = 0;
                // Each stored deviation was taken from the mean as it stood when its sample
                // arrived, not from the current mean.
                for (int j = 0; j < numVals; j++) {
                    // Walks back from one slot behind the write position, wrapping around the
                    // ring, so the numVals newest squared deviations are summed.
                    int squarePos = BufferUtils.circularPosition(squareDiffs, squareDiffs.position() - j - 1);
                    sumOfSquares += squareDiffs.get(squarePos);
                }

                // find standard deviation
                float std = (float) Math.sqrt(sumOfSquares / numVals);

                // normalize; use two standard deviations worth of data
                float normalizedVal = Processing.map(newVal, mean.getMean() - 2 * std, mean.getMean() + 2 * std, normMin, normMax);

                // divide by zero cases
                if (Float.valueOf(normalizedVal).equals(Float.NaN)) {
                    // On the first sample numVals is 0, so 0/0 makes the deviation NaN, the mapped
                    // value follows, and it is replaced by 0 here. In the normal case, a mean of
                    // 10 and a deviation of 2 give the input band 6 to 14.
                    normalizedVal = 0;
                }

                workBuff.set(i, new SignalSample(workBuff.get(i).timeStamp(), normalizedVal));
            }
        }


        return workBuff;
    }

    @Override
    public void setSettings(NormalizerSettings s) {
        synchronized (LOCK) {
            int numPrevVals = s.numPrevVals;
            this.numPrevVals = numPrevVals;
            normMin = s.normMin;
            normMax = s.normMax;

            // Fresh buffers of the new window size; the old contents are copied across, oldest
            // first, so history survives a settings change in its order.
            FloatBuffer squareDiffs = FloatBuffer.allocate(numPrevVals);
            FloatBuffer prevVals = FloatBuffer.allocate(numPrevVals);

            // copy existing values into buffer
            int oldNumPrevVals = this.squareDiffs.capacity();
            int sqDiffPos = this.squareDiffs.position();
            int prevValsPos = this.prevVals.position();
            // Index pos - old + i starts at the old write position, which is the oldest slot. When
            // the window shrinks, later writes wrap over earlier ones, so going from 4 slots to 2
            // keeps the two newest values.
            for (int i = 0; i < oldNumPrevVals; i++) {
                BufferUtils.circularPut(squareDiffs, BufferUtils.circularGet(this.squareDiffs, sqDiffPos - oldNumPrevVals + i));
                BufferUtils.circularPut(prevVals, BufferUtils.circularGet(this.prevVals, prevValsPos - oldNumPrevVals + i));
            }

            this.squareDiffs = squareDiffs;
            this.prevVals = prevVals;
            settings = s;
        }
    }

    @Override
    public NormalizerSettings getSettings() {
        return settings;
    }

    @Override
    public Normalizer clone() {
        // The clone reuses the settings object but starts with empty history and a new mean.
        Normalizer clone = new Normalizer();
        clone.setSettings(getSettings());
        return clone;
    }

    public static class NormalizerSettings extends DspFunctionSettings {
        private int numPrevVals;

        private float normMin;
        private float normMax;

        public NormalizerSettings(DspFunctionType type) {
            super(type);
        }

        public void setNormRange(float normMin, float normMax) {
            this.normMin = normMin;
            this.normMax = normMax;
        }

        public float getNormMin() {
            return normMin;
        }

        public float getNormMax() {
            return normMax;
        }

        public void setNumValsInNorm(int numPrevVals) {
            this.numPrevVals = numPrevVals;
        }

        public int getNumValsInNorm() {
            return numPrevVals;
        }

        @Override
        public JsonElement save() {
            JsonObject settings = new JsonObject();
            settings.add("Name", new JsonPrimitive(getName()));
            settings.add("Num Vals To Calc Norm", new JsonPrimitive(numPrevVals));
            settings.add("Norm Min", new JsonPrimitive(normMin));
            settings.add("Norm Max", new JsonPrimitive(normMax));

            return settings;
        }

        @Override
        public void load(JsonElement json) {
            JsonObject settings = json.getAsJsonObject();

            setName(settings.get("Name").getAsString());
            // Loaded values reach a Normalizer only when these settings are passed to its
            // setSettings again, which copies them and resizes its rings.
            setNumValsInNorm(settings.get("Num Vals To Calc Norm").getAsInt());
            setNormRange(settings.get("Norm Min").getAsFloat(), settings.get("Norm Max").getAsFloat());
        }

        @Override
        public NormalizerSettings clone() {
            // Copies the window size and range into a new object, so changes to the copy leave
            // this one unchanged.
            NormalizerSettings clone = new NormalizerSettings(getFunctionType());
            clone.normMax = normMax;
            clone.normMin = normMin;
            clone.numPrevVals = numPrevVals;

            return clone;
        }
    }
}
