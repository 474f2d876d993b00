/*
 * Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no package registry serves.
 * Only what the game calls: getDirectGraphics(Graphics). Draws through MIDP's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
