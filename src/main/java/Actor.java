/**
 * Base of every actor: the background, shots, effects and markers are plain Actors; Knight (types
 * 1..15) and Unit (types 16..32) extend it. Positions are 8-bit fixed point.
 */
public class Actor {
    /**
     * The Knight the keys steer. readKeys writes its target and facing, and its health decides
     * isDead and how fast the HUD sprite animates.
     */
    public static Knight player;
    /**
     * When set, the camera follows it, and updateAll pins it and its child to the player's
     * position every frame.
     */
    public static Knight selected;
    public static Actor background;
    /**
     * Set by reset for a type 4 actor of variant 1, which also becomes the focus actor.
     */
    public static Actor partner;
    /**
     * Set by reset for a type 1 actor that is not the player, once a player exists.
     */
    public static Actor commander;
    /**
     * Recreated by clearStatics; updateAll keeps it 60 pixels ahead of the player in the player's
     * facing.
     */
    public static Actor anchor;
    /**
     * Scratch reference used while readKeys scans for a vehicle; cleared once the scan is done.
     */
    public static Actor candidate;
    public static Actor scanActor;
    public static Actor sortTemp;
    public static AnimSet hudSprite;
    /**
     * Top-left of the view in fixed point. The right and bottom edges lie 240 and 272 pixels
     * further on.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraRight;
    public static int cameraBottom;
    public static int viewRadius = 16;
    /**
     * Index in World.s_actors of the actor respawnFocus brings back; -1 means none.
     */
    public static int focusIndex = -1;
    public static int lockTimer;
    public static boolean isDead;
    public static Actor[] actorPool;
    /**
     * Id of the type 6 actor that the vehicle key last picked.
     */
    public static int selectionIndex = -1;
    public static boolean escorting;
    private static int s_hudFrame;
    private static final java.util.Random s_random = new java.util.Random();

    /**
     * Eight offsets of 80 units each, indexed by variant in updateSummon.
     */
    public static final int[][] DIRECTION_OFFSETS = {
            {0, -80}, {80, -80}, {80, 0}, {80, 80},
            {0, 80}, {-80, 80}, {-80, 0}, {-80, -80}
    };

    /**
     * Per type: the highest state that is a band of five directions (-1: none), and 1 for effects
     * that end once their animation has played.
     */
    public static final short[] stateRanges = {
            -1, 0, 24, 0, 19, 0, 19, 0, 19, 0, 14, 0, 9, 0, 9, 0, 9, 0, 14, 0,
            9, 0, -1, 0, 9, 0, 9, 0, 9, 0, 9, 0, 14, 0, 4, 0, -1, 0, 19, 0,
            24, 0, 4, 0, 14, 0, 4, 0, 4, 0, 4, 0, 9, 0, -1, 0, -1, 0, -1, 0,
            -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 1, -1, 1, -1, 0, -1, 1,
            -1, 1, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 1,
            -1, 1, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 1, -1, 0};

    public int id;
    public int type;
    public int state;
    public int variant;
    public byte[] params;
    /**
     * Fixed point, so posX >> 8 is the pixel column passed to World.isWalkable.
     */
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public int targetX;
    public int targetY;
    public int goalX;
    public int goalY;
    /**
     * For scene actors this is the load position. For spawned actors it is the offset from the
     * spawner, which update keeps applying while it is nonzero.
     */
    public int spawnX;
    public int spawnY;
    /**
     * Fixed-point length of one steerStep move. reset turns 0 into 512, which is 2 pixels a frame.
     */
    public int speed;
    public int size;
    public int heightOffset;
    public int depth;
    public int[] offsets = new int[4];
    /**
     * 0 is up, counting clockwise to 7. Band states store only 0..4 and mirror 5..7.
     */
    public byte facing;
    public byte targetFacing;
    public int health;
    public boolean alive = true;
    public boolean active = true;
    public boolean hidden;
    public boolean keepAlive;
    public boolean noClip;
    public boolean animDone;
    public int frameMark;
    public int progress;
    public int subProgress;
    /**
     * For shots of types 33..35, the frames left to hold a stalled unit; 250 when the hold begins.
     */
    public int counter;
    public int damageStage;
    /**
     * The first actor this one spawned. update clears it when that actor dies, so the next spawn
     * takes its place.
     */
    public Actor child;
    public Actor target;
    /**
     * For spawned actors this is the spawner; receiveHit overwrites it with the last actor that
     * hit.
     */
    public Actor aggressor;
    public Actor weapon;
    public int linkedId = -1;
    public int faction;
    public boolean needsDecision;
    public boolean respawnPending;
    public int reviveFrames;
    public boolean pendingRecall;
    public int aimX;
    public int aimY;
    public int guardX;
    public int guardY;
    public long approachX;
    public long approachY;
    public int drawFlags;

