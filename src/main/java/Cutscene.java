/**
 * A cutscene runs in Game state 3, which this game does not enter. Hiding the canvas pauses it.
 */
public final class Cutscene
{
	public static boolean paused = false;
	
	public static final void pause()
	{
		paused = true;
	}
}
