import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The classic mode (MenuScene), reached from main-menu item 1. Each job runs from the
 * program's start; state is set up by reflection only where play would take too long, with the
 * game loop held still meanwhile.
 */
public class ClassicModeTest {
	private static final int FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;

	private static Object get(String name) throws Exception {
		return GameHarness.staticField("MenuScene", name);
	}

	private static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	private static void set(String name, Object value) throws Exception {
		GameHarness.setStaticField("MenuScene", name, value);
	}

	private static int state() throws Exception {
		return num("gameState");
	}

	/** The mode holds the frames while the canvas's sceneOpen is set. */
	private static boolean open() throws Exception {
		return (Boolean) GameHarness.field(GameHarness.canvas(), "sceneOpen");
	}

	private static int bestScore() throws Exception {
		return GameHarness.intField(GameHarness.canvas(), "bestScore");
	}

	private static void waitState(int s) throws Exception {
		GameHarness.waitFor("classic state " + s, 15000, () -> s == state());
	}

	private static void waitMainMenu() throws Exception {
		GameHarness.waitFor("the main menu", 5000, () -> !open() && 3 == GameHarness.screen());
	}

	/** Ends the wait of the current timed state (intro, clear, death, game over). */
	private static void hurry() throws Exception {
		GameHarness.freeze(true);
		set("stateTimer", 99);
		GameHarness.freeze(false);
	}

	private static byte[] cell(int col, int row) throws Exception {
		// The map is indexed row first. Byte 0 of a cell is its type: 3 a bomb, 2 a soft block, 6
		// the exit.
		return ((byte[][][]) get("tileMap"))[row][col];
	}

	private static void clearActors() throws Exception {
		for (int[] actor : (int[][]) get("actors"))
			actor[0] = 0;
	}

	private static void putPlayer(int col, int row) throws Exception {
		set("playerX", col * 16 << 8);
		set("playerY", row * 16 << 8);
	}

	/** Main-menu item 1, then the classic title. */
	private static void enterClassic() throws Exception {
		GameHarness.startToMainMenu();
		selectClassic();
	}

	private static void selectClassic() throws Exception {
		while (1 != GameHarness.intField(GameHarness.canvas(), "selectedIndex"))
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(FIRE);
		GameHarness.waitFor("the classic title", 5000, () -> open() && 10 == state());
	}

	/** Stage 1 in play, its enemies taken away; 5 ends the intro. */
	private static void play() throws Exception {
		enterClassic();
		GameHarness.press(FIRE);
		// State 11 is the stage intro, ended by '5'. State 20 is play.
		waitState(11);
		GameHarness.press('5');
		waitState(20);
		GameHarness.freeze(true);
		clearActors();
		GameHarness.freeze(false);
	}

	/** Fire drops a bomb where the player stands; its fuse is then cut short, and the loop left held. */
	private static byte[] dropBomb() throws Exception {
		// Adding half a tile finds the player's centre cell: an x of 16 << 8 gives (16 + 8) / 16 =
		// column 1.
		byte[] bomb = cell((num("playerX") / 256 + 8) / 16, (num("playerY") / 256 + 8) / 16);
		GameHarness.press(FIRE);
		GameHarness.waitFor("a bomb", 2000, () -> 3 == bomb[0]);
		GameHarness.freeze(true);
		// Byte 1 is the fuse. The loop stays held, so the caller has to release it.
		bomb[1] = 2;
		return bomb;
	}

	@Test
	public void job1TitleShowsBestScoreFireStartsSoftRightLeaves() throws Exception {
		enterClassic();
		GameHarness.freeze(true);
		// Blank glyphs: the best-score line (y = 77 + 2 * 320 / 5, 15 cells of 8) can be seen drawn, not read.
		assertEquals(0xFFFFFF, GameHarness.screenshot().getRGB(64, 205) & 0xFFFFFF);
		GameHarness.freeze(false);
		GameHarness.press(SOFT_RIGHT);
		waitMainMenu();
		// in again after leaving, which dropped the assets
		GameHarness.press(FIRE);
		GameHarness.waitFor("the classic title", 5000, () -> open() && 10 == state());
		GameHarness.press(FIRE);
		waitState(11);
	}

	@Test
	public void job2PlayMovesBombsBlastBreaksBlockKillsEnemyAndPlayer() throws Exception {
		play();
		assertEquals(16 << 8, num("playerX"));
		// {key, axis, direction}; the corner slide may nudge the other axis by a pixel
		int[][] moves = { { GameHarness.RIGHT, 0, 1 }, { '4', 0, -1 }, { '6', 0, 1 }, { GameHarness.LEFT, 0, -1 },
				{ GameHarness.DOWN, 1, 1 }, { '2', 1, -1 }, { '8', 1, 1 }, { GameHarness.UP, 1, -1 } };
		for (int[] move : moves) {
			String axis = 0 == move[1] ? "playerX" : "playerY";
			int at = num(axis);
			GameHarness.hold(move[0], 2);
			// Only the direction is checked, since the distance moved varies.
			assertEquals("key " + move[0], move[2], Integer.signum(num(axis) - at));
		}
		byte[] bomb = dropBomb();
		assertSame(bomb, cell(1, 1));
		// (2,1) a soft block, (1,2) an enemy of type 0 (100 points), the player out of reach at (3,1)
		cell(2, 1)[0] = 2;
		cell(3, 1)[0] = 0;
		((int[][]) get("actors"))[0] = new int[] { 10, 0, 16 << 8, 32 << 8, 16 << 8, 32 << 8, 0, 0, 0, 0, 0 };
		putPlayer(3, 1);
		set("chainCounter", 0);
		int score = num("score");
		GameHarness.freeze(false);
		GameHarness.waitFor("the kill's points", 8000, () -> score + 1 == num("score"));
		GameHarness.waitFor("the block burnt away", 2000, () -> 0 == cell(2, 1)[0]);
		// The player, out of the blast's reach, is still in play.
		assertEquals(20, state());
		// a bomb under the player kills it
		dropBomb();
		GameHarness.freeze(false);
		// State 70 is the player's death.
		waitState(70);
	}

