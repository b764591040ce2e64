import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class that manages the game board scene.
 */
public final class BoardScene implements TileRegions, Constants
{
    // The canvas on which the game is displayed
    private BombermanCanvas	canvas = null;
    
    private boolean				gameOver = false;
    
    private int					mode = 0;
    
    private int					difficulty2 = 1;
    
    private boolean 			canAdvance = false;
    
    private boolean				gameOver2 = false;
    
    private boolean				active = false;
    
    private String[] 			hintLabels;
    private String[] 			labels2;
    
    private static long				timestamp;
    
    public static int						drawX, drawY;
    
    // Screen offset of the board
    public static int						DX, DY;
    
    private Random					random = new Random();
    
    private int 					frameCounter = 0;
    
    private Image[]					images;
    
    private static int 		    	pageIndex = 0;
    private static int		    	cameraShift = 0;
    
    /** Size of a board tile */
    public static int				tileWidth = 0;
    public static int				tileHeight = 0;
    
			private static short[][] 		tileFlags = null;
	
			private static byte[][] 		collisionMap = null;
			private static int 				mapWidth, mapHeight;
			private static int 				cameraX, cameraY;
	
	// Adjacent cells: (x + dirTable[i][0], y + dirTable[i][1]) for i = 0 .. 3
			private final int dirTable[][] = { {1,0},{0,-1},{-1,0},{0,1} };
	
	private static short[] 	bitTable = new short[32];
	
	private static int[][] 			searchFlags = null;
	
	private static int[][]			levelData = new int[64][6];
	
	// Bombs and their blasts
	private static int[][]			effectTable2 = new int[16][20];
	private static int				nextId = 0;
	
	// Pending bombs: x, y, state, bomb index
	private int[][] matrix = new int[4][4];
	
	public  int[][] enemyStates = new int[32][5];
	private static int[][] 			entities = null;
	
	private static int[] 			actorPending = null;
	private static boolean 			dirty2 = false;
	public  int[][] effectTable = new int[8][6];
	
	private static int 				levelCode = 0;
	
    private boolean 				waiting = false;
    private int				 		delay = 0;
    
    private Image 					itemImages[] = null;

    private SpriteAnimation 		effectSprites[] = null;

	
	/**
	 * Places a bomb with range d on tile x, y in the first free slot of 16 (state 0 means free).
	 * Returns the slot, or -1 when all slots are in use or a pending bomb lies on the tile.
	 */
	private int addUnit(int i1, int index, int x, int y, int d) {
		int i;
		for ( i = 0; i < 16; i++ ) {
			if ( effectTable2[ i ][ 0 ] == 0 )
				break;
		}
		if ( i >= 16 )
			return( -1 );
	
		if ( isPendingAt( x,y ) == true )
			return( -1 );
	
		int a[];
		a = effectTable2[ i ];
		
		a[ 0  ] = 11;
		a[ 18 ] = i1;
		
		a[ 8  ] = nextId++;
		a[ 9  ] = 0;
		a[ 1  ] = index;
		a[ 4  ] = x;
		a[ 5  ] = y;
		a[ 2  ] = x * tileWidth + tileWidth / 2;
		a[ 3  ] = y * tileHeight + tileHeight / 2;
		a[ 13 ] = d;
		
		// The tick code never counts a fuse of 128 down, so such a bomb waits until it is set off.
		a[ 8  ] = (index==2) ? 128 : 30;
		
		a[ 14 ] = 0;
		a[ 15 ] = 0;
		a[ 16 ] = 0;
		a[ 17 ] = 0;
		
		// The first index 3 bomb for i1 is recorded as pending in matrix, without the bomb bit on
		// its tile. While that row is in use, further ones become index 0 bombs with fuse 30. i1
		// must be 0..3 here.
		if ( index == 3 ) {
			if ( matrix[ i1 ][ 2 ] == 0 ) {
				matrix[ i1 ][ 0 ] = x;
				matrix[ i1 ][ 1 ] = y;
				matrix[ i1 ][ 2 ] = 1;
				matrix[ i1 ][ 3 ] = i;
				
				a[ 8 ] = 128;
			}
			else {
				a[ 1 ] = 0;
				
				a[ 8 ] = 30;
				
				tileFlags[ x ][ y ] |= 0x2000; // bomb on the tile
			}
		}
		else {
			tileFlags[ x ][ y ] |= 0x2000; // bomb on the tile
		}
		
		int anim = 0;

		switch ( a[ 1 ] )
		{		
			case 0: anim = 2; break;
			case 1: anim = 3; break;
			case 2: anim = 1; break;
			case 3: anim = 0; break;
		}

		effectSprites[ i ].start( anim, true );
		
		return( i );
	}
	
	
	private void clearMap() {
		for ( int i = 0;i < matrix.length; i++ )
			for ( int j = 0; j < matrix[i].length; j++ )
				matrix[i][j] = 0;
	}

