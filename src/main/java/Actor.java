import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int fixedX;
    public int fixedY;
    public int flags;
    public int prevAction = -1;
    public int pendingAction = -1;
    public int action = -1;
    public int actionTimer;
    public int dy;
    public int acting;
    public int[] bounds;
    public int[] hitBox;
    public int[] attackBounds;
    public int[] params;
    public boolean grounded;
    public Sprite sprite;
    public Actor target;
    public Actor partner;
    public Actor nextSprite;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int delay = 0;
    public int idleTicks = 0;
    public boolean active = false;
    public int cooldown;
    public Actor owner;
    public int distance = 10;
    public int moveSpeed = 1;
    public boolean facingLeft;
    public int aiTimer;
    public int kind;
    public int energy;
    public int hurtTimer;
    public int busy;
    public int guardMode;
    public int anchorSprite;
    private boolean locked = false;
    public int climbTimer;
    private int stepCounter;
    public int spawnIndex;
    public int spawnX;
    public int spawnY;
    public int rangeLeft;
    public int rangeRight;
    public int variant;
    public int dropHint;
    private int lastTileX;
    private int lastTileY;
    public static boolean frozen;
    public static boolean skipUpdate = false;
    private static int[] tmpRect = new int[4];
    public static int[] coinCounts;
    public static Actor headActor;
    public static Actor tailActor;
    public static Actor freeActor;
    public int extra2;
    static final int[] damageTable = {3, 5, 8};
    static final int[] actionKeys = {75, 76, 77, 65568, 65568};
    private static int centerX;
    private static int centerY;
    public static int tileTop;
    public static int tileBelowTop;
    private static int tileAboveFoot;
    public static int tileFoot;
    private static int tileBelowFoot;
    public static int leftRowState;
    public static int moveLeft;
    private static int tileFootLeft;
    private static int tileFootRight;
    private static int leftPrevTrack;
    private static int rightPrevTrack;
    public static boolean armed;
    private static boolean ceilingBlocked;
    public static boolean hasCheckpoint;
    public static boolean checkpointCount;
    private static boolean wallFlip;
    private static boolean onSlope;
    public static long lastFrameTime = 0L;
    public static final int[] actionRemap = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 12, 13, -1, 15, -1, 18, 19, 20, 21, 22, 23, -1, -1,
            25, 27, 0, 9, -1, -1, -1, -1, -1, -1, -1, -1};
    public static Graphics canvas;
    private int stateCounter = 0;
    public static int cooldown2;
    private static int baseY;
    private static int savedX;
    private static int savedY;
    private static boolean savedFacing;
    public static boolean shaking;
    private static boolean pendingReset;
    private static boolean pendingSpawn;
    private static boolean pendingClear;
    private static boolean pendingRestart;
    private static boolean pendingExit;
    public static boolean bossActive;
    private static boolean bossDefeated;
    public static boolean showHint = false;
    public static boolean hintShown = false;
    public static boolean tutorialDone = false;
    public static boolean comboActive = false;
    public static int lastHit = -1;
    public static boolean hitPending = false;
    public static int hitX;
    public static int hitY;
    public static int hitKind;
    public static int[] hitOffset = new int[2];
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int shakePower;
    public static Actor focusActor = null;
    static Actor[] actorPool = new Actor[32];
    public static int spawnInterval = 90;
    public static int spawnTimer;
    public static boolean waveStarted = false;
    public static boolean waveCleared = false;
    public static boolean bonusActive = false;
    public static boolean bonusTaken = false;
    public static boolean timeUp = false;
    static long lastSpawnTime = 0L;
    public static final int[] scoreValues = {300, 400, 500};
    public static final int[] bonusValues;
    public static final int[] healthThresholds;
    public static final int[] speedValues;
    public static final int[] attackValues;
    public static final int[] defenseValues;
    int animPhase = 0;
    public static boolean bonusUnlocked;
    public static boolean bonusCollected;
    public static Actor bossActor;
    public static int bossPhase;
    private boolean carrying = false;
    private Actor carried = null;
    private int carryDir = 1;
    private int colH = 10;
    private int carryOffsetX = 0;
    private int carryOffsetY = 0;
    public static int bossTimer;
    public static boolean bossEnraged;
    public static final int[] bossDelays;
    public static final int[] minionDelays;
    public static int bossX;
    public static int bossY;
    public static int bossTargetX;
    public static int bossTargetY;
    public static int bossHealth;

    static {
        int[] costs = {150, 200, 250};
        bonusValues = new int[]{100, 140, 200};
        healthThresholds = new int[]{75, 70, 50};
        speedValues = new int[]{80, 60, 40};
        attackValues = new int[]{20, 30, 30};
        defenseValues = new int[]{10, 20, 30};
        bonusUnlocked = false;
        bonusCollected = false;
        bossPhase = 0;
        bossEnraged = false;
        bossDelays = new int[]{15, 10, 5};
        minionDelays = new int[]{15, 10, 5};
    }

    /**
     * Releases the whole nextSprite chain recursively, so a cycle in that chain would never end.
     */
    final void release() {
        bounds = null;
        hitBox = null;
        attackBounds = null;
        target = null;
        if (nextSprite != null) {
            nextSprite.release();
        }
        nextSprite = null;
    }

    /**
     * Bit 0x100 on the partner marks it as linked, so it is cleared on the old partner before the
     * new one is set.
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

    /**
     * For kind 0, action 6 can only be left for 7 or 150. Entering 48 records baseY. Entering 48
     * from 67 moves posY down by the bounds height, which uses the bounds from the last update.
     */
    final void setState(int newAction) {
        if (kind == 0) {
            if (newAction == 48) baseY = posY;
            if (newAction == 48 && action == 67) posY += bounds[3] - bounds[1];
            if (action == 6 && newAction != 7 && newAction != 150) return;
        }
        if (Game.currentSound == 8 && kind == 9 && newAction == 0)
            Game.playSound(0);

        // Setting the same action again keeps the animation position. Only a real change resets
        // the frame and tick counters, and action 40 is never stored as prevAction.
        if (newAction != action) {
            if (action != 40)
                prevAction = action;
            action = newAction;
            actionTimer = 0;
            dy = 0;
            acting = 0;
            flags &= ~0x40;
            grounded = true;
        }
    }

    /**
     * True on the last tick of the last frame. A frame with duration 0 counts as finished as soon
     * as it is reached.
     */
    final boolean isAnimDone() {
        if (actionTimer != sprite.getFrameCount(action) - 1) return false;
        int subH = sprite.getFrameDuration(action, actionTimer);
        if (subH != 0 && dy != subH - 1) return false;
        return true;
    }

    final void draw(int ox, int oy) {
        if (sprite == null) return;
        if (kind == 26) {
            sprite.setPalette(params[0]);
        } else if (kind == 6) {
            if (Game.level == 0 || Game.level == 1 || Game.level == 5 || Game.level == 6) sprite.setPalette(0);
            else sprite.setPalette(1);
        } else if (kind == 0) {
            sprite.setPalette(defaultValue());
        } else if (kind == 9) {
            sprite.setPalette(extra2);
            if ((extra2 >> 1) != 1) sprite.setOrientation(-1); else sprite.setOrientation(1);
        }
        if (dy >= 0) {
            sprite.drawFrame(canvas, action, actionTimer,
                          posX, posY, flags, ox, oy);
        } else {
            if (action >= 0)
                sprite.drawAction(canvas, action, posX, posY, flags);
            else if (actionTimer >= 0)
                sprite.drawFrameOnly(canvas, actionTimer, posX, posY, flags, ox, oy);
        }
    }

    /**
     * A duration of 0 holds the current frame, and a negative dy means a static pose that never
     * advances. When the last frame ends, the animation wraps to frame 0 and clearWait runs.
     */
    final void advanceFrame() {
        if ((flags & 0x40) != 0 || sprite == null || dy < 0) return;
        int subH = sprite.getFrameDuration(action, actionTimer);
        if (subH == 0) return;
        dy++;
        acting++;
        if (subH > dy) return;
        dy = 0;
        actionTimer++;
        if (actionTimer >= sprite.getFrameCount(action)) {
            actionTimer = 0;
            clearWait();
        }
    }

    /**
     * Rebuilds bounds, hitBox and attackBounds in world coordinates from the current frame, offset
     * by posX and posY. Several kinds return the previous bounds untouched, which may still be
     * null. The three arrays are only allocated on the first call that reaches the rebuild.
     */
    public final int[] updateBounds() {
        if (kind == 22
                || (kind == 8 && (Game.levelTypes[Game.level] != 3
                    || action == 21))
                || kind == 5) return bounds;
        if (kind == 12 && Game.levelTypes[Game.level] != 3) return bounds;
        if (kind == 23) return bounds;

        // Cleared here and set back to true only by setState on an action change.
        grounded = false;
        if (bounds == null) {
            bounds = new int[4];
            hitBox = new int[4];
            attackBounds = new int[4];
        }
        if (sprite != null) {
            if (dy >= 0)
                sprite.getFrameBox(bounds, action, actionTimer, 0, facingLeft ? 1 : 0);
            else if (action >= 0)
                sprite.getActionBox(bounds, action);
            else if (actionTimer >= 0)
                sprite.getBox(bounds, actionTimer, 0, facingLeft ? 1 : 0);

            if (dy >= 0)
                sprite.getFrameBox(hitBox, action, actionTimer, 1, facingLeft ? 1 : 0);
            else
                sprite.getBox(hitBox, action, 1, facingLeft ? 1 : 0);
            // Kind 11 uses a fixed attack area scaled from colH. With colH 10 that is x from -80
            // to 80 and y from 0 to 80 before the position offset.
            if (kind == 11) {
                attackBounds[0] = -colH * 8; attackBounds[1] = 0;
                attackBounds[2] = colH * 8; attackBounds[3] = colH * 8;
            } else if (kind == 26) {
                sprite.getSubBox(attackBounds, action, actionTimer, 0, 0, facingLeft ? 1 : 0);
            } else {
                if (dy >= 0) {
                    for (int _i = 0; _i < 4; _i++) attackBounds[_i] = bounds[_i];
                } else {
                    for (int _i = 0; _i < 4; _i++) attackBounds[_i] = bounds[_i];
                }
            }

        }

        // If sprite is null, the boxes filled by the previous call are offset again, so they shift
        // by posX and posY each time.
        bounds[0] += posX; bounds[1] += posY;
        bounds[2] += posX; bounds[3] += posY;
        hitBox[0] += posX; hitBox[1] += posY;
        hitBox[2] += posX; hitBox[3] += posY;
        attackBounds[0] += posX; attackBounds[1] += posY;
        attackBounds[2] += posX; attackBounds[3] += posY;

        return bounds;
    }

    /**
     * Boxes are {left, top, right, bottom}, and touching edges count as overlap. A box collapsed
     * to a single point never intersects. Any array access failure, such as a null or short array,
     * reads as no overlap.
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

    private static boolean pointInBox(int px, int py, int[] box) {
        if (px < box[0]) return false;
        if (px > box[2]) return false;
        if (py < box[1]) return false;
        if (py > box[3]) return false;
        return true;
    }

    public final void updateDistance() {
        int dx = posX - (Game.cameraX + 240);
        int dy = posY - (Game.cameraY + 128);
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        // Kind 11 with variant 4 halves the vertical weight, so it counts as near over twice the
        // vertical range.
        if (kind == 11 && variant == 4) {
            distance = dx / 480 + dy / 256;
        } else {
            distance = dx / 480 + dy / 128;
        }
    }

    /**
     * Only actors within moveSpeed distance units get their bounds refreshed and tested, which
     * keeps far-off actors cheap.
     */
    public final boolean isOnScreen() {
        // Kind 8 in action 27 is tested with its current bounds, without any distance check or
        // bounds refresh.
        if (kind == 8 && action == 27) {
            return intersects(Game.viewRect, bounds);
        }
        updateDistance();
        if (distance > moveSpeed) return false;
        updateBounds();
        // Kind 12 is checked against the player rather than the view. In actions 6, 7, 35 and 27
        // it only counts while the player's busy is 2.
        if (kind == 12) {
            if (bounds == null) return true;
            if (action == 6 || action == 7
                    || action == 35 || action == 27) {
                if (intersects(Game.player.bounds, bounds) && Game.player.busy == 2) return true;
                return false;
            }
            return intersects(Game.player.bounds, bounds);
        }
        return intersects(Game.viewRect, attackBounds);
    }

    public Actor() { }

    // Switches to newAction and snaps the position to the new bounds or the 30-pixel tile grid as the flag bits ask.
    private void applyAlign(int newAction, int flags) {
        // Bit 1 delays the state change until after alignment, so snapping uses the old bounds.
        // Without it the new action's bounds are used.
        if ((flags & 1) == 0) {
            setState(newAction);
            updateBounds();
        }
        if ((flags & 0x800) != 0) posX = bounds[0];
        else if ((flags & 0x1000) != 0) posX = bounds[2];
        else if ((flags & 4) != 0) {
            int entFS = (bounds[0] + bounds[2]) >> 1;
            posX += centerX - entFS;
        }
        else if ((flags & 8) != 0) posX -= posX % 30 - 15;
        if ((flags & 0x40) != 0) posY = bounds[1];
        else if ((flags & 0x80) != 0) posY = bounds[3];
        else if ((flags & 0x2000) != 0) posY = bounds[3] / 30 * 30 - 1;
        else if ((flags & 0x4000) != 0) posY = (bounds[3] + 16) / 30 * 30 - 1;
        else if ((flags & 0x100) != 0) posY = bounds[1] / 30 * 30 - 1;
        else if ((flags & 0x200) != 0) posY = bounds[1] - 30 - 1;
        else if ((flags & 0x20) != 0) {
            int entFS = (bounds[1] + bounds[3]) >> 1;
            posY += centerY - entFS;
        }
        else if ((flags & 0x400) != 0) { posY += posY - bounds[1]; }
        if ((flags & 0x10) != 0) posY -= posY % 30 - 15;
        if ((flags & 1) != 0) setState(newAction);
    }

    /**
     * Flag 32 centres y on centerY, which is left over from the last updateCollision call. The
     * ceiling case pushes the actor down so its top sits just inside the next row.
     */
    private void launch(int vy) {
        applyAlign(48, 32);
        posY += 16;
        if (ceilingBlocked) { updateBounds(); posY -= bounds[1] % 30 - 1; }
        velY = vy;
        accelY = 2048;
    }

    /**
     * cooldown2 stops damage from being applied again until it is decremented back to 0. Health in
     * coinCounts[1] is lowered by an amount from the difficulty table, with extra for kind 21
     * attacks, and it can drop below zero.
     */
    private static boolean applyDamage(Actor other) {
        if (cooldown2 != 0) return false;
        cooldown2 = 3;
        if (coinCounts[1] > 0) {
            switch (other.kind) {
                case 9:
                    coinCounts[1] -= damageTable[Game.difficulty];
                    break;
                case 21:
                    if (other.action == 3) coinCounts[1] -= damageTable[Game.difficulty] + 2;
                    else if (other.action == 16) coinCounts[1] -= damageTable[Game.difficulty] + 1;
                    else coinCounts[1] -= damageTable[Game.difficulty];
                    break;
                default:
                    coinCounts[1] -= damageTable[Game.difficulty];
                    break;
            }
            Game.playSound(3);
        }
        Game.damageTaken = true;
        return true;
    }

    private void checkTrigger() {
        if (pendingAction != -1) return;
        if (matchTrigger(actionKeys)) return;
    }

    /**
     * The map holds actions in its first half and keys in its second. Entry i pairs action map[i]
     * with key map[i+stride] and queues map[i+1] as the next action. With 5 entries the stride is
     * 3, so two pairs are checked.
     */
    private boolean matchTrigger(int[] map) {
        int dirRel = 0;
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
     * Pushes an overlapping player back out to the side they came from, placing the two boxes edge
     * to edge and stopping the player's horizontal movement.
     */
    private void nudgePlayer() {
        Object held = null;
        int[] eb = bounds;
        if (!intersects(Game.player.bounds, eb)) return;
        if (Game.player.action > 48) return;
        if (leftRowState == 20 || moveLeft == 20) {
            if (Game.player.action >= 48) return;
        }
        if (Game.player.posX <= posX && (Game.player.velX > 0 || (Game.player.action == 12 && Game.player.velX <= 0 && leftRowState == 20 && moveLeft == 20))) {
            Game.player.posX = posX - (Game.player.bounds[2] - Game.player.bounds[0]) / 2 - (eb[2] - eb[0]) / 2;
            Game.player.accelX = 0; Game.player.velX = 0;
        } else if (Game.player.posX > posX && (Game.player.velX < 0 || (Game.player.action == 12 && Game.player.velX >= 0 && leftRowState == 20 && moveLeft == 20))) {
            Game.player.posX = posX + (Game.player.bounds[2] - Game.player.bounds[0]) / 2 + (eb[2] - eb[0]) / 2;
            Game.player.accelX = 0; Game.player.velX = 0;
        }
    }

    /**
     * Grabs a solid tile (19 or more) 7 pixels ahead at head height, only if the cells above it
     * and a 4-high column behind the actor are empty. Tile 21 gives action 109 instead of the hang
     * action 66.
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
        // prevAction 67 blocks an immediate re-grab right after climbing.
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

    private boolean tryClimbLedge() {
        int row = (bounds[1] + 16) / 30;
        int col;
        int backCol;
        if (facingLeft) {
            col = (bounds[0] - 37) / 30;
            backCol = col + 1;
        } else {
            col = (bounds[2] + 37) / 30 + 1;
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
                Game.onLedgeGrab();
                setState(67);
                climbTimer = 40;
                spawnChild(12, 13, 7, 302);
                target.posY = bounds[1] - 22;
                target.posX = posX;
                target.facingLeft = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Hangs from a ledge edge when walking off it, or when standing still with key 33024 held. The
     * actor ends up facing back toward the ledge and is snapped to the tile edge.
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
        applyAlign(69, 16385);
        return true;
    }

    // Reads the tiles around the feet and returns how far the actor sinks into the floor or slope below.
    private int computeFloorOffset() {
        updateBounds();
        int offset = 0;
        int top = bounds[1];
        int foot = bounds[3] + 1;
        armed = false;
        onSlope = velY != 0;
        int tileX = posX / 30;
        tileTop = Game.getTile(tileX, top / 30);
        tileBelowTop = Game.getTile(tileX, top / 30 + 1);
        tileFoot = Game.getTile(tileX, foot / 30);
        tileAboveFoot = Game.getTile(tileX, foot / 30 - 1);
        tileBelowFoot = Game.getTile(tileX, foot / 30 + 1);
        tileFootLeft = Game.getTile(tileX - 1, foot / 30);
        tileFootRight = Game.getTile(tileX + 1, foot / 30);
        // Tile 11 and values below 10 other than 7 are not treated as floor.
        if (tileFoot != 11 && (tileFoot >= 10 || 7 == tileFoot)) {
            offset = foot % 30;
            if (tileTop >= 12 && tileBelowTop >= 12) {
                onSlope = false;
            } else if (tileAboveFoot >= 10) {
                offset += 30;
                tileBelowFoot = tileFoot;
                tileFoot = tileAboveFoot;
                wallFlip = false;
            }
            if (tileFoot != 18) {
                armed = true;
            }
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
                if (tileFoot >= 24 && tileFoot <= 27 || tileFoot >= 14 && tileFoot <= 17 && Game.player.action == 29) {
                    offset -= 5;
                }
                wallFlip = false;
                onSlope = true;
            } else if (tileFoot == 12) {
                offset -= posX % 30;
                wallFlip = false;
            } else if (tileFoot == 13) {
                offset -= 30 - posX % 30;
                wallFlip = false;
            }
        }
        return offset;
    }

    /**
     * This scans the tile columns just past the left and right edges. The first solid tile of 18
     * or more on each side sets hasCheckpoint or checkpointCount, which mark a wall on the left or
     * the right.
     */
    private void updateCollision(boolean resolve) {
        wallFlip = true;
        int floorOff = computeFloorOffset();
        int left = bounds[0] - 1;
        int right = bounds[2] + 1;
        int top = bounds[1];
        int bottom = bounds[3] - 16;
        if (action == 15 || action == 35 || action == 37)
            bottom -= 16;
        hasCheckpoint = false;
        checkpointCount = false;
        ceilingBlocked = false;

        leftRowState = 0;
        moveLeft = 0;

        if (resolve) {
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
        for (int row = top / 30; row <= bottom / 30; row++) {
            int leftTile;
            if (!hasCheckpoint && (leftTile = Game.getTile(left / 30, row)) > leftRowState) {
                leftRowState = leftTile;
                if (leftRowState >= 18) {
                    if (leftAbove >= 18)
                        leftPrevTrack = bottom / 30 - (top / 30 - 1) + 1;
                    else
                        leftPrevTrack = bottom / 30 - row + 1;
                    hasCheckpoint = true;
                }
            }
            int rightTile;
            if (!checkpointCount && (rightTile = Game.getTile(right / 30, row)) > moveLeft) {
                moveLeft = rightTile;
                if (moveLeft >= 18) {
                    if (rightAbove >= 18)
                        rightPrevTrack = bottom / 30 - (top / 30 - 1) + 1;
                    else
                        rightPrevTrack = bottom / 30 - row + 1;
                    checkpointCount = true;
                }
            }
        }

        if (resolve && wallFlip) {
            // Walls on both sides or on neither cancel out. Otherwise the actor is pushed out of
            // the single wall side so it sits 1 pixel off the tile edge.
            if (hasCheckpoint == checkpointCount) {
                checkpointCount = false;
                hasCheckpoint = false;
            } else if (velX <= 0) {
                if (hasCheckpoint) {
                    posX += (30 - (left + 30) % 30) - 1;
                    computeFloorOffset();
                } else {
                    posX -= right % 30;
                    computeFloorOffset();
                }
            } else {
                if (checkpointCount) {
                    posX -= right % 30;
                    computeFloorOffset();
                } else {
                    posX += (30 - (left + 30) % 30) - 1;
                    computeFloorOffset();
                }
            }
        }

        updateBounds();
        // centerX and centerY are saved for later align calls that use flags 4 and 0x20.
        centerX = (bounds[0] + bounds[2]) >> 1;
        centerY = (bounds[1] + bounds[3]) >> 1;
    }

    private boolean hasWallAhead() {
        // Near the left map edge (below 60) this never reports a wall.
        if (posX < 60) return false;
        if (velX < 0) return hasCheckpoint;
        if (velX > 0) return checkpointCount;
        if (facingLeft) return hasCheckpoint;
        return checkpointCount;
    }

    /**
     * The column ahead has to be solid (19 or more) for the whole body height. Going outside the
     * map counts as no ground.
     */
    private boolean hasGroundAhead() {
        int fx = (velX < 0) ? (bounds[0] / 30 - 1) : (bounds[2] / 30 + 1);
        int ty1 = bounds[1] / 30;
        int ty2 = bounds[3] / 30;
        for (int y = ty1; y <= ty2; y++) {
            if (fx < 0 || fx >= Game.mapWidth || Game.getTile(fx, y) < 19) return false;
        }
        return true;
    }

    private boolean isOverVoid() {
        if (armed) return false;
        int lx = bounds[0] / 30;
        int rx = bounds[2] / 30;
        int ty1 = bounds[1] / 30, ty2 = bounds[3] / 30;
        for (int y = ty1; y <= ty2; y++) {
            if (Game.getTile(lx - 1, y) != 20 || Game.getTile(rx + 1, y) != 20) return false;
        }
        return true;
    }

    /**
     * Codes: 0 none, 6 contact, 7 above and within reach, 5 close, 4 close while busy is 3, 2 mid
     * range, 1 far. It only fires when the player is roughly level and on the side the actor is
     * facing.
     */
    private int pickAttackMode() {
        int _dx = Game.player.posX - posX;
        int _dy = Game.player.posY - posY;
        Math.abs(posY - Game.player.posY);
        int _h = bounds[3] - bounds[1];

        if (posY - Game.player.posY > _h || Game.player.posY - posY >= 30) return 0;

        if (intersects(Game.player.bounds, bounds)) return 6;

        if (_dy <= -40 && _dy >= -80) {
            int minDx = facingLeft ? -26 : 0;
            int maxDx = facingLeft ? 0 : 26;
            if (_dx >= minDx && _dx <= maxDx) return 7;
        }

        if (Game.player.action == 150 || Game.player.action == 6) return 0;

        if (guardMode != 0 && isInGuardRange(Game.player)) return 0;

        if (_dy >= -68 && _dy <= 192 && facingLeft == (_dx <= 0)) {
            int ax = _dx < 0 ? -_dx : _dx;
            int ay = _dy < 0 ? -_dy : _dy;
            if (ay <= 20) {
                if (ax <= 53) return 5;
                if (busy == 3) return 4;
            }
            if (ax <= 160) return 2;
            if (ax <= 240) return 1;
            // Kind 21 can fire the far mode out to 960 pixels.
            if (kind == 21 && ax <= 960)
                return 1;
        }
        return 0;
    }

}
