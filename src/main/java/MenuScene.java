/*
 * Runs a self-contained grid bomb game inside a host canvas. The host calls update once per tick
 * to advance a state machine keyed by gameState, and calls render to draw whichever screen that
 * state selects. A level is a 30 by 13 tileMap of four-byte cells. The map is mirrored into two
 * 240-pixel-wide offscreen images, and drawBackground scrolls them by cameraX. Player movement,
 * enemy AI, bomb fuses and blast spread all read and write that map and many shared static fields,
 * so call order matters: attach and loadResources must come before computeLayout, which seeds the
 * random generator, restores saved values and enters the menu or a timed stage. Positions are
 * fixed point: pixels shifted left by tileShift (8), so 256 scaled units make one pixel.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * [Main menu and gameplay rules]
 * - Main menu + level intro + status/save/load.
 * - Static menu definition and level/item data table.
 * - Player controls and movement/input handling.
 * - Bomb placement, explosion spread, enemy AI, powerups, scoring.
 */
public final class MenuScene implements SheetRegions, Constants {
    /**
     * Key codes that enterCheat matches in order. Sequence A maxes out blast range and bomb count
     * and turns on cheatEntered.
     */
    private final int[] cheatSeqA = {64, 64, 2048, 256, 128};
    /**
     * Sequence B ends the current level at once by entering state 40.
     */
    private final int[] cheatSeqB = {64, 64, 16384, 65536, 128};
    /**
     * Sequence C sets level 49 and enters state 40, which moves level to 50 and so to the
     * all-clear screen.
     */
    private final int[] cheatSeqC = {64, 64, 64, 16384, 65536, 256, 256, 128};
    /**
     * Progress through each cheat sequence. The three advance independently on the same key
     * stream.
     */
    private int cheatIndexA = 0;
    private int cheatIndexB = 0;
    private int cheatIndexC = 0;
    /**
     * Once set, updatePlayer ignores lethal cells and update skips checkPlayerHit, so neither fire
     * nor enemy contact can kill the player.
     */
    private boolean cheatEntered = false;
    private BombermanCanvas model = null;
    private SoundPlayer soundPlayer = null;
    private Image[] sprites = null;
    private BitmapFont largeFont = null;
    private BitmapFont smallFont = null;
    private String[] menuLabels = null;
    private String[] softkeyLabels = null;
    private String[] clearLabels = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Snapshot written by saveState and copied back by loadLevel and changeState(10). resetSaved
     * zeroes most of these but leaves savedItemFlags and savedLevelBase alone.
     */
    private int savedLevel;
    private int savedBlastRange;
    private int savedMaxBombs;
    private int savedItemFlags;
    /**
     * When positive, loadLevel starts a timed stage with levelSpawnBase one less than this value
     * instead of showing the menu.
     */
    private int savedLevelBase;
    private int savedScore;
    private int savedLives;
    /**
     * Gates every saveState and commitScore call made on stage transitions in states 40 and 45.
     */
    private boolean saveEnabled;
    private boolean paused = false;
    private int menuCursor = 0;
    /**
     * Vertical pixel offset of the play field on screen. computeLayout sets it, and every world
     * drawing call adds it.
     */
    public int screenOffsetY = 32;
    private static Random random;
    /**
     * Scene state: 10 menu, 11 level intro, 20 normal play, 30 timed stage play, 31 timed stage
     * message, 40 and 45 end-of-stage waits, 50 all clear, 60 game over, 70 death wait.
     * changeState runs each state's entry work.
     */
    private static int gameState;
    /**
     * Ticks spent in the current transitional state. It is reset on entry by changeState.
     */
    private static int stateTimer;
    private static int frameCounter;
    private static int animFrame;
    /**
     * Number of live entries at the front of freeCellOrder. Every random placement picks an index
     * below it and then decrements it.
     */
    private static int freeCellCount;
    private static int level;
    /**
     * Enemy type used for the timed stage, both for its first ten enemies and for later respawns.
     */
    private static int levelSpawnBase;
    /**
     * Indexed [row][col][field]. Field 0 is the kind (0 empty, 1 wall, 2 soft block, 3 bomb, 4
     * fire, 5 item, 6 exit, 7 bonus pickup) and field 1 is a countdown timer. Field 2 is the
     * burning flag for blocks or the blast direction bits for fire. Field 3 holds the
     * hidden-content bits 16 and 32 plus a one-tick skip mark in bit 0.
     */
    private static byte[][][] tileMap;
    /**
     * Two 240 by 208 images: columns 0 to 14 are drawn into the first and columns 15 to 29 into
     * the second, each cell at 16 by 16 pixels.
     */
    private static Image[] tileBuffers;
    private static Graphics[] tileGraphics;
    /**
     * Candidate empty cells packed as row * 30 + col, followed by -1 padding. freeCellOrder holds
     * indices into this array.
     */
    private static short[] freeCells;
    /**
     * Indices into freeCells. Removing one shifts every later entry down, so the first
     * freeCellCount entries are always the cells not yet used.
     */
    private static short[] freeCellOrder;
    // [game objects]
    public final short[][] enemyTypes = {{0, 576, 0, 70, 1, 64}, {1, 800, 0, 60, 2, 64}, {2, 896, 0, 10, 2, 32}, {3, 896, 0, 32, 3, 32}, {4, 384, 1, 64, 4, 16}, {5, 512, 1, 64, 5, 16}, {6, 1024, 0, 10, 8, 8}, {7, 1152, 1, 0, 9, 8}};
    /**
     * One packed layout per level, 50 in all. decodeLevel explains the digit format.
     */
    private final int[] levelLayouts = {150994950, 268435483, 469762194, 570426505, 671088864, 1232, 151003344, 67111048, 218138696, 318870088, 402691720, 537006664, 738264768, 84176896, 151356992, 50726400, 134545728, 352845851, 403181769, 604574280, 755642368, 67405568, 134554752, 67510848, 218440272, 386212425, 419860489, 537167560, 738807808, 100967616, 184624272, 394824, 201954432, 386500224, 487166592, 638420096, 739086976, 17663104, 185672256, 118588480, 202478144, 320180736, 488182272, 605622784, 790175744, 51978240, 219488256, 70848512, 238592000, 391421952};
    /**
     * Points in hundreds per kill, indexed by enemyTypes column 0 plus the chain counter.
     */
    private final short[] scoreValues = {1, 2, 4, 8, 10, 20, 40, 80, 100, 200, 400, 800, 1000, 2000, 4000, 8000, 10000, 10000, 10000, 10000};
    /**
     * Player top-left corner in scaled units. Adding 8 pixels and dividing by 16 gives the cell
     * the player mostly covers.
     */
    public static int playerX;
    public static int playerY;
    public static int moveDx;
    public static int moveDy;
    /**
     * Cell the player stands on, updated every alive tick. isCellBlocked lets the player through a
     * bomb in this cell, so a freshly placed bomb does not trap them.
     */
    public static int bombTileX;
    public static int bombTileY;
    public static int animPhase;
    public static int activeBombs;
    public static int maxBombs;
    /**
     * Ten digits from decodeLevel: enemy counts for types 0 to 7, then the item kind, then the
     * bonus rule.
     */
    public static int[] levelItems;
    public static int blastRange;
    /**
     * Eleven actor slots of eleven ints. [0] is the state (0 free, 10 moving, 20 hit, 30 dying, 40
     * score popup, 50 emerging), [1] the type, [2] and [3] the position, and [4] and [5] the
     * previous position. [6] is the direction (0 up, 1 down, 2 left, 3 right), [7] an animation
     * counter, [8] is 1 heading left and 0 heading right, [9] a timer and [10] the score index.
     */
    public static int[][] actors;
    /**
     * Recounted by updateActors as the number of non-free slots. updateStage forces it to 1 on the
     * tick enemies are dropped so the exit stays closed.
     */
    public static int actorCount;
    public static int spawnTimer;
    public static int firstClear;
    /**
     * Set when a blast hits the exit or the item. updateStage then releases eight emerging enemies
     * of type levelItems[8] at lastHitTile.
     */
    public static int pendingDrop;
    public static int[] lastHitTile;
    /**
     * Last clamped range and bomb count recorded by applySettings. applySettings(true) restores
     * them after a death.
     */
    public static int savedBlastRangeLimit;
    public static int savedMaxBombsLimit;
    /**
     * Kept in hundreds: every display multiplies by 100. addScore caps it at 99999999.
     */
    public static int score;
    public static int lives;
    /**
     * Stage time in ticks. The status bar shows timeLeft / 10, so 3000 ticks display as 300.
     */
    public static int timeLeft;
    public static int crossingsX;
    public static int crossingsY;
    /**
     * Invincibility ticks. Picking up item kind 7 sets 385, and updatePlayer counts down to 0.
     * While positive, fire and burning blocks do not kill the player and checkPlayerHit returns
     * early.
     */
    public static int cooldown;
    /**
     * 0 alive and steerable, 10 playing the death animation.
     */
    public static byte playerState;
    /**
     * 0 left, 1 right, 2 up, 3 down, as set by the move code and read by drawPlayer.
     */
    public static byte facing;
    /**
     * Copy of levelItems[9]. It selects the rule in isStageComplete and the bonusScores entry paid
     * when the bonus pickup is collected.
     */
    public static int bonusKind;
    /**
     * Progress within the current bonus rule. -1 means the rule has succeeded or failed, after
     * which isStageComplete always returns false.
     */
    public static int stageSubState;
    public static int actorDied;
    /**
     * Sixteen queued bombs as (col, row), oldest first. A col of 0 marks an empty entry, which is
     * safe because column 0 is always a wall.
     */
    public static byte[][] detonatorQueue;
    /**
     * Bit mask tested by hasItemFlag. 4 speeds the player up, 8 lets them walk through soft
     * blocks, 16 enables the detonator key and holds bomb fuses, 32 lets them walk through bombs,
     * and 64 makes fire harmless. The start value has bits 8, 16, 32 and 64 set.
     */
    private static int itemFlags = 0x78;
    private static int tileShift = 8;
    /**
     * Added to a dying enemy's score index so later kills in one chain pay more. It is capped at
     * 18 and reset to 0 when a hit enemy starts its dying animation.
     */
    private static int chainCounter;
    /**
     * Sixteen (active, col, row, frame) slots. Sparks are cleared each play tick and rebuilt by
     * updateBombs from the live bombs, while flames count down their own life.
     */
    private static byte[][] sparkSlots;
    private static byte[][] flameSlots;
    /**
     * Bonus pickup values in hundreds, indexed by bonusKind 0 to 5.
     */
    private final int[] bonusScores = {100, 200, 100000, 5000, 300, 200000};
    /**
     * Left edge of the view in map pixels, clamped by updatePlayer to 0 through 496 minus the
     * screen width.
     */
    private static int cameraX = 0;
    private static int introTick;
    private static int introPhase;
    /**
     * Counters read by the bonus rules. decodeLevel resets them for every new level.
     */
    public static int blocksDestroyed;
    public static int blocksTarget;
    public static int exitFound;
    public static int bombsDetonated;
    public static int exitHits;
    public static int bonusKeyMask;
    public static int holdCount;

    // [cheats, input wrappers]
    public final void enterCheat(int key) {
        // A zero key is ignored. A key that does not match resets only that sequence's index, and
        // the same key is not retried as that sequence's first element.
        if (0 != key) {
            if (this.cheatSeqA[this.cheatIndexA] == key) {
                this.cheatIndexA++;
                if (this.cheatSeqA.length <= this.cheatIndexA) {
                    this.cheatEntered = true;
                    blastRange = 16;
                    maxBombs = 10;
                    this.cheatIndexA = 0;
                }
            } else {
                this.cheatIndexA = 0;
            }
            if (this.cheatSeqB[this.cheatIndexB] == key) {
                this.cheatIndexB++;
                if (this.cheatSeqB.length <= this.cheatIndexB) {
                    this.cheatIndexB = 0;
                    changeState(40);
                }
            } else {
                this.cheatIndexB = 0;
            }
            if (this.cheatSeqC[this.cheatIndexC] == key) {
                this.cheatIndexC++;
                if (this.cheatSeqC.length <= this.cheatIndexC) {
                    this.cheatIndexC = 0;
                    level = 49;
                    changeState(40);
                }
            } else {
                this.cheatIndexC = 0;
            }
        }
    }

