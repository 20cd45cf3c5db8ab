import javax.microedition.lcdui.Graphics;

// ============================================================
// 精灵实体（角色/敌人/道具的统一实体）
// ============================================================

public final class Actor {

    public int fixedX;
    public int fixedY;
    public int flags;
    public int prevAction = -1;
    public int pendingAction = -1;
    public int action = -1;
    public int actionTimer;
    public int animTick;
    public int animTimer;
    public int[] bounds;
    public int[] hitBox;
    public int[] attackBounds;
    public int[] params;
    public boolean grounded;
    public Sprite sprite;
    public Actor target;
    public Actor partner;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public Actor linked;
    public int distance = 10;
    public int moveSpeed = 1;
    public boolean facingLeft;
    public int acting;
    public int kind;
    public int hitW;
    public int hitH;
    public int busy;
    public int cooldown;
    public int interactMode;
    public int targetId;
    public int altH;

    public static Actor firstSprite;
    public static Actor currentActor;

    static final int[] actionKeys = {75, 76, 77, 65568, 65568};

    public static int counter;
    public static int poseId;
    private static int levelWidth;
    public static int leftRowState;
    public static int moveLeft;
    private static int leftPrevState;
    private static int rightPrevState;
    public static boolean armed;
    public static boolean hasCheckpoint;
    public static boolean checkpointCount;
    public static Graphics canvas;
    private static int baseY;
    private static int climbTimer;
    private static boolean canDrop;
    public static boolean canGrab;
    private static boolean leftHop;
    private static boolean rightHop;
    private static boolean grabArmed;

    public static int tetherState;
    public static int aimX2;
    public static int aimY2;
    public static int[] scrollBuffer = new int[2];
    public static int aimOriginX;
    public static int aimOriginY;
    public static int aimRayX;
    public static int aimRayY;
    public static Actor focusSprite = null;
    static Actor[] candidates = new Actor[32];
    public static int aimAngle = 90;
    public static int comboCount;
    public static boolean aiEnabled = false;
    public static boolean aiLocked;

    private Actor grabbedActor = null;
    private int tetherLength = 1;
    private int swingSpeed = 0;
    private int swingAngle = 0;

    public static int frameCount;
    public static final int[] valueTable;
    public static int buttonFlags;
    public static int ammo;
    public static int cursorX;
    public static int cursorY;

    // ---- 重置精灵状态 ----
    private void resetPhysics() {
        this.facingLeft = poseId == 26 || poseId == 27 || poseId == 13 || poseId == 16 || poseId == 17;
        setState(29);
        this.target = null;
        this.velX = facingLeft ? -2048 : 2048;
        if (poseId <= 13) {
            this.velY = 2048;
        } else {
            this.velY = 1024;
        }
        this.accelY = 0;
    }

