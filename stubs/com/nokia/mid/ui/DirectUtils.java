// Stand-in for the Nokia API (com.nokia.mid.ui.DirectUtils), written for running the game on MicroEmulator; holds only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Gives access to a DirectGraphics drawing onto a MIDP Graphics.
 */
public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
