import javax.microedition.lcdui.Graphics;

/**
 * A small list of particles in world coordinates (8.8). The level's tick moves them and its
 * paint draws them, 8 px low like the entities; each lives a few ticks.
 */
public final class Effects
{
	private static final int MAX = 64;
	private static int count = 0;
	private static int[] x = new int[MAX];
	private static int[] y = new int[MAX];
	private static int[] velX = new int[MAX];
	private static int[] velY = new int[MAX];
	private static int[] life = new int[MAX];
	private static int[] colour = new int[MAX];
	
	public static final void clear()
	{
		count = 0;
	}
	
	private static void add(int atX, int atY, int speedX, int speedY, int ticks, int rgb)
	{
		if (count == MAX) return;
		x[count] = atX;
		y[count] = atY;
		velX[count] = speedX;
		velY[count] = speedY;
		life[count] = ticks;
		colour[count] = rgb;
		count++;
	}
	
	/**
	 * count particles fly apart from atX, atY, up to size / 8 pixels a tick, for size / 2 ticks.
	 */
	public static final void spawnBurst(int particles, int atX, int atY, int size, int rgb)
	{
		for (int i = 0; i < particles; i++)
		add(atX, atY, (Game.randomInt(size * 64 + 1) - size * 32), (Game.randomInt(size * 64 + 1) - size * 32), size / 2, rgb);
	}
	
	/**
	 * A fading dot left where the entity is.
	 */
	public static final void trail(Entity entity)
	{
		add(entity.x, entity.y, 0, 0, 4, 0xC0C0C0);
	}
	
	/**
	 * A gold burst where a pickup was taken, or where a drop landed.
	 */
	public static final void itemCollected(Entity entity)
	{
		spawnBurst(8, entity.x, entity.y, 24, 0xFFD020);
	}
	
	public static final void update()
	{
		for (int i = 0; i < count; i++)
		{
			x[i] += velX[i];
			y[i] += velY[i];
			if (--life[i] > 0) continue;
			count--;
			x[i] = x[count];
			y[i] = y[count];
			velX[i] = velX[count];
			velY[i] = velY[count];
			life[i] = life[count];
			colour[i] = colour[count];
			i--;
		}
	}
	
	public static final void paint(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		for (int i = 0; i < count; i++)
		{
			g.setColor(colour[i]);
			g.fillRect(Camera.toScreenX(x[i]), Camera.toScreenY(y[i]) + 8, 2, 2);
		}
	}
}
