package com.norrorel.ix.netP5;

/**
 * One packet read from a TCP connection, without its length prefix.
 */
public class TcpPacket {
    private final AbstractTcpClient client;
    private final byte[] data;

    public TcpPacket(final AbstractTcpClient client, final byte[] data) {
        this.client = client;
        this.data = data;
    }

    public AbstractTcpClient getTcpConnection() {
        return client;
    }

    public byte[] getData() {
        return data;
    }
}
