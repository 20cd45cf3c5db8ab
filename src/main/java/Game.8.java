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
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

final class Game extends Canvas implements Tables, Runnable {
    public static int gameState;
    public static int savedState;
    public static boolean keyLocked;
    public static boolean menuActive;
    public static int cameraX;
    public static int cameraY;
    public static int tickCount;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    public static int loadStep;
    public static boolean inCutscene;
    public static int selectedItem;
    public static Actor focusActor;
    static int[] drawOrder;
    static int drawCount;
    public static boolean repaintNeeded;
    public static boolean exitRequested;
    public static int[] itemCounts;
    static long lastFrameTime;
    public static short[] guildScores;
    public static int scoreValue;
    public static int timeLimit;
    public static int chapterIndex;
    public static int messageTime;
    public static String messageText;
    public static int loadingProgress;
    static final int[] STEP_TABLE;
    public static int menuTop;
    public static int menuLayout;
    public static int cursorIndex;
    public static final int[][] BUTTON_RECTS;
    public static final int[][] ICON_RECTS;
    public static final int[][] TEXT_RECTS;
    public static int activeTab;
    public static boolean hintShown;
    public static boolean tutorialDone;
    public static boolean vibrationOn;
    public static boolean effectsOn;
    /**
     * Letterbox height used during scripts; the shown code sets it to 0, 64 or 160.
     */
    public static int barHeight;
    public static int dialogPage;
    public static byte language;
    public static int focusTimer;
    public static String statusText;
    public static boolean dialogFromScript;
    public static int pauseTimer;
    public static Actor player;
    /**
     * Level size in pixels; camera targets from scripts are clamped so a 480 by 256 view stays
     * inside it.
     */
    public static int levelWidth;
    private static int levelHeight;
    /**
     * Number of rows shown at once in the layout 2 menu; it sets where the scroll row wraps.
     */
    private static int visibleRows;
    /**
     * First visible menu row in layout 2; in other layouts it cycles through 0 to 3 on its own.
     */
    public static int scrollRow;
    /**
     * Indexed [script][track]; each track is a copy of its packed bytes plus a two-byte
     * little-endian trailer holding the offset of its first key-frame record.
     */
    public static byte[][][] scriptData;
    /**
     * Script ids read from the blob, in the same order as scriptData; findScript maps an id to its
     * index.
     */
    public static short[] scriptIds;
    /**
     * Per script: -1 means idle, 0 or more is the frame number to run next, and -2 means finished.
     */
    public static short[] scriptFrames;
    /**
     * Per script and track, the byte offset of the key-frame record being worked on; once it
     * reaches data.length - 2 the track is used up.
     */
    public static int[][] scriptCursors;
    /**
     * While true, updateScripts does nothing and isScriptRunning reports false.
     */
    public static boolean scriptsSuspended;
    /**
     * Set by the skip key during a script; it suppresses script text and sound requests until a
     * text command clears it.
     */
    public static boolean cancelled;
    /**
     * Despite its name, it gates the skip key in updateScripts, which only cancels while this is
     * true.
     */
    public static boolean musicOn;
    public static boolean backgroundScript;
    public static long resumeTime;
    /**
     * Key prompt state: [0] is the mask the player must press, [1] is 0 while waiting, 1 after a
     * hit and 2 after a wrong key, and [2] is the prompt's bit index.
     */
    public static int[] keyState;
    /**
     * Argument byte lengths of extended commands, indexed by opcode minus 100.
     */
    static final int[] COMMAND_LENGTHS;
    /**
     * Indexed by a prompt's bit index; it gives the prompt sprite's base animation, with +1 used
     * for a hit and +2 for a miss.
     */
    static final int[] GUARD_SOUNDS;
    /**
     * Sprite spawned for the current key prompt; it is created once and cleared when a prompt ends
     * without a follow-up script.
     */
    public static Actor harnessActor;
    /**
     * Save buffer; syncSaveRecord always moves its first 512 bytes.
     */
    static byte[] saveBuf;
    /**
     * Fifteen bytes, three per guild slot, in the layout packGuild writes.
     */
    public static byte[] guildRecord;
    /**
     * Per guild slot; non-zero means a score has been set and is saved.
     */
    public static byte[] guildFlags;
    /**
     * The key variables below form two slots: keysPressedEdge and keysUp collect input during a
     * frame, and advancePressedSlots moves them into keysDown and keysReleased.
     */
    static int keysDown;
    static int keysPressedEdge;
    static int curSlot;
    static int keysTapped;
    static int repeatCount;
    static int keysReleased;
    static int keysUp;
    static int lastKeysDown;
    static int keyRepeatCount;
    public static PromptStats promptStats;
    static boolean paused;
    /**
     * Value taken by a timed key prompt from pickInRange(0, 3).
     */
    static int promptRoll;
    public static boolean endingDone;
    public static int currentSound;
    public static int activeScript;

