/*
 * Callback for key presses and releases, each given only the key code.
 */
package com.ix.processing;

public interface PKeyListener {

    void keyPressed(int keyCode);


    void keyReleased(int keyCode);
}
