/*
 * Tests what a saved record does to the title menu, in name order because b_ starts from the scene
 * that a_ leaves. The record is saved before Game.start, so the game's first load finds it and
 * lists Continue, which opens the level select at the level last played.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A saved game: level 2 last played and level 3 reached.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

	@BeforeClass
	public static void startWithASave() throws Exception {
		// Byte slot 2 holds 1 and slot 3 holds 2, which a_ then finds as the list's cursor and
		// lastIndex.
		Game.saveBeforeStart(Game.record(new int[] { 2, 1, 1, 2 }));
		Game.start();
	}

	@Test
	public void a_continueIsListedOnceALevelWasReachedAndOpensTheLevelLastPlayed() {
		MenuTest.atThePrompt();
		assertArrayEquals(new byte[] { 2, 1, 3, 4, 5, 7 }, GameData.menuItems[1]);
		MenuTest.choose(2);
		Game.waitForScene(ScrollListScreen.class);
		assertEquals(1, ((ScrollListScreen) Game.scene()).cursor);
		assertEquals(2, ((ScrollListScreen) Game.scene()).lastIndex);
	}

	@Test
	public void b_levelSelectMovesWithinTheLevelsReachedAndStartsTheChosenOne() {
		ScrollListScreen select = (ScrollListScreen) Game.scene();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		// From 1, two presses down stop at lastIndex 2 and three presses up stop at 0, so the
		// cursor neither passes the levels reached nor wraps.
		assertEquals(2, select.cursor);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(0, select.cursor);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitForScene(GameCanvas.class);
		assertEquals(1, Game.number(Game.scene(), "saveSlot"));
		assertEquals(1, Game.savedByte(2));
		assertEquals(11000, Game.number(Game.scene(), "coins"));
	}
}
