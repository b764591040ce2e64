/*
 * Runs a game's front-end menus as a screen-state machine: update() reads input for the current
 * screenState and render() draws it, while setScreen switches state and prepares that screen's
 * text, list layout and soft-key labels. startUp runs once from state 0. It picks the record-store
 * name, restores settings and rankings from record 1, chooses a language from lang.txt and the
 * device locale, and loads the localized textTables that every screen indexes. Fields such as
 * menuItems, titleText, scrollOffset and the cursor-list fields are shared by whichever screen is
 * active, so each prepare step must run through setScreen before its draw and update pair. A menu
 * choice that starts play or quits only sets the public sceneOpen or exitConfirmed flags, and
 * returnFromGame brings control back to a menu. The class also loads menu images and sprite
 * animations, recolouring one sprite per player palette, draws the shared panels, dialogs and
 * progress bar, and builds signed ranking URLs.
 */
import com.joybits.demomaker.runtime.midp20.DemoMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class BombermanCanvas
    implements Constants
{
    /**
     * Renderer for the scrolling text screens (portal, ranking, help, story, records); init fills
     * it from its smallFont argument.
     */
    private BitmapFont fontRenderer;
    /**
     * Renderer for menus, titles, dialogs and soft keys; init fills it from its textFont argument.
     */
    private BitmapFont textRenderer;
    private SoundPlayer soundPlayer;
    /**
     * Seed copied from link.seed once a two-device link reaches state 1, so both devices start
     * from the host's value.
     */
    public long linkSeed;
    /**
     * Set to true by any menu choice that starts play; returnFromGame clears it again.
     */
    public boolean sceneOpen;
    /**
     * Set only when the exit dialog is accepted with its first choice highlighted.
     */
    public boolean exitConfirmed;
    /**
     * Set by main-menu id 1 and cleared each time the game menu (state 4) opens.
     */
    public boolean classicMode;
    /**
     * Chooses the draw and update branch: 0 runs startUp, 1 to 13 and 26 are menu screens, and any
     * other value draws only the soft keys.
     */
    private int screenState;
    private int screenWidth;
    private int screenHeight;
    private String recordStoreName;
    /**
     * Seven images read in order from /menu.bin: 0 is the background tile, 1 the panel tile, 2 the
     * corner image, 3 the icon sheet cut by ICON_RECTS, and 4 to 6 the record-list icons.
     */
    public Image menuImages[];
    /**
     * Position in the language menu and the main menu; the language menu resets it to 0 before the
     * music prompt.
     */
    private int selectedIndex;
    /**
     * Position in the game menu, kept across visits so the cursor returns to the last choice.
     */
    private int optionsIndex;
    private int listIndex;
    private int helpIndex;
    private int rowIndex;
    /**
     * Ids taken from the Constants menu tables; update methods switch on the id rather than the
     * row, so menus with different item sets share one handler.
     */
    private int menuItemIds[];
    private String titleText;
    /**
     * Lines for the active screen, either list labels or wrapped text, replaced by each prepare
     * method.
     */
    private String menuItems[];
    private String messageLines[];
    /**
     * The two choice labels of a help-page dialog; both null hides the choice rows.
     */
    private String footerLines[];
    private boolean confirmSelected;
    private int itemStockChoice;
    private boolean showingItemStockHelp;
    /**
     * First wrapped line shown by drawScrollableList; scrollByInput keeps it within 0 and
     * menuItems.length minus visibleCount.
     */
    private int scrollOffset;
    /**
     * True until the item-stock prompt is answered; it is saved, so a fresh install shows the
     * prompt before the first game menu.
     */
    private boolean itemStockPromptPending;
    /**
     * Rows that fit, written by drawScrollableList on each draw and read by scrollByInput to clamp
     * scrollOffset.
     */
    private int visibleCount;
    /**
     * In battle setup, 0 to 3 selects a recoloured player frame; a link sets 0 on the host and 1
     * on the joining device.
     */
    public int playerIndex;
    public int stageIndex;
    /**
     * Battle time in steps of 10 between 10 and 1000; 1000 is drawn as UNLIMITED_TEXT instead of a
     * number.
     */
    public int timeLimit;
    public int roundCount;
    private boolean showingHelpTitles;
    /**
     * Index in the joined help text of the first wrapped line of each help entry, used to jump
     * there from the title list.
     */
    private int helpEntryOffsets[];
    private String helpTitles[];
    /**
     * Set by the game menu: 0 and 1 start directly, 2 goes through the link screen and 3 through
     * battle setup.
     */
    public int gameMode;
    /**
     * While true, update only waits for a key press or pausePending to resume and ignores the
     * screen.
     */
    private boolean paused;
    private boolean pausePending;
    /**
     * Animations read from /menu_sprite.bin; index 1 shows the chosen player in battle setup and
     * index 2 draws the header icons.
     */
    public SpriteAnimation menuSprites[];
    /**
     * Two copies of menuSprites[0]: entry 0 is the volume slider and entry 1 the vibration switch.
     */
    public SpriteAnimation sliderSprites[];
    private Image spriteImages[];
    /**
     * One image per PLAYER_PALETTES entry, built from pak image 1 by assignSpriteFrames.
     */
    public Image spriteFrames[];
    public int bestScore;
    public long totalPlayTime;
    public int gamesPlayed;
    public int savedScore;
    public int savedRound;
    /**
     * The four record arrays hold three ranking slots, best first, kept in order by addRecord; a
     * time of 0 marks a slot that prepareRecordList leaves blank.
     */
    public long recordTimes[];
    public int recordTimesLeft[];
    public int recordScores[];
    public int recordStages[];
    public boolean itemStockOn;
    /**
     * The options row toggles it between 1 and 2; value 0 only has a label.
     */
    public int soundMode;
    /**
     * inventory and upgradeLevels are saved and loaded as fixed runs of ints, 12 and 6 long.
     */
    public int inventory[];
    public int upgradeLevels[];
    /**
     * Null when no link exists; otherwise the current link, which stays set after a failure so its
     * error can be shown.
     */
    public BluetoothLink link;
    /**
     * When true, title labels take no space: getTitleHeight and drawLabel both return 0.
     */
    public boolean compactLayout;
    /**
     * firstVisible is the top item shown, cursorPos the cursor row inside the window, and
     * absoluteCursor the index into listItems; setListItems sets them, moveListCursor moves them
     * and drawCursorListPanel reads them.
     */
    private int firstVisible;
    private int cursorPos;
    private int absoluteCursor;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private String listItems[];
    /**
     * Thirteen string arrays per language: 0 soft keys, 1 menu, 2 options, 3 labels, 4 titles, 5
     * portal, 6 help and about, 7 messages, 8 help titles, 9 history, 10 items, 11 link hints and
     * 12 link errors.
     */
    public static String textTables[][];
    /**
     * One-based index into languageCodes; 0 means no saved choice, so languageIndex - 1 indexes
     * both code and name.
     */
    public static int languageIndex = 0;
    /**
     * Number of listed languages whose text file could be opened; only the first languageCount
     * codes are valid.
     */
    public static int languageCount;
    public static String languageCodes[] = null;
    public static String languageNames[] = null;
    /**
     * Set when no language was saved and the locale chose one, so startUp opens the language menu
     * first.
     */
    private static boolean languageChoicePending = false;
    /**
     * True when more than one language exists; the options list then uses the table that includes
     * the language row.
     */
    private static boolean languageOptionShown = false;
    /**
     * Set when lang.txt has a demo section; it selects the demo menu tables and a separate record
     * store.
     */
    public static boolean isDemo = false;
    /**
     * One saved clip shared by every panel routine, so saveClip and restoreClip pairs must not be
     * nested.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    public boolean musicOn;
    /**
     * Volume step 0 to 5; the player gets volume * 20, and 0 also turns music off.
     */
    public int volume;
    public boolean vibrationOn;
    /**
     * Current page of a paged help message; pageCount can be one more than the wrapped pages when
     * the last page holds only the choices.
     */
    private int pageIndex;
    public int pageCount;
    /**
     * Image count read from the pak header by openSpriteStream.
     */
    private int spriteCount;
    public boolean progressVisible;
    /**
     * Loading progress on a 0 to 1000 scale; drawProgressBar scales it to the bar width.
     */
    private int progressValue;
    /**
     * demoUrl, demoMessage, portalUrl and communityUrl come from lang.txt through
     * loadLanguageStrings; the main menu table depends on which URLs are set.
     */
    public static String demoUrl;
    public static boolean hasDemoMessage = false;
    public static String demoMessage;
    public static String portalUrl;
    public static LangFile langFile = null;
    /**
     * Key XORed into a score by encodeScore; buildRankingUrl replaces it from hashSeed before each
     * use.
     */
    private static int cipherSeed = 1086498103;
    public static String communityUrl = null;
    /**
     * installTime and the two session seeds are made on the first run, saved, and turned into the
     * 32-hex-digit signature of ranking URLs.
     */
    public static long installTime = 0L;
    public static int sessionSeedA = 0;
    public static int sessionSeedB = 0;
    /**
     * State, increment and multiplier of the small generator behind seedRng and nextRandom.
     */
    private static int rngState;
    private static int rngAdd;
    private static int rngMul;


    /**
     * Draws the current screen, then the soft keys last so they sit over the screen's panels;
     * state 0 and unknown states draw only the soft keys.
     */
    public final void render(Graphics g) {
        switch (screenState) {
            case 1: // '\001'
                drawLanguageMenu(g);
                break;

            case 2: // '\002'
                drawMusicPrompt(g);
                break;

            case 3: // '\003'
                drawMainMenu(g);
                break;

            case 4: // '\004'
                drawGameMenu(g);
                break;

            case 5: // '\005'
                drawPortalScreen(g);
                break;

            case 6: // '\006'
                drawOptionsList(g);
                break;

            case 7: // '\007'
                drawHelpScreen(g);
                break;

            case 8: // '\b'
                drawStoryScreen(g);
                break;

            case 9: // '\t'
                drawRankingScreen(g);
                break;

            case 10: // '\n'
                drawRecordList(g);
                break;

            case 11: // '\013'
                drawBattleSetup(g);
                break;

            case 12: // '\f'
                drawLinkScreen(g);
                break;

            case 13: // '\r'
                drawConfirmDialog(g);
                break;

            case 26: // '\032'
                drawItemStockPrompt(g);
                break;
        }
        drawSoftKeys(g);
    }

    /**
     * Runs one frame of input. While paused it only looks for resume, and on resume waits 100 ms
     * and replays the sound unless the player reports state 400.
     */
    public final void update() {
        if (paused) {
            if (isKeyPressed(-1) || pausePending) {
                pausePending = false;
                paused = false;
                if (400 != soundPlayer.getPlayerState()) {
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Exception _ex) { }
                    soundPlayer.replay();
                }
            }
            return;
        }
        switch (screenState) {
            default:
                break;

            case 0: // '\0'
                startUp();
                break;

            case 1: // '\001'
                updateLanguageMenu();
                break;

            case 2: // '\002'
                updateMusicPrompt();
                break;

            case 3: // '\003'
                updateMainMenu();
                break;

            case 4: // '\004'
                updateGameMenu();
                break;

            case 5: // '\005'
                updatePortalScreen();
                break;

            case 6: // '\006'
                updateOptionsList();
                break;

            case 7: // '\007'
                updateHelpScreen();
                break;

            case 8: // '\b'
                updateStoryScreen();
                break;

            case 9: // '\t'
                updateRankingScreen();
                break;

            case 10: // '\n'
                updateRecordList();
                break;

            case 11: // '\013'
                updateBattleSetup();
                break;

            case 12: // '\f'
                updateLinkScreen();
                break;

            case 13: // '\r'
                updateConfirmDialog();
                break;

            case 26: // '\032'
                updateItemStockPrompt();
                break;
        }
    }

    /**
     * Loads the seven menu images before any menu is drawn, then the sprite assets. A failed read
     * leaves the remaining entries null, and the stream is closed in finally either way.
     */
    public final void loadImages() {
        DataInputStream in = null;
        try {
            menuImages = new Image[7];
            in = GameScreen.openDataStream("/menu.bin");
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = GameScreen.readImage(in);
            }

        }
        catch (Exception ex) {
            // A failure is only logged, so later drawing can meet null images.
            ex.printStackTrace();
        }
        finally {
            try {
                GameScreen.closeStream(in);
            }
            catch (Exception _ex) { }
        }
        loadAssets();
    }

    /**
     * Must run before any screen is prepared, since layout uses the screen size and font metrics.
     */
    public final void init(BitmapFont textFont, BitmapFont smallFont, SoundPlayer soundPlayer, int screenWidth, int screenHeight) {
        textRenderer = textFont;
        fontRenderer = smallFont;
        this.soundPlayer = soundPlayer;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        compactLayout = false;
    }

    /**
     * Used where holding a key should repeat the action each frame, such as scrolling and
     * battle-setup values.
     */
    private static boolean isKeyHeld(int keys) {
        return GameScreen.isInputHeld(keys);
    }

    /**
     * Used for one-shot actions; update methods test one mask per else-if branch so a frame acts
     * on at most one of them.
     */
    private static boolean isKeyPressed(int keys) {
        return GameScreen.consumeInput(keys);
    }

    private static void clearKeys() {
        GameScreen.clearInput();
    }

    /**
     * Order matters: checkDemo may change recordStoreName, so it must run before loadGame, and
     * loadGame restores languageIndex before hasLanguageChoice checks it.
     */
    private void startUp() {
        checkDemo();
        exitConfirmed = false;
        languageChoicePending = false;
        languageOptionShown = false;
        loadGame();
        // When hasLanguageChoice returns false, the locale has picked a language but it is not
        // saved; languageChoicePending then sends the user to the language menu.
        if (!hasLanguageChoice()) {
            languageChoicePending = true;
            // Keeps the index one-based, since loadTextTables subtracts 1 from it.
            if (0 == languageIndex) {
                languageIndex = 1;
            }
            loadTextTables();
        } else {
            loadTextTables();
        }
        if (1 < languageCount) {
            languageOptionShown = true;
        }
        // The language menu opens only when there is a real choice to make; otherwise startUp goes
        // straight to the music prompt.
        setScreen(1 < languageCount && languageChoicePending ? 1 : 2);
    }

    /**
     * Frame 2 of the header sprite at the top centre; drawTopIcon uses frame 0 and drawHeaderIcon
     * frame 1, and each call advances the animation with tick.
     */
    public final void drawSelectorHint(Graphics g) {
        menuSprites[2].play(g, 2, screenWidth / 2 - 5, 8);
        menuSprites[2].tick();
    }

    /**
     * Tiles menuImages[0] over the whole screen column by column; the last row and column may run
     * past the edge.
     */
    public final void drawBackground(Graphics g) {
        int tile_width = menuImages[0].getWidth();
        int tile_height = menuImages[0].getHeight();
        int x = 0;
        do {
            if (x >= screenWidth) {
                break;
            }
            for (int y = 0; y < screenHeight; y += tile_height) {
                // Anchor 20 is TOP|LEFT, so each tile starts at its x and y.
                g.drawImage(menuImages[0], x, y, 20);
            }


            x += tile_width;
        } while (true);
    }

    private void drawTopIcon(Graphics g) {
        menuSprites[2].play(g, 0, screenWidth / 2 - 5, 8);
        menuSprites[2].tick();
    }

    /**
     * Copies the names because setListItems shortens its items in place, which would otherwise
     * change languageNames.
     */
    private void prepareLanguageMenu() {
        menuItems = new String[languageNames.length];
        for (int i = 0; i < languageNames.length; i++) {
            menuItems[i] = languageNames[i];
        }

        // The list runs from y 85 down to 21 pixels above the bottom, leaving room for the
        // soft-key bar.
        int h = (screenHeight - 85) - 21;
        setListItems(menuItems, selectedIndex, 0, 85, screenWidth, h);
    }

    private void drawLanguageMenu(Graphics g) {
        drawBackground(g);
        drawTopIcon(g);
        drawCursorList(g);
    }

    /**
     * Moves the cursor list or picks a language; picking reloads the text tables before saving, so
     * the music prompt and later screens use the new language.
     */
    private void updateLanguageMenu() {
        if (isKeyPressed(0x42020)) {
            // The row is zero-based and languageIndex is one-based, so row 0 picks language 1.
            languageIndex = 1 + selectedIndex;
            loadTextTables();
            selectedIndex = 0;
            saveGame();
            setScreen(2);
        } else {
            if (isKeyPressed(0x404)) {
                selectedIndex = moveListCursor(false);
            } else {
                if (isKeyPressed(0x10010)) {
                    selectedIndex = moveListCursor(true);
                }
            }
        }
    }

    /**
     * Takes the first page of the wrapped prompt, and starts with music on so the first choice is
     * highlighted.
     */
    private void prepareMusicPrompt() {
        titleText = textTables[4][0];
        menuItems = textRenderer.wrapText(textTables[7][0], screenWidth - 20, 0)[0];
        musicOn = true;
    }

    /**
     * When the title plus dialog would reach the soft-key bar, the dialog moves up to y 77 and the
     * title is left out. For example, with a 12-pixel line startY is 77 + 22 + 8 = 107.
     */
    private void drawMusicPrompt(Graphics g) {
        drawBackground(g);
        drawTopIcon(g);
        int startY;
        if ((startY = 77 + getTitleHeight() + 8) + measureChoiceDialogHeight(menuItems) >= screenHeight - 21) {
            startY = 77;
        } else {
            drawLabel(g, titleText, 0, 77);
        }
        drawChoiceDialog(g, menuItems, textTables[3][23], textTables[3][24], musicOn, 0, startY, screenWidth);
    }

    /**
     * Accepting moves to the main menu and applies the music choice at once. The toggle mask only
     * flips the highlighted choice.
     */
    private void updateMusicPrompt() {
        if (isKeyPressed(0x42020)) {
            setScreen(3);
            soundPlayer.setEnabled(musicOn);
            if (musicOn) {
                // Turning music on with a stored volume of 0 would be silent, so the volume falls
                // back to step 3.
                if (volume <= 0) {
                    volume = 3;
                }
            } else {
                volume = 0;
            }
            // volume is used as a 0..5 volume step; each step is 20, so 5 is 100.
            soundPlayer.setVolume(volume * 20);
            soundPlayer.loop(0);
        } else {
            if (isKeyPressed(0x10414)) {
                musicOn = !musicOn;
            }
        }
    }

    /**
     * Builds the main menu from the table chosen by mode and URLs: the demo table; the basic one
     * when neither URL is set; the community one when only communityUrl is set; the portal one
     * when only portalUrl is set; and the full one when both are.
     */
    private void prepareMainMenu() {
        titleText = textTables[4][0];
        menuItemIds = isDemo ? Constants.MAIN_MENU_DEMO : ((null == portalUrl) && (null == communityUrl) ? Constants.MAIN_MENU_BASIC : ((null == portalUrl) ? Constants.MAIN_MENU_COMMUNITY : ((null == communityUrl) ? Constants.MAIN_MENU_PORTAL : Constants.MAIN_MENU_FULL)));
        menuItems = new String[menuItemIds.length];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = textTables[1][menuItemIds[i]];
        }
        // The list starts 8 pixels below the title panel at y 77 and ends 21 pixels above the
        // bottom.
        int y = 77 + getTitleHeight() + 8;
        int h = (screenHeight - y) - 21;
        setListItems(menuItems, selectedIndex, 0, y, screenWidth, h);
    }

    private void drawMainMenu(Graphics g) {
        drawBackground(g);
        drawLabel(g, titleText, 0, 77);
        drawTopIcon(g);
        drawCursorList(g);
    }

    /**
     * Acts on the id of the chosen row, so the same handler serves every main-menu table. The back
     * mask opens the exit dialog.
     */
    private void updateMainMenu() {
        if (isKeyPressed(0x42020)) {
            switch (menuItemIds[selectedIndex]) {
                case 0: // '\0'
                    // itemStockPromptPending sends the first play to the item-stock prompt (26), which
                    // clears the flag.
                    if (itemStockPromptPending) {
                        setScreen(26);
                        break;
                    }
                    setScreen(4);
                    break;

                case 1: // '\001'
                    // Classic play starts straight from here by setting both flags, without
                    // changing screen.
                    classicMode = true;
                    sceneOpen = true;
                    break;

                case 2: // '\002'
                    setScreen(9);
                    break;

                case 3: // '\003'
                    setScreen(5);
                    break;

                case 4: // '\004'
                    setScreen(6);
                    break;

                case 5: // '\005'
                    setScreen(7);
                    break;
            }
        } else {
            if (isKeyPressed(0x80000)) {
                setScreen(13);
                return;
            }
            if (isKeyPressed(0x404)) {
                selectedIndex = moveListCursor(false);
            } else {
                if (isKeyPressed(0x10010)) {
                    selectedIndex = moveListCursor(true);
                }
            }
        }
    }

    /**
     * Same height that drawLabelWithState returns, so layouts worked out before drawing match the
     * drawn title.
     */
    private int getTitleHeight() {
        if (compactLayout) {
            return 0;
        }
        return 10 + textRenderer.lineHeight();
    }

    public final int drawLabel(Graphics g, String text, int x, int y) {
        return drawLabelWithState(g, text, x, y, compactLayout);
    }

    /**
     * Draws a full-width panel with the text centred in it (anchor 3 is HCENTER|VCENTER) and
     * returns the panel height so callers can stack the next panel. When hidden it draws nothing
     * and returns 0.
     */
    public final int drawLabelWithState(Graphics g, String text, int x, int y, boolean hidden) {
        if (hidden) {
            return 0;
        }
        int h = 10 + textRenderer.lineHeight();
        drawPanel(g, x, y, screenWidth, h);
        textRenderer.drawString(g, text, screenWidth / 2, y + textRenderer.lineHeight() / 2 + 6, 3);
        return h;
    }

    private void drawCursorList(Graphics g) {
        drawCursorListPanel(g, true);
    }

    /**
     * Stores the list and its box for drawCursorListPanel and moveListCursor, and shortens each
     * item in place to 148 pixels. Visible rows are (h - 10) / lineHeight, capped at the item
     * count.
     */
    private void setListItems(String items[], int selected, int x, int y, int w, int h) {
        listItems = items;
        firstVisible = 0;
        cursorPos = selected;
        absoluteCursor = selected;
        listX = x;
        listY = y;
        listWidth = w;
        listHeight = h;
        for (int i = 0; i < items.length; i++) {
            items[i] = textRenderer.fitText(items[i], 148);
        }
        int itemCount = items.length;
        int rowHeight = textRenderer.lineHeight();
        int visible = Math.min((h - 10) / rowHeight, itemCount);
        if ((h - 10) / rowHeight < itemCount) {
            if (itemCount < visible) {
                cursorPos = selected - firstVisible;
            } else {
                // When the selected row already fits in the first window, the list stays at the
                // top.
                if (firstVisible + (visible - 1) > cursorPos) {
                    return;
                }
                // scroll so that the selected row is the last visible one
                firstVisible = cursorPos - (visible - 1);
                cursorPos = visible - 1;
            }
        }
    }

    /**
     * Moves the cursor one item and returns the new absolute index, which the caller stores as its
     * screen's position. On a list taller than its window, the window scrolls once the cursor
     * reaches its last or first row.
     */
    private int moveListCursor(boolean down) {
        String items[] = listItems;
        int h = listHeight;
        int itemCount = items.length;
        int rowHeight = textRenderer.lineHeight();
        int visible = Math.min((h - 10) / rowHeight, itemCount);
        if (down) {
            if ((h - 10) / rowHeight < itemCount) {
                if (firstVisible + (visible - 1) <= absoluteCursor) {
                    firstVisible++;
                    cursorPos = visible - 1;
                } else {
                    cursorPos = cursorPos + 1;
                }
            } else {
                cursorPos = cursorPos + 1;
            }
            absoluteCursor++;
            // Past the last item the cursor wraps to the top and the window resets.
            if (items.length <= absoluteCursor) {
                absoluteCursor = 0;
                cursorPos = 0;
                firstVisible = 0;
            }
        } else {
            if ((h - 10) / rowHeight < itemCount) {
                if (cursorPos <= 0) {
                    firstVisible--;
                    cursorPos = 0;
                } else {
                    cursorPos = cursorPos - 1;
                }
            } else {
                cursorPos = cursorPos - 1;
            }
            absoluteCursor--;
            if (absoluteCursor < 0) {
                // Wrapping up from the first item shows the last window. For example, 8 items with
                // 5 visible gives absoluteCursor 7, firstVisible 3 and cursorPos 4.
                absoluteCursor = items.length - 1;
                firstVisible = itemCount - visible;
                cursorPos = visible - 1;
            }
        }
        return absoluteCursor;
    }

    /**
     * The panel is only as tall as the visible rows plus 10, not the whole box. Text starts at x +
     * 36 and the pointer at x 14 on the cursor row; both scroll arrows show whenever the list
     * overflows.
     */
    private void drawCursorListPanel(Graphics g, boolean allCorners) {
        String items[] = listItems;
        int x = listX;
        int y = listY;
        int w = listWidth;
        int h = listHeight;
        int itemCount = items.length;
        int rowHeight = textRenderer.lineHeight();
        int textY = y + 2;
        int visibleCount = Math.min((h - 10) / rowHeight, itemCount);
        int firstIndex = firstVisible;
        int cursor = cursorPos;
        boolean hasScroll = (h - 10) / rowHeight < itemCount;
        if (allCorners) {
            drawTiledPanel(g, x, y, w, 10 + (visibleCount * rowHeight), 0);
        } else {
            drawTiledPanel(g, x, y, w, 10 + (visibleCount * rowHeight), 1);
        }
        for (int i = firstIndex; i < firstIndex + visibleCount; i++) {
            textRenderer.drawString(g, items[i], x + 36, textY, 20);
            textY += rowHeight;
        }

        drawClippedSprite(g, menuImages[3], 14, 7 + y + (rowHeight * cursor), Constants.ICON_RECTS[1][0], Constants.ICON_RECTS[1][1], Constants.ICON_RECTS[1][2], Constants.ICON_RECTS[1][3]);
        drawScrollArrows(g, hasScroll, hasScroll);
    }

    /**
     * Height of a two-choice dialog: message rows plus 2.5 rows plus 10, less 5. For example, 3
     * lines of 12 pixels give 36 + 30 + 10 - 5 = 71, five less than drawChoiceDialog draws.
     */
    private int measureChoiceDialogHeight(String items[]) {
        int count = items.length;
        int rowHeight = textRenderer.lineHeight();
        return (rowHeight * count) + ((rowHeight * 5) / 2) + 10 - 5;
    }

    /**
     * Draws the message centred (anchor 17 is TOP|HCENTER), a half-row gap, then the two choice
     * rows. A pair of pointer icons frames the selected label: its width plus 20, split evenly
     * around the centre.
     */
    private void drawChoiceDialog(Graphics g, String text[], String okLabel, String cancelLabel, boolean selectOk, int x, int y, int w) {
        int totalLines = text.length;
        int rowHeight = textRenderer.lineHeight();
        int textY = y + 2;
        int totalH = (rowHeight * totalLines) + ((rowHeight * 5) / 2) + 10;
        drawPanel(g, x, y, w, totalH);
        for (int i = 0; i < totalLines; i++) {
            textRenderer.drawString(g, text[i], x + w / 2, textY, 17);
            textY += rowHeight;
        }

        textY += rowHeight / 2;

        textRenderer.drawString(g, okLabel, x + w / 2, textY, 17);
        textRenderer.drawString(g, cancelLabel, x + w / 2, textY + rowHeight, 17);

        int selectedTextW = 20 + textRenderer.textWidth(selectOk ? okLabel : cancelLabel);
        // The first choice sits on row totalLines and the second one row lower; the extra 7 and
        // half row line the icons up with the text.
        drawClippedSprite(g, menuImages[3], x + w / 2 - selectedTextW / 2 - Constants.ICON_RECTS[1][2], y + 7 + ((selectOk ? totalLines : totalLines + 1) * rowHeight) + (rowHeight / 2), Constants.ICON_RECTS[1][0], Constants.ICON_RECTS[1][1], Constants.ICON_RECTS[1][2], Constants.ICON_RECTS[1][3]);
        drawClippedSprite(g, menuImages[3], x + w / 2 + selectedTextW / 2, y + 7 + ((selectOk ? totalLines : totalLines + 1) * rowHeight) + (rowHeight / 2), Constants.ICON_RECTS[0][0], Constants.ICON_RECTS[0][1], Constants.ICON_RECTS[0][2], Constants.ICON_RECTS[0][3]);
    }

    /**
     * A negative index gives a null label, which leaves that soft key empty; other values index
     * textTables[0].
     */
    public static void setSoftKeyLabels(int left, int right) {
        GameScreen.setSoftKeys(left < 0 ? null : textTables[0][left], right < 0 ? null : textTables[0][right]);
    }

    /**
     * Both soft-key panels use the wider label's width so they match. The left panel starts at x
     * -6 so its left border is off screen, and text is anchored 33 (BOTTOM|HCENTER) on the bottom
     * edge.
     */
    public final void drawSoftKeys(Graphics g) {
        int textW = Math.max(textRenderer.textWidth(GameScreen.getSoftKeyLabel(-6)), textRenderer.textWidth(GameScreen.getSoftKeyLabel(-7)));

        if (0 < GameScreen.getSoftKeyLabel(-6).length()) {
            drawPanel(g, -6, (0 + screenHeight) - textRenderer.lineHeight(), 12 + textW + 3, textRenderer.lineHeight() + 6);
            textRenderer.drawString(g, GameScreen.getSoftKeyLabel(-6), ((12 + textW + 3) / 2) - 5, 0 + screenHeight, 33);
        }
        if (0 < GameScreen.getSoftKeyLabel(-7).length()) {
            drawPanel(g, (screenWidth - textW) - 7 - 3, (0 + screenHeight) - textRenderer.lineHeight(), 13 + textW + 3, textRenderer.lineHeight() + 6);
            textRenderer.drawString(g, GameScreen.getSoftKeyLabel(-7), ((screenWidth - textW) - 7 - 3) + ((13 + textW + 3) / 2), 0 + screenHeight, 33);
        }
    }

    /**
     * The extended table is used once savedRound is at least 1; the cursor comes back at
     * optionsIndex.
     */
    private void prepareGameMenu() {
        titleText = textTables[4][1];
        menuItemIds = isDemo ? Constants.GAME_MENU_DEMO : (1 <= savedRound ? Constants.GAME_MENU_EXTENDED : Constants.GAME_MENU);
        menuItems = new String[menuItemIds.length];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = textTables[1][menuItemIds[i]];
        }
        int y = 77 + getTitleHeight() + 8;
        int h = (screenHeight - y) - 21;
        setListItems(menuItems, optionsIndex, 0, y, screenWidth, h);
    }

    public final void drawHeaderIcon(Graphics g) {
        menuSprites[2].play(g, 1, screenWidth / 2 - 5, 8);
        menuSprites[2].tick();
    }

    private void drawGameMenu(Graphics g) {
        drawBackground(g);
        drawLabel(g, titleText, 0, 77);
        drawHeaderIcon(g);
        drawCursorList(g);
    }

    /**
     * Ids 6 and 7 start play at once with game modes 0 and 1; 8 and 9 set their mode and open the
     * link screen or battle setup first; 10 and 11 open the story and records.
     */
    private void updateGameMenu() {
        if (isKeyPressed(0x42020)) {
            switch (menuItemIds[optionsIndex]) {
                case 6: // '\006'
                    gameMode = 0;
                    sceneOpen = true;
                    break;

                case 7: // '\007'
                    gameMode = 1;
                    sceneOpen = true;
                    break;

                case 8: // '\b'
                    gameMode = 2;
                    setScreen(12);
                    break;

                case 9: // '\t'
                    gameMode = 3;
                    setScreen(11);
                    break;

                case 10: // '\n'
                    setScreen(8);
                    break;

                case 11: // '\013'
                    setScreen(10);
                    break;
            }
        } else {
            if (isKeyPressed(0x80000)) {
                setScreen(3);
                return;
            }
            if (isKeyPressed(0x404)) {
                optionsIndex = moveListCursor(false);
            } else {
                if (isKeyPressed(0x10010)) {
                    optionsIndex = moveListCursor(true);
                }
            }
        }
    }

    /**
     * Replaces textTables as a whole, so any strings copied out of it (such as menuItems) must be
     * rebuilt after a reload. A missing file or section stops filling the remaining slots but
     * still loads the language's URL settings.
     */
    private static void loadTextTables() {
        try {
            // With languageIndex 0 this index is -1, and the outer catch leaves textTables as it
            // was.
            String code = languageCodes[languageIndex - 1];
            try {
                textTables = new String[13][];
                LangFile text = new LangFile("/text__" + code + ".txt");
                textTables[0] = text.getArray("softkeys");
                textTables[1] = text.getArray("menu");
                textTables[4] = text.getArray("titles");
                textTables[7] = text.getArray("messages");
                textTables[2] = text.getArray("options");
                textTables[6] = text.getArray("helpabout");
                textTables[3] = text.getArray("labels");
                textTables[8] = text.getArray("helptitle");
                textTables[9] = text.getArray("history");
                textTables[10] = text.getArray("items");
                textTables[11] = text.getArray("bthints");
                textTables[12] = text.getArray("bterrors");
                LangFile portal = new LangFile("/portal__" + code + ".txt");
                // The portal text lives in its own file per language and fills slot 5.
                textTables[5] = portal.getArray("portal");
            }
            catch (Exception _ex) { }
            loadLanguageStrings(languageIndex - 1);
        }
        catch (Exception _ex) { }
    }

    /**
     * Returns true when a language is settled: with at most one language it forces index 1, and a
     * saved index counts as chosen. Otherwise it picks one from the locale and returns false.
     */
    private boolean hasLanguageChoice() {
        loadLanguageList();
        if (languageCount <= 1) {
            languageIndex = 1;
            return true;
        }
        if (languageIndex == 0) {
            detectLocale();
            return false;
        }
        return true;
    }

    /**
     * Demo builds add "_demo" to the store name, so their saves never share a record store with
     * the full game.
     */
    private void checkDemo() {
        isDemo = false;
        try {
            LangFile file = new LangFile("lang.txt");
            if (file.hasKey("demo")) {
                isDemo = true;
                recordStoreName = recordStoreName + "_demo";
            }
            file.release();
        }
        catch (Exception _ex) { }
    }

    /**
     * Reads "code,name" lines from the lang section and keeps only languages whose text file
     * opens. A skipped entry is overwritten by the next one, so for en, de, fr with de missing the
     * codes are en, fr and languageCount is 2.
     */
    private static void loadLanguageList() {
        LangFile file = null;
        try {
            try {
                file = new LangFile("lang.txt");
            }
            catch (Exception _ex) { }
            String lines[] = file.getArray("lang");
            languageCodes = new String[lines.length];
            languageNames = new String[lines.length];
            int found = 0;
            Vector names = new Vector();
            for (int i = 0; i < lines.length; i++) {
                int comma = lines[i].indexOf(",");
                // Written at position found, not i, so skipped languages leave no gap.
                languageCodes[found] = lines[i].substring(0, comma);
                languageNames[found] = lines[i].substring(comma + 1, lines[i].length());
                try {
                    // only keep languages whose text file is present
                    new DataInputStream(GMIDlet.instance.getClass().getResourceAsStream("/text__" + languageCodes[found] + ".txt")).close();
                }
                catch (Exception _ex) {
                    continue;
                }
                names.addElement(languageNames[found]);
                found++;
            }
            languageCount = found;
            // Rebuilt at the exact count so languageNames.length equals languageCount for the
            // language menu.
            languageNames = new String[languageCount];
            int i = 0;
            Enumeration e = names.elements();
            while (e.hasMoreElements()) {
                languageNames[i] = (String) e.nextElement();
                i++;
            }
        }
        catch (Exception _ex) { }
    }

    /**
     * Matches the standard microedition.locale property by prefix, so a locale such as de-DE picks
     * the first code it starts with. With no locale or no match it falls back to language 1.
     */
    private static void detectLocale() {
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            languageIndex = 1;
            while (languageIndex <= languageCount && !locale.startsWith(languageCodes[languageIndex - 1])) {
                languageIndex++;
            }
            // languageIndex only passes languageCount when the scan found nothing.
            if (languageIndex < languageCount + 1) {
                return;
            }
        }
        languageIndex = 1;
    }

    /**
     * Saves the current clip so panels can clip to themselves and then restore it.
     */
    private static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Intersects the rectangle with the saved clip, not the current one. For a saved clip
     * 0,0,240,320 and a panel at -6,300 sized 50 by 20 the clip becomes 0,300 sized 44 by 20. An
     * empty result leaves the clip unchanged and returns false.
     */
    private static boolean clipTo(Graphics g, int x, int y, int w, int h) {
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + w, clipX + clipW);
        int bottom = Math.min(y + h, clipY + clipH);
        int width = right - left;
        int height = bottom - top;
        if (width >= 0 && height >= 0) {
            g.setClip(left, top, width, height);
            return true;
        }
        return false;
    }

    /**
     * The only way screens change: it sets the state, prepares that screen's text and layout, and
     * sets its soft keys. Going back to a screen therefore rebuilds it and resets its scroll.
     */
    private void setScreen(int state) {
        screenState = state;
        switch (state) {
            case 1:
                prepareLanguageMenu();
                setSoftKeyLabels(0, -1);
                break;

            case 2:
                prepareMusicPrompt();
                setSoftKeyLabels(0, -1);
                break;

            case 3:
                setSoftKeyLabels(0, 2);
                prepareMainMenu();
                break;

            case 4:
                setSoftKeyLabels(0, 1);
                classicMode = false;
                prepareGameMenu();
                break;

            case 5:
                setSoftKeyLabels(0, 1);
                preparePortalScreen();
                break;

            case 6:
                setSoftKeyLabels(7, 1);
                prepareOptionsList();
                break;

            case 7:
                setSoftKeyLabels(8, 1);
                prepareHelpScreen();
                break;

            case 8:
                setSoftKeyLabels(-1, 1);
                prepareStoryScreen();
                break;

            case 9:
                setSoftKeyLabels(0, 1);
                prepareRankingScreen();
                break;

            case 10:
                setSoftKeyLabels(-1, 1);
                prepareRecordList();
                break;

            case 11:
                setSoftKeyLabels(0, 1);
                prepareBattleSetup();
                break;

            case 12:
                // A link kept after a failure shows its error, which only back leaves.
                setSoftKeyLabels(null == link ? 0 : -1, 1);
                prepareLinkScreen();
                break;

            case 13:
                setSoftKeyLabels(0, 1);
                prepareConfirmDialog();
                break;

            case 26:
                prepareItemStockPrompt();
                setSoftKeyLabels(0, 1);
                break;
        }
    }

    /**
     * Writes every setting and record into record 1 in one fixed order that loadGame must read
     * back exactly.
     */
    public final void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte data[] = null;
            try {
                out.writeInt(languageIndex);
                out.writeLong(installTime);
                out.writeInt(sessionSeedA);
                out.writeInt(sessionSeedB);
                out.writeBoolean(musicOn);
                out.writeBoolean(vibrationOn);
                out.writeInt(volume);
                out.writeInt(soundMode);
                out.writeBoolean(itemStockOn);
                out.writeBoolean(itemStockPromptPending);
                out.writeInt(bestScore);
                out.writeLong(totalPlayTime);
                out.writeInt(gamesPlayed);
                out.writeInt(savedScore);
                out.writeInt(savedRound);
                // The array lengths are part of the format; changing inventory or upgradeLevels
                // breaks older saves.
                for (int i = 0; i < inventory.length; i++) {
                    out.writeInt(inventory[i]);
                }
                for (int i = 0; i < upgradeLevels.length; i++) {
                    out.writeInt(upgradeLevels[i]);
                }
                // Exactly three ranking slots are written, matching the array sizes made in the
                // constructor.
                for (int i = 0; i < 3; i++) {
                    out.writeLong(recordTimes[i]);
                    out.writeInt(recordTimesLeft[i]);
                    out.writeInt(recordScores[i]);
                    out.writeInt(recordStages[i]);
                }
                out.flush();
                data = bytes.toByteArray();
                // setRecord throws InvalidRecordIDException when the store has no record 1 yet;
                // the catch then adds it, and the first record in a new store gets ID 1.
                store.setRecord(1, data, 0, data.length);
            }
            catch (InvalidRecordIDException _ex) {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            out.close();
            bytes.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads record 1; a missing or empty record is replaced by 1024 zero bytes so the first
     * readInt gives languageIndex 0 and defaults are used. Nothing is written until saveGame runs.
     */
    private void loadGame() {
        boolean fresh = false;
        byte data[] = null;
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            try {
                if ((data = store.getRecord(1)) == null || data.length == 0) {
                    throw new IllegalStateException();
                }
            }
            catch (Exception _ex) {
                // no saved record yet: start from defaults
                data = new byte[1024];
                fresh = true;
            }
            store.closeRecordStore();
            System.gc();
        }
        catch (Exception _ex) { }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            languageIndex = in.readInt();
            if (fresh) {
                musicOn = true;
                vibrationOn = true;
                volume = 3;
                itemStockOn = false;
                soundMode = 1;
                itemStockPromptPending = true;
                // Seeds the ranking with three entries; against empty slots each one lands below
                // the one before, giving 2500, 1000, 600.
                addRecord(2500, 1900, 11);
                addRecord(1000, 950, 6);
                addRecord(600, 570, 3);
                // installTime is only made once per process, so a reload in the same run keeps the
                // existing signature values.
                if (installTime == 0L) {
                    installTime = System.currentTimeMillis();
                    Random random = new Random(System.currentTimeMillis());
                    sessionSeedB = random.nextInt();
                    // sessionSeedA is the time plus a random 0 to 9999 plus 12345, all truncated
                    // to int.
                    sessionSeedA = (int) System.currentTimeMillis() + Math.abs(random.nextInt() % 10000) + 12345;
                }
            } else {
                installTime = in.readLong();
                sessionSeedA = in.readInt();
                sessionSeedB = in.readInt();
                musicOn = in.readBoolean();
                vibrationOn = in.readBoolean();
                volume = in.readInt();
                soundMode = in.readInt();
                itemStockOn = in.readBoolean();
                itemStockPromptPending = in.readBoolean();
                bestScore = in.readInt();
                totalPlayTime = in.readLong();
                gamesPlayed = in.readInt();
                savedScore = in.readInt();
                savedRound = in.readInt();
                for (int i = 0; i < inventory.length; i++) {
                    inventory[i] = in.readInt();
                }
                for (int i = 0; i < upgradeLevels.length; i++) {
                    upgradeLevels[i] = in.readInt();
                }
                for (int i = 0; i < 3; i++) {
                    recordTimes[i] = in.readLong();
                    recordTimesLeft[i] = in.readInt();
                    recordScores[i] = in.readInt();
                    recordStages[i] = in.readInt();
                }
            }
            in.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called after play ends. With keepScreen the current screen stays and only the soft keys
     * change; otherwise it goes back to the game menu, or to the link screen when the link failed.
     * Music track 0 restarts and sceneOpen is cleared in both cases.
     */
    public final void returnFromGame(boolean keepScreen) {
        if (keepScreen) {
            setSoftKeyLabels(0, 2);
        } else {
            setSoftKeyLabels(0, 1);
            // A two-player game closes its link; a broken one shows its error.
            if (null != link) {
                link.close();
                // State 2 keeps the link object so the link screen can read its error.
                if (2 != link.state) {
                    link = null;
                }
            }
            setScreen(null == link ? 4 : 12);
        }
        soundPlayer.loop(0);
        sceneOpen = false;
    }

    /**
     * A 5-pixel outline with the corner image inset by one pixel.
     */
    public final void drawCorner(Graphics g, int x, int y) {
        g.setColor(16760324);
        g.drawRect(x, y, 5, 5);
        g.drawImage(menuImages[2], x + 1, y + 1, 20);
    }

    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawTiledPanel(g, x, y, w, h, 0);
    }

    /**
     * Tiles menuImages[1] clipped to the panel so partial tiles do not spill outside it, then
     * draws the border. Styles 1 and 2 leave out corners where two panels join.
     */
    public final void drawTiledPanel(Graphics g, int x, int y, int w, int h, int style) {
        try {
            saveClip(g);
            clipTo(g, x, y, w, h);
            int tileW = menuImages[1].getWidth();
            int tileH = menuImages[1].getHeight();
            for (int dx = 0; dx < w; dx += tileW) {
                for (int dy = 0; dy < h; dy += tileH) {
                    g.drawImage(menuImages[1], x + dx, y + dy, 20);
                }
            }
            // drawRect covers w + 1 by h + 1 pixels, so one is taken off to keep the border inside
            // the panel.
            w--;
            h--;
            g.setColor(16760324);
            g.drawRect(x, y, w, h);
            // style 1 omits the top corners, 2 the bottom ones, 3 all of them
            if (3 != style) {
                if (1 != style) {
                    drawCorner(g, x, y);
                    drawCorner(g, x + w - 5, y);
                }
                if (2 != style) {
                    drawCorner(g, x, y + h - 5);
                    drawCorner(g, x + w - 5, y + h - 5);
                }
            }
            restoreClip(g);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Anchor 20 is TOP|LEFT; the source rectangle picks one icon from a sheet.
     */
    public static void drawClippedSprite(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        GameScreen.drawSprite(g, image, x, y, srcX, srcY, width, height, 20);
    }

    private void prepareLinkScreen() {
        // Both devices play the battle defaults, so they start on the same stage.
        prepareBattleSetup();
        titleText = textTables[4][2];
        // Two rows of link hints; the first row creates the link as host, since updateLinkScreen
        // passes 0 == rowIndex.
        menuItems = new String[] { textTables[11][0], textTables[11][1] };
        int y = 77 + getTitleHeight() + 8;
        // prepareBattleSetup has just reset rowIndex to 0, so the list opens on the first row.
        setListItems(menuItems, rowIndex, 0, y, screenWidth, (screenHeight - y) - 21);
    }

    private void drawLinkScreen(Graphics g) {
        drawBackground(g);
        drawLabel(g, titleText, 0, 77);
        drawTopIcon(g);
        if (null == link) {
            drawCursorList(g);
        } else {
            // While waiting or searching the hint shows, after a failure its error.
            drawMessageBox(g, new String[] { 2 == link.state ? textTables[12][link.error] : textTables[11][link.hosting ? 2 : 3] });
        }
    }

    /**
     * The back mask always closes any link and returns to the game menu. While a link exists the
     * list ignores input, and reaching state 1 starts play.
     */
    private void updateLinkScreen() {
        if (isKeyPressed(0x80000)) {
            if (null != link) {
                link.close();
                link = null;
            }
            setScreen(4);
        } else if (null != link) {
            // The host drives entity 0 and the joining device entity 1; both seed from the host.
            if (1 == link.state) {
                linkSeed = link.seed;
                playerIndex = link.hosting ? 0 : 1;
                sceneOpen = true;
            }
        } else if (isKeyPressed(0x42020)) {
            // Creating the link clears the left soft key, matching setScreen's rule for a screen
            // with a link.
            link = new BluetoothLink(0 == rowIndex);
            setSoftKeyLabels(-1, 1);
        } else if (isKeyPressed(0x404)) {
            rowIndex = moveListCursor(false);
        } else if (isKeyPressed(0x10010)) {
            rowIndex = moveListCursor(true);
        }
    }

    /**
     * confirmSelected starts false, so the second label is highlighted first and an accidental
     * accept returns to the main menu.
     */
    private void prepareConfirmDialog() {
        titleText = textTables[4][13];
        messageLines = textRenderer.wrapText(textTables[7][1], screenWidth - 20, 0)[0];
        confirmSelected = false;
    }

    private void drawConfirmDialog(Graphics g) {
        drawBackground(g);
        drawTopIcon(g);
        int y;
        if ((y = 77 + getTitleHeight() + 8) + measureChoiceDialogHeight(messageLines) >= screenHeight - 21) {
            y = 77;
        } else {
            drawLabel(g, titleText, 0, 77);
        }
        drawChoiceDialog(g, messageLines, textTables[3][23], textTables[3][24], confirmSelected, 0, y, screenWidth);
    }

    /**
     * Accepting with the first label highlighted stops the sound and sets exitConfirmed; accepting
     * the second label, or back, returns to the main menu.
     */
    private void updateConfirmDialog() {
        if (isKeyPressed(0x42020)) {
            if (confirmSelected) {
                soundPlayer.stop();
                exitConfirmed = true;
            } else {
                setScreen(3);
            }
            return;
        }
        if (isKeyPressed(0x80000)) {
            setScreen(3);
            return;
        }
        if (isKeyPressed(0x10414)) {
            confirmSelected = !confirmSelected;
        }
    }

    /**
     * Moves scrollOffset by one line and clamps it to 0 through menuItems.length minus
     * visibleCount. For example, 20 lines with 8 visible allow offsets 0 to 12.
     */
    private void scrollByInput(boolean up, boolean down) {
        if (up) {
            scrollOffset--;
        } else {
            if (down) {
                scrollOffset++;
            }
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        int totalItems = menuItems.length;
        if (totalItems - scrollOffset < visibleCount) {
            scrollOffset = totalItems - visibleCount;
        }
    }

    /**
     * Shows as many lines as fit in (panelH - 20) / lineHeight, at most all of them, and stores
     * that count in visibleCount for scrollByInput. For example, a 150-pixel box with 10-pixel
     * lines shows 13.
     */
    private void drawScrollableList(Graphics graphics, String items[], int scrollIndex, int panelX, int panelY, int panelW, int panelH) {
        int itemCount = items.length;
        int lineHeight = fontRenderer.lineHeight();
        int textY = panelY + 2;
        int maxVisible = (panelH - 20) / lineHeight;
        maxVisible = Math.min(maxVisible, itemCount);
        visibleCount = maxVisible;
        drawPanel(graphics, panelX, panelY, panelW, 20 + (lineHeight * maxVisible));
        for (int i = scrollIndex; i < scrollIndex + maxVisible && itemCount > i; i++) {
            fontRenderer.drawString(graphics, items[i], panelX + 10, textY, 20);
            textY += lineHeight;
        }

        // The up arrow shows when lines are hidden above, the down arrow when more than maxVisible
        // lines follow the offset.
        drawScrollArrows(graphics, scrollIndex > 0, itemCount - maxVisible > scrollIndex);
    }

    /**
     * Draws a small box centred near the bottom edge holding the up and down arrow icons; nothing
     * is drawn when neither arrow is needed.
     */
    private void drawScrollArrows(Graphics graphics, boolean upArrow, boolean downArrow) {
        int arrowX = screenWidth / 2 - Constants.ICON_RECTS[2][2] - 5;
        int arrowY = screenHeight - Constants.ICON_RECTS[2][3] - 10;
        int arrowW = Constants.ICON_RECTS[2][2] + Constants.ICON_RECTS[3][2] + 10;
        int arrowH = Constants.ICON_RECTS[2][3] + 10;

        if (upArrow || downArrow) {
            drawBorderPanel(graphics, arrowX, arrowY, arrowW, arrowH);
        }
        if (upArrow) {
            drawClippedSprite(graphics, menuImages[3], arrowX + 5, arrowY + 5, Constants.ICON_RECTS[2][0], Constants.ICON_RECTS[2][1], Constants.ICON_RECTS[2][2], Constants.ICON_RECTS[2][3]);
        }
        if (downArrow) {
            drawClippedSprite(graphics, menuImages[3], arrowX + Constants.ICON_RECTS[3][2] + 5, arrowY + 5, Constants.ICON_RECTS[3][0], Constants.ICON_RECTS[3][1], Constants.ICON_RECTS[3][2], Constants.ICON_RECTS[3][3]);
        }
    }

    /**
     * Like drawTiledPanel but the border lines stop one pixel short of each end, leaving the
     * corners open and without corner images.
     */
    private void drawBorderPanel(Graphics graphics, int panelX, int panelY, int panelW, int panelH) {
        try {
            saveClip(graphics);
            clipTo(graphics, panelX, panelY, panelW, panelH);
            int tileW = menuImages[1].getWidth();
            int tileH = menuImages[1].getHeight();
            for (int x = 0; x < panelW; x += tileW) {
                for (int y = 0; y < panelH; y += tileH) {
                    graphics.drawImage(menuImages[1], panelX + x, panelY + y, 20);
                }

            }

            graphics.setColor(16760324);
            graphics.drawLine(panelX + 1, panelY, (panelX + panelW) - 2, panelY);
            graphics.drawLine(panelX + 1, (panelY + panelH) - 1, (panelX + panelW) - 2, (panelY + panelH) - 1);
            graphics.drawLine(panelX, panelY + 1, panelX, (panelY + panelH) - 2);
            graphics.drawLine((panelX + panelW) - 1, panelY + 1, (panelX + panelW) - 1, (panelY + panelH) - 2);
            restoreClip(graphics);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the portal section to the screen width less 20 and starts at the top.
     */
    private void preparePortalScreen() {
        titleText = textTables[4][4];
        menuItems = fontRenderer.wrapText(textTables[5][0], screenWidth - 20, 0)[0];
        scrollOffset = 0;
    }

    /**
     * The mask 0x40000 opens the portal URL, which also ends the application through openUrl. Held
     * keys scroll once per frame.
     */
    private void updatePortalScreen() {
        if (isKeyPressed(0x40000)) {
            openUrl(portalUrl);
        }
        if (isKeyPressed(0x80000)) {
            setScreen(3);
            return;
        }
        if (isKeyHeld(0x404)) {
            scrollByInput(true, false);
            return;
        }
        if (isKeyHeld(0x10010)) {
            scrollByInput(false, true);
            return;
        }
    }

    private void drawPortalScreen(Graphics g) {
        drawBackground(g);
        int labelHeight = drawLabel(g, titleText, 0, 77);
        drawTopIcon(g);
        int y = 77 + labelHeight + 8;
        int h = (screenHeight - y) - 21;
        drawScrollableList(g, menuItems, scrollOffset, 0, y, screenWidth, h);
    }

    /**
     * Wrapped ranking message; the screen can send the top score online.
     */
    private void prepareRankingScreen() {
        titleText = textTables[4][3];
        menuItems = fontRenderer.wrapText(textTables[7][15], screenWidth - 20, 0)[0];
        scrollOffset = 0;
    }

    private void updateRankingScreen() {
        if (isKeyPressed(0x40000)) {
            // Only the best ranking slot is sent; buildRankingUrl needs communityUrl to be set.
            openUrl(buildRankingUrl(recordScores[0]));
            return;
        }
        if (isKeyPressed(0x80000)) {
            setScreen(3);
            return;
        }
        if (isKeyHeld(0x404)) {
            scrollByInput(true, false);
            return;
        }
        if (isKeyHeld(0x10010)) {
            scrollByInput(false, true);
            return;
        }
    }

    private void drawRankingScreen(Graphics g) {
        drawBackground(g);
        int labelHeight = drawLabel(g, titleText, 0, 77);
        drawTopIcon(g);
        int y = 77 + labelHeight + 8;
        int h = (screenHeight - y) - 21;
        drawScrollableList(g, menuItems, scrollOffset, 0, y, screenWidth, h);
    }

    /**
     * Joins every help entry except entry 4 with "||" after putting the version into it, then
     * wraps the whole text. Each entry's offset is the previous offset plus its wrapped lines plus
     * 1; entries of 3 and 5 lines give offsets 0, 4 and 10.
     */
    private void prepareHelpScreen() {
        titleText = textTables[4][6];
        StringBuffer s = new StringBuffer();
        int length = textTables[6].length;
        // One slot fewer than entries because entry 4 is skipped.
        helpEntryOffsets = new int[length - 1];
        helpEntryOffsets[0] = 0;
        String appVersion = GMIDlet.instance.getAppProperty("MIDlet-Version");
        int index = 0;
        for (int i = 0; i < length; i++) {
            // entry 4 is not part of the about text
            if (4 != i) {
                String value = BitmapFont.formatValue(appVersion, textTables[6][i]);
                // Entry 8 gets a "Demo " prefix only when a demo message is set and the entry
                // contains the literal tested here.
                if ((8 == i) && (-1 != value.indexOf("Bomberman")) && hasDemoMessage) {
                    value = "Demo " + value;
                }
                String[] lines = fontRenderer.wrapText(value, screenWidth - 20, 0)[0];
                // The last entry starts no new offset; without this check it would write one slot
                // past the array.
                if (i + 1 < length) {
                    helpEntryOffsets[index + 1] = helpEntryOffsets[index] + lines.length + 1;
                }
                s.append(value);
                s.append("||");
                index++;
            }
        }

        menuItems = fontRenderer.wrapText(s.toString(), screenWidth - 20, 0)[0];
        scrollOffset = 0;
        showingHelpTitles = false;
        prepareHelpTitles();
    }

    /**
     * While the title list is open it takes all input. Otherwise 0x40000 opens it, back returns to
     * the main menu and held keys scroll.
     */
    private void updateHelpScreen() {
        if (showingHelpTitles) {
            updateHelpTitles();
            return;
        }
        if (isKeyPressed(0x80000)) {
            setScreen(3);
            return;
        }
        if (isKeyPressed(0x40000)) {
            showingHelpTitles = true;
            setSoftKeyLabels(0, -1);
            return;
        }
        if (isKeyHeld(0x404)) {
            scrollByInput(true, false);
            return;
        }
        if (isKeyHeld(0x10010)) {
            scrollByInput(false, true);
            return;
        }
    }

    /**
     * The title and icon stay under the title list too; only the body is swapped.
     */
    private void drawHelpScreen(Graphics g) {
        drawBackground(g);
        int labelHeight = drawLabel(g, titleText, 0, 77);
        drawTopIcon(g);
        int y = 77 + labelHeight + 8;
        int h = (screenHeight - y) - 21;
        if (showingHelpTitles) {
            drawHelpTitles(g);
            return;
        }
        drawScrollableList(g, menuItems, scrollOffset, 0, y, screenWidth, h);
    }

    /**
     * Builds the title list with the same entry-4 skip as prepareHelpScreen and loads it into the
     * shared cursor-list fields, which is why prepareHelpScreen calls it last.
     */
    private void prepareHelpTitles() {
        helpTitles = new String[textTables[8].length - 1];
        int index = 0;
        for (int i = 0; i < textTables[8].length; i++) {
            if (4 != i) {
                helpTitles[index] = textTables[8][i];
                index++;
            }
        }
        int y = 77 + getTitleHeight() + 8;
        int h = (screenHeight - y) - 21;
        setListItems(helpTitles, helpIndex, 0, y, screenWidth, h);
    }

    /**
     * Picking a title closes the list and restores the text screen's soft keys.
     */
    private void updateHelpTitles() {
        if (isKeyPressed(0x42020)) {
            showingHelpTitles = false;
            // Jumps the scroll to the start of the chosen entry; helpIndex follows the same entry
            // 4 skip as helpEntryOffsets.
            scrollOffset = helpEntryOffsets[helpIndex];
            setSoftKeyLabels(8, 1);
            return;
        }
        if (isKeyPressed(0x404)) {
            helpIndex = moveListCursor(false);
        } else {
            if (isKeyPressed(0x10010)) {
                helpIndex = moveListCursor(true);
            }
        }
    }

    private void drawHelpTitles(Graphics g) {
        drawCursorList(g);
    }

    /**
     * Wraps the history section; back leads to the game menu, not the main menu.
     */
    private void prepareStoryScreen() {
        titleText = textTables[4][11];
        menuItems = fontRenderer.wrapText(textTables[9][0], screenWidth - 20, 0)[0];
        scrollOffset = 0;
    }

    private void updateStoryScreen() {
        if (isKeyPressed(0x80000)) {
            setScreen(4);
            return;
        }
        if (isKeyHeld(0x404)) {
            scrollByInput(true, false);
            return;
        }
        if (isKeyHeld(0x10010)) {
            scrollByInput(false, true);
            return;
        }
    }

    private void drawStoryScreen(Graphics g) {
        drawBackground(g);
        int labelHeight = drawLabel(g, titleText, 0, 77);
        drawTopIcon(g);
        int y = 77 + labelHeight + 8;
        int h = (screenHeight - y) - 21;
        drawScrollableList(g, menuItems, scrollOffset, 0, y, screenWidth, h);
    }

    /**
     * Runs after a language change: reloads textTables, rebuilds titles, labels and soft keys in
     * the new language, and keeps listIndex and the sliders as they are.
     */
    private void reloadOptionsList() {
        loadTextTables();
        titleText = textTables[4][5];
        menuItemIds = languageOptionShown ? Constants.OPTIONS_MENU_LANGUAGES : Constants.OPTIONS_MENU;
        menuItems = new String[menuItemIds.length];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = textTables[2][menuItemIds[i]];
        }
        setSoftKeyLabels(7, 1);
    }

    /**
     * Builds the option labels and sets the sliders to rest on the current values. The volume
     * frame is soundPlayer.volume / 20 * 2 + 3, so a volume of 60 gives frame 9.
     */
    private void prepareOptionsList() {
        titleText = textTables[4][5];
        menuItemIds = languageOptionShown ? Constants.OPTIONS_MENU_LANGUAGES : Constants.OPTIONS_MENU;
        menuItems = new String[menuItemIds.length];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = textTables[2][menuItemIds[i]];
        }
        sliderSprites[0].start(soundPlayer.volume / 20 * 2 + 3, false);
        sliderSprites[0].pause();
        sliderSprites[1].start(vibrationOn ? 1 : 0, false);
        sliderSprites[1].pause();
    }

    /**
     * Acts on the highlighted option by id. Mask 0x1002 steps a value down, 0x4008 steps it up and
     * 0x42020 cycles it; back saves the settings and returns to the main menu.
     */
    private void updateOptionsList() {
        if (isKeyPressed(0x80000)) {
            saveGame();
            setScreen(3);
        } else {
            if (isKeyPressed(0x404)) {
                listIndex--;
            } else {
                if (isKeyPressed(0x10010)) {
                    listIndex++;
                } else {
                    if (isKeyPressed(0x1002)) {
                        switch (menuItemIds[listIndex]) {
                            case 0: // '\0'
                                itemStockOn = !itemStockOn;
                                break;

                            case 1: // '\001'
                                // The vibration frame is started from the old state before it
                                // flips, so the switch animates from where it was.
                                sliderSprites[1].start(vibrationOn ? 1 : 0, false);
                                vibrationOn = !vibrationOn;
                                GameScreen.vibrate();
                                break;

                            case 2: // '\002'
                                if (0 < volume) {
                                    // Frame for stepping down: volume 3 gives 5-3+14 = 16.
                                    sliderSprites[0].start(5 - volume + 14, false);
                                }
                                volume = Math.max(0, volume - 1);
                                soundPlayer.setVolume(volume * 20);
                                // Stepping down to 0 also turns music off, matching the music
                                // prompt's rule.
                                if (volume <= 0) {
                                    musicOn = false;
                                    soundPlayer.setEnabled(musicOn);
                                }
                                break;

                            case 3: // '\003'
                                soundMode = 1 == soundMode ? 2 : 1;
                                break;

                            case 4: // '\004'
                                // Language index wraps from 1 to languageCount.
                                languageIndex--;
                                if (languageIndex <= 0) {
                                    languageIndex = languageCount;
                                }
                                reloadOptionsList();
                                break;
                        }
                    } else {
                        if (isKeyPressed(0x4008)) {
                            switch (menuItemIds[listIndex]) {
                                case 0: // '\0'
                                    itemStockOn = !itemStockOn;
                                    break;

                                case 1: // '\001'
                                    sliderSprites[1].start(vibrationOn ? 1 : 0, false);
                                    vibrationOn = !vibrationOn;
                                    GameScreen.vibrate();
                                    break;

                                case 2: // '\002'
                                    if (volume < 5) {
                                        // Frame for stepping up from volume: 2 gives 2*2+4 = 8.
                                        sliderSprites[0].start(volume * 2 + 4, false);
                                    }
                                    volume = Math.min(5, volume + 1);
                                    soundPlayer.setVolume(volume * 20);
                                    // Any rise in volume turns music back on and restarts
                                    // playback.
                                    musicOn = true;
                                    soundPlayer.setEnabled(musicOn);
                                    soundPlayer.replay();
                                    break;

                                case 3: // '\003'
                                    soundMode = 1 == soundMode ? 2 : 1;
                                    break;

                                case 4: // '\004'
                                    languageIndex++;
                                    if (languageCount < languageIndex) {
                                        languageIndex = 1;
                                    }
                                    reloadOptionsList();
                                    break;
                            }
                        } else {
                            if (isKeyPressed(0x42020)) {
                                switch (menuItemIds[listIndex]) {
                                    case 0: // '\0'
                                        itemStockOn = !itemStockOn;
                                        break;

                                    case 1: // '\001'
                                        sliderSprites[1].start(vibrationOn ? 1 : 0, false);
                                        vibrationOn = !vibrationOn;
                                        GameScreen.vibrate();
                                        break;

                                    case 2: // '\002'
                                        // At step 5 the cycle wraps to 0 and plays frame 20; below
                                        // 5 it steps up like 0x4008.
                                        if (5 <= volume) {
                                            if (0 < volume) {
                                                sliderSprites[0].start(20, false);
                                            }
                                            volume = 0;
                                        } else {
                                            if (volume < 5) {
                                                sliderSprites[0].start(volume * 2 + 4, false);
                                            }
                                            volume = Math.min(5, volume + 1);
                                        }
                                        soundPlayer.setVolume(volume * 20);
                                        if (volume <= 0) {
                                            musicOn = false;
                                            soundPlayer.setEnabled(musicOn);
                                        } else {
                                            musicOn = true;
                                            soundPlayer.setEnabled(musicOn);
                                            soundPlayer.replay();
                                        }
                                        break;

                                    case 3: // '\003'
                                        soundMode = 1 == soundMode ? 2 : 1;
                                        break;

                                    case 4: // '\004'
                                        languageIndex++;
                                        if (languageCount < languageIndex) {
                                            languageIndex = 1;
                                        }
                                        reloadOptionsList();
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // listIndex wraps at both ends, which also covers list moves made in this frame.
        if (listIndex < 0) {
            listIndex = menuItemIds.length - 1;
        }
        if (menuItemIds.length <= listIndex) {
            listIndex = 0;
        }
    }

    /**
     * Draws every option without scrolling, with values in a second column at x 144. If the panel
     * would reach the soft-key bar it is moved up to end 21 pixels above the bottom: with height
     * 208, 14-pixel rows and 5 items, y becomes 208 - 101 = 107.
     */
    private void drawOptionsList(Graphics g) {
        drawBackground(g);
        int labelHeight = drawLabel(g, titleText, 0, 77);
        drawTopIcon(g);
        int y = 77 + labelHeight + 8;
        int width = screenWidth;
        int totalItems = menuItems.length;
        int rowHeight = textRenderer.lineHeight();
        if (screenHeight <= rowHeight * totalItems + 10 + y + 21) {
            y = screenHeight - (rowHeight * totalItems + 10 + 21);
        }
        int textY = y + 2;
        drawPanel(g, 0, y, width, rowHeight * totalItems + 10);
        for (int i = 0; i < totalItems; i++) {
            textRenderer.drawString(g, menuItems[i], 30, textY, 20);
            textY += rowHeight;
        }
        int rowY = y + 7;
        for (int i = 0; i < totalItems; i++) {
            switch (menuItemIds[i]) {
                case 0: // '\0'
                    // Text values are shortened to fit between x 144 and 10 pixels from the right
                    // edge.
                    textRenderer.drawString(g, textRenderer.fitText(textTables[3][itemStockOn ? 3 : 2], screenWidth - 144 - 10), 144, rowY - 5, 20);
                    break;

                case 1: // '\001'
                    sliderSprites[1].paint(g, 144, rowY - 1);
                    sliderSprites[1].tick();
                    break;

                case 2: // '\002'
                    sliderSprites[0].paint(g, 144, rowY - 3);
                    sliderSprites[0].tick();
                    break;

                case 3: // '\003'
                    String difficultyLabel = "";
                    switch (soundMode) {
                        case 0: // '\0'
                            difficultyLabel = textTables[3][27];
                            break;

                        case 1: // '\001'
                            difficultyLabel = textTables[3][25];
                            break;

                        case 2: // '\002'
                            difficultyLabel = textTables[3][26];
                            break;
                    }
                    textRenderer.drawString(g, difficultyLabel, 144, rowY - 5, 20);
                    break;

                case 4: // '\004'
                    textRenderer.drawString(g, textRenderer.fitText(languageNames[languageIndex - 1], screenWidth - 144 - 10), 144, rowY - 5, 20);
                    break;
            }
            rowY += rowHeight;
        }
        // The pointer sits at x 8 on the row of listIndex.
        drawClippedSprite(g, menuImages[3], 8, y + 7 + listIndex * rowHeight, Constants.ICON_RECTS[1][0], Constants.ICON_RECTS[1][1], Constants.ICON_RECTS[1][2], Constants.ICON_RECTS[1][3]);
    }

    /**
     * Builds two lines per filled slot: score and stage, then date and time as day.month.year -
     * HH:MM. Calendar fields 5, 2, 1, 11 and 12 are DAY_OF_MONTH, zero-based MONTH (hence +1),
     * YEAR, HOUR_OF_DAY and MINUTE.
     */
    private void prepareRecordList() {
        titleText = textTables[4][12];
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            if (recordTimes[i] > 0L) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(recordTimes[i]));
                s.append(textTables[3][29]);
                s.append(" ");
                s.append(recordScores[i]);
                s.append(" - ");
                s.append(textTables[3][30]);
                s.append(" ");
                s.append(recordStages[i]);
                s.append("|");
                s.append(textTables[3][28]);
                s.append(" ");
                s.append(cal.get(5));
                s.append(".");
                s.append(cal.get(2) + 1);
                s.append(".");
                s.append(cal.get(1));
                s.append(" - ");
                s.append(BitmapFont.formatNumber(cal.get(11), 2));
                s.append(":");
                s.append(BitmapFont.formatNumber(cal.get(12), 2));
            }
            if (i != 2) {
                s.append("|");
            }
        }

        menuItems = fontRenderer.wrapText(s.toString(), screenWidth - 20, 0)[0];
    }

    /**
     * A read-only screen; only back does anything.
     */
    private void updateRecordList() {
        if (isKeyPressed(0x80000)) {
            setScreen(4);
        }
    }

    private void drawRecordList(Graphics g) {
        drawBackground(g);
        int totalItems = menuItems.length;
        int lineHeight = fontRenderer.lineHeight();
        int menuHeight = lineHeight * totalItems + 20;
        int labelHeight = getTitleHeight();
        int panelY;
        if ((panelY = 77 + labelHeight + 8) + menuHeight < screenHeight - 21) {
            drawLabel(g, titleText, 0, 77);
        } else {
            panelY = screenHeight - (menuHeight + 21);
        }
        int textY = 5 + panelY + 2;
        drawTiledPanel(g, 0, panelY + 1, screenWidth, menuHeight, 0);
        for (int i = 0; i < totalItems; i++) {
            if (0 == i % 2) {
                g.drawImage(menuImages[4 + i / 2], 10, textY + 2, 20);
                fontRenderer.drawString(g, menuItems[i], 36, textY, 20);
            } else {
                fontRenderer.drawString(g, menuItems[i], 10, textY, 20);
            }
            textY += lineHeight;
        }

        // Icons are only drawn on screens at least 128 pixels tall.
        if (128 <= screenHeight) {
            if (compactLayout) {
                drawTopIcon(g);
                return;
            }
            drawHeaderIcon(g);
        }
    }

    /**
     * Resets every battle setting each time, including rowIndex, and shows player 0's recoloured
     * frame.
     */
    private void prepareBattleSetup() {
        titleText = textTables[4][19];
        playerIndex = 0;
        stageIndex = 0;
        timeLimit = 120;
        roundCount = 4;
        rowIndex = 0;
        menuSprites[1].setImage(0, spriteFrames[playerIndex]);
        menuSprites[1].start(5, true);
    }

    /**
     * Up and down masks move between the four rows; held left and right masks change the row's
     * value. Player and stage clear input after a change so a held key steps once, while time and
     * rounds repeat every frame.
     */
    private void updateBattleSetup() {
        boolean selectionChanged = false;
        if (isKeyPressed(0x80000)) {
            setScreen(4);
        } else {
            if (isKeyPressed(0x42020)) {
                sceneOpen = true;
            } else {
                if (isKeyPressed(0x404)) {
                    rowIndex--;
                    selectionChanged = true;
                } else {
                    if (isKeyPressed(0x10010)) {
                        rowIndex++;
                        selectionChanged = true;
                    } else {
                        if (isKeyHeld(0x1002)) {
                            switch (rowIndex) {
                                case 0: // '\0'
                                    clearKeys();
                                    // Players wrap over 0 to 3, matching four palette frames.
                                    playerIndex--;
                                    if (playerIndex < 0) {
                                        playerIndex = 3;
                                    }
                                    menuSprites[1].setImage(0, spriteFrames[playerIndex]);
                                    break;

                                case 1: // '\001'
                                    clearKeys();
                                    stageIndex--;
                                    break;

                                case 2: // '\002'
                                    // Time stays between 10 and 1000 in steps of 10; rounds stay
                                    // between 1 and 99.
                                    if (10 < timeLimit) {
                                        timeLimit -= 10;
                                    }
                                    break;

                                case 3: // '\003'
                                    if (1 < roundCount) {
                                        roundCount--;
                                    }
                                    break;
                            }
                        } else {
                            if (isKeyHeld(0x4008)) {
                                switch (rowIndex) {
                                    case 0: // '\0'
                                        clearKeys();
                                        playerIndex++;
                                        if (4 <= playerIndex) {
                                            playerIndex = 0;
                                        }
                                        menuSprites[1].setImage(0, spriteFrames[playerIndex]);
                                        break;

                                    case 1: // '\001'
                                        clearKeys();
                                        stageIndex++;
                                        break;

                                    case 2: // '\002'
                                        if (timeLimit < 1000) {
                                            timeLimit += 10;
                                        }
                                        break;

                                    case 3: // '\003'
                                        if (roundCount < 99) {
                                            roundCount++;
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // stageIndex wraps in 0..5 and indexes STAGE_LABELS.
        if (stageIndex < 0) {
            stageIndex = 5;
        }
        if (5 < stageIndex) {
            stageIndex = 0;
        }
        if (rowIndex < 0) {
            rowIndex = 3;
        }
        if (3 < rowIndex) {
            rowIndex = 0;
        }
        // Only the player row animates its sprite; leaving it stops the animation.
        if (selectionChanged) {
            if (0 == rowIndex) {
                menuSprites[1].start(5, true);
                return;
            }
            menuSprites[1].stop();
        }
    }

    /**
     * Draws a fixed 132-pixel panel below the title; when it would reach the soft-key bar it moves
     * to screenHeight - 153 (132 + 21) and the header icon is left out.
     */
    private void drawBattleSetup(Graphics g) {
        drawBackground(g);
        int y = 77 + drawLabel(g, titleText, 0, 77) + 8;
        if (y + 132 + 21 < screenHeight) {
            drawHeaderIcon(g);
        } else {
            y = screenHeight - 153;
        }
        drawPanel(g, 0, y, screenWidth, 132);
        int textY = y + 16;
        int rowHeight = textRenderer.lineHeight();
        textRenderer.drawString(g, textTables[2][7], 12, textY, 20);
        menuSprites[1].paint(g, 188, 5 + y);
        menuSprites[1].tick();
        if (0 == rowIndex) {
            drawCursor(g, 200, textY + 5 - 2, 32);
        }
        textRenderer.drawString(g, textTables[2][8], 12, textY + rowHeight, 20);
        // The stage value sits on the row after its label, centred at x 128; the other values are
        // centred at x 200.
        textRenderer.drawString(g, textTables[3][Constants.STAGE_LABELS[stageIndex]], 128, textY + rowHeight * 2, 17);
        if (1 == rowIndex) {
            drawCursor(g, 128, textY + rowHeight * 2 + 5 - 2, 20 + textRenderer.textWidth(textTables[3][Constants.STAGE_LABELS[stageIndex]]));
        }
        textRenderer.drawString(g, textTables[2][9], 12, textY + rowHeight * 3, 20);
        if (1000 <= timeLimit) {
            textRenderer.drawString(g, Constants.UNLIMITED_TEXT, 200, textY + rowHeight * 3, 17);
            if (2 == rowIndex) {
                drawCursor(g, 200, textY + rowHeight * 3 + 5 - 2, 20 + textRenderer.textWidth(Constants.UNLIMITED_TEXT));
            }
        } else {
            textRenderer.drawString(g, String.valueOf(timeLimit), 200, textY + rowHeight * 3, 17);
            if (2 == rowIndex) {
                drawCursor(g, 200, textY + rowHeight * 3 + 5 - 2, 20 + textRenderer.textWidth(String.valueOf(timeLimit)));
            }
        }
        textRenderer.drawString(g, textTables[2][10], 12, textY + rowHeight * 4, 20);
        textRenderer.drawString(g, String.valueOf(roundCount), 200, textY + rowHeight * 4, 17);
        if (3 == rowIndex) {
            drawCursor(g, 200, textY + rowHeight * 4 + 5 - 2, 20 + textRenderer.textWidth(String.valueOf(roundCount)));
        }
    }

    /**
     * Two arrows around a centred value of the given width.
     */
    private void drawCursor(Graphics g, int x, int y, int width) {
        drawCursor(g, false, x, y, width);
    }

    /**
     * leftX leaves room for the left icon's width and rightX starts right after the value. For
     * example, centre 200 and width 32 with a 7-pixel icon give 177 and 216.
     */
    public final void drawCursor(Graphics graphics, boolean singleArrow, int centerX, int y, int width) {
        int leftX = centerX - (width / 2 + Constants.ICON_RECTS[0][2]);
        int rightX = centerX + width / 2;
        if (singleArrow) {
            // With singleArrow set, the arrows swap sides and only the right-hand one is drawn.
            int tmpX = leftX;
            leftX = rightX;
            rightX = tmpX;
        }

        if (!singleArrow) {
            drawClippedSprite(graphics, menuImages[3], leftX, y, Constants.ICON_RECTS[0][0], Constants.ICON_RECTS[0][1], Constants.ICON_RECTS[0][2], Constants.ICON_RECTS[0][3]);
        }
        drawClippedSprite(graphics, menuImages[3], rightX, y, Constants.ICON_RECTS[1][0], Constants.ICON_RECTS[1][1], Constants.ICON_RECTS[1][2], Constants.ICON_RECTS[1][3]);
    }

    /**
     * Draws a black line on every second row, starting one below y.
     */
    public static void drawStripes(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0);
        for (int stripeY = y + 1; stripeY < y + height; stripeY += 2) {
            graphics.drawLine(x, stripeY, x + width - 1, stripeY);
        }
    }

    /**
     * A title panel (style 2, no bottom corners) sits one pixel over a body panel (style 1, no top
     * corners), and corner images are drawn at the joint. The body grows by two and a half rows
     * only when both choice labels are given.
     */
    private void drawChoiceDialogBody(Graphics graphics, String label, String content[], String okLabel, String cancelLabel, boolean okSelected, int x, int y, int w) {
        int totalLines = 0;
        if (null != content) {
            totalLines = content.length;
        }
        int rowHeight = textRenderer.lineHeight();
        int titleHeight = 10 + textRenderer.lineHeight();
        int textY = y + titleHeight + 1;
        drawTiledPanel(graphics, x, y, w, titleHeight, 2);
        if (null != okLabel && null != cancelLabel) {
            drawTiledPanel(graphics, x, y + titleHeight - 1, w, rowHeight * totalLines + 10 + rowHeight * 2 + rowHeight / 2, 1);
        } else {
            drawTiledPanel(graphics, x, y + titleHeight - 1, w, rowHeight * totalLines + 10, 1);
        }
        graphics.setColor(16760324);
        drawCorner(graphics, x, y + titleHeight - 4);
        drawCorner(graphics, x + w - 6, y + titleHeight - 4);
        // The title is centred on the screen width, not on x.
        textRenderer.drawString(graphics, label, screenWidth / 2, y + textRenderer.lineHeight() / 2 + 6, 3);
        for (int i = 0; i < totalLines; i++) {
            textRenderer.drawString(graphics, content[i], x + w / 2, textY, 17);
            textY += rowHeight;
        }
        if (null != okLabel && null != cancelLabel) {
            int choiceY = textY + rowHeight / 2;
            textRenderer.drawString(graphics, okLabel, x + w / 2, choiceY, 17);
            textRenderer.drawString(graphics, cancelLabel, x + w / 2, choiceY + rowHeight, 17);
            int selectedTextW = 20 + textRenderer.textWidth(okSelected ? okLabel : cancelLabel);
            int cursorY = y + titleHeight - 1 + 7 + (okSelected ? totalLines : totalLines + 1) * rowHeight + rowHeight / 2;
            drawClippedSprite(graphics, menuImages[3], x + w / 2 - selectedTextW / 2 - Constants.ICON_RECTS[1][2], cursorY, Constants.ICON_RECTS[1][0], Constants.ICON_RECTS[1][1], Constants.ICON_RECTS[1][2], Constants.ICON_RECTS[1][3]);
            drawClippedSprite(graphics, menuImages[3], x + w / 2 + selectedTextW / 2, cursorY, Constants.ICON_RECTS[0][0], Constants.ICON_RECTS[0][1], Constants.ICON_RECTS[0][2], Constants.ICON_RECTS[0][3]);
        }
        // The arrows show whether pages remain before or after the current help page.
        drawScrollArrows(graphics, pageIndex > 0, pageCount - 1 != pageIndex);
    }

    /**
     * Sets the title, lines and choice labels for one of three help pages. Type 6 pages the
     * message to the height left after two rows and 36 pixels of frame, and shows the choices at
     * once when it fits on one page; types 15 and 17 are single pages.
     */
    public final void prepareHelpPage(int pageType) {
        switch (pageType) {
            case 6: // '\006'
                titleText = textTables[2][6];
                boolean singlePage = false;
                int pageHeight = screenHeight - (15 + textRenderer.lineHeight() * 2 + 21);
                // The page count is taken from the text with "|||" appended, which can add a page
                // for the choice rows; the pages shown come from the plain text.
                String[][] pages = textRenderer.wrapText(textTables[7][2] + "|||", screenWidth - 30, pageHeight);
                if (pages.length <= 1) {
                    singlePage = true;
                }
                pageCount = pages.length;
                System.out.println("height " + pageHeight + ", " + 5);
                pages = textRenderer.wrapText(textTables[7][2], screenWidth - 30, pageHeight);
                pageIndex = 0;
                messageLines = pages[0];
                if (singlePage) {
                    footerLines[0] = textTables[3][23];
                    footerLines[1] = textTables[3][24];
                } else {
                    footerLines[0] = null;
                    footerLines[1] = null;
                }
                break;

            case 15: // '\017'
                titleText = textTables[4][15];
                messageLines = textRenderer.wrapText(textTables[7][3], screenWidth - 30, 0)[0];
                footerLines[0] = null;
                footerLines[1] = null;
                break;

            case 17: // '\021'
                titleText = textTables[4][17];
                messageLines = textRenderer.wrapText(textTables[7][17], screenWidth - 30, 0)[0];
                footerLines[0] = textTables[1][7];
                footerLines[1] = textTables[3][22];
                break;
        }
    }

    /**
     * Moves one page up or down within 0 to pageCount - 1 and rebuilds the type-6 page when it
     * changed. It returns true while the last page has not been reached.
     */
    public final boolean moveHelpPage(int pageType, boolean keyUp, boolean keyDown) {
        boolean changed = false;
        if (keyUp) {
            if (0 < pageIndex) {
                pageIndex--;
                changed = true;
            }
        }
        if (keyDown) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
                changed = true;
            }
        }
        if (changed) {
            switch (pageType) {
                case 6: // '\006'
                    int pageHeight;
                    pageHeight = (15 + (textRenderer.lineHeight() * 2) + 21);
                    pageHeight = screenHeight - pageHeight;
                    String[][] pages = textRenderer.wrapText(textTables[7][2] + "|||", screenWidth - 30, pageHeight);
                    // a short last page leaves only the confirmation choice
                    int pagePadding = pages[pages.length - 1].length > 3 ? 0 : 1;
                    pages = textRenderer.wrapText(textTables[7][2], screenWidth - 30, pageHeight);
                    // The extra last page has no text of its own, so messageLines becomes null and
                    // only the choices show.
                    messageLines = 0 != pagePadding && (pageIndex == pageCount - 1) ? null : pages[pageIndex];
                    if (pageIndex == pageCount - 1) {
                        footerLines[0] = textTables[3][23];
                        footerLines[1] = textTables[3][24];
                    } else {
                        footerLines[0] = null;
                        footerLines[1] = null;
                    }
                    break;
            }
        }
        return pageIndex != pageCount - 1;
    }

    /**
     * Draws the current help page from titleText, messageLines and footerLines set by
     * prepareHelpPage and moveHelpPage.
     */
    public final void drawHelpPageBody(Graphics graphics, boolean okSelected, int x, int y, int width, int maxHeight) {
        drawChoiceDialogBody(graphics, titleText, messageLines, footerLines[0], footerLines[1], okSelected, x, y, width);
    }

    /**
     * One title row, the message lines and three more rows; for 5 lines of 12 pixels that is 9 *
     * 12 = 108. A null message counts as four rows.
     */
    public final int getHelpHeight() {
        if (null == messageLines) {
            return 4 * textRenderer.lineHeight();
        }
        int totalLines = 1 + messageLines.length + 3;
        return totalLines * textRenderer.lineHeight();
    }

    /**
     * Titled option list used by preparePauseOptions and drawTitledList. It reads menuItems and
     * menuItemIds from the fields, taking only the count from items, and sets the last row 10
     * pixels apart from the others.
     */
    private void drawTitledListPanel(Graphics g, String title, String items[], int selectedIndex, int panelX, int panelY, int panelWidth, int maxHeight) {
        int totalItems = items.length;
        int lineHeight = textRenderer.lineHeight();
        int titleHeight = getTitleHeight();
        int visibleItems = (maxHeight - 20) / lineHeight;
        visibleItems = Math.min(visibleItems, totalItems);
        int textY = panelY + titleHeight + 1;
        if (compactLayout) {
            drawPanel(g, panelX, (panelY + titleHeight) - 1, panelWidth, 20 + (lineHeight * visibleItems) + 10);
        } else {
            drawTiledPanel(g, panelX, panelY, panelWidth, titleHeight, 2);
            drawTiledPanel(g, panelX, (panelY + titleHeight) - 1, panelWidth, 20 + (lineHeight * visibleItems) + 10, 1);
            drawCorner(g, panelX, panelY + titleHeight - 4);
            drawCorner(g, panelX + panelWidth - 6, panelY + titleHeight - 4);
            textRenderer.drawString(g, title, screenWidth / 2, panelY + textRenderer.lineHeight() / 2 + 6, 3);
        }
        for (int i = 0; i < totalItems; i++) {
            if (totalItems - 1 == i) {
                textY += 10;
            }
            textRenderer.drawString(g, menuItems[i], 30, textY, 20);
            textY += lineHeight;
        }

        // Values sit at x 124 here, 20 pixels left of the options screen's column.
        int rowY = panelY + titleHeight + 6;
        for (int i = 0; i < totalItems; i++) {
            switch (menuItemIds[i]) {
                case 1: // '\001'
                    sliderSprites[1].paint(g, 124, rowY - 1);
                    sliderSprites[1].tick();
                    break;

                case 2: // '\002'
                    sliderSprites[0].paint(g, 124, rowY - 3);
                    sliderSprites[0].tick();
                    break;

                case 3: // '\003'
                    String difficultyLabel = "";
                    switch (soundMode) {
                        case 0: // '\0'
                            difficultyLabel = textTables[3][27];
                            break;

                        case 1: // '\001'
                            difficultyLabel = textTables[3][25];
                            break;

                        case 2: // '\002'
                            difficultyLabel = textTables[3][26];
                            break;
                    }
                    textRenderer.drawString(g, difficultyLabel, 124, rowY - 5, 20);
                    break;
            }
            rowY += lineHeight;
        }

        int cursorY = (panelY + titleHeight + 8) + (lineHeight * selectedIndex);
        // The pointer moves down by the same 10-pixel gap when the last row is selected.
        if (totalItems - 1 == selectedIndex) {
            cursorY += 10;
        }
        drawClippedSprite(g, menuImages[3], 8, cursorY, Constants.ICON_RECTS[1][0], Constants.ICON_RECTS[1][1], Constants.ICON_RECTS[1][2], Constants.ICON_RECTS[1][3]);
    }


    /**
     * Loads the pause option labels and sets both sliders from the current volume and vibration,
     * as prepareOptionsList does.
     */
    public final void preparePauseOptions() {
        titleText = textTables[4][14];
        menuItemIds = Constants.PAUSE_OPTIONS;
        menuItems = new String[menuItemIds.length];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = textTables[2][menuItemIds[i]];
        }
        sliderSprites[0].start(soundPlayer.volume / 20 * 2 + 3, false);
        sliderSprites[0].pause();
        sliderSprites[1].start(vibrationOn ? 1 : 0, false);
        sliderSprites[1].pause();
    }


    public final void drawTitledList(Graphics graphics, int selectedIndex, int panelX, int panelY, int panelWidth, int maxHeight) {
        drawTitledListPanel(graphics, titleText, menuItems, selectedIndex, panelX, panelY, panelWidth, maxHeight);
    }

    /**
     * Height of the option rows plus two more rows.
     */
    public final int getRowsHeight() {
        return (2 + menuItems.length) * textRenderer.lineHeight();
    }

    /**
     * Pausing is skipped during startup, the language menu and the music prompt. It releases the
     * sound and clears input so the key that paused does not carry over; update resumes on the
     * next press.
     */
    public final void pauseGame() {
        if (paused) {
            return;
        }
        if ((0 != screenState) && (1 != screenState) && (2 != screenState)) {
            soundPlayer.release();
            GameScreen.clearInput();
            paused = true;
        }
    }

    /**
     * Order matters: sprite definitions give each animation's image count, the pak supplies the
     * images, and assignSpriteFrames hands them out.
     */
    private void loadAssets() {
        loadMenuSprites();
        loadMenuSpritePak();
        assignSpriteFrames();
    }

    /**
     * The file holds a count, then for each sprite a 4-byte field that is skipped before
     * SpriteAnimation reads its own data from the stream.
     */
    private void loadMenuSprites() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/menu_sprite.bin"));
            int count = in.readInt();
            if (0 >= count) {
                return;
            }
            menuSprites = new SpriteAnimation[count];
            for (int i = 0; i < count; i++) {
                in.skip(4L);
                menuSprites[i] = new SpriteAnimation(in);
            }

            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (null != in) {
                    in.close();
                }
            }
            catch (Exception _ex) { }
        }
    }

    /**
     * Reads spriteCount length-prefixed images; a zero length gives a null entry.
     */
    private void loadMenuSpritePak() {
        DataInputStream in = null;
        try {
            in = openSpriteStream("/menu_sprite.pak");
            int count = spriteCount;
            if (0 < count) {
                spriteImages = new Image[count];
                for (int i = 0; i < count; i++) {
                    spriteImages[i] = readImage(in);
                }
            }
            // The stream is also closed again in finally.
            closeStream(in);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                closeStream(in);
            }
            catch (Exception _ex) { }
        }
    }

    /**
     * Hands pak images to each sprite in order from one shared counter, so sprite i gets the next
     * spriteCount() images. When the counter reaches image 1 it builds spriteFrames and puts
     * palette 0's version in its place.
     */
    private void assignSpriteFrames() {
        int imageOffset = 0;
        if (null == menuSprites) {
            return;
        }
        for (int i = 0; i < menuSprites.length; i++) {
            Image images[] = new Image[menuSprites[i].spriteCount()];
            for (int j = 0; j < menuSprites[i].spriteCount(); j++) {
                // image 1 is rebuilt in every player colour
                if (1 == imageOffset) {
                    spriteFrames = loadSpriteFrames(Constants.PLAYER_PALETTES, imageOffset);
                    spriteImages[imageOffset] = null;
                    spriteImages[imageOffset] = spriteFrames[0];
                }
                images[j] = spriteImages[imageOffset++];
            }

            menuSprites[i].images = images;
            // The slider copies are made after sprite 0 has its images, so they share them.
            if (0 == i) {
                sliderSprites = new SpriteAnimation[2];
                sliderSprites[0] = menuSprites[i].copy();
                sliderSprites[1] = menuSprites[i].copy();
            }
        }
    }

    // copies the replacement palette data in after the PNG "PLTE" chunk tag
    private static Image combineImage(byte[] images_bytes, byte[] paletteBytes) {
        // The search starts at index 16 and stops at the first match. The copy keeps the original
        // length, so the palette bytes overwrite data in place; if no tag is found png_offset
        // stays 0. Any exception returns the image built from the unchanged bytes.
        int png_offset = 0;
        try {
            for (int i = 16; i < images_bytes.length; i++) {
                if (images_bytes[i - 3] == 80 && images_bytes[i - 2] == 76 && images_bytes[i - 1] == 84 && images_bytes[i - 0] == 69) {
                    png_offset = i + 1;
                    break;
                }
            }
            byte combined[] = new byte[images_bytes.length];
            System.arraycopy(images_bytes, 0, combined, 0, images_bytes.length);
            System.arraycopy(paletteBytes, 0, combined, png_offset, paletteBytes.length);
            return Image.createImage(combined, 0, combined.length);
        }
        catch (Exception ex) {
            return Image.createImage(images_bytes, 0, images_bytes.length);
        }
    }

    /**
     * Reopens the pak, walks its length-prefixed entries until resourceId, reads that one and
     * builds one image per palette. Entries before it are skipped by their lengths, and
     * zero-length entries are passed without reading.
     */
    private Image[] loadSpriteFrames(byte palettes[][], int resourceId) {
        Image spriteFrames[] = null;
        DataInputStream in = null;
        try {
            spriteFrames = new Image[palettes.length];
            in = openSpriteStream("/menu_sprite.pak");
            int count = spriteCount;
            if (0 < count) {
                for (int i = 0; i < count; i++) {
                    int image_sz = in.readInt();
                    if (0 < image_sz) {
                        if (resourceId == i) {
                            byte imageBytes[] = new byte[image_sz];
                            in.readFully(imageBytes);
                            for (int j = 0; j < palettes.length; j++) {
                                spriteFrames[j] = combineImage(imageBytes, palettes[j]);
                            }
                            break;
                        }
                        in.skip(image_sz);
                    }
                }
            }
            closeStream(in);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                closeStream(in);
            }
            catch (Exception _ex) { }
        }
        return spriteFrames;
    }

    /**
     * Resets spriteCount first so a failed open leaves it 0, then reads the count from the
     * stream's first int.
     */
    private DataInputStream openSpriteStream(String resourcePath) throws Exception {
        spriteCount = 0;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        spriteCount = in.readInt();
        return in;
    }

    /**
     * Reads an int length and that many bytes; a length of 0 or less returns null without reading.
     */
    private static Image readImage(DataInputStream in) throws Exception {
        Image image = null;
        int len = in.readInt();
        if (0 < len) {
            byte imageBytes[] = new byte[len];
            in.readFully(imageBytes);
            image = Image.createImage(imageBytes, 0, len);
        }
        return image;
    }

    private static void closeStream(DataInputStream in) throws Exception {
        if (null != in) {
            in.close();
        }
    }

    /**
     * Inserts into the three-slot ranking and returns true when the entry got a place. Lower
     * entries move down one and the third drops out; for scores 2500, 1000, 600, adding 1200 gives
     * 2500, 1200, 1000.
     */
    public final boolean addRecord(int score, int timeLeft, int stage) {
        boolean needsSort = false;
        for (int i = 0; i < 3; i++) {
            // Ranks by score, then by stage. A tie on both does not insert, so an equal entry
            // keeps its older place.
            if ((recordScores[i] < score) || ((recordScores[i] == score) && (recordStages[i] < stage))) {
                needsSort = true;
                for (int j = 2; i < j; j--) {
                    recordTimes[j] = recordTimes[j - 1];
                    recordTimesLeft[j] = recordTimesLeft[j - 1];
                    recordScores[j] = recordScores[j - 1];
                    recordStages[j] = recordStages[j - 1];
                }

                // The slot stores the current time, which prepareRecordList formats and uses to
                // tell filled slots from empty ones.
                recordTimes[i] = Calendar.getInstance().getTime().getTime();
                recordTimesLeft[i] = timeLeft;
                recordScores[i] = score;
                recordStages[i] = stage;
                break;
            }
        }

        return needsSort;
    }

    /**
     * Only a strictly higher score replaces bestScore.
     */
    public final boolean updateBestScore(int score) {
        if (bestScore < score) {
            bestScore = score;
            return true;
        }
        return false;
    }

    /**
     * Clears play statistics and saves at once; rankings and settings are kept.
     */
    public final void resetStats() {
        totalPlayTime = 0L;
        gamesPlayed = 0;
        savedScore = 0;
        savedRound = 0;
        saveGame();
    }

    /**
     * Centres a panel 5 pixels in from each side, placed by the text height alone; the box adds 10
     * pixels below that.
     */
    public final void drawMessageBox(Graphics graphics, String text[]) {
        int totalLines = text.length;
        int rowHeight = textRenderer.lineHeight();
        int y = (screenHeight - (totalLines * rowHeight)) / 2;
        int boxW = screenWidth - 10;
        int boxH = (totalLines * rowHeight) + 10;
        int textY = y + 6;
        drawTiledPanel(graphics, 5, y, boxW, boxH, 0);
        for (int i = 0; i < totalLines; i++) {
            textRenderer.drawString(graphics, text[i], 5 + boxW / 2, textY, 17);
            textY += rowHeight;
        }

    }

    /**
     * Prepares both views of the item-stock prompt: the three-choice message and the wrapped help
     * text in menuItems for its scrolling view.
     */
    private void prepareItemStockPrompt() {
        titleText = textTables[4][1];
        messageLines = textRenderer.wrapText(textTables[7][4], screenWidth - 20, 0)[0];
        itemStockChoice = 0;
        showingItemStockHelp = false;
        menuItems = fontRenderer.wrapText(textTables[6][3], screenWidth - 20, 0)[0];
        scrollOffset = 0;
    }

    /**
     * The help view handles only back and held scrolling. In the choice view, holding the back
     * mask returns to the main menu, and the choice wraps over 0 to 2.
     */
    private void updateItemStockPrompt() {
        if (showingItemStockHelp) {
            if (isKeyPressed(0x42020)) {
                return;
            }
            if (isKeyPressed(0x80000)) {
                showingItemStockHelp = false;
                setSoftKeyLabels(0, 1);
                return;
            }
            if (isKeyHeld(0x404)) {
                scrollByInput(true, false);
                return;
            }
            if (isKeyHeld(0x10010)) {
                scrollByInput(false, true);
            }
            return;
        }
        if (isKeyHeld(0x80000)) {
            setScreen(3);
        } else {
            if (isKeyPressed(0x42020)) {
                switch (itemStockChoice) {
                    case 0: // '\0'
                        // Choice 0 or 1 stores the item stock off or on and clears itemStockPromptPending, so
                        // this screen is not shown again.
                        itemStockOn = false;
                        itemStockPromptPending = false;
                        saveGame();
                        setScreen(4);
                        break;

                    case 1: // '\001'
                        itemStockOn = true;
                        itemStockPromptPending = false;
                        saveGame();
                        setScreen(4);
                        break;

                    case 2: // '\002'
                        // Choice 2 opens the help text instead of answering the prompt.
                        setSoftKeyLabels(-1, 1);
                        scrollOffset = 0;
                        showingItemStockHelp = true;
                        break;
                }
            } else {
                if (isKeyPressed(0x404)) {
                    itemStockChoice--;
                } else {
                    if (isKeyPressed(0x10010)) {
                        itemStockChoice++;
                    }
                }
            }
        }
        if (itemStockChoice < 0) {
            itemStockChoice = 2;
        }
        if (2 < itemStockChoice) {
            itemStockChoice = 0;
        }
    }

    /**
     * Uses the same fit test as the other dialogs, with the three-choice height. The header icon
     * is drawn last, over both views.
     */
    private void drawItemStockPrompt(Graphics g) {
        drawBackground(g);
        int y;
        if ((y = 77 + getTitleHeight() + 8) + measureThreeChoiceHeight(messageLines) >= screenHeight - 21) {
            y = 77;
        } else {
            drawLabel(g, titleText, 0, 77);
        }

        int h = (screenHeight - y) - 21;

        if (showingItemStockHelp) {
            drawScrollableList(g, menuItems, scrollOffset, 0, y, screenWidth, h);
        } else {
            String okLabel = textTables[3][2];
            String middleLabel = textTables[3][3];
            String cancelLabel = textTables[3][4];
            drawThreeChoice(g, messageLines, okLabel, middleLabel, cancelLabel, itemStockChoice, 0, y, screenWidth);
        }
        drawHeaderIcon(g);
    }

    /**
     * Message rows plus 3.5 rows plus 10, the same height drawThreeChoice draws.
     */
    private int measureThreeChoiceHeight(String text[]) {
        int totalLines = text.length;
        int rowHeight = textRenderer.lineHeight();
        return (rowHeight * totalLines) + ((rowHeight * 7) / 2) + 10;
    }

    /**
     * Like drawChoiceDialog with a third row; the pointer sits on row totalLines + selectedItem.
     */
    private void drawThreeChoice(Graphics g, String[] message, String okLabel, String middleLabel, String cancelLabel, int selectedItem, int x, int y, int w) {
        int totalLines = message.length;
        int rowHeight = textRenderer.lineHeight();
        int textY = y + 2;
        int panelHeight = (rowHeight * totalLines) + ((rowHeight * 7) / 2) + 10;
        drawPanel(g, x, y, w, panelHeight);
        for (int i = 0; i < totalLines; i++) {
            textRenderer.drawString(g, message[i], x + w / 2, textY, 17);
            textY += rowHeight;
        }
        textY += rowHeight / 2;
        textRenderer.drawString(g, okLabel, x + w / 2, textY, 17);
        textY += rowHeight;
        textRenderer.drawString(g, middleLabel, x + w / 2, textY, 17);
        textY += rowHeight;
        textRenderer.drawString(g, cancelLabel, x + w / 2, textY, 17);
        int selectedTextW = 0;
        switch (selectedItem) {
            case 0: // '\0'
                selectedTextW = 20 + textRenderer.textWidth(okLabel);
                break;

            case 1: // '\001'
                selectedTextW = 20 + textRenderer.textWidth(middleLabel);
                break;

            case 2: // '\002'
                selectedTextW = 20 + textRenderer.textWidth(cancelLabel);
                break;
        }

        drawClippedSprite(g, menuImages[3], x + w / 2 - selectedTextW / 2 - Constants.ICON_RECTS[1][2], y + 7 + ((totalLines + selectedItem) * rowHeight) + (rowHeight / 2), Constants.ICON_RECTS[1][0], Constants.ICON_RECTS[1][1], Constants.ICON_RECTS[1][2], Constants.ICON_RECTS[1][3]);
        drawClippedSprite(g, menuImages[3], x + w / 2 + selectedTextW / 2, y + 7 + ((totalLines + selectedItem) * rowHeight) + (rowHeight / 2), Constants.ICON_RECTS[0][0], Constants.ICON_RECTS[0][1], Constants.ICON_RECTS[0][2], Constants.ICON_RECTS[0][3]);
    }

    /**
     * A negative value hides the bar. The garbage collection, short sleep and repaint request give
     * the screen a chance to show progress during loading.
     */
    public final void setProgress(int value) {
        if (1000 < value) {
            progressValue = 1000;
        }
        progressVisible = 0 <= value;
        progressValue = value;
        try {
            System.gc();
            Thread.sleep(20L);
        }
        catch (Exception _ex) { }
        GameScreen.requestRepaint();
    }

    /**
     * Draws over the whole screen while loading. The filled width is (screenWidth - 32) *
     * progressValue / 1000, so 240 pixels at 500 gives 104.
     */
    public final void drawProgressBar(Graphics graphics) {
        if (!progressVisible) {
            return;
        }
        drawBackground(graphics);
        drawHeaderIcon(graphics);
        int rowHeight = textRenderer.lineHeight();
        int y = (screenHeight - rowHeight) / 2;
        drawPanel(graphics, 0, y, screenWidth, rowHeight * 3);
        int textY = y + 5;
        textRenderer.drawString(graphics, textTables[3][31], screenWidth / 2, textY, 17);
        int barY = textY + (rowHeight + 10);
        int barW = ((screenWidth - 32) * progressValue) / 1000;
        graphics.setColor(10822);
        graphics.fillRect(16, barY, screenWidth - 32, 6);
        graphics.setColor(16566300);
        graphics.fillRect(16, barY, barW, 6);
        graphics.setColor(16760324);
        graphics.drawRect(16, barY, screenWidth - 32, 6);
    }

    /**
     * Prepares the wrapped end message for drawSubmenuScreen2 and updateSubmenuInput.
     */
    public final void prepareEndScreen() {
        titleText = textTables[4][26];
        menuItems = fontRenderer.wrapText(textTables[7][14], screenWidth - 20, 0)[0];
        scrollOffset = 0;
    }

    /**
     * The mask 0x40000 opens demoUrl, which ends the application through openUrl.
     */
    public final void updateSubmenuInput() {
        if (isKeyPressed(0x40000)) {
            openUrl(demoUrl);
            return;
        }
        if (isKeyPressed(0x404)) {
            scrollByInput(true, false);
            return;
        }
        if (isKeyPressed(0x10010)) {
            scrollByInput(false, true);
            return;
        }
    }

    public final void drawSubmenuScreen2(Graphics graphics) {
        drawBackground(graphics);
        int labelHeight = drawLabel(graphics, titleText, 0, 77);
        drawTopIcon(graphics);
        int y = 77 + labelHeight + 8;
        int h = (screenHeight - y) - 21;
        drawScrollableList(graphics, menuItems, scrollOffset, 0, y, screenWidth, h);
    }

    /**
     * Pauses, asks the platform to open a non-null URL, then exits in every case.
     */
    private void openUrl(String url) {
        pauseGame();
        try {
            if (null != url) {
                Thread.sleep(100L);
                ((MIDlet) GMIDlet.instance).platformRequest(url);
            }
        }
        catch (Exception _ex) { }
        exitApp();
    }

    /**
     * Stops sound and waits 100 ms before ending the application through
     * DemoMessage.notifyDestroyed.
     */
    private void exitApp() {
        soundPlayer.stop();
        try {
            Thread.sleep(100L);
        }
        catch (Exception _ex) { }
        try {
            DemoMessage.notifyDestroyed();
            return;
        }
        catch (Exception _ex) { }
    }

    /**
     * Reads the per-language demo message and URL and the shared portal and community URLs from
     * lang.txt. Lines match by "msg__", "url__", "portal=" or "community=" plus the code.
     */
    private static void loadLanguageStrings(int langIndex) {
        System.out.println(" readSpecialFeatures ");
        try {
            langFile = new LangFile("lang.txt");
        }
        catch (Exception _ex) {
            return;
        }
        demoUrl = null;
        try {
            String lines[] = langFile.getArray("demo");
            for (int i = 0; i < lines.length; i++) {
                if (-1 != lines[i].indexOf("msg__" + languageCodes[langIndex])) {
                    demoMessage = valueAfterEquals(lines[i]);
                    // hasDemoMessage is only set for a non-empty message.
                    if (demoMessage.length() > 0) {
                        hasDemoMessage = true;
                    }
                }
                if (-1 != lines[i].indexOf("url__" + languageCodes[langIndex])) {
                    demoUrl = parseUrlValue(valueAfterEquals(lines[i]));
                    System.out.println(" demoURL " + demoUrl);
                }
            }

        }
        catch (Exception _ex) {
            // Without a demo section, a default message is used only when none was set.
            if (null == demoMessage) {
                demoMessage = "Demo is over";
            }
        }
        portalUrl = null;
        communityUrl = null;
        try {
            String lines[] = langFile.getArray("urls");
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    if (0 == lines[i].indexOf("portal=")) {
                        portalUrl = parseUrlValue(valueAfterEquals(lines[i]));
                    }
                    // With a demo message present, communityUrl stays null, which removes the
                    // community entries from the main menu.
                    if ((0 == lines[i].indexOf("community=")) && (!hasDemoMessage)) {
                        communityUrl = parseUrlValue(valueAfterEquals(lines[i]));
                    }
                }

            }
        }
        catch (Exception _ex) { }
        releaseLangFile();
        String code = languageCodes[langIndex];
        try {
            langFile = new LangFile("portal__" + code + ".txt");
            langFile.getArray("portal");
            langFile.getArray("portal");
            langFile.getArray("portal");
        }
        catch (Exception _ex) {
            return;
        }
        releaseLangFile();
    }

    /**
     * Empties the file's entries and drops the reference before collecting garbage.
     */
    private static void releaseLangFile() {
        if (langFile != null) {
            langFile.entries.clear();
            langFile = null;
            System.gc();
        }
    }

    // "jad:<key>|<url>" appends the JAD property <key> to <url>
    private static String parseUrlValue(String urlValue) {
        // A missing property gives the plain base URL. A combined URL longer than 128 characters
        // is replaced by the property value alone.
        String result = null;
        String platformKey = "jad:";
        int platformIdx;
        if ((platformIdx = urlValue.indexOf(platformKey)) == 0) {
            int fallbackIdx = urlValue.indexOf('|');
            String key = urlValue.substring(platformIdx + platformKey.length(), fallbackIdx);
            String fallback = urlValue.substring(fallbackIdx + 1);
            String property = ((MIDlet) GMIDlet.instance).getAppProperty(key);
            if (null == property) {
                result = fallback;
            } else {
                result = fallback + "&url=" + property;
                if (128 < result.length()) {
                    result = property;
                }
            }
        } else {
            result = urlValue;
        }
        return result;
    }

    /**
     * Returns the text after the first "="; with no "=" indexOf gives -1 and the whole string is
     * returned.
     */
    private static String valueAfterEquals(String s) {
        return s.substring(1 + s.indexOf("="), s.length());
    }

    /**
     * Builds communityUrl + "=" + signature + "&l=" + language code + "&s=" + token. The seed
     * comes from the signature and the game id in communityUrl, so communityUrl must be non-null.
     */
    private static String buildRankingUrl(int score) {
        String signature = buildSignature();
        cipherSeed = hashSeed(signature, parseGameId(communityUrl));
        String token = encodeScore(score);
        return communityUrl + "=" + signature + "&l=" + languageCodes[languageIndex - 1] + "&s=" + token;
    }

    /**
     * XORs the score with cipherSeed and puts a two-digit checksum in front of the hex value. The
     * checksum makes the four bytes plus itself sum to 0 mod 256; encoded 0x102 sums to 3, giving
     * "fd102".
     */
    private static String encodeScore(int score) {
        int encoded = score ^ cipherSeed;
        int sum = (encoded & 0xff) + (encoded >> 8 & 0xff) + (encoded >> 16 & 0xff) + (encoded >> 24 & 0xff) & 0xff;
        sum = 256 - sum & 0xff;
        StringBuffer token = new StringBuffer();
        String checksum = Integer.toHexString(sum);
        // A one-digit checksum gets a leading 0, so the token always starts with two checksum
        // digits.
        if (2 != checksum.length()) {
            token.append('0');
        }
        token.append(checksum);
        token.append(Integer.toHexString(encoded));
        return token.toString();
    }

    /**
     * 16 hex digits of installTime followed by 8 each of sessionSeedA and sessionSeedB, 32 in all.
     */
    private static String buildSignature() {
        char hex[] = new char[32];
        writeHex(hex, 0, 16, installTime);
        writeHex(hex, 16, 8, sessionSeedA);
        writeHex(hex, 24, 8, sessionSeedB);
        return new String(hex);
    }

    /**
     * Writes the lowest digits hex digits of value, most significant first.
     */
    private static void writeHex(char buffer[], int offset, int digits, long value) {
        for (int i = digits - 1; i >= 0; i--) {
            buffer[offset++] = "0123456789abcdef".charAt((int) (value >>> 4 * i) & 0xf);
        }
    }

    /**
     * ORs each digit in and then shifts, so the result ends with an extra zero digit: "1a" gives
     * 0x1a0. At most 16 characters are read, and characters outside the digit string count as 15.
     */
    private static long parseHex(String s) {
        long value = 0L;
        for (int i = 0; i < s.length() && i < 16; i++) {
            value = (value | (0xf & "0123456789abcdef".indexOf(s.charAt(i)))) << 4;
        }
        return value;
    }

    /**
     * Seeds the generator from the hex value and returns the value of step rounds; with rounds 0
     * or 1 it returns the first step.
     */
    private static int hashSeed(String input, int rounds) {
        long seed = parseHex(input);
        seedRng(seed);
        for (int i = 0; i < rounds - 1; i++) {
            nextRandom();
        }
        return nextRandom();
    }

    /**
     * Folds the seed to an int plus a fixed offset, replaces zero with that offset, and derives
     * the multiplier and increment from the state, all with 32-bit wraparound.
     */
    private static void seedRng(long seed) {
        rngState = (int) seed + 19760418;
        if (0 == rngState) {
            rngState = 19760418;
        }
        rngMul = rngState * rngState * 3 + rngState;
        rngAdd = rngState * rngState * 7 + rngState;
    }

    /**
     * Multiplies, adds and shifts right by 4 with sign, in 32-bit arithmetic.
     */
    private static int nextRandom() {
        rngState *= rngMul;
        rngState += rngAdd;
        rngState >>= 4;
        return rngState;
    }

    /**
     * Reads the digits after "GID=" up to the next "&" or the end. With no "GID=" it returns 0;
     * non-digits make parseInt throw NumberFormatException.
     */
    private static int parseGameId(String url) {
        int idx = url.indexOf("GID=");
        if (idx < 0) {
            return 0;
        }
        int start = idx + 4;
        int end = url.indexOf("&", start);
        if (end < 0) {
            end = url.length();
        }
        return Integer.parseInt(url.substring(start, end));
    }

    /**
     * Sets defaults before loading. The array sizes set here fix the save format, and
     * itemStockPromptPending starts true for the first play.
     */
    public BombermanCanvas() {
        fontRenderer = null;
        textRenderer = null;
        soundPlayer = null;
        linkSeed = 0L;
        sceneOpen = false;
        exitConfirmed = false;
        classicMode = false;
        screenState = 0;
        screenWidth = 0;
        screenHeight = 0;
        recordStoreName = "BombermanV2";
        menuImages = null;
        selectedIndex = 0;
        optionsIndex = 0;
        listIndex = 0;
        helpIndex = 0;
        rowIndex = 0;
        menuItemIds = null;
        titleText = null;
        menuItems = null;
        messageLines = null;
        footerLines = new String[2];
        confirmSelected = false;
        itemStockChoice = 0;
        showingItemStockHelp = false;
        scrollOffset = 0;
        itemStockPromptPending = true;
        visibleCount = 0;
        playerIndex = 0;
        stageIndex = 0;
        timeLimit = 0;
        roundCount = 0;
        showingHelpTitles = false;
        helpTitles = null;
        gameMode = 0;
        paused = false;
        pausePending = false;
        menuSprites = null;
        sliderSprites = null;
        spriteImages = null;
        spriteFrames = null;
        recordTimes = new long[3];
        recordTimesLeft = new int[3];
        recordScores = new int[3];
        recordStages = new int[3];
        itemStockOn = false;
        soundMode = 1;
        inventory = new int[12];
        upgradeLevels = new int[6];
        compactLayout = false;
        firstVisible = 0;
        cursorPos = 0;
        absoluteCursor = 0;
        listX = 0;
        listY = 0;
        listWidth = 0;
        listHeight = 0;
        listItems = null;
        musicOn = true;
        volume = 3;
        vibrationOn = true;
        pageIndex = 0;
        pageCount = 0;
        spriteCount = 0;
        progressVisible = false;
        progressValue = 0;
    }

    /**
     * Starts the generator fields at zero until seedRng runs.
     */
    static
    {
        System.currentTimeMillis();
        rngState = 0;
        rngAdd = 0;
        rngMul = 0;
    }
}
