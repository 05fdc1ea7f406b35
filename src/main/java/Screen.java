import javax.microedition.lcdui.Graphics;

// A scene that GameData runs: update once a frame, setMode then refresh to restart it.
public interface Screen {

	void update();

	void setMode(int mode);

	void refresh();

	void paint(Graphics g);

	void hideNotify();

	void showNotify();
}
