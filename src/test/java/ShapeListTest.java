/*
 * Checks ShapeList collisions and transforms on small lists, with the emulator started once for
 * the class. The shape helper builds a one-entry list from a type, a mask and four coordinate
 * bytes; type 0 is used as a box and type 1 as a segment.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShapeListTest {

	@BeforeClass
	public static void startEmulator() {
		Emulator.start();
	}

	private static ShapeList shape(int type, int param, int a, int b, int c, int d) {
		ShapeList list = new ShapeList();
		list.add(type, param, new byte[] { (byte) a, (byte) b, (byte) c, (byte) d });
		return list;
	}

	@Test
	public void boxesCollideWhenTheyOverlapButNotWhenTheyTouch() {
		ShapeList box = shape(0, 1, 0, 0, 10, 10);
		// Offsetting the second box by (9, 9) leaves one unit of overlap; at (10, 0) the edges
		// only meet.
		assertTrue(ShapeList.collides(box, 0, 0, 0, box, 0, 9, 9, false));
		assertFalse(ShapeList.collides(box, 0, 0, 0, box, 0, 10, 0, false));
	}

	@Test
	public void collisionMasksMustShareABitWhenChecked() {
		ShapeList one = shape(0, 1, 0, 0, 10, 10);
		ShapeList two = shape(0, 2, 0, 0, 10, 10);
		ShapeList three = shape(0, 3, 0, 0, 10, 10);
		// With the mask check on, masks 1 and 2 share no bit, while 3 and 2 share bit 2; with the
		// check off, masks are ignored.
		assertFalse(ShapeList.collides(one, 0, 0, 0, two, 0, 0, 0, true));
		assertTrue(ShapeList.collides(one, 0, 0, 0, two, 0, 0, 0, false));
		assertTrue(ShapeList.collides(three, 0, 0, 0, two, 0, 0, 0, true));
	}

	@Test
	public void segmentsCollideWhenTheyCross() {
		ShapeList diagonal = shape(1, 1, 0, 0, 10, 10);
		// The two diagonals cross at (5, 5); the horizontal segments at y 0 and y 5 are parallel.
		assertTrue(ShapeList.collides(diagonal, 0, 0, 0, shape(1, 1, 0, 10, 10, 0), 0, 0, 0, false));
		assertFalse(ShapeList.collides(shape(1, 1, 0, 0, 10, 0), 0, 0, 0, shape(1, 1, 0, 5, 10, 5), 0, 0, 0, false));
	}

	@Test
	public void aBoxAndASegmentCollideInEitherOrder() {
		ShapeList box = shape(0, 1, 0, 0, 10, 10);
		ShapeList across = shape(1, 1, -5, 5, 15, 5);
		ShapeList away = shape(1, 1, 20, 0, 30, 0);
		assertTrue(ShapeList.collides(box, 0, 0, 0, across, 0, 0, 0, false));
		assertTrue(ShapeList.collides(across, 0, 0, 0, box, 0, 0, 0, false));
		assertFalse(ShapeList.collides(box, 0, 0, 0, away, 0, 0, 0, false));
		// Moved by (-15, 5), the segment from x 20 to 30 lies from x 5 to 15 at y 5, inside the
		// box.
		assertTrue(ShapeList.collides(box, 0, 0, 0, away, 0, -15, 5, false));
	}

	@Test
	public void transformsMirrorAndTurnAboutTheGivenCentreOnACopyOnly() {
		ShapeList tile = shape(0, 1, 0, 0, 4, 2);
		tile.add(1, 1, new byte[] { 0, 0, 21, 3 });
		ShapeList mirrored = tile.copy();
		// Centres are passed in 1/64 units, so 11 << 6 means 11. Mirroring maps x to 21 - x: the
		// box covering x 0 to 3 then covers 18 to 21 and starts at 18, and the segment's ends 0
		// and 21 swap.
		mirrored.transform(2, 11 << 6, 8 << 6);
		assertArrayEquals(new byte[] { 18, 0, 4, 2 }, mirrored.data[0]);
		assertArrayEquals(new byte[] { 21, 0, 0, 3 }, mirrored.data[1]);
		assertArrayEquals(new byte[] { 0, 0, 4, 2 }, tile.data[0]);

		ShapeList turned = tile.copy();
		// Transform 4 sends each point (x, y) to (y + 11 - 8, x - 11 + 8). The box therefore
		// starts at (3, -3) with its width and height swapped, and the segment ends at (3, -3) and
		// (6, 18).
		turned.transform(4, 11 << 6, 8 << 6);
		assertArrayEquals(new byte[] { 3, -3, 2, 4 }, turned.data[0]);
		assertArrayEquals(new byte[] { 3, -3, 6, 18 }, turned.data[1]);
	}
}
