/*
 * Pairs one timestamp with a map from signal to value. The map is kept by reference, not copied,
 * so its keys are the packet's signal ids and later changes to it show through.
 */
package ix.graphs.signal;

import java.util.Map;
import java.util.Set;

public class SignalPacket
{
    private long timeStamp;
    private Map<Signal, Float> data;

    public SignalPacket(long timeStamp, Map<Signal, Float> data)
    {
        this.timeStamp = timeStamp;
        this.data = data;
    }

    public Map<Signal, Float> getData()
    {
        return data;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public Set<Signal> getDataIds()
    {
        return data.keySet();
    }

    public boolean containsId(Signal id)
    {
        return data.keySet().contains(id);
    }
}