	/** isPendingAt()
	 * Returns true if an active pending bomb lies at x, y.
	 **/
	private boolean isPendingAt(int x, int y) {
		boolean changed = false;
		
		for (int i=0; i<matrix.length; i++) { 	
			if (matrix[i][0] == x && matrix[i][1] == y) {
				if (matrix[i][2] == 0)
					continue;
				
				changed = true;
			}
		}
		
		return (changed);
	}
	
	/** canMove()
	* Releases a released pending bomb at x, y; returns true if one was found.
	**/
	private boolean canMove(int destX, int destY) {
		return releasePending(-1, destX, destY);
	}
		
	/**
	 * Sets off a released pending bomb at the given tile, and marks the pending bomb
	 * with the given index elsewhere on the board as released.
	 * @param exceptIndex index of the pending bomb to mark as released
	 * @param destX tile x
	 * @param destY tile y
	 * @return true if a pending bomb at the tile was set off.
	 */
	private boolean releasePending(int exceptIndex, int destX, int destY) {
	boolean changed = false;
	
	for (int i=0; i<matrix.length; i++) { 
		if (matrix [i][0] == destX && matrix [i][1] == destY) {
			// Only a released pending bomb (state 2) is set off. Fuse 0 makes it explode on its
			// next tick, and clearing the row frees it for a new pending bomb.
			if (matrix [i][2] == 2) {
				// -- fuse of the bomb runs out at once
				effectTable2[matrix[i][3]][8] = 0;
				
				for (int j=0; j<matrix[i].length; j++)
					matrix[i][j] = 0;
					
				changed = true;
			}
		} else {
			// canMove passes -1, so it never releases a row.
			if (matrix[i][2] == 1) {
				if (i == exceptIndex)
					matrix[i][2] = 2;
			}
		}
	}
	
	return (changed);
	}
	


