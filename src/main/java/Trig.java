// Fixed-point trigonometry; angles are in 1/64 degree units (23040 = 360 degrees).
public final class Trig
{
	// exp(0..4) scaled by 64
	private static final int[] expTable = { 64, 173, 472, 1285, 3494 };

	private static int roundUnit(int value)
	{
		// Adds half a unit and clears the low six bits, rounding to the nearest multiple of 64: 95
		// becomes 64 and 96 becomes 128.
		return value + 32 & ~0x3F;
	}

	public static final int toIndex(int angle)
	{
		return roundUnit(angle) >> 6;
	}

	public static final int toFixed(int whole, int thousandths) {
		// Converts a value given as whole units and thousandths into 1/64 fixed point: toFixed(1,
		// 500) = 64 + 32 = 96.
		return (whole << 6) + (thousandths << 6) / 1000;
	}

	public static final int divideScaled(int numerator, int denominator) {
		long quotient;
		// Keeps the 6-bit shifted quotient in a long and clamps it to ±2147483647, so negating the
		// result never overflows. A zero denominator throws ArithmeticException; atan2 never
		// passes one.
		if ((quotient = ((long)numerator << 6) / denominator) > 2147483647L)
			return 2147483647;
		if (quotient < -2147483647L)
			return -2147483647;
		return (int)quotient;
	}

	private static final short[] sinTable = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 41, 42, 43, 44, 45, 46, 46, 47, 48, 
			49, 49, 50, 51, 51, 52, 53, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 64 };

	public static final int sin(int angle)
	{
		// Java's % keeps the dividend's sign, so negative angles are moved up into 0 to 23039.
		// Each quadrant then maps onto the same 91-entry quarter table, which ends at 64 for 90
		// degrees.
		if ((angle %= 23040) < 0)
			angle += 23040;
		if (angle <= 5760)
			return sinTable[toIndex(angle)];
		if (angle <= 11520)
			return sinTable[180 - toIndex(angle)];
		if (angle <= 17280)
			return -sinTable[toIndex(angle) - 180];
		return -sinTable[360 - toIndex(angle)];
	}

	public static final int cos(int angle)
	{
		// Uses sin(90 degrees - angle), where 5760 is 90 degrees.
		return sin(5760 - angle);
	}

	private static final int[] tanTable = { 0, 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 25, 26, 27, 29, 30, 31, 33, 34, 36, 37, 39, 40, 42, 43, 45, 47, 49, 50, 52, 
			54, 56, 58, 60, 62, 65, 67, 69, 72, 74, 77, 80, 83, 86, 89, 93, 96, 100, 104, 108, 113, 117, 122, 128, 134, 140, 147, 154, 162, 171, 180, 191, 202, 216, 230, 247, 266, 288, 314, 
			345, 382, 428, 486, 561, 664, 813, 1046, 1465, 2444, 7333, 33554431 };

	// Binary search of the tangent table for the angle whose tangent is the given ratio
	private static int searchAngle(int ratio)
	{
		boolean negative = ratio < 0;
		if (negative)
			ratio = -ratio;
		int low = 0;
		// Narrows in until tanTable[low] <= ratio < tanTable[high], then returns low degrees as
		// angle units; a ratio of 64 gives low 45, which is 2880.
		for (int high = tanTable.length - 1; low + 1 != high;)
		{
			int mid = low + high >> 1;
			if (ratio < tanTable[mid])
				high = mid;
			else
				low = mid;
		}
		return (negative ? -low : low) << 6;
	}

	public static final int atan2(int y, int x)
	{
		// For x < 0, 180 degrees is added, so y = 1, x = -1 gives 11520 - 2880 = 8640, which is
		// 135 degrees. When x and y are both zero the result is -5760.
		if (x > 0)
			return searchAngle(divideScaled(y, x));
		if (x < 0)
			return 11520 + searchAngle(divideScaled(y, x));
		if (y > 0)
			return 5760;
		return -5760;
	}

	public static final int[] vectorBetween(int x1, int y1, int x2, int y2)
	{
		// Returns the first point minus the second.
		return new int[] { x1 - x2, y1 - y2 };
	}

	public static final int cross(int[] first, int[] second)
	{
		return first[0] * second[1] - first[1] * second[0];
	}
}
