/*
 * Gathers key and touch input into static bit masks, draws the soft-key buttons and menu panels
 * from sprite frames, scrolls long text through an off-screen strip, and starts sounds through
 * SoundEngine. Key callbacks OR flag bits from keyToFlag into keysPressedEdge, keysTapped and
 * curSlot, which the query methods and menu code read on the next frame. Pointer callbacks convert
 * coordinates through the scroll helpers, remember the last position and pass it to appState.
 * Nearly every field is static and shared, so drawing code sees whatever the event callbacks last
 * left there. Text scrolling needs initScrollBuffer before drawScrollingText, which calls wrapText
 * to rebuild lineBreaks whenever needsWrap is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that receives the platform key and pointer callbacks; its static state is read by the
 * static drawing and sound helpers.
 */
final class Game extends Canvas implements Tables, Runnable {

    static Sprite font;
    public static Sprite[] sprites;
    private static Graphics g;
    public static int screenState;
    public static int actorCount;
    public static int frameCount2;
    public static boolean needsRedraw2;
    public static int bannerTimer;
    public static int coins;
    public static int energy;
    public static int lastMapId;
    public static int boss;
    public static int minX;
    public static int itemAnim;
    public static int bufferedLevel;
    public static boolean bossActive;
    public static Actor enemyUnit;
    public static boolean needsRedraw;
    public static int[] counters;
    static long startTime;
    public static short[] guildTimes;
    public static short[] startPos;
    public static int displayPercent;
    public static short lastHighlight;
    public static int lastKey;
    public static int difficulty;
    public static int[] choiceCounts;
    public static boolean paintDone;
    public static int hudAlpha;
    public static int currentMenu;
    public static int cursorIndex;
    private static int[][] pageTable;
    public static int cameraX2;
    public static int cameraY2;
    public static Actor hoverSprite;
    public static Actor cursorSprite;
    public static byte healthCap;
    public static byte agility;
    public static byte colorCode;
    public static byte keyFlags;
    public static int dispatchCode;
    public static String bannerText;
    public static int cursorX;
    public static boolean reloadRequested;
    public static boolean menuVisible;
    public static boolean hintShown;
    public static Actor targetActor;
    public static int cameraX;
    public static int cameraY;
    public static int menuSlot;
    public static Actor currentActor;
    public static Actor selectedActor;
    public static int cursor;
    public static boolean isLocked;
    public static int[] inputMask;
    public static Actor activeDialog;
    static byte[] saveData;
    /**
     * Key masks: keysDown, keysReleased, lastKeysDown and keyRepeatCount are only read here;
     * keysPressedEdge, keysTapped and curSlot are set by keyPressed and cleared together by
     * keyReleased and clearKeyState.
     */
    static int keysDown;
    static int keysPressedEdge;
    static int curSlot;
    static int keysTapped;
    static int keysReleased;
    static int keysUp;
    static int lastKeysDown;
    static int keyRepeatCount;
    public static boolean backPending;
    public static boolean selectPending;
    public static boolean selectHeld;
    public static final int[] thresholds;
    public static int currentPage;
    public static AppState appState;
    public static long lastPointerTime;
    public static int lastPointerX;
    public static int lastPointerY;
    public static boolean inputReady;
    public static boolean pointerWasPressed;
    public static boolean pointerWasDragged;
    static int dragStartY;
    static int menuSelect;
    private static int scrollOffset;
    /**
     * Caches the text shown by drawCreditsScreen; null makes the next frame choose and build it
     * again.
     */
    private static String TableProxy;
    public static int lineIndex;
    public static int scrollSpeed;
    public static int lineWidth;
    public static int scrollWrapWidth;
    public static Image txtImage;
    public static Graphics txtGraphics;
    static boolean needsWrap;
    /**
     * After wrapText, lineBreaks[n] is the character index that ends line n-1 and starts line n,
     * with lineBreaks[0] set to -1 and lineBreaks[lineCount] set to the string length.
     */
    public static int[] lineBreaks;
    public static int lineCount;
    /**
     * Indexed by sound id; when an entry is false, playSound loads the sample first and
     * loadResource only loads or releases the resource pack.
     */
    private static final boolean[] flagsA;
    public static final int[] setA;
    public static final int[] setB;
    public static boolean introDone;
    public static boolean musicOn2;
    public static boolean endingDone;
    public static int currentSound;
    static int storeSlot;
    /**
     * A smaller value wins: while channel 0 is playing, playSound drops any request whose entry is
     * larger than that of currentSound.
     */
    private static final byte[] soundPriority;
    private static Actor cmove;
    public static int continueLevel;
    public static int continueStep;
    public static int continueCount;
    public static String[] labels;
    public static int[] labelTypes;
    static int keyCode;
    private static int lastErrorCode;
    public static int pps;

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
        if (hasActiveScript()) {
            // During a script, a press whose accumulated mask is neither 0x20000 nor 0x40000 is
            // dropped on screen 8 unless some of its bits are allowed by inputMask[0] or isLocked
            // is set.
            if (keysPressedEdge != 0x20000 && keysPressedEdge != 0x40000) {
                if ((inputMask[0] & keysPressedEdge) == 0 && screenState == 8 && !isLocked) {
                    clearKeyState();
                    return;
                }
            }
        }
        keysTapped |= keysPressedEdge;
        curSlot |= keysPressedEdge;
        // While Actor.cryo is set, any bit of 0x2040 or 0x1010 empties all three press masks,
        // which also blocks the select test below.
        if ((((curSlot & 0x2040) != 0) || ((curSlot & 0x1010) != 0)) && Actor.cryo) {
            curSlot = 0;
            keysPressedEdge = 0;
            keysTapped = 0;
        }
        // Select bits only arm selectPending on screen 8 when the current actor's action is 0, 1
        // or 8; selectHeld tracks the select bits for any state.
        if ((curSlot & 0x4004) != 0 && currentActor != null &&
        (currentActor.action == 1 ||
        currentActor.action == 0
        || currentActor.action == 0x08)
        && screenState == 8) {
            selectPending = true;
        }

