/*
 * Checks how GameCanvas.keyPressed maps key codes. The MIDP keypad codes 35 ('#'), 42 ('*') and 48
 * to 57 pass through unchanged. Soft keys -6 and -7 become -1001 and -1002. Game actions UP, LEFT,
 * RIGHT, DOWN and FIRE become the digit codes 50, 52, 54, 56 and 53.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeyTest
{
	@Test
	public void keysMapOntoTheKeypad() throws Exception
	{
		Midlet.start();
		GameCanvas canvas = GameCanvas.instance;
		int[] keypad = { 35, 42, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
		for (int i = 0; i < keypad.length; i++)
		{
			canvas.keyPressed(keypad[i]);
			assertEquals(keypad[i], GameCanvas.currentKey);
		}
		canvas.keyPressed(-6);
		assertEquals(-1001, GameCanvas.currentKey);
		canvas.keyPressed(-7);
		assertEquals(-1002, GameCanvas.currentKey);
		int[] actions = { Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE };
		int[] digits = { 50, 52, 54, 56, 53 };
		for (int i = 0; i < actions.length; i++)
		{
			canvas.keyPressed(canvas.getKeyCode(actions[i]));
			assertEquals(digits[i], GameCanvas.currentKey);
		}
		// a key with no game action leaves the current key as it was
		GameCanvas.keyHoldTime = 7;
		canvas.keyPressed(65);
		assertEquals(53, GameCanvas.currentKey);
		assertEquals(0, GameCanvas.keyHoldTime);
		GameCanvas.keyHoldTime = 7;
		// On release the current key becomes -1000 and the hold time goes back to zero.
		canvas.keyReleased(53);
		assertEquals(-1000, GameCanvas.currentKey);
		assertEquals(0, GameCanvas.keyHoldTime);
	}
}
