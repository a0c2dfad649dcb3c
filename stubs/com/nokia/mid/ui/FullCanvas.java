/*
 * Stand-in for the phone's Nokia UI API: a plain Canvas that takes the whole screen. A Nokia
 * phone supplies the real class beside the game.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, addCommand still works here.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
