/*
 * Gives each test a fresh GameCanvas on a MicroEmulator device that has no window. The device is
 * built once per class loader by startDevice. Each test then builds its canvas before it runs and
 * stops it afterwards.
 */
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper: each test runs in a new game, on MicroEmulator's device without
// its window, so that the lcdui images, graphics and canvases work on this JVM
abstract class RunningGame {

	/**
	 * Static, so every test class sharing this class loader reuses the one device instead of
	 * building another.
	 */
	private static boolean started;

	protected GameCanvas canvas;

	@Before
	public void startGame() throws Exception {
		// The device is set up first, so it is in place before the canvas is created.
		startDevice();
		canvas = new GameCanvas();
	}

	@After
	public void stopGame() {
		// The canvas stays null if startGame threw before assigning it.
		if(canvas != null) {
			canvas.stop();
		}
	}

	private static void startDevice() throws Exception {
		if(started) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				// With no display component, nothing is shown on screen.
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources the game asks for come from the test class path.
				return RunningGame.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		DeviceFactory.setDevice(DeviceImpl.create(context,
				RunningGame.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
				J2SEDevice.class));
		// This is set only after setDevice returns, so if setup throws, the next test tries again.
		started = true;
	}

}
