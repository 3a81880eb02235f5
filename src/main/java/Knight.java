public class Knight extends Actor
{
    public static int scoreTotal = 0;
    public static int commandCount = 0;
    public static int killCount = 0;
    public static int tickCounter = 0;
    public static int chargeCount = 0;
    public static long lastSyncTime = 0L;
    public static long startTimeMillis;
    public static long frameBudget;
    public static long elapsedTime = 0L;
    public static long pendingDamage;
    public static long spawnDelay;
    public static int lastTargetId = -100;
    public static int attackCooldown = -1;
    public static int pickupTimer = -1;
    public static int abilityDuration = 300;
    public static int abilityLimit = 80;
    public static int abilityTimer = -1;
    public static boolean abilityActive = false;
    public static byte pendingCommand;
    public static boolean actionQueued;
    public static int actionPhase;

    public static boolean canUseAbility()
    {
        // The ability counts as usable only in the first abilityLimit ticks after abilityTimer
        // starts. With 80 and 300, that is ticks 0..79. The timer keeps running until
        // abilityDuration + abilityLimit = 380 before returning to -1.
        return selected == null && abilityActive && abilityTimer >= 0 && abilityTimer < abilityLimit;
    }

    @Override
    public void update()
    {
        super.update();

        if (selected == null && player.health > 0)
        {
            player.moving = false;
        }
        else
        {
            player.moving = true;
        }

        // drawFlags follows moving: 0x300 while moving, 0x400 otherwise.
        player.drawFlags = player.moving ? 0x300 : 0x400;

        switch (state)
        {
            case 1:
                updateBehavior();
                break;

            case 2:
                // When not in view, targeting runs only if alwaysUpdate is set and active is 0.
                if (isValidTarget(viewX, viewY, viewRadius) || alwaysUpdate && active == 0)
                {
                    updateTargeting();
                }

                break;

            case 3:
                updateGarrison();
                break;

            case 4:
                updateAttack();
                break;

            case 5:
                if (World.phase == 2)
                {
                    updateFormation();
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
        if (this == commander)
        {
            if (idleTicks == -1)
            {
                // idleTicks of -1 makes the commander wait until the player is within squared
                // distance 0x2000. After that it follows every tick.
                if (distanceSquared(player.posX, player.posY) > 0x2000)
                {
                    return;
                }

                idleTicks = 0;
            }

            targetX = player.posX;
            this.targetY = player.posY;
            moveTo(targetX, this.targetY, true);

            // The commander stops when close enough or when the path is blocked, and otherwise
            // walks and commits the target.
            if (distanceSquared(player.posX, player.posY) <= 0x2000 || isPathBlocked(player.posX, player.posY, 4, true))
            {
                setAction(0, 0);
            }
            else
            {
                setAction(5, 0);
                commitTarget(targetX, this.targetY);
            }
        }
        else if (health <= 0 && respawnPending)
        {
            // The respawn runs once, because respawnPending is cleared right after spawning.
            player.moving = true;
            player.spawnUnit(40, 1, 0);
            respawnPending = false;

            if (selected != null)
            {
                spawnUnit(50, 1, 0);
                selected.visible = false;
                World.units[selected.targetId].visible = false;
            }
            else
            {
                World.queueActions(10);
            }

            player.health = 0;
        }
        else
        {
            // Up to the state's limit, stateTimer is rounded down to a multiple of 5, so 13 gives
            // phase 10. Beyond the limit the raw value is used, and values outside the listed
            // cases fall to default.
            if (stateTimer <= stateLimits[state * 2])
            {
                // actionPhase is static, so it holds only the phase of the knight most recently
                // updated.
                actionPhase = stateTimer / 5 * 5;
            }
            else
            {
                actionPhase = stateTimer;
            }

            // handleCommand runs before the 0xb check. Command 0xb therefore still passes through
            // it, and then toggles selection and returns early.
            if (pendingCommand != 0)
            {
                handleCommand();
            }

            if (pendingCommand == 0xb)
            {
                pendingCommand = 0;
                toggleSelection();
                return;
            }

            // pickupTimer is -1 when idle. Once started it counts up to 160, then resets to -1 and
            // broadcasts.
            if (pickupTimer != -1 && ++pickupTimer >= 160)
            {
                pickupTimer = -1;
                World.broadcast(0, World.sounds[23], 5);
            }

            // Short-circuiting means the timer advances only while it is running (not -1). At 380
            // ticks with the defaults it resets to -1 and the sound is broadcast, which makes the
            // ability startable again.
            if (abilityActive && abilityTimer != -1 && ++abilityTimer >= abilityDuration + abilityLimit)
            {
                abilityTimer = -1;
                World.broadcast(0, World.sounds[30], 5);
            }

            switch (actionPhase)
            {
                case 0:
                    break;

                // While escorting with a selection, the running cooldown is kept. Otherwise phase
                // 5 cancels it.
                case 5:
                    if (selected != null && escorting)
                    {
                        break;
                    }

                    attackCooldown = -1;
                    break;

                case 10:
                    if (attackCooldown == -1)
                    {
                        attackCooldown = 0;
                    }

                    issueAttack();
                    pendingCommand = 0;
                    return;

                case 15:
                    if (pickupTimer == -1)
                    {
                        pickupTimer = 0;
                    }

                    updateRetreat();
                    pendingCommand = 0;
                    return;

                case 0x14:
                    if (arrived)
                    {
                        setAction(0, 0);
                    }

                    pendingCommand = 0;
                    return;

                default:
                    // Every path that returns early clears pendingCommand, so a command is
                    // consumed in the same tick it is seen.
                    pendingCommand = 0;
                    return;
            }

            // attackCooldown is -1 when ready and only advances while running. It expires after 25
            // ticks when escorting on a mounted escort (companion stateTimer 2), otherwise after
            // 10.
            if (attackCooldown != -1 && ++attackCooldown >= (selected != null && escorting && selected.moving && World.units[selected.targetId].companion.stateTimer == 2 ? 25 : 10))
            {
                attackCooldown = -1;
            }

            if (needsDecision)
            {
                if (actionQueued)
                {
                    if (pendingCommand == 3)
                    {
                        if (pickupTimer == -1)
                        {
                            actionQueued = false;
                            selectTarget(true);

                            if (engageTarget != null)
                            {
                                moveTo(engageTarget.posX, engageTarget.posY, true);
                                setAction(15, 0);

                                // Index (head + count + 3 - 1) % 3 is the newest entry of the
                                // three-slot circular queue. The added 3 keeps the sum
                                // non-negative when count is 0. Example: head 2, count 2 gives
                                // (2+2+2) % 3 = 0. If that newest entry is sounds[22] or
                                // sounds[24], the whole queue is emptied.
                                if (World.queue[(World.queueHead + World.queueCount + 3 - 1) % 3] == World.sounds[22] || World.queue[(World.queueHead + World.queueCount + 3 - 1) % 3] == World.sounds[24])
                                {
                                    World.queueCount = 0;
                                }
                            }
                            else
                            {
                                World.broadcast(0, World.sounds[22], 10);
                                returnToBase();
                                actionQueued = false;
                            }
                        }
                        else
                        {
                            World.queueActions(20);
                            World.broadcast(0, World.sounds[24], 10);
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
                            // ability empties the queue when sounds[31] is the latest entry.
                            if (World.queue[(World.queueHead + World.queueCount + 3 - 1) % 3] == World.sounds[31])
                            {
                                World.queueCount = 0;
                            }
                        }
                        else
                        {
                            World.broadcast(0, World.sounds[31], 10);
                        }

                        actionQueued = false;
                    }

                    needsDecision = false;
                }
                else if (attackCooldown == -1)
                {
                    selectTarget(false);
                    if (engageTarget != null)
                    {
                        moveTo(engageTarget.posX, engageTarget.posY, true);
                    }

                    // When escorting, an attack is only started while the escort is mounted
                    // (companion stateTimer 2). Otherwise the decision stays pending.
                    if (selected != null && escorting)
                    {
                        if (selected.moving && World.units[selected.targetId].companion.stateTimer == 2)
                        {
                            setAction(10, 1);
                            World.queueActions(15);
                        }
                    }
                    else
                    {
                        setAction(10, 1);
                        World.queueActions(selected == null ? 7 : 16);
                    }

                    // commandCount counts decisions taken from the idle phase only.
                    if (actionPhase == 0)
                    {
                        commandCount++;
                    }
                }
                else
                {
                    needsDecision = false;
                }
            }

            if (selected != null)
            {
                if (!escorting)
                {
                    if (pendingCommand == 10)
                    {
                        escorting = true;
                    }
                    else
                    {
                        // The selected unit turns one step only on even frames. The companion
                        // below turns every frame.
                        if (World.frameCounter % 2 == 0 && selected.facing != facing)
                        {
                            // Difference d = facing - selected.facing on an eight-step compass. If
                            // d > 4, or -4 < d < 0, the direction steps down, otherwise up, so it
                            // takes the shorter way round. Example: facing 1, selected 7 gives d =
                            // -6, so it steps up 7 -> 0 -> 1. Facing 7, selected 1 gives d = 6, so
                            // it steps down 1 -> 0 -> 7. A difference of exactly 4 or -4 steps up.
                            if (facing - selected.facing > 4 || facing - selected.facing > -4 && facing - selected.facing < 0)
                            {
                                // Adding 8 before subtracting 1 keeps the value in 0..7, so 0
                                // wraps to 7 instead of -1.
                                selected.desiredDir = (byte) ((selected.desiredDir + 8 - 1) % 8);
                            }
                            else
                            {
                                selected.desiredDir = (byte) ((selected.desiredDir + 1) % 8);
                            }
                        }

                        if (selected.companion.facing != facing)
                        {
                            if (facing - selected.companion.facing > 4 || facing - selected.companion.facing > -4 && facing - selected.companion.facing < 0)
                            {
                                selected.companion.desiredDir = (byte) ((selected.companion.desiredDir + 8 - 1) % 8);
                            }
                            else
                            {
                                selected.companion.desiredDir = (byte) ((selected.companion.desiredDir + 1) % 8);
                            }
                        }
                    }
                }
                else if (!selected.moving)
                {
                    if (selected.facing != 3)
                    {
                        selected.desiredDir = (byte) ((selected.facing + 1) % 8);
                        selected.setAction(0, 0);
                    }

                    if (selected.companion.facing != 3)
                    {
                        selected.companion.desiredDir = (byte) ((selected.companion.facing + 1) % 8);
                        selected.companion.setAction(0, 0);
                    }

                    // Only once both units face direction 3 is the escort unit snapped onto this
                    // knight's position and the pair marked moving.
                    if (selected.facing == 3 && selected.companion.facing == 3)
                    {
                        World.units[selected.targetId].posX = World.units[selected.targetId].companion.posX = posX;
                        World.units[selected.targetId].posY = World.units[selected.targetId].companion.posY = posY;
                        World.units[selected.targetId].companion.moving = false;
                        World.units[selected.targetId].companion.setAction(0, 1);
                        selected.moving = true;
                        selected.companion.moving = true;
                    }
                }
                else
                {
                    // The escort companion's stateTimer drives the hand-off. 0 places the escort
                    // 0xf00 (15 pixels) behind. 1 lands the selected pair and ends escorting. 2
                    // keeps the escort following.
                    switch (World.units[selected.targetId].companion.stateTimer)
                    {
                        case 0:
                            if (World.units[selected.targetId].companion.arrived)
                            {
                                Actor escortUnit = World.units[selected.targetId];
                                desiredDir = 7;
                                escortUnit.desiredDir = 7;
                                World.units[selected.targetId].posX = posX - 0xf00;
                                World.units[selected.targetId].posY = posY;
                                World.units[selected.targetId].setAction(0, 0);
                                World.units[selected.targetId].companion.setAction(2, 0);
                                World.units[selected.targetId].moving = false;
                            }

                            break;

                        case 1:
                            if (World.units[selected.targetId].companion.arrived)
                            {
                                World.units[selected.targetId].companion.moving = true;
                                selected.posX = selected.companion.posX = posX;
                                selected.posY = selected.companion.posY = posY;
                                selected.moving = false;
                                selected.companion.moving = false;
                                selected.desiredDir = 3;
                                selected.companion.desiredDir = 3;
                                player.desiredDir = 3;
                                selected.setAction(0, 0);
                                selected.companion.setAction(0, 0);
                                escorting = false;
                            }
                            break;

                        case 2:
                            World.units[selected.targetId].desiredDir = desiredDir;
                            // The escort trails by 0xf00 only when desiredDir is above 4. For
                            // directions 0..4 it sits on the knight's x.
                            World.units[selected.targetId].posX = posX - (desiredDir > 4 ? 0xf00 : 0);

                            if (pendingCommand == 0xa)
                            {
                                World.units[selected.targetId].moving = true;
                                World.units[selected.targetId].companion.setAction(1, 1);
                            }
                            else if (stateTimer >= 10)
                            {
                                World.units[selected.targetId].setAction(5, 1);
                                World.phaseOverride = 2;
                            }
                            else
                            {
                                World.units[selected.targetId].setAction(0, 0);
                            }

                            break;
                    }
                }
            }

            // Any command other than 2 settles the knight when its phase is 5 or it is still
            // turning. Command 2 commits to the stored target and walks there.
            if (pendingCommand != 2)
            {
                if (actionPhase == 5 || facing != desiredDir)
                {
                    returnToBase();
                }

                if (selected != null && !escorting)
                {
                    selected.setAction(0, 0);
                    selected.companion.setAction(0, 0);
                }
            }
            else
            {
                commitTarget(targetX, this.targetY);
                setAction(5, 0);
                actionPhase = stateTimer / 5 * 5;

                if (selected != null && !escorting)
                {
                    selected.setAction(0, 0);
                    selected.companion.setAction(5, 0);
                }
            }

            // The && short-circuit means idleTicks grows only when idle with no selection. After
            // 60 + randomInt(2, 10) ticks the knight turns randomInt(2, 6) steps, wrapped into
            // 0..7.
            if (selected == null && actionPhase == 0 && idleTicks++ > 60 + randomInt(2, 10))
            {
                desiredDir = (byte) ((facing + randomInt(2, 6)) % 8);
                setAction(0x14, 1);
            }

            // pendingCommand is static, so clearing it here consumes the command for every knight.
            pendingCommand = 0;
        }
    }

    private void updateTargeting()
    {
        if (health <= 0)
        {
            visible = false;
            spawnUnit(40, 0, 0);
            World.queueActions(10);
        }
        else
        {
            int phase;

            if (stateTimer <= stateLimits[state * 2])
            {
                phase = stateTimer / 5 * 5;
            }
            else
            {
                phase = stateTimer;
            }

            if (active == 0)
            {
                return;
            }

            switch (phase)
            {
                case 0:
                case 5:
                    if (acquireTarget())
                    {
                        if (targetId != -1 && World.units[targetId] != null)
                        {
                            moveTo(World.units[targetId].posX, World.units[targetId].posY, true);
                        }

                        setAction(10, 0);
                    }

                    if (phase == 0 && idleTicks++ > 60 + randomInt(2, 10))
                    {
                        desiredDir = (byte) ((facing + randomInt(2, 6)) % 8);
                        setAction(15, 1);
                    }

                    break;

                case 10:
                    if (!acquireTarget())
                    {
                        targetId = -1;
                        engageTarget = null;
                        setAction(0, 0);
                    }
                    else
                    {
                        // Only ids above 0 are chased, so id 0 is never followed here.
                        if (targetId > 0)
                        {
                            if (World.units[targetId] != null && World.units[targetId].health > 0)
                            {
                                moveTo(World.units[targetId].posX, World.units[targetId].posY, true);
                                setAction(10, 0);

                                // A live target that lacks a companion gets one spawned (unit 48)
                                // each time it is chased.
                                if (World.units[targetId].companion == null)
                                {
                                    World.units[targetId].spawnUnit(48, 0, 0);
                                }

                                break;
                            }

                            targetId = -1;
                            setAction(0, 0);
                        }

                        break;
                    }

                    break;

                case 15:
                    if (arrived)
                    {
                        setAction(0, 0);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    private boolean acquireTarget()
    {
        // The command slot holds a signed byte; it is wrapped into the 0..255 unit range
        if (commandSlots[6] == -1 || World.units[commandSlots[6] + 256 & 0xff] == null)
        {
            // The scan takes the first valid state 16 actor in World.ranges[2]..[3], not the
            // nearest.
            for (int index = World.ranges[2]; index < World.ranges[3]; index++)
            {
                candidate = World.actors[index];
                if (candidate.state == 16 && candidate.health > 0 && candidate.isValidTarget(viewX, viewY, viewRadius))
                {
                    if (candidate.companion == null)
                    {
                        candidate.spawnUnit(48, 0, 0);
                    }

                    if (candidate != null)
                    {
                        targetId = candidate.id;
                    }

                    return true;
                }
            }

            return false;
        }
        else
        {
            targetId = commandSlots[6] + 256 & 0xff;

            // A state 16 unit chosen through the command slot with active 0 loses its companion,
            // which is hidden first if present.
            if (World.units[targetId].state == 16 && World.units[targetId].active == 0)
            {
                if (World.units[targetId].companion != null)
                {
                    World.units[targetId].companion.visible = false;
                }

                World.units[targetId].companion = null;
            }

            return true;
        }
    }

    private void updateAttack()
    {
        // There is no return after the death handling, so a dead knight still runs the phase logic
        // below.
        if (health <= 0)
        {
            visible = false;
            spawnUnit(40, 2, 0);
            World.queueActions(13);
        }

        int phase;

        if (stateTimer <= stateLimits[state * 2])
        {
            phase = stateTimer / 5 * 5;
        }
        else
        {
            phase = stateTimer;
        }

        if (active == 0)
        {
            return;
        }
        else if (World.phase == 3 && this == supporter && stateTimer < 10)
        {
            targetX = player.posX;
            this.targetY = player.posY;
            moveTo(targetX, this.targetY, true);

            if (distanceSquared(player.posX, player.posY) > 0x2000)
            {
                setAction(5, 0);
                commitTarget(targetX, this.targetY);
            }
            else
            {
                setAction(0, 0);
            }

            // The supporter regains at most 1 health on a 1-in-41 roll while below 40. This
            // assumes randomInt includes both bounds.
            if (health < 40 && health > 0 && randomInt(0, 40) == 39)
            {
                health++;
            }
        }

        switch (phase)
        {
            // Phase 5 falls into the phase 0 search only when the player is within squared
            // distance 0x2000.
            case 5:
                if (distanceSquared(player.posX, player.posY) > 0x2000)
                {
                    break;
                }

            case 0:
                if (findNearestTarget())
                {
                    moveTo(engageTarget.posX, engageTarget.posY, true);
                    setAction(10, 0);
                    World.queueActions(randomInt(0, 10) % 2 == 0 ? 11 : 12);
                }

                if (idleTicks++ > 60 + randomInt(2, 10))
                {
                    desiredDir = (byte) ((facing + randomInt(2, 6)) % 8);
                    setAction(15, 1);
                }

                break;

            case 10:
                // When the player is the target, healing continues only while the player's health
                // is above 0 and below 80 and the player is close. Otherwise it switches to a live
                // unit below 30 health, or goes idle.
                if (engageTarget == player)
                {
                    if (player.health > 0 && player.health < 80 && distanceSquared(player.posX, player.posY) < 0x2000)
                    {
                        moveTo(engageTarget.posX, engageTarget.posY, true);
                        player.health++;
                        chargeCount++;
                    }
                    else if (targetId > 0 && World.units[targetId] != null && World.units[targetId].health > 0 && World.units[targetId].health < 30)
                    {
                        engageTarget = World.units[targetId];
                        if (engageTarget != null)
                        {
                            moveTo(engageTarget.posX, engageTarget.posY, true);
                            setAction(10, 0);
                        }
                    }
                    else
                    {
                        setAction(0, 0);
                        engageTarget = null;
                    }

                    break;
                }
                else if (engageTarget != null && (engageTarget.health < 30 && engageTarget.health > 0 || targetId == engageTarget.id))
                {
                    moveTo(engageTarget.posX, engageTarget.posY, true);
                    setAction(10, 0);
                    engageTarget.health++;
                }
                else if (engageTarget == null || engageTarget.health <= 0)
                {
                    setAction(0, 0);
                    engageTarget = null;
                }

                // A wounded nearby player takes priority and replaces whatever target was just
                // handled in this tick.
                if (player.health > 0 && player.health < 80)
                {
                    if (distanceSquared(player.posX, player.posY) < 0x2000)
                    {
                        engageTarget = player;
                        World.queueActions(randomInt(0, 10) % 2 == 0 ? 11 : 12);
                    }
                    else if (targetId > 0 && World.units[targetId] != null)
                    {
                        engageTarget = World.units[targetId];
                    }
                    else
                    {
                        setAction(0, 0);
                        engageTarget = null;
                    }

                    if (engageTarget != null)
                    {
                        moveTo(engageTarget.posX, engageTarget.posY, true);
                        setAction(10, 0);
                    }
                }

                break;

            case 15:
                if (arrived)
                {
                    setAction(0, 0);
                }

                break;
        }
    }

    private boolean findNearestTarget()
    {
        engageTarget = null;

        // Allies in state 2 below 30 health come first, then a wounded nearby player, then the
        // stored targetId.
        for (int index = World.ranges[1]; index < World.ranges[2]; index++)
        {
            candidate = World.actors[index];

            if (candidate.state == 2 && candidate.isValidTarget(viewX, viewY, viewRadius) && candidate.health < 30 && candidate.health > 0)
            {
                engageTarget = candidate;
                return true;
            }
        }

        if (engageTarget == null && player.health < 80 && player.health > 0 && distanceSquared(player.posX, player.posY) < 0x2000)
        {
            engageTarget = player;
            return true;
        }

        if (targetId > 0 && World.units[targetId] != null)
        {
            engageTarget = World.units[targetId];
            return true;
        }

        return false;
    }

    private void updateGarrison()
    {
        int phase;

        if (stateTimer <= stateLimits[state * 2])
        {
            phase = stateTimer / 5 * 5;
        }
        else
        {
            phase = stateTimer;
        }

        switch (phase)
        {
            case 0:
                if (hasNearbyFriends())
                {
                    // targetId is used directly as the facing, and facing is set too, so the
                    // knight turns at once with no stepwise turn.
                    desiredDir = (byte)targetId;
                    facing = desiredDir;
                    setAction(10, 0);

                    if (companion == null)
                    {
                        companion = spawnUnit(53, 0, 0);
                    }

                    companion.moving = false;
                }

                if (idleTicks++ > 60 + randomInt(2, 10)) {
                    desiredDir = (byte)((facing + randomInt(2, 6)) % 8);
                    setAction(15, 1);
                }

                break;

            case 10:
                if (!hasNearbyFriends()) {
                    setAction(0, 0);
                    if (companion != null) {
                        companion.moving = true;
                    }
                }

                break;

            case 15:
                if (arrived) {
                    setAction(0, 0);
                }
            // Phase 15 falls through here after its arrival check.
            case 5:
            default:
                break;
        }
    }

    private void updateGuard()
    {
        refreshTargets(true);
        if (active == 0)
        {
            return;
        }

        switch (stateTimer)
        {
            case 0:
                if (hasNearbyFriends())
                {
                    setAction(4, 0);
                }

                break;

            case 4:
                if (!hasNearbyFriends())
                {
                    setAction(0, 0);
                }

                break;
        }
    }

    private boolean hasNearbyFriends()
    {
        int count = 0;

        for (int index = World.ranges[2]; index < World.ranges[3]; index++)
        {
            candidate = World.actors[index];

            if (candidate.state == 16 && candidate.isValidTarget(viewX, viewY, viewRadius))
            {
                count++;

                if (candidate.companion == null)
                {
                    candidate.spawnUnit(48, 0, 0);
                }
            }
        }

        return count > 0;
    }

    public void updateHold()
    {
        int phase;

        if (stateTimer <= stateLimits[state * 2])
        {
            phase = stateTimer / 5 * 5;
        }
        else
        {
            phase = stateTimer;
        }

        switch (phase)
        {
            case 5:
                if (arrived) {
                    setAction(0, 0);
                }
            // Phase 5 falls through here after its arrival check.
            case 0:
            case 10:
            default:
                break;
        }
    }

    public void updateFormation()
    {
        if (health <= 0)
        {
            visible = false;
            spawnUnit(50, 1, 0);
        }

        int phase;

        if (stateTimer <= stateLimits[state * 2])
        {
            phase = stateTimer / 5 * 5;
        }
        else
        {
            phase = stateTimer;
        }

        if (companion == null)
        {
            companion = spawnUnit(55, 0, 0);
        }

        switch (phase)
        {
            case 0:
                if (selected != null && player.health > 0 && player.health < 80 && distanceSquared(player.posX, player.posY) < 0x2000)
                {
                    moveTo(player.posX, player.posY, true);
                    setAction(10, 0);
                    // DIRECTION_OFFSETS holds whole pixels. Shifting left by 8 turns them into
                    // fixed-point position units.
                    companion.posX = posX + (DIRECTION_OFFSETS[facing][0] << 8);
                    companion.posY = posY + (DIRECTION_OFFSETS[facing][1] << 8);
                    companion.moving = false;
                }

                break;

            // Healing stops, and the companion is released, as soon as there is no selection or
            // the player is full, dead or too far.
            case 10:
                if (selected != null) {
                    moveTo(player.posX, player.posY, true);

                    if (player.health > 0 && player.health < 80 && distanceSquared(player.posX, player.posY) < 0x2000)
                    {
                        player.health++;
                        chargeCount++;
                        break;
                    }
                }

                setAction(0, 0);
                companion.moving = true;
                break;
        }
    }

    private void handleCommand()
    {
        switch (pendingCommand)
        {
            // Commands 3 and 4 fall through into command 1's reset, so they also clear progress
            // and request a decision.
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
                engageTarget = null;
                break;

            case 10:
                progress = 0;
                subProgress = 0;
                break;

        }

        if (pendingCommand == 2)
        {
            engageTarget = null;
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

    private void issueAttack()
    {
        needsDecision = true;

        // Damage is dealt only in mode 1 or with a selection. engageTarget is cleared afterwards
        // either way.
        if (mode == 1 || selected != null)
        {
            if (null != engageTarget) {
                if (selected != null && escorting)
                {
                    if (selected.moving && World.units[selected.targetId].companion.stateTimer == 2)
                    {
                        engageTarget.spawnUnit(50, 0, 0);
                        // A mounted escort strike deals 45. The player takes 10 of splash damage
                        // when within squared distance 0x3000 of the target.
                        engageTarget.takeHit(this, 45);

                        if (player.distanceSquared(engageTarget.posX, engageTarget.posY) < 0x3000)
                        {
                            player.takeHit(this, 10);
                        }
                    }
                }
                else
                {
                    spawnUnit(39, 0, 0);

                    if (engageTarget.state == 22)
                    {
                        engageTarget.takeHit(this, 2);
                    }
                    else
                    {
                        // State 22 targets take 2 damage. Others take 10 with no selection or 15
                        // with one.
                        engageTarget.takeHit(this, selected == null ? 10 : 15);
                    }
                }

                lastTargetId = engageTarget.id;
                // killCount rises for every strike that has a target, not only for kills.
                killCount++;

                if (engageTarget.state == 19)
                {
                    // A state 19 target is knocked back when it has no idle ticks left, or on even
                    // frames while its active is not 1. Otherwise it turns to engage the player.
                    if (engageTarget.idleTicks <= 0 || (World.frameCounter % 2 != 1 && engageTarget.active != 1))
                    {
                        engageTarget.moveTo(player.posX, player.posY, true);
                        engageTarget.desiredDir = (byte)((engageTarget.desiredDir + 4) % 8);
                        // The knock-back target mirrors the attacker's offset. A target 0x100
                        // right of the knight aims 0x100 further right.
                        engageTarget.targetX = engageTarget.posX + (engageTarget.posX - posX);
                        engageTarget.targetY = engageTarget.posY + (engageTarget.posY - posY);
                        engageTarget.setAction(5, 0);
                    }
                    else
                    {
                        engageTarget.engageTarget = player;
                        engageTarget.moveTo(player.posX, player.posY, true);
                        engageTarget.setAction(10, 1);
                    }
                }
            }

            engageTarget = null;
        }

        if (selected != null && !escorting && selected.stateTimer < 5)
        {
            selected.desiredDir = facing;
            selected.setAction(5, 1);
        }

        if (selected != null)
        {
            // The strike ends when the selected unit (or, when escorting, the escort) arrives.
            // Without a selection it ends when this knight arrives.
            if (!escorting && selected.arrived || escorting && World.units[selected.targetId].arrived)
            {
                returnToBase();
                needsDecision = false;
            }
        }
        else if (arrived)
        {
            returnToBase();
            needsDecision = false;
        }
    }

    private void updateRetreat()
    {
        // With no target the queued action is dropped. Otherwise the decision stays open until
        // arrival.
        if (engageTarget == null)
        {
            returnToBase();
            actionQueued = false;
            needsDecision = false;
        }
        else
        {
            needsDecision = true;

            if (mode == 2)
            {
                spawnUnit(35, 4, 6);
                World.queueActions(8);
            }

            if (arrived)
            {
                returnToBase();
                actionQueued = false;
                needsDecision = false;
            }
        }
    }

    public void returnToBase()
    {
        // The turn snaps to desiredDir, and the target is set to the current position so no
        // movement remains.
        facing = desiredDir;
        progress = 0;
        subProgress = 0;
        targetX = posX;
        targetY = posY;
        actionPhase = 0;
        setAction(actionPhase, 0);
    }

    @Override
    public void drawOverlay(int originX, int originY)
    {
        // Drawn only for the player with no selection, and while no active event has stateTimer 1.
        if (this == player && selected == null && (World.activeEvent == null || World.activeEvent.stateTimer != 1))
        {
            // Positions are 8-bit fixed point. 4608 >> 8 is 18 pixels, and 12 more are added below
            // the player's position.
            World.sprites[35].drawFrame(13, Actor.player.posX - Actor.viewX >> 8, (Actor.player.posY - Actor.viewY + 4608 >> 8) + 12, false, false);

            // While the ability is usable, moving flips every other frame, which makes the overlay
            // blink.
            if (canUseAbility() && World.frameCounter % 2 == 0)
            {
                moving = true;
            }
            else
            {
                moving = false;
            }
        }

        super.drawOverlay(originX, originY);
    }

    public void selectTarget(boolean prioritizeLeader)
    {
        engageTarget = null;
        long aimRange = selected != null && escorting ? 0xc000 : 0xa000;
        byte savedDir = desiredDir;
        // The aim point is pushed out along the line from this knight toward the anchor, scaled by
        // aimRange / 15360. Example: 0xa000 = 40960 gives a factor of about 2.67, and 0xc000 =
        // 49152 gives 3.2. The int cast applies before the multiply.
        aimX = posX + (anchor.posX - posX) * (int)aimRange / 15360;
        aimY = posY + (anchor.posY - posY) * (int)aimRange / 15360;
        long bestScore = 0L;
        int found = 0;

        for (int index = World.ranges[2]; index < World.ranges[3]; index++)
        {
            candidate = World.actors[index];

            if (candidate.faction == 1 || candidate.health <= 0 || candidate.state < 16 || candidate.state >= 32 || !candidate.isValidTarget(viewX, viewY, viewRadius))
            {
                continue;
            }

            // (a + b) << 7 equals the average of the two offsets times 256. With positions kept in
            // 8-bit fixed point (drawing shifts right by 8), this is the candidate's centre.
            // Example: offsets 0 and 16 give 16 << 7 = 2048, which is 8 pixels.
            int centerX = candidate.posX + (candidate.offsets[0] + candidate.offsets[2] << 7);
            int centerY = candidate.posY + (candidate.offsets[1] + candidate.offsets[3] << 7);
            // moveTo is called here only so desiredDir points at the candidate for the cone test
            // below. desiredDir is restored from savedDir after the loop.
            moveTo(centerX, centerY, true);

            // A relative direction (desiredDir - facing + 8) % 8 of 3, 4 or 5 means the candidate
            // lies behind, so it is skipped. aimRange is compared with a squared distance, and it
            // is halved for state 22 candidates. The first candidate that passes is taken, not the
            // closest.
            if ((desiredDir - facing + 8) % 8 > 2 && (desiredDir - facing + 8) % 8 < 6 || distanceSquared(centerX, centerY) > (candidate.state == 22 ? aimRange / 2L : aimRange) || prioritizeLeader && ((candidate.state != 21 && candidate.state != 17 && candidate.state != 23) || ((Unit)candidate).abilityReady) || isPathBlocked(candidate.posX, candidate.posY, 6, true) || candidate.active >= 10 && candidate.state != 20 || selected != null && candidate.state == 23)
            {
                continue;
            }

            found = index;
            break;
        }

        // found stays 0 when nothing passed, and then engageTarget remains null.
        if (found != 0)
        {
            engageTarget = World.actors[found];
            aimX = engageTarget.posX + (engageTarget.offsets[0] + engageTarget.offsets[2] << 7);
            aimY = engageTarget.posY + (engageTarget.offsets[1] + engageTarget.offsets[3] << 7);
        }

        candidate = null;
        desiredDir = savedDir;
        aimX = clampCoord(aimX, viewX, 0xf000);
        aimY = clampCoord(aimY, viewY, 0x11000);
    }

    public static void toggleSelection()
    {
        if (selected == null)
        {
            // The player is moved onto the newly selected unit.
            selected = (Knight)World.units[selectionIndex];
            player.posX = selected.posX;
            player.posY = selected.posY;
        }
        else
        {
            // While escorting, leaving the selection is allowed only when the escort is mounted
            // (companion stateTimer 2). Otherwise nothing changes.
            if (escorting)
            {
                if (World.units[selected.targetId].companion.stateTimer != 2)
                {
                    return;
                }

                World.units[selected.targetId].setAction(0, 0);
                World.units[selected.targetId].companion.setAction(2, 0);
            }
            else
            {
                selected.companion.setAction(0, 0);
                selected.setAction(0, 0);
            }

            selected = null;
        }
    }
}
