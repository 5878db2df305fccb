import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Image;

/**
 * The game's shipped data: images, texts, the per-type tables entities are set up and drawn with,
 * the animation tables and the background tables. loadGroup reads /groupN.txt: first the images
 * the group keeps loaded, then its tables (group 1 the texts, 2 the entity tables, 34 the
 * backgrounds). Numbers in those files are whitespace separated, and '#' starts a comment.
 */
public final class Level
{
	/**
	 * Images are /N.png. An image a group loaded is never freed; the others are loaded and
	 * released per entity through a use count.
	 */
	public static Image[] images = new Image[40];
	private static int[] imageUses = new int[40];
	/**
	 * Index 17 + n is the title of level n and 265 the demo-lock text.
	 */
	public static String[] texts = new String[266];
	/**
	 * Per entity type: the box (offset from the position, and size) used for probing, visibility
	 * and touching; 1 when the type is drawn; where its animations start in animFrames.
	 */
	public static byte[] typeOffsetX = new byte[126];
	public static byte[] typeOffsetY = new byte[126];
	public static byte[] typeWidth = new byte[126];
	public static byte[] typeHeight = new byte[126];
	public static byte[] typeVisible = new byte[126];
	public static short[] typeAnimBase = new short[126];
	/**
	 * animFrames maps an animation to its first frame. Per frame: the frame after it, how many
	 * updates it lasts, and its parts (sprite and offset from the position). Per sprite: its size
	 * and its top left corner in the entity's image.
	 */
	public static short[] animFrames;
	public static short[] nextFrame;
	public static short[] frameDuration;
	public static byte[] partCount;
	public static short[][] partSprite;
	public static short[][] partOffsetX;
	public static short[][] partOffsetY;
	public static byte[] partWidth;
	public static byte[] partHeight;
	public static short[] partAnchorX;
	public static short[] partAnchorY;
	/**
	 * Per background (0 to 4): its layers, each a band of the background image at layerY,
	 * layerHeight high, scrolling at layerSpeed (8.8) of the camera's speed; and its overlays,
	 * cells of the overlay image at overlayImageX/Y drawn at overlayX/Y (8.8).
	 */
	public static int[] layerCount = new int[5];
	public static int[][] layerSpeed = new int[5][];
	public static int[][] layerY = new int[5][];
	public static int[][] layerHeight = new int[5][];
	public static int[] overlayCount = new int[5];
	public static int[][] overlayX = new int[5][];
	public static int[][] overlayY = new int[5][];
	public static int[][] overlayWidth = new int[5][];
	public static int[][] overlayHeight = new int[5][];
	public static int[][] overlayImageX = new int[5][];
	public static int[][] overlayImageY = new int[5][];
	public static int[][] overlaySpeed = new int[5][];
	private static int[][] overlayStartX = new int[5][];
	public static String mapName;
	/**
	 * 0 on the world map, else the level being played.
	 */
	public static int currentLevel = 0;
	/**
	 * No level draws its background partly or hides its overlays.
	 */
	public static int partialBackgroundLevel = -1;
	public static int noOverlayLevel = -1;
	private static Reader reader;
	private static int peek;
	
