import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void continueIsListedOnceALevelWasReachedAndOpensTheLevelLastPlayed() throws Exception {
		// level 2 last played, level 3 reached
		Game.saveBeforeStart(Game.record(new int[] { 2, 1, 1, 2 }));
		Game.start();
		MenuTest.atThePrompt();
		assertArrayEquals(new byte[] { 2, 1, 3, 4, 5, 7 }, GameData.menuItems[1]);
		MenuTest.choose(2);
		Game.waitForScene(ScrollListScreen.class);
		assertEquals(1, ((ScrollListScreen) Game.scene()).cursor);
		assertEquals(2, ((ScrollListScreen) Game.scene()).lastIndex);
	}
}
