// Stand-in for the Nokia API (com.nokia.mid.ui.FullCanvas), written for running the game on MicroEmulator; holds only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
