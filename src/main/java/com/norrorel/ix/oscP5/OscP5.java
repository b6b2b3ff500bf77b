/*
 * Connects an object's oscEvent(OscMessage) method to the network. The public constructors pick
 * one mode: a UDP receiver or a TCP server on a port, each on its own daemon thread, or a sender
 * to one remote address. Each received datagram or TCP packet goes through deliver, which parses
 * it with OscMessage.parse and invokes oscEvent once per message on the thread that received it,
 * so with TCP, oscEvent can run on several threads at once. Connections live in tcpClients; remove
 * and dispose take them out and tell the registered TcpEventListeners.
 */
package com.norrorel.ix.oscP5;

import com.norrorel.ix.netP5.AbstractTcpClient;
import com.norrorel.ix.netP5.NetP5;
import com.norrorel.ix.netP5.TcpClient;
import com.norrorel.ix.netP5.TcpEventListener;
import com.norrorel.ix.netP5.TcpEventListener.TcpEvent;
import com.norrorel.ix.netP5.TcpEventListener.TcpEventType;
import com.norrorel.ix.netP5.TcpPacket;
import com.norrorel.ix.netP5.TcpPacketListener;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives OSC messages on a UDP port or as a TCP server, calling the parent's
 * oscEvent(OscMessage) for each message, or sends OSC messages to one remote address.
 */
public class OscP5 implements TcpPacketListener {
    private final Object parent;
    /**
     * Null when the parent declares no such method; received packets are then parsed and dropped.
     */
    private final Method oscEvent;
    private final List<TcpEventListener> tcpEventListeners = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write because the accept thread adds, each connection's thread removes and dispose
     * iterates, all concurrently.
     */
    private final List<AbstractTcpClient> tcpClients = new CopyOnWriteArrayList<>();
    private DatagramSocket udpSocket;
    private ServerSocket serverSocket;
    private TcpClient tcpClient;
    /**
     * Set only by the sending constructor.
     */
    private InetSocketAddress remote;

    /**
     * Every public constructor starts here, so oscEvent is looked up once per instance.
     */
    private OscP5(final Object parent) {
        this.parent = parent;
        oscEvent = findOscEvent(parent);
    }

    /**
     * Receives over UDP on the port.
     */
    public OscP5(final Object parent, final int port) throws IOException {
        this(parent, port, NetP5.UDP);
    }

    /**
     * Receives on the port, as a TCP server when protocol is NetP5.TCP and over UDP otherwise.
     */
    public OscP5(final Object parent, final int port, final int protocol) throws IOException {
        this(parent);
        if (port < 0 || port > 0xFFFF) {
            throw new IOException("Port out of range: " + port);
        }
        // A socket closed while its thread waits in receive or accept keeps the port until that
        // thread has left, so the port is shared for dispose to free it at once.
        if (protocol == NetP5.TCP) {
            serverSocket = new ServerSocket();
            serverSocket.setOption(StandardSocketOptions.SO_REUSEPORT, true);
            try {
                serverSocket.bind(new InetSocketAddress(port));
            } catch (IOException e) {
                // The socket is closed before rethrowing so that a failed constructor does not
                // leave it open.
                serverSocket.close();
                throw e;
            }
            startThread(this::acceptClients, "OSC TCP " + port);
        } else {
            udpSocket = new DatagramSocket(null);
            udpSocket.setReuseAddress(true);
            try {
                udpSocket.bind(new InetSocketAddress(port));
            } catch (IOException e) {
                udpSocket.close();
                throw e;
            }
            startThread(this::receiveDatagrams, "OSC UDP " + port);
        }
    }

    /**
     * Sends to the remote address of the properties; over TCP it connects at once.
     */
    public OscP5(final Object parent, final OscProperties properties) throws IOException {
        this(parent);
        remote = new InetSocketAddress(properties.remoteAddress(), properties.remotePort());
        if (properties.networkProtocol() == NetP5.TCP) {
            // connect blocks until connected and throws out of the constructor on failure; the
            // connection is added to tcpClients so dispose closes it, and started so replies from
            // the remote reach oscEvent like a server's packets.
            final Socket socket = new Socket();
            socket.connect(remote);
            tcpClient = new TcpClient(this, socket, 0);
            tcpClients.add(tcpClient);
            tcpClient.start();
        } else {
            // An unbound-argument DatagramSocket binds to any free local port, which is enough for
            // sending.
            udpSocket = new DatagramSocket();
        }
    }

