/*
 * Full-screen canvas that holds the shared input state and hands painting to Game. start must run
 * first: it creates the single instance that releaseKey uses, and it sets loading to false only
 * after the level groups are loaded. Key presses are reduced to one value in currentKey. Hide and
 * show notifications pause or resume play depending on Game.state.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas
{
	public static int canvasWidth = 176;
	public static int canvasHeight = 208;
	/**
	 * These are computed once when the class initializes, so a later change to canvasWidth or
	 * canvasHeight does not update them; the Fixed values carry 8 fractional bits, e.g. 176 << 8 =
	 * 45056.
	 */
	public static final int halfWidth = canvasWidth >> 1;
	public static final int halfHeight = canvasHeight >> 1;
	public static final int widthFixed = canvasWidth << 8;
	public static final int halfWidthFixed = halfWidth << 8;
	public static final int halfHeightFixed = halfHeight << 8;
	public static GameCanvas instance = null;
	/**
	 * -1000 means no key is held; releaseKey clears a key by sending this value back through
	 * keyPressed.
	 */
	public static int currentKey = -1000;
	public static int keyHoldTime = 0;
	public static boolean loading = true;
	
	public static void start(Display display)
	{
		instance = new GameCanvas();
		display.setCurrent(instance);
		Level.loadGroup(1);
		Level.loadGroup(2);
		Level.loadGroup(34);
		loading = false;
	}
	
	public final void paint(Graphics g)
	{
		Game.paint(g);
	}
	
	protected final void keyReleased(int keyCode)
	{
		releaseKey();
	}
	
	public static final void releaseKey()
	{
		instance.keyPressed(-1000);
	}
	
	protected final void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
			case -1000:
				currentKey = -1000;
				break;
			// Codes -7 and -6 are stored as -1002 and -1001, while '#', '*' and the digit keys
			// keep their own character codes.
			case -7:
				currentKey = -1002;
				break;
			case -6:
				currentKey = -1001;
				break;
			case 35:
				currentKey = 35;
				break;
			case 42:
				currentKey = 42;
				break;
			case 48:
				currentKey = 48;
				break;
			case 49:
				currentKey = 49;
				break;
			case 50:
				currentKey = 50;
				break;
			case 51:
				currentKey = 51;
				break;
			case 52:
				currentKey = 52;
				break;
			case 53:
				currentKey = 53;
				break;
			case 54:
				currentKey = 54;
				break;
			case 55:
				currentKey = 55;
				break;
			case 56:
				currentKey = 56;
				break;
			case 57:
				currentKey = 57;
				break;
			default:
				// map game actions onto the numeric keys
				switch (getGameAction(keyCode))
				{
					case UP:
						currentKey = 50;
						break;
					case LEFT:
						currentKey = 52;
						break;
					case RIGHT:
						currentKey = 54;
						break;
					case DOWN:
						currentKey = 56;
						break;
					case FIRE:
						currentKey = 53;
						break;
					// An unmapped key still resets the hold time but leaves currentKey as it was.
					default:
						keyHoldTime = 0;
						return;
				}
		}
		keyHoldTime = 0;
	}
	
	public final void hideNotify()
	{
		// The platform calls this when the canvas leaves the screen; the pause menu opens only
		// when no dialog is showing, and currentKey is cleared last so no key stays held while
		// hidden.
		if (Game.state == 10 || Game.state == 8 || Game.state == 6) Game.setScene((byte) 0, false);
		Game.suspend();
		releaseKey();
		if (Game.state != 0 && Game.state != 127) Game.paused = true;
		if (!PauseMenu.active && Game.state != 10 && Game.state != 7 && Game.state != 6 && Game.state != 0 && Game.state != 127)
		{
			if (Dialog.type == 0)
			{
				PauseMenu.screen = 5;
				PauseMenu.active = true;
			}
			Hud.hide();
			if (Game.state == 3) Cutscene.pause();
			Music.playing = false;
		}
		if (Game.state == 8) Credits.scroll = 0;
		currentKey = -1000;
	}
	
	public final void showNotify()
	{
		if (Game.state == 10 || Game.state == 7 || Game.state == 8 || Game.state == 6) Game.paused = false;
		else 
		{
			// For these dialog and state combinations play resumes directly, without the pause
			// menu.
			if (Dialog.type != 0 && (Game.previousState == 7 && Dialog.type == 1 || Game.state == 7 && Dialog.type == 3))
			{
				Game.paused = false;
				return;
			}
			if (Game.state != 7 && Game.state != 0)
			{
				Game.paused = true;
				PauseMenu.active = true;
				PauseMenu.screen = 5;
			}
		}
	}
}