    /**
     * Reads the actor's scene record: [length, type, state, flags, facing, x u2, y u2, box x0 y0
     * x1 y1 (pixels / 2), params...], then resets it.
     */
    public void init(int index) {
        byte[] d = World.s_sceneData;
        int o = World.s_actorOffsets[index];
        id = index;
        type = d[o + 1];
        state = d[o + 2];
        keepAlive = (d[o + 3] & 4) != 0;
        facing = targetFacing = d[o + 4];
        // The record's u2 pixel coordinate becomes fixed point, and goal, target and spawn all
        // start at the position.
        goalX = targetX = spawnX = posX = World.readShortAt(d, o + 5) << 8;
        goalY = targetY = spawnY = posY = World.readShortAt(d, o + 7) << 8;
        for (int i = 0; i < 4; i++) {
            // Box bytes are stored at half size, so doubling gives pixels.
            offsets[i] = d[o + 9 + i] << 1;
        }
        // The length byte counts the 12 header bytes after itself plus the params. A length of 14
        // gives two params, at o + 13 and o + 14.
        params = new byte[d[o] - 12];
        System.arraycopy(d, o + 13, params, 0, params.length);
        // The first param is read unsigned, so health runs 0..255; with no params it is 1.
        health = params.length > 0 ? params[0] & 0xff : 1;
        variant = params.length > 1 ? params[1] : 0;
        reset();
    }

    public void reset() {
        // 0 means never set; spawn sets 1536 itself, so only scene actors get this default.
        if (speed == 0) {
            speed = 512;
        }
        switch (type) {
            case 1:
                if (player != null && player != this) {
                    commander = this;
                    counter = -1;
                    focusIndex = id;
                }
                break;
            case 4:
                if (variant == 1) {
                    partner = this;
                    keepAlive = true;
                    focusIndex = id;
                }
                break;
            case 6:
                // A type 6 actor gets one type 7 actor at its own position. child survives resets,
                // so later resets add no second one.
                if (child == null) {
                    child = spawn(7, 0, 0);
                }
                break;
        }
        // With no restart, this folds the facing into a band state and keeps the animation running
        // if the state is unchanged.
        setState(state, 0);
    }

    /** Writes the actor back into its scene record, so that it comes back as it left. */
    public void onDespawn() {
        // Spawned actors have ids at or past s_actorCount and have no scene record to write.
        if (id >= World.s_actorCount) {
            return;
        }
        byte[] d = World.s_sceneData;
        int o = World.s_actorOffsets[id];
        // A band state is stored as its band's base, so state 13 is saved as 10 and init's
        // setState adds the direction again from facing.
        d[o + 2] = (byte) (state <= stateRanges[type * 2] ? state / 5 * 5 : state);
        d[o + 4] = facing;
        // Writes the pixel coordinate big-endian into the two bytes that init reads.
        d[o + 5] = (byte) (posX >> 16);
        d[o + 6] = (byte) (posX >> 8);
        d[o + 7] = (byte) (posY >> 16);
        d[o + 8] = (byte) (posY >> 8);
        // Only records that have a param byte keep health, clamped to one unsigned byte.
        if (d[o] > 12) {
            d[o + 13] = (byte) (health < 0 ? 0 : health > 255 ? 255 : health);
        }
        // Clears the flag bit that event action 2 sets to let a record appear, so this actor does
        // not come back and no longer blocks event condition 3.
        if (!alive || health <= 0 && type >= 16) {
            d[o + 3] &= ~8;
        }
    }

