public final class Actor
{

    // Per-frame AI for a melee enemy: follows the player, reappears beside them and trades hits.
    private void think()
    {
        if(isOnScreen())
        {
            // Bit 0x10 is set while on screen; updateMotion clears it with the mask -17 when it
            // gives up chasing.
            flags |= 0x10;
        }
        boolean flag = true;
        updateBounds();
        currentActor = this;
        actorTimeout = 60;
        // Horizontal distance to the player in whole 30-unit tiles; 0 means within one tile, so
        // state 1 stops walking and switches to state 3.
        fallTimer = Math.abs(Game.player.posX - posX) / 30;
        Game.aiTimer = 60;
        switch(action)
        {
        case 0: // '\0'
            setState(1);
            break;

        case 1: // '\001'
        {
            flag = true;
            if(!isTargetBehind(Game.player))
                facingLeft = !facingLeft;
            if(fallTimer < 1)
            {
                velX = 0;
                setState(3);
            } else
            {
                velX = facingLeft ? -1536 : 1536;
            }
            int l = posX / 30;
            int k1 = posY / 30 - 1;
            int l1;
            // A type 20 tile in the next column one row above the feet stops the walk just as
            // reaching the player does.
            if((l1 = Game.tileAt(facingLeft ? l - 1 : l + 1, k1)) == 20)
            {
                velX = 0;
                setState(3);
            }
            break;
        }

        case 2: // '\002'
            flag = false;
            if(isAnimDone())
                setState(11);
            break;

        case 3: // '\003'
        case 16: // '\020'
            flag = true;
            if(isAnimDone())
            {
                // From state 16 a coin-flip teleports again; from state 3 this branch never fires.
                if(Game.randomInt(0, 10) % 2 == 0 && action == 16)
                {
                    setState(11);
                    break;
                }
                if(Math.abs(Game.player.posX - posX) / 30 > 1)
                {
                    setState(1);
                    break;
                }
                velX = 0;
                if(!isTargetBehind(Game.player))
                    facingLeft = !facingLeft;
                setState(3);
            }
            break;

        case 11: // '\013'
            flag = false;
            if(isAnimDone())
            {
                int l1;
                int i2;
                // Reappear 80 units behind the player's facing; if that tile at two rows above the
                // feet is type 20 or 18, use 100 units on the other side instead.
                if((i2 = Game.tileAt((l1 = Game.player.facingLeft ? Game.player.posX + 80 : Game.player.posX - 80) / 30, posY / 30 - 2)) == 20 || i2 == 18)
                    l1 = Game.player.facingLeft ? Game.player.posX - 100 : Game.player.posX + 100;
                posX = l1;
                setState(12);
            }
            break;

        case 12: // '\f'
            facingLeft = Game.player.posX - posX < 0;
            flag = false;
            if(isAnimDone())
            {
                velX = facingLeft ? 1024 : -1024;
                int i1 = posX / 30;
                int i = posY / 30;
                int j2;
                // Two tiles ahead at head height: a clear tile lets the dash in state 14 run, a
                // type 20 or 18 tile stops it and strikes at once with state 16.
                if((j2 = Game.tileAt(facingLeft ? i1 - 2 : i1 + 2, i - 2)) != 20 && j2 != 18)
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
                // After a dash, return to state 3 only when the dash came from state 3; otherwise
                // finish with the state 16 strike.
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
                // Bit 0x40 is set once the defeat animation ends, together with phase 15 and
                // clearing the current actor.
                flags |= 0x40;
                Game.setPhase(15);
                currentActor = null;
            }
            break;
        }
        if(flag)
        {
            int i2 = Game.player.posX - posX;
            // The player is hit either by the hit box overlap or, during state 16, by a reach
            // check on animation frames 4 to 8 when the player is on the faced side and not in
            // action 35, 88 or 37.
            if(intersects(hitBox, Game.player.bounds) || action == 16 && Game.player.action != 35 && Game.player.action != 88 && Game.player.action != 37 && (actionTimer >= 4 && actionTimer <= 8 && facingLeft == i2 <= 0))
            {
                // A player in action 9 catching this actor in state 3 is the only case where the
                // player lands the hit instead; this actor drops into state 14.
                if(Game.player.action == 9 && action == 3)
                {
                    Game.player.onInteract(34, 0, 0, this);
                    setState(14);
                } else
                {
                    if(action == 16)
                        Game.playSound(13);
                    else
                        Game.playSound(14);
                    Game.player.onInteract(4, 0, 0, this);
                }
            } else
            if(intersects(Game.player.hitBox, bounds))
            {
                // Damage per hit comes from the table indexed by the game's damage level; energy
                // at or below zero ends in state 15 and event 0.
                energy -= damage[Game.damageLevel];
                if(energy <= 0)
                {
                    Game.triggerEvent(0);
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
        updateState();
    }

    // Dispatches collision and interaction behavior based on this actor's trigger kind.
    private void resolveTriggers()
    {
        // Each edge slot is released only by the actor whose matching bounds edge set it, so
        // another trigger's slot is left alone.
        if(triggerKind == 10 && bounds[0] == Game.slotA)
            Game.slotA = 0;
        if(triggerKind == 11 && bounds[2] == Game.slotC)
            Game.slotC = 0;
        if(triggerKind == 12 && bounds[1] == Game.slotB)
            Game.slotB = 0;
        if(triggerKind == 13 && bounds[3] == Game.slotD)
            Game.slotD = 0;
        // Triggers outside the probe box do nothing, though slots they held were already released
        // above.
        if(!intersects(bounds, Game.probeBox))
            return;
        Actor lg = Game.player;
        if(triggerKind == 1 && !intersects(lg.bounds, hitBox))
            return;
        switch(triggerKind)
        {
        case 0: // '\0'
        case 2: // '\002'
            if(intersects(lg.bounds, bounds) && lg.action != 82)
                Game.claim(this);
            else
            if(Game.partner != null && !intersects(lg.bounds, Game.partner.bounds))
                Game.disengage();
            if(intersects(lg.bounds, bounds) && Game.partner != null && Game.findActor(Game.partner.altH) != null && isHarmless(Game.findActor(Game.partner.altH)))
            {
                Game.disengage();
                Game.engage(this);
                return;
            }
            break;

        case 1: // '\001'
            if(Game.partner == null && intersects(lg.bounds, hitBox))
                Game.claim(this);
            if(Game.partner != null && isHarmless(Game.findActor(Game.partner.altH)))
            {
                Game.disengage();
                Game.engage(this);
                return;
            }
            break;

        case 3: // '\003'
            if(intersects(lg.bounds, bounds))
            {
                // Offsets are only updated for a nonzero hit box corner, so a zero offset keeps
                // the previous value.
                if(hitBox[2] - posX != 0)
                    Game.offsetX = Game.anchor.posX - (hitBox[2] - posX);
                if(hitBox[3] - posY != 0)
                    Game.offsetY = Game.anchor.posY - (hitBox[3] - posY);
                Game.engage(this);
                return;
            }
            break;

        case 10: // '\n'
            if(intersects(bounds, Game.probeBox) && intersects(hitBox, lg.bounds))
            {
                Game.slotA = bounds[0];
                // Blocking at the left edge pins the player 30 units right of the slot while they
                // push into it: facing left, or facing right in action 13.
                if(blockMode == 1 && Game.player.posX <= Game.slotA + 30 && (Game.player.facingLeft && Game.player.action != 13 || !Game.player.facingLeft && Game.player.action == 13))
                {
                    Game.player.velX = 0;
                    Game.player.posX = Game.slotA + 30;
                    return;
                }
            }
            break;

        case 11: // '\013'
            if(intersects(bounds, Game.probeBox) && intersects(hitBox, lg.bounds))
            {
                Game.slotC = bounds[2];
                // The right edge blocks only a player facing right, pinning them 30 units left of
                // the slot.
                if(blockMode == 1 && Game.player.posX >= Game.slotC - 30 && !Game.player.facingLeft)
                {
                    Game.player.velX = 0;
                    Game.player.posX = Game.slotC - 30;
                    return;
                }
            }
            break;

        case 12: // '\f'
            if(intersects(bounds, Game.probeBox) && intersects(hitBox, lg.bounds))
                Game.slotB = bounds[1];
            break;

        case 13: // '\r'
            if(intersects(bounds, Game.probeBox) && intersects(hitBox, lg.bounds))
                Game.slotD = bounds[3];
            break;
        }
    }

    // True for a missing actor or one of the two kind/action pairs that count as harmless.
    private static boolean isHarmless(Actor lg)
    {
        if(lg == null)
            return true;
        if(lg.kind == 6 && lg.action == 4)
            return true;
        return lg.kind == 9 && lg.action == 0;
    }

    // True when a solid tile blocks any of the three rows above the feet, one column ahead.
    private boolean wallAhead()
    {
        int i = posX / 30;
        // Facing left looks one column left, otherwise one column right; tile types 12 and up
        // count as solid.
        i += facingLeft ? -1 : 1;
        for(int j = 1; j <= 3; j++)
            if(Game.tileAt(i, posY / 30 - j) >= 12)
                return true;

        return false;
    }

    // True when a solid tile blocks any of the three rows above the feet, one column behind.
    private boolean wallBehind()
    {
        int i = posX / 30;
        // Opposite column to wallAhead, with the same three rows and threshold.
        i += facingLeft ? 1 : -1;
        for(int j = 1; j <= 3; j++)
            if(Game.tileAt(i, posY / 30 - j) >= 12)
                return true;

        return false;
    }

    // True when the actor stands on a tile of type 2.
    private boolean onSpecialTile()
    {
        return Game.tileAt(posX / 30, posY / 30) == 2;
    }

    // True when the tile one column ahead at foot level is solid.
    private boolean wallInFront()
    {
        int i;
        return Game.tileAt(i = posX / 30 + (facingLeft ? -1 : 1), posY / 30) >= 12;
    }

    // Handles the player touching a pickup or interactive object, by this actor's action.
    private void applyInteraction()
    {
        switch(action)
        {
        case 1: // '\001'
            if(intersects(Game.player.bounds, bounds))
            {
                Game.activateItem(Game.itemIdFor(behavior));
                Game.engage(this);
                return;
            }
            break;

        case 4: // '\004'
            if(intersects(Game.player.bounds, bounds))
            {
                if(behavior == -1)
                {
                    // Behavior -1 with the player not in action 55 and a nonzero second coin count
                    // jumps to phase 15; otherwise nothing happens.
                    if(Game.player.action != 55 && coinCounts[1] > 0)
                    {
                        Game.setPhase(15);
                        return;
                    }
                    break;
                }
                if(!Game.aimFlag)
                    Game.updateHold(Game.itemIdFor(behavior));
                else
                {
                    Game.updateHold(Game.itemIdFor(behavior));
                    Game.dropFlag = true;
                    Game.aimFlag = false;
                }
                Game.engage(this);
                return;
            }
            break;

        case 6: // '\006'
            if(intersects(Game.player.bounds, bounds) && Game.player.action != 118 && Game.player.action != 135 && Game.player.action != 136 && Game.player.action != 134 && armed)
            {
                // Zero means no timer is running, so the timestamp is taken only on first contact.
                if(dirtyFlag == 0L)
                    dirtyFlag = System.currentTimeMillis();
                if(Game.inputHeld(1))
                {
                    if(Game.player.action != 118 && Game.player.action != 135 && Game.player.action != 136 && Game.player.action != 134 && armed)
                        Game.player.setState(9);
                    dialogOpen = false;
                    if(behavior != -1)
                    {
                        hasDialog = true;
                        Game.updateHold(Game.itemIdFor(behavior));
                    }
                    Game.engage(this);
                } else
                {
                    dialogOpen = true;
                    hasDialog = false;
                }
                // The first contact time is kept in dirtyFlag; after 7000 ms of continuous contact
                // the object engages without input and the timer resets to 0.
                if(System.currentTimeMillis() - dirtyFlag > 7000L)
                {
                    hasDialog = true;
                    dirtyFlag = 0L;
                    dialogOpen = false;
                    Game.engage(this);
                    return;
                }
                break;
            }
            dialogOpen = false;
            break;

        case 8: // '\b'
            if(intersects(Game.player.bounds, bounds) && (armed || firstSprite != null || Game.player.action == 34 || Game.player.action == 62))
            {
                Game.player.facingLeft = facingLeft;
                // Bit 0 of the player's flags mirrors facing left; -2 clears only that bit.
                if(facingLeft)
                    Game.player.flags |= 1;
                else
                    Game.player.flags &= -2;
                Game.updateHold(Game.itemIdFor(behavior));
                Game.engage(this);
                return;
            }
            break;

        case 10: // '\n'
            Game.setPhase(12);
            return;

        case 13: // '\r'
            if(intersects(Game.player.bounds, bounds) && armed)
            {
                chargeHeld = true;
                // The input mask 65568 covers two input bits, either of which releases the charge.
                if(Game.inputHeld(65568))
                {
                    Game.playSound(10);
                    chargeHeld = false;
                    shieldUp = true;
                    Game.player.setState(0);
                    Game.activateItem(Game.itemIdFor(behavior));
                    activateById(behavior);
                    Game.engage(this);
                    return;
                }
            }
            break;
        }
    }

    // Finds the table entry for the given id and spawns it if it has not been spawned yet.
    private static void activateById(int id)
    {
        int i = -1;
        // The spawn table holds triples of id, x, y; the entry index is the triple position
        // divided by 3, e.g. offset 6 gives entry 2.
        for(int j = 0; j < Tables.spawnTable.length; j += 3)
        {
            if(Tables.spawnTable[j] != id)
                continue;
            i = j / 3;
            Game.triggerEvent(5);
            break;
        }

        // An entry spawns only when its drop threshold is 0; an unknown id spawns nothing.
        if(i != -1 && Game.dropThresholds[i] == 0)
        {
            Game.spawnAt(i, Tables.spawnTable[i * 3 + 1], Tables.spawnTable[i * 3 + 2]);
            return;
        }
        if(i == -1)
            return;
    }

    private void activateIfReady()
    {
        if(isAnimDone())
            Game.engage(this);
    }

    private void tickKind()
    {
        updateBounds();
        switch(kind)
        {
        case 9: // '\t'
            tickSpecial();
            break;

        default:
            break;
        }
    }

    // Returns true when the target lies on the side this actor is facing.
    private boolean isTargetBehind(Actor lg)
    {
        // True when the target's side matches the facing, e.g. target left and facing left;
        // callers turn around when this is false.
        if(lg.posX < posX == facingLeft)
            return true;
        return false;
    }

    // True when the two actors face different ways and the first one faces the second.
    private static boolean facingOpposite(Actor lg, Actor lg1)
    {
        // Returns false when both face the same way even if one is in front of the other.
        if(lg.facingLeft != lg1.facingLeft)
            return lg.posX > lg1.posX == lg.facingLeft;
        return false;
    }

    // Turns to face the player.
    private void updateAiming()
    {
        facingLeft = Game.player.posX < posX;
    }

    // Hits the player while in an attack state and the attack box overlaps them.
    private void tryAttack()
    {
        if(action != 12 && action != 15)
            return;
        // No attack while idleTimer runs or while the hit box has zero width, left equal to right.
        if(idleTimer == 0 && hitBox[0] != hitBox[2])
        {
            if(intersects(Game.player.bounds, hitBox))
            {
                if(action == 9 && idleTimer == 0)
                    setWait(3);
                // Actions 48 and 24 get interaction 20 in place of the normal hit, and action 118
                // reflects damage back onto this actor.
                if(Game.player.action == 48 || Game.player.action == 24)
                {
                    Game.player.onInteract(20, hitStreak, 0, this);
                    return;
                }
                if(Game.player.action == 118)
                {
                    applyDamage(this);
                    return;
                }
                if(Game.actionMode == 1)
                    Game.playSound(12);
                else
                    Game.playSound(14);
                Game.player.onInteract(4, hitStreak, 0, this);
            }
        }
    }

    // Moves toward the player or a set destination and picks the next state from the range mode.
    private void updateMotion()
    {
        busy = 1;
        flags |= 0x10;
        Game.aiTimer = 60;
        updateAiming();
        int distX, distY;
        // A nonzero tick is a destination x with idleTicks as its y; within 15 units of it both
        // clear and the actor goes to state 2.
        if(tick != 0)
        {
            distX = Math.abs(tick - posX);
            distY = Math.abs(idleTicks - posY);
            facingLeft = tick < posX;
            if(distX < 15)
            {
                idleTicks = tick = 0;
                Game.aiTimer = 0;
                busy = 0;
                setState(2);
            }
        } else
        {
            distX = Math.abs(Game.player.posX - posX);
            distY = Math.abs(Game.player.posY - posY);
        }
        // fallTimer here acts as a range mode: 0 chases, 6, 5, 2 and 1 choose attacks or waits,
        // and other values change nothing.
        if(fallTimer == 0 && (distX > 480 || distY > 68 || Math.abs(Game.player.posY - posY) >= 30))
        {
            // A vertical gap of 30 or more always drops the chase; inited picks state 3 the first
            // time and state 2 afterward.
            if(Math.abs(Game.player.posY - posY) >= 30)
            {
                flags &= -17;
                Game.aiTimer = 0;
                busy = 0;
                if(inited)
                    setState(3);
                else
                    setState(2);
                inited = false;
                return;
            }
            // Out of range with cooldown 0 resets cooldown to 60 and enters state 26, so the chase
            // re-checks about every 60 frames.
            if(cooldown == 0)
            {
                cooldown = 60;
                setState(26);
                return;
            }
            cooldown--;
            if(!isOnScreen())
            {
                flags &= -17;
                Game.aiTimer = 0;
                busy = 0;
                if(inited)
                    setState(3);
                else
                    setState(2);
                inited = false;
                return;
            }
        } else
        if(fallTimer == 6)
        {
            if(ageTicks >= 60 && armed)
            {
                chooseNextState(14, 11, auxB);
                return;
            }
            // Attack only when a solid or empty foot tile under an edge blocks retreat on the side
            // away from the player, once cooldown has run out; otherwise wait in state 26.
            if((Game.tileAt(bounds[0] / 30, posY / 30) < 12 && Game.tileAt(bounds[0] / 30, posY / 30) != 0 || posX >= Game.player.posX) && (Game.tileAt(bounds[2] / 30, posY / 30) < 12 && Game.tileAt(bounds[2] / 30, posY / 30) != 0 || posX <= Game.player.posX) || cooldown-- > 0)
            {
                setState(26);
                return;
            }
            chooseNextState(14, 11, auxB);
        } else
        if(fallTimer == 5)
        {
            // Ensures hitStreak is at least 1 before it is passed to hits.
            if(hitStreak++ <= 0)
                hitStreak = 1;
            if(cooldown-- >= 0 || !armed)
            {
                setState(26);
                return;
            }
            chooseNextState(14, 11, 1);
        } else
        if(fallTimer == 2)
        {
            if(cooldown-- <= 0)
            {
                setState(25);
                return;
            }
        } else
        if(fallTimer == 1)
        {
            // Past 150 ticks of age and not already in state 4, the actor goes to state 87
            // instead.
            if(ageTicks > 150 && action != 4)
            {
                setState(87);
                return;
            }
            setState(4);
        } else
        if(fallTimer == 0 && action == 6)
            setState(4);
    }

    // True when the way ahead is blocked or unsupported, or the actor has moved past the given tile limits.
    private boolean isOutOfRange(int i, int j)
    {
        // Out of range when a wall is ahead at body height, or no solid tile lies ahead at foot
        // level.
        if(wallAhead() || !wallInFront())
            return true;
        // The tile distance from triggerKind is limited to i tiles left while facing left and j
        // tiles right while facing right.
        if((posX - triggerKind) / 30 < -i && facingLeft || (posX - triggerKind) / 30 > j && !facingLeft)
            return true;
        return false;
    }

    // Starts a forward dash and switches to one of the given states, or a fallback when inactive.
    private void chooseNextState(int i, int j, int k)
    {
        // The dash speed is set before either state is chosen, so every branch dashes.
        velX = facingLeft ? -2730 : 2730;
        if(active)
        {
            // When active, k equal to 1 picks i, otherwise j; inactive actors use 15 or 12 the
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
    private void spawnSecondary(int i, int j)
    {
        spawnAndLink(12, 13, i, 302);
        target.facingLeft = false;
        // The child is placed 240 units right of the view and j plus 10 units above view y plus
        // 160.
        target.posX = Game.viewX + 240;
        target.posY = (Game.viewY + 160) - j - 10;
    }

    public int fixedY;
    public int flags;
    public int prevAction = -1;
    public int pendingAction = -1;
    public int action = -1;
    public int actionTimer;
    public int animTick;
    public int bounds[];
    public int hitBox[];
    public int attackBounds[];
    public int params[];
    public boolean grounded;
    public Sprite sprite;
    public Actor target;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int tick = 0;
    public int idleTicks = 0;
    public boolean active = false;
    public int moveSpeed = 1;
    public boolean facingLeft;
    public int kind;
    public int blockMode;
    public int busy;
    public int fallTimer;
    public int energy;
    private boolean inited = false;
    public int cooldown;
    private int hitStreak;
    public int aimX;
    public int aimY;
    public int altY;
    public int triggerKind;
    public int altH;
    public int behavior;
    public int extra;
    private int auxB;
    public static boolean paused;
    public static boolean paused2 = false;
    public static int coinCounts[];
    public static Actor firstSprite;
    public static Actor currentActor;
    public static boolean armed;
    private int idleTimer = 0;
    public static boolean debugFlagB = false;
    public static int actorTimeout = -1;
    public static boolean shieldUp = false;
    public static boolean chargeHeld = false;
    public static boolean aiEnabled = false;
    public static boolean hasDialog = false;
    public static boolean dialogOpen = false;
    static long dirtyFlag = 0L;
    public static final int damage[];
    int ageTicks = 0;
    public static int counter;
}
