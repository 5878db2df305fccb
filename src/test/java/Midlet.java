import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet once in MicroEmulator's headless host, as the start command does in a
 * window, then stops its loop thread so a test drives keys and ticks from its own thread.
 */
public final class Midlet
{
	private static Image screen;
	/**
	 * The game's state when the MIDlet had started.
	 */
	public static int startedIn;
	
	public static synchronized void start() throws Exception
	{
		if (HappyFeet.instance != null) return;
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "game.jad", "HappyFeet" });
		for (int wait = 0; wait < 200 && Game.state != 7; wait++)
		Thread.sleep(50);
		startedIn = Game.state;
		screen = Image.createImage(176, 208);
		Thread loop = HappyFeet.loop;
		HappyFeet.instance.pauseApp();
		loop.join();
	}
	
	/**
	 * Back to the main menu with a fresh player: no progress, nothing paused or open.
	 */
	public static void menu() throws Exception
	{
		start();
		HappyFeet.demoMode = false;
		Game.paused = false;
		PauseMenu.active = false;
		Hud.blocked = false;
		Hud.mode = 0;
		Transition.state = 0;
		LevelScreen.skipFirst = false;
		for (int level = 0; level < 25; level++)
		{
			Menu.stars[level] = 0;
			Menu.levelCoins[level] = 0;
			Menu.levelPercents[level] = 0;
		}
		Menu.coins = 0;
		Menu.progressPct = 0;
		Menu.selectedLevel = 1;
		Menu.pending = 0;
		GameCanvas.currentKey = -1000;
		Game.setScene((byte) 7, false);
		while (Menu.getSelection() != 0)
		press(50);
	}
	
	public static void tick(int ticks)
	{
		for (int i = 0; i < ticks; i++)
		{
			Game.tick();
			paint();
		}
	}
	
	/**
	 * Presses a key, as the canvas gets it, for one tick.
	 */
	public static void press(int keyCode)
	{
		GameCanvas.instance.keyPressed(keyCode);
		tick(1);
		GameCanvas.releaseKey();
	}
	
	public static Image paint()
	{
		Game.paint(screen.getGraphics());
		return screen;
	}
	
	/**
	 * Level 1 loaded as the game does, then its tiles replaced by a room width tiles wide and 13
	 * high with ground (tile 13) from row 10 down, and every entity but the player removed.
	 */
	public static void room(int width) throws Exception
	{
		menu();
		Menu.selectedLevel = 1;
		Game.setScene((byte) 1, true);
		for (int i = 0; i < MapRenderer.tiles.length; i++)
		MapRenderer.tiles[i] = -1;
		MapRenderer.mapWidth = (short) width;
		MapRenderer.mapHeight = 13;
		for (int column = 0; column < width; column++)
		{
			for (int row = 10; row < 13; row++)
			tile(column, row, 13);
		}
		Entity.removeInactive();
		Effects.clear();
	}
	
	public static void tile(int column, int row, int tile)
	{
		MapRenderer.tiles[column * MapRenderer.mapHeight + row] = (byte) tile;
	}
	
	/**
	 * Puts the player's feet at x, y (pixels), standing still, with the camera on it.
	 */
	public static void place(int x, int y)
	{
		Entity player = Player.entity;
		player.x = x << 8;
		player.y = y << 8;
		player.velX = player.velY = 0;
		Camera.snapTo(player.x, player.y);
	}
}
