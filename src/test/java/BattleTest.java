import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The battle against three CPU bombers, from game-menu item 9 and its set-up screen 11,
 * through the program's start; bombers are taken out by reflection, the loop held meanwhile.
 */
public class BattleTest {
	static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

	static int setup(String name) throws Exception {
		return GameHarness.intField(GameHarness.canvas(), name);
	}

	static void toSetup() throws Exception {
		StoryGameTest.toGameMenu(false);
		FrontEndTest.pick("optionsIndex", 9);
		GameHarness.waitScreen(11);
	}

	static int[][] bombers() throws Exception {
		return StoryGameTest.table("entities");
	}

	/** Takes the bombers out of the round: state 4 is a bomber whose death is over. */
	static void knockOut(int... which) throws Exception {
		// The loop is held so the change lands between two frames.
		GameHarness.freeze(true);
		for (int i : which)
			bombers()[i][1] = 4;
		GameHarness.freeze(false);
	}

	@Test
	public void job1SetupRowsChangeAndWrapAndTheChoiceReachesTheBattle() throws Exception {
		toSetup();
		GameHarness.press(LEFT);
		// The colour row starts at 0, and LEFT wraps it to the last colour.
		assertEquals("colour wraps", 3, setup("playerIndex"));
		GameHarness.type(DOWN, LEFT);
		assertEquals("stage wraps", 5, setup("stageIndex"));
		GameHarness.type(RIGHT, RIGHT);
		assertEquals(1, setup("stageIndex"));
		GameHarness.press(DOWN);
		// Held LEFT for 15 frames, the time limit stops at 10 however long the key stays down.
		GameHarness.hold(LEFT, 15);
		assertEquals("time stops at 10", 10, setup("timeLimit"));
		GameHarness.press(RIGHT);
		assertEquals(20, setup("timeLimit"));
		GameHarness.type(DOWN, LEFT);
		assertEquals(3, setup("roundCount"));
		GameHarness.press(DOWN);
		assertEquals("rows wrap", 0, setup("rowIndex"));
		GameHarness.press(FIRE);
		StoryGameTest.waitPhase(1);
		assertEquals(4, StoryGameTest.num("playerCount"));
		// The stage id is 51 plus the stage row's index: row 1 gives 52.
		assertEquals("/m52.bin", 52, StoryGameTest.num("stageId"));
		assertEquals(3, StoryGameTest.num("roundCount"));
		int ticks = StoryGameTest.num("timeLeft");
		// A limit of 20 starts at 160 ticks. A few frames have run by the time this is read.
		assertTrue(ticks + " of 160", 150 < ticks && ticks < 160);
		int[][] bombers = bombers();
		// the user plays the chosen colour, and the bomber that had it takes the user's
		int[] colours = { 3, 1, 2, 0 };
		for (int i = 0; i < 4; i++)
			assertEquals(colours[i], bombers[i][25]);
	}

	@Test
	public void job2FourBombersStartAndTheCpuOnesMoveBombFleeAndTakeItems() throws Exception {
		toSetup();
		GameHarness.press(FIRE);
		StoryGameTest.waitPhase(1);
		assertEquals(51, StoryGameTest.num("stageId"));
		int[][] bombers = bombers();
		int[][] start = new int[4][];
		for (int i = 0; i < 4; i++) {
			assertEquals(1, bombers[i][1]);
			start[i] = new int[] { bombers[i][5], bombers[i][6] };
		}
		// the user stands still out of harm's way
		GameHarness.freeze(true);
		bombers[0][23] = 100000;
		GameHarness.freeze(false);
		int[][] bombs = (int[][]) GameHarness.staticField("BoardScene", "bombs");
		boolean[] seen = new boolean[6];
		// All six have to be seen within a minute.
		GameHarness.waitFor("the CPU bombers at work", 60000, () -> {
			for (int i = 1; i < 4; i++) {
				int[] b = bombers[i];
				// Fields 5 and 6 hold a bomber's position. Each of the three CPU bombers has to
				// leave its start.
				seen[i - 1] |= b[5] != start[i][0] || b[6] != start[i][1];
				// 128: fleeing a bomb's reach
				seen[3] |= 0 != (b[3] & 128);
				// An item has been taken: count 15, 17 or 18 is above 1, or flag 0x10 is set.
				seen[4] |= 1 < b[15] || 1 < b[17] || 1 < b[18] || 0 != (b[3] & 0x10);
			}
			for (int[] bomb : bombs)
				seen[5] |= 0 != bomb[0] && 0 < bomb[18];
			return seen[0] && seen[1] && seen[2] && seen[3] && seen[4] && seen[5];
		});
	}

	@Test
	public void job3RoundsEndWithOneSurvivorWithNobodyOrAtTheTimeLimit() throws Exception {
		toSetup();
		GameHarness.press(FIRE);
		StoryGameTest.waitPhase(1);
		int[][] bombers = bombers();
		knockOut(1, 2, 3);
		StoryGameTest.waitPhase(6);
		// Field 2 counts a bomber's wins.
		assertEquals("the survivor's win", 1, bombers[0][2]);
		GameHarness.press(FIRE);
		StoryGameTest.waitPhase(1);
		assertEquals(1, StoryGameTest.num("round"));

		// a draw, and then the time limit, play the round again
		knockOut(0, 1, 2, 3);
		StoryGameTest.waitPhase(5);
		StoryGameTest.waitPhase(1);
		GameHarness.freeze(true);
		// With one tick left, the time limit is reached on the next frame.
		GameHarness.setStaticField("BoardScene", "timeLeft", 1);
		// even once the user has lost all his lives
		bombers[0][16] = 0;
		GameHarness.freeze(false);
		StoryGameTest.waitPhase(4);
		StoryGameTest.waitPhase(1);
		// Neither a draw nor the time limit moves the round on or gives a win.
		assertEquals(1, StoryGameTest.num("round"));
		assertArrayEquals(new int[] { 1, 0, 0, 0 }, new int[] { bombers[0][2], bombers[1][2], bombers[2][2], bombers[3][2] });
	}

	@Test
	public void job4AfterTheLastRoundTheMatchResultShowsAndReturnsToTheGameMenu() throws Exception {
		toSetup();
		// UP wraps to the rounds row, and three LEFTs take the count from its start of 4 down to
		// 1.
		GameHarness.type(UP, LEFT, LEFT, LEFT);
		assertEquals(1, setup("roundCount"));
		GameHarness.press(FIRE);
		StoryGameTest.waitPhase(1);
		knockOut(0, 1, 2);
		StoryGameTest.waitPhase(7);
		assertEquals(1, bombers()[3][2]);
		GameHarness.press(FIRE);
		// Screen 4 is the game menu. The battle lets go of the frames once it is left.
		GameHarness.waitScreen(4);
		assertFalse((Boolean) GameHarness.field(GameHarness.canvas(), "sceneOpen"));
	}
}
