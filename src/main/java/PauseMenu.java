import javax.microedition.lcdui.Graphics;

/**
 * Drawn over a paused map or level (screen 5). '5' or the left soft key resumes; the right soft
 * key goes to the main menu.
 */
public final class PauseMenu
{
	public static boolean active = false;
	public static int screen = 0;
	
	public static final void tick()
	{
		int key = GameCanvas.currentKey;
		if (key != 53 && key != -1001 && key != -1002) return;
		GameCanvas.releaseKey();
		active = false;
		Game.paused = false;
		Hud.blocked = false;
		if (key == -1002) Game.setScene((byte) 7, false);
	}
	
	public static final void paint(Graphics g)
	{
		Game.drawPanel(g, 24, GameCanvas.halfHeight - 36, 72);
		Game.drawText(Level.texts[10], 36, GameCanvas.halfHeight - 28, 0, 21, g);
		Game.drawText(Level.texts[11], 36, GameCanvas.halfHeight - 4, 0, 21, g);
		Game.drawText(Level.texts[12], 36, GameCanvas.halfHeight + 14, 0, 21, g);
	}
}
