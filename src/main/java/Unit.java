/**
 * Runs the per-tick behaviour of a set of actor types: update() dispatches on type to one handler
 * each, and most handlers deal with zero health first, usually by spawning an effect and clearing
 * alive. Several handlers fold state into blocks of five through stateRanges. Targets come from
 * isValidTarget and isSupportNearby, and linkedId ties a unit to a partner in World.s_actors whose
 * visibility, health or state the unit drives. Movement goes through steerToward, which follows at
 * most two waypoints in pathBuffer. planPath fills those waypoints by sending two wall-following
 * walkers around the first obstacle, and findBlockingTile samples walkability along straight
 * lines. reset() must run before update(): it reads per-type parameters, spawns linked and child
 * actors, and creates the path buffer that types 16 and 17 steer with.
 */
public class Unit extends Actor {
    /**
     * Nine shorts, three per waypoint slot (tile x, tile y, direction), used as a ring with two
     * independent lanes: the low byte of each short is lane 0 and the high byte is lane 1. Only
     * reset creates it, and only for types 16 and 17.
     */
    private short[] pathBuffer = null;
    /**
     * Head index of each lane into pathBuffer: the low byte is lane 0 and the high byte is lane 1,
     * so 0x0306 means lane 1 starts at 3 and lane 0 at 6. A lane is empty when its head equals its
     * tail.
     */
    private short pathStart = 0;
    /**
     * Tail index of each lane, one slot past the last waypoint, with the same byte layout as
     * pathStart.
     */
    private short pathEnd = 0;
    /**
     * Set when planning dropped or refused a waypoint because the lane was full, so steerToward
     * replans once the stored waypoints run out.
     */
    private boolean pathPending = false;
    /**
     * Used only by type 16: a failed plan turns it off, and steerToward then reports false for
     * type 16 until a random roll turns it back on.
     */
    private boolean canRetarget = true;
    /**
     * Tile of the last walkable sample before a block, written by findBlockingTile in untilBlocked
     * mode; planPath starts its walkers here.
     */
    private short detourTileX;
    private short detourTileY;
    /**
     * Tile of the first walkable sample on a line, written by findBlockingTile when not in
     * untilBlocked mode; steerToward moves a blocked target here.
     */
    private short openTileX;
    private short openTileY;
    /**
     * Read from flag bit 0x10 in reset. In updateChase a ranged unit stays in its approach state
     * and never reaches the retarget code from there.
     */
    public boolean hasRangedAttack = false;
    public boolean isFlying = false;
    /**
     * While set, types 17 and 21 run only their death check; type 17 clears it when it dies.
     */
    public boolean stalled = false;
    /**
     * In updateChase, 0 makes the approach state return early, -1 marks a failed steer, and
     * scatterNearTarget resets it to 1.
     */
    public int stepCount;
    /**
     * Set per type in reset; type 16 overwrites it every tick from weapon.
     */
    public int attackRange;

    public void update() {
        // Variants 10 and up are parked and skip all behaviour, except type 20, whose handler
        // returns for variant 10 only after its health check.
        if (!active || variant >= 10 && type != 20) {
            return;
        }
        super.update();
        switch (type) {
            case 16 -> updateChase();
            case 17 -> updateRetreat();
            case 19 -> updateWait();
            case 20 -> updateGuard();
            case 21 -> updateWander();
            case 22 -> updateFollow();
            case 23 -> updateIdle();
            case 26 -> updateMove();

            case 27 -> {
                // Types 27 and 28 run no behaviour, not even their health check, unless isOnScreen
                // holds for the camera values.
                if (isOnScreen(cameraX, cameraY, viewRadius)) {
                    updateSpecial();
                }
            }

            case 28 -> {
                if (isOnScreen(cameraX, cameraY, viewRadius)) {
                    updateHunt();
                }
            }

            case 29 -> {
                // Type 29 has no handler method: at zero health it stops and dies with effect 37,
                // otherwise it runs damage effects for full health 1000, the value reset gives it
                // when params leave health at 1.
                if (health <= 0) {
                    setMoving(false);
                    alive = false;
                    spawn(37, 2, 0);
                } else {
                    spawnDamageEffects(1000);
                }
            }

            case 30 -> updateSummon();
            case 31 -> updateRecover();
        }

        // Clears Knight.lastTargetId to -100 once this unit, the last one struck, is dead.
        if (id == Knight.lastTargetId && health <= 0) {
            Knight.lastTargetId = -100;
        }
    }

    /**
     * State machine for type 16. State group 0 and the breaks in group 5 fall through to the
     * retarget code after the switch, while group 10 plays the attack and returns.
     */
    private void updateChase() {
        int cmd;
        boolean ok = true;
        // States up to stateRanges[2 * type] fold into blocks of five, so state 7 acts as 5 when
        // it is in range; states above that bound are used unchanged.
        if (state <= stateRanges[type << 1]) {
            cmd = state / 5 * 5;
        } else {
            cmd = state;
        }
        if (health <= 0) {
            spawn(36, 0, 0);

            if (isOnScreen(cameraX, cameraY, viewRadius)) {
                World.playSound(17);
            }

            setMoving(false);
            velocityY = velocityX = 0;
            // Variant 5 is not killed but deactivated and hidden, the same condition reset starts
            // it in.
            if (variant == 5) {
                active = false;
                hidden = true;
            } else {
                alive = false;
            }
            return;
        }
        // Recomputed every tick from weapon, replacing any value set elsewhere.
        attackRange = weapon == null ? 0x2000 : 0x3000;
        switch (cmd) {
            case 0:
                break;

            case 5: {
                setMoving(false);
                // A failed steer sets stepCount to -1, and the increment below turns that into 0
                // and lets the retarget code run. On later ticks with stepCount 0 the unit returns
                // early instead, until scatterNearTarget sets it back to 1.
                if (!steerToward(targetX, targetY)) {
                    stepCount = -1;
                }

                // The approach ends when an armed unit has the player within reach, when the
                // target point is reached, or when no support is nearby while chasing the player;
                // the unit then faces its target and the retarget code runs.
                if (weapon != null && approxDistance(player.posX, player.posY) < attackRange || posX == targetX &&
                        posY == targetY || !isSupportNearby() && target == player) {
                    attackTarget();
                    setState(0, 0);
                    break;
                }

                if (posX == targetX && posY == targetY) {
                    break;
                }

                setState(5, 0);
                // Ranged units always return here, staying in the approach state without
                // retargeting.
                if (!hasRangedAttack && 0 != stepCount) {
                    stepCount++;
                    break;
                }
                return;
            }

            case 10:
                setMoving(false);
                if (animDone) {
                    // The hit lands only if the target is the player or of type 2 or 5 and is
                    // still within reach when the animation ends; the unit returns to state 0
                    // either way.
                    if (target != null && (target == player || target.type == 2 || target.type == 5)
                            && approxDistance(target.posX, target.posY) <= attackRange) {
                        target.receiveHit(this, 10);
                    }
                    setState(0, 0);
                }
                return;

            default:
                return;
        }

        // Reached from state group 0 and from the breaks in group 5.
        setMoving(true);
        // A variant 1 unit targets its linked actor while that actor is alive. Otherwise the
        // player is the target, and nothing more happens while the player is dead or no support is
        // nearby.
        if (variant != 1 || linkedId == -1 || World.s_actors[linkedId] == null || World.s_actors[linkedId].health <= 0) {
            if (player.health <= 0 || !isSupportNearby()) {
                return;
            }

            target = player;
        } else {
            target = World.s_actors[linkedId];
        }

        // Linked types 2, 4 and 5 are engaged within 0x2000 and type 11 within 0x3000; farther
        // away the unit picks a new point near the target. Other linked types take no action here.
        if (variant == 1 && linkedId != -1 && World.s_actors[linkedId] != null) {
            switch (World.s_actors[linkedId].type) {
                case 2:
                case 4:
                case 5: {
                    if (approxDistance(target.posX, target.posY) > 0x2000) {
                        scatterNearTarget();
                    } else {
                        faceToward(target.posX, target.posY, ok);
                        // Attacks unless randomRange(0, 4) returns 1.
                        if (randomRange(0, 4) != 1) {
                            setState(10, 0);
                        }
                    }
                }
                break;

                case 11:
                    if (approxDistance(target.posX, target.posY) > 0x3000) {
                        scatterNearTarget();
                    } else {
                        faceToward(target.posX, target.posY, ok);
                        if (randomRange(0, 4) != 1) {
                            setState(10, 0);
                        }
                    }

                    break;
            }
        } else if (approxDistance(target.posX, target.posY) > attackRange) {
            // Beyond reach the unit heads for a fresh point near the target, but variant 5 gives
            // up beyond 0xd000.
            if (variant != 5 || approxDistance(target.posX, target.posY) < 0xd000) {
                scatterNearTarget();
            }
        } else if (World.s_frameCount % 18 == 0) {
            // Within reach it faces the target and tries to attack only on every 18th frame, and
            // only with a clear line over four steps.
            faceToward(target.posX, target.posY, ok);
            if (!isObstructed(target.posX, target.posY, 4, ok) && randomRange(0, 4) != 1) {
                setState(10, 0);
            }
        }
    }