    // [screen scaling, asset loading]
    public final void computeLayout() {
        // Seeded once per process from the clock. The generator is static, so later scenes reuse
        // it.
        if (null == random) {
            random = new Random(System.currentTimeMillis());
        }
        // Takes a 44 or 48 pixel top margin, then centres the 208-pixel field in what remains
        // after a 21-pixel bottom strip. For example, height 320 gives spare = (320 - 69 - 208) /
        // 2 = 21, so the offset becomes 69.
        this.screenOffsetY = screenHeight <= 268 ? 44 : 48;
        int spare = (screenHeight - (this.screenOffsetY + 21) - 208) / 2;
        System.out.println(new StringBuffer().append(" offset ").append(this.screenOffsetY).append(", ").append(spare).toString());
        if (0 < spare) {
            this.screenOffsetY += spare;
        }
        // Needs attach and loadResources to have run first, since loadLevel ends by setting
        // softkey labels and, through changeState, may play sound.
        loadLevel();
    }

    /**
     * Loads each asset only while its field is null, so repeated calls reuse what is loaded. Any
     * exception is printed and the remaining assets in the try block are skipped, but the stream
     * is still closed.
     */
    public final void loadResources() {
        DataInputStream stream = null;
        try {
            try {
                if (null == this.sprites) {
                    // Four sheets read in order from one stream: [0] player and sparks, [1]
                    // enemies, [2] tiles and fire, [3] items and pickups.
                    this.sprites = new Image[4];
                    stream = GameScreen.openDataStream("/classic.bin");
                    for (int index = 0; index < this.sprites.length; index++) {
                        this.sprites[index] = GameScreen.readImage(stream);
                    }
                }
                if (null == this.smallFont) {
                    this.smallFont = new BitmapFont();
                    this.smallFont.load("/cl_sfont.png", "/cl_sfont.xft");
                }
                if (null == this.largeFont) {
                    this.largeFont = new BitmapFont();
                    this.largeFont.load("/cl_lfont.png", "/cl_lfont.xft");
                }
                if (null == this.menuLabels) {
                    LangFile langFile = new LangFile("/classic.txt");
                    this.menuLabels = langFile.getArray("menu");
                    this.softkeyLabels = langFile.getArray("softkey");
                    this.clearLabels = langFile.getArray("allclear");
                    // The label arrays are kept after release, and only the file reader is let go.
                    langFile.release();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } finally {
            try {
                GameScreen.closeStream(stream);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Must be called before loadResources, computeLayout or any state change, because those use
     * the model, the sound player and the screen size.
     */
    public final void attach(BombermanCanvas canvas, SoundPlayer player, int width, int height) {
        this.model = canvas;
        this.soundPlayer = player;
        this.screenWidth = width;
        this.screenHeight = height;
    }

    /**
     * isKeyDown reports a held mask without consuming it. wasPressed consumes the press, so a
     * second check in the same tick returns false.
     */
    private static boolean isKeyDown(int key) {
        return GameScreen.isInputHeld(key);
    }

    private static boolean wasPressed(int key) {
        return GameScreen.consumeInput(key);
    }

    private static void drawSprite(Graphics graphics, Image image, int x0, int y0, int x1, int y1, int x2, int y2) {
        // Anchor 20 is the Graphics TOP | LEFT combination, so x0 and y0 are the sprite's top-left
        // corner.
        GameScreen.drawSprite(graphics, image, x0, y0, x1, y1, x2, y2, 20);
    }

    // [softkeys, screens, pause]
    private void setSoftkeys(int left, int right) {
        // A negative index clears that softkey. Otherwise it names a row of softkeyLabels.
        GameScreen.setSoftKeys(left < 0 ? null : this.softkeyLabels[left], right < 0 ? null : this.softkeyLabels[right]);
    }

    private void drawHud(Graphics graphics) {
        // The bar is one font line plus 4 pixels tall and sits on the screen bottom. The labels
        // use anchors 36 and 40, bottom-left and bottom-right.
        int height = 3 + this.largeFont.lineHeight() + 1;
        graphics.setColor(0);
        graphics.fillRect(0, this.screenHeight - height, this.screenWidth, height);
        this.largeFont.drawString(graphics, GameScreen.getSoftKeyLabel(-6), 3, this.screenHeight - 3, 36);
        this.largeFont.drawString(graphics, GameScreen.getSoftKeyLabel(-7), this.screenWidth - 3, this.screenHeight - 3, 40);
    }

    private void drawMainMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.model.drawSelectorHint(graphics);
        // labelLayout rows are used as {label index, x offset, y offset, anchor}. Here only the x
        // offset is used, and the three lines sit 77 pixels below the first, second and third
        // fifths of the screen height.
        int y1 = 77 + this.screenHeight / 5;
        int y2 = 77 + this.screenHeight / 5 * 2;
        int y3 = 77 + this.screenHeight / 5 * 3;
        this.largeFont.drawString(graphics, this.menuLabels[labelLayout[10][0]], this.screenWidth / 2 + labelLayout[10][1], y1, labelLayout[10][3]);
        this.largeFont.drawString(graphics, new StringBuffer().append(this.menuLabels[labelLayout[3][0]]).append(" ").append(BitmapFont.formatNumber(this.model.bestScore * 100, 10)).toString(), this.screenWidth / 2 + labelLayout[3][1], y2, labelLayout[3][3]);
        this.largeFont.drawString(graphics, this.menuLabels[labelLayout[0][0]], this.screenWidth / 2 + labelLayout[0][1], y3, labelLayout[0][3]);
    }

    private void drawAllClear(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Starts two line steps above the centre so the three clear lines and the score line sit
        // around the middle. Each step is a font line plus 10 pixels.
        int y = this.screenHeight / 2 - (this.largeFont.lineHeight() + 10) * 2;
        for (int index = 0; index < 3; index++) {
            this.largeFont.drawString(graphics, this.clearLabels[index], this.screenWidth / 2, y, 17);
            y += this.largeFont.lineHeight() + 10;
        }
        this.largeFont.drawString(graphics, BitmapFont.formatNumber(score * 100, 10), this.screenWidth / 2, y, 17);
    }

    private void drawLevelIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.largeFont.drawString(graphics, new StringBuffer().append(this.menuLabels[labelLayout[12][0]]).append(" ").append(level + 1).toString(), this.screenWidth / 2 + labelLayout[12][1], this.screenHeight / 2 + labelLayout[12][2], labelLayout[12][3]);
    }

    private void drawMessage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.largeFont.drawString(graphics, this.menuLabels[labelLayout[13][0]], this.screenWidth / 2 + labelLayout[13][1], this.screenHeight / 2 + labelLayout[13][2], labelLayout[13][3]);
    }

    /**
     * Black band with a three-line bevel on the top and bottom edges, drawn bright to dark. The
     * pause and result overlays share it.
     */
    private void drawBand(Graphics graphics, int top, int bottom) {
        graphics.setColor(0);
        graphics.fillRect(0, top, this.screenWidth, bottom - top);
        graphics.setColor(16777215);
        graphics.drawLine(0, top, this.screenWidth, top);
        graphics.drawLine(0, bottom, this.screenWidth, bottom);
        graphics.setColor(12632256);
        graphics.drawLine(0, top + 1, this.screenWidth, top + 1);
        graphics.drawLine(0, bottom + 1, this.screenWidth, bottom + 1);
        graphics.setColor(8421504);
        graphics.drawLine(0, top + 2, this.screenWidth, top + 2);
        graphics.drawLine(0, bottom + 2, this.screenWidth, bottom + 2);
    }

    public final void pause() {
        // Only state 20 sets the paused flag here. The sound stop and the softkeys apply in every
        // state, since the host may call this at any time.
        if (!this.paused && 20 == gameState) {
            this.paused = true;
        }
        this.soundPlayer.release();
        setSoftkeys(0, 1);
    }

    /**
     * The key mask 524288 toggles pause. Resuming restarts the loop chosen by remaining time:
     * track 23 while more than 100 displayed seconds remain, else 24. For example, timeLeft 1005
     * gives 100, which picks 24.
     */
    private boolean handlePauseInput() {
        if (wasPressed(524288)) {
            this.paused = !this.paused;
            if (this.paused) {
                pause();
            } else {
                setSoftkeys(hasItemFlag(16) ? 3 : -1, 2);
                if (this.model.soundMode == 1) {
                    if (100 < timeLeft / 10) {
                        this.soundPlayer.loop(23);
                    } else {
                        this.soundPlayer.loop(24);
                    }
                }
            }
        }
        // While paused, the select mask acts on the cursor. 0 resumes as above, and 1 sets
        // gameState to 100 and hands control back to the model through releaseResources. The
        // return value tells update to skip the rest of the tick.
        if (this.paused) {
            if (wasPressed(270368)) {
                switch (this.menuCursor) {
                    case 0:
                        this.paused = false;
                        setSoftkeys(hasItemFlag(16) ? 3 : -1, 2);
                        if (this.model.soundMode == 1) {
                            if (100 < timeLeft / 10) {
                                this.soundPlayer.loop(23);
                            } else {
                                this.soundPlayer.loop(24);
                            }
                        }
                        break;
                    case 1:
                        this.paused = false;
                        changeState(100);
                        releaseResources();
                        break;
                }
            } else if (wasPressed(1028)) {
                this.menuCursor--;
            } else if (wasPressed(65552)) {
                this.menuCursor++;
            }
            // The cursor wraps within its two entries, so moving up from 0 lands on 1.
            if (1 < this.menuCursor) {
                this.menuCursor = 0;
            }
            if (this.menuCursor < 0) {
                this.menuCursor = 1;
            }
        }
        return this.paused;
    }

    private void drawPauseMenu(Graphics graphics) {
        int top;
        // The band covers the middle half of the screen, and middle is its vertical centre: a
        // quarter plus a quarter of the height.
        int bottom = (top = this.screenHeight / 4) + this.screenHeight / 2;
        int middle = top + this.screenHeight / 2 / 2;
        drawBand(graphics, top, bottom);
        this.largeFont.drawString(graphics, this.menuLabels[labelLayout[7][0]], labelLayout[7][1] + this.screenWidth / 2, labelLayout[7][2] + top, labelLayout[7][3]);
        int labelX = this.screenWidth / 2 - this.largeFont.textWidth(this.menuLabels[labelLayout[8][0]]) / 2;
        this.largeFont.drawString(graphics, this.menuLabels[labelLayout[8][0]], labelX + labelLayout[8][1], labelLayout[8][2] + middle, labelLayout[8][3]);
        this.largeFont.drawString(graphics, this.menuLabels[labelLayout[9][0]], labelX + labelLayout[9][1], labelLayout[9][2] + middle, labelLayout[9][3]);
        // The "@" marker sits one "@" plus two spaces' width left of the aligned labels, at the y
        // of the selected row.
        int cursorX = labelX - this.largeFont.textWidth("@  ");
        int cursorY = 0;
        switch (this.menuCursor) {
            case 0:
                cursorY = labelLayout[8][2] + middle;
                break;
            case 1:
                cursorY = labelLayout[9][2] + middle;
                break;
        }
        this.largeFont.drawString(graphics, "@", cursorX, cursorY, 20);
    }

    private void drawResult(Graphics graphics) {
        int top;
        int bottom = (top = this.screenHeight / 4) + this.screenHeight / 2;
        int middle = top + this.screenHeight / 2 / 2;
        drawBand(graphics, top, bottom);
        this.largeFont.drawString(graphics, this.menuLabels[labelLayout[6][0]], labelLayout[6][1] + this.screenWidth / 2, labelLayout[6][2] + middle, labelLayout[6][3]);
        this.largeFont.drawString(graphics, new StringBuffer().append(this.menuLabels[labelLayout[11][0]]).append(" ").append(BitmapFont.formatNumber(score * 100, 10)).toString(), labelLayout[11][1] + this.screenWidth / 2, labelLayout[11][2] + middle, labelLayout[11][3]);
        // The new-record line shows while score beats bestScore. State 60 only calls
        // updateBestScore when it leaves, so the line stays up for the whole result screen.
        if (this.model.bestScore < score) {
            this.largeFont.drawString(graphics, this.menuLabels[labelLayout[2][0]], labelLayout[2][1] + this.screenWidth / 2, labelLayout[2][2] + middle, labelLayout[2][3]);
        }
    }

    // [geometry, RNG]
    private static int toCenter(int x) {
        // Adds half a cell to a pixel coordinate, so dividing by 16 finds the cell under the
        // sprite's centre. For example, pixel 23 gives 31 / 16 = cell 1.
        return x + 8;
    }

    private static int randomBelow(int bound) {
        // Returns 0 to bound - 1. bound must be positive, since a zero bound makes the remainder
        // throw.
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * enemyTypes rows are enemy types 0..7. Column 0 is the base scoreValues index, 1 the per-frame
     * step, and 2 is 1 to pass soft blocks. Column 3 is the random-turn weight, 4 the chase radius
     * in cells, and 5 the chase threshold out of 128.
     */
    private final int getScoreIndex(int type) {
        return this.enemyTypes[type][0];
    }

    private final int getMoveStep(int type) {
        return this.enemyTypes[type][1];
    }

    private final int getBlockPassFlag(int type) {
        return this.enemyTypes[type][2];
    }

    private final int getTurnWeight(int type) {
        return this.enemyTypes[type][3];
    }

    private final int getChaseRadius(int type) {
        return this.enemyTypes[type][4];
    }

    private final int getChaseThreshold(int type) {
        return this.enemyTypes[type][5];
    }

    private static void setItemFlag(int flag) {
        // Takes a bit number, so item kind 4 sets the value 16. hasItemFlag takes the bit value
        // itself.
        itemFlags |= 1 << flag;
    }

    private static boolean hasItemFlag(int flag) {
        return (itemFlags & flag) != 0 ? true : false;
    }

    private static int toPixels(int scaled) {
        // For example, 4096 scaled units shift down to 16 pixels, one whole cell.
        return scaled >> tileShift;
    }

    private static int toScaled(int pixels) {
        return pixels << tileShift;
    }

    private static int bitAnd(int a, int b) {
        return a & b;
    }

    private int startPosition() {
        return toScaled(16);
    }

    /**
     * Starts in cell (1, 1), since startPosition is 16 pixels scaled by 256. facing 1 is right.
     */
    private void resetPlayer() {
        playerX = playerY = startPosition();
        moveDy = 0;
        moveDx = 0;
        playerState = 0;
        facing = 1;
        animPhase = 0;
        crossingsY = 0;
        crossingsX = 0;
        cooldown = 0;
    }

    private static void applySettings(boolean reset) {
        // A reset follows a death: it clears every item flag and brings back the last clamped
        // range and bomb count. Both paths then clamp range to 1 through 16 and bombs to 1 through
        // 10, and record the result, so the zeroes from resetSaved become 1.
        if (reset) {
            itemFlags = 0;
            blastRange = savedBlastRangeLimit;
            maxBombs = savedMaxBombsLimit;
        }
        if (blastRange < 1) {
            blastRange = 1;
        }
        if (maxBombs < 1) {
            maxBombs = 1;
        }
        if (blastRange > 16) {
            blastRange = 16;
        }
        if (maxBombs > 10) {
            maxBombs = 10;
        }
        savedBlastRangeLimit = blastRange;
        savedMaxBombsLimit = maxBombs;
    }

    // [player]
    private int isCellBlocked(int col, int row, boolean atCentre) {
        // Returns 0 passable, 1 solid, 2 lethal or 3 for the exit with no enemies left. atCentre
        // is true only for the player's centre-cell test, so pickups and burning blocks act only
        // there. Edge probes pass false and only look for 1.
        if (col >= 30) {
            return 1;
        }
        byte[] cell;
        switch ((cell = tileMap[row][col])[0]) {
            case 1:
                return 1;
            case 2:
                // A burning block kills only at the centre, unless the player has cooldown or flag
                // 64. Otherwise a block is solid without flag 8.
                if (atCentre && cell[2] == 1) {
                    if (cooldown > 0) {
                        return 0;
                    }
                    if (hasItemFlag(64)) {
                        return 0;
                    }
                    return 2;
                }
                if (hasItemFlag(8)) {
                    return 0;
                }
                return 1;
            case 3:
                if (col == bombTileX && row == bombTileY) {
                    return 0;
                }
                if (hasItemFlag(32)) {
                    return 0;
                }
                return 1;
            case 4:
                // Fire kills only during normal play. In the timed stage it reads as passable.
                if (cooldown > 0) {
                    return 0;
                }
                if (gameState != 20) {
                    return 0;
                }
                if (hasItemFlag(64)) {
                    return 0;
                }
                return 2;
            case 5:
                if (!atCentre) {
                    return 0;
                }
                // The item effect is picked by the level's item digit: 0 adds a bomb up to 10, 1
                // adds range up to 15, and 7 gives 385 ticks of cooldown. Any other kind becomes
                // an item flag, and kind 4 also shows the detonator softkey the first time.
                switch (levelItems[8]) {
                    case 0:
                        maxBombs++;
                        if (maxBombs > 10) {
                            maxBombs = 10;
                        }
                        tileMap[row][col][0] = 0;
                        tileMap[row][col][3] = 0;
                        clearCell(col, row);
                        break;
                    case 1:
                        blastRange++;
                        if (blastRange > 15) {
                            blastRange = 15;
                        }
                        tileMap[row][col][0] = 0;
                        tileMap[row][col][3] = 0;
                        clearCell(col, row);
                        break;
                    case 7:
                        tileMap[row][col][0] = 0;
                        tileMap[row][col][3] = 0;
                        clearCell(col, row);
                        cooldown = 385;
                        break;
                    default:
                        if (levelItems[8] == 4 && !hasItemFlag(16)) {
                            setSoftkeys(3, 2);
                        }
                        setItemFlag(levelItems[8]);
                        tileMap[row][col][0] = 0;
                        tileMap[row][col][3] = 0;
                        clearCell(col, row);
                        break;
                }
                // Every item pickup adds 10, shown as 1000 points.
                addScore(10);
                return 0;
            case 6:
                // Reaching the exit with enemies still alive only records exitFound, which rules 0
                // and 4 read, and the player walks over it.
                if (0 == actorCount) {
                    return 3;
                }
                exitFound = 1;
                return 0;
            case 7:
                tileMap[row][col][0] = 0;
                tileMap[row][col][3] = 0;
                clearCell(col, row);
                addScore(this.bonusScores[bonusKind]);
                return 0;
            default:
                return 0;
        }
    }

    private static void addScore(int points) {
        // Caps at 99999999, the most the ten-digit score display can show after multiplying by
        // 100.
        score += points;
        if (score > 99999999) {
            score = 99999999;
        }
    }

    // [enemies, cells]
    private int stepActor(int index, boolean passBlocks) {
        // Probes the cell just ahead of the actor's leading edge in its direction. It returns 1
        // when blocked by the grid edge, a wall or an impassable soft block, 4 for a bomb, and 0
        // when the way is clear. When blocked it snaps the actor back to the cell before the
        // obstacle.
        int tileX;
        int tileY;
        int stepY;
        int stepX;
        int[] actor = actors[index];
        tileY = stepY = stepX = 0;
        tileX = stepY;
        boolean outOfBounds = false;
        switch (actor[6]) {
            case 0:
                // Moving up uses the top edge and the centre column. For example, pixels (40, 30)
                // probe column 48 / 16 = 3, row 30 / 16 = 1.
                tileX = (toPixels(actor[2]) + 8) / 16;
                tileY = toPixels(actor[3]) / 16;
                stepY = -1;
                break;
            case 1:
                tileX = (toPixels(actor[2]) + 8) / 16;
                tileY = (toPixels(actor[3]) + 16) / 16;
                stepY = 1;
                break;
            case 2:
                tileX = toPixels(actor[2]) / 16;
                tileY = (toPixels(actor[3]) + 8) / 16;
                stepX = -1;
                break;
            case 3:
                tileX = (toPixels(actor[2]) + 16) / 16;
                tileY = (toPixels(actor[3]) + 8) / 16;
                stepX = 1;
                break;
        }
        // Outside the map the actor is snapped to the cell behind it, and the call returns before
        // indexing tileMap.
        if (tileX >= 30) {
            actor[2] = toScaled((tileX - stepX) * 16);
            outOfBounds = true;
        }
        if (tileY >= 13) {
            actor[3] = toScaled((tileY - stepY) * 16);
            outOfBounds = true;
        }
        if (outOfBounds) {
            return 1;
        }
        switch (tileMap[tileY][tileX][0]) {
            // Fall-through: a wall clears passBlocks and so always blocks. A soft block blocks only
            // types whose enemyTypes column 2 is not 1.
            case 1:
                passBlocks = false;
            case 2:
                if (!passBlocks) {
                    actor[2] = toScaled((tileX - stepX) * 16);
                    actor[3] = toScaled((tileY - stepY) * 16);
                    return 1;
                }
                break;
            case 3:
                // A bomb stops the actor like a wall but returns 4, so updateActors reverses it
                // instead of picking a random new direction.
                actor[2] = toScaled((tileX - stepX) * 16);
                actor[3] = toScaled((tileY - stepY) * 16);
                return 4;
        }
        return 0;
    }

    /**
     * Returns 0 to keep playing, 1 when the player stands on an open exit, and 2 when the death
     * animation has finished. The start cell is taken before moving so the crossing counters can
     * compare it with the cell after the move.
     */
    private int updatePlayer() {
        int curCellX;
        int curCellY;
        moveDy = 0;
        moveDx = 0;
        int startPixelX = toPixels(playerX);
        int startPixelY = toPixels(playerY);
        int startCellX = toCenter(startPixelX) / 16;
        int startCellY = toCenter(startPixelY) / 16;
        // 1408 scaled units are 5.5 pixels per tick. Flag 4 raises this to 1792, which is 7
        // pixels.
        int step = hasItemFlag(4) ? 1792 : 1408;
        cooldown--;
        if (cooldown < 0) {
            cooldown = 0;
        }
        switch (playerState) {
            case 0:
                // The bomb goes into the cell the player occupied at the start of the tick, with a
                // 30-tick fuse. placeBomb refuses it once activeBombs reaches maxBombs.
                if (isKeyDown(8224)) {
                    placeBomb(startCellX, startCellY, 30);
                }
                bombTileX = toCenter(toPixels(playerX)) / 16;
                bombTileY = toCenter(toPixels(playerY)) / 16;
                // Opposite keys held together cancel to zero movement on that axis.
                if (isKeyDown(4098)) {
                    moveDx -= step;
                }
                if (isKeyDown(16392)) {
                    moveDx += step;
                }
                if (isKeyDown(1028)) {
                    moveDy -= step;
                }
                if (isKeyDown(65552)) {
                    moveDy += step;
                }
                // X and Y are resolved one after the other, so a diagonal input that hits a wall
                // on one axis still moves along the other.
                boolean blockedX = false;
                if (moveDx != 0) {
                    playerX += moveDx;
                    int cellY = toCenter(toPixels(playerY)) / 16;
                    int edgeX;
                    if (moveDx < 0) {
                        facing = 0;
                        // Moving left tests the column holding the left edge, and moving right
                        // tests the one holding the right edge. On a solid hit the player is
                        // snapped flush against it.
                        edgeX = toPixels(playerX) / 16;
                        if (isCellBlocked(edgeX, cellY, false) == 1) {
                            blockedX = true;
                            playerX = toScaled((edgeX + 1) * 16);
                        }
                    } else {
                        facing = 1;
                        edgeX = (toPixels(playerX) + 16) / 16;
                        if (isCellBlocked(edgeX, cellY, false) == 1) {
                            blockedX = true;
                            playerX = toScaled((edgeX - 1) * 16);
                        }
                    }
                    if (!blockedX) {
                        // Corner assist: if the column ahead is solid at the player's top or
                        // bottom row, the player is nudged 336 scaled units (1.3125 pixels) toward
                        // the open row. Two passes allow up to 2.625 pixels per tick, which lets
                        // the player slide into a corridor when slightly off line.
                        for (int probe = 0; probe < 2; probe++) {
                            if (isCellBlocked(edgeX, toPixels(playerY) / 16, false) == 1) {
                                playerY += 336;
                            }
                            if (isCellBlocked(edgeX, (toPixels(playerY) + 16) / 16, false) == 1) {
                                playerY -= 336;
                            }
                        }
                    }
                }
                boolean blockedY = false;
                if (moveDy != 0) {
                    playerY += moveDy;
                    int cellX = toCenter(toPixels(playerX)) / 16;
                    int edgeY;
                    if (moveDy < 0) {
                        facing = 2;
                        edgeY = toPixels(playerY) / 16;
                        if (isCellBlocked(cellX, edgeY, false) == 1) {
                            blockedY = true;
                            playerY = toScaled((edgeY + 1) * 16);
                        }
                    } else {
                        facing = 3;
                        edgeY = (toPixels(playerY) + 16) / 16;
                        if (isCellBlocked(cellX, edgeY, false) == 1) {
                            blockedY = true;
                            playerY = toScaled((edgeY - 1) * 16);
                        }
                    }
                    if (!blockedY) {
                        for (int probe = 0; probe < 2; probe++) {
                            if (isCellBlocked(toPixels(playerX) / 16, edgeY, false) == 1) {
                                playerX += 336;
                            }
                            if (isCellBlocked((toPixels(playerX) + 16) / 16, edgeY, false) == 1) {
                                playerX -= 336;
                            }
                        }
                    }
                }
                int playerPixelX = toPixels(playerX);
                int playerPixelY = toPixels(playerY);
                int hit;
                // The centre cell is tested with atCentre set, which also collects any item or
                // bonus there. Death needs a lethal result in normal play without the cheat.
                if ((hit = isCellBlocked(toCenter(playerPixelX) / 16, toCenter(playerPixelY) / 16, true)) == 2 && gameState == 20 && !this.cheatEntered) {
                    playerState = 10;
                    GameScreen.vibrate();
                    this.soundPlayer.playOnceSound(18);
                    setSoftkeys(-1, -1);
                    animPhase = 0;
                    break;
                } else {
                    if (hit == 3) {
                        return 1;
                    }
                    if (moveDy == 0 && moveDx == 0) {
                        break;
                    } else {
                        // Walking cycles animPhase through 0 to 3, indexing the four-step walk
                        // table in drawPlayer. Standing still keeps the current frame.
                        animPhase = animPhase + 1 & 3;
                        break;
                    }
                }
            case 10:
                // The death animation lasts 13 ticks. drawPlayer shows frames 12 through 18 over
                // that time.
                animPhase++;
                if (animPhase > 12) {
                    animPhase = 0;
                    return 2;
                }
                break;
        }
        // Keeps the player centred horizontally, clamped to the map's ends. The view never scrolls
        // vertically.
        cameraX = toPixels(playerX) - this.screenWidth / 2;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > 496 - this.screenWidth) {
            cameraX = 496 - this.screenWidth;
        }
        curCellX = toCenter(toPixels(playerX)) / 16;
        curCellY = toCenter(toPixels(playerY)) / 16;
        // crossingsX and crossingsY count cell crossings in one direction and reset when the
        // player reverses. Bonus rule 1 reads them.
        if (startCellX < curCellX) {
            if (crossingsX < 0) {
                crossingsX = 0;
            }
            crossingsX++;
        } else if (startCellX > curCellX) {
            if (crossingsX > 0) {
                crossingsX = 0;
            }
            crossingsX--;
        }
        if (startCellY < curCellY) {
            if (crossingsY < 0) {
                crossingsY = 0;
            }
            crossingsY++;
        } else if (startCellY > curCellY) {
            if (crossingsY > 0) {
                crossingsY = 0;
            }
            crossingsY--;
        }
        // Until the first leg of rule 1 is done, the counters reset whenever the player is
        // strictly inside the map (columns 2 to 28 and rows 2 to 10). So a leg only counts along
        // the outer corridors.
        if (stageSubState < 2 && curCellX > 1 && curCellX < 29 && curCellY > 1 && curCellY < 11) {
            crossingsX = 0;
            crossingsY = 0;
        }
        return 0;
    }

    private void drawPlayer(Graphics graphics) {
        int frame = 0;
        int[] frames = {0, 1, 2, 1};
        // The player is hidden on the game-over and death-wait screens.
        if (gameState == 70 || gameState == 60) {
            return;
        }
        // The sprite is drawn 3 pixels left and 7 pixels above the collision box, so it overhangs
        // the 16-pixel cell.
        int drawX = toPixels(playerX) - 3;
        int drawY = toPixels(playerY) - 7;
        switch (playerState) {
            case 0:
                // Each facing has a three-frame block: right 0, left 3, down 6, up 9. The walk
                // table steps 0, 1, 2, 1 inside the block.
                switch (facing) {
                    case 0:
                        frame = 3;
                        break;
                    case 1:
                        frame = 0;
                        break;
                    case 2:
                        frame = 9;
                        break;
                    case 3:
                        frame = 6;
                        break;
                }
                frame += frames[animPhase];
                break;
            case 10:
                frame = 12 + animPhase / 2;
                break;
        }
        drawSprite(graphics, this.sprites[0], drawX - cameraX, drawY + this.screenOffsetY, playerRects[frame][0], playerRects[frame][1], playerRects[frame][2], playerRects[frame][3]);
    }

    // [effects, bombs]
    private static void resetSlots() {
        // Slots are recreated rather than cleared, and the references are dropped before System.gc
        // so the old arrays can be reclaimed first.
        sparkSlots = null;
        flameSlots = null;
        System.gc();
        sparkSlots = new byte[16][4];
        flameSlots = new byte[16][4];
    }

    private static void tickFlames() {
        for (int index = 0; index < 16; index++) {
            byte[] slot = flameSlots[index];
            if (0 != slot[0]) {
                slot[3]--;
                // A flame frees its slot when its life reaches 0. drawFlames uses the remaining
                // life to pick the frame.
                if (0 >= slot[3]) {
                    slot[0] = 0;
                }
            }
        }
    }

    private static void clearSparks() {
        for (int index = 0; index < 16; index++) {
            sparkSlots[index][0] = 0;
        }
    }

    /**
     * Fills the first free slot, or returns false when all 16 are in use and the spark is dropped.
     * Column, row and life are stored as bytes, which fits a 30 by 13 map.
     */
    private static boolean spawnSpark(int x, int y, int life) {
        int slot = -1;
        for (int index = 0; index < 16; index++) {
            if (sparkSlots[index][0] == 0) {
                slot = index;
                break;
            }
        }
        if (slot == -1) {
            return false;
        }
        byte[] spark;
        (spark = sparkSlots[slot])[0] = 1;
        spark[1] = (byte) x;
        spark[2] = (byte) y;
        spark[3] = (byte) life;
        return true;
    }

    private static boolean spawnFlame(int x, int y, int life) {
        int slot = -1;
        for (int index = 0; index < 16; index++) {
            if (flameSlots[index][0] == 0) {
                slot = index;
                break;
            }
        }
        if (slot == -1) {
            return false;
        }
        byte[] flame;
        (flame = flameSlots[slot])[0] = 1;
        flame[1] = (byte) x;
        flame[2] = (byte) y;
        flame[3] = (byte) life;
        return true;
    }

    private void drawSparks(Graphics graphics) {
        int px;
        int py;
        int frame = 0;
        for (int index = 0; index < 16; index++) {
            byte[] spark = sparkSlots[index];
            if (0 != spark[0]) {
                px = spark[1] * 16;
                py = spark[2] * 16;
                // Frames 19 to 22 come from the life value 0 to 3. For example, a bomb timer of 30
                // gives 30 >> 1 & 3 = 3, so frame 22.
                frame = 19 + spark[3];
                drawSprite(graphics, this.sprites[0], px - cameraX, py + this.screenOffsetY, playerRects[frame][0], playerRects[frame][1], playerRects[frame][2], playerRects[frame][3]);
            }
        }
    }

    private void drawFlames(Graphics graphics) {
        int px;
        int py;
        int frame = 0;
        for (int index = 0; index < 16; index++) {
            byte[] flame = flameSlots[index];
            if (0 != flame[0]) {
                byte col = flame[1];
                byte row = flame[2];
                byte[] cell;
                // The flame overlay is skipped while its cell is still a blast centre (fire with
                // direction 0) and drawn once that cell changes.
                if ((cell = tileMap[row][col])[0] != 4 || cell[2] != 0) {
                    px = col * 16;
                    py = row * 16;
                    // Frame 7 plus the remaining life, so an 8-tick flame steps through tile
                    // frames 15 down to 8.
                    frame = 7 + flame[3];
                    drawSprite(graphics, this.sprites[2], px - cameraX, py + this.screenOffsetY, tileRects[frame][0], tileRects[frame][1], tileRects[frame][2], tileRects[frame][3]);
                }
            }
        }
    }

    private static void resetActors() {
        actors = null;
        lastHitTile = null;
        System.gc();
        // Eleven slots of eleven ints each. The zero state in field 0 marks every slot free.
        actors = new int[11][11];
        lastHitTile = new int[2];
    }

    private void placeActors(int type) {
        // Places exactly 10 actors of one type on random cells from the free list, each removed
        // from the list after use. The caller must have built the list with at least 10 cells.
        for (int placed = 0; placed < 10; placed++) {
            int index = randomBelow(freeCellCount);
            short cell = freeCellOrder[index];
            short packed;
            int col = (packed = freeCells[cell]) % 30;
            int row = (packed - col) / 30;
            spawnActor(col, row, type, 10);
            // Shifts later entries down over the used one, so freeCellOrder[0 .. freeCellCount -
            // 1] stays the set of unused cells.
            for (int shift = index; shift < 255; shift++) {
                freeCellOrder[shift] = freeCellOrder[shift + 1];
            }
            freeCellCount--;
        }
    }

    /**
     * Makes one attempt per call. A random free cell is used only if it is at least 2 cells from
     * the player on both axes, and otherwise the cell stays in the list for a later attempt. For
     * example, the player at (3, 3) and a cell at (4, 9) gives distX 1, so nothing spawns.
     */
    private void trySpawnEnemy() {
        int tileX = (toPixels(playerX) + 8) / 16;
        int tileY = (toPixels(playerY) + 8) / 16;
        if (freeCellCount <= 0) {
            return;
        }
        int index = randomBelow(freeCellCount);
        short cell = freeCellOrder[index];
        short packed;
        int column = (packed = freeCells[cell]) % 30;
        int row = (packed - column) / 30;
        int distX = Math.abs(tileX - column);
        int distY = Math.abs(tileY - row);
        if (distX >= 2 && distY >= 2) {
            spawnActor(column, row, levelSpawnBase, 10);
            for (int shift = index; shift < 255; shift++) {
                freeCellOrder[shift] = freeCellOrder[shift + 1];
            }
            freeCellCount--;
        }
    }

    private void spawnLevelActors() {
        // Spawns levelItems[t] enemies of each type t from 0 to 7. Each chosen cell is marked as a
        // wall so the next buildFreeCells leaves it out.
        for (int type = 0; type < 8; type++) {
            for (int count = 0; count < levelItems[type]; count++) {
                int index = randomBelow(freeCellCount);
                short cell = freeCellOrder[index];
                short packed;
                int col = (packed = freeCells[cell]) % 30;
                int row = (packed - col) / 30;
                spawnActor(col, row, type, 10);
                tileMap[row][col][0] = 1;
                for (int shift = index; shift < 255; shift++) {
                    freeCellOrder[shift] = freeCellOrder[shift + 1];
                }
                freeCellCount--;
            }
        }
    }

    /**
     * Uses the first free slot and returns false when all 11 are busy. time becomes the starting
     * state: 10 starts moving at once, while 50 starts emerging.
     */
    private boolean spawnActor(int col, int row, int type, int time) {
        int slot = -1;
        for (int index = 0; index < 11; index++) {
            if (actors[index][0] == 0) {
                slot = index;
                break;
            }
        }
        if (slot == -1) {
            return false;
        }
        int[] actor;
        (actor = actors[slot])[0] = time;
        actor[1] = type;
        // Positions are cell-aligned in scaled units, so column 3 gives 48 pixels, which is 12288.
        actor[4] = actor[2] = toScaled(col * 16);
        actor[4] = actor[3] = toScaled(row * 16);
        actor[9] = 0;
        // The animation counter starts at a random phase so actors spawned together do not animate
        // in step.
        actor[7] = randomBelow(6);
        actor[6] = randomBelow(4);
        if (actor[6] == 2) {
            actor[8] = 1;
        } else if (actor[6] == 3) {
            actor[8] = 0;
        } else {
            actor[8] = randomBelow(2);
        }
        return true;
    }

    private void updateActors() {
        int playerCellX = (toPixels(playerX) + 8) / 16;
        int playerCellY = (toPixels(playerY) + 8) / 16;
        actorCount = 0;
        for (int slot = 0; slot < 11; slot++) {
            int[] actor = actors[slot];
            int stepY = 0;
            int stepX = 0;
            int lo = 0;
            int hi = 0;
            if (0 != actor[0]) {
                actorCount++;
                int type = actor[1];
                // enemyTypes column 1 is the per-frame step in scaled units; 576 is 2.25 pixels.
                int magnitude = getMoveStep(type);
                switch (actor[0]) {
                    case 10:
                        // The walk counter cycles 0 to 7, and drawActors halves it for four
                        // frames.
                        actor[7] = actor[7] + 1 & 7;
                        switch (actor[6]) {
                            case 0:
                                stepY = -magnitude;
                                break;
                            case 1:
                                stepY = magnitude;
                                break;
                            case 2:
                                stepX = -magnitude;
                                break;
                            case 3:
                                stepX = magnitude;
                                break;
                        }
                        // The previous position is kept so the turn logic below can detect that
                        // the actor has just crossed a cell boundary.
                        actor[4] = actor[2];
                        actor[5] = actor[3];
                        actor[2] += stepX;
                        actor[3] += stepY;
                        int result;
                        // A wall or blocking soft block makes the actor pick a random new
                        // direction.
                        if ((result = stepActor(slot, getBlockPassFlag(type) == 1)) == 1) {
                            actor[6] = randomBelow(4);
                            if (actor[6] == 2) {
                                actor[8] = 1;
                            } else if (actor[6] == 3) {
                                actor[8] = 0;
                            } else {
                                actor[8] = randomBelow(2);
                            }
                        } else if (result == 4) {
                            // A bomb reverses the actor on its axis: up and down swap, and left
                            // and right swap.
                            if (actor[6] < 2) {
                                actor[6] = actor[6] + 1 & 1;
                                actor[8] = randomBelow(2);
                            } else {
                                actor[6] = 2 + (actor[6] + 1 & 1);
                                if (actor[6] == 2) {
                                    actor[8] = 1;
                                } else if (actor[6] == 3) {
                                    actor[8] = 0;
                                }
                            }
                        } else {
                            // The low four pixel bits wrap when the actor crosses a 16-pixel
                            // boundary, so lo > hi means it reached a new cell this tick. For
                            // example, moving down from pixel 46 to 49 gives lo 14 and hi 1.
                            switch (actor[6]) {
                                case 0:
                                    lo = (toPixels(actor[3]) + 16) & 0xf;
                                    hi = (toPixels(actor[5]) + 16) & 0xf;
                                    break;
                                case 1:
                                    lo = toPixels(actor[5]) & 0xf;
                                    hi = toPixels(actor[3]) & 0xf;
                                    break;
                                case 2:
                                    lo = (toPixels(actor[2]) + 16) & 0xf;
                                    hi = (toPixels(actor[4]) + 16) & 0xf;
                                    break;
                                case 3:
                                    lo = toPixels(actor[4]) & 0xf;
                                    hi = toPixels(actor[2]) & 0xf;
                                    break;
                            }
                            if (lo > hi) {
                                int tileX = (toPixels(actor[2]) + 8) / 16;
                                int tileY = (toPixels(actor[3]) + 8) / 16;
                                // Decisions happen only on cells with odd row and odd column, the
                                // junctions where both axes are open between the pillars.
                                if ((tileX & 1) == 1 && (tileY & 1) == 1) {
                                    int dx = playerCellX - tileX;
                                    int dy = playerCellY - tileY;
                                    int absDx = Math.abs(dx);
                                    int absDy = Math.abs(dy);
                                    boolean turned = false;
                                    // The actor chases only if the player is within the chase
                                    // radius on both axes and a roll of 0 to 127 reaches the
                                    // threshold. For type 0 that is radius 1 and threshold 64, so
                                    // half the time.
                                    if (absDx <= getChaseRadius(type) && absDy <= getChaseRadius(type) && getChaseThreshold(type) <= randomBelow(128)) {
                                        // Even while chasing, a roll above 128 minus half the turn
                                        // weight picks a random direction. For type 0 that is
                                        // above 93, a 34 in 128 chance.
                                        if (randomBelow(128) > 128 - (getTurnWeight(type) >> 1)) {
                                            actor[6] = randomBelow(4);
                                            if (actor[6] == 2) {
                                                actor[8] = 1;
                                            } else if (actor[6] == 3) {
                                                actor[8] = 0;
                                            } else {
                                                actor[8] = randomBelow(2);
                                            }
                                            turned = true;
                                        } else if (absDx <= absDy && dy != 0) {
                                            if (absDx < absDy || dx == 0) {
                                                if (dy < 0) {
                                                    actor[6] = 0;
                                                    actor[8] = randomBelow(2);
                                                    turned = true;
                                                } else if (dy > 0) {
                                                    actor[6] = 1;
                                                    actor[8] = randomBelow(2);
                                                    turned = true;
                                                }
                                            }
                                        } else if (dx < 0) {
                                            actor[6] = 2;
                                            actor[8] = 1;
                                            turned = true;
                                        } else if (dx > 0) {
                                            actor[6] = 3;
                                            actor[8] = 0;
                                            turned = true;
                                        }
                                    }
                                    if (!turned) {
                                        // Without a chase turn, a roll above 128 minus the full
                                        // turn weight turns at random. For type 0 that is above
                                        // 58, a 69 in 128 chance. The actor is snapped to the cell
                                        // so it leaves exactly on the grid line.
                                        if (randomBelow(128) > 128 - getTurnWeight(type)) {
                                            actor[2] = toScaled(tileX) * 16;
                                            actor[3] = toScaled(tileY) * 16;
                                            actor[6] = randomBelow(4);
                                            if (actor[6] == 2) {
                                                actor[8] = 1;
                                            } else if (actor[6] == 3) {
                                                actor[8] = 0;
                                            } else {
                                                actor[8] = randomBelow(2);
                                            }
                                        }
                                    } else {
                                        // A chase turn also snaps to the cell, which keeps the
                                        // actor aligned with the corridor it turns into.
                                        actor[2] = toScaled(tileX) * 16;
                                        actor[3] = toScaled(tileY) * 16;
                                    }
                                }
                            }
                        }
                        // An actor dies when its centre cell holds fire or a burning block.
                        // actorDied records that any actor has died, which fails bonus rules 0
                        // and 5.
                        int centreX = toPixels(actor[2]) + 8;
                        int centreY = toPixels(actor[3]) + 8;
                        byte[] cell;
                        if ((cell = tileMap[centreY / 16][centreX / 16])[0] != 4 && (cell[0] != 2 || cell[2] != 1)) {
                            continue;
                        }
                        actorDied = 1;
                        actor[0] = 20;
                        actor[9] = 15;
                        // Score index is the type's base plus the chain so far. For example, type
                        // 2 as the third kill in a chain gives 2 + 2 = 4, and scoreValues[4] = 10
                        // displays 1000.
                        actor[10] = getScoreIndex(type) + chainCounter;
                        chainCounter++;
                        if (chainCounter > 18) {
                            chainCounter = 18;
                            break;
                        }
                        continue;
                    case 20:
                        // A hit actor freezes for 15 ticks, then plays an 8-tick dying animation.
                        // It pays its score when that animation ends and then shows the points for
                        // 15 more ticks before its slot is freed.
                        if (--actor[9] <= 0) {
                            actor[0] = 30;
                            actor[7] = 0;
                            chainCounter = 0;
                        }
                        break;
                    case 30:
                        if (++actor[7] >= 8) {
                            actor[0] = 40;
                            actor[7] = 0;
                            actor[9] = 15;
                            addScore(this.scoreValues[actor[10]]);
                        }
                        break;
                    case 40:
                        if (--actor[9] <= 0) {
                            actor[0] = 0;
                            actor[7] = 0;
                            break;
                        }
                        break;
                    case 50:
                        // An emerging actor is invisible and harmless while its timer counts from
                        // 0 up to 11, then it starts moving.
                        if (++actor[9] >= 11) {
                            actor[0] = 10;
                            break;
                        } else {
                            break;
                        }
                }
            }
        }
    }

    private void checkPlayerHit() {
        // Cooldown, a dying player, or no moving actor overlapping ends the check. Only actors in
        // state 10 can kill.
        if (cooldown > 0) {
            return;
        }
        int playerPixelX = toPixels(playerX);
        int playerPixelY = toPixels(playerY);
        if (playerState != 0) {
            return;
        }
        int index = 0;
        while (index < 11) {
            int[] actor = actors[index];
            // Both hit boxes are 8 by 8: the player's is inset 4 pixels and the actor's 2 pixels,
            // so the sprites must overlap well before contact counts.
            if (10 != actor[0] || !rectsOverlap(playerPixelX + 4, playerPixelY + 4, 8, 8, toPixels(actor[2]) + 2, toPixels(actor[3]) + 2, 8, 8)) {
                index++;
                continue;
            }
            playerState = 10;
            GameScreen.vibrate();
            this.soundPlayer.playOnceSound(18);
            setSoftkeys(-1, -1);
            animPhase = 0;
            return;
        }
    }

    private void drawActors(Graphics graphics) {
        int drawX;
        int drawY;
        int frame = 0;
        for (int slot = 0; slot < 11; slot++) {
            int[] actor = actors[slot];
            if (0 != actor[0]) {
                drawX = toPixels(actor[2]);
                drawY = toPixels(actor[3]);
                switch (actor[0]) {
                    case 10:
                        // Moving uses frames 0 to 3 and a hit actor frame 4, each offset by five
                        // frames per type. Dying uses frames 40 to 43, which every type shares.
                        frame = actor[7] >> 1;
                        break;
                    case 20:
                        frame = 4;
                        break;
                    case 30:
                        frame = 40 + (actor[7] >> 1);
                        break;
                    case 40:
                        // The popup shows the points awarded, scoreValues times 100, in place of
                        // the sprite.
                        this.smallFont.drawString(graphics, String.valueOf(this.scoreValues[actor[10]] * 100), drawX - cameraX, drawY + this.screenOffsetY, 20);
                        continue;
                    case 50:
                        continue;
                }
                if (30 != actor[0]) {
                    frame += actor[1] * 5;
                }
                drawSprite(graphics, this.sprites[1], drawX - cameraX, drawY + this.screenOffsetY, enemyRects[frame][0], enemyRects[frame][1], enemyRects[frame][2], enemyRects[frame][3]);
            }
        }
    }

    private void updateBombs() {
        // Scans only the interior, rows 1 to 11 and columns 1 to 29, and only cells whose timer is
        // non-zero.
        for (int row = 1; row < 12; row++) {
            for (int col = 1; col < 30; col++) {
                byte[] cell = tileMap[row][col];
                if (0 != cell[1]) {
                    // Bit 0 of field 3 skips one tick. spreadBlast sets it on right and down rays,
                    // which this scan reaches later in the same pass, so those cells do not lose a
                    // tick that the left and up cells, already passed, did not.
                    if (bitAnd(cell[3], 1) != 0) {
                        switch (cell[0]) {
                            case 3:
                                spawnSpark(col, row, cell[1] >> 1 & 3);
                                break;
                        }
                        cell[3] &= ~1;
                    } else {
                        cell[1]--;
                        switch (cell[0]) {
                            case 2:
                                if (cell[2] == 1) {
                                    drawFlameTile(col, row, cell[1]);
                                }
                                break;
                            case 3:
                                // With flag 16 a bomb fuse never runs out: a timer from 2 to 15
                                // jumps back up by 16, so 15 becomes 31. Only a blast or
                                // triggerDetonators, both of which set the timer to 1, can fire
                                // it.
                                if (hasItemFlag(16) && cell[1] >= 2 && cell[1] < 16) {
                                    cell[1] += 16;
                                }
                                if (cell[1] < 4) {
                                    spawnSpark(col, row, 2);
                                    break;
                                } else {
                                    spawnSpark(col, row, cell[1] >> 1 & 3);
                                    break;
                                }
                            case 4:
                                drawExplosionTile(col, row, cell[2], cell[1]);
                                break;
                        }
                        // At zero a burning block or fire cell becomes empty and is repainted, and
                        // a bomb explodes and frees a bomb slot. Other kinds keep their cell.
                        if (cell[1] <= 0) {
                            switch (cell[0]) {
                                case 2:
                                    if (cell[2] == 1) {
                                        break;
                                    } else {
                                        continue;
                                    }
                                case 3:
                                    detonateBomb(col, row, false);
                                    activeBombs--;
                                    if (activeBombs < 0) {
                                        activeBombs = 0;
                                    }
                                    continue;
                                case 4:
                                    break;
                                default:
                                    continue;
                            }
                            cell[0] = 0;
                            cell[1] = 0;
                            clearCell(col, row);
                        }
                    }
                }
            }
        }
    }

    private void placeBomb(int col, int row, int fuse) {
        // Refused once the bomb limit is reached. On an empty cell the bomb is queued for the
        // detonator, and on a fire cell it explodes at once with allowReplace set.
        if (activeBombs >= maxBombs) {
            return;
        }
        byte[] cell;
        switch ((cell = tileMap[row][col])[0]) {
            case 0:
                cell[0] = 3;
                cell[1] = (byte) fuse;
                queueDetonator(col, row);
                activeBombs++;
                break;
            case 4:
                detonateBomb(col, row, true);
                break;
        }
    }

    // [map, drawing]
    private void clearCell(int col, int row) {
        // Finds which buffer half holds the column. For example, column 17 gives half 1 at x = 272
        // - 240 = 32.
        int half = col / 15;
        int offset = half * 240;
        fillCell(tileGraphics[half], col * 16 - offset, row * 16);
    }

    private static void fillCell(Graphics graphics, int x, int y) {
        graphics.setColor(5283840);
        graphics.fillRect(x, y, 16, 16);
    }

    private void drawCellPickup(int col, int row, int kind) {
        int frame;
        int half = col / 15;
        int offset = half * 240;
        // Item frames are 0 plus the level's item kind, the exit is frame 14, and the bonus pickup
        // is 8 plus bonusKind. Other kinds draw nothing.
        switch (kind) {
            case 5:
                frame = 0 + levelItems[8];
                break;
            case 6:
                frame = 14;
                break;
            case 7:
                frame = 8 + bonusKind;
                break;
            default:
                return;
        }
        clearCell(col, row);
        drawSprite(tileGraphics[half], this.sprites[3], col * 16 - offset, row * 16, itemRects[frame][0], itemRects[frame][1], itemRects[frame][2], itemRects[frame][3]);
    }

    private void drawFlameTile(int col, int row, int frame) {
        if (frame <= 7) {
            // A burning block's frame comes from its timer: 7 to 4 give frame 2, then 3 gives 3, 2
            // gives 4, 1 gives 5 and 0 gives 6. Timers above 7 are not drawn.
            int frameIndex = 2 + (4 - (frame > 4 ? 4 : frame));
            int half = col / 15;
            int offset = half * 240;
            fillCell(tileGraphics[half], col * 16 - offset, row * 16);
            drawSprite(tileGraphics[half], this.sprites[2], col * 16 - offset, row * 16, tileRects[frameIndex][0], tileRects[frameIndex][1], tileRects[frameIndex][2], tileRects[frameIndex][3]);
        }
    }

    private void drawExplosionTile(int col, int row, int kind, int time) {
        int half = col / 15;
        int offset = half * 240;
        int frameBase = 0;
        // Each fire piece has seven frames indexed by the time left. The first tick, at time 7,
        // draws nothing.
        if (7 <= time) {
            return;
        }
        // kind is the direction bits from spreadBlast: 0 centre, 1 or 2 horizontal, 4 or 8
        // vertical. Adding 16 marks a ray tip, giving 17 left end, 18 right end, 20 top and 24
        // bottom.
        switch (kind) {
            case 0:
                frameBase = 7;
                break;
            case 1:
            case 2:
                frameBase = 49;
                break;
            case 4:
            case 8:
                frameBase = 42;
                break;
            case 17:
                frameBase = 28;
                break;
            case 18:
                frameBase = 35;
                break;
            case 20:
                frameBase = 14;
                break;
            case 24:
                frameBase = 21;
                break;
        }
        int frameIndex = frameBase + time;
        fillCell(tileGraphics[half], col * 16 - offset, row * 16);
        drawSprite(tileGraphics[half], this.sprites[2], col * 16 - offset, row * 16, tileRects[frameIndex][0], tileRects[frameIndex][1], tileRects[frameIndex][2], tileRects[frameIndex][3]);
    }

    /**
     * Returns true when the ray must stop here. A soft block reveals its hidden exit or item or
     * starts burning, a bomb is set to explode next tick, hitting the exit or item sets
     * pendingDrop (the item itself is destroyed), and a wall simply stops the ray.
     */
    private boolean spreadBlast(int col, int row, int dir, boolean stopHere, boolean markFlag, boolean allowReplace) {
        byte[] target;
        int targetIndex;
        byte value;
        byte[] cell;
        if ((cell = tileMap[row][col])[0] != 0 && cell[0] != 4) {
            // A block holding the exit or item opens straight away. A plain block burns for 7
            // ticks. One already burning stops the ray unchanged.
            if (cell[0] == 2) {
                if ((cell[3] & 16) != 0) {
                    cell[3] = 0;
                    cell[0] = 6;
                    cell[1] = 0;
                    blocksDestroyed++;
                    drawCellPickup(col, row, 6);
                } else if ((cell[3] & 32) != 0) {
                    cell[3] = 0;
                    cell[0] = 5;
                    cell[1] = 0;
                    blocksDestroyed++;
                    drawCellPickup(col, row, 5);
                } else if (cell[2] != 1) {
                    cell[2] = 1;
                    blocksDestroyed++;
                    cell[1] = 7;
                }
                if (markFlag) {
                    cell[3] |= 1;
                }
                return true;
            }
            if (cell[0] == 3) {
                cell[1] = 1;
                if (markFlag) {
                    cell[3] |= 1;
                }
                return true;
            }
            if (cell[0] == 6) {
                // exitHits here counts hits on the exit, capped at 8. Bonus rule 5 needs 3.
                this.pendingDrop = 1;
                lastHitTile[0] = col;
                lastHitTile[1] = row;
                this.exitHits++;
                if (this.exitHits >= 8) {
                    this.exitHits = 8;
                }
                return true;
            }
            if (cell[0] == 5) {
                this.pendingDrop = 1;
                lastHitTile[0] = col;
                lastHitTile[1] = row;
                tileMap[row][col][0] = 0;
                clearCell(col, row);
                return true;
            }
            return true;
        }
        // Crossing existing fire resets its timer to 7 and overwrites its direction. A blast
        // centre, with direction 0, is only taken over when allowReplace is set.
        if (cell[0] == 4) {
            cell[0] = 4;
            if (cell[2] != 0) {
                cell[2] = (byte) dir;
                target = cell;
                targetIndex = 1;
                value = 7;
            } else {
                if (!allowReplace) {
                    return true;
                }
                cell[2] = (byte) dir;
                target = cell;
                targetIndex = 1;
                value = 7;
            }
        } else {
            // An empty cell becomes fire with a 7-tick timer and this ray's direction bit.
            cell[0] = 4;
            cell[1] = 7;
            target = cell;
            targetIndex = 2;
            value = (byte) dir;
        }
        target[targetIndex] = value;
        if (markFlag) {
            cell[3] |= 1;
        }
        // The last cell in range gets the tip bit, but the ray still counts as stopped.
        if (stopHere) {
            cell[2] |= 16;
            drawExplosionTile(col, row, cell[2], cell[1]);
            return true;
        }
        drawExplosionTile(col, row, cell[2], cell[1]);
        return false;
    }

    private void detonateBomb(int col, int row, boolean allowReplace) {
        // Turns the bomb cell into a blast centre, bumps bombsDetonated up to 256 for bonus rule
        // 3, and adds an 8-tick flame overlay.
        byte[] cell = tileMap[row][col];
        int range = blastRange;
        cell[0] = 4;
        cell[1] = 7;
        cell[2] = 0;
        bombsDetonated++;
        if (this.bombsDetonated > 256) {
            this.bombsDetonated = 256;
        }
        drawExplosionTile(col, row, 0, cell[1]);
        spawnFlame(col, row, 8);
        if (this.model.soundMode == 2) {
            this.soundPlayer.playOnceSound(11);
        }
        // Rays run left, up, right, then down, each up to blastRange cells. Each stops at the
        // border or when spreadBlast reports a stop. For example, range 2 from (5, 5) reaches (4,
        // 5) and then (3, 5), which gets the tip.
        for (int step = 1; step <= range && col - step >= 1 && !spreadBlast(col - step, row, 1, step == range, allowReplace, allowReplace); step++) {
        }
        for (int step = 1; step <= range && row - step >= 1 && !spreadBlast(col, row - step, 4, step == range, allowReplace, allowReplace); step++) {
        }
        for (int step = 1; step <= range && col + step < 30 && !spreadBlast(col + step, row, 2, step == range, true, allowReplace); step++) {
        }
        for (int step = 1; step <= range; step++) {
            if (row + step >= 13) {
                return;
            }
            if (spreadBlast(col, row + step, 8, step == range, true, allowReplace)) {
                return;
            }
        }
    }

    private static void resetDetonators() {
        detonatorQueue = null;
        System.gc();
        detonatorQueue = new byte[16][2];
    }

    private static void queueDetonator(int col, int row) {
        // Takes the first empty entry. When all 16 are used the bomb is not queued and can only go
        // off by fuse or blast.
        for (int index = 0; index < 16; index++) {
            if (0 == detonatorQueue[index][0]) {
                detonatorQueue[index][0] = (byte) col;
                detonatorQueue[index][1] = (byte) row;
                return;
            }
        }
    }

    /**
     * Fires the oldest queued entry whose cell still holds a bomb by setting its timer to 1, so
     * updateBombs explodes it on the next scan, and clears that entry. Only one bomb is fired per
     * call, so holding the key fires bombs one tick apart.
     */
    private static void triggerDetonators() {
        for (int index = 0; index < 16; index++) {
            byte[] cell;
            if (0 != detonatorQueue[index][0] && (cell = tileMap[detonatorQueue[index][1]][detonatorQueue[index][0]])[0] == 3) {
                cell[1] = 1;
                detonatorQueue[index][0] = 0;
                return;
            }
        }
    }

    private static void removeDetonators() {
        // Each empty or stale entry is replaced by the one after it, which is then cleared. A
        // single pass moves later entries up, keeping the queue oldest first.
        for (int index = 0; index < 15; index++) {
            byte[] entry = detonatorQueue[index];
            byte[] cell;
            if (0 == entry[0]) {
                detonatorQueue[index][0] = detonatorQueue[index + 1][0];
                detonatorQueue[index][1] = detonatorQueue[index + 1][1];
                detonatorQueue[index + 1][0] = 0;
            } else if ((cell = tileMap[entry[1]][entry[0]])[0] != 3) {
                detonatorQueue[index][0] = detonatorQueue[index + 1][0];
                detonatorQueue[index][1] = detonatorQueue[index + 1][1];
                detonatorQueue[index + 1][0] = 0;
                detonatorQueue[index + 1][1] = 0;
            }
        }
    }

    // [level setup]
    private void loadLevel() {
        System.gc();
        // The item table is allocated once and zeroed on each load.
        if (null == levelItems) {
            levelItems = new int[10];
        }
        for (int index = 0; index < levelItems.length; index++) {
            levelItems[index] = 0;
        }
        createBuffers();
        // resetSaved runs before the copy, so score, level and the power-up counts start from zero
        // and lives from 2. applySettings then lifts range and bombs to 1.
        resetSaved();
        blastRange = savedBlastRange;
        maxBombs = savedMaxBombs;
        itemFlags = savedItemFlags;
        score = savedScore;
        level = savedLevel;
        lives = savedLives;
        applySettings(false);
        paused = false;
        menuCursor = 0;
        // A positive saved base resumes straight into a timed stage. Otherwise play begins at the
        // menu.
        if (savedLevelBase > 0) {
            levelSpawnBase = savedLevelBase - 1;
        }
        changeState(savedLevelBase > 0 ? 31 : 10);
        setSoftkeys(5, 4);
        System.gc();
    }

    private static void buildFreeCells(int maxX, int maxY) {
        System.gc();
        if (null == freeCells) {
            freeCells = new short[256];
        }
        if (null == freeCellOrder) {
            freeCellOrder = new short[256];
        }
        int count = 0;
        for (int row = 1; row < 13; row++) {
            for (int col = 1; col < 30; col++) {
                // Collects empty interior cells but skips the top-left block of columns below maxX
                // and rows below maxY. For example, (3, 3) excludes cells (1, 1), (1, 2) and (2,
                // 1) so the player's start stays clear.
                if (tileMap[row][col][0] == 0 && (col >= maxX || row >= maxY)) {
                    freeCells[count] = (short) (row * 30 + col);
                    count++;
                }
            }
        }
        freeCellCount = count;
        // At most 249 interior cells are empty (319 minus 70 pillars), so the 256-entry arrays
        // never overflow and the tail is padded with -1.
        for (int index = count; index < 256; index++) {
            freeCells[index] = -1;
        }
        for (int index = 0; index < 256; index++) {
            freeCellOrder[index] = (short) index;
        }
    }

    private void placeStartBlocks() {
        int count;
        // Places 52 plus twice the level plain blocks, then one exit block and one item block.
        // blocksTarget counts all of them: 54 at level 0 and 152 at level 49.
        this.blocksTarget = (count = 52 + (level << 1)) + 2;
        for (int placed = 0; placed < count; placed++) {
            int index = randomBelow(freeCellCount);
            short cell = freeCellOrder[index];
            short packed;
            int col = (packed = freeCells[cell]) % 30;
            int row = (packed - col) / 30;
            tileMap[row][col][0] = 2;
            tileMap[row][col][2] = 0;
            tileMap[row][col][3] = 0;
            for (int shift = index; shift < 255; shift++) {
                freeCellOrder[shift] = freeCellOrder[shift + 1];
            }
            freeCellCount--;
        }
        // one block hides the exit (flag 16)
        int index = randomBelow(freeCellCount);
        short cell = freeCellOrder[index];
        short packed;
        int col = (packed = freeCells[cell]) % 30;
        int row = (packed - col) / 30;
        tileMap[row][col][0] = 2;
        tileMap[row][col][2] = 0;
        tileMap[row][col][3] = 16;
        for (int shift = index; shift < 255; shift++) {
            freeCellOrder[shift] = freeCellOrder[shift + 1];
        }
        freeCellCount--;
        // one block hides the power-up (flag 32)
        int itemIndex = randomBelow(freeCellCount);
        short itemCell = freeCellOrder[itemIndex];
        short itemPacked;
        int itemCol = (itemPacked = freeCells[itemCell]) % 30;
        int itemRow = (itemPacked - itemCol) / 30;
        tileMap[itemRow][itemCol][0] = 2;
        tileMap[itemRow][itemCol][2] = 0;
        tileMap[itemRow][itemCol][3] = 32;
        for (int shift = itemIndex; shift < 255; shift++) {
            freeCellOrder[shift] = freeCellOrder[shift + 1];
        }
        freeCellCount--;
    }

    private static void createBuffers() {
        if (null == tileBuffers) {
            tileBuffers = new Image[2];
        }
        if (null == tileGraphics) {
            tileGraphics = new Graphics[2];
        }
        for (int index = 0; index < 2; index++) {
            if (null == tileBuffers[index]) {
                // 208 pixels is 13 rows of 16, and 240 is 15 columns. The buffers survive between
                // levels and are only rebuilt after releaseResources drops them.
                tileBuffers[index] = Image.createImage(240, 208);
            }
            if (null == tileGraphics[index]) {
                tileGraphics[index] = tileBuffers[index].getGraphics();
            }
        }
    }

    private static void clearTiles() {
        for (int index = 0; index < 2; index++) {
            // The buffers are painted with the background colour before the map is reset, so
            // drawTiles only has to paint non-empty cells.
            tileGraphics[index].setColor(5283840);
            tileGraphics[index].fillRect(0, 0, tileBuffers[index].getWidth(), tileBuffers[index].getHeight());
        }
        System.gc();
        if (null == tileMap) {
            tileMap = new byte[13][30][4];
        } else {
            for (int row = 0; row < tileMap.length; row++) {
                for (int col = 0; col < tileMap[row].length; col++) {
                    for (int field = 0; field < tileMap[row][col].length; field++) {
                        tileMap[row][col][field] = 0;
                    }
                }
            }
        }
        // Walls line column 0 and rows 0 and 12. Column 29 stays open, and the movement code
        // treats column 30 and beyond as solid.
        for (int row = 0; row < 13; row++) {
            tileMap[row][0][0] = 1;
        }
        for (int col = 0; col < 30; col++) {
            tileMap[0][col][0] = 1;
            tileMap[12][col][0] = 1;
        }
        for (int row = 1; row < 12; row++) {
            for (int col = 1; col < 30; col++) {
                // Pillars stand where both the row and the column are even, leaving corridors on
                // every odd row and column.
                if ((row & 1) != 1 && (col & 1) != 1) {
                    tileMap[row][col][0] = 1;
                }
            }
        }
    }

    private void drawTiles() {
        int frame = 0;
        // Tile frames are the kind minus 1, so a wall is frame 0 and a block frame 1.
        for (int col = 0; col < 30; col++) {
            int half = col / 15;
            int offset = half * 240;
            for (int row = 0; row < 13; row++) {
                if (0 != tileMap[row][col][0]) {
                    frame = tileMap[row][col][0] - 1;
                    drawSprite(tileGraphics[half], this.sprites[2], col * 16 - offset, row * 16, tileRects[frame][0], tileRects[frame][1], tileRects[frame][2], tileRects[frame][3]);
                }
            }
        }
    }

    /**
     * Each layout is ten octal digits, lowest first. Digits 0..7 give how many enemies of each
     * enemyTypes type to spawn. Digit 8 is the item kind, which is also the type released when the
     * exit or the item is bombed. Digit 9 is the bonus rule. Example: 8 * 3 + 5 gives
     * levelItems[0] = 5 and levelItems[1] = 3. level must be 0..49.
     */
    private void decodeLevel() {
        int code = levelLayouts[level];
        for (int index = 0; index < 10; index++) {
            levelItems[index] = code & 7;
            code /= 8;
        }
        // Every per-level bonus counter is reset here, so a new level or a replay after death
        // starts its rule from the beginning.
        bonusKind = levelItems[9];
        exitHits = 0;
        bombsDetonated = 0;
        blocksDestroyed = 0;
        exitFound = 0;
        actorDied = 0;
        stageSubState = 0;
    }

    private void placeBonusTile() {
        // Rebuilds the list with no corner exclusion, so the pickup may land anywhere empty, even
        // next to the player.
        buildFreeCells(0, 0);
        byte[] cell;
        int index = randomBelow(freeCellCount);
        short freeIndex = freeCellOrder[index];
        short packed;
        int col = (packed = freeCells[freeIndex]) % 30;
        int row = (packed - col) / 30;
        (cell = tileMap[row][col])[3] = 0;
        cell[0] = 7;
        cell[1] = 0;
        drawCellPickup(col, row, 7);
        for (int shift = index; shift < 255; shift++) {
            freeCellOrder[shift] = freeCellOrder[shift + 1];
        }
        freeCellCount--;
    }

    // [stage rules]
    private boolean isStageComplete() {
        // Each bonusKind runs its own small state machine on stageSubState. Once settled at -1 it
        // returns false, so the bonus pickup is placed at most once per level.
        if (stageSubState == -1) {
            return false;
        }
        switch (bonusKind) {
            case 0:
                switch (stageSubState) {
                    case 0:
                        // Rule 0 pays out if the player reaches the exit with enemies alive before
                        // any enemy has died.
                        if (actorDied == 1) {
                            stageSubState = -1;
                            return false;
                        }
                        if (exitFound == 1) {
                            stageSubState = -1;
                            return true;
                        }
                        break;
                }
                break;
            case 1:
                // Rule 1, after every enemy is gone, needs one unbroken run of 28 cells
                // horizontally, 10 vertically and 28 horizontally, or 10, 28 and 10. Any movement
                // on the other axis during a leg sends it back to state 1.
                int absX = Math.abs(crossingsX);
                int absY = Math.abs(crossingsY);
                switch (stageSubState) {
                    case 0:
                        if (0 == actorCount) {
                            stageSubState = 1;
                        }
                        break;
                    case 1:
                        if (absX >= 28) {
                            stageSubState = 2;
                            crossingsX = 0;
                            crossingsY = 0;
                            break;
                        } else if (absY >= 10) {
                            stageSubState = 12;
                            crossingsX = 0;
                            crossingsY = 0;
                        }
                        break;
                    case 2:
                        if (absX != 0) {
                            stageSubState = 1;
                            break;
                        } else if (absY >= 10) {
                            stageSubState = 3;
                            crossingsX = 0;
                            crossingsY = 0;
                        }
                        break;
                    case 3:
                        if (absY != 0) {
                            stageSubState = 1;
                            break;
                        } else if (absX >= 28) {
                            stageSubState = -1;
                            return true;
                        }
                        break;
                    case 12:
                        if (absY != 0) {
                            stageSubState = 1;
                            break;
                        } else if (absX >= 28) {
                            stageSubState = 13;
                            crossingsX = 0;
                            crossingsY = 0;
                        }
                        break;
                    case 13:
                        if (absX != 0) {
                            stageSubState = 1;
                            break;
                        } else if (absY >= 10) {
                            stageSubState = -1;
                            return true;
                        }
                        break;
                }
                break;
            case 2:
                switch (stageSubState) {
                    case 0:
                        // Rule 2 pays out for killing every enemy without destroying a single
                        // block.
                        if (blocksDestroyed > 0) {
                            stageSubState = -1;
                            return false;
                        }
                        if (0 == actorCount) {
                            stageSubState = -1;
                            return true;
                        }
                        break;
                }
                break;
            case 3:
                switch (stageSubState) {
                    case 0:
                        // Rule 3 starts counting detonations once the enemies are gone and pays
                        // out at 128.
                        if (0 == actorCount) {
                            stageSubState = 1;
                            bombsDetonated = 0;
                        }
                        break;
                    case 1:
                        if (bombsDetonated >= 128) {
                            stageSubState = -1;
                            return true;
                        }
                        break;
                }
                break;
            case 4:
                switch (stageSubState) {
                    case 0:
                        // Rule 4 fails if the enemies are cleared first. After the player reaches
                        // the open exit, the mask in bonusKeyMask must be held from the very next
                        // tick. Success comes on the twelfth consecutive held tick, and any
                        // release fails the rule.
                        if (0 == actorCount) {
                            stageSubState = -1;
                            return false;
                        }
                        if (exitFound == 1) {
                            bonusKeyMask = 87070;
                            holdCount = 0;
                            stageSubState = 1;
                            return false;
                        }
                        break;
                    case 1:
                        if (isKeyDown(bonusKeyMask)) {
                            if (holdCount++ > 10) {
                                stageSubState = -1;
                                return true;
                            }
                        } else {
                            stageSubState = -1;
                            return false;
                        }
                        break;
                }
                break;
            case 5:
                switch (stageSubState) {
                    case 0:
                        // Rule 5 needs every soft block destroyed and then three blast hits on the
                        // exit, with no enemy dying at any point.
                        if (actorDied == 1) {
                            stageSubState = -1;
                            return false;
                        }
                        if (blocksDestroyed >= blocksTarget) {
                            stageSubState = 1;
                        }
                        break;
                    case 1:
                        if (actorDied == 1) {
                            stageSubState = -1;
                            return false;
                        }
                        if (this.exitHits >= 3) {
                            stageSubState = -1;
                            return true;
                        }
                        break;
                }
                break;
        }
        return false;
    }

    // [scene output, completion]
    private void drawBackground(Graphics graphics) {
        // The two buffer halves are stitched at screen x 240 minus cameraX. For example, cameraX
        // 100 shows columns 100 to 239 of the first half at x 0 and the first 100 pixels of the
        // second half at x 140.
        if (cameraX < 240) {
            drawSprite(graphics, tileBuffers[0], 0, this.screenOffsetY, cameraX, 0, 240 - cameraX, 208);
        }
        if (cameraX > 0) {
            int width = cameraX > 240 ? 240 : cameraX;
            drawSprite(graphics, tileBuffers[1], -cameraX + 240, this.screenOffsetY, 0, 0, width, 208);
        }
        // Past 240, the first half is drawn again at the right edge, after the second half.
        if (cameraX > 240) {
            drawSprite(graphics, tileBuffers[0], -cameraX + 240 + 240, this.screenOffsetY, 0, 0, cameraX - 240, 208);
        }
    }

    private void drawStatusBar(Graphics graphics) {
        // The status strip covers the top 48 pixels. Time shows as timeLeft / 10, and lives are
        // placed by subtracting the layout x from the screen width.
        int seconds = timeLeft / 10;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, 48);
        this.largeFont.drawString(graphics, new StringBuffer().append(this.menuLabels[labelLayout[4][0]]).append(" ").append(BitmapFont.formatNumber(score * 100, 10)).toString(), labelLayout[4][1], labelLayout[4][2], labelLayout[4][3]);
        this.largeFont.drawString(graphics, new StringBuffer().append(this.menuLabels[labelLayout[5][0]]).append(" ").append(seconds).toString(), labelLayout[5][1], labelLayout[5][2], labelLayout[5][3]);
        this.largeFont.drawString(graphics, new StringBuffer().append(this.menuLabels[labelLayout[1][0]]).append(lives).toString(), this.screenWidth - labelLayout[1][1], labelLayout[1][2], labelLayout[1][3]);
    }

    private void changeState(int state) {
        // The state is set before the entry work, so branches that test gameState, such as
        // isCellBlocked during setup, already see the new value.
        gameState = state;
        switch (gameState) {
            case 10:
                this.paused = false;
                this.menuCursor = 0;
                resetSaved();
                blastRange = savedBlastRange;
                maxBombs = savedMaxBombs;
                itemFlags = savedItemFlags;
                score = savedScore;
                level = savedLevel;
                lives = savedLives;
                applySettings(false);
                this.paused = false;
                this.menuCursor = 0;
                setSoftkeys(0, 1);
                break;
            case 11:
                // A normal level gets 3000 ticks and a cleared actor, effect and bomb state before
                // the map is rebuilt.
                stateTimer = 0;
                timeLeft = 3000;
                firstClear = 0;
                resetPlayer();
                resetActors();
                resetSlots();
                resetDetonators();
                activeBombs = 0;
                pendingDrop = 0;
                decodeLevel();
                // The map is cleared twice on purpose. spawnLevelActors marks every enemy cell as a
                // wall, so the second buildFreeCells(3, 3) leaves those cells out. This second
                // clearTiles then wipes the marks, and placeStartBlocks draws from the list built
                // before it. As a result no block lands on an enemy or in the start corner.
                clearTiles();
                buildFreeCells(10, 8);
                spawnLevelActors();
                buildFreeCells(3, 3);
                clearTiles();
                placeStartBlocks();
                drawTiles();
                cameraX = 0;
                introPhase = 0;
                introTick = 0;
                setSoftkeys(-1, -1);
                this.soundPlayer.playOnceSound(19);
                break;
            case 20:
                setSoftkeys(hasItemFlag(16) ? 3 : -1, 2);
                if (this.model.soundMode == 1) {
                    this.soundPlayer.loop(23);
                    break;
                }
                break;
            case 30:
                setSoftkeys(hasItemFlag(16) ? 3 : -1, 2);
                if (this.model.soundMode == 1) {
                    this.soundPlayer.loop(23);
                    break;
                }
                break;
            // The timed stage gets 600 ticks. Its map and enemies are built in update when this
            // message state ends.
            case 31:
                resetPlayer();
                resetActors();
                resetSlots();
                resetDetonators();
                activeBombs = 0;
                pendingDrop = 0;
                setSoftkeys(-1, -1);
                stateTimer = 0;
                timeLeft = 600;
                this.soundPlayer.playOnceSound(19);
                break;
            case 40:
            case 45:
                setSoftkeys(-1, -1);
                stateTimer = 0;
                this.soundPlayer.playOnceSound(20);
                break;
            case 50:
                savedScore = score;
                commitScore();
                animPhase = 0;
                playerState = 0;
                // The all-clear screen parks the player 8 pixels off the left edge.
                playerX = toScaled(-8);
                stateTimer = 0;
                setSoftkeys(-1, 4);
                this.soundPlayer.playOnceSound(22);
                break;
            case 60:
                savedScore = score;
                commitScore();
                stateTimer = 0;
                setSoftkeys(0, -1);
                this.soundPlayer.playOnceSound(21);
                break;
            case 70:
                stateTimer = 0;
                break;
        }
    }

    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int loX;
        int hiX;
        int startX;
        int endX;
        // Uses the wider box as the range and checks whether either edge of the narrower box falls
        // inside it, with edges inclusive. For example, two 8-wide boxes at x 0 and x 8 touch and
        // count as overlapping.
        if (w1 >= w2) {
            loX = x1;
            hiX = x1 + w1;
            startX = x2;
            endX = x2 + w2;
        } else {
            loX = x2;
            hiX = x2 + w2;
            startX = x1;
            endX = x1 + w1;
        }
        int loY;
        int hiY;
        int startY;
        int endY;
        if (h1 >= h2) {
            loY = y1;
            hiY = y1 + h1;
            startY = y2;
            endY = y2 + h2;
        } else {
            loY = y2;
            hiY = y2 + h2;
            startY = y1;
            endY = y1 + h1;
        }
        if ((startX >= loX && startX <= hiX || endX >= loX && endX <= hiX) && (startY >= loY && startY <= hiY || endY >= loY && endY <= hiY)) {
            return true;
        }
        return false;
    }

