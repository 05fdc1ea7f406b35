/*
 * Plays level 1 of one running game through JUnit tests that run in name order, a_ to i_, each
 * picking up the screen, coins and map that the test before it left. The class setup starts the
 * game, begins a new one and keeps its play screen and tile map in static fields. The helpers
 * state, coins and slots read the play screen's fields by name, and moveTo steers the cursor with
 * arrow presses. Tests that force a value with setField, or write into the owned array, set it
 * back before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 1 as a player goes through it, job by job, in one running game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	static GameCanvas play;
	static TileMap level;

	@BeforeClass
	public static void startLevelOne() {
		Game.start();
		Game.newGame();
		play = Game.playLevel();
		level = (TileMap) Game.field(play, "level");
	}

	static int state() {
		return Game.number(play, "state");
	}

	static int coins() {
		return Game.number(play, "coins");
	}

	static int[][] slots() {
		return (int[][]) Game.field(play, "slots");
	}

	// moves the cursor to a cell of the map
	static void moveTo(int col, int row) {
		// Steering needs state 1, where arrows move the cursor; in other states they change the
		// screen, as later tests show. Columns are stepped first, then rows, and the position is
		// read again after every press.
		assertEquals(1, state());
		while (Game.number(play, "playerCol") != col) {
			Game.press(Game.number(play, "playerCol") < col ? Game.RIGHT : Game.LEFT);
		}
		while (Game.number(play, "playerRow") != row) {
			Game.press(Game.number(play, "playerRow") < row ? Game.DOWN : Game.UP);
		}
	}

	@Test
	public void a_introThenCustomersAndTheTutorialOnSchedule() {
		// A new game opens in state 0 with 10000 coins and a target of 10100; FIRE takes it to
		// state 1.
		assertEquals(0, state());
		assertEquals(10000, coins());
		assertEquals(10100, Game.number(play, "targetScore"));
		Game.press(Game.FIRE);
		assertEquals(1, state());
		Game.waitFor("the first customer and the tutorial", new Game.Condition() {
			public boolean holds() {
				return Game.field(play, "dialog") != null;
			}
		});
		// By the time the dialog shows, there is one sprite in each of layers 5 and 6, and elapsed
		// has reached at least 4 * 15 = 60.
		assertEquals(1, level.spriteLayers[5].length);
		assertEquals(1, level.spriteLayers[6].length);
		assertTrue(Game.number(play, "elapsed") >= 4 * 15);
		// The dialog gets 16 frames before FIRE closes it; the customer wait in g_ dismisses
		// dialogs the same way.
		Game.frames(16);
		Game.press(Game.FIRE);
		assertNull(Game.field(play, "dialog"));
	}

	@Test
	public void b_speedKeysStopAndRestartTime() {
		// After two presses of KEY_1 the selection is 0, and elapsed holds still over 5 frames;
		// KEY_3 selects 1.
		Game.press(Game.KEY_1);
		Game.press(Game.KEY_1);
		assertEquals(0, Game.number(play, "selection"));
		int elapsed = Game.number(play, "elapsed");
		Game.frames(5);
		assertEquals(elapsed, Game.number(play, "elapsed"));
		Game.press(Game.KEY_3);
		assertEquals(1, Game.number(play, "selection"));
		Game.press(Game.KEY_1);
	}

	@Test
	public void c_stockingAShelfPlaceBuysGoodsAndPlacesTheirShelf() {
		// Cell (3, 3) holds tile 6 on this level, as TileMapTest checks; FIRE there opens state 5,
		// and FIRE again opens state 3.
		moveTo(3, 3);
		Game.press(Game.FIRE);
		assertEquals(5, state());
		Game.press(Game.FIRE);
		assertEquals(3, state());
		// shape 1 of world 0 is locked in level 1
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals("Locked", Game.field(play, "toast"));
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertEquals(4, state());
		Game.press(Game.FIRE);
		assertEquals(5, state());
		// Buying fills slot 0 with {0, 50, 0} and costs 50 * 10 = 500 coins, leaving 9500.
		assertArrayEquals(new int[] { 0, 50, 0 }, slots()[0]);
		assertEquals(10000 - 50 * 10, coins());
		Game.press(Game.FIRE);
		assertEquals(1, state());
		// Leaving with FIRE places one shelf sprite in layer 4 and sets the slot's last entry to
		// 1.
		assertEquals(1, level.spriteLayers[4].length);
		assertEquals(1, slots()[0][2]);
		// a diamond, kept to the rows below by the shelf place
		byte[] reach = new byte[25];
		// The mask is 5 by 5, row by row, with the shelf at cell 12. Of a radius-2 diamond around
		// that cell, only cells 16, 17 and 18 (row 3) and cell 22 (row 4) remain.
		reach[16] = reach[17] = reach[18] = reach[22] = 1;
		assertArrayEquals(reach, level.spriteLayers[4][0].mask);
		// taken back and placed again
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(0, level.spriteLayers[4].length);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(1, level.spriteLayers[4].length);
		// no more than the placeable shelves
		Game.setField(play, "usedCount", new Integer(3));
		moveTo(5, 3);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals("No more shelves can be placed", Game.field(play, "toast"));
		// DOWN has to bring back state 1, because the next test's moveTo asserts it.
		Game.press(Game.DOWN);
		Game.setField(play, "usedCount", new Integer(1));
	}

	@Test
	public void d_aFilledSlotSellsItsStockBackAndRefusesWithoutCoins() {
		// At (4, 3) the goods list opens; RIGHT moves itemIndex to 1, and the presses that follow
		// fill slot 1 with {3, 20, 0}.
		moveTo(4, 3);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT);
		assertEquals(1, Game.number(play, "itemIndex"));
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.LEFT);
		assertArrayEquals(new int[] { 3, 20, 0 }, slots()[1]);
		int coins = coins();
		// From state 6, a second UP sells the stock back for 12 / 2 * 20 = 120 coins and empties
		// slot 1 to {-1, 0, 0}.
		Game.press(Game.UP);
		assertEquals(6, state());
		Game.press(Game.UP);
		assertEquals(coins + 12 / 2 * 20, coins());
		assertArrayEquals(new int[] { -1, 0, 0 }, slots()[1]);
		Game.press(Game.FIRE);
		// With only 100 coins the purchase is refused; the balance is then set to its value just
		// after the sale.
		Game.setField(play, "coins", new Integer(100));
		Game.press(Game.FIRE);
		assertEquals("Not enough coins", Game.field(play, "toast"));
		Game.setField(play, "coins", new Integer(coins + 120));
		// the place left of the goods leads back to the slots
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertEquals(5, state());
		Game.press(Game.DOWN);
		assertEquals(1, state());
	}

	@Test
	public void e_unitsArePlacedOnThePathAndPickedUp() {
		moveTo(5, 4);
		// The array is fetched once, so the assertions and the writes below act on the game's live
		// counts.
		byte[] owned = (byte[]) Game.field(play, "ownedCounts");
		Game.press(Game.FIRE);
		assertEquals(7, state());
		Game.press(Game.FIRE);
		// Placing turns cell (5, 4) into tile 8 and uses up the one unit of kind 0; picking it up
		// restores tile 0 and the count.
		assertEquals(8, level.getTileId(5, 4));
		assertEquals(0, owned[0]);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(0, level.getTileId(5, 4));
		assertEquals(1, owned[0]);
		// With the count forced to 0 the place is refused, and then the count is restored.
		owned[0] = 0;
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals("No unit left", Game.field(play, "toast"));
		owned[0] = 1;
		Game.press(Game.DOWN);
		assertEquals(1, state());
		// a turn tile (10 to 12) on the path is picked up as the third kind of unit
		level.setTileType(10, 6, 4);
		moveTo(6, 4);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(0, level.getTileId(6, 4));
		assertEquals(1, owned[2]);
	}

	@Test
	public void f_listsAndTheShopWithItsLimits() {
		// KEY_0 opens state 8, RIGHT steps through states 9 and 10, and FIRE enters state 14.
		Game.press(Game.KEY_0);
		assertEquals(8, state());
		Game.press(Game.RIGHT);
		assertEquals(9, state());
		Game.press(Game.RIGHT);
		assertEquals(10, state());
		Game.press(Game.FIRE);
		assertEquals(14, state());
		int coins = coins();
		// LEFT raises maxUnits to 4 for 500 coins; a further attempt toasts Full and leaves it at
		// 4.
		Game.press(Game.LEFT);
		assertEquals(4, Game.number(play, "maxUnits"));
		assertEquals(coins - 500, coins());
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT);
		assertEquals("Full", Game.field(play, "toast"));
		assertEquals(4, Game.number(play, "maxUnits"));
		Game.press(Game.KEY_0);
		assertEquals(1, state());
	}

	@Test
	public void g_customersAreServedWithinReachAndPayAtTheCheckout() {
		Game.press(Game.KEY_3);
		Game.press(Game.KEY_3);
		final int coins = coins();
		// Each check first dismisses any dialog, so arriving customers cannot stall the wait; the
		// wait ends once coins exceed the balance taken before it.
		Game.waitFor("a customer paying", 60, new Game.Condition() {
			public boolean holds() {
				if (Game.field(play, "dialog") != null) {
					Game.frames(16);
					Game.press(Game.FIRE);
				}
				return coins() > coins;
			}
		});
		// Slot 0 held 50 after test c_, and its count has gone down.
		assertTrue(slots()[0][1] < 50);
	}

	@Test
	public void h_pauseStopsTime() {
		// RIGHT_SOFT toggles GameUtils.levelPaused, and elapsed holds still for 5 frames while the
		// flag is set.
		Game.press(Game.RIGHT_SOFT);
		assertTrue(GameUtils.levelPaused);
		int elapsed = Game.number(play, "elapsed");
		Game.frames(5);
		assertEquals(elapsed, Game.number(play, "elapsed"));
		Game.press(Game.RIGHT_SOFT);
		assertFalse(GameUtils.levelPaused);
	}

	static void chooseInGame(int item) {
		// Waits until the in-game menu is up with menuState 0 and nothing busy. It then presses
		// DOWN until row 1 of menuItems, at the current index, holds the wanted id, and picks it
		// with FIRE.
		Game.waitFor("the in-game menu", new Game.Condition() {
			public boolean holds() {
				return GameData.menuItems != null && GameData.menuState == 0 && !Game.busy();
			}
		});
		while (GameData.menuItems[1][MenuTest.currentItem()] != item) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	@Test
	public void i_inGameMenuResumesShowsInfoRestartsAndLeaves() {
		Game.press(Game.LEFT_SOFT);
		// Id 4 opens the info page (menuState 1); RIGHT_SOFT leaves it, and id 9 closes the menu
		// with the shelf still placed.
		chooseInGame(4);
		Game.waitFor("the info page", new Game.Condition() {
			public boolean holds() {
				return GameData.menuState == 1 && !Game.busy();
			}
		});
		Game.press(Game.RIGHT_SOFT);
		chooseInGame(9);
		assertNull(GameData.menuItems);
		assertEquals(1, level.spriteLayers[4].length);

		Game.press(Game.LEFT_SOFT);
		// Id 19 restarts the level, back to state 0 with 10000 coins.
		chooseInGame(19);
		Game.waitFor("the level restarted", new Game.Condition() {
			public boolean holds() {
				return !Game.busy() && state() == 0;
			}
		});
		assertEquals(10000, coins());
		// The level field is read afresh here instead of through the static map, and its shelf
		// layer is empty.
		assertEquals(0, ((TileMap) Game.field(play, "level")).spriteLayers[4].length);

		Game.press(Game.LEFT_SOFT);
		// Id 18 leaves the level for GameScene.
		chooseInGame(18);
		Game.waitForScene(GameScene.class);
	}
}
