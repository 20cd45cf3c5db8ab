/*
 * Runs a mission-planning screen as a set of sub-states kept in menuState. The player reads a
 * region's text, picks one of eight missions, fills five slots from a roster of five assassins and
 * spends bonus points. A progress bar then resolves the mission: it spends the assigned assassins,
 * adds experience on success and writes the results into saveData. render is called once per
 * frame; it draws the current sub-state only when needsRedraw is set and then always calls
 * handleInput2, which changes menuState, the cursors and needsRedraw. startNewGame must run first,
 * because it allocates the rank and slot arrays that every other method reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static, so the menu state exists once and is shared by all methods without
 * an instance.
 */
final class Game extends Canvas implements Tables, Runnable {
    static SpriteSheet font;
    public static SpriteSheet[] sprites;
    private static Graphics graphics;
    public static int screen;
    public static int previousScreen;
    public static int loadProgress;
    public static boolean isActive;
    public static int counter;
    public static int tick;
    public static int delay;
    public static int index;
    public static int offset;
    public static int step;
    public static int limit;
    public static int count;
    public static int total;
    public static int posX;
    public static boolean visible;
    public static int[] values;
    public static int posY;
    public static int width;
    public static int height;
    public static boolean ready;
    public static Entity firstEntity;
    public static Entity secondEntity;
    static int[] table;
    public static boolean startPending;
    public static boolean needsRedraw;
    /**
     * Rank per roster entry: 0 means no experience and not unlocked, 1 to 5 come from THRESHOLDS,
     * and a negative value appears only while drawAssignmentScreen is drawing, to mark an entry as
     * placed in a slot.
     */
    private static short[] ranks;
    /**
     * Experience per roster entry; recalculateRanks clamps it to THRESHOLDS[4] and derives ranks
     * from it.
     */
    public static short[] experience;
    /**
     * Five mission slots, each holding a roster index from 0 to 4, or -1 when empty;
     * resetAssignments empties them all.
     */
    public static short[] assignedAssassins;
    /**
     * Percentage through the current rank for each entry, filled by recalculateRanks through
     * getRankProgress.
     */
    private static short[] rankProgress;
    /**
     * A value of 0 means the entry has been spent on a mission; it mirrors saveData bytes 95 to 99
     * and is read from there only once.
     */
    private static byte[] assassinAvailable;
    public static boolean anyAssigned;
    /**
     * Index of the first wrapped line shown in the region text; it moves in pages of four lines.
     */
    private static int scrollLine;
    private static int lineCount;
    public static int region;
    /**
     * Last of the three mission rows shown in the list; with the default of 2, rows 0 to 2 are
     * visible.
     */
    public static int lastVisibleRow;
    /**
     * Mission index from 0 to 7; it selects four entries in LEVEL_LAYOUTS[region], starting at
     * selectedMission * 4.
     */
    public static int selectedMission;
    /**
     * Roster entry under the cursor in state 5, or -1 when no roster cursor is shown.
     */
    public static int rosterCursor;
    public static int slotCursor;
    public static boolean missionSucceeded;
    /**
     * Bit 0x01 enables the reward text on success; when 0x10 is also set, the upgrade is applied
     * and the flags drop back to 1, so it is applied only once.
     */
    private static byte rewardFlags;
    private static int successChance;
    /**
     * Counts 0 to 100 while the bar fills, is 101 on the single frame that settles the mission,
     * and is 102 or more afterwards.
     */
    public static int missionProgress;
    /**
     * Bonus points spent on this attempt; each adds 2 to the success chance and is capped by
     * bonusAvailable.
     */
    public static int bonusUsed;
    private static SpriteSheet uiSprite;
    private static SpriteSheet backgroundSprite;
    public static int rawSuccessChance;
    /**
     * Sub-state: 1 region text, 2 mission list, 4 slot choice, 5 roster choice, 8 bonus choice, 6
     * handed to handleInput, 7 progress and result.
     */
    public static short menuState;
    /**
     * Scroll distance of the selected mission's banner; it is set to 450 whenever the selection
     * moves.
     */
    public static int scrollOffset;
    public static int scrollBaseX;
    /**
     * While true and loadProgress is below 20, render draws only the loading bar.
     */
    public static boolean loading;
    public static int stage;
    public static int transitionMode;
    private static int[][] stageTable;
    public static final int[][] levelTable;
    public static boolean saveRequested;
    public static byte upgradeLevel;
    public static byte upgradeBonus;
    public static byte savedUpgradeLevel;
    public static int bonusAvailable;
    public static Entity activeEntity;
    static byte[] saveData;
    public static byte[] assassinUnlocked;
    public static boolean skipDelay;