    public void destroy() {
        // The slot may already hold a newer actor; only this one's own entry is cleared.
        if (World.s_actors != null && id < World.s_actors.length && World.s_actors[id] == this) {
            World.s_actors[id] = null;
        }
        // Only a spawned child ends with its owner; a child that has a scene record is left alive.
        if (child != null && child.id >= World.s_actorCount) {
            child.alive = false;
        }
    }

    /**
     * Takes the state; a band state gets the sprite direction of targetFacing added. A restart
     * plays the animation from its start and restarts the counter.
     */
    public void setState(int s, int restart) {
        // Every state change takes up the pending facing, so targetFacing only shows once a state
        // is set.
        facing = targetFacing;
        if (s <= stateRanges[type * 2]) {
            // A band holds five directions: facings 0..4 use themselves and 5..7 use 3..1. State
            // 10 with facing 6 becomes 12, and drawOverlay mirrors it.
            s = s / 5 * 5 + (facing <= 4 ? facing : 8 - facing);
        }
        // Setting the same state again without a restart keeps the current frame, so calling this
        // every frame does not freeze the animation.
        if (restart != 0 || s != state) {
            progress = 0;
            subProgress = 0;
            animDone = false;
        }
        if (restart != 0) {
            counter = 0;
        }
        state = s;
    }

    public void setMoving(boolean moving) {
        if (!moving) {
            velocityX = 0;
            velocityY = 0;
        }
    }

    public void update() {
        // Velocity is applied once and then cleared, so movers must set it again every frame. A
        // blocked move slides along the wall on whichever single axis is still free.
        if (velocityX != 0 || velocityY != 0) {
            int x = posX + velocityX;
            int y = posY + velocityY;
            if (noClip || World.isWalkable(x >> 8, y >> 8, false)) {
                posX = x;
                posY = y;
            } else if (World.isWalkable(x >> 8, posY >> 8, false)) {
                posX = x;
            } else if (World.isWalkable(posX >> 8, y >> 8, false)) {
                posY = y;
            }
            velocityX = 0;
            velocityY = 0;
        }
        // Knights, units and other types below 33 only move here; their behaviour lies in their
        // own classes.
        if (type < 33) {
            return;
        }
        // Effects: shots fly to their target, attached ones follow their spawner
        switch (type) {
            case 33:
            case 34:
            case 35:
                // A positive counter means a type 35 shot is holding a unit. It rides on the unit
                // until the count runs out or the unit falls, then frees it.
                if (counter > 0) {
                    if (--counter == 0 || target.health <= 0) {
                        ((Unit) target).stalled = false;
                        alive = false;
                    }
                    posX = target.posX;
                    posY = target.posY;
                } else if (target == null || !target.alive) {
                    alive = false;
                } else if (steerStep(target.posX, target.posY)) {
                    if (type == 35 && target instanceof Unit) {
                        ((Unit) target).stalled = true;
                        if (aggressor == player) {
                            Knight.lockdownCount++;
                        }
                        counter = 250;
                    } else {
                        target.receiveHit(aggressor, type == 35 ? 10 : 5);
                        alive = false;
                    }
                }
                break;
            default:
                // Attached effects end with their spawner, and type 48 ends as soon as the spawner
                // has no health.
                if (aggressor != null && (!aggressor.alive || aggressor.health <= 0 && type == 48)) {
                    alive = false;
                } else if (aggressor != null && (spawnX != 0 || spawnY != 0)) {
                    posX = aggressor.posX + spawnX;
                    posY = aggressor.posY + spawnY;
                }
                // The odd entry of stateRanges marks one-shot effects, which end after one full
                // play of their animation.
                if (animDone && stateRanges[type * 2 + 1] == 1) {
                    alive = false;
                }
        }
        // Unlinking lets the spawner's next spawn become its child.
        if (!alive && aggressor != null && aggressor.child == this) {
            aggressor.child = null;
        }
    }

