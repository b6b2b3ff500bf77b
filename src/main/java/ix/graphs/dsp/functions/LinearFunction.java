/*
 * Applies y = a * x + b to each sample's value in place and keeps the timestamps. It reads a and b
 * from a LinearFunctionSettings under a lock shared with setSettings, and the settings class
 * stores the two floats and converts them to and from JSON.
 */
package ix.graphs.dsp.functions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import ix.graphs.dsp.DspFunction;
import ix.graphs.dsp.DspFunctionSettings;
import ix.graphs.dsp.DspFunctionType;
import ix.graphs.signal.SignalSample;

import java.io.IOException;
import java.util.List;

public class LinearFunction implements DspFunction<LinearFunction.LinearFunctionSettings> {
    private LinearFunctionSettings settings;
    private final Object LOCK = new Object();

    @Override
    public List<SignalSample> apply(List<SignalSample> newData) {
        synchronized (LOCK) {
            for (int i = 0; i < newData.size(); i++) {
                SignalSample s = newData.get(i);
                // Example: a = 2 and b = 1 map 3 to 7. Settings must be set before the first call,
                // and a and b default to 0 if never set, which turns every sample into 0.
                float newVal = s.floatValue() * settings.getA() + settings.getB();
                newData.set(i, new SignalSample(s.timeStamp(), newVal));
            }
        }

        // The caller's list is returned after being edited in place.
        return newData;
    }

    @Override
    public void setSettings(LinearFunctionSettings settings) {
        synchronized (LOCK) {
            this.settings = settings;
        }
    }

    @Override
    public LinearFunctionSettings getSettings() {
        return settings;
    }

    @Override
    public LinearFunction clone() {
        LinearFunction clone = new LinearFunction();
        // The clone holds the same settings object, so calling setA or setB on it changes both
        // functions.
        clone.setSettings(settings);

        return clone;
    }

    public static class LinearFunctionSettings extends DspFunctionSettings {
        private float a;
        private float b;

        public LinearFunctionSettings(DspFunctionType type) {
            super(type);
        }

        public float getA() {
            return a;
        }

        public float getB() {
            return b;
        }

        public void setA(float a) {
            this.a = a;
        }

        public void setB(float b) {
            this.b = b;
        }

        @Override
        public JsonElement save() {
            JsonObject settings = new JsonObject();
            settings.add("Name", new JsonPrimitive(getName()));
            settings.add("A", new JsonPrimitive(getA()));
            settings.add("B", new JsonPrimitive(getB()));

            return settings;
        }

        @Override
        public void load(JsonElement json) throws IOException {
            JsonObject settings = json.getAsJsonObject();

            // A missing key makes JsonObject.get return null, and the chained getAs call then
            // throws.
            setName(settings.get("Name").getAsString());
            setA(settings.get("A").getAsFloat());
            setB(settings.get("B").getAsFloat());
        }
    }
}
