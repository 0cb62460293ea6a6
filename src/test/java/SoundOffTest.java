/*
 * Starts the game, answers the sound prompt with the right soft key, and checks that sound stays
 * off and no music plays before the title opens the main menu (state 7).
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound prompt answered with sound off. */
public class SoundOffTest {
    @Test
    public void rightSoftTurnsSoundOffAndLeadsToTheMenu() {
        Phone.start();
        assertTrue(Phone.waitForState(35));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForState(26));
        assertFalse(Phone.is("GameCanvas.soundOn"));
        assertFalse(Phone.musicPlaying());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(7));
    }
}
