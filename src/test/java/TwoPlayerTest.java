import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two-player game over Bluetooth: this JVM is one phone and the emulated air, a TwoPlayerPeer
 * JVM the other phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerTest {
	private static TwoPlayerPeer peer;

	/**
	 * The emulated air must run before either test searches or hosts.
	 */
	@BeforeClass
	public static void air() throws Exception {
		TwoPlayerPeer.startAir();
	}

	@AfterClass
	public static void stopPeer() {
		// The peer stays null when the linked test fails before creating it.
		if (null != peer)
			peer.stop();
	}

	/** From the program's start to screen 12, where choice 0 hosts a game and 1 joins one. */
	static void openLinkScreen(int choice) throws Exception {
		StoryGameTest.toGameMenu(false);
		FrontEndTest.pick("optionsIndex", 8);
		GameHarness.waitScreen(12);
		if (1 == choice)
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
	}

	/** The state both phones must agree on, in one line. */
	static String describe() throws Exception {
		Object board = GameHarness.board();
		int[][] entities = (int[][]) GameHarness.field(board, "entities");
		return "screen " + GameHarness.screen() + " phase " + GameHarness.field(board, "phase") + " mode " + GameHarness.field(board, "firstPlayer")
				+ " round " + GameHarness.field(board, "round")
				+ " tiles " + Arrays.deepHashCode((short[][]) GameHarness.field(board, "tileFlags"))
				+ " p0 " + entities[0][5] + "," + entities[0][6] + "," + entities[0][1] + "," + entities[0][2]
				+ " p1 " + entities[1][5] + "," + entities[1][6] + "," + entities[1][1] + "," + entities[1][2];
	}

	/**
	 * The lines of text on the screen, read back by giving each glyph of the board's font a colour
	 * of its own; texts on one line are joined by '/'.
	 */
	static String rows() throws Exception {
		Object font = GameHarness.field(GameHarness.board(), "font");
		String chars = (String) GameHarness.field(font, "characters");
		int w = GameHarness.intField(font, "cellWidth"), h = GameHarness.intField(font, "cellHeight");
		int[] rgb = new int[chars.length() * w * h];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = 0xFF123400 | i % (chars.length() * w) / w;
		GameHarness.setField(font, "glyphs", Image.createRGBImage(rgb, chars.length() * w, h, false));
		// Two frames let the board redraw with the swapped glyphs before the shot.
		GameHarness.waitFrames(2);
		BufferedImage shot = GameHarness.screenshot();
		List<String> lines = new ArrayList<>();
		// The scan assumes a 240 by 320 screen.
		for (int y = 0; y < 320; y++) {
			String line = "";
			for (int x = 0; x < 240; x++) {
				int p = shot.getRGB(x, y) & 0xffffff;
				// Only font pixels carry 0x1234 in red and green; the blue byte is the glyph
				// index.
				if (0x123400 == (p & 0xffff00)) {
					line += chars.charAt(p & 0xff);
					// The glyph image is opaque, so the first match is a cell's left edge;
					// skipping the cell reads each glyph once.
					x += w - 1;
				} else if (!line.isEmpty() && !line.endsWith("/"))
					line += "/";
			}
			line = line.replaceAll("/$", "");
			// A text line spans h pixel rows, so adjacent equal lines collapse into one, even
			// genuinely repeated ones.
			if (!line.isEmpty() && (lines.isEmpty() || !line.equals(lines.get(lines.size() - 1))))
				lines.add(line);
		}
		return String.join("|", lines);
	}

	private static String get(String line, String key) {
		String[] words = line.split(" ");
		// A missing key gives index -1, so this returns the first word.
		return words[Arrays.asList(words).indexOf(key) + 1];
	}

	@Test
	public void joinWithoutAHostShowsTheErrorAndReturns() throws Exception {
		openLinkScreen(1);
		Object canvas = GameHarness.canvas();
		GameHarness.waitFor("the search to fail", 60000, () -> 2 == GameHarness.intField(GameHarness.field(canvas, "link"), "state"));
		assertEquals(0, GameHarness.intField(GameHarness.field(canvas, "link"), "error"));
		assertEquals(12, GameHarness.screen());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(4, GameHarness.waitScreen(4));
		assertNull(GameHarness.field(canvas, "link"));
	}

	@Test
	public void linkedPhonesPlayOneBoard() throws Exception {
		openLinkScreen(0);
		peer = new TwoPlayerPeer();
		peer.send("join");
		StoryGameTest.waitPhase(1);
		String joiner = peer.send("wait 1");
		// both boards hold the same stage and layout; this phone drives entity 0, the other 1
		assertEquals(get(describe(), "tiles"), get(joiner, "tiles"));
		assertEquals("0", get(describe(), "mode"));
		assertEquals("1", get(joiner, "mode"));

		// a move made on one phone shows on the other
		String start = get(describe(), "p0");
		GameHarness.hold(GameHarness.RIGHT, 3);
		GameHarness.waitFrames(15);
		assertNotEquals(start, get(describe(), "p0"));
		// The peer's reply to a press is its own state line.
		assertEquals(get(describe(), "p0"), get(peer.send("press 0"), "p0"));
		start = get(describe(), "p1");
		peer.send("hold " + GameHarness.LEFT + " 3");
		peer.send("wait 1");
		GameHarness.waitFrames(15);
		assertNotEquals(start, get(describe(), "p1"));
		assertEquals(get(describe(), "p1"), get(peer.send("press 0"), "p1"));

		// this phone's bomber stays on his bomb: the other wins the round on both phones, and a
		// key on either moves both on to the next round
		GameHarness.press(GameHarness.FIRE);
		StoryGameTest.waitPhase(6);
		joiner = peer.send("wait 6");
		// The fourth field is entities[1][2], which must read 1 on both phones.
		assertEquals("1", get(describe(), "p1").split(",")[3]);
		assertEquals("1", get(joiner, "p1").split(",")[3]);
		// both result panels show this phone's bomber first: the joiner with 1 win, the host with 0
		assertTrue(rows().contains("Player 1/0 wins|Player 2/1 wins|"));
		assertTrue(peer.send("rows").contains("Player 2/1 wins|Player 1/0 wins|"));
		peer.send("press " + GameHarness.FIRE);
		StoryGameTest.waitPhase(1);
		joiner = peer.send("wait 1");
		assertEquals("1", get(describe(), "round"));
		assertEquals("1", get(joiner, "round"));

		// quitting from the other phone's pause menu takes it to the menus and breaks the link:
		// this board ends at once, shows the link's error and returns to the menus
		peer.send("press " + GameHarness.SOFT_RIGHT);
		peer.send("press " + GameHarness.UP);
		assertEquals("4", get(peer.send("press " + GameHarness.FIRE), "screen"));
		GameHarness.waitFor("the board to end", 10000, () -> !(Boolean) GameHarness.field(GameHarness.canvas(), "sceneOpen"));
		assertEquals(12, GameHarness.screen());
		// Error 2 marks a broken link, unlike the 0 after a failed search.
		assertEquals(2, GameHarness.intField(GameHarness.field(GameHarness.canvas(), "link"), "error"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(4, GameHarness.waitScreen(4));
	}
}
