/**
 * Stores collision shapes as parallel arrays and tests pairs of them for overlap. Each shape has a
 * type, an int of flag bits and a byte array: type 0 is a box (x, y, unsigned width, unsigned
 * height) and type 1 a segment (x1, y1, x2, y2), all relative to a position given at test time.
 * transform rewrites every shape in place, and collides picks a box, segment or mixed test that
 * shares rectsOverlap and segmentsIntersect.
 */
public final class ShapeList {

	public byte[] types;
	public int[] params;
	/**
	 * Number of shapes added; copy and transform only visit indices below it.
	 */
	public int count;
	public byte[][] data;

	public ShapeList() {
        this.count = 0;
		this.types = new byte[0];
		this.params = new int[0];
		this.data = new byte[0][];
	}

	/**
	 * Appends one shape; the byte array is stored by reference, so transform later writes into the
	 * caller's array too.
	 */
	public final void add(int type, int param, byte[] dat) {
		this.types = GameUtils.insertBytes(this.types, this.count, 1);
		this.params = GameUtils.insertInts(this.params, this.count, 1);
		byte[][] b = this.data;
		this.data = new byte[this.count + 1][];
		System.arraycopy(b, 0, this.data, 0, this.count);
		this.types[this.count] = (byte)type;
		this.params[this.count] = param;
		this.data[this.count] = dat;
		this.count++;
	}

	/**
	 * Left edge: a box's own x, or the smaller endpoint x of a segment; unknown types give 0.
	 */
	public final int getX(int idx) {
		switch (this.types[idx]) {
			case 0: // BOX
				return this.data[idx][0];
			case 1: // SEGMENT
				return Math.min(this.data[idx][0], this.data[idx][2]);
		}
		return 0;
	}

	public final int getY(int idx) {
		switch (this.types[idx]) {
			case 0: // BOX
				return this.data[idx][1];
			case 1: // SEGMENT
				return Math.min(this.data[idx][1], this.data[idx][3]);
		}
		return 0;
	}

	/**
	 * Box widths are read unsigned (0 to 255); a segment's width is the endpoint distance with no
	 * +1, e.g. x 10 and -5 give 15.
	 */
	public final int getWidth(int idx) {
		switch (this.types[idx]) {
			case 0: // BOX
				return this.data[idx][2] & 255;
			case 1: // SEGMENT
				return Math.abs(this.data[idx][0] - this.data[idx][2]);
		}
		return 0;
	}

	public final int getHeight(int idx) {
		switch (this.types[idx]) {
			case 0: // BOX
				return this.data[idx][3] & 255;
			case 1: // SEGMENT
				return Math.abs(this.data[idx][1] - this.data[idx][3]);
		}
		return 0;
	}

	/**
	 * Deep copy: arrays are trimmed to count and each shape's bytes get a new array, so
	 * transforming the copy leaves this list untouched.
	 */
	public final ShapeList copy() {
        ShapeList t = new ShapeList();
        t.types = new byte[this.count];
        System.arraycopy(this.types, 0, t.types, 0, this.count);
        t.params = new int[this.count];
        System.arraycopy(this.params, 0, t.params, 0, this.count);
        t.data = new byte[this.count][];
        for (int i = this.count-1; i >= 0; --i) {
            t.data[i] = new byte[this.data[i].length];
            System.arraycopy(this.data[i], 0, t.data[i], 0, this.data[i].length);
        }
        t.count = this.count;
		return t;
	}