    /**
     * State machine for type 17: group 0 moves, groups 5 and 6 look for a target, 7 winds up, 8
     * fires every 20 frames, and 9 plays the death before alive is cleared.
     */
    private void updateRetreat() {
        int cmd;
        boolean flag = true;
        if (state <= stateRanges[type << 1]) {
            cmd = state / 5 * 5;
        } else {
            cmd = state;
        }
        // The death setup runs once: it puts the unit into state 9, and the cmd != 9 test stops it
        // repeating while that animation plays.
        if (health <= 0 && cmd != 9) {
            World.playSound(18);

            // On death, variant 1 spawns effect 50 and puts its linked actor into state 5, while
            // variant 2 shows itself again and removes the companion that reset spawned for it.
            if (variant == 1) {
                spawn(50, 1, 0);

                if (linkedId != -1) {
                    World.s_actors[linkedId].setState(5, 1);
                }
            }

            velocityY = velocityX = 0;
            setState(9, 1);
            noClip = true;
            stalled = false;
            setMoving(false);

            if (variant == 2) {
                hidden = false;

                if (World.s_actors[linkedId] != null) {
                    World.s_actors[linkedId].hidden = true;
                    World.s_actors[linkedId].alive = false;
                }
            }

            return;
        }

        // While stalled, only the death check above runs.
        if (stalled) {
            return;
        }

        // Variant 4 heals when randomRange(0, 16) returns 1 while it is below 50 health, provided
        // its linked actor and that actor's own linked actor are alive. It goes back to 50 health,
        // and the linked actor is put into state 2 if it is not already there.
        if (variant == 4 && health > 0 && health < 50 && randomRange(0, 16) == 1 && linkedId != -1
                && World.s_actors[linkedId] != null && World.s_actors[linkedId].health > 0
                && World.s_actors[World.s_actors[linkedId].linkedId] != null
                && World.s_actors[World.s_actors[linkedId].linkedId].health > 0) {
            health = 50;
            spawn(39, 1, 0);

            if (World.s_actors[linkedId].state != 2) {
                World.s_actors[linkedId].setState(2, 1);
            }
        }

        switch (cmd) {
            case 0: {
                setMoving(false);

                // Variant 2 moves hidden while its companion is shown in its place, and copies its
                // health, position and facing to the companion each tick.
                if (variant == 2 && target != null) {
                    hidden = true;
                    World.s_actors[linkedId].hidden = false;

                    // steerToward is tested first, so it moves the unit even when the distance or
                    // support checks then end the move. Near the target, on arrival or without
                    // support, the unit shows itself and hides the companion before switching to
                    // state 5.
                    if (!steerToward(target.posX, target.posY) || approxDistance(target.posX, target.posY) < 0x4000
                            || posX == targetX && posY == targetY || !isSupportNearby()) {
                        hidden = false;
                        World.s_actors[linkedId].hidden = flag;
                        setState(5, 0);
                    } else {
                        faceToward(targetX, targetY, flag);
                        scatterNearTarget();
                        World.s_actors[linkedId].health = health;
                        World.s_actors[linkedId].posX = posX;
                        World.s_actors[linkedId].posY = posY;
                        // The companion's state is set to targetFacing, so the companion's state
                        // follows this unit's facing.
                        World.s_actors[linkedId].setState(0 + targetFacing, 0);
                    }
                }

                setMoving(flag);
            }
            break;

            case 5:
            case 6:
                // Variant 3 waits until the player is within 0xc000 and then becomes variant 2 for
                // the next tick.
                if (variant == 3 && approxDistance(player.posX, player.posY) < 0xc000) {
                    variant = 2;
                } else {
                    setMoving(flag);

                    if (variant == 2) {
                        hidden = false;
                        World.s_actors[linkedId].hidden = flag;
                        target = player;
                        // A far player with support nearby sends variant 2 moving again through
                        // scatterNearTarget, which also sets state 0 for type 17.
                        if (approxDistance(target.posX, target.posY) > 0x4000 && isSupportNearby()) {
                            scatterNearTarget();
                            break;
                        }
                    }

                    if (findTarget()) {
                        setState(7, 0);
                    }
                }
                break;

            case 7:
                if (animDone) {
                    setState(8, 0);
                }

                break;

            case 8:
                if (!findTarget()) {
                    setState(5, 0);
                } else if (World.s_frameCount % 20 == 0) {
                    // While the target stays valid, effect 33 is spawned on every 20th frame.
                    spawn(33, 0, 0);
                }

                break;

            case 9:
                if (animDone) {
                    alive = false;
                }

                break;
        }
    }

    /**
     * Prefers aggressor when it is valid within 0x8000; otherwise the player is chosen, and the
     * player also needs support nearby. target is written in both cases, even when false is
     * returned.
     */
    private boolean findTarget() {
        if (aggressor != null && isValidTarget(aggressor, 0x8000, 6)) {
            target = aggressor;
            return true;
        } else {
            target = player;
            return isSupportNearby() && isValidTarget(target, 0x8000, 6);
        }
    }

    /**
     * State machine for type 28, which never moves: state 0 waits for a target, states 1 and 3
     * wait out animations, and state 2 fires effect 34 on every 18th frame.
     */
    private void updateHunt() {
        int cmd = state;

        if (health <= 0) {
            spawn(37, 2, 0);
            setMoving(false);
            alive = false;
            return;
        }

        spawnDamageEffects(90);

        // Without a live linked actor the unit drops to state 0 and does nothing else this tick.
        if (linkedId == -1 || World.s_actors[linkedId] == null || World.s_actors[linkedId].health <= 0) {
            setState(0, 0);
            return;
        }

        switch (cmd) {
            case 0:
                if (hasTarget()) {
                    setState(1, 0);
                }
                break;

            case 1:
                if (animDone) {
                    setState(2, 0);
                }
                break;

            case 2:
                if (!hasTarget()) {
                    setState(3, 0);
                } else if (World.s_frameCount % 18 == 0) {
                    // The shot always goes at the player, replacing any aggressor that hasTarget
                    // chose.
                    target = player;
                    spawn(34, 0, 0);
                }
                break;

            case 3:
                if (animDone) {
                    setState(0, 0);
                }
                break;
        }
    }

    /**
     * Works like findTarget, but an aggressor must be within 0x6000, and the player check skips
     * isSupportNearby.
     */
    private boolean hasTarget() {
        if (aggressor != null && isValidTarget(aggressor, 0x6000, 6)) {
            target = aggressor;
            return true;
        } else {
            target = player;
            return isValidTarget(target, 0x8000, 6);
        }
    }

