/**
 * Runs each tick for several kinds of actor, chosen by `type`: a leader that follows the player, a
 * command-driven unit with an optional selected unit and escort, and units that target, garrison,
 * heal, repair, hold or guard. The static fields are shared by every instance: tallies, the attack
 * cooldown, the lockdown and ability timers, and the one-byte `pendingCommand` that is read and
 * then cleared during a type 1 tick. `update` shows or hides the player and then calls one
 * behaviour method by type. The type 1 path turns the command into `needsDecision` or
 * `actionQueued` through `handleCommand`, advances the timers, runs the current action phase,
 * moves the selected and escort actors, and handles movement or idle turning. The scan helpers
 * walk slices of `World.s_sortBuf` bounded by `World.s_layerStarts` and store their pick in the
 * inherited `target`, `linkedId` and `candidate` fields.
 */
public class Knight extends Actor
{
    public static int scoreTotal = 0;
    public static int commandCount = 0;
    public static int hitCount = 0;
    public static int lockdownCount = 0;
    /**
     * Raised by one for each tick in which a medic or repair unit adds a point of health to the
     * player.
     */
    public static int healCount = 0;
    public static long playedMillis = 0L;
    public static long startTimeMillis;
    public static long frameBudget;
    public static long pausedMillis = 0L;
    public static long pauseStartMillis;
    public static long pauseEndMillis;
    /**
     * Set to the id of each actor struck in `issueAttack`. It stays at -100 until the first
     * strike.
     */
    public static int lastTargetId = -100;
    /**
     * -1 means an attack may start. Entering phase 10 sets it to 0, and the type 1 tick then
     * advances it until it returns to -1.
     */
    public static int attackCooldown = -1;
    /**
     * While this is not -1, a lockdown order (command 3) is refused: sound 20 plays and
     * `s_strings[24]` is queued.
     */
    public static int lockdownTimer = -1;
    /**
     * The ability is usable during the first `abilityLimit` ticks of `abilityTimer`. The timer
     * keeps running to `abilityDuration + abilityLimit` before it can be restarted. With the
     * defaults it is usable for ticks 0..79 and busy until tick 380.
     */
    public static int abilityDuration = 300;
    public static int abilityLimit = 80;
    /**
     * -1 means idle. Command 4 sets it to 0 while `abilityActive` is set.
     */
    public static int abilityTimer = -1;
    public static boolean abilityActive = false;
    /**
     * Codes handled in this class are 1, 2, 3, 4, 10 (0xa) and 11 (0xb). The type 1 tick sets it
     * back to 0 on each path it takes, so a command is consumed within one tick.
     */
    public static byte pendingCommand;
    /**
     * Set by commands 3 and 4 and cleared once the lockdown or ability request has been resolved
     * or refused.
     */
    public static boolean actionQueued;
    /**
     * The current state rounded down to a multiple of 5. `returnToBase` resets it to 0.
     */
    public static int actionPhase;

    /**
     * True only when there is no selection, the ability is switched on, and the timer is inside
     * 0..abilityLimit-1. `drawOverlay` uses it to make the player blink.
     */
    public static boolean canUseAbility()
    {
        return selected == null && abilityActive && abilityTimer >= 0 && abilityTimer < abilityLimit;
    }

    @Override
    public void update()
    {
        super.update();

        // The player stays visible only while nothing is selected and it is still alive. A
        // selection or zero health hides it.
        if (selected == null && player.health > 0)
        {
            player.hidden = false;
        }
        else
        {
            player.hidden = true;
        }

        // drawFlags follows hidden: 0x300 while hidden, 0x400 otherwise.
        player.drawFlags = player.hidden ? 0x300 : 0x400;

        // Types not listed here get only the inherited update.
        switch (type)
        {
            case 1:
                updateBehavior();
                break;

            case 2:
                // When not in view, targeting runs only if keepAlive is set and variant is 0.
                if (isOnScreen(cameraX, cameraY, viewRadius) || keepAlive && variant == 0)
                {
                    updateTargeting();
                }

                break;

            case 3:
                updateGarrison();
                break;

            case 4:
                updateMedic();
                break;

            case 5:
                // Repair behaviour runs only while `World.s_sceneCur` is 2.
                if (World.s_sceneCur == 2)
                {
                    updateRepair();
                }

                break;

            case 9:
                updateHold();
                break;

            case 11:
                updateGuard();  break;
        }
    }

