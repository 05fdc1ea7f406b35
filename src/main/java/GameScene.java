/*
 * Forwards Screen calls to GameData's static menu code: the constructor loads the menu, setMode
 * writes one mode into both menuState and nextMenuState, and refresh re-enters that state.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene implements Screen {

	public GameScene() {
		GameData.loadMenu(true, 0);
	}

	public final void setMode(int mode) {
		GameData.menuState = (byte)mode;
		GameData.nextMenuState = GameData.menuState;
	}

	public final void refresh() {
		GameData.enterMenuState();
	}

    public final void update() {
        GameData.pollInput();
    }

	public final void paint(Graphics g) {
		GameData.render(g);
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
