import javax.microedition.midlet.MIDlet;

// Test helper: a MIDlet whose class finds the test's resources, for GameUtils.midlet.
public final class TestMIDlet extends MIDlet {

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
