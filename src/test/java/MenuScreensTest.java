/*
 * Opens each main menu screen in one emulator session and checks what its keys do: sound settings,
 * help, high scores and the exit prompt. The tests can run in any order, so each one must end back
 * at the main menu, state 7, which atMainMenu checks before every test. openItem moves down from
 * the top entry and confirms, then waits for the screen's state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screens the main menu opens: sound settings, help, high scores and the exit prompt. */
public class MenuScreensTest {
    @BeforeClass
    public static void startPhone() {
        Phone.startToMenu(true);
    }

    /**
     * A test that fails before returning to the menu makes every later test fail here as well.
     */
    @Before
    public void atMainMenu() {
        assertEquals(7, Phone.state());
    }

    private static void openItem(int item, int screen) {
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(screen));
    }

    @Test
    public void soundSettingsToggleSoundAndMenuMusic() {
        // Item 2 opens sound settings. LEFT_SOFT turns sound off and stops the menu music, FIRE
        // turns it back on and restarts music 0, and RIGHT_SOFT returns to the menu.
        openItem(2, 18);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(Phone.is("GameCanvas.soundOn"));
        assertFalse(Phone.musicPlaying());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.is("GameCanvas.soundOn"));
        assertTrue(Phone.waitForMusic(0));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(7));
    }

    @Test
    public void helpOpensControlPagesThatWrapAndTheSecondPage() {
        // Item 3 opens help, state 27. FIRE on its first entry opens the control pages, state 29.
        // LEFT_SOFT steps the page modulo 3, so from page 2 one press gives 0, and three presses
        // come back to the start.
        openItem(3, 27);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(29));
        int first = Phone.getInt("GameCanvas.helpPage");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals((first + 1) % 3, Phone.getInt("GameCanvas.helpPage"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(first, Phone.getInt("GameCanvas.helpPage"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(27));
        // The second help entry opens screen 30, and RIGHT_SOFT backs out one screen at a time to
        // the menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(30));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(27));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(7));
    }

    @Test
    public void highScoresRankTheSixScoresHighestFirst() {
        // The array is the game's own, so the values written here are what the high score screen,
        // state 28, reorders. The 200 ms sleep gives the game thread time to sort before the
        // assertion reads the same array.
        int[] scores = (int[]) Phone.get("GameCanvas.scores");
        int[] given = {40, 900, 0, 120, 75, 300};
        System.arraycopy(given, 0, scores, 0, 6);
        openItem(4, 28);
        Phone.sleep(200);
        assertArrayEquals(new int[] {900, 300, 120, 75, 40, 0}, scores);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(7));
    }

    @Test
    public void exitPromptGoesBackToTheMenuWithMusic() {
        // Item 6 opens the exit prompt, state 42. RIGHT_SOFT there returns to the menu with its
        // music playing.
        openItem(6, 42);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(7));
        assertTrue(Phone.waitForMusic(0));
    }
}
