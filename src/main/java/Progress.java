public final class Progress
{
	/**
	 * timer[0] counts the game's ticks since the last Game.setScene.
	 */
	public static int[] timer = new int[1];
}
