import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The story game (BoardScene) from the game menu. Each job runs from the program's start;
 * the board is arranged by reflection only where play would take too long, with the game loop held
 * still meanwhile.
 */
public class StoryGameTest {
	static final int FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;
	// the arrow that walks along each of the board's directions: right, up, left, down
	static final int[] ARROWS = { GameHarness.RIGHT, GameHarness.UP, GameHarness.LEFT, GameHarness.DOWN };
	/**
	 * Indexed like ARROWS. d ^ 2 is the opposite direction: 0 and 2 swap, as do 1 and 3.
	 */
	static final int[][] STEPS = { { 1, 0 }, { 0, -1 }, { -1, 0 }, { 0, 1 } };

	static int num(String name) throws Exception {
		return ((Number) GameHarness.staticField("BoardScene", name)).intValue();
	}

	static int[][] table(String name) throws Exception {
		return (int[][]) GameHarness.field(GameHarness.board(), name);
	}

	static int[] hero() throws Exception {
		// Row 0 of the entities table is the player.
		return table("entities")[0];
	}

	static short[][] tiles() throws Exception {
		return (short[][]) GameHarness.staticField("BoardScene", "tileFlags");
	}

	/** Cuts a wait short: a bomb's fuse or a dying player's countdown. */
	static void hurry(int[] row, int index) throws Exception {
		// Held so the write cannot land in the middle of a frame.
		GameHarness.freeze(true);
		row[index] = 1;
		GameHarness.freeze(false);
	}

	static void waitPhase(int phase) throws Exception {
		// play shows the board alone for its first five frames
		GameHarness.waitFor("phase " + phase, 30000, () -> phase == num("phase") && (1 != phase || 5 < num("phaseFrames")));
	}

	/** From the program's start to the game menu; the first visit's prompt sets the item stock. */
	static void toGameMenu(boolean stock) throws Exception {
		GameHarness.startToMainMenu();
		FrontEndTest.pick("selectedIndex", 0);
		GameHarness.waitScreen(26);
		if (stock)
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(FIRE);
		GameHarness.waitScreen(4);
	}

	static void newGame(boolean stock) throws Exception {
		toGameMenu(stock);
		FrontEndTest.pick("optionsIndex", 6);
		waitPhase(1);
	}

	/** Takes the stage's enemies away, so that none meets the player by chance. */
	static void calm() throws Exception {
		GameHarness.freeze(true);
		// Column 1 at 0 leaves the row without an enemy, as the tenth-stage check in job2 relies
		// on.
		for (int[] enemy : table("actors"))
			enemy[1] = 0;
		GameHarness.freeze(false);
	}

	/** Puts the player on a cell, made floor; the loop must be held. */
	static void place(int x, int y) throws Exception {
		int[] h = hero();
		// Clears the player's own flag, h[4], from the cell he leaves, so that cell no longer
		// carries him.
		tiles()[h[7]][h[8]] &= ~h[4];
		floor(x, y);
		h[7] = h[9] = h[11] = x;
		h[8] = h[10] = h[12] = y;
		// Cells are 16 pixels, so the centre of cell 3 is 3 * 16 + 8 = 56.
		h[5] = x * 16 + 8;
		h[6] = y * 16 + 8;
	}

	/** Makes the cell floor, without a block or what it hid. */
	static void floor(int x, int y) throws Exception {
		// Clears the tile kind in the low byte and the 0x4000 flag, which job5 sets for an item
		// lying on the cell.
		tiles()[x][y] &= ~0x40ff;
		((int[][]) GameHarness.staticField("BoardScene", "costs"))[x][y] = 0x300;
	}

	/** The item row of the given id under a block. */
	static int[] item(int id) throws Exception {
		for (int[] item : table("hiddenItems"))
			if (id == item[0] && 1 == item[1])
				return item;
		throw new AssertionError("no item " + id);
	}