    private void updateStage() {
        // Dropped enemies all start emerging on the hit cell. spawnActor gives up quietly once all
        // 11 slots are used.
        if (this.pendingDrop == 1) {
            for (int index = 0; index < 8; index++) {
                spawnActor(lastHitTile[0], lastHitTile[1], levelItems[8], 50);
            }
            actorCount = 1;
            this.pendingDrop = 0;
        }
        // firstClear latches to 1 the first time no actors remain and stays set until state 11
        // resets it.
        if (0 == firstClear && actorCount == 0) {
            firstClear = 1;
        }
        if (isStageComplete()) {
            placeBonusTile();
        }
    }

    public final void render(Graphics graphics) {
        // Draws nothing until the model marks the scene open. It then clears a fixed 240 by 240
        // area before drawing the state's screen.
        if (!this.model.sceneOpen) {
            return;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 240);
        switch (gameState) {
            case 10:
                drawMainMenu(graphics);
                break;
            case 11:
                drawLevelIntro(graphics);
                break;
            case 20:
            case 30:
            case 40:
            case 45:
            case 70:
                drawBackground(graphics);
                drawFlames(graphics);
                drawSparks(graphics);
                drawActors(graphics);
                drawPlayer(graphics);
                drawStatusBar(graphics);
                break;
            case 31:
                drawMessage(graphics);
                break;
            case 50:
                drawAllClear(graphics);
                break;
            case 60:
                drawBackground(graphics);
                drawResult(graphics);
                break;
        }
        // The pause overlay and softkey bar are drawn last so they sit on top of every state's
        // screen.
        if (this.paused) {
            drawPauseMenu(graphics);
        }
        drawHud(graphics);
    }

