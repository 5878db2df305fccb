/**
 * The scroll position of the credits, which start again from the top after the canvas was hidden.
 */
public final class Credits
{
	public static int scroll = 0;
}