	/** A direction from the cell in which the next two cells are no walls. */
	static int open(int x, int y) throws Exception {
		for (int d = 0; d < 4; d++) {
			int x2 = x + 2 * STEPS[d][0], y2 = y + 2 * STEPS[d][1];
			// Low byte 1 is a wall. Both cells must lie in columns 1 to 13 and rows 1 to 11.
			if (0 < x2 && x2 < 14 && 0 < y2 && y2 < 12 && 1 != (tiles()[x + STEPS[d][0]][y + STEPS[d][1]] & 0xff) && 1 != (tiles()[x2][y2] & 0xff))
				return d;
		}
		throw new AssertionError("no way");
	}

	/** The bomb lying on the cell, or null. */
	static int[] bomb(int x, int y) throws Exception {
		for (int[] b : (int[][]) GameHarness.staticField("BoardScene", "bombs"))
			if (0 != b[0] && x == b[4] && y == b[5])
				return b;
		return null;
	}

	/**
	 * Bombs the block hiding the item: the player drops the bomb beside it and is taken to the far
	 * corner, the enemy (if any) put on the bomb; once the block has burnt, the player is brought
	 * back beside the item. Returns the direction from the item to that cell.
	 */
	static int uncover(int[] item, int[] enemy) throws Exception {
		int d = open(item[2], item[3]);
		int x = item[2] + STEPS[d][0], y = item[3] + STEPS[d][1];
		GameHarness.freeze(true);
		place(x, y);
		// The cell beyond is made floor, so the blast's arm away from the item has a cell to run
		// over.
		floor(x + STEPS[d][0], y + STEPS[d][1]);
		GameHarness.freeze(false);
		GameHarness.press(FIRE);
		int[] bomb = bomb(x, y);
		assertNotNull(bomb);
		GameHarness.freeze(true);
		// The opposite corner of the board, out of the blast's reach.
		place(x < 7 ? 13 : 1, y < 6 ? 11 : 1);
		if (null != enemy) {
			enemy[3] = x * 16 + 8;
			enemy[4] = y * 16 + 8;
			enemy[5] = enemy[7] = x;
			enemy[6] = enemy[8] = y;
			// standing still
			enemy[1] = 4;
			enemy[15] = 1000;
		}
		GameHarness.freeze(false);
		hurry(bomb, 8);
		GameHarness.waitFor("the blast", 10000, () -> 13 == bomb[0]);
		// the blast stops at the block, which burns, and runs its range over the floor
		assertEquals(0, bomb[14 + (d ^ 2)]);
		assertEquals(1, bomb[14 + d]);
		assertEquals(5, tiles()[item[2]][item[3]] & 0xff);
		BufferedImage shot = GameHarness.screenshot();
		// The screen point is the board offset plus the centre of the cell the far arm covers.
		int px = num("offsetX") + (x + STEPS[d][0]) * 16 + 8, py = num("offsetY") + (y + STEPS[d][1]) * 16 + 8;
		assertEquals("the blast's arm", 0xFFE63C, shot.getRGB(px, py) & 0xffffff);
		// The player is brought back only after the bomb's slot has emptied, so he does not walk
		// into the blast.
		GameHarness.waitFor("the item", 5000, () -> 3 <= item[1] && 0 == bomb[0]);
		GameHarness.freeze(true);
		place(x, y);
		GameHarness.freeze(false);
		return d;
	}

	/** The player's own bomb, dropped where he stands, kills him; lives drop once he is gone. */
	static void blowUp() throws Exception {
		int[] h = hero();
		int lives = h[16];
		GameHarness.press(FIRE);
		hurry(bomb(h[7], h[8]), 8);
		// Dying by a blast shows as 2 here, by an enemy's touch as 3 in job1.
		GameHarness.waitFor("the player's death", 10000, () -> 2 == h[1]);
		hurry(h, 20);
		GameHarness.waitFor("a life less", 10000, () -> lives - 1 == hero()[16]);
		// Phase 0 while lives remain. Phase 10 after the last one.
		waitPhase(0 < lives - 1 ? 0 : 10);
	}

	static Object field(String name) throws Exception {
		return GameHarness.field(GameHarness.board(), name);
	}

