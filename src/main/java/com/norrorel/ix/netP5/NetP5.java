/*
 * Shared constants: a version string, a debug flag set to true, and three int codes 0, 1 and 2
 * named UDP, MULTICAST and TCP.
 */
package com.norrorel.ix.netP5;

public interface NetP5 {
    public static final String VERSION = "0.9.9";

    public static final boolean DEBUG = true;
    public static final int UDP = 0;
    public static final int MULTICAST = 1;
    public static final int TCP = 2;
}
