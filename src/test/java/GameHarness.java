import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game as MicroEmulator runs it, with no display: GMIDlet is started through the
 * emulator's own class loader, keys go in through the display, and the game's state is read
 * back by reflection. The record store lives in memory and is kept across restarts.
 */
public final class GameHarness {
	/**
	 * Key codes as the display receives them. Digit and symbol keys are passed as their
	 * characters, such as '4' or '#'.
	 */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Urls the game handed to the platform. */
	public static final Vector requests = new Vector();
	/**
	 * Set only by the emulator's notifyDestroyed below, and cleared by each launch.
	 */
	public static boolean destroyed;

	/**
	 * Replaced only by start and startToLogo, so restart launches the new game on the saves of the
	 * game before.
	 */
	private static RecordStoreManager store;
	// the running game's class loader, which outlives the MIDlet's context once the game ends
	private static ClassLoader loader;

	/** Starts the game afresh, with no saves. */
	public static void start(String... extraArgs) throws Exception {
		// A fresh store must be in place before the launch, which hands it to the emulator.
		store = new MemoryRecordStoreManager();
		restart(extraArgs);
	}

	/** Starts the game again, keeping the saves of the game before. */
	public static void restart(String... extraArgs) throws Exception {
		launch(extraArgs);
		// A null instance or phase throws NullPointerException, which waitFor treats as "not yet".
		waitFor("the game thread", 30000, () -> null != staticField("GameScreen", "gameState") && 4 <= (Integer) field(staticField("GameScreen", "instance"), "phase"));
	}

	/** Starts the game afresh, with no saves, and returns at once, while its logo shows. */
	public static void startToLogo() throws Exception {
		store = new MemoryRecordStoreManager();
		launch();
	}

	private static void launch(String... extraArgs) throws Exception {
		// The old game loop must be ended before a second one starts, or both would run on the
		// shared static state.
		stop();
		destroyed = false;
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }

