import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int fixedX;
    public int fixedY;
    public int flags;
    public int prevAction = -1;
    public int queuedAction = -1;
    public int action = -1;
    public int actionTimer;
    public int frameTimer;
    public int frameIndex;
    public int[] bounds;
    public int[] hitBox;
    public int[] attackBounds;
    public int[] spriteParams;
    /** When set, bounds are recomputed after every interaction. */
    public boolean autoUpdateBounds;
    public Sprite sprite;
    public Actor target;
    public Actor parent;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int delay = 0;
    public int delayTimer = 0;
    public boolean active = false;
    public int distance = 10;
    public int moveSpeed = 1;
    public boolean facingLeft;
    public int spawnId;
    public int kind;
    public int auxC;
    public int hurtTimer;
    public int busy;
    public int subType;
    public int energy;
    public int aimX;
    public int aimY;
    public int altY;
    public int range;
    public int altX;
    public int behavior;
    public int extra;
    private int auxA;
    private int auxB;
    public static boolean paused2 = false;
    /** Scratch array used by {@link #overlapsBox} for the tested box. */
    private static int[] boxScratch = new int[4];
    public static int[] coinCounts;
    public static Actor firstSprite;
    /** Actor most recently created by {@link #spawnChild}. */
    public static Actor effectSprite;
    public static Actor currentActor;
    public int extra2;
    static final int[] actionKeys = {75, 76, 77, 65568, 65568};
    public static int frameCount;
    public static int frameCounter;
    public static boolean armed;
    public static boolean hasCheckpoint;
    public static boolean checkpointCount;
    /** Time at which the player entered attack range; 0 when not in range. */
    public static long lastHitMillis = 0L;
    /** Maps actor kind to sprite image index. */
    public static final int[] kindToImage = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 12, 13, -1, 15,
        -1, 18, 19, 20, 21, 22, 23, -1, -1, 25, 27, 0, 9, -1, -1, -1, -1, -1, -1, -1, -1};

    /** Graphics object for drawing actors. */
    public static Graphics canvas;
    /** Ticks to wait before advancing the animation. Set by {@link #setWait}. */
    private int idleTimer = 0;
    public static int cooldown2;
    private static int baseY;
    private static boolean grabArmed;
    public static boolean playerHit = false;
    public static int cursorX;
    public static int cursorY;
    public static Actor focusSprite = null;
    static Actor[] candidates = new Actor[32];

    public static int aimAngle = 90;
    public static int comboCount;
    public static boolean aiEnabled = false;
    static long dirtyFlag = 0L;
    /** Maximum energy by difficulty. */
    public static final int[] energyByLevel = {300, 400, 500};
    public static final int[] maxEnergy;
    /** Damage taken per hit, by difficulty. */
    public static final int[] damage;
    /** Damage taken per hit from player action 77, by difficulty. */
    public static final int[] damage77;
    /** Percent chance of shrugging off a hit at half energy or less. */
    public static final int[] chanceA;
    /** Percent chance of shrugging off a hit above half energy. */
    public static final int[] chanceB;
    public static boolean aiLocked;
    public static boolean hovering;
    private int dropThreshold = 10;
    public static int counter;
    public static boolean debugDraw;
    public static final int[] stateNextMapping;

		/**
		 * Decides whether this actor starts an attack on the other one, and returns true only when
		 * it does. It bails out when a wall is in the way, when the player is in action 150 or 6,
		 * while hovering, when the actor is off screen, or when aiLocked is set and the player is
		 * not behind it.
		 */
		private boolean tryAttack(Actor other) {
			if (hasWallBetween(other) ||
				Game.player.action == 150 || Game.player.action == 6 ||
				hovering || (aiLocked && !isTargetBehind(Game.player) ||
				 !isOnScreen()))
				return false;
			if (blockedBy(other))
				return false;
			int absDx = Math.abs(posX - other.posX);
			int absDy = Math.abs(posY - other.posY);
			int rangeY = bounds[3] - bounds[1];
			// The close band is 180 pixels wide, and its vertical reach is this actor's own bounds
			// height.
			if (absDx < 180 && absDy < rangeY) {
				// The attack fires only once the player has stayed in the close band for more than
				// 3 seconds. lastHitMillis is the start of that wait, and 0 means no wait is
				// running.
				if (System.currentTimeMillis() - lastHitMillis > 3000
						&& lastHitMillis != 0) {
					lastHitMillis = 0;
					if (kind == 9) {
						// Kind 9 will not attack when a solid tile (value 12 or more) sits at
						// either horizontal edge of its bounds on its own tile row and the player
						// is more than half its width below it. In that case it switches to state
						// 2 and reports no attack.
						if ((Game.tileAt(bounds[0] / 30, posY / 30) >= 12
								|| Game.tileAt(bounds[2] / 30, posY / 30) >= 12)
								&& (Game.player.posY - posY > (bounds[2] - bounds[0]) >> 1)) {
							busy = 0;
							setState(2);
							return false;
						}
						setState(6);
					}
					return true;
				}
				// The wait only starts in game mode 1 and when the player is behind this actor.
				// Leaving the close band resets it.
				if (lastHitMillis == 0 && Game.gameMode == 1
						 && isTargetBehind(Game.player)) {
					lastHitMillis = System.currentTimeMillis();
				}
		} else
				lastHitMillis = 0;
		// Past this point an attack needs the player inside the detection range and closer than
		// 240, or else overlapping bounds. An attack already in progress (busy non-zero) blocks a
		// new one.
		if ((!isInRange(other) || absDx >= 240)
				&& !intersects(other.bounds, bounds) || busy != 0)
				return false;
			// The actor turns round so that the player ends up behind it, going by isTargetBehind.
			if (!isTargetBehind(Game.player))
				facingLeft = !facingLeft;
			busy = 1;
			if (kind == 9) {
				if ((Game.tileAt(bounds[0] / 30, posY / 30) >= 12
						|| Game.tileAt(bounds[2] / 30, posY / 30) >= 12)
						&& (Game.player.posY - posY > (bounds[2] - bounds[0]) >> 1)) {
				busy = 0;
				setState(2);
					return false;
				}
				setState(6);
			}
			return true;
		}

		/**
		 * Hurts the player on contact and puts this actor in state 18. A hitBox whose left edge
		 * equals its right edge counts as empty and never touches. This always returns false, so
		 * the caller never treats the contact as having consumed the tick.
		 */
		private boolean checkPlayerContact() {
			if (Game.player.hitBox[0] != Game.player.hitBox[2]
					&& intersects(bounds, Game.player.hitBox) && isPlayerExposed()) {
				Game.player.onInteract(17, 0, 0, this);
				if (action != 18)
					setState(18);
			}
			return false;
		}

		/**
		 * Applies the player's attack to this actor and returns true when a hit landed. In game
		 * mode 1 a touch counts as a catch instead of damage.
		 */
		private boolean checkDamageFromPlayer() {
			if (!isPlayerExposed())
				return false;
			if (Game.gameMode == 1 && Game.player.hitBox[0] != Game.player.hitBox[2]
					&& intersects(bounds, Game.player.hitBox)) {
				handleCaughtPlayer();
			} else if (Game.player.hitBox[0] != Game.player.hitBox[2]
					&& intersects(bounds, Game.player.hitBox)) {
				if (Game.player.action == 77)
					energy -= damage77[Game.difficulty];
				else
					energy -= damage[Game.difficulty];
				if (energy > 0) {
					target = null;
					if (kind == 9) {
						if (energy <= energyByLevel[Game.difficulty] >> 1) {
							active = true;
							// At half energy or less, a random roll below chanceA shrugs off the
							// hit, and the damage is added back. With energy 300 that threshold is
							// 150. Note that it adds back the plain damage value even when the hit
							// was damage77.
							if (Game.randomInt(0, 100) < chanceA[Game.difficulty]) {
								energy += damage[Game.difficulty];
								setState(19);
							} else {
								setState(8);
								Game.playSound(7);
							}
						} else if (Game.randomInt(0, 100) < chanceB[Game.difficulty]) {
							energy += damage[Game.difficulty];
							setState(19);
						} else {
							setState(8);
							Game.playSound(7);
						}
					} else if (kind == 18) {
						if (Game.player.action == 77) {
							// A hit from player action 77 pulls the player to 60 pixels on the
							// side this actor faces, level with it.
							Game.player.posX = posX + (facingLeft ? -60 : 60);
							Game.player.posY = posY;
						}
						Game.playSound(7);
						setState(3);
					}
				} else if (kind == 9) {
					target = null;
					setState(24);
					onKnockedDown();
					Game.player.onInteract(6, 75, Game.player.facingLeft ? posX + 26 : posX - 26, this);
					Game.playSound(5);
				}
				// This stalls the player's animation after a landed hit: 3 ticks after actions 77
				// and 76, 2 ticks otherwise.
				Game.player.clearWait();
				if (Game.player.action == 77)
					Game.player.setWait(3);
				else if (Game.player.action == 76)
					Game.player.setWait(3);
				else
					Game.player.setWait(2);
				return true;
			}
			return false;
		}

		/**
		 * A grab succeeds while key 65568 is held or pressed and the player is within 66 pixels
		 * horizontally and 26 vertically. It also needs this actor to be facing the player or the
		 * player to have it behind. It is skipped during player actions 150 and 6 and while
		 * aiLocked is set.
		 */
		private boolean checkGrabAttack() {
			int dx = Game.player.posX - posX;
			int dy = Game.player.posY - posY;
			int absDx = dx < 0 ? -dx : dx;
			int absDy = dy < 0 ? -dy : dy;
			int nextState = -1;
			if (Game.player.action == 150 || Game.player.action == 6 || aiLocked)
				return false;
			if (!Game.isKeyHeld(65568) && !Game.isKeyPressed(65568) || absDx >= 66
					|| absDy >= 26 || Game.player.action == 118) {
				// Subtype 6 can instead be finished off from player action 118 once that animation
				// ends with the key still held. This sets energy to 0 and moves the actor to state
				// 22.
				if (subType == 6 && Game.player.action == 118 && Game.player.isAnimFinished()
						&& Game.isKeyHeld(65568)) {
					busy = 2;
					energy = 0;
					Game.player.clearPartner();
					nextState = 22;
					Game.player.onInteract(6, 119, posX, this);
				}
			} else {
				if (isFacing(Game.player, this)) {
					target = null;
					nextState = 24;
					Game.player.onInteract(6, 54, dx < 0 ? posX - 26 : posX + 26, this);
				} else if (Game.player.isTargetBehind(this)) {
					target = null;
					nextState = 24;
					Game.player.onInteract(6, 54, dx < 0 ? posX - 26 : posX + 26, this);
				}
				// The player is turned to face this actor after any grab attempt in range, even
				// one that fails.
				Game.player.facingLeft = posX < Game.player.posX;
			}
			if (nextState == -1)
				return false;
			velX = 0;
			// Kind 6 always goes to state 4. Other kinds except 9 get velX zeroed and no state
			// change.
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

		private boolean canSeePlayer() {
			if (isInRange(Game.player) && !hasWallBetween(Game.player))
				return true;
			return false;
		}

		private boolean isInRange(Actor other) {
			int left = 0;
			int right = 0;
			int bottom = 0;
			switch (kind) {
			case 9:
				// Kind 9 only sees actors at most one 30-pixel tile row away. Its box runs from
				// -68 to 240 horizontally and from 0 to 192 vertically, measured from its centre
				// and mirrored when it faces left. Other kinds use an empty box at the centre.
				if (Math.abs(posY - other.posY) / 30 > 1)
					return false;
				right = 240;
				left = -68;
				bottom = 192;
				break;
			default:
				break;
			}
			return overlapsBox(other, 0, left, right, bottom);
		}

		/** Walks the tile line between both centres and reports any solid tile on it. */
		private boolean hasWallBetween(Actor other) {
			// Addition binds tighter than the shift, so this is the midpoint: (bounds[0] +
			// bounds[2]) / 2.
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
			// This is a Bresenham-style walk along the longer axis. The end tile itself is never
			// tested. Actors standing in the same tile always report no wall.
			if (spanX > spanY) {
				int error = spanX >> 1;
				while (tileX != endX) {
					if (Game.tileAt(tileX, tileY) >= 12)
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
					if (Game.tileAt(tileX, tileY) >= 12)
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
				// Mirroring swaps and negates the edges. For example, left -68 and right 240
				// become -240 and 68.
				boxLeft = -right;
				boxRight = -left;
			}
			// boxScratch is shared and static, so this must not be called reentrantly.
			boxScratch[0] = centerX + boxLeft;
			boxScratch[1] = centerY + top;
			boxScratch[2] = centerX + boxRight;
			boxScratch[3] = centerY + bottom;
			return pointInBox(otherX, otherY, boxScratch);
		}

		/**
		 * Clears the static state shared between levels, including the Game player and pending
		 * actor references.
		 */
		public static void resetStatics() {
			firstSprite = null;
			effectSprite = null;
			coinCounts = null;
			currentActor = null;
			focusSprite = null;
			cursorX=0;
			cursorY=0;
			cooldown2 = 0;
			aiLocked = false;
			Game.player = null;
			Game.replacementActor = null;
			Game.pendingActor = null;
			paused2 = false;
			for (int i = 0; i < 32; i++) {
				candidates[i] = null;
			}
			comboCount = 0;
		}

		public Actor(short[] data) {
			spawnId = data[1];
			posX = data[2];
			// Positions keep a fixed-point copy with 8 fractional bits. For example, x = 100 is
			// stored as 25600.
			fixedY = (posY = data[3]) << 8;
			fixedX = posX << 8;
			kind = data[0];
			facingLeft = (data[6] & 1) != 0;
			flags = data[6];
			if (kindToImage[kind] != -1)
				sprite = Game.loadSprite(kindToImage[kind]);

			switch (kind) {
		 	case 0: 
		 	hurtTimer = 101; 
		 	// Kind 0 creates the shared coinCounts, so later uses of coinCounts[1] assume a kind 0
		 	// actor has been built first.
		 	coinCounts = new int [2];
		 	coinCounts[1] = Game.beanCount;
		 	busy = 2; 
		 	energy = 3;
		 	break;
			case 2:
				hurtTimer = 300;
				flags |= 0x80;
				break;
			case 3:
				if (data[5] == 26)
					hurtTimer = 102;
				else
					hurtTimer = 1;
				if (data[5] == 17) {
					aimX = posX - data[7];
					aimY = posX + data[8];
				} else {
					aimX = data[7];
					altY = data[8];
				}
				if (data[5] == 0 || data[5] == 15 || data[5] == 32)
					hurtTimer = 2;
				this.moveSpeed = 2;
				range = data[9];
				auxA = data[10];
				break;
			case 4:
				hurtTimer = 0;
				if (data[5] == 10 || data[5] == 19) 
					hurtTimer = 20;
				aimX = data[4];
				altY = data[5];
				range = data[7];
				altX = data[8];
				aimY = data[9];
				auxB = data[10];
				moveSpeed = 2;
				break;
			case 5:
				hurtTimer = 300;
				altY = data[4];
				range = data[7];
				altX = data[8];
				behavior = data[9];
				aimX = data[10];
				aimY = data[11];
				flags |= 0x80;
				break;
			case 6: 
				Game.replacementActor = this;
				aimX = data[7];
				aimY = data[8];
				range = data[9];
				hurtTimer = 100;
				break;
				case 8:
				hurtTimer = 0;
				range = data[11];
				auxA = data[12];
				auxB = data[13];
				behavior = data[14];
				auxC = data[15];
				break;
			case 9:
				hurtTimer = 100;
				// Kind 9 takes its range from data[2], which is the same value as posX.
				range = data[2];
				behavior = 1;
				extra = data[4];
				if (extra == 1 || extra == 3) 
					behavior = 0;
				aimX = data[7];
				aimY = data[8];
				auxA = data[9]; 
				auxB = data[10];
				altX = data[11];
				extra2 = data[12];
				energy = energyByLevel[Game.difficulty];
				break;
			case 11:
				hurtTimer = 99;
				behavior = 0;
				spriteParams = new int[2];
				if (data[4] == 1) behavior = 1;
				else if (data[4] == 2) behavior = 2;
				else if (data[4] == 3) behavior = 4;
				spriteParams[0] = data[7];
				spriteParams[1] = data[10];
				dropThreshold = data[7];
				break;
			case 12:
				hurtTimer = 302;
				aimX = data[7];
				altY = data[8];
				break;
			case 13:
				hurtTimer = 200;
				break;
			case 14:
				hurtTimer = -1;
				break;
			case 17:
				aimX = data[7];
				aimY = data[8];
				range = data[9];
				// fall through
			case 27: 
				hurtTimer = 1; 
				break;
			case 18:
				hurtTimer = 100;
				energy = maxEnergy[Game.difficulty];
				break;
			case 20: 
				hurtTimer = 301; 
				break;
			case 21: 
				hurtTimer = 102; 
				energy = 600; 
				range = energy;
				altX = 0;
				break;
			case 22: 
				auxC = data[4]; 
				range = data[13]; 
				altX = data[14]; 
				break;
			case 26:
				hurtTimer = 100;
				spriteParams = new int[2];
				spriteParams[0] = data[7];
				spriteParams[1] = data[6];
				if (spriteParams[1] == 1) facingLeft = true; else facingLeft = false;
				if (sprite != null) sprite.setFrame(spriteParams[0]); 
				break;
			default:
				break;
			}
			// Kinds 22 and 23 skip the initial state because data[5] is not used as a state for
			// them.
			if (kind != 22 && kind != 23)
			setState(data[5]);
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
				// Kind 23 records its bounds as a box in Game.boxes. The array must have room at
				// boxCount.
				Game.boxes[Game.boxCount] = new int[5];
				Game.boxes[Game.boxCount][0] = bounds[0];
				Game.boxes[Game.boxCount][1] = bounds[1];
				Game.boxes[Game.boxCount][2] = bounds[2];
				Game.boxes[Game.boxCount][3] = bounds[3];
				Game.boxCount++;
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
			// This loops until armed is set by the collision check. If there is no ground below,
			// it never ends.
			while (true) {
				velY = 1;
				updateCollision(true);
				velY = 0;
				if (armed)
					return;
				posY += 30;
			}
		}

		public final void applyCommand(short[] aload) {
			if (kind == 1 && aload[5] == 3) {
				hurtTimer = 1;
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
		final void handleEvent(int type, int state) {
			switch (type) {
			case 0:
				if (state == 0) break;
				hurtTimer += state;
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
				Game.notifyActor(this);
				break;
			default:
				break;
			}
		}
		/**
		 * A negative idleTimer blocks any new wait.
		 */
		private void setWait(int ticks) {
			if (idleTimer >= 0) idleTimer = ticks;
		}
	private void clearWait() {
				idleTimer = 0;
		}
		public final boolean updateAndDraw() {
			if (kind == 8) {
				updateStateFlags();
				return true;
			}
			// AI is switched off once there has been no input for more than 1 second.
			if (System.currentTimeMillis() - Game.lastInputMillis > 1000)
					aiEnabled = false;
			if (isOnScreen()) {
			Game.cameraX -= 0;
			// The camera is shifted by 64 while drawing and restored afterwards. Both offsets must
			// stay in step.
			Game.cameraY -= 64;
			if (kind == 11) drawChain(canvas);
			else 
			if ((flags & 128) == 0)
				if (kind == 0 && action == 127)
					drawSprite(canvas);
				else {
					if (kind == 0 && action == 231 && focusSprite != null &&
					((facingLeft && this.posX > focusSprite.posX - 30)
						|| (!facingLeft && this.posX < focusSprite.posX + 30)))
					drawTether(canvas);
					draw(Game.cameraX, Game.cameraY);
				}
			if (kind == 0 && (cursorX != 0|| cursorY != 0) && (action == 123 || action == 124
				 || action == 125 || action == 126 || action == 127)) {
				updateBounds();
				// hitBox sums shifted by 7 give the centre in 8-bit fixed point: (a + b) / 2 *
				// 256.
				drawSegments(canvas, Game.sprites[14], 20, hitBox[0] + hitBox[2] << 7,
					 hitBox[1] + hitBox[3] << 7, cursorX, cursorY);
			}  else if (kind == 0 && parent != null && (action == 131 || action == 157)) {
				updateBounds();
				drawSegments(canvas, Game.sprites[14], 20, hitBox[0] + hitBox[2] << 7,
					hitBox[1] + hitBox[3] << 7,
					parent.bounds[0] + parent.bounds[2] << 7,
					parent.bounds[1] + parent.bounds[3] << 7);
			}
			Game.cameraX += 0;
			Game.cameraY += 64;
			}
			if (kind == 0) {
				if (action == 116) {
					// For action 116 this maps the aim angle to a frame index. For example, an
					// angle of 90 gives (90 - 20) / 20 = 3. Animation does not advance while it is
					// held.
					actionTimer = (aimAngle - 30 + 10) / 20;
						return true;
				} 
			}
			if (!Game.paused || sprite == Game.sprites[17]) {
				if (idleTimer > 0) {
					idleTimer--;
					// When the count reaches 0 it drops to -1, which blocks setWait until
					// clearWait resets it.
					if (idleTimer == 0) idleTimer--;
				} else 
					advanceFrame();
			} 
			return true;
		}
		private void onInteract(int code, int data, int data2, Actor instigator) {
			// A hit while the player is in an airborne action becomes code 18.
			if (code == 4 && isAirborneType(Game.player.action)) {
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
					Game.playEffect(0,17); 
					break; 
				}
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
				// 2389 is a fixed-point speed of about 9.3 pixels per tick.
				velX = velX > 0 ? 2389 : -2389;
				break;
			case 6:
				setState(data);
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
					coinCounts[1]++;
				Game.player.energy = 3;
				break;
			case 11:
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
			case 31:
				if (busy > 1) 
					busy |= 8;
				break;
			case 32:
				if (busy > 1)
					busy |= 4;
				else {
					int d;
					if ((d = posX - instigator.posX) > -200 && d < 200)
						busy = 0;
				}
				break;
			case 21:
				// This subtracts one coin for each tile row below baseY past 8. The count is
				// clamped at 0.
				coinCounts[1] -= (posY - baseY) / 30 - 8;
				if (coinCounts[1] < 0)
					coinCounts[1] = 0;
				Game.levelDone = true;
				break;
			case 4:
				if (Game.player.action == 6 || Game.player.action == 7
						|| Game.player.action == 55 || Game.player.action == 135
						|| Game.player.action == 136 || Game.player.action == 134)
					return;
				if (action != 12 && applyDamage(instigator)) {
					Game.player.energy = 3;
					if (Game.player.action == 118)
						playerHit = true;
					if (Game.player.action == 49 || Game.player.action == 50
						|| Game.player.action == 51 || Game.player.action == 52
						|| Game.player.action == 53 || Game.player.action == 79
						|| Game.player.action == 80 || Game.player.action == 80) {
						setState(81);
					} else if (Game.player.action == 42 || Game.player.action == 43
							|| Game.player.action == 44) {
						setState(45);
						facingLeft = instigator.posX < posX;
						velX = facingLeft ? 1024 : -1024;
						if (hasWallAhead())
							velX = 0;
					} else {
						if (action == 67)
							applyAlign(12, 2177);
						else
							setState(12);
						if (Game.player.action == 37
								&& (instigator.kind == 10 || instigator.kind == 27))
							setState(12);
						if (Game.player.action != 88
							&& Game.player.action != 37) {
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
				// Damage is applied a second time here, including when the first attempt above
				// returned false.
				if (applyDamage(instigator) && instigator.kind == 21)
					coinCounts[1]++;
				break;
			default:
				break;
				}
			if (autoUpdateBounds)
				updateBounds();
		}
		private void spawnAndLink(int kind2, int imageIndex, int state, int imageIndex2) {
			if (target != null) 
				target = null;
			spawnChild(kind2, imageIndex, state, imageIndex2);
			// effectSprite is cleared after linking, so spawnChild's static result does not
			// linger.
			target = effectSprite;
			effectSprite = null;
		}
		private void spawnAndPlay(int kind2, int imageIndex, int state, int imageIndex2) {
			spawnChild(kind2, imageIndex, state, imageIndex2);
			Game.addSpawn(effectSprite);
		}
		/**
		 * Creates an actor at this one's position and facing. The new actor is published through
		 * effectSprite, and hurtTimer takes the last argument.
		 */
		public final void spawnChild(int kind2, int imageIndex, int state, int imageIndex2) {
			Actor actor;
			effectSprite = actor = new Actor();
			actor.spawnId = -1;
			actor.distance = 0;
			actor.kind = kind2;
			actor.sprite = Game.loadSprite(imageIndex);
			actor.setState(state);
			actor.hurtTimer = imageIndex2;
			actor.posX = posX;
			actor.posY = posY;
			actor.facingLeft = facingLeft;
			actor.updateBounds();
		}
		public final void clearPartner() {
			if (target != null) {
				target.release();
				target = null;
			}
		}
		
}
