import javax.microedition.lcdui.Graphics;

// A scene that GameData runs: runLoop once a frame, onTick then start2 to restart it.
public interface Screen {

	void runLoop();

	void onTick(int argument);

	void start2();

	void paint(Graphics g);

	void hideNotify();

	void showNotify();
}
