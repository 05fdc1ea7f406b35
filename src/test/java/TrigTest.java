/*
 * Checks Trig's fixed-point maths: angles are in 1/64 degrees (90 << 6 = 5760), and results are
 * scaled so that 1 is 64, making sin of 30 degrees 32.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigTest {

	@Test
	public void sineAndCosineFollowTheQuadrants() {
		assertEquals(0, Trig.sin(0));
		assertEquals(64, Trig.sin(5760));
		assertEquals(0, Trig.sin(11520));
		assertEquals(-64, Trig.sin(17280));
		assertEquals(-64, Trig.sin(-5760));
		assertEquals(64, Trig.cos(0));
		assertEquals(32, Trig.sin(30 << 6));
	}

	@Test
	public void atan2FindsTheAngleInEveryDirection() {
		assertEquals(45 << 6, Trig.atan2(10, 10));
		assertEquals(135 << 6, Trig.atan2(10, -10));
		assertEquals(5760, Trig.atan2(10, 0));
		assertEquals(-5760, Trig.atan2(-10, 0));
	}

	@Test
	public void fixedPointHelpersRoundAndClamp() {
		// toIndex rounds by 64: 32 is half and rounds up to 1.
		assertEquals(0, Trig.toIndex(31));
		assertEquals(1, Trig.toIndex(32));
		assertEquals(-1, Trig.toIndex(-33));
		assertEquals(96, Trig.toFixed(1, 500));
		// divideScaled gives 1/2 as 32 and clamps an overflowing result to Integer.MAX_VALUE;
		// cross gives 1 * -1 - 2 * 3 = -7.
		assertEquals(32, Trig.divideScaled(1, 2));
		assertEquals(2147483647, Trig.divideScaled(1 << 30, 1));
		assertEquals(-7, Trig.cross(new int[] { 1, 2 }, new int[] { 3, -1 }));
	}
}
