/*
 * Checks that hiding the canvas while a level plays opens the pause menu (state 11), which stays
 * up with no music when the canvas returns. At the main menu, hiding stops the music and showing
 * the canvas again brings back menu music 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Going to the background pauses play and stops the music; the main menu resumes it. */
public class BackgroundTest {
    @Test
    public void hidingPausesPlayAndShowingTheMenuResumesMusic() {
        Phone.startLevel(0);
        assertTrue(Phone.waitForMusic(1));
        Phone.background();
        assertEquals(11, Phone.state());
        assertFalse(Phone.musicPlaying());
        Phone.foreground();
        assertEquals(11, Phone.state());
        assertFalse(Phone.musicPlaying());
        // Pause item 4 leads back to the main menu, state 7.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(7));
        assertTrue(Phone.waitForMusic(0));
        Phone.background();
        assertFalse(Phone.musicPlaying());
        Phone.foreground();
        assertTrue(Phone.waitForMusic(0));
    }
}
