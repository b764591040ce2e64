/*
 * Starts the game on the first startApp call only: it records the MIDlet in instance, shows a new
 * GameScreen and runs it on a new thread. Pausing and destroying do nothing, and exit asks the
 * platform to end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet implements AppHost {
	public static GMIDlet instance = null;

	private static GameScreen gameRunnable = null;
	public static Display display = null;

	public final void startApp() throws MIDletStateChangeException {
		if (instance == null) {
			instance = this;
			gameRunnable = new GameScreen();
			display = Display.getDisplay(this);
			display.setCurrent(gameRunnable);
			final Thread thread = new Thread(gameRunnable);
			thread.start();
		}
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) {}

	public static void exit() {
		try {
			instance.notifyDestroyed();
		} catch (Exception e) {}
	}
}
