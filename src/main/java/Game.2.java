/*
 * A single Canvas keeps the whole game's state in static fields and drives both the camera and
 * several menu screens. Each frame, updateCamera works out a target view from the followed actor,
 * an optional anchor actor, focus actors and one-shot overrides. It then eases the real camera
 * toward that target through clampStep, clamps it to the map and any limits, and writes the view
 * rectangle to rowOffsets. setEnemyUnit walls off an anchor region by writing tile 20 and saving
 * each old tile on the mapCells stack, and clearAnchor restores them through restoreTiles. The
 * screen methods draw their pages and react to key masks or popup answers by changing screenState,
 * menuSelection, confirmId and save bytes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method is static, so all instances and the Runnable share one set of camera,
 * menu and save state.
 */
final class Game extends Canvas implements Tables, Runnable {
    static Sprite font;
    public static Sprite[] sprites;
    private static Image backImage;
    private static Graphics screenGraphics;
    public static int screenState;
    public static int screenId1;
    public static int frameCount2;
    public static boolean paused;
    public static boolean dirty;
    /**
     * Actual camera top-left in world units; it moves toward cameraX2/cameraY2 by at most one step
     * per updateCamera call.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Target camera position; when no rule sets it during a frame, it keeps the previous frame's
     * value.
     */
    public static int cameraX2;
    public static int cameraY2;
    /**
     * Last horizontal step, which is half the remaining distance capped by cursorX3; it is 0 while
     * the camera is held still.
     */
    public static int cameraStepX;
    public static int cameraStepY;
    /**
     * One-shot X target: a nonzero value replaces the computed target once and is then cleared, so
     * 0 means no override.
     */
    public static int aiSlot;
    /**
     * One-shot Y target with the same use-once rule as aiSlot.
     */
    public static int pendingY;
    /**
     * Optional left limit for cameraX, used only when positive, when no script is active and when
     * screenState is not 21.
     */
    public static int minX;
    /**
     * Optional right edge; when positive, cameraX is held at or below this value minus 480.
     */
    public static int mapWidth3;
    /**
     * Optional top limit for cameraY, used only when positive.
     */
    public static int bufferedLevel;
    /**
     * Optional bottom edge; when positive, cameraY is held at or below this value minus 256.
     */
    public static int mapOffsetX;
    /**
     * Horizontal step cap. It rises by 1 per frame up to 37 while the player's fixedX keeps
     * changing, drops to 18 when fixedX stays the same, and is 37 during fastScroll.
     */
    public static int cursorX3;
    /**
     * playerUnit.fixedX from the previous frame, used to tell whether it changed.
     */
    public static int cursorX2;
    /**
     * While true, updateCamera skips targeting and easing and only applies the clamps.
     */
    public static boolean cameraFrozen;
    /**
     * Output view rectangle as left, top, right, bottom, with a 480 by 256 extent.
     */
    public static int[] rowOffsets;
    /**
     * Bit mask tested against updateCamera's flags; a match snaps the camera to its target and
     * clears the limits.
     */
    public static int anchorY;
    /**
     * Bit mask that, when present in the flags, keeps horizontal easing active even while the
     * player stands still.
     */
    public static int scrollMask;
    public static boolean fastScroll;
    /**
     * Actor the camera follows.
     */
    public static Actor playerUnit;
    /**
     * Anchor actor; its mode chooses how the camera is tied to it: 0 is a fixed offset, 1 is a
     * bounding region, 2 is a per-axis offset.
     */
    public static Actor enemyUnit;
    /**
     * Stack of saved tiles stored as pairs of old value and index; menuType is its top index.
     */
    static int[] mapCells;
    /**
     * Top index of the mapCells stack. It is pre-incremented, so slot 0 is never written and 0
     * means empty.
     */
    static int menuType;
    public static boolean busy;
    private static Sprite splashSprite;
    public static boolean needsRedraw;
    static long startTime;
    private static Sprite titleSprite;
    private static Sprite menuSprite;
    public static short[] assignedSlots;
    public static int level;
    public static int slotIndex;
    public static boolean critHit;
    private static byte animFlags;
    public static int assignedCount;
    public static short energy;
    public static int miscCounter;
    public static int difficulty;
    /**
     * Three counters that are mirrored to save bytes 15, 16 and 17.
     */
    public static int[] choiceCounts;
    public static final int[] fixedValues;
    public static int hudAlpha;
    public static int currentMenu;
    public static int menuSelection;
    /**
     * Item ids per menu; menu 5 holds the confirmation dialog's choices.
     */
    private static int[][] menuItems;
    /**
     * Selects the question and action of the confirmation dialog; it is set to -1 once an answer
     * has been handled.
     */
    public static int confirmId;
    public static boolean stateFlag;
    public static int entryFrame;
    public static int entryDuration;
    public static byte healthCap;
    public static byte agility;
    public static byte colorCode;
    public static byte keyFlags;
    public static int coins;
    public static int secondaryCount;
    public static Actor currentActor;
    public static Actor partner;
    /**
     * Row stride of tileMap, used to turn cell x and y into an index.
     */
    private static int cellCount;
    /**
     * World size used for the final camera clamp, together with mapHeight2.
     */
    public static int mapWidth;
    private static int mapHeight2;
    private static byte[] tileMap;
    public static int scrollOffset;
    /**
     * Save image; fields live at fixed byte offsets written with writeByte and writeShort.
     */
    static byte[] saveData;
    /**
     * During a progress reset, only bit 16 of this value is kept.
     */
    public static int flagsB;
    public static Popup popup;
    public static boolean inputReady;
    public static boolean introDone;
    public static boolean endingDone;
    public static boolean musicOn2;
    public static Graphics activeGraphics = null;
    static MIDlet midlet;