    // Moves the menu cursor and its scroll row through itemCount entries.
    private static void moveGridCursor(int itemCount) {
        // With no entries the method does nothing, which also avoids the modulo by zero below.
        if (itemCount <= 0) {
            return;
        }
        // In layout 2, going up from the top row wraps to the last item. With itemCount 5,
        // visibleRows 3, cursor 0 and scroll 0, the cursor becomes 5 and the scroll row 2, then (5
        // + 4) % 5 gives 4. Otherwise adding itemCount - 1 moves one step back without a negative
        // modulo.
        if (isKeyPressed(16388)) {
            requestScreen(9);
            if (menuLayout == 2) {
                if (scrollRow == 0) {
                    cursorIndex = itemCount;
                    // Lists that fit in the view keep scroll row 0.
                    if (itemCount - visibleRows >= 0) {
                        scrollRow = itemCount - visibleRows;
                    }
                } else {
                    scrollRow--;
                }
                cursorIndex += itemCount - 1;
                cursorIndex %= itemCount;
                return;
            }
            // Layouts other than 2 only cycle the scroll row through 0 to 3 and never touch the
            // cursor.
            if (scrollRow == 0) {
                scrollRow = 3;
                return;
            }
            scrollRow--;
            return;
        }
        // Going down in layout 2 wraps the scroll row to 0 from the last page and advances the
        // cursor modulo itemCount, so cursor 4 of 5 becomes 0.
        if (isKeyPressed(33024)) {
            requestScreen(9);
            if (menuLayout == 2) {
                if (cursorIndex <= 1) {
                    cursorIndex = 3;
                }
                if (scrollRow == itemCount - visibleRows) {
                    scrollRow = 0;
                } else if (itemCount - visibleRows >= 0) {
                    scrollRow++;
                }
                cursorIndex++;
                cursorIndex %= itemCount;
                return;
            }
            // Outside layout 2 the row wraps from 3 back to 0, mirroring the upward case.
            if (scrollRow == 3) {
                scrollRow = 0;
                return;
            }
            scrollRow++;
        }
    }

