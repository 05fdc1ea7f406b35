/*
 * Holds an ordered, growable list of images addressed by index and draws them through Graphics or
 * GameUtils helpers; indices follow the order of add calls, starting at 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {

	private Image[] images;

    public ImageBank() {
        this.clear();
    }

    public final int size() {
        return this.images.length;
    }

	public final int getWidth(int i) {
		return this.images[i].getWidth();
	}

	public final int getHeight(int i) {
		return this.images[i].getHeight();
	}

	public final Image getImage(int i) {
		return this.images[i];
	}

	private void clear() {
		this.images = new Image[0];
	}

	/**
	 * Appends by copying into a new array one slot longer, so each add costs time proportional to
	 * the current size.
	 */
	public final void add(Image img) {
		int l = this.images.length;
        Image[] f = this.images;
		this.images = new Image[l + 1];
        System.arraycopy(f, 0, this.images, 0, l);
        this.images[l] = img;
	}

	/**
	 * Anchor 20 is Graphics.TOP | LEFT, so (x, y) is the image's top-left corner.
	 */
	public final void drawImage(Graphics g, int i, int x, int y) {
		g.drawImage(this.images[i], x, y, 20);
	}

	public final void drawImageAt(Graphics g, int i, int x, int y, int transform) {
		GameUtils.drawImageTransformed(g, this.images[i], x, y, transform);
	}

	public final void tileImage(Graphics g, int i, int x, int y, int w, int h, int transform) {
		GameUtils.tileImage(g, this.images[i], x, y, w, h, transform);
	}

	public final void drawRegion(Graphics g, int i, int x, int y, int w, int h, int transform, int align) {
		GameUtils.drawImageAligned(g, this.images[i], x, y, w, h, transform, align);
	}
}