    /**
     * State machine for type 20: 0 turns to the approach point, 5 walks there, 10 holds with the
     * child marker shown, 15 turns toward a new guard point near the linked actor, and 20 walks
     * back, after which the cycle restarts.
     */
    private void updateGuard() {
        int cmd;
        boolean flag = true;

        if (state <= stateRanges[type << 1]) {
            cmd = state / 5 * 5;
        } else {
            cmd = state;
        }

        if (health <= 0) {
            spawn(37, 1, 0);
            alive = false;
            return;
        }

        if (variant == 10) {
            return;
        }

        // guardX is -1 only from reset, so this one-time setup runs on the first tick: it has
        // World create the linked actor if it is missing, fetches the target, and picks the first
        // guard and approach points.
        if (guardX == -1) {
            if (World.s_actors[linkedId] == null) {
                // Params are signed bytes, and + 256 & 0xff turns them into actor ids from 0 to
                // 255, so a param of -3 gives id 253.
                World.createActor(params[3] + 256 & 0xff);
            }

            if (target == null) {
                target = World.s_actors[params[2] + 256 & 0xff];
            }

            // Points are jittered by (randomRange(0, 40) - 20) << 8; a roll of 30 adds 2560. The
            // approach point is also shifted by DIRECTION_OFFSETS[variant], so variant must index that
            // table.
            guardX = World.s_actors[linkedId].posX + (randomRange(0, 40) - 20 << 8);
            guardY = World.s_actors[linkedId].posY + (randomRange(0, 40) - 20 << 8);
            approachX = target.posX + (randomRange(0, 20) - 10 - Actor.DIRECTION_OFFSETS[variant][0] << 8);
            approachY = target.posY + (randomRange(0, 20) - 10 - Actor.DIRECTION_OFFSETS[variant][1] << 8);

            // States 0 to 9 start toward the approach point, and later states start toward the
            // guard point.
            if (state >= 0 && state <= 9) {
                targetX = (int) approachX;
                targetY = (int) approachY;
            } else {
                targetX = guardX;
                targetY = guardY;
            }
        }

        if (target == null) {
            target = World.s_actors[params[2] + 256
                    & 0xff];
        }

        // The child spawned here is the marker placed in front of the unit while it holds in state
        // 10.
        if (child == null) {
            child = spawn(55, 1, 0);
        }

        // If the linked actor is gone, the unit stops where it is and becomes variant 10, which
        // ends its behaviour from the next tick. States 5 and 10 fall back to 0, and state 20
        // falls back to 15.
        if (World.s_actors[linkedId] == null) {
            targetX = posX;
            targetY = posY;
            variant = 10;

            switch (cmd) {
                case 5:
                case 10:
                    setState(0, 0);
                    break;
                case 20:
                    setState(15, 0);
                    break;
            }

            return;
        }

        switch (cmd) {
            case 0:
                faceToward(targetX, targetY, flag);
                // faceToward sets targetFacing. Until it matches facing, targetFacing is set one
                // step past the current facing and the turning state repeats, so facing 7 moves on
                // to 0.
                if (targetFacing == facing) {
                    setState(5, 0);
                } else {
                    targetFacing = (byte) ((facing + 1) % 8);
                    setState(0, 0);
                }
                break;

            case 5:
                // The approach ends within attackRange of the target (0x2000 from reset) or on
                // exact arrival. The child is then placed one DIRECTION_OFFSETS step ahead of the
                // new facing.
                if (approxDistance(target.posX, target.posY) < attackRange || posX == targetX && posY == targetY) {
                    counter = 0;
                    faceToward(target.posX, target.posY, flag);
                    setState(10, 0);
                    child.posX = posX + (DIRECTION_OFFSETS[facing][0] << 8);
                    child.posY = posY + (DIRECTION_OFFSETS[facing][1] << 8);
                    child.hidden = false;
                } else {
                    targetX = (int) approachX;
                    targetY = (int) approachY;
                    steerStep(targetX, targetY);
                    faceToward(targetX, targetY, flag);
                    setState(5, 0);
                }
                break;

            case 10:
                // counter rises each tick in state 10; on the 51st tick the child is hidden, a new
                // guard point is drawn and the unit starts turning back.
                if (++counter > 50) {
                    child.hidden = flag;
                    guardX = World.s_actors[linkedId].posX + (randomRange(0, 40) - 20 << 8);
                    guardY = World.s_actors[linkedId].posY + (randomRange(0, 40) - 20 << 8);
                    targetX = guardX;
                    targetY = guardY;
                    setState(15, 0);
                } else {
                    child.hidden = false;
                }
                break;

            case 15:
                if (World.s_actors[linkedId] != null) {
                    faceToward(targetX, targetY, flag);

                    if (targetFacing == facing) {
                        setState(20, 0);
                    } else {
                        targetFacing = (byte) ((facing + 1) % 8);
                        setState(15, 0);
                    }
                }
                break;

            case 20:
                // Within 0x4000 of the guard point, or on it, a new jittered approach point is
                // drawn and the cycle starts again from turning.
                if (approxDistance(guardX, guardY) < 0x4000 || posX == targetX && posY == targetY) {
                    approachX = target.posX + (randomRange(0, 20) - 10 - Actor.DIRECTION_OFFSETS[variant][0] << 8);
                    approachY = target.posY + (randomRange(0, 20) - 10 - Actor.DIRECTION_OFFSETS[variant][1] << 8);
                    targetX = (int) approachX;
                    targetY = (int) approachY;
                    setState(0, 0);
                } else {
                    steerStep(targetX, targetY);
                    faceToward(targetX, targetY, flag);
                    setState(20, 0);
                }

                break;
        }
    }

    /**
     * Type 27 has no movement: its death also clears alive on the linked actor, and otherwise it
     * spawns damage effects for full health 60.
     */
    private void updateSpecial() {
        if (health <= 0) {
            spawn(37, 2, 0);
            alive = false;

            if (linkedId != -1 && World.s_actors[linkedId] != null) {
                World.s_actors[linkedId].alive = false;
            }
        } else {
            spawnDamageEffects(60);
        }
    }

    /**
     * State machine for type 22, whose child chain and linked actor are created in reset: groups 0
     * and 5 walk after the player, and group 10 hands the visible body over to the linked actor.
     */
    private void updateFollow() {
        int cmd;
        boolean flag = true;

        if (state <= stateRanges[type << 1]) {
            cmd = state / 5 * 5;
        } else {
            cmd = state;
        }

        if (health <= 0) {
            spawn(37, 2, 0);
            alive = false;
            // The linked actor dies with this unit; reset always spawns one for this type.
            World.s_actors[linkedId].alive = false;
            setMoving(false);
            return;
        }

        // The unit faces the player every tick, before the state logic runs.
        faceToward(player.posX, player.posY, flag);

        switch (cmd) {
            case 0:
            case 5:
                setMoving(flag);
                // Near a living player, with support nearby or with health below 40, the unit
                // switches to the handover state.
                if (approxDistance(player.posX, player.posY) < 0x5000 && (isSupportNearby() || health < 40) && player.health > 0) {
                    setState(10, 0);
                } else if (variant == 1) {
                    // Only variant 1 walks; its two-level child chain is kept on its position,
                    // with the child one depth step below it.
                    targetX = player.posX;
                    targetY = player.posY;
                    faceToward(targetX, targetY, flag);
                    steerStep(targetX, targetY);
                    setState(5, 0);
                    child.posX = posX;
                    child.posY = posY;
                    child.depth = depth - 1;
                    child.child.posX = posX;
                    child.child.posY = posY;
                }
                break;

            case 10:
                // During the handover this unit hides, and the linked actor takes its health,
                // position and facing. The linked actor's chain is hidden for frame marks 0 and 5, and
                // frameMark 3 hits the target for 15. When the conditions fail, this unit reappears and
                // the linked chain hides.
                if (approxDistance(player.posX, player.posY) < 0x5000 && (isSupportNearby() || health < 40) && player.health > 0) {
                    hidden = flag;
                    World.s_actors[linkedId].hidden = false;
                    child.posX = posX;
                    child.posY = posY;
                    child.depth = depth - 1;
                    child.child.posX = posX;
                    child.child.posY = posY;
                    World.s_actors[linkedId].health = health;
                    World.s_actors[linkedId].posX = posX;
                    World.s_actors[linkedId].posY = posY;
                    World.s_actors[linkedId].child.posX = posX;
                    World.s_actors[linkedId].child.posY = posY;
                    World.s_actors[linkedId].targetFacing = World.s_actors[linkedId].facing = targetFacing;
                    World.s_actors[linkedId].child.hidden = World.s_actors[linkedId].child.child.hidden = World.s_actors[linkedId].frameMark == 0 ||
                            World.s_actors[linkedId].frameMark == 5;
                    World.s_actors[linkedId].child.targetFacing = World.s_actors[linkedId].child.facing = targetFacing;
                    World.s_actors[linkedId].setState(0, 0);
                    World.s_actors[linkedId].child.setState(0, 0);

                    // While the linked actor's grandchild is hidden, which happens on frame marks
                    // 0 and 5, it is moved onto the target.
                    if (target != null && World.s_actors[linkedId].child.child.hidden) {
                        World.s_actors[linkedId].child.child.posX = target.posX;
                        World.s_actors[linkedId].child.child.posY = target.posY;
                        World.s_actors[linkedId].child.child.depth = 2559744;
                    }

                    if (World.s_actors[linkedId].frameMark == 3) {
                        target.receiveHit(this, 15);
                    }
                } else {
                    hidden = false;
                    World.s_actors[linkedId].hidden = flag;
                    World.s_actors[linkedId].child.hidden = flag;
                    World.s_actors[linkedId].child.child.hidden = flag;
                    setState(0, 0);
                }
                break;
        }
    }

