/*
 * Drives a MIDP game from one Canvas whose state is almost entirely static and shared with the
 * rest of the program. The static initializer fills lookup tables, entity pools and buffers, and
 * the constructor wires in the MIDlet and Display, resets timers and creates the AppState. The run
 * loop repaints until screenState becomes 11. Each paint dispatches on screenState to one screen
 * handler, draws the AppState layers, then sleeps to hold the frame pace. setScreen is the one
 * place screens change: it may redirect the requested code, frees images and records the screen
 * being left in frameCount; showNotify and hideNotify hook the platform's show and hide events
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
    static final int STATE_GAMEOVER = 9;
    static final int STATE_EXITCONFIRM = 12;
    static final int STATE_EXITWAIT = 13;
    static final int STATE_DIFFICULTY = 15;
    static final int STATE_BOSS = 17;
    static final int STATE_BATTLE = 32;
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
    public static int frameCount;
    public static int lastChoice;
    /**
     * Paints since the last screen change; paint increments it and setScreen resets it to 0.
     */
    public static int frameCount2;
    public static long frameStartTime;
    public static long frameElapsed;
    public static boolean paused;
    public static boolean dirty;
    public static int cameraX2;
    public static int cameraY2;
    public static int menuSlot;
    public static int lastKey;
    public static int dispatchCode;
    public static int pendingAction;
    public static int queuedAction;
    public static int pendingY;
    public static int minX;
    public static int mapWidth3;
    public static int bufferedLevel;
    public static int mapOffsetX;
    public static int cursorX2;
    public static int cursorX3;
    public static boolean cameraFrozen;
    public static int[] rowOffsets;
    public static int anchorX;
    public static int anchorY;
    public static int cellCount;
    public static boolean cursorY;
    public static Actor playerUnit;
    public static Actor enemyUnit;
    static int[] mapCells;
    static int menuType;
    public static boolean busy;
    private static Sprite splashSprite;
    public static boolean needsRedraw;
    public static int[] keyState;
    static long startTime;
    private static Sprite menuSprite;
    private static Sprite overlaySprite;
    private static short[] unitRanks;
    public static short[] guildTimes;
    public static short[] assignedSlots;
    private static short[] unitRankCache;
    private static byte[] unitAvailable;
    public static boolean hasAssignment;
    private static int scrollX;
    private static int maxScroll;
    public static int level;
    public static int currentHealth;
    public static int idleCounter;
    public static int selectedSlot;
    public static int slotCursor;
    public static boolean critHit;
    private static byte animFlags;
    private static int successPercent;
    public static int hudX;
    public static int assignedCount;
    private static Sprite iconSheet;
    private static Sprite backgroundSheet;
    public static int displayPercent;
    public static short energy;
    public static int cursorX;
    public static int cursorY2;
    public static boolean fading;
    private static boolean skipNotice;
    static int[] levelIds;
    public static int difficulty;
    public static int[] choiceCounts;
    public static boolean needsRedraw2;
    private static boolean pendingSave;
    public static boolean paintDone;
    static int lastSoundId;
    public static int animFrame2;
    public static String dialogText;
    public static int[][] collisionGrid;
    public static int gridCount;
    public static int[] lineBuffer;
    public static final int[] levelSteps;
    private static final int[] rewardsA;
    private static final int[] rewardsB;
    private static final int[] rewardsC;
    private static final int[] rewardsD;
    private static final int[] rewardsE;
    public static boolean showTimer;
    public static long elapsedStart;
    public static long countdown;
    public static boolean loaded;
    private static int pauseDepth;
    private static int menuDepth;
    static final int[] colorTable;
    private static Actor[] hudSprites;
    public static int hudAlpha;
    public static int currentMenu;
    public static int cursorIndex;
    public static final int[][] animFrames;
    private static int[][] menuItems;
    public static final int[][] levelTable;
    public static final int[][] stageLayout;
    public static int fadeCounter;
    public static boolean layoutDirty;
    public static boolean hasHardReset;
    public static boolean bonusPending;
    public static boolean failed;
    public static int cameraX;
    public static int cameraY;
    public static Actor cursorSprite;
    public static Actor hoverSprite;
    public static byte healthCap;
    public static byte agility;
    public static byte colorCode;
    public static byte keyFlags;
    public static int animFrame;
    public static String bannerText;
    public static int messageTimer;
    public static boolean bossActive;
    public static boolean dirtyRectA;
    public static boolean dirtyRectB;
    public static Actor activeScreen;
    public static int coins;
    public static int pixelScaleX;
    public static int bestValue;
    public static Actor activeBoss;
    public static Graphics activeGraphics = null;
    private static Graphics tempGraphics = null;
    static int panelTop;
    static byte[] keyBuffer;
    static byte[] keyBufferTwo;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static boolean bufferDirtyFlag;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int dirtyBottom;
    public static boolean bufferReady;
    public static Actor currentActor;
    public static Actor boss;
    public static Actor bottomMenu;
    /**
     * Sizes the entity pools, free-slot list and save buffers, so it must be assigned before those
     * arrays are created in the static block.
     */
    public static int bufferLength;
    public static boolean bufferReady2;
    public static Actor[] activeEntities;
    public static int activeCount;
    public static Actor[] pooledEntities;
    public static int pooledCount;
    public static int[] freeSlots;
    public static int freeCount;
    public static int sleepingLimit;
    public static Actor[] sleepingEntities;
    public static int sleepingCount;

    public static byte[] saveBuffer;
    public static byte[] saveFlags;
    static short[] menuData;
    private static byte[] levelData;
    private static String[] labels2;
    private static int[] unlockedLevels;
    private static int mapWidth2;
    private static int mapHeight;
    public static int mapWidth;
    private static int mapHeight2;
    private static byte[] tileData;
    private static byte[] tileAttrFront;
    private static byte[] tileMap;
    private static byte[] tileFlags;
    private static byte[] tileAttrBack;
    private static int tileStrideX;
    private static int tileStrideY;
    private static int tileRows;
    public static int tileCols;
    private static final String[] strings = {
        "/7", "/8", "/9", "/10", "/11", "/12", "/13"
    };
    static int[] pageIndex;
    /**
     * Nine pages of cached strings; setScreen(6) overwrites entry 28 of page 0.
     */
    private static String[][] textCache = new String[9][];
    static byte[][] pageData;
    static short[][] pageOffsets;
    public static int visibleCount;
    private static int levelOffset;
    public static int cursor;
    private static int rowsPerPage;
    private static boolean paginated;
    public static byte[][][] scriptData;
    public static short[] scriptIds;
    public static short[] scriptPos;
    public static int[][] scriptOffsets;
    public static boolean inputLocked;
    public static boolean cancelled;
    public static boolean musicOn;
    public static boolean isLocked;
    public static long lastMillis;
    public static int[] inputMask;
    static final int[] opcodeArgCounts = {
        6, 2, 2, 0, 2, 2, 4, 4
    };
    static final int[] soundIds = {
        39, 42, 45, 48, 51, 54, 57, 60, 63, 66
    };
    public static Actor activeDialog;
    static byte[] saveData;
    public static byte[] guildBuffer;
    public static byte[] guildValid;
    public static int flagsB;
    static int keysDown;
    static int keysPressedEdge;
    static int curSlot;
    static int keysTapped;
    static int repeatCount;
    static int keysReleased;
    static int keysUp;
    static int lastKeysDown;
    static int keyRepeatCount;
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
    public static boolean inputReady;
    public static boolean pointerWasPressed;
    public static boolean pointerWasDragged;
    static int dragStartY;
    static boolean inScript;
    static int menuStep;
    private static int scrollStart;
    private static String scrollText;
    public static int lineIndex;
    public static int scrollSpeed;
    public static int lineWidth;
    public static int scrollWrapWidth;
    public static Image scrollBuffer;
    public static Graphics scrollBufferGraphics;
    static boolean needsWrap;
    public static int[] lineBreaks;
    public static int lineCount;
    private static final boolean[] trackEnabled;
    public static final int[] trackMap;
    public static final int[] musicTracks;
    public static boolean soundPlaying;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static int currentSound;
    static int soundVolume;
    private static final byte[] trackPriority;
    private static Actor pendingActor;
    private static boolean firstRun;
    private static boolean resumePending;
    public static int continueLevel;
    public static int continueStep;
    public static int continueCount;
    public static String[] messageLines;
    public static int[] messageTimes;
    public static int messageCount;
    static int highlightIndex;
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
    private static Hashtable resourceCache;
    private static Hashtable imageCache;
    private static int cacheLimit = 25;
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
    private static int resourceOffset;
    private static byte[] resourceBuffer;
    private static int bufferPos;
    private static int bufferLimit;
    static short packedValue;
    private static int[] indexTable;
    private static short indexCount;
    private static short[] indexList;
    private static int indexPos;
    static int loadCounter;
    private static boolean loadDone;
    private static byte[] recordData;
    static byte[][] recordChunks;
    private static int recordCount;
    private static RecordStore recordStore;
    private static int recordId;
    private static int[] recordIds;
    private static int[][] recordTable;
    static final boolean DEBUG;
    static final boolean TRACE;
    static int cacheIndex;
    static int[][] cachedRows;
    static boolean cacheValid;
    static int regionX;
    static int regionY;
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
        recordCount = 0;
        DEBUG = false;
        TRACE = false;
        cacheIndex = 0;
        cachedRows = (int[][]) null;
        cachedImage = null;
        cachedOverlay = null;
        cachedState = 0;
        // Read by paint's pacing sleep; 1000 / 83 is about 12 frames per second.
        frameDelay = 83;
        lastChoice = 0;
        rowOffsets = new int[4];
        anchorX = 1;
        anchorY = 2;
        cellCount = 4;
        cursorY = false;
        mapCells = new int[500];
        menuType = -1;
        keyState = new int[3];
        startTime = 0L;
        hasAssignment = false;
        scrollX = 0;
        maxScroll = 0;
        level = 0;
        currentHealth = 0;
        idleCounter = 0;
        selectedSlot = -1;
        slotCursor = 0;
        critHit = true;
        animFlags = 17;
        successPercent = 0;
        hudX = 0;
        assignedCount = 0;
        iconSheet = null;
        backgroundSheet = null;
        displayPercent = 0;
        energy = 1;
        cursorX = 0;
        cursorY2 = 465;
        fading = true;
        skipNotice = false;
        levelIds = new int[]{0, 0, 0, 1, 1, 1, 1, 1, 1};
        int[] slotMap = {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 21, 22, 23, 26, 27, 28, 35, 37, 38, 43, -1, -1, 55, 57, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1};
        choiceCounts = new int[3];
        pendingSave = false;
        paintDone = false;
        lastSoundId = -1;
        animFrame2 = 0;
        dialogText = null;
        lineBuffer = new int[7];
        levelSteps = new int[]{4000, 2000, 4000, 5000, 4000, 3000, 600};
        rewardsA = new int[]{200, 300, 500};
        rewardsB = new int[]{50, 100, 150};
        rewardsC = new int[]{150, 200, 300};
        rewardsD = new int[]{100, 150, 200};
        rewardsE = new int[]{50, 100, 150};
        countdown = -1L;
        loaded = false;
        int[] flagDefaults = {1, 1, 1, 0, 0, 0, 0};
        pauseDepth = 0;
        menuDepth = 0;
        colorTable = new int[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        hudSprites = new Actor[4];
        hudAlpha = 0;
        currentMenu = 0;
        animFrames = new int[][]{{101, 134, 96, 4, 6, 32}, {137, 11, 12, 4, 6, 0, 8}, {10}, {101, 134, 2, 4, 6, 32},
                {33, 34, 35}, {15, 16}, {101, 134, 96, 4, 6, 92, 32}, {101, 134, 2, 4, 6, 92, 32}, {81, 80, 103, 7, 84},
                {1, 3}, {81, 80}};
        // menuItems starts as the same array object as animFrames, not a copy; setScreen(2) later
        // points it at levelTable or stageLayout.
        menuItems = animFrames;
        // levelTable keeps the leading 101 entries and empties rows 6 and 7, while stageLayout
        // drops the 101 entries; setScreen(2) uses levelTable when hasData() is true and
        // stageLayout otherwise.
        levelTable = new int[][]{{101, 134, 96, 4, 6}, {137, 11, 12, 4, 6, 0, 8}, {10}, {101, 134, 2, 4, 6}, {33, 34, 35},
                {15, 16}, new int[0], new int[0], {81, 80, 103, 7, 84}, {1, 3}, {81, 80}};
        int[][] layoutVariants = {{134, 96, 4, 6, 32}, {137, 11, 12, 4, 6, 0, 8}, {10}, {134, 2, 4, 6, 32}, {33, 34, 35}, {15, 16},
                {134, 96, 4, 6, 92, 32}, {134, 2, 4, 6, 92, 32}, {81, 80, 103, 7, 84}, {1, 3}, {81, 80}};
        stageLayout = new int[][]{{134, 96, 4, 6}, {137, 11, 12, 4, 6, 0, 8}, {10}, {134, 2, 4, 6}, {33, 34, 35}, {15, 16},
                {134, 96, 4, 6}, {134, 2, 4, 6}, {81, 80, 103, 7, 84}, {1, 3}, {81, 80}};
        fadeCounter = -1;
        layoutDirty = false;
        hasHardReset = false;
        bonusPending = false;
        healthCap = 60;
        agility = 44;
        colorCode = 60;
        keyFlags = 44;
        panelTop = 280;
        keyBuffer = new byte[]{0, 2, 0, 2, 1, 4, 0, 2, 1, 3, 1, 3, 1, 4};
        keyBufferTwo = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        bufferReady = true;
        // Assigned before the arrays below because static fields start at 0; moved after them,
        // every pool would be created with length zero.
        bufferLength = 300;
        bufferReady2 = false;
        activeEntities = new Actor[bufferLength];
        pooledEntities = new Actor[bufferLength];
        freeSlots = new int[bufferLength];
        freeCount = 0;
        sleepingLimit = 10;
        sleepingEntities = new Actor[sleepingLimit];
        // Fourteen bytes per entity: 300 * 14 = 4200 bytes.
        saveBuffer = new byte[bufferLength * 14];
        saveFlags = new byte[bufferLength];
        labels2 = new String[]{"/7", "/8", "/9", "/10", "/11", "/12", "/13"};
        unlockedLevels = new int[33];
        pageData = new byte[9][];
        pageOffsets = new short[9][];
        levelOffset = 4;
        cursor = 0;
        rowsPerPage = 7;
        paginated = false;
        isLocked = false;
        lastMillis = 0L;
        saveData = new byte[512];
        guildBuffer = new byte[15];
        guildValid = new byte[5];
        int[] sizeDefaults = {2, 1, 1, 32};
        (new int[1])[0] = 1048576;
        backPending = false;
        selectPending = false;
        selectHeld = false;
        inputReady = false;
        pointerWasPressed = false;
        pointerWasDragged = false;
        dragStartY = -1;
        inScript = false;
        menuStep = -1;
        lineIndex = -1;
        scrollSpeed = 2;
        lineBreaks = new int[400];
        // Nineteen entries, the same length as trackPriority, so one index addresses both arrays.
        trackEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true};
        trackMap = new int[]{5, 9, 10, 8, 6, 7, 11, 12, 13, 14, 15, 16, 17, 18};
        musicTracks = new int[]{0, 1, 2, 3, 4};
        soundPlaying = false;
        soundOn = true;
        vibrateOn = true;
        soundVolume = 80;
        trackPriority = new byte[]{1, 1, 1, 1, 1, 2, 3, 3, 2, 4, 2, 2, 3, 3, 3, 4, 4, 4, 2};
        firstRun = true;
        resumePending = false;
        messageLines = new String[15];
        messageTimes = new int[15];
        highlightIndex = -1;
        messageScroll = 0;
    }

    /**
     * owner and screen are cast to MIDlet and Display, so other types throw ClassCastException
     * here. instance is assigned before initCanvas and initStatics run, the random generator is
     * seeded from the clock, frameCount of -1 marks that there is no previous screen, and AppState
     * is created last, after the statics are set.
     */
    Game(Object owner, Object screen) {
        super();
        instance = this;
        midlet = (MIDlet) owner;
        display = (Display) screen;
        initCanvas();
        initStatics();
        startMillis = System.currentTimeMillis();
        paused = false;
        initRandom(System.currentTimeMillis());
        screenState = 0;
        frameCount = -1;
        frameCount2 = 0;
        appState = AppState.create(this);
        // Gives the first paint a baseline for its pacing calculation.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Runs when the canvas leaves the screen; it does the same work as pauseGame.
     */
    public final void hideNotify() {
        sleepAndCloseStore();
    }

    /**
     * The chain of != tests is implied by the final group, so the first block runs only when
     * screenState is 8, 17 or 21: it switches to screen 14 and sets bossActive. Because that call
     * changes screenState to 14, the second block then also runs. It keeps cursorIndex at 1 only
     * when the URL-SUPPORT property exists and is not "0", and it resets cursor.
     */
    private static void prepareShow() {
        if (screenState != 1
                && screenState != 9
                && screenState != 15
                && screenState != 26
                && screenState != 32
                && (screenState == 8 || screenState == 17 || screenState == 21)) {
            cursorIndex = 0;
            setScreen(14);
            bossActive = true;
        }
        if (screenState == 14 || screenState == 12) {
            cursorIndex = 1;
            String appProperty;
            if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) == null || appProperty.equals("0")) {
                cursorIndex = 0;
            }
            cursor = 0;
        }
        // Forces the second cursor entry when fadeCounter is 8, 12, 0 or 84 while busy is set; the
        // next test can also force it, whatever busy is.
        if ((fadeCounter == 8 || fadeCounter == 12 || fadeCounter == 0 || fadeCounter == 84) && busy) {
            cursorIndex = 1;
        }
        if (screenState == 34 || screenState == 11 || fadeCounter == 8 || screenState == 30) {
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
            frameCount2++;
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
                    render();
                    break;
                case 5:
                    handleMenuInput();
                    break;
                // Codes 6, 20, 24 and 25 all draw the same credits screen; setScreen also prepares
                // the scroll buffer for them.
                case 20:
                case 6:
                    drawCreditsScreen();
                    break;
                case 8:
                    updateFrame();
                    break;
                case 9:
                    confirmSave();
                    break;
                case 13:
                case 12:
                    resetView();
                    break;
                case 14:
                    updateIntro();
                    break;
                case 15:
                    showResults();
                    break;
                // Screen 17 is the only case that runs two steps: renderFrame, then addScore.
                case 17:
                    renderFrame();
                    addScore();
                    break;
                case 18:
                    drawTitle();
                    break;
                case 19:
                    updateMainMenu();
                    break;
                case 21:
                    renderFrame2();
                    break;
                case 25:
                case 24:
                    drawCreditsScreen();
                    break;
                case 26:
                    drawPhase();
                    break;
                // 30, 301 and 302 share one input handler and are also listed together in
                // setScreen(2)'s allowed previous screens.
                case 30:
                case 301:
                case 302:
                    updateSceneInput();
                    break;
                case 32:
                    createSprites();
                    break;
                case 33:
                    updateStartMenu();
                    break;
                case 34:
                    updateOptionsMenu();
                    break;
                case 35:
                    updateLoading();
                    break;
                case 37:
                    updateSelectScreen();
            }
            if (appState != null) {
                appState.update();
            }
            appState.drawBack(graphics);
            appState.drawMain(graphics);
            appState.drawFront(graphics);
            Game.screenGraphics = null;
            needsRedraw = false;
            // Runs only after all three layers have drawn and the redraw flag has been cleared.
            advanceSlots();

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
     * Alternates between choices 1 and 2: a lastChoice of 1 picks 2, and anything else picks 1, so
     * repeated calls give 1, 2, 1. It returns false and leaves lastChoice alone when
     * isStoreReady() is true and currentSound is already 1 or 2. On screen 14 it plays the choice
     * as a sound, and on other screens it passes the choice to requestScreen.
     */
    private static boolean retryState() {
        int choice = 1;
        if (lastChoice == 1) {
            choice = 2;
        }
        if (isStoreReady() && (currentSound == 1 || currentSound == 2)) {
            return false;
        }
        if (screenState == 14) {
            playSound(choice, true);
        } else {
            requestScreen(choice);
        }
        lastChoice = choice;
        return true;
    }

    /**
     * All screen changes go through here, and the requested code can be replaced before it is
     * stored. frameCount still holds the screen before the current one during the checks below,
     * and the switch at the end shifts it. Example: 17, then hidden to 14, then a request for 8
     * finds frameCount 17 and returns to 17.
     */
    public static void setScreen(int screen) {
        if (screen != STATE_GAMEOVER && screen != STATE_BATTLE) {
            if (screen == STATE_EXITCONFIRM || screen == STATE_EXITWAIT) {
                sleepAndCloseStore();
                requestScreen(4);
                cursorIndex = 0;
            } else if (screen == STATE_DIFFICULTY) {
                loaded = false;
            } else if ((screen == STATE_PLAYING || screen == 21) && Game.screenState == STATE_GAMEOVER) {
                retryState();
                showTimer = false;
                countdown = -1L;
                if (difficulty < 6) {
                    pixelScaleX = 0;
                }
                bestValue = 0;
            } else if (screen == STATE_PLAYING && frameCount == STATE_BOSS) {
                screen = STATE_BOSS;
            } else if (screen == STATE_PLAYING && (frameCount == 21 || (frameCount == 5 || frameCount == 33 || frameCount == 37) && continueStep <= continueCount && continueLevel == 0 || inputLocked)) {
                screen = 21;
            }
        } else if (currentSound != 10) {
            sleepAndCloseStore();
        }
        // Scrolling screens start their text at scrollWrapWidth, after the scroll buffer is set
        // up.
        if (screen == 6 || screen == 20 || screen == 24 || screen == 25 || screen == STATE_GAMEOVER) {
            initScrollBuffer();
            scrollStart = scrollWrapWidth;
        }
        if (screen == 6) {
            String text = getPageString(0, 28);
            String appProperty = ((MIDlet) GloftASC3.instance).getAppProperty("MIDlet-Version");
            int indexOf;
            // Replaces the five-character placeholder "X.X.X" with a space followed by the
            // MIDlet-Version property. Once written, the cached string no longer contains the
            // placeholder unless the property value does.
            if ((indexOf = text.indexOf("X.X.X")) != -1) {
                textCache[0][28] = new StringBuffer().append(text.substring(0, indexOf)).append(" ").append(appProperty).append(text.substring(indexOf + 5)).toString();
            }
        }
        if (screen == 2) {
            // Byte 8 of saveData is a bit index into byte 9. For example, byte 8 = 2 and byte 9 =
            // 4 (binary 100) gives a set bit, so currentMenu becomes 3; a clear bit gives 0.
            hudAlpha = readByte(saveData, 8);
            if ((readByte(saveData, 9) & 1 << hudAlpha) == 0) {
                currentMenu = 0;
            } else {
                currentMenu = 3;
            }
            if (hasData()) {
                menuItems = levelTable;
            } else {
                menuItems = stageLayout;
            }
            String appProperty2;
            if ((appProperty2 = midlet.getAppProperty("URL-SUPPORT")) == null || appProperty2.equals("0")) {
                // 137 is the first value of row 1 in the menu tables; it is removed when
                // URL-SUPPORT is absent or "0".
                removeMenuItem(137, 1);
            }
            cursorIndex = 0;
            cursor = 0;
            // Reaching the menu from any screen not listed here also calls sleepAndCloseStore and
            // requestScreen(0).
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
                    sleepAndCloseStore();
                    requestScreen(0);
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
                cursor = 0;
            }
            sleepAndCloseStore();
            // Read with precedence, this is (screen 14 and current 8) or current 21; inside this
            // block it means the current screen is 8 or 21.
            if (screen == 14 && Game.screenState == STATE_PLAYING || Game.screenState == 21) {
                requestScreen(10);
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
        // Screen 4 drops only the images and overlay; every other target calls releaseSprites.
        if (screen == 4) {
            if (overlaySprite != null) {
                overlaySprite = null;
            }
            backImage = null;
            frontImage = null;
        } else {
            releaseSprites();
        }
        // menuSprite survives only when the target is screen 18.
        if (screen != 18 && menuSprite != null) {
            menuSprite = null;
        }
        if (screen == STATE_GAMEOVER) {
            resetCounters();
            frontImage = null;
            backImage = null;
            if (overlaySprite != null) {
                overlaySprite = null;
            }
        }
        needsRedraw2 = false;
        // These targets (21, 13, 12, 17, 16) set needsRedraw2; all others clear it.
        if (screen == 21 || screen == STATE_EXITWAIT || screen == STATE_EXITCONFIRM || screen == 17 || screen == 16) {
            needsRedraw2 = true;
        }
        frameCount2 = 0;
        // The old screen is saved before it is overwritten, so after the switch frameCount names
        // the screen just left.
        frameCount = Game.screenState;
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
            if (screenState == 8) {
                long length;

                // In play screen 8 it tops the iteration up to 83 ms, sleeping only while the
                // elapsed time is strictly between 0 and 83. For example, 20 ms elapsed sleeps 63
                // ms.
                for (length = 83L - (frameElapsed = System.currentTimeMillis() - frameStartTime); frameElapsed > 0L && frameElapsed < 83L; length = 83L - frameElapsed) {
                    try {
                        if ((screenState == 9 || screenState == 1) && length > 10L) length = 10L;
                        if (length > 83L) length = 83L;
                        Thread.sleep(length);
                    } catch (Exception ignored) {
                    }
                    frameElapsed = System.currentTimeMillis() - frameStartTime;
                }
            }
            // While playing with no active script, the iteration's wall time is added to
            // lineBuffer[2]; a 90 ms iteration adds 90.
            if (screenState == 8 && !hasActiveScript() && System.currentTimeMillis() > frameStartTime) {
                lineBuffer[2] += (int) (System.currentTimeMillis() - frameStartTime);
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
        sleepAndCloseStore();
    }

    /**
     * Converts a right-edge offset into an x coordinate mirrored against a width of 320. For
     * example, right 10 and width 100 give x = 320 - 10 - 100 = 210, so the clip spans 210 to 310.
     * The parameter order (y, right, height, width) differs from setClip's, and screenGraphics is
     * only set during paint.
     */
    private static void setClipRegion(int y, int right, int height, int width) {
        final int width2 = 320 - right - width;
        screenGraphics.setClip(width2, y, width, height);
    }

    /**
     * Zeros the camera, key and pending-action fields and unfreezes the camera before updateCamera
     * receives anchorY, which the static block sets to 2.
     */
    private static void resetKeys() {
        cameraY2 = 0;
        cameraX2 = 0;
        lastKey = 0;
        menuSlot = 0;
        pendingAction = 0;
        dispatchCode = 0;
        cameraFrozen = false;
        cursorX2 = 0;
        updateCamera(anchorY);
    }
}
