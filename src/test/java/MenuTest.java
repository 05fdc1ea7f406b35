/*
 * Drives the title menu through GameData's key callbacks. Before each test it waits for the title
 * prompt, and choose opens the list and moves down to an item by its id, as other test classes do
 * too. Each test leaves the game back at the title scene's prompt or list for the next one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The title menu's jobs, each from the title screen, through the running game.
public class MenuTest {

	@BeforeClass
	public static void startGame() {
		Game.start();
	}

	@Before
	public void atTheTitleScreen() {
		atThePrompt();
	}

	static void atThePrompt() {
		Game.waitForScene(GameScene.class);
		waitForMenu(0);
	}

	// waits for the title prompt (0) or the menu list (1)
	static void waitForMenu(final int menu) {
		Game.waitFor("menu " + menu, new Game.Condition() {
			public boolean holds() {
				// menuState 0 is the menu itself; the other tests show that text pages, the story
				// and the ending use other states.
				return GameData.menuState == 0 && currentMenu() == menu;
			}
		});
	}

	static int currentMenu() {
		return ((Byte) Game.get(GameData.class, "currentMenu")).intValue();
	}

	static int currentItem() {
		return ((Byte) Game.get(GameData.class, "currentItem")).intValue();
	}

	// opens the list from the prompt and moves the highlight down to the item
	static void choose(int item) {
		atThePrompt();
		Game.press(Game.FIRE);
		waitForMenu(1);
		// Items are matched by id, not position, since the list changes: Continue, 2, appears only
		// with a save. More than 8 presses fails the test.
		for (int i = 0; GameData.menuItems[1][currentItem()] != item; i++) {
			assertTrue(i < 8);
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	@Test
	public void menuListOpensWrapsAroundAndCloses() {
		Game.press(Game.FIRE);
		waitForMenu(1);
		// With no save the list has five items, and UP from the first wraps to index 4.
		assertArrayEquals(new byte[] { 1, 3, 4, 5, 7 }, GameData.menuItems[1]);
		assertEquals(0, currentItem());
		Game.press(Game.UP);
		assertEquals(4, currentItem());
		Game.press(Game.DOWN);
		assertEquals(0, currentItem());
		Game.press(Game.RIGHT_SOFT);
		waitForMenu(0);
	}

	@Test
	public void infoAndHelpPagesReturnToTheList() {
		// Each pair is an item id and the menuState of the text page it opens.
		int[][] pages = { { 4, 1 }, { 5, 2 } };
		for (int i = 0; i < pages.length; i++) {
			choose(pages[i][0]);
			final int state = pages[i][1];
			Game.waitFor("text page " + state, new Game.Condition() {
				public boolean holds() {
					return GameData.menuState == state && !Game.busy();
				}
			});
			Game.press(Game.RIGHT_SOFT);
			Game.waitFor("the list again", new Game.Condition() {
				public boolean holds() {
					return GameData.menuState == 0 && !Game.busy();
				}
			});
			// RIGHT_SOFT on a page goes back to the list, and the second RIGHT_SOFT closes the
			// list, so the next pair starts from the prompt.
			assertEquals(1, currentMenu());
			Game.press(Game.RIGHT_SOFT);
		}
	}

	@Test
	public void highScoreTableShowsTheSeededNamesAndGoesBack() {
		choose(3);
		Game.waitForScene(HighScoreScreen.class);
		assertEquals(1, ((Integer) Game.get(HighScoreScreen.class, "state")).intValue());
		assertEquals("SO", GameData.getStringStore(0));
		assertEquals(200000, GameData.getIntStore(16));
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScene(GameScene.class);
	}

	@Test
	public void newGameResetsAndSavesProgressThenOpensTheLevelSelect() {
		GameData.setIntStore(1, 500);
		GameData.setByteStore(2, 3);
		Game.newGame();
		assertEquals(0, ((ScrollListScreen) Game.scene()).cursor);
		assertEquals(0, GameData.getIntStore(1));
		assertEquals(0, Game.savedByte(2));
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScene(GameScene.class);
	}

	@Test
	public void hidingAndPausingLeaveNoKeyHeld() {
		GameData.instance.keyPressed(Game.DOWN);
		Game.frames(2);
		// DOWN is pressed but never released, so its bit 8192 stays held until hideNotify. After
		// showNotify, no bit is left held.
		assertTrue(GameData.isHeld(8192));
		GameData.instance.hideNotify();
		assertTrue(GameUtils.paused);
		GameData.instance.showNotify();
		Game.frames(2);
		assertEquals(0, GameData.heldKeys);
		Game.midlet.pauseApp();
		assertTrue(GameUtils.levelPaused);
		// the press opened the list; leave it for the next job
		waitForMenu(1);
		Game.press(Game.RIGHT_SOFT);
	}
}