    /**
     * The steps run in order: an optional snap reset, the X and Y targets, the region clamp,
     * choosing the step cap, then either snapping or easing. After that come the map clamp, the
     * optional limits, and finally publishing to rowOffsets. When anchorY matches flags, the state
     * is re-read from currentActor and every override is dropped.
     */
    public static void updateCamera(int flags) {
        // On a snap, the camera follows currentActor from scratch, so the anchor, focus and
        // one-shot targets are cleared before any target is computed.
        if ((flags & anchorY) != 0) {
            currentActor.updateBounds();
            playerUnit = currentActor;
            Actor.focusActor = null;
            enemyUnit = null;
            pendingY = 0;
            aiSlot = 0;
        }

        if (!cameraFrozen) {
            boolean followFlag;
            if (playerUnit.kind == 4 && playerUnit.action == 6) {
                // Subtracting 240, half the 480 view width, centers the player horizontally;
                // followFlag keeps the camera moving toward it.
                cameraX2 = playerUnit.posX - 240;
                followFlag = true;
            } else {
                int stdX = 0;
                int stdY = 0;
                // For these actions of the controlled actor, horizontal easing continues even when
                // velX is 0, so the camera finishes centering.
                followFlag = playerUnit == currentActor && (playerUnit.action == 98 || playerUnit.action == 95 || playerUnit.action == 97 || playerUnit.action == 51 || playerUnit.action == 52 || playerUnit.action == 79
                        || playerUnit.action == 103 || playerUnit.action == 106 || playerUnit.action == 107 || playerUnit.action == 127 || playerUnit.action == 126 || playerUnit.action == 66
                        || playerUnit.action == 67 || playerUnit.action == 68 || playerUnit.action == 82 || playerUnit.action == 62 || playerUnit.action == 65
                        || (playerUnit.action == 43 || playerUnit.action == 44 || playerUnit.action == 46) && playerUnit.partner != null && playerUnit.partner.kind == 17);
                if (enemyUnit != null && enemyUnit.hitBox != null) {
                    switch (enemyUnit.mode) {
                        case 0:
                            // Mode 0 offsets the camera from the player by the anchor's hitBox
                            // extent on both axes; for example, hitBox[2] 340 with posX 100 gives
                            // cameraX2 = player posX - 240.
                            cameraX2 = playerUnit.posX - (enemyUnit.hitBox[2] - enemyUnit.posX);
                            cameraY2 = playerUnit.posY - (enemyUnit.hitBox[3] - enemyUnit.posY);
                            followFlag = true;
                            stdY = 1;
                            stdX = 1;
                            break;

                        case 2:
                            // Mode 2 handles each axis separately. A size of 1 holds that axis at
                            // its current target without moving it, a larger size offsets by that
                            // size, and 0 or less leaves the axis to the normal rules.
                            int szX = enemyUnit.hitBox[2] - enemyUnit.posX;
                            int szY = enemyUnit.hitBox[3] - enemyUnit.posY;
                            if (szX == 1) {
                                stdX = 1;
                            } else if (szX > 1) {
                                cameraX2 = playerUnit.posX - szX;
                                stdX = 1;
                            }
                            if (szY == 1) {
                                stdY = 1;
                            } else if (szY > 1) {
                                cameraY2 = playerUnit.posY - szY;
                                stdY = 1;
                            }
                            break;

                        default:
                            break;
                    }
                }

                // stdX or stdY set to 1 means an anchor mode already chose that axis, so the
                // default rules below are skipped.
                if (aiSlot != 0) {
                    cameraX2 = aiSlot;
                    aiSlot = 0;
                } else if (stdX == 0) {
                    // The priority is: midpoint with a focus actor in range (within 240, or 480
                    // for the boss), then centering for the listed actions, then a lead in the
                    // facing direction. For example, posX 1000 facing left gives 640, which puts
                    // the player 360 into the view with more room ahead on the left; facing right
                    // gives 880.
                    cameraX2 = Actor.focusActor != null && (Math.abs(Actor.focusActor.posX - playerUnit.posX) < 240 || Actor.focusActor == Actor.bossActor && Math.abs(Actor.focusActor.posX - playerUnit.posX) < 480)
                            ? (Actor.focusActor.posX + playerUnit.posX) / 2 - 240
                            : playerUnit == currentActor && (playerUnit.action == 51 || playerUnit.action == 52 || playerUnit.action == 79 || playerUnit.action == 127 || playerUnit.action == 126
                            || playerUnit.action == 103 || playerUnit.action == 106 || playerUnit.action == 107 || playerUnit.action == 66 || playerUnit.action == 67 || playerUnit.action == 68
                            || playerUnit.action == 36 || playerUnit.action == 82 || playerUnit.action == 95 || playerUnit.action == 62
                            || (playerUnit.action == 43 || playerUnit.action == 44 || playerUnit.action == 46) && playerUnit.partner != null && playerUnit.partner.kind == 17) ? playerUnit.posX - 240
                            : playerUnit.facingLeft ? playerUnit.posX - 360 : playerUnit.posX - 120;
                }

                if (pendingY != 0) {
                    cameraY2 = pendingY;
                    pendingY = 0;
                } else if (stdY == 0) {
                    // These offsets apply only when unarmed and not snapping; an action with no
                    // match leaves cameraY2 unchanged. Armed or snapping always uses posY - 170.
                    if (!Actor.armed && (flags & anchorY) == 0) {
                        if (playerUnit.action == 210 || playerUnit.action == 209) {
                            cameraY2 = playerUnit.posY + 128;
                        } else if (playerUnit.action == 33 || playerUnit.action == 34) {
                            cameraY2 = playerUnit.posY - 128;
                        } else if (playerUnit.action == 103 || playerUnit.action == 106 || playerUnit.action == 107 || playerUnit.action == 49 || playerUnit.action == 50
                                || playerUnit.action == 51 || playerUnit.action == 52 || playerUnit.action == 53 || playerUnit.action == 79 || playerUnit.action == 80
                                || playerUnit.action == 95 || playerUnit.action == 62 || playerUnit.action == 43 && playerUnit.partner != null && playerUnit.partner.kind == 17
                                || Actor.firstSprite != null && Actor.firstSprite.kind == 4 && Actor.firstSprite.action == 58) {
                            cameraY2 = playerUnit.posY - 128;
                        } else if (playerUnit.action == 56 || playerUnit.action == 58 || playerUnit.action == 57) {
                            cameraY2 = playerUnit.posY - 170;
                        } else if (playerUnit.action == 208) {
                            cameraY2 = playerUnit.posY - 192;
                        }
                    } else {
                        cameraY2 = playerUnit.posY - 170;
                    }
                    // Keeps attackBounds at least 60 inside the 256-high view. For example,
                    // cameraY2 500 with attackBounds[1] 530 (below 560) moves cameraY2 to 470.
                    if (playerUnit.attackBounds[1] < cameraY2 + 0x3C) {
                        cameraY2 = playerUnit.attackBounds[1] - 60;
                    } else if (playerUnit.attackBounds[3] > cameraY2 + 256 - 60) {
                        cameraY2 = playerUnit.attackBounds[3] + 60 - 256;
                    }
                }
                // keep the camera inside the region's bounds
                if (enemyUnit != null && enemyUnit.bounds != null && enemyUnit.mode == 1) {
                    int left = enemyUnit.bounds[0];
                    int top = enemyUnit.bounds[1];
                    int right = enemyUnit.bounds[2];
                    int bottom = enemyUnit.bounds[3];
                    if (cameraX2 < left) {
                        cameraX2 = left;
                    } else if (cameraX2 + 480 > right) {
                        cameraX2 = right - 480;
                    }
                    if (cameraY2 < top) {
                        cameraY2 = top;
                    } else if (cameraY2 + 256 > bottom) {
                        cameraY2 = bottom - 256;
                    }
                }

                if (fastScroll && cursorX2 != playerUnit.fixedX && playerUnit.fixedX < cameraX && playerUnit.fixedX > cameraX + 480) {
                    fastScroll = false;
                }

                // Picks the cap passed to clampStep for X; the Y cap is always 37.
                if (fastScroll) {
                    cursorX3 = 37;
                } else if (cursorX2 != playerUnit.fixedX) {
                    if (cursorX3 < 37) {
                        ++cursorX3;
                    }
                } else {
                    cursorX3 = 18;
                }
                cursorX2 = playerUnit.fixedX;
            }

            if ((flags & anchorY) != 0) {
                // A snap jumps straight to the target and clears all four optional limits, so they
                // must be set again after any snap.
                cameraX = cameraX2;
                cameraY = cameraY2;
                cameraStepX = 0;
                cameraStepY = 0;
                mapOffsetX = 0;
                mapWidth3 = 0;
                bufferedLevel = 0;
                minX = 0;
            } else {
                // The camera holds still horizontally unless the player moves, scrollMask is set,
                // a focus actor exists, followFlag is set or fastScroll is on; vertical easing
                // runs in every case.
                if (playerUnit.velX == 0 && (flags & scrollMask) == 0 && Actor.focusActor == null && !followFlag && !fastScroll) {
                    cameraStepX = 0;
                } else {
                    cameraStepX = clampStep(cameraX2 - cameraX, cursorX3);
                }
                cameraStepY = clampStep(cameraY2 - cameraY, 37);
                cameraX += cameraStepX;
                cameraY += cameraStepY;
            }
        }

        // With both flags set, the camera centers on the player exactly, ignoring easing and the
        // frozen state.
        if (Actor.paused && Actor.debugFlagA) {
            cameraX = playerUnit.posX - 240;
            cameraY = playerUnit.posY - 128;
        }

        // The map clamp runs even when frozen, so the camera never shows beyond the map when the
        // map is at least 480 by 256.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth - 480) {
            cameraX = mapWidth - 480;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight2 - 256) {
            cameraY = mapHeight2 - 256;
        }

