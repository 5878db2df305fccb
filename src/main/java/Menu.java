import javax.microedition.lcdui.Graphics;

/**
 * The main menu (Play, About, Exit) and the player's progress, kept while the MIDlet runs. Per
 * level n at index n - 1: stars is the best time in seconds (0 until completed), levelCoins the
 * most coins taken in one run and levelPercents the largest share of its pickups taken.
 */
public final class Menu
{
	public static int screen = 0;
	private static int selection = 0;
	public static int selectedLevel = 1;
	public static int[] stars = new int[25];
	public static int[] levelCoins = new int[25];
	public static int[] levelPercents = new int[25];
	/**
	 * The sum of levelCoins, and the mean of levelPercents over levels 1 to 20.
	 */
	public static int coins = 0;
	public static int progressPct = 0;
	public static String bestTime = "";
	public static int pending = 0;
	
	public static final int getSelection()
	{
		return selection;
	}
	
	public static final void tick()
	{
		switch (GameCanvas.currentKey)
		{
			case 50:
				selection = (selection + 2) % 3;
				break;
			case 56:
				selection = (selection + 1) % 3;
				break;
			case 53:
			case -1001:
				GameCanvas.releaseKey();
				if (selection == 0) Game.setScene((byte) 5, true);
				if (selection == 1)
				{
					Hud.versionPending = true;
					Game.pendingIndex = 0;
					Transition.start(Level.texts[3], 12, 12, GameCanvas.canvasHeight - 72, 1);
				}
				if (selection == 2)
				{
					HappyFeet.instance.destroyApp(true);
					HappyFeet.instance.notifyDestroyed();
				}
				return;
			default:
				return;
		}
		GameCanvas.releaseKey();
	}
	
	public static final void paint(Graphics g)
	{
		Game.drawText(Level.texts[4], 16, 24, 0, 21, g);
		for (int item = 0; item < 3; item++)
		{
			if (item == selection)
			{
				g.setColor(0x3060C0);
				g.fillRect(12, 70 + item * 24, GameCanvas.canvasWidth - 24, 20);
			}
			Game.drawText(Level.texts[item], 24, 73 + item * 24, 0, 21, g);
		}
	}
	
	/**
	 * Formats seconds as minutes:seconds into bestTime; flag sets pending, so the map panel does
	 * not format it again until it is cleared.
	 */
	public static final void store(int value, boolean flag)
	{
		bestTime = time(value);
		pending = flag ? 1 : 0;
	}
	
	public static final String time(int seconds)
	{
		return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}
	
	/**
	 * 1 + the levels completed in a row from level 1, at most 20.
	 */
	public static final int maxLevel()
	{
		int level = 1;
		while (level < 20 && stars[level - 1] > 0)
		level++;
		return level;
	}
	
	public static final boolean isLocked(int level)
	{
		return HappyFeet.demoMode && level > 4;
	}
	
	/**
	 * Records the level just finished, keeping the best of each figure, and opens the map on it.
	 */
	public static final void complete()
	{
		int level = Level.currentLevel - 1;
		int seconds = Hud.seconds();
		if (stars[level] == 0 || seconds < stars[level]) stars[level] = seconds;
		if (Hud.coins > levelCoins[level]) levelCoins[level] = Hud.coins;
		int left = 0;
		for (int i = 0; i < Entity.count; i++)
		{
			if (Entity.pool[i].type >= 7 && Entity.pool[i].type <= 9) left++;
		}
		int percent = Hud.pickups + left == 0 ? 100 : Hud.pickups * 100 / (Hud.pickups + left);
		if (percent > levelPercents[level]) levelPercents[level] = percent;
		coins = 0;
		progressPct = 0;
		for (int i = 0; i < 25; i++)
		{
			coins += levelCoins[i];
			if (i < 20) progressPct += levelPercents[i];
		}
		progressPct /= 20;
		selectedLevel = level + 2;
		LevelScreen.skipFirst = true;
		Game.setScene((byte) 5, true);
	}
}
