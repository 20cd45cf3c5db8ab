import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int offsetX;
    public int offsetY;
    public int flags;
    public int prevAction = -1;
    public int nextAction = -1;
    public int action = -1;
    public int actionTimer;
    public int width;
    public int height;
    public int[] bounds;
    public int[] attackBox;
    public int[] extraBox;
    public int[] params;
    public boolean active;
    public Sprite sprite;
    public Actor linkTarget;
    public Actor rideTarget;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int zOrder = 0;
    public boolean facingLeft;
    public int animTimer;
    public int kind;
    public int param;
    public int busy;
    public int lS;
    public int health;
    public int kind2;
    public int behavior;
    private int privateObjectIndex;
    private int damageMul;
    public static boolean paused2 = false;
    static final int[] effectFrames = {75, 76, 77, 65568, 65568};
    public static int gamePhase;
    public static int blinkTimer;
    public static int frameCount;
    public static int jumpLimit;
    public static int jumpHeld;
    public static boolean inWater;
    public static boolean linkMode;
    public static boolean windowStage;
    public static Graphics canvas;
    public static int scrollMode;
    public static boolean cameraLocked;
    public static Actor focusSprite = null;
    public static int aimMode = 90;
    public static boolean overlayOn = false;
    public static boolean overlayDrawn = false;
    public static Actor activeSlider;
    public static int dX;
    private boolean triggered = false;
    private Actor trapTimer = null;
    private int glueItems = 1;
    private int dX2 = 10;
    private int throat = 0;
    private int ctrlTarget = 0;
    public static int counter;
    public static boolean checkpointReached;
    public static int buttonFlags;
    public static int ammo;
    public static int collectedFlags;
    public static int bonusCount;
    public static int bonusFlags;

    private static void drawRope(int[] rope, boolean flip, Actor owner) {
        // rope = left, top, right, bottom in world coordinates
        boolean collision = intersects(Game.player.bounds, rope);
        // While the player is in action 55 the rope ignores the overlap, so it draws straight and
        // applies no slide.
        if (Game.player.action == 55) {
            collision = false;
        }

        int topY = rope[1];
        int bottomY = rope[3] - Game.cameraY;
        int lx, rx;
        if (flip) {
            lx = rope[0] - Game.cameraX;
            rx = rope[2] - Game.cameraX;
        } else {
            lx = rope[2] - Game.cameraX;
            rx = rope[0] - Game.cameraX;
        }

        // sag point under the player; cx stays -1 when the rope is drawn straight
        int cx = -1;
        int cy = 0;
        int ly;
        // Only a rope other than the one the player already dropped through pulls the player onto
        // it; activeSlider holds that rope until the player leaves its bounds.
        if (collision && activeSlider != owner) {

            if (Game.player.posX >= rope[0] && Game.player.posX <= rope[2]) {
                cx = Game.player.posX - Game.cameraX;
            }

            // fixed-point slope with 8 fractional bits
            int slope = (rope[3] - rope[1] << 8) / (rope[2] - rope[0]);

            int s;
            if (flip) {
                // Rope height under the player, measured from the top end along the slope. With
                // flip off the distance is counted from the right end, which mirrors the rope.
                s = slope * (Game.player.posX - rope[0]) >> 8;
            } else {
                s = slope * (rope[2] - Game.player.posX) >> 8;
            }

            s += topY;

            // player is slightly above or at the rope level
            if (cx != -1 && Game.player.bounds[1] >= s - 30 && Game.player.bounds[1] <= s + 48) {
                s += 5;
                Game.player.posY = s - 25;

                // Vertical slide speed follows the slope: 1365 scaled by the 8-bit slope, so slope
                // 64 gives 1365 * 64 >> 8 = 341.
                Game.player.velY = 1365 * slope >> 8;

                if (flip) {
                    Game.player.facingLeft = false;
                    Game.player.velX = 4096;
                } else {
                    Game.player.facingLeft = true;
                    Game.player.velX = -4096;
                }

                if (Game.player.action == 55) {
                    Game.player.posY = Game.player.posY + 60;
                } else {
                    if (Game.player.action != 43) {
                        Game.player.setState(175);
                    }
                }

                // Dropping through: the player is moved 60 down and marked as having left this
                // rope. Within the first 20 frames they enter state 48; after that the move is
                // undone and they fall until landing.
                if (Game.isKeyDown(33024)) {
                    activeSlider = owner;
                    Game.player.posY = Game.player.posY + 60;
                    Game.player.computeFloorOffset();
                    if (frameCount <= 20) {
                        Game.player.setState(48);
                    } else {
                        Game.player.posY = Game.player.posY - 60;
                        Game.player.fallUntilLanded();
                    }
                } else if (Game.isKeyDown(16388) || flip && Game.isKeyDown(8) || !flip && Game.isKeyDown(2)) {
                    Game.player.posY = Game.player.posY - 60;
                    Game.player.setState(174);
                    if (flip) {
                        Game.player.velX = 3413;
                    } else {
                        Game.player.velX = -3413;
                    }
                    Game.player.velY = -3413;

                    Game.player.computeFloorOffset();
                    if (frameCount <= 20) {
                        Game.player.setState(174);
                    } else {
                        Game.player.velX = Game.player.velY = 0;
                        Game.player.fallUntilLanded();
                    }
                }
            }

            ly = topY - Game.cameraY;
            cy = s - Game.cameraY;
        } else {
            // activeSlider is cleared only once the player no longer touches that same rope, so it
            // cannot catch them again while they are still inside its bounds.
            if (!collision && activeSlider == owner) {
                activeSlider = null;
            }

            ly = topY - Game.cameraY;
        }

        // draw rope
        canvas.setClip(0, 66, 480, 254);
        // Two lines offset by one pixel give the rope a thickness of two pixels; with a sag point
        // each line bends at (cx, cy).
        if (cx == -1) { // straight rope

            canvas.setColor(-3584205);
            Game.drawLine(canvas, lx, ly + 7, rx, bottomY + 7);

            canvas.setColor(-3584205);
            Game.drawLine(canvas, lx + 1, ly + 1 + 7, rx + 1, bottomY + 1 + 7);
            return;
        }
        canvas.setColor(-3584205);

        Game.drawLine(canvas, lx, ly + 7, cx, cy + 7);
        Game.drawLine(canvas, cx, cy + 7, rx, bottomY + 7);

        canvas.setColor(-3584205);
        Game.drawLine(canvas, lx + 1, ly + 1 + 7, cx + 1, cy + 1 + 7);
        Game.drawLine(canvas, cx + 1, cy + 1 + 7, rx + 1, bottomY + 1 + 7);
    }

    /**
     * Sets the flag bit and draws the rope for rope actors.
     */
    private void updateStateFlags() {
        switch (action) {
        case 27:
            // Bit 16 is set every frame the rope is handled. param 1 draws the rope mirrored, and
            // any other value draws it unflipped.
            flags |= 16;
            if (param == 1) {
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
            if (intersects(bounds, Game.player.bounds)) {
                // A sign shows its message for as long as the player overlaps it; messageTimer -1
                // keeps it shown, and it clears once the timer is 0 or below after the player
                // leaves.
                Game.currentMessage = Game.getMessage(1 + Game.difficulty, kind2);
                Game.messageTimer = -1;
                return;
            } else if (Game.messageTimer <= 0) {
                Game.currentMessage = null;
                return;
            }
            break;
        case 20:
            // A one-shot message: it shows for 20 ticks, and the next frame with a message showing
            // removes this actor, so it never shows twice.
            if (intersects(bounds, Game.player.bounds) && Game.currentMessage == null) {
                Game.currentMessage = Game.getMessage(1 + Game.difficulty, kind2);
                Game.messageTimer = 20;
                return;
            }
            if (Game.currentMessage != null) {
                if (Game.messageTimer <= 0) {
                    Game.currentMessage = null;
                }
                Game.removeActor(this);
                return;
            }
            break;
        case 0:
            // Touching this removes both the linked object and itself; an index of -1 turns the
            // pickup off.
            if (!intersects(bounds, Game.player.bounds) || privateObjectIndex == -1) {
                break;
            }
            Game.removeActor(Game.findActor(privateObjectIndex));
            Game.removeActor(this);
            break;
        case 32:
            Game.findActor(privateObjectIndex).setState(1);
            Game.removeActor(this);
            break;
        case 31: {
            Actor target = Game.findActor(privateObjectIndex);
            // Starts a countdown of param seconds in milliseconds once the watched actor reaches
            // the needed state. findActor must not return null here, since the target is used
            // without a check.
            if ((paused2 && target.kind == 6) || (target.busy == 2 && target.kind == 9)) {
                Game.timerActive = true;
                counter = -1;
                Game.timeLeft = param * 1000;
                Game.timeLimit = param * 1000;
                Game.removeActor(this);
            }
            break;
        }
        case 33:
            if (!Game.timerActive) {
                break;
            }
            if (intersects(bounds, Game.player.bounds)) {
                // counter below 0 means no checkpoint indicator is showing yet, so the first one
                // spawns it near the top-right corner, 30 in from the edge.
                if (counter < 0) {
                    posX = Game.cameraX + 480 - 30;
                    posY = Game.cameraY + 30;
                    spawnAndPlay(12, 13, 101 + param, 200);
                }
                counter = param;
                Game.removeActor(this);
            }
            break;
        case 34:
            if (intersects(bounds, Game.player.bounds)) {
                Game.timerActive = false;
                Game.timeLeft = -1L;
                Game.removeActor(this);
            }
            break;
        case 35:
            // Fires only while the player is falling (velY above 0), so jumping up through it does
            // nothing.
            if (intersects(bounds, Game.player.bounds) && Game.player.velY > 0) {
                Game.triggerEvent(12);
                return;
            }
            break;
        case 36: {
            flags |= 0x10;
            Actor watched = Game.findActor(privateObjectIndex);
            if (watched.health <= 0) {
                if (param > 0) {
                    Game.showMessage(Game.getText(param));
                } else {
                    Game.triggerEvent(15);
                }
                Game.removeActor(this);
                return;
            }
            break;
        }
        case 37:
            // A one-sided wall: while the player overlaps it vertically, they are pushed back out
            // to the left or right edge by half their width. dX 2 or 3 forces the side no matter
            // which way the player faces.
            if (bounds[1] < Game.player.bounds[3] && bounds[3] > Game.player.bounds[1]) {
                if (Game.player.bounds[2] > bounds[0] && Game.player.bounds[2] < bounds[2] && (dX == 2 || !Game.player.facingLeft)) {
                    Game.player.posX = bounds[0] - ((Game.player.bounds[2] - Game.player.bounds[0]) / 2);
                }
                if (Game.player.bounds[0] > bounds[0] && Game.player.bounds[0] < bounds[2] && (dX == 3 || Game.player.facingLeft)) {
                    Game.player.posX = bounds[2] + ((Game.player.bounds[2] - Game.player.bounds[0]) / 2);
                }
                return;
            }
            break;
        case 21:
            if (intersects(Game.player.bounds, bounds)) {
                if (Game.collectItem(2, Game.difficulty + 1, kind2, damageMul)) {
                    Game.triggerEvent(21);
                }
                Game.lastPickupId = privateObjectIndex;
                Game.removeActor(this);
            }
            return;
        case 23:
            // Marks every kind-9 actor overlapping this box. It sets the private triggered flag on
            // other instances.
            for (int i = 0; i < Game.actorCount; i++) {
                if (Game.actors[i].kind == 9 && intersects(Game.actors[i].bounds, bounds)) {
                    Game.actors[i].triggered = true;
                }
            }
            return;
        case 25:
            if (intersects(Game.player.bounds, bounds)) {
                if (privateObjectIndex != -1) {
                    Actor gate = Game.findActor(privateObjectIndex);
                    if (gate != null && gate.kind == 22 && gate.kind2 != 1) {
                        // A camera lock is released only when the gate's edge still matches the
                        // current lock, so a lock set by a different gate stays in place.
                        if (gate.kind2 == 10 && gate.bounds[0] == Game.lockLeft) {
                            Game.lockLeft = 0;
                        }
                        if (gate.kind2 == 11 && gate.bounds[2] == Game.lockRight) {
                            Game.lockRight = 0;
                        }
                        if (gate.kind2 == 12 && gate.bounds[1] == Game.lockTop) {
                            Game.lockTop = 0;
                        }
                        if (gate.kind2 == 13 && gate.bounds[3] == Game.lockBottom) {
                            Game.lockBottom = 0;
                        }
                        if (Game.lockActor != null) {
                            Game.lockActor = null;
                        }
                        Game.removeActor(gate);
                    }
                }
                Game.removeActor(this);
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
        updateBounds();
        switch (action) {
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            if (Game.player.action == 55) {
                break;
            }
            // Damage is dealt at most once every 7 ticks while the player overlaps, and never
            // during action 55.
            if (intersects(attackBox, Game.player.bounds) && (Game.tick % 7) == 0) {
                if (Game.player.action != 29) {
                    nudgePlayer();
                }
                if (Game.difficulty == 1) {
                    Game.playSound(12);
                } else {
                    Game.playSound(13);
                }
                Game.player.onInteract(4, 0, 0, this);
            }
            break;
        default:
            break;
        }
    }

    private void updateSwing2() {
        // Pendulum step in 8-bit fixed point: ctrlTarget is the angle and throat its speed. Speed
        // is pulled back by the sine of the angle, and it loses 1/8 each time the angle changes
        // sign.
        if (throat != 0 || ctrlTarget != 0) {
            int oldVY = throat;
            ctrlTarget += throat << 1;
            throat -= Game.sin(ctrlTarget >> 8) << 1;
            if (busy == 1 && trapTimer == Game.player && behavior == 1) {
                // A rider on a behavior-1 swing lets go on their own when the swing reverses
                // direction, because the old and new speeds then have opposite signs.
                if (oldVY * throat < 0) {
                    facingLeft = (ctrlTarget < 0);
                    Game.player.release2();
                }
            }

            int oldDir = lS;
            lS = (ctrlTarget > 0) ? 1 : -1;
            if (oldDir != lS) {
                throat -= (throat >> 3);
            }
        }
        if (busy == 1) {
            // controlling player logic
            if (trapTimer == Game.player) {
                Game.player.handleGrabInput();
            }

            // Checked again because handleGrabInput may have released the rider and cleared busy.
            if (busy == 1) {
                positionRider(trapTimer);

                if (behavior == 2) {
                    if (Game.player.linkTarget == null) {
                        Game.player.spawnAndLink(12, 13,
                                               11, 302);
                    }
                    Game.player.linkTarget.posY = (Game.player.bounds[1]
                                                + Game.player.bounds[3]) / 2;
                    Game.player.linkTarget.posX = Game.player.posX;
                    Game.player.linkTarget.facingLeft = false;
                }
            }
        }

        // Grabbing happens only for an airborne player who is not already held by this bar, has no
        // grab bit 0x40 set, and only while the bar is free.
        if (isAirborneType(Game.player.action) && Game.player.trapTimer != this && (Game.player.busy & 0x40) == 0 && busy == 0) {
            int slot = findGrabSlot(Game.player);
            if (slot >= 0) {
                tryUseItem(0);
                Game.resetKeys();
                glueItems = slot;

                busy = 1;
                trapTimer = Game.player;

                Game.player.trapTimer = this;
                Game.player.hurtTimer = 101;
                if (Game.player.facingLeft) {
                    // The grab pushes the swing toward the side the player faces, by an angle of 1
                    // and a speed of 2 in fixed point; behavior 1 makes this four times larger and
                    // behavior 4 starts still.
                    ctrlTarget -= 256;
                    throat -= 512;
                } else {
                    ctrlTarget += 256;
                    throat += 512;
                }

                if (behavior == 1) {
                    ctrlTarget *= 4;
                    throat *= 4;
                } else if (behavior == 4) {
                    throat = 0;
                    ctrlTarget = 0;
                }

                positionRider(Game.player);
                Game.player.busy |= 64;
                Game.player.setState(103);
            }
            if (behavior == 4) {
                if (glueItems < params[0]) {
                    ++glueItems;
                }
            }
        }
        // The swing angle is kept within ±80 in 8-bit fixed point (20480 >> 8 = 80), and the speed
        // is zeroed at the limit.
        if (ctrlTarget < -20480) {
            ctrlTarget = -20480;
            throat = 0;
        }
        if (ctrlTarget > 20480) {
            ctrlTarget = 20480;
            throat = 0;
        }
        // The mask is zero only for values 0 through 127, so a small negative value does not count
        // as negligible.
        if ((ctrlTarget & 0xFFFFFF80) == 0 && (throat & 0xFFFFFF80) == 0) {
            // stop swinging once angle and speed are negligible
            throat = 0;
            ctrlTarget = 0;
        }
    }

    /**
     * Position a rider/passenger Actor on the rope arm connected to this Actor. Updates physics state and coordinates.
     */
    private void positionRider(Actor rider) {
        // Each link is 8 pixels (2048 in 8-bit fixed point), so slot 4 hangs 32 pixels from the
        // pivot. The rider is lowered by its own height so it hangs by its top, and its motion is
        // zeroed so physics cannot pull it off.
        int dist = glueItems * 2048;
        int a = ctrlTarget >> 8;
        int v = (dist * Game.sin(a)) >> 8;
        int h = (dist * Game.cos(a)) >> 8;
        rider.offsetX = offsetX + v;
        rider.offsetY = offsetY + h + ((rider.bounds[3] - rider.bounds[1]) << 8);
        rider.posX = rider.offsetX >> 8;
        rider.posY = rider.offsetY >> 8;
        rider.accelY = rider.accelX = 0;
        rider.velY = rider.velX = 0;
    }

    /**
     * Release method for rider/passenger state. Handles exit from swing/ride state and physics release.
     */
    private void release2() {
        // Behaviors 1 and 4 throw the rider diagonally; for behavior 4, params[1] sets the
        // direction. Other behaviors make a higher jump that loses its horizontal speed when a
        // wall is ahead.
        if (trapTimer.behavior == 1 || trapTimer.behavior == 4) {
            setState(25);
            if (trapTimer.behavior == 4) {
                facingLeft = trapTimer.params[1] != 0;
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

        if (trapTimer.behavior == 2) {
            Game.player.clearPartner();
        }
        trapTimer.busy = 0;
        trapTimer.trapTimer = null;
        // Clears bit 0x40, which blocks grabbing again.
        busy &= 0xFFFFFFbf;
    }

    private void handleGrabInput() {
        if (trapTimer.behavior == 1) {
            return;
        }
        Actor bar = trapTimer;

        if (trapTimer.behavior == 4) {
            // Behavior 4 lowers the rider one link per call while at least two remain, then lets
            // go.
            if (bar.glueItems - 2 >= 0) {
                --bar.glueItems;
                setState(104);
                return;
            }
            release2();
            return;
        }
        if (Game.isKeyPressed(65568)) {
            setState(108);
            return;
        }
        if (Game.isKeyHeld(4112)) {
            facingLeft = true;
            return;
        }
        if (Game.isKeyHeld(8256)) {
            facingLeft = false;
            return;
        }
        if (Game.isKeyPressed(2)) {
            facingLeft = true;
            release2();
            return;
        }
        if (Game.isKeyPressed(8)) {
            facingLeft = false;
            release2();
            return;
        }
        if (Game.isKeyPressed(8256)) {
            // Pumping only adds speed when the swing is at or behind the pivot and moving forward,
            // and it snaps small angles to -5 first. The push grows as the angle nears the -80
            // limit.
            if (bar.ctrlTarget <= 0 && bar.throat >= 0) {
                if (bar.ctrlTarget <= 0 && bar.ctrlTarget > -1280) {
                    bar.ctrlTarget = -1280;
                } else {
                    bar.ctrlTarget += 512;
                }
                bar.throat += (20480 + bar.ctrlTarget) / 80;
            }
            setState(!facingLeft ? 106 : 107);
            return;
        }
        if (Game.isKeyPressed(4112)) {
            if (bar.ctrlTarget >= 0 && bar.throat <= 0) {
                if (bar.ctrlTarget >= 0 && bar.ctrlTarget < 1280) {
                    bar.ctrlTarget = 1280;
                } else {
                    bar.ctrlTarget -= 512;
                }
                bar.throat -= (20480 - bar.ctrlTarget) / 80;
            }
            setState(facingLeft ? 106 : 107);
            return;
        }
        if (Game.isKeyPressed(16388)) {
            // The first press stops the swing; only when it is still can the rider climb up a
            // link.
            if (bar.throat != 0 || bar.ctrlTarget != 0) {
                bar.ctrlTarget = 0;
                bar.throat = 0;
                return;
            }
            if (action == 103 || action == 105 || action == 104 && actionTimer == 0) {
                if (bar.glueItems - 2 >= 0) {
                    --bar.glueItems;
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
            if (Game.isKeyPressed(33024)) {
                if (bar.throat == 0 && bar.ctrlTarget == 0) {
                    // Climbing down stops two links before the end of the chain (dX2); past that
                    // the rider drops straight down with velY 3413.
                    if (bar.glueItems + 2 <= bar.dX2 - 2) {
                        ++bar.glueItems;
                        setState(57);
                        return;
                    }
                    setState(48);
                    velX = 0;
                    velY = 3413;
                    if (trapTimer.behavior == 2) {
                        Game.player.clearPartner();
                    }
                    trapTimer.busy = 0;
                    trapTimer.trapTimer = null;
                    busy &= 0xFFFFFFbf;
                    return;
                }
                bar.ctrlTarget = 0;
                bar.throat = 0;
                return;
            }
            if (action == 103 || !isAnimDone() && actionTimer != 0) {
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
        // Only actors at or below the pivot and within dX2 links horizontally can grab. The
        // vertical reach is dX2 links plus 64 pixels.
        if (a.offsetY < offsetY) {
            return -1;
        }
        int tmp = 2048 * dX2;
        if (a.offsetX > (offsetX + tmp)) { // right
            return -1;
        } else if (a.offsetX < (offsetX - tmp)) { // left
            return -1;
        }
        if (a.offsetY > (offsetY + tmp + 8192 + 8192)) {
            return -1;
        }
        // The grabber's hitbox is narrowed to 24 pixels on the side facing the swing.
        int[] port = a.updateBounds();
        if (facingLeft) {
            port[0] = (a.offsetX >> 8) - 24;
            port[2] = (a.offsetX >> 8);
        } else {
            port[0] = (a.offsetX >> 8);
            port[2] = (a.offsetX >> 8) + 24;
        }
        // hit swing region
        int r = 2048 * glueItems;
        int ang = (ctrlTarget >> 8);
        int ax = (r * Game.sin(ang)) >> 8;
        int ay = (r * Game.cos(ang)) >> 8;
        if (ax > 0) {
            bounds[0] = (offsetX >> 8) - 4;
            bounds[2] = ((offsetX + ax) >> 8) + 4;
        } else {
            bounds[0] = ((offsetX + ax) >> 8) - 4;
            bounds[2] = (offsetX >> 8) + 4;
        }
        bounds[1] = offsetY >> 8;
        bounds[3] = (offsetY + ay + tmp) - r >> 8;
        if (!intersects(port, bounds)) {
            return -1;
        }
        // The slot is the link count below the pivot after a 24-pixel gap, clamped to the chain. &
        // 0xfffe rounds down to an even link, for example 5 becomes 4.
        int slot = (a.offsetY - offsetY - 6144) / 2048;
        if (slot < 0) {
            slot = 0;
        }
        if (slot > dX2 - 2) {
            slot = dX2 - 2;
        }
        if (slot < 0) {
            return -1;
        }
        return slot & 0xfffe;
    }

    private void drawChain(Graphics g) {
        int ax = 0;
        int ay = 0;
        int baseX = ax + (offsetX >> 8) - Game.cameraX;
        int baseY = ay + (offsetY >> 8) - Game.cameraY;
        int ang = ctrlTarget;
        int a2 = 2048 * Game.sin(ang >> 8) >> 8;
        int b2 = 2048 * Game.cos(ang >> 8) >> 8;
        // Picks the link sprite frame from the angle in 45-degree steps. Example: angle 0 gives (0
        // + 23040 + 2880) / 5760 = 4.
        int frameCnt = (ang + 23040 + (45 * 64)) / 5760;
        int p = dX2 - 1;
        int curX = baseX << 8;
        int curY = baseY << 8;
        // A behavior-4 chain carrying the player draws only as far as the rider.
        if (behavior == 4 && trapTimer == Game.player) {
            p = glueItems - 1;
        }

        // top
        sprite.draw(g, 9, baseX, baseY,
                   flags, 0, 0);
        curY += 2048;

        // mid
        for (int i = 1; i <= p; ++i) {
            sprite.draw(g, frameCnt,
                       (curX >> 8), (curY >> 8), 0, 0, 0);

            curX += a2;
            curY += b2;
        }
    }

    private void updateSlot() {
        if (action == 71) {
            return;
        }

        if (this == Game.popupActor && (action >= 39 && action <= 68)) {
            posX = Game.cameraX + 240;
            posY = Game.cameraY + 160 - 50;
            if (isAnimDone()) {
                // The popup closes when an animation ends, except for every third action counted
                // from 39.
                if (((action - 39) % 3) != 0) {
                    Game.popupActor = null;
                }
            }
            return;
        } else {
            if ((action >= 101) && (action <= 104)) {
                if (isAnimDone()) {
                    setState(101 + counter);
                }
                posX = Game.cameraX + 480 - 30;
                posY = Game.cameraY + 30;
                return;
            }
        }

        if (this.bounds == null) {
            return;
        }

        // Actions 6 and 7 count as used only while the player has busy equal to 2. Once used, the
        // actor removes itself when the player steps away.
        if (intersects(Game.player.bounds, this.bounds) && ((action == 6 || action == 7) && Game.player.busy == 2 || (action != 6 && action != 7))) {
            this.kind2 = 1;
        }
        if (this.kind2 == 1 && !intersects(Game.player.bounds, this.bounds)) {
            Game.removeActor(this);
        }
    }

    private void markTiles(int[] box, boolean clear) {
        // Converts the box to 30-pixel tiles, pulling each edge in by 16 so that tiles the box
        // only grazes are not marked.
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

    private void saveState() {
        if (!intersects(bounds, Game.player.bounds)) {
            return;
        }
        checkpointReached = true;
        Game.savedStage = Game.stage;
        // The low nibble holds the best difficulty for this world and only increases. When bit
        // 0x80 is set, it is kept along with bits 0x0f.
        if ((Game.readByte(Game.saveData, 15 + Game.worldIndex) & 0xF) < Game.difficulty) {
            if ((Game.readByte(Game.saveData, 15 + Game.worldIndex) & 0x80) == 128) {
                Game.writeByte(Game.saveData, 15 + Game.worldIndex, ((Game.readByte(Game.saveData, 15 + Game.worldIndex) & 0x8f) | Game.difficulty));
            } else {
                Game.writeByte(Game.saveData, 15 + Game.worldIndex, (Game.readByte(Game.saveData, 15 + Game.worldIndex) & 0x0f) | Game.difficulty);
            }
        }
        // Offsets are byte positions and most fields are 2 bytes apart, so the writes at 18 and 19
        // overlap.
        Game.writeShort(Game.saveData, 18, (short)(this.animTimer));
        Game.writeShort(Game.saveData, 19, (short)(this.posX));
        Game.writeShort(Game.saveData, 21, (short)(this.posY));
        Game.writeShort(Game.saveData, 23, ((Game.player.facingLeft) ? (short)1 : (short)0));
        Game.writeShort(Game.saveData, 25, (short)(collectedFlags));
        Game.writeShort(Game.saveData, 27, (short)buttonFlags);
        Game.writeShort(Game.saveData, 35, (short)(Game.stats[0]));
        Game.writeShort(Game.saveData, 37, (short)(Game.stats[3]));
        // Stored in seconds because the stat is in milliseconds and would overflow a short.
        Game.writeShort(Game.saveData, 39, (short)(Game.stats[2] / 1000));
        Game.writeShort(Game.saveData, 43, (short)(Game.stats[5]));
        Game.writeShort(Game.saveData, 41, (short)(Game.stats[4]));
        Game.writeShort(Game.saveData, 29, (short)(Game.lives));
        Game.writeShort(Game.saveData, 31, (short)(Game.coins));
        Game.writeShort(Game.saveData, 33, (short)(Game.score));
        Game.removeActor(this);
        Game.respawnCount = 0;
        for (int i = 0; i < Game.npcCount; ++i) {
            if (Game.npcs[i] != null) {
                if (Game.npcs[i].lastTimer != -98) {
                    Game.restoreNpc(Game.npcs[i], Game.npcs[i].lastTimer);
                }
            }
        }
        for (int i2 = 0; i2 < Game.objectCount; ++i2) {
            // Objects marked -99 as gone stay gone after a reload from this checkpoint.
            if (Game.objectStates[i2] == -99) {
                Game.objectData[i2 * 14] = -99;
            }
        }
    }

    /**
     * Marks an item as collected and selects it.
     */
    public static void setButtonFlag(int flag) {
        collectedFlags |= flag;
        buttonFlags = flag;
    }

    /**
     * Player button item use handler.
     * Selects the item and, for usable items, starts aiming.
     */
    private boolean tryUseItem(int item) {
        if (item != 0) {
            if ((collectedFlags & item) == 0) {
                return false;
            }
        }

        buttonFlags = item;
        if (focusSprite != null && focusSprite.linkTarget != null) {
            if (focusSprite.linkTarget.kind == 13) {
                if (focusSprite.linkTarget.action == 2 || focusSprite.linkTarget.action == 7) {
                    focusSprite.clearPartner();
                }
            }
        }

        if (item != 1 && item != 8) {
            if (item != 0 && (action == 43 || action == 46)) {
                buttonFlags = 0;
                if (focusSprite != null && focusSprite.linkTarget != null) {
                    if (focusSprite.linkTarget.kind == 13) {
                        if (focusSprite.linkTarget.action == 2) {
                            focusSprite.clearPartner();
                        }
                    }
                }
                return false;
            }
        } else {
            // Items 1 and 8 start aiming. Item 1 needs ammo, and with none the selection falls
            // back to item 0.
            if (ammo <= 0 && item != 8) {
                tryUseItem(0);
                if (focusSprite != null && focusSprite.linkTarget != null) {
                    if (focusSprite.linkTarget.kind == 13) {
                        if (focusSprite.linkTarget.action == 2) {
                            focusSprite.clearPartner();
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
            Game.resetKeys();
            aimMode = 90;
            // With aimMode 90 this gives (90 - 30 + 10) / 20 = 3.
            actionTimer = (aimMode - 30 + (20 >> 1)) / 20;
            updateBounds();
            updateAiming();
        }
        return true;
    }

    private static void drawSegments(Graphics g, Sprite sp, int frame, int x1, int y1, int x2, int y2) {
        // draw a line from (x1,y1) to (x2,y2) using several sprites
        int rowSize = x1 - (Game.cameraX << 8);
        int targetX = x2 - (Game.cameraX << 8);
        int tempX = y1 - (Game.cameraY << 8);
        int targetY = y2 - (Game.cameraY << 8);
        // Positions here are in 8-bit fixed point, relative to the camera. Segments are 5 pixels
        // apart for frame 75 and about 13 pixels apart otherwise, and a distance shorter than that
        // draws a single sprite at the end point.
        int size = Game.distance(rowSize - targetX, tempX - targetY);
        int segments;
        if (frame == 75) {
            segments = size / 1280;
        } else {
            segments = size / 3413;
        }
        if (segments == 0) {
            sp.draw(g, frame, targetX >> 8, targetY >> 8, 0, 0, 0);
            return;
        }
        int scrollX = (targetX - rowSize) / segments;
        int scrollY = (targetY - tempX) / segments;
        for (int i = 0; i < segments; ++i) {
            int ntx = (rowSize + (i * scrollX)) >> 8;
            int nty = (tempX + (i * scrollY)) >> 8;
            sp.draw(g, frame, ntx, nty, 0, 0, 0);
        }
    }

    public static void addBonusFlag(int flag) {
        bonusFlags |= flag;
    }
}
