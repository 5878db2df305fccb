/**
 * The dialog on screen: 0 for none. This game opens no dialog, so the type stays 0.
 */
public final class Dialog
{
	public static int type = 0;
}