    public void tick() {
        AnimSet a = World.s_anims[type];
        // With no animation, animDone is set at once, so one-shot effects still end.
        if (a == null || a.sequenceCount() == 0) {
            animDone = true;
            return;
        }
        // The state picks a sequence modulo the sequence count, so state 27 in a set of 25 plays
        // sequence 2.
        int seq = state % a.sequenceCount();
        int length = a.sequenceLength(seq);
        // A state change can leave progress beyond a shorter sequence, so it wraps to the start.
        if (progress >= length) {
            progress = 0;
        }
        // The mark is read for the step now showing, before the step advances.
        frameMark = a.sequenceMark(seq, progress);
        // Each step shows for its ticks count of calls, and a tick count of 0 or 1 advances every
        // call. animDone turns true on the wrap and stays true until setState resets it.
        if (++subProgress >= a.sequenceTicks(seq, progress)) {
            subProgress = 0;
            if (++progress >= length) {
                progress = 0;
                animDone = true;
            }
        }
    }

    public void draw(int camX, int camY) {
        tick();
        drawOverlay(camX, camY);
    }

    public void drawOverlay(int camX, int camY) {
        AnimSet a = World.s_anims[type];
        if (a == null || a.sequenceCount() == 0) {
            return;
        }
        int seq = state % a.sequenceCount();
        // Drawing is clipped to the 240×272 play area below the 18-pixel top bar.
        World.s_canvasGraphics.setClip(0, 18, 240, 272);
        // Screen pixels are (position − camera) >> 8, moved down 18 by the bar; band states facing
        // 5..7 are drawn mirrored, matching setState.
        a.drawFrame(a.sequenceFrame(seq, progress % a.sequenceLength(seq)), posX - camX >> 8, (posY - camY >> 8) + 18,
                facing > 4 && state <= stateRanges[type * 2], false);
    }

    /**
     * Creates an actor of the given type at this one, offset by packed (bits 8..15 dx, 0..7 dy in
     * pixels), in a spare slot after the scene's actors. The first one spawned becomes the child.
     */
    public Actor spawn(int newType, int newVariant, int packed) {
        Actor[] slots = World.s_actors;
        int i = World.s_actorCount;
        // The search stops at the last slot even if it is occupied; that occupant is then
        // destroyed and replaced.
        while (i < slots.length - 1 && slots[i] != null) {
            i++;
        }
        // Types 16..32 are Units and 1..15 are Knights; every other type is a plain Actor.
        Actor a = newType >= 16 && newType <= 32 ? new Unit() : newType >= 1 && newType <= 15 ? new Knight() : new Actor();
        a.id = i;
        a.type = newType;
        a.variant = newVariant;
        // Signed bytes: packed 0x10F0 gives dx 16 and dy −16 pixels, so spawnX is 4096 and spawnY
        // is −4096.
        a.spawnX = (byte) (packed >> 8) << 8;
        a.spawnY = (byte) packed << 8;
        a.posX = a.targetX = a.goalX = posX + a.spawnX;
        a.posY = a.targetY = a.goalY = posY + a.spawnY;
        a.facing = a.targetFacing = facing;
        a.aggressor = this;
        // A spawn inherits the spawner's target, or else targets the spawner itself.
        a.target = target != null ? target : this;
        a.depth = depth + 1;
        a.health = 1;
        a.speed = 1536;
        a.params = params;
        // Effects (33 and up) start in the state given by the variant; other types start in state
        // 0.
        a.setState(newType >= 33 ? newVariant : 0, 1);
        if (slots[i] != null) {
            slots[i].destroy();
        }
        slots[i] = a;
        if (child == null) {
            child = a;
        }
        return a;
    }

    public void receiveHit(Actor from, int damage) {
        // Actors already down ignore hits, so each kill is counted once.
        if (health <= 0) {
            return;
        }
        aggressor = from;
        health -= damage;
        if (health <= 0) {
            // Units score 100 points per kill; the player's death raises isDead.
            if (type >= 16 && type <= 32) {
                World.s_kills++;
                World.s_points += 100;
            } else if (this == player) {
                isDead = true;
            }
        }
    }

