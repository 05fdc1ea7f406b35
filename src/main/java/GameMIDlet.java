/*
 * Runs the game on its own thread: the constructor publishes itself to GameUtils, builds GameData
 * and starts run, which drives runLoop and destroys the MIDlet once it returns.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    public GameData game;

    public GameMIDlet() {
        GameUtils.midlet = this;
        game = new GameData();
        Thread t = new Thread(this);
        t.start();
    }

    public void startApp() {
    }

    public void pauseApp() {
        GameUtils.levelPaused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        game.runLoop();
        destroyApp(true);
    }
}
