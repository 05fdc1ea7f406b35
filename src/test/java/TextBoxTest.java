/*
 * Checks when TextBox.update reports that a box has finished, first for a paged box and then for a
 * scrolling one.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextBoxTest {

	@BeforeClass
	public static void startEmulator() {
		Emulator.start();
	}

	@Test
	public void aPagedBoxEndsWhenItsLastLineIsInView() {
		TextBox fits = new TextBox(0, 200, 100, -16777216, -16777216, 0, 0);
		fits.setText("Short.");
		assertTrue(fits.update());

		TextBox tall = new TextBox(0, 200, GameUtils.fontHeight * 2, -16777216, -16777216, 0, 0);
		tall.setText("one\ntwo\nthree\nfour");
		assertFalse(tall.update());
		// With that key held, the tall box must finish within fontHeight frames; clearing heldKeys
		// afterwards keeps later tests unaffected.
		GameData.heldKeys = 8192;
		int frames = 0;
		while (!tall.update()) {
			assertTrue(++frames <= GameUtils.fontHeight);
		}
		GameData.heldKeys = 0;
		tall.draw(Image.createImage(240, 320).getGraphics(), 0, 0);
	}

	@Test
	public void aScrollingBoxEndsOnceItsWrappedTextHasPassedAndStartsAgain() {
		TextBox box = new TextBox(2, GameUtils.getStringWidth("word word"), 10, -16777216, -16777216, 0, 2);
		box.setText("word word word word");
		// The wrapped text takes two lines of fontHeight + 2 each, plus 10; if fontHeight were 12,
		// that gives 38. Update is false before that frame, true on it, and false again once the
		// box restarts.
		int end = 10 + 2 * (GameUtils.fontHeight + 2);
		for (int frame = 1; frame < end; frame++) {
			assertFalse(box.update());
		}
		assertTrue(box.update());
		assertFalse(box.update());
	}
}