	/**
	 * Advances every bomb slot by one update; returns true when a blast ended in this update.
	 */
	private boolean updateUnits() {
		boolean clear = false;

		for (int i = 0; i < 16; i++) {
			int[] a = effectTable2[i];
			int t = a[0];
			if (t == 0)
				continue;

			// A newly placed bomb becomes a ticking bomb
			if (t == 11)
				t = 8;

			// Sliding and ticking bombs burn their fuse after the switch
			boolean tick = false;

			switch (t) {

			case 8: // --- ticking bomb
				tick = true;
				break;

			case 3: // -- bomb flying along its arc
				{
					effectTable2[i][8]--;

					int timer = effectTable2[i][8];

					// When the flight ends, the bomb takes the fuse stored in [11] and ticks. No
					// fuse burns during flight, since tick stays false.
					if (timer < 0) {
						effectTable2[i][8] = effectTable2[i][11];
						t = 8;
					} else {
						int total  = effectTable2[i][10];
						int a2 = total - timer;
						// The lift is zero at both ends of the flight and highest half way. With
						// total 10 and timer 5 it is 25, drawn 100 px up. total must not be zero.
						int y  = total * a2 - a2 * a2;

						int x0 = effectTable2[i][4] * tileWidth + tileWidth / 2;
						int y0 = effectTable2[i][5] * tileHeight + tileHeight / 2;

						// At timer == total the bomb is at [6], [7]; at timer 0 it is at the
						// centre of tile [4], [5].
						int x1 = x0 + (effectTable2[i][6] - x0) * timer / total;
						int y1 = y0 + (effectTable2[i][7] - y0) * timer / total;

						effectTable2[i][2] = x1;
						effectTable2[i][3] = y1 - y * 4;
					}
				}
				break;

			case 6:
			case 7: // -- sliding bomb
			{
				int dir = effectTable2[i][12];
				int tileX = effectTable2[i][4];
				int tileY = effectTable2[i][5];

				int oldX = effectTable2[i][2];
				int oldY = effectTable2[i][3];

				int newX = oldX + 18 * dirTable[dir][0];
				int newY = oldY + 18 * dirTable[dir][1];

				// Candidate position, snapped to the tile centre when the bomb stops
				int snapX = newX;
				int snapY = newY;

				// Centre of the current tile: tileWidth 16 and tileX 3 give 56. A move of 18 px
				// from 50 to 68 crosses it, so the sign test below snaps to 56.
				int tileXX = tileX * tileWidth + tileWidth / 2;
				int tileYY = tileY * tileHeight + tileHeight / 2;

				// Stop when the tile holds more than the bomb or the next tile is not free
				if (((tileFlags[tileX][tileY]) & ~0x2000) != 0) {
					t = 7;
				} else if (tileFlags[(tileX + dirTable[dir][0])][(tileY + dirTable[dir][1])] != 0) {
					t = 7;
				}

				// Stopping bomb
				if (t == 7) {
					if (isBlocked(dir)) {
						if (oldX == tileXX)
							snapX = tileXX;
						else {
							// -- passed the centre of the tile
							if ((oldX - tileXX) * (newX - tileXX) < 0)
								snapX = tileXX;
						}
					} else {
						if (oldY == tileYY)
							snapY = tileYY;
						else {
							// -- passed the centre of the tile
							if ((oldY - tileYY) * (newY - tileYY) < 0)
								snapY = tileYY;
						}
					}

					// -- centred on the tile: the bomb lies still
					if (snapX == tileXX && snapY == tileYY) {
						newX = snapX;
						newY = snapY;
						t = 8;
					}
				}

				effectTable2[i][2] = newX;
				effectTable2[i][3] = newY;
				effectTable2[i][4] = newX / tileWidth;
				effectTable2[i][5] = newY / tileHeight;

				if (tileX != effectTable2[i][4] || tileY != effectTable2[i][5]) {
					// XOR clears the bomb bit on the old tile only if that bit is set there;
					// otherwise it would set it.
					tileFlags[tileX][tileY] ^= 0x2000;
					tileFlags[effectTable2[i][4]][effectTable2[i][5]] |= 0x2000;
				}
				tick = true;
				break;
			}

			case 13: // -- blast
				// The blast lasts the 4 updates set by scanAround; when it ends, the slot is
				// freed.
				if (--a[8] <= 0) {
					t = 0;
					clear = true;
				} else {
					markArea(i, a[8]);
				}
				break;
			} // switch

			if (tick) {
				if (a[8] != 128) // a fuse of 128 does not count down
					a[8]--;
				
				a[9]++;
				
				// scanAround must run before markArea here. It fills the blast ranges a[14..17]
				// and sets the fuse to the blast duration 4, which markArea then writes as a
				// positive distance.
				if (a[8] <= 0) {
					scanAround(i, 0);
					t = 13;
					markArea(i, a[8]);
				} else {
					markArea(i, -a[8]);
				}
			}

			a[0] = t;
		}

		return clear;
	}


	/**
	 * Retrieves the index of the bomb at the specified location
	 * @param x
	 * @param y
	 * @return The index, or -1 if no bomb was found.
	 */
	private static int findUnitAt(int x, int y) {
		for (int i = 0; i < 16; i++)
			if (effectTable2[i][0] != 0 && x == effectTable2[i][4] && y == effectTable2[i][5])
				return i;
		return -1;
	}

	private void scanAround(int i, int level) {
		// findUnitAt returns -1 when no bomb lies on the tile; that case is ignored here.
		if (i < 0)
			return;
	
		int a[] = effectTable2[i];
		if (a[0] == 0)
			return;
		if (a[0] == 13)
			return; // -- already exploding
	
		int x0 = a[4];
		int y0 = a[5];
	
		boolean remote = a[1] == 1;
	
		// A nonzero level only gives the bomb that fuse, so a chain reaction goes off on a later
		// update instead of recursing. A fuse of 2 also counts down on a bomb that had 128.
		a[8] = level;
		if (level != 0)
			return;
	
		boolean explodeSource = false;
	
		// Cleared first, so the bomb's own tile no longer counts as holding a bomb.
		tileFlags[x0][y0] &= ~0x2000;
	
		for (int dir = 0; dir < 4; dir++) {
			int x = x0;
			int y = y0;
			int j;
			for (j = 1; j <= a[13]; j++) {
				x += dirTable[dir][0];
				y += dirTable[dir][1];
				if (x < 0 || y < 0)
					continue;
				if (tileFlags.length <= x || tileFlags[x].length <= y)
					continue;
				
				short tile = tileFlags[x][y];
	
				// Sets off a pending bomb at this tile, if one has been released.
				canMove(x, y);
	
				// Set off a bomb lying on this tile
				if ((tile & 0x2000) != 0) {
					scanAround(findUnitAt(x, y), 2);
				}
	
				int kill = tile & 0xff;
				if (kill == 0) {
					// an enemy on the tile
					if ((tile & 0x4000) != 0)
						if (startDying(findEnemyAt(x, y))) {
							// startDying returns false for an enemy with a[0] == 1, and the blast
							// then passes over it.
							explodeSource = true;
							if (!remote)
							break;
						}
						
					continue;
				} else if (kill == 5) {
					if (!remote)
						break;
				} else if (kill == 4) {
					placeUnit(x, y);
					explodeSource = true;
					if (!remote)
						break;
				} else
					break;
			}
			// Range of the blast in this direction.
			a[14 + dir] = j - 1;
		}
	
		a[0] = 13;
		a[8] = 4; // Duration of the blast.
		a[19] |= 1;
	
		// 17 when the blast hit something, 16 otherwise
		if (canvas.difficultyLevel == 2) {
			setMeter(explodeSource ? 17 : 16);
		}
	}