	@Test
	public void job1NewGameLoadsStageOneWherePlayerWalksBombsBurnsBlocksAndTakesItems() throws Exception {
		toGameMenu(false);
		FrontEndTest.pick("optionsIndex", 6);
		GameHarness.waitFor("the loading bar", 5000, () -> (Boolean) GameHarness.field(GameHarness.canvas(), "progressVisible"));
		waitPhase(1);
		assertEquals(0, num("round"));
		assertEquals(15, num("mapWidth"));
		int[] h = hero();
		int[] start = { h[5], h[6] };
		GameHarness.hold(GameHarness.RIGHT, 2);
		assertTrue(h[5] > start[0]);
		// Digit keys walk too: '4' brings the player back left to the start, and '2' back up.
		GameHarness.hold('4', 4);
		assertEquals(start[0], h[5]);
		GameHarness.hold(GameHarness.DOWN, 2);
		assertTrue(h[6] > start[1]);
		GameHarness.hold('2', 4);
		assertEquals(start[1], h[6]);

		// enemies walk (the first given room to), and one touching the player kills him
		int[][] enemies = table("actors");
		int[] enemy = enemies[0];
		GameHarness.freeze(true);
		for (int[] step : STEPS)
			if (1 != (tiles()[enemy[5] + step[0]][enemy[6] + step[1]] & 0xff))
				floor(enemy[5] + step[0], enemy[6] + step[1]);
		GameHarness.freeze(false);
		int ex = enemy[3], ey = enemy[4];
		GameHarness.waitFrames(10);
		assertTrue(ex != enemy[3] || ey != enemy[4]);
		GameHarness.freeze(true);
		// The enemy is put on the player's own pixel position.
		enemy[3] = h[5];
		enemy[4] = h[6];
		GameHarness.freeze(false);
		GameHarness.waitFor("the player's death", 5000, () -> 3 == h[1]);
		hurry(h, 20);
		// One life less than the three a new game starts with.
		GameHarness.waitFor("a life less", 10000, () -> 2 == h[16]);
		waitPhase(0);
		waitPhase(1);

		// the block burns and shows its item; an enemy in the blast dies and scores
		GameHarness.freeze(true);
		// Row 0 is kept for uncover to put on the bomb.
		for (int i = 1; i < 32; i++)
			enemies[i][1] = 0;
		GameHarness.freeze(false);
		int[] item = item(6);
		int d = uncover(item, enemy);
		// 100 for the enemy caught in the blast.
		assertEquals(100, num("score"));
		assertEquals(1, h[18]);
		// Walks from the cell beside the item back onto it.
		GameHarness.hold(ARROWS[d ^ 2], 4);
		assertEquals(0, item[1]);
		assertEquals("an extra bomb", 2, h[18]);
		// his own blast kills the player
		blowUp();
	}

	@Test
	public void aTouchOnTheRightThirdWalksThePlayerUntilTheFingerLifts() throws Exception {
		newGame(false);
		calm();
		int[] h = hero();
		GameHarness.freeze(true);
		place(1, 1);
		for (int x = 2; x < 6; x++)
			floor(x, 1);
		GameHarness.freeze(false);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.pointerPressed(200, 100);
		GameHarness.waitFrames(3);
		assertTrue(h[5] > 24);
		display.pointerReleased(200, 100);
		GameHarness.waitFrames(3);
		int x = h[5];
		GameHarness.waitFrames(4);
		assertEquals(x, h[5]);
	}

	@Test
	public void aKickedBombStopsOnTheLastFreeCellBeforeTheWall() throws Exception {
		newGame(false);
		calm();
		int[] h = hero();
		GameHarness.freeze(true);
		place(11, 1);
		floor(12, 1);
		floor(13, 1);
		// the kick
		h[3] |= 0x10;
		GameHarness.freeze(false);
		GameHarness.press(FIRE);
		int[] bomb = bomb(11, 1);
		GameHarness.freeze(true);
		place(10, 1);
		GameHarness.freeze(false);
		GameHarness.hold(GameHarness.RIGHT, 3);
		GameHarness.waitFor("the bomb to rest", 5000, () -> 8 == bomb[0] && 11 != bomb[4]);
		assertEquals(13, bomb[4]);
		assertEquals(13 * 16 + 8, bomb[2]);
	}

