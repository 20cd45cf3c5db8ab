/*
 * Drives a MIDP game from one Canvas whose state is almost entirely static and shared with the
 * rest of the program. The static initializer fills lookup tables, entity pools and buffers, and
 * the constructor wires in the MIDlet and Display, resets timers and creates the AppState. The run
 * loop repaints until screenState becomes 11. Each paint dispatches on screenState to one screen
 * handler, draws the AppState layers, then sleeps to hold the frame pace. setScreen is the one
 * place screens change: it may redirect the requested code, frees images and records the screen
 * being left in previousScreen; showNotify and hideNotify hook the platform's show and hide events
 * into this flow.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable supplies the main loop in run(); the constructor stores the single instance in the
 * static field instance.
 */
final class Game extends Canvas implements Tables, Runnable {

    static Sprite font;
    private static Sprite backTiles;
    private static Sprite frontTiles;
    public static Sprite[] sprites;

    /**
     * Named screen codes that setScreen compares against; paint, prepareShow and setScreen also
     * use many other codes as bare numbers.
     */
    static final int STATE_PLAYING = 8;
    static final int STATE_LEVEL_INTRO = 9;
    static final int STATE_LEVEL_FAILED = 12;
    static final int STATE_EXITWAIT = 13;
    static final int STATE_RESULTS = 15;
    static final int STATE_BOSS = 17;
    static final int STATE_STARTUP_LOAD = 32;
    private static Image backImage;
    private static Image frontImage;

    private static Graphics screenGraphics;
    /**
     * Time at which the last paint finished its pacing sleep; the next paint measures its own cost
     * against it.
     */
    private long lastFrameTime;
    /**
     * Target milliseconds per painted frame, set to 83 in the static block, which gives about 12
     * frames per second.
     */
    private static int frameDelay;
    /**
     * Current screen code; paint switches on it and run() keeps looping until it equals 11.
     */
    public static int screenState;
    /**
     * Despite its name, setScreen writes the screen being left into this field, so it holds the
     * previous screen; it is -1 right after construction.
     */
    public static int previousScreen;
    public static int lastLevelMusic;
    /**
     * Paints since the last screen change; paint increments it and setScreen resets it to 0.
     */
    public static int screenFrames;
    public static long frameStartTime;
    public static long frameElapsed;
    public static boolean paused;
    public static boolean dirty;
    public static int cameraLeft;
    public static int cameraTop;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraStepX;
    public static int cameraStepY;
    public static int cameraOverrideX;
    public static int cameraOverrideY;
    public static int cameraLimitLeft;
    public static int cameraLimitRight;
    public static int cameraLimitTop;
    public static int cameraLimitBottom;
    public static int lastFollowFixedX;
    public static int cameraStepCapX;
    public static boolean cameraFrozen;
    public static int[] viewRect;
    public static int cameraDefaultMask;
    public static int cameraSnapMask;
    public static int cameraKeepEaseMask;
    public static boolean cameraFastPan;
    public static Actor playerUnit;
    public static Actor cameraAnchor;
    static int[] savedTiles;
    static int savedTilesTop;
    public static boolean popupOpen;
    private static Sprite splashSprite;
    public static boolean needsRedraw;
    public static int[] keyState;
    static long startTime;
    private static Sprite titleSprite;
    private static Sprite overlaySprite;
    private static short[] unitRanks;
    public static short[] unitExperience;
    public static short[] assignedSlots;
    private static short[] unitRankProgress;
    private static byte[] unitAvailable;
    public static boolean hasAssignment;
    private static int regionTextLine;
    private static int regionTextLines;
    public static int guildRegion;
    public static int missionListEnd;
    public static int missionIndex;
    public static int rosterCursor;
    public static int slotCursor;
    public static boolean missionSucceeded;
    private static byte rewardFlags;
    private static int successPercent;
    public static int missionProgress;
    public static int bonusCoinsSpent;
    private static Sprite iconSheet;
    private static Sprite backgroundSheet;
    public static int displayPercent;
    public static short guildState;
    public static int missionTitleScroll;
    public static int missionTitleX;
    public static boolean guildLoading;
    private static boolean restartFromStart;
    static int[] levelTypes;
    public static int currentLevel;
    public static int[] unlockedLevelCounts;
    public static boolean dialogNeedsRedraw;
    private static boolean spriteWarmupDone;
    public static boolean reloadRequested;
    static int cornerBlinkTimer;
    public static int statusTextTimer;
    public static String statusText;
    public static int[][] switchZones;
    public static int switchZoneCount;
    public static int[] stageStats;
    public static final int[] fiveStarScores;
    private static final int[] baseScores;
    private static final int[] pointsPerKillOrCoin;
    private static final int[] timeBonusUnder180;
    private static final int[] timeBonusUnder300;
    private static final int[] timeBonusUnder600;
    public static boolean showTimer;
    public static long countdownStart;
    public static long countdown;
    public static boolean resultsSaved;
    private static int briefingFirstLine;
    private static int briefingLineCount;
    static final int[] levelItems;
    private static Actor[] hudSprites;
    public static int difficultyMode;
    public static int currentMenu;
    public static int cursorIndex;
    public static final int[][] initialMenus;
    static int[][] menuItems;
    public static final int[][] menusWithGuild;
    public static final int[][] menusWithoutGuild;
    public static int popupId;
    public static boolean viaLevelList;
    public static boolean hasHardReset;
    public static boolean bonusPending;
    public static boolean bloodEnabled;
    public static int letterboxTarget;
    public static int letterboxHeight;
    public static Actor hudFrameActor;
    public static Actor hudGaugeActor;
    public static byte healthCap;
    public static byte agility;
    public static byte savedHealthCap;
    public static byte savedAgility;
    public static int animFrame;
    public static String bannerText;
    public static int messageTimer;
    public static boolean hudDirty;
    public static boolean hudGaugeDirty;
    public static boolean hudCoinsDirty;
    public static Actor aimReticle;
    public static int coins;
    public static int stageCoins;
    public static int checkpointCoins;
    public static Actor activeBoss;
    public static Graphics activeGraphics = null;
    private static Graphics tempGraphics = null;
    static int panelTop;
    static byte[] tileSheetIds;
    static byte[] tileSheetPalettes;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static boolean bufferDirtyFlag;
    private static int bufferFirstCol;
    private static int bufferFirstRow;
    private static int bufferLastCol;
    private static int bufferLastRow;
    public static boolean bufferReady;
    public static Actor currentActor;
    public static Actor boss;
    public static Actor bottomMenu;
    /**
     * Sizes the entity pools, free-slot list and save buffers, so it must be assigned before those
     * arrays are created in the static block.
     */
    public static int entityCapacity;
    public static boolean bufferReady2;
    public static Actor[] activeEntities;
    public static int activeCount;
    public static Actor[] drawQueue;
    public static int drawQueueCount;
    public static int[] freeSlots;
    public static int freeCount;
    public static int sleepingLimit;
    public static Actor[] sleepingEntities;
    public static int sleepingCount;

    public static byte[] saveBuffer;
    public static byte[] saveFlags;
    static short[] fontCharMap;
    private static byte[] levelData;
    private static String[] levelPackNames;
    private static int[] neededSprites;
    private static int mapWidthCells;
    private static int mapHeightCells;
    public static int mapWidth;
    private static int mapHeightPixels;
    private static byte[] tileData;
    private static byte[] tileTransforms;
    private static byte[] tileMap;
    private static byte[] backdropTiles;
    private static byte[] backdropTransforms;
    private static int tileStrideX;
    private static int tileStrideY;
    private static int backdropWidthCells;
    public static int tileCols;
    private static final String[] backdropPacks = {
        "/7", "/8", "/9", "/10", "/11", "/12", "/13"
    };
    static int[] sinTable;
    /**
     * Nine pages of cached strings; setScreen(6) overwrites entry 28 of page 0.
     */
    private static String[][] textCache = new String[9][];
    static byte[][] pageData;
    static short[][] pageOffsets;
    public static int visibleCount;
    private static int listVisibleRows;
    public static int menuTopRow;
    private static int rowsPerPage;
    private static boolean paginated;
    public static byte[][][] scriptData;
    public static short[] scriptIds;
    public static short[] scriptPos;
    public static int[][] scriptOffsets;
    public static boolean scriptsSuspended;
    public static boolean cancelled;
    public static boolean skipEnabled;
    public static boolean backgroundScriptMode;
    public static long lastMillis;
    public static int[] keyPromptState;
    static final int[] opcodeArgBytes = {
        6, 2, 2, 0, 2, 2, 4, 4
    };
    static final int[] promptAnimations = {
        39, 42, 45, 48, 51, 54, 57, 60, 63, 66
    };
    public static Actor keyPromptActor;
    static byte[] saveData;
    public static byte[] guildBuffer;
    public static byte[] guildValid;
    public static int flagsB;
    static int keysDown;
    static int keysPressedEdge;
    static int keysHeldPending;
    static int keysHeld;
    static int repeatCount;
    static int keysReleased;
    static int keysUp;
    static int lastKeysDown;
    static int framesSincePress;
    public static boolean backPending;
    public static boolean selectPending;
    public static boolean selectHeld;
    public static final int[] thresholds = {
        0, 7, 8, 13
    };
    public static int currentPage;
    public static AppState appState;
    public static long lastPointerTime;
    public static int lastPointerX;
    public static int lastPointerY;
    public static boolean pointerWasReleased;
    public static boolean pointerWasPressed;
    public static boolean pointerWasDragged;
    static int lastPressOrDragY;
    static boolean keyPromptActive;
    static int promptPosition;
    private static int scrollStart;
    private static String scrollText;
    public static int scrollTextPalette;
    public static int scrollSpeed;
    public static int scrollViewHeight;
    public static int scrollWrapWidth;
    public static Image scrollBuffer;
    public static Graphics scrollBufferGraphics;
    static boolean needsWrap;
    public static int[] lineBreaks;
    public static int lineCount;
    private static final boolean[] soundPreloaded;
    public static final int[] effectSoundIds;
    public static final int[] musicTracks;
    public static boolean audioActive;
    public static boolean musicEnabled;
    public static boolean soundEffectsEnabled;
    public static int currentSound;
    static int soundVolume;
    private static final byte[] trackPriority;
    private static Actor portraitActor;
    private static boolean firstRun;
    private static boolean dialogTextCentered;
    public static int dialogMode;
    public static int dialogTextIndex;
    public static int dialogTextCount;
    public static String[] messageLines;
    public static int[] messagePortraits;
    public static int dialogPageKey;
    static int dialogEndScript;
    private static int messageScroll;
    static boolean screenRotated;
    /**
     * Default dimensions; setClipRegion mirrors coordinates against a fixed 320 instead of reading
     * these fields.
     */
    static int screenWidth = 480;
    static int screenHeight = 320;
    static Display display;
    static MIDlet midlet;
    private static long startMillis;
    static Game instance;
    static byte[] dataBuffer;
    static byte[] auxBuffer;
    private static Hashtable keyCodeMap;
    private static Hashtable gameActionMap;
    private static int keyArrayLength = 25;
    static final int FIXED_ONE;
    static Random random;
    static final int ANGLE_FULL;
    static final int ANGLE_90;
    static final int ANGLE_180;
    static final int ANGLE_270;
    static final int ANGLE_360;
    static final int FIXED_PI;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int packSourceType;
    private static byte[] resourceBuffer;
    private static int bufferPos;
    private static int packStreamPos;
    static short packEntryCount;
    private static int[] indexTable;
    private static short packChunkCount;
    private static short[] packChunkStarts;
    private static int packCurrentChunk;
    static int packEntryHeader;
    private static boolean loadDone;
    private static byte[] packSkipBuffer;
    static byte[][] stringTableData;
    private static int objectBytesRead;
    private static RecordStore recordStore;
    private static int colorFillSlot;
    private static int[] colorFillColors;
    private static int[][] colorFillBuffers;
    static final boolean DEBUG;
    static final boolean TRACE;
    static int pixelTransformBits;
    static int[][] cachedRows;
    static boolean regionFlipped;
    static int regionDrawWidth;
    static int regionDrawHeight;
    static int regionWidth;
    static int regionHeight;
    static Image cachedImage;
    static Image cachedOverlay;
    static int cachedState;
    public static int drawX;
    public static int drawY;
    public static int drawAnchor;

    static {
        // FIXED_ONE of 256 means fixed-point values carry 8 fractional bits, so 1.5 is stored as
        // 384.
        FIXED_ONE = 256;
        // a full circle is divided into ANGLE_FULL units
        ANGLE_FULL = 256;
        // Integer division gives exact quarter turns with ANGLE_FULL at 256: 90*256/360 = 64, 180
        // gives 128, 270 gives 192, and 360 gives 256.
        ANGLE_90 = 90 * ANGLE_FULL / 360;
        ANGLE_180 = 180 * ANGLE_FULL / 360;
        ANGLE_270 = 270 * ANGLE_FULL / 360;
        ANGLE_360 = 360 * ANGLE_FULL / 360;
        // pi scaled by 256
        FIXED_PI = 804;
        objectBytesRead = 0;
        DEBUG = false;
        TRACE = false;
        pixelTransformBits = 0;
        cachedRows = null;
        cachedImage = null;
        cachedOverlay = null;
        cachedState = 0;
        // Read by paint's pacing sleep; 1000 / 83 is about 12 frames per second.
        frameDelay = 83;
        lastLevelMusic = 0;
        viewRect = new int[4];
        cameraDefaultMask = 1;
        cameraSnapMask = 2;
        cameraKeepEaseMask = 4;
        cameraFastPan = false;
        savedTiles = new int[500];
        savedTilesTop = -1;
        keyState = new int[3];
        startTime = 0L;
        hasAssignment = false;
        regionTextLine = 0;
        regionTextLines = 0;
        guildRegion = 0;
        missionListEnd = 0;
        missionIndex = 0;
        rosterCursor = -1;
        slotCursor = 0;
        missionSucceeded = true;
        rewardFlags = 17;
        successPercent = 0;
        missionProgress = 0;
        bonusCoinsSpent = 0;
        iconSheet = null;
        backgroundSheet = null;
        displayPercent = 0;
        guildState = 1;
        missionTitleScroll = 0;
        missionTitleX = 465;
        guildLoading = true;
        restartFromStart = false;
        levelTypes = new int[]{0, 0, 0, 1, 1, 1, 1, 1, 1};
        unlockedLevelCounts = new int[3];
        spriteWarmupDone = false;
        reloadRequested = false;
        cornerBlinkTimer = -1;
        statusTextTimer = 0;
        statusText = null;
        stageStats = new int[7];
        fiveStarScores = new int[]{4000, 2000, 4000, 5000, 4000, 3000, 600};
        baseScores = new int[]{200, 300, 500};
        pointsPerKillOrCoin = new int[]{50, 100, 150};
        timeBonusUnder180 = new int[]{150, 200, 300};
        timeBonusUnder300 = new int[]{100, 150, 200};
        timeBonusUnder600 = new int[]{50, 100, 150};
        countdown = -1L;
        resultsSaved = false;
        briefingFirstLine = 0;
        briefingLineCount = 0;
        levelItems = new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        hudSprites = new Actor[4];
        difficultyMode = 0;
        currentMenu = 0;
        initialMenus = new int[][]{{101, 134, 96, 4, 6, 32}, {137, 11, 12, 4, 6, 0, 8}, {10}, {101, 134, 2, 4, 6, 32},
                {33, 34, 35}, {15, 16}, {101, 134, 96, 4, 6, 92, 32}, {101, 134, 2, 4, 6, 92, 32}, {81, 80, 103, 7, 84},
                {1, 3}, {81, 80}};
        // menuItems starts as the same array object as initialMenus, not a copy; setScreen(2) later
        // points it at menusWithGuild or menusWithoutGuild.
        menuItems = initialMenus;
        // menusWithGuild keeps the leading 101 entries and empties rows 6 and 7, while menusWithoutGuild
        // drops the 101 entries; setScreen(2) uses menusWithGuild when hasGuildMember() is true and
        // menusWithoutGuild otherwise.
        menusWithGuild = new int[][]{{101, 134, 96, 4, 6}, {137, 11, 12, 4, 6, 0, 8}, {10}, {101, 134, 2, 4, 6}, {33, 34, 35},
                {15, 16}, new int[0], new int[0], {81, 80, 103, 7, 84}, {1, 3}, {81, 80}};
        menusWithoutGuild = new int[][]{{134, 96, 4, 6}, {137, 11, 12, 4, 6, 0, 8}, {10}, {134, 2, 4, 6}, {33, 34, 35}, {15, 16},
                {134, 96, 4, 6}, {134, 2, 4, 6}, {81, 80, 103, 7, 84}, {1, 3}, {81, 80}};
        popupId = -1;
        viaLevelList = false;
        hasHardReset = false;
        bonusPending = false;
        healthCap = 60;
        agility = 44;
        savedHealthCap = 60;
        savedAgility = 44;
        panelTop = 280;
        tileSheetIds = new byte[]{0, 2, 0, 2, 1, 4, 0, 2, 1, 3, 1, 3, 1, 4};
        tileSheetPalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        bufferReady = true;
        // Assigned before the arrays below because static fields start at 0; moved after them,
        // every pool would be created with length zero.
        entityCapacity = 300;
        bufferReady2 = false;
        activeEntities = new Actor[entityCapacity];
        drawQueue = new Actor[entityCapacity];
        freeSlots = new int[entityCapacity];
        freeCount = 0;
        sleepingLimit = 10;
        sleepingEntities = new Actor[sleepingLimit];
        // Fourteen bytes per entity: 300 * 14 = 4200 bytes.
        saveBuffer = new byte[entityCapacity * 14];
        saveFlags = new byte[entityCapacity];
        levelPackNames = new String[]{"/7", "/8", "/9", "/10", "/11", "/12", "/13"};
        neededSprites = new int[33];
        pageData = new byte[9][];
        pageOffsets = new short[9][];
        listVisibleRows = 4;
        menuTopRow = 0;
        rowsPerPage = 7;
        paginated = false;
        backgroundScriptMode = false;
        lastMillis = 0L;
        saveData = new byte[512];
        guildBuffer = new byte[15];
        guildValid = new byte[5];
        backPending = false;
        selectPending = false;
        selectHeld = false;
        pointerWasReleased = false;
        pointerWasPressed = false;
        pointerWasDragged = false;
        lastPressOrDragY = -1;
        keyPromptActive = false;
        promptPosition = -1;
        scrollTextPalette = -1;
        scrollSpeed = 2;
        lineBreaks = new int[400];
        // Nineteen entries, the same length as trackPriority, so one index addresses both arrays.
        soundPreloaded = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true};
        effectSoundIds = new int[]{5, 9, 10, 8, 6, 7, 11, 12, 13, 14, 15, 16, 17, 18};
        musicTracks = new int[]{0, 1, 2, 3, 4};
        audioActive = false;
        musicEnabled = true;
        soundEffectsEnabled = true;
        soundVolume = 80;
        trackPriority = new byte[]{1, 1, 1, 1, 1, 2, 3, 3, 2, 4, 2, 2, 3, 3, 3, 4, 4, 4, 2};
        firstRun = true;
        dialogTextCentered = false;
        messageLines = new String[15];
        messagePortraits = new int[15];
        dialogEndScript = -1;
        messageScroll = 0;
    }

    /**
     * owner and screen are cast to MIDlet and Display, so other types throw ClassCastException
     * here. instance is assigned before enterFullScreen and initKeyMaps run, the random generator is
     * seeded from the clock, previousScreen of -1 marks that there is no previous screen, and AppState
     * is created last, after the statics are set.
     */
    Game(Object owner, Object screen) {
        super();
        instance = this;
        midlet = (MIDlet) owner;
        display = (Display) screen;
        enterFullScreen();
        initKeyMaps();
        startMillis = System.currentTimeMillis();
        paused = false;
        seedRandom(System.currentTimeMillis());
        screenState = 0;
        previousScreen = -1;
        screenFrames = 0;
        appState = AppState.create(this);
        // Gives the first paint a baseline for its pacing calculation.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Runs when the canvas leaves the screen; it does the same work as pauseGame.
     */
    public final void hideNotify() {
        stopSound();
    }

    /**
     * The chain of != tests is implied by the final group, so the first block runs only when
     * screenState is 8, 17 or 21: it switches to screen 14 and sets hudDirty. Because that call
     * changes screenState to 14, the second block then also runs. It keeps cursorIndex at 1 only
     * when the URL-SUPPORT property exists and is not "0", and it resets menuTopRow.
     */
    private static void prepareShow() {
        if (screenState != 1
                && screenState != STATE_LEVEL_INTRO
                && screenState != STATE_RESULTS
                && screenState != 26
                && screenState != STATE_STARTUP_LOAD
                && (screenState == STATE_PLAYING || screenState == STATE_BOSS || screenState == 21)) {
            cursorIndex = 0;
            setScreen(14);
            hudDirty = true;
        }
        if (screenState == 14 || screenState == STATE_LEVEL_FAILED) {
            cursorIndex = 1;
            String appProperty;
            if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) == null || appProperty.equals("0")) {
                cursorIndex = 0;
            }
            menuTopRow = 0;
        }
        // Forces the second cursor entry when popupId is 8, 12, 0 or 84 while popupOpen is set;
        // the next test can also force it, whatever popupOpen is.
        if ((popupId == 8 || popupId == 12 || popupId == 0 || popupId == 84) && popupOpen) {
            cursorIndex = 1;
        }
        if (screenState == 34 || screenState == 11 || popupId == 8 || screenState == 30) {
            cursorIndex = 1;
        }
        // Restarts frame timing and clears key state before a full redraw is requested, so a
        // hidden period is neither counted as frame time nor replayed as input.
        frameStartTime = System.currentTimeMillis();
        clearKeyState();
        needsRedraw = true;
    }

    /**
     * prepareShow runs before resumeGame so that any redirect to screen 14 is in place before the
     * paused flag is cleared and frames resume.
     */
    public final void showNotify() {
        prepareShow();
        resumeGame();
    }

    /**
     * Holds the Graphics in statics only for the length of this call; screenGraphics is nulled
     * after drawing, which is why helpers such as setClipRegion work only inside paint. Screen
     * codes without a case, such as 3, 7 or 10, run no handler, but the AppState layers are still
     * updated and drawn.
     */
    public final void paint(Graphics graphics) {
        try {
            Game.screenGraphics = graphics;
            Actor.canvas = graphics;
            screenFrames++;
            switch (screenState) {
                case 0:
                    showSplash();
                    break;
                case 1:
                    drawLoading();
                    break;
                case 2:
                    updateMenu();
                    break;
                case 4:
                    updateGuildScreen();
                    break;
                case 5:
                    updateHelpScreen();
                    break;
                // Codes 6, 20, 24 and 25 all draw the same credits screen; setScreen also prepares
                // the scroll buffer for them.
                case 20:
                case 6:
                    drawCreditsScreen();
                    break;
                case STATE_PLAYING:
                    updateFrame();
                    break;
                case STATE_LEVEL_INTRO:
                    updateLevelLoadScreen();
                    break;
                case STATE_EXITWAIT:
                case STATE_LEVEL_FAILED:
                    restartFromCheckpoint();
                    break;
                case 14:
                    updatePauseMenu();
                    break;
                case STATE_RESULTS:
                    showResults();
                    break;
                // Screen 17 is the only case that runs two steps: renderFrame, then addCoin.
                case STATE_BOSS:
                    renderFrame();
                    addCoin();
                    break;
                case 18:
                    drawTitle();
                    break;
                case 19:
                    updateLevelPageSelect();
                    break;
                case 21:
                    drawDialog();
                    break;
                case 25:
                case 24:
                    drawCreditsScreen();
                    break;
                case 26:
                    drawStartupPages();
                    break;
                // 30, 301 and 302 share one input handler and are also listed together in
                // setScreen(2)'s allowed previous screens.
                case 30:
                case 301:
                case 302:
                    updateProgressNotice();
                    break;
                case STATE_STARTUP_LOAD:
                    updateLoadStep();
                    break;
                case 33:
                    updateRestartMenu();
                    break;
                case 34:
                    updateRestartConfirm();
                    break;
                case 35:
                    updateLoading();
                    break;
                case 37:
                    updateIngameOptions();
            }
            if (appState != null) {
                appState.update();
            }
            appState.drawBack(graphics);
            appState.drawMain(graphics);
            appState.drawFront(graphics);
            Game.screenGraphics = null;
            // Runs only after all three layers have drawn. The redraw flag is left to the screens:
            // each clears it when it repaints in full and sets it for the next frame.
            advancePressedSlots();

        } catch (Exception exception) {
            // Any exception skips the rest of this frame; its text is built and discarded, and the
            // pacing sleep below still runs.
            exception.toString();
        }
        // keep a steady frame rate
        try {
            final long millis = System.currentTimeMillis();
            // Clamping to now keeps the elapsed time from going negative if the clock moves
            // backwards.
            lastFrameTime = Math.min(lastFrameTime, millis);
            // The sleep is frameDelay minus the time since the last frame, but at least 1 ms. For
            // example, 30 ms elapsed sleeps 53 ms, and 100 ms elapsed sleeps 1 ms.
            Thread.sleep(Math.max(1L, frameDelay - (millis - lastFrameTime)));
            lastFrameTime = System.currentTimeMillis();
        }
        catch (Exception ignored) {
            // If the sleep is interrupted, the method returns before lastFrameTime is updated, so
            // the next frame measures from the older timestamp.
            return;
        }
    }

    /**
     * Alternates between choices 1 and 2: a lastLevelMusic of 1 picks 2, and anything else picks 1, so
     * repeated calls give 1, 2, 1. It returns false and leaves lastLevelMusic alone when
     * isSoundPlaying() is true and currentSound is already 1 or 2. On screen 14 it plays the choice
     * as a sound, and on other screens it passes the choice to playSound.
     */
    private static boolean playStageMusic() {
        int choice = 1;
        if (lastLevelMusic == 1) {
            choice = 2;
        }
        if (isSoundPlaying() && (currentSound == 1 || currentSound == 2)) {
            return false;
        }
        if (screenState == 14) {
            playSound(choice, true);
        } else {
            playSound(choice);
        }
        lastLevelMusic = choice;
        return true;
    }

    /**
     * All screen changes go through here, and the requested code can be replaced before it is
     * stored. previousScreen still holds the screen before the current one during the checks below,
     * and the switch at the end shifts it. Example: 17, then hidden to 14, then a request for 8
     * finds previousScreen 17 and returns to 17.
     */
    public static void setScreen(int screen) {
        if (screen != STATE_LEVEL_INTRO && screen != STATE_STARTUP_LOAD) {
            if (screen == STATE_LEVEL_FAILED || screen == STATE_EXITWAIT) {
                stopSound();
                playSound(4);
                cursorIndex = 0;
            } else if (screen == STATE_RESULTS) {
                resultsSaved = false;
            } else if ((screen == STATE_PLAYING || screen == 21) && Game.screenState == STATE_LEVEL_INTRO) {
                playStageMusic();
                showTimer = false;
                countdown = -1L;
                if (currentLevel < 6) {
                    stageCoins = 0;
                }
                checkpointCoins = 0;
            } else if (screen == STATE_PLAYING && previousScreen == STATE_BOSS) {
                screen = STATE_BOSS;
            } else if (screen == STATE_PLAYING && (previousScreen == 21 || (previousScreen == 5 || previousScreen == 33 || previousScreen == 37) && dialogTextIndex <= dialogTextCount && dialogMode == 0 || scriptsSuspended)) {
                screen = 21;
            }
        } else if (currentSound != 10) {
            stopSound();
        }
        // Scrolling screens start their text at scrollWrapWidth, after the scroll buffer is set
        // up.
        if (screen == 6 || screen == 20 || screen == 24 || screen == 25 || screen == STATE_LEVEL_INTRO) {
            initScrollBuffer();
            scrollStart = scrollWrapWidth;
        }
        if (screen == 6) {
            String text = getPageString(0, 28);
            String appProperty = GloftASC3.instance.getAppProperty("MIDlet-Version");
            int placeholderPos;
            // Replaces the five-character placeholder "X.X.X" with a space followed by the
            // MIDlet-Version property. Once written, the cached string no longer contains the
            // placeholder unless the property value does.
            if ((placeholderPos = text.indexOf("X.X.X")) != -1) {
                textCache[0][28] = new StringBuffer().append(text.substring(0, placeholderPos)).append(" ").append(appProperty).append(text.substring(placeholderPos + 5)).toString();
            }
        }
        if (screen == 2) {
            // Byte 8 of saveData is a bit index into byte 9. For example, byte 8 = 2 and byte 9 =
            // 4 (binary 100) gives a set bit, so currentMenu becomes 3; a clear bit gives 0.
            difficultyMode = readByte(saveData, 8);
            if ((readByte(saveData, 9) & 1 << difficultyMode) == 0) {
                currentMenu = 0;
            } else {
                currentMenu = 3;
            }
            if (hasGuildMember()) {
                menuItems = menusWithGuild;
            } else {
                menuItems = menusWithoutGuild;
            }
            String urlSupport;
            if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) == null || urlSupport.equals("0")) {
                // 137 is the first value of row 1 in the menu tables; it is removed when
                // URL-SUPPORT is absent or "0".
                removeMenuItem(137, 1);
            }
            cursorIndex = 0;
            menuTopRow = 0;
            // Reaching the menu from any screen not listed here also calls stopSound and
            // playSound(0).
            switch (Game.screenState) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 18:
                case 19:
                case 20:
                case 25:
                case 30:
                case 301:
                case 302:
                    break;
                default:
                    stopSound();
                    playSound(0);
            }
        }
        if (screen == 14) {
            if (screen == 14) {
                cursorIndex = 1;
            }
            if (Game.screenState == STATE_PLAYING || Game.screenState == 21 || Game.screenState == STATE_BOSS) {
                String appProperty;
                if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) == null || appProperty.equals("0")) {
                    cursorIndex = 0;
                }
                menuTopRow = 0;
            }
            stopSound();
            // Read with precedence, this is (screen 14 and current 8) or current 21; inside this
            // block it means the current screen is 8 or 21.
            if (screen == 14 && Game.screenState == STATE_PLAYING || Game.screenState == 21) {
                playSound(10);
            }
        }
        // Drops both layer images and the overlay before asking the VM to collect, so their memory
        // can be reclaimed before screen 7 loads.
        if (screen == 7) {
            backImage = null;
            frontImage = null;
            if (overlaySprite != null) {
                overlaySprite = null;
            }
            System.gc();
        }
        // Screen 4 drops only the images and overlay; every other target calls releaseGuildSheets.
        if (screen == 4) {
            if (overlaySprite != null) {
                overlaySprite = null;
            }
            backImage = null;
            frontImage = null;
        } else {
            releaseGuildSheets();
        }
        // titleSprite survives only when the target is screen 18.
        if (screen != 18 && titleSprite != null) {
            titleSprite = null;
        }
        if (screen == STATE_LEVEL_INTRO) {
            resetCounters();
            frontImage = null;
            backImage = null;
            if (overlaySprite != null) {
                overlaySprite = null;
            }
        }
        dialogNeedsRedraw = false;
        // These targets (21, 13, 12, 17, 16) set dialogNeedsRedraw; all others clear it.
        if (screen == 21 || screen == STATE_EXITWAIT || screen == STATE_LEVEL_FAILED || screen == STATE_BOSS || screen == 16) {
            dialogNeedsRedraw = true;
        }
        screenFrames = 0;
        // The old screen is saved before it is overwritten, so after the switch previousScreen names
        // the screen just left.
        previousScreen = Game.screenState;
        Game.screenState = screen;
        clearKeyState();
        needsRedraw = true;
    }

    /**
     * paint runs synchronously inside serviceRepaints, with its own pacing sleep. When the loop
     * sees screen 11 it calls destroyApp(true) on the MIDlet.
     */
    public final void run() {
        while (screenState != 11) {
            frameStartTime = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            if (screenState == STATE_PLAYING) {
                long sleepMillis;

                // In play screen 8 it tops the iteration up to 83 ms, sleeping only while the
                // elapsed time is strictly between 0 and 83. For example, 20 ms elapsed sleeps 63
                // ms.
                for (sleepMillis = 83L - (frameElapsed = System.currentTimeMillis() - frameStartTime); frameElapsed > 0L && frameElapsed < 83L; sleepMillis = 83L - frameElapsed) {
                    try {
                        if ((screenState == STATE_LEVEL_INTRO || screenState == 1) && sleepMillis > 10L) sleepMillis = 10L;
                        if (sleepMillis > 83L) sleepMillis = 83L;
                        Thread.sleep(sleepMillis);
                    } catch (Exception ignored) {
                    }
                    frameElapsed = System.currentTimeMillis() - frameStartTime;
                }
            }
            // While playing with no active script, the iteration's wall time is added to
            // stageStats[2]; a 90 ms iteration adds 90.
            if (screenState == STATE_PLAYING && !isScriptRunning() && System.currentTimeMillis() > frameStartTime) {
                stageStats[2] += (int) (System.currentTimeMillis() - frameStartTime);
            }
        }
        GloftASC3.instance.destroyApp(true);
    }

    /**
     * Does nothing unless paused is set; on resume it marks dirty.
     */
    public static void resumeGame() {
        if (paused) {
            dirty = true;
            paused = false;
        }
    }

    /**
     * Has the same effect as hideNotify.
     */
    public static void pauseGame() {
        stopSound();
    }

    /**
     * Converts a right-edge offset into an x coordinate mirrored against a width of 320. For
     * example, right 10 and width 100 give x = 320 - 10 - 100 = 210, so the clip spans 210 to 310.
     * The parameter order (y, right, height, width) differs from setClip's, and screenGraphics is
     * only set during paint.
     */
    private static void setClipRegion(int y, int right, int height, int width) {
        screenGraphics.setClip(320 - right - width, y, width, height);
    }

    /**
     * Zeros the camera, key and pending-action fields and unfreezes the camera before updateCamera
     * receives cameraSnapMask, which the static block sets to 2.
     */
    static void resetCamera() {
        cameraTop = 0;
        cameraLeft = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraStepY = 0;
        cameraStepX = 0;
        cameraFrozen = false;
        lastFollowFixedX = 0;
        updateCamera(cameraSnapMask);
    }

    /**
     * Engage timer: a fighting enemy holds it at 60 and it runs down once the way to the player is
     * blocked; while it is above 0 the player's jump keys give the guard stance.
     */
    static int lockTimer;
    /**
     * Set when a guard's grab lands in its animation frames 5 to 7; resolved once the animation
     * passes frame 7.
     */
    static boolean pendingGrab;
    /**
     * While aimFlag is set, the next hint object (action 4) also sets dropFlag and clears aimFlag.
     */
    static boolean aimFlag;
    static boolean dropFlag;
    /**
     * Id of the last dialog trigger (action 21) the player touched.
     */
    static int lastDialogTriggerId;
    /**
     * Cleared when a checkpoint is reached.
     */
    static int respawnCount;

    /**
     * Shows text in the banner for 20 frames, as the one-shot message triggers do.
     */
    static void showMessage(String text) {
        bannerText = text;
        messageTimer = 20;
    }

    /** The next jump leaves straight up; the jump clears it again. */
    static boolean verticalJump;
    /** Slide down onto tile 9 from any falling state, not only from actions 48, 40 and 22. */
    static boolean autoSlide;
    /** A locked door (partner spawnX 1) opens once keysCollected equals keysRequired. */
    static int keysCollected;
    static int keysRequired;
    /** Sounds of the door and the unlock, -1 for none. */
    static int doorEffect = -1;
    static int unlockEffect = -1;
    /** Set by the player's fall event (onInteract 21). */
    static boolean levelDone;

    /** An actor's type-2 event starts the script whose id the actor carries in variant. */
    static void startActorScript(Actor actor) {
        startScript(findScript(actor.variant));
    }

/*
 * A single Canvas keeps the whole game's state in static fields and drives both the camera and
 * several menu screens. Each frame, updateCamera works out a target view from the followed actor,
 * an optional anchor actor, focus actors and one-shot overrides. It then eases the real camera
 * toward that target through clampStep, clamps it to the map and any limits, and writes the view
 * rectangle to viewRect. setCameraAnchor walls off an anchor region by writing tile 20 and saving
 * each old tile on the savedTiles stack, and clearAnchor restores them through restoreTiles. The
 * screen methods draw their pages and react to key masks or popup answers by changing screenState,
 * cursorIndex, popupId and save bytes.
 */
/**
 * Every field and method is static, so all instances and the Runnable share one set of camera,
 * menu and save state.
 */
    /**
     * Actual camera top-left in world units; it moves toward cameraTargetX/cameraTargetY by at most
     * one step per updateCamera call.
     */
    /**
     * Target camera position; when no rule sets it during a frame, it keeps the previous frame's
     * value.
     */
    /**
     * Last horizontal step, which is half the remaining distance capped by cameraStepCapX; it is 0 while
     * the camera is held still.
     */
    /**
     * One-shot X target: a nonzero value replaces the computed target once and is then cleared, so
     * 0 means no override.
     */
    /**
     * One-shot Y target with the same use-once rule as cameraOverrideX.
     */
    /**
     * Optional left limit for cameraLeft, used only when positive, when no script is active and when
     * screenState is not 21.
     */
    /**
     * Optional right edge; when positive, cameraLeft is held at or below this value minus 480.
     */
    /**
     * Optional top limit for cameraTop, used only when positive.
     */
    /**
     * Optional bottom edge; when positive, cameraTop is held at or below this value minus 256.
     */
    /**
     * Horizontal step cap. It rises by 1 per frame up to 37 while the player's fixedX keeps
     * changing, drops to 18 when fixedX stays the same, and is 37 during cameraFastPan.
     */
    /**
     * playerUnit.fixedX from the previous frame, used to tell whether it changed.
     */
    /**
     * While true, updateCamera skips targeting and easing and only applies the clamps.
     */
    /**
     * Output view rectangle as left, top, right, bottom, with a 480 by 256 extent.
     */
    /**
     * Bit mask tested against updateCamera's flags; a match snaps the camera to its target and
     * clears the limits.
     */
    /**
     * Bit mask that, when present in the flags, keeps horizontal easing active even while the
     * player stands still.
     */
    /**
     * Actor the camera follows.
     */
    /**
     * Anchor actor; its mode chooses how the camera is tied to it: 0 is a fixed offset, 1 is a
     * bounding region, 2 is a per-axis offset.
     */
    /**
     * Stack of saved tiles stored as pairs of old value and index; savedTilesTop is its top index.
     */
    /**
     * Top index of the savedTiles stack. It is pre-incremented, so slot 0 is never written and 0
     * means empty.
     */
    /**
     * Three counters that are mirrored to save bytes 15, 16 and 17.
     */
    /**
     * Item ids per menu; menu 5 holds the confirmation dialog's choices.
     */
    /**
     * Selects the question and action of the confirmation dialog; it is set to -1 once an answer
     * has been handled.
     */
    /**
     * Row stride of tileMap, used to turn cell x and y into an index.
     */
    /**
     * World size used for the final camera clamp, together with mapHeightPixels.
     */
    /**
     * Save image; fields live at fixed byte offsets written with writeByte and writeShort.
     */
    /**
     * During a progress reset, only bit 16 of this value is kept.
     */

    /**
     * The steps run in order: an optional snap reset, the X and Y targets, the region clamp,
     * choosing the step cap, then either snapping or easing. After that come the map clamp, the
     * optional limits, and finally publishing to viewRect. When cameraSnapMask matches flags, the state
     * is re-read from currentActor and every override is dropped.
     */
    public static void updateCamera(int flags) {
        // On a snap, the camera follows currentActor from scratch, so the anchor, focus and
        // one-shot targets are cleared before any target is computed.
        if ((flags & cameraSnapMask) != 0) {
            currentActor.updateBounds();
            playerUnit = currentActor;
            Actor.focusActor = null;
            cameraAnchor = null;
            cameraOverrideY = 0;
            cameraOverrideX = 0;
        }

        if (!cameraFrozen) {
            boolean followFlag;
            if (playerUnit.kind == 4 && playerUnit.action == 6) {
                // Subtracting 240, half the 480 view width, centers the player horizontally;
                // followFlag keeps the camera moving toward it.
                cameraTargetX = playerUnit.posX - 240;
                followFlag = true;
            } else {
                int anchorSetX = 0;
                int anchorSetY = 0;
                // For these actions of the controlled actor, horizontal easing continues even when
                // velX is 0, so the camera finishes centering.
                followFlag = playerUnit == currentActor && (playerUnit.action == 98 || playerUnit.action == 95 || playerUnit.action == 97 || playerUnit.action == 51 || playerUnit.action == 52 || playerUnit.action == 79
                        || playerUnit.action == 103 || playerUnit.action == 106 || playerUnit.action == 107 || playerUnit.action == 127 || playerUnit.action == 126 || playerUnit.action == 66
                        || playerUnit.action == 67 || playerUnit.action == 68 || playerUnit.action == 82 || playerUnit.action == 62 || playerUnit.action == 65
                        || (playerUnit.action == 43 || playerUnit.action == 44 || playerUnit.action == 46) && playerUnit.partner != null && playerUnit.partner.kind == 17);
                if (cameraAnchor != null && cameraAnchor.hitBox != null) {
                    switch (cameraAnchor.rangeLeft) {
                        case 0:
                            // Mode 0 offsets the camera from the player by the anchor's hitBox
                            // extent on both axes; for example, hitBox[2] 340 with posX 100 gives
                            // cameraTargetX = player posX - 240.
                            cameraTargetX = playerUnit.posX - (cameraAnchor.hitBox[2] - cameraAnchor.posX);
                            cameraTargetY = playerUnit.posY - (cameraAnchor.hitBox[3] - cameraAnchor.posY);
                            followFlag = true;
                            anchorSetY = 1;
                            anchorSetX = 1;
                            break;

                        case 2:
                            // Mode 2 handles each axis separately. A size of 1 holds that axis at
                            // its current target without moving it, a larger size offsets by that
                            // size, and 0 or less leaves the axis to the normal rules.
                            int szX = cameraAnchor.hitBox[2] - cameraAnchor.posX;
                            int szY = cameraAnchor.hitBox[3] - cameraAnchor.posY;
                            if (szX == 1) {
                                anchorSetX = 1;
                            } else if (szX > 1) {
                                cameraTargetX = playerUnit.posX - szX;
                                anchorSetX = 1;
                            }
                            if (szY == 1) {
                                anchorSetY = 1;
                            } else if (szY > 1) {
                                cameraTargetY = playerUnit.posY - szY;
                                anchorSetY = 1;
                            }
                            break;

                        default:
                            break;
                    }
                }

                // anchorSetX or anchorSetY set to 1 means an anchor mode already chose that axis, so the
                // default rules below are skipped.
                if (cameraOverrideX != 0) {
                    cameraTargetX = cameraOverrideX;
                    cameraOverrideX = 0;
                } else if (anchorSetX == 0) {
                    // The priority is: midpoint with a focus actor in range (within 240, or 480
                    // for the boss), then centering for the listed actions, then a lead in the
                    // facing direction. For example, posX 1000 facing left gives 640, which puts
                    // the player 360 into the view with more room ahead on the left; facing right
                    // gives 880.
                    cameraTargetX = Actor.focusActor != null && (Math.abs(Actor.focusActor.posX - playerUnit.posX) < 240 || Actor.focusActor == Actor.releasedRope && Math.abs(Actor.focusActor.posX - playerUnit.posX) < 480)
                            ? (Actor.focusActor.posX + playerUnit.posX) / 2 - 240
                            : playerUnit == currentActor && (playerUnit.action == 51 || playerUnit.action == 52 || playerUnit.action == 79 || playerUnit.action == 127 || playerUnit.action == 126
                            || playerUnit.action == 103 || playerUnit.action == 106 || playerUnit.action == 107 || playerUnit.action == 66 || playerUnit.action == 67 || playerUnit.action == 68
                            || playerUnit.action == 36 || playerUnit.action == 82 || playerUnit.action == 95 || playerUnit.action == 62
                            || (playerUnit.action == 43 || playerUnit.action == 44 || playerUnit.action == 46) && playerUnit.partner != null && playerUnit.partner.kind == 17) ? playerUnit.posX - 240
                            : playerUnit.facingLeft ? playerUnit.posX - 360 : playerUnit.posX - 120;
                }

                if (cameraOverrideY != 0) {
                    cameraTargetY = cameraOverrideY;
                    cameraOverrideY = 0;
                } else if (anchorSetY == 0) {
                    // These offsets apply only when unarmed and not snapping; an action with no
                    // match leaves cameraTargetY unchanged. Armed or snapping always uses posY - 170.
                    if (!Actor.onGround && (flags & cameraSnapMask) == 0) {
                        if (playerUnit.action == 210 || playerUnit.action == 209) {
                            cameraTargetY = playerUnit.posY + 128;
                        } else if (playerUnit.action == 33 || playerUnit.action == 34) {
                            cameraTargetY = playerUnit.posY - 128;
                        } else if (playerUnit.action == 103 || playerUnit.action == 106 || playerUnit.action == 107 || playerUnit.action == 49 || playerUnit.action == 50
                                || playerUnit.action == 51 || playerUnit.action == 52 || playerUnit.action == 53 || playerUnit.action == 79 || playerUnit.action == 80
                                || playerUnit.action == 95 || playerUnit.action == 62 || playerUnit.action == 43 && playerUnit.partner != null && playerUnit.partner.kind == 17
                                || Actor.headActor != null && Actor.headActor.kind == 4 && Actor.headActor.action == 58) {
                            cameraTargetY = playerUnit.posY - 128;
                        } else if (playerUnit.action == 56 || playerUnit.action == 58 || playerUnit.action == 57) {
                            cameraTargetY = playerUnit.posY - 170;
                        } else if (playerUnit.action == 208) {
                            cameraTargetY = playerUnit.posY - 192;
                        }
                    } else {
                        cameraTargetY = playerUnit.posY - 170;
                    }
                    // Keeps attackBounds at least 60 inside the 256-high view. For example,
                    // cameraTargetY 500 with attackBounds[1] 530 (below 560) moves cameraTargetY to 470.
                    if (playerUnit.attackBounds[1] < cameraTargetY + 0x3C) {
                        cameraTargetY = playerUnit.attackBounds[1] - 60;
                    } else if (playerUnit.attackBounds[3] > cameraTargetY + 256 - 60) {
                        cameraTargetY = playerUnit.attackBounds[3] + 60 - 256;
                    }
                }
                // keep the camera inside the region's bounds
                if (cameraAnchor != null && cameraAnchor.bounds != null && cameraAnchor.rangeLeft == 1) {
                    int left = cameraAnchor.bounds[0];
                    int top = cameraAnchor.bounds[1];
                    int right = cameraAnchor.bounds[2];
                    int bottom = cameraAnchor.bounds[3];
                    if (cameraTargetX < left) {
                        cameraTargetX = left;
                    } else if (cameraTargetX + 480 > right) {
                        cameraTargetX = right - 480;
                    }
                    if (cameraTargetY < top) {
                        cameraTargetY = top;
                    } else if (cameraTargetY + 256 > bottom) {
                        cameraTargetY = bottom - 256;
                    }
                }

                if (cameraFastPan && lastFollowFixedX != playerUnit.fixedX && ((playerUnit.fixedX >> 8) < cameraLeft || (playerUnit.fixedX >> 8) > cameraLeft + 480)) {
                    cameraFastPan = false;
                }

                // Picks the cap passed to clampStep for X; the Y cap is always 37.
                if (cameraFastPan) {
                    cameraStepCapX = 37;
                } else if (lastFollowFixedX != playerUnit.fixedX) {
                    if (cameraStepCapX < 37) {
                        ++cameraStepCapX;
                    }
                } else {
                    cameraStepCapX = 18;
                }
                lastFollowFixedX = playerUnit.fixedX;
            }

            if ((flags & cameraSnapMask) != 0) {
                // A snap jumps straight to the target and clears all four optional limits, so they
                // must be set again after any snap.
                cameraLeft = cameraTargetX;
                cameraTop = cameraTargetY;
                cameraStepX = 0;
                cameraStepY = 0;
                cameraLimitBottom = 0;
                cameraLimitRight = 0;
                cameraLimitTop = 0;
                cameraLimitLeft = 0;
            } else {
                // The camera holds still horizontally unless the player moves, cameraKeepEaseMask
                // is set, a focus actor exists, followFlag is set or cameraFastPan is on; vertical
                // easing runs in every case.
                if (playerUnit.velX == 0 && (flags & cameraKeepEaseMask) == 0 && Actor.focusActor == null && !followFlag && !cameraFastPan) {
                    cameraStepX = 0;
                } else {
                    cameraStepX = clampStep(cameraTargetX - cameraLeft, cameraStepCapX);
                }
                cameraStepY = clampStep(cameraTargetY - cameraTop, 37);
                cameraLeft += cameraStepX;
                cameraTop += cameraStepY;
            }
        }

        // With both flags set, the camera centers on the player exactly, ignoring easing and the
        // frozen state.
        if (Actor.debugEnabled && Actor.freeMoveOn) {
            cameraLeft = playerUnit.posX - 240;
            cameraTop = playerUnit.posY - 128;
        }

        // The map clamp runs even when frozen, so the camera never shows beyond the map when the
        // map is at least 480 by 256.
        if (cameraLeft < 0) {
            cameraLeft = 0;
        } else if (cameraLeft > mapWidth - 480) {
            cameraLeft = mapWidth - 480;
        }

        if (cameraTop < 0) {
            cameraTop = 0;
        } else if (cameraTop > mapHeightPixels - 256) {
            cameraTop = mapHeightPixels - 256;
        }

        // The optional limits apply only outside scripts and outside screen 21, and each limit is
        // ignored while it is 0.
        if (!isScriptRunning() && screenState != 21) {
            if (cameraLimitLeft > 0 && cameraLeft < cameraLimitLeft) {
                cameraLeft = cameraLimitLeft;
            } else if (cameraLimitRight > 0 && cameraLeft > cameraLimitRight - 480) {
                cameraLeft = cameraLimitRight - 480;
            }

            if (cameraLimitTop > 0 && cameraTop < cameraLimitTop) {
                cameraTop = cameraLimitTop;
            } else if (cameraLimitBottom > 0 && cameraTop > cameraLimitBottom - 256) {
                cameraTop = cameraLimitBottom - 256;
            }
        }

        // viewRect is written every call, including frozen frames, so readers always see the
        // clamped view.
        viewRect[0] = cameraLeft;
        viewRect[1] = cameraTop;
        viewRect[2] = cameraLeft + 480;
        viewRect[3] = cameraTop + 256;
    }

    // half the distance, limited to [-limit, limit]
    private static int clampStep(int delta, int limit) {
        int step;
        // Integer division truncates toward zero, so deltas of -1 to 1 give a step of 0 and the
        // camera may settle one unit short. A delta of 75 with limit 37 steps 37; a delta of 20
        // steps 10.
        if ((step = delta / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    /**
     * Expects a non-null unit, and in mode 1 non-null bounds. Mode 1 turns the region into cell
     * coordinates and writes two-cell-thick walls of tile 20 just inside and outside each edge,
     * saving every old tile so clearAnchor can restore them. Calling it again before clearAnchor
     * stacks more saved tiles, which are still undone in reverse order.
     */
    public static void setCameraAnchor(Actor unit) {
        cameraAnchor = unit;
        if (cameraAnchor.rangeLeft == 1) {
            // Dividing by 30 turns world bounds into cell coordinates; for example, bounds[0] 300
            // gives column 10, so walls go at columns 9 and 10.
            int left = cameraAnchor.bounds[0] / 30;
            int top = cameraAnchor.bounds[1] / 30;
            int right = cameraAnchor.bounds[2] / 30;
            int bottom = cameraAnchor.bounds[3] / 30;
            // The side walls are skipped when either horizontal bound maps to cell 0, and the top
            // and bottom walls when either vertical bound does.
            if (left != 0 && right != 0) {
                for (int y = top; y < bottom; ++y) {
                    setTileRestorable(left, y, 20);
                    setTileRestorable(left - 1, y, 20);
                    setTileRestorable(right, y, 20);
                    setTileRestorable(right + 1, y, 20);
                }
            }

            if (top != 0 && bottom != 0) {
                for (int x = left; x < right; ++x) {
                    setTileRestorable(x, top, 20);
                    setTileRestorable(x, top - 1, 20);
                    setTileRestorable(x, bottom, 20);
                    setTileRestorable(x, bottom + 1, 20);
                }
            }
        }
    }

    /**
     * cameraAnchor must be non-null. Tiles are restored only for mode 1, matching the only mode in
     * which setCameraAnchor wrote them.
     */
    public static void clearAnchor() {
        if (cameraAnchor.rangeLeft == 1) {
            restoreTiles();
        }

        cameraAnchor = null;
    }

    // sets a tile and pushes its old value and index so it can be restored
    private static void setTileRestorable(int x, int y, int tile) {
        // Row-major index; an index at or past the end is skipped and nothing is pushed for it.
        int index = x + y * mapWidthCells;
        if (index >= tileMap.length) {
            return;
        }
        // The old value is pushed before the index, so restoreTiles pops the index first.
        savedTiles[++savedTilesTop] = tileMap[index];
        savedTiles[++savedTilesTop] = index;
        tileMap[index] = (byte) tile;
    }

    /**
     * Pops pairs in reverse order, so a cell written twice ends with its oldest value; savedTilesTop is
     * left at 0.
     */
    private static void restoreTiles() {
        while (savedTilesTop > 0) {
            int index = savedTiles[savedTilesTop--];
            tileMap[index] = (byte) savedTiles[savedTilesTop--];
        }
    }

    /**
     * Runs the confirmation dialog. It redraws when asked to, then acts on a popup answer or the
     * back key mask.
     */
    private static void updateConfirmPopup() {
        if (isKeyPressed(16388) || isKeyPressed(33024)) {
            needsRedraw = true;
        }

        // The message is chosen by screenState first, then by popupId; with no match an empty
        // string is drawn.
        if (needsRedraw) {
            drawBackground(1);
            moveGridCursor(menuItems[5].length);
            drawMenuFrame(5, 240, 180);
            screenGraphics.setClip(0, 0, 320, 480);
            String msg = "";
            if (screenState == 4) {
                msg = getPageString(0, 114);
            } else if (screenState == STATE_RESULTS) {
                msg = getPageString(0, 102);
            } else if (popupId == 8) {
                msg = getPageString(0, 14);
            } else if (popupId == 12) {
                msg = getPageString(0, 27);
            } else if (popupId == 0) {
                msg = getPageString(0, 98);
            } else if (popupId == 84) {
                msg = getPageString(0, 73);
            }

            // The font mode is saved and restored so that the dialog's mode 1 does not leak into
            // later drawing.
            int savedPalette = font.palette;
            font.palette = 1;
            font.drawText(screenGraphics, msg, 240, 129, 3);
            font.palette = savedPalette;
            needsRedraw = false;
        }

        // Acts once the popup holds an answer, from a tap or from a select key on the highlighted
        // row. Choice 0 runs the action for popupId; any other choice backs out.
        if (appState.hasAnswer()) {
            needsRedraw = true;
            cursorIndex = AppState.nextChoice;
            if (cursorIndex == 0) {
                clearKeyState();
                // popupId 8 writes the save with screenState 11 and then calls
                // stopSound.
                if (popupId == 8) {
                    popupOpen = false;
                    cursorIndex = 0;
                    screenState = 11;
                    syncSaveRecord(true);
                    stopSound();
                } else if (popupId != 11) {
                    if (popupId == 12) {
                        popupOpen = false;
                        cursorIndex = 0;
                        enterStage(false);
                    } else if (popupId == 0) {
                        popupOpen = false;
                        cursorIndex = 0;
                        menuTopRow = 0;
                        playSound(10);
                        setScreen(35);
                        screenFrames = 0;
                    } else if (popupId == 84) {
                        if ((flagsB & 16) != 0) {
                            flagsB = 16;
                        } else {
                            flagsB = 0;
                        }

                        currentLevel = 0;
                        difficultyMode = 0;
                        writeByte(saveData, 8, difficultyMode);
                        unlockedLevelCounts[0] = 0;
                        unlockedLevelCounts[1] = 0;
                        unlockedLevelCounts[2] = 0;
                        writeByte(saveData, 15, unlockedLevelCounts[0]);
                        writeByte(saveData, 16, unlockedLevelCounts[1]);
                        writeByte(saveData, 17, unlockedLevelCounts[2]);
                        writeByte(saveData, 9, 0);
                        healthCap = 60;
                        savedHealthCap = healthCap;
                        savedAgility = 44;
                        agility = savedAgility;
                        coins = 0;
                        writeShort(saveData, 33, (short) coins);
                        writeShort(saveData, 49, (short) coins);
                        writeShort(saveData, 31, agility);
                        writeShort(saveData, 45, healthCap);
                        syncSaveRecord(true);
                        clearScores();
                        resetGuild();
                        needsRedraw = true;
                        popupOpen = false;
                        cursorIndex = 0;
                        clearKeyState();
                        playSound(10);
                        setScreen(302);
                    } else if (screenState != 4) {
                        if (screenState == STATE_RESULTS) {
                            popupOpen = false;
                            clearKeyState();
                            setScreen(4);
                        }
                    } else {
                        playSound(10);
                        popupOpen = false;
                        // The chance is 100 times sumAssignedRank divided by (5 times layout entry
                        // 0 plus entry 3), plus twice bonusCoinsSpent. For example, rank sum 6 with
                        // entries 2 and 4 gives 42, and 3 assigned adds 6, so a roll below 48 sets
                        // missionSucceeded.
                        if (randomRange(0, 100) < 100 * sumAssignedRank() / (5 * Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4] + Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4 + 3]) + bonusCoinsSpent * 2) {
                            missionSucceeded = true;
                        } else {
                            missionSucceeded = false;
                        }

                        // The slot's layout entry 1 acts directly as the percent chance for
                        // rewardFlags 17.
                        if (randomRange(0, 100) < Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4 + 1]) {
                            rewardFlags = 17;
                        } else {
                            rewardFlags = 0;
                        }

                        guildState = 7;
                        // Coins are reduced by bonusCoinsSpent and saved at offset 33.
                        coins -= bonusCoinsSpent;
                        writeShort(saveData, 33, (short) coins);
                        clearKeyState();
                    }
                }
            } else {
                popupOpen = false;
                // Backing out leaves cursorIndex 1 on screen 14 and 0 elsewhere; the later
                // checks may override this.
                cursorIndex = screenState == 14 ? 1 : 0;
                playSound(8);
                if (screenState == 4) {
                    guildState = 4;
                    bonusCoinsSpent = 0;
                } else if (screenState == STATE_RESULTS) {
                    setScreen(STATE_LEVEL_INTRO);
                } else if (previousScreen == STATE_RESULTS) {
                    setScreen(STATE_RESULTS);
                }

                // On screen 14 the selection is 1 only when the URL-SUPPORT property exists and is
                // not "0".
                if (screenState == 14) {
                    String urlSupport;
                    if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) != null && !urlSupport.equals("0")) {
                        cursorIndex = 1;
                    } else {
                        cursorIndex = 0;
                    }
                }

                // For menus 0, 3, 6 and 7 the selection starts at 2 when the first item id is 101,
                // otherwise at 1.
                if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                    if (menuItems[currentMenu][0] == 101) {
                        cursorIndex = 2;
                    } else {
                        cursorIndex = 1;
                    }
                }

                clearKeyState();
            }

            // Clearing popupId means the same answer is never handled twice.
            popupId = -1;
        }

        // This key mask backs out like a decline, but never switches to screen 9 or 15.
        if (isKeyPressed(262144)) {
            playSound(8);
            needsRedraw = true;
            popupId = -1;
            popupOpen = false;
            cursorIndex = 0;
            if (screenState == 4) {
                guildState = 4;
                bonusCoinsSpent = 0;
            }

            if (screenState == 14) {
                String urlSupport;
                if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) != null && !urlSupport.equals("0")) {
                    cursorIndex = 1;
                } else {
                    cursorIndex = 0;
                }
            }

            if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                if (menuItems[currentMenu][0] == 101) {
                    cursorIndex = 2;
                } else {
                    cursorIndex = 1;
                }
            }

            clearKeyState();
        }
    }

    /**
     * Loading screen. Frame 1 allocates the 33-slot sprite table and loads the menu, frame 2 loads
     * page 0 strings, and from frame 4 it moves to screen 26 once 3000 ms have passed since
     * startTime.
     */
    private static void drawLoading() throws Exception {
        screenGraphics.setClip(0, 0, 320, 480);
        cursorIndex = 0;
        if (dirty) {
            // Backdating startTime by 2000 ms leaves roughly one second of the 3000 ms wait.
            startTime = System.currentTimeMillis() - 2000L;
            setScreen(1);
        }

        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 480, 320);
        splashSprite.drawFrame(screenGraphics, 0, 240, 170, 0, 0, 0);
        activeGraphics = screenGraphics;
        if (screenFrames == 1) {
            sprites = new Sprite[33];
            loadFont();
        } else if (screenFrames == 2) {
            loadPageData(0);
        } else if (screenFrames != 3 && screenFrames >= 4 && !dirty && System.currentTimeMillis() - startTime > 3000L) {
            setScreen(26);
        }

        System.gc();
    }

    /**
     * Three timed pages. Frames 1 to 15 show the splash and string 62, frames 16 to 23 show string
     * 64, and frames 24 to 31 show string 65; after that it sets the intro flags and goes to
     * screen 32 with the frame reset to 0.
     */
    private static void drawStartupPages() {
        screenGraphics.setClip(0, 0, 320, 480);
        screenGraphics.setColor(0);
        font.setPalette(3);
        // Each page clears the screen and restarts the 3000 ms timer on its first frame.
        if (screenFrames == 1 || screenFrames == 16 || screenFrames == 24) {
            screenGraphics.setColor(0);
            fillMirroredRect(screenGraphics, 0, 0, 480, 320);
            startTime = System.currentTimeMillis();
        }

        if (dirty) {
            needsRedraw = true;
        }

        if (screenFrames < 16) {
            if (screenFrames == 1) {
                try {
                    // The splash is loaded only when absent, and load errors are ignored.
                    if (splashSprite == null) {
                        loadPack("/5");
                        splashSprite = loadSprite(30);
                        splashSprite.buildCache(0, 0, -1, -1);
                        splashSprite.setImage(null, 0, 0);
                        releasePack();
                    }
                } catch (Exception ex) {
                    ex.toString();
                }

                splashSprite.drawFrame(screenGraphics, 1, 240, 150, 0, 0, 0);
                font.drawText(screenGraphics, getPageString(0, 62), 240, 263, 3);
                initSound();
            }

            // Frame 2 loads sprites 26 and 32 and builds the sprite set; sprite 32 is kept when
            // already loaded.
            if (screenFrames == 2) {
                try {
                    ensureSoundLoaded(10);
                    loadPack("/6");
                    sprites[26] = loadSprite(26);
                    sprites[26].markDirty(3);
                    releasePack();
                    loadPack("/5");
                    if (sprites[32] == null) {
                        sprites[32] = loadSprite(32);
                        sprites[32].buildCache(0, 0, -1, -1);
                        sprites[32].setReady(true);
                    }

                    releasePack();
                    Sprite.setFlags(3, 10);
                    createSprites();
                } catch (Exception ex) {
                    ex.toString();
                }
            }

            // Stepping screenFrames back holds the page on its last frame number until 3000 ms have
            // passed since the page began; the same rule applies at frames 23 and 31.
            if (screenFrames == 15 && System.currentTimeMillis() - startTime < 3000L) {
                --screenFrames;
                return;
            }
        } else if (screenFrames < 24) {
            font.drawText(screenGraphics, getPageString(0, 64), 240, 160, 3);
            // The splash reference is dropped after the first page, so a later run of frame 1
            // loads it again.
            splashSprite = null;
            if (screenFrames == 23 && System.currentTimeMillis() - startTime < 3000L) {
                --screenFrames;
                return;
            }
        } else if (screenFrames < 32) {
            font.drawText(screenGraphics, getPageString(0, 65), 240, 160, 3);
            if (screenFrames == 31 && System.currentTimeMillis() - startTime < 3000L) {
                --screenFrames;
                return;
            }
        } else {
            splashSprite = null;
            audioActive = true;
            soundEffectsEnabled = true;
            musicEnabled = true;
            setScreen(STATE_STARTUP_LOAD);
            screenFrames = 0;
        }
    }

    /**
     * Loads sprite 1 from resource "/4" as overlaySprite; on any error overlaySprite keeps its previous
     * value.
     */
    private static void loadLogo() {
        try {
            loadPack("/4");
            overlaySprite = loadSprite(1);
            overlaySprite.buildCache(0, 0, -1, -1);
            overlaySprite.setImage(null, 0, 0);
            releasePack();
        } catch (Exception ex) {
            ex.toString();
        }
    }

    private static void drawTitle() {
        if (dirty) {
            needsRedraw = true;
        }

        // A full redraw clips to the whole area once; other frames clip to a 50-wide strip so only
        // that region repaints.
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 320, 480);
            needsRedraw = false;
        } else {
            screenGraphics.setClip(70, 0, 50, 480);
        }

        try {
            // The title sprite is loaded lazily on first use and kept afterward.
            if (titleSprite == null) {
                loadPack("/4");
                titleSprite = loadSprite(2);
                releasePack();
            }
        } catch (Exception ex) {
            ex.toString();
        }

        titleSprite.drawFrame(screenGraphics, 0, 240, 177, 0, 0, 0);
        font.setPalette(3);
        font.drawString(screenGraphics, getPageString(0, 57), 240, 312, 33);
        // blinking prompt
        if (screenFrames % 10 > 5) {
            // Shown when the remainder is 6 to 9, which is 4 frames out of every 10.
            font.drawString(screenGraphics, getPageString(0, 9), 240, 200, 17);
        }

        // Leaving the title drops backImage and opens screen 2 with the same default-selection
        // rule used in handleMenuKeys.
        if (isKeyPressed(65568)) {
            playSound(10);
            if (backImage != null) {
                backImage = null;
            }

            setScreen(2);
            if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                if (menuItems[currentMenu][0] == 101) {
                    cursorIndex = 2;
                } else {
                    cursorIndex = 1;
                }
            }
        }
    }

    /**
     * Handles the message screens 30, 301 and 302. String 73 is the default, 99 is used for 301
     * and 100 for 302; screen 30 also draws the confirmation dialog.
     */
    private static void updateProgressNotice() {
        int strId;
        if (isKeyPressed(16388) || isKeyPressed(33024)) {
            needsRedraw = true;
        }

        if (needsRedraw) {
            drawBackground(-1);
            screenGraphics.setClip(0, 0, 320, 480);
            strId = 73;
            if (screenState == 301) {
                strId = 99;
            } else if (screenState == 302) {
                strId = 100;
            }

            font.setPalette(3);
            font.drawText(screenGraphics, getPageString(0, strId), 240, 160, 3);
            if (screenState == 30) {
                popupOpen = true;
                drawBackground(1);
                moveGridCursor(menuItems[5].length);
                drawMenuFrame(5, 240, 180);
                font.setPalette(3);
                font.drawText(screenGraphics, getPageString(0, strId), 240, 129, 3);
            } else if (screenState == 302) {
                getPageString(0, 15);
            } else {
                getPageString(0, 18);
            }

            needsRedraw = false;
        }

        // Back: 301 returns to menu 8 and 302 rebuilds menu 8; any other screen goes to menu 9 and
        // clears popupOpen.
        if (isKeyPressed(262144)) {
            if (screenState == 301) {
                setScreen(2);
                currentMenu = 8;
                clearKeyState();
                playSound(8);
            } else if (screenState != 302) {
                setScreen(2);
                cursorIndex = 0;
                currentMenu = 9;
                playSound(8);
                popupOpen = false;
            } else if (screenState == 302) {
                setScreen(2);
                currentMenu = 8;
                // Bit 128 of save byte 15 decides whether item 103 is present in menu 8, inserted
                // at position 2.
                if ((readByte(saveData, 15) & 128) == 0) {
                    removeMenuItem(103, 8);
                } else {
                    insertMenuItem(103, 8, 2);
                }

                clearKeyState();
                playSound(10);
            }
        } else if (isKeyPressed(131072) && screenState == 302) {
            setScreen(2);
            currentMenu = 8;
            if ((readByte(saveData, 15) & 128) == 0) {
                removeMenuItem(103, 8);
            } else {
                insertMenuItem(103, 8, 2);
            }

            clearKeyState();
            playSound(10);
        } else if (isKeyPressed(196640) && screenState == 30) {
            if (cursorIndex == 0) {
                playSound(10);
                setScreen(2);
                popupOpen = false;
                if ((flagsB & 16) != 0) {
                    flagsB = 16;
                } else {
                    flagsB = 0;
                }

                currentLevel = 0;
                unlockedLevelCounts[0] = 0;
                unlockedLevelCounts[1] = 0;
                unlockedLevelCounts[2] = 0;
                writeByte(saveData, 15, 0);
                if ((readByte(saveData, 16) & 128) == 128) {
                    writeByte(saveData, 16, 128);
                } else {
                    writeByte(saveData, 16, 0);
                }

                writeByte(saveData, 17, 0);
                syncSaveRecord(true);
                setScreen(STATE_LEVEL_INTRO);
                cursorIndex = 1;
                currentMenu = 1;
                difficultyMode = readByte(saveData, 8);
            } else {
                playSound(8);
                // Any other selection returns to menu 2. Screens 301 and 302 go to menu 8 without
                // clearing popupOpen.
                if (screenState != 301 && screenState != 302) {
                    popupOpen = false;
                    setScreen(2);
                    if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                        if (menuItems[currentMenu][0] == 101) {
                            cursorIndex = 2;
                        } else {
                            cursorIndex = 1;
                        }
                    }
                } else {
                    setScreen(2);
                    currentMenu = 8;
                    clearKeyState();
                }
            }
        }
    }

    /**
     * Starts the stage with letterboxTarget at 0 and letterboxHeight at 210, passing true to enterStage
     * where updateConfirmPopup passes false.
     */
    private static void restartFromCheckpoint() {
        letterboxHeight = 210;
        letterboxTarget = 0;
        popupOpen = false;
        enterStage(true);
    }
/*
 * Runs a mission-planning screen as a set of sub-states kept in guildState. The player reads a
 * region's text, picks one of eight missions, fills five slots from a roster of five assassins and
 * spends bonus points. A progress bar then resolves the mission: it spends the assigned assassins,
 * adds experience on success and writes the results into saveData. updateGuildScreen is called once
 * per frame; it draws the current sub-state only when needsRedraw is set and then always calls
 * handleGuildInput, which changes guildState, the cursors and needsRedraw. initGuildScreen must run
 * first, because it allocates the rank and slot arrays that every other method reads.
 */
/**
 * Every member shown is static, so the menu state exists once and is shared by all methods without
 * an instance.
 */
    /**
     * Rank per roster entry: 0 means no experience and not unlocked, 1 to 5 come from THRESHOLDS,
     * and a negative value appears only while drawAssignmentScreen is drawing, to mark an entry as
     * placed in a slot.
     */
    /**
     * Experience per roster entry; recalculateRanks clamps it to THRESHOLDS[4] and derives ranks
     * from it.
     */
    /**
     * Five mission slots, each holding a roster index from 0 to 4, or -1 when empty;
     * resetAssignments empties them all.
     */
    /**
     * Percentage through the current rank for each entry, filled by recalculateRanks through
     * getRankProgress.
     */
    /**
     * A value of 0 means the entry has been spent on a mission; it mirrors saveData bytes 95 to 99
     * and is read from there only once.
     */
    /**
     * Index of the first wrapped line shown in the region text; it moves in pages of four lines.
     */
    /**
     * Last of the three mission rows shown in the list; with the default of 2, rows 0 to 2 are
     * visible.
     */
    /**
     * Mission index from 0 to 7; it selects four entries in LEVEL_LAYOUTS[region], starting at
     * missionIndex * 4.
     */
    /**
     * Roster entry under the cursor in state 5, or -1 when no roster cursor is shown.
     */
    /**
     * Bit 0x01 enables the reward text on success; when 0x10 is also set, the upgrade is applied
     * and the flags drop back to 1, so it is applied only once.
     */
    /**
     * Counts 0 to 100 while the bar fills, is 101 on the single frame that settles the mission,
     * and is 102 or more afterwards.
     */
    /**
     * Bonus points spent on this attempt; each adds 2 to the success chance and is capped by
     * coins.
     */
    /**
     * Sub-state: 1 region text, 2 mission list, 4 slot choice, 5 roster choice, 8 bonus choice, 6
     * handed to updateConfirmPopup, 7 progress and result.
     */
    /**
     * Scroll distance of the selected mission's banner; it is set to 450 whenever the selection
     * moves.
     */
    /**
     * While true and screenFrames is below 20, updateGuildScreen draws only the loading bar.
     */
    public static boolean skipDelay;

    private static void handleGuildInput() {
        // Any of the handled keys marks the screen dirty, so the next updateGuildScreen redraws it
        // even when the key changes nothing.
        if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(262144) || isKeyPressed(65568) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(196640)) {
            needsRedraw = true;
        }
        switch (guildState) {
            case 1:
                if (isKeyPressed(16388)) {
                    if (regionTextLine - 4 >= 0) {
                        regionTextLine -= 4;
                        playSound(9);
                        sprites[32].drawFrame(screenGraphics, 5, 240, 156, 0, 0, 0);
                    }
                } else if (isKeyPressed(33024) && regionTextLine + 4 < regionTextLines) {
                    regionTextLine += 4;
                    playSound(9);
                    sprites[32].drawFrame(screenGraphics, 7, 240, 272, 0, 0, 0);
                }
                // Region is kept within 0 to 2, and its text starts again from the top.
                if (isKeyPressed(8256)) {
                    if (guildRegion < 2) {
                        regionTextLine = 0;
                        guildRegion++;
                        playSound(9);
                        return;
                    }
                } else if (isKeyPressed(4112)) {
                    if (guildRegion > 0) {
                        regionTextLine = 0;
                        guildRegion--;
                        playSound(9);
                        return;
                    }
                } else if (isKeyPressed(262144)) {
                    regionTextLine = 0;
                    // Except after screen 15, leaves through screen 2. The 200 ms pause is skipped
                    // when skipDelay is set, and in that case playSound(0) runs after the
                    // switch instead.
                    if (previousScreen != STATE_RESULTS) {
                        if (!skipDelay) {
                            playSound(8);
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e) {}
                        }
                        setScreen(2);
                        if (skipDelay) {
                            playSound(0);
                        }
                        // Checked again because setScreen may leave a different screen in place.
                        // Only menus 0, 3, 6 and 7 pick a cursorIndex, from the first entry of
                        // their menuItems row.
                        if (screenState == 2) {
                            if ((currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                                if (menuItems[currentMenu][0] == 101) {
                                    cursorIndex = 2;
                                } else {
                                    cursorIndex = 1;
                                }
                            }
                        }
                        return;
                    }
                    setScreen(STATE_LEVEL_INTRO);
                    return;
                } else if (isKeyPressed(65568) || isKeyPressed(131072)) {
                    playSound(10);
                    regionTextLine = 0;
                    guildState = 2;
                    return;
                }
                break;
            case 2:
                if (isKeyPressed(262144)) {
                    playSound(8);
                    // Going back resets the list window to rows 0 to 2 and the selection to the
                    // first mission.
                    missionListEnd = 2;
                    missionIndex = 0;
                    guildState = 1;
                    return;
                }
                if (isKeyPressed(16388)) {
                    missionTitleScroll = 450;
                    if (missionIndex > 0) {
                        playSound(9);
                        sprites[32].drawFrame(screenGraphics, 5, 240, 159, 0, 0, 0);
                        missionIndex--;
                    }
                    // Shifts the window up once the selection is three rows below its end. For
                    // example, with missionListEnd 5 and the selection moving from 3 to 2, the gap
                    // is 3, so rows 2 to 4 become visible.
                    if (missionListEnd - missionIndex >= 3) {
                        missionListEnd--;
                        return;
                    }
                } else if (isKeyPressed(33024)) {
                    if (missionIndex < 7) {
                        sprites[32].drawFrame(screenGraphics, 7, 240, 323, 0, 0, 0);
                        missionIndex++;
                        playSound(9);
                        missionTitleScroll = 450;
                        // From the fourth mission on, every step down also moves the window down,
                        // until row 7 is the last row shown.
                        if (missionIndex >= 3 && missionListEnd < 7) {
                            missionListEnd++;
                            return;
                        }
                    }
                } else if (isKeyPressed(65568) || isKeyPressed(262144)) {
                    // Entering slot choice clears every slot, so each mission attempt starts with
                    // no assassins assigned.
                    playSound(10);
                    guildState = 4;
                    resetAssignments();
                    return;
                }
                break;
            case 4:
                if (isKeyPressed(262144)) {
                    guildState = 2;
                    playSound(8);
                    return;
                }
                if (isKeyPressed(8256)) {
                    // slotCursor stays within the five slots, 0 to 4.
                    if (slotCursor < 4) {
                        slotCursor++;
                        playSound(9);
                        return;
                    }
                } else if (isKeyPressed(4112)) {
                    if (slotCursor > 0) {
                        slotCursor--;
                        playSound(9);
                        return;
                    }
                } else if (isKeyPressed(65568)) {
                    int i;
                    // Finds the first roster entry whose rank is not 0. If every rank is 0, the
                    // roster cannot be opened and the state stays 4.
                    for (i = 0; i < 5 && unitRanks[i] == 0; i++) {
                    }
                    if (i < 5) {
                        rosterCursor = i;
                        playSound(10);
                        guildState = 5;
                        return;
                    }
                } else if (isKeyPressed(131072)) {
                    // Moving on to the bonus state needs at least one filled slot; with none, the
                    // key does nothing.
                    hasAssignment = false;
                    for (int i = 0; i < 5; i++) {
                        if (assignedSlots[i] != -1) {
                            hasAssignment = true;
                        }
                    }
                    if (hasAssignment) {
                        playSound(10);
                        cursorIndex = 1;
                        bonusCoinsSpent = 0;
                        guildState = 8;
                        return;
                    } else {
                        return;
                    }
                }
                break;
            case 5:
                if (isKeyPressed(262144)) {
                    playSound(8);
                    guildState = 4;
                    rosterCursor = -1;
                    return;
                }
                if (isKeyPressed(8256)) {
                    int i;
                    // Skips entries with rank 0 to the right; if none are left, the cursor does
                    // not move.
                    for (i = rosterCursor + 1; i < 5 && unitRanks[i] == 0; i++) {
                    }
                    if (i < 5) {
                        if (i != rosterCursor) {
                            playSound(9);
                        }
                        rosterCursor = i;
                        return;
                    }
                } else if (isKeyPressed(4112)) {
                    int i;
                    // Same skip, searching to the left.
                    for (i = rosterCursor - 1; i >= 0 && unitRanks[i] == 0; i--) {
                    }
                    if (i >= 0) {
                        if (i != rosterCursor) {
                            playSound(9);
                        }
                        rosterCursor = i;
                        return;
                    }
                } else if (isKeyPressed(65568)) {
                    playSound(10);
                    // An entry fills the current slot only if no slot already holds it, it is
                    // unlocked (flag 1) and it has not been spent. Otherwise the choice is
                    // dropped, but the screen still returns to slot choice.
                    if (indexOf(assignedSlots, rosterCursor) == -1 && guildValid[rosterCursor] == 1 && unitAvailable[rosterCursor] != 0) {
                        assignedSlots[slotCursor] = (short) rosterCursor;
                    }
                    guildState = 4;
                    rosterCursor = -1;
                    return;
                } else if (isKeyPressed(131072)) {
                    hasAssignment = false;
                    for (int i = 0; i < 5; i++) {
                        if (assignedSlots[i] != -1) {
                            hasAssignment = true;
                        }
                    }
                    if (hasAssignment) {
                        cursorIndex = 1;
                        bonusCoinsSpent = 0;
                        guildState = 8;
                        return;
                    } else {
                        return;
                    }
                }
                break;
            case 7:
                // Input is ignored until the bar has filled. After that, it clears the mission
                // result state and returns to the region text.
                if (missionProgress >= 100 && (isKeyPressed(65568) || isKeyPressed(131072) || isKeyPressed(262144))) {
                    playSound(10);
                    guildState = 1;
                    missionProgress = 0;
                    resetAssignments();
                    bonusCoinsSpent = 0;
                    for (int i = 0; i < 5; i++) {
                        assignedSlots[i] = -1;
                    }
                }
                break;
            case 8:
                // With at least one slot filled, sets popupOpen and moves to state 6, where
                // updateGuildScreen stops drawing and only updateMissionConfirm runs.
                if (isKeyPressed(131072)) {
                    hasAssignment = false;
                    for (int i = 0; i < 5; i++) {
                        if (assignedSlots[i] != -1) {
                            hasAssignment = true;
                        }
                    }
                    if (hasAssignment) {
                        playSound(10);
                        popupOpen = true;
                        cursorIndex = 1;
                        guildState = 6;
                        return;
                    }
                    return;
                } else if (isKeyHeld(8256)) {
                    // Allows another bonus point only while the uncapped chance is still below 100
                    // and points remain. For example, assigned ranks 3 and 2 give a sum of 4 + 3 =
                    // 7; with layout entries 2 and 4 the divisor is 14, so 700 / 14 = 50, and 3
                    // points used gives 56.
                    if (100 * sumAssignedRank() / (5 * Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4] + Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4 + 3]) + bonusCoinsSpent * 2 < 100 && bonusCoinsSpent < coins) {
                        playSound(9);
                        bonusCoinsSpent++;
                    }
                    needsRedraw = true;
                    return;
                } else if (isKeyHeld(4112)) {
                    // Bonus points never go below zero.
                    if (bonusCoinsSpent > 0) {
                        playSound(9);
                        bonusCoinsSpent--;
                    }
                    needsRedraw = true;
                    return;
                } else if (isKeyPressed(262144)) {
                    // Leaving the bonus state also refunds every bonus point spent.
                    playSound(8);
                    guildState = 4;
                    rosterCursor = -1;
                    bonusCoinsSpent = 0;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private static void updateMissionConfirm() {
        if (popupOpen) {
            updateConfirmPopup();
        }
    }

    /**
     * Returns how far, in percent, an entry is through its current rank, using the gap between the
     * current and next THRESHOLDS. Rank 5 always gives 100 and rank 0 gives 0.
     */
    private static int getRankProgress(int index) {
        if (unitRanks[index] == 0) {
            return 0;
        }
        int level = unitRanks[index] - 1;
        // Integer arithmetic. For example, with thresholds 100 and 300 and experience 250, the
        // result is 100 * 150 / 200 = 75.
        return level == 4 ? 100 : 100 * (unitExperience[index] - Tables.THRESHOLDS[level]) / (Tables.THRESHOLDS[level + 1] - Tables.THRESHOLDS[level]);
    }

    /**
     * Draws the progress bar while missionProgress climbs, then the result, and settles the
     * mission once on the frame where missionProgress is 101.
     */
    private static void drawProgressScreen() {
        screenGraphics.setClip(0, 0, 320, 480);
        backgroundSheet.drawFrame(screenGraphics, 1 + guildRegion, 240, 0, 0, 0, 0, 0);
        font.setPalette(3);
        font.drawString(screenGraphics, getPageString(0, 113), 220, 9, 17);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 3, 80, 110, 33);
        font.drawString(screenGraphics, getPageString(0, 103), 58, 96, 3);
        for (int i = 0; i < 5; i++) {
            iconSheet.drawFrame(screenGraphics, 4, iconSheet.getFrameWidth(4) * i + 3, 113, 0, 0, 0, 0);
        }
        // The first layout entry of the mission gives how many of the five icon frames are drawn
        // over their empty backgrounds.
        for (int i = 0; i < Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4]; i++) {
            iconSheet.drawFrame(screenGraphics, 3, iconSheet.getFrameWidth(3) * i + 3, 113, 0, 0, 0, 0);
        }
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 358, 80, 120, 33);
        screenGraphics.setColor(10000536);
        fillMirroredRect(screenGraphics, 358, 113, 120, 33);
        font.drawString(screenGraphics, getPageString(0, 104), 418, 96, 3);
        font.drawString(screenGraphics, new StringBuffer().append(Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4 + 2]).append(getPageString(0, 105)).toString(), 418, 129, 3);
        font.setPalette(0);
        if (missionProgress <= 100) {
            font.drawString(screenGraphics, new StringBuffer().append(getPageString(0, 115)).append(" ").append(missionProgress).append("%").toString(), 240, 152, 3);
            // Maps progress 0 to 100 onto animation steps 0 to 5, because the divisor is 101; for
            // example, 50 * 6 / 101 = 2.
            iconSheet.drawFrame(screenGraphics, iconSheet.getAnimationFrame(0, missionProgress * 6 / 101), 240, 164, 0, 0, 0);
            missionProgress++;
            // Keeps requesting redraws, so the bar advances one percent per frame without any
            // input.
            needsRedraw = true;
        } else {
            if (missionSucceeded) {
                iconSheet.drawFrame(screenGraphics, 6, 240, 164, 0, 0, 0);
                font.drawString(screenGraphics, getPageString(0, 116), 240, 152, 3);
                if ((rewardFlags & 1) == 1) {
                    if ((rewardFlags & 0x10) == 16) {
                        // Adds 20 to the level and 14 to the bonus while the level is below 100;
                        // the stored values are then written as shorts at saveData offsets 45 and
                        // 47.
                        if (healthCap < 100) {
                            healthCap += 20;
                            agility += 14;
                        } else {
                            healthCap = 100;
                        }
                        savedHealthCap = healthCap;
                        writeShort(saveData, 45, healthCap);
                        writeShort(saveData, 47, agility);
                        rewardFlags = 1;
                    }
                    font.drawText(screenGraphics, getPageString(0, 45), 240, 266, 3);
                    // Shows 2 once the upgrade level has reached 100, and 1 before that.
                    font.drawString(screenGraphics, new StringBuffer().append(getPageString(0, 10)).append(": ").append(healthCap == 100 ? 2 : 1).toString(), 240, 308, 3);
                }
            } else {
                iconSheet.drawFrame(screenGraphics, 5, 240, 164, 0, 0, 0);
                font.drawString(screenGraphics, getPageString(0, 58), 240, 152, 3);
            }
            // Runs once when the progress bar has finished: spend the assassins and hand out experience
            if (missionProgress == 101) {
                // Marks every slotted entry as spent, both in memory and at saveData offset 95
                // plus its roster index, whether the mission succeeded or failed.
                for (int i = 0; i < 5; i++) {
                    if (assignedSlots[i] > -1) {
                        unitAvailable[assignedSlots[i]] = 0;
                        writeByte(saveData, 95 + assignedSlots[i], 0);
                    }
                }
                if (missionSucceeded) {
                    for (int i = 0; i < 5; i++) {
                        // Entries already at rank 5 gain no more experience; the others gain the
                        // mission's third layout entry.
                        if (assignedSlots[i] >= 0 && unitRanks[assignedSlots[i]] < 5) {
                            unitExperience[assignedSlots[i]] += Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4 + 2];
                        }
                    }
                    // The guild data is packed and saved before the ranks are recalculated from
                    // the new experience.
                    packGuild();
                    saveGuild();
                    recalculateRanks();
                }
                // Moves past 101, so the spending and the experience are applied exactly once per
                // mission.
                missionProgress++;
            }
            // Runs on every redraw after the bar completes, not only on the settling frame.
            syncSaveRecord(true);
            getPageString(0, 17);
        }
        int x = 104;
        for (int i = 0; i < 5; i++) {
            if (assignedSlots[i] >= 0) {
                iconSheet.drawFrame(screenGraphics, 17, x + 0, 194, 0, 0, 0);
                // Each slotted assassin's rank is shown as module 8 plus rank, in slots 60 pixels
                // apart starting at x 104.
                iconSheet.drawModule(screenGraphics, 8 + unitRanks[assignedSlots[i]], x + 15 + 0, 209, 0);
            }
            x += 60;
        }
    }

    /**
     * Draws the slot row, the roster and the success chance for states 4, 5 and 8; state 8 swaps
     * the roster for the bonus counter and fills the success bar.
     */
    private static void drawAssignmentScreen() {
        screenGraphics.setClip(0, 0, 320, 480);
        screenGraphics.setColor(13355979);
        fillMirroredRect(screenGraphics, 0, 0, 480, 320);
        backgroundSheet.drawFrame(screenGraphics, 1 + guildRegion, 240, 0, 0, 0, 0, 0);
        font.setPalette(3);
        font.drawString(screenGraphics, getPageString(0, 113), 220, 9, 17);
        screenGraphics.setClip(0, 0, 320, 480);
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 3, 80, 110, 33);
        font.drawString(screenGraphics, getPageString(0, 138), 58, 96, 3);
        for (int i = 0; i < 5; i++) {
            iconSheet.drawFrame(screenGraphics, 4, iconSheet.getFrameWidth(4) * i + 3, 113, 0, 0, 0, 0);
        }
        for (int i = 0; i < Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4]; i++) {
            iconSheet.drawFrame(screenGraphics, 3, iconSheet.getFrameWidth(3) * i + 3, 113, 0, 0, 0, 0);
        }
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 358, 80, 120, 33);
        screenGraphics.setColor(10000536);
        fillMirroredRect(screenGraphics, 358, 113, 120, 33);
        font.drawString(screenGraphics, getPageString(0, 104), 418, 96, 3);
        font.drawString(screenGraphics, new StringBuffer().append(Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4 + 2]).append(getPageString(0, 105)).toString(), 418, 129, 3);
        screenGraphics.setColor(3158064);
        fillMirroredRect(screenGraphics, 54, 146, 370, 33);
        screenGraphics.setColor(10000536);
        if (guildState == 8) {
            fillMirroredRect(screenGraphics, 80, 222, 320, 10);
        }
        screenGraphics.setColor(3158064);
        if (guildState != 8) {
            fillMirroredRect(screenGraphics, 80, 222, 320, 30);
        }
        // Success chance is 100 times the sum of assigned (rank + 1), divided by 5 times the first
        // layout entry plus the fourth, with 2 added per bonus point and the result capped at 100.
        successPercent = 100 * sumAssignedRank() / (5 * Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4] + Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4 + 3]) + bonusCoinsSpent * 2;
        successPercent = successPercent > 100 ? 100 : successPercent;
        // Keeps the same value without the cap, so it can exceed 100.
        displayPercent = 100 * sumAssignedRank() / (5 * Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4] + Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4 + 3]) + bonusCoinsSpent * 2;
        font.drawString(screenGraphics, new StringBuffer().append(getPageString(0, 106)).append(": ").append(successPercent).append("%").toString(), 240, 162, 3);
        if (guildState != 8) {
            font.drawString(screenGraphics, getPageString(0, 109), 240, 237, 3);
        }
        screenGraphics.setClip(0, 0, 320, 480);
        int x = 104;
        for (int i = 0; i < 5; i++) {
            if (i == slotCursor) {
                screenGraphics.setColor(16711680);
                // The slot highlight is hidden in state 8, where the slots can no longer be
                // chosen.
                if (guildState != 8) {
                    fillMirroredRect(screenGraphics, x - 2 + 0, 179, iconSheet.getFrameWidth(16) + 4, iconSheet.getFrameHeight(16) + 4);
                }
            }
            if (assignedSlots[i] >= 0) {
                // A negative rank marks the assassin as taken in the roster below; recalculateRanks restores it
                unitRanks[assignedSlots[i]] *= -1;
                iconSheet.drawFrame(screenGraphics, 17, x + 0, 181, 0, 0, 0);
            } else {
                iconSheet.drawFrame(screenGraphics, 16, x + 0, 181, 0, 0, 0);
            }
            x += 60;
        }
        x = 104;
        if (guildState == 8) {
            sprites[17].drawFrame(screenGraphics, 94, 160, 252, 0, 0, 0);
            // Shows how many bonus points are still unspent.
            font.drawString(screenGraphics, new StringBuffer().append(coins - bonusCoinsSpent).append("").toString(), 250, 252, 3);
        } else {
            for (int i = 0; i < 5; i++) {
                if (i == rosterCursor) {
                    screenGraphics.setColor(16711680);
                    fillMirroredRect(screenGraphics, x - 2 + 0, 250, iconSheet.getFrameWidth(17) + 4, iconSheet.getFrameHeight(17) + 4);
                }
                // The spent frame is used only for entries that are unlocked and spent.
                if (unitAvailable[i] == 0 && guildValid[i] != 0) {
                    iconSheet.drawFrame(screenGraphics, 18, x + 0, 252, 0, 0, 0);
                } else {
                    iconSheet.drawFrame(screenGraphics, 17, x + 0, 252, 0, 0, 0);
                }
                // Negative ranks belong to entries that are already in a slot; they get a marker
                // module, and their rank is drawn at module 8 + |rank| further right.
                if (unitRanks[i] < 0) {
                    iconSheet.drawModule(screenGraphics, 6, x + 10, 257, 0);
                    iconSheet.drawModule(screenGraphics, 8 - unitRanks[i], x + 15 + 51, 267, 0);
                } else if (unitRanks[i] > 0) {
                    iconSheet.drawModule(screenGraphics, 8 + unitRanks[i], x + 15 + 0, 267, 0);
                } else {
                    iconSheet.drawModule(screenGraphics, 7, x + 15 - 2 + 0, 262, 0);
                }
                if (i < 4) {
                    x += 60;
                }
            }
        }
        // For an unslotted entry under the roster cursor, draws a 318-pixel experience bar and
        // either the experience needed for the next rank or the text shown at the top rank.
        if (guildState == 5) {
            if (unitRanks[rosterCursor] != 0 && indexOf(assignedSlots, rosterCursor) == -1) {
                int level = unitRanks[rosterCursor] - 1;
                int progress = level == 4 ? 100 : 100 * (unitExperience[rosterCursor] - Tables.THRESHOLDS[level]) / (Tables.THRESHOLDS[level + 1] - Tables.THRESHOLDS[level]);
                screenGraphics.setColor(16711680);
                fillMirroredRect(screenGraphics, 95, 293, 320, 8);
                screenGraphics.setColor(7895160);
                fillMirroredRect(screenGraphics, 96, 294, 318, 6);
                screenGraphics.setColor(16777215);
                fillMirroredRect(screenGraphics, 96, 294, progress * 318 / 100, 6);
                font.setPalette(3);
                if (level < 4) {
                    // The experience still needed to reach the next threshold, followed by the
                    // rank it leads to.
                    int remaining = Tables.THRESHOLDS[level + 1] - unitExperience[rosterCursor];
                    font.setPalette(2);
                    font.drawString(screenGraphics, new StringBuffer().append(remaining).append(getPageString(0, 108)).append(unitRanks[rosterCursor] + 1).toString(), 240, 301, 3);
                    font.setPalette(3);
                } else {
                    font.drawString(screenGraphics, getPageString(0, 110), 240, 301, 3);
                }
            }
        }
        screenGraphics.setColor(16777215);
        // sumAssignedRank runs recalculateRanks, which undoes the negation made in the slot loop,
        // so ranks are positive again once drawing ends.
        successPercent = 100 * sumAssignedRank() / (5 * Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4] + Tables.LEVEL_LAYOUTS[guildRegion][missionIndex * 4 + 3]) + bonusCoinsSpent * 2;
        if (successPercent > 100) {
            successPercent = 100;
        }
        if (guildState == 8) {
            // The white bar's length is the capped chance scaled to 318 pixels; for example, 56
            // percent gives 178.
            fillMirroredRect(screenGraphics, 81, 223, 318 * successPercent / 100, 8);
        }
        int i;
        for (i = 0; i < 5 && indexOf(assignedSlots, i) == -1; i++) {
        }
        if (i != 5) {
            getPageString(0, 18);
            getPageString(0, 76);
        } else {
            getPageString(0, 18);
        }
    }

    /**
     * Draws the region's title and its wrapped description, four lines from regionTextLine, with
     * arrows when more lines lie above or below.
     */
    private static void drawGuildRegion() {
        backgroundSheet.drawFrame(screenGraphics, 1 + guildRegion, 240, 0, 0, 0, 0, 0);
        font.setPalette(3);
        font.drawString(screenGraphics, getPageString(0, 111), 220, 9, 17);
        screenGraphics.setColor(3158064);
        fillMirroredRect(screenGraphics, 65, 113, 255, 33);
        font.drawString(screenGraphics, getPageString(8, Tables.ROW_OFFSETS[guildRegion]), 192, 132, 3);
        screenGraphics.setColor(9474192);
        fillMirroredRect(screenGraphics, 0, 146, 480, 139);
        font.setPalette(4);
        String pageString = getPageString(8, Tables.ROW_OFFSETS[guildRegion] + 1);
        short[] lines = font.wrapText(pageString, 415, false);
        // Element 0 of the wrap result is the line count, which handleGuildInput uses to limit paging.
        regionTextLines = lines[0];
        font.drawWrappedText(screenGraphics, pageString, lines, 240, 215, regionTextLine, 4, 3, -1, TextRenderer.defaultStyle);
        if (regionTextLine > 0) {
            sprites[32].drawFrame(screenGraphics, 4, 240, 156, 0, 0, 0);
        }
        // The down arrow appears only when a later page exists, matching the paging rule in
        // handleGuildInput.
        if (regionTextLines > 4 && regionTextLine + 4 < regionTextLines) {
            sprites[32].drawFrame(screenGraphics, 6, 240, 272, 0, 0, 0);
        }
    }

    /**
     * Draws one mission title in a 447-pixel clip. Titles estimated at 450 pixels or wider,
     * counting 18 pixels per character, scroll left by 2 pixels per frame.
     */
    private static void drawScrollingBanner(String text, int x, int y) {
        // For example, a 30-character title measures 540 and scrolls, while a 20-character title
        // measures 360 and is drawn still.
        if (text.length() * 18 < 450) {
            setMirroredClip(screenGraphics, x + 3, y, 447, 36);
            font.drawString(screenGraphics, text, x + 3, y + 18 + 2, 6);
        } else {
            setMirroredClip(screenGraphics, x + 3, y, 447, 36);
            // Once the offset reaches the text width plus 450, it wraps back to 0 and nothing is
            // drawn on that frame.
            if (missionTitleScroll < (text.length() * 18) + 450) {
                missionTitleScroll += 2;
                font.drawString(screenGraphics, text, (missionTitleX - missionTitleScroll) + 3, y + 18 + 2, 6);
            } else {
                missionTitleScroll = 0;
            }
        }
        // Always requests another frame, so a selected long title keeps moving.
        needsRedraw = true;
    }

    /**
     * Draws three rows of the region's missions, missionListEnd - 2 through missionListEnd, with
     * the selected row outlined and its title scrolling.
     */
    private static void drawMissionList() {
        backgroundSheet.drawFrame(screenGraphics, 1 + guildRegion, 240, 0, 0, 0, 0, 0);
        font.setPalette(3);
        font.drawString(screenGraphics, getPageString(0, 112), 230, 9, 17);
        screenGraphics.setColor(3158064);
        fillMirroredRect(screenGraphics, 65, 113, 255, 33);
        font.drawString(screenGraphics, getPageString(8, Tables.ROW_OFFSETS[guildRegion]), 192, 132, 3);
        screenGraphics.setColor(4408131);
        for (int i = 0; i < 3; i++) {
            fillMirroredRect(screenGraphics, 15, 171 + 44 * i, 450, 36);
        }
        // Index of the row just above the three visible ones
        int row;
        int firstRow = row = missionListEnd >= 3 ? missionListEnd - 3 : -1;
        int rowY = 171;
        for (int i = 0; i < 3; i++) {
            // The selected mission's position inside the window; only that row gets the scrolling
            // banner and the outline.
            if (i == missionIndex - firstRow - 1) {
                drawScrollingBanner(getPageString(8, Tables.ROW_CELLS[guildRegion][++row]), 15, rowY);
                screenGraphics.setColor(15073280);
                setMirroredClip(screenGraphics, 0, rowY, 480, 37);
                drawMirroredRect(screenGraphics, 15, rowY, 450, 36);
                iconSheet.drawFrame(screenGraphics, 1, 5, rowY + 3, 0, 0, 0, 0);
            } else {
                setMirroredClip(screenGraphics, 15, rowY, 447, 36);
                font.drawString(screenGraphics, getPageString(8, Tables.ROW_CELLS[guildRegion][++row]), 18, rowY + 18 + 2, 6);
            }
            setMirroredClip(screenGraphics, 0, 0, 480, 320);
            // The up arrow is hidden at the first mission and the down arrow at the last (7).
            if (missionIndex != 0) {
                sprites[32].drawFrame(screenGraphics, 4, 240, 159, 0, 0, 0);
            }
            if (missionIndex < 7) {
                sprites[32].drawFrame(screenGraphics, 6, 240, 323, 0, 0, 0);
            }
            rowY += 44;
        }
    }

    /**
     * Shows the loading bar until loading ends, then redraws the current sub-state only when
     * needsRedraw is set, and handles input on every frame.
     */
    private static void updateGuildScreen() {
        // Once screenFrames reaches 20, loading is cleared and stays off until releaseGuildSheets sets
        // it again.
        if (screenFrames >= 20 || !guildLoading) {
            guildLoading = false;
            // State 6 skips both drawing and handleGuildInput.
            if (guildState == 6) {
                updateMissionConfirm();
                return;
            }
            if (needsRedraw) {
                screenGraphics.setClip(0, 0, 320, 480);
                screenGraphics.setColor(13355979);
                fillMirroredRect(screenGraphics, 0, 0, 480, 320);
                needsRedraw = false;
                // Ranks are recalculated before any drawing, so every draw starts from positive
                // ranks.
                recalculateRanks();
                switch (guildState) {
                    case 1:
                        drawGuildRegion();
                        getPageString(0, 18);
                        getPageString(0, 76);
                        break;
                    case 2:
                        drawMissionList();
                        getPageString(0, 18);
                        getPageString(0, 76);
                        break;
                    case 4:
                    case 5:
                    case 8:
                        drawAssignmentScreen();
                        break;
                    case 7:
                        drawProgressScreen();
                        break;
                    default:
                        break;
                }
            }
            handleGuildInput();
            return;
        }
        drawLoadingBar();
    }

    /**
     * Loads the interface and background sheets from resource "/4" and builds their caches. A
     * failure leaves that sprite field as it was, and the resource is closed either way.
     */
    private static void loadGuildSheets() {
        loadPack("/4");
        try {
            iconSheet = loadSprite(0);
            iconSheet.buildCache(0, 0, -1, -1);
        } catch (Exception e) {
        }
        closePack();
        loadPack("/4");
        try {
            backgroundSheet = loadSprite(3);
            backgroundSheet.buildCache(0, 0, -1, -1);
        } catch (Exception e2) {
        }
        closePack();
    }

    /**
     * Sets up the screen at region 0, the first mission and the region text. Sprites are loaded
     * only if they are missing, for example after releaseGuildSheets.
     */
    private static void initGuildScreen() {
        if (iconSheet == null) {
            loadGuildSheets();
        }
        guildRegion = 0;
        missionListEnd = 2;
        missionIndex = 0;
        guildState = 1;
        needsRedraw = true;
        assignedSlots = new short[5];
        unitRanks = new short[5];
        unitRankProgress = new short[5];
        // Availability is read from saveData only the first time; after that, the in-memory array
        // is kept.
        if (unitAvailable == null) {
            unitAvailable = new byte[5];
            for (int i = 0; i < 5; i++) {
                unitAvailable[i] = readByte(saveData, 95 + i);
            }
        }
        // Must come after the arrays are allocated, because it writes the slots and, through
        // recalculateRanks, the ranks.
        resetAssignments();
    }

    private static void resetAssignments() {
        for (int i = 0; i < 5; i++) {
            assignedSlots[i] = -1;
        }
        recalculateRanks();
    }

    /**
     * Adds rank + 1 for each filled slot, so even a rank 0 entry counts as 1. Ranks are
     * recalculated first, so any negation made during drawing is removed.
     */
    private static int sumAssignedRank() {
        int sum = 0;
        recalculateRanks();
        for (int i = 0; i < 5; i++) {
            if (assignedSlots[i] >= 0) {
                sum += unitRanks[assignedSlots[i]] + 1;
            }
        }
        return sum;
    }

    /**
     * Drops both sheets and sets guildLoading, so updateGuildScreen shows the loading bar and
     * initGuildScreen reloads them.
     */
    private static void releaseGuildSheets() {
        iconSheet = null;
        backgroundSheet = null;
        guildLoading = true;
    }

    /**
     * Derives each entry's rank from its experience: 0 when it has no experience and is not
     * unlocked, otherwise one more than the highest level whose threshold the experience reaches.
     */
    private static void recalculateRanks() {
        for (int i = 0; i < 5; i++) {
            if (unitExperience[i] <= 0 && guildValid[i] == 0) {
                unitRanks[i] = 0;
            } else if (unitExperience[i] > Tables.THRESHOLDS[4]) {
                unitExperience[i] = Tables.THRESHOLDS[4];
            } else {
                int level;
                // Scans down from level 4 until a threshold is at or below the experience; for
                // example, experience that reaches THRESHOLDS[2] but not THRESHOLDS[3] gives rank
                // 3.
                for (level = 4; unitExperience[i] < Tables.THRESHOLDS[level]; level--) {
                }
                unitRanks[i] = (short) (level + 1);
            }
            unitRankProgress[i] = (short) getRankProgress(i);
        }
    }
/*
 * Runs a landscape 480x320 game screen as a set of static per-screen routines that share one pool
 * of static state. Each menu routine repaints only when needsRedraw or dirty is set, polls keys
 * through isKeyPressed, and moves on with setScreen and playSound. During play, updateFrame either
 * runs scripts or updates actors. renderFrame then builds a draw list sorted by insertSprite and
 * draws sprites, HUD and messages. showResults scores a finished stage and writes progress into
 * saveData at fixed byte offsets; updateLevelLoadScreen reads that progress back when the next
 * stage starts.
 */
/**
 * Every field and method shown is static, so each screen routine reads and writes the same shared
 * values and the order of screen changes decides what they hold.
 */
	/**
	 * Holds the screen to return to from the help pages, and the value 14 also picks that screen's
	 * background and font style.
	 */
	/**
	 * Multipurpose frame counter: the loading bar fills as it rises toward 20, and the results
	 * screen uses it to gate which score rows appear.
	 */
	/**
	 * Set by the start menu choice; the options menu reads it to pick its text and the argument
	 * passed to enterStage.
	 */
	/**
	 * Counter for the blinking corner label; -1 means idle, and any value of 0 or more starts a
	 * 16-frame blink.
	 */
	/**
	 * Frames left to show statusText; drawStatusMessage decrements it and clears the text once it
	 * goes negative.
	 */
	/**
	 * Per-stage counters addressed by index 0 to 6; the results screen reads index 0, 1, 2 (in
	 * milliseconds) and 5.
	 */
	/**
	 * Remaining time in the same units as frameElapsed; it ticks down only while screenState is 8.
	 */
	/**
	 * Guards the one-time save work in showResults so that later frames of the results screen only
	 * repaint.
	 */
	/**
	 * Snapshot of healthCap taken when a stage is cleared; updateLevelLoadScreen copies it back into
	 * healthCap.
	 */
	/**
	 * Snapshot of agility taken when a stage is cleared; updateLevelLoadScreen copies it back into
	 * agility.
	 */
	/**
	 * Draw list rebuilt every frame by drawSprites, kept in ascending drawLayer order by
	 * insertSprite.
	 */
	/**
	 * Save image with fixed offsets: the progress byte per difficultyMode at 15, the unlock bits at 9,
	 * the coins short at 33, health and agility shorts at 45 and 47, best scores from 51, unit
	 * flags at 95 to 99.
	 */

	/**
	 * Linear search returning the first index holding n, or -1 when the array is null or has no
	 * match; for example {4, 7, 7} with n 7 gives 1.
	 */
	public static int indexOf(final short[] array, final int n) {
		if (array == null) {
			return -1;
		}
		int i;
		for (i = 0; i < array.length && array[i] != n; ++i) {
		}
		// After a full scan without a match the loop ends with i equal to the length, which this
		// test turns into -1.
		if (i > array.length - 1) {
			return -1;
		}
		return i;
	}

	private static boolean hasGuildMember() {
		for (int i = 0; i < Game.guildValid.length; ++i) {
			if (Game.guildValid[i] != 0) {
				return true;
			}
		}
		return false;
	}

	private static void drawLoadingBar() {
		if (isSoundPlaying() && SoundEngine.getCurrentSample(0) != 10) {
			stopSound();
		}
		// From the third step on, guild data is loaded once, because of the null check, while
		// initGuildScreen runs on every call.
		if (Game.screenFrames >= 3) {
			if (Game.guildBuffer == null) {
				loadGuild();
			}
			initGuildScreen();
		}
		Game.screenGraphics.setColor(0);
		fillMirroredRect(Game.screenGraphics, 0, 0, 480, 320);
		Game.screenGraphics.setColor(16777215);
		drawMirroredRect(Game.screenGraphics, 30, 301, 420, 10);
		Game.screenGraphics.setColor(16711680);
		// The bar fills proportionally to screenFrames out of 20; at 10 it is 419*10/20 = 209
		// pixels wide, and at 20 it spans the full inner width.
		fillMirroredRect(Game.screenGraphics, 31, 302, 419 * Game.screenFrames / 20, 9);
		Game.font.setPalette(3);
		Game.font.drawString(Game.screenGraphics, getPageString(0, 26), 240, 290, 3);
	}

	/* Three-page help screen; left/right keys page through, back key returns to the previous screen. */
	private static void updateHelpScreen() {
		// The page is painted only when flagged, so key handling below sets needsRedraw so the
		// next call repaints.
		if (needsRedraw) {
			needsRedraw = false;
			drawBackground(previousScreen == 14 ? -1 : 1);
			setupMenuItems(999, 240, 88);
			Game.font.setPalette(1);
			Game.font.drawString(Game.screenGraphics, getPageString(0, 6), 240, 18, 17);
			if (previousScreen == 14) {
				Game.font.setPalette(3);
			}
			else {
				Game.font.setPalette(4);
			}
			// The three pages are strings 46, 47 and 48, chosen by cursorIndex 0 to 2.
			Game.font.drawText(Game.screenGraphics, getPageString(0, 46 + cursorIndex), 240, 170, 3);
			Game.font.drawText(Game.screenGraphics, new StringBuffer().append(cursorIndex + 1).append(" / ").append(3).toString(), 240, 317, 33);
			Game.font.setPalette(2);
			getPageString(0, 18);
		}
		if (isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(262144)) {
			needsRedraw = true;
		}
		if (isKeyPressed(8256)) {
			// Forward paging wraps: from page index 2 the result is (2+1)%3 = 0.
			Game.cursorIndex = (Game.cursorIndex + 1) % 3;
			playSound(9);
		}
		else if (isKeyPressed(4112)) {
			// Backward paging wraps the other way, so index 0 goes to 2.
			if (Game.cursorIndex < 1) {
				Game.cursorIndex = 2;
			}
			else {
				Game.cursorIndex = Game.cursorIndex - 1;
			}
			playSound(9);
		}
		if (isKeyPressed(262144)) {
			cursorIndex = 0;
			// Returns to whichever screen previousScreen recorded, then restores the cursor for menus
			// 0, 3, 6 and 7 on screen 2.
			setScreen(previousScreen);
			playSound(8);
			Game.menuTopRow = 0;
			if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
				// The menu entry is an int compared with the character code of 'e'; a match puts
				// the cursor on item 2, otherwise on item 1.
				if (Game.menuItems[currentMenu][0] == 'e') {
					Game.cursorIndex = 2;
					return;
				}
				Game.cursorIndex = 1;
			}
		}
	}

	private static void updateRestartMenu() {
		if (dirty) {
			needsRedraw = true;
		}
		// Option 0 can only be chosen while Actor.checkpointReached (checkpoint reached) is set;
		// otherwise the cursor is forced onto option 1.
		if (Actor.checkpointReached) {
			if (isKeyPressed(16388)) {
				playSound(9);
				needsRedraw = true;
				Game.cursorIndex = 0;
			}
			else if (isKeyPressed(33024)) {
				playSound(9);
				needsRedraw = true;
				Game.cursorIndex = 1;
			}
		}
		else {
			Game.cursorIndex = 1;
		}
		if (needsRedraw) {
			setMirroredClip(screenGraphics, 0, 0, 480, 320);
			if (dirty) {
				screenGraphics.setColor(0);
				fillMirroredRect(Game.screenGraphics, 0, 0, 480, 320);
				getPageString(0, 18);
				getPageString(0, 17);
			}
			else {
				Game.screenGraphics.setColor(0);
				fillMirroredRect(Game.screenGraphics, 0, 0, 480, 320);
				getPageString(0, 18);
				getPageString(0, 17);
			}
			Game.font.setPalette(1);
			Game.font.drawText(Game.screenGraphics, getPageString(0, 126), 240, 106, 3);
			if (Actor.checkpointReached) {
				Game.sprites[26].drawFrame(Game.screenGraphics, 15, 240, 146, 0, 0, 0, 3);
			}
			Game.sprites[26].drawFrame(Game.screenGraphics, 15, 240, 201, 0, 0, 0, 3);
			if (Game.appState.selectedRow != -1) {
				// The highlight sits at 146 + cursorIndex*55, so index 0 lands on the first option
				// at 146 and index 1 on the second at 201.
				Game.sprites[26].drawFrame(Game.screenGraphics, 16, 240, 146 + Game.cursorIndex * 55, 0, 0, 0, 3);
			}
			if (Actor.checkpointReached) {
				Game.font.setPalette(3);
			}
			else {
				Game.font.setPalette(2);
			}
			Game.font.drawString(Game.screenGraphics, getPageString(0, 127), 240, 146, 3);
			Game.font.setPalette(3);
			Game.font.drawString(Game.screenGraphics, getPageString(0, 128), 240, 201, 3);
			getPageString(0, 18);
			needsRedraw = false;
		}
		// A choice confirmed by a tap or a select key arrives in AppState.nextChoice: choice 0
		// clears restartFromStart, any other sets it, and the flow moves to screen 34.
		if (Game.appState.hasAnswer()) {
			playSound(10);
			needsRedraw = true;
			Game.cursorIndex = AppState.nextChoice;
			if (cursorIndex == 0) {
				restartFromStart = false;
			}
			else {
				restartFromStart = true;
			}
			cursorIndex = 1;
			setScreen(34);
		}
		if (isKeyPressed(262144)) {
			needsRedraw = true;
			cursorIndex = 0;
			setScreen(14);
			playSound(8);
			clearKeyState();
		}
	}

	private static void updateRestartConfirm() {
		if (dirty) {
			needsRedraw = true;
		}
		if (isKeyPressed(16388)) {
			playSound(9);
			needsRedraw = true;
			Game.cursorIndex = 0;
		}
		else if (isKeyPressed(33024)) {
			playSound(9);
			needsRedraw = true;
			Game.cursorIndex = 1;
		}
		if (needsRedraw) {
			Game.screenGraphics.setColor(0);
			fillMirroredRect(Game.screenGraphics, 0, 0, 480, 320);
			if (dirty) {
				Game.screenGraphics.setColor(0);
				fillMirroredRect(Game.screenGraphics, 0, 0, 480, 320);
				getPageString(0, 18);
				getPageString(0, 17);
				Game.cursorIndex = 1;
			}
			drawMenuItems(5, 240, 215);
			setMirroredClip(Game.screenGraphics, 0, 0, 480, 320);
			Game.font.setPalette(3);
			// The description text follows the mode picked on the start menu: string 129 for the
			// normal mode, 130 for hard mode.
			if (!restartFromStart) {
				Game.font.drawText(Game.screenGraphics, getPageString(0, 129), 240, 133, 3);
			}
			else {
				Game.font.drawText(Game.screenGraphics, getPageString(0, 130), 240, 133, 3);
			}
			needsRedraw = false;
		}
		getPageString(0, 18);
		if (Game.appState.hasAnswer()) {
			Game.cursorIndex = AppState.nextChoice;
			// Choice 0 starts the stage, passing true to enterStage in normal mode and false in
			// hard mode. Any other choice goes back to screen 33, the same as the back key.
			if (cursorIndex == 0) {
				if (!restartFromStart) {
					cursorIndex = 0;
					clearKeyState();
					enterStage(true);
				}
				else {
					enterStage(false);
					Game.reloadRequested = true;
				}
			}
			else {
				needsRedraw = true;
				cursorIndex = 0;
				playSound(8);
				setScreen(33);
				clearKeyState();
			}
		}
		if (isKeyPressed(262144)) {
			needsRedraw = true;
			cursorIndex = 0;
			playSound(8);
			setScreen(33);
			clearKeyState();
		}
	}

	private static void updatePauseMenu() {
		// Set on every call, whether or not loading is in progress.
		dialogTextCentered = true;
		if (!popupOpen) {
			if (dirty) {
				needsRedraw = true;
			}
			if (needsRedraw) {
				drawBackground(-1);
				if (frontImage != null) {
					frontImage = null;
				}
				Game.font.setPalette(2);
				drawMenuFrame(1, 240, 62);
				needsRedraw = false;
			}
			if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536)) {
				needsRedraw = true;
			}
		}
		// While popupOpen, loading is advanced and the menu neither repaints nor scrolls, but
		// handleMenuKeys still runs below.
		if (popupOpen) {
			updateConfirmPopup();
		}
		// Resetting the counter here restarts the loading step sequence that screenFrames drives.
		if (hasAnyKey()) {
			screenFrames = 0;
		}
		if (!popupOpen) {
			moveGridCursor(menuItems[1].length);
		}
		handleMenuKeys(1);
	}

	private static void updateIngameOptions() {
		if (needsRedraw) {
			needsRedraw = false;
			drawBackground(-1);
			Game.font.setPalette(1);
			Game.font.drawText(Game.screenGraphics, getPageString(0, 4), 240, 60, 3);
			Game.font.setPalette(3);
			drawMenuItems(10, 240, 100);
			getPageString(0, 18);
			getPageString(0, 17);
		}
		if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536)) {
			needsRedraw = true;
		}
		moveGridCursor(menuItems[10].length);
		handleMenuKeys(10);
		// The back key leaves for screen 14 after handleMenuKeys has already seen this frame's
		// keys.
		if (isKeyPressed(262144)) {
			setScreen(14);
			playSound(8);
		}
	}

	private static void drawSprites() {
		// Drawing is clipped to the play area below the 64-pixel top band.
		setClipRegion(0, 64, 480, 256);
		drawQueueCount = 0;
		for (int n = 0; n < Game.activeCount; ++n) {
			Actor drawnActor;
			// Actors with flag 0x80 are hidden and never drawn.
			if (Game.activeEntities[n] != null && ((drawnActor = Game.activeEntities[n]).flags & 0x80) == 0x0) {
				// An off-screen actor without flag 0x10 or 0x100 is dropped from this frame. If it
				// is the focus sprite, it is released and the cursor reset, and it is still not
				// drawn.
				if (!drawnActor.isOnScreen() && (drawnActor.flags & 0x10) == 0x0 && (drawnActor.flags & 0x100) == 0x0) {
					if (drawnActor != Actor.focusActor) {
						continue;
					}
					Actor.focusActor.release();
					Actor.focusActor = null;
					Actor.tetherY = 0;
					Actor.tetherX = 0;
				}
				else if (drawnActor.kind != 22 && drawnActor.kind != 2 && (!isScriptRunning() || drawnActor.kind != 12)) {
					insertSprite(drawnActor);
				}
			}
		}
		// Sleeping entities are drawn only during scripts, and only when on screen and not hidden.
		if (isScriptRunning()) {
			for (int i = 0; i < sleepingCount; ++i) {
				Actor drawnActor;
				if (sleepingEntities[i] != null && (drawnActor = sleepingEntities[i]).isOnScreen() && (drawnActor.flags & 0x80) == 0x0) {
					insertSprite(drawnActor);
				}
			}
		}
		// The player actor is added unless hidden; currentActor must be set before any frame is
		// drawn.
		if ((currentActor.flags & 0x80) == 0x0) {
			insertSprite(currentActor);
		}
		// Within each entry, the target is drawn first, then the actor, then a visible partner,
		// then that actor's HUD, so attached parts layer around their owner.
		for (int j = 0; j < drawQueueCount; ++j) {
			final Actor actor = drawQueue[j];
			if (actor.linkedEffect != null) {
				actor.linkedEffect.updateAndDraw();
			}
			actor.updateAndDraw();
			if (actor.partner != null && actor.partner.isOnScreen() && (actor.partner.flags & 0x80) == 0x0) {
				actor.partner.updateAndDraw();
			}
			drawEntityBar(actor);
		}
	}

	/* Inserts the actor into drawQueue, keeping the list ordered by its draw key. */
	private static void insertSprite(final Actor actor) {
		int insertIndex;
		// Finds the first slot whose key is not less than the new one, so a new actor goes before
		// existing equal keys; inserting 5 into keys 2,5,5,9 gives slot 1.
		for (insertIndex = 0; insertIndex < Game.drawQueueCount && Game.drawQueue[insertIndex].drawLayer < actor.drawLayer; ++insertIndex) {}
		// Shifts the tail right by one; the array needs room for drawQueueCount+1 entries.
		for (int n = Game.drawQueueCount; n > insertIndex; --n) {
			Game.drawQueue[n] = Game.drawQueue[n - 1];
		}
		Game.drawQueue[insertIndex] = actor;
		++Game.drawQueueCount;
	}

	private static void updateSprites() {
		// The player and its linked and partner actors update every frame, before any other
		// entity.
		currentActor.update();
		if (currentActor.owner != null) {
			currentActor.owner.update();
		}
		if (currentActor.partner != null) {
			currentActor.partner.update();
		}
		if (levelTypes[currentLevel] == 5) {
			updateSwitches();
		}
		// These flags are cleared before entity updates so that only actors updating this frame
		// can set them, and updateFrame reads them afterwards.
		Actor.engagePromptShown = false;
		Actor.onChargeSpot = false;
		for (int i = 0; i < activeCount; ++i) {
			if (activeEntities[i] != null) {
				(activeEntities[i]).updateDistance();
			}
			// An entity updates when it lacks flag 0x100 and is either near (distance below 2,
			// without flag 0x20) or forced active by flag 0x10.
			if (activeEntities[i] != null && ((activeEntities[i]).flags & 0x100) == 0x0 && (((activeEntities[i]).distance < 2 && ((activeEntities[i]).flags & 0x20) == 0x0) || ((activeEntities[i]).flags & 0x10) != 0x0)) {
				(activeEntities[i]).update();
				// The slot is checked again because update can empty it.
				if (activeEntities[i] != null && (activeEntities[i]).owner != null) {
					(activeEntities[i]).owner.update();
				}
				if (activeEntities[i] != null && (activeEntities[i]).partner != null) {
					(activeEntities[i]).partner.update();
				}
			}
		}
	}

	private static void updateFrame() {
		if (reloadRequested) {
			reloadRequested = false;
		}
		// The countdown runs only on screen 8, but once it reaches zero the flow switches to
		// screen 12 from any screen that calls this.
		if (showTimer && countdown > 0L && Game.screenState == STATE_PLAYING) {
			countdown -= frameElapsed;
		}
		if (showTimer && countdown <= 0L) {
			setScreen(STATE_LEVEL_FAILED);
		}
		if (isKeyPressed(2048)) {
			Actor.freeMoveOn = !Actor.freeMoveOn;
		}
		// While a script runs, actors update only when backgroundScriptMode is set.
		if (isScriptRunning()) {
			updateScripts();
			if (backgroundScriptMode) {
				updateSprites();
			}
		}
		else {
			updateSprites();
		}
		// A cancel drains the scripts: they keep running until none is active or cancelled is
		// cleared, all inside this one frame.
		if (cancelled) {
			while (isScriptRunning() && cancelled) {
				updateScripts();
			}
			cancelled = false;
		}
		// Draws every frame of animation 88 once, the first time this runs, and skips it
		// afterwards.
		if (!spriteWarmupDone) {
			if (sprites[8] != null) {
				for (int i = 0; i < (sprites[8]).getFrameCount(88); ++i) {
					sprites[8].drawAnimFrame(Game.screenGraphics, 88, i, 240, 160, 0, 0, 0);
				}
			}
			spriteWarmupDone = true;
		}
		renderFrame();
		if (keyPromptActor != null) {
			(keyPromptActor).update();
		}
		if (isKeyPressed(262144)) {
			cursorIndex = 0;
			Actor.engagePromptShown = false;
			setScreen(14);
		}
		updateCamera(cameraDefaultMask);
		if (Actor.engagePromptShown) {
			sprites[3].drawAnimFrame(Game.screenGraphics, 51, screenFrames % (sprites[3]).getFrameCount(51), 240, 80, 0, 0, 3);
			sprites[13].drawAnimFrame(Game.screenGraphics, 39, screenFrames % (sprites[13]).getFrameCount(39), 210, 80, 0, 0, 3);
		}
		if (Actor.onChargeSpot) {
			// The charge effect is placed in screen space by subtracting the camera offset from
			// the player position.
			sprites[13].drawAnimFrame(Game.screenGraphics, 108, screenFrames % (sprites[13]).getFrameCount(108), currentActor.posX - cameraLeft, currentActor.bounds[1] - cameraTop + 35, 0, 0, 3);
		}
		drawPromptSlots();
		// The top-right panel shows only outside scripts and when the player action is not 175;
		// otherwise the signal icon shows when dialogPageKey is 512.
		if (currentActor.action != 175 && !isScriptRunning()) {
			drawPauseButton();
		}
		else if (dialogPageKey == 512) {
			drawSignalIcon();
		}
		if (keyPromptActive) {
			drawButtons();
		}
	}

	private static void drawBlinkIcon() {
		if (cornerBlinkTimer >= 0) {
			// The counter is incremented before the test, so it takes the values 1 to 16. The
			// label shows at 1 to 3, 8 to 11 and 16, and the counter then returns to -1.
			++cornerBlinkTimer;
			if (cornerBlinkTimer % 8 < 4) {
				final int prevPalette = Game.font.palette;
				Game.font.setPalette(0);
				Game.font.drawString(Game.screenGraphics, getPageString(0, 95), 472, 80, 24);
				// Restores the caller's font size so the blink label does not change later text.
				Game.font.setPalette(prevPalette);
			}
			if (cornerBlinkTimer >= 16) {
				cornerBlinkTimer = -1;
			}
		}
	}

	private static void drawStatusMessage() {
		// Setting statusTextTimer to n shows the text for n+1 frames, wrapped to a 470-pixel width.
		if (statusTextTimer >= 0 && Game.statusText != null) {
			Game.font.setPalette(3);
			Game.font.drawWrappedText(Game.screenGraphics, Game.statusText, Game.font.wrapText(Game.statusText, 470, false), 15, 140, 0, 3, 20, -1, TextRenderer.defaultStyle);
			--statusTextTimer;
		}
		else {
			statusText = null;
		}
	}

	private static void renderFrame() {
		drawTileBackground(cameraLeft, cameraTop);
		drawSprites();
		// The HUD is hidden during scripts unless backgroundScriptMode is set, which is the same rule
		// updateFrame uses for actor updates.
		if (!isScriptRunning()) {
			drawHud();
		}
		else if (backgroundScriptMode) {
			drawHud();
		}
		animateCurtain();
		if (isScriptRunning() && skipEnabled) {
			getPageString(0, 20);
		}
		drawBlinkIcon();
		drawStatusMessage();
		Game.screenGraphics.setClip(0, 0, 320, 480);
	}

	private static void updateSwitches() {
		for (int i = 0; i < switchZoneCount; ++i) {
			final int[] switchRect;
			// Column 4 of each grid row holds its pressed state, so entities change only on the
			// edge where the player enters or leaves the rectangle.
			if (Actor.intersects(switchRect = switchZones[i], currentActor.bounds)) {
				if (switchZones[i][4] == 0) {
					switchZones[i][4] = 1;
					for (int j = 0; j < activeCount; ++j) {
						// On press, kind 9 with action 38 and kind 4 with action 47 or 49 inside
						// the rectangle gain flag 0x10, which makes updateSprites update them
						// regardless of distance.
						if (activeEntities[j] != null && (activeEntities[j].flags & 0x100) == 0x0 && ((activeEntities[j].kind == 9 && activeEntities[j].action == 38) || (activeEntities[j].kind == 4 && (activeEntities[j].action == 47 || activeEntities[j].action == 49))) && Actor.intersects(switchRect, activeEntities[j].bounds) && (activeEntities[j].flags & 0x10) == 0x0) {
							activeEntities[j].flags |= 0x10;
						}
					}
				}
			}
			else if (switchZones[i][4] != 0) {
				switchZones[i][4] = 0;
				for (int k = 0; k < activeCount; ++k) {
					// On release, every non-kind-22 entity in the rectangle loses flag 0x10, and a
					// linked actor is detached with its 0x100 flag cleared.
					if (activeEntities[k] != null && (activeEntities[k].flags & 0x100) == 0x0 && activeEntities[k].kind != 22 && Actor.intersects(switchRect, activeEntities[k].bounds) && (activeEntities[k].flags & 0x10) != 0x0) {
						activeEntities[k].flags &= 0xFFFFFFEF;
						if (activeEntities[k].owner != null) {
							activeEntities[k].owner.flags &= 0xFFFFFEFF;
							activeEntities[k].owner = null;
						}
					}
				}
			}
		}
	}

	public static void incrementCounter(final int n) {
		// Counter 3 also sets hudGaugeDirty.
		++stageStats[n];
		if (n == 3) {
			hudGaugeDirty = true;
		}
	}

	private static void resetCounters() {
		// stageStats needs at least 7 entries.
		for (int i = 0; i < 7; ++i) {
			stageStats[i] = 0;
		}
	}

	private static void showResults() {
		int totalScore = baseScores[difficultyMode];
		final int killCount = stageStats[0];
		// One-time save when the results first appear: units 95 to 99 are marked available.
		if (!resultsSaved) {
			collectGarbage();
			stopSound();
			resultsSaved = true;
			if (unitAvailable == null) {
				unitAvailable = new byte[5];
			}
			for (int i = 0; i < 5; ++i) {
				unitAvailable[i] = 1;
				writeByte(saveData, 95 + i, 1);
			}
			// From here currentLevel counts the next stage, so the rest of this screen uses
			// currentLevel-1 for the stage just finished.
			++currentLevel;
			coins += stageCoins;
			// Coins are capped at 999.
			if (coins > 999) {
				coins = 999;
			}
			if (currentLevel < 7) {
				Game.savedHealthCap = Game.healthCap;
				Game.savedAgility = Game.agility;
				writeByte(saveData, 8, difficultyMode);
				writeByte(saveData, 11, flagsB);
				// In the progress byte, the low nibble is the highest stage reached, the high
				// nibble is the current stage, and bit 7 is kept. For example 0x83 with currentLevel
				// 4 becomes 0x80|4|0x40 = 0xC4, while 0x85 keeps its low nibble and becomes 0xC5.
				if ((readByte(saveData, 15 + difficultyMode) & 0xF) < currentLevel) {
					if ((readByte(saveData, 15 + difficultyMode) & 0x80) == 0x80) {
						writeByte(saveData, 15 + difficultyMode, 0x80 | currentLevel | currentLevel << 4);
					}
					else {
						writeByte(saveData, 15 + difficultyMode, currentLevel | currentLevel << 4);
					}
				}
				else if ((readByte(saveData, 15 + difficultyMode) & 0x80) == 0x80) {
					writeByte(saveData, 15 + difficultyMode, (readByte(saveData, 15 + difficultyMode) & 0x8F) | currentLevel << 4);
				}
				else {
					writeByte(saveData, 15 + difficultyMode, (readByte(saveData, 15 + difficultyMode) & 0xF) | currentLevel << 4);
				}
				writeShort(saveData, 45, Game.healthCap);
				writeShort(saveData, 47, Game.agility);
				writeShort(saveData, 33, (short)Game.coins);
				writeShort(saveData, 35, (short)0);
			}
			else if (difficultyMode == 0) {
				writeByte(saveData, 15, 0x80 | currentLevel - 1 | currentLevel - 1 << 4);
			}
			else if (difficultyMode == 1) {
				writeByte(saveData, 16, 0x80 | currentLevel - 1 | currentLevel - 1 << 4);
			}
			else if (difficultyMode == 2) {
				writeByte(saveData, 17, 0x80 | currentLevel - 1 | currentLevel - 1 << 4);
			}
			playSound(3);
			syncSaveRecord(true);
		}
		if (isKeyPressed(196640)) {
			needsRedraw = true;
		}
		if (popupOpen) {
			stopSound();
			updateConfirmPopup();
		}
		else if (needsRedraw) {
			needsRedraw = false;
			if (screenFrames == 1) {
				writeShort(saveData, 33, (short)Game.coins);
				collectGarbage();
			}
			// Setting the counter to 25 passes every reveal gate below at once, so all rows are
			// drawn in a single repaint.
			screenFrames = 25;
			Game.screenGraphics.setClip(0, 0, 320, 480);
			drawBackground(-1);
			Game.font.setPalette(1);
			Game.font.drawString(Game.screenGraphics, getPageString(0, 59), 240, 22, 17);
			Game.font.setPalette(4);
			int lineCount = 0;
			for (int n4 = 0; n4 < 5; ++n4) {
				// Row 3 appears only when FLAG_BYTES has a nonzero count for the finished stage,
				// and later rows shift up when it is missing.
				if (Game.screenFrames > 5 * n4 && (n4 != 3 || Tables.FLAG_BYTES[Game.currentLevel - 1] != 0)) {
					Game.font.drawString(Game.screenGraphics, getPageString(0, 37 + n4), 10, 60 + 25 * lineCount, 6);
					++lineCount;
				}
			}
			if (Game.screenFrames > 0) {
				Game.font.drawString(Game.screenGraphics, new StringBuffer().append("").append(killCount).toString(), 470, 60, 10);
				// The score is rebuilt on each repaint from the base score plus counter 0 and the
				// coin gain scaled by pointsPerKillOrCoin, 200 per flag, and a time bonus.
				totalScore += killCount * pointsPerKillOrCoin[Game.difficultyMode];
			}
			if (Game.screenFrames > 5) {
				Game.font.drawString(Game.screenGraphics, new StringBuffer().append("").append(stageStats[1]).toString(), 470, 85, 10);
			}
			if (Game.screenFrames > 10) {
				final int coinsGained = Game.stageCoins;
				Game.font.drawString(Game.screenGraphics, new StringBuffer().append("").append(coinsGained).toString(), 470, 110, 10);
				totalScore += coinsGained * pointsPerKillOrCoin[Game.difficultyMode];
			}
			if (Game.screenFrames > 15 && Tables.FLAG_BYTES[Game.currentLevel - 1] > 0) {
				final int foundCount = stageStats[5];
				Game.font.drawString(Game.screenGraphics, new StringBuffer().append("").append(foundCount).append("/").append(Tables.FLAG_BYTES[Game.currentLevel - 1]).toString(), 470, 135, 10);
				totalScore += foundCount * 200;
			}
			if (Game.screenFrames > 20) {
				// Counter 2 holds milliseconds. Under 180 seconds earns timeBonusUnder180, under 300
				// timeBonusUnder300, under 600 timeBonusUnder600, and anything longer earns nothing.
				final int elapsedSeconds = stageStats[2] / 1000;
				int timeBonus = 0;
				if (elapsedSeconds < 180) {
					timeBonus = timeBonusUnder180[Game.difficultyMode];
				}
				else if (elapsedSeconds < 300) {
					timeBonus = timeBonusUnder300[Game.difficultyMode];
				}
				else if (elapsedSeconds < 600) {
					timeBonus = timeBonusUnder600[Game.difficultyMode];
				}
				// Formats minutes and zero-padded seconds, so 125 seconds reads 2:05.
				String string = new StringBuffer().append(elapsedSeconds / 60).append(":").toString();
				int secondsPart = elapsedSeconds % 60;
				if (secondsPart < 0) {
					secondsPart = -secondsPart;
				}
				if (secondsPart < 10) {
					string = new StringBuffer().append(string).append("0").toString();
				}
				int timeRow = 4;
				if (Tables.FLAG_BYTES[Game.currentLevel - 1] == 0) {
					timeRow = 3;
				}
				Game.font.drawString(Game.screenGraphics, new StringBuffer().append(string).append(secondsPart).toString(), 471, 60 + 25 * timeRow, 10);
				totalScore += timeBonus;
			}
			int totalRow = 5;
			if (Tables.FLAG_BYTES[Game.currentLevel - 1] == 0) {
				totalRow = 4;
			}
			Game.font.drawString(Game.screenGraphics, getPageString(0, 42), 10, 60 + 25 * (totalRow + 0), 6);
			Game.font.setPalette(1);
			Game.font.drawString(Game.screenGraphics, new StringBuffer().append("").append(totalScore).toString(), 470, 60 + 25 * (totalRow + 0), 10);
			// The best total is kept at 51 + difficultyMode*14 + (currentLevel-1)*2, for example
			// offset 69 for difficultyMode 1 and the stage just finished 2.
			if (totalScore > readShort(saveData, 51 + difficultyMode * 14 + (currentLevel - 1) * 2)) {
				writeShort(saveData, 51 + difficultyMode * 14 + (currentLevel - 1) * 2, (short)totalScore);
				syncSaveRecord(true);
			}
			int starCount;
			// Filled stars are the score divided by a fifth of fiveStarScores, capped at 5. With a
			// step total of 5000, a score of 3200 gives 3 filled and 2 empty.
			if ((starCount = totalScore / (Game.fiveStarScores[Game.currentLevel - 1] / 5)) > 5) {
				starCount = 5;
			}
			for (int star = 0; star < 5; ++star) {
				if (starCount > 0) {
					Game.sprites[26].drawFrame(Game.screenGraphics, 21, 186 + star * 27, 294, 0, 0, 0, 3);
				}
				else {
					Game.sprites[26].drawFrame(Game.screenGraphics, 20, 186 + star * 27, 294, 0, 0, 0, 3);
				}
				if (starCount > 0) {
					--starCount;
				}
			}
			if (Game.currentLevel < 7) {
				getPageString(0, 18);
				getPageString(0, 17);
			}
			else {
				getPageString(0, 17);
			}
		}
		// Continue goes to screen 9 for the next stage. After the last stage it resets currentLevel
		// to 0 and goes to screen 24.
		if (isKeyPressed(196640)) {
			playSound(10);
			if (Game.currentLevel < 7) {
				setScreen(STATE_LEVEL_INTRO);
			}
			else {
				Game.currentLevel = 0;
				Game.cursorIndex = 0;
				setScreen(24);
			}
		}
		else if (isKeyPressed(262144) && Game.currentLevel < 7) {
			playSound(8);
			Game.popupOpen = false;
			Game.cursorIndex = 0;
			setScreen(35);
			Game.screenFrames = 0;
		}
		Game.screenGraphics.setColor(15395562);
		fillMirroredRect(Game.screenGraphics, 0, 250, 480, 65);
		// The prompt toggles every 512 milliseconds of the system clock.
		if ((System.currentTimeMillis() & 0x200L) != 0x0L) {
			Game.font.drawString(Game.screenGraphics, getPageString(0, 9), 240, 275, 17);
		}
	}

	private static void drawLoadProgressBar(final int stepsDone, final int stepsTotal) {
		Game.screenGraphics.setColor(14237252);
		fillMirroredRect(Game.screenGraphics, 20, 270, 440, 9);
		Game.screenGraphics.setColor(8159358);
		fillMirroredRect(Game.screenGraphics, 22, 271, 436, 7);
		if (stepsDone > 0) {
			Game.screenGraphics.setColor(16711680);
			// Fills stepsDone out of stepsTotal, so 3 of 4 gives 330 pixels; stepsTotal must be nonzero
			// whenever stepsDone is positive.
			fillMirroredRect(Game.screenGraphics, 20, 271, stepsDone * 440 / stepsTotal, 7);
		}
		Game.font.drawString(Game.screenGraphics, getPageString(0, 26), 240, 285, 17);
	}

	private static void updateLevelLoadScreen() {
		drawLoadingFrame();
		// Starting the stage rewrites the current-stage nibble exactly as showResults does, sets
		// bit difficultyMode at offset 9 and zeroes the short at 18.
		if (runLoadStep(Game.screenFrames) && isKeyPressed(65568)) {
			Game.briefingFirstLine = 0;
			playSound(10);
			if (currentLevel < 7) {
				if ((readByte(saveData, 15 + difficultyMode) & 0x80) == 0x80) {
					writeByte(saveData, 15 + difficultyMode, (readByte(saveData, 15 + difficultyMode) & 0x8F) | currentLevel << 4);
				}
				else {
					writeByte(saveData, 15 + difficultyMode, (readByte(saveData, 15 + difficultyMode) & 0xF) | currentLevel << 4);
				}
			}
			writeByte(saveData, 9, readByte(saveData, 9) | 1 << difficultyMode);
			writeShort(saveData, 18, (short)0);
			// Restores the stats saved in savedHealthCap and savedAgility when the last stage was
			// cleared.
			Game.healthCap = Game.savedHealthCap;
			Game.agility = Game.savedAgility;
			Actor.playerHealth[1] = Game.healthCap;
			resetCamera();
			initHud();
			requestReload();
			Game.letterboxHeight = 160;
			Game.letterboxTarget = 0;
			setScreen(STATE_PLAYING);
			setupStageItems(currentLevel);
			// Stage 6 always starts with 3 ammo; other stages take the value for difficultyMode from
			// Actor.startAmmo.
			if (currentLevel == 6) {
				Actor.ammoCount = 3;
			}
			else {
				Actor.ammoCount = Actor.startAmmo[difficultyMode];
			}
			releaseScrollBuffer();
			scrollText = null;
		}
		System.gc();
	}
/*
 * Drives the game's front end on a Canvas: the loading screens, the main and sub-menus, the splash
 * screen and the in-level HUD, all drawn into the shared screenGraphics. Almost all state is
 * static and shared, and per-frame routines read it to decide what to draw and which screen comes
 * next through setScreen and playSound. The loaders advance one stage per value of
 * screenFrames, so they need repeated calls with a rising counter. Menu choices are integer item
 * codes held in menuItems and acted on in handleMenuKeys, which also reads and writes save slots
 * packed into saveData.
 */
	/** Shared sprite resource table used across the game. */
	/**
	 * Updated by animateCurtain to follow letterboxTarget by at most 50 per call; the two black bars it
	 * draws are each this many pixels tall.
	 */
	/**
	 * Index of the first text line shown by drawLoadingFrame; it wraps to 0 once the visible
	 * window reaches the end of the text.
	 */
	/**
	 * Item codes of each menu, indexed by menu number and then by cursor position; handleMenuKeys
	 * switches on these codes, and insertMenuItem and removeMenuItem rebuild a row at run time.
	 */
	/**
	 * Frames left for bannerText; drawSubtitle counts down only positive values, so a negative
	 * timer keeps the banner up until it is cleared some other way.
	 */
	/**
	 * Forces drawHud to redraw the whole top bar and drop the partial-redraw flags hudGaugeDirty and
	 * hudCoinsDirty; drawHud clears it again after drawing.
	 */

	/**
	 * Rebuilds the Actor flag sets for a level: all three sets start at zero, bonus flag 1 is
	 * added for any level of 0 or more, and currentLevel 8 then clears the three lowest collected
	 * bits.
	 */
	private static void setupStageItems(int level) {
		Actor.bonusFlags = 0;
		if (level >= 0) {
			Actor.addBonusFlag(1);
		}
		Actor.selectedItem = 0;
		Actor.ownedItems = 0;
		for (int i = 0; i <= level; i++) {
			Actor.grantItem(levelItems[i]);
		}
		if (currentLevel == 8) {
			Actor.ownedItems &= ~(1 << 0);
			Actor.ownedItems &= ~(1 << 1);
			Actor.ownedItems &= ~(1 << 2);
		}
	}

	/**
	 * Black full-screen frame: during the first 48 frames hudSprites[2] animates above a progress bar,
	 * and after that a static sprite frame shows with a prompt that blinks on for 5 of every 10
	 * frames.
	 */
	private static void drawLoadingFrame() {
		setMirroredClip(screenGraphics, 0, 0, 480, 320);
		screenGraphics.setColor(0);
		fillMirroredRect(screenGraphics, 0, 0, 480, 320);
		screenGraphics.setColor(0xFF0000);
		font.setPalette(3);
		if (screenFrames <= 48) {
			hudSprites[2].posX = 240;
			hudSprites[2].posY = 60;
			hudSprites[2].setState(1);
			hudSprites[2].draw(0, 0);
			hudSprites[2].advanceFrame();
			drawLoadProgressBar(screenFrames, 48);
		} else {
			sprites[26].drawFrame(screenGraphics, sprites[26].getAnimationFrame(1, 0), 240, 60, 0, 0, 0);
			if (screenFrames % 10 < 5) {
				font.drawString(screenGraphics, getPageString(0, 9), 240, 270, 17);
			}
		}
		// The text is picked once by currentLevel and cached, so later frames do not look it up
		// again.
		if (scrollText == null) {
			scrollText = getPageString(0, 119 + currentLevel);
		}
		short[] lines = font.wrapText(scrollText, 475, false);
		briefingLineCount = lines[0];
		font.drawWrappedText(screenGraphics, scrollText, lines, 240, 155, briefingFirstLine, 10, 3, -1, TextRenderer.defaultStyle);
		// Scrolls one line every 40 frames, skipping frame 0; while briefingFirstLine + 10 is below
		// lines[0] it advances, otherwise it wraps, so a 12-line text steps 0, 1, 2, then back to
		// 0.
		if (screenFrames % 40 == 0 && screenFrames != 0) {
			if (briefingFirstLine + 10 < briefingLineCount) {
				briefingFirstLine++;
			} else {
				briefingFirstLine = 0;
			}
		}
		scrollStart -= scrollSpeed;
		// Resets the renderer's clip markers so later text drawing is not limited by this frame's
		// layout.
		TextRenderer.textStart = -1;
		TextRenderer.textEnd = -1;
	}

	/**
	 * Same 48-frame progress display as drawLoadingFrame, but it moves on to screen 2 once the bar
	 * is full, and it unloads the stage on frame 2 and loads the logo on frame 4 along the way.
	 */
	private static void updateLoading() {
		setMirroredClip(screenGraphics, 0, 0, 480, 320);
		screenGraphics.setColor(0);
		fillMirroredRect(screenGraphics, 0, 0, 480, 320);
		screenGraphics.setColor(0xFF0000);
		font.setPalette(3);
		if (screenFrames <= 48) {
			hudSprites[2].posX = 240;
			hudSprites[2].posY = 60;
			hudSprites[2].setState(1);
			hudSprites[2].draw(0, 0);
			hudSprites[2].advanceFrame();
			drawLoadProgressBar(screenFrames, 48);
		} else {
			setScreen(2);
		}
		// After entering screen 2, the title-type menus 0, 3, 6 and 7 start on index 2 when their
		// first entry is item 101 and on index 1 otherwise; handleMenuKeys repeats this rule every
		// time it returns to screen 2.
		if (screenState == 2) {
			if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
				if (menuItems[currentMenu][0] == 101) {
					cursorIndex = 2;
				} else {
					cursorIndex = 1;
				}
			}
		}
		try {
			if (screenFrames == 2) {
				unloadStage();
			}
			if (screenFrames == 4 && overlaySprite == null) {
				loadLogo();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Makes the four helper actors that share sprites[26]; hudSprites and sprites[26] must already
	 * exist, and any failure is swallowed, leaving the remaining slots unset.
	 */
	private static void createSprites() {
		try {
			for (int i = 0; i < 4; i++) {
				hudSprites[i] = new Actor();
				hudSprites[i].sprite = sprites[26];
				if (i == 1) {
					hudSprites[1].setState(0);
				}
			}
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Per-frame menu handler: it redraws only when needsRedraw is set, lets navigation keys
	 * request the next redraw, and sends input to the confirm dialog while popupOpen or to cursor
	 * movement otherwise.
	 */
	private static void updateMenu() {
		if (dirty) {
			needsRedraw = true;
		}
		if (titleSprite != null) {
			titleSprite = null;
		}
		if (!popupOpen) {
			if (needsRedraw) {
				keyState[0] = -1;
				keyState[1] = 0;
				keyState[2] = 0;
				// On frame 35, frame 0 of overlaySprite (for the title-type menus) or frame 2
				// replaces the usual background.
				if (previousScreen != 35) {
					drawBackground(1);
				} else {
					if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
						overlaySprite.drawFrame(screenGraphics, 0, 240, 160, 0, 0, 0);
					} else {
						overlaySprite.drawFrame(screenGraphics, 2, 240, 160, 0, 0, 0);
					}
				}
				font.setPalette(2);
				// Vertical anchor per menu: 65 for menu 2, 160 for menu 4, 30 for menus 0, 3, 6
				// and 7, and 88 for the rest.
				drawMenuFrame(currentMenu, 240, currentMenu == 2 ? 65 : currentMenu == 4 ? 160 : (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) ? 30 : 88);
				font.setPalette(2);
				needsRedraw = false;
			}
			if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(32) || isKeyPressed(131072) || isKeyPressed(262144) || isKeyPressed(65536)) {
				needsRedraw = true;
			}
		}
		if (popupOpen) {
			updateConfirmPopup();
		} else {
			int count;
			// Menu 2 lists the entries from thresholds[currentPage] up to the smaller of the
			// slot's count and thresholds[currentPage + 1]; with a page range of 0 to 4, a count
			// of 3 gives 3 entries and a count of 7 gives 4.
			if (unlockedLevelCounts[difficultyMode] - 1 < thresholds[currentPage + 1]) {
				count = unlockedLevelCounts[difficultyMode];
			} else {
				count = thresholds[currentPage + 1];
			}
			moveGridCursor(currentMenu == 2 ? count - thresholds[currentPage] : menuItems[currentMenu].length);
		}
		handleMenuKeys(currentMenu);
	}

	/**
	 * Inserts value before position pos, shifting later entries right; inserting 9 at 1 into
	 * [5,6,7] gives [5,9,6,7]. No change is made if that exact value already sits at pos, and pos
	 * must be an existing index because that entry is read first.
	 */
	private static void insertMenuItem(int value, int menu, int pos) {
		if (menuItems[menu][pos] == value) {
			return;
		}
		int i = 0;
		int[] newArray = new int[menuItems[menu].length + 1];
		while (i < menuItems[menu].length && i != pos) {
			newArray[i] = menuItems[menu][i];
			i++;
		}
		newArray[i] = value;
		for (i++; i < menuItems[menu].length + 1; i++) {
			newArray[i] = menuItems[menu][i - 1];
		}
		menuItems[menu] = newArray;
	}

	/**
	 * Builds a copy one entry shorter that leaves out the matching entry, and keeps it only when a
	 * match was found; removing 103 from [1,103,4] gives [1,4], while an absent value leaves the
	 * row as it was.
	 */
	private static void removeMenuItem(int value, int menu) {
		int i = 0;
		int newi = 0;
		boolean removed = false;
		int[] newArray = new int[menuItems[menu].length - 1];
		while (i < menuItems[menu].length) {
			if (menuItems[menu][i] == value) {
				i++;
				removed = true;
			}
			// Stops copying once the shorter array is full, which also ends the loop when the
			// match was the last entry.
			if (newi >= newArray.length) {
				break;
			}
			newArray[newi] = menuItems[menu][i];
			i++;
			newi++;
		}
		if (removed) {
			menuItems[menu] = newArray;
		}
	}

	/**
	 * Applies one frame of menu input. While popupOpen the popup (updateConfirmPopup()) takes the
	 * answer and 262144 here only closes it. Otherwise 262144 steps back from the menu and the
	 * combined mask 196640 (131072 + 65536 + 32) selects the entry under the cursor.
	 */
	private static void handleMenuKeys(int menu) {
		if (popupOpen) {
			if (isKeyPressed(262144)) {
				popupOpen = false;
				screenFrames = 0;
			}
		} else if (isKeyPressed(262144)) {
			viaLevelList = false;
			if (menu == 0 || menu == 3) {
				// Backing out of menus 0 or 3 opens the same confirm dialog as item 8, so
				// confirming it reaches screen 11.
				popupOpen = true;
				cursorIndex = 1;
				popupId = 8;
				playSound(10);
			} else if (menu == 2) {
				menuTopRow = 0;
				cursorIndex = 0;
				viaLevelList = true;
				setScreen(2);
				currentMenu = 9;
			} else if (menu == 9) {
				setScreen(2);
				if (screenState == 2) {
					if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
						if (menuItems[currentMenu][0] == 101) {
							cursorIndex = 2;
						} else {
							cursorIndex = 1;
						}
					}
				}
			} else if (menu == 1) {
				playSound(10);
				clearKeyState();
				setScreen(STATE_PLAYING);
				hudDirty = true;
				// Returns early so the shared playSound(8) below is not issued for menu 1.
				return;
			} else if (menu == 8) {
				setScreen(2);
				if (screenState == 2) {
					if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
						if (menuItems[currentMenu][0] == 101) {
							cursorIndex = 2;
						} else {
							cursorIndex = 1;
						}
					}
				}
			}
			if (menu == 0 || menu == 3 || menu == 6 || menu == 7 || menu == 10) {
			} else {
				playSound(8);
			}
		} else if (isKeyPressed(196640) && cursorIndex != -1) {
			if (menu == 2) {
				frontImage = null;
				backImage = null;
				System.gc();
				// The cursor is relative to the current page, so cursor 1 on a page starting at
				// thresholds entry 4 selects currentLevel 5.
				currentLevel = cursorIndex + thresholds[currentPage];
				writeShort(saveData, 18, (short) 0);
				cursorIndex = 0;
				setScreen(STATE_LEVEL_INTRO);
				return;
			}
			if (menu == 4) {
				frontImage = null;
				backImage = null;
				difficultyMode = cursorIndex;
				writeByte(saveData, 8, (byte) difficultyMode);
				writeShort(saveData, 18, (short) 0);
				// viaLevelList records that this menu was reached from the level list, so the
				// choice returns there rather than starting screen 9.
				if (viaLevelList) {
					viaLevelList = false;
					cursorIndex = 0;
					currentMenu = 2;
				} else {
					setScreen(STATE_LEVEL_INTRO);
					cursorIndex = 1;
					currentMenu = 1;
				}
				return;
			}
			// Items 80, 81 and 137 stay on the current screen, so they skip the screen-10 request
			// that every other item makes.
			if (menuItems[menu][cursorIndex] != 81 && menuItems[menu][cursorIndex] != 80 && menuItems[menu][cursorIndex] != 137) {
				playSound(10);
			}
			switch (menuItems[menu][cursorIndex]) {
				case 0:
					popupOpen = true;
					cursorIndex = 1;
					popupId = 0;
					break;
				case 1:
					// Any progress in the low nibbles of slot bytes 15 to 17, or this slot's bit
					// in byte 9, sends the choice to screen 30 instead of wiping the save at once.
					if ((readByte(saveData, 15) & 0xF) > 0 || (readByte(saveData, 16) & 0xF) > 0 || (readByte(saveData, 17) & 0xF) > 0 || (readByte(saveData, 9) & (1 << difficultyMode)) != 0) {
						setScreen(30);
						cursorIndex = 1;
					} else {
						if ((flagsB & 0x10) != 0) {
							flagsB = 0x10;
						} else {
							flagsB = 0;
						}
						currentLevel = 0;
						difficultyMode = readByte(saveData, 8);
						unlockedLevelCounts[0] = 0;
						unlockedLevelCounts[1] = 0;
						unlockedLevelCounts[2] = 0;
						// With all counts zero each slot byte becomes 0; byte 16 keeps only its
						// 0x80 bit when that bit was set.
						writeByte(saveData, 15, unlockedLevelCounts[0] | unlockedLevelCounts[0] << 4);
						if ((readByte(saveData, 16) & 0x80) == 0x80) {
							writeByte(saveData, 16, 0x80);
						} else {
							writeByte(saveData, 16, unlockedLevelCounts[1] | unlockedLevelCounts[1] << 4);
						}
						writeByte(saveData, 17, unlockedLevelCounts[2] | unlockedLevelCounts[2] << 4);
						syncSaveRecord(true);
						clearScores();
						setScreen(STATE_LEVEL_INTRO);
						cursorIndex = 1;
						currentMenu = 1;
					}
					hasHardReset = false;
					bonusPending = false;
					break;
				case 2:
					frontImage = null;
					backImage = null;
					// Bits 4 to 6 of the slot byte hold the stored currentLevel: a slot byte of 0xB3
					// gives (0x30) >> 4 = 3.
					currentLevel = (readByte(saveData, 15 + difficultyMode) & 0x70) >> 4;
					savedHealthCap = (byte) readShort(saveData, 45);
					// A stored zero falls back to the defaults 60 and 44, the same values
					// updateLoadStep uses.
					if (savedHealthCap == 0) {
						savedHealthCap = 60;
					}
					savedAgility = (byte) readShort(saveData, 47);
					if (savedAgility == 0) {
						savedAgility = 44;
					}
					difficultyMode = readByte(saveData, 8);
					flagsB = readByte(saveData, 11);
					cursorIndex = 1;
					currentMenu = 1;
					setScreen(STATE_LEVEL_INTRO);
					hasHardReset = false;
					bonusPending = false;
					break;
				case 3:
					cursorIndex = 0;
					difficultyMode = readByte(saveData, 8);
					if (Actor.debugEnabled) {
						// Each slot's entry count is its low-nibble progress plus one (nibble 2
						// gives 3 entries); Actor.debugEnabled raises all three to 7.
						unlockedLevelCounts[0] = unlockedLevelCounts[1] = unlockedLevelCounts[2] = 7;
					} else {
						unlockedLevelCounts[0] = (readByte(saveData, 15) & 0xF) + 1;
						unlockedLevelCounts[1] = (readByte(saveData, 16) & 0xF) + 1;
						unlockedLevelCounts[2] = (readByte(saveData, 17) & 0xF) + 1;
					}
					currentMenu = 2;
					viaLevelList = true;
					break;
				case 4:
					if (screenState == 2) {
						setScreen(2);
						currentMenu = 8;
						// Bit 7 of byte 15 decides whether menu 8 offers item 103, inserted at
						// position 2 or removed.
						if ((readByte(saveData, 15) & 0x80) == 0x0) {
							removeMenuItem(103, 8);
						} else {
							insertMenuItem(103, 8, 2);
						}
					} else {
						cursorIndex = 0;
						menuTopRow = 0;
						setScreen(37);
					}
					break;
				case 6:
					cursorIndex = 0;
					setScreen(5);
					break;
				case 7:
					setScreen(6);
					break;
				case 8:
					popupOpen = true;
					cursorIndex = 1;
					popupId = 8;
					break;
				case 11:
					clearKeyState();
					setScreen(STATE_PLAYING);
					cursorIndex = 0;
					popupId = 11;
					hudDirty = true;
					break;
				case 12:
					if (Actor.checkpointReached) {
						cursorIndex = 0;
					}
					setScreen(33);
					needsRedraw = true;
					break;
				case 80:
					if (musicEnabled) {
						stopSound();
						musicEnabled = false;
					} else {
						musicEnabled = true;
						audioActive = true;
						if (menu == 10) {
							playSound(3);
						} else {
							playSound(0);
						}
					}
					screenFrames = 0;
					// When both musicEnabled and soundEffectsEnabled end up false, audioActive is
					// cleared, the store is closed and currentSound returns to 0; case 81 repeats
					// this.
					if (musicEnabled || soundEffectsEnabled) {
					} else {
						audioActive = false;
						stopSound();
						currentSound = 0;
					}
					cursorIndex = -1;
					appState.selectedRow = -1;
					break;
				case 81:
					if (soundEffectsEnabled) {
						soundEffectsEnabled = false;
					} else {
						stopSound();
						soundEffectsEnabled = true;
						audioActive = true;
						if (isSoundPlaying()) {
							stopSound();
						}
						playSound(10);
					}
					screenFrames = 0;
					if (musicEnabled || soundEffectsEnabled) {
					} else {
						audioActive = false;
						stopSound();
						currentSound = 0;
					}
					cursorIndex = -1;
					appState.selectedRow = -1;
					break;
				case 84:
					if (readByte(saveData, 15) == 0 && readByte(saveData, 16) == 0 && readByte(saveData, 17) == 0 && readByte(saveData, 9) == 0) {
						setScreen(301);
					} else {
						popupOpen = true;
						cursorIndex = 1;
						popupId = 84;
					}
					break;
				case 96:
					currentLevel = 0;
					hasHardReset = true;
					bonusPending = true;
					cursorIndex = 0;
					syncSaveRecord(true);
					setScreen(STATE_LEVEL_INTRO);
					cursorIndex = 1;
					currentMenu = 1;
					break;
				case 101:
					setScreen(4);
					cursorIndex = 0;
					break;
				case 103:
					// Cycles the slot index through 0..1, or through 0..2 when byte 16 has bit
					// 0x80, and saves it in byte 8.
					difficultyMode = (difficultyMode + 1) % ((readByte(saveData, 16) & 0x80) == 0 ? 2 : 3);
					writeByte(saveData, 8, (byte) difficultyMode);
					// Copies the low nibble into bits 4 to 6 and keeps bit 7 and the nibble: 0x83
					// becomes 0x83 | 0x30 = 0xB3, which case 2 later reads back as 3.
					writeByte(saveData, 15 + difficultyMode, (readByte(saveData, 15 + difficultyMode) & 0x8F) | ((readByte(saveData, 15 + difficultyMode) & 0xF) << 4));
					syncSaveRecord(true);
					cursorIndex = -1;
					appState.selectedRow = -1;
					break;
				case 134:
					cursorIndex = 0;
					currentMenu = 9;
					break;
				case 137:
					Thread urlThread = new Thread(new Runnable() {
						// Read when the Runnable is built, on the menu thread, before the new
						// thread starts.
						String url = midlet.getAppProperty("URL-SUPPORT");

						public final void run() {
							Game.openUrl(url.trim());
						}
					});
					urlThread.start();
					// The menu thread waits one second after starting the request thread before
					// resetting the cursor.
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
					cursorIndex = -1;
					appState.selectedRow = -1;
					break;
			}
		}
	}

	/**
	 * Staged start-up loader keyed to screenFrames: frame 2 reads the save, 3 page and guild data,
	 * 4 the sine table and application properties, 6 the store, 8 sprite 17, 10 the focus item, 11
	 * to 29 the sound resources 0 to 18, and any frame past 30 moves on to screen 18. Exceptions
	 * are swallowed so one failing step does not stop later frames.
	 */
	private static void updateLoadStep() {
		try {
			if (screenFrames == 2) {
				syncSaveRecord(false);
				difficultyMode = readByte(saveData, 8);
				flagsB = readByte(saveData, 11);
				coins = readShort(saveData, 33);
				// Counts outside 0 to 999 are clamped to 999.
				if (coins < 0 || coins > 999) {
					coins = 999;
				}
				savedHealthCap = (byte) readShort(saveData, 45);
				if (savedHealthCap == 0) {
					savedHealthCap = 60;
				}
				savedAgility = (byte) readShort(saveData, 47);
				if (savedAgility == 0) {
					savedAgility = 44;
				}
				// The loaded values become both the current caps and the saved baseline.
				healthCap = savedHealthCap;
				agility = savedAgility;
			} else if (screenFrames == 3) {
				loadPageData(8);
				loadGuild();
			} else if (screenFrames == 4) {
				initSinTable();
				String bloodProperty;
				bloodEnabled = (bloodProperty = GloftASC3.instance.getAppProperty("HAS-BLOOD")) == null ? false : bloodProperty.equals("1");
				String property_url;
				// The support-link item 137 is taken out of menu 1 when URL-SUPPORT is missing or
				// "0".
				if ((property_url = midlet.getAppProperty("URL-SUPPORT")) == null || property_url.equals("0")) {
					removeMenuItem(137, 1);
				}
			} else if (screenFrames == 6) {
				initSound();
			} else if (screenFrames == 8) {
				loadPack("/6");
				sprites[17] = loadSprite(17);
				sprites[17].markDirty(3);
				Sprite.setFlags(3, 10);
				releasePack();
			} else if (screenFrames == 10) {
				initPortraitActor();
			} else if (screenFrames > 10 && screenFrames < 30) {
				// Only the first resource call passes true as its first flag and only the last
				// passes true as its second, which marks the start and end of the batch.
				if (screenFrames == 11) {
					loadSoundSample(screenFrames - 11, true, false);
				} else if (screenFrames == 29) {
					loadSoundSample(screenFrames - 11, false, true);
				} else {
					loadSoundSample(screenFrames - 11, false, false);
				}
			} else if (screenFrames > 30) {
				screenFrames = 0;
				setScreen(18);
				playSound(0);
			}
		} catch (Exception e) {
			e.toString();
		}
		if (screenFrames > 0) {
			screenGraphics.setColor(0);
			fillMirroredRect(screenGraphics, 0, 0, 480, 320);
			screenGraphics.setColor(0xFFFFFF);
			drawMirroredRect(screenGraphics, 30, 301, 420, 10);
			screenGraphics.setColor(0xFF0000);
			// The fill grows by 419/30 pixels per frame; frame 15 gives 209 pixels and frame 30
			// gives the full 419 inside the 420-pixel outline.
			fillMirroredRect(screenGraphics, 31, 302, (screenFrames * 419) / 30, 9);
			font.setPalette(3);
			font.drawString(screenGraphics, getPageString(0, 26), 240, 290, 3);
		}
	}

	/**
	 * Shows the splash image and moves straight to screen 1, so it runs once per entry; table /5
	 * loads only while no splash sprite exists, and startTime is set only on the first call.
	 */
	private static void showSplash() throws Exception {
		screenGraphics.setClip(0, 0, 320, 480);
		screenGraphics.setColor(0);
		fillMirroredRect(screenGraphics, 0, 0, 480, 320);
		try {
			if (splashSprite == null) {
				loadPack("/5");
			}
			splashSprite = loadSprite(30);
			splashSprite.buildCache(0, 0, -1, -1);
			splashSprite.setImage(null, 0, 0);
			releasePack();
		} catch (Exception e) {
		}
		splashSprite.drawFrame(screenGraphics, 0, 240, 170, 0, 0, 0);
		if (startTime == 0L) {
			startTime = System.currentTimeMillis();
		}
		setScreen(1);
	}

	/**
	 * Moves letterboxHeight toward letterboxTarget by at most 50 per call and snaps when the gap is
	 * under 50; with letterboxTarget 0 and letterboxHeight 120 it steps 70, 20, 0. Matching black
	 * bars of height letterboxHeight cover the top and bottom edges.
	 */
	private static void animateCurtain() {
		if (letterboxTarget != letterboxHeight) {
			int delta;
			if ((delta = letterboxTarget - letterboxHeight) > -50 && delta < 50) {
				letterboxHeight = letterboxTarget;
			} else {
				letterboxHeight += delta > 0 ? 50 : -50;
			}
		}
		screenGraphics.setClip(0, 0, 320, 480);
		if (letterboxHeight > 0) {
			screenGraphics.setColor(0);
			fillMirroredRect(screenGraphics, 0, 0, 480, letterboxHeight);
			fillMirroredRect(screenGraphics, 0, 320 - letterboxHeight, 480, letterboxHeight);
			// When the top bar is 64 pixels tall or less it no longer covers the HUD, so a full
			// HUD redraw is requested.
			if (letterboxHeight <= 64) {
				hudDirty = true;
			}
		}
	}

	/**
	 * Creates the HUD frame and bar actors on sprites[17]: healthCap 60, 80 or any other value
	 * selects frame states 12/13/14 (or 15/16/17 on currentLevel 1) and bar states 53/54/55.
	 */
	private static void initHud() {
		hudFrameActor = null;
		hudFrameActor = new Actor();
		hudFrameActor.sprite = sprites[17];
		hudGaugeActor = null;
		hudGaugeActor = new Actor();
		hudGaugeActor.sprite = sprites[17];
		if (healthCap == 60) {
			if (currentLevel == 1) {
				hudFrameActor.setState(15);
			} else {
				hudFrameActor.setState(12);
			}
			hudGaugeActor.setState(53);
		} else if (healthCap == 80) {
			if (currentLevel == 1) {
				hudFrameActor.setState(16);
			} else {
				hudFrameActor.setState(13);
			}
			hudGaugeActor.setState(54);
		} else {
			if (currentLevel == 1) {
				hudFrameActor.setState(17);
			} else {
				hudFrameActor.setState(14);
			}
			hudGaugeActor.setState(55);
		}
		hudFrameActor.posX = hudGaugeActor.posX = 0;
		hudFrameActor.posY = hudGaugeActor.posY = 0;
		animFrame = 0;
		initAimReticle();
	}

	private static void drawSubtitle() {
		if (bannerText != null && messageTimer != 0) {
			screenGraphics.setColor(0);
			fillMirroredRect(screenGraphics, 0, 125, 480, 60);
			font.drawText(screenGraphics, bannerText, 240, 155, 3);
			if (messageTimer > 0) {
				messageTimer--;
			}
			if (messageTimer == 0) {
				bannerText = null;
				hudDirty = true;
			}
		}
	}

	/**
	 * Draws the top HUD. It redraws the whole bar when hudDirty is set, or only the coin area
	 * (hudCoinsDirty) or the gauge (hudGaugeDirty) otherwise, and then adds the banner and countdown.
	 * The background colour follows currentLevel.
	 */
	private static void drawHud() {
		int color = 0;
		if (currentLevel == 0 || currentLevel == 1 || currentLevel == 3) {
			color = 0x486050;
		} else if (currentLevel == 2 || currentLevel == 6) {
			color = 0x404850;
		} else {
			color = 0x303050;
		}
		if (hudDirty || hudFrameActor.action == 30 || hudFrameActor.action == 31) {
			setMirroredClip(screenGraphics, 0, 0, 480, 64);
			if (hudDirty) {
				hudCoinsDirty = false;
				hudGaugeDirty = false;
			}
			if (hudCoinsDirty) {
				setMirroredClip(screenGraphics, 407, 32, 32, 20);
			} else if (hudGaugeDirty) {
				int[] bounds = hudGaugeActor.updateBounds();
				setMirroredClip(screenGraphics, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
			}
			screenGraphics.setColor(color);
			fillMirroredRect(screenGraphics, 0, 0, 480, 64);
			fillMirroredRect(screenGraphics, 0, 0, 480, 0);
			fillMirroredRect(screenGraphics, 0, 64, 480, 0);
			screenGraphics.setColor(0x24B1D9);
			// Ensures healthCap is never zero, since it is the divisor for the gauge width below.
			if (healthCap == 0) {
				healthCap = 60;
			}
			if (hudFrameActor.action == 30 || hudFrameActor.action == 31) {
				// At the end of an upgrade animation the cap rises by 20 up to 100, and agility
				// gains 14 only when the cap was not clamped: 80 becomes 100 with +14, while 100
				// stays 100 with no gain.
				if (hudFrameActor.isAnimDone()) {
					healthCap += 20;
					if (healthCap > 100) {
						healthCap = 100;
					} else {
						agility += 14;
					}
					Actor.playerHealth[1] = healthCap;
					if (hudFrameActor.action == 30) {
						hudFrameActor.setState(13);
						hudGaugeActor.setState(54);
					} else {
						hudFrameActor.setState(14);
						hudGaugeActor.setState(55);
					}
				}
			}
			if (Actor.playerHealth[1] > healthCap) {
				Actor.playerHealth[1] = healthCap;
			}
			if (hudCoinsDirty || hudGaugeDirty) {
			} else {
				setMirroredClip(screenGraphics, 0, 0, 480, 320);
			}
			hudFrameActor.draw(0, 0);
			hudFrameActor.advanceFrame();
			int[] bounds = hudGaugeActor.updateBounds();
			// The gauge is clipped to the share of its bounds given by the current value: bounds
			// 100 wide, value 30 and cap 60 give 50 pixels.
			int width = (bounds[2] - bounds[0]) * Actor.playerHealth[1] / healthCap;
			// a non-empty bar is always at least 2 pixels wide
			setMirroredClip(screenGraphics, bounds[0], bounds[1], Actor.playerHealth[1] == 0 || width > 1 ? width : 2, bounds[3] - bounds[1]);
			hudGaugeActor.draw(0, 0);
			hudGaugeActor.advanceFrame();
			if (hudCoinsDirty || hudGaugeDirty) {
			} else {
				setMirroredClip(screenGraphics, 0, 0, 480, 320);
			}
			hudDirty = false;
			setMirroredClip(screenGraphics, 380, 0, 100, 64);
			screenGraphics.setColor(color);
			fillMirroredRect(screenGraphics, 380, 0, 100, 64);
			sprites[17].drawFrame(screenGraphics, 94, 380, 32, 0, 0, 0);
			font.setPalette(3);
			font.drawString(screenGraphics, " " + stageCoins, 412, 28, 6);
			hudGaugeDirty = false;
			hudCoinsDirty = false;
		}
		drawSubtitle();
		// The countdown shows in whole seconds (countdown / 1000) only while showTimer is set, the
		// game is not paused and the screen is not 14.
		if (paused || !showTimer || screenState == 14) {
		} else {
			setMirroredClip(screenGraphics, 0, 0, 480, 320);
			screenGraphics.setColor(0);
			screenGraphics.setColor(0xFFFF00);
			int style = font.palette;
			font.setPalette(0);
			font.drawString(screenGraphics, getPageString(0, 75) + ":" + countdown / 1000L, 2, 42, 20);
			font.setPalette(style);
		}
	}

	private static void initAimReticle() {
		aimReticle = new Actor();
		aimReticle.sprite = getSprite(17);
	}

	/**
	 * Adds a coin and flags both the full redraw and the coin area, so the next drawHud repaints
	 * the new count.
	 */
	public static void addCoin() {
		stageCoins++;
		hudDirty = true;
		hudCoinsDirty = true;
	}

	/**
	 * Refills the gauge value to its cap and requests the same HUD redraw as addCoin.
	 */
	public static void refillHealth() {
		Actor.playerHealth[1] = healthCap;
		hudDirty = true;
		hudCoinsDirty = true;
	}
/*
 * Loads a level in numbered steps, builds its entities from packed records, keeps their state in
 * fixed-size save records, and draws the tile map and per-entity bars. runLoadStep is called with
 * rising step numbers: page data, the off-screen buffer, the tile sheets, the level file, the
 * sprites the level needs, and finally loadStage. Entities live in activeEntities, and slots freed
 * by removeEntity are reused through a stack of indices. drawTileBackground repaints only the newly
 * exposed tiles into a wrapping 510 by 300 image, and blitTileBuffer copies the visible part of
 * that image to the screen in up to four pieces.
 */
/**
 * All state is static, so every method here reads and writes the same level, entity and buffer
 * fields; unloadStage and clearActiveEntities are what reset them.
 */
	/**
	 * Off-screen tile image made by createBuffer and dropped by unloadStage; drawTilesToBuffer
	 * draws into it through bufferGraphics, and drawBackgroundRegion copies from it.
	 */
	/**
	 * When true, the next drawTileBackground repaints the whole visible tile range instead of only the
	 * new strips.
	 */
	/**
	 * bufferFirstCol..bufferLastCol and bufferFirstRow..bufferLastRow are the inclusive tile columns
	 * and rows that the buffer currently holds, as recorded at the end of drawTileBackground.
	 */
	/**
	 * Stack of activeEntities indices freed by removeEntity; freeCount is its depth,
	 * and addEntity pops from it before growing activeCount.
	 */
	/**
	 * Indexed by an entity's saveIndex; removeEntity writes -99 there for
	 * persisted entities.
	 */
	/**
	 * Packed entity records: a count byte, then that many 16-bit values, repeated to the end of
	 * the array.
	 */
	/**
	 * One flag per sprite id 0..32, set by markLevelSprites and read by load steps 10..42.
	 */
	/**
	 * tileData and backdropTiles hold one tile index byte per cell (0xff means empty);
	 * tileTransforms and backdropTransforms pack two transform bits per cell.
	 */

	private static void drawEntityBar(Actor barActor) {
		// Health bar for kind 21; it is drawn only on screen state 8, and never when the state is
		// 0 or 15 or when isScriptRunning is true.
		if (barActor.kind == 21) {
			if (barActor.action == 15) {
				return;
			}
			if (barActor.action == 0) {
				return;
			}
			if (isScriptRunning()) {
				return;
			}
			if (screenState != STATE_PLAYING) {
				return;
			}
			sprites[17].drawFrame(screenGraphics, 76, 241, 298, 0, 0, 0);

			// Below 60 the bar alternates red and white on even and odd screenFrames; below 300 it is
			// yellow, otherwise green.
			if (barActor.hitPoints < 60) {
				screenGraphics.setColor(screenFrames % 2 == 0 ? 0xff0000 : 0xffffff);
			} else if (barActor.hitPoints < 300) {
				screenGraphics.setColor(0xffff00);
			} else {
				screenGraphics.setColor(0x00ff00);
			}
			// Width is health scaled to 205 pixels at 600, so health 300 gives 300*205/600 = 102
			// pixels.
			fillMirroredRect(screenGraphics, 138, 296,
					barActor.hitPoints * 205 / 600, 2);
		} else if (barActor.kind == 0
				&& (barActor.action == 138 || (barActor.action == 157 && barActor.partner != null))) {
			int[] bbox = barActor.bounds;
			screenGraphics.setColor(0xffffff);
			// State 138 puts the gauge 20 pixels above the box; state 157 with an attachment puts
			// it 12 pixels below.
			if (barActor.action != 157) {

				drawMirroredRect(screenGraphics, bbox[0] - cameraLeft,
						bbox[1] - cameraTop - 20, 35 + 0, 4);
				screenGraphics.setColor(0xff0000);

				// Fill is 33*Actor.holdCharge/40, so Actor.holdCharge 40 fills the full 33 pixels
				// inside the 35-pixel outline.
				fillMirroredRect(screenGraphics, bbox[0] - cameraLeft + 1,
						bbox[1] - cameraTop - 19, 0 + 33 * Actor.holdCharge
								/ 40, 3);
			} else {

				drawMirroredRect(screenGraphics, bbox[0] - cameraLeft, bbox[1]
						- cameraTop + 12, 35 + 0, 4);
				screenGraphics.setColor(0xff0000);

				fillMirroredRect(screenGraphics, bbox[0] - cameraLeft + 1,
						bbox[1] - cameraTop + 13, 0 + 33 * Actor.holdCharge
								/ 40, 3);
			}
		} else if (barActor.kind == 4 && barActor.action == 24) {

			screenGraphics.setColor(0x7f7f7f);
			fillMirroredRect(screenGraphics, 106, 106, 106, 4);
			screenGraphics.setColor(0xffffff);
			drawMirroredRect(screenGraphics, 105, 105, 107, 5);
			screenGraphics.setColor(0xd800);
			// The fixed bar at (106,106) fills in proportion progress/progressMax, so progressMax
			// must not be zero.
			fillMirroredRect(screenGraphics, 106, 106, 0 + 106 * barActor.progress
					/ barActor.progressMax, 4);

			barActor.sprite.drawFrame(screenGraphics, 0, 106, 80, 0, 0, 0);
		} else if (barActor.kind == 4 && barActor.action == 40) {
			int[] bbox = barActor.bounds;
			screenGraphics.setColor(0xffffff);
			drawMirroredRect(screenGraphics, bbox[0] - cameraLeft, bbox[1]
					- cameraTop + 15, 35 + 0, 4);
			screenGraphics.setColor(0xff0000);

			fillMirroredRect(screenGraphics, bbox[0] - cameraLeft + 1, bbox[1]
					- cameraTop + 16, 0 + 33 * Actor.holdCharge
					/ 40, 3);
		} else if (barActor.kind == 9 && barActor.busy == 1 && barActor.action != 27
				&& barActor.action != 24 && barActor.action != 0) {
			int[] bbox = barActor.bounds;
			// Rank 1 and 2 widen the bar and raise the full value; with bonusValues 100 and rank 2,
			// fullHealth is 120, barWidth is 39, and health 60 draws 60*39/120 = 19 pixels.
			int barWidth = 33;
			int fullHealth = Actor.bonusValues[difficultyMode];

			if (barActor.guardRank == 1) {
				barWidth = 36;
				fullHealth = Actor.bonusValues[difficultyMode] * 11 / 10;
			} else if (barActor.guardRank == 2) {
				barWidth = 39;
				fullHealth = Actor.bonusValues[difficultyMode] * 6 / 5;
			}
			screenGraphics.setColor(0xffffff);
			drawMirroredRect(screenGraphics, barActor.posX - (barWidth >> 1) - cameraLeft,
					bbox[1] - cameraTop - 9 + 64, barWidth + 1, 4);
			// Green while health is above half of fullHealth; at half or below it blinks red and white
			// with screenFrames.
			screenGraphics.setColor((barActor.hitPoints > (fullHealth >> 1)) ? 0xff00 : screenFrames % 2 == 0 ? 0xff0000 : 0xffffff);

			fillMirroredRect(screenGraphics, barActor.posX - (barWidth >> 1) - cameraLeft
					+ 1, bbox[1] - cameraTop - 10
					+ 64 + 2, barActor.hitPoints * barWidth / fullHealth, 3);
		}

	}

	private static void loadTileSheetStep(int i) throws Exception {
		// Steps 0 to 3 are run in order by runLoadStep steps 4 to 7; other values only run the
		// collection at the end.
		if (i == 0) {
			loadPack("/14");
			backTiles = loadSprite(tileSheetIds[currentLevel * 2 + 0]);
			// Difficulties 4 and 5 select listener and frame 1 for the back tiles; all others use
			// 0.
			if (currentLevel == 4 || currentLevel == 5) {
				backTiles.setPalette(1);
			} else {
				backTiles.setPalette(0);
			}
		} else if (i == 1) {
			// When levelTypes for this currentLevel is 5 the front sheet is never loaded, and
			// drawTilesToBuffer skips front tiles under the same test.
			if (levelTypes[currentLevel] != 5) {
				frontTiles = loadSprite(tileSheetIds[currentLevel * 2 + 1]);
			}
			// New tile sheets invalidate the buffer, so the next camera update repaints it fully.
			bufferDirtyFlag = true;
			releasePack();
		} else if (i == 2) {
			int tilePalette = 0;
			if (currentLevel == 4 || currentLevel == 5) {
				tilePalette = 1;
			}

			backTiles.setPalette(tilePalette);
			backTiles.buildCache(tilePalette, 0, -1, -1);
			backTiles.setReady(true);
		} else if (i == 3) {
			if (levelTypes[currentLevel] != 5) {
				byte tilePalette = tileSheetPalettes[currentLevel * 2 + 1];
				frontTiles.setPalette(tilePalette);
				frontTiles.buildCache(tilePalette, 0, -1, -1);
				frontTiles.setReady(true);
			}
		}
		System.gc();
	}

	private static void collectGarbage() {
		System.gc();
	}

	/**
	 * Keeps an existing image and graphics, but always marks the buffer dirty so its content is
	 * repainted before use.
	 */
	private static void createBuffer() {
		if (bufferImage == null) {
			bufferImage = Image.createImage(300, 510);
		}

		if (bufferGraphics == null) {
			bufferGraphics = bufferImage.getGraphics();
		}

		bufferDirtyFlag = true;
	}

	private static void drawTileBackground(int cameraXIn, int cameraYIn) {
		// Integer division truncates toward zero, so a negative y is shifted down one tile first;
		// y = -10 gives -40/30 = -1 rather than 0. The shift is undone after the divisions.
		if (cameraYIn < 0) {
			cameraYIn -= 30;
		}
		int firstTileCol;
		// Tiles are 30 pixels; the view is 480 by 256, so camera x = 95 covers columns 3 to
		// (95+479)/30 = 19.
		int fillLeft = firstTileCol = cameraXIn / 30;
		int lastTileCol;
		int fillRight = lastTileCol = (cameraXIn + 480 - 1) / 30;
		int firstTileRow = cameraYIn / 30;
		int lastTileRow = (cameraYIn + 256 - 1) / 30;
		if (cameraYIn < 0) {
			cameraYIn += 30;
		}
		if (firstTileCol < 0) {
			firstTileCol = 0;
			fillLeft = 0;
		} else if (firstTileCol > tileStrideX - 1) {
			firstTileCol = tileStrideX - 1;
		}
		// Rows are clamped at 0 except when levelTypes for this currentLevel is 3, which lets negative
		// rows through; drawBackTile rejects the resulting negative indices.
		if (firstTileRow < 0 && levelTypes[currentLevel] != 3) {
			firstTileRow = 0;
		} else if (firstTileRow > tileStrideY - 1) {
			firstTileRow = tileStrideY - 1;
		}
		// only the newly exposed tile columns and rows are drawn into the buffer
		if (bufferDirtyFlag == false
				&& (firstTileCol != bufferFirstCol || lastTileCol != bufferLastCol)) {
			// If the new column range overlaps the old one, only the new columns on one side are
			// drawn. fillLeft or fillRight is then narrowed to the old range so the row pass below
			// does not redraw those columns.
			if (lastTileCol >= bufferFirstCol && firstTileCol <= bufferLastCol) {
				if (firstTileCol < bufferFirstCol) {
					fillLeft = bufferFirstCol;
					drawTilesToBuffer(firstTileCol, firstTileRow, bufferFirstCol - 1, lastTileRow);
				} else if (lastTileCol > bufferLastCol) {
					fillRight = bufferLastCol;
					drawTilesToBuffer(bufferLastCol + 1, firstTileRow, lastTileCol, lastTileRow);
				}
			} else {
				bufferDirtyFlag = true;
			}
		}
		if (bufferDirtyFlag == false
				&& (firstTileRow != bufferFirstRow || lastTileRow != bufferLastRow)) {
			// Same for rows: new rows are drawn only across fillLeft..fillRight, and a range that
			// does not overlap forces a full repaint.
			if (lastTileRow >= bufferFirstRow && firstTileRow <= bufferLastRow) {
				if (firstTileRow < bufferFirstRow) {
					drawTilesToBuffer(fillLeft, firstTileRow, fillRight, bufferFirstRow - 1);
				} else if (lastTileRow > bufferLastRow) {
					drawTilesToBuffer(fillLeft, bufferLastRow + 1, fillRight, lastTileRow);
				}
			} else {
				bufferDirtyFlag = true;
			}
		}
		if (bufferDirtyFlag == true) {
			bufferDirtyFlag = false;
			drawTilesToBuffer(firstTileCol, firstTileRow, lastTileCol, lastTileRow);
		}
		// Records the range the buffer now holds, which the next call compares against.
		bufferFirstCol = firstTileCol;
		bufferFirstRow = firstTileRow;
		bufferLastCol = lastTileCol;
		bufferLastRow = lastTileRow;
		blitTileBuffer(cameraXIn, cameraYIn);
	}

	private static void drawTilesToBuffer(int firstTileCol, int firstTileRow, int lastTileCol,
			int lastTileRow) {
		// Column i lands at x (i%17)*30 and row r at y (r%10)*30+20, so the buffer is a ring of 17
		// by 10 tiles, that is 510 by 300 pixels.
		for (int tileRow = firstTileRow; tileRow <= lastTileRow; tileRow++) {
			int ringRow = tileRow % 10;
			for (int i = firstTileCol; i <= lastTileCol; i++) {
				int ringCol = i % 17;
				// Front cells use backdropWidthCells as the row stride and back cells use
				// tileStrideX; the back tile is drawn after, so it covers the front tile at the
				// same spot.
				if (levelTypes[currentLevel] != 5) {
					drawFrontTile(bufferGraphics, ringCol * 30, ringRow * 30
							- -20,
							i % backdropWidthCells + tileRow * backdropWidthCells);
				}
				drawBackTile(bufferGraphics, ringCol * 30, ringRow * 30
						- -20,
						i + tileRow * tileStrideX);
			}
		}
	}

	private static void blitTileBuffer(int cameraXIn, int cameraYIn) {
		// A negative y is turned into a positive offset inside the 300-pixel ring before the
		// modulo below.
		if (cameraYIn < 0) {
			cameraYIn = cameraYIn % 300 + 300;
		}
		int ringLeft = cameraXIn % 510, ringTop = cameraYIn % 300, ringRight = (cameraXIn + 480)
				% 510, ringBottom = (cameraYIn + 256) % 300;

		// The view is split where it wraps past the ring's edges; camera x = 400 gives ringLeft = 400
		// and ringRight = 880%510 = 370. The 110 pixels from 400 to 510 go first, then 370 pixels from 0
		// go at screen x 110.
		if (ringRight > ringLeft) {
			if (ringBottom > ringTop) {
				drawBackgroundRegion(ringLeft, ringTop, 480, 256, 0, 64);
			} else {
				drawBackgroundRegion(ringLeft, ringTop, 480, 256 - ringBottom, 0, 64);
				drawBackgroundRegion(ringLeft, 0, 480, ringBottom, 0, 320 - ringBottom);
			}
		} else {
			if (ringBottom > ringTop) {
				drawBackgroundRegion(ringLeft, ringTop, 480 - ringRight, 256, 0, 64);
				drawBackgroundRegion(0, ringTop, ringRight, 256, 480 - ringRight, 64);
			} else {
				drawBackgroundRegion(ringLeft, ringTop, 480 - ringRight, 256 - ringBottom, 0, 64);
				drawBackgroundRegion(ringLeft, 0, 480 - ringRight, ringBottom, 0, 320 - ringBottom);
				drawBackgroundRegion(0, ringTop, ringRight, 256 - ringBottom, 480 - ringRight, 64);
				drawBackgroundRegion(0, 0, ringRight, ringBottom, 480 - ringRight, 320 - ringBottom);
			}
		}
	}

	private static void drawBackgroundRegion(int srcX, int srcY, int copyWidth, int copyHeight,
			int destScreenX, int destScreenY) {
		// Nothing is copied unless bufferReady is set.
		if (bufferReady) {

			// The clip limits drawing to the destination rectangle, and the whole buffer image is
			// drawn at an offset so that the wanted source region falls inside it.
			setClipRegion(destScreenX, destScreenY, copyWidth, copyHeight);
			screenGraphics
					.drawImage(bufferImage, 320 - (destScreenY - srcY) - 300, destScreenX - srcX, 0);
		}
	}

	private static void drawFrontTile(Graphics gr, int bufferX, int bufferY, int cellIndex) {
		// The value 0xff marks an empty cell, which draws nothing.
		if ((backdropTiles[cellIndex] & 0xFF) != 0xff) {
			int flipBits = 0;
			int tileFrame = backdropTiles[cellIndex] & 0xFF;
			// two transform bits per tile, four tiles per byte
			int attrBits = (backdropTransforms[cellIndex >> 2] & 0xFF) >> ((3 - (cellIndex & 3)) << 1) & 3;
			if (attrBits != 0) {
				if ((attrBits & 1) != 0) {
					flipBits = 1;
				}
				if ((attrBits & 2) != 0) {
					flipBits |= 2;
				}
			}
			// When a transform bit is set the draw position moves by one tile on that axis, to
			// keep the transformed tile in the same cell.
			if ((flipBits & 1) != 0) {
				bufferX += 30;
			}
			if ((flipBits & 2) != 0) {
				bufferY += 30;
			}
			frontTiles.drawFrame(gr, tileFrame, bufferX, bufferY, flipBits, 0, 0);
		}
	}

	private static void drawBackTile(Graphics gr, int bufferX, int bufferY, int cellIndex) {
		// Indices outside the back map are skipped; negative rows let through by drawTileBackground
		// reach this point.
		if (cellIndex < 0 || cellIndex >= tileData.length) {
			return;
		}
		if ((tileData[cellIndex] & 0xFF) != 0xff) {
			int flipBits = 0;
			int tileFrame = tileData[cellIndex] & 0xFF;
			int attrBits = (tileTransforms[cellIndex >> 2] & 0xFF) >> ((3 - (cellIndex & 3)) << 1) & 3;
			if (attrBits != 0) {
				if ((attrBits & 1) != 0) {
					flipBits = 1;
				}
				if ((attrBits & 2) != 0) {
					flipBits |= 2;
				}
				if ((attrBits & 4) != 0) {
					flipBits |= 4;
				}
			}
			if ((flipBits & 1) != 0) {
				bufferX += 30;
			}
			if ((flipBits & 2) != 0) {
				bufferY += 30;
			}
			backTiles.drawFrame(gr, tileFrame, bufferX, bufferY, flipBits, 0, 0);
		}
	}

	public static void addEntity(Actor addedEntity) {
		// -98 marks an entity with no save record, so removeEntity will not touch
		// saveFlags for it.
		addedEntity.saveIndex = -98;
		// Freed slots are reused last-freed first; when none are free and the array holds
		// entityCapacity, the entity is not stored.
		if (freeCount > 0) {
			activeEntities[freeSlots[--freeCount]] = addedEntity;
		} else {
			if (activeCount < entityCapacity) {
				activeEntities[activeCount++] = addedEntity;
			}
		}
	}

	public static void removeEntity(Actor removedEntity) {
		if (removedEntity == null) {
			return;
		}
		// Matches by identity. activeCount never shrinks, so removed slots stay null, and
		// every scan of activeEntities must skip nulls.
		for (int i = 0; i < activeCount; i++) {
			if (activeEntities[i] == removedEntity) {
				if (removedEntity.saveIndex != -98) {
					saveFlags[removedEntity.saveIndex] = -99;
				}
				activeEntities[i].release();
				activeEntities[i] = null;
				freeSlots[freeCount++] = i;
				return;
			}
		}
	}

	public static Actor findEntityById(int _id) {
		// currentActor is checked first because kind-0 entities are kept there and not in
		// activeEntities; otherwise the first match in slot order is returned.
		if (currentActor != null && currentActor.entityId == _id) {
			return currentActor;
		}
		for (int i = 0; i < activeCount; i++) {
			if (activeEntities[i] != null) {
				if (activeEntities[i].entityId == _id) {
					return activeEntities[i];
				}
			}
		}
		return null;
	}

	private static void clearSleepingEntities() {
		for (int i = 0; i < sleepingCount; i++) {
			sleepingEntities[i] = null;
		}
		sleepingCount = 0;
	}

	private static Actor findSleepingEntityById(int _id) {
		for (int i = 0; i < sleepingCount; i++) {
			if (sleepingEntities[i] != null) {
				if (sleepingEntities[i].entityId == _id) {
					return sleepingEntities[i];
				}
			}
		}
		return null;
	}

	// each entity record in saveBuffer takes 14 bytes
	public static void saveEntity(Actor _ent, int _num) {
		// Layout: byte 0 state, 1 variant, 2 x, 4 y, 6 status, 10 flags. The stored state is kept,
		// not overwritten, for a kind-9 entity whose stored state is 3 while its own state is
		// nonzero.
		if (_ent.kind != 9 || saveBuffer[_num * 14] != 3 || _ent.action == 0) {
			saveBuffer[_num * 14] = (byte) (_ent.action & 0xff);
		}
		saveBuffer[_num * 14 + 1] = (byte) (_ent.variant & 0xff);

		// x and y are cut to 16 bits, so values outside the short range do not come back
		// unchanged.
		writeShort(saveBuffer, _num * 14 + 2, (short) _ent.posX);
		writeShort(saveBuffer, _num * 14 + 4, (short) _ent.posY);
		writeInt(saveBuffer, _num * 14 + 6, _ent.busy);

		// A kind-9 entity with no health left is saved with bit 0x80 added to its flags.
		if (_ent.kind == 9 && _ent.hitPoints <= 0) {
			writeInt(saveBuffer, _num * 14 + 10, _ent.flags | 0x80);
		} else {
			writeInt(saveBuffer, _num * 14 + 10, _ent.flags);
		}
	}

	private static void loadEntity(Actor _ent, int _num) {
		// State and variant come back unsigned, 0 to 255; flags keep any 0x80 bit that saveEntity
		// added.
		_ent.action = saveBuffer[_num * 14] & 0xff;
		_ent.variant = saveBuffer[_num * 14 + 1] & 0xff;
		_ent.posX = readShort(saveBuffer, _num * 14 + 2);
		_ent.posY = readShort(saveBuffer, _num * 14 + 4);
		_ent.busy = readInt(saveBuffer, _num * 14 + 6);
		_ent.flags = readInt(saveBuffer, _num * 14 + 10);

	}

	private static void resetCollisionRange(TextRenderer _text, int _num,
			int _amount) {
		for (int i = 0; i < _amount; i++) {
			_text.setCollisionStart(_num + i, 0);
			_text.setCollisionEnd(_num + i, 0);
		}
	}

	private static void loadStage(boolean _loadSaved) {
		// Records are read in the same format as markLevelSprites reads them; a record holds at
		// most 20 values, the size of the buffer.
		int recordPos = 0;
		short[] instructionBuffer = new short[20];
		int entityCounter = 0;
		Actor.resetStatics();

		switchZoneCount = 0;
		switchZones = new int[10][];

		// A new stage clears the persistence bytes; a stage loaded from a save keeps them.
		if (!_loadSaved) {
			for (int i = 0; i < entityCapacity; i++) {
				saveFlags[i] = 0;
			}
		}

		for (; recordPos < levelData.length;) {

			byte paramNr = levelData[recordPos++];
			for (int j = 0; j < paramNr; j++) {
				// Low byte unsigned, high byte signed: bytes 0x34 0x12 give 0x1234.
				instructionBuffer[j] = (short) ((levelData[recordPos++] & 0xff) + (levelData[recordPos++] << 8));
			}

			Actor levelEntity = new Actor(instructionBuffer);

			if (levelEntity.kind != 0) {
				// Only entities whose kind is not 0 take save indices, numbered in file order, so
				// the same file always gives the same numbering.
				levelEntity.saveIndex = entityCounter++;

				if (!_loadSaved) {
					saveEntity(levelEntity, entityCounter - 1);
				} else {
					// A record whose state byte is -99 is skipped; the counter has already moved
					// on, so later indices stay aligned.
					if (saveBuffer[(entityCounter - 1) * 14] == -99) {
						continue;
					}

					loadEntity(levelEntity, entityCounter - 1);
				}
			}

			levelEntity.applyLoadedState(instructionBuffer);

			if (levelEntity.kind == 0) {
				// Only the first kind-0 record becomes currentActor. Kind 23 uses a save index but
				// never enters activeEntities.
				if (currentActor == null) {
					currentActor = levelEntity;
				}
			} else if (levelEntity.kind != 23) {

				addEntity(levelEntity);
				// Assumes addEntity appended at the end, which holds while no freed slots are
				// pending, as after clearActiveEntities.
				activeEntities[activeCount - 1].saveIndex = entityCounter - 1;
			}
		}

	}

	private static void clearActiveEntities() {
		for (int i = 0; i < activeCount; i++) {
			if (activeEntities[i] != null) {
				activeEntities[i].release();
				activeEntities[i] = null;
			}
		}
		// Resetting both counts empties the array and the free-slot stack together, so no stale
		// index can be reused.
		activeCount = 0;
		freeCount = 0;
		currentActor = null;
		cameraAnchor = null;
		bannerText = null;

		restoreTiles();

	}

	private static void loadFont() throws Exception {
		loadPack("/2");
		fontCharMap = (short[]) getEntryObject(0);

		font = loadSprite(1);
		font.setCharMap(fontCharMap);
		font.palette = 1;
		releasePack();
	}

	private static void loadLevelFile(int _levelId) throws Exception {
		Actor.keyFlags = false;
		Actor.hitPending = false;
		Actor.engageContactStart = 0L;
		Actor.bonusActive = false;
		Actor.checkpointReached = false;
		spriteWarmupDone = false;
		dialogMode = -1;
		dialogTextIndex = 0;
		dialogTextCount = 0;
		loadPack(levelPackNames[_levelId]);
		// The tile-range and transform fields are not changed here.
		byte[] entityRecords = getEntryBytes(0);
		byte[] scriptRecords = getEntryBytes(6);
		releasePack();

		// Record 0 of the level resource becomes the entity records for loadStage, and record 6
		// goes to loadScripts.
		levelData = entityRecords;
		loadScripts(scriptRecords);
	}

	private static void markLevelSprites() {

		// Flags are cleared first so sprites needed by an earlier level are not loaded again.
		for (int z = 0; z < 33; z++) {
			neededSprites[z] = 0;
		}

		short[] instructionBuffer = new short[20];

		int i = 0;

		for (; i < levelData.length;) {

			byte paramNr = levelData[i++];
			for (int j = 0; j < paramNr; j++) {
				instructionBuffer[j] = (short) ((levelData[i++] & 0xff) + (levelData[i++] << 8));
			}

			// The first value of each record is a type; types past the kindSpriteIds table, or
			// mapped to -1, need no sprite. levelData must already be set by load step 8.
			if (instructionBuffer[0] < Actor.kindSpriteIds.length
					&& Actor.kindSpriteIds[instructionBuffer[0]] != -1) {
				neededSprites[Actor.kindSpriteIds[instructionBuffer[0]]] = 1;
			}
		}

		// No record kind maps to sprite 14: the stages that hand out item 2 (setupStageItems) need
		// it for the rope and the lock-on marker.
		if (levelItems[currentLevel] == 2) {
			neededSprites[14] = 1;
		}
	}

	private static boolean runLoadStep(int step) {
		try {
			// Returns true only once step is past 47, so the caller can keep stepping until true.
			// Steps 0 and below only run the collection in loadTileSheetStep.
			if (step == 1) {
				loadPageData(1 + currentLevel);
				return false;
			}

			if (step == 2) {
				createBuffer();
				return false;
			}

			if (step == 3) {
				loadLevel(currentLevel);
				return false;
			}

			if (step < 8) {
				loadTileSheetStep(step - 4);
				return false;
			}

			if (step == 8) {
				loadLevelFile(currentLevel);
				return false;
			}

			if (step == 9) {
				loadPack("/5");
				markLevelSprites();

				// Sprites 31 and 32 are loaded on every level, but only if not already held.
				if (sprites[31] == null) {
					sprites[31] = loadSprite(31);
					sprites[31].buildCache(0, 0, -1, -1);
					sprites[31].setReady(true);
				}

				if (sprites[32] == null) {
					sprites[32] = loadSprite(32);
					sprites[32].buildCache(0, 0, -1, -1);
					sprites[32].setReady(true);
				}
				return false;
			}

			if (step < 43) {

				// Steps 10 to 42 map to sprite ids 0 to 32 and load only the ones flagged by
				// markLevelSprites; at currentLevel 1, sprite 0 comes from image 20.
				int spriteId = step - 10;

				if (neededSprites[spriteId] == 1) {

					if (spriteId == 0 && currentLevel == 1) {
						sprites[spriteId] = loadSprite(20);
					} else {
						sprites[spriteId] = loadSprite(spriteId);
					}

					// Unless bloodEnabled is set, some collision entries are zeroed: sprite 8 entries
					// 145 to 152, sprite 23 entries 5 to 7, and sprite 25 entry 12.
					if (!bloodEnabled) {
						if (spriteId == 8) {
							resetCollisionRange(sprites[spriteId], 29 * 5, 8);
							return false;
						} else if (spriteId == 23) {
							resetCollisionRange(sprites[spriteId], 5, 3);
							return false;
						} else if (spriteId == 25) {
							resetCollisionRange(sprites[spriteId], 12 * 1, 1);
						}

						return false;
					}
				}

				return false;
			}

			// Comes after the sprite steps, which run while the resource opened at step 9 is still
			// loaded.
			if (step == 43) {
				releasePack();
				return false;
			}

			if (step == 44) {

				if (sprites[4] != null) {
					sprites[4].buildCache(0, 0, -1, -1);
					sprites[4].setReady(true);
				}
				return false;
			}

			if (step == 45) {

				if (sprites[3] != null) {
					sprites[3].buildCache(0, 0, -1, -1);
					sprites[3].setReady(true);
				}

				if (sprites[19] != null) {
					sprites[19].buildCache(0, 0, -1, -1);
					sprites[19].setReady(true);
				}
				return false;
			}

			if (step == 46) {

				sprites[17].buildCache(0, 0, -1, -1);
				sprites[17].setReady(true);
				return false;
			}

			if (step == 47) {
				// Builds the stage as new, not from a save. Sprite 8, when present, then gets two
				// data records from its own resource. The last stage's entities go first, as in
				// enterStage: from the results screen no unloadStage has run.
				clearActiveEntities();
				loadStage(false);

				if (sprites[8] != null) {
					loadPack("/15");
					byte[] data = getEntryBytes(0);
					sprites[8].setData(0, data);
					data = getEntryBytes(1);
					sprites[8].setData(1, data);
					releasePack();
				}
				return false;
			}

			if (step > 47) {
				return true;
			}
		} catch (Exception e) {
			// A step that throws returns false, the same as one that succeeds.
			return false;
		}
		return false;
	}

	private static void unloadStage() {
		clearActiveEntities();

		levelData = null;

		bufferGraphics = null;
		bufferImage = null;

		Actor.resetStatics();
		freeScripts();

		collectGarbage();
		releaseBuffers();

		backTiles = null;
		frontTiles = null;

		if (activeBoss != null) {
			activeBoss.sprite = null;
			activeBoss = null;
		}

		if (hudFrameActor != null) {
			hudFrameActor.sprite = null;
			hudFrameActor = null;
		}

		if (hudGaugeActor != null) {
			hudGaugeActor.sprite = null;
			hudGaugeActor = null;
		}

		for (int id = 0; id < 33; id++) {
			if (sprites[id] != null) {
				// Sprites 16, 17, 26 and 32 stay loaded between stages; all others are dropped.
				if (id != 17 && id != 16 && id != 26
						&& id != 32) {
					sprites[id] = null;
				}
			}
		}

		for (int i = 0; i < entityCapacity; i++) {
			if (drawQueue[i] != null) {
				drawQueue[i].sprite = null;
				drawQueue[i] = null;
			}
		}

		// Clears every page that loadPageData may have loaded at step 1, which uses 1 +
		// currentLevel.
		for (int i = 1; i < 9; i++) {
			clearPage(i);
		}

		if (playerUnit != null) {
			playerUnit.sprite = null;
		}
		playerUnit = null;
		aimReticle = null;

		switchZoneCount = 0;
		switchZones = null;

		Sprite.applyFlag(4);
		Sprite.applyFlag(5);

		cornerBlinkTimer = -1;
		statusText = null;
		keyPromptActor = null;

		System.gc();
	}

	private static void enterStage(boolean loadData) {
		keyPromptActive = false;

		Actor.keyFlags = false;
		statusText = null;

		if (showTimer) {
			showTimer = false;
			countdown = -1L;
		}

		// bonusPending is set only when a stage at currentLevel 0 is entered fresh with hasHardReset on.
		if (hasHardReset == true
				&& loadData == false
				&& currentLevel == 0) {
			bonusPending = true;
		}

		Actor.hitPending = false;
		Actor.engageContactStart = 0L;
		Actor.bonusActive = false;
		Actor.engagePromptShown = false;

		if (loadData == false) {
			Actor.checkpointReached = false;
		}
		clearActiveEntities();

		// Must follow clearActiveEntities, since loadStage appends to activeEntities and sets
		// currentActor only when it is null.
		loadStage(loadData);

		if (loadData) {
			incrementCounter(1);
			// A nonzero short at offset 18 means the save holds player data; it restores position,
			// facing, flags, counters and health values. stageStats[2] is stored in thousands.
			if (readShort(saveData, 18) != 0) {

				currentActor.posX = readShort(saveData, 19);
				currentActor.posY = readShort(saveData, 21);
				currentActor.facingLeft = (readShort(saveData, 23) == 1);
				Actor.ownedItems = readShort(saveData, 25);
				Actor.selectedItem = readShort(saveData, 27);
				stageStats[0] = readShort(saveData, 35);
				stageStats[3] = readShort(saveData, 37);
				stageStats[2] = readShort(saveData, 39) * 1000;
				stageStats[5] = readShort(saveData, 43);

				healthCap = (byte) readShort(saveData, 29);
				agility = (byte) readShort(saveData, 31);
				coins = readShort(saveData, 33);

				if (activeBoss != null) {
					if (activeBoss.action == 23) {
						panelTop = 350;
					} else {
						panelTop = 280;
					}
				}
			} else {

				// stageStats[1] is kept across resetCounters, so that one counter survives.
				int keptRestarts = stageStats[1];
				resetCounters();
				stageStats[1] = keptRestarts;

				setupStageItems(currentLevel);
				healthCap = savedHealthCap;
				agility = savedAgility;
				activeBoss = null;
			}
		} else {
			resetCounters();
			setupStageItems(currentLevel);

			// Writing 0 at offset 18 marks the save as holding no player data, which also makes
			// playStageMusic run below.
			writeShort(saveData, 18, (short) 0);
			healthCap = savedHealthCap;
			agility = savedAgility;
			activeBoss = null;

		}
		Actor.playerHealth[1] = healthCap;
		resetScripts();
		resetCamera();
		initHud();

		Actor.ammoCount = Actor.stageEntryAmmo[difficultyMode];
		lastLevelMusic = -1;
		setScreen(STATE_PLAYING);
		hudDirty = true;

		if (readShort(saveData, 18) == 0) {

			playStageMusic();
		}
		// countdown carries on from countdownStart only when loading with no boss or a boss in state 4;
		// otherwise the timer is turned off with -1.
		if (loadData && (boss == null || boss.action == 4)) {
			countdown = countdownStart;
		} else {
			showTimer = false;
			countdown = -1L;
		}

		Actor.regenDelay = -1;
		// A fresh entry zeroes stageCoins and checkpointCoins; a load restores stageCoins from
		// checkpointCoins.
		if (loadData == false) {
			stageCoins = 0;
			checkpointCoins = 0;
		} else {
			stageCoins = checkpointCoins;
		}

		letterboxTarget = 0;
		keyPromptActor = null;

	}

	private static byte[] readMapLayer(int entryIndex) throws Exception {
		byte[] b = getEntryBytes(entryIndex);
		// After record step is read, the next segment supplies two values in order: first mapWidthCells,
		// then mapHeightCells.
		seekEntry(entryIndex + 1);
		mapWidthCells = readShort();
		mapHeightCells = readShort();
		return b;
	}
/*
 * Holds the game's shared state in static fields and provides the helpers the rest of the game
 * calls: tile-map loading and cell access, degree-based trigonometry from a 256-entry table,
 * little-endian byte packing, string lookup in loaded text pages, and menu drawing. loadLevel
 * fills the tile arrays and sizes that getTile and setTile then index. initSinTable must run
 * before sin or cos, and loadPageData must run for a page before getPageString reads it. Menu
 * drawing goes through drawMenuFrame, which runs setupMenu first so that paginated and rowsPerPage
 * match the menu before drawMenuItems walks its items.
 */
/**
 * Every field and method shown is static, so all instances read and write one shared set of
 * values.
 */
    /**
     * Each row lists string indices into text page 0, one per item of that menu; getMenuText
     * resolves them.
     */
    /**
     * mapWidthCells and mapHeightCells are the map size in cells and serve as bounds and row stride for
     * tileMap; mapWidth and mapHeightPixels are those sizes multiplied by 30 in loadLevel.
     */
    /**
     * 256 entries cover a full 360-degree turn; initSinTable fills it and sin indexes it.
     */
    /**
     * pageOffsets[p] has one more entry than page p has strings: entry k is where string k starts
     * and entry k+1 is where it ends.
     */
    /**
     * Caps how many numbered rows the menu-2 list draws.
     */
    /**
     * Set by setupMenu; when true drawMenuItems shows only rowsPerPage items starting at menuTopRow.
     */
    /**
     * Bit 7 of byte 15 switches drawMenuItems between two layouts (text at rowY - 26 instead of
     * rowY + 8); bit 7 of byte 16 changes the text mode of row 2 in menu 4.
     */
    /**
     * Consecutive entries bound one page of the numbered menu-2 list: page p covers entries
     * thresholds[p] up to thresholds[p+1].
     */

    /**
     * Returns getEntryBytes(index) unchanged.
     */
    private static byte[] readBlock(int index) throws Exception {
        return getEntryBytes(index);
    }

    /**
     * When levelTypes[index] is not 5, first loads backdropPacks[index] for the flag and
     * back-attribute blocks, then always loads levelPackNames[index] for the tile map, tile data
     * and front attributes. backdropWidthCells, tileCols and the strides copy mapWidthCells just
     * after each resource's reads, so moving a load changes which value they get.
     */
    private static void loadLevel(int index) throws Exception {
        if (levelTypes[index] != 5) {
            loadPack(backdropPacks[index]);
            backdropTiles = readMapLayer(7);
            backdropTransforms = readBlock(9);
            backdropWidthCells = mapWidthCells;
            // Each resource is released before the next one is opened.
            releasePack();
        }

        loadPack(levelPackNames[index]);
        tileMap = readMapLayer(1);
        tileCols = mapWidthCells;
        tileStrideX = mapWidthCells;
        tileStrideY = mapHeightCells;
        tileData = readMapLayer(3);
        tileTransforms = readBlock(5);

        // For a map 20 cells wide this gives mapWidth 600.
        mapWidth = mapWidthCells * 30;
        mapHeightPixels = mapHeightCells * 30;
        releasePack();

        // Cells stored as -1 become 0, so a freshly loaded map holds no -1 cells.
        for (int j = 0; j < tileMap.length; j++) {
            if (tileMap[j] == -1) {
                tileMap[j] = 0;
            }
        }

        savedTilesTop = -1;
    }

    /**
     * After this, getTile and setTile throw NullPointerException for in-range cells until
     * loadLevel runs again.
     */
    private static void releaseBuffers() {
        tileData = null;
        tileTransforms = null;
        tileMap = null;
        backdropTiles = null;
        backdropTransforms = null;
    }

    /**
     * Cells are stored row by row with stride mapWidthCells: in a 10-wide map, (3, 2) reads
     * tileMap[23]. Any coordinate outside the map reads as 20, so getTile(-1, 0) returns 20 and
     * never throws.
     */
    public static int getTile(int x, int y) {
        if (x < 0 || x >= mapWidthCells || y >= mapHeightCells) {
            return 20;
        }
        if (y < 0) {
            return 20;
        }
        return tileMap[x + y * mapWidthCells];
    }

    /**
     * Out-of-range writes are dropped silently. The value is truncated to a byte, so 300 is stored
     * as 44.
     */
    public static void setTile(int x, int y, int tile) {
        if (x < 0 || y < 0 || x >= mapWidthCells || y >= mapHeightCells) {
            return;
        }
        tileMap[x + y * mapWidthCells] = (byte) tile;
    }

    /**
     * Reads 256 ints from segment 0 of resource "/1"; sin and cos read sinTable, so this must run
     * first.
     */
    private static void initSinTable() throws Exception {
        loadPack("/1");
        seekEntry(0);
        sinTable = new int[ANGLE_FULL];
        for (int i = 0; i < ANGLE_FULL; i++) {
            sinTable[i] = readInt();
        }
        releasePack();
    }

    /**
     * Negative angles get 360 added until they are non-negative, then degrees are scaled to 256
     * steps: 90 maps to index 64 and 359 to index 255, so the index never reaches 256.
     */
    public static int sin(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        return sinTable[(angle % 360) * ANGLE_FULL / 360];
    }

    /**
     * Uses sin(90 - angle): cos(0) reads index 64, and cos(180) becomes sin(-90), which wraps to
     * 270 and reads index 192.
     */
    public static int cos(int angle) {
        return sin(90 - angle);
    }

    public static int pickInRange(int rangeMin, int rangeMax) {
        return randomRange(rangeMin, rangeMax);
    }

    /**
     * Octagonal estimate of the length of (x, y) in shifts only: |x| + |y| minus half, minus a
     * quarter, plus an eighth of the smaller. (10, 0) gives 10 exactly, (10, 10) gives 20 - 5 - 2
     * + 1 = 14, and (3, 4) gives 7 - 1 - 0 + 0 = 6.
     */
    public static int approxHypot(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        int smaller = x > y ? y : x;
        return x + y - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    /**
     * Builds a new Sprite from the bytes at entry index, starting at offset 0.
     */
    private static Sprite loadSprite(int index) throws Exception {
        Sprite loaded = new Sprite();
        loaded.loadFrom(getEntryBytes(index), 0);
        return loaded;
    }

    /**
     * There is no bounds check, and an entry that was never assigned comes back as null.
     */
    public static Sprite getSprite(int index) {
        return sprites[index];
    }

    /**
     * The page number is also the entry number read from "/16"; parseOffsets builds the offset
     * table right after, so getPageString can use the page.
     */
    private static void loadPageData(int index) throws Exception {
        loadPack("/16");
        pageData[index] = getEntryBytes(index);
        releasePack();
        parseOffsets(index, pageData[index]);
    }

    /**
     * Drops only the textCache entry; pageData and pageOffsets for the page stay loaded.
     */
    private static void clearPage(int index) {
        clearTextPage(index);
    }

    // Layout: little-endian entry count, then one little-endian offset per entry,
    // relative to the end of the offset table.
    private static void parseOffsets(int index, byte[] data) {
        int pos = 0;
        int count = (data[pos + 3] & 0xFF) << 24
                | (data[pos + 2] & 0xFF) << 16
                | (data[pos + 1] & 0xFF) << 8
                | (data[pos] & 0xFF);
        pos += 4;
        // With count entries there are count + 1 boundaries, so string k ends where string k + 1
        // starts.
        pageOffsets[index] = new short[count + 1];
        // Skips the 4-byte count and count 4-byte offsets. For example, count 2 with offsets 5 and
        // 9 gives base 12 and boundaries {12, 17, 21}: string 0 is bytes 12 to 16 and string 1 is
        // bytes 17 to 20.
        int base = pos + count * 4;
        pageOffsets[index][0] = (short) base;
        for (int k = 0; k < count; k++) {
            // Boundaries are kept in shorts; getPageString masks them with 0xFFFF when it reads
            // them.
            pageOffsets[index][k + 1] = (short) (base + ((data[pos + 3] & 0xFF) << 24
                    | (data[pos + 2] & 0xFF) << 16
                    | (data[pos + 1] & 0xFF) << 8
                    | (data[pos] & 0xFF)));
            pos += 4;
        }
    }

    private static void clearTextPage(int index) {
        textCache[index] = null;
    }

    /**
     * Decodes the UTF-8 bytes between two consecutive boundaries. With boundaries {12, 17, 21},
     * index 1 reads 4 bytes from 17. A negative index, an empty span or a decoding exception gives
     * "".
     */
    static String getPageString(int page, int index) {
        if (index < 0 || index >= pageOffsets[page].length - 1) {
            return "";
        }
        int length = (pageOffsets[page][index + 1] & 0xFFFF) - (pageOffsets[page][index] & 0xFFFF);
        if (length == 0) {
            return "";
        }
        try {
            return new String(pageData[page], pageOffsets[page][index] & 0xFFFF, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores the low 8 bits and returns the next position, so writes chain as pos =
     * writeByte(data, pos, v).
     */
    static int writeByte(byte[] data, int pos, int value) {
        data[pos++] = (byte) value;
        return pos;
    }

    /**
     * Little-endian, low byte first: 0x1234 is written as 0x34 then 0x12, and the return value is
     * pos + 2.
     */
    static int writeShort(byte[] data, int pos, short value) {
        data[pos++] = (byte) (value & 0xFF);
        data[pos++] = (byte) ((value >>> 8) & 0xFF);
        return pos;
    }

    /**
     * Little-endian: 0x11223344 is written as 44 33 22 11, and the return value is pos + 4.
     */
    static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value & 0xFF);
        data[pos++] = (byte) ((value >>> 8) & 0xFF);
        data[pos++] = (byte) ((value >>> 16) & 0xFF);
        data[pos++] = (byte) ((value >>> 24) & 0xFF);
        return pos;
    }

    /**
     * The byte comes back signed (0x80 reads as -128), which is why callers test flags with & 128.
     */
    static byte readByte(byte[] data, int pos) {
        return data[pos];
    }

    /**
     * Inverse of writeShort: bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF give -1 through the short
     * cast.
     */
    static short readShort(byte[] data, int pos) {
        return (short) (((data[pos++] & 0xFF)) | ((data[pos] & 0xFF) << 8));
    }

    /**
     * Inverse of writeInt. The pos++ only changes the local copy, so the caller must move its own
     * position by 4.
     */
    static int readInt(byte[] data, int pos) {
        return (data[pos++] & 0xFF)
                | ((data[pos++] & 0xFF) << 8)
                | ((data[pos++] & 0xFF) << 16)
                | ((data[pos] & 0xFF) << 24);
    }

    /**
     * Resolves the item's string index through page 0, so page 0 must be loaded first.
     */
    private static String getMenuText(int menu, int item) {
        return getPageString(0, menuItems[menu][item]);
    }

    /**
     * Fills the screen with light grey on screen 15 and black otherwise. Only mode 1 goes on to
     * draw the overlay, and screens 12, 13, 14 and 4 skip it even then.
     */
    private static void drawBackground(int mode) {
        screenGraphics.setClip(0, 0, 320, 480);
        if (screenState == STATE_RESULTS) {
            screenGraphics.setColor(0xEAEAEA);
        } else {
            screenGraphics.setColor(0);
        }
        fillMirroredRect(screenGraphics, 0, 0, 480, 320);

        if (mode != 1) {
            return;
        }
        if (screenState == STATE_LEVEL_FAILED || screenState == STATE_EXITWAIT || screenState == 14 || screenState == 4) {
            return;
        }
        // The overlay is loaded on first use and then reused.
        if (overlaySprite == null) {
            loadLogo();
        }

        // Pick the overlay frame for the current screen and menu
        if (screenState == 23) {
            overlaySprite.drawFrame(screenGraphics, 0, 240, 160, 0, 0, 0);
        } else if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
            if (screenState != 5) {
                overlaySprite.drawFrame(screenGraphics, 0, 240, 160, 0, 0, 0);
                return;
            }
            overlaySprite.drawFrame(screenGraphics, 2, 240, 160, 0, 0, 0);
        } else {
            overlaySprite.drawFrame(screenGraphics, 2, 240, 160, 0, 0, 0);
        }
    }

    /**
     * Of menus 0 to 5, menus 0, 1 and 3 are paginated, with 7 rows per page for 0 and 3 and 4 rows
     * for 1; menus 2, 4 and 5 are not paginated and keep the old rowsPerPage. Menu 999 only resets
     * the clip, and any other menu leaves paginated as it was. Only the menu argument affects the
     * result.
     */
    private static void setupMenu(int menu, int itemCount, int param) {
        if (menu == 0 || menu == 1 || menu == 2 || menu == 3 || menu == 4 || menu == 5) {
            int length = menuItems[menu].length;
            if (menu != 0 && menu != 3 && menu != 1) {
                paginated = false;
                return;
            }
            paginated = true;
            if (menu != 1) {
                rowsPerPage = 7;
                if (length >= rowsPerPage) {
                    rowsPerPage = 7;
                }
                return;
            }
            rowsPerPage = 4;
            if (length >= rowsPerPage) {
                rowsPerPage = 4;
            }
            return;
        }
        if (menu == 999) {
            screenGraphics.setClip(0, 0, 320, 480);
        }
    }

    /**
     * Passes param as setupMenu's second argument and 0 as its third; only menu affects setupMenu.
     */
    private static void setupMenuItems(int menu, int itemCount, int param) {
        setupMenu(menu, param, 0);
    }

    /**
     * Setup must come first, because drawMenuItems reads the paginated and rowsPerPage values that
     * setupMenu sets for this menu. firstRowY is the y of the first row.
     */
    private static void drawMenuFrame(int menu, int menuX, int firstRowY) {
        setupMenuItems(menu, menuX, firstRowY);
        drawMenuItems(menu, menuX, firstRowY);
    }

    /**
     * Menu 2 draws a numbered list paged by thresholds; every other menu draws the items of
     * menuItems[menu], with rows 56 apart starting at y firstRowY.
     */
    private static void drawMenuItems(int menu, int menuX, int firstRowY) {
        if (menu != 2) {
            // Menu 8 gets a header string 73 above the first row in text mode 1; mode 2 is set
            // afterwards.
            if (currentMenu == 8 && !popupOpen) {
                font.setPalette(1);
                font.drawText(screenGraphics, getPageString(0, 4), 240, firstRowY - 70 - 3, 17);
                font.setPalette(2);
            }
            // On screen 2, menu 9 gets header string 134, moved 28 lower when currentMenu is 9.
            if (currentMenu == 9 && screenState == 2 && !popupOpen) {
                font.setPalette(1);
                if (AppState.currentMenu != 9) {
                    font.drawText(screenGraphics, getPageString(0, 134), 240, firstRowY - 70 - 3, 17);
                } else {
                    font.drawText(screenGraphics, getPageString(0, 134), 240, firstRowY - 70 - 3 + 28, 17);
                }
                font.setPalette(2);
            }

            int shownRows = 0;
            int pageEnd;
            // When paginated, the window is items menuTopRow up to menuTopRow + rowsPerPage, so
            // menuTopRow 7 with 7 rows and 10 items shows items 7 to 9. Otherwise all items are
            // shown and the shared menuTopRow is reset to 0.
            if (paginated) {
                pageEnd = menuTopRow + rowsPerPage;
            } else {
                pageEnd = menuItems[menu].length;
                menuTopRow = 0;
            }
            for (int itemRow = menuTopRow; itemRow < menuItems[menu].length && itemRow < pageEnd; itemRow++) {
                // rowY counts shown rows rather than item numbers, so the first visible item
                // always sits at firstRowY: with firstRowY 100, the third shown row is at 212.
                int rowY = firstRowY + 56 * shownRows;
                if (cursorIndex != 0 && menu == 2 && itemRow == menuTopRow) {
                    sprites[26].drawFrame(screenGraphics, 1, 240, rowY - 9, 0, 0, 0);
                } else if ((itemRow + 1 >= menuItems[menu].length || itemRow + 1 >= pageEnd || shownRows + 1 > rowsPerPage) && cursorIndex < menuItems[menu].length - 1 && menu == 2 && (menu != 4 || cursorIndex != (difficultyMode == 2 ? 2 : 1))) {
                    sprites[26].drawFrame(screenGraphics, 2, 240, rowY - 7 + 22 + 2, 0, 0, 0);
                }

                // frameIndex picks the sprite frame whose width offsets labels: 14 for menus 0 and
                // 3 on screen 2, 15 for other menus on screen 2, and 16 otherwise or for menu 5.
                int frameIndex = 16;
                if ((currentMenu == 0 || currentMenu == 3) && screenState == 2 && menu != 5) {
                    frameIndex = 14;
                } else if (screenState == 2 && menu != 5) {
                    frameIndex = 15;
                }

                // Runs for the row at cursorIndex, and also for appState.selectedRow when guildState
                // is 6.
                if (cursorIndex == itemRow || appState.selectedRow == itemRow && guildState == 6) {
                    if (screenState != 14 && screenState != 37 && menu != 5) {
                        int labelX;
                        int highlightWidth;
                        // Menus 0 and 3 move the label left of a sprite frame, odd rows 20
                        // further: row 1 with a 30-wide frame gives 470 - 20 - 30 - 10 = 410.
                        if (menu != 0 && menu != 3) {
                            labelX = 470;
                        } else {
                            labelX = 470 + itemRow % 2 * -20 - sprites[26].getFrameWidth(frameIndex) - 10;
                        }

                        // Items 81 and 80 show ": " plus string 22 or 23, chosen by
                        // soundEffectsEnabled or musicEnabled, and item 103 shows string 33 +
                        // difficultyMode. They are drawn only while bit 7 of saveData[15] is clear,
                        // except 103, which moves up to rowY - 18 when the bit is set.
                        if (menuItems[menu][itemRow] == 81) {
                            if ((readByte(saveData, 15) & 128) == 0) {
                                font.drawText(screenGraphics, new StringBuffer().append(getMenuText(menu, itemRow)).append(": ").append(getPageString(0, soundEffectsEnabled ? 22 : 23)).toString(), 240, rowY + 8, 3);
                            }
                        } else if (menuItems[menu][itemRow] == 80) {
                            if ((readByte(saveData, 15) & 128) == 0) {
                                font.drawText(screenGraphics, new StringBuffer().append(getMenuText(menu, itemRow)).append(": ").append(getPageString(0, musicEnabled ? 22 : 23)).toString(), 240, rowY + 8, 3);
                            }
                        } else if (menuItems[menu][itemRow] == 103) {
                            if ((readByte(saveData, 15) & 128) == 0) {
                                font.drawText(screenGraphics, new StringBuffer().append(getMenuText(menu, itemRow)).append(": ").append(getPageString(0, 33 + difficultyMode)).toString(), 240, rowY + 8, 3);
                            } else {
                                font.drawText(screenGraphics, new StringBuffer().append(getMenuText(menu, itemRow)).append(": ").append(getPageString(0, 33 + difficultyMode)).toString(), 240, rowY - 18, 3);
                            }
                        } else if ((readByte(saveData, 15) & 128) == 0 && (AppState.currentMenu == 9 || AppState.currentMenu == 8)) {
                            font.drawText(screenGraphics, getMenuText(menu, itemRow), 240, rowY + 8, 3);
                        } else if ((readByte(saveData, 15) & 128) == 0 && AppState.currentMenu != 9 && AppState.currentMenu != 8) {
                            // Rows 1 to 4 are raised by 5, 9, 14 and 17, and any other row is
                            // lowered by 15; the highlight bars below use the same offsets.
                            if (itemRow == 1) {
                                font.drawText(screenGraphics, getMenuText(menu, itemRow), labelX - 0, rowY + 8 - 5, 10);
                            } else if (itemRow == 2) {
                                font.drawText(screenGraphics, getMenuText(menu, itemRow), labelX - 0, rowY + 8 - 9, 10);
                            } else if (itemRow == 3) {
                                font.drawText(screenGraphics, getMenuText(menu, itemRow), labelX - 0, rowY + 8 - 14, 10);
                            } else if (itemRow == 4) {
                                font.drawText(screenGraphics, getMenuText(menu, itemRow), labelX - 0, rowY + 8 - 17, 10);
                            } else {
                                font.drawText(screenGraphics, getMenuText(menu, itemRow), labelX - 0, rowY + 8 - -15, 10);
                            }
                        } else if (AppState.currentMenu == 8) {
                            font.drawText(screenGraphics, getMenuText(menu, itemRow), 240, rowY - 26, 3);
                        } else if (AppState.currentMenu == 3 || AppState.currentMenu == 0 || AppState.currentMenu == 6) {
                            if (itemRow == 1) {
                                font.drawText(screenGraphics, getMenuText(menu, itemRow), labelX - 0, rowY + 8 - 5, 10);
                            } else if (itemRow == 2) {
                                font.drawText(screenGraphics, getMenuText(menu, itemRow), labelX - 0, rowY + 8 - 9, 10);
                            } else if (itemRow == 3) {
                                font.drawText(screenGraphics, getMenuText(menu, itemRow), labelX - 0, rowY + 8 - 14, 10);
                            } else if (itemRow == 4) {
                                font.drawText(screenGraphics, getMenuText(menu, itemRow), labelX - 0, rowY + 8 - 17, 10);
                            }
                        }

                        if (menu != 0 && menu != 3) {
                            // Width from labelX to the right edge plus lastWidth + 13, reduced by
                            // the frame width for menus 0 and 3: labelX 410, lastWidth 20 and
                            // frame width 30 give 70 + 20 + 13 - 30 = 73.
                            highlightWidth = 480 - labelX + TextRenderer.lastWidth + 13;
                        } else {
                            highlightWidth = 480 - labelX + TextRenderer.lastWidth + 13 - sprites[26].getFrameWidth(frameIndex);
                        }

                        // This colour applies to the highlight bars filled below.
                        screenGraphics.setColor(14548994);
                        if (appState.selectedRow == itemRow) {
                            if (menu != 0 && menu != 3) {
                                if (AppState.currentMenu != 9) {
                                    if ((readByte(saveData, 15) & 128) != 0) {
                                        sprites[26].drawFrame(screenGraphics, 16, 240, rowY - 26, 0, 0, 0, 3);
                                    } else {
                                        sprites[26].drawFrame(screenGraphics, 16, 240, rowY + 8, 0, 0, 0, 3);
                                    }
                                } else {
                                    sprites[26].drawFrame(screenGraphics, 16, 240, rowY + 8, 0, 0, 0, 3);
                                }
                            } else if (itemRow == 1) {
                                // The bar is 38 high and its top is 19 above the text's y, so it
                                // is centred on the text of that row.
                                fillMirroredRect(screenGraphics, 480 - highlightWidth - sprites[26].getFrameWidth(frameIndex) - 0, rowY + 8 - 19 - 5, highlightWidth, 38);
                            } else if (itemRow == 2) {
                                fillMirroredRect(screenGraphics, 480 - highlightWidth - sprites[26].getFrameWidth(frameIndex) - 0, rowY + 8 - 19 - 9, highlightWidth, 38);
                            } else if (itemRow == 3) {
                                fillMirroredRect(screenGraphics, 480 - highlightWidth - sprites[26].getFrameWidth(frameIndex) - 0, rowY + 8 - 19 - 14, highlightWidth, 38);
                            } else if (itemRow == 4) {
                                fillMirroredRect(screenGraphics, 480 - highlightWidth - sprites[26].getFrameWidth(frameIndex) - 0, rowY + 8 - 19 - 17, highlightWidth, 38);
                            } else {
                                fillMirroredRect(screenGraphics, 480 - highlightWidth - sprites[26].getFrameWidth(frameIndex) - 0, rowY + 8 - 19 - -15, highlightWidth, 38);
                            }
                        }
                    } else if (appState.selectedRow == itemRow - menuTopRow) {
                        sprites[26].drawFrame(screenGraphics, 16, 240, rowY + 8 + 0, 0, 0, 0, 3);
                    }
                }

                // Every item other than the selected one, with selectedRow taken relative to
                // cursor, gets backdrop frame 15, placed 26 above the row when bit 7 of
                // saveData[15] is set.
                if (appState.selectedRow + menuTopRow != itemRow) {
                    if (screenState != 14 && screenState != 37 && menu != 5) {
                        if (menu != 0 && menu != 3) {
                            if (AppState.currentMenu == 8) {
                                if ((readByte(saveData, 15) & 128) != 0) {
                                    sprites[26].drawFrame(screenGraphics, 15, 240, rowY - 26, 0, 0, 0, 3);
                                } else {
                                    sprites[26].drawFrame(screenGraphics, 15, 240, rowY + 8, 0, 0, 0, 3);
                                }
                            } else if (AppState.currentMenu != 3 && AppState.currentMenu != 0 && AppState.currentMenu != 6) {
                                if (AppState.currentMenu == 9) {
                                    sprites[26].drawFrame(screenGraphics, 15, 240, rowY + 8, 0, 0, 0, 3);
                                }
                            } else if ((readByte(saveData, 15) & 128) == 0) {
                                sprites[26].drawFrame(screenGraphics, 15, 240, rowY + 8, 0, 0, 0, 6);
                            } else {
                                sprites[26].drawFrame(screenGraphics, 15, 240, rowY - 26, 0, 0, 0, 6);
                            }
                        }
                    } else {
                        sprites[26].drawFrame(screenGraphics, 15, 240, rowY + 8 + 0, 0, 0, 0, 3);
                    }
                }

                // Menus 0, 3, 6 and 7 draw an icon for rows 0 to 4 only (frames 14, 22, 23, 24,
                // 25), with odd rows 20 further left; item 32 of menu 7 gets none.
                if ((menu == 0 || menu == 3 || menu == 6 || menu == 7) && (menu != 7 || menuItems[menu][itemRow] != 32)) {
                    if (itemRow == 0) {
                        sprites[26].drawFrame(screenGraphics, 14, 470 + itemRow % 2 * -20 - 0, rowY + 8 - -15, 0, 0, 0, 10);
                    } else if (itemRow == 1) {
                        sprites[26].drawFrame(screenGraphics, 22, 470 + itemRow % 2 * -20 - 0, rowY + 8 - 5, 0, 0, 0, 10);
                    } else if (itemRow == 2) {
                        sprites[26].drawFrame(screenGraphics, 23, 470 + itemRow % 2 * -20 - 0, rowY + 8 - 10, 0, 0, 0, 10);
                    } else if (itemRow == 3) {
                        sprites[26].drawFrame(screenGraphics, 24, 470 + itemRow % 2 * -20 - 0, rowY + 8 - 15, 0, 0, 0, 10);
                    } else if (itemRow == 4) {
                        sprites[26].drawFrame(screenGraphics, 25, 470 + itemRow % 2 * -20 - 0, rowY + 8 - 20, 0, 0, 0, 10);
                    }
                }

                String text = getMenuText(menu, itemRow);
                // Every menu draws its item text in text mode 4.
                if (menu == 1 || menu == 10 || menu == 5) {
                    font.setPalette(4);
                } else {
                    font.setPalette(4);
                }

                if (menuItems[menu][itemRow] == 81) {
                    if (screenState == 37) {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, soundEffectsEnabled ? 22 : 23)).toString(), 240, rowY + 8 + 0, 3);
                    } else if ((readByte(saveData, 15) & 128) == 0) {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, soundEffectsEnabled ? 22 : 23)).toString(), 240, rowY + 8, 3);
                    } else {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, soundEffectsEnabled ? 22 : 23)).toString(), 240, rowY - 26, 3);
                    }
                } else if (menuItems[menu][itemRow] == 80) {
                    if (screenState == 37) {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, musicEnabled ? 22 : 23)).toString(), 240, rowY + 8 + 0, 3);
                    } else if ((readByte(saveData, 15) & 128) == 0) {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, musicEnabled ? 22 : 23)).toString(), 240, rowY + 8, 3);
                    } else {
                        font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, musicEnabled ? 22 : 23)).toString(), 240, rowY - 26, 3);
                    }
                } else if (menuItems[menu][itemRow] == 103) {
                    font.drawText(screenGraphics, new StringBuffer().append(text).append(": ").append(getPageString(0, 33 + difficultyMode)).toString(), 240, rowY - 26, 3);
                } else if (menu == 4) {
                    // The previous text mode is restored after this row, so the mode-2 change for
                    // row 2 (when bit 7 of saveData[16] is clear) does not carry over to later
                    // rows.
                    int savedMode = font.palette;
                    if (itemRow == 2 && (readByte(saveData, 16) & 128) == 0 && menu == 4) {
                        font.setPalette(2);
                    }
                    font.drawText(screenGraphics, text, 240, rowY + 8, 3);
                    font.setPalette(savedMode);
                } else if (screenState != 14 && menu != 5) {
                    int textX;
                    if (menu != 0 && menu != 3 && menu != 6 && menu != 7) {
                        textX = 470;
                    } else {
                        textX = 470 + itemRow % 2 * -20 - sprites[26].getFrameWidth(frameIndex) - 10;
                    }

                    if ((readByte(saveData, 15) & 128) == 0 && (AppState.currentMenu == 9 || AppState.currentMenu == 8)) {
                        font.drawText(screenGraphics, text, 240, rowY + 8, 3);
                    } else if ((readByte(saveData, 15) & 128) == 0 && AppState.currentMenu != 9 && AppState.currentMenu != 8) {
                        if (itemRow == 1) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 5, 10);
                        } else if (itemRow == 2) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 9, 10);
                        } else if (itemRow == 3) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 14, 10);
                        } else if (itemRow == 4) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 17, 10);
                        } else {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - -15, 10);
                        }
                    } else if (AppState.currentMenu == 8) {
                        font.drawText(screenGraphics, text, 240, rowY - 26, 3);
                    } else if (AppState.currentMenu == 9) {
                        font.drawText(screenGraphics, text, 240, rowY + 8, 3);
                    } else if (AppState.currentMenu == 3 || AppState.currentMenu == 0 || AppState.currentMenu == 6 || AppState.currentMenu == 7) {
                        if (itemRow == 1) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 5, 10);
                        } else if (itemRow == 2) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 9, 10);
                        } else if (itemRow == 3) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 14, 10);
                        } else if (itemRow == 4) {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - 17, 10);
                        } else {
                            font.drawText(screenGraphics, text, textX - 0, rowY + 8 - -15, 10);
                        }
                    }
                } else {
                    font.drawText(screenGraphics, text, 240, rowY + 8 + 0, 3);
                }

                // Menus 0 and 3 stop after rowsPerPage rows; for paginated menus shownRows wraps
                // modulo rowsPerPage, which keeps rowY within one page's rows.
                shownRows++;
                if ((menu == 0 || menu == 3) && shownRows >= rowsPerPage) {
                    break;
                }
                if (paginated) {
                    shownRows %= rowsPerPage;
                }
            }
        } else {
            // The numbered list starts at firstRowY with header string 3 drawn 63 above it.
            int row = firstRowY + 0;
            int count;
            // Ends the page at the list's size or at the next threshold, whichever is smaller. With
            // unlockedLevelCounts[difficultyMode] 12 and thresholds {0, 8, 16}, page 0 ends at 8
            // (11 < 8 is false), while page 1 ends at 12 and loops 12 - 8 = 4 times.
            visibleCount = count = unlockedLevelCounts[difficultyMode] - 1 < thresholds[currentPage + 1] ? unlockedLevelCounts[difficultyMode] : thresholds[currentPage + 1];
            int shown = 0;
            font.setPalette(1);
            font.drawText(screenGraphics, getPageString(0, 3), 240, row - 60 - 3, 17);
            for (int i = 0; i < count - thresholds[currentPage]; i++) {
                // Each entry before menuTopRow moves row up 56, so entry menuTopRow lands exactly at
                // firstRowY: with menuTopRow 2, row becomes firstRowY - 112 and rowY for i = 2 is
                // firstRowY.
                if (i < menuTopRow) {
                    row -= 56;
                } else {
                    shown++;
                    if (shown <= listVisibleRows) {
                        int rowY = row + 56 * i;
                        // Here selectedRow is relative to menuTopRow.
                        if (appState.selectedRow + menuTopRow == i) {
                            sprites[26].drawFrame(screenGraphics, 16, 240, rowY + 8, 0, 0, 0, 3);
                        } else {
                            sprites[26].drawFrame(screenGraphics, 15, 240, rowY + 8, 0, 0, 0, 3);
                        }
                        // The label is item 0 of menu 2 followed by the 1-based number across all
                        // pages, so on page 1 with threshold 8, i = 0 is labelled 9.
                        String text = new StringBuffer().append(getMenuText(2, 0)).append(" ").append(i + thresholds[currentPage] + 1).toString();
                        font.setPalette(4);
                        font.drawText(screenGraphics, text, 240, rowY + 8 + 0, 3);
                    }
                }
            }
        }
        if (menu == 1 || menu == 8 || menu == 2 || menu == 9 || menu == 4 || menu == 0 || menu == 3 || popupOpen) {
            getPageString(0, 18);
        }
        if (menu != 1 && menu != 0 && menu != 8 && menu != 2 && menu != 4 && menu != 5 && menu != 3) {
            getPageString(0, 17);
            return;
        }
        getPageString(0, 76);
    }
/*
 * A Canvas that keeps the running game's shared state in static fields and drives a frame-based
 * cutscene script engine from it. loadScripts splits one packed blob into per-script, per-track
 * byte arrays and must run before any script is started. startScript or startBackgroundScript puts
 * a script at frame 0. Each call to updateScripts then advances every running script by one frame:
 * it moves the camera or actors toward key positions and passes commands to runScriptCommand and
 * runExtendedCommand. finishScript runs once all of a script's tracks are used up. The same class
 * also stores guild scores in a 15-byte record, keeps a 512-byte save buffer in a RecordStore,
 * maps key codes to bit masks and shifts per-frame key slots.
 */
    /**
     * Letterbox height used during scripts; the shown code sets it to 0, 64 or 160.
     */
    /**
     * Level size in pixels; camera targets from scripts are clamped so a 480 by 256 view stays
     * inside it.
     */
    /**
     * Number of rows shown at once in the layout 2 menu; it sets where the scroll row wraps.
     */
    /**
     * First visible menu row in layout 2; in other layouts it cycles through 0 to 3 on its own.
     */
    /**
     * Indexed [script][track]; each track is a copy of its packed bytes plus a two-byte
     * little-endian trailer holding the offset of its first key-frame record.
     */
    /**
     * Script ids read from the blob, in the same order as scriptData; findScript maps an id to its
     * index.
     */
    /**
     * Per script: -1 means idle, 0 or more is the frame number to run next, and -2 means finished.
     */
    /**
     * Per script and track, the byte offset of the key-frame record being worked on; once it
     * reaches data.length - 2 the track is used up.
     */
    /**
     * While true, updateScripts does nothing and isScriptRunning reports false.
     */
    /**
     * Set by the skip key during a script; it suppresses script text and sound requests until a
     * text command clears it.
     */
    /**
     * Despite its name, it gates the skip key in updateScripts, which only cancels while this is
     * true.
     */
    /**
     * Key prompt state: [0] is the mask the player must press, [1] is 0 while waiting, 1 after a
     * hit and 2 after a wrong key, and [2] is the prompt's bit index.
     */
    /**
     * Argument byte lengths of extended commands, indexed by opcode minus 100.
     */
    /**
     * Indexed by a prompt's bit index; it gives the prompt sprite's base animation, with +1 used
     * for a hit and +2 for a miss.
     */
    /**
     * Sprite spawned for the current key prompt; it is created once and cleared when a prompt ends
     * without a follow-up script.
     */
    /**
     * Save buffer; syncSaveRecord always moves its first 512 bytes.
     */
    /**
     * Fifteen bytes, three per guild slot, in the layout packGuild writes.
     */
    /**
     * Per guild slot; non-zero means a score has been set and is saved.
     */
    /**
     * The key variables below form two slots: keysPressedEdge and keysUp collect input during a
     * frame, and advancePressedSlots moves them into keysDown and keysReleased.
     */
    /**
     * Value taken by a timed key prompt from randomRange(0, 3).
     */
    public static int activeScript;

    // Moves the menu cursor and its scroll row through itemCount entries.
    static void moveGridCursor(int itemCount) {
        // With no entries the method does nothing, which also avoids the modulo by zero below.
        if (itemCount <= 0) {
            return;
        }
        // In layout 2, going up from the top row wraps to the last item. With itemCount 5,
        // listVisibleRows 3, cursor 0 and scroll 0, the cursor becomes 5 and the scroll row 2, then (5
        // + 4) % 5 gives 4; the scroll row follows the cursor up off the top of the view.
        // Otherwise adding itemCount - 1 moves one step back without a negative modulo.
        if (isKeyPressed(16388)) {
            playSound(9);
            if (currentMenu == 2) {
                if (cursorIndex == 0) {
                    cursorIndex = itemCount;
                    // Lists that fit in the view keep scroll row 0.
                    if (itemCount - listVisibleRows >= 0) {
                        menuTopRow = itemCount - listVisibleRows;
                    }
                } else if (cursorIndex == menuTopRow) {
                    menuTopRow--;
                }
                cursorIndex += itemCount - 1;
                cursorIndex %= itemCount;
                return;
            }
            // Other layouts move the cursor one row up, from the top row to the last item, and a
            // paged menu's first shown row follows it.
            cursorIndex += itemCount - 1;
            cursorIndex %= itemCount;
            menuTopRow = Math.max(Math.min(menuTopRow, cursorIndex), cursorIndex - rowsPerPage + 1);
            return;
        }
        // Going down in layout 2 wraps the scroll row to 0 from the last item, scrolls one row when
        // the cursor leaves the bottom of the view, and advances the cursor modulo itemCount, so
        // cursor 4 of 5 becomes 0.
        if (isKeyPressed(33024)) {
            playSound(9);
            if (currentMenu == 2) {
                if (cursorIndex == itemCount - 1) {
                    menuTopRow = 0;
                } else if (cursorIndex - menuTopRow >= listVisibleRows - 1) {
                    menuTopRow++;
                }
                cursorIndex++;
                cursorIndex %= itemCount;
                return;
            }
            // Outside layout 2 the cursor wraps from the last item back to 0, mirroring the upward
            // case.
            cursorIndex++;
            cursorIndex %= itemCount;
            menuTopRow = Math.max(Math.min(menuTopRow, cursorIndex), cursorIndex - rowsPerPage + 1);
        }
    }

    // Splits the packed script data into per-track byte arrays; the last two
    // bytes of each track hold the offset of its first key frame.
    static void loadScripts(byte[] data) {
        // Byte 0 is the script count, read as a signed byte. Each script then has a 2-byte
        // little-endian id, a track count byte and two bytes that are skipped.
        int pos = 0;
        pos++;
        short count;
        scriptData = new byte[count = (short) data[0]][][];
        scriptIds = new short[count];
        scriptOffsets = new int[count][];
        for (int script = 0; script < count; script++) {
            scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            // Each track starts with a type byte and one skipped byte. Types 2 and 3 carry two
            // more bytes, an actor id or sprite id, which updateScripts reads at data[2] and
            // data[3].
            byte trackCount = data[pos++];
            pos += 2;
            scriptData[script] = new byte[trackCount][];
            scriptOffsets[script] = new int[trackCount];
            for (int track = 0; track < trackCount; track++) {
                int start = pos;
                byte type = data[pos++];
                pos++;
                switch (type) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                // After the header comes a 16-bit frame count. Each frame record is a 2-byte key
                // frame number, a command count byte and then the commands.
                short frameCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                int bodyStart = pos;
                for (int frame = 0; frame < frameCount; frame++) {
                    pos += 2;
                    byte commandCount = data[pos++];
                    for (int cmd = 0; cmd < commandCount; cmd++) {
                        byte op;
                        // This pass only measures commands, so every opcode must advance pos by
                        // exactly what updateScripts reads for it, or every later track is
                        // misaligned.
                        if ((op = data[pos++]) >= 100) {
                            pos += commandLength(op);
                        } else {
                            switch (op) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    // Position commands hold two 16-bit values, x and y.
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Ops 34 to 36 carry a 2-byte actor id plus 1 to 3 two-byte
                                    // arguments, so op 34 takes 4 bytes, 35 takes 6 and 36 takes
                                    // 8.
                                    pos += ((op - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Ops 37 to 39 have no actor id, so they take 2, 4 or 6 bytes.
                                    pos += (op - 34) % 3 + 1 << 1;
                                    break;
                                // Any other opcode below 100 has no argument bytes.
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The stored copy starts at the track's type byte, so the header offsets used in
                // updateScripts still apply. The trailer stores bodyStart - start, which is 4 for
                // a plain track and 6 for a type 2 or 3 track.
                int length = pos - start;
                scriptData[script][track] = new byte[length + 2];
                scriptOffsets[script][track] = bodyStart - start;
                System.arraycopy(data, start, scriptData[script][track], 0, length);
                scriptData[script][track][length] = (byte) (scriptOffsets[script][track] & 0xff);
                scriptData[script][track][length + 1] = (byte) (scriptOffsets[script][track] >> 8 & 0xff);
            }
        }
        // scriptPos is allocated only here, after all tracks are parsed; resetScripts then
        // marks every script idle.
        scriptPos = new short[count];
        resetScripts();
    }

    /**
     * Clears suspension, marks every script idle and rewinds each track cursor from its two
     * trailer bytes. The success and fail branches of command 106 call it before starting their
     * follow-up script.
     */
    static void resetScripts() {
        scriptsSuspended = false;
        for (int i = 0; i < scriptPos.length; i++) {
            scriptPos[i] = -1;
        }
        for (int i = 0; i < scriptIds.length; i++) {
            byte[][] tracks = scriptData[i];
            for (int track = 0; track < tracks.length; track++) {
                byte[] data = tracks[track];
                scriptOffsets[i][track] = (data[data.length - 2] & 0xff) + (data[data.length - 1] << 8 & 0xff);
            }
        }
    }

    /**
     * Afterwards only isScriptRunning copes with the null arrays; findScript, startScript and
     * updateScripts need loadScripts to run again first.
     */
    static void freeScripts() {
        scriptData = null;
        scriptIds = null;
        scriptPos = null;
        scriptOffsets = null;
    }

    /**
     * script must be a valid index, since findScript's -1 would fail on the array store. If a
     * resume is pending, the script runs without setting cameraFrozen.
     */
    public static void startScript(int script) {
        activeScript = script;
        cameraFrozen = !Actor.resumePending;
        scriptPos[script] = 0;
        letterboxTarget = 64;
        backgroundScriptMode = false;
        clearKeyState();
        // keyPromptState is allocated once, on first use, with slot 1 at -1 so no prompt counts as
        // waiting.
        if (keyPromptState == null) {
            keyPromptState = new int[4];
            keyPromptState[1] = -1;
        }
        // The player's speed is zeroed so it does not keep moving while the script has control.
        currentActor.velX = 0;
        currentActor.velY = 0;
        currentActor.accelY = 0;
        // Enables the skip key for this script.
        skipEnabled = true;
    }

    /**
     * Unlike startScript, this draws no letterbox, does not clear the keys, keeps the player's
     * speed and leaves the skip key disabled.
     */
    public static void startBackgroundScript(int script) {
        activeScript = script;
        cameraFrozen = true;
        scriptPos[script] = 0;
        letterboxTarget = 0;
        backgroundScriptMode = true;
        if (keyPromptState == null) {
            keyPromptState = new int[4];
            keyPromptState[1] = -1;
        }
        skipEnabled = false;
    }

    /**
     * Setting the frame to -2 stops both isScriptRunning and updateScripts from treating the
     * script as running until it is restarted.
     */
    private static void finishScript(int script) {
        if (Actor.resumePending) {
            Actor.resumed = true;
            Actor.resumePending = false;
            lastMillis = System.currentTimeMillis();
        }
        cameraFrozen = false;
        scriptPos[script] = -2;
        letterboxTarget = 0;
        clearKeyState();
        // A dialog queued while the script ran opens now, from text table 0 at id 118.
        if (Actor.dialogPending) {
            letterboxHeight = 0;
            hudDirty = true;
            if (loadText(0, 0, 118, -1)) {
                setScreen(21);
            }
            Actor.dialogPending = false;
        }
    }

    private static void suspendScripts() {
        scriptsSuspended = true;
    }

    static void resumeScripts() {
        scriptsSuspended = false;
    }

    /**
     * Linear search; with duplicate ids the first index wins, and an absent id gives -1.
     */
    public static int findScript(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finished (-2) and idle (-1) scripts count as not running.
     */
    public static boolean isScriptRunning() {
        if (scriptsSuspended) {
            return false;
        }
        if (scriptPos != null) {
            for (int i = 0; i < scriptPos.length; i++) {
                if (scriptPos[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Advances every running script by one frame.
    static void updateScripts() {
        // Does nothing while suspended, for example while a script text page from command 0 is
        // shown.
        if (scriptsSuspended) {
            return;
        }
        Actor targetActor = null;
        // Mask 262144 is the bit getKeyFlag gives for code 114.
        if (isKeyPressed(262144) && skipEnabled) {
            playSound(10);
            cancelled = true;
        }
        for (int script = 0; script < scriptIds.length; script++) {
            if (scriptPos[script] >= 0) {
                // Stays 1 only if every track of this script is already used up after this frame.
                int finished = 1;
                byte[][] tracks = scriptData[script];
                // Post-increment: frame is the number being run now, and the stored counter is
                // already the next one.
                short frame = scriptPos[script]++;
                for (int track = 0; track < tracks.length; track++) {
                    Actor actor = null;
                    byte[] data = tracks[track];
                    // Tracks whose cursor has reached the trailer are skipped.
                    if (scriptOffsets[script][track] < data.length - 2) {
                        byte type;
                        // Type 2 tracks drive an existing actor found by id, type 3 tracks drive a
                        // sprite owned by the script, and type 1 tracks drive the camera with no
                        // actor.
                        switch (type = data[0]) {
                            case 2:
                                {
                                    actor = findEntityById((data[2] & 0xff) + ((data[3] & 0xff) << 8));
                                    break;
                                }
                            case 3:
                                {
                                    short spriteId;
                                    int key;
                                    // A script sprite is found again by a key of spriteId << 16
                                    // plus script << 8 plus track. Sprite 7 in script 1, track 2
                                    // gives 458752 + 256 + 2 = 459010, so each track spawns its
                                    // sprite only once.
                                    if ((actor = findEntityById(key = ((spriteId = (short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8))) << 16)
                                            + (script << 8) + track)) == null) {
                                        currentActor.spawnChild(0, spriteId, 0, 200);
                                        actor = Actor.lastSpawned;
                                        Actor.lastSpawned = null;
                                        actor.entityId = key;
                                        actor.facingLeft = false;
                                        // Kept with the level's actors under its key until the track
                                        // ends and removeEntity drops it.
                                        addEntity(actor);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        int pos = scriptOffsets[script][track];
                        int targetX = 0;
                        int targetY = 0;
                        short targetFrame = -1;
                        // The record at the cursor is read every frame, even before its key frame,
                        // so position commands can be used ahead of time as motion targets.
                        short keyFrame = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte commandCount = data[pos++];
                        for (int cmd = 0; cmd < commandCount; cmd++) {
                            byte op;
                            if ((op = data[pos++]) >= 100) {
                                int length;
                                // -1 means command 106 reset the scripts and started another one,
                                // so this pass stops at once instead of using cursors that no
                                // longer match.
                                if ((length = runExtendedCommand(op, data, pos, frame, keyFrame)) < 0) {
                                    return;
                                }
                                pos += length;
                            } else {
                                switch (op) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        {
                                            short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            // A position only becomes a target while its key frame
                                            // is still ahead or current.
                                            if (frame <= keyFrame) {
                                                targetX = x;
                                                targetY = y;
                                                if (op == 12) {
                                                    // Op 12 gives the point to centre on, so half of the
                                                    // 480 by 256 window used by the clamp below is
                                                    // subtracted.
                                                    targetX -= 240;
                                                    targetY -= 128;
                                                }
                                                // camera targets stay inside the level
                                                if (op == 11 || op == 12) {
                                                    if (targetX < 0) {
                                                        targetX = 0;
                                                    } else if (targetX > mapWidth - 480) {
                                                        targetX = mapWidth - 480;
                                                    }
                                                    if (targetY < 0) {
                                                        targetY = 0;
                                                    } else if (targetY > mapHeightPixels - 256) {
                                                        targetY = mapHeightPixels - 256;
                                                    }
                                                }
                                                targetFrame = keyFrame;
                                            }
                                            // A script sprite whose first record is at key frame 0
                                            // is placed there directly rather than moved to it.
                                            if (type == 3 && frame == 0 && keyFrame == 0) {
                                                actor.posX = x;
                                                actor.posY = y;
                                            }
                                            continue;
                                        }
                                    case 22:
                                    case 32:
                                    case 42:
                                        // Animation changes apply once the key frame is reached;
                                        // the byte is read as 0 to 255.
                                        if (keyFrame <= frame) {
                                            int anim;
                                            if ((anim = data[pos]) < 0) {
                                                anim += 256;
                                            }
                                            actor.setState(anim);
                                            // Animation 14 on a kind 9 actor also marks it, makes
                                            // it the highlighted actor and starts a 60-frame focus
                                            // timer.
                                            if (actor.kind == 9 && anim == 14) {
                                                actor.ignoresPlayer = true;
                                                actor.stage = 1;
                                                Actor.focusActor = actor;
                                                animFrame = 60;
                                            }
                                        }
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        // Sets flag bits taken from the four argument bytes and
                                        // keeps facingLeft in step with flag bit 0.
                                        if (keyFrame <= frame) {
                                            int bits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + (data[pos + 2] & 0xff) << 16 + ((data[pos + 3] & 0xff) << 24);
                                            actor.flags |= bits >> 16;
                                            actor.facingLeft = (actor.flags & 1) != 0;
                                        }
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        if (keyFrame <= frame) {
                                            int bits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + (data[pos + 2] & 0xff) << 16 + ((data[pos + 3] & 0xff) << 24);
                                            // Clears the same kind of bits; clearing bit 0 also
                                            // turns the actor to face right.
                                            actor.flags &= ~(bits >> 16);
                                            actor.facingLeft = (bits >> 16 & 1) == 0 ? actor.facingLeft : false;
                                        }
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36:
                                        {
                                            int id = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                            pos += 2;
                                            // Ops 34 to 36 read an actor id first and then fall
                                            // through to read their arguments like ops 37 to 39.
                                            targetActor = findEntityById(id);
                                            break;
                                        }
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        continue;
                                }
                                // Ops 34 and 37 take 1 argument, ops 35 and 38 take 2, and ops 36
                                // and 39 take 3.
                                int argCount = (op - 34) % 3 + 1;
                                int arg3 = -1;
                                int arg2 = -1;
                                int arg1 = -1;
                                if (argCount >= 1) {
                                    arg1 = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    arg2 = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    arg3 = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                // With a target actor the arguments are only consumed and no
                                // command runs. Otherwise the command runs once, on the exact key
                                // frame.
                                if (targetActor != null) {
                                    targetActor = null;
                                } else if (keyFrame == frame) {
                                    runScriptCommand(arg1, arg2, arg3, argCount);
                                }
                            }
                        }
                        // The cursor moves past this record only once its key frame is reached or
                        // passed; before that the same record is read again next frame.
                        if (keyFrame == frame) {
                            scriptOffsets[script][track] = pos;
                        } else if (keyFrame < frame) {
                            scriptOffsets[script][track] = pos;
                        }
                        if (scriptOffsets[script][track] < data.length - 2) {
                            finished = 0;
                        } else if (type == 3) {
                            removeEntity(actor);
                        }
                        // move the camera or actor toward the next key position
                        if (targetFrame >= 0) {
                            if (type == 1) {
                                cameraLeft += (targetX - cameraLeft) / (targetFrame - frame + 1);
                                cameraTop += (targetY - cameraTop) / (targetFrame - frame + 1);
                            } else {
                                actor.posX += (targetX - actor.posX) / (targetFrame - frame + 1);
                                actor.posY += (targetY - actor.posY) / (targetFrame - frame + 1);
                                actor.updateBounds();
                            }
                        }
                    }
                }
                if (finished != 0) {
                    finishScript(script);
                }
            }
        }
    }

    /**
     * command is the first argument of the script op, and argCount chooses which table of meanings
     * applies.
     */
    private static void runScriptCommand(int command, int arg2, int arg3, int argCount) {
        if (argCount == 1) {
            switch (command) {
                case 4:
                    skipEnabled = true;
                    return;
                case 5:
                    skipEnabled = false;
                    break;
                default:
                    break;
            }
            return;
        }
        if (argCount == 2) {
            switch (command) {
                case 0:
                    // Two-argument commands 0 to 2 set the letterbox to full, half or none.
                    letterboxTarget = 160;
                    return;
                case 1:
                    letterboxTarget = 64;
                    return;
                case 2:
                    letterboxTarget = 0;
                    return;
                case 3:
                    setScreen(STATE_RESULTS);
                    return;
                case 4:
                    setScreen(STATE_LEVEL_FAILED);
                    break;
                default:
                    break;
            }
            return;
        }
        if (argCount == 3) {
            switch (command) {
                case 0:
                    // Three-argument command 0 shows a text page from table 1 + currentLevel and
                    // suspends all scripts until they are resumed. It is skipped after the player
                    // has cancelled.
                    if (cancelled) {
                        return;
                    }
                    if (loadText(2, 1 + currentLevel, arg2, arg3)) {
                        setScreen(21);
                        suspendScripts();
                        return;
                    }
                    break;
                case 1:
                    // Command 1 clears the cancel state, disables the skip key and shows a text
                    // page from table 0.
                    cancelled = false;
                    skipEnabled = false;
                    if (loadText(0, 0, arg2, -1)) {
                        setScreen(21);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * op must lie from 100 up to 100 + opcodeArgBytes.length - 1.
     */
    private static int commandLength(int op) {
        return opcodeArgBytes[op - 100];
    }

    // Runs a command with opcode 100 or higher; returns its length, or -1 when
    // the script set was restarted.
    private static int runExtendedCommand(int op, byte[] data, int pos, int frame, int keyFrame) {
        // The returned length is always the table length, whether or not the command ran, so the
        // caller steps over it either way.
        int length = commandLength(op);
        // Only op 106 runs on frames other than its key frame, because it must poll keys for the
        // whole prompt window.
        if (frame != keyFrame && op != 106) {
            return length;
        }
        switch (op) {
            case 100:
                {
                    // Op 100 sends the actor with this id toward the point (x, y).
                    short id = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    findEntityById(id).moveToPoint(x, y);
                    break;
                }
            case 101:
                {
                    break;
                }
            case 102:
                {
                    if (cancelled) {
                        break;
                    }
                    // Op 102 is dropped while cancelled.
                    short sound = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    if (soundEffectsEnabled && isSoundEffect(currentSound)) {
                        stopSound();
                    }
                    playSound(sound);
                    break;
                }
            case 103:
                stopSound();
                break;
            case 105:
                {
                    // Op 105 starts a timed key prompt; the mask argument must be non-zero, or no
                    // prompt key can match.
                    screenFrames = 1;
                    promptPosition = randomRange(0, 3);
                    keyPromptActive = true;
                    cancelled = false;
                    skipEnabled = false;
                    int mask = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                    keyPromptState[0] = mask;
                    int bit;
                    // index of the highest set bit
                    for (bit = 0; mask >> bit > 1; bit++) {}
                    // Some masks are widened to accept a second key bit: 32 becomes 32 | 65536,
                    // and 4 becomes 16388, the same combined mask moveGridCursor uses.
                    if (keyPromptState[0] == 32) {
                        keyPromptState[0] = 65568;
                    } else if (keyPromptState[0] == 4) {
                        keyPromptState[0] = 16388;
                    } else if (keyPromptState[0] == 16) {
                        keyPromptState[0] = 4112;
                    } else if (keyPromptState[0] == 64) {
                        keyPromptState[0] = 8256;
                    } else if (keyPromptState[0] == 256) {
                        keyPromptState[0] = 33024;
                    }
                    keyPromptState[2] = bit;
                    keyPromptState[1] = 0;
                    // The prompt sprite is spawned only if none is alive, with its animation
                    // chosen by promptAnimations at the prompt's bit.
                    if (keyPromptActor == null) {
                        currentActor.spawnChild(12, 13, promptAnimations[bit], 302);
                        keyPromptActor = Actor.lastSpawned;
                        keyPromptActor.facingLeft = false;
                    }
                    break;
                }
            case 106:
                {
                    int successScript = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                    pos += 2;
                    int failScript = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                    // Before the key frame, only the first input counts, because both branches
                    // need state 0. The expected mask is tested first, so the right key wins even
                    // though its bit is also in 1020.
                    if (frame < keyFrame) {
                        if (isKeyPressed(keyPromptState[0]) && keyPromptState[1] == 0) {
                            playSound(10);
                            keyPromptState[1] = 1;
                            keyPromptActor.setState(promptAnimations[keyPromptState[2]] + 1);
                        } else if (isKeyPressed(1020) && keyPromptState[1] == 0) {
                            keyPromptState[1] = 2;
                            keyPromptActor.setState(promptAnimations[keyPromptState[2]] + 2);
                        }
                    }
                    // On the key frame the result is recorded, and a non-zero success or fail
                    // script id restarts the script set on that script.
                    if (frame == keyFrame) {
                        keyPromptActive = false;
                        appState.setLastPromptKey(keyPromptState[2]);
                        if (keyPromptState[1] == 1 && successScript > 0) {
                            resetScripts();
                            startScript(findScript(successScript));
                            keyPromptState[0] = 0;
                            return -1;
                        }
                        if (keyPromptState[1] != 1 && failScript > 0) {
                            if (keyPromptState[1] == 0) {
                                keyPromptActor.setState(promptAnimations[keyPromptState[2]] + 2);
                            }
                            resetScripts();
                            startScript(findScript(failScript));
                            keyPromptState[0] = 0;
                            return -1;
                        }
                        // With no follow-up scripts the prompt just ends, showing screen 12 on a
                        // miss. A hit with only a fail script set ends without clearing anything.
                        if (successScript <= 0 && failScript <= 0) {
                            if (keyPromptState[1] != 1) {
                                setScreen(STATE_LEVEL_FAILED);
                            }
                            keyPromptState[1] = 0;
                            keyPromptActor = null;
                            return -1;
                        }
                    }
                    break;
                }
            case 107:
                {
                    // Op 107 shows text from table 1 + currentLevel as a message for the given
                    // time.
                    int textId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                    pos += 2;
                    int time = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                    statusText = getPageString(1 + currentLevel, textId);
                    statusTextTimer = time;
                    break;
                }
            default:
                break;
        }
        return length;
    }

    /**
     * A missing record gives 15 zero bytes, so every slot reads as unset. unpackGuild fills
     * guildValid, so that array must already exist.
     */
    static void loadGuild() {
        guildBuffer = null;
        guildBuffer = loadRecord("AC3_GUILD");
        unitExperience = new short[5];
        if (guildBuffer == null) {
            guildBuffer = new byte[15];
        }
        unpackGuild();
    }

    static void saveGuild() {
        saveRecord("AC3_GUILD", guildBuffer);
    }

    /**
     * Clears every slot in memory and overwrites the stored record with zeros.
     */
    static void resetGuild() {
        guildBuffer = new byte[15];
        unitExperience = new short[5];
        guildValid = new byte[5];
        saveGuild();
    }

    // Each of the five entries takes three bytes: score / 100, score % 100, flag.
    static void packGuild() {
        // A score of 1234 is stored as bytes 12 and 34 followed by its flag; unset slots are
        // stored as three zeros.
        for (int slot = 0; slot < 5; slot++) {
            if (guildValid[slot] != 0) {
                guildBuffer[3 * slot] = (byte) (unitExperience[slot] / 100);
                guildBuffer[3 * slot + 1] = (byte) (unitExperience[slot] % 100);
                guildBuffer[3 * slot + 2] = guildValid[slot];
            } else {
                guildBuffer[3 * slot] = 0;
                guildBuffer[3 * slot + 1] = 0;
                guildBuffer[3 * slot + 2] = 0;
            }
        }
    }

    /**
     * Slots with a zero flag byte are left as they are in memory, not cleared.
     */
    private static void unpackGuild() {
        for (int offset = 0; offset < 15; offset += 3) {
            if (guildBuffer[offset + 2] != 0) {
                unitExperience[offset / 3] = (short) (guildBuffer[offset] * 100 + guildBuffer[offset + 1]);
                guildValid[offset / 3] = guildBuffer[offset + 2];
            }
        }
    }

    /**
     * Only the first score for a slot is kept; later calls for a set slot do nothing. The record
     * is rewritten at once.
     */
    public static void setGuildRecord(int slot, int score, int bonusIndex) {
        if (guildValid[slot] == 0) {
            unitExperience[slot] = (short) (score + Tables.THRESHOLDS[bonusIndex]);
            guildValid[slot] = 1;
            packGuild();
            saveGuild();
        }
    }

    // Writes the save buffer to the record store, or reads it back.
    static void syncSaveRecord(boolean write) {
        // The store holds a single record, id 1, of 512 bytes. Reading an empty store only zeroes
        // saveData[8], and writing to one creates the record. Any exception ends the call without
        // being rethrown.
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("/Assassin_creed3.sav", true)).getNumRecords() <= 0) {
                if (!write) {
                    saveData[8] = 0;
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveData, 0, 512);
            } else if (write) {
                store.setRecord(1, saveData, 0, 512);
            } else {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Each of the three slots has 14 bytes, seven 16-bit scores, starting at offset 51; slot 2,
     * level 6 is at 51 + 28 + 12 = 91. The buffer is saved right after.
     */
    static void clearScores() {
        for (int level = 0; level < 7; level++) {
            for (int slot = 0; slot < 3; slot++) {
                writeShort(saveData, 51 + slot * 14 + level * 2, (short) 0);
            }
        }
        syncSaveRecord(true);
    }

    // Maps a key code to its input bit mask.
    static int getKeyFlag(int code) {
        // Codes are taken by absolute value, so a negative code maps like its positive one. Digit
        // codes 48 to 57 and codes 101 to 112 map to single low bits in order, and unknown codes
        // give 0.
        switch (Math.abs(code)) {
            case 1:    return 16384;
            case 2:    return 32768;
            case 3:    return 4096;
            case 4:    return 8192;
            case 5:    return 65536;
            case 42:   return 2048;
            case 48:   return 1;
            case 49:   return 2;
            case 50:   return 4;
            case 51:   return 8;
            case 52:   return 16;
            case 53:   return 32;
            case 54:   return 64;
            case 55:   return 128;
            case 56:   return 256;
            case 57:   return 512;
            case 101:  return 1;
            case 102:  return 2;
            case 103:  return 4;
            case 104:  return 8;
            case 105:  return 16;
            case 106:  return 32;
            case 107:  return 64;
            case 108:  return 128;
            case 109:  return 256;
            case 110:  return 512;
            case 111:  return 1024;
            case 112:  return 2048;
            case 113:  return 131072;
            case 114:  return 262144;
            case 6699: return 8388608;
            case 6969: return 1048576;
            case 6996: return 16777216;
            case 9669: return 33554432;
            case 9696: return 2097152;
            case 9966: return 4194304;
            default:   return 0;
        }
    }

    /**
     * The order matters: keysHeld is compared with keysHeldPending before being overwritten.
     * framesSincePress is 1 on the frame keysDown was non-zero, and repeatCount is 0 on the first
     * frame of a changed non-zero tap.
     */
    static void advancePressedSlots() {

        /**
         * Remember the last non-zero keysDown and count frames since then
         */
        if (keysDown != 0) {
            lastKeysDown = keysDown;
            framesSincePress = 0;
        }
        ++framesSincePress;

        /**
         * If a different key is held, reset the repeat counter
         */
        if (keysHeld != keysHeldPending) {
            repeatCount = -1;
        }

        /**
         * Track repeats
         */
        if (keysHeld != 0) {
            ++repeatCount;
        }

        /**
         * Shift this frame's input into the current slots
         */
        keysHeld = keysHeldPending;
        keysDown = keysPressedEdge;
        keysReleased = keysUp;

        /**
         * Clear new slots (ready for next frame's input)
         */
        keysPressedEdge = 0;
        keysUp = 0;
    }
/*
 * Gathers key and touch input into static bit masks, draws the soft-key buttons and menu panels
 * from sprite frames, scrolls long text through an off-screen strip, and starts sounds through
 * SoundEngine. Key callbacks OR flag bits from keyToFlag into keysPressedEdge, keysHeld and
 * keysHeldPending, which the query methods and menu code read on the next frame. Pointer callbacks
 * convert coordinates through the scroll helpers, remember the last position and pass it to
 * appState. Nearly every field is static and shared, so drawing code sees whatever the event
 * callbacks last left there. Text scrolling needs initScrollBuffer before drawScrollingText, which
 * calls wrapText to rebuild lineBreaks whenever needsWrap is set.
 */
/**
 * Canvas that receives the platform key and pointer callbacks; its static state is read by the
 * static drawing and sound helpers.
 */
    /**
     * Key masks: keysDown, keysReleased, lastKeysDown and framesSincePress are only read here;
     * keysPressedEdge, keysHeld and keysHeldPending are set by keyPressed and cleared together by
     * keyReleased and clearKeyState.
     */
    /**
     * Caches the text shown by drawCreditsScreen; null makes the next frame choose and build it
     * again.
     */
    /**
     * After wrapText, lineBreaks[n] is the character index that ends line n-1 and starts line n,
     * with lineBreaks[0] set to -1 and lineBreaks[lineCount] set to the string length.
     */
    /**
     * Indexed by sound id; when an entry is false, playSound loads the sample first and
     * loadSoundSample only loads or releases the resource pack.
     */
    /**
     * A smaller value wins: while channel 0 is playing, playSound drops any request whose entry is
     * larger than that of currentSound.
     */
    public static int unusedScrollArg;

    protected final void keyPressed(int i) {
        // A pending back request consumes the next -7 press whole, so no flag from that key
        // reaches the masks.
        if (backPending && i == -7) {
            backPending = false;
            clearKeyState();
            return;
        }
        // keysPressedEdge accumulates until a release or clear, so the checks below test every key
        // held since the last release, not only this one.
        keysPressedEdge |= keyToFlag(i);
        if (isScriptRunning()) {
            // During a script, a press whose accumulated mask is neither 0x20000 nor 0x40000 is
            // dropped on screen 8 unless some of its bits are allowed by keyPromptState[0] or
            // backgroundScriptMode is set.
            if (keysPressedEdge != 0x20000 && keysPressedEdge != 0x40000) {
                if ((keyPromptState[0] & keysPressedEdge) == 0 && screenState == STATE_PLAYING && !backgroundScriptMode) {
                    clearKeyState();
                    return;
                }
            }
        }
        keysHeld |= keysPressedEdge;
        keysHeldPending |= keysPressedEdge;
        // While Actor.sideKeysBlocked is set, any bit of 0x2040 or 0x1010 empties all three press masks,
        // which also blocks the select test below.
        if ((((keysHeldPending & 0x2040) != 0) || ((keysHeldPending & 0x1010) != 0)) && Actor.sideKeysBlocked) {
            keysHeldPending = 0;
            keysPressedEdge = 0;
            keysHeld = 0;
        }
        // Select bits only arm selectPending on screen 8 when the current actor's action is 0, 1
        // or 8; selectHeld tracks the select bits for any state.
        if ((keysHeldPending & 0x4004) != 0 && currentActor != null &&
        (currentActor.action == 1 ||
        currentActor.action == 0
        || currentActor.action == 0x08)
        && screenState == STATE_PLAYING) {
            selectPending = true;
        }

        if ((keysHeldPending & 0x4004) != 0) {
            selectHeld = true;
            return;
        }
        selectHeld = false;
    }

    protected final void keyReleased(int i) {
        // Any release clears every press mask, not just the released key's bit, so holding two
        // keys and letting one go forgets both.
        keysHeldPending = 0;
        keysHeld = 0;
        keysPressedEdge = 0;
        keysUp |= keyToFlag(i);
    }

    /**
     * The soft keys -6 and -7 are OK and back, the masks getKeyFlag gives for codes 113 and 114;
     * every other code goes through getKeyFlag.
     */
    private static int keyToFlag(int code) {
        if (code == -6) {
            return getKeyFlag(113);
        }
        if (code == -7) {
            return getKeyFlag(114);
        }
        return getKeyFlag(code);
    }

    public static boolean isKeyHeld(int i) {
        if ((keysHeld & i) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyPressed(int i) {
        if ((keysDown & i) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyReleasedNow(int i) {
        if ((keysReleased & i) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyDoubleTapped(int i) {
        // True only while the held mask has not changed since the last frame and fewer than five
        // repeats have been counted; both values are kept outside this class.
        if ((keysDown & i) != 0 && keysDown == lastKeysDown && framesSincePress < 5) {
            return true;
        } else {
            return false;
        }
    }

    static boolean hasAnyKey() {
        if (keysDown != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void clearKeyState() {
        keysHeldPending = 0;
        keysHeld = 0;
        keysDown = 0;
        keysReleased = 0;
        keysPressedEdge = 0;
        keysUp = 0;
    }

    /**
     * The prompt label blinks by drawing on five of every ten frames. Mask 196640 is 0x30020,
     * 262144 is 0x40000, and 4112 and 8256 are the same 0x1010 and 0x2040 bits tested in
     * keyPressed.
     */
    static void updateLevelPageSelect() {
        font.setPalette(0);
        font.drawString(screenGraphics, getPageString(0, 70), 240, 84, 0x11);
        font.setPalette(2);
        if (screenFrames % 10 < 5) {
            font.drawText(screenGraphics, getPageString(0, 71), 240, 240, 0x11);
        }
        getPageString(0, 18);
        getPageString(0, 17);
        if (isKeyPressed(196640)) {
            // A choice is accepted only when its threshold is below
            // unlockedLevelCounts[difficultyMode]; the chosen index moves to currentPage and the
            // cursor restarts at 0 on menu 2.
            if (thresholds[cursorIndex] < unlockedLevelCounts[difficultyMode]) {
                currentPage = cursorIndex;
                cursorIndex = 0;
                setScreen(2);
                currentMenu = 2;
                return;
            }
        } else if (isKeyPressed(262144)) {
            setScreen(2);
            // Leaving to screen 2 puts the cursor on the last entry (2) when the target menu's
            // first page-table entry is 0x65, otherwise on entry 1; only menus 0, 3, 6 and 7 get
            // this.
            if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                if (menuItems[currentMenu][0] == 0x65) {
                    cursorIndex = 2;
                    return;
                } else {
                    cursorIndex = 1;
                    return;
                }
            }
        } else {
            if (isKeyPressed(4112) && cursorIndex > 0) {
                cursorIndex--;
                return;
            }
            // Moving down needs the next threshold to be below the choice count, e.g. cursor 1
            // reaches 2 only if unlockedLevelCounts[difficultyMode] > thresholds[2]; the cursor
            // stays in 0..2.
            if (isKeyPressed(8256) && cursorIndex < 2 && unlockedLevelCounts[difficultyMode] > thresholds[cursorIndex + 1]) {
                cursorIndex++;
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        // A release reported at (0,0) is ignored and leaves the previous pointer state untouched.
        if (y == 0 && x == 0) {
            return;
        }
        // pointerWasReleased becomes true only here; press and drag reset it to false.
        pointerWasReleased = true;
        pointerWasPressed = false;
        pointerWasDragged = false;
        // The raw coordinates are converted by setReleasePoint and read back through getPointerX(0) and
        // getPointerY(0), so appState receives the converted values.
        setReleasePoint(unusedScrollArg, x, y);
        long releaseTime = System.currentTimeMillis();
        if (releaseTime - lastPointerTime < 6L && Math.abs(getPointerX(0) - lastPointerX) < 30) {
            Math.abs(getPointerY(0) - lastPointerY);
        }
        // Time and position are stored for the next release so two releases can be compared.
        lastPointerTime = releaseTime;
        lastPointerX = getPointerX(0);
        lastPointerY = getPointerY(0);
        appState.onRelease(getPointerX(0), getPointerY(0));
        needsRedraw = true;
    }

    protected final void pointerPressed(int x, int y) {
        pointerWasReleased = false;
        pointerWasPressed = true;
        pointerWasDragged = false;
        setPressPoint(unusedScrollArg, x, y);
        appState.onPress(getPointerX(0), getPointerY(0));
        needsRedraw = true;
        // lastPressOrDragY keeps the converted y of the latest press or drag.
        lastPressOrDragY = getPointerY(0);
    }

    protected final void pointerDragged(int x, int y) {
        pointerWasReleased = false;
        pointerWasPressed = false;
        pointerWasDragged = true;
        setDragPoint(unusedScrollArg, x, y);
        appState.onDrag(getPointerX(0), getPointerY(0));
        needsRedraw = true;
        lastPressOrDragY = getPointerY(0);
    }

    static void drawButtons() {
        // Normal mode draws the left key (when allowed), the signal icon and the center key; while
        // Actor.onChargeSpot is set the right key replaces the left one.
        if (screenState != 21 && !Actor.onChargeSpot) {
            if (canShowFireButton()) {
                drawFireButton();
            }
            drawSignalIcon();
            drawUpButton();
        }
        if (Actor.onChargeSpot) {
            drawInteractButton();
            drawSignalIcon();
            drawUpButton();
        }
    }

    /**
     * Reads currentActor without a null check, so it must be set before buttons are drawn. Returns
     * false for the listed action codes and true for all others.
     */
    public static boolean canShowFireButton() {
        if (currentActor.action == 0x18 ||
        currentActor.action == 0x3A ||
        currentActor.action == 0x38 ||
        currentActor.action == 0x39 ||
        currentActor.action == 0x3C ||
        currentActor.action == 0xE7 ||
        currentActor.action == 0x31 ||
        currentActor.action == 0x32 ||
        currentActor.action == 0x95 ||
        currentActor.action == 0x28 ||
        currentActor.action == 0x30 ||
        currentActor.action == 0x29 ||
        currentActor.action == 0x43
        ) {
            return false;
        }
        return true;
    }

    static void drawSignalIcon() {
        // The overlay replaces frame 14 once appState has timed out after 10000 and its lastPromptKey is
        // not the -9999 value.
        if (appState.hasTimedOut(10000) && appState.getLastPromptKey() != -9999) {
            AppState.drawOverlay(screenGraphics);
        } else {
            sprites[31].drawFrame(screenGraphics, 14, 61, 248, 0, 0, 0, 3);
        }
    }

    private static void drawFireButton() {
        // Hidden for every listed action and whenever currentLevel is 1; otherwise frame 1 is drawn
        // while button 5 is down and frame 0 when it is not.
        if (currentActor.action != 0xF4
        && currentActor.action != 0x21
        && currentActor.action != 0x49
        && currentActor.action != 0x1D
        && currentActor.action != 0x38
        && currentActor.action != 0x39
        && currentActor.action != 0x3A
        && currentActor.action != 0x79
        && currentActor.action != 0x27
        && currentActor.action != 0xF5
        && currentActor.action != 0xD0
        && currentLevel != 1
        && currentActor.action != 0xD2
        && currentActor.action != 0x48
        && currentActor.action != 0x3E
        && currentActor.action != 0x22
        && currentActor.action != 86
        && currentActor.action != 0x42
        && currentActor.action != 0x44
        && currentActor.action != 0xD1
        && currentActor.action != 0x1E
        && currentActor.action != 0x16
        && currentActor.action != 35
        && currentActor.action != 23) {
            if (appState.isButtonDown(5)) {
                sprites[31].drawFrame(screenGraphics, 1, 387, 285 - 3, 0, 0, 0, 3);
            } else {
                sprites[31].drawFrame(screenGraphics, 0, 387, 285 - 3, 0, 0, 0, 3);
            }
        }
    }

    private static void drawInteractButton() {
        if (appState.isButtonDown(5)) {
            sprites[31].drawFrame(screenGraphics, 7, 387, 285 - 3, 0, 0, 0, 3);
        } else {
            sprites[31].drawFrame(screenGraphics, 6, 387, 285 - 3, 0, 0, 0, 3);
        }
    }

    private static void drawUpButton() {
        // Since && binds tighter than ||, the key shows when the action is none of the listed ones
        // and count exceeds 1, or for action 0x3A when the row state for the facing side is not 9,
        // or when either frame counter equals 11.
        if (currentActor.action != 0x58 && currentActor.action != 0x25
        && currentActor.action != 0x57
        && currentActor.action != 0x59
        && currentActor.action != 0x21
        && currentActor.action != 0x22
        && currentActor.action != 34
        && currentActor.action != 0x38
        && currentActor.action != 0x39
        && currentActor.action != 0x3A
        && currentActor.action != 0x3C
        && currentActor.action != 35
        && currentActor.action != 0xD2
        && currentActor.action != 0x5E
        && currentActor.action != 0x28
        && currentActor.action != 0x30
        && currentActor.action != 0xF4
        && currentActor.action != 0xD0
        && currentActor.action != 0x18
        && currentActor.action != 0xD1
        && currentActor.actionTicks > 1
        || currentActor.action == 0x3A && (currentActor.facingLeft && Actor.leftSideTile != 9 || !currentActor.facingLeft && Actor.rightSideTile != 9)
        || Actor.tileTop == 11 || Actor.tileBelowTop == 11) {
            // Frame 5 is the pressed look for button 14, frame 4 the idle one.
            if (appState.isButtonDown(14)) {
                sprites[31].drawFrame(screenGraphics, 5, 240 + 212, 464 - 217, 0, 0, 0, 3);
            } else {
                sprites[31].drawFrame(screenGraphics, 4, 240 + 212, 464 - 217, 0, 0, 0, 3);
            }
        }
    }

    static void drawPromptSlots() {
        int i = 0;
        int j = 0;
        // promptPosition 0, 1 or 2 puts the highlight at x 101, 208 or 306 and, unless
        // keyPromptState[1] is 1, draws frame 27 at the other two slots. Any other value leaves i
        // and j at 0, so the animation draws at (-15, -57).
        switch (promptPosition) {
            case 0:
                i = 101;
                j = 126;
                if (keyPromptState[1] != 1) {
                    sprites[31].drawFrame(screenGraphics, 27, 230, 126, 0, 0, 0, 3);
                    sprites[31].drawFrame(screenGraphics, 27, 331, 126, 0, 0, 0, 3);
                }
                break;

            case 1:
                i = 208;
                j = 126;
                if (keyPromptState[1] != 1) {
                    sprites[31].drawFrame(screenGraphics, 27, 151, 126, 0, 0, 0, 3);
                    sprites[31].drawFrame(screenGraphics, 27, 334, 126, 0, 0, 0, 3);
                }
                break;

            case 2:
                i = 306;
                j = 126;
                if (keyPromptState[1] != 1) {
                    sprites[31].drawFrame(screenGraphics, 27, 151, 126, 0, 0, 0, 3);
                    sprites[31].drawFrame(screenGraphics, 27, 243, 126, 0, 0, 0, 3);
                }
                break;

            default:
                break;
        }
        // The animation frame is screenFrames modulo the frame count of animation 10, so it loops,
        // e.g. frame counter 23 with 10 frames shows frame 3.
        sprites[31].drawAnimFrame(screenGraphics, 10, screenFrames % sprites[31].getFrameCount(10), i - 15, j - 57, 0, 0, 3);
    }

    static void drawPauseButton() {
        // Frame 1 while button 13 is down, frame 0 otherwise, at the top-right corner.
        if (appState.isButtonDown(13)) {
            sprites[32].drawFrame(screenGraphics, 1, 480 - 20, 20, 0, 0, 0, 3);
        } else {
            sprites[32].drawFrame(screenGraphics, 0, 480 - 20, 20, 0, 0, 0, 3);
        }
    }

    static void drawSkipButton() {
        // Frames 25 and 0x18 are the pressed and idle looks for button 12 at the bottom-right
        // corner.
        if (appState.isButtonDown(12)) {
            sprites[32].drawFrame(screenGraphics, 25, 480 - 20, 320 - 20, 0, 0, 0, 3);
        } else {
            sprites[32].drawFrame(screenGraphics, 0x18, 480 - 20, 320 - 20, 0, 0, 0, 3);
        }
    }

    static void requestReload() {
        // Only sets reloadRequested; another part of the game has to act on it.
        reloadRequested = true;
    }

    static void drawCreditsScreen() {
        setMirroredClip(screenGraphics, 0, 0, 480, 320);
        // On screens 6 and 25 with musicEnabled set, sound 0 is started again whenever channel 0 is
        // not playing.
        if (musicEnabled && !isSoundPlaying()) {
            if (screenState == 6 || screenState == 25) {
                playSound(0);
            }
        }
        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 480, 320);
        if (screenState != 24) {
            font.setPalette(1);
            font.drawString(screenGraphics, getPageString(0, 7), 240 + 0, 24, 0x11);
        }
        setMirroredClip(screenGraphics, 0, 0, 480, 320 - 25);
        setMirroredClip(screenGraphics, 0, 61, 480, scrollViewHeight - 20);
        // Text is chosen once per visit: string 53 by default; on screen 24, strings 93 or 94 when
        // difficultyMode is 0 or 1 and bit 0x80 of the save byte at 0x10 + difficultyMode is clear;
        // on screens 6 and 25, string 28.
        if (scrollText == null) {
            scrollText = getPageString(0, 53);
            if ((screenState != 6 && screenState != 25)) {
                if (screenState == 24) {
                    if (difficultyMode == 0 && (readByte(saveData, 0xf + difficultyMode + 1) & 0x80) == 0) {
                        scrollText = getPageString(0, 93);
                    } else if (difficultyMode == 1 && (readByte(saveData, 0xf + difficultyMode + 1) & 0x80) == 0) {
                        scrollText = getPageString(0, 94);
                    }
                }
            } else {
                scrollText = getPageString(0, 28);
                // The "%s0" marker in string 28 is replaced by the application's MIDlet-Version
                // property.
                int versionMarkerPos = scrollText.indexOf("%s0");
                scrollText = scrollText.substring(0, versionMarkerPos) + GloftASC3.instance.
                        getAppProperty("MIDlet-Version") + scrollText.substring(versionMarkerPos + 3);
            }
        }
        boolean finished = false;
        // Screens 6 and 25 scroll the text; the others draw it as one static label.
        if (screenState == 6 || screenState == 0x19) {
            finished = drawScrollingText(screenGraphics, scrollText, scrollStart, 61 - 20, scrollViewHeight);
        } else {
            font.drawText(screenGraphics, scrollText, 240, 480 / 3, 3);
        }
        // The offset falls by scrollSpeed each frame and jumps back to scrollWrapWidth once every
        // line has scrolled out, so the text loops.
        scrollStart -= scrollSpeed;
        if (finished) {
            scrollStart = scrollWrapWidth;
        }
        // Resetting the range to -1 keeps the later label drawing from using the scrolled line's
        // bounds.
        TextRenderer.textStart = -1;
        TextRenderer.textEnd = -1;
        font.setPalette(2);
        if (screenState != 24) {
            if (screenState != 25) {
                if (screenState != 20) {
                    getPageString(0, 18);
                }
            }
        }
        if (screenState != 6) {
            getPageString(0, 17);
        }
        // Speed returns to 2 every frame and becomes 4 only while the pointer is pressed or
        // dragged.
        scrollSpeed = 2;
        // Each exit releases the strip image, clears the cached text and sets scrollTextPalette to
        // -1, so the next visit picks the text again and can read a style digit from it.
        if (isKeyPressed(131072) && screenState == 20) {
            setScreen(STATE_LEVEL_INTRO);
            releaseScrollBuffer();
            scrollText = null;
            scrollTextPalette = -1;
            return;
        } else if (isKeyPressed(131072) && screenState == 24) {
            releaseScrollBuffer();
            scrollText = null;
            scrollTextPalette = -1;
            playSound(10);
            setScreen(25);
            return;
        } else if (isKeyPressed(131072) && screenState == 25) {
            playSound(10);
            setScreen(2);
            if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                if (menuItems[currentMenu][0] == 0x65) {
                    cursorIndex = 2;
                } else {
                    cursorIndex = 1;
                }
            }
            releaseScrollBuffer();
            scrollText = null;
            scrollTextPalette = -1;
            return;
        } else if (pointerWasPressed) {
            scrollSpeed = 4;
        } else if (pointerWasDragged) {
            scrollSpeed = 4;
        } else if (isKeyPressed(262144)) {
            // Back (0x40000) leaves only from screens other than 24, 25 and 20, opening menu 8
            // with the cursor at 0.
            if (!(screenState == 24 || screenState == 25 || screenState == 20)) {
                setScreen(2);
                currentMenu = 8;
                releaseScrollBuffer();
                menuTopRow = 0;
                scrollText = null;
                scrollSpeed = 2;
                scrollTextPalette = -1;
                return;
            }
        }
    }

    static void initScrollBuffer() {
        // scrollViewHeight is 238 and scrollWrapWidth is 41 + 238 - 25 = 254, which gives a 254 by 480
        // strip image.
        scrollViewHeight = 263 - 25;
        scrollWrapWidth = 41 + scrollViewHeight - 25;
        scrollBuffer = Image.createImage(scrollWrapWidth, 320 + 160);
        scrollBufferGraphics = scrollBuffer.getGraphics();
        scrollBufferGraphics.setColor(0);
        // The fill starts at x 320 - 254 - 68 = -2 with width 322, so it covers the whole strip.
        scrollBufferGraphics.fillRect(320 - scrollWrapWidth - 68, 0, scrollWrapWidth + 68, 320 + 160);
        // Forces drawScrollingText to run wrapText on its first call.
        needsWrap = true;
    }

    static void releaseScrollBuffer() {
        // Dropping both references and calling System.gc lets the strip be reclaimed;
        // initScrollBuffer must run again before the next scroll.
        scrollBuffer = null;
        scrollBufferGraphics = null;
        System.gc();
    }

    // Renders the current text line into the off-screen strip and blits it, wrapping around
    private static boolean drawScrollingText(Graphics graphics, String s, int i, int j, int viewHeight) {
        // Period of the strip in 34-pixel rows: scrollViewHeight rounded down to a multiple of 34, plus
        // one row, i.e. (238 / 34 + 1) * 34 = 272.
        int stripPeriod = (scrollViewHeight / 34 + 1) * 34;
        if (needsWrap) {
            wrapText(s);
            needsWrap = false;
        }
        int textLine;
        if ((textLine = (scrollWrapWidth - i) / 34) >= lineCount + scrollWrapWidth / 34) {
            return true;
        }
        int lineSlot = textLine * 34 % stripPeriod;
        scrollBufferGraphics.setColor(0);
        // The 34-pixel column for the slot is cleared before the line is drawn, removing the line
        // that used it one period earlier.
        scrollBufferGraphics.fillRect(320 - lineSlot - 34 - 123 + 68, 0, 34, 320 + 160);
        if (screenState != 6 && screenState != 25) {
            font.setPalette(3);
        } else {
            // On screens 6 and 25 the style comes from scrollTextPalette, which wrapText sets from
            // a digit marker and which later follows the font's palette.
            font.setPalette(scrollTextPalette);
        }
        if (lineBreaks[textLine] >= 0 && lineBreaks[textLine] < s.length() && s.charAt(lineBreaks[textLine]) == '\\') {
            TextRenderer.textStart = lineBreaks[textLine] + (textLine > 0 ? 2 : 0);
            TextRenderer.textEnd = lineBreaks[textLine + 1];
        } else {
            TextRenderer.textStart = lineBreaks[textLine] + (textLine > 0 ? 1 : 0);
            TextRenderer.textEnd = lineBreaks[textLine + 1];
        }
        font.drawString(scrollBufferGraphics, s, 480 / 2, lineSlot + 2 + 130 - 68, 0x11, false);
        if (screenState == 6 || screenState == 25) {
            scrollTextPalette = font.palette;
        }
        // periodOffset is the offset within one strip period; a second copy one period earlier is
        // drawn when the first does not reach viewHeight.
        int periodOffset = (i - j) % stripPeriod;
        graphics.drawImage(scrollBuffer, 320 - periodOffset - j - 68, 0, 24);
        if (periodOffset + stripPeriod < viewHeight) {
            graphics.drawImage(scrollBuffer, 320 - periodOffset - j - 68 - stripPeriod, 0, 24);
        }
        return false;
    }

    private static void wrapText(String s) {
        int i = 0;
        int j = 0;
        int lineChars = 0;
        int textLength = s.length();
        // Local copy of break positions with room for 400 entries; lineBreaks holds the same
        // values shifted by one slot.
        int breakList[] = new int[400];
        for (int j1 = 0; j1 < lineBreaks.length; j1++) {
            lineBreaks[j1] = 0;
        }
        lineBreaks[0] = -1;
        lineCount = 0;
        for (int k1 = 0; k1 < textLength; k1++) {
            // The first backslash followed by a digit sets scrollTextPalette to that digit, but
            // only while scrollTextPalette is still -1.
            if (scrollTextPalette == -1 && s.charAt(k1) == '\\' && s.charAt(k1 + 1) >= '0' && s.charAt(k1 + 1) <= '9') {
                scrollTextPalette = s.charAt(k1 + 1) - 48;
            }
            // A newline breaks the line when the width so far is at most 470 pixels, e.g. "AB\nCD"
            // gives lineBreaks[1] = 2, lineBreaks[2] = 5 and lineCount 2.
            if (s.charAt(k1) == '\n' && j <= 470) { // forced line break
                breakList[i++] = k1;
                lineBreaks[i] = k1;
                lineChars = 0;
                j = 0;
            } else if ((s.charAt(k1) == '\n' || s.charAt(k1) == ' ' || k1 == textLength - 1) && j > 470) {
                do {
                    k1--;
                } while (s.charAt(k1) != ' ' && k1 > (i > 0 ? breakList[i - 1] : 0));
                if (k1 == (i > 0 ? breakList[i - 1] : 0)) {
                    k1 = (i > 0 ? breakList[i - 1] : 0) + lineChars;
                }
                breakList[i++] = k1;
                lineBreaks[i] = k1;
                lineChars = 0;
                j = 0;
            } else {
                // Every other character adds its font width, and lineChars counts characters since
                // the last break.
                j += font.charWidth(s.charAt(k1));
                lineChars++;
            }
        }
        if (scrollTextPalette == -1) {
            scrollTextPalette = 0;
        }
        // The closing entry is the string length, so lineCount equals the number of lines.
        breakList[i++] = textLength;
        lineBreaks[i] = s.length();
        lineCount = i;
    }

    /**
     * Linear search; each list is short and fixed.
     */
    static boolean isSoundEffect(int i) {
        for (int j = 0; j < effectSoundIds.length; j++) {
            if (i == effectSoundIds[j]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMusicTrack(int i) {
        for (int j = 0; j < musicTracks.length; j++) {
            if (i == musicTracks[j]) {
                return true;
            }
        }
        return false;
    }

    static void loadSoundSample(int i, boolean openPackFirst, boolean releasePackAfter) {
        try {
            // For a sound whose soundPreloaded entry is false, only the resource pack is loaded
            // (openPackFirst) or released (releasePackAfter); the sample itself is left alone.
            if (!soundPreloaded[i]) {
                if (openPackFirst) {
                    loadPack("/3");
                }
                if (releasePackAfter) {
                    releasePack();
                }
                return;
            }
            // When both flags are set, ensureSoundLoaded loads the pack, the sample and releases
            // the pack in one step.
            if (openPackFirst && releasePackAfter) {
                ensureSoundLoaded(i);
                return;
            }
            // A sample that is already loaded is not loaded again; openPackFirst loads the pack
            // first and keeps it, releasePackAfter releases it after loading, and neither expects
            // the pack to be loaded already.
            if (!SoundEngine.hasSample(i)) {
                if (openPackFirst) {
                    loadPack("/3");
                    SoundEngine.loadSound("/3", i, false, 1);
                } else if (releasePackAfter) {
                    SoundEngine.loadSound("/3", i, false, 1);
                    releasePack();
                } else {
                    SoundEngine.loadSound("/3", i, false, 1);
                }
                return;
            }
        }
        catch (Exception exception) {
            // Load errors are ignored, so a failed sample just stays missing.
            exception.toString();
            return;
        }

    }

    static void ensureSoundLoaded(int i) {
        try {
            // Loads the pack, the sample and releases the pack only when the sample is absent;
            // errors are ignored.
            if (!SoundEngine.hasSample(i)) {
                loadPack("/3");
                SoundEngine.loadSound("/3", i, false, 1);
                releasePack();
                return;
            }
        }
        catch (Exception exception) {
            exception.toString();
            return;
        }

    }

    static boolean isSoundPlaying() {
        try {
            // False until the intro is done; afterwards it reports whether channel 0 is playing,
            // and any exception counts as not playing.
            if (!audioActive) {
                return false;
            }
            return SoundEngine.isPlaying(0);
        }
        catch (Exception exception) {
            return false;
        }
    }

    public static void playSound(int i) {
        // Starts sound i with flag false, which passes 1 as the third argument of
        // SoundEngine.play.
        playSound(i, false);
    }

    static void playSound(int i, boolean flag) {
        // -1 means no sound, and nothing plays until audioActive or musicEnabled is set.
        if (i == -1 || (!audioActive && !musicEnabled)) {
            return;
        }

        // A sound plays only if it is in effectSoundIds while soundEffectsEnabled is set, or in
        // musicTracks while musicEnabled is set.
        if (!(soundEffectsEnabled && isSoundEffect(i) || musicEnabled && isMusicTrack(i))) {
            return;
        }

        if (isSoundPlaying()) {
            // While channel 0 plays, the request is dropped if the current sound has a smaller
            // priority value or is the same sound; e.g. playing priority 1 blocks priority 3 but
            // gives way to priority 0.
            if (trackPriority[currentSound] < trackPriority[i]) {
                return;
            }
            if (i == currentSound) {
                return;
            }
        }
        if (!soundPreloaded[i]) {
            ensureSoundLoaded(i);
        }
        try {
            // currentSound changes only when play returns without an exception.
            SoundEngine.play(0, i, flag ? 0 : 1, soundVolume, trackPriority[i]);
            currentSound = i;
        }
        catch (Exception exception) {
            return;
        }
    }

    static void stopSound() {
        try {
            // The 100 ms pause comes before channel 0 is stopped; interruptions and errors are
            // ignored.
            Thread.sleep(100L);
            SoundEngine.requestStop(0);
            return;
        }
        catch (Exception exception) {
            return;
        }

    }

    static void initSound() {
        try {
            // Loads table "/0", sets up SoundEngine with 19 and applies soundVolume as the volume;
            // failures are ignored.
            loadStrings("/0");
            SoundEngine.init(19);
            SoundEngine.setVolume(soundVolume);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public static boolean loadText(int i, int j, int k, int l) {
        String s = null;
        messageScroll = 0;
        // k of -1 means no text and returns false before any state changes.
        if (k == -1) {
            return false;
        }
        dialogMode = i;
        // Types 0, 4, 5 and 7 take one string; a leading digit and the character after it are
        // removed.
        if (i == 0 || i == 4 || i == 5 || i == 7) {
            s = getPageString(j, k);
            if (s.charAt(0) >= '0' && s.charAt(0) <= '9') {
                s = s.substring(2, s.length());
            }
            messageLines[0] = s;
            dialogPageKey = -1;
            // String 0x88 of page 0 in type 0 sets dialogPageKey to 512 and spawns the dialog actor
            // once, kept in keyPromptActor until it is cleared.
            if (i == 0 && j == 0 && k == 0x88) {
                dialogPageKey = 512;
                if (keyPromptActor == null) {
                    currentActor.spawnChild(12, 13, 0x42, 302);
                    keyPromptActor = Actor.lastSpawned;
                    keyPromptActor.facingLeft = false;
                }
            }
        } else {
            // Other types load the range k..l, with l raised to k when it is smaller; e.g. k = 10
            // and l = 12 give three labels.
            if (l < k) {
                l = k;
            }
            dialogTextCount = (l - k) + 1;
            for (int i1 = 0; i1 < dialogTextCount; i1++) {
                s = getPageString(j, k + i1);
                // A leading digit becomes the label's type and is stripped with the next
                // character; labels without one get type 4.
                if (s.charAt(0) >= '0' && s.charAt(0) <= '9') {
                    messagePortraits[i1] = s.charAt(0) - 48;
                    messageLines[i1] = s.substring(2, s.length());
                } else {
                    messagePortraits[i1] = 4;
                    messageLines[i1] = s.substring(0, s.length());
                }
            }
            // The range is read again from step 0.
            dialogTextIndex = 0;
        }
        return true;
    }

    static void initPortraitActor() {
        // The focus actor uses sprite 17 and starts at posX 2.
        portraitActor = new Actor();
        portraitActor.sprite = sprites[0x11];
        portraitActor.posX = 2;
    }

    static void drawPanel(int x, int y, int w, int h) {
        screenGraphics.setColor(0);
        // The panel is filled black before the border is drawn.
        fillMirroredRect(screenGraphics, x, y, w, h);
        screenGraphics.setColor(5100522);
        sprites[0x11].drawFrame(screenGraphics, 75, 201, y - 2, 0, 0, 0);
        // Side lines are drawn only for panels narrower than the 480-pixel width, two pixels
        // outside the left edge and one pixel outside the right edge.
        if (w < 480) {
            drawMirroredLine(screenGraphics, x - 2, y, x - 2, y + h);
            drawMirroredLine(screenGraphics, x + w + 1, y, x + w + 1, y + h);
        }
        screenGraphics.setColor(3306690);
        // With dialogPageKey 0x200, which loadText sets for its special string, a sprite part below the
        // panel replaces the inner side lines.
        if (dialogPageKey == 0x200) {
            sprites[0x11].drawFrame(screenGraphics, 75, 201, y + h + 10, 0, 0, 0);
        } else {
            if (w < 480) {
                drawMirroredLine(screenGraphics, x - 1, y, x - 1, y + h);
                drawMirroredLine(screenGraphics, x + w, y, x + w, y + h);
            }
        }
    }
/*
 * Shared static game state for a canvas, plus the routines the rest of the game calls: a dialog
 * box that pages through wrapped text and switches game state when it finishes, key-code tables,
 * random numbers, a chunked resource-pack reader, a string table and drawing helpers that turn
 * landscape coordinates onto a portrait screen. The pack reader keeps one open stream and counts
 * every byte read in packStreamPos. That count lets seekTo skip forward or reopen the file to go
 * backward. openPack must run first, since seekEntry relies on the chunk table and offsets it
 * reads.
 */
/**
 * Nearly every member is static and reached as Game.name; only sizeChanged and enterFullScreen act
 * on the canvas instance.
 */
	public static boolean ready;
	public static int offset;
	public static int step;
	public static int timer;
	public static int score;
	public static int total;
	public static int position;
	static int loadStage;
	/**
	 * Set by key presses and by paging; drawDialog only redraws the box and text while this is
	 * true, and clears it first.
	 */
	public static boolean soundEnabled;
	public static int limit;
	public static int delay;
	public static int duration;
	public static int lives;
	public static int scenePhase;
	public static int[] values;
	public static Actor focusActor;
	public static int money;
	static int dataSize;
	static byte[] backupData;
	public static Actor firstActor;
	public static Actor secondActor;
	public static Actor thirdActor;
	public static int enemyCount;
	public static boolean battleActive;
	public static Actor[] actors;
	public static int actorCount;
	public static boolean hudHidden;
	/**
	 * Modes 0, 4 and 5 show the single text messageLines[0]; modes 1, 2 and 3 step through
	 * messageLines with portraits. It becomes -1 when a single box closes.
	 */
	/**
	 * Portrait code per text: 1 to 8 pick a portrait action, and 8 also centres the text; any
	 * other value falls back to action 36 at x 8.
	 */
	/**
	 * With -1 the key 65568 pages the text. Otherwise this key code pages it and plays sound 10,
	 * and 512 moves the box to the top and shows the key prompt.
	 */
	/**
	 * First wrapped line shown; it moves by two because drawWrappedText is given two lines per
	 * page.
	 */
	/**
	 * Only drawMirroredRect uses this; the other rotated helpers use
	 * TextRenderer.screenWidth.
	 */
	/**
	 * 主方法类入口
	 */
	/**
	 * clearKeys zeroes both arrays over keyArrayLength entries, so each must hold at least 25.
	 */
	/**
	 * Maps raw key codes, such as the ASCII digits, '#' and '*', to internal key indices.
	 */
	/**
	 * 1 reads through getResourceAsStream, 3 reads resourceBuffer in memory; openStream returns null for
	 * any other value.
	 */
	/**
	 * Bytes consumed from the current stream; every read helper adds to it and closeStream resets
	 * it, so seekTo can tell forward from backward moves.
	 */
	/**
	 * Holds count+1 start offsets for the current chunk, so each entry's length is the difference
	 * of two neighbours.
	 */
	/**
	 * First global entry index of each chunk; seekEntry's backward scan expects them ascending.
	 */
	/**
	 * First byte of each non-empty entry, taken off its length by seekEntry.
	 */
	/**
	 * Raw UTF-8 bytes; getString decodes them again on every call.
	 */
	/**
	 * Reset before readObject and added to packStreamPos afterwards, so later seeks count those
	 * bytes.
	 */

	/**
	 * Handles input and drawing together: presses mark the box dirty, the box is drawn only while
	 * dirty, and the hint icon, skip overlay and HUD are drawn on every call.
	 */
	static void drawDialog(){
		if(isKeyPressed(262144)||isKeyPressed(196640)||isKeyPressed(dialogPageKey)&&dialogPageKey!=-1){
			dialogNeedsRedraw=true;
			if(isKeyPressed(dialogPageKey)&&dialogPageKey!=-1){
				playSound(10);
			}
		}
		if(dialogNeedsRedraw){
			dialogNeedsRedraw=false;
			screenGraphics.setClip(0,0,320,480);
			// When the scene must be repainted under the box, keyPromptActor's animation is also
			// restarted, once.
			if(firstRun){
				renderFrame();
				if(keyPromptActor!=null){
					keyPromptActor.resetAnimation();
				}
				firstRun=false;
			}
			switch(dialogMode){
				case 0:
				case 4:
				case 5:
					{
						// Height is the text height plus 14. For text height 40: boxHeight 54 and
						// boxY 320-54-30 = 236, or 3 when dialogPageKey is 512.
						int boxHeight=font.textHeight(messageLines[0])+14;
						int boxY;
						if(dialogPageKey==512){
							boxY=3;
						}
						else{
							boxY=320-boxHeight-25-5;
						}
						screenGraphics.setColor(0);
						if(dialogPageKey==512){
							fillMirroredRect(screenGraphics,0,boxY-3,480,boxHeight+25);
						}
						else{
							fillMirroredRect(screenGraphics,0,boxY-3,480,320-boxHeight);
						}
						drawPanel(0,boxY-1,480,boxHeight+4);
						font.setPalette(3);
						String text=messageLines[0];
						// lines[0] serves as the wrapped line count; 460 leaves a margin inside
						// the 480-wide box.
						short[] lines=font.wrapText(text,460,false);
						font.drawWrappedText(screenGraphics,text,lines,240,boxY+(boxHeight>>1),messageScroll,2,3,-1,TextRenderer.defaultStyle);
						if(isKeyPressed(65568)&&dialogPageKey==-1||isKeyPressed(dialogPageKey)&&dialogPageKey!=-1){
							playSound(9);
							if(isKeyPressed(dialogPageKey)&&dialogPageKey!=-1&&keyPromptActor!=null){
								keyPromptActor=null;
							}
							// Closes on the last page. With 5 lines the limit is 3, so messageScroll
							// goes 0, 2, 4 and the third press closes the box.
							if(messageScroll>=lines[0]-2){
								messageScroll=0;
								// The mode is saved before being cleared to -1 so that mode 5 can
								// go to state 15 while the others go to 8.
								int finishedMode=dialogMode;
								dialogMode=-1;
								if(finishedMode==5){
									setScreen(STATE_RESULTS);
								}
								else{
									setScreen(STATE_PLAYING);
								}
							}
							else{
								if(messageScroll<lines[0]-2){
									messageScroll+=2;
								}
								playSound(9);
							}
							dialogNeedsRedraw=true;
						}
						break;
					}
				case 1:
				case 2:
				case 3:
					{
						// Portrait modes clip to the whole 480 by 320 landscape area before
						// drawing.
						setMirroredClip(screenGraphics,0,0,480,320);
						dialogTextCentered=false;
						int boxHeight=font.textHeight(messageLines[dialogTextIndex])+14;
						if(messagePortraits[dialogTextIndex]==1){
							portraitActor.setState(37);
							portraitActor.posX=6;
						}
						else if(messagePortraits[dialogTextIndex]==2){
							portraitActor.setState(35);
							portraitActor.posX=6;
						}
						else if(messagePortraits[dialogTextIndex]==3){
							portraitActor.setState(36);
							portraitActor.posX=6;
						}
						else if(messagePortraits[dialogTextIndex]==4){
							portraitActor.setState(56);
							portraitActor.posX=6;
						}
						else if(messagePortraits[dialogTextIndex]==5){
							portraitActor.setState(57);
							portraitActor.posX=6;
						}
						else if(messagePortraits[dialogTextIndex]==6){
							portraitActor.setState(58);
							portraitActor.posX=6;
						}
						else if(messagePortraits[dialogTextIndex]==7){
							portraitActor.setState(59);
							portraitActor.posX=6;
						}
						else if(messagePortraits[dialogTextIndex]==8){
							portraitActor.setState(60);
							portraitActor.posX=6;
							dialogTextCentered=true;
						}
						else{
							portraitActor.setState(36);
							portraitActor.posX=8;
						}
						screenGraphics.setColor(0);
						fillMirroredRect(screenGraphics,0,320-boxHeight,480,boxHeight);
						drawPanel(0,2,480,boxHeight);
						portraitActor.draw(0,0);
						font.setPalette(3);
						String text=messageLines[dialogTextIndex];
						// Wrapped to 415 so the text fits beside the portrait; uncentred text
						// starts at x 63, right of it.
						short[] lines=font.wrapText(text,415,false);
						if(dialogTextCentered){
							font.drawWrappedText(screenGraphics,text,lines,240,15,messageScroll,2,5,-1,TextRenderer.defaultStyle);
						}
						else{
							font.drawWrappedText(screenGraphics,text,lines,63,15,messageScroll,2,20,-1,TextRenderer.defaultStyle);
						}
						if(isKeyPressed(65568)){
							playSound(9);
							// Moves to the next text only once the current one is on its last
							// page; otherwise it pages down two lines.
							if(dialogTextIndex<dialogTextCount&&messageScroll>=lines[0]-2){
								dialogTextIndex++;
								messageScroll=0;
							}
							else{
								if(messageScroll<lines[0]-2){
									messageScroll+=2;
								}
							}
							dialogNeedsRedraw=true;
						}
						// Skipping ends the scene at once; the break leaves the switch before the
						// end-of-sequence check below.
						if(skipEnabled&&isKeyPressed(131072)){
							cancelled=true;
							playSound(10);
							resumeScripts();
							setScreen(STATE_PLAYING);
							break;
						}
						if(skipEnabled){
							getPageString(0,20);
						}
						// This runs after the increment above, so reaching dialogTextCount ends the
						// sequence in the same call.
						if(dialogTextIndex==dialogTextCount){
							if(dialogMode==1){
								// Mode 1 in scenePhase 7 resets the phase and prepares the stage
								// before entering state 2.
								if(scenePhase==7){
									scenePhase=0;
									unloadStage();
									setScreen(2);
								}
								else{
									setScreen(STATE_PLAYING);
								}
							}
							else if(dialogMode==3){
								setScreen(STATE_RESULTS);
							}
							else{
								if(skipEnabled){
									resumeScripts();
								}
								else if(dialogEndScript>-1){
									startBackgroundScript(dialogEndScript);
								}
								else if(Actor.engagedActor!=null&&Actor.engagedActor.action==21&&Actor.engagedActor.animFrameIndex==0){
									Actor.engagedActor.setState(0);
								}
								setScreen(STATE_PLAYING);
							}
							// Reset so the next sequence starts from its first text.
							dialogTextIndex=0;
							dialogTextCount=0;
						}
						break;
					}
				default:
					break;
			}
			hudDirty=true;
		}
		int iconY;
		// The icon sits near the top in mode 2 and near the bottom otherwise.
		if(dialogMode==2){
			iconY=59;
		}
		else{
			iconY=312;
		}
		// In the common case, and when input is free in phases 4 and 1, the icon is placed at 440,
		// 294; otherwise it sits at iconY.
		if(!hudHidden&&dialogPageKey!=512&&scenePhase!=6&&scenePhase!=3&&scenePhase!=4&&scenePhase!=5&&scenePhase!=1){
			fillMirroredRect(screenGraphics,440,294,22,22);
		}
		else if(!scriptsSuspended&&!hudHidden&&!skipEnabled&&scenePhase==4){
			fillMirroredRect(screenGraphics,440,294,22,22);
		}
		else if(!scriptsSuspended&&!hudHidden&&!skipEnabled&&scenePhase==1){
			fillMirroredRect(screenGraphics,440,294,22,22);
		}
		else{
			fillMirroredRect(screenGraphics,442,iconY-2,22,19);
		}
		if(dialogPageKey==-1){
			if(!hudHidden&&dialogPageKey!=512&&scenePhase!=6&&scenePhase!=3&&scenePhase!=4&&scenePhase!=5&&scenePhase!=1){
				// screenFrames%10<5 switches between frames 0 and 2 every five frames, which makes
				// the icon blink.
				sprites[31].drawAnimFrame(screenGraphics,8,screenFrames%10<5?0:2,440,300,0,0,0);
			}
			else if(!scriptsSuspended&&!hudHidden&&!skipEnabled&&scenePhase==4){
				sprites[31].drawAnimFrame(screenGraphics,8,screenFrames%10<5?0:2,440,300,0,0,0);
			}
			else if(!scriptsSuspended&&!hudHidden&&!skipEnabled&&scenePhase==1){
				sprites[31].drawAnimFrame(screenGraphics,8,screenFrames%10<5?0:2,440,300,0,0,0);
			}
			else{
				sprites[31].drawAnimFrame(screenGraphics,8,screenFrames%10<5?0:2,435,iconY+5,0,0,0);
			}
		}
		else{
			screenGraphics.setColor(0);
		}
		// Checked after drawing, so the box is still painted on the frame that opens state 14.
		if(isKeyPressed(262144)){
			cursorIndex=0;
			setScreen(14);
		}
		// Restores the full portrait clip before the overlays and HUD.
		screenGraphics.setClip(0,0,320,480);
		if(skipEnabled){
			drawSkipButton();
		}
		if(dialogPageKey==512){
			drawSignalIcon();
		}
		drawHud();
	}

	/**
	 * Size changes are ignored; the drawing code uses fixed 320 by 480 values.
	 */
	public final void sizeChanged(int width, int height){
	}

	void enterFullScreen(){
		setFullScreenMode(true);
		// The display switch is skipped when no Display is known or this canvas is already shown.
		if(display!=null && display.getCurrent()!=this) display.setCurrent(this);
	}

	static void initKeyMaps(){
		// Builds new tables first, so calling this again drops earlier entries.
		createKeyMaps();
		keyCodeMap.put(new Integer(48),new Integer(6));
		keyCodeMap.put(new Integer(49),new Integer(7));
		keyCodeMap.put(new Integer(50),new Integer(1));
		keyCodeMap.put(new Integer(51),new Integer(9));
		keyCodeMap.put(new Integer(52),new Integer(3));
		keyCodeMap.put(new Integer(53),new Integer(5));
		keyCodeMap.put(new Integer(54),new Integer(4));
		keyCodeMap.put(new Integer(55),new Integer(13));
		keyCodeMap.put(new Integer(56),new Integer(2));
		keyCodeMap.put(new Integer(57),new Integer(15));
		keyCodeMap.put(new Integer(35),new Integer(17));
		keyCodeMap.put(new Integer(42),new Integer(16));
		keyCodeMap.put(new Integer(21),new Integer(18));
		keyCodeMap.put(new Integer(22),new Integer(19));
		keyCodeMap.put(new Integer(-8),new Integer(24));
		// Keys 1, 6, 2 and 5 are the Canvas game actions UP, DOWN, LEFT and RIGHT.
		gameActionMap.put(new Integer(20),new Integer(5));
		gameActionMap.put(new Integer(1),new Integer(1));
		gameActionMap.put(new Integer(6),new Integer(2));
		gameActionMap.put(new Integer(2),new Integer(3));
		gameActionMap.put(new Integer(5),new Integer(4));
	}

	private static void createKeyMaps(){
		gameActionMap=new Hashtable<>();
		keyCodeMap=new Hashtable<>();
	}

	public static void clearKeys(){
		// Guards against a call made before the key arrays exist.
		if(dataBuffer!=null&&auxBuffer!=null){
			for(int i=0;i<keyArrayLength;i++){
				dataBuffer[i]=0;
				auxBuffer[i]=0;
			}
		}
	}

	static void seedRandom(long seed){
		// The first call creates the generator; later calls reseed the same one.
		if(random==null){
			random=new Random(seed);
			return;
		}
		random.setSeed(seed);
	}

	/**
	 * Returns a value from min up to max-1 when max exceeds min, and max when they are equal.
	 * Example: min 3, max 7, nextInt 10 gives 3+10%4 = 5.
	 */
	static int randomRange(int min,int max){
		if(max!=min){
			int value;
			if((value=random.nextInt())<0){
				value*=-1;
			}
			return min+value%(max-min);
		}
		return max;
	}

	private static void openResourcePack(String name){
		// Source type is set before opening so openStream reads class resources.
		packSourceType=1;
		openPack(name,null,0);
	}

	private static byte[] readEntryBytes(int index){
		// The returned length already excludes the header byte read by seekEntry.
		int length=seekEntry(index);
		byte[] data;
		readFully(data=new byte[length],0,data.length);
		return data;
	}

	private static Object readEntryObject(int index){
		seekEntry(index);
		objectBytesRead=0;
		Object value=readObject(resourceStream);
		packStreamPos+=objectBytesRead;
		return value;
	}

	private static void closeStream(){
		if(resourceStream!=null){
			try{
				resourceStream.close();
			}catch(Exception ignored){}
			resourceStream=null;
		}
		// A new stream starts at byte 0, so the count restarts with it.
		packStreamPos=0;
	}

	/**
	 * Reads the offset table of the current chunk.
	 */
	private static void readOffsets(){
		int count;
		// The last chunk takes its size from packEntryCount. Example: packEntryCount 50 and starts
		// {0,20,35} give 15 entries for chunks 1 and 2, so 16 offsets are read.
		if(packCurrentChunk==packChunkCount-1){
			count=packEntryCount-packChunkStarts[packCurrentChunk];
		}
		else{
			count=packChunkStarts[packCurrentChunk+1]-packChunkStarts[packCurrentChunk];
		}
		indexTable=new int[count+1];
		for(int i=0;i<count+1;i++){
			indexTable[i]=readInt();
		}
	}

	private static InputStream getResourceStream(String name){
		// Resolved through String's class, so a name without a leading slash resolves under the
		// java.lang package.
		return "".getClass().getResourceAsStream(name);
	}

	static final void loadPack(String name){
		openResourcePack(name);
	}

	/**
	 * Opens a pack: entry count, chunk count and the first entry index of each chunk.
	 */
	private static void openPack(String name,byte[] data,int dataOffset){
		// Reopening the pack already open does nothing; seekEntry clears resourceName to force a full
		// reload.
		if(resourceName!=null&&name!=null&&name.compareTo(resourceName)==0){
			return;
		}
		releasePack();
		resourceName=name;
		resourceBuffer=data;
		bufferPos=dataOffset;
		resourceStream=openStream(resourceName);
		// Header fields are little-endian shorts, and the offsets of chunk 0 follow the chunk
		// table.
		packEntryCount=(short)readShort();
		packChunkCount=(short)readShort();
		packChunkStarts=new short[packChunkCount];
		for(int i=0;i<packChunkCount;i++){
			packChunkStarts[i]=(short)readShort();
		}
		packCurrentChunk=0;
		readOffsets();
	}

	private static InputStream openStream(String name){
		InputStream stream=null;
		if(packSourceType==3){
			// The name is ignored here; the stream covers resourceBuffer from bufferPos to its end.
			stream=new ByteArrayInputStream(resourceBuffer,bufferPos,resourceBuffer.length-bufferPos);
		}
		else if(packSourceType!=2&&packSourceType==1){
			stream=getResourceStream(name);
		}
		return stream;
	}

	static void releasePack(){
		closePack();
		if(packSourceType==3){
			resourceBuffer=null;
		}
		// Runs after the stream and any in-memory pack are dropped.
		System.gc();
	}

	static final void closePack(){
		closeStream();
	}

	/**
	 * Positions the stream at an entry, opening its chunk file when needed, and returns the entry's length.
	 */
	static int seekEntry(int index){
		int chunk;
		// Finds the last chunk whose start is at or below index. With starts {0,20,35}, index 27
		// gives chunk 1.
		for(chunk=packChunkCount-1;chunk>=0&&packChunkStarts[chunk]>index;chunk--){}
		if(packCurrentChunk!=chunk){
			packCurrentChunk=chunk;
			releasePack();
			// Chunk 0 reloads through loadPack, which rereads the header and offsets; other chunks
			// live in files named pack.N that begin with their own offset table.
			if(packCurrentChunk==0){
				String name=resourceName;
				resourceName=null;
				loadPack(name);
			}
			else{
				resourceStream=openStream(new StringBuffer().append(resourceName).append(".").append(packCurrentChunk).toString());
				readOffsets();
			}
		}
		else if(resourceStream==null){
			if(packCurrentChunk==0){
				String name=resourceName;
				resourceName=null;
				loadPack(name);
			}
			else{
				resourceStream=openStream(new StringBuffer().append(resourceName).append(".").append(packCurrentChunk).toString());
			}
		}
		int localIndex=index-packChunkStarts[packCurrentChunk];
		int start=indexTable[localIndex];
		// Offsets are counted from the start of the chunk file, since seekTo skips from byte 0
		// after reopening.
		int length=indexTable[localIndex+1]-indexTable[localIndex];
		seekTo(start);
		loadDone=false;
		// Non-empty entries give up their first byte as packEntryHeader; empty entries return 0 and
		// keep the old header.
		if(length>0){
			setEntryHeader(readByte()&0xff);
			length--;
		}
		return length;
	}

	private static void setEntryHeader(int header){
		packEntryHeader=header;
	}

	static final byte[] getEntryBytes(int index){
		return readEntryBytes(index);
	}

	private static void seekTo(int target){
		if(packStreamPos==target){
			return;
		}
		// Going backward reopens the file and skips from 0. At position 100, target 40 skips 40,
		// while target 160 skips only 60.
		if(packStreamPos>target){
			closePack();
			if(packCurrentChunk==0){
				resourceStream=openStream(resourceName);
			}
			else{
				resourceStream=openStream(new StringBuffer().append(resourceName).append(".").append(packCurrentChunk).toString());
			}
		}
		else{
			target-=packStreamPos;
		}
		skipBytes(target);
	}

	private static void skipBytes(int count){
		if(count==0){
			return;
		}
		// The in-memory source skips directly and counts the bytes up front; other sources read
		// through a 256-byte buffer, and readFully counts those bytes.
		if(packSourceType==3){
			packStreamPos+=count;
			try{
				for(;count>0;count=(int)(count-resourceStream.skip(count))){}
				return;
			}catch(Exception ignored){
				return;
			}
		}
		if(packSkipBuffer==null){
			packSkipBuffer=new byte[256];
		}
		for(;count>256;count-=256){
			readFully(packSkipBuffer,0,256);
		}
		if(count>0){
			readFully(packSkipBuffer,0,count);
		}
	}

	private static int readByte(){
		int value=0;
		try{
			// On an exception the value stays 0; at end of stream read gives -1, which the
			// callers' 0xff mask turns into 255.
			value=resourceStream.read();
		}catch(Exception ignored){}
		packStreamPos++;
		return value;
	}

	static int readShort(){
		// Little-endian, and Java evaluates left to right, so bytes 0x34 then 0x12 give 0x1234.
		return readByte()&0xff|(readByte()&0xff)<<8;
	}

	static int readInt(){
		return readByte()&0xff|(readByte()&0xff)<<8|((readByte()&0xff)<<16|(readByte()&0xff)<<24);
	}

	private static int readFully(byte[] buffer,int start,int length){
		int offset=start;
		int remaining=length;
		try{
			while(remaining>0){
				int read=resourceStream.read(buffer,offset,remaining);
				remaining-=read;
				offset+=read;
			}
		}catch(Exception ignored){}
		// Position advances by the requested length even when an exception ends the loop early.
		packStreamPos+=length;
		return length;
	}

	static Object getEntryObject(int index){
		return readEntryObject(index);
	}

	/**
	 * Loads the string table once: a count byte, then a length byte and the UTF-8 bytes of each string.
	 */
	static void loadStrings(String name){
		if(stringTableData==null){
			// Reads the table from its own stream and then puts the pack stream back.
			InputStream previous=resourceStream;
			resourceStream=openStream(name);
			int count;
			// Count and lengths are single bytes, so a table holds at most 255 strings of at most
			// 255 bytes each.
			stringTableData=new byte[count=readByte()][];
			for(int i=0;i<count;i++){
				int length=readByte();
				stringTableData[i]=new byte[length];
				readFully(stringTableData[i],0,length);
			}
			try{
				resourceStream.close();
			}catch(Exception ignored){}
			resourceStream=previous;
		}
	}

	static String getString(int index){
		// Any index past the table yields an empty string, as does a failed decode.
		if(index>=stringTableData.length){
			return "";
		}
		try{
			return new String(stringTableData[index],"UTF-8");
		}catch(Exception ignored){
			return "";
		}
	}

	static void setRgbColor(Graphics g,int red,int green,int blue){
		// Packs the channels as 0xRRGGBB; each one is expected in 0 to 255.
		g.setColor(red<<16|green<<8|blue);
	}

	static final int getLandscapeClipX(Graphics g,boolean rotated){
		if(rotated)return g.getClipY();
		return g.getClipX();
	}

	static final int getLandscapeClipY(Graphics g,boolean rotated) {
		// In rotated mode this reverses setMirroredClip's x mapping and gives back the landscape
		// y.
		if(rotated)return TextRenderer.screenWidth-g.getClipX()-g.getClipWidth();
		return g.getClipY();
	}

	static final int getLandscapeClipWidth(Graphics g,boolean rotated) {
		if(rotated)return g.getClipHeight();
		return g.getClipWidth();
	}

	static final int getLandscapeClipHeight(Graphics g,boolean rotated) {
		if(rotated)return g.getClipWidth();
		return g.getClipHeight();
	}

	// The drawing helpers below take landscape coordinates and rotate them onto the portrait screen.
	static final void setMirroredClip(Graphics g, int x, int y, int width, int height){
		// Landscape (x, y, w, h) becomes portrait (W-y-h, x, h, w). With W 320, the dialog box (0,
		// 236, 480, 54) becomes (30, 0, 54, 480).
		g.setClip(TextRenderer.screenWidth-y-height,x,height,width);
	}

	static final boolean isNotNull(Graphics g) {
		if(g!=null)return true;
		return false;
	}

	static final void drawMirroredLine(Graphics g, int x1, int y1, int x2, int y2){
		// The -1 maps landscape row 0 to the last portrait column, because line ends are pixels
		// rather than edges.
		g.drawLine(TextRenderer.screenWidth-y1-1,x1,TextRenderer.screenWidth-y2-1,x2);
	}

	static final void fillMirroredRect(Graphics g, int x, int y, int width, int height){
		g.fillRect(TextRenderer.screenWidth-y-height,x,height,width);
	}

	static final void drawMirroredRect(Graphics g, int x, int y, int width, int height){
		// The -1 allows for drawRect covering width+1 pixels.
		g.drawRect(screenHeight-y-height-1,x,height,width);
	}

	static final void fillMirroredArc(Graphics g, int x, int y,
			int width, int height, int startAngle, int arcAngle) {
		// The start angle is turned back 90 degrees to match the rotated axes.
		g.fillArc(TextRenderer.screenWidth-y-height,x,height,width,startAngle-90,arcAngle);
	}

	static final void drawMirroredArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle){
		g.drawArc(TextRenderer.screenWidth-y-height,x,height,width,startAngle-90,arcAngle);
	}

	static final void fillMirroredTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3){//(x1,y1,x2,y2,x3,y3)
		drawMirroredLine(g,x1,y1,x2,y2);
		drawMirroredLine(g,x1,y1,x3,y3);
		drawMirroredLine(g,x3,y3,x2,y2);
		g.fillTriangle(TextRenderer.screenWidth - y1, x1, TextRenderer.screenWidth - y2, x2, TextRenderer.screenWidth - y3, x3);
	}

	static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha){
		// processAlpha is not passed on; alpha is always processed.
		return Image.createRGBImage(rgb, width, height, true);
	}

	static final void drawRgbMirrored(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean altMode, int transform, int anchor, boolean mirrored) {
		// Adds a quarter turn to the transform: with the axis-swap bit 4 set it clears it and
		// toggles bits 2 and 1, otherwise it sets it. For example, 0 becomes 4 and 4 becomes 3.
		if(mirrored){
			int extent=height;
			if((transform&0x4)!=0x0){
				extent=width;
				int flipped=transform&0xFFFFFFFB;
				if((flipped&0x2)!=0x0){
					flipped&=0xFFFFFFFD;
				}
				else{
					flipped|=0x2;
				}
				if((flipped&0x1)!=0x0){
					transform=flipped&0xFFFFFFFE;
				}
				else{
					transform=flipped|0x1;
				}
			}
			else{
				transform|=0x4;
			}
			final int oldX=x;
			x=TextRenderer.screenWidth-y-extent;
			y=oldX;
		}
		if(transform!=0){
			int oldWidth=0;
			// For a swapped transform, width and height trade places before transformRgb,
			// scanlength becomes the new width, and height is restored to the old width
			// afterwards.
			if((transform&0x4)!=0x0){
				oldWidth=width;
				width=height;
				height=scanlength;
				scanlength=width;
			}
			rgbData=TextRenderer.transformRgb(rgbData,width,height,transform,null);
			if((transform&0x4)!=0x0){
				height=oldWidth;
			}
		}
		final int translateX = g.getTranslateX();
		final int translateY = g.getTranslateY();
		// Translation is removed and folded into the coordinates, then put back after drawRGB.
		g.translate(-translateX, -translateY);
		// The phone's drawRGB neither clips nor skips what falls off the screen, so the rectangle
		// is first cut to the clip.
		final int left = Math.max(x + translateX, g.getClipX());
		final int top = Math.max(y + translateY, g.getClipY());
		final int right = Math.min(x + translateX + width, g.getClipX() + g.getClipWidth());
		final int bottom = Math.min(y + translateY + height, g.getClipY() + g.getClipHeight());
		if (right > left && bottom > top) {
			g.drawRGB(rgbData, offset + (top - y - translateY) * scanlength + left - x - translateX, scanlength, left, top, right - left, bottom - top, processAlpha);
		}
		g.translate(translateX, translateY);
	}

	static final boolean openUrl(String url){
		try{
			// Any exception from the platform request is reported as false.
			return midlet.platformRequest(url);
		}catch(Exception ignored){
			return false;
		}
	}

	public static final Image createImageFromBytes(byte[] imageData, int imageOffset, int imageLength){
		return Image.createImage(imageData, imageOffset, imageLength);
	}

	public static final void getImageRgb(Image image, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height){
		image.getRGB(rgbData,offset, scanlength,x, y, width, height);
	}

	private static int putByte(byte[] buffer,int index,byte value){
		// Returns the next index so that writes can be chained.
		buffer[index++]=value;
		return index;
	}
/*
 * Decodes nested numeric arrays from a compact little-endian stream, keeps one byte blob per named
 * record store, and provides drawing helpers on a Canvas. Most state is static and shared between
 * the helpers. fillSlot sets colorFillSlot and its buffer, and paintRegion reads them, so fillSlot
 * must run before any fill. drawPixelRegion leaves the final dimensions in
 * regionDrawWidth/regionDrawHeight for later reads. The setReleasePoint variants store a position
 * and then rotate it against screenHeight, so the getters return the rotated values.
 */
  
  public final void addCommand(Command c) {
    super.addCommand(c);
  }
  /**
   * Height used by rotatePointerAxes to mirror the incoming x coordinate into rotatedPointerY.
   */
  /**
   * Counts only bytes that readByte actually got; end of stream (-1) is not counted.
   */
  /**
   * Non-null only between openStore and closeStore; every record call opens and closes it again.
   */
  /**
   * Parallel to colorFillBuffers: the color held by the buffer at the same index.
   */
  
  public static boolean isPaused;
  
  public static boolean needsRepaint = false;
  
  public static int entityCount;
  
  public static int rotatedPointerX;
  
  public static int rotatedPointerY;
  
  // Reads a serialized array: the header byte holds the element kind in its upper nibble,
  // the array type in its low bits and, in bit 3, whether the length is 16-bit.
  private static Object readObject(InputStream stream) {
    Object object = null;
    try {
      int header;
      int kind = (header = readByte(stream)) >> 4;
      int type = header & 7;
      int length;
      if ((header & 8) != 0) {
        length = readShort(stream);
      } else {
        length = readByte(stream);
      } 
      switch (type) {
        case 0: {
          byte[] bytes = new byte[length];
          for (int n = 0; n < length; n++) {
            bytes[n] = (byte)readByte(stream);
          } 
          object = bytes;
          break;
        }
        case 1: {
          short[] shorts = new short[length];
          if (kind == 0) {
            for (int n = 0; n < length; n++) {
              shorts[n] = (short)(byte)readByte(stream);
            } 
          } else {
            for (int n = 0; n < length; n++) {
              shorts[n] = (short)readShort(stream);
            } 
          } 
          object = shorts;
          break;
        }
        case 2: {
          int[] ints = new int[length];
          if (kind == 0) {
            for (int n = 0; n < length; n++) {
              ints[n] = (byte)readByte(stream);
            } 
          } else if (kind == 1) {
            for (int n = 0; n < length; n++) {
              ints[n] = (short)readShort(stream);
            } 
          } else {
            for (int n = 0; n < length; n++) {
              ints[n] = readInt(stream);
            } 
          } 
          object = ints;
          break;
        }
        // Types 3 to 7 are containers: type&3 picks byte, short or int, and kind 2 makes 2-D rows
        // while any other kind makes 3-D. Each element is a complete recursive readObject, with
        // its own header.
        default: {
          Object[] objects;
          switch (type & 3) {
            case 0:
              if (kind == 2) {
                objects = new byte[length][];
                break;
              } 
              objects = new byte[length][][];
              break;
            case 1:
              if (kind == 2) {
                objects = new short[length][];
                break;
              } 
              objects = new short[length][][];
              break;
            default:
              if (kind == 2) {
                objects = new int[length][];
                break;
              } 
              objects = new int[length][][];
              break;
          } 
          for (int n = 0; n < length; n++)
            objects[n] = readObject(stream); 
          object = objects;
          break;
        }
      } 
    } catch (Exception e) {} 
    return object;
  }
  
  private static int readByte(InputStream stream) throws Exception {
    int read;
    if ((read = stream.read()) >= 0) {
      objectBytesRead++;
    } 
    return read;
  }
  
  private static int readShort(InputStream stream) throws Exception {
    // Little-endian: bytes 0x34 then 0x12 give 0x1234; the result is unsigned, and callers cast to
    // sign-extend.
    return readByte(stream) & 0xFF | (readByte(stream) & 0xFF) << 8;
  }
  
  private static int readInt(InputStream stream) throws Exception {
    return readByte(stream) & 0xFF | (readByte(stream) & 0xFF) << 8 | ((readByte(stream) & 0xFF) << 16 | (readByte(stream) & 0xFF) << 24);
  }
  
  private static void closeStore() {
    if (recordStore == null)
      return; 
    try {
      recordStore.closeRecordStore();
    } catch (RecordStoreException e) {}
    recordStore = null;
  }
  
  private static void openStore(String name) throws RecordStoreException {
    // The true flag creates the store when it does not exist yet.
    recordStore = RecordStore.openRecordStore(name, true);
  }
  
  static byte[] loadRecord(String name) {
    return loadRecordWithKey(name, "");
  }
  
  private static byte[] loadRecordWithKey(String name, String key) {
    byte[] keyBytes = null;
    // Both null and the empty key are passed on as null key bytes.
    if (!"".equals(key) && key != null)
      keyBytes = key.getBytes(); 
    return loadRecordWithKeyBytes(name, keyBytes);
  }
  
  private static byte[] loadRecordWithKeyBytes(String name, byte[] key) {
    return readRecord(name, key);
  }
  
  /**
   * Reads only record 1. Returns null when the store is empty or any store call fails, and the
   * store is closed in every case.
   */
  private static byte[] readRecord(String name, byte[] key) {
    byte[] data = null;
    try {
      openStore(name);
      if (recordStore.getNumRecords() > 0)
        data = recordStore.getRecord(1); 
    } catch (RecordStoreException e) {
      data = null;
    } 
    closeStore();
    return data;
  }
  
  static void saveRecord(String name, byte[] data) {
    saveRecordWithKey(name, data, "");
  }
  
  private static void saveRecordWithKey(String name, byte[] data, String key) {
    byte[] keyBytes = null;
    if (!"".equals(key) && key != null)
      keyBytes = key.getBytes(); 
    saveRecordWithKeyBytes(name, data, keyBytes);
  }
  
  private static void saveRecordWithKeyBytes(String name, byte[] data, byte[] key) {
    // data must be non-null because its length is taken here.
    writeRecord(name, data, 0, data.length, key);
  }
  
  private static void writeRecord(String name, byte[] data, int offset, int length, byte[] key) {
    try {
      openStore(name);
      // Overwrites record 1 when it exists, otherwise adds the first record. Store errors are
      // dropped, so a failed save leaves no trace.
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, offset, length);
      } else {
        recordStore.addRecord(data, offset, length);
      } 
    } catch (RecordStoreException e) {}
    closeStore();
  }
  
  /**
   * Linear search over the cached colors; -1 means no buffer holds this color yet.
   */
  private static int findSlot(int color) {
    for (int n = 0; n < colorFillColors.length; n++) {
      if (colorFillColors[n] == color)
        return n; 
    } 
    return -1;
  }
  
  // Selects a 256-pixel buffer filled with the given color, refilling it if not cached.
  public static void fillSlot(int color) {
    if (colorFillColors == null) {
      colorFillColors = new int[1];
      colorFillBuffers = new int[1][];
    } 
    int slot;
    if ((slot = findSlot(color)) == -1 || colorFillBuffers[slot] == null) {
      slot = ++colorFillSlot % 1;
      colorFillColors[slot] = color;
      if (colorFillBuffers[slot] == null)
        colorFillBuffers[slot] = new int[256]; 
      int n = 256;
      while (n > 0) {
        int[] buffer = colorFillBuffers[slot];
        n--;
        buffer[n] = color;
      } 
    } 
    colorFillSlot = slot;
  }
  
  public static void paintRegion(Graphics gr, int x, int y, int width, int height) {
    int clipX = getLandscapeClipX(gr, true);
    int clipY = getLandscapeClipY(gr, true);
    int clipWidth = getLandscapeClipWidth(gr, true);
    int clipHeight = getLandscapeClipHeight(gr, true);
    // Intersects the request with the current clip. Example: x=10, width=50, clipX=0, clipWidth=40
    // gives left=10 and w=min(60,40)-10=30.
    int left = (x > clipX) ? x : clipX;
    int top = (y > clipY) ? y : clipY;
    int w = ((x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - left;
    int h = ((y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - top;
    if (w > 0 && h > 0) {
      setMirroredClip(gr, left, top, w, h);
      // the buffer is addressed bottom-up with rows and columns swapped
      int row = TextRenderer.screenWidth - top - h;
      int col = left;
      // An area under 256 pixels fits the 256-entry fill buffer in one call with stride h (for
      // example 10×20=200). Larger areas are stepped in 16×16 tiles, each exactly 256 pixels.
      if (h * w < 256) {
        drawRgbMirrored(gr, colorFillBuffers[colorFillSlot], 0, h, row, col, h, w, true, true, 0, -1, false);
      } else {
        int rowEnd = h + row;
        int colEnd = w + col;
        for (int r = row; r < rowEnd; r += 16) {
          for (int c = col; c < colEnd; c += 16) {
            drawRgbMirrored(gr, colorFillBuffers[colorFillSlot], 0, 16, r, c, 16, 16, true, true, 0, -1, false);
          } 
        } 
      } 
      // Called again with the clip values saved at entry, after drawing with the intersected
      // rectangle.
      setMirroredClip(gr, clipX, clipY, clipWidth, clipHeight);
    } 
  }
  
  static final int[] drawImageRegion(Graphics gr, Image image, int x, int y, int width, int height, int transform, boolean flip, boolean mirror) {
    // The image's RGB is copied with stride width, so pixels holds width×height values row by row.
    int[] pixels = TextRenderer.newBuffer(null);
    getImageRgb(image, pixels, 0, width, 0, 0, width, height);
    return drawPixelRegion(gr, pixels, x, y, width, height, transform, flip, mirror, true);
  }
  
  static final int[] drawPixelRegion(Graphics gr, int[] pixels, int x, int y, int width, int height, int transform, boolean flip, boolean mirror, boolean processed) {
    regionFlipped = flip;
    regionDrawWidth = width;
    regionDrawHeight = height;
    regionWidth = width;
    regionHeight = height;
    // Only when pixelTransformBits has one of the bits in 0x5600 are pixels transformed. Transform
    // bit 4 swaps width and height first, so regionDrawWidth/regionDrawHeight hold the drawn size
    // and regionWidth/regionHeight the original size.
    if ((pixelTransformBits & 0x5600) != 0) {
      if ((transform & 0x4) != 0) {
        regionDrawWidth = height;
        regionDrawHeight = width;
        width = regionDrawWidth;
        height = regionDrawHeight;
      } 
      pixels = TextRenderer.transformRgb(pixels, width, height, transform, null);
    } 
    TextRenderer.drawPixels(pixels, width, height);
    return null;
  }
  
  public static void drawGradientLine(Graphics gr, int x, int y, int width, int height, int color1_int, int color2_int, int direction) {
    int r1 = color1_int >> 16 & 0xFF;
    int g1 = color1_int >> 8 & 0xFF;
    int b1 = color1_int >> 0 & 0xFF;
    int r2 = color2_int >> 16 & 0xFF;
    int g2 = color2_int >> 8 & 0xFF;
    int b2 = color2_int >> 0 & 0xFF;
    int rDelta = r2 - r1;
    int gDelta = g2 - g1;
    int bDelta = b2 - b1;
    int endX = x + width - 1;
    int endY = y + height - 1;
    // Colors step in 16.16 fixed point. Example: red 0 to 255 over width 256 gives span 255 and
    // step 65536, so each column adds exactly 1 and the last column reaches 255.
    int rAcc = r1 << 16;
    int gAcc = g1 << 16;
    int bAcc = b1 << 16;
    // 4 runs columns right to left, 8 left to right, 16 rows bottom to top and 32 top to bottom,
    // all starting from color1. Any other direction draws nothing. A width or height of 1 makes
    // span 0, and the division throws ArithmeticException.
    if (direction == 4) {
      int span = endX - x;
      rDelta = (rDelta << 16) / span;
      gDelta = (gDelta << 16) / span;
      bDelta = (bDelta << 16) / span;
      for (int j = endX; j >= x; j--) {
        setRgbColor(gr, rAcc >> 16, gAcc >> 16, bAcc >> 16);
        drawMirroredLine(gr, j, y, j, endY);
        rAcc += rDelta;
        gAcc += gDelta;
        bAcc += bDelta;
      }

      return;
    }
    if (direction == 8) {
      int span = endX - x;
      rDelta = (rDelta << 16) / span;
      gDelta = (gDelta << 16) / span;
      bDelta = (bDelta << 16) / span;
      for (int j = x; j <= endX; j++) {
        setRgbColor(gr, rAcc >> 16, gAcc >> 16, bAcc >> 16);
        drawMirroredLine(gr, j, y, j, endY);
        rAcc += rDelta;
        gAcc += gDelta;
        bAcc += bDelta;
      }

      return;
    }
    if (direction == 16) {
      int span = endY - y;
      rDelta = (rDelta << 16) / span;
      gDelta = (gDelta << 16) / span;
      bDelta = (bDelta << 16) / span;
      for (int j = endY; j >= y; j--) {
        setRgbColor(gr, rAcc >> 16, gAcc >> 16, bAcc >> 16);
        drawMirroredLine(gr, x, j, endX, j);
        rAcc += rDelta;
        gAcc += gDelta;
        bAcc += bDelta;
      }

      return;
    }
    if (direction == 32) {
      int span = endY - y;
      rDelta = (rDelta << 16) / span;
      gDelta = (gDelta << 16) / span;
      bDelta = (bDelta << 16) / span;
      for (int j = y; j <= endY; j++) {
        setRgbColor(gr, rAcc >> 16, gAcc >> 16, bAcc >> 16);
        drawMirroredLine(gr, x, j, endX, j);
        rAcc += rDelta;
        gAcc += gDelta;
        bAcc += bDelta;
      }
    }
  }
  
  private static final void rotatePointer() {
    rotatePointerAxes(0);
  }
  
  /**
   * Only mode 0 acts. Example: screenHeight 320 with x=100, y=40 stores rotatedPointerX=40 and
   * rotatedPointerY=220.
   */
  private static void rotatePointerAxes(int mode) {
    if (mode == 0) {
      int oldScrollY = rotatedPointerY;
      rotatedPointerY = screenHeight - rotatedPointerX;
      rotatedPointerX = oldScrollY;
    } 
  }
  
  static void setReleasePoint(int unused, int x, int y) {
    rotatedPointerX = x;
    rotatedPointerY = y;
    rotatePointer();
  }
  
  static void setPressPoint(int unused, int x, int y) {
    rotatedPointerX = x;
    rotatedPointerY = y;
    rotatePointer();
  }
  
  static void setDragPoint(int unused, int x, int y) {
    rotatedPointerX = x;
    rotatedPointerY = y;
    rotatePointer();
  }
  
  /**
   * Returns the value stored after the swap, not the x passed to a setter.
   */
  static int getPointerX(int unused) {
    return rotatedPointerX;
  }
  
  static int getPointerY(int unused) {
    return rotatedPointerY;
  }
}
