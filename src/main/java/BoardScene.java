/*
 * Runs one board of a tile-based bomb game: it reads a stage from resource files, keeps the map,
 * players, enemies, bombs and hidden items in shared arrays, moves them once per frame and draws
 * them. initGame stores the canvas, fonts and sound player, and tick(mode) starts a game; after
 * that updateFrame and render are called each frame. updateFrame drives updateState, a phase
 * machine in which phase 0 loads and sets up a stage, phase 1 plays it and later phases show
 * results, game over or the ending. A return of 1 makes updateFrame call closeBoard, which frees
 * the board and hands control back to the canvas. Most board state is static and indexed by
 * column, then row. tileFlags carries the bit flags that bombs, movement, the path search and item
 * pickup all read and write. collisionMap holds the blast marks that updateBombs rebuilds every
 * frame and that deaths and the enemy search read.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all board state is static, so every instance shares one board. The instance fields hold
 * UI state, loaded images and sprite sets. slotMapB and sineTable are read through the TileRegions
 * and Constants names, and the other slot and frame tables are used unqualified.
 */
public final class BoardScene implements TileRegions, Scene, Constants {
    // 游戏主类对象引用
    private BombermanCanvas game = null;
    private BitmapFont fontMain = null;
    private BitmapFont font = null;
    private SoundPlayer soundPlayer = null;
    private boolean paused = false;
    /**
     * Set while the map should be drawn. Phase 0 clears it at its first step and sets it again at
     * step 4, once setupStage has run. setPhase(1) sets it as well.
     */
    private boolean boardShown = false;
    /**
     * Index of the entity this device controls. In gameMode 2 it comes from game.playerIndex, and
     * secondPlayer is the other of 0 and 1, whose input arrives over the link.
     */
    private int firstPlayer = 0;
    private int secondPlayer = 1;
    // 屏幕宽高
    private int screenWidth = 0;

    private int screenHeight = 0;
    /**
     * True while the pause menu is open. render draws the menu, handleInput reads its keys, and
     * updateState ends the frame early without reading the item menu.
     */
    private boolean canAdvance = false;

    /**
     * Set while the help pages opened from the pause menu are shown. savedNoticeShown then marks
     * the last notice, where the select key saves progress and closes the board.
     */
    private boolean dirty = false;
    private boolean savedNoticeShown = false;

    /**
     * Two-way choice flag. On the game-over screen it picks retry (true) or leave, and handleInput
     * uses it while paging the help text.
     */
    private boolean holdFlag = false;
    /**
     * Position in PAUSE_OPTIONS of the highlighted pause entry. It wraps at both ends.
     */
    private int pauseCursor = 0;
    /**
     * True while the item slot menu is open. updateMenuInput opens and closes it, and render draws
     * it over everything else.
     */
    private boolean active = false;

    private String[] labels;

    private int counter = 0;
    private String[] hintLabels;
    private String[] labels2;

    private String[] menuLabels;

    private static int tileSize = 8;

    private static long frameClock;
    public static int drawX;

    public static int drawY;

    // Size of the back buffer and its position on screen.
    public static int bufferWidth;

    public static int bufferHeight;

    // camera translation
    public static int offsetX;

    public static int offsetY;

    private static int alignedX;

    private static int alignedY;

