import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScene implements TileRegions, Constants {

	// 游戏主类对象引用
	private BombermanCanvas game = null;

	private BitmapFont fontMain = null;
	private BitmapFont font = null;

	private boolean bGameEnd = false;

	private int mapNum = 0;
	private int difficulty2 = 1;

	// 屏幕宽高
	private int screenWidth = 0;
	private int screenHeight = 0;

	private boolean running = false;
	// 道具菜单是否打开
	private boolean itemMenuOpen = false;

	private String[] labels;
	private int labelLine = 0;
	private String[] messages;

	private static int clipV = 8;
	private static int tickCount;

	private Random random = new Random();
	private int stepCounter = 0;

	// 图片数组
	private Image[] images;

	private static int boardLeft;
	private static int boardTop;
	private static int boardWidth;
	private static int boardHeight;
	private static int tileWidth;
	private static int tileHeight;
	private static int rowCount;
	private static int columnCount;
	private static int spawnX;
	private static int spawnY;

	private static int[][] entities;
	private static int[] actorPending;
	private static byte[] mapData;
	private static byte[] itemMap;
	public static Image backBuffer;

	private static int progressBarX;
	private static int difficulty;
	private static int bonusTimer;
	private static int levelCode;
	private static int moveCountA;
	private static int moveCountB;
	private static int moveCountC;
	private static int moveCountD;
	private static boolean canContinue;

	private Image[] itemIcons = null;

	private byte[] entityFrames = null;

	private int spriteCount = 0;
	private String[] scoreLabels = new String[4];

	private int rotation = 0;
	private int cursor2 = 0;
	private int[] counters = new int[12];
	private int lastHitIndex = -1;

	private final int[] comboKeysA = new int[] { 64, 64, 2048, 256, 128 };
	private final int[] comboKeysB = new int[] { 64, 64, 16384, 65536, 128 };
	private final int[] comboKeysC = new int[] { 64, 64, 64, 16384, 65536, 256, 256, 128 };
	private final int[] comboKeysD = new int[] { 64, 64, 64, 1024, 32768, 128 };
	private int comboIndexA = 0;
	private int comboIndexB = 0;
	private int animFrame = 0;
	private int animTicks = 0;
	private boolean cheatUnlocked = false;

	public SpriteAnimation[] sprites = null;
	public SpriteAnimation[] friends = null;
	private Image[] images2 = null;

	private void refreshSlotLabels() {
		int i;
		if (3 == difficulty) {
			for (i = 0; i < 4; i++) {
				// Mode 3 labels all four entities. Mode 2 fills only slots 0 and 1, from entities
				// mapNum and difficulty2. Other modes leave the labels unchanged.
				this.scoreLabels[i] = new StringBuffer().append(entities[i][2]).append(" ").append(this.font.format(BombermanCanvas.nlsStrings[3][10], new String[] { String.valueOf(entities[i][2]) })).toString();
			}
			return;
		}
		if (2 == difficulty) {
			this.scoreLabels[0] = new StringBuffer().append(entities[mapNum][2]).append(" ").append(this.font.format(BombermanCanvas.nlsStrings[3][10], new String[] { String.valueOf(entities[mapNum][2]) })).toString();
			this.scoreLabels[1] = new StringBuffer().append(entities[difficulty2][2]).append(" ").append(this.font.format(BombermanCanvas.nlsStrings[3][10], new String[] { String.valueOf(entities[difficulty2][2]) })).toString();
		}
	}

	private void drawEffects(Graphics graphics) {
		this.game.drawBackground(graphics);
		int labelHeight = this.game.drawLabel(graphics, BombermanCanvas.nlsStrings[4][24], 0, 77);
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
		if (3 == difficulty) {
			int[] labelKeys = new int[] { 5, 6, 7, 8 };
			for (int index = 0; index < 4; index++) {
				this.font.drawString(graphics, BombermanCanvas.nlsStrings[3][labelKeys[index]], 20, rowY + (28 * index), 20);
				this.font.drawString(graphics, this.scoreLabels[index], 100, rowY + (28 * index), 20);
			}
			int maxScore = Math.max(Math.max(entities[0][2], entities[1][2]), Math.max(entities[2][2], entities[3][2]));
			// An entity is drawn with state 5 when its score equals the highest; ties all get 5.
			paintEntry(graphics, 0, entities[0][25], (maxScore <= entities[0][2]) ? 5 : 6, 0, 170, rowY + 8);
			paintEntry(graphics, 1, entities[1][25], (maxScore <= entities[1][2]) ? 5 : 6, 0, 170, (rowY + 28) + 8);
			paintEntry(graphics, 2, entities[2][25], (maxScore <= entities[2][2]) ? 5 : 6, 0, 170, (rowY + 56) + 8);
			paintEntry(graphics, 3, entities[3][25], (maxScore <= entities[3][2]) ? 5 : 6, 0, 170, (rowY + 84) + 8);
			this.font.drawString(graphics, BombermanCanvas.nlsStrings[3][22], screenWidth / 2, rowY + 112, 17);
			this.game.drawHighlight(graphics, true, screenWidth / 2, (rowY + 112) + 5, 8 + this.font.stringWidth(BombermanCanvas.nlsStrings[3][22]));
		}
	}

	/**
	 * This puts the item menu back on slot 0 with no flash angle and empties every slot count.
	 */
	private void resetBoard() {
        rotation = 0;
        cursor2 = 0;
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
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
    		this.game.drawJoint(graphics, panelLeft, panelYPositions[i] - 2);
    		this.game.drawJoint(graphics, (panelLeft + panelWidth) - 6, panelYPositions[i] - 2);
    	}
    	
    	String title = BombermanCanvas.nlsStrings[4][18];
    	this.font.drawString(graphics, title, screenWidth / 2, (panelYPositions[0] + (this.font.lineHeight() / 2)) + 6, 3);
    	
    	int[] alignList = new int[]{26, 73, 120, 167};
    	// There are three slot rows. Rows 1 and 2 share the 64-pixel panel 2 and sit 28 pixels
    	// apart.
    	int[] slotY = new int[]{panelYPositions[1] + 8, panelYPositions[2] + 8, panelYPositions[2] + 36};
    	
    	for (int i = 0; i < slotMapA.length; i++) {
    		// 每行4个，共3行
    		if (-1 == slotMapA[i]) {
    			continue;
    		}
    		if (this.counters[i] == 0) {
    			BombermanCanvas.drawClippedSprite(graphics, this.images[2], alignList[i % 4], slotY[i / 4], frameRects[slotMapA[i]][0], frameRects[slotMapA[i]][1], frameRects[slotMapA[i]][2], frameRects[slotMapA[i]][3]);
    		} else {
    			drawItemIcon(graphics, this.itemIcons, slotMapC[i], alignList[i % 4], slotY[i / 4]);
    		}
    		
    		this.fontMain.drawString(graphics, new StringBuffer().append("x").append(this.counters[i]).toString(), (alignList[i % 4] + frameRects[slotMapA[i]][2]) + 1, (slotY[i / 4] + frameRects[slotMapA[i]][3]) + 2, 36);
    	}
    	int row = this.cursor2 / 4;
    	int col = this.cursor2 % 4;
    	// 选中框颜色随角度在红色深浅间闪烁
    	graphics.setColor((((Constants.sineTable[this.rotation] + 1000) * 192) / 2000) + 63 << 16);
    	// drawRect covers width+1 pixels, so starting one pixel early with size +1 puts a 1-pixel
    	// frame around the slot sprite.
    	graphics.drawRect(alignList[col] - 1, slotY[row] - 1, frameRects[slotMapA[this.cursor2]][2] + 1, frameRects[slotMapA[this.cursor2]][3] + 1);
    	// The angle steps 30 degrees per frame and wraps at 360, so the flash cycles every 12
    	// frames and sineTable is read at 0 to 330.
    	this.rotation = (this.rotation + 30) % 360;
    	this.fontMain.drawString(graphics, BombermanCanvas.nlsStrings[10][this.cursor2], screenWidth / 2, panelYPositions[3], 17);
    }

	private boolean updateMenuInput() {
        // The menu can only be open while the scene is idle and vibrationOn is set. Otherwise it
        // is forced shut every call.
        if (!isIdle() || !this.game.vibrationOn) {
            this.itemMenuOpen = false;
            return this.itemMenuOpen;
        }
        // This is a quick use of the last hit slot. The count drops and the slot is cleared only
        // when applyItem reports success.
        if (0 <= this.lastHitIndex && isKeyPressed(256) && applyItem(this.mapNum, slotMapB[this.lastHitIndex])) {
            int[] slotCounts = this.counters;
            int slot = this.lastHitIndex;
            slotCounts[slot] = slotCounts[slot] - 1;
            this.lastHitIndex = -1;
        }
        int anim;
        if (this.itemMenuOpen) {
            // Each test of the form "m == (isKeyPressed(m) ? m : 0)" is the same as
            // isKeyPressed(m).
            if (524288 != (isKeyPressed(524288) ? 524288 : 0)) {
                int below;
                int above;
                if (16392 == (isKeyPressed(16392) ? 16392 : 0)) {
                    // Moving right wraps to the start of the same row. Slot 3 is never kept
                    // selected: landing on it resets the cursor to 0.
                    this.cursor2 = (3 == this.cursor2 % 4) ? this.cursor2 / 4 * 4 : this.cursor2 + 1;
                    this.rotation = 0;
                    if (3 == this.cursor2) {
                        this.cursor2 = 0;
                    }
                    refreshCursor();
                } else {
                    if (4098 == (isKeyPressed(4098) ? 4098 : 0)) {
                        // Moving left wraps to the end of the row. From slot 0 this lands on 3,
                        // which is reset to 0, so the cursor stays put.
                        this.cursor2 = (0 == this.cursor2 % 4) ? (this.cursor2 / 4 * 4) + 3 : this.cursor2 - 1;
                        this.rotation = 0;
                        if (3 == this.cursor2) {
                            this.cursor2 = 0;
                        }
                        refreshCursor();
                    } else {
                        if (1028 == (isKeyPressed(1028) ? 1028 : 0)) {
                            if (0 == this.cursor2 / 4) {
                                // Moving up from the top row wraps to the same column in row 2,
                                // and slot 3 is replaced by 11.
                                above = 8 + this.cursor2 % 4;
                            } else {
                                above = this.cursor2 - 4;
                            }
                            this.cursor2 = above;
                            this.rotation = 0;
                            if (3 == this.cursor2) {
                                this.cursor2 = 11;
                            }
                            refreshCursor();
                        } else {
                            if (65552 == (isKeyPressed(65552) ? 65552 : 0)) {
                                if (2 == this.cursor2 / 4) {
                                    // Moving down from row 2 wraps to row 0, and slot 3 is
                                    // replaced by 7. For example, 11 goes down to 7.
                                    below = this.cursor2 % 4;
                                } else {
                                    below = this.cursor2 + 4;
                                }
                                this.cursor2 = below;
                                this.rotation = 0;
                                if (3 == this.cursor2) {
                                    this.cursor2 = 7;
                                }
                                refreshCursor();
                            } else {
                                if (isKeyPressed(270368)) {
                                    if (0 < this.counters[this.cursor2]) {
                                        // A slot with stock loses one only when applyItem
                                        // succeeds. The cursor animation is refreshed either way.
                                        if (applyItem(this.mapNum, slotMapB[this.cursor2])) {
                                            int[] slotCounts = this.counters;
                                            int slot = this.cursor2;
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
                // This is the same animation choice as phase 1. When idle, vibrationOn gives 4;
                // otherwise more pending gives 11, and nothing gives -1.
                this.itemMenuOpen = false;
                int rt;
                if (hasMore()) {
                    anim = 11;
                } else {
                    anim = -1;
                }
                if (isIdle()) {
                    if (this.game.vibrationOn) {
                        rt = 4;
                    } else if (hasMore()) {
                        rt = 11;
                    } else {
                        rt = -1;
                    }
                    anim = rt;
                }
                setAnimation(anim, 3);
            }
        } else {
            if (262144 == (isKeyPressed(262144) ? 262144 : 0)) {
                this.itemMenuOpen = true;
                this.lastHitIndex = -1;
                refreshCursor();
            }
        }
        return this.itemMenuOpen;
    }

	private void refreshCursor() {
		// Animation 0 is shown only while the selected slot still has stock.
		setAnimation(0 < this.counters[this.cursor2] ? 0 : -1, 1);
	}

	private void pickMode() {
        int i;
        if (difficulty == 0) {
            // Math.abs(Integer.MIN_VALUE) stays negative, so the remainder can be negative. The
            // default case maps that to 1.
            int randomVal = Math.abs(this.random.nextInt()) % 3;
            int rm;
            switch (randomVal) {
                case 0:
                   rm = 1;
                    break;
                case 1:
                    rm = 14;
                    break;
                case 2:
                    rm = 15;
                    break;
                default:
                    rm = 1;
                    break;
            }
            i = rm;
        } else if (difficulty == 3) {

            i = 5;
        } else if (difficulty == 2) {

            i = 4;
        } else {

            i = canContinue ? 3 : 1;
        }
        setStep(i);
    }

	/**
	 * Every phase change resets the move counters, and moveCountB is set to -1.
	 */
	private void setPhase(int i) {
        moveCountA = i;
        moveCountB = -1;
        moveCountC = 0;
        moveCountD = 0;
        int anim = -1;
        switch (i) {
            case 0:
                return;
            case 1:
                pickMode();
                this.bGameEnd = true;
                if (hasMore()) {
                    anim = 11;
                }
                int rt;
                if (isIdle()) {
                    if (this.game.vibrationOn) {
                        rt = 4;
                    } else if (hasMore()) {
                        rt = 11;
                    } else {
                        rt = -1;
                    }
                    anim = rt;
                }
                setAnimation(anim, 3);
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
                setAnimation(0, -1);
                buildLabels();
                return;
            case 7:
                setAnimation(0, -1);
                refreshSlotLabels();
                return;
            case 8:
                // bonusTimer is divided by clipV, which is 8, before it is recorded.
                this.game.addRecord(progressBarX, bonusTimer / clipV, 50);
                this.game.resetStats();
                setAnimation(0, -1);
                return;
            case 10:
                setAnimation(0, -1);
                return;
            case 11:
                return;
            case 12:
                // Animation 9 is offered only when a demo URL exists; otherwise -1 is used.
                if (null != BombermanCanvas.demoUrl) {
                    anim = 9;
                }
                setAnimation(anim, 1);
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
		if (0 == keyCode) {
			return;
		}
		// 序列 A：所有道具数量填满并施加道具效果
		if (comboKeysA[this.comboIndexA] == keyCode) {
			this.comboIndexA++;
			if (comboKeysA.length <= this.comboIndexA) {
				this.comboIndexA = 0;
				for (int i = 0; i < this.counters.length; i++) {
					// Every slot count is set to 90, and then fixed item effects are applied
					// directly to entity 0.
					this.counters[i] = 90;
				}
				for (int i = 0; i < 9; i++) {
					applyItem(0, 6);
					applyItem(0, 5);
					applyItem(0, 3);
				}
				applyItem(0, 7);
				// The item applied here depends on state: 8 when idle, 16 otherwise.
				applyItem(0, isIdle() ? 8 : 16);
				applyItem(0, 10);
				applyItem(0, 4);
			}
		} else {
			this.comboIndexA = 0;
		}
		if (this.comboKeysB[this.comboIndexB] == keyCode) {
			this.comboIndexB++;
			if (this.comboKeysB.length <= this.comboIndexB) {
				this.comboIndexB = 0;
				this.cheatUnlocked = true;
			}
		} else {
			this.comboIndexB = 0;
		}
		if (this.comboKeysC[this.animFrame] == keyCode) {
			this.animFrame++;
			if (this.comboKeysC.length <= this.animFrame) {
				this.animFrame = 0;
				this.cheatUnlocked = true;
				levelCode = 49;
			}
		} else {
			this.animFrame = 0;
		}
		if (this.comboKeysD[this.animTicks] == keyCode) {
			this.animTicks++;
			if (this.comboKeysD.length <= this.animTicks) {
				this.animTicks = 0;
				this.cheatUnlocked = true;
				// levelCode is rounded up to the next group of ten and ends in 8. For example, 23
				// becomes 28, and 29 becomes 38.
				levelCode = ((levelCode + 1) / 10 * 10) + 8;
			}
		} else {
			this.animTicks = 0;
		}
	}

	private void drawMessageScreen(Graphics graphics) {
        this.game.drawBackground(graphics);
        int labelHeight = this.game.drawLabel(graphics, BombermanCanvas.nlsStrings[4][16], 0, 77);
        this.game.drawHeaderIcon(graphics);
        int h = 77 + labelHeight + 8;
        this.game.drawPanel(graphics, 0, h, screenWidth, screenHeight - h - 21);
        int j = h + 5;
        drawImageIfPresent(graphics, this.images[0], 180, h + 90, 20);
        for (int q = 0; q < this.labels.length; q++) {
            this.fontMain.drawString(graphics, this.labels[q], 10, j, 20);
            j += this.fontMain.lineHeight();
        }
    }

	/**
	 * Sprites and packed images must both be loaded before linking, since linking reads from both.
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
                    // Each sprite record is preceded by 4 bytes that are skipped. A count of zero
                    // or less leaves sprites null. A read error leaves the array partly filled.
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
            // The image count comes from the spriteCount field. When it is not positive, images2
            // stays null.
            int imageCount = this.spriteCount;
            if (0 < imageCount) {
                this.images2 = new Image[imageCount];
                for (int i = 0; i < imageCount; i++) {
                    this.images2[i] = readImage(stream);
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
        // images2 is consumed in order across all sprites, so it must hold at least the sum of
        // every spriteCount().
        for (int i = 0; i < this.sprites.length; i++) {
            Image[] spriteImages = new Image[this.sprites[i].spriteCount()];
            for (int j = 0; j < this.sprites[i].spriteCount(); j++) {
                spriteImages[j] = this.images2[imageIndex];
                imageIndex++;
            }
            this.sprites[i].images = spriteImages;
            if (1 == i) {
                // The 65 copies are made in the same pass, after sprites[1] has been given its
                // images.
                this.friends = new SpriteAnimation[65];
                for (int k = 0; k < this.friends.length; k++) {
                    this.friends[k] = this.sprites[1].copy();
                }
            }
        }
    }

}
