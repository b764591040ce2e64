/*
 * Runs the game's canvas. A thread loop calls updateFrame and then repaints about every 120 ms,
 * and a phase number picks what each frame does and draws. The phases move from logo loading
 * through a pixel reveal and a sliding logo, then staged resource setup, then the game state and
 * any open menu or board scene until exit. Key and touch events become action bits in shared
 * static arrays, which latchInput snapshots at the start of each update, so other classes read
 * input through the static query methods. Static helpers also load resources, length-prefixed
 * images and clipped sprite frames.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable, Constants {
	/**
	 * Set by the constructor; the static soft-key and repaint helpers dereference it, so a
	 * GameScreen must be built before they are called.
	 */
	private static GameScreen instance = null;

	private static BoardScene boardScene = null;
	private static MenuScene menuScene = null;
	/**
	 * Created in the first init step and null until phase 3 runs, which is why keyPressed and
	 * pauseGame check it.
	 */
	private static BombermanCanvas gameState = null;

	private static BitmapFont smallFont = null;
	private static BitmapFont largeFont = null;
	private static SoundPlayer soundPlayer = null;

	/**
	 * Counts updated frames; run resets it to 0 at start and whenever it reaches 16777215.
	 */
	public static int frameCounter = 0;

	private int canvasWidth = 0;
	private int canvasHeight = 0;

	/**
	 * 0 loads the logo, 1 runs the pixel reveal, 2 slides the logo, 3 builds scenes over several
	 * frames, 4 runs the game state, 5 runs an open menu or board scene, and 6 stops the loop.
	 * updateFrame and paintPhase both switch on it.
	 */
	private int phase = 0;
	/**
	 * Which step of initScenes runs next; one step runs per frame, so the loading is spread over
	 * several frames.
	 */
	private int initStep = 0;
	private boolean running = false;
	private Image[] logoImages = new Image[2];
	/**
	 * Index 0 holds bits pressed since the last latch, 1 the bits currently held, and 2 the bits
	 * released since the last latch.
	 */
	private static int[] inputCurrent = new int[3];
	private static int[] inputPrevious = new int[3];
	/**
	 * Held bits as latched at the start of the current update; isInputHeld, consumeInput and
	 * getInputState read this.
	 */
	private static int inputState;
	private boolean paused = false;
	/**
	 * Gate for paint: run and requestRepaint set it just before repainting, and paint clears it,
	 * so repaints the system asks for at other times draw nothing.
	 */
	private static boolean frameReady = false;

	// Pairs of raw key code and the key code it is mapped to.
	private static final int[] keyMap = { 32, 48, 101, 49, 114, 49, 116, 50, 121, 50, 117, 51, 105, 51, 100, 52, 102, 52,
			103, 53, 104, 53, 106, 54, 107, 54, 120, 55, 99, 55, 118, 56, 98, 56, 110, 57, 109, 57, 113, -6, 119, -6,
			111, -7, 112, -7 };

	private String softKeyLeftLabel = "";
	private String softKeyRightLabel = "";

	/**
	 * How far the slide image has moved right in phase 2; it grows by a thirtieth of the canvas
	 * width each frame.
	 */
	private int slideOffset = 0;
	private int pixelsRemaining = 0;
	private int pixelCount = 0;

	private int logoWidth, logoHeight;
	private int[] logoPixels;
	/**
	 * Per logo pixel, the current drawing scale during the reveal; -1 marks pixels left out of the
	 * animation.
	 */
	private int[] pixelSize;
	/**
	 * Indices of the animated pixels in ascending order; only the first pixelCount entries are
	 * used.
	 */
	private int[] pixelOrder;
	private boolean revealDone = false;
	/**
	 * Time the reveal finished; checkReveal waits 2000 ms after it before moving to phase 2.
	 */
	private long revealDoneTime = -1L;

	/**
	 * Clip rectangle that saveClip stores and restoreClip puts back around each drawSprite. These
	 * are shared statics, so all drawing through them has to stay on one thread.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	public GameScreen() {
		GameScreen.instance = this;
		setFullScreenMode(true);
	}

	/**
	 * Exceptions are printed rather than thrown, so a bad frame does not stop the display. The
	 * clip is reset to the full canvas after each phase draws.
	 */
	public final void paint(Graphics graphics) {

		if (!GameScreen.frameReady)
			return;

		try {
			if (this.running) {

				this.paintPhase(graphics);

				graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		GameScreen.frameReady = false;
	}

	/**
	 * Called when the canvas is hidden; pauses through pauseGame.
	 */
	public final void hideNotify() {
		if (this.paused)
			return;

		pauseGame();
	}

	public final void showNotify() {
	}

	/**
	 * Each pass latches input and updates, then repaints and waits for paint to finish, then
	 * sleeps out the rest of a 120 ms frame. Example: update plus paint taking 45 ms sleeps 75 ms;
	 * taking 130 ms only yields. When running turns false in phase 6, the loop ends and
	 * GMIDlet.exit is called.
	 */
	public final void run() {
		long frameEnd = 0L;
		long frameStart = 0L;

		this.canvasWidth = getWidth();
		this.canvasHeight = getHeight();

		try {
			this.running = true;

			frameLoop: while (true) {
				GameScreen.frameCounter = 0;

				while (this.running) {
					// The paused branch still repaints on each pass but skips the update and the
					// sleep.
					GameScreen.frameReady = true;

					if (this.paused == true) {
						repaint();
						serviceRepaints();
						continue;
					}

					frameStart = System.currentTimeMillis();
					this.updateFrame();

					repaint();
					serviceRepaints();
					frameEnd = System.currentTimeMillis();

					sleepFor(120L - (frameEnd - frameStart));

					// restart the counter before it grows too large
					if (16777215 <= ++GameScreen.frameCounter)
						continue frameLoop;
				}

				// Reached only after stopRunning has cleared running.
				GMIDlet.exit();
				return;

			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Lets other classes force an immediate paint outside the loop's timing; serviceRepaints
	 * blocks until paint has run.
	 */
	public static void requestRepaint() {
		GameScreen.frameReady = true;
		GameScreen.instance.repaint();
		GameScreen.instance.serviceRepaints();
	}

	/**
	 * With a scene open, the menu or board scene gets its own pause and the phase moves to 5 so
	 * that scene is updated. Otherwise, during phase 4, the game state is paused.
	 */
	private void pauseGame() {
		if (null != gameState && gameState.sceneOpen) {
			if (gameState.classicMode)
				menuScene.pause();
			else
				boardScene.openPauseMenu();

			this.phase = 5;
		} else if (4 == this.phase) {
			gameState.pauseGame();
		}

	}

	/**
	 * A zero or negative delay means the frame ran over budget, so the thread only yields; an
	 * interrupt is ignored.
	 */
	private static void sleepFor(final long delayMillis) {
		try {
			if (0L < delayMillis)
				Thread.sleep(delayMillis);
			else
				Thread.yield();
		} catch (final Exception exception) {
		}
	}

	/**
	 * Loading failures are swallowed and the phase still moves to 1, so the reveal runs with
	 * whatever was loaded.
	 */
	private void loadLogo() {
		try {
			this.loadLogoData();

			this.logoImages[0] = Image.createImage("/h00.png");
			this.logoImages[1] = Image.createImage("/h01.png");
		} catch (Exception exception) {
		}

		this.phase = 1;
	}

	/**
	 * Latches input first so every phase handler sees the same snapshot for the whole frame.
	 */
	private void updateFrame() {
		try {
			this.latchInput();

			switch (this.phase) {
			case 0: {
				this.loadLogo();
			}

				break;

			case 1: {
				this.checkReveal();
			}

				break;

			case 2: {
				this.advanceSlide();
			}

				break;

			case 3: {
				this.initScenes();
			}

				break;

			case 4: {
				this.updateScenes();
			}

				break;

			case 5: {
				this.updateOpenScene();
			}

				break;

			// Clears running; the loop in run then exits.
			case 6:
				this.stopRunning();
				return;

			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Phases 0 and 3 draw nothing, which leaves the previous frame on screen while loading.
	 */
	private void paintPhase(final Graphics graphics) {

		try {
			switch (this.phase) {
			case 0:
			case 3:
				return;

			case 1:
				this.drawPixelScene(graphics);
				return;
			case 2:
				this.drawLogoSlide(graphics);
				return;
			case 4:
				drawGameState(graphics);
				return;
			case 5:
				this.drawScene(graphics);
				return;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void drawPixelScene(Graphics graphics) {
		this.drawPixelField(graphics);
	}

	private void drawLogoSlide(Graphics graphics) {
		this.drawLogo(graphics, this.logoImages[0], this.logoImages[1]);
	}

	private static void drawGameState(Graphics graphics) {
		gameState.render(graphics);
	}

	private static void drawScene(Graphics graphics) {
		if (gameState.classicMode)
			menuScene.render(graphics);
		else
			boardScene.render(graphics);
	}

	/**
	 * Moves on to the slide only after the reveal has finished and two seconds have passed, then
	 * frees the reveal arrays.
	 */
	private void checkReveal() {
		if (this.revealDone && 2000L < System.currentTimeMillis() - this.revealDoneTime) {
			this.phase = 2;
			this.releasePixels();
		}
	}

	/**
	 * Example: on a 240-pixel canvas the offset grows by 8 per frame, and the phase ends once it
	 * passes 320, after 41 frames; the logo images are then dropped.
	 */
	private void advanceSlide() {
		this.slideOffset += this.canvasWidth / 30;
		if (this.canvasWidth + this.canvasWidth / 3 < this.slideOffset) {
			this.phase = 3;
			this.logoImages = null;
		}
	}

	/**
	 * Builds and loads the game pieces one step per frame: the objects, the small font, the large
	 * font, the sounds, the game images, and finally wiring the scenes to the game state and
	 * canvas size. The last step switches to phase 4 without advancing initStep.
	 */
	private void initScenes() {
		switch (this.initStep) {
		case 0: {
			gameState = new BombermanCanvas();
			smallFont = new BitmapFont();
			largeFont = new BitmapFont();
			soundPlayer = new SoundPlayer();

			menuScene = new MenuScene();
			boardScene = new BoardScene();

			++this.initStep;
		}

			break;

		case 1: {
			smallFont.load("/sfont.png", "/sfont.xft");
			++this.initStep;
		}

			break;

		case 2: {
			largeFont.load("/lfont.png", "/lfont.xft");
			++this.initStep;
		}

			break;

		case 3: {
			soundPlayer.load(Constants.soundPaths);
			++this.initStep;
		}

			break;

		case 4: {
			gameState.loadImages();
			++this.initStep;
		}

			break;

		case 5: {
			// Must run after every font, sound and image has loaded, since it hands them to the
			// game state and scenes.
			gameState.init(largeFont, smallFont, soundPlayer, this.canvasWidth, this.canvasHeight);
			menuScene.attach(gameState, soundPlayer, this.canvasWidth, this.canvasHeight);
			boardScene.initGame(gameState, largeFont, smallFont, soundPlayer, this.canvasWidth, this.canvasHeight);

			this.phase = 4;
		}

			break;

		}
	}

	/**
	 * When the update opens a scene, classic mode loads, lays out and updates the menu scene;
	 * otherwise the board scene ticks in the current game mode and starts. Phase 5 then takes
	 * over. With no scene open, exitConfirmed leads to phase 6.
	 */
	private void updateScenes() {
		gameState.update();

		if (gameState.sceneOpen) {
			if (gameState.classicMode) {
				menuScene.loadResources();
				menuScene.computeLayout();
				menuScene.update();
			} else {
				boardScene.tick(gameState.gameMode);
				boardScene.startGame();
			}

			this.phase = 5;
		} else if (gameState.exitConfirmed) {
			this.phase = 6;
		}
	}

	/**
	 * While a scene is open it is updated each frame; once it closes, memory is collected and
	 * play resumes.
	 */
	private void updateOpenScene() {
		if (gameState.sceneOpen) {
			if (gameState.classicMode)
				menuScene.update();
			else
				boardScene.updateFrame();
		} else {
			// Asks for garbage collection before play resumes in phase 4.
			System.gc();
			this.phase = 4;
		}
	}

	private void stopRunning() {
		this.running = false;
	}

	/**
	 * True when any bit of mask is in the latched held state.
	 */
	public static boolean isInputHeld(final int mask) {
		if (0 != (GameScreen.inputState & mask))
			return true;

		return false;
	}

	/**
	 * Like isInputHeld, but a match clears all input state, so the key counts once and must be
	 * pressed again to be seen again.
	 */
	public static boolean consumeInput(final int mask) {
		boolean consumed = 0 != (GameScreen.inputState & mask);

		if (consumed)
			GameScreen.clearInput();

		return consumed;
	}

	public static int getInputState() {
		return GameScreen.inputState;
	}

	/**
	 * Copies the current arrays into the previous ones and exposes the held bits. Pressed and
	 * released bits are cleared for the next frame, while held bits stay until keyReleased,
	 * pointerReleased or clearInput.
	 */
	private static void latchInput() {
		for (int i = 0; i < 3; ++i)
			GameScreen.inputPrevious[i] = GameScreen.inputCurrent[i];

		GameScreen.inputState = GameScreen.inputPrevious[1];

		GameScreen.inputCurrent[0] = 0;
		GameScreen.inputCurrent[2] = 0;
	}

	/**
	 * Zeroes the current, previous and latched state together.
	 */
	public static void clearInput() {
		for (int i = 0; i < 3; ++i)
			GameScreen.inputCurrent[i] = GameScreen.inputPrevious[i] = 0;

		GameScreen.inputState = 0;
	}

	/**
	 * The raw code goes through keyMap and then becomes an action bit, which is marked as both
	 * pressed and held. The action also goes straight to the menu scene in classic mode or to the
	 * board scene otherwise, each only if it has been created.
	 */
	public final void keyPressed(int keyCode) {
		if (this.paused)
			return;

		keyCode = mapKeyCode(keyCode);
		final int action = keyToAction(keyCode);

		GameScreen.inputCurrent[0] |= action;
		GameScreen.inputCurrent[1] |= action;

		if (null != gameState && gameState.classicMode) {
			if (null != menuScene)
				menuScene.enterCheat(action);
		} else {
			if (null != boardScene)
				boardScene.handleKeyCode(action);
		}
	}

	/**
	 * Marks the action as released and removes it from the held bits.
	 */
	public final void keyReleased(int keyCode) {
		if (this.paused)
			return;

		keyCode = mapKeyCode(keyCode);
		final int action = keyToAction(keyCode);

		GameScreen.inputCurrent[2] |= action;
		GameScreen.inputCurrent[1] &= (~action);
	}

	/**
	 * Unmapped codes pass through unchanged. Example: raw 101 becomes 49, and raw 113 becomes -6.
	 */
	private static int mapKeyCode(int keyCode) {
		// The first matching pair wins.
		for (int i = 0; i < GameScreen.keyMap.length; i += 2) {
			if (keyCode == GameScreen.keyMap[i])
				return GameScreen.keyMap[i + 1];
		}

		return keyCode;
	}

	/**
	 * A touch in the bottom 35 pixels of the left or right third also acts as the matching soft
	 * key, so it can fire together with a grid key. The screen is then split into a 3 by 3 grid:
	 * the left column sends the key for Canvas LEFT, the right column RIGHT, and the middle column
	 * UP, FIRE or DOWN by row. Bounds are inclusive, so a touch exactly at x equal to width / 3
	 * fires both neighbouring columns.
	 */
	public final void pointerPressed(final int x, final int y) {
		if (this.paused)
			return;

		final int width = getWidth();
		final int height = getHeight();

		final int third = width / 3;

		if (0 <= x && x <= third && height - 35 <= y)
			keyPressed(-6);
		if (width - third <= x && x <= width && height - 35 <= y)
			keyPressed(-7);

		int w = width / 3;
		int h = height / 3;

		if (0 <= x && x <= w) {
			if (0 <= y && y <= h)
				keyPressed(getKeyCode(2));
			if (h <= y && y <= h * 2)
				keyPressed(getKeyCode(2));
			if (h * 2 <= y && y <= h * 3)
				keyPressed(getKeyCode(2));
		}

		if (w <= x && x <= w * 2) {
			if (0 <= y && y <= h)
				keyPressed(getKeyCode(1));
			if (h <= y && y <= h * 2)
				keyPressed(getKeyCode(8));
			if (h * 2 <= y && y <= h * 3)
				keyPressed(getKeyCode(6));
		}

		if (w * 2 <= x && x <= w * 3) {
			if (0 <= y && y <= h)
				keyPressed(getKeyCode(5));
			if (h <= y && y <= h * 2)
				keyPressed(getKeyCode(5));
			if (h * 2 <= y && y <= h * 3)
				keyPressed(getKeyCode(5));
		}
	}

	public final void pointerReleased(final int x, final int y) {
		// Lifting the finger releases every held key, as keyReleased does for its own.
		GameScreen.inputCurrent[2] |= GameScreen.inputCurrent[1];
		GameScreen.inputCurrent[1] = 0;
	}

	/**
	 * Null labels become empty strings; codes other than -6 and -7 are ignored.
	 */
	private void setSoftKeyLabel(final int softKey, String label) {
		if (null == label)
			label = "";

		if (softKey == -6)
			this.softKeyLeftLabel = label;
		else if (softKey == -7)
			this.softKeyRightLabel = label;
	}

	public static void setSoftKeys(final String left, final String right) {
		GameScreen.instance.setSoftKeyLabel(-6, left);
		GameScreen.instance.setSoftKeyLabel(-7, right);
	}

	/**
	 * Returns null for any code other than the two soft keys.
	 */
	public static String getSoftKeyLabel(final int softKey) {
		if (softKey == -6)
			return GameScreen.instance.softKeyLeftLabel;
		if (softKey == -7)
			return GameScreen.instance.softKeyRightLabel;

		return null;
	}

	/**
	 * Soft keys -6 and -7 and codes 48 to 57, 35 and 42 each map to one fixed bit. Other codes go
	 * through getGameAction, whose UP, LEFT, RIGHT, DOWN and FIRE become bits 4, 2, 8, 16 and 32.
	 * Anything else, including a code getGameAction rejects, gives 0.
	 */
	private int keyToAction(final int keyCode) {
		if (keyCode == -6)
			return 262144;
		if (keyCode == -7)
			return 524288;

		switch (keyCode) {
		case 48: {
			return 256;
		}

		case 49: {
			return 512;
		}

		case 50: {
			return 1024;
		}

		case 51: {
			return 2048;
		}

		case 52: {
			return 4096;
		}

		case 53: {
			return 8192;
		}

		case 54: {
			return 16384;
		}

		case 55: {
			return 32768;
		}

		case 56: {
			return 65536;
		}

		case 57: {
			return 131072;
		}

		case 35: {
			return 64;
		}

		case 42: {
			return 128;
		}

		default: {
			int gameAction = 0;

			try {
				gameAction = getGameAction(keyCode);
			} catch (Exception exception) {
			}

			switch (gameAction) {
			case 1:
				return 4;

			case 2:
				return 2;

			case 5:
				return 8;

			case 6:
				return 16;

			case 8:
				return 32;

			default:
				return 0;
			}
		}
		}
	}

	/**
	 * Paints the canvas white, draws main centred, and draws slide just left of it, shifted right
	 * by slideOffset so its right edge sits at mainX + slideOffset. It then refills white from
	 * that edge rightwards, beside the logo band and below it. Anchor 20 is top-left.
	 */
	private void drawLogo(final Graphics graphics, final Image main, final Image slide) {
		graphics.setColor(16777215);

		final int mainX = (this.canvasWidth - main.getWidth()) / 2;
		final int mainY = (this.canvasHeight - main.getHeight()) / 2;

		graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

		if (null != main)
			graphics.drawImage(main, mainX, mainY, 20);

		if (null != slide)
			graphics.drawImage(slide, mainX - slide.getWidth() + this.slideOffset, mainY, 20);

		graphics.fillRect(mainX + this.slideOffset, mainY, this.canvasWidth + 10, main.getHeight());
		graphics.fillRect(0, mainY, mainX, main.getHeight());
		graphics.fillRect(this.canvasWidth - mainX, mainY, mainX, main.getHeight());
		graphics.fillRect(0, mainY + main.getHeight(), this.canvasWidth, this.canvasHeight - mainY);
	}

	/**
	 * Reads the whole resource in 1024-byte chunks. Returns null if the resource is missing, since
	 * getResourceAsStream then yields null and read throws, or if reading fails.
	 */
	public static byte[] readResource(final String resourceName) {
		final InputStream input = GameScreen.class.getResourceAsStream(resourceName);
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];

		int bytesRead = 0;

		try {
			while (-1 != (bytesRead = input.read(buffer)))
				output.write(buffer, 0, bytesRead);
		} catch (Exception exception) {
			return null;
		}

		try {
			input.close();
		} catch (Exception exception) {
		}

		return output.toByteArray();
	}

	// Reads width and height as big-endian ints, followed by the ARGB pixels.
	private void loadLogoData() {
		try {
			int offset = 0;
			// Example: header bytes 00 00 00 40 and then 00 00 00 20 give a 64 by 32 logo,
			// followed by 2048 four-byte pixels.
			final byte[] data = this.readResource("lm_logo.png");

			this.logoWidth = (0xFF & data[offset++]) << 24;
			this.logoWidth |= (0xFF & data[offset++]) << 16;
			this.logoWidth |= (0xFF & data[offset++]) << 8;
			this.logoWidth |= (0xFF & data[offset++]);

			this.logoHeight = (0xFF & data[offset++]) << 24;
			this.logoHeight |= (0xFF & data[offset++]) << 16;
			this.logoHeight |= (0xFF & data[offset++]) << 8;
			this.logoHeight |= (0xFF & data[offset++]);

			this.logoPixels = new int[this.logoWidth * this.logoHeight];
			this.pixelSize = new int[this.logoWidth * this.logoHeight];
			this.pixelOrder = new int[this.logoWidth * this.logoHeight];

			final int[] indices = new int[this.logoWidth * this.logoHeight];

			int index = 0;

			while (offset < data.length) {
				this.logoPixels[index] = (0xFF & data[offset++]) << 24;
				this.logoPixels[index] |= (0xFF & data[offset++]) << 16;
				this.logoPixels[index] |= (0xFF & data[offset++]) << 8;
				this.logoPixels[index] |= (0xFF & data[offset++]);

				++index;
			}

			// Collects the animated pixel indices twice: pixelOrder keeps them in order for
			// drawing, while indices is a work list to pick from.
			this.pixelCount = 0;

			for (int i = 0; i < this.logoPixels.length; ++i) {
				final int rgb = 0xFFFFFF & this.logoPixels[i];

				this.pixelSize[i] = -1;

				// Only pixels that are neither pure black nor pure white are animated; the rest
				// keep size -1 and are never drawn.
				if (rgb != 0 && rgb != 16777215) {
					this.pixelOrder[this.pixelCount] = i;
					indices[this.pixelCount] = i;
					++this.pixelCount;
				}
			}

			// Assigns start sizes in random order: the i-th pixel picked gets 32 + i / 16. Picks 0
			// to 15 start at 32, picks 16 to 31 at 33, and so on, so later picks start larger and
			// appear later.
			final Random random = new Random();

			this.pixelsRemaining = this.pixelCount;

			for (int i = 0; i < this.pixelCount; ++i) {
				int span = this.pixelsRemaining - 1;

				if (span <= 0)
					span = 1;

				// Picks from the first span entries of the shrinking work list.
				final int picked = Math.abs(random.nextInt()) % span;

				this.pixelSize[indices[picked]] = 32 + (i >> 4);

				// Shifts the tail left to drop the picked index.
				for (int j = picked; j < this.pixelsRemaining - 1; ++j)
					indices[j] = indices[j + 1];

				--this.pixelsRemaining;
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void releasePixels() {
		this.logoPixels = null;
		this.pixelSize = null;
		this.pixelOrder = null;
	}

	/**
	 * Each frame shrinks every animated pixel's size by 4, down to 1, and draws it once the size
	 * is below 33, at its logo position scaled by size. Example: a pixel starting at 40 becomes 36
	 * and then 32, so it is first drawn on the second frame. Size 1 draws a single point; larger
	 * sizes draw a circle of diameter three times size.
	 */
	private void drawPixelField(final Graphics graphics) {
		graphics.setColor(16777215);

		graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

		boolean allDone = true;

		for (int i = 0; i < this.pixelCount; ++i) {
			final int index = this.pixelOrder[i];

			int size = this.pixelSize[index];

			if (size > 1) {
				size -= 4;

				if (size < 1)
					size = 1;

				allDone = false;
			}

			this.pixelSize[index] = size;

			if (size < 33) {
				// The whole expression is halved, since >> binds after + and -. This centres the
				// scaled logo horizontally and pushes it down by about 10 pixels.
				final int drawX = this.canvasWidth - this.logoWidth * size >> 1;
				final int drawY = this.canvasHeight + 21 - this.logoHeight * size >> 1;
				final int px = drawX + index % this.logoWidth * size;
				final int py = drawY + index / this.logoWidth * size;

				// Skips pixels lying wholly off the canvas.
				if (px > -size && py > -size && px < this.canvasWidth && py < this.canvasHeight) {
					graphics.setColor(0xFFFFFF & this.logoPixels[index]);

					if (1 < size)
						graphics.fillArc(px, py, size * 3, size * 3, 0, 360);
					else
						graphics.fillRect(px, py, size, size);
				}
			}
		}

		// allDone stays true only on a frame where every animated pixel was already at size 1 or
		// less, so the reveal ends one frame after the last pixel settles.
		if (!this.revealDone && allDone) {
			this.revealDone = true;
			this.revealDoneTime = System.currentTimeMillis();
		}
	}

	// Opens a resource and skips its leading int header.
	public static DataInputStream openDataStream(final String name) throws Exception {
		DataInputStream stream = null;

		stream = new DataInputStream(GMIDlet.instance.getClass().getResourceAsStream(name));
		stream.readInt();

		return stream;
	}

	/**
	 * Reads a length-prefixed image: an int byte count followed by that many bytes of image data,
	 * typically from a stream opened by openDataStream.
	 */
	public static Image readImage(final DataInputStream stream) throws Exception {
		final byte[] data = new byte[stream.readInt()];

		stream.readFully(data);

		return Image.createImage(data, 0, data.length);
	}

	public static void closeStream(final DataInputStream stream) throws Exception {
		if (null != stream)
			stream.close();
	}

	private static void saveClip(final Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	private static void restoreClip(final Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Intersects the rectangle with the saved clip, not the current one, so saveClip must run
	 * first. Returns false and leaves the clip unchanged when they do not overlap; a zero-width or
	 * zero-height overlap still counts. Example: x 10, width 32 against a saved clip from 0 to 240
	 * gives clip x 10, width 32.
	 */
	private static final boolean clipTo(final Graphics g, final int x, final int y, final int width, final int height) {
		int minX;
		int minY;
		int maxX;
		int maxY;

		minX = Math.max(x, GameScreen.clipX);
		minY = Math.max(y, GameScreen.clipY);
		maxX = Math.min(x + width, GameScreen.clipX + GameScreen.clipWidth);
		maxY = Math.min(y + height, GameScreen.clipY + GameScreen.clipHeight);

		final int clipW = maxX - minX;
		final int clipH = maxY - minY;

		if ((0 <= clipW) && (0 <= clipH)) {
			g.setClip(minX, minY, clipW, clipH);

			return true;
		}

		return false;
	}

	private static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Example: drawing the frame at srcX 32 to dx 10 places the sheet at x -22, so sheet column 32
	 * lands at 10. The caller's clip is restored afterwards.
	 */
	public static final void drawSprite(final Graphics g, final Image texture, int dx, int dy, final int srcX, final int srcY,
		final int frameW, final int frameH, int anchor) {
		saveClip(g);
		// The image is offset by srcX, srcY so only one frameW by frameH frame of the sheet falls
		// inside the clip.
		if (clipTo(g, dx, dy, frameW, frameH))
			drawImageAt(g, texture, dx - srcX, dy - srcY, anchor);

		restoreClip(g);
	}

	/**
	 * Vibrates for 300 ms only when the game state's vibration option is on; the game state must
	 * already exist.
	 */
	public static void vibrate() {
		if (gameState.vibrationOn) {
			try {
				GMIDlet.display.vibrate(300);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
}