    /**
     * State machine for type 19: 0 waits to attack, 5 walks to targetX and targetY, 10 plays the
     * attack, and 15 plays the death.
     */
    private void updateWait() {
        int cmd;

        if (state <= stateRanges[2 * type]) {
            cmd = state / 5 * 5;
        } else {
            cmd = state;
        }

        // The death state is entered once with setState(15, 1); later ticks run case 15 until the
        // animation ends.
        if (health <= 0 && cmd != 15) {
            setState(15, 1);
            return;
        }

        switch (cmd) {
            case 0:
                // Attacks only while counter is positive, and each finished attack sets counter
                // back to 0.
                if (counter <= 0 || !canAttackPlayer()) {
                    break;
                }

                faceToward(player.posX, player.posY, true);
                setState(10, 1);
                break;

            case 5: {
                if (posX == targetX && posY == targetY) {
                    faceToward(player.posX, player.posY, true);
                    setState(0, 0);
                } else {
                    faceToward(targetX, targetY, true);
                    steerStep(targetX, targetY);
                    // Positions shifted right by 12 give tile coordinates. If the tile the next
                    // step enters has a type of 4 or more, the move is cancelled by making the
                    // current position the target and zeroing velocity.
                    if (World.getTileType(posX + velocityX >> 12, posY + velocityY >> 12) >= 4) {
                        targetX = posX;
                        targetY = posY;
                        velocityY = velocityX = 0;
                    }
                }

                break;
            }

            case 10:
                if (animDone) {
                    setState(0, 0);
                    spawn(49, 0, 0);

                    // A counter above 10 when the attack ends adds effect 56 to effect 49.
                    if (counter > 10) {
                        spawn(56, 0, 0);
                    }

                    counter = 0;
                }

                break;

            case 15:
                if (animDone) {
                    alive = false;
                }

                break;
        }
    }

    /**
     * Sets target to the player, then requires the player to be valid within 0x6000. When
     * Knight.canUseAbility() holds, only variant 1 with a counter above 10 may attack.
     */
    private boolean canAttackPlayer() {
        target = player;
        return isValidTarget(target, 0x6000, 6) && (!Knight.canUseAbility() || variant == 1 && counter > 10);
    }

    /**
     * Type 26 has no health check and acts only in state group 5: it walks to targetX and targetY,
     * which reset sets to the player's position, and drops to state 0 on arrival.
     */
    private void updateMove() {
        int cmd;
        if (state <= stateRanges[type << 1]) {
            cmd = state / 5 * 5;
        } else {
            cmd = state;
        }

        switch (cmd) {
            case 5: {
                if (posX == targetX && posY == targetY) {
                    setState(0, 0);
                } else {
                    faceToward(targetX, targetY, true);
                    steerStep(targetX, targetY);
                }

                break;
            }
        }
    }

    /**
     * Type 21 stands still. While counter is positive (1 from reset), health is below 25, support
     * is nearby and the player is within 0x6000, it turns toward the player and, once facing it,
     * spawns effect 35 and uses up one counter.
     */
    private void updateWander() {
        boolean flag = true;

        if (health <= 0) {
            spawn(37, 1, 0);
            alive = false;
            return;
        }

        if (stalled) {
            return;
        }

        if (counter > 0 && health < 25 && isSupportNearby()) {
            target = player;

            if (approxDistance(target.posX, target.posY) < 0x6000) {
                faceToward(target.posX, target.posY, flag);

                if (targetFacing == facing) {
                    spawn(35, 5, 6);
                    counter--;
                } else {
                    // On even frames targetFacing equals facing and on odd frames it is one step
                    // ahead, so the turn advances only every other frame.
                    targetFacing = (byte) ((facing + World.s_frameCount % 2) % 8);
                    setState(0, 0);
                }
            }
        }
    }

    /**
     * Type 23 only handles its own death.
     */
    private void updateIdle() {
        if (health <= 0) {
            spawn(37, 1, 0);
            alive = false;
            return;
        }
    }

    /**
     * Type 30: in state 0 it brings the actor named by params[3] into play, and in state 1 it only
     * runs damage effects. Full health is 100 in state 1 and 500 otherwise, which matches reset's
     * defaults for those states.
     */
    private void updateSummon() {
        if (health <= 0) {
            setMoving(false);
            spawn(37, 2, 0);
            alive = false;
            return;
        }

        spawnDamageEffects(state == 1 ? 100 : 500);

        // Without a live linked actor nothing more happens; a unit in state 1 is set to state 1
        // again.
        if (linkedId == -1 || World.s_actors[linkedId] == null || World.s_actors[linkedId].health <= 0) {
            if (state == 1) {
                setState(1, 0);
            }

            return;
        }

        switch (state) {
            case 0:
                // An inactive actor from params[3] is activated with 50 health, placed at
                // DIRECTION_OFFSETS[variant] << 8 from this unit, and shown.
                if (params[3] != -1) {
                    int actorId = params[3] + 256 & 0xff;

                    if (World.s_actors[actorId] != null && !World.s_actors[actorId].active) {
                        World.s_actors[actorId].active = true;
                        World.s_actors[actorId].health = 50;
                        World.s_actors[actorId].posX = posX + (DIRECTION_OFFSETS[variant][0] << 8);
                        World.s_actors[actorId].posY = posY + (DIRECTION_OFFSETS[variant][1] << 8);
                        World.s_actors[actorId].hidden = false;
                    }
                }

                break;

            case 1:
                if (state != 2 || !animDone) {
                    return;
                }

                setState(1, 0);
                break;
        }
    }

    /**
     * Type 31 either dies or runs damage effects for full health 100.
     */
    private void updateRecover() {
        if (health <= 0) {
            setMoving(false);
            spawn(37, 2, 0);
            alive = false;
            return;
        }

        spawnDamageEffects(100);
    }

