/**
 * The view onto the map. x, y is the centre of the screen in the world, in 8.8 fixed point. It
 * moves toward its target and stays within minX..maxX and minY..maxY, so the view never leaves
 * the map. mapMode and mapLimit are what the map's section gives for it.
 */
public final class Camera
{
	public static int x = 0;
	public static int y = 0;
	public static int previousX = 0;
	/**
	 * The most the background layers move for one update, however far the camera jumped.
	 */
	public static int maxStep = 4096;
	public static int minX = 0;
	public static int minY = 0;
	public static int maxX = 0;
	public static int maxY = 0;
	public static int targetX = 0;
	public static int targetY = 0;
	/**
	 * How far ahead of the player, in the direction it faces, the camera looks.
	 */
	public static int lookAhead = 0;
	public static byte mapMode = 0;
	public static int mapLimit = 0;
	
	public static final int toScreenX(int worldX)
	{
		return (worldX - x >> 8) + GameCanvas.halfWidth;
	}
	
	public static final int toScreenY(int worldY)
	{
		return (worldY - y >> 8) + GameCanvas.halfHeight;
	}
	
	/**
	 * True when the screen box meets the canvas.
	 */
	public static final boolean isVisible(int screenX, int screenY, int width, int height)
	{
		return Game.checkOverlap(screenX, screenY, width, height, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
	}
	
	public static final void follow(int worldX, int worldY)
	{
		targetX = worldX;
		targetY = worldY;
	}
	
	public static final void snapTo(int worldX, int worldY)
	{
		follow(worldX, worldY);
		x = Game.clamp(worldX, minX, maxX);
		y = Game.clamp(worldY, minY, maxY);
	}
	
	/**
	 * Moves a quarter of the way to the target.
	 */
	public static final void update()
	{
		previousX = x;
		x = Game.clamp(x + (targetX - x) / 4, minX, maxX);
		y = Game.clamp(y + (targetY - y) / 4, minY, maxY);
	}
}
