import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up, the sound prompt answered with sound on, the title screen and the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void a1StartUpLoadsPacksAndAsksForSound() {
        assertTrue(Phone.waitForState(35));
        assertNotNull(GameCanvas.logoImage);
        assertEquals(18, GameCanvas.levelSprites.length);
        for (int i = 0; i < GameCanvas.levelSprites.length; i++) {
            assertNotNull("sheet " + i, GameCanvas.levelSprites[i]);
        }
        for (int i = 0; i < GameCanvas.titleImages.length; i++) {
            assertNotNull("title " + (i + 1), GameCanvas.titleImages[i]);
        }
        assertNotNull(GameCanvas.splashImage);
        assertNotNull(GameCanvas.cursorImages[1]);
        assertTrue(GameCanvas.strings.length >= 91);
        assertTrue(GameCanvas.strings[24].length() > 0);
    }

    @Test
    public void a2SoundOnStartsMenuMusicAndTitleOpensMenu() {
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForState(26));
        assertTrue(GameCanvas.soundOn);
        assertEquals(0, GameCanvas.currentSoundId);
        assertTrue(Phone.musicPlaying());
        Phone.press(Phone.DOWN);
        assertTrue(Phone.waitForState(7));
    }

    @Test
    public void a3MenuCursorWrapsAndEachItemOpensItsScreen() {
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(0, GameCanvas.menuSelection);
        Phone.press(Phone.UP);
        assertEquals(6, GameCanvas.menuSelection);
        Phone.press(Phone.DOWN);
        int[] screens = {8, 43, 18, 27, 28, 6, 42};
        for (int item = 0; item < screens.length; item++) {
            for (int i = 0; i < item; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            assertTrue("item " + item, Phone.waitForState(screens[item]));
            Phone.press(Phone.RIGHT_SOFT);
            assertTrue("back from item " + item, Phone.waitForState(7));
        }
    }

    @Test
    public void a4UpUpRightRightOpensLevelSelect() {
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        assertEquals(7, GameCanvas.state);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitForState(8));
    }
}
