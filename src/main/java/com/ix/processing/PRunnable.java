/*
 * A no-argument task that Processing runs before frames, repeatedly or once.
 */
package com.ix.processing;

public interface PRunnable {

    void run();
}
