import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, headless, with the MIDlet on the system class loader so the
 * tests can read the game's state, and works its keypad as a person would.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Check {
        boolean holds();
    }

    private Phone() {
    }

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "DevilHunter"});
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(DevilHunter.instance).getDisplayAccess();
    }

    /** Presses and releases a key; the game's key queue shows the press for one frame. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sleep(300);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) {
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
        sleep(200);
    }

    static boolean waitFor(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    static boolean waitForState(final int state) {
        return waitFor(() -> GameCanvas.state == state, 10000);
    }

    /** Starts the MIDlet and answers the sound prompt, which leads to the title screen. */
    static void startToTitle(boolean sound) {
        start();
        waitForState(35);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitForState(26);
    }

    static void startToMenu(boolean sound) {
        startToTitle(sound);
        press(FIRE);
        waitForState(7);
    }

    static boolean musicPlaying() {
        return GameCanvas.midiPlayer != null && GameCanvas.midiPlayer.getState() == Player.STARTED;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
