package com.norrorel.ix.netP5;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * One TCP connection. Once started, it reads packets, each preceded by its int32 big-endian
 * length, on its own thread and hands them to its listener. When the connection ends, the
 * listener is told to remove it.
 */
public abstract class AbstractTcpClient implements Runnable {
    protected final Socket socket;
    private final TcpPacketListener listener;
    private final int id;
    private final NetAddress netAddress;

    protected AbstractTcpClient(final TcpPacketListener listener, final Socket socket, final int id) {
        this.listener = listener;
        this.socket = socket;
        this.id = id;
        netAddress = new NetAddress(socket.getInetAddress().getHostAddress(), socket.getPort());
    }

    public NetAddress netAddress() {
        return netAddress;
    }

    public void start() {
        final Thread thread = new Thread(this, "TCP " + netAddress);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                final byte[] data = new byte[in.readInt()];
                in.readFully(data);
                listener.process(new TcpPacket(this, data), id);
            }
        } catch (IOException e) {
            // the peer closed the connection, or dispose did
        } finally {
            dispose();
            listener.remove(this);
        }
    }

    public void dispose() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
