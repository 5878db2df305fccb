/*
 * Loads one section of a tile map from a .map resource, draws it over scrolling background layers,
 * and answers point collision queries against tiles and platform entities. loadSection must
 * succeed before draw does anything, since it fills tiles, picks the tile and background images,
 * sizes visibleTiles and builds blockImage. Each frame, draw copies the on-screen cells into
 * visibleTiles, merges runs of certain tiles into blocks drawn with one clipped call each, then
 * draws the remaining single tiles. Coordinates outside draw are in 8.8 fixed point, and tiles are
 * indexed column by column as column * mapHeight + row.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{
	public static short mapHeader = 0;
	public static boolean loaded = false;
	public static short mapWidth = 0;
	public static short mapHeight = 0;
	public static int currentSection = 0;
	public static Image tileImage = null;
	/**
	 * Slope tables indexed by collision codes from getCollision; each (slopeX, slopeY) pair has a
	 * length of about 256, e.g. 181² + 181² ≈ 256², and isSolid uses -slopeX / slopeY as the
	 * surface gradient and slopeOffset as a pixel shift.
	 */
	public static byte[] slopeOffset = new byte[16];
	public static short[] slopeX = new short[16];
	public static short[] slopeY = new short[16];
	/**
	 * Tile indexes of the loaded section, column-major with mapHeight cells per column; -1 marks
	 * an empty cell, which draw skips.
	 */
	public static byte[] tiles = new byte[8192];
	public static byte tileSize = 0;
	public static int viewColumns = 0;
	public static int viewRows = 0;
	public static Image backgroundImage;
	public static Image overlayImage;
	public static int backgroundIndex;
	public static int blockCount = 0;
	/**
	 * Per-frame list of merged blocks, at most 200; positions are in screen pixels before the
	 * sub-tile scroll offset is subtracted.
	 */
	public static byte[] blockType = new byte[200];
	public static int[] blockX = new int[200];
	public static int[] blockY = new int[200];
	public static int[] blockWidth = new int[200];
	public static int[] blockHeight = new int[200];
	/**
	 * Eight block types: where each type's art starts in blockImage, its largest size in tiles,
	 * and the tile index every cell of a run must hold.
	 */
	public static int[] blockSourceX = new int[8];
	public static int[] blockSourceY = new int[8];
	public static byte[] blockMaxWidth = new byte[8];
	public static byte[] blockMaxHeight = new byte[8];
	public static byte[] blockTile = new byte[8];
	public static Image blockImage;
	/**
	 * Empty until loadSection sizes it, because viewColumns and viewRows are still 0 here; it
	 * holds the visible cells column-major with viewRows per column.
	 */
	public static byte[] visibleTiles = new byte[viewColumns * viewRows];
	/**
	 * Horizontal scroll of each background layer in fixed point, kept within one screen width
	 * either side of 0.
	 */
	public static int[] layerOffset = new int[10];
	
	static
	{
		slopeOffset[0] = 0;
		slopeX[0] = 0;
		slopeY[0] = -256;
		slopeOffset[1] = 0;
		slopeX[1] = 256;
		slopeY[1] = 0;
		slopeOffset[2] = 0;
		slopeX[2] = 228;
		slopeY[2] = -114;
		slopeOffset[3] = -16;
		slopeX[3] = 228;
		slopeY[3] = -114;
		slopeOffset[4] = 0;
		slopeX[4] = 181;
		slopeY[4] = -181;
		slopeOffset[5] = 0;
		slopeX[5] = 114;
		slopeY[5] = -228;
		slopeOffset[6] = 8;
		slopeX[6] = 114;
		slopeY[6] = -228;
		slopeOffset[7] = 8;
		slopeX[7] = -114;
		slopeY[7] = -228;
		slopeOffset[8] = 16;
		slopeX[8] = -114;
		slopeY[8] = -228;
		slopeOffset[9] = 16;
		slopeX[9] = -181;
		slopeY[9] = -181;
		slopeOffset[10] = 32;
		slopeX[10] = -228;
		slopeY[10] = -114;
		slopeOffset[11] = 16;
		slopeX[11] = -228;
		slopeY[11] = -114;
		slopeOffset[12] = 0;
		slopeX[12] = -256;
		slopeY[12] = 0;
		slopeOffset[13] = 0;
		slopeX[13] = -181;
		slopeY[13] = 181;
		slopeOffset[14] = 0;
		slopeX[14] = 0;
		slopeY[14] = 256;
		slopeOffset[15] = 0;
		slopeX[15] = 181;
		slopeY[15] = 181;
		blockImage = Image.createImage(256, 208);
		blockSourceX[0] = 64;
		blockSourceY[0] = 0;
		blockMaxWidth[0] = 12;
		blockMaxHeight[0] = 1;
		blockTile[0] = 11;
		blockSourceX[1] = 64;
		blockSourceY[1] = 16;
		blockMaxWidth[1] = 12;
		blockMaxHeight[1] = 1;
		blockTile[1] = 43;
		blockSourceX[2] = 64;
		blockSourceY[2] = 32;
		blockMaxWidth[2] = 12;
		blockMaxHeight[2] = 1;
		blockTile[2] = 36;
		blockSourceX[3] = 64;
		blockSourceY[3] = 48;
		blockMaxWidth[3] = 12;
		blockMaxHeight[3] = 10;
		blockTile[3] = 48;
		blockSourceX[4] = 0;
		blockSourceY[4] = 0;
		blockMaxWidth[4] = 1;
		blockMaxHeight[4] = 13;
		blockTile[4] = 24;
		blockSourceX[5] = 16;
		blockSourceY[5] = 0;
		blockMaxWidth[5] = 1;
		blockMaxHeight[5] = 13;
		blockTile[5] = 34;
		blockSourceX[6] = 32;
		blockSourceY[6] = 0;
		blockMaxWidth[6] = 1;
		blockMaxHeight[6] = 13;
		blockTile[6] = 42;
		blockSourceX[7] = 48;
		blockSourceY[7] = 0;
		blockMaxWidth[7] = 1;
		blockMaxHeight[7] = 13;
		blockTile[7] = 39;
	}
	
	public static final void updateBackground()
	{
		// Layers move by the camera's step since the last frame, clamped to Camera.maxStep in
		// either direction.
		int delta = Camera.x - Camera.previousX;
		int sign = delta < 0 ? -1 : 1;
		if (Math.abs(delta) > Camera.maxStep) delta = Camera.maxStep * sign;
		for (int layer = 0; layer < Level.layerCount[backgroundIndex]; layer++)
		{
			layerOffset[layer] += Game.mulFixed(delta, Level.layerSpeed[backgroundIndex][layer]);
			// Wraps by one screen width, e.g. an offset of -46000 becomes -46000 + 45056 = -944.
			if (layerOffset[layer] < -GameCanvas.widthFixed) layerOffset[layer] += GameCanvas.widthFixed;
			if (layerOffset[layer] > GameCanvas.widthFixed) layerOffset[layer] -= GameCanvas.widthFixed;
		}
		for (int overlay = 0; overlay < Level.overlayCount[backgroundIndex]; overlay++)
		{
			Level.overlayX[backgroundIndex][overlay] += Game.mulFixed(delta, Level.overlaySpeed[backgroundIndex][overlay]);
			// An overlay that leaves the screen re-enters on the other side: past the left edge it
			// is placed at the right edge, past the right edge it is placed just left of the
			// screen.
			if ((Level.overlayX[backgroundIndex][overlay] >> 8) + Level.overlayWidth[backgroundIndex][overlay] < 0) Level.overlayX[backgroundIndex][overlay] = GameCanvas.widthFixed;
			if (Level.overlayX[backgroundIndex][overlay] > GameCanvas.widthFixed)
			{
				Level.overlayX[backgroundIndex][overlay] = 0 - (Level.overlayWidth[backgroundIndex][overlay] << 8);
			}
		}
	}
	
	public static final void draw(Graphics g)
	{
		if (!loaded) return;
		// The background is drawn only in these states; in the level given by
		// Level.partialBackgroundLevel it is further limited to the listed state and HUD
		// combinations.
		if (Game.state == 5 || Game.state == 7 || Game.state == 1 || Game.state == 3 || Level.currentLevel != Level.partialBackgroundLevel || Level.currentLevel == Level.partialBackgroundLevel && (Hud.mode == 0 && Game.state == 4 && Game.subState != 10 || Game.state == 2 || Game.state == 8 && Game.subState == 2))
		{
			for (int layer = 0; layer < Level.layerCount[backgroundIndex]; layer++)
			{
				g.setClip(0, Level.layerY[backgroundIndex][layer], GameCanvas.canvasWidth, Level.layerHeight[backgroundIndex][layer]);
				// Each layer is drawn twice, the second copy one screen width to the other side,
				// so the wrapped strip has no gap: an offset of -40 px gives copies at -40 and
				// 136.
				g.drawImage(backgroundImage, layerOffset[layer] >> 8, 0, 0);
				g.drawImage(backgroundImage, layerOffset[layer] + (layerOffset[layer] < 0 ? GameCanvas.widthFixed : -GameCanvas.widthFixed) >> 8, 0, 0);
			}
			if (Level.currentLevel != Level.noOverlayLevel || Game.state != 4) for (int overlay = 0; overlay < Level.overlayCount[backgroundIndex]; overlay++)
			{
				g.setClip(Level.overlayX[backgroundIndex][overlay] >> 8, Level.overlayY[backgroundIndex][overlay] >> 8, Level.overlayWidth[backgroundIndex][overlay], Level.overlayHeight[backgroundIndex][overlay]);
				g.drawImage(overlayImage, (Level.overlayX[backgroundIndex][overlay] >> 8) - Level.overlayImageX[backgroundIndex][overlay], (Level.overlayY[backgroundIndex][overlay] >> 8) - Level.overlayImageY[backgroundIndex][overlay], 0);
			}
		}
		// Top-left corner of the view in pixels (the subtraction binds before the shift); offsetX
		// and offsetY are how far that corner sits inside its tile.
		int left = Camera.x - GameCanvas.halfWidthFixed >> 8;
		int top = Camera.y - GameCanvas.halfHeightFixed >> 8;
		int offsetX = left % tileSize;
		int offsetY = top % tileSize;
		int firstColumn = left / tileSize;
		int firstRow = top / tileSize;
		for (int column = 0; column < viewColumns; column++)
		{
			// index starts one before the column's first visible row because it is incremented
			// before each read.
			int index = (column + firstColumn) * mapHeight + firstRow - 1;
			for (int row = 0; row < viewRows; row++)
			{
				index++;
				visibleTiles[column * viewRows + row] = tiles[index];
			}
		}
		// Blocks are rebuilt every frame; findBlock is tried for all 8 types at each cell, and
		// cells already covered are set to -1, so they can neither start nor join another block.
		blockCount = 0;
		for (int column = 0; column < viewColumns; column++)
		{
			for (int row = 0; row < viewRows; row++)
			for (int type = 0; type < 8; type++)
			findBlock(type, column, row);
		}
		for (int block = 0; block < blockCount; block++)
		{
			int drawX = blockX[block] - offsetX;
			int drawY = blockY[block] - offsetY;
			g.setClip(drawX, drawY, blockWidth[block], blockHeight[block]);
			g.drawImage(blockImage, drawX - blockSourceX[blockType[block]], drawY - blockSourceY[blockType[block]], 0);
		}
		// Clipping to one cell width and shifting the tile strip left by tile * tileSize shows
		// only that tile, e.g. tile 3 at 16 px shifts the strip 48 px.
		int index = -1;
		for (int column = 0; column < viewColumns; column++)
		{
			int drawX = column * tileSize - offsetX;
			g.setClip(drawX, 0, tileSize, GameCanvas.canvasHeight);
			for (int row = 0; row < viewRows; row++)
			{
				index++;
				if (visibleTiles[index] >= 0) g.drawImage(tileImage, drawX - visibleTiles[index] * tileSize, row * tileSize - offsetY, 0);
			}
		}
	}
	
	private static void addBlock(int type, int column, int row, byte width, byte height)
	{
		// A 1 by 1 match is left for the per-tile pass, so only runs of two or more cells become
		// blocks.
		if (width <= 1 && height <= 1) return;
		int block = blockCount;
		// tiles covered by the block are not drawn one by one
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			visibleTiles[(column + x) * viewRows + (row + y)] = -1;
		}
		blockType[block] = (byte) type;
		blockX[block] = column * tileSize;
		blockY[block] = row * tileSize;
		blockWidth[block] = width * tileSize;
		blockHeight[block] = height * tileSize;
		blockCount++;
	}
	
	private static void findBlock(int type, int column, int row)
	{
		byte width = 0;
		byte height = 0;
		// Counts matching cells downwards from (column, row) up to the type's maximum height, then
		// widens one column at a time while every cell of that height matches, up to the maximum
		// width. E.g. type 0 (tile 11, at most 12 by 1) over five tile-11 cells in a row gives a 5
		// by 1 block, 80 px wide at 16 px tiles.
		for (int y = 0; y < blockMaxHeight[type] && row + y < viewRows && visibleTiles[column * viewRows + row + y] == blockTile[type]; y++)
		height++;
		if (height == 0) return;
		for (int x = 0; x < blockMaxWidth[type] && column + x < viewColumns; x++)
		{
			for (int y = 0; y < height; y++)
			if (visibleTiles[(column + x) * viewRows + row + y] != blockTile[type])
			{
				// The first column that breaks the match ends the block at the width reached so
				// far.
				addBlock(type, column, row, width, height);
				return;
			}
			width++;
		}
		addBlock(type, column, row, width, height);
	}
	
	private static void buildBlockImage()
	{
		// Fills blockImage with 16-pixel cells copied from tileImage: the clip picks the
		// destination cell, and the source x is the destination x minus the draw x. E.g. at x 64
		// the draw at 64 - 176 shows strip pixel 176, and every later cell in that row shows the
		// same spot, so the row repeats one tile. The first two loops fill the columns at x 0 to
		// 48, where types 4 to 7 read their art, repeating every 48 px down the 208 px height; the
		// later loops fill the rows from x 64 that types 0 to 3 read.
		Graphics g = blockImage.getGraphics();
		for (int y = 0; y < 208; y += 48)
		{
			g.setClip(0, 0 + y, 16, 16);
			g.drawImage(tileImage, -384, 0 + y, 0);
			g.setClip(0, 16 + y, 16, 16);
			g.drawImage(tileImage, -400, 16 + y, 0);
			g.setClip(0, 32 + y, 16, 16);
			g.drawImage(tileImage, -416, 32 + y, 0);
			g.setClip(16, 0 + y, 16, 16);
			g.drawImage(tileImage, -496, 0 + y, 0);
			g.setClip(16, 16 + y, 16, 16);
			g.drawImage(tileImage, -512, 16 + y, 0);
			g.setClip(16, 32 + y, 16, 16);
			g.drawImage(tileImage, -528, 32 + y, 0);
		}
		for (int y = 0; y < 208; y += 48)
		{
			g.setClip(32, 0 + y, 16, 16);
			g.drawImage(tileImage, -640, 0 + y, 0);
			g.setClip(32, 16 + y, 16, 16);
			g.drawImage(tileImage, -640, 16 + y, 0);
			g.setClip(32, 32 + y, 16, 16);
			g.drawImage(tileImage, -640, 32 + y, 0);
			g.setClip(48, 0 + y, 16, 16);
			g.drawImage(tileImage, -576, 0 + y, 0);
			g.setClip(48, 16 + y, 16, 16);
			g.drawImage(tileImage, -576, 16 + y, 0);
			g.setClip(48, 32 + y, 16, 16);
			g.drawImage(tileImage, -576, 32 + y, 0);
		}
		for (int x = 0; x < 192; x += 16)
		{
			g.setClip(64 + x, 0, 16, 16);
			g.drawImage(tileImage, 64 + x - 176, 0, 0);
		}
		for (int x = 0; x < 192; x += 32)
		{
			g.setClip(64 + x + 0, 16, 16, 16);
			g.drawImage(tileImage, 64 + x + 0 - 688, 16, 0);
			g.setClip(64 + x + 16, 16, 16, 16);
			g.drawImage(tileImage, 64 + x + 16 - 688, 16, 0);
		}
		for (int x = 0; x < 192; x += 32)
		{
			g.setClip(64 + x + 0, 32, 16, 16);
			g.drawImage(tileImage, 64 + x + 0 - 576, 32, 0);
			g.setClip(64 + x + 16, 32, 16, 16);
			g.drawImage(tileImage, 64 + x + 16 - 576, 32, 0);
		}
		for (int x = 0; x < 192; x += 16)
		for (int y = 0; y < 160; y += 16)
		{
			g.setClip(64 + x, 48 + y, 16, 16);
			g.drawImage(tileImage, 64 + x - 736, 48 + y, 0);
		}
	}
	
	public static final void loadSection(int section)
	{
		// loaded stays false until the very end, so draw shows nothing while this runs or after it
		// fails.
		loaded = false;
		// Every cell starts empty, so a section smaller than 8192 cells leaves the rest at -1.
		for (int index = 0; index < 8192; index++)
		tiles[index] = -1;
		Entity.removeInactive();
		Level.reset();
		System.gc();
		short tileset = 0;
		short backgroundSet = 0;
		DataInputStream dataInputStream = null;
		try
		{
			dataInputStream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/" + Level.mapName + ".map"));
			// Header: two skipped shorts, a facing byte (4 gives direction -1, anything else 1), a
			// skipped byte and short, then the section count.
			dataInputStream.readShort();
			dataInputStream.readShort();
			Player.entity.direction = (dataInputStream.readByte() == 4) ? (byte) -1 : (byte) 1;
			dataInputStream.readByte();
			dataInputStream.readShort();
			short sectionCount = dataInputStream.readShort();
			// Sections are stored back to back, so each section before the requested one is
			// decoded too; each overwrites tiles from position 0, and its entities are read but
			// not spawned.
			for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++)
			{
				mapWidth = dataInputStream.readShort();
				mapHeight = dataInputStream.readShort();
				tileset = dataInputStream.readShort();
				backgroundSet = dataInputStream.readShort();
				// An unknown tileset value keeps the previous tileImage and tileSize.
				switch (tileset)
				{
					case 0:
						tileImage = Level.images[30];
						tileSize = 16;
						break;
					case 1:
						tileImage = Level.images[31];
						tileSize = 16;
						break;
					case 2:
						tileImage = Level.images[32];
						tileSize = 16;
						break;
					case 3:
						tileImage = Level.images[33];
						tileSize = 34;
				}
				Camera.mapMode = (byte) dataInputStream.readShort();
				Camera.mapLimit = dataInputStream.readShort() << 8;
				short entityCount = dataInputStream.readShort();
				int heightDelta = 0;
				int row = 0;
				// A section with fewer rows than fit on screen is padded: at 16 px tiles 208 / 16
				// = 13 rows, so a 10-row map gets heightDelta 3 and everything moves down 3 * 16 =
				// 48 px.
				if (mapHeight < GameCanvas.canvasHeight / tileSize)
				{
					heightDelta = GameCanvas.canvasHeight / tileSize - mapHeight;
					System.out.println("height delta: " + heightDelta);
				}
				// Multiplication binds before the shift, so 48 px becomes 12288 in fixed point.
				if (sectionIndex == section) Player.entity.y += heightDelta * tileSize << 8;
				int position = 0;
				short dataLength = dataInputStream.readShort();
				// run-length encoded tiles, column by column
				for (int read = 0; read < dataLength; read += 2)
				{
					// Each run is two bytes: a count read as signed and brought into 0..255 (e.g.
					// -1 becomes 255), and a tile stored 2 higher than its index, so a stored 1
					// becomes the empty marker -1.
					int runLength = dataInputStream.readByte();
					byte tile = (byte) (dataInputStream.readByte() - 2);
					if (runLength < 0) runLength = 256 + runLength;
					for (int step = 0; step < runLength; step++)
					{
						// row counts cells of the current column across runs; a run may cross into
						// the next column, and row goes back to 0 when a column is full.
						if (row == mapHeight) row = 0;
						// pad the top of each column when the map is lower than the screen
						if (row == 0) for (int pad = 0; pad < heightDelta; pad++)
						{
							// Pad cells repeat the tile of the run that reaches row 0 and advance
							// position, so the column's real cells land below them.
							tiles[position + step] = tile;
							position++;
						}
						tiles[position + step] = tile;
						row++;
					}
					// position has already moved past any padding, so adding the run length puts
					// it after this run.
					position += runLength;
				}
				// From here on mapHeight includes the padding, which draw, getTile and the camera
				// bounds below use.
				mapHeight += heightDelta;
				for (int entityIndex = 0; entityIndex < entityCount; entityIndex++)
				{
					byte type = dataInputStream.readByte();
					short entityX = dataInputStream.readShort();
					// Entity y moves down by the same padding in pixels; types 5 and 2 also get it
					// added to their row value.
					short entityY = (short) (dataInputStream.readShort() + heightDelta * tileSize);
					byte option = dataInputStream.readByte();
					byte variant = dataInputStream.readByte();
					short value = dataInputStream.readShort();
					int targetRow = dataInputStream.readShort();
					if (sectionIndex == section)
					{
						if (type == 5) targetRow += heightDelta;
						if (type == 2) targetRow += heightDelta;
						// Positions are converted to 8.8 fixed point and passed through
						// Game.scaleCoordinate before spawning.
						Entity.spawn(type, Game.scaleCoordinate(entityX << 8), Game.scaleCoordinate(entityY << 8), option, variant, value, targetRow);
					}
				}
				// Reading stops after the requested section; a section number past the count
				// leaves the last section in tiles with no entities spawned.
				if (sectionIndex == section) break;
			}
		} catch (Exception exception)
		{
			// a map that cannot be read is not shown as loaded
			return;
		} finally
		{
			// close runs even after a failure, and its own errors are ignored.
			try
			{
				dataInputStream.close();
			} catch (Exception exception)
			{
			}
		}
		// The extra column and row cover partly visible cells at a nonzero scroll offset: at 16 px
		// tiles (176 + 15) / 16 + 1 = 12 columns and (208 + 15) / 16 + 1 = 14 rows; at 34 px, 7
		// columns and 8 rows.
		viewColumns = (GameCanvas.canvasWidth + tileSize - 1) / tileSize + 1;
		viewRows = (GameCanvas.canvasHeight + tileSize - 1) / tileSize + 1;
		visibleTiles = new byte[viewColumns * viewRows];
		// blockImage is rebuilt only after tileImage is chosen, because it copies from it.
		buildBlockImage();
		// An unknown backgroundSet value keeps the previous images and backgroundIndex.
		switch (backgroundSet)
		{
			case 0:
				backgroundImage = Level.images[7];
				overlayImage = Level.images[8];
				backgroundIndex = 2;
				break;
			case 1:
				backgroundImage = Level.images[9];
				overlayImage = Level.images[8];
				backgroundIndex = 0;
				break;
			case 2:
				backgroundImage = Level.images[11];
				overlayImage = Level.images[12];
				backgroundIndex = 4;
				break;
			case 3:
				backgroundImage = Level.images[7];
				overlayImage = Level.images[8];
				backgroundIndex = 1;
				break;
			case 4:
				backgroundImage = Level.images[7];
				overlayImage = Level.images[8];
				backgroundIndex = 3;
		}
		for (int layer = 0; layer < 10; layer++)
		layerOffset[layer] = 0;
		Effects.clear();
		// The camera centre stays at least half a screen from each map edge, e.g. 100 columns of
		// 16 px give maxX = (1600 - 88) << 8.
		Camera.minX = GameCanvas.halfWidth << 8;
		Camera.minY = GameCanvas.halfHeight << 8;
		Camera.maxX = -GameCanvas.halfWidth + mapWidth * tileSize << 8;
		Camera.maxY = -GameCanvas.halfHeight + mapHeight * tileSize << 8;
		// The camera starts on the player, and the player is reset to 30 energy, motionless, with
		// an animation chosen by its facing.
		Camera.x = Player.entity.x;
		Camera.y = Player.entity.y;
		Camera.snapTo(Player.entity.x, Player.entity.y);
		Player.energy = 30;
		Player.setState(0);
		Player.setAnimation(Player.entity.direction == -1 ? 5 : 0);
		Player.entity.velX = 0;
		Player.entity.velY = 0;
		Player.entity.accelX = 0;
		Player.entity.accelY = 0;
		currentSection = section;
		loaded = true;
	}
	
	public static final void changeLevel(String name)
	{
		// Marks the map unloaded, so draw stops until loadSection completes again, then hands
		// loading to Level.
		loaded = false;
		Hud.reset();
		Level.loadLevel(name);
	}
	
	public static final int getTile(int column, int row)
	{
		// Column-major lookup; only the flat index is range-checked, and anything outside the map
		// array gives -1, the same value as an empty cell.
		int index = column * mapHeight + row;
		if (index >= 0 && index < mapWidth * mapHeight) return tiles[index];
		return -1;
	}
	
	public static final int getCollision(int x, int y)
	{
		// Platform entities of type 1 are checked before tiles: a point inside one counts as solid
		// (0), except in state 6, where it gives -1 without looking at tiles. Touching one also
		// moves it from state 1 to 3 with a timer worked out from its bounds, or from state 2 to 5
		// with a timer of 15, and records it as Player.platform.
		for (int index = 0; index < Entity.count; index++)
		{
			Entity entity = Entity.pool[index];
			// The query point is a 1 by 1 pixel box, and the platform's box sits 8 px below the
			// type's offsets.
			if (entity.type == 1 && Game.checkOverlap(x >> 8, y >> 8, 1, 1, (entity.x >> 8) + Level.typeOffsetX[entity.type], (entity.y >> 8) + Level.typeOffsetY[entity.type] + 8, Level.typeWidth[entity.type], Level.typeHeight[entity.type]))
			{
				switch (entity.type)
				{
					case 1:
						switch (entity.state)
						{
							case 1:
								entity.timer = (entity.bounds[0] * tileSize - entity.bounds[2] * tileSize) / entity.bounds[1];
								entity.state = 3;
								break;
							case 2:
								entity.state = 5;
								entity.timer = 15;
								break;
							case 6:
								return -1;
						}
						if (Player.state == 4) Player.setState(1);
						Player.platform = entity;
						return 0;
				}
			}
		}
		// Otherwise the tile under the point picks the code: 0 and 1 are solid, 12 is also treated
		// as solid by isSolid, codes 2 to 11 and 13 to 15 index the slope tables, and -1 means
		// nothing to collide with.
		int tile = getTile((x >> 8) / tileSize, (y >> 8) / tileSize);
		if (tile >= 10 && tile <= 14) return 0;
		if (tile >= 20 && tile <= 22) return 0;
		if (tile >= 15 && tile <= 19) return 0;
		if (tile == 38) return 0;
		if (tile == 71 || tile == 72) return 0;
		if (tile == 0 || tile == 49) return 2;
		if (tile == 1 || tile == 50) return 3;
		if (tile == 2 || tile == 53) return 4;
		if (tile == 3 || tile == 54) return 5;
		if (tile == 4 || tile == 55) return 6;
		if (tile == 5 || tile == 56) return 8;
		if (tile == 6 || tile == 57) return 7;
		if (tile == 7 || tile == 68) return 9;
		if (tile == 8 || tile == 69) return 10;
		if (tile == 9 || tile == 70) return 11;
		if (tile >= 23 && tile <= 26) return 1;
		if (tile >= 32 && tile <= 35) return 12;
		if (tile == 28) return 13;
		if (tile == 31) return 15;
		if (tile == 27) return 14;
		if (tile >= 29 && tile <= 30) return 14;
		return -1;
	}
	
	public static final boolean isSolid(int x, int y)
	{
		// Codes 0, 1 and 12 are solid outright, which also keeps slope entries 1 and 12, whose
		// slopeY is 0, out of the division. Other codes compare y with a surface built from three
		// parts: y rounded down to a multiple of 4096 (16 px in fixed point), the gradient -slopeX
		// / slopeY times x's offset inside the tile via Game.divFixed and Game.mulFixed, and
		// slopeOffset pixels. Entries 2 and 3 give a gradient of about 2, entry 4 about 1.
		int collision = getCollision(x, y);
		if (collision == -1) return false;
		if (collision == 0) return true;
		if (collision == 1) return true;
		if (collision == 12) return true;
		// compare against the slope surface height inside the tile
		if (y >= (y >> 12 << 12) + Game.mulFixed(Game.divFixed(-slopeX[collision], slopeY[collision]), Game.fixedMod(x, tileSize << 8)) + (slopeOffset[collision] << 8)) return true;
		return false;
	}
}
