/*
 * Holds the remote address, port and protocol read by the sending OscP5 constructor through
 * package-private getters; the protocol starts as NetP5.UDP, so leaving it unset sends over UDP.
 */
package com.norrorel.ix.oscP5;

import com.norrorel.ix.netP5.NetP5;

/**
 * Where and over which protocol a sending OscP5 sends its messages.
 */
public class OscProperties {
    private String remoteAddress;
    private int remotePort;
    private int networkProtocol = NetP5.UDP;

    public void setRemoteAddress(final String ip, final int port) {
        remoteAddress = ip;
        remotePort = port;
    }

    public void setNetworkProtocol(final int protocol) {
        networkProtocol = protocol;
    }

    String remoteAddress() {
        return remoteAddress;
    }

    int remotePort() {
        return remotePort;
    }

    int networkProtocol() {
        return networkProtocol;
    }
}