	/**
	 * Marks the tiles covered by a bomb's blast with the given distance value.
	 * A negative distance marks the full range of the bomb, otherwise the range of the blast.
	 */
	private void markArea(int unitIndex, int distance) {
		if (unitIndex < 0)
			return;

		int a[] = effectTable2[unitIndex];
		if (a[0] == 0)
			return;
		
		boolean remote = a[1] == 1;
	
		markTileDistance(a[4], a[5], distance);
	
		for (int dir = 0; dir < 4; dir++) {
			int x = a[4];
			int y = a[5];
			// A negative distance marks the bomb's whole range a[13]; a positive one marks only
			// the blast ranges found by scanAround.
			int lastknown = (distance < 0) ? a[13] : a[14 + dir];
			for (int j = 1; j <= lastknown; j++) {
				x += dirTable[dir][0];
				y += dirTable[dir][1];
				if (x < 0 || y < 0)
					continue;
				if (tileFlags.length <= x || tileFlags[x].length <= y)
					continue;
	
				int tile = tileFlags[x][y];
	
				int kill = tile & 0xff;
	
				// Stops at the same tile kinds as scanAround, and the tile that stops the walk is
				// not marked.
				if (kill == 0) {
					if ((tile & 0x4000) != 0)
						if (!remote)
							break;
				} else if (kill == 5) {
					if (!remote)
						break;
				} else if (kill == 4) {
					if (!remote)
						break;
				} else
					break;
	
				markTileDistance(x, y, distance);
			}
		}
	}
	
	private void drawUnits(Graphics g) {

		for (int i = 0; i < 16; i++) {
			int a[] = effectTable2[i];
			int t = a[0];
			if (t == 0)
				continue;

			int x = a[2] - cameraX;
			int y = a[3] - cameraY;

			switch (t) {
			case 6: // sliding bomb
			case 7: // stopping bomb
			case 8: // ticking bomb
			case 11: // newly placed bomb
			case 3: { // bomb on its arc
				effectSprites[i].paint( g, x + DX - cameraShift, y + DY - cameraShift );
				effectSprites[i].tick();

				break;
			}

			case 13: { // blast
				drawFrame( g, images[ 1 ], 3, x + DX - cameraShift, y + DY - cameraShift, pageIndex, pageIndex );

				for (int d = 0; d < 4; d++) {
					int distance = a[14 + d];
					for (int j = 1; j <= distance; j++) {
						// end frame of the arm, or the middle frame before its end
						int anim = 4 + d * 2;
						// Frame 4 + 2 * d ends an arm and the next frame is its middle.
						if (j != distance) anim++;
						
						// Directions 2 and 3 reuse the middle frames of directions 0 and 1, so
						// each axis shares one middle frame.
						if (anim == 9 ) anim = 5;
						if (anim == 11) anim = 7;
						
						drawFrame( g, images[ 1 ], anim, x + j*tileWidth*dirTable[d][0] + DX - cameraShift, y + j*tileHeight*dirTable[d][1] + DY - cameraShift, pageIndex, pageIndex );
						
					} // for j
				}

				break;
			}
			} // switch anim
		}
	}
	
	private void clearEnemies() {
		for (int i = 0; i < 32; i++)
			for (int j = 0; j < 5; j++)
				enemyStates[i][j] = 0;
	}