	public static final void loadGroup(int group)
	{
		try
		{
			InputStream in = HappyFeet.instance.getClass().getResourceAsStream("/group" + group + ".txt");
			reader = new InputStreamReader(in, "UTF-8");
			peek = reader.read();
			for (int count = next(); count > 0; count--)
			loadImage(next());
			switch (group)
			{
				case 1:
					for (int count = next(); count > 0; count--)
					{
						int index = next();
						texts[index] = line();
					}
					break;
				case 2:
					for (int count = next(); count > 0; count--)
					{
						int type = next();
						typeOffsetX[type] = (byte) next();
						typeOffsetY[type] = (byte) next();
						typeWidth[type] = (byte) next();
						typeHeight[type] = (byte) next();
						typeVisible[type] = (byte) next();
						typeAnimBase[type] = (short) next();
					}
					animFrames = new short[next()];
					for (int i = 0; i < animFrames.length; i++)
					animFrames[i] = (short) next();
					int frames = next();
					nextFrame = new short[frames];
					frameDuration = new short[frames];
					partCount = new byte[frames];
					partSprite = new short[frames][];
					partOffsetX = new short[frames][];
					partOffsetY = new short[frames][];
					for (int frame = 0; frame < frames; frame++)
					{
						nextFrame[frame] = (short) next();
						frameDuration[frame] = (short) next();
						partCount[frame] = (byte) next();
						partSprite[frame] = new short[partCount[frame]];
						partOffsetX[frame] = new short[partCount[frame]];
						partOffsetY[frame] = new short[partCount[frame]];
						for (int part = 0; part < partCount[frame]; part++)
						{
							partSprite[frame][part] = (short) next();
							partOffsetX[frame][part] = (short) next();
							partOffsetY[frame][part] = (short) next();
						}
					}
					int sprites = next();
					partWidth = new byte[sprites];
					partHeight = new byte[sprites];
					partAnchorX = new short[sprites];
					partAnchorY = new short[sprites];
					for (int sprite = 0; sprite < sprites; sprite++)
					{
						partWidth[sprite] = (byte) next();
						partHeight[sprite] = (byte) next();
						partAnchorX[sprite] = (short) next();
						partAnchorY[sprite] = (short) next();
					}
					break;
				case 34:
					for (int background = 0; background < 5; background++)
					{
						int layers = layerCount[background] = next();
						layerSpeed[background] = new int[layers];
						layerY[background] = new int[layers];
						layerHeight[background] = new int[layers];
						for (int layer = 0; layer < layers; layer++)
						{
							layerSpeed[background][layer] = next();
							layerY[background][layer] = next();
							layerHeight[background][layer] = next();
						}
						int overlays = overlayCount[background] = next();
						overlayX[background] = new int[overlays];
						overlayStartX[background] = new int[overlays];
						overlayY[background] = new int[overlays];
						overlayWidth[background] = new int[overlays];
						overlayHeight[background] = new int[overlays];
						overlayImageX[background] = new int[overlays];
						overlayImageY[background] = new int[overlays];
						overlaySpeed[background] = new int[overlays];
						for (int overlay = 0; overlay < overlays; overlay++)
						{
							overlayStartX[background][overlay] = next() << 8;
							overlayY[background][overlay] = next() << 8;
							overlayWidth[background][overlay] = next();
							overlayHeight[background][overlay] = next();
							overlayImageX[background][overlay] = next();
							overlayImageY[background][overlay] = next();
							overlaySpeed[background][overlay] = next();
						}
					}
					reset();
					break;
			}
			reader.close();
		} catch (IOException exception)
		{
		}
	}
	
	/**
	 * The next number in the group file, passing over anything else and '#' comments.
	 */
	private static int next() throws IOException
	{
		while (peek != '-' && (peek < '0' || peek > '9'))
		{
			if (peek == -1) throw new IOException("end of group file");
			if (peek == '#') line();
			else peek = reader.read();
		}
		boolean negative = peek == '-';
		if (negative) peek = reader.read();
		int value = 0;
		while (peek >= '0' && peek <= '9')
		{
			value = value * 10 + peek - '0';
			peek = reader.read();
		}
		return negative ? -value : value;
	}
	
	/**
	 * The rest of the line, trimmed.
	 */
	private static String line() throws IOException
	{
		StringBuffer text = new StringBuffer();
		while (peek != '\n' && peek != -1)
		{
			text.append((char) peek);
			peek = reader.read();
		}
		peek = reader.read();
		return text.toString().trim();
	}
	
	public static final void loadImage(int index)
	{
		if (imageUses[index]++ > 0 && images[index] != null) return;
		try
		{
			images[index] = Image.createImage("/" + index + ".png");
		} catch (IOException exception)
		{
		}
	}
	
	public static final void releaseImage(int index)
	{
		if (--imageUses[index] == 0) images[index] = null;
	}
	
	/**
	 * Loads the map /name.map (level0 is the world map) and places the player at the start the
	 * map gives, with its physics set for walking.
	 */
	public static final void loadLevel(String name)
	{
		mapName = name;
		currentLevel = Integer.parseInt(name.substring(5));
		if (Player.entity == null) Player.entity = Entity.spawn((byte) 100, 0, 0, 0, 0, 0, 0);
		Entity player = Player.entity;
		try
		{
			DataInputStream in = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/" + name + ".map"));
			player.x = Game.scaleCoordinate(in.readShort() << 8);
			player.y = Game.scaleCoordinate(in.readShort() << 8);
			in.close();
		} catch (IOException exception)
		{
		}
		player.gravity = Game.scaleCoordinate(1024);
		player.maxVelX = Game.scaleCoordinate(4096);
		player.maxVelY = Game.scaleCoordinate(4096);
		Player.active = false;
		Player.blinkTimer = 0;
		MapRenderer.loadSection(0);
	}
	
	/**
	 * What a new section starts without: the platform the player stood on, and the overlays'
	 * drift.
	 */
	public static final void reset()
	{
		Player.platform = null;
		for (int background = 0; background < 5; background++)
		{
			for (int overlay = 0; overlay < overlayCount[background]; overlay++)
			overlayX[background][overlay] = overlayStartX[background][overlay];
		}
	}
}