			public InputStream getResourceAsStream(String name) {
				// Resources come through the running MIDlet's class, so they are found by the
				// emulator's class loader.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requests.addElement(url);
				// The url is only recorded; nothing is opened.
				return false;
			}
		};
		Common emulator = new Common(context) {
			public void notifyDestroyed(MIDletContext midletContext) {
				// Only a flag: the emulator is not shut down, so a later launch can still start a
				// game.
				destroyed = true;
			}
		};
		List args = new ArrayList(Arrays.asList("--logCallLocation", "false"));
		// Extra options go before the device and jad options, so the class name GMIDlet stays last
		// in the list.
		args.addAll(Arrays.asList(extraArgs));
		args.addAll(Arrays.asList("--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/bomberman.jad", "GMIDlet"));
		emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		// Must come before initMIDlet, so the game's first read of its saves already uses this
		// store.
		emulator.setRecordStoreManager(store);
		emulator.initMIDlet(true);
		// Game classes are resolved through this loader. The test's own class path could load
		// other copies, each with statics of its own.
		loader = midlet().getClass().getClassLoader();
	}

	/** Holds the game loop still, with GameScreen's own pause flag, while a test arranges the game. */
	public static void freeze(boolean on) throws Exception {
		setField(staticField("GameScreen", "instance"), "paused", on);
		// The wait lets a frame already in progress finish before the test edits state. Unfreezing
		// does not wait.
		Thread.sleep(on ? 250 : 0);
	}

	/** Ends the game loop of a game started before, as its exit does. */
	public static void stop() throws Exception {
		// No game has been launched in this JVM, so there is no loop to end.
		if (null == loader)
			return;
		Object screen = staticField("GameScreen", "instance");
		if (null != screen && (Boolean) field(screen, "running")) {
			setField(screen, "running", Boolean.FALSE);
			// Gives the loop time to see the flag and leave.
			Thread.sleep(300);
		}
	}

	/** Starts the game and waits for the main menu. */
	public static void startToMainMenu() throws Exception {
		start();
		// The game can show screen 2 before screen 3; one FIRE moves it on.
		if (2 == waitScreen(2, 3))
			press(FIRE);
		waitScreen(3);
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Class gameClass(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	private static Field findField(Class c, String name) throws Exception {
		// getDeclaredField sees only one class's own fields, so superclasses are searched too. The
		// nearest declaration wins.
		for (; null != c; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object field(Object target, String name) throws Exception {
		return findField(target.getClass(), name).get(target);
	}

	public static void setField(Object target, String name, Object value) throws Exception {
		findField(target.getClass(), name).set(target, value);
	}

	public static Object staticField(String className, String name) throws Exception {
		return findField(gameClass(className), name).get(null);
	}

	public static void setStaticField(String className, String name, Object value) throws Exception {
		findField(gameClass(className), name).set(null, value);
	}

	public static Object call(Object target, String name, Object... args) throws Exception {
		// Methods are matched by name and argument count only, so the first overload with that
		// count is called. Exceptions it throws come back wrapped by invoke.
		for (Class c = target.getClass(); null != c; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	public static Object canvas() throws Exception {
		return staticField("GameScreen", "gameState");
	}

	public static Object board() throws Exception {
		return staticField("GameScreen", "boardScene");
	}

	public static Object classic() throws Exception {
		return staticField("GameScreen", "menuScene");
	}

	public static int intField(Object target, String name) throws Exception {
		// Accepts any Number field (byte, short, int) and narrows it to int.
		return ((Number) field(target, name)).intValue();
	}

	public static int screen() throws Exception {
		return intField(canvas(), "screenState");
	}

	public static int frame() throws Exception {
		return ((Integer) staticField("GameScreen", "frameCounter")).intValue();
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			try {
				if (check.ok())
					return;
			} catch (NullPointerException e) {
			}
			// The check always runs once more before the timeout is declared, even with millis 0.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Waits for one of the screens and returns it. */
	public static int waitScreen(int... screens) throws Exception {
		// A one-element array, because the lambda can only capture effectively final locals.
		final int[] found = new int[1];
		waitFor("screen " + Arrays.toString(screens), 30000, () -> {
			for (int s : screens)
				if (screen() == s) {
					found[0] = s;
					return true;
				}
			return false;
		});
		return found[0];
	}

	/** Waits n frames, or until the game loop ends. */
	public static void waitFrames(int n) throws Exception {
		final int start = frame();
		// The limit grows with n: 10 frames allow 32000 ms. It also ends if the counter falls
		// below its start or the loop stops.
		waitFor(n + " frames", 30000 + n * 200, () -> frame() - start >= n || frame() < start || gameEnded());
	}

	private static boolean gameEnded() throws Exception {
		return !(Boolean) field(staticField("GameScreen", "instance"), "running");
	}

	/**
	 * A short press: the key is released as soon as one frame has latched it, as a tap on a phone
	 * lasts about one frame.
	 */
	public static void press(int key) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		final int start = frame();
		display.keyPressed(key);
		// The key is released only once the game has latched it, or after two frames, so the tap
		// is not lost between frames.
		waitFor("the key to be latched", 30000, () -> 0 != (Integer) staticField("GameScreen", "inputState") || frame() - start >= 2 || gameEnded());
		display.keyReleased(key);
		// One more frame, so the release is seen before the next key is pressed.
		waitFrames(1);
	}

	public static void hold(int key, int frames) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		waitFrames(frames);
		display.keyReleased(key);
		waitFrames(1);
	}

	public static void type(int... keys) throws Exception {
		for (int k : keys)
			press(k);
	}

	public static BufferedImage screenshot() throws Exception {
		// 240 by 320, the size the device is given at launch.
		BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		// the game paints only a frame it has readied
		setStaticField("GameScreen", "frameReady", Boolean.TRUE);
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, 0, 0, 240, 320);
		g.dispose();
		return image;
	}
}
