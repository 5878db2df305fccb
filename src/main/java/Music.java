/**
 * Whether music plays. The game has no music; hiding the canvas stops it all the same.
 */
public final class Music
{
	public static boolean playing = false;
}
