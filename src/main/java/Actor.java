/*
 * Models every object in a level with a single class: the player, guards, the boss, props,
 * pickups, camera gates, ropes, chains and text triggers. Each instance picks its behaviour from
 * kind, and action selects both its sprite animation and its state. Each tick, update() advances
 * the 24.8 fixed-point position from velocity and acceleration, then hands control to one
 * behaviour method per kind; updateAndDraw() draws the actor and steps its animation. Instances
 * share a large set of static fields: player health, the focus and engaged targets, the rope and
 * swing anchors, and the tile codes written by computeFloorOffset and updateCollision. Those tile
 * fields describe only the actor checked last, so callers run a collision check just before
 * reading them. Bounds are refreshed through updateBounds whenever setState marks them dirty.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * 24.8 fixed-point copies of posX and posY. update() first reloads their integer parts from
     * posX and posY, so direct writes to posX or posY take effect while the fractional part is
     * kept.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Bit field passed to the sprite drawing calls. Bit 1 mirrors facingLeft after each update,
     * 0x40 freezes advanceFrame, 0x80 skips drawing in updateAndDraw, 0x10 and 0x20 are set by
     * handleEvent and the guard logic, and 0x100 marks an actor that is another actor's partner.
     */
    public int flags;
    /**
     * Action that was current before the last change; setState does not record it when the action
     * being left is 40, so after 40 it still holds the action before 40.
     */
    public int prevAction = -1;
    /**
     * Next strike queued by matchComboInput while a strike animation plays; -1 means none, and it
     * is applied and reset when the animation ends.
     */
    public int pendingAction = -1;
    public int action = -1;
    public int animFrameIndex;
    /**
     * Ticks spent on the current frame. A negative value marks a static pose: draw and
     * updateBounds then use action or animFrameIndex as a module or frame number, and advanceFrame
     * does nothing.
     */
    public int frameTick;
    /**
     * Ticks since the last setState that really changed the action, counted by advanceFrame.
     */
    public int actionTicks;
    /**
     * World-space box as left, top, right, bottom. updateBounds fills it from the sprite's body
     * box plus posX and posY, except for kinds whose box the constructor builds once.
     */
    public int[] bounds;
    /**
     * Second sprite box (box index 1), used as the damaging or grab area in the hit tests against
     * other actors.
     */
    public int[] hitBox;
    public int[] attackBounds;
    public int[] params;
    /**
     * Set by setState on an action change; update() and onInteract call updateBounds at their end
     * while it is set.
     */
    public boolean boundsDirty;
    public Sprite sprite;
    /**
     * Child actor owned by this one, usually an icon made through spawnAndLink;
     * releaseLinkedEffect releases it, and many states drop the reference by setting it to null.
     */
    public Actor linkedEffect;
    /**
     * Linked actor set through setLinked, which also sets flag 0x100 on the partner; states such
     * as the door, rope and carry states read it.
     */
    public Actor partner;
    public Actor chainNext;
    /**
     * Velocity and acceleration in 1/256 pixel per tick. update() adds acceleration to velocity
     * after moving and then clears it, so accelX and accelY last a single tick unless a state sets
     * them again.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    /**
     * Destination for updateMotion; a nonzero walkTargetX makes the guard walk to this point
     * instead of chasing the player.
     */
    public int walkTargetX = 0;
    public int walkTargetY = 0;
    public boolean halfHealthReached = false;
    /**
     * Slot used by Game.saveEntity; saveState skips actors whose value is -98.
     */
    public int saveIndex;
    public Actor owner;
    /**
     * Rough distance from the view centre in screen units, written by updateDistance; isOnScreen
     * compares it with activeRange before testing any box.
     */
    public int distance = 10;
    public int activeRange = 1;
    public boolean facingLeft;
    public int entityId;
    public int kind;
    public int energy;
    public int drawLayer;
    /**
     * For the player, a level from 0 to 2 in the low bits plus the flag bits 4, 8, 0x10, 0x40 and
     * 0x80 set by other actors; for guards and chains, 0 idle, 1 engaged or carrying, 2 down or
     * disabled.
     */
    public int busy;
    /**
     * Holds a different value for each user: the result of pickAttackMode for guards, the tile
     * distance to the player in think(), and the sign of the swing angle in updateChainSwing.
     */
    public int guardMode;
    /**
     * Health of enemies, and for the player a value reset to 3 after each hit exchange.
     */
    public int hitPoints;
    private boolean locked = false;
    /**
     * General countdown or counter whose meaning depends on the current action, such as climb
     * delays, hazard tick counts and guard waits.
     */
    public int stateTimer;
    /**
     * Passed as the data argument when a guard hits the player; guard state 5 keeps it at 1 or
     * more, and a parried hit sets it to -1.
     */
    private int stepCounter;
    public int spawnIndex;
    public int spawnX;
    public int spawnY;
    /**
     * Home x for guards (copied from the spawn x), the trigger mode for kind 22, and a linked id
     * or text index for other kinds.
     */
    public int rangeLeft;
    public int rangeRight;
    public int variant;
    public int dropHint;
    /**
     * Id of another actor this one works with, looked up through Game.findEntityById; -1 means
     * none.
     */
    private int linkedEntityId;
    private int lastTileY;
    public static boolean debugEnabled;
    /**
     * Read by handleTouchAction case 31 as the condition that starts the countdown for a kind 6
     * target.
     */
    public static boolean skipUpdate = false;
    /**
     * Scratch rectangle shared by every instance; overlapsBox fills it and tests it at once.
     */
    private static int[] tmpRect = new int[4];
    /**
     * Index 1 holds the player's current health. Only the kind 0 constructor creates the array,
     * and resetStatics sets it to null again.
     */
    public static int[] playerHealth;
    /**
     * Checked alongside onGround in many ground tests: while it is non-null, the player counts as
     * supported even off the ground.
     */
    public static Actor headActor;
    public static Actor lastSpawned;
    /**
     * Guard currently engaged with the player; updateGuard and think() set it, and several states
     * clear it when the fight ends.
     */
    public static Actor engagedActor;
    public int guardRank;
    /**
     * Health the player loses per hit, indexed by Game.difficultyMode from 0 to 2.
     */
    static final int[] damageTable = {3, 5, 8};
    /**
     * Combo table read in two halves by matchComboInput: the first half lists actions, the second
     * half the keys that advance from them.
     */
    static final int[] actionKeys = {75, 76, 77, 65568, 65568};
    private static int centerX;
    private static int centerY;
    /**
     * Tile codes and wall flags probed by computeFloorOffset and updateCollision. They describe
     * only the actor checked most recently, so the state logic reads them straight after the check
     * in the same tick.
     */
    public static int tileTop;
    public static int tileBelowTop;
    private static int tileAboveFoot;
    public static int tileFoot;
    private static int tileBelowFoot;
    public static int leftSideTile;
    public static int rightSideTile;
    private static int tileFootLeft;
    private static int tileFootRight;
    private static int leftWallRows;
    private static int rightWallRows;
    /**
     * True when the foot tile is a floor code other than 18; several guard and prop checks read it
     * after the player's tick, so there it reflects the player.
     */
    public static boolean onGround;
    private static boolean ceilingBlocked;
    public static boolean wallOnLeft;
    public static boolean wallOnRight;
    private static boolean wallPushAllowed;
    private static boolean onSlope;
    public static long closeRangeSince = 0L;
    /**
     * Sprite number per kind, read in the constructor; -1 leaves the actor without a sprite, and
     * draw then does nothing.
     */
    public static final int[] kindSpriteIds = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 12, 13, -1, 15, -1, 18, 19, 20, 21, 22, 23, -1, -1,
            25, 27, 0, 9, -1, -1, -1, -1, -1, -1, -1, -1};
    public static Graphics canvas;
    /**
     * Countdown that pauses animation in updateAndDraw. When it runs out it is set to -1, which
     * blocks setWait until clearWait resets it to 0.
     */
    private int animWaitTicks = 0;
    /**
     * Set to 3 by a successful applyDamage and lowered by one each player tick, so hits land at
     * most once every three ticks.
     */
    public static int damageCooldown;
    /**
     * Player y recorded on entering action 48; landOnGround and onInteract code 21 measure the
     * fall height from it.
     */
    private static int baseY;
    private static int terminalFallTicks;
    /**
     * Ticks spent in the run action 15; handleForwardInput resets it when the run starts, and
     * ledge grabs wait until it passes 2.
     */
    private static int runTicks;
    /**
     * Per-tick permissions set by the current state in runStateMachine and read by the shared
     * checks after the state switch; all are cleared at the start of each player tick.
     */
    private static boolean canCatchHold;
    public static boolean canJump;
    private static boolean canSideJumpLeft;
    private static boolean canSideJumpRight;
    private static boolean canAttack;
    private static boolean canGrabLedge;
    private static boolean canDropDown;
    public static boolean canWallCatch;
    private static boolean canGrabOverhead;
    public static boolean freeMoveOn = false;
    public static boolean hintShown = false;
    public static boolean tutorialDone = false;
    public static boolean comboActive = false;
    /**
     * Delay before health regenerates: 60 is set after damage or engagement, and it counts down to
     * 0 when regeneration starts; -1 means idle.
     */
    public static int regenDelay = -1;
    public static boolean hitPending = false;
    /**
     * Phase of the tether: 0 reaching out and 1 pulling back in updateTether; updateSwing reuses
     * it to remember which side of centre the swing was on.
     */
    public static int tetherState;
    /**
     * Tip of the tether in 24.8 fixed point; both zero means no tether is out.
     */
    public static int tetherX;
    public static int tetherY;
    /**
     * Point the player flies to in action 231, set by the rope anchor logic and by moveToPoint.
     */
    public static int[] moveTarget = new int[2];
    /**
     * Start and current tip of the aiming ray traced by aimAtTarget, in 24.8 fixed point.
     */
    public static int rayStartX;
    public static int rayStartY;
    public static int rayX;
    public static int rayY;
    /**
     * Target picked by selectTarget or aimAtTarget; its linkedEffect usually shows the target
     * marker.
     */
    public static Actor focusActor = null;
    /**
     * Scratch list of candidates refilled by selectTarget and aimAtTarget; the first null entry
     * ends the list.
     */
    static Actor[] actorPool = new Actor[32];
    /**
     * Aim direction kept between 30 and 150 by updateAiming; the aim frame is (aimAngle - 20) /
     * 20, so 90 gives frame 3.
     */
    public static int aimAngle = 90;
    /**
     * Charge built by holding the button during a grab, managed by updateHoldTimer; a grab
     * completes at 40.
     */
    public static int holdCharge;
    public static boolean onChargeSpot = false;
    public static boolean waveCleared = false;
    public static boolean bonusActive = false;
    public static boolean engagePromptShown = false;
    public static boolean timeUp = false;
    static long engageContactStart = 0L;
    /**
     * Starting health of kind 9 guards by difficulty; half of it is the threshold for
     * halfHealthReached.
     */
    public static final int[] guardHitPoints = {300, 400, 500};
    public static final int[] bonusValues;
    public static final int[] hitDamage;
    public static final int[] finisherDamage;
    public static final int[] halfHealthParryChance;
    public static final int[] parryChance;
    /**
     * Horizontal distance to the player, refreshed at the start of each updateGuard call and read
     * by updateMotion.
     */
    int playerDistanceX = 0;
    public static boolean playerHiding;
    public static boolean hideCentered;
    /**
     * Rope the player last dropped through; drawRope will not catch the player on it again until
     * they leave its box.
     */
    public static Actor releasedRope;
    public static int bossPhase;
    boolean ignoresPlayer = false;
    /**
     * For a chain, the actor riding it; for the player, the chain being ridden.
     */
    private Actor carried = null;
    /**
     * Grab position along the chain in links for chains, or the tether length factor for the
     * player's swing.
     */
    private int swingRadius = 1;
    /**
     * Number of chain links; it sizes the attack area, the grab reach and the number of links
     * drawn.
     */
    private int chainLength = 10;
    /**
     * Pendulum speed and angle in 8-bit fixed point; Game.sin and Game.cos receive swingAngle >>
     * 8.
     */
    private int swingSpeed = 0;
    private int swingAngle = 0;
    public static int timerCheckpoint;
    public static boolean checkpointReached;
    public static final int[] startAmmo;
    public static final int[] stageEntryAmmo;
    public static int selectedItem;
    public static int ammoCount;
    public static int ownedItems;
    public static int bossTargetY;
    public static int bonusFlags;
    /** Fill of the bar Game.drawEntityBar shows over a kind 4 actor in action 24. */
    public int progress;
    public int progressMax;
    /** Set by the script that spotlights a kind 9 actor (animation 14). */
    public int stage;
    /** Cleared on every level load. */
    public static boolean keyFlags;
    /** While set, a script keeps the camera free, and its end sets resumed. */
    public static boolean resumePending;
    public static boolean resumed;
    /** A dialog held back while a script runs; finishScript opens it (text 118). */
    public static boolean dialogPending;
    /** While set, the key callbacks drop direction presses. */
    public static boolean sideKeysBlocked;

    static {
        // Cost values kept local to the static initialiser; the tables below are assigned to the
        // final fields.
        int[] costs = {150, 200, 250};
        bonusValues = new int[]{100, 140, 200};
        hitDamage = new int[]{75, 70, 50};
        finisherDamage = new int[]{80, 60, 40};
        halfHealthParryChance = new int[]{20, 30, 30};
        parryChance = new int[]{10, 20, 30};
        playerHiding = false;
        hideCentered = false;
        bossPhase = 0;
        checkpointReached = false;
        startAmmo = new int[]{15, 10, 5};
        stageEntryAmmo = new int[]{15, 10, 5};
    }

    /**
     * Releases the whole chainNext chain recursively, so a cycle in that chain would never end.
     */
    final void release() {
        bounds = null;
        hitBox = null;
        attackBounds = null;
        linkedEffect = null;
        if (chainNext != null) {
            chainNext.release();
        }
        chainNext = null;
    }

    /**
     * Replaces the partner link: the old partner loses flag 0x100 and the new one gains it, so a
     * partner always carries that flag. Passing null only clears.
     */
    private void setLinked(Actor newPartner) {
        if (this.partner != null) {
            this.partner.flags &= ~0x100;
            this.partner = null;
        }
        if (newPartner != null) {
            this.partner = newPartner;
            newPartner.flags |= 0x100;
        }
    }

    final void setState(int newAction) {
        // Player-only hooks: entering 48 records baseY for the fall-height check, leaving 67 for
        // 48 moves posY down by the box height, and action 6 cannot be left except for 7 or 150.
        if (kind == 0) {
            if (newAction == 48) baseY = posY;
            if (newAction == 48 && action == 67) posY += bounds[3] - bounds[1];
            if (action == 6 && newAction != 7 && newAction != 150) return;
        }
        if (Game.currentSound == 8 && kind == 9 && newAction == 0)
            Game.playSound(0);

        // A call with the current action changes nothing, so repeated setState calls do not
        // restart the animation.
        if (newAction != action) {
            if (action != 40)
                prevAction = action;
            action = newAction;
            animFrameIndex = 0;
            frameTick = 0;
            actionTicks = 0;
            // Clearing 0x40 lets the new animation run even if the old one was frozen at its end.
            flags &= ~0x40;
            boundsDirty = true;
        }
    }

    /**
     * True only on the final tick of the last frame. With 4 frames whose last lasts 3 ticks, it is
     * true at animFrameIndex 3 and frameTick 2; a zero-length last frame counts as done as soon as
     * it is reached.
     */
    final boolean isAnimDone() {
        if (animFrameIndex != sprite.getFrameCount(action) - 1) return false;
        int frameTicks = sprite.getFrameDuration(action, animFrameIndex);
        if (frameTicks != 0 && frameTick != frameTicks - 1) return false;
        return true;
    }

    /**
     * Sets the palette each kind needs before drawing: kind 26 uses params[0], kind 6 depends on
     * the level, and kind 9 uses guardRank, with ranks 2 and 3 mirrored the other way.
     */
    final void draw(int ox, int oy) {
        if (sprite == null) return;
        if (kind == 26) {
            sprite.setPalette(params[0]);
        } else if (kind == 6) {
            if (Game.currentLevel == 0 || Game.currentLevel == 1 || Game.currentLevel == 5 || Game.currentLevel == 6) sprite.setPalette(0);
            else sprite.setPalette(1);
        } else if (kind == 0) {
            sprite.setPalette(playerPaletteIndex());
        } else if (kind == 9) {
            sprite.setPalette(guardRank);
            if ((guardRank >> 1) != 1) sprite.setOrientation(-1); else sprite.setOrientation(1);
        }
        // A negative frameTick draws a static pose, either a whole module chosen by action or a
        // single frame chosen by animFrameIndex.
        if (frameTick >= 0) {
            sprite.drawAnimFrame(canvas, action, animFrameIndex,
                          posX, posY, flags, ox, oy);
        } else {
            if (action >= 0)
                sprite.drawModule(canvas, action, posX, posY, flags);
            else if (animFrameIndex >= 0)
                sprite.drawFrame(canvas, animFrameIndex, posX, posY, flags, ox, oy);
        }
    }

    /**
     * A duration of 0 holds the current frame, and a negative frameTick means a static pose that never
     * advances. When the last frame ends, the animation wraps to frame 0 and clearWait runs.
     */
    final void advanceFrame() {
        if ((flags & 0x40) != 0 || sprite == null || frameTick < 0) return;
        int frameTicks = sprite.getFrameDuration(action, animFrameIndex);
        if (frameTicks == 0) return;
        frameTick++;
        actionTicks++;
        // The frame advances once frameTick reaches the frame's duration; with duration 3 each
        // frame shows for ticks 0 to 2.
        if (frameTicks > frameTick) return;
        frameTick = 0;
        animFrameIndex++;
        if (animFrameIndex >= sprite.getFrameCount(action)) {
            animFrameIndex = 0;
            clearWait();
        }
    }

    /**
     * Rebuilds the three boxes from the current sprite frame and facing, then offsets them by the
     * position. The kinds returned early keep the boxes set in the constructor.
     */
    public final int[] updateBounds() {
        if (kind == 22
                || (kind == 8 && (Game.levelTypes[Game.currentLevel] != 3
                    || action == 21))
                || kind == 5) return bounds;
        if (kind == 12 && Game.levelTypes[Game.currentLevel] != 3) return bounds;
        if (kind == 23) return bounds;

        boundsDirty = false;
        // The arrays are created lazily on first use and then reused, so callers that keep a
        // reference see later updates.
        if (bounds == null) {
            bounds = new int[4];
            hitBox = new int[4];
            attackBounds = new int[4];
        }
        if (sprite != null) {
            // Box index 0 is the body and index 1 the hit area; the last argument picks the
            // mirrored box when facing left.
            if (frameTick >= 0)
                sprite.getFrameBox(bounds, action, animFrameIndex, 0, facingLeft ? 1 : 0);
            else if (action >= 0)
                sprite.getActionBox(bounds, action);
            else if (animFrameIndex >= 0)
                sprite.getBox(bounds, animFrameIndex, 0, facingLeft ? 1 : 0);

            if (frameTick >= 0)
                sprite.getFrameBox(hitBox, action, animFrameIndex, 1, facingLeft ? 1 : 0);
            else
                sprite.getBox(hitBox, action >= 0 ? action : animFrameIndex, 1, facingLeft ? 1 : 0);
            // Kind 11 uses a fixed attack area scaled from chainLength. With chainLength 10 that is
            // x from -80 to 80 and y from 0 to 80 before the position offset.
            if (kind == 11) {
                attackBounds[0] = -chainLength * 8; attackBounds[1] = 0;
                attackBounds[2] = chainLength * 8; attackBounds[3] = chainLength * 8;
            } else if (kind == 26) {
                sprite.getSubBox(attackBounds, action, animFrameIndex, 0, 0, facingLeft ? 1 : 0);
            } else {
                if (frameTick >= 0) {
                    for (int _i = 0; _i < 4; _i++) attackBounds[_i] = bounds[_i];
                } else {
                    for (int _i = 0; _i < 4; _i++) attackBounds[_i] = bounds[_i];
                }
            }

            // Only boxes refilled from the sprite are offset; without a sprite they stay as they
            // are.
            bounds[0] += posX; bounds[1] += posY;
            bounds[2] += posX; bounds[3] += posY;
            hitBox[0] += posX; hitBox[1] += posY;
            hitBox[2] += posX; hitBox[3] += posY;
            attackBounds[0] += posX; attackBounds[1] += posY;
            attackBounds[2] += posX; attackBounds[3] += posY;
        }

        return bounds;
    }

    /**
     * Boxes touch inclusively, so [0,0,10,10] and [10,10,20,20] intersect. A box whose corners are
     * equal is treated as empty, and a missing array gives false through the catch.
     */
    static boolean intersects(int[] other, int[] self) {
        try {
            if (other[0] > self[2]) return false;
            if (other[2] < self[0]) return false;
            if (other[1] > self[3]) return false;
            if (other[3] < self[1]) return false;
            if (other[0] == other[2] && other[1] == other[3]) return false;
            if (self[0] == self[2] && self[1] == self[3]) return false;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Inclusive test of a point against a left, top, right, bottom box.
     */
    private static boolean pointInBox(int px, int py, int[] box) {
        if (px < box[0]) return false;
        if (px > box[2]) return false;
        if (py < box[1]) return false;
        if (py > box[3]) return false;
        return true;
    }

    /**
     * Measures the distance from the view centre (cameraLeft + 240, cameraTop + 128) in screen
     * units: 480 pixels across and 128 down, or 256 down for chain variant 4. For dx 500 and dy
     * 100 it gives 1 + 0 = 1.
     */
    public final void updateDistance() {
        int dx = posX - (Game.cameraLeft + 240);
        int dy = posY - (Game.cameraTop + 128);
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        if (kind == 11 && variant == 4) {
            distance = dx / 480 + dy / 256;
        } else {
            distance = dx / 480 + dy / 128;
        }
    }

    /**
     * Only actors within activeRange distance units get their bounds refreshed and tested, which
     * keeps far-off actors cheap.
     */
    public final boolean isOnScreen() {
        // A rope in action 27 is tested with its fixed box against the view, skipping the distance
        // check.
        if (kind == 8 && action == 27) {
            return intersects(Game.viewRect, bounds);
        }
        updateDistance();
        if (distance > activeRange) return false;
        updateBounds();
        // Kind 12 icons count as visible only while they overlap the player; in actions 6, 7, 35
        // and 27 the player must also be in busy state 2.
        if (kind == 12) {
            if (bounds == null) return true;
            if (action == 6 || action == 7
                    || action == 35 || action == 27) {
                if (intersects(Game.currentActor.bounds, bounds) && Game.currentActor.busy == 2) return true;
                return false;
            }
            return intersects(Game.currentActor.bounds, bounds);
        }
        return intersects(Game.viewRect, attackBounds);
    }

    public Actor() { }

    // Switches to newAction and snaps the position to the new bounds or the 30-pixel tile grid as the flag bits ask.
    private void applyAlign(int newAction, int flags) {
        // Without bit 1, the new action is set first and alignment uses the new frame's bounds;
        // with bit 1, alignment uses the current bounds and the action changes last.
        if ((flags & 1) == 0) {
            setState(newAction);
            updateBounds();
        }
        if ((flags & 0x800) != 0) posX = bounds[0];
        else if ((flags & 0x1000) != 0) posX = bounds[2];
        else if ((flags & 4) != 0) {
            // centerX and centerY come from the last updateCollision, so bits 4 and 0x20 keep the
            // box centre where it was before the action changed.
            posX += centerX - ((bounds[0] + bounds[2]) >> 1);
        }
        else if ((flags & 8) != 0) posX -= posX % 30 - 15;
        // Vertical rules: 0x2000 puts the feet on the last pixel of the bottom row (bottom 75
        // gives 59), and 0x4000 rounds first (75 + 16 = 91 gives 89). 0x100 uses the top row,
        // 0x200 one tile above the top, and 0x20 recentres on centerY.
        if ((flags & 0x40) != 0) posY = bounds[1];
        else if ((flags & 0x80) != 0) posY = bounds[3];
        else if ((flags & 0x2000) != 0) posY = bounds[3] / 30 * 30 - 1;
        else if ((flags & 0x4000) != 0) posY = (bounds[3] + 16) / 30 * 30 - 1;
        else if ((flags & 0x100) != 0) posY = bounds[1] / 30 * 30 - 1;
        else if ((flags & 0x200) != 0) posY = bounds[1] - 30 - 1;
        else if ((flags & 0x20) != 0) {
            posY += centerY - ((bounds[1] + bounds[3]) >> 1);
        }
        else if ((flags & 0x400) != 0) { posY += posY - bounds[1]; }
        // Bit 0x10 then snaps posY to the middle of its tile row, like bit 8 does for x.
        if ((flags & 0x10) != 0) posY -= posY % 30 - 15;
        if ((flags & 1) != 0) setState(newAction);
    }

    /**
     * Starts falling in action 48 with the box centre kept, drops 16 pixels and sets gravity 2048;
     * with a blocked ceiling posY is moved so the top sits one pixel into a tile row.
     */
    private void startFall(int vy) {
        applyAlign(48, 32);
        posY += 16;
        if (ceilingBlocked) { updateBounds(); posY -= bounds[1] % 30 - 1; }
        velY = vy;
        accelY = 2048;
    }

    /**
     * damageCooldown stops damage from being applied again until it is decremented back to 0. Health in
     * playerHealth[1] is lowered by an amount from the difficulty table, with extra for kind 21
     * attacks, and it can drop below zero.
     */
    private static boolean applyDamage(Actor other) {
        // The check happens before the health test, so even a hit on a player with no health left
        // uses up the cooldown and returns true.
        if (damageCooldown != 0) return false;
        damageCooldown = 3;
        if (playerHealth[1] > 0) {
            switch (other.kind) {
                case 9:
                    playerHealth[1] -= damageTable[Game.difficultyMode];
                    break;
                case 21:
                    // Kind 21 adds to the table value: 2 more in its action 3 and 1 more in action
                    // 16. On difficulty 1 the action 3 hit costs 5 + 2 = 7.
                    if (other.action == 3) playerHealth[1] -= damageTable[Game.difficultyMode] + 2;
                    else if (other.action == 16) playerHealth[1] -= damageTable[Game.difficultyMode] + 1;
                    else playerHealth[1] -= damageTable[Game.difficultyMode];
                    break;
                default:
                    playerHealth[1] -= damageTable[Game.difficultyMode];
                    break;
            }
            Game.playSound(3);
        }
        Game.hudDirty = true;
        return true;
    }

    private void checkComboInput() {
        if (pendingAction != -1) return;
        if (matchComboInput(actionKeys)) return;
    }

    /**
     * With actionKeys, stride is (5 + 1) / 2 = 3 and two pairs are tried: action 75 with key 65568
     * queues 76, and action 76 with key 65568 queues 77.
     */
    private boolean matchComboInput(int[] map) {
        int stride = (map.length + 1) / 2;
        for (int i = 0; i < stride - 1; i++) {
            if (action == map[i] && Game.isKeyPressed(map[i + stride])) {
                pendingAction = map[i + 1];
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes the player out sideways when they walk into this actor's body box, and stops their
     * motion. The new position is this posX minus or plus half of each width; with widths 20 and
     * 30 that is posX ∓ 25.
     */
    private void nudgePlayer() {
        int[] eb = bounds;
        if (!intersects(Game.currentActor.bounds, eb)) return;
        if (Game.currentActor.action > 48) return;
        // Next to a tile 20 on either side, player action 48 is not pushed either.
        if (leftSideTile == 20 || rightSideTile == 20) {
            if (Game.currentActor.action >= 48) return;
        }
        // A hurt player (action 12) is also pushed when trapped between two tile 20 columns,
        // whatever its velocity.
        if (Game.currentActor.posX <= posX && (Game.currentActor.velX > 0 || (Game.currentActor.action == 12 && Game.currentActor.velX <= 0 && leftSideTile == 20 && rightSideTile == 20))) {
            Game.currentActor.posX = posX - (Game.currentActor.bounds[2] - Game.currentActor.bounds[0]) / 2 - (eb[2] - eb[0]) / 2;
            Game.currentActor.accelX = 0; Game.currentActor.velX = 0;
        } else if (Game.currentActor.posX > posX && (Game.currentActor.velX < 0 || (Game.currentActor.action == 12 && Game.currentActor.velX >= 0 && leftSideTile == 20 && rightSideTile == 20))) {
            Game.currentActor.posX = posX + (Game.currentActor.bounds[2] - Game.currentActor.bounds[0]) / 2 + (eb[2] - eb[0]) / 2;
            Game.currentActor.accelX = 0; Game.currentActor.velX = 0;
        }
    }

    /**
     * Probes the tile at the head row (top + 16) one column 7 pixels past the leading edge. A
     * ledge needs a tile of 19 or more there, an empty tile above it, and four empty rows in the
     * column behind. The actor then snaps to the tile corner and hangs in action 66, or in 109 on
     * tile 21.
     */
    private boolean tryGrabLedge() {
        int row = (bounds[1] + 16) / 30;
        int col;
        int backCol;
        if (facingLeft) {
            col = (bounds[0] - 7) / 30;
            backCol = col + 1;
        } else {
            col = (bounds[2] + 7) / 30;
            backCol = col - 1;
        }
        int tile = Game.getTile(col, row);
        // prevAction 67 is excluded so the actor does not grab again straight after letting go of
        // a ledge.
        if (tile >= 19 && prevAction != 67 && Game.getTile(col, row - 1) <= 0 && Game.getTile(backCol, row) <= 0
                && Game.getTile(backCol, row - 1) <= 0 && Game.getTile(backCol, row + 1) <= 0
                && Game.getTile(backCol, row + 2) <= 0) {
            posX = facingLeft ? col * 30 + 30 : col * 30;
            posY = row * 30 - 1;
            setState(tile == 21 ? 109 : 66);
            return true;
        }
        return false;
    }

    /**
     * Same probe as tryGrabLedge, reaching 37 pixels past the edge instead of 7. Except on tile
     * 21, it enters the timed hang 67 for 40 ticks and adds a linked icon 22 pixels above the
     * head.
     */
    private boolean tryClimbLedge() {
        int row = (bounds[1] + 16) / 30;
        int col;
        int backCol;
        if (facingLeft) {
            col = (bounds[0] - 37) / 30;
            backCol = col + 1;
        } else {
            col = (bounds[2] + 37) / 30;
            backCol = col - 1;
        }
        int tile = Game.getTile(col, row);
        if (tile >= 19 && Game.getTile(col, row - 1) <= 0 && Game.getTile(backCol, row) <= 0
                && Game.getTile(backCol, row - 1) <= 0 && Game.getTile(backCol, row + 1) <= 0
                && Game.getTile(backCol, row + 2) <= 0) {
            posX = facingLeft ? col * 30 + 30 : col * 30;
            posY = row * 30 - 1;
            if (tile == 21) {
                setState(109);
            } else {
                // Keys are cleared here so the press that caused the climb does not also end the
                // hang on the next tick.
                Game.clearKeyState();
                setState(67);
                stateTimer = 40;
                spawnAndLink(12, 13, 7, 302);
                linkedEffect.posY = bounds[1] - 22;
                linkedEffect.posX = posX;
                linkedEffect.facingLeft = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Grabs the edge of the floor the actor is walking off: moving right over an empty foot tile
     * with tile 19 to the left, or the mirror case. Standing still on tile 19 works too, as long
     * as key 33024 is held.
     */
    private boolean tryHangFromEdge() {
        if (velX > 0 && tileFootLeft == 19 && tileFoot == 0) {
            facingLeft = true;
            posX = posX / 30 * 30;
        } else if (velX < 0 && tileFootRight == 19 && tileFoot == 0) {
            facingLeft = false;
            posX = posX / 30 * 30 + 30;
        } else {
            if (velX != 0 || tileFoot != 19 || !Game.isKeyHeld(33024)) {
                return false;
            }
            // When standing still, the actor turns toward the empty side so it hangs over the
            // drop.
            if (tileFootLeft == 0) {
                facingLeft = false;
            }
            if (tileFootRight == 0) {
                facingLeft = true;
            }
            posX = posX / 30 * 30 + (facingLeft ? 30 : 0);
        }
        accelY = 0;
        velY = 0;
        velX = 0;
        // 16385 combines bit 1 (align before changing action) with bit 0x4000 (feet rounded onto a
        // tile row).
        applyAlign(69, 16385);
        return true;
    }

    // Reads the tiles around the feet and returns how far the actor sinks into the floor or slope below.
    private int computeFloorOffset() {
        updateBounds();
        int offset = 0;
        int top = bounds[1];
        int foot = bounds[3] + 1;
        onGround = false;
        // Any vertical speed counts as on a slope until the floor checks below decide;
        // settleOnGround passes velY 1 for this reason.
        onSlope = velY != 0;
        int tileX = posX / 30;
        tileTop = Game.getTile(tileX, top / 30);
        tileBelowTop = Game.getTile(tileX, top / 30 + 1);
        tileFoot = Game.getTile(tileX, foot / 30);
        tileAboveFoot = Game.getTile(tileX, foot / 30 - 1);
        tileBelowFoot = Game.getTile(tileX, foot / 30 + 1);
        tileFootLeft = Game.getTile(tileX - 1, foot / 30);
        tileFootRight = Game.getTile(tileX + 1, foot / 30);
        // Floor tiles are 7 and codes of 10 or more except 11, and the depth into the foot tile is
        // foot % 30.
        if (tileFoot != 11 && (tileFoot >= 10 || 7 == tileFoot)) {
            offset = foot % 30;
            if (tileTop >= 12 && tileBelowTop >= 12) {
                onSlope = false;
            } else if (tileAboveFoot >= 10) {
                offset += 30;
                tileBelowFoot = tileFoot;
                tileFoot = tileAboveFoot;
                wallPushAllowed = false;
            }
            if (tileFoot != 18) {
                onGround = true;
            }
            // Half-height slopes 14 to 17 and 24 to 27 subtract a height that depends on the x
            // within the tile. On tile 14 with posX % 30 = 20, half is 10 and the offset drops by
            // 10.
            if (tileFoot >= 14 && tileFoot <= 17 || tileFoot >= 24 && tileFoot <= 27) {
                int half = posX % 30 >> 1;
                if (tileFoot == 14 || tileFoot == 24) {
                    offset -= half;
                } else if (tileFoot == 15 || tileFoot == 25) {
                    offset -= half + 16;
                    if (kind == 9) {
                        offset--;
                    }
                } else if (tileFoot == 16 || tileFoot == 26) {
                    offset -= 16 - half + 16;
                } else if (tileFoot == 17 || tileFoot == 27) {
                    offset -= 16 - half;
                }
                // Tiles 24 to 27, and tiles 14 to 17 while the player slides in action 29, sit 5
                // pixels lower.
                if (tileFoot >= 24 && tileFoot <= 27 || tileFoot >= 14 && tileFoot <= 17 && Game.currentActor.action == 29) {
                    offset -= 5;
                }
                wallPushAllowed = false;
                onSlope = true;
            } else if (tileFoot == 12) {
                offset -= posX % 30;
                wallPushAllowed = false;
            } else if (tileFoot == 13) {
                offset -= 30 - posX % 30;
                wallPushAllowed = false;
            }
        }
        return offset;
    }

    /**
     * This scans the tile columns just past the left and right edges. The first solid tile of 18
     * or more on each side sets wallOnLeft or wallOnRight, which mark a wall on the left or
     * the right.
     */
    private void updateCollision(boolean resolve) {
        wallPushAllowed = true;
        int floorOff = computeFloorOffset();
        int left = bounds[0] - 1;
        int right = bounds[2] + 1;
        int top = bounds[1];
        // Side probes stop 16 pixels above the feet so slopes underfoot are not taken for walls;
        // crouch and slide actions 15, 35 and 37 stop 16 pixels higher.
        int bottom = bounds[3] - 16;
        if (action == 15 || action == 35 || action == 37)
            bottom -= 16;
        wallOnLeft = false;
        wallOnRight = false;
        ceilingBlocked = false;

        leftSideTile = 0;
        rightSideTile = 0;

        if (resolve) {
            // On a slope the actor is lifted out of the floor by the floor offset, or pushed down
            // below a sloped tile (12 or more, but not 23) found at head height.
            if (onSlope) {
                if (tileFoot >= 10) {
                    posY -= floorOff;
                } else if (tileTop >= 12 && tileTop != 23) {
                    ceilingBlocked = true;
                    posY += 30 - top % 30 + 1;
                }
            }
            updateBounds();
            left = bounds[0] - 1;
            right = bounds[2] + 1;
            top = bounds[1];
            bottom = bounds[3] - 16;
        }

        int leftAbove = Game.getTile(left / 30, top / 30 - 1);
        int rightAbove = Game.getTile(right / 30, top / 30 - 1);
        // Walks each tile row the box covers on both sides, keeping the highest tile code seen
        // until a code of 18 or more marks a wall.
        for (int row = top / 30; row <= bottom / 30; row++) {
            int leftTile;
            if (!wallOnLeft && (leftTile = Game.getTile(left / 30, row)) > leftSideTile) {
                leftSideTile = leftTile;
                if (leftSideTile >= 18) {
                    // The wall rows count from the first wall row, or from one row above the top
                    // when the tile above is also wall, down to the bottom row. With top row 3,
                    // bottom row 5 and the wall first at row 4, that is 5 - 4 + 1 = 2; the run
                    // state picks a step-up from this count.
                    if (leftAbove >= 18)
                        leftWallRows = bottom / 30 - (top / 30 - 1) + 1;
                    else
                        leftWallRows = bottom / 30 - row + 1;
                    wallOnLeft = true;
                }
            }
            int rightTile;
            if (!wallOnRight && (rightTile = Game.getTile(right / 30, row)) > rightSideTile) {
                rightSideTile = rightTile;
                if (rightSideTile >= 18) {
                    if (rightAbove >= 18)
                        rightWallRows = bottom / 30 - (top / 30 - 1) + 1;
                    else
                        rightWallRows = bottom / 30 - row + 1;
                    wallOnRight = true;
                }
            }
        }

        if (resolve && wallPushAllowed) {
            // Walls on both sides, or on neither, cause no push and clear both flags; otherwise
            // the actor is moved away from the single wall and the floor is probed again.
            if (wallOnLeft == wallOnRight) {
                wallOnRight = false;
                wallOnLeft = false;
            } else if (velX <= 0) {
                if (wallOnLeft) {
                    posX += (30 - (left + 30) % 30) - 1;
                    computeFloorOffset();
                } else {
                    // Moves left by right % 30 so the right probe ends up on the wall's left edge;
                    // a probe at x 95 moves the actor back 5 pixels.
                    posX -= right % 30;
                    computeFloorOffset();
                }
            } else {
                if (wallOnRight) {
                    posX -= right % 30;
                    computeFloorOffset();
                } else {
                    posX += (30 - (left + 30) % 30) - 1;
                    computeFloorOffset();
                }
            }
        }

        updateBounds();
        // The box centre is saved for applyAlign bits 4 and 0x20 in later alignments.
        centerX = (bounds[0] + bounds[2]) >> 1;
        centerY = (bounds[1] + bounds[3]) >> 1;
    }

    private boolean hasWallAhead() {
        // Within the first 60 pixels of the map, no wall ever counts as ahead.
        if (posX < 60) return false;
        if (velX < 0) return wallOnLeft;
        if (velX > 0) return wallOnRight;
        if (facingLeft) return wallOnLeft;
        return wallOnRight;
    }

    private boolean hasSolidColumnAhead() {
        // The column just past the leading edge, chosen by the sign of velX, must hold tiles of 19
        // or more on every row the box covers; outside the map it counts as open.
        int fx = (velX < 0) ? (bounds[0] / 30 - 1) : (bounds[2] / 30 + 1);
        int ty1 = bounds[1] / 30;
        int ty2 = bounds[3] / 30;
        for (int y = ty1; y <= ty2; y++) {
            if (fx < 0 || fx >= Game.mapWidth || Game.getTile(fx, y) < 19) return false;
        }
        return true;
    }

    /**
     * True only in the air with tile 20 on both neighbouring columns for every row of the box,
     * which starts the wedge state 34.
     */
    private boolean isBetweenWalls() {
        if (onGround) return false;
        int lx = bounds[0] / 30;
        int rx = bounds[2] / 30;
        int ty1 = bounds[1] / 30, ty2 = bounds[3] / 30;
        for (int y = ty1; y <= ty2; y++) {
            if (Game.getTile(lx - 1, y) != 20 || Game.getTile(rx + 1, y) != 20) return false;
        }
        return true;
    }

    /**
     * Chooses a guard's reaction from where the player stands: 6 when the boxes overlap, 7 when
     * the player is 40 to 80 pixels above within 26 pixels in front, 5 at close range on the same
     * level, 2 within 160 and 1 within 240. It returns 0 when the player is out of the vertical
     * band or in action 150 or 6.
     */
    private int pickAttackMode() {
        int _dx = Game.currentActor.posX - posX;
        int _dy = Game.currentActor.posY - posY;
        int _h = bounds[3] - bounds[1];

        // The player must be no more than one body height above the guard and less than a tile
        // below, or no attack mode applies.
        if (posY - Game.currentActor.posY > _h || Game.currentActor.posY - posY >= 30) return 0;

        if (intersects(Game.currentActor.bounds, bounds)) return 6;

        if (_dy <= -40 && _dy >= -80) {
            int minDx = facingLeft ? -26 : 0;
            int maxDx = facingLeft ? 0 : 26;
            if (_dx >= minDx && _dx <= maxDx) return 7;
        }

        if (Game.currentActor.action == 150 || Game.currentActor.action == 6) return 0;

        // A guard already in an attack mode waits (0) while the player stays inside its sight box.
        if (guardMode != 0 && isInRange(Game.currentActor)) return 0;

        if (_dy >= -68 && _dy <= 192 && facingLeft == (_dx <= 0)) {
            int ax = _dx < 0 ? -_dx : _dx;
            int ay = _dy < 0 ? -_dy : _dy;
            if (ay <= 20) {
                if (ax <= 53) return 5;
                if (busy == 3) return 4;
            }
            if (ax <= 160) return 2;
            if (ax <= 240) return 1;
            if (kind == 21 && ax <= 960)
                return 1;
        }
        return 0;
    }


    /** When set, bounds are recomputed after every interaction. */
    /** Scratch array used by {@link #overlapsBox} for the tested box. */
    /** Actor most recently created by {@link #spawnChild}. */
    /** Time at which the player entered attack range; 0 when not in range. */
    /** Maps actor kind to sprite image index. */
    /** Graphics object for drawing actors. */
    /** Ticks to wait before advancing the animation. Set by {@link #setWait}. */
    /** Maximum energy by difficulty. */
    /** Damage taken per hit, by difficulty. */
    /** Damage taken per hit from player action 77, by difficulty. */
    /** Percent chance of shrugging off a hit at half energy or less. */
    /** Percent chance of shrugging off a hit above half energy. */

		/**
		 * Decides whether this actor starts an attack on the other one, and returns true only when
		 * it does. It bails out when a wall is in the way, when the player is in action 150 or 6,
		 * while hovering, when the actor is off screen, or when playerHiding is set and the player is
		 * not behind it.
		 */
		private boolean tryAttack(Actor other) {
			if (hasWallBetween(other) ||
				Game.currentActor.action == 150 || Game.currentActor.action == 6 ||
				hideCentered || (playerHiding && !isFacing(Game.currentActor) ||
				 !isOnScreen()))
				return false;
			if (blockedBy(other))
				return false;
			// The close band is under 180 pixels across and less than the guard's height
			// vertically.
			int absDx = Math.abs(posX - other.posX);
			int absDy = Math.abs(posY - other.posY);
			int rangeY = bounds[3] - bounds[1];
			if (absDx < 180 && absDy < rangeY) {
				// The attack fires only once the player has stayed in the close band for more than
				// 3 seconds. closeRangeSince is the start of that wait, and 0 means no wait is
				// running.
				if (System.currentTimeMillis() - closeRangeSince > 3000
						&& closeRangeSince != 0) {
					closeRangeSince = 0;
					if (kind == 9) {
						if ((Game.getTile(bounds[0] / 30, posY / 30) >= 12
								|| Game.getTile(bounds[2] / 30, posY / 30) >= 12)
								&& (Game.currentActor.posY - posY > (bounds[2] - bounds[0]) >> 1)) {
							busy = 0;
							setState(2);
							return false;
						}
						setState(6);
					}
					return true;
				}
				// Only in level 1, and only when the guard faces the player, does entering the
				// close band start the wait.
				if (closeRangeSince == 0 && Game.currentLevel == 1
						 && isFacing(Game.currentActor)) {
					closeRangeSince = System.currentTimeMillis();
				}
		} else
				closeRangeSince = 0;
		// An attack also needs the player inside the sight box and under 240 pixels away, or
		// overlapping this actor, and the guard must not already be busy.
		if ((!isInRange(other) || absDx >= 240)
				&& !intersects(other.bounds, bounds) || busy != 0)
				return false;
			// The actor turns round so that the player ends up behind it, going by isFacing.
			if (!isFacing(Game.currentActor))
				facingLeft = !facingLeft;
			busy = 1;
			// A kind 9 guard at a solid edge tile with the player more than half its width below
			// does not attack; it drops back to action 2.
			if (kind == 9) {
				if ((Game.getTile(bounds[0] / 30, posY / 30) >= 12
						|| Game.getTile(bounds[2] / 30, posY / 30) >= 12)
						&& (Game.currentActor.posY - posY > (bounds[2] - bounds[0]) >> 1)) {
				busy = 0;
				setState(2);
					return false;
				}
				setState(6);
			}
			return true;
		}

		/**
		 * Knocks this actor into action 18 when the player's non-empty hit box strikes its body.
		 * The result is false on every path, so the caller never stops early because of it.
		 */
		private boolean checkPlayerContact() {
			if (Game.currentActor.hitBox[0] != Game.currentActor.hitBox[2]
					&& intersects(bounds, Game.currentActor.hitBox) && isPlayerStriking()) {
				Game.currentActor.onInteract(17, 0, 0, this);
				if (action != 18)
					setState(18);
			}
			return false;
		}

		/**
		 * Applies a player strike to this actor. Finisher action 77 uses finisherDamage and every
		 * other strike uses hitDamage. On difficulty 0 a guard at 300 falls to 225 after one
		 * normal hit.
		 */
		private boolean checkDamageFromPlayer() {
			if (!isPlayerStriking())
				return false;
			if (Game.currentLevel == 1 && Game.currentActor.hitBox[0] != Game.currentActor.hitBox[2]
					&& intersects(bounds, Game.currentActor.hitBox)) {
				failLevel();
			} else if (Game.currentActor.hitBox[0] != Game.currentActor.hitBox[2]
					&& intersects(bounds, Game.currentActor.hitBox)) {
				// A hit box with equal left and right is empty, which is how frames without an
				// active strike are skipped.
				if (Game.currentActor.action == 77)
					hitPoints -= finisherDamage[Game.difficultyMode];
				else
					hitPoints -= hitDamage[Game.difficultyMode];
				if (hitPoints > 0) {
					linkedEffect = null;
					if (kind == 9) {
						if (hitPoints <= guardHitPoints[Game.difficultyMode] >> 1) {
							halfHealthReached = true;
							// At half energy or less, a random roll below halfHealthParryChance
							// shrugs off the hit, and the damage is added back. With energy 300
							// that threshold is 150. Note that it adds back the plain damage value
							// even when the hit was finisherDamage.
							if (Game.randomRange(0, 100) < halfHealthParryChance[Game.difficultyMode]) {
								hitPoints += hitDamage[Game.difficultyMode];
								setState(19);
							} else {
								setState(8);
								Game.playSound(7);
							}
						} else if (Game.randomRange(0, 100) < parryChance[Game.difficultyMode]) {
							hitPoints += hitDamage[Game.difficultyMode];
							setState(19);
						} else {
							setState(8);
							Game.playSound(7);
						}
					} else if (kind == 18) {
						if (Game.currentActor.action == 77) {
							Game.currentActor.posX = posX + (facingLeft ? -60 : 60);
							Game.currentActor.posY = posY;
						}
						Game.playSound(7);
						setState(3);
					}
				} else if (kind == 9) {
					linkedEffect = null;
					setState(24);
					onKnockedDown();
					Game.currentActor.onInteract(6, 75, Game.currentActor.facingLeft ? posX + 26 : posX - 26, this);
					Game.playSound(5);
				}
				// The player's animation is held for 3 ticks after strikes 76 and 77 and for 2
				// after others, which gives a short hit pause.
				Game.currentActor.clearWait();
				if (Game.currentActor.action == 77)
					Game.currentActor.setWait(3);
				else if (Game.currentActor.action == 76)
					Game.currentActor.setWait(3);
				else
					Game.currentActor.setWait(2);
				return true;
			}
			return false;
		}

		/**
		 * A grab succeeds while key 65568 is held or pressed and the player is within 66 pixels
		 * horizontally and 26 vertically. It also needs this actor to be facing the player or the
		 * player to have it behind. It is skipped during player actions 150 and 6 and while
		 * playerHiding is set.
		 */
		private boolean checkGrabAttack() {
			int dx = Game.currentActor.posX - posX;
			int dy = Game.currentActor.posY - posY;
			int absDx = dx < 0 ? -dx : dx;
			int absDy = dy < 0 ? -dy : dy;
			int nextState = -1;
			if (Game.currentActor.action == 150 || Game.currentActor.action == 6 || playerHiding)
				return false;
			if (!Game.isKeyHeld(65568) && !Game.isKeyPressed(65568) || absDx >= 66
					|| absDy >= 26 || Game.currentActor.action == 118) {
				// After the player finishes the grab animation 118 with the button held, a guard
				// in mode 6 is put down at once and the player moves to action 119.
				if (guardMode == 6 && Game.currentActor.action == 118 && Game.currentActor.isAnimDone()
						&& Game.isKeyHeld(65568)) {
					busy = 2;
					hitPoints = 0;
					Game.currentActor.releaseLinkedEffect();
					nextState = 22;
					Game.currentActor.onInteract(6, 119, posX, this);
				}
			} else {
				// facingEachOther and isFacing lead to the same result here, so both a front and a
				// back approach end in the takedown.
				if (facingEachOther(Game.currentActor, this)) {
					linkedEffect = null;
					nextState = 24;
					Game.currentActor.onInteract(6, 54, dx < 0 ? posX - 26 : posX + 26, this);
				} else if (Game.currentActor.isFacing(this)) {
					linkedEffect = null;
					nextState = 24;
					Game.currentActor.onInteract(6, 54, dx < 0 ? posX - 26 : posX + 26, this);
				}
				// The player turns toward this actor whether or not the takedown happened.
				Game.currentActor.facingLeft = posX < Game.currentActor.posX;
			}
			if (nextState == -1)
				return false;
			velX = 0;
			if (kind == 6) {
				setState(4);
			} else if (kind == 9) {
				setState(nextState);
				onKnockedDown();
				if (nextState == 24)
					Game.playSound(7);
				else
					Game.playSound(5);
			}
			return true;
		}

		/** A touch in game mode 1 catches the player, which fails the level like a death. */
		private void failLevel() {
			Game.setScreen(Game.STATE_LEVEL_FAILED);
			Game.screenFrames = 0;
		}

		/** Counts a guard put down by the player (results counter 0). */
		private void onKnockedDown() {
			Game.incrementCounter(0);
		}

		/**
		 * Sight needs the player inside isInRange's box and no solid tile on the line between the
		 * two centres.
		 */
		private boolean canSeePlayer() {
			if (isInRange(Game.currentActor) && !hasWallBetween(Game.currentActor))
				return true;
			return false;
		}

		/**
		 * For kind 9 the player's centre must be within one tile row, up to 240 pixels ahead, and
		 * between 68 above and 192 below this centre. Other kinds use a zero-sized box, so only a
		 * matching centre counts.
		 */
		private boolean isInRange(Actor other) {
			int sightTop = 0;
			int right = 0;
			int bottom = 0;
			switch (kind) {
			case 9:
				// Integer division makes this a row test: a 50-pixel gap passes and a 60-pixel gap
				// does not.
				if (Math.abs(posY - other.posY) / 30 > 1)
					return false;
				right = 240;
				sightTop = -68;
				bottom = 192;
				break;
			default:
				break;
			}
			return overlapsBox(other, 0, sightTop, right, bottom);
		}

		/** Walks the tile line between both centres and reports any solid tile on it. */
		private boolean hasWallBetween(Actor other) {
			int centerX = bounds[0] + bounds[2] >> 1;
			int centerY = bounds[1] + bounds[3] >> 1;
			int otherX = other.bounds[0] + other.bounds[2] >> 1;
			int otherY = other.bounds[1] + other.bounds[3] >> 1;
			int tileX = centerX / 30;
			int endX = otherX / 30;
			int tileY = centerY / 30;
			int endY = otherY / 30;
			int spanX = endX - tileX;
			int spanY = endY - tileY;
			int stepX;
			if (spanX < 0) {
				spanX = -spanX;
				stepX = -1;
			} else {
				stepX = 1;
			}
			int stepY;
			if (spanY < 0) {
				spanY = -spanY;
				stepY = -1;
			} else {
				stepY = 1;
			}
			// Steps along the longer axis, adding the shorter span to the error term and stepping
			// the other axis when it passes the longer span. The start tile is tested but the end
			// tile is not, and any code of 12 or more blocks.
			if (spanX > spanY) {
				int error = spanX >> 1;
				while (tileX != endX) {
					if (Game.getTile(tileX, tileY) >= 12)
						return true;
					tileX += stepX;
					if ((error += spanY) > spanX) {
						tileY += stepY;
						error -= spanX;
					}
				}
			} else {
				int error = spanY >> 1;
				while (tileY != endY) {
					if (Game.getTile(tileX, tileY) >= 12)
						return true;
					tileY += stepY;
					if ((error += spanX) > spanY) {
						tileX += stepX;
						error -= spanY;
					}
				}
			}
			return false;
		}

		/** Tests whether the other actor's centre lies in a box relative to this centre, mirrored when facing left. */
		private boolean overlapsBox(Actor other, int left, int top, int right, int bottom) {
			int otherX = other.bounds[0] + other.bounds[2] >> 1;
			int otherY = other.bounds[1] + other.bounds[3] >> 1;
			int centerX = bounds[0] + bounds[2] >> 1;
			int centerY = bounds[1] + bounds[3] >> 1;
			int boxLeft;
			int boxRight;
			if (!facingLeft) {
				boxLeft = left;
				boxRight = right;
			} else {
				boxLeft = -right;
				boxRight = -left;
			}
			// tmpRect is shared and static, so this must not be called reentrantly.
			tmpRect[0] = centerX + boxLeft;
			tmpRect[1] = centerY + top;
			tmpRect[2] = centerX + boxRight;
			tmpRect[3] = centerY + bottom;
			return pointInBox(otherX, otherY, tmpRect);
		}

		/**
		 * Clears the per-level links and counters before a level loads. Statics not listed here,
		 * such as selectedItem, ownedItems and ammoCount, keep their values.
		 */
		public static void resetStatics() {
			headActor = null;
			lastSpawned = null;
			playerHealth = null;
			engagedActor = null;
			focusActor = null;
			tetherX=0;
			tetherY=0;
			damageCooldown = 0;
			playerHiding = false;
			Game.currentActor = null;
			Game.boss = null;
			Game.bottomMenu = null;
			Game.lockTimer = 0;
			skipUpdate = false;
			for (int i = 0; i < 32; i++) {
				actorPool[i] = null;
			}
			holdCharge = 0;
		}

		/**
		 * Builds an actor from a level record: [0] kind, [1] id, [2] and [3] position, [5]
		 * starting action, and [6] flags whose bit 1 is the facing. The slots from 4 and 7 onward
		 * differ by kind, as the switch below shows.
		 */
		public Actor(short[] data) {
			entityId = data[1];
			posX = data[2];
			// The fixed-point copies start on whole pixels.
			fixedY = (posY = data[3]) << 8;
			fixedX = posX << 8;
			kind = data[0];
			facingLeft = (data[6] & 1) != 0;
			flags = data[6];
			if (kindSpriteIds[kind] != -1)
				sprite = Game.getSprite(kindSpriteIds[kind]);

			switch (kind) {
		 	case 0: 
		 	drawLayer = 101; 
		 	// Kind 0 creates the shared playerHealth, so later uses of playerHealth[1] assume a kind 0
		 	// actor has been built first.
		 	playerHealth = new int [2];
		 	playerHealth[1] = Game.healthCap;
		 	busy = 2; 
		 	hitPoints = 3;
		 	break;
			case 2:
				drawLayer = 300;
				flags |= 0x80;
				break;
			case 3:
				// For kind 3 the starting action picks the draw layer and how slots 7 and 8 are
				// read; action 17 stores a left and right range around posX.
				if (data[5] == 26)
					drawLayer = 102;
				else
					drawLayer = 1;
				if (data[5] == 17) {
					spawnIndex = posX - data[7];
					spawnX = posX + data[8];
				} else {
					spawnIndex = data[7];
					spawnY = data[8];
				}
				if (data[5] == 0 || data[5] == 15 || data[5] == 32)
					drawLayer = 2;
				this.activeRange = 2;
				rangeLeft = data[9];
				linkedEntityId = data[10];
				break;
			case 4:
				drawLayer = 0;
				if (data[5] == 10 || data[5] == 19) 
					drawLayer = 20;
				spawnIndex = data[4];
				spawnY = data[5];
				rangeLeft = data[7];
				rangeRight = data[8];
				spawnX = data[9];
				lastTileY = data[10];
				activeRange = 2;
				break;
			case 5:
				drawLayer = 300;
				spawnY = data[4];
				rangeLeft = data[7];
				rangeRight = data[8];
				variant = data[9];
				spawnIndex = data[10];
				spawnX = data[11];
				flags |= 0x80;
				break;
			case 6: 
				// A kind 6 actor registers itself as Game.boss, so a later kind 6 in the same
				// level replaces it.
				Game.boss = this;
				spawnIndex = data[7];
				spawnX = data[8];
				rangeLeft = data[9];
				drawLayer = 100;
				break;
				case 8:
				drawLayer = 0;
				rangeLeft = data[11];
				linkedEntityId = data[12];
				lastTileY = data[13];
				variant = data[14];
				energy = data[15];
				break;
			case 9:
				drawLayer = 100;
				// Guards keep their spawn x in rangeLeft as the centre of their patrol range, with
				// slots 7 and 8 giving the tiles allowed to each side.
				rangeLeft = data[2];
				variant = 1;
				dropHint = data[4];
				// dropHint 1 or 3 sets variant 0, which allows the overhead grab in states 2 and
				// 3.
				if (dropHint == 1 || dropHint == 3) 
					variant = 0;
				spawnIndex = data[7];
				spawnX = data[8];
				linkedEntityId = data[9]; 
				lastTileY = data[10];
				rangeRight = data[11];
				guardRank = data[12];
				hitPoints = guardHitPoints[Game.difficultyMode];
				break;
			case 11:
				drawLayer = 99;
				variant = 0;
				params = new int[2];
				// Record values 1, 2 and 3 map to variants 1, 2 and 4.
				if (data[4] == 1) variant = 1;
				else if (data[4] == 2) variant = 2;
				else if (data[4] == 3) variant = 4;
				params[0] = data[7];
				params[1] = data[10];
				chainLength = data[7];
				break;
			case 12:
				drawLayer = 302;
				spawnIndex = data[7];
				spawnY = data[8];
				break;
			case 13:
				drawLayer = 200;
				break;
			case 14:
				drawLayer = -1;
				break;
			case 17:
				spawnIndex = data[7];
				spawnX = data[8];
				rangeLeft = data[9];
				// fall through
			case 27: 
				drawLayer = 1; 
				break;
			case 18:
				drawLayer = 100;
				hitPoints = bonusValues[Game.difficultyMode];
				break;
			case 20: 
				drawLayer = 301; 
				break;
			case 21: 
				drawLayer = 102; 
				// The boss-like kind 21 starts with 600 health, also stored in rangeLeft.
				hitPoints = 600; 
				rangeLeft = hitPoints;
				rangeRight = 0;
				break;
			case 22: 
				energy = data[4]; 
				rangeLeft = data[13]; 
				rangeRight = data[14]; 
				break;
			case 26:
				drawLayer = 100;
				params = new int[2];
				params[0] = data[7];
				params[1] = data[6];
				if (params[1] == 1) facingLeft = true; else facingLeft = false;
				if (sprite != null) sprite.setPalette(params[0]); 
				break;
			default:
				break;
			}
			// Trigger kinds 22 and 23 keep action -1, since they have no animation.
			if (kind != 22 && kind != 23)
			setState(data[5]);
			// The player and kind 1 are dropped onto the first floor below their spawn point.
			if (kind == 0 || kind == 1) {
				settleOnGround();
			} else
			if (kind == 12 || kind == 22 || kind == 8) {
				bounds = new int[4];
				hitBox = new int[4];
				attackBounds = new int[4];
				bounds[0] = data[7] + posX;
				bounds[1] = data[8] + posY;
				bounds[2] = bounds[0] + data[9];
				bounds[3] = bounds[1] + data[10];
				if (kind == 22) {
					hitBox[0] = posX;
					hitBox[1] = posY;
					hitBox[2] = hitBox[0] + data[11];
					hitBox[3] = hitBox[1] + data[12];
				}
			} else 
			if (kind == 23) {
				bounds = new int[4];
				hitBox = new int[4];
				attackBounds = new int[4];
				bounds[0] = data[7] + posX;
				bounds[1] = data[8] + posY;
				bounds[2] = bounds[0] + data[9];
				bounds[3] = bounds[1] + data[10];
				// Kind 23 records its bounds as a box in Game.switchZones. The array must have room
				// at switchZoneCount.
				Game.switchZones[Game.switchZoneCount] = new int[5];
				Game.switchZones[Game.switchZoneCount][0] = bounds[0];
				Game.switchZones[Game.switchZoneCount][1] = bounds[1];
				Game.switchZones[Game.switchZoneCount][2] = bounds[2];
				Game.switchZones[Game.switchZoneCount][3] = bounds[3];
				Game.switchZoneCount++;
			} else 
			if (kind  == 5) {
				bounds = new int[4];
				hitBox = new int[4];
				attackBounds = new int[4];
				bounds[0] = posX;
				bounds[1] = posY;
				bounds[2] = bounds[0] + data[12];
				bounds[3] = bounds[1] + data[13];
			} else
				updateBounds();
		}

		/** Moves down one tile at a time until the collision check reports ground. */
		private void settleOnGround() {
			// This loops until onGround is set by the collision check. If there is no ground below,
			// it never ends.
			while (true) {
				velY = 1;
				updateCollision(true);
				velY = 0;
				if (onGround)
					return;
				posY += 30;
			}
		}

		/**
		 * Restores map changes after a load: kind 4 in actions 32 to 34 and kind 3 in action 30
		 * mark their boxes back into the tile map, and kind 1 in action 3 only gets draw layer 1.
		 */
		public final void applyLoadedState(short[] entityRecord) {
			if (kind == 1 && entityRecord[5] == 3) {
				drawLayer = 1;
				return;
			}
			if (kind == 4 && (action == 32|| action == 33 || action == 34)) {
				markTiles(hitBox, false);
				return;
			}
			if (kind == 3 && action == 30) {
				markTiles(bounds, false);
				return;
			}
		}
		/**
		 * Script events: type 0 raises drawLayer by state, type 1 clears flag 0x20 (state 1) or
		 * sets 0x20 (state 0) or 0x10 (state 2), and type 2 runs this actor's script.
		 */
		final void handleEvent(int type, int state) {
			switch (type) {
			case 0:
				if (state == 0) break;
				drawLayer += state;
				break;
			case 1:
				if (state == 1)
					flags &= -33;
				else
					if (state == 0)
						flags |= 0x20;
					else if (state == 2)
						flags |= 0x10;
				break;
			case 2:
				Game.startActorScript(this);
				break;
			default:
				break;
			}
		}
		/**
		 * A negative animWaitTicks blocks any new wait.
		 */
		private void setWait(int ticks) {
			if (animWaitTicks >= 0) animWaitTicks = ticks;
		}
	private void clearWait() {
				animWaitTicks = 0;
		}
		/** Restarts the current action's animation from its first frame. */
		final void resetAnimation() {
			animFrameIndex = 0;
			frameTick = 0;
			actionTicks = 0;
		}
		public final boolean updateAndDraw() {
			// Ropes only draw themselves; their collision with the player happens inside drawRope.
			if (kind == 8) {
				drawSlideRope();
				return true;
			}
			// waveCleared drops one second after the last pointer event.
			if (System.currentTimeMillis() - Game.lastPointerTime > 1000)
					waveCleared = false;
			if (isOnScreen()) {
			// The camera top is lowered by 64 only while drawing, so actors appear 64 pixels lower
			// on screen; it is restored before the method leaves this block.
			Game.cameraLeft -= 0;
			Game.cameraTop -= 64;
			if (kind == 11) drawChain(canvas);
			else 
			if ((flags & 128) == 0)
				if (kind == 0 && action == 127)
					drawSwingPose(canvas);
				else {
					// In action 231 the tether line is drawn only while the player has not yet
					// passed within 30 pixels of the focus actor.
					if (kind == 0 && action == 231 && focusActor != null &&
					((facingLeft && this.posX > focusActor.posX - 30)
						|| (!facingLeft && this.posX < focusActor.posX + 30)))
					drawTether(canvas);
					draw(Game.cameraLeft, Game.cameraTop);
				}
			// The tether segments run from the hit box centre to tetherX and tetherY; the
			// expression hitBox[0] + hitBox[2] << 7 is the centre in 24.8 fixed point.
			if (kind == 0 && (tetherX != 0|| tetherY != 0) && (action == 123 || action == 124
				 || action == 125 || action == 126 || action == 127)) {
				updateBounds();
				drawSegments(canvas, Game.sprites[14], 20, hitBox[0] + hitBox[2] << 7,
					 hitBox[1] + hitBox[3] << 7, tetherX, tetherY);
			}  else if (kind == 0 && partner != null && (action == 131 || action == 157)) {
				updateBounds();
				drawSegments(canvas, Game.sprites[14], 20, hitBox[0] + hitBox[2] << 7,
					hitBox[1] + hitBox[3] << 7,
					partner.bounds[0] + partner.bounds[2] << 7,
					partner.bounds[1] + partner.bounds[3] << 7);
			}
			Game.cameraLeft += 0;
			Game.cameraTop += 64;
			}
			if (kind == 0) {
				if (action == 116) {
					// While aiming in action 116 the frame follows aimAngle and the animation does
					// not advance.
					animFrameIndex = (aimAngle - 30 + 10) / 20;
						return true;
				} 
			}
			// Animation is frozen while paused, except for actors using sprite 17.
			if (!Game.paused || sprite == Game.sprites[17]) {
				if (animWaitTicks > 0) {
					animWaitTicks--;
					// Reaching zero goes on to -1, which keeps setWait from starting a new wait
					// until clearWait runs.
					if (animWaitTicks == 0) animWaitTicks--;
				} else 
					advanceFrame();
			} 
			return true;
		}
		/**
		 * Message handler through which other actors affect the player: code selects the reaction,
		 * data and data2 carry an action or coordinates, and instigator is the sender. Codes
		 * without a case only refresh the bounds.
		 */
		private void onInteract(int code, int data, int data2, Actor instigator) {
			// A hurt message (code 4) that arrives while the player is airborne becomes code 18, a
			// hit that knocks them into a fall.
			if (code == 4 && isAirborneType(Game.currentActor.action)) {
				code = 18;
				velX = 0;
			}
			switch (code) {
			case 29:
				facingLeft = !instigator.facingLeft;
				setState(13);
				velX = facingLeft ? 1024 : -1024;
				break;
			case 8: 
			case 24:
				setState(data);
				accelY = 0;
				velY = 0;
				velX = 0;
				// The player snaps to the sender's hit box corner when the sender is in action 6,
				// otherwise to its body box corner.
				if (instigator.action == 6) {
					posX = instigator.hitBox[0];
				posY = instigator.hitBox[1];
				} else {
	  		posX = instigator.bounds[0];
	 	 	posY = instigator.bounds[1];
				}
				break;
			case 9:
			case 25:
				// Only takes effect when the player is already in the given action; the jump
				// velocity is the distance to the sender's corner in fixed point.
				if (action == data) {
					velX = (instigator.bounds[0] - posX) << 8;
					velY = (instigator.bounds[1] - posY) << 8;
					posX = instigator.bounds[0];
					posY = instigator.bounds[1];
					accelY = 2048;
					applyAlign(48, 32);
				}
				break;
			case 35:
				{ 
					Game.playSound(17); 
					break; 
				}
			// A parry: the player stops in action 9, nudged 4 pixels when the sender is kind 21.
			case 34:
				if (instigator.kind == 21) 
					posX += facingLeft ? 4 : -4;
				accelY = 0;
				velY = 0;
				velX = 0;
				setState(9);
				break;
			case 18:
				applyDamage(instigator);
				setState(48);
				Game.playSound(14);
				break;
			case 30:
				setState(data);
				// 2389 is about 9.3 pixels per tick, kept in the current direction.
				velX = velX > 0 ? 2389 : -2389;
				break;
			case 6:
				setState(data);
				// Action 119 keeps the current y, and every other action takes the sender's y.
				posX = data2;
				if (data != 119)
					posY = instigator.posY;
				accelY = 0;
				velY = 0;
				velX = 0;
				break;
			case 37:
				posX = data;
				posY = data2;
				setState(156);
				break;
			case 20:
			case 28:
				setState(48);
				if (applyDamage(instigator) && instigator.kind == 21)
					playerHealth[1]++;
				Game.currentActor.hitPoints = 3;
				break;
			case 11:
				// A launch: data is the horizontal speed in pixels and its sign gives the facing,
				// data2 the vertical speed. Zero horizontal speed uses action 26 and any other
				// uses 24.
				if (data != 0)
					facingLeft = data < 0 ? true : false;
				if (data == 0) {
					setState(26);
				} else {
					setState(24);
				}
				posY = instigator.bounds[1];
				velY = data2 << 8;
				velX = data << 8;
				break;
			case 26:
				facingLeft = instigator.facingLeft;
				velX = facingLeft ? 5461 : -5461;
				velY = -5461;
				accelY = 2048;
				applyAlign(48, 32);
				break;
			// Bit 8 raises the player's busy state for one tick, and runStateMachine clears it
			// again.
			case 31:
				if (busy > 1) 
					busy |= 8;
				break;
			case 32:
				// Bit 4 suppresses item use for one tick; a player at busy 1 or below within 200
				// pixels is set to 0.
				if (busy > 1)
					busy |= 4;
				else {
					int d;
					if ((d = posX - instigator.posX) > -200 && d < 200)
						busy = 0;
				}
				break;
			case 21:
				// Fall damage: the fall height in tiles above 8 is subtracted, so a 12-tile fall
				// costs 4 health; the result is floored at 0 and the level ends.
				playerHealth[1] -= (posY - baseY) / 30 - 8;
				if (playerHealth[1] < 0)
					playerHealth[1] = 0;
				Game.levelDone = true;
				break;
			case 4:
				// Invulnerable actions ignore the hurt message completely.
				if (Game.currentActor.action == 6 || Game.currentActor.action == 7
						|| Game.currentActor.action == 55 || Game.currentActor.action == 135
						|| Game.currentActor.action == 136 || Game.currentActor.action == 134)
					return;
				if (action != 12 && applyDamage(instigator)) {
					Game.currentActor.hitPoints = 3;
					if (Game.currentActor.action == 118)
						tutorialDone = true;
					if (Game.currentActor.action == 49 || Game.currentActor.action == 50
						|| Game.currentActor.action == 51 || Game.currentActor.action == 52
						|| Game.currentActor.action == 53 || Game.currentActor.action == 79
						|| Game.currentActor.action == 80 || Game.currentActor.action == 80) {
						setState(81);
					} else if (Game.currentActor.action == 42 || Game.currentActor.action == 43
							|| Game.currentActor.action == 44) {
						setState(45);
						facingLeft = instigator.posX < posX;
						velX = facingLeft ? 1024 : -1024;
						if (hasWallAhead())
							velX = 0;
					} else {
						// A hit during the timed hang 67 aligns with the old bounds (bit 1) and
						// the box's top-left corner before action 12.
						if (action == 67)
							applyAlign(12, 2177);
						else
							setState(12);
						if (Game.currentActor.action == 37
								&& (instigator.kind == 10 || instigator.kind == 27))
							setState(12);
						if (Game.currentActor.action != 88
							&& Game.currentActor.action != 37) {
							if (instigator.kind == 9 || instigator.kind == 6
								|| instigator.kind == 21)
							facingLeft = instigator.posX < posX;
							if (instigator.kind != 27)
							velX = facingLeft ? 1024 : -1024;
						}
						if (hasWallAhead())
						velX = 0;
					}
				}
				// This second call only applies when the first did not, since a successful call
				// sets damageCooldown; kind 21 then gives back one health.
				if (applyDamage(instigator) && instigator.kind == 21)
					playerHealth[1]++;
				break;
			default:
				break;
				}
			if (boundsDirty)
				updateBounds();
		}
		/**
		 * Replaces linkedEffect with a newly spawned child; the old child is dropped without
		 * release.
		 */
		private void spawnAndLink(int childKind, int imageIndex, int state, int childDrawOrder) {
			if (linkedEffect != null) 
				linkedEffect = null;
			spawnChild(childKind, imageIndex, state, childDrawOrder);
			// lastSpawned is cleared after linking, so spawnChild's static result does not
			// linger.
			linkedEffect = lastSpawned;
			lastSpawned = null;
		}
		/**
		 * Spawns a child and adds it to the active entity list instead of linking it.
		 */
		private void spawnAndAdd(int childKind, int imageIndex, int state, int childDrawOrder) {
			spawnChild(childKind, imageIndex, state, childDrawOrder);
			Game.addEntity(lastSpawned);
		}
		/**
		 * Creates an actor at this one's position and facing. The new actor is published through
		 * lastSpawned, and drawLayer takes the last argument.
		 */
		public final void spawnChild(int childKind, int imageIndex, int state, int childDrawOrder) {
			Actor actor;
			lastSpawned = actor = new Actor();
			actor.entityId = -1;
			// A distance of 0 keeps the child inside activeRange until updateDistance runs.
			actor.distance = 0;
			actor.kind = childKind;
			actor.sprite = Game.getSprite(imageIndex);
			actor.setState(state);
			actor.drawLayer = childDrawOrder;
			actor.posX = posX;
			actor.posY = posY;
			actor.facingLeft = facingLeft;
			actor.updateBounds();
		}
		public final void releaseLinkedEffect() {
			if (linkedEffect != null) {
				linkedEffect.release();
				linkedEffect = null;
			}
		}
	// Physics
	// Sprite data
	// State

	public final void update() {
		// positions are kept in 24.8 fixed point
		fixedX += posX - (fixedX >> 8) << 8;
		// The integer parts are reloaded from posX and posY first, then velocity is added, then
		// acceleration is added to velocity. A velX of 3413 moves about 13.3 pixels per tick.
		fixedY += posY - (fixedY >> 8) << 8;
		fixedX += velX;
		fixedY += velY;
		velX += accelX;
		velY += accelY;
		accelX = 0;
		accelY = 0;
		posX = fixedX >> 8;
		posY = fixedY >> 8;
		switch(kind) {
			case 0:
				runStateMachine();
				break;
			case 4:
				// Many kinds only run their logic while isOnScreen reports them within activeRange
				// and on screen.
				if (isOnScreen()) {
					handleInteraction();
				}
				break;
			case 21:
				think();
				break;
			case 17:
				if (isOnScreen()) {
					updateHandhold();
				}
				break;
			case 22:
				resolveTriggers();
				break;
			case 27:
				if (isOnScreen()) {
					handleHitTrigger();
				}
				break;
			case 26:
				updateSpringboard();
				break;
			case 9:
				// While off screen, this actor is frozen unless it is in action 2 or 3 with a
				// positive spawnIndex or spawnX, or in action 6.
				if (!isOnScreen() && (
					(action != 3 && action != 2) ||
					(spawnIndex <= 0 && spawnX <= 0)
				) && action != 6) {
					if (
						(
							Math.abs(Game.currentActor.posY - posY) >= 30 ||
							Math.abs(Game.currentActor.posX - posX) > 240
						) &&
						engagedActor != null &&
						engagedActor == this
					) {
						// A guard left behind when the player is a tile row away or more than 240
						// pixels off stops engaging and releases the game lock.
						flags &= ~0x10;
						Game.lockTimer = 0;
						busy = 0;
					}
					velY = 0;
					velX = 0;
				} else {
					tickGuard();
				}
				break;
			case 2:
				saveState();
				break;
			case 7:
				removeWhenAnimDone();
				break;
			case 8:
				handleTouchAction();
				break;
			case 3:
				if (isOnScreen()) {
					updateProp();
				}
				break;
			case 12:
				if (isOnScreen()) {
					updateIcon();
				}
				break;
			case 5:
				applyInteraction();
				break;
			case 11:
				updateChainSwing();
				break;
			default:
				break;
		}
		// Behaviour code that changed action refreshes the boxes here so the next frame's tests
		// see the new frame.
		if (boundsDirty) {
			updateBounds();
		}
		// Keeps flag bit 1 in step with facingLeft for the sprite drawing calls.
		if (facingLeft) {
			flags |= 1;
		} else {
			flags &= ~1;
		}
	}
	
	/**
	 * True only while selectedItem is zero and the player is in one of the listed actions.
	 */
	private static boolean isPlayerStriking() {
		// Only the unarmed item 0 deals melee damage.
		if (selectedItem != 0) {
			return false;
		}
		switch (Game.currentActor.action) {
			case 75:
			case 76:
			case 77:
			case 44:
			case 94:
			case 108:
				return true;
		}
		return false;
	}
	
	/**
	 * Actions in which the player counts as in the air for hurt messages, handholds and chain
	 * grabs.
	 */
	private static boolean isAirborneType(int type) {
		switch (type) {
			case 18:
			case 19:
			case 21:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 40:
			case 41:
			case 132:
			case 133:
			case 48:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Actions in which the player counts as on the ground; selectTarget drops a kind 17 focus
	 * outside them.
	 */
	private static boolean isGroundType(int type) {
		switch (type) {
			case 0:
			case 4:
			case 28:
			case 14:
			case 1:
			case 15:
			case 88:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Player tick: it handles health regeneration, death and the game lock, runs updateCollision,
	 * then dispatches on action through labelled blocks. A case ending with break finished skips
	 * to the shared checks, break toAirborne runs the airborne block, break toStand runs the
	 * step-up test and then the grounded input, break toGround runs only the grounded input, and a
	 * plain break runs the idle input after the switch.
	 */
	private void runStateMachine() {
		if (Game.currentActor.action == 231 || Game.currentActor.action == 123) {
			comboActive = true;
		} else {
			comboActive = false;
		}
		// Refills playerHealth[1] by one every second frame until it reaches Game.healthCap;
		// reaching it sets regenDelay to -1, which stops both the refill and the countdown
		// below.
		if (regenDelay == 0 && playerHealth[1] < Game.healthCap && busy == 2 && Game.currentLevel != 2) {
			if (Game.screenFrames % 2 == 0) {
				playerHealth[1]++;
				Game.hudDirty = true;
				if (playerHealth[1] == Game.healthCap) {
					regenDelay = -1;
				}
			}
		} else if (regenDelay >= 0) {
			regenDelay--;
		}
		// Debug free movement moves 20 pixels per tick and skips all physics.
		if (debugEnabled && freeMoveOn) {
			velY = 0;
			velX = 0;
			if (Game.isKeyPressed(4112) || Game.isKeyHeld(4112)) {
				posX -= 20;
			} else if (Game.isKeyPressed(8256) || Game.isKeyHeld(8256)) {
				posX += 20;
			} else if (Game.isKeyPressed(16388) || Game.isKeyHeld(16388)) {
				posY -= 20;
			} else if (Game.isKeyPressed(33024) || Game.isKeyHeld(33024)) {
				posY += 20;
			}
			return;
		}
		if (action == 175 && (Game.isKeyPressed(33024) || Game.isKeyPressed(16388) || Game.isKeyPressed(2) || Game.isKeyPressed(8))) {
			Game.clearKeyState();
		}
		if (damageCooldown > 0) {
			damageCooldown--;
		}
		// With no health left, an actor on the ground plays action 55 first; otherwise the game state
		// switches at once.
		if (playerHealth[1] <= 0) {
			if (onGround) {
				setState(55);
			} else {
				Game.setScreen(Game.STATE_LEVEL_FAILED);
				Game.screenFrames = 0;
			}
		}
		// While busy bit 0x10 (outside action 55) or bit 0x80 is set, another actor controls the
		// player, so only the bounds are refreshed.
		if (((busy & 0x10) != 0 && action != 55) || (busy & 0x80) != 0) {
			onGround = false;
			updateBounds();
			return;
		}
		// velY is capped at 6826 (about 26.7 units per tick); terminalFallTicks counts consecutive
		// capped ticks and resets to 0 on any tick below the cap.
		if (velY > 6826) {
			velY = 6826;
			terminalFallTicks++;
		} else {
			terminalFallTicks = 0;
		}
		// While the game lock is running, busy is held at 1 or below; once the lock ends it
		// is raised to 2 and the 60-tick countdown restarts.
		if (Game.lockTimer > 0) {
			if (busy > 1) {
				busy = 1;
			}
		} else if (busy <= 1) {
			busy = 2;
			regenDelay = 60;
		}
		// Wall resolution only runs for actions up to 48; the higher actions position the player
		// themselves.
		updateCollision(action <= 48);
		canCatchHold = false;
		canJump = false;
		canSideJumpLeft = false;
		canSideJumpRight = false;
		canAttack = false;
		canGrabLedge = false;
		canDropDown = false;
		canWallCatch = false;
		canGrabOverhead = false;
		finished: {
			toGround: {
				toStand: {
					toAirborne: {
						switch (action) {
							case 0:
								break toStand;
							case 1:
							case 4:
							case 14:
							case 28:
							case 88:
							case 142:
								break toGround;
							case 5:
							case 6:
							case 7:
								// Door actions 5 to 7 play the door sound every tick until the
								// animation ends.
								Game.playSound(Game.doorEffect);
								if (isAnimDone()) {
									Game.verticalJump = false;
									flags |= 0x40;
									if (action != 6 && action != 5) {
										setState(0);
									} else if (partner != null) {
										// A door whose partner has spawnX 1 needs every key; on
										// passing, the keys are used up. The player appears at the
										// bottom centre of the partner's box facing its spawnIndex
										// bit 1.
										if (partner.spawnX != 1 || Game.keysCollected == Game.keysRequired) {
											facingLeft = (partner.spawnIndex & 1) != 0;
											posX = partner.bounds[0] + partner.bounds[2] >> 1;
											posY = partner.bounds[3];
											updateBounds();
											if (partner.spawnX == 1) {
												Game.playSound(Game.unlockEffect);
												Game.keysCollected = 0;
											}
											setState(7);
											setLinked(null);
										}
									} else {
										setState(150);
									}
									velX = 0;
								}
								break finished;
							case 8:
								carried = null;
								velX = 0;
								velY = 0;
								accelY = 0;
								// During landing recovery a jump press turns it into a jump
								// (action 24), and holding key 94324 hands control to the standing
								// input at once.
								if (Game.isKeyPressed(16388) || (facingLeft && Game.isKeyPressed(2)) || (!facingLeft && Game.isKeyPressed(8))) {
									setState(24);
									linkedEffect = null;
								}
								if (Game.isKeyHeld(94324)) {
									linkedEffect = null;
									handleStandingInput();
								} else if (isAnimDone()) {
									linkedEffect = null;
									// A tile code above 12 at head height means the player cannot
									// stand, so recovery ends crouched (88).
									setState(tileTop > 12 ? 88 : 0);
								} else if ((!facingLeft && (tileFoot == 14 || tileFoot == 15)) || (
									facingLeft &&
									(tileFoot == 17 || tileFoot == 16)
								) || (
									!facingLeft &&
									tileFoot == 12
								) || (
									facingLeft &&
									tileFoot == 13
								)) {
									startSlopeSlide();
								}
								break finished;
							case 9:
								accelY = 0;
								velY = 0;
								velX = 0;
								if (!Game.isKeyHeld(16388)) {
									handleStandingInput();
									flags &= ~0x40;
								}
								if (isAnimDone()) {
									flags |= 0x40;
									releaseLinkedEffect();
								}
								break finished;
							case 11:
								accelY = 0;
								velY = 0;
								velX = 0;
								velX = facingLeft ? 2304 : -2304;
								if (isAnimDone()) {
									flags |= 0x40;
									if (!handleStandingInput()) {
										handleGroundInput();
									}
								}
								break finished;
							case 12:
							case 13: {
								// Knock-back speed halves every tick: 1024, 512, 256 and so on.
								velX /= 2;
								velY = 0;
								accelY = 0;
								if (linkedEffect != null && linkedEffect.kind == 12) {
									releaseLinkedEffect();
								} else if (linkedEffect != null) {
									linkedEffect.facingLeft = facingLeft;
									linkedEffect.posX = posX;
									linkedEffect.posY = posY;
								}
								if (!onGround && headActor == null) {
									startFall(0);
								}
								int wallTile = facingLeft ? rightSideTile : leftSideTile;
								if (wallTile >= 19) {
									velX = 0;
								}
								if (isAnimDone()) {
									linkedEffect = null;
									handleStandingInput();
								}
								if (busy == 2) {
									regenDelay = 60;
								}
								break finished;
							}
							case 15:
								// stateTimer must exceed 2 before a ledge grab is tried, so a grab
								// cannot fire on the first ticks of the climb.
								runTicks++;
								if (velX != 0) {
									// While running into a wall tile of 19 or more, a wall 1 to 3
									// rows high starts step-up actions 164 to 166; a taller wall
									// starts the wall climb 38 or a ledge grab.
									int track = facingLeft ? leftWallRows : rightWallRows;
									int wallTile = facingLeft ? leftSideTile : rightSideTile;
									if (wallTile >= 19) {
										if (track == 1 && headActor == null) {
											velX = 0;
											velY = 0;
											setState(164);
											break finished;
										}
										if (track == 2 && headActor == null) {
											velX = 0;
											velY = 0;
											setState(165);
											break finished;
										}
										if (track == 3 && headActor == null) {
											velX = 0;
											velY = 0;
											setState(166);
											break finished;
										}
										if (runTicks > 2 && hasSolidColumnAhead()) {
											if (tryGrabLedge()) {
												accelY = 0;
												velY = 0;
												velX = 0;
												break finished;
											}
											setState(38);
											velX = 0;
											// The wall climb starts upward at 4096 (16 pixels per
											// tick).
											velY = -4096;
											break finished;
										}
									}
								}
								break toStand;
							case 18:
							case 21:
							case 22:
							case 24:
							case 25:
							case 41:
								canWallCatch = true;
								break toAirborne;
							case 19:
							case 40:
							case 48:
								canWallCatch = true;
								canCatchHold = true;
								canGrabLedge = true;
								canGrabOverhead = true;
								if ((ownedItems & 2) != 0) {
									canAttack = true;
								}
								// Falling actions land when the foot probes find solid tiles of 12
								// or more, floor 7, or tile 3; tile 3 lands in the hang state 152.
								if ((prevAction != 145 && tileFoot >= 12 && tileAboveFoot >= 12 && tileAboveFoot != 23) || tileFoot >= 12 || tileBelowFoot >= 12 || tileFoot == 7
										|| tileFoot == 3 || tileBelowFoot == 3) {
									landOnGround(tileFoot == 3 || tileBelowFoot == 3);
								} else {
									accelY = 2048;
									// Falling between two walls wedges the player in action 34;
									// the one-pixel velX nudge makes updateCollision treat both
									// sides.
									if (isBetweenWalls()) {
										applyAlign(34, 32);
										velX = 1;
										updateCollision(true);
										velX = 0;
										velY = 2048;
										accelY = 0;
									} else if (hasWallAhead()) {
										// A wall catch needs a jump press recorded in rangeRight,
										// a tile 20 wall on the facing side, no ceiling and no
										// recent drop from 145; the player snaps to the wall and
										// clings in 149.
										if (canWallCatch && prevAction != 145 && rangeRight != 0 && !ceilingBlocked && (!facingLeft ? rightSideTile == 20 : leftSideTile == 20)) {
											rangeRight = 0;
											accelY = 0;
											accelX = 0;
											velY = 0;
											velX = 0;
											if (facingLeft) {
												posX = bounds[0] / 30 * 30 + 1;
											} else {
												posX = bounds[2] / 30 * 30 + 30 - 1;
											}
											setState(149);
											break finished;
										}
										if (velX != 0) {
											// Against a wall, horizontal speed drops to 682 in the
											// same direction.
											velX = velX > 0 ? 682 : -682;
										}
									}
									if (action != 40 && isAnimDone()) {
										setState(40);
									}
								}
								if (tutorialDone) {
									setState(35);
								}
								break finished;
							case 20:
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									setState(21);
									// Jump from the wind-up 20: 3413 across (about 13.3 pixels per
									// tick) and 7168 up.
									velX = facingLeft ? -3413 : 3413;
									velY = -7168;
								}
								break finished;
							case 23:
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									setState(24);
									// The wind-up 23 jumps straight up when Game.verticalJump is
									// set.
									velX = Game.verticalJump ? 0 : (facingLeft ? -3413 : 3413);
									velY = -7168;
								}
								break finished;
							case 26:
							case 27:
							case 132:
							case 133:
								break toAirborne;
							case 29:
								// Leaving the slope tiles ends the slide in a fall.
								if (
									tileFoot != 13 &&
									tileBelowFoot != 13 &&
									tileFoot != 12 &&
									tileBelowFoot != 12 &&
									tileFoot != 24 &&
									tileFoot != 25 &&
									tileFoot != 26 &&
									tileFoot != 27 &&
									tileFoot != 14 &&
									tileFoot != 15 &&
									tileFoot != 16 &&
									tileFoot != 17
								) {
									setState(48);
								}
								// On a 13 slope, holding right walks up it in action 30, a key
								// 16390 press jumps and anything else slides down; tile 12 is the
								// mirror case with keys 4112 and 2.
								if (tileFoot == 13) {
									if (Game.isKeyHeld(8256) || Game.isKeyHeld(8)) {
										facingLeft = false;
										setState(30);
										velX = facingLeft ? -1024 : 1024;
										velY = 1024;
									} else if (Game.isKeyPressed(16390)) {
										velY = 0;
										velX = 0;
										setState(24);
									} else {
										startSlopeSlide();
									}
								} else if (tileFoot == 12) {
									if (Game.isKeyHeld(4112) || Game.isKeyHeld(2)) {
										facingLeft = true;
										setState(30);
										velX = facingLeft ? -1024 : 1024;
										velY = -1024;
									} else if (Game.isKeyPressed(16396)) {
										velY = 0;
										velX = 0;
										setState(24);
									} else {
										facingLeft = false;
										startSlopeSlide();
									}
								} else if (Game.isKeyPressed(16398)) {
									velY = 0;
									velX = 0;
									setState(24);
								}
								break finished;
							case 30:
								if (tileFoot == 13) {
									velX = facingLeft ? -1024 : 1024;
									velY = 1024;
								} else if (tileFoot == 12) {
									velX = facingLeft ? -1024 : 1024;
									velY = -1024;
								}
								if ((!facingLeft && !Game.isKeyHeld(8256) && !Game.isKeyHeld(8)) || (facingLeft && !Game.isKeyHeld(4112) && !Game.isKeyHeld(2))) {
									startSlopeSlide();
								}
								if ((tileFoot == 20 && tileAboveFoot != 13 && tileAboveFoot != 12) || (tileBelowFoot == 20 && tileFoot != 13 && tileFoot != 12)) {
									if (!Game.isKeyHeld(4112) && !Game.isKeyHeld(8256)) {
										setState(0);
									} else {
										applyAlign(15, 16384);
									}
									velY = 0;
								} else if (tileFoot == 0 && ((!facingLeft && tileBelowFoot != 13) || (facingLeft && tileBelowFoot != 12))) {
									startFall(0);
								}
								// A tile 20 at the head's top-left stops vertical motion while
								// walking on a slope.
								if (Game.getTile(bounds[0] / 30, bounds[1] / 30) == 20) {
									velY = 0;
								}
								break finished;
							case 32:
								if (partner == null) {
									startFall(0);
								}
								break finished;
							case 33:
								if (Game.isKeyPressed(33024)) {
									startFall(velY);
								}
								break finished;
							case 34:
								// The wedge ends in action 33 once a side wall is missing.
								if (!isBetweenWalls()) {
									setState(33);
									velY = 0;
								}
								if (isAnimDone()) {
									flags |= 0x40;
								}
								break finished;
							case 35:
							case 37:
							case 178:
								if (!onGround && headActor == null) {
									canJump = false;
									startFall(0);
									break finished;
								}
								// The roll 35 moves at 4778 (about 18.7 pixels per tick); crawl 37
								// stops and recentres against a wall or when the direction keys
								// are released.
								if (action == 35) {
									velX = facingLeft ? -4778 : 4778;
								}
								if (hasWallAhead() && velX != 0) {
									velX = 0;
									applyAlign(action, 4);
								}
								if (action == 37 && velX != 0 && !Game.isKeyHeld(4112) && !Game.isKeyHeld(8256)) {
									velX = 0;
									applyAlign(88, 4);
								}
								if (isAnimDone()) {
									velX = 0;
									velY = 0;
									// Returns to crouch (88) if it came from there; otherwise it
									// stands, switching to crouch when tileTop is above 12.
									setState(prevAction == 88 ? 88 : 0);
									if (action == 0) {
										computeFloorOffset();
										if (tileTop > 12) {
											setState(88);
										}
									}
									if (tutorialDone) {
										tutorialDone = false;
									}
								}
								break finished;
							case 36:
							case 84:
							case 85:
								if (partner == null) {
									handleStandingInput();
								}
								canJump = true;
								break finished;
							case 38:
								canCatchHold = true;
								// During the wall climb, gravity is reduced to 682 while the
								// forward key is held and the player is still rising.
								accelY = 682;
								if ((facingLeft ? Game.isKeyHeld(4112) : Game.isKeyHeld(8256)) && velY < 0) {
									canGrabLedge = true;
									if (isAnimDone()) {
										boolean ledgeFound = false;
										int ledgeRow = (bounds[1] + 16) / 30;
										int targetTileX;
										int nextTileX;
										if (facingLeft) {
											targetTileX = (bounds[0] - 7) / 30;
											nextTileX = targetTileX + 1;
										} else {
											targetTileX = (bounds[2] + 7) / 30;
											nextTileX = targetTileX - 1;
										}
										// Looks for a ledge in the probe row and the row above it
										// before trying the grab.
										for (int step = 0; step < 2; step++) {
											ledgeRow -= step;
											if (Game.getTile(targetTileX, ledgeRow) >= 19 && Game.getTile(targetTileX, ledgeRow - 1) <= 0 && Game.getTile(nextTileX, ledgeRow) <= 0
													&& Game.getTile(nextTileX, ledgeRow - 1) <= 0) {
												ledgeFound = true;
												break;
											}
										}
										if (ledgeFound && tryGrabLedge()) {
											accelY = 0;
											velY = 0;
											velX = 0;
										}
									}
									break finished;
								}
								canGrabLedge = false;
								velX = 0;
								// Releasing the forward key turns the climb into the slide-down 39
								// for 5 ticks.
								velY = 2048;
								stateTimer = 5;
								applyAlign(39, 36);
								break finished;
							case 39:
								// Pushing up or toward the wall during the slide-down kicks off
								// the wall in action 121.
								if (!Game.isKeyHeld(16388) && (!facingLeft || !Game.isKeyHeld(8264)) && (facingLeft || !Game.isKeyHeld(4114))) {
									if ((facingLeft ? tileFootLeft : tileFootRight) != 20) {
										startFall(0);
									}
									if (tileFoot == 7) {
										posY -= velY >> 8;
										velY = 0;
										applyAlign(0, facingLeft ? 4096 : 2048);
									}
									if (tileFoot >= 19) {
										handleStandingInput();
										applyAlign(action, facingLeft ? 4096 : 2048);
									}
									// The slide-down ends in the fall 40 when its timer runs out
									// or the player ends up wedged.
									if ((stateTimer == 0 && action == 39) || isBetweenWalls()) {
										applyAlign(40, 8);
										break finished;
									}
									stateTimer--;
									break finished;
								}
								setState(121);
								break finished;
							case 49:
							case 50:
							case 52:
							case 53:
							case 80:
							case 81:
								if (!isAnimDone()) {
									break finished;
								}
								// A turn (49) flips the facing and then runs the idle input after
								// the switch.
								if (action == 49) {
									facingLeft = !facingLeft;
									Game.clearKeyState();
									break;
								}
								if (action == 53) {
									int align = facingLeft ? 2048 : 4096;
									facingLeft = !facingLeft;
									// Action 53 springs off to the other side at 2730 across and
									// 682 up, falling (48) or jumping (24) depending on key 10.
									posX = facingLeft ? bounds[0] : bounds[2];
									velX = facingLeft ? -2730 : 2730;
									velY = -682;
									if (!Game.isKeyHeld(10) && !Game.isKeyHeld(10) && !Game.isKeyPressed(10) && !Game.isKeyPressed(10)) {
										applyAlign(48, align);
										break finished;
									}
									applyAlign(24, align);
									break finished;
								}
								break;
							case 51:
							case 79:
								break;
							case 55:
								// The first tick of the second frame of the death animation sets
								// health to exactly 0, and the level fails when the animation
								// ends.
								if (animFrameIndex == 1 && frameTick == 0) {
									playerHealth[1] = 0;
									linkedEffect = null;
									Game.hudDirty = true;
								}
								velX >>= 2;
								velY = 0;
								accelY = 0;
								if (isAnimDone()) {
									Game.setScreen(Game.STATE_LEVEL_FAILED);
									Game.screenFrames = 0;
								}
								return;
							case 56:
							case 57:
							case 58:
							case 59:
								// Actions 56 to 59 cling to a climbable tile. The side keys check
								// the side tile and the foot tiles before moving, and from level 3
								// they allow a side jump.
								velX = 0;
								velY = 0;
								if (Game.isKeyHeld(4112) && leftSideTile < 12) {
									facingLeft = true;
									if (leftSideTile != 9 && leftSideTile != 11 && leftSideTile != 7 && tileFootLeft != 10 && tileFoot != 10) {
										if (Game.currentLevel >= 3) {
											canSideJumpLeft = true;
										}
										break finished;
									}
									setState(244);
									velX = -1365;
									break finished;
								}
								if (Game.isKeyHeld(2) && leftSideTile < 12) {
									facingLeft = true;
									if (Game.currentLevel >= 3) {
										canSideJumpLeft = true;
									}
									break finished;
								}
								if (Game.isKeyHeld(8) && rightSideTile < 12) {
									facingLeft = false;
									if (Game.currentLevel >= 3) {
										canSideJumpRight = true;
									}
									break finished;
								}
								if (Game.isKeyHeld(8256) && rightSideTile < 12) {
									facingLeft = false;
									if (rightSideTile != 9 && rightSideTile != 11 && rightSideTile != 7 && tileFootRight != 10 && tileFoot != 10) {
										if (Game.currentLevel >= 3) {
											canSideJumpRight = true;
										}
										break finished;
									}
									setState(244);
									velX = 1365;
									break finished;
								}
								if (Game.isKeyHeld(16388)) {
									// tileTop or tileBelowTop at 11 chooses the high jump
									// (208), 7 chooses action 60, and both at 0 chooses holding in
									// place.
									if (tileTop != 11 && tileBelowTop != 11) {
										if (tileBelowTop == 7) {
											applyAlign(60, 513);
											break finished;
										}
										if (tileBelowTop == 0 && tileTop == 0) {
											setState(58);
											velY = 0;
											break finished;
										}
										setState(56);
										velY = -1365;
										break finished;
									}
									setState(208);
									velY = -4437;
									break finished;
								}
								// Holding key 33024 climbs down or drops. It stands up on the
								// ground, falls at 3413 unless the tile above the foot is 9, and
								// from level 4 descends at 2730 instead of 1365.
								if (Game.isKeyHeld(33024)) {
									if (onGround) {
										applyAlign(0, 8201);
										Game.clearKeyState();
										break finished;
									}
									if (tileAboveFoot != 9) {
										startFall(3413);
										posY -= 16;
										break finished;
									}
									if (Game.currentLevel >= 4) {
										applyAlign(57, 8);
										velY = 2730;
										break finished;
									}
									setState(57);
									velY = 1365;
									break finished;
								}
								applyAlign(58, 8);
								break finished;
							case 61:
								if (isAnimDone()) {
									setState(65);
								}
								break finished;
							case 145:
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									posY = bounds[3];
									setState(48);
								}
								// falls through
							case 62:
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									setState(72);
								}
								break finished;
							case 63:
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									if (Game.isKeyHeld(127999)) {
										setState(72);
									} else {
										setState(65);
									}
								}
								break finished;
							case 65:
								if (Game.isKeyPressed(4112)) {
									facingLeft = true;
								}
								if (Game.isKeyPressed(8256)) {
									facingLeft = false;
								}
								if (Game.isKeyPressed(65568) || Game.isKeyHeld(65568) || Game.isKeyPressed(4112) || Game.isKeyPressed(8256)) {
									setState(63);
								}
								break finished;
							case 66:
								// Pushing up or forward from the ledge hang 66 pulls up in 68;
								// only a hang entered from 69 stays until a key is pressed.
								if (prevAction != 69 || Game.isKeyHeld(16388) || (facingLeft && Game.isKeyHeld(4114)) || (!facingLeft && Game.isKeyHeld(8264))) {
									setState(68);
								}
								canDropDown = true;
								break finished;
							case 67:
								// Ends when stateTimer reaches zero or there is no solid tile
								// (code 12 or above) 16 units ahead; the actor is then moved back
								// 15 units and drops.
								if (--stateTimer == 0 || Game.getTile((posX + (facingLeft ? -16 : 16)) / 30, (posY + 16) / 30) < 12) {
									if (!facingLeft) {
										posX -= 15;
									} else {
										posX += 15;
									}
									startFall(0);
									releaseLinkedEffect();
								}
								if (Game.isKeyHeld(16388) || (
									facingLeft &&
									Game.isKeyHeld(4114)
								) || (!facingLeft && Game.isKeyHeld(8264))) {
									releaseLinkedEffect();
									setState(68);
								}
								break finished;
							case 68:
								if (isAnimDone()) {
									releaseLinkedEffect();
									// After the pull-up the player moves 16 pixels onto the ledge
									// and stands or crouches by the head tile.
									posX += facingLeft ? -16 : 16;
									applyAlign(tileTop > 12 ? 88 : 0, 9);
								}
								break finished;
							case 69:
								if (isAnimDone()) {
									setState(66);
								}
								break finished;
							case 72:
								if (isAnimDone()) {
									setState(73);
								}
								break finished;
							case 73:
								if (Game.isKeyPressed(4112)) {
									facingLeft = true;
								} else if (Game.isKeyPressed(8256)) {
									facingLeft = false;
								}
								// In 73 nothing happens until key 16388, 2 or 8 is released; the
								// release launches the player 38 pixels sideways into jump 22.
								if (!Game.isKeyReleasedNow(16388) && !Game.isKeyReleasedNow(2) && !Game.isKeyReleasedNow(8)) {
									break finished;
								}
								if (Game.isKeyReleasedNow(2)) {
									facingLeft = true;
								} else if (Game.isKeyReleasedNow(8)) {
									facingLeft = false;
								}
								posX += facingLeft ? -38 : 38;
								posY += 0;
								velX = facingLeft ? -2048 : 2048;
								velY = -3754;
								setState(22);
								Game.clearKeyState();
								break finished;
							case 74:
								if (isAnimDone()) {
									applyAlign(48, 32);
								}
								break finished;
							case 75:
							case 76:
							case 77:
								canAttack = false;
								checkComboInput();
								if (isAnimDone()) {
									// A queued combo step plays next, otherwise control returns to
									// the standing input.
									if (pendingAction != -1) {
										setState(pendingAction);
										pendingAction = -1;
									} else {
										handleStandingInput();
									}
								}
								break finished;
							case 82:
							case 103:
							case 104:
							case 105:
							case 106:
							case 107:
							case 138:
							case 156:
								break finished;
							case 86:
								// Releasing up or the facing-side key while hanging from a
								// handhold (86) starts the jump wind-up 23.
								if (Game.isKeyReleasedNow(16388) || Game.isKeyReleasedNow(facingLeft ? 2 : 8)) {
									setState(23);
									Game.clearKeyState();
								}
								break finished;
							case 87:
							case 89:
								if (isAnimDone()) {
									if (action == 87) {
										setState(88);
									} else {
										setState(1);
									}
								}
								break finished;
							case 95:
							case 97:
							case 98:
								// The ride states hold only while the player overlaps the partner;
								// losing it starts a fall.
								if (partner != null && (partner == null || intersects(Game.currentActor.bounds, partner.bounds))) {
									// On a kind 4 platform in action 114, a press turns and jumps,
									// and up also sets hitPending for the higher launch in the
									// airborne block.
									if (action == 95 && partner.kind == 4 && partner.action == 114) {
										velY = 0;
										velX = 0;
										if (Game.isKeyPressed(2)) {
											facingLeft = true;
										}
										if (Game.isKeyPressed(8)) {
											facingLeft = false;
										}
										if (Game.isKeyPressed(16388)) {
											hitPending = true;
										}
										if (Game.isKeyPressed(16388) || Game.isKeyPressed(2) || Game.isKeyPressed(8)) {
											setState(24);
										}
										if (Game.isKeyPressed(33024)) {
											startFall(3413);
										}
									}
									break finished;
								}
								partner = null;
								startFall(0);
								break finished;
							case 96:
								accelY = 0;
								accelX = 0;
								velY = 0;
								velX = 0;
								if (partner == null) {
									startFall(0);
								}
								if (isAnimDone()) {
									facingLeft = !facingLeft;
									// Action 96 launches away from its partner at 4437 across, and
									// only upward when the head tile is not 20; the partner goes
									// to 21.
									velX = facingLeft ? -4437 : 4437;
									velY = tileTop == 20 ? 0 : -5802;
									applyAlign(41, 36);
									partner.setState(21);
									setLinked(null);
								}
								break finished;
							case 108:
								if (isAnimDone()) {
									setState(103);
								}
								break finished;
							case 109:
								if (isAnimDone()) {
									// The ledge action 109 moves 46 pixels forward before falling.
									posX += facingLeft ? -46 : 46;
									setState(48);
								}
								break finished;
							case 110:
								velY = 0;
								if (Game.isKeyPressed(65568)) {
									setState(111);
								}
								break finished;
							case 111:
								velY = 0;
								if (isAnimDone()) {
									setState(110);
								}
								break finished;
							case 112:
								accelY = 0;
								accelX = 0;
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									setState(113);
								}
								break finished;
							case 113:
								velX = facingLeft ? -1706 : 1706;
								velY = 0;
								accelY = 0;
								accelX = 0;
								if (isAnimDone()) {
									// Action 113 carries the player forward and, when it ends,
									// places them 60 pixels ahead and 96 lower.
									posX += facingLeft ? -60 : 60;
									posY += 96;
									setState(48);
								}
								break finished;
							case 118:
								if (isAnimDone()) {
									// Calls the three-argument spawnAndLink, which shows icon
									// action 8 above the head only while linkedEffect is empty.
									spawnAndLink(8, posX, bounds[1] - 20);
								}
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									flags |= 0x40;
								}
								break finished;
							case 119:
								velY = 0;
								releaseLinkedEffect();
								if (isAnimDone()) {
									Game.clearKeyState();
									setState(0);
								}
								break finished;
							case 120:
								if (isAnimDone()) {
									if (bossTargetY != -1) {
										// bossTargetY doubles as a pending text index: it is shown
										// once, then set to -1.
										if (Game.loadText(0, 0, bossTargetY, -1)) {
											Game.setScreen(21);
										}
										bossTargetY = -1;
									}
									setState(0);
								}
								break finished;
							case 121:
							case 149:
								accelY = 0;
								accelX = 0;
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									facingLeft = !facingLeft;
									velX = facingLeft ? -4437 : 4437;
									// Kicking off a wall jumps upward unless the head tile is 20,
									// in which case the player just falls.
									velY = tileTop == 20 ? 0 : -5802;
									if (velY == 0) {
										startFall(0);
									} else {
										applyAlign(41, 36);
									}
								}
								break finished;
							case 125:
								// Action 125 applies gravity and then shares the tether handling
								// with 123, 124 and 157.
								accelY = 2048;
								// falls through
							case 123:
							case 124:
							case 157:
								if (action == 157 && partner == null) {
									if (tileFoot == 20) {
										accelY = 0;
										velY = 0;
									}
									break finished;
								}
								if (action == 125) {
									updateTether();
									break finished;
								}
								if (isAnimDone()) {
									flags |= 0x40;
									updateTether();
								}
								break finished;
							case 126:
							case 127:
								engagedActor = null;
								updateSwing();
								break finished;
							case 131:
								if (animFrameIndex == 1 && frameTick == 0) {
									if (partner.linkedEffect != null) {
										partner.releaseLinkedEffect();
									}
									// The pull starts aimed at where the partner will be after
									// nine more ticks, covering an eighth of the gap per tick.
									velX = (partner.fixedX + partner.velX * 9 - fixedX) / 8;
									velY = (partner.fixedY + partner.velY * 9 - fixedY) / 8;
								}
								if (isAnimDone()) {
									engagedActor = null;
									setLinked(null);
									setState(132);
									// After the pull the player leaps in action 132 at 6826 across
									// and 7168 up.
									velX = facingLeft ? -6826 : 6826;
									velY = -7168;
								}
								break finished;
							case 135:
							case 136:
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									flags |= 0x40;
								}
								break finished;
							case 137:
								if (isAnimDone()) {
									flags |= 0x40;
								}
								break finished;
							case 140:
								if (isAnimDone()) {
									setState(88);
								}
								break finished;
							case 141:
								if (isAnimDone()) {
									setState(1);
								}
								break finished;
							case 144:
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									if (partner != null) {
										// The carried partner is drawn just behind the player.
										partner.drawLayer = drawLayer - 1;
									}
									setState(145);
								}
								break finished;
							case 150:
								drawLayer = 99;
								// Action 150 waits until key 33024 is held.
								if (Game.isKeyHeld(33024)) {
									setState(151);
								}
								break finished;
							case 151:
								if (isAnimDone()) {
									setState(0);
								}
								break finished;
							case 152:
								if (onGround) {
									handleStandingInput();
								} else if (stateTimer-- > 0 && tileFoot == 3) {
									if (Game.isKeyHeld(4112)) {
										facingLeft = true;
										setState(153);
									} else if (Game.isKeyHeld(8256)) {
										facingLeft = false;
										setState(153);
									} else if (Game.isKeyPressed(16388) || (facingLeft && Game.isKeyPressed(2)) || (!facingLeft && Game.isKeyPressed(8))) {
										setState(20);
									}
								} else {
									startFall(0);
									// Without tile 3 above, the player falls and moves 31 pixels
									// down, clear of the hang row.
									posY += 31;
								}
								break finished;
							case 153:
								velX = facingLeft ? -3413 : 3413;
								if (leftSideTile >= 12 && velX < 0) {
									velX = 0;
								}
								if (rightSideTile >= 12 && velX > 0) {
									velX = 0;
								}
								if (onGround) {
									handleStandingInput();
								} else if (tileFoot != 3) {
									startFall(0);
								} else if (Game.isKeyPressed(16388) || (facingLeft && Game.isKeyPressed(2)) || (!facingLeft && Game.isKeyPressed(8))) {
									setState(20);
								} else {
									if (Game.isKeyHeld(4112)) {
										facingLeft = true;
										setState(153);
									} else if (Game.isKeyHeld(8256)) {
										facingLeft = false;
										setState(153);
									}
									if (isAnimDone()) {
										accelY = 0;
										accelX = 0;
										velY = 0;
										velX = 0;
										stateTimer = 18;
										setState(152);
									}
								}
								break finished;
							case 158:
								accelY = 0;
								accelX = 0;
								velY = 0;
								velX = 0;
								// falls through
							case 159:
							case 160:
								if (isAnimDone()) {
									handleStandingInput();
								}
								break finished;
							case 164:
							case 165:
							case 166:
								if (isAnimDone()) {
									if (headActor == null) {
										// Step-ups rise one tile per step of action - 163: 164
										// one, 165 two, 166 three, or onto headActor's top. The
										// player also moves forward half a box width.
										posY -= (action - 164 + 1) * 30;
									} else {
										posY = headActor.bounds[1] + 1;
									}
									posX += (
										!facingLeft ? (bounds[2] - bounds[0]) / 2 :
											-(bounds[2] - bounds[0]) / 2
									);
									applyAlign(0, 9);
								}
								break finished;
							case 194:
								releaseLinkedEffect();
								if (isAnimDone()) {
									velX = 0;
									velY = 0;
									setState(210);
								}
								break finished;
							case 208:
								accelY = 341;
								// The high jump ends once its upward speed is gone; gravity is
								// reduced to 341 until then.
								if (velY >= 0) {
									startFall(velY);
								}
								if (isAnimDone()) {
									flags |= 0x40;
								}
								break finished;
							case 209:
								// Hanging along tile 7 (209) stops when the head corner no longer
								// touches tile 7; up climbs, 33024 drops and the side keys shuffle
								// at 682.
								if (
									(facingLeft && Game.getTile(bounds[0] / 30, (bounds[1] + 16) / 30) != 7) ||
									(
										!facingLeft &&
										Game.getTile(bounds[2] / 30, (bounds[1] + 16) / 30) != 7
									)
								) {
									velX = 0;
									setState(210);
								} else if (Game.isKeyPressed(16388)) {
									setState(60);
								} else if (Game.isKeyPressed(33024)) {
									posY += bounds[3] - bounds[1];
									startFall(0);
								} else if (Game.isKeyHeld(4112)) {
									facingLeft = true;
									velX = -682;
								} else if (Game.isKeyHeld(8256)) {
									facingLeft = false;
									velX = 682;
								} else if (isAnimDone()) {
									setState(210);
									velX = 0;
								}
								break finished;
							case 210:
								// At rest under tile 7 (210), up climbs, 33024 drops through (onto
								// the climb state 57 if the foot tile is 9), and the side keys
								// shuffle unless the side tile is not 7, 9 or 11.
								if (isAnimDone()) {
									flags |= 0x40;
									if (Game.isKeyPressed(16388)) {
										setState(60);
									} else {
										if (Game.isKeyHeld(33024)) {
											if (tileFoot == 9) {
												posY += bounds[3] - bounds[1];
												setState(57);
												velY = 1365;
												break finished;
											}
											posY += bounds[3] - bounds[1];
											startFall(3413);
											break finished;
										}
										if (Game.isKeyHeld(4112)) {
											facingLeft = true;
											setState(209);
											velX = -682;
										} else if (Game.isKeyHeld(8256)) {
											facingLeft = false;
											setState(209);
											velX = 682;
										}
									}
									if ((Game.isKeyHeld(4112) || Game.isKeyHeld(8256)) && (
										(facingLeft && leftSideTile != 7 && leftSideTile != 9 && leftSideTile != 11) ||
										(
											!facingLeft &&
											rightSideTile != 7 &&
											rightSideTile != 9 &&
											rightSideTile != 11
										)
									)) {
										velX = 0;
										setState(210);
									}
								}
								break finished;
							case 231: {
								int targetX = moveTarget[0];
								int targetY = moveTarget[1];
								velX = posX < moveTarget[0] ? 3072 : -3072;
								velY = posY < moveTarget[1] ? 3072 : -3072;
								// scale the shorter axis so the move heads straight at the target
								if (Math.abs(moveTarget[0] - posX) > Math.abs(moveTarget[1] - posY)) {
									velY = velY * Math.abs(moveTarget[1] - posY) / Math.max(1, Math.abs(moveTarget[0] - posX));
								} else {
									velX = velX * Math.abs(moveTarget[0] - posX) / Math.max(1, Math.abs(moveTarget[1] - posY));
								}
								// Within 8 units on an axis, that axis snaps to the target; with
								// both axes snapped, the move ends in a fall with moveTarget
								// cleared.
								if (Math.abs(posX - targetX) <= 8 && Math.abs(posY - targetY) <= 8) {
									posX = targetX;
									posY = targetY;
									velX = 0;
									velY = 512;
									setState(48);
									moveTarget[0] = 0;
									moveTarget[1] = 0;
									if (focusActor != null && focusActor.linkedEffect != null) {
										focusActor.releaseLinkedEffect();
									}
									focusActor = null;
								} else if (Math.abs(posX - targetX) <= 8) {
									posX = targetX;
									velX = 0;
								} else if (Math.abs(posY - targetY) <= 8) {
									posY = targetY;
									velY = 0;
								}
								break finished;
							}
							case 244:
								if (!isAnimDone()) {
									// The side shuffle 244 goes on while moving toward a nonzero
									// side tile below 12; reaching an empty side or a solid one
									// returns to 58.
									if ((velX <= 0 || (rightSideTile != 0 && rightSideTile < 12)) && (velX >= 0 || (leftSideTile != 0 && leftSideTile < 12))) {
										break finished;
									}
								}
								setState(58);
								break finished;
							default:
								// Action 134 turns around when it ends and shifts 26 pixels.
								if (action == 134 && isAnimDone()) {
									facingLeft = !facingLeft;
									posX += facingLeft ? 26 : -26;
								}
								if (isAnimDone()) {
									// At the end of the rope ride 175 a jump key leads to 25, and
									// otherwise the standing input takes over or a fall starts.
									if (action == 175 && (Game.isKeyPressed(16388) || Game.isKeyPressed(8) || Game.isKeyPressed(2))) {
										setState(25);
									} else if (!handleStandingInput() && action != 175) {
										startFall(0);
									}
								}
								break finished;
						}
						// idle input once a turn or strike animation has ended
						if (Game.isKeyHeld(12378)) {
							velY = 0;
							if ((!facingLeft && Game.isKeyHeld(4114)) || (facingLeft && Game.isKeyHeld(8264))) {
								setState(53);
							} else {
								setState(49);
							}
						} else if (Game.isKeyHeld(33024)) {
							if (onGround) {
								applyAlign(0, 8193);
								facingLeft = !facingLeft;
								velY = 0;
								Game.clearKeyState();
							} else {
								startFall(3413);
							}
						} else if (Game.isKeyPressed(65568)) {
							setState(80);
							velY = 0;
						} else {
							setState(51);
							velY = 0;
						}
						break finished;
					}
					// airborne states
					canCatchHold = true;
					canGrabLedge = true;
					canGrabOverhead = true;
					if (selectedItem == 2) {
						canAttack = true;
					}
					accelY = 2048;
					// Launch speeds are set only on the first tick of the state (animFrameIndex 1,
					// frameTick 0); action 22 keeps the speed it entered with.
					if (animFrameIndex == 1 && frameTick == 0 && action != 22) {
						if (action == 27) {
							velX = facingLeft ? 1706 : -1706;
						} else if (action == 18) {
							velX = facingLeft ? -6485 : 6485;
						} else if (action == 41) {
							velX = facingLeft ? -4437 : 4437;
						} else if (action == 26) {
							velX = 0;
						} else if (Game.verticalJump) {
							Game.verticalJump = false;
							velX = 0;
						} else {
							velX = facingLeft ? -3413 : 3413;
						}
						if (Game.currentLevel == 1 && prevAction == 29) {
							velX = facingLeft ? -3072 : 3072;
						}
						if (action == 133) {
							velY = -7850;
						} else if (action == 41) {
							velY = -5802;
						} else if (action == 18) {
							velY = -10240;
						} else {
							velY = -7168;
						}
						if (partner != null && action == 24 && partner.kind == 4 && partner.action == 114) {
							velX = facingLeft ? -4096 : 4096;
							velY = -7850;
							partner = null;
							if (hitPending) {
								velX = 0;
								velY = -8874;
								hitPending = false;
							}
						}
					}
					// The wall catch uses the same rule as in the falling states.
					if (hasWallAhead()) {
						if (canWallCatch && prevAction != 145 && rangeRight != 0 && !ceilingBlocked && (!facingLeft ? rightSideTile == 20 : leftSideTile == 20)) {
							rangeRight = 0;
							accelY = 0;
							accelX = 0;
							velY = 0;
							velX = 0;
							if (facingLeft) {
								posX = bounds[0] / 30 * 30 + 1;
							} else {
								posX = bounds[2] / 30 * 30 + 30 - 1;
							}
							setState(149);
							break finished;
						}
						if (action == 24 || action == 27 || action == 18 || action == 22) {
							velX = velX > 0 ? 682 : -682;
						}
					}
					// Hitting a tile of 20 or more with the head while rising starts a fall.
					if (tileTop >= 20 && velY < 0) {
						startFall(0);
					}
					if (action == 132) {
						Game.clearKeyState();
					}
					if (action == 132) {
						canGrabLedge = false;
					}
					// Falling onto solid ground lands; an ended jump animation turns into the fall
					// 48, or 19 after 18.
					if (velY > 0 && ((tileFoot >= 12 && tileAboveFoot >= 12 && tileAboveFoot != 23) || tileFoot >= 12 || tileBelowFoot >= 12)) {
						landOnGround(false);
					}
					if (isAnimDone()) {
						if (action == 18) {
							applyAlign(19, 36);
						} else {
							applyAlign(48, 36);
						}
						updateCollision(true);
					}
					break finished;
				}
				// standing: step up onto a ledge tile
				if (Game.getTile(posX / 30, (posY - (bounds[3] - bounds[1])) / 30) == 20 && Game.getTile(posX / 30, posY / 30 - 1) != 20) {
					setState(87);
					break finished;
				}
			}
			// grounded states
			if (action == 88) {
				velX = 0;
				velY = 0;
			}
			// Holding key 33024 at an edge hangs from it; otherwise the standing input runs, and a
			// false result means no floor, so the player falls.
			if (Game.isKeyHeld(33024) && tryHangFromEdge()) {
				linkedEffect = null;
			} else if (!handleStandingInput()) {
				linkedEffect = null;
				canJump = false;
				startFall(0);
			}
		}
		// Hazard tile 2 near the body, or under posX and posY, hurts the player every 10 ticks,
		// with the sound depending on the level.
		if ((tileFoot == 2 || tileTop == 2 || tileAboveFoot == 2 || onHazardTile()) && action != 135 && action != 136) {
			stateTimer++;
			if (stateTimer % 10 == 0) {
				if (Game.currentLevel == 1) {
					Game.playSound(12);
				} else {
					Game.playSound(14);
				}
				Game.currentActor.onInteract(4, 0, 0, this);
				return;
			}
		}
		// Tile 1 at the feet or head fails the level at once, except in the protected actions 135,
		// 136 and 67.
		if ((tileFoot == 1 || tileAboveFoot == 1 || tileTop == 1) && action != 135 && action != 136 && action != 67) {
			velY = 0;
			accelY = 0;
			Game.setScreen(Game.STATE_LEVEL_FAILED);
			Game.screenFrames = 0;
			return;
		}
		// Tile 6 knocks the player into a fall through code 18.
		if (tileTop == 6 || tileFoot == 6 || tileAboveFoot == 6) {
			onInteract(18, 0, 0, this);
		}
		// Bit 8 blocks the grab for one tick, then clears; a zero busy becomes 1.
		if ((busy & 8) != 0) {
			canAttack = false;
			busy &= ~8;
		} else if (busy == 0) {
			busy = 1;
		}
		if ((busy & 4) != 0) {
			busy &= ~4;
		} else if (canAttack) {
			if ((ownedItems & 2) != 0) {
				if (focusActor != null && focusActor.isAnimDone()) {
					focusActor.releaseLinkedEffect();
					focusActor = null;
				}
				if (busy < 2) {
					tryUseItem(0);
				} else {
					selectTarget(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);
					if (focusActor != null) {
						if (focusActor.linkedEffect == null) {
							focusActor.spawnAndLink(13, 14, 7, focusActor.drawLayer + 1);
							focusActor.linkedEffect.facingLeft = false;
						}
						focusActor.linkedEffect.posX = (focusActor.bounds[0] + focusActor.bounds[2]) / 2;
						focusActor.linkedEffect.posY = (focusActor.bounds[1] + focusActor.bounds[3]) / 2;
						// A target on the side whose anchor id is negative (rangeRight on the
						// left, linkedEntityId on the right) is dropped, because there is no
						// anchor to swing to.
						if (
							(focusActor.posX < posX && focusActor.rangeRight < 0 && facingLeft) ||
							(
								focusActor.posX > posX &&
								focusActor.linkedEntityId < 0 &&
								!facingLeft
							)
						) {
							focusActor.releaseLinkedEffect();
							focusActor = null;
						}
					}
				}
			}
			// The attack button uses melee with no target on the ground and item 2 otherwise;
			// level 1 allows neither, and a kind 8 partner in action 3 blocks it.
			if (
				Game.isKeyPressed(65568) &&
				(partner == null || partner.kind != 8 || partner.action != 3) &&
				Game.currentLevel != 1
			) {
				if (focusActor == null && onGround) {
					Game.currentActor.tryUseItem(0);
				} else {
					Game.currentActor.tryUseItem(2);
				}
				if (selectedItem == 0) {
					velX = 0;
					velY = 0;
					accelY = 0;
					// Melee strikes begin in action 75, or in 94 from a crouch or roll.
					setState(action != 88 && action != 35 && action != 94 ? 75 : 94);
				} else if (selectedItem == 2) {
					// Item 2 throws the tether: 123 on the ground, or 125 in the air when facing
					// the target.
					if (focusActor != null) {
						if (focusActor.isOnScreen()) {
							if (onGround) {
								velX = 0;
								velY = 0;
								accelY = 0;
								setState(123);
							} else {
								int offsetX = posX - focusActor.posX;
								if ((offsetX < 0 && !facingLeft) || (
									offsetX > 0 &&
									facingLeft
								)) {
									setState(125);
								}
							}
						} else {
							focusActor.releaseLinkedEffect();
							focusActor = null;
						}
					}
					holdCharge = 8;
				}
			}
		}
		// Tiles 7 and 9 at head height block jumping.
		if (tileTop == 7 || tileTop == 9) {
			canJump = false;
		}
		if (canJump) {
			if (Game.isKeyPressed(16398)) {
				// A jump needs a tile of 12 or less above the head centre; crouch, roll and crawl
				// use the crouch jump 23.
				if (Game.getTile((bounds[0] + bounds[2]) / 2 / 30, bounds[1] / 30 - 1) <= 12
						&& (Game.isKeyPressed(16388) || (facingLeft && Game.isKeyPressed(2)) || (!facingLeft && Game.isKeyPressed(8)))) {
					velY = 0;
					if (Game.lockTimer > 0 && Game.currentLevel != 1) {
						setState(4);
					} else if (action != 88 && action != 37 && action != 35) {
						// Near an owner actor the player is drawn behind it and enters 140 instead
						// of jumping.
						if ((!onGround && headActor == null) || Game.currentActor.owner == null) {
							if (!onGround && headActor == null) {
								setState(24);
							} else {
								setState(23);
							}
						} else {
							Game.currentActor.drawLayer = drawLayer - 2;
							setState(140);
						}
					} else if (Game.getTile((bounds[0] + bounds[2]) / 2 / 30, bounds[1] / 30 - 1) <= 12) {
						setState(23);
					}
				}
				Game.clearKeyState();
			} else if (((facingLeft && Game.isKeyDoubleTapped(8256)) || (!facingLeft && Game.isKeyDoubleTapped(4112))) && Game.lockTimer > 0) {
				setState(27);
				velX = 0;
				velY = 0;
			}
		}
		// Pressing key 33024 while crouched over tile 7 drops through it (194).
		if (tileFoot == 7 && (action == 88 || action == 87) && busy == 2 && Game.isKeyPressed(33024)) {
			setState(194);
		}
		// Entering a tile 7 or 11 at head height while airborne catches it: 210 for tile 7 and the
		// climb 58 for 11, unless the player just left those actions.
		if (!onGround && (tileTop == 7 || tileTop == 11) && busy == 2
				&& ((action != 210 && prevAction != 210 && action != 58 && prevAction != 58) || action == 208)) {
			if (tileTop == 7) {
				applyAlign(210, 257);
			} else {
				applyAlign(58, 257);
				applyAlign(58, 1024);
			}
			velX = 0;
			velY = 0;
			accelY = 0;
			accelX = 0;
		}
		if (canCatchHold) {
			// Foot tile 10 and head tile 9 also start the climb 58; otherwise a ledge grab or
			// climb is tried.
			if (tileFoot == 10) {
				applyAlign(58, 137);
				velX = 0;
				velY = 0;
				accelY = 0;
			} else if ((Game.autoSlide && tileBelowTop == 9) || ((action == 48 || action == 40 || action == 22) && tileBelowTop == 9)) {
				Game.verticalJump = false;
				applyAlign(58, 40);
				velX = 0;
				velY = 0;
				accelY = 0;
			} else if (canGrabLedge && (tryGrabLedge() || tryClimbLedge())) {
				velX = 0;
				velY = 0;
				accelY = 0;
			}
		}
		// Falling beside a tile 20 wall whose column also covers the head starts the slide-down
		// 39, unless both sides are walls or it just ended.
		if ((action == 48 || action == 40) &&
			Game.getTile((facingLeft ? bounds[0] - 1 : bounds[2] + 1) / 30, posY / 30) == 20 &&
			Game.getTile((facingLeft ? bounds[0] - 1 : bounds[2] + 1) / 30, bounds[1] / 30) == 20 &&
			(Game.getTile(bounds[0] / 30 - 1, posY / 30) != 20 || Game.getTile(bounds[2] / 30 + 1, posY / 30) != 20) &&
			prevAction != 39 &&
			!isBetweenWalls()
		) {
			velY = 1024;
			stateTimer = 15;
			velX = 0;
			accelY = 682;
			applyAlign(39, 1 | (facingLeft ? 2048 : 4096));
		}
		if (canDropDown && Game.isKeyPressed(33024)) {
			startFall(3413);
			if (linkedEffect != null && linkedEffect.kind == 12) {
				releaseLinkedEffect();
			}
		}
		// Side jumps move the player a full tile sideways before the jump.
		if ((canSideJumpLeft && Game.isKeyHeld(2) && leftSideTile != 9) || (canSideJumpRight && Game.isKeyHeld(8) && rightSideTile != 9)) {
			applyAlign(24, 32);
			posX += facingLeft ? -30 : 30;
			velX = facingLeft ? -2048 : 2048;
			velY = -682;
		}
		// A jump press in the air is stored in rangeRight so the next wall contact can catch.
		if (canWallCatch && (
			Game.isKeyHeld(16388) ||
			Game.isKeyPressed(16388) ||
			(facingLeft && (Game.isKeyHeld(8264) || Game.isKeyPressed(8264))) ||
			(!facingLeft && (Game.isKeyHeld(4114) || Game.isKeyPressed(4114)))
		)) {
			rangeRight = 1;
			Game.clearKeyState();
		}
		// Tile 5 at head height catches the overhead bar (43) and places posY 16 pixels into that
		// tile row.
		if (canGrabOverhead && tileTop == 5) {
			setState(43);
			accelY = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
			posY = bounds[1] / 30 * 30 + 16;
		}
		// Stepping onto a 45-degree slope starts a slide unless the player is already on it or
		// jumping; running up it switches to slope walking (30).
		if ((tileFoot == 13 || tileFoot == 12) && (
			action != 30 &&
			action != 29 &&
			action != 23 &&
			action != 24
		)) {
			if (action == 15 && ((facingLeft && tileFoot == 12) || (!facingLeft && tileFoot == 13))) {
				setState(30);
				return;
			}
			startSlopeSlide();
		}
	}
// ============================================================
// 精灵实体（角色/敌人/道具的统一实体）
// ============================================================

    // ---- 重置精灵状态 ----
    private void startSlopeSlide() {
        // Slopes that rise to the left (13, 16, 17, 26, 27) slide left. Full slopes 12 and 13
        // slide at 2048 down, half slopes at 1024.
        this.facingLeft = tileFoot == 26 || tileFoot == 27 || tileFoot == 13 || tileFoot == 16 || tileFoot == 17;
        setState(29);
        this.linkedEffect = null;
        this.velX = facingLeft ? -2048 : 2048;
        if (tileFoot <= 13) {
            this.velY = 2048;
        } else {
            this.velY = 1024;
        }
        this.accelY = 0;
    }

    // ---- 跟随目标 ----
    private void updateTether() {
        // Hit box centre in 24.8 fixed point: the sum of the edges shifted left 7 is the centre
        // shifted left 8.
        int centerX = hitBox[0] + hitBox[2] << 7;
        int centerY = hitBox[1] + hitBox[3] << 7;
        if (tetherX == 0 && tetherY == 0) {
            tetherState = 0;
            tetherX = centerX;
            tetherY = centerY;
        }
        int destX;
        int destY;
        if (focusActor == null) {
            // Without a target the tether reaches toward a point 140 pixels ahead (35840 in fixed
            // point).
            destX = facingLeft ? centerX - 35840 : centerX + 35840;
            destY = centerY;
        } else {
            destX = focusActor.bounds[0] + focusActor.bounds[2] << 7;
            destY = focusActor.bounds[1] + focusActor.bounds[3] << 7;
        }
        // 阶段 0：绳索向目标伸出
        if (tetherState == 0) {
            int dist;
            if ((dist = Game.approxHypot(destX - tetherX, destY - tetherY)) == 0) {
                tetherX = destX;
                tetherY = destY;
            } else {
                // The tip moves 17920 (70 pixels) per tick along the normalised direction; being
                // within one step of the destination ends the reach.
                tetherX += 17920 * (destX - tetherX) / dist;
                tetherY += 17920 * (destY - tetherY) / dist;
            }
            if (dist < 17920) {
                if (focusActor != null) {
                    if (focusActor.kind == 3 && focusActor.action == 8) {
                        int anchorX = 0;
                        int anchorY = 0;
                        tetherX = 0;
                        tetherY = 0;
                        // Which anchor is used depends on the side the actor is on. From the right
                        // it follows spawnX, from the left linkedEntityId; a negative id means no
                        // anchor on that side.
                        if (posX > focusActor.posX && focusActor.spawnX >= 0 && Game.currentActor.isFacing(focusActor)) {
                            anchorX = Game.findEntityById(focusActor.spawnX).posX;
                            anchorY = Game.findEntityById(focusActor.spawnX).posY;
                            this.velX = posX < anchorX ? 3072 : -3072;
                            this.velY = posY < anchorY ? 3072 : -3072;
                        } else if (posX <= focusActor.posX && focusActor.linkedEntityId >= 0 && Game.currentActor.isFacing(focusActor)) {
                            anchorX = Game.findEntityById(focusActor.linkedEntityId).posX;
                            anchorY = Game.findEntityById(focusActor.linkedEntityId).posY;
                            this.velX = posX < anchorX ? 3072 : -3072;
                            this.velY = posY < anchorY ? 3072 : -3072;
                        }
                        // A missing or non-positive anchor ends the reach; a player on the ground
                        // stands again.
                        if (anchorX <= 0 || anchorY <= 0) {
                            if (onGround) {
                                setState(0);
                            }
                            return;
                        }
                        moveTarget[0] = anchorX;
                        moveTarget[1] = anchorY;
                        setState(231);
                    } else if (focusActor.kind == 9) {
                        // Pressing and holding button 65568 fills holdCharge. Until it reaches 40,
                        // and unless the action is 125, the grab falls back either to a release or
                        // to a hold that keeps the link.
                        if (!updateHoldTimer(65568) && action != 125) {
                            // With no charge the guard is released (158); with some charge the
                            // player holds it (157) and a marker appears; a full charge pulls it
                            // in (131).
                            if (holdCharge <= 0) {
                                setState(158);
                                focusActor.setState(2);
                                this.linkedEffect = null;
                                focusActor = null;
                                tetherY = 0;
                                tetherX = 0;
                                return;
                            }
                            setState(157);
                            focusActor.setState(33);
                            setLinked(focusActor);
                            spawnAndLink(8, posX, bounds[1] - 20);
                            return;
                        }
                        setState(131);
                        focusActor.setState(30);
                        setLinked(focusActor);
                        focusActor = null;
                        tetherY = 0;
                        tetherX = 0;
                        return;
                    }
                } else {
                    tetherState = 1;
                }
            }
            return;
        }
        // 阶段 1：绳索收回
        int dist;
        // Pulling back moves the tip 70 pixels per tick toward the hand and clears the tether once
        // within one step.
        if ((dist = Game.approxHypot(tetherX - centerX, tetherY - centerY)) == 0) {
            tetherX = centerX;
            tetherY = centerY;
        } else {
            tetherX -= 17920 * (tetherX - centerX) / dist;
            tetherY -= 17920 * (tetherY - centerY) / dist;
        }
        if (dist < 17920) {
            tetherX = 0;
            tetherY = 0;
            focusActor = null;
            handleStandingInput();
        }
    }

    // ---- move to a point (script op 100): like the rope anchor, through moveTarget and state 231 ----
    final void moveToPoint(int x, int y) {
        moveTarget[0] = x;
        moveTarget[1] = y;
        setState(231);
    }

    private void updateSwing() {
        // Pendulum step: the speed is pulled back by the sine of the angle and loses one eighth
        // each time the angle crosses zero.
        if (swingSpeed != 0 || swingAngle != 0) {
            swingAngle += swingSpeed << 1;
            swingSpeed -= Game.sin(swingAngle >> 8) << 1;
            int lastState = tetherState;
            tetherState = swingAngle > 0 ? 1 : -1;
            if (lastState != tetherState) {
                swingSpeed -= swingSpeed >> 3;
            }
            Game.currentActor.facingLeft = swingSpeed < 0;
        }
        if (Game.isKeyPressed(4112)) {
            facingLeft = true;
        } else if (Game.isKeyPressed(8256)) {
            facingLeft = false;
        } else {
            // Holding key 2 or 8 lets go of the swing and jumps toward that side at 3413 across
            // and up.
            if (Game.isKeyHeld(2)) {
                facingLeft = true;
                setState(48);
                velX = facingLeft ? -3413 : 3413;
                velY = -3413;
                tetherX = 0;
                tetherY = 0;
                focusActor = null;
                return;
            }
            if (Game.isKeyHeld(8)) {
                facingLeft = false;
                setState(48);
                velX = facingLeft ? -3413 : 3413;
                velY = -3413;
                tetherX = 0;
                tetherY = 0;
                focusActor = null;
                return;
            }
            if (Game.isKeyHeld(8256)) {
                if (swingAngle <= 0 && swingSpeed >= 0) {
                    // Pushing in the swing direction from the low side kicks the angle to at least
                    // -1280 and adds speed that shrinks as the angle grows: from -1280 that is
                    // 19200 / 80 = 240.
                    if (swingAngle <= 0 && swingAngle > -1280) {
                        swingAngle = -1280;
                    } else {
                        swingAngle += 512;
                    }
                    swingSpeed += (20480 + swingAngle) / 80;
                }
                setState(127);
            } else if (Game.isKeyHeld(4112)) {
                if (swingAngle >= 0 && swingSpeed <= 0) {
                    if (swingAngle >= 0 && swingAngle < 1280) {
                        swingAngle = 1280;
                    } else {
                        swingAngle -= 512;
                    }
                    swingSpeed -= (20480 - swingAngle) / 80;
                }
                setState(127);
            } else if (Game.isKeyHeld(16388)) {
                if (swingRadius > 8) {
                    swingRadius--;
                }
            } else if (Game.isKeyHeld(33024)) {
                if (swingRadius < 12) {
                    swingRadius++;
                }
            } else if (action != 126 && (isAnimDone() || animFrameIndex == 0)) {
                setState(126);
            }
        }
        // swingRadius is hard-clamped to 4 to 16 and then moved one step a tick toward 8 to 12, so
        // longer or shorter values from elsewhere settle back.
        if (swingRadius > 16) {
            swingRadius = 16;
        }
        if (swingRadius < 4) {
            swingRadius = 4;
        }
        if (swingRadius > 12) {
            swingRadius--;
        }
        if (swingRadius < 8) {
            swingRadius++;
        }
        Actor player = Game.currentActor;
        // Each radius step is 3413 in fixed point (about 13.3 pixels); the player hangs below the
        // tether point because the vertical offset uses its absolute value.
        int radius = swingRadius * 3413;
        int angle = swingAngle >> 8;
        int offsetX = radius * Game.sin(angle) >> 8;
        int offsetY = radius * Game.cos(angle) >> 8;
        player.fixedX = tetherX + offsetX;
        player.fixedY = tetherY + Math.abs(offsetY);
        player.posX = player.fixedX >> 8;
        player.posY = player.fixedY >> 8;
        player.accelY = 0;
        player.accelX = 0;
        player.velY = 0;
        player.velX = 0;
        // The swing stops at ±15360, and any motion too small to notice is zeroed.
        if (swingAngle < -15360) {
            swingAngle = -15360;
            swingSpeed = 0;
        }
        if (swingAngle > 15360) {
            swingAngle = 15360;
            swingSpeed = 0;
        }
        if ((swingAngle & ~127) == 0 && (swingSpeed & ~127) == 0) {
            swingSpeed = 0;
            swingAngle = 0;
        }
    }

    /**
     * Draws the tether as three one-pixel lines, each a pixel higher, from the hand to the focus
     * actor.
     */
    private void drawTether(Graphics graphics) {
        if (focusActor != null) {
            int[] box;
            int width = (box = this.updateBounds())[2] - box[0];
            int height = box[3] - box[1];
            graphics.setColor(101);
            Game.drawMirroredLine(canvas, posX - Game.cameraLeft + (facingLeft ? -width : width), posY - Game.cameraTop - height, focusActor.posX - Game.cameraLeft, focusActor.posY - Game.cameraTop);
            Game.drawMirroredLine(canvas, posX - Game.cameraLeft + (facingLeft ? -width : width), posY - Game.cameraTop - height - 1, focusActor.posX - Game.cameraLeft, focusActor.posY - Game.cameraTop - 1);
            Game.drawMirroredLine(canvas, posX - Game.cameraLeft + (facingLeft ? -width : width), posY - Game.cameraTop - height - 2, focusActor.posX - Game.cameraLeft, focusActor.posY - Game.cameraTop - 2);
        }
    }

    private void drawSwingPose(Graphics graphics) {
        int screenX = 0 + (fixedX >> 8) - Game.cameraLeft;
        int screenY = 0 + (fixedY >> 8) - Game.cameraTop;
        int angle = swingAngle * (facingLeft ? -1 : 1);
        // Maps the angle to one of the frames from 336: angle 0 gives (0 + 25600) / 5120 = 5, and
        // the clamp at ±15360 keeps it between 2 and 8.
        int frame = (angle + 23040 + 2560) / 5120;
        sprite.drawFrame(graphics, 336 + frame, screenX, screenY, flags, 0, 0);
    }

    /**
     * Collects tether targets near the player into actorPool, then keeps the one nearest the given
     * fixed-point origin as both focusActor and engagedActor.
     */
    private void selectTarget(int originX, int originY) {
        for (int i = 0; i < 32; ++i) {
            Actor.actorPool[i] = null;
        }
        int count = 0;
        for (int i = 0; i < Game.activeCount; ++i) {
            Actor actor;
            // There are two kinds of candidate. A kind 3 in action 8 qualifies when it is within
            // 280, above the player and behind per isFacing. A kind 9 in action 2 or 3 qualifies
            // when it is within 280, on nearly the same row and has rangeRight 2. Both also need
            // player.busy <= 2.
            if ((actor = Game.activeEntities[i]) != null && (actor.kind == 3 && actor.action == 8 && Game.approxHypot(actor.posX - Game.currentActor.posX, actor.posY - Game.currentActor.posY) < 280
                    && Game.currentActor.busy <= 2 && Game.currentActor.isFacing(actor) && posY > actor.posY || actor.kind == 9 && (actor.action == 3 || actor.action == 2)
                    && Math.abs(actor.posY - Game.currentActor.posY) / 30 < 2 && Game.approxHypot(actor.posX - Game.currentActor.posX, actor.posY - Game.currentActor.posY) < 280 && actor.rangeRight == 2)
                    && Game.currentActor.isFacing(actor) && Game.currentActor.busy <= 2) {
                Actor.actorPool[count++] = actor;
            }
        }
        // The starting best distance is the diagonal of a 480 by 256 view in fixed point, and no
        // candidate farther than 122880 wins.
        int bestDist = Game.approxHypot(122880, 65536);
        for (int i = 0; i < 32 && Actor.actorPool[i] != null; ++i) {
            Actor.actorPool[i].updateBounds();
            int dist;
            // A guard can take the focus from a kind 3 anchor regardless of distance, and an
            // anchor never replaces a non-anchor focus.
            if (((dist = Game.approxHypot((Actor.actorPool[i].bounds[0] + Actor.actorPool[i].bounds[2] << 7) - originX, (Actor.actorPool[i].bounds[1] + Actor.actorPool[i].bounds[3] << 7) - originY)) < bestDist
                    || Actor.actorPool[i].kind != 3 && focusActor != null && focusActor.kind == 3) && dist < 122880
                    && (Actor.actorPool[i].kind != 3 || focusActor == null || focusActor.kind == 3)) {
                bestDist = dist;
                Actor.focusActor = Actor.actorPool[i];
                Actor.engagedActor = Actor.focusActor;
            }
        }
        if (focusActor != null && focusActor.kind == 17 && !isGroundType(Game.currentActor.action)) {
            focusActor = null;
            engagedActor = null;
        }
    }

    /**
     * Marches a ray in steps of 2 times the cosine and sine of the aim direction from the start
     * point. It stops at the view edge or at a solid tile of 12 or more, and a candidate whose box
     * holds the ray tip becomes the target.
     */
    private void aimAtTarget(int startX, int startY) {
        int count = 0;
        for (int i = 0; i < 32; ++i) {
            Actor.actorPool[i] = null;
        }
        for (int i = 0; i < Game.activeCount; ++i) {
            Actor actor;
            // The candidate kinds depend on selectedItem: value 1 selects the listed shootable kind
            // and action pairs, and value 8 selects only kind 3 in action 8. Only actors on screen
            // count.
            if ((actor = Game.activeEntities[i]) != null && Game.currentActor.busy <= 2 && (selectedItem == 1 && (actor.kind == 9 || actor.kind == 6 || actor.kind == 21
                    || actor.kind == 4 && actor.action == 10 || actor.kind == 4 && actor.action == 39 || actor.kind == 4 && actor.action == 40
                    || actor.kind == 4 && actor.action == 55 || actor.kind == 3 && actor.action == 18 || actor.kind == 3 && actor.action == 32
                    || actor.kind == 3 && actor.action == 30) || selectedItem == 8 && actor.kind == 3 && actor.action == 8) && actor.isOnScreen()) {
                Actor.actorPool[count++] = actor;
            }
        }
        Actor.rayStartX = startX;
        Actor.rayStartY = startY;
        Actor.rayX = Actor.rayStartX;
        Actor.rayY = Actor.rayStartY;
        int stepX = 2 * Game.cos(90 - aimAngle) * (facingLeft ? -1 : 1);
        int stepY = -2 * Game.sin(90 - aimAngle);
        int lastCellX = (Actor.rayStartX >> 8) / 30;
        int lastCellY = (Actor.rayStartY >> 8) / 30;
        // 沿瞄准方向逐步推进射线，直到离开屏幕、撞到实心地块或碰到候选目标
        while (true) {
            int cellX = (Actor.rayX >> 8) / 30;
            int cellY = (Actor.rayY >> 8) / 30;
            if (Actor.rayX < Game.cameraLeft << 8 || Actor.rayX > Game.cameraLeft + 480 << 8) return;
            if (Actor.rayY < Game.cameraTop << 8 || Actor.rayY > Game.cameraTop + 256 << 8) break;
            // Tiles are tested at the start cell and on entering each new cell, not on every step.
            if (Actor.rayStartX == Actor.rayX && Actor.rayStartY == Actor.rayY) {
                if (Game.getTile(cellX, cellY) >= 12) return;
            } else if (lastCellX != cellX || lastCellY != cellY) {
                if (Game.getTile(cellX, cellY) >= 12) return;
                lastCellX = cellX;
                lastCellY = cellY;
            }
            for (int i = 0; i < 32 && Actor.actorPool[i] != null; ++i) {
                Actor actor;
                (actor = Actor.actorPool[i]).updateBounds();
                if (!Actor.pointInBox(Actor.rayX >> 8, Actor.rayY >> 8, actor.bounds)) continue;
                Actor.engagedActor = actor;
                Actor.focusActor = actor;
                return;
            }
            Actor.rayX += stepX;
            Actor.rayY += stepY;
        }
    }

    private void updateAiming() {
        // The pose frame follows aimAngle even while aiming is blocked.
        animFrameIndex = (aimAngle - 30 + 10) / 20;
        // Aiming is skipped while reticle flag 128 is clear, or when selectedItem is 1 and no ammo
        // is left.
        if ((Game.aimReticle.flags & 128) == 0 || selectedItem == 1 && ammoCount <= 0) return;
        if (action != 46 && action != 43 && action != 42) {
            if (Game.isKeyHeld(16388)) {
                aimAngle -= 5;
            } else if (Game.isKeyHeld(33024)) {
                aimAngle += 5;
            }
            if (facingLeft) {
                // Keys 128 and 512 snap the aim to 130 and keys 2 and 8 to 50 for the facing side;
                // held up and down keys change it by 5 per tick.
                if (Game.isKeyHeld(128)) {
                    aimAngle = 130;
                } else if (Game.isKeyHeld(2)) {
                    aimAngle = 50;
                }
            } else if (Game.isKeyHeld(512)) {
                aimAngle = 130;
            } else if (Game.isKeyHeld(8)) {
                aimAngle = 50;
            }
            if (aimAngle > 150) {
                aimAngle = 150;
            }
            if (aimAngle < 30) {
                aimAngle = 30;
            }
        } else {
            aimAngle = 90;
        }
        if (focusActor != null && focusActor.linkedEffect != null && focusActor.linkedEffect.kind == 13) {
            focusActor.releaseLinkedEffect();
        }
        focusActor = null;
        aimAtTarget(hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7);
        if (!Game.isKeyPressed(65568)) return;
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
        // Firing stops the player in the shot action (117, or 47 while hanging) and puts the
        // reticle at the ray start with its visible flag cleared.
        setState(action != 46 && action != 43 && action != 42 ? 117 : 47);
        Game.aimReticle.facingLeft = facingLeft;
        Game.aimReticle.fixedX = rayStartX;
        Game.aimReticle.fixedY = rayStartY;
        Game.aimReticle.posX = rayStartX >> 8;
        Game.aimReticle.posY = rayStartY >> 8;
        Game.aimReticle.flags &= -129;
        Game.aimReticle.animFrameIndex = (aimAngle - 30 + 10) / 20;
        Actor.engagedActor = null;
    }

    /**
     * Puts the feet on the last pixel of the tile row and drops one more row when the foot tile is
     * open but the row below is solid. Landing on tile 3 hangs in 152 for 18 ticks.
     */
    private void landOnGround(boolean bl) {
        posY = (bounds[3] + 1) / 30 * 30;
        posY--;
        if (bl) {
            if (tileFoot != 3 && tileBelowFoot == 3) {
                posY += 30;
            }
        } else if (tileFoot < 12 && tileBelowFoot >= 12) {
            posY += 30;
        }
        velY = 1;
        if (bl) {
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            stateTimer = 18;
            setState(152);
            return;
        }
        if (action != 19 && prevAction != 19) {
            // A fall of 6 or more tiles since baseY lands in the roll 35, a shorter fall in the
            // recovery 8, and any landing after the high fall 19 also rolls.
            if ((posY - Actor.baseY) / 30 >= 6) {
                setState(35);
                velX = 0;
                return;
            }
            setState(8);
            velX = 0;
            return;
        }
        setState(35);
        velX = 0;
    }

    /**
     * Chooses the next ground action from the keys and returns false when there is no floor and no
     * headActor; callers then start a fall.
     */
    private boolean handleStandingInput() {
        carried = null;
        spawnX = 0;
        // This resets the per-landing flags. canJump stays false during the listed climbing and
        // moving actions.
        if (busy > 1) {
            canCatchHold = true;
        }
        if (action != 13 && action != 88 && action != 37 && busy != 1 && action != 15) {
            canJump = true;
        }
        canAttack = true;
        // Key 512 or 128 on the ground starts a roll (35), facing left for 128.
        if (onGround && (Game.isKeyPressed(512) || Game.isKeyPressed(128))) {
            facingLeft = Game.isKeyPressed(128);
            setState(35);
            if (!onGround && Actor.headActor == null) return false;
            return true;
        }
        // In a crouch the side keys crawl (37) at 1706 or turn, and the crouch is kept unless up
        // is held.
        if (action == 88) {
            if (Game.isKeyHeld(4112)) {
                if (facingLeft) {
                    setState(37);
                    velX = hasWallAhead() ? 0 : -1706;
                } else {
                    facingLeft = true;
                }
            } else if (Game.isKeyHeld(8256)) {
                if (!facingLeft) {
                    setState(37);
                    velX = hasWallAhead() ? 0 : 1706;
                } else {
                    facingLeft = false;
                }
            }
            if (!Game.isKeyHeld(16388)) {
                if (!onGround && Actor.headActor == null) return false;
                return true;
            }
        }
        if (Game.isKeyHeld(4112) && action != 175) {
            // Pressing toward the facing side goes on to handleForwardInput. When not busy, pressing
            // the opposite side starts state 13 at about 21 pixels per frame, or 0 against a wall.
            // Otherwise it only turns the actor around.
            if (facingLeft) return handleForwardInput();
            if (busy == 0) {
                setState(13);
                velX = -5461;
                velX = hasWallAhead() ? 0 : velX;
                return true;
            }
            facingLeft = true;
        } else if (Game.isKeyHeld(8256) && action != 175) {
            if (!facingLeft) return handleForwardInput();
            if (busy == 0) {
                setState(13);
                velX = 5461;
                velX = hasWallAhead() ? 0 : velX;
                return true;
            }
            facingLeft = false;
        } else if ((action == 15 && runTicks >= 8 || action == 14) && (action != 14 || !isAnimDone())) {
            setState(14);
            velX = 0;
            return true;
        }
        return handleGroundInput();
    }

    /**
     * Picks the resting action: crouched players stand (89) if the head tile allows and up is
     * held, or hide (141) while playerHiding is set. Key 33024 crouches (87), the game lock gives
     * the guard stance 4, and every hundredth frame plays idle 1.
     */
    private boolean handleGroundInput() {
        velX = 0;
        velY = 0;
        // Off the ground and with no headActor, the actor is launched and both grab flags are
        // cleared.
        if (!onGround && Actor.headActor == null) {
            this.startFall(0);
            canJump = false;
            canAttack = false;
            return false;
        }
        if (action == 88) {
            if (Game.getTile((bounds[0] + bounds[2]) / 2 / 30, bounds[1] / 30 - 1) <= 12 && Game.isKeyHeld(16388) && !playerHiding) {
                setState(89);
                Game.clearKeyState();
            } else if (playerHiding) {
                setState(141);
                Game.clearKeyState();
            }
        } else if (action == 4 && Game.isKeyHeld(16388)) {
            setState(9);
            canJump = false;
        } else if (Game.isKeyHeld(33024)) {
            if (hasWallAhead()) applyAlign(87, 4);
            else setState(87);
        } else if (Game.getTile((this.bounds[0] + this.bounds[2]) / 2 / 30, this.bounds[1] / 30) <= 12 && Game.lockTimer > 0 && Game.currentLevel != 1) {
            setState(4);
            this.computeFloorOffset();
            if (tileTop > 12) {
                setState(88);
            }
        } else if (Game.screenFrames % 100 == 0) {
            setState(1);
        } else if ((action != 1 || isAnimDone()) && action != 175) {
            // busy bit 8 gives the stance 143, and leaving 94 crouches.
            if ((busy & 8) != 0) {
                setState(143);
            } else {
                setState(action == 94 ? 88 : 0);
            }
        }
        if (action == 4) {
            canJump = false;
        }
        // Pressing toward the back turns around and arms the side jump on the new facing side.
        if (action == 0 && (Game.isKeyPressed(2) && !facingLeft || Game.isKeyPressed(8) && facingLeft)) {
            facingLeft = !facingLeft;
            canSideJumpRight = !facingLeft;
            canSideJumpLeft = facingLeft;
        }
        return true;
    }

    /**
     * Walks or runs toward the facing side: action 142 under busy bit 8, the shuffle 28 near a
     * drop, crouch 88 under a tile 20 two rows up, and otherwise the run 15 at 4096, or at 682
     * against tiles 18 to 23.
     */
    private boolean handleForwardInput() {
        this.velY = 0;
        if (!onGround && Actor.headActor == null) {
            canJump = false;
            canAttack = false;
            return false;
        }
        if ((busy & 8) != 0) {
            setState(142);
            velX = facingLeft ? -1706 : 1706;
        } else if (tileFoot > 18 && (facingLeft && tileFootLeft < 12 && !wallOnLeft || !facingLeft && tileFootRight < 12 && !wallOnRight)) {
            setState(28);
            velX = facingLeft ? -1706 : 1706;
        } else if (Game.getTile(posX / 30, posY / 30 - 2) == 20) {
            setState(88);
            velX = 0;
        } else {
            if (action != 15) {
                runTicks = 0;
            }
            setState(15);
            if (facingLeft) {
                velX = leftSideTile >= 18 && leftSideTile <= 23 ? -682 : -4096;
            } else {
                velX = rightSideTile >= 18 && rightSideTile <= 23 ? 682 : 4096;
            }
        }
        // On half slopes velY is set to half of velX for slopes 14 and 15 and minus half for 16
        // and 17; upward values are cleared, so only the downhill direction adds speed.
        if (tileFoot == 14 || tileFoot == 15) {
            velY = velX >> 1;
        } else if (tileFoot == 17 || tileFoot == 16) {
            velY = -velX >> 1;
        }
        if (velY < 0) {
            velY = 0;
        }
        return true;
    }

    private static int playerPaletteIndex() {
        return 0;
    }

    // ---- 交互动作处理 ----
    private void handleInteraction() {
        switch (action) {
        case 0:
        case 4:
            // This case does nothing when neither spawnX nor rangeRight is set; -1 means not set.
            if (spawnX == -1 && rangeRight == -1) return;
            if (!onGround && Actor.headActor == null || !intersects(Game.currentActor.bounds, bounds) || Game.currentActor.busy != 2) {
                if (Game.currentActor.linkedEffect != null && Game.currentActor.linkedEffect.action == 7) {
                    Game.currentActor.releaseLinkedEffect();
                }
            } else {
                // The three-argument spawnAndLink shows the prompt icon only when the player has
                // none.
                Game.currentActor.spawnAndLink(7, this.posX, this.bounds[1] - 10);
                // Press or release of button 16388 triggers the interaction. spawnIndex 0 links
                // the target actor; any other mode shows the HUD for 160 ticks.
                if (Game.isKeyHeld(16388) || Game.isKeyReleasedNow(16388)) {
                    if (spawnX != -1) {
                        if (this.spawnIndex == 0) {
                            Actor linkedActor = Game.findEntityById(spawnX);
                            if (linkedActor != null) Game.currentActor.setLinked(linkedActor);
                        } else {
                            Game.animFrame = 160;
                        }
                        // The player is centred on the door and enters action 6 (or 5 for actions
                        // 7 and 8), whose end teleports through the linked partner in
                        // runStateMachine.
                        if (Game.currentActor.action != 6) {
                            Game.currentActor.accelY = (Game.currentActor.velY = 0);
                            Game.currentActor.accelX = (Game.currentActor.velX = 0);
                            Game.currentActor.posX = this.posX;
                            Game.currentActor.setState(6);
                        }
                    }
                    Game.clearKeyState();
                }
                if ((spawnX != -1) && (spawnIndex == 1) && (Game.currentActor.action == 6)) {
                    if (Game.currentActor.isAnimDone()) {
                        Game.currentActor.flags |= 64;
                    }
                    Actor linkedActor = Game.findEntityById(spawnX);
                    if (linkedActor != null) Game.currentActor.setLinked(linkedActor);
                }
            }
            // When the partner is a kind 4 in action 39, this actor switches to action 18.
            if (rangeRight != -1 && this.partner != null && this.partner.kind == 4 && this.partner.action == 39) {
                setState(18);
                return;
            }
            break;
        case 7:
        case 8:
            if (spawnX == -1 && rangeRight == -1) return;
            if ((onGround || Actor.headActor != null) && intersects(Game.currentActor.bounds, bounds)) {
                if (Game.currentActor.busy == 2) {
                    if (spawnX != -1) {
                        if (spawnIndex == 0) {
                            Actor linkedActor = Game.findEntityById(spawnX);
                            if (linkedActor != null) Game.currentActor.setLinked(linkedActor);
                        } else {
                            Game.animFrame = 160;
                        }
                        if (Game.currentActor.action != 5) {
                            Game.currentActor.accelY = (Game.currentActor.velY = 0);
                            Game.currentActor.accelX = (Game.currentActor.velX = 0);
                            Game.currentActor.posX = this.posX;
                            Game.currentActor.setState(5);
                        }
                    }
                    Game.clearKeyState();
                    if ((spawnX != -1) && (spawnIndex == 1) && (Game.currentActor.action == 5)) {
                        if (Game.currentActor.isAnimDone()) {
                            Game.currentActor.flags |= 64;
                        }
                        Actor linkedActor = Game.findEntityById(spawnX);
                        if (linkedActor != null) Game.currentActor.setLinked(linkedActor);
                    }
                }
            }
            if (rangeRight != -1 && this.partner != null && this.partner.kind == 4 && this.partner.action == 39) {
                setState(18);
                return;
            }
            break;
        case 114:
            // 玩家碰到本实体时，被吸附到其位置并进入状态 95
            this.updateBounds();
            // The ride platform snaps the player to 6 pixels inside its corner and links them as
            // partner in action 95, unless they are already riding, jumping, falling, dying or
            // grabbing.
            if (Game.currentActor.action != 95 && Game.currentActor.action != 24 && Game.currentActor.action != 48 && Game.currentActor.action != 55 && Game.currentActor.action != 118 && intersects(Game.currentActor.bounds, this.bounds)) {
                Game.currentActor.posX = this.posX + 6;
                Game.currentActor.posY = this.posY + 6;
                Game.currentActor.velX = (Game.currentActor.velY = 0);
                Game.currentActor.partner = this;
                Game.currentActor.setState(95);
            }
            break;
        default:
            break;
        }
    }

    // ---- 更新按钮长按计时 ----
    private static boolean updateHoldTimer(int btn) {
        // holdCharge only builds during actions 138, 123 and 157. It gains 8 per held frame, or 5
        // in action 157 with no partner, loses 1 per released frame, and never drops below 0.
        // Reaching 40 reports the hold as complete.
        if (Game.currentActor.action == 138 || Game.currentActor.action == 123 || Game.currentActor.action == 157) {
            if (Game.isKeyPressed(btn)) {
                holdCharge += Game.currentActor.action == 157 && Game.currentActor.partner == null ? 5 : 8;
            } else {
                holdCharge--;
            }
            if (holdCharge < 0) holdCharge = 0;
            if (holdCharge >= 40) return true;
        } else {
            holdCharge = 0;
        }
        return false;
    }

    // Per-frame AI for a melee enemy: follows the player, reappears beside them and trades hits.
    private void think()
    {
        if(isOnScreen())
        {
            // Flag 0x10 marks the boss as engaged while visible; the lock and regeneration delay
            // are renewed every tick.
            flags |= 0x10;
        }
        boolean hitCheckEnabled = true;
        updateBounds();
        engagedActor = this;
        regenDelay = 60;
        // In think(), guardMode holds the horizontal tile distance to the player.
        guardMode = Math.abs(Game.currentActor.posX - posX) / 30;
        Game.lockTimer = 60;
        switch(action)
        {
        case 0: // '\0'
            setState(1);
            break;

        case 1: // '\001'
        {
            hitCheckEnabled = true;
            if(!isFacing(Game.currentActor))
                facingLeft = !facingLeft;
            if(guardMode < 1)
            {
                velX = 0;
                setState(3);
            } else
            {
                // Walks toward the player at 1536 and stops to attack within a tile or when a tile
                // 20 wall is ahead.
                velX = facingLeft ? -1536 : 1536;
            }
            int walkCol = posX / 30;
            int walkRow = posY / 30 - 1;
            if(Game.getTile(facingLeft ? walkCol - 1 : walkCol + 1, walkRow) == 20)
            {
                velX = 0;
                setState(3);
            }
            break;
        }

        case 2: // '\002'
            hitCheckEnabled = false;
            if(isAnimDone())
                setState(11);
            break;

        case 3: // '\003'
        case 16: // '\020'
            hitCheckEnabled = true;
            if(isAnimDone())
            {
                // After the heavy attack 16 there is an even chance to vanish (11); a player more
                // than one tile away makes it walk again.
                if(Game.randomRange(0, 10) % 2 == 0 && action == 16)
                {
                    setState(11);
                    break;
                }
                if(Math.abs(Game.currentActor.posX - posX) / 30 > 1)
                {
                    setState(1);
                    break;
                }
                velX = 0;
                if(!isFacing(Game.currentActor))
                    facingLeft = !facingLeft;
                setState(3);
            }
            break;

        case 11: // '\013'
            hitCheckEnabled = false;
            if(isAnimDone())
            {
                int l1;
                int i2;
                // Reappears 80 pixels behind the player, or 100 pixels in front when a tile 20 or
                // 18 sits at that spot.
                if((i2 = Game.getTile((l1 = Game.currentActor.facingLeft ? Game.currentActor.posX + 80 : Game.currentActor.posX - 80) / 30, posY / 30 - 2)) == 20 || i2 == 18)
                    l1 = Game.currentActor.facingLeft ? Game.currentActor.posX - 100 : Game.currentActor.posX + 100;
                posX = l1;
                setState(12);
            }
            break;

        case 12: // '\f'
            facingLeft = Game.currentActor.posX - posX < 0;
            hitCheckEnabled = false;
            if(isAnimDone())
            {
                velX = facingLeft ? 1024 : -1024;
                int dashCol = posX / 30;
                int i = posY / 30;
                int dashTile;
                // After appearing, it dashes (14) when the tile two columns ahead is clear,
                // otherwise it swings at once (16).
                if((dashTile = Game.getTile(facingLeft ? dashCol - 2 : dashCol + 2, i - 2)) != 20 && dashTile != 18)
                {
                    setState(14);
                    break;
                }
                velX = 0;
                setState(16);
                Game.playSound(6);
            }
            break;

        case 14: // '\016'
            if(isAnimDone())
            {
                velX = 0;
                if(prevAction == 3)
                    setState(3);
                else
                {
                    setState(16);
                    Game.playSound(6);
                }
            }
            break;

        case 15: // '\017'
            if(isAnimDone())
            {
                // The defeat animation ends on the results screen.
                flags |= 0x40;
                Game.setScreen(Game.STATE_RESULTS);
                engagedActor = null;
            }
            break;
        }
        if(hitCheckEnabled)
        {
            int i2 = Game.currentActor.posX - posX;
            // The heavy swing hits during frames 4 to 8 toward the player even without box
            // contact, unless the player is rolling or crouching.
            if(intersects(hitBox, Game.currentActor.bounds) || action == 16 && Game.currentActor.action != 35 && Game.currentActor.action != 88 && Game.currentActor.action != 37 && (animFrameIndex >= 4 && animFrameIndex <= 8 && facingLeft == i2 <= 0))
            {
                // A player parrying (9) while the boss is in stance 3 bounces it into the dash 14.
                if(Game.currentActor.action == 9 && action == 3)
                {
                    Game.currentActor.onInteract(34, 0, 0, this);
                    setState(14);
                } else
                {
                    if(action == 16)
                        Game.playSound(13);
                    else
                        Game.playSound(14);
                    Game.currentActor.onInteract(4, 0, 0, this);
                }
            } else
            if(intersects(Game.currentActor.hitBox, bounds))
            {
                // Player strikes that reach its body cost hitDamage; at 0 or below it counts as a
                // kill and plays the defeat 15.
                hitPoints -= hitDamage[Game.difficultyMode];
                if(hitPoints <= 0)
                {
                    Game.incrementCounter(0);
                    setState(15);
                    Game.playSound(5);
                } else
                {
                    velX = 0;
                    setState(2);
                    Game.playSound(7);
                }
            }
        }
    }

    // Dispatches collision and interaction behavior based on this actor's trigger kind.
    private void resolveTriggers()
    {
        // Camera gates (kind 22): rangeLeft picks the mode. Modes 10 to 13 first release a camera
        // limit that equals this gate's edge, then set it again only while the gate is visible and
        // the player touches its hit box.
        if(rangeLeft == 10 && bounds[0] == Game.cameraLimitLeft)
            Game.cameraLimitLeft = 0;
        if(rangeLeft == 11 && bounds[2] == Game.cameraLimitRight)
            Game.cameraLimitRight = 0;
        if(rangeLeft == 12 && bounds[1] == Game.cameraLimitTop)
            Game.cameraLimitTop = 0;
        if(rangeLeft == 13 && bounds[3] == Game.cameraLimitBottom)
            Game.cameraLimitBottom = 0;
        if(!intersects(bounds, Game.viewRect))
            return;
        Actor playerActor = Game.currentActor;
        if(rangeLeft == 1 && !intersects(playerActor.bounds, hitBox))
            return;
        switch(rangeLeft)
        {
        case 0: // '\0'
        case 2: // '\002'
            // Modes 0 and 2 anchor the camera while the player is inside the box; the gate removes
            // itself once the anchor's watched actor (by its rangeRight id) is harmless.
            if(intersects(playerActor.bounds, bounds) && playerActor.action != 82)
                Game.setCameraAnchor(this);
            else
            if(Game.cameraAnchor != null && !intersects(playerActor.bounds, Game.cameraAnchor.bounds))
                Game.clearAnchor();
            if(intersects(playerActor.bounds, bounds) && Game.cameraAnchor != null && Game.findEntityById(Game.cameraAnchor.rangeRight) != null && isHarmless(Game.findEntityById(Game.cameraAnchor.rangeRight)))
            {
                Game.clearAnchor();
                Game.removeEntity(this);
                return;
            }
            break;

        case 1: // '\001'
            if(Game.cameraAnchor == null && intersects(playerActor.bounds, hitBox))
                Game.setCameraAnchor(this);
            if(Game.cameraAnchor != null && isHarmless(Game.findEntityById(Game.cameraAnchor.rangeRight)))
            {
                Game.clearAnchor();
                Game.removeEntity(this);
                return;
            }
            break;

        case 3: // '\003'
            if(intersects(playerActor.bounds, bounds))
            {
                // Mode 3 offsets the camera from the player unit by the hit box corner's offset
                // from the position, then removes itself.
                if(hitBox[2] - posX != 0)
                    Game.cameraOverrideX = Game.playerUnit.posX - (hitBox[2] - posX);
                if(hitBox[3] - posY != 0)
                    Game.cameraOverrideY = Game.playerUnit.posY - (hitBox[3] - posY);
                Game.removeEntity(this);
                return;
            }
            break;

        case 10: // '\n'
            if(intersects(bounds, Game.viewRect) && intersects(hitBox, playerActor.bounds))
            {
                Game.cameraLimitLeft = bounds[0];
                // A gate with draw layer 1 also blocks the player at 30 pixels from the limit
                // while they move toward it.
                if(drawLayer == 1 && Game.currentActor.posX <= Game.cameraLimitLeft + 30 && (Game.currentActor.facingLeft && Game.currentActor.action != 13 || !Game.currentActor.facingLeft && Game.currentActor.action == 13))
                {
                    Game.currentActor.velX = 0;
                    Game.currentActor.posX = Game.cameraLimitLeft + 30;
                    return;
                }
            }
            break;

        case 11: // '\013'
            if(intersects(bounds, Game.viewRect) && intersects(hitBox, playerActor.bounds))
            {
                Game.cameraLimitRight = bounds[2];
                if(drawLayer == 1 && Game.currentActor.posX >= Game.cameraLimitRight - 30 && !Game.currentActor.facingLeft)
                {
                    Game.currentActor.velX = 0;
                    Game.currentActor.posX = Game.cameraLimitRight - 30;
                    return;
                }
            }
            break;

        case 12: // '\f'
            if(intersects(bounds, Game.viewRect) && intersects(hitBox, playerActor.bounds))
                Game.cameraLimitTop = bounds[1];
            break;

        case 13: // '\r'
            if(intersects(bounds, Game.viewRect) && intersects(hitBox, playerActor.bounds))
                Game.cameraLimitBottom = bounds[3];
            break;
        }
    }

    // True for a missing actor or one of the two kind/action pairs that count as harmless.
    private static boolean isHarmless(Actor checkedActor)
    {
        if(checkedActor == null)
            return true;
        if(checkedActor.kind == 6 && checkedActor.action == 4)
            return true;
        return checkedActor.kind == 9 && checkedActor.action == 0;
    }

    // True when a solid tile blocks any of the three rows above the feet, one column ahead.
    private boolean wallAhead()
    {
        // Checks the column ahead of posX on the three rows above the feet.
        int i = posX / 30;
        i += facingLeft ? -1 : 1;
        for(int j = 1; j <= 3; j++)
            if(Game.getTile(i, posY / 30 - j) >= 12)
                return true;

        return false;
    }

    // True when a solid tile blocks any of the three rows above the feet, one column behind.
    private boolean wallBehind()
    {
        int i = posX / 30;
        i += facingLeft ? 1 : -1;
        for(int j = 1; j <= 3; j++)
            if(Game.getTile(i, posY / 30 - j) >= 12)
                return true;

        return false;
    }

    // True when the actor stands on a tile of type 2.
    private boolean onHazardTile()
    {
        return Game.getTile(posX / 30, posY / 30) == 2;
    }

    // True when the tile one column ahead at foot level is solid.
    private boolean wallInFront()
    {
        return Game.getTile(posX / 30 + (facingLeft ? -1 : 1), posY / 30) >= 12;
    }

    // Handles the player touching a pickup or interactive object, by this actor's action.
    private void applyInteraction()
    {
        // Pickups and script triggers (kind 5): action selects what touching does.
        switch(action)
        {
        case 1: // '\001'
            if(intersects(Game.currentActor.bounds, bounds))
            {
                Game.startScript(Game.findScript(variant));
                Game.removeEntity(this);
                return;
            }
            break;

        case 4: // '\004'
            if(intersects(Game.currentActor.bounds, bounds))
            {
                // Variant -1 ends the level with results when the player is alive; other variants
                // start a background script and remove the trigger.
                if(variant == -1)
                {
                    if(Game.currentActor.action != 55 && playerHealth[1] > 0)
                    {
                        Game.setScreen(Game.STATE_RESULTS);
                        return;
                    }
                    break;
                }
                if(!Game.aimFlag)
                    Game.startBackgroundScript(Game.findScript(variant));
                else
                {
                    Game.startBackgroundScript(Game.findScript(variant));
                    Game.dropFlag = true;
                    Game.aimFlag = false;
                }
                Game.removeEntity(this);
                return;
            }
            break;

        case 6: // '\006'
            // Engage spot: standing on it shows a prompt, and key 1 starts the engagement.
            if(intersects(Game.currentActor.bounds, bounds) && Game.currentActor.action != 118 && Game.currentActor.action != 135 && Game.currentActor.action != 136 && Game.currentActor.action != 134 && onGround)
            {
                if(engageContactStart == 0L)
                    engageContactStart = System.currentTimeMillis();
                if(Game.isKeyPressed(1))
                {
                    if(Game.currentActor.action != 118 && Game.currentActor.action != 135 && Game.currentActor.action != 136 && Game.currentActor.action != 134 && onGround)
                        Game.currentActor.setState(9);
                    engagePromptShown = false;
                    if(variant != -1)
                    {
                        bonusActive = true;
                        Game.startBackgroundScript(Game.findScript(variant));
                    }
                    Game.removeEntity(this);
                } else
                {
                    engagePromptShown = true;
                    bonusActive = false;
                }
                // The first contact time is kept in engageContactStart; after 7000 ms of continuous
                // contact the object engages without input and the timer resets to 0.
                if(System.currentTimeMillis() - engageContactStart > 7000L)
                {
                    bonusActive = true;
                    engageContactStart = 0L;
                    engagePromptShown = false;
                    Game.removeEntity(this);
                    return;
                }
                break;
            }
            engagePromptShown = false;
            break;

        case 8: // '\b'
            // Starts a script with the player facing the same way as this trigger, even while they
            // are climbing or hanging.
            if(intersects(Game.currentActor.bounds, bounds) && (onGround || headActor != null || Game.currentActor.action == 34 || Game.currentActor.action == 62))
            {
                Game.currentActor.facingLeft = facingLeft;
                if(facingLeft)
                    Game.currentActor.flags |= 1;
                else
                    Game.currentActor.flags &= -2;
                Game.startBackgroundScript(Game.findScript(variant));
                Game.removeEntity(this);
                return;
            }
            break;

        case 10: // '\n'
            Game.setScreen(Game.STATE_LEVEL_FAILED);
            return;

        case 13: // '\r'
            if(intersects(Game.currentActor.bounds, bounds) && onGround)
            {
                onChargeSpot = true;
                // On a charge spot, key 65568 runs the script, activates the table entry with the
                // same id and removes the spot.
                if(Game.isKeyPressed(65568))
                {
                    Game.playSound(10);
                    onChargeSpot = false;
                    hitPending = true;
                    Game.currentActor.setState(0);
                    Game.startScript(Game.findScript(variant));
                    activateById(variant);
                    Game.removeEntity(this);
                    return;
                }
            }
            break;
        }
    }

    // Finds the table entry for the given id and spawns it if it has not been spawned yet.
    private static void activateById(int id)
    {
        // SPAWN_TABLE holds triples of id and two values; a match counts toward counter 5, and a
        // slot not yet valid is recorded with the other two values.
        int i = -1;
        for(int j = 0; j < Tables.SPAWN_TABLE.length; j += 3)
        {
            if(Tables.SPAWN_TABLE[j] != id)
                continue;
            i = j / 3;
            Game.incrementCounter(5);
            break;
        }

        if(i != -1 && Game.guildValid[i] == 0)
        {
            Game.setGuildRecord(i, Tables.SPAWN_TABLE[i * 3 + 1], Tables.SPAWN_TABLE[i * 3 + 2]);
            return;
        }
        if(i == -1)
            return;
    }

    private void removeWhenAnimDone()
    {
        if(isAnimDone())
            Game.removeEntity(this);
    }

    private void tickGuard()
    {
        updateBounds();
        switch(kind)
        {
        case 9: // '\t'
            updateGuard();
            break;

        default:
            break;
        }
    }

    // Returns true when the target lies on the side this actor is facing.
    private boolean isFacing(Actor seenActor)
    {
        if(seenActor.posX < posX == facingLeft)
            return true;
        return false;
    }

    // True when the two actors face different ways and the first one faces the second.
    private static boolean facingEachOther(Actor actorA, Actor actorB)
    {
        if(actorA.facingLeft != actorB.facingLeft)
            return actorA.posX > actorB.posX == actorA.facingLeft;
        return false;
    }

    // Turns to face the player.
    private void facePlayer()
    {
        facingLeft = Game.currentActor.posX < posX;
    }

    // Hits the player while in an attack state and the attack box overlaps them.
    private void hitPlayerIfAttacking()
    {
        // Only the attack actions 12 and 15 can hurt the player, using stepCounter as the hurt
        // data.
        if(action != 12 && action != 15)
            return;
        // No attack while animWaitTicks runs or while the hit box has zero width, left equal to right.
        if(animWaitTicks == 0 && hitBox[0] != hitBox[2])
        {
            if(intersects(Game.currentActor.bounds, hitBox))
            {
                if(action == 9 && animWaitTicks == 0)
                    setWait(3);
                // A player jumping or falling takes code 20, which always drops them into a fall;
                // during the grab 118 damage applies without the hurt reaction.
                if(Game.currentActor.action == 48 || Game.currentActor.action == 24)
                {
                    Game.currentActor.onInteract(20, stepCounter, 0, this);
                    return;
                }
                if(Game.currentActor.action == 118)
                {
                    applyDamage(this);
                    return;
                }
                if(Game.currentLevel == 1)
                    Game.playSound(12);
                else
                    Game.playSound(14);
                Game.currentActor.onInteract(4, stepCounter, 0, this);
            }
        }
    }

    // Moves toward the player or a set destination and picks the next state from the range mode.
    private void updateMotion()
    {
        // Engaging sets busy 1, flag 0x10 and the 60-tick lock each call, and the guard faces the
        // player unless it walks to a point.
        busy = 1;
        flags |= 0x10;
        Game.lockTimer = 60;
        facePlayer();
        int distX, distY;
        // A nonzero tick is a destination x with walkTargetY as its y; within 15 units of it both
        // clear and the actor goes to state 2.
        if(walkTargetX != 0)
        {
            distX = Math.abs(walkTargetX - posX);
            distY = Math.abs(walkTargetY - posY);
            facingLeft = walkTargetX < posX;
            if(distX < 15)
            {
                walkTargetY = walkTargetX = 0;
                Game.lockTimer = 0;
                busy = 0;
                setState(2);
            }
        } else
        {
            distX = Math.abs(Game.currentActor.posX - posX);
            distY = Math.abs(Game.currentActor.posY - posY);
        }
        // guardMode here acts as a range mode: 0 chases, 6, 5, 2 and 1 choose attacks or waits,
        // and other values change nothing.
        if(guardMode == 0 && (distX > 480 || distY > 68 || Math.abs(Game.currentActor.posY - posY) >= 30))
        {
            // A player a tile row or more away ends the chase; a guard that was patrolling
            // (locked) returns to patrol 3, otherwise to idle 2.
            if(Math.abs(Game.currentActor.posY - posY) >= 30)
            {
                flags &= -17;
                Game.lockTimer = 0;
                busy = 0;
                if(locked)
                    setState(3);
                else
                    setState(2);
                locked = false;
                return;
            }
            // Out of range with stateTimer 0 resets stateTimer to 60 and enters state 26, so the chase
            // re-checks about every 60 frames.
            if(stateTimer == 0)
            {
                stateTimer = 60;
                setState(26);
                return;
            }
            stateTimer--;
            if(!isOnScreen())
            {
                flags &= -17;
                Game.lockTimer = 0;
                busy = 0;
                if(locked)
                    setState(3);
                else
                    setState(2);
                locked = false;
                return;
            }
        } else
        if(guardMode == 6)
        {
            // Mode 6 with the player 60 or more away charges; up close it waits unless an edge
            // tile with a drop lies behind it.
            if(playerDistanceX >= 60 && onGround)
            {
                chooseNextState(14, 11, lastTileY);
                return;
            }
            // Attack only when a solid or empty foot tile under an edge blocks retreat on the side
            // away from the player, once stateTimer has run out; otherwise wait in state 26.
            if((Game.getTile(bounds[0] / 30, posY / 30) < 12 && Game.getTile(bounds[0] / 30, posY / 30) != 0 || posX >= Game.currentActor.posX) && (Game.getTile(bounds[2] / 30, posY / 30) < 12 && Game.getTile(bounds[2] / 30, posY / 30) != 0 || posX <= Game.currentActor.posX) || stateTimer-- > 0)
            {
                setState(26);
                return;
            }
            chooseNextState(14, 11, lastTileY);
        } else
        if(guardMode == 5)
        {
            // Ensures stepCounter is at least 1 before it is passed to hits.
            if(stepCounter++ <= 0)
                stepCounter = 1;
            if(stateTimer-- >= 0 || !onGround)
            {
                setState(26);
                return;
            }
            chooseNextState(14, 11, 1);
        } else
        if(guardMode == 2)
        {
            if(stateTimer-- <= 0)
            {
                setState(25);
                return;
            }
        } else
        if(guardMode == 1)
        {
            // Mode 1 closes in with 87 when farther than 150 pixels and otherwise takes the stance
            // 4.
            if(playerDistanceX > 150 && action != 4)
            {
                setState(87);
                return;
            }
            setState(4);
        } else
        if(guardMode == 0 && action == 6)
            setState(4);
    }

    // True when the way ahead is blocked or unsupported, or the actor has moved past the given tile limits.
    private boolean isOutOfRange(int i, int j)
    {
        // Out of range means a wall above the feet ahead, no solid tile ahead at the feet, or the
        // patrol limit passed.
        if(wallAhead() || !wallInFront())
            return true;
        // The tile distance from rangeLeft is limited to i tiles left while facing left and j
        // tiles right while facing right.
        if((posX - rangeLeft) / 30 < -i && facingLeft || (posX - rangeLeft) / 30 > j && !facingLeft)
            return true;
        return false;
    }

    // Starts a forward dash and switches to one of the given states, or a fallback before
    // halfHealthReached.
    private void chooseNextState(int i, int j, int k)
    {
        // Charges at 2730 in the facing direction.
        velX = facingLeft ? -2730 : 2730;
        if(halfHealthReached)
        {
            // Once halfHealthReached, k equal to 1 picks i, otherwise j; before it, 15 or 12 the
            // same way.
            setState(k == 1 ? i : j);
            return;
        } else
        {
            setState(k == 1 ? 15 : 12);
            return;
        }
    }

    // Spawns a linked child and places it relative to the view.
    private void spawnScreenIcon(int i, int j)
    {
        // The icon is placed relative to the view: centred across and j + 10 pixels above
        // cameraTop + 160.
        spawnAndLink(12, 13, i, 302);
        linkedEffect.facingLeft = false;
        linkedEffect.posX = Game.cameraLeft + 240;
        linkedEffect.posY = (Game.cameraTop + 160) - j - 10;
    }

  private void updateGuard() {
    velX = 0;
    // Flags collected by the state switch that choose which checks run after it: grab, contact,
    // damage and bite.
    int finished = 0;
    int mayBite = 1;
    int mayGrab = 0;
    int checkAttack = 0;
    int checkContact = 0;

    // playerDistanceX is refreshed every frame before any state logic reads it.
    playerDistanceX = Math.abs(posX - Game.currentActor.posX);

    // A guard facing away can be hit or touched from behind.
    if (!isFacing(Game.currentActor)) {
      checkContact = 1;
      checkAttack = 1;
    }

    // guardMode is set here each frame. The grab check in states 2 and 3 needs it to be 6, and the
    // busy branch below needs it to be nonzero.
    guardMode = pickAttackMode();

    // A cleared wave knocks every visible guard down (24) and frees a player caught in 13 or 75.
    if ((waveCleared) && (action != 24) && (action != 0) && (action != 27)) {
      if (isOnScreen()) {
        setState(24);
        Game.playSound(5);
        if (Game.currentActor.action == 13 || Game.currentActor.action == 0x4b) {
          Game.currentActor.handleStandingInput();
        }
      }
    }

    // A guard standing on a tile below 12 that is not 7, with no 7 or 2 under it, turns away from
    // a solid tile at either box edge and goes back to patrol.
    if ((Game.getTile(posX / 30, posY / 30) < 12) && (Game.getTile(posX / 30, posY / 30) != 7) && (Game.getTile(posX / 30, posY / 30 + 1) != 7) && (Game.getTile(posX / 30, posY / 30 + 1) != 2)) {
      if (Game.getTile(bounds[0] / 30, posY / 30) >= 12) {
        facingLeft = true;
      } else if (Game.getTile(bounds[2] / 30, posY / 30) >= 12) {
        facingLeft = false;
      }

      if (action != 0) {
        setState(3);
        locked = true;
        velX = facingLeft ? -682 : 682;
      }
    }

    // linkedEntityId == -1 means no anchor. Otherwise, while the boxes overlap, an actor facing
    // left that sits inside (anchor.posX, anchor.posX+span] is clamped to anchor.posX+span. One
    // facing right that sits inside [anchor.posX-span/2, anchor.posX) is clamped to
    // anchor.posX-span/2.
    if (linkedEntityId != -1) {
      // span is the linked actor's box width; the clamp below keeps the guard outside that actor's
      // box.
      int span = Game.findEntityById(linkedEntityId).bounds[2] - Game.findEntityById(linkedEntityId).bounds[0];

      if (intersects(bounds, Game.findEntityById(linkedEntityId).bounds)) {
        if (!(!facingLeft || posX <= Game.findEntityById(linkedEntityId).posX || posX > Game.findEntityById(linkedEntityId).posX + span)) {
          posX = Game.findEntityById(linkedEntityId).posX + span;
        }

        if (!(facingLeft || posX >= Game.findEntityById(linkedEntityId).posX || posX < Game.findEntityById(linkedEntityId).posX - span / 2)) {
          posX = Game.findEntityById(linkedEntityId).posX - span / 2;
        }
      }

      // Being in the linked actor's hit box damages the guard like a player strike.
      if (intersects(bounds, Game.findEntityById(linkedEntityId).hitBox) && (action != 0)) {
        // Damage is looked up by the difficulty mode (0..2), like every three-entry table.
        // Energy at or below zero leads to state 0 and any other hit to state 8.
        hitPoints -= hitDamage[Game.difficultyMode];
        if (hitPoints <= 0) {
          setState(0);
          if (Game.currentActor.busy <= 0x1) {
            Game.lockTimer = 0;
          }
        } else {
          setState(8);
        }
      }
    }

    switch (action) {
    case 0:
    // A downed guard stays still with busy 2 and hides itself (0x80) once its animation ends.
    case 66:
      if (linkedEffect != null) {
        linkedEffect = null;
      }
      velX = 0;
      velY = 0;
      busy = 2;
      if (isAnimDone()) {
        flags |= 0x80;
      }
      return;

    case 1:
    case 30:
      // While not busy, the guard faces away from the player and moves backward at 2730 until the
      // animation ends, then falls (29).
      if (busy == 0) {
        facingLeft = (Game.currentActor.posX - posX) > 0;
      }
      velX = action == 30 ? (facingLeft ? 2730 : -2730) : ((facingLeft ? 2730 : -2730));

      if (isAnimDone()) {
        setState(29);
      }
      return;

    case 2:
    case 3:
      busy = 0;

      // Patrol 3 sets locked and walks slowly at 682 for 20 ticks, turning at range limits.
      if (action == 3) {
        locked = true;
        velX = facingLeft ? -682 : 682;
        stateTimer = 0x14;
      }

      if (locked) {
        if (isOutOfRange(spawnIndex, spawnX)) {
          setState(2);
          if (stateTimer > 0) {
            --stateTimer;
          } else {
            stateTimer = 20;
            setState(3);
            facingLeft = !facingLeft;
          }
        }
      }

      checkContact = 1;

      // With the player dropping onto it from above in mode 6, a variant 0 guard grabs them (118
      // for the player, 27 for itself).
      if ((guardMode == 6) && ((Game.currentActor.action == 26) || (Game.currentActor.action == 24) || (Game.currentActor.action == 48) || (Game.currentActor.action == 22) || (Game.currentActor.action == 40)) && (Game.currentActor.bounds[3] < bounds[1] + bounds[3] >> 1)) {
        if (variant == 0) {
          Game.currentActor.setState(118);
          velY = 0;
          velX = 0;
          Game.currentActor.posY = bounds[1] + bounds[3] >> 1;
          Game.currentActor.posX = bounds[0] + bounds[2] >> 1;
          Game.currentActor.fixedY = Game.currentActor.posY << 8;
          Game.currentActor.fixedX = Game.currentActor.posX << 8;
          setState(27);
          facingLeft = !Game.currentActor.facingLeft;
        }
        mayBite = 0;
      }

      // A confirmed attack makes the guard busy; the boss in action 4 is a valid target too.
      if ((action == 27) || (!ignoresPlayer && tryAttack(Game.currentActor)) || ((Game.boss != null) && (Game.boss.action == 4) && tryAttack(Game.boss))) {
        busy = 1;
        checkContact = 0;
      }

      // A player close behind and facing the same way gets the takedown prompt icon 4.
      if (!isFacing(Game.currentActor) && Math.abs(posX - Game.currentActor.posX) < 66 && Math.abs(posY - Game.currentActor.posY) < 30 && Game.currentActor.facingLeft == facingLeft && Game.currentLevel != 1) {
        spawnScreenIcon(4, 45);
        break;
      }
      releaseLinkedEffect();
      break;

    case 4:
    case 25:
      updateCollision(true);
      checkAttack = 1;
      checkContact = 0;
      mayGrab = 1;
      // Stance 4 advances at 2730 and 25 at 682; contact with the player starts a charge.
      velX = action == 4 ? (facingLeft ? -2730 : 2730) : ((facingLeft ? -682 : 682));

      if (intersects(Game.currentActor.bounds, bounds)) {
        stateTimer = 3;
        chooseNextState(14, 11, 1);
        break;
      }
      updateMotion();
      break;

    case 6:
      // The attack state 6 holds while both edge tiles are open or the player is below by less
      // than a tile; otherwise the guard returns to idle.
      if ((Game.getTile(bounds[0] / 30, posY / 30) < 12 && Game.getTile(bounds[2] / 30, posY / 30) < 12) || (Game.currentActor.posY - posY < 30)) {
        engagedActor = this;
        checkAttack = 1;
        mayGrab = 1;

        if (isAnimDone()) {
          if (walkTargetX != 0) {
            setState(4);
          }
          stateTimer = 0;
          updateMotion();
        }
        break;
      }
      setState(2);
      break;

    case 8:
      busy = 1;

      // Recoil pushes the guard backward at 1024 unless solid tiles lie one row above its feet.
      if (Game.getTile(bounds[0] / 30, bounds[3] / 30 - 1) < 12 && Game.getTile(bounds[2] / 30, bounds[3] / 30 - 1) < 12) {
        velX = facingLeft ? 1024 : -1024;
      }

      if (isAnimDone()) {
        linkedEffect = null;
        setState(26);
      }
      break;

    case 9:
    case 12:
    case 15:
      mayBite = 1;
      checkAttack = 1;
      checkContact = 0;
      mayGrab = 1;
      velX = 0;

      // A parry press (key 49412) by a player in 9 facing this guard turns its attack 12 into
      // recoil 20, and any other attack into 21.
      if ((intersects(Game.currentActor.bounds, hitBox)) && (Game.currentActor.action == 9) && (Game.currentActor.isFacing(this)) && (Game.isKeyPressed(49412))) {
        Game.currentActor.onInteract(34, 0, 0, this);
        stepCounter = -1;
        if (action == 12) {
          setState(20);
        } else {
          setState(21);
        }
      }

      if (isAnimDone()) {
        releaseLinkedEffect();
        setState(26);
        // Rank 2 guards recover in 10 ticks after an attack, and other ranks in 20.
        if (guardRank == 2) {
          stateTimer = 10;
        } else {
          stateTimer = 20;
        }
      }
      break;

    case 11:
    case 14:
      // Without a tile 20 one column to the right, the wind-up goes straight to the attack.
      if (Game.getTile(posX / 30 + 1, posY / 30) != 20) {
        if (action == 11) {
          setState(12);
        } else {
          setState(15);
        }
        return;
      }

      checkAttack = 1;

      // Only one secondary is kept: spawnScreenIcon is called only while linkedEffect is null.
      if ((linkedEffect == null) && (Math.abs(posX - Game.currentActor.posX) < 106) && (animFrameIndex >= 3) && (Game.currentActor.isFacing(this)) && (Math.abs(posY - Game.currentActor.posY) < 30)) {
        spawnScreenIcon(45, 57);
      }
      if ((linkedEffect != null) && (Math.abs(posX - Game.currentActor.posX) < 106) && (Game.currentActor.action != 66) && (Game.currentActor.action != 67) && (Game.currentActor.action != 48)) {
        // The press only counts while selectedItem is 0 and onGround is set, within 30 pixels
        // vertically, and while the player is not in busy state 2.
        if ((Game.isKeyPressed(16388)) && (selectedItem == 0) && (onGround == true) && (Game.currentActor.busy != 2) && (Math.abs(posY - Game.currentActor.posY) < 30) && (Game.currentActor.isFacing(this))) {
          Game.playSound(11);
          Game.currentActor.velX = Game.currentActor.facingLeft ? -3413 : 3413;
          releaseLinkedEffect();
          spawnScreenIcon(46, 45);
          // A counter during the wind-up: the player's action (135 or 136) and the guard's (13 or
          // 75) depend on lastTileY.
          Game.currentActor.setState(lastTileY == 0 ? 135 : 136);
          setState(lastTileY == 0 ? 13 : 75);
          return;
        }
      }
      if (isAnimDone()) {
        if (Game.currentActor.isFacing(this)) {
          spawnScreenIcon(47, 45);
        }
        if (action == 11) {
          setState(12);
        } else {
          setState(15);
        }
      }
      break;

    case 13:
    case 75:
      updateCollision(true);
      // From frame 3 of the takedown, the player is moved onto the guard, out of any tile 20 wall
      // beside it.
      if (animFrameIndex >= 3) {
        releaseLinkedEffect();
        Game.currentActor.posX = posX;
        Game.currentActor.posY = posY;
        updateCollision(true);

        if (leftSideTile == 20) {
          posX += 30;
          Game.currentActor.posX = posX;
        } else if (rightSideTile == 20) {
          posX -= 30;
          Game.currentActor.posX = posX;
        }

        // Centres the camera on the player inside a 480-wide view and clamps it to
        // [0, Game.mapWidth - 480]; the lower clamp is checked first.
        Game.cameraLeft = Game.currentActor.posX - 240;

        if (Game.cameraLeft < 0) {
          Game.cameraLeft = 0;
        } else if (Game.cameraLeft > Game.mapWidth - 480) {
          Game.cameraLeft = Game.mapWidth - 480;
        }
      }
      // The takedown ends with the guard gone (22), the player in 134 and a coin and health reward
      // from spawnEffect.
      if (isAnimDone()) {
        Game.playSound(5);

        releaseLinkedEffect();
        hitPoints = 0;
        setState(22);

        Game.currentActor.onInteract(6, 134, posX, this);

        Game.currentActor.releaseLinkedEffect();
        spawnEffect();
      }
      break;

    case 18:
      if (isAnimDone()) {
        updateMotion();
      }
      break;

    case 19:
      Game.currentActor.setState(11);

      if (isAnimDone()) {
        setState(26);
        busy = 1;
      }
      break;

    case 20:
    case 21:
      updateCollision(true);
      checkAttack = 1;

      if (guardRank == 2) {
        stateTimer = 10;
      } else {
        stateTimer = 20;
      }

      if (!wallBehind()) {
        velX = facingLeft ? 1024 : -1024;
      }
      if (isAnimDone()) {
        setState(26);
      }
      break;

    case 22:
      checkContact = 1;

      if (isAnimDone()) {
        releaseLinkedEffect();
        finished = 1;
        setState(0);
        break;
      }
      return;

    case 24:
    case 62:
      if (isAnimDone()) {
        finished = 1;
        facingLeft = !facingLeft;
        setState(0);
        break;
      }
      return;

    case 26:
      updateCollision(true);
      releaseLinkedEffect();

      // The reset state 26 walks backward at 682 and then runs updateMotion to pick the next move.
      velX = facingLeft ? 682 : -682;
      checkAttack = 1;
      checkContact = 0;
      updateMotion();
      mayGrab = 0;
      break;

    case 27:
      if (onChargeSpot) {
        setState(6);
        checkContact = 0;
        onChargeSpot = false;
      } else {
        checkContact = 1;
        // A held grab keeps Game.lockTimer at 60 and pins the player to the centre of this actor's
        // box every frame until onChargeSpot is set.
        Game.lockTimer = 60;
        Game.currentActor.velX = Game.currentActor.velY = 0;
        Game.currentActor.posY = bounds[1] + bounds[3] >> 1;
        Game.currentActor.posX = bounds[0] + bounds[2] >> 1;
        Game.currentActor.fixedY = Game.currentActor.posY << 8;
        Game.currentActor.fixedX = Game.currentActor.posX << 8;
      }
      if (isAnimDone()) {
        flags |= 0x40;
        Game.currentActor.posY = bounds[3];
        Game.currentActor.fixedY = Game.currentActor.posY << 8;
      }
      break;

    case 29:
      linkedEffect = null;
      velX = 0;
      accelY = 2048;
      velY = 6826;
      engagedActor = null;

      if (Game.currentActor.busy <= 0x1) {
        Game.lockTimer = 0;
      }

      // The falling guard lands on a tile of 18 or more, one pixel into that row, and stops on a
      // wall ahead or a hazard tile.
      if ((Game.getTile(posX / 30, posY / 30) >= 18) || (Game.getTile(posX / 30, posY / 30 + 1) >= 18)) {
        if ((Game.getTile(posX / 30, posY / 30) < 18) && (Game.getTile(posX / 30, posY / 30 + 1) >= 18)) {
          posY += 30;
        }
        posY = posY / 30 * 30 + 1;
        velY = 0;
        accelX = 0;
        velX = 0;
        accelY = 0;
        setState(0);
        stateTimer = 10;
      }

      if ((wallInFront()) || (Game.getTile(posX / 30, posY / 30) == 2)) {
        velY = 0;
        accelY = 0;
        setState(0);
        stateTimer = 10;
      }
      return;

    case 32:
      if ((partner == null) && (linkedEntityId != -1))  {
        partner = Game.findEntityById(linkedEntityId);
      }
      // Pushes the linked object at 1365; when it loses ground it falls at 2560 and the guard
      // turns back to patrol.
      partner.velX = velX = facingLeft ? -1365 : 1365;
      partner.setState(23);

      if (!partner.hasGroundBelow()) {
        partner.setState(10);
        partner.velY = 2560;
        setLinked(null);
        facingLeft = !facingLeft;
        setState(3);
      }
      break;

    // The exit actions 35 and 65 end the lock and move to 66 (35 falls through after setting its
    // speed).
    case 35:
      velX = facingLeft ? 2730 : -2730;
    case 65:
      if (isAnimDone()) {
        Game.lockTimer = 0;
        setState(66);
      }
      return;

    case 37:
      // Places the actor 16 pixels into the tile row that holds the top of its box; bounds[1]=47
      // gives posY 46. alignToHangRow uses the same rule.
      posY = bounds[1] / 30 * 30 + 16;
      // The hanging guard shuffles along tile 5 and stops (38) when the tile changes; the player
      // within 106 pixels makes it lash out (39).
      if (Game.getTile(posX / 30, posY / 30) == 5) {
        velX = facingLeft ? -1024 : 1024;
      } else {
        setState(38);
      }

      if (Math.abs(posX - Game.currentActor.posX) < 106) {
        setState(39);
      }
      return;

    case 38:
      nudgePlayer();

      if ((partner == null) && (linkedEntityId != -1) && ((flags & 0x10) != 0)) {
        setLinked(Game.findEntityById(linkedEntityId));
      }

      // The hang row is kept each tick unless a kind 17 partner holds it.
      alignToHangRow();

      // This is a post-decrement, so the old value is compared: with stateTimer at 0 the test fails
      // and it drops to -1, and the reach check runs on the next frame. Any set stateTimer, such as
      // 15 from state 39, therefore waits that many frames plus two.
      if (stateTimer-- < 0) {
        if (canSeePlayer()) {
          setState(39);
        }
      }
      return;

    case 39:
      nudgePlayer();
      alignToHangRow();

      if (isAnimDone()) {
        stateTimer = 15;
        setState(38);
      }

      if (intersects(hitBox, Game.currentActor.bounds)) {
        Game.currentActor.onInteract(4, 0, 0, this);
      }
      return;

    case 40:
      alignToHangRow();

      // A hanging guard with no health left drops (29) and releases its partner.
      if (isAnimDone()) {
        if (hitPoints <= 0) {
          setState(29);
          setLinked(null);
          return;
        }
        setState(38);
      }
      return;

    case 41:
      if (isAnimDone()) {
        setState(29);
      }
      return;

    case 87:
      checkAttack = 1;

      if (animFrameIndex == 2) {
        Game.playSound(6);
      }

      if ((Game.currentActor.action != 35) && (Game.currentActor.action != 88) && (Game.currentActor.action != 37) && (Game.currentActor.action != 94)) {
        // The grab is armed only in the window of animation frames 5 to 7 and within one tile
        // vertically. It is resolved once animFrameIndex passes 7.
        if ((animFrameIndex >= 5) && (animFrameIndex <= 7) && (Math.abs(Game.currentActor.posY - posY) <= 30)) {
          Game.pendingGrab = true;
        }
      }

      if ((Game.pendingGrab) && (animFrameIndex > 7)) {
        if (Game.currentLevel == 1) {
          Game.playSound(12);
        } else {
          Game.playSound(13);
        }
        Game.currentActor.onInteract(4, 0, 0, this);
        Game.pendingGrab = false;
      }

      if (isAnimDone()) {
        setState(4);
      }
      break;

    default:
      break;
    }

    if (prevAction == 8) {
      linkedEffect = null;
    }

    // Touching a kind 4 in action 47, or standing over hazard tile 2, kills the guard at once.
    if (((isTouchingKind(4, 47)) || (Game.getTile(posX / 30, posY / 30 + 1) == 2)) && (action != 22) && (finished == 0)) {
      hitPoints = 0;
      finished = 1;
      setState(22);
    }

    // A finished guard releases the engagement and the lock when the player is not busy.
    if (finished != 0) {
      engagedActor = null;

      if (Game.currentActor.busy <= 0x1) {
        Game.lockTimer = 0;
      }
      return;
    }

    if ((mayGrab != 0) && (checkGrabAttack())) {
      return;
    }

    // A grab, a contact or a strike ends the tick early and resets the player's hit points to 3.
    if (((checkContact != 0) && (checkPlayerContact())) || ((checkAttack != 0) && (checkDamageFromPlayer()))) {
      Game.currentActor.hitPoints = 3;
      return;
    }

    if (mayBite != 0) {
      hitPlayerIfAttacking();
    }

    // An idle guard drops flag 0x10 and alerts a busy player it can see (code 32); an engaged
    // guard alerts a free player facing it.
    if (busy == 0) {
      flags &= 0xffffffef;

      if ((Game.currentActor.busy > 0x2) && (canSeePlayer())) {
        Game.currentActor.onInteract(32, 0, 0, this);
      }
    } else {
      flags |= 0x10;
      if ((Game.currentActor.busy  <= 0x1) && (Game.currentActor.isFacing(this)) && (guardMode != 0)) {
        Game.currentActor.onInteract(32, 0, 0, this);
      }
    }

    if (!playerHiding) {
      nudgePlayer();
    }

    // A floor gap between the guard and the player shortens the lock to at most 3 ticks.
    if (blockedBy(Game.currentActor)) {
      if (Game.currentActor.busy <= 0x1) {
        if (Game.lockTimer > 3) {
          Game.lockTimer = 3;
        } else if (Game.lockTimer > 0) {
          --Game.lockTimer;
        }
      }
    }

    // In level 1 a busy guard within 53 pixels plays a warning sound every tick.
    if (Game.currentLevel == 1) {
      if ((busy != 0) && (busy != 2) && (Math.abs(posX - Game.currentActor.posX) <= 53)) {
        Game.playSound(12);
      }
    }
  }

  /**
   * True when this box meets the hit box of any active actor of the given kind and action.
   */
  private boolean isTouchingKind(int kindValue, int actionValue) {
    for (int idx = 0; idx < Game.activeCount; ++idx) {
      if (Game.activeEntities[idx] == null) {
        continue;
      }

      if ((Game.activeEntities[idx].kind == kindValue) && (Game.activeEntities[idx].action == actionValue) && (Game.activeEntities[idx].hitBox != null) && (bounds != null) && (intersects(bounds, Game.activeEntities[idx].hitBox))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Follows a kind 17 partner, or otherwise puts posY 16 pixels into the tile row that holds the
   * top of the box.
   */
  private void alignToHangRow() {
    if ((partner != null) && (partner.kind == 17)) {
      posX = partner.posX;
      posY = partner.posY;
      return;
    }
    posY = bounds[1] / 30 * 30 + 16;
  }

  /**
   * Shows icon action id at the given point through the kind 12 sprite 13 child, only when no
   * child exists.
   */
  private void spawnAndLink(int id, int px, int py) {
    if (linkedEffect == null) {
      spawnAndLink(12, 13, id, 302);
      linkedEffect.posX = px;
      linkedEffect.posY = py;
      linkedEffect.facingLeft = false;
    }
  }

  /**
   * True when the floor row under the other actor has a gap (a tile below 12 that is not 7) in any
   * column between them. Off-screen actors and gaps of one tile or less never block; four tiles
   * apart, columns 1 to 3 are checked.
   */
  private boolean blockedBy(Actor other) {
    int horz = (posX - other.posX) / 30;

    if (!isOnScreen()) {
      return false;
    }
    if (Math.abs(horz) <= 1) {
      return false;
    }

    if (horz > 0) {
      for (int i = 1; i < horz; ++i) {
        if ((Game.getTile(other.posX / 30 + i, (other.bounds[3] + 1) / 30) < 12) && (Game.getTile(other.posX / 30 + i, (other.bounds[3] + 1) / 30) != 7)) {
          return true;
        }
      }
    } else {
      for (int i = 1; i < Math.abs(horz); ++i) {
        if ((Game.getTile(other.posX / 30 - i, (other.bounds[3] + 1) / 30) < 12) && (Game.getTile(other.posX / 30 - i, (other.bounds[3] + 1) / 30) != 7)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tests the row just under the box at both bottom corners; either tile of 12 or more counts as
   * ground.
   */
  private boolean hasGroundBelow() {
    updateBounds();
    int leftTile = Game.getTile(bounds[0] / 30, (bounds[3] + 1) / 30);
    int rightTile = Game.getTile(bounds[2] / 30, (bounds[3] + 1) / 30);

    if ((leftTile < 12) && (rightTile < 12)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Springboard (kind 26) cycle: touching it in 235 pins the player in 237 and starts 234, and the
   * end of 234 launches them in action 24 at 3413 across and 7168 up.
   */
  private void updateSpringboard() {
    if (sprite != null) {
      sprite.setPalette(params[0]);
    }

    switch (action) {
      case 0xea:
        if (intersects(Game.currentActor.bounds, hitBox)) {
          Game.currentActor.onInteract(24, 237, 0, this);
        }

        if (isAnimDone()) {
          setState(236);
          flags &= ~0x40;

          Game.currentActor.setState(24);
          if (facingLeft) {
            Game.currentActor.facingLeft = true;
          } else {
            Game.currentActor.facingLeft = false;
          }

          Game.currentActor.velX = Game.currentActor.facingLeft ? -3413 : 3413;
          Game.currentActor.velY = -7168;
        }
        break;

      case 0xeb:
        if (intersects(Game.currentActor.bounds, hitBox)) {
          if (facingLeft) {
            Game.currentActor.facingLeft = true;
          } else {
            Game.currentActor.facingLeft = false;
          }

          Game.currentActor.onInteract(24, 237, 0, this);

          setState(234);
        }
        break;

      case 0xec:
        if (isAnimDone()) {
          setState(235);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Props (kind 3): action picks the behaviour. Action 2 refills health, 4 bounces, 16 carries, 33
   * falls, 37 and 38 are loose blocks, 43 is a coin, and 3 and 44 to 47 vanish when their
   * animation ends.
   */
  private void updateProp() {
    switch (action) {
      case 2:
        // Pickups are taken only while flags is not exactly 128; a rangeLeft id of 0 or more
        // clears that actor's flags.
        if ((intersects(Game.currentActor.bounds, updateBounds())) && (flags != 128)) {
          if (rangeLeft >= 0) {
            Game.findEntityById(rangeLeft).flags = 0;
          }
          Game.refillHealth();
          setState(3);
        }
        break;

      case 3:
        if (isAnimDone()) {
          Game.removeEntity(this);
        }
        break;

      case 4:
        if (intersects(Game.currentActor.bounds, bounds)) {
          Game.currentActor.tryUseItem(2);
          if (Game.currentActor.facingLeft) {
            // The bounce launches the player with spawnIndex pixels of horizontal speed (negated
            // when facing left) and spawnY vertically, through onInteract code 11.
            Game.currentActor.onInteract(11, -spawnIndex, spawnY, this);
          } else {
            Game.currentActor.onInteract(11, spawnIndex, spawnY, this);
          }
          setState(5);
        }
        break;

      case 5:
        if (isAnimDone()) {
          setState(4);
        }
        break;

      case 16:
        updateBounds();

        if (Game.currentActor.action != 112 && Game.currentActor.action != 113 && (intersects(Game.currentActor.bounds, bounds))) {
          Game.currentActor.posX = posX;
          Game.currentActor.posY = posY;
          Game.currentActor.velY = 0;
          Game.currentActor.velX = 0;
          Game.currentActor.setState(112);
        }
        break;

      case 33:
        if (rangeLeft != -1) {
          Actor other;
          // On its first tick, a falling object sets a linked kind 3 in action 35 to 8, then
          // clears the link.
          if (((other = Game.findEntityById(rangeLeft)) != null) && (other.kind == 3) && (other.action == 35)) {
            other.setState(8);
          }
          rangeLeft = -1;
        }

        if (velY > 5120) {
          velY = 5120;
        }

        int tile;
        // The fall is capped at 5120 and ends on a tile of 20 or more or a hazard, aligned to the
        // row top.
        if (((tile = Game.getTile(posX / 30, posY / 30)) >= 20) || (tile == 2)) {
          velY = 0;
          posY = posY / 30 * 30;
          setState(34);
        }
        break;

      case 34:
        if (isAnimDone()) {
          flags |= 0x40;
        }
        break;

      case 37:
        drawLayer = 101;
        if (!hasGroundBelow()) {
          setState(38);
        }
        break;

      case 38:
        drawLayer = 101;
        // A block that lands writes tile 20 over its box, so it can be stood on, and settles one
        // pixel into its row.
        if (hasGroundBelow()) {
          setState(37);
          updateBounds();
          markTiles(bounds, false);

          posY = bounds[3] / 30 * 30 + 1;
          velY = 0;
          accelY = 0;
          return;
        }
        accelY = 512;
        break;

      case 43:
        if ((intersects(Game.currentActor.bounds, updateBounds())) && (flags != 128)) {
          if (rangeLeft >= 0) {
            Game.findEntityById(rangeLeft).flags = 0;
          }
          Game.addCoin();
          Game.playSound(15);
          setState(44);
        }
        break;

      case 44:
      case 45:
      case 46:
      case 47:
        if (isAnimDone()) {
          Game.removeEntity(this);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Handholds (kind 17): in 0 and 7 an airborne player grabs them; 1 and 8 crumble a few ticks
   * after being grabbed; 2 and 9 drop the player; 6 is a hiding spot.
   */
  private void updateHandhold() {
    switch (action) {
      case 0:
      case 7:
        // Pressing key 33024 while hanging in 73 drops the player 66 pixels through the handhold.
        if ((Game.isKeyPressed(33024)) && (intersects(Game.currentActor.bounds, bounds)) && (Game.currentActor.action == 73)) {
          Game.currentActor.updateCollision(true);
          Game.currentActor.startFall(0);
          Game.currentActor.posY += 66;
        } else {
          // Action 22 only attaches once its animFrameIndex is past 1.
          if ((isAirborneType(Game.currentActor.action)) && (intersects(Game.currentActor.bounds, bounds)) && ((Game.currentActor.action != 22) || (Game.currentActor.animFrameIndex > 1))) {
            Game.currentActor.posX = hitBox[0];
            Game.currentActor.posY = hitBox[1];
            Game.currentActor.velY = 0;
            Game.currentActor.velX = 0;
            Game.currentActor.setState(62);
          }
        }
        break;

      case 1:
      case 8:
        // Once stateTimer is nonzero it rises by one each frame, so the sound and the move to state
        // 2 or 9 come on the frame after it passes 3.
        if (stateTimer > 3) {
          Game.playSound(16);
          if (action == 1) {
            setState(2);
          } else {
            setState(9);
          }
        }
        if (stateTimer > 0) {
          ++stateTimer;
        }

        // A crumbling handhold starts its timer on the first grab; the jump wind-up and jump
        // actions pass through it.
        if (((isAirborneType(Game.currentActor.action)) || (Game.currentActor.action == 86)) && (intersects(Game.currentActor.bounds, bounds)) && (Game.currentActor.action != 23) && (Game.currentActor.action != 24)) {
          Game.currentActor.posX = hitBox[0];
          Game.currentActor.posY = hitBox[1];
          Game.currentActor.velY = 0;
          Game.currentActor.velX = 0;
          Game.currentActor.setState(86);

          if (stateTimer == 0) {
            ++stateTimer;
          }
        }
        break;

      case 2:
      case 9:
        if ((intersects(Game.currentActor.bounds, bounds)) && (animFrameIndex >= 2)) {
          if (Game.currentActor.action == 86) {
            Game.currentActor.startFall(0);
            stateTimer = 0;
          }
        }

        if (isAnimDone()) {
          if (action == 2) {
            setState(3);
          } else {
            setState(10);
          }
        }
        break;

      case 6:
        if (intersects(bounds, Game.currentActor.bounds)) {
          Game.currentActor.owner = this;
        }

        // While the player stays in one of these actions and is linked here, the link holds and
        // the player's drawLayer follows this actor's drawLayer less two. Leaving the box, or
        // leaving those actions while locked, clears the link and sets drawLayer back to 100.
        if (((Game.currentActor.action == 37) || (Game.currentActor.action == 88) || (Game.currentActor.action == 94)) && (Game.currentActor.owner == this)) {
          playerHiding = true;
          Game.currentActor.drawLayer = drawLayer - 2;

          if (!intersects(bounds, Game.currentActor.bounds)) {
            playerHiding = false;
            Game.currentActor.owner = null;
            Game.currentActor.drawLayer = 100;
          }
        } else if ((Game.currentActor.owner == this) && (playerHiding)) {
          playerHiding = false;
          Game.currentActor.owner = null;
          Game.currentActor.drawLayer = 100;
        } else if ((Game.currentActor.owner == this) && (!intersects(bounds, Game.currentActor.bounds))) {
          Game.currentActor.owner = null;
          Game.currentActor.drawLayer = 100;
        }

        // The player counts as centred while hiding when centerX, left by the last
        // updateCollision, lies inside this box.
        if ((centerX > bounds[0]) && (centerX < bounds[2]) && (playerHiding)) {
          hideCentered = true;
        }
        break;

      default:
        break;
    }
  }

  private void spawnEffect() {
    // Rewards 2 or 3 coins depending on frame parity, with a matching effect (action 45 or 46) at
    // the player's position.
    int count = Game.screenFrames % 2 + 2;

    spawnAndAdd(3, 3, 45 + count - 2, 200);
    lastSpawned.posX = Game.currentActor.posX;
    lastSpawned.posY = Game.currentActor.posY;

    for (int n = 0; n < count; ++n) {
      Game.addCoin();
    }

    Game.playSound(15);
    // playerHealth[1] stops at 12 and only rises on frames where Game.stageStats[6] is a multiple of 10.
    if (playerHealth[1] < 12) {
      if ((Game.stageStats[6] % 10) == 0) {
        ++playerHealth[1];
      }
    }
  }

    /**
     * Draws a slide rope across the box and catches the player on it: the rope runs from top to
     * bottom, and flip chooses which end is the top.
     */
    private static void drawRope(int[] rope, boolean flip, Actor owner) {
        // rope = left, top, right, bottom in world coordinates
        boolean collision = intersects(Game.currentActor.bounds, rope);
        if (Game.currentActor.action == 55) {
            collision = false;
        }

        int topY = rope[1];
        int bottomY = rope[3] - Game.cameraTop;
        int lx, rx;
        if (flip) {
            lx = rope[0] - Game.cameraLeft;
            rx = rope[2] - Game.cameraLeft;
        } else {
            lx = rope[2] - Game.cameraLeft;
            rx = rope[0] - Game.cameraLeft;
        }

        // sag point under the player; cx stays -1 when the rope is drawn straight
        int cx = -1;
        int cy = 0;
        int ly;
        // Only a rope other than the one the player already dropped through pulls the player onto
        // it; releasedRope holds that rope until the player leaves its bounds.
        if (collision && releasedRope != owner) {

            if (Game.currentActor.posX >= rope[0] && Game.currentActor.posX <= rope[2]) {
                cx = Game.currentActor.posX - Game.cameraLeft;
            }

            // fixed-point slope with 8 fractional bits
            int slope = (rope[3] - rope[1] << 8) / (rope[2] - rope[0]);

            int s;
            if (flip) {
                s = slope * (Game.currentActor.posX - rope[0]) >> 8;
            } else {
                s = slope * (rope[2] - Game.currentActor.posX) >> 8;
            }

            s += topY;

            // player is slightly above or at the rope level
            if (cx != -1 && Game.currentActor.bounds[1] >= s - 30 && Game.currentActor.bounds[1] <= s + 48) {
                s += 5;
                // The caught player hangs 20 pixels above the rope point and slides downhill at
                // 4096 across and 1365 × slope / 256 vertically.
                Game.currentActor.posY = s - 25;

                Game.currentActor.velY = 1365 * slope >> 8;

                if (flip) {
                    Game.currentActor.facingLeft = false;
                    Game.currentActor.velX = 4096;
                } else {
                    Game.currentActor.facingLeft = true;
                    Game.currentActor.velX = -4096;
                }

                if (Game.currentActor.action == 55) {
                    Game.currentActor.posY = Game.currentActor.posY + 60;
                } else {
                    if (Game.currentActor.action != 43) {
                        Game.currentActor.setState(175);
                    }
                }

                // Dropping off moves the player 60 pixels down and marks this rope as released;
                // inside solid ground they are put back and settled on the floor below.
                if (Game.isKeyPressed(33024)) {
                    releasedRope = owner;
                    Game.currentActor.posY = Game.currentActor.posY + 60;
                    Game.currentActor.computeFloorOffset();
                    if (tileFoot <= 20) {
                        Game.currentActor.setState(48);
                    } else {
                        Game.currentActor.posY = Game.currentActor.posY - 60;
                        Game.currentActor.settleOnGround();
                    }
                } else if (Game.isKeyPressed(16388) || flip && Game.isKeyPressed(8) || !flip && Game.isKeyPressed(2)) {
                    Game.currentActor.posY = Game.currentActor.posY - 60;
                    Game.currentActor.setState(174);
                    if (flip) {
                        Game.currentActor.velX = 3413;
                    } else {
                        Game.currentActor.velX = -3413;
                    }
                    Game.currentActor.velY = -3413;

                    Game.currentActor.computeFloorOffset();
                    if (tileFoot <= 20) {
                        Game.currentActor.setState(174);
                    } else {
                        Game.currentActor.velX = Game.currentActor.velY = 0;
                        Game.currentActor.settleOnGround();
                    }
                }
            }

            ly = topY - Game.cameraTop;
            cy = s - Game.cameraTop;
        } else {
            // releasedRope is cleared only once the player no longer touches that same rope, so it
            // cannot catch them again while they are still inside its bounds.
            if (!collision && releasedRope == owner) {
                releasedRope = null;
            }

            ly = topY - Game.cameraTop;
        }

        // draw rope
        canvas.setClip(0, 66, 480, 254);
        if (cx == -1) { // straight rope

            canvas.setColor(-3584205);
            Game.drawMirroredLine(canvas, lx, ly + 7, rx, bottomY + 7);

            canvas.setColor(-3584205);
            Game.drawMirroredLine(canvas, lx + 1, ly + 1 + 7, rx + 1, bottomY + 1 + 7);
            return;
        }
        canvas.setColor(-3584205);

        Game.drawMirroredLine(canvas, lx, ly + 7, cx, cy + 7);
        Game.drawMirroredLine(canvas, cx, cy + 7, rx, bottomY + 7);

        canvas.setColor(-3584205);
        Game.drawMirroredLine(canvas, lx + 1, ly + 1 + 7, cx + 1, cy + 1 + 7);
        Game.drawMirroredLine(canvas, cx + 1, cy + 1 + 7, rx + 1, bottomY + 1 + 7);
    }

    /**
     * Sets the flag bit and draws the rope for rope actors.
     */
    private void drawSlideRope() {
        switch (action) {
        case 27:
            flags |= 16;
            if (energy == 1) {
                drawRope(bounds, false, this);
                return;
            } else {
                drawRope(bounds, true, this);
                return;
            }
        default:
            break;
        }
    }

    /**
     * Interactive object trigger handler.
     * Responds to player proximity for interactive objects.
     */
    private void handleTouchAction() {
        switch (action) {
        case 4:
            if (intersects(bounds, Game.currentActor.bounds)) {
                // A sign shows its banner while touched; messageTimer -1 keeps it up, and leaving
                // it clears the banner once the timer is at 0 or below.
                Game.bannerText = Game.getPageString(1 + Game.currentLevel, rangeLeft);
                Game.messageTimer = -1;
                return;
            } else if (Game.messageTimer <= 0) {
                Game.bannerText = null;
                return;
            }
            break;
        case 20:
            // A one-shot banner shows for 20 ticks; once any banner is up, this trigger removes
            // itself, clearing the banner only if the timer has run out.
            if (intersects(bounds, Game.currentActor.bounds) && Game.bannerText == null) {
                Game.bannerText = Game.getPageString(1 + Game.currentLevel, rangeLeft);
                Game.messageTimer = 20;
                return;
            }
            if (Game.bannerText != null) {
                if (Game.messageTimer <= 0) {
                    Game.bannerText = null;
                }
                Game.removeEntity(this);
                return;
            }
            break;
        case 0:
            // Touching the trigger removes its linked actor and then the trigger itself.
            if (!intersects(bounds, Game.currentActor.bounds) || linkedEntityId == -1) {
                break;
            }
            Game.removeEntity(Game.findEntityById(linkedEntityId));
            Game.removeEntity(this);
            break;
        case 32:
            Game.findEntityById(linkedEntityId).setState(1);
            Game.removeEntity(this);
            break;
        case 31: {
            Actor target = Game.findEntityById(linkedEntityId);
            // Starts a countdown of param seconds in milliseconds once the watched actor reaches
            // the needed state. findEntityById must not return null here, since the target is used
            // without a check.
            if ((skipUpdate && target.kind == 6) || (target.busy == 2 && target.kind == 9)) {
                Game.showTimer = true;
                timerCheckpoint = -1;
                Game.countdown = energy * 1000;
                Game.countdownStart = energy * 1000;
                Game.removeEntity(this);
            }
            break;
        }
        case 33:
            if (!Game.showTimer) {
                break;
            }
            if (intersects(bounds, Game.currentActor.bounds)) {
                if (timerCheckpoint < 0) {
                    // The first checkpoint places a timer icon at the top right of the view with
                    // action 101 plus energy; later checkpoints only update timerCheckpoint.
                    posX = Game.cameraLeft + 480 - 30;
                    posY = Game.cameraTop + 30;
                    spawnAndAdd(12, 13, 101 + energy, 200);
                }
                timerCheckpoint = energy;
                Game.removeEntity(this);
            }
            break;
        case 34:
            if (intersects(bounds, Game.currentActor.bounds)) {
                Game.showTimer = false;
                Game.countdown = -1L;
                Game.removeEntity(this);
            }
            break;
        case 35:
            // Touching this while falling fails the level.
            if (intersects(bounds, Game.currentActor.bounds) && Game.currentActor.velY > 0) {
                Game.setScreen(Game.STATE_LEVEL_FAILED);
                return;
            }
            break;
        case 36: {
            flags |= 0x10;
            Actor watched = Game.findEntityById(linkedEntityId);
            // When the watched actor has no health left, it shows text number energy, or the
            // results screen when energy is 0 or less.
            if (watched.hitPoints <= 0) {
                if (energy > 0) {
                    Game.showMessage(Game.getString(energy));
                } else {
                    Game.setScreen(Game.STATE_RESULTS);
                }
                Game.removeEntity(this);
                return;
            }
            break;
        }
        case 37:
            // A one-sided wall: while the player overlaps it vertically, they are pushed back out
            // to the left or right edge by half their width. bossPhase 2 or 3 forces the side no
            // matter which way the player faces.
            if (bounds[1] < Game.currentActor.bounds[3] && bounds[3] > Game.currentActor.bounds[1]) {
                if (Game.currentActor.bounds[2] > bounds[0] && Game.currentActor.bounds[2] < bounds[2] && (bossPhase == 2 || !Game.currentActor.facingLeft)) {
                    Game.currentActor.posX = bounds[0] - ((Game.currentActor.bounds[2] - Game.currentActor.bounds[0]) / 2);
                }
                if (Game.currentActor.bounds[0] > bounds[0] && Game.currentActor.bounds[0] < bounds[2] && (bossPhase == 3 || Game.currentActor.facingLeft)) {
                    Game.currentActor.posX = bounds[2] + ((Game.currentActor.bounds[2] - Game.currentActor.bounds[0]) / 2);
                }
                return;
            }
            break;
        case 21:
            if (intersects(Game.currentActor.bounds, bounds)) {
                // Opens dialog text rangeLeft for this level, records the trigger id for Game and
                // removes itself.
                if (Game.loadText(2, Game.currentLevel + 1, rangeLeft, lastTileY)) {
                    Game.setScreen(21);
                }
                Game.lastDialogTriggerId = linkedEntityId;
                Game.removeEntity(this);
            }
            return;
        case 23:
            for (int i = 0; i < Game.activeCount; i++) {
                // Guards whose box overlaps this zone ignore the player in their attack checks.
                if (Game.activeEntities[i].kind == 9 && intersects(Game.activeEntities[i].bounds, bounds)) {
                    Game.activeEntities[i].ignoresPlayer = true;
                }
            }
            return;
        case 25:
            if (intersects(Game.currentActor.bounds, bounds)) {
                if (linkedEntityId != -1) {
                    Actor gate = Game.findEntityById(linkedEntityId);
                    // Removes a linked camera gate that is not in mode 1, releasing any camera
                    // limit set from its edge and the camera anchor.
                    if (gate != null && gate.kind == 22 && gate.rangeLeft != 1) {
                        if (gate.rangeLeft == 10 && gate.bounds[0] == Game.cameraLimitLeft) {
                            Game.cameraLimitLeft = 0;
                        }
                        if (gate.rangeLeft == 11 && gate.bounds[2] == Game.cameraLimitRight) {
                            Game.cameraLimitRight = 0;
                        }
                        if (gate.rangeLeft == 12 && gate.bounds[1] == Game.cameraLimitTop) {
                            Game.cameraLimitTop = 0;
                        }
                        if (gate.rangeLeft == 13 && gate.bounds[3] == Game.cameraLimitBottom) {
                            Game.cameraLimitBottom = 0;
                        }
                        if (Game.cameraAnchor != null) {
                            Game.cameraAnchor = null;
                        }
                        Game.removeEntity(gate);
                    }
                }
                Game.removeEntity(this);
                return;
            }
            break;
        case 27:
            return;
        default:
            break;
        }
    }

    /**
     * Main hit-trigger handler.
     * Checks for collision with attack/damage hitboxes and applies effects.
     */
    private void handleHitTrigger() {
        // Hazard zones (kind 27) in actions 14 to 19 hurt the player every seventh frame, pushing
        // them out first unless they are sliding.
        updateBounds();
        switch (action) {
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            if (Game.currentActor.action == 55) {
                break;
            }
            if (intersects(hitBox, Game.currentActor.bounds) && (Game.screenFrames % 7) == 0) {
                if (Game.currentActor.action != 29) {
                    nudgePlayer();
                }
                if (Game.currentLevel == 1) {
                    Game.playSound(12);
                } else {
                    Game.playSound(13);
                }
                Game.currentActor.onInteract(4, 0, 0, this);
            }
            break;
        default:
            break;
        }
    }

    private void updateChainSwing() {
        // Pendulum step in 8-bit fixed point: swingAngle is the angle and swingSpeed its speed.
        // Speed is pulled back by the sine of the angle, and it loses 1/8 each time the angle changes
        // sign.
        if (swingSpeed != 0 || swingAngle != 0) {
            int oldSwingSpeed = swingSpeed;
            swingAngle += swingSpeed << 1;
            swingSpeed -= Game.sin(swingAngle >> 8) << 1;
            // Variant 1 throws the rider off when the swing speed changes sign, which happens at
            // the top of each swing.
            if (busy == 1 && carried == Game.currentActor && variant == 1) {
                if (oldSwingSpeed * swingSpeed < 0) {
                    facingLeft = (swingAngle < 0);
                    Game.currentActor.jumpOffSwing();
                }
            }

            int oldDir = guardMode;
            guardMode = (swingAngle > 0) ? 1 : -1;
            if (oldDir != guardMode) {
                swingSpeed -= (swingSpeed >> 3);
            }
        }
        // A carrying chain lets the rider steer and repositions them along the chain each tick.
        if (busy == 1) {
            // controlling player logic
            if (carried == Game.currentActor) {
                Game.currentActor.handleGrabInput();
            }

            if (busy == 1) {
                positionRider(carried);

                // Variant 2 keeps a linked icon (action 11) centred on the rider.
                if (variant == 2) {
                    if (Game.currentActor.linkedEffect == null) {
                        Game.currentActor.spawnAndLink(12, 13,
                                               11, 302);
                    }
                    Game.currentActor.linkedEffect.posY = (Game.currentActor.bounds[1]
                                                + Game.currentActor.bounds[3]) / 2;
                    Game.currentActor.linkedEffect.posX = Game.currentActor.posX;
                    Game.currentActor.linkedEffect.facingLeft = false;
                }
            }
        }

        // An airborne player who is not already carried and not marked with busy bit 0x40 grabs a
        // free chain within reach at the link chosen by findGrabSlot.
        if (isAirborneType(Game.currentActor.action) && Game.currentActor.carried != this && (Game.currentActor.busy & 0x40) == 0 && busy == 0) {
            int slot = findGrabSlot(Game.currentActor);
            if (slot >= 0) {
                tryUseItem(0);
                Game.resetCamera();
                swingRadius = slot;

                busy = 1;
                carried = Game.currentActor;

                Game.currentActor.carried = this;
                Game.currentActor.drawLayer = 101;
                // The grab gives the swing a push toward the player's facing; variant 1 starts
                // four times stronger and variant 4 starts still.
                if (Game.currentActor.facingLeft) {
                    swingAngle -= 256;
                    swingSpeed -= 512;
                } else {
                    swingAngle += 256;
                    swingSpeed += 512;
                }

                if (variant == 1) {
                    swingAngle *= 4;
                    swingSpeed *= 4;
                } else if (variant == 4) {
                    swingSpeed = 0;
                    swingAngle = 0;
                }

                positionRider(Game.currentActor);
                Game.currentActor.busy |= 64;
                Game.currentActor.setState(103);
            }
            // Variant 4 lowers its grab point one link per tick until it reaches params[0].
            if (variant == 4) {
                if (swingRadius < params[0]) {
                    ++swingRadius;
                }
            }
        }
        // The chain swing stops at ±20480.
        if (swingAngle < -20480) {
            swingAngle = -20480;
            swingSpeed = 0;
        }
        if (swingAngle > 20480) {
            swingAngle = 20480;
            swingSpeed = 0;
        }
        if ((swingAngle & 0xFFFFFF80) == 0 && (swingSpeed & 0xFFFFFF80) == 0) {
            // stop swinging once angle and speed are negligible
            swingSpeed = 0;
            swingAngle = 0;
        }
    }

    /**
     * Position a rider/passenger Actor on the rope arm connected to this Actor. Updates physics state and coordinates.
     */
    private void positionRider(Actor rider) {
        // Each link is 2048 in fixed point (8 pixels). The rider is placed swingRadius links out
        // along the angle, lowered by their own box height so their feet hang there.
        int dist = swingRadius * 2048;
        int a = swingAngle >> 8;
        int riderOffsetX = (dist * Game.sin(a)) >> 8;
        int riderOffsetY = (dist * Game.cos(a)) >> 8;
        rider.fixedX = fixedX + riderOffsetX;
        rider.fixedY = fixedY + riderOffsetY + ((rider.bounds[3] - rider.bounds[1]) << 8);
        rider.posX = rider.fixedX >> 8;
        rider.posY = rider.fixedY >> 8;
        rider.accelY = rider.accelX = 0;
        rider.velY = rider.velX = 0;
    }

    /**
     * Release method for rider/passenger state. Handles exit from swing/ride state and physics release.
     */
    private void jumpOffSwing() {
        // Variants 1 and 4 jump off in 25 at 3413 across and up (variant 4 uses params[1] for the
        // facing); other chains fall off in 48 at 4096 across and 5120 up.
        if (carried.variant == 1 || carried.variant == 4) {
            setState(25);
            if (carried.variant == 4) {
                facingLeft = carried.params[1] != 0;
            }
            this.velX = this.facingLeft ? -3413 : 3413;
            this.velY = -3413;
        } else {
            setState(48);
            velX = this.facingLeft ? -4096 : 4096;
            velY = -5120;
            if (hasWallAhead()) {
                velX = 0;
            }
        }

        if (carried.variant == 2) {
            Game.currentActor.releaseLinkedEffect();
        }
        // Leaving clears both carry links and busy bit 0x40 so the rider can grab again.
        carried.busy = 0;
        carried.carried = null;
        busy &= 0xFFFFFFbf;
    }

    private void handleGrabInput() {
        // Variant 1 chains take no input; variant 4 lowers the rider two links at a time (104)
        // until the end, where they jump off.
        if (carried.variant == 1) {
            return;
        }
        Actor bar = carried;

        if (carried.variant == 4) {
            if (bar.swingRadius - 2 >= 0) {
                --bar.swingRadius;
                setState(104);
                return;
            }
            jumpOffSwing();
            return;
        }
        // While riding, the attack key strikes (108), the direction press keys turn, keys 2 and 8
        // jump off, and held side keys pump the swing as in updateSwing.
        if (Game.isKeyHeld(65568)) {
            setState(108);
            return;
        }
        if (Game.isKeyPressed(4112)) {
            facingLeft = true;
            return;
        }
        if (Game.isKeyPressed(8256)) {
            facingLeft = false;
            return;
        }
        if (Game.isKeyHeld(2)) {
            facingLeft = true;
            jumpOffSwing();
            return;
        }
        if (Game.isKeyHeld(8)) {
            facingLeft = false;
            jumpOffSwing();
            return;
        }
        if (Game.isKeyHeld(8256)) {
            if (bar.swingAngle <= 0 && bar.swingSpeed >= 0) {
                if (bar.swingAngle <= 0 && bar.swingAngle > -1280) {
                    bar.swingAngle = -1280;
                } else {
                    bar.swingAngle += 512;
                }
                bar.swingSpeed += (20480 + bar.swingAngle) / 80;
            }
            setState(!facingLeft ? 106 : 107);
            return;
        }
        if (Game.isKeyHeld(4112)) {
            if (bar.swingAngle >= 0 && bar.swingSpeed <= 0) {
                if (bar.swingAngle >= 0 && bar.swingAngle < 1280) {
                    bar.swingAngle = 1280;
                } else {
                    bar.swingAngle -= 512;
                }
                bar.swingSpeed -= (20480 - bar.swingAngle) / 80;
            }
            setState(facingLeft ? 106 : 107);
            return;
        }
        // Up stops any swing first, then climbs one link per climb animation; at the top it stays
        // in 103.
        if (Game.isKeyHeld(16388)) {
            if (bar.swingSpeed != 0 || bar.swingAngle != 0) {
                bar.swingAngle = 0;
                bar.swingSpeed = 0;
                return;
            }
            if (action == 103 || action == 105 || action == 104 && animFrameIndex == 0) {
                if (bar.swingRadius - 2 >= 0) {
                    --bar.swingRadius;
                    setState(104);
                    return;
                }
                setState(103);
                return;
            }
            if (action == 104 || !isAnimDone()) {
                return;
            }
        } else {
            if (Game.isKeyHeld(33024)) {
                if (bar.swingSpeed == 0 && bar.swingAngle == 0) {
                    // Climbing down stops two links before the end of the chain (bar.chainLength);
                    // past that the rider drops straight down with velY 3413.
                    if (bar.swingRadius + 2 <= bar.chainLength - 2) {
                        ++bar.swingRadius;
                        setState(57);
                        return;
                    }
                    setState(48);
                    velX = 0;
                    velY = 3413;
                    if (carried.variant == 2) {
                        Game.currentActor.releaseLinkedEffect();
                    }
                    carried.busy = 0;
                    carried.carried = null;
                    busy &= 0xFFFFFFbf;
                    return;
                }
                bar.swingAngle = 0;
                bar.swingSpeed = 0;
                return;
            }
            if (action == 103 || !isAnimDone() && animFrameIndex != 0) {
                return;
            }
        }
        setState(103);
    }

    /**
     * Find the grab slot on this swing Actor for an incoming Actor.
     * Returns the slot index or -1 if no slot is available.
     */
    private int findGrabSlot(Actor a) {
        // Only actors at or below the pivot and within chainLength links horizontally can grab. The
        // vertical reach is chainLength links plus 64 pixels.
        if (a.fixedY < fixedY) {
            return -1;
        }
        int chainReach = 2048 * chainLength;
        if (a.fixedX > (fixedX + chainReach)) { // right
            return -1;
        } else if (a.fixedX < (fixedX - chainReach)) { // left
            return -1;
        }
        // Vertical reach is chainLength links plus 16384 (64 pixels).
        if (a.fixedY > (fixedY + chainReach + 8192 + 8192)) {
            return -1;
        }
        // The actor's bounds array is overwritten in place with a 24-pixel hand box on the facing
        // side, and this chain's bounds with the area swept by the current arm.
        int[] grabBox = a.updateBounds();
        if (facingLeft) {
            grabBox[0] = (a.fixedX >> 8) - 24;
            grabBox[2] = (a.fixedX >> 8);
        } else {
            grabBox[0] = (a.fixedX >> 8);
            grabBox[2] = (a.fixedX >> 8) + 24;
        }
        // hit swing region
        int r = 2048 * swingRadius;
        int ang = (swingAngle >> 8);
        int ax = (r * Game.sin(ang)) >> 8;
        int ay = (r * Game.cos(ang)) >> 8;
        if (ax > 0) {
            bounds[0] = (fixedX >> 8) - 4;
            bounds[2] = ((fixedX + ax) >> 8) + 4;
        } else {
            bounds[0] = ((fixedX + ax) >> 8) - 4;
            bounds[2] = (fixedX >> 8) + 4;
        }
        bounds[1] = fixedY >> 8;
        bounds[3] = (fixedY + ay + chainReach) - r >> 8;
        if (!intersects(grabBox, bounds)) {
            return -1;
        }
        // The slot is the number of 8-pixel links below the pivot after the first 24 pixels,
        // clamped and made even. A hand 40 pixels down gives (10240 - 6144) / 2048 = 2, and 50
        // pixels down gives 3, rounded to 2.
        int slot = (a.fixedY - fixedY - 6144) / 2048;
        if (slot < 0) {
            slot = 0;
        }
        if (slot > chainLength - 2) {
            slot = chainLength - 2;
        }
        if (slot < 0) {
            return -1;
        }
        return slot & 0xfffe;
    }

    /**
     * Draws the pivot frame 9, then chainLength - 1 links spaced 8 pixels apart along the swing
     * angle; variant 4 stops at the rider's link.
     */
    private void drawChain(Graphics g) {
        int baseX = (fixedX >> 8) - Game.cameraLeft;
        int baseY = (fixedY >> 8) - Game.cameraTop;
        int ang = swingAngle;
        int linkStepX = 2048 * Game.sin(ang >> 8) >> 8;
        int linkStepY = 2048 * Game.cos(ang >> 8) >> 8;
        // The link frame follows the angle: 0 gives (0 + 25920) / 5760 = 4.
        int linkFrame = (ang + 23040 + (45 * 64)) / 5760;
        int linkCount = chainLength - 1;
        int curX = baseX << 8;
        int curY = baseY << 8;
        if (variant == 4 && carried == Game.currentActor) {
            linkCount = swingRadius - 1;
        }

        // top
        sprite.drawFrame(g, 9, baseX, baseY,
                   flags, 0, 0);
        curY += 2048;

        // mid
        for (int i = 1; i <= linkCount; ++i) {
            sprite.drawFrame(g, linkFrame,
                       (curX >> 8), (curY >> 8), 0, 0, 0);

            curX += linkStepX;
            curY += linkStepY;
        }
    }

    /**
     * Icons (kind 12): the key prompt sits above the view centre, timer icons sit at the top right
     * and follow timerCheckpoint, and other icons vanish after the player touches and then leaves
     * them.
     */
    private void updateIcon() {
        if (action == 71) {
            return;
        }

        if (this == Game.keyPromptActor && (action >= 39 && action <= 68)) {
            posX = Game.cameraLeft + 240;
            posY = Game.cameraTop + 160 - 50;
            if (isAnimDone()) {
                // A key prompt whose action is not 39 plus a multiple of 3 frees the prompt slot
                // when its animation ends.
                if (((action - 39) % 3) != 0) {
                    Game.keyPromptActor = null;
                }
            }
            return;
        } else {
            if ((action >= 101) && (action <= 104)) {
                if (isAnimDone()) {
                    setState(101 + timerCheckpoint);
                }
                posX = Game.cameraLeft + 480 - 30;
                posY = Game.cameraTop + 30;
                return;
            }
        }

        if (this.bounds == null) {
            return;
        }

        // Touching marks the icon in rangeLeft; icons 6 and 7 count only while the player is in
        // busy state 2.
        if (intersects(Game.currentActor.bounds, this.bounds) && ((action == 6 || action == 7) && Game.currentActor.busy == 2 || (action != 6 && action != 7))) {
            this.rangeLeft = 1;
        }
        if (this.rangeLeft == 1 && !intersects(Game.currentActor.bounds, this.bounds)) {
            Game.removeEntity(this);
        }
    }

    /**
     * Writes tile codes over the cells covered by the box shrunk by 16 pixels per side. A box
     * [30,60,90,120] covers columns 1 to 2 and rows 2 to 3. It writes 0 when clearing, 2 for kind
     * 3 in action 30, and 20 otherwise.
     */
    private void markTiles(int[] box, boolean clear) {
        int x = (box[0] + 16) / 30;
        int x2 = (box[2] - 16) / 30;
        int y = (box[1] + 16) / 30;
        int y2 = (box[3] - 16) / 30;
        for (int x3 = x; x3 <= x2; ++x3) {
            for (int y3 = y; y3 <= y2; ++y3) {
                if (clear) {
                    Game.setTile(x3, y3, 0);
                } else if (kind == 3 && action == 30) {
                    Game.setTile(x3, y3, 2);
                } else {
                    Game.setTile(x3, y3, 20);
                }
            }
        }
    }

    /**
     * Checkpoint (kind 2): touching it stores the level, the position, items and stats into
     * Game.saveData, then saves every active entity and removes itself.
     */
    private void saveState() {
        if (!intersects(bounds, Game.currentActor.bounds)) {
            return;
        }
        checkpointReached = true;
        Game.checkpointCoins = Game.stageCoins;
        // When the stored low four bits are below currentLevel, currentLevel is ORed into the
        // byte; the first branch keeps bit 0x80 and the low bits, the second only the low bits.
        if ((Game.readByte(Game.saveData, 15 + Game.difficultyMode) & 0xF) < Game.currentLevel) {
            if ((Game.readByte(Game.saveData, 15 + Game.difficultyMode) & 0x80) == 128) {
                Game.writeByte(Game.saveData, 15 + Game.difficultyMode, ((Game.readByte(Game.saveData, 15 + Game.difficultyMode) & 0x8f) | Game.currentLevel));
            } else {
                Game.writeByte(Game.saveData, 15 + Game.difficultyMode, (Game.readByte(Game.saveData, 15 + Game.difficultyMode) & 0x0f) | Game.currentLevel);
            }
        }
        Game.writeShort(Game.saveData, 18, (short)(this.entityId));
        Game.writeShort(Game.saveData, 19, (short)(this.posX));
        Game.writeShort(Game.saveData, 21, (short)(this.posY));
        Game.writeShort(Game.saveData, 23, ((Game.currentActor.facingLeft) ? (short)1 : (short)0));
        Game.writeShort(Game.saveData, 25, (short)(ownedItems));
        Game.writeShort(Game.saveData, 27, (short)selectedItem);
        Game.writeShort(Game.saveData, 35, (short)(Game.stageStats[0]));
        Game.writeShort(Game.saveData, 37, (short)(Game.stageStats[3]));
        Game.writeShort(Game.saveData, 39, (short)(Game.stageStats[2] / 1000));
        Game.writeShort(Game.saveData, 43, (short)(Game.stageStats[5]));
        Game.writeShort(Game.saveData, 41, (short)(Game.stageStats[4]));
        Game.writeShort(Game.saveData, 29, (short)(Game.healthCap));
        Game.writeShort(Game.saveData, 31, (short)(Game.agility));
        Game.writeShort(Game.saveData, 33, (short)(Game.coins));
        Game.removeEntity(this);
        Game.respawnCount = 0;
        for (int i = 0; i < Game.activeCount; ++i) {
            if (Game.activeEntities[i] != null) {
                if (Game.activeEntities[i].saveIndex != -98) {
                    Game.saveEntity(Game.activeEntities[i], Game.activeEntities[i].saveIndex);
                }
            }
        }
        // Slots flagged -99 mark their 14-entry record in saveBuffer with -99.
        for (int i2 = 0; i2 < Game.entityCapacity; ++i2) {
            if (Game.saveFlags[i2] == -99) {
                Game.saveBuffer[i2 * 14] = -99;
            }
        }
    }

    /**
     * Marks an item as collected and selects it.
     */
    public static void grantItem(int flag) {
        // Items are bit flags: owning one adds its bit, and the item is also selected at once.
        ownedItems |= flag;
        selectedItem = flag;
    }

    /**
     * Player button item use handler.
     * Selects the item and, for usable items, starts aiming.
     */
    private boolean tryUseItem(int item) {
        // Item 0 (melee) is always available; other items need their bit in ownedItems.
        if (item != 0) {
            if ((ownedItems & item) == 0) {
                return false;
            }
        }

        selectedItem = item;
        if (focusActor != null && focusActor.linkedEffect != null) {
            if (focusActor.linkedEffect.kind == 13) {
                if (focusActor.linkedEffect.action == 2 || focusActor.linkedEffect.action == 7) {
                    focusActor.releaseLinkedEffect();
                }
            }
        }

        // Items 1 and 8 enter aiming; item 1 with no ammo falls back to melee and returns false.
        // Other items are refused while hanging in 43 or 46.
        if (item != 1 && item != 8) {
            if (item != 0 && (action == 43 || action == 46)) {
                selectedItem = 0;
                if (focusActor != null && focusActor.linkedEffect != null) {
                    if (focusActor.linkedEffect.kind == 13) {
                        if (focusActor.linkedEffect.action == 2) {
                            focusActor.releaseLinkedEffect();
                        }
                    }
                }
                return false;
            }
        } else {
            if (ammoCount <= 0 && item != 8) {
                tryUseItem(0);
                if (focusActor != null && focusActor.linkedEffect != null) {
                    if (focusActor.linkedEffect.kind == 13) {
                        if (focusActor.linkedEffect.action == 2) {
                            focusActor.releaseLinkedEffect();
                        }
                    }
                }
                return false;
            }
            if (action != 43 && action != 46) {
                setState(116);
            } else {
                setState(46);
            }
            Game.resetCamera();
            aimAngle = 90;
            // With aimAngle 90 this gives (90 - 30 + 10) / 20 = 3.
            animFrameIndex = (aimAngle - 30 + (20 >> 1)) / 20;
            updateBounds();
            updateAiming();
        }
        return true;
    }

    /**
     * Draws a chain of sprite frames between two 24.8 fixed-point points, spaced 3413 (about 13.3
     * pixels) apart, or 1280 (5 pixels) for frame 75. Points closer than one spacing draw a single
     * frame at the end point.
     */
    private static void drawSegments(Graphics g, Sprite sp, int frame, int x1, int y1, int x2, int y2) {
        // draw a line from (x1,y1) to (x2,y2) using several sprites
        int segStartX = x1 - (Game.cameraLeft << 8);
        int targetX = x2 - (Game.cameraLeft << 8);
        int segStartY = y1 - (Game.cameraTop << 8);
        int targetY = y2 - (Game.cameraTop << 8);
        int size = Game.approxHypot(segStartX - targetX, segStartY - targetY);
        int segments;
        if (frame == 75) {
            segments = size / 1280;
        } else {
            segments = size / 3413;
        }
        if (segments == 0) {
            sp.drawFrame(g, frame, targetX >> 8, targetY >> 8, 0, 0, 0);
            return;
        }
        int segStepX = (targetX - segStartX) / segments;
        int segStepY = (targetY - segStartY) / segments;
        for (int i = 0; i < segments; ++i) {
            int ntx = (segStartX + (i * segStepX)) >> 8;
            int nty = (segStartY + (i * segStepY)) >> 8;
            sp.drawFrame(g, frame, ntx, nty, 0, 0, 0);
        }
    }

    /**
     * Adds the bit to bonusFlags; bits already set stay set.
     */
    public static void addBonusFlag(int flag) {
        bonusFlags |= flag;
    }
}