    /**
     * centerX and centerY are in 1/64 units while shape bytes are whole cells; dir 1 flips y, 2
     * flips x, 3 both, and 4 to 7 exchange the axes. Results are cast back to byte and wrap
     * outside -128 to 127.
     */
    public final void transform(int dir, int centerX, int centerY) {
        for (int i = 0; i < this.count; ++i) {
            switch (this.types[i]) {
                case 0: // BOX
					int[] transformed = GameUtils.computeRotatedBounds(this.data[i][0], this.data[i][1], this.data[i][2] & 255, this.data[i][3] & 255, centerX >> 6, centerY >> 6, dir);
                    this.data[i][0] = (byte)transformed[0];
                    this.data[i][1] = (byte)transformed[1];
                    this.data[i][2] = (byte)transformed[2];
                    this.data[i][3] = (byte)transformed[3];
                    break;

                case 1: // SEGMENT
					int x1 = this.data[i][0];
                    int y1 = this.data[i][1];
                    int x2 = this.data[i][2];
                    int y2 = this.data[i][3];
                    switch (dir) {
                        case 0: // none
                            break;
                        case 1:
                            // Mirrors the cell's centre (64*y+32) about centerY in 1/64 units,
                            // then floors back to a cell: centerY 640 and y 3 give (1280-224)>>6 =
                            // 16.
                            y1 = (centerY << 1) - ((y1 << 6) + 32) >> 6;
							y2 = (centerY << 1) - ((y2 << 6) + 32) >> 6;
                            break;
                        case 2:
                            x1 = (centerX << 1) - ((x1 << 6) + 32) >> 6;
							x2 = (centerX << 1) - ((x2 << 6) + 32) >> 6;
                            break;
                        case 3:
                            x1 = (centerX << 1) - ((x1 << 6) + 32) >> 6;
							x2 = (centerX << 1) - ((x2 << 6) + 32) >> 6;
                            y1 = (centerY << 1) - ((y1 << 6) + 32) >> 6;
							y2 = (centerY << 1) - ((y2 << 6) + 32) >> 6;
                            break;
                        case 4:
                            // Axis exchange: the +32 and -32 cancel, so x1 = (centerX - centerY +
                            // 64*y1) >> 6; with equal centres x1 becomes the old y1.
                            x1 = centerX - centerY + ((y1 << 6) + 32) - 32 >> 6;
							// Takes the old x from data[i][0] because the local x1 was overwritten
							// just above.
							y1 = centerY - centerX + ((this.data[i][0] << 6) + 32) - 32 >> 6;
                            x2 = centerX - centerY + ((y2 << 6) + 32) - 32 >> 6;
							y2 = centerY - centerX + ((this.data[i][2] << 6) + 32) - 32 >> 6;
                            break;
                        case 5:
                            // From case 5 on, a coordinate written as centerX + centerY minus the
                            // swapped value is also mirrored: case 5 mirrors x, case 6 mirrors y,
                            // case 7 both.
                            x1 = centerX + centerY - ((y1 << 6) + 32) - 32 >> 6;
							y1 = centerY - centerX + ((this.data[i][0] << 6) + 32) - 32 >> 6;
                            x2 = centerX + centerY - ((y2 << 6) + 32) - 32 >> 6;
							y2 = centerY - centerX + ((this.data[i][2] << 6) + 32) - 32 >> 6;
                            break;
                        case 6:
                            x1 = centerX - centerY + ((y1 << 6) + 32) - 32 >> 6;
							y1 = centerX + centerY - ((this.data[i][0] << 6) + 32) - 32 >> 6;
                            x2 = centerX - centerY + ((y2 << 6) + 32) - 32 >> 6;
							y2 = centerX + centerY - ((this.data[i][2] << 6) + 32) - 32 >> 6;
                            break;
                        case 7:
                            x1 = centerX + centerY - ((y1 << 6) + 32) - 32 >> 6;
							y1 = centerX + centerY - ((this.data[i][0] << 6) + 32) - 32 >> 6;
                            x2 = centerX + centerY - ((y2 << 6) + 32) - 32 >> 6;
							y2 = centerX + centerY - ((this.data[i][2] << 6) + 32) - 32 >> 6;
                            break;
                    }
                    this.data[i][0] = (byte)x1;
                    this.data[i][1] = (byte)y1;
                    this.data[i][2] = (byte)x2;
                    this.data[i][3] = (byte)y2;
                    break;
            }
        }
    }

	/**
	 * params act as flag bits: with checkParams set, shapes sharing no bit never collide. A box in
	 * a mixed pair is always passed first; pairs where neither is a box and they are not both
	 * segments return false.
	 */
	public static boolean collides(ShapeList a, int idxA, int posAX, int posAY, ShapeList b, int idxB, int posBX, int posBY, boolean checkParams) {
		if (checkParams && (a.params[idxA] & b.params[idxB]) == 0) {
			return false;
		}
		if (a.types[idxA] == 0 && b.types[idxB] == 0) {
			return collideBoxes(a, idxA, posAX, posAY, b, idxB, posBX, posBY);
		} else if (a.types[idxA] == 1 && b.types[idxB] == 1) {
			return collideSegments(a, idxA, posAX, posAY, b, idxB, posBX, posBY);
		} else if (a.types[idxA] == 0) {
			return collideBoxWithSegment(a, idxA, posAX, posAY, b, idxB, posBX, posBY);
		} else if (b.types[idxB] == 0) {
			return collideBoxWithSegment(b, idxB, posBX, posBY, a, idxA, posAX, posAY);
		}
		return false;
	}

