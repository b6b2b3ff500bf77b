package com.norrorel.ix.netP5;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A TCP connection that also sends packets, each preceded by its int32 big-endian length.
 */
public class TcpClient extends AbstractTcpClient {
    private final DataOutputStream out;

    public TcpClient(final TcpPacketListener listener, final Socket socket, final int id) throws IOException {
        super(listener, socket, id);
        out = new DataOutputStream(socket.getOutputStream());
    }

    public synchronized void send(final byte[] packet) throws IOException {
        out.writeInt(packet.length);
        out.write(packet);
        out.flush();
    }
}
