/*
 * Lists the kinds of DSP function a DspBox can hold and acts as a factory for each kind. Each of
 * the three constants supplies a display name, descriptive text, a new function without settings,
 * a new settings object and a settings pane bound to a DspBox. DspBox.load turns a saved constant
 * name back into a constant with valueOf and pairs newInstance with newSettingsInstance, so
 * renaming or removing a constant makes saved data that names it fail to load with an IOException.
 */
package ix.graphs.dsp;

import ix.graphs.dsp.functions.Filter;
import ix.graphs.dsp.functions.LinearFunction;
import ix.graphs.dsp.functions.Normalizer;
import ix.graphs.gui.dsp.DspFunctionSettingsPane;
import ix.graphs.gui.dsp.FilterSettingsPane;
import ix.graphs.gui.dsp.LinearFunctionSettingsPane;
import ix.graphs.gui.dsp.NormalizerSettingsPane;

public enum DspFunctionType {

    FILTER {
        @Override
        public String description() {
            // The text describes a direct form II transposed difference equation, with
            // coefficients normalized by a(1) when it is not 1.
            return "One-dimensional digital filter. \n\nY = FILTER(B,A,X) filters the data in "
                    + "vector X with the filter described by vectors A and B to create the "
                    + "filtered data Y.  The filter is a \"Direct Form II Transposed\" "
                    + "implementation of the standard difference equation: "
                    + "\n\na(1)*y(n) = b(1)*x(n) + b(2)*x(n-1) + ... + b(nb+1)*x(n-nb) - "
                    + "a(2)*y(n-1) - ... - a(na+1)*y(n-na) \n\n"
                    + "If a(1) is not equal to 1, FILTER normalizes the filter coefficients by a(1)";
        }

        @Override
        public String functionName() {
            return "Filter";
        }

        @Override
        public Filter newInstance() {
            return new Filter();
        }

        @Override
        public Filter.FilterSettings newSettingsInstance() {
            // Each settings object is created with the constant that produced it.
            return new Filter.FilterSettings(FILTER);
        }

        @Override
        public FilterSettingsPane newSettingsPaneInstance(DspBox dsp) {
            return new FilterSettingsPane(dsp);
        }
    },

    NORMALIZER {
        @Override
        public String description() {
            // The distribution size is part of the settings, not fixed here.
            return "Determines where a present moment data value belongs within the distribution "
                    + "of values from the past and maps that position to the same position within "
                    + "a specified range of values.  The number of values within the ditribution "
                    + "is specified by the user.";
        }

        @Override
        public String functionName() {
            return "Normalizer";
        }

        @Override
        public Normalizer newInstance() {
            return new Normalizer();
        }

        @Override
        public Normalizer.NormalizerSettings newSettingsInstance() {
            return new Normalizer.NormalizerSettings(NORMALIZER);
        }

        @Override
        public NormalizerSettingsPane newSettingsPaneInstance(DspBox dsp) {
            return new NormalizerSettingsPane(dsp);
        }
    },
    
    LINEAR {
        @Override
        public String description() {
            return "Applies a function of the form ax + b to all samples, x.";
        }

        @Override
        public String functionName() {
            return "Linear Function";
        }

        @Override
        public LinearFunction newInstance() {
            return new LinearFunction();
        }

        @Override
        public LinearFunction.LinearFunctionSettings newSettingsInstance() {
            return new LinearFunction.LinearFunctionSettings(LINEAR);
        }

        @Override
        public LinearFunctionSettingsPane newSettingsPaneInstance(DspBox dsp) {
            return new LinearFunctionSettingsPane(dsp);
        }
    };

    public abstract String description();

    public abstract String functionName();

    /**
     * Returns a function without settings; DspBox calls setSettings on it before use, both in
     * addDspFunction and in load.
     */
    public abstract DspFunction<? extends DspFunctionSettings> newInstance();

    /**
     * DspBox.load fills the returned object by calling load on it with the saved JSON.
     */
    public abstract DspFunctionSettings newSettingsInstance();

    /**
     * The pane receives the DspBox itself rather than a single function or settings object.
     */
    public abstract DspFunctionSettingsPane newSettingsPaneInstance(DspBox dsp);
}
