/**
 * Menu id lists, layout tables and resource names shared by the canvas and the scenes.
 */
public interface Constants {
	// Main-menu ids: 0 game, 1 classic, 2 ranking, 3 portal, 4 options, 5 help.
	static final int[] MAIN_MENU_DEMO = new int[] { 0, 1, 4, 5 };
	/**
	 * The basic menu holds the same ids as the demo menu.
	 */
	static final int[] MAIN_MENU_BASIC = new int[] { 0, 1, 4, 5 };
	static final int[] MAIN_MENU_COMMUNITY = new int[] { 0, 1, 2, 4, 5 };
	static final int[] MAIN_MENU_PORTAL = new int[] { 0, 1, 3, 4, 5 };
	static final int[] MAIN_MENU_FULL = new int[] { 0, 1, 2, 3, 4, 5 };

	// Game-menu ids: 6 new game, 7 continue, 8 two players, 9 battle, 10 story, 11 records.
	static final int[] GAME_MENU = new int[] { 6, 8, 9, 10, 11 };
	/**
	 * The extended menu adds 7, continue, after new game.
	 */
	static final int[] GAME_MENU_EXTENDED = new int[] { 6, 7, 8, 9, 10, 11 };
	static final int[] GAME_MENU_DEMO = new int[] { 6, 10, 11 };

	// Option ids: 0 hints, 1 vibration, 2 volume, 3 sound mode, 4 language, 5 resume, 6 quit.
	static final int[] OPTIONS_MENU = new int[] { 0, 1, 2, 3 };
	static final int[] OPTIONS_MENU_LANGUAGES = new int[] { 0, 1, 2, 3, 4 };
	/**
	 * The pause list drops hints and language and adds resume and quit.
	 */
	static final int[] PAUSE_OPTIONS = new int[] { 1, 2, 3, 5, 6 };

	// {x, y, w, h} in the icon sheet: left arrow, right arrow, up arrow, down arrow.
	static final int[][] ICON_RECTS = new int[][] {
		{ 0, 0, 8, 8 }, { 8, 0, 8, 8 }, { 16, 0, 8, 8 }, { 24, 0, 8, 8 }
	};

	// Label indexes of the six battle stage names.
	static final int[] STAGE_LABELS = new int[] { 11, 12, 13, 14, 15, 16 };

	static final String UNLIMITED_TEXT = "--";

	// Per player colour: the palette entry and chunk CRC written after the PLTE tag.
	static final byte[][] PLAYER_PALETTES = new byte[][] {
		{ -1, -1, -1, -89, -60, 27, -56 },
		{ 48, 48, 48, 122, -114, -34, 21 },
		{ -32, 48, 48, -9, 7, -21, 37 },
		{ 48, 96, -32, 70, -26, 81, -107 }
	};

	/**
	 * 25 names reached by position. Inserting a name shifts every one after it.
	 */
	static final String[] soundPaths = new String[] {
		"menu", "story1", "story2", "continue", "versus", "battle", "start", "clear", "gameover",
		"ending", "hit", "explode", "pickup", "hurry", "story3", "story4", "blast1", "blast2",
		"cl_death", "cl_start", "cl_clear", "cl_gameover", "cl_allclear", "cl_music", "cl_hurry"
	};

	// sin(degree) * 1000 for 0..359 degrees.
	static final int[] sineTable = new int[] {
		0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242,
		259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485,
		500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695,
		707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857,
		866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961,
		966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000,
		1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985, 982, 978, 974, 970,
		966, 961, 956, 951, 946, 940, 934, 927, 921, 914, 906, 899, 891, 883, 875,
		866, 857, 848, 839, 829, 819, 809, 799, 788, 777, 766, 755, 743, 731, 719,
		707, 695, 682, 669, 656, 643, 629, 616, 602, 588, 574, 559, 545, 530, 515,
		500, 485, 469, 454, 438, 423, 407, 391, 375, 358, 342, 326, 309, 292, 276,
		259, 242, 225, 208, 191, 174, 156, 139, 122, 105, 87, 70, 52, 35, 17,
		0, -17, -35, -52, -70, -87, -105, -122, -139, -156, -174, -191, -208, -225, -242,
		-259, -276, -292, -309, -326, -342, -358, -375, -391, -407, -423, -438, -454, -469, -485,
		-500, -515, -530, -545, -559, -574, -588, -602, -616, -629, -643, -656, -669, -682, -695,
		-707, -719, -731, -743, -755, -766, -777, -788, -799, -809, -819, -829, -839, -848, -857,
		-866, -875, -883, -891, -899, -906, -914, -921, -927, -934, -940, -946, -951, -956, -961,
		-966, -970, -974, -978, -982, -985, -988, -990, -993, -995, -996, -998, -999, -999, -1000,
		-1000, -1000, -999, -999, -998, -996, -995, -993, -990, -988, -985, -982, -978, -974, -970,
		-966, -961, -956, -951, -946, -940, -934, -927, -921, -914, -906, -899, -891, -883, -875,
		-866, -857, -848, -839, -829, -819, -809, -799, -788, -777, -766, -755, -743, -731, -719,
		-707, -695, -682, -669, -656, -643, -629, -616, -602, -588, -574, -559, -545, -530, -515,
		-500, -485, -469, -454, -438, -423, -407, -391, -375, -358, -342, -326, -309, -292, -276,
		-259, -242, -225, -208, -191, -174, -156, -139, -122, -105, -87, -70, -52, -35, -17
	};
}
