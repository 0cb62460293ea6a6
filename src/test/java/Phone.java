/*
 * Drives the game through MicroEmulator with no window and reads and writes its static and
 * instance fields by reflection. start launches the MIDlet, and the startTo and startLevel helpers
 * press through the sound prompt, title and menu to a known screen. Key presses go straight to the
 * emulator's display access. Waits poll a condition every 20 ms until a deadline. Every read goes
 * through the running MIDlet's class loader, so a call made before start has brought up a MIDlet
 * fails.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, headless, and works its keypad as a person would. The MIDlet
 * lives in the emulator's own class loader, as on a phone, so its state is read by reflection.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * A condition for waitFor, polled repeatedly from the test thread while the game runs on its
     * own thread.
     */
    interface Check {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet; options go to MicroEmulator, which keeps record stores in memory by default. */
    static void start(String... options) {
        // The MIDlet class name goes last, after any emulator options. The wait gives the emulator
        // up to 10 s to create the MIDlet.
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "DevilHunter";
        Headless.main(args);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** A static field of the running game, named as "Class.field". */
    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(String name) {
        // Throws if the field is null or does not hold an Integer, so it suits int fields only.
        return ((Integer) get(name)).intValue();
    }

    static boolean is(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Resolves the class through the MIDlet's loader. The test's own loader would give a separate
     * class with its own statics. A name with no dot makes substring throw. setAccessible lets
     * private fields be read.
     */
    private static Field field(String name) {
        int dot = name.indexOf('.');
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        try {
            Class<?> type = Class.forName(name.substring(0, dot), true, midlet.getClass().getClassLoader());
            Field field = type.getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An int field of one of the game's objects, such as an actor. */
    static int intOf(Object object, String name) {
        try {
            return member(object, name).getInt(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setIntOf(Object object, String name, int value) {
        try {
            member(object, name).setInt(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks only at fields declared on the object's own class, not on its superclasses. A missing
     * field ends the test with an IllegalStateException.
     */
    private static Field member(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The active actors of a type, in the game's active list. */
    static List<Object> actors(int type) {
        // Follows the active list from its head through nextActorIndex until a negative index.
        // Each index picks a shell from the actors array, and only shells whose type matches are
        // kept.
        Object[] shells = (Object[]) get("GameCanvas.actors");
        short[] next = (short[]) get("GameCanvas.nextActorIndex");
        List<Object> found = new ArrayList<Object>();
        // The game thread relinks the list as it runs: the walk stops after the 30 shells.
        for (int i = getInt("GameCanvas.activeListHead"), n = 0; i >= 0 && n < 30; i = next[i], n++) {
            if (intOf(shells[i], "type") == type) {
                found.add(shells[i]);
            }
        }
        return found;
    }

    static Object player() {
        return get("Actor.player");
    }

    static int state() {
        return getInt("GameCanvas.state");
    }

    /** Presses and releases a key; the game's key queue shows the press for one frame. */
    static void press(int keyCode) {
        // Press and release arrive together. The 300 ms sleep lets the game's frames handle the
        // key before the next step.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sleep(300);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) {
        // The key stays down while the game runs, so held movement happens during the sleep. The
        // 200 ms after release lets the game settle.
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
        sleep(200);
    }

    static boolean waitFor(Check check, long millis) {
        // The condition is checked before the deadline, so one that already holds returns true at
        // once. A timeout returns false instead of failing the test.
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
        return waitFor(() -> state() == state, 10000);
    }

    /** Starts the MIDlet and answers the sound prompt, which leads to the title screen. */
    static void startToTitle(boolean sound, String... options) {
        // The results of these waits are ignored. If a screen never comes, a later assertion is
        // what fails.
        start(options);
        waitForState(35);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitForState(26);
    }

    static void startToMenu(boolean sound) {
        startToTitle(sound);
        press(FIRE);
        waitForState(7);
    }

    /** From a fresh start with sound on, opens the level select and plays the given level. */
    static void startLevel(int level) {
        startToMenu(true);
        set("GameCanvas.unlockedLevels", Integer.valueOf(6));
        openLevelSelect();
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForState(10);
    }

    /** The main menu's key sequence up, up, right, right. */
    static void openLevelSelect() {
        press(UP);
        press(UP);
        press(RIGHT);
        press(RIGHT);
        waitForState(8);
    }

    /** Another screen takes the display, as an incoming call would: the canvas is hidden. */
    static void background() {
        // The sleep gives the game time to react to its canvas being hidden before the caller
        // checks it.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("call"));
        sleep(500);
    }

    /** The game's canvas is shown again. */
    static void foreground() {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent((Displayable) get("DevilHunter.game"));
        sleep(500);
    }

    /** Music starts a moment after its state: the MIDI player takes a while to open. */
    static boolean waitForMusic(final int soundId) {
        // Both the sound id and a started player must hold. A player that is still starting, or
        // one left from the previous music, does not count.
        return waitFor(() -> getInt("GameCanvas.currentSoundId") == soundId && musicPlaying(), 5000);
    }

    static boolean musicPlaying() {
        // A null player means no music. Only the STARTED state counts as playing.
        Player player = (Player) get("GameCanvas.midiPlayer");
        return player != null && player.getState() == Player.STARTED;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again rather than lost, and the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
