/*
 * Sets up one headless MicroEmulator device with in-memory record stores, so that the game's
 * MIDlets find a display, fonts and storage. The static flag, checked under the class lock, makes
 * only the first call build the context. Later calls leave the existing device and record stores
 * in place for every test class run in the same JVM.
 */
import java.io.InputStream;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// Test helper: MicroEmulator's 240x320 device, with no screen and record stores in memory.
public final class Emulator {

	private static boolean started;

	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		// Set before any display or font object is made, so the AWT-based J2SE classes run where
		// no screen is attached.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final NoUiDisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public org.microemu.DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Resources are looked up on the test class path, which is where GameUtilsTest writes
			// its test pack.
			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common emulator = new Common(context);
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		J2SEDevice device = new J2SEDevice();
		device.init(context, "org/microemu/device/large/device.xml");
		emulator.setDevice(device);
	}
}