	private static boolean collideBoxes(ShapeList a, int idxA, int posAX, int posAY, ShapeList b, int idxB, int posBX, int posBY) {
		return rectsOverlap(a.data[idxA][0] + posAX, a.data[idxA][1] + posAY, a.data[idxA][2] & 255, a.data[idxA][3] & 255,
							b.data[idxB][0] + posBX, b.data[idxB][1] + posBY, b.data[idxB][2] & 255, b.data[idxB][3] & 255);
	}

	private static boolean collideSegments(ShapeList a, int idxA, int posAX, int posAY, ShapeList b, int idxB, int posBX, int posBY) {
		int ax1 = a.data[idxA][0] + posAX;
		int ay1 = a.data[idxA][1] + posAY;
		int ax2 = a.data[idxA][2] + posAX;
		int ay2 = a.data[idxA][3] + posAY;
		int bx1 = b.data[idxB][0] + posBX;
		int by1 = b.data[idxB][1] + posBY;
		int bx2 = b.data[idxB][2] + posBX;
		int by2 = b.data[idxB][3] + posBY;
		// A bounding-box overlap is required first, since collinear but separate segments give
		// zero cross products and would pass segmentsIntersect alone; +1 makes the boxes include
		// both endpoints.
		if (rectsOverlap(Math.min(ax1, ax2), Math.min(ay1, ay2), Math.abs(ax1 - ax2)+1, Math.abs(ay1 - ay2)+1,
						 Math.min(bx1, bx2), Math.min(by1, by2), Math.abs(bx1 - bx2)+1, Math.abs(by1 - by2)+1)) {
			if (segmentsIntersect(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
				return true;
			}
		}
		return false;
	}

	private static boolean collideBoxWithSegment(ShapeList a, int idxA, int posAX, int posAY, ShapeList b, int idxB, int posBX, int posBY) {
		return rectIntersectsSegment(a.data[idxA][0] + posAX, a.data[idxA][1] + posAY, a.data[idxA][2] & 255, a.data[idxA][3] & 255,
									 b.data[idxB][0] + posBX, b.data[idxB][1] + posBY, b.data[idxB][2] + posBX, b.data[idxB][3] + posBY);
	}

	private static boolean rectIntersectsSegment(int rx, int ry, int rw, int rh, int x1, int y1, int x2, int y2) {
		if (rectsOverlap(rx, ry, rw, rh, Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2)+1, Math.abs(y1 - y2)+1)) {
			// Hits when either endpoint lies inside the half-open rectangle or the segment meets
			// one of its four edges, whose far sides sit at rx+rw-1 and ry+rh-1.
			if ((x1 >= rx && x1 < (rx + rw) && y1 >= ry && y1 < (ry + rh)) || (x2 >= rx && x2 < (rx + rw) && y2 >= ry && y2 < (ry + rh)) || segmentsIntersect(rx, ry, rx + rw - 1, ry, x1, y1, x2, y2) ||
					segmentsIntersect(rx, ry, rx, ry + rh - 1, x1, y1, x2, y2) || segmentsIntersect(rx + rw - 1, ry, rx + rw - 1, ry + rh - 1, x1, y1, x2, y2) ||
					segmentsIntersect(rx, ry + rh - 1, rx + rw - 1, ry + rh - 1, x1, y1, x2, y2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Straddle test: for each segment, the other's endpoints must give cross products of opposite
	 * sign or zero, so touching endpoints count as an intersection.
	 */
	private static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int[] ab = Trig.vectorBetween(x4, y4, x3, y3);
		int[] ba = Trig.vectorBetween(x2, y2, x1, y1);
		if (Trig.cross(ab, Trig.vectorBetween(x1, y1, x3, y3)) * Trig.cross(Trig.vectorBetween(x2, y2, x3, y3), ab) >= 0 &&
				Trig.cross(ba, Trig.vectorBetween(x3, y3, x1, y1)) * Trig.cross(Trig.vectorBetween(x4, y4, x1, y1), ba) >= 0) {
			return true;
		}
		return false;
	}


	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Compares doubled centres to avoid halving: x 0 width 4 against x 4 width 2 gives |4-10|
		// = 6, not below 6, so edges that only touch do not overlap.
		if (Math.abs((x1 << 1) + w1 - ((x2 << 1) + w2)) < (w1 + w2) && Math.abs((y1 << 1) + h1 - ((y2 << 1) + h2)) < (h1 + h2)) {
			return true;
		}
		return false;
	}
}