    /**
     * Spawns damage effects as health falls. halfHealth is fullHealth / 2, and each quarter of
     * halfHealth below it adds a stage, up to 3. With fullHealth 1000, health 300 gives stage 1 and
     * health 100 gives stage 3. damageStage only grows, so each stage spawns once, and a drop past
     * several quarters spawns them all in one tick.
     */
    private void spawnDamageEffects(int fullHealth) {
        int halfHealth = fullHealth >> 1;
        // With fullHealth 90, halfHealth is 45 and the divisor is 11: health 44 gives stage -1,
        // health 33 gives 0, and the first effect needs health of 32 or less.
        int stage = 3 - health / (halfHealth >> 2);

        if (health >= halfHealth || stage == 0) {
            return;
        }

        if (damageStage >= stage) {
            return;
        }

        // Each type places effects 45 and 46 at its own offsets. The loop covers every stage
        // passed since the last call, and a stage index without a branch spawns nothing.
        switch (type) {
            case 27: {
                for (int i = damageStage; i < stage; i++) {
                    if (i == 0) {
                        spawn(45, 0, packOffset(9, -27, false));
                    } else if (i == 1) {
                        spawn(46, 0, packOffset(-11, -24, false));
                    } else if (i == 2) {
                        spawn(46, 0, packOffset(-2, -45, false));
                    }
                }

                break;
            }

            case 28: {
                for (int i = damageStage; i < stage; i++) {
                    if (i == 0) {
                        spawn(45, 0, packOffset(16, 2, false));
                    } else if (i == 1) {
                        spawn(46, 0, packOffset(-16, 2, false));
                    } else if (i == 2) {
                        spawn(45, 0, packOffset(-4, -16, false));
                    }
                }

                break;
            }

            case 29: {
                for (int i = damageStage; i < stage; i++) {
                    if (i == 0) {
                        spawn(45, 0, packOffset(-7, -44, false));
                    } else if (i == 1) {
                        spawn(45, 0, packOffset(38, 20, true));
                    } else if (i == 2) {
                        spawn(46, 0, packOffset(-10, 20, false));
                    }
                }

                break;
            }

            case 30: {
                for (int i = damageStage; i < stage; i++) {
                    // Type 30 uses a different layout in state 0; in other states stage 1 spawns
                    // nothing.
                    if (state == 0) {
                        if (i == 0) {
                            spawn(45, 0, packOffset(-5, -40, false));
                        } else if (i == 1) {
                            spawn(45, 0, packOffset(31, 13, true));
                        } else if (i == 2) {
                            spawn(46, 0, packOffset(-30, 0, false));
                        }
                    } else if (i == 0) {
                        spawn(45, 0, packOffset(-12, -21, false));
                    } else if (i == 2) {
                        spawn(46, 0, packOffset(16, -4, false));
                    }
                }

                break;
            }

            case 31: {
                for (int i = damageStage; i < stage; i++) {
                    // Type 31 picks offsets by state 0 to 3. Stage 1 spawns nothing in any state,
                    // and states outside 0 to 3 spawn nothing at all.
                    if (state == 3) {
                        if (i == 0) {
                            spawn(46, 0, packOffset(20, 0, false));
                        } else if (i == 2) {
                            spawn(45, 0, packOffset(-10, -30, false));
                        }
                    } else if (state == 2) {
                        if (i == 0) {
                            spawn(46, 0, packOffset(20, 0, false));
                        } else if (i == 2) {
                            spawn(45, 0, packOffset(-20, -15, false));
                        }
                    } else if (state == 0) {
                        if (i == 0) {
                            spawn(45, 0, packOffset(22, -38, false));
                            spawn(46, 0, packOffset(-24, 6, false));
                        } else if (i == 2) {
                            spawn(45, 0, packOffset(10, -10, true));
                        }
                    } else if (state == 1) {
                        if (i == 0) {
                            spawn(46, 0, packOffset(16, -20, false));
                        } else if (i == 2) {
                            spawn(45, 0, packOffset(-22, -7, false));
                        }
                    }
                }
                break;
            }

        }

        damageStage = stage;
    }

    /**
     * Bit 16 is the flag, bits 8..15 hold dx and bits 0..7 hold dy, as two's-complement bytes.
     * packOffset(-11, -24, false) is 0xF5E8. Offsets must fit in -128..127.
     */
    private static final int packOffset(int dx, int dy, boolean rip) {
        return (rip ? 1 : 0) << 16 | (dx & 0xff) << 8 | dy & 0xff;
    }

    public void reset() {
        // The fourth byte of this actor's record in World.s_sceneData carries flags: 0x10 gives a
        // ranged attack and 0x20 makes the unit flying.
        byte actorBits = World.s_sceneData[World.s_actorOffsets[id] + 3];
        hasRangedAttack = (actorBits & 0x10) != 0;
        isFlying = (actorBits & 0x20) != 0;
        size = 16;

        // Types 32 and 18 keep their current health, and all other types take params[0] read as 0
        // to 255.
        if (type != 32 && type != 18) {
            health = params[0] & 0xff;
        }

        // The target and the spawn point both start at the current position.
        targetX = posX;
        targetY = posY;
        spawnX = posX;
        spawnY = posY;

        switch (type) {

            case 16:
                heightOffset = 0;
                speed = 640;
                stepCount = 1;
                variant = params[1];
                if (variant == 1) {
                    linkedId = params[6] + 256 & 0xff;

                    // Effect 48 is spawned only when the linked actor exists and is of type 11 or
                    // 2.
                    if (linkedId != -1 && World.s_actors[linkedId] != null &&
                            (World.s_actors[linkedId].type == 11 || World.s_actors[linkedId].type == 2)) {
                        spawn(48, 0, 0);
                    }
                } else if (variant == 5) {
                    // Variant 5 starts inactive and hidden, the same condition updateChase leaves
                    // it in when its health runs out.
                    active = false;
                    hidden = true;
                    linkedId = -1;
                }
                break;

            case 17:
                heightOffset = 0;
                speed = 896;
                attackRange = 0x8000;
                stepCount = 1;
                variant = params[1];
                // Variants 1 and 4 link to the actor in params[6]. Any other variant of 2 or more
                // spawns a type 18 companion and links to it, and updateRetreat shows and hides
                // that companion.
                if (variant == 1 || variant == 4) {
                    linkedId = params[6] + 256 & 0xff;
                } else if (variant >= 2) {
                    noClip = true;
                    linkedId = spawn(18, 0, 0).id;
                }
                break;

            case 19:
                speed = 384;
                attackRange = 0x6000;
                variant = params[1];
                // counter allows the first attack in updateWait, and variant 2 starts with none.
                counter = 1;
                if (variant == 2) {
                    counter = 0;
                }
                break;

            case 20:
                speed = 1024;
                attackRange = 0x2000;
                variant = params[1];

                // Variants below 10 read their linked actor and target ids from params, while
                // variants 10 and up stay parked.
                if (variant < 10) {
                    linkedId = params[3] + 256 & 0xff;
                    target = World.s_actors[params[2] + 256
                            & 0xff];
                }
                noClip = true;
                // A guard point of -1 tells updateGuard that it still has to pick its first
                // points.
                guardX = -1;
                guardY = -1;
                approachX = -1L;
                approachY = -1L;
                break;

            case 21:
                counter = 1;
                break;

            case 22:
                variant = params[1];
                speed = 640;
                target = player;
                // Builds the actors that updateFollow and drawOverlay use: a child with its own
                // child, and a linked actor with a two-level child chain of its own.
                child = spawn(42, 0, 0);
                child.child = spawn(44, 0, 0);
                linkedId = spawn(41, 0, 0).id;
                World.s_actors[linkedId].child = spawn(43, 0, 0);
                World.s_actors[linkedId].child.child = spawn(32, 0, 0);
                break;

            case 26:
                speed = 384;
                targetX = player.posX;
                targetY = player.posY;
                break;

            case 27:
                if (params[1] != -1) {
                    linkedId = params[1] + 256 & 0xff;
                }

                noClip = true;
                break;

            case 28:
                if (params[3] != -1) {
                    linkedId = params[3] + 256 & 0xff;
                }
                break;

            case 29:
                // A health of 1 from params means unset and is replaced. The new value equals the
                // fullHealth passed to spawnDamageEffects.
                if (health == 1) {
                    health = 1000;
                }
                break;

            case 30:
                // As for type 29, a health of 1 is replaced by the full health that updateSummon
                // passes for that state: 500 in state 0 and 100 in state 1.
                switch (state) {
                    case 0:
                        if (health == 1) {
                            health = 500;
                        }

                        variant = params[1];
                        break;

                    case 1:
                        if (health == 1) {
                            health = 100;
                        }
                }

                if (params[2] != -1) {
                    linkedId = params[2] + 256 & 0xff;
                }
                break;

            case 31:
                // The switch has only a default branch, so every state gets 100, which matches the
                // full health that updateRecover passes.
                switch (state) {
                    default:
                        if (health == 1) {
                            health = 100;
                        }
                }
        }

        super.reset();

        // Only types 16 and 17 get a path buffer, and it starts empty with no replan pending.
        if (16 == type || 17 == type) {
            pathBuffer = new short[9];
            stepPath(1, (short) 0, (short) 0, (short) 0);
            pathPending = false;
        }
    }