    private void updateBehavior()
    {
        // The shared `commander` actor does nothing else each tick except follow the player.
        if (this == commander)
        {
            if (counter == -1)
            {
                // counter of -1 makes the commander wait until the player is within squared
                // distance 0x2000. After that it follows every tick.
                if (approxDistance(player.posX, player.posY) > 0x2000)
                {
                    return;
                }

                counter = 0;
            }

            targetX = player.posX;
            this.targetY = player.posY;
            faceToward(targetX, this.targetY, true);

            // It stops in state 0 when it is close enough, or when `isObstructed` reports the way
            // to the player blocked. Otherwise it walks in state 5 and takes one steering step.
            if (approxDistance(player.posX, player.posY) <= 0x2000 || isObstructed(player.posX, player.posY, 4, true))
            {
                setState(0, 0);
            }
            else
            {
                setState(5, 0);
                steerStep(targetX, this.targetY);
            }
        }
        else if (health <= 0 && respawnPending)
        {
            player.hidden = true;
            player.spawn(40, 1, 0);
            respawnPending = false;

            if (selected != null)
            {
                spawn(50, 1, 0);
                selected.alive = false;
                World.s_actors[selected.linkedId].alive = false;
            }
            else
            {
                World.playSound(10);
            }

            player.health = 0;
        }
        else
        {
            // Up to the type's limit, state is rounded down to a multiple of 5, so 13 gives
            // phase 10. Beyond the limit the raw value is used, and values outside the listed
            // cases fall to default.
            if (state <= stateRanges[type * 2])
            {
                actionPhase = state / 5 * 5;
            }
            else
            {
                actionPhase = state;
            }

            // The command is translated before the phase switch, so `needsDecision` and
            // `actionQueued` are already set when they are checked later in this tick.
            if (pendingCommand != 0)
            {
                handleCommand();
            }

            // Command 11 swaps control and ends the tick before any timer advances. The command is
            // cleared first so that it is not handled again.
            if (pendingCommand == 0xb)
            {
                pendingCommand = 0;
                toggleSelection();
                return;
            }

            // lockdownTimer is -1 when idle. Once started it counts up to 160, then resets to -1 and
            // broadcasts.
            if (lockdownTimer != -1 && ++lockdownTimer >= 160)
            {
                lockdownTimer = -1;
                World.queueMessage(0, World.s_strings[23], 5);
            }

            // With the defaults the timer wraps at 300 + 80 = 380 ticks, and `s_strings[30]` is
            // queued at that moment.
            if (abilityActive && abilityTimer != -1 && ++abilityTimer >= abilityDuration + abilityLimit)
            {
                abilityTimer = -1;
                World.queueMessage(0, World.s_strings[30], 5);
            }

            // Phases 10, 15, 20 and any unlisted value return from here. Only phases 0 and 5 reach
            // the cooldown, decision, escort and movement steps below.
            switch (actionPhase)
            {
                case 0:
                    break;

                case 5:
                    // While escorting with a selection, walking keeps the cooldown running.
                    // Otherwise walking clears it.
                    if (selected != null && escorting)
                    {
                        break;
                    }

                    attackCooldown = -1;
                    break;

                case 10:
                    // The cooldown starts counting from the first tick of an attack phase, unless
                    // it is already running.
                    if (attackCooldown == -1)
                    {
                        attackCooldown = 0;
                    }

                    issueAttack();
                    pendingCommand = 0;
                    return;

                case 15:
                    if (lockdownTimer == -1)
                    {
                        lockdownTimer = 0;
                    }

                    updateLockdown();
                    pendingCommand = 0;
                    return;

                // State 0x14 (20) is the idle turn started by the random-turn step at the end of
                // this method. It returns to idle once its animation ends.
                case 0x14:
                    if (animDone)
                    {
                        setState(0, 0);
                    }

                    pendingCommand = 0;
                    return;

                default:
                    pendingCommand = 0;
                    return;
            }

            // attackCooldown is -1 when ready and only advances while running. It expires after 25
            // ticks when escorting on a mounted escort (child state 2), otherwise after
            // 10.
            if (attackCooldown != -1 && ++attackCooldown >= (selected != null && escorting && selected.hidden && World.s_actors[selected.linkedId].child.state == 2 ? 25 : 10))
            {
                attackCooldown = -1;
            }

            // `needsDecision` is set by commands 1, 3 and 4, and is kept set by `issueAttack` and
            // `updateLockdown` while their animations run.
            if (needsDecision)
            {
                if (actionQueued)
                {
                    if (pendingCommand == 3)
                    {
                        if (lockdownTimer == -1)
                        {
                            actionQueued = false;
                            // `selectTarget(true)` admits only lockdown-capable types. A hit
                            // enters state 15, which `updateLockdown` handles on later ticks.
                            selectTarget(true);

                            if (target != null)
                            {
                                faceToward(target.posX, target.posY, true);
                                setState(15, 0);

                                // Index (head + count + 3 - 1) % 3 is the newest entry of the
                                // three-slot circular queue. The added 3 keeps the sum
                                // non-negative when count is 0. Example: head 2, count 2 gives
                                // (2+2+2) % 3 = 0. If that newest entry is s_strings[22] or
                                // s_strings[24], the whole queue is emptied.
                                if (World.s_messageQueue[(World.s_messageHead + World.s_messageCount + 3 - 1) % 3] == World.s_strings[22] || World.s_messageQueue[(World.s_messageHead + World.s_messageCount + 3 - 1) % 3] == World.s_strings[24])
                                {
                                    World.s_messageCount = 0;
                                }
                            }
                            else
                            {
                                World.queueMessage(0, World.s_strings[22], 10);
                                returnToBase();
                                actionQueued = false;
                            }
                        }
                        else
                        {
                            World.playSound(20);
                            World.queueMessage(0, World.s_strings[24], 10);
                            returnToBase();
                            actionQueued = false;
                        }
                    }
                    else if (abilityActive && pendingCommand == 4)
                    {
                        if (abilityTimer == -1)
                        {
                            abilityTimer = 0;

                            // Same newest-entry lookup in the three-slot queue. Starting the
                            // ability empties the queue when s_strings[31] is the latest entry.
                            if (World.s_messageQueue[(World.s_messageHead + World.s_messageCount + 3 - 1) % 3] == World.s_strings[31])
                            {
                                World.s_messageCount = 0;
                            }
                        }
                        else
                        {
                            World.queueMessage(0, World.s_strings[31], 10);
                        }

                        actionQueued = false;
                    }

                    needsDecision = false;
                }
                else if (attackCooldown == -1)
                {
                    selectTarget(false);
                    if (target != null)
                    {
                        faceToward(target.posX, target.posY, true);
                    }

                    // When escorting, an attack is only started while the escort is mounted
                    // (child state 2). Otherwise the decision stays pending.
                    if (selected != null && escorting)
                    {
                        if (selected.hidden && World.s_actors[selected.linkedId].child.state == 2)
                        {
                            setState(10, 1);
                            World.playSound(15);
                        }
                    }
                    else
                    {
                        setState(10, 1);
                        World.playSound(selected == null ? 7 : 16);
                    }

                    // `commandCount` counts only the attacks started from the idle phase, not
                    // those started while walking.
                    if (actionPhase == 0)
                    {
                        commandCount++;
                    }
                }
                else
                {
                    // Cooldown still running: the request is dropped rather than kept waiting.
                    needsDecision = false;
                }
            }

            if (selected != null)
            {
                if (!escorting)
                {
                    // Command 10 switches to escort mode. The selected unit then turns towards
                    // direction 3 on the following ticks.
                    if (pendingCommand == 10)
                    {
                        escorting = true;
                    }
                    else
                    {
                        // The selected unit turns one step only on even frames. The child
                        // below turns every frame.
                        if (World.s_frameCount % 2 == 0 && selected.facing != facing)
                        {
                            // The sign of the facing difference picks the shorter way round, and
                            // adding 8 before subtracting 1 keeps the result in 0..7. For example,
                            // facing 6 and selected 1 gives a difference of 5 (> 4), so the
                            // selected unit steps 1→0→7→6. Facing 1 and selected 6 gives -5, so it
                            // steps 6→7→0→1.
                            if (facing - selected.facing > 4 || facing - selected.facing > -4 && facing - selected.facing < 0)
                            {
                                selected.targetFacing = (byte) ((selected.targetFacing + 8 - 1) % 8);
                            }
                            else
                            {
                                selected.targetFacing = (byte) ((selected.targetFacing + 1) % 8);
                            }
                        }

                        if (selected.child.facing != facing)
                        {
                            if (facing - selected.child.facing > 4 || facing - selected.child.facing > -4 && facing - selected.child.facing < 0)
                            {
                                selected.child.targetFacing = (byte) ((selected.child.targetFacing + 8 - 1) % 8);
                            }
                            else
                            {
                                selected.child.targetFacing = (byte) ((selected.child.targetFacing + 1) % 8);
                            }
                        }
                    }
                }
                else if (!selected.hidden)
                {
                    if (selected.facing != 3)
                    {
                        selected.targetFacing = (byte) ((selected.facing + 1) % 8);
                        selected.setState(0, 0);
                    }

                    if (selected.child.facing != 3)
                    {
                        selected.child.targetFacing = (byte) ((selected.child.facing + 1) % 8);
                        selected.child.setState(0, 0);
                    }

                    // Only once both units face direction 3 is the escort unit snapped onto this
                    // knight's position and the pair marked hidden.
                    if (selected.facing == 3 && selected.child.facing == 3)
                    {
                        World.s_actors[selected.linkedId].posX = World.s_actors[selected.linkedId].child.posX = posX;
                        World.s_actors[selected.linkedId].posY = World.s_actors[selected.linkedId].child.posY = posY;
                        World.s_actors[selected.linkedId].child.hidden = false;
                        World.s_actors[selected.linkedId].child.setState(0, 1);
                        selected.hidden = true;
                        selected.child.hidden = true;
                    }
                }
                else
                {
                    // The escort child's state drives the hand-off. 0 places the escort
                    // 0xf00 (15 pixels) behind. 1 lands the selected pair and ends escorting. 2
                    // keeps the escort following.
                    switch (World.s_actors[selected.linkedId].child.state)
                    {
                        case 0:
                            if (World.s_actors[selected.linkedId].child.animDone)
                            {
                                // The knight and the escort are both turned to face 7 as the
                                // escort appears behind it.
                                Actor escortUnit = World.s_actors[selected.linkedId];
                                targetFacing = 7;
                                escortUnit.targetFacing = 7;
                                World.s_actors[selected.linkedId].posX = posX - 0xf00;
                                World.s_actors[selected.linkedId].posY = posY;
                                World.s_actors[selected.linkedId].setState(0, 0);
                                World.s_actors[selected.linkedId].child.setState(2, 0);
                                World.s_actors[selected.linkedId].hidden = false;
                            }

                            break;

                        case 1:
                            if (World.s_actors[selected.linkedId].child.animDone)
                            {
                                World.s_actors[selected.linkedId].child.hidden = true;
                                selected.posX = selected.child.posX = posX;
                                selected.posY = selected.child.posY = posY;
                                selected.hidden = false;
                                selected.child.hidden = false;
                                selected.targetFacing = 3;
                                selected.child.targetFacing = 3;
                                player.targetFacing = 3;
                                selected.setState(0, 0);
                                selected.child.setState(0, 0);
                                escorting = false;
                            }
                            break;

                        case 2:
                            World.s_actors[selected.linkedId].targetFacing = targetFacing;
                            // The escort trails by 0xf00 only when targetFacing is above 4. For
                            // directions 0..4 it sits on the knight's x.
                            World.s_actors[selected.linkedId].posX = posX - (targetFacing > 4 ? 0xf00 : 0);

                            // A second command 10 while mounted hides the escort and starts the
                            // dismount in child state 1. Case 1 above completes it once that
                            // animation ends.
                            if (pendingCommand == 0xa)
                            {
                                World.s_actors[selected.linkedId].hidden = true;
                                World.s_actors[selected.linkedId].child.setState(1, 1);
                            }
                            else if (state >= 10)
                            {
                                World.s_actors[selected.linkedId].setState(5, 1);
                                World.s_shakeY = 2;
                            }
                            else
                            {
                                World.s_actors[selected.linkedId].setState(0, 0);
                            }

                            break;
                    }
                }
            }

            // Command 2 is a move order. Without it, a walking knight or one with a turn still
            // pending is stopped by `returnToBase`, which snaps the turn.
            if (pendingCommand != 2)
            {
                if (actionPhase == 5 || facing != targetFacing)
                {
                    returnToBase();
                }

                if (selected != null && !escorting)
                {
                    selected.setState(0, 0);
                    selected.child.setState(0, 0);
                }
            }
            else
            {
                steerStep(targetX, this.targetY);
                setState(5, 0);
                // Recomputed after entering state 5, so the idle random-turn check below does not
                // fire on a tick with a move order.
                actionPhase = state / 5 * 5;

                if (selected != null && !escorting)
                {
                    selected.setState(0, 0);
                    selected.child.setState(5, 0);
                }
            }

            // The && short-circuit means counter grows only when idle with no selection. After
            // 60 + randomRange(2, 10) ticks the knight turns randomRange(2, 6) steps, wrapped into
            // 0..7.
            if (selected == null && actionPhase == 0 && counter++ > 60 + randomRange(2, 10))
            {
                targetFacing = (byte) ((facing + randomRange(2, 6)) % 8);
                setState(0x14, 1);
            }

            pendingCommand = 0;
        }
    }