    private static Method findOscEvent(final Object parent) {
        try {
            // getDeclaredMethod finds only methods declared in the parent's own class, not
            // inherited ones; setAccessible lets a private oscEvent be called.
            final Method method = parent.getClass().getDeclaredMethod("oscEvent", OscMessage.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static void startThread(final Runnable task, final String name) {
        final Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void receiveDatagrams() {
        // 65536 bytes hold any UDP datagram; the buffer can be reused because deliver finishes
        // before the next receive and parse copies strings and blobs out of it.
        final byte[] buffer = new byte[65536];
        while (true) {
            // A new packet each time, because receive shrinks a packet's length to the datagram
            // received, which would cap the next one.
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udpSocket.receive(packet);
            } catch (IOException e) {
                return; // disposed
            }
            deliver(ByteBuffer.wrap(buffer, 0, packet.getLength()).slice(),
                    packet.getAddress().getHostAddress(), null);
        }
    }

    private void acceptClients() {
        // Ids count from 0 in accept order and are passed back to process with each packet.
        int nextId = 0;
        while (true) {
            try {
                final TcpClient client = new TcpClient(this, serverSocket.accept(), nextId++);
                tcpClients.add(client);
                // The event goes out before start, so listeners see CLIENT_CONNECTED before any
                // packet or disconnection of that client.
                notifyTcpEventListeners(TcpEventType.CLIENT_CONNECTED, client);
                client.start();
            } catch (IOException e) {
                // Other accept failures are skipped and accepting goes on.
                if (serverSocket.isClosed()) {
                    return; // disposed
                }
            }
        }
    }

    private void deliver(final ByteBuffer packet, final String address, final TcpClient client) {
        final List<OscMessage> messages = new ArrayList<>();
        try {
            // parse adds messages as it goes, so when a bundle fails midway the messages before
            // the bad element are still delivered.
            OscMessage.parse(packet, address, client, messages);
        } catch (RuntimeException e) {
            System.out.println("Dropped a malformed OSC packet from " + address + ": " + e);
        }
        if (oscEvent == null) {
            return;
        }
        for (OscMessage msg : messages) {
            try {
                // An exception from oscEvent is printed and the remaining messages are still
                // delivered.
                oscEvent.invoke(parent, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void process(final TcpPacket packet, final int id) {
        // The cast holds because every connection made in this class is a TcpClient.
        final TcpClient client = (TcpClient) packet.getTcpConnection();
        deliver(ByteBuffer.wrap(packet.getData()), client.netAddress().address(), client);
    }

    @Override
    public void status(final int status) {
        // connections report nothing beyond their removal
    }

    @Override
    public void remove(final AbstractTcpClient client) {
        // List removal succeeds only once, so CLIENT_DISCONNECTED fires once although dispose and
        // the connection's own thread both call remove.
        if (tcpClients.remove(client)) {
            notifyTcpEventListeners(TcpEventType.CLIENT_DISCONNECTED, client);
        }
    }

    private void notifyTcpEventListeners(final TcpEventType type, final AbstractTcpClient client) {
        final TcpEvent event = new TcpEvent(type, client.netAddress());
        for (TcpEventListener l : tcpEventListeners) {
            l.receiveTcpEvent(event);
        }
    }

    public void send(final OscMessage msg) {
        final byte[] bytes = msg.getBytes();
        try {
            // TCP when the sending constructor connected, otherwise UDP to remote.
            if (tcpClient != null) {
                tcpClient.send(bytes);
            } else {
                udpSocket.send(new DatagramPacket(bytes, bytes.length, remote));
            }
        } catch (IOException | IllegalArgumentException e) {
            // Send failures are printed and not thrown to the caller.
            System.out.println("Could not send " + msg.addrPattern() + " to " + remote + ": " + e.getMessage());
        }
    }

    /**
     * Closes the port and every connection at once, without waiting for the receiving threads, and
     * reports each connection's removal.
     */
    public void dispose() {
        if (udpSocket != null) {
            udpSocket.close();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The loop runs over a snapshot, so remove can shrink the list while it runs.
        for (AbstractTcpClient client : tcpClients) {
            client.dispose();
            remove(client);
        }
    }

    /**
     * The connection to the remote address when this sends over TCP, otherwise null.
     */
    public TcpClient tcpClient() {
        return tcpClient;
    }

    public void registerTcpEventListener(final TcpEventListener l) {
        tcpEventListeners.add(l);
    }

    public void unregisterTcpEventListener(final TcpEventListener l) {
        tcpEventListeners.remove(l);
    }
}