    /**
     * Only turns the unit to face its target, or the player when there is none; it deals no damage
     * itself.
     */
    private void attackTarget() {
        if (target != null) {
            faceToward(target.posX, target.posY, true);
        } else {
            faceToward(player.posX, player.posY, true);
        }
    }

    /**
     * Picks a point within range of the target on each axis: 0x1000 for type 16 and 0x2000 for
     * type 17. Other types get the target's exact position and keep their state. stepCount goes
     * back to 1, which re-enables the retarget code in updateChase.
     */
    public void scatterNearTarget() {
        if (target == null) {
            return;
        }

        int range = 0;

        switch (type) {
            case 16:
                range = 0x1000;
                break;

            case 17:
                range = 0x2000;
                break;
        }

        targetX = target.posX + randomRange(-range, range);
        targetY = target.posY + randomRange(-range, range);
        stepCount = 1;

        switch (type) {
            case 16:
                setState(5, 0);
                break;

            case 17:
                setState(0, 0);
                break;
        }
    }

    /**
     * Type 22 also draws its child chain and, from state 10 on, its linked actor, while type 20
     * draws its child marker. The unit's own overlay is drawn after these.
     */
    public void drawOverlay(int offsetX, int offsetY) {
        if (type == 22) {
            if (child != null) {
                child.drawOverlay(offsetX, offsetY);
            }

            if (state >= 10) {
                World.s_actors[linkedId].drawOverlay(offsetX, offsetY);
            }
        }

        if (type == 20 && child != null) {
            child.drawOverlay(offsetX, offsetY);
        }

        super.drawOverlay(offsetX, offsetY);
    }

    /**
     * A target must exist, be alive, be nearer than range and have a clear line over steps. It
     * must also pass its own isOnScreen with this unit's focus values.
     */
    protected boolean isValidTarget(Actor actor, int range, int steps) {
        return actor != null && actor.health > 0 && approxDistance(actor.posX, actor.posY) < range &&
                !isObstructed(actor.posX, actor.posY, steps, true) && actor.isOnScreen(cameraX, cameraY, viewRadius);
    }

    /**
     * Works on the two-lane waypoint ring according to key: 1 clears both lanes, 2 ORs lane 0 into
     * lane 1, 3 and 4 push a waypoint at the front of lane 0 or 1, 5 and 6 push at the back, 0
     * pops the front, 7 and 8 remove a matching waypoint from either end, 9 moves lane 1 into lane
     * 0, and 10 clears lane 1.
     */
    private int stepPath(int key, short tileX, short tileY, short extra) {
        int ret = -1;
        // Indices step by 3 modulo 9, so each lane has slots at 0, 3 and 6, and one slot always
        // stays empty: at most two waypoints fit.
        int tail1 = pathEnd >> 8 & 0xff;
        int head1 = pathStart >> 8 & 0xff;
        int tail0 = pathEnd & 0xff;
        int head0 = pathStart & 0xff;

        switch (key) {

            case 1:
                pathEnd = 0;
                pathStart = 0;
                ret = 0;
                break;

            case 2:
                int i;

                for (i = 0; i < 9; ++i) {
                    pathBuffer[i] |= pathBuffer[i] << 8 & 0xff00;
                }

                pathEnd |= pathEnd << 8 & 0xff00;
                pathStart |= pathStart << 8 & 0xff00;
                ret = 0;
                break;

            case 3:
                // Example: a head of 0 moves back to 6. If the new head lands on the tail, the
                // lane was full, so the tail also moves back, which drops the last waypoint, and 3
                // is returned.
                head0 = (head0 + 9 - 3) % 9;
                pathStart &= 0xff00;
                pathStart |= head0;
                pathBuffer[head0] &= 0xff00;
                pathBuffer[head0] |= tileX;
                pathBuffer[head0 + 1] &= 0xff00;
                pathBuffer[head0 + 1] |= tileY;
                pathBuffer[head0 + 2] &= 0xff00;
                pathBuffer[head0 + 2] |= extra;

                if (head0 == tail0) {
                    tail0 = (tail0 + 9 - 3) % 9;
                    pathEnd &= 0xff00;
                    pathEnd |= tail0;
                    ret = 3;
                } else {
                    ret = 0;
                }

                break;

            case 4:
                head1 = (head1 + 9 - 3) % 9;
                pathStart &= 255;
                pathStart |= head1 << 8 & 0xff00;
                pathBuffer[head1] &= 255;
                pathBuffer[head1] |= tileX << 8 & 0xff00;
                pathBuffer[head1 + 1] &= 255;
                pathBuffer[head1 + 1] |= tileY << 8 & 0xff00;
                pathBuffer[head1 + 2] &= 255;
                pathBuffer[head1 + 2] |= extra << 8 & 0xff00;

                if (head1 == tail1) {
                    tail1 = (tail1 + 9 - 3) % 9;
                    pathEnd &= 255;
                    pathEnd |= tail1 << 8 & 0xff00;
                    ret = 3;
                } else {
                    ret = 0;
                }

                break;

            case 5:
                // A full lane refuses the push and returns 2. With the head at 0, two pushes move
                // the tail to 3 and then 6, and a third finds (6 + 3) % 9 equal to the head.
                if ((tail0 + 3) % 9 == head0) {
                    ret = 2;
                } else {
                    pathBuffer[tail0] &= 0xff00;
                    pathBuffer[tail0] |= tileX;
                    pathBuffer[tail0 + 1] &= 0xff00;
                    pathBuffer[tail0 + 1] |= tileY;
                    pathBuffer[tail0 + 2] &= 0xff00;
                    pathBuffer[tail0 + 2] |= extra;
                    tail0 = (tail0 + 3) % 9;
                    pathEnd &= 0xff00;
                    pathEnd |= tail0;
                    ret = 0;
                }

                break;

            case 6:
                if ((tail1 + 3) % 9 == head1) {
                    ret = 2;
                } else {
                    pathBuffer[tail1] &= 255;
                    pathBuffer[tail1] |= tileX << 8 & 0xff00;
                    pathBuffer[tail1 + 1] &= 255;
                    pathBuffer[tail1 + 1] |= tileY << 8 & 0xff00;
                    pathBuffer[tail1 + 2] &= 255;
                    pathBuffer[tail1 + 2] |= extra << 8 & 0xff00;
                    tail1 = (tail1 + 3) % 9;
                    pathEnd &= 255;
                    pathEnd |= tail1 << 8 & 0xff00;
                    ret = 0;
                }

                break;

            case 0:
                // Compares and advances the whole shorts, so it acts on lane 0 alone only when
                // lane 1 is empty, which is how planPath leaves the ring after keys 9 or 10.
                // Returns 1 on an empty path.
                if (pathEnd == pathStart) {
                    ret = 1;
                } else {
                    pathStart = (short) ((pathStart + 3) % 9);
                    ret = 0;
                }

                break;

            case 7:
                // Returns 0 when the tile was the last waypoint, which is dropped, or otherwise
                // the first, which is skipped. Returns 1 when the lane is empty or neither end
                // matches.
                if (tail0 == head0) {
                    ret = 1;
                } else if ((pathBuffer[(tail0 + 9 - 3) % 9] & 255) == tileX && (pathBuffer[(tail0 + 9 - 3) %
                        9 + 1] & 255) == tileY) {
                    tail0 = (tail0 + 9 - 3) % 9;
                    pathEnd &= 0xff00;
                    pathEnd |= tail0;
                    ret = 0;
                } else if ((pathBuffer[head0] & 255) == tileX && (pathBuffer[head0 + 1] & 255) == tileY) {
                    head0 = (head0 + 3) % 9;
                    pathStart &= 0xff00;
                    pathStart |= head0;
                    ret = 0;
                } else {
                    ret = 1;
                }

                break;

            case 8:
                if (tail1 == head1) {
                    ret = 1;
                } else if ((pathBuffer[(tail1 + 9 - 3) % 9] >> 8 & 255) == tileX && (pathBuffer[(tail1 + 9 - 3)
                        % 9 + 1] >> 8 & 255) == tileY) {
                    tail1 = (tail1 + 9 - 3) % 9;
                    pathEnd &= 255;
                    pathEnd |= tail1 << 8 & 0xff00;
                    ret = 0;
                } else if ((pathBuffer[head1] >> 8 & 255) == tileX && (pathBuffer[head1 + 1] >> 8 & 255) == tileY) {
                    head1 = (head1 + 3) % 9;
                    pathStart &= 255;
                    pathStart |= head1 << 8 & 0xff00;
                    ret = 0;
                } else {
                    ret = 1;
                }

                break;

            case 9:
                // Afterwards lane 0 holds what lane 1 held, and the high bytes are zero.
                for (i = 0; i < 9; ++i) {
                    pathBuffer[i] = (short) (pathBuffer[i] >> 8 & 255);
                }

                pathStart = (short) (pathStart >> 8 & 255);
                pathEnd = (short) (pathEnd >> 8 & 255);
                ret = 0;
                break;

            case 10:
                for (i = 0; i < 9; ++i) {
                    pathBuffer[i] &= 255;
                }

                pathStart &= 255;
                pathEnd &= 255;
                ret = 0;
        }

        return ret;
    }