    private Random random = new Random();
    /**
     * State of the class's own generator. seedRandom derives the multiplier and increment from the
     * seed, and nextRandom advances the state. In link play the seed is built from game.linkSeed
     * and round, so devices that share linkSeed draw the same numbers.
     */
    private int rngState = 0;
    private int rngIncrement = 0;
    private int rngMultiplier = 0;
    // 图片数组
    private Image[] images;
    private static int flashTimer;
    private static int shakeTimer;
    /**
     * tilePixels is the stage's tile size from its header and halfTile is half of it. cellCols and
     * cellRows are the map size plus one, which is the size of every per-cell array.
     */
    private static int tilePixels = 0;
    private static int halfTile = 0;
    private static int cellCols = 0;
    private static int cellRows = 0;
    // tile size in pixels
    /** Size of a board tile */
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    // per slot: countdown, tile x, tile y
    private static byte[][] pendingEvents = new byte[32][3];
    // board map
    private static short[][] tileFlags = null; // accessed by column ([x][y])
    /**
     * Map objects packed as extra << 16 | state << 8 | id. drawOverlay draws state 1 and
     * drawObjects draws state 2 (soft blocks). tileBackup keeps the value the stage file gave, and
     * costs takes it back when a block over it goes.
     */
    private static int[][] costs = null; // accessed by column ([x][y])
    private static int[][] tileBackup = null; // accessed by column ([x][y])
    /**
     * Blast marks, rebuilt every play frame. A negative value is minus the remaining fuse of a
     * bomb whose range covers the cell, and a positive value is an active blast with that many
     * updates left.
     */
    private static byte[][] collisionMap = null; // accessed by column ([x][y])
    // map size in tiles
    /** Number of columns in the current map. */
    private static int mapWidth;
    /** Number of rows in the current map. */
    private static int mapHeight;
    // viewport
    private static int cameraX;
    private static int cameraY;
    // step per direction: right, up, left, down
    private final int[][] directions = new int[][]{{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
    /**
     * Cells of soft blocks that started burning, packed as (x << 8) + y and capped at 32.
     * pathQueueSize counts them, and readStageData resets both.
     */
    private static short[] bitTable = new short[32];
    private static int pathQueueSize;
    private static int[] currentActor;
    /**
     * Per-cell search record. Bits 16-23 hold the x the cell was reached from, bits 8-15 that y
     * and bits 0-7 the path distance. 0x4000000 means the path ran through a marked cell, and
     * 0x2000000 means the cell touches a bombing target.
     */
    private static int[][] searchFlags = null; // accessed by column ([x][y])
    /**
     * Queue entries: x, y, x and y of the predecessor, distance, and a 0/1 flag telling whether
     * the path has crossed a marked cell.
     */
    private static int[][] searchQueue = new int[64][6];
    private static int queueHead;
    private static int queueTail;
    /**
     * Search results: nearest is the closest unmarked refuge, fallback the closest reachable item
     * cell and alternate the closest cell next to a bombing target. A distance of 999 means none
     * was found.
     */
    private static int nearestX;
    private static int nearestY;
    private static int nearestDistance;
    private static int fallbackX;
    private static int fallbackY;
    private static int fallbackDistance;
    private static int alternateX;
    private static int alternateY;
    private static int alternateDistance;
    /**
     * Start cell of the current search. searchRadius is the searching actor's blast range, which
     * keeps refuges off the start's row and column within that range.
     */
    private static int startX;
    private static int startY;
    private static int searchRadius;
    // Bombs and their blasts
    private static int[][] bombs = new int[16][20];
    private static int nextId;
    // Pending bombs: x, y, state, bomb index
    private int[][] pendingBombs = new int[4][4];
    /**
     * Item entries: [0] item type, [1] state (0 none, 1 hidden under a block, 3 uncovered, 4
     * shown, 9 being destroyed), [2],[3] tile, [4] frames spent being destroyed.
     */
    public int[][] hiddenItems = new int[32][5];
    /**
     * Entity fields: [0] index, [1] state (1 playing, 2 burnt, 3 caught, 4 finished dying, 5 round
     * winner), [2] wins, [3] ability flags, [4] own tile bit, [5],[6] pixel centre, [7],[8] tile,
     * [9],[10] last visited tile, [11],[12] AI target, [13] facing, [14] step counter, [15] speed,
     * [16] lives, [17] blast range, [18] bomb capacity, [19] bombs in hand, [20] state timer, [22]
     * shield grace, [23] invincibility, [24] kick direction, [25] skin.
     */
    private static int[][] entities = new int[4][26];
    /**
     * Input word for each entity: direction bits as moveEntity reads them, 0x2020 to place a bomb,
     * and 0x40, 0x80 or 0x40000 for stop-and-detonate. The local player's keys are copied in each
     * frame, the link supplies the other player's in gameMode 2, and moveActor writes the rest.
     */
    private static int[] actorPending = new int[4];
    private static boolean dirty2 = false;
    /**
     * Eight effect rows used for boss particles: [0] in use, [1],[2] pixel position in map space,
     * [3],[4] velocity, [5] age, which is also the animation frame.
     */
    public int[][] effectTable = new int[8][6];
    /**
     * Enemy fields: [0] kind (100 for the boss), [1] state, [2] behaviour flags, [3],[4] pixel
     * position, [5],[6] tile, [7],[8] last whole tile, [9],[10] chase target, [11] direction, [12]
     * animation counter, [13] speed, [14] move timer, [15] state timer, [16] hit points, [17] hit
     * cooldown.
     */
    private static int[][] actors = new int[32][19];
    // shuffled free cells, packed as (x << 8) + y
    private static int[] cellOrder;
    private static int cellCount;
    private static int cellCursor;
    /**
     * Enemy kinds from /_enemy.bin, 14 bytes each. Byte 0 is the sprite set, 1..4 the pose cells,
     * 5 the speed, 6 the hit points, 7..12 the turning odds and pause lengths, and 13 the
     * behaviour flags.
     */
    private static byte[] animTable;
    /**
     * Copy of the record of the enemy kind being updated, refreshed before each enemy's move.
     */
    private static byte[] mapData = new byte[14];
    private int viewCols = 0;
    private int viewRows = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * With tileSize 8 this is 2400, and FREEZE_TIME is 128.
     */
    public static final int STORY_TIME = 300 * tileSize;
    public static final int FREEZE_TIME = 16 * tileSize;
    public static int touchRangeX = 0;
    public static int touchRangeY = 0;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    private static int score;
    private static int roundCount;
    private static int gameMode;
    private static int bufferCameraY;
    private static int bufferCameraX;
    private static int playerCount;
    private static int timeLeft;
    private static int pauseTimer;
    private static int stageId;
    private static int round;
    /**
     * While freezeTimer is non-zero only the entity in freezeOwner acts, and enemies stay where
     * they are. Phase 1 lowers the timer by one per frame.
     */
    private static int freezeOwner;
    private static int freezeTimer;
    /**
     * Tile where the type-1 item was uncovered. In story mode the hero must stand there to clear a
     * stage unless clearsWithoutExit holds.
     */
    private static int exitX;
    private static int exitY;
    /**
     * Points per enemy kill and the doubling chain. The multiplier resets to 1 once
     * killComboTimer, set to 5 on each kill, runs out.
     */
    private static int killMultiplier;
    private static int killComboTimer;
    private static int killPoints;
    /**
     * Battle outcome: -1 undecided, 0..3 the winner, -2 no one left, -3 time ran out.
     */
    private static int battleResult;
    private int[][] drawList = new int[36][3];
    /**
     * phase selects the screen and logic in updateState and render. nextPhase is a request applied
     * at the start of the next updateState, phaseStep is a step within a phase, and phaseFrames
     * counts its frames.
     */
    private static int phase;
    private static int nextPhase;
    private static int phaseStep;
    private static int phaseFrames;
    private static boolean bossStage;
    /**
     * Both hold on every tenth story round, where the stage clears once the boss is gone and no
     * exit tile is needed.
     */
    private static boolean clearsWithoutExit;
    private int bossAnimBase = 0;
    private static boolean heroKilled;
    private static long lastTickTime;
    private static byte[] stageHeader = new byte[3];
    /**
     * Idle animation of player 0: it counts down from 32 updates while no direction is asked for,
     * then plays a random pose of 10, 11 or 12 until the player moves or changes state.
     */
    private boolean idleAnimOn = false;
    private int idleAnim = 0;
    private int idleCountdown = 0;
    /**
     * Item types the stage file lists for hiding under blocks. A zero ends the list.
     */
    private byte[] itemSlots = new byte[32];
    private Image[] bgImages = null;
    private Image[] buttonImages = null;
    private Image[] panelImages = null;
    private Image[] itemImages = null;
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    /**
     * Footprint trail settings from the stage file: [0] sprite set (negative turns trails off),
     * [1..4] sequences for facing 0..3.
     */
    private byte[] keyBuffer = new byte[5];
    private int[] entryAnims;
    private SpriteAnimation[] sprites2 = null;
    private SpriteAnimation[] playerSprites = null;
    private SpriteAnimation[] bombSprites = null;
    private byte[][] bgTiles = null;
    private byte[] frameMap = null;
    private int packImageCount = 0;
    private int animFrameCount = 0;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    /**
     * Footprint trails, one per player: 64 slots of six ints each, filled by paintAnimation.
     */
    private int[][][] spriteFrames = null;
    private int musicIndex = 0;
    private String[] scoreLabels = new String[4];
    private int menuIndex = 0;
    private int menuTop = 0;
    private int[] inventory = new int[12];
    private int selectedItem = -1;
    /**
     * Key sequences checked by handleKeyCode. dialogX, dialogY, dialogWidth and dialogHeight count
     * how many keys of each have matched so far.
     */
    private final int[] rewardMasks = {64, 64, 2048, 256, 128};
    private final int[] bonusMasks = {64, 64, 16384, 65536, 128};
    private final int[] trapMasks = {64, 64, 64, 16384, 65536, 256, 256, 128};
    private final int[] specialMasks = {64, 64, 64, 1024, 32768, 128};
    private int dialogX = 0;
    private int dialogY = 0;
    private int dialogWidth = 0;
    private int dialogHeight = 0;
    /**
     * Set by a key sequence. Phase 1 treats it as a stage clear on its next play frame and then
     * clears it.
     */
    private boolean dialogOpen = false;
    public SpriteAnimation[] sprites = null;
    public SpriteAnimation[] extraSprites = null;
    private Image[] overlayImages = null;

    // The canvas on which the game is displayed
    private BombermanCanvas	canvas = null;
    private static long				timestamp;
    // Screen offset of the board
    public static int						DX, DY;
    // Adjacent cells: (x + dirTable[i][0], y + dirTable[i][1]) for i = 0 .. 3
    private final int dirTable[][] = { {1,0},{0,-1},{-1,0},{0,1} };
    private boolean 				waiting = false;
    private int				 		delay = 0;
    // random number generator
    private Random R = new Random();
    private static int noBorder	= 0;
    private static int shakeBasket		= 0;
    private static int cursor;
    private int[][] drawOrder = new int[36][3];
    private int animBase = 0;
    private int aimIndex = 0;
    private BitmapFont bitFont = null;
    private boolean ended = false;
    private int progressStage = 0;
    private int progressTick = 1;
    private boolean lockUi = false;
    private int selectedIndex = 0;
    private boolean suspended = false;
    private String[] options;
    private int totalOptions = 0;
    private int animTimer = 0;
    private int frame = 0;
    private static int shakeCount = 0;
    private static int clipLeft = 0;
    public static int cellWidth = 0;
    public static int cellHeight = 0;
    private static short[][] tileMap = null;
    private static int[][] weightMap = null;
    private static byte[][] blastMap = null;
    private static int gridWidth;
    private static int gridHeight;
    private final int[][] dirDelta = {{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
    private static short[] adjacentMask = new short[32];
    private static int adjacentCount;
    private static int[] activePlayer;
    private static int[][] tileVisited = null;
    private int[][] moveNode = new int[4][4];
    private static int[][] players;
    private static int[][] enemies;
    private static int[] stageScript;
    private static byte[] enemyTable;
    private static byte[] enemyStats;
    public static final int DEFAULT_TIME = 200;
    private static int lastScrollX;
    private static int lastScrollY;
    private static int storyStage;
    private static int resultIndex;
    private static int bonusCount;
    private static int comboCount;
    private static int lifeCount;
    private static int exitState;
    private static int stageBonus;
    private static boolean bossPending;
    private int bossLevel = 0;
    private byte[] itemTypes = new byte[32];
    private int focusIndex = -1;
    private static byte[] levelBytes;
    public static int cameraX2, cameraY2;
    private static int displayX;
    private static int levelBase, difficulty;
    private static int activeUnits, bonusTimer, frameNumber, levelCode, deadUnits;
    private static int hitCount, killCount, healCount, comboMultiplier;
    private static int comboTimer, basePoints, lastEvent;
    private static int moveCountA, moveCountB, moveCountC, moveCountD;
    private static boolean canContinue, isEvenTurn, stateChanged;
    private byte[] actionBuffer = new byte[32];
    private int[] counters = new int[12];
    private int lastHitIndex = -1;
    private boolean cheatUnlocked = false;
    private static byte[] animIndex;
    private int bgIndex = 0;
    private int menuCount = 0;
    private int pageCount = 0;
    private int baseTileSize = 0;
    private int[] animationFrames;
    private int spriteCount = 0;
    private int cacheCount = 0;
    private int[][][] animCache = null;
    private BitmapFont          font1               =  null;
    private int                   WIDTH            =     0;
    private int                   HEIGHT           =     0;
    private boolean             fontTap       =      false;
    private String                textLines[];
    private String                infoLines[];
    private static int            cellSize         =     8;
    private int tickCounter   =      0;
    private int                   stepCounter      =    0;
    private int                   waitCounter      =    0;
    public static int             WIDTHS             =  0;
    public static int             HEIGHTS            =  0;
    private static short[][]      TIMERS                   =     null;
    private static int            mapColumns;
    private static int            mapRows;
    private static int            mapDepth;
    private final int[][]         DIRECTIONS        =     {{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
    private static int[][]        particles         =    new  int[64][6];
    private static int[]          keys;
    private static int[][]        flames;
    private static int            gameFlag;
    private static int            level;
    private static byte[]         animSelection;
    private boolean               forceAnim            =   false;
    private int                   forcedAnim           =   0;
    private byte                  actorFlags[]         =   new byte[32];
    private SpriteAnimation[]       entrySprites        = null;
    private byte[]                FRAMES                   =    null;
    private int                   iconFrame            =    0;
    private int[][][]             ANIMATION_DELAYS = null;
    private int                   layerCount           =    0;
    private String                keyLabels[]          =    new String[4];
    private boolean bGameEnd = false;
    private int mapNum = 0;
    private boolean running = false;
    // 道具菜单是否打开
    private boolean itemMenuOpen = false;
    private int labelLine = 0;
    private String[] messages;
    private static int clipV = 8;
    private static int tickCount;
    private static int boardLeft;
    private static int boardTop;
    private static int boardWidth;
    private static int boardHeight;
    private static int rowCount;
    private static int columnCount;
    private static int spawnX;
    private static int spawnY;
    private static byte[] itemMap;
    private static int progressBarX;
    private Image[] itemIcons = null;
    private byte[] entityFrames = null;
    private int rotation = 0;
    private int cursor2 = 0;
    private final int[] comboKeysA = new int[] { 64, 64, 2048, 256, 128 };
    private final int[] comboKeysB = new int[] { 64, 64, 16384, 65536, 128 };
    private final int[] comboKeysC = new int[] { 64, 64, 64, 16384, 65536, 256, 256, 128 };
    private final int[] comboKeysD = new int[] { 64, 64, 64, 1024, 32768, 128 };
    private int comboIndexA = 0;
    private int comboIndexB = 0;
    private int animFrame = 0;
    private int animTicks = 0;
    public SpriteAnimation[] friends = null;
    private Image[] images2 = null;

    /**
     * Must run before startGame and tick, which use the fonts, screen size and sound player stored
     * here. largeFont goes into font and smallFont into fontMain.
     */
    public final void initGame(BombermanCanvas gameCanvas, BitmapFont largeFont, BitmapFont smallFont, SoundPlayer sounds, int width, int height) {
        this.game = gameCanvas;
        this.font = largeFont;
        this.fontMain = smallFont;
        this.soundPlayer = sounds;
        this.screenWidth = width;
        this.screenHeight = height;
    }

    private static boolean hasBitSet(long value, int mask) {
        if ((value & mask) != 0L) {
            return true;
        }

        return false;
    }

    private static boolean isKeyPressed(int key) {
        return GameScreen.consumeInput(key);
    }

    /**
     * Tests the actor's input against mask. On a match the whole input word is cleared, not just
     * the matched bits, so a press acts once and any later isBlocked test in the same update sees
     * nothing.
     */
    private static boolean isBlocked(int actorIndex, int mask) {
        boolean set;
        if (set = (actorPending[actorIndex] & mask) != 0) {
            actorPending[actorIndex] = 0;
        }

        return set;
    }

    private static void reset() {
        GameScreen.clearInput();
    }

    private void setSoftKeyLabels(int left, int right) {
        BombermanCanvas.setSoftKeyLabels(left, right);
    }

    private void drawSoftKeys(Graphics g) {
        this.game.drawSoftKeys(g);
    }

    public final void startGame() {
        if (null == this.random) {
            this.random = new Random(System.currentTimeMillis());
        }

        // The generator is seeded from the clock here, and phase 0 seeds it again before each
        // stage.
        this.seedRandom(System.currentTimeMillis());
        this.canAdvance = false;
        this.dirty = false;
        this.savedNoticeShown = false;
        this.holdFlag = false;
        this.pauseCursor = 0;
        setStage(5);
        // The three text blocks are wrapped to the screen width less 40 pixels, and only the first
        // element of each wrapText result is kept.
        this.hintLabels = this.font.wrapText(BombermanCanvas.textTables[7][18], this.screenWidth - 40, 0)[0];
        this.labels2 = this.font.wrapText(BombermanCanvas.textTables[7][19], this.screenWidth - 40, 0)[0];
        this.menuLabels = this.font.wrapText(BombermanCanvas.textTables[7][20], this.screenWidth - 40, 0)[0];
    }

    /**
     * Public entry for a new game: the argument becomes gameMode in startGame(int) after the
     * drawing height is set.
     */
    public final void tick(int level) {
        this.clearLevel();
        this.startGame(level);
    }

    /**
     * One frame: frameClock holds the clock that the waits of updateState compare, and code 1 (phase
     * 11) ends the board. The two phones of a two-player game count the same clock in frames, so
     * their waits end on the same frame. animFrameCount counts the frames that decorations and
     * enemies animate by.
     */
    public final void updateFrame() {
        // In gameMode 2, 120 per frame means the 3300 wait of phase 0 needs 28 frames, so there
        // the frame count of that phase ends the wait first.
        frameClock = 2 == gameMode ? frameClock + 120 : System.currentTimeMillis();
        ++this.animFrameCount;
        if (1 == this.updateState()) {
            this.closeBoard();
        }
    }

    public final void render(Graphics g) {
        // closeBoard has freed the board; the menus draw from the next frame on.
        if (!this.game.sceneOpen) {
            return;
        }

        // The whole screen is cleared to black each frame before any layer is drawn.
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.game.progressVisible) {
            this.game.drawProgressBar(g);
        } else if (6 == phase) {
            this.drawRoundResult(g);
        } else if (7 == phase) {
            this.drawMatchResult(g);
        } else if (8 == phase) {
            this.drawMessageScreen(g);
        } else if (12 == phase) {
            this.game.drawSubmenuScreen2(g);
        } else if (this.boardShown) {
            // The back buffer holds the background cells and is redrawn when the camera moves.
            if (bufferCameraX != cameraX || bufferCameraY != cameraY) {
                // One column more than viewCols is drawn, because a camera that is not on a tile
                // boundary shows part of one more column. Each cell is placed at its pixel offset
                // inside the buffer.
                for (int y = 0; y < this.viewRows; ++y) {
                    for (int x = 0; x <= this.viewCols; ++x) {
                        this.drawBackground(bufferGraphics, x * tileWidth - cameraX % tileWidth, y * tileHeight - cameraY % tileHeight);
                    }
                }

                bufferCameraX = cameraX;
                bufferCameraY = cameraY;
            }

            // The buffer is drawn with anchor 20, the top-left corner, at offsetX and offsetY.
            // Later layers draw straight onto g with the same offsets.
            g.drawImage(backBuffer, offsetX, offsetY, 20);
            this.drawOverlay(g);
            this.drawObjects(g);
            // Burning blocks play the soft-block sequence as their countdown runs.
            for (int i = 0; i < 32; ++i) {
                if (pendingEvents[i][0] > 0) {
                    this.drawPlayer(g, this.getPlayerFrameCount() - pendingEvents[i][0], pendingEvents[i][1] * tileWidth - cameraX + offsetX, pendingEvents[i][2] * tileHeight - cameraY + offsetY);
                }
            }

            this.drawItems(g);
            this.drawBombs(g);
            // Trails are drawn before the sprites, so footprints stay under the players.
            for (int i = 0; null != this.spriteFrames && i < playerCount; ++i) {
                this.drawSprite(g, i);
            }

            // Players (slots 0-3) and enemies (slots 4-35) are drawn from the top of the screen
            // down.
            for (int i = 0; i < 36; ++i) {
                this.drawList[i][0] = -1;
            }

            for (int i = 0; i < 4; ++i) {
                this.queueEntitySprite(i);
            }

            for (int i = 0; i < 32; ++i) {
                this.queueEnemySprite(i);
            }

            // Selection sort on field 2, the screen y, puts lower sprites later so they overlap
            // higher ones. Field 0 tells what to draw: -1 nothing, 0..3 an entity, and 100 or more
            // an enemy index plus 100.
            for (int i = 0; i < 36; ++i) {
                int next = i;
                for (int j = i + 1; j < 36; ++j) {
                    if (this.drawList[j][2] < this.drawList[next][2]) {
                        next = j;
                    }
                }

                int[] cell = this.drawList[next];
                this.drawList[next] = this.drawList[i];
                this.drawList[i] = cell;
                if (cell[0] >= 100) {
                    this.drawEnemy(g, cell[0] - 100);
                } else if (cell[0] >= 0) {
                    this.drawEntity(g, cell[0]);
                }
            }

            // Phase 10 shows the game-over choice over the board.
            if (10 == phase) {
                this.drawText(g);
            }
        }

        // Help pages, the pause menu and the item menu draw last, over whatever phase screen is
        // showing.
        if (this.dirty) {
            this.drawText(g);
        } else if (this.canAdvance) {
            this.drawPauseMenu(g);
        }

        if (this.active) {
            this.drawSlotMenu(g);
        }

        this.drawSoftKeys(g);
    }

    /**
     * Only the large per-cell arrays and the image and sprite sets are dropped; bombs, entities
     * and actors keep their contents. Each loader skips its work only while its array is non-null,
     * so the next stage reads everything again.
     */
    private void closeBoard() {
        images = null;

        backBuffer = null;
        bufferGraphics = null;
        tileFlags = null;
        costs = null;
        tileBackup = null;
        collisionMap = null;
        searchFlags = null;

        this.bgImages = null;
        this.buttonImages = null;
        this.panelImages = null;
        this.itemImages = null;
        this.frameMap = null;

        this.sprites2 = null;
        this.playerSprites = null;
        this.bgTiles = null;

        this.sprites = null;
        this.extraSprites = null;

        this.overlayImages = null;

        System.gc();
        this.game.returnFromGame(false);
    }

    // Hands the player's progress over to the game so it can be kept between stages.
    private void storeProgress() {
        // timeLeft is divided by tileSize, so 80 ticks are stored as 10. restoreProgress must
        // read the same upgradeLevels slots back into the same entity fields.
        this.game.addRecord(score, timeLeft / tileSize, round + 1);
        System.arraycopy(this.inventory, 0, this.game.inventory, 0, this.inventory.length);
        // With item stock on, entities[0][3] is cleared first, so the saved ability flags are zero
        // and only the inventory carries items over.
        if (this.game.itemStockOn) {
            entities[0][3] = 0;
        }

        this.game.upgradeLevels[0] = entities[0][16];
        this.game.upgradeLevels[1] = entities[0][18];
        this.game.upgradeLevels[2] = entities[0][17];
        this.game.upgradeLevels[3] = entities[0][15];
        this.game.upgradeLevels[4] = entities[0][3];
        this.game.upgradeLevels[5] = entities[0][23];
        this.game.savedScore = score;
        this.game.savedRound = round;
        this.game.saveGame();
    }

    // Takes the player's progress back from the game.
    private void restoreProgress() {
        // initPlayers calls this for gameMode 1, which then continues as a story game. The slot
        // order mirrors storeProgress.
        System.arraycopy(this.game.inventory, 0, this.inventory, 0, this.inventory.length);
        entities[0][16] = this.game.upgradeLevels[0];
        entities[0][18] = this.game.upgradeLevels[1];
        entities[0][17] = this.game.upgradeLevels[2];
        entities[0][15] = this.game.upgradeLevels[3];
        entities[0][3] = this.game.upgradeLevels[4];
        entities[0][23] = this.game.upgradeLevels[5];
        score = this.game.savedScore;
        round = this.game.savedRound;
    }

    private void clearLevel() {
        // drawY is the height left for the board: 21 pixels stay free below it, and placeUnit
        // centres the buffer vertically inside it.
        drawX = this.screenWidth;
        drawY = this.screenHeight - 21;
    }

    private static void alignRect(int x, int y, int w, int h, int flags) {
        if ((flags & 1) != 0) {
            // Flag 1 centres horizontally and flag 4 measures x from the right edge; flags 2 and
            // 8 do the same vertically. With bufferWidth 176, w 40 and flag 1, x 0 becomes 68.
            x += (bufferWidth - w) / 2;
        } else if ((flags & 4) != 0) {
            x = bufferWidth - w - x;
        }

        if ((flags & 2) != 0) {
            y += (bufferHeight - h) / 2;
        } else if ((flags & 8) != 0) {
            y = bufferHeight - h - y;
        }

        // The result is left in alignedX and alignedY, shifted by the buffer's screen offset.
        alignedX = x + offsetX;
        alignedY = y + offsetY;
    }

    /**
     * The state is the seed's low 32 bits plus a fixed constant, or the constant alone if the sum
     * is zero. The multiplier and increment are quadratic in that state, and all arithmetic wraps
     * in 32 bits.
     */
    private void seedRandom(long seedValue) {
        this.rngState = (int)seedValue + 19760418;
        if (0 == this.rngState) {
            this.rngState = 19760418;
        }

        this.rngMultiplier = this.rngState * this.rngState * 3 + this.rngState;
        this.rngIncrement = this.rngState * this.rngState * 7 + this.rngState;
    }

    /**
     * Each call adds one, multiplies, adds, halves with an arithmetic shift and takes the
     * remainder by 268435455. The result lies strictly between -268435455 and 268435455 and may be
     * negative.
     */
    private int nextRandom() {
        ++this.rngState;
        this.rngState *= this.rngMultiplier;
        this.rngState += this.rngIncrement;
        this.rngState >>= 1;
        this.rngState %= 268435455;
        return this.rngState;
    }

    /**
     * Math.abs of the signed remainder gives 0..n-1, and a non-positive n is treated as 1, which
     * yields 0. For n = 4, a raw value of -7 gives |(-7) % 4| = 3.
     */
    private int nextRandomBelow(int n) {
        if (n <= 0) n = 1;
        return Math.abs(nextRandom() % n);
    }

    /**
     * Reads four length-prefixed images from /special.bin, once per board. images[0] appears on
     * the result and ending screens, images[1] holds the blast cells and images[2] the icons of
     * empty item slots.
     */
    private void loadSpecialImages() {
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

    /**
     * Stores the argument in flashTimer, clears shakeTimer and asks for garbage collection.
     */
    private static void setStage(int score) {
        flashTimer = score;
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
     * Direction indices follow directions: 0 right, 1 up, 2 left, 3 down. This steps back one
     * index with wrap, so 0 gives 3.
     */
    private static int previousDirection(int dir) {
        return dir + 4 - 1 & 3;
    }

    /**
     * Steps forward one index with wrap, so 3 gives 0.
     */
    private static int nextDirection(int dir) {
        return dir + 1 & 3;
    }

    /**
     * Two steps round gives the reverse direction: 1 (up) gives 3 (down).
     */
    private static int oppositeDirection(int dir) {
        return dir + 2 & 3;
    }

    /**
     * Same result as nextDirection.
     */
    private static int advanceDirection(int index) {
        return index + 1 & 3;
    }

    /**
     * Adding 3 modulo 4 is the same as stepping back one, as previousDirection does.
     */
    private static int priorDirection(int index) {
        return index + 3 & 3;
    }

    /**
     * For 0..3, XOR 2 swaps 0 with 2 and 1 with 3, the same as oppositeDirection.
     */
    private static int reverseDirection(int index) {
        return index ^ 2;
    }

    /**
     * Replaces the low byte, the tile type, with flags and keeps the high flag byte. Bits of flags
     * above the low byte are ORed in: a soft block 0x0004 set with 4096 becomes 0x1000, so the
     * block is gone and the enemy bit is set.
     */
    private static void setTileFlag(int col, int row, int flags) {
        tileFlags[col][row] = (short)((tileFlags[col][row] & 0xFF00 | flags) & 0xFFFF);
    }

    /**
     * Clears the blast marks over the whole cell array. Phase 1 does this each frame just before
     * updateBombs writes the marks again.
     */
    private static void clearTileMarks() {
        for (int row = 0; row < cellRows; ++row) {
            for (int col = 0; col < cellCols; ++col) {
                collisionMap[col][row] = 0;
            }
        }
    }

    /**
     * Keeps the stronger mark: an empty cell takes any value, and otherwise a larger value wins.
     * An active blast therefore beats any fuse mark, and of the fuse marks -30 and -4, -4 (the
     * sooner blast) stays.
     */
    private static void markTileDistance(int x, int y, int dist) {
        byte current;
        if ((current = collisionMap[x][y]) == 0 || dist > current) {
            collisionMap[x][y] = (byte)dist;
        }
    }

    /**
     * Excludes the outer ring of the map: with mapWidth 15 only x 1..13 pass.
     */
    private static boolean isInBounds(int x, int y) {
        return x > 0 && x < mapWidth - 1 ? y > 0 && y < mapHeight - 1 : false;
    }

    /**
     * Cells outside isInBounds are closed, as are cells with the bomb bit 0x2000 or the 0x8000
     * bit, and any tile type except 0. Type 4 is open when mode has bit 1. Player bits and the
     * enemy bit 0x1000 do not block.
     */
    private boolean canMoveTo(int x, int y, int mode) {
        if (!isInBounds(x, y)) {
            return false;
        } else {
            short tile;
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

    /**
     * Starts burning the soft block at x, y in the first free pendingEvents slot; with all 32
     * slots busy the call changes nothing. Type 5 stops walkers and non-piercing blasts until the
     * countdown ends, and costs gets the stage file's object back from tileBackup.
     */
    private void placeUnit(int x, int y) {
        int slot;
        for (slot = 0; slot < 32 && pendingEvents[slot][0] != 0; ++slot) {
        }

        if (slot >= 32) return;

        pendingEvents[slot][0] = (byte)getPlayerFrameCount();
        pendingEvents[slot][1] = (byte)x;
        pendingEvents[slot][2] = (byte)y;
        setTileFlag(x, y, 5);
        costs[x][y] = tileBackup[x][y];
        // The cell is also recorded, packed as (x << 8) + y, while fewer than 32 are stored.
        if (pathQueueSize < 32) {
            bitTable[pathQueueSize++] = (short)((x << 8) + y);
        }
    }

    /**
     * Low byte of a searchFlags entry, the path distance. It is 0 for cells the search has not
     * reached and for the start cell.
     */
    private static int indexOf(int value) {
        return value & 255;
    }

    // Takes the next cell from the search queue, records where it was reached from and queues its open neighbours.
    private void expandSearch(int mode) {
        int[] entry;
        int cellX = (entry = searchQueue[queueHead++])[0];
        int cellY = entry[1];
        int fromX = entry[2];
        int fromY = entry[3];
        int dist = entry[4];
        int blocked = entry[5];
        // The record is written when the cell is taken from the queue, so a cell queued twice
        // keeps the record of its later visit.
        searchFlags[cellX][cellY] = (fromX & 255) << 16 | (fromY & 255) << 8 | dist & 255;
        // mark is the cell's blast mark. With ability bit 256, a bomb more than 5 updates from
        // going off (a mark below -5) is ignored.
        byte mark = collisionMap[cellX][cellY];
        if ((currentActor[3] & 256) != 0 && mark < -5) {
            mark = 0;
        }

        if (mark == 0) {
            // An unmarked cell becomes the nearest refuge if it is closer, or on a tie with a 30%
            // chance. Unless the start itself is in danger, it must also lie off the start's row
            // and column within searchRadius and be reached without passing a marked cell.
            if (dist < nearestDistance
                    || dist == nearestDistance && nextRandomBelow(100) < 30) {
                if ((searchFlags[startX][startY] & 0x4000000) != 0
                        || (cellX != startX || Math.abs(cellY - startY) > searchRadius) && (cellY != startY || Math.abs(cellX - startX) > searchRadius)) {
                    if ((searchFlags[startX][startY] & 0x4000000) != 0 || blocked == 0) {
                        nearestX = cellX;
                        nearestY = cellY;
                        nearestDistance = dist;
                    }
                }
            }

            // fallback is the closest unmarked cell holding the item bit 0x4000 that is reached
            // without crossing a mark.
            if ((tileFlags[cellX][cellY] & 0x4000) != 0 && dist < fallbackDistance && blocked == 0) {
                fallbackX = cellX;
                fallbackY = cellY;
                fallbackDistance = dist;
            }
        } else {
            // Once a path crosses a marked cell, blocked is passed on to every cell queued from
            // it, and this cell gets 0x4000000.
            blocked = 1;
        }

        if (blocked != 0) {
            searchFlags[cellX][cellY] |= 0x4000000;
        }

        int dir = 0;

        while (dir < 4) {
            // searchQueue is a linear queue of 64 entries that never wraps. A search therefore stops
            // expanding once 64 cells have been queued in total, duplicates included.
            if (queueTail >= 64) return;

            int nextX = cellX + this.directions[dir][0];
            int nextY = cellY + this.directions[dir][1];
            // The neighbour the cell was reached from is not looked at again.
            if (nextX != fromX || nextY != fromY) {
                boolean touchesTarget = false;
                boolean open;
                if (!(open = this.canMoveTo(nextX, nextY, mode))) {
                    // A bombing target is an unmarked soft block next to a cell reached without
                    // danger, or an open neighbour holding another player's bit (the 0x0F00 bits
                    // minus this actor's own). The closest cell next to a target is kept as
                    // alternate.
                    if (collisionMap[nextX][nextY] == 0 && (searchFlags[cellX][cellY] & 0x4000000) == 0 && (tileFlags[nextX][nextY] & 255) == 4) {
                        touchesTarget = true;
                    }
                } else if ((tileFlags[nextX][nextY] & (0xF00 ^ currentActor[4])) != 0) {
                    touchesTarget = true;
                }

                if (touchesTarget) {
                    searchFlags[cellX][cellY] |= 0x2000000;
                    if (dist < alternateDistance) {
                        alternateX = cellX;
                        alternateY = cellY;
                        alternateDistance = dist;
                    }
                }

                int known;
                // Open neighbours are queued unless they carry an active blast, which an actor
                // with field 23 of 5 or more ignores. A cell already reached is queued again only
                // if its recorded distance is larger than dist.
                if (open && (collisionMap[nextX][nextY] <= 0 || currentActor[23] >= 5) && ((known = indexOf(searchFlags[nextX][nextY])) <= 0 || known > dist)) {
                    int[] queued;
                    (queued = searchQueue[queueTail++])[0] = nextX;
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
    private void searchFrom(int x, int y) {
        for (int row = 0; row < cellRows; ++row) {
            for (int col = 0; col < cellCols; ++col) {
                searchFlags[col][row] = 0;
            }
        }

        for (int slot = 0; slot < 64; ++slot) {
            for (int field = 0; field < 6; ++field) {
                searchQueue[slot][field] = 0;
            }
        }

        // Results start at the start cell with distance 999, meaning none found. The caller must
        // set currentActor and searchRadius first.
        nearestX = x;
        startX = x;
        nearestY = y;
        startY = y;
        alternateDistance = 999;
        fallbackDistance = 999;
        nearestDistance = 999;
        // Actors with ability bit 1 may path through soft blocks.
        int searchMode = (currentActor[3] & 1) != 0 ? 1 : 0;
        queueHead = 0;
        queueTail = 0;
        searchQueue[queueTail][0] = x;
        searchQueue[queueTail][1] = y;
        searchQueue[queueTail][2] = 0;
        searchQueue[queueTail][3] = 0;
        searchQueue[queueTail][4] = 0;
        searchQueue[queueTail][5] = 0;
        ++queueTail;

        while (queueHead < queueTail) {
            this.expandSearch(searchMode);
        }
    }

    /**
     * Wander step. The turn goes right or left of the facing, each about half the time (35 of 71).
     * With the same odds the order is facing, turn, other turn, or turn, other turn, facing, and
     * reversing always comes last. The first neighbour that the last search reached (non-zero
     * distance) and that carries no mark becomes the target; with none, the actor stays put.
     */
    private void chooseNextStep(int actorIndex) {
        int[] order = new int[4];
        int[] actor;
        int facing;
        int turn = advanceDirection(facing = (actor = entities[actorIndex])[13]);
        if (nextRandomBelow(71) < 35) {
            turn = priorDirection(facing);
        }

        int opposite = reverseDirection(turn);
        if (nextRandomBelow(71) < 35) {
            order[0] = facing;
            order[1] = turn;
            order[2] = opposite;
        } else {
            order[0] = turn;
            order[1] = opposite;
            order[2] = facing;
        }

        order[3] = reverseDirection(facing);

        for (int i = 0; i < 4; ++i) {
            int dir = order[i];
            int x = actor[7] + this.directions[dir][0];
            int y = actor[8] + this.directions[dir][1];
            if (indexOf(searchFlags[x][y]) != 0 && collisionMap[x][y] == 0) {
                actor[11] = x;
                actor[12] = y;
                return;
            }
        }

        actor[11] = actor[7];
        actor[12] = actor[8];
    }

    /**
     * Chooses the AI entity's input for this update from a fresh search around its tile. The
     * result is one direction bit, a bomb request, a detonate request or the previous input.
     */
    private void moveActor(int actorIndex) {
        int[] actor = entities[actorIndex];
        int targetX = actor[11];
        int targetY = actor[12];
        int posX = actor[7];
        int posY = actor[8];
        byte hereMark = collisionMap[posX][posY];
        byte targetMark = collisionMap[targetX][targetY];
        // Actors with bit 256 ignore fuse marks below -5, as the search does.
        if ((actor[3] & 256) != 0) {
            if (hereMark < -5) hereMark = 0;
            if (targetMark < -5) targetMark = 0;
        }

        currentActor = actor;
        searchRadius = actor[17];
        this.searchFrom(posX, posY);
        int previous = actorPending[actorIndex];
        actorPending[actorIndex] = 0;
        // Flee when danger is here or at the target. The nearest refuge becomes the target, and
        // bit 128 marks the flight, so a mark at the current cell does not restart it; a marked
        // target still does.
        if ((actor[3] & 128) == 0 && hereMark != 0 || targetMark != 0 || (actor[3] & 128) == 0 && (tileFlags[posX][posY] & 0x2000) != 0) {
            targetX = actor[11] = nearestX;
            targetY = actor[12] = nearestY;
            actor[3] |= 128;
        } else {
            // Unmarked here with a bomb of its own still out (fewer in hand than capacity), the
            // actor requests 0x40000, which tryPlaceBomb turns into the stop and detonate flags.
            if (hereMark == 0 && actor[19] < actor[18]) {
                actorPending[actorIndex] = 262144;
            }

            int targetFlags = searchFlags[targetX][targetY];
            // An actor with input from the previous update, an unreachable target and a current
            // tile different from its last visited tile keeps that input while it is between
            // tiles.
            if (previous != 0 && indexOf(targetFlags) == 0 && (posX != actor[9] || posY != actor[10])) {
                actorPending[actorIndex] = previous;
                return;
            }

            // Within 10 steps of a refuge, next to a bombing target and on a tile with no bomb and
            // no item, the actor asks to place a bomb (32) and holds still.
            if (nearestDistance < 10 && (searchFlags[posX][posY] & 0x2000000) != 0 && (tileFlags[posX][posY] & 0x6000) == 0) {
                actorPending[actorIndex] = 32;
                actor[11] = posX;
                actor[12] = posY;
                return;
            }

            // With the target unreachable it picks, in order: a reachable item within 20 steps, a
            // bombing spot within 20 steps, or a wander step. Any flight ends.
            if (indexOf(targetFlags) == 0) {
                if (fallbackDistance < 20) {
                    actor[11] = fallbackX;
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
        for (; indexOf(stepFlags = searchFlags[targetX][targetY]) >= 2; targetY = stepFlags >> 8 & 255) {
            targetX = stepFlags >> 16 & 255;
        }

        // The direction bits match the player input masks: 2 left, 8 right, 4 up, 16 down. The
        // path trace ends one step away, so only one axis differs; a target on the actor's own
        // tile gives 0, no input.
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

    /**
     * Frees all 16 bomb slots and restarts the id counter. setupStage calls it, with
     * clearPendingBombs, before a stage loads.
     */
    private static void clearBombs() {
        for (int row = 0; row < 16; ++row) {
            for (int col = 0; col < 20; ++col) {
                bombs[row][col] = 0;
            }
        }

        nextId = 0;
    }

	
	/**
	 * Places a bomb with the given range on tile x, y in the first free slot of 16 (state 0 means free).
	 * Returns the slot, or -1 when all slots are in use or a pending bomb lies on the tile.
	 */
	private int placeBomb(int owner, int kind, int x, int y, int range) {
		int i;
		for ( i = 0; i < 16; i++ ) {
			if ( bombs[ i ][ 0 ] == 0 )
				break;
		}
		if ( i >= 16 )
			return( -1 );
	
		// A tile with a step-triggered bomb in state 1 or 2 takes no new bomb.
		if ( isPendingAt( x,y ) == true )
			return( -1 );
	
		int bomb[];
		bomb = bombs[ i ];
		
		bomb[ 0  ] = 11;
		bomb[ 18 ] = owner;
		
		bomb[ 8  ] = nextId++;
		bomb[ 9  ] = 0;
		bomb[ 1  ] = kind;
		bomb[ 4  ] = x;
		bomb[ 5  ] = y;
		// Pixel centre of the tile: tile 3 with tileWidth 16 gives 3 * 16 + 8 = 56.
		bomb[ 2  ] = x * tileWidth + tileWidth / 2;
		bomb[ 3  ] = y * tileHeight + tileHeight / 2;
		bomb[ 13 ] = range;
		
		// Kind 2 gets fuse 128, which updateBombs does not count down, so it waits for a detonate
		// request; other kinds burn for 30 updates.
		bomb[ 8  ] = (kind==2) ? 128 : 30;
		
		bomb[ 14 ] = 0;
		bomb[ 15 ] = 0;
		bomb[ 16 ] = 0;
		bomb[ 17 ] = 0;
		
		// The first kind 3 bomb for owner is recorded as pending in pendingBombs, without the bomb bit on
		// its tile. While that row is in use, further ones become kind 0 bombs with fuse 30. owner
		// must be 0..3 here.
		if ( kind == 3 ) {
			if ( pendingBombs[ owner ][ 2 ] == 0 ) {
				pendingBombs[ owner ][ 0 ] = x;
				pendingBombs[ owner ][ 1 ] = y;
				pendingBombs[ owner ][ 2 ] = 1;
				pendingBombs[ owner ][ 3 ] = i;
				
				bomb[ 8 ] = 128;
			}
			else {
				bomb[ 1 ] = 0;
				
				bomb[ 8 ] = 30;
				
				tileFlags[ x ][ y ] |= 0x2000; // bomb on the tile
			}
		}
		else {
			tileFlags[ x ][ y ] |= 0x2000; // bomb on the tile
		}
		
		int anim = 0;

		// The animation follows the final kind, after the switch to kind 0 above, and loops.
		switch ( bomb[ 1 ] )
		{		
			case 0: anim = 2; break;
			case 1: anim = 3; break;
			case 2: anim = 1; break;
			case 3: anim = 0; break;
		}

		bombSprites[ i ].start( anim, true );
		
		return( i );
	}
	
	
	/**
	 * Zeroes every owner row; state 0 marks a row as unused.
	 */
	private void clearPendingBombs() {
		for ( int i = 0;i < pendingBombs.length; i++ )
			for ( int j = 0; j < pendingBombs[i].length; j++ )
				pendingBombs[i][j] = 0;
	}

	/** isPendingAt()
	 * Returns true if an active pending bomb lies at x, y.
	 **/
	private boolean isPendingAt(int x, int y) {
		boolean found = false;
		
		// Rows in state 0 are skipped even when their coordinates match, so a zeroed row at tile
		// 0, 0 does not count.
		for (int i=0; i<pendingBombs.length; i++) { 	
			if (pendingBombs[i][0] == x && pendingBombs[i][1] == y) {
				if (pendingBombs[i][2] == 0)
					continue;
				
				found = true;
			}
		}
		
		return (found);
	}
	
	/** triggerPendingAt()
	* Releases a released pending bomb at x, y; returns true if one was found.
	**/
	private boolean triggerPendingAt(int destX, int destY) {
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
	
	// A placed row (state 1) turns released (state 2) only when its owner, passed as exceptIndex,
	// calls from another tile, as moveEntity does at every tile centre. After that, any entity
	// centred on the tile, an enemy standing on it or a blast crossing it sets the fuse to 0, and
	// the bomb goes off on the next updateBombs.
	for (int i=0; i<pendingBombs.length; i++) { 
		if (pendingBombs [i][0] == destX && pendingBombs [i][1] == destY) {
			if (pendingBombs [i][2] == 2) {
				// -- fuse of the bomb runs out at once
				bombs[pendingBombs[i][3]][8] = 0;
				
				for (int j=0; j<pendingBombs[i].length; j++)
					pendingBombs[i][j] = 0;
					
				changed = true;
			}
		} else {
			// triggerPendingAt passes -1, so it never releases a row.
			if (pendingBombs[i][2] == 1) {
				if (i == exceptIndex)
					pendingBombs[i][2] = 2;
			}
		}
	}
	
	return (changed);
	}
	


	/**
	 * Advances every bomb by one update and rewrites its blast marks. Returns true when any blast
	 * ended, so the caller can refresh the soft-key labels.
	 */
	private boolean updateBombs() {
		boolean blastEnded = false;

		for (int i = 0; i < 16; i++) {
			int[] bomb = bombs[i];
			int state = bomb[0];
			if (state == 0)
				continue;

			// A newly placed bomb becomes a ticking bomb
			if (state == 11)
				state = 8;

			// Sliding and ticking bombs burn their fuse after the switch
			boolean tick = false;

			switch (state) {

			case 8: // --- ticking bomb
				tick = true;
				break;

			case 3: // -- bomb flying along its arc
				{
					// The arc counts bomb[8] down from bomb[10]. The position moves in a straight
					// line from the launch point bomb[6], bomb[7] toward the tile centre and is
					// lifted by (total * elapsed - elapsed²) * 4 pixels. With total 10 the lift
					// peaks at elapsed 5: (50 - 25) * 4 = 100. When the count passes zero the bomb
					// lands and takes its fuse from bomb[11].
					bombs[i][8]--;

					int timer = bombs[i][8];

					if (timer < 0) {
						bombs[i][8] = bombs[i][11];
						state = 8;
					} else {
						int total  = bombs[i][10];
						int elapsed = total - timer;
						int lift  = total * elapsed - elapsed * elapsed;

						int x0 = bombs[i][4] * tileWidth + tileWidth / 2;
						int y0 = bombs[i][5] * tileHeight + tileHeight / 2;

						int x1 = x0 + (bombs[i][6] - x0) * timer / total;
						int y1 = y0 + (bombs[i][7] - y0) * timer / total;

						bombs[i][2] = x1;
						bombs[i][3] = y1 - lift * 4;
					}
				}
				break;

			case 6:
			case 7: // -- sliding bomb
			{
				int dir = bombs[i][12];
				int tileX = bombs[i][4];
				int tileY = bombs[i][5];

				int oldX = bombs[i][2];
				int oldY = bombs[i][3];

				// A sliding bomb moves 18 pixels per update along its direction.
				int newX = oldX + 18 * directions[dir][0];
				int newY = oldY + 18 * directions[dir][1];

				// Candidate position, snapped to the tile centre when the bomb stops
				int snapX = newX;
				int snapY = newY;

				// The bomb stops when its own tile carries anything besides the bomb bit, such as
				// a player, enemy or item bit, or when the next tile has any flag at all.
				int centerX = tileX * tileWidth + tileWidth / 2;
				int centerY = tileY * tileHeight + tileHeight / 2;

				// Stop when the tile holds more than the bomb or the next tile is not free
				if (((tileFlags[tileX][tileY]) & ~0x2000) != 0) {
					state = 7;
				} else if (tileFlags[(tileX + directions[dir][0])][(tileY + directions[dir][1])] != 0) {
					state = 7;
				}

				// Stopping bomb
				if (state == 7) {
					// Even directions (0 right, 2 left) move along x and odd ones along y. The
					// bomb snaps to the centre once the move reaches or passes it, and only then
					// becomes ticking (state 8).
					if (isEven(dir)) {
						if (oldX == centerX)
							snapX = centerX;
						else {
							// -- reached or passed the centre of the tile
							if ((newX - centerX) * directions[dir][0] >= 0)
								snapX = centerX;
						}
					} else {
						if (oldY == centerY)
							snapY = centerY;
						else {
							// -- reached or passed the centre of the tile
							if ((newY - centerY) * directions[dir][1] >= 0)
								snapY = centerY;
						}
					}

					// -- centred on the tile: the bomb lies still
					if (snapX == centerX && snapY == centerY) {
						newX = snapX;
						newY = snapY;
						state = 8;
					}
				}

				bombs[i][2] = newX;
				bombs[i][3] = newY;
				bombs[i][4] = newX / tileWidth;
				bombs[i][5] = newY / tileHeight;

				// When the tile changes, the bomb bit moves with it: the XOR clears the bit that
				// was set on the old tile.
				if (tileX != bombs[i][4] || tileY != bombs[i][5]) {
					tileFlags[tileX][tileY] ^= 0x2000;
					tileFlags[bombs[i][4]][bombs[i][5]] |= 0x2000;
				}
				tick = true;
				break;
			}

			case 13: // -- blast
				// The blast lasts the 4 updates set by explodeBomb; when it ends, the slot is
				// freed.
				if (--bomb[8] <= 0) {
					state = 0;
					blastEnded = true;
				} else {
					markBlast(i, bomb[8]);
				}
				break;
			} // switch

			if (tick) {
				if (bomb[8] != 128) // a fuse of 128 does not count down
					bomb[8]--;
				
				// bomb[9] counts the updates the bomb has spent ticking or sliding.
				bomb[9]++;
				
				// explodeBomb must run before markBlast here. It fills the blast ranges bomb[14..17]
				// and sets the fuse to the blast duration 4, which markBlast then writes as a
				// positive distance.
				if (bomb[8] <= 0) {
					explodeBomb(i, 0);
					state = 13;
					markBlast(i, bomb[8]);
				} else {
					markBlast(i, -bomb[8]);
				}
			}

			bomb[0] = state;
		}

		return blastEnded;
	}


	/**
	 * Retrieves the index of the bomb at the specified location
	 * @param x
	 * @param y
	 * @return The index, or -1 if no bomb was found.
	 */
	private static int findBombAt(int x, int y) {
		for (int i = 0; i < 16; i++)
			if (bombs[i][0] != 0 && x == bombs[i][4] && y == bombs[i][5])
				return i;
		return -1;
	}

	private void explodeBomb(int i, int fuse) {
		// findBombAt returns -1 when no bomb lies on the tile; that case is ignored here.
		if (i < 0)
			return;
	
		int bomb[] = bombs[i];
		if (bomb[0] == 0)
			return;
		if (bomb[0] == 13)
			return; // -- already exploding
	
		int x0 = bomb[4];
		int y0 = bomb[5];
	
		// Kind 1 bombs pierce: their arms run on through soft blocks, burning each one, and
		// through items.
		boolean piercing = bomb[1] == 1;
	
		// A nonzero fuse only gives the bomb that fuse, so a chain reaction goes off on a later
		// update instead of recursing. A fuse of 2 also counts down on a bomb that had 128.
		bomb[8] = fuse;
		if (fuse != 0)
			return;
	
		boolean hitSomething = false;
	
		// The bomb bit is cleared first, so another blast crossing this tile does not try to set
		// this bomb off again.
		tileFlags[x0][y0] &= ~0x2000;
	
		for (int dir = 0; dir < 4; dir++) {
			int x = x0;
			int y = y0;
			int j;
			// Each arm walks up to bomb[13] tiles. On each tile it first sets off a released
			// step-triggered bomb and gives any bomb lying there fuse 2. With range 3 and a soft
			// block two tiles away, the loop stops at j = 2 and the arm covers 1 tile; the block
			// shows its burning animation instead.
			for (j = 1; j <= bomb[13]; j++) {
				x += directions[dir][0];
				y += directions[dir][1];
				if (x < 0 || y < 0)
					continue;
				if (tileFlags.length <= x || tileFlags[x].length <= y)
					continue;
				
				short tile = tileFlags[x][y];
	
				triggerPendingAt(x, y);
	
				// Set off a bomb lying on this tile
				if ((tile & 0x2000) != 0) {
					explodeBomb(findBombAt(x, y), 2);
				}
	
				int tileType = tile & 0xff;
				// Open ground lets the blast through. An item there is destroyed unless it is type
				// 1, and a destroyed item stops a non-piercing arm.
				if (tileType == 0) {
					// an enemy on the tile
					if ((tile & 0x4000) != 0)
						if (destroyItem(findItemAt(x, y))) {
							// destroyItem returns false for an enemy with a[0] == 1, and the blast
							// then passes over it.
							hitSomething = true;
							if (!piercing)
							break;
						}
						
					continue;
				} else if (tileType == 5) {
					if (!piercing)
						break;
				} else if (tileType == 4) {
					// A soft block starts burning and stops a non-piercing arm; any other tile
					// type stops every arm.
					placeUnit(x, y);
					hitSomething = true;
					if (!piercing)
						break;
				} else
					break;
			}
			// Range of the blast in this direction.
			bomb[14 + dir] = j - 1;
		}
	
		bomb[0] = 13;
		bomb[8] = 4; // Duration of the blast.
		// Bit 1 of bomb[19] asks phase 1 to give one bomb back to the owner, once.
		bomb[19] |= 1;
	
		// 17 when the blast hit something, 16 otherwise
		if (game.soundMode == 2) {
			playSoundOnce(hitSomething ? 17 : 16);
		}
	}


	/**
	 * Marks the tiles covered by a bomb's blast with the given distance value.
	 * A negative distance marks the full range of the bomb, otherwise the range of the blast.
	 */
	private void markBlast(int slot, int distance) {
		if (slot < 0)
			return;

		int bomb[] = bombs[slot];
		if (bomb[0] == 0)
			return;
		
		boolean piercing = bomb[1] == 1;
	
		// The bomb's own tile is always marked, whatever the arms find.
		markTileDistance(bomb[4], bomb[5], distance);
	
		for (int dir = 0; dir < 4; dir++) {
			int x = bomb[4];
			int y = bomb[5];
			// A negative distance marks the bomb's whole range bomb[13]; a positive one marks only
			// the blast ranges found by explodeBomb.
			int armLength = (distance < 0) ? bomb[13] : bomb[14 + dir];
			for (int j = 1; j <= armLength; j++) {
				x += directions[dir][0];
				y += directions[dir][1];
				if (x < 0 || y < 0)
					continue;
				if (tileFlags.length <= x || tileFlags[x].length <= y)
					continue;
	
				int tile = tileFlags[x][y];
	
				int tileType = tile & 0xff;
	
				// Stops at the same tile kinds as explodeBomb, and the tile that stops the walk is
				// not marked.
				if (tileType == 0) {
					if ((tile & 0x4000) != 0)
						if (!piercing)
							break;
				} else if (tileType == 5) {
					if (!piercing)
						break;
				} else if (tileType == 4) {
					if (!piercing)
						break;
				} else
					break;
	
				markTileDistance(x, y, distance);
			}
		}
	}
	
	private void drawBombs(Graphics g) {

		for (int i = 0; i < 16; i++) {
			int a[] = bombs[i];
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
				// Each slot has its own sprite copy, ticked as it is drawn, so bomb animation
				// advances only while the board is drawn.
				bombSprites[i].paint( g, x + offsetX - halfTile, y + offsetY - halfTile );
				bombSprites[i].tick();

				break;
			}

			case 13: { // blast
				// Blast cells come from images[1]: cell 3 is the centre, 4 + 2d the end of arm d
				// and 5 + 2d its middle. Cells 9 and 11 are mapped to 5 and 7, so left arms reuse
				// the right arm's middle cell and down arms the up arm's.
				drawFrame( g, images[ 1 ], 3, x + offsetX - halfTile, y + offsetY - halfTile, tilePixels, tilePixels );

				for (int d = 0; d < 4; d++) {
					int distance = a[14 + d];
					for (int j = 1; j <= distance; j++) {
						// end frame of the arm, or the middle frame before its end
						int anim = 4 + d * 2;
						if (j != distance) anim++;
						
						if (anim == 9 ) anim = 5;
						if (anim == 11) anim = 7;
						
						drawFrame( g, images[ 1 ], anim, x + j*tileWidth*directions[d][0] + offsetX - halfTile, y + j*tileHeight*directions[d][1] + offsetY - halfTile, tilePixels, tilePixels );
						
					} // for j
				}

				break;
			}
			} // switch anim
		}
	}
	
	/**
	 * Draws cell n of an image cut into w x h cells, counted row by row, with its top left corner
	 * at x, y. A missing image draws nothing.
	 */
	private static void drawFrame(Graphics g, Image img, int n, int x, int y, int w, int h) {
		if (img == null)
			return;

		// Cells are counted row by row: a 48-pixel-wide image with w 16 has 3 columns, so n = 4 is
		// taken from (16, 16).
		int cols = img.getWidth() / w;
		BombermanCanvas.drawClippedSprite(g, img, x, y, (n % cols) * w, (n / cols) * h, w, h);
	}
	
	private void clearItems() {
		for (int i = 0; i < 32; i++)
			for (int j = 0; j < 5; j++)
				hiddenItems[i][j] = 0;
	}

	/**
	 * Only entries with a non-zero state count. Returns the first match or -1.
	 */
	private int findItemAt(int x, int y) {
		for (int i = 0; i < 32; i++) {
			int a[] = hiddenItems[i];

			if (a[ 1 ] != 0 && (x == a[ 2 ] && y == a[ 3 ]))
				return i;
		}
		return -1;
	}

	
	/**
	 * An uncovered item (3) becomes shown (4) on the next update. An item being destroyed (9)
	 * counts a[4] up and is removed once it reaches 6. Hidden (1) and empty (0) entries are left
	 * alone.
	 */
	private void updateItems() {
		for (int i = 0; i < 32; i++) {
			int a[]  = hiddenItems[ i ];
			int anim = a[ 1 ];

			if ( anim != 0 && anim != 1 )
			switch ( anim )
			{
				case 3: anim = 4; break;

				// Dying
				case 9: {
					if ( ++a[ 4 ] >= 6 )
						anim = 0;
					break;
				}
			}
			a[ 1 ] = anim;
		}
	}

	/**
	 * States 3 and 4 draw itemImages[a[0] - 1], so item type 1 uses image 0. An item being
	 * destroyed shows images 12 to 14, two updates each (a[4] of 0-1, 2-3 and 4-5). Hidden items
	 * draw nothing.
	 */
	private void drawItems(Graphics g) {
		for (int i = 0; i < 32; i++) {
			int a[] = hiddenItems[i];
			int anim = -1;

			switch (a[1]) {
			case 3:
				anim = a[0] - 1;
				break;

			case 4:
				anim = a[0] - 1;
				break;

			case 9: // Dying
				anim = a[4] / 2;
				if (anim > 2)
					anim = 2;
				
				anim += 12;
			default:
				break;
			}

			if (anim >= 0 && null != itemImages )
				drawImageIfPresent(g, itemImages, anim, a[2] * tileWidth - cameraX + offsetX, a[3] * tileHeight - cameraY + offsetY);
		}
	}

	/**
	 * Only a hidden entry (state 1) is uncovered; any other entry is left as it is.
	 */
	private void revealItem(int i) {
		int[] a = hiddenItems[i];

		if (a[ 1 ] != 1)
			return;

		a[ 1 ] = 3;
	}

	/**
	 * Type 1 entries survive blasts and return false.
	 */
	private boolean destroyItem(int i) {
		int[] a = hiddenItems[i];

		if (a[ 0 ] == 1)
			return false;

		a[ 1 ] = 9;
		a[ 4 ] = 0;
		// Keeps the rule that a tile with 0x4000 holds a live enemy; explodeBomb looks the enemy up
		// only on such tiles.
		tileFlags[ a[ 2 ] ][ a[ 3 ] ] &= ~0x4000;
		return true;
	}


	/**
	 * Full reset, used for a new game and after game over: three lives, one bomb, range 1 and
	 * speed 1, with the ability flags cleared.
	 */
	private void initEntity( int i ) {
		int[] a = entities[ i ];
	
		a[ 16 ] = 3;
		// Set before resetEntity because placeEntity copies a[18] into a[19].
		a[ 18 ] = 1;
		a[ 17 ] = 1;
		a[ 15 ] = 1;

		resetEntity( i, true );
	}
	
	/** resetEntity
	* Resets an entity and puts it back on its start tile.
	*
	* @param i           The entity to be reset.
	* @param resetTime   If `true` also clears a[3].
	**/
	private void resetEntity( int i, boolean resetTime ) {
		int[] a = entities[ i ];
		
		a[0] = i;
		
		a[2] = 0;
		
		if ( resetTime )
			a[3] = 0;
			
		// a[4] is the entity's own tileFlags bit: 0x100 for entity 0 up to 0x800 for entity 3.
		a[4] = 0x100 << i;
		
		placeEntity( i );
	}
	
	
	/** placeEntity
	* Puts an entity on its start tile and resets its counters.
	*
	* @param i the index of the entity
	**/
	private void placeEntity( int i ) {
		int[] a = entities[ i ];

		// Start tiles in the corners of the map; the first one comes from the stage
		int[][] pos = new int[][]{ {1,1},{mapWidth-2,mapHeight-2},{mapWidth-2,1},{1,mapHeight-2} };
		
		// Entity 0 starts on the tile getStageConfig gives for the round, and the others use the
		// remaining three corners.
		pos[ 0 ] = getStageConfig( round );

		a[ 1 ] = 1;
		a[ 13 ] = 3;
		a[ 14 ] = 0;
		
		a[ 11 ] = a[ 9 ] = a[ 7 ] = pos[ i ][ 0 ];
		a[ 12 ] = a[ 10 ]= a[ 8 ] = pos[ i ][ 1 ];
		
		/// Pixel position at the centre of the start tile
		a[ 5 ] = a[ 7 ] * tileWidth  + tileWidth  / 2;
		a[ 6 ] = a[ 8 ] * tileHeight + tileHeight / 2;
		
		// The bombs in hand are refilled to the capacity in a[18].
		a[ 19 ] = a[ 18 ];
		
		a[ 23 ] = a[ 22 ] = a[ 21 ] = a[ 20 ] = 0;
		
		// Clears bits 0x1e0 of a[3] even when resetEntity keeps the rest of it.
		a[ 3 ] &= ~0x1e0;
		
		actorPending[ i ] = 0;
		dirty2 			  = false;
		idleAnimOn 		  = false;
		// The idle animation restarts its 32-update countdown.
		idleCountdown 			  = 32;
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
	

private void moveEntity(int unit) {
	int[] entity = entities[unit];
        // Direction input: 0x1002 left, 0x4008 right, 0x404 up, 0x10010 down. Each direction has
        // two bits, and either one counts.
        long bitmask = actorPending[unit];
	int newX, newY;

	// entity[20] counts down every update while it is positive.
	if (entity[20] > 0) entity[20]--;

        // count down, then pick a random aim
        if (!idleAnimOn && 2 != gameMode) {
            idleCountdown--;
            if (0 == idleCountdown) {
                    idleAnimOn = true;
                    // nextInt() % 3 lies in -2..2, so the absolute value gives 0..2 and idleAnim
                    // is 10, 11 or 12.
                    switch (Math.abs(random.nextInt()%3)) {
                            case 0: idleAnim = 10; break;
                            case 1: idleAnim = 11; break;
                            case 2: idleAnim = 12; break;
                    }
            }
        }
            
	// Only active entities move, and the round winner (state 5) stands still.
	if (isBusy(entity) && entity[1] != 5) {

            int stepCounter;
            int oldDirection;
            
            oldDirection = entity[13];
            stepCounter = entity[14];

            // Pixels moved per tick: entity[15] capped at 5, plus tilePixels / 4.
            int speed = Math.min(5, entity[15]) + (tilePixels >> 2);

            int posX;

            // With entity[15] at 2 and tilePixels 16, a step is 2 + 4 = 6 pixels.
            posX = entity[5];
            int posY = entity[6];
            int prevX = entity[7];
            int prevY = entity[8];

            // centre of the current tile
            newX = prevX * tileWidth + tileWidth / 2;
            newY = prevY * tileHeight + tileHeight / 2;

            // are we on the tile's centre lines?
            boolean arrivedX = newX == posX;
            boolean arrivedY = newY == posY;

            // Ability bit 1 lets the entity walk through soft blocks and is passed to canMoveTo as
            // its mode.
            int flyBomb = ((entity[3] & 1) != 0) ? 1 : 0;

            int newDirection = -1;
            boolean canHorz = false;
            boolean canVert = false;
           	
            // extract directions from the mask
            if (hasBitSet(bitmask, 0x500A)) {
            	canHorz = true;
            	// both ways requested, drop one
            	if (hasBitSet(bitmask, 0x1002) && hasBitSet(bitmask, 0x4008)) {
            		// Right is dropped, so left wins.
            		bitmask &= ~0x8;
            	}
            }
            if (hasBitSet(bitmask, 0x10414)) {
            	canVert = true;
            	// both ways requested, drop one
            	if (hasBitSet(bitmask, 0x404) && hasBitSet(bitmask, 0x10010)) {
            		// Down is dropped, so up wins.
            		bitmask &= ~0x10;
            	}
            }

            // aligned on an axis: check for walls ahead
            if (arrivedX || arrivedY) {
                boolean intersect = false;
                // On a column centre with vertical input and the way ahead closed, a horizontal
                // request takes over. With no horizontal request, standing on the exact tile
                // centre counts as blocked.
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
                // The same test for horizontal input: vertical input takes over, or the entity
                // counts as blocked at the exact centre.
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

                int tileX = entity[7];
                int tileY = entity[8];

                boolean pending = false;
                // Being on a centre line also arms this entity's own step-triggered bombs on other
                // tiles and sets off any released one on this tile.
                if (releasePending(unit, tileX, tileY)) {
                        pending = true;
                }

                // blocked: turn in place
                if (intersect) {
                        // The entity only faces the requested way and counts a step; it does not
                        // move.
                        entity[14] = (stepCounter + 1) % 4;

                        // change direction
                        if (!canHorz || !canVert) {
                                oldDirection = hasBitSet(bitmask, 0x4008)
                                ? 0 : (hasBitSet(bitmask, 0x1002)
                                ? 2 : (hasBitSet(bitmask, 0x10010)
                                ? 3 : 1));
                                entity[13] = oldDirection;
                        }

                        // With the kick ability (bit 0x10) and a bomb on the tile ahead, the
                        // facing goes into entity[24], and updateEntity pushes that bomb.
                        if ((entity[3] & 0x10) != 0 && !pending) {
                                int aheadX = tileX
                                    + directions[oldDirection][0];
                                int aheadY = tileY
                                    + directions[oldDirection][1];

                                if (isInBounds(aheadX, aheadY)
                                    && (tileFlags[aheadX][aheadY] & 0x2000) != 0) {
                                        entity[24] = oldDirection;
                                }
                        }
                        
			// The last visited tile is reset to the current one.
			entity[9] = entity[7];
			entity[10] = entity[8];

                        // In gameMode 2 input acts once: it is cleared after use, and for the
                        // local player the key queue is cleared too.
                        if (2 == gameMode) {
                            actorPending[unit] = 0;
                            if (firstPlayer == unit) reset();
                        }
                        return;
                }
            }

            // both ways possible: keep one, based on the last visited tile
            if (canHorz && canVert) {
            	// With both axes still asked for, the kept axis depends on the facing and on
            	// whether the last visited tile entity[9], entity[10] differs from the current
            	// tile along that axis.
            	if (oldDirection != 0 && oldDirection != 2) {
            		if (entity[10] == prevY) canHorz = false;
            		else canVert = false;
            	}
            	else {
            		if (entity[9] != prevX) canHorz = false;
            		else canVert = false;
            	}
            }

            // direction requested by the mask
            int requestedDir = -1;

            if (canHorz) {
            	requestedDir = hasBitSet(bitmask, 0x4008) ? 0 : 2;
            }
            else if (canVert) {
            	requestedDir = hasBitSet(bitmask, 0x10010) ? 3 : 1;
			}

            // not yet on the centre line of the requested move
            boolean interlock = ((canHorz && !arrivedY) || (canVert && !arrivedX));
            
            boolean smallmove = true;
            // Off the centre line of the requested axis, the entity keeps its old direction unless
            // the requested neighbour is open; then it snaps onto the centre line and turns. For
            // example, asking for up while 3 pixels right of a column centre, with the tile above
            // open, moves posX onto the centre and goes up.
            if (interlock) {
	            newDirection = oldDirection;
	            if (canMoveTo(prevX
                            + directions[requestedDir][0], prevY
                            + directions[requestedDir][1], flyBomb)) {
	            	newDirection = requestedDir;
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
            	// In gameMode 2 the entity may run through a tile centre when the next tile on
            	// that axis is open, instead of stopping there.
            	if (2 == gameMode) {
            		smallmove = false;
            	}
            	if (requestedDir >= 0) {
            		newDirection = requestedDir;
	                idleAnimOn = false;
			idleCountdown = 32;
            	}
            	else {
	                // no direction requested: reset the step counter
	                stepCounter = 0;
            	}
            }

            if (newDirection >= 0) {
	            // advance, stopping at the tile centre
	            posX += directions[newDirection][0] * speed;
	            posY += directions[newDirection][1] * speed;

	            oldDirection = newDirection;
	            stepCounter++;

	            // stop moving at center
	            int xdelta = entity[5] - newX;
	            int x2delta = posX - newX;
	            // A sign change between the old and new offset from the centre means the centre
	            // was crossed, and the position is clamped to it; in gameMode 2 the input is then
	            // used up.
	            if (xdelta * x2delta < 0) {
	                    if (smallmove) {
	                            posX = newX;

                                    if (2 == gameMode) {
	                            actorPending[unit] = 0;
	                            if (firstPlayer == unit) reset();
                                    }
	                    }
	                    else {
	                            if (!canMoveTo(prevX
	                                    + (posX < newX ? -1 : 1), prevY, flyBomb)) {
	                                    posX = newX;

                                            if (2 == gameMode) {
	                                    actorPending[unit] = 0;
	                                    if (firstPlayer == unit) reset();
                                            }
	                            }
	                    }
	            }
	            int ydelta = entity[6] - newY;
	            int y2delta = posY - newY;
	            if (ydelta * y2delta < 0) {
	                    if (smallmove) {
                                if (2 == gameMode) {
	                            actorPending[unit] = 0;
	                            if (firstPlayer == unit) reset();
                                }
	                            posY = newY;
	                    }
	                    else {
	                            if (!canMoveTo(prevX, prevY
	                                    + (posY < newY ? -1 : 1), flyBomb)) {
	                                    posY = newY;

                                            if (2 == gameMode) {
	                                    actorPending[unit] = 0;
	                                    if (firstPlayer == unit) reset();
                                            }
	                            }
	                    }
	            }
        	}

            entity[5] = posX;
            entity[6] = posY;
            entity[14] = stepCounter % 4;
            entity[13] = oldDirection;

            // move the actor's bit to its new tile
            tileFlags[entity[7]][entity[8]] &= ~entity[4];
            entity[7] = posX / tileWidth;
            entity[8] = posY / tileHeight;
            // The bit is set again only for active entities, so a dying entity leaves no bit
            // behind.
            if (isBusy(entity)) tileFlags[entity[7]][entity[8]] |= entity[4];

            // update the last visited tile once far enough from it
            int lastCenterX = entity[9] * tileWidth + tileWidth / 2;
            int lastCenterY = entity[10] * tileHeight + tileHeight / 2;
            // With tileWidth 16, the last visited tile is updated once the entity is 14 pixels
            // from that tile's centre.
            if ((Math.abs(posX - lastCenterX) >= tileWidth - 2)
                     || (Math.abs(posY - lastCenterY) >= tileHeight - 2)) {
                entity[9] = entity[7];
                entity[10] = entity[8];
            }
	}
        else {
            // Inactive entities and the round winner reset the idle countdown.
            idleAnimOn = false;
            idleCountdown = 32;
        }
}

/**
 * Returns true when the entity was burnt this update. While invincible (entity[23] > 0) it only
 * counts that down; otherwise a positive blast mark on its tile tries changeState to 2. The
 * vibration is for this device's own player: firstPlayer in gameMode 2 and entity 0 otherwise.
 */
private boolean updateStatus(int unit) {
	int[] entity = entities[unit];
	boolean changed = false;

        if (entity[1] == 5) {
            return false;
        }
	
	if (entity[23] > 0) {
		entity[23]--;
	} else if (collisionMap[entity[7]][entity[8]] > 0) {
		changed = changeState(entity, 2);
		if (changed && 
                            (2 == gameMode ?
			firstPlayer == unit : 0 == unit)) {
			GameScreen.vibrate();
		}
	}

	// entity[22], the shield's grace period, counts down every update.
	if (entity[22] > 0) {
		entity[22]--;
	}
	return changed;
}

/**
 * True while this device's player has a live bomb of kind 2 or 3, one that goes off on request or
 * when stepped on. Callers use it to show soft-key label 11.
 */
private boolean hasRemoteBomb() {
	boolean found = false;

	for (int i = 0; i < 16; i++) {
		if (bombs[i][0] != 0
			&& bombs[i][18] == firstPlayer
			&& (bombs[i][1] == 2
			|| bombs[i][1] == 3)) {
			found = true;
			break;
		}
	}

	return found;
}

private static boolean isStoryMode() {
	if (0 == gameMode) {
		return true;
	}

	return false;
}

private void tryPlaceBomb(int unit) {
	int[] entity;
        
        if (!isBusy(entity = entities[unit]) || entity[1] == 5) return;

	short tile = tileFlags[entity[7]][entity[8]];

	// Placing needs the 0x2020 input, a tile with no bomb or enemy bit (0x3000), open ground and a
	// bomb in hand. isBlocked clears the input whenever the bits match, even when placing then
	// fails, so the second request below sees nothing.
	if (isBlocked(unit, 0x2020) && (tile & 0x3000) == 0
		&& (tile & 0xff) == 0 && entity[19] > 0) {
			int flags = entity[3];
			int bombKind = 0;

			// Flag 8 wins over 4, and 4 over 0x200; with none set bombKind stays 0.
			if ((flags & 8) != 0) {
				bombKind = 1;
			}
			else if ((flags & 4) != 0) {
				bombKind = 2;
			}
			else if ((flags & 0x200) != 0) {
				bombKind = 3;
			}

			// The range is entity[17].
			int slot = placeBomb(unit, bombKind, entity[7],
				entity[8], entity[17]);

			if (0 <= slot) {
				// Ammo is spent only when placeBomb finds a target.
				entity[19]--;
		        // The left soft key shows 4 in story mode with item stock, otherwise 11 while a
		        // request-detonated bomb is out, otherwise nothing. The same rule recurs wherever
		        // these labels are refreshed.
		        int leftLabel = -1;
		        if (hasRemoteBomb()) leftLabel = 11;
		        if (isStoryMode()) {
				 leftLabel = ((game.itemStockOn) ? (4) : 
					 ((hasRemoteBomb()) ? 11 : -1));
			}
		        setSoftKeyLabels(leftLabel, 3);
			
			}
		return;
	}

	// Any of the bits 0x40, 0x80 or 0x40000 raises both 0x40 (stop the entity's sliding bomb) and
	// 0x20 (detonate), which updateEntity acts on in this same update.
	if (isBlocked(unit, 0x400C0)) {
		entity[3] |= 0x40;
		entity[3] |= 0x20;
		if (isStoryMode() && 0 == unit) {
			reset();
		}
	}
}

/**
 * Refuses while the entity is already dying (state 2 or 3), while it is invincible and during the
 * shield's grace period. A shield (bit 2) takes the hit instead: it gives 10 updates of grace and
 * is used up unless dirty2 is set. On success the new state runs for 30 updates in entity[20], and
 * the idle animation resets.
 */
private boolean changeState(int[] entity, int newstate) {
	if (entity[1] == 3
		|| entity[1] == 2) {
		return false;
	}

	if (0 < entity[23]) {
		return false;
	}

	if (entity[22] > 0) {
		return false;
	}

	if ((entity[3] & 2) != 0) {
		
		if (!dirty2)
			entity[3] &= ~2;
	
		entity[22] = 10;		

		return false;
	}

	entity[1] = newstate;
	entity[20] = 30;
	entity[23] = 0;
	entity[22] = 0;
	// The actor's tile bit is removed on any successful change; moveEntity sets it again only
	// while isBusy holds.
	tileFlags[entity[7]][entity[8]] &= ~entity[4];

        idleAnimOn = false;
	idleCountdown = 32;
	return true;
}

/**
 * An odd invincibility counter, or an odd grace counter when not invincible, skips the entity,
 * which makes it blink. Field 2, the sort key, is the entity's screen y less 3.
 */
private void queueEntitySprite(int unit) {
	int[] entity;

	entity = entities[unit];

	if (entity[23] > 0 && (entity[23] & 1) != 0) {
		return;
	}

	if (entity[22] > 0 && entity[23] <= 0
		&& (entity[22] & 1) != 0) {
		return;
	}

	drawList[unit][0] = unit;
	drawList[unit][1] = entity[5] - cameraX + offsetX - halfTile;
	drawList[unit][2] = entity[6] - cameraY
		 - 6 + offsetY + 3;
}

/**
 * Applies the same blink test as queueEntitySprite and draws 3 pixels above the pixel centre;
 * paintEntry picks the pose from state and facing. Exceptions are dropped.
 */
private void drawEntity(Graphics g, int unit) {
	try {

	int[] entity;
	entity = entities[unit];

	if (entity[23] > 0 && (entity[23] & 1) != 0) {
		return;
	}

	if (entity[22] > 0 && entity[23] <= 0 && (entity[22] & 1) != 0) {
		return;
	}
			
        paintEntry(g, unit, entity[25], entity[1], entity[13], entity[5] - cameraX + offsetX - halfTile, entity[6] 
                			- cameraY - 6 + offsetY + 3);
			
        }	
	catch(Exception Ex) {
	}
	}

/**
 * Feeds the footprint trail with a point half a tile left of and 12 pixels above the entity's
 * centre on screen.
 */
private void drawSprite(Graphics g, int unit) {
	int[] entity;
	entity = entities[unit];
	
        paintAnimation(g, entity[5] - cameraX + offsetX - halfTile,
		entity[6] - cameraY - 15 + offsetY + 3, entity[13], unit);
}

/**
 * Frees all 8 effect rows.
 */
private void clearParticles() {
	for (int i = 0; i < 8; i++) {
		effectTable[i][0] = 0;
	}
}

/**
 * Returns the first of the 8 effect rows with field 0 equal to zero, or null when all are busy.
 * The caller marks the row used.
 */
private int[] allocEntry() {
	int slot = -1;

	for (int i = 0; i < 8; i++) {
		if (effectTable[i][0] == 0) {
			slot = i;
			break;
		}
	}
	if (slot < 0) {
		return null;
	}
	return effectTable[slot];
}

/**
 * Adds the velocity each update and counts the age in field 5. A particle more than one tile
 * before the map, or more than two tiles past its far edge, is freed.
 */
private void moveParticle(int index) {
	int[] particle = effectTable[index];

	if (particle[0] == 0) {
		return;
	}

	// move pixel
	int nextX = particle[1] + particle[3];
	int nextY = particle[2] + particle[4];

	// drop the particle once it leaves the map
	if (nextX < -tileWidth
		|| nextX > (mapWidth + 2) * tileWidth
		|| nextY < -tileHeight || nextY > (mapHeight + 2)
			* tileHeight) {
		particle[0] = 0;
	} else {
		particle[1] = nextX;
		particle[2] = nextY;
		particle[5]++;
	}
}

/**
 * Sprite rows 15 to 22 follow the direction of travel clockwise from straight up, and a particle
 * at rest uses 15. Particle i draws with extraSprites[i + 1], because slot 0 draws the boss.
 */
private void drawParticle(Graphics g, int index) {
	int[] particle = effectTable[index];

	if (particle[0] == 0) {
		return;
	}

	// sprite row chosen by the direction of travel
	int row = 15;
	int frameCount = particle[5];
	if (particle[3] == 0 && particle[4] < 0) {
		row = 15;
	} else if (particle[3] > 0 && particle[4] < 0) {
		row = 16;
	} else if (particle[3] > 0 && particle[4] == 0) {
		row = 17;
	} else if (particle[3] > 0 && particle[4] > 0) {
		row = 18;
	} else if (particle[3] == 0 && particle[4] > 0) {
		row = 19;
	} else if (particle[3] < 0 && particle[4] > 0) {
		row = 20;
	} else if (particle[3] < 0 && particle[4] == 0) {
		row = 21;
	} else if (particle[3] < 0 && particle[4] < 0) {
		row = 22;
	}

	extraSprites[index + 1].paintCell(g, row, frameCount, offsetX + particle[1], offsetY
		+ particle[2]);
}

/**
 * Collects the open or soft-block tiles whose coordinates both run from 4 up to the size less 2,
 * so the top and left bands stay out; the array is sized for exactly that area. N * N / 2 random
 * swaps then mix the list: 800 for 40 cells.
 */
private void shuffleCells() {
	cellOrder = new int[(mapWidth - 5) * (mapHeight - 5)];
	int N = 0;

	for (int i = 4; i < mapHeight - 1; i++) {
		for (int j = 4; j < mapWidth - 1; j++) {
			short flags;

			if ((flags = tileFlags[j][i]) == 0
				|| flags == 4) {
				// Packing needs both coordinates below 256, since placeActor unpacks with & 0xff.
				cellOrder[N++] = (j << 8) + i;
			}
		}
	}

	for (int i = 0; i < N * N / 2; i++) {
		int j = nextRandomBelow(N);
		int k = nextRandomBelow(N);
		int temp = cellOrder[j];

		cellOrder[j] = cellOrder[k];
		cellOrder[k] = temp;
	}

	cellCount = N;
	cellCursor = 0;
}

/**
 * Sets up the boss in actor slot 0, two tiles up and left of the map centre. Its tile fields hold
 * that tile, while the pixel fields [3], [4] hold the tile's top-left corner, not its centre.
 * setupStage passes (round + 1) % 10, which is 0 on every boss stage, so speed and hit points both
 * come out as 3.
 */
private void spawnActors(int type) {
	int[] basicCharStats = { 3, 3, 3, 3, 3 };
	int[] basicCharStats2 = { 3, 3, 3, 3, 3 };
	int[] actor;

	actor = actors[0];
	actor[0] = 100;
	actor[1] = 1;
	actor[13] = basicCharStats[type];
	actor[16] = basicCharStats2[type];
	actor[2] = 0;
	actor[17] = 0;
	actor[12] = 0;
	actor[14] = 0;

	int x = mapWidth / 2 - 2;
	int y = mapHeight / 2 - 2;

	cellCursor++;

	actor[5] = x;
	actor[7] = x;
	actor[6] = y;
	actor[8] = y;

	actor[3] = x * tileWidth;
	actor[4] = y * tileHeight;

	// The boss sprite starts this boss's animation set at bossAnimBase.
	extraSprites[0].start(bossAnimBase, true);
}

/**
 * Fills an enemy of the given kind from its animTable record: byte 5 speed, byte 6 hit points and
 * byte 13 behaviour flags, read unsigned. The pixel position is the tile centre.
 */
private static void initActor(int i, int type, int x, int y) {
	int[] actor;

	actor = actors[i];
	actor[0] = type;
	actor[1] = 1;
	actor[13] = animTable[type * 14 + 5];
	actor[16] = animTable[type * 14 + 6];
	actor[2] = animTable[type * 14 + 13] & 0xff;
	actor[17] = 0;
	actor[12] = 0;
	actor[14] = 0;

	cellCursor++;

	actor[5] = x;
	actor[7] = x;
	actor[6] = y;
	actor[8] = y;

	actor[3] = x * tileWidth + tileWidth / 2;
	actor[4] = y * tileHeight + tileHeight / 2;
}

private static void placeActor(int slot, int type) {
	int[] pilot;

	pilot = actors[slot];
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
	// already placed in slots 0..slot-1.
	for (i = cellCursor; i < cellCount; i++) {
		x = (cellOrder[i] >> 8) & 0xff;
		y = cellOrder[i] & 0xff;

		for (k = 0; k < slot; k++) {
			int dx = Math.abs(actors[k][5] - x);
			int dy = Math.abs(actors[k][6] - y);

			if (dx + dy > 1) {
				continue;
			} else {
				break;
			}
		}

		if (k >= slot) {
			break;
		}
	}

	// The cursor moves past the chosen cell, so later calls reuse neither it nor any cell skipped
	// on the way.
	cellCursor = i + 1;

	// With no cell left, the slot stays inactive (state 0).
	if (i >= cellCount) {
		pilot[1] = 0;
		return;
	}

	// A soft block under the enemy is replaced by the enemy bit, and costs gets the stage file's
	// object back.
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

/**
 * Decides whether an enemy starts or stops pursuit. Flag 8 checks for entities[0] on every call.
 * Flag 0x10 checks only when the next three tiles ahead are open, and then it charges in a
 * straight line.
 */
private void steerActor(int[] pilot) {
	int[] hero;

	hero = entities[0];
	int heroX = hero[7];
	int heroY = hero[8];

	int x = pilot[5];
	int y = pilot[6];
	int state = pilot[1];
	int dir = pilot[11];
	int dx = directions[dir][0];
	int dy = directions[dir][1];
	int flags = pilot[2];
	int chasing = 0;
	int charging = 0;

	if ((flags & 8) != 0) {
		chasing = 1;
	}
	// free cells ahead in the current direction?
	else if (state != 7 && (flags & 0x10) != 0) {
		dir = whichDirection(dir);
		int checkX = x;
		int checkY = y;
		int range = 2 + 1;

		int k;
		for (k = range; k > 0; k--) {
			checkX += dx;
			checkY += dy;

			if ((tileFlags[checkX][checkY] & 0xff) != 0) {
				break;
			}
		}

		if (k == 0) {
			charging = 1;
		}
	}

	if (chasing != 0 || charging != 0) {
		int sightRange = -1;
		// Pursuit needs entities[0] in the same row or column, ahead in the current direction,
		// with no flagged tile between them.
		int toHeroX = heroX - x;
		int toHeroY = heroY - y;

		// distance to the first actor when it is straight ahead
		if (heroX == x && toHeroY * dy > 0) {
			sightRange = Math.abs(toHeroY);
		} else if (heroY == y && toHeroX * dx > 0) {
			sightRange = Math.abs(toHeroX);
		}

		if (sightRange != -1) {
			int checkX = x;
			int checkY = y;

			int k;
			for (k = sightRange; k > 0; k--) {
				checkX += dx;
				checkY += dy;

				if ((tileFlags[checkX][checkY] & 0xff) != 0) {
					break;
				}
			}

			// line of sight blocked
			if (k > 0) {
				// A flagged tile between them cancels both chasing and charging.
				chasing = 0;
				charging = 0;
			}
		} else {
			chasing = 0;
			charging = 0;
		}

		// A chase (state 6) ends with a pause of tileSize updates in state 4 once the enemy's last
		// whole tile equals the chase target and the hero is not in sight.
		if (state == 6) {
			if (chasing == 0 && pilot[7] == pilot[9] && pilot[8]
				== pilot[10]) {
				pilot[2] &= ~0x1000;
				pilot[1] = 4;

				pilot[15] = tileSize;
			}
		} else {
			// Both pursuit states set 0x1000, which updateEnemy reads as speed 5. A chase stores
			// the hero's tile as its target.
			if (chasing != 0) {
				pilot[2] |= 0x1000;
				pilot[1] = 6;
			} else if (charging != 0) {
				pilot[2] |= 0x1000;
				pilot[1] = 7;
				pilot[11] = dir;
			}
		}

		if (chasing != 0) {
			pilot[9] = heroX;
			pilot[10] = heroY;
		}
	}
}

// The charge keeps the direction the tiles were checked in; the mask keeps it a row of directions.
private static int whichDirection(int dir) {
	return dir & 3;
}

    private void updateEnemy(int index, int freezeTicks) {
        int[] hero = entities[0];
        int[] enemy = actors[index];
        int col = enemy[5];
        int row = enemy[6];
        int posX = enemy[3];
        int posY = enemy[4];
        int speed = enemy[13];
        int state = enemy[1];
        int flags = enemy[2];
        int passWalls = (flags & 1) != 0 ? 1 : 0;
        if (0 == state) {
            return;
        }

        // An enemy standing on a released step-triggered bomb sets it off and skips its move.
        if (triggerPendingAt(col, row)) {
            return;
        }

        // A positive freezeTicks only re-marks the occupied cell (bit 0x1000) and does not move anything.
        if (freezeTicks > 0) {
            if (isInBounds(col, row)) {
                tileFlags[col][row] |= 0x1000;
            }
            return;
        }

        if (bossStage && enemy[0] == 100) {
            updateBoss(index);
        } else {
            // A dying enemy (8) counts [15] down and is removed at 0, while [12] keeps counting
            // for its animation.
            if (8 == state) {
                if (--enemy[15] <= 0) {
                    enemy[1] = 0;
                }

                enemy[12]++;
                return;
            }

            // A new enemy (1) picks a random direction and starts walking (2). State 3 stands
            // still.
            if (state == 1) {
                enemy[11] = (byte) nextRandomBelow(4);
                enemy[15] = 0;
                enemy[1] = 2;
            } else if (state == 3) {
                return;
            }

            int dir = enemy[11];
            if ((flags & 0x1000) != 0) {
                speed = 5;
            }

            // Each enemy kind has a 14-byte record in animTable, indexed by enemy[0].
            System.arraycopy(animTable, enemy[0] * 14, mapData, 0, 14);
            steerActor(enemy);
            int centerX = col * tileWidth + tileWidth / 2;
            int centerY = row * tileHeight + tileHeight / 2;
            int moveTimer = enemy[14] + 1;
            int blocked = 0;
            int crossed = 0;
            int atCenter = 0;
            int mode;
            // Pause states 4 and 5 hold the enemy at speed 0 while [15] counts down. Leaving state
            // 5 with flag 0x40 gives back one hit point.
            if ((mode = enemy[1]) == 4 || mode == 5) {
                if (enemy[15]-- <= 0) {
                    if (mode == 5 && (enemy[2] & 0x40) != 0) {
                        enemy[16]++;
                    }

                    enemy[1] = 2;
                    mode = 2;
                } else {
                    speed = 0;
                }
            }

            int dx = this.directions[dir][0];
            int dy = this.directions[dir][1];
            if (posX == centerX && posY == centerY) {
                atCenter = 1;
            }

            int newX = posX + dx * speed;
            int newY = posY + dy * speed;
            // passing through the middle of the cell is where an enemy may turn
            if ((enemy[3] - centerX) * (newX - centerX) < 0 || dx != 0 && newX == centerX) {
                crossed = 1;
            }

            if ((enemy[4] - centerY) * (newY - centerY) < 0 || dy != 0 && newY == centerY) {
                crossed = 1;
            }

            // Between centres, a step into a closed tile puts the enemy back on the centre, facing
            // the other way.
            if (speed > 0 && atCenter == 0 && crossed == 0) {
                int nextCol = newX / tileWidth;
                int nextRow = newY / tileHeight;
                if ((nextCol != col || nextRow != row) && !canMoveTo(nextCol, nextRow, passWalls)) {
                    newX = centerX;
                    newY = centerY;
                    enemy[11] = reverseDirection(dir);
                }
            }

            // At or through a centre with the tile ahead closed, the enemy stops on the centre,
            // and a charge (7) ends there.
            if ((atCenter != 0 || crossed != 0) && !canMoveTo(col + dx, row + dy, passWalls)) {
                newX = centerX;
                newY = centerY;
                blocked = 1;
                if (mode == 7) {
                    enemy[2] &= ~0x1000;
                    enemy[1] = 2;
                }
            }

            if (speed > 0 && (blocked != 0 || mode != 6 && crossed != 0)) {
                int chasing = 0;
                int back = reverseDirection(dir);
                int left = previousDirection(dir);
                int right = nextDirection(dir);
                boolean leftOpen = canMoveTo(col + this.directions[left][0], row + this.directions[left][1], passWalls);
                boolean rightOpen = canMoveTo(col + this.directions[right][0], row + this.directions[right][1], passWalls);
                // Flags 2 and 4 chase entities[0]: flag 4 at any distance and flag 2 within 6
                // tiles (Manhattan). The step goes along the longer axis and needs that tile open,
                // plus the tile after it unless the hero is within 2.
                if ((enemy[2] & 6) != 0) {
                    int distX = hero[7] - col;
                    int distY = hero[8] - row;
                    int distance;
                    if ((distance = Math.abs(distX) + Math.abs(distY)) != 0 && ((enemy[2] & 4) != 0 || distance <= 6)) {
                        int chaseDir;
                        if (Math.abs(distX) >= Math.abs(distY)) {
                            chaseDir = distX < 0 ? 2 : 0;
                        } else {
                            chaseDir = distY < 0 ? 1 : 3;
                        }

                        int stepX = this.directions[chaseDir][0];
                        int stepY = this.directions[chaseDir][1];
                        if (canMoveTo(col + stepX, row + stepY, passWalls) && (distance <= 2 || canMoveTo(col + stepX + stepX, row + stepY + stepY, passWalls))) {
                            dir = chaseDir;
                            chasing = 1;
                            blocked = 0;
                        }
                    }
                }

                // This still yields 0..99, only shifted. For example, with mapData[9]=10 and
                // mapData[8]=30, rolls 0-9 reverse and 10-39 turn when a side is open.
                int roll = (nextRandomBelow(100) + 50) % 100;
                if (blocked != 0) {
                    // mapData[7] is the percent chance of reversing when blocked. A dead end
                    // always reverses.
                    if (!rightOpen && !leftOpen || roll < mapData[7]) {
                        dir = back;
                        // mapData[10] to mapData[12] are pause lengths in ticks, counted
                        // down in enemy[15] while the state is 4.
                        enemy[15] = mapData[11];
                    } else {
                        if (rightOpen && leftOpen) {
                            dir = (roll & 1) != 0 ? left : right;
                        } else {
                            dir = rightOpen ? right : left;
                        }

                        enemy[15] = mapData[10];
                    }
                } else if (chasing == 0) {
                    if (roll < mapData[9]) {
                        dir = back;
                        enemy[15] = mapData[12];
                    } else {
                        int turnRoll = roll - mapData[9];
                        if ((rightOpen || leftOpen) && turnRoll < mapData[8]) {
                            if (leftOpen && rightOpen) {
                                dir = (turnRoll & 1) != 0 ? left : right;
                            } else {
                                dir = rightOpen ? right : left;
                            }

                            enemy[15] = mapData[12];
                        }
                    }
                }

                // A turn snaps the enemy to the centre and, when a pause length is set, pauses it
                // in state 4 first.
                if (dir >= 0 && enemy[11] != dir) {
                    newX = centerX;
                    newY = centerY;
                    enemy[11] = dir;
                    if (enemy[15] > 0) {
                        enemy[1] = 4;
                    }
                }

                moveTimer = 0;
            }

            // The animation counter stops while the enemy is paused.
            if (mode != 4 && mode != 5) {
                enemy[12] = enemy[12] + 1;
            } else {
                enemy[12] = 0;
            }

            enemy[14] = moveTimer;
            enemy[3] = newX;
            enemy[4] = newY;
        }

        int nx = enemy[3];
        int ny = enemy[4];
        int newCol = nx / tileWidth;
        int newRow = ny / tileHeight;
        enemy[5] = newCol;
        enemy[6] = newRow;
        int cellCenterX = enemy[7] * tileWidth + tileWidth / 2;
        int cellCenterY = enemy[8] * tileHeight + tileHeight / 2;
        // [7], [8] follow the tile only once the enemy is a full tile away from that tile's
        // centre.
        if (Math.abs(nx - cellCenterX) >= tileWidth || Math.abs(ny - cellCenterY) >= tileHeight) {
            enemy[7] = newCol;
            enemy[8] = newRow;
        }

        // The enemy bit 0x1000 goes on its tile. Phase 1 clears these bits for every enemy before
        // updating them.
        if (isInBounds(newCol, newRow)) {
            tileFlags[newCol][newRow] |= 0x1000;
        }
    }

    /**
     * Returns true only when the hit kills. Dead, dying and finished (13) enemies are skipped, as
     * are enemies in hit cooldown ([17] > 0), whose cooldown counts down here.
     */
    private boolean checkEnemyHit(int index) {
        int blastTime = tileSize / 2;
        int[] bot = actors[index];
        switch (bot[1]) {
            case 0:
            case 8:
            case 13:
                return false;
            default:
                if (bot[17] > 0) {
                    --bot[17];
                    return false;
                }

                int col = bot[5];
                int row = bot[6];
                if (!isInBounds(col, row)) {
                    return false;
                }

                // A boss (kind 100 or more) checks six cells, from one column left to one right
                // and from its row to the row below. Any positive mark starts its hit state 8 for
                // tileSize / 2 updates. The kill counts only when [16] is at most 1; updateBoss
                // takes the hit point off.
                if (bot[0] >= 100) {
                    for (int y = 0; y <= 1; ++y) {
                        for (int x = -1; x <= 1; ++x) {
                            if (collisionMap[col + x][row + y] > 0) {
                                bot[1] = 8;
                                bot[15] = blastTime;
                                if (bot[16] <= 1) {
                                    if (game.soundMode == 2) {
                                        this.playSoundOnce(17);
                                    }

                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // A normal enemy is hit by a positive blast mark or by standing on a burning
                    // block (type 5).
                    if (collisionMap[col][row] <= 0 && (tileFlags[col][row] & 0xff) != 5) {
                        return false;
                    }

                    // Losing the last hit point starts dying for 5 updates. Otherwise flag 0x40
                    // stuns the enemy for 6 * tileSize updates (48 with tileSize 8), and flag 0x80
                    // stuns it for 5 updates with the fast bit set. Either way, [17] = 5 gives a
                    // short cooldown.
                    if (--bot[16] <= 0) {
                        bot[1] = 8;
                        bot[15] = 5;
                        bot[12] = 0;
                        if (game.soundMode == 2) {
                            this.playSoundOnce(17);
                        }

                        return true;
                    }

                    if ((bot[2] & 0x40) != 0) {
                        bot[1] = 5;
                        bot[15] = 6 * tileSize;
                    } else if ((bot[2] & 0x80) != 0) {
                        bot[2] |= 0x1000;
                        bot[1] = 5;
                        bot[15] = 5;
                    }

                    bot[17] = 5;
                }

                return false;
        }
    }

    /**
     * Slot 4 + index of drawList holds the enemy, marked by 100 + index. The boss is placed by its
     * pixel position without the camera and sorted by that y; other enemies are placed at their
     * centre less half a tile.
     */
    private void queueEnemySprite(int index) {
        int[] bot = actors[index];
        if (bot[1] == 0) {
            return;
        }

        int screenX;
        int baseY;
        int line;
        if (bossStage && bot[0] == 100) {
            screenX = offsetX + bot[3];
            baseY = offsetY;
            line = bot[4];
        } else {
            int relX = bot[3] - cameraX;
            int relY = bot[4] - cameraY;
            screenX = relX + (offsetX - halfTile);
            baseY = relY;
            line = offsetY - halfTile;
        }

        int screenY = baseY + line;
        drawList[4 + index][0] = 100 + index;
        drawList[4 + index][1] = screenX;
        drawList[4 + index][2] = screenY;
    }

    private void drawEnemy(Graphics g, int i) {
        int[] bot = actors[i];
        int status;
        if ((status = bot[1]) == 0) {
            return;
        }

        if (bossStage && bot[0] == 100) {
            this.drawBoss(g, bot);
            return;
        }

        int relX = bot[3] - cameraX;
        int relY = bot[4] - cameraY;
        // Pose 2 while dying, 1 while stunned, 3 for an enemy with flag 0x20 standing on a soft
        // block, and 0 otherwise.
        int pose = status == 8 ? 2 : (status == 5 ? 1 : ((bot[2] & 0x20) != 0 && (tileFlags[bot[5]][bot[6]] & 0xff) == 4 ? 3 : 0));
        int screenX = relX + (offsetX - halfTile);
        int screenY = relY + (offsetY - halfTile);
        // odd values of the hit timer make the enemy blink
        if (0 == bot[17] % 2) {
            this.paintIcon(g, pose, screenX, screenY);
        }
    }

    /**
     * stageHeader comes from the stage file: byte 0 is the enemy kind, byte 1 the enemy count and
     * byte 2 the kill points in hundreds.
     */
    private static int stageByte(int index) {
        return stageHeader[index];
    }

    /**
     * Starts a game in the given mode from round 0. stageId -1 means no stage is loaded yet; phase
     * 0 sets the stage up later.
     */
    private void startGame(int mode) {
        game.setProgress(0);
        resetBattle();
        gameMode = mode;
        stageId = -1;
        this.prepareStage();
        game.setProgress(100);
    }

    /**
     * Forgets the previous game's player count, so initPlayers revives no entity left over from
     * it before the new game type sets the count again.
     */
    private static void resetBattle() {
        playerCount = 0;
    }

    /**
     * Resets score, round, all four entities and the item inventory, then initPlayers sets the
     * mode's player count.
     */
    private void prepareStage() {
        if (!game.progressVisible) {
            game.setProgress(0);
        }

        score = 0;
        round = 0;
        this.initEntity(0);
        this.initEntity(1);
        this.initEntity(2);
        this.initEntity(3);
        this.resetItemMenu();
        this.initPlayers();
    }

    private void initPlayers() {
        if (!game.progressVisible) {
            game.setProgress(0);
        }

        this.setPhase(0);
        // Entities 1 to 3 start inactive. Only the first playerCount entities, as counted before
        // this call, are reset here; setupStage places all players of the mode.
        entities[1][1] = 0;
        entities[2][1] = 0;
        entities[3][1] = 0;

        for (int i = 0; i < playerCount; ++i) {
            this.resetEntity(i, false);
        }

        firstPlayer = 0;
        secondPlayer = 1;
        switch (gameMode) {
            case 1:
                gameMode = 0;
                this.restoreProgress();
                // continues with the single-player setup
            case 0:
                playerCount = 1;
                entities[0][25] = 0;
                break;
            case 2:
                playerCount = 2;
                // The hosting phone drives entity 0, the joining one entity 1.
                firstPlayer = game.playerIndex;
                secondPlayer = 1 - firstPlayer;
                roundCount = game.roundCount;
                timeLeft = game.timeLimit * tileSize;
                return;
            case 3:
                playerCount = 4;
                roundCount = game.roundCount;
                timeLeft = game.timeLimit * tileSize;

                for (int i = 0; i < 4; ++i) {
                    entities[i][25] = i;
                }

                // The entity at game.playerIndex gets skin 0, and entity 0 takes that index's
                // skin.
                entities[game.playerIndex][25] = entities[0][25];
                entities[0][25] = game.playerIndex;
                break;
            default:
                return;
        }
    }

    /**
     * The argument is not used; the call loads only the shared data.
     */
    private void preloadStage(int score) {
        this.loadStageData();
    }

    /**
     * Loads what every stage shares and nothing else loads: the enemy table (/_enemy.bin) and the
     * skin, sprite, item and background packs. Both loaders return at once when already loaded.
     */
    private void loadStageData() {
        this.loadEnemies();
        this.loadImagePacks();
    }

    private void setupStage() {
        if (!game.progressVisible) {
            game.setProgress(0);
        }

        this.setSoftKeyLabels(-1, -1);
        // Story mode uses STORY_TIME (2400). Battle time is the chosen time limit times tileSize.
        timeLeft = gameMode == 0 ? STORY_TIME : game.timeLimit * tileSize;
        counter = 0;
        selectedItem = -1;
        this.clearParticles();
        pauseTimer = 0;
        freezeOwner = -1;
        freezeTimer = 0;
        exitY = 0;
        exitX = 0;
        killMultiplier = 1;
        killComboTimer = 0;
        battleResult = -1;
        int levelIndex;
        if (gameMode == 0) {
            stageId = round;
            levelIndex = stageId;
        } else {
            // Battle stages are numbered from 51 up: stageIndex 0 loads /m51.bin.
            levelIndex = stageId = game.stageIndex + 50 + 1;
            System.out.println(new StringBuffer().append("Btl_stage : ").append(stageId).append(" : ").append(game.stageIndex)
                    .toString());
        }

        this.preloadStage(levelIndex);
        this.clearPendingBombs();
        clearBombs();
        game.setProgress(300);
        this.loadStage(stageId);
        clearTileMarks();
        // Every tenth story stage is a boss stage. For example, round 19 gives bossAnimBase
        // 19/10*3 = 3.
        clearsWithoutExit = 0 == (round + 1) % 10;
        bossStage = 0 == (round + 1) % 10;
        if (bossStage) {
            bossAnimBase = round / 10 * 3;
        }

        for (int i = 0; i < playerCount; ++i) {
            int[] bot = entities[i];
            // Story players keep their abilities unless item stock is on. Battle players start
            // each round with no abilities, one bomb, range 1 and speed 1.
            if (gameMode != 3 && gameMode != 2) {
                if (game.itemStockOn) {
                    bot[3] = 0;
                }
            } else {
                bot[3] = 0;
                bot[18] = 1;
                bot[17] = 1;
                bot[15] = 1;
            }

            this.placeEntity(i);
            // The start tile holds only the entity's bit, which wipes whatever the stage file put
            // there.
            tileFlags[bot[7]][bot[8]] = (short) bot[4];
        }

        this.placeObstacles();

        // All 32 enemy slots are emptied before story enemies are placed.
        for (int i = 0; i < 32; ++i) {
            actors[i][1] = 0;
        }

        game.setProgress(1000);
        if (gameMode == 0) {
            this.shuffleCells();
            if (bossStage) {
                this.spawnActors((round + 1) % 10);
            } else {
                int enemyKind = stageByte(0);
                killPoints = (stageByte(2) & 0xff) * 100;

                // The header's count of enemies, all of one kind, each on its own shuffled cell.
                for (int i = 0; i < stageByte(1); ++i) {
                    placeActor(i, enemyKind);
                }
            }

            cellOrder = null;
        }

        this.initView();
        // -9999 differs from any camera position, which forces render to redraw the back buffer.
        bufferCameraX = -9999;
        bufferCameraY = -9999;
        cameraY = 0;
        cameraX = 0;
    }

    /**
     * Empties the player trails (field 2 of a slot is 1 + type, 0 meaning empty), so no step of
     * the previous stage is drawn on the new one.
     */
    private void initView() {
        if (spriteFrames == null) {
            return;
        }

        for (int p = 0; p < spriteFrames.length; ++p) {
            for (int i = 0; i < spriteFrames[p].length; ++i) {
                spriteFrames[p][i][2] = 0;
            }
        }
    }

    /**
     * Clears soft blocks on a tile and its four neighbours and returns how many it cleared, which
     * makes room at a start position. All five cells must lie inside the arrays, as they do for
     * starts one tile in from the edge.
     */
    private static int clearBlocksAround(int tileX, int tileY) {
        int count = 0;
        int[][] offsets = new int[][]{{tileX, tileY}, {tileX + 1, tileY}, {tileX - 1, tileY}, {tileX, tileY + 1}, {tileX, tileY - 1}};

        for (int i = 0; i < offsets.length; ++i) {
            if ((tileFlags[offsets[i][0]][offsets[i][1]] & 0xff) == 4) {
                tileFlags[offsets[i][0]][offsets[i][1]] = 0;
                ++count;
            }
        }

        return count;
    }

    /**
     * Start tile of entity 0 for a round: rounds 10, 22, 24, 28 and 31 move it, and every other
     * round uses 1, 1. Battles also use it, with their own round number.
     */
    private static int[] getStageConfig(int levelIndex) {
        int[] start;
        switch (levelIndex) {
            case 10:
                start = new int[]{2, 1};
                break;
            case 22:
                start = new int[]{1, 4};
                break;
            case 24:
                start = new int[]{1, 2};
                break;
            case 28:
            case 31:
                start = new int[]{2, 2};
                break;
            default:
                start = new int[]{1, 1};
        }

        return start;
    }

    private void placeObstacles() {
        try {
            int blockCount = 0;

            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    // Every tile with no type and no 0x8000 bit becomes a soft block, including
                    // tiles holding only a player bit. The start areas are cleared again below.
                    if ((tileFlags[x][y] & 0x80ff) == 0) {
                        this.setTileFlag(x, y, 4);
                        ++blockCount;
                    }
                }
            }

            int[] start = getStageConfig(round);
            int count = blockCount - clearBlocksAround(start[0], start[1]);
            if (gameMode == 3 || gameMode == 2) {
                count -= clearBlocksAround(1, mapHeight - 2);
                count -= clearBlocksAround(mapWidth - 2, 1);
                count -= clearBlocksAround(mapWidth - 2, mapHeight - 2);
            }

            // count is the number of soft blocks left after the start areas are cleared, which the
            // scan below fills exactly.
            int[] blocks = new int[count];
            int filled = 0;

            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    if ((tileFlags[x][y] & 0xff) == 4) {
                        blocks[filled++] = (x << 8) + y;
                    }
                }
            }

            for (int i = 0; i < 3; ++i) {
                this.shuffle(blocks);
            }

            // At least max(count/2, mapWidth * (mapHeight/4)) blocks remain. For example, 100
            // blocks on a 15x13 grid keep max(50, 45) = 50 and remove 50.
            int removeCount = Math.max(0, count - Math.max(count / 2, mapWidth * (mapHeight / 4)));

            for (int i = 0; i < removeCount; ++i) {
                int packed = blocks[i];
                int x = packed >> 8 & 0xff;
                int y = packed & 0xff;
                // A removed block keeps only the 0x8000 bit.
                tileFlags[x][y] = (short) (0 | tileFlags[x][y] & 0x8000);
            }

            int next = removeCount;
            int farItem = -1;

            // Items go under the next shuffled blocks in order. A zero in itemSlots ends the list.
            for (int i = 0; i < count && itemSlots[i] > 0; ++i) {
                int packed = blocks[next++];
                int x = packed >> 8 & 0xff;
                int y = packed & 0xff;
                this.hiddenItems[i][0] = itemSlots[i];
                // The first item placed in the far part of the map (x or y beyond two thirds) is
                // remembered. A later type-1 item swaps types with it. Before one exists, a type-1
                // item near the start tries the next block again while blocks remain.
                if (farItem == -1 && (x > mapWidth * 2 / 3 || y > mapHeight * 2 / 3)) {
                    farItem = i;
                } else if (itemSlots[i] == 1) {
                    // item type 1 is kept away from the start corner
                    if (farItem >= 0) {
                        this.hiddenItems[i][0] = this.hiddenItems[farItem][0];
                        this.hiddenItems[farItem][0] = 1;
                    } else if (x <= mapWidth * 2 / 3 && y <= mapHeight * 2 / 3 && next < count) {
                        --i;
                        continue;
                    }
                }

                this.hiddenItems[i][2] = x;
                this.hiddenItems[i][3] = y;
                this.hiddenItems[i][1] = 1;
                tileFlags[x][y] |= 0x4000;
            }

            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    if ((tileFlags[x][y] & 0xff) == 4) {
                        // Each remaining block gets object state 2 in costs, which drawObjects
                        // draws as a block.
                        costs[x][y] = packStateId(2, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps each position, from the end down, with a random position anywhere in the array.
     */
    private void shuffle(int[] temps) {
        for (int i = temps.length - 1; i >= 0; --i) {
            int j = this.nextRandomBelow(temps.length);
            int swap = temps[i];
            temps[i] = temps[j];
            temps[j] = swap;
        }
    }

  // counts down the pending tile events and applies the ones that expire
  private void updateBurningBlocks() {
    for (int i = 0; i < 32; i++) {
      byte[] event = pendingEvents[i];
      if (event[0] > 0 && --event[0] <= 0) {
        byte tileX = event[1];
        byte tileY = event[2];
        // The tile keeps its high flags, and a hidden item there is uncovered.
        setTileFlag(tileX, tileY, 0);

        if ((tileFlags[tileX][tileY] & 0x4000) != 0) {
          int enemy = findItemAt(tileX, tileY);
          revealItem(enemy);

          // Item type 1 stays on the tile without its item bit, so it cannot be picked up or
          // destroyed, and its tile becomes the exit that phase 1 checks.
          if (hiddenItems[enemy][0] == 1) {
            tileFlags[tileX][tileY] &= '\uBFFF';
            exitX = tileX;
            exitY = tileY;
          }
        }
      }
    }
  }

  /**
   * Picks up the item on the entity's tile once its block is gone; a tile still holding a block
   * (type 4) is skipped.
   */
  private void onTileActivated(int unit) {
    int[] entity = entities[unit];
    int tileX = entity[7];
    int tileY = entity[8];
    short tileFlag = tileFlags[tileX][tileY];
    if ((tileFlag & 0x4000) == 0) {
      return;
    }
    if ((tileFlag & 0xFF) == 4) {
      return;
    }

    int enemy = findItemAt(tileX, tileY);
    int enemyType = hiddenItems[enemy][0];

    if (game.soundMode == 2) {
      playSoundOnce(12);
    }

    tileFlags[tileX][tileY] &= '\uBFFF';
    hiddenItems[enemy][1] = 0;

    // With item stock on in story mode, items other than type 17 go into the inventory slot whose
    // slotMapB entry matches, up to 99, and that slot becomes the quick-use item. A type with no
    // matching slot is lost. Otherwise the item acts at once.
    if (game.itemStockOn && isStoryMode() && 17 != enemyType) {
      for (int slot = 0; slot < TileRegions.slotMapB.length; slot++) {
        if (enemyType == TileRegions.slotMapB[slot]) {
          if (inventory[slot] < 99) {
            inventory[slot]++;
          }

          selectedItem = slot;
          return;
        }
      }

      return;
    }

    applyItem(unit, enemyType);
  }

  /**
   * Returns false when the item has no effect because the ability is already held or at its cap.
   */
  private boolean applyItem(int unit, int item) {
    int[] entity = entities[unit];
    boolean result = true;

    switch (item) {
      // Bits of entity[3]: 1 walk through soft blocks, 2 shield, 4 bombs set off on request (kind
      // 2), 8 piercing (kind 1), 0x10 kick, 0x200 step-triggered bombs (kind 3). The three bomb
      // kinds exclude each other, so taking one clears the other two.
      case 2:
        if (0 != (entity[3] & 4)) {
          result = false;
        } else {
          entity[3] |= 4;
          entity[3] &= -9;
          entity[3] &= -513;
        }
        break;
      case 3:
        // Speed caps at 5, and range and bomb capacity at 9. A capacity upgrade also adds one bomb
        // to those in hand.
        if (entity[15] < 5) {
          entity[15]++;
        } else {
          result = false;
        }
        break;
      case 4:
        if (0 != (entity[3] & 1)) {
          result = false;
        } else {
          entity[3] |= 1;
        }
        break;
      case 5:
        if (entity[17] < 9) {
          entity[17]++;
        } else {
          result = false;
        }
        break;
      case 6:
        if (entity[18] < 9) {
          ++entity[18];
          entity[19]++;
        } else {
          result = false;
        }
        break;
      case 7:
        if (0 != (entity[3] & 2)) {
          result = false;
        } else {
          entity[23] = 0;
          entity[3] |= 2;
        }
        break;
      case 8:
        if (0 != (entity[3] & 8)) {
          result = false;
        } else {
          entity[3] |= 8;
          entity[3] &= -5;
          entity[3] &= -513;
        }
        break;
      case 9:
        // Item 9 makes this unit the only one that keeps acting while freezeTimer counts down from
        // FREEZE_TIME. It is refused while a count started at the full value is still there.
        if (freezeTimer == FREEZE_TIME) {
          result = false;
        } else {
          freezeOwner = unit;
          freezeTimer = FREEZE_TIME;
        }
        break;
      case 10:
        if (0 != (entity[3] & 16)) {
          result = false;
        } else {
          entity[3] |= 16;
        }
        break;
      case 11:
        // Item 11 gives 100 updates of invincibility and removes the shield.
        if (100 == entity[23]) {
          result = false;
        } else {
          entity[3] &= -3;
          entity[23] = 100;
        }
        break;
      case 16:
        if (0 != (entity[3] & 512)) {
          result = false;
        } else {
          entity[3] |= 512;
          entity[3] &= -5;
          entity[3] &= -9;
        }
        break;
      // Item 17 adds a life and is always accepted.
      case 17:
        entity[16]++;
        break;
      default:
        break;
    }

    // The labels are refreshed unless the item menu is open.
    if (!active) {
      int state = hasRemoteBomb() ? 11 : -1;
      if (isStoryMode()) {
        state = game.itemStockOn ? 4 : (hasRemoteBomb() ? 11 : -1);
      }

      setSoftKeyLabels(state, 3);
    }

    return result;
  }

  private void updateEntity(int unit) {
    int[] entity = entities[unit];
    switch (entity[1]) {
      case 1:
      case 5:
        // Units act only while freezeTimer is zero, or if they are the unit that started it.
        if (freezeTimer == 0 || unit == freezeOwner) {
          // Once battleResult names a unit, pending input and entity[22] and entity[23] are zeroed
          // instead of moving.
          if (battleResult != -1) {
            actorPending[unit] = 0;
            entity[23] = 0;
            entity[22] = 0;
          } else if (unit != 0 && 2 != gameMode) {
            this.moveActor(unit);
          }

          this.moveEntity(unit);
        }

        // heroKilled is set only when entity 0 burns in story mode.
        if (updateStatus(unit) && gameMode == 0 && unit == 0) {
          heroKilled = true;
        }

        this.onTileActivated(unit);
        this.tryPlaceBomb(unit);
        // Stop request: of the entity's sliding bombs, the one with the smallest fuse is made to
        // tick at its tile centre, and a pending detonate request is then dropped.
        if ((entity[3] & 64) != 0) {
          int bestIdx = -1;
          int bestValue = -1;

          for (int k = 0; k < 16; ++k) {
            int[] effect = bombs[k];
            if (effect[18] == unit && effect[0] == 6) {
              if (bestValue >= 0 && effect[8] >= bestValue) {
                continue;
              }

              bestValue = effect[8];
              bestIdx = k;
            }
          }

          if (bestIdx >= 0) {
            int[] best = bombs[bestIdx];
            best[0] = 8;
            best[2] = best[4] * tileWidth + tileWidth / 2;
            best[3] = best[5] * tileHeight + tileHeight / 2;
            entity[3] &= -33;
          }

          entity[3] &= -65;
        }

        if ((entity[3] & 32) != 0) {
          int bestIdx = -1;
          int bestValue = -1;

          search:
          for (int k = 0; k < 16; ++k) {
            int[] effect2 = bombs[k];
            // An effect of kind 3 hands the choice to the first pendingBombs row with a nonzero column
            // 2. Its column 3 becomes the index and the row is zeroed.
            if (effect2[1] == 3) {
              for (int row = 0; row < pendingBombs.length; ++row) {
                if (pendingBombs[row][2] != 0) {
                  bestIdx = pendingBombs[row][3];

                  for (int col = 0; col < pendingBombs[row].length; ++col) {
                    pendingBombs[row][col] = 0;
                  }

                  break search;
                }
              }
              continue;
            } else if (effect2[1] != 2 || effect2[18] != unit || effect2[0] != 8) {
              continue;
            }

            // Among the entity's own ticking kind-2 bombs, the one with the smallest fuse is
            // chosen. Its fuse becomes 0, so the next updateBombs sets it off.
            if (bestValue < 0 || effect2[8] < bestValue) {
              bestValue = effect2[8];
              bestIdx = k;
            }
          }

          if (bestIdx >= 0) {
            bombs[bestIdx][8] = 0;
          }

          entity[3] &= -33;
        }

        // Kick: a ticking bomb on the tile ahead starts sliding when the tile beyond it has no
        // flags at all. The request is used up either way.
        int dir;
        if ((dir = entity[24]) >= 0) {
          int nextX = entity[7] + directions[dir][0];
          int nextY = entity[8] + directions[dir][1];
          int hit;
          if ((hit = findBombAt(nextX, nextY)) >= 0
              && bombs[hit][0] == 8) {
            int beyondX = nextX + directions[dir][0];
            int beyondY = nextY + directions[dir][1];
            if (tileFlags[beyondX][beyondY] == 0) {
              bombs[hit][0] = 6;
              bombs[hit][12] = dir;
            }
          }

          entity[24] = -1;
        }
        break;
      case 2:
      case 3:
        // After the 30-update death state the entity ends in state 4 and loses a life. In story
        // mode its abilities go, and with item stock on its upgrades too.
        if (--entity[20] <= 0) {
          entity[1] = 4;
          entity[16]--;

          if (gameMode == 0) {
            if (game.itemStockOn) {
              entity[3] = 0;
              entity[18] = 1;
              entity[17] = 1;
              entity[15] = 1;
            } else {
              entity[3] = 0;
            }
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * The switch runs on phase. A non-negative nextPhase is passed to setPhase, otherwise
   * phaseFrames counts frames. Returns 0 normally, 1 in phase 11, 100 after the last level, 101 on
   * heroKilled in difficulty 0, and 102 on the first frame of phase 2.
   */
  private int updateState() {
    heroKilled = false;
    ++pauseTimer;
    // Menu input is read only in phases 1 and 3 to 6. A true result from handleInput (pause menu
    // open) or updateMenuInput (item menu open) ends the frame here.
    if (phase != 0
        && phase != 2
        && phase < 7) {
      if (!active && this.handleInput()) {
        return 0;
      }

      if (!canAdvance && this.updateMenuInput()) {
        return 0;
      }

      if (paused) {
        return 0;
      }
    }

    // The two phones run their frames in step: each sends its keys and drives the other's entity
    // with the keys it gets. A select on either phone moves both on from the result screens.
    if (2 == gameMode) {
      int pressed = GameScreen.getInputState();
      actorPending[secondPlayer] = game.link.exchange(pressed);
      // A link state of 2 returns 1, which closes the board.
      if (2 == game.link.state) {
        return 1;
      }

      // Mask 270368 holds the select bits. In phase 6 they lead to 7 after the last round and to 3
      // otherwise, and in phase 7 to 11.
      if ((6 == phase || 7 == phase) && 0 != ((pressed | actorPending[secondPlayer]) & 270368)) {
        nextPhase = 6 == phase ? (roundCount <= round + 1 ? 7 : 3) : 11;
      }
    }

    if (nextPhase >= 0) {
      // The demo build goes to screen 12 instead of the next stage.
      if (BombermanCanvas.isDemo && 3 == nextPhase) {
        nextPhase = 12;
      }

      this.setPhase(nextPhase);
    } else {
      ++phaseFrames;
    }

    if (phase == 11) {
      return 1;
    }

    int[] hero = entities[0];
    switch (phase) {
      case 0:
        // Phase 0 steps: 0 notes the clock and hides the board, 1 seeds the generator and sets up
        // the stage, 2 jumps to 4, 4 shows the board, 5 hides the progress bar and plays sound 6,
        // and 6 waits before play.
        switch (phaseStep) {
          case 0:
            lastTickTime = frameClock;
            ++phaseStep;
            boardShown = false;
            break;
          case 1: {
            long randomSeed;
            // In difficulty 2 the seed depends only on game.linkSeed and round, so every run of
            // the same level gets the same random sequence. Other modes seed from the clock.
            if (gameMode == 2) {
              randomSeed = (game.linkSeed + 19760419L) * (round + 7);
            } else {
              randomSeed = System.currentTimeMillis();
            }
            this.seedRandom(randomSeed);
            game.setProgress(200);
            this.setupStage();
            ++phaseStep;
            break;
          }
          case 2:
            phaseStep = 4;
            break;
          case 4:
            boardShown = true;
            ++phaseStep;
            break;
          case 5:
            game.setProgress(-1);
            playSoundOnce(6);
            ++phaseStep;
            break;
          case 6:
            // Leaves after 33*tileSize/10 frames (26 with tileSize 8), or once frameClock has moved 3300
            // past its value at step 0, whichever comes first.
            if (phaseFrames >= 33 * tileSize / 10) {
              nextPhase = 1;
            } else if (frameClock - lastTickTime >= 3300L) {
              nextPhase = 1;
            }
            break;
          default:
            break;
        }
        break;
      case 1:
        if (0 == phaseStep) {
          if (game.progressVisible) {
            game.setProgress(-1);
          }

          if (bossStage) {
            this.updateEnemy(0, 0);
          }

          ++phaseStep;
        }

        // Play starts 5 frames into phase 1.
        if (phaseFrames < 5) {
          break;
        }

        // The order matters: entities act on the blast marks left by the previous frame, then the
        // marks are cleared and rebuilt by updateBombs.
        this.updateBurningBlocks();
        actorPending[firstPlayer] = GameScreen.getInputState();
        this.updateEntity(0);
        this.updateEntity(1);
        this.updateEntity(2);
        this.updateEntity(3);
        this.clearTileMarks();
        if (this.updateBombs()) {
          int state = hasRemoteBomb() ? 11 : -1;
          if (isStoryMode()) {
            state = game.itemStockOn ? 4 : (hasRemoteBomb() ? 11 : -1);
          }

          this.setSoftKeyLabels(state, 3);
        }

        // Each bomb that has exploded gives one bomb back to its owner, once.
        for (int i = 0; i < 16; ++i) {
          int[] effect = bombs[i];
          if ((effect[19] & 1) != 0) {
            entities[effect[18]][19]++;
            effect[19] ^= 1;
          }
        }

        this.updateItems();
        // Enemies act only with a single player. Their tile bits are cleared first, and each
        // updateEnemy sets its own bit again.
        if (playerCount == 1) {
          for (int i = 0; i < 32; ++i) {
            int tileX = actors[i][5];
            int tileY = actors[i][6];
            if (isInBounds(tileX, tileY)) {
              tileFlags[tileX][tileY] &= -4097;
            }
          }

          int heroX = hero[7];
          int heroY = hero[8];
          if (killComboTimer > 0 && --killComboTimer <= 0) {
            killMultiplier = 1;
          }

          for (int i = 0; i < 32; ++i) {
            int[] actor = actors[i];
            this.updateEnemy(i, freezeTimer);
            if (this.checkEnemyHit(i)
                && isBusy(hero)) {
              // Each hit within 5 frames of the last doubles the points: with killPoints 100 the
              // run is 100, 200, 400. The multiplier falls back to 1 once killComboTimer runs out.
              score += killPoints * killMultiplier;
              killMultiplier *= 2;
              killComboTimer = 5;
            }

            if (isBusy(hero)) {
              boolean shot = false;
              switch (actor[1]) {
                case 0:
                case 8:
                case 13:
                  break;
                default:
                  // Touch: same column and less than touchRangeY (2/3 of a tile) apart in pixels,
                  // or same row and less than touchRangeX apart. A boss covers a 2-by-2 block,
                  // from one less than its tile to its tile on each axis.
                  if (heroX == actor[5]) {
                    if (Math.abs(hero[6] - actor[4]) < touchRangeY) {
                      shot = true;
                    }
                  } else if (heroY == actor[6] && Math.abs(hero[5] - actor[3]) < touchRangeX) {
                    shot = true;
                  }

                  if (actor[0] == 100) {
                    if (heroX != actor[5] - 1 && heroX != actor[5]) {
                      if (heroY == actor[6] - 1 || heroY == actor[6]) {
                        shot |= Math.abs(hero[5] - actor[3]) < touchRangeX;
                      }
                    } else {
                      shot |= Math.abs(hero[6] - actor[4]) < touchRangeY;
                    }
                  }

                  // A hit that changeState accepts stops the enemy in state 3.
                  if (shot && changeState(hero, 3)) {
                    actor[1] = 3;
                    GameScreen.vibrate();
                    heroKilled = true;
                  }
                  break;
              }
            }
          }

          // A boss particle within 10 pixels of the hero on both axes burns the hero.
          if (bossStage) {
            for (int i = 0; i < 8; ++i) {
              if (effectTable[i][0] != 0) {
                this.moveParticle(i);
                if (Math.abs(effectTable[i][1] - hero[5]) < 10
                    && Math.abs(effectTable[i][2] - hero[6]) < 10) {
                  if (changeState(hero, 2)) {
                    GameScreen.vibrate();
                    heroKilled = true;
                  }
                }
              }
            }
          }
        }

        // keep the hero between one third and two thirds of the visible width
        int heroScreenX;
        int overflow;
        // With viewCols 12 and tileWidth 16, the camera moves once the hero's screen x drops
        // below 64 or passes 128. It stays between 0 and (mapWidth-12)*16.
        if ((overflow = (heroScreenX = hero[5] - cameraX) - viewCols * tileWidth / 3) < 0) {
          cameraX = Math.max(0, cameraX + overflow);
        } else if ((overflow = heroScreenX - viewCols * tileWidth * 2 / 3) > 0) {
          cameraX = Math.min(
                  (mapWidth - viewCols) * tileWidth,
                  cameraX + overflow);
        }

        // freezeTimer drops by one per frame of this phase until it reaches zero.
        if (freezeTimer > 0) {
          --freezeTimer;
        }

        if (phase == 4) {
          if (phaseFrames > 2 * tileSize) {
            if (gameMode != 3 && gameMode != 2) {
              if (--hero[16] > 0) {
                nextPhase = 0;
                if (!game.progressVisible) {
                  game.setProgress(0);
                }
              } else {
                nextPhase = 10;
              }
            } else {
              nextPhase = 5;
            }
          }
        } else if (phase == 5) {
          if (phaseFrames > 3 * tileSize) {
            this.soundPlayer.release();
            nextPhase = 3;
          }
        } else if (gameMode != 3 && gameMode != 2) {
          if (hero[1] == 4) {
            if (hero[16] > 0) {
              nextPhase = 0;
              if (!game.progressVisible) {
                game.setProgress(0);
              }
            } else {
              nextPhase = 10;
            }
          } else if (hero[1] != 2 && hero[1] != 3) {
            // Clearing the stage needs the hero alive.
            boolean progress = false;
            if (bossStage) {
              if (actors[0][1] == 0) {
                progress = true;
              }
            } else {
              int deadCount;
              for (deadCount = 0;
                   deadCount < 32 && actors[deadCount][1] == 0;
                   ++deadCount) {}

              // Without bossStage, all 32 actors must be in state 0, and either clearsWithoutExit holds
              // or the hero stands on the tile recorded in updateBurningBlocks.
              if (deadCount >= 32 && (clearsWithoutExit || hero[7] == exitX && hero[8] == exitY)) {
                progress = true;
              }
            }

            if (dialogOpen) {
              progress = true;
              dialogOpen = false;
            }

            if (progress) {
              hero[23] = 0;
              hero[22] = 0;
              // timeLeft is rounded up to whole tileSize steps, times 10: 20 with tileSize 8
              // gives 3*10 = 30.
              score += (timeLeft + tileSize - 1) / tileSize * 10;
              nextPhase = 2;
            }
          }

          // The timer runs only once it is below 10000. Sound 13 plays at 1000, and the stage
          // music resumes at 960.
          if (timeLeft > 0) {
            if (timeLeft / 10 < 1000) {
              --timeLeft;
            }

            if (isStoryMode() && timeLeft == 1000) {
              this.playSoundOnce(13);
            }

            if (isStoryMode() && timeLeft == 960) {
              this.resumeMusic();
            }
            break;
          }

          // Running out of time in story mode kills the hero outright.
          if (nextPhase < 0) {
            if (gameMode == 0) {
              hero[1] = 3;
              hero[20] = 30;
              heroKilled = true;
            }

            nextPhase = 4;
          }
        } else {
          // Battle: players are counted as active or dying.
          int dyingCount = 0;
          int aliveCount = 0;
          int survivor = 0;

          for (int i = 0; i < playerCount; ++i) {
            int[] ent = entities[i];
            if (isBusy(ent)) {
              survivor = i;
              ++aliveCount;
            } else {
              switch (ent[1]) {
                case 2:
                case 3:
                  ++dyingCount;
                  break;
                default:
                  break;
              }
            }
          }

          // With one player left, it wins once: state 5 for 1000 updates and a win added to field
          // 2. The round ends only when no loser is still dying.
          if (aliveCount == 1) {
            if (battleResult == -1) {
              entities[survivor][1] = 5;
              entities[survivor][20] = 1000;
              battleResult = survivor;
              entities[survivor][2]++;
              this.soundPlayer.release();
              this.playSoundOnce(7);
            }

            if (dyingCount > 0) {
              break;
            }

            // Phase 7 once round+1 reaches roundCount, else 6; phase 4 overrides this with 5.
            nextPhase = roundCount <= round + 1 ? 7 : 6;
            if (phase == 4) {
              nextPhase = 5;
            }
          } else if (aliveCount == 0) {
            // With no one active the round is a draw, and phase 5 restarts it.
            battleResult = -2;
            nextPhase = 5;
          } else {
            // With exactly two left, entities 1 to 3 get bit 256, which makes their search ignore
            // distant fuses.
            if (timeLeft > 0) {
              if (aliveCount == 2) {
                entities[1][3] |= 256;
                entities[2][3] |= 256;
                entities[3][3] |= 256;
              }

              if (timeLeft / 10 < 1000) {
                --timeLeft;
              }
              break;
            }

            // Time out with several players left: phase 4 restarts the round.
            battleResult = -3;
            nextPhase = 4;
          }
        }
        break;
      case 2:
        // Stage clear: the first frame returns 102 and plays sound 7, and after 3 * tileSize
        // frames phase 3 starts the next round.
        if (0 == phaseStep) {
          this.setSoftKeyLabels(-1, -1);
          this.soundPlayer.release();
          this.playSoundOnce(7);
          ++phaseStep;
          return 102;
        }

        if (phaseFrames > 3 * tileSize) {
          nextPhase = 3;
        }
        break;
      case 3:
        // The story ends after round 50: round wraps to 0, the ending text with the score is
        // wrapped, and 100 is returned.
        ++round;
        if (gameMode != 3 && gameMode != 2) {
          if (round >= 50) {
            round = 0;
            this.setSoftKeyLabels(0, -1);
            nextPhase = 8;
            this.labels =
                    this.fontMain.wrapText(
                            BitmapFont.formatValue(String.valueOf(score), BombermanCanvas.textTables[7][16]),
                            screenWidth - 40,
                            0)[0];
            this.soundPlayer.release();
            return 100;
          }
        } else if (roundCount <= round) {
          nextPhase = 7;
          break;
        }

        // The next stage starts in phase 0 unless another phase was requested.
        if (nextPhase < 0) {
          if (!game.progressVisible) {
            game.setProgress(0);
          }

          nextPhase = 0;
        }
        break;
      case 4:
        // Phases 4 and 5 wait 21 frames. Time up costs the story hero a life; a battle round
        // starts again.
        if (20 < phaseStep) {
          if (gameMode == 3 || gameMode == 2 || --hero[16] > 0) {
            nextPhase = 0;
            if (!game.progressVisible) {
              game.setProgress(0);
            }
          } else {
            nextPhase = 10;
          }
        }

        ++phaseStep;
        break;
      case 5:
        if (20 < phaseStep) {
          nextPhase = 0;
          if (!game.progressVisible) {
            game.setProgress(0);
          }
        }

        ++phaseStep;
        break;
      case 6:
        // Round results play sound 7 once, then select moves on; gameMode 2 handles its select
        // above, where both devices see it.
        if (phaseStep == 0) {
          this.playSoundOnce(7);
          ++phaseStep;
          break;
        }

        if (isKeyPressed(270368)) {
          if (2 != gameMode) {
            nextPhase = 3;
            if (gameMode == 3 || gameMode == 2) {
              if (roundCount <= round + 1) {
                nextPhase = 7;
              }
            }
          }
        }
        break;
      case 7:
        if (phaseStep == 0) {
          this.playSoundOnce(9);
          ++phaseStep;
          break;
        }

        if (isKeyPressed(270368)) {
          if (2 != gameMode) {
            nextPhase = 11;
          }
        }
        break;
      case 8:
        if (phaseStep == 0) {
          this.playSoundOnce(9);
          ++phaseStep;
        }

        if (isKeyPressed(270368)) {
          this.closeBoard();
        }
        break;
      case 10:
        // Game over: the story score is recorded with timeLeft / 10 and saved when the record is
        // accepted.
        if (phaseStep == 0) {
          if (gameMode == 0) {
            game.prepareHelpPage(17);
            if (game.addRecord(score, timeLeft / 10, round + 1)) {
              game.saveGame();
            }
          }

          this.setSoftKeyLabels(0, -1);
          this.playSoundOnce(8);
          ++phaseStep;
        }

        // Select fully resets entity 0, then holdFlag chooses retry (phase 0) or leave (phase 11).
        // Mask 66580 holds the up and down bits, which toggle the choice.
        if (isKeyPressed(270368)) {
          this.initEntity(0);
          if (holdFlag) {
            nextPhase = 0;
          } else {
            nextPhase = 11;
          }
        } else if (isKeyPressed(66580)) {
          holdFlag = !holdFlag;
        }
        break;
      case 12:
        // Demo end screen: mask 524288 closes the board.
        if (null != BombermanCanvas.demoUrl) {
          this.game.updateSubmenuInput();
          if (isKeyPressed(524288)) {
            this.closeBoard();
          }
        } else if (isKeyPressed(524288)) {
          this.closeBoard();
        }
        break;
      default:
        break;
    }

    // A death this frame stops the music and plays sound 10. In story mode the frame returns 101.
    if (heroKilled) {
      this.soundPlayer.release();
      this.playSoundOnce(10);
      if (gameMode == 0) {
        return 101;
      }
    }

    return 0;
  }

   /**
    * Resizes the game buffer.
    */
   private void placeUnit(int cols, int rows, int tileSize)
   {
      // Resize game buffer.
      viewCols = cols;
      // tileWidth and tileHeight must already hold the new stage's size, since viewWidth and
      // viewHeight are derived from them.
      viewRows = rows;
      
      viewWidth = viewCols * tileWidth;
      viewHeight = viewRows * tileHeight;
      
      // The parameter tileSize, the stage's tile size in pixels, hides the static field of the
      // same name here.
      bufferWidth = cols * tileSize;
      bufferHeight = rows * tileSize;
      
      offsetX = 0;
      // offsetX is 0, and offsetY centres the buffer within drawY.
      offsetY = (drawY - bufferHeight) / 2;
      
      // The cell arrays have one spare column and row, which the drawing loops that run to
      // viewCols inclusive rely on.
      cellCols = cols + 1;
      cellRows = rows + 1;
      
      // New arrays are made only when the size or the buffer width changed; otherwise they are
      // zeroed in place. The null test comes first, so backBuffer is not read on the first call.
      if ((null == tileFlags) || (tileFlags.length != cellCols) || (tileFlags[0].length != cellRows) || (backBuffer.getWidth() != bufferWidth))
      {  
         backBuffer = null;
         bufferGraphics = null;
         
         tileFlags = null;		// accessed by column ([x][y])
         costs = null;		// accessed by column ([x][y])
         tileBackup = null;			// accessed by column ([x][y])
         collisionMap = null;		// accessed by column ([x][y])
         
         searchFlags= null; // accessed by column ([x][y])
         
         System.gc();
         
         backBuffer = Image.createImage(bufferWidth, bufferHeight);
         bufferGraphics = backBuffer.getGraphics();
         
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), 
                 backBuffer.getHeight());
         
         tileFlags = new short[cellCols][cellRows];		// accessed by column ([x][y])
         costs = new int[cellCols][cellRows];		// accessed by column ([x][y])
         tileBackup = new int[cellCols][cellRows];			// accessed by column ([x][y])
         collisionMap = new byte[cellCols][cellRows];		// accessed by column ([x][y])
         searchFlags = new int[cellCols][cellRows];
      }
      else
      {
         System.out.println(" just initiailze buffer ");
         
         for (int col = 0; col < cellCols; ++ col)
         {
            for (int row = 0; row < cellRows; ++ row)
            {
               tileFlags[col][row] = 0;
               costs[col][row] = tileBackup[col][row] = 0;
               collisionMap[col][row] = 0;
               searchFlags[col][row] = 0;
            }
         }  
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), 
                 backBuffer.getHeight());
      }
   }
   
   
   private void loadStage(int stageNo)
   {
      DataInputStream input = null;
      
      try
      {
         // Stage files are named /m<stageNo>.bin, and their first 4 bytes are skipped. A failure
         // is printed and the rest still loads.
         input = 
                 new DataInputStream(
                 getClass().getResourceAsStream("/m" + stageNo + ".bin"));
         input.skip(4);
         
         game.setProgress(400);
         
         readStageData(input);
         
         game.setProgress(700);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      } 
      finally
      {
         try 
         { 
            if (null != input)
            { 
               input.close(); 
            } 
         }
         catch (Exception e1)
         { 
            
         }
      }
      // The loaders run in dependency order, and each returns at once when its data is present.
      // Sprite sets load before their images are linked, game sprites before the bomb copies made
      // from sprites[0], and sprite sets and keyBuffer before the player and trail data.
      loadSprites();

      game.setProgress(800);
      loadSpriteImages();
      game.setProgress(850);
      linkSpriteImages2();
      game.setProgress(900);
      loadBackgrounds();
      loadAllResources();
      createEffectSprites();
      
      game.setProgress(950);
      loadPlayer();
      initAnimCache();
      loadSpecialImages();
   }
   
   /**
    * Reads the stage body and builds the empty board from it. The buffer-sizing placeUnit must run
    * before any cell array is written.
    */
   private void readStageData(
           DataInputStream input) throws Exception
   {
      // Header: width, height, tile size, background pattern index, event count (short), object
      // count (short), item count, then the soft-block sprite set and sequence, three stage header
      // bytes and five trail bytes.
      mapWidth = input.readByte();
      mapHeight = input.readByte();
      panelHeight = input.readByte();
      panelX = input.readByte();
      
      short eventCount = input.readShort();
      short blockCount = input.readShort();  
      byte typesCount = input.readByte();
      panelY = input.readByte();
      panelWidth = input.readByte();
      
      stageHeader[0] = input.readByte();
      stageHeader[1] = input.readByte();
      stageHeader[2] = input.readByte();
      
      keyBuffer[0] = input.readByte();
      keyBuffer[3] = input.readByte();
      keyBuffer[1] = input.readByte();
      keyBuffer[2] = input.readByte();
      keyBuffer[4] = input.readByte();
      
      game.setProgress(450);
      
      // Initialize tile size and field size.
      tilePixels = panelHeight;
      halfTile = tilePixels >> 1;
      
      tileWidth = tilePixels;
      tileHeight = tilePixels;
      
      // A touch counts within two thirds of a tile: 10 pixels for a 16-pixel tile.
      touchRangeX = (tileWidth * 2) / 3;
      touchRangeY = (tileHeight * 2) / 3;
      
      // Calls the buffer-sizing overload of placeUnit, which allocates or zeroes the arrays filled
      // below.
      placeUnit(mapWidth, mapHeight, panelHeight);
      
      for (int row = 0; row < mapHeight; ++ row)
      {
         for (int col = 0; col < mapWidth; ++ col)
         {
            tileFlags[col][row] = 0;
            
            // Every cell starts with object state 3, which neither drawOverlay nor drawObjects
            // draws.
            costs[col][row] = 
                    tileBackup[col][row] = packStateId(3, 0);
            
         }
      }
      
      for (int i = 0; i < 32; ++ i)
      {
         bitTable[i] = 0;
      }
      pathQueueSize = 0;
      
      for(int i = 0; i < 32; ++ i)
          pendingEvents[i][0] = 0;
      
      clearItems();
      
      game.setProgress(500);
      
      // Events are three bytes each: type, column and row.
      for (int i = 0; i < eventCount; ++ i)
      {
         
         byte type = input.readByte();
         byte col = input.readByte();
         byte row = input.readByte();
         
         // Entries with negative coordinates are skipped.
         if (0 <= col && 0 <= row)
         {
            // Type 3 is stored as the sign bit alone.
            tileFlags[col][row] = 
                    (type == 3) ? 
               (short) -32768 : type;
         }
      }
      
      game.setProgress(550);
      
      // Objects are five bytes: state, extra and id read unsigned, then signed column and row.
      // They go into both costs and tileBackup.
      for (int i = 0; i < blockCount; ++ i)
      {
         
         int state = input.read();
         int extra = input.read();
         int id = input.read();
         byte col = input.readByte();
         byte row = input.readByte();
         
         if (0 <= col && 0 <= row)
         {              
            costs[col][row] =
                    tileBackup[col][row] =
                    
                    packObject(state, id, extra);
         }
      }      
      game.setProgress(600);
      
      for (int i = 0; i < typesCount; ++ i)
      {
         itemSlots[i] = input.readByte();
      }     
      // A zero ends the list for placeObstacles, so typesCount must stay below 32.
      itemSlots[typesCount] = 0;
   }
   
   private static int packStateId(int state, int id)
   {
      // State goes in bits 8-15 and id in bits 0-7. For example, (3, 0) gives 0x0300.
      return (state << 8) & 0xff00 | id & 0xff;
   }
   
   // Packs three bytes into one int: extra in bits 16-23, state in 8-15, id in 0-7.
   private static int packObject(int state, int id, int extra)
   {
      return ((extra << 16) & 0x00ff0000) | 
              ((state << 8) & 0xff00) | (id & 0xff);
   }
   
   private static int extractId(int object)
   {
      return object & 0x000000ff;
   }
   
   private static int extractState(int object)
   {
      return (object >> 8) & 0x000000ff;
   }
   
   private static int extractExtra(int object)
   {
      return (object >> 16) & 0x000000ff;
   }
   
   /**
    * Reads /_player.bin once: byte 0 picks the player sprite set, and the bytes at pose indices
    * give the sequences paintEntry starts. Each of the four players gets its own copy so they
    * animate separately, and entryAnims starts at -1 so the first paint starts a sequence.
    */
   private void loadPlayer()
   {
      if (null != frameMap)
      {
         return;
      }
      try
      {    	  
         frameMap = readResourceBytes("/_player.bin");
         
         byte spriteIndex = frameMap[0];
         
         playerSprites = new SpriteAnimation[4];
         
         playerSprites[0] = sprites2[spriteIndex].copy();
         
         playerSprites[1] = sprites2[spriteIndex].copy();
         
         playerSprites[2] = sprites2[spriteIndex].copy();
         
         playerSprites[3] = sprites2[spriteIndex].copy();
         
         entryAnims = new int[4];
         
         int i = 0;
         do
         {
            entryAnims[i] = -1;
         }
         while ((++i) < 4);
      }
      catch (Exception e)
      {
      }
   }
   
   /**
    * Reads /_sprite.bin once: a count, then each sprite set after 4 skipped bytes. Images are
    * attached later by linkSpriteImages2.
    */
   private void loadSprites()
   {
      if (null != sprites2)
      {
         return;
      }
      DataInputStream input = null;
      try
      {
         input = 
                 new DataInputStream(getClass().
                 getResourceAsStream("/_sprite.bin"));
         
         int count = input.readInt();
         
         if (0 < count)
         {
            sprites2 = new SpriteAnimation[count];
                     
            for (int i = 0; i < count; ++i)
            {
               input.skip(4);
               
               sprites2[i] = new SpriteAnimation(input);
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            if (null != input)
            {
               input.close();
               input = null;
            }
         }
         catch (Exception e)
         {
         }
      }
   } 
   
   /**
    * Gives each set the next spriteCount() images of panelImages, in order, so the pack must hold
    * at least their total. It runs on every loadStage.
    */
   private void linkSpriteImages2()
   {
      int k = 0;
      
      if (null == sprites2)
      {
         return;
      }
      for (int i = 0; i < sprites2.length; ++ i)
      {
         Image[] images = new Image[sprites2[i].spriteCount()];
         
         for (int j = 0; j < sprites2[i].spriteCount(); ++ j)
         {
            images[j] = panelImages[k++];
         }
         
         sprites2[i].images = images;
      }
   }
   
   /**
    * Makes one copy of sprites[0] per bomb slot, once, so each bomb animates on its own.
    */
   private void createEffectSprites()
   {
      if (null != bombSprites)
      {
         return;
      }
      
      bombSprites = new SpriteAnimation[16];
      
      for (int i = 0; i < bombSprites.length; ++ i)
      {
         bombSprites[i] = sprites[0].copy();
      }
      
   }
   
   /**
    * Loads background tiles for the tile map. 
    * 
    */
   private void loadBackgrounds()
   {
      if (null != bgTiles)
      {
         return;
      }
      DataInputStream input = null;
      
      try
      {
         
         input = 
                 new DataInputStream(getClass().
                 getResourceAsStream("/_bg.bin"));   
         // After the count, cells * 4 bytes are skipped. Each pattern is then width, height, part
         // count and three bytes per part: image index, x and y within the pattern.
         input.readInt();
         
         
         byte cells = input.readByte();
         
         input.skip(cells * 4);
         
         if (null == bgTiles)         
         {
            bgTiles = new byte[cells][];
            
            for (int i = 0; i < cells; ++ i)
            {
               
               byte patternWidth = input.readByte();
               byte patternHeight = input.readByte();
               byte partCount = input.readByte();
               
               bgTiles[i] = 
                       new byte[3 + 3 * partCount];
               
               bgTiles[i][0] = patternWidth;
               bgTiles[i][1] = patternHeight;
               bgTiles[i][2] = partCount;
               
               for (int j = 0; j < partCount * 3; j += 3)
               {
                  bgTiles[i][3 + j] = input.readByte();
                  bgTiles[i][4 + j] = input.readByte();
                  bgTiles[i][5 + j] = input.readByte();
               }
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            if (null != input)
            {
               input.close();
               input = null;
            }
         }
         catch (Exception e)
         {
         }
      }
   }
   
   /**
    * Loads the enemy data.
    */
   private void loadEnemies()
   {
      if (null != animTable)
      {
         return;
      }
      // A failed read leaves animTable null, and the next stage tries again.
      try
      {
         animTable = readResourceBytes("/_enemy.bin");   
      }
      catch (Exception e)
      {
      }
   }
   
   /**
    * Returns at once when panelImages is set, which loadImagePacks normally does first through
    * setupStage's preloadStage.
    */
   private void loadSpriteImages()
   {
      if (null != panelImages)
      {
         return;
      }
      DataInputStream input = null;
      
      try
      {
         int imageCount = 0;
         
         input = openPack("/_sprite.pak");
         
         // openPack leaves the pack's image count in packImageCount, which is read right after the
         // call.
         imageCount = packImageCount;
         if (0 < imageCount)
         {
            panelImages = new Image[imageCount];
            
            for (int i = 0; i < imageCount; ++ i)
            {
               panelImages[i] = readImage(input);
            }
         }
         closeQuietly(input);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            closeQuietly(input);
         }
         catch (Exception e)
         {
         }
      }
   }
   
   /**
    * Loads the skin, sprite, item and background image packs.
    */
   private void loadImagePacks()
   {
      
      // Guarded by buttonImages alone; it also loads /_sprite.pak into panelImages.
      if (null != buttonImages)
      {
         return;
      }
      DataInputStream input = null;
      
      try
      {
         int imageCount = 0;
         
         input = openPack("/_skin.pak");
         
         imageCount = packImageCount;
         if (0 < imageCount)
         {
            buttonImages = new Image[imageCount];
            
            for (int i = 0; i < imageCount; ++ i)
            {
               buttonImages[i] = readImage(input);
            }
         }
         closeQuietly(input);
         
         input = openPack("/_sprite.pak");
         
         imageCount = packImageCount;
         if (0 < imageCount)
         {
            panelImages = new Image[imageCount];
            
            for (int i = 0; i < imageCount; ++ i)
            {
               panelImages[i] = readImage(input);
            }
         }
         closeQuietly(input);
         
         // Load item images.
         input = openPack("/_item.pak");
         
         imageCount = packImageCount;
         if (0 < imageCount)
         {
            
            itemImages = new Image[imageCount];
            
            for(int i = 0; i < imageCount; ++i)
            {
               itemImages[i] = readImage(input);
            }
         }
         closeQuietly(input);
         
         input = openPack("/_bg.pak");
         
         imageCount = packImageCount;
         if (0 < imageCount)
         {
            bgImages = new Image[imageCount];
            
            for (int i = 0; i < imageCount; ++ i)
            {
               bgImages[i] = readImage(input);
            }
         }
         closeQuietly(input);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            closeQuietly(input);
         }
         catch (Exception e)
         {
         }
      }
   }
   
   private DataInputStream openPack(String path) throws Exception
   {
      DataInputStream input = null;
      
      // Reset first so that a failed open leaves the count at 0. packImageCount is shared by every
      // pack load.
      packImageCount = 0;
      
      input = 
              new DataInputStream(getClass().
              getResourceAsStream(path));
      packImageCount = input.readInt();
      
      return input;
   }
   
   /**
    * Each image is an int length followed by that many bytes. A length of 0 or less yields null,
    * which drawImageIfPresent skips.
    */
   private static Image readImage(DataInputStream input) throws Exception
   {
      
      int length;
      Image image = null;
      
      if (0 < (length = input.readInt()))
      {
         byte[] bytes = new byte[length];
         
         input.readFully(bytes);
         
         image = Image.createImage(bytes, 0, bytes.length);
         bytes = null;
      }
      return image;
   }
   
   /**
    * Clearing input here changes only the local copy, so callers may close the same stream again
    * in finally.
    */
   private static void closeQuietly(DataInputStream input) throws Exception
   {
      if (null != input)
      {
         input.close();         
         input = null;
      }
   }
   
   /**
    * Draws a single background cell.
    * 
    * @param g The graphics context.
    * @param posX The X position to draw at.
    * @param posY The Y position to draw at.
    */
   private void drawBackground(Graphics g, int posX, int posY)
   {
      try
      {
         // An out-of-range panelX draws a plain white cell, one pixel smaller than a tile,
         // instead of the pattern.
         if (bgTiles.length <= panelX)
         {
            g.setColor(0x00ffffff);
            g.fillRect(
                    posX,
                    posY, 
                    panelHeight - 1, 
                    panelHeight - 1
                    );
         }
         else
         {
            byte tileW = bgTiles[panelX][0];
            byte tileH = bgTiles[panelX][1];
            
            byte partCount = bgTiles[panelX][2];
            
            
            // The pattern repeats every tileW by tileH pixels of map space, and patternX is the
            // left edge of the repeat that holds the cell. With tileW 32, cameraX 10 and posX 6:
            // (16 / 32) * 32 - 10 = -10.
            int patternX = 
                    (posX + cameraX) / tileW * tileW - 
                    cameraX;
            
            int patternY =
                    (posY + cameraY) / tileH * tileH - 
                    cameraY;
            
            // The current clip is saved here and restored by restoreClip after the loop. Each
            // intersectClip narrows it against the saved rectangle, not the previous narrowing.
            saveClip(g);
            
            for (int i = 0; i < partCount * 3; i += 3)
            {
               
               byte index = bgTiles[panelX][i + 3];
               
               int drawX = patternX + bgTiles[panelX][i + 4];
               int drawY = patternY + bgTiles[panelX][i + 5];
               
               if(intersectClip(g, posX, posY, tilePixels, tilePixels))
               {
                  drawImageIfPresent(
                       g, bgImages[index], drawX, drawY, Graphics.TOP
                  | Graphics.LEFT);
                  
               }
            }

            restoreClip(g);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Draws the given image at the given position, making sure it's 
    * not <code>null</code>.
    * 
    * @param g The graphics context.
    * @param img The image to draw.
    * @param posX The X position to draw at.
    * @param posY The Y position to draw at.
    * @param align The alignment to use.
    */
   private static void drawImageIfPresent(
           Graphics g, Image img, int posX, int posY, int align)
   {
      if (null != img)
      {
         g.drawImage(img, posX, posY, align);
      }
   }
   
   /**
    * Draws entry index of the array at its top left corner, when the array has that entry and
    * the entry is not <code>null</code>.
    */
   private static void drawImageIfPresent(
           Graphics g, Image[] imgs, int index, int posX, int posY)
   {
      if (null != imgs && 0 <= index && index < imgs.length)
      {
         drawImageIfPresent(g, imgs[index], posX, posY, Graphics.TOP | Graphics.LEFT);
      }
   }
   
   /**
    * Draws animated map objects: cells whose object state is 1 and whose id is not 255, using
    * sprite set extra and sequence id.
    */
   private void drawOverlay(Graphics g)
   {
      try
      {
         if(null == costs)
         {
            return;
         }    
         for (int i = 0; i < viewRows; ++ i)
         {
            for (int j = 0; j <= viewCols; ++ j)
            {
               if (1 == extractState(costs[j][i]) 
                && extractId(costs[j][i]) != 255)
               {
                  drawSprite(g, (j * tilePixels) - cameraX + offsetX, 
                          (i * tilePixels) - cameraY + offsetY, 
                          extractExtra(costs[j][i]), extractId(costs[j][i]));
               }
            } 
         } 
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   } 
   
   /**
    * The cell comes from animFrameCount, so all objects with the same sequence animate in step.
    */
   private void drawSprite(
           Graphics g, int x, int y, int spriteIndex, int seq)
   {
      if(null == sprites2)
      {
         return;
      }
      
      int currentFrame = sprites2[spriteIndex].frameIndex(seq, animFrameCount);
      sprites2[spriteIndex].paintCell(g, seq, currentFrame, x, y);   
   }
   
   // Saved clip rectangle.
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   
   // Saves the current clip rectangle.
   private static void saveClip(Graphics g)
   {
      
      savedClipX = g.getClipX();
      savedClipY = g.getClipY();
      savedClipWidth = g.getClipWidth();
      savedClipHeight = g.getClipHeight();
   }
   
   // Restores the saved clip rectangle.
   private static void restoreClip(Graphics g)
   {
      g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
   }
   
   /**
    * Returns false and leaves the clip alone when the cell and the saved clip do not meet.
    * Touching edges give a zero-size clip and true.
    */
   private static boolean intersectClip(Graphics g, 
           int x, int y, int width, int height)
   {
      final int x0 = Math.max(x, savedClipX);
      final int y0 = Math.max(y, savedClipY);
      final int x1 = Math.min(x + width, savedClipX + savedClipWidth);
      final int y1 = Math.min(y + height, savedClipY + savedClipHeight);
      
      final int w = x1 - x0;
      final int h = y1 - y0;
      
      if ((0 <= w) && (0 <= h))
      {
         g.setClip(x0, y0, w, h);
         return true;
      } 
      return false;
   }
   
   
   /**
    * Cell count of the soft-block sequence, where a burning block's countdown starts. Without
    * sprite sets it is 1.
    */
   private int getPlayerFrameCount()
   {
      if(null == sprites2)
         return 1;
      return sprites2[panelY].cellCount(panelWidth);
   }
   
   /**
    * Draws cell frm of the soft-block sequence: cell 0 is a standing block and later cells show it
    * burning.
    */
   private void drawPlayer(Graphics g, int frm, int x, int y)
   {
      try
      {   
         
         if(null == sprites2)
            return;
         sprites2[panelY].paintCell(
                 g, 
                 panelWidth, frm, x, y);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Reads an int length and that many bytes. Any failure returns null.
    */
   private byte[] readResourceBytes(String url)
   {
      DataInputStream input = null;
      byte[] bytes = null;
      
      try
      {
         input = new DataInputStream(getClass().
                 getResourceAsStream(url));
         
         final int length = input.readInt();
         
         bytes = new byte[length];
         input.readFully(bytes);
      }
      catch (Exception e)
      {
         return null;
      }
      finally
      {
         try
         {
            input.close();
         }
         catch (Exception e1)
         {
         }
      }
      
      return bytes;
   }
   
   private void initAnimCache()
   {
      // A negative keyBuffer[0] leaves the cache unallocated.
      if (null != spriteFrames || null == keyBuffer || null == sprites2 || 0 > keyBuffer[0])
      {
         return;
      }
      // 64 trail slots of six ints for each of the four players.
      spriteFrames = new int[4][64][6];
      
   }
   
   private void drawObjects(Graphics g)
   {
      final int cellX = cameraX / tileWidth;
      final int cellY = cameraY / tileHeight;
      
      final int pixelOffsetX = cameraX % tileWidth;
      final int pixelOffsetY = cameraY % tileHeight;
      
      int drawX;
      int drawY;
      
      for (int i = 0; i < viewRows; ++ i)
      {
         for (int j = 0; j <= viewCols; ++ j)
         {
            drawX = j * tileWidth - pixelOffsetX;
            drawY = i * tileHeight - pixelOffsetY;
            
            if ((-tileWidth <= drawX && 
                    drawX < viewWidth) 
                    &&
                    (-tileHeight <= drawY && 
                    drawY < viewHeight))
            {  
               int tx = j + cellX;
               int ty = i + cellY;
               
               int id;
               
               // Cells with object state 2, the soft blocks, are drawn with cell 0 of the block
               // sequence. tx and ty add the camera's tile offset and are checked against the
               // array bounds.
               if(tx >= 0 && tx < cellCols && ty >= 0 && ty < cellRows &&
                (id = 
                        extractId(costs[tx][ty])) != -1 &&
                        2 == 
                        extractState(costs[tx][ty])
                        )
               {
                  drawPlayer(
                          g, 
                          0, 
                          offsetX + drawX, offsetY + drawY);
               }
            }
         }
      }
   }

    private void paintAnimation(Graphics g, int x, int y, int direction, int unit) {
        // Each slot is a trail entry of six ints: x, y, 1 + direction (0 means empty), current cell,
        // ticks spent in that cell, and a 0/1 toggle. When the position moves, every slot shifts
        // down one and the oldest is dropped, so slot 0 always holds the newest step.
        int trail[][] = spriteFrames[unit];
        if(trail[0][0] != x || trail[0][1] != y) {
            for(int i = trail.length - 1; 0  < i; i--) {
                System.arraycopy(trail[i - 1], 0, trail[i], 0, trail[i].length);
            }
            trail[0][0] = x;
            trail[0][1] = y;
            trail[0][2] = 1 + direction;
            trail[0][3] = 0;
            trail[0][4] = 0;
            // The toggle flips on each new position so that alternate steps are drawn offset. For
            // directions 0 and 2 a toggle of 1 gives y + 13 + 4 = y + 17. For directions 1 and 3 it gives x
            // + 4 + 6 = x + 10.
            trail[0][5] = 0 == trail[0][5] ? 1 : 0;
        }

        // Slots are drawn oldest first. Each shows its current cell of sequence keyBuffer[1 +
        // direction] in set keyBuffer[0] and advances after cellDuration ticks. After the last
        // cell the slot empties and moves to the current point.
        for(int i = trail.length - 1; 0 <= i; i--) {
            if(trail[i][2] != 0) {
                int stepX = trail[i][0];
                int stepY       =      trail[i][1];

                switch(trail[i][2] - 1) {

                case 0:
                case 2:
                    stepY     = stepY + 13 + trail[i][5] * 4;

                    break;

                case 1:
                case 3:
                    stepX    = stepX + 4 + trail[i][5] * 6; 
                    stepY    = stepY + 13;

                    break;
                }
                        try {
                                sprites2[keyBuffer[0]].paintCell(g, keyBuffer[trail[i][2]], trail[i][3], stepX + offsetX, stepY);

                                if(sprites2[keyBuffer[0]].cellDuration(keyBuffer[trail[i][2]], trail[i][3]) <= trail[i][4]) {
                                        trail[i][4] = 0;
                                        trail[i][3]++;
                                        if(sprites2[keyBuffer[0]].cellCount(keyBuffer[trail[i][2]]) <= trail[i][3]) {
                                                trail[i][3] = 0;
                                                trail[i][2] = 0;
                                                trail[i][0] = x;
                                                trail[i][1] = y;
                                        }
                                }
                                else {
                                        trail[i][4]++;
                                }
                        }
                        catch(Exception e) {
                        }
                }
        }
    }

    private void paintIcon(Graphics graphics, int pose, int x, int y){
        if(null == sprites2) 
            return;
        // animTable holds 14-byte records, one per selection. Byte 0 is the sprite set and bytes
        // 1..4 are the cells for poses 0..3, so selection 2 reads its set at 28 and the
        // pose 1 cell at 30. Any other pose uses cell 0.
        byte type = animTable[stageHeader[0] * 14 + 0];
        byte cell = 0;

        switch(pose) {

        case 0:
            cell  = animTable[stageHeader[0] * 14 + 1];

            break;

        case 1:
            cell = animTable[stageHeader[0] * 14 + 2];

            break;

        case 2:
            cell = animTable[stageHeader[0] * 14 + 3];

            break;

        case 3:
            cell = animTable[stageHeader[0] * 14 + 4];

            break;
        }

        if(null != sprites2[type]) 
            sprites2[type].paintCell(graphics, cell, animFrameCount, x, y - 3);
    }

        private void updateBoss(int slot) {
        int  timers[]  =  {12, 12, 10, 8, 5};
        int  chance[][] = {{100, 0, 0}, {70, 30, 0}, {50, 30, 20}, {20, 20, 60}, {10, 20, 70}};
        // levelRow is round / 10, 0 to 4 for rounds below 50, and picks the attack odds.
        int      levelRow = round / 10;
        int  actor[]  =  actors[slot];
        int x        = actor[3];
        int  y  =  actor[4];
        int           dir                  =      actor[11];
        int           stepSize   =     actor[13];

        // actor[1] holds the state, actor[15] the steps left in it
        switch(actor[1]) {
        // State 1 starts a walk of tileSize steps in a random direction.
        case 1:
            actor[15] = tileSize;
            actor[11] = Math.abs(random.nextInt()) % 4;
            actor[1] = 2;
            extraSprites[0].start(bossAnimBase + 0, true);
            break;

        case 2:
            if(0 < actor[15]) {
                            boolean   canMove = true;
                            switch(dir) {
                            case 0:
                                    // The actor keeps 48 pixels away from every map edge. A
                                    // blocked step does not move it; it picks a new random
                                    // direction and restarts the tileSize-step walk.
                                    if(x > mapWidth * tileWidth - 48) 
                                            canMove = false;
                                    break;
                            case 1:
                                    if(y < 48) 
                                            canMove = false;
                                    break;
                            case 2:
                                    if(x < 48) 
                                            canMove = false;
                                    break;
                            case 3:
                                    if(y > mapHeight * tileHeight - 48) 
                                            canMove = false;
                                    break;
                            }

                            if(!canMove) {
                                    actor[15] = tileSize;
                                    actor[11] = Math.abs(random.nextInt()) % 4;
                                    actor[1] = 2;
                                    break;
                            }
                actor[15]--;
                // actor[13] is the distance moved per step, along the unit vector in directions.
                actor[3] += directions[dir][0] * stepSize;
                actor[4] += directions[dir][1] * stepSize;
                actor[12]++;
            }
            else {
                // After a walk, an attack (state 9) comes with a chance of 1 in timers[levelRow]:
                // 1 in 12 in the first group of rounds, 1 in 5 in the last.
                if(0 == nextRandomBelow(timers[levelRow])) {
                    actor[1]  = 9;
                    actor[12]     = 0;
                    actor[14]     = 0;
                }
                else 
                {
                    actor[15] = tileSize;
                    actor[11] = Math.abs(random.nextInt()) % 4;
                    actor[1] = 2;
                }
            }
            break;

        case 3:
            actor[15] = tileSize;
            actor[11] = Math.abs(random.nextInt()) % 4;
            actor[1] = 2;
            break;

        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
            {
                // The thresholds are cumulative. With row 2, roll <= 50 gives the straight four-way
                // burst, roll <= 80 the diagonal burst, and anything higher a spawn.
                int        roll     = nextRandomBelow(100);
                if(roll <= chance[levelRow][0]) {
                    spawnBurst(x, y, 1);
                }
                else if(roll <= chance[levelRow][0] + chance[levelRow][1]) {
                    spawnBurst(x, y, 0);
                }
                else {
                    spawnEnemyAt(x, y);
                }
            }

            actor[15] = tileSize;
            actor[11] = Math.abs(random.nextInt()) % 4;
            actor[1] = 2;
            break;

        // Hit state 8 waits [15] updates, then loses a hit point. At 0 the boss plays its death
        // animation for 20 updates (13) and is removed; otherwise it recovers through state 3 and
        // blinks for 5 * tileSize updates.
        case 8:
            if(actor[15] > 0) {
                actor[15]--;
            }
            else if(--actor[16] <= 0) {
                actor[1] = 13;
                actor[15] = 20;
            
                actor[12]     = 0;

                extraSprites[0].start(bossAnimBase + 2, false);

            }
            else {
                actor[1]  = 3;
                actor[15]  = 5;
                actor[12]      = 0;
                // actor[17] drives the blink in drawBoss, which draws the effect only when the
                // value is even.
                actor[17]  = 5 * tileSize;
                extraSprites[0].start(bossAnimBase + 1, false);
                extraSprites[0].queueNext(bossAnimBase + 0, true);
            }
            break;

        case 13:
            if(actor[15] > 0) {
                actor[15]--;
            }
            else {
                actor[1] = 0;
            }
            break;
        }
    }

    private void spawnEnemyAt(int x, int y) {
        // i walks the 2x2 block of cells covering the position: (c,r), (c+1,r), (c,r+1),
        // (c+1,r+1). The first cell whose tileFlags entry is 0 takes the first free actor slot, so at
        // most one actor appears per call. If all 32 slots are busy, nothing spawns. panelHeight
        // must not be 0.
        for(int i = 0; i < 4; i++) {
                int column = x / panelHeight + i % 2;
                int row     =     y / panelHeight + i / 2;
                if(column < tileFlags.length && row < tileFlags[column].length && 0 == tileFlags[column][row]) {
            for(int j = 0; j < 32; j++) {
                if(actors[j][1] == 0) {
                    int    actorType           =      stageByte(0);
                    // killPoints is the third tile byte taken unsigned and times 100, so a byte of
                    // 3 gives 300.
                    killPoints  = (stageByte(2) & 0xFF) * 100;
                    initActor(j, actorType, column, row);
                    return;
                }
            }
                }
        }
    }

    private void spawnBurst(int x, int y, int type) {
        for(int i = 0; i < 4; i++) {
        int []        piece   =        allocEntry();
        if(null == piece) 
            return;
        piece[0] = 1;
            piece[5] = 0;
        // Type 0 sends the four pieces diagonally at 8 pixels per axis: up-right, up-left,
        // down-right and down-left. When the effect table is full, fewer than four are sent.
        if(type == 0) {
            piece[3] = directions[(i * 2) & 3][0] * 8;
            piece[4] = directions[1 + (i & 2)][1] * 8;
        }
        else {
            // Type 1 uses the directions rows in order: right, up, left and down, at 8 pixels per
            // step.
            piece[3] = directions[i][0] * 8;
            piece[4] = directions[i][1] * 8;
        }
        piece[1] = x;
        piece[2] = y;
        }
    }

    /**
     * Particles are drawn under the boss. The boss blinks on odd values of [17], and its sprite
     * advances on each draw.
     */
    private void drawBoss(Graphics g, int[] boss) {
        for(int i = 0; i < 8; i++){
            drawParticle(g,i);
        }

        int x = offsetX + boss[3];
        int y = offsetY + boss[4];

        if(0 == boss[17] % 2) {
            extraSprites[0].paint(g, x, y);
        }

        extraSprites[0].tick();
    }

    private void paintEntry(Graphics g, int unit, int type, int state, int direction, int x, int        y) {
        try {
            if(null == frameMap || null == sprites2) 
                return;

            int idx = 6;
            // Direction matters only when state is 1. An unlisted state value returns without
            // drawing anything.
            switch(state) {

            case 1:
                switch(direction) {

                case 0:
                    idx    = 2;
                    break;

                case 1:
                    idx = 3;
                    break;

                case 2:
                    idx = 1;
                            break;
                case 3:
                    idx     = 4;
                    break;

                default:
                    break;
                }
        break;

            case 2:
                    idx   = 6;
                    break;

            case 3:
                    idx    = 5;
                    break;

            case 5:
                    idx    = 8;
                    break;

            case 6:
                idx = 9;
                    break;

            default:
                    return;
            }

            if(idleAnimOn && 0 == unit) {
                idx     = idleAnim;
            }

            // A new pose restarts the animation. Poses 5 and 6 play once; the rest loop.
            if(entryAnims[unit] != idx) {
                entryAnims[unit] = idx;
                boolean repeat = true;
                if(6 == idx   || 5 ==  idx){
                    repeat = false;
                }
                playerSprites[unit].start(frameMap[idx], repeat);
        }

            // Image 0 of the sprite is replaced with the skin frames for type.
            playerSprites[unit].setImage(0, game.spriteFrames[type]);
            playerSprites[unit].paint(g, x - 1, y - 19);
        // The animation advances only while the idle animation plays, while a direction bit is
        // held (87070 covers all eight), or while a pose that plays by itself is shown.
        if((idleAnimOn && 0 == unit) || hasBitSet(actorPending[unit], 87070) ||
        6 == idx   ||  5    == idx ||     8 == idx || 9 ==  idx) {
        playerSprites[unit].tick();
        }
        }
        catch(Exception e) {
        }
    }

    public final void openPauseMenu() {
        if(canAdvance) {
            return;
            }
        // While progress is shown, or while phase is 6, 7 or 10, starting is refused, but the
        // sound is still stopped.
        if(game.progressVisible || 6 == phase || 7 == phase || 10 == phase) {
            soundPlayer.release();
            soundPlayer.halt();
            return;
        }

        // Opening the pause menu closes the item menu, puts the cursor on the first option and
        // silences sound.
        active = false;
        canAdvance = true;
        pauseCursor = 0;
        game.preparePauseOptions();
        soundPlayer.release();
        soundPlayer.halt();
        setSoftKeyLabels(0, 1);
    }

    private boolean handleInput() {
        int leftLabel = -1;
        // Returns false when the pause menu is closed, after opening it on 524288, and true
        // otherwise, so updateState ends the frame.
        if(!canAdvance) {
            
            if(isKeyPressed(524288)) {
                openPauseMenu();
            }
            
            return false;
            }
        // On the help pages, select on the final notice saves and closes the board. Before that,
        // 524288 goes back to the menu, select closes or moves on, and the up (1028) and down
        // (65552) bits page through the text.
        if(dirty) {
            if(savedNoticeShown) {
                if(isKeyPressed(270368)) {
                    savedNoticeShown = false;
                    dirty = false;
                    storeProgress();
                    closeBoard();
                }
            }
            else {
                
                if(isKeyPressed(524288)) {
                    
                    dirty = false;
                }
                
                else if(isKeyPressed(270368)) {
                    
                    if(!game.moveHelpPage(6, false, false)) {
                        
                        if(holdFlag) {
                            
                            setSoftKeyLabels(0, -1);
                            game.prepareHelpPage(15);
                            savedNoticeShown = true;
                                    }
                        
                        else {
                            closeBoard();
                            dirty = false;
                        }
                    }
                }
                
                else if(isKeyPressed(1028)) {
                    if(!game.moveHelpPage(6, false, false)) {
                        if(holdFlag) {
                            game.moveHelpPage(6, true, false);
                            }
                        
                        else {
                            holdFlag = true;
                        }
                    }
                    else {
                        game.moveHelpPage(6, true, false);
                        holdFlag = true;
                    }
                    leftLabel = game.moveHelpPage(6, false, false)?-1:0;
                    setSoftKeyLabels(leftLabel, 1);
                    }
                else if(isKeyPressed(65552)) {
                    holdFlag = true;
                    if(!game.moveHelpPage(6, false, false)) {
                        if(holdFlag) {
                            holdFlag    = false;
                            }
                    }
                    else {
                        game.moveHelpPage(6, false, true);
                    }
                    leftLabel = game.moveHelpPage(6, false, false)?-1:0;
                    setSoftKeyLabels(leftLabel, 1);
                    }
        }
        }
        else {
            if(isKeyPressed(524288)) {
                leftLabel = hasRemoteBomb()?11:-1;
                if(isStoryMode()) {
                    leftLabel = game.itemStockOn ? 4 : hasRemoteBomb()? 11 : -1;
            }
                setSoftKeyLabels(leftLabel, 3);
                canAdvance = false;
                resumeMusic();
    }
            else if(isKeyPressed(270368)) {
                // pauseCursor is the cursor into PAUSE_OPTIONS rather than points. It wraps at both ends, so
                // with five options, moving back from 0 lands on 4.
                int   option  = PAUSE_OPTIONS[pauseCursor];
                // Options: 1 vibration, 2 volume, 3 sound mode, 5 resume, 6 leave. Leaving in
                // story mode from round 1 on shows the help pages first, which end in saving.
                switch(option) {

                case 1:
                    game.sliderSprites[1].start(game.vibrationOn ? 1 : 0, false);
                    game.vibrationOn = !game.vibrationOn;

                break;

                // Select on volume steps it up to 5, and from 5 it wraps to 0. The player gets
                // volume * 20, and music switches off at 0.
                case 2:
                    if(5 <= game.volume) {
                        if(0 < game.volume) {
                            game.sliderSprites[0].start(20, false);
                            }
                        game.volume = 0;
                        }
                else {
                    if(game.volume < 5) {
                        game.sliderSprites[0].start(4 + game.volume * 2, false);
                        }
                    game.volume = Math.min(5, game.volume + 1);
                    }

                soundPlayer.setVolume(game.volume * 20);

                if(game.volume <= 0) {
                    game.musicOn = false;
                    soundPlayer.setEnabled(game.musicOn);
                }
                else {
                    game.musicOn = true;
                    soundPlayer.setEnabled(game.musicOn);
                }
                break;

                case 3:
                    game.soundMode = 1 == game.soundMode ? 2 : 1;

                break;

        case 5:
            leftLabel = hasRemoteBomb()?11:-1;
            if(isStoryMode()) {
                leftLabel = game.itemStockOn ? 4 : hasRemoteBomb() ? 11 : -1;
            }
            setSoftKeyLabels(leftLabel, 3);
            canAdvance = false;
            resumeMusic();

            break;

        case 6:
            // The help pages open only when gameMode is 0 and round is at least 1; otherwise the
            // menu closes.
            if(0 == gameMode && 1 <= round) {
                dirty = true;
                holdFlag    = false;
                game.prepareHelpPage(6);
                leftLabel = (game.moveHelpPage(6, false, false)?-1:0);
                setSoftKeyLabels(leftLabel, 1);
            }
            else {
                closeBoard();
            }

            break;
        }
            }
            else if(isKeyPressed(1028)) {
                // Up and down move the cursor with wrap. The left soft key shows 7 on adjustable
                // options and 0 on the others.
                pauseCursor--;
                if(pauseCursor < 0) {
                pauseCursor = PAUSE_OPTIONS.length - 1;
            }
                leftLabel = -1;
                switch(PAUSE_OPTIONS[pauseCursor]) {

                case 1:
                    leftLabel = 7;

                    break;

                case 2:
                    leftLabel = 7;

                    break;

                case 3:
                    leftLabel = 7;

                    break;

                case 5:
                    leftLabel = 0;

                    break;
                    
                case 6:
                    leftLabel = 0;

                    break;
                }

                // Options with no cursor animation return without calling setSoftKeyLabels.
                if(-1 == leftLabel) 
                    return true;

                setSoftKeyLabels(leftLabel, 1);
            }
            else if(isKeyPressed(65552)) {
                pauseCursor++;
                if(PAUSE_OPTIONS.length <= pauseCursor) {
                pauseCursor = 0;
                }
                leftLabel    = -1;
                switch(PAUSE_OPTIONS[pauseCursor]) {

                case 1:
                    leftLabel = 7;

                    break;

                case 2:
                    leftLabel = 7;

                    break;

                case 3:
                    leftLabel = 7;

                    break;

                case 5:
                    leftLabel = 0;

                    break;
                    
                case 6:
                    leftLabel = 0;

                    break;
                }

                if(-1 == leftLabel) 
                    return true;

                setSoftKeyLabels(leftLabel, 1);
            }
            else if(isKeyPressed(4098)) {
                // Left (4098) lowers or toggles the option under the cursor.
                switch(PAUSE_OPTIONS[pauseCursor]) {
                case 1:
                    game.sliderSprites[1].start(game.vibrationOn ? 1 : 0, false);
                    game.vibrationOn = !game.vibrationOn;

                    break;

                case 2:
                if(0 < game.volume) {
                    game.sliderSprites[0].start(5 - game.volume + 14, false);
                    }
                game.volume = Math.max(0, game.volume - 1);
                soundPlayer.setVolume(game.volume * 20);

                if(soundPlayer.volume <= 0) {
                    game.musicOn = false;
                    soundPlayer.setEnabled(game.musicOn);
                    }

                break;

                case 3:
                    game.soundMode = 1 == game.soundMode ? 2 : 1;

                    break;
                }
            }
            else if(isKeyPressed(16392)) {
                // Right (16392) raises or toggles the option; raising the volume also switches
                // music on.
                switch(PAUSE_OPTIONS[pauseCursor]) {
                case 1:
                    game.sliderSprites[1].start(game.vibrationOn ? 1 : 0, false);
                    game.vibrationOn = !game.vibrationOn;

                break;

                case 2:
                if(game.volume < 5) {
                    game.sliderSprites[0].start(4 + game.volume * 2, false);
                }

                game.volume = Math.min(5, game.volume + 1);

                soundPlayer.setVolume(game.volume * 20);
                game.musicOn = true;
                soundPlayer.setEnabled(game.musicOn);

                break;

                case 3:
                    game.soundMode = 1 == game.soundMode ? 2 : 1;

                break;
                }
            }
        }

        return true;
    }

    /**
     * Centres the list vertically, using at most the screen height less 40.
     */
    private void drawPauseMenu(Graphics graphics) {
        int y =          (screenHeight - game.getRowsHeight()) / 2;
        int maxHeight =  screenHeight - 40;
        int width =          (screenWidth - 0);
        game.drawTitledList(graphics, pauseCursor, 0, y, width, maxHeight);
    }

    /**
     * Help text is centred vertically, or starts 10 pixels down when there is more than one page.
     */
    private void drawText(Graphics g) {
        int y       =    (screenHeight - game.getHelpHeight()) / 2;
        if(1 < game.pageCount) {
            y   =        10;
            }
        int width =               screenWidth - 16;
        int maxHeight  =     screenHeight - 40;
        game.drawHelpPageBody(g, holdFlag, 8, y, width, maxHeight);
    }

    private void playSoundOnce(int index) {
        soundPlayer.playOnceSound(index);
    }

    private void loopMusic(int index) {
        // Looping plays only at difficulty 1, but the index is remembered in either case so
        // resumeMusic can loop it again later.
        if(game.soundMode == 1) {
            soundPlayer.loop(index);
            }

        musicIndex = index;
    }

    /**
     * Loops the last chosen music index again, at sound mode 1 only.
     */
    private void resumeMusic() {
        if(game.soundMode == 1) {
            soundPlayer.loop(musicIndex);
            }
    }

    private void buildLabels() {
        // gameMode 3 labels all four entries, and gameMode 2 labels only mode and
        // secondPlayer. Any other value leaves the labels as they were.
        if(3 == gameMode) {
            for(int i = 0; i < 4; i++) {
            scoreLabels[i] = new StringBuffer().append(entities[i][2]).append(" ").append(font.format(BombermanCanvas.textTables[3][10], new String[]{String.valueOf(entities[i][2])})).toString();
        }
            return;
        }

        if(2 == gameMode) {
            scoreLabels[0]=new StringBuffer().append(entities[firstPlayer][2]).append(" ").append(font.format(BombermanCanvas.textTables[3][10], new String[]{String.valueOf(entities[firstPlayer][2])})).toString();
            scoreLabels[1]=new StringBuffer().append(entities[secondPlayer][2]).append(" ").append(font.format(BombermanCanvas.textTables[3][10], new String[]{String.valueOf(entities[secondPlayer][2])})).toString();
        }
    }

    
    private void drawRoundResult(Graphics g) {
        game.drawBackground(g);
        int labelHeight   =        game.drawLabel(g, BombermanCanvas.textTables[4][24], 0, 77);
        game.drawHeaderIcon(g);
        int y   =        77 + labelHeight + 8;
        // The 142-pixel panel moves up to end 21 pixels above the bottom when there is no room.
        // With screenHeight 208 and a 20-pixel label, y 105 leaves 82, so y becomes 45.
        if(screenHeight - y - 21 < 142) {
            y   =        screenHeight - 163;
        }
        game.drawPanel(g, 0, y, screenWidth, 142);
        y +=             5;
        font.lineHeight();

        if(3 == gameMode || 2 == gameMode) {
            // The two-player game shows this phone's entity, then the other's.
            int[] rowUnits  =  3 == gameMode ? new int[] {0, 1, 2, 3} : new int[] {firstPlayer, secondPlayer};
            for(int i = 0; i < rowUnits.length; i++) {
                font.drawString(g, BombermanCanvas.textTables[3][5 + rowUnits[i]], 20, y + i * 28, 4 | 16);
        font.drawString(g, scoreLabels[i], 100, y + i * 28, 4 | 16);
            // The entry matching battleResult gets state 5, which is animation 8; the others get
            // state 6, which is animation 9.
            paintEntry(g, rowUnits[i], entities[rowUnits[i]][25], rowUnits[i] == battleResult ? 5 : 6, 0, 200, y + i * 28 + 8);
        }
            font.drawString(g, BombermanCanvas.textTables[3][21], screenWidth / 2, y + 112, 16 | 1);
            game.drawCursor(g, true, screenWidth / 2, y + 112 + 5, 8 + font.textWidth(BombermanCanvas.textTables[3][21]));
            }

        }

	private void refreshSlotLabels() {
		int i;
		if (3 == gameMode) {
			for (i = 0; i < 4; i++) {
				// Mode 3 labels all four entities. Mode 2 fills only slots 0 and 1, from entities
				// mode and secondPlayer. Other modes leave the labels unchanged.
				this.scoreLabels[i] = new StringBuffer().append(entities[i][2]).append(" ").append(this.font.format(BombermanCanvas.textTables[3][10], new String[] { String.valueOf(entities[i][2]) })).toString();
			}
			return;
		}
		if (2 == gameMode) {
			this.scoreLabels[0] = new StringBuffer().append(entities[firstPlayer][2]).append(" ").append(this.font.format(BombermanCanvas.textTables[3][10], new String[] { String.valueOf(entities[firstPlayer][2]) })).toString();
			this.scoreLabels[1] = new StringBuffer().append(entities[secondPlayer][2]).append(" ").append(this.font.format(BombermanCanvas.textTables[3][10], new String[] { String.valueOf(entities[secondPlayer][2]) })).toString();
		}
	}

	private void drawMatchResult(Graphics graphics) {
		this.game.drawBackground(graphics);
		int labelHeight = this.game.drawLabel(graphics, BombermanCanvas.textTables[4][24], 0, 77);
		this.game.drawHeaderIcon(graphics);
		int panelTop = 77 + labelHeight + 8;
		// 下方空间不足时把面板上移
		if (screenHeight - panelTop - 21 < 142) {
			panelTop = screenHeight - 163;
		}
		this.game.drawPanel(graphics, 0, panelTop, screenWidth, 142);
		int rowY = panelTop + 5;
		this.font.lineHeight();
		drawImageIfPresent(graphics, this.images[0], 200, rowY, 20);
		if (3 == gameMode || 2 == gameMode) {
			// The two-player game shows this phone's entity, then the other's.
			int[] rowUnits = 3 == gameMode ? new int[] { 0, 1, 2, 3 } : new int[] { firstPlayer, secondPlayer };
			// Every entity tied for the most wins gets the winner pose, with entities 0 to 3 all
			// counted.
			int maxScore = Math.max(Math.max(entities[0][2], entities[1][2]), Math.max(entities[2][2], entities[3][2]));
			for (int index = 0; index < rowUnits.length; index++) {
				this.font.drawString(graphics, BombermanCanvas.textTables[3][5 + rowUnits[index]], 20, rowY + (28 * index), 20);
				this.font.drawString(graphics, this.scoreLabels[index], 100, rowY + (28 * index), 20);
				paintEntry(graphics, rowUnits[index], entities[rowUnits[index]][25], (maxScore <= entities[rowUnits[index]][2]) ? 5 : 6, 0, 170, (rowY + 28 * index) + 8);
			}
			this.font.drawString(graphics, BombermanCanvas.textTables[3][22], screenWidth / 2, rowY + 112, 17);
			this.game.drawCursor(graphics, true, screenWidth / 2, (rowY + 112) + 5, 8 + this.font.textWidth(BombermanCanvas.textTables[3][22]));
		}
	}

	/**
	 * menuTop is the selected slot 0..11 and menuIndex the angle of its blinking frame. All counts
	 * go to 0.
	 */
	private void resetItemMenu() {
        menuIndex = 0;
        menuTop = 0;
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = 0;
        }
    }

	private void drawSlotMenu(Graphics graphics) {
    	int panelLeft = 10;
    	int panelRight = screenWidth - panelLeft;
    	int panelWidth = panelRight - panelLeft;
    	
    	int[] panelTypes = new int[]{2, 3, 3, 1};
    	// 每个区块的高度
    	int[] panelHeights = new int[]{10 + this.font.lineHeight(), 31, 64, 21};
    	
    	// 计算总高度
    	int totalHeight = 10;
    	for (int i = 0; i < panelHeights.length; i++) {
    		totalHeight += panelHeights[i];
    	}
    	
    	// 计算起始Y坐标实现垂直居中
    	int startY = (screenHeight - totalHeight) / 2;
    	int currentY = startY;
    	int[] panelYPositions = new int[panelHeights.length];
    	
    	// 相邻区块重叠 1 像素
    	for (int i = 0; i < panelHeights.length; i++) {
    		panelYPositions[i] = currentY;
    		currentY += panelHeights[i];
    		if (i < panelHeights.length - 1) {
    			currentY -= 1;
    		}
    	}
    	
    	for (int i = 0; i < panelHeights.length; i++) {
    		this.game.drawTiledPanel(graphics, panelLeft, panelYPositions[i], panelWidth, panelHeights[i], panelTypes[i]);
    	}
    	
    	graphics.setColor(16760324);
    	for (int i = 1; i < panelHeights.length; i++) {
    		this.game.drawCorner(graphics, panelLeft, panelYPositions[i] - 2);
    		this.game.drawCorner(graphics, (panelLeft + panelWidth) - 6, panelYPositions[i] - 2);
    	}
    	
    	String title = BombermanCanvas.textTables[4][18];
    	this.font.drawString(graphics, title, screenWidth / 2, (panelYPositions[0] + (this.font.lineHeight() / 2)) + 6, 3);
    	
    	// Slots sit in a 4-by-3 grid, x by column and y by row, and slots with -1 in slotMapA are
    	// skipped. An empty slot shows its icon from images[2]; a stocked slot shows its item
    	// image. Both show the count.
    	int[] slotX = new int[]{26, 73, 120, 167};
    	int[] slotY = new int[]{panelYPositions[1] + 8, panelYPositions[2] + 8, panelYPositions[2] + 36};
    	
    	for (int i = 0; i < slotMapA.length; i++) {
    		// 每行4个，共3行
    		if (-1 == slotMapA[i]) {
    			continue;
    		}
    		if (this.inventory[i] == 0) {
    			BombermanCanvas.drawClippedSprite(graphics, this.images[2], slotX[i % 4], slotY[i / 4], frameRects[slotMapA[i]][0], frameRects[slotMapA[i]][1], frameRects[slotMapA[i]][2], frameRects[slotMapA[i]][3]);
    		} else {
    			drawImageIfPresent(graphics, this.itemImages, slotMapC[i], slotX[i % 4], slotY[i / 4]);
    		}
    		
    		this.fontMain.drawString(graphics, new StringBuffer().append("x").append(this.inventory[i]).toString(), (slotX[i % 4] + frameRects[slotMapA[i]][2]) + 1, (slotY[i / 4] + frameRects[slotMapA[i]][3]) + 2, 36);
    	}
    	int row = this.menuTop / 4;
    	int col = this.menuTop % 4;
    	// 选中框颜色随角度在红色深浅间闪烁
    	graphics.setColor((((Constants.sineTable[this.menuIndex] + 1000) * 192) / 2000) + 63 << 16);
    	graphics.drawRect(slotX[col] - 1, slotY[row] - 1, frameRects[slotMapA[this.menuTop]][2] + 1, frameRects[slotMapA[this.menuTop]][3] + 1);
    	// The angle steps 30 degrees per draw, a blink cycle of 12 frames.
    	this.menuIndex = (this.menuIndex + 30) % 360;
    	this.fontMain.drawString(graphics, BombermanCanvas.textTables[10][this.menuTop], screenWidth / 2, panelYPositions[3], 17);
    }

	private boolean updateMenuInput() {
        // Only story mode with item stock has this menu. The return value tells updateState
        // whether the frame's input was taken.
        if (!isStoryMode() || !this.game.itemStockOn) {
            this.active = false;
            return this.active;
        }
        // Key 256 uses the last picked-up item at once, taking one from its slot when it had an
        // effect.
        if (0 <= this.selectedItem && isKeyPressed(256) && applyItem(this.firstPlayer, slotMapB[this.selectedItem])) {
            int[] slotCounts = this.inventory;
            int slot = this.selectedItem;
            slotCounts[slot] = slotCounts[slot] - 1;
            this.selectedItem = -1;
        }
        int leftLabel;
        if (this.active) {
            if (524288 != (isKeyPressed(524288) ? 524288 : 0)) {
                if (16392 == (isKeyPressed(16392) ? 16392 : 0)) {
                    // Right moves along the row and wraps to its start; landing on slot 3 gives
                    // slot 0.
                    this.menuTop = (3 == this.menuTop % 4) ? this.menuTop / 4 * 4 : this.menuTop + 1;
                    this.menuIndex = 0;
                    if (3 == this.menuTop) {
                        this.menuTop = 0;
                    }
                    refreshCursor();
                } else {
                    if (4098 == (isKeyPressed(4098) ? 4098 : 0)) {
                        // Left wraps to the row's end; landing on slot 3 gives 0, so from 0 the
                        // step lands on 3 and becomes 0.
                        this.menuTop = (0 == this.menuTop % 4) ? (this.menuTop / 4 * 4) + 3 : this.menuTop - 1;
                        this.menuIndex = 0;
                        if (3 == this.menuTop) {
                            this.menuTop = 0;
                        }
                        refreshCursor();
                    } else {
                        if (1028 == (isKeyPressed(1028) ? 1028 : 0)) {
                            // Up wraps to the bottom row, and slot 3 is replaced by 11.
                            if (0 == this.menuTop / 4) {
                                this.menuTop = 8 + this.menuTop % 4;
                            } else {
                                this.menuTop = this.menuTop - 4;
                            }
                            this.menuIndex = 0;
                            if (3 == this.menuTop) {
                                this.menuTop = 11;
                            }
                            refreshCursor();
                        } else {
                            if (65552 == (isKeyPressed(65552) ? 65552 : 0)) {
                                // Down wraps to the top row, and slot 3 is replaced by 7.
                                if (2 == this.menuTop / 4) {
                                    this.menuTop = this.menuTop % 4;
                                } else {
                                    this.menuTop = this.menuTop + 4;
                                }
                                this.menuIndex = 0;
                                if (3 == this.menuTop) {
                                    this.menuTop = 7;
                                }
                                refreshCursor();
                            } else {
                                // Select uses one item of the slot when it has stock and the item
                                // takes effect.
                                if (isKeyPressed(270368)) {
                                    if (0 < this.inventory[this.menuTop]) {
                                        if (applyItem(this.firstPlayer, slotMapB[this.menuTop])) {
                                            int[] slotCounts = this.inventory;
                                            int slot = this.menuTop;
                                            slotCounts[slot] = slotCounts[slot] - 1;
                                        }
                                        refreshCursor();
                                    }
                                }
                            }
                        }

                    }

                }

            } else {
                // Key 524288 closes the menu and restores the play labels.
                this.active = false;
                if (hasRemoteBomb()) {
                    leftLabel = 11;
                } else {
                    leftLabel = -1;
                }
                if (isStoryMode()) {
                    if (this.game.itemStockOn) {
                        leftLabel = 4;
                    } else if (hasRemoteBomb()) {
                        leftLabel = 11;
                    } else {
                        leftLabel = -1;
                    }
                }
                setSoftKeyLabels(leftLabel, 3);
            }
        } else {
            // Key 262144 opens the menu and forgets the quick-use item.
            if (262144 == (isKeyPressed(262144) ? 262144 : 0)) {
                this.active = true;
                this.selectedItem = -1;
                refreshCursor();
            }
        }
        return this.active;
    }

	/**
	 * Left label 0 only while the selected slot has stock.
	 */
	private void refreshCursor() {
		setSoftKeyLabels(0 < this.inventory[this.menuTop] ? 0 : -1, 1);
	}

	/**
	 * Story mode picks track 1, 14 or 15 at random, the four-player mode plays 5 and link play 4.
	 * Other modes play 3 on a boss stage and 1 elsewhere.
	 */
	private void pickMusic() {
        int track;
        if (gameMode == 0) {
            int randomVal = Math.abs(this.random.nextInt()) % 3;
            switch (randomVal) {
                case 0:
                   track = 1;
                    break;
                case 1:
                    track = 14;
                    break;
                case 2:
                    track = 15;
                    break;
                default:
                    track = 1;
                    break;
            }
        } else if (gameMode == 3) {

            track = 5;
        } else if (gameMode == 2) {

            track = 4;
        } else {

            track = bossStage ? 3 : 1;
        }
        loopMusic(track);
    }

	/**
	 * Every phase change resets the move counters, and nextPhase is set to -1.
	 */
	private void setPhase(int newPhase) {
        phase = newPhase;
        nextPhase = -1;
        phaseStep = 0;
        phaseFrames = 0;
        int leftLabel = -1;
        switch (newPhase) {
            case 0:
                return;
            // Entering play chooses music, shows the board and sets the soft-key labels.
            case 1:
                pickMusic();
                this.boardShown = true;
                if (hasRemoteBomb()) {
                    leftLabel = 11;
                }
                if (isStoryMode()) {
                    if (this.game.itemStockOn) {
                        leftLabel = 4;
                    } else if (hasRemoteBomb()) {
                        leftLabel = 11;
                    } else {
                        leftLabel = -1;
                    }
                }
                setSoftKeyLabels(leftLabel, 3);
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                // The result screens build their win labels once, on entry.
                setSoftKeyLabels(0, -1);
                buildLabels();
                return;
            case 7:
                setSoftKeyLabels(0, -1);
                refreshSlotLabels();
                return;
            case 8:
                // timeLeft is divided by tileSize, which is 8, before it is recorded.
                this.game.addRecord(score, timeLeft / tileSize, 50);
                this.game.resetStats();
                setSoftKeyLabels(0, -1);
                return;
            case 10:
                setSoftKeyLabels(0, -1);
                return;
            case 11:
                return;
            case 12:
                if (null != BombermanCanvas.demoUrl) {
                    leftLabel = 9;
                }
                setSoftKeyLabels(leftLabel, 1);
                this.game.prepareEndScreen();
                break;
            case 13:
                return;
            default:
                break;
        }
    }

	// 按键序列检测，完整输入某一序列后触发对应效果
	public final void handleKeyCode(int keyCode) {
		if (BombermanCanvas.isDemo) {
			return;
		}
		// Each sequence keeps its own progress. A key that does not match the expected one resets
		// that sequence to 0, even when the key would start it.
		if (0 == keyCode) {
			return;
		}
		// 序列 A：所有道具数量填满并施加道具效果
		if (rewardMasks[this.dialogX] == keyCode) {
			this.dialogX++;
			if (rewardMasks.length <= this.dialogX) {
				this.dialogX = 0;
				for (int i = 0; i < this.inventory.length; i++) {
					this.inventory[i] = 90;
				}
				// Nine rounds of capacity, range and speed upgrades reach their caps of 9, 9 and
				// 5. Then come the shield, piercing in story mode or step-triggered bombs
				// otherwise, kick, and walking through blocks.
				for (int i = 0; i < 9; i++) {
					applyItem(0, 6);
					applyItem(0, 5);
					applyItem(0, 3);
				}
				applyItem(0, 7);
				applyItem(0, isStoryMode() ? 8 : 16);
				applyItem(0, 10);
				applyItem(0, 4);
			}
		} else {
			this.dialogX = 0;
		}
		if (this.bonusMasks[this.dialogY] == keyCode) {
			this.dialogY++;
			if (this.bonusMasks.length <= this.dialogY) {
				this.dialogY = 0;
				// dialogOpen makes phase 1 clear the stage on its next play frame.
				this.dialogOpen = true;
			}
		} else {
			this.dialogY = 0;
		}
		if (this.trapMasks[this.dialogWidth] == keyCode) {
			this.dialogWidth++;
			if (this.trapMasks.length <= this.dialogWidth) {
				this.dialogWidth = 0;
				this.dialogOpen = true;
				// Round 49 plus the clear sends phase 3 to round 50, the ending.
				round = 49;
			}
		} else {
			this.dialogWidth = 0;
		}
		if (this.specialMasks[this.dialogHeight] == keyCode) {
			this.dialogHeight++;
			if (this.specialMasks.length <= this.dialogHeight) {
				this.dialogHeight = 0;
				this.dialogOpen = true;
				// round is rounded up to the next group of ten and ends in 8. For example, 23
				// becomes 28, and 29 becomes 38.
				round = ((round + 1) / 10 * 10) + 8;
			}
		} else {
			this.dialogHeight = 0;
		}
	}

	/**
	 * Ending text built in phase 3, drawn line by line under the title, with images[0] beside it.
	 */
	private void drawMessageScreen(Graphics graphics) {
        this.game.drawBackground(graphics);
        int labelHeight = this.game.drawLabel(graphics, BombermanCanvas.textTables[4][16], 0, 77);
        this.game.drawHeaderIcon(graphics);
        int panelTop = 77 + labelHeight + 8;
        this.game.drawPanel(graphics, 0, panelTop, screenWidth, screenHeight - panelTop - 21);
        int lineY = panelTop + 5;
        drawImageIfPresent(graphics, this.images[0], 180, panelTop + 90, 20);
        for (int line = 0; line < this.labels.length; line++) {
            this.fontMain.drawString(graphics, this.labels[line], 10, lineY, 20);
            lineY += this.fontMain.lineHeight();
        }
    }

	/**
	 * Loads the game sprite sets and their image pack, then links images to them. None of the
	 * three checks for earlier data, so each stage reads them again.
	 */
	private void loadAllResources() {
		loadSpriteResources();
		loadPackedImages();
		linkSpriteImages();
	}

	private void loadSpriteResources() {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("/game_sprite.bin"));
			int spriteCount = stream.readInt();
			if(spriteCount > 0){
                sprites = new SpriteAnimation[spriteCount];
                for (int i = 0; i < spriteCount; i++) {
                    stream.skip(4L);
                    sprites[i] = new SpriteAnimation(stream);
                }
			}		
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(null !=stream){
				try{
					stream.close();
				}catch(Exception ex){}
			}	
		}
	}

	private void loadPackedImages() {
        DataInputStream stream = null;
        try {
            stream = openPack("/game_sprite.pak");
            // The image count comes from the packImageCount field. When it is not positive, overlayImages
            // stays null.
            int imageCount = this.packImageCount;
            if (0 < imageCount) {
                this.overlayImages = new Image[imageCount];
                for (int i = 0; i < imageCount; i++) {
                    this.overlayImages[i] = readImage(stream);
                }
            }
            closeQuietly(stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try {
        		closeQuietly(stream);
        	} catch (Exception e) {}
        }
    }

	private void linkSpriteImages() {
        int imageIndex = 0;
        if (null == this.sprites) {
            return;
        }
        // overlayImages is consumed in order across all sprites, so it must hold at least the sum of
        // every spriteCount().
        for (int i = 0; i < this.sprites.length; i++) {
            Image[] spriteImages = new Image[this.sprites[i].spriteCount()];
            for (int j = 0; j < this.sprites[i].spriteCount(); j++) {
                spriteImages[j] = this.overlayImages[imageIndex];
                imageIndex++;
            }
            this.sprites[i].images = spriteImages;
            // Once set 1 has its images, 65 copies of it become extraSprites: slot 0 draws the
            // boss and slots 1 to 8 the particles.
            if (1 == i) {
                this.extraSprites = new SpriteAnimation[65];
                for (int k = 0; k < this.extraSprites.length; k++) {
                    this.extraSprites[k] = this.sprites[1].copy();
                }
            }
        }
    }
} // class BoardScene
