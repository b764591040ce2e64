import java.util.Random;
import javax.microedition.lcdui.Image;

public final class BoardScene implements TileRegions, Constants {
  private BombermanCanvas game = null;
  private BitmapFont fontMain = null;
  private SoundPlayer input = null;
  private boolean paused = false;
  private boolean gameOver = false;
  private int mode = 0;
  private int difficulty2 = 1;
  private int screenWidth = 0;
  private boolean canAdvance = false;
  private boolean gameOver2 = false;
  private boolean holdFlag = false;
  private boolean active = false;
  private String[] labels;
  private int counter = 0;
  private String[] labels2;
  private static int tileSize = 8;
  private static long seed;

  public static int drawX, drawY, bufferHeight;
  public static int offsetX;
  private static int clipY2;
  private Random random = new Random();
  private int frameCounter = 0;
  private static int flashTimer;
  public static int tileWidth = 0, tileHeight = 0;
  // per slot: countdown, tile x, tile y
  private static byte[][] pendingEvents = new byte[32][3];
  private static short[][] tileFlags = (short[][]) null;
  private static byte[][] collisionMap = (byte[][]) null;
  private static int mapWidth, mapHeight, cameraX;
  private final int[][] directions = new int[][] { { 1, 0 }, { 0, -1 }, { -1, 0 }, { 0, 1 } };
  private static int[][] effectTable2 = new int[16][20];
  private int[][] matrix = new int[4][4];
  public int[][] enemyStates = new int[32][5];
  private static int[][] entities;
  private static int[] actorPending;
  public int[][] effectTable = new int[8][6];
  private static int[][] actors;
  private static byte[] levelBytes;
  private int dragStartX = 0;
  public static final int MAX_UNITS;
  public static final int SENTINEL_HIGH;
  public static int cameraX2, cameraY2;
  private static int displayX;
  private static int levelBase, difficulty;
  private static int activeUnits, bonusTimer, frameNumber, levelCode, deadUnits;
  private static int hitCount, killCount, healCount, comboMultiplier;
  private static int comboTimer, basePoints, lastEvent;
  private static int moveCountA, moveCountB, moveCountC, moveCountD;
  private static boolean canContinue, isEvenTurn, stateChanged;
  private static long lastTickTime;
  private byte[] actionBuffer = new byte[32];

  private Image[] itemImages = null;
  private byte[] frameMap = null;
  private int[] counters = new int[12];
  private int lastHitIndex = -1;

  private boolean cheatUnlocked = false;

  // counts down the pending tile events and applies the ones that expire
  private void updateCamera() {
    for (int i = 0; i < 32; i++) {
      byte[] event = pendingEvents[i];
      // Only slots with a positive countdown are live. Each fires once, on the frame its countdown
      // reaches zero.
      if (event[0] > 0 && --event[0] <= 0) {
        byte tileX = event[1];
        byte tileY = event[2];
        setTileFlag(tileX, tileY, 0);

        // setTileFlag runs first, so this reads the flags as that call left them.
        if ((tileFlags[tileX][tileY] & 0x4000) != 0) {
          int enemy = findEnemyAt(tileX, tileY);
          wakeEnemy(enemy);

          if (enemyStates[enemy][0] == 1) {
            // 0xBFFF is every bit except 0x4000, so only that bit is cleared. The recorded tile is
            // checked against the hero's position when all 32 actors are in state 0.
            tileFlags[tileX][tileY] &= '\uBFFF';
            killCount = tileX;
            healCount = tileY;
          }
        }
      }
    }
  }

  private void onTileActivated(int unit) {
    int[] entity = entities[unit];
    int tileX = entity[7];
    int tileY = entity[8];
    short tileFlag = tileFlags[tileX][tileY];
    // Only tiles with bit 0x4000 hold something to pick up; a low byte of 4 leaves it in place.
    if ((tileFlag & 0x4000) == 0) {
      return;
    }
    if ((tileFlag & 0xFF) == 4) {
      return;
    }

    int enemy = findEnemyAt(tileX, tileY);
    int enemyType = enemyStates[enemy][0];

    if (game.difficultyLevel == 2) {
      setMeter(12);
    }

    // The pickup is removed from the tile before deciding whether it is applied or only counted.
    tileFlags[tileX][tileY] &= '\uBFFF';
    enemyStates[enemy][1] = 0;

    // Here items other than 17 are tallied per slot, capped at 99, instead of applied. An id
    // missing from slotMapB is consumed with no effect.
    if (game.vibrationOn && isIdle() && 17 != enemyType) {
      for (int slot = 0; slot < TileRegions.slotMapB.length; slot++) {
        if (enemyType == TileRegions.slotMapB[slot]) {
          if (counters[slot] < 99) {
            counters[slot]++;
          }

          lastHitIndex = slot;
          return;
        }
      }

      return;
    }

    applyItem(unit, enemyType);
  }

