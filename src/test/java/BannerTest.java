import static org.junit.Assert.*;

import org.junit.Test;

public class BannerTest
{
	private static void tickUntilStill()
	{
		for (int i = 0; i < 400; i++)
		{
			int before = Game.pendingIndex;
			Midlet.tick(1);
			if (Game.pendingIndex == before) return;
		}
	}
	
	@Test
	public void aboutOpensPagesAndCloses() throws Exception
	{
		Midlet.menu();
		Midlet.press(56);
		Midlet.press(53);
		assertEquals(8, Game.state);
		assertEquals(7, Game.previousState);
		assertTrue(Transition.titleText.endsWith("Version 1.0.0"));
		assertEquals(-1, Transition.titleText.indexOf('$'));
		// the box grows from the bottom centre; width and height arrive together
		int ticks = 0;
		while (Transition.state == 1 && ticks++ < 50)
		{
			int width = GameCanvas.canvasWidth - 2 * (Transition.boxX >> 8);
			assertTrue(width >= 0 && Transition.boxHeight >= 0);
			assertEquals(Transition.targetY + Transition.targetHeight, Transition.boxY + Transition.boxHeight);
			Midlet.tick(1);
		}
		assertEquals(2, Transition.state);
		assertEquals(Transition.targetX, Transition.boxX);
		assertEquals(Transition.targetHeight, Transition.boxHeight);
		// the first page stops at its last character, with the marker that more follows
		tickUntilStill();
		int second = Game.thresholds[1];
		assertTrue(second > 0 && Game.thresholds[2] > second);
		assertEquals(second - 1, Game.pendingIndex);
		assertFalse(Game.hintHidden);
		Midlet.press(56);
		assertEquals(second + 1, Game.pendingIndex);
		assertTrue(Game.hintHidden);
		tickUntilStill();
		assertEquals(Game.thresholds[2] - 1, Game.pendingIndex);
		// '2' goes back exactly one page, to the start of the second
		Midlet.press(56);
		Midlet.press(50);
		assertEquals(second, Game.pendingIndex);
		Midlet.press(53);
		assertEquals(3, Transition.state);
		Midlet.tick(20);
		assertEquals(0, Transition.state);
		assertEquals(7, Game.state);
		assertEquals(1, Menu.getSelection());
		assertEquals(0, Game.pendingIndex);
	}
}
