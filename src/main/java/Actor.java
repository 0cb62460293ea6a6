/*
 * Models every object in a level with one class: the player, several enemy kinds, drops, scripted
 * figures and invisible trigger blocks, told apart by the int type and routed by switch
 * statements. Objects are pooled: bind ties one to a level slot and loads its record, enter picks
 * a state table and lets the type's enter method choose a first state, and update runs the type's
 * tick method. Most tick methods set nextState, apply it through the table and finish with
 * applyMotion, which moves the actor and trades hits. render draws the current frame and advances
 * the animation, which sets the animDone flag most states wait on. Hit flags, damage, score,
 * health and the player reference live in static fields shared by all actors.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Damage of the player's current attack. The player writes it on its own tick in applyMotion,
     * from baseDamage, strongDamage or jumpDamage. applyHit and interactWithPlayer subtract it
     * from an enemy's health counter.
     */
    static int playerDamage;
    /**
     * Wanderer only: raised after the turns in states 2 and 3. It makes state 0 wait until the
     * horizontal gap is within 5 pixels of preferredDistance, instead of closing to 40 pixels.
     */
    boolean pendingTurn;
    /**
     * Wanderer only: set when hit reaction 7 ends. Once 4 ticks have passed, state 12 lowers it
     * and goes to state 4.
     */
    boolean flipped;
    /**
     * Wanderer only: counts finished state 2 turns. At 2, state 11 zeroes it and picks state 3.
     */
    int turnCount;
    /**
     * Wanderer only: counts finished state 3 actions. At 2, state 11 picks state 5, and the end of
     * state 5 zeroes it.
     */
    int pauseCount;
    /**
     * Every enemy and drop enter method raises it, and every enemy payout lowers it. A wave block
     * spawns its next wave only when this equals the block's digitTen4, and zeroes it first.
     */
    static int liveCount;
    /**
     * Rewritten to 20480 at the start of every wanderer tick. In the 8-bit fixed point used for
     * positions, that is 80 pixels.
     */
    int preferredDistance;
    /**
     * Damage of the enemy attack most recently published in applyMotion. The player subtracts it
     * from healthAmount when reaction state 9, 10 or 19 ends, so the enemy that published last
     * before that moment sets the loss.
     */
    static int pendingDamage;
    /**
     * Each table holds one five-entry row per row id; applyStateEntry reads row n at index n * 5.
     * A flag of 16 in the third column makes advanceFrame hold the action's last frame instead of
     * looping back to frame 0.
     */
    static final int[] WALKER_STATES;
    static final int[] CHASER_STATES;
    /**
     * enterWalker fills these from stateParams: health from entry 0, hit damages A and B from
     * entries 2 and 6, score from 3, drop switch from 5 and drop kind from 7. A is published in
     * state 3 and B in state 5.
     */
    int walkerHitA;
    int walkerHitB;
    int walkerHealth;
    int walkerScore;
    int walkerDropSwitch;
    int walkerDropKind;
    /**
     * enterChaser fills these. chaserHealth is lowered by applyHit and interactWithPlayer, and
     * state 9 turns a value at or below zero into dying state 18.
     */
    int chaserHitA;
    int chaserHitB;
    int chaserHitC;
    int chaserHealth;
    int chaserScore;
    int chaserDropSwitch;
    int chaserDropKind;
    /**
     * enterTurret fills these from stateParams entries 0, 2, 3, 5, 6 and 7, but only for the two
     * placed actions. The copy spawned with action 6 does not set them.
     */
    int turretHitA;
    int turretHitB;
    int turretHealth;
    int turretScore;
    int turretDropSwitch;
    int turretDropKind;
    /**
     * The wanderer publishes one damage per attack state in applyMotion: A in state 2, B in state
     * 3, C in state 4 and D in every other state.
     */
    int wandererHitA;
    int wandererHitB;
    int wandererHitC;
    int wandererHitD;
    int wandererHealth;
    int wandererScore;
    int wandererDropSwitch;
    int wandererDropKind;
    /**
     * enterChaseAi fills these only for a level-placed type 6. A is published in states 3 and 5,
     * and B in every other state.
     */
    int chaseAiHitA;
    int chaseAiHitB;
    int chaseAiHealth;
    int chaseAiScore;
    int chaseAiDropSwitch;
    int chaseAiDropKind;
    /**
     * enterBlink fills these. blinkerHit is the damage published while the blinker is in state 0.
     */
    int blinkerHit;
    int blinkerHealth;
    int blinkerScore;
    int blinkerDropSwitch;
    int blinkerDropKind;
    /**
     * A block with action 5 sets it when the player touches that block. The first type 16 actor
     * that ticks afterwards clears it.
     */
    static boolean scriptPending;
    /**
     * The player's y at take-off, recorded whenever a jump starts. While the player is in state 2
     * or 4, hit depth tests and horizontal wall tests use it instead of y. State 4 lands once the
     * next position reaches its pixel row.
     */
    int lockY;
    static final int[] PLAYER_STATES;
    /**
     * enterTurret sets this to 1 for action 12. After two swings, such a turret goes from state 1
     * to state 5, which spawns another type 7 actor.
     */
    int mode;
    static final int[] TURRET_STATES;
    static final int[] RUNNER_STATES;
    static final int[] STATIC_STATES;
    static final int[] WANDERER_STATES;
    static final int[] CHASE_AI_STATES;
    static final int[] PAUSE_STATES;
    static final int[] SIMPLE_STATES;
    static final int[] WALK_STATES;
    static final int[] READY_STATES;
    static final int[] PATROL_STATES;
    static final int[] PICK_STATES;
    static final int[] BLINKER_STATES;
    int blinkTicks;
    /**
     * Wanderer only: counts finished hit reactions 6. At 10, state 12 sends the wanderer to state
     * 3, and the end of state 3 zeroes it.
     */
    int strikeCount;
    static boolean hurtFlash;
    /**
     * Counts holds of mask 160 inside the -100 tap window. It is zeroed each time the window
     * opens.
     */
    int tapCount;
    /**
     * Holds GameCanvas.frameNumber from when the tap window opened, or -1 once the window has been
     * acted on. A second press of mask 12 counts only while frameNumber still equals it.
     */
    int tapTick;
    /**
     * Combo buffer for state 15. A press of mask 1049088 during that state sends it to state 16
     * instead of 27 when its action ends.
     */
    boolean comboJump;
    boolean comboUpAgain;
    /**
     * Set by a press of mask 1 in state 0, or of mask 65 in state 6 while comboFire is set. When
     * state 6 ends with it set, the player goes to state 15.
     */
    boolean comboUp;
    /**
     * Shared hit-type flags, not raw key state. An enemy raises pressedBoost, pressedSpecial or
     * pressedGuard to tell the player which reaction to play. The player's attack states raise the
     * direction, fire and jump flags to tell a hit enemy which reaction to play. Idle state 14
     * clears them all.
     */
    static boolean pressedMove;
    static boolean pressedLeft;
    static boolean pressedRight;
    static boolean pressedUp;
    static boolean pressedDown;
    static boolean pressedFire;
    static boolean pressedJump;
    static boolean pressedAttack;
    static boolean pressedBoost;
    static boolean pressedSpecial;
    static boolean pressedGuard;
    /**
     * Set by a side press toward the facing direction, or by a press of mask 1049088 in states 3
     * and 13. It leads to follow-up state 11.
     */
    boolean comboSide;
    /**
     * Set by a press of mask 1049088 during state 0. When state 0 ends, it sends the player to
     * state 6 instead of idle.
     */
    boolean comboFire;
    /**
     * Set by a second press in state 0 or in state 6. When state 6 ends, it selects state 7.
     */
    boolean comboFinish;
    /**
     * Chase AI only: counts finished state 3 attacks. Above 2, state 0 waits for a 60-pixel gap,
     * attacks again and zeroes it.
     */
    int idleCycles;
    /**
     * dropScoreBonus and dropHealthBonus are set by the last drop the player collected, according
     * to dropType at that moment. Every later enemy payout whose drop switch is set adds them
     * again, because nothing clears them after use.
     */
    static int dropScoreBonus;
    /**
     * Counts drops collected while dropType was 0.
     */
    static int hitTotal;
    /**
     * Shared by all type 5 actors. The last one entered sets it, and every walker compares its own
     * walkerHealth against it.
     */
    static int walkerFullHealth;
    /**
     * Walker only: set when an attack ends, so states 0 and 1 steer toward a distance from the
     * player instead of closing in. It is cleared when those states end.
     */
    boolean chased;
    static int dropHealthBonus;
    int chaserFullHealth;
    /**
     * Chaser only: counts finished attacks. At 5 or more, an aligned player at range can trigger
     * ranged states 10, 13 or 11, and each of those choices zeroes it.
     */
    int attackCount;
    /**
     * Chaser only: set after every attack, so states 0 to 3 back off toward a 100-pixel gap. It is
     * cleared when those states end. While it is set, states 8 and 9 do not start a new attack.
     */
    boolean walking;
    /**
     * Turret only: counts finished swings. At 3, state 0 picks state 4 instead of 3. In mode 1,
     * two swings make state 1 lead to state 5.
     */
    int swingCount;
    /**
     * Turret only: counts finished reactions 7 and 8. At 6, state 0 goes to state 4. States 4, 9,
     * 14 and 18 zero it.
     */
    int idleTicks;
    /**
     * Set true only in turret states 3 and 4. Turret states 1 and 2 and chaser states 1 and 3 read
     * it to back off toward a set distance, and the turret's state 0 does not swing while it is
     * set.
     */
    boolean moving;
    static int spareLevel;
    /**
     * Damage of the player's states, chosen in applyMotion: strongDamage for states 11 and 15,
     * jumpDamage for 23, and baseDamage for every other state.
     */
    static int baseDamage;
    static int strongDamage;
    static int jumpDamage;
    /**
     * Total score. Each payout raises it, and so does the drop bonus paid with it.
     */
    static int score;
    /**
     * Player health. The ends of reactions 9, 10 and 19 lower it by pendingDamage, and drop
     * bonuses raise it up to maxHealth. At zero or below, idle states 14 and 26 switch to state
     * 18, and walkers and chasers fall back to idle.
     */
    static int healthAmount;
    static int maxHealth;
    static int spareScore;
    /**
     * A row index into stateTable, not the logical state; applyStateEntry reads the state to enter
     * from that row. In WALKER_STATES, for example, row 10 enters state 11 and row 11 enters state
     * 10.
     */
    int nextState;
    /**
     * Drop kind from the enemy enter method that last set it. When a drop is collected, and when
     * render draws a drop, this value is read rather than the kind of the enemy that dropped it.
     */
    static int dropType;
    /**
     * Player only: counts ride strikes. The third sends state 23 to state 25, whose end zeroes it.
     */
    int hitStreak;
    static int triggerTotal;
    /**
     * Set when a blinker attack ends, so blinker states 9 and 10 back off toward a distance. It
     * also blocks attacks in blinker state 11 and walker state 2.
     */
    boolean stuck;
    /**
     * Per-tick acceleration taken from the action's motion entry and added to velX and velY after
     * each move. velocityDX is mirrored like velX when facing left.
     */
    int velocityDX;
    int velocityDY;
    /**
     * The current row in the sprite sheet's action tables. Its starting value from a level record
     * or spawn also tells the enter methods which state to start in.
     */
    int animId;
    /**
     * Level slot index into GameCanvas.actorFlags, actorBounds and actorOffsets.
     */
    int slotIndex;
    /**
     * The logical state the tick switch reads. The player also uses -100 for its tap window, which
     * has no table row and is set directly.
     */
    int state;
    /**
     * Ticks since the current state was entered. enterState zeroes it and update raises it before
     * each tick. Several states also zero it themselves after a timed decision.
     */
    private int stateTicks;
    SpriteSheet anim;
    int type;
    int spareIndex;
    /**
     * The current keyframe in followScript. It is kept between ticks, so each search starts from
     * the last match.
     */
    int keyframeIndex;
    int frameTick;
    /**
     * Bit 8 marks a pending state entry, which the next tick of most types applies and clears.
     * 0x4000 stops ticking; after that, only the exact values 16386 and 16387 free the slot.
     */
    int flags;
    int parkedFlags;
    /**
     * Each update raises it, and reset sets it to 50. While it is below 36, render skips every
     * third frame of the player; once it passes 36, the player clears hurtFlash.
     */
    public int age = 50;
    int frameDuration;
    int frameIndex;
    int frameNum;
    /**
     * Rebuilt from savedFlags on every move, with 0x40 added whenever a tile or a camera limit
     * stops the motion.
     */
    private int blockedFlags;
    /**
     * advanceFrame sets it when the action passes its last frame, and setAction clears it. Most
     * timed states move on only once it is set.
     */
    boolean animDone;
    /**
     * Set when the riding player strikes. While it is set, interactWithPlayer treats a jump flag
     * as a direct strike. The rider copy clears it when it frees itself.
     */
    static boolean rideStrike;
    /**
     * Set whenever the player's scan finds a candidate enemy. Idle state 14 clears it after
     * spawning a rider at that enemy.
     */
    static boolean targetFound;
    /**
     * Chase AI only: set after attacks. State 0 then backs off toward a 100-pixel gap, and state 2
     * attacks again after 8 ticks.
     */
    boolean waiting;
    /**
     * Chase AI only; the constructor sets it true. When it is false, a state 0 attack decision
     * goes to teleport state 6 instead.
     */
    boolean canAttack;
    /**
     * Chaser only: set once health falls to half. It picks the second set of idle, walk and
     * reaction states.
     */
    boolean faceBack;
    /**
     * Mirrors the bounds, velX, velocityDX and the drawn frame.
     */
    boolean facingLeft;
    /**
     * The player's facing when state 1 was entered. A mismatch restarts state 1.
     */
    static boolean heldFacing;
    /**
     * Set from level attribute value 2. It mirrors the bounds top to bottom and flips the drawn
     * frame.
     */
    boolean flipY;
    /**
     * A block with action 7 sets it and a block with action 8 clears it. Idle state 14 mounts
     * while it is set, and riding state 26 dismounts once it is cleared.
     */
    static boolean mounted;
    /**
     * Chase AI only: set when state 0 starts an attack with health above 50. When state 3 ends, it
     * spawns a type 6 actor and clears this.
     */
    boolean charged;
    /**
     * Reverses the y speed that loadMotion loads: for enemies on any action, for the player only
     * on action 8. Enemies set it only when choosing to move up; the player sets it from held
     * input and when jumping.
     */
    boolean engaged;
    /**
     * The player is mounted, so it idles in state 26 instead of 14.
     */
    boolean riding;
    /**
     * While this is set, the rider copy in state 21 follows nearestActor. Clearing it makes the
     * copy free its own slot.
     */
    static boolean riderActive;
    /**
     * Set after 24 idle ticks. It is cleared when idle leads into an action.
     */
    public static boolean idleLong;
    /**
     * Direction bits from the latest movement decision of any actor. All actors share it.
     */
    static int spawnDirection;
    /**
     * tryRelease refuses while this is positive, and reset zeroes it.
     */
    int lockCount;
    /**
     * render sets it to dropType for drops.
     */
    int frameOut;
    /**
     * Per-actor values from the level record. Each type's enter method reads its own entries, and
     * blocks read them on every tick.
     */
    short[] stateParams;
    /**
     * OR of the fourth column of every table row entered; every table here has 0 in that column.
     * Only reset clears it, and each move starts blockedFlags from it.
     */
    private int savedFlags;
    /**
     * Pool handle, where -1 means free. bind stores it and tryRelease clears it.
     */
    int slotHandle;
    /**
     * selectTable sets it from the type. Types without a case keep their previous value, which is
     * null after reset.
     */
    int[] stateTable;
    /**
     * flags combined with the third column of the last row entered. 0x10 holds the last animation
     * frame, 0x4000 makes render free the slot once the action ends, and tryRelease copies 0x400
     * to the level slot.
     */
    int mergedFlags;
    /**
     * The row this actor follows in the current script, or -1 when it follows none.
     */
    int scriptRow;
    /**
     * Velocity per tick, in the same fixed point as x and y. Each setAction reloads it from the
     * motion table.
     */
    int velX;
    int velY;
    /**
     * Position with 8 fractional bits, 256 units per pixel, so x >> 8 is the pixel column used for
     * drawing, tiles and depth tests.
     */
    int x;
    int y;
    /**
     * The tile at the take-off row, read while the player moves sideways in states 2 and 4.
     */
    byte nextTile;
    /**
     * Waves spawned by the current wave block. It is zeroed when that block is cleared.
     */
    static int spawnedWaves;
    /**
     * The five decimal digits of a wave block's setting, filled by splitScore. updateBlock reads
     * them as the liveCount trigger, the spawn count, the actor type, the action and the wave
     * limit.
     */
    static int digitOne;
    static int digitTen;
    static int digitTen4;
    static int digitThousand;
    static int digitHundred;
    /**
     * Payouts since the last wave block was cleared. Blocks compare it with their stateParams[1].
     */
    static int killCount;
    static int spareTimer;
    static int spareCount;
    static int healthPerLevel;
    static int statPerLevel;
    static int cameraOffsetX;
    static int cameraOffsetY;
    /**
     * Shared scratch boxes holding left, top, right and bottom. getBounds fills them in place and
     * the overlap tests write bboxB, so a result must be used before the next call reuses the
     * array.
     */
    static short[] bboxA = new short[4];
    static short[] bboxB = new short[4];
    /**
     * The candidate enemy with the smallest horizontal gap to the player, found by the scan in
     * updatePlayer. It keeps its last value when no candidate exists.
     */
    static Actor nearestActor;
    /**
     * Static cursor for walking GameCanvas's active list. Each loop reads the next index before
     * its body runs.
     */
    static int nextIndex;
    /**
     * Set by enterPlayer. All enemy logic measures distances against it.
     */
    static Actor player;

    // 狀態表每 5 個一組：下一邏輯狀態、動作編號、旗標、保存旗標、保留
    static {
        scriptPending = false;
        int[] header = {10, 1, 0, 21251};
        int[] spareStates = {0, 14, 16, 0, -1, 1, 1, 1, 0, -1, 2, 8, 1, 0, -1, 3, 0, 16, 0, -1, 4, 19, 16, 0, -1};
        // Each row maps state n to state n and action n with flag 1, so every chaser action loops
        // and sets animDone at the end of each pass. Rows run from 0 to 30.
        CHASER_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 1, 0, -1, 3, 3, 1, 0, -1, 4, 4, 1, 0, -1, 5, 5, 1, 0, -1, 6,
                6, 1, 0, -1, 7, 7, 1, 0, -1, 8, 8, 1, 0, -1, 9, 9, 1, 0, -1, 10, 10, 1, 0, -1, 11, 11, 1, 0, -1, 12, 12,
                1, 0, -1, 13, 13, 1, 0, -1, 14, 14, 1, 0, -1, 15, 15, 1, 0, -1, 16, 16, 1, 0, -1, 17, 17, 1, 0, -1, 18,
                18, 1, 0, -1, 19, 19, 1, 0, -1, 20, 20, 1, 0, -1, 21, 21, 1, 0, -1, 22, 22, 1, 0, -1, 23, 23, 1, 0, -1,
                24, 24, 1, 0, -1, 25, 25, 1, 0, -1, 26, 26, 1, 0, -1, 27, 27, 1, 0, -1, 28, 28, 1, 0, -1, 29, 29, 1, 0,
                -1, 30, 30, 1, 0, -1};
        liveCount = 0;
        // Fifteen looping identity rows, 0 to 14.
        BLINKER_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 1, 0, -1, 3, 3, 1, 0, -1, 4, 4, 1, 0, -1, 5, 5, 1, 0, -1,
                6, 6, 1, 0, -1, 7, 7, 1, 0, -1, 8, 8, 1, 0, -1, 9, 9, 1, 0, -1, 10, 10, 1, 0, -1, 11, 11, 1, 0, -1, 12,
                12, 1, 0, -1, 13, 13, 1, 0, -1, 14, 14, 1, 0, -1};
        // Identity rows with three exceptions: row 8 plays action 3, and rows 10 and 11 enter
        // states 11 and 10 with actions 11 and 10. Rows 6 to 10 carry flag 16, so those actions
        // hold their last frame.
        WALKER_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 1, 0, -1, 3, 3, 1, 0, -1, 4, 4, 1, 0, -1, 5, 5, 1, 0, -1, 6,
                6, 16, 0, -1, 7, 7, 16, 0, -1, 8, 3, 16, 0, -1, 9, 9, 16, 0, -1, 11, 11, 16, 0, -1, 10, 10, 1, 0, -1,
                12, 12, 1, 0, -1, 13, 13, 1, 0, -1, 14, 14, 1, 0, -1, 15, 15, 1, 0, -1, 16, 16, 1, 0, -1};
        // Seven looping identity rows.
        PATROL_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 1, 0, -1, 3, 3, 1, 0, -1, 4, 4, 1, 0, -1, 5, 5, 1, 0, -1,
                6, 6, 1, 0, -1};
        // Rows 2 to 15 carry flag 16 and hold their last frame; rows 0, 1 and 16 to 19 loop.
        PICK_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 16, 0, -1, 3, 3, 16, 0, -1, 4, 4, 16, 0, -1, 5, 5, 16, 0,
                -1, 6, 6, 16, 0, -1, 7, 7, 16, 0, -1, 8, 8, 16, 0, -1, 9, 9, 16, 0, -1, 10, 10, 16, 0, -1, 11, 11, 16,
                0, -1, 12, 12, 16, 0, -1, 13, 13, 16, 0, -1, 14, 14, 16, 0, -1, 15, 15, 16, 0, -1, 16, 16, 1, 0, -1, 17,
                17, 1, 0, -1, 18, 18, 1, 0, -1, 19, 19, 1, 0, -1};
        // Rows 5 and 10 to 16 hold their last frame, and the rest loop.
        CHASE_AI_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 1, 0, -1, 3, 3, 1, 0, -1, 4, 4, 1, 0, -1, 5, 5, 16, 0, -1,
                6, 6, 1, 0, -1, 7, 7, 1, 0, -1, 8, 8, 1, 0, -1, 9, 9, 1, 0, -1, 10, 10, 16, 0, -1, 11, 11, 16, 0, -1,
                12, 12, 16, 0, -1, 13, 13, 16, 0, -1, 14, 14, 16, 0, -1, 15, 15, 16, 0, -1, 16, 16, 16, 0, -1};
        // Nineteen looping identity rows, 0 to 18.
        TURRET_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 1, 0, -1, 3, 3, 1, 0, -1, 4, 4, 1, 0, -1, 5, 5, 1, 0, -1,
                6, 6, 1, 0, -1, 7, 7, 1, 0, -1, 8, 8, 1, 0, -1, 9, 9, 1, 0, -1, 10, 10, 1, 0, -1, 11, 11, 1, 0, -1, 12,
                12, 1, 0, -1, 13, 13, 1, 0, -1, 14, 14, 1, 0, -1, 15, 15, 1, 0, -1, 16, 16, 1, 0, -1, 17, 17, 1, 0, -1,
                18, 18, 1, 0, -1};
        // The simpler types use short tables of looping identity rows: four rows here, and one to
        // six rows in the lines below.
        RUNNER_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 1, 0, -1, 3, 3, 1, 0, -1};
        READY_STATES = new int[]{0, 0, 1, 0, -1};
        STATIC_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 1, 0, -1, 3, 3, 1, 0, -1, 4, 4, 1, 0, -1};
        WALK_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 1, 0, -1, 3, 3, 1, 0, -1};
        PAUSE_STATES = new int[]{0, 0, 1, 0, -1};
        SIMPLE_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 1, 0, -1, 3, 3, 1, 0, -1, 4, 4, 1, 0, -1, 5, 5, 1, 0, -1};
        // Rows 2, 6 and 7 hold their last frame, and the rest loop.
        WANDERER_STATES = new int[]{0, 0, 1, 0, -1, 1, 1, 1, 0, -1, 2, 2, 16, 0, -1, 3, 3, 1, 0, -1, 4, 4, 1, 0, -1, 5, 5, 1, 0, -1,
                6, 6, 16, 0, -1, 7, 7, 16, 0, -1, 8, 8, 1, 0, -1, 9, 9, 1, 0, -1, 10, 10, 1, 0, -1, 11, 11, 1, 0, -1,
                12, 12, 1, 0, -1};
        hitTotal = 0;
        triggerTotal = 0;
        // Rows 1, 8, 14 and 21 to 27 loop. Every other player row holds its last frame, so that
        // pose stays on screen until the state changes.
        PLAYER_STATES = new int[]{0, 0, 16, 0, -1, 1, 1, 1, 0, -1, 2, 2, 16, 0, -1, 3, 3, 16, 0, -1, 4, 4, 16, 0, -1, 5, 5, 16, 0,
                -1, 6, 6, 16, 0, -1, 7, 7, 16, 0, -1, 8, 8, 1, 0, -1, 9, 9, 16, 0, -1, 10, 10, 16, 0, -1, 11, 11, 16, 0,
                -1, 12, 12, 16, 0, -1, 13, 13, 16, 0, -1, 14, 14, 1, 0, -1, 15, 15, 16, 0, -1, 16, 16, 16, 0, -1, 17,
                17, 16, 0, -1, 18, 18, 16, 0, -1, 19, 19, 16, 0, -1, 20, 20, 16, 0, -1, 21, 21, 1, 0, -1, 22, 22, 1, 0,
                -1, 23, 23, 1, 0, -1, 24, 24, 1, 0, -1, 25, 25, 1, 0, -1, 26, 26, 1, 0, -1, 27, 27, 1, 0, -1};
    }

    /**
     * slotHandle -1 marks the object as free, and bind refuses any other value. For level-placed
     * type 13 actors, enterWanderer replaces the wandererHitA to wandererHitD defaults from level
     * data.
     */
    public Actor() {
        this.keyframeIndex = 0;
        this.wandererHealth = 0;
        this.wandererHitA = 2;
        this.wandererScore = 3;
        this.wandererHitB = 4;
        this.wandererDropSwitch = 5;
        this.wandererHitC = 6;
        this.wandererDropKind = 7;
        this.wandererHitD = 8;
        this.faceBack = false;
        this.idleCycles = 0;
        this.canAttack = true;
        this.idleTicks = 0;
        this.strikeCount = 0;
        this.turnCount = 0;
        this.pauseCount = 0;
        // nextTile and tapTick start at -1, meaning no tile has been read and no tap window is
        // open.
        this.nextTile = -1;
        this.tapTick = -1;
        this.slotHandle = -1;
        new GameCanvas();
    }

    /**
     * applyFrame must run first, because it picks the state table and raises flag 8. The enter
     * method then sets state -1 and nextState, and the flag 8 check at the end of the first tick
     * applies it. Until that tick the actor has no logical state.
     */
    public final void enter() {
        applyFrame();
        dispatchEnter();
    }

    /**
     * Creates an actor with no level slot. initAction becomes animId, and the type's enter
     * method maps that action to a starting state. -1 skips setting an action.
     */
    private static Actor spawn(int actorType, int initAction, int xPos, int yPos, boolean direction) {
        Actor actor;
        (actor = GameCanvas.activateActor(-1, true)).x = xPos;
        actor.y = yPos;
        actor.type = actorType;
        // The sheet comes from levelSprites indexed by type, the same lookup loadFromBytes uses.
        actor.anim = GameCanvas.levelSprites[actorType];
        actor.facingLeft = direction;
        // restartAction loads the action's first frame and motion now, and the enter method reads
        // animId to choose the first state.
        if (initAction != -1) {
            actor.restartAction(initAction);
        }
        actor.enter();
        return actor;
    }

    /**
     * Places the new actor xDelta to the left when xOffset is set, otherwise to the right, and
     * uses the same flag for its facing. For example, xOffset true and xDelta 10 at x 5000 spawn
     * at 4990 facing left. The last argument is not read. Every call in this class passes false
     * and zeros, so drops and copies appear at this actor's position facing right.
     */
    private Actor spawnOffset(int actorType, int initAction, boolean xOffset, int xDelta, int yDelta, int ignored) {
        return spawn(actorType, initAction, this.x + (xOffset ? -xDelta : xDelta), this.y + yDelta, xOffset);
    }

    /**
     * Runs on whichever side takes the hit. On the player it picks a reaction from the flags the
     * attacking enemy published. On an enemy it picks a reaction from the flags the player's
     * attack set, and takes playerDamage off that enemy's own health counter.
     */
    private void applyHit() {
        if (this == player) {
            // The player ignores hits while animId is one of these actions. Player rows map action
            // n to state n, so these are states 9, 10, 19, 18, 20, 2, 4 and 5.
            if (this.animId != 9
                    && this.animId != 10
                    && this.animId != 19
                    && this.animId != 18
                    && this.animId != 20
                    && this.animId != 2
                    && this.animId != 4
                    && this.animId != 5) {
                // The flags are tested in turn without else, so the last one set wins. With boost
                // and guard both raised, the player plays guard reaction 19.
                if (pressedBoost) {
                    player.nextState = 9;
                }
                if (pressedSpecial) {
                    player.nextState = 10;
                }
                if (pressedGuard) {
                    player.nextState = 19;
                }
                // This runs even when no flag is set; then the row already held in nextState is
                // entered again.
                player.applyNextState();
            }
            return;
        }
        // Chaser: hits are ignored in dying state 18 and in state 12. The first flag found picks a
        // pair of rows, the lower one normally and the higher when faceBack is set. With no
        // matching flag, nextState keeps its old value.
        if (this.type == 3 && (this.state != 18 && this.state != 12)) {
            if (pressedFire) {
                if (this.faceBack) {
                    this.nextState = 28;
                } else {
                    this.nextState = 27;
                }
                GameCanvas.showValue1 = true;
            } else if (pressedDown) {
                if (this.faceBack) {
                    this.nextState = 22;
                } else {
                    this.nextState = 21;
                }
                GameCanvas.showValue2 = true;
            } else if (pressedJump) {
                if (this.faceBack) {
                    this.nextState = 24;
                } else {
                    this.nextState = 23;
                }
                GameCanvas.showValue1 = true;
            } else if (pressedUp) {
                if (this.faceBack) {
                    this.nextState = 20;
                } else {
                    this.nextState = 19;
                }
            } else if (pressedRight) {
                if (this.faceBack) {
                    this.nextState = 15;
                } else {
                    this.nextState = 14;
                }
            } else if (pressedLeft) {
                if (this.faceBack) {
                    this.nextState = 17;
                } else {
                    this.nextState = 16;
                }
            }
            // Health is lowered without a floor. State 9 turns a value at or below zero into dying
            // state 18.
            this.chaserHealth -= playerDamage;
            applyNextState();
        }
        // Walker: hits are ignored while dying and in states 6 and 7. With no matching flag it
        // falls to row 11, which WALKER_STATES maps to state 10. A right-side hit uses row 10,
        // which enters state 11.
        if (this.type == 5 && (this.state != 9 && this.state != 6 && this.state != 7)) {
            if (pressedFire) {
                this.nextState = 14;
                GameCanvas.showValue1 = true;
            } else if (pressedDown) {
                this.nextState = 13;
                GameCanvas.showValue2 = true;
            } else if (pressedJump) {
                this.nextState = 12;
            } else if (pressedUp) {
                this.nextState = 16;
            } else if (pressedRight) {
                this.nextState = 10;
            } else {
                this.nextState = 11;
            }
            // Damage is taken only while health is positive; a hit that finds it at zero or below
            // starts dying state 9 at once. For example, health 5 and damage 8 leave -3, and
            // updateWalker turns that into state 9 on its next tick.
            if (this.walkerHealth > 0) {
                this.walkerHealth -= playerDamage;
            } else {
                this.walkerHealth = 0;
                this.nextState = 9;
            }
            applyNextState();
        }
        // Blinker: hits are ignored in dying state 8, and pressedMove and pressedRight both give
        // reaction 6. Health may go negative; state 11 checks for that.
        if (this.type == 4 && this.state != 8) {
            if (pressedDown) {
                this.nextState = 4;
                GameCanvas.showValue2 = true;
            } else if (pressedMove) {
                this.nextState = 6;
            } else if (pressedAttack) {
                this.nextState = 5;
            } else if (pressedFire) {
                this.nextState = 13;
                GameCanvas.showValue1 = true;
            } else if (pressedJump) {
                this.nextState = 3;
            } else if (pressedUp) {
                this.nextState = 12;
            } else if (pressedRight) {
                this.nextState = 6;
            } else {
                this.nextState = 7;
            }
            this.blinkerHealth -= playerDamage;
            applyNextState();
        }
        // Chase AI: no state is exempt. When health is already zero or below, state 9 is entered,
        // and the final applyNextState enters it a second time.
        if (this.type == 6) {
            if (pressedFire) {
                this.nextState = 8;
                GameCanvas.showValue1 = true;
            } else if (pressedDown) {
                this.nextState = 14;
                GameCanvas.showValue2 = true;
            } else {
                this.nextState = 7;
            }
            if (this.chaseAiHealth > 0) {
                this.chaseAiHealth -= playerDamage;
            } else {
                this.chaseAiHealth = 0;
                this.nextState = 9;
                applyNextState();
            }
            applyNextState();
        }
        // Turret: left, up and any unmatched flag all give reaction 7. Only state 0 checks health
        // for death.
        if (this.type == 7) {
            if (pressedLeft) {
                this.nextState = 7;
            } else if (pressedRight) {
                this.nextState = 8;
            } else if (pressedUp) {
                this.nextState = 7;
            } else if (pressedFire) {
                this.nextState = 14;
                GameCanvas.showValue1 = true;
            } else if (pressedDown) {
                this.nextState = 9;
                GameCanvas.showValue2 = true;
            } else if (pressedJump) {
                this.nextState = 16;
            } else {
                this.nextState = 7;
            }
            if (this.turretHealth >= 0) {
                this.turretHealth -= playerDamage;
            } else {
                this.turretHealth = 0;
            }
            applyNextState();
        }
        // Pick type: hits advance a fixed chain instead of dealing damage. Every test reads the
        // unchanged state and only the final applyNextState acts, so each hit moves one step: 3 to
        // 4 to 5 to 6 to 7, then to 8 once the action of 7 is done, and separately 9 to 10 to 11.
        // In any other state the previous nextState is entered again.
        if (this.type == 2) {
            if (this.state == 3) {
                this.nextState = 4;
            }
            if (this.state == 4) {
                this.nextState = 5;
            }
            if (this.state == 5) {
                this.nextState = 6;
            }
            if (this.state == 6) {
                this.nextState = 7;
            }
            if (this.state == 7 && this.animDone) {
                this.nextState = 8;
            }
            if (this.state == 9) {
                this.nextState = 10;
            }
            if (this.state == 10) {
                this.nextState = 11;
            }
            applyNextState();
        }
        // Wanderer: fire, down or the attack flag give reaction 7, and anything else gives 6.
        if (this.type == 13) {
            if (!pressedAttack && !pressedDown && !pressedFire) {
                this.nextState = 6;
            } else {
                this.nextState = 7;
            }
            if (this.wandererHealth >= 0) {
                this.wandererHealth -= playerDamage;
            } else {
                this.wandererHealth = 0;
            }
            applyNextState();
        }
    }

    /**
     * Every caller in this class passes force true, so the action always restarts. animDone is
     * cleared, the first frame loads, and loadMotion replaces velocity and acceleration with the
     * action's motion entry.
     */
    private void setAction(int id, boolean force) {
        if (id == -1) {
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
        }
        if (id == this.animId && !force) {
            return;
        }
        this.animDone = false;
        this.animId = id;
        this.frameIndex = 0;
        this.frameTick = 0;
        loadFrame();
        loadMotion();
    }

    /**
     * Separates this actor from overlapping actors of other types, the player included, that stand
     * on nearly the same line. Kind 0 boxes must overlap horizontally, and their bottom edges must
     * be less than 5 pixels apart. Both actors then step back by their current velocity, which is
     * zeroed: along y when neither moves sideways, otherwise along x. For example, bottoms at 100
     * and 103 count as the same line, but 100 and 106 do not.
     */
    private void pushApart() {
        int index = GameCanvas.activeListHead;
        bboxA = getBounds(0, bboxA);
        for (; index >= 0; index = nextIndex) {
            nextIndex = GameCanvas.nextActorIndex[index];
            Actor other;
            if ((other = GameCanvas.actors[index]).type != this.type) {
                bboxB = other.getBounds(0, bboxB);
                if (bboxB[0] < bboxA[2] && bboxB[3] - 5 < bboxA[3] && bboxB[2] > bboxA[0] && bboxB[3] > bboxA[3] - 5) {
                    if (other.velX == 0 && this.velX == 0) {
                        other.y -= other.velY;
                        this.y -= this.velY;
                        other.velY = 0;
                        this.velY = 0;
                    } else {
                        other.x -= other.velX;
                        this.x -= this.velX;
                        other.velX = 0;
                        this.velX = 0;
                    }
                }
            }
        }
    }

    /**
     * Runs only on enemies, from applyMotion. It tests the player's attack box (kind 1) against
     * this actor's body box (kind 0) and calls applyHit on this actor when they meet at a similar
     * depth.
     */
    private void interactWithPlayer() {
        bboxA = player.getBounds(1, bboxA);
        // With rideStrike set, a jump press strikes nearestActor directly, with no overlap test.
        // The press is consumed, so one press hits once.
        if (rideStrike) {
            // The rider copy is type 0 like the player but ticks through the enemy branch, so this
            // test keeps it from striking. The strike always lands on nearestActor, whichever
            // enemy's tick consumes the flag.
            if (this.type != player.type && pressedJump) {
                pressedJump = false;
                // Each branch skips the strike while the target's animId is one of its listed
                // actions. The chaser branch lowers health before its check, so a chaser is
                // damaged even when no reaction starts.
                if (nearestActor.type == 7) {
                    if (nearestActor.animId != 16
                            && nearestActor.animId != 17
                            && nearestActor.animId != 18
                            && nearestActor.animId != 15) {
                        nearestActor.turretHealth -= playerDamage;
                        nearestActor.nextState = 16;
                        nearestActor.applyNextState();
                    }
                } else if (nearestActor.type == 4) {
                    if (nearestActor.animId != 3
                            && nearestActor.animId != 2
                            && nearestActor.animId != 5
                            && nearestActor.animId != 8
                            && nearestActor.animId != 12) {
                        nearestActor.blinkerHealth -= playerDamage;
                        nearestActor.nextState = 3;
                        nearestActor.applyNextState();
                    }
                } else if (nearestActor.type == 3) {
                    nearestActor.chaserHealth -= playerDamage;
                    if (nearestActor.animId != 15
                            && nearestActor.animId != 14
                            && nearestActor.animId != 18
                            && nearestActor.animId != 23
                            && nearestActor.animId != 24) {
                        if (this.faceBack) {
                            nearestActor.nextState = 15;
                        } else {
                            nearestActor.nextState = 14;
                        }
                        nearestActor.applyNextState();
                    }
                } else if (nearestActor.type == 5) {
                    if (nearestActor.animId != 12
                            && nearestActor.animId != 9
                            && nearestActor.animId != 15) {
                        nearestActor.walkerHealth -= playerDamage;
                        nearestActor.nextState = 12;
                        nearestActor.applyNextState();
                    }
                } else if (nearestActor.type == 6
                        && nearestActor.animId != 11
                        && nearestActor.animId != 12
                        && nearestActor.animId != 10
                        && nearestActor.animId != 9
                        && nearestActor.animId != 5) {
                    nearestActor.chaseAiHealth -= playerDamage;
                    nearestActor.nextState = 11;
                    nearestActor.applyNextState();
                }
            }
            return;
        }
        // Outside a ride, the player's attack counts only when the boxes overlap and the pixel
        // rows of the two y values are at most 10 apart. In jump states 2 and 4, the take-off row
        // lockY is compared instead. For example, enemy row 120 and lockY row 128 differ by 8, so
        // the attack hits.
        if (overlapsHitbox(bboxA)) {
            if (player.state == 4 || player.state == 2) {
                if (Math.abs((this.y >> 8) - (player.lockY >> 8)) <= 10) {
                    applyHit();
                }
                return;
            }
            if (Math.abs((this.y >> 8) - (player.y >> 8)) <= 10) {
                applyHit();
            }
        }
    }

    /**
     * The reverse test: this enemy's attack box (kind 1) against the player's body box, followed
     * by applyHit on the player. A hit during a jump first puts the player back at lockY and
     * raises pressedMove.
     */
    private void interactAsPlayer() {
        bboxA = getBounds(1, bboxA);
        if (player.overlapsHitbox(bboxA)) {
            if (player.state == 4 || player.state == 2) {
                if (Math.abs((this.y >> 8) - (player.lockY >> 8)) <= 10) {
                    player.y = player.lockY;
                    pressedMove = true;
                    player.applyHit();
                }
                return;
            }
            if (Math.abs((this.y >> 8) - (player.y >> 8)) <= 10) {
                player.applyHit();
            }
        }
    }

    /**
     * Clears the given bits, except that the 0x3fffffff mask never clears the top two; hasFlags
     * masks the same way.
     */
    private void clearFlags(int mask) {
        this.flags &= ~(mask & 0x3fffffff);
    }

    /**
     * Swaps the sheet image for types below 16, picks the state table and raises flag 8, so the
     * first tick applies the state the enter method chose. selectTable has no case for types 15 to
     * 17, and the tick code for 16 and 17 never applies a state.
     */
    private void applyFrame() {
        if (this.type < 16) {
            this.anim.sheetImage = GameCanvas.levelImages[this.type];
        }
        selectTable(this.type);
        this.flags |= 8;
    }

    /**
     * Frees the pool slot. With markRemoved it also sets 0x400 in the level slot's flags.
     */
    private void release(boolean markRemoved) {
        GameCanvas.deactivateActor(this.slotHandle);
        if (markRemoved) {
            GameCanvas.actorFlags[this.slotIndex] |= 0x400;
        }
    }

    /**
     * Besides moving the actor, this is where hits are traded. An enemy first publishes, in the
     * shared pressed flags and pendingDamage, what its current state would do to the player, then
     * both overlap checks run. The player instead publishes its attack flag and its damage in
     * playerDamage, for enemies to read.
     */
    private void applyMotion() {
        // An enemy only raises its flag. The player clears the flag it consumed when reaction 9,
        // 10 or 19 ends, and idle states 14 and 26 clear them too. pendingDamage is overwritten by
        // every enemy that publishes.
        if (this != player) {
            // Which flag and damage an enemy publishes depends only on its type and current state.
            // For example, a type 3 in state 5 or 7 publishes boost with chaserHitA as damage.
            if (this.type == 3) {
                if (this.state != 5 && this.state != 7) {
                    if (this.state != 10 && this.state != 11) {
                        if (this.state == 13) {
                            pressedGuard = true;
                            pendingDamage = this.chaserHitC;
                        }
                    } else {
                        pressedSpecial = true;
                        pendingDamage = this.chaserHitB;
                    }
                } else {
                    pressedBoost = true;
                    pendingDamage = this.chaserHitA;
                }
            } else if (this.type == 5) {
                if (this.state == 3) {
                    pressedBoost = true;
                    pendingDamage = this.walkerHitA;
                } else if (this.state == 5) {
                    pressedGuard = true;
                    pendingDamage = this.walkerHitB;
                }
            } else if (this.type == 4) {
                if (this.state == 0) {
                    pressedBoost = true;
                    pendingDamage = this.blinkerHit;
                }
            } else if (this.type == 2) {
                // The pick type publishes guard with a fixed damage of 20 in states 0, 1 and 16.
                if (this.state == 16 || this.state == 1 || this.state == 0) {
                    pressedGuard = true;
                    pendingDamage = 20;
                }
            } else if (this.type == 6) {
                if (this.state != 3 && this.state != 5) {
                    pressedSpecial = true;
                    pendingDamage = this.chaseAiHitB;
                } else {
                    pressedBoost = true;
                    pendingDamage = this.chaseAiHitA;
                }
            } else if (this.type == 7) {
                if (this.state == 3) {
                    pressedBoost = true;
                    pendingDamage = this.turretHitA;
                } else if (this.state == 4) {
                    pressedGuard = true;
                    pendingDamage = this.turretHitB;
                } else {
                    pressedSpecial = true;
                    pendingDamage = this.turretHitB;
                }
            } else if (this.type == 13) {
                if (this.state == 2) {
                    pressedBoost = true;
                    pendingDamage = this.wandererHitA;
                } else if (this.state == 3) {
                    pressedGuard = true;
                    pendingDamage = this.wandererHitB;
                } else if (this.state == 4) {
                    pressedGuard = true;
                    pendingDamage = this.wandererHitC;
                } else {
                    pressedGuard = true;
                    pendingDamage = this.wandererHitD;
                }
            }
            // The enemy's own attack is tested against the player first, then the player's attack
            // against the enemy. The second test uses playerDamage from the player's latest tick.
            interactAsPlayer();
            interactWithPlayer();
        } else if (this.state == 11) {
            pressedFire = true;
            playerDamage = strongDamage;
        } else if (this.state == 15) {
            pressedDown = true;
            playerDamage = strongDamage;
        } else if (this.state == 23) {
            pressedJump = true;
            playerDamage = jumpDamage;
        } else if (this.state == 0) {
            pressedLeft = true;
            playerDamage = baseDamage;
        } else if (this.state == 6) {
            pressedRight = true;
            playerDamage = baseDamage;
        } else if (this.state == 7) {
            pressedUp = true;
            playerDamage = baseDamage;
        } else if (this.state == 16) {
            pressedUp = true;
            playerDamage = baseDamage;
        } else {
            playerDamage = baseDamage;
        }
        // Downward speed is capped at 7680, which is 30 pixels per tick; upward speed is not
        // capped.
        if (this.velY > 7680) {
            this.velY = 7680;
        }
        int dx = this.velX;
        int dy = this.velY;
        this.blockedFlags = this.savedFlags;
        int dirBits = 0;
        int nextX = this.x + dx;
        int nextY = this.y + dy;
        // A resting actor returns here before collision and before the acceleration below.
        // Acceleration therefore takes effect only once velocity is non-zero.
        if (dx == 0 && dy == 0) {
            return;
        }
        // 移動方向位：2 上、4 下、8 左、16 右
        if (dx <= 0) {
            // With dx zero, only the vertical bit is set.
            if (dx != 0) {
                dirBits = 8;
            }
            if (dy > 0) {
                dirBits |= 4;
            } else if (dy < 0) {
                dirBits |= 2;
            }
        } else if (dx > 0) {
            dirBits = 16;
            if (dy > 0) {
                dirBits = 20;
            } else if (dy < 0) {
                dirBits = 18;
            }
        }
        // Only the destination point x + dx, y + dy is tested, not the box. Tiles 4 to 10 block.
        byte tile = -1;
        if ((dirBits & 2) != 0) {
            if ((tile = GameCanvas.getTileAt(nextX, nextY)) > 3 && tile < 11) {
                // The player passes vertically through blocking tiles while in jump states 2 and
                // 4.
                if (this == player) {
                    if (this.state != 2 && this.state != 4) {
                        dy = 0;
                        this.blockedFlags |= 0x40;
                    }
                } else {
                    dy = 0;
                    this.blockedFlags |= 0x40;
                }
            }
        } else if ((dirBits & 4) != 0) {
            if ((tile = GameCanvas.getTileAt(nextX, nextY)) > 3 && tile < 11) {
                if (this == player) {
                    if (this.state != 2 && this.state != 4) {
                        dy = 0;
                        this.blockedFlags |= 0x40;
                    }
                } else {
                    dy = 0;
                    this.blockedFlags |= 0x40;
                }
            }
            // Landing: while falling in state 4, once the next position's pixel row reaches the
            // row of lockY, the player snaps to lockY and enters state 5. For example, lockY 30720
            // is row 120, and a nextY of 30900 is also row 120, so the player lands.
            if (this.state == 4 && this == player && nextY >> 8 >= this.lockY >> 8) {
                this.y = this.lockY;
                dy = 0;
                player.nextState = 5;
                player.applyNextState();
            }
        }
        // Leftward motion also stops at cameraLeftLimit, which is stored in fixed point. The right
        // limit below is stored in pixels and shifted at the comparison, and a right limit of 0
        // means there is none.
        if ((dirBits & 8) != 0) {
            if ((tile = GameCanvas.getTileAt(nextX, nextY)) > 3 && tile < 11) {
                dx = 0;
                this.blockedFlags |= 0x40;
                // A wall ends the player's state 3 action early, so that state moves on.
                if (this.state == 3 && this == player) {
                    this.animDone = true;
                }
            }
            if (nextX < GameCanvas.cameraLeftLimit) {
                dx = 0;
                this.blockedFlags |= 0x40;
            }
        } else if ((dirBits & 0x10) != 0) {
            if ((tile = GameCanvas.getTileAt(nextX, nextY)) > 3 && tile < 11) {
                dx = 0;
                this.blockedFlags |= 0x40;
                if (this.state == 3 && this == player) {
                    this.animDone = true;
                }
            }
            if (GameCanvas.cameraRightLimit != 0 && nextX >= GameCanvas.cameraRightLimit << 8) {
                dx = 0;
                this.blockedFlags |= 0x40;
            }
        }
        // 跳躍中以起跳高度判斷水平阻擋
        if (this == player && (this.state == 2 || this.state == 4)) {
            if ((dirBits & 8) != 0) {
                this.nextTile = GameCanvas.getTileAt(nextX, this.lockY);
                if (this.nextTile > 3 && this.nextTile < 11) {
                    dx = 0;
                    this.blockedFlags |= 0x40;
                } else {
                    // When the take-off row is open, dx is restored to velX, undoing a block found
                    // above at the airborne y.
                    dx = this.velX;
                }
                if (nextX < GameCanvas.cameraLeftLimit) {
                    dx = 0;
                    this.blockedFlags |= 0x40;
                }
            } else if ((dirBits & 0x10) != 0) {
                this.nextTile = GameCanvas.getTileAt(nextX, this.lockY);
                if (this.nextTile > 3 && this.nextTile < 11) {
                    dx = 0;
                    this.blockedFlags |= 0x40;
                } else {
                    dx = this.velX;
                }
                if (GameCanvas.cameraRightLimit != 0 && nextX >= GameCanvas.cameraRightLimit << 8) {
                    dx = 0;
                    this.blockedFlags |= 0x40;
                }
            }
        }
        // Position moves by the clipped step, but velocity keeps its unclipped value and gains
        // acceleration, so a blocked actor keeps pressing on every tick.
        this.y += dy;
        this.x += dx;
        this.velX += this.velocityDX;
        this.velY += this.velocityDY;
    }

    /**
     * Level-placed walker: it needs at least 8 parameters, starts in row 2 on its first tick and
     * counts toward liveCount.
     */
    private void enterWalker() {
        this.state = -1;
        this.nextState = 2;
        this.walkerHealth = this.stateParams[0];
        this.walkerScore = this.stateParams[3];
        this.walkerDropSwitch = this.stateParams[5];
        this.walkerDropKind = this.stateParams[7];
        this.walkerHitA = this.stateParams[2];
        this.walkerHitB = this.stateParams[6];
        dropType = this.walkerDropKind;
        walkerFullHealth = this.walkerHealth;
        liveCount++;
    }

    /**
     * Type 5. Once walkerHealth is below zero, state 9 follows, and its end
     * removes the actor and pays out.
     */
    private void updateWalker() {
        // During a script the whole tick is skipped, including motion and the pending first state
        // entry.
        if (GameCanvas.inScript) {
            return;
        }
        // Faces the player except while dying in state 9 and in attack states 5 and 7.
        if (this.state != 9 && this.state != 7 && this.state != 5) {
            if (player.x - this.x >= 0) {
                this.facingLeft = false;
            } else {
                this.facingLeft = true;
            }
        }
        // Once the player's health is gone, each finished action sends the walker back to idle row
        // 2.
        if (healthAmount <= 0 && this.walkerHealth >= 0 && this.animDone) {
            this.nextState = 2;
            this.applyNextState();
        }
        // Health below zero is clamped to 0 before dying starts, so this test fires only once.
        if (this.walkerHealth < 0) {
            this.walkerHealth = 0;
            this.nextState = 9;
            this.applyNextState();
        }
        int roll = GameCanvas.randomRange(0, 10);
        switch (this.state) {
            case 0:
                if (this.chased) {
                    // After an attack, state 0 steers toward a 150-pixel horizontal gap (38400).
                    // It ends when the gap is within 40 pixels of that, or after 24 ticks. For
                    // example, a 120-pixel gap is 30 from 150 and ends the state.
                    if (Math.abs(Math.abs(player.x - this.x) - 38400 >> 8) > 40 && this.stateTicks <= 24) {
                        break;
                    }
                    this.stateTicks = 0;
                    this.stuck = false;
                    this.nextState = 2;
                    this.applyNextState();
                    break;
                }
                // Otherwise state 0 walks until the gap is within 30 pixels.
                if (Math.abs(player.x - this.x >> 8) <= 30) {
                    this.stateTicks = 0;
                    this.nextState = 2;
                    this.applyNextState();
                }
                break;
            case 1:
                if (this.chased) {
                    // The vertical twin aims for an 80-pixel gap (20480) with the same 40-pixel
                    // margin and an 18-tick limit. Without chased, it aims for rows within 5
                    // pixels.
                    if (Math.abs(Math.abs(player.y - this.y) - 20480 >> 8) > 40 && this.stateTicks <= 18) {
                        break;
                    }
                    this.stateTicks = 0;
                    this.stuck = false;
                    this.nextState = 2;
                    this.applyNextState();
                    break;
                }
                if (Math.abs(player.y - this.y >> 8) <= 5) {
                    this.stateTicks = 0;
                    this.nextState = 2;
                    this.applyNextState();
                }
                break;
            case 2:
                // Every 4 ticks the roll picks an axis. It moves horizontally if that gap is at
                // least 40 pixels, otherwise vertically if that gap is at least 5. engaged is
                // raised only for upward movement, which makes loadMotion reverse the y speed.
                if (this.stateTicks >= 4) {
                    this.chased = false;
                    this.stateTicks = 0;
                    if (roll > 5) {
                        if (player.x - this.x >> 8 <= -40) {
                            this.engaged = false;
                            spawnDirection = 8;
                            this.nextState = 0;
                            this.applyNextState();
                        } else if (player.x - this.x >> 8 >= 40) {
                            this.engaged = false;
                            spawnDirection = 16;
                            this.nextState = 0;
                            this.applyNextState();
                        }
                    } else if (player.y - this.y >> 8 <= -5) {
                        this.engaged = true;
                        spawnDirection = 2;
                        this.nextState = 1;
                        this.applyNextState();
                    } else if (player.y - this.y >> 8 >= 5) {
                        this.engaged = false;
                        spawnDirection = 4;
                        this.nextState = 1;
                        this.applyNextState();
                    }
                }
                // This range test runs after the move choice in the same tick and overrides it.
                // Within 40 pixels across and 5 rows, the walker starts windup state 6.
                if (Math.abs(player.x - this.x >> 8) <= 40
                        && Math.abs(player.y - this.y >> 8) <= 5 && !this.stuck) {
                    this.nextState = 6;
                    this.applyNextState();
                }
                if (this.walkerHealth < 0) {
                    this.walkerHealth = 0;
                    this.nextState = 9;
                    this.applyNextState();
                }
                break;
            // State 3 chains into 4. States 4 and 5 end in state 7 and set chased, so the movement
            // that follows keeps its distance.
            case 3:
                if (this.animDone) {
                    this.nextState = 4;
                    this.applyNextState();
                }
                break;
            case 4:
            case 5:
                if (this.animDone) {
                    this.chased = true;
                    this.nextState = 7;
                    this.applyNextState();
                }
                break;
            case 6:
                // After 8 ticks of windup, health under 40 percent of walkerFullHealth picks state
                // 3, otherwise state 5. With full health 100 the bound is 100 / 10 * 4 = 40, so
                // health 39 picks 3. With full health 95, integer division gives a bound of 36.
                if (this.stateTicks > 8) {
                    if (this.walkerHealth < walkerFullHealth / 10 * 4) {
                        this.nextState = 3;
                    } else {
                        this.nextState = 5;
                    }
                    this.applyNextState();
                }
                break;
            // After state 7, the roll picks horizontal state 0 or vertical state 1.
            case 7:
                if (this.animDone) {
                    if (roll > 5) {
                        this.nextState = 0;
                    } else {
                        this.nextState = 1;
                    }
                    this.applyNextState();
                }
                break;
            // Hit reactions return to idle: 13 and 14 pass through 16, and 15 passes through 8.
            case 8:
            case 10:
            case 11:
            case 12:
            case 16:
                if (this.animDone) {
                    this.nextState = 2;
                    this.applyNextState();
                }
                break;
            case 9:
                // Marks the slot with 0x400 and 0x20 and pays the score. With the drop switch set,
                // it also spawns a drop, adds dropScoreBonus, and adds dropHealthBonus health capped
                // at maxHealth; both values come from the last drop collected.
                if (this.animDone) {
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                    score += this.walkerScore;
                    if (this.walkerDropSwitch != 0) {
                        this.spawnOffset(8, 0, false, 0, 0, 0);
                        score += dropScoreBonus;
                        if (healthAmount < maxHealth) {
                            healthAmount += dropHealthBonus;
                            if (healthAmount >= maxHealth) {
                                healthAmount = maxHealth;
                            }
                        }
                    }
                    killCount++;
                    liveCount--;
                }
                break;
            case 13:
            case 14:
                if (this.animDone) {
                    this.nextState = 16;
                    this.applyNextState();
                }
                break;
            case 15:
                if (this.animDone) {
                    this.nextState = 8;
                    this.applyNextState();
                }
                break;
            default:
                break;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    /**
     * Each frame owns eight shorts in frameBoxes: kind 0 is the first four and kind 1 the next
     * four, ordered left, top, right, bottom relative to the actor. For example, frameNum 3 with kind 1
     * reads entries 28 to 31. Kind 2 reads this slot's four shorts from actorBounds instead. Any
     * exception is dropped, and the array comes back holding whatever it held at that point.
     */
    private short[] getBounds(int kind, short[] bounds) {
        int offset = this.frameNum << 3;
        try {
            if (kind != 2) {
                System.arraycopy(this.anim.frameBoxes, offset + (kind == 0 ? 0 : 4), bounds, 0, 4);
                // Facing left mirrors the box across the origin: left -8 and right 12 become left
                // -12 and right 8.
                if (this.facingLeft) {
                    short tmp = bounds[0];
                    bounds[0] = (short) (-bounds[2]);
                    bounds[2] = (short) (-tmp);
                }
                if (this.flipY) {
                    short tmp = bounds[1];
                    bounds[1] = (short) (-bounds[3]);
                    bounds[3] = (short) (-tmp);
                }
                GameCanvas.offsetBounds(bounds, this.x >> 8, this.y >> 8);
            } else {
                // A kind 2 box is copied as stored, without mirroring or offset.
                System.arraycopy(GameCanvas.actorBounds, this.slotIndex << 2, bounds, 0, 4);
            }
        } catch (Exception e) {
        }
        return bounds;
    }

    static short zeroShort() {
        return 0;
    }

    /**
     * Each action row stores frame and duration in pairs, so frameIndex 2 reads entries 4 and 5.
     * The frame byte is read unsigned, so -3 becomes 253.
     */
    private void loadFrame() {
        this.frameNum = this.anim.actionFrames[this.animId][this.frameIndex << 1];
        if (this.frameNum < 0) {
            this.frameNum += 256;
        }
        this.frameDuration = this.anim.actionFrames[this.animId][(this.frameIndex << 1) + 1];
    }

    /**
     * Splits a value into its five decimal digits, from ten-thousands down to ones; 12304 gives 1,
     * 2, 3, 0 and 4.
     */
    private static void splitScore(int value) {
        digitTen4 = value / 10000;
        digitThousand = (value - digitTen4 * 10000) / 1000;
        digitHundred = (value - digitTen4 * 10000 - digitThousand * 1000) / 100;
        digitTen = (value - digitTen4 * 10000 - digitThousand * 1000 - digitHundred * 100) / 10;
        digitOne = value - digitTen4 * 10000 - digitThousand * 1000 - digitHundred * 100 - digitTen * 10;
    }

    /**
     * Type 3 uses parameter 0 as its health counter, kept in chaserFullHealth for the half-health
     * test. Parameters 2, 4 and 6 are the damage of three attack states, 3 the score, 5 the drop
     * switch, and 7 the drop kind.
     */
    private void enterChaser() {
        this.state = -1;
        // Starts in idle row 8 on its first tick.
        this.nextState = 8;
        this.chaserHealth = this.stateParams[0];
        this.chaserScore = this.stateParams[3];
        this.chaserDropSwitch = this.stateParams[5];
        this.chaserDropKind = this.stateParams[7];
        this.chaserHitA = this.stateParams[2];
        this.chaserHitB = this.stateParams[4];
        this.chaserHitC = this.stateParams[6];
        this.chaserFullHealth = this.chaserHealth;
        dropType = this.chaserDropKind;
        liveCount++;
    }

    /**
     * Type 3 idles in state 8, or in 9 once faceBack is set. It walks in states 0 to 3 and attacks
     * in 4 to 7, 10, 11 and 13. States 14 to 30 are reactions, and state 18 pays out.
     */
    private void updateChaser() {
        int distX = Math.abs(player.x - this.x);
        int distY = Math.abs(player.y - this.y);
        int roll = GameCanvas.randomRange(0, 10);
        if (GameCanvas.inScript) {
            return;
        }
        // Faces the player except while dying and in attack states 5, 7, 10 and 11.
        if (this.state != 18
                && this.state != 10
                && this.state != 11
                && this.state != 5
                && this.state != 7) {
            if (player.x - this.x >= 0) {
                this.facingLeft = false;
            } else {
                this.facingLeft = true;
            }
        }
        // With the player's health gone, this is applied on every tick, which also zeroes
        // stateTicks. As a result, the timed decisions in states 8 and 9 never fire.
        if (healthAmount <= 0 && this.chaserHealth >= 0) {
            if (this.faceBack) {
                this.nextState = 9;
            } else {
                this.nextState = 8;
            }
            this.applyNextState();
        }
        switch (this.state) {
            // States 0 and 2 walk sideways and end in idle 8 and 9 respectively. After an attack
            // (walking) they aim for a 100-pixel gap (25600) within 40 pixels. Otherwise they stop
            // within 40 pixels. Either way, 24 ticks end them.
            case 0:
                if (this.walking) {
                    if (Math.abs(distX - 25600 >> 8) > 40 && this.stateTicks <= 24) {
                        break;
                    }
                    this.stateTicks = 0;
                    this.walking = false;
                    this.nextState = 8;
                    this.applyNextState();
                    break;
                }
                if (Math.abs(distX >> 8) > 40 && this.stateTicks <= 24) {
                    break;
                }
                this.stateTicks = 0;
                this.nextState = 8;
                this.applyNextState();
                break;
            // States 1 and 3 do the same vertically. With moving set they aim for 40 pixels of
            // rows (10240) within 5; otherwise they aim for rows within 5 pixels.
            case 1:
                if (this.moving) {
                    if (Math.abs(distY - 10240 >> 8) > 5 && this.stateTicks <= 24) {
                        break;
                    }
                    this.stateTicks = 0;
                    this.walking = false;
                    this.nextState = 8;
                    this.applyNextState();
                    break;
                }
                if (Math.abs(distY >> 8) > 5 && this.stateTicks <= 24) {
                    break;
                }
                this.stateTicks = 0;
                this.nextState = 8;
                this.applyNextState();
                break;
            case 2:
                if (this.walking) {
                    if (Math.abs(distX - 25600 >> 8) > 40 && this.stateTicks <= 24) {
                        break;
                    }
                    this.stateTicks = 0;
                    this.walking = false;
                    this.nextState = 9;
                    this.applyNextState();
                    break;
                }
                if (Math.abs(distX >> 8) > 40 && this.stateTicks <= 24) {
                    break;
                }
                this.stateTicks = 0;
                this.nextState = 9;
                this.applyNextState();
                break;
            case 3:
                if (this.moving) {
                    if (Math.abs(distY - 10240 >> 8) > 5 && this.stateTicks <= 24) {
                        break;
                    }
                    this.stateTicks = 0;
                    this.walking = false;
                    this.nextState = 9;
                    this.applyNextState();
                    break;
                }
                if (Math.abs(distY >> 8) > 5 && this.stateTicks <= 24) {
                    break;
                }
                this.stateTicks = 0;
                this.nextState = 9;
                this.applyNextState();
                break;
            // Attack chains: 4 leads to 5, and 6 leads to 7. Each finished attack counts toward
            // attackCount and sets walking.
            case 4:
                if (this.animDone) {
                    this.attackCount++;
                    this.walking = true;
                    this.nextState = 5;
                    this.applyNextState();
                }
                break;
            // States 5 and 10 end in first-phase walks 0 or 1; states 7, 11 and 13 end in
            // second-phase walks 2 or 3.
            case 5:
            case 10:
                if (this.animDone) {
                    this.attackCount++;
                    this.walking = true;
                    if (roll > 5) {
                        this.nextState = 0;
                    } else {
                        this.nextState = 1;
                    }
                    this.applyNextState();
                }
                break;
            case 6:
                if (this.animDone) {
                    this.attackCount++;
                    this.walking = true;
                    this.nextState = 7;
                    this.applyNextState();
                }
                break;
            case 7:
            case 11:
            case 13:
                if (this.animDone) {
                    this.attackCount++;
                    this.walking = true;
                    if (roll > 5) {
                        this.nextState = 2;
                    } else {
                        this.nextState = 3;
                    }
                    this.applyNextState();
                }
                break;
            case 8:
                // At half health or below it switches to the faceBack states; for example,
                // chaserFullHealth 100 switches at chaserHealth 50.
                if (this.chaserHealth * 2 <= this.chaserFullHealth) {
                    this.faceBack = true;
                    this.nextState = 12;
                    this.applyNextState();
                }
                // Every 8 ticks the roll picks a horizontal walk for a gap of 40 pixels or more,
                // or a vertical one for 5 or more. Then, if rows are within 5 pixels and walking
                // is clear, a gap within 40 pixels starts melee state 4. After 5 attacks, a gap
                // within 50 pixels of 30 starts state 10; a 70-pixel gap, for example, is 40 from
                // 30 and qualifies. applyNextState runs even when neither matched, re-entering the
                // row chosen above.
                if (this.stateTicks > 8) {
                    this.stateTicks = 0;
                    if (roll >= 5) {
                        if (player.x - this.x >> 8 <= -40) {
                            this.engaged = false;
                            spawnDirection = 8;
                            this.nextState = 0;
                            this.applyNextState();
                        } else if (player.x - this.x >> 8 >= 40) {
                            this.engaged = false;
                            spawnDirection = 16;
                            this.nextState = 0;
                            this.applyNextState();
                        }
                    } else if (player.y - this.y >> 8 <= -5) {
                        this.engaged = true;
                        spawnDirection = 2;
                        this.nextState = 1;
                        this.applyNextState();
                    } else if (player.y - this.y >> 8 >= 5) {
                        this.engaged = false;
                        spawnDirection = 4;
                        this.nextState = 1;
                        this.applyNextState();
                    }
                    if (Math.abs(distY >> 8) <= 5 && !this.walking) {
                        if (Math.abs(distX >> 8) <= 40) {
                            this.nextState = 4;
                        } else if (this.attackCount >= 5 && Math.abs(distX - 7680 >> 8) <= 50) {
                            this.attackCount = 0;
                            this.nextState = 10;
                        }
                        this.applyNextState();
                    }
                }
                break;
            // Second phase: health at or below zero starts dying state 18. The ranged choices
            // compare the gap with 50 pixels (12800, within 100) for state 13 and with 30 pixels
            // (7680, within 50) for state 11. The first match zeroes attackCount, so for a
            // 60-pixel gap state 13 is kept.
            case 9:
                if (this.chaserHealth <= 0) {
                    this.chaserHealth = 0;
                    this.nextState = 18;
                    this.applyNextState();
                }
                if (this.stateTicks > 8) {
                    this.stateTicks = 0;
                    if (roll >= 5) {
                        if (player.x - this.x >> 8 <= -40) {
                            this.engaged = false;
                            spawnDirection = 8;
                            this.nextState = 2;
                            this.applyNextState();
                        } else if (player.x - this.x >> 8 >= 40) {
                            this.engaged = false;
                            spawnDirection = 16;
                            this.nextState = 2;
                            this.applyNextState();
                        }
                    } else if (player.y - this.y >> 8 <= -5) {
                        this.engaged = true;
                        spawnDirection = 2;
                        this.nextState = 3;
                        this.applyNextState();
                    } else if (player.y - this.y >> 8 >= 5) {
                        this.engaged = false;
                        spawnDirection = 4;
                        this.nextState = 3;
                        this.applyNextState();
                    }
                    if (Math.abs(distY >> 8) <= 5 && !this.walking) {
                        if (Math.abs(distX >> 8) <= 40) {
                            this.nextState = 6;
                        } else {
                            if (this.attackCount >= 5 && Math.abs(distX - 12800 >> 8) <= 100) {
                                this.attackCount = 0;
                                this.nextState = 13;
                            }
                            if (this.attackCount >= 5 && Math.abs(distX - 7680 >> 8) <= 50) {
                                this.attackCount = 0;
                                this.nextState = 11;
                            }
                        }
                        this.applyNextState();
                    }
                }
                break;
            // Phase change 12 and the ends of the back chain, 28 and 29, return to idle 9.
            case 12:
            case 28:
            case 29:
                if (this.animDone) {
                    this.nextState = 9;
                    this.applyNextState();
                }
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                if (this.animDone) {
                    if (this.faceBack) {
                        this.nextState = 9;
                    } else {
                        this.nextState = 8;
                    }
                    this.applyNextState();
                }
                break;
            // Payout: marks the level slot removed, adds the score and counts the kill.
            case 18:
                if (this.animDone) {
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                    score += this.chaserScore;
                    killCount++;
                    liveCount--;
                    if (this.chaserDropSwitch != 0) {
                        this.spawnOffset(8, 0, false, 0, 0, 0);
                        score += dropScoreBonus;
                        if (healthAmount < maxHealth) {
                            healthAmount += dropHealthBonus;
                            if (healthAmount >= maxHealth) {
                                healthAmount = maxHealth;
                            }
                        }
                    }
                }
                break;
            // Reaction chains converge on idle. A front down hit runs 21, 26, 30 and back to 8; a
            // back down hit runs 22, 25, 29 and back to 9. Front and back fire hits, 27 and 28,
            // return directly.
            case 19:
            case 26:
                if (this.animDone) {
                    this.nextState = 30;
                    this.applyNextState();
                }
                break;
            case 20:
            case 25:
                if (this.animDone) {
                    this.nextState = 29;
                    this.applyNextState();
                }
                break;
            case 21:
            case 23:
                if (this.animDone) {
                    this.nextState = 26;
                    this.applyNextState();
                }
                break;
            case 22:
            case 24:
                if (this.animDone) {
                    this.nextState = 25;
                    this.applyNextState();
                }
                break;
            case 27:
            case 30:
                if (this.animDone) {
                    this.nextState = 8;
                    this.applyNextState();
                }
                break;
            default:
                break;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    /**
     * Each motion entry is four values: x speed, y speed, x acceleration and y acceleration, so
     * motion 2 reads entries 8 to 11. Facing left negates both x values. engaged negates the y
     * speed for enemies, and for the player only on action 8.
     */
    private void loadMotion() {
        byte motion = this.anim.actionMotions[this.animId];
        this.velocityDY = 0;
        this.velocityDX = 0;
        this.velY = 0;
        this.velX = this.anim.motions[motion << 2];
        if (this.facingLeft) {
            this.velX = -this.velX;
        }
        this.velY = this.anim.motions[(motion << 2) + 1];
        if (this.engaged) {
            if (this == player && this.animId == 8) {
                this.velY = -this.velY;
            } else if (this != player) {
                this.velY = -this.velY;
            }
        }
        this.velocityDX = this.anim.motions[(motion << 2) + 2];
        this.velocityDY = this.anim.motions[(motion << 2) + 3];
        if (this.facingLeft) {
            this.velocityDX = -this.velocityDX;
        }
    }

    /**
     * Types 15 and 16 have no enter method. Case 12 breaks instead of returning, which has the
     * same effect.
     */
    private void dispatchEnter() {
        switch (this.type) {
            case 0:
                this.enterPlayer();
                return;
            case 1:
                this.enterPatrol();
                return;
            case 2:
                this.enterPick();
                return;
            case 3:
                this.enterChaser();
                return;
            case 4:
                this.enterBlink();
                return;
            case 5:
                this.enterWalker();
                return;
            case 6:
                this.enterChaseAi();
                return;
            case 7:
                this.enterTurret();
                return;
            case 8:
                this.enterRunner();
                return;
            case 9:
                this.enterReady();
                return;
            case 10:
                this.enterWalk();
                return;
            case 11:
                this.enterPause();
                return;
            case 12:
                this.enterSimple();
                break;
            case 13:
                this.enterWanderer();
                return;
            case 14:
                this.enterStatic();
                return;
            case 17:
                this.enterBlock();
                return;
            default:
                break;
        }
    }

    /**
     * Tests the other box against this actor's stored level box (kind 2) rather than a frame box;
     * the mount and dismount blocks use it. A box whose two corners are equal never overlaps, and
     * edges that only touch do not count.
     */
    private boolean overlapsPlayer(short[] other) {
        if (other[0] == other[2] && other[1] == other[3]) {
            return false;
        }
        this.getBounds(2, bboxB);
        if (bboxB[0] < other[2] && bboxB[1] < other[3] && bboxB[2] > other[0] && bboxB[3] > other[1]) {
            return true;
        }
        return false;
    }

    /**
     * Same test against this actor's kind 0 frame box. Both methods overwrite the shared bboxB.
     */
    private boolean overlapsHitbox(short[] other) {
        if (other[0] == other[2] && other[1] == other[3]) {
            return false;
        }
        this.getBounds(0, bboxB);
        if (bboxB[0] < other[2] && bboxB[1] < other[3] && bboxB[2] > other[0] && bboxB[3] > other[1]) {
            return true;
        }
        return false;
    }

    /**
     * Reads one level record. After 2 skipped bytes come type and action, then a 4-byte attribute
     * word whose values 1 and 2 set facing and flipY. One byte is skipped, then a byte count of
     * parameters is halved into a count of shorts. Next come x and y as 2-byte pixel values
     * shifted into fixed point, then 8 skipped bytes, then the parameters. For example, a count
     * byte of 18 gives 9 parameters, and x 320 becomes 81920.
     */
    private void loadFromBytes(byte[] data, int offset) {
        offset += 2;
        this.type = data[offset++];
        this.anim = GameCanvas.levelSprites[this.type];
        this.animId = data[offset++];
        int attributes = GameCanvas.readBytesBE(data, offset, 4);
        offset += 4;
        this.facingLeft = (attributes & 1) != 0;
        this.flipY = (attributes & 2) != 0;
        offset++;
        int paramCount = data[offset++] >> 1;
        this.stateParams = new short[paramCount];
        this.x = GameCanvas.readBytesBE(data, offset, 2) << 8;
        offset += 2;
        this.y = GameCanvas.readBytesBE(data, offset, 2) << 8;
        offset += 2;
        offset += 8;
        if (paramCount > 0) {
            for (int i = 0; i < paramCount; i++) {
                this.stateParams[i] = (short) GameCanvas.readBytesBE(data, offset, 2);
                offset += 2;
            }
        }
        // Forces the action so its frames and motion are loaded before enter runs.
        this.setAction(this.animId, true);
    }

    /**
     * Type 7. With turretHealth below zero, state 0 leads to state 18, which removes it
     * and pays out.
     */
    private void updateTurret() {
        if (GameCanvas.inScript) {
            return;
        }
        // Faces the player except on actions 10, 12 and 6, the two dormant starts and the spawned
        // copy.
        if (this.animId != 10 && this.animId != 12 && this.animId != 6) {
            if (player.x - this.x >= 0) {
                this.facingLeft = false;
            } else {
                this.facingLeft = true;
            }
        }
        int distX = Math.abs(player.x - this.x);
        int distY = Math.abs(player.y - this.y);
        int roll = GameCanvas.randomRange(0, 10);
        switch (this.state) {
            case 0:
                if (this.turretHealth < 0) {
                    this.nextState = 18;
                    this.applyNextState();
                }
                // After 6 finished reactions, the turret answers with state 4.
                if (this.idleTicks >= 6) {
                    this.idleTicks = 0;
                    this.nextState = 4;
                    this.applyNextState();
                }
                // Every 4 ticks the roll picks a horizontal move for a gap of 30 pixels or more,
                // or a vertical one for 5 or more. Within 30 pixels across and 5 rows, and not
                // backing off, it swings with state 3, or with state 4 after three swings.
                if (this.stateTicks > 4) {
                    this.stateTicks = 0;
                    if (roll >= 5) {
                        if (player.x - this.x >> 8 <= -30) {
                            this.engaged = false;
                            spawnDirection = 8;
                            this.nextState = 1;
                            this.applyNextState();
                        } else if (player.x - this.x >> 8 >= 30) {
                            this.engaged = false;
                            spawnDirection = 16;
                            this.nextState = 1;
                            this.applyNextState();
                        }
                    } else if (player.y - this.y >> 8 <= -5) {
                        this.engaged = true;
                        spawnDirection = 2;
                        this.nextState = 2;
                        this.applyNextState();
                    } else if (player.y - this.y >> 8 >= 5) {
                        this.engaged = false;
                        spawnDirection = 4;
                        this.nextState = 2;
                        this.applyNextState();
                    }
                    if (Math.abs(distX >> 8) <= 30 && Math.abs(distY >> 8) <= 5 && !this.moving) {
                        if (this.swingCount >= 3) {
                            this.nextState = 4;
                        } else {
                            this.nextState = 3;
                        }
                        this.applyNextState();
                    }
                }
                break;
            // Backing off sideways aims for a 100-pixel gap (25600) within 30 and ends after at
            // most 24 ticks. A mode 1 turret with two swings then spawns through state 5.
            case 1:
                if (this.moving) {
                    if (Math.abs(distX - 25600 >> 8) > 30 && this.stateTicks <= 24) {
                        break;
                    }
                    this.stateTicks = 0;
                    this.moving = false;
                    if (this.mode == 1 && this.swingCount >= 2) {
                        this.swingCount = 0;
                        this.nextState = 5;
                    } else {
                        this.nextState = 0;
                    }
                    this.applyNextState();
                    break;
                }
                if (Math.abs(distX >> 8) <= 30) {
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 2:
                if (this.moving) {
                    if (Math.abs(distY - 10240 >> 8) > 5 && this.stateTicks <= 24) {
                        break;
                    }
                    this.stateTicks = 0;
                    this.moving = false;
                    this.nextState = 0;
                    this.applyNextState();
                    break;
                }
                if (Math.abs(distY >> 8) <= 5) {
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            // The facing lines leave facing unchanged on a low roll and face right on a high one.
            // The same roll then picks a sideways or vertical retreat.
            case 3:
                if (this.animDone) {
                    if (roll >= 5) {
                        if (this.facingLeft) {
                            this.facingLeft = false;
                        }
                    } else if (this.facingLeft) {
                        this.facingLeft = true;
                    }
                    this.swingCount++;
                    this.moving = true;
                    if (roll >= 5) {
                        this.nextState = 1;
                    } else {
                        this.nextState = 2;
                    }
                    this.applyNextState();
                }
                break;
            case 4:
                if (this.animDone) {
                    this.idleTicks = 0;
                    this.swingCount = 0;
                    this.moving = true;
                    if (roll >= 5) {
                        this.nextState = 1;
                    } else {
                        this.nextState = 2;
                    }
                    this.applyNextState();
                }
                break;
            // Spawns a type 7 with action 6 at this position. enterTurret faces it toward the
            // player and starts it in state 6, which frees its slot when its action ends.
            case 5:
                if (this.animDone) {
                    this.spawnOffset(7, 6, false, 0, 0, 0);
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 6:
                if (this.animDone) {
                    GameCanvas.deactivateActor(this.slotHandle);
                }
                break;
            case 7:
            case 8:
                if (this.animDone) {
                    this.idleTicks++;
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 9:
                if (this.animDone) {
                    this.idleTicks = 0;
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            // Dormant starts 10 and 12 wait until the player is within 10 pixels across and 5
            // rows. They then play 11 or 13 and join idle state 0.
            case 10:
                if (Math.abs(distX >> 8) <= 10 && Math.abs(distY >> 8) <= 5) {
                    this.nextState = 11;
                    this.applyNextState();
                }
                break;
            case 11:
                if (this.animDone) {
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 12:
                if (Math.abs(distX >> 8) <= 10 && Math.abs(distY >> 8) <= 5) {
                    this.nextState = 13;
                    this.applyNextState();
                }
                break;
            case 13:
            case 15:
            case 16:
            case 17:
                if (this.animDone) {
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 14:
                if (this.animDone) {
                    this.idleTicks = 0;
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 18:
                if (this.animDone) {
                    this.idleTicks = 0;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                    score += this.turretScore;
                    killCount++;
                    liveCount--;
                    if (this.turretDropSwitch != 0) {
                        this.spawnOffset(8, 0, false, 0, 0, 0);
                        score += dropScoreBonus;
                        if (healthAmount < maxHealth) {
                            healthAmount += dropHealthBonus;
                            if (healthAmount >= maxHealth) {
                                healthAmount = maxHealth;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    /**
     * Actions 10 and 12 are placed turrets that read stateParams, and 12 also sets mode 1. Action
     * 6 is the copy spawned by state 5 and reads no parameters. Any other action sets nothing.
     */
    private void enterTurret() {
        if (this.animId == 10) {
            this.state = -1;
            this.nextState = 10;
            this.turretHealth = this.stateParams[0];
            this.turretScore = this.stateParams[3];
            this.turretDropSwitch = this.stateParams[5];
            this.turretDropKind = this.stateParams[7];
            this.turretHitA = this.stateParams[2];
            this.turretHitB = this.stateParams[6];
            dropType = this.turretDropKind;
            liveCount++;
            return;
        }
        if (this.animId == 12) {
            this.mode = 1;
            this.state = -1;
            this.nextState = 12;
            this.turretHealth = this.stateParams[0];
            this.turretScore = this.stateParams[3];
            this.turretDropSwitch = this.stateParams[5];
            this.turretDropKind = this.stateParams[7];
            this.turretHitA = this.stateParams[2];
            this.turretHitB = this.stateParams[6];
            dropType = this.turretDropKind;
            liveCount++;
            return;
        }
        if (this.animId == 6) {
            if (player.x - this.x >= 0) {
                this.facingLeft = false;
            } else {
                this.facingLeft = true;
            }
            this.state = -1;
            this.nextState = 6;
            liveCount++;
        }
    }

    /**
     * Action 21 marks the rider copy spawned while mounting: it starts in state 21 and does not
     * replace the static player reference. Otherwise this actor becomes the player, and after the
     * camera call the left limit is fixed at the camera's left edge, in fixed point.
     */
    private void enterPlayer() {
        if (this.animId == 21) {
            this.state = -1;
            this.nextState = 21;
            return;
        }
        player = this;
        GameCanvas.updateCamera(false);
        this.state = -1;
        this.hitStreak = 0;
        this.nextState = 14;
        GameCanvas.cameraLeftLimit = GameCanvas.cameraX << 8;
    }

    /**
     * Runs for the player and for the rider copy. It scans for the nearest enemy, reads facing and
     * vertical-direction input, runs the state switch and the pending entry check, and ends with
     * applyMotion.
     */
    private void updatePlayer() {
        int index = GameCanvas.activeListHead;
        int nearest = -1;
        for (; index >= 0; index = nextIndex) {
            nextIndex = GameCanvas.nextActorIndex[index];
            Actor other;
            // Candidates are types 3 to 7, 13, 15, 16 and any type above 17. The smallest
            // horizontal gap wins, and a tie keeps the earlier actor.
            if ((other = GameCanvas.actors[index]).type != 17 && other.type != 2 && other.type != 1 && other.type != 0
                    && other.type != 8 && other.type != 9 && other.type != 11 && other.type != 10 && other.type != 12
                    && other.type != 14) {
                if (nearest != -1) {
                    if (Math.abs(player.x - GameCanvas.actors[nearest].x) > Math.abs(player.x - GameCanvas.actors[index].x)) {
                        nearest = index;
                    }
                } else {
                    nearest = index;
                }
                targetFound = true;
                nearestActor = GameCanvas.actors[nearest];
            }
        }
        // With GameCanvas.state 40 only the scan runs: no input is read and the player does not move.
        if (GameCanvas.state == 40) {
            return;
        }
        // Held input turns the player only outside the listed attack, reaction and walk states.
        if (this.state != 11 && this.state != 3 && this.state != 2 && this.state != 15
                && this.state != 0 && this.state != 6 && this.state != 7 && this.state != 9
                && this.state != 10 && this.state != 19 && this.state != 20) {
            if (GameCanvas.isHeld(36)) {
                this.facingLeft = true;
            } else if (GameCanvas.isHeld(136)) {
                this.facingLeft = false;
            }
        }
        // engaged follows held input here, but it changes the player's motion only on action 8.
        if (GameCanvas.isHeld(65)) {
            this.engaged = true;
        } else if (GameCanvas.isHeld(4098)) {
            this.engaged = false;
        }
        if (hurtFlash && this.age > 36) {
            hurtFlash = false;
        }
        switch (this.state) {
            // The tap window, entered directly from idle without a table row. A second press of
            // mask 12 while frameNumber still equals tapTick starts state 13; holding mask 12
            // starts walk state 1. A press of mask 1049088, or a hold of mask 3 or mask 160,
            // leaves the window the way idle would.
            case -100:
                if (GameCanvas.isPressed(12)) {
                    if (this.tapTick == GameCanvas.frameNumber && this.tapCount <= 3) {
                        this.nextState = 13;
                        heldFacing = this.facingLeft;
                        this.tapTick = -1;
                        this.applyNextState();
                    }
                } else if (GameCanvas.isHeld(12)) {
                    this.nextState = 1;
                    heldFacing = this.facingLeft;
                    this.applyNextState();
                    this.tapTick = -1;
                }
                if (GameCanvas.isPressed(1049088)) {
                    if (this.riding) {
                        this.nextState = 23;
                    } else {
                        this.nextState = 0;
                    }
                    this.applyNextState();
                    this.tapTick = -1;
                    break;
                }
                if (GameCanvas.isHeld(3)) {
                    this.nextState = 8;
                    this.applyNextState();
                    this.tapTick = -1;
                    break;
                }
                if (GameCanvas.isHeld(160)) {
                    this.nextState = 2;
                    this.engaged = true;
                    this.lockY = this.y;
                    this.applyNextState();
                    this.tapTick = -1;
                    this.tapCount++;
                    if (this.tapCount > 3) {
                        if (this.riding) {
                            this.nextState = 26;
                        } else {
                            this.nextState = 14;
                        }
                        this.applyNextState();
                        this.tapTick = -1;
                    }
                }
                break;
            // First attack: presses during it are buffered, and at the end comboFire continues to
            // state 6, otherwise idle. comboUp and comboSide set here are kept, and state 6 reads
            // them when it ends.
            case 0:
                if (GameCanvas.isPressed(1048576)) {
                    if (!this.comboFire) {
                        this.comboFire = true;
                    } else {
                        this.comboFire = true;
                        this.comboFinish = true;
                    }
                }
                if (GameCanvas.isPressed(1)) {
                    if (!this.comboUp) {
                        this.comboUp = true;
                    } else {
                        this.comboUp = true;
                    }
                } else if (GameCanvas.isPressed(4)) {
                    if (this.facingLeft) {
                        if (!this.comboSide) {
                            this.comboSide = true;
                        } else {
                            this.comboSide = true;
                        }
                    }
                } else if (GameCanvas.isPressed(8) && !this.facingLeft) {
                    if (!this.comboSide) {
                        this.comboSide = true;
                    } else {
                        this.comboSide = true;
                    }
                }
                if (this.animDone) {
                    if (!this.comboFire) {
                        this.comboFire = false;
                        this.comboFinish = false;
                        this.comboUp = false;
                        this.nextState = 14;
                    } else if (this.comboFire) {
                        this.nextState = 6;
                    }
                    this.applyNextState();
                }
                break;
            // Walks while mask 12 is held. Before switching to state 8 it releases masks 4 and 8,
            // which make up 12, so state 8 does not send the player straight back to state 1.
            case 1:
                if (GameCanvas.isPressed(1049088)) {
                    if (this.riding) {
                        rideStrike = true;
                        this.nextState = 23;
                    } else {
                        this.nextState = 0;
                    }
                    this.applyNextState();
                    break;
                }
                if (!GameCanvas.isHeld(12)) {
                    if (this.riding) {
                        this.nextState = 26;
                    } else {
                        this.nextState = 14;
                    }
                    this.applyNextState();
                    break;
                }
                if (GameCanvas.isHeld(3)) {
                    this.nextState = 8;
                    if (GameCanvas.isHeld(4)) {
                        GameCanvas.releaseKey(4);
                    }
                    if (GameCanvas.isHeld(8)) {
                        GameCanvas.releaseKey(8);
                    }
                    this.applyNextState();
                    break;
                }
                // A facing change re-enters state 1, so loadMotion reloads velX with the new sign.
                if (heldFacing != this.facingLeft) {
                    this.nextState = 1;
                    heldFacing = this.facingLeft;
                    this.applyNextState();
                }
                break;
            // Jump: take-off state 2 leads to airborne state 4, and landing in applyMotion ends
            // state 4 in state 5.
            case 2:
                if (this.animDone) {
                    this.nextState = 4;
                    this.applyNextState();
                }
                break;
            // nextState is chosen on every tick but applied only when the action ends. A press of
            // mask 1049088 turns it into follow-up state 11.
            case 3:
                if (GameCanvas.isPressed(1049088) && !this.comboSide) {
                    this.comboSide = true;
                }
                if (this.comboSide) {
                    this.nextState = 11;
                } else if (this.riding) {
                    this.nextState = 26;
                } else {
                    this.nextState = 14;
                }
                if (this.animDone) {
                    this.applyNextState();
                }
                break;
            case 5:
                if (this.animDone) {
                    if (this.riding) {
                        this.nextState = 26;
                    } else {
                        this.nextState = 14;
                    }
                    this.applyNextState();
                }
                break;
            // Second attack: presses pick the follow-up, and the last matching test of the tick
            // wins. When the action ends with no buffer it goes idle; otherwise comboUp, comboSide
            // and comboFinish are checked in that order.
            case 6:
                if (GameCanvas.isPressed(1049088) && !this.comboFinish) {
                    this.comboFire = false;
                    this.comboFinish = true;
                    this.comboUp = false;
                    this.comboSide = false;
                }
                if (GameCanvas.isPressed(65) && this.comboFire) {
                    this.comboFire = false;
                    this.comboFinish = false;
                    this.comboUp = true;
                    this.comboSide = false;
                }
                if (GameCanvas.isPressed(4) && this.facingLeft && !this.comboSide) {
                    this.comboSide = true;
                    this.comboFinish = false;
                    this.comboUp = false;
                }
                if (GameCanvas.isPressed(8) && !this.facingLeft && !this.comboSide) {
                    this.comboSide = true;
                    this.comboFinish = false;
                    this.comboUp = false;
                }
                if (this.animDone) {
                    if (!this.comboFinish && !this.comboUp && !this.comboSide) {
                        this.comboFire = false;
                        this.comboFinish = false;
                        this.comboUp = false;
                        this.nextState = 14;
                    } else if (this.comboUp) {
                        this.nextState = 15;
                    } else if (this.comboSide) {
                        this.nextState = 11;
                    } else if (this.comboFinish) {
                        this.nextState = 7;
                    }
                    this.applyNextState();
                }
                break;
            case 7:
                this.comboFire = false;
                this.comboFinish = false;
                this.comboUp = false;
                this.comboSide = false;
                if (this.animDone) {
                    this.nextState = 14;
                    this.applyNextState();
                }
                break;
            // Mirror of state 1 for mask 3. It releases masks 1 and 2, which make up 3, before
            // returning to state 1.
            case 8:
                if (GameCanvas.isPressed(1049088)) {
                    if (this.riding) {
                        rideStrike = true;
                        this.nextState = 23;
                    } else {
                        this.nextState = 0;
                    }
                    this.applyNextState();
                    break;
                }
                if (!GameCanvas.isHeld(3)) {
                    if (this.riding) {
                        this.nextState = 26;
                    } else {
                        this.nextState = 14;
                    }
                    this.applyNextState();
                    break;
                }
                if (GameCanvas.isHeld(12)) {
                    if (GameCanvas.isHeld(1)) {
                        GameCanvas.releaseKey(1);
                    }
                    if (GameCanvas.isHeld(2)) {
                        GameCanvas.releaseKey(2);
                    }
                    this.nextState = 1;
                    this.applyNextState();
                }
                break;
            // When a reaction ends, the consumed flag is cleared and pendingDamage is taken if
            // health is still at least 0. For example, 100 health and 15 damage leave 85.
            case 9:
                if (this.animDone) {
                    pressedBoost = false;
                    if (healthAmount >= 0) {
                        healthAmount -= pendingDamage;
                    }
                    if (this.riding) {
                        this.nextState = 26;
                    } else {
                        this.nextState = 14;
                    }
                    this.applyNextState();
                }
                break;
            case 10:
                if (this.animDone) {
                    pressedSpecial = false;
                    if (healthAmount >= 0) {
                        healthAmount -= pendingDamage;
                    }
                    if (this.riding) {
                        this.nextState = 26;
                    } else {
                        this.nextState = 14;
                    }
                    this.applyNextState();
                }
                break;
            case 11:
                if (this.animDone) {
                    this.comboSide = false;
                    pressedFire = false;
                    if (this.riding) {
                        this.nextState = 26;
                    } else {
                        this.nextState = 14;
                    }
                    this.applyNextState();
                }
                break;
            case 12:
                if (this.animDone) {
                    this.nextState = 2;
                    this.applyNextState();
                }
                break;
            case 13:
                if (GameCanvas.isPressed(1049088) && !this.comboSide) {
                    this.comboSide = true;
                }
                if (this.animDone) {
                    this.nextState = 3;
                    this.applyNextState();
                }
                break;
            // Idle clears every shared hit flag. An enemy raises its flag just before its own
            // overlap test in applyMotion, so clearing here drops only flags left from earlier
            // ticks.
            case 14:
                pressedLeft = false;
                pressedRight = false;
                pressedUp = false;
                pressedDown = false;
                pressedMove = false;
                pressedFire = false;
                pressedJump = false;
                pressedAttack = false;
                pressedBoost = false;
                pressedSpecial = false;
                pressedGuard = false;
                if (this.stateTicks >= 24) {
                    idleLong = true;
                    this.stateTicks = 0;
                }
                // Mounting: a rider copy (type 0, action 21) is spawned at nearestActor, once per
                // found target, and the player switches to riding through state 22.
                if (mounted) {
                    if (targetFound) {
                        spawn(0, 21, nearestActor.x, nearestActor.y, false);
                        targetFound = false;
                    }
                    riderActive = true;
                    this.riding = true;
                    this.nextState = 22;
                    this.applyNextState();
                    idleLong = false;
                }
                // Opens the tap window directly. The break skips the rest of this case, including
                // the health test.
                if (GameCanvas.isPressed(12)) {
                    this.state = -100;
                    this.tapTick = GameCanvas.frameNumber;
                    this.tapCount = 0;
                    break;
                }
                // A press of mask 1049088 outranks a hold of mask 3, which outranks a press of
                // mask 160. The health test comes last and overrides all of them.
                if (GameCanvas.isPressed(1049088)) {
                    if (this.riding) {
                        rideStrike = true;
                        this.nextState = 23;
                    } else {
                        this.nextState = 0;
                    }
                    this.applyNextState();
                    idleLong = false;
                } else if (GameCanvas.isHeld(3)) {
                    this.nextState = 8;
                    this.applyNextState();
                    idleLong = false;
                } else if (GameCanvas.isPressed(160)) {
                    this.nextState = 12;
                    this.engaged = true;
                    this.lockY = this.y;
                    this.applyNextState();
                    idleLong = false;
                }
                if (healthAmount <= 0) {
                    this.nextState = 18;
                    this.applyNextState();
                    idleLong = false;
                }
                this.comboFire = false;
                this.comboFinish = false;
                this.comboUp = false;
                this.comboSide = false;
                this.comboJump = false;
                break;
            // A press of mask 1049088 during state 15 leads to 16 when the action ends, otherwise
            // to 27.
            case 15:
                if (GameCanvas.isPressed(1049088)) {
                    if (!this.comboJump) {
                        this.comboJump = true;
                    } else {
                        this.comboJump = true;
                    }
                }
                if (GameCanvas.isPressed(1)) {
                    if (!this.comboUpAgain) {
                        this.comboUpAgain = true;
                    } else {
                        this.comboUpAgain = true;
                    }
                }
                if (this.animDone) {
                    this.comboUp = false;
                    if (this.comboJump) {
                        pressedDown = false;
                        this.nextState = 16;
                    } else {
                        this.nextState = 27;
                    }
                    this.applyNextState();
                }
                break;
            case 16:
                if (this.animDone) {
                    pressedUp = false;
                    this.nextState = 14;
                    this.applyNextState();
                }
                break;
            case 17:
                if (this.animDone) {
                    this.comboJump = false;
                    this.nextState = 16;
                    this.applyNextState();
                }
                break;
            case 18:
                if (this.animDone) {
                    GameCanvas.playOrStopMusic(GameCanvas.currentSoundId, false);
                    GameCanvas.setState(41);
                    GameCanvas.playMusic(7);
                }
                break;
            // The guard reaction takes its damage and passes through state 20 before idle.
            case 19:
                if (this.animDone) {
                    pressedGuard = false;
                    if (healthAmount >= 0) {
                        healthAmount -= pendingDamage;
                    }
                    this.nextState = 20;
                    this.applyNextState();
                }
                break;
            case 20:
                if (this.animDone) {
                    if (this.riding) {
                        this.nextState = 26;
                    } else {
                        this.nextState = 14;
                    }
                    this.applyNextState();
                }
                break;
            // Rider copy: while riderActive is set it sticks to nearestActor, 2 fixed-point units
            // (under one pixel) lower. Once riderActive is cleared, it drops rideStrike and frees
            // its own slot.
            case 21:
                if (riderActive) {
                    this.x = nearestActor.x;
                    this.y = nearestActor.y + 2;
                    break;
                }
                rideStrike = false;
                GameCanvas.deactivateActor(this.slotHandle);
                break;
            case 22:
                if (this.animDone) {
                    this.nextState = 26;
                    this.applyNextState();
                }
                break;
            // A ride strike faces the opposite way from nearestActor. The third consecutive strike
            // plays state 25, whose end zeroes hitStreak.
            case 23:
                if (nearestActor.facingLeft) {
                    this.facingLeft = false;
                } else {
                    this.facingLeft = true;
                }
                if (this.animDone) {
                    this.hitStreak++;
                    if (this.hitStreak >= 3) {
                        this.nextState = 25;
                    } else {
                        this.nextState = 26;
                    }
                    this.applyNextState();
                }
                break;
            case 24:
                if (this.animDone) {
                    this.nextState = 14;
                    this.applyNextState();
                }
                break;
            case 25:
                if (this.animDone) {
                    this.hitStreak = 0;
                    this.nextState = 26;
                    this.applyNextState();
                }
                break;
            // Riding idle: a press of mask 1049088 strikes again, and losing mounted plays
            // dismount state 24 and then idle 14. The other inputs work as in state 14.
            case 26:
                if (GameCanvas.isPressed(1049088)) {
                    if (this.riding) {
                        rideStrike = true;
                        this.nextState = 23;
                    }
                    this.applyNextState();
                }
                if (!mounted) {
                    if (this.riding) {
                        riderActive = false;
                        this.riding = false;
                        this.nextState = 24;
                    }
                    this.applyNextState();
                }
                if (GameCanvas.isPressed(12)) {
                    this.state = -100;
                    this.tapTick = GameCanvas.frameNumber;
                    this.tapCount = 0;
                    break;
                }
                if (GameCanvas.isHeld(3)) {
                    this.nextState = 8;
                    this.applyNextState();
                }
                if (GameCanvas.isPressed(160)) {
                    this.nextState = 12;
                    this.engaged = true;
                    this.lockY = this.y;
                    this.applyNextState();
                }
                if (healthAmount <= 0) {
                    this.nextState = 18;
                    this.applyNextState();
                }
                this.comboFire = false;
                this.comboFinish = false;
                this.comboUp = false;
                this.comboSide = false;
                this.comboJump = false;
                pressedBoost = false;
                pressedSpecial = false;
                pressedGuard = false;
                break;
            case 27:
                if (this.animDone) {
                    if (this.riding) {
                        this.nextState = 26;
                    } else {
                        this.nextState = 14;
                    }
                    this.applyNextState();
                }
                break;
            default:
                break;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    /**
     * Type 8 drop: moves 10 pixels across or 5 rows toward the player and is collected on contact.
     * When state 3 ends, the bonus depends on dropType: kind 0 gives 10 score, no health and a
     * hitTotal count, and kind 1 gives 200 health and no score. Other kinds keep the previous
     * bonus. The bonus is paid at later enemy payouts, not here.
     */
    private void updateRunner() {
        if (GameCanvas.inScript) {
            return;
        }
        if (player.x - this.x >= 0) {
            this.facingLeft = false;
        } else {
            this.facingLeft = true;
        }
        int distX = Math.abs(player.x - this.x);
        int distY = Math.abs(player.y - this.y);
        switch (this.state) {
            case 0:
                // Contact within 10 pixels across and 5 rows wins over movement.
                if (Math.abs(distX >> 8) <= 10 && Math.abs(distY >> 8) <= 5) {
                    this.nextState = 3;
                    this.applyNextState();
                    break;
                }
                if (Math.abs(distY >> 8) <= 5) {
                    if (player.x - this.x >> 8 <= -10) {
                        this.engaged = false;
                        spawnDirection = 8;
                        this.nextState = 1;
                        this.applyNextState();
                        break;
                    }
                    if (player.x - this.x >> 8 >= 10) {
                        this.engaged = false;
                        spawnDirection = 16;
                        this.nextState = 1;
                        this.applyNextState();
                    }
                    break;
                }
                if (player.y - this.y >> 8 <= -5) {
                    this.engaged = true;
                    spawnDirection = 2;
                    this.nextState = 2;
                    this.applyNextState();
                    break;
                }
                if (player.y - this.y >> 8 >= 5) {
                    this.engaged = false;
                    spawnDirection = 4;
                    this.nextState = 2;
                    this.applyNextState();
                }
                break;
            case 1:
                if (Math.abs(distX >> 8) <= 10) {
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 2:
                if (Math.abs(distY >> 8) <= 5) {
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 3:
                if (this.animDone) {
                    switch (dropType) {
                        case 0:
                            dropScoreBonus = 10;
                            dropHealthBonus = 0;
                            hitTotal++;
                            break;
                        case 1:
                            dropScoreBonus = 0;
                            dropHealthBonus = 200;
                            break;
                        default:
                            break;
                    }
                    GameCanvas.deactivateActor(this.slotHandle);
                }
                break;
            default:
                break;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    /**
     * Drops start in state 0 and count toward liveCount like enemies.
     */
    private void enterRunner() {
        this.state = -1;
        this.nextState = 0;
        liveCount++;
    }

    /**
     * Drawing also drives animation: advanceFrame runs here after each draw. animDone, which the
     * tick methods wait on, therefore advances only as often as the actor is rendered.
     */
    final void render(Graphics graphics) {
        try {
            // When mergedFlags holds 0x4000 and the action has ended, the slot is freed instead of
            // drawn.
            if (this.animDone && (this.mergedFlags & 0x4000) != 0) {
                GameCanvas.deactivateActor(this.slotHandle);
                return;
            }
            // Drops take image 8 for dropType 0 and image 15 for any other kind.
            if (this.type == 8) {
                this.frameOut = dropType;
                if (this.frameOut == 0) {
                    GameCanvas.levelSprites[8].sheetImage = GameCanvas.levelImages[8];
                } else {
                    GameCanvas.levelSprites[8].sheetImage = GameCanvas.levelImages[15];
                }
            }
            if (this.type != 16 || this.type != 17) {
                // For example, ages 30 and 33 skip the draw, while 34 and 35 draw.
                if (this == player && this.age < 36 && this.age % 3 == 0) {
                    // 受傷後閃爍：每三格略過一次繪製
                } else {
                    this.anim.drawFrame(this.frameNum, (this.x >> 8) - GameCanvas.cameraX, (this.y >> 8) - GameCanvas.cameraY,
                            this.facingLeft, this.flipY);
                }
                // The clip is reset to the full 176 by 208 area after each draw.
                graphics.setClip(0, 0, 176, 208);
                this.advanceFrame();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 13. With wandererHealth at zero or below, state 12 leads to state 8, which
     * removes it and pays out.
     */
    private void updateWanderer() {
        if (GameCanvas.inScript) {
            return;
        }
        // Faces the player except while dying in state 8 and in attack states 2, 3 and 5.
        if (this.state != 2 && this.state != 8 && this.state != 5 && this.state != 3) {
            if (player.x - this.x >= 0) {
                this.facingLeft = false;
            } else {
                this.facingLeft = true;
            }
        }
        int distX = Math.abs(player.x - this.x);
        int distY = Math.abs(player.y - this.y);
        this.preferredDistance = 20480;
        switch (this.state) {
            // After a turn it walks until the gap is within 5 pixels of 80; otherwise it stops
            // within 40 pixels.
            case 0:
                if (this.pendingTurn) {
                    if (Math.abs(distX - this.preferredDistance >> 8) <= 5) {
                        this.pendingTurn = false;
                        this.nextState = 12;
                        this.applyNextState();
                    }
                    break;
                }
                if (Math.abs(distX >> 8) <= 40) {
                    this.nextState = 12;
                    this.applyNextState();
                }
                break;
            case 1:
                if (Math.abs(distY >> 8) <= 10) {
                    this.nextState = 12;
                    this.applyNextState();
                }
                break;
            // The facing flip happens before applyNextState, so state 0's velocity is loaded with
            // the flipped facing. On the next tick the facing check turns the wanderer toward the
            // player again, but velX keeps the flipped sign until the next action.
            case 2:
                if (this.animDone) {
                    this.turnCount++;
                    this.pendingTurn = true;
                    if (this.facingLeft) {
                        this.facingLeft = false;
                    } else {
                        this.facingLeft = true;
                    }
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            // Ends like state 2, but also resets strikeCount and counts pauseCount.
            case 3:
                if (this.animDone) {
                    this.strikeCount = 0;
                    this.pauseCount++;
                    this.pendingTurn = true;
                    if (this.facingLeft) {
                        this.facingLeft = false;
                    } else {
                        this.facingLeft = true;
                    }
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 4:
                if (this.animDone) {
                    this.nextState = 12;
                    this.applyNextState();
                }
                break;
            case 5:
                if (this.animDone) {
                    this.pauseCount = 0;
                    this.nextState = 12;
                    this.applyNextState();
                }
                break;
            case 6:
                if (this.animDone) {
                    this.strikeCount++;
                    this.nextState = 12;
                    this.applyNextState();
                }
                break;
            case 7:
                if (this.animDone) {
                    this.flipped = true;
                    this.nextState = 12;
                    this.applyNextState();
                }
                break;
            case 8:
                if (this.animDone) {
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                    score += this.wandererScore;
                    killCount++;
                    liveCount--;
                    if (this.wandererDropSwitch != 0) {
                        this.spawnOffset(8, 0, false, 0, 0, 0);
                        score += dropScoreBonus;
                        if (healthAmount < maxHealth) {
                            healthAmount += dropHealthBonus;
                            if (healthAmount >= maxHealth) {
                                healthAmount = maxHealth;
                            }
                        }
                    }
                }
                break;
            // After 4 ticks, two turns lead to state 3, two pauses lead to state 5, and anything
            // else leads to turn state 2. Without hits, the order from a fresh start is 2, 2, 3,
            // 2, 2, 3, then 5.
            case 11:
                if (this.stateTicks >= 4) {
                    this.stateTicks = 0;
                    if (this.turnCount >= 2) {
                        this.turnCount = 0;
                        this.nextState = 3;
                        this.applyNextState();
                        break;
                    }
                    if (this.pauseCount >= 2) {
                        this.nextState = 5;
                        this.applyNextState();
                        break;
                    }
                    this.nextState = 2;
                    this.applyNextState();
                }
                break;
            // Hub state. Death is checked first; then ten strikes send it to state 3, a pending
            // flip to state 4 after 4 ticks, and every 8 ticks it moves if the gap is at least 30
            // pixels across or 10 rows. The closing range test, 40 pixels and 10 rows, overrides
            // that move with state 11.
            case 12:
                if (this.wandererHealth <= 0) {
                    this.wandererHealth = 0;
                    this.nextState = 8;
                    this.applyNextState();
                    break;
                }
                if (this.strikeCount >= 10) {
                    this.nextState = 3;
                    this.applyNextState();
                }
                if (this.flipped && this.stateTicks >= 4) {
                    this.flipped = false;
                    this.nextState = 4;
                    this.applyNextState();
                }
                if (this.stateTicks >= 8) {
                    this.stateTicks = 0;
                    if (Math.abs(distY >> 8) <= 10) {
                        if (player.x - this.x >> 8 <= -30) {
                            this.engaged = false;
                            spawnDirection = 8;
                            this.nextState = 0;
                            this.applyNextState();
                        } else if (player.x - this.x >> 8 >= 30) {
                            this.engaged = false;
                            spawnDirection = 16;
                            this.nextState = 0;
                            this.applyNextState();
                        }
                    } else if (player.y - this.y >> 8 <= -10) {
                        this.engaged = true;
                        spawnDirection = 2;
                        this.nextState = 1;
                        this.applyNextState();
                    } else if (player.y - this.y >> 8 >= 10) {
                        this.engaged = false;
                        spawnDirection = 4;
                        this.nextState = 1;
                        this.applyNextState();
                    }
                    if (Math.abs(distX >> 8) <= 40 && Math.abs(distY >> 8) <= 10) {
                        this.nextState = 11;
                        this.applyNextState();
                    }
                }
                break;
            default:
                break;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    /**
     * Types 14, 11, 12, 10 and 9 only apply their pending first state and move.
     */
    private void updateStatic() {
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    /**
     * Clears motion, the flag words, counters and table references, and sets age to 50. State,
     * position, facing and the per-type counters keep their previous values until a loader or
     * enter method overwrites them. It always returns true.
     */
    final boolean reset() {
        this.velX = 0;
        this.velY = 0;
        this.velocityDX = 0;
        this.velocityDY = 0;
        this.frameOut = 0;
        this.lockCount = 0;
        this.flags = 0;
        this.mergedFlags = 0;
        this.savedFlags = 0;
        this.age = 50;
        this.stateTable = null;
        this.stateParams = null;
        this.anim = null;
        return true;
    }

    /**
     * Actions 0 to 3 start the state with the same number; any other action starts state 4.
     */
    private void enterStatic() {
        if (this.animId == 0) {
            this.state = -1;
            this.nextState = 0;
            return;
        }
        if (this.animId == 1) {
            this.state = -1;
            this.nextState = 1;
            return;
        }
        if (this.animId == 2) {
            this.state = -1;
            this.nextState = 2;
            return;
        }
        if (this.animId == 3) {
            this.state = -1;
            this.nextState = 3;
            return;
        }
        this.state = -1;
        this.nextState = 4;
    }

    /**
     * Needs at least 9 parameters. Entries 2, 4, 6 and 8 replace the constructor's hit damages.
     */
    private void enterWanderer() {
        this.state = -1;
        this.nextState = 12;
        this.wandererHealth = this.stateParams[0];
        this.wandererScore = this.stateParams[3];
        this.wandererDropSwitch = this.stateParams[5];
        this.wandererDropKind = this.stateParams[7];
        this.wandererHitA = this.stateParams[2];
        this.wandererHitB = this.stateParams[4];
        this.wandererHitC = this.stateParams[6];
        this.wandererHitD = this.stateParams[8];
        dropType = this.wandererDropKind;
        liveCount++;
    }

    /**
     * Type 6. With chaseAiHealth at zero or below, state 2 leads to state 9, which
     * removes it and pays out.
     */
    private void updateChaseAi() {
        if (GameCanvas.inScript) {
            return;
        }
        // Faces the player except on actions 5 and 9.
        if (this.animId != 5 && this.animId != 9) {
            if (player.x - this.x >= 0) {
                this.facingLeft = false;
            } else {
                this.facingLeft = true;
            }
        }
        int distX = Math.abs(player.x - this.x);
        int distY = Math.abs(player.y - this.y);
        switch (this.state) {
            case 0:
                // After more than two attack cycles, it waits for a gap within 30 pixels of 60
                // (15360) and then attacks. Health above 50 gives the charged state 3, lower
                // health gives state 4, and a clear canAttack gives teleport state 6. For example,
                // health 60 gives charged state 3.
                if (!this.waiting) {
                    if (this.idleCycles > 2) {
                        if (Math.abs(distX - 15360 >> 8) <= 30) {
                            this.idleCycles = 0;
                            if (this.canAttack) {
                                if (this.chaseAiHealth > 50) {
                                    this.nextState = 3;
                                    this.charged = true;
                                } else {
                                    this.nextState = 4;
                                }
                            } else {
                                this.nextState = 6;
                            }
                            this.applyNextState();
                        }
                        break;
                    }
                    // With fewer cycles, it approaches until within 30 pixels.
                    if (Math.abs(distX >> 8) <= 30) {
                        this.nextState = 2;
                        this.applyNextState();
                    }
                    break;
                }
                // While waiting, it backs off toward 100 pixels (25600) within 30, for at most 12
                // ticks.
                if (Math.abs(distX - 25600 >> 8) > 30 && this.stateTicks <= 12) {
                    break;
                }
                this.stateTicks = 0;
                this.waiting = false;
                this.nextState = 2;
                this.applyNextState();
                break;
            case 1:
                if (Math.abs(distY >> 8) <= 5) {
                    this.nextState = 2;
                    this.applyNextState();
                }
                break;
            case 2:
                if (this.chaseAiHealth <= 0) {
                    this.chaseAiHealth = 0;
                    this.nextState = 9;
                    this.applyNextState();
                }
                // After 8 ticks: when close across (30 pixels) it corrects rows that differ by 5
                // or more, otherwise it walks sideways. Only a new entry zeroes stateTicks, so
                // once the actor is aligned this test repeats on every tick.
                if (this.stateTicks > 8) {
                    if (Math.abs(distX >> 8) <= 30) {
                        if (player.y - this.y >> 8 <= -5) {
                            this.engaged = true;
                            spawnDirection = 2;
                            this.nextState = 1;
                            this.applyNextState();
                        } else if (player.y - this.y >> 8 >= 5) {
                            this.engaged = false;
                            spawnDirection = 4;
                            this.nextState = 1;
                            this.applyNextState();
                        }
                    } else if (player.x - this.x >> 8 <= -30) {
                        this.engaged = false;
                        spawnDirection = 8;
                        this.nextState = 0;
                        this.applyNextState();
                    } else if (player.x - this.x >> 8 >= 30) {
                        this.engaged = false;
                        spawnDirection = 16;
                        this.nextState = 0;
                        this.applyNextState();
                    }
                }
                // Attacks when within 30 pixels and 5 rows, or after 8 ticks when waiting.
                if (Math.abs(distX >> 8) <= 30 && Math.abs(distY >> 8) <= 5 || this.stateTicks >= 8 && this.waiting) {
                    this.nextState = 3;
                    this.applyNextState();
                }
                break;
            case 3:
                if (this.animDone) {
                    if (this.charged) {
                        // A charged attack spawns a type 6 actor with action 5. enterChaseAi starts
                        // it in state 5, which frees its own slot when its action ends.
                        this.spawnOffset(6, 5, false, 0, 0, 0);
                        this.charged = false;
                    }
                    this.waiting = true;
                    this.idleCycles++;
                    // The flip happens before applyNextState, so state 0's velocity is loaded with
                    // the flipped facing.
                    if (this.facingLeft) {
                        this.facingLeft = false;
                    } else {
                        this.facingLeft = true;
                    }
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 4:
                if (this.animDone) {
                    // This spawns a type 6 with action 10 at the player's position; enterChaseAi
                    // starts it in state 10, which also frees itself at the end.
                    spawn(6, 10, player.x, player.y, false);
                    this.waiting = true;
                    this.nextState = 0;
                    this.applyNextState();
                }
                break;
            case 5:
                if (this.animDone) {
                    GameCanvas.deactivateActor(this.slotHandle);
                }
                break;
            // Teleport: when the action ends, the actor is placed 30 pixels (7680) from the
            // player, on the left side when facing left, and attack state 3 is entered.
            case 6:
                this.nextState = 3;
                if (this.animDone) {
                    if (this.facingLeft) {
                        this.x = player.x - 7680;
                        this.y = player.y;
                    } else {
                        this.x = player.x + 7680;
                        this.y = player.y;
                    }
                    this.applyNextState();
                }
                break;
            case 7:
            case 8:
                if (this.animDone) {
                    this.nextState = 2;
                    this.applyNextState();
                }
                break;
            case 9:
                if (this.animDone) {
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                    score += this.chaseAiScore;
                    killCount++;
                    liveCount--;
                    if (this.chaseAiDropSwitch != 0) {
                        this.spawnOffset(8, 0, false, 0, 0, 0);
                        score += dropScoreBonus;
                        if (healthAmount < maxHealth) {
                            healthAmount += dropHealthBonus;
                            if (healthAmount >= maxHealth) {
                                healthAmount = maxHealth;
                            }
                        }
                    }
                }
                break;
            case 10:
                if (this.animDone) {
                    GameCanvas.deactivateActor(this.slotHandle);
                }
                break;
            case 11:
            case 12:
            case 16:
                if (this.animDone) {
                    this.nextState = 2;
                    this.applyNextState();
                }
                break;
            // The down-hit chain 14, 15, 16 ends back at hub 2 through case 16 above.
            case 14:
                if (this.animDone) {
                    this.nextState = 15;
                    this.applyNextState();
                }
                break;
            case 15:
                if (this.animDone) {
                    this.nextState = 16;
                    this.applyNextState();
                }
                break;
            default:
                break;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    private void updatePause() {
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    private void updateSimple() {
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    private void updateWalk() {
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    /**
     * State 0 keeps nextState at row 0; nothing else changes it.
     */
    private void updateReady() {
        switch (this.state) {
            case 0:
                this.nextState = 0;
                break;
            default:
                break;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    /**
     * Type 1 does not move. It only applies its first state, and not while a script runs.
     */
    private void updateInert() {
        if (GameCanvas.inScript) {
            return;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
    }

    private void restartAction(int id) {
        setAction(id, true);
    }

    /**
     * Refuses an object that is already bound. slotIndex is set before reset and loading, and
     * slotHandle is written last, so the object reads as free until loading has finished. A
     * negative slot loads no record.
     */
    final boolean bind(int handle, int slot) {
        if (this.slotHandle >= 0) {
            return false;
        }
        this.slotIndex = slot;
        reset();
        if (slot >= 0) {
            loadFromBytes(GameCanvas.levelData, GameCanvas.actorOffsets[slot]);
        }
        this.slotHandle = handle;
        return true;
    }

    /**
     * Keeps the actor while it is locked, while its own flags hold 0x20, or while a script runs
     * and the actor has a row. Otherwise it clears slotHandle and reports success. 0x400 in
     * mergedFlags is copied to the level slot before those checks, even when release is then
     * refused.
     */
    final boolean tryRelease() {
        if (this.slotHandle < 0) {
            return false;
        }
        if (this.lockCount > 0) {
            return false;
        }
        if ((this.mergedFlags & 0x400) != 0) {
            GameCanvas.actorFlags[this.slotIndex] |= 0x400;
        }
        if (hasFlags(32)) {
            return false;
        }
        if (GameCanvas.scriptId >= 0 && this.scriptRow >= 0) {
            return false;
        }
        this.slotHandle = -1;
        return true;
    }

    /**
     * Action 10 is the actor that state 4 spawns at the player, and action 5 the one a charged
     * state 3 spawns. Both skip parameters and free their slots when their action ends. Any other
     * action is a level-placed chase AI that reads entries 0, 2, 3, 4, 5 and 7 and starts at hub
     * row 2.
     */
    private void enterChaseAi() {
        if (this.animId == 10) {
            this.state = -1;
            this.nextState = 10;
            liveCount++;
            return;
        }
        if (this.animId == 5) {
            if (player.x - this.x >= 0) {
                this.facingLeft = false;
            } else {
                this.facingLeft = true;
            }
            this.state = -1;
            this.nextState = 5;
            liveCount++;
            return;
        }
        this.state = -1;
        this.nextState = 2;
        this.chaseAiHealth = this.stateParams[0];
        this.chaseAiScore = this.stateParams[3];
        this.chaseAiDropSwitch = this.stateParams[5];
        this.chaseAiDropKind = this.stateParams[7];
        this.chaseAiHitA = this.stateParams[2];
        this.chaseAiHitB = this.stateParams[4];
        dropType = this.chaseAiDropKind;
        liveCount++;
    }

    private void enterPause() {
        this.state = -1;
        this.nextState = 0;
    }

    /**
     * Actions 1 to 5 start the state with the same number; any other action starts state 0.
     */
    private void enterSimple() {
        if (this.animId == 1) {
            this.state = -1;
            this.nextState = 1;
            return;
        }
        if (this.animId == 2) {
            this.state = -1;
            this.nextState = 2;
            return;
        }
        if (this.animId == 3) {
            this.state = -1;
            this.nextState = 3;
            return;
        }
        if (this.animId == 4) {
            this.state = -1;
            this.nextState = 4;
            return;
        }
        if (this.animId == 5) {
            this.state = -1;
            this.nextState = 5;
            return;
        }
        this.state = -1;
        this.nextState = 0;
    }

    /**
     * Actions 0 to 2 start the state with the same number; any other action starts state 3.
     */
    private void enterWalk() {
        if (this.animId == 0) {
            this.state = -1;
            this.nextState = 0;
            return;
        }
        if (this.animId == 1) {
            this.state = -1;
            this.nextState = 1;
            return;
        }
        if (this.animId == 2) {
            this.state = -1;
            this.nextState = 2;
            return;
        }
        this.state = -1;
        this.nextState = 3;
    }

    private void enterReady() {
        this.state = -1;
        this.nextState = 0;
    }

    /**
     * Actions 0 to 5 start the state with the same number; any other action starts state 6.
     */
    private void enterPatrol() {
        if (this.animId == 0) {
            this.state = -1;
            this.nextState = 0;
            return;
        }
        if (this.animId == 1) {
            this.state = -1;
            this.nextState = 1;
            return;
        }
        if (this.animId == 2) {
            this.state = -1;
            this.nextState = 2;
            return;
        }
        if (this.animId == 2) {
            this.state = -1;
            this.nextState = 2;
            return;
        }
        if (this.animId == 3) {
            this.state = -1;
            this.nextState = 3;
            return;
        }
        if (this.animId == 4) {
            this.state = -1;
            this.nextState = 4;
            return;
        }
        if (this.animId == 5) {
            this.state = -1;
            this.nextState = 5;
            return;
        }
        this.state = -1;
        this.nextState = 6;
    }

    /**
     * Type 2: pushApart keeps it off other actors while it plays the listed actions. Hits in
     * applyHit drive its chains, and the states here time the rest.
     */
    private void updatePick() {
        if (GameCanvas.inScript) {
            return;
        }
        if (this.animId == 8 || this.animId == 3 || this.animId == 5 || this.animId == 6 || this.animId == 7
                || this.animId == 4 || this.animId == 9 || this.animId == 11 || this.animId == 12
                || this.animId == 10) {
            pushApart();
        }
        switch (this.state) {
            case 0:
                // State 0 marks the level slot removed once the actor is more than 88 pixels
                // (22528) left of the player.
                if (this.x < player.x - 22528) {
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                }
                break;
            // States 1 and 2 alternate: state 1 plays its action, then state 2 waits 12 ticks.
            case 1:
                if (this.animDone) {
                    this.nextState = 2;
                    this.applyNextState();
                }
                break;
            case 2:
                if (this.stateTicks >= 12) {
                    this.stateTicks = 0;
                    this.nextState = 1;
                    this.applyNextState();
                }
                break;
            // State 11 is reached through the hit chain 9, 10, 11. After 12 more ticks in state
            // 12, the slot is marked removed and a drop spawns here.
            case 11:
                if (this.animDone) {
                    this.nextState = 12;
                    this.applyNextState();
                }
                break;
            case 12:
                if (this.stateTicks >= 12) {
                    this.stateTicks = 0;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                    this.spawnOffset(8, 0, false, 0, 0, 0);
                }
                break;
            // States 16 and 19 alternate. State 17 waits 12 ticks and then joins them through 18.
            case 16:
                if (this.animDone) {
                    this.nextState = 19;
                    this.applyNextState();
                }
                break;
            case 17:
                if (this.stateTicks >= 12) {
                    this.nextState = 18;
                    this.applyNextState();
                }
                break;
            case 18:
                if (this.animDone) {
                    this.nextState = 19;
                    this.applyNextState();
                }
                break;
            case 19:
                if (this.stateTicks >= 12) {
                    this.nextState = 16;
                    this.applyNextState();
                }
                break;
            default:
                break;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.applyMotion();
    }

    /**
     * True only when every bit of the mask, apart from the top two, is set in flags. For example,
     * hasFlags(32) needs bit 0x20.
     */
    private boolean hasFlags(int mask) {
        int bits = mask & 0x3fffffff;
        if ((this.flags & bits) == bits) {
            return true;
        }
        return false;
    }

    /**
     * Actions 0, 2, 3, 10, 13 and 17 start the state with the same number; any other action sets
     * nothing.
     */
    private void enterPick() {
        if (this.animId == 0) {
            this.state = -1;
            this.nextState = 0;
        }
        if (this.animId == 2) {
            this.state = -1;
            this.nextState = 2;
        }
        if (this.animId == 3) {
            this.state = -1;
            this.nextState = 3;
        }
        if (this.animId == 10) {
            this.state = -1;
            this.nextState = 10;
        }
        if (this.animId == 13) {
            this.state = -1;
            this.nextState = 13;
        }
        if (this.animId == 17) {
            this.state = -1;
            this.nextState = 17;
        }
    }

    /**
     * Without 0x4000 the counters advance and the type's tick runs. With it the actor stops. Only
     * exactly 16386 (0x4002) or 16387 (0x4003) free the slot, and 16387 also marks the level slot
     * removed; any other value leaves the actor idle.
     */
    final void update() {
        if ((this.flags & 0x4000) == 0) {
            this.stateTicks++;
            this.age++;
            dispatchTick();
            return;
        }
        if (this.flags == 16386) {
            release(false);
            return;
        }
        if (this.flags == 16387) {
            release(true);
        }
    }

    private void dispatchTick() {
        // An open message box (messageActive) stops every actor, the player included.
        if (GameCanvas.messageActive) {
            return;
        }
        // Type 15 and unknown types do nothing on a tick.
        switch (this.type) {
            case 0:
                updatePlayer();
                return;
            case 1:
                updateInert();
                return;
            case 2:
                updatePick();
                return;
            case 3:
                updateChaser();
                return;
            case 4:
                updateBlinker();
                return;
            case 5:
                updateWalker();
                return;
            case 6:
                updateChaseAi();
                return;
            case 7:
                updateTurret();
                return;
            case 8:
                updateRunner();
                return;
            case 9:
                updateReady();
                return;
            case 10:
                updateWalk();
                return;
            case 11:
                updatePause();
                return;
            case 12:
                updateSimple();
                return;
            case 13:
                updateWanderer();
                return;
            case 14:
                updateStatic();
                return;
            case 16:
                // The first type 16 actor to tick after a checkpoint claims the script. The
                // previous holder loses its row, the frame counter restarts, and inScript is set,
                // which makes the enemy tick methods return early until it is cleared.
                if (scriptPending) {
                    if (GameCanvas.focusActor != null && GameCanvas.focusActor != this) {
                        GameCanvas.focusActor.scriptRow = -1;
                    }
                    GameCanvas.scriptId = GameCanvas.scriptIdFor(this.slotIndex);
                    GameCanvas.scriptSlot = this.slotIndex;
                    GameCanvas.focusActor = this;
                    GameCanvas.scriptFrame = -1;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.inScript = true;
                    scriptPending = false;
                }
                break;
            case 17:
                updateBlock();
                return;
            default:
                break;
        }
    }

    // 依腳本關鍵格插值移動
    final void followScript() {
        byte[] keys;
        // Each keyframe is 8 bytes: byte 0 is the script frame, byte 1 the action, bytes 3 and 4
        // the x pixel value, bytes 5 and 6 the y pixel value, and byte 7 attributes whose bit 0
        // sets facing left. count is the number of keyframes.
        int count = (keys = GameCanvas.scripts[GameCanvas.scriptId][this.scriptRow]).length / 8;
        int pos;
        while (true) {
            pos = this.keyframeIndex * 8;
            byte attributes = keys[pos + 7];
            if (GameCanvas.scriptFrame == (keys[pos] & 0xff)) {
                // The action always restarts. Because a script frame spans three ticks,
                // the action is applied only on a tick divisible by three, so it starts once per
                // keyframe instead of three times.
                if (GameCanvas.scriptTick % 3 == 0) {
                    int action = keys[pos + 1] & 0xff;
                    this.facingLeft = (attributes & 1) == 1;
                    restartAction(action);
                }
                break;
            }
            // The search stops past the last keyframe or between the current and the next one. An
            // earlier script frame steps the index back, and a later one steps it forward. Before
            // the first keyframe, the method returns without moving the actor.
            if (GameCanvas.scriptFrame > (keys[keys.length - 8] & 0xff)
                    || GameCanvas.scriptFrame > (keys[pos] & 0xff) && GameCanvas.scriptFrame < (keys[pos + 8] & 0xff)) {
                break;
            }
            if (GameCanvas.scriptFrame < (keys[pos] & 0xff)) {
                this.keyframeIndex--;
                if (this.keyframeIndex < 0) {
                    this.keyframeIndex = 0;
                    return;
                }
                continue;
            }
            if (GameCanvas.scriptFrame >= (keys[pos + 8] & 0xff)) {
                this.keyframeIndex++;
            }
        }
        // Interpolates linearly between this keyframe and the next, at three ticks per script
        // frame. For example, frames 10 and 20 at x 100 and 160 with scriptTick 45 give span 30
        // and elapsed 15, so x is 100 + 60 * 15 / 30 = 130 pixels, stored as 33280.
        if (this.keyframeIndex < count - 1) {
            short fromX = GameCanvas.packShort(keys[pos + 3], keys[pos + 3 + 1]);
            short fromY = GameCanvas.packShort(keys[pos + 5], keys[pos + 5 + 1]);
            short toX = GameCanvas.packShort(keys[pos + 3 + 8], keys[pos + 3 + 8 + 1]);
            short toY = GameCanvas.packShort(keys[pos + 5 + 8], keys[pos + 5 + 8 + 1]);
            int span = ((keys[pos + 8] & 0xff) - (keys[pos] & 0xff)) * 3;
            int elapsed = GameCanvas.scriptTick - (keys[pos] & 0xff) * 3;
            this.x = fromX + (toX - fromX) * elapsed / span << 8;
            this.y = fromY + (toY - fromY) * elapsed / span << 8;
        }
        // applyMotion still runs, so the restarted action's velocity and the hit exchange apply on
        // top of the scripted position.
        applyMotion();
    }

    /**
     * Type 4. With blinkerHealth below zero, state 11 leads to state 12, which ends in
     * state 8 unless the counter is back above zero.
     */
    private void updateBlinker() {
        if (GameCanvas.inScript) {
            return;
        }
        // Faces the player except while dying in state 8 and in states 12 and 14.
        if (this.state != 8 && this.state != 12 && this.state != 14) {
            if (player.x - this.x >= 0) {
                this.facingLeft = false;
            } else {
                this.facingLeft = true;
            }
        }
        int roll = GameCanvas.randomRange(0, 10);
        switch (this.state) {
            // After an attack it backs off. A high roll faces it right and walks sideways in state
            // 9; a low roll keeps its facing and walks vertically in state 10.
            case 0:
                if (this.animDone) {
                    this.stuck = true;
                    if (roll >= 5) {
                        if (this.facingLeft) {
                            this.facingLeft = false;
                        }
                    } else if (this.facingLeft) {
                        this.facingLeft = true;
                    }
                    if (roll >= 5) {
                        this.nextState = 9;
                    } else {
                        this.nextState = 10;
                    }
                    this.applyNextState();
                }
                break;
            // Reactions return to hub 11: 1 and 13 pass through 14, 4 and 5 pass through 1 and 14,
            // and the rest go directly.
            case 1:
            case 13:
                if (this.animDone) {
                    this.nextState = 14;
                    this.applyNextState();
                }
                break;
            case 2:
            case 3:
            case 6:
            case 7:
            case 14:
                if (this.animDone) {
                    this.nextState = 11;
                    this.applyNextState();
                }
                break;
            case 4:
            case 5:
                if (this.animDone) {
                    this.nextState = 1;
                    this.applyNextState();
                }
                break;
            case 8:
                if (this.animDone) {
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                    score += this.blinkerScore;
                    killCount++;
                    if (this.blinkerDropSwitch != 0) {
                        this.spawnOffset(8, 0, false, 0, 0, 0);
                        score += dropScoreBonus;
                        if (healthAmount < maxHealth) {
                            healthAmount += dropHealthBonus;
                            if (healthAmount >= maxHealth) {
                                healthAmount = maxHealth;
                            }
                        }
                    }
                    liveCount--;
                }
                break;
            // While stuck, state 9 aims for a 100-pixel gap (25600) within 30, and state 10 for 40
            // pixels of rows (10240) within 30, each for at most 18 ticks. Otherwise they close to
            // 30 pixels across or 5 rows.
            case 9:
                if (this.stuck) {
                    if (Math.abs(Math.abs(player.x - this.x) - 25600 >> 8) > 30 && this.stateTicks <= 18) {
                        break;
                    }
                    this.stateTicks = 0;
                    this.stuck = false;
                    this.nextState = 11;
                    this.applyNextState();
                    break;
                }
                if (Math.abs(player.x - this.x >> 8) <= 30) {
                    this.stateTicks = 0;
                    this.nextState = 11;
                    this.applyNextState();
                }
                break;
            case 10:
                if (this.stuck) {
                    if (Math.abs(Math.abs(player.y - this.y) - 10240 >> 8) > 30 && this.stateTicks <= 18) {
                        break;
                    }
                    this.stateTicks = 0;
                    this.stuck = false;
                    this.nextState = 11;
                    this.applyNextState();
                    break;
                }
                if (Math.abs(player.y - this.y >> 8) <= 5) {
                    this.stateTicks = 0;
                    this.nextState = 11;
                    this.applyNextState();
                }
                break;
            // Hub state: every 8 ticks a high roll moves sideways for a gap of 30 pixels or more,
            // and a low roll moves vertically for 5 rows or more. In range and not stuck, it then
            // attacks with state 0. Negative health overrides everything with state 12.
            case 11:
                if (this.stateTicks >= 8) {
                    this.stateTicks = 0;
                    if (roll > 5) {
                        if (player.x - this.x >> 8 <= -30) {
                            this.engaged = false;
                            spawnDirection = 8;
                            this.nextState = 9;
                            this.applyNextState();
                        } else if (player.x - this.x >> 8 >= 30) {
                            this.engaged = false;
                            spawnDirection = 16;
                            this.nextState = 9;
                            this.applyNextState();
                        }
                    } else if (player.y - this.y >> 8 <= -5) {
                        this.engaged = true;
                        spawnDirection = 2;
                        this.nextState = 10;
                        this.applyNextState();
                    } else if (player.y - this.y >> 8 >= 5) {
                        this.engaged = false;
                        spawnDirection = 4;
                        this.nextState = 10;
                        this.applyNextState();
                    }
                }
                if (Math.abs(player.x - this.x >> 8) <= 30 && Math.abs(player.y - this.y >> 8) <= 5 && !this.stuck) {
                    this.nextState = 0;
                    this.applyNextState();
                }
                if (this.blinkerHealth < 0) {
                    this.nextState = 12;
                    this.applyNextState();
                }
                break;
            case 12:
                if (this.blinkerHealth > 0) {
                    this.nextState = 14;
                } else {
                    this.nextState = 8;
                }
                if (this.animDone) {
                    this.applyNextState();
                }
                break;
            default:
                break;
        }
        if ((this.flags & 8) != 0) {
            this.clearFlags(8);
            this.applyNextState();
        }
        this.blinkTicks++;
        this.applyMotion();
    }

    /**
     * Only action 1, the wave block, sets anything here. The right camera limit goes to the left
     * edge of its stored box in pixels, and the wave digits come from stateParams[2].
     */
    private void enterBlock() {
        switch (this.animId) {
            case 1:
                getBounds(2, bboxB);
                GameCanvas.cameraRightLimit = bboxB[0];
                splitScore(this.stateParams[2]);
                break;
            default:
                break;
        }
    }

    /**
     * state mirrors animId on every tick, so the action picks the block's behaviour; blocks never
     * use a state table.
     */
    private void updateBlock() {
        this.state = this.animId;
        switch (this.state) {
            // Wave block: once killCount reaches stateParams[1] and the player touches it, it is
            // marked done, the right limit moves to 2816 pixels and the counters restart. Until
            // then, whenever liveCount equals digitTen4 and fewer than digitOne waves have
            // spawned, liveCount is zeroed and digitThousand actors of type digitHundred appear
            // here with action digitTen. With 2304, two type 3 actors appear each time liveCount
            // is 0, each raising it, for at most 4 waves.
            case 1:
                player.getBounds(0, bboxA);
                if (killCount >= this.stateParams[1] && overlapsHitbox(bboxA)) {
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                    GameCanvas.cameraRightLimit = 2816;
                    killCount = 0;
                    spawnedWaves = 0;
                    break;
                }
                if (liveCount == digitTen4 && spawnedWaves < digitOne) {
                    liveCount = 0;
                    for (int i = 0; i < digitThousand; i++) {
                        spawn(digitHundred, digitTen, this.x, this.y, this.facingLeft);
                    }
                    spawnedWaves++;
                }
                break;
            // Message block: on contact it opens a message with a text id and page count and
            // removes itself. The open message halts every tick.
            case 3:
                player.getBounds(0, bboxA);
                if (overlapsHitbox(bboxA)) {
                    GameCanvas.messageTextId = this.stateParams[3];
                    GameCanvas.messagePageCount = this.stateParams[4];
                    GameCanvas.messageActive = true;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                }
                break;
            // Script trigger. Its own 0x400 guard makes it fire only once.
            case 5:
                if ((GameCanvas.actorFlags[this.slotIndex] & 0x400) == 0) {
                    player.getBounds(0, bboxA);
                    if (overlapsHitbox(bboxA)) {
                        GameCanvas.activeActorIndex = this.stateParams[0];
                        GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                        scriptPending = true;
                    }
                }
                break;
            // Ending the stage needs both contact and enough kills.
            case 6:
                player.getBounds(0, bboxA);
                if (overlapsHitbox(bboxA) && killCount >= this.stateParams[1]) {
                    GameCanvas.completeStage();
                }
                break;
            // The mount block tests its stored level box against the player's body box. The
            // dismount block below also needs a non-zero kill target that has been reached.
            case 7:
                player.getBounds(0, bboxA);
                if (overlapsPlayer(bboxA)) {
                    mounted = true;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                }
                break;
            case 8:
                player.getBounds(0, bboxA);
                if (overlapsPlayer(bboxA) && (this.stateParams[1] != 0 && killCount >= this.stateParams[1])) {
                    mounted = false;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x400;
                    GameCanvas.actorFlags[this.slotIndex] |= 0x20;
                }
                break;
            default:
                break;
        }
        triggerTotal += killCount;
    }

    /**
     * Starts at hub row 11. The parameter entries follow the walker's layout, with entry 2 as the
     * only hit damage.
     */
    private void enterBlink() {
        this.state = -1;
        this.nextState = 11;
        this.blinkerHealth = this.stateParams[0];
        this.blinkerScore = this.stateParams[3];
        this.blinkerDropSwitch = this.stateParams[5];
        this.blinkerDropKind = this.stateParams[7];
        this.blinkerHit = this.stateParams[2];
        dropType = this.blinkerDropKind;
        liveCount++;
    }

    /**
     * Every entry zeroes stateTicks, so timers restart on any transition, including re-entering
     * the same state.
     */
    private void enterState(int id) {
        this.state = id;
        this.stateTicks = 0;
    }

    private void applyNextState() {
        applyStateEntry(this.nextState);
    }

    /**
     * Row id starts at index id * 5. For example, id 8 in WALKER_STATES reads index 40 and enters
     * state 8 with action 3 and flag 16. mergedFlags is rebuilt from flags, so table bits from the
     * previous row do not carry over, while savedFlags only ever gains bits. Returns -1 for id -1
     * and 0 otherwise.
     */
    private int applyStateEntry(int id) {
        if (id == -1) {
            return -1;
        }
        int entry = (id & 0xff) * 5;
        int[] table = this.stateTable;
        enterState(table[entry]);
        setAction(table[entry + 1], true);
        this.mergedFlags = this.flags | table[entry + 2];
        this.savedFlags |= table[entry + 3];
        return 0;
    }

    /**
     * Types 15 to 17 and unknown types keep their previous table. Case 11 breaks instead of
     * returning, which has the same effect.
     */
    private void selectTable(int actorType) {
        switch (actorType) {
            case 0:
                this.stateTable = PLAYER_STATES;
                return;
            case 1:
                this.stateTable = PATROL_STATES;
                return;
            case 2:
                this.stateTable = PICK_STATES;
                return;
            case 3:
                this.stateTable = CHASER_STATES;
                return;
            case 4:
                this.stateTable = BLINKER_STATES;
                return;
            case 5:
                this.stateTable = WALKER_STATES;
                return;
            case 6:
                this.stateTable = CHASE_AI_STATES;
                return;
            case 7:
                this.stateTable = TURRET_STATES;
                return;
            case 8:
                this.stateTable = RUNNER_STATES;
                return;
            case 9:
                this.stateTable = READY_STATES;
                return;
            case 10:
                this.stateTable = WALK_STATES;
                return;
            case 11:
                this.stateTable = PAUSE_STATES;
                break;
            case 12:
                this.stateTable = SIMPLE_STATES;
                return;
            case 13:
                this.stateTable = WANDERER_STATES;
                return;
            case 14:
                this.stateTable = STATIC_STATES;
                return;
            default:
                break;
        }
    }

    /**
     * Each render raises frameTick, and when it reaches frameDuration the next frame loads. A
     * duration of 2 therefore shows a frame for two renders, while 0 or 1 advance on every render.
     * Past the last frame the action loops to frame 0 unless mergedFlags holds 0x10, which keeps
     * the last frame. Either way animDone is set, and it stays set until the next setAction.
     */
    private int advanceFrame() {
        if (this.frameTick >= 0) {
            this.frameTick++;
        }
        if (this.frameTick < this.frameDuration) {
            return this.frameNum;
        }
        this.frameIndex++;
        if (this.frameIndex >= this.anim.actionFrameCounts[this.animId]) {
            if ((this.mergedFlags & 0x10) == 0) {
                this.frameIndex = 0;
            } else {
                this.frameIndex--;
            }
            this.animDone = true;
        }
        this.frameTick = 0;
        loadFrame();
        return this.frameNum;
    }
}
