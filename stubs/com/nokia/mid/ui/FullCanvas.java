/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain
 * MIDP 2.0 Canvas that switches itself to full-screen mode. Only what the game
 * uses; the phone (here MicroEmulator) does the rest.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
