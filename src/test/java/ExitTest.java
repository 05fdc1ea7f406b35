/*
 * Checks that the Exit menu item saves and ends the game loop. It then checks that a second start
 * in the same JVM, with firstRun set back as a new process would have it, loads that save again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitSavesAndEndsAndTheNextStartFindsTheSave() throws Exception {
		Game.start();
		Game.waitForScene(GameScene.class);
		GameData.setByteStore(3, 1);
		MenuTest.choose(7);
		Game.waitFor("the end of the game loop", new Game.Condition() {
			public boolean holds() {
				return GameUtils.exiting && !Game.thread().isAlive();
			}
		});
		assertEquals(1, Game.savedByte(3));

		// a second start, as a new process would begin it
		GameUtils.exiting = false;
		Game.set(GameData.class, "firstRun", Boolean.TRUE);
		GameData.setByteStore(3, 0);
		Game.start();
		Game.waitForScene(GameScene.class);
		assertEquals(1, GameData.getByteStore(3));
		assertEquals(2, GameData.getIntStore(0));
	}
}