    public final void update() {
        // frameCounter wraps at 16. Pause input is only read during the two play states, and a
        // paused tick stops here.
        frameCounter = frameCounter + 1 & 15;
        if ((20 == gameState || 30 == gameState) && handlePauseInput()) {
            return;
        }
        switch (gameState) {
            case 10:
                if (wasPressed(270368)) {
                    changeState(11);
                    break;
                } else if (wasPressed(524288)) {
                    releaseResources();
                    break;
                }
                break;
            case 11:
                // The intro ends after 36 ticks or on the key mask 8224. Range and bomb limits are
                // then clamped again.
                cameraX -= 8;
                introTick++;
                switch (introPhase) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (++introTick > 2) {
                            introTick = 0;
                            introPhase++;
                            break;
                        }
                        break;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (++stateTimer <= 35 && !wasPressed(8224)) {
                    break;
                } else {
                    changeState(20);
                    applySettings(false);
                    return;
                }
            case 20:
                clearSparks();
                // When normal time runs out, every enemy is replaced by ten of type 7 placed away
                // from the top-left block.
                if (timeLeft > 0) {
                    timeLeft--;
                    if (timeLeft <= 0) {
                        timeLeft = 0;
                        resetActors();
                        buildFreeCells(10, 8);
                        placeActors(7);
                        this.soundPlayer.playOnceSound(18);
                    }
                }
                // The music switches to track 24 when 100 displayed seconds remain.
                if (this.model.soundMode == 1 && 1000 == timeLeft) {
                    this.soundPlayer.loop(24);
                }
                // Bombs update before actors and the player, so fire lit this tick can kill both
                // in the same tick.
                updateBombs();
                tickFlames();
                updateActors();
                switch (updatePlayer()) {
                    case 1:
                        changeState(40);
                        return;
                    case 2:
                        changeState(70);
                        return;
                    default:
                        if (!this.cheatEntered) {
                            checkPlayerHit();
                        }
                        removeDetonators();
                        // The detonator mask 262144 works only for a live player holding flag 16.
                        if (playerState == 0 && hasItemFlag(16) && isKeyDown(262144)) {
                            triggerDetonators();
                        }
                        updateStage();
                        animFrame = animFrame + 1 & 7;
                        return;
                }
            case 30:
                // In the timed stage the player cannot die: fire is passable there, updatePlayer's
                // death check needs state 20, and checkPlayerHit is not called. The stage ends
                // only when time runs out.
                clearSparks();
                if (timeLeft > 0) {
                    timeLeft--;
                    if (timeLeft <= 0) {
                        timeLeft = 0;
                        changeState(45);
                    }
                }
                updateBombs();
                tickFlames();
                updateActors();
                // Tries a spawn every seventh tick while fewer than 10 actors exist.
                if (spawnTimer++ > 5) {
                    spawnTimer = 0;
                    if (actorCount < 10) {
                        trySpawnEnemy();
                    }
                }
                updatePlayer();
                removeDetonators();
                if (hasItemFlag(16) && isKeyDown(262144)) {
                    triggerDetonators();
                    break;
                }
                break;
            case 31:
                // After 36 ticks of message, builds an open map with walls only and places ten
                // enemies of levelSpawnBase outside the top-left 4 by 4 cells.
                if (++stateTimer > 35) {
                    resetPlayer();
                    clearTiles();
                    buildFreeCells(5, 5);
                    placeActors(levelSpawnBase);
                    drawTiles();
                    spawnTimer = 0;
                    changeState(30);
                    return;
                }
                break;
            case 40:
                if (++stateTimer > 42) {
                    // A clear adds a level and a life, capped at 99.
                    level++;
                    lives++;
                    if (lives > 99) {
                        lives = 99;
                    }
                    resetActors();
                    resetSlots();
                    resetDetonators();
                    levelSpawnBase = 7;
                    // The fall-through gives the timed stage type for each of these levels: 7
                    // minus the number of cases passed through. So level 5 gets 0, level 10 gets
                    // 1, and so on up to 6 at level 35. Levels 39, 44 and 49 keep 7.
                    switch (level) {
                        case 5:
                            levelSpawnBase--;
                        case 10:
                            levelSpawnBase--;
                        case 15:
                            levelSpawnBase--;
                        case 20:
                            levelSpawnBase--;
                        case 25:
                            levelSpawnBase--;
                        case 30:
                            levelSpawnBase--;
                        case 35:
                            levelSpawnBase--;
                        case 39:
                        case 44:
                        case 49:
                            // Saves levelSpawnBase plus 1 so a positive savedLevelBase means
                            // "resume in a timed stage" to loadLevel.
                            if (saveEnabled) {
                                saveState(levelSpawnBase + 1);
                                commitScore();
                            }
                            changeState(31);
                            break;
                        case 50:
                            changeState(50);
                            break;
                        default:
                            if (saveEnabled) {
                                saveState(0);
                                commitScore();
                            }
                            changeState(11);
                            break;
                    }
                    return;
                }
                break;
            case 45:
                // After a timed stage the game goes on to the already incremented level's normal
                // intro.
                if (++stateTimer > 42) {
                    resetActors();
                    resetSlots();
                    resetDetonators();
                    if (saveEnabled) {
                        saveState(0);
                        commitScore();
                    }
                    changeState(11);
                    return;
                }
                break;
            case 50:
                if (wasPressed(532512)) {
                    releaseResources();
                    break;
                }
                break;
            case 60:
                // Leaves after 81 ticks or on the key mask 262144, storing a new best score before
                // returning to the menu.
                if (++stateTimer <= 80 && !wasPressed(262144)) {
                    break;
                } else {
                    if (this.model.updateBestScore(score)) {
                        commitScore();
                    }
                    changeState(10);
                    return;
                }
            case 70:
                if (++stateTimer > 35) {
                    // Losing the last life goes to game over. Otherwise the level restarts with
                    // powerups reset to the last saved limits.
                    if (--lives < 0) {
                        lives = 0;
                        changeState(60);
                    } else {
                        applySettings(true);
                        changeState(11);
                    }
                    return;
                }
                break;
        }
        // animFrame cycles 0 to 7. The exits above that return early, such as normal play, keep
        // their own increment or skip it.
        animFrame = animFrame + 1 & 7;
    }

