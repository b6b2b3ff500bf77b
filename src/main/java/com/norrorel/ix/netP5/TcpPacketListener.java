/*
 * Callback receiving TCP packets with an id, status codes, and client removals.
 */
package com.norrorel.ix.netP5;

public interface TcpPacketListener {
    void process(final TcpPacket packet, final int id);


    void status(final int status);


    void remove(final AbstractTcpClient client);
}
