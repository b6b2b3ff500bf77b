/*
 * Callback through which a signal source delivers each packet.
 */
package ix.graphs.signal;

public interface SignalListener
{
    public void receive(SignalPacket p);
}
