/*
 * Checks the entity pool against rooms built by Midlet.room. It covers push-out from floors and
 * slopes, a walker's patrol and dash, a spawner that keeps one child alive, and the removal of
 * entities that leave the level or die. Positions are fixed point with 8 fraction bits, so pixel
 * values are shifted left by 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EntityTest
{
	/**
	 * Counts only slots 0 to count - 1, so an entity swapped out past count stops being counted.
	 */
	private static int countOf(int type)
	{
		int found = 0;
		for (int i = 0; i < Entity.count; i++)
		if (Entity.pool[i].type == type) found++;
		return found;
	}
	
	@Test
	public void entitiesArePushedOutOfFloorsAndSlopes() throws Exception
	{
		Midlet.room(20);
		Midlet.place(40, 160);
		// The ground from Midlet.room starts at row 10, 10 × 16 = 160 px. Spawned at y 150 px, the
		// box reaches below that until updateAll lifts it.
		Entity block = Entity.spawn((byte) 102, 64 << 8, 150 << 8, 0, 0, 0, 0);
		Entity.updateAll();
		assertFalse(Entity.isBlocked(block, 0, 0));
		// The delta of 256 allows one pixel of fixed-point rounding.
		assertEquals(160 << 8, block.y + (16 << 8), 256);
		// a 45 degree slope pushes out up and to the right
		Midlet.tile(8, 9, 2);
		// Placed left of and above the slope tile at column 8, row 9, so the push-out has to move
		// it right and up.
		Entity slid = Entity.spawn((byte) 102, 120 << 8, 140 << 8, 0, 0, 0, 0);
		Entity.updateAll();
		assertFalse(Entity.isBlocked(slid, 0, 0));
		assertTrue(slid.x > 120 << 8 && slid.y < 140 << 8);
	}
	
	@Test
	public void walkersPatrolTheirLedgeAndDashAtThePlayer() throws Exception
	{
		Midlet.room(20);
		for (int column = 0; column < 20; column++)
		Midlet.tile(column, 10, column >= 2 && column <= 9 ? 13 : -1);
		Midlet.place(280, 150);
		// With no gravity the player stays at 280, 150 px through the 300 updates.
		Player.entity.gravity = 0;
		Entity walker = Entity.spawn((byte) 10, 80 << 8, 144 << 8, 0, 1, 0, 0);
		assertEquals(144 << 8, walker.bounds[1]);
		int turns = 0;
		byte direction = walker.direction;
		for (int i = 0; i < 300; i++)
		{
			Camera.snapTo(walker.x, walker.y);
			Entity.updateAll();
			assertTrue(walker.alive);
			// The ledge covers 32 to 159 px, and the walker has to stay within 24 to 152 px.
			assertTrue(walker.x >= 24 << 8 && walker.x <= 152 << 8);
			if (walker.direction != direction) turns++;
			direction = walker.direction;
		}
		assertTrue(turns >= 2);
		// state 2 dashes once the player is on its ledge, in front of it
		walker.state = 2;
		// The direction is +1 or -1, so this puts the player's feet 20 px in front of the walker,
		// on the ledge top at 160 px.
		Midlet.place((walker.x >> 8) + 20 * walker.direction, 160);
		Camera.snapTo(walker.x, walker.y);
		Entity.updateAll();
		assertEquals(3, walker.state);
		for (int i = 0; i < 10; i++)
		Entity.updateAll();
		assertEquals(4, walker.state);
	}
	
	@Test
	public void theSpawnerSendsOneEntityAheadOfTheCamera() throws Exception
	{
		Midlet.room(40);
		Midlet.place(100, 160);
		Player.entity.direction = 1;
		Entity spawner = Entity.spawn((byte) 15, 300 << 8, 96 << 8, 0, 0, 12, 0);
		// flag 0x20 updates it only up to the screen's right edge, and it spawns 80 px or more
		// ahead of the camera
		Camera.x = 230 << 8;
		Entity.updateAll();
		assertEquals(0, countOf(12));
		Camera.x = 218 << 8;
		Entity.updateAll();
		Entity.updateAll();
		assertEquals(1, countOf(12));
		assertEquals(12, spawner.child.type);
		// The first update removes the dead child. The second spawns a replacement, so there is
		// one child at a time.
		spawner.child.alive = false;
		Entity.updateAll();
		assertEquals(0, countOf(12));
		Entity.updateAll();
		assertEquals(1, countOf(12));
	}
	
	@Test
	public void entitiesOffTheLevelGoAndTheDeadAreSwappedOut() throws Exception
	{
		Midlet.room(20);
		Midlet.place(40, 160);
		// -4096 is -16 px, left of the level. The platform dies there, while the carrier and the
		// player stay.
		Entity platform = Entity.spawn((byte) 1, -4096, 100 << 8, 6, 0, 1, 1);
		Entity carrier = Entity.spawn((byte) 117, -4096, -4096, 0, 0, 0, 0);
		Entity a = Entity.spawn((byte) 2, 40 << 8, 120 << 8, 0, 0, 0, 0);
		Entity b = Entity.spawn((byte) 2, 60 << 8, 120 << 8, 0, 0, 0, 0);
		Entity c = Entity.spawn((byte) 2, 80 << 8, 120 << 8, 0, 0, 0, 0);
		Player.entity.x = -4096;
		Entity.updateAll();
		assertFalse(platform.alive);
		assertTrue(carrier.alive);
		assertEquals(-4096, Player.entity.x, 4096);
		assertEquals(5, Entity.count);
		int index = 0;
		while (Entity.pool[index] != a) index++;
		Entity last = Entity.pool[Entity.count - 1];
		assertNotSame(a, last);
		// Killing a moves the pool's last live entity into a's slot, and a goes to slot count,
		// where the next spawn reuses it.
		a.alive = false;
		Entity.updateAll();
		assertEquals(4, Entity.count);
		assertSame(last, Entity.pool[index]);
		assertTrue(b.alive && c.alive);
		assertSame(a, Entity.pool[Entity.count]);
		assertSame(a, Entity.spawn((byte) 7, 0, 0, 0, 0, 0, 0));
	}
}