        // The optional limits apply only outside scripts and outside screen 21, and each limit is
        // ignored while it is 0.
        if (!hasActiveScript() && screenState != 21) {
            if (minX > 0 && cameraX < minX) {
                cameraX = minX;
            } else if (mapWidth3 > 0 && cameraX > mapWidth3 - 480) {
                cameraX = mapWidth3 - 480;
            }

            if (bufferedLevel > 0 && cameraY < bufferedLevel) {
                cameraY = bufferedLevel;
            } else if (mapOffsetX > 0 && cameraY > mapOffsetX - 256) {
                cameraY = mapOffsetX - 256;
            }
        }

        // rowOffsets is written every call, including frozen frames, so readers always see the
        // clamped view.
        rowOffsets[0] = cameraX;
        rowOffsets[1] = cameraY;
        rowOffsets[2] = cameraX + 480;
        rowOffsets[3] = cameraY + 256;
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
    public static void setEnemyUnit(Actor unit) {
        enemyUnit = unit;
        if (enemyUnit.mode == 1) {
            // Dividing by 30 turns world bounds into cell coordinates; for example, bounds[0] 300
            // gives column 10, so walls go at columns 9 and 10.
            int left = enemyUnit.bounds[0] / 30;
            int top = enemyUnit.bounds[1] / 30;
            int right = enemyUnit.bounds[2] / 30;
            int bottom = enemyUnit.bounds[3] / 30;
            // The side walls are skipped when either horizontal bound maps to cell 0, and the top
            // and bottom walls when either vertical bound does.
            if (left != 0 && right != 0) {
                for (int y = top; y < bottom; ++y) {
                    setTile2(left, y, 20);
                    setTile2(left - 1, y, 20);
                    setTile2(right, y, 20);
                    setTile2(right + 1, y, 20);
                }
            }

            if (top != 0 && bottom != 0) {
                for (int x = left; x < right; ++x) {
                    setTile2(x, top, 20);
                    setTile2(x, top - 1, 20);
                    setTile2(x, bottom, 20);
                    setTile2(x, bottom + 1, 20);
                }
            }
        }
    }

