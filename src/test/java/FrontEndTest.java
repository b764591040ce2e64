/*
 * Drives the menus, options, records and settings through GameHarness: each test starts the
 * program, presses keys, then reads canvas fields by reflection, waiting for a screen number
 * before it checks the next step. As these tests use them, screen 2 is the music prompt, 3 the
 * main menu, 4 the game menu and 13 the exit prompt. The pick helper turns a menu id into a row by
 * looking it up in the canvas's menuItemIds, so tests name items by id rather than by position.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The menus, options, records and settings, from GMIDlet's start. */
public class FrontEndTest {
	/**
	 * Fetched on each call rather than kept, since the options test has to read the canvas again
	 * after a restart.
	 */
	private static Object canvas() throws Exception {
		return GameHarness.canvas();
	}

	/**
	 * Gives the row of id in ids: in the full main menu {0,1,2,3,4,5} id 4 is row 4, but in
	 * {0,1,3,4,5} it is row 3; an absent id fails the test.
	 */
	private static int indexOf(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == id)
				return i;
		throw new AssertionError("no item " + id);
	}

	/** Moves the list cursor named by cursorField down to the item with this id and selects it. */
	static void pick(String cursorField, int id) throws Exception {
		int index = indexOf((int[]) GameHarness.field(canvas(), "menuItemIds"), id);
		// Only DOWN is pressed, so a target above the cursor is reached only if the list wraps.
		while (GameHarness.intField(canvas(), cursorField) != index)
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void startGoesFromTheLogoToTheMusicPromptAndTheMainMenu() throws Exception {
		// waitScreen gives back the screen it reached, so each assertEquals also checks that the
		// wait ended on that screen.
		GameHarness.start();
		assertEquals(2, GameHarness.waitScreen(2));
		assertTrue((Boolean) GameHarness.field(canvas(), "musicOn"));
		// Music starts on, and DOWN on the prompt turns it off.
		GameHarness.press(GameHarness.DOWN);
		assertFalse((Boolean) GameHarness.field(canvas(), "musicOn"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(3, GameHarness.waitScreen(3));
		// music off on the prompt sets the volume to 0
		assertEquals(0, GameHarness.intField(canvas(), "volume"));
	}

	@Test
	public void mainMenuItemsOpenTheirScreensAndClassicHandsOver() throws Exception {
		GameHarness.startToMainMenu();
		// both urls are set, so the full menu shows
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, (int[]) GameHarness.field(canvas(), "menuItemIds"));
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, GameHarness.intField(canvas(), "selectedIndex"));
		GameHarness.press(GameHarness.UP);
		assertEquals(0, GameHarness.intField(canvas(), "selectedIndex"));
		// Pairs of {main-menu id, screen it opens}; SOFT_RIGHT then leads back to the main menu
		// each time.
		int[][] itemScreens = { { 2, 9 }, { 3, 5 }, { 4, 6 }, { 5, 7 }, { 0, 26 } };
		for (int[] item : itemScreens) {
			pick("selectedIndex", item[0]);
			assertEquals(item[1], GameHarness.waitScreen(item[1]));
			GameHarness.press(GameHarness.SOFT_RIGHT);
			assertEquals(3, GameHarness.waitScreen(3));
		}
		// The classic mode takes over the frames instead of opening a menu screen: GameScreen's
		// phase becomes 5 and the canvas's classicMode is set.
		pick("selectedIndex", 1);
		Object screen = GameHarness.staticField("GameScreen", "instance");
		GameHarness.waitFor("the classic mode", 5000, () -> 5 == GameHarness.intField(screen, "phase"));
		assertTrue((Boolean) GameHarness.field(canvas(), "classicMode"));
	}

	@Test
	public void exitConfirmNoReturnsAndYesEndsTheProgram() throws Exception {
		GameHarness.startToMainMenu();
		// SOFT_RIGHT on the main menu asks to quit; the first choice, taken by FIRE, returns
		// without ending the program.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(13, GameHarness.waitScreen(13));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(3, GameHarness.waitScreen(3));
		assertFalse(GameHarness.destroyed);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitScreen(13);
		// UP moves to the other choice, which ends the program.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the program to end", 5000, () -> GameHarness.destroyed);
	}

	@Test
	public void optionsAreSavedOnLeavingAndReadBackOnTheNextStart() throws Exception {
		GameHarness.startToMainMenu();
		pick("selectedIndex", 4);
		GameHarness.waitScreen(6);
		Object c = canvas();
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, (int[]) GameHarness.field(c, "menuItemIds"));
		// Rows as in OPTIONS_MENU: hints, vibration, volume, sound mode; RIGHT and LEFT change the
		// row the cursor stands on.
		GameHarness.press(GameHarness.RIGHT);
		assertTrue((Boolean) GameHarness.field(c, "itemStockOn"));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.LEFT);
		assertFalse((Boolean) GameHarness.field(c, "vibrationOn"));
		GameHarness.press(GameHarness.DOWN);
		assertEquals(3, GameHarness.intField(c, "volume"));
		GameHarness.type(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT);
		// the volume stops at 5; select then wraps it to 0, which turns the music off
		assertEquals(5, GameHarness.intField(c, "volume"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameHarness.intField(c, "volume"));
		assertFalse((Boolean) GameHarness.field(c, "musicOn"));
		// Five presses of FIRE take the volume from 0 up to 5, and LEFT then lowers it to 4.
		GameHarness.type(GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.LEFT);
		assertEquals(4, GameHarness.intField(c, "volume"));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameHarness.intField(c, "soundMode"));
		// the row cursor wraps from the last row to the first
		GameHarness.press(GameHarness.DOWN);
		assertEquals(0, GameHarness.intField(c, "listIndex"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitScreen(3);

		// The settings saved on leaving are already loaded again by the time the music prompt
		// shows.
		GameHarness.restart();
		GameHarness.waitScreen(2);
		c = canvas();
		assertTrue((Boolean) GameHarness.field(c, "itemStockOn"));
		assertFalse((Boolean) GameHarness.field(c, "vibrationOn"));
		assertEquals(4, GameHarness.intField(c, "volume"));
		assertEquals(2, GameHarness.intField(c, "soundMode"));
	}

	@Test
	public void helpShowsTheVersionAndJumpsToATopic() throws Exception {
		GameHarness.startToMainMenu();
		pick("selectedIndex", 5);
		GameHarness.waitScreen(7);
		// The help lines are joined with '|' so that one contains check covers every line.
		String text = String.join("|", (String[]) GameHarness.field(canvas(), "menuItems"));
		assertTrue(text, text.contains("version 1.0.0"));
		assertFalse("entry 4 is left out", text.contains("Unused"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue((Boolean) GameHarness.field(canvas(), "showingHelpTitles"));
		assertEquals(8, ((String[]) GameHarness.field(canvas(), "helpTitles")).length);
		// DOWN, DOWN, FIRE picks the third title, so the text scrolls to the start of entry 2.
		GameHarness.type(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		int[] offsets = (int[]) GameHarness.field(canvas(), "helpEntryOffsets");
		assertFalse((Boolean) GameHarness.field(canvas(), "showingHelpTitles"));
		assertEquals(offsets[2], GameHarness.intField(canvas(), "scrollOffset"));
		assertTrue(offsets[2] > offsets[1]);
	}

	@Test
	public void portalHandsItsUrlToTheHostAndExits() throws Exception {
		GameHarness.startToMainMenu();
		pick("selectedIndex", 3);
		GameHarness.waitScreen(5);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor("the program to end", 5000, () -> GameHarness.destroyed);
		// Leaving through the portal hands the URL to the host and ends the program; the harness
		// records each URL handed over in requests.
		assertEquals("http://localhost:8080/portal", GameHarness.requests.lastElement());
	}

	@Test
	public void rankingUrlCarriesTheSignedScoreToken() throws Exception {
		GameHarness.startToMainMenu();
		pick("selectedIndex", 2);
		GameHarness.waitScreen(9);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor("the program to end", 5000, () -> GameHarness.destroyed);
		String url = (String) GameHarness.requests.lastElement();
		// The id holds 32 hex digits, and its first 16 must be the install time. The s value is
		// two hex digits of checksum followed by 1 to 8 hex digits of encoded score.
		Matcher m = Pattern.compile("http://localhost:8080/ranking\\?GID=7&id=([0-9a-f]{32})&l=en&s=([0-9a-f]{2})([0-9a-f]{1,8})").matcher(url);
		assertTrue(url, m.matches());
		long installTime = ((Long) GameHarness.staticField("BombermanCanvas", "installTime")).longValue();
		assertEquals(installTime, Long.parseUnsignedLong(m.group(1).substring(0, 16), 16));
		// the checksum byte makes the bytes of the encoded score sum to 0 mod 256
		int encoded = (int) Long.parseLong(m.group(3), 16);
		int sum = Integer.parseInt(m.group(2), 16);
		// Example: an encoded score of 0x1F4 has bytes 0xF4 and 0x01, which sum to 0xF5; a
		// checksum of 0x0B brings the total to 0x100, and its low byte is 0.
		for (int i = 0; i < 4; i++)
			sum += encoded >> (8 * i) & 0xff;
		assertEquals(0, sum & 0xff);
	}

	@Test
	public void gameMenuShowsHintsPromptStoryAndSeededRecords() throws Exception {
		GameHarness.startToMainMenu();
		pick("selectedIndex", 0);
		GameHarness.waitScreen(26);
		// the three choices wrap
		GameHarness.press(GameHarness.UP);
		assertEquals(2, GameHarness.intField(canvas(), "itemStockChoice"));
		// From the third choice, FIRE opens the item-stock help rather than leaving the prompt.
		GameHarness.press(GameHarness.FIRE);
		assertTrue((Boolean) GameHarness.field(canvas(), "showingItemStockHelp"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertFalse((Boolean) GameHarness.field(canvas(), "showingItemStockHelp"));
		// UP moves to the second choice, and FIRE on it turns item stock on and opens the game
		// menu.
		GameHarness.type(GameHarness.UP, GameHarness.FIRE);
		assertEquals(4, GameHarness.waitScreen(4));
		assertTrue((Boolean) GameHarness.field(canvas(), "itemStockOn"));
		assertArrayEquals(new int[] { 6, 8, 9, 10, 11 }, (int[]) GameHarness.field(canvas(), "menuItemIds"));

		pick("optionsIndex", 10);
		GameHarness.waitScreen(8);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitScreen(4);
		pick("optionsIndex", 11);
		GameHarness.waitScreen(10);
		assertArrayEquals(new int[] { 2500, 1000, 600 }, (int[]) GameHarness.field(canvas(), "recordScores"));
		String[] lines = (String[]) GameHarness.field(canvas(), "menuItems");
		// Three records, each taking two lines.
		assertEquals(6, lines.length);
		assertEquals("Score 2500 - Stage 11", lines[0]);
		GameHarness.waitFrames(2);
		// the medals stand left of the first line of each record
		BufferedImage shot = GameHarness.screenshot();
		// The gold, silver and bronze medal colours are looked for anywhere down pixel column 15
		// of the 320-row screen.
		int[] medals = { 0xE6BE28, 0xBEBEC8, 0xB46E32 };
		for (int medal : medals) {
			boolean found = false;
			for (int y = 0; y < 320 && !found; y++)
				found = (shot.getRGB(15, y) & 0xffffff) == medal;
			assertTrue(Integer.toHexString(medal), found);
		}
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitScreen(4);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitScreen(3);
		// the prompt shows on the first play only
		pick("selectedIndex", 0);
		assertEquals(4, GameHarness.waitScreen(4));
	}

	@Test
	public void hideNotifyPausesAndAKeyResumes() throws Exception {
		// during the logo, before the menus exist, it does nothing
		GameHarness.startToLogo();
		GameHarness.waitFor("the canvas", 5000, () -> null != GameHarness.staticField("GameScreen", "instance"));
		Object screen = GameHarness.staticField("GameScreen", "instance");
		GameHarness.call(screen, "hideNotify");
		// hideNotify during the logo leaves the phase below 3.
		assertTrue(3 > GameHarness.intField(screen, "phase"));
		GameHarness.startToMainMenu();
		GameHarness.call(GameHarness.staticField("GameScreen", "instance"), "hideNotify");
		// The pause holds for the following frames, until a key is pressed.
		assertTrue((Boolean) GameHarness.field(canvas(), "paused"));
		GameHarness.waitFrames(3);
		assertTrue((Boolean) GameHarness.field(canvas(), "paused"));
		GameHarness.press(GameHarness.DOWN);
		assertFalse((Boolean) GameHarness.field(canvas(), "paused"));
		// the key only resumes
		assertEquals(0, GameHarness.intField(canvas(), "selectedIndex"));
	}

	@Test
	public void firstStartWithTwoLanguagesAsksForOneAndLoadsItsTexts() throws Exception {
		// The lang2 class path holds two languages, so the first start asks for one on screen 1
		// before the music prompt.
		GameHarness.start("--appclasspath", "target/test-classes/lang2");
		assertEquals(1, GameHarness.waitScreen(1, 2));
		assertArrayEquals(new String[] { "English", "Deutsch" }, (String[]) GameHarness.staticField("BombermanCanvas", "languageNames"));
		// DOWN picks the second name, Deutsch, so the texts load in that language.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameHarness.waitScreen(2));
		assertEquals("Mit Musik spielen?", ((String[][]) GameHarness.staticField("BombermanCanvas", "textTables"))[7][0]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitScreen(3);
		pick("selectedIndex", 4);
		GameHarness.waitScreen(6);
		// with two languages the options hold the language row
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4 }, (int[]) GameHarness.field(canvas(), "menuItemIds"));
		// UP wraps from the first row to the language row, and RIGHT switches back to English.
		GameHarness.type(GameHarness.UP, GameHarness.RIGHT);
		assertEquals("Play with music?", ((String[][]) GameHarness.staticField("BombermanCanvas", "textTables"))[7][0]);
	}
}
