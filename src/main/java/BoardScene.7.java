import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScene implements Scene, Constants {

    private BombermanCanvas       game     = null;
    private BitmapFont            font     =  null;
    private BitmapFont          font1               =  null;
    private SoundPlayer     input          =     null;
    private boolean               paused               =     false;
    private int                   firstPlayer      =     0;
    private int                   secondPlayer     =     1;
    private int                   WIDTH            =     0;
    private int                   HEIGHT           =     0;
    private boolean               canAdvance           =  false;
    private boolean               dirty          =   false;
    private boolean               gameOver             = false;
    private boolean             fontTap       =      false;
    private int                   score                    =      0;
    private boolean               active               =  false;
    private String                textLines[];
    private String                infoLines[];
    private static int            cellSize         =     8;
    public  static int            offsetX;
    public  static int            offsetY;
    private Random                random             =      new  Random(); 
    private int tickCounter   =      0;
    private int                   stepCounter      =    0;
    private int                   waitCounter      =    0;
    private Image[]               images;
    public static int             WIDTHS             =  0;
    public static int             HEIGHTS            =  0;
    private static short[][]      TIMERS                   =     (short[][])null;
    private static int            mapColumns;
    private static int            mapRows;
    private static int            mapDepth;

    /**
     * The rows are right, up, left and down, with screen y growing downward.
     */
    private final int[][]         DIRECTIONS        =     {{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
    private static int[][]        particles         =    new  int[64][6];
    private static int[][]        levelData;
    private static int[]          keys;
    private static boolean        dirty2;
    private static int[][]        flames;
    private static byte[]         animCache;
    public  static final int      MAX_UNITS;

    private static int            gameFlag;
    private static int            level;
    private static int            basePoints;
    private static int            lastEvent;
    private static int            moveCountA;
    private int                   animBase         =    0; 
    private static byte[]         animSelection;
    private boolean               forceAnim            =   false;
    private int                   forcedAnim           =   0;
    private byte                  actorFlags[]         =   new byte[32];

    private int baseTileSize    =    0;

    private byte                  animIndex[] =        new  byte[5];
    private int[]                 entryAnims;
    private SpriteAnimation[]       sprites             = null;
    private SpriteAnimation[]       entrySprites        = null;
    private byte[]                FRAMES                   =    null;
    private int                   iconFrame            =    0;
    private int[][][]             ANIMATION_DELAYS = (int[][][])null;
    private int                   layerCount           =    0;
    private String                keyLabels[]          =    new String[4];
    public SpriteAnimation[]        effectSprites       = null;

    private void paintAnimation(Graphics g, int x, int y, int type, int idx) {
        // Each slot is a trail entry of six ints: x, y, 1 + type (0 means empty), current cell,
        // ticks spent in that cell, and a 0/1 toggle. When the position moves, every slot shifts
        // down one and the oldest is dropped, so slot 0 always holds the newest step.
        int delays[][] = ANIMATION_DELAYS[idx];
        if(delays[0][0] != x || delays[0][1] != y) {
            for(int i = delays.length - 1; 0  < i; i--) {
                System.arraycopy(delays[i - 1], 0, delays[i], 0, delays[i].length);
            }
            delays[0][0] = x;
            delays[0][1] = y;
            delays[0][2] = 1 + type;
            delays[0][3] = 0;
            delays[0][4] = 0;
            // The toggle flips on each new position so that alternate steps are drawn offset. For
            // types 0 and 2 a toggle of 1 gives y + 13 + 4 = y + 17. For types 1 and 3 it gives x
            // + 4 + 6 = x + 10.
            delays[0][5] = 0 == delays[0][5] ? 1 : 0;
        }

        for(int i = delays.length - 1; 0 <= i; i--) {
            if(delays[i][2] != 0) {
                int x1 = delays[i][0];
                int y1       =      delays[i][1];

                switch(delays[i][2] - 1) {

                case 0:
                case 2:
                    y1     = y1 + 13 + delays[i][5] * 4;

                    break;

                case 1:
                case 3:
                    x1    = x1 + 4 + delays[i][5] * 6; 
                    y1    = y1 + 13;

                    break;
                }
                        try {
                                sprites[animIndex[0]].paintCell(g, animIndex[delays[i][2]], delays[i][3], x1 + offsetX, y1);

                                // The cell advances once its duration in ticks is reached. After
                                // the last cell the slot is emptied and re-anchored at the current
                                // position, so it drops out of drawing until a later move refills
                                // it.
                                if(sprites[animIndex[0]].cellDuration(animIndex[delays[i][2]], delays[i][3]) <= delays[i][4]) {
                                        delays[i][4] = 0;
                                        delays[i][3]++;
                                        if(sprites[animIndex[0]].cellCount(animIndex[delays[i][2]]) <= delays[i][3]) {
                                                delays[i][3] = 0;
                                                delays[i][2] = 0;
                                                delays[i][0] = x;
                                                delays[i][1] = y;
                                        }
                                }
                                else {
                                        delays[i][4]++;
                                }
                        }
                        catch(Exception e) {
                        }
                }
        }
    }

    private void paintIcon(Graphics graphics, int direction, int x, int y){
        if(null == sprites) 
            return;
        // animCache holds 14-byte records, one per selection. Byte 0 is the sprite set and bytes
        // 1..4 are the cells for directions 0..3, so selection 2 reads its set at 28 and the
        // direction 1 cell at 30. Any other direction uses cell 0.
        byte type = animCache[animSelection[0] * 14 + 0];
        byte cell = 0;

        switch(direction) {

        case 0:
            cell  = animCache[animSelection[0] * 14 + 1];

            break;

        case 1:
            cell = animCache[animSelection[0] * 14 + 2];

            break;

        case 2:
            cell = animCache[animSelection[0] * 14 + 3];

            break;

        case 3:
            cell = animCache[animSelection[0] * 14 + 4];

            break;
        }

        if(null != sprites[type]) 
            sprites[type].paintCell(graphics, cell, iconFrame, x, y - 3);
    }

        private void playSound(int slot) {
        int  timers[]  =  {12, 12, 10, 8, 5};
        int  chance[][] = {{100, 0, 0}, {70, 30, 0}, {50, 30, 20}, {20, 20, 60}, {10, 20, 70}};
        // level / 10 picks the row of timers and chance, so level must stay within 0..49. For
        // example, level 23 gives row 2: a timer of 10 and a 50/30/20 split.
        int      oz = level / 10;
        int  actor[]  =  flames[slot];
        int x        = actor[3];
        int  y  =  actor[4];
        int           dir                  =      actor[11];
        int           oy   =     actor[13];

        // actor[1] holds the state, actor[15] the steps left in it
        switch(actor[1]) {
        case 1:
            actor[15] = cellSize;
            // Integer.MIN_VALUE is a multiple of 4, so even when Math.abs leaves it negative the
            // result here is 0; the direction is always in 0..3.
            actor[11] = (int)(Math.abs(random.nextInt()) % 4);
            actor[1] = 2;
            effectSprites[0].start(animBase + 0, true);
            break;

        case 2:
            if(0 < actor[15]) {
                            boolean   canMove = true;
                            switch(dir) {
                            case 0:
                                    // The actor keeps 48 pixels away from every map edge. A
                                    // blocked step does not move it; it picks a new random
                                    // direction and restarts the cellSize-step walk.
                                    if(x > mapColumns * WIDTHS - 48) 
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
                                    if(y > mapRows * HEIGHTS - 48) 
                                            canMove = false;
                                    break;
                            }

                            if(!canMove) {
                                    actor[15] = cellSize;
                                    actor[11] = (int)(Math.abs(random.nextInt()) % 4);
                                    actor[1] = 2;
                                    break;
                            }
                actor[15]--;
                // actor[13] is the distance moved per step, along the unit vector in DIRECTIONS.
                actor[3] += DIRECTIONS[dir][0] * oy;
                actor[4] += DIRECTIONS[dir][1] * oy;
                actor[12]++;
            }
            else {
                // At the end of a walk, a nextRandomBelow result of 0 switches to state 9, which
                // spawns something; otherwise the actor starts another walk.
                if(0 == nextRandomBelow(timers[oz])) {
                    actor[1]  = 9;
                    actor[12]     = 0;
                    actor[14]     = 0;
                }
                else 
                {
                    actor[15] = cellSize;
                    actor[11] = (int)(Math.abs(random.nextInt()) % 4);
                    actor[1] = 2;
                }
            }
            break;

        case 3:
            actor[15] = cellSize;
            actor[11] = (int)(Math.abs(random.nextInt()) % 4);
            actor[1] = 2;
            break;

        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
            {
                // The thresholds are cumulative. With row 2, pos <= 50 gives the straight four-way
                // burst, pos <= 80 the diagonal burst, and anything higher a spawn.
                int        pos     = nextRandomBelow(100);
                if(pos <= chance[oz][0]) {
                    drawPath(x, y, 1);
                }
                else if(pos <= chance[oz][0] + chance[oz][1]) {
                    drawPath(x, y, 0);
                }
                else {
                    spawnAt(x, y);
                }
            }

            actor[15] = cellSize;
            actor[11] = (int)(Math.abs(random.nextInt()) % 4);
            actor[1] = 2;
            break;

        case 8:
            if(actor[15] > 0) {
                actor[15]--;
            }
            else if(--actor[16] <= 0) {
                actor[1] = 13;
                actor[15] = 20;
            
                actor[12]     = 0;

                effectSprites[0].start(animBase + 2, false);

            }
            else {
                actor[1]  = 3;
                actor[15]  = 5;
                actor[12]      = 0;
                // actor[17] drives the blink in paintPlayer, which draws the effect only when the
                // value is even.
                actor[17]  = 5 * cellSize;
                effectSprites[0].start(animBase + 1, false);
                effectSprites[0].queueNext(animBase + 0, true);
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

    private void spawnAt(int x, int y) {
        // i walks the 2x2 block of cells covering the position: (c,r), (c+1,r), (c,r+1),
        // (c+1,r+1). The first cell whose TIMERS entry is 0 takes the first free actor slot, so at
        // most one actor appears per call. If all 32 slots are busy, nothing spawns. baseTileSize
        // must not be 0.
        for(int i = 0; i < 4; i++) {
                int column = (int)x / baseTileSize + i % 2;
                int row     =     (int)y / baseTileSize + (int)i / 2;
                if(column < TIMERS.length && row < TIMERS[column].length && 0 == TIMERS[column][row]) {
            for(int j = 0; j < 32; j++) {
                if(flames[j][1] == 0) {
                    int    idx           =      getTile(0);
                    // basePoints is the third tile byte taken unsigned and times 100, so a byte of
                    // 3 gives 300.
                    basePoints  = (getTile(2) & 0xFF) * 100;
                    initActor(j, idx, column, row);
                    return;
                }
            }
                }
        }
    }

    private void drawPath(int x, int y, int type) {
        for(int i = 0; i < 4; i++) {
        // The loop stops early when allocEntry runs out of entries, so a burst may have fewer than
        // four pieces.
        int []        f   =        allocEntry();
        if(null == f) 
            return;
        f[0] = 1;
            f[5] = 0;
        if(type == 0) {
            // (i * 2) & 3 gives 0, 2, 0, 2 and 1 + (i & 2) gives 1, 1, 3, 3. The velocities are
            // therefore (8,-8), (-8,-8), (8,8) and (-8,8), the four diagonals.
            f[3] = DIRECTIONS[(i * 2) & 3][0] * 8;
            f[4] = DIRECTIONS[1 + (i & 2)][1] * 8;
        }
        else {
            // Type 1 uses the DIRECTIONS rows in order: right, up, left and down, at 8 pixels per
            // step.
            f[3] = DIRECTIONS[i][0] * 8;
            f[4] = DIRECTIONS[i][1] * 8;
        }
        f[1] = x;
        f[2] = y;
        }
    }

    private void paintPlayer(Graphics g, int[] player) {
        for(int i = 0; i < 8; i++){
            drawParticle(g,i);
        }

        int x = offsetX + player[3];
        int y = offsetY + player[4];

        if(0 == player[17] % 2) {
            effectSprites[0].paint(g, x, y);
        }

        effectSprites[0].tick();
    }

    private void paintEntry(Graphics g, int typeEntry, int type, int units, int direction, int x, int        y) {
        try {
            if(null == FRAMES || null == sprites) 
                return;

            int idx = 6;
            // Direction matters only when units is 1. An unlisted units value returns without
            // drawing anything.
            switch(units) {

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

            if(forceAnim && 0 == typeEntry) {
                idx     = forcedAnim;
            }

            // The animation restarts only when its index changes; restarting on every frame would
            // keep it stuck on its first cell. Indices 5 and 6 play once, and all others loop.
            if(entryAnims[typeEntry] != idx) {
                entryAnims[typeEntry] = idx;
                boolean repeat = true;
                if(6 == idx   || 5 ==  idx){
                    repeat = false;
                }
                byte ANIM       = FRAMES[idx];
                entrySprites[typeEntry].start(ANIM, repeat);
        }

            entrySprites[typeEntry].setImage(0, game.spriteFrames[type]);
            entrySprites[typeEntry].paint(g, x - 1, y - 19);
        // The animation advances only when forced, when the key flag is set, or for indices 5, 6,
        // 8 and 9. In any other case it stays on its current cell.
        if((forceAnim && 0 == typeEntry) || hasFlag((long)keys[typeEntry], 87070) ||
        6 == idx   ||  5    == idx ||     8 == idx || 9 ==  idx) {
        entrySprites[typeEntry].tick();
        }
        }
        catch(Exception t3) {
        }
    }

    public final void beginGame() {
        if(canAdvance) {
            return;
            }
        // While progress is shown, or while moveCountA is 6, 7 or 10, starting is refused, but the
        // sound is still stopped.
        if(game.progressVisible || 6 == moveCountA || 7 == moveCountA || 10 == moveCountA) {
            input.release();
            input.halt();
            return;
        }

        active = false;
        canAdvance = true;
        score = 0;
        game.prepareSoundSettings();
        input.release();
        input.halt();
        setAnimation(0, 1);
    }

    private boolean handleInput() {
        int anim = -1;
        // The three input modes are checked in order: waiting to start, the help pages while
        // dirty, and then the option menu. Only the last two return true.
        if(!canAdvance) {
            
            if(isKeyPressed(524288)) {
                beginGame();
            }
            
            return false;
            }
        if(dirty) {
            if(gameOver) {
                if(isKeyPressed(270368)) {
                    gameOver = false;
                    dirty = false;
                    resetSelection();
                    closeMenu();
                }
            }
            else {
                
                if(isKeyPressed(524288)) {
                    
                    dirty = false;
                }
                
                else if(isKeyPressed(270368)) {
                    
                    // moveHelpPage(6, false, false) is used as a query and is called again after
                    // each move to choose the arrow animation, with -1 meaning none.
                    if(!game.moveHelpPage(6, false, false)) {
                        
                        if(fontTap) {
                            
                            setAnimation(0, -1);
                            game.prepareHelpPage(15);
                            gameOver = true;
                                    }
                        
                        else {
                            closeMenu();
                            dirty = false;
                        }
                    }
                }
                
                else if(isKeyPressed(1028)) {
                    if(!game.moveHelpPage(6, false, false)) {
                        if(fontTap) {
                            game.moveHelpPage(6, true, false);
                            }
                        
                        else {
                            fontTap = true;
                        }
                    }
                    else {
                        game.moveHelpPage(6, true, false);
                        fontTap = true;
                    }
                    anim = game.moveHelpPage(6, false, false)?-1:0;
                    setAnimation(anim, 1);
                    }
                else if(isKeyPressed(65552)) {
                    fontTap = true;
                    if(!game.moveHelpPage(6, false, false)) {
                        if(fontTap) {
                            fontTap    = false;
                            }
                    }
                    else {
                        game.moveHelpPage(6, false, true);
                    }
                    anim = game.moveHelpPage(6, false, false)?-1:0;
                    setAnimation(anim, 1);
                    }
        }
        }
        else {
            if(isKeyPressed(524288)) {
                anim = hasMore()?11:-1;
                if(isIdle()) {
                    anim = game.vibrationOn ? 4 : hasMore()? 11 : -1;
            }
                setAnimation(anim, 3);
                canAdvance = false;
                stopTimer();
    }
            else if(isKeyPressed(270368)) {
                // score is the cursor into optionIds rather than points. It wraps at both ends, so
                // with five options, moving back from 0 lands on 4.
                int   option  = optionIds[score];
                switch(option) {

                case 1:
                    game.sliderSprites[1].start(game.sfxOn ? 1 : 0, false);
                    game.sfxOn = !game.sfxOn;

                break;

                case 2:
                    // Confirming cycles the level 0..5 and goes back to 0 after 5. Music stays
                    // enabled exactly while the level is above 0.
                    if(5 <= game.lives) {
                        if(0 < game.lives) {
                            game.sliderSprites[0].start(20, false);
                            }
                        game.lives = 0;
                        }
                else {
                    if(game.lives < 5) {
                        // The slider animation follows the new level: raising from 2 starts
                        // animation 8, and lowering from 3 starts 5 - 3 + 14 = 16.
                        int animation  = 4 + game.lives * 2;
                        game.sliderSprites[0].start(animation, false);
                        }
                    game.lives = Math.min(5, game.lives + 1);
                    }

                // The level is scaled to a volume of 0..100, so a level of 3 gives 60.
                input.setVolume(game.lives * 20);

                if(game.lives <= 0) {
                    game.musicOn = false;
                    input.setEnabled(game.musicOn);
                }
                else {
                    game.musicOn = true;
                    input.setEnabled(game.musicOn);
                }
                break;

                case 3:
                    // Any difficulty other than 1 becomes 1, so only values 1 and 2 persist.
                    game.difficultyLevel = 1 == game.difficultyLevel ? 2 : 1;

                break;

        case 5:
            anim = hasMore()?11:-1;
            if(isIdle()) {
                anim = game.vibrationOn ? 4 : hasMore() ? 11 : -1;
            }
            setAnimation(anim, 3);
            canAdvance = false;
            stopTimer();

            break;

        case 6:
            // The help pages open only when gameFlag is 0 and level is at least 1; otherwise the
            // menu closes.
            if(0 == gameFlag && 1 <= level) {
                dirty = true;
                fontTap    = false;
                game.prepareHelpPage(6);
                anim = (game.moveHelpPage(6, false, false)?-1:0);
                setAnimation(anim, 1);
            }
            else {
                closeMenu();
            }

            break;
        }
            }
            else if(isKeyPressed(1028)) {
                score--;
                if(score < 0) {
                score = optionIds.length - 1;
            }
                anim = -1;
                switch(optionIds[score]) {

                case 1:
                    anim = 7;

                    break;

                case 2:
                    anim = 7;

                    break;

                case 3:
                    anim = 7;

                    break;

                case 5:
                    anim = 0;

                    break;
                    
                case 6:
                    anim = 0;

                    break;
                }

                // Options with no cursor animation return without calling setAnimation.
                if(-1 == anim) 
                    return true;

                setAnimation(anim, 1);
            }
            else if(isKeyPressed(65552)) {
                score++;
                if(optionIds.length <= score) {
                score = 0;
                }
                anim    = -1;
                switch(optionIds[score]) {

                case 1:
                    anim = 7;

                    break;

                case 2:
                    anim = 7;

                    break;

                case 3:
                    anim = 7;

                    break;

                case 5:
                    anim = 0;

                    break;
                    
                case 6:
                    anim = 0;

                    break;
                }

                if(-1 == anim) 
                    return true;

                setAnimation(anim, 1);
            }
            else if(isKeyPressed(4098)) {
                switch(optionIds[score]) {
                case 1:
                    game.sliderSprites[1].start(game.sfxOn ? 1 : 0, false);
                    game.sfxOn = !game.sfxOn;

                    break;

                case 2:
                if(0 < game.lives) {
                    int animation  = 5 - game.lives + 14;
                    game.sliderSprites[0].start(animation, false);
                    }
                game.lives = Math.max(0, game.lives - 1);
                input.setVolume(game.lives * 20);

                // Lowering turns the music off when the volume reaches 0 but never turns it back
                // on; raising always turns it on.
                if(input.volume <= 0) {
                    game.musicOn = false;
                    input.setEnabled(game.musicOn);
                    }

                break;

                case 3:
                    game.difficultyLevel = 1 == game.difficultyLevel ? 2 : 1;

                    break;
                }
            }
            else if(isKeyPressed(16392)) {
                switch(optionIds[score]) {
                case 1:
                    game.sliderSprites[1].start(game.sfxOn ? 1 : 0, false);
                    game.sfxOn = !game.sfxOn;

                break;

                case 2:
                if(game.lives < 5) {
                    int animation  = 4 + game.lives * 2;
                    game.sliderSprites[0].start(animation, false);
                }

                game.lives = Math.min(5, game.lives + 1);

                input.setVolume(game.lives * 20);
                game.musicOn = true;
                input.setEnabled(game.musicOn);

                break;

                case 3:
                    game.difficultyLevel = 1 == game.difficultyLevel ? 2 : 1;

                break;
                }
            }
        }

        return true;
    }

    private void drawMenu(Graphics graphics) {
        int y =          (HEIGHT - game.getRowsHeight()) / 2;
        int height =  HEIGHT - 40;
        int x =          (WIDTH - 0);
        game.drawTitledList(graphics, score, 0, y, x, height);
    }

    private void drawText(Graphics g) {
        int y       =    (HEIGHT - game.getHelpHeight()) / 2;
        // With more than one page the text is pinned near the top instead of centred.
        if(1 < game.pageCount) {
            y   =        10;
            }
        int x =               WIDTH - 16;
        int width  =     HEIGHT - 40;
        game.drawHelpPage(g, fontTap, 8, y, x, width);
    }

    private void setMeter(int index) {
        input.playOnceSound(index);
    }

    private void setStep(int index) {
        // Looping plays only at difficulty 1, but the index is remembered in either case so
        // stopTimer can loop it again later.
        if(game.difficultyLevel == 1) {
            input.loop(index);
            }

        layerCount = index;
    }

    private void stopTimer() {
        if(game.difficultyLevel == 1) {
            input.loop(layerCount);
            }
    }

    private void buildLabels() {
        // gameFlag 3 labels all four entries, and gameFlag 2 labels only firstPlayer and
        // secondPlayer. Any other value leaves the labels as they were.
        if(3 == gameFlag) {
            for(int i = 0; i < 4; i++) {
            keyLabels[i] = new StringBuffer().append(levelData[i][2]).append(" ").append(font1.format(BombermanCanvas.textTables[3][10], new String[]{String.valueOf(levelData[i][2])})).toString();
        }
            return;
        }

        if(2 == gameFlag) {
            keyLabels[0]=new StringBuffer().append(levelData[firstPlayer][2]).append(" ").append(font1.format(BombermanCanvas.textTables[3][10], new String[]{String.valueOf(levelData[firstPlayer][2])})).toString();
            keyLabels[1]=new StringBuffer().append(levelData[secondPlayer][2]).append(" ").append(font1.format(BombermanCanvas.textTables[3][10], new String[]{String.valueOf(levelData[secondPlayer][2])})).toString();
        }
    }

    
    private void drawHealth(Graphics g) {
        game.drawBackground(g);
        int labelHeight   =        game.drawLabel(g, BombermanCanvas.textTables[4][24], 0, 77);
        game.drawHeaderIcon(g);
        int y   =        77 + labelHeight + 8;
        // The panel needs 142 pixels plus a 21-pixel margin below it. When there is less room it
        // is pinned 163 pixels above the bottom. With HEIGHT 240 and a label height of 20, y = 105
        // leaves only 114, so y becomes 77.
        if(HEIGHT - y - 21 < 142) {
            y   =        HEIGHT - 163;
        }
        game.drawPanel(g, 0, y, WIDTH, 142);
        y +=             5;
        font1.begin();

        if(3 == gameFlag) {
            int[] lines  =  {5, 6, 7, 8};
            for(int i = 0; i < 4; i++) {
                // Rows are 28 pixels apart, with text anchored at LEFT|TOP.
                font1.drawString(g, BombermanCanvas.textTables[3][lines[i]], 20, y + i * 28, 4 | 16);
        font1.drawString(g, keyLabels[i], 100, y + i * 28, 4 | 16);
        }

            // The entry matching lastEvent gets units 5, which is animation 8; the others get
            // units 6, which is animation 9.
            paintEntry(g, 0, levelData[0][25], 0 == lastEvent ? 5 : 6, 0, 200, y + 8);
            paintEntry(g, 1, levelData[1][25], 1 == lastEvent ? 5 : 6, 0, 200, y + 28 + 8);
            paintEntry(g, 2, levelData[2][25], 2 == lastEvent ? 5 : 6, 0, 200, y + 56 + 8);
            paintEntry(g, 3, levelData[3][25], 3 == lastEvent ? 5 : 6, 0, 200, y + 84 + 8);
            font1.drawString(g, BombermanCanvas.textTables[3][21], WIDTH / 2, y + 112, 16 | 1);
            game.drawArrowPair(g, true, WIDTH / 2, y + 112 + 5, 8 + font1.stringWidth(BombermanCanvas.textTables[3][21]));
            }

        }
    }