    /**
     * enemyUnit must be non-null. Tiles are restored only for mode 1, matching the only mode in
     * which setEnemyUnit wrote them.
     */
    public static void clearAnchor() {
        if (enemyUnit.mode == 1) {
            restoreTiles();
        }

        enemyUnit = null;
    }

    // sets a tile and pushes its old value and index so it can be restored
    private static void setTile2(int x, int y, int tile) {
        // Row-major index; an index at or past the end is skipped and nothing is pushed for it.
        int index = x + y * cellCount;
        if (index >= tileMap.length) {
            return;
        }
        // The old value is pushed before the index, so restoreTiles pops the index first.
        mapCells[++menuType] = tileMap[index];
        mapCells[++menuType] = index;
        tileMap[index] = (byte) tile;
    }

    /**
     * Pops pairs in reverse order, so a cell written twice ends with its oldest value; menuType is
     * left at 0.
     */
    private static void restoreTiles() {
        while (menuType > 0) {
            int index = mapCells[menuType--];
            tileMap[index] = (byte) mapCells[menuType--];
        }
    }

    /**
     * Runs the confirmation dialog. It redraws when asked to, then acts on a popup answer or the
     * back key mask.
     */
    private static void handleInput() {
        if (isKeyDown(16388) || isKeyDown(33024)) {
            needsRedraw = true;
        }

        // The message is chosen by screenState first, then by confirmId; with no match an empty
        // string is drawn.
        if (needsRedraw) {
            drawBackground(1);
            moveCursor(menuItems[5].length);
            drawMenuFrame(5, 240, 180);
            screenGraphics.setClip(0, 0, 320, 480);
            String msg = "";
            if (screenState == 4) {
                msg = getPageString(0, 114);
            } else if (screenState == 15) {
                msg = getPageString(0, 102);
            } else if (confirmId == 8) {
                msg = getPageString(0, 14);
            } else if (confirmId == 12) {
                msg = getPageString(0, 27);
            } else if (confirmId == 0) {
                msg = getPageString(0, 98);
            } else if (confirmId == 84) {
                msg = getPageString(0, 73);
            }

            // The font mode is saved and restored so that the dialog's mode 1 does not leak into
            // later drawing.
            int stackDepth = font.mode;
            font.mode = 1;
            font.drawCentered(screenGraphics, msg, 240, 129, 3);
            font.mode = stackDepth;
            needsRedraw = false;
        }

        // Acts only once the popup holds an answer and input is ready. Choice 0 runs the action
        // for confirmId; any other choice backs out.
        if (popup.state != -1 && inputReady) {
            needsRedraw = true;
            menuSelection = Popup.choice;
            if (menuSelection == 0) {
                clearKeyState();
                // confirmId 8 writes the save with screenState 11 and then calls
                // sleepAndCloseStore.
                if (confirmId == 8) {
                    busy = false;
                    menuSelection = 0;
                    screenState = 11;
                    syncSaveFile(true);
                    sleepAndCloseStore();
                } else if (confirmId != 11) {
                    if (confirmId == 12) {
                        busy = false;
                        menuSelection = 0;
                        enterStage(false);
                    } else if (confirmId == 0) {
                        busy = false;
                        menuSelection = 0;
                        scrollOffset = 0;
                        requestScreen(10);
                        setScreen(35);
                        frameCount2 = 0;
                    } else if (confirmId == 84) {
                        if ((flagsB & 16) != 0) {
                            flagsB = 16;
                        } else {
                            flagsB = 0;
                        }

                        difficulty = 0;
                        hudAlpha = 0;
                        writeByte(saveData, 8, hudAlpha);
                        choiceCounts[0] = 0;
                        choiceCounts[1] = 0;
                        choiceCounts[2] = 0;
                        writeByte(saveData, 15, choiceCounts[0]);
                        writeByte(saveData, 16, choiceCounts[1]);
                        writeByte(saveData, 17, choiceCounts[2]);
                        writeByte(saveData, 9, 0);
                        healthCap = 60;
                        colorCode = healthCap;
                        keyFlags = 44;
                        agility = keyFlags;
                        coins = 0;
                        writeShort(saveData, 33, (short) coins);
                        writeShort(saveData, 49, (short) coins);
                        writeShort(saveData, 31, (short) agility);
                        writeShort(saveData, 45, (short) healthCap);
                        syncSaveFile(true);
                        resetSaveData();
                        initGuildData();
                        needsRedraw = true;
                        busy = false;
                        menuSelection = 0;
                        clearKeyState();
                        requestScreen(10);
                        setScreen(302);
                    } else if (screenState != 4) {
                        if (screenState == 15) {
                            busy = false;
                            clearKeyState();
                            setScreen(4);
                        }
                    } else {
                        requestScreen(10);
                        busy = false;
                        // The chance is 100 times sumAssignedRank divided by (5 times layout entry
                        // 0 plus entry 3), plus twice assignedCount. For example, rank sum 6 with
                        // entries 2 and 4 gives 42, and 3 assigned adds 6, so a roll below 48 sets
                        // critHit.
                        if (randomInt(0, 100) < 100 * sumAssignedRank() / (5 * Tables.LEVEL_LAYOUTS[level][slotIndex * 4] + Tables.LEVEL_LAYOUTS[level][slotIndex * 4 + 3]) + assignedCount * 2) {
                            critHit = true;
                        } else {
                            critHit = false;
                        }

                        // The slot's layout entry 1 acts directly as the percent chance for
                        // animFlags 17.
                        if (randomInt(0, 100) < Tables.LEVEL_LAYOUTS[level][slotIndex * 4 + 1]) {
                            animFlags = 17;
                        } else {
                            animFlags = 0;
                        }

                        energy = 7;
                        // Coins are reduced by assignedCount and saved at offset 33.
                        coins -= assignedCount;
                        writeShort(saveData, 33, (short) coins);
                        clearKeyState();
                    }
                }
            } else {
                busy = false;
                // Backing out leaves menuSelection 1 on screen 14 and 0 elsewhere; the later
                // checks may override this.
                menuSelection = screenState == 14 ? 1 : 0;
                requestScreen(8);
                if (screenState == 4) {
                    energy = 4;
                    assignedCount = 0;
                } else if (screenState == 15) {
                    setScreen(9);
                } else if (screenId1 == 15) {
                    setScreen(15);
                }

                // On screen 14 the selection is 1 only when the URL-SUPPORT property exists and is
                // not "0".
                if (screenState == 14) {
                    String url2;
                    if ((url2 = midlet.getAppProperty("URL-SUPPORT")) != null && !url2.equals("0")) {
                        menuSelection = 1;
                    } else {
                        menuSelection = 0;
                    }
                }

                // For menus 0, 3, 6 and 7 the selection starts at 2 when the first item id is 101,
                // otherwise at 1.
                if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                    if (menuItems[currentMenu][0] == 101) {
                        menuSelection = 2;
                    } else {
                        menuSelection = 1;
                    }
                }

                clearKeyState();
            }

            // Clearing confirmId means the same answer is never handled twice.
            confirmId = -1;
        }

