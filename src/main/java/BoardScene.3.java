import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScene implements TileRegions, Constants {

    private BombermanCanvas game = null;
    
	private boolean	paused = false;
    private int		mode = 0;
    private int		difficulty2 = 1;
    
	private int		screenWidth = 0;
	private int		screenHeight = 0;
    
    private boolean	canAdvance = false;
	
	private boolean	active = false;   
	
	private String[] labels;
	private String[] hintLabels;
	
	private static int tileSize = 8;

        private static long seed;

        public static int bufferHeight;

        // camera translation
        public static int offsetX;
        public static int offsetY;

        // random number generator
        private Random R = new Random();
        
	private Image[] images;
	
	private static int noBorder	= 0;
	
	private static int shakeBasket		= 0;
	
	// tile size in pixels
	public static int tileWidth = 0;
	public static int tileHeight = 0;
	
	// board map
	private static short[][] tileFlags = null;
	
	private static int[][] costs = null;
	private static int[][] tileBackup = null;
	
	private static byte[][] collisionMap = null;
	
	// map size in tiles
	private static int mapWidth;
	private static int mapHeight;
	
	// viewport
	private static int cameraX;
	private static int cameraY;
	
	// step per direction: right, up, left, down
	private final int directions[][] = {{1,0},{0,-1},{-1,0},{0,1}};

	private static int[][] effectTable2 = new int[16][20];

	private int[][] matrix = new int[4][4];
	
	private static int[][] entities;
	private static int[] actorPending;
	private static boolean dirty2;
	
	public int[][] effectTable = new int[8][6];
	private static int[][] actors;
	
	// shuffled free cells, packed as (x << 8) + y
	private static int[] cellOrder;
	private static int cellCount;
	private static int cursor;
	
	private static byte[] animTable;
	private static int difficulty;
	
	private int[][] drawOrder = new int[36][3];
	
	private int animBase = 0;
        private boolean waiting = false;	
        private int aimIndex = 0;
	private int delay = 0;
        
	public SpriteAnimation[] extraSprites = null;

private void attackUnit(int unit) {
	int[] actor2 = entities[unit];
        // The int pending mask widens to long; bits are only ever cleared here, never added.
        long bitmask = actorPending[unit];
	int newX, newY;

	if (actor2[20] > 0) actor2[20]--;

        // count down, then pick a random aim
        if (!waiting && 2 != difficulty) {
            delay--;
            if (0 == delay) {
                    waiting = true;
                    // nextInt() % 3 lies in -2..2, so the absolute value gives 0..2 and aimIndex
                    // is 10, 11 or 12.
                    switch (Math.abs(R.nextInt()%3)) {
                            case 0: aimIndex = 10; break;
                            case 1: aimIndex = 11; break;
                            case 2: aimIndex = 12; break;
                    }
            }
        }
            
	if (isBusy(actor2) && actor2[1] != 5) {

            int stepCounter;
            int oldDirection;
            
            oldDirection = actor2[13];
            stepCounter = actor2[14];

            // Pixels moved per tick: actor2[15] capped at 5, plus noBorder / 4.
            int maxElems = Math.min(5, actor2[15]) + (noBorder >> 2);

            int posX;

            posX = actor2[5];
            int posY = actor2[6];
            int prevX = actor2[7];
            int prevY = actor2[8];

            // centre of the current tile
            newX = prevX * tileWidth + tileWidth / 2;
            newY = prevY * tileHeight + tileHeight / 2;

            // are we on the tile's centre lines?
            boolean arrivedX = newX == posX;
            boolean arrivedY = newY == posY;

            int flyBomb = ((actor2[3] & 1) != 0) ? 1 : 0;

            int newDirection = -1;
            boolean canHorz = false;
            boolean canVert = false;
           	
            // extract directions from the mask
            if (hasBitSet(bitmask, 0x500A)) {
            	canHorz = true;
            	// both ways requested, drop one
            	if (hasBitSet(bitmask, 0x1002) && hasBitSet(bitmask, 0x4008)) {
            		bitmask &= ~0x8;
            	}
            }
            if (hasBitSet(bitmask, 0x10414)) {
            	canVert = true;
            	// both ways requested, drop one
            	if (hasBitSet(bitmask, 0x404) && hasBitSet(bitmask, 0x10010)) {
            		bitmask &= ~0x10;
            	}
            }

            // aligned on an axis: check for walls ahead
            if (arrivedX || arrivedY) {
                boolean intersect = false;
                if (arrivedX && canVert && !canMoveTo(prevX,
                         prevY + (hasBitSet(bitmask, 0x404) ? -1 : 1), flyBomb)) {
                        if (canHorz) {
                                // favor horizontal movement
                                canVert = false;
                                bitmask &= ~(0x4 | 0x10);
                        } else {
                                if (arrivedY) {
                                        intersect = true;
                                }
                        }
                }
                if (!intersect && arrivedY && canHorz && !canMoveTo(
                	prevX + (hasBitSet(bitmask, 0x1002) ? -1 : 1), prevY, flyBomb)) {
                        if (canVert) {
                                // favor vertical movement
                                canHorz = false;
                                bitmask &= ~(0x2 | 0x8);
                        } else {
                                if (arrivedX) {
                                        intersect = true;
                                }
                        }
                }

                int temp_x1 = actor2[7];
                int temp_y1 = actor2[8];

                boolean pending = false;
                // releasePending runs before the turn logic; its result keeps [24] from being set
                // below.
                if (releasePending(unit, temp_x1, temp_y1)) {
                        pending = true;
                }

                // blocked: turn in place
                if (intersect) {
                        // The step counter always wraps to 0..3.
                        actor2[14] = (stepCounter + 1) % 4;

                        // change direction
                        if (!canHorz || !canVert) {
                                oldDirection = hasBitSet(bitmask, 0x4008)
                                ? 0 : (hasBitSet(bitmask, 0x1002)
                                ? 2 : (hasBitSet(bitmask, 0x10010)
                                ? 3 : 1));
                                actor2[13] = oldDirection;
                        }

                        if ((actor2[3] & 0x10) != 0 && !pending) {
                                int temp_x2 = temp_x1
                                    + directions[oldDirection][0];
                                int temp_y2 = temp_y1
                                    + directions[oldDirection][1];

                                if (isInBounds(temp_x2, temp_y2)
                                    && (tileFlags[temp_x2][temp_y2] & 0x2000) != 0) {
                                        actor2[24] = oldDirection;
                                }
                        }
                        
			actor2[9] = actor2[7];
			actor2[10] = actor2[8];

                        if (2 == difficulty) {
                            actorPending[unit] = 0;
                            if (mode == unit) reset();
                        }
                        return;
                }
            }

            // both ways possible: keep one, based on the last visited tile
            if (canHorz && canVert) {
            	// With both axes open, the last visited tile in [9]/[10] decides which axis to
            	// drop, so the actor keeps to its corridor at crossings.
            	if (oldDirection != 0 && oldDirection != 2) {
            		if (actor2[10] == prevY) canHorz = false;
            		else canVert = false;
            	}
            	else {
            		if (actor2[9] != prevX) canHorz = false;
            		else canVert = false;
            	}
            }

            // direction requested by the mask
            int temp_dir = -1;

            if (canHorz) {
            	temp_dir = hasBitSet(bitmask, 0x4008) ? 0 : 2;
            }
            else if (canVert) {
            	temp_dir = hasBitSet(bitmask, 0x10010) ? 3 : 1;
			}

            // not yet on the centre line of the requested move
            boolean interlock = ((canHorz && !arrivedY) || (canVert && !arrivedX));
            
            boolean smallmove = true;
            if (interlock) {
	            newDirection = oldDirection;
	            if (canMoveTo(prevX
                            + directions[temp_dir][0], prevY
                            + directions[temp_dir][1], flyBomb)) {
	            	newDirection = temp_dir;
	            	// snap to the centre line
	            	if (canHorz) {
	            		posY = newY;
	            	}
	            	else if (canVert) {
	            		posX = newX;
	            	}
	        	}
            }
            else {
            	if (2 == difficulty) {
            		smallmove = false;
            	}
            	if (temp_dir >= 0) {
            		newDirection = temp_dir;
	                waiting = false;
			delay = 32;
            	}
            	else {
	                // no direction requested: reset the step counter
	                stepCounter = 0;
            	}
            }

            if (newDirection >= 0) {
	            // advance, stopping at the tile centre
	            posX += directions[newDirection][0] * maxElems;
	            posY += directions[newDirection][1] * maxElems;

	            oldDirection = newDirection;
	            stepCounter++;

	            // stop moving at center
	            int xdelta = actor2[5] - newX;
	            int x2delta = posX - newX;
	            // A negative product means the step crossed the tile centre; e.g. start x 10,
	            // centre 12, speed 5 gives posX 15, deltas -2 and 3, product -6, so the actor is
	            // clamped to 12.
	            if (xdelta * x2delta < 0) {
	                    // smallmove is false only in difficulty 2 when not interlocked; there the
	                    // actor passes the centre unless the next tile is blocked.
	                    if (smallmove) {
	                            posX = newX;

                                    // In difficulty 2, stopping at a centre clears this unit's
                                    // queued input, so one request moves one tile.
                                    if (2 == difficulty) {
	                            actorPending[unit] = 0;
	                            if (mode == unit) reset();
                                    }
	                    }
	                    else {
	                            if (!canMoveTo(prevX
	                                    + (posX < newX ? -1 : 1), prevY, flyBomb)) {
	                                    posX = newX;

                                            if (2 == difficulty) {
	                                    actorPending[unit] = 0;
	                                    if (mode == unit) reset();
                                            }
	                            }
	                    }
	            }
	            int ydelta = actor2[6] - newY;
	            int y2delta = posY - newY;
	            if (ydelta * y2delta < 0) {
	                    if (smallmove) {
                                if (2 == difficulty) {
	                            actorPending[unit] = 0;
	                            if (mode == unit) reset();
                                }
	                            posY = newY;
	                    }
	                    else {
	                            if (!canMoveTo(prevX, prevY
	                                    + (posY < newY ? -1 : 1), flyBomb)) {
	                                    posY = newY;

                                            if (2 == difficulty) {
	                                    actorPending[unit] = 0;
	                                    if (mode == unit) reset();
                                            }
	                            }
	                    }
	            }
        	}

            actor2[5] = posX;
            actor2[6] = posY;
            actor2[14] = stepCounter % 4;
            actor2[13] = oldDirection;

            // move the actor's bit to its new tile
            tileFlags[actor2[7]][actor2[8]] &= ~actor2[4];
            actor2[7] = posX / tileWidth;
            actor2[8] = posY / tileHeight;
            if (isBusy(actor2)) tileFlags[actor2[7]][actor2[8]] |= actor2[4];

            // update the last visited tile once far enough from it
            int x_center_temp = actor2[9] * tileWidth + tileWidth / 2;
            int y_center_temp = actor2[10] * tileHeight + tileHeight / 2;
            // [9]/[10] lag behind [7]/[8] until the actor is tileWidth-2 pixels from that tile's
            // centre; with tileWidth 8 that is 6 pixels.
            if ((Math.abs(posX - x_center_temp) >= tileWidth - 2)
                     || (Math.abs(posY - y_center_temp) >= tileHeight - 2)) {
                actor2[9] = actor2[7];
                actor2[10] = actor2[8];
            }
	}
        else {
            waiting = false;
            delay = 32;
        }
}

private boolean updateStatus(int unit) {
	int[] actor2 = entities[unit];
	boolean changed = false;

        if (actor2[1] == 5) {
            return false;
        }
	
	// collisionMap is checked only once the [23] timer has run out.
	if (actor2[23] > 0) {
		actor2[23]--;
	} else if (collisionMap[actor2[7]][actor2[8]] > 0) {
		changed = changeState(actor2, 2);
		// Vibrates for the controlled unit: mode in difficulty 2, unit 0 otherwise.
		if (changed && 
                            (2 == difficulty ?
			mode == unit : 0 == unit)) {
			GameScreen.vibrate();
		}
	}

	if (actor2[22] > 0) {
		actor2[22]--;
	}
	return changed;
}

private boolean hasMore() {
	boolean sounds = false;

	// True when any active one of the 16 entries owned by mode has type 2 or 3.
	for (int i = 0; i < 16; i++) {
		if (effectTable2[i][0] != 0
			&& effectTable2[i][18] == mode
			&& (effectTable2[i][1] == 2
			|| effectTable2[i][1] == 3)) {
			sounds = true;
			break;
		}
	}

	return sounds;
}

private static boolean isIdle() {
	if (0 == difficulty) {
		return true;
	}

	return false;
}

private void healUnit(int unit) {
	int[] actor2;
        
        if (!isBusy(actor2 = entities[unit]) || actor2[1] == 5) return;

	short tile = tileFlags[actor2[7]][actor2[8]];

	// Fires only from a tile with no 0x3000 bits and an empty low byte, and only with ammo left in
	// [19].
	if (isBlocked(unit, 0x2020) && (tile & 0x3000) == 0
		&& (tile & 0xff) == 0 && actor2[19] > 0) {
			int flags = actor2[3];
			int shotDir = 0;

			// Flag 8 wins over 4, and 4 over 0x200; with none set shotDir stays 0.
			if ((flags & 8) != 0) {
				shotDir = 1;
			}
			else if ((flags & 4) != 0) {
				shotDir = 2;
			}
			else if ((flags & 0x200) != 0) {
				shotDir = 3;
			}

			int index = attackTarget(unit, shotDir, actor2[7],
				actor2[8], actor2[17]);

			if (0 <= index) {
				// Ammo is spent only when attackTarget finds a target.
				actor2[19]--;
		        int anim = -1;
		        if (hasMore()) anim = 11;
		        // In difficulty 0 vibration takes priority as animation 4; -1 means no animation.
		        if (isIdle()) {
				 anim = ((game.vibrationOn) ? (4) : 
					 ((hasMore()) ? 11 : -1));
			}
		        setAnimation(anim, 3);
			
			}
		// Returns even when no shot is fired, so the 0x400C0 check is skipped while the firing
		// conditions hold.
		return;
	}

	if (isBlocked(unit, 0x400C0)) {
		actor2[3] |= 0x40;
		actor2[3] |= 0x20;
		// In difficulty 0 the first unit being blocked resets the scene.
		if (isIdle() && 0 == unit) {
			reset();
		}
	}
}

private boolean changeState(int[] actor2, int newstate) {
	// States 2 and 3 are final here, and a running [22] or [23] timer also blocks the change.
	if (actor2[1] == 3
		|| actor2[1] == 2) {
		return false;
	}

	if (0 < actor2[23]) {
		return false;
	}

	if (actor2[22] > 0) {
		return false;
	}

	// Flag 2 absorbs one state change: it opens a 10-tick [22] window instead, and the flag stays
	// set while dirty2 is true.
	if ((actor2[3] & 2) != 0) {
		
		if (!dirty2)
			actor2[3] &= ~2;
	
		actor2[22] = 10;		

		return false;
	}

	actor2[1] = newstate;
	actor2[20] = 30;
	actor2[23] = 0;
	actor2[22] = 0;
	// The actor's tile bit is removed on any successful change; attackUnit sets it again only
	// while isBusy holds.
	tileFlags[actor2[7]][actor2[8]] &= ~actor2[4];

        waiting = false;
	delay = 32;
	return true;
}

private void computeScreenPos(int unit) {
	int[] actor2;

	actor2 = entities[unit];

	// An odd [23] hides the actor; while [23] is positive, [22] is ignored, so the two timers
	// never blink together.
	if (actor2[23] > 0 && (actor2[23] & 1) != 0) {
		return;
	}

	if (actor2[22] > 0 && actor2[23] <= 0
		&& (actor2[22] & 1) != 0) {
		return;
	}

	drawOrder[unit][0] = unit;
	// Vertical offset -6 + 3 matches drawEntity; both must change together.
	drawOrder[unit][1] = actor2[5] - cameraX + offsetX - shakeBasket;
	drawOrder[unit][2] = actor2[6] - cameraY
		 - 6 + offsetY + 3;
}

private void drawEntity(Graphics g, int unit) {
	// Any exception while painting is swallowed and the entity is skipped for that frame.
	try {

	int[] actor2;
	actor2 = entities[unit];

	if (actor2[23] > 0 && (actor2[23] & 1) != 0) {
		return;
	}

	if (actor2[22] > 0 && actor2[23] <= 0 && (actor2[22] & 1) != 0) {
		return;
	}
			
        paintEntry(g, unit, actor2[25], actor2[1], actor2[13], actor2[5] - cameraX + offsetX - shakeBasket, actor2[6] 
                			- cameraY - 6 + offsetY + 3);
			
        }	
	catch(Exception Ex) {
	}
	}

private void drawSprite(Graphics g, int unit) {
	int[] actor2;
	actor2 = entities[unit];
	
        paintAnimation(g, actor2[5] - cameraX - shakeBasket,
		actor2[6] - cameraY - 15 + offsetY + 3, actor2[13], unit);
}

private void clearParticles() {
	for (int i = 0; i < 8; i++) {
		effectTable[i][0] = 0;
	}
}

private int[] allocEntry() {
	int e = -1;

	for (int i = 0; i < 8; i++) {
		if (effectTable[i][0] == 0) {
			e = i;
			break;
		}
	}
	// All 8 slots busy yields null, so callers must check.
	if (e < 0) {
		return null;
	}
	return effectTable[e];
}

private void moveParticle(int index) {
	int[] bomb = effectTable[index];

	if (bomb[0] == 0) {
		return;
	}

	// move pixel
	int target_x1 = bomb[1] + bomb[3];
	// Particles may travel one tile past the left and top edges and two tiles past the map's width
	// and height before being dropped.
	int target_y1 = bomb[2] + bomb[4];

	// drop the particle once it leaves the map
	if (target_x1 < -tileWidth
		|| target_x1 > (mapWidth + 2) * tileWidth
		|| target_y1 < -tileHeight || target_y1 > (mapHeight + 2)
			* tileHeight) {
		bomb[0] = 0;
	} else {
		bomb[1] = target_x1;
		bomb[2] = target_y1;
		bomb[5]++;
	}
}

private void drawParticle(Graphics g, int index) {
	int[] bomb = effectTable[index];

	if (bomb[0] == 0) {
		return;
	}

	// sprite row chosen by the direction of travel
	int r = 15;
	// Frame counter, advanced only by moveParticle.
	int f = bomb[5];
	if (bomb[3] == 0 && bomb[4] < 0) {
		r = 15;
	} else if (bomb[3] > 0 && bomb[4] < 0) {
		r = 16;
	} else if (bomb[3] > 0 && bomb[4] == 0) {
		r = 17;
	} else if (bomb[3] > 0 && bomb[4] > 0) {
		r = 18;
	} else if (bomb[3] == 0 && bomb[4] > 0) {
		r = 19;
	} else if (bomb[3] < 0 && bomb[4] > 0) {
		r = 20;
	} else if (bomb[3] < 0 && bomb[4] == 0) {
		r = 21;
	} else if (bomb[3] < 0 && bomb[4] < 0) {
		r = 22;
	}

	// Slot 0 of extraSprites belongs to spawnActors, so particle i uses i + 1; zero velocity falls
	// back to row 15.
	extraSprites[index + 1].paintCell(g, r, f, offsetX + bomb[1], offsetY
		+ bomb[2]);
}

private void shuffleCells() {
	// Columns and rows 4 up to size-2 give exactly (width-5)*(height-5) cells; a 15x13 map gives
	// 10*8 = 80.
	cellOrder = new int[(mapWidth - 5) * (mapHeight - 5)];
	int N = 0;

	for (int i = 4; i < mapHeight - 1; i++) {
		for (int j = 4; j < mapWidth - 1; j++) {
			short flags;

			if ((flags = tileFlags[j][i]) == 0
				|| flags == 4) {
				// Packing needs both coordinates below 256, since loadWave unpacks with & 0xff.
				cellOrder[N++] = (j << 8) + i;
			}
		}
	}

	// N*N/2 random swaps, e.g. 50 for N = 10; with N = 0 nothing is drawn.
	for (int i = 0; i < N * N / 2; i++) {
		int j = nextRandomBelow(N);
		int k = nextRandomBelow(N);
		int temp = cellOrder[j];

		cellOrder[j] = cellOrder[k];
		cellOrder[k] = temp;
	}

	cellCount = N;
	cursor = 0;
}

private void spawnActors(int type) {
	int[] basicCharStats = { 3, 3, 3, 3, 3 };
	int[] basicCharStats2 = { 3, 3, 3, 3, 3 };
	int[] actor2;

	actor2 = actors[0];
	actor2[0] = 100;
	actor2[1] = 1;
	// type indexes five-entry tables, so it must be 0..4.
	actor2[13] = basicCharStats[type];
	actor2[16] = basicCharStats2[type];
	actor2[2] = 0;
	actor2[17] = 0;
	actor2[12] = 0;
	actor2[14] = 0;

	int x = mapWidth / 2 - 2;
	int y = mapHeight / 2 - 2;

	cursor++;

	actor2[5] = x;
	actor2[7] = x;
	actor2[6] = y;
	actor2[8] = y;

	// Unlike initActor, this places [3]/[4] at the tile's corner, not its centre.
	actor2[3] = x * tileWidth;
	actor2[4] = y * tileHeight;

	extraSprites[0].start(animBase, true);
}

private static void initActor(int i, int type, int x, int y) {
	int[] actor2;

	actor2 = actors[i];
	actor2[0] = type;
	actor2[1] = 1;
	// animTable holds 14 bytes per type; offsets 5, 6 and 13 feed [13], [16] and [2], with the
	// last read unsigned as 0..255.
	actor2[13] = animTable[type * 14 + 5];
	actor2[16] = animTable[type * 14 + 6];
	actor2[2] = animTable[type * 14 + 13] & 0xff;
	actor2[17] = 0;
	actor2[12] = 0;
	actor2[14] = 0;

	cursor++;

	actor2[5] = x;
	actor2[7] = x;
	actor2[6] = y;
	actor2[8] = y;

	// Pixel position is the tile centre; with tileWidth 8, tile 3 gives 28.
	actor2[3] = x * tileWidth + tileWidth / 2;
	actor2[4] = y * tileHeight + tileHeight / 2;
}

private static void loadWave(int count, int type) {
	int[] pilot;

	pilot = actors[count];
	pilot[0] = type;
	pilot[1] = 1;
	pilot[13] = animTable[type * 14 + 5];
	pilot[16] = animTable[type * 14 + 6];
	pilot[2] = animTable[type * 14 + 13] & 0xff;
	pilot[17] = 0;
	pilot[12] = 0;
	pilot[14] = 0;

	int x = 0, y = 0;

	// next shuffled cell not next to an already placed actor
	int i, k;
	// Takes the first remaining shuffled cell at Manhattan distance 2 or more from every actor
	// already placed in slots 0..count-1.
	for (i = cursor; i < cellCount; i++) {
		x = (cellOrder[i] >> 8) & 0xff;
		y = cellOrder[i] & 0xff;

		for (k = 0; k < count; k++) {
			int dx = Math.abs(actors[k][5] - x);
			int dy = Math.abs(actors[k][6] - y);

			if (dx + dy > 1) {
				continue;
			} else {
				break;
			}
		}

		if (k >= count) {
			break;
		}
	}

	// The chosen cell is consumed, and so are all cells skipped before it.
	cursor = i + 1;

	// With no cell left, the slot is left in state 0.
	if (i >= cellCount) {
		pilot[1] = 0;
		return;
	}

	// A tile with flag value 4 gets bit 4096 and its cost restored from tileBackup before the
	// actor stands on it.
	if (tileFlags[x][y] == 4) {
		setTileFlag(x, y, 4096);

		costs[x][y] = tileBackup[x][y];
	}

	pilot[5] = x;
	pilot[7] = x;
	pilot[6] = y;
	pilot[8] = y;

	pilot[3] = x * tileWidth + tileWidth / 2;
	pilot[4] = y * tileHeight + tileHeight / 2;
}

private void steerActor(int[] pilot) {
	int[] actor2;

	actor2 = entities[0];
	int obstacle_x = actor2[7];
	int obstacle_y = actor2[8];

	int x = pilot[5];
	int y = pilot[6];
	int state = pilot[1];
	int dir = pilot[11];
	int dx = directions[dir][0];
	int dy = directions[dir][1];
	int mode = pilot[2];
	int izit = 0;
	int trap = 0;

	// Mode bit 8 tracks unconditionally; bit 0x10 needs three free tiles straight ahead.
	if ((mode & 8) != 0) {
		izit = 1;
	}
	// free cells ahead in the current direction?
	else if (state != 7 && (mode & 0x10) != 0) {
		dir = whichDirection(dir);
		int target_x1 = x;
		int target_y1 = y;
		int range = 2 + 1;

		int k;
		for (k = range; k > 0; k--) {
			target_x1 += dx;
			target_y1 += dy;

			if ((tileFlags[target_x1][target_y1] & 0xff) != 0) {
				break;
			}
		}

		// k reaches 0 only when none of the three tiles has a low-byte flag.
		if (k == 0) {
			trap = 1;
		}
	}

	if (izit != 0 || trap != 0) {
		int myaim = -1;
		int dist_x = obstacle_x - x;
		int dist_y = obstacle_y - y;

		// distance to the first actor when it is straight ahead
		if (obstacle_x == x && dist_y * dy > 0) {
			// Only counts when the first entity is in the same row or column and in front.
			myaim = Math.abs(dist_y);
		} else if (obstacle_y == y && dist_x * dx > 0) {
			myaim = Math.abs(dist_x);
		}

		if (myaim != -1) {
			int target_x1 = x;
			int target_y1 = y;

			int k;
			for (k = myaim; k > 0; k--) {
				target_x1 += dx;
				target_y1 += dy;

				if ((tileFlags[target_x1][target_y1] & 0xff) != 0) {
					break;
				}
			}

			// line of sight blocked
			if (k > 0) {
				// A flagged tile between them cancels both izit and trap.
				izit = 0;
				trap = 0;
			}
		} else {
			izit = 0;
			trap = 0;
		}

		if (state == 6) {
			// State 6 drops back to 4 only after losing sight and reaching the recorded target
			// tile.
			if (izit == 0 && pilot[7] == pilot[9] && pilot[8]
				== pilot[10]) {
				pilot[2] &= ~0x1000;
				pilot[1] = 4;

				pilot[15] = tileSize;
			}
		} else {
			if (izit != 0) {
				pilot[2] |= 0x1000;
				pilot[1] = 6;
			} else if (trap != 0) {
				pilot[2] |= 0x1000;
				pilot[1] = 7;
				pilot[11] = dir;
			}
		}

		// The first entity's tile becomes the target while it stays in sight.
		if (izit != 0) {
			pilot[9] = obstacle_x;
			pilot[10] = obstacle_y;
		}
	}
}
}
