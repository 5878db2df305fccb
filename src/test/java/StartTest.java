/*
 * Checks that Midlet.start reaches the main menu, state 7, with loading over and texts, images,
 * frames and layers loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startShowsTheMainMenu() throws Exception
	{
		Midlet.start();
		assertEquals(7, Midlet.startedIn);
		assertFalse(GameCanvas.loading);
		assertEquals("Play", Level.texts[0]);
		assertNotNull(Level.images[23]);
		assertNotNull(Level.animFrames);
		assertEquals(3, Level.layerCount[0]);
	}
}