        // This key mask backs out like a decline, but never switches to screen 9 or 15.
        if (isKeyDown(262144)) {
            requestScreen(8);
            needsRedraw = true;
            confirmId = -1;
            busy = false;
            menuSelection = 0;
            if (screenState == 4) {
                energy = 4;
                assignedCount = 0;
            }

            if (screenState == 14) {
                String url3;
                if ((url3 = midlet.getAppProperty("URL-SUPPORT")) != null && !url3.equals("0")) {
                    menuSelection = 1;
                } else {
                    menuSelection = 0;
                }
            }

            if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                if (menuItems[currentMenu][0] == 101) {
                    menuSelection = 2;
                } else {
                    menuSelection = 1;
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
        menuSelection = 0;
        if (dirty) {
            // Backdating startTime by 2000 ms leaves roughly one second of the 3000 ms wait.
            startTime = System.currentTimeMillis() - 2000L;
            setScreen(1);
        }

        screenGraphics.setColor(0);
        fillMirroredRect(screenGraphics, 0, 0, 480, 320);
        splashSprite.drawFrame(screenGraphics, 0, 240, 170, 0, 0, 0);
        activeGraphics = screenGraphics;
        if (frameCount2 == 1) {
            sprites = new Sprite[33];
            loadMenu();
        } else if (frameCount2 == 2) {
            loadPageData(0);
        } else if (frameCount2 != 3 && frameCount2 >= 4 && !dirty && System.currentTimeMillis() - startTime > 3000L) {
            setScreen(26);
        }

        System.gc();
    }

    /**
     * Three timed pages. Frames 1 to 15 show the splash and string 62, frames 16 to 23 show string
     * 64, and frames 24 to 31 show string 65; after that it sets the intro flags and goes to
     * screen 32 with the frame reset to 0.
     */
    private static void drawPhase() {
        screenGraphics.setClip(0, 0, 320, 480);
        screenGraphics.setColor(0);
        font.setMode(3);
        // Each page clears the screen and restarts the 3000 ms timer on its first frame.
        if (frameCount2 == 1 || frameCount2 == 16 || frameCount2 == 24) {
            screenGraphics.setColor(0);
            fillMirroredRect(screenGraphics, 0, 0, 480, 320);
            startTime = System.currentTimeMillis();
        }

        if (dirty) {
            needsRedraw = true;
        }

        if (frameCount2 < 16) {
            if (frameCount2 == 1) {
                try {
                    // The splash is loaded only when absent, and load errors are ignored.
                    if (splashSprite == null) {
                        loadResource("/5");
                        splashSprite = loadSprite(30);
                        splashSprite.setBounds(0, 0, -1, -1);
                        splashSprite.setImage((Image) null, 0, 0);
                        releaseData();
                    }
                } catch (Exception ex) {
                    ex.toString();
                }

                splashSprite.drawFrame(screenGraphics, 1, 240, 150, 0, 0, 0);
                font.drawCentered(screenGraphics, getPageString(0, 62), 240, 263, 3);
                resetStore();
            }

            // Frame 2 loads sprites 26 and 32 and builds the sprite set; sprite 32 is kept when
            // already loaded.
            if (frameCount2 == 2) {
                try {
                    loadResourceSafe(10);
                    loadResource("/6");
                    sprites[26] = loadSprite(26);
                    sprites[26].markDirty(3);
                    releaseData();
                    loadResource("/5");
                    if (sprites[32] == null) {
                        sprites[32] = loadSprite(32);
                        sprites[32].setBounds(0, 0, -1, -1);
                        sprites[32].setEnabled(true);
                    }

                    releaseData();
                    Sprite.setFlags(3, 10);
                    createSprites();
                } catch (Exception ex) {
                    ex.toString();
                }
            }

            // Stepping frameCount2 back holds the page on its last frame number until 3000 ms have
            // passed since the page began; the same rule applies at frames 23 and 31.
            if (frameCount2 == 15 && System.currentTimeMillis() - startTime < 3000L) {
                --frameCount2;
                return;
            }
        } else if (frameCount2 < 24) {
            font.drawCentered(screenGraphics, getPageString(0, 64), 240, 160, 3);
            // The splash reference is dropped after the first page, so a later run of frame 1
            // loads it again.
            splashSprite = null;
            if (frameCount2 == 23 && System.currentTimeMillis() - startTime < 3000L) {
                --frameCount2;
                return;
            }
        } else if (frameCount2 < 32) {
            font.drawCentered(screenGraphics, getPageString(0, 65), 240, 160, 3);
            if (frameCount2 == 31 && System.currentTimeMillis() - startTime < 3000L) {
                --frameCount2;
                return;
            }
        } else {
            splashSprite = null;
            introDone = true;
            endingDone = true;
            musicOn2 = true;
            setScreen(32);
            frameCount2 = 0;
        }
    }

    /**
     * Loads sprite 1 from resource "/4" as menuSprite; on any error menuSprite keeps its previous
     * value.
     */
    private static void loadLogo() {
        try {
            loadResource("/4");
            menuSprite = loadSprite(1);
            menuSprite.setBounds(0, 0, -1, -1);
            menuSprite.setImage((Image) null, 0, 0);
            releaseData();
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
                loadResource("/4");
                titleSprite = loadSprite(2);
                releaseData();
            }
        } catch (Exception ex) {
            ex.toString();
        }

        titleSprite.drawFrame(screenGraphics, 0, 240, 177, 0, 0, 0);
        font.setMode(3);
        font.drawAligned(screenGraphics, getPageString(0, 57), 240, 312, 33);
        // blinking prompt
        if (frameCount2 % 10 > 5) {
            // Shown when the remainder is 6 to 9, which is 4 frames out of every 10.
            font.drawAligned(screenGraphics, getPageString(0, 9), 240, 200, 17);
        }

        // Leaving the title drops backImage and opens screen 2 with the same default-selection
        // rule used in handleInput.
        if (isKeyDown(65568)) {
            requestScreen(10);
            if (backImage != null) {
                backImage = null;
            }

            setScreen(2);
            if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                if (menuItems[currentMenu][0] == 101) {
                    menuSelection = 2;
                } else {
                    menuSelection = 1;
                }
            }
        }
    }

    /**
     * Handles the message screens 30, 301 and 302. String 73 is the default, 99 is used for 301
     * and 100 for 302; screen 30 also draws the confirmation dialog.
     */
    private static void updateSceneInput() {
        int strId;
        if (isKeyDown(16388) || isKeyDown(33024)) {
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

            font.setMode(3);
            font.drawCentered(screenGraphics, getPageString(0, strId), 240, 160, 3);
            if (screenState == 30) {
                busy = true;
                drawBackground(1);
                moveCursor(menuItems[5].length);
                drawMenuFrame(5, 240, 180);
                font.setMode(3);
                font.drawCentered(screenGraphics, getPageString(0, strId), 240, 129, 3);
            } else if (screenState == 302) {
                getPageString(0, 15);
            } else {
                getPageString(0, 18);
            }

            needsRedraw = false;
        }

        // Back: 301 returns to menu 8 and 302 rebuilds menu 8; any other screen goes to menu 9 and
        // clears busy.
        if (isKeyDown(262144)) {
            if (screenState == 301) {
                setScreen(2);
                currentMenu = 8;
                clearKeyState();
                requestScreen(8);
            } else if (screenState != 302) {
                setScreen(2);
                menuSelection = 0;
                currentMenu = 9;
                requestScreen(8);
                busy = false;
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
                requestScreen(10);
            }
        } else if (isKeyDown(131072) && screenState == 302) {
            setScreen(2);
            currentMenu = 8;
            if ((readByte(saveData, 15) & 128) == 0) {
                removeMenuItem(103, 8);
            } else {
                insertMenuItem(103, 8, 2);
            }

            clearKeyState();
            requestScreen(10);
        } else if (isKeyDown(196640) && screenState == 30) {
            if (menuSelection == 0) {
                requestScreen(10);
                setScreen(2);
                busy = false;
                if ((flagsB & 16) != 0) {
                    flagsB = 16;
                } else {
                    flagsB = 0;
                }

                difficulty = 0;
                choiceCounts[0] = 0;
                choiceCounts[1] = 0;
                choiceCounts[2] = 0;
                writeByte(saveData, 15, 0);
                if ((readByte(saveData, 16) & 128) == 128) {
                    writeByte(saveData, 16, 128);
                } else {
                    writeByte(saveData, 16, 0);
                }

                writeByte(saveData, 17, 0);
                syncSaveFile(true);
                setScreen(9);
                menuSelection = 1;
                currentMenu = 1;
                hudAlpha = readByte(saveData, 8);
            } else {
                requestScreen(8);
                // Any other selection returns to menu 2. Screens 301 and 302 go to menu 8 without
                // clearing busy.
                if (screenState != 301 && screenState != 302) {
                    busy = false;
                    setScreen(2);
                    if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
                        if (menuItems[currentMenu][0] == 101) {
                            menuSelection = 2;
                        } else {
                            menuSelection = 1;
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
     * Starts the stage with entryFrame at 0 and entryDuration at 210, passing true to enterStage
     * where handleInput passes false.
     */
    private static void resetView() {
        entryDuration = 210;
        entryFrame = 0;
        busy = false;
        enterStage(true);
    }
}