    /**
     * Uses the signs of the velocity to pick probe points from offsets around the position, in the
     * units of position >> 8 that isWalkable takes. Stuck means at least one probe of the x pair
     * and at least one of the y pair are blocked.
     */
    private boolean isStuck() {
        int dx = velocityX > 0 ? 1 : velocityX == 0 ? 0 : -1;
        int dy = velocityY > 0 ? 1 : velocityY == 0 ? 0 : -1;
        boolean xOpen1 = World.isWalkable((posX >> 8) + offsets[1 + dx], (posY >> 8) + offsets[2 - dx], false);
        boolean xOpen2 = World.isWalkable((posX >> 8) + offsets[1 + dx], (posY >> 8) + offsets[2 + dx], false);
        boolean yOpen1 = World.isWalkable((posX >> 8) + offsets[1 + dy], (posY >> 8) + offsets[2 + dy], false);
        boolean yOpen2 = World.isWalkable((posX >> 8) + offsets[1 - dy], (posY >> 8) + offsets[2 + dy], false);
        return (!xOpen1 || !xOpen2) && (!yOpen1 || !yOpen2);
    }

    /**
     * Moves one step toward (x, y), following pathBuffer waypoints around obstacles. It returns
     * false when no way on is found, after making the current position the target; for type 16 it
     * also returns false while canRetarget is off.
     */
    public boolean steerToward(int x, int y) {
        int nextX;
        // This tests the stored targetX and targetY, not x and y. If that tile is blocked, the
        // target moves to the first walkable tile on the line back toward the unit, taken at its
        // centre: tile 5 becomes (5 << 12) + 2048 = 22528.
        if (!World.isWalkable(targetX >> 8, targetY >> 8, false)) {
            if (!findBlockingTile(posX, posY, targetX, targetY, false, false)) {
                targetX = goalX = posX;
                targetY = goalY = posY;
                return false;
            }

            x = targetX = (openTileX << 12) + 2048;
            y = targetY = (openTileY << 12) + 2048;
        }

        // A new plan is made only when the point lies a tile (4096) or more from the last planned
        // goal.
        if (approxDistance(x, y, goalX, goalY) >= 4096) {
            if (type == 16) {
                // While canRetarget is off, no plan is made and the goal is left unchanged, so a
                // later call tries again. Each such call turns it back on when randomRange(0, 100)
                // gives less than 20.
                if (!canRetarget) {
                    if (randomRange(0, 100) < 20) {
                        canRetarget = true;
                    }
                } else if (!planPath(x, y, posX, posY, false, (byte) -1)) {
                    // A failed plan sends the unit to detourTile instead, the last walkable tile
                    // before the block on the straight line, and blocks further replanning.
                    findBlockingTile(x, y, posX, posY, false, true);
                    x = goalX = targetX = (detourTileX << 12) + 2048;
                    y = goalY = targetY = (detourTileY << 12) + 2048;
                    canRetarget = false;
                } else {
                    goalX = x;
                    goalY = y;
                }
            } else if (!planPath(x, y, posX, posY, false, (byte) -1)) {
                targetX = goalX = posX;
                targetY = goalY = posY;
                return false;
            } else {
                goalX = x;
                goalY = y;
            }
        }

        // With no waypoints the unit steers straight at the point. It stops only when that step
        // fails, the unit is not stuck, and a fresh plan also fails.
        if (pathStart == pathEnd) {
            if (!steerStep(x, y) && !isStuck() && !planPath(x, y, posX, posY, false, (byte) -1)) {
                targetX = goalX = posX;
                targetY = goalY = posY;
                return false;
            } else {
                return type != 16 || canRetarget;
            }
        } else {
            nextX = (pathBuffer[pathStart] << 12) + 2048;
            int nextY = (pathBuffer[pathStart + 1] << 12) + 2048;
            // A true result from steerStep pops the waypoint. If that empties the path while
            // pathPending shows that waypoints were lost, the popped waypoint's direction seeds
            // the next plan.
            if (steerStep(nextX, nextY)) {
                short waypointDir = pathBuffer[pathStart + 2];
                stepPath(0, (short) 0, (short) 0, (short) 0);
                if (pathStart == pathEnd) {
                    if (pathPending) {
                        planPath(x, y, posX, posY, false, (byte) waypointDir);
                    }

                    return type != 16 || canRetarget;
                }
            } else {
                // If the unit is not stuck, a detour from the unit to the waypoint is searched for
                // and put in front of the current path.
                if (isStuck()) {
                    return type != 16 || canRetarget;
                }

                if (!planPath(posX, posY, nextX, nextY, true, (byte) -1)) {
                    targetX = goalX = posX;
                    targetY = goalY = posY;
                    return false;
                }
            }

            // Steers toward whichever waypoint is now at the head.
            steerStep((pathBuffer[pathStart] << 12) + 2048, (pathBuffer[pathStart + 1] << 12) + 2048);
            return type != 16 || canRetarget;
        }
    }

