/*
 * Every game object is an Actor whose numeric kind chooses its behavior: the hero, enemies, shots,
 * pickups, breakables, triggers, camera markers and hit effects. Level records build actors
 * through the short[] constructor, and spawnSprite, spawnEffect and spawnProjectile create more
 * while the game runs. Each tick, updateMonster moves the actor on an 8-bit fixed-point position
 * and then runs the state machine for its kind (updateEnemy, updateBoss, updateHeavyEnemy,
 * updateMarker, updateSwitch, updateSpawner). updateAndRender draws the actor and steps its
 * animation. setState restarts the animation and marks the boxes dirty, and updateBounds must have
 * run before any boxesOverlap test reads them. Combat state that affects many actors at once, such
 * as the combo freeze, boost drain, hit cooldown, arena ids, enraged and pulledEnemy, lives in
 * static fields shared by all instances.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements LevelStats, ActionTables {
    /**
     * Sub-pixel position with 8 fractional bits, so worldX is fixedX >> 8. worldX 100 corresponds
     * to fixedX 25600. Velocities use the same scale, so velX 1024 moves 4 pixels per tick and 256
     * moves one pixel.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Bit flags read across the class. Bit 0x01 mirrors facingLeft and flips frame offsets. Bit
     * 0x10 makes updateAndRender draw only while isInRange holds. Bit 0x80 stops drawing, and the
     * death blinks toggle it. Bit 0x40 stops advanceFrame and is cleared by setState. Bit 0x20 is
     * set or cleared by applyCommand command 1.
     */
    public int flags;
    /**
     * Says how a trigger record fires, read from data[4]. For kind 6, 0 fires on body contact, 1
     * fires as soon as canTrigger is set, and 2 needs canTrigger plus contact and a key press. The
     * arena-lock marker uses 0 and 1 the same way against its attack box.
     */
    private int triggerMode;
    /**
     * The state in force before the last real setState. The kind 12 windup states 1 and 11 read it
     * to resume the attack that was chosen just before the windup began.
     */
    private int previousState = -1;
    /**
     * An attack the hero queued during an attack animation, or -1 when none is queued. It is
     * applied only when the current animation finishes, so presses during the animation never cut
     * it short.
     */
    private int pendingState = -1;
    /**
     * Index of the current animation in sheet, and also the logic state that every per-kind switch
     * tests. It stays -1 until setState first runs; kind 2 markers never call it.
     */
    public int state = -1;
    /**
     * Current frame within the animation, ticks spent inside that frame, and total ticks since
     * setState. A negative frameTick switches draw and updateBounds out of animation mode into
     * module or raw-frame mode.
     */
    public int frameIndex;
    public int frameTick;
    public int elapsedTicks;
    /**
     * Boxes stored as {left, top, right, bottom} in world pixels. bounds is the body. attackBounds
     * and outerBounds are filled from the sheet with box arguments 1 and -1. isInRange tests
     * outerBounds against the view.
     */
    public short[] bounds;
    public short[] attackBounds;
    public short[] outerBounds;
    /**
     * Set by setState so the boxes are recomputed at the end of updateMonster or onCollision,
     * before the next tick's overlap tests.
     */
    private boolean boundsDirty;
    public SpriteSheet sheet;
    /**
     * Hit-text effect made by showHitText (kind 150), or an attachment made by spawnIfEmpty.
     * spawnChild replaces this reference without adding the new actor through
     * GameEngine.addEntity.
     */
    public Actor childSprite;
    /**
     * Second attached actor: the hero's shadow from spawnShadow, or kind 12's projectile or
     * revival effect. release follows this chain recursively.
     */
    public Actor linkedSprite;
    /**
     * Velocity and acceleration in fixed-point units. updateMonster adds accelX to velX once and
     * then zeroes both accelerations. accelY therefore never affects motion, and accelX must be
     * set again every tick to keep pushing.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    /**
     * Integer pixel position. Code may write it directly: updateMonster rebases fixedX and fixedY
     * on it before moving, so the write is kept.
     */
    public int worldX;
    public int worldY;
    public int sortKey;
    /**
     * Coarse screen distance computed by isInRange: the horizontal offset in 120-pixel steps plus
     * the vertical offset in 160-pixel steps. Spawned actors start at 0.
     */
    public int distance = 10;
    /**
     * Largest distance at which isInRange still tests the view box. It is 1 by default, and 2 for
     * the kinds listed in the constructor and for spawned pickups and hazards.
     */
    private int activeRange = 1;
    public boolean facingLeft;
    public boolean upHeld;
    public boolean downHeld;
    /**
     * Level-record identifier, matched by findEntityById, arenaIds and the switch target ids.
     * Spawned actors get -1.
     */
    public int uid;
    /**
     * Type code that chooses the behavior branch in updateMonster and the sprite sheet through
     * typeSheetIndex. The no-argument constructor sets 200 until spawnSprite overwrites it.
     */
    public int kind;
    private int dialogLast;
    /**
     * Set per kind by the constructor or from the spawn argument. applyCommand command 0 adds to
     * it, and child hit text is spawned one below its owner.
     */
    private int depth;
    /**
     * For the hero it is raised to at least 2 every tick. onCollision 31 and 32 OR in bits 8 and 4
     * once it is above 1. updateMarker treats bit 0x20 of the hero's value specially.
     */
    public int stance;
    /**
     * General countdown: the decision delay in enemy idle states, the length of a move, the death
     * blink, and kind 38's random wait.
     */
    public int waitTicks;
    /**
     * Meaning depends on kind: the marker type for kind 2, a string or sprite id for kind 6
     * triggers, the volley counter for kind 12, and the spawner's kind for spawned actors.
     */
    public int subtype;
    public int offsetY;
    private int dialogFirst;
    public int targetIdA;
    public int targetIdB;
    public int targetIdC;
    private int aux3;
    public int paletteId;
    /**
     * Experience given to the hero on the kill. The popup shows it multiplied by 10.
     */
    private int expReward;
    /**
     * Health is stored in hundredths. A record value of 35 gives maxHealth 3500, and a hit with
     * damageDealt 12 subtracts 1200.
     */
    public int maxHealth;
    public int health;
    /**
     * Health removed so far by the current boost drain. The drain stops once this reaches 30
     * percent of maxHealth.
     */
    private int drainProgress;
    /**
     * Damage this actor deals through onCollision 4, before the hero's armor is subtracted. Record
     * enemies store data[12] doubled, and spawned actors copy their spawner's value.
     */
    private int damage;
    /**
     * Set when the kill is credited in onCollision 43. A state-3 switch waits for it on its
     * target.
     */
    private boolean defeated;
    private int healDropChance;
    private int dodgeChance;
    public int hudFrame;
    /**
     * For kind 6 doors: 0 lets any contact through, 1 and 2 need the player moving right or left,
     * and 3 and 4 need moving up or down. Kind 7 also reads it from data[6].
     */
    private int pushDirection;
    /**
     * Number of hazards a kind 7 spawner creates in states 1 to 3, copied from subtype (data[11])
     * at construction.
     */
    private int spawnCount;
    /**
     * Slow-motion state from setTimeScale. While it is set, motion is divided by timeScale and
     * animation runs only on every timeScale-th frame.
     */
    private static boolean timeSlowed;
    private static int timeScale;
    /**
     * Scratch result of spawnSprite and spawnProjectile. Callers read it straight after the call,
     * and several clear it, so it is valid only until the next spawn.
     */
    public static Actor lastSpawned;
    private Actor spawnParent;
    public static Actor pendingTarget;
    /**
     * Tile ids sampled by calcLedgeOffset in the body's column: at the top edge, one row below the
     * top, one row above the probe under the feet, and that probe row.
     */
    private static int tileAtTop;
    private static int tileBelowTop;
    private static int tileAboveBottom;
    private static int tileAtBottom;
    /**
     * Highest tile ids seen by moveWithTiles in the columns just left and right of the body, and
     * whether any of them is a wall (18 or higher). The hero's hurt state reads maxTileLeft and
     * maxTileRight to stop knockback.
     */
    private static int maxTileLeft;
    private static int maxTileRight;
    private static boolean wallLeft;
    private static boolean wallRight;
    /**
     * Cleared by calcLedgeOffset on slopes, on half steps and when the ground lies a full tile
     * deeper. moveWithTiles only snaps out of walls while it stays true.
     */
    private static boolean groundFlag;
    /**
     * Whether moveWithTiles applies the vertical correction. It starts as "moving vertically", and
     * calcLedgeOffset then overrides it for embedded bodies and step tiles.
     */
    private static boolean alignY;
    /**
     * Written only by the hero's updateAndRender: false while the hero is in hit pause, true
     * otherwise. Both hit functions return early while it is false, so enemies cannot be hit again
     * until the pause set by the last hit ends.
     */
    private static boolean canAct;
    /**
     * Damage from the last player or partner hit. It keeps its value between hits. damageTextTimer
     * and damageTextY are set to 30 and the body top on each player hit.
     */
    int damageDealt = 0;
    int damageTextTimer = 0;
    int damageTextY = 0;
    /**
     * Shared timers for weapon effects that takePlayerHit triggers. The combo freeze ends 3000 ms
     * after comboStartMillis, and the boost drain measures elapsed time from boostStartMillis.
     */
    private static long comboStartMillis;
    private static boolean comboActive;
    private static boolean boostActive;
    private static long boostStartMillis;
    /**
     * Sprite sheet per kind, indexed by kind, where -1 leaves sheet null. Shot and summon code
     * also uses entries directly, such as typeSheetIndex[12], [22] and [24].
     */
    public static final int[] typeSheetIndex = {0, 11, -1, -1, -1, 4, -1, -1, -1, -1, -1, -1, 26, -1, 3, -1, -1, -1, -1, -1, 18, 16,
            18, 16, 21, -1, -1, -1, -1, 1, -1, 33, 34, -1, 6, 2, 0, 22, 38, -1, 41, -1, -1};
    /**
     * Shared drawing target used by draw, updateAndRender and the level-up overlay. It must be
     * assigned before any actor is drawn.
     */
    public static Graphics graphics;
    /**
     * Hit pause countdown. A positive value holds the animation, 0 means ready, and -1 marks a
     * countdown that has just finished.
     */
    private int hitPauseTimer = 0;
    /**
     * True for actors created by spawnSprite or spawnProjectile. Killing a spawned actor removes
     * its uid from arenaIds only on stage 9.
     */
    private boolean spawned = false;
    /**
     * Shared by every damage source that hits the hero. A hit sets it to 3 and the hero's update
     * counts it down, so the hero takes at most one hit every 3 ticks.
     */
    private static int hitCooldown;
    /**
     * Counts consecutive ticks in which the hero's fall speed had to be clamped. It resets on any
     * tick below the cap.
     */
    private static int overflowCount;
    private static int tickCount;
    /**
     * Counts ticks spent with GameEngine.paused set. The eighth such tick clears the pause and
     * resets the count.
     */
    private static int shakeTimer;
    /**
     * Whether the hero's input block runs at the end of the tick. Attack and special states clear
     * it, and resumeMovement and the charge states set it.
     */
    private static boolean acceptsInput;
    /**
     * Ticks since startWalking last ran. Past 100, the idle hero switches to its longer idle
     * animation.
     */
    private int idleTimer = 0;
    /**
     * Ticks the attack key has been held for charging. It picks the charge stage, state 9, 10 or
     * 11.
     */
    private static int holdCounter = 0;
    /**
     * Alternate form, toggled on frame 1 of states 16 and 28. It changes which idle, move and
     * attack states the hero uses, and enables the 30 percent weapon effects in takePlayerHit.
     */
    static boolean altMode = false;
    /**
     * worldX at the start of the hero's backstep or the heavy enemy's dash. It is used to stop the
     * move after a fixed distance.
     */
    private int startX = 0;
    /**
     * Set by endRound and cleared nowhere in this class.
     */
    static boolean stopped = false;
    /**
     * Set during hero 0's state 6 close-up. While it is set, enemies in hurt states 14 and 29 hold
     * a frame, and heavy reactions show hit text 3.
     */
    private static boolean specialFreeze = false;
    /**
     * Tutorial countdown, decremented in several stage 11 states. endRound runs once it runs out.
     */
    static long lockTimer = 0L;
    /**
     * Number of attack key releases to swallow before a release starts an attack again.
     */
    static int pauseTicks = 0;
    /**
     * Raised by summonFromTable and the arena lock, lowered by kills. canSummon and kind 6 state 6
     * test it.
     */
    public static int summonCount;
    /**
     * arenaIds holds the uids of enemies caught in an arena lock, packed at the front.
     * summonCount is the number of live entries.
     */
    private static int arenaIdCapacity = 30;
    /**
     * Fixed at 30 slots. Entries past summonCount are left stale rather than cleared.
     */
    public static int[] arenaIds = new int[arenaIdCapacity];
    /**
     * The state-4 pickup that last opened its dialog.
     */
    static Actor lastTarget;
    /**
     * One-shot latch so kind 6 states 3 and 21 fire only once. The latch is shared by all
     * triggers.
     */
    public static boolean exitReached;
    /**
     * Door destination, computed on contact and applied once GameEngine.transitionReverse becomes
     * true.
     */
    private boolean warpPending;
    private int warpX;
    private int warpY;
    /**
     * Gate for triggerMode 1 and 2. triggerSprite sets it, and the constructor sets it only when
     * triggerMode is 0.
     */
    private boolean canTrigger;
    private int pendingEffect = -1;
    /**
     * Action picked by enemy idle states from proximity and random rolls. It decides the next
     * state and the velocity of the move.
     */
    private int nextAction;
    /**
     * 0 when the player is more than 140 pixels away (distance squared above 19600), 2 inside the
     * attack radius, and 1 in between.
     */
    private int proximity;
    /**
     * When set, the move state stops vertical motion once the actor reaches the player's row and
     * ends the move at once.
     */
    private boolean trackY;
    /**
     * The single enemy pulled in by hero 1's state 6. Being static, it allows only one pulled
     * enemy at a time.
     */
    private static Actor pulledEnemy = null;
    /**
     * Records whether the heavy enemy's current attack hit, so it goes to state 7 instead of idle.
     */
    private static boolean landedHit = false;
    /**
     * Remaining health refills for kind 35, set to 2 by its constructor. It is static, so all kind
     * 35 actors share it, and a new one resets it.
     */
    private static int phases;
    /**
     * Start time of the heavy enemy's dash. The dash ends on the first finished animation more
     * than 800 ms later.
     */
    private long dashStartMillis;
    /**
     * Static flag set when a kind 12 finishes its state-8 revival. It moves every kind 12 to its
     * enraged state set, and makes type-4 hits use state 16 instead of 6.
     */
    private static boolean enraged = false;

    /**
     * Drops the box arrays and child references. The linkedSprite chain is released recursively,
     * but childSprite is only unreferenced.
     */
    final void release() {
        bounds = null;
        attackBounds = null;
        outerBounds = null;
        childSprite = null;
        if (linkedSprite != null) {
            linkedSprite.release();
        }
        linkedSprite = null;
    }

    /**
     * Changes state and restarts its animation. Calling it with the current state does nothing, so
     * callers that need a restart zero frameIndex, frameTick and elapsedTicks themselves.
     */
    final void setState(int newState) {
        // For certain kind and state pairs, the current frame's horizontal offset is folded into
        // worldX before leaving the state, so the new animation starts where the old one had moved
        // the sprite. spriteOffsetX must run here, while state and frameIndex still name the old
        // frame.
        if (newState != state) {
            if (kind == 21 || kind == 20 || kind == 8) {
                if (state == 9 || state == 5) {
                    worldX += spriteOffsetX();
                }
            } else if (kind == 23 || kind == 33) {
                if (state == 26 || state == 22) {
                    worldX += spriteOffsetX();
                }
            } else if (kind == 12 ? state == 1 : kind == 22 && (state == 24 || state == 20)) {
                worldX += spriteOffsetX();
            }
            previousState = state;
            state = newState;
            frameIndex = 0;
            frameTick = 0;
            elapsedTicks = 0;
            // Clears the frozen-animation bit so advanceFrame runs in the new state.
            flags &= ~0x40;
            boundsDirty = true;
        }
    }

    /**
     * Reads the x offset of the current animation frame from the sheet's frame table. Records are
     * 7 bytes long when format bit 0x40000 is set and 5 bytes otherwise, and the offset starts at
     * byte 2 of the record.
     */
    private int spriteOffsetX() {
        int frameBase;
        if ((sheet.format & 0x40000) != 0) {
            frameBase = (sheet.frameStart[state] + frameIndex) * 7;
        } else {
            frameBase = (sheet.frameStart[state] + frameIndex) * 5;
        }
        int offset;
        if ((sheet.format & 0x40000) != 0) {
            // 7-byte records hold a 16-bit offset: the low byte is read unsigned through & 0xFF,
            // and the high byte keeps its sign. Bytes 0xF0 and 0xFF give 240 - 256 = -16, which
            // becomes 16 when the sprite is mirrored (flags bit 0).
            if ((flags & 1) != 0) {
                offset = -((sheet.frameData[frameBase + 2] & 0xFF) + ((sheet.frameData[frameBase + 3] << 8)));
            } else {
                offset = (sheet.frameData[frameBase + 2] & 0xFF) + ((sheet.frameData[frameBase + 3] << 8));
            }
        } else {
            // 5-byte records hold one signed byte, so offsets range from -128 to 127, negated when
            // mirrored.
            if ((flags & 1) != 0) {
                offset = -(sheet.frameData[frameBase + 2]);
            } else {
                offset = sheet.frameData[frameBase + 2];
            }
        }
        return offset;
    }

    /**
     * True on the last tick of the last frame. A last frame with duration 0 counts as done at
     * once. With a last frame of duration 3, it is true only while frameTick is 2, because
     * advanceFrame wraps on the next tick. Callers must therefore poll it every tick or miss it.
     */
    final boolean isAnimationDone() {
        if (frameIndex != sheet.frameCount(state) - 1) return false;
        int frames;
        if ((frames = sheet.frameDuration(state, frameIndex)) != 0) {
            if (frameTick != frames - 1) return false;
        }
        return true;
    }

    /**
     * Chooses one of three drawing modes by sign: frameTick >= 0 draws an animation frame,
     * otherwise state >= 0 draws the module with that index, otherwise frameIndex >= 0 draws a raw
     * frame.
     */
    final void draw(int camX, int camY) {
        if (sheet == null) return;
        if (frameTick >= 0) sheet.drawAnimFrame(graphics, state, frameIndex, worldX, worldY, flags, camX, camY);
        else if (state >= 0) sheet.drawModule(graphics, state, worldX, worldY, flags);
        else if (frameIndex >= 0) sheet.drawFrame(graphics, frameIndex, worldX, worldY, flags, camX, camY);
    }

    /**
     * Shows each frame for its duration in ticks and loops the animation. A frame of duration 2
     * lasts two calls: the first makes frameTick 1 and returns, and the second reaches 2, resets
     * it and moves on. A duration of 0 holds the frame until something else changes it.
     */
    final void advanceFrame() {
        if ((flags & 0x40) == 0 && sheet != null && frameTick >= 0) {
            int frames;
            if ((frames = sheet.frameDuration(state, frameIndex)) == 0) return;
            frameTick++;
            elapsedTicks++;
            if (frames > frameTick) return;
            frameTick = 0;
            frameIndex++;
            if (frameIndex >= sheet.frameCount(state)) {
                // Wrapping to frame 0 also clears hitPauseTimer, which re-enables setHitPause,
                // since that call ignores negative timers.
                frameIndex = 0;
                hitPauseTimer = 0;
            }
        }
    }

    /**
     * Recomputes the three boxes from the current frame, offsets them by the position, and returns
     * bounds. Kinds 2, 3, 6, 7 and 147 keep the world-space boxes the constructor built, and kind
     * 154 returns bounds unchanged.
     */
    public final short[] updateBounds() {
        if (kind == 2 || kind == 6 || kind == 3 || kind == 7 || kind == 147) {
            /* bounds for these kinds are set in the constructor */
        } else if (kind == 154) {
            return bounds;
        } else {
            boundsDirty = false;
            // The arrays are allocated once and refilled in place, so a stored reference to bounds
            // sees later updates.
            if (bounds == null) {
                bounds = new short[4];
                attackBounds = new short[4];
                outerBounds  = new short[4];
            }
            if (sheet != null) {
                // Uses the same mode selection as draw, so each box matches what is drawn. The
                // fourth argument, 0, 1 or -1, selects which of the three boxes the sheet fills.
                if      (frameTick >= 0) sheet.animFrameBox(bounds, state, frameIndex, 0, flags, 0, 0);
                else if (state     >= 0) sheet.moduleBox(bounds, state);
                else if (frameIndex>= 0) sheet.frameBox(bounds, frameIndex, 0, flags, 0, 0);
                if      (frameTick >= 0) sheet.animFrameBox(attackBounds, state, frameIndex, 1, flags, 0, 0);
                else                     sheet.frameBox(attackBounds, state, 1, flags, 0, 0);
                if      (frameTick >= 0) sheet.animFrameBox(outerBounds, state, frameIndex, -1, flags, 0, 0);
                else                     sheet.frameBox(outerBounds, state, -1, flags, 0, 0);
            }
            // The sheet boxes are relative to the sprite origin. Adding worldX and worldY to both
            // corners turns them into world coordinates.
            bounds[0] += worldX; bounds[1] += worldY;
            bounds[2] += worldX; bounds[3] += worldY;
            attackBounds[0] += worldX; attackBounds[1] += worldY;
            attackBounds[2] += worldX; attackBounds[3] += worldY;
            outerBounds[0]  += worldX; outerBounds[1]  += worldY;
            outerBounds[2]  += worldX; outerBounds[3]  += worldY;
        }
        return bounds;
    }

    /**
     * Inclusive overlap test on {left, top, right, bottom} arrays. Boxes that only touch count as
     * overlapping, so [0,0,10,10] and [10,5,20,15] overlap. A box shrunk to a single point never
     * overlaps, while a zero-width line still can. Null arrays, or arrays too short to index, give
     * false.
     */
    static boolean boxesOverlap(short[] first, short[] second) {
        if (first == null || second == null) return false;
        try {
            if (first[0] > second[2]) return false;
            if (first[2] < second[0]) return false;
            if (first[1] > second[3]) return false;
            if (first[3] < second[1]) return false;
            if (first[0] == first[2]) {
                if (first[1] == first[3]) return false;
            }
            if (second[0] == second[2]) {
                if (second[1] == second[3]) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decides whether the actor is near enough to be drawn. distance is measured from the point
     * 120,160 past the camera origin. An actor 300 pixels right and 100 down scores 300/120 +
     * 100/160 = 2 + 0 = 2: outside the default activeRange 1, but inside 2.
     */
    public final boolean isInRange() {
        int dx = worldX - (GameEngine.cameraX + 120);
        int dy = worldY - (GameEngine.cameraY + 160);
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        distance = dx / 120 + dy / 160;
        if (distance <= activeRange) {
            // Bounds are refreshed only for nearby actors. A kind 154 without a box counts as in
            // range, and a kind 154 with a box must touch the player. Every other kind needs its
            // outer box to touch the view.
            updateBounds();
            if (kind == 154) {
                if (bounds == null) return true;
                return boxesOverlap(GameEngine.player.bounds, bounds);
            }
            return boxesOverlap(GameEngine.viewBounds, outerBounds);
        }
        return false;
    }

    /**
     * Blank actor for spawnSprite and spawnProjectile, which fill in every field they need.
     */
    public Actor() {
        kind = 200;
    }

    /**
     * Stops the player's horizontal motion into this object from either side while their bodies
     * overlap. It does not push the player out, so the player stays wherever the overlap began.
     */
    private void pushPlayerBack() {
        if (boxesOverlap(GameEngine.player.bounds, bounds)) {
            if (GameEngine.player.worldX <= worldX && GameEngine.player.velX > 0) {
                GameEngine.player.accelX = 0;
                GameEngine.player.velX = 0;
            } else {
                if (GameEngine.player.worldX > worldX && GameEngine.player.velX < 0) {
                    GameEngine.player.accelX = 0;
                    GameEngine.player.velX = 0;
                }
            }
        }
    }

    /**
     * Probes the tile column under worldX at the top and bottom of the body box, with 20 px tiles.
     * It returns how far the bottom edge has sunk into the tile there, and sets alignY and
     * groundFlag as side effects. Tile ids 11 and up count as floor. 12 and 13 rise across the
     * tile, and 14 to 17 and 24 to 27 are half-height steps.
     */
    private int calcLedgeOffset() {
        // Refreshes bounds first, because every probe below reads the current body box.
        updateBounds();
        int offset = 0;
        short top = bounds[1];
        // Probes one pixel below the body, so the probe row is the tile under the feet. With
        // bounds[3] at 159 the probe is 160, the offset is 0 and nothing moves. With 163 the
        // offset is 164 % 20 = 4, and moveWithTiles lifts the actor 4 pixels.
        int bottom = bounds[3] + 1;
        alignY = (velY != 0);
        int tileCol;
        tileAtTop = GameEngine.getTile(tileCol = worldX / 20, top / 20);
        tileBelowTop = GameEngine.getTile(tileCol, top / 20 + 1);
        tileAtBottom = GameEngine.getTile(tileCol, bottom / 20);
        tileAboveBottom = GameEngine.getTile(tileCol, bottom / 20 - 1);
        if (tileAtBottom >= 11) {
            offset = (bottom % 20);
            // Floor at both top probes means the body is embedded in solid tiles, so no vertical
            // snap is applied.
            if (tileAtTop >= 12 && tileBelowTop >= 12) alignY = false;
            else if (tileAboveBottom >= 11) {
                offset += 20;
                tileAtBottom = tileAboveBottom;
                groundFlag = false;
            }
            if ((tileAtBottom < 14 || tileAtBottom > 17) && (tileAtBottom < 24 || tileAtBottom > 27)) {
                // Tile 12 rises with x and tile 13 falls. At worldX 47, 47 % 20 = 7, so the upward
                // correction shrinks by 7 on tile 12 and by 13 on tile 13.
                if (tileAtBottom == 12) {
                    offset -= (worldX % 20);
                    groundFlag = false;
                } else if (tileAtBottom == 13) {
                    offset -= (20 - (worldX % 20));
                    groundFlag = false;
                }
            } else {
                // Half-step tiles use half the slope, with half ranging from 0 to 9. At worldX 47
                // half is 3, so tile 14 shrinks the correction by 3 and then by the fixed 5 below,
                // 8 in all.
                int half = (worldX % 20) >> 1;
                if (tileAtBottom == 14 || tileAtBottom == 24) offset -= half;
                else if (tileAtBottom == 15 || tileAtBottom == 25) offset -= half + 10;
                else if (tileAtBottom == 16 || tileAtBottom == 26) offset -= (10 - half) + 10;
                else if (tileAtBottom == 17 || tileAtBottom == 27) offset -= 10 - half;
                if ((tileAtBottom >= 24 && tileAtBottom <= 27) || (tileAtBottom >= 14 && tileAtBottom <= 17)) offset -= 5;
                groundFlag = false;
                alignY = true;
            }
        }
        return offset;
    }

    /**
     * Keeps the actor on floor tiles and out of wall tiles on a 20-pixel grid. The vertical
     * correction comes first, then the boxes are refreshed and the side columns probed, so the
     * wall tests use the corrected height.
     */
    public final void moveWithTiles(boolean snapX, boolean snapY) {
        groundFlag = true;
        int ledgeOffset = calcLedgeOffset();
        short top = bounds[1];
        wallLeft = false; wallRight = false;
        maxTileLeft = 0; maxTileRight = 0;
        if (alignY) {
            // On ground, the actor is lifted by the sink depth. Otherwise a solid tile at the top
            // edge, other than 23, pushes it down below that tile: a top of 143 moves by 20 - 3 +
            // 1 = 18, to 161.
            if (tileAtBottom >= 11) worldY -= ledgeOffset;
            else if (tileAtTop >= 12 && tileAtTop != 23) worldY += 20 - top % 20 + 1;
        }
        updateBounds();
        // Probes one pixel outside each side, from 10 pixels below the top to 10 above the bottom,
        // one tile row at a time. The loop stops at the first row where a wall appears on either
        // side.
        int probeLeft = bounds[0] - 1;
        int probeRight = bounds[2] + 1;
        int probeTop = bounds[1] + 10;
        int probeBottom = bounds[3] - 10;
        for (int row = probeTop / 20; row <= probeBottom / 20; row++) {
            int tileLeft;
            if ((tileLeft = GameEngine.getTile(probeLeft / 20, row)) > maxTileLeft) {
                maxTileLeft = tileLeft;
                if (tileLeft >= 18) wallLeft = true;
            }
            int tileRight;
            if ((tileRight = GameEngine.getTile(probeRight / 20, row)) > maxTileRight) {
                maxTileRight = tileRight;
                if (tileRight >= 18) wallRight = true;
            }
            if (wallLeft || wallRight) break;
        }
        // Snaps out only on level ground, and only when exactly one side is blocked. Walls on both
        // sides clear both flags and leave the position alone. Both velocity branches push away
        // from whichever side is blocked.
        if (snapX && groundFlag) {
            if (wallLeft == wallRight) {
                wallRight = false; wallLeft = false;
            } else if (velX <= 0) {
                if (wallLeft) {
                    // Moves right until the left edge starts the next tile column. probeLeft 95
                    // gives 20 - 115 % 20 - 1 = 4, so bounds[0] becomes 100. The +20 keeps the
                    // modulo non-negative for probes down to -20.
                    worldX += 20 - ((probeLeft + 20) % 20) - 1;
                    calcLedgeOffset();
                } else {
                    // Moves left by how far the right probe entered its tile. probeRight 105 moves
                    // back 5, leaving bounds[2] at 99, just left of the wall column.
                    worldX -= probeRight % 20;
                    calcLedgeOffset();
                }
            } else {
                if (wallRight) {
                    worldX -= probeRight % 20;
                    calcLedgeOffset();
                } else {
                    worldX += 20 - ((probeLeft + 20) % 20) - 1;
                    calcLedgeOffset();
                }
            }
        }
        updateBounds();
    }

    /**
     * Sets proximity and returns it, using the straight-line distance to the player. With radius
     * 60 and yRange 22, a player 50 pixels across and 10 up gives 2600 < 3600 with 10 < 22, so the
     * result is 2. A yRange of -1 drops the vertical limit.
     */
    private int updateProximity(int unusedArg, int radius, int yRange) {
        int dx = GameEngine.player.worldX - worldX;
        int dy = GameEngine.player.worldY - worldY;
        int distSq;
        if ((distSq = dx * dx + dy * dy) > 19600) proximity = 0;
        else if (distSq < radius * radius && (Math.abs(dy) < yRange || yRange == -1)) proximity = 2;
        else proximity = 1;
        return proximity;
    }

    /**
     * Applies one player hit to this enemy: damage from the hero's table, a critical roll, a
     * reaction state from the reaction tables, hit text, shake, combo and rage bookkeeping, then
     * hit pauses for both. attackType picks the reaction family: 1 for kinds 8, 20, 21 and 22, 2
     * for 23 and 33, 3 for 35, and 4 for 12. animBase shifts every reaction state, by 15 for kind
     * 22.
     */
    private boolean takePlayerHit(int attackType, int animBase) {
        if (!isPlayerAttacking() || !canAct) return false;
        int critical = 0;
        // Normally the enemy body must overlap the player's attack box. Hero 1 in state 8 hits
        // regardless of overlap, as long as its attack box's left edge differs from its worldX.
        if (!boxesOverlap(bounds, GameEngine.player.attackBounds)
                && (GameEngine.playerIndex != 1 || GameEngine.player.state != 8 || GameEngine.player.attackBounds[0] == GameEngine.player.worldX)) {
            return false;
        }
        // The struck enemy becomes GameEngine.bossActor, and its damage label is placed at its
        // body top for 30 ticks. Deaths below clear bossActor again.
        GameEngine.bossActor = this;
        damageTextTimer = 30;
        damageTextY = bounds[1];
        int matched = 0;
        // matched is set when the enemy is already in its reaction states: animBase+6 or +7 for
        // type 1, animBase+23 or +24 for type 2. Those hits use the reaction tables, and all other
        // hits use the heavy tables.
        switch (attackType) {
            case 1:
                if (state == animBase + 6 || state == animBase + 7) matched = 1;
                break;
            case 2:
                if (state == animBase + 23 || state == animBase + 24) matched = 1;
                break;
            default:
                break;
        }
        if (matched != 0) {
            if (GameEngine.playerIndex == 0) {
                for (int row = 0; row < ActionTables.heroADamage.length; row++) {
                    if (ActionTables.heroADamage[row][0] == GameEngine.player.state) {
                        // Damage comes from the row whose column 0 equals the player's state.
                        // Column 1 scales it in tenths: getAttack 40 with a factor of 15 gives
                        // 60. If no row matches, damageDealt keeps its value from the previous
                        // hit.
                        damageDealt = GameEngine.getAttack(GameEngine.equippedWeapon, -1) * ActionTables.heroADamage[row][1] / 10;
                        break;
                    }
                }
            } else {
                for (int row = 0; row < ActionTables.heroBDamage.length; row++) {
                    if (ActionTables.heroBDamage[row][0] == GameEngine.player.state) {
                        damageDealt = GameEngine.getAttack(GameEngine.equippedWeapon, -1) * ActionTables.heroBDamage[row][1] / 10;
                        break;
                    }
                }
            }
            // A critical hit doubles the damage. The chance is 10 plus critBonus out of 100.
            if (GameEngine.randomRange(0, 100) < 10 + GameEngine.critBonus) { GameEngine.shake(10); damageDealt += damageDealt; critical = 1; }
            // Damage in whole points is converted to hundredths: damageDealt 60 removes 6000, and
            // 12000 on a critical.
            health -= damageDealt * 100;
            GameEngine.randomRange(0, 100);
            // Finds the row whose first column equals the player's state. The column at index
            // attackType holds the reaction offset, and -1 there means this attack type causes no
            // reaction.
            for (int row = 0; row < ActionTables.heroAReactions.length; row++) {
                int reactionState;
                if (GameEngine.playerIndex == 0) reactionState = ActionTables.heroAReactions[row][0];
                else reactionState = ActionTables.heroBReactions[row][0];
                if (GameEngine.player.state != reactionState) continue;
                if (ActionTables.heroAReactions[row][attackType] != -1) {
                    if (GameEngine.playerIndex == 0) {
                        if (attackType == 1) {
                            // comboActive and comboStartMillis are static, so one combo hold
                            // freezes every enemy for the same 3 seconds (see updateEnemy). While
                            // it runs, a hit only changes state when it kills.
                            if (comboActive) {
                                if (health <= 0) {
                                    if (kind != 21 && kind != 20) { GameEngine.bossActor = null; setState(26); }
                                    else { GameEngine.bossActor = null; setState(11); }
                                }
                            } else if (GameEngine.equippedWeapon == 3 && altMode && GameEngine.randomRange(1, 101) < 31) {
                                if (kind != 21 && kind != 20) {
                                    if (health <= 0) { GameEngine.bossActor = null; setState(26); }
                                    else { setState(44); comboStartMillis = System.currentTimeMillis(); comboActive = true; }
                                } else {
                                    if (health <= 0) { GameEngine.bossActor = null; setState(11); }
                                    else { setState(45); comboStartMillis = System.currentTimeMillis(); comboActive = true; }
                                }
                            } else if (GameEngine.equippedWeapon == 4 && altMode && GameEngine.randomRange(1, 101) < 31) {
                                setState(animBase + 9);
                            }
                            // The reaction depends on how far into its attack the player is. In
                            // state 3, frames 0 to 5 give animBase+7 and later frames animBase+10.
                            // In state 8, frames below 18 give animBase+4, frames up to 29
                            // animBase+7, and later ones animBase+9. Other states use the table
                            // offset plus animBase.
                            switch (GameEngine.player.state) {
                                case 3:
                                    if (GameEngine.player.frameIndex <= 1) setState(animBase + 7);
                                    else if (GameEngine.player.frameIndex <= 5) setState(animBase + 7);
                                    else setState(animBase + 10);
                                    break;
                                case 4:
                                    setState(animBase + 7);
                                    break;
                                case 5:
                                    setState(animBase + 9);
                                    break;
                                case 7:
                                    if (GameEngine.player.frameIndex < 18) setState(animBase + 7);
                                    else if (GameEngine.player.frameIndex < 22) setState(animBase + 7);
                                    else setState(animBase + 9);
                                    break;
                                case 8:
                                    if (GameEngine.player.frameIndex < 18) setState(animBase + 4);
                                    else if (GameEngine.player.frameIndex < 30) setState(animBase + 7);
                                    else setState(animBase + 9);
                                    break;
                                default:
                                    setState(ActionTables.heroAReactions[row][attackType] + animBase);
                                    break;
                            }
                        } else if (attackType == 2) {
                            if (comboActive) {
                                if (health <= 0) setState(28);
                            } else if (GameEngine.equippedWeapon == 3 && altMode && GameEngine.randomRange(1, 101) < 31) {
                                if (health <= 0) setState(28);
                                else { setState(46); comboStartMillis = System.currentTimeMillis(); comboActive = true; }
                            } else if (GameEngine.equippedWeapon == 4 && altMode && GameEngine.randomRange(1, 101) < 31) {
                                setState(animBase + 26);
                            } else {
                                switch (GameEngine.player.state) {
                                    case 3:
                                        if (GameEngine.player.frameIndex <= 1) setState(animBase + 24);
                                        else if (GameEngine.player.frameIndex <= 5) setState(animBase + 24);
                                        else setState(animBase + 26);
                                        break;
                                    case 4:
                                        setState(animBase + 24);
                                        break;
                                    case 5:
                                        setState(animBase + 26);
                                        break;
                                    case 7:
                                        if (GameEngine.player.frameIndex < 18) setState(animBase + 24);
                                        else if (GameEngine.player.frameIndex < 22) setState(animBase + 24);
                                        else setState(animBase + 26);
                                        break;
                                    case 8:
                                        if (GameEngine.player.frameIndex < 18) setState(animBase + 24);
                                        else if (GameEngine.player.frameIndex < 30) setState(animBase + 24);
                                        else setState(animBase + 26);
                                        break;
                                    default:
                                        setState(ActionTables.heroAHeavyReactions[row][attackType] + animBase);
                                        break;
                                }
                            }
                        } else if (attackType == 3) setState(5);
                        else if (attackType == 4) {
                            if (enraged) setState(16); else setState(6);
                        }
                    } else {
                        if (GameEngine.playerIndex == 0) {
                            for (int row2 = 0; row2 < ActionTables.heroADamage.length; row2++) {
                                if (ActionTables.heroADamage[row2][0] == GameEngine.player.state) { damageDealt = GameEngine.getAttack(GameEngine.equippedWeapon, -1) * ActionTables.heroADamage[row2][1] / 10; break; }
                            }
                        } else {
                            for (int row2 = 0; row2 < ActionTables.heroBDamage.length; row2++) {
                                if (ActionTables.heroBDamage[row2][0] == GameEngine.player.state) { damageDealt = GameEngine.getAttack(GameEngine.equippedWeapon, -1) * ActionTables.heroBDamage[row2][1] / 10; break; }
                            }
                        }
                        if (GameEngine.randomRange(0, 100) < 10 + GameEngine.critBonus) { GameEngine.shake(10); damageDealt += damageDealt; critical = 1; }
                        health -= damageDealt * 100;
                        GameEngine.randomRange(0, 100);
                        if (attackType == 1) {
                            if (comboActive) {
                                if (health <= 0) {
                                    if (kind != 21 && kind != 20) { GameEngine.bossActor = null; setState(26); }
                                    else { GameEngine.bossActor = null; setState(11); }
                                }
                            } else if (GameEngine.equippedWeapon == 3 && altMode && GameEngine.randomRange(1, 101) < 31) {
                                if (kind != 21 && kind != 20) {
                                    if (health <= 0) { GameEngine.bossActor = null; setState(26); }
                                    else { setState(44); comboStartMillis = System.currentTimeMillis(); comboActive = true; }
                                } else {
                                    if (health <= 0) { GameEngine.bossActor = null; setState(11); }
                                    else { setState(45); comboStartMillis = System.currentTimeMillis(); comboActive = true; }
                                }
                            } else if (GameEngine.equippedWeapon == 4 && altMode && GameEngine.randomRange(1, 101) < 31) {
                                setState(animBase + 9);
                            } else {
                                switch (GameEngine.player.state) {
                                    case 6:
                                        if (GameEngine.player.frameIndex <= 18) setState(animBase + 7);
                                        else if (GameEngine.player.frameIndex < 27) setState(animBase + 7);
                                        else setState(animBase + 9);
                                        break;
                                    case 7:
                                        if (GameEngine.player.frameIndex < 18) setState(animBase + 7);
                                        else if (GameEngine.player.frameIndex < 22) setState(animBase + 7);
                                        else setState(animBase + 9);
                                        break;
                                    case 8:
                                        if (GameEngine.player.frameIndex < 18) setState(animBase + 7);
                                        else if (GameEngine.player.frameIndex < 30) setState(animBase + 7);
                                        else setState(animBase + 9);
                                        break;
                                    default:
                                        setState(ActionTables.heroBReactions[row][attackType] + animBase);
                                        break;
                                }
                            }
                        } else if (attackType == 2) {
                            if (comboActive) {
                                if (health <= 0) setState(28);
                            } else if (GameEngine.equippedWeapon == 3 && altMode && GameEngine.randomRange(1, 101) < 31) {
                                if (health <= 0) setState(28);
                                else { setState(46); comboStartMillis = System.currentTimeMillis(); comboActive = true; }
                            } else if (GameEngine.equippedWeapon == 4 && altMode && GameEngine.randomRange(1, 101) < 31) {
                                setState(animBase + 26);
                            } else {
                                switch (GameEngine.player.state) {
                                    case 6:
                                        if (GameEngine.player.frameIndex <= 18) setState(animBase + 24);
                                        else if (GameEngine.player.frameIndex < 27) setState(animBase + 24);
                                        else setState(animBase + 26);
                                        break;
                                    case 7:
                                        if (GameEngine.player.frameIndex < 18) setState(animBase + 24);
                                        else if (GameEngine.player.frameIndex < 22) setState(animBase + 24);
                                        else setState(animBase + 26);
                                        break;
                                    case 8:
                                        if (GameEngine.player.frameIndex < 18) setState(animBase + 24);
                                        else if (GameEngine.player.frameIndex < 30) setState(animBase + 24);
                                        else setState(animBase + 26);
                                        break;
                                    default:
                                        setState(ActionTables.heroBReactions[row][attackType] + animBase);
                                        break;
                                }
                            }
                        } else if (attackType == 3) setState(5);
                        else if (attackType == 4) {
                            if (enraged) setState(16); else setState(6);
                        }
                    }
                    // Weapon 1 in altMode has a 30 percent chance (1 to 30 out of 1 to 100) to
                    // start the boost drain that updateEnemy applies.
                    if (GameEngine.equippedWeapon == 1 && altMode && GameEngine.randomRange(1, 101) < 31) {
                        boostActive = true;
                        drainProgress = 0;
                        boostStartMillis = System.currentTimeMillis();
                    }
                    // Restarts the reaction animation even when setState kept the same state.
                    frameIndex = 0;
                    frameTick = 0;
                    elapsedTicks = 0;
                }
                // Hit text: a critical always shows text 2, 30 pixels up. Otherwise two separate
                // rolls out of 20 run. The first gives text 0 with chance 5/20, the second text 1
                // with 15/20 of what remains, and text 3 follows otherwise. Non-critical hits
                // therefore show text 0 in 25 percent, text 1 in 56.25 percent and text 3 in 18.75
                // percent of cases.
                if (critical != 0) { showHitText(5, 2, false, worldX, worldY - 30); break; }
                if (GameEngine.randomRange(0, 20) < 5) { showHitText(5, 0, false, worldX, worldY - 30); break; }
                if (GameEngine.randomRange(0, 20) < 15) { showHitText(5, 1, GameEngine.player.facingLeft, worldX, worldY - 60); break; }
                showHitText(5, 3, GameEngine.player.facingLeft, worldX, worldY - 60);
                // Only the first matching row is used. With no matching row there is no reaction
                // and no hit text, but the damage has already been taken.
                break;
            }
        } else {
            if (GameEngine.playerIndex == 0) {
                for (int row = 0; row < ActionTables.heroADamage.length; row++) {
                    if (ActionTables.heroADamage[row][0] == GameEngine.player.state) {
                        damageDealt = GameEngine.getAttack(GameEngine.equippedWeapon, -1) * ActionTables.heroADamage[row][1] / 10;
                        break;
                    }
                }
            } else {
                for (int row = 0; row < ActionTables.heroBDamage.length; row++) {
                    if (ActionTables.heroBDamage[row][0] == GameEngine.player.state) {
                        damageDealt = GameEngine.getAttack(GameEngine.equippedWeapon, -1) * ActionTables.heroBDamage[row][1] / 10;
                        break;
                    }
                }
            }
            if (GameEngine.randomRange(0, 100) < 10 + GameEngine.critBonus) { GameEngine.shake(10); damageDealt += damageDealt; critical = 1; }
            health -= damageDealt * 100;
            // Unmatched hits look rows up in the heavy tables, which have no -1 check, so every
            // matching row produces a reaction.
            for (int row = 0; row < ActionTables.heroAHeavyReactions.length; row++) {
                int reactionState;
                if (GameEngine.playerIndex == 0) reactionState = ActionTables.heroAHeavyReactions[row][0];
                else reactionState = ActionTables.heroBHeavyReactions[row][0];
                if (GameEngine.player.state != reactionState) continue;
                if (GameEngine.playerIndex == 0) {
                    if (attackType == 1) {
                        if (comboActive) {
                            if (health <= 0) {
                                if (kind != 21 && kind != 20) { GameEngine.bossActor = null; setState(26); }
                                else { GameEngine.bossActor = null; setState(11); }
                            }
                        } else if (GameEngine.equippedWeapon == 3 && altMode && GameEngine.randomRange(1, 101) < 31) {
                            if (kind != 21 && kind != 20) {
                                if (health <= 0) { GameEngine.bossActor = null; setState(26); }
                                else { setState(44); comboStartMillis = System.currentTimeMillis(); comboActive = true; }
                            } else {
                                if (health <= 0) { GameEngine.bossActor = null; setState(11); }
                                else { setState(45); comboStartMillis = System.currentTimeMillis(); comboActive = true; }
                            }
                        } else if (GameEngine.equippedWeapon == 4 && altMode && GameEngine.randomRange(1, 101) < 31) {
                            setState(animBase + 9);
                        } else {
                            switch (GameEngine.player.state) {
                                case 3:
                                    if (GameEngine.player.frameIndex <= 1) setState(animBase + 4);
                                    else if (GameEngine.player.frameIndex <= 5) setState(animBase + 6);
                                    else setState(animBase + 10);
                                    break;
                                case 4:
                                    setState(animBase + 4);
                                    break;
                                case 5:
                                    setState(animBase + 5);
                                    break;
                                case 6:
                                    setState(animBase + 14);
                                    break;
                                case 7:
                                    if (GameEngine.player.frameIndex < 18) setState(animBase + 4);
                                    else if (GameEngine.player.frameIndex < 22) setState(animBase + 6);
                                    else setState(animBase + 9);
                                    break;
                                case 8:
                                    if (GameEngine.player.frameIndex < 18) setState(animBase + 4);
                                    else if (GameEngine.player.frameIndex < 30) setState(animBase + 6);
                                    else setState(animBase + 9);
                                    break;
                                default:
                                    setState(ActionTables.heroAHeavyReactions[row][attackType] + animBase);
                                    break;
                            }
                        }
                    } else if (attackType == 2) {
                        switch (GameEngine.player.state) {
                            case 3:
                                if (GameEngine.player.frameIndex <= 1) setState(animBase + 21);
                                else if (GameEngine.player.frameIndex <= 5) setState(animBase + 23);
                                else setState(animBase + 27);
                                break;
                            case 4:
                                setState(animBase + 21);
                                break;
                            case 5:
                                setState(animBase + 22);
                                break;
                            case 6:
                                // In this table, hero 0's state 6 only causes a reaction during
                                // frames 0 to 11. Later frames leave the enemy's state unchanged.
                                if (GameEngine.player.frameIndex <= 11) setState(animBase + 39);
                                break;
                            case 7:
                                if (GameEngine.player.frameIndex < 18) setState(animBase + 21);
                                else if (GameEngine.player.frameIndex < 22) setState(animBase + 23);
                                else setState(animBase + 26);
                                break;
                            case 8:
                                if (GameEngine.player.frameIndex < 18) setState(animBase + 21);
                                else if (GameEngine.player.frameIndex < 30) setState(animBase + 23);
                                else setState(animBase + 26);
                                break;
                            default:
                                setState(ActionTables.heroAHeavyReactions[row][attackType] + animBase);
                                break;
                        }
                    } else if (attackType == 3) setState(5);
                    else if (attackType == 4) {
                        if (enraged) setState(16); else setState(6);
                    }
                } else if (attackType == 1) {
                    if (comboActive) {
                        if (health <= 0) {
                            if (kind != 21 && kind != 20) { GameEngine.bossActor = null; setState(26); }
                            else { GameEngine.bossActor = null; setState(11); }
                        }
                    } else if (GameEngine.equippedWeapon == 3 && altMode && GameEngine.randomRange(1, 101) < 31) {
                        if (kind != 21 && kind != 20) {
                            if (health <= 0) { GameEngine.bossActor = null; setState(26); }
                            else { setState(44); comboStartMillis = System.currentTimeMillis(); comboActive = true; }
                        } else {
                            if (health <= 0) { GameEngine.bossActor = null; setState(11); }
                            else { setState(45); comboStartMillis = System.currentTimeMillis(); comboActive = true; }
                        }
                    } else if (GameEngine.equippedWeapon == 4 && altMode && GameEngine.randomRange(1, 101) < 31) {
                        setState(animBase + 9);
                    } else {
                        switch (GameEngine.player.state) {
                            case 6:
                                if (GameEngine.player.frameIndex <= 18) setState(animBase + 4);
                                else if (GameEngine.player.frameIndex < 27) setState(animBase + 6);
                                else setState(animBase + 9);
                                break;
                            case 7:
                                if (GameEngine.player.frameIndex < 18) setState(animBase + 4);
                                else if (GameEngine.player.frameIndex < 22) setState(animBase + 6);
                                else setState(animBase + 9);
                                break;
                            case 8:
                                if (GameEngine.player.frameIndex < 18) setState(animBase + 4);
                                else if (GameEngine.player.frameIndex < 30) setState(animBase + 6);
                                else setState(animBase + 9);
                                break;
                            default:
                                setState(ActionTables.heroBHeavyReactions[row][attackType] + animBase);
                                break;
                        }
                    }
                } else if (attackType == 2) {
                    switch (GameEngine.player.state) {
                        case 6:
                            if (GameEngine.player.frameIndex <= 18) setState(animBase + 21);
                            else if (GameEngine.player.frameIndex < 27) setState(animBase + 23);
                            else setState(animBase + 26);
                            break;
                        case 7:
                            if (GameEngine.player.frameIndex < 18) setState(animBase + 21);
                            else if (GameEngine.player.frameIndex < 22) setState(animBase + 23);
                            else setState(animBase + 26);
                            break;
                        case 8:
                            if (GameEngine.player.frameIndex < 18) setState(animBase + 21);
                            else if (GameEngine.player.frameIndex < 30) setState(animBase + 23);
                            else setState(animBase + 26);
                            break;
                        default:
                            setState(ActionTables.heroBHeavyReactions[row][attackType] + animBase);
                            break;
                    }
                } else if (attackType == 3) setState(5);
                else if (attackType == 4) {
                    if (enraged) setState(16); else setState(6);
                }
                if (GameEngine.equippedWeapon == 1 && altMode && GameEngine.randomRange(1, 101) < 31) {
                    boostActive = true;
                    drainProgress = 0;
                    boostStartMillis = System.currentTimeMillis();
                }
                // During the hero 0 close-up, every heavy hit shows text 3, 30 pixels up.
                if (specialFreeze) { showHitText(5, 3, GameEngine.player.facingLeft, worldX, worldY - 30); break; }
                if (critical != 0) { showHitText(5, 2, false, worldX, worldY - 30); break; }
                if (GameEngine.randomRange(0, 20) < 5) { showHitText(5, 0, false, worldX, worldY - 30); break; }
                if (GameEngine.randomRange(0, 20) < 15) { showHitText(5, 1, GameEngine.player.facingLeft, worldX, worldY - 60); break; }
                showHitText(5, 3, GameEngine.player.facingLeft, worldX, worldY - 60);
                break;
            }
        }
        // Column 3 of the player's hit-pause row is a screen shake strength. A value of 0 or less
        // shakes nothing.
        for (int idx = 0; idx < ActionTables.hitPauseTable.length; idx++) {
            if (GameEngine.player.state != ActionTables.hitPauseTable[idx][0]) continue;
            if (ActionTables.hitPauseTable[idx][3] > 0) GameEngine.shake(ActionTables.hitPauseTable[idx][3]);
            break;
        }
        // Each hit refreshes the combo timer and raises comboCount, which is capped at 999.
        GameEngine.comboTime = System.currentTimeMillis();
        GameEngine.hitEffectFrames = 6;
        GameEngine.comboCount++;
        if (!GameEngine.comboSkip) GameEngine.comboSkip = true;
        if (GameEngine.comboCount > 999) GameEngine.comboCount = 999;
        // Rage grows on hits outside altMode, except from the charged states 7 and 8, and is
        // capped at 250.
        if (!altMode && !isPlayerFighting()) {
            GameEngine.rageGauge[GameEngine.playerIndex] += GameEngine.rageGain[GameEngine.playerIndex];
            if (GameEngine.rageGauge[GameEngine.playerIndex] > 250) GameEngine.rageGauge[GameEngine.playerIndex] = 250;
        }
        // Both timers are zeroed first because setHitPause ignores negative values. A timer left
        // at -1 by an earlier countdown would otherwise make the pause below have no effect.
        GameEngine.player.hitPauseTimer = 0;
        hitPauseTimer = 0;
        // In the matching row, column 1 is the player's pause and column 2 the enemy's, both in
        // ticks. Only the first matching row applies.
        for (int idx = 0; idx < ActionTables.hitPauseTable.length; idx++) {
            if (GameEngine.player.state != ActionTables.hitPauseTable[idx][0]) continue;
            GameEngine.player.setHitPause(ActionTables.hitPauseTable[idx][1]);
            setHitPause(ActionTables.hitPauseTable[idx][2]);
            break;
        }
        // A hit that passed the overlap test always returns true, whether or not a reaction row
        // matched.
        return true;
    }

    /**
     * A partner's attack box can damage this enemy independently of the player's. It sets
     * bossActor only when none is set, and uses getAttack with argument 0, without the crit
     * roll or the reaction tables.
     */
    private boolean takePartnerHit() {
        if (!canAct) return false;
        if (GameEngine.partnerActive && GameEngine.partnerActor != null && boxesOverlap(bounds, GameEngine.partnerActor.attackBounds)) {
            if (GameEngine.bossActor == null) GameEngine.bossActor = this;
            // Movable enemies take a kind-specific hurt state: 21 for kinds 23 and 33, 5 for 35,
            // and 6 or 16 for kind 4. Others go to 19 if they are kind 22, and to 4 otherwise.
            if (GameEngine.isMovable(this)) {
                if (kind == 23 || kind == 33) setState(21);
                else if (kind == 35) setState(5);
                else if (kind == 4) {
                    if (enraged) setState(16); else setState(6);
                }
            } else if (kind != 21 && kind == 22) {
                setState(19);
            } else {
                setState(4);
            }
            // Restarts the hurt animation even if the state did not change. Nothing here limits
            // damage to one hit per partner swing: every call while the boxes overlap and canAct
            // holds deals damage again.
            frameIndex = 0;
            frameTick = 0;
            elapsedTicks = 0;
            damageDealt = GameEngine.getAttack(GameEngine.equippedWeapon, 0);
            health -= damageDealt * 100;
            showHitText(5, GameEngine.randomRange(0, 2), GameEngine.player.facingLeft, worldX, worldY - 60);
            GameEngine.comboTime = System.currentTimeMillis();
            GameEngine.hitEffectFrames = 6;
            GameEngine.comboCount++;
            if (!GameEngine.comboSkip) GameEngine.comboSkip = true;
            if (GameEngine.comboCount > 999) GameEngine.comboCount = 999;
            return true;
        }
        return false;
    }

    /**
     * Clears time scaling, spawn handles, the hit cooldown and the engine's player references. The
     * combo, boost, arena, enraged, phases and altMode statics are not reset here.
     */
    public static void resetStatics() {
        timeSlowed = false;
        timeScale = 1;
        lastSpawned = null;
        pendingTarget = null;
        hitCooldown = 0;
        GameEngine.player = null;
        GameEngine.leadEntity = null;
    }

    /**
     * Builds an actor from a level record: [0] is the kind, [1] the uid, [2] and [3] the position,
     * [5] the initial state, and [6] the flags with bit 0 as facing. The other slots mean
     * different things per kind.
     */
    public Actor(short[] data) {
        kind = data[0];
        uid = data[1];
        worldX = data[2]; worldY = data[3];
        // The fixed-point copies start at the pixel position, with no fraction.
        fixedX = worldX << 8; fixedY = worldY << 8;
        facingLeft = (data[6] & 1) != 0;
        flags = data[6];
        if (typeSheetIndex[kind] != -1) {
            sheet = GameEngine.getSprite(typeSheetIndex[kind]);
        }
        depth = 100;
        switch (kind) {
            case 0: depth = 100; stance = 2; health = 3; break;
            case 2:
                triggerMode = data[4];
                subtype = data[13];
                offsetY = data[14];
                flags |= 0x10;
                // The marker can fire at once only with triggerMode 0. Other modes wait for
                // triggerSprite to set canTrigger.
                if (triggerMode == 0) canTrigger = true;
                else canTrigger = false;
                break;
            case 3:
                depth = 0; triggerMode = data[4];
                targetIdA = data[12]; targetIdB = data[13]; targetIdC = data[14];
                if (data[5] == 3) flags |= 0x10;
                break;
            // Kind 38 sets a random start delay and falls through, so it also gets activeRange 2.
            case 38: waitTicks = GameEngine.randomRange(0, 100);
            case 4: case 25: case 26: case 27: case 28: case 31: case 32: case 40:
                activeRange = 2; break;
            case 5: depth = 100; break;
            case 6:
                depth = 0; triggerMode = data[4]; pushDirection = data[6];
                subtype = data[11]; targetIdA = data[12];
                aux3 = data[13]; dialogFirst = data[14]; dialogLast = data[15];
                if (triggerMode == 0) canTrigger = true; else canTrigger = false;
                if (data[5] == 6) flags |= 0x10;
                break;
            case 7:
                depth = 0; triggerMode = data[4]; pushDirection = data[6];
                subtype = data[11]; spawnCount = subtype; flags |= 0x10;
                break;
            // Kind 35 sets the shared phases count and falls through into the common enemy setup.
            case 35: phases = 2;
            case 8: case 11: case 12: case 20: case 21: case 22: case 23: case 33:
                depth = 100; paletteId = data[4]; dialogFirst = 1;
                healDropChance = data[8]; targetIdA = data[9];
                // Bit 0x20 of data[6], or data[6] equal to 0 or 1, adds 0xA0 to flags. Its 0x80
                // bit keeps the enemy from being drawn until something clears it.
                if ((data[6] & 0x20) != 0 || data[6] == 0 || data[6] == 1) flags |= 0xA0;
                // The & 0xFFFF reads data[11] as unsigned, so record values up to 65535 scale to a
                // maxHealth of up to 6553500.
                expReward = data[10]; maxHealth = (data[11] & 0xFFFF) * 100;
                health = maxHealth; damage = data[12] << 1;
                dodgeChance = data[13]; defeated = false; break;
            // Kind 9 registers itself with GameEngine as the bonus actor whose state and target
            // ids onCollision 43 reads on every kill.
            case 9: subtype = data[11]; offsetY = data[12]; targetIdA = data[13]; targetIdB = data[14]; targetIdC = data[15]; GameEngine.setBonusActor(this); break;
            case 14: depth = 100; activeRange = 2; subtype = data[9]; targetIdA = data[10]; break;
            case 15: if ((data[6] & 0x20) != 0) flags |= 0xA0; depth = 100; break;
            case 19: subtype = data[9]; offsetY = data[10]; targetIdA = data[11]; dialogFirst = data[12]; aux3 = data[13]; break;
            case 24: depth = 100; subtype = data[2]; targetIdA = data[9];
                if ((data[6] & 0x20) != 0 || data[6] == 0 || data[6] == 1) flags |= 0xA0;
                activeRange = 2; break;
            case 147: depth = 300; subtype = data[7]; offsetY = data[8]; dialogFirst = data[9]; flags |= 0x80; break;
            case 154: depth = 302; break;
            default: break;
        }
        // Kind 2 keeps state -1. Every other kind starts in the state given by data[5].
        if (kind != 2) setState(data[5]);
        // Fixed-box kinds take their body from data[7] and data[8] as offsets, and from data[9]
        // and data[10] as width and height. worldX 100 with data[7] -10 and data[9] 40 spans 90 to
        // 130. Kind 2 also gets an attack box of data[11] by data[12] at its position.
        // updateBounds never moves these boxes.
        if (kind == 154 || kind == 2 || kind == 6 || kind == 3 || kind == 7) {
            bounds = new short[4]; attackBounds = new short[4]; outerBounds = new short[4];
            bounds[0] = (short)(data[7] + worldX);
            bounds[1] = (short)(data[8] + worldY);
            bounds[2] = (short)(bounds[0] + data[9]);
            bounds[3] = (short)(bounds[1] + data[10]);
            if (kind == 2) { attackBounds[0] = (short) worldX; attackBounds[1] = (short) worldY; attackBounds[2] = (short)(attackBounds[0] + data[11]); attackBounds[3] = (short)(attackBounds[1] + data[12]); } }
        else { if (kind == 147) { bounds = new short[4]; attackBounds = new short[4]; outerBounds = new short[4]; bounds[0] = (short) worldX; bounds[1] = (short) worldY; bounds[2] = (short)(bounds[0] + data[12]); bounds[3] = (short)(bounds[1] + data[13]); }
        else updateBounds(); }
        // The main enemy kinds take level-scaled stats that replace the record's. tier is
        // heroLevel / 5, so level 12 uses row 2, clamped against the row count of statsKind22.
        if (kind == 22 || kind == 21 || kind == 20 || kind == 23 || kind == 35 || kind == 12) {
            int tier;
            if ((tier = GameEngine.heroLevel[GameEngine.playerIndex] / 5) >= LevelStats.statsKind22.length) tier = LevelStats.statsKind22.length - 1;
            switch (kind) {
                case 22: hudFrame = 14; expReward = LevelStats.statsKind22[tier][2]; maxHealth = LevelStats.statsKind22[tier][0] * 100; health = maxHealth; damage = LevelStats.statsKind22[tier][1]; break;
                // On stage 11, kind 21 gives no experience, deals no damage, and keeps the
                // record's maxHealth.
                case 21: hudFrame = 16; if (GameEngine.stageIndex != 11) { expReward = LevelStats.statsKind21[tier][2]; maxHealth = LevelStats.statsKind21[tier][0] * 100; health = maxHealth; damage = LevelStats.statsKind21[tier][1]; } else { expReward=0; health=maxHealth; damage=0; } break;
                case 20: hudFrame = 15; expReward = LevelStats.statsKind20[tier][2]; maxHealth = LevelStats.statsKind20[tier][0] * 100; health = maxHealth; damage = LevelStats.statsKind20[tier][1]; break;
                case 23: hudFrame = 17; expReward = LevelStats.statsKind23[tier][2]; maxHealth = LevelStats.statsKind23[tier][0] * 100; health = maxHealth; damage = LevelStats.statsKind23[tier][1]; break;
                case 12: hudFrame = 19; expReward = LevelStats.statsKind12[tier][2]; maxHealth = LevelStats.statsKind12[tier][0] * 100; health = maxHealth; damage = LevelStats.statsKind12[tier][1]; break;
                case 35: hudFrame = 18; expReward = LevelStats.statsKind35[tier][2]; maxHealth = LevelStats.statsKind35[tier][0] * 100; health = maxHealth; damage = LevelStats.statsKind35[tier][1]; break;
                default: break;
            }
        }
    }

    /**
     * Script command handler. Command 0 adds value to depth when it is non-zero. Command 1 clears
     * 0x20 for value 1, sets it for 0, and sets 0x10 for 2. Command 2 removes this actor.
     */
    final void applyCommand(int command, int value) {
        switch (command) {
            case 0:
                if (value != 0) { depth += value; return; }
                break;
            case 1:
                if (value == 1) { flags &= ~0x20; return; }
                if (value == 0) { flags |= 0x20; return; }
                if (value == 2) { flags |= 0x10; return; }
                break;
            case 2: GameEngine.removeEntity(this); break;
            default: break;
        }
    }

    /**
     * A negative hitPauseTimer (set to -1 when a countdown ends) blocks new timers until something
     * resets it to 0.
     */
    private void setHitPause(int timer) {
        if (hitPauseTimer >= 0) hitPauseTimer = timer;
    }

    public final boolean updateAndRender() {
        // Drawing happens only when range gating is off or isInRange holds. The animation step
        // further down runs regardless.
        if ((flags & 0x10) == 0 || isInRange()) {
            // Sheets come from GameEngine by index and are shared by every actor of a kind, so the
            // palette is set before each draw.
            if (kind == 22 || kind == 20 || kind == 21 || kind == 23 || kind == 11) sheet.setPalette(paletteId);
            if (GameEngine.usesStagePalette(kind)) sheet.setPalette(ActionTables.stagePalettes[GameEngine.stageIndex]);
            if ((flags & 0x80) == 0) {
                // During a special flash these kinds are not drawn, and the early return also
                // skips their animation step.
                if (GameEngine.specialFlash && (kind == 4 || kind == 25 || kind == 154 || kind == 26 || kind == 27)) return true;
                if (kind == 34 && GameEngine.zoneActor != null) return true;
                // The level-up burst is drawn on the hero and advanced one frame per draw. It
                // stops as soon as the index reaches the last frame, so that frame is never shown.
                if (kind == 0 && GameEngine.levelUpShowing) {
                    GameEngine.sprites[23].drawAnimFrame(graphics, 0, GameEngine.levelUpFrame, GameEngine.player.worldX, GameEngine.player.worldY, 0, GameEngine.cameraX, GameEngine.cameraY);
                    if (++GameEngine.levelUpFrame == GameEngine.sprites[23].frameCount(0) - 1) GameEngine.levelUpShowing = false;
                }
                // Draws a translucent ellipse (alpha 0x66) under characters, as wide as the body
                // but at least 34 pixels except for kind 24. A 20-pixel body gets a 34-pixel
                // ellipse shifted 7 pixels left.
                if (kind == 0 || kind == 21 || kind == 23 || kind == 33 || kind == 22 || kind == 20
                        || kind == 100 || kind == 24 || kind == 8 || kind == 12 || kind == 11) {
                    int barX = bounds[0] - GameEngine.cameraX;
                    int barY = worldY - GameEngine.cameraY - 5;
                    if (kind == 0 && GameEngine.playerIndex == 1) barY -= 5;
                    int barW;
                    if ((barW = bounds[2] - bounds[0]) < 34 && kind != 24) { barX -= (34 - barW) >> 1; barW = 34; }
                    GameEngine.directGraphics.setARGBColor(0x66000000);
                    graphics.fillArc(barX, barY, barW, 15, 0, 360);
                }
                draw(GameEngine.cameraX, GameEngine.cameraY);
                // Enemies under the boost drain get an extra animated effect drawn on them.
                if (GameEngine.isEnemy(this) && boostActive) GameEngine.sprites[19].drawAnimated(graphics, 0, worldX - GameEngine.cameraX, worldY - GameEngine.cameraY, 0, 0, 0, true);
            }
        }
        // In slow motion only every timeScale-th frame animates. With timeScale 3, that is the
        // frames where frameCounter % 3 is 0.
        if (timeSlowed && GameEngine.frameCounter % timeScale != 0) return true;
        // The hero's animation is frozen while the close-up shows.
        if (kind == 0 && GameEngine.closeUpShowing) return true;
        if (!GameEngine.paused) {
            // A positive hitPauseTimer holds the animation, which is the hit pause. On reaching 0 it
            // is pushed to -1 at once so the next frame animates again. The player cannot act
            // during the pause.
            if (hitPauseTimer > 0) {
                hitPauseTimer--;
                if (hitPauseTimer == 0) hitPauseTimer--;
                if (kind == 0) canAct = false;
            } else {
                advanceFrame();
                if (kind == 0) canAct = true;
            }
        }
        return true;
    }

    /**
     * Reacts to an event from another actor, chosen by typeCode. Code 4 is damage to the hero from
     * other, code 43 credits a kill, and the rest reposition the actor or set stance bits. Boxes
     * are refreshed at the end if a state changed.
     */
    private void onCollision(int typeCode, int stateArg, int unusedArg, Actor other) {
        switch (typeCode) {
            case 4:
                // The hero ignores damage in states 7, 8, 12 and 13.
                if (state == 12 || state == 13 || state == 8 || state == 7) break;
                int hit;
                // Energy loss is other.damage minus the hero's armor, and it is applied only while
                // energy is positive. The hurt reaction still happens at zero energy.
                if (hitCooldown == 0) { hitCooldown = 3; if (GameEngine.currentEnergy[GameEngine.playerIndex] > 0) { GameEngine.currentEnergy[GameEngine.playerIndex] -= other.damage - GameEngine.armorValues[GameEngine.playerIndex]; GameEngine.incrementCounter(3); } hit = 1; }
                else hit = 0;
                if (hit != 0) {
                    GameEngine.player.health = 3;
                    setState(12);
                    showHitText(5, GameEngine.randomRange(0, 2), facingLeft, worldX, worldY - 30);
                    if (!altMode) {
                        // Taking a hit gives 1.5 times the normal rage gain: a rageGain of 10 adds
                        // 15, still capped at 250.
                        GameEngine.rageGauge[GameEngine.playerIndex] += GameEngine.rageGain[GameEngine.playerIndex] * 3 / 2;
                        if (GameEngine.rageGauge[GameEngine.playerIndex] > 250) GameEngine.rageGauge[GameEngine.playerIndex] = 250;
                    }
                }
                break;
            case 6:
                // Sets the state, stops all motion and puts worldX at 0.
                setState(stateArg); worldX = 0; accelY = 0; velY = 0; velX = 0; break;
            case 8: case 24:
                // Moves this actor onto the top-left corner of other's body box, with motion
                // stopped.
                setState(stateArg); accelY = 0; velY = 0; velX = 0; worldX = other.bounds[0]; worldY = other.bounds[1]; break;
            case 20: case 28: GameEngine.player.health = 3; break;
            case 30:
                // Keeps the direction of travel but sets the speed to 1792, 7 pixels per tick.
                setState(stateArg); velX = velX > 0 ? 1792 : -1792; break;
            case 31:
                // Bits are added only once stance is above 1. Otherwise case 32 resets stance to 0
                // when other is within 150 pixels horizontally.
                if (stance > 1) stance |= 8; break;
            case 32: {
                if (stance > 1) { stance |= 4; break; }
                int dxOther;
                if ((dxOther = worldX - other.worldX) > -150 && dxOther < 150) stance = 0;
                break;
            }
            case 43:
                // Kill credit: experience, a popup while fewer than 5 are shown, the kill count,
                // arena bookkeeping, kill power and bonus objectives.
                GameEngine.heroExp[GameEngine.playerIndex] += expReward;
                if (GameEngine.popupCount < 5) { GameEngine.popupValues[GameEngine.popupCount] = expReward * 10; GameEngine.popupOffsets[GameEngine.popupCount] = 80; GameEngine.popupTypes[GameEngine.popupCount] = 0; GameEngine.popupCount++; }
                GameEngine.kills[GameEngine.playerIndex]++;
                // (1L << stageIndex) & 0x200 is non-zero only on stage 9. There, spawned actors
                // are also struck from arenaIds. If uid is not found, found reaches summonCount,
                // nothing shifts, and the count still drops by one.
                if (summonCount > 0 && (!spawned || (1L << GameEngine.stageIndex & 0x200L) != 0L)) {
                    int found;
                    for (found = 0; found < summonCount && arenaIds[found] != uid; found++) { }
                    for (; found < summonCount - 1; found++) arenaIds[found] = arenaIds[found + 1];
                    summonCount--;
                }
                GameEngine.killPower[GameEngine.playerIndex] += expReward;
                // A killPowerLimit of -1 keeps killPower at 0.
                if (GameEngine.killPowerLimit[GameEngine.playerIndex] == -1) GameEngine.killPower[GameEngine.playerIndex] = 0;
                // Lets a state-3 switch that targets this actor fire.
                defeated = true;
                // The bonus actor's state selects the objective. State 1 counts any kill when its
                // subtype is positive. State 2 counts only the three named targets and marks each
                // as defeated.
                if (GameEngine.bonusActor != null) {
                    switch (GameEngine.bonusActor.state) {
                        case 1: if (GameEngine.bonusActor.subtype > 0) GameEngine.bonusHits++; break;
                        case 2:
                            if (GameEngine.bonusActor.targetIdA != -1 && GameEngine.findEntityById(GameEngine.bonusActor.targetIdA) == this) { GameEngine.targetADefeated = true; GameEngine.bonusHits++; }
                            if (GameEngine.bonusActor.targetIdB != -1 && GameEngine.findEntityById(GameEngine.bonusActor.targetIdB) == this) { GameEngine.targetBDefeated = true; GameEngine.bonusHits++; }
                            if (GameEngine.bonusActor.targetIdC != -1 && GameEngine.findEntityById(GameEngine.bonusActor.targetIdC) == this) { GameEngine.targetCDefeated = true; GameEngine.bonusHits++; }
                            break;
                        default: break;
                    }
                }
                // dropLoot switches on other.kind, and the enemy updates pass the actor itself, so
                // the drops depend on the dying actor's own kind.
                dropLoot(other);
                break;
            default: break;
        }
        if (boundsDirty) updateBounds();
    }

    /**
     * Replaces the child. The old child is only unreferenced, and the new one is not added through
     * addEntity.
     */
    private void spawnChild(int typeId, int sheetIdx, int state, int depthArg) {
        if (childSprite != null) childSprite = null;
        spawnSprite(typeId, sheetIdx, state, depthArg);
        childSprite = lastSpawned;
        lastSpawned = null;
    }

    /**
     * Always creates kind 154 on sheet 6 in state 38 at depth 302, whatever the arguments, and
     * keeps it as linkedSprite.
     */
    private void spawnShadow(int unusedA, int unusedB, int unusedC, int unusedD) {
        if (linkedSprite != null) linkedSprite = null;
        spawnSprite(154, 6, 38, 302);
        linkedSprite = lastSpawned;
        lastSpawned = null;
    }

    /**
     * Drop chances are rolled out of 100. The enemy's own healDropChance and dodgeChance control
     * the state-0 and state-4 drops. A state-4 drop ends the method early.
     */
    private void dropLoot(Actor other) {
        switch (other.kind) {
            // Breakables roll twice at 70 percent, once for drop state 0 and once for state 2.
            // About 49 percent drop both and 9 percent drop neither.
            case 14:
                if (GameEngine.randomRange(0, 100) < 70) spawnEffect(101, 28, 0, 0);
                if (GameEngine.randomRange(0, 100) < 70) spawnEffect(101, 28, 2, 0);
                break;
            case 20:
                if (GameEngine.randomRange(0, 100) < 60) spawnEffect(101, 28, 2, 0);
                if (GameEngine.randomRange(0, 100) < healDropChance) spawnEffect(101, 28, 0, 0);
                if (GameEngine.randomRange(0, 100) < dodgeChance) { spawnEffect(101, 28, 4, 0); return; }
                break;
            case 21:
                if (GameEngine.randomRange(0, 100) < 50) spawnEffect(101, 28, 2, 0);
                if (GameEngine.randomRange(0, 100) < healDropChance) spawnEffect(101, 28, 0, 0);
                if (GameEngine.randomRange(0, 100) < dodgeChance) { spawnEffect(101, 28, 4, 0); return; }
                break;
            case 22:
                if (GameEngine.randomRange(0, 100) < 60) spawnEffect(101, 28, 2, 0);
                if (GameEngine.randomRange(0, 100) < healDropChance) spawnEffect(101, 28, 0, 0);
                if (GameEngine.randomRange(0, 100) < dodgeChance) { spawnEffect(101, 28, 4, 0); return; }
                break;
            case 23:
                // For a roll out of 100 this always holds, so kind 23 always drops state 2.
                if (GameEngine.randomRange(0, 100) < 100) spawnEffect(101, 28, 2, 0);
                if (GameEngine.randomRange(0, 100) < healDropChance) spawnEffect(101, 28, 0, 0);
                if (GameEngine.randomRange(0, 100) < dodgeChance) { spawnEffect(101, 28, 4, 0); return; }
                break;
            // Other kinds, such as 8, 12, 33 and 35, drop nothing.
            default: break;
        }
    }

    /**
     * Spawns the actor and registers it with the engine. lastSpawned stays set so the caller can
     * adjust the new actor.
     */
    public final void spawnEffect(int typeId, int sheetIdx, int stateArg, int depthArg) {
        spawnSprite(typeId, sheetIdx, stateArg, depthArg);
        GameEngine.addEntity(lastSpawned);
    }

    /**
     * Creates an actor at this one's position and facing that copies damage and records this
     * actor's kind in subtype; it is not registered. Some type ids get fixed placements and speeds
     * below, set through both the pixel and fixed-point fields. The state parameter shadows the
     * field of the same name.
     */
    public final void spawnSprite(int typeId, int sheetIndex, int state, int depthArg) {
        (lastSpawned = new Actor()).spawned = true;
        lastSpawned.uid = -1; lastSpawned.distance = 0;
        lastSpawned.kind = typeId;
        lastSpawned.sheet = GameEngine.getSprite(sheetIndex);
        lastSpawned.setState(state);
        lastSpawned.depth = depthArg;
        lastSpawned.worldX = worldX; lastSpawned.worldY = worldY;
        lastSpawned.facingLeft = facingLeft;
        lastSpawned.updateBounds();
        lastSpawned.damage = damage;
        // Pickups use subtype to size cash: kinds 20 to 23 give 30 to 49, and any other spawner 50
        // to 99.
        lastSpawned.subtype = kind; lastSpawned.offsetY = 0;
        // Kind 157 appears 70 pixels ahead of the spawner and 30 up. It is range-gated and linked
        // back to its spawner.
        if (typeId == 157) {
            lastSpawned.worldY = worldY - 30;
            lastSpawned.worldX = worldX + (lastSpawned.facingLeft ? -70 : 70);
            lastSpawned.fixedX = lastSpawned.worldX << 8;
            lastSpawned.fixedY = lastSpawned.worldY << 8;
            lastSpawned.flags &= ~0x20; lastSpawned.flags &= ~0x80; lastSpawned.flags |= 0x10;
            lastSpawned.spawnParent = this;
        } else if (typeId == 156) {
            lastSpawned.worldY = worldY - 70;
            lastSpawned.worldX = worldX + (lastSpawned.facingLeft ? -45 : 45);
            lastSpawned.fixedX = lastSpawned.worldX << 8;
            lastSpawned.fixedY = lastSpawned.worldY << 8;
            lastSpawned.velX = lastSpawned.facingLeft ? GameEngine.randomRange(-2048, -1024) : GameEngine.randomRange(1024, 2048);
            if (subtype == 0) lastSpawned.velY = GameEngine.randomRange(-1280, 1280);
            else {
                int roll;
                if ((roll = GameEngine.randomRange(0, 100)) < 33) lastSpawned.velY = -1280;
                else if (roll < 66) lastSpawned.velY = 1280;
                else lastSpawned.velY = 0;
            }
            lastSpawned.flags &= ~0x20; lastSpawned.flags &= ~0x80; lastSpawned.flags |= 0x10;
            lastSpawned.spawnParent = this;
        } else if (typeId == 145) {
            lastSpawned.worldY = worldY - 55;
            lastSpawned.worldX = worldX + (lastSpawned.facingLeft ? -20 : 20);
            lastSpawned.fixedX = lastSpawned.worldX << 8;
            lastSpawned.fixedY = lastSpawned.worldY << 8;
            lastSpawned.velX = lastSpawned.facingLeft ? -2560 : 2560;
            lastSpawned.velY = 0;
            lastSpawned.flags &= ~0x20; lastSpawned.flags &= ~0x80; lastSpawned.flags |= 0x10;
            lastSpawned.spawnParent = this;
        } else if (typeId == 150 && sheetIndex == 0) {
            lastSpawned.worldY = worldY + GameEngine.randomRange(-70, 70);
            lastSpawned.worldX = worldX + GameEngine.randomRange(-70, 70);
            lastSpawned.fixedX = lastSpawned.worldX << 8;
            lastSpawned.fixedY = lastSpawned.worldY << 8;
            lastSpawned.velX = 0; lastSpawned.velY = 0;
            lastSpawned.flags &= ~0x20; lastSpawned.flags &= ~0x80; lastSpawned.flags |= 0x10;
        } else if (typeId == 101) {
            lastSpawned.facingLeft = false;
            lastSpawned.flags &= ~0x20; lastSpawned.flags &= ~0x80; lastSpawned.flags |= 0x10;
            lastSpawned.activeRange = 2;
        } else if (typeId == 155) {
            lastSpawned.worldY = worldY;
        } else if (typeId == 154) {
            lastSpawned.offsetY = 0;
        } else if (typeId == 158) {
            lastSpawned.offsetY = -32;
            lastSpawned.facingLeft = false;
        }
    }

    /**
     * Creates a registered kind 24 hazard at the given point. It faces like the player and copies
     * this actor's damage.
     */
    private void spawnProjectile(int typeId, int sheetIdx, int stateArg, int x, int y) {
        (lastSpawned = new Actor()).spawned = true;
        lastSpawned.uid = -1; lastSpawned.distance = 0; lastSpawned.activeRange = 2;
        lastSpawned.kind = 24;
        lastSpawned.sheet = GameEngine.getSprite(sheetIdx);
        lastSpawned.setState(stateArg);
        lastSpawned.worldX = x; lastSpawned.worldY = y;
        lastSpawned.facingLeft = GameEngine.player.facingLeft;
        lastSpawned.updateBounds();
        lastSpawned.damage = damage;
        lastSpawned.flags &= ~0x20; lastSpawned.flags &= ~0x80; lastSpawned.flags |= 0x10;
        GameEngine.addEntity(lastSpawned);
    }

    /**
     * A scale of 1 turns slow motion off; any other value turns it on.
     */
    static void setTimeScale(int scale) {
        timeScale = scale;
        if (scale == 1) timeSlowed = false;
        else timeSlowed = true;
    }

    /**
     * Per-tick update: moves the actor, runs its kind's logic, refreshes the boxes and syncs the
     * facing bit.
     */
    public final void updateMonster() {
        if (timeSlowed) {
            // Rebases the fixed-point value on worldX so direct pixel writes stick while the
            // fraction is kept. fixedX 25700 (100 and 100/256) with worldX set to 110 becomes
            // 28260, still 100/256 past 110. Since - binds tighter than <<, the whole difference
            // is shifted.
            fixedX += worldX - (fixedX >> 8) << 8;
            fixedY += worldY - (fixedY >> 8) << 8;
            // Slowed motion uses integer division: velX 1024 at timeScale 3 moves 341 units, about
            // 1.33 pixels per tick.
            fixedX += velX / timeScale;
            fixedY += velY / timeScale;
            velX += accelX / timeScale;
            accelX = 0; accelY = 0;
            worldX = fixedX >> 8; worldY = fixedY >> 8;
        } else {
            fixedX += worldX - (fixedX >> 8) << 8;
            fixedY += worldY - (fixedY >> 8) << 8;
            fixedX += velX;
            fixedY += velY;
            velX += accelX;
            accelX = 0; accelY = 0;
            worldX = fixedX >> 8; worldY = fixedY >> 8;
        }
        kindSwitch:
        switch (kind) {
            case 0: {
                // The hero's sheet follows playerIndex every tick, so switching heroes only needs
                // playerIndex to change.
                if (GameEngine.playerIndex == 0) sheet = GameEngine.sprites[0]; else sheet = GameEngine.sprites[1];
                Actor self = this;
                // During a room transition the hero runs none of its logic.
                if (!GameEngine.transitionActive) {
                    // Reaching heroExpNeeded levels up once per check and keeps doing so while
                    // heroExp stays at or above it.
                    if (GameEngine.heroExpNeeded[GameEngine.playerIndex] != -1 && GameEngine.heroExp[GameEngine.playerIndex] >= GameEngine.heroExpNeeded[GameEngine.playerIndex]) GameEngine.levelUp();
                    // The shared hit cooldown is counted down only here, so it runs only while the
                    // hero updates.
                    if (hitCooldown > 0) hitCooldown--;
                    // Running out of energy forces the death state. Repeating setState(13) on
                    // later ticks changes nothing.
                    if (GameEngine.currentEnergy[GameEngine.playerIndex] <= 0) { self.setState(13); GameEngine.levelUpShowing = false; }
                    // Fall speed is capped at 5120, 20 pixels per tick.
                    if (self.velY > 5120) { self.velY = 5120; overflowCount++; }
                    else overflowCount = 0;
                    // While paused the tick ends here, and after eight paused ticks the pause
                    // clears.
                    if (GameEngine.paused) {
                        if (++shakeTimer > 7) { shakeTimer = 0; GameEngine.paused = false; }
                        break;
                    }
                    if (self.stance <= 1) self.stance = 2;
                    if (GameEngine.unlocked[1]) GameEngine.rageGauge[GameEngine.playerIndex] = 250;
                    // Walls and floor are snapped before the state logic runs, so states see the
                    // corrected position.
                    self.moveWithTiles(true, true);
                    if (self.linkedSprite != null) {
                        self.linkedSprite.facingLeft = self.facingLeft;
                        // The shadow is dropped once its animation ends.
                        if (self.linkedSprite.isAnimationDone()) self.linkedSprite = null;
                    }
                    switch (self.state) {
                        case 0: case 21: {
                            // After 100 idle ticks the hero asks for state 1, or 22 in altMode,
                            // and resumeMovement then decides the final state.
                            self.idleTimer++;
                            if (self.idleTimer > 100) {
                                if (altMode) self.setState(22); else self.setState(1);
                            }
                            self.resumeMovement();
                            break;
                        }
                        case 1: case 22: self.resumeMovement(); break;
                        case 2: {
                            // Walking lasts while the key set tested with 61780 is held. The hero
                            // moves at 3328 (13 pixels per tick) horizontally and 1280 (5)
                            // vertically. Releasing stops the hero and returns to idle, and a wall
                            // on the facing side hands over to resumeMovement.
                            tickCount++;
                            // Tutorial step 0 on stage 11 counts lockTimer down while walking and
                            // ends the round when it runs out.
                            if (GameEngine.isHeld(61780) && GameEngine.stageIndex == 11 && GameEngine.tutorialStep == 0 && (lockTimer -= 1L) <= 0L) endRound();
                            if (GameEngine.isHeld(61780)) {
                                if (GameEngine.isHeld(4112)) { self.velX = -3328; self.facingLeft = true; }
                                else if (GameEngine.isHeld(8256)) { self.velX = 3328; self.facingLeft = false; }
                                else self.velX = 0;
                                if (GameEngine.isHeld(33024)) { self.velY = 1280; break; }
                                if (GameEngine.isHeld(16388)) { self.velY = -1280; break; }
                                self.velY = 0;
                                break;
                            }
                            self.velY = 0; self.velX = 0; self.setState(0);
                            if (self.velX < 0 ? wallLeft : (self.velX <= 0 && self.facingLeft ? wallLeft : wallRight)) self.resumeMovement();
                            break;
                        }
                        case 3: case 4: case 5: {
                            acceptsInput = false;
                            // A press during an attack queues a random attack, state 3, 4 or 5,
                            // different from the current one. The loop rerolls on a repeat, so
                            // from state 4 a roll of 40 is rejected.
                            if (GameEngine.isJustPressed(65568)) {
                                do {
                                    int roll;
                                    if ((roll = GameEngine.randomRange(0, 100)) >= 0 && roll < 33) self.pendingState = 3;
                                    else if (roll >= 33 && roll < 66) self.pendingState = 4;
                                    else if (roll >= 66 && roll < 100) self.pendingState = 5;
                                } while (self.pendingState == self.state);
                            }
                            // The shadow move needs boostCharge exactly 300 and empties it.
                            // Queuing it overrides any attack queued above.
                            if (GameEngine.isJustPressed(128) && GameEngine.boostCharge == 300) { GameEngine.boostCharge = 0; self.pendingState = 17; }
                            // The queue is applied only when the animation ends. With nothing
                            // queued, the hero returns to movement.
                            if (self.isAnimationDone()) {
                                if (GameEngine.stageIndex == 11 && GameEngine.tutorialStep == 1 && (lockTimer -= 1L) < 0L) endRound();
                                if (self.pendingState != -1) {
                                    // The shadow is placed on the hero before the state switch, so
                                    // it starts at the same spot.
                                    if (self.pendingState == 17) { self.spawnShadow(154, 6, 38, 302); self.linkedSprite.worldX = self.worldX; self.linkedSprite.worldY = self.worldY; }
                                    self.setState(self.pendingState);
                                    self.pendingState = -1;
                                    break;
                                }
                                self.resumeMovement();
                            }
                            break;
                        }
                        case 6:
                            acceptsInput = false;
                            // On frame 6 the first pass sets closeUpShowing, which stops the
                            // player's animation in updateAndRender. The next pass clears it and
                            // steps to frame 7 by hand, so the event fires once and the animation
                            // resumes.
                            if (self.frameIndex == 6 && GameEngine.playerIndex == 0) {
                                // specialFreeze stays set until this animation ends or the hurt
                                // state clears it.
                                specialFreeze = true;
                                if (GameEngine.closeUpShowing) { GameEngine.closeUpShowing = false; self.frameIndex++; break; }
                                GameEngine.closeUpShowing = true; GameEngine.setScreen(65); GameEngine.specialWhiteout = true;
                            }
                            // Hero 1's state 6 switches to screen 65 at frame 23 instead.
                            if (self.frameIndex == 23 && GameEngine.playerIndex == 1) GameEngine.setScreen(65);
                            if (self.isAnimationDone()) {
                                GameEngine.shake(5);
                                if (GameEngine.playerIndex == 0) { specialFreeze = false; GameEngine.specialWhiteout = false; }
                                self.resumeMovement();
                                if (GameEngine.stageIndex == 11 && GameEngine.tutorialStep == 7) endRound();
                            }
                            break;
                        case 7:
                            acceptsInput = false;
                            // Same one-time close-up on frame 6 as state 6, here for both heroes,
                            // followed by a flash at a frame that depends on the hero.
                            if (self.frameIndex == 6) {
                                if (GameEngine.closeUpShowing) { GameEngine.closeUpShowing = false; self.frameIndex++; break; }
                                GameEngine.closeUpShowing = true; GameEngine.setScreen(65);
                            }
                            if (self.frameIndex == 8 && GameEngine.playerIndex == 0) GameEngine.specialFlash = true;
                            if (self.frameIndex == 13 && GameEngine.playerIndex == 1) GameEngine.specialFlash = true;
                            if (self.isAnimationDone()) {
                                GameEngine.shake(5); GameEngine.specialFlash = false;
                                self.resumeMovement();
                                if (GameEngine.stageIndex == 11 && GameEngine.tutorialStep == 7) endRound();
                            }
                            break;
                        case 8:
                            acceptsInput = false;
                            if (self.frameIndex == 6) {
                                if (GameEngine.closeUpShowing) { GameEngine.closeUpShowing = false; self.frameIndex++; break; }
                                GameEngine.closeUpShowing = true; GameEngine.setScreen(65);
                            }
                            if (self.frameIndex == 22 && GameEngine.playerIndex == 0) GameEngine.specialFlash = true;
                            if (self.frameIndex == 7 && GameEngine.playerIndex == 1) GameEngine.specialFlash = true;
                            if (self.isAnimationDone()) {
                                GameEngine.specialFlash = false;
                                self.resumeMovement();
                                GameEngine.shake(5);
                                if (GameEngine.stageIndex == 11 && GameEngine.tutorialStep == 7) endRound();
                            }
                            break;
                        case 9: case 10: case 11: {
                            acceptsInput = true;
                            if (GameEngine.isJustReleased(65568)) {
                                // Release picks the special by charge: 300 or more gives state 8,
                                // 200 state 7, 100 state 6, and less returns to idle, so a gauge
                                // of 250 gives state 7. break kindSwitch skips the rest of the
                                // hero's tick.
                                if (GameEngine.chargeGauge[GameEngine.playerIndex] >= 300) { self.setState(8); holdCounter = 0; GameEngine.chargeGauge[GameEngine.playerIndex] = 0; break kindSwitch; }
                                if (GameEngine.chargeGauge[GameEngine.playerIndex] >= 200) { self.setState(7); holdCounter = 0; GameEngine.chargeGauge[GameEngine.playerIndex] = 0; break kindSwitch; }
                                if (GameEngine.chargeGauge[GameEngine.playerIndex] >= 100) { self.setState(6); holdCounter = 0; GameEngine.chargeGauge[GameEngine.playerIndex] = 0; break kindSwitch; }
                                if (altMode) self.setState(21); else self.setState(0);
                                GameEngine.chargeGauge[GameEngine.playerIndex] = 0; holdCounter = 0;
                                break kindSwitch;
                            }
                            break;
                        }
                        case 12: {
                            // Being hurt cancels any queued attack.
                            self.pendingState = -1;
                            if (self.childSprite != null) {
                                self.childSprite.facingLeft = self.facingLeft;
                                self.childSprite.worldX = self.worldX;
                                self.childSprite.worldY = self.worldY - 30;
                            }
                            // A tall wall (19 or higher) on the side behind the hero stops the
                            // knockback.
                            if ((self.facingLeft ? maxTileRight : maxTileLeft) >= 19) self.velX = 0;
                            GameEngine.closeUpShowing = false;
                            // Recovery clears every special and charge flag and the combo count.
                            if (self.isAnimationDone()) {
                                specialFreeze = false;
                                holdCounter = 0; GameEngine.chargeGauge[GameEngine.playerIndex] = 0; GameEngine.heldFrames = 0; GameEngine.specialFlash = false; GameEngine.specialWhiteout = false; GameEngine.comboCount = 0; GameEngine.hitEffectFrames = 0;
                                self.childSprite = null;
                                self.resumeMovement();
                            }
                            break;
                        }
                        case 13:
                            // Energy is set to 0 on the first tick of frame 1. The game-over
                            // screen 12 follows when the animation ends, except on stage 11. break
                            // kindSwitch skips the input block.
                            if (self.frameIndex == 1 && self.frameTick == 0) { GameEngine.currentEnergy[GameEngine.playerIndex] = 0; self.childSprite = null; }
                            if (self.isAnimationDone() && GameEngine.stageIndex != 11) GameEngine.setScreen(12);
                            break kindSwitch;
                        case 14: case 26:
                            self.downHeld = false; self.upHeld = false;
                            // The backstep stops after 30 pixels. At 15 per tick from startX 200,
                            // the third tick reaches 245 and stops there.
                            if (Math.abs(self.worldX - self.startX) > 30) self.velX = 0;
                            if (self.isAnimationDone()) {
                                GameEngine.chargeGauge[GameEngine.playerIndex] = 0; GameEngine.heldFrames = 0;
                                if (GameEngine.stageIndex == 11 && GameEngine.tutorialStep == 4 && (lockTimer -= 1L) <= 0L) endRound();
                                if (altMode) self.setState(21); else self.setState(0);
                            }
                            break;
                        case 16: case 28:
                            if (self.frameIndex == 1) {
                                // Frame 1 toggles altMode. Hero 1 also toggles its sheet overlay
                                // and can only enter altMode when equippedWeapon is not -1. critBonus
                                // is reloaded for the current equippedWeapon.
                                if (GameEngine.playerIndex == 1) { if (GameEngine.player.sheet.getVariant() != -1) GameEngine.player.sheet.setVariant(-1); else GameEngine.player.sheet.setVariant(GameEngine.equippedWeapon - 1); }
                                if (GameEngine.playerIndex == 1) {
                                    // Hero 1 enters altMode only with a weapon equipped, and can
                                    // always leave it.
                                    altMode = GameEngine.equippedWeapon != -1 && !altMode;
                                    if (GameEngine.equippedWeapon != -1) GameEngine.critBonus = LevelStats.critByPower[GameEngine.equippedWeapon];
                                } else if (GameEngine.playerIndex == 0 && (altMode = !altMode)) {
                                    GameEngine.critBonus = LevelStats.critByPower[GameEngine.equippedWeapon];
                                }
                            }
                            if (self.isAnimationDone()) {
                                GameEngine.chargeGauge[GameEngine.playerIndex] = 0; GameEngine.heldFrames = 0;
                                // On stage 11, the form change may open a dialog and switch to
                                // screen 21.
                                if (GameEngine.stageIndex == 11 && GameEngine.openDialog(2, 1, 78, 78)) GameEngine.setScreen(21);
                                if (altMode) self.setState(21); else self.setState(0);
                            }
                            break;
                        case 17:
                            acceptsInput = false;
                            // In state 17 a press queues a random attack of the current form, and
                            // a full boostCharge can queue another shadow.
                            if (GameEngine.isJustPressed(65568)) {
                                if (altMode) {
                                    int roll;
                                    if ((roll = GameEngine.randomRange(0, 100)) >= 0 && roll < 33) self.pendingState = 18;
                                    else if (roll >= 33 && roll < 66) self.pendingState = 19;
                                    else if (roll >= 66 && roll < 100) self.pendingState = 20;
                                } else {
                                    int roll;
                                    if ((roll = GameEngine.randomRange(0, 100)) >= 0 && roll < 33) self.pendingState = 3;
                                    else if (roll >= 33 && roll < 66) self.pendingState = 4;
                                    else if (roll >= 66 && roll < 100) self.pendingState = 5;
                                }
                            }
                            if (GameEngine.isJustPressed(128) && GameEngine.boostCharge == 300) { GameEngine.boostCharge = 0; self.pendingState = 17; }
                            if (self.isAnimationDone()) {
                                GameEngine.chargeGauge[GameEngine.playerIndex] = 0; GameEngine.heldFrames = 0;
                                // Tutorial step 3 counts lockTimer down each time the shadow move
                                // ends.
                                if (GameEngine.stageIndex == 11 && GameEngine.tutorialStep == 3 && (lockTimer -= 1L) <= 0L) endRound();
                                if (self.pendingState != -1) {
                                    if (self.pendingState == 17) { self.spawnShadow(154, 6, 38, 302); self.linkedSprite.worldX = self.worldX; self.linkedSprite.worldY = self.worldY; }
                                    self.setState(self.pendingState);
                                    self.pendingState = -1;
                                    break;
                                }
                                self.resumeMovement();
                            }
                            break;
                        case 18: case 19: case 20: {
                            acceptsInput = false;
                            if (GameEngine.isJustPressed(65568)) {
                                int roll;
                                if ((roll = GameEngine.randomRange(0, 100)) >= 0 && roll < 33) self.pendingState = 18;
                                else if (roll >= 33 && roll < 66) self.pendingState = 19;
                                else if (roll >= 66 && roll < 100) self.pendingState = 20;
                            }
                            if (GameEngine.isJustPressed(128) && GameEngine.boostCharge == 300) { GameEngine.boostCharge = 0; self.pendingState = 17; }
                            if (self.isAnimationDone()) {
                                GameEngine.shake(5);
                                // Tutorial step 2 counts lockTimer down as alt attacks finish.
                                if (GameEngine.stageIndex == 11 && GameEngine.tutorialStep == 2 && (lockTimer -= 1L) < 0L) endRound();
                                if (self.pendingState != -1) {
                                    if (self.pendingState == 17) { self.spawnShadow(154, 6, 38, 302); self.linkedSprite.worldX = self.worldX; self.linkedSprite.worldY = self.worldY; }
                                    self.setState(self.pendingState);
                                    self.pendingState = -1;
                                    break;
                                }
                                self.resumeMovement();
                            }
                            break;
                        }
                        default: break;
                    }
                    if (GameEngine.zoneActor != null && GameEngine.zoneActor.subtype == 1) {
                        // Inside an arena lock of subtype 1, the hero is put back 20 pixels inside
                        // the lock: a lock starting at 400 and a body left edge at 395 put worldX
                        // at 420.
                        if (GameEngine.player.bounds[0] < GameEngine.zoneActor.bounds[0]) { self.velX = 0; GameEngine.player.worldX = GameEngine.zoneActor.bounds[0] + 20; }
                        else if (GameEngine.player.bounds[2] > GameEngine.zoneActor.bounds[2]) { self.velX = 0; GameEngine.player.worldX = GameEngine.zoneActor.bounds[2] - 20; }
                    }
                    // Only walking, the backstep and state 27 keep their velocity. Every other
                    // state stands still.
                    if (self.state != 14 && self.state != 2 && self.state != 27) {
                        self.accelY = 0; self.accelX = 0; self.velY = 0; self.velX = 0;
                    }
                    // A kind 150 child is kept only while the hero is hurt.
                    if (self.state != 12 && self.childSprite != null && self.childSprite.kind == 150) self.childSprite = null;
                    if (acceptsInput) {
                        // Charging needs the attack key held with heldFrames at least 5. Until
                        // unlocked[2] is set, holdCounter stops at 10 and the gauge at 100, so the
                        // hero never gets past charge state 9 and only the 100-point special is
                        // reachable.
                        if (GameEngine.heldFrames >= 5 && GameEngine.isHeld(65568) && GameEngine.tutorialStep != 1 && GameEngine.tutorialStep != 2 && !GameEngine.partnerPrompt) {
                            holdCounter++;
                            if (!GameEngine.unlocked[2] && holdCounter >= 10) holdCounter = 10;
                            if (self.isInState(9) || self.isInState(10) || self.isInState(11)) {
                                GameEngine.chargeGauge[GameEngine.playerIndex] += GameEngine.chargeRate[GameEngine.playerIndex];
                                if (!GameEngine.unlocked[2] && GameEngine.chargeGauge[GameEngine.playerIndex] >= 100) GameEngine.chargeGauge[GameEngine.playerIndex] = 100;
                                if (GameEngine.chargeGauge[GameEngine.playerIndex] >= 300) GameEngine.chargeGauge[GameEngine.playerIndex] = 300;
                                // State 9 moves to 10 while holdCounter is 21 to 29, and 10 moves
                                // to 11 exactly at 30.
                                if (self.isInState(10) && 30 == holdCounter) self.setState(11);
                                else if (self.isInState(9) && 20 < holdCounter && holdCounter < 30) self.setState(10);
                                else if (self.isInState(9) && 10 < holdCounter && holdCounter < 20) self.setState(9);
                            } else self.setState(9);
                        } else if (GameEngine.isJustReleased(65568) && !GameEngine.partnerPrompt) {
                            if (GameEngine.stageIndex == 11 && GameEngine.tutorialStep != 1 && GameEngine.tutorialStep != 5 && GameEngine.tutorialStep != 6 && GameEngine.tutorialStep != 7 && GameEngine.tutorialStep != 2 && GameEngine.tutorialStep != 4
                                    || GameEngine.tutorialStep == 5
                                    || GameEngine.tutorialStep == 6
                                    || GameEngine.tutorialStep == 7) { /* attacks are locked in this tutorial step */ }
                            else if (pauseTicks > 0) pauseTicks--;
                            else if (altMode) {
                                int roll;
                                if ((roll = GameEngine.randomRange(0, 100)) >= 0 && roll < 33) self.setState(18);
                                else if (roll >= 33 && roll < 66) self.setState(19);
                                else if (roll >= 66 && roll < 100) self.setState(20);
                            } else if (GameEngine.tutorialStep != 2) {
                                int roll;
                                if ((roll = GameEngine.randomRange(0, 100)) >= 0 && roll < 33) self.setState(3);
                                else if (roll >= 33 && roll < 66) self.setState(4);
                                else if (roll >= 66 && roll < 100) self.setState(5);
                            }
                        } else if (GameEngine.isJustPressed(2) && !GameEngine.partnerPrompt) {
                            // Tutorial step 2 grants one free rage transform with weapon 5.
                            // Elsewhere the key needs a full gauge of 250, or altMode to turn
                            // back.
                            if (GameEngine.stageIndex == 11 && GameEngine.tutorialStep == 2 && !GameEngine.rageTried) {
                                GameEngine.tutorialHintTimer = 30; GameEngine.rageTried = true; self.setState(16); GameEngine.equippedWeapon = 5; GameEngine.startRageFlash();
                            } else if (!(GameEngine.stageIndex == 11 && (GameEngine.tutorialStep != 2 || GameEngine.rageTried) || GameEngine.rageGauge[GameEngine.playerIndex] != 250 && !altMode)) {
                                if (altMode && GameEngine.playerIndex == 0) self.setState(28); else self.setState(16);
                                // Hero 1 with weapon 0 gets no rage flash.
                                if (!(GameEngine.equippedWeapon == 0 && GameEngine.playerIndex != 0)) GameEngine.startRageFlash();
                            }
                        } else if (GameEngine.isJustPressed(8) && !GameEngine.partnerPrompt) {
                            // The backstep moves away from the facing direction at 15 pixels per
                            // tick, and startX limits it to 30 pixels.
                            if (!(GameEngine.stageIndex == 11 && GameEngine.tutorialStep != 4)) {
                                if (altMode && GameEngine.playerIndex == 0) self.setState(26); else self.setState(14);
                                self.startX = self.worldX;
                                if (self.facingLeft) self.velX = 3840; else self.velX = -3840;
                            }
                        } else if (GameEngine.isJustPressed(128) && !GameEngine.partnerPrompt) {
                            // Outside stage 11 only the charge is checked; on stage 11 the shadow
                            // works only during tutorial step 3.
                            if (!(GameEngine.stageIndex == 11 && GameEngine.tutorialStep != 3 || GameEngine.boostCharge != 300)) {
                                GameEngine.boostCharge = 0;
                                self.spawnShadow(154, 6, 38, 302);
                                self.linkedSprite.worldX = self.worldX;
                                self.linkedSprite.worldY = self.worldY;
                                self.setState(17);
                                GameEngine.shake(15);
                            }
                        } else if (GameEngine.isJustPressed(512) && (GameEngine.partnerCharge == 2400 || GameEngine.unlocked[0])) {
                            specialFreeze = false;
                            holdCounter = 0; GameEngine.chargeGauge[GameEngine.playerIndex] = 0; GameEngine.heldFrames = 0; GameEngine.specialFlash = false; GameEngine.specialWhiteout = false;
                            self.resumeMovement();
                            if (GameEngine.unlocked[0]) GameEngine.partnerCharge = 2400; else GameEngine.partnerCharge = 0;
                            GameEngine.callPartner();
                            if (GameEngine.partnerPrompt) GameEngine.partnerPrompt = false;
                        }
                    }
                }
                break;
            }
            case 1: {
                Actor self = this;
                switch (state) {
                    case 1: case 4:
                        // States 1 and 4 play an opening animation and then move to 2 and 5, where
                        // the item waits.
                        if (self.isAnimationDone()) self.setState(self.state + 1);
                        break;
                    case 2: case 5:
                        // Picking this up fully heals the hero and counts toward a mission of
                        // type 3.
                        if (GameEngine.isJustPressed(327712)) {
                            // The dialog id is drawn with randomRange(77, 82), and the same id is
                            // used as first and last line.
                            int roll = GameEngine.randomRange(77, 82);
                            if (GameEngine.openDialog(2, 0, roll, roll)) GameEngine.setScreen(21);
                            GameEngine.speechEndScript = -1;
                            GameEngine.removeEntity(self);
                            if (GameEngine.bonusActor != null && GameEngine.bonusActor.state == 3) GameEngine.bonusHits++;
                            GameEngine.currentEnergy[GameEngine.playerIndex] = GameEngine.energyMax[GameEngine.playerIndex];
                            if (GameEngine.popupCount < 5) { GameEngine.popupValues[GameEngine.popupCount] = GameEngine.energyMax[GameEngine.playerIndex]; GameEngine.popupOffsets[GameEngine.popupCount] = 80; GameEngine.popupTypes[GameEngine.popupCount] = 1; GameEngine.popupCount++; }
                        }
                        break;
                    default: break;
                }
                break;
            }
            case 2: updateMarker(); break;
            case 3: updateSwitch(); break;
            case 5: updatePickupGroup(); break;
            case 6: {
                Actor self = this;
                boolean triggered = false;
                // Computes triggered according to triggerMode. Modes 1 and 2 skip the whole update
                // until canTrigger is set.
                if (self.triggerMode == 0) {
                    triggered = boxesOverlap(GameEngine.player.bounds, self.bounds);
                } else if (self.triggerMode == 1) {
                    if (!self.canTrigger) break;
                    triggered = true;
                } else if (self.triggerMode == 2) {
                    if (!self.canTrigger) break;
                    triggered = boxesOverlap(GameEngine.player.bounds, self.bounds) && GameEngine.isJustPressed(65568);
                }
                switch (self.state) {
                    case 1:
                        // State 1 shows string subtype as a banner and disappears.
                        if (triggered) { GameEngine.showBanner(GameEngine.getString(1, self.subtype), true); GameEngine.removeEntity(self); }
                        break;
                    case 2:
                        // State 2 opens the stage's closing dialog, using the two entries at
                        // stageIndex*4+2 and +3, or goes to screen 15 when the dialog does not
                        // open. The hero must be alive.
                        if (GameEngine.player.state != 13 && GameEngine.currentEnergy[GameEngine.playerIndex] > 0 && triggered) {
                            if (GameEngine.openDialog(3, 1, ActionTables.stageMessageIds[(GameEngine.stageIndex << 2) + 2], ActionTables.stageMessageIds[(GameEngine.stageIndex << 2) + 3])) GameEngine.setScreen(21);
                            else GameEngine.setScreen(15);
                        }
                        break;
                    case 3:
                        // State 3 restarts the scripts at targetIdA, once.
                        if (triggered && !exitReached) { GameEngine.resetScripts(); GameEngine.startScript(self.targetIdA); GameEngine.removeEntity(self); exitReached = true; }
                        break;
                    case 6:
                        // State 6 summons when no summoned enemies remain: six random table rows,
                        // where each row whose column 3 is 1 adds to count. After the third such
                        // row nothing more is summoned, so flagged rows in slots 0, 2 and 3 summon
                        // slots 0 to 2 only.
                        if (summonCount <= 0) {
                            summonCount = 0;
                            int count = 0;
                            for (int slot = 0; slot < 6; slot++) {
                                int roll = GameEngine.randomRange(0, GameEngine.entityTable.length);
                                if (GameEngine.entityTable[roll][3] == 1) count++;
                                if (count <= 2) self.summonFromTable(roll);
                            }
                        }
                        break;
                    case 12:
                        if (triggered) { GameEngine.shake(self.subtype); GameEngine.removeEntity(self); }
                        break;
                    case 21:
                        // State 21 plays a dialog once and sets the script to run after it; with
                        // triggerMode 2 the trigger stays. It also triggers the actor named by
                        // subtype every tick.
                        if (triggered && !exitReached && self.aux3 == -1) {
                            if (GameEngine.openDialog(2, 1, self.dialogFirst, self.dialogLast)) GameEngine.setScreen(21);
                            GameEngine.speechEndScript = self.targetIdA;
                            if (self.triggerMode != 2) GameEngine.removeEntity(self);
                            exitReached = true;
                        }
                        if (self.subtype != 0) triggerSprite(GameEngine.findEntityById(self.subtype));
                        break;
                    case 25:
                        if (triggered) {
                            Actor found;
                            // State 25 removes a kind 2 marker other than subtype 1, and releases
                            // any camera limit that marker set.
                            if (self.targetIdA != -1 && (found = GameEngine.findEntityById(self.targetIdA)) != null && found.kind == 2 && found.subtype != 1) {
                                if (found.subtype == 10 && found.bounds[0] == GameEngine.cameraMinX) GameEngine.cameraMinX = 0;
                                if (found.subtype == 11 && found.bounds[2] == GameEngine.cameraMaxX) GameEngine.cameraMaxX = 0;
                                if (found.subtype == 12 && found.bounds[1] == GameEngine.cameraMinY) GameEngine.cameraMinY = 0;
                                if (found.subtype == 13 && found.bounds[3] == GameEngine.cameraMaxY) GameEngine.cameraMaxY = 0;
                                if (GameEngine.zoneActor != null) GameEngine.zoneActor = null;
                                GameEngine.removeEntity(found);
                            }
                            GameEngine.removeEntity(self);
                        }
                        break;
                    case 26:
                        break;
                    case 28:
                        // Doors work in two phases. Contact computes the destination and starts
                        // the transition. The move itself waits until GameEngine.transitionReverse, then resets
                        // the player, the room and the horizontal limits.
                        if (self.warpPending) {
                            if (GameEngine.transitionReverse) {
                                GameEngine.player.worldX = self.warpX; GameEngine.player.worldY = self.warpY;
                                if (GameEngine.partnerActive) { GameEngine.partnerActor.worldX = self.warpX; GameEngine.partnerActor.worldY = self.warpY; }
                                // The room number is the absolute value of subtype. A negative
                                // subtype only changes the transition style.
                                GameEngine.currentRoom = Math.abs(self.subtype);
                                GameEngine.visitedRooms[Math.abs(self.subtype)] = 1;
                                GameEngine.player.accelY = 0; GameEngine.player.accelX = 0; GameEngine.player.velY = 0; GameEngine.player.velX = 0;
                                GameEngine.player.setState(0);
                                // The horizontal limits are 20 pixels past the nearest targets on
                                // each side, or the level edges when there are none.
                                Actor left = GameEngine.findNearestTarget(true); Actor right = GameEngine.findNearestTarget(false);
                                if (left == null) GameEngine.mapLeft = 0; else GameEngine.mapLeft = left.worldX - 20;
                                if (right == null) GameEngine.mapRight = GameEngine.levelCols * 20; else GameEngine.mapRight = right.worldX + 20;
                                GameEngine.updateCamera(GameEngine.cameraSnapFlag);
                                self.warpPending = false;
                            }
                            break;
                        }
                        // Contact starts the warp only if the required direction matches, and then
                        // halts the hero.
                        if (GameEngine.initialized && boxesOverlap(GameEngine.player.bounds, self.bounds)) {
                            Actor found;
                            if (self.targetIdA != -1 && (found = GameEngine.findEntityById(self.targetIdA)) != null) {
                                int moved = 0;
                                if (self.pushDirection == 0) moved = 1;
                                else {
                                    switch (self.pushDirection) {
                                        case 1: if (GameEngine.player.velX > 0) { moved = 1; GameEngine.player.velY = 0; } break;
                                        case 2: if (GameEngine.player.velX < 0) { moved = 1; GameEngine.player.velY = 0; } break;
                                        case 3: if (GameEngine.player.velY < 0) { moved = 1; GameEngine.player.velX = 0; } break;
                                        case 4: if (GameEngine.player.velY > 0) { moved = 1; GameEngine.player.velX = 0; } break;
                                        default: break;
                                    }
                                }
                                if (moved != 0 && !GameEngine.transitionActive) {
                                    if (self.subtype < 0) GameEngine.startTransition(2);
                                    else if (GameEngine.player.velX < 0) GameEngine.startTransition(0);
                                    else if (GameEngine.player.velX > 0) GameEngine.startTransition(0);
                                    else if (GameEngine.player.velY > 0) GameEngine.startTransition(1);
                                    else if (GameEngine.player.velY < 0) GameEngine.startTransition(1);
                                    // Horizontal warps land one door width past the far side of
                                    // the target box: a target from 400 to 440, entered moving
                                    // right, puts the hero at 480. Vertical movement overrides
                                    // this with the box's center and y 260 going up or 200 going
                                    // down. Since + binds tighter than >>, this is the midpoint.
                                    if (GameEngine.player.velX < 0) { self.warpX = found.bounds[0] - (found.bounds[2] - found.bounds[0]); self.warpY = GameEngine.player.worldY; }
                                    else if (GameEngine.player.velX > 0) { self.warpX = found.bounds[2] + (found.bounds[2] - found.bounds[0]); self.warpY = GameEngine.player.worldY; }
                                    if (GameEngine.player.velY < 0) { self.warpX = found.bounds[0] + found.bounds[2] >> 1; self.warpY = 260; }
                                    else if (GameEngine.player.velY > 0) { self.warpX = found.bounds[0] + found.bounds[2] >> 1; self.warpY = 200; }
                                    GameEngine.player.accelY = 0; GameEngine.player.accelX = 0; GameEngine.player.velY = 0; GameEngine.player.velX = 0;
                                    self.warpPending = true;
                                }
                            }
                            break;
                        }
                        // While an arena lock is active, a door with direction 3 stops upward
                        // movement instead of warping.
                        if (!GameEngine.initialized && boxesOverlap(GameEngine.player.bounds, self.bounds) && self.pushDirection == 3 && GameEngine.player.velY < 0) {
                            GameEngine.player.velY = 0;
                        }
                        break;
                    case 31:
                        if (triggered) {
                            if (self.subtype > 0) {
                                try {
                                    // A positive subtype loads sprite sheet subtype from resource
                                    // /2, builds its images, and gives it to the target. Kind 12
                                    // and 35 targets get it alone, and kinds 20 to 23 for every
                                    // actor of that kind. A load failure is printed and the
                                    // trigger still completes.
                                    GameEngine.openResource("/2");
                                    GameEngine.sprites[self.subtype] = GameEngine.loadSprite(self.subtype);
                                    GameEngine.sprites[self.subtype].buildImages(0, 0, -1, -1);
                                    GameEngine.sprites[self.subtype].releaseData();
                                    GameEngine.closeStream();
                                } catch (Exception e) { e.printStackTrace(); }
                                if (self.targetIdA != -1) {
                                    Actor found;
                                    switch ((found = GameEngine.findEntityById(self.targetIdA)).kind) {
                                        case 12: found.sheet = GameEngine.getSprite(self.subtype); break;
                                        case 20: case 21: case 22: case 23:
                                            for (int slot = 0; slot < GameEngine.actorCount; slot++) {
                                                if (GameEngine.actors[slot] != null && found.kind == GameEngine.actors[slot].kind) GameEngine.actors[slot].sheet = GameEngine.getSprite(self.subtype);
                                            }
                                            break;
                                        case 35: found.sheet = GameEngine.getSprite(self.subtype); break;
                                        default: break;
                                    }
                                }
                            } else if (GameEngine.sprites[-self.subtype] != null) {
                                for (int slot = 0; slot < GameEngine.actorCount; slot++) {
                                    Actor found = GameEngine.actors[slot];
                                    if (GameEngine.actors[slot] != null && found.sheet == GameEngine.sprites[-self.subtype]) found.sheet = null;
                                }
                                GameEngine.sprites[-self.subtype] = null;
                                System.gc();
                            }
                            GameEngine.removeEntity(self);
                        }
                        break;
                    default: break;
                }
                break;
            }
            case 7: updateSpawner(); break;
            case 8: case 11: case 12: case 20: case 21: case 22: case 23: case 33:
            case 145: case 156:
                updateEnemy(); break;
            case 14: {
                Actor self = this;
                switch (state) {
                    case 0: case 1: case 2: case 3:
                        // Breakables stop the player's horizontal motion into them through
                        // pushPlayerBack.
                        self.pushPlayerBack();
                        // Each hit from the player moves states 0 to 3 one step toward state 4,
                        // where the object is removed and counted. setHitPause(1) gives the
                        // player a one-tick pause.
                        if (isPlayerAttacking() && self.isAnimationDone() && boxesOverlap(GameEngine.player.attackBounds, self.attackBounds)) { GameEngine.player.setHitPause(1); self.setState(self.state + 1); }
                        break;
                    case 4:
                        // The final state counts the object in objectsBroken and removes it.
                        if (self.isAnimationDone()) { GameEngine.objectsBroken++; GameEngine.removeEntity(self); }
                        break;
                    case 5:
                        self.pushPlayerBack();
                        // State 5 is hit through its body box rather than attackBounds. It then
                        // plays states 6 to 8 and ends in 9, which drops loot and removes the
                        // object.
                        if (self.isAnimationDone() && boxesOverlap(GameEngine.player.attackBounds, self.bounds)) { GameEngine.player.setHitPause(1); self.setState(self.state + 1); }
                        break;
                    case 6: case 7: case 8:
                        self.pushPlayerBack();
                        if (self.isAnimationDone()) self.setState(9);
                        break;
                    case 9:
                        if (self.isAnimationDone()) { self.dropLoot(self); GameEngine.removeEntity(self); }
                        break;
                    default: break;
                }
                break;
            }
            case 24: {
                Actor self = this;
                // Hazards refresh their boxes first, because the feet test reads attackBounds this
                // tick.
                updateBounds();
                switch (self.state) {
                    case 1: {
                        short[] feetBox;
                        (feetBox = new short[4])[0] = GameEngine.player.bounds[0];
                        feetBox[1] = (short)(GameEngine.player.bounds[1] + (GameEngine.player.bounds[3] - GameEngine.player.bounds[1]) * 3 / 4);
                        feetBox[2] = GameEngine.player.bounds[2];
                        feetBox[3] = GameEngine.player.bounds[3];
                        if (boxesOverlap(self.attackBounds, feetBox)) {
                            // Damage is a tenth of the hero's current energy before armor, so it
                            // shrinks as energy falls.
                            self.damage = GameEngine.currentEnergy[GameEngine.playerIndex] / 10;
                            GameEngine.player.onCollision(4, 0, 0, self);
                            self.setState(2); self.velX = 0; self.velY = 0;
                        }
                        if (boxesOverlap(self.bounds, GameEngine.player.attackBounds)) { self.setState(2); self.velX = 0; self.velY = 0; }
                        // A travelling hazard bursts on hitting the player, on touching the
                        // player's attack box, or on leaving the 240-pixel-wide view in its
                        // direction of travel.
                        if ((self.velX > 0 && self.worldX > GameEngine.cameraX + 240) || (self.velX < 0 && self.worldX < GameEngine.cameraX)) { self.setState(2); self.velX = 0; self.velY = 0; }
                        break;
                    }
                    case 2: if (self.isAnimationDone()) self.setState(3); break;
                    // The burst shakes the screen every tick until it is removed.
                    case 3:
                        GameEngine.shake(10);
                        if (self.isAnimationDone()) GameEngine.removeEntity(self);
                        break;
                    // States 4 to 6, 7 to 9 and 10 to 12 are three warm-up chains. Each ends in a
                    // damaging phase that shakes the screen and removes the hazard when done. The
                    // hero's hit cooldown and hurt state limit how often it lands.
                    case 4: if (self.isAnimationDone()) self.setState(5); break;
                    case 5: if (self.isAnimationDone()) self.setState(6); break;
                    case 6: {
                        short[] feetBox;
                        (feetBox = new short[4])[0] = GameEngine.player.bounds[0];
                        feetBox[1] = (short)(GameEngine.player.bounds[1] + (GameEngine.player.bounds[3] - GameEngine.player.bounds[1]) * 3 / 4);
                        feetBox[2] = GameEngine.player.bounds[2];
                        feetBox[3] = GameEngine.player.bounds[3];
                        if (boxesOverlap(self.attackBounds, feetBox)) { self.damage = GameEngine.currentEnergy[GameEngine.playerIndex] / 10; GameEngine.player.onCollision(4, 0, 0, self); }
                        GameEngine.shake(10);
                        if (self.isAnimationDone()) GameEngine.removeEntity(self);
                        break;
                    }
                    case 7: if (self.isAnimationDone()) self.setState(8); break;
                    case 8: if (self.isAnimationDone()) self.setState(9); break;
                    case 9: {
                        short[] feetBox;
                        (feetBox = new short[4])[0] = GameEngine.player.bounds[0];
                        feetBox[1] = (short)(GameEngine.player.bounds[1] + (GameEngine.player.bounds[3] - GameEngine.player.bounds[1]) * 3 / 4);
                        feetBox[2] = GameEngine.player.bounds[2];
                        feetBox[3] = GameEngine.player.bounds[3];
                        if (boxesOverlap(self.attackBounds, feetBox)) { self.damage = GameEngine.currentEnergy[GameEngine.playerIndex] / 10; GameEngine.player.onCollision(4, 0, 0, self); }
                        GameEngine.shake(10);
                        if (self.isAnimationDone()) GameEngine.removeEntity(self);
                        break;
                    }
                    case 10: if (self.isAnimationDone()) self.setState(11); break;
                    case 11: if (self.isAnimationDone()) self.setState(12); break;
                    case 12: {
                        short[] feetBox;
                        (feetBox = new short[4])[0] = GameEngine.player.bounds[0];
                        feetBox[1] = (short)(GameEngine.player.bounds[1] + (GameEngine.player.bounds[3] - GameEngine.player.bounds[1]) * 3 / 4);
                        feetBox[2] = GameEngine.player.bounds[2];
                        feetBox[3] = GameEngine.player.bounds[3];
                        if (boxesOverlap(self.attackBounds, feetBox)) { self.damage = GameEngine.currentEnergy[GameEngine.playerIndex] / 10; GameEngine.player.onCollision(4, 0, 0, self); }
                        GameEngine.shake(10);
                        if (self.isAnimationDone()) GameEngine.removeEntity(self);
                        break;
                    }
                    default: break;
                }
                break;
            }
            case 35: updateEnemy(); break;
            case 38:
                switch (state) {
                    // Kind 38 alternates between state 3 and a random wait of 0 to 99 ticks in
                    // state 4. Any screen shake restarts state 3.
                    case 3: if (isAnimationDone()) { waitTicks = GameEngine.randomRange(0, 100); if (GameEngine.shakeFrames > 0) setState(3); else setState(4); } break;
                    case 4: if (GameEngine.shakeFrames > 0) setState(3); waitTicks--; if (waitTicks < 0) setState(3); break;
                    default: break;
                }
                break;
            case 101: {
                Actor self = this;
                switch (state) {
                    case 0:
                        // Healing needs the hero in states 0 to 2, overlapping, and within 22
                        // pixels vertically. It restores a tenth of energyMax, so energyMax 200
                        // adds 20, capped at the maximum.
                        if (canPickUp(GameEngine.player.state) && boxesOverlap(self.bounds, GameEngine.player.bounds) && Math.abs(self.worldY - GameEngine.player.worldY) < 22) {
                            self.setState(1);
                            GameEngine.currentEnergy[GameEngine.playerIndex] += GameEngine.energyMax[GameEngine.playerIndex] / 10;
                            if (GameEngine.currentEnergy[GameEngine.playerIndex] > GameEngine.energyMax[GameEngine.playerIndex]) GameEngine.currentEnergy[GameEngine.playerIndex] = GameEngine.energyMax[GameEngine.playerIndex];
                            if (GameEngine.popupCount < 5) { GameEngine.popupValues[GameEngine.popupCount] = GameEngine.energyMax[GameEngine.playerIndex] / 10; GameEngine.popupOffsets[GameEngine.popupCount] = 80; GameEngine.popupTypes[GameEngine.popupCount] = 1; GameEngine.popupCount++; }
                        }
                        break;
                    case 1:
                        if (self.isAnimationDone()) GameEngine.removeEntity(self);
                        break;
                    case 2:
                        if (canPickUp(GameEngine.player.state) && boxesOverlap(self.bounds, GameEngine.player.bounds) && Math.abs(self.worldY - GameEngine.player.worldY) < 22) {
                            self.setState(1);
                            int roll;
                            // Cash from enemy kinds 20 to 23 is 30 to 49; from anything else, 50
                            // to 99.
                            if (self.subtype == 21 || self.subtype == 23) roll = GameEngine.randomRange(30, 50);
                            else if (self.subtype == 22 || self.subtype == 20) roll = GameEngine.randomRange(30, 50);
                            else roll = GameEngine.randomRange(50, 100);
                            if (GameEngine.popupCount < 5) { GameEngine.popupValues[GameEngine.popupCount] = roll; GameEngine.popupOffsets[GameEngine.popupCount] = 80; GameEngine.popupTypes[GameEngine.popupCount] = 5; GameEngine.popupCount++; }
                            GameEngine.cash += roll;
                        }
                        break;
                    case 3:
                        if (self.isAnimationDone()) GameEngine.removeEntity(self);
                        break;
                    case 4:
                        // State 4 opens dialog 289 when the player attacks while overlapping it
                        // and no arena lock is active, and records itself as lastTarget.
                        if (boxesOverlap(self.bounds, GameEngine.player.bounds) && isPlayerAttacking() && GameEngine.zoneActor == null && GameEngine.openDialog(10, 0, 289, 289)) { GameEngine.setScreen(21); lastTarget = self; }
                        break;
                    case 5:
                        if (self.isAnimationDone()) GameEngine.removeEntity(self);
                        break;
                    default: break;
                }
                break;
            }
            case 150: {
                Actor self = this;
                // Hit text removes itself when done. Setting 0xA0 also stops it from being drawn.
                if (isAnimationDone()) { GameEngine.removeEntity(self); self.flags |= 0xA0; }
                break;
            }
            case 154: updateTrailingFrom(); break;
            case 158: updateFollowerOffset(); break;
            default: break;
        }
        // Facing is written into flags bit 0 last, after any state logic changed facingLeft, so
        // the next draw and box use the new direction.
        if (boundsDirty) updateBounds();
        if (facingLeft) flags |= 0x01;
        else flags &= ~0x01;
    }

    /**
     * True while the hero is in an attack state (3 to 8, 17, or 18 to 20). With the partner
     * active, it is also true while the partner is in 3 to 8, or in 17 when hero 0 is playing.
     */
    private static boolean isPlayerAttacking() {
        if (GameEngine.player.state == 17) return true;
        if (GameEngine.player.state >= 3 && GameEngine.player.state <= 8) return true;
        if (GameEngine.player.state >= 18 && GameEngine.player.state <= 20) return true;
        if (GameEngine.partnerActive) {
            if (GameEngine.playerIndex == 1) { if (GameEngine.partnerActor.state >= 3 && GameEngine.partnerActor.state <= 8) return true; }
            else if (GameEngine.playerIndex == 0) {
                if (GameEngine.partnerActor.state >= 3 && GameEngine.partnerActor.state <= 8) return true;
                if (GameEngine.partnerActor.state == 17) return true;
            }
        }
        return false;
    }

    /**
     * Pickups are collected only while the hero is in state 0, 1 or 2.
     */
    private static boolean canPickUp(int playerState) {
        switch (playerState) {
            case 0: case 1: case 2: return true;
            default: return false;
        }
    }

    /**
     * Ends a tutorial round: hides the hint, releases the hero's child, and sets stopped.
     */
    private static void endRound() {
        GameEngine.tutorialHintTimer = 0;
        if (GameEngine.player.childSprite != null) { GameEngine.player.childSprite.release(); GameEngine.player.childSprite = null; }
        stopped = true;
    }

    /**
     * Refills the hero through resetHeroGauges, queues two popups (type 4, then type 1 with the
     * energy maximum), and returns the hero to idle.
     */
    static void rewardPlayer() {
        GameEngine.lastRecord = 0;
        GameEngine.resetHeroGauges();
        if (GameEngine.popupCount < 5) {
            GameEngine.popupValues[GameEngine.popupCount] = 0; GameEngine.popupOffsets[GameEngine.popupCount] = 68; GameEngine.popupTypes[GameEngine.popupCount] = 4; GameEngine.popupCount++;
            GameEngine.popupValues[GameEngine.popupCount] = GameEngine.energyMax[GameEngine.playerIndex]; GameEngine.popupOffsets[GameEngine.popupCount] = 80; GameEngine.popupTypes[GameEngine.popupCount] = 1; GameEngine.popupCount++;
        }
        GameEngine.player.setState(0);
    }

    private boolean isInState(int target) {
        if (state == target) return true;
        return false;
    }

    /**
     * True only for the charged specials, states 7 and 8. Enemy updates use it to take hits even
     * in states that otherwise ignore them.
     */
    private static boolean isPlayerFighting() {
        if (GameEngine.player.state != 7 && GameEngine.player.state != 8) return false;
        return true;
    }

    /**
     * Returns the player to idle, or to state 1 or 22 if that state was already playing. A
     * direction key that matches the current facing, or a vertical key already held, switches to
     * state 2 through startWalking. The first press of a new direction only turns the player.
     */
    private boolean resumeMovement() {
        subtype = 0; acceptsInput = true;
        // Direction handling is skipped while the partner prompt shows.
        if ((GameEngine.stageIndex != 11 || GameEngine.tutorialStep <= 0 || GameEngine.tutorialStep > 0) && !GameEngine.partnerPrompt) {
            if (GameEngine.isHeld(4112)) {
                // A direction that matches the facing clears the vertical latches and starts
                // walking. The other direction only turns the hero.
                if (facingLeft) { upHeld = false; downHeld = false; return startWalking(); }
                facingLeft = true;
            } else if (GameEngine.isHeld(8256)) {
                if (!facingLeft) { upHeld = false; downHeld = false; return startWalking(); }
                facingLeft = false;
            }
            // Vertical keys need two calls with the key held: the first sets upHeld or downHeld,
            // and the next starts walking.
            if (GameEngine.isHeld(16388)) {
                if (upHeld) return startWalking();
                upHeld = true; downHeld = false;
            } else if (GameEngine.isHeld(33024)) {
                if (downHeld) return startWalking();
                downHeld = true; upHeld = false;
            }
        }
        Actor self = this;
        // Without walking, motion stops. State 1 is kept (22 in altMode), and any other state
        // returns to idle 0, or 21 in altMode.
        velX = 0; self.velY = 0; self.accelX = 0; self.accelY = 0;
        if (self.state == 1) {
            if (altMode) self.setState(22); else self.setState(1);
            return true;
        }
        if (self.state != 1 || self.isAnimationDone()) {
            if (altMode) self.setState(21); else self.setState(0);
        }
        return true;
    }

    /**
     * Resets the idle counter and enters walking with motion zeroed. State 2 then sets the speed
     * from the keys on the next tick.
     */
    private boolean startWalking() {
        velY = 0; velX = 0;
        idleTimer = 0;
        setState(2);
        return true;
    }

    /**
     * Reuses the child if it already uses sheet 5. Otherwise a new kind 150 child is spawned at
     * one depth below this actor. The animation is restarted explicitly because setState ignores a
     * repeated state.
     */
    private void showHitText(int hitType, int hitState, boolean facing, int x, int y) {
        if (childSprite == null || childSprite.sheet != GameEngine.getSprite(5)) spawnChild(150, 5, hitState, depth - 1);
        childSprite.setState(hitState);
        childSprite.facingLeft = facing;
        childSprite.worldX = x; childSprite.worldY = y;
        childSprite.flags &= ~0x20; childSprite.flags &= ~0x80;
        childSprite.frameIndex = 0; childSprite.frameTick = 0; childSprite.elapsedTicks = 0;
    }

    /**
     * Camera limits and zones for kind 2 markers. The first four lines clear any limit this marker
     * set, on every tick. The subtype cases below set it again only while their conditions hold,
     * so a limit lasts only while the marker stays in view.
     */
    private void updateMarker() {
        if (subtype == 10 && bounds[0] == GameEngine.cameraMinX) GameEngine.cameraMinX = 0;
        if (subtype == 11 && bounds[2] == GameEngine.cameraMaxX) GameEngine.cameraMaxX = 0;
        if (subtype == 12 && bounds[1] == GameEngine.cameraMinY) GameEngine.cameraMinY = 0;
        if (subtype == 13 && bounds[3] == GameEngine.cameraMaxY) GameEngine.cameraMaxY = 0;
        // Markers outside the view do nothing more this tick.
        if (!boxesOverlap(bounds, GameEngine.viewBounds)) return;
        Actor player = GameEngine.player;
        if ((GameEngine.player.stance & 0x20) != 0) player = null;
        switch (subtype) {
            case 0: case 2:
                // Subtypes 0 and 2 enter their zone on contact and leave it once the player is
                // outside the zone's box. The zone ends for good when the actor named by its
                // offsetY exists and canSummon allows it.
                if (boxesOverlap(player.bounds, bounds)) GameEngine.enterZone(this);
                else if (GameEngine.zoneActor != null && !boxesOverlap(player.bounds, GameEngine.zoneActor.bounds)) GameEngine.leaveZone();
                if (boxesOverlap(player.bounds, bounds) && GameEngine.zoneActor != null && GameEngine.findEntityById(GameEngine.zoneActor.offsetY) != null && canSummon()) { GameEngine.leaveZone(); GameEngine.removeEntity(this); return; }
                break;
            case 1: {
                boolean hit = false;
                if (triggerMode == 0) hit = boxesOverlap(player.bounds, attackBounds);
                else if (triggerMode == 1) { if (!canTrigger) return; hit = true; }
                // An arena lock starts on contact (triggerMode 0) or as soon as canTrigger is set
                // (mode 1), and only if no zone is active.
                if (GameEngine.zoneActor == null && hit) {
                    GameEngine.enterZone(this);
                    Actor self = this;
                    summonCount = 0;
                    // Every enemy inside the lock's box becomes range-gated and is recorded in
                    // arenaIds. arenaIds holds at most 30 ids.
                    for (int slot = 0; slot < GameEngine.actorCount; slot++) {
                        Actor other;
                        if ((other = GameEngine.actors[slot]) != null && boxesOverlap(self.bounds, other.bounds) && GameEngine.isEnemy(other)) {
                            other.flags &= ~0x20; other.flags &= ~0x80; other.flags |= 0x10;
                            arenaIds[summonCount++] = other.uid;
                        }
                    }
                    // initialized stays false while the lock is active, and doors read it.
                    GameEngine.initialized = false;
                }
                // The lock releases when canSummon allows it, showing the banner for 60 ticks.
                if (GameEngine.zoneActor != null && canSummon()) { GameEngine.bannerTimer = 60; GameEngine.leaveZone(); GameEngine.removeEntity(this); GameEngine.initialized = true; return; }
                break;
            }
            case 3:
                if (boxesOverlap(player.bounds, bounds)) {
                    // Subtype 3 moves the camera target relative to GameEngine.attachedActor by
                    // this marker's attack-box size, then disappears.
                    if (attackBounds[2] - worldX != 0) GameEngine.cameraTargetX = GameEngine.attachedActor.worldX - (attackBounds[2] - worldX);
                    if (attackBounds[3] - worldY != 0) GameEngine.cameraTargetY = GameEngine.attachedActor.worldY - (attackBounds[3] - worldY);
                    GameEngine.removeEntity(this);
                    return;
                }
                break;
            // Subtypes 10 to 13 set the left, right, top or bottom camera limit to this marker's
            // edge. Subtypes 10 and 11 also need the player to be past the marker.
            case 10: if (worldX <= GameEngine.player.worldX && boxesOverlap(bounds, GameEngine.viewBounds)) { GameEngine.cameraMinX = bounds[0]; return; } break;
            case 11: if (worldX >= GameEngine.player.worldX && boxesOverlap(bounds, GameEngine.viewBounds)) { GameEngine.cameraMaxX = bounds[2]; return; } break;
            case 12: if (boxesOverlap(bounds, GameEngine.viewBounds)) { GameEngine.cameraMinY = bounds[1]; return; } break;
            case 13: if (boxesOverlap(bounds, GameEngine.viewBounds)) { GameEngine.cameraMaxY = bounds[3]; } break;
            default: break;
        }
    }

    /**
     * Decides whether the arena lock can release. With fewer than 3 recorded enemies, it needs no
     * range-gated enemy left in the actor list; with 3 or more it returns false. Four recorded
     * enemies need two kills to drop the count to 2, and then every gated enemy gone.
     */
    private static boolean canSummon() {
        if (summonCount < 3) {
            int count = 0;
            for (int slot = 0; slot < GameEngine.actorCount; slot++) {
                Actor other;
                if ((other = GameEngine.actors[slot]) != null && GameEngine.isEnemy(other) && (other.flags & 0x10) != 0) count++;
            }
            if (count == 0) return true;
        } else if (summonCount <= 0) { summonCount = 0; return true; }
        return false;
    }

    /**
     * Kind 5: state 3 goes to 7, and state 5 goes to 6, on contact. States 6 and 7 remove the
     * actor when their animation ends.
     */
    private void updatePickupGroup() {
        switch (state) {
            case 3: if (boxesOverlap(GameEngine.player.bounds, bounds)) setState(7); break;
            case 5: if (boxesOverlap(GameEngine.player.bounds, bounds)) { setState(6); return; } break;
            case 6: case 7: if (isAnimationDone()) { GameEngine.removeEntity(this); return; } break;
            default: break;
        }
    }

    /**
     * Shared enemy update: keeps living enemies inside an arena lock, applies the weapon effects,
     * and then runs the kind's own state machine.
     */
    private void updateEnemy() {
        updateBounds();
        if (GameEngine.zoneActor != null && GameEngine.zoneActor.subtype == 1 && kind != 145 && kind != 156 && health > 0) {
            // An enemy within 20 pixels of a lock edge is moved to 40 pixels inside it.
            if (bounds[0] < GameEngine.zoneActor.bounds[0] + 20) { velX = 0; worldX = GameEngine.zoneActor.bounds[0] + 40; }
            else if (bounds[2] > GameEngine.zoneActor.bounds[2] - 20) { velX = 0; worldX = GameEngine.zoneActor.bounds[2] - 40; }
        }
        if (boostActive) {
            long now = System.currentTimeMillis();
            // The drain removes 3 * maxHealth * elapsed / 50000 per call, so maxHealth 10000 loses
            // 60 every 100 ms until 3000 are gone, about 5 seconds. boostStartMillis is static and
            // each call moves it to now, so the elapsed time is split among the enemies updated.
            if (drainProgress < maxHealth * 3 / 10) {
                int drain = (int) (maxHealth * 3 * (now - boostStartMillis) / 50000L);
                health -= drain;
                drainProgress += drain;
                boostStartMillis = now;
                if (health <= 0 || drainProgress >= maxHealth * 3 / 10) { drainProgress = 0; boostActive = false; }
            } else { drainProgress = 0; boostActive = false; }
        } else if (comboActive) {
            if (System.currentTimeMillis() - comboStartMillis > 3000L) comboActive = false;
            velY = 0; velX = 0;
        }
        switch (kind) {
            case 8:
            case 20:
            case 21: {
                Actor self = this;
                int moving = 1;
                // Light enemies count as close within 60 pixels, and within 22 vertically.
                self.updateProximity(140, 60, 22);
                // Faces the player except in hurt, launch and death states.
                if (self.state != 11 && self.state != 12 && self.state != 13 && self.state != 4 && self.state != 5 && self.state != 6
                        && self.state != 7 && self.state != 8 && self.state != 9 && self.state != 10 && self.state != 45) self.facingLeft = GameEngine.player.worldX < self.worldX;
                if (self.pendingEffect >= 0) { if (((int[]) null)[4] == 0) self.pendingEffect = -1; else GameEngine.setPosition(self.pendingEffect, self.fixedX, self.fixedY); }
                switch (self.state) {
                    case 0:
                        self.velY = 0; self.velX = 0;
                        if (!GameEngine.specialFlash) {
                            self.waitTicks--;
                            self.trackY = false;
                            if (self.waitTicks <= 0) {
                                // proximity picks the next action: 0 gives action 0 (a slow
                                // approach at 2 pixels per tick), 1 picks actions 1 to 4, and 2
                                // picks actions 5 to 8.
                                switch (self.proximity) {
                                    case 0: self.nextAction = 0; break;
                                    case 1: self.nextAction = GameEngine.randomRange(1, 5); break;
                                    case 2: self.nextAction = GameEngine.randomRange(5, 9); break;
                                    default: break;
                                }
                                // Action 5 attacks at once. Action 4 stays idle with a zero wait,
                                // so a new choice is made next tick. Other actions move for 10 to
                                // 29 ticks.
                                if (self.nextAction == 5) { self.velX = 0; self.velY = 0; self.setState(3); self.waitTicks = 0; break; }
                                if (self.nextAction == 4) { self.velX = 0; self.velY = 0; self.setState(0); self.waitTicks = 0; break; }
                                self.setState(1);
                                self.waitTicks = GameEngine.randomRange(10, 30);
                                switch (self.nextAction) {
                                    case 0: if (GameEngine.player.worldX > self.worldX) self.velX = 512; else if (GameEngine.player.worldX < self.worldX) self.velX = -512; break;
                                    case 1: self.velY = 0; if (GameEngine.player.worldX > self.worldX) self.velX = 1024; else if (GameEngine.player.worldX < self.worldX) self.velX = -1024; else self.velX = 0; break;
                                    // Actions 2 and 3 follow the player's row and halve the move
                                    // time. Action 6 backs away at 2 pixels per tick, and actions
                                    // 7 and 8 drift vertically in a direction set by the remaining
                                    // wait.
                                    case 2: self.velX = 0; self.trackY = true; if (GameEngine.player.worldY > self.worldY) self.velY = 512; else if (GameEngine.player.worldY < self.worldY) self.velY = -512; else self.velY = 0; self.waitTicks /= 2; break;
                                    case 3: self.trackY = true; if (GameEngine.player.worldX > self.worldX) self.velX = 1024; else if (GameEngine.player.worldX < self.worldX) self.velX = -1024; else self.velX = 0; if (GameEngine.player.worldY > self.worldY) self.velY = 512; else if (GameEngine.player.worldY < self.worldY) self.velY = -512; else self.velY = 0; self.waitTicks /= 2; break;
                                    case 6: self.velY = 0; if (GameEngine.player.worldX < self.worldX) self.velX = 512; else if (GameEngine.player.worldX <= self.worldX) self.velX = 512; else self.velX = -512; break;
                                    case 7: self.velX = 0; if (self.waitTicks < 20) self.velY = 256; else self.velY = -256; self.waitTicks /= 2; break;
                                    case 8: if (self.waitTicks < 20) self.velY = 256; else self.velY = -256; if (GameEngine.player.worldX < self.worldX) self.velX = 512; else self.velX = -512; break;
                                    default: break;
                                }
                            }
                        }
                        break;
                    case 1:
                        // Moving enemies use tile collision without wall snapping.
                        self.moveWithTiles(false, true);
                        self.waitTicks--;
                        // An enemy outside the active lock heads back toward the lock actor's x at
                        // 4 pixels per tick.
                        if (GameEngine.zoneActor != null && !boxesOverlap(self.bounds, GameEngine.zoneActor.bounds)) {
                            if (self.worldX > GameEngine.zoneActor.worldX) self.velX = -1024; else self.velX = 1024;
                        }
                        if (self.trackY) {
                            if (self.velY > 0 && self.worldY > GameEngine.player.worldY) { self.velY = 0; self.worldY = GameEngine.player.worldY; self.waitTicks = 0; }
                            else if (self.velY < 0 && self.worldY < GameEngine.player.worldY) { self.velY = 0; self.worldY = GameEngine.player.worldY; self.waitTicks = 0; }
                        }
                        // A finished move returns to idle with a 0 to 4 tick wait.
                        if (self.waitTicks <= 0) { self.setState(0); self.waitTicks = GameEngine.randomRange(0, 5); }
                        break;
                    case 2:
                        // State 2 is a windup leading into attack state 42, which falls into state
                        // 3 but without the moving flag.
                        self.velY = 0; self.velX = 0; self.waitTicks--; moving = 0;
                        if (self.isAnimationDone()) self.setState(42);
                        break;
                    case 42: moving = 0;
                    case 3:
                        self.velY = 0; self.velX = 0;
                        // The attack can hit on the first tick of any frame whose attack box is
                        // not empty, and only within 22 pixels vertically, so each such frame hits
                        // at most once.
                        if (self.attackBounds[0] != self.attackBounds[2] && boxesOverlap(GameEngine.player.bounds, self.attackBounds) && self.frameTick == 0 && Math.abs(self.worldY - GameEngine.player.worldY) < 22) GameEngine.player.onCollision(4, 0, 0, self);
                        if (self.isAnimationDone()) { self.setState(0); if (self.waitTicks <= 0) { self.setState(0); self.waitTicks = GameEngine.randomRange(0, 5); } }
                        break;
                    case 4:
                        self.velY = 0; self.velX = 0;
                        moving = 0;
                        // Hero 1's state 6 throws enemies in state 4. Frames 9 to 14 push them
                        // away at 10 pixels per tick, up to 150 pixels. Frames 16 to 18 pull the
                        // claimed enemy back at 30 per tick, and frame 22 launches it into state
                        // 6. Within 40 pixels the enemy stops.
                        if (GameEngine.player.state == 6 && GameEngine.playerIndex == 1) {
                            if (GameEngine.player.frameIndex >= 9 && GameEngine.player.frameIndex <= 14) {
                                if (self.worldX > GameEngine.player.worldX) self.velX = 2560;
                                if (self.worldX < GameEngine.player.worldX) self.velX = -2560;
                                if (Math.abs(self.worldX - GameEngine.player.worldX) > 150) self.velX = 0;
                            } else if (GameEngine.player.frameIndex >= 16 && GameEngine.player.frameIndex <= 18) {
                                // During hero 1's state 6, frames 16 to 18 pull one enemy in.
                                // pulledEnemy is static, so only the first living enemy to claim it
                                // is pulled.
                                if (pulledEnemy == null || pulledEnemy.health <= 0) pulledEnemy = self;
                                if (pulledEnemy == self) {
                                    if (self.worldX > GameEngine.player.worldX) self.velX = -7680;
                                    if (self.worldX < GameEngine.player.worldX) self.velX = 7680;
                                }
                            } else if (GameEngine.player.frameIndex == 22 && pulledEnemy == self) self.setState(6);
                            if (Math.abs(self.worldX - GameEngine.player.worldX) < 40) self.velX = 0;
                        }
                        // On recovery, the enemy keeps state 4 while the throw's push window is
                        // active. Otherwise it goes to the windup with 20 percent chance or to
                        // idle, steps 2 pixels back, and dies if out of health.
                        if (self.isAnimationDone()) {
                            if (GameEngine.player.state == 6 && GameEngine.playerIndex == 1 && GameEngine.player.frameIndex >= 9 && GameEngine.player.frameIndex <= 14) {
                                self.setState(4);
                            } else if (GameEngine.randomRange(0, 100) < 20) { self.waitTicks = 20; self.setState(2); }
                            else self.setState(0);
                            if (self.facingLeft) self.worldX += 2; else self.worldX -= 2;
                            if (self.health <= 0) { GameEngine.bossActor = null; self.setState(11); }
                        }
                        break;
                    case 5:
                        self.velY = 0; self.velX = 0;
                        moving = 0;
                        if (self.isAnimationDone()) {
                            // Hurt states 5, 9 and 10 end in death at zero health, or in recovery
                            // state 13.
                            if (self.health <= 0) { GameEngine.bossActor = null; self.setState(11); break; }
                            self.setState(13);
                        }
                        break;
                    case 6:
                        self.velY = 0; self.velX = 0;
                        moving = 1;
                        // The claimed enemy stays in state 6 during the throw and is released into
                        // state 9 at frame 29.
                        if (GameEngine.player.state == 6 && GameEngine.playerIndex == 1 && pulledEnemy == self) {
                            moving = 0;
                            if (GameEngine.player.frameIndex == 29) { pulledEnemy = null; self.setState(9); break; }
                            if (Math.abs(self.worldX - GameEngine.player.worldX) < 40) self.velX = 0;
                        }
                        if (self.isAnimationDone()) {
                            if (GameEngine.player.state == 6 && GameEngine.playerIndex == 1) self.setState(6); else self.setState(10);
                            moving = 0;
                        }
                        break;
                    case 7:
                        moving = 1;
                        if (self.isAnimationDone()) { self.setState(10); moving = 0; }
                        break;
                    case 8:
                        moving = 0;
                        if (self.isAnimationDone()) { self.setState(7); moving = 0; }
                        break;
                    case 9:
                        moving = 0; self.velX = 0; self.velY = 0;
                        if (self.isAnimationDone()) {
                            if (self.health <= 0) { GameEngine.bossActor = null; self.setState(11); break; }
                            self.setState(13);
                        }
                        break;
                    case 10:
                        self.velY = 0; self.velX = 0;
                        moving = 0;
                        if (self.isAnimationDone()) {
                            if (self.health <= 0) { GameEngine.bossActor = null; self.setState(11); break; }
                            self.setState(13);
                        }
                        break;
                    case 11:
                        self.velY = 0; self.velX = 0;
                        // On death, when the animation ends, the kill is credited and the 30-tick
                        // blink begins. The return skips the hit checks.
                        if (self.isAnimationDone()) {
                            self.velY = 0; self.velX = 0;
                            self.setState(12);
                            self.waitTicks = 30;
                            self.onCollision(43, 0, 0, self);
                        }
                        return;
                    case 12:
                        self.velY = 0; self.velX = 0;
                        moving = 0;
                        self.waitTicks--;
                        if (self.waitTicks <= 0) GameEngine.removeEntity(self);
                        // The actor is hidden one tick in five, since waitTicks % 5 is 4 once per
                        // five ticks.
                        if (self.waitTicks % 5 > 3) self.flags |= 0x80; else self.flags &= ~0x80;
                        break;
                    case 13:
                        moving = 0;
                        if (self.isAnimationDone()) { self.setState(0); self.waitTicks = 10; }
                        break;
                    case 14:
                        self.velY = 0; self.velX = 0;
                        if (self.isAnimationDone()) {
                            // While the hero 0 close-up runs, the enemy holds on frame 5 (kind 20)
                            // or frame 6.
                            if (specialFreeze) {
                                if (self.kind == 20) self.frameIndex = 5; else self.frameIndex = 6;
                                self.frameTick = 0;
                                break;
                            }
                            self.setState(5);
                        }
                        break;
                    case 45:
                        // State 45 holds until its animation ends after the combo freeze.
                        if (self.isAnimationDone() && !comboActive) self.setState(0);
                        break;
                    default: break;
                }
                // Enemies take player hits in moving states, or in any state while the hero uses a
                // charged special. Partner hits apply in every state except the blink.
                if (self.state != 12) {
                    if (moving != 0 || isPlayerFighting()) self.takePlayerHit(1, 0);
                    self.takePartnerHit();
                }
                return;
            }
            case 12: {
                Actor self = this;
                int moving = 1;
                // Kind 12's projectile 157 damages the player on contact, and is released when its
                // animation ends.
                if (self.linkedSprite != null) {
                    if (self.linkedSprite.facingLeft) self.linkedSprite.flags |= 0x01;
                    else self.linkedSprite.flags &= ~0x01;
                    if (self.linkedSprite.kind == 157 && boxesOverlap(GameEngine.player.bounds, self.linkedSprite.bounds)) GameEngine.player.onCollision(4, 0, 0, self);
                    if (self.linkedSprite.isAnimationDone()) { self.linkedSprite.release(); self.linkedSprite = null; }
                }
                // Kind 12 counts as close within 180 pixels, at any height.
                self.updateProximity(140, 180, -1);
                if (self.state != 21 && self.state != 18 && self.state != 19 && self.state != 17 && self.state != 16 && self.state != 15
                        && self.state != 14 && self.state != 13 && self.state != 9 && self.state != 8 && self.state != 7
                        && self.state != 4 && self.state != 1 && self.state != 5 && self.state != 11) self.facingLeft = GameEngine.player.worldX < self.worldX;
                if (self.pendingEffect >= 0) { if (((int[]) null)[4] == 0) self.pendingEffect = -1; else GameEngine.setPosition(self.pendingEffect, self.fixedX, self.fixedY); }
                handled: {
                    switch (self.state) {
                        case 0: case 10:
                            self.velY = 0; self.velX = 0;
                            if (!GameEngine.specialFlash) {
                                self.waitTicks--;
                                self.trackY = false;
                                if (self.waitTicks <= 0) {
                                    // Far away, an enraged kind 12 attacks 20 percent of the time
                                    // and otherwise moves with actions 1 to 3 or 6 to 7. A calm
                                    // one picks actions 1 to 5, with 4 turned into the wait action
                                    // 9.
                                    switch (self.proximity) {
                                        case 0:
                                            if (enraged) {
                                                if (GameEngine.randomRange(0, 100) >= 20) {
                                                    if (GameEngine.randomRange(0, 100) < 80) self.nextAction = GameEngine.randomRange(1, 4);
                                                    else self.nextAction = GameEngine.randomRange(6, 8);
                                                } else self.nextAction = 5;
                                            } else { self.nextAction = GameEngine.randomRange(1, 6); if (self.nextAction == 4) self.nextAction = 9; }
                                            break;
                                        case 1:
                                            self.nextAction = GameEngine.randomRange(1, 6); if (self.nextAction == 4) self.nextAction = 9;
                                            break;
                                        case 2: {
                                            int roll;
                                            // Close up: 20 percent move with actions 6 to 8, 30
                                            // percent wait (action 9), and 50 percent attack.
                                            if ((roll = GameEngine.randomRange(0, 100)) < 20) self.nextAction = GameEngine.randomRange(6, 9);
                                            else if (roll < 50) self.nextAction = 9;
                                            else self.nextAction = 5;
                                            break;
                                        }
                                        default: break;
                                    }
                                    // The attack is chosen first and the windup entered second, so
                                    // previousState carries the choice. A calm kind 12 within 40
                                    // pixels sets 4 and then 1, and state 1 later resumes 4 as a
                                    // dash. Enraged, the choice is 14 or 15, and windup 11 waits
                                    // 20 ticks.
                                    if (self.nextAction == 5) {
                                        self.velX = 0; self.velY = 0;
                                        if (enraged) {
                                            if (Math.abs(self.worldX - GameEngine.player.worldX) < 40) self.setState(15);
                                            else self.setState(GameEngine.randomRange(14, 16));
                                            self.waitTicks = 20;
                                            self.setState(11);
                                        } else {
                                            if (Math.abs(self.worldX - GameEngine.player.worldX) < 40) self.setState(4);
                                            else self.setState(GameEngine.randomRange(4, 6));
                                            self.setState(1);
                                        }
                                    } else if (self.nextAction == 9) {
                                        self.velX = 0; self.velY = 0;
                                        if (self.isAnimationDone()) {
                                            if (enraged) self.setState(10); else self.setState(1);
                                        }
                                        self.waitTicks = GameEngine.randomRange(10, 30);
                                    } else {
                                        if (enraged) self.setState(12); else self.setState(2);
                                        self.waitTicks = GameEngine.randomRange(10, 30);
                                        switch (self.nextAction) {
                                            case 1:
                                                self.velY = 0; if (GameEngine.player.worldX > self.worldX) self.velX = 1024; else if (GameEngine.player.worldX >= self.worldX) self.velX = 0; else self.velX = -1024; break;
                                            case 2:
                                                self.velX = 0; self.trackY = true; if (GameEngine.player.worldY > self.worldY) self.velY = 512; else if (GameEngine.player.worldY < self.worldY) self.velY = -512; else self.velY = 0; self.waitTicks /= 2; break;
                                            case 3:
                                                self.trackY = true; if (GameEngine.player.worldX > self.worldX) self.velX = 1024; else if (GameEngine.player.worldX < self.worldX) self.velX = -1024; else self.velX = 0; if (GameEngine.player.worldY > self.worldY) self.velY = 512; else if (GameEngine.player.worldY < self.worldY) self.velY = -512; else self.velY = 0; self.waitTicks /= 2; break;
                                            case 6:
                                                self.velY = 0; if (GameEngine.player.worldX < self.worldX) self.velX = 1024; else if (GameEngine.player.worldX <= self.worldX) self.velX = 1024; else self.velX = -1024; break;
                                            case 7:
                                                self.velX = 0; if (GameEngine.player.worldY >= self.worldY && GameEngine.player.worldY > self.worldY) self.velY = -256; else self.velY = 256; self.waitTicks /= 2; break;
                                            case 8:
                                                if (self.waitTicks < 20) self.velY = 256; else self.velY = -256; if (GameEngine.player.worldX < self.worldX) self.velX = 1024; else self.velX = -1024; break;
                                            default: break;
                                        }
                                    }
                                }
                            }
                            break handled;
                        case 1:
                            moving = 0; self.velY = 0; self.velX = 0;
                            if (self.isAnimationDone()) {
                                // The windup resumes state 4 as a dash at 15 pixels per tick, or
                                // state 5 as the melee attack, and otherwise returns to idle.
                                if (self.previousState == 4) { self.setState(4); if (self.facingLeft) self.velX = -3840; else self.velX = 3840; }
                                else if (self.previousState == 5) self.setState(5);
                                else { if (enraged) self.setState(10); else self.setState(0); self.waitTicks = GameEngine.randomRange(0, 5); }
                            }
                            break handled;
                        case 2: case 12:
                            self.moveWithTiles(false, true);
                            self.waitTicks--;
                            if (GameEngine.zoneActor != null && !boxesOverlap(self.bounds, GameEngine.zoneActor.bounds)) {
                                if (self.worldX > GameEngine.zoneActor.worldX) self.velX = -1024; else self.velX = 1024;
                            }
                            if (self.trackY) {
                                if (self.velY > 0 && self.worldY > GameEngine.player.worldY) { self.velY = 0; self.worldY = GameEngine.player.worldY; self.waitTicks = 0; }
                                else if (self.velY < 0 && self.worldY < GameEngine.player.worldY) { self.velY = 0; self.worldY = GameEngine.player.worldY; self.waitTicks = 0; }
                            }
                            if (self.waitTicks <= 0) { if (enraged) self.setState(10); else self.setState(0); self.waitTicks = GameEngine.randomRange(0, 5); }
                            break handled;
                        case 4:
                            // The dash accelerates: accelX 1280 adds 5 pixels per tick every tick
                            // on top of the starting speed. break leaves the switch into the dash
                            // handling below.
                            if (self.state == 4) { if (self.facingLeft) self.accelX = -1280; else self.accelX = 1280; }
                            break;
                        case 5:
                            self.velY = 0; self.velX = 0;
                            moving = 0;
                            if (self.attackBounds[0] != self.attackBounds[2] && boxesOverlap(GameEngine.player.bounds, self.attackBounds) && Math.abs(self.worldY - GameEngine.player.worldY) < 50) GameEngine.player.onCollision(4, 0, 0, self);
                            // While on frame 2, the attack spawns projectile 157 and keeps it as
                            // linkedSprite.
                            if (self.frameIndex == 2) {
                                self.spawnSprite(157, 26, 22, self.depth - 1);
                                self.linkedSprite = lastSpawned;
                                lastSpawned = null;
                            }
                            if (self.isAnimationDone()) { if (enraged) self.setState(10); else self.setState(0); self.waitTicks = GameEngine.randomRange(0, 5); }
                            break handled;
                        case 6: case 16:
                            self.velY = 0; self.velX = 0;
                            moving = 0;
                            // The first time health empties, it is refilled and the revival starts
                            // (state 8, with effect 155), and the revival sets enraged. Once
                            // enraged, zero health leads through states 17 and 21 to the kill.
                            if (self.isAnimationDone()) {
                                if (enraged) { if (self.health > 0) self.setState(10); else self.setState(17); }
                                else if (self.health > 0) self.setState(0);
                                else { self.health = self.maxHealth; self.setState(8); self.spawnSprite(155, 26, 7, self.depth); self.linkedSprite = lastSpawned; lastSpawned = null; }
                                self.waitTicks = 0;
                            }
                            break handled;
                        case 8:
                            self.velY = 0; self.velX = 0;
                            moving = 0;
                            if (self.isAnimationDone()) {
                                enraged = true;
                                self.setState(13);
                            }
                            break handled;
                        case 11:
                            moving = 0; self.velY = 0; self.velX = 0;
                            self.waitTicks--;
                            if (self.waitTicks < 0) {
                                if (self.previousState == 15) { self.setState(15); if (self.facingLeft) self.velX = -3840; else self.velX = 3840; }
                                else if (self.previousState == 14) self.setState(14);
                            }
                            break handled;
                        case 13:
                            self.velY = 0; self.velX = 0;
                            moving = 0;
                            if (self.isAnimationDone()) { if (enraged) self.setState(10); self.waitTicks = GameEngine.randomRange(0, 5); }
                            break handled;
                        case 14:
                            self.velY = 0; self.velX = 0;
                            moving = 0;
                            if (self.isAnimationDone()) {
                                // A volley fires 4 to 9 shots, or 15 shots every fifth volley when
                                // subtype wraps to 0. Each shot uses state 18 or 19.
                                int count = GameEngine.randomRange(4, 10);
                                if (self.subtype < 4) self.subtype++;
                                else { self.subtype = 0; count = 15; }
                                for (int shot = 0; shot < count; shot++) {
                                    if (GameEngine.randomRange(0, 2) == 1) self.spawnEffect(156, typeSheetIndex[12], 18, 100);
                                    else self.spawnEffect(156, typeSheetIndex[12], 19, 100);
                                }
                                if (enraged) self.setState(10); else self.setState(0);
                                self.waitTicks = GameEngine.randomRange(0, 5);
                            }
                            break handled;
                        case 15:
                            break;
                        case 17:
                            if (self.isAnimationDone()) { self.setState(21); self.waitTicks = 5; }
                            break handled;
                        case 21:
                            self.velY = 0; self.velX = 0;
                            moving = 0;
                            self.waitTicks--;
                            // The kill is credited when the blink ends, 5 ticks after state 21
                            // begins.
                            if (self.waitTicks <= 0) { self.onCollision(43, 0, 0, self); GameEngine.removeEntity(self); }
                            if (self.waitTicks % 5 > 3) { self.flags |= 0x80; break handled; }
                            self.flags &= ~0x80;
                            break handled;
                        default:
                            break handled;
                    }
                    // dash states 4 and 15: hit the player and stop at the arena edge
                    moving = 0;
                    if (self.attackBounds[0] != self.attackBounds[2] && boxesOverlap(GameEngine.player.bounds, self.attackBounds) && Math.abs(self.worldY - GameEngine.player.worldY) < 50) {
                        GameEngine.player.onCollision(4, 0, 0, self);
                    }
                    // The dash reads GameEngine.zoneActor with no null check, so states 4 and 15 need an
                    // active arena lock. Movement stops when the body crosses the lock's edge in
                    // the direction of travel.
                    if (self.bounds[2] > GameEngine.zoneActor.bounds[2] && self.velX > 0 || self.bounds[0] < GameEngine.zoneActor.bounds[0] && self.velX < 0) {
                        self.velX = 0;
                    }
                    if (self.isAnimationDone()) {
                        if (enraged) self.setState(10); else self.setState(0);
                        self.waitTicks = GameEngine.randomRange(0, 5);
                    }
                }
                if (self.state != 21) {
                    if (moving != 0 || isPlayerFighting()) self.takePlayerHit(4, 0);
                    self.takePartnerHit();
                }
                return;
            }
            case 22:
                updateBoss();
                return;
            case 23: case 33: {
                Actor self = this;
                int moving = 1;
                self.updateProximity(140, 60, 22);
                // Kinds 23 and 33 face the player except in hurt, attack and death states.
                if (self.state != 28 && self.state != 29 && self.state != 30 && self.state != 21 && self.state != 22 && self.state != 23
                        && self.state != 24 && self.state != 25 && self.state != 26 && self.state != 27 && self.state != 18 && self.state != 18
                        && self.state != 18 && self.state != 31 && self.state != 32 && self.state != 33) self.facingLeft = GameEngine.player.worldX < self.worldX;
                if (self.pendingEffect >= 0) { if (((int[]) null)[4] == 0) self.pendingEffect = -1; else GameEngine.setPosition(self.pendingEffect, self.fixedX, self.fixedY); }
                switch (self.state) {
                    case 15:
                        self.velY = 0; self.velX = 0;
                        if (!GameEngine.specialFlash) {
                            self.waitTicks--;
                            if (self.waitTicks <= 0) {
                                // Far away the enemy approaches. At middle range it picks actions
                                // 1 to 3. Close up, action 5 attacks with a random state from 18
                                // to 20 and action 6 backs away.
                                switch (self.proximity) {
                                    case 0: self.nextAction = 0; break;
                                    case 1: self.nextAction = GameEngine.randomRange(1, 4); break;
                                    case 2: self.nextAction = GameEngine.randomRange(5, 7); break;
                                    default: break;
                                }
                                if (self.nextAction != 5 && self.nextAction != 4) {
                                    self.setState(16);
                                    GameEngine.randomRange(0, 4);
                                    self.waitTicks = GameEngine.randomRange(10, 30);
                                    switch (self.nextAction) {
                                        case 0:
                                            if (GameEngine.player.worldX > self.worldX) self.velX = 512; else if (GameEngine.player.worldX < self.worldX) self.velX = -512; break;
                                        case 1:
                                            self.velY = 0; if (GameEngine.player.worldX > self.worldX) self.velX = 1024; else if (GameEngine.player.worldX < self.worldX) self.velX = -1024; else self.velX = 0; break;
                                        case 2:
                                            self.velX = 0; if (GameEngine.player.worldY > self.worldY) self.velY = 512; else if (GameEngine.player.worldY < self.worldY) self.velY = -512; else self.velY = 0; self.waitTicks /= 2; break;
                                        case 3:
                                            if (GameEngine.player.worldX > self.worldX) self.velX = 1024; else if (GameEngine.player.worldX < self.worldX) self.velX = -1024; else self.velX = 0; if (GameEngine.player.worldY > self.worldY) self.velY = 512; else if (GameEngine.player.worldY < self.worldY) self.velY = -512; else self.velY = 0; self.waitTicks /= 2; break;
                                        case 6:
                                            self.velY = 0; if (GameEngine.player.worldX >= self.worldX && GameEngine.player.worldX > self.worldX) self.velX = -512; else self.velX = 512; self.waitTicks /= 2; break;
                                        case 7:
                                            self.velX = 0; if (GameEngine.player.worldY >= self.worldY && GameEngine.player.worldY > self.worldY) self.velY = -256; else self.velY = 256; self.waitTicks /= 2; break;
                                        default: break;
                                    }
                                    break;
                                }
                                self.velX = 0; self.velY = 0;
                                self.setState(GameEngine.randomRange(18, 21));
                                self.waitTicks = 0;
                            }
                        }
                        break;
                    case 16:
                        self.moveWithTiles(false, true);
                        self.waitTicks--;
                        if (GameEngine.zoneActor != null && !boxesOverlap(self.bounds, GameEngine.zoneActor.bounds)) {
                            if (self.worldX > GameEngine.zoneActor.worldX) self.velX = -1024; else self.velX = 1024;
                        }
                        if (self.waitTicks <= 0) { self.setState(15); self.waitTicks = GameEngine.randomRange(0, 5); }
                        break;
                    case 17:
                        self.velY = 0; self.velX = 0;
                        moving = 0;
                        self.waitTicks--;
                        // Windup 17 leads to 43, which attacks like 18 to 20 but without the
                        // moving flag.
                        if (self.isAnimationDone()) self.setState(43);
                        break;
                    case 43:
                        moving = 0;
                    case 18: case 19: case 20:
                        self.velY = 0; self.velX = 0;
                        if (self.attackBounds[0] != self.attackBounds[2] && boxesOverlap(GameEngine.player.bounds, self.attackBounds) && self.frameTick == 0) GameEngine.player.onCollision(4, 0, 0, self);
                        if (self.isAnimationDone()) { self.setState(15); if (self.waitTicks <= 0) { self.setState(15); self.waitTicks = GameEngine.randomRange(0, 5); } }
                        break;
                    case 21:
                        self.velY = 0; self.velX = 0;
                        moving = 0;
                        if (self.isAnimationDone()) {
                            // Hurt recovery goes to windup 25 percent of the time and otherwise to
                            // idle, with a 2-pixel step back and death at zero health.
                            if (GameEngine.randomRange(0, 100) < 25) { self.waitTicks = 20; self.setState(17); }
                            else self.setState(15);
                            if (self.facingLeft) self.worldX += 2; else self.worldX -= 2;
                            if (self.health <= 0) { GameEngine.bossActor = null; self.setState(28); }
                        }
                        break;
                    case 22:
                        self.velY = 0; self.velX = 0;
                        moving = 0;
                        // Hurt states 22, 26 and 27 die at zero health, and otherwise recover
                        // through state 30.
                        if (self.isAnimationDone()) { if (self.health <= 0) { GameEngine.bossActor = null; self.setState(28); break; } self.setState(30); }
                        break;
                    case 23:
                        self.velY = 0; self.velX = 0;
                        moving = 1;
                        if (self.isAnimationDone()) { self.setState(27); moving = 0; }
                        break;
                    case 24:
                        moving = 1;
                        if (self.isAnimationDone()) { self.setState(27); moving = 0; }
                        break;
                    case 25:
                        moving = 0;
                        if (self.isAnimationDone()) { self.setState(24); moving = 0; }
                        break;
                    case 26:
                        moving = 0;
                        self.velX = 0; self.velY = 0;
                        if (self.isAnimationDone()) { if (self.health <= 0) { GameEngine.bossActor = null; self.setState(28); break; } self.setState(30); }
                        break;
                    case 27:
                        self.velY = 0; self.velX = 0;
                        moving = 0;
                        if (self.isAnimationDone()) { if (self.health <= 0) { GameEngine.bossActor = null; self.setState(28); break; } self.setState(30); }
                        break;
                    case 28:
                        self.velY = 0; self.velX = 0;
                        // Death credits the kill and starts the 30-tick blink. The return skips
                        // the hit checks.
                        if (self.isAnimationDone()) { self.velY = 0; self.velX = 0; self.setState(29); self.waitTicks = 30; self.onCollision(43, 0, 0, self); }
                        return;
                    case 29:
                        self.velY = 0; self.velX = 0;
                        moving = 0;
                        self.waitTicks--;
                        if (self.waitTicks <= 0) GameEngine.removeEntity(self);
                        if (self.waitTicks % 5 > 3) self.flags |= 0x80; else self.flags &= ~0x80;
                        break;
                    case 30:
                        moving = 0;
                        if (self.isAnimationDone()) { self.setState(15); self.waitTicks = 10; }
                        break;
                    case 39:
                        self.velY = 0; self.velX = 0;
                        moving = 0;
                        if (self.isAnimationDone()) self.setState(22);
                        break;
                    case 46:
                        if (self.isAnimationDone() && !comboActive) self.setState(15);
                        break;
                    default: break;
                }
                // Same hit rules as the light enemies, using reaction family 2.
                if (self.state != 29) {
                    if (moving != 0 || isPlayerFighting()) self.takePlayerHit(2, 0);
                    self.takePartnerHit();
                }
                return;
            }
            case 35:
                updateHeavyEnemy();
                break;
            case 145: {
                Actor self = this;
                short[] playerBox = GameEngine.player.bounds;
                // Kind 145 shots hit only when their point lies inside the player's body. A hit,
                // or leaving the 240-pixel view, removes them.
                if (self.worldX >= playerBox[0] && self.worldX <= playerBox[2] && self.worldY >= playerBox[1] && self.worldY <= playerBox[3]) GameEngine.player.onCollision(4, 0, 0, self);
                else if (self.worldX <= GameEngine.cameraX + 240 && self.worldX >= GameEngine.cameraX) return;
                GameEngine.removeEntity(self);
                return;
            }
            case 156: {
                Actor self = this;
                switch (state) {
                    case 18: case 19:
                        // Kind 156 shots burst into state 20 when they touch the player.
                        if (boxesOverlap(GameEngine.player.bounds, self.attackBounds)) { GameEngine.player.onCollision(4, 0, 0, self); self.setState(20); return; }
                        // Shots are kept while on screen. Off screen they are removed while their
                        // spawner is in range, and kept while it is not.
                        if (self.worldX <= GameEngine.cameraX + 240 && self.worldX >= GameEngine.cameraX || !self.spawnParent.isInRange()) break;
                        GameEngine.removeEntity(self);
                        return;
                    case 20:
                        if (self.isAnimationDone()) GameEngine.removeEntity(self);
                        break;
                    default: break;
                }
                return;
            }
            default: break;
        }
    }

    /**
     * Summons one table row: the kind from column 0 and the start state from column 2. It is
     * placed 120 pixels outside a random side of the view at y 200 to 299, range-gated, with stats
     * from summonStats by the hero's summon tier.
     */
    private void summonFromTable(int slot) {
        spawnEffect(GameEngine.entityTable[slot][0], typeSheetIndex[GameEngine.entityTable[slot][0]], GameEngine.entityTable[slot][2], 100);
        lastSpawned.worldY = GameEngine.randomRange(200, 300);
        // cameraX + 240 is the right edge of the view, so the enemy appears 120 pixels beyond
        // either edge.
        lastSpawned.worldX = (GameEngine.randomRange(0, 2) == 0) ? GameEngine.cameraX + 240 + 120 : GameEngine.cameraX - 120;
        lastSpawned.fixedX = lastSpawned.worldX << 8;
        lastSpawned.fixedY = lastSpawned.worldY << 8;
        lastSpawned.flags &= ~0x20;
        lastSpawned.flags &= ~0x80;
        lastSpawned.flags |= 0x10;
        lastSpawned.health = lastSpawned.maxHealth = ActionTables.summonStats[GameEngine.summonTier[GameEngine.playerIndex]][0] * 100;
        lastSpawned.damage = ActionTables.summonStats[GameEngine.summonTier[GameEngine.playerIndex]][1];
        lastSpawned.expReward = ActionTables.summonStats[GameEngine.summonTier[GameEngine.playerIndex]][2];
        switch (lastSpawned.kind) {
            case 12: lastSpawned.hudFrame = 19; break;
            case 20: lastSpawned.hudFrame = 15; break;
            case 21: lastSpawned.hudFrame = 16; break;
            case 22: lastSpawned.hudFrame = 14; break;
            case 23: lastSpawned.hudFrame = 17; break;
            case 35: lastSpawned.hudFrame = 18; break;
            default: break;
        }
        // Each summon raises summonCount, and kills lower it.
        summonCount++;
    }

    /**
     * state 1 needs the key, state 2 waits until no arena lock is active, and state 3 needs
     * targetIdA's actor to have been killed (defeated). A state-3 switch does not trigger
     * targetIdA itself. triggerMode 0 removes the switch once it fires.
     */
    private void updateSwitch() {
        if (boxesOverlap(GameEngine.player.bounds, bounds)) {
            if (state == 1 && !GameEngine.isJustPressed(65568)) return;
            if (state == 2 && GameEngine.zoneActor != null) return;
            if (state == 3 && !GameEngine.findEntityById(targetIdA).defeated) return;
            // Up to three targets are triggered, with -1 marking an empty slot.
            if (targetIdA != -1 && state != 3) triggerSprite(GameEngine.findEntityById(targetIdA));
            if (targetIdB != -1) triggerSprite(GameEngine.findEntityById(targetIdB));
            if (targetIdC != -1) triggerSprite(GameEngine.findEntityById(targetIdC));
            if (triggerMode == 0) GameEngine.removeEntity(this);
        }
    }

    /**
     * Triggering advances a kind 1 item to its next state and enables a kind 2 or 6 marker. Other
     * kinds, and null, are ignored.
     */
    private static void triggerSprite(Actor other) {
        if (other != null) {
            switch (other.kind) {
                case 1:
                    other.setState(other.state + 1); break;
                case 2: case 6:
                    other.canTrigger = true; return;
                default: break;
            }
        }
    }

    /**
     * Kind 158 follows the hero offsetY pixels below its position (-32 at spawn, so above), and
     * removes itself when its animation ends.
     */
    private void updateFollowerOffset() {
        if (isAnimationDone()) {
            release(); GameEngine.removeEntity(this);
            return;
        }
        worldX = GameEngine.player.worldX; worldY = GameEngine.player.worldY + offsetY;
    }

    /**
     * Kind 154 follows the hero. When done, it releases the hero's child, except in state 46,
     * which stays in place while the partner prompt shows.
     */
    private void updateTrailingFrom() {
        if (isAnimationDone()) {
            if (state == 46 && GameEngine.partnerPrompt) { setState(46); return; }
            GameEngine.player.childSprite.release();
            GameEngine.player.childSprite = null;
            return;
        }
        worldX = GameEngine.player.worldX; worldY = GameEngine.player.worldY + offsetY;
    }

    /**
     * Kind 35 update: close range is within 60 pixels and 22 vertically, with the usual idle, move
     * and attack cycle plus the shared health refills.
     */
    private void updateHeavyEnemy() {
        int moving = 1;
        updateProximity(140, 60, 22);
        if (state != 7 && state != 5 && state != 6) facingLeft = GameEngine.player.worldX < worldX;
        if (pendingEffect >= 0) { if (((int[]) null)[4] == 0) pendingEffect = -1; else GameEngine.setPosition(pendingEffect, fixedX, fixedY); }
        switch (state) {
            case 0:
                velY = 0; velX = 0;
                if (!GameEngine.specialFlash) {
                    // Checked in idle: each remaining phase lets a drop below 30 percent of
                    // maxHealth start state 4, which refills health to the maximum. maxHealth 5000
                    // triggers below 1500.
                    if (phases > 0 && health < 3 * maxHealth / 10) { phases--; setState(4); }
                    waitTicks--;
                    if (waitTicks <= 0) {
                        switch (proximity) {
                            case 0: nextAction = 0; break;
                            // Middle range picks actions 1 to 4, and action 4 attacks just like
                            // action 5.
                            case 1: nextAction = GameEngine.randomRange(1, 5); if (nextAction == 5) nextAction = 9; break;
                            case 2:
                                if (kind == 33) { nextAction = 5; break; }
                                nextAction = GameEngine.randomRange(5, 7);
                                break;
                            default: break;
                        }
                        if (nextAction != 5 && nextAction != 4) {
                            setState(2);
                            GameEngine.randomRange(0, 4);
                            waitTicks = GameEngine.randomRange(10, 30);
                            switch (nextAction) {
                                case 0: if (GameEngine.player.worldX > worldX) velX = 512; else if (GameEngine.player.worldX < worldX) velX = -512; break;
                                case 1: velY = 0; if (GameEngine.player.worldX > worldX) velX = 1024; else if (GameEngine.player.worldX < worldX) velX = -1024; else velX = 0; break;
                                case 2: velX = 0; if (GameEngine.player.worldY > worldY) velY = 512; else if (GameEngine.player.worldY < worldY) velY = -512; else velY = 0; waitTicks /= 2; break;
                                case 3: if (GameEngine.player.worldX > worldX) velX = 1024; else if (GameEngine.player.worldX < worldX) velX = -1024; else velX = 0; if (GameEngine.player.worldY > worldY) velY = 512; else if (GameEngine.player.worldY < worldY) velY = -512; else velY = 0; waitTicks /= 2; break;
                                case 6: velY = 0; if (GameEngine.player.worldX >= worldX && GameEngine.player.worldX > worldX) velX = -512; else velX = 512; waitTicks /= 2; break;
                                case 7: velX = 0; if (GameEngine.player.worldY >= worldY && GameEngine.player.worldY > worldY) velY = -256; else velY = 256; waitTicks /= 2; break;
                                case 9: velY = 0; velX = 0; waitTicks /= 2; break;
                                default: break;
                            }
                            break;
                        }
                        velX = 0; velY = 0;
                        setState(3);
                        waitTicks = 0;
                    }
                }
                break;
            case 1:
                moving = 0;
                if (isAnimationDone()) { waitTicks = GameEngine.randomRange(0, 5); setState(0); }
                break;
            case 2:
                moveWithTiles(false, true);
                waitTicks--;
                if (GameEngine.zoneActor != null && !boxesOverlap(bounds, GameEngine.zoneActor.bounds)) {
                    if (worldX > GameEngine.zoneActor.worldX) velX = -1024; else velX = 1024;
                }
                if (waitTicks <= 0) { setState(0); waitTicks = GameEngine.randomRange(0, 5); }
                break;
            case 3:
                velY = 0; velX = 0;
                // A landed hit is recorded in landedHit, so the attack is followed by states 7 and
                // then 1 instead of idle.
                if (attackBounds[0] != attackBounds[2] && boxesOverlap(GameEngine.player.bounds, attackBounds) && frameTick == 0) {
                    GameEngine.player.onCollision(4, 0, 0, this);
                    landedHit = true;
                }
                if (isAnimationDone()) {
                    if (landedHit) { setState(7); landedHit = false; break; }
                    setState(0);
                    if (waitTicks <= 0) { setState(0); waitTicks = GameEngine.randomRange(0, 5); }
                }
                break;
            case 4:
                velY = 0; velX = 0;
                if (attackBounds[0] != attackBounds[2] && boxesOverlap(GameEngine.player.bounds, attackBounds) && frameTick == 0) GameEngine.player.onCollision(4, 0, 0, this);
                if (isAnimationDone()) { health = maxHealth; setState(7); }
                break;
            case 5:
                velY = 0; velX = 0;
                moving = 0;
                if (isAnimationDone()) {
                    // After a hurt animation, 80 percent of the time it dashes away from the
                    // player at 15 pixels per tick in state 8. Otherwise it returns to idle with a
                    // 2-pixel step back, and dies at zero health.
                    if (GameEngine.randomRange(0, 100) < 80) {
                        startX = worldX; dashStartMillis = System.currentTimeMillis();
                        if (facingLeft) velX = 3840; else velX = -3840;
                        setState(8);
                        break;
                    }
                    setState(0);
                    if (facingLeft) worldX += 2; else worldX -= 2;
                    if (health <= 0) { GameEngine.bossActor = null; setState(6); dashStartMillis = System.currentTimeMillis(); }
                }
                break;
            case 6:
                velY = 0; velX = 0;
                if (isAnimationDone()) { velY = 0; velX = 0; setState(9); waitTicks = 30; onCollision(43, 0, 0, this); }
                return;
            case 7:
                moving = 0;
                if (isAnimationDone()) { waitTicks = GameEngine.randomRange(0, 5); setState(1); }
                break;
            case 8:
                moving = 0;
                downHeld = false; upHeld = false;
                // The dash ends after 60 pixels, or on the first finished animation more than 800
                // ms after it began.
                if (Math.abs(worldX - startX) > 60) { velX = 0; setState(1); }
                if (isAnimationDone()) {
                    if (System.currentTimeMillis() - dashStartMillis > 800L) { setState(0); break; }
                    setState(8);
                }
                break;
            case 9:
                velY = 0; velX = 0;
                moving = 0;
                waitTicks--;
                if (waitTicks <= 0) GameEngine.removeEntity(this);
                if (waitTicks % 5 > 3) flags |= 0x80; else flags &= ~0x80;
                break;
            case 39:
                velY = 0; velX = 0;
                moving = 0;
                if (isAnimationDone()) setState(22);
                break;
            default: break;
        }
        if (state != 9) {
            if (moving != 0 || isPlayerFighting()) takePlayerHit(3, 0);
            takePartnerHit();
        }
    }

    /**
     * Kind 22 update. Proximity is computed here with 140- and 60-pixel limits, and hits use
     * reaction family 1 with animBase 15.
     */
    private void updateBoss() {
        int moving = 1;
        Actor self = this;
        int dx = GameEngine.player.worldX - self.worldX;
        int dy = GameEngine.player.worldY - self.worldY;
        int distSq;
        // Beyond 140 pixels is 0, within 60 is 1, and in between is 2.
        if ((distSq = dx * dx + dy * dy) > 19600) self.proximity = 0;
        else if (distSq < 3600) self.proximity = 1;
        else self.proximity = 2;
        if (state != 26 && state != 27 && state != 28 && state != 19 && state != 20 && state != 21
                && state != 22 && state != 23 && state != 24 && state != 25 && state != 44) facingLeft = GameEngine.player.worldX < worldX;
        if (pendingEffect >= 0) { if (((int[]) null)[4] == 0) pendingEffect = -1; else GameEngine.setPosition(pendingEffect, fixedX, fixedY); }
        switch (state) {
            case 15: {
                velY = 0; velX = 0;
                if (!GameEngine.specialFlash) {
                    waitTicks--;
                    trackY = false;
                    if (waitTicks <= 0) {
                        switch (this.proximity) {
                            // Far away it picks a move (actions 1 to 3). Otherwise action 5 fires
                            // (state 18) and actions 6 to 8 move.
                            case 0: nextAction = GameEngine.randomRange(1, 4); break;
                            case 1: nextAction = GameEngine.randomRange(5, 9); break;
                            case 2: nextAction = GameEngine.randomRange(5, 9); break;
                            default: break;
                        }
                        if (nextAction == 5) {
                            velX = 0; velY = 0;
                            setState(18);
                            waitTicks = 0;
                        } else if (nextAction == 4) {
                            velX = 0; velY = 0;
                            setState(17);
                            waitTicks = 0;
                        } else {
                            setState(16);
                            waitTicks = GameEngine.randomRange(10, 30);
                            switch (nextAction) {
                                case 0: if (GameEngine.player.worldX > worldX) velX = 512; else if (GameEngine.player.worldX < worldX) velX = -512; break;
                                case 1: velY = 0; if (GameEngine.player.worldX > worldX) velX = 1024; else if (GameEngine.player.worldX >= worldX) velX = 0; else velX = -1024; break;
                                case 2: velX = 0; trackY = true; if (GameEngine.player.worldY > worldY) velY = 512; else if (GameEngine.player.worldY < worldY) velY = -512; else velY = 0; waitTicks /= 2; break;
                                case 3: trackY = true; if (GameEngine.player.worldX > worldX) velX = 1024; else if (GameEngine.player.worldX < worldX) velX = -1024; else velX = 0; if (GameEngine.player.worldY > worldY) velY = 512; else if (GameEngine.player.worldY < worldY) velY = -512; else velY = 0; waitTicks /= 2; break;
                                case 6: velY = 0; if (GameEngine.player.worldX < worldX) velX = 512; else if (GameEngine.player.worldX <= worldX) velX = 1024; else velX = -1024; break;
                                case 7: velX = 0; if (waitTicks < 20) velY = 256; else velY = -256; waitTicks /= 2; break;
                                case 8: if (waitTicks < 20) velY = 256; else velY = -256; if (GameEngine.player.worldX < worldX) velX = 1024; else velX = -1024; break;
                                default: break;
                            }
                        }
                    }
                }
                break;
            }
            case 16:
                moveWithTiles(false, true);
                waitTicks--;
                if (GameEngine.zoneActor != null && !boxesOverlap(bounds, GameEngine.zoneActor.bounds)) {
                    if (worldX > GameEngine.zoneActor.worldX) velX = -1024; else velX = 1024;
                }
                if (trackY) {
                    if (velY > 0 && worldY > GameEngine.player.worldY) { velY = 0; worldY = GameEngine.player.worldY; waitTicks = 0; }
                    else if (velY < 0 && worldY < GameEngine.player.worldY) { velY = 0; worldY = GameEngine.player.worldY; waitTicks = 0; }
                }
                if (waitTicks <= 0) { setState(15); waitTicks = GameEngine.randomRange(0, 5); }
                break;
            case 17:
                velY = 0; velX = 0;
                if (isAnimationDone()) setState(15);
                break;
            case 18:
                velY = 0; velX = 0;
                // The shot spawns on the first tick of frame 3, once per attack.
                if (frameIndex == 3 && frameTick == 0) spawnEffect(145, typeSheetIndex[22], 30, 100);
                if (isAnimationDone()) { setState(15); waitTicks = GameEngine.randomRange(0, 5); }
                break;
            case 19:
                velY = 0; velX = 0;
                moving = 0;
                if (isAnimationDone()) {
                    if (facingLeft) worldX += 2; else worldX -= 2;
                    // Hurt recovery fires back 10 percent of the time.
                    if (GameEngine.randomRange(0, 100) < 10) setState(18); else setState(15);
                    if (health <= 0) { GameEngine.bossActor = null; setState(26); }
                }
                break;
            case 20:
                velY = 0; velX = 0;
                moving = 0;
                if (isAnimationDone()) {
                    if (facingLeft) worldX += 2; else worldX -= 2;
                    if (health <= 0) { GameEngine.bossActor = null; setState(26); break; }
                    setState(28);
                }
                break;
            case 21:
                velY = 0; velX = 0;
                moving = 1;
                if (isAnimationDone()) { setState(25); moving = 0; }
                break;
            case 22:
                moving = 1;
                if (isAnimationDone()) { setState(25); moving = 0; }
                break;
            case 23:
                moving = 0;
                if (isAnimationDone()) { setState(22); moving = 0; }
                break;
            case 24:
                moving = 0;
                velX = 0; velY = 0;
                if (isAnimationDone()) { if (health <= 0) { GameEngine.bossActor = null; setState(26); break; } setState(28); }
                break;
            case 25:
                velY = 0; velX = 0;
                moving = 0;
                if (isAnimationDone()) { if (health <= 0) { GameEngine.bossActor = null; setState(26); break; } setState(28); }
                break;
            case 26:
                velY = 0; velX = 0;
                if (isAnimationDone()) { velY = 0; velX = 0; setState(27); waitTicks = 30; onCollision(43, 0, 0, this); }
                return;
            case 27:
                velY = 0; velX = 0;
                moving = 0;
                waitTicks--;
                if (waitTicks <= 0) GameEngine.removeEntity(this);
                if (waitTicks % 5 > 3) flags |= 0x80; else flags &= ~0x80;
                break;
            case 28:
                moving = 0;
                if (isAnimationDone()) { setState(15); waitTicks = 10; }
                break;
            case 29:
                velY = 0; velX = 0;
                if (isAnimationDone()) {
                    // While specialFreeze holds, the boss stays on frame 5.
                    if (specialFreeze) { frameIndex = 5; frameTick = 0; break; }
                    setState(20);
                }
                break;
            case 44:
                if (isAnimationDone() && !comboActive) setState(15);
                break;
            default: break;
        }
        if (state != 27) {
            // animBase 15 shifts every reaction state by 15, so the matched states for light hits
            // are 21 and 22.
            if (moving != 0 || isPlayerFighting()) takePlayerHit(1, 15);
            takePartnerHit();
        }
    }

    /**
     * Kind 7 fires once on player contact and removes itself.
     */
    private void updateSpawner() {
        if (boxesOverlap(GameEngine.player.bounds, bounds)) {
            switch (state) {
                case 0: {
                    // With the player facing right, four hazards appear at the right edge moving
                    // left at 4 pixels per tick; facing left, at the left edge moving right. They
                    // stack at 300, 260, 220 and 180 below the camera top.
                    if (!GameEngine.player.facingLeft) {
                        short edgeX = bounds[2];
                        int baseY = 300 + GameEngine.cameraY;
                        for (int row = 0; row < 4; row++) {
                            spawnProjectile(24, typeSheetIndex[24], 1, edgeX, baseY - row * 40);
                            lastSpawned.velY = 0;
                            lastSpawned.velX = -1024;
                        }
                        GameEngine.removeEntity(this);
                        return;
                    }
                    short edgeX = bounds[0];
                    int baseY = 300 + GameEngine.cameraY;
                    for (int row = 0; row < 4; row++) {
                        spawnProjectile(24, typeSheetIndex[24], 1, edgeX, baseY - row * 40);
                        lastSpawned.velY = 0;
                        lastSpawned.velX = 1024;
                    }
                    GameEngine.removeEntity(this);
                    return;
                }
                case 1:
                    // States 1 to 3 scatter spawnCount hazards across the box. They start in state
                    // 4, 7 or 10, the first state of each warm-up chain.
                    for (int count = 0; count < spawnCount; count++) {
                        int spawnX = GameEngine.randomRange(bounds[0], bounds[2]);
                        int spawnY = GameEngine.randomRange(bounds[1], bounds[3]);
                        spawnProjectile(24, typeSheetIndex[24], 4, spawnX, spawnY);
                    }
                    GameEngine.removeEntity(this);
                    return;
                case 2:
                    for (int count = 0; count < spawnCount; count++) {
                        int spawnX = GameEngine.randomRange(bounds[0], bounds[2]);
                        int spawnY = GameEngine.randomRange(bounds[1], bounds[3]);
                        spawnProjectile(24, typeSheetIndex[24], 7, spawnX, spawnY);
                    }
                    GameEngine.removeEntity(this);
                    return;
                case 3:
                    for (int count = 0; count < spawnCount; count++) {
                        int spawnX = GameEngine.randomRange(bounds[0], bounds[2]);
                        int spawnY = GameEngine.randomRange(bounds[1], bounds[3]);
                        spawnProjectile(24, typeSheetIndex[24], 10, spawnX, spawnY);
                    }
                    GameEngine.removeEntity(this);
                    break;
                default: break;
            }
        }
    }

    /**
     * Attaches a kind 154 child at x, y only if the actor has no child yet.
     */
    public final void spawnIfEmpty(int state, int x, int y) {
        if (childSprite == null) { spawnChild(154, 6, state, 302); childSprite.worldX = x; childSprite.worldY = y; childSprite.facingLeft = false; }
    }

}
