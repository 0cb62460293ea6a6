/*
 * Plays one emulator session through the main menu, the story screen, level loading, the pause
 * menu, the level select and the death screen. The tests share that session and run in name order,
 * a1 to a5, and each starts on the screen where the one before it ended. State numbers are read
 * from the game's own field: 7 is the main menu, 9 loading, 10 play and 11 the pause menu.
 * pauseItem is the path into each pause menu entry. Music ids come from the game's current sound,
 * with menu music 0 and level music equal to the level index plus one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New adventure, level loading, the pause menu, the level select and the death screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startToMenu(true);
    }

    /**
     * Opens the pause menu from play, moves down item times from the top entry and confirms it,
     * then waits until the game reaches the expected screen state.
     */
    private static void pauseItem(int item, int screen) {
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForState(11));
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue("pause item " + item, Phone.waitForState(screen));
    }

    @Test
    public void a1NewAdventureShowsStoryAndLoadsTheFirstLevel() {
        // Item 1 of the main menu opens the story screen, state 43. RIGHT_SOFT there leaves it for
        // the menu, and FIRE there starts loading the first level.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(43));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(7));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(43));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(9));
        assertEquals(0, Phone.getInt("GameCanvas.levelIndex"));
    }

    @Test
    public void a2LoadingGrowsTheBarThenPlaysWithLevelMusic() {
        // The loop polls the load progress every 40 ms until loading ends. grew is set only when
        // progress rises above an earlier non-zero reading. For example, readings of 0 then 100 do
        // not count, but 30 then 60 do.
        int last = 0;
        boolean grew = false;
        while (Phone.state() == 9) {
            int progress = Phone.getInt("GameCanvas.loadProgress");
            grew |= progress > last && last > 0;
            last = Math.max(last, progress);
            Phone.sleep(40);
        }
        assertTrue(grew);
        assertEquals(10, Phone.state());
        assertTrue(Phone.waitForMusic(1));
        assertNotNull(Phone.get("Actor.player"));
    }

    @Test
    public void a3PauseMenuItemsDoWhatTheyName() {
        // Item 0 resumes play. Item 1 opens sound settings, state 18, where level music stops.
        pauseItem(0, 10);
        assertTrue(Phone.waitForMusic(1));
        pauseItem(1, 18);
        assertFalse(Phone.musicPlaying());
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(11));
        // From the pause menu, item 2 opens help, state 27. RIGHT_SOFT goes back to the pause
        // menu, and RIGHT_SOFT again returns to play with the level music.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(27));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(11));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(10));
        assertTrue(Phone.waitForMusic(1));
        // Item 3 reloads the level through loading. Item 5 opens the exit prompt, state 42, and
        // RIGHT_SOFT there goes to the main menu.
        pauseItem(3, 9);
        assertTrue(Phone.waitForState(10));
        pauseItem(5, 42);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(7));
        // FIRE in the level select plays the level that is selected first, level 0. Then pause
        // item 4 goes to the main menu with menu music.
        Phone.openLevelSelect();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(10));
        pauseItem(4, 7);
        assertTrue(Phone.waitForMusic(0));
    }

    @Test
    public void a4LevelSelectMovesOverUnlockedLevelsOnly() {
        // With two levels unlocked, the selection moves only between 0 and 1. A second DOWN wraps
        // to 0, and UP wraps back to 1.
        Phone.set("GameCanvas.unlockedLevels", Integer.valueOf(2));
        Phone.openLevelSelect();
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("GameCanvas.menuSelection"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt("GameCanvas.menuSelection"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.getInt("GameCanvas.menuSelection"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(7));
        Phone.openLevelSelect();
        // LEFT_SOFT starts the selected level. Level index 1 loads and plays with music 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForState(9));
        assertEquals(1, Phone.getInt("GameCanvas.levelIndex"));
        assertTrue(Phone.waitForState(10));
        assertTrue(Phone.waitForMusic(2));
    }

    @Test
    public void a5DeathOpensRetryThatReloadsTheLevelOrLeaves() {
        // Zero health in play opens the death screen, state 41, with music 7. FIRE reloads the
        // same level with health restored, and RIGHT_SOFT leaves for the main menu.
        Phone.set("Actor.healthAmount", Integer.valueOf(0));
        assertTrue(Phone.waitForState(41));
        assertTrue(Phone.waitForMusic(7));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(9));
        assertTrue(Phone.waitForState(10));
        assertEquals(1, Phone.getInt("GameCanvas.levelIndex"));
        assertTrue(Phone.getInt("Actor.healthAmount") > 0);
        Phone.set("Actor.healthAmount", Integer.valueOf(0));
        assertTrue(Phone.waitForState(41));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(7));
        assertTrue(Phone.waitForMusic(0));
    }
}