    /**
     * Searches from (x2, y2) toward (x1, y1) and returns true with no waypoints when the straight
     * line is clear. Otherwise two walkers follow the obstacle, and the first one to see (x1, y1)
     * leaves its corners in lane 0. With useCurrent the search runs from a blocked waypoint back
     * toward the unit, so corners are pushed onto the front of a copy of the current path, with
     * their directions reversed.
     */
    private boolean planPath(int x1, int y1, int x2, int y2, boolean useCurrent, byte dir) {
        if (!useCurrent) {
            stepPath(1, (short) 0, (short) 0, (short) 0);
            pathPending = false;
        }

        // On a blocked line this also sets detourTile to the last walkable sample, which is where
        // the walkers start.
        if (!findBlockingTile(x1, y1, x2, y2, false, true)) {
            return true;
        }

        if (useCurrent) {
            stepPath(2, (short) 0, (short) 0, (short) 0);
        }

        int iterations = 0;
        byte[] dirs = {0, 0};
        boolean[] alive = {true, true};
        boolean[] pending = {false, false};
        int dx = x1 - x2;
        int dy = y1 - y2;
        short[] tileX = {0, 0};
        short[] tileY = {0, 0};

        // Directions: 0 is -x, 1 is -y, 2 is +x and 3 is +y. A given dir starts both walkers on it
        // from the tile of (x2, y2); otherwise they take the two axis directions toward (x1, y1),
        // such as 2 and 3 when the goal lies at larger x and y.
        if (-1 != dir) {
            dirs[1] = dir;
            dirs[0] = dir;
            tileX[0] = tileX[1] = (short) (x2 >> 12);
            tileY[0] = tileY[1] = (short) (y2 >> 12);
        } else {
            if (dx > 0 && dy > 0) {
                dirs[0] = 2;
                dirs[1] = 3;
            } else if (dx > 0 && dy <= 0) {
                dirs[0] = 1;
                dirs[1] = 2;
            } else if (dx <= 0 && dy > 0) {
                dirs[0] = 3;
                dirs[1] = 0;
            } else {
                dirs[0] = 0;
                dirs[1] = 1;
            }

            tileX[0] = tileX[1] = detourTileX;
            tileY[0] = tileY[1] = detourTileY;
        }

        // Each side tracks whether its lane lost or refused a waypoint, starting from the current
        // pathPending.
        pending[0] = pending[1] = pathPending;

        // Two walkers follow the obstacle wall, turning in opposite directions, until one sees the goal.
        while (iterations++ < 20 && (alive[0] || alive[1])) {
            // Each outer iteration moves every live walker by at most one tile, and there are at
            // most 20 iterations.
            for (int side = 0; side < 2; ++side) {
                int turns = 0;

                while (alive[side]) {
                    int stepY = 0;
                    int stepX = 0;
                    if (3 == dirs[side]) {
                        ++stepY;
                    } else if (0 == dirs[side]) {
                        --stepX;
                    } else if (1 == dirs[side]) {
                        --stepY;
                    } else {
                        ++stepX;
                    }

                    // Shifting a tile left by 4 gives the position >> 8 units that isWalkable
                    // takes. Against a wall, side 0 turns to (dir + 3) % 4 and side 1 to (dir + 1)
                    // % 4; a fourth wall in one iteration stops that walker.
                    if (!World.isWalkable(tileX[side] + stepX << 4, tileY[side] + stepY << 4, false)) {
                        dirs[side] = (byte) ((dirs[side] + 1 + (1 - side << 1)) % 4);
                        if (turns++ == 3) {
                            alive[side] = false;
                        }
                        continue;
                    }

                    tileX[side] += stepX;
                    tileY[side] += stepY;

                    // Once the goal is visible from the walker's tile centre, that tile is
                    // recorded. This side's lane is then kept as lane 0 (key 10 for side 0, key 9
                    // for side 1), and its overflow flag becomes pathPending.
                    if (!findBlockingTile(x1, y1, (tileX[side] << 12) + 2048, (tileY[side] << 12) + 2048, false, true)) {
                        if (useCurrent) {
                            if (stepPath(3 + side, tileX[side], tileY[side], (short) ((dirs[side] + 2) % 4)) == 3) {
                                pending[side] = true;
                            }
                        } else if (stepPath(5 + side, tileX[side], tileY[side], dirs[side]) == 2) {
                            pending[side] = true;
                        }

                        stepPath(10 - side, (short) 0, (short) 0, (short) 0);
                        pathPending = pending[side];
                        return true;
                    }

                    // If both walkers meet on one tile, they restart from detourTile with the
                    // initial directions; detourTile now holds the tile from the latest blocked
                    // sight check above.
                    if (tileX[0] == tileX[1] && tileY[0] == tileY[1]) {
                        if (dx > 0 && dy > 0) {
                            dirs[0] = 2;
                            dirs[1] = 3;
                        } else if (dx > 0 && dy <= 0) {
                            dirs[0] = 1;
                            dirs[1] = 2;
                        } else if (dx <= 0 && dy > 0) {
                            dirs[0] = 3;
                            dirs[1] = 0;
                        } else {
                            dirs[0] = 0;
                            dirs[1] = 1;
                        }

                        tileX[0] = tileX[1] = detourTileX;
                        tileY[0] = tileY[1] = detourTileY;
                    }

                    // The turn toward the wall side is (dir + 1) % 4 for side 0 and (dir + 3) % 4
                    // for side 1. If that way is open, the walker rounds the corner and records
                    // the tile, unless key 7 or 8 finds the tile already at an end of its lane and
                    // removes it.
                    byte turn = (byte) ((dirs[side] + 1 + (side << 1)) % 4);
                    int turnY = 0;
                    int turnX = 0;
                    if (3 == turn) {
                        ++turnY;
                    } else if (0 == turn) {
                        --turnX;
                    } else if (1 == turn) {
                        --turnY;
                    } else {
                        ++turnX;
                    }

                    if (World.isWalkable(tileX[side] + turnX << 4, tileY[side] + turnY << 4, false)
                            && stepPath(7 + side, tileX[side], tileY[side], (short) 0) != 0) {
                        if (useCurrent) {
                            if (stepPath(3 + side, tileX[side], tileY[side], (short) ((dirs[side] + 2) % 4)) == 3) {
                                pending[side] = true;
                            }
                        } else if (stepPath(5 + side, tileX[side], tileY[side], turn) == 2) {
                            pending[side] = true;
                        }

                        dirs[side] = turn;
                    }

                    break;
                }
            }
        }

        // After 20 iterations, or once both walkers have stopped, the path is cleared and planning
        // fails.
        stepPath(1, (short) 0, (short) 0, (short) 0);
        pathPending = false;
        return false;
    }

    /**
     * Samples the line from (x2, y2) toward (x1, y1) every 3840 units, slightly less than a tile.
     * With untilBlocked, it returns true at the first blocked sample and stores the tile of the sample
     * before it in detourTile. Without untilBlocked, it returns true at the first walkable sample and
     * stores that tile in openTile. Points under 3840 apart return false. Example: points 16384
     * apart give samples n = 0..4.
     */
    private boolean findBlockingTile(int x1, int y1, int x2, int y2, boolean keepTiles, boolean untilBlocked) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        int n = 0;
        int stepX = 0;
        int stepY = 0;
        int distance = approxDistance(x1, y1, x2, y2);

        if (distance < 3840) {
            return false;
        }

        stepX = dx * 3840 / distance;
        stepY = dy * 3840 / distance;

        if (untilBlocked) {
            n = 0;

            while (3840 * n <= distance) {
                // Sample 0 is (x2, y2) itself, so a blocked start returns true at once, with
                // detourTile one step behind it.
                int x = x2 + stepX * n;
                int y = y2 + stepY * n;
                if (!World.isWalkable(x >> 8, y >> 8, false)) {
                    if (!keepTiles) {
                        detourTileX = (short) (x - stepX >> 12);
                        detourTileY = (short) (y - stepY >> 12);
                    }

                    return true;
                }

                ++n;
            }
        } else {
            n = 0;

            while (3840 * n <= distance) {
                int x = x2 + stepX * n;
                int y = y2 + stepY * n;

                if (World.isWalkable(x >> 8, y >> 8, false)) {
                    if (!keepTiles) {
                        openTileX = (short) (x >> 12);
                        openTileY = (short) (y >> 12);
                    }

                    return true;
                }

                ++n;
            }
        }

        return false;
    }

    /**
     * Always true when Knight.canUseAbility() is false. Otherwise it needs a type 26 actor, or a
     * type 28 actor with a live linked actor, from s_layerStarts[2] up to but not including
     * s_layerStarts[3]. Writes the shared scanActor field.
     */
    public static boolean isSupportNearby() {
        if (!Knight.canUseAbility()) {
            return true;
        }

        for (int i = World.s_layerStarts[2]; i < World.s_layerStarts[3]; ++i) {
            scanActor = World.s_sortBuf[i];
            if ((scanActor.type == 28 && scanActor.linkedId != -1 && World.s_actors[scanActor.linkedId] != null &&
                    World.s_actors[scanActor.linkedId].health > 0) || scanActor.type == 26) {
                return true;
            }
        }

        return false;
    }
}
