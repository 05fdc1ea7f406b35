import javax.microedition.lcdui.Graphics;

public final class GameScene implements Screen {

	public GameScene() {
		GameData.setup(true, 0);
	}

	public final void setState(int mode) {
		GameData.mode = (byte)mode;
		GameData.lastMode = GameData.mode;
	}

	public final void update() {
		GameData.update();
	}

    public final void tick() {
        GameData.runLoop();
    }

	public final void paint(Graphics g) {
		GameData.draw(g);
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
