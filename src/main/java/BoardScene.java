import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScene implements TileRegions, Constants {
    private BombermanCanvas game = null;
    private BitmapFont fontMain = null;
    private BitmapFont font = null;
    private SoundPlayer input = null;
    private boolean paused = false;
    private boolean gameOver = false;
    private int mode = 0;
    private int difficulty2 = 1;
    private int screenWidth = 0;

    private int screenHeight = 0;
    private boolean canAdvance = false;

    private boolean dirty = false;
    private boolean gameOver2 = false;

    private boolean holdFlag = false;
    private int score = 0;
    private boolean active = false;

    private String[] labels;

    private int counter = 0;
    private String[] hintLabels;
    private String[] labels2;

    private String[] menuLabels;

    private static int tileSize = 8;

    private static long seed;
    public static int drawX;

    public static int drawY;

    public static int bufferWidth;

    public static int bufferHeight;

    public static int offsetX;

    public static int offsetY;

    private static int clipX2;

    private static int clipY2;

    private Random random = new Random();
    private int rngState = 0;
    private int frameCounter = 0;
    private int animationStep = 0;
    private Image[] images;
    private static int flashTimer;
    private static int shakeTimer;
    private static int pageIndex = 0;
    private static int cameraShift = 0;
    private static int cellCols = 0;
    private static int cellRows = 0;
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    private static byte[][] pendingEvents = new byte[32][3];
    private static short[][] tileFlags = (short[][])null;
    private static int[][] costs = (int[][])null;
    private static int[][] tileBackup = (int[][])null;
    private static byte[][] collisionMap = (byte[][])null;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private final int[][] directions = new int[][]{{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
    private static short[] bitTable = new short[32];
    private static int pathQueueSize;
    private static int[] currentActor;
    private static int[][] searchFlags = (int[][])null;
    private static int[][] levelData = new int[64][6];
    private static int queueHead;
    private static int colOffset;
    private static int nearestX;
    private static int nearestY;
    private static int coinCount;
    private static int coinLimit;
    private static int fallbackY;
    private static int fallbackDistance;
    private static int alternateX;
    private static int alternateY;
    private static int alternateDistance;
    private static int startX;
    private static int startY;
    private static int searchRadius;
    private static int[][] effectTable2 = new int[16][20];
    private static int nextId;
    private int[][] matrix = new int[4][4];
    public int[][] enemyStates = new int[32][5];
    private static int[][] entities = new int[4][26];
    private static int[] actorPending = new int[4];
    private static boolean dirty2 = false;
    public int[][] effectTable = new int[8][6];
    private static int[][] actors = new int[32][19];
    private static int[] cellOrder;
    private static int spawnCount;
    private static int spawnTimer;
    private static byte[] animTable;
    private static byte[] mapData = new byte[14];
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int dragEndX = 0;
    private int dragEndY = 0;
    /**
     * With tileSize 8 this is 2400, and SENTINEL_HIGH is 128.
     */
    public static final int MAX_UNITS = 300 * tileSize;
    public static final int SENTINEL_HIGH = 16 * tileSize;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    private static int stage;
    private static int stageState;
    private static int stageTimer;
    private static int timeLimit;
    private static int timeLeft;
    private static int hurryTimer;
    private static int playTicks;
    private static int pauseTimer;
    private static int enemiesLeft;
    private static int round;
    private static int roundsWon;
    private static int roundsLost;
    private static int exitX;
    private static int exitY;
    private static int itemX;
    private static int itemY;
    private static int itemType;
    private static int itemTimer;
    private int[][] explosionCells = new int[36][3];
    private static int messageX;
    private static int messageY;
    private static int messageTimer;
    private static int messageIndex;
    private static boolean exitOpen;
    private static boolean timeUp;
    private int blinkTimer = 0;
    private static boolean stageClear;
    private static long lastTickTime;
    private static byte[] scoreBytes = new byte[3];
    private boolean showHelp = false;
    private int cursorX = 0;
    private int cursorY = 0;
    private byte[] itemSlots = new byte[32];
    private Image[] bgImages = null;
    private Image[] buttonImages = null;
    private Image[] panelImages = null;
    private Image[] itemImages = null;
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private byte[] keyBuffer = new byte[5];
    private int[] palette;
    private Sprite[] sprites2 = null;
    private Sprite[] playerSprites = null;
    private Sprite[] effectSprites = null;
    private byte[][] bgTiles = (byte[][])null;
    private byte[] frameMap = null;
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private int[][][] spriteFrames = (int[][][])null;
    private int frameIndex = 0;
    private String[] menuItems = new String[4];
    private int menuIndex = 0;
    private int menuTop = 0;
    private int[] inventory = new int[12];
    private int selectedItem = -1;
    private final int[] rewardMasks = {64, 64, 2048, 256, 128};
    private final int[] bonusMasks = {64, 64, 16384, 65536, 128};
    private final int[] trapMasks = {64, 64, 64, 16384, 65536, 256, 256, 128};
    private final int[] specialMasks = {64, 64, 64, 1024, 32768, 128};
    private int dialogX = 0;
    private int dialogY = 0;
    private int dialogWidth = 0;
    private int dialogHeight = 0;
    private boolean dialogOpen = false;
    public Sprite[] sprites = null;
    public Sprite[] extraSprites = null;
    private Image[] overlayImages = null;

    public final void initGame(BombermanCanvas var1, BitmapFont var2, BitmapFont var3, SoundPlayer var4, int var5, int var6) {
        this.game = var1;
        this.font = var2;
        this.fontMain = var3;
        this.input = var4;
        this.screenWidth = var5;
        this.screenHeight = var6;
    }

    private static boolean hasBitSet(long value, int mask) {
        if ((value & (long)mask) != 0L) {
            return true;
        }

        return false;
    }

    private static boolean isKeyPressed(int key) {
        return GameScreen.consumeInput(key);
    }

    private static boolean isBlocked(int actorIndex, int mask) {
        boolean set;
        // Any matching bit consumes the whole pending command, not just the masked bits.
        if (set = (actorPending[actorIndex] & mask) != 0) {
            actorPending[actorIndex] = 0;
        }

        return set;
    }

    private static void reset() {
        GameScreen.clearInput();
    }

    private void setAnimation(int index, int frame) {
        BombermanCanvas.copyLevelData(index, frame);
    }

    private void drawBackground(Graphics g) {
        this.game.drawMenuOverlays(g);
    }

    public final void startGame() {
        if (null == this.random) {
            this.random = new Random(System.currentTimeMillis());
        }

        this.applyEffect(System.currentTimeMillis());
        this.canAdvance = false;
        this.dirty = false;
        this.gameOver2 = false;
        this.holdFlag = false;
        this.score = 0;
        setStage(5);
        // Text is wrapped to the screen width less 40 pixels, and only the first wrapped block is
        // kept.
        this.hintLabels = this.font.wrapText(BombermanCanvas.textTables[7][18], this.screenWidth - 40, 0)[0];
        this.labels2 = this.font.wrapText(BombermanCanvas.textTables[7][19], this.screenWidth - 40, 0)[0];
        this.menuLabels = this.font.wrapText(BombermanCanvas.textTables[7][20], this.screenWidth - 40, 0)[0];
    }

    public final void tick(int level) {
        this.clearLevel();
        this.selectTarget(level);
    }

    private void closeMenu() {
        images = null;

        backBuffer = null;
        bufferGraphics = null;
        tileFlags = (short[][])null;
        costs = (int[][])null;
        tileBackup = (int[][])null;
        collisionMap = (byte[][])null;
        searchFlags = (int[][])null;

        this.bgImages = null;
        this.buttonImages = null;
        this.panelImages = null;
        this.itemImages = null;
        this.frameMap = null;

        this.sprites2 = null;
        this.playerSprites = null;
        this.bgTiles = (byte[][])null;

        this.sprites = null;
        this.extraSprites = null;

        this.overlayImages = null;

        // All large buffers are released before collecting, so the memory is free before the
        // result is reported.
        System.gc();
        this.game.onGameResult(false);
    }

    // Hands the player's progress over to the game so it can be kept between stages.
    private void storeProgress() {
        // playTicks is divided by tileSize, so 80 ticks are stored as 10. restoreProgress must
        // read the same playerStats slots back into the same entity fields.
        this.game.recordResult(stage, playTicks / tileSize, round + 1);
        System.arraycopy(this.inventory, 0, this.game.inventory, 0, this.inventory.length);
        if (this.game.clearFlags) {
            entities[0][3] = 0;
        }

        this.game.playerStats[0] = entities[0][16];
        this.game.playerStats[1] = entities[0][18];
        this.game.playerStats[2] = entities[0][17];
        this.game.playerStats[3] = entities[0][15];
        this.game.playerStats[4] = entities[0][3];
        this.game.playerStats[5] = entities[0][23];
        this.game.stage = stage;
        this.game.round = round;
        this.game.saveRecord();
    }

    // Takes the player's progress back from the game.
    private void restoreProgress() {
        System.arraycopy(this.game.inventory, 0, this.inventory, 0, this.inventory.length);
        entities[0][16] = this.game.playerStats[0];
        entities[0][18] = this.game.playerStats[1];
        entities[0][17] = this.game.playerStats[2];
        entities[0][15] = this.game.playerStats[3];
        entities[0][3] = this.game.playerStats[4];
        entities[0][23] = this.game.playerStats[5];
        stage = this.game.stage;
        round = this.game.round;
    }

    private void clearLevel() {
        drawX = this.screenWidth;
        drawY = this.screenHeight - 21;
    }

    private static void addUnit(int col, int row, int w, int h, int flags) {
        if ((flags & 1) != 0) {
            // Flag 1 centres horizontally and flag 4 measures col from the right edge; flags 2 and
            // 8 do the same vertically. With bufferWidth 176, w 40 and flag 1, col 0 becomes 68.
            col += (bufferWidth - w) / 2;
        } else if ((flags & 4) != 0) {
            col = bufferWidth - w - col;
        }

        if ((flags & 2) != 0) {
            row += (bufferHeight - h) / 2;
        } else if ((flags & 8) != 0) {
            row = bufferHeight - h - row;
        }

        clipX2 = col + offsetX;
        clipY2 = row + offsetY;
    }

    private void applyEffect(long seedValue) {
        this.rngState = (int)seedValue + 19760418;
        // A zero state would make both multipliers zero, and every later draw would then be zero.
        if (0 == this.rngState) {
            this.rngState = 19760418;
        }

        this.animationStep = this.rngState * this.rngState * 3 + this.rngState;
        this.frameCounter = this.rngState * this.rngState * 7 + this.rngState;
    }

    private int nextRandom() {
        ++this.rngState;
        this.rngState *= this.animationStep;
        this.rngState += this.frameCounter;
        // The arithmetic shift keeps the sign, so results range from -268435454 to 268435454.
        this.rngState >>= 1;
        this.rngState %= 268435455;
        return this.rngState;
    }

    private int nextRandomBelow(int n) {
        if (n <= 0) n = 1;
        // A remainder is always smaller than n in size, so the absolute value falls in 0 to n-1.
        // An n of zero or less is treated as 1 and gives 0.
        return Math.abs(nextRandom() % n);
    }

    private void loadSpecialImages() {
        // Loads only once; later calls return at once while the array exists.
        if (null != images) return;

        DataInputStream in = null;

        try {
            this.images = new Image[4];
            in = GameScreen.openDataStream("/special.bin");

            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = GameScreen.readImage(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                GameScreen.closeStream(in);
            } catch (Exception e) {
            }
        }
    }

    private static void setStage(int stage) {
        flashTimer = stage;
        shakeTimer = 0;
        System.gc();
    }

    private static boolean isEven(int value) {
        if ((value & 1) == 0) {
            return true;
        }

        return false;
    }

    /**
     * directions lists right, up, left, down. Subtracting one modulo 4 turns up (1) to right (0),
     * and right (0) to down (3).
     */
    private static int previousDirection(int dir) {
        return dir + 4 - 1 & 3;
    }

    private static int nextDirection(int dir) {
        return dir + 1 & 3;
    }

    private static int levelOf(int dir) {
        return dir + 2 & 3;
    }

    private static int advanceDirection(int index) {
        return index + 1 & 3;
    }

    private static int colCount(int index) {
        return index + 3 & 3;
    }

    private static int getPrevDir(int index) {
        // XOR with 2 gives the reverse direction: right 0 becomes left 2, and up 1 becomes down 3.
        return index ^ 2;
    }

    private static void setTileFlag(int col, int row, int flags) {
        // Keeps the high byte of flags and replaces the low byte, the tile type. Values of 256 or
        // more would be ORed into the high byte.
        tileFlags[col][row] = (short)((tileFlags[col][row] & 0xFF00 | flags) & 0xFFFF);
    }

    private static void clearTileMarks() {
        for (int row = 0; row < cellRows; ++row) {
            for (int col = 0; col < cellCols; ++col) {
                collisionMap[col][row] = 0;
            }
        }
    }

    private static void markTileDistance(int x, int y, int dist) {
        byte current;
        // Zero means unmarked, so the first mark always lands, and after that only a larger mark
        // replaces it. Marks above 127 wrap in the byte cast.
        if ((current = collisionMap[x][y]) == 0 || dist > current) {
            collisionMap[x][y] = (byte)dist;
        }
    }

    private static boolean isInBounds(int x, int y) {
        // The outer ring of the map never counts as in bounds, so no search or move enters it.
        return x > 0 && x < mapWidth - 1 ? y > 0 && y < mapHeight - 1 : false;
    }

    private boolean canMoveTo(int x, int y, int mode) {
        if (!isInBounds(x, y)) {
            return false;
        } else {
            short tile;
            // Bits 0x8000 and 0x2000 block movement whatever the tile type.
            if (((tile = tileFlags[x][y]) & 0xA000) != 0) {
                return false;
            } else {
                switch (tile & 255) {
                    case 0:
                        return true;
                    case 4:
                        if ((mode & 1) != 0) {
                            return true;
                        }
                }

                return false;
            }
        }
    }

    private void placeUnit(int x, int y) {
        int slot;
        // A slot whose first byte is zero is free. With all 32 slots in use the call does nothing.
        for (slot = 0; slot < 32 && pendingEvents[slot][0] != 0; ++slot) {
        }

        if (slot >= 32) return;

        pendingEvents[slot][0] = (byte)getPlayerFrameCount();
        pendingEvents[slot][1] = (byte)x;
        pendingEvents[slot][2] = (byte)y;
        setTileFlag(x, y, 5);
        costs[x][y] = tileBackup[x][y];
        // Entries pack x into the high byte and y into the low byte, so (3,7) becomes 0x0307.
        // Entries past 32 are not recorded.
        if (pathQueueSize < 32) {
            bitTable[pathQueueSize++] = (short)((x << 8) + y);
        }
    }

    private static int indexOf(int value) {
        return value & 255;
    }

    // Takes the next cell from the search queue, records where it was reached from and queues its open neighbours.
    private void expandSearch(int mode) {
        int[] entry;
        int cellX = (entry = levelData[queueHead++])[0];
        int cellY = entry[1];
        int fromX = entry[2];
        int fromY = entry[3];
        int dist = entry[4];
        int blocked = entry[5];
        // Packs the parent and the distance into one int: parent X in bits 16-23, parent Y in bits
        // 8-15, distance in bits 0-7. So fromX 3, fromY 7, dist 2 gives 0x030702. Bits 25 and 26
        // are set later as flags, so coordinates and distances must stay under 256.
        searchFlags[cellX][cellY] = (fromX & 255) << 16 | (fromY & 255) << 8 | dist & 255;
        byte mark = collisionMap[cellX][cellY];
        // With bit 256 in the actor's flags, marks below -5 count as unmarked for this search.
        if ((currentActor[3] & 256) != 0 && mark < -5) {
            mark = 0;
        }

        if (mark == 0) {
            if (dist < coinCount
                    || dist == coinCount && nextRandomBelow(100) < 30) {
                // A candidate must not lie in the start's row or column within searchRadius, and
                // must be reached without crossing a marked cell. Both rules are dropped when the
                // start cell itself is marked. With radius 2 from (5,5), (5,7) is rejected while
                // (5,8) and (6,7) are accepted.
                if ((searchFlags[startX][startY] & 0x4000000) != 0
                        || (cellX != startX || Math.abs(cellY - startY) > searchRadius) && (cellY != startY || Math.abs(cellX - startX) > searchRadius)) {
                    if ((searchFlags[startX][startY] & 0x4000000) != 0 || blocked == 0) {
                        nearestX = cellX;
                        nearestY = cellY;
                        coinCount = dist;
                    }
                }
            }

            if ((tileFlags[cellX][cellY] & 0x4000) != 0 && dist < fallbackDistance && blocked == 0) {
                coinLimit = cellX;
                fallbackY = cellY;
                fallbackDistance = dist;
            }
        } else {
            blocked = 1;
        }

        // Bit 26 marks a path that has passed through a marked cell. The blocked field carries it
        // to every cell queued from here.
        if (blocked != 0) {
            searchFlags[cellX][cellY] |= 0x4000000;
        }

        int dir = 0;

        while (dir < 4) {
            // levelData is a linear queue of 64 entries that never wraps. A search therefore stops
            // expanding once 64 cells have been queued in total, duplicates included.
            if (colOffset >= 64) return;

            int nextX = cellX + this.directions[dir][0];
            int nextY = cellY + this.directions[dir][1];
            // Never steps straight back into the parent cell.
            if (nextX != fromX || nextY != fromY) {
                boolean touchesTarget = false;
                boolean open;
                if (!(open = this.canMoveTo(nextX, nextY, mode))) {
                    if (collisionMap[nextX][nextY] == 0 && (searchFlags[cellX][cellY] & 0x4000000) == 0 && (tileFlags[nextX][nextY] & 255) == 4) {
                        touchesTarget = true;
                    }
                } else if ((tileFlags[nextX][nextY] & (0xF00 ^ currentActor[4])) != 0) {
                    touchesTarget = true;
                }

                if (touchesTarget) {
                    searchFlags[cellX][cellY] |= 0x2000000;
                    if (dist < fallbackDistance) {
                        alternateX = cellX;
                        alternateY = cellY;
                        alternateDistance = dist;
                    }
                }

                int known;
                // A neighbour is queued if it is open and either its mark is zero or negative or
                // the actor's field 23 is at least 5. It also needs no recorded distance yet, or a
                // larger one than this cell. The start cell records distance 0, so it counts as
                // unreached here.
                if (open && (collisionMap[nextX][nextY] <= 0 || currentActor[23] >= 5) && ((known = indexOf(searchFlags[nextX][nextY])) <= 0 || known > dist)) {
                    int[] queued;
                    (queued = levelData[colOffset++])[0] = nextX;
                    queued[1] = nextY;
                    queued[2] = cellX;
                    queued[3] = cellY;
                    queued[4] = dist + 1;
                    queued[5] = blocked;
                }
            }

            ++dir;
        }
    }

    // Runs a breadth-first search over the map starting at the given cell.
    private void moveCursor(int x, int y) {
        for (int row = 0; row < cellRows; ++row) {
            for (int col = 0; col < cellCols; ++col) {
                searchFlags[col][row] = 0;
            }
        }

        for (int slot = 0; slot < 64; ++slot) {
            for (int field = 0; field < 6; ++field) {
                levelData[slot][field] = 0;
            }
        }

        nearestX = x;
        startX = x;
        nearestY = y;
        startY = y;
        // 999 means nothing found yet. Any real distance fits in 8 bits and is smaller.
        alternateDistance = 999;
        fallbackDistance = 999;
        coinCount = 999;
        // Bit 1 of the actor's flags lets the search enter tiles of type 4.
        int searchMode = (currentActor[3] & 1) != 0 ? 1 : 0;
        queueHead = 0;
        colOffset = 0;
        levelData[colOffset][0] = x;
        levelData[colOffset][1] = y;
        levelData[colOffset][2] = 0;
        levelData[colOffset][3] = 0;
        levelData[colOffset][4] = 0;
        levelData[colOffset][5] = 0;
        ++colOffset;

        while (queueHead < colOffset) {
            this.expandSearch(searchMode);
        }
    }

    private void chooseNextStep(int actorIndex) {
        int[] order = new int[4];
        int[] actor;
        int facing;
        int turn = advanceDirection(facing = (actor = entities[actorIndex])[13]);
        // 35 out of 71 draws gives just under an even chance between the two side turns. The
        // reverse direction is always tried last.
        if (nextRandomBelow(71) < 35) {
            turn = colCount(facing);
        }

        int opposite = getPrevDir(turn);
        if (nextRandomBelow(71) < 35) {
            order[0] = facing;
            order[1] = turn;
            order[2] = opposite;
        } else {
            order[0] = turn;
            order[1] = opposite;
            order[2] = facing;
        }

        order[3] = getPrevDir(facing);

        for (int i = 0; i < 4; ++i) {
            int dir = order[i];
            int x = actor[7] + this.directions[dir][0];
            int y = actor[8] + this.directions[dir][1];
            // Only unmarked neighbours that the search reached are accepted. If there are none,
            // the actor's target stays its own cell.
            if (indexOf(searchFlags[x][y]) != 0 && collisionMap[x][y] == 0) {
                actor[11] = x;
                actor[12] = y;
                return;
            }
        }

        actor[11] = actor[7];
        actor[12] = actor[8];
    }

    private void moveActor(int actorIndex) {
        int[] actor = entities[actorIndex];
        int targetX = actor[11];
        int targetY = actor[12];
        int posX = actor[7];
        int posY = actor[8];
        byte hereMark = collisionMap[posX][posY];
        byte targetMark = collisionMap[targetX][targetY];
        if ((actor[3] & 256) != 0) {
            if (hereMark < -5) hereMark = 0;
            if (targetMark < -5) targetMark = 0;
        }

        currentActor = actor;
        searchRadius = actor[17];
        this.moveCursor(posX, posY);
        int previous = actorPending[actorIndex];
        actorPending[actorIndex] = 0;
        // If bit 128 is not yet set, standing on a marked cell or on a 0x2000 tile sends the actor
        // to the nearest unmarked cell found and sets bit 128. A marked target does the same even
        // when the bit is set. The bit is cleared again once a fallback target is chosen.
        if ((actor[3] & 128) == 0 && hereMark != 0 || targetMark != 0 || (actor[3] & 128) == 0 && (tileFlags[posX][posY] & 0x2000) != 0) {
            targetX = actor[11] = nearestX;
            targetY = actor[12] = nearestY;
            actor[3] |= 128;
        } else {
            if (hereMark == 0 && actor[19] < actor[18]) {
                actorPending[actorIndex] = 262144;
            }

            int targetFlags = searchFlags[targetX][targetY];
            // Keeps the previous command while the target is unreached and the actor has not
            // arrived at the cell held in fields 9 and 10.
            if (previous != 0 && indexOf(targetFlags) == 0 && (posX != actor[9] || posY != actor[10])) {
                actorPending[actorIndex] = previous;
                return;
            }

            // When the nearest unmarked cell is under 10 steps away and this cell borders a
            // target, the actor holds position and issues command 32. This is skipped if its own
            // tile carries bit 0x2000 or 0x4000.
            if (coinCount < 10 && (searchFlags[posX][posY] & 0x2000000) != 0 && (tileFlags[posX][posY] & 0x6000) == 0) {
                actorPending[actorIndex] = 32;
                actor[11] = posX;
                actor[12] = posY;
                return;
            }

            // For an unreachable target, a 0x4000 cell comes first and a cell beside a target
            // second, each only within 20 steps. Otherwise the actor wanders.
            if (indexOf(targetFlags) == 0) {
                if (fallbackDistance < 20) {
                    actor[11] = coinLimit;
                    actor[12] = fallbackY;
                } else if (alternateDistance < 20) {
                    actor[11] = alternateX;
                    actor[12] = alternateY;
                } else {
                    this.chooseNextStep(actorIndex);
                }

                targetX = actor[11];
                targetY = actor[12];
                actor[3] &= ~128;
            }
        }

        // Follow the recorded path back to the cell next to the actor.
        int stepFlags;
        // Walks back through the parents until reaching the cell at distance 1, the step next to
        // the actor. A target at distance 0, including an unreached one, is left as it is.
        for (; indexOf(stepFlags = searchFlags[targetX][targetY]) >= 2; targetY = stepFlags >> 8 & 255) {
            targetX = stepFlags >> 16 & 255;
        }

        // Later checks overwrite earlier ones, so when both axes differ the vertical move wins. 2
        // is left, 8 right, 4 up, 16 down, and 0 means stay.
        int direction = 0;
        if (targetX < posX) {
            direction = 2;
        }

        if (targetX > posX) {
            direction = 8;
        }

        if (targetY < posY) {
            direction = 4;
        }

        if (targetY > posY) {
            direction = 16;
        }

        actorPending[actorIndex] = direction;
    }

    private static void clearGrid() {
        for (int row = 0; row < 16; ++row) {
            for (int col = 0; col < 20; ++col) {
                effectTable2[row][col] = 0;
            }
        }

        nextId = 0;
    }
}
