/*
 * Loads level 0 into a TileMap once, with the emulator running and the test MIDlet set so the
 * level data can be found. It checks the map's size, tiles and sprites, then how a copied customer
 * moves against it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {

	static TileMap map;

	@BeforeClass
	public static void loadLevelOne() {
		Emulator.start();
		GameUtils.midlet = new TestMIDlet();
		map = new TileMap();
		map.placeSprites(map.loadLevel(0));
	}

	static Sprite customerAt(int col, int row) {
		Sprite customer = map.sprites[5].copy();
		// Cells are 22 by 16, and + binds tighter than <<, so the cell centre is shifted into 1/64
		// units; column 2 gives 55 << 6 = 3520.
		customer.setPosition(col * 22 + 11 << 6, row * 16 + 8 << 6);
		return customer;
	}

	@Test
	public void levelDataGivesTheMapItsTilesAndPlacedSprites() {
		assertEquals(14, map.mapCols);
		assertEquals(20, map.mapRows);
		assertEquals(0, map.getTileId(2, 0));
		assertEquals(1, map.getTileId(0, 0));
		assertEquals(6, map.getTileId(3, 3));
		assertEquals(13, map.getTileId(6, 17));
		assertEquals(2 * 22 + 11, map.spriteLayers[1][0].x);
		assertEquals(4 * 16 + 8, map.spriteLayers[1][0].y);
		assertEquals(2, map.spriteLayers[3].length);
	}

	@Test
	public void aCustomerIsStoppedByBlockedTilesAndWalksOnThePath() {
		// at the corner of the path at column 2, row 4: blocked left and below, open to the right
		Sprite customer = customerAt(2, 4);
		customer.velX = -176;
		// moveSprite reports 2 when blocked on the left and 4 when blocked below, leaving the
		// position unchanged each time. It reports 0 when the move to the right goes through to x
		// 58.
		assertEquals(2, map.moveSprite(customer, -1, false));
		assertEquals(55, customer.x);
		customer.velX = 0;
		customer.velY = 128;
		assertEquals(4, map.moveSprite(customer, -1, false));
		assertEquals(72, customer.y);
		customer.velY = 0;
		customer.velX = 176;
		assertEquals(0, map.moveSprite(customer, -1, false));
		assertEquals(58, customer.x);
	}
}