    // Splits the packed script data into per-track byte arrays; the last two
    // bytes of each track hold the offset of its first key frame.
    private static void loadScripts(byte[] data) {
        // Byte 0 is the script count, read as a signed byte. Each script then has a 2-byte
        // little-endian id, a track count byte and two bytes that are skipped.
        int pos = 0;
        pos++;
        short count;
        scriptData = new byte[count = (short) data[0]][][];
        scriptIds = new short[count];
        scriptCursors = new int[count][];
        for (int script = 0; script < count; script++) {
            scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            // Each track starts with a type byte and one skipped byte. Types 2 and 3 carry two
            // more bytes, an actor id or sprite id, which updateScripts reads at data[2] and
            // data[3].
            byte trackCount = data[pos++];
            pos += 2;
            scriptData[script] = new byte[trackCount][];
            scriptCursors[script] = new int[trackCount];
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
                scriptCursors[script][track] = bodyStart - start;
                System.arraycopy(data, start, scriptData[script][track], 0, length);
                scriptData[script][track][length] = (byte) (scriptCursors[script][track] & 0xff);
                scriptData[script][track][length + 1] = (byte) (scriptCursors[script][track] >> 8 & 0xff);
            }
        }
        // scriptFrames is allocated only here, after all tracks are parsed; resetScripts then
        // marks every script idle.
        scriptFrames = new short[count];
        resetScripts();
    }

    /**
     * Clears suspension, marks every script idle and rewinds each track cursor from its two
     * trailer bytes. The success and fail branches of command 106 call it before starting their
     * follow-up script.
     */
    private static void resetScripts() {
        scriptsSuspended = false;
        for (int i = 0; i < scriptFrames.length; i++) {
            scriptFrames[i] = -1;
        }
        for (int i = 0; i < scriptIds.length; i++) {
            byte[][] tracks = scriptData[i];
            for (int track = 0; track < tracks.length; track++) {
                byte[] data = tracks[track];
                scriptCursors[i][track] = (data[data.length - 2] & 0xff) + (data[data.length - 1] << 8 & 0xff);
            }
        }
    }

    /**
     * Afterwards only isScriptRunning copes with the null arrays; findScript, startScript and
     * updateScripts need loadScripts to run again first.
     */
    private static void freeScripts() {
        scriptData = null;
        scriptIds = null;
        scriptFrames = null;
        scriptCursors = null;
    }

    /**
     * script must be a valid index, since findScript's -1 would fail on the array store. If a
     * resume is pending, the script runs without setting inCutscene.
     */
    public static void startScript(int script) {
        activeScript = script;
        inCutscene = !Actor.resumePending;
        scriptFrames[script] = 0;
        barHeight = 64;
        backgroundScript = false;
        prepareScene();
        // keyState is allocated once, on first use, with slot 1 at -1 so no prompt counts as
        // waiting.
        if (keyState == null) {
            keyState = new int[4];
            keyState[1] = -1;
        }
        // The player's speed is zeroed so it does not keep moving while the script has control.
        player.speedX = 0;
        player.speedY = 0;
        player.speedZ = 0;
        // Enables the skip key for this script.
        musicOn = true;
    }

    /**
     * Unlike startScript, this draws no letterbox, does not call prepareScene, keeps the player's
     * speed and leaves the skip key disabled.
     */
    public static void startBackgroundScript(int script) {
        activeScript = script;
        inCutscene = true;
        scriptFrames[script] = 0;
        barHeight = 0;
        backgroundScript = true;
        if (keyState == null) {
            keyState = new int[4];
            keyState[1] = -1;
        }
        musicOn = false;
    }

    /**
     * Setting the frame to -2 stops both isScriptRunning and updateScripts from treating the
     * script as running until it is restarted.
     */
    private static void finishScript(int script) {
        if (Actor.resumePending) {
            Actor.resumed = true;
            Actor.resumePending = false;
            resumeTime = System.currentTimeMillis();
        }
        inCutscene = false;
        scriptFrames[script] = -2;
        barHeight = 0;
        restoreControl();
        // A dialog queued while the script ran opens now, from text table 0 at id 118.
        if (Actor.dialogPending) {
            dialogPage = 0;
            dialogFromScript = true;
            if (loadText(0, 0, 118, -1)) {
                setScreen(21);
            }
            Actor.dialogPending = false;
        }
    }

    private static void suspendScripts() {
        scriptsSuspended = true;
    }

    private static void resumeScripts() {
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
        if (scriptFrames != null) {
            for (int i = 0; i < scriptFrames.length; i++) {
                if (scriptFrames[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Advances every running script by one frame.
    private static void updateScripts() {
        // Does nothing while suspended, for example while a script text page from command 0 is
        // shown.
        if (scriptsSuspended) {
            return;
        }
        Actor targetActor = null;
        // Mask 262144 is the bit getKeyFlag gives for code 114.
        if (isKeyPressed(262144) && musicOn) {
            requestScreen(10);
            cancelled = true;
        }
        for (int script = 0; script < scriptIds.length; script++) {
            if (scriptFrames[script] >= 0) {
                // Stays 1 only if every track of this script is already used up after this frame.
                int finished = 1;
                byte[][] tracks = scriptData[script];
                // Post-increment: frame is the number being run now, and the stored counter is
                // already the next one.
                short frame = scriptFrames[script]++;
                for (int track = 0; track < tracks.length; track++) {
                    Actor actor = null;
                    byte[] data = tracks[track];
                    // Tracks whose cursor has reached the trailer are skipped.
                    if (scriptCursors[script][track] < data.length - 2) {
                        byte type;
                        // Type 2 tracks drive an existing actor found by id, type 3 tracks drive a
                        // sprite owned by the script, and type 1 tracks drive the camera with no
                        // actor.
                        switch (type = data[0]) {
                            case 2:
                                {
                                    actor = findActor((data[2] & 0xff) + ((data[3] & 0xff) << 8));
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
                                    if ((actor = findScriptActor(key = ((spriteId = (short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8))) << 16)
                                            + (script << 8) + track)) == null) {
                                        player.spawnChild(0, spriteId, 0, 200);
                                        actor = Actor.effectSprite;
                                        Actor.effectSprite = null;
                                        actor.scriptKey = key;
                                        actor.facingLeft = false;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        int pos = scriptCursors[script][track];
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
                                                    } else if (targetX > levelWidth - 480) {
                                                        targetX = levelWidth - 480;
                                                    }
                                                    if (targetY < 0) {
                                                        targetY = 0;
                                                    } else if (targetY > levelHeight - 256) {
                                                        targetY = levelHeight - 256;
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
                                            actor.setAnimation(anim);
                                            // Animation 14 on a kind 9 actor also marks it, makes
                                            // it the highlighted actor and starts a 60-frame focus
                                            // timer.
                                            if (actor.kind == 9 && anim == 14) {
                                                actor.marked = true;
                                                actor.stage = 1;
                                                Actor.highlighted = actor;
                                                focusTimer = 60;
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
                                            targetActor = findActor(id);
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
                            scriptCursors[script][track] = pos;
                        } else if (keyFrame < frame) {
                            scriptCursors[script][track] = pos;
                        }
                        if (scriptCursors[script][track] < data.length - 2) {
                            finished = 0;
                        } else if (type == 3) {
                            removeActor(actor);
                        }
                        // move the camera or actor toward the next key position
                        if (targetFrame >= 0) {
                            if (type == 1) {
                                cameraX += (targetX - cameraX) / (targetFrame - frame + 1);
                                cameraY += (targetY - cameraY) / (targetFrame - frame + 1);
                            } else {
                                actor.posX += (targetX - actor.posX) / (targetFrame - frame + 1);
                                actor.posY += (targetY - actor.posY) / (targetFrame - frame + 1);
                                actor.refreshPosition();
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
                    musicOn = true;
                    return;
                case 5:
                    musicOn = false;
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
                    barHeight = 160;
                    return;
                case 1:
                    barHeight = 64;
                    return;
                case 2:
                    barHeight = 0;
                    return;
                case 3:
                    setScreen(15);
                    return;
                case 4:
                    setScreen(12);
                    break;
                default:
                    break;
            }
            return;
        }
        if (argCount == 3) {
            switch (command) {
                case 0:
                    // Three-argument command 0 shows a text page from table 1 + chapterIndex and
                    // suspends all scripts until they are resumed. It is skipped after the player
                    // has cancelled.
                    if (cancelled) {
                        return;
                    }
                    if (loadText(2, 1 + chapterIndex, arg2, arg3)) {
                        setScreen(21);
                        suspendScripts();
                        return;
                    }
                    break;
                case 1:
                    // Command 1 clears the cancel state, disables the skip key and shows a text
                    // page from table 0.
                    cancelled = false;
                    musicOn = false;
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
     * op must lie from 100 up to 100 + COMMAND_LENGTHS.length - 1.
     */
    private static int commandLength(int op) {
        return COMMAND_LENGTHS[op - 100];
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
                    findActor(id).setTarget(x, y);
                    break;
                }
            case 101:
                {
                    int value = 0;
                    break;
                }
            case 102:
                {
                    if (cancelled) {
                        break;
                    }
                    // Op 102 is dropped while cancelled.
                    short sound = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    if (endingDone && isInSetA(currentSound)) {
                        disposeStoreAndSleep();
                    }
                    requestScreen(sound);
                    break;
                }
            case 103:
                disposeStoreAndSleep();
                break;
            case 105:
                {
                    // Op 105 starts a timed key prompt; the mask argument must be non-zero, or no
                    // prompt key can match.
                    savedState = 1;
                    promptRoll = pickInRange(0, 3);
                    paused = true;
                    cancelled = false;
                    musicOn = false;
                    int mask = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                    keyState[0] = mask;
                    int bit;
                    // index of the highest set bit
                    for (bit = 0; mask >> bit > 1; bit++) {}
                    // Some masks are widened to accept a second key bit: 32 becomes 32 | 65536,
                    // and 4 becomes 16388, the same combined mask moveGridCursor uses.
                    if (keyState[0] == 32) {
                        keyState[0] = 65568;
                    } else if (keyState[0] == 4) {
                        keyState[0] = 16388;
                    } else if (keyState[0] == 16) {
                        keyState[0] = 4112;
                    } else if (keyState[0] == 64) {
                        keyState[0] = 8256;
                    } else if (keyState[0] == 256) {
                        keyState[0] = 33024;
                    }
                    keyState[2] = bit;
                    keyState[1] = 0;
                    // The prompt sprite is spawned only if none is alive, with its animation
                    // chosen by GUARD_SOUNDS at the prompt's bit.
                    if (harnessActor == null) {
                        player.spawnChild(12, 13, GUARD_SOUNDS[bit], 302);
                        harnessActor = Actor.effectSprite;
                        harnessActor.facingLeft = false;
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
                        if (isKeyPressed(keyState[0]) && keyState[1] == 0) {
                            requestScreen(10);
                            keyState[1] = 1;
                            harnessActor.setAnimation(GUARD_SOUNDS[keyState[2]] + 1);
                        } else if (isKeyPressed(1020) && keyState[1] == 0) {
                            keyState[1] = 2;
                            harnessActor.setAnimation(GUARD_SOUNDS[keyState[2]] + 2);
                        }
                    }
                    // On the key frame the result is recorded, and a non-zero success or fail
                    // script id restarts the script set on that script.
                    if (frame == keyFrame) {
                        paused = false;
                        promptStats.record(keyState[2]);
                        if (keyState[1] == 1 && successScript > 0) {
                            resetScripts();
                            startScript(findScript(successScript));
                            keyState[0] = 0;
                            return -1;
                        }
                        if (keyState[1] != 1 && failScript > 0) {
                            if (keyState[1] == 0) {
                                harnessActor.setAnimation(GUARD_SOUNDS[keyState[2]] + 2);
                            }
                            resetScripts();
                            startScript(findScript(failScript));
                            keyState[0] = 0;
                            return -1;
                        }
                        // With no follow-up scripts the prompt just ends, showing screen 12 on a
                        // miss. A hit with only a fail script set ends without clearing anything.
                        if (successScript <= 0 && failScript <= 0) {
                            if (keyState[1] != 1) {
                                setScreen(12);
                            }
                            keyState[1] = 0;
                            harnessActor = null;
                            return -1;
                        }
                    }
                    break;
                }
            case 107:
                {
                    // Op 107 shows text from table 1 + chapterIndex as a message for the given
                    // time.
                    int textId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                    pos += 2;
                    int time = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                    messageText = getText(1 + chapterIndex, textId);
                    messageTime = time;
                    break;
                }
            default:
                break;
        }
        return length;
    }

    /**
     * A missing record gives 15 zero bytes, so every slot reads as unset. unpackGuild fills
     * guildFlags, so that array must already exist.
     */
    private static void loadGuild() {
        guildRecord = null;
        guildRecord = readRecord("AC3_GUILD");
        guildScores = new short[5];
        if (guildRecord == null) {
            guildRecord = new byte[15];
        }
        unpackGuild();
    }

    private static void saveGuild() {
        writeRecord("AC3_GUILD", guildRecord);
    }

    /**
     * Clears every slot in memory and overwrites the stored record with zeros.
     */
    private static void resetGuild() {
        guildRecord = new byte[15];
        guildScores = new short[5];
        guildFlags = new byte[5];
        saveGuild();
    }

    // Each of the five entries takes three bytes: score / 100, score % 100, flag.
    private static void packGuild() {
        // A score of 1234 is stored as bytes 12 and 34 followed by its flag; unset slots are
        // stored as three zeros.
        int index = 0;
        for (int slot = 0; slot < 5; slot++) {
            if (guildFlags[slot] != 0) {
                guildRecord[3 * slot] = (byte) (guildScores[slot] / 100);
                guildRecord[3 * slot + 1] = (byte) (guildScores[slot] % 100);
                guildRecord[3 * slot + 2] = guildFlags[slot];
            } else {
                guildRecord[3 * slot] = 0;
                guildRecord[3 * slot + 1] = 0;
                guildRecord[3 * slot + 2] = 0;
            }
        }
    }

    /**
     * Slots with a zero flag byte are left as they are in memory, not cleared.
     */
    private static void unpackGuild() {
        int index = 0;
        for (int offset = 0; offset < 15; offset += 3) {
            if (guildRecord[offset + 2] != 0) {
                guildScores[offset / 3] = (short) (guildRecord[offset] * 100 + guildRecord[offset + 1]);
                guildFlags[offset / 3] = guildRecord[offset + 2];
            }
        }
    }

    /**
     * Only the first score for a slot is kept; later calls for a set slot do nothing. The record
     * is rewritten at once.
     */
    public static void setGuildRecord(int slot, int score, int bonusIndex) {
        if (guildFlags[slot] == 0) {
            guildScores[slot] = (short) (score + Tables.GUILD_BONUS[bonusIndex]);
            guildFlags[slot] = 1;
            packGuild();
            saveGuild();
        }
    }

    // Writes the save buffer to the record store, or reads it back.
    private static void syncSaveRecord(boolean write) {
        // The store holds a single record, id 1, of 512 bytes. Reading an empty store only zeroes
        // saveBuf[8], and writing to one creates the record. Any exception ends the call without
        // being rethrown.
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("/Assassin_creed3.sav", true)).getNumRecords() <= 0) {
                if (!write) {
                    saveBuf[8] = 0;
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveBuf, 0, 512);
            } else if (write) {
                store.setRecord(1, saveBuf, 0, 512);
            } else {
                store.getRecord(1, saveBuf, 0);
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
    private static void clearScores() {
        for (int level = 0; level < 7; level++) {
            for (int slot = 0; slot < 3; slot++) {
                writeShort(saveBuf, 51 + slot * 14 + level * 2, (short) 0);
            }
        }
        syncSaveRecord(true);
    }

    // Maps a key code to its input bit mask.
    private static int getKeyFlag(int code) {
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
     * The order matters: keysTapped is compared with curSlot before being overwritten.
     * keyRepeatCount is 1 on the frame keysDown was non-zero, and repeatCount is 0 on the first
     * frame of a changed non-zero tap.
     */
    private static void advancePressedSlots() {

        /**
         * Remember the last non-zero keysDown and count frames since then
         */
        if (keysDown != 0) {
            lastKeysDown = keysDown;
            keyRepeatCount = 0;
        }
        ++keyRepeatCount;

        /**
         * If a different key is held, reset the repeat counter
         */
        if (keysTapped != curSlot) {
            repeatCount = -1;
        }

        /**
         * Track repeats
         */
        if (keysTapped != 0) {
            ++repeatCount;
        }

        /**
         * Shift this frame's input into the current slots
         */
        keysTapped = curSlot;
        keysDown = keysPressedEdge;
        keysReleased = keysUp;

        /**
         * Clear new slots (ready for next frame's input)
         */
        keysPressedEdge = 0;
        keysUp = 0;
    }
}