	@Test
	public void job2ClearingTheStageGivesTheTimeBonusAndTheTenthStageHoldsTheBoss() throws Exception {
		newGame(false);
		calm();
		int[] exit = item(1);
		int d = uncover(exit, null);
		assertEquals(exit[2], num("exitX"));
		assertEquals(exit[3], num("exitY"));
		int points = num("score");
		GameHarness.hold(ARROWS[d ^ 2], 4);
		waitPhase(2);
		// the bonus counts the clock as it stood before that frame's tick
		assertEquals(points + (num("timeLeft") + 8) / 8 * 10, num("score"));
		// as if this had been the ninth stage: the tenth holds the boss alone
		GameHarness.freeze(true);
		// Rounds count from 0, so after round 8 clears, round 9 is the tenth stage.
		GameHarness.setStaticField("BoardScene", "round", 8);
		GameHarness.freeze(false);
		waitPhase(0);
		waitPhase(1);
		assertEquals(9, num("round"));
		int[][] enemies = table("actors");
		assertEquals(100, enemies[0][0]);
		assertNotEquals(0, enemies[0][1]);
		for (int i = 1; i < 32; i++)
			assertEquals(0, enemies[i][1]);
	}

	@Test
	public void job3TimeUpAndDeathsCostLivesAndTheLastOffersContinueOrQuit() throws Exception {
		newGame(false);
		calm();
		int[] h = hero();
		GameHarness.freeze(true);
		// With 1 left, the clock runs out on its next tick.
		GameHarness.setStaticField("BoardScene", "timeLeft", 1);
		GameHarness.freeze(false);
		waitPhase(4);
		waitPhase(0);
		assertEquals("time up costs a life", 2, h[16]);
		waitPhase(1);
		calm();
		GameHarness.freeze(true);
		// The player is left one life, so his death ends the game.
		h[16] = 1;
		GameHarness.freeze(false);
		blowUp();
		// quit is chosen first; 2/8 turn to continue, which plays the stage again with new lives
		assertFalse((Boolean) field("holdFlag"));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(FIRE);
		waitPhase(1);
		assertEquals(0, num("round"));
		assertEquals(3, h[16]);
		calm();
		GameHarness.freeze(true);
		h[16] = 1;
		GameHarness.freeze(false);
		blowUp();
		GameHarness.press(GameHarness.UP);
		assertFalse((Boolean) field("holdFlag"));
		GameHarness.press(FIRE);
		// Quitting returns to the game menu, screen 4.
		assertEquals(4, GameHarness.waitScreen(4));
		assertFalse((Boolean) GameHarness.field(GameHarness.canvas(), "sceneOpen"));
	}

	@Test
	public void job4PauseSetsOptionsAndQuittingFromStageTwoSavesWhatContinueResumesAfterARestart() throws Exception {
		newGame(false);
		calm();
		Object c = GameHarness.canvas();
		GameHarness.press(SOFT_RIGHT);
		assertTrue((Boolean) field("canAdvance"));
		int ticks = num("timeLeft");
		// With the pause menu open, FIRE turns vibration off.
		GameHarness.press(FIRE);
		assertFalse("vibration", (Boolean) GameHarness.field(c, "vibrationOn"));
		GameHarness.type(GameHarness.DOWN, GameHarness.RIGHT);
		assertEquals("volume", 4, GameHarness.intField(c, "volume"));
		GameHarness.type(GameHarness.DOWN, FIRE);
		assertEquals("sound mode", 2, GameHarness.intField(c, "soundMode"));
		assertEquals("the clock stands", ticks, num("timeLeft"));
		GameHarness.type(GameHarness.DOWN, FIRE);
		assertFalse("resumed", (Boolean) field("canAdvance"));

		// Cheat keys that clear the stage, as job7 shows.
		GameHarness.type('#', '#', '6', '8', '*');
		waitPhase(2);
		waitPhase(1);
		calm();
		int points = num("score");
		int[] h = hero();
		GameHarness.freeze(true);
		// Values set by hand, to check below that the save and its resume keep them.
		h[17] = 3;
		h[18] = 2;
		GameHarness.freeze(false);
		// quit is the last option; the question defaults to no, 2 turns it to yes
		GameHarness.type(SOFT_RIGHT, GameHarness.UP, FIRE);
		assertTrue((Boolean) field("dirty"));
		GameHarness.type(GameHarness.UP, FIRE);
		assertTrue("saved", (Boolean) field("savedNoticeShown"));
		GameHarness.press(FIRE);
		GameHarness.waitScreen(4);
		assertArrayEquals(new int[] { 6, 7, 8, 9, 10, 11 }, (int[]) GameHarness.field(c, "menuItemIds"));

		// Keeps the in-memory store, so the save outlives the game.
		GameHarness.restart();
		if (2 == GameHarness.waitScreen(2, 3))
			GameHarness.press(FIRE);
		GameHarness.waitScreen(3);
		FrontEndTest.pick("selectedIndex", 0);
		GameHarness.waitScreen(4);
		FrontEndTest.pick("optionsIndex", 7);
		waitPhase(1);
		assertEquals(1, num("round"));
		assertEquals(points, num("score"));
		assertEquals(3, hero()[17]);
		assertEquals(2, hero()[18]);
	}

