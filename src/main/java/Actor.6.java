public final class Actor {
  public int fixedX;
  public int fixedY;
  public int flags;
  public int prevAction = -1;
  public int pendingAction = -1;
  public int action = -1;
  public int actionTimer;
  public int currentFrame;
  public int prevFrame;
  public int[] bounds;
  public int[] hitBox;
  public int[] attackBounds;
  public int[] params;
  public Sprite sprite;
  public Actor target;
  public Actor partner;
  public int velX;
  public int velY;
  public int accelX;
  public int accelY;
  public int posX, posY;
  public int delay = 0;
  public Actor linked;
  public boolean facingLeft;
  public int animTimer;
  public int kind;
  public int hurtTimer;
  public int busy;
  public int fallTimer;
  public int energy;
  private boolean inited = false;
  public int cooldown;
  private int hitStreak;
  public int aimX;
  public int aimY;
  public int altY;
  public int ownerIndex;
  public int behavior;
  private int anchorIndex;
  private int variant;
  public static boolean paused;
  public static boolean paused2 = false;
  public static int coinCounts[];
  public static Actor firstSprite;
  public static Actor effectSprite;
  public static Actor currentActor;
  public int extra2;

  static final int damageTable[] = {
    3, 5, 8
  };
  static final int actionKeys[] = {
    75, 76, 77, 0x10020, 0x10020
  };

  private static int centerX;
  private static int levelWidth;
  public static int leftRowState;
  public static int moveLeft;
  public static boolean armed;
  public static boolean releaseGrab = false;
  public static boolean aiEnabled = false;
  public static final int[] damage;
  int playerDistance = 0;
  public static boolean aiLocked;
  public static boolean hovering;
  private boolean grabbed = false;
  public static int globalCounter;
  public static boolean globalFlag;
  public static int buttonFlags;

  private void updateState() {
    // velX is cleared every frame, so a state that sets no velocity of its own stands still.
    velX = 0;
    int finished = 0;
    int mayBite = 1;
    int mayGrab = 0;
    int checkAttack = 0;
    int checkContact = 0;

    // playerDistance is refreshed every frame before any state logic reads it.
    playerDistance = Math.abs(posX - Game.player.posX);

    if (!isTargetBehind(Game.player)) {
      checkContact = 1;
      checkAttack = 1;
    }

    // fallTimer is set here each frame. The grab check in states 2 and 3 needs it to be 6, and the
    // busy branch below needs it to be nonzero.
    fallTimer = pickAttackMode();

    // While AI is enabled and the actor is on screen, it is forced into state 24 unless it is
    // already in action 0, 24 or 27.
    if ((aiEnabled) && (action != 24) && (action != 0) && (action != 27)) {
      if (isOnScreen()) {
        setState(24);
        Game.playSound(5);
        if (Game.player.action == 13 || Game.player.action == 0x4b) {
          Game.player.handleJumpInput();
        }
      }
    }

    // Tiles are 30 pixels wide, so posX / 30 and posY / 30 give the tile column and row. When the
    // tile at the actor and the tile below both fall outside the values tested here, the actor
    // turns away from a side tile of 12 or more and, unless it is in action 0, is forced into
    // state 3 walking at 682.
    if ((Game.tileAt(posX / 30, posY / 30) < 12) && (Game.tileAt(posX / 30, posY / 30) != 7) && (Game.tileAt(posX / 30, posY / 30 + 1) != 7) && (Game.tileAt(posX / 30, posY / 30 + 1) != 2)) {
      if (Game.tileAt(bounds[0] / 30, posY / 30) >= 12) {
        facingLeft = true;
      } else if (Game.tileAt(bounds[2] / 30, posY / 30) >= 12) {
        facingLeft = false;
      }

      if (action != 0) {
        setState(3);
        inited = true;
        velX = facingLeft ? -682 : 682;
      }
    }

    // anchorIndex == -1 means no anchor. Otherwise, while the boxes overlap, an actor facing left
    // that sits inside (anchor.posX, anchor.posX+span] is clamped to anchor.posX+span. One facing
    // right that sits inside [anchor.posX-span/2, anchor.posX) is clamped to anchor.posX-span/2.
    if (anchorIndex != -1) {
      int span = Game.actorAt(anchorIndex).bounds[2] - Game.actorAt(anchorIndex).bounds[0];

      if (intersects(bounds, Game.actorAt(anchorIndex).bounds)) {
        if (!(!facingLeft || posX <= Game.actorAt(anchorIndex).posX || posX > Game.actorAt(anchorIndex).posX + span)) {
          posX = Game.actorAt(anchorIndex).posX + span;
        }

        if (!(facingLeft || posX >= Game.actorAt(anchorIndex).posX || posX < Game.actorAt(anchorIndex).posX - span / 2)) {
          posX = Game.actorAt(anchorIndex).posX - span / 2;
        }
      }

      if (intersects(bounds, Game.actorAt(anchorIndex).hitBox) && (action != 0)) {
        // Damage is looked up by Game.difficulty, so that value must be a valid index into damage.
        // Energy at or below zero leads to state 0 and any other hit to state 8.
        energy -= damage[Game.difficulty];
        if (energy <= 0) {
          setState(0);
          if (Game.player.busy <= 0x1) {
            Game.lockTimer = 0;
          }
        } else {
          setState(8);
        }
      }
    }

    // Cases that return here skip everything after the switch: death checks, grab, contact and
    // attack tests, biting, the busy flag and the lock-timer handling. Cases that break run all of
    // it.
    switch (action) {
    case 0:
    case 66:
      if (target != null) {
        target = null;
      }
      velX = 0;
      velY = 0;
      // While this actor is finished, busy stays at 2, and flag 0x80 is raised once the animation
      // ends.
      busy = 2;
      if (isAnimDone()) {
        flags |= 0x80;
      }
      return;

    case 1:
    case 30:
      if (busy == 0) {
        facingLeft = (Game.player.posX - posX) > 0;
      }
      // Both branches pick the same velocity, so actions 1 and 30 move alike.
      velX = action == 30 ? (facingLeft ? 2730 : -2730) : ((facingLeft ? 2730 : -2730));

      if (isAnimDone()) {
        setState(29);
      }
      return;

    case 2:
    case 3:
      busy = 0;

      if (action == 3) {
        inited = true;
        velX = facingLeft ? -682 : 682;
        cooldown = 0x14;
      }

      if (inited) {
        if (isOutOfRange(aimX, aimY)) {
          setState(2);
          if (cooldown > 0) {
            --cooldown;
          } else {
            cooldown = 20;
            setState(3);
            facingLeft = !facingLeft;
          }
        }
      }

      checkContact = 1;

      // The right side parses as (bounds[1] + bounds[3]) >> 1 because + binds tighter than >>, so
      // this tests whether the player's feet are above this actor's vertical midpoint; for bounds
      // 60..120 that midpoint is 90.
      if ((fallTimer == 6) && ((Game.player.action == 26) || (Game.player.action == 24) || (Game.player.action == 48) || (Game.player.action == 22) || (Game.player.action == 40)) && (Game.player.bounds[3] < bounds[1] + bounds[3] >> 1)) {
        if (behavior == 0) {
          Game.player.setState(118);
          velY = 0;
          velX = 0;
          // Both coordinates use the same precedence to centre the player on this actor's box;
          // with bounds[0]=40 and bounds[2]=100 the player's posX becomes 70.
          Game.player.posY = bounds[1] + bounds[3] >> 1;
          Game.player.posX = bounds[0] + bounds[2] >> 1;
          // The fixed coordinates carry 8 fractional bits and must be rewritten together with
          // posX/posY, or the next physics step would move the player back to the old spot; posY
          // 90 gives fixedY 23040.
          Game.player.fixedY = Game.player.posY << 8;
          Game.player.fixedX = Game.player.posX << 8;
          setState(27);
          facingLeft = !Game.player.facingLeft;
        }
        mayBite = 0;
      }

      // State 27 counts as engaged. Otherwise the actor first tries the player, but only when not
      // grabbed, and then the ally, but only while the ally is in action 4.
      if ((action == 27) || (!grabbed && tryAttack(Game.player)) || ((Game.ally != null) && (Game.ally.action == 4) && tryAttack(Game.ally))) {
        busy = 1;
        checkContact = 0;
      }

      if (!isTargetBehind(Game.player) && Math.abs(posX - Game.player.posX) < 66 && Math.abs(posY - Game.player.posY) < 30 && Game.player.facingLeft == facingLeft && Game.mode != 1) {
        spawnSecondary(4, 45);
        break;
      }
      clearPartner();
      break;

    case 4:
    case 25:
      updateCollision(true);
      checkAttack = 1;
      checkContact = 0;
      mayGrab = 1;
      velX = action == 4 ? (facingLeft ? -2730 : 2730) : ((facingLeft ? -682 : 682));

      if (intersects(Game.player.bounds, bounds)) {
        cooldown = 3;
        updateShieldHit(14, 11, 1);
        break;
      }
      updateMotion();
      break;

    case 6:
      if ((Game.tileAt(bounds[0] / 30, posY / 30) < 12 && Game.tileAt(bounds[2] / 30, posY / 30) < 12) || (Game.player.posY - posY < 30)) {
        currentActor = this;
        checkAttack = 1;
        mayGrab = 1;

        if (isAnimDone()) {
          if (delay != 0) {
            setState(4);
          }
          cooldown = 0;
          updateMotion();
        }
        break;
      }
      setState(2);
      break;

    case 8:
      busy = 1;

      if (Game.tileAt(bounds[0] / 30, bounds[3] / 30 - 1) < 12 && Game.tileAt(bounds[2] / 30, bounds[3] / 30 - 1) < 12) {
        velX = facingLeft ? 1024 : -1024;
      }

      if (isAnimDone()) {
        target = null;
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

      if ((intersects(Game.player.bounds, hitBox)) && (Game.player.action == 9) && (Game.player.isTargetBehind(this)) && (Game.keyHeld(49412))) {
        Game.player.onInteract(34, 0, 0, this);
        hitStreak = -1;
        if (action == 12) {
          setState(20);
        } else {
          setState(21);
        }
      }

      if (isAnimDone()) {
        clearPartner();
        setState(26);
        if (extra2 == 2) {
          cooldown = 10;
        } else {
          cooldown = 20;
        }
      }
      break;

    case 11:
    case 14:
      if (Game.tileAt(posX / 30 + 1, posY / 30) != 20) {
        if (action == 11) {
          setState(12);
        } else {
          setState(15);
        }
        return;
      }

      checkAttack = 1;

      // Only one secondary is kept: spawnSecondary is called only while target is null.
      if ((target == null) && (Math.abs(posX - Game.player.posX) < 106) && (actionTimer >= 3) && (Game.player.isTargetBehind(this)) && (Math.abs(posY - Game.player.posY) < 30)) {
        spawnSecondary(45, 57);
      }
      if ((target != null) && (Math.abs(posX - Game.player.posX) < 106) && (Game.player.action != 66) && (Game.player.action != 67) && (Game.player.action != 48)) {
        new StringBuffer().append("Range ver=").append(posY - Game.player.posY).toString();

        // The press only counts while buttonFlags is 0 and armed is set, within 30 pixels
        // vertically, and while the player is not in busy state 2.
        if ((Game.buttonHeld(16388)) && (buttonFlags == 0) && (armed == true) && (Game.player.busy != 2) && (Math.abs(posY - Game.player.posY) < 30) && (Game.player.isTargetBehind(this))) {
          Game.playSound(11);
          Game.player.velX = Game.player.facingLeft ? -3413 : 3413;
          clearPartner();
          spawnSecondary(46, 45);
          Game.player.setState(variant == 0 ? 135 : 136);
          setState(variant == 0 ? 13 : 75);
          return;
        }
      }
      if (isAnimDone()) {
        if (Game.player.isTargetBehind(this)) {
          spawnSecondary(47, 45);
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
      if (actionTimer >= 3) {
        clearPartner();
        Game.player.posX = posX;
        Game.player.posY = posY;
        updateCollision(true);

        // The player is moved together with this actor, and only one of these two 30-pixel shifts
        // can apply in a frame.
        if (leftRowState == 20) {
          posX += 30;
          Game.player.posX = posX;
        } else if (moveLeft == 20) {
          posX -= 30;
          Game.player.posX = posX;
        }

        // Centres the camera on the player inside a 480-wide view and clamps it to [0, levelWidth
        // - 480]; the lower clamp is checked first.
        Game.cameraX = Game.player.posX - 240;

        if (Game.cameraX < 0) {
          Game.cameraX = 0;
        } else if (Game.cameraX > Game.levelWidth - 480) {
          Game.cameraX = Game.levelWidth - 480;
        }
      }
      if (isAnimDone()) {
        Game.playSound(5);

        clearPartner();
        energy = 0;
        setState(22);

        Game.player.onInteract(6, 134, posX, this);

        Game.player.clearPartner();
        spawnEffect();
      }
      break;

    case 18:
      if (isAnimDone()) {
        updateMotion();
      }
      break;

    case 19:
      Game.player.setState(11);

      if (isAnimDone()) {
        setState(26);
        busy = 1;
      }
      break;

    case 20:
    case 21:
      updateCollision(true);
      checkAttack = 1;

      if (extra2 == 2) {
        cooldown = 10;
      } else {
        cooldown = 20;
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
        clearPartner();
        finished = 1;
        setState(0);
        break;
      }
      return;

    // When the animation ends this breaks instead of returning so that finished=1 reaches the
    // shared cleanup below, which clears currentActor and may reset Game.lockTimer.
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
      clearPartner();

      velX = facingLeft ? 682 : -682;
      checkAttack = 1;
      checkContact = 0;
      updateMotion();
      mayGrab = 0;
      break;

    case 27:
      if (releaseGrab) {
        setState(6);
        checkContact = 0;
        releaseGrab = false;
      } else {
        checkContact = 1;
        // A held grab keeps Game.lockTimer at 60 and pins the player to the centre of this actor's
        // box every frame until releaseGrab is set.
        Game.lockTimer = 60;
        Game.player.velX = Game.player.velY = 0;
        Game.player.posY = bounds[1] + bounds[3] >> 1;
        Game.player.posX = bounds[0] + bounds[2] >> 1;
        Game.player.fixedY = Game.player.posY << 8;
        Game.player.fixedX = Game.player.posX << 8;
      }
      if (isAnimDone()) {
        // When the grab animation ends the player is dropped to this actor's bottom edge, and
        // fixedY is kept in step with posY.
        flags |= 0x40;
        Game.player.posY = bounds[3];
        Game.player.fixedY = Game.player.posY << 8;
      }
      break;

    case 29:
      target = null;
      velX = 0;
      accelY = 2048;
      velY = 6826;
      currentActor = null;

      if (Game.player.busy <= 0x1) {
        Game.lockTimer = 0;
      }

      if ((Game.tileAt(posX / 30, posY / 30) >= 18) || (Game.tileAt(posX / 30, posY / 30 + 1) >= 18)) {
        if ((Game.tileAt(posX / 30, posY / 30) < 18) && (Game.tileAt(posX / 30, posY / 30 + 1) >= 18)) {
          posY += 30;
        }
        // Snaps posY to one pixel below the top of its 30-pixel tile row; posY 95 becomes 91. The
        // line above first moves down a row when only the tile below is solid, so the actor lands
        // on that lower row.
        posY = posY / 30 * 30 + 1;
        velY = 0;
        accelX = 0;
        velX = 0;
        accelY = 0;
        setState(0);
        cooldown = 10;
      }

      if ((wallInFront()) || (Game.tileAt(posX / 30, posY / 30) == 2)) {
        velY = 0;
        accelY = 0;
        setState(0);
        cooldown = 10;
      }
      return;

    case 32:
      if ((partner == null) && (anchorIndex != -1))  {
        partner = Game.actorAt(anchorIndex);
      }
      // Actor and partner get the same velocity so they move together. Once the partner is off the
      // ledge it falls at 2560, the link is cleared and this actor turns around into state 3.
      partner.velX = velX = facingLeft ? -1365 : 1365;
      partner.setState(23);

      if (!partner.isOnLedge()) {
        partner.setState(10);
        partner.velY = 2560;
        setLinked((Actor) null);
        facingLeft = !facingLeft;
        setState(3);
      }
      break;

    case 35:
      velX = facingLeft ? 2730 : -2730;
    // Case 35 has no break, so after it sets its velocity it shares case 65's wait for the
    // animation and the move to state 66.
    case 65:
      if (isAnimDone()) {
        Game.lockTimer = 0;
        setState(66);
      }
      return;

    case 37:
      // Places the actor 16 pixels into the tile row that holds the top of its box; bounds[1]=47
      // gives posY 46. alignToGround uses the same rule.
      posY = bounds[1] / 30 * 30 + 16;
      if (Game.tileAt(posX / 30, posY / 30) == 5) {
        velX = facingLeft ? -1024 : 1024;
      } else {
        setState(38);
      }

      if (Math.abs(posX - Game.player.posX) < 106) {
        setState(39);
      }
      return;

    case 38:
      nudgePlayer();

      if ((partner == null) && (anchorIndex != -1) && ((flags & 0x10) != 0)) {
        setLinked(Game.actorAt(anchorIndex));
      }

      alignToGround();

      // This is a post-decrement, so the old value is compared: with cooldown at 0 the test fails
      // and it drops to -1, and the reach check runs on the next frame. Any set cooldown, such as
      // 15 from state 39, therefore waits that many frames plus two.
      if (cooldown-- < 0) {
        if (canReachPlayer()) {
          setState(39);
        }
      }
      return;

    case 39:
      nudgePlayer();
      alignToGround();

      if (isAnimDone()) {
        cooldown = 15;
        setState(38);
      }

      if (intersects(hitBox, Game.player.bounds)) {
        Game.player.onInteract(4, 0, 0, this);
      }
      return;

    case 40:
      alignToGround();

      if (isAnimDone()) {
        if (energy <= 0) {
          setState(29);
          setLinked((Actor) null);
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

      if (actionTimer == 2) {
        Game.playSound(6);
      }

      if ((Game.player.action != 35) && (Game.player.action != 88) && (Game.player.action != 37) && (Game.player.action != 94)) {
        // The grab is armed only in the window of animation frames 5 to 7 and within one tile
        // vertically. It is resolved once actionTimer passes 7.
        if ((actionTimer >= 5) && (actionTimer <= 7) && (Math.abs(Game.player.posY - posY) <= 30)) {
          Game.pendingGrab = true;
        }
      }

      if ((Game.pendingGrab) && (actionTimer > 7)) {
        if (Game.mode == 1) {
          Game.playSound(12);
        } else {
          Game.playSound(13);
        }
        Game.player.onInteract(4, 0, 0, this);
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
      target = null;
    }

    // The finished test stops this from sending an actor that already finished this frame into
    // state 22 again, and action != 22 keeps an actor already in that state from restarting it.
    if (((isTouchingKind(4, 47)) || (Game.tileAt(posX / 30, posY / 30 + 1) == 2)) && (action != 22) && (finished == 0)) {
      energy = 0;
      finished = 1;
      setState(22);
    }

    if (finished != 0) {
      currentActor = null;

      if (Game.player.busy <= 0x1) {
        Game.lockTimer = 0;
      }
      return;
    }

    if ((mayGrab != 0) && (tryGrab())) {
      return;
    }

    // On a contact or attack hit the player's energy is set to 3, and biting and the busy handling
    // are skipped for this frame.
    if (((checkContact != 0) && (touchPlayer())) || ((checkAttack != 0) && (attackPlayer()))) {
      Game.player.energy = 3;
      return;
    }

    if (mayBite != 0) {
      tryBite();
    }

    if (busy == 0) {
      // Clears bit 0x10, which the busy branch below sets. Case 38 reads this bit on other actors
      // to decide whether to link to its anchor.
      flags &= 0xffffffef;

      if ((Game.player.busy > 0x2) && (canReachPlayer())) {
        Game.player.onInteract(32, 0, 0, this);
      }
    } else {
      flags |= 0x10;
      if ((Game.player.busy  <= 0x1) && (Game.player.isTargetBehind(this)) && (fallTimer != 0)) {
        Game.player.onInteract(32, 0, 0, this);
      }
    }

    if (!aiLocked) {
      nudgePlayer();
    }

    // When the path to the player has a gap, the lock timer is capped at 3 and then counted down.
    if (blockedBy(Game.player)) {
      if (Game.player.busy <= 0x1) {
        if (Game.lockTimer > 3) {
          Game.lockTimer = 3;
        } else if (Game.lockTimer > 0) {
          --Game.lockTimer;
        }
      }
    }

    if (Game.mode == 1) {
      if ((busy != 0) && (busy != 2) && (Math.abs(posX - Game.player.posX) <= 53)) {
        Game.playEffect(12);
      }
    }
  }

  private boolean isTouchingKind(int kindValue, int actionValue) {
    for (int idx = 0; idx < Game.actorCount; ++idx) {
      if (Game.actors[idx] == null) {
        continue;
      }

      // Actors with no hitBox, or a call while this actor has no bounds, are skipped rather than
      // tested.
      if ((Game.actors[idx].kind == kindValue) && (Game.actors[idx].action == actionValue) && (Game.actors[idx].hitBox != null) && (bounds != null) && (intersects(bounds, Game.actors[idx].hitBox))) {
        return true;
      }
    }
    return false;
  }

  private void alignToGround() {
    // When attached to a partner of kind 17, the actor takes the partner's position exactly and
    // skips the tile snap.
    if ((partner != null) && (partner.kind == 17)) {
      posX = partner.posX;
      posY = partner.posY;
      return;
    }
    posY = bounds[1] / 30 * 30 + 16;
  }

  private void spawnAndLink(int id, int px, int py) {
    if (target == null) {
      spawnTarget(12, 13, id, 302);
      target.posX = px;
      target.posY = py;
      target.facingLeft = false;
    }
  }

  private boolean blockedBy(Actor other) {
    int horz = (posX - other.posX) / 30;

    if (!isOnScreen()) {
      return false;
    }
    // horz is a whole-tile distance rounded toward zero, so actors less than two tiles apart are
    // never counted as blocked. Otherwise each tile column strictly between them is checked in the
    // row just below the other actor's feet.
    if (Math.abs(horz) <= 1) {
      return false;
    }

    if (horz > 0) {
      for (int i = 1; i < horz; ++i) {
        // A tile below 12 that is not 7 in that row counts as a gap and blocks the path.
        if ((Game.tileAt(other.posX / 30 + i, (other.bounds[3] + 1) / 30) < 12) && (Game.tileAt(other.posX / 30 + i, (other.bounds[3] + 1) / 30) != 7)) {
          return true;
        }
      }
    } else {
      for (int i = 1; i < Math.abs(horz); ++i) {
        if ((Game.tileAt(other.posX / 30 - i, (other.bounds[3] + 1) / 30) < 12) && (Game.tileAt(other.posX / 30 - i, (other.bounds[3] + 1) / 30) != 7)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isOnLedge() {
    updateBounds();
    // The actor counts as on a ledge if either bottom corner rests on a tile of 12 or more in the
    // row just below its feet.
    int leftTile = Game.tileAt(bounds[0] / 30, (bounds[3] + 1) / 30);
    int rightTile = Game.tileAt(bounds[2] / 30, (bounds[3] + 1) / 30);

    if ((leftTile < 12) && (rightTile < 12)) {
      return false;
    } else {
      return true;
    }
  }

  private void updateDrop() {
    if (sprite != null) {
      sprite.setFrame(params[0]);
    }

    switch (action) {
      case 0xea:
        if (intersects(Game.player.bounds, hitBox)) {
          Game.player.onInteract(24, 237, 0, this);
        }

        if (isAnimDone()) {
          setState(236);
          flags &= ~0x40;

          Game.player.setState(24);
          if (facingLeft) {
            Game.player.facingLeft = true;
          } else {
            Game.player.facingLeft = false;
          }

          Game.player.velX = Game.player.facingLeft ? -3413 : 3413;
          Game.player.velY = -7168;
        }
        break;

      case 0xeb:
        if (intersects(Game.player.bounds, hitBox)) {
          if (facingLeft) {
            Game.player.facingLeft = true;
          } else {
            Game.player.facingLeft = false;
          }

          Game.player.onInteract(24, 237, 0, this);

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

  private void updateAttack() {
    switch (action) {
      case 2:
        // Compares the whole flags value to 128 and not just one bit, so any other bit being set
        // lets the pickup fire.
        if ((intersects(Game.player.bounds, updateBounds())) && (flags != 128)) {
          if (ownerIndex >= 0) {
            Game.actorAt(ownerIndex).flags = 0;
          }
          Game.clearBlock();
          setState(3);
        }
        break;

      case 3:
        if (isAnimDone()) {
          Game.dropActor(this);
        }
        break;

      case 4:
        if (intersects(Game.player.bounds, bounds)) {
          Game.player.tryUseItem(2);
          if (Game.player.facingLeft) {
            Game.player.onInteract(11, -aimX, altY, this);
          } else {
            Game.player.onInteract(11, aimX, altY, this);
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

        if (Game.player.action != 112 && Game.player.action != 113 && (intersects(Game.player.bounds, bounds))) {
          Game.player.posX = posX;
          Game.player.posY = posY;
          Game.player.velY = 0;
          Game.player.velX = 0;
          Game.player.setState(112);
        }
        break;

      case 33:
        if (ownerIndex != -1) {
          Actor other;
          if (((other = Game.actorAt(ownerIndex)) != null) && (other.kind == 3) && (other.action == 35)) {
            other.setState(8);
          }
          ownerIndex = -1;
        }

        // Caps the falling speed so that a long drop does not gain speed without limit.
        if (velY > 5120) {
          velY = 5120;
        }

        int tile;
        // Landing happens on any tile value of 20 or more, or on tile 2. posY is then snapped to
        // the top of that tile row, so 95 becomes 90.
        if (((tile = Game.tileAt(posX / 30, posY / 30)) >= 20) || (tile == 2)) {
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
        hurtTimer = 101;
        if (!isOnLedge()) {
          setState(38);
        }
        break;

      case 38:
        hurtTimer = 101;
        if (isOnLedge()) {
          setState(37);
          updateBounds();
          setWait(bounds, false);

          // Sits the actor one pixel below the top of the row that holds its bottom edge, with
          // vertical motion stopped, after the bounds are refreshed.
          posY = bounds[3] / 30 * 30 + 1;
          velY = 0;
          accelY = 0;
          return;
        }
        accelY = 512;
        break;

      case 43:
        if ((intersects(Game.player.bounds, updateBounds())) && (flags != 128)) {
          if (ownerIndex >= 0) {
            Game.actorAt(ownerIndex).flags = 0;
          }
          Game.spawnRemnant();
          Game.playSound(15);
          setState(44);
        }
        break;

      case 44:
      case 45:
      case 46:
      case 47:
        if (isAnimDone()) {
          Game.dropActor(this);
        }
        break;

      default:
        break;
    }
  }

  private void updateTargeting() {
    switch (action) {
      case 0:
      case 7:
        if ((Game.buttonHeld(33024)) && (intersects(Game.player.bounds, bounds)) && (Game.player.action == 73)) {
          Game.player.updateCollision(true);
          Game.player.launch(0);
          Game.player.posY += 66;
        } else {
          // Action 22 only attaches once its actionTimer is past 1.
          if ((isAirborneType(Game.player.action)) && (intersects(Game.player.bounds, bounds)) && ((Game.player.action != 22) || (Game.player.actionTimer > 1))) {
            Game.player.posX = hitBox[0];
            Game.player.posY = hitBox[1];
            Game.player.velY = 0;
            Game.player.velX = 0;
            Game.player.setState(62);
          }
        }
        break;

      case 1:
      case 8:
        // Once cooldown is nonzero it rises by one each frame, so the sound and the move to state
        // 2 or 9 come on the frame after it passes 3.
        if (cooldown > 3) {
          Game.playSound(16);
          if (action == 1) {
            setState(2);
          } else {
            setState(9);
          }
        }
        if (cooldown > 0) {
          ++cooldown;
        }

        if (((isAirborneType(Game.player.action)) || (Game.player.action == 86)) && (intersects(Game.player.bounds, bounds)) && (Game.player.action != 23) && (Game.player.action != 24)) {
          Game.player.posX = hitBox[0];
          Game.player.posY = hitBox[1];
          Game.player.velY = 0;
          Game.player.velX = 0;
          Game.player.setState(86);

          // Only starts the counter; after that the increment above keeps it going until the
          // release in state 2 or 9 sets it back to 0.
          if (cooldown == 0) {
            ++cooldown;
          }
        }
        break;

      case 2:
      case 9:
        if ((intersects(Game.player.bounds, bounds)) && (actionTimer >= 2)) {
          if (Game.player.action == 86) {
            Game.player.launch(0);
            cooldown = 0;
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
        if (intersects(bounds, Game.player.bounds)) {
          Game.player.linked = this;
        }

        // While the player stays in one of these actions and is linked here, the link holds and
        // the player's hurtTimer follows this actor's hurtTimer less two. Leaving the box, or
        // leaving those actions while locked, clears the link and sets hurtTimer back to 100.
        if (((Game.player.action == 37) || (Game.player.action == 88) || (Game.player.action == 94)) && (Game.player.linked == this)) {
          aiLocked = true;
          Game.player.hurtTimer = hurtTimer - 2;

          if (!intersects(bounds, Game.player.bounds)) {
            aiLocked = false;
            Game.player.linked = null;
            Game.player.hurtTimer = 100;
          }
        } else if ((Game.player.linked == this) && (aiLocked)) {
          aiLocked = false;
          Game.player.linked = null;
          Game.player.hurtTimer = 100;
        } else if ((Game.player.linked == this) && (!intersects(bounds, Game.player.bounds))) {
          Game.player.linked = null;
          Game.player.hurtTimer = 100;
        }

        // hovering is only ever set true here, never cleared.
        if ((centerX > bounds[0]) && (centerX < bounds[2]) && (aiLocked)) {
          hovering = true;
        }
        break;

      default:
        break;
    }
  }

  private void spawnEffect() {
    // count is 2 or 3 depending on frame parity, so the effect id is 45 or 46 and that many
    // remnants are spawned.
    int count = Game.frameCounter % 2 + 2;

    spawnAndPlay(3, 3, 45 + count - 2, 200);
    effectSprite.posX = Game.player.posX;
    effectSprite.posY = Game.player.posY;

    for (int n = 0; n < count; ++n) {
      Game.spawnRemnant();
    }

    Game.playSound(15);
    // coinCounts[1] stops at 12 and only rises on frames where Game.timers[6] is a multiple of 10.
    if (coinCounts[1] < 12) {
      if ((Game.timers[6] % 10) == 0) {
        ++coinCounts[1];
      }
    }
  }
}