    private static void handleInput2() {
        // Any of the handled keys marks the screen dirty, so the next render redraws it even when
        // the key changes nothing.
        if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(8256) || isKeyDown(4112) || isKeyDown(262144) || isKeyDown(65568) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(196640)) {
            needsRedraw = true;
        }
        switch (menuState) {
            case 1:
                if (isKeyDown(16388)) {
                    if (scrollLine - 4 >= 0) {
                        scrollLine -= 4;
                        requestScreen(9);
                        sprites[32].drawFrame(graphics, 5, 240, 156, 0, 0, 0);
                    }
                } else if (isKeyDown(33024) && scrollLine + 4 < lineCount) {
                    scrollLine += 4;
                    requestScreen(9);
                    sprites[32].drawFrame(graphics, 7, 240, 272, 0, 0, 0);
                }
                // Region is kept within 0 to 2, and its text starts again from the top.
                if (isKeyDown(8256)) {
                    if (region < 2) {
                        scrollLine = 0;
                        region++;
                        requestScreen(9);
                        return;
                    }
                } else if (isKeyDown(4112)) {
                    if (region > 0) {
                        scrollLine = 0;
                        region--;
                        requestScreen(9);
                        return;
                    }
                } else if (isKeyDown(262144)) {
                    scrollLine = 0;
                    // Except after screen 15, leaves through screen 2. The 200 ms pause is skipped
                    // when skipDelay is set, and in that case requestScreen(0) runs after the
                    // switch instead.
                    if (previousScreen != 15) {
                        if (!skipDelay) {
                            requestScreen(8);
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e) {}
                        }
                        setScreen(2);
                        if (skipDelay) {
                            requestScreen(0);
                        }
                        // Checked again because setScreen may leave a different screen in place.
                        // Only stages 0, 3, 6 and 7 pick a transitionMode, from the first entry of
                        // their stageTable row.
                        if (screen == 2) {
                            if ((stage == 0 || stage == 3 || stage == 6 || stage == 7)) {
                                if (stageTable[stage][0] == 101) {
                                    transitionMode = 2;
                                } else {
                                    transitionMode = 1;
                                }
                            }
                        }
                        return;
                    }
                    setScreen(9);
                    return;
                } else if (isKeyDown(65568) || isKeyDown(131072)) {
                    requestScreen(10);
                    scrollLine = 0;
                    menuState = 2;
                    return;
                }
                break;
            case 2:
                if (isKeyDown(262144)) {
                    requestScreen(8);
                    // Going back resets the list window to rows 0 to 2 and the selection to the
                    // first mission.
                    lastVisibleRow = 2;
                    selectedMission = 0;
                    menuState = 1;
                    return;
                }
                if (isKeyDown(16388)) {
                    scrollOffset = 450;
                    if (selectedMission > 0) {
                        requestScreen(9);
                        sprites[32].drawFrame(graphics, 5, 240, 159, 0, 0, 0);
                        selectedMission--;
                    }
                    // Shifts the window up once the selection is three rows below its end. For
                    // example, with lastVisibleRow 5 and the selection moving from 3 to 2, the gap
                    // is 3, so rows 2 to 4 become visible.
                    if (lastVisibleRow - selectedMission >= 3) {
                        lastVisibleRow--;
                        return;
                    }
                } else if (isKeyDown(33024)) {
                    if (selectedMission < 7) {
                        sprites[32].drawFrame(graphics, 7, 240, 323, 0, 0, 0);
                        selectedMission++;
                        requestScreen(9);
                        scrollOffset = 450;
                        // From the fourth mission on, every step down also moves the window down,
                        // until row 7 is the last row shown.
                        if (selectedMission >= 3 && lastVisibleRow < 7) {
                            lastVisibleRow++;
                            return;
                        }
                    }
                } else if (isKeyDown(65568) || isKeyDown(262144)) {
                    // Entering slot choice clears every slot, so each mission attempt starts with
                    // no assassins assigned.
                    requestScreen(10);
                    menuState = 4;
                    resetAssignments();
                    return;
                }
                break;
            case 4:
                if (isKeyDown(262144)) {
                    menuState = 2;
                    requestScreen(8);
                    return;
                }
                if (isKeyDown(8256)) {
                    // slotCursor stays within the five slots, 0 to 4.
                    if (slotCursor < 4) {
                        slotCursor++;
                        requestScreen(9);
                        return;
                    }
                } else if (isKeyDown(4112)) {
                    if (slotCursor > 0) {
                        slotCursor--;
                        requestScreen(9);
                        return;
                    }
                } else if (isKeyDown(65568)) {
                    int i;
                    // Finds the first roster entry whose rank is not 0. If every rank is 0, the
                    // roster cannot be opened and the state stays 4.
                    for (i = 0; i < 5 && ranks[i] == 0; i++) {
                    }
                    if (i < 5) {
                        rosterCursor = i;
                        requestScreen(10);
                        menuState = 5;
                        return;
                    }
                } else if (isKeyDown(131072)) {
                    // Moving on to the bonus state needs at least one filled slot; with none, the
                    // key does nothing.
                    anyAssigned = false;
                    for (int i = 0; i < 5; i++) {
                        new StringBuffer().append("s_setAssassin[").append(i).append("] =").append(assignedAssassins[i]).toString();
                        if (assignedAssassins[i] != -1) {
                            anyAssigned = true;
                        }
                    }
                    if (anyAssigned) {
                        requestScreen(10);
                        transitionMode = 1;
                        bonusUsed = 0;
                        menuState = 8;
                        return;
                    } else {
                        return;
                    }
                }
                break;
            case 5:
                if (isKeyDown(262144)) {
                    requestScreen(8);
                    menuState = 4;
                    rosterCursor = -1;
                    return;
                }
                if (isKeyDown(8256)) {
                    int i;
                    // Skips entries with rank 0 to the right; if none are left, the cursor does
                    // not move.
                    for (i = rosterCursor + 1; i < 5 && ranks[i] == 0; i++) {
                    }
                    if (i < 5) {
                        if (i != rosterCursor) {
                            requestScreen(9);
                        }
                        rosterCursor = i;
                        return;
                    }
                } else if (isKeyDown(4112)) {
                    int i;
                    // Same skip, searching to the left.
                    for (i = rosterCursor - 1; i >= 0 && ranks[i] == 0; i--) {
                    }
                    if (i >= 0) {
                        if (i != rosterCursor) {
                            requestScreen(9);
                        }
                        rosterCursor = i;
                        return;
                    }
                } else if (isKeyDown(65568)) {
                    requestScreen(10);
                    // An entry fills the current slot only if no slot already holds it, it is
                    // unlocked (flag 1) and it has not been spent. Otherwise the choice is
                    // dropped, but the screen still returns to slot choice.
                    if (indexOf(assignedAssassins, rosterCursor) == -1 && assassinUnlocked[rosterCursor] == 1 && assassinAvailable[rosterCursor] != 0) {
                        assignedAssassins[slotCursor] = (short) rosterCursor;
                    }
                    menuState = 4;
                    rosterCursor = -1;
                    return;
                } else if (isKeyDown(131072)) {
                    anyAssigned = false;
                    for (int i = 0; i < 5; i++) {
                        new StringBuffer().append("s_setAssassin[").append(i).append("] =").append(assignedAssassins[i]).toString();
                        if (assignedAssassins[i] != -1) {
                            anyAssigned = true;
                        }
                    }
                    if (anyAssigned) {
                        transitionMode = 1;
                        bonusUsed = 0;
                        menuState = 8;
                        return;
                    } else {
                        return;
                    }
                }
                break;
            case 7:
                // Input is ignored until the bar has filled. After that, it clears the mission
                // result state and returns to the region text.
                if (missionProgress >= 100 && (isKeyDown(65568) || isKeyDown(131072) || isKeyDown(262144))) {
                    requestScreen(10);
                    menuState = 1;
                    missionProgress = 0;
                    resetAssignments();
                    bonusUsed = 0;
                    for (int i = 0; i < 5; i++) {
                        assignedAssassins[i] = -1;
                    }
                }
                break;
            case 8:
                // With at least one slot filled, sets startPending and moves to state 6, where
                // render stops drawing and only updateTransition runs.
                if (isKeyDown(131072)) {
                    anyAssigned = false;
                    for (int i = 0; i < 5; i++) {
                        new StringBuffer().append("s_setAssassin[").append(i).append("] =").append(assignedAssassins[i]).toString();
                        if (assignedAssassins[i] != -1) {
                            anyAssigned = true;
                        }
                    }
                    if (anyAssigned) {
                        requestScreen(10);
                        startPending = true;
                        transitionMode = 1;
                        menuState = 6;
                        return;
                    }
                    return;
                } else if (isKeyTapped(8256)) {
                    // Allows another bonus point only while the uncapped chance is still below 100
                    // and points remain. For example, assigned ranks 3 and 2 give a sum of 4 + 3 =
                    // 7; with layout entries 2 and 4 the divisor is 14, so 700 / 14 = 50, and 3
                    // points used gives 56.
                    if (100 * sumAssignedRank() / (5 * Tables.LEVEL_LAYOUTS[region][selectedMission * 4] + Tables.LEVEL_LAYOUTS[region][selectedMission * 4 + 3]) + bonusUsed * 2 < 100 && bonusUsed < bonusAvailable) {
                        requestScreen(9);
                        bonusUsed++;
                    }
                    needsRedraw = true;
                    return;
                } else if (isKeyTapped(4112)) {
                    // Bonus points never go below zero.
                    if (bonusUsed > 0) {
                        requestScreen(9);
                        bonusUsed--;
                    }
                    needsRedraw = true;
                    return;
                } else if (isKeyDown(262144)) {
                    // Leaving the bonus state also refunds every bonus point spent.
                    requestScreen(8);
                    menuState = 4;
                    rosterCursor = -1;
                    bonusUsed = 0;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private static void updateTransition() {
        if (startPending) {
            handleInput();
        }
    }

    /**
     * Returns how far, in percent, an entry is through its current rank, using the gap between the
     * current and next THRESHOLDS. Rank 5 always gives 100 and rank 0 gives 0.
     */
    private static int getRankProgress(int index) {
        if (ranks[index] == 0) {
            return 0;
        }
        int level = ranks[index] - 1;
        // Integer arithmetic. For example, with thresholds 100 and 300 and experience 250, the
        // result is 100 * 150 / 200 = 75.
        return level == 4 ? 100 : 100 * (experience[index] - Tables.THRESHOLDS[level]) / (Tables.THRESHOLDS[level + 1] - Tables.THRESHOLDS[level]);
    }

    /**
     * Draws the progress bar while missionProgress climbs, then the result, and settles the
     * mission once on the frame where missionProgress is 101.
     */
    private static void drawProgressScreen() {
        graphics.setClip(0, 0, 320, 480);
        backgroundSprite.drawFrameEx(graphics, 1 + region, 240, 0, 0, 0, 0, 0);
        font.setAnchor(3);
        font.drawString(graphics, getPageString(0, 113), 220, 9, 17);
        graphics.setColor(0);
        fillMirroredRect(graphics, 3, 80, 110, 33);
        font.drawString(graphics, getPageString(0, 103), 58, 96, 3);
        for (int i = 0; i < 5; i++) {
            uiSprite.drawFrameEx(graphics, 4, uiSprite.getFrameWidth(4) * i + 3, 113, 0, 0, 0, 0);
        }
        // The first layout entry of the mission gives how many of the five icon frames are drawn
        // over their empty backgrounds.
        for (int i = 0; i < Tables.LEVEL_LAYOUTS[region][selectedMission * 4]; i++) {
            uiSprite.drawFrameEx(graphics, 3, uiSprite.getFrameWidth(3) * i + 3, 113, 0, 0, 0, 0);
        }
        graphics.setColor(0);
        fillMirroredRect(graphics, 358, 80, 120, 33);
        graphics.setColor(10000536);
        fillMirroredRect(graphics, 358, 113, 120, 33);
        font.drawString(graphics, getPageString(0, 104), 418, 96, 3);
        font.drawString(graphics, new StringBuffer().append(Tables.LEVEL_LAYOUTS[region][selectedMission * 4 + 2]).append(getPageString(0, 105)).toString(), 418, 129, 3);
        font.setAnchor(0);
        if (missionProgress <= 100) {
            font.drawString(graphics, new StringBuffer().append(getPageString(0, 115)).append(" ").append(missionProgress).append("%").toString(), 240, 152, 3);
            // Maps progress 0 to 100 onto animation steps 0 to 5, because the divisor is 101; for
            // example, 50 * 6 / 101 = 2.
            uiSprite.drawFrame(graphics, uiSprite.getAnimationFrame(0, missionProgress * 6 / 101), 240, 164, 0, 0, 0);
            missionProgress++;
            // Keeps requesting redraws, so the bar advances one percent per frame without any
            // input.
            needsRedraw = true;
        } else {
            if (missionSucceeded) {
                uiSprite.drawFrame(graphics, 6, 240, 164, 0, 0, 0);
                font.drawString(graphics, getPageString(0, 116), 240, 152, 3);
                if ((rewardFlags & 1) == 1) {
                    if ((rewardFlags & 0x10) == 16) {
                        // Adds 20 to the level and 14 to the bonus while the level is below 100;
                        // the stored values are then written as shorts at saveData offsets 45 and
                        // 47.
                        if (upgradeLevel < 100) {
                            upgradeLevel += 20;
                            upgradeBonus += 14;
                        } else {
                            upgradeLevel = 100;
                        }
                        savedUpgradeLevel = upgradeLevel;
                        writeShort(saveData, 45, (short) upgradeLevel);
                        writeShort(saveData, 47, (short) upgradeBonus);
                        rewardFlags = 1;
                    }
                    font.drawStringEx(graphics, getPageString(0, 45), 240, 266, 3);
                    // Shows 2 once the upgrade level has reached 100, and 1 before that.
                    font.drawString(graphics, new StringBuffer().append(getPageString(0, 10)).append(": ").append(upgradeLevel == 100 ? 2 : 1).toString(), 240, 308, 3);
                }
            } else {
                uiSprite.drawFrame(graphics, 5, 240, 164, 0, 0, 0);
                font.drawString(graphics, getPageString(0, 58), 240, 152, 3);
            }
            // Runs once when the progress bar has finished: spend the assassins and hand out experience
            if (missionProgress == 101) {
                // Marks every slotted entry as spent, both in memory and at saveData offset 95
                // plus its roster index, whether the mission succeeded or failed.
                for (int i = 0; i < 5; i++) {
                    if (assignedAssassins[i] > -1) {
                        assassinAvailable[assignedAssassins[i]] = 0;
                        writeByte(saveData, 95 + assignedAssassins[i], 0);
                    }
                }
                if (missionSucceeded) {
                    for (int i = 0; i < 5; i++) {
                        // Entries already at rank 5 gain no more experience; the others gain the
                        // mission's third layout entry.
                        if (assignedAssassins[i] >= 0 && ranks[assignedAssassins[i]] < 5) {
                            experience[assignedAssassins[i]] += Tables.LEVEL_LAYOUTS[region][selectedMission * 4 + 2];
                        }
                    }
                    // The guild data is packed and saved before the ranks are recalculated from
                    // the new experience.
                    packGuildData();
                    saveGuildData();
                    recalculateRanks();
                }
                // Moves past 101, so the spending and the experience are applied exactly once per
                // mission.
                missionProgress++;
            }
            // Runs on every redraw after the bar completes, not only on the settling frame.
            syncSaveFile(true);
            getPageString(0, 17);
        }
        int x = 104;
        for (int i = 0; i < 5; i++) {
            if (assignedAssassins[i] >= 0) {
                uiSprite.drawFrame(graphics, 17, x + 0, 194, 0, 0, 0);
                // Each slotted assassin's rank is shown as module 8 plus rank, in slots 60 pixels
                // apart starting at x 104.
                uiSprite.drawModule(graphics, 8 + ranks[assignedAssassins[i]], x + 15 + 0, 209, 0);
            }
            x += 60;
        }
    }

    /**
     * Draws the slot row, the roster and the success chance for states 4, 5 and 8; state 8 swaps
     * the roster for the bonus counter and fills the success bar.
     */
    private static void drawAssignmentScreen() {
        graphics.setClip(0, 0, 320, 480);
        graphics.setColor(13355979);
        fillMirroredRect(graphics, 0, 0, 480, 320);
        backgroundSprite.drawFrameEx(graphics, 1 + region, 240, 0, 0, 0, 0, 0);
        font.setAnchor(3);
        font.drawString(graphics, getPageString(0, 113), 220, 9, 17);
        graphics.setClip(0, 0, 320, 480);
        graphics.setColor(0);
        fillMirroredRect(graphics, 3, 80, 110, 33);
        font.drawString(graphics, getPageString(0, 138), 58, 96, 3);
        for (int i = 0; i < 5; i++) {
            uiSprite.drawFrameEx(graphics, 4, uiSprite.getFrameWidth(4) * i + 3, 113, 0, 0, 0, 0);
        }
        for (int i = 0; i < Tables.LEVEL_LAYOUTS[region][selectedMission * 4]; i++) {
            uiSprite.drawFrameEx(graphics, 3, uiSprite.getFrameWidth(3) * i + 3, 113, 0, 0, 0, 0);
        }
        graphics.setColor(0);
        fillMirroredRect(graphics, 358, 80, 120, 33);
        graphics.setColor(10000536);
        fillMirroredRect(graphics, 358, 113, 120, 33);
        font.drawString(graphics, getPageString(0, 104), 418, 96, 3);
        font.drawString(graphics, new StringBuffer().append(Tables.LEVEL_LAYOUTS[region][selectedMission * 4 + 2]).append(getPageString(0, 105)).toString(), 418, 129, 3);
        graphics.setColor(3158064);
        fillMirroredRect(graphics, 54, 146, 370, 33);
        graphics.setColor(10000536);
        if (menuState == 8) {
            fillMirroredRect(graphics, 80, 222, 320, 10);
        }
        graphics.setColor(3158064);
        if (menuState != 8) {
            fillMirroredRect(graphics, 80, 222, 320, 30);
        }
        // Success chance is 100 times the sum of assigned (rank + 1), divided by 5 times the first
        // layout entry plus the fourth, with 2 added per bonus point and the result capped at 100.
        successChance = 100 * sumAssignedRank() / (5 * Tables.LEVEL_LAYOUTS[region][selectedMission * 4] + Tables.LEVEL_LAYOUTS[region][selectedMission * 4 + 3]) + bonusUsed * 2;
        successChance = successChance > 100 ? 100 : successChance;
        // Keeps the same value without the cap, so it can exceed 100.
        rawSuccessChance = 100 * sumAssignedRank() / (5 * Tables.LEVEL_LAYOUTS[region][selectedMission * 4] + Tables.LEVEL_LAYOUTS[region][selectedMission * 4 + 3]) + bonusUsed * 2;
        font.drawString(graphics, new StringBuffer().append(getPageString(0, 106)).append(": ").append(successChance).append("%").toString(), 240, 162, 3);
        if (menuState != 8) {
            font.drawString(graphics, getPageString(0, 109), 240, 237, 3);
        }
        graphics.setClip(0, 0, 320, 480);
        int x = 104;
        for (int i = 0; i < 5; i++) {
            if (i == slotCursor) {
                graphics.setColor(16711680);
                // The slot highlight is hidden in state 8, where the slots can no longer be
                // chosen.
                if (menuState != 8) {
                    fillMirroredRect(graphics, x - 2 + 0, 179, uiSprite.getFrameWidth(16) + 4, uiSprite.getFrameHeight(16) + 4);
                }
            }
            if (assignedAssassins[i] >= 0) {
                // A negative rank marks the assassin as taken in the roster below; recalculateRanks restores it
                ranks[assignedAssassins[i]] *= -1;
                uiSprite.drawFrame(graphics, 17, x + 0, 181, 0, 0, 0);
            } else {
                uiSprite.drawFrame(graphics, 16, x + 0, 181, 0, 0, 0);
            }
            x += 60;
        }
        x = 104;
        if (menuState == 8) {
            sprites[17].drawFrame(graphics, 94, 160, 252, 0, 0, 0);
            // Shows how many bonus points are still unspent.
            font.drawString(graphics, new StringBuffer().append(bonusAvailable - bonusUsed).append("").toString(), 250, 252, 3);
        } else {
            for (int i = 0; i < 5; i++) {
                if (i == rosterCursor) {
                    graphics.setColor(16711680);
                    fillMirroredRect(graphics, x - 2 + 0, 250, uiSprite.getFrameWidth(17) + 4, uiSprite.getFrameHeight(17) + 4);
                }
                // The spent frame is used only for entries that are unlocked and spent.
                if (assassinAvailable[i] == 0 && assassinUnlocked[i] != 0) {
                    uiSprite.drawFrame(graphics, 18, x + 0, 252, 0, 0, 0);
                } else {
                    uiSprite.drawFrame(graphics, 17, x + 0, 252, 0, 0, 0);
                }
                // Negative ranks belong to entries that are already in a slot; they get a marker
                // module, and their rank is drawn at module 8 + |rank| further right.
                if (ranks[i] < 0) {
                    uiSprite.drawModule(graphics, 6, x + 10, 257, 0);
                    uiSprite.drawModule(graphics, 8 - ranks[i], x + 15 + 51, 267, 0);
                } else if (ranks[i] > 0) {
                    uiSprite.drawModule(graphics, 8 + ranks[i], x + 15 + 0, 267, 0);
                } else {
                    uiSprite.drawModule(graphics, 7, x + 15 - 2 + 0, 262, 0);
                }
                if (i < 4) {
                    x += 60;
                }
            }
        }
        // For an unslotted entry under the roster cursor, draws a 318-pixel experience bar and
        // either the experience needed for the next rank or the text shown at the top rank.
        if (menuState == 5) {
            if (ranks[rosterCursor] != 0 && indexOf(assignedAssassins, rosterCursor) == -1) {
                int level = ranks[rosterCursor] - 1;
                int progress = level == 4 ? 100 : 100 * (experience[rosterCursor] - Tables.THRESHOLDS[level]) / (Tables.THRESHOLDS[level + 1] - Tables.THRESHOLDS[level]);
                graphics.setColor(16711680);
                fillMirroredRect(graphics, 95, 293, 320, 8);
                graphics.setColor(7895160);
                fillMirroredRect(graphics, 96, 294, 318, 6);
                graphics.setColor(16777215);
                fillMirroredRect(graphics, 96, 294, progress * 318 / 100, 6);
                font.setAnchor(3);
                if (level < 4) {
                    // The experience still needed to reach the next threshold, followed by the
                    // rank it leads to.
                    int remaining = Tables.THRESHOLDS[level + 1] - experience[rosterCursor];
                    font.setAnchor(2);
                    font.drawString(graphics, new StringBuffer().append(remaining).append(getPageString(0, 108)).append(ranks[rosterCursor] + 1).toString(), 240, 301, 3);
                    font.setAnchor(3);
                } else {
                    font.drawString(graphics, getPageString(0, 110), 240, 301, 3);
                }
            }
        }
        graphics.setColor(16777215);
        // sumAssignedRank runs recalculateRanks, which undoes the negation made in the slot loop,
        // so ranks are positive again once drawing ends.
        successChance = 100 * sumAssignedRank() / (5 * Tables.LEVEL_LAYOUTS[region][selectedMission * 4] + Tables.LEVEL_LAYOUTS[region][selectedMission * 4 + 3]) + bonusUsed * 2;
        if (successChance > 100) {
            successChance = 100;
        }
        if (menuState == 8) {
            // The white bar's length is the capped chance scaled to 318 pixels; for example, 56
            // percent gives 178.
            fillMirroredRect(graphics, 81, 223, 318 * successChance / 100, 8);
        }
        int i;
        for (i = 0; i < 5 && indexOf(assignedAssassins, i) == -1; i++) {
        }
        if (i != 5) {
            getPageString(0, 18);
            getPageString(0, 76);
        } else {
            getPageString(0, 18);
        }
    }

    /**
     * Draws the region's title and its wrapped description, four lines from scrollLine, with
     * arrows when more lines lie above or below.
     */
    private static void drawLevelSelect() {
        backgroundSprite.drawFrameEx(graphics, 1 + region, 240, 0, 0, 0, 0, 0);
        font.setAnchor(3);
        font.drawString(graphics, getPageString(0, 111), 220, 9, 17);
        graphics.setColor(3158064);
        fillMirroredRect(graphics, 65, 113, 255, 33);
        font.drawString(graphics, getPageString(8, Tables.ROW_OFFSETS[region]), 192, 132, 3);
        graphics.setColor(9474192);
        fillMirroredRect(graphics, 0, 146, 480, 139);
        font.setAnchor(4);
        String pageString = getPageString(8, Tables.ROW_OFFSETS[region] + 1);
        short[] lines = font.wrapText(pageString, 415, false);
        // Element 0 of the wrap result is the line count, which handleInput2 uses to limit paging.
        lineCount = lines[0];
        font.drawWrappedText(graphics, pageString, lines, 240, 215, scrollLine, 4, 3, -1, Renderable.defaultStyle);
        if (scrollLine > 0) {
            sprites[32].drawFrame(graphics, 4, 240, 156, 0, 0, 0);
        }
        // The down arrow appears only when a later page exists, matching the paging rule in
        // handleInput2.
        if (lineCount > 4 && scrollLine + 4 < lineCount) {
            sprites[32].drawFrame(graphics, 6, 240, 272, 0, 0, 0);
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
            setMirroredClip(graphics, x + 3, y, 447, 36);
            font.drawString(graphics, text, x + 3, y + 18 + 2, 6);
        } else {
            setMirroredClip(graphics, x + 3, y, 447, 36);
            // Once the offset reaches the text width plus 450, it wraps back to 0 and nothing is
            // drawn on that frame.
            if (scrollOffset < (text.length() * 18) + 450) {
                scrollOffset += 2;
                font.drawString(graphics, text, (scrollBaseX - scrollOffset) + 3, y + 18 + 2, 6);
            } else {
                scrollOffset = 0;
            }
        }
        // Always requests another frame, so a selected long title keeps moving.
        needsRedraw = true;
    }

    /**
     * Draws three rows of the region's missions, lastVisibleRow - 2 through lastVisibleRow, with
     * the selected row outlined and its title scrolling.
     */
    private static void drawChapterList() {
        backgroundSprite.drawFrameEx(graphics, 1 + region, 240, 0, 0, 0, 0, 0);
        font.setAnchor(3);
        font.drawString(graphics, getPageString(0, 112), 230, 9, 17);
        graphics.setColor(3158064);
        fillMirroredRect(graphics, 65, 113, 255, 33);
        font.drawString(graphics, getPageString(8, Tables.ROW_OFFSETS[region]), 192, 132, 3);
        graphics.setColor(4408131);
        for (int i = 0; i < 3; i++) {
            fillMirroredRect(graphics, 15, 171 + 44 * i, 450, 36);
        }
        // Index of the row just above the three visible ones
        int row;
        int firstRow = row = lastVisibleRow >= 3 ? lastVisibleRow - 3 : -1;
        int rowY = 171;
        for (int i = 0; i < 3; i++) {
            // The selected mission's position inside the window; only that row gets the scrolling
            // banner and the outline.
            if (i == selectedMission - firstRow - 1) {
                drawScrollingBanner(getPageString(8, Tables.ROW_CELLS[region][++row]), 15, rowY);
                graphics.setColor(15073280);
                setMirroredClip(graphics, 0, rowY, 480, 37);
                drawRectOutline(graphics, 15, rowY, 450, 36);
                uiSprite.drawFrameEx(graphics, 1, 5, rowY + 3, 0, 0, 0, 0);
            } else {
                setMirroredClip(graphics, 15, rowY, 447, 36);
                font.drawString(graphics, getPageString(8, Tables.ROW_CELLS[region][++row]), 18, rowY + 18 + 2, 6);
            }
            setMirroredClip(graphics, 0, 0, 480, 320);
            // The up arrow is hidden at the first mission and the down arrow at the last (7).
            if (selectedMission != 0) {
                sprites[32].drawFrame(graphics, 4, 240, 159, 0, 0, 0);
            }
            if (selectedMission < 7) {
                sprites[32].drawFrame(graphics, 6, 240, 323, 0, 0, 0);
            }
            rowY += 44;
        }
    }

    /**
     * Shows the loading bar until loading ends, then redraws the current sub-state only when
     * needsRedraw is set, and handles input on every frame.
     */
    private static void render() {
        // Once loadProgress reaches 20, loading is cleared and stays off until releaseSprites sets
        // it again.
        if (loadProgress >= 20 || !loading) {
            loading = false;
            // State 6 skips both drawing and handleInput2.
            if (menuState == 6) {
                updateTransition();
                return;
            }
            if (needsRedraw) {
                graphics.setClip(0, 0, 320, 480);
                graphics.setColor(13355979);
                fillMirroredRect(graphics, 0, 0, 480, 320);
                needsRedraw = false;
                // Ranks are recalculated before any drawing, so every draw starts from positive
                // ranks.
                recalculateRanks();
                switch (menuState) {
                    case 1:
                        drawLevelSelect();
                        getPageString(0, 18);
                        getPageString(0, 76);
                        break;
                    case 2:
                        drawChapterList();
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
            handleInput2();
            return;
        }
        drawLoadingBar();
    }

    /**
     * Loads the interface and background sheets from resource "/4" and builds their caches. A
     * failure leaves that sprite field as it was, and the resource is closed either way.
     */
    private static void loadSprites() {
        loadResource("/4");
        try {
            uiSprite = loadSprite(0);
            uiSprite.buildCache(0, 0, -1, -1);
        } catch (Exception e) {
        }
        closeResource();
        loadResource("/4");
        try {
            backgroundSprite = loadSprite(3);
            backgroundSprite.buildCache(0, 0, -1, -1);
        } catch (Exception e2) {
        }
        closeResource();
    }

    /**
     * Sets up the screen at region 0, the first mission and the region text. Sprites are loaded
     * only if they are missing, for example after releaseSprites.
     */
    private static void startNewGame() {
        if (uiSprite == null) {
            loadSprites();
        }
        region = 0;
        lastVisibleRow = 2;
        selectedMission = 0;
        menuState = 1;
        needsRedraw = true;
        assignedAssassins = new short[5];
        ranks = new short[5];
        rankProgress = new short[5];
        // Availability is read from saveData only the first time; after that, the in-memory array
        // is kept.
        if (assassinAvailable == null) {
            assassinAvailable = new byte[5];
            for (int i = 0; i < 5; i++) {
                assassinAvailable[i] = readByte(saveData, 95 + i);
            }
        }
        // Must come after the arrays are allocated, because it writes the slots and, through
        // recalculateRanks, the ranks.
        resetAssignments();
    }

    private static void resetAssignments() {
        for (int i = 0; i < 5; i++) {
            assignedAssassins[i] = -1;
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
            if (assignedAssassins[i] >= 0) {
                sum += ranks[assignedAssassins[i]] + 1;
            }
        }
        return sum;
    }

    /**
     * Drops both sheets and sets loading, so render shows the loading bar and startNewGame reloads
     * them.
     */
    private static void releaseSprites() {
        uiSprite = null;
        backgroundSprite = null;
        loading = true;
    }

    /**
     * Derives each entry's rank from its experience: 0 when it has no experience and is not
     * unlocked, otherwise one more than the highest level whose threshold the experience reaches.
     */
    private static void recalculateRanks() {
        for (int i = 0; i < 5; i++) {
            if (experience[i] <= 0 && assassinUnlocked[i] == 0) {
                ranks[i] = 0;
            } else if (experience[i] > Tables.THRESHOLDS[4]) {
                experience[i] = Tables.THRESHOLDS[4];
            } else {
                int level;
                // Scans down from level 4 until a threshold is at or below the experience; for
                // example, experience that reaches THRESHOLDS[2] but not THRESHOLDS[3] gives rank
                // 3.
                for (level = 4; experience[i] < Tables.THRESHOLDS[level]; level--) {
                }
                ranks[i] = (short) (level + 1);
            }
            rankProgress[i] = (short) getRankProgress(i);
        }
    }
}