	@Test
	public void job5WithTheItemStockPickedItemsAreStockedAndTheItemMenuUsesThem() throws Exception {
		newGame(true);
		calm();
		int[] h = hero();
		// a fire item lies on the floor beside the player
		int[] item = table("hiddenItems")[31];
		GameHarness.freeze(true);
		item[0] = 5;
		item[1] = 3;
		item[2] = 2;
		item[3] = 1;
		floor(2, 1);
		// floor clears the 0x4000 flag, so it is set again here for the item lying on the cell.
		tiles()[2][1] |= 0x4000;
		GameHarness.freeze(false);
		GameHarness.hold(GameHarness.RIGHT, 3);
		int[] stock = (int[]) field("inventory");
		assertEquals(0, item[1]);
		// With the stock chosen, a picked item goes to its slot and is not used at once.
		assertEquals("stocked in slot 1", 1, stock[1]);
		assertEquals("not used", 1, h[17]);
		GameHarness.press(SOFT_LEFT);
		assertTrue((Boolean) field("active"));
		// RIGHT selects slot 1 and FIRE uses it, which moves h[17] from 1 to 2 and empties the
		// slot.
		GameHarness.type(GameHarness.RIGHT, FIRE);
		assertEquals(2, h[17]);
		assertEquals(0, stock[1]);
		GameHarness.press(SOFT_RIGHT);
		assertFalse((Boolean) field("active"));
	}

	@Test
	public void job6AFinishedGamesScoreTakesItsPlaceInTheRecords() throws Exception {
		newGame(false);
		calm();
		GameHarness.freeze(true);
		GameHarness.setStaticField("BoardScene", "score", 1500);
		hero()[16] = 1;
		GameHarness.freeze(false);
		blowUp();
		GameHarness.press(FIRE);
		GameHarness.waitScreen(4);
		FrontEndTest.pick("optionsIndex", 11);
		GameHarness.waitScreen(10);
		String[] lines = (String[]) GameHarness.field(GameHarness.canvas(), "menuItems");
		// Records take every other line, so the new 1500 falls between 2500 and 1000. Round 0 is
		// shown as Stage 1.
		assertEquals("Score 2500 - Stage 11", lines[0]);
		assertEquals("Score 1500 - Stage 1", lines[2]);
		assertEquals("Score 1000 - Stage 6", lines[4]);
	}

	@Test
	public void job7CheatsClearTheStageAndJumpToTheEnding() throws Exception {
		newGame(false);
		calm();
		GameHarness.type('#', '#', '6', '8', '*');
		waitPhase(2);
		waitPhase(1);
		assertEquals(1, num("round"));
		// The longer cheat jumps straight to the ending, phase 8, and records stage 50.
		GameHarness.type('#', '#', '#', '6', '8', '0', '0', '*');
		waitPhase(8);
		int points = num("score");
		Object c = GameHarness.canvas();
		assertEquals(points, ((int[]) GameHarness.field(c, "recordScores"))[0]);
		assertEquals(50, ((int[]) GameHarness.field(c, "recordStages"))[0]);
		assertEquals("All clear! Score " + points, ((String[]) field("labels"))[0]);
		GameHarness.press(FIRE);
		GameHarness.waitScreen(4);
		assertFalse((Boolean) GameHarness.field(c, "sceneOpen"));
	}

}
