/*
 * Tests GameUtils' pack reading and record store directly, with a TestMIDlet in place of the game.
 * writePack puts its pack in the class path root, where loadResources finds it as /test.pak.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameUtilsTest {

	@BeforeClass
	public static void startEmulator() {
		Emulator.start();
		GameUtils.midlet = new TestMIDlet();
	}

	// Writes a pack as the game stores them: each byte plus 2N + 1 for N entries
	static void writePack(String name, byte[][] entries) throws Exception {
		File file = new File(new File(GameUtilsTest.class.getResource("/").toURI()), name);
		DataOutputStream data = new DataOutputStream(new FileOutputStream(file));
		data.writeShort(entries.length);
		for (int i = 0; i < entries.length; i++) {
			data.writeShort(entries[i].length);
			for (int j = 0; j < entries[i].length; j++) {
				// With 3 entries every byte is stored plus 7, so 250 becomes 257 and writeByte
				// keeps its low 8 bits, 1. The reader must take 7 away with the same wrap to give
				// 250 back.
				data.writeByte(entries[i][j] + 2 * entries.length + 1);
			}
		}
		data.close();
	}

	@Test
	public void packEntriesAreReadBackThroughTheirByteOffset() throws Exception {
		byte[][] entries = { { 1, 2, 3 }, {}, { (byte) 250, 2, 0, 7, (byte) 0xFF, (byte) 0xFE } };
		writePack("test.pak", entries);

		byte[][] read = GameUtils.loadResources("/test.pak");
		assertEquals(3, read.length);
		for (int i = 0; i < entries.length; i++) {
			assertArrayEquals(entries[i], read[i]);
		}
		assertArrayEquals(entries[2], GameUtils.readResourceEntry("/test.pak", 2));
		// The first two bytes of the entry are not among the shorts: 0,7 reads big-endian as 7 and
		// 0xFF,0xFE as -2.
		assertArrayEquals(new short[] { 7, -2 }, GameUtils.toShortArray(read[2]));
		assertArrayEquals(new String[] { "ab", "", "c" }, GameUtils.splitBytes("ab\n\nc".getBytes("UTF-8"), '\n'));
	}

	@Test
	public void recordStoreKeepsTheLastSaveOnly() {
		// Expects that nothing has been saved yet in the in-memory store, which Emulator.start
		// creates once per run.
		assertNull(GameUtils.loadRecord());
		GameUtils.saveRecord(new byte[] { 1, 2 });
		GameUtils.saveRecord(new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, GameUtils.loadRecord());
	}
}