	private int findEnemyAt(int x, int y) {
		for (int i = 0; i < 32; i++) {
			int a[] = enemyStates[i];

			if (a[ 1 ] != 0 && (x == a[ 2 ] && y == a[ 3 ]))
				return i;
		}
		return -1;
	}

	
	private void placeHeroes() {
		for (int i = 0; i < 32; i++) {
			int a[]  = enemyStates[ i ];
			int anim = a[ 1 ];

			if ( anim != 0 && anim != 1 )
			switch ( anim )
			{
				case 3: anim = 4; break;

				// Dying
				case 9: {
					// Dying lasts 6 updates; state 0 then frees the row.
					if ( ++a[ 4 ] >= 6 )
						anim = 0;
					break;
				}
			}
			a[ 1 ] = anim;
		}
	}

	private void drawEnemies(Graphics g) {
		for (int i = 0; i < 32; i++) {
			int a[] = enemyStates[i];
			int anim = -1;

			switch (a[1]) {
			case 3:
				anim = a[0] - 1;
				break;

			case 4:
				anim = a[0] - 1;
				break;

			case 9: // Dying
				// a[4] from 0 to 5 gives frames 12, 12, 13, 13, 14, 14.
				anim = a[4] / 2;
				if (anim > 2)
					anim = 2;
				
				anim += 12;
			default:
				break;
			}

			if (anim >= 0 && null != itemImages )
				drawImageIfPresent(g, itemImages, anim, a[2] * tileWidth - cameraX + DX, a[3] * tileHeight - cameraY + DY);
		}
	}

	private void wakeEnemy(int i) {
		int[] a = enemyStates[i];

		if (a[ 1 ] != 1)
			return;

		a[ 1 ] = 3;
	}

	private boolean startDying(int i) {
		int[] a = enemyStates[i];

		if (a[ 0 ] == 1)
			return false;

		a[ 1 ] = 9;
		a[ 4 ] = 0;
		// Keeps the rule that a tile with 0x4000 holds a live enemy; scanAround looks the enemy up
		// only on such tiles.
		tileFlags[ a[ 2 ] ][ a[ 3 ] ] &= ~0x4000;
		return true;
	}


	private void initEntity( int i ) {
		int[] a = entities[ i ];
	
		a[ 16 ] = 3;
		// Set before resetWindow because placeWindow copies a[18] into a[19].
		a[ 18 ] = 1;
		a[ 17 ] = 1;
		a[ 15 ] = 1;

		resetWindow( i, true );
	}
	
	/** resetWindow
	* Resets an entity and puts it back on its start tile.
	*
	* @param i           The entity to be reset.
	* @param resetTime   If `true` also clears a[3].
	**/
	private void resetWindow( int i, boolean resetTime ) {
		int[] a = entities[ i ];
		
		a[0] = i;
		
		a[2] = 0;
		
		if ( resetTime )
			a[3] = 0;
			
		// One bit per entity: entity 0 gets 0x100, entity 3 gets 0x800.
		a[4] = 0x100 << i;
		
		placeWindow( i );
	}
	
	
	/** placeWindow
	* Puts an entity on its start tile and resets its counters.
	*
	* @param i the index of the entity
	**/
	private void placeWindow( int i ) {
		int[] a = entities[ i ];

		// Start tiles in the corners of the map; the first one comes from the stage
		int[][] pos = new int[][]{ {1,1},{mapWidth-2,mapHeight-2},{mapWidth-2,1},{1,mapHeight-2} };
		
		pos[ 0 ] = getStageConfig( levelCode );

		a[ 1 ] = 1;
		a[ 13 ] = 3;
		a[ 14 ] = 0;
		
		a[ 11 ] = a[ 9 ] = a[ 7 ] = pos[ i ][ 0 ];
		a[ 12 ] = a[ 10 ]= a[ 8 ] = pos[ i ][ 1 ];
		
		/// Pixel position at the centre of the start tile
		a[ 5 ] = a[ 7 ] * tileWidth  + tileWidth  / 2;
		a[ 6 ] = a[ 8 ] * tileHeight + tileHeight / 2;
		
		a[ 19 ] = a[ 18 ];
		
		a[ 23 ] = a[ 22 ] = a[ 21 ] = a[ 20 ] = 0;
		
		// Clears bits 0x1e0 of a[3] even when resetWindow keeps the rest of it.
		a[ 3 ] &= ~0x1e0;
		
		actorPending[ i ] = 0;
		dirty2 			  = false;
		waiting 		  = false;
		delay 			  = 32;
	}
	
	
	/**
	* @return false for states 0, 2, 3 and 4, true otherwise.
	**/
	private static boolean isBusy( int[] a ) {
		switch ( a[ 1 ] ) {
			case 2:
			case 4:
			case 3:
			case 0:
				return false;
				
			default:
				break;
		}
		return true;
	}
	

} // class BoardScene
