import javax.microedition.lcdui.Graphics;

public final class BoardScene implements TileRegions, Constants {
    private BombermanCanvas game = null;
    private BitmapFont bitFont = null;
    private boolean paused = false;
    private boolean ended = false;
    private int progressStage = 0;
    private int progressTick = 1;
    private int cursorX = 0;
    private int cursorY = 0;
    private boolean lockUi = false;
    private int selectedIndex = 0;
    private boolean suspended = false;
    private String[] options;
    private int totalOptions = 0;
    private static int tileSize = 8;
    private static long seed;
    public static int bufferWidth;
    public static int offsetX;
    public static int offsetY;
    private static int clipX2;
    private static int clipY2;
    private int animTimer = 0;
    private int frame = 0;
    private static int flashTimer;
    private static int shakeCount = 0;
    private static int clipLeft = 0;
    public static int cellWidth = 0;
    public static int cellHeight = 0;
    private static short[][] tileMap = (short[][]) null;
    private static int[][] weightMap = (int[][]) null;
    private static byte[][] blastMap = (byte[][]) null;
    private static int gridWidth;
    private static int gridHeight;
    private static int scrollX;
    private static int scrollY;
    private final int[][] dirDelta = {{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
    private static short[] adjacentMask = new short[32];
    private static int adjacentCount;
    private static int[] activePlayer;
    private static int[][] tileVisited = (int[][]) null;
    private int[][] moveNode = new int[4][4];
    public int[][] hiddenItems = new int[32][5];
    private static int[][] players;
    private static int[][] enemies;
    private static int[] stageScript;
    private static byte[] enemyTable;
    private static byte[] enemyStats;
    public static final int DEFAULT_TIME = 200;
    private static int score;
    private static int roundCount;
    private static int gameMode;
    private static int lastScrollX;
    private static int lastScrollY;
    private static int playerCount;
    private static int timeLimit;
    private static int stageTimer;
    private static int stageId;
    private static int storyStage;
    private static int resultIndex;
    private static int bonusCount;
    private static int comboCount;
    private static int killCount;
    private static int lifeCount;
    private static int exitState;
    private static int stageBonus;
    private static int lastEvent;
    private int[][] drawList = new int[36][3];
    private static boolean bossStage;
    private static boolean bossPending;
    private int bossLevel = 0;
    private static byte[] stageHeader;
    private byte[] itemTypes = new byte[32];
    private int focusIndex = -1;

    private void updateEnemy(int index, int step) {
        int[] player = players[0];
        int[] enemy = enemies[index];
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

        if (isFrozenAt(col, row)) {
            return;
        }

        // A positive step only re-marks the occupied cell (bit 0x1000) and does not move anything.
        if (step > 0) {
            if (isInBounds(col, row)) {
                tileMap[col][row] |= 0x1000;
            }
            return;
        }

        if (bossStage && enemy[0] == 100) {
            updateBoss(index);
        } else {
            // State 8 is dying. enemy[15] counts down to removal while enemy[12] keeps the
            // animation running.
            if (8 == state) {
                if (--enemy[15] <= 0) {
                    enemy[1] = 0;
                }

                enemy[12]++;
                return;
            }

            if (state == 1) {
                enemy[11] = (byte) randomInt(4);
                enemy[15] = 0;
                enemy[1] = 2;
            } else if (state == 3) {
                return;
            }

            int dir = enemy[11];
            if ((flags & 0x1000) != 0) {
                speed = 5;
            }

            // Each enemy kind has a 14-byte record in enemyTable, indexed by enemy[0].
            System.arraycopy(enemyTable, enemy[0] * 14, enemyStats, 0, 14);
            targetPlayer(enemy);
            int centerX = col * cellWidth + cellWidth / 2;
            int centerY = row * cellHeight + cellHeight / 2;
            int moveTimer = enemy[14] + 1;
            int blocked = 0;
            int crossed = 0;
            int atCenter = 0;
            int mode;
            // States 4 and 5 hold the enemy still until enemy[15] runs out. When state 5 ends with
            // flag 0x40, it gives back the hit point taken in checkEnemyHit.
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

            int dx = this.dirDelta[dir][0];
            int dy = this.dirDelta[dir][1];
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

            // This runs mid-cell only. If the step enters another cell that is not passable, the
            // enemy snaps to the centre and reverses.
            if (speed > 0 && atCenter == 0 && crossed == 0) {
                int nextCol = newX / cellWidth;
                int nextRow = newY / cellHeight;
                if ((nextCol != col || nextRow != row) && !canMoveTo(nextCol, nextRow, passWalls)) {
                    newX = centerX;
                    newY = centerY;
                    enemy[11] = oppositeDirection(dir);
                }
            }

            // At a centre, a blocked cell ahead stops the enemy there. In mode 7, hitting a wall
            // also drops the 0x1000 speed boost.
            if ((atCenter != 0 || crossed != 0) && !canMoveTo(col + dx, row + dy, passWalls)) {
                newX = centerX;
                newY = centerY;
                blocked = 1;
                if (mode == 7) {
                    enemy[2] &= ~0x1000;
                    enemy[1] = 2;
                }
            }

            // Directions are chosen only at a centre or a crossing. Mode 6 keeps going straight
            // through open crossings and turns only when blocked.
            if (speed > 0 && (blocked != 0 || mode != 6 && crossed != 0)) {
                int chasing = 0;
                int back = oppositeDirection(dir);
                int left = previousDirection(dir);
                int right = nextDirection(dir);
                boolean leftOpen = canMoveTo(col + this.dirDelta[left][0], row + this.dirDelta[left][1], passWalls);
                boolean rightOpen = canMoveTo(col + this.dirDelta[right][0], row + this.dirDelta[right][1], passWalls);
                if ((enemy[2] & 6) != 0) {
                    int distX = player[7] - col;
                    int distY = player[8] - row;
                    int distance;
                    // Flag bit 4 chases at any distance. Flag bit 2 chases only within a Manhattan
                    // distance of 6 cells. A distance of 0 never chases.
                    if ((distance = Math.abs(distX) + Math.abs(distY)) != 0 && ((enemy[2] & 4) != 0 || distance <= 6)) {
                        int chaseDir;
                        // The axis with the larger gap wins, and a tie goes to the horizontal
                        // axis.
                        if (Math.abs(distX) >= Math.abs(distY)) {
                            chaseDir = distX < 0 ? 2 : 0;
                        } else {
                            chaseDir = distY < 0 ? 1 : 3;
                        }

                        int stepX = this.dirDelta[chaseDir][0];
                        int stepY = this.dirDelta[chaseDir][1];
                        // The chase is taken only if the next cell is open, and also the one after
                        // it unless the player is within 2 cells.
                        if (canMoveTo(col + stepX, row + stepY, passWalls) && (distance <= 2 || canMoveTo(col + stepX + stepX, row + stepY + stepY, passWalls))) {
                            dir = chaseDir;
                            chasing = 1;
                            blocked = 0;
                        }
                    }
                }

                // This still yields 0..99, only shifted. For example, with enemyStats[9]=10 and
                // enemyStats[8]=30, rolls 0-9 reverse and 10-39 turn when a side is open.
                int roll = (randomInt(100) + 50) % 100;
                if (blocked != 0) {
                    // enemyStats[7] is the percent chance of reversing when blocked. A dead end
                    // always reverses.
                    if (!rightOpen && !leftOpen || roll < enemyStats[7]) {
                        dir = back;
                        // enemyStats[10] to enemyStats[12] are pause lengths in ticks, counted
                        // down in enemy[15] while the state is 4.
                        enemy[15] = enemyStats[11];
                    } else {
                        if (rightOpen && leftOpen) {
                            dir = (roll & 1) != 0 ? left : right;
                        } else {
                            dir = rightOpen ? right : left;
                        }

                        enemy[15] = enemyStats[10];
                    }
                } else if (chasing == 0) {
                    if (roll < enemyStats[9]) {
                        dir = back;
                        enemy[15] = enemyStats[12];
                    } else {
                        int turnRoll = roll - enemyStats[9];
                        if ((rightOpen || leftOpen) && turnRoll < enemyStats[8]) {
                            if (leftOpen && rightOpen) {
                                dir = (turnRoll & 1) != 0 ? left : right;
                            } else {
                                dir = rightOpen ? right : left;
                            }

                            enemy[15] = enemyStats[12];
                        }
                    }
                }

                // A new direction always starts from the cell centre, so the enemy stays on the
                // grid lines.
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

            // The animation counter is frozen at 0 while paused.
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
        int newCol = nx / cellWidth;
        int newRow = ny / cellHeight;
        enemy[5] = newCol;
        enemy[6] = newRow;
        // enemy[7]/enemy[8] follow the position only once it is a full cell from their centre.
        // This gives hysteresis, so a wobble at a border does not flip them.
        int cellCenterX = enemy[7] * cellWidth + cellWidth / 2;
        int cellCenterY = enemy[8] * cellHeight + cellHeight / 2;
        if (Math.abs(nx - cellCenterX) >= cellWidth || Math.abs(ny - cellCenterY) >= cellHeight) {
            enemy[7] = newCol;
            enemy[8] = newRow;
        }

        if (isInBounds(newCol, newRow)) {
            tileMap[newCol][newRow] |= 0x1000;
        }
    }

    /**
     * Returns true only when the hit defeats the enemy. States 0, 8 and 13 cannot be hit.
     */
    private boolean checkEnemyHit(int index) {
        int blastTime = tileSize / 2;
        int[] bot = enemies[index];
        switch (bot[1]) {
            case 0:
            case 8:
            case 13:
                return false;
            default:
                // bot[17] is the grace period after a hit. While it runs, blasts are ignored, and
                // drawEnemy blinks the sprite on odd values.
                if (bot[17] > 0) {
                    --bot[17];
                    return false;
                }

                int col = bot[5];
                int row = bot[6];
                if (!isInBounds(col, row)) {
                    return false;
                }

                if (bot[0] >= 100) {
                    // A boss is hit by a blast anywhere in the 3-wide, 2-tall block from one
                    // column left to one right and from its row to the next row down.
                    for (int y = 0; y <= 1; ++y) {
                        for (int x = -1; x <= 1; ++x) {
                            if (blastMap[col + x][row + y] > 0) {
                                bot[1] = 8;
                                // tileSize/2, i.e. 4 ticks with the default size of 8.
                                bot[15] = blastTime;
                                if (bot[16] <= 1) {
                                    if (game.difficultyLevel == 2) {
                                        this.playEffect(17);
                                    }

                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // Either a blast on the enemy's cell or standing on tile type 5 counts as a
                    // hit.
                    if (blastMap[col][row] <= 0 && (tileMap[col][row] & 0xff) != 5) {
                        return false;
                    }

                    if (--bot[16] <= 0) {
                        bot[1] = 8;
                        bot[15] = 5;
                        bot[12] = 0;
                        if (game.difficultyLevel == 2) {
                            this.playEffect(17);
                        }

                        return true;
                    }

                    // Flag 0x40 stuns for 6 * tileSize ticks (48 at size 8). Flag 0x80 instead
                    // pauses for 5 ticks and then runs with the speed-5 boost.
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

    private void queueEnemySprite(int index) {
        int[] bot = enemies[index];
        if (bot[1] == 0) {
            return;
        }

        int screenX;
        int baseY;
        int line;
        // The boss is placed in screen space, ignoring both scroll and shake.
        if (bossStage && bot[0] == 100) {
            screenX = offsetX + bot[3];
            baseY = offsetY;
            line = bot[4];
        } else {
            int relX = bot[3] - scrollX;
            int relY = bot[4] - scrollY;
            screenX = relX + (offsetX - shakeCount);
            baseY = relY;
            line = offsetY - shakeCount;
        }

        int screenY = baseY + line;
        // Slots 0-3 of drawList are left to others. Enemy i uses slot 4 + i, so 32 enemies fill
        // all 36 slots, tagged 100 + i.
        drawList[4 + index][0] = 100 + index;
        drawList[4 + index][1] = screenX;
        drawList[4 + index][2] = screenY;
    }

    private void drawEnemy(Graphics g, int i) {
        int[] bot = enemies[i];
        int status;
        if ((status = bot[1]) == 0) {
            return;
        }

        if (bossStage && bot[0] == 100) {
            this.drawBoss(g, bot);
            return;
        }

        int gridIndexX = bot[3] - scrollX;
        int gridIndexY = bot[4] - scrollY;
        // Sprite 2 is dying, 1 is stunned, and 3 is a flag-0x20 enemy standing on a block tile.
        int s = status == 8 ? 2 : (status == 5 ? 1 : ((bot[2] & 0x20) != 0 && (tileMap[bot[5]][bot[6]] & 0xff) == 4 ? 3 : 0));
        int screenX = gridIndexX + (offsetX - shakeCount);
        int screenY = gridIndexY + (offsetY - shakeCount);
        // odd values of the hit timer make the enemy blink
        if (0 == bot[17] % 2) {
            this.drawEnemySprite(g, s, screenX, screenY);
        }
    }

    private static int stageByte(int index) {
        return stageHeader[index];
    }

    private void startGame(int mode) {
        game.setProgress(0);
        resetBattle();
        gameMode = mode;
        stageId = -1;
        this.prepareStage();
        game.setProgress(100);
    }

    private void prepareStage() {
        if (!game.progressVisible) {
            game.setProgress(0);
        }

        score = 0;
        storyStage = 0;
        this.initPlayer(0);
        this.initPlayer(1);
        this.initPlayer(2);
        this.initPlayer(3);
        this.resetBoard();
        this.initPlayers();
    }

    private void initPlayers() {
        if (!game.progressVisible) {
            game.setProgress(0);
        }

        this.setPhase(0);
        players[1][1] = 0;
        players[2][1] = 0;
        players[3][1] = 0;

        for (int i = 0; i < playerCount; ++i) {
            this.resetPlayerState(i, false);
        }

        progressStage = 0;
        progressTick = 1;
        switch (gameMode) {
            case 1:
                gameMode = 0;
                this.loadBattleScript();
                // continues with the single-player setup
            case 0:
                playerCount = 1;
                players[0][25] = 0;
                break;
            case 2:
                playerCount = 2;
                roundCount = game.roundsSelectIndex;
                timeLimit = game.impactSelectIndex * tileSize;
                return;
            case 3:
                playerCount = 4;
                roundCount = game.roundsSelectIndex;
                timeLimit = game.impactSelectIndex * tileSize;

                for (int i = 0; i < 4; ++i) {
                    players[i][25] = i;
                }

                // Swap slot numbers so the local user's player holds entry 0 and no value is
                // duplicated.
                players[game.userIndex][25] = players[0][25];
                players[0][25] = game.userIndex;
                break;
            default:
                return;
        }
    }

    private void loadStage(int stage) {
        this.loadStageData();
    }

    private void setupStage() {
        if (!game.progressVisible) {
            game.setProgress(0);
        }

        this.loadGraphics(-1, -1);
        // Story mode uses DEFAULT_TIME (200). Battle time is the selected index times tileSize.
        timeLimit = gameMode == 0 ? DEFAULT_TIME : game.impactSelectIndex * tileSize;
        totalOptions = 0;
        focusIndex = -1;
        this.resetCounters();
        stageTimer = 0;
        resultIndex = -1;
        bonusCount = 0;
        killCount = 0;
        comboCount = 0;
        lifeCount = 1;
        exitState = 0;
        lastEvent = -1;
        int levelIndex;
        if (gameMode == 0) {
            stageId = storyStage;
            levelIndex = stageId;
        } else {
            // Battle stage ids start at 51, above the story range.
            levelIndex = stageId = game.selectedLevelIndex + 50 + 1;
            System.out.println(new StringBuffer().append("Btl_stage : ").append(stageId).append(" : ").append(game.selectedLevelIndex)
                    .toString());
        }

        this.loadStage(levelIndex);
        this.prepareMap();
        resetMapFlags();
        game.setProgress(300);
        this.loadStageTiles(stageId);
        resetTileState();
        // Every tenth story stage is a boss stage. For example, storyStage 19 gives bossLevel
        // 19/10*3 = 3.
        bossPending = 0 == (storyStage + 1) % 10;
        bossStage = 0 == (storyStage + 1) % 10;
        if (bossStage) {
            bossLevel = storyStage / 10 * 3;
        }

        for (int i = 0; i < playerCount; ++i) {
            int[] bot = players[i];
            if (gameMode != 3 && gameMode != 2) {
                if (game.vibrationOn) {
                    bot[3] = 0;
                }
            } else {
                bot[3] = 0;
                bot[18] = 1;
                bot[17] = 1;
                bot[15] = 1;
            }

            this.spawnPlayer(i);
            tileMap[bot[7]][bot[8]] = (short) bot[4];
        }

        this.placeObstacles();

        // All 32 enemy slots are freed before spawning, so stale enemies from the previous stage
        // never remain.
        for (int i = 0; i < 32; ++i) {
            enemies[i][1] = 0;
        }

        game.setProgress(1000);
        if (gameMode == 0) {
            this.prepareEnemies();
            if (bossStage) {
                this.spawnBoss((storyStage + 1) % 10);
            } else {
                int enemyKind = stageByte(0);
                // The byte is read unsigned, so the stored value -56 means 200, giving a bonus of
                // 20000.
                stageBonus = (stageByte(2) & 0xff) * 100;

                for (int i = 0; i < stageByte(1); ++i) {
                    spawnEnemy(i, enemyKind);
                }
            }

            stageScript = null;
        }

        this.initView();
        // A sentinel that differs from any scroll position reached during play.
        lastScrollY = -9999;
        lastScrollX = -9999;
        scrollY = 0;
        scrollX = 0;
    }

    /**
     * Clears block tiles in a plus shape around the cell. Callers must keep all four neighbours
     * inside the grid. The count lets placeObstacles keep its block total exact.
     */
    private static int clearBlocksAround(int tileX, int tileY) {
        int count = 0;
        int[][] offsets = new int[][]{{tileX, tileY}, {tileX + 1, tileY}, {tileX - 1, tileY}, {tileX, tileY + 1}, {tileX, tileY - 1}};

        for (int i = 0; i < offsets.length; ++i) {
            if ((tileMap[offsets[i][0]][offsets[i][1]] & 0xff) == 4) {
                tileMap[offsets[i][0]][offsets[i][1]] = 0;
                ++count;
            }
        }

        return count;
    }

    /**
     * Player start cell per story stage. Unlisted stages start at (1, 1).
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

            for (int y = 0; y < gridHeight; ++y) {
                for (int x = 0; x < gridWidth; ++x) {
                    // Fill every empty tile without the 0x8000 bit with a block (tile 4).
                    if ((tileMap[x][y] & 0x80ff) == 0) {
                        this.setTile(x, y, 4);
                        ++blockCount;
                    }
                }
            }

            int[] start = getStageConfig(storyStage);
            int count = blockCount - clearBlocksAround(start[0], start[1]);
            // Battle modes also clear the other three corners so every player can move.
            if (gameMode == 3 || gameMode == 2) {
                count -= clearBlocksAround(1, gridHeight - 2);
                count -= clearBlocksAround(gridWidth - 2, 1);
                count -= clearBlocksAround(gridWidth - 2, gridHeight - 2);
            }

            int[] blocks = new int[count];
            int filled = 0;

            for (int y = 0; y < gridHeight; ++y) {
                for (int x = 0; x < gridWidth; ++x) {
                    if ((tileMap[x][y] & 0xff) == 4) {
                        // Coordinates are packed as x * 256 + y, so both must stay below 256.
                        blocks[filled++] = (x << 8) + y;
                    }
                }
            }

            // Three shuffle passes over the block positions.
            for (int i = 0; i < 3; ++i) {
                this.shuffle(blocks);
            }

            // At least max(count/2, gridWidth * (gridHeight/4)) blocks remain. For example, 100
            // blocks on a 15x13 grid keep max(50, 45) = 50 and remove 50.
            int removeCount = Math.max(0, count - Math.max(count / 2, gridWidth * (gridHeight / 4)));

            for (int i = 0; i < removeCount; ++i) {
                int packed = blocks[i];
                int x = packed >> 8 & 0xff;
                int y = packed & 0xff;
                // The 0x8000 bit survives the removal.
                tileMap[x][y] = (short) (0 | tileMap[x][y] & 0x8000);
            }

            int next = removeCount;
            int farItem = -1;

            // Items go under the next shuffled blocks in order. A zero in itemTypes ends the list.
            for (int i = 0; i < count && itemTypes[i] > 0; ++i) {
                int packed = blocks[next++];
                int x = packed >> 8 & 0xff;
                int y = packed & 0xff;
                this.hiddenItems[i][0] = itemTypes[i];
                if (farItem == -1 && (x > gridWidth * 2 / 3 || y > gridHeight * 2 / 3)) {
                    farItem = i;
                } else if (itemTypes[i] == 1) {
                    // item type 1 is kept away from the start corner
                    if (farItem >= 0) {
                        this.hiddenItems[i][0] = this.hiddenItems[farItem][0];
                        this.hiddenItems[farItem][0] = 1;
                    } else if (x <= gridWidth * 2 / 3 && y <= gridHeight * 2 / 3 && next < count) {
                        // The block is skipped and the same item retries with the next block. next
                        // has already advanced.
                        --i;
                        continue;
                    }
                }

                this.hiddenItems[i][2] = x;
                this.hiddenItems[i][3] = y;
                this.hiddenItems[i][1] = 1;
                // Bit 0x4000 marks a block that hides an item.
                tileMap[x][y] |= 0x4000;
            }

            for (int y = 0; y < gridHeight; ++y) {
                for (int x = 0; x < gridWidth; ++x) {
                    if ((tileMap[x][y] & 0xff) == 4) {
                        weightMap[x][y] = pickVariant(2, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shuffle(int[] temps) {
        for (int i = temps.length - 1; i >= 0; --i) {
            int j = this.randomInt(temps.length);
            int swap = temps[i];
            temps[i] = temps[j];
            temps[j] = swap;
        }
    }
}