  private boolean applyItem(int unit, int item) {
    int[] entity = entities[unit];
    boolean result = true;

    // Returns false when the item changes nothing: the flag is already set, or the counter is at
    // its cap (entity[15] up to 5, entity[17] and entity[18] up to 9). Item 17 and unknown ids
    // always return true.
    switch (item) {
      case 2:
        if (0 != (entity[3] & 4)) {
          result = false;
        } else {
          entity[3] |= 4;
          // -9 clears bit 8 and -513 clears bit 512. Items 2, 8 and 16 each set one of bits 4, 8
          // and 512 and clear the other two, so a unit holds at most one of them.
          entity[3] &= -9;
          entity[3] &= -513;
        }
        break;
      case 3:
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
          // Items 7 and 11 undo each other. Item 7 sets bit 2 and zeroes entity[23]; item 11
          // clears bit 2 and sets entity[23] to 100.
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
        // Item 9 makes this unit the only one that keeps acting while hitCount counts down from
        // SENTINEL_HIGH. It is refused while a count started at the full value is still there.
        if (hitCount == SENTINEL_HIGH) {
          result = false;
        } else {
          deadUnits = unit;
          hitCount = SENTINEL_HIGH;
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
      case 17:
        entity[16]++;
        break;
      default:
        break;
    }

    // The animation is set even when the item was refused.
    if (!active) {
      int state = hasMore() ? 11 : -1;
      if (isIdle()) {
        state = game.vibrationOn ? 4 : (hasMore() ? 11 : -1);
      }

      setAnimation(state, 3);
    }

    return result;
  }

  private void updateEntity(int unit) {
    int[] entity = entities[unit];
    switch (entity[1]) {
      case 1:
      case 5:
        // Units act only while hitCount is zero, or if they are the unit that started it.
        if (hitCount == 0 || unit == deadUnits) {
          // Once lastEvent names a unit, pending input and entity[22] and entity[23] are zeroed
          // instead of moving.
          if (lastEvent != -1) {
            actorPending[unit] = 0;
            entity[23] = 0;
            entity[22] = 0;
          } else if (unit != 0 && 2 != difficulty) {
            this.moveActor(unit);
          }

          this.attackUnit(unit);
        }

        if (updateStatus(unit) && difficulty == 0 && unit == 0) {
          stateChanged = true;
        }

        this.onTileActivated(unit);
        this.healUnit(unit);
        if ((entity[3] & 64) != 0) {
          int bestIdx = -1;
          int bestValue = -1;

          for (int k = 0; k < 16; ++k) {
            int[] effect = effectTable2[k];
            if (effect[18] == unit && effect[0] == 6) {
              // Picks the owned effect in state 6 with the smallest effect[8]; on a tie the lowest
              // index wins.
              if (bestValue >= 0 && effect[8] >= bestValue) {
                continue;
              }

              bestValue = effect[8];
              bestIdx = k;
            }
          }

          if (bestIdx >= 0) {
            int[] best = effectTable2[bestIdx];
            best[0] = 8;
            // Snaps the chosen effect to its tile's centre, e.g. tile 3 with tileWidth 16 gives
            // 3*16+8 = 56.
            best[2] = best[4] * tileWidth + tileWidth / 2;
            best[3] = best[5] * tileHeight + tileHeight / 2;
            // Bit 32 is cleared only if an effect was found; bit 64 always.
            entity[3] &= -33;
          }

          entity[3] &= -65;
        }

        if ((entity[3] & 32) != 0) {
          int bestIdx = -1;
          int bestValue = -1;

          search:
          for (int k = 0; k < 16; ++k) {
            int[] effect2 = effectTable2[k];
            // An effect of kind 3 hands the choice to the first matrix row with a nonzero column
            // 2. Its column 3 becomes the index and the row is zeroed.
            if (effect2[1] == 3) {
              for (int row = 0; row < matrix.length; ++row) {
                if (matrix[row][2] != 0) {
                  bestIdx = matrix[row][3];

                  for (int col = 0; col < matrix[row].length; ++col) {
                    matrix[row][col] = 0;
                  }

                  break search;
                }
              }
            } else if (effect2[1] != 2 || effect2[18] != unit || effect2[0] != 8) {
              continue;
            }

            // Otherwise only this unit's kind-2 effects in state 8 compete, smallest effect[8]
            // first.
            if (bestValue < 0 || effect2[8] < bestValue) {
              bestValue = effect2[8];
              bestIdx = k;
            }
          }

          if (bestIdx >= 0) {
            effectTable2[bestIdx][8] = 0;
          }

          entity[3] &= -33;
        }

        int dir;
        // entity[24] is a one-shot index into directions (0 +x, 1 -y, 2 -x, 3 +y), reset to -1
        // after use.
        if ((dir = entity[24]) >= 0) {
          int nextX = entity[7] + directions[dir][0];
          int nextY = entity[8] + directions[dir][1];
          int hit;
          // An adjacent state-8 effect is set moving (state 6) in that direction only if the tile
          // past it has no flags.
          if ((hit = findUnitAt(nextX, nextY)) >= 0
              && effectTable2[hit][0] == 8) {
            int beyondX = nextX + directions[dir][0];
            int beyondY = nextY + directions[dir][1];
            if (tileFlags[beyondX][beyondY] == 0) {
              effectTable2[hit][0] = 6;
              effectTable2[hit][12] = dir;
            }
          }

          entity[24] = -1;
        }
        break;
      case 2:
      case 3:
        // entity[20] counts frames in states 2 and 3. On expiry the unit enters state 4 and
        // entity[16] drops by one.
        if (--entity[20] <= 0) {
          entity[1] = 4;
          entity[16]--;

          if (difficulty == 0) {
            if (game.vibrationOn) {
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
   * The switch runs on moveCountA. A non-negative moveCountB is passed to setPhase, otherwise
   * moveCountD counts frames. Returns 0 normally, 1 in phase 11, 100 after the last level, 101 on
   * stateChanged in difficulty 0, and 102 on the first frame of phase 2.
   */
  private int updateState() {
    stateChanged = false;
    ++frameNumber;
    // Input and pause are checked only in phases 1 and 3 to 6.
    if (moveCountA != 0
        && moveCountA != 2
        && moveCountA < 7) {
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

    if (moveCountB >= 0) {
      // Demo builds go to phase 12 instead of 3.
      if (BombermanCanvas.isDemo && 3 == moveCountB) {
        moveCountB = 12;
      }

      this.setPhase(moveCountB);
    } else {
      ++moveCountD;
    }

    if (moveCountA == 11) {
      return 1;
    }

    int[] hero = entities[0];
    switch (moveCountA) {
      case 0:
        switch (moveCountC) {
          case 0:
            lastTickTime = seed;
            ++moveCountC;
            gameOver = false;
            break;
          case 1: {
            long randomSeed;
            // In difficulty 2 the seed depends only on sharedSeed and levelCode, so every run of
            // the same level gets the same random sequence. Other modes seed from the clock.
            if (difficulty == 2) {
              randomSeed = (game.sharedSeed + 19760419L) * (levelCode + 7);
            } else {
              randomSeed = System.currentTimeMillis();
            }
            this.seedRandom(randomSeed);
            game.setProgress(200);
            this.setupStage();
            ++moveCountC;
            break;
          }
          case 2:
            // Step 3 is skipped.
            moveCountC = 4;
            break;
          case 4:
            gameOver = true;
            ++moveCountC;
            break;
          case 5:
            game.setProgress(-1);
            setMeter(6);
            ++moveCountC;
            break;
          case 6:
            // Leaves after 33*tileSize/10 frames (26 with tileSize 8), or once seed has moved 3300
            // past its value at step 0, whichever comes first.
            if (moveCountD >= 33 * tileSize / 10) {
              moveCountB = 1;
            } else if (seed - lastTickTime >= 3300L) {
              moveCountB = 1;
            }
            break;
          default:
            break;
        }
        break;
      case 1:
        if (0 == moveCountC) {
          if (game.progressVisible) {
            game.setProgress(-1);
          }

          if (canContinue) {
            this.moveUnit(0, 0);
          }

          ++moveCountC;
        }

        // The first five frames of the phase only show the board.
        if (moveCountD < 5) {
          break;
        }

        this.updateCamera();
        // Pending events run first, then input, entities 0 to 3, tile marks, and units.
        actorPending[mode] = GameScreen.getInputState();
        this.updateEntity(0);
        this.updateEntity(1);
        this.updateEntity(2);
        this.updateEntity(3);
        this.clearTileMarks();
        if (this.updateUnits()) {
          int state = hasMore() ? 11 : -1;
          if (isIdle()) {
            state = game.vibrationOn ? 4 : (hasMore() ? 11 : -1);
          }

          this.setAnimation(state, 3);
        }

        for (int i = 0; i < 16; ++i) {
          int[] effect = effectTable2[i];
          // Bit 1 of effect[19] adds one to the owner's entity[19] once; the XOR clears the bit.
          if ((effect[19] & 1) != 0) {
            entities[effect[18]][19]++;
            effect[19] ^= 1;
          }
        }

        this.placeHeroes();
        if (activeUnits == 1) {
          for (int i = 0; i < 32; ++i) {
            int tileX = actors[i][5];
            int tileY = actors[i][6];
            if (isInBounds(tileX, tileY)) {
              // Bit 4096 is cleared on every actor's tile before the actors move.
              tileFlags[tileX][tileY] &= -4097;
            }
          }

          int heroX = hero[7];
          int heroY = hero[8];
          if (comboTimer > 0 && --comboTimer <= 0) {
            comboMultiplier = 1;
          }

          for (int i = 0; i < 32; ++i) {
            int[] actor = actors[i];
            this.moveUnit(i, hitCount);
            if (this.canAttack(i)
                && isBusy(hero)) {
              // Each hit within 5 frames of the last doubles the points: with basePoints 100 the
              // run is 100, 200, 400. The multiplier falls back to 1 once comboTimer runs out.
              displayX += basePoints * comboMultiplier;
              comboMultiplier *= 2;
              comboTimer = 5;
            }

            if (isBusy(hero)) {
              boolean shot = false;
              // Actors in states 0, 8 and 13 never hit the hero.
              switch (actor[1]) {
                case 0:
                case 8:
                case 13:
                  break;
                default:
                  if (heroX == actor[5]) {
                    if (Math.abs(hero[6] - actor[4]) < cameraY2) {
                      shot = true;
                    }
                  } else if (heroY == actor[6] && Math.abs(hero[5] - actor[3]) < cameraX2) {
                    shot = true;
                  }

                  // Kind 100 spans two tiles on each axis, so the column to its left and the row
                  // above also count.
                  if (actor[0] == 100) {
                    if (heroX != actor[5] - 1 && heroX != actor[5]) {
                      if (heroY == actor[6] - 1 || heroY == actor[6]) {
                        shot |= Math.abs(hero[5] - actor[3]) < cameraX2;
                      }
                    } else {
                      shot |= Math.abs(hero[6] - actor[4]) < cameraY2;
                    }
                  }

                  if (shot && changeState(hero, 3)) {
                    actor[1] = 3;
                    GameScreen.vibrate();
                    stateChanged = true;
                  }
                  break;
              }
            }
          }

          if (canContinue) {
            for (int i = 0; i < 8; ++i) {
              if (effectTable[i][0] != 0) {
                this.moveParticle(i);
                // A particle hits when it is within 10 pixels on both axes.
                if (Math.abs(effectTable[i][1] - hero[5]) < 10
                    && Math.abs(effectTable[i][2] - hero[6]) < 10) {
                  if (changeState(hero, 2)) {
                    GameScreen.vibrate();
                    stateChanged = true;
                  }
                }
              }
            }
          }
        }

        // keep the hero between one third and two thirds of the visible width
        int rightEdge;
        int overflow;
        int clampedScroll;
        // With dragStartX 12 and tileWidth 16, the camera moves once the hero's screen x drops
        // below 64 or passes 128. It stays between 0 and (mapWidth-12)*16.
        if ((overflow = (rightEdge = hero[5] - cameraX) - dragStartX * tileWidth / 3) < 0) {
          clampedScroll = Math.max(0, cameraX + overflow);
          cameraX = clampedScroll;
        } else if ((overflow = rightEdge - dragStartX * tileWidth * 2 / 3) > 0) {
          clampedScroll = Math.min(
                  (mapWidth - dragStartX) * tileWidth,
                  cameraX + overflow);
          cameraX = clampedScroll;
        }

        // hitCount drops by one per frame of this phase until it reaches zero.
        if (hitCount > 0) {
          --hitCount;
        }

        if (moveCountA == 4) {
          if (moveCountD > 2 * tileSize) {
            if (difficulty != 3 && difficulty != 2) {
              if (--hero[16] > 0) {
                moveCountB = 0;
                if (!game.progressVisible) {
                  game.setProgress(0);
                }
              } else {
                moveCountB = 10;
              }
            } else {
              moveCountB = 5;
            }
          }
        } else if (moveCountA == 5) {
          if (moveCountD > 3 * tileSize) {
            this.input.release();
            moveCountB = 3;
          }
        } else if (difficulty != 3 && difficulty != 2) {
          int remaining;
          if (hero[1] == 4) {
            if (hero[16] > 0) {
              moveCountB = 0;
              if (!game.progressVisible) {
                game.setProgress(0);
              }
            } else {
              remaining = 10;
              moveCountB = remaining;
            }
          } else if (hero[1] != 2 && hero[1] != 3) {
            boolean progress = false;
            if (canContinue) {
              if (actors[0][1] == 0) {
                progress = true;
              }
            } else {
              int deadCount;
              for (deadCount = 0;
                   deadCount < 32 && actors[deadCount][1] == 0;
                   ++deadCount) {}

              // Without canContinue, all 32 actors must be in state 0, and either isEvenTurn holds
              // or the hero stands on the tile recorded in updateCamera.
              if (deadCount >= 32 && (isEvenTurn || hero[7] == killCount && hero[8] == healCount)) {
                progress = true;
              }
            }

            if (cheatUnlocked) {
              progress = true;
              cheatUnlocked = false;
            }

            if (progress) {
              hero[23] = 0;
              hero[22] = 0;
              // bonusTimer is rounded up to whole tileSize steps, times 10: 20 with tileSize 8
              // gives 3*10 = 30.
              displayX += (bonusTimer + tileSize - 1) / tileSize * 10;
              remaining = 2;
              moveCountB = remaining;
            }
          }

          if (bonusTimer > 0) {
            // The timer does not drop from 10000 up. The values 1000 and 960 each trigger a cue
            // once while idle.
            if (bonusTimer / 10 < 1000) {
              --bonusTimer;
            }

            if (isIdle() && bonusTimer == 1000) {
              this.setMeter(13);
            }

            if (isIdle() && bonusTimer == 960) {
              this.flashBonus();
            }
            // While time remains, the timeout below is skipped.
            break;
          }

          // On timeout with no phase requested, in difficulty 0 the hero enters state 3 for 30
          // frames.
          if (moveCountB < 0) {
            if (difficulty == 0) {
              hero[1] = 3;
              hero[20] = 30;
              stateChanged = true;
            }

            moveCountB = 4;
          }
        } else {
          // Difficulties 2 and 3 count busy units and those still in states 2 or 3.
          int remaining = 0;
          int aliveCount = 0;
          int pos = 0;

          for (int i = 0; i < activeUnits; ++i) {
            int[] ent = entities[i];
            if (isBusy(ent)) {
              pos = i;
              ++aliveCount;
            } else {
              switch (ent[1]) {
                case 2:
                case 3:
                  ++remaining;
                  break;
                default:
                  break;
              }
            }
          }

          if (aliveCount == 1) {
            // The sole survivor is marked once: state 5 for 1000 frames and one added to its
            // entity[2].
            if (lastEvent == -1) {
              entities[pos][1] = 5;
              entities[pos][20] = 1000;
              lastEvent = pos;
              entities[pos][2]++;
              this.input.release();
              this.setMeter(7);
            }

            // Waits until no unit is still in state 2 or 3.
            if (remaining > 0) {
              break;
            }

            // Phase 7 once levelCode+1 reaches levelBase, else 6; phase 4 overrides this with 5.
            moveCountB = levelBase <= levelCode + 1 ? 7 : 6;
            if (moveCountA == 4) {
              moveCountB = 5;
            }
          } else if (aliveCount == 0) {
            lastEvent = -2;
            moveCountB = 5;
          } else {
            if (bonusTimer > 0) {
              // With exactly two left, bit 256 is set on units 1 to 3.
              if (aliveCount == 2) {
                entities[1][3] |= 256;
                entities[2][3] |= 256;
                entities[3][3] |= 256;
              }

              if (bonusTimer / 10 < 1000) {
                --bonusTimer;
              }
              break;
            }

            lastEvent = -3;
            moveCountB = 4;
          }
        }
        break;
      case 2:
        if (0 == moveCountC) {
          this.setAnimation(-1, -1);
          this.input.release();
          this.setMeter(7);
          ++moveCountC;
          return 102;
        }

        if (moveCountD > 3 * tileSize) {
          moveCountB = 3;
        }
        break;
      case 3:
        ++levelCode;
        if (difficulty != 3 && difficulty != 2) {
          // Single-player play wraps after 50 levels and returns 100 with the score laid out for
          // display.
          if (levelCode >= 50) {
            levelCode = 0;
            this.setAnimation(0, -1);
            moveCountB = 8;
            this.labels =
                    this.fontMain.layoutText(
                            BitmapFont.wrapText(String.valueOf(displayX), BombermanCanvas.textTables[7][16]),
                            screenWidth - 40,
                            0)[0];
            this.input.release();
            return 100;
          }
        } else if (levelBase <= levelCode) {
          moveCountB = 7;
          break;
        }

        if (moveCountB < 0) {
          if (!game.progressVisible) {
            game.setProgress(0);
          }

          moveCountB = 0;
        }
        break;
      case 4:
        // Phases 4 and 5 wait 21 frames.
        if (20 < moveCountC) {
          if (hero[16] > 0) {
            moveCountB = 0;
            if (!game.progressVisible) {
              game.setProgress(0);
            }
          } else {
            moveCountB = 10;
          }
        }

        ++moveCountC;
        break;
      case 5:
        if (20 < moveCountC) {
          moveCountB = 0;
          if (!game.progressVisible) {
            game.setProgress(0);
          }
        }

        ++moveCountC;
        break;
      case 6:
        if (moveCountC == 0) {
          this.setMeter(7);
          ++moveCountC;
          break;
        }

        if (isKeyPressed(270368)) {
          // Difficulty 2 never leaves this phase by key.
          if (2 != difficulty) {
            moveCountB = 3;
            if (difficulty == 3 || difficulty == 2) {
              if (levelBase <= levelCode + 1) {
                moveCountB = 7;
              }
            }
          }
        }
        break;
      case 7:
        if (moveCountC == 0) {
          this.setMeter(9);
          ++moveCountC;
          break;
        }

        if (isKeyPressed(270368)) {
          if (2 != difficulty) {
            moveCountB = 11;
          }
        }
        break;
      case 8:
        if (moveCountC == 0) {
          this.setMeter(9);
          ++moveCountC;
        }

        if (isKeyPressed(270368)) {
          this.closeMenu();
        }
        break;
      case 10:
        if (moveCountC == 0) {
          // The record is saved only in difficulty 0, and only when addRecord accepts it.
          if (difficulty == 0) {
            game.prepareHelpPage(17);
            if (game.addRecord(displayX, bonusTimer / 10, levelCode + 1)) {
              game.saveGame();
            }
          }

          this.setAnimation(0, -1);
          this.setMeter(8);
          ++moveCountC;
        }

        // holdFlag, toggled by the other key, chooses between phase 0 and phase 11.
        if (isKeyPressed(270368)) {
          this.addUnit(0);
          if (holdFlag) {
            moveCountB = 0;
          } else {
            moveCountB = 11;
          }
        } else if (isKeyPressed(66580)) {
          holdFlag = !holdFlag;
        }
        break;
      case 12:
        if (null != BombermanCanvas.demoUrl) {
          this.game.updateSubmenuInput();
          if (isKeyPressed(524288)) {
            this.closeMenu();
          }
        } else if (isKeyPressed(524288)) {
          this.closeMenu();
        }
        break;
      default:
        break;
    }

    if (stateChanged) {
      this.input.release();
      this.setMeter(10);
      // Only difficulty 0 reports 101; other modes return 0.
      if (difficulty == 0) {
        return 101;
      }
    }

    return 0;
  }
}
