/*
 * Stand-in for the Nokia UI API's FullCanvas on this host (MicroEmulator), which does not serve
 * the Nokia classes: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Nokia's FullCanvas throws IllegalStateException from addCommand, while this stub keeps
     * Canvas's.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
