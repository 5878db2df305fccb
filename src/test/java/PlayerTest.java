/*
 * Plays the player through rooms from Midlet.room: walking, jumping, landing, walls, slopes,
 * ceilings, riding a platform, pickups, hits, restarting at no energy, the carrier's rescue from a
 * pit, and finishing a level. hold sets the key again before each tick because the game's own tick
 * can change it. It releases the key when done.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerTest
{
	private static void hold(int key, int ticks)
	{
		for (int i = 0; i < ticks; i++)
		{
			// The key is set before each tick and released only after the last, so it counts as
			// held throughout.
			GameCanvas.currentKey = key;
			Midlet.tick(1);
		}
		GameCanvas.releaseKey();
	}
	
	@Test
	public void thePlayerWalksJumpsAndLands() throws Exception
	{
		Midlet.room(30);
		Midlet.place(48, 160);
		// Two ticks settle the player onto the ground, state 1.
		Midlet.tick(2);
		assertEquals(1, Player.state);
		hold(54, 10);
		// Ten ticks of right move the player more than 40 px.
		assertTrue(Player.entity.x > 88 << 8);
		assertEquals(1, Player.entity.direction);
		hold(52, 1);
		assertEquals(-1, Player.entity.direction);
		int y = Player.entity.y;
		// Key 50 jumps, state 4. Within 3 ticks the player is over 20 px up, and it lands in state
		// 1 within 1 px of the starting height.
		hold(50, 1);
		assertEquals(4, Player.state);
		Midlet.tick(3);
		assertTrue(Player.entity.y < y - (20 << 8));
		Midlet.tick(20);
		assertEquals(1, Player.state);
		assertEquals(y, Player.entity.y, 256);
	}
	
	@Test
	public void wallsSlopesCeilingsAndPlatforms() throws Exception
	{
		Midlet.room(30);
		// a wall two tiles high at column 10 stops the walk
		Midlet.tile(10, 9, 34);
		Midlet.tile(10, 8, 34);
		Midlet.place(48, 160);
		hold(54, 40);
		assertTrue(Player.entity.x <= 154 << 8 && Player.entity.x > 120 << 8);
		// a 45 degree slope up to a step one tile higher
		Midlet.tile(10, 9, -1);
		Midlet.tile(10, 8, -1);
		// Slope tile 7 at column 12 leads up to tile 11 along row 9. The player ends on row 9's
		// top at 9 × 16 = 144 px.
		Midlet.tile(12, 9, 7);
		for (int column = 13; column < 30; column++)
		Midlet.tile(column, 9, 11);
		hold(54, 30);
		assertTrue(Player.entity.x > 224 << 8);
		assertEquals(144 << 8, Player.entity.y, 256);
		// a ceiling at row 7 ends a jump under it
		for (int column = 2; column < 6; column++)
		Midlet.tile(column, 7, 27);
		Midlet.place(64, 160);
		Midlet.tick(2);
		hold(50, 1);
		int top = Player.entity.y;
		for (int i = 0; i < 15; i++)
		{
			Midlet.tick(1);
			top = Math.min(top, Player.entity.y);
		}
		assertTrue(top >= 147 << 8);
		// a moving platform carries the player standing on it
		Entity platform = Entity.spawn((byte) 1, 300 << 8, 120 << 8, 6, 0, 6, 1);
		// The feet go 8 px below the platform's y. After 3 ticks the player rides it and keeps its
		// x offset within 1 px while it moves.
		Midlet.place(324, 128);
		Midlet.tick(3);
		assertSame(platform, Player.platform);
		int offset = Player.entity.x - platform.x;
		Midlet.tick(20);
		assertTrue(platform.x >= 316 << 8);
		assertEquals(offset, Player.entity.x - platform.x, 256);
		assertEquals(1, Player.state);
	}
	
	@Test
	public void pickupsAndHits() throws Exception
	{
		Midlet.room(30);
		Midlet.place(48, 160);
		Entity pickup = Entity.spawn((byte) 7, 42 << 8, 140 << 8, 0, 0, 0, 0);
		Midlet.tick(1);
		// Touching type 7 takes it in one tick, adding one coin and one pickup.
		assertFalse(pickup.alive);
		assertEquals(1, Hud.coins);
		assertEquals(1, Hud.pickups);
		// A type 10 hit costs 10 of the 30 energy, drops the coins and starts blinking. It also
		// throws out a type 121 coin moving left.
		Entity.spawn((byte) 10, 40 << 8, 144 << 8, 0, 0, 0, 0);
		Midlet.tick(1);
		assertEquals(20, Player.energy);
		assertEquals(0, Hud.coins);
		assertTrue(Player.blinkTimer > 20);
		Entity coin = null;
		for (int i = 0; i < Entity.count; i++)
		if (Entity.pool[i].type == 121) coin = Entity.pool[i];
		assertNotNull(coin);
		assertTrue(coin.velX < 0);
		// it falls back into the ground and bounces there, its box's bottom on the ground's top
		int lowest = 0;
		for (int i = 0; i < 24; i++)
		{
			Midlet.tick(1);
			lowest = Math.max(lowest, coin.y);
		}
		assertEquals(144 << 8, lowest);
		// blinking, the player takes no more hits
		Entity.spawn((byte) 101, 44 << 8, 150 << 8, 4, 0, 0, 0);
		Midlet.tick(1);
		assertEquals(20, Player.energy);
		// at no energy the level starts again
		Player.energy = 10;
		Player.blinkTimer = 0;
		Midlet.place(48, 160);
		// A hit at 10 energy reloads level 1: state 1, full energy, the real 144-column map and no
		// pickups.
		Entity.spawn((byte) 12, 42 << 8, 148 << 8, 0, 0, 4, 1);
		Midlet.tick(1);
		assertEquals(1, Game.state);
		assertEquals(30, Player.energy);
		assertEquals(144, MapRenderer.mapWidth);
		assertEquals(0, Hud.pickups);
	}
	
	@Test
	public void theCarrierBringsAFallenPlayerBack() throws Exception
	{
		Midlet.room(30);
		// Empties columns 10 to 15 (160 to 255 px) to the bottom, a pit the player walks into.
		for (int column = 10; column < 16; column++)
		for (int row = 10; row < 13; row++)
		Midlet.tile(column, row, -1);
		Midlet.place(120, 160);
		Midlet.tick(2);
		hold(54, 12);
		// The fall sets Player.active within 30 ticks, with a type 117 carrier in the pool. It
		// returns the player to stand at 160 px left of 168 px.
		for (int i = 0; i < 30 && !Player.active; i++)
		Midlet.tick(1);
		assertTrue(Player.active);
		assertTrue(Player.targetX <= 168 << 8);
		boolean carrier = false;
		for (int i = 0; i < Entity.count; i++)
		carrier |= Entity.pool[i].type == 117;
		assertTrue(carrier);
		for (int i = 0; i < 300 && (Player.active || Player.state != 1); i++)
		Midlet.tick(1);
		assertFalse(Player.active);
		assertEquals(1, Player.state);
		assertEquals(160 << 8, Player.entity.y, 256);
		assertTrue(Player.entity.x < 168 << 8);
	}
	
	@Test
	public void finishingALevelRecordsItOnTheMap() throws Exception
	{
		MapTest.play();
		Midlet.press(53);
		assertEquals(1, Level.currentLevel);
		// Hud.ticks 1000 is recorded as 60 in stars[0]. Hud.pickups 2 gives the percent 100 × 2 /
		// (2 + pickups left in the level).
		Hud.ticks = 1000;
		Hud.coins = 2;
		Hud.pickups = 2;
		int left = 0;
		for (int i = 0; i < Entity.count; i++)
		if (Entity.pool[i].type >= 7 && Entity.pool[i].type <= 9) left++;
		// Column 143 is the last of the 144, at 143 × 16 = 2288 px. Standing there ends the level
		// within one tick.
		Midlet.place(143 * 16, 160);
		Midlet.tick(1);
		assertEquals(5, Game.state);
		assertEquals(60, Menu.stars[0]);
		assertEquals(2, Menu.levelCoins[0]);
		assertEquals(200 / (2 + left), Menu.levelPercents[0]);
		assertEquals(2, Menu.coins);
		assertEquals(2, Menu.selectedLevel);
		// Finishing level 1 opens level 2 and selects it, while the map cursor stays on level 1.
		assertEquals(2, Menu.maxLevel());
		assertEquals(1, LevelScreen.currentLevel);
		// a slower run with fewer coins keeps the best
		Menu.selectedLevel = 1;
		Game.setScene((byte) 1, true);
		// A second finish with 2000 ticks and fewer coins leaves the best time and coin count as
		// they were.
		Hud.ticks = 2000;
		Midlet.place(143 * 16, 160);
		Midlet.tick(1);
		assertEquals(60, Menu.stars[0]);
		assertEquals(2, Menu.levelCoins[0]);
	}
}
