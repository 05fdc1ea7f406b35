/*
 * Plays levels to their end in name order, and each test starts from the level select that the one
 * before left. It checks what the result screens save: the best score and stars per level, the
 * level reached, and the high score table. playToTheEnd sets the time limit and coins by
 * reflection, so each outcome rests on those numbers.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Levels played to their end, with the time and coins set by the test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {

	@BeforeClass
	public static void startANewGame() {
		Game.start();
		Game.newGame();
	}

	// plays the level under the level select's cursor until its time is up with these coins
	static GameCanvas playToTheEnd(int level, int coins, boolean allSatisfied) {
		((ScrollListScreen) Game.scene()).cursor = level;
		final GameCanvas play = Game.playLevel();
		// Set once the level's intro scene is reached and before FIRE starts play.
		Game.setField(play, "timeLimit", new Integer(66));
		Game.setField(play, "coins", new Integer(coins));
		if (allSatisfied) {
			Game.setField(play, "pendingApprovals", new Integer(0));
		}
		Game.press(Game.FIRE);
		Game.waitFor("the coins counted", new Game.Condition() {
			public boolean holds() {
				return Game.number(play, "state") == 17;
			}
		});
		Game.press(Game.FIRE);
		// State 17 comes on its own once the coins are counted. One FIRE then gives 18, and two
		// more leave the caller at the next step, 19 for a_'s win.
		assertEquals(18, Game.number(play, "state"));
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		return play;
	}

	@Test
	public void a_aWonLevelSavesItsBestAndStarsAndOpensTheNextLevel() {
		GameCanvas play = playToTheEnd(0, 10500, false);
		// 10500 coins win level 0 with one star. They become its best in int slot 1, and byte slot
		// 4 takes the star. Saved bytes 2 and 3 become 1, so the list opens on the next level.
		assertEquals(1, Game.number(play, "starCount"));
		assertEquals(19, Game.number(play, "state"));
		Game.press(Game.FIRE);
		Game.waitForScene(AppraiseScreen.class);
		Game.press(Game.FIRE);
		Game.waitForScene(ScrollListScreen.class);
		assertEquals(10500, GameData.getIntStore(1));
		assertEquals(1, GameData.getByteStore(4));
		assertEquals(1, Game.savedByte(2));
		assertEquals(1, Game.savedByte(3));
		assertEquals(1, ((ScrollListScreen) Game.scene()).cursor);
	}

	@Test
	public void b_aLostLevelOffersRetryAndKeepsTheBest() {
		// 10050 coins lose the level. The earlier best of 10500, its star and level reached 1 all
		// stay.
		playToTheEnd(0, 10050, false);
		Game.waitForScene(AppraiseScreen.class);
		Game.press(Game.DOWN);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitForScene(ScrollListScreen.class);
		assertEquals(10500, GameData.getIntStore(1));
		assertEquals(1, GameData.getByteStore(4));
		assertEquals(1, GameData.getByteStore(3));
	}

	@Test
	public void c_aScoreThatMakesTheTableEntersANameThere() {
		// level 2's best lifts the total past the third place
		GameData.setIntStore(2, 130000);
		playToTheEnd(0, 10600, false);
		Game.press(Game.FIRE);
		Game.waitForScene(AppraiseScreen.class);
		Game.press(Game.FIRE);
		Game.waitForScene(HighScoreScreen.class);
		HighScoreScreen table = (HighScoreScreen) Game.scene();
		Game.press(Game.LEFT_SOFT);
		assertEquals("SOTODO", Game.field(table, "nameBuffer").toString());
		for (int i = 0; i < 6; i++) {
			Game.press(Game.RIGHT_SOFT);
		}
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("the table", new Game.Condition() {
			public boolean holds() {
				return ((Integer) Game.get(HighScoreScreen.class, "state")).intValue() == 1 && !Game.busy();
			}
		});
		// The total of level bests, 130000 + 10600 = 140600, ranks third, so the name entered
		// here, A, goes between TO and DO.
		String[] names = { "SO", "TO", "A", "DO", "GO" };
		int[] scores = { 200000, 180000, 140600, 140000, 120000 };
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], GameData.getStringStore(i));
			assertEquals(scores[i], GameData.getIntStore(16 + i));
		}
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScene(ScrollListScreen.class);
		assertEquals(1, GameData.getByteStore(3));
	}

	@Test
	public void d_winningTheLastLevelShowsTheEndingInTheTitleMenu() {
		// Clears c_'s level 2 best and sets level reached to 13, the last index, so the cursor can
		// start level 13.
		GameData.setIntStore(2, 0);
		GameData.setByteStore(3, 13);
		// every customer satisfied and none left: two stars
		GameCanvas play = playToTheEnd(13, 23600, true);
		assertEquals(2, Game.number(play, "starCount"));
		Game.press(Game.FIRE);
		Game.waitForScene(AppraiseScreen.class);
		Game.press(Game.FIRE);
		Game.waitForScene(GameScene.class);
		// menuState 6 shows the ending in the title menu, and byte slot 4 + 13 holds the last
		// level's two stars.
		assertEquals(6, GameData.menuState);
		assertEquals(13, GameData.getByteStore(2));
		assertEquals(13, GameData.getByteStore(3));
		assertEquals(2, GameData.getByteStore(4 + 13));
	}
}