    // ---- 跟随目标 ----
    private void followTarget() {
        // Values here are 8.8 fixed point: the box edge sum shifted left 7 is the box centre times
        // 256, so a box from 100 to 140 gives a centre of 120, stored as 30720.
        int centerX = hitBox[0] + hitBox[2] << 7;
        int centerY = hitBox[1] + hitBox[3] << 7;
        // An aim point of (0,0) means no tether is out. The tether then starts from the actor's
        // own centre and restarts in the extending stage.
        if (aimX2 == 0 && aimY2 == 0) {
            tetherState = 0;
            aimX2 = centerX;
            aimY2 = centerY;
        }
        int destX;
        int destY;
        if (focusSprite == null) {
            // With nothing in focus the tether reaches 140 pixels ahead of the facing side, since
            // 35840 >> 8 is 140.
            destX = facingLeft ? centerX - 35840 : centerX + 35840;
            destY = centerY;
        } else {
            destX = focusSprite.bounds[0] + focusSprite.bounds[2] << 7;
            destY = focusSprite.bounds[1] + focusSprite.bounds[3] << 7;
        }
        // 阶段 0：绳索向目标伸出
        if (tetherState == 0) {
            int dist;
            // Each frame the tether tip moves up to 17920, which is 70 pixels, toward the
            // destination. A distance of zero snaps it there directly, which also keeps the
            // division below from dividing by zero.
            if ((dist = Game.approxDistance(destX - aimX2, destY - aimY2)) == 0) {
                aimX2 = destX;
                aimY2 = destY;
            } else {
                aimX2 += 17920 * (destX - aimX2) / dist;
                aimY2 += 17920 * (destY - aimY2) / dist;
            }
            // Once the tip is within one step of the destination it is treated as arrived. With no
            // focus target the tether only switches to the retracting stage.
            if (dist < 17920) {
                if (focusSprite != null) {
                    if (focusSprite.kind == 3 && focusSprite.action == 8) {
                        int anchorX = 0;
                        int anchorY = 0;
                        // The aim point is cleared before the anchor is picked, so every exit from
                        // this branch leaves no tether out.
                        aimX2 = 0;
                        aimY2 = 0;
                        // Which anchor is used depends on the side the actor is on. From the right
                        // it follows targetId, from the left anchorIndex; a negative id means no
                        // anchor on that side.
                        if (posX > focusSprite.posX && focusSprite.targetId >= 0 && Game.player.isTargetBehind(focusSprite)) {
                            anchorX = Game.actorById(focusSprite.targetId).posX;
                            anchorY = Game.actorById(focusSprite.targetId).posY;
                            this.velX = posX < anchorX ? 3072 : -3072;
                            this.velY = posY < anchorY ? 3072 : -3072;
                        } else if (posX <= focusSprite.posX && focusSprite.anchorIndex >= 0 && Game.player.isTargetBehind(focusSprite)) {
                            anchorX = Game.actorById(focusSprite.anchorIndex).posX;
                            anchorY = Game.actorById(focusSprite.anchorIndex).posY;
                            this.velX = posX < anchorX ? 3072 : -3072;
                            this.velY = posY < anchorY ? 3072 : -3072;
                        }
                        // Both anchor coordinates start at 0 and stay there unless a branch ran,
                        // so a non-positive value means no usable anchor was found.
                        if (anchorX <= 0 || anchorY <= 0) {
                            if (armed) {
                                setState(0);
                            }
                            return;
                        }
                        // The chosen anchor is handed over through scrollBuffer before switching
                        // to state 231.
                        scrollBuffer[0] = anchorX;
                        scrollBuffer[1] = anchorY;
                        setState(231);
                    } else if (focusSprite.kind == 9) {
                        // Pressing and holding button 65568 fills comboCount. Until it reaches 40,
                        // and unless the action is 125, the grab falls back either to a release or
                        // to a hold that keeps the link.
                        if (!updateHoldTimer(65568) && action != 125) {
                            // With no combo at all the grab is cancelled. The target goes back to
                            // state 2 and the tether is cleared.
                            if (comboCount <= 0) {
                                setState(158);
                                focusSprite.setState(2);
                                this.target = null;
                                focusSprite = null;
                                aimY2 = 0;
                                aimX2 = 0;
                                return;
                            }
                            setState(157);
                            focusSprite.setState(33);
                            setLinked(focusSprite);
                            spawnChild(8, posX, bounds[1] - 20);
                            return;
                        }
                        // A full combo (40 or more) or action 125 links the target in state 30 and
                        // drops the tether.
                        setState(131);
                        focusSprite.setState(30);
                        setLinked(focusSprite);
                        focusSprite = null;
                        aimY2 = 0;
                        aimX2 = 0;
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
        // In the retracting stage the tip moves 70 pixels per frame back to the actor's centre.
        // Once it is within one step it is cleared and normal jump and ground input takes over
        // again.
        if ((dist = Game.approxDistance(aimX2 - centerX, aimY2 - centerY)) == 0) {
            aimX2 = centerX;
            aimY2 = centerY;
        } else {
            aimX2 -= 17920 * (aimX2 - centerX) / dist;
            aimY2 -= 17920 * (aimY2 - centerY) / dist;
        }
        if (dist < 17920) {
            aimX2 = 0;
            aimY2 = 0;
            focusSprite = null;
            handleJumpInput();
        }
    }

    private void updateSwing() {
        if (swingSpeed != 0 || swingAngle != 0) {
            // swingAngle is in 1/256 degree units, so swingAngle >> 8 gives degrees for the sin
            // table. Speed is reduced by the sine of the angle, which makes it behave like a
            // pendulum pulled back toward 0.
            swingAngle += swingSpeed << 1;
            swingSpeed -= Game.sin(swingAngle >> 8) << 1;
            int lastState = tetherState;
            // Each time the swing crosses the vertical, the sign of tetherState flips. Each
            // crossing also takes away one eighth of the speed as damping.
            tetherState = swingAngle > 0 ? 1 : -1;
            if (lastState != tetherState) {
                swingSpeed -= swingSpeed >> 3;
            }
            Game.player.facingLeft = swingSpeed < 0;
        }
        if (Game.isDirHeld(4112)) {
            facingLeft = true;
        } else if (Game.isDirHeld(8256)) {
            facingLeft = false;
        } else {
            // Left or right presses while no direction is held let go of the rope. The actor leaps
            // at 3413, about 13.3 pixels per frame, up and to the chosen side.
            if (Game.isPressed(2)) {
                facingLeft = true;
                setState(48);
                velX = facingLeft ? -3413 : 3413;
                velY = -3413;
                aimX2 = 0;
                aimY2 = 0;
                focusSprite = null;
                return;
            }
            if (Game.isPressed(8)) {
                facingLeft = false;
                setState(48);
                velX = facingLeft ? -3413 : 3413;
                velY = -3413;
                aimX2 = 0;
                aimY2 = 0;
                focusSprite = null;
                return;
            }
            if (Game.isPressed(8256)) {
                // Pushing only adds speed when the swing is already on that side and moving the
                // right way. The first push sets the angle to 5 degrees (1280); later pushes move
                // it 2 degrees (512) further.
                if (swingAngle <= 0 && swingSpeed >= 0) {
                    if (swingAngle <= 0 && swingAngle > -1280) {
                        swingAngle = -1280;
                    } else {
                        swingAngle += 512;
                    }
                    swingSpeed += (20480 + swingAngle) / 80;
                }
                setState(127);
            } else if (Game.isPressed(4112)) {
                if (swingAngle >= 0 && swingSpeed <= 0) {
                    if (swingAngle >= 0 && swingAngle < 1280) {
                        swingAngle = 1280;
                    } else {
                        swingAngle -= 512;
                    }
                    swingSpeed -= (20480 - swingAngle) / 80;
                }
                setState(127);
            } else if (Game.isPressed(16388)) {
                // Up and down change the tether length only within 8 to 12 segments.
                if (tetherLength > 8) {
                    tetherLength--;
                }
            } else if (Game.isPressed(33024)) {
                if (tetherLength < 12) {
                    tetherLength++;
                }
            } else if (action != 126 && (isAnimDone() || actionTimer == 0)) {
                setState(126);
            }
        }
        // These clamps keep the length in 4..16. Then any value outside 8..12 is moved one step
        // per frame back toward that range.
        if (tetherLength > 16) {
            tetherLength = 16;
        }
        if (tetherLength < 4) {
            tetherLength = 4;
        }
        if (tetherLength > 12) {
            tetherLength--;
        }
        if (tetherLength < 8) {
            tetherLength++;
        }
        Actor player = Game.player;
        // Each segment is 3413, about 13.3 pixels, so 8 segments give a radius of about 107
        // pixels.
        int radius = tetherLength * 3413;
        int angle = swingAngle >> 8;
        int offsetX = radius * Game.sin(angle) >> 8;
        int offsetY = radius * Game.cos(angle) >> 8;
        player.fixedX = aimX2 + offsetX;
        // The vertical offset is taken as its absolute value, so the player always hangs below the
        // anchor.
        player.fixedY = aimY2 + Math.abs(offsetY);
        player.posX = player.fixedX >> 8;
        player.posY = player.fixedY >> 8;
        player.accelY = 0;
        player.accelX = 0;
        player.velY = 0;
        player.velX = 0;
        // The swing is limited to ±60 degrees (15360 / 256), and its speed stops at that limit.
        if (swingAngle < -15360) {
            swingAngle = -15360;
            swingSpeed = 0;
        }
        if (swingAngle > 15360) {
            swingAngle = 15360;
            swingSpeed = 0;
        }
        // When both the angle and the speed are below 128, that is under half a degree, the swing
        // comes to rest at 0.
        if ((swingAngle & ~127) == 0 && (swingSpeed & ~127) == 0) {
            swingSpeed = 0;
            swingAngle = 0;
        }
    }

    private void drawTether(Graphics graphics) {
        if (focusSprite != null) {
            int[] box;
            // The rope is drawn three times, one pixel apart vertically, so that it reads as a
            // thicker line.
            int width = (box = this.updateBounds())[2] - box[0];
            int height = box[3] - box[1];
            graphics.setColor(101);
            Game.drawLine(canvas, posX - Game.cameraX + (facingLeft ? -width : width), posY - Game.cameraY - height, focusSprite.posX - Game.cameraX, focusSprite.posY - Game.cameraY);
            Game.drawLine(canvas, posX - Game.cameraX + (facingLeft ? -width : width), posY - Game.cameraY - height - 1, focusSprite.posX - Game.cameraX, focusSprite.posY - Game.cameraY - 1);
            Game.drawLine(canvas, posX - Game.cameraX + (facingLeft ? -width : width), posY - Game.cameraY - height - 2, focusSprite.posX - Game.cameraX, focusSprite.posY - Game.cameraY - 2);
        }
    }

    private void drawSprite(Graphics graphics) {
        int screenX = 0 + (fixedX >> 8) - Game.cameraX;
        int screenY = 0 + (fixedY >> 8) - Game.cameraY;
        int angle = swingAngle * (facingLeft ? -1 : 1);
        // The swing angle picks one of the frames from 336 on, each 20 degrees (5120) wide. The
        // offset 23040 + 2560 (90° + 10°) centres each bin, so an angle of 0 gives frame 5.
        int frame = (angle + 23040 + 2560) / 5120;
        sprite.paint(graphics, 336 + frame, screenX, screenY, flags, 0, 0);
    }

    private void selectTarget(int originX, int originY) {
        // The shared candidates array holds at most 32 entries and is null-terminated. It is
        // cleared first so that entries left from earlier calls are not scanned.
        for (int i = 0; i < 32; ++i) {
            Actor.candidates[i] = null;
        }
        int count = 0;
        for (int i = 0; i < Game.actorCount; ++i) {
            Actor actor;
            // There are two kinds of candidate. A kind 3 in action 8 qualifies when it is within
            // 280, above the player and behind per isTargetBehind. A kind 9 in action 2 or 3
            // qualifies when it is within 280, on nearly the same row and has altH 2. Both also
            // need player.busy <= 2.
            if ((actor = Game.actors[i]) != null && (actor.kind == 3 && actor.action == 8 && Game.approxDistance(actor.posX - Game.player.posX, actor.posY - Game.player.posY) < 280
                    && Game.player.busy <= 2 && Game.player.isTargetBehind(actor) && posY > actor.posY || actor.kind == 9 && (actor.action == 3 || actor.action == 2)
                    && Math.abs(actor.posY - Game.player.posY) / 30 < 2 && Game.approxDistance(actor.posX - Game.player.posX, actor.posY - Game.player.posY) < 280 && actor.altH == 2)
                    && Game.player.isTargetBehind(actor) && Game.player.busy <= 2) {
                Actor.candidates[count++] = actor;
            }
        }
        // The starting best distance is the approximate length of the (480, 256) pixel vector in
        // fixed point. Only candidates closer than 480 pixels can win.
        int bestDist = Game.approxDistance(122880, 65536);
        for (int i = 0; i < 32 && Actor.candidates[i] != null; ++i) {
            Actor.candidates[i].updateBounds();
            int dist;
            // A nearer candidate wins, but a non-kind-3 candidate also replaces a kind 3 focus
            // regardless of distance. A kind 3 never replaces a non-kind-3 focus, so kind 9
            // targets take priority.
            if (((dist = Game.approxDistance((Actor.candidates[i].bounds[0] + Actor.candidates[i].bounds[2] << 7) - originX, (Actor.candidates[i].bounds[1] + Actor.candidates[i].bounds[3] << 7) - originY)) < bestDist
                    || Actor.candidates[i].kind != 3 && focusSprite != null && focusSprite.kind == 3) && dist < 122880
                    && (Actor.candidates[i].kind != 3 || focusSprite == null || focusSprite.kind == 3)) {
                bestDist = dist;
                Actor.focusSprite = Actor.candidates[i];
                Actor.currentActor = Actor.focusSprite;
            }
        }
        // A kind 17 focus is dropped unless the player is in a ground state.
        if (focusSprite != null && focusSprite.kind == 17 && !isGroundType(Game.player.action)) {
            focusSprite = null;
            currentActor = null;
        }
    }

    private void aimAtTarget(int startX, int startY) {
        int offset = 0;
        int count = 0;
        for (int i = 0; i < 32; ++i) {
            Actor.candidates[i] = null;
        }
        for (int i = 0; i < Game.actorCount; ++i) {
            Actor actor;
            // The candidate kinds depend on buttonFlags: value 1 selects the listed shootable kind
            // and action pairs, and value 8 selects only kind 3 in action 8. Only actors on screen
            // count.
            if ((actor = Game.actors[i]) != null && Game.player.busy <= 2 && (buttonFlags == 1 && (actor.kind == 9 || actor.kind == 6 || actor.kind == 21
                    || actor.kind == 4 && actor.action == 10 || actor.kind == 4 && actor.action == 39 || actor.kind == 4 && actor.action == 40
                    || actor.kind == 4 && actor.action == 55 || actor.kind == 3 && actor.action == 18 || actor.kind == 3 && actor.action == 32
                    || actor.kind == 3 && actor.action == 30) || buttonFlags == 8 && actor.kind == 3 && actor.action == 8) && actor.isOnScreen()) {
                Actor.candidates[count++] = actor;
            }
        }
        Actor.aimOriginX = startX;
        Actor.aimOriginY = startY;
        Actor.aimRayX = Actor.aimOriginX;
        Actor.aimRayY = Actor.aimOriginY;
        // The ray steps two sine-table units per iteration along aimAngle; 90 points straight up.
        // The x step is mirrored when facing left.
        int stepX = 2 * Game.cos(90 - aimAngle) * (facingLeft ? -1 : 1);
        int stepY = -2 * Game.sin(90 - aimAngle);
        int lastCellX = (Actor.aimOriginX >> 8) / 30;
        int lastCellY = (Actor.aimOriginY >> 8) / 30;
        // 沿瞄准方向逐步推进射线，直到离开屏幕、撞到实心地块或碰到候选目标
        while (true) {
            int cellX = (Actor.aimRayX >> 8) / 30;
            int cellY = (Actor.aimRayY >> 8) / 30;
            // The ray goes past the screen's horizontal edges only to return. Leaving vertically
            // breaks the loop, which has the same effect because the method ends there.
            if (Actor.aimRayX < Game.cameraX << 8 || Actor.aimRayX > Game.cameraX + 480 << 8) return;
            if (Actor.aimRayY < Game.cameraY << 8 || Actor.aimRayY > Game.cameraY + 256 << 8) break;
            // Tiles are 30-pixel cells. A tile value of 12 or more blocks the ray. It is tested at
            // the start and then only when the ray enters a new cell.
            if (Actor.aimOriginX == Actor.aimRayX && Actor.aimOriginY == Actor.aimRayY) {
                if (Game.tileAt(cellX, cellY) >= 12) return;
            } else if (lastCellX != cellX || lastCellY != cellY) {
                if (Game.tileAt(cellX, cellY) >= 12) return;
                lastCellX = cellX;
                lastCellY = cellY;
            }
            for (int i = 0; i < 32 && Actor.candidates[i] != null; ++i) {
                Actor actor;
                (actor = Actor.candidates[i]).updateBounds();
                if (!Actor.pointInBox(Actor.aimRayX >> 8, Actor.aimRayY >> 8, actor.bounds)) continue;
                Actor.currentActor = actor;
                Actor.focusSprite = actor;
                return;
            }
            Actor.aimRayX += stepX;
            Actor.aimRayY += stepY;
        }
    }

    private void updateAiming() {
        // The aim angle maps to a pose index in 20-degree steps: 30..49 gives 0, and 150 gives 6.
        actionTimer = (aimAngle - 30 + 10) / 20;
        // Aiming is skipped while reticle flag 128 is clear, or when buttonFlags is 1 and no ammo
        // is left.
        if ((Game.reticle.flags & 128) == 0 || buttonFlags == 1 && ammo <= 0) return;
        if (action != 46 && action != 43 && action != 42) {
            if (Game.isPressed(16388)) {
                aimAngle -= 5;
            } else if (Game.isPressed(33024)) {
                aimAngle += 5;
            }
            if (facingLeft) {
                if (Game.isPressed(128)) {
                    aimAngle = 130;
                } else if (Game.isPressed(2)) {
                    aimAngle = 50;
                }
            } else if (Game.isPressed(512)) {
                aimAngle = 130;
            } else if (Game.isPressed(8)) {
                aimAngle = 50;
            }
            // Aim is kept between 30 and 150 degrees; the diagonal keys jump straight to 50 or
            // 130.
            if (aimAngle > 150) {
                aimAngle = 150;
            }
            if (aimAngle < 30) {
                aimAngle = 30;
            }
        } else {
            aimAngle = 90;
        }
        if (focusSprite != null && focusSprite.target != null && focusSprite.target.kind == 13) {
            focusSprite.clearPartner();
        }
        focusSprite = null;
        aimAtTarget(hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7);
        // Focus is recomputed every frame, but the shot only happens when button 65568 is held.
        // The player is then frozen and the reticle placed at the ray origin with flag 128
        // cleared.
        if (!Game.isHeld(65568)) return;
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
        setState(action != 46 && action != 43 && action != 42 ? 117 : 47);
        Game.reticle.facingLeft = facingLeft;
        Game.reticle.fixedX = aimOriginX;
        Game.reticle.fixedY = aimOriginY;
        Game.reticle.posX = aimOriginX >> 8;
        Game.reticle.posY = aimOriginY >> 8;
        Game.reticle.flags &= -129;
        Game.reticle.actionTimer = (aimAngle - 30 + 10) / 20;
        Actor.currentActor = null;
    }

    private void landOnGround(boolean bl) {
        // This snaps the actor to the top of the 30-pixel row below its box, one pixel above the
        // boundary. A bottom of 95 gives 96 / 30 * 30 - 1 = 89.
        posY = (bounds[3] + 1) / 30 * 30;
        posY--;
        if (bl) {
            if (poseId != 3 && levelWidth == 3) {
                posY += 30;
            }
        } else if (poseId < 12 && levelWidth >= 12) {
            posY += 30;
        }
        velY = 1;
        if (bl) {
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            cooldown = 18;
            setState(152);
            return;
        }
        if (action != 19 && prevAction != 19) {
            // A fall of six or more rows from baseY (180 pixels) enters state 35 instead of the
            // normal landing state 8. It also happens when coming from action 19.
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

    private boolean handleJumpInput() {
        grabbedActor = null;
        targetId = 0;
        // This resets the per-landing flags. canGrab stays false during the listed climbing and
        // moving actions.
        if (busy > 1) {
            canDrop = true;
        }
        if (action != 13 && action != 88 && action != 37 && busy != 1 && action != 15) {
            canGrab = true;
        }
        grabArmed = true;
        if (armed && (Game.isHeld(512) || Game.isHeld(128))) {
            facingLeft = Game.isHeld(128);
            setState(35);
            if (!armed && Actor.firstSprite == null) return false;
            return true;
        }
        if (action == 88) {
            if (Game.isPressed(4112)) {
                if (facingLeft) {
                    setState(37);
                    velX = hasWallAhead() ? 0 : -1706;
                } else {
                    facingLeft = true;
                }
            } else if (Game.isPressed(8256)) {
                if (!facingLeft) {
                    setState(37);
                    velX = hasWallAhead() ? 0 : 1706;
                } else {
                    facingLeft = false;
                }
            }
            if (!Game.isPressed(16388)) {
                if (!armed && Actor.firstSprite == null) return false;
                return true;
            }
        }
        if (Game.isPressed(4112) && action != 175) {
            // Pressing toward the facing side goes on to handleRopeThrow. When not busy, pressing
            // the opposite side starts state 13 at about 21 pixels per frame, or 0 against a wall.
            // Otherwise it only turns the actor around.
            if (facingLeft) return handleRopeThrow();
            if (busy == 0) {
                setState(13);
                velX = -5461;
                velX = hasWallAhead() ? 0 : velX;
                return true;
            }
            facingLeft = true;
        } else if (Game.isPressed(8256) && action != 175) {
            if (!facingLeft) return handleRopeThrow();
            if (busy == 0) {
                setState(13);
                velX = 5461;
                velX = hasWallAhead() ? 0 : velX;
                return true;
            }
            facingLeft = false;
        } else if ((action == 15 && climbTimer >= 8 || action == 14) && (action != 14 || !isAnimDone())) {
            setState(14);
            velX = 0;
            return true;
        }
        return handleGroundInput();
    }

    private boolean handleGroundInput() {
        velX = 0;
        velY = 0;
        // With no armed state and no firstSprite, the actor is launched and both grab flags are
        // cleared.
        if (!armed && Actor.firstSprite == null) {
            this.launch(0);
            canGrab = false;
            grabArmed = false;
            return false;
        }
        if (action == 88) {
            // The tile above the box centre has to be passable (12 or less) before state 89 is
            // entered from 88.
            if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 30, bounds[1] / 30 - 1) <= 12 && Game.isPressed(16388) && !aiLocked) {
                setState(89);
                Game.consumeInput();
            } else if (aiLocked) {
                setState(141);
                Game.consumeInput();
            }
        } else if (action == 4 && Game.isPressed(16388)) {
            setState(9);
            canGrab = false;
        } else if (Game.isPressed(33024)) {
            if (hasWallAhead()) applyAlign(87, 4);
            else setState(87);
        } else if (Game.tileAt((this.bounds[0] + this.bounds[2]) / 2 / 30, this.bounds[1] / 30) <= 12 && Game.aiEnabled > 0 && Game.mode != 1) {
            setState(4);
            this.computeFloorOffset();
            // A counter above 12 moves state 4 on to state 88 in the same frame.
            if (counter > 12) {
                setState(88);
            }
        } else if (Game.tick % 100 == 0) {
            setState(1);
        } else if ((action != 1 || isAnimDone()) && action != 175) {
            if ((busy & 8) != 0) {
                setState(143);
            } else {
                setState(action == 94 ? 88 : 0);
            }
        }
        if (action == 4) {
            canGrab = false;
        }
        if (action == 0 && (Game.isHeld(2) && !facingLeft || Game.isHeld(8) && facingLeft)) {
            facingLeft = !facingLeft;
            rightHop = !facingLeft;
            leftHop = facingLeft;
        }
        return true;
    }

    private boolean handleRopeThrow() {
        this.velY = 0;
        if (!armed && Actor.firstSprite == null) {
            canGrab = false;
            grabArmed = false;
            return false;
        }
        if ((busy & 8) != 0) {
            setState(142);
            velX = facingLeft ? -1706 : 1706;
        } else if (poseId > 18 && (facingLeft && leftPrevState < 12 && !hasCheckpoint || !facingLeft && rightPrevState < 12 && !checkpointCount)) {
            setState(28);
            velX = facingLeft ? -1706 : 1706;
        } else if (Game.tileAt(posX / 30, posY / 30 - 2) == 20) {
            setState(88);
            velX = 0;
        } else {
            if (action != 15) {
                climbTimer = 0;
            }
            setState(15);
            if (facingLeft) {
                // Rows 18..23 on the moving side slow the actor from 16 to about 2.7 pixels per
                // frame.
                velX = leftRowState >= 18 && leftRowState <= 23 ? -682 : -4096;
            } else {
                velX = moveLeft >= 18 && moveLeft <= 23 ? 682 : 4096;
            }
        }
        // On these slope poses half of the horizontal speed becomes downward speed. Upward results
        // are cut to 0.
        if (poseId == 14 || poseId == 15) {
            velY = velX >> 1;
        } else if (poseId == 17 || poseId == 16) {
            velY = -velX >> 1;
        }
        if (velY < 0) {
            velY = 0;
        }
        return true;
    }

    private static int defaultValue() {
        return 0;
    }

    // ---- 交互动作处理 ----
    private void handleInteraction() {
        switch (action) {
        case 0:
        case 4:
            // This case does nothing when neither targetId nor altH is set; -1 means not set.
            if (targetId == -1 && altH == -1) return;
            if (!armed && Actor.firstSprite == null || !intersects(Game.player.bounds, bounds) || Game.player.busy != 2) {
                if (Game.player.target != null && Game.player.target.action == 7) {
                    Game.player.clearPartner();
                }
            } else {
                Game.player.spawnChild(7, this.posX, this.bounds[1] - 10);
                // Press or release of button 16388 triggers the interaction. interactMode 0 links
                // the target actor; any other mode shows the HUD for 160 ticks.
                if (Game.isPressed(16388) || Game.isReleased(16388)) {
                    if (targetId != -1) {
                        if (this.interactMode == 0) {
                            Actor linkedActor = Game.actorById(targetId);
                            if (linkedActor != null) Game.player.setLinked(linkedActor);
                        } else {
                            Game.hudTimer = 160;
                        }
                        if (Game.player.action != 6) {
                            Game.player.accelY = (Game.player.velY = 0);
                            Game.player.accelX = (Game.player.velX = 0);
                            Game.player.posX = this.posX;
                            Game.player.setState(6);
                        }
                    }
                    Game.consumeInput();
                }
                // In mode 1 the player is held in action 6 and flag 64 is set once its animation
                // ends.
                if ((targetId != -1) && (interactMode == 1) && (Game.player.action == 6)) {
                    if (Game.player.isAnimDone()) {
                        Game.player.flags |= 64;
                    }
                    Actor linkedActor = Game.actorById(targetId);
                    if (linkedActor != null) Game.player.setLinked(linkedActor);
                }
            }
            // A partner of kind 4 in action 39 sends this actor to state 18.
            if (altH != -1 && this.partner != null && this.partner.kind == 4 && this.partner.action == 39) {
                setState(18);
                return;
            }
            break;
        case 7:
        case 8:
            if (targetId == -1 && altH == -1) return;
            if ((armed || Actor.firstSprite != null) && intersects(Game.player.bounds, bounds)) {
                if (Game.player.busy == 2) {
                    if (targetId != -1) {
                        if (interactMode == 0) {
                            Actor linkedActor = Game.actorById(targetId);
                            if (linkedActor != null) Game.player.setLinked(linkedActor);
                        } else {
                            Game.hudTimer = 160;
                        }
                        if (Game.player.action != 5) {
                            Game.player.accelY = (Game.player.velY = 0);
                            Game.player.accelX = (Game.player.velX = 0);
                            Game.player.posX = this.posX;
                            Game.player.setState(5);
                        }
                    }
                    Game.consumeInput();
                    if ((targetId != -1) && (interactMode == 1) && (Game.player.action == 5)) {
                        if (Game.player.isAnimDone()) {
                            Game.player.flags |= 64;
                        }
                        Actor linkedActor = Game.actorById(targetId);
                        if (linkedActor != null) Game.player.setLinked(linkedActor);
                    }
                }
            }
            if (altH != -1 && this.partner != null && this.partner.kind == 4 && this.partner.action == 39) {
                setState(18);
                return;
            }
            break;
        case 114:
            // 玩家碰到本实体时，被吸附到其位置并进入状态 95
            this.updateBounds();
            if (Game.player.action != 95 && Game.player.action != 24 && Game.player.action != 48 && Game.player.action != 55 && Game.player.action != 118 && intersects(Game.player.bounds, this.bounds)) {
                Game.player.posX = this.posX + 6;
                Game.player.posY = this.posY + 6;
                Game.player.velX = (Game.player.velY = 0);
                Game.player.partner = this;
                Game.player.setState(95);
            }
            break;
        default:
            break;
        }
    }

    // ---- 更新按钮长按计时 ----
    private static boolean updateHoldTimer(int btn) {
        // comboCount only builds during actions 138, 123 and 157. It gains 8 per held frame, or 5
        // in action 157 with no partner, loses 1 per released frame, and never drops below 0.
        // Reaching 40 reports the hold as complete.
        if (Game.player.action == 138 || Game.player.action == 123 || Game.player.action == 157) {
            if (Game.isHeld(btn)) {
                comboCount += Game.player.action == 157 && Game.player.partner == null ? 5 : 8;
            } else {
                comboCount--;
            }
            if (comboCount < 0) comboCount = 0;
            if (comboCount >= 40) return true;
        } else {
            comboCount = 0;
        }
        return false;
    }

}
