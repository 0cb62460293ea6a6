/*
 * Drives the six levels through their stage blocks by writing game fields and pressing keys, then
 * watches the game state, actor fields and music for the expected sequence. Stages are numbered
 * globally across levels. reach turns a stage number into a level with STAGES, re-enters that
 * level from the main menu through playLevel when the game is elsewhere, and then calls exitStage
 * until imageStage matches. teleport writes the player's x in fixed point with 8 fraction bits,
 * and the game's own blocks react to it. Trace samples a value on its own thread so that short
 * states in between are caught. All the tests share one running game, started in startPhone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The blocks of the stages: exit, checkpoint with its sequence, mount and dismount, wave; the end
 * of a level and of the sixth level. The tests run in order through the levels; each one first
 * makes sure it stands in its stage (from the main menu if the one before left it elsewhere).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageFlowTest {
    /** GameCanvas.stagesPerLevel: stages per level. */
    private static final int[] STAGES = {3, 3, 2, 3, 3, 2};
    /**
     * Wait cap, in milliseconds, for a level or stage to finish loading.
     */
    private static final long LOAD = 30000;

    @BeforeClass
    public static void startPhone() {
        Phone.startToMenu(true);
    }

    /** The exit ends the stage only with its kill target met, through the stripes. */
    @Test
    public void a1ExitWithItsKillTargetLoadsTheNextStageThroughTheStripes() {
        // A kill count of 0 keeps the exit's kill target unmet, so the block appears but the stage
        // stays.
        reach(0);
        Phone.set("Actor.killCount", Integer.valueOf(0));
        // 32 pixels in from the current map's right edge, far enough right that the exit block
        // (action 6) spawns.
        int exitX = mapWidth() - 32;
        teleport(exitX);
        assertTrue("exit block spawned", Phone.waitFor(() -> block(6) != null, 5000));
        Phone.sleep(1000);
        assertEquals("no exit without the kill target", 10, Phone.state());
        assertEquals(0, Phone.getInt("GameCanvas.imageStage"));
        // With three int arguments this call resolves to assertEquals(double, double, double), so
        // the player's pixel column only has to be within 4 of exitX.
        assertEquals(exitX, intOf(Phone.player(), "x") >> 8, 4);

        // Started before the kill count changes, so every state of the load between the two 10s,
        // here 38 and 39, is recorded.
        Trace states = new Trace(Phone::state);
        Phone.set("Actor.killCount", Integer.valueOf(1));
        assertTrue(Phone.waitFor(() -> Phone.getInt("GameCanvas.imageStage") == 1 && Phone.state() == 10, 15000));
        assertEquals(Arrays.asList(10, 38, 39, 10), states.finish());
        assertEquals(1, Phone.getInt("GameCanvas.levelPhaseCounter"));
        assertEquals(0, Phone.getInt("GameCanvas.levelIndex"));
        // Stage 1's own records: 8 actors, level actor 3 the type 16 of its one sequence.
        assertEquals(8, Phone.getInt("GameCanvas.actorCount"));
        byte[] data = (byte[]) Phone.get("GameCanvas.levelData");
        int[] offsets = (int[]) Phone.get("GameCanvas.actorOffsets");
        assertEquals(16, data[offsets[3] + 2]);
        assertEquals(1, Phone.getInt("GameCanvas.scriptCount"));
        // A newly loaded stage puts the player at pixel column 32.
        assertEquals(32, intOf(Phone.player(), "x") >> 8);
    }

    /** The checkpoint starts its type 16, which runs the sequence, and play resumes. */
    @Test
    public void a2CheckpointRunsTheSequenceAndPlayResumesWhereItLeavesThePlayer() {
        // Stage 1, where record 3 is the type 16 checked in a1; no type 16 is spawned until the
        // checkpoint is crossed.
        reach(1);
        assertTrue(Phone.actors(16).isEmpty());
        // Column 200 crosses the checkpoint, which claims the sequence and sets inScript.
        teleport(200);
        assertTrue("sequence claimed", Phone.waitFor(() -> Phone.is("GameCanvas.inScript"), 5000));
        List<Object> cut = Phone.actors(16);
        assertEquals(1, cut.size());
        // slotIndex 3 ties the spawned actor back to level record 3.
        assertEquals(3, intOf(cut.get(0), "slotIndex"));
        assertSame(cut.get(0), Phone.get("GameCanvas.focusActor"));
        assertTrue(Phone.getInt("GameCanvas.scriptId") >= 0);

        Object player = Phone.player();
        List<Integer> xs = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 15000;
        // Keeps each distinct x while the sequence runs, polling every 2 ms for up to 15 s, so the
        // path can be checked afterwards.
        while (Phone.is("GameCanvas.inScript") && System.currentTimeMillis() < end) {
            int x = intOf(player, "x");
            if (xs.isEmpty() || xs.get(xs.size() - 1) != x) {
                xs.add(x);
            }
            Phone.sleep(2);
        }
        int x = intOf(player, "x");
        int y = intOf(player, "y");
        assertFalse(Phone.is("GameCanvas.inScript"));
        assertEquals(-1, Phone.getInt("GameCanvas.scriptId"));
        // Fixed point with 8 fraction bits: 236 << 8 is 60416, which is pixel 236.
        assertEquals(236 << 8, x);
        assertEquals(176 << 8, y);
        assertTrue("player set to its first key: " + xs, xs.contains(184 << 8));
        // The path from the first key at 184 onward must contain some x between 190 and 230 and
        // never decrease, so the player walks right from key to key.
        List<Integer> walk = xs.subList(xs.indexOf(184 << 8), xs.size());
        assertTrue("walks between the keys: " + xs, walk.stream().anyMatch(v -> v > 190 << 8 && v < 230 << 8));
        for (int i = 1; i < walk.size(); i++) {
            assertTrue("never walks back: " + xs, walk.get(i) >= walk.get(i - 1));
        }
        assertTrue("the type 16 leaves with its sequence", Phone.actors(16).isEmpty());
        Phone.sleep(500);
        assertEquals(10, Phone.state());
        assertFalse(Phone.is("GameCanvas.inScript"));

        // A retry from the second stage reloads the first level from its first stage, whose map
        // levelPhaseCounter picks.
        Phone.set("Actor.healthAmount", Integer.valueOf(0));
        assertTrue(Phone.waitFor(() -> Phone.state() == 41, 10000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.state() == 10, LOAD));
        assertEquals(0, Phone.getInt("GameCanvas.imageStage"));
        assertEquals(0, Phone.getInt("GameCanvas.levelPhaseCounter"));
    }

    /** After the last stage, results; confirm unlocks, scores and loads the next level. */
    @Test
    public void a3LevelEndShowsResultsThenConfirmScoresUnlocksAndLoadsTheNextLevel() {
        // Stage 2 is the last of level 1's three stages, so its exit ends the level.
        reach(2);
        // Forced to 1 so that the unlock on confirm shows up as a change to 2.
        Phone.set("GameCanvas.unlockedLevels", Integer.valueOf(1));
        int totalBefore = Phone.getInt("GameCanvas.totalScore");
        Trace states = new Trace(Phone::state);
        // A kill count of 2 meets the exit's target here, as exitStage also assumes.
        Phone.set("Actor.killCount", Integer.valueOf(2));
        teleport(mapWidth() - 32);
        assertTrue("results", Phone.waitFor(() -> Phone.state() == 31, 10000));
        Phone.sleep(400);
        int levelScore = Phone.getInt("GameCanvas.levelScore");
        // The fourth row: what updateBlock added up over the level's block ticks.
        int blockCount = Phone.getInt("Actor.triggerTotal");
        assertTrue("the blocks' count is kept", blockCount > 0);
        // The cast to int happens before the division, and levelStartTime is read as milliseconds
        // and turned into whole seconds.
        int seconds = (int) ((Long) Phone.get("GameCanvas.levelStartTime")).longValue() / 1000;
        int healthLost = Phone.getInt("Actor.maxHealth") - Phone.getInt("Actor.healthAmount");
        // The score is 300 minus the seconds, plus 200 minus the health lost, plus 10 per hit,
        // plus the block count. For example, 60 s, 20 health lost, 3 hits and 50 block ticks give
        // 240 + 180 + 30 + 50 = 500.
        assertEquals(300 - seconds + 200 - healthLost + 10 * Phone.getInt("Actor.hitTotal") + blockCount, levelScore);
        assertEquals(1, Phone.getInt("GameCanvas.unlockedLevels"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.state() != 31, 5000));
        assertEquals(2, Phone.getInt("GameCanvas.unlockedLevels"));
        assertEquals(totalBefore + levelScore, Phone.getInt("GameCanvas.totalScore"));
        assertEquals(totalBefore + levelScore, ((int[]) Phone.get("GameCanvas.scores"))[5]);
        assertTrue(Phone.waitFor(() -> Phone.state() == 10, LOAD));
        // The state goes from play through the results (31) and states 36 and 9, then back to play
        // in the next level.
        assertEquals(Arrays.asList(10, 31, 36, 9, 10), states.finish());
        assertEquals(1, Phone.getInt("GameCanvas.levelIndex"));
        // With global stage numbering, level 2 begins at stage 3, after level 1's three stages.
        assertEquals(3, Phone.getInt("GameCanvas.imageStage"));
        assertTrue(Phone.waitForMusic(2));
    }

    /** The mount makes the player ride, fire strikes from the ride, the dismount ends it. */
    @Test
    public void a4MountRidesWithItsOwnAttackUntilTheDismount() {
        // Stage 3 is the first stage of level 2.
        reach(3);
        // Trace follows the player's own state field, not the game state; 26 is the riding state
        // this test waits for.
        Trace states = new Trace(StageFlowTest::playerState);
        teleport(270);
        assertTrue("mounted", Phone.waitFor(() -> Phone.is("Actor.mounted"), 5000));
        assertTrue("riding", Phone.waitFor(() -> playerState() == 26, 5000));
        assertTrue(Phone.is("Actor.riderActive"));
        assertTrue(bool(Phone.player(), "riding"));
        Phone.press(Phone.FIRE);
        assertTrue("back to the ride", Phone.waitFor(() -> playerState() == 26, 5000));
        // 22 comes before riding, 23 after fire, then riding again; other states may come between
        // them.
        assertInOrder(states.finish(), 22, 26, 23, 26);

        states = new Trace(StageFlowTest::playerState);
        // The kill count is set before the move to column 760, where the dismount happens.
        Phone.set("Actor.killCount", Integer.valueOf(2));
        teleport(760);
        assertTrue("dismounted", Phone.waitFor(() -> !Phone.is("Actor.mounted"), 5000));
        assertTrue("idle", Phone.waitFor(() -> playerState() == 14, 5000));
        // 24 on the dismount, then 14 once the player is idle.
        assertInOrder(states.finish(), 24, 14);
        assertFalse(bool(Phone.player(), "riding"));
        assertFalse(Phone.is("Actor.riderActive"));
        assertEquals(10, Phone.state());
    }

    /** The wave block holds the player at its line, sends a wave, and opens when cleared. */
    @Test
    public void a5WaveBlockHoldsThePlayerSendsItsWaveAndOpensWhenCleared() {
        // Stage 4 is the second stage of level 2; a cameraRightLimit of 0 there means no block
        // holds the view, the same thing reach checks.
        reach(4);
        assertEquals(0, Phone.getInt("GameCanvas.cameraRightLimit"));
        teleport(430);
        assertTrue("wave block spawned", Phone.waitFor(() -> block(1) != null, 5000));
        Object wave = block(1);
        int slot = intOf(wave, "slotIndex");
        // The wave block caps the camera at column 440 while it holds.
        assertEquals(440, Phone.getInt("GameCanvas.cameraRightLimit"));
        assertTrue(Phone.waitFor(() -> Phone.actors(4).size() == 2, 3000));
        // The four digit fields together read 1763: hundreds, tens and ones give 763, and the
        // thousands digit is 1.
        assertEquals(1763 % 1000, Phone.getInt("Actor.digitHundred") * 100 + Phone.getInt("Actor.digitTen") * 10
                + Phone.getInt("Actor.digitOne"));
        assertEquals(1, Phone.getInt("Actor.digitThousand"));

        int[] maxX = {0};
        // Right is held on another thread while this one samples x every 2 ms and keeps the
        // largest value.
        Thread right = new Thread(() -> Phone.hold(Phone.RIGHT, 1500));
        right.start();
        while (right.isAlive()) {
            maxX[0] = Math.max(maxX[0], intOf(Phone.player(), "x"));
            Phone.sleep(2);
        }
        // The player must get within 6 pixels of the line (434) but never reach 440, the camera
        // limit.
        assertTrue("walked up to the line: " + (maxX[0] >> 8), maxX[0] >= 434 << 8);
        assertTrue("stopped before the line: " + (maxX[0] >> 8), maxX[0] < 440 << 8);
        assertEquals("no wave while two are alive", 0, Phone.getInt("Actor.spawnedWaves"));
        assertTrue(Phone.actors(7).isEmpty());

        // Their health runs out; they fall through their own death state.
        for (Object enemy : Phone.actors(4)) {
            Phone.setIntOf(enemy, "blinkerHealth", -1);
        }
        // Remembers across polls whether a type 7 with a negative slotIndex has been seen, unlike
        // the type 16 placed from record 3 in a2. It is an array because the lambda can't assign a
        // local variable.
        boolean[] copy = {false};
        assertTrue("a wave of one type 7", Phone.waitFor(() -> {
            for (Object a : Phone.actors(7)) {
                copy[0] |= intOf(a, "slotIndex") < 0;
            }
            return copy[0];
        }, 8000));
        assertTrue(Phone.actors(4).isEmpty());
        assertTrue(Phone.getInt("Actor.spawnedWaves") >= 1);
        assertEquals(440, Phone.getInt("GameCanvas.cameraRightLimit"));
        // Both enemies count as kills.
        assertEquals(2, Phone.getInt("Actor.killCount"));

        // The player walks left while the block clears; the limit rising to 2816 marks it open.
        Thread left = new Thread(() -> Phone.hold(Phone.LEFT, 2500));
        left.start();
        assertTrue("cleared",
                Phone.waitFor(() -> Phone.getInt("GameCanvas.cameraRightLimit") == 2816, 5000));
        // Bit 0x20 of the wave block's record flags is set once it opens.
        assertTrue((((int[]) Phone.get("GameCanvas.actorFlags"))[slot] & 0x20) != 0);
        assertEquals(0, Phone.getInt("Actor.killCount"));
        // Waits out the held left key before checking that the block is gone.
        join(left);
        assertEquals(null, block(1));
    }

    /** After level 6 the results lead to the ending text, then the main menu. */
    @Test
    public void a6AfterTheSixthLevelTheEndingLeadsToTheMainMenu() {
        // Stage 14 is the first stage of level 6 (levelIndex 5); exitStage then moves to 15, its
        // last.
        reach(14);
        assertEquals(5, Phone.getInt("GameCanvas.levelIndex"));
        exitStage();
        assertEquals(15, Phone.getInt("GameCanvas.imageStage"));
        Phone.set("Actor.killCount", Integer.valueOf(2));
        teleport(mapWidth() - 32);
        assertTrue("results", Phone.waitFor(() -> Phone.state() == 31, 10000));
        // gameOverFlag is set at these results and cleared once the ending shows.
        assertTrue(Phone.is("GameCanvas.gameOverFlag"));
        Phone.press(Phone.FIRE);
        assertTrue("ending", Phone.waitFor(() -> Phone.state() == 44, 5000));
        String[] strings = (String[]) Phone.get("GameCanvas.strings");
        assertNotNull(strings[90]);
        assertFalse(strings[90].isEmpty());
        assertFalse(Phone.is("GameCanvas.gameOverFlag"));
        assertTrue(Phone.waitForMusic(0));
        // The ending stays in state 44 without input; only fire leaves it.
        Phone.sleep(500);
        assertEquals(44, Phone.state());
        Phone.press(Phone.FIRE);
        assertTrue("main menu", Phone.waitFor(() -> Phone.state() == 7, 5000));
        assertTrue(Phone.waitForMusic(0));
    }

    // ------------------------------------------------------------------ helpers

    /** Plays on to the given global stage, from the main menu when not already in its level. */
    private static void reach(int stage) {
        // Walks STAGES to find the level that holds the stage and that level's first stage. For
        // stage 4, 0 + 3 <= 4 gives first 3 and level 1, then 3 + 3 > 4 stops the loop. Stage 16
        // or higher runs past the array and throws ArrayIndexOutOfBoundsException.
        int level = 0;
        int first = 0;
        while (first + STAGES[level] <= stage) {
            first += STAGES[level++];
        }
        // The test stays put only when it is in play in that level at or before the wanted stage,
        // with no camera limit, sequence or ride left over from the test before; otherwise the
        // level is entered fresh.
        boolean there = Phone.state() == 10 && Phone.getInt("GameCanvas.levelIndex") == level
                && Phone.getInt("GameCanvas.imageStage") <= stage
                && Phone.getInt("GameCanvas.cameraRightLimit") == 0
                && !Phone.is("GameCanvas.inScript") && !Phone.is("Actor.mounted");
        if (!there) {
            playLevel(level);
        }
        // Stages only advance, one exit at a time, until imageStage reaches the target.
        while (Phone.getInt("GameCanvas.imageStage") < stage) {
            exitStage();
        }
        assertEquals(stage, Phone.getInt("GameCanvas.imageStage"));
        assertEquals(10, Phone.state());
    }

    /** Back to the main menu from wherever a test before left the game, then the level select. */
    private static void playLevel(int level) {
        // Presses whatever leaves the current screen, at least 200 ms apart, until the main menu
        // shows or LOAD runs out.
        long end = System.currentTimeMillis() + LOAD;
        while (Phone.state() != 7 && System.currentTimeMillis() < end) {
            switch (Phone.state()) {
                case 10:
                    // In play, fire closes a shown message; the left soft key is pressed only
                    // outside a sequence, and the next round handles the screen it opens.
                    if (Phone.is("GameCanvas.messageActive")) {
                        Phone.press(Phone.FIRE);
                    } else if (!Phone.is("GameCanvas.inScript")) {
                        Phone.press(Phone.LEFT_SOFT);
                    }
                    break;
                case 11:
                    // Four presses of down and then fire pick the fifth row of state 11, which the
                    // loop relies on to head toward the main menu.
                    for (int i = 0; i < 4; i++) {
                        Phone.press(Phone.DOWN);
                    }
                    Phone.press(Phone.FIRE);
                    break;
                case 31:
                case 44:
                    Phone.press(Phone.FIRE);
                    break;
                case 41:
                    // At state 41 the right soft key is pressed, not fire; a2 shows that fire
                    // there retries the level.
                    Phone.press(Phone.RIGHT_SOFT);
                    break;
                default:
                    Phone.sleep(200);
                    break;
            }
            Phone.sleep(200);
        }
        assertEquals("main menu", 7, Phone.state());
        // All six levels are unlocked so that any level's row can be picked.
        Phone.set("GameCanvas.unlockedLevels", Integer.valueOf(6));
        Phone.openLevelSelect();
        // The rows are taken to start at level 1, with one press of down per level.
        for (int i = 0; i < level; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue("level " + (level + 1) + " loaded", Phone.waitFor(() -> Phone.state() == 10, LOAD));
        assertEquals(level, Phone.getInt("GameCanvas.levelIndex"));
    }

    /** Meets any stage's kill target and puts the player on the exit, then waits for the next stage. */
    private static void exitStage() {
        // next is read before the move, so the wait knows which stage number ends it.
        int next = Phone.getInt("GameCanvas.imageStage") + 1;
        Phone.set("Actor.killCount", Integer.valueOf(2));
        teleport(mapWidth() - 32);
        assertTrue("stage " + next, Phone.waitFor(
                () -> Phone.state() == 10 && Phone.getInt("GameCanvas.imageStage") == next, 20000));
    }

    /** Moves the idle player to a pixel column; the game does the rest. */
    private static void teleport(int px) {
        // Up to three tries, 100 ms apart, each accepted once x reads back within 8 pixels. After
        // three misses it returns without failing, and the caller's next wait catches the problem.
        for (int i = 0; i < 3; i++) {
            Phone.setIntOf(Phone.player(), "x", px << 8);
            Phone.sleep(100);
            if (Math.abs((intOf(Phone.player(), "x") >> 8) - px) <= 8) {
                return;
            }
        }
    }

    private static int mapWidth() {
        // Entry 0 of pixelWidths is taken as the current stage's width in pixels.
        return ((int[]) Phone.get("GameCanvas.pixelWidths"))[0];
    }

    /** The spawned block (type 17) with the given action, or null. */
    private static Object block(int action) {
        // Returns the first match only; in the tests above, action 6 is the exit block and action
        // 1 the wave block.
        for (Object a : Phone.actors(17)) {
            if (intOf(a, "animId") == action) {
                return a;
            }
        }
        return null;
    }

    private static int playerState() {
        Object player = Phone.player();
        // Integer.MIN_VALUE stands for no player, the same value Trace starts from, so a missing
        // player is never recorded as a change.
        return player == null ? Integer.MIN_VALUE : intOf(player, "state");
    }

    private static int intOf(Object object, String name) {
        return Phone.intOf(object, name);
    }

    private static boolean bool(Object object, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so an inherited field fails
            // with IllegalStateException.
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** expected appears in seen in this order, other values between them allowed. */
    private static void assertInOrder(List<Integer> seen, int... expected) {
        // A greedy subsequence match: expected {24, 14} within seen [22, 24, 25, 14] advances at
        // 24 and at 14, so at ends at 2 and the assertion passes.
        int at = 0;
        for (int value : seen) {
            if (at < expected.length && value == expected[at]) {
                at++;
            }
        }
        assertEquals("in order " + Arrays.toString(expected) + " within " + seen, expected.length, at);
    }

    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns, possibly before the thread has ended.
            Thread.currentThread().interrupt();
        }
    }

    /** Records each change of a value, polled every millisecond on its own thread. */
    private static final class Trace extends Thread {
        /**
         * Any int source; the test's static methods fit it as method references.
         */
        interface Source {
            int value();
        }

        private final Source source;
        /**
         * Guarded by its own monitor, since the polling thread and the test thread both use it.
         */
        private final List<Integer> values = new ArrayList<Integer>();
        /**
         * volatile so the polling thread sees the write made in finish.
         */
        private volatile boolean done;

        Trace(Source source) {
            this.source = source;
            // Daemon so that a trace which is never finished does not keep the JVM running.
            setDaemon(true);
            start();
            // Waits up to 1 s for the first value, so the starting value is in the list before the
            // caller changes anything.
            Phone.waitFor(() -> {
                synchronized (values) {
                    return !values.isEmpty();
                }
            }, 1000);
        }

        @Override
        public void run() {
            // Starts below any real state, so the first reading is recorded unless the source
            // itself returns Integer.MIN_VALUE.
            int last = Integer.MIN_VALUE;
            // One more poll after finish is asked, so the value the caller waited for is kept.
            for (boolean more = true; more; ) {
                more = !done;
                try {
                    int value = source.value();
                    if (value != last) {
                        synchronized (values) {
                            values.add(value);
                        }
                        last = value;
                    }
                } catch (RuntimeException e) {
                    // The game thread swaps its objects during a load; the next poll reads again.
                }
                Phone.sleep(1);
            }
        }

        List<Integer> finish() {
            // Stops the loop after one more poll, waits for the thread, then hands back a copy of
            // the values.
            done = true;
            StageFlowTest.join(this);
            synchronized (values) {
                return new ArrayList<Integer>(values);
            }
        }
    }
}
