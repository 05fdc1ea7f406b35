/*
 * Shows the logo images of /logo.pak in turn, each over its own background colour for 20 ticks or
 * until a key press, then clears the resources and switches to scene 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {

	private byte[] palette = null;
	private int lastIndex;
	private int ticks;
	private int frameIndex;
	private Image frame;
	private int bgColor;

	public SplashScreen() {
		this.frameIndex = 0;
		this.ticks = 0;
		GameUtils.frameRate = 100;
		GameData.setTransitionSpeed(2);
		GameData.setTransitionType(-1);
		GameUtils.loadResources("/logo.pak");
		// The last resource is a colour table of three bytes per frame, so frames are resources 0
		// to lastIndex - 1.
		this.lastIndex = GameUtils.resources.length - 1;
		this.palette = GameUtils.getResource(this.lastIndex);
		this.refresh();
	}

	public final void setMode(int idx) {
		this.frameIndex = idx;
	}

	public final void update() {
		if (this.ticks >= 20 || GameData.isPressed(-1)) {
			// With 3 resources lastIndex is 2, so frame 0 restarts into frame 1 and frame 1
			// leaves.
			if (this.frameIndex < this.lastIndex - 1) {
				GameData.restartScene(this.frameIndex + 1);
			} else {
				GameUtils.clearResources();
				GameData.setTransitionSpeed(1);
				GameData.setTransitionType(5);
				GameData.changeScene(2);
			}
		}
		this.ticks++;
	}

	public final void refresh() {
		this.frame = GameUtils.getResourceImage(this.frameIndex);
		int i = this.frameIndex*3;
		if (this.palette.length > i) {
			// Packs the triple as opaque ARGB, first byte blue, second green, third red; a short
			// table keeps the previous colour.
			this.bgColor = 255 << 24 | (this.palette[i] & 255) | ((this.palette[i + 1] << 8) & 65280) | ((this.palette[i + 2] << 16) & 16711680);
		}
		this.ticks = 0;
	}

	public final void paint(Graphics g) {
		GameData.fillFrame(g, this.bgColor);
		GameUtils.drawImageAligned(g, this.frame, GameUtils.offsetX, GameUtils.offsetY, GameUtils.screenWidth, GameUtils.screenHeight, 0, 3);
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
