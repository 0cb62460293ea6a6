/*
 * Checks that leaving through the main menu writes unlocked levels and scores to a file record
 * store under a fresh home folder, and that the next start reads them back. Both tests share that
 * folder and the store a1 writes, so a2 passes only when it runs after a1 in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Exiting saves progress to the record store, and the next run reads it back at the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    /** MicroEmulator keeps file record stores under the user's home: a new one for this test. */
    @BeforeClass
    public static void newHome() throws IOException {
        // Set once for the class, so a1 starts from an empty store and a2 reads the store a1
        // wrote.
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
    }

    @Test
    public void a1ExitSavesProgressAndEndsTheMidlet() {
        Phone.startToTitle(true, "--rms", "file");
        assertEquals(1, Phone.getInt("GameCanvas.unlockedLevels"));
        assertEquals(0, ((int[]) Phone.get("GameCanvas.scores"))[0]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(7));
        // These are values a fresh store never holds, so a2 can tell them apart from defaults.
        Phone.set("GameCanvas.unlockedLevels", Integer.valueOf(4));
        ((int[]) Phone.get("GameCanvas.scores"))[0] = 12345;
        // Six presses of down from the first item reach the seventh and last item, the one that
        // opens state 42 in StartupTest.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(42));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() == null, 10000));
    }

    @Test
    public void a2NextRunReadsProgressBack() {
        Phone.startToTitle(false, "--rms", "file");
        assertEquals(4, Phone.getInt("GameCanvas.unlockedLevels"));
        assertEquals(12345, ((int[]) Phone.get("GameCanvas.scores"))[0]);
    }
}
