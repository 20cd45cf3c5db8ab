public final class Actor {
	// Physics
	public int fixedX, fixedY;
	public int flags;
	public int prevAction = -1;
	public int pendingAction = -1;
	public int action = -1;
	public int actionTimer, dy;
	public int acting;
	
	// Sprite data
	public int[] bounds;
	public int[] hitBox;
	public int[] attackBounds;
	public int[] params;
	public boolean grounded;
	public Sprite sprite;
	
	// State
	public Actor target;
	public Actor partner;
	public Actor nextSprite;
	public int velX, velY;
	public int accelX, accelY;
	public int posX, posY;
	public boolean active = false;
	public int lastTimer;
	public Actor linked;
	public int distance = 10;
	public int moveSpeed = 1;
	public boolean facingLeft;
	public int animTimer;
	public int kind;
	public int busy;
	public int hurtTimer;
	public int fallTimer;
	public int energy;
	public int cooldown;
	public int aimX;
	public int aimY;
	public int altH;
	public int behavior;
	public int tag;
	private int anchorIndex;
	public static boolean paused;
	public static int[] coinCounts;
	
	public static Actor firstSprite;
	public static Actor currentActor;
	public int extra2;
	static final int[] damageTable = {3, 5, 8};
	static final int[] actionKeys = {75, 76, 77, 65568, 65568};
	public static int frameCount;
	public static int frameCounter;
	private static int tileAbove;
	public static int poseId;
	private static int levelWidth;
	public static int leftRowState;
	public static int moveLeft;
	private static int leftPrevState;
	private static int rightPrevState;
	private static int leftPrevTrack;
	private static int rightPrevTrack;
	public static boolean armed;
	private static boolean ceilingBlocked;
	public static boolean hasCheckpoint;
	public static boolean checkpointCount;
	public static int cooldown2;
	private static int savedY;
	private static int climbTimer;
	private static boolean canDrop;
	public static boolean canGrab;
	private static boolean leftHop;
	private static boolean rightHop;
	private static boolean grabArmed;
	private static boolean climbArmed;
	private static boolean doorArmed;
	public static boolean gameOver;
	private static boolean fallArmed;
	public static boolean debugFlagA = false;
	public static boolean debugFlagB = false;
	public static boolean bounceFlag = false;
	public static boolean crouching = false;
	public static int actorTimeout = -1;
	public static boolean hookFlag = false;
	public static int[] targetPoint = new int[2];
	public static int cameraZoom;
	public static int cameraMode;
	public static Actor lastColliding = null;
	public static int badgeHp = 90;
	public static int contactType;
	public static boolean doPhysics = false;
	static long dirtyFlags = 0L;
	private Actor friend = null;
	public static int counter;
	public static int buttonFlags;
	public static int collectedFlags;
	public static int hitTimer;

	public final void update() {
		// positions are kept in 24.8 fixed point
		fixedX += posX - (fixedX >> 8) << 8;
		fixedY += posY - (fixedY >> 8) << 8;
		// Velocity is applied before acceleration, so a value written to accelX or accelY only
		// moves the actor from the following tick on.
		fixedX += velX;
		fixedY += velY;
		velX += accelX;
		velY += accelY;
		// Acceleration lasts one tick; states that want gravity write it again on every update.
		accelX = 0;
		accelY = 0;
		// posX and posY are derived from the fixed-point values here, so writes made by the kind
		// handlers below only take effect through the re-sync at the start of the next update.
		posX = fixedX >> 8;
		posY = fixedY >> 8;
		switch(kind) {
			case 0:
				runStateMachine();
				break;
			case 4:
				if (isOnScreen()) {
					handleInteraction();
				}
				break;
			case 21:
				think();
				break;
			case 17:
				if (isOnScreen()) {
					updateTargeting();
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
				updateDrop();
				break;
			case 9:
				// While off screen, this actor is frozen unless it is in action 2 or 3 with a
				// positive aimX or aimY, or in action 6.
				if (!isOnScreen() && (
					(action != 3 && action != 2) ||
					(aimX <= 0 && aimY <= 0)
				) && action != 6) {
					// Release the current actor's hold only once the player is 30 or more rows
					// away vertically or more than 240 horizontally.
					if (
						(
							Math.abs(Game.player.posY - posY) >= 30 ||
							Math.abs(Game.player.posX - posX) > 240
						) &&
						currentActor != null &&
						currentActor == this
					) {
						flags &= ~0x10;
						Game.lockTimer = 0;
						hurtTimer = 0;
					}
					velY = 0;
					velX = 0;
				} else {
					tickKind();
				}
				break;
			case 2:
				saveState();
				break;
			case 7:
				activateIfReady();
				break;
			case 8:
				handleTouchAction();
				break;
			case 3:
				if (isOnScreen()) {
					updateAttack();
				}
				break;
			case 12:
				if (isOnScreen()) {
					updateSlot();
				}
				break;
			case 5:
				updateDash();
				break;
			case 11:
				updateSwing2();
				break;
			default:
				break;
		}
		// Bounds are recomputed after the kind handler, so they follow any position change it
		// made.
		if (grounded) {
			updateBounds();
		}
		// Bit 0 of flags mirrors facingLeft after every update, whatever the handler did to it.
		if (facingLeft) {
			flags |= 1;
		} else {
			flags &= ~1;
		}
	}
	
	/**
	 * True only while buttonFlags is zero and the player is in one of the listed actions.
	 */
	private static boolean isFoodTarget() {
		if (buttonFlags != 0) {
			return false;
		}
		switch (Game.player.action) {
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
	 * Per-tick control of the player-kind actor: refills, debug movement, death checks, then one
	 * branch of the labeled blocks by action, then tile effects and input checks that apply to
	 * every state.
	 */
	private void runStateMachine() {
		if (Game.player.action == 231 || Game.player.action == 123) {
			crouching = true;
		} else {
			crouching = false;
		}
		// Refills coinCounts[1] by one every second frame until it reaches Game.maxHealth;
		// reaching it sets actorTimeout to -1, which stops both the refill and the countdown
		// below.
		if (actorTimeout == 0 && coinCounts[1] < Game.maxHealth && hurtTimer == 2 && Game.gameMode != 2) {
			if (Game.frameCount % 2 == 0) {
				coinCounts[1]++;
				Game.hudDirty = true;
				if (coinCounts[1] == Game.maxHealth) {
					actorTimeout = -1;
				}
			}
		} else if (actorTimeout >= 0) {
			actorTimeout--;
		}
		// Debug free movement: velocity is cleared and the position moves 20 units per tick, and
		// the rest of the state machine is skipped.
		if (paused && debugFlagA) {
			velY = 0;
			velX = 0;
			if (Game.keyPressed(4112) || Game.keyHeld(4112)) {
				posX -= 20;
			} else if (Game.keyPressed(8256) || Game.keyHeld(8256)) {
				posX += 20;
			} else if (Game.keyPressed(16388) || Game.keyHeld(16388)) {
				posY -= 20;
			} else if (Game.keyPressed(33024) || Game.keyHeld(33024)) {
				posY += 20;
			}
			return;
		}
		if (action == 175 && (Game.keyPressed(33024) || Game.keyPressed(16388) || Game.keyPressed(2) || Game.keyPressed(8))) {
			Game.clearKeys();
		}
		if (cooldown2 > 0) {
			cooldown2--;
		}
		// With no health left, an armed actor plays action 55 first; otherwise the game state
		// switches at once.
		if (coinCounts[1] <= 0) {
			if (armed) {
				setState(55);
			} else {
				Game.setGameState(12);
				Game.stateTimer = 0;
			}
		}
		// While bit 0x10 is set (outside action 55) or bit 0x80 is set, the actor is disarmed and
		// only its bounds are updated this tick.
		if (((hurtTimer & 0x10) != 0 && action != 55) || (hurtTimer & 0x80) != 0) {
			armed = false;
			updateBounds();
			return;
		}
		// velY is capped at 6826 (about 26.7 units per tick); savedY counts consecutive capped
		// ticks and resets to 0 on any tick below the cap.
		if (velY > 6826) {
			velY = 6826;
			savedY++;
		} else {
			savedY = 0;
		}
		// While the game lock is running, hurtTimer is held at 1 or below; once the lock ends it
		// is raised to 2 and the 60-tick countdown restarts.
		if (Game.lockTimer > 0) {
			if (hurtTimer > 1) {
				hurtTimer = 1;
			}
		} else if (hurtTimer <= 1) {
			hurtTimer = 2;
			actorTimeout = 60;
		}
		// Collision runs before the per-state flags are cleared, so those flags reflect only what
		// this tick's state sets.
		updateCollision(action <= 48);
		canDrop = false;
		canGrab = false;
		leftHop = false;
		rightHop = false;
		grabArmed = false;
		climbArmed = false;
		doorArmed = false;
		gameOver = false;
		fallArmed = false;
		// Labeled blocks route the outcome: break toAirborne runs the airborne block, toStand the
		// ledge step check, toGround the grounded input, finished skips all three. Breaking the
		// labeled blocks in a different order changes which of these run.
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
								Game.playEffect(Game.doorEffect);
								if (isAnimDone()) {
									Game.verticalJump = false;
									flags |= 0x40;
									if (action != 6 && action != 5) {
										setState(0);
									} else if (partner != null) {
										if (partner.aimY != 1 || Game.keysCollected == Game.keysRequired) {
											facingLeft = (partner.aimX & 1) != 0;
											// Moves to the bottom centre of the partner's bounds;
											// the shift binds looser than +, so this is (left +
											// right) / 2.
											posX = partner.bounds[0] + partner.bounds[2] >> 1;
											posY = partner.bounds[3];
											updateBounds();
											if (partner.aimY == 1) {
												Game.playEffect(Game.unlockEffect);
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
								friend = null;
								velX = 0;
								velY = 0;
								accelY = 0;
								// Only up, or the direction being faced, starts the jump out of
								// this state.
								if (Game.keyPressed(16388) || (facingLeft && Game.keyPressed(2)) || (!facingLeft && Game.keyPressed(8))) {
									setState(24);
									target = null;
								}
								if (Game.keyHeld(94324)) {
									target = null;
									handleJumpInput();
								} else if (isAnimDone()) {
									target = null;
									setState(frameCount > 12 ? 88 : 0);
								} else if ((!facingLeft && (poseId == 14 || poseId == 15)) || (
									facingLeft &&
									(poseId == 17 || poseId == 16)
								) || (
									!facingLeft &&
									poseId == 12
								) || (
									facingLeft &&
									poseId == 13
								)) {
									resetPhysics();
								}
								break finished;
							case 9:
								accelY = 0;
								velY = 0;
								velX = 0;
								if (!Game.keyHeld(16388)) {
									handleJumpInput();
									flags &= ~0x40;
								}
								if (isAnimDone()) {
									flags |= 0x40;
									clearPartner();
								}
								break finished;
							case 11:
								accelY = 0;
								velY = 0;
								velX = 0;
								velX = facingLeft ? 2304 : -2304;
								if (isAnimDone()) {
									flags |= 0x40;
									if (!handleJumpInput()) {
										handleGroundInput();
									}
								}
								break finished;
							case 12:
							case 13: {
								// Halving velX each tick decays the slide: 4096, 2048, 1024 and so
								// on.
								velX /= 2;
								velY = 0;
								accelY = 0;
								if (target != null && target.kind == 12) {
									clearPartner();
								} else if (target != null) {
									target.facingLeft = facingLeft;
									target.posX = posX;
									target.posY = posY;
								}
								if (!armed && firstSprite == null) {
									launch(0);
								}
								// Tile codes 19 and above act as walls for horizontal movement in
								// this state.
								int wallTile = facingLeft ? moveLeft : leftRowState;
								if (wallTile >= 19) {
									velX = 0;
								}
								if (isAnimDone()) {
									target = null;
									handleJumpInput();
								}
								if (hurtTimer == 2) {
									actorTimeout = 60;
								}
								break finished;
							}
							case 15:
								// climbTimer must exceed 2 before a ledge grab is tried, so a grab
								// cannot fire on the first ticks of the climb.
								climbTimer++;
								if (velX != 0) {
									// Tracks 1 to 3 select the climb variants 164 to 166, which
									// raise the actor by 30, 60 or 90 units once their animation
									// ends.
									int track = facingLeft ? leftPrevTrack : rightPrevTrack;
									int wallTile = facingLeft ? leftRowState : moveLeft;
									if (wallTile >= 19) {
										if (track == 1 && firstSprite == null) {
											velX = 0;
											velY = 0;
											setState(164);
											break finished;
										}
										if (track == 2 && firstSprite == null) {
											velX = 0;
											velY = 0;
											setState(165);
											break finished;
										}
										if (track == 3 && firstSprite == null) {
											velX = 0;
											velY = 0;
											setState(166);
											break finished;
										}
										if (climbTimer > 2 && isAtLedge()) {
											if (tryLedgeGrab()) {
												accelY = 0;
												velY = 0;
												velX = 0;
												break finished;
											}
											setState(38);
											velX = 0;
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
								gameOver = true;
								break toAirborne;
							case 19:
							case 40:
							case 48:
								gameOver = true;
								canDrop = true;
								climbArmed = true;
								fallArmed = true;
								if ((collectedFlags & 2) != 0) {
									grabArmed = true;
								}
								// Any of these pose or tile readings counts as solid ground and
								// ends the fall; a value of 3 passes landOnGround a true flag.
								if ((prevAction != 145 && poseId >= 12 && tileAbove >= 12 && tileAbove != 23) || poseId >= 12 || levelWidth >= 12 || poseId == 7
										|| poseId == 3 || levelWidth == 3) {
									landOnGround(poseId == 3 || levelWidth == 3);
								} else {
									accelY = 2048;
									if (isOverVoid()) {
										applyAlign(34, 32);
										velX = 1;
										updateCollision(true);
										velX = 0;
										velY = 2048;
										accelY = 0;
									} else if (hasWallAhead()) {
										// Wall catch: the actor snaps against the wall. Tiles are
										// 30 units wide, so bounds[0] 95 gives posX 91, and
										// bounds[2] 95 gives posX 119.
										if (gameOver && prevAction != 145 && altH != 0 && !ceilingBlocked && (!facingLeft ? moveLeft == 20 : leftRowState == 20)) {
											altH = 0;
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
											// Against a wall, any horizontal speed drops to ±682
											// (about 2.7 units per tick).
											velX = velX > 0 ? 682 : -682;
										}
									}
									if (action != 40 && isAnimDone()) {
										setState(40);
									}
								}
								if (bounceFlag) {
									setState(35);
								}
								break finished;
							case 20:
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									setState(21);
									velX = facingLeft ? -3413 : 3413;
									velY = -7168;
								}
								break finished;
							case 23:
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									setState(24);
									// A vertical jump (Game.verticalJump) starts with no
									// horizontal speed.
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
								// Outside these poses the actor is not on a slope any more and
								// falls (action 48).
								if (
									poseId != 13 &&
									levelWidth != 13 &&
									poseId != 12 &&
									levelWidth != 12 &&
									poseId != 24 &&
									poseId != 25 &&
									poseId != 26 &&
									poseId != 27 &&
									poseId != 14 &&
									poseId != 15 &&
									poseId != 16 &&
									poseId != 17
								) {
									setState(48);
								}
								if (poseId == 13) {
									if (Game.keyHeld(8256) || Game.keyHeld(8)) {
										facingLeft = false;
										setState(30);
										// facingLeft was just set to false, so this is always
										// +1024.
										velX = facingLeft ? -1024 : 1024;
										velY = 1024;
									} else if (Game.keyPressed(16390)) {
										velY = 0;
										velX = 0;
										setState(24);
									} else {
										resetPhysics();
									}
								} else if (poseId == 12) {
									if (Game.keyHeld(4112) || Game.keyHeld(2)) {
										facingLeft = true;
										setState(30);
										velX = facingLeft ? -1024 : 1024;
										velY = -1024;
									} else if (Game.keyPressed(16396)) {
										velY = 0;
										velX = 0;
										setState(24);
									} else {
										facingLeft = false;
										resetPhysics();
									}
								} else if (Game.keyPressed(16398)) {
									velY = 0;
									velX = 0;
									setState(24);
								}
								break finished;
							case 30:
								if (poseId == 13) {
									velX = facingLeft ? -1024 : 1024;
									velY = 1024;
								} else if (poseId == 12) {
									velX = facingLeft ? -1024 : 1024;
									velY = -1024;
								}
								if ((!facingLeft && !Game.keyHeld(8256) && !Game.keyHeld(8)) || (facingLeft && !Game.keyHeld(4112) && !Game.keyHeld(2))) {
									resetPhysics();
								}
								if ((poseId == 20 && tileAbove != 13 && tileAbove != 12) || (levelWidth == 20 && poseId != 13 && poseId != 12)) {
									if (!Game.keyHeld(4112) && !Game.keyHeld(8256)) {
										setState(0);
									} else {
										applyAlign(15, 16384);
									}
									velY = 0;
								} else if (poseId == 0 && ((!facingLeft && levelWidth != 13) || (facingLeft && levelWidth != 12))) {
									launch(0);
								}
								if (Game.tileAt(bounds[0] / 30, bounds[1] / 30) == 20) {
									velY = 0;
								}
								break finished;
							case 32:
								if (partner == null) {
									launch(0);
								}
								break finished;
							case 33:
								if (Game.keyPressed(33024)) {
									launch(velY);
								}
								break finished;
							case 34:
								if (!isOverVoid()) {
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
								if (!armed && firstSprite == null) {
									canGrab = false;
									launch(0);
									break finished;
								}
								if (action == 35) {
									velX = facingLeft ? -4778 : 4778;
								}
								if (hasWallAhead() && velX != 0) {
									velX = 0;
									applyAlign(action, 4);
								}
								if (action == 37 && velX != 0 && !Game.keyHeld(4112) && !Game.keyHeld(8256)) {
									velX = 0;
									applyAlign(88, 4);
								}
								if (isAnimDone()) {
									velX = 0;
									velY = 0;
									// Returns to crouch (88) if it came from there; otherwise it
									// stands, switching to crouch when frameCount is above 12.
									setState(prevAction == 88 ? 88 : 0);
									if (action == 0) {
										computeFloorOffset();
										if (frameCount > 12) {
											setState(88);
										}
									}
									if (bounceFlag) {
										bounceFlag = false;
									}
								}
								break finished;
							case 36:
							case 84:
							case 85:
								if (partner == null) {
									handleJumpInput();
								}
								canGrab = true;
								break finished;
							case 38:
								canDrop = true;
								accelY = 682;
								if ((facingLeft ? Game.keyHeld(4112) : Game.keyHeld(8256)) && velY < 0) {
									climbArmed = true;
									if (isAnimDone()) {
										boolean ledgeFound = false;
										// Checks the tile row 16 units below the top of the
										// bounds, then the row above it: the loop subtracts step,
										// so tile is lowered by 0 and then by 1.
										int tile = (bounds[1] + 16) / 30;
										int targetTileX;
										int nextTileX;
										if (facingLeft) {
											targetTileX = (bounds[0] - 7) / 30;
											nextTileX = targetTileX + 1;
										} else {
											targetTileX = (bounds[2] + 7) / 30;
											nextTileX = targetTileX - 1;
										}
										for (int step = 0; step < 2; step++) {
											tile -= step;
											// A ledge is a wall tile with empty space above it and
											// both cells on the near side empty.
											if (Game.tileAt(targetTileX, tile) >= 19 && Game.tileAt(targetTileX, tile - 1) <= 0 && Game.tileAt(nextTileX, tile) <= 0
													&& Game.tileAt(nextTileX, tile - 1) <= 0) {
												ledgeFound = true;
												break;
											}
										}
										if (ledgeFound && tryLedgeGrab()) {
											accelY = 0;
											velY = 0;
											velX = 0;
										}
									}
									break finished;
								}
								climbArmed = false;
								velX = 0;
								velY = 2048;
								cooldown = 5;
								applyAlign(39, 36);
								break finished;
							case 39:
								if (!Game.keyHeld(16388) && (!facingLeft || !Game.keyHeld(8264)) && (facingLeft || !Game.keyHeld(4114))) {
									if ((facingLeft ? leftPrevState : rightPrevState) != 20) {
										launch(0);
									}
									if (poseId == 7) {
										posY -= velY >> 8;
										velY = 0;
										applyAlign(0, facingLeft ? 4096 : 2048);
									}
									if (poseId >= 19) {
										handleJumpInput();
										applyAlign(action, facingLeft ? 4096 : 2048);
									}
									if ((cooldown == 0 && action == 39) || isOverVoid()) {
										applyAlign(40, 8);
										break finished;
									}
									cooldown--;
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
								if (action == 49) {
									facingLeft = !facingLeft;
									Game.clearKeys();
									// This plain break leaves the switch and runs the idle input
									// below.
									break;
								}
								if (action == 53) {
									int align = facingLeft ? 2048 : 4096;
									facingLeft = !facingLeft;
									posX = facingLeft ? bounds[0] : bounds[2];
									velX = facingLeft ? -2730 : 2730;
									velY = -682;
									// The same key is tested twice; any hold or press of key 10
									// chooses the jump (24) over the fall (48).
									if (!Game.keyHeld(10) && !Game.keyHeld(10) && !Game.keyPressed(10) && !Game.keyPressed(10)) {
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
								// Health is zeroed once, on the first tick of the death animation.
								if (actionTimer == 1 && dy == 0) {
									coinCounts[1] = 0;
									target = null;
									Game.hudDirty = true;
								}
								// Shifting by 2 quarters velX each tick while the death animation
								// plays.
								velX >>= 2;
								velY = 0;
								accelY = 0;
								if (isAnimDone()) {
									Game.setGameState(12);
									Game.stateTimer = 0;
								}
								return;
							case 56:
							case 57:
							case 58:
							case 59:
								velX = 0;
								velY = 0;
								if (Game.keyHeld(4112) && leftRowState < 12) {
									facingLeft = true;
									if (leftRowState != 9 && leftRowState != 11 && leftRowState != 7 && leftPrevState != 10 && poseId != 10) {
										if (Game.abilityLevel >= 3) {
											leftHop = true;
										}
										break finished;
									}
									setState(244);
									velX = -1365;
									break finished;
								}
								if (Game.keyHeld(2) && leftRowState < 12) {
									facingLeft = true;
									if (Game.abilityLevel >= 3) {
										leftHop = true;
									}
									break finished;
								}
								if (Game.keyHeld(8) && moveLeft < 12) {
									facingLeft = false;
									if (Game.abilityLevel >= 3) {
										rightHop = true;
									}
									break finished;
								}
								if (Game.keyHeld(8256) && moveLeft < 12) {
									facingLeft = false;
									if (moveLeft != 9 && moveLeft != 11 && moveLeft != 7 && rightPrevState != 10 && poseId != 10) {
										if (Game.abilityLevel >= 3) {
											rightHop = true;
										}
										break finished;
									}
									setState(244);
									velX = 1365;
									break finished;
								}
								if (Game.keyHeld(16388)) {
									// frameCount or frameCounter at 11 chooses the high jump
									// (208), 7 chooses action 60, and both at 0 chooses holding in
									// place.
									if (frameCount != 11 && frameCounter != 11) {
										if (frameCounter == 7) {
											applyAlign(60, 513);
											break finished;
										}
										if (frameCounter == 0 && frameCount == 0) {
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
								if (Game.keyHeld(33024)) {
									if (armed) {
										applyAlign(0, 8201);
										Game.clearKeys();
										break finished;
									}
									if (tileAbove != 9) {
										launch(3413);
										posY -= 16;
										break finished;
									}
									if (Game.abilityLevel >= 4) {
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
									if (Game.keyHeld(127999)) {
										setState(72);
									} else {
										setState(65);
									}
								}
								break finished;
							case 65:
								if (Game.keyPressed(4112)) {
									facingLeft = true;
								}
								if (Game.keyPressed(8256)) {
									facingLeft = false;
								}
								if (Game.keyPressed(65568) || Game.keyHeld(65568) || Game.keyPressed(4112) || Game.keyPressed(8256)) {
									setState(63);
								}
								break finished;
							case 66:
								if (prevAction != 69 || Game.keyHeld(16388) || (facingLeft && Game.keyHeld(4114)) || (!facingLeft && Game.keyHeld(8264))) {
									setState(68);
								}
								doorArmed = true;
								break finished;
							case 67:
								// Ends when the cooldown reaches zero or there is no solid tile
								// (code 12 or above) 16 units ahead; the actor is then moved back
								// 15 units and drops.
								if (--cooldown == 0 || Game.tileAt((posX + (facingLeft ? -16 : 16)) / 30, (posY + 16) / 30) < 12) {
									if (!facingLeft) {
										posX -= 15;
									} else {
										posX += 15;
									}
									launch(0);
									clearPartner();
								}
								if (Game.keyHeld(16388) || (
									facingLeft &&
									Game.keyHeld(4114)
								) || (!facingLeft && Game.keyHeld(8264))) {
									clearPartner();
									setState(68);
								}
								break finished;
							case 68:
								if (isAnimDone()) {
									clearPartner();
									posX += facingLeft ? -16 : 16;
									applyAlign(frameCount > 12 ? 88 : 0, 9);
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
								if (Game.keyPressed(4112)) {
									facingLeft = true;
								} else if (Game.keyPressed(8256)) {
									facingLeft = false;
								}
								if (!Game.keyReleased(16388) && !Game.keyReleased(2) && !Game.keyReleased(8)) {
									break finished;
								}
								if (Game.keyReleased(2)) {
									facingLeft = true;
								} else if (Game.keyReleased(8)) {
									facingLeft = false;
								}
								// posY += 0 leaves the position unchanged.
								posX += facingLeft ? -38 : 38;
								posY += 0;
								velX = facingLeft ? -2048 : 2048;
								velY = -3754;
								setState(22);
								Game.clearKeys();
								break finished;
							case 74:
								if (isAnimDone()) {
									applyAlign(48, 32);
								}
								break finished;
							case 75:
							case 76:
							case 77:
								grabArmed = false;
								updateUseAction();
								if (isAnimDone()) {
									if (pendingAction != -1) {
										setState(pendingAction);
										pendingAction = -1;
									} else {
										handleJumpInput();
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
								if (Game.keyReleased(16388) || Game.keyReleased(facingLeft ? 2 : 8)) {
									setState(23);
									Game.clearKeys();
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
								// The inner null check is always false here; in effect, the state
								// holds only while the player's bounds overlap the partner's.
								if (partner != null && (partner == null || overlaps(Game.player.bounds, partner.bounds))) {
									if (action == 95 && partner.kind == 4 && partner.action == 114) {
										velY = 0;
										velX = 0;
										if (Game.keyPressed(2)) {
											facingLeft = true;
										}
										if (Game.keyPressed(8)) {
											facingLeft = false;
										}
										if (Game.keyPressed(16388)) {
											hookFlag = true;
										}
										if (Game.keyPressed(16388) || Game.keyPressed(2) || Game.keyPressed(8)) {
											setState(24);
										}
										if (Game.keyPressed(33024)) {
											launch(3413);
										}
									}
									break finished;
								}
								partner = null;
								launch(0);
								break finished;
							case 96:
								accelY = 0;
								accelX = 0;
								velY = 0;
								velX = 0;
								if (partner == null) {
									launch(0);
								}
								if (isAnimDone()) {
									facingLeft = !facingLeft;
									velX = facingLeft ? -4437 : 4437;
									velY = frameCount == 20 ? 0 : -5802;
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
									posX += facingLeft ? -46 : 46;
									setState(48);
								}
								break finished;
							case 110:
								velY = 0;
								if (Game.keyPressed(65568)) {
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
									posX += facingLeft ? -60 : 60;
									posY += 96;
									setState(48);
								}
								break finished;
							case 118:
								if (isAnimDone()) {
									spawnChild(8, posX, bounds[1] - 20);
								}
								velY = 0;
								velX = 0;
								if (isAnimDone()) {
									flags |= 0x40;
								}
								break finished;
							case 119:
								velY = 0;
								clearPartner();
								if (isAnimDone()) {
									Game.clearKeys();
									setState(0);
								}
								break finished;
							case 120:
								if (isAnimDone()) {
									if (hitTimer != -1) {
										if (Game.triggerEvent(0, 0, hitTimer, -1)) {
											Game.setGameState(21);
										}
										hitTimer = -1;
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
									velY = frameCount == 20 ? 0 : -5802;
									if (velY == 0) {
										launch(0);
									} else {
										applyAlign(41, 36);
									}
								}
								break finished;
							case 125:
								accelY = 2048;
								// falls through
							case 123:
							case 124:
							case 157:
								if (action == 157 && partner == null) {
									if (poseId == 20) {
										accelY = 0;
										velY = 0;
									}
									break finished;
								}
								if (action == 125) {
									updateHook();
									break finished;
								}
								if (isAnimDone()) {
									flags |= 0x40;
									updateHook();
								}
								break finished;
							case 126:
							case 127:
								currentActor = null;
								endCarry();
								break finished;
							case 131:
								if (actionTimer == 1 && dy == 0) {
									if (partner.target != null) {
										partner.clearPartner();
									}
									// Aims to meet the partner's predicted position in 8 ticks:
									// the gap to where the partner will be after 9 ticks of its
									// velocity, divided by 8.
									velX = (partner.fixedX + partner.velX * 9 - fixedX) / 8;
									velY = (partner.fixedY + partner.velY * 9 - fixedY) / 8;
								}
								if (isAnimDone()) {
									currentActor = null;
									setLinked(null);
									setState(132);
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
										// Assumes partner and busy are set up by the state that
										// entered 144.
										partner.busy = busy - 1;
									}
									setState(145);
								}
								break finished;
							case 150:
								busy = 99;
								if (Game.keyHeld(33024)) {
									setState(151);
								}
								break finished;
							case 151:
								if (isAnimDone()) {
									setState(0);
								}
								break finished;
							case 152:
								if (armed) {
									handleJumpInput();
								} else if (cooldown-- > 0 && poseId == 3) {
									if (Game.keyHeld(4112)) {
										facingLeft = true;
										setState(153);
									} else if (Game.keyHeld(8256)) {
										facingLeft = false;
										setState(153);
									} else if (Game.keyPressed(16388) || (facingLeft && Game.keyPressed(2)) || (!facingLeft && Game.keyPressed(8))) {
										setState(20);
									}
								} else {
									launch(0);
									posY += 31;
								}
								break finished;
							case 153:
								velX = facingLeft ? -3413 : 3413;
								if (leftRowState >= 12 && velX < 0) {
									velX = 0;
								}
								if (moveLeft >= 12 && velX > 0) {
									velX = 0;
								}
								if (armed) {
									handleJumpInput();
								} else if (poseId != 3) {
									launch(0);
								} else if (Game.keyPressed(16388) || (facingLeft && Game.keyPressed(2)) || (!facingLeft && Game.keyPressed(8))) {
									setState(20);
								} else {
									if (Game.keyHeld(4112)) {
										facingLeft = true;
										setState(153);
									} else if (Game.keyHeld(8256)) {
										facingLeft = false;
										setState(153);
									}
									if (isAnimDone()) {
										accelY = 0;
										accelX = 0;
										velY = 0;
										velX = 0;
										cooldown = 18;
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
									handleJumpInput();
								}
								break finished;
							case 164:
							case 165:
							case 166:
								if (isAnimDone()) {
									if (firstSprite == null) {
										// Raises the actor by one tile (30 units) per step: action
										// 164 gives 30, 166 gives 90.
										posY -= (action - 164 + 1) * 30;
									} else {
										posY = firstSprite.bounds[1] + 1;
									}
									posX += (
										!facingLeft ? (bounds[2] - bounds[0]) / 2 :
											-(bounds[2] - bounds[0]) / 2
									);
									applyAlign(0, 9);
								}
								break finished;
							case 194:
								clearPartner();
								if (isAnimDone()) {
									velX = 0;
									velY = 0;
									setState(210);
								}
								break finished;
							case 208:
								accelY = 341;
								if (velY >= 0) {
									launch(velY);
								}
								if (isAnimDone()) {
									flags |= 0x40;
								}
								break finished;
							case 209:
								if (
									(facingLeft && Game.tileAt(bounds[0] / 30, (bounds[1] + 16) / 30) != 7) ||
									(
										!facingLeft &&
										Game.tileAt(bounds[2] / 30, (bounds[1] + 16) / 30) != 7
									)
								) {
									velX = 0;
									setState(210);
								} else if (Game.keyPressed(16388)) {
									setState(60);
								} else if (Game.keyPressed(33024)) {
									posY += bounds[3] - bounds[1];
									launch(0);
								} else if (Game.keyHeld(4112)) {
									facingLeft = true;
									velX = -682;
								} else if (Game.keyHeld(8256)) {
									facingLeft = false;
									velX = 682;
								} else if (isAnimDone()) {
									setState(210);
									velX = 0;
								}
								break finished;
							case 210:
								if (isAnimDone()) {
									flags |= 0x40;
									if (Game.keyPressed(16388)) {
										setState(60);
									} else {
										if (Game.keyHeld(33024)) {
											if (poseId == 9) {
												posY += bounds[3] - bounds[1];
												setState(57);
												velY = 1365;
												break finished;
											}
											posY += bounds[3] - bounds[1];
											launch(3413);
											break finished;
										}
										if (Game.keyHeld(4112)) {
											facingLeft = true;
											setState(209);
											velX = -682;
										} else if (Game.keyHeld(8256)) {
											facingLeft = false;
											setState(209);
											velX = 682;
										}
									}
									if ((Game.keyHeld(4112) || Game.keyHeld(8256)) && (
										(facingLeft && leftRowState != 7 && leftRowState != 9 && leftRowState != 11) ||
										(
											!facingLeft &&
											moveLeft != 7 &&
											moveLeft != 9 &&
											moveLeft != 11
										)
									)) {
										velX = 0;
										setState(210);
									}
								}
								break finished;
							case 231: {
								int targetX = targetPoint[0];
								int targetY = targetPoint[1];
								// Speed 3072 (12 units per tick) on each axis; the shorter axis is
								// then scaled by dx:dy, e.g. dx 100, dy 50 gives velY ±1536.
								velX = posX < targetPoint[0] ? 3072 : -3072;
								velY = posY < targetPoint[1] ? 3072 : -3072;
								// scale the shorter axis so the move heads straight at the target
								if (Math.abs(targetPoint[0] - posX) > Math.abs(targetPoint[1] - posY)) {
									// Math.max keeps the divisor at 1 or more when the offset is
									// zero.
									velY = velY * Math.abs(targetPoint[1] - posY) / Math.max(1, Math.abs(targetPoint[0] - posX));
								} else {
									velX = velX * Math.abs(targetPoint[0] - posX) / Math.max(1, Math.abs(targetPoint[1] - posY));
								}
								// Within 8 units on an axis, that axis snaps to the target; with
								// both axes snapped, the move ends in a fall with targetPoint
								// cleared.
								if (Math.abs(posX - targetX) <= 8 && Math.abs(posY - targetY) <= 8) {
									posX = targetX;
									posY = targetY;
									velX = 0;
									velY = 512;
									setState(48);
									targetPoint[0] = 0;
									targetPoint[1] = 0;
									if (lastColliding != null && lastColliding.target != null) {
										lastColliding.clearPartner();
									}
									lastColliding = null;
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
									// Cancels early when the tile ahead in the direction of motion
									// is empty (0) or solid (12 or above).
									if ((velX <= 0 || (moveLeft != 0 && moveLeft < 12)) && (velX >= 0 || (leftRowState != 0 && leftRowState < 12))) {
										break finished;
									}
								}
								setState(58);
								break finished;
							default:
								if (action == 134 && isAnimDone()) {
									facingLeft = !facingLeft;
									posX += facingLeft ? 26 : -26;
								}
								if (isAnimDone()) {
									if (action == 175 && (Game.keyPressed(16388) || Game.keyPressed(8) || Game.keyPressed(2))) {
										setState(25);
									} else if (!handleJumpInput() && action != 175) {
										launch(0);
									}
								}
								break finished;
						}
						// idle input once a turn or strike animation has ended
						if (Game.keyHeld(12378)) {
							velY = 0;
							if ((!facingLeft && Game.keyHeld(4114)) || (facingLeft && Game.keyHeld(8264))) {
								setState(53);
							} else {
								setState(49);
							}
						} else if (Game.keyHeld(33024)) {
							if (armed) {
								applyAlign(0, 8193);
								facingLeft = !facingLeft;
								velY = 0;
								Game.clearKeys();
							} else {
								launch(3413);
							}
						} else if (Game.keyPressed(65568)) {
							setState(80);
							velY = 0;
						} else {
							setState(51);
							velY = 0;
						}
						break finished;
					}
					// airborne states
					canDrop = true;
					climbArmed = true;
					fallArmed = true;
					if (buttonFlags == 2) {
						grabArmed = true;
					}
					accelY = 2048;
					// Launch speeds are set only on the first tick of the state (actionTimer 1, dy
					// 0); action 22 keeps the speed it entered with.
					if (actionTimer == 1 && dy == 0 && action != 22) {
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
						if (Game.stageType == 1 && prevAction == 29) {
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
							if (hookFlag) {
								velX = 0;
								velY = -8874;
								hookFlag = false;
							}
						}
					}
					if (hasWallAhead()) {
						if (gameOver && prevAction != 145 && altH != 0 && !ceilingBlocked && (!facingLeft ? moveLeft == 20 : leftRowState == 20)) {
							altH = 0;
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
					// An upward move lasting 20 or more frames is cut into a fall.
					if (frameCount >= 20 && velY < 0) {
						launch(0);
					}
					if (action == 132) {
						Game.clearKeys();
					}
					if (action == 132) {
						climbArmed = false;
					}
					// A landing is tested only while descending (velY above 0).
					if (velY > 0 && ((poseId >= 12 && tileAbove >= 12 && tileAbove != 23) || poseId >= 12 || levelWidth >= 12)) {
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
				if (Game.tileAt(posX / 30, (posY - (bounds[3] - bounds[1])) / 30) == 20 && Game.tileAt(posX / 30, posY / 30 - 1) != 20) {
					setState(87);
					break finished;
				}
			}
			// grounded states
			if (action == 88) {
				velX = 0;
				velY = 0;
			}
			if (Game.keyHeld(33024) && tryDropDown()) {
				target = null;
			} else if (!handleJumpInput()) {
				target = null;
				canGrab = false;
				launch(0);
			}
		}
		// Hazard tile 2 hurts once every 10 ticks of contact; this tick's remaining checks are
		// skipped after the hit.
		if ((poseId == 2 || frameCount == 2 || tileAbove == 2 || isOnSpecialTile()) && action != 135 && action != 136) {
			cooldown++;
			if (cooldown % 10 == 0) {
				if (Game.stageType == 1) {
					Game.playSound(12);
				} else {
					Game.playSound(14);
				}
				Game.player.onInteract(4, 0, 0, this);
				return;
			}
		}
		// Tile 1 ends the game except in actions 135, 136 and 67.
		if ((poseId == 1 || tileAbove == 1 || frameCount == 1) && action != 135 && action != 136 && action != 67) {
			velY = 0;
			accelY = 0;
			Game.setGameState(12);
			Game.stateTimer = 0;
			return;
		}
		if (frameCount == 6 || poseId == 6 || tileAbove == 6) {
			onInteract(18, 0, 0, this);
		}
		// Bit 8 blocks the grab for one tick, then clears; a zero hurtTimer becomes 1.
		if ((hurtTimer & 8) != 0) {
			grabArmed = false;
			hurtTimer &= ~8;
		} else if (hurtTimer == 0) {
			hurtTimer = 1;
		}
		if ((hurtTimer & 4) != 0) {
			hurtTimer &= ~4;
		} else if (grabArmed) {
			if ((collectedFlags & 2) != 0) {
				if (lastColliding != null && lastColliding.isAnimDone()) {
					lastColliding.clearPartner();
					lastColliding = null;
				}
				if (hurtTimer < 2) {
					tryUseItem(0);
				} else {
					// Doubled centre of the bounds, shifted by 7, gives the centre in 24.8 fixed
					// point: (sum << 7) equals (sum / 2) << 8.
					selectTarget(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);
					if (lastColliding != null) {
						if (lastColliding.target == null) {
							lastColliding.spawnAndLink(13, 14, 7, lastColliding.busy + 1);
							lastColliding.target.facingLeft = false;
						}
						lastColliding.target.posX = (lastColliding.bounds[0] + lastColliding.bounds[2]) / 2;
						lastColliding.target.posY = (lastColliding.bounds[1] + lastColliding.bounds[3]) / 2;
						// A marked target behind the actor, on the side it faces away from, is
						// released.
						if (
							(lastColliding.posX < posX && lastColliding.altH < 0 && facingLeft) ||
							(
								lastColliding.posX > posX &&
								lastColliding.anchorIndex < 0 &&
								!facingLeft
							)
						) {
							lastColliding.clearPartner();
							lastColliding = null;
						}
					}
				}
			}
			if (
				Game.keyPressed(65568) &&
				(partner == null || partner.kind != 8 || partner.action != 3) &&
				Game.stageType != 1
			) {
				if (lastColliding == null && armed) {
					Game.player.tryUseItem(0);
				} else {
					Game.player.tryUseItem(2);
				}
				if (buttonFlags == 0) {
					velX = 0;
					velY = 0;
					accelY = 0;
					setState(action != 88 && action != 35 && action != 94 ? 75 : 94);
				} else if (buttonFlags == 2) {
					if (lastColliding != null) {
						if (lastColliding.isOnScreen()) {
							if (armed) {
								velX = 0;
								velY = 0;
								accelY = 0;
								setState(123);
							} else {
								int offsetX = posX - lastColliding.posX;
								if ((offsetX < 0 && !facingLeft) || (
									offsetX > 0 &&
									facingLeft
								)) {
									setState(125);
								}
							}
						} else {
							lastColliding.clearPartner();
							lastColliding = null;
						}
					}
					contactType = 8;
				}
			}
		}
		if (frameCount == 7 || frameCount == 9) {
			canGrab = false;
		}
		if (canGrab) {
			if (Game.keyPressed(16398)) {
				// A jump needs the cell above the head to have code 12 or lower.
				if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 30, bounds[1] / 30 - 1) <= 12
						&& (Game.keyPressed(16388) || (facingLeft && Game.keyPressed(2)) || (!facingLeft && Game.keyPressed(8)))) {
					velY = 0;
					if (Game.lockTimer > 0 && Game.stageType != 1) {
						setState(4);
					} else if (action != 88 && action != 37 && action != 35) {
						if ((!armed && firstSprite == null) || Game.player.linked == null) {
							if (!armed && firstSprite == null) {
								setState(24);
							} else {
								setState(23);
							}
						} else {
							Game.player.busy = busy - 2;
							setState(140);
						}
					} else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 30, bounds[1] / 30 - 1) <= 12) {
						setState(23);
					}
				}
				Game.clearKeys();
			} else if (((facingLeft && Game.keyRepeated(8256)) || (!facingLeft && Game.keyRepeated(4112))) && Game.lockTimer > 0) {
				setState(27);
				velX = 0;
				velY = 0;
			}
		}
		if (poseId == 7 && (action == 88 || action == 87) && hurtTimer == 2 && Game.keyPressed(33024)) {
			setState(194);
		}
		if (!armed && (frameCount == 7 || frameCount == 11) && hurtTimer == 2
				&& ((action != 210 && prevAction != 210 && action != 58 && prevAction != 58) || action == 208)) {
			if (frameCount == 7) {
				applyAlign(210, 257);
			} else {
				applyAlign(58, 257);
				// Both aligns go to state 58; only the last call's flags hold.
				applyAlign(58, 1024);
			}
			velX = 0;
			velY = 0;
			accelY = 0;
			accelX = 0;
		}
		if (canDrop) {
			if (poseId == 10) {
				applyAlign(58, 137);
				velX = 0;
				velY = 0;
				accelY = 0;
			} else if ((Game.autoSlide && frameCounter == 9) || ((action == 48 || action == 40 || action == 22) && frameCounter == 9)) {
				Game.verticalJump = false;
				applyAlign(58, 40);
				velX = 0;
				velY = 0;
				accelY = 0;
			} else if (climbArmed && (tryLedgeGrab() || tryLedgeDrop())) {
				velX = 0;
				velY = 0;
				accelY = 0;
			}
		}
		// Wall slide starts when the wall tile (20) is beside both the feet and the head, and the
		// far side is not also walled in.
		if ((action == 48 || action == 40) &&
			Game.tileAt((facingLeft ? bounds[0] - 1 : bounds[2] + 1) / 30, posY / 30) == 20 &&
			Game.tileAt((facingLeft ? bounds[0] - 1 : bounds[2] + 1) / 30, bounds[1] / 30) == 20 &&
			(Game.tileAt(bounds[0] / 30 - 1, posY / 30) != 20 || Game.tileAt(bounds[2] / 30 + 1, posY / 30) != 20) &&
			prevAction != 39 &&
			!isOverVoid()
		) {
			velY = 1024;
			cooldown = 15;
			velX = 0;
			accelY = 682;
			applyAlign(39, 1 | (facingLeft ? 2048 : 4096));
		}
		if (doorArmed && Game.keyPressed(33024)) {
			launch(3413);
			if (target != null && target.kind == 12) {
				clearPartner();
			}
		}
		if ((leftHop && Game.keyHeld(2) && leftRowState != 9) || (rightHop && Game.keyHeld(8) && moveLeft != 9)) {
			applyAlign(24, 32);
			posX += facingLeft ? -30 : 30;
			velX = facingLeft ? -2048 : 2048;
			velY = -682;
		}
		if (gameOver && (
			Game.keyHeld(16388) ||
			Game.keyPressed(16388) ||
			(facingLeft && (Game.keyHeld(8264) || Game.keyPressed(8264))) ||
			(!facingLeft && (Game.keyHeld(4114) || Game.keyPressed(4114)))
		)) {
			altH = 1;
			Game.clearKeys();
		}
		if (fallArmed && frameCount == 5) {
			setState(43);
			accelY = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
			// Snaps to 16 units below the top of the tile row holding bounds[1].
			posY = bounds[1] / 30 * 30 + 16;
		}
		if ((poseId == 13 || poseId == 12) && (
			action != 30 &&
			action != 29 &&
			action != 23 &&
			action != 24
		)) {
			if (action == 15 && ((facingLeft && poseId == 12) || (!facingLeft && poseId == 13))) {
				setState(30);
				return;
			}
			resetPhysics();
		}
	}

}
