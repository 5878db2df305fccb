import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class MapLoadTest
{
	@Test
	public void aSectionLoadsPaddedWithItsEntitiesAndCameraLimits() throws Exception
	{
		Midlet.menu();
		Menu.selectedLevel = 3;
		// as at the game's first load, before any section has set the tile size
		MapRenderer.tileSize = 0;
		Game.setScene((byte) 1, true);
		// level 3 is 10 rows high: three rows of padding on top of each column copy its top tile
		assertEquals(13, MapRenderer.mapHeight);
		assertEquals(144, MapRenderer.mapWidth);
		for (int row = 0; row < 13; row++)
		assertEquals(24, MapRenderer.getTile(0, row));
		for (int row = 0; row < 10; row++)
		assertEquals(-1, MapRenderer.getTile(1, row));
		assertEquals(11, MapRenderer.getTile(1, 10));
		assertEquals(13, MapRenderer.getTile(1, 12));
		assertEquals(-1, MapRenderer.getTile(144, 10));
		// the entity records: the first pickup at column 13, two rows over the ground, moved down
		// by the padding; the player's start too
		boolean found = false;
		for (int i = 0; i < Entity.count; i++)
		found |= Entity.pool[i].type == 7 && Entity.pool[i].x == 208 << 8 && Entity.pool[i].y == 128 << 8;
		assertTrue(found);
		assertEquals(160 << 8, Player.entity.y);
		assertEquals(30, Player.energy);
		assertEquals(88 << 8, Camera.minX);
		assertEquals((144 * 16 - 88) << 8, Camera.maxX);
		assertEquals(104 << 8, Camera.minY);
		assertEquals(104 << 8, Camera.maxY);
		assertEquals(Camera.minX, Camera.x);
		assertEquals(16, MapRenderer.tileSize);
		assertEquals(12 * 14, MapRenderer.visibleTiles.length);
	}
	
	@Test
	public void onlyTheLoadedSectionsPaddingMovesThePlayer() throws Exception
	{
		Midlet.menu();
		// /sections.map: two sections 12 columns wide with no entities, the first 10 rows high
		// (three rows of padding), the second 13; each column one run of empty cells
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(new File(MapLoadTest.class.getResource("/MapLoadTest.class").toURI()).getParentFile(), "sections.map")));
		// start x and y; facing and the fields loadSection skips; the number of sections
		out.writeInt(0);
		out.writeInt(0);
		out.writeShort(2);
		for (int height = 10; height <= 13; height += 3)
		{
			// width, height, tileset, background, camera mode and limit, entities, data length
			out.writeShort(12);
			out.writeShort(height);
			out.writeLong(0);
			out.writeShort(0);
			out.writeShort(24);
			for (int column = 0; column < 12; column++)
			out.writeShort(height << 8 | 1);
		}
		out.close();
		Level.mapName = "sections";
		Player.entity.y = 100 << 8;
		MapRenderer.loadSection(1);
		assertTrue(MapRenderer.loaded);
		assertEquals(13, MapRenderer.mapHeight);
		assertEquals(100 << 8, Player.entity.y);
		MapRenderer.loadSection(0);
		assertEquals(13, MapRenderer.mapHeight);
		assertEquals(148 << 8, Player.entity.y);
	}
	
	@Test
	public void drawingMergesBlocksAndDrawsSingleTiles() throws Exception
	{
		Midlet.menu();
		Menu.selectedLevel = 1;
		Game.setScene((byte) 1, true);
		Midlet.paint();
		// the wall column (tile 24) is one block, the ground's top row (tile 11) blocks of at most 12
		boolean wall = false;
		for (int block = 0; block < MapRenderer.blockCount; block++)
		{
			int type = MapRenderer.blockType[block];
			wall |= type == 4 && MapRenderer.blockHeight[block] == 13 * 16 && MapRenderer.blockWidth[block] == 16;
			if (type == 0) assertTrue(MapRenderer.blockWidth[block] <= 12 * 16 && MapRenderer.blockHeight[block] == 16);
		}
		assertTrue(wall);
		// cells in blocks are not drawn one by one; the ground below its top row is
		assertEquals(-1, MapRenderer.visibleTiles[0]);
		assertEquals(13, MapRenderer.visibleTiles[1 * MapRenderer.viewRows + 11]);
		int[] pixel = new int[1];
		Midlet.paint().getRGB(pixel, 0, 1, 40, 190, 1, 1);
		assertEquals("a ground tile of tileset 1", 0x50DC64, pixel[0] & 0xFFFFFF);
	}
}
