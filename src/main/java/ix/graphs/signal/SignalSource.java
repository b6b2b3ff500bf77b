/*
 * Base for packet producers: subclasses call send, which hands each packet to every registered
 * listener in registration order.
 */
package ix.graphs.signal;

import java.util.ArrayList;
import java.util.List;

public abstract class SignalSource
{
    private List<SignalListener> listeners;

    public SignalSource()
    {
        listeners = new ArrayList<>();
    }

    public void addSignalListener(SignalListener l)
    {
        listeners.add(l);
    }

    protected void send(SignalPacket p)
    {
        for (SignalListener l : listeners)
            l.receive(p);
    }
}
