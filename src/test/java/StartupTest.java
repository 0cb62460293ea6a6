/*
 * Walks the game from launch through the sound prompt and the title to the main menu and the level
 * select. The tests share one game started once in startPhone, so each test begins on the screen
 * the one before left, which the name order keeps.
 */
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
        assertNotNull(Phone.get("GameCanvas.logoImage"));
        Object[] sheets = (Object[]) Phone.get("GameCanvas.levelSprites");
        assertEquals(18, sheets.length);
        for (int i = 0; i < sheets.length; i++) {
            assertNotNull("sheet " + i, sheets[i]);
        }
        Object[] titles = (Object[]) Phone.get("GameCanvas.titleImages");
        for (int i = 0; i < titles.length; i++) {
            assertNotNull("title " + (i + 1), titles[i]);
        }
        assertNotNull(Phone.get("GameCanvas.splashImage"));
        assertNotNull(((Object[]) Phone.get("GameCanvas.cursorImages"))[1]);
        String[] strings = (String[]) Phone.get("GameCanvas.strings");
        // Index 90 must exist too, because StageFlowTest reads strings[90] at the ending.
        assertTrue(strings.length >= 91);
        assertTrue(strings[24].length() > 0);
    }

    @Test
    public void a2SoundOnStartsMenuMusicAndTitleOpensMenu() {
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForState(26));
        assertTrue(Phone.is("GameCanvas.soundOn"));
        assertTrue(Phone.waitForMusic(0));
        Phone.press(Phone.DOWN);
        assertTrue(Phone.waitForState(7));
    }

    @Test
    public void a3MenuCursorWrapsAndEachItemOpensItsScreen() {
        // Seven presses of down from item 0 land on 0 again, so the menu wraps after seven items;
        // up from 0 then gives 6.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(0, Phone.getInt("GameCanvas.menuSelection"));
        Phone.press(Phone.UP);
        assertEquals(6, Phone.getInt("GameCanvas.menuSelection"));
        Phone.press(Phone.DOWN);
        // Each item's screen state, in menu order. Each round presses down item times from the
        // top, so the cursor must be back at item 0 whenever the menu is reopened.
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
        // The first right press alone must not open anything; only the full up, up, right, right
        // sequence leads to state 8.
        assertEquals(7, Phone.state());
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitForState(8));
    }
}
