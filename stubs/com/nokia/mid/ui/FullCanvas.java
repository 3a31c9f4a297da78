// Stand-in for the Nokia UI API, which no registry serves: a Canvas that starts full screen.
package com.nokia.mid.ui;

/**
 * Canvas that switches itself to full-screen mode when constructed.
 */
public abstract class FullCanvas extends javax.microedition.lcdui.Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
