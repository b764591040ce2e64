/**
 * Declares constant lookup tables, which are implicitly public static final as interface fields.
 * frameRects has eleven four-value rows that step by 18, smallRects has four rows, and there are
 * three twelve-entry slot maps whose fourth entry is -1.
 */
public interface TileRegions {
	static final int[][] frameRects = new int[][] {
		{ 0, 0, 18, 18 }, { 18, 0, 18, 18 }, { 36, 0, 18, 18 }, { 54, 0, 18, 18 },
		{ 0, 18, 18, 18 }, { 18, 18, 18, 18 }, { 36, 18, 18, 18 }, { 54, 18, 18, 18 },
		{ 0, 36, 18, 18 }, { 18, 36, 18, 18 }, { 36, 36, 18, 18 }
	};

	static final int[] slotMapA = new int[] {
		0, 1, 2, -1,
		7, 5, 3, 9,
		4, 6, 10, 8
	};

	static final int[][] smallRects = new int[][] {
		{ 0, 0, 20, 16 }, { 20, 0, 20, 16 }, { 60, 0, 20, 16 }, { 40, 0, 20, 16 }
	};
	
	static final int[] slotMapB = new int[] {
		6, 5, 3, -1,
		8, 2, 16, 10,
		4, 7, 11, 9
	};

	static final int[] slotMapC = new int[] {
		5, 4, 2, -1,
		7, 1, 15, 9,
		3, 6, 10, 8
	};
}
