import static org.junit.Assert.*;

import java.util.Arrays;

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

	@BeforeClass
	public static void air() throws Exception {
		TwoPlayerPeer.startAir();
	}

	@AfterClass
	public static void stopPeer() {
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
		return "screen " + GameHarness.screen() + " phase " + GameHarness.field(board, "messageX") + " mode " + GameHarness.field(board, "mode")
				+ " round " + GameHarness.field(board, "round")
				+ " tiles " + Arrays.deepHashCode((short[][]) GameHarness.field(board, "tileFlags"))
				+ " p0 " + entities[0][5] + "," + entities[0][6] + "," + entities[0][1] + "," + entities[0][2]
				+ " p1 " + entities[1][5] + "," + entities[1][6] + "," + entities[1][1] + "," + entities[1][2];
	}

	private static String get(String line, String key) {
		String[] words = line.split(" ");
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
		assertEquals("1", get(describe(), "p1").split(",")[3]);
		assertEquals("1", get(joiner, "p1").split(",")[3]);
		peer.send("press " + GameHarness.FIRE);
		StoryGameTest.waitPhase(1);
		joiner = peer.send("wait 1");
		assertEquals("1", get(describe(), "round"));
		assertEquals("1", get(joiner, "round"));

		// a broken link shows its error and returns to the menus
		peer.stop();
		GameHarness.waitFor("the board to end", 10000, () -> !(Boolean) GameHarness.field(GameHarness.canvas(), "quitRequested"));
		assertEquals(12, GameHarness.screen());
		assertEquals(2, GameHarness.intField(GameHarness.field(GameHarness.canvas(), "link"), "error"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(4, GameHarness.waitScreen(4));
	}
}
