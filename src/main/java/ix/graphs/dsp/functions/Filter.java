/*
 * Applies a linear recursive filter to a list of samples in place: each output is the weighted sum
 * of the current and past inputs, minus weighted past outputs, divided by the first output
 * coefficient. setSettings copies the coefficient arrays from a FilterSettings and allocates
 * zero-filled history rings sized to them. apply then walks the samples, pushing each input into
 * the input ring and each result into the output ring, so state carries over between calls. LOCK
 * serializes apply against a settings change, which discards all history. FilterSettings holds the
 * two coefficient arrays and converts them to and from JSON.
 */
package ix.graphs.dsp.functions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import ix.graphs.dsp.DspFunction;
import ix.graphs.dsp.DspFunctionSettings;
import ix.graphs.dsp.DspFunctionType;
import ix.graphs.signal.BufferUtils;
import ix.graphs.signal.SignalSample;

import java.nio.DoubleBuffer;
import java.util.Arrays;
import java.util.List;

public class Filter implements DspFunction<Filter.FilterSettings> {
    private FilterSettings settings;
    private final Object LOCK = new Object();

    private double[] inputCoefs;
    private double[] outputCoefs;
    /**
     * prevInput has one slot per input coefficient, while prevOutput has one slot fewer than the
     * output coefficients, because the first output coefficient scales the value being computed
     * and has no past term.
     */
    private DoubleBuffer prevInput;
    private DoubleBuffer prevOutput;

    private void setInputCoefs(double[] inputCoefs) {
        this.inputCoefs = Arrays.copyOf(inputCoefs, inputCoefs.length);
        prevInput = DoubleBuffer.allocate(inputCoefs.length);
    }

    private void setOutputCoefs(double[] outputCoefs) {
        this.outputCoefs = Arrays.copyOf(outputCoefs, outputCoefs.length);
        prevOutput = DoubleBuffer.allocate(outputCoefs.length - 1);
    }

    @Override
    public void setSettings(FilterSettings s) {
        synchronized (LOCK) {
            // Each call allocates zero-filled history, so outputs right after a settings change
            // treat all earlier samples as zero.
            setInputCoefs(s.getInputCoefs());
            double[] outputCoefs = s.getOutputCoefs();
            if (outputCoefs != null && outputCoefs.length > 0) {
                setOutputCoefs(outputCoefs);
            } else {
                // Settings without output coefficients drop the earlier feedback terms.
                this.outputCoefs = null;
            }
        }
        this.settings = s;
    }

    @Override
    public FilterSettings getSettings() {
        return settings;
    }

    @Override
    public List<SignalSample> apply(List<SignalSample> workBuff) {
        synchronized (LOCK) {
            // With no settings yet, or with an empty input coefficient array, samples pass through
            // unchanged.
            if (prevInput == null || prevInput.capacity() <= 0) {
                return workBuff;
            }

            int limit = workBuff.size();
            for (int i = 0; i < limit; i++) {
                double filteredVal = 0;
                // The current sample is stored first so that the j = 0 term reads it. Example:
                // inputCoefs {0.5, 0.5} with no output coefficients turns inputs 2 then 4 into 1
                // (2 against zeroed history) and then 3.
                BufferUtils.circularPut(prevInput, workBuff.get(i).floatValue());

                for (int j = 0; j < inputCoefs.length; j++) {
                    double val = BufferUtils.circularGet(prevInput, prevInput.position() - j - 1);

                    filteredVal += inputCoefs[j] * val;
                }

                if (outputCoefs != null && outputCoefs.length > 0) {
                    // take away previous filtered values
                    for (int j = 1; j < outputCoefs.length; j++) {
                        // The current output is not stored yet, so index j reaches j outputs back.
                        // Example: inputCoefs {1} and outputCoefs {1, -0.5} give x plus half the
                        // previous output, so inputs 2, 2 yield 2 then 3.
                        double val = BufferUtils.circularGet(prevOutput, prevOutput.position() - j);

                        filteredVal -= outputCoefs[j] * val;
                    }

                    // divide by the first (current) coefficient
                    filteredVal /= outputCoefs[0];

                    // check it isn't too big
                    if (filteredVal == Double.POSITIVE_INFINITY ||
                        Double.isNaN(filteredVal)) {
                        // A zero first output coefficient lands here, since dividing by zero
                        // yields an infinity or NaN. NaN goes to the positive extreme, and pinning
                        // keeps these values out of the output ring.
                        filteredVal = Double.MAX_VALUE;
                    } else if (filteredVal == Double.NEGATIVE_INFINITY) {
                        filteredVal = -Double.MAX_VALUE;
                    }

                    BufferUtils.circularPut(prevOutput, filteredVal);
                }


                // A finite double can still exceed the float range, so 1e40 casts to infinity and
                // is clamped again here; Float.equals, unlike ==, matches NaN.
                Float fFilteredVal = (float)filteredVal;
                if (fFilteredVal.equals(Float.POSITIVE_INFINITY) ||
                    fFilteredVal.equals(Float.NaN)) {
                    fFilteredVal = Float.MAX_VALUE;
                } else if (fFilteredVal.equals(Float.NEGATIVE_INFINITY)) {
                    fFilteredVal = -Float.MAX_VALUE;
                }

                workBuff.set(i, new SignalSample(workBuff.get(i).timeStamp(), fFilteredVal));
            }

            return workBuff;
        }
    }