    /**
     * A dead unit is removed with effect 40 and sound 10. A variant 0 unit does nothing more.
     * Other units move through idle or walk, chase (10) and a turn animation (15), using
     * `acquireTarget` to pick or keep an enemy through `linkedId`.
     */
    private void updateTargeting()
    {
        if (health <= 0)
        {
            alive = false;
            spawn(40, 0, 0);
            World.playSound(10);
        }
        else
        {
            int phase;

            if (state <= stateRanges[type * 2])
            {
                phase = state / 5 * 5;
            }
            else
            {
                phase = state;
            }

            if (variant == 0)
            {
                return;
            }

            switch (phase)
            {
                case 0:
                case 5:
                    if (acquireTarget())
                    {
                        if (linkedId != -1 && World.s_actors[linkedId] != null)
                        {
                            faceToward(World.s_actors[linkedId].posX, World.s_actors[linkedId].posY, true);
                        }

                        setState(10, 0);
                    }

                    // The random turn uses state 15 here, which the case 15 branch below ends once
                    // its animation finishes.
                    if (phase == 0 && counter++ > 60 + randomRange(2, 10))
                    {
                        targetFacing = (byte) ((facing + randomRange(2, 6)) % 8);
                        setState(15, 1);
                    }

                    break;

                case 10:
                    // Losing every candidate clears both the link and the target and returns the
                    // unit to idle.
                    if (!acquireTarget())
                    {
                        linkedId = -1;
                        target = null;
                        setState(0, 0);
                    }
                    else
                    {
                        // A `linkedId` of 0 is treated as no link here. A link to a dead or
                        // missing actor is cleared and the unit goes idle.
                        if (linkedId > 0)
                        {
                            if (World.s_actors[linkedId] != null && World.s_actors[linkedId].health > 0)
                            {
                                faceToward(World.s_actors[linkedId].posX, World.s_actors[linkedId].posY, true);
                                setState(10, 0);

                                // A live target that lacks a child gets one spawned (unit 48)
                                // each time it is chased.
                                if (World.s_actors[linkedId].child == null)
                                {
                                    World.s_actors[linkedId].spawn(48, 0, 0);
                                }

                                break;
                            }

                            linkedId = -1;
                            setState(0, 0);
                        }

                        break;
                    }

                    break;

                case 15:
                    if (animDone)
                    {
                        setState(0, 0);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns true when a unit id is set in `params[6]` or, failing that, when a visible, living
     * type 16 actor exists; `linkedId` is updated in both cases. For example, a stored -56 gives
     * (-56 + 256) & 0xff = 200. The value -1 is checked first and means no id is set.
     */
    private boolean acquireTarget()
    {
        // The command slot holds a signed byte; it is wrapped into the 0..255 unit range
        if (params[6] == -1 || World.s_actors[params[6] + 256 & 0xff] == null)
        {
            // The scan takes the first valid type 16 actor in World.s_layerStarts[2]..[3], not the
            // nearest.
            for (int index = World.s_layerStarts[2]; index < World.s_layerStarts[3]; index++)
            {
                candidate = World.s_sortBuf[index];
                if (candidate.type == 16 && candidate.health > 0 && candidate.isOnScreen(cameraX, cameraY, viewRadius))
                {
                    if (candidate.child == null)
                    {
                        candidate.spawn(48, 0, 0);
                    }

                    if (candidate != null)
                    {
                        linkedId = candidate.id;
                    }

                    return true;
                }
            }

            return false;
        }
        else
        {
            linkedId = params[6] + 256 & 0xff;

            // A type 16 unit chosen through the command slot with variant 0 loses its child,
            // which is hidden first if present.
            if (World.s_actors[linkedId].type == 16 && World.s_actors[linkedId].variant == 0)
            {
                if (World.s_actors[linkedId].child != null)
                {
                    World.s_actors[linkedId].child.alive = false;
                }

                World.s_actors[linkedId].child = null;
            }

            return true;
        }
    }

    /**
     * Type 4 healer. It follows the player as the partner in scene 3, looks for patients through
     * `findPatient`, and adds one point of health per tick in phase 10. Health is capped at 80 for
     * the player and at 30 for other allies, except that the linked actor has no cap.
     */
    private void updateMedic()
    {
        if (health <= 0)
        {
            alive = false;
            spawn(40, 2, 0);
            World.playSound(13);
        }

        int phase;

        if (state <= stateRanges[type * 2])
        {
            phase = state / 5 * 5;
        }
        else
        {
            phase = state;
        }

        if (variant == 0)
        {
            return;
        }
        else if (World.s_sceneCur == 3 && this == partner && state < 10)
        {
            targetX = player.posX;
            this.targetY = player.posY;
            faceToward(targetX, this.targetY, true);

            if (approxDistance(player.posX, player.posY) > 0x2000)
            {
                setState(5, 0);
                steerStep(targetX, this.targetY);
            }
            else
            {
                setState(0, 0);
            }

            // The partner regains at most 1 health on a 1-in-41 roll while below 40. This
            // assumes randomRange includes both bounds.
            if (health < 40 && health > 0 && randomRange(0, 40) == 39)
            {
                health++;
            }
        }

        switch (phase)
        {
            // Phase 5 falls through into case 0 only within 0x2000 of the player, so a walking
            // healer searches for patients only near the player.
            case 5:
                if (approxDistance(player.posX, player.posY) > 0x2000)
                {
                    break;
                }

            case 0:
                if (findPatient())
                {
                    faceToward(target.posX, target.posY, true);
                    setState(10, 0);
                    World.playSound(randomRange(0, 10) % 2 == 0 ? 11 : 12);
                }

                if (counter++ > 60 + randomRange(2, 10))
                {
                    targetFacing = (byte) ((facing + randomRange(2, 6)) % 8);
                    setState(15, 1);
                }

                break;

            case 10:
                // While the player is the patient, it is healed only while alive, below 80 and
                // near. Otherwise the healer switches to the linked actor if that actor is alive
                // and below 30, or gives up and goes idle.
                if (target == player)
                {
                    if (player.health > 0 && player.health < 80 && approxDistance(player.posX, player.posY) < 0x2000)
                    {
                        faceToward(target.posX, target.posY, true);
                        player.health++;
                        healCount++;
                    }
                    else if (linkedId > 0 && World.s_actors[linkedId] != null && World.s_actors[linkedId].health > 0 && World.s_actors[linkedId].health < 30)
                    {
                        target = World.s_actors[linkedId];
                        if (target != null)
                        {
                            faceToward(target.posX, target.posY, true);
                            setState(10, 0);
                        }
                    }
                    else
                    {
                        setState(0, 0);
                        target = null;
                    }

                    break;
                }
                else if (target != null && (target.health < 30 && target.health > 0 || linkedId == target.id))
                {
                    faceToward(target.posX, target.posY, true);
                    setState(10, 0);
                    target.health++;
                }
                else if (target == null || target.health <= 0)
                {
                    setState(0, 0);
                    target = null;
                }

                // After treating someone else, a wounded player takes priority. The target
                // switches to the player when near, otherwise to the linked actor, otherwise the
                // healer goes idle.
                if (player.health > 0 && player.health < 80)
                {
                    if (approxDistance(player.posX, player.posY) < 0x2000)
                    {
                        target = player;
                        World.playSound(randomRange(0, 10) % 2 == 0 ? 11 : 12);
                    }
                    else if (linkedId > 0 && World.s_actors[linkedId] != null)
                    {
                        target = World.s_actors[linkedId];
                    }
                    else
                    {
                        setState(0, 0);
                        target = null;
                    }

                    if (target != null)
                    {
                        faceToward(target.posX, target.posY, true);
                        setState(10, 0);
                    }
                }

                break;

            case 15:
                if (animDone)
                {
                    setState(0, 0);
                }

                break;
        }
    }

    private boolean findPatient()
    {
        // Cleared first, so a false result leaves no target behind.
        target = null;

        // Allies in type 2 below 30 health come first, then a wounded nearby player, then the
        // stored linkedId.
        for (int index = World.s_layerStarts[1]; index < World.s_layerStarts[2]; index++)
        {
            candidate = World.s_sortBuf[index];

            if (candidate.type == 2 && candidate.isOnScreen(cameraX, cameraY, viewRadius) && candidate.health < 30 && candidate.health > 0)
            {
                target = candidate;
                return true;
            }
        }

        if (target == null && player.health < 80 && player.health > 0 && approxDistance(player.posX, player.posY) < 0x2000)
        {
            target = player;
            return true;
        }

        if (linkedId > 0 && World.s_actors[linkedId] != null)
        {
            target = World.s_actors[linkedId];
            return true;
        }

        return false;
    }

    /**
     * Type 3 post. When an enemy is in view it faces at once, enters state 10 and shows a child
     * actor (spawned once as unit 53 and kept). It hides the child and returns to idle as soon as
     * no enemy is visible.
     */
    private void updateGarrison()
    {
        int phase;

        if (state <= stateRanges[type * 2])
        {
            phase = state / 5 * 5;
        }
        else
        {
            phase = state;
        }

        switch (phase)
        {
            case 0:
                if (isEnemyInView())
                {
                    // linkedId is used directly as the facing, and facing is set too, so the
                    // knight turns at once with no stepwise turn.
                    targetFacing = (byte)linkedId;
                    facing = targetFacing;
                    setState(10, 0);

                    if (child == null)
                    {
                        child = spawn(53, 0, 0);
                    }

                    child.hidden = false;
                }

                if (counter++ > 60 + randomRange(2, 10)) {
                    targetFacing = (byte)((facing + randomRange(2, 6)) % 8);
                    setState(15, 1);
                }

                break;

            case 10:
                if (!isEnemyInView()) {
                    setState(0, 0);
                    if (child != null) {
                        child.hidden = true;
                    }
                }

                break;

            // Case 15 ends the turn animation and then falls into the empty case 5 and default
            // branches.
            case 15:
                if (animDone) {
                    setState(0, 0);
                }
            case 5:
            default:
                break;
        }
    }

    /**
     * Type 11 switches between state 0 and state 4 according to enemy visibility. It uses the raw
     * state rather than the rounded phase, and `endIfDestroyed(true)` runs before the variant
     * check.
     */
    private void updateGuard()
    {
        endIfDestroyed(true);
        if (variant == 0)
        {
            return;
        }

        switch (state)
        {
            case 0:
                if (isEnemyInView())
                {
                    setState(4, 0);
                }

                break;

            case 4:
                if (!isEnemyInView())
                {
                    setState(0, 0);
                }

                break;
        }
    }

    /**
     * Scans the whole slice without stopping early, so every visible type 16 actor that lacks a
     * child gets one spawned (unit 48) as a side effect, even though only a yes or no answer is
     * returned.
     */
    private boolean isEnemyInView()
    {
        int count = 0;

        for (int index = World.s_layerStarts[2]; index < World.s_layerStarts[3]; index++)
        {
            candidate = World.s_sortBuf[index];

            if (candidate.type == 16 && candidate.isOnScreen(cameraX, cameraY, viewRadius))
            {
                count++;

                if (candidate.child == null)
                {
                    candidate.spawn(48, 0, 0);
                }
            }
        }

        return count > 0;
    }

    /**
     * Only phase 5 does anything: it returns to idle when its animation finishes. Every other
     * phase is left unchanged.
     */
    public void updateHold()
    {
        int phase;

        if (state <= stateRanges[type * 2])
        {
            phase = state / 5 * 5;
        }
        else
        {
            phase = state;
        }

        switch (phase)
        {
            case 5:
                if (animDone) {
                    setState(0, 0);
                }
            case 0:
            case 10:
            default:
                break;
        }
    }

    /**
     * Type 5 repair unit. Its child actor (unit 55, spawned once) is shown while it heals the
     * player and hidden when healing stops.
     */
    public void updateRepair()
    {
        if (health <= 0)
        {
            alive = false;
            spawn(50, 1, 0);
        }

        int phase;

        if (state <= stateRanges[type * 2])
        {
            phase = state / 5 * 5;
        }
        else
        {
            phase = state;
        }

        // Spawned on the first tick, so `child` is set before either phase below uses it.
        if (child == null)
        {
            child = spawn(55, 0, 0);
        }

        switch (phase)
        {
            case 0:
                // Healing starts only while a unit is selected and the player is alive, below 80
                // health and within 0x2000.
                if (selected != null && player.health > 0 && player.health < 80 && approxDistance(player.posX, player.posY) < 0x2000)
                {
                    faceToward(player.posX, player.posY, true);
                    setState(10, 0);
                    // The child is placed one direction step in front of the unit. Each
                    // `DIRECTION_OFFSETS` unit becomes 256 position units, the same scale as 0xf00
                    // being 15 pixels.
                    child.posX = posX + (DIRECTION_OFFSETS[facing][0] << 8);
                    child.posY = posY + (DIRECTION_OFFSETS[facing][1] << 8);
                    child.hidden = false;
                }

                break;

            // Healing stops, and the child is released, as soon as there is no selection or
            // the player is full, dead or too far.
            case 10:
                if (selected != null) {
                    faceToward(player.posX, player.posY, true);

                    if (player.health > 0 && player.health < 80 && approxDistance(player.posX, player.posY) < 0x2000)
                    {
                        player.health++;
                        healCount++;
                        break;
                    }
                }

                setState(0, 0);
                child.hidden = true;
                break;
        }
    }

    /**
     * Commands 3 and 4 set `actionQueued` and fall through into command 1's reset of progress and
     * its decision request. Command 2 drops the current target, and command 10 only resets
     * progress.
     */
    private void handleCommand()
    {
        switch (pendingCommand)
        {
            case 3:
            case 4:
                actionQueued = true;
                System.out.println("555555");

            case 1:
                progress = 0;
                subProgress = 0;

                if (!needsDecision)
                {
                    needsDecision = true;
                }

                break;

            case 2:
                target = null;
                break;

            case 10:
                progress = 0;
                subProgress = 0;
                break;

        }

        if (pendingCommand == 2)
        {
            target = null;
        }
        else if (pendingCommand == 1)
        {
            progress = 0;
            subProgress = 0;

            if (!needsDecision)
            {
                needsDecision = true;
            }
        }
    }

    /**
     * Runs on every tick of attack phase 10. It keeps `needsDecision` set until the relevant
     * animation has finished, then ends through `returnToBase`.
     */
    private void issueAttack()
    {
        needsDecision = true;

        // Damage is dealt only on frameMark 1 or with a selection. target is cleared afterwards
        // either way.
        if (frameMark == 1 || selected != null)
        {
            if (null != target) {
                // When escorting, damage lands only while the escort is mounted (child state 2).
                // The strike deals 45 with effect 50, and it also hits the player for 10 if the
                // player is within 0x3000 of the target.
                if (selected != null && escorting)
                {
                    if (selected.hidden && World.s_actors[selected.linkedId].child.state == 2)
                    {
                        target.spawn(50, 0, 0);
                        target.receiveHit(this, 45);

                        if (player.approxDistance(target.posX, target.posY) < 0x3000)
                        {
                            player.receiveHit(this, 10);
                        }
                    }
                }
                else
                {
                    // A strike without an escort spawns effect 39 on this knight before the damage
                    // is applied.
                    spawn(39, 0, 0);

                    if (target.type == 22)
                    {
                        target.receiveHit(this, 2);
                    }
                    else
                    {
                        // Type 22 targets take 2 damage. Others take 10 with no selection or 15
                        // with one.
                        target.receiveHit(this, selected == null ? 10 : 15);
                    }
                }

                lastTargetId = target.id;
                // hitCount rises for every strike that has a target, not only for kills.
                hitCount++;

                if (target.type == 19)
                {
                    // A type 19 target is knocked back when it has no idle ticks left, or on even
                    // frames while its variant is not 1. Otherwise it turns to engage the player.
                    if (target.counter <= 0 || (World.s_frameCount % 2 != 1 && target.variant != 1))
                    {
                        // The knockback target point mirrors the attacker's offset. For example, a
                        // knight at x 1000 and a target at x 3000 give a target x of 5000. The
                        // facing is turned to the player and then rotated by 4, which points it
                        // the opposite way.
                        target.faceToward(player.posX, player.posY, true);
                        target.targetFacing = (byte)((target.targetFacing + 4) % 8);
                        target.targetX = target.posX + (target.posX - posX);
                        target.targetY = target.posY + (target.posY - posY);
                        target.setState(5, 0);
                    }
                    else
                    {
                        target.target = player;
                        target.faceToward(player.posX, player.posY, true);
                        target.setState(10, 1);
                    }
                }
            }

            target = null;
        }

        // The selected unit joins the attack once: it takes this knight's facing and plays state 5
        // only while its own state is below 5.
        if (selected != null && !escorting && selected.state < 5)
        {
            selected.targetFacing = facing;
            selected.setState(5, 1);
        }

        if (selected != null)
        {
            // The attack ends when the animation in charge finishes. That is the selected unit's,
            // or the escort's while escorting, or this knight's own when nothing is selected.
            if (!escorting && selected.animDone || escorting && World.s_actors[selected.linkedId].animDone)
            {
                returnToBase();
                needsDecision = false;
            }
        }
        else if (animDone)
        {
            returnToBase();
            needsDecision = false;
        }
    }

    /**
     * Drives lockdown phase 15. Without a target the action is cancelled at once. Otherwise effect
     * 35 and sound 8 fire on frameMark 2, and the action finishes when the animation ends.
     */
    private void updateLockdown()
    {
        if (target == null)
        {
            returnToBase();
            actionQueued = false;
            needsDecision = false;
        }
        else
        {
            needsDecision = true;

            if (frameMark == 2)
            {
                spawn(35, 4, 6);
                World.playSound(8);
            }

            if (animDone)
            {
                returnToBase();
                actionQueued = false;
                needsDecision = false;
            }
        }
    }

    public void returnToBase()
    {
        // The turn snaps to targetFacing, and the target is set to the current position so no
        // movement remains.
        facing = targetFacing;
        progress = 0;
        subProgress = 0;
        targetX = posX;
        targetY = posY;
        actionPhase = 0;
        // `actionPhase` is 0 here, so the knight goes back to idle state 0.
        setState(actionPhase, 0);
    }

    @Override
    public void drawOverlay(int originX, int originY)
    {
        // Drawn only for the player with no selection, and while no variant event has state 1.
        if (this == player && selected == null && (World.s_linkedActor == null || World.s_linkedActor.state != 1))
        {
            // Screen position is position minus camera, shifted right by 8 to get pixels. For
            // example, `posY - cameraY` of 0x5000 gives (0x5000 + 4608) >> 8 = 98, and adding 12
            // gives 110.
            World.s_anims[35].drawFrame(13, Actor.player.posX - Actor.cameraX >> 8, (Actor.player.posY - Actor.cameraY + 4608 >> 8) + 12, false, false);

            // While the ability is usable, hidden flips every other frame, which makes the overlay
            // blink.
            if (canUseAbility() && World.s_frameCount % 2 == 0)
            {
                hidden = true;
            }
            else
            {
                hidden = false;
            }
        }

        // The inherited overlay draws after the blink flag is set, so the flag applies to this
        // frame.
        super.drawOverlay(originX, originY);
    }

    /**
     * Picks the first suitable enemy in the slice from `World.s_layerStarts[2]` up to `[3]` and
     * sets `aimX`/`aimY` to it. With no match, the aim point is projected out from the anchor
     * instead. The aim is clamped in both cases.
     */
    public void selectTarget(boolean forLockdown)
    {
        target = null;
        // The reach is larger while escorting: 0xc000 instead of 0xa000.
        long aimRange = selected != null && escorting ? 0xc000 : 0xa000;
        byte savedDir = targetFacing;
        // The aim point is the anchor offset scaled by aimRange / 15360. With 0xa000 an offset of
        // 256 becomes 256 * 40960 / 15360 = 682, about 2.67 times further out.
        aimX = posX + (anchor.posX - posX) * (int)aimRange / 15360;
        aimY = posY + (anchor.posY - posY) * (int)aimRange / 15360;
        long bestScore = 0L;
        int found = 0;

        for (int index = World.s_layerStarts[2]; index < World.s_layerStarts[3]; index++)
        {
            candidate = World.s_sortBuf[index];

            // Skips faction 1, dead actors, types outside 16..31 and anything off screen before
            // the costlier checks below.
            if (candidate.faction == 1 || candidate.health <= 0 || candidate.type < 16 || candidate.type >= 32 || !candidate.isOnScreen(cameraX, cameraY, viewRadius))
            {
                continue;
            }

            // Adding the two box offsets and shifting left by 7 equals their midpoint times 256.
            // For example, offsets 0 and 16 give 16 << 7 = 2048 units, which is 8 pixels.
            int centerX = candidate.posX + (candidate.offsets[0] + candidate.offsets[2] << 7);
            int centerY = candidate.posY + (candidate.offsets[1] + candidate.offsets[3] << 7);
            // faceToward is called here only so targetFacing points at the candidate for the cone test
            // below. targetFacing is restored from savedDir after the loop.
            faceToward(centerX, centerY, true);

            // A relative direction (targetFacing - facing + 8) % 8 of 3, 4 or 5 means the candidate
            // lies behind, so it is skipped. aimRange is compared with a squared distance, and it
            // is halved for type 22 candidates. The first candidate that passes is taken, not the
            // closest.
            if ((targetFacing - facing + 8) % 8 > 2 && (targetFacing - facing + 8) % 8 < 6 || approxDistance(centerX, centerY) > (candidate.type == 22 ? aimRange / 2L : aimRange) || forLockdown && ((candidate.type != 21 && candidate.type != 17 && candidate.type != 23) || ((Unit)candidate).stalled) || isObstructed(candidate.posX, candidate.posY, 6, true) || candidate.variant >= 10 && candidate.type != 20 || selected != null && candidate.type == 23)
            {
                continue;
            }

            found = index;
            break;
        }

        // found stays 0 when nothing passed, and then target remains null.
        if (found != 0)
        {
            target = World.s_sortBuf[found];
            aimX = target.posX + (target.offsets[0] + target.offsets[2] << 7);
            aimY = target.posY + (target.offsets[1] + target.offsets[3] << 7);
        }

        candidate = null;
        targetFacing = savedDir;
        // The aim is passed through `clampCoord` against the camera, with spans 0xf000 and
        // 0x11000, whether or not a target was found.
        aimX = clampCoord(aimX, cameraX, 0xf000);
        aimY = clampCoord(aimY, cameraY, 0x11000);
    }

    /**
     * Switches control between the player and the actor at `selectionIndex`. Taking control moves
     * the player onto that actor. Releasing it resets the selected pair, or the escort while
     * escorting, before clearing `selected`.
     */
    public static void toggleSelection()
    {
        if (selected == null)
        {
            selected = (Knight)World.s_actors[selectionIndex];
            player.posX = selected.posX;
            player.posY = selected.posY;
        }
        else
        {
            // While escorting, leaving the selection is allowed only when the escort is mounted
            // (child state 2). Otherwise nothing changes.
            if (escorting)
            {
                if (World.s_actors[selected.linkedId].child.state != 2)
                {
                    return;
                }

                // The escort is left idle, with its child kept in the mounted state 2.
                World.s_actors[selected.linkedId].setState(0, 0);
                World.s_actors[selected.linkedId].child.setState(2, 0);
            }
            else
            {
                selected.child.setState(0, 0);
                selected.setState(0, 0);
            }

            selected = null;
        }
    }
}