    /** Aims targetFacing (0 up, clockwise to 7) at the point. */
    public void faceToward(int x, int y, boolean eightWay) {
        int dx = x - posX;
        int dy = y - posY;
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // At the same point the facing stays unchanged.
        if (ax == 0 && ay == 0) {
            return;
        }
        // Near-vertical when |dx| < 0.4·|dy|: dx 1 and dy −10 gives 5 < 20, facing 0. The
        // near-horizontal test is the mirror of this, and anything between is a diagonal.
        if (ax * 5 < ay * 2) {
            targetFacing = (byte) (dy < 0 ? 0 : 4);
        } else if (ay * 5 < ax * 2) {
            targetFacing = (byte) (dx < 0 ? 6 : 2);
        } else if (dx > 0) {
            targetFacing = (byte) (dy < 0 ? 1 : 3);
        } else {
            targetFacing = (byte) (dy < 0 ? 7 : 5);
        }
    }

    /** Sets the velocity toward the point at this actor's speed; true when it gets there now. */
    public boolean steerStep(int x, int y) {
        int d = approxDistance(x, y);
        if (d <= speed) {
            // Within one step the velocity is the exact remainder, so the actor lands on the
            // point.
            velocityX = x - posX;
            velocityY = y - posY;
            return true;
        }
        // The long product avoids overflow. dx 3000, dy 0 and speed 512 give d 3000 and velocityX
        // 512.
        velocityX = (int) ((long) (x - posX) * speed / d);
        velocityY = (int) ((long) (y - posY) * speed / d);
        return false;
    }

    /** True when a wall lies on one of the steps between here and the point. */
    public boolean isObstructed(int x, int y, int steps, boolean checkFlag) {
        for (int i = 1; i <= steps; i++) {
            // Samples the steps points along the line, the last of them being the point itself;
            // with steps of 0 or less the loop does not run and the result is false.
            if (!World.isWalkable(posX + (x - posX) / steps * i >> 8, posY + (y - posY) / steps * i >> 8, checkFlag)) {
                return true;
            }
        }
        return false;
    }

    /** True when the actor is on screen, margin pixels around the camera included. */
    public boolean isOnScreen(int camX, int camY, int margin) {
        // The view is 240×272 pixels, converted to fixed point along with the margin.
        return posX >= camX - (margin << 8) && posX <= camX + (240 + margin << 8)
                && posY >= camY - (margin << 8) && posY <= camY + (272 + margin << 8);
    }

    public int approxDistance(int x, int y) {
        return approxDistance(posX, posY, x, y);
    }

    /** A guard post ends when destroyed; the flag spawns its explosion. */
    public void endIfDestroyed(boolean explode) {
        if (health <= 0 && alive) {
            if (explode) {
                spawn(50, 0, 0);
            }
            variant = 0;
            alive = false;
        }
    }

    public int clampCoord(int value, int origin, int range) {
        return clamp(value, origin, origin + range);
    }

    public static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    public static int randomRange(int low, int high) {
        // The mask makes the value non-negative, so the result lies in low..high with both ends
        // included.
        return low + (s_random.nextInt() & 0x7fffffff) % (high - low + 1);
    }

