import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's state machine and its shared helpers. States: 0 start-up, 7 main menu, 5 level-select
 * map, 1 playing a level, 8 a banner over the state it was opened from (previousState). Fixed
 * point values carry 8 fractional bits, so 256 is 1.0.
 */
public final class Game
{
	public static byte state = 0;
	public static byte previousState = 0;
	public static int subState = 0;
	public static boolean paused = false;
	/**
	 * Set by suspend while the canvas is hidden: tick does nothing until the canvas is shown again.
	 */
	public static boolean suspended = false;
	/**
	 * The banner's reading position in its text. drawText keeps the start of each page of the
	 * banner text in thresholds (thresholds[0] = 0, unused entries 0).
	 */
	public static int pendingIndex = 0;
	public static int[] thresholds = new int[16];
	public static int subPhase = 0;
	/**
	 * False only while the banner page on screen is fully shown and another page follows.
	 */
	public static boolean hintHidden = true;
	/**
	 * Font 0 is for text, font 1 for digits.
	 */
	public static final Font[] fonts = { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	private static final Random random = new Random();
	
	/**
	 * Enters state s. With load it loads what the state shows: the world map for 5, the map of
	 * Menu.selectedLevel for 1. Entering 0 ends any banner.
	 */
	public static final void setScene(byte s, boolean load)
	{
		previousState = state;
		state = s;
		Progress.timer[0] = 0;
		if (s == 0) Transition.state = 0;
		if (load && s == 5)
		{
			MapRenderer.changeLevel("level0");
			LevelScreen.setupLevel();
		}
		if (load && s == 1) MapRenderer.changeLevel("level" + Menu.selectedLevel);
	}
	
	public static final void suspend()
	{
		suspended = true;
	}
	
	public static final void tick()
	{
		if (suspended)
		{
			if (!GameCanvas.instance.isShown()) return;
			suspended = false;
		}
		if (paused)
		{
			if (PauseMenu.active) PauseMenu.tick();
			return;
		}
		Progress.timer[0]++;
		if ((state == 5 || state == 1) && GameCanvas.currentKey == -1002)
		{
			GameCanvas.releaseKey();
			paused = true;
			PauseMenu.screen = 5;
			PauseMenu.active = true;
			Hud.hide();
			return;
		}
		switch (state)
		{
			case 0:
				if (!GameCanvas.loading) setScene((byte) 7, false);
				break;
			case 7:
				Menu.tick();
				break;
			case 5:
				LevelScreen.tick();
				break;
			case 1:
				// While the carrier holds the player it sets the camera's target height itself.
				Camera.follow(Player.entity.x + Camera.lookAhead * Player.entity.direction, Player.active ? Camera.targetY : Player.entity.y);
				MapRenderer.updateBackground();
				Camera.update();
				Entity.updateAll();
				Effects.update();
				Hud.ticks++;
				break;
			case 8:
				if (Transition.state == 2)
				{
					int next = pageEnd();
					if (pendingIndex < next - 1) pendingIndex = Math.min(pendingIndex + 2, next - 1);
					else if (GameCanvas.currentKey == 56 && next < Transition.titleText.length()) pendingIndex = next + 1;
				}
				Transition.update();
				if (Transition.state == 0 && state == 8) setScene(previousState, false);
				break;
		}
	}
	
	/**
	 * The start of the banner page after the one that holds pendingIndex, or the text length on
	 * the last page.
	 */
	private static int pageEnd()
	{
		for (int i = 1; i < thresholds.length && thresholds[i] != 0; i++)
		{
			if (thresholds[i] > pendingIndex) return thresholds[i];
		}
		return Transition.titleText.length();
	}
	
	public static final void paint(Graphics g)
	{
		paintState(g, state);
		if (PauseMenu.active) PauseMenu.paint(g);
	}
	
	private static void paintState(Graphics g, int s)
	{
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		g.setColor(0x203048);
		g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		switch (s)
		{
			case 0:
				if (GameCanvas.loading) drawText("Loading...", 8, GameCanvas.halfHeight, 0, 21, g);
				break;
			case 7:
				Menu.paint(g);
				break;
			case 5:
				LevelScreen.paint(g);
				break;
			case 1:
				MapRenderer.draw(g);
				Entity.drawAll(g);
				Effects.paint(g);
				Hud.draw(g);
				break;
			case 8:
				paintState(g, previousState);
				Transition.paint(g);
				break;
		}
	}
	
	/**
	 * Draws one line of text with its top left corner at x, y. Font 0 is text, 1 digits.
	 */
	public static final void drawText(String text, int x, int y, int font, int style, Graphics g)
	{
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		g.setFont(fonts[font]);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Lays out the first limit characters of text in word-wrapped lines, margin pixels in from
	 * each side of the box at x, y of the given width, lineHeight apart, and in pages of as many
	 * lines as the box height holds. It keeps the page starts in thresholds and draws the page
	 * that holds upTo, up to and including the character at upTo.
	 */
	public static final void drawText(String text, int margin, int lineHeight, int font, int style, Graphics g, int x, int y, int width, int height, int limit, int upTo)
	{
		Font f = fonts[font];
		int length = Math.min(text.length(), limit);
		int rows = Math.max(1, height / lineHeight);
		int[] lineStart = new int[length + 1];
		int lines = 0;
		for (int start = 0; start < length; lines++)
		{
			lineStart[lines] = start;
			int end = start;
			int cut = -1;
			while (end < length && f.substringWidth(text, start, end + 1 - start) <= width - 2 * margin)
			{
				if (text.charAt(end) == ' ') cut = end;
				end++;
			}
			if (end < length && cut > start) end = cut + 1;
			start = Math.max(end, start + 1);
		}
		lineStart[lines] = length;
		int page = 0;
		for (int i = 0; i < thresholds.length; i++)
		{
			thresholds[i] = i * rows < lines ? lineStart[i * rows] : 0;
			if (i > 0 && thresholds[i] != 0 && thresholds[i] <= upTo) page = i;
		}
		int pageLast = (page + 1) * rows < lines ? lineStart[(page + 1) * rows] - 1 : length - 1;
		hintHidden = !(upTo >= pageLast && (page + 1) * rows < lines);
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		g.setFont(f);
		g.setColor(0xFFFFFF);
		for (int line = page * rows; line < lines && line < (page + 1) * rows && lineStart[line] <= upTo; line++)
		{
			int end = Math.min(lineStart[line + 1], upTo + 1);
			g.drawString(text.substring(lineStart[line], end).trim(), x + margin, y + (line - page * rows) * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * A panel box from x to canvasWidth - x, from y down h pixels.
	 */
	public static final void drawPanel(Graphics g, int x, int y, int h)
	{
		int w = GameCanvas.canvasWidth - 2 * x;
		if (w <= 0 || h <= 0) return;
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		g.setColor(0x183060);
		g.fillRect(x, y, w, h);
		g.setColor(0xF0F0FF);
		g.drawRect(x, y, w - 1, h - 1);
	}
	
	public static final int mulFixed(int a, int b)
	{
		return a * b >> 8;
	}
	
	public static final int divFixed(int a, int b)
	{
		return (a << 8) / b;
	}
	
	public static final int fixedMod(int a, int b)
	{
		return a % b;
	}
	
	public static final int clamp(int v, int lo, int hi)
	{
		return v < lo ? lo : v > hi ? hi : v;
	}
	
	/**
	 * True when the box x, y, w, h meets the box x2, y2, w2, h2.
	 */
	public static final boolean checkOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2)
	{
		return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
	}
	
	/**
	 * Scales a speed, size or position from the 176-pixel-wide base screen to the canvas.
	 */
	public static final int scaleCoordinate(int v)
	{
		return v * GameCanvas.canvasWidth / 176;
	}
	
	/**
	 * A random number from 0 to n - 1.
	 */
	public static final int randomInt(int n)
	{
		return random.nextInt(n);
	}
	
	public static final int magnitude(int v)
	{
		return v < 0 ? -v : v;
	}
	
	/**
	 * The length of dx, dy in 8.8.
	 */
	public static final int distance(int dx, int dy)
	{
		return (int) Math.sqrt((double) ((long) dx * dx + (long) dy * dy));
	}
	
	public static final int cosOf(int degrees)
	{
		return (int) (Math.cos(Math.toRadians(degrees)) * 256);
	}
	
	public static final int sinOf(int degrees)
	{
		return (int) (Math.sin(Math.toRadians(degrees)) * 256);
	}
}
