package ix.graphs.dsp;

import ix.graphs.signal.SignalSample;

import java.util.List;

/**
 * An interface all dsp functions must implement.
 * 
 * @param <S> settings type of the function
 */
public interface DspFunction<S extends DspFunctionSettings> extends Cloneable {

    /**
     * Apply the function to a list of samples.
     * 
     * @param s samples to filter
     * @return the filtered samples.  Can be null if the function is still waiting for 
     *          data in order to produce a sane output.   
     */
    public List<SignalSample> apply(List<SignalSample> s);

    /**
     * The same settings object may be shared by a template function and by its copies in every
     * chain.
     */
    public void setSettings(S settings);

    public S getSettings();

    /**
     * DspBox fills each new DSP signal's chain with clones of the template functions.
     */
    public DspFunction<? extends DspFunctionSettings> clone();
}
