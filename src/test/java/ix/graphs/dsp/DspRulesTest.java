/*
 * Checks the DSP functions and the DspBox chain against values worked out by hand. run feeds the
 * inputs one sample at a time, with the timestamp equal to the index, and keeps the first value of
 * each result. Any state a function holds between calls, such as filter history or a normalizer
 * window, therefore carries from one input to the next.
 */
package ix.graphs.dsp;

import static org.junit.Assert.assertEquals;

import ix.graphs.dsp.functions.Filter;
import ix.graphs.dsp.functions.LinearFunction;
import ix.graphs.dsp.functions.Normalizer;
import ix.graphs.signal.Signal;
import ix.graphs.signal.SignalPacket;
import ix.graphs.signal.SignalSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DspRulesTest {

    private static float[] run(DspFunction<?> f, float... in) {
        float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) {
            // The sample is copied into an ArrayList, so apply receives a mutable list rather than
            // the fixed List.of.
            List<SignalSample> s = new ArrayList<>(List.of(new SignalSample(i, in[i])));
            out[i] = f.apply(s).get(0).floatValue();
        }
        return out;
    }

    private static Filter.FilterSettings filter(double[] inputCoefs, double[] outputCoefs) {
        // Settings come from the FILTER type and are cast to the filter's own settings class.
        Filter.FilterSettings s = (Filter.FilterSettings) DspFunctionType.FILTER.newSettingsInstance();
        s.setInputCoefs(inputCoefs);
        s.setOutputCoefs(outputCoefs);
        return s;
    }

    /** A normalizer onto 0..1 over a window of that many values. */
    private static Normalizer normalizer(int window) {
        Normalizer.NormalizerSettings s = (Normalizer.NormalizerSettings) DspFunctionType.NORMALIZER.newSettingsInstance();
        s.setNumValsInNorm(window);
        s.setNormRange(0, 1);
        Normalizer normalizer = new Normalizer();
        normalizer.setSettings(s);
        return normalizer;
    }

    @Test
    public void theFilterFollowsItsDifferenceEquationNormalizedByA1() {
        Filter filter = new Filter();
        // Coefficients {2, 2} and {2, -1} are divided by the first output coefficient, 2. This
        // gives b = {1, 1} and a = {1, -0.5}. An impulse then gives 1, then 0 + 1 + 0.5 × 1 = 1.5,
        // then 0.75, then 0.375.
        filter.setSettings(filter(new double[] {2, 2}, new double[] {2, -1}));
        // y(n) = x(n) + x(n-1) + 0.5 y(n-1)
        float[] out = run(filter, 1, 0, 0, 0);
        assertEquals(1f, out[0], 1e-6);
        assertEquals(1.5f, out[1], 1e-6);
        assertEquals(0.75f, out[2], 1e-6);
        assertEquals(0.375f, out[3], 1e-6);
    }

    @Test
    public void aFilterWithoutOutputCoefficientsIsAPlainWeightedSumThatCopiesAndSaves() {
        Filter filter = new Filter();
        filter.setSettings(filter(new double[] {2, 2}, new double[] {2, -1}));
        // The recursive filter runs first so that it has history when the plain settings replace
        // it.
        run(filter, 1, 0, 0);
        Filter.FilterSettings plain = filter(new double[] {1}, null);
        filter.setSettings(plain);
        float[] out = run(filter, 1, 0);
        assertEquals(1f, out[0], 1e-6);
        // An output of 1 then 0 shows the plain weight of 1 copies its input and no history from
        // the earlier settings reaches the output.
        assertEquals(0f, out[1], 1e-6);
        // Null output coefficients save as an empty "Output Coefs" array.
        assertEquals(0, plain.clone().save().getAsJsonObject().getAsJsonArray("Output Coefs").size());
    }

    @Test
    public void whileItsWindowFillsTheNormalizerUsesOnlyTheDeviationsSeen() {
        Normalizer normalizer = normalizer(4);
        float[] out = run(normalizer, 1, 2, 3);
        // squared deviations 0.25 and 1 over 2 values; 3 maps within mean 2 +- 2 std
        double std = Math.sqrt(1.25 / 2);
        // The expected value maps 3 onto a range of 2 − 2·std to 2 + 2·std. With std ≈ 0.791, that
        // gives (1 + 1.581) / 3.162 ≈ 0.816.
        assertEquals((1 + 2 * std) / (4 * std), out[2], 1e-4);
    }

    @Test
    public void theNormalizerWindowDropsItsOldestValue() {
        Normalizer normalizer = normalizer(3);
        float[] out = run(normalizer, 1, 2, 3, 100, 100, 100);
        // the window holds 100, 100, 100: the value is its mean, the middle of the range
        assertEquals(0.5f, out[5], 1e-4);
    }

    /**
     * Builds LINEAR settings from a and b. The chain values below follow a·x + b.
     */
    private static LinearFunction.LinearFunctionSettings linear(float a, float b) {
        LinearFunction.LinearFunctionSettings s = (LinearFunction.LinearFunctionSettings) DspFunctionType.LINEAR.newSettingsInstance();
        s.setA(a);
        s.setB(b);
        return s;
    }

    @Test
    public void theChainRunsItsSwitchedOnFunctionsInOrderAndKeepsEachFlagWithItsFunction() {
        DspBox box = new DspBox();
        List<Float> out = new ArrayList<>();
        // The listener records the first value of each packet the box emits.
        box.addSignalListener(p -> out.add(p.getData().values().iterator().next()));
        Signal source = new Signal("rules source", "rules source");
        // The first packet makes the source available, so it can be selected at index 0.
        box.receive(new SignalPacket(0, Collections.singletonMap(source, 3f)));
        box.setSelectedAvailableSignal(0);
        box.addDspSignal();
        box.addDspFunction(DspFunctionType.LINEAR, linear(2, 0));
        box.addDspFunction(DspFunctionType.LINEAR, linear(1, 1));
        box.setApplyFunction(0, true);
        box.setApplyFunction(1, true);
        // With input 3, ×2 gives 6, and then +1 gives 7.
        assertEquals(7f, send(box, source, out), 0f);

        box.setSelectedFunction(1);
        box.moveFunctionUp();
        // After the move, +1 runs first, giving 4, and ×2 then gives 8.
        assertEquals(8f, send(box, source, out), 0f);

        box.setApplyFunction(0, false);
        // Switching row 0 off disables the +1 function that moved there, leaving 3 × 2 = 6. This
        // shows each flag moved with its function.
        assertEquals(6f, send(box, source, out), 0f);

        box.setSelectedFunction(0); // the row that shows "+ 1"
        // Removing the switched-off +1 row leaves only ×2, so the output stays 6.
        box.removeFunction();
        assertEquals(1, box.getNumFunctions());
        assertEquals(6f, send(box, source, out), 0f);
    }

    /**
     * Sends the value 3 and returns the last value the listener recorded.
     */
    private static float send(DspBox box, Signal source, List<Float> out) {
        box.receive(new SignalPacket(1, Collections.singletonMap(source, 3f)));
        return out.get(out.size() - 1);
    }
}
