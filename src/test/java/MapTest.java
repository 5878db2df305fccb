/*
 * Drives the level map: cursor moves, the unlock rules, pausing on hide, and the demo's lock on
 * level five. The node helper finds a map node by its level number in bounds[0]. play opens the
 * map from the main menu, and move presses a key and waits out the cursor's travel.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest
{
	private static Entity node(int level)
	{
		for (int i = 0; i < Entity.count; i++)
		{
			Entity e = Entity.pool[i];
			// Entities of types 27 to 29 are the map nodes, and bounds[0] holds each one's level
			// number.
			if (e.type >= 27 && e.type <= 29 && e.bounds[0] == level) return e;
		}
		return null;
	}
	
	static void play() throws Exception
	{
		Midlet.menu();
		Midlet.press(53);
		// Sixteen ticks let the switch from menu to map finish before a test reads the map.
		Midlet.tick(16);
	}
	
	/**
	 * Presses a key on the map and waits for the cursor to arrive.
	 */
	static void move(int key)
	{
		Midlet.press(key);
		// Eleven ticks let the cursor reach the next node.
		Midlet.tick(11);
	}
	
	@Test
	public void playShowsTheMapTheCursorMovesAndFiveStartsTheLevel() throws Exception
	{
		play();
		assertEquals(5, Game.state);
		assertEquals(0, Level.currentLevel);
		Entity cursor = Entity.pool[LevelScreen.cursorIndex];
		assertEquals(122, cursor.type);
		assertEquals(node(1).x, cursor.x);
		assertEquals("0:00", Menu.bestTime);
		// a fresh game cannot pass the highest open level
		move(54);
		assertEquals(1, LevelScreen.currentLevel);
		// A time of 75 in stars[0] opens level 2. The best time shows as 75 s = "1:15".
		Menu.stars[0] = 75;
		Menu.pending = 0;
		move(54);
		assertEquals(2, LevelScreen.currentLevel);
		// the cursor stops 255/256 of the way along its move
		assertEquals(node(2).x, cursor.x, 256);
		assertEquals(node(2).y, cursor.y, 256);
		// The camera target follows the cursor.
		assertEquals(cursor.x, Camera.targetX);
		move(52);
		assertEquals(1, LevelScreen.currentLevel);
		assertEquals("1:15", Menu.bestTime);
		Midlet.press(53);
		assertEquals(1, Game.state);
		assertEquals(1, Level.currentLevel);
		assertEquals(1, Menu.selectedLevel);
	}
	
	@Test
	public void unlockRules() throws Exception
	{
		Midlet.menu();
		// With no stars only level 1 is open. Levels 1 to 3 plus stars[4] give 4, because stars[3]
		// is still 0.
		assertEquals(1, Menu.maxLevel());
		Menu.stars[0] = Menu.stars[1] = Menu.stars[2] = 40;
		Menu.stars[4] = 40;
		assertEquals(4, Menu.maxLevel());
		for (int level = 0; level < 25; level++)
		Menu.stars[level] = 40;
		// With all 25 set, the maximum stops at 20.
		assertEquals(20, Menu.maxLevel());
		assertFalse(Menu.isLocked(5));
		// Demo mode locks level 5 but leaves level 4 open.
		HappyFeet.demoMode = true;
		assertTrue(Menu.isLocked(5));
		assertFalse(Menu.isLocked(4));
		HappyFeet.demoMode = false;
		// a bonus level opens only once its requirement is met
		for (int level = 0; level < 25; level++)
		Menu.stars[level] = 0;
		Menu.stars[0] = Menu.stars[1] = Menu.stars[2] = 40;
		// Nine coins keep bonus node 21 closed (direction -1), and five then leaves the game on
		// the map. With 10 coins, five starts level 21.
		Menu.coins = 9;
		Midlet.press(53);
		Midlet.tick(16);
		assertEquals(-1, node(21).direction);
		move(54);
		move(54);
		assertEquals(3, LevelScreen.currentLevel);
		// Down from level 3 does nothing, while up reaches bonus level 21.
		move(56);
		assertEquals(3, LevelScreen.currentLevel);
		move(50);
		assertEquals(21, LevelScreen.currentLevel);
		Midlet.press(53);
		assertEquals(5, Game.state);
		Menu.coins = 10;
		Midlet.press(53);
		assertEquals(1, Game.state);
		assertEquals(21, Level.currentLevel);
	}
	
	@Test
	public void hidingPausesAndTheMenuResumesOrLeaves() throws Exception
	{
		play();
		GameCanvas.instance.hideNotify();
		assertTrue(Game.paused);
		assertTrue(PauseMenu.active);
		assertEquals(5, PauseMenu.screen);
		assertTrue(Hud.blocked);
		// The frozen Progress.timer shows that paused ticks don't advance play.
		int timer = Progress.timer[0];
		Midlet.tick(5);
		assertEquals(timer, Progress.timer[0]);
		GameCanvas.instance.showNotify();
		Midlet.press(53);
		assertFalse(Game.paused || PauseMenu.active || Hud.blocked);
		Midlet.tick(1);
		assertEquals(timer + 1, Progress.timer[0]);
		// Key -7 (the right soft key) opens the pause menu. A second press goes to the main menu,
		// state 7.
		Midlet.press(-7);
		assertTrue(Game.paused && PauseMenu.active);
		Midlet.press(-7);
		assertFalse(Game.paused || PauseMenu.active);
		assertEquals(7, Game.state);
	}
	
	@Test
	public void theDemoLocksLevelFive() throws Exception
	{
		Midlet.menu();
		HappyFeet.demoMode = true;
		for (int level = 0; level < 4; level++)
		Menu.stars[level] = 40;
		Menu.selectedLevel = 5;
		Midlet.press(53);
		Midlet.tick(16);
		assertEquals(5, LevelScreen.currentLevel);
		assertEquals(0, Menu.pending);
		Midlet.press(53);
		assertEquals(8, Game.state);
		// In the demo, five on level 5 opens the banner with text 265 rather than starting the
		// level.
		assertEquals(Level.texts[265], Transition.titleText);
		Midlet.tick(10);
		Midlet.press(53);
		Midlet.tick(20);
		assertEquals(7, Game.state);
		assertEquals(2, Hud.mode);
	}
}