        if ((curSlot & 0x4004) != 0) {
            selectHeld = true;
            return;
        }
        selectHeld = false;
    }

    protected final void keyReleased(int i) {
        // Any release clears every press mask, not just the released key's bit, so holding two
        // keys and letting one go forgets both.
        curSlot = 0;
        keysTapped = 0;
        keysPressedEdge = 0;
        keysUp |= keyToFlag(i);
    }

    public static boolean isKeyTapped(int i) {
        if ((keysTapped & i) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyDown(int i) {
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

    public static boolean isKeyJustPressed(int i) {
        // True only while the held mask has not changed since the last frame and fewer than five
        // repeats have been counted; both values are kept outside this class.
        if ((keysDown & i) != 0 && keysDown == lastKeysDown && keyRepeatCount < 5) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean hasAnyKey() {
        if (keysDown != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void clearKeyState() {
        curSlot = 0;
        keysTapped = 0;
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
    private static void updateMainMenu() {
        font.setStyle(0);
        font.drawLabel(g, getPageString(0, 70), 240, 84, 0x11);
        font.setStyle(2);
        if (frameCount2 % 10 < 5) {
            font.drawLabelAt(g, getPageString(0, 71), 240, 240, 0x11);
        }
        getPageString(0, 18);
        getPageString(0, 17);
        if (isKeyDown(196640)) {
            // A choice is accepted only when its threshold is below choiceCounts[hudAlpha]; the
            // chosen index moves to currentPage and the cursor restarts at 0 on menu 2.
            if (thresholds[cursorIndex] < choiceCounts[hudAlpha]) {
                currentPage = cursorIndex;
                cursorIndex = 0;
                setScreen(2);
                currentMenu = 2;
                return;
            }
        } else if (isKeyDown(262144)) {
            setScreen(2);
            // Leaving to screen 2 puts the cursor on the last entry (2) when the target menu's
            // first page-table entry is 0x65, otherwise on entry 1; only menus 0, 3, 6 and 7 get
            // this.
            if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                if (pageTable[currentMenu][0] == 0x65) {
                    cursorIndex = 2;
                    return;
                } else {
                    cursorIndex = 1;
                    return;
                }
            }
        } else {
            if (isKeyDown(4112) && cursorIndex > 0) {
                cursorIndex--;
                return;
            }
            // Moving down needs the next threshold to be below the choice count, e.g. cursor 1
            // reaches 2 only if choiceCounts[hudAlpha] > thresholds[2]; the cursor stays in 0..2.
            if (isKeyDown(8256) && cursorIndex < 2 && choiceCounts[hudAlpha] > thresholds[cursorIndex + 1]) {
                cursorIndex++;
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        // A release reported at (0,0) is ignored and leaves the previous pointer state untouched.
        if (y == 0 && x == 0) {
            return;
        }
        // inputReady becomes true only here; press and drag reset it to false.
        inputReady = true;
        pointerWasPressed = false;
        pointerWasDragged = false;
        // The raw coordinates are converted by scrollTo and read back through getScrollX(0) and
        // getScrollY(0), so appState receives the converted values.
        scrollTo(pps, x, y);
        long l1 = System.currentTimeMillis();
        if (l1 - lastPointerTime < 6L && Math.abs(getScrollX(0) - lastPointerX) < 30) {
            Math.abs(getScrollY(0) - lastPointerY);
        }
        // Time and position are stored for the next release so two releases can be compared.
        lastPointerTime = l1;
        lastPointerX = getScrollX(0);
        lastPointerY = getScrollY(0);
        appState.onRelease(getScrollX(0), getScrollY(0));
        needsRedraw = true;
    }

    protected final void pointerPressed(int x, int y) {
        inputReady = false;
        pointerWasPressed = true;
        pointerWasDragged = false;
        scrollBy(pps, x, y);
        appState.onPress(getScrollX(0), getScrollY(0));
        needsRedraw = true;
        // dragStartY keeps the converted y of the latest press or drag.
        dragStartY = getScrollY(0);
    }

    protected final void pointerDragged(int x, int y) {
        inputReady = false;
        pointerWasPressed = false;
        pointerWasDragged = true;
        scrollSnap(pps, x, y);
        appState.onDrag(getScrollX(0), getScrollY(0));
        needsRedraw = true;
        dragStartY = getScrollY(0);
    }

    private static void drawButtons() {
        // Normal mode draws the left key (when allowed), the signal icon and the center key; while
        // Actor.chargeHeld is set the right key replaces the left one.
        if (screenState != 21 && !Actor.chargeHeld) {
            if (canShowMenuButton()) {
                drawSoftKeyLeft();
            }
            drawSignalIcon();
            drawSoftKeyCenter();
        }
        if (Actor.chargeHeld) {
            drawSoftKeyRight();
            drawSignalIcon();
            drawSoftKeyCenter();
        }
    }

    /**
     * Reads currentActor without a null check, so it must be set before buttons are drawn. Returns
     * false for the listed action codes and true for all others.
     */
    public static boolean canShowMenuButton() {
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

    private static void drawSignalIcon() {
        // The overlay replaces frame 14 once appState has timed out after 10000 and its status is
        // not the -9999 value.
        if (appState.hasTimedOut(10000) && appState.getStatus() != -9999) {
            AppState.drawOverlay(g);
        } else {
            sprites[31].paintFrame(g, 14, 61, 248, 0, 0, 0, 3);
        }
    }

    private static void drawSoftKeyLeft() {
        // Hidden for every listed action and whenever difficulty is 1; otherwise frame 1 is drawn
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
        && difficulty != 1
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
                sprites[31].paintFrame(g, 1, 387, 285 - 3, 0, 0, 0, 3);
            } else {
                sprites[31].paintFrame(g, 0, 387, 285 - 3, 0, 0, 0, 3);
            }
        }
    }

    private static void drawSoftKeyRight() {
        if (appState.isButtonDown(5)) {
            sprites[31].paintFrame(g, 7, 387, 285 - 3, 0, 0, 0, 3);
        } else {
            sprites[31].paintFrame(g, 6, 387, 285 - 3, 0, 0, 0, 3);
        }
    }

    private static void drawSoftKeyCenter() {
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
        && currentActor.count > 1
        || currentActor.action == 0x3A && (currentActor.facingLeft && Actor.leftRowState != 9 || !currentActor.facingLeft && Actor.moveLeft != 9)
        || Actor.frameCount == 11 || Actor.frameCounter == 11) {
            // Frame 5 is the pressed look for button 14, frame 4 the idle one.
            if (appState.isButtonDown(14)) {
                sprites[31].paintFrame(g, 5, 240 + 212, 464 - 217, 0, 0, 0, 3);
            } else {
                sprites[31].paintFrame(g, 4, 240 + 212, 464 - 217, 0, 0, 0, 3);
            }
        }
    }

    private static void drawPanelCase() {
        int i = 0;
        int j = 0;
        // menuSelect 0, 1 or 2 puts the highlight at x 101, 208 or 306 and, unless inputMask[1] is
        // 1, draws frame 27 at the other two slots. Any other value leaves i and j at 0, so the
        // animation draws at (-15, -57).
        switch (menuSelect) {
            case 0:
                i = 101;
                j = 126;
                if (inputMask[1] != 1) {
                    sprites[31].paintFrame(g, 27, 230, 126, 0, 0, 0, 3);
                    sprites[31].paintFrame(g, 27, 331, 126, 0, 0, 0, 3);
                }
                break;

            case 1:
                i = 208;
                j = 126;
                if (inputMask[1] != 1) {
                    sprites[31].paintFrame(g, 27, 151, 126, 0, 0, 0, 3);
                    sprites[31].paintFrame(g, 27, 334, 126, 0, 0, 0, 3);
                }
                break;

            case 2:
                i = 306;
                j = 126;
                if (inputMask[1] != 1) {
                    sprites[31].paintFrame(g, 27, 151, 126, 0, 0, 0, 3);
                    sprites[31].paintFrame(g, 27, 243, 126, 0, 0, 0, 3);
                }
                break;

            default:
                break;
        }
        // The animation frame is frameCount2 modulo the frame count of animation 10, so it loops,
        // e.g. frame counter 23 with 10 frames shows frame 3.
        sprites[31].paintAnim(g, 10, frameCount2 % sprites[31].getFrameCount(10), i - 15, j - 57, 0, 0, 3);
    }

    private static void drawTopRightTop() {
        // Frame 1 while button 13 is down, frame 0 otherwise, at the top-right corner.
        if (appState.isButtonDown(13)) {
            sprites[32].paintFrame(g, 1, 480 - 20, 20, 0, 0, 0, 3);
        } else {
            sprites[32].paintFrame(g, 0, 480 - 20, 20, 0, 0, 0, 3);
        }
    }

    private static void drawTopRightBottom() {
        // Frames 25 and 0x18 are the pressed and idle looks for button 12 at the bottom-right
        // corner.
        if (appState.isButtonDown(12)) {
            sprites[32].paintFrame(g, 25, 480 - 20, 320 - 20, 0, 0, 0, 3);
        } else {
            sprites[32].paintFrame(g, 0x18, 480 - 20, 320 - 20, 0, 0, 0, 3);
        }
    }

    private static void requestReload() {
        // Only sets paintDone; another part of the game has to act on it.
        paintDone = true;
    }

    private static void drawCreditsScreen() {
        setMirroredClip(g, 0, 0, 480, 320);
        // On screens 6 and 25 with musicOn2 set, sound 0 is started again whenever channel 0 is
        // not playing.
        if (musicOn2 && !isStoreReady()) {
            if (screenState == 6 || screenState == 25) {
                requestScreen(0);
            }
        }
        g.setColor(0);
        fillMirroredRect(g, 0, 0, 480, 320);
        if (screenState != 24) {
            font.setStyle(1);
            font.drawLabel(g, getPageString(0, 7), 240 + 0, 24, 0x11);
        }
        setMirroredClip(g, 0, 0, 480, 320 - 25);
        setMirroredClip(g, 0, 61, 480, lineWidth - 20);
        // Text is chosen once per visit: string 53 by default; on screen 24, strings 93 or 94 when
        // hudAlpha is 0 or 1 and bit 0x80 of the save byte at 0x10 + hudAlpha is clear; on screens
        // 6 and 25, string 28.
        if (TableProxy == null) {
            TableProxy = getPageString(0, 53);
            if ((screenState != 6 && screenState != 25)) {
                if (screenState == 24) {
                    if (hudAlpha == 0 && (readByte(saveData, 0xf + hudAlpha + 1) & 0x80) == 0) {
                        TableProxy = getPageString(0, 93);
                    } else if (hudAlpha == 1 && (readByte(saveData, 0xf + hudAlpha + 1) & 0x80) == 0) {
                        TableProxy = getPageString(0, 94);
                    }
                }
            } else {
                TableProxy = getPageString(0, 28);
                // The "%s0" marker in string 28 is replaced by the application's MIDlet-Version
                // property.
                int k = TableProxy.indexOf("%s0");
                TableProxy = TableProxy.substring(0, k) + ((MIDlet) GloftASC3.instance).
                        getAppProperty("MIDlet-Version") + TableProxy.substring(k + 4);
            }
        }
        boolean finished = false;
        // Screens 6 and 25 scroll the text; the others draw it as one static label.
        if (screenState == 6 || screenState == 0x19) {
            finished = drawScrollingText(g, TableProxy, scrollOffset, 61 - 20, lineWidth);
        } else {
            font.drawLabelAt(g, TableProxy, 240, 480 / 3, 3);
        }
        // The offset falls by scrollSpeed each frame and jumps back to scrollWrapWidth once every
        // line has scrolled out, so the text loops.
        scrollOffset -= scrollSpeed;
        if (finished) {
            scrollOffset = scrollWrapWidth;
        }
        // Resetting the range to -1 keeps the later label drawing from using the scrolled line's
        // bounds.
        TextRenderer.textStart = -1;
        TextRenderer.textEnd = -1;
        font.setStyle(2);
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
        // Each exit releases the strip image, clears the cached text and sets lineIndex to -1, so
        // the next visit picks the text again and can read a style digit from it.
        if (isKeyDown(131072) && screenState == 20) {
            setScreen(9);
            releaseScrollBuffer();
            TableProxy = null;
            lineIndex = -1;
            return;
        } else if (isKeyDown(131072) && screenState == 24) {
            releaseScrollBuffer();
            TableProxy = null;
            lineIndex = -1;
            requestScreen(10);
            setScreen(25);
            return;
        } else if (isKeyDown(131072) && screenState == 25) {
            requestScreen(10);
            setScreen(2);
            if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                if (pageTable[currentMenu][0] == 0x65) {
                    cursorIndex = 2;
                } else {
                    cursorIndex = 1;
                }
            }
            releaseScrollBuffer();
            TableProxy = null;
            lineIndex = -1;
            return;
        } else if (pointerWasPressed) {
            scrollSpeed = 4;
        } else if (pointerWasDragged) {
            scrollSpeed = 4;
        } else if (isKeyDown(262144)) {
            // Back (0x40000) leaves only from screens other than 24, 25 and 20, opening menu 8
            // with the cursor at 0.
            if (!(screenState == 24 || screenState == 25 || screenState == 20)) {
                setScreen(2);
                currentMenu = 8;
                releaseScrollBuffer();
                cursor = 0;
                TableProxy = null;
                scrollSpeed = 2;
                lineIndex = -1;
                return;
            }
        }
    }

    private static void initScrollBuffer() {
        // lineWidth is 238 and scrollWrapWidth is 41 + 238 - 25 = 254, which gives a 254 by 480
        // strip image.
        lineWidth = 263 - 25;
        scrollWrapWidth = 41 + lineWidth - 25;
        txtImage = Image.createImage(scrollWrapWidth, 320 + 160);
        txtGraphics = txtImage.getGraphics();
        txtGraphics.setColor(0);
        // The fill starts at x 320 - 254 - 68 = -2 with width 322, so it covers the whole strip.
        txtGraphics.fillRect(320 - scrollWrapWidth - 68, 0, scrollWrapWidth + 68, 320 + 160);
        // Forces drawScrollingText to run wrapText on its first call.
        needsWrap = true;
    }

    private static void releaseScrollBuffer() {
        // Dropping both references and calling System.gc lets the strip be reclaimed;
        // initScrollBuffer must run again before the next scroll.
        txtImage = null;
        txtGraphics = null;
        System.gc();
    }

    // Renders the current text line into the off-screen strip and blits it, wrapping around
    private static boolean drawScrollingText(Graphics graphics2, String s, int i, int j, int k) {
        // Period of the strip in 34-pixel rows: lineWidth rounded down to a multiple of 34, plus
        // one row, i.e. (238 / 34 + 1) * 34 = 272.
        int i1 = (lineWidth / 34 + 1) * 34;
        if (needsWrap) {
            wrapText(s);
            needsWrap = false;
        }
        int k1;
        if ((k1 = (scrollWrapWidth - i) / 34) >= lineCount + scrollWrapWidth / 34) {
            return true;
        }
        int i2 = k1 * 34 % i1;
        txtGraphics.setColor(0);
        // The 34-pixel column for the slot is cleared before the line is drawn, removing the line
        // that used it one period earlier.
        txtGraphics.fillRect(320 - i2 - 34 - 123 + 68, 0, 34, 320 + 160);
        if (screenState != 6 && screenState != 25) {
            font.setStyle(3);
        } else {
            // On screens 6 and 25 the style comes from lineIndex, which wrapText sets from a digit
            // marker and which later follows the font's lastIndex.
            font.setStyle(lineIndex);
        }
        if (lineBreaks[k1] >= 0 && lineBreaks[k1] < s.length() && s.charAt(lineBreaks[k1]) == '\\') {
            int l2 = lineBreaks[k1] + (k1 > 0 ? 2 : 0);
            int i3 = lineBreaks[k1 + 1];
            TextRenderer.textStart = l2;
            TextRenderer.textEnd = i3;
        } else {
            int l2 = lineBreaks[k1] + (k1 > 0 ? 1 : 0);
            int i3 = lineBreaks[k1 + 1];
            TextRenderer.textStart = l2;
            TextRenderer.textEnd = i3;
        }
        font.drawWrappedLine(txtGraphics, s, 480 / 2, i2 + 2 + 130 - 68, 0x11, false);
        if (screenState == 6 || screenState == 25) {
            lineIndex = font.lastIndex;
        }
        // l3 is the offset within one strip period; a second copy one period earlier is drawn when
        // the first does not reach k.
        int l3 = (i - j) % i1;
        graphics2.drawImage(txtImage, 320 - l3 - j - 68, 0, 24);
        if (l3 + i1 < k) {
            graphics2.drawImage(txtImage, 320 - l3 - j - 68 - i1, 0, 24);
        }
        return false;
    }

    private static void wrapText(String s) {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = s.length();
        // Local copy of break positions with room for 400 entries; lineBreaks holds the same
        // values shifted by one slot.
        int i1 = 400;
        int ai[] = new int[i1];
        for (int j1 = 0; j1 < lineBreaks.length; j1++) {
            lineBreaks[j1] = 0;
        }
        lineBreaks[0] = -1;
        lineCount = 0;
        for (int k1 = 0; k1 < l; k1++) {
            // The first backslash followed by a digit sets lineIndex to that digit, but only while
            // lineIndex is still -1.
            if (lineIndex == -1 && s.charAt(k1) == '\\' && s.charAt(k1 + 1) >= '0' && s.charAt(k1 + 1) <= '9') {
                lineIndex = s.charAt(k1 + 1) - 48;
            }
            // A newline breaks the line when the width so far is at most 470 pixels, e.g. "AB\nCD"
            // gives lineBreaks[1] = 2, lineBreaks[2] = 5 and lineCount 2.
            if (s.charAt(k1) == '\n' && j <= 470) { // forced line break
                ai[i++] = k1;
                lineBreaks[i] = k1;
                k = 0;
                j = 0;
            } else if ((s.charAt(k1) == '\n' || s.charAt(k1) == ' ' || k1 == l - 1) && j > 470) {
                do {
                    k1--;
                } while (s.charAt(k1) != ' ' && k1 > (i > 0 ? ai[i - 1] : 0));
                if (k1 == (i > 0 ? ai[i - 1] : 0)) {
                    k1 = (i > 0 ? ai[i - 1] : 0) + k;
                }
                ai[i++] = k1;
                lineBreaks[i] = k1;
                k = 0;
                j = 0;
            } else {
                // Every other character adds its font width, and k counts characters since the
                // last break.
                j += font.charWidth(s.charAt(k1));
                k++;
            }
        }
        if (lineIndex == -1) {
            lineIndex = 0;
        }
        // The closing entry is the string length, so lineCount equals the number of lines.
        ai[i++] = l;
        lineBreaks[i] = s.length();
        lineCount = i;
    }

    /**
     * Linear search; each list is short and fixed.
     */
    private static boolean isInSetA(int i) {
        for (int j = 0; j < setA.length; j++) {
            if (i == setA[j]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInSetB(int i) {
        for (int j = 0; j < setB.length; j++) {
            if (i == setB[j]) {
                return true;
            }
        }
        return false;
    }

    private static void loadResource(int i, boolean flag, boolean flag1) {
        try {
            // For a sound whose flagsA entry is false, only the resource pack is loaded (flag) or
            // released (flag1); the sample itself is left alone.
            if (!flagsA[i]) {
                if (flag) {
                    loadResource("/3");
                }
                if (flag1) {
                    releaseData();
                }
                return;
            }
            // When both flags are set, loadResourceSafe loads the pack, the sample and releases
            // the pack in one step.
            if (flag && flag1) {
                loadResourceSafe(i);
                return;
            }
            // A sample that is already loaded is not loaded again; flag loads the pack first and
            // keeps it, flag1 releases it after loading, and neither expects the pack to be loaded
            // already.
            if (!SoundEngine.hasSample(i)) {
                if (flag) {
                    loadResource("/3");
                    SoundEngine.loadSound("/3", i, false, 1);
                } else if (flag1) {
                    SoundEngine.loadSound("/3", i, false, 1);
                    releaseData();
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

    private static void loadResourceSafe(int i) {
        try {
            // Loads the pack, the sample and releases the pack only when the sample is absent;
            // errors are ignored.
            if (!SoundEngine.hasSample(i)) {
                loadResource("/3");
                SoundEngine.loadSound("/3", i, false, 1);
                releaseData();
                return;
            }
        }
        catch (Exception exception) {
            exception.toString();
            return;
        }

    }

    private static boolean isStoreReady() {
        try {
            // False until the intro is done; afterwards it reports whether channel 0 is playing,
            // and any exception counts as not playing.
            if (!introDone) {
                return false;
            }
            return SoundEngine.isPlaying(0);
        }
        catch (Exception exception) {
            return false;
        }
    }

    public static void requestScreen(int i) {
        // Starts sound i with flag false, which passes 1 as the third argument of
        // SoundEngine.play.
        playSound(i, false);
    }

    private static void playSound(int i, boolean flag) {
        // -1 means no sound, and nothing plays until introDone or musicOn2 is set.
        if (i == -1 || (!introDone && !musicOn2)) {
            return;
        }

        // A sound plays only if it is in setA while endingDone is set, or in setB while musicOn2
        // is set.
        if (!(endingDone && isInSetA(i) || musicOn2 && isInSetB(i))) {
            return;
        }

        if (isStoreReady()) {
            // While channel 0 plays, the request is dropped if the current sound has a smaller
            // priority value or is the same sound; e.g. playing priority 1 blocks priority 3 but
            // gives way to priority 0.
            if (soundPriority[currentSound] < soundPriority[i]) {
                return;
            }
            if (i == currentSound) {
                return;
            }
        }
        if (!flagsA[i]) {
            loadResourceSafe(i);
        }
        try {
            // currentSound changes only when play returns without an exception.
            SoundEngine.play(0, i, flag ? 0 : 1, storeSlot, soundPriority[i]);
            currentSound = i;
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void sleepAndCloseStore() {
        try {
            // The 100 ms pause comes before channel 0 is stopped; interruptions and errors are
            // ignored.
            Thread.sleep(100L);
            SoundEngine.stop2(0);
            return;
        }
        catch (Exception exception) {
            return;
        }

    }

    private static void resetStore() {
        try {
            // Loads table "/0", sets up SoundEngine with 19 and applies storeSlot as the volume;
            // failures are ignored.
            loadTable("/0");
            SoundEngine.init(19);
            SoundEngine.setVolume(storeSlot);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public static boolean loadText(int i, int j, int k, int l) {
        String s = null;
        lastErrorCode = 0;
        // k of -1 means no text and returns false before any state changes.
        if (k == -1) {
            return false;
        }
        continueLevel = i;
        // Types 0, 4, 5 and 7 take one string; a leading digit and the character after it are
        // removed.
        if (i == 0 || i == 4 || i == 5 || i == 7) {
            s = getPageString(j, k);
            if (s.charAt(0) >= '0' && s.charAt(0) <= '9') {
                s = s.substring(2, s.length());
            }
            labels[0] = s;
            keyCode = -1;
            // String 0x88 of page 0 in type 0 sets keyCode to 512 and spawns the dialog actor
            // once, kept in activeDialog until it is cleared.
            if (i == 0 && j == 0 && k == 0x88) {
                keyCode = 512;
                if (activeDialog == null) {
                    currentActor.spawnChild(12, 13, 0x42, 302);
                    activeDialog = Actor.effectSprite;
                    activeDialog.facingLeft = false;
                }
            }
        } else {
            // Other types load the range k..l, with l raised to k when it is smaller; e.g. k = 10
            // and l = 12 give three labels.
            if (l < k) {
                l = k;
            }
            continueCount = (l - k) + 1;
            for (int i1 = 0; i1 < continueCount; i1++) {
                s = getPageString(j, k + i1);
                // A leading digit becomes the label's type and is stripped with the next
                // character; labels without one get type 4.
                if (s.charAt(0) >= '0' && s.charAt(0) <= '9') {
                    labelTypes[i1] = s.charAt(0) - 48;
                    labels[i1] = s.substring(2, s.length());
                } else {
                    labelTypes[i1] = 4;
                    labels[i1] = s.substring(0, s.length());
                }
            }
            // The range is read again from step 0.
            continueStep = 0;
        }
        return true;
    }

    private static void initFocusItem() {
        // The focus actor uses sprite 17 and starts at posX 2.
        cmove = new Actor();
        cmove.sprite = sprites[0x11];
        cmove.posX = 2;
    }

    private static void drawPanel(int x, int y, int w, int h) {
        g.setColor(0);
        // The panel is filled black before the border is drawn.
        fillMirroredRect(g, x, y, w, h);
        g.setColor(5100522);
        sprites[0x11].paintPart(g, 75, 201, y - 2, 0, 0, 0);
        // Side lines are drawn only for panels narrower than the 480-pixel width, two pixels
        // outside the left edge and one pixel outside the right edge.
        if (w < 480) {
            drawMirroredLine(g, x - 2, y, x - 2, y + h);
            drawMirroredLine(g, x + w + 1, y, x + w + 1, y + h);
        }
        g.setColor(3306690);
        // With keyCode 0x200, which loadText sets for its special string, a sprite part below the
        // panel replaces the inner side lines.
        if (keyCode == 0x200) {
            sprites[0x11].paintPart(g, 75, 201, y + h + 10, 0, 0, 0);
        } else {
            if (w < 480) {
                drawMirroredLine(g, x - 1, y, x - 1, y + h);
                drawMirroredLine(g, x + w, y, x + w, y + h);
            }
        }
    }
}