	@Test
	public void job2ExitUnderBlockLeadsOnOnceNoEnemyLeft() throws Exception {
		play();
		dropBomb();
		cell(2, 1)[0] = 2;
		// Byte 3 set to 16 hides the exit under the block, and burning the block turns the cell
		// into 6.
		cell(2, 1)[3] = 16;
		cell(3, 1)[0] = 0;
		putPlayer(3, 1);
		// one enemy far away in the bottom-right corner
		cell(29, 11)[0] = 0;
		((int[][]) get("actors"))[0] = new int[] { 10, 0, 464 << 8, 176 << 8, 464 << 8, 176 << 8, 0, 0, 0, 0, 0 };
		GameHarness.freeze(false);
		GameHarness.waitFor("the exit", 3000, () -> 6 == cell(2, 1)[0]);
		GameHarness.freeze(true);
		putPlayer(2, 1);
		GameHarness.freeze(false);
		GameHarness.waitFrames(3);
		assertEquals(1, num("exitFound"));
		// Standing on the exit sets exitFound, but the stage goes on while an enemy is left.
		assertEquals("an enemy is left", 20, state());
		GameHarness.freeze(true);
		clearActors();
		GameHarness.freeze(false);
		// State 40 is stage clear. Afterwards the next intro shows level 1, which counts from 0.
		waitState(40);
		hurry();
		waitState(11);
		assertEquals(1, num("level"));
	}

	@Test
	public void job3DeathCostsLifeGameOverKeepsBestScore() throws Exception {
		play();
		// 777 above the stored best, so the new score has to replace it.
		int best = bestScore() + 777;
		set("score", best);
		set("lives", 1);
		dropBomb();
		GameHarness.freeze(false);
		waitState(70);
		hurry();
		waitState(11);
		// Dying with one life still allows one more play, now with 0 lives.
		assertEquals("the last life", 0, num("lives"));
		GameHarness.press('5');
		waitState(20);
		GameHarness.freeze(true);
		clearActors();
		GameHarness.freeze(false);
		dropBomb();
		GameHarness.freeze(false);
		waitState(70);
		hurry();
		// State 60 is game over. SOFT_LEFT goes back to the title, state 10.
		waitState(60);
		GameHarness.press(SOFT_LEFT);
		waitState(10);
		assertEquals(best, bestScore());
		// read back from the record store by a new game
		GameHarness.restart();
		// A new start shows either the music prompt (2) or the main menu (3).
		if (2 == GameHarness.waitScreen(2, 3))
			GameHarness.press(FIRE);
		GameHarness.waitScreen(3);
		selectClassic();
		assertEquals(best, bestScore());
	}

	@Test
	public void job4PauseContinuesAndQuits() throws Exception {
		play();
		GameHarness.press(SOFT_RIGHT);
		int time = num("timeLeft");
		GameHarness.waitFrames(3);
		// While paused, the time left does not move.
		assertEquals("paused", time, num("timeLeft"));
		GameHarness.press(FIRE);
		GameHarness.waitFrames(2);
		assertTrue("continued", num("timeLeft") < time);
		GameHarness.press(SOFT_RIGHT);
		// DOWN moves the pause cursor to quit.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(FIRE);
		waitMainMenu();
	}

	@Test
	public void job5BonusStageAfterStage5() throws Exception {
		play();
		GameHarness.freeze(true);
		set("level", 4);
		cell(1, 1)[0] = 6;
		GameHarness.freeze(false);
		waitState(40);
		hurry();
		// 31 and then 30 are the bonus stage's states.
		waitState(31);
		waitState(30);
		int spawned = 0;
		for (int[] actor : (int[][]) get("actors"))
			if (0 != actor[0] && 0 == actor[1])
				spawned++;
		assertEquals("type 0 after stage 5", 10, spawned);
		GameHarness.freeze(true);
		set("timeLeft", 1);
		GameHarness.freeze(false);
		// Running out of time ends the bonus stage through state 45, and then stage 6 (level 5)
		// begins.
		waitState(45);
		hurry();
		waitState(11);
		assertEquals(5, num("level"));
	}

	@Test
	public void job6CheatsClearStageAndLeadToAllClear() throws Exception {
		play();
		// "##68*" clears the stage, and "###6800*" leads to the all-clear state, 50.
		GameHarness.type('#', '#', '6', '8', '*');
		waitState(40);
		hurry();
		waitState(11);
		assertEquals(1, num("level"));
		GameHarness.type('#', '#', '#', '6', '8', '0', '0', '*');
		waitState(40);
		hurry();
		waitState(50);
		GameHarness.press(SOFT_RIGHT);
		waitMainMenu();
	}
}
