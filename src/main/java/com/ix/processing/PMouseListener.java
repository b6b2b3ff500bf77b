/*
 * Callback for mouse moves, presses and releases, given cursor position and, for presses and
 * releases, the button.
 */
package com.ix.processing;

public interface PMouseListener {

    void mouseMoved(int mouseX, int mouseY);


    void mousePressed(int mouseX, int mouseY, int button);


    void mouseReleased(int mouseX, int mouseY, int button);
}
