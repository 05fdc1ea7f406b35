import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

// Test helper: starts the game as the phone does and drives it through GameData's key callbacks.
public final class Game {

	// key codes as MicroEmulator sends them
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51;

	public static GameMIDlet midlet;
	private static Thread thread;

	public static void start() {
		Emulator.start();
		int before = Thread.activeCount();
		Thread[] threads = new Thread[before + 8];
		java.util.Set old = new java.util.HashSet(java.util.Arrays.asList(threads).subList(0, Thread.enumerate(threads)));
		midlet = new GameMIDlet();
		threads = new Thread[Thread.activeCount() + 8];
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
			if (!old.contains(threads[i])) {
				thread = threads[i];
			}
		}
		// as the host does for the MIDlet it runs, so that repaints reach GameData.paint
		MIDletBridge.setCurrentMIDlet(midlet);
	}

	// the thread that GameMIDlet started to run the game loop
	public static Thread thread() {
		return thread;
	}

	// a static field of a class of the game
	static Object get(Class type, String name) {
		return read(type, null, name);
	}

	static void set(Class type, String name, Object value) {
		write(type, null, name, value);
	}

	private static Object read(Class type, Object owner, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void write(Class type, Object owner, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// saves a record before the game starts, as an earlier run of the game would have
	public static void saveBeforeStart(byte[] record) {
		Emulator.start();
		// the record store belongs to a running MIDlet
		new TestMIDlet();
		// the game's first load creates the store that saveRecord replaces
		GameUtils.loadRecord();
		GameUtils.saveRecord(record);
	}

	// a save record as GameData writes it, with the given byte slots set
	public static byte[] record(int[] byteSlots) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream data = new java.io.DataOutputStream(bytes);
		for (int i = 0; i < 27; i++) {
			data.writeInt(0);
		}
		for (int i = 0; i < 19; i++) {
			data.writeByte(i < byteSlots.length ? byteSlots[i] : 0);
		}
		for (int i = 0; i < 13; i++) {
			data.writeUTF("");
		}
		return bytes.toByteArray();
	}

	// a field of the current scene, or of another object of the game
	public static Object field(Object owner, String name) {
		return read(owner.getClass(), owner, name);
	}

	public static int number(Object owner, String name) {
		return ((Number) field(owner, name)).intValue();
	}

	public static void setField(Object owner, String name, Object value) {
		write(owner.getClass(), owner, name, value);
	}

	public static Screen scene() {
		return (Screen) get(GameData.class, "scene");
	}

	// true while GameData drops input: a transition or the loading bar is running
	static boolean busy() {
		return ((Boolean) get(GameData.class, "transitioning")).booleanValue() || ((Boolean) get(GameData.class, "loading")).booleanValue()
				|| ((Boolean) get(GameData.class, "transitionReady")).booleanValue() || ((Boolean) get(GameData.class, "asyncPending")).booleanValue();
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(String what, Condition condition) {
		waitFor(what, 20, condition);
	}

	public static void waitFor(String what, int seconds, Condition condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			frames(1);
		}
	}

	public static void waitForScene(final Class type) {
		waitFor(type.getName(), new Condition() {
			public boolean holds() {
				return type.isInstance(scene()) && !busy();
			}
		});
	}

	public static void frames(int count) {
		try {
			Thread.sleep(70L * count);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// byte slot of the saved record: it holds 27 ints, then 19 bytes, then 13 strings
	public static int savedByte(int index) {
		return GameUtils.loadRecord()[27 * 4 + index];
	}

	// from the title menu through the new game's story to the level select
	public static void newGame() {
		MenuTest.choose(1);
		waitFor("the story", new Condition() {
			public boolean holds() {
				return GameData.menuState == 5 && !busy();
			}
		});
		press(KEY_0);
		waitForScene(ScrollListScreen.class);
	}

	// from a new game's level select into the intro of the chosen level
	public static GameCanvas playLevel() {
		waitForScene(ScrollListScreen.class);
		press(FIRE);
		waitForScene(GameCanvas.class);
		return (GameCanvas) scene();
	}

	// a press and release, once the game takes input, given two frames to act on
	public static void press(int keyCode) {
		// a frame apart, so as not to land between a restart and the transition it starts
		waitFor("input", new Condition() {
			public boolean holds() {
				if (busy()) {
					return false;
				}
				frames(1);
				return !busy();
			}
		});
		GameData.instance.keyPressed(keyCode);
		GameData.instance.keyReleased(keyCode);
		frames(2);
	}
}
