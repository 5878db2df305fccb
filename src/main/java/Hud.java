import javax.microedition.lcdui.Graphics;

/**
 * What is drawn over the game: the soft-key hints, and in a level the energy, coins and clock.
 * It also keeps the level's counters. While blocked (after hide) nothing is drawn and the map
 * ignores its keys, until the pause menu resumes.
 */
public final class Hud
{
	public static boolean blocked = false;
	public static int mode = 0;
	/**
	 * Set before a banner whose text carries the version ('$').
	 */
	public static boolean versionPending = false;
	/**
	 * The level's counters: coins held, pickups taken and ticks played.
	 */
	public static int coins = 0;
	public static int pickups = 0;
	public static int ticks = 0;
	
	public static final void reset()
	{
		coins = 0;
		pickups = 0;
		ticks = 0;
	}
	
	public static final void hide()
	{
		blocked = true;
	}
	
	/**
	 * The level clock in whole seconds, rounded up; a tick is 60 ms.
	 */
	public static final int seconds()
	{
		return (ticks * 60 + 999) / 1000;
	}
	
	public static final void draw(Graphics g)
	{
		if (blocked) return;
		int bottom = GameCanvas.canvasHeight - 14;
		if (Game.state == 1)
		{
			g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			g.setColor(0xE02020);
			g.fillRect(4, 4, Player.energy * 2, 6);
			g.setColor(0xFFFFFF);
			g.drawRect(4, 4, 60, 6);
			g.setClip(GameCanvas.halfWidth - 20, 2, 26, 18);
			g.drawImage(Level.images[23], GameCanvas.halfWidth - 20, 2, 20);
			Game.drawText(coins + "", GameCanvas.halfWidth + 8, 4, 1, 22, g);
			Game.drawText(Menu.time(seconds()), GameCanvas.canvasWidth - 40, 4, 1, 22, g);
		} else Game.drawText(Level.texts[7], 2, bottom, 0, 21, g);
		String right = Level.texts[Game.state == 8 ? 8 : 9];
		Game.drawText(right, GameCanvas.canvasWidth - 2 - Game.fonts[0].stringWidth(right), bottom, 0, 21, g);
	}
}
