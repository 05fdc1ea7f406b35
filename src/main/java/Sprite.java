import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A map object: position in whole and 1/64 pixels, velocity, collision shape and animated frames.
public final class Sprite {

	// whole-pixel position, kept with the 1/64 pixel one
	public short x, y;
	public int pixelX, pixelY;
	public int velX, velY;
	// drawn box relative to x, y
	public int offsetX, offsetY;

	public ShapeList shape;
	public boolean spriteCollision, tileCollision;
	public boolean visible = true;
	// index into TileMap.spriteLayers, TileView layer 1 to 4, order within it
	public int layer, depth, order;

	private Image[] frames;
	// frame indices per animation
	public byte[][] animations;
	public int anim;
	private int frame;

	public byte typeId, direction, lastCol, lastRow;
	public int behavior, state, cooldown;
	public byte[] data, mask;
	public int[] stats;
	public Sprite partner;
	public boolean idle;

	/**
	 * Reads a sprite definition of config.pak: image group, runs of (first, count) images of the
	 * group, then layer, depth, flags (1 visible, 2 sprite collision, 4 tile collision), drawn box
	 * offset x and y, collision mask and box x, y, w, h, and the animations (length, frame indices).
	 */
	public static Sprite create(byte[] def, Image[] images, int base) {
		Sprite s = new Sprite();
		int runs = def[1] & 0xff;
		int pos = 2;
		int count = 0;
		for (int k = 0; k < runs; ++k) {
			count += def[pos + 2 * k + 1] & 0xff;
		}
		s.frames = new Image[count];
		count = 0;
		for (int k = 0; k < runs; ++k, pos += 2) {
			for (int n = 0; n < (def[pos + 1] & 0xff); ++n) {
				s.frames[count++] = images[base + (def[pos] & 0xff) + n];
			}
		}
		s.layer = def[pos++];
		s.depth = def[pos++];
		s.visible = (def[pos] & 1) != 0;
		s.spriteCollision = (def[pos] & 2) != 0;
		s.tileCollision = (def[pos++] & 4) != 0;
		s.offsetX = def[pos++];
		s.offsetY = def[pos++];
		s.shape = new ShapeList();
		s.shape.add(0, def[pos++], new byte[] { def[pos++], def[pos++], def[pos++], def[pos++] });
		s.animations = new byte[def[pos++]][];
		for (int k = 0; k < s.animations.length; ++k) {
			s.animations[k] = new byte[def[pos++]];
			for (int n = 0; n < s.animations[k].length; ++n) {
				s.animations[k][n] = def[pos++];
			}
		}
		return s;
	}

	public final Sprite copy() {
		Sprite s = new Sprite();
		s.x = x;
		s.y = y;
		s.pixelX = pixelX;
		s.pixelY = pixelY;
		s.velX = velX;
		s.velY = velY;
		s.offsetX = offsetX;
		s.offsetY = offsetY;
		s.shape = shape;
		s.spriteCollision = spriteCollision;
		s.tileCollision = tileCollision;
		s.visible = visible;
		s.layer = layer;
		s.depth = depth;
		s.order = order;
		s.frames = frames;
		s.animations = animations;
		s.anim = anim;
		s.frame = frame;
		s.typeId = typeId;
		s.direction = direction;
		s.lastCol = lastCol;
		s.lastRow = lastRow;
		s.behavior = behavior;
		s.state = state;
		s.cooldown = cooldown;
		if (data != null) {
			s.data = new byte[data.length];
			System.arraycopy(data, 0, s.data, 0, data.length);
		}
		if (mask != null) {
			s.mask = new byte[mask.length];
			System.arraycopy(mask, 0, s.mask, 0, mask.length);
		}
		if (stats != null) {
			s.stats = new int[stats.length];
			System.arraycopy(stats, 0, s.stats, 0, stats.length);
		}
		s.partner = partner;
		s.idle = idle;
		return s;
	}

	public final void setPosition(int newPixelX, int newPixelY) {
		pixelX = newPixelX;
		pixelY = newPixelY;
		syncCell();
	}

	public final void syncCell() {
		x = (short) Trig.toIndex(pixelX);
		y = (short) Trig.toIndex(pixelY);
	}

	public final void moveBy(int dx, int dy) {
		setPosition(pixelX + dx, pixelY + dy);
	}

	// moves by the velocity, with no collision
	public final void step() {
		moveBy(velX, velY);
	}

	public final int width() {
		return frames[animations[anim][frame]].getWidth();
	}

	public final int height() {
		return frames[animations[anim][frame]].getHeight();
	}

	public final void setAnim(int newAnim, int newFrame) {
		anim = newAnim;
		frame = newFrame;
	}

	public final void setDirection(int newDirection) {
		setAnim(newDirection, 0);
	}

	public final void resetAnim() {
		frame = 0;
	}

	// steps the current animation; true when it has run through and starts again
	public final boolean advance() {
		if (++frame < animations[anim].length) {
			return false;
		}
		frame = 0;
		return true;
	}

	public final void draw(Graphics g, int dx, int dy) {
		g.drawImage(frames[animations[anim][frame]], x + offsetX + dx, y + offsetY + dy, Graphics.TOP | Graphics.LEFT);
	}

	public static boolean collideSprite(Sprite a, int partA, Sprite b, int partB, boolean checkParams) {
		return ShapeList.collides(a.shape, partA, a.x, a.y, b.shape, partB, b.x, b.y, checkParams);
	}

	public static boolean collideShape(Sprite a, int partA, ShapeList shapes, int index, int posX, int posY, boolean checkParams) {
		return ShapeList.collides(a.shape, partA, a.x, a.y, shapes, index, posX, posY, checkParams);
	}

	// like GameUtils.insertBytes, for sprites
	public static Sprite[] resize(Sprite[] source, int index, int count) {
		Sprite[] result = new Sprite[source.length + count];
		System.arraycopy(source, 0, result, 0, index);
		if (count > 0) {
			System.arraycopy(source, index, result, index + count, source.length - index);
		} else {
			System.arraycopy(source, index - count, result, index, source.length + count - index);
		}
		return result;
	}
}