    /**
     * Estimates distance as the larger axis difference plus min² × 110 / max / 256, roughly max +
     * 0.43·min²/max. Differences of 768 and 1024 give 1024 + 247 = 1271, against the exact 1280.
     * Equal points give 0.
     */
    public static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        if (dy >= dx) {
            if (dy == 0) {
                return 0;
            } else {
                // The long product keeps dx² × 110 from overflowing for large fixed-point
                // differences.
                return dy + (int) ((long) dx * dx * 110 / dy >> 8);
            }
        } else if (dx == 0) {
            return 0;
        } else {
            return dx + (int) ((long) dy * dy * 110 / dx >> 8);
        }
    }

    public static void clearStatics() {
        player = null;
        selected = null;
        background = null;
        partner = null;
        commander = null;
        candidate = null;
        scanActor = null;
        escorting = false;
        selectionIndex = -1;
        focusIndex = -1;
        lockTimer = 0;
        isDead = false;
        // A fresh anchor is made here because updateAll writes its position every frame.
        anchor = new Actor();
    }

    /** Brings the focus actor, lost off screen, back beside the player. */
    public static void respawnFocus() {
        Actor a = World.s_actors[focusIndex];
        // Offsets << 7 are 40 pixels, so the actor is placed 40 pixels behind the player's facing.
        // focusIndex must name a filled slot.
        a.posX = a.targetX = player.posX - (DIRECTION_OFFSETS[player.facing][0] << 7);
        a.posY = a.targetY = player.posY - (DIRECTION_OFFSETS[player.facing][1] << 7);
    }

    public static void updateHudSprite() {
        // Frames 0..3 are shown on foot and 4..7 in the vehicle. They cycle every 8 frames, or
        // every 2 when health is below 30.
        s_hudFrame = (selected != null ? 4 : 0) + (player.health < 30 ? World.s_frameCount / 2 : World.s_frameCount / 8) % 4;
    }

    public static void drawHudSprite(int x, int y) {
        World.s_canvasGraphics.setClip(x, y, 32, 28);
        hudSprite.drawFrame(s_hudFrame, x, y, false, false);
        // Restores the full 240×320 clip for later drawing.
        World.s_canvasGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Ends the mission now: a living player has won, the training ends on its own screen. The time
     * played stops where the pause of the map screen began.
     */
    public static void endMission() {
        // State 12 is the map screen's pause; ending there counts time only up to the pause's
        // start.
        long end = World.s_gameState == 12 ? Knight.pauseStartMillis : System.currentTimeMillis();
        Knight.playedMillis = end - Knight.startTimeMillis - Knight.pausedMillis;
        World.s_stateTimer = 0;
        // Scene 4 with a living player goes to state 22; every other case goes to 14.
        World.s_gameState = (byte) (World.s_sceneCur == 4 && player.health > 0 ? 22 : 14);
    }

    /**
     * Runs each frame of play: the player's keys as Knight's commands, the camera, and the
     * mission's event table. Each event is [scene, condition, a, b, action, c, d]: condition 0 at
     * once, 1 after a * 10 frames, 2 the player within a * 8 pixels of record b, 3 no enemy left,
     * 4 no message showing; action 0 shows string c as message type d, 1 ends the mission, 2 lets
     * record c appear.
     */
    public static void updateAll(boolean start) {
        if (start) {
            hudSprite = World.s_anims[72];
            World.s_eventFrames = 0;
            // Finds the first event of the current scene. runEvent then handles one event at a
            // time and stops at the first event of another scene.
            for (World.s_eventIndex = 0; World.s_eventIndex < World.s_sceneEntryCount
                    && World.s_sceneEntries[World.s_eventIndex][0] != World.s_sceneCur; World.s_eventIndex++) {
            }
            if (World.speedBoost) {
                Knight.abilityLimit = 800;
                Knight.abilityDuration = 10;
            }
        } else if (player.health > 0) {
            readKeys();
        }
        Actor focus = selected != null ? selected : player;
        if (selected != null) {
            // The vehicle and its child ride at the player's position.
            selected.posX = selected.child.posX = player.posX;
            selected.posY = selected.child.posY = player.posY;
        }
        // Offsets of 120 and 136 pixels centre the focus, and the clamp keeps the 240×272 view
        // inside the map.
        cameraX = clamp(focus.posX - 30720, 0, World.s_mapFixedWidth - 61440);
        cameraY = clamp(focus.posY - 34816, 0, World.s_mapFixedHeight - 69632);
        cameraRight = cameraX + 61440;
        cameraBottom = cameraY + 69632;
        // 80 × 192 is 15360, so the anchor sits 60 pixels ahead, or about 42 pixels on each axis
        // on a diagonal.
        anchor.posX = player.posX + DIRECTION_OFFSETS[player.facing][0] * 192;
        anchor.posY = player.posY + DIRECTION_OFFSETS[player.facing][1] * 192;
        if (!start && World.s_eventIndex < World.s_sceneEntryCount) {
            runEvent(World.s_sceneEntries[World.s_eventIndex]);
        }
    }

    private static void runEvent(byte[] e) {
        // Once the index reaches another scene's events, nothing more fires.
        if (e[0] != World.s_sceneCur) {
            return;
        }
        switch (e[1]) {
            case 1:
                // e[2] of 3 waits 30 frames, counted from when this event became current.
                if (++World.s_eventFrames < e[2] * 10) {
                    return;
                }
                break;
            case 2:
                int o = World.s_actorOffsets[e[3]];
                // The record's coordinates are in pixels, so the player's position is shifted down
                // to match; e[2] of 4 means within 32 pixels.
                if (approxDistance(player.posX >> 8, player.posY >> 8, World.readShortAt(World.s_sceneData, o + 5),
                        World.readShortAt(World.s_sceneData, o + 7)) > e[2] * 8) {
                    return;
                }
                break;
            case 3:
                for (int i = 0; i < World.s_actorCount; i++) {
                    int r = World.s_actorOffsets[i];
                    byte t = World.s_sceneData[r + 1];
                    // A unit of type 16..31 blocks while its record is present and its actor is
                    // either not loaded or still alive.
                    if (t >= 16 && t <= 31 && (World.s_sceneData[r + 3] & 8) != 0
                            && (World.s_actors[i] == null || World.s_actors[i].health > 0)) {
                        return;
                    }
                }
                break;
            case 4:
                if (World.s_messageCount > 0) {
                    return;
                }
                break;
        }
        // The counter restarts for the next event, and the index moves on before the action, so
        // each event fires once.
        World.s_eventFrames = 0;
        World.s_eventIndex++;
        switch (e[4]) {
            case 0:
                World.queueMessage(0, World.s_strings[e[5]], e[6]);
                break;
            case 1:
                endMission();
                break;
            case 2:
                World.s_sceneData[World.s_actorOffsets[e[5]] + 3] |= 8;
                break;
        }
    }

    /**
     * Arrows or 2/4/6/8 walk, 5 or fire strikes, 1 locks down, 3 cloaks, 0 boards or leaves the
     * vehicle nearby. Cloak asked for while it recharges, and not bought, offers the upgrade.
     */
    private static void readKeys() {
        int held = World.s_keyHeld;
        int pressed = World.s_keyPressed;
        // Each mask joins an arrow key and a digit key; dy −1 means up.
        int dy = (held & 0x201) != 0 ? -1 : (held & 0x8002) != 0 ? 1 : 0;
        int dx = (held & 0x804) != 0 ? -1 : (held & 0x2008) != 0 ? 1 : 0;
        if (held != 0) {
            player.counter = 0;
        }
        if (dx != 0 || dy != 0) {
            // Picks the facing whose DIRECTION_OFFSETS signs match the keys, so up with right
            // gives facing 1.
            for (int d = 0; d < 8; d++) {
                if (DIRECTION_OFFSETS[d][0] == dx * 80 && DIRECTION_OFFSETS[d][1] == dy * 80) {
                    player.targetFacing = (byte) d;
                }
            }
            // The target is set 16 pixels ahead each frame a key is held.
            player.targetX = player.posX + (dx << 12);
            player.targetY = player.posY + (dy << 12);
            Knight.pendingCommand = 2;
        }
        // One command per frame, chosen in this order: strike, lockdown, cloak, vehicle.
        if ((pressed & 0x1010) != 0) {
            Knight.pendingCommand = 1;
        } else if ((pressed & 0x100) != 0) {
            Knight.pendingCommand = 3;
        } else if ((pressed & 0x400) != 0) {
            // Shows the upgrade offer (state 110, option 2) only while the cloak is active and its
            // timer is not −1, and only if the upgrade is not bought.
            if (Knight.abilityActive && Knight.abilityTimer != -1 && !World.speedBoost) {
                World.s_gameState = 110;
                World.menuOption = 2;
                World.dialogLines = World.wrapText(World.dialogTexts[2], World.midlet.world.panelWidth - 20);
            } else {
                Knight.pendingCommand = 4;
            }
        } else if ((pressed & 0x20000) != 0) {
            if (selected == null) {
                // Looks through layer 1 of the sorted actors for a living type 6 within 32 pixels
                // of the player; the last match found is chosen.
                for (int i = World.s_layerStarts[1]; i < World.s_layerStarts[2]; i++) {
                    candidate = World.s_sortBuf[i];
                    if (candidate.type == 6 && candidate.health > 0 && candidate.approxDistance(player.posX, player.posY) < 0x2000) {
                        selectionIndex = candidate.id;
                        Knight.pendingCommand = 11;
                    }
                }
                candidate = null;
            } else {
                // Already aboard, the same key leaves the vehicle.
                Knight.pendingCommand = 11;
            }
        }
    }
}