    @Override
    public Filter clone() {
        // The copy shares this settings object but has its own coefficient copies and its own
        // zeroed history.
        Filter clone = new Filter();
        clone.setSettings(settings);
        return clone;
    }

    public static class FilterSettings extends DspFunctionSettings {
        private double[] inputCoefs;
        private double[] outputCoefs;

        public FilterSettings(DspFunctionType type) {
            super(type);
        }

        public void setInputCoefs(double[] inputCoefs) {
            // Null is refused because Filter.setSettings, clone and save all read this array;
            // output coefficients may stay null.
            if (inputCoefs == null) {
                throw new NullPointerException();
            }
            this.inputCoefs = inputCoefs;
        }

        public void setOutputCoefs(double[] outputCoefs) {
            this.outputCoefs = outputCoefs;
        }

        public double[] getInputCoefs() {
            return inputCoefs;
        }

        public double[] getOutputCoefs() {
            return outputCoefs;
        }

        @Override
        public FilterSettings clone() {
            FilterSettings clone = new FilterSettings(getFunctionType());
            clone.setName(getName());
            clone.setInputCoefs(Arrays.copyOf(inputCoefs, inputCoefs.length));
            clone.setOutputCoefs(outputCoefs == null ? null : Arrays.copyOf(outputCoefs, outputCoefs.length));

            return clone;
        }

        @Override
        public JsonElement save() {
            JsonObject settings = new JsonObject();
            settings.add("Name", new JsonPrimitive(getName()));

            JsonArray inputCoefs = new JsonArray();
            for (double coef : this.inputCoefs) {
                inputCoefs.add(new JsonPrimitive(coef));
            }
            settings.add("Input Coefs", inputCoefs);

            JsonArray outputCoefs = new JsonArray();
            // A null output array is saved as an empty one, which load reads back with length
            // zero; Filter treats both cases as having no feedback.
            for (double coef : this.outputCoefs == null ? new double[0] : this.outputCoefs) {
                outputCoefs.add(new JsonPrimitive(coef));
            }
            settings.add("Output Coefs", outputCoefs);

            return settings;
        }

        @Override
        public void load(JsonElement json) {
            JsonObject settings = json.getAsJsonObject();

            setName(settings.get("Name").getAsString());

            JsonArray jsonInputCoefs = settings.get("Input Coefs").getAsJsonArray();
            double[] inputCoefs = new double[jsonInputCoefs.size()];
            for (int i = 0; i < inputCoefs.length; i++) {
                inputCoefs[i] = jsonInputCoefs.get(i).getAsDouble();
            }
            this.inputCoefs = inputCoefs;

            JsonArray jsonOutputCoefs = settings.get("Output Coefs").getAsJsonArray();
            double[] outputCoefs = new double[jsonOutputCoefs.size()];
            for (int i = 0; i < outputCoefs.length; i++) {
                outputCoefs[i] = jsonOutputCoefs.get(i).getAsDouble();
            }
            this.outputCoefs = outputCoefs;
        }
    }
}