    // [save, cleanup]
    private void saveState(int levelBase) {
        // Copies the whole run into the saved fields. levelBase 0 means resume at a normal level,
        // and a positive value means a timed stage.
        savedScore = score;
        savedLevel = level;
        savedBlastRange = blastRange;
        savedMaxBombs = maxBombs;
        savedItemFlags = itemFlags;
        savedLives = lives;
        savedLevelBase = levelBase;
    }

    private void resetSaved() {
        savedMaxBombs = 0;
        savedBlastRange = 0;
        savedLevel = 0;
        savedScore = 0;
        // A fresh run starts with 2 spare lives.
        savedLives = 2;
    }

    private void commitScore() {
        this.model.saveGame();
    }

    private void releaseResources() {
        // Saves a new best score first, then drops every asset and map buffer so loadResources and
        // createBuffers rebuild them on the next entry, before handing control back to the model.
        if (this.model.updateBestScore(score)) {
            commitScore();
        }
        this.sprites = null;
        if (null != this.largeFont) {
            this.largeFont.release();
        }
        this.largeFont = null;
        if (null != this.smallFont) {
            this.smallFont = null;
        }
        this.menuLabels = null;
        this.softkeyLabels = null;
        this.clearLabels = null;
        tileMap = null;
        tileBuffers = null;
        tileGraphics = null;
        freeCells = null;
        freeCellOrder = null;
        System.gc();
        this.model.returnFromGame(true);
    }
}
