/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves. It is a plain MIDP
 * Canvas that turns full-screen mode on, so the game draws over the whole display and gets the
 * soft keys as key codes. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
