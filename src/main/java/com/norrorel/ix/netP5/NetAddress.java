package com.norrorel.ix.netP5;

/**
 * The address and port of one end of a connection. Equal addresses and ports make equal objects.
 */
public class NetAddress {
    private final String address;
    private final int port;

    public NetAddress(final String address, final int port) {
        this.address = address;
        this.port = port;
    }

    public String address() {
        return address;
    }

    public int port() {
        return port;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof NetAddress && ((NetAddress) obj).address.equals(address)
                && ((NetAddress) obj).port == port;
    }

    @Override
    public int hashCode() {
        return address.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return address + ":" + port;
    }
}
