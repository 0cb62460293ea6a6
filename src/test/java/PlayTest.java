/*
 * Plays the first level's opening stage as one ordered session, a1 to a6, where each test starts
 * with the player where the last one left it. The tests move the player by writing its fixed-point
 * x and y fields, which hold pixels shifted left by 8. They read actor states and health through
 * Phone, then press or hold keys and poll for the expected state. nextStage advances stages by
 * meeting the kill target. strikeAsIt times a strike against an enemy state, and fight strikes a
 * fighter until it dies. keyDown and keyUp split a press so a key can stay down across assertions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Stage 0 of level 1, played in order: the message block near the start, then moving, jumping,
 * striking and the back wall, then the two type 4 fighters with their drops. Then a type 3, a
 * type 5 and a type 7 in later stages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * The key code sent by keyDown and keyUp to make the player jump.
     */
    private static final int JUMP = 49;

    @BeforeClass
    public static void startPhone() {
        Phone.startLevel(0);
        // A key already down when the level starts is not a press: wait for the idle player.
        assertTrue(Phone.waitFor(() -> Phone.player() != null && Phone.intOf(Phone.player(), "state") == 14, 5000));
    }

    @Test
    public void a1MessageBlockStopsActorsUntilConfirmed() {
        // Among the type 17 actors, the one with animId 3 is taken as the message block. If
        // several match, the last one found wins.
        List<Object> blocks = Phone.actors(17);
        Object message = null;
        for (Object block : blocks) {
            if (Phone.intOf(block, "animId") == 3) {
                message = block;
            }
        }
        assertTrue("message block spawned", message != null);
        short[] params = params(message);
        // RIGHT is held inside try and finally, so it is released even when an assertion fails.
        // Otherwise later tests would start with the key down.
        keyDown(Phone.RIGHT);
        try {
            assertTrue("walking into the block opens the box",
                    Phone.waitFor(() -> Phone.is("GameCanvas.messageActive"), 8000));
            assertEquals(73, Phone.getInt("GameCanvas.messageTextId"));
            assertEquals(params[4], Phone.getInt("GameCanvas.messagePageCount"));
            int x = px(Phone.player());
            int frame = Phone.getInt("GameCanvas.frameNumber");
            Phone.sleep(600);
            // The frame count must rise by at least 4 in 600 ms, which shows the game runs on
            // while the box holds the player in place.
            assertTrue("frames go on", Phone.getInt("GameCanvas.frameNumber") >= frame + 4);
            assertEquals("the player stands still with RIGHT held", x, px(Phone.player()));
        } finally {
            keyUp(Phone.RIGHT);
        }
        // The box stays open through params[4] FIRE presses, one for each page. LEFT_SOFT then
        // closes it without pausing.
        for (int page = 0; page < params[4]; page++) {
            Phone.press(Phone.FIRE);
            assertTrue("page " + page, Phone.is("GameCanvas.messageActive"));
        }
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(Phone.is("GameCanvas.messageActive"));
        assertEquals("closing does not pause", 10, Phone.state());
        int x = px(Phone.player());
        Phone.hold(Phone.RIGHT, 500);
        assertTrue("moves again", px(Phone.player()) > x);
        assertFalse("the block is gone", Phone.is("GameCanvas.messageActive"));
    }

    @Test
    public void a2PlayerWalksJumpsStrikesAndStopsAtTheWall() {
        assertEquals(100, Phone.getInt("Actor.maxHealth"));
        assertEquals(100, Phone.getInt("Actor.healthAmount"));
        // At full health, 100 of 100, the bar is 20 pixels wide.
        assertEquals("health bar width", 20, Phone.getInt("GameCanvas.healthBarWidth"));
        assertEquals(0, Phone.getInt("Actor.score"));

        Object player = Phone.player();
        int x = px(player);
        int camera = Phone.getInt("GameCanvas.cameraX");
        Phone.hold(Phone.RIGHT, 800);
        assertTrue("walks right", px(player) >= x + 10);
        assertTrue(px(player) > 88);
        assertTrue("camera follows",
                Phone.waitFor(() -> Phone.getInt("GameCanvas.cameraX") > camera, 2000));

        // Jumping starts from idle. The take-off y is the ground line, and y grows downward, so
        // top, the smallest y seen, is the highest point reached.
        assertTrue(Phone.waitFor(() -> Phone.intOf(player, "state") == 14, 2000));
        int ground = Phone.intOf(player, "y");
        keyDown(JUMP);
        keyUp(JUMP);
        int top = ground;
        long end = System.currentTimeMillis() + 4000;
        boolean landed = false;
        while (System.currentTimeMillis() < end) {
            top = Math.min(top, Phone.intOf(player, "y"));
            // Landing counts only once the player has risen above the ground line and is idle
            // again, so the idle state before take-off is not taken for a landing.
            if (top < ground && Phone.intOf(player, "state") == 14) {
                landed = true;
                break;
            }
            Phone.sleep(10);
        }
        // Shifting right by 8 drops the fraction. The jump must rise at least 10 whole pixels
        // above the ground line.
        assertTrue("rises above the take-off line: " + (top >> 8), (top >> 8) <= (ground >> 8) - 10);
        assertTrue(landed);
        assertEquals("lands back on it", ground, Phone.intOf(player, "y"));

        // A fall with no x speed, as when pushApart stops a jumping player, lands too, whatever
        // direction an enemy last chose for itself.
        keyDown(JUMP);
        keyUp(JUMP);
        // State 4 is waited for as the airborne state. The x speed is then cleared while the
        // player is in the air, and the shared spawnDirection is set to 2.
        assertTrue(Phone.waitFor(() -> Phone.intOf(player, "state") == 4, 2000));
        Phone.setIntOf(player, "velX", 0);
        Phone.set("Actor.spawnDirection", Integer.valueOf(2));
        assertTrue("lands from a straight fall", Phone.waitFor(() -> Phone.intOf(player, "state") == 14, 3000));
        assertEquals(ground, Phone.intOf(player, "y"));

        // The strike shows as state 0 and must end back in idle before the next step.
        keyDown(Phone.FIRE);
        keyUp(Phone.FIRE);
        assertTrue("strikes", Phone.waitFor(() -> Phone.intOf(player, "state") == 0, 2000));
        assertTrue(Phone.waitFor(() -> Phone.intOf(player, "state") == 14, 3000));

        keyDown(Phone.UP);
        try {
            assertTrue("walks in depth", Phone.waitFor(() -> px(player, "y") < 150, 3000));
            int[] last = {px(player, "y")};
            // The lambda itself sleeps 300 ms, so stillness means the same y over two readings and
            // again 300 ms later. The back wall is then checked by state 8 and y between 129 and
            // 131 pixels.
            assertTrue("stops at the back wall", Phone.waitFor(() -> {
                int y = px(player, "y");
                boolean still = y == last[0];
                last[0] = y;
                Phone.sleep(300);
                return still && px(player, "y") == y;
            }, 5000));
            assertEquals(8, Phone.intOf(player, "state"));
            assertTrue("y " + px(player, "y"), px(player, "y") >= 129 && px(player, "y") <= 131);
        } finally {
            keyUp(Phone.UP);
        }
        Phone.sleep(200);
    }

    @Test
    public void a3FightersHurtTakeHitsDieAndPayWithDrops() {
        Object player = Phone.player();
        // Placing the player at 300 px on row 176 brings the first fighter into play. Exactly one
        // type 4 must be active.
        Phone.setIntOf(player, "y", 176 << 8);
        Phone.setIntOf(player, "x", 300 << 8);
        assertTrue(Phone.waitFor(() -> Phone.actors(4).size() == 1, 5000));
        Object first = Phone.actors(4).get(0);
        assertEquals(20, Phone.intOf(first, "blinkerHealth"));
        assertEquals(100, Phone.intOf(first, "blinkerScore"));
        // dropType is one static field of Actor, which every fighter shares.
        assertEquals("its drop heals", 1, Phone.getInt("Actor.dropType"));

        int health = Phone.getInt("Actor.healthAmount");
        // The reaction state and the first and last frames it was seen in. Its damage comes at
        // its end; a strike that still overlaps on its second tick must not restart it.
        int[] reaction = {-1, -1, -1};
        assertTrue("the fighter hurts the player", Phone.waitFor(() -> {
            int frame = Phone.getInt("GameCanvas.frameNumber");
            int state = Phone.intOf(player, "state");
            if (frame == Phone.getInt("GameCanvas.frameNumber") && (state == 9 || state == 10 || state == 19)) {
                if (reaction[0] < 0) {
                    reaction[0] = state;
                    reaction[1] = frame;
                }
                reaction[2] = frame;
            }
            return Phone.getInt("Actor.healthAmount") < health;
        }, 10000));
        // The odd entries of the reaction's actionFrames row are summed as draw counts. For a row
        // like {a, 2, b, 3}, draws is 5, so the reaction must span exactly 5 frames, for example
        // frames 100 to 104.
        byte[] frames = ((byte[][]) member(member(player, "anim"), "actionFrames"))[reaction[0]];
        int draws = 0;
        for (int i = 1; i < frames.length; i += 2) {
            draws += frames[i];
        }
        assertEquals("the reaction " + reaction[0] + " plays once", draws, reaction[2] - reaction[1] + 1);

        // The expected score after the kill is the current score plus the pending dropScoreBonus
        // plus the fighter's 100.
        int score = Phone.getInt("Actor.score") + Phone.getInt("Actor.dropScoreBonus");
        int kills = Phone.getInt("Actor.killCount");
        // 340 px caps how far right fight may place the player.
        fight(first, 340);
        assertEquals(kills + 1, Phone.getInt("Actor.killCount"));
        assertEquals("pays its score", score + 100, Phone.getInt("Actor.score"));
        assertTrue(Phone.actors(4).isEmpty());
        assertEquals("leaves a drop", 1, Phone.actors(8).size());
        Object drop = Phone.actors(8).get(0);
        // Walking toward the drop for 300 ms must pick it up. Taking the heal sets dropHealthBonus
        // to 200.
        Phone.hold(px(drop) > px(player) ? Phone.RIGHT : Phone.LEFT, 300);
        assertTrue("the player takes the drop", Phone.waitFor(() -> Phone.actors(8).isEmpty(), 5000));
        assertEquals("heal kind", 1, Phone.getInt("Actor.dropType"));
        assertEquals(200, Phone.getInt("Actor.dropHealthBonus"));

        Phone.setIntOf(player, "x", 420 << 8);
        assertTrue(Phone.waitFor(() -> Phone.actors(4).size() == 1, 5000));
        Object second = Phone.actors(4).get(0);
        assertEquals("the newest fighter sets every drop's kind", 0, Phone.getInt("Actor.dropType"));
        // The heal taken above is paid when the next fighter with a drop dies. Health is lowered
        // well below what the heal brings back, so a late hit cannot hide it.
        Phone.set("Actor.healthAmount", Integer.valueOf(50));
        score = Phone.getInt("Actor.score") + Phone.getInt("Actor.dropScoreBonus");
        fight(second, 2000);
        assertEquals(kills + 2, Phone.getInt("Actor.killCount"));
        assertEquals(score + 100, Phone.getInt("Actor.score"));
        assertTrue("the heal is paid: " + Phone.getInt("Actor.healthAmount"),
                Phone.getInt("Actor.healthAmount") >= Phone.getInt("Actor.maxHealth") - 12);
        assertEquals("leaves a drop", 1, Phone.actors(8).size());
    }

    @Test
    public void a4ChaserStruckWhileTurningToItsHalfHealthSideFinishesTheTurn() {
        // Two nextStage calls bring the player to the stage with the type 3. Placing the player at
        // 250 px brings it into play.
        nextStage();
        nextStage();
        Phone.setIntOf(Phone.player(), "x", 250 << 8);
        assertTrue(Phone.waitFor(() -> !Phone.actors(3).isEmpty(), 5000));
        Object chaser = Phone.actors(3).get(0);
        // Its health falls to half just as the player's strike begins: the strike lands in the
        // turn (state 12), which it does not cut short.
        assertTrue("struck as it turns", strikeAsIt(chaser, 8,
                () -> Phone.setIntOf(chaser, "chaserHealth", Phone.intOf(chaser, "chaserFullHealth") / 2)));
        assertTrue(Phone.waitFor(() -> Phone.intOf(chaser, "state") == 12, 1000));
        assertTrue(Phone.waitFor(() -> Phone.intOf(chaser, "state") != 12, 2000));
        assertEquals("the turn ends in its half health idle", 9, Phone.intOf(chaser, "state"));
    }

    @Test
    public void a5WalkerStruckInItsWindUpStillStrikes() {
        // One more stage on, a type 5 appears once the player stands at 300 px.
        nextStage();
        Phone.setIntOf(Phone.player(), "x", 300 << 8);
        assertTrue(Phone.waitFor(() -> !Phone.actors(5).isEmpty(), 5000));
        Object walker = Phone.actors(5).get(0);
        // Its shell may have been a type 4's, whose stuck flag reset leaves set; stuck keeps a
        // type 5 from its wind-up.
        setMember(walker, "stuck", Boolean.FALSE);
        // Nothing extra runs at the strike. The walker struck in state 6 must leave it for state 3
        // or 5.
        assertTrue("struck in its wind-up", strikeAsIt(walker, 6, () -> { }));
        assertTrue(Phone.waitFor(() -> Phone.intOf(walker, "state") != 6, 2000));
        int state = Phone.intOf(walker, "state");
        assertTrue("strikes after the wind-up: " + state, state == 3 || state == 5);
    }

    @Test
    public void a6TurretWakesBesideThePlayerAndItsSwingIsABoostHit() {
        // Level 3, stage 2: a type 7 waiting at 560 (action 10).
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForState(11));
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(7));
        Phone.set("GameCanvas.unlockedLevels", Integer.valueOf(6));
        Phone.openLevelSelect();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.state() == 10, 30000));
        nextStage();
        Object player = Phone.player();
        Phone.setIntOf(player, "x", 480 << 8);
        assertTrue(Phone.waitFor(() -> !Phone.actors(7).isEmpty(), 5000));
        // The type 4 that the camera passed on its way stays out of it.
        Phone.sleep(1000);
        for (Object fighter : Phone.actors(4)) {
            // Each type 4's blinkerHealth is set to -1 before the turret is tested.
            Phone.setIntOf(fighter, "blinkerHealth", -1);
        }
        Object turret = Phone.actors(7).get(0);
        // The player is set on the turret's row. 80 px away, the turret must stay in state 10 for
        // a full second.
        Phone.setIntOf(player, "y", Phone.intOf(turret, "y"));
        Phone.sleep(1000);
        assertEquals("80 px away it waits", 10, Phone.intOf(turret, "state"));

        // Moving the player to 8 px left of the turret must wake it within 2 s.
        Phone.setIntOf(player, "x", Phone.intOf(turret, "x") - (8 << 8));
        assertTrue("wakes", Phone.waitFor(() -> Phone.intOf(turret, "state") != 10, 2000));
        int health = Phone.getInt("Actor.healthAmount");
        List<Integer> reactions = new ArrayList<Integer>();
        // Each change in the player's state is recorded until health drops. The turret's hit must
        // show reaction 9 and never 10.
        assertTrue("its swing hurts the player", Phone.waitFor(() -> {
            int state = Phone.intOf(player, "state");
            if (reactions.isEmpty() || reactions.get(reactions.size() - 1) != state) {
                reactions.add(state);
            }
            return Phone.getInt("Actor.healthAmount") < health;
        }, 10000));
        assertTrue("boost reaction: " + reactions, reactions.contains(9) && !reactions.contains(10));
    }

    /**
     * Puts the idle player in front of the enemy, facing it, until the enemy is in the given
     * state; then starts a strike and, while the enemy is still in that state, runs then. The
     * strike lands two ticks later.
     */
    private static boolean strikeAsIt(Object enemy, int state, Runnable then) {
        // Each pass places the player on the enemy's row, 24 px to its left. If the player faces
        // left, pressing RIGHT turns it, which takes 300 ms, and the pass starts over. A strike is
        // started only while the enemy is within its first 2 ticks of the wanted state and the
        // player is idle. Success needs the player in strike state 0 within 500 ms with the enemy
        // still in that state. Otherwise, false is returned after 20 s.
        Object player = Phone.player();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Phone.setIntOf(player, "y", Phone.intOf(enemy, "y"));
            Phone.setIntOf(player, "x", Phone.intOf(enemy, "x") - (24 << 8));
            if (facingLeft(player)) {
                Phone.press(Phone.RIGHT);
                continue;
            }
            if (Phone.intOf(enemy, "state") == state && Phone.intOf(enemy, "stateTicks") <= 2
                    && Phone.intOf(player, "state") == 14) {
                keyDown(Phone.FIRE);
                keyUp(Phone.FIRE);
                if (Phone.waitFor(() -> Phone.intOf(player, "state") == 0, 500) && Phone.intOf(enemy, "state") == state) {
                    then.run();
                    return true;
                }
            }
            Phone.sleep(10);
        }
        return false;
    }

    /** Meets the stage's kill target and puts the player on its exit; confirms a level's results. */
    private static void nextStage() {
        // Setting killCount to 2 meets the stage's kill target. The player is then put 32 px short
        // of pixelWidths[0]. Each poll confirms the results screen, state 31, with FIRE until play
        // resumes on the next image stage.
        int next = Phone.getInt("GameCanvas.imageStage") + 1;
        Phone.set("Actor.killCount", Integer.valueOf(2));
        Phone.setIntOf(Phone.player(), "x", (((int[]) Phone.get("GameCanvas.pixelWidths"))[0] - 32) << 8);
        assertTrue("stage " + next, Phone.waitFor(() -> {
            if (Phone.state() == 31) {
                Phone.press(Phone.FIRE);
            }
            return Phone.state() == 10 && Phone.getInt("GameCanvas.imageStage") == next;
        }, 30000));
        // The next test starts only once the new stage's player exists and is idle.
        assertTrue(Phone.waitFor(() -> Phone.player() != null && Phone.intOf(Phone.player(), "state") == 14, 5000));
    }

    /** Strikes the fighter until it dies; the player is put in front of it when out of reach. */
    private static void fight(Object enemy, int maxPlayerX) {
        Object player = Phone.player();
        // Each pass strikes once, then waits 420 ms. The loop ends when killCount changes or after
        // 25 s. lowest keeps the smallest health seen, which shows that strikes landed even if the
        // kill came some other way.
        long end = System.currentTimeMillis() + 25000;
        int kills = Phone.getInt("Actor.killCount");
        int health = Phone.intOf(enemy, "blinkerHealth");
        int lowest = health;
        while (Phone.getInt("Actor.killCount") == kills && System.currentTimeMillis() < end) {
            int gap = px(enemy) - px(player);
            // When the gap to the enemy falls outside 10 to 36 px and the rows are within 8 px,
            // the player is put 24 px left of the enemy, but never past maxPlayerX. On rows
            // further apart the player is left where it is.
            if ((gap < 10 || gap > 36) && Math.abs(px(enemy, "y") - px(player, "y")) <= 8) {
                Phone.setIntOf(player, "x", Math.min(px(enemy) - 24, maxPlayerX) << 8);
            }
            if (facingLeft(player)) {
                Phone.press(Phone.RIGHT);
            }
            keyDown(Phone.FIRE);
            keyUp(Phone.FIRE);
            Phone.sleep(420);
            lowest = Math.min(lowest, Phone.intOf(enemy, "blinkerHealth"));
        }
        assertTrue("the player's strikes hit it: " + lowest, lowest < health);
        assertEquals("dies", kills + 1, Phone.getInt("Actor.killCount"));
        Phone.sleep(200);
    }

    private static int px(Object actor) {
        return px(actor, "x");
    }

    private static int px(Object actor, String field) {
        // Drops the 8 fraction bits. The arithmetic shift rounds toward minus infinity, so a raw
        // -1 gives -1.
        return Phone.intOf(actor, field) >> 8;
    }

    private static short[] params(Object actor) {
        return (short[]) member(actor, "stateParams");
    }

    private static boolean facingLeft(Object actor) {
        return ((Boolean) member(actor, "facingLeft")).booleanValue();
    }

    /**
     * Reads a field declared on the actor's own class, whatever its type, boxed if primitive. Any
     * reflection failure becomes an IllegalStateException.
     */
    private static Object member(Object actor, String name) {
        try {
            Field field = actor.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(actor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setMember(Object actor, String name, Object value) {
        try {
            Field field = actor.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(actor, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike Phone.press, there is no sleep here, so callers can keep a key down across their own
     * waits and must release it themselves.
     */
    private static void keyDown(int keyCode) {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(keyCode);
    }

    private static void keyUp(int keyCode) {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(keyCode);
    }
}
