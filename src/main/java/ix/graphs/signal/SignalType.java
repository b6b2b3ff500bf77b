/*
 * Kinds of signal; SignalGroup reports GROUP and saves that name.
 */
package ix.graphs.signal;

public enum SignalType
{
    OSC,
    DSP,
    GROUP;
}
