/*
 * Starts the game over a three-byte save record and watches the splash while it lasts, recording
 * each distinct frame index and the first background colour. It then waits for GameScene, and the
 * tests check those findings and the restored save defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// The start: the splash frames, then the title menu, with a save record too short to read.
public class StartTest {

	static Vector framesSeen = new Vector();
	static int firstBackground;

	@BeforeClass
	public static void startWithAShortRecord() {
		Game.saveBeforeStart(new byte[] { 1, 2, 3 });
		Game.start();
		Game.waitFor("the splash", new Game.Condition() {
			public boolean holds() {
				return Game.scene() instanceof SplashScreen;
			}
		});
		// The colour is taken as soon as the splash appears, before any frame is stepped.
		firstBackground = ((Integer) Game.field(Game.scene(), "bgColor")).intValue();
		// Stepping one frame at a time lets every frame index seen between steps be recorded.
		for (Screen splash = Game.scene(); splash instanceof SplashScreen; splash = Game.scene()) {
			Object frame = Game.field(splash, "frameIndex");
			if (!framesSeen.contains(frame)) {
				framesSeen.addElement(frame);
			}
			Game.frames(1);
		}
		Game.waitForScene(GameScene.class);
	}

	@Test
	public void splashShowsItsFramesInTurnOnTheirColoursThenTheTitleMenu() {
		assertEquals(2, framesSeen.size());
		assertEquals(new Integer(0), framesSeen.elementAt(0));
		assertEquals(new Integer(1), framesSeen.elementAt(1));
		// logo.pak gives frame 0 blue 160, green 80, red 32
		assertEquals(0xFF2050A0, firstBackground);
		assertEquals(0, GameData.menuState);
	}

	@Test
	public void aRecordTooShortToReadIsReplacedByTheDefaults() {
		assertEquals("SO", GameData.getStringStore(0));
		assertEquals(200000, GameData.getIntStore(16));
		assertEquals(1, GameData.getIntStore(0));
		// The rewritten record is longer than 27 * 4 + 19 = 127 bytes, and its first byte is 2.
		assertTrue(GameUtils.loadRecord().length > 27 * 4 + 19);
		assertEquals(2, Game.savedByte(0));
	}
}
