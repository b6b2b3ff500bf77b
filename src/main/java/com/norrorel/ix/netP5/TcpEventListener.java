/*
 * Callback interface for TCP server clients, with its event type and immutable event value: each
 * event pairs whether a client connected or left with that client's address.
 */
package com.norrorel.ix.netP5;

/**
 * Told when a client connects to or leaves a TCP server.
 */
public interface TcpEventListener {
    void receiveTcpEvent(TcpEvent e);

    enum TcpEventType {
        CLIENT_CONNECTED, CLIENT_DISCONNECTED
    }

    class TcpEvent {
        private final TcpEventType event;
        private final NetAddress client;

        public TcpEvent(final TcpEventType event, final NetAddress client) {
            this.event = event;
            this.client = client;
        }

        public TcpEventType getEvent() {
            return event;
        }

        public NetAddress getClient() {
            return client;
        }
    }
}
