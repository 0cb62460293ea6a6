import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * One instance serves both as the canvas and as the Runnable for the frame loop; nearly all data
 * lives in static fields, so helpers exchange results through shared fields rather than parameters
 * and return values.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    static {
        (new String[1])[0] = "racoon";
    }

    public GameCanvas() {
        byte[] tmp = {0, 5, 1, 5, 2, 5, 3, 5};
        String s;
        if ((s = DevilHunter.instance.getAppProperty("MIDlet-Vendor")) != null) {
            s.indexOf("ExampleVendor");
        }
    }

    /**
     * Must run before any paint that reaches a level: it allocates the 30 actor shells and the
     * back buffer and only then starts the frame thread, whose repaints drive paint.
     */
    final void startGame() {
        MemoryTracer.trace(" create shell list ");
        initActors();
        MemoryTracer.trace(" create map ");
        createBuffers();
        MemoryTracer.trace(" run game ... ");
        // Cleared before the thread starts so the first level load begins at its first step.
        loadProgress = 0;
        new Thread(this).start();
    }

    /**
     * Key bits down as of the current frame's snapshot; the bit values come from keyToFlag.
     */
    static int keysHeld;
    /**
     * Bits that went down this frame, meaning set in this snapshot but not in the previous one.
     */
    static int keysPressed;
    /**
     * Frames since the last new press; updateInput uses it for double-tap detection.
     */
    static int keyHoldFrames;
    /**
     * Holds the double-tapped bits, only for the frame in which the second tap lands.
     */
    static int keyRepeatMask;
    /**
     * The last new press, cleared after a double tap so that a third tap starts a fresh pair.
     */
    static int lastKeyPressed;
    /**
     * Live key bits, changed directly by key events between frames and read only through the queue
     * or when the queue is empty.
     */
    static int keyState;
    /**
     * Ring buffer of keyState snapshots, written by key events and read one per frame by
     * pollInput.
     */
    public static int[] keyQueue = new int[6];
    private static int keyQueueHead;
    public static int keyQueueTail;
    private static final int KEY_QUEUE_SIZE = 6;

    /**
     * The buffer counts as full when head sits just behind tail, so it holds at most five
     * snapshots; a snapshot arriving when full is dropped and false is returned.
     */
    private static boolean queueKey(int flags) {
        if ((keyQueueHead + 1) % KEY_QUEUE_SIZE == keyQueueTail) {
            return false;
        }
        keyQueue[keyQueueHead] = flags;
        keyQueueHead = (keyQueueHead + 1) % KEY_QUEUE_SIZE;
        return true;
    }

    /**
     * An empty queue falls back to the live keyState; otherwise one snapshot is taken per frame,
     * so a press and a release inside one frame still give one frame with the key down and one
     * with it up.
     */
    private static int pollInput() {
        if (keyQueueHead == keyQueueTail) {
            return keyState;
        }
        int flags = keyQueue[keyQueueTail];
        keyQueueTail = (keyQueueTail + 1) % KEY_QUEUE_SIZE;
        return flags;
    }

    /**
     * Clears bits as if those keys had been released and queues the result, so game code can
     * cancel a held key before the player lets go.
     */
    static void releaseKey(int flags) {
        keyState &= ~flags;
        queueKey(keyState);
    }

    /**
     * Each event queues the whole new mask, not just the changed key, so every snapshot is a
     * complete picture.
     */
    protected final void keyPressed(int i) {
        keyState |= keyToFlag(i);
        queueKey(keyState);
    }

    protected final void keyReleased(int i) {
        keyState &= ~keyToFlag(i);
        queueKey(keyState);
    }

    /**
     * Called once per paint; keysPressed, keysHeld and keyRepeatMask stay fixed for the rest of
     * that frame.
     */
    private static void updateInput() {
        int b = pollInput();
        // Example: bit 1 held last frame and a snapshot of 1|8 give keysPressed 8 and keysHeld 9.
        keysPressed = ~keysHeld & b;
        keysHeld = b;
        keyHoldFrames++;
        if (keysPressed != 0) {
            // A second new press of the same bits while keyHoldFrames is still below 4 after this
            // frame's increment, that is within three frames of the first, counts as a double tap.
            if (lastKeyPressed != 0 && keyHoldFrames < 4 && lastKeyPressed == keysPressed) {
                keyRepeatMask = keysPressed;
                lastKeyPressed = 0;
            } else {
                keyHoldFrames = 0;
                keyRepeatMask = 0;
                lastKeyPressed = keysPressed;
            }
        } else if (keyRepeatMask != 0) {
            keyRepeatMask = 0;
        }
    }

    private static boolean hasKeyPressed() {
        return keysPressed != 0;
    }

    /**
     * Navigation and soft key codes reported by the full-screen canvas are negative, and keypad
     * characters share their bits: '2', '8', '4', '6' match -1 to -4 (bits 1, 2, 4, 8), '5'
     * matches -5, '*' matches -6 and '#' matches -7. Digits 0, 1, 3, 7 and 9 have bits of their
     * own.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50:
                return 1;
            case -2:
            case 56:
                return 2;
            case -3:
            case 52:
                return 4;
            case -4:
            case 54:
                return 8;
            case -5:
            case 53:
                return 1048576;
            case -6:
            case 42:
                return 131072;
            case -7:
            case 35:
                return 65536;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 128;
            case 55:
                return 2048;
            case 57:
                return 8192;
            // Any other key maps to 0, so pressing it leaves keyState unchanged.
            default:
                return 0;
        }
    }

    private static boolean isNoPlayer() {
        return false;
    }

    /**
     * Resolves an actor id to its shell: a level id that is not active yet is activated with
     * force, and a negative handle that no longer matches gives null.
     */
    private static Actor getActorById(int index) {
        int slot = findActorSlot(index);
        if (slot < 0) {
            if (index >= 0) {
                return activateActor(index, true);
            }
            return null;
        }
        return actors[slot];
    }

    // Negative ids are handles of shells without a level actor: the low 6 bits give the shell.
    private static int findActorSlot(int index) {
        // Level ids index actorSlots directly; the entry is the shell index or -1 when the actor
        // is not active.
        if (index >= 0) {
            return actorSlots[index];
        }
        int slot = (-index) & 0x3f;
        // Example: shell 5 starts with handle -69, and 69 & 63 is 5; after one release its handle
        // is -133, which also maps to 5, so the old -69 fails this equality and -1 comes back.
        // This relies on fewer than 64 shells.
        if (index == handleBase[slot]) {
            return slot;
        }
        return -1;
    }

    /**
     * Rectangles are [x1, y1, x2, y2]; a rectangle with x1 equal to x2 never overlaps, and the
     * comparisons are strict, so rectangles that only touch at an edge do not count.
     */
    private static boolean overlapsRect(short[] a, short[] b) {
        return a[0] != a[2] && b[0] != b[2]
                && a[0] < b[2] && a[2] > b[0]
                && a[1] < b[3] && a[3] > b[1];
    }

    /**
     * Allocates the 30 reusable shells and their link arrays once; actorSlots is sized per level
     * later, when the actor count is known.
     */
    private static void initActors() {
        actors = new Actor[30];
        nextActorIndex = new short[30];
        prevActorIndex = new short[30];
        sortNext = new short[30];
        handleBase = new int[30];
        for (int i = 0; i < 30; i++) {
            actors[i] = new Actor();
        }
    }

    /**
     * Puts all 30 shells on the free list in order 0..29 with an empty active list; every level
     * load and stage change comes through here before actors are activated.
     */
    private static void resetActors() {
        activeActorCount = 0;
        for (int i = 0; i < 30; i++) {
            nextActorIndex[i] = (short) (i + 1);
            prevActorIndex[i] = (short) (i - 1);
            (actors[i]).slotHandle = -1;
            (actors[i]).reset();
            // Handle bases start at -slot - 64, so every handle is negative and negating it
            // recovers the shell in the low six bits.
            handleBase[i] = -i - 64;
        }
        prevActorIndex[0] = -1;
        nextActorIndex[29] = -1;
        activeListHead = -1;
        freeListHead = 0;
    }

    // Moves a shell from the free list to the active list.
    static Actor activateActor(int index, boolean force) {
        new StringBuffer().append("actor #").append(index).append(" has been already activated.").toString();
        short slot;
        // An empty free list means all 30 shells are in use, and the request fails with null.
        if ((slot = (short) freeListHead) < 0) {
            return null;
        }
        boolean flag = false;
        // A level id already in a shell is refused unless force is set; negative ids request a
        // shell with no level actor and are accepted.
        if ((index >= 0) && !force && (actorSlots[index] >= 0 || isNoPlayer())) {
            flag = false;
        } else {
            flag = true;
        }
        // bind may still refuse the shell; then the lists stay untouched and null is returned.
        if ((flag != false) && (actors[slot]).bind(slot, index)) {
            if (index >= 0) {
                actorSlots[index] = slot;
            } else {
                // A handle-less shell takes its current handle as slotIndex, so the negative id
                // can later be resolved through findActorSlot.
                index = (actors[slot]).slotIndex = handleBase[slot];
            }
            // The shell taken is the free list's head, so unlinking it only means advancing the
            // head and clearing the new head's back link.
            freeListHead = nextActorIndex[slot];
            if (freeListHead >= 0) {
                prevActorIndex[freeListHead] = -1;
            }
            // Pushes the shell on the front of the active list, so the newest actor is visited
            // first by the update loop.
            nextActorIndex[slot] = (short) activeListHead;
            if (activeListHead >= 0) {
                prevActorIndex[activeListHead] = slot;
            }
            activeListHead = slot;
            activeActorCount++;
            new StringBuffer().append(" ++ _active_actors_count ").append(activeActorCount).append(" : actorID = ")
                    .append(index).append(" : shellID = ").append(slot).append(", pos = (")
                    .append((actors[slot]).x >> 8).append(", ").append((actors[slot]).y >> 8).append(")")
                    .append(", class = ")
                    .append(index < 0 ? "unknown now"
                            : new StringBuffer().append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](")
                                    .append((actors[slot]).type).append(")").toString()).toString();
            // Only level actors get the enter call.
            if (index >= 0) {
                (actors[slot]).enter();
            }
            return actors[slot];
        }
        return null;
    }

    // Moves a shell from the active list back to the free list.
    static Actor deactivateActor(int shellIndex) {
        // Takes a shell index, not an actor id. Returns null and leaves the lists alone when
        // tryRelease refuses.
        if ((actors[shellIndex]).tryRelease()) {
            int actorIndex;
            // A level actor gives up its id mapping so that the id can be activated again later.
            if ((actorIndex = (actors[shellIndex]).slotIndex) >= 0) {
                actorSlots[actorIndex] = -1;
            } else {
                // A handle-less shell moves its handle on by 64, so handles kept from this use
                // stop matching in findActorSlot.
                handleBase[shellIndex] -= 64;
            }
            // Unlinks the shell from anywhere in the active list, fixing activeListHead when it
            // was first.
            if (prevActorIndex[shellIndex] >= 0) {
                nextActorIndex[prevActorIndex[shellIndex]] = nextActorIndex[shellIndex];
            } else {
                activeListHead = nextActorIndex[shellIndex];
            }
            if (nextActorIndex[shellIndex] >= 0) {
                prevActorIndex[nextActorIndex[shellIndex]] = prevActorIndex[shellIndex];
            }
            // Pushes the released shell on the front of the free list, so it is the next one
            // activateActor hands out.
            prevActorIndex[shellIndex] = -1;
            nextActorIndex[shellIndex] = (short) freeListHead;
            if (freeListHead >= 0) {
                prevActorIndex[freeListHead] = (short) shellIndex;
            }
            freeListHead = shellIndex;
            activeActorCount--;
            new StringBuffer().append(" -- _active_actors_count ").append(activeActorCount).append(" : actorID = ")
                    .append(actorIndex).append(" : shellID = ").append(shellIndex).append(", pos = (")
                    .append((actors[shellIndex]).x >> 8).append(", ").append((actors[shellIndex]).y >> 8).append(")")
                    .append(", class = ").append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]")
                    .append("(").append((actors[shellIndex]).type).append(")").toString();

            // Returned so that the caller can reset the released shell.
            return actors[shellIndex];
        }
        return null;
    }

    /**
     * Offset table of the pack most recently opened by openLevelStream; readSize reads from it, so
     * it must be called after opening the matching pack and before another is opened.
     */
    static byte[] packOffsets;
    static int indexCount;
    /**
     * Save record layout: byte 0 is unlockedLevels, bytes 1..30 are five decimal digits for each
     * of six scores.
     */
    public static byte[] saveData = new byte[31];
    static int totalScore;
    static int levelScore;
    static Player midiPlayer;
    /**
     * Length of the glyph lookup string used by drawGlyphs; each font set spans this many glyph
     * indices.
     */
    static final int glyphSetSize = "\u7ee7\u7eed\u6e38\u620f\u65b0\u7684\u5192\u9669\u8bbe\u7f6e\u64cd\u4f5c\u5e2e\u52a9\u6392\u884c\u699c\u5173\u4e8e\u9000\u51fa\u4e3b\u83dc\u5355\u58f0\u97f3\u5f00\u5173\u8fde\u51fb".length();
    /**
     * Glyph index per character of the current line, filled and then drawn by drawGlyphs.
     */
    static short[] lineGlyphs = new short[800];

    static boolean[] glyphZeroMarks = new boolean[800];
    /**
     * Two tile sheets per level, at levelIndex * 2 and levelIndex * 2 + 1.
     */
    static final String[] levelImagePaths = {
        "/t11.png", "/t12.png", "/t21.png", "/t22.png", "/t31.png",
        "/t32.png", "/t41.png", "/t42.png", "/t51.png", "/t52.png", "/t61.png", "/t62.png", "/wl.png"
    };

    /**
     * Entry i is loaded into levelImages[i], so slot numbers in the loading and unloading switches
     * are indices into this table.
     */
    static final String[] menuImagePaths = {
        "/ra.png", "/st.png", "/tr.png", "/hh.png", "/wr.png",
        "/fa.png", "/so.png", "/ma.png", "/or.png", "/st2.png",
        "/st5.png", "/st3.png", "/st4.png", "/ro.png", "/rock.png", "/or_01.png"
    };

    static int tileImageCount;
    static Image[] tileImages;
    public static int[] tileImageCols;
    static SpriteSheet[] tileSpriteData;
    static int levelIndex;
    static int unlockedLevels = 1;
    /**
     * Main menu items as string ids; handleMenuInput switches on these same values.
     */
    static final int[] menuCodesMain = {
        0x2C, 0x2D, 0x34, 0x2E, 0x2F, 0x30, 0x31
    };
    static final int[] pauseMenuItems = {
        0x10, 0x34, 0x12, 0x13, 0x14, 0x15
    };
    /**
     * String ids of the six level names, shown in the level select and under the loading bar.
     */
    static final int[] menuCodesLevel = {
        0x1D, 0x1E, 0x1F, 0x20, 0x21, 0x22
    };
    static final int[] helpMenuItems = {
        0x32, 0x33
    };
    static final int[] soundMenuItems = {
        0x38
    };
    /**
     * String ids of the result labels drawn on the results screen.
     */
    static final int[] resultLabels = {
        0x3D, 0x3E, 0x3F, 0x40, 0x41
    };
    /**
     * Number of level rows drawn in the level select.
     */
    static int menuCount = 6;
    static int fps = 0;
    public static String[] strings;
    static int[] scores = new int[6];
    static int menuSelection;
    /**
     * Five digits for each of the six scores, filled by saveScores and loadScores.
     */
    static int[] scoreDigits = new int[30];
    /**
     * Back buffer width in pixels, 16 wider than the 176-pixel view so a column of tiles can be
     * prepared off screen.
     */
    static int targetWidth;
    static SpriteSheet[] levelSprites;
    /**
     * Its length sizes the levelImages clearing loop in unloadLevel.
     */
    static SpriteSheet[] spriteData = new SpriteSheet[16];
    static int bufferHeight;
    static SpriteSheet currentSpriteSheet;
    static Graphics currentGraphics;
    static Graphics bufferGraphics;
    static Image backBuffer;
    private static Image miniImage;
    private static Graphics miniGraphics;
    private static DirectGraphics miniDirectGraphics;
    public static DirectGraphics directGraphics;
    static int[] pixelWidths;
    static int[] pixelHeights;
    /**
     * Three layers of one byte per tile, row-major; layers 0 and 1 are drawn, and getTileAt reads
     * layer 2.
     */
    static byte[][] tileMaps;
    static int[] mapWidths;
    static int[] mapHeights;
    /**
     * renderTileRange draws layers 0 up to layerCountLimit - 2.
     */
    static int layerCountLimit = 3;
    static int frameNumber;
    static Actor[] actors;
    /**
     * Head of the free shell list, or -1 when every shell is in use.
     */
    static int freeListHead;

    static int activeListHead;
    static short[] nextActorIndex;
    static short[] prevActorIndex;
    /**
     * Per-shell next links of the y-sorted draw list built by drawActors.
     */
    static short[] sortNext;
    /**
     * Shared cursor: the update loop keeps the next shell here and the draw loop walks the sorted
     * list with it.
     */
    static int drawQueueHead;
    static int[] handleBase;

    static int actorCount;
    static int activeActorCount;
    static Actor focusActor;
    static int[] actorFlags;
    /**
     * Shell index for each level actor id, or -1 while that actor is not active.
     */
    static short[] actorSlots;
    /**
     * One-shot camera limits on the view centre; updateCamera clamps once and then resets them to
     * 0 or Integer.MAX_VALUE.
     */
    static int boundsX1;
    static int boundsY1;
    static int boundsX2;
    static int boundsY2;
    static int[] actorOffsets;
    /**
     * Four shorts per level actor: the view-space rectangle that must overlap viewBounds before
     * the actor is activated.
     */
    static short[] actorBounds;
    /**
     * Stages in each of the six levels; the 16 stages in total are numbered globally by
     * imageStage.
     */
    static final byte[] stagesPerLevel = {3, 3, 2, 3, 3, 2};
    /**
     * Key bits of the sequence that opens the level select from the main menu: the 1 bit twice,
     * then the 8 bit twice.
     */
    final int[] levelSelectKeys = {
        1, 1, 8, 8
    };
    static int menuRepeatCounter;
    static boolean menuSelectFlag = false;
    static int healthBarWidth;
    /**
     * Level actor id kept active even outside the view, or -1.
     */
    static int activeActorIndex = -1;
    /**
     * Current view rectangle in pixels, rewritten by every updateCamera.
     */
    static short[] viewBounds = new short[4];

    static boolean cameraLocked;
    static boolean cameraDirty;
    static short[] scriptLengths;
    static byte[] scriptActorCounts;
    static short[][] scriptActorIds;
    /**
     * Per sequence and per participating actor, the keyframes as 8-byte records.
     */
    static byte[][][] scripts;
    static int scriptCount;
    static byte[] levelData;
    /**
     * Running sequence, or -1; scriptFrame is -1 until the sequence has started.
     */
    static int scriptId;
    static int scriptFrame;
    /**
     * Level actor id whose shell is released when the running sequence ends, or -1.
     */
    static int scriptSlot;
    static int scriptTick;
    static int levelPhaseCounter;
    static boolean scriptStarted;
    static long levelStartTime;
    static boolean levelEndFlag;
    static boolean gameOverFlag;
    static boolean inScript;

    static boolean manualCamera = false;
    static boolean shakeActive = false;
    static int fadeCounter = 0;
    static int shakeStep = 4;
    /**
     * Override priority for this frame, where lower wins; the target coordinates beside them are
     * used only while the priority is negative.
     */
    static int cameraPriorityX;
    static int cameraPriorityY;
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Letterbox edges computed by completeStage for the closing and opening bars.
     */
    static int cameraBoundsLeft;
    static int cameraBoundsRight;
    static int cameraBoundsTop;
    static int cameraBoundsBottom;
    /**
     * Eased camera step in pixels, kept between frames so movement carries momentum.
     */
    static int cameraVelocityX;
    static int cameraVelocityY;
    static int cameraX;
    static int cameraY;
    static int previousCameraX;
    /**
     * Kept in 1/256-pixel units, unlike cameraX, which is in pixels.
     */
    static int cameraLeftLimit;
    /**
     * Zero means no right limit.
     */
    static int cameraRightLimit;
    static int viewCenterX;
    static int viewCenterY;
    /**
     * Largest distance from the player to a view corner; the letterbox opens until fadeOut reaches
     * it.
     */
    static int viewRadius;
    static final Font defaultFont = Font.getDefaultFont();
    static Font currentFont;
    static boolean useDefaultFont;
    static Image[] levelImages = new Image[16];
    static Image[] cursorImages = new Image[3];
    static Image[] overlayImages = new Image[2];
    static Image[] valueImages;
    static Image[] titleImages;

    static int frameCounter = 0;
    static long updateTimeMs;
    static long paintTimeMs;
    static long frameStartMs;
    static long loopStartMs;

    static boolean reservedFlag = false;
    /**
     * Set while a base-layer tile is drawn; drawRotatedImage checks it.
     */
    static boolean baseLayerDrawing = false;
    /**
     * Set once a stripe transition has run its course.
     */
    static boolean transitionDone;
    static int fadeOffset;
    static int fadeOut;
    static Sound[] sounds;
    static int soundLimit = 8;
    /**
     * Sprite index data read from /a during the logo state.
     */
    static byte[] splashTypes;
    static int splashCount;
    static DataInputStream splashStream;

    static Image splashImage;
    static Image logoImage;
    /**
     * Global stage number, 0..15, used as the entry index into /c and to choose which stage images
     * to swap.
     */
    static int imageStage;
    /**
     * Level loading step, also used as the loading bar width in pixels.
     */
    static int loadProgress = 0;
    static boolean soundOn;
    /**
     * Id of the track loaded in midiPlayer, or -1; 0 is the menu track and levelIndex + 1 each
     * level's track.
     */
    static int currentSoundId = -1;
    /**
     * Current screen state, switched only through setState so the per-state counters reset.
     */
    static int state;
    /**
     * Frames spent in the current state, counted at the end of each paint.
     */
    static int stateTimer = 0;
    /**
     * State that the 65536 bit goes back to from a submenu.
     */
    static int returnState;
    static int valueFrame = 0;
    static boolean showValueImage;
    static boolean messageActive;
    static boolean showValue1;
    static boolean showValue2;
    static int messageTimer;
    static int messageTextId;
    static int messagePageCount;
    static int helpPage;
    static int fontBase;
    /**
     * When false, drawBackground clears the view to black instead of drawing tiles.
     */
    static boolean rendering = true;
    static boolean quitRequested;
    /**
     * Tile range currently present in the back buffer, in tile units, maintained by
     * updateTileCache.
     */
    static int tileLayerCacheX;
    static int tileLayerCacheY;
    static int tileLayerCacheEndX;
    static int tileLayerCacheEndY;
    static Random random = new Random();

    /**
     * Returns the number of bytes read, or -1 when dst is null, the range does not fit or a read
     * fails; bytes read before a failure stay in dst.
     */
    static int readBytesInto(DataInputStream dis, byte[] dst, int off, int count) throws Exception {
        if (dst == null) {
            return -1;
        }
        if (off + count > dst.length) {
            return -1;
        }
        int r = 0;
        while (r < count) {
            try {
                dst[off + r] = dis.readByte();
                r++;
            } catch (Exception e) {
                return -1;
            }
        }
        return r;
    }

    static byte readByte(DataInputStream dis) throws Exception {
        return dis.readByte();
    }

    static byte readUnsignedByte(DataInputStream dis) throws Exception {
        return (byte) (dis.readByte() & 0xFF);
    }

    /**
     * Big-endian with the high byte keeping its sign: bytes 0xFF 0x10 give -240.
     */
    static short readShort(DataInputStream dis) throws Exception {
        return (short) (dis.readByte() << 8 | dis.readByte() & 0xFF);
    }

    /**
     * Big-endian and unsigned: bytes 0x12 0x34 give 4660.
     */
    static int readUnsignedShort(DataInputStream dis) throws Exception {
        int b1 = dis.readByte() & 0xFF;
        return b1 << 8 | (dis.readByte() & 0xFF);
    }

    /**
     * Big-endian 32-bit value built from four masked bytes.
     */
    static int readInt(DataInputStream dis) throws Exception {
        int b1 = dis.readByte() & 0xFF;
        b1 = b1 << 8 | (dis.readByte() & 0xFF);
        b1 = b1 << 8 | (dis.readByte() & 0xFF);
        return b1 << 8 | (dis.readByte() & 0xFF);
    }

    /**
     * Big-endian unsigned read of len bytes from an array; {0, 0, 1, 2} read as 4 bytes gives 258.
     * Four bytes is the most an int can hold without losing the top.
     */
    static int readBytesBE(byte[] src, int off, int len) {
        int r = 0;
        for (int i = 0; i < len; i++) {
            r <<= 8;
            r |= src[off + i] & 0xFF;
        }
        return r;
    }

    /**
     * Signed big-endian short from an array.
     */
    private static short readShortAt(byte[] src, int off) {
        return (short) ((src[off] << 8) + (src[off + 1] & 0xFF));
    }

    private static byte readByteAt(byte[] src, int off) {
        return src[off];
    }

    /**
     * Fills all of dst, so src must hold at least off + dst.length bytes.
     */
    private static byte[] copyBytes(byte[] src, int off, byte[] dst) {
        System.arraycopy(src, off, dst, 0, dst.length);
        return dst;
    }

    // Resource packs start with a table of cumulative entry end offsets.
    private static DataInputStream openLevelStream(String path, int index) throws Exception {
        // getResourceAsStream on String's class resolves the absolute path from the application's
        // resources.
        DataInputStream dis = new DataInputStream((path.getClass()).getResourceAsStream(path));
        // Table layout: an unsigned short entry count, then four big-endian bytes per entry giving
        // where that entry ends, measured from the end of the table.
        indexCount = dis.readUnsignedShort();
        packOffsets = new byte[indexCount * 4];
        dis.readFully(packOffsets, 0, indexCount * 4);
        int skip = 0;
        if (index > 0) {
            // Entry i starts where entry i - 1 ends: with ends 100 and 250, entry 1 starts after
            // skipping 100 bytes and is 150 bytes long.
            skip = readBytesBE(packOffsets, ((index - 1) * 4), 4);
        }
        // The number of bytes actually skipped is not checked.
        dis.skip(skip);
        return dis;
    }

    /**
     * Size of entry index from the table loaded by the last openLevelStream; entry 0 starts at 0.
     */
    private static int readSize(int index) {
        int start = 0;
        if (index > 0) {
            start = readBytesBE(packOffsets, (index - 1) * 4, 4);
        }
        return readBytesBE(packOffsets, index * 4, 4) - start;
    }

    /**
     * Reads one stage's tile layers from pack /l<level>, entry levelPhaseCounter, so
     * levelPhaseCounter must already name the stage.
     */
    private static void loadLevelData(int level) throws Exception {
        DataInputStream dis = openLevelStream(new StringBuffer().append("/l").append(level).toString(), levelPhaseCounter);
        int size;
        byte[] buf = new byte[size = readSize(levelPhaseCounter)];
        dis.readFully(buf, 0, size);
        dis.close();
        System.gc();
        int off = 0;
        // The entry's first byte is skipped.
        off++;

        tileMaps = new byte[3][];
        mapWidths = new int[3];
        mapHeights = new int[3];
        pixelWidths = new int[3];
        pixelHeights = new int[3];
        for (int i = 0; i < 3; i++) {
            // Each of the three layers: width and height in tiles as shorts, two skipped bytes,
            // then width * height tile bytes row by row.
            mapWidths[i] = readShortAt(buf, off);
            off += 2;
            mapHeights[i] = readShortAt(buf, off);
            off += 2;
            // Tiles are 16 pixels square, so these are the layer's size in pixels.
            pixelWidths[i] = mapWidths[i] * 16;
            pixelHeights[i] = mapHeights[i] * 16;
            off++;
            off++;
            tileMaps[i] = new byte[mapWidths[i] * mapHeights[i]];
            copyBytes(buf, off, tileMaps[i]);
            off += tileMaps[i].length;
        }
        System.gc();
    }

    /**
     * The actor and script blob for a stage, taken from pack /c at the global stage number.
     */
    private static void loadLevelBlob(int level) throws Exception {
        DataInputStream dis = openLevelStream("/c", level);
        int size;
        levelData = new byte[size = readSize(level)];
        dis.readFully(levelData, 0, size);
        dis.close();
        System.gc();
    }

    /**
     * Blob layout: a two-byte actor count, the actor records, then the script section parsed by
     * loadScripts.
     */
    private static void loadActorData() {
        actorCount = readBytesBE(levelData, 0, 2);
        actorOffsets = new int[actorCount];
        int off = 2;
        actorBounds = new short[actorCount * 4];
        actorFlags = new int[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actorOffsets[i] = off;
            // Bytes 4-7 of a record hold the flags, but the cast keeps only the low 16 bits and
            // sign-extends bit 15.
            actorFlags[i] = (short) readBytesBE(levelData, off + 4, 4);
            // The four bounds sit at bytes 14, 16, 18 and 20 of the record, in the same units as
            // viewBounds.
            actorBounds[i * 4] = (short) readBytesBE(levelData, off + 10 + 3 + 1, 2);
            actorBounds[i * 4 + 1] = (short) readBytesBE(levelData, off + 12 + 3 + 1, 2);
            actorBounds[i * 4 + 2] = (short) readBytesBE(levelData, off + 14 + 3 + 1, 2);
            actorBounds[i * 4 + 3] = (short) readBytesBE(levelData, off + 16 + 3 + 1, 2);
            // Bytes 0-1 give the record body length; the record spans six more bytes than that, so
            // a length of 30 moves off forward by 36.
            off += 6 + readBytesBE(levelData, off, 2);
        }
        loadScripts(off);
    }

    /**
     * Script layout: a count byte; per script a length short and an actor count byte; per actor an
     * id short, a frame count byte and frameCount * 8 keyframe bytes.
     */
    private static void loadScripts(int off) {
        scriptCount = readByteAt(levelData, off);
        // With no scripts the arrays stay as unloadLevel left them, and scriptIdFor finds nothing
        // because its loop does not run.
        if (scriptCount == 0) {
            return;
        }
        off++;
        scriptLengths = new short[scriptCount];
        scriptActorCounts = new byte[scriptCount];
        scriptActorIds = new short[scriptCount][];
        scripts = new byte[scriptCount][][];
        for (int script = 0; script < scriptCount; script++) {
            scriptLengths[script] = readShortAt(levelData, off);
            off += 2;
            byte count = readByteAt(levelData, off);
            off++;
            scriptActorCounts[script] = count;
            scriptActorIds[script] = new short[count];
            scripts[script] = new byte[count][];
            for (int i = 0; i < count; i++) {
                scriptActorIds[script][i] = readShortAt(levelData, off);
                off += 2;
                byte frameCount = readByteAt(levelData, off);
                off++;
                // Each keyframe is 8 bytes; endScript reads x from bytes 3-4 and y from bytes 5-6.
                scripts[script][i] = new byte[frameCount * 8];
                copyBytes(levelData, off, scripts[script][i]);
                off += scripts[script][i].length;
            }
        }
    }

    /**
     * First sequence that lists id among its actors, or -1.
     */
    static int scriptIdFor(int id) {
        for (int i = 0; i < scriptCount; i++) {
            for (int j = 0; j < scriptActorCounts[i]; j++) {
                if (scriptActorIds[i][j] == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Slots 0, 2, 8 and 15 are loaded for every level.
     */
    private static void loadMainImages() throws IOException {
        levelImages[0] = Image.createImage(menuImagePaths[0]);
        levelImages[2] = Image.createImage(menuImagePaths[2]);
        levelImages[8] = Image.createImage(menuImagePaths[8]);
        levelImages[15] = Image.createImage(menuImagePaths[15]);
    }

    /**
     * Level-specific slots; a levelIndex outside 0..5 loads nothing extra.
     */
    private static void loadMenuImages() throws IOException {
        switch (levelIndex) {
            case 0:
                levelImages[1] = Image.createImage(menuImagePaths[1]);
                levelImages[4] = Image.createImage(menuImagePaths[4]);
                break;
            case 1:
                levelImages[3] = Image.createImage(menuImagePaths[3]);
                levelImages[5] = Image.createImage(menuImagePaths[5]);
                break;
            case 2:
                levelImages[1] = Image.createImage(menuImagePaths[1]);
                levelImages[3] = Image.createImage(menuImagePaths[3]);
                levelImages[11] = Image.createImage(menuImagePaths[11]);
                break;
            case 3:
                levelImages[3] = Image.createImage(menuImagePaths[3]);
                levelImages[6] = Image.createImage(menuImagePaths[6]);
                levelImages[12] = Image.createImage(menuImagePaths[12]);
                break;
            case 4:
                levelImages[3] = Image.createImage(menuImagePaths[3]);
                levelImages[7] = Image.createImage(menuImagePaths[7]);
                levelImages[10] = Image.createImage(menuImagePaths[10]);
                break;
            case 5:
                levelImages[3] = Image.createImage(menuImagePaths[3]);
                levelImages[4] = Image.createImage(menuImagePaths[4]);
                levelImages[14] = Image.createImage(menuImagePaths[14]);
                break;
        }
    }

    private static void loadStageImages(int level) {
        try {
            loadMainImages();
            loadMenuImages();
            MemoryTracer.trace(new StringBuffer().append("loadGli : ").append(level).toString());
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Called after imageStage has moved to the new stage, loading the images that stage needs;
     * stage numbers without a case load nothing.
     */
    private static void loadStageExtraImages() {
        try {
            switch (imageStage) {
                case 1:
                    levelImages[3] = Image.createImage(menuImagePaths[3]);
                    break;
                case 4:
                    levelImages[4] = Image.createImage(menuImagePaths[4]);
                    levelImages[7] = Image.createImage(menuImagePaths[7]);
                    break;
                case 5:
                    levelImages[9] = Image.createImage(menuImagePaths[9]);
                    break;
                case 7:
                    levelImages[4] = Image.createImage(menuImagePaths[4]);
                    levelImages[7] = Image.createImage(menuImagePaths[7]);
                    break;
                case 9:
                    levelImages[5] = Image.createImage(menuImagePaths[5]);
                    break;
                case 10:
                    levelImages[4] = Image.createImage(menuImagePaths[4]);
                    break;
                case 12:
                    levelImages[4] = Image.createImage(menuImagePaths[4]);
                    levelImages[6] = Image.createImage(menuImagePaths[6]);
                    break;
                case 13:
                    levelImages[5] = Image.createImage(menuImagePaths[5]);
                    break;
                case 15:
                    levelImages[6] = Image.createImage(menuImagePaths[6]);
                    levelImages[13] = Image.createImage(menuImagePaths[13]);
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            return;
        }
    }

    // Advances level loading by one step per frame; returns the progress value.
    private static int loadLevelStep() {
        // Each call runs one branch and returns, so the work spreads over successive frames of
        // state 9 and the progress bar grows in between.
        try {
            // Step 0 drops everything from the previous level, including tile images, so the tile
            // sheets below are loaded fresh.
            if (loadProgress < 1) {
                unloadLevel(true);
                MemoryTracer.traceAllocation(new StringBuffer().append("--------------- Start loading Level ")
                        .append(levelIndex + 1).append(" -------------------").toString(), true);
                loadProgress = 1;
            } else if (loadProgress < 2) {
                MemoryTracer.traceAllocation("Start loading level specified animations GFX data", true);
                loadProgress = 2;
            } else if (loadProgress < 3) {
                loadProgress++;
            } else if (loadProgress < 5) {
                if (tileSpriteData == null && tileImages == null) {
                    tileImages = new Image[2];
                    tileImageCols = new int[2];
                    // Columns per tile sheet, used to turn tile indices into sheet positions.
                    tileImages[0] = Image.createImage(levelImagePaths[levelIndex * 2]);
                    tileImageCols[0] = tileImages[0].getWidth() / 16;
                    tileImages[1] = Image.createImage(levelImagePaths[levelIndex * 2 + 1]);
                    tileImageCols[1] = tileImages[1].getWidth() / 16;
                }
                loadStageImages(levelIndex);
                loadProgress = 5;
            } else if (loadProgress < 20) {
                loadProgress++;
            } else if (loadProgress < 21) {
                loadProgress = 21;
            } else if (loadProgress < 39) {
                loadProgress++;
            } else if (loadProgress < 40) {
                loadProgress = 40;
            } else if (loadProgress < 45) {
                loadProgress++;
            } else if (loadProgress < 50) {
                // The global number of the level's first stage is the sum of the earlier levels'
                // stage counts: levelIndex 2 gives 3 + 3 = 6.
                imageStage = 0;
                levelPhaseCounter = 0;
                for (int i = 0; i < stagesPerLevel.length; i++) {
                    if (i < levelIndex) {
                        imageStage += stagesPerLevel[i];
                    }
                }
                // Order matters: the map for stage levelPhaseCounter, then the blob for stage
                // imageStage, then the actor table parsed from that blob.
                loadLevelData(levelIndex);
                loadLevelBlob(imageStage);
                loadActorData();
                loadProgress = 50;
            } else if (loadProgress < 55) {
                loadProgress++;
            } else if (loadProgress < 60) {
                // Allocates the per-level slot table and jumps straight to the final step.
                actorSlots = new short[actorCount];
                loadProgress = 68;
            } else if (loadProgress == 68) {
                resetLevel();
                loadSound(levelIndex + 1);
                setState(10);
                if (soundOn) {
                    playMusic(levelIndex + 1);
                }
                levelStartTime = System.currentTimeMillis();
                // Closes the two sample points opened at steps 0 and 1, so repeated loads keep the
                // tracer's sample stack balanced.
                MemoryTracer.traceAllocation("Start loading level specified animations GFX data", false);
                MemoryTracer.traceAllocation("Level loaded", false);
                System.out.println("------------good playsound-------------");
                System.gc();
            }
            MemoryTracer.logTrace(new StringBuffer().append("loading level ").append(loadProgress).append("%, : ").toString());
        } catch (Exception e) {
            MemoryTracer.traceException(e);
        }
        return loadProgress;
    }

    /**
     * Resource /s holds an unsigned short count followed by that many strings in the DataInput UTF
     * format.
     */
    private static void loadStrings() {
        try {
            DataInputStream dis = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            int len = dis.readUnsignedShort();
            strings = new String[len];
            for (int i = 0; i < len; i++) {
                strings[i] = (dis.readUTF());
            }
            dis.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Frees the images the new stage no longer needs, keyed by the new imageStage; stage numbers
     * without a case free nothing.
     */
    private static void unloadLevelImages() {
        switch (imageStage) {
            case 7:
                levelImages[1] = null;
                levelImages[3] = null;
                break;
            case 1:
                levelImages[4] = null;
                break;
            case 4:
                levelImages[3] = null;
                levelImages[5] = null;
                break;
            case 9:
                levelImages[3] = null;
                levelImages[6] = null;
                break;
            case 13:
                levelImages[6] = null;
                break;
            case 12:
                levelImages[3] = null;
                levelImages[7] = null;
                break;
            case 15:
                levelImages[3] = null;
                levelImages[4] = null;
                break;
        }
        System.gc();
    }

    /**
     * Track ids 7 and above play once; lower ids loop indefinitely, since a loop count of -1
     * repeats forever in the media API.
     */
    static void playMusic(int level) {
        int loopCount = -1;
        if (level >= 7) {
            loopCount = 1;
        }
        if (!soundOn) {
            return;
        }
        // Outside state 18 the current player is closed first, which sets currentSoundId to -1 and
        // forces a reload below; in state 18 the realized player is reused.
        if (currentSoundId != -1 && state != 18) {
            playOrStopMusic(currentSoundId, false);
        }
        if (level != currentSoundId) {
            loadSound(level);
        }
        // Any failure from the player, including one left by a failed load, is printed and
        // otherwise ignored.
        try {
            midiPlayer.setLoopCount(loopCount);
            midiPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop true pauses the player and keeps it for reuse; stop false closes and discards it. A
     * negative id does nothing.
     */
    static void playOrStopMusic(int level, boolean stop) {
        try {
            if (level < 0) {
                return;
            }
            if (stop) {
                if (midiPlayer != null) {
                    midiPlayer.stop();
                } else {
                    currentSoundId = -1;
                }
                return;
            }
            if (midiPlayer != null) {
                midiPlayer.close();
                midiPlayer = null;
                currentSoundId = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadSound(int level) {
        try {
            // The track is entry level of pack /sound, read whole into memory and played through a
            // MIDI player.
            DataInputStream dis = openLevelStream("/sound", level);
            if (sounds == null) {
                sounds = new Sound[soundLimit];
            }
            byte[] fileDt = new byte[readSize(level)];
            dis.readFully(fileDt);
            midiPlayer = Manager.createPlayer(new ByteArrayInputStream(fileDt), "audio/midi");
            midiPlayer.realize();
            currentSoundId = level;
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * full true also drops the tile sheets and every levelImages slot; a stage change passes false
     * and keeps them.
     */
    private static void unloadLevel(boolean full) {
        if (splashImage != null) {
            splashImage = null;
        }
        if (logoImage != null) {
            logoImage = null;
        }
        actorFlags = null;
        actorSlots = null;
        scriptLengths = null;
        scriptActorCounts = null;
        scriptActorIds = null;
        scripts = null;
        scriptId = -1;
        scriptFrame = -1;
        scriptSlot = -1;
        scriptStarted = false;
        resetActors();
        clearLevelData();
        if (full) {
            for (int i = tileImageCount - 1; i >= 0; i--) {
                tileImages[i] = null;
            }
            tileImages = null;
            for (int i = 0; i < spriteData.length; i++) {
                levelImages[i] = null;
            }
        }
        levelData = null;
        tileMaps = null;
        mapWidths = null;
        mapHeights = null;
        pixelWidths = null;
        pixelHeights = null;
        MemoryTracer.trace("unloadlevel ");
        System.gc();
    }

    private static void createBuffers() {
        targetWidth = 192;
        bufferHeight = 208;
        // The wrapped tile cache that drawBackground copies to the screen.
        backBuffer = Image.createImage(targetWidth, bufferHeight);
        bufferGraphics = backBuffer.getGraphics();
        // A 16x16 scratch image in which one tile is drawn, with flipping if needed, before being
        // copied into the cache.
        miniImage = Image.createImage(16, 16);
        miniGraphics = miniImage.getGraphics();
        miniDirectGraphics = DirectUtils.getDirectGraphics(miniGraphics);
    }

    private static void clearLevelData() {
        tileMaps = null;
    }

    /**
     * Looks up layer 2 at a position given in 1/256 pixel.
     */
    public static byte getTileAt(int px, int py) {
        int tileX;
        // A pixel exactly on a 16-pixel boundary belongs to the tile before it: pixel 32 maps to
        // tile 1 and pixel 33 to tile 2, and pixel 0 falls off the map.
        if ((px >> 8) % 16 == 0) {
            tileX = px < 0 ? -1 : (px >> 8) / 16 - 1;
        } else {
            tileX = px < 0 ? -1 : (px >> 8) / 16;
        }
        int tileY;
        if ((py >> 8) % 16 == 0) {
            tileY = py < 0 ? -1 : (py >> 8) / 16 - 1;
        } else {
            tileY = py < 0 ? -1 : (py >> 8) / 16;
        }
        int index;
        byte tile;
        if ((index = tileIndex(tileX, tileY)) >= 0) {
            tile = tileMaps[2][index];
        } else {
            // Any cell outside layer 2, including negative coordinates, reads as tile value 10.
            tile = 10;
        }
        return tile;
    }

    /**
     * Row-major index into layer 2; mapWidths and mapHeights count tiles. Returns -1 off the map.
     */
    private static int tileIndex(int tx, int ty) {
        if (tx >= 0 && tx < mapWidths[2] && ty >= 0 && ty < mapHeights[2]) {
            return ty * mapWidths[2] + tx;
        }
        return -1;
    }

    // The back buffer is a wrapping tile cache; only newly exposed rows and columns are redrawn.
    private static void updateTileCache(int px, int py) {
        // cameraDirty forces the whole visible range to be redrawn, as after a level load or a
        // manual pan.
        boolean isCacheEmpty = cameraDirty;
        cameraDirty = false;
        // The visible range is tile columns left..left+11 and rows top..top+13; cameraX and
        // cameraY are pixels.
        int left = px / 16;
        int right = left + 11;
        int top = py / 16;
        int bottom = top + 13;
        if (isCacheEmpty) {
            renderTileRange(left, top, right, bottom);
            tileLayerCacheX = left;
            tileLayerCacheY = top;
            tileLayerCacheEndX = right;
            tileLayerCacheEndY = bottom;
        }
        // Only columns that have entered the range are drawn: moving from cached 10..21 to 11..22
        // draws column 22 alone, and moving left draws from the new left up to the old left minus
        // one.
        if (tileLayerCacheX != left || tileLayerCacheEndX != right) {
            int startRow;
            int endRow;
            if (tileLayerCacheX < left) {
                startRow = tileLayerCacheEndX + 1;
                endRow = right;
            } else {
                startRow = left;
                endRow = tileLayerCacheX - 1;
            }
            renderTileRange(startRow, top, endRow, bottom);
            tileLayerCacheX = left;
            tileLayerCacheEndX = right;
        }
        // The vertical pass runs with the already updated columns, so a diagonal move fills both
        // the new column strip and the new row strip.
        if (tileLayerCacheY != top || tileLayerCacheEndY != bottom) {
            int startRow;
            int endRow;
            if (tileLayerCacheY < top) {
                startRow = tileLayerCacheEndY + 1;
                endRow = bottom;
            } else {
                startRow = top;
                endRow = tileLayerCacheY - 1;
            }
            renderTileRange(left, startRow, right, endRow);
            tileLayerCacheY = top;
            tileLayerCacheEndY = bottom;
        }
    }

    /**
     * Draws map cells from minX..maxX and minY..maxY, clamped to layer 0, into the wrapped back
     * buffer.
     */
    private static void renderTileRange(int minX, int minY, int maxX, int maxY) {
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 1;
        }
        if (maxX >= mapWidths[0]) {
            maxX = mapWidths[0] - 1;
        }
        if (maxY >= mapHeights[0]) {
            maxY = mapHeights[0] - 1;
        }
        // Positions wrap modulo the buffer size, so a map cell always lands in the same buffer
        // cell, (x * 16 % 192, y * 16 % 208), and is overwritten when the camera wraps around to
        // it.
        int sy = minY * 16 % bufferHeight;
        for (int y = minY; y <= maxY; y++) {
            int sx = minX * 16 % targetWidth;
            for (int x = minX; x <= maxX; x++) {
                bufferGraphics.setClip(sx, sy, 16, 16);
                // Runs layers 0 up to layerCountLimit - 2; with the default limit of 3 that is
                // layers 0 and 1.
                for (int i = 0; i < layerCountLimit - 1; i++) {
                    if (i == 2) {
                        continue;
                    }
                    int tile = tileMaps[i][mapWidths[i] * y + x] & 0xFF;
                    int transform = 0;
                    // tile / columns gives the sheet row and tile % columns the column, so drawX
                    // holds the vertical offset and drawY the horizontal one, which is why they
                    // are passed swapped below. Example: 8 columns and tile 19 give row 2 and
                    // column 3, drawn at (-48, -32).
                    int drawX = (tile & 0x7F) / tileImageCols[i] * 16;
                    int drawY = (tile & 0x7F) % tileImageCols[i] * 16;
                    // The high bit mirrors the tile horizontally; 8192 is the DirectGraphics
                    // horizontal flip, and because the whole sheet is mirrored the source column
                    // becomes width - column - 16.
                    if ((tile & 0x80) != 0) {
                        transform = 8192;
                        drawY = tileImages[i].getWidth() - drawY - 16;
                    }
                    // Index 127 marks an empty cell on that layer, and nothing is drawn for it.
                    if ((tile & 0x7F) != 127) {
                        if (i == 0) {
                            baseLayerDrawing = true;
                        }
                        if (transform == 0) {
                            // Anchor 20 is top-left; the sheet is shifted so the wanted 16x16 tile
                            // sits at the mini image's origin.
                            miniGraphics.drawImage(tileImages[i], -drawY, -drawX, 20);
                        } else {
                            miniDirectGraphics.drawImage(tileImages[i], -drawY, -drawX, 20, transform);
                        }
                        // The mini image is copied after each layer, so layer 1 ends up on top of
                        // layer 0 in the same cell.
                        bufferGraphics.drawImage(miniImage, sx, sy, 20);
                        baseLayerDrawing = false;
                    }
                }
                sx += 16;
                if (sx >= targetWidth) {
                    sx -= targetWidth;
                }
            }
            sy += 16;
            if (sy >= bufferHeight) {
                sy -= bufferHeight;
            }
        }
    }

    /**
     * Joins a signed high byte and an unsigned low byte into a short.
     */
    static short packShort(byte hi, byte lo) {
        return (short) (hi << 8 | lo & 0xFF);
    }

    private static void startScript() {
        // Clears scriptRow on every active shell first so only this sequence's actors have a row;
        // updateActors uses scriptRow >= 0 to decide who follows the script.
        for (int idx = activeListHead; idx >= 0; idx = nextActorIndex[idx]) {
            actors[idx].scriptRow = -1;
        }
        scriptFrame = 0;
        scriptTick = 0;
        // Each actor in the sequence is fetched or spawned, its flags are parked in parkedFlags and
        // cleared, and its path is started; endScript puts the flags back.
        for (int i = 0; i < scriptActorCounts[scriptId]; i++) {
            // Participants that are not active yet are activated here with force.
            Actor actor = getActorById(scriptActorIds[scriptId][i]);
            actor.scriptRow = i;
            actor.keyframeIndex = 0;
            actor.parkedFlags = actor.flags;
            actor.flags = 0;
            actor.followScript();
        }
        // Frame 0 was applied above, so the sequence continues at frame 1, with scriptTick rising
        // by 3 per frame from here.
        scriptFrame = 1;
        scriptTick = 3;
        if ((Actor.zeroShort() & 8) == 0) {
            scriptStarted = true;
        }
        scriptStarted = true;
    }

    /**
     * Restores each participant's parked flags and then clears the sequence state so normal
     * updates resume on the next frame.
     */
    private static void endScript() {
        for (int i = 0; i < scriptActorCounts[scriptId]; i++) {
            Actor actor = getActorById(scriptActorIds[scriptId][i]);
            actor.flags = actor.parkedFlags;
            actor.parkedFlags = 0;
            if (actor == Actor.player) {
                byte[] frame = scripts[scriptId][i];
                // The last keyframe's offset: with 5 frames of 8 bytes it starts at byte 32. The
                // player is placed there so it stays where the sequence left it.
                int offset = (frame.length / 8 - 1) * 8;
                Actor.player.x = packShort(frame[offset + 3], frame[offset + 4]) << 8;
                Actor.player.y = packShort(frame[offset + 5], frame[offset + 6]) << 8;
            }
        }
        scriptId = -1;
        scriptFrame = -1;
        int slot;
        if ((slot = actorSlots[scriptSlot]) >= 0) {
            deactivateActor((actors[slot]).slotHandle);
        }
        scriptSlot = -1;
        focusActor = null;
        scriptStarted = false;
        inScript = false;
        activeActorIndex = -1;
    }

    /**
     * Needs actorSlots already sized to actorCount; it empties the pool, clears counters and runs
     * one update so in-view actors are activated and the camera placed.
     */
    private static void resetLevel() {
        // Forces the first updateTileCache to redraw the whole visible range.
        cameraDirty = true;
        resetActors();
        Actor.player = null;
        frameNumber = 0;
        scriptId = -1;
        scriptFrame = -1;
        scriptSlot = -1;
        focusActor = null;
        scriptStarted = false;
        for (int i = 0; i < actorCount; i++) {
            actorSlots[i] = -1;
        }
        cameraLeftLimit = 0;
        cameraRightLimit = 0;
        cameraX = 0;
        Actor.killCount = 0;
        Actor.spawnedWaves = 0;
        Actor.digitThousand = 0;
        Actor.digitHundred = 0;
        Actor.digitTen4 = 0;
        Actor.digitTen = 0;
        Actor.digitOne = 0;
        Actor.killCount = 0;
        Actor.liveCount = 0;
        resetCameraBounds();
        // One update pass here activates the actors already in view before the first frame is
        // drawn.
        updateActors();
        shakeActive = false;
        System.gc();
    }

    /**
     * Removes the one-shot view clamps and any pending camera override.
     */
    private static void resetCameraBounds() {
        boundsY1 = 0;
        boundsY2 = Integer.MAX_VALUE;
        boundsX1 = 0;
        boundsX2 = Integer.MAX_VALUE;
        cameraPriorityX = 0;
        cameraPriorityY = 0;
        cameraTargetX = -1;
        cameraTargetY = -1;
    }

    /**
     * Clears every input mask and empties the queue, so nothing pressed earlier carries into the
     * next frame.
     */
    private static void resetInputState() {
        keysHeld = 0;
        keysPressed = 0;
        keyRepeatMask = 0;
        lastKeyPressed = 0;
        keyHoldFrames = 0;
        keyState = 0;
        for (int b = 0; b < KEY_QUEUE_SIZE; b++) {
            keyQueue[b] = 0;
        }
        keyQueueTail = 0;
        keyQueueHead = 0;
    }

    private static void updateActors() {
        // While a sequence plays, input is wiped every frame so keys cannot act through it.
        if (inScript && scriptStarted) {
            resetInputState();
        }
        // The next shell is read before update runs, because update may release the current shell
        // and relink it into the free list.
        for (int idx = activeListHead; idx >= 0; idx = drawQueueHead) {
            drawQueueHead = nextActorIndex[idx];
            Actor actor = actors[idx];
            // Participants replay keyframes instead of running their own logic.
            if (inScript && actor.scriptRow >= 0 && scriptStarted) {
                for (int i = 0; i < scriptActorCounts[scriptId]; i++) {
                    if (scriptActorIds[scriptId][i] == actor.slotIndex) {
                        actor.followScript();
                    }
                }
            } else {
                actor.update();
            }
        }
        // A sequence starts on its first frame (scriptFrame -1) and ends once scriptFrame reaches
        // scriptLengths[scriptId], when endScript restores the actors.
        if (scriptId >= 0) {
            if (scriptFrame < 0) {
                startScript();
            } else {
                scriptTick += 3;
                scriptFrame++;
                if (scriptFrame >= scriptLengths[scriptId]) {
                    endScript();
                }
            }
        }
        // Activation pass over every level actor id, using each actor's stored flags and bounds.
        for (int i = 0; i < actorCount; i++) {
            int flags = actorFlags[i];
            short idx;
            if ((idx = actorSlots[i]) < 0) {
                // Inactive actors are activated when they have flag 0x10 or their bounds overlap
                // the view, and none of flags 4, 1024 or 32 is set; the actor named by
                // activeActorIndex is activated unless flag 1024 is set.
                if ((((flags & 0x10) != 0 || overlapsRect(viewBounds, loadBounds(i, Actor.bboxA))) && (flags & 4) == 0 && (flags & 1024) == 0 && (flags & 32) == 0) || (activeActorIndex == i && (flags & 1024) == 0)) {
                    activateActor(i, false);
                }
            } else {
                Actor actor;
                // Active actors without 0x10 but with 0x20 are released and their shell reset.
                if ((flags & 0x10) == 0 && (flags & 0x20) != 0 && (actor = deactivateActor(idx)) != null) {
                    actor.reset();
                }
            }
        }
        // During a running sequence the camera follows focusActor through a priority -5 override.
        if (focusActor != null && scriptStarted) {
            trackMinX(focusActor.x >> 8, -5);
            trackMinY(focusActor.y >> 8, -5);
        }
        // The camera moves after all actors have updated, and the tile cache follows the new
        // camera position.
        updateCamera(true);
        updateTileCache(cameraX, cameraY);
        frameNumber++;
    }

    // Computes the closing letterbox around the player and advances to the next stage or level.
    static void completeStage() {
        // The focus point is the player raised by 16 pixels, kept in 1/256-pixel units.
        int py = (Actor.player.y >> 8) - 16 << 8;
        int dx1 = Math.abs((cameraX << 8) - Actor.player.x >> 8);
        int dy1 = Math.abs((cameraY << 8) - py >> 8);
        int dx2 = Math.abs((cameraX + 208 << 8) - Actor.player.x >> 8);
        int dy2 = Math.abs((cameraY + 208 << 8) - py >> 8);
        // Distances from that point to the view's corners in pixels, using 208 for both width and
        // height. Example: camera (0, 0) and player at (88, 120) give point (88, 104), dx1 88, dx2
        // 120, dy1 and dy2 104 and a radius of 120.
        viewRadius = Math.max(Math.max(dx1, dx2), Math.max(dy1, dy2));
        // In that example dy1 is 104, so the vertical bars sit at -16 and 224; dx1 is 88, so the
        // horizontal ones sit at -32 and 208.
        if (dy1 >= 104) {
            cameraBoundsTop = dy1 - viewRadius;
            cameraBoundsBottom = dy1 + viewRadius;
        } else {
            cameraBoundsTop = 208 - viewRadius * 2;
            cameraBoundsBottom = 208 + (viewRadius - dy2);
        }
        if (dx1 >= 88) {
            cameraBoundsLeft = dx1 - viewRadius;
            cameraBoundsRight = dx1 + viewRadius;
        } else {
            cameraBoundsLeft = 208 - viewRadius * 2;
            cameraBoundsRight = 208 + (viewRadius - dx2);
        }
        // Each call moves to the next stage. After stagesPerLevel[levelIndex] stages the level
        // ends, and after the sixth level levelIndex wraps to 0 with gameOverFlag set. Example:
        // level 0 has 3 stages, so the third call moves to level 1.
        imageStage++;
        levelPhaseCounter++;
        if (levelPhaseCounter >= stagesPerLevel[levelIndex]) {
            levelPhaseCounter = 0;
            ++levelIndex;
            if (levelIndex >= 6) {
                gameOverFlag = true;
                levelIndex = 0;
            }
            levelEndFlag = true;
            // From here on levelStartTime holds the level's elapsed milliseconds, which the
            // results screen scores.
            levelStartTime = System.currentTimeMillis() - levelStartTime;
        } else {
            levelEndFlag = false;
        }
        // A finished level goes to the results screen with the bars at zero; a stage change starts
        // with the bars closed at viewRadius.
        if (levelEndFlag) {
            setState(31);
            fadeOut = 0;
            return;
        }
        setState(38);
        fadeOut = viewRadius;
    }

    /**
     * smooth false snaps straight to the target; true eases toward it unless cameraLocked.
     */
    static void updateCamera(boolean smooth) {
        int desiredX;
        int desiredY;

        if (inScript) {
            // Positions are pixels. The focus point is placed 88 px from the left and 104 px from
            // the top, the centre of a 176x208 view. A negative cameraPriorityX or
            // cameraPriorityY means trackMinX or trackMinY supplied an override this frame.
            desiredX = cameraPriorityX < 0 ? cameraTargetX : (focusActor.x >> 8) + Actor.cameraOffsetX;
            desiredY = cameraPriorityY < 0 ? cameraTargetY : (focusActor.y >> 8) + Actor.cameraOffsetY;
        } else if (manualCamera) {
            desiredX = viewCenterX;
            desiredY = viewCenterY;
        } else {
            desiredX = cameraPriorityX < 0 ? cameraTargetX : (Actor.player.x >> 8) + Actor.cameraOffsetX;
            desiredY = cameraPriorityY < 0 ? cameraTargetY : (Actor.player.y >> 8) + Actor.cameraOffsetY;
        }
        // Turns the focus point into the view's left edge.
        desiredX -= 88;
        if (!inScript) {
            if (cameraX - (cameraLeftLimit >> 8) > 100) {
                cameraLeftLimit = cameraX - viewCenterX << 8;
            }
            // Outside sequences the view does not move left past cameraLeftLimit, which is stored
            // shifted by 8.
            if (desiredX < cameraLeftLimit >> 8) {
                desiredX = cameraLeftLimit >> 8;
            }
        }
        if (desiredX < 0) {
            desiredX = 0;
        }
        // Right clamp to the last left edge that keeps the view inside the map: a 40-tile map is
        // 640 pixels wide, so the edge stops at 463.
        if (desiredX >= pixelWidths[0] - 176) {
            desiredX = mapWidths[0] * 16 - 176 - 1;
        }
        desiredY -= 104;
        if (desiredY < 0) {
            desiredY = 0;
        }
        if (desiredY >= pixelHeights[0] - 208) {
            desiredY = mapHeights[0] * 16 - 208 - 1;
        }
        // Velocity becomes a quarter of the gap plus the previous velocity: a 40-pixel gap from
        // rest gives 10, and a 30-pixel gap then gives (30 + 10) / 4 = 10. From rest a gap of 3
        // pixels or less gives 0 because of integer division.
        if (smooth && !cameraLocked) {
            cameraVelocityX = desiredX - cameraX + cameraVelocityX;
            cameraVelocityY = desiredY - cameraY + cameraVelocityY;
            cameraVelocityX /= 4;
            cameraVelocityY /= 4;
            if (!inScript) {
                // Horizontal speed is limited to 30 px per frame in play and 200 during sequences;
                // vertical speed is not limited.
                if (cameraVelocityX < -30) {
                    cameraVelocityX = -30;
                }
                if (cameraVelocityX > 30) {
                    cameraVelocityX = 30;
                }
            } else {
                if (cameraVelocityX < -200) {
                    cameraVelocityX = -200;
                }
                if (cameraVelocityX > 200) {
                    cameraVelocityX = 200;
                }
            }
            cameraX += cameraVelocityX;
            cameraY += cameraVelocityY;
        } else {
            cameraX = desiredX;
            cameraY = desiredY;
            cameraVelocityX = 0;
            cameraVelocityY = 0;
        }
        // Each limit is applied once and then removed, so a caller must set it again every frame
        // it should hold.
        if (cameraY + 104 < boundsY1) {
            cameraY = boundsY1 - 104;
            boundsY1 = (0);
        }
        if (cameraY + 104 > boundsY2) {
            cameraY = boundsY2 - 104;
            boundsY2 = Integer.MAX_VALUE;
        }
        if (cameraX + 88 < boundsX1) {
            cameraX = boundsX1 - 88;
            boundsX1 = (0);
        }
        if (cameraX + 88 > boundsX2) {
            cameraX = boundsX2 - 88;
            boundsX2 = Integer.MAX_VALUE;
        }
        // Shake flips shakeStep each frame, moving the view 4 pixels one way and then the other,
        // until fadeCounter counts below zero.
        if (shakeActive) {
            shakeActive = --fadeCounter >= 0;
            shakeStep = -shakeStep;
            cameraY += shakeStep;
        }
        // Written after the shake, so activation on the next update uses the shaken view.
        viewBounds[0] = (short) cameraX;
        viewBounds[1] = (short) cameraY;
        viewBounds[2] = (short) (cameraX + 176);
        viewBounds[3] = (short) (cameraY + 208);
        viewCenterX = cameraX + 88;
        viewCenterY = cameraY + 104;
        // Overrides are reset here, so trackMinX and trackMinY must be called every frame to keep
        // effect.
        cameraPriorityX = 0;
        cameraPriorityY = 0;
        cameraTargetX = -1;
        cameraTargetY = -1;
        if (!inScript) {
            // Reaching the right limit puts the camera back at its previous position, so it cannot
            // pass cameraRightLimit - 176.
            if (cameraRightLimit != 0 && ((cameraX) >= cameraRightLimit - 176)) {
                cameraX = previousCameraX;
            }
            previousCameraX = cameraX;
        }
    }

    // Draws the visible actors sorted by their y position.
    private static void drawActors(Graphics g) {
        drawBackground(g, cameraX, cameraY);
        int sorted = -1;
        // Insertion sort into the sortNext list, ordered by ascending y so actors lower on screen
        // are drawn later and appear in front. An actor is inserted before others with equal y,
        // and actors with negative y are left out.
        for (int idx = activeListHead; idx >= 0; idx = nextActorIndex[idx]) {
            int y = (actors[idx]).y;
            if (y >= 0) {
                int p = sorted;
                int prev = (-1);
                while (p >= 0 && (actors[p]).y < y) {
                    prev = p;
                    p = sortNext[p];
                }
                if (prev < 0) {
                    sorted = idx;
                } else {
                    sortNext[prev] = (short) idx;
                }
                sortNext[idx] = (short) p;
            }
        }
        // The sorted list is walked with the shared drawQueueHead cursor.
        drawQueueHead = sorted;
        while (drawQueueHead >= 0) {
            // Types 16 and 17 are kept in the list but not drawn.
            if (actors[drawQueueHead].type != 16 && actors[drawQueueHead].type != 17) {
                actors[drawQueueHead].render(g);
            }
            drawQueueHead = sortNext[drawQueueHead];
        }
    }

    /**
     * Copies the visible 176x208 window out of the wrapped back buffer.
     */
    private static void drawBackground(Graphics g, int px, int py) {
        if (!rendering) {
            g.setColor((0));
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
            return;
        }
        // Buffer position of the view's top-left corner. Because bufferHeight equals the 208-pixel
        // view height, ey always equals sy, so the branches that split vertically are taken, and
        // with sy 0 the second piece has zero height.
        int sx = px % targetWidth;
        int sy = py % bufferHeight;
        int ex = (px + 176) % targetWidth;
        int ey = (py + 208) % bufferHeight;
        if (ex > sx) {
            if (ey > sy) {
                drawClippedImage(g, sx, sy, 176, 208, 0, 0);
            } else {
                drawClippedImage(g, sx, sy, 176, 208 - ey, 0, 0);
                drawClippedImage(g, sx, 0, 176, ey, 0, 208 - ey);
            }
        } else if (ey > sy) {
            drawClippedImage(g, sx, sy, 176 - ex, 208, 0, 0);
            drawClippedImage(g, 0, sy, ex, 208, 176 - ex, 0);
        } else {
            drawClippedImage(g, sx, sy, 176 - ex, 208 - ey, 0, 0);
            drawClippedImage(g, sx, 0, 176 - ex, ey, 0, 208 - ey);
            drawClippedImage(g, 0, sy, ex, 208 - ey, 176 - ex, 0);
            drawClippedImage(g, 0, 0, ex, ey, 176 - ex, 208 - ey);
        }
    }

    /**
     * Positions the whole buffer so that source point (sx, sy) falls on (dx, dy) and clips to the
     * w x h destination area.
     */
    private static void drawClippedImage(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
        g.setClip(dx, dy, w, h);
        g.drawImage(backBuffer, dx - sx, dy - sy, 20);
    }

    /**
     * Draws the scene and then black bars fadeOut pixels thick, measured inward from the letterbox
     * edges set by completeStage.
     */
    private static void drawLetterbox() {
        drawActors(currentGraphics);
        currentGraphics.setColor((0));
        currentGraphics.fillRect(cameraBoundsLeft, 0, fadeOut, 208);
        currentGraphics.fillRect(cameraBoundsRight - fadeOut, 0, fadeOut, 208);
        currentGraphics.fillRect(0, cameraBoundsTop, 208, fadeOut);
        currentGraphics.fillRect(0, cameraBoundsBottom - fadeOut, 208, fadeOut);
    }

    /**
     * reverse true starts the stripes open at 0 pixels; false starts them closed at 26.
     */
    private static void setTransition(boolean reverse) {
        if (reverse) {
            fadeOffset = 0;
        } else {
            fadeOffset = 26;
        }
        transitionDone = false;
    }

    /**
     * Eight bars 26 pixels apart; 8 * 26 = 208, so at a height of 26 they cover the whole view.
     */
    private static void drawStripes() {
        for (int i = 0; i < 8; i++) {
            currentGraphics.fillRect(0, i * 26, 176, fadeOffset);
        }
    }

    /**
     * Draws the scene, then moves the stripe height one pixel toward closed or open; the
     * transition is done after it passes 26 or drops below 0.
     */
    private static void updateFadeTransition(boolean fadeIn) {
        drawActors(currentGraphics);
        currentGraphics.setColor((0));
        if (fadeIn) {
            fadeOffset++;
            if (fadeOffset > 26) {
                transitionDone = true;
            }
            return;
        }
        fadeOffset--;
        if (fadeOffset < 0) {
            transitionDone = true;
        }
    }

    /**
     * Crossing diagonal lines every step pixels over a 208-pixel square, used as a shaded overlay
     * behind the overlay menus.
     */
    private static void drawDiamonds(Graphics g, int step, int color) {
        g.setColor(color);
        int size = Math.max(208, 176);
        int x = size;
        int y = size;
        int x1 = size;
        int y1 = x;
        int x2 = x;
        for (int i = 0; i < size; i += step) {
            g.drawLine(0 + i, 0, x1, y - i);
            g.drawLine(0, 0 + i, x1 - i, y);
            g.drawLine(y1 - i, 0, 0, x2 - i);
            g.drawLine(x, 0 + i, 0 + i, x2);
        }
    }

    private static void drawHud(Graphics g) {
        // One pixel of bar per 5 health: 100 health gives 20 pixels.
        healthBarWidth = Actor.healthAmount / 5;
        g.drawImage(titleImages[1], 5, 5, 20);
        g.drawImage(titleImages[2], 22, 12, 20);
        // One middle frame segment per 50 maximum health beyond the first 100, followed by an end
        // cap: maxHealth 150 gives one segment at x 40 and the cap at x 50.
        for (int i = 0; i < Actor.maxHealth / 50 - 2; i++) {
            g.drawImage(titleImages[9], 40 + i * 10, 15, 20);
        }
        g.drawImage(titleImages[10], 40 + (Actor.maxHealth / 50 - 2) * 10, 15, 20);
        g.setColor((0xFF << 16));
        // The second bar is score / 50 pixels, capped at 39: a score of 1000 draws 20.
        if (Actor.score / 50 <= 39) {
            g.drawRect(30, 27, Actor.score / 50, 1);
        } else {
            g.drawRect(30, 27, 39, 1);
        }
        g.setColor(29, 255, 39);
        // Three rows, each a pixel shorter than the one above, give the bar a slanted end.
        g.fillRect(30, 17, healthBarWidth, 1);
        g.fillRect(30, 18, healthBarWidth - 1, 1);
        g.fillRect(30, 19, healthBarWidth - 2, 1);
    }

    private static void drawLevelHud(Graphics g) {
        g.drawImage(titleImages[7], 38, 182, 20);
        g.drawImage(titleImages[13], 88, 182, 20);
        g.setColor((0xFF << 16));
        // The loading bar grows one pixel per step of loadProgress.
        g.fillRect(55, 188, loadProgress, 3);
        drawWrappedText(strings[menuCodesLevel[levelIndex]], 0, 88, 36, 1, 1, 80, false, 0, 0, false);
    }

    /**
     * Chooses its layout by the current state: a single centred item over the frozen scene in
     * pause, the full main menu list, the help list, or the sound list with its on or off label.
     */
    private void drawMenuList(Graphics g, int[] itemIds, int selected, int x, int y, int background) {
        if (state == 11) {
            drawDiamonds(g, 2, 8421504);
            g.setColor(0);
            g.fillRect(0, 0, 176, 40);
            g.fillRect(0, 165, 176, 43);
            drawBackdrop(g, false, false, true);
            g.setColor(background);
            drawWrappedText(strings[itemIds[selected]], 0, x, y, 1, 1, 80, false, 0, 0, true);
        } else if (state == 7) {
            g.setColor(background);
            for (int i = 0; i < menuCodesMain.length; i++) {
                drawWrappedText(strings[itemIds[i]], 0, x, y + i * 18, 1, 1, 80, false, 0, 1, true);
            }
            drawWrappedText(strings[itemIds[selected]], 0, x, y + selected * 18, 1, 1, 80, false, 0, 0, true);
        } else if (state == 27) {
            for (int i = 0; i < itemIds.length; i++) {
                drawWrappedText(strings[itemIds[i]].toUpperCase(), 0, x, y + i * 18, 1, 1, 80, false, 0, 1, true);
            }
            drawWrappedText(strings[itemIds[selected]].toUpperCase(), 0, x, y + selected * 18, 1, 1, 80, false, 0, 0, true);
        } else {
            for (int i = 0; i < itemIds.length; i++) {
                drawWrappedText(strings[itemIds[i]].toUpperCase(), 0, x, y + i * 18, 1, 1, 80, false, 0, 1, true);
                drawWrappedText((soundOn ? strings[4] : strings[5]).toUpperCase(), 0, x + 60, y, 1, 1, 80, false, 0, 1, true);
            }
            drawWrappedText(strings[itemIds[selected]].toUpperCase(), 0, x, y + selected * 18, 1, 1, 80, false, 0, 0, true);
            drawWrappedText((soundOn ? strings[4] : strings[5]).toUpperCase(), 0, x + 60, y, 1, 1, 80, false, 0, 0, true);
        }
    }

    private void drawMenu() {
        for (int i = 0; i < menuCount; i++) {
            drawWrappedText(strings[menuCodesLevel[i]], 0, 88, 61 + i * 18, 1, 1, 80, false, 0, 1, false);
        }
        drawWrappedText(strings[menuCodesLevel[menuSelection]], 0, 88, 61 + menuSelection * 18, 1, 1, 80, false, 0, 0, false);
        drawFooterLabels(strings[8], strings[9]);
        // Navigation is limited to unlockedLevels rows, so locked levels cannot be chosen even
        // though all six names are drawn.
        navigateMenu(unlockedLevels);
        // 1180160 includes the 1048576 and 131072 bits, so codes -5, '5', -6 and '*' all confirm.
        if (isPressed(1180160)) {
            levelIndex = menuSelection;
            playOrStopMusic(currentSoundId, false);
            setState(9);
        }
        if (isPressed(65536)) {
            setState(7);
        }
    }

    /**
     * Moves the cursor with the 1 and 2 bits and wraps at both ends: with 3 items, up from 0 goes
     * to 2. Returns whether the cursor moved.
     */
    private static boolean navigateMenu(int count) {
        if (isPressed(1)) {
            menuSelection--;
            if (menuSelection < 0) {
                // With a count below 1, moving up puts the cursor at that count.
                if (count < 1) {
                    menuSelection = count;
                } else {
                    menuSelection = count - 1;
                }
            }
            return true;
        }
        if (isPressed(2)) {
            menuSelection++;
            if (menuSelection >= count) {
                menuSelection = 0;
            }
            return true;
        }
        return false;
    }

    private void handleMenuInput(int code) {
        // code is the string id of the highlighted item; each handled id leads to a state change,
        // and ids without a case do nothing.
        if (isPressed(1180160)) {
            switch (code) {
                case 44:
                    resetStats();
                    returnState = state;
                    setState(8);
                    break;
                case 45:
                    resetStats();
                    setState(43);
                    break;
                case 46:
                    returnState = 7;
                    setState(27);
                    break;
                case 47:
                    setState(28);
                    break;
                case 48:
                    setState(6);
                    break;
                case 49:
                    setState(42);
                    break;
                case 16:
                    setState(10);
                    playMusic(currentSoundId);
                    break;
                case 18:
                    setState(27);
                    break;
                case 19:
                    playOrStopMusic(currentSoundId, false);
                    setState(9);
                    break;
                case 20:
                    unloadLevel(true);
                    levelIndex = 0;
                    setState(7);
                    playMusic(0);
                    break;
                case 21:
                    setState(42);
                    break;
                case 50:
                    setState(29);
                    break;
                case 51:
                    setState(30);
                    break;
                case 52:
                    returnState = state;
                    setState(18);
                    break;
            }
        }
        // The 65536 bit (codes -7 and '#') backs out to returnState; leaving the pause menu this
        // way restarts the music when sound is on.
        if (isPressed(65536)) {
            if (state == 11 && soundOn) {
                playMusic(currentSoundId);
            }
            setState(returnState);
        }
    }

    /**
     * Draws the message panel at the bottom of the screen while messageActive is set.
     */
    private static void drawMessage(Graphics g, int textId, int pageCount) {
        if (messageActive) {
            g.setColor(0);
            g.fillRect(0, 158, 176, 50);
            g.drawImage(titleImages[5], 0, 158, 20);
            g.drawImage(titleImages[4], 156, 208, 33);
            drawWrappedText(strings[textId], 0, 8, 160, 4, 20, 120, true, 0, 0, false);
            // Confirm advances pages until messageTimer reaches pageCount, then closes the box and
            // ends the sequence by clearing inScript.
            if (isPressed(1179648)) {
                if (messageTimer < pageCount) {
                    messageTimer++;
                    return;
                }
                messageTimer = 0;
                messageActive = false;
                inScript = false;
            }
        }
    }

    /**
     * The first label is right-aligned at the right edge and the second left-aligned at the left
     * edge, both on the bottom line of the default font.
     */
    private static void drawFooterLabels(String leftKey, String rightKey) {
        if (leftKey != null) {
            drawWrappedText(leftKey.toUpperCase(), 0, 174, 208 - Font.getDefaultFont().getHeight(), 8, 1, 80, false, 0, 0, false);
        }
        if (rightKey != null) {
            drawWrappedText(rightKey.toUpperCase(), 0, 2, 208 - Font.getDefaultFont().getHeight(), 4, 1, 80, false, 0, 0, false);
        }
    }

    /**
     * compact is the layout for the overlays drawn over the frozen scene; otherwise decorated and
     * hideFooter choose between the panel positions of the full screens.
     */
    private static void drawBackdrop(Graphics g, boolean decorated, boolean hideFooter, boolean compact) {
        if (!compact) {
            if (decorated) {
                g.drawImage(titleImages[5], 0, 29, 20);
                g.drawImage(titleImages[6], 88, 208, 33);
            } else {
                g.drawImage(titleImages[5], 0, 55, 20);
            }
            if (!hideFooter) {
                g.drawImage(titleImages[5], 0, 175, 20);
                g.drawImage(titleImages[1], 75, 166, 20);
            } else {
                g.drawImage(titleImages[5], 0, 145, 20);
                g.drawImage(titleImages[6], 88, 208, 33);
            }
        } else {
            g.drawImage(titleImages[5], 0, 40, 20);
            g.drawImage(titleImages[1], 75, 25, 20);
            g.drawImage(titleImages[5], 0, 165, 20);
            g.drawImage(titleImages[11], 88, 162, 17);
            g.drawImage(titleImages[4], 88, 187, 17);
        }
        g.drawImage(titleImages[0], 0, 0, 20);
        g.drawImage(titleImages[12], 107, 0, 20);
    }

    // Draws up to maxLines lines, split at '|' when justify is set or word-wrapped after wrapWidth characters.
    private static boolean drawWrappedText(String text, int start, int x, int y, int align, int maxLines, int wrapWidth, boolean justify, int frameIndex, int color, boolean useSprites) {
        // fontBase selects the glyph set for drawGlyphs.
        fontBase = frameIndex;
        currentGraphics.setClip(0, 0, 176, 208);
        // Sprite text uses sheet 15 with its image swapped: colour 1 takes cursorImages[1],
        // anything else cursorImages[0].
        if (useSprites) {
            if (color == 1) {
                levelSprites[15].sheetImage = cursorImages[1];
            } else {
                levelSprites[15].sheetImage = cursorImages[0];
            }
            currentSpriteSheet = levelSprites[15];
            useDefaultFont = false;
        } else {
            currentFont = defaultFont;
            // With the default font, colour 0 is white and any other value red.
            if (color == 0) {
                currentGraphics.setColor((0xFF << 16) | (0xFF << 8) | 0xFF);
            } else {
                currentGraphics.setColor((0xFF << 16));
            }
            useDefaultFont = true;
        }
        currentGraphics.setFont(currentFont);
        int end = start;
        int stringLength = text.length();
        for (; maxLines > 0; maxLines--) {
            if (justify) {
                // Justified text breaks only at '|'; the separator is skipped after the line is
                // drawn.
                for (; end < stringLength && text.charAt(end) != '|'; end++) {
                }
            } else if ((end += wrapWidth) < stringLength) {
                for (; end > start && text.charAt(end) != ' '; end--) {
                }
                if (end > start) {
                    end++;
                }
            } else {
                end = stringLength;
            }
            // Stops once a line would start below the screen; lines at y 0 or above are consumed
            // without drawing, which lets the scrolling screens pass a y that decreases each
            // frame.
            if (y > 208) {
                return false;
            }
            if (y > 0) {
                drawGlyphs(text, start, end, x, y, align);
            }
            // Returns true only when the text ran out while still above the screen, which tells a
            // caller the whole text has scrolled away.
            if (end == stringLength) {
                if (y < 0) {
                    return true;
                }
                return false;
            }
            // Line height is 13 pixels for sprite text and 18 for the default font.
            if (useSprites) {
                y += 13;
            } else {
                y += 18;
            }
            if (justify) {
                end++;
            }
            start = end;
        }
        if (y < 0) {
            return true;
        }
        return false;
    }

    /**
     * Measures the line for alignment, then draws it either as one string in the default font or
     * glyph by glyph from the sprite sheet.
     */
    private static void drawGlyphs(String text, int start, int end, int x, int y, int align) {
        int width = 0;
        int index = 0;
        for (int i = start; i < end; i++) {
            try {
                // glyphZeroMarks is indexed by position in the whole text and lineGlyphs by position
                // in the line; each holds 800 entries.
                glyphZeroMarks[i] = false;
                char ch = text.charAt(i);
                if (!useDefaultFont) {
                    // Sprite glyphs: a-z are 0-25, A-Z 26-51 and 0-9 52-61; other characters use
                    // their position in the lookup string. fontBase picks a set of glyphSetSize
                    // glyphs. A character not found becomes glyph 0 without a break mark, so it is
                    // not drawn but still takes glyph 0's width.
                    if (ch >= 'a' && ch <= 'z') {
                        index = ch - 'a' + 0;
                    } else if (ch >= 'A' && ch <= 'Z') {
                        index = ch - 'A' + 26;
                    } else if (ch >= '0' && ch <= '9') {
                        index = ch - '0' + 52;
                    } else {
                        index = "\u7ee7\u7eed\u6e38\u620f\u65b0\u7684\u5192\u9669\u8bbe\u7f6e\u64cd\u4f5c\u5e2e\u52a9\u6392\u884c\u699c\u5173\u4e8e\u9000\u51fa\u4e3b\u83dc\u5355\u58f0\u97f3\u5f00\u5173\u8fde\u51fb".indexOf(ch);
                    }
                    if (index == 0) {
                        glyphZeroMarks[i] = true;
                    } else if (index < 0) {
                        index = 0;
                    }
                    lineGlyphs[i - start] = (short) (index + fontBase * glyphSetSize);
                }
                // Width is needed for centring (align 1) and right alignment (align 8); align 4
                // draws from x as given, so measuring is skipped.
                if (index >= 0 && align != 4) {
                    if (useDefaultFont) {
                        width += currentFont.charWidth(ch) - 1;
                    } else {
                        width += currentSpriteSheet.coords[(index + fontBase * glyphSetSize) * 4 + 3];
                    }
                    width++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (align == 8) {
            x -= width;
        } else if (align == 1) {
            x -= width / 2;
        }
        // The default font draws the whole line in one call, with anchor 20 at top-left.
        if (useDefaultFont) {
            currentGraphics.setFont(currentFont);
            currentGraphics.drawString(text.substring(start, end), x, y, 20);
            return;
        }
        // Each glyph advances x by its width from the sheet's coords table plus one pixel,
        // matching the measurement above.
        for (int i = start; i < end; i++) {
            short glyph;
            if ((glyph = lineGlyphs[i - start]) % glyphSetSize != 0 || glyphZeroMarks[i]) {
                currentSpriteSheet.drawFrame(glyph, x, y, false, false);
            }
            if (glyph >= 0) {
                x += currentSpriteSheet.coords[glyph * 4 + 3];
                x++;
            }
        }
    }

    /**
     * Sets the player's starting stats for the chosen level.
     */
    private static void resetStats() {
        Actor.healthPerLevel = 50;
        Actor.statPerLevel = 5;
        Actor.killCount = 0;
        Actor.digitOne = 0;
        // The score restarts only when starting from the first level; later levels keep the
        // accumulated score.
        if (levelIndex <= 0) {
            Actor.score = 0;
        } else {
            Actor.score = Actor.score;
        }
        // Stats grow with the level: at levelIndex 2 health and max health are 200, baseDamage 15,
        // strongDamage 20 and jumpDamage 15.
        Actor.healthAmount = 100 + Actor.healthPerLevel * levelIndex;
        Actor.maxHealth = 100 + Actor.healthPerLevel * levelIndex;
        Actor.baseDamage = 5 + Actor.statPerLevel * levelIndex;
        Actor.strongDamage = 10 + Actor.statPerLevel * levelIndex;
        Actor.jumpDamage = 5 + Actor.statPerLevel * levelIndex;
        Actor.hitTotal = 0;
        Actor.triggerTotal = 0;
        if (Actor.mounted) {
            Actor.mounted = false;
            Actor.riderActive = false;
            Actor.targetFound = false;
            Actor.rideStrike = false;
        }
    }

    /**
     * After 24 frames, or once showValueImage is cleared, the counter restarts and the value flags
     * are cleared, so a value image shows for at most 24 frames at a time.
     */
    private static void drawShowValues(Graphics g) {
        if (!showValueImage || valueFrame >= 24) {
            valueFrame = 0;
            showValueImage = false;
            showValue1 = false;
            showValue2 = false;
            return;
        }
        if (showValue1) {
            g.drawImage(valueImages[0], 126, 78, 33);
        }
        if (showValue2) {
            g.drawImage(valueImages[1], 126, 78, 33);
        }
        if (Actor.idleLong) {
            g.drawImage(titleImages[3], 126, 78, 33);
        }
    }

    /**
     * Every state change restarts stateTimer and the menu cursor, clears the level-select flag and
     * rewinds loadProgress; the level loader depends on the last so each load in state 9 starts
     * from step 0.
     */
    static void setState(int newState) {
        state = newState;
        stateTimer = 0;
        menuSelection = 0;
        menuSelectFlag = false;
        loadProgress = 0;
    }

    /**
     * The lowest priority value wins for the current frame; updateCamera resets the priority to 0,
     * so any negative value overrides the default target until the next camera update.
     */
    private static void trackMinX(int fx, int sb) {
        if (sb < cameraPriorityX) {
            cameraPriorityX = sb;
            cameraTargetX = fx;
        }
    }

    private static void trackMinY(int fy, int sb) {
        if (sb < cameraPriorityY) {
            cameraPriorityY = sb;
            cameraTargetY = fy;
        }
    }

    /**
     * Moves a [x1, y1, x2, y2] rectangle in place.
     */
    static void offsetBounds(short[] b, int dx, int dy) {
        b[0] += dx;
        b[2] += dx;
        b[1] += dy;
        b[3] += dy;
    }

    /**
     * Copies level actor i's bounds into out, so callers can reuse one scratch array.
     */
    private static short[] loadBounds(int i, short[] out) {
        out[0] = actorBounds[i * 4];
        out[1] = actorBounds[i * 4 + 1];
        out[2] = actorBounds[i * 4 + 2];
        out[3] = actorBounds[i * 4 + 3];
        return out;
    }

    /**
     * Moves fadeOut by 6 pixels per frame. Opening switches to loading (state 9) once fadeOut has
     * reached viewRadius; closing switches to play once it is at or below 0. The check comes
     * before the step, so one more step is applied in the switching frame.
     */
    private static void updateFade(boolean open) {
        if (open) {
            if (viewRadius <= fadeOut) {
                setState(9);
            }
            fadeOut += 6;
            return;
        }
        if (fadeOut <= 0) {
            setState(10);
        }
        fadeOut -= 6;
    }

    /**
     * Both tests use the masks fixed by this frame's updateInput.
     */
    static boolean isHeld(int a) {
        return (keysHeld & a) != 0;
    }

    static boolean isPressed(int a) {
        return (keysPressed & a) != 0;
    }

    /**
     * Inclusive range: randomRange(2, 5) takes a non-negative value modulo 4 and adds 2, giving 2
     * to 5.
     */
    static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Draws the w x h region at (srcX, srcY) of image at (x, y) by positioning the whole image and
     * relying on the caller's clip, with optional mirroring.
     */
    static void drawRotatedImage(DirectGraphics dg, Image image, int srcX, int srcY, int w, int h, int flags, int x, int y,
            Graphics g) {
        int flipX;
        int flipY;
        // Two flag encodings are accepted, chosen by SpriteSheet.simpleFlipFlags: bits 2 and 1, or
        // bits 0x2000 and 0x4000.
        if (SpriteSheet.simpleFlipFlags) {
            flipX = (flags & 2) != 0 ? 1 : 0;
            flipY = (flags & 1) != 0 ? 1 : 0;
        } else {
            flipX = (flags & 0x2000) != 0 ? 1 : 0;
            flipY = (flags & 0x4000) != 0 ? 1 : 0;
        }
        // 8192 and 16384 are the DirectGraphics horizontal and vertical flip values.
        int transform = 0 | (flipX != 0 ? 8192 : 0) | (flipY != 0 ? 16384 : 0);
        int drawX;
        // A mirrored image puts the region at the far side, so the offset counts from the opposite
        // edge: width 64, srcX 16 and w 16 flipped horizontally give drawX = x - 32.
        if ((transform & 0x2000) == 0 && transform != 180) {
            drawX = x - srcX;
        } else {
            drawX = x - (image.getWidth() - srcX - w);
        }
        int drawY;
        if ((transform & 0x4000) == 0 && transform != 180) {
            drawY = y - srcY;
        } else {
            drawY = y - (image.getHeight() - srcY - h);
        }
        // An unflipped image goes through plain Graphics only while baseLayerDrawing is set; every
        // other draw goes through DirectGraphics.
        if (transform == 0 && baseLayerDrawing) {
            g.drawImage(image, drawX, drawY, 20);
            return;
        }
        dg.drawImage(image, drawX, drawY, 20, transform);
    }

    /**
     * Releases the music player before the MIDlet is destroyed.
     */
    private static void exitGame() {
        playOrStopMusic(currentSoundId, false);
        DevilHunter.instance.destroyApp(true);
    }

    /**
     * Hiding the canvas during play (state 10) moves the game to the pause menu and stops the
     * music; a frame is then painted at once.
     */
    protected final void hideNotify() {
        if (state == 10) {
            setState(11);
        }
        if (soundOn) {
            playOrStopMusic(currentSoundId, true);
        }
        repaint();
        serviceRepaints();
    }

    // Scores are stored as five decimal digits each after the unlocked level byte.
    private static void saveScores(int[] playerScores) {
        saveData[0] = (byte) unlockedLevels;
        for (int i = 0; i < playerScores.length; i++) {
            // Example: 12345 is stored as the digits 1, 2, 3, 4 and 5. Each score must lie in
            // 0..99999 to fit five digits, and six scores fill the 30 digit slots.
            scoreDigits[i * 5] = playerScores[i] / 10000;
            scoreDigits[i * 5 + 1] = (playerScores[i] - scoreDigits[i * 5] * 10000) / 1000;
            scoreDigits[i * 5 + 2] = (playerScores[i] - scoreDigits[i * 5] * 10000 - scoreDigits[i * 5 + 1] * 1000) / 100;
            scoreDigits[i * 5 + 3] = (playerScores[i] - scoreDigits[i * 5] * 10000 - scoreDigits[i * 5 + 1] * 1000 - scoreDigits[i * 5 + 2] * 100) / 10;
            scoreDigits[i * 5 + 4] = playerScores[i] - scoreDigits[i * 5] * 10000 - scoreDigits[i * 5 + 1] * 1000 - scoreDigits[i * 5 + 2] * 100 - scoreDigits[i * 5 + 3] * 10;
        }

        for (int i = 0; i < scoreDigits.length; i++) {
            saveData[i + 1] = (byte) scoreDigits[i];
        }
    }

    /**
     * Rebuilds unlockedLevels and the six scores from the layout saveScores writes.
     */
    private static void loadScores() {
        unlockedLevels = saveData[0];
        for (int i = 0; i < scoreDigits.length; i++) {
            scoreDigits[i] = saveData[i + 1];
        }
        for (int i = 0; i < scores.length; i++) {
            scores[i] = scoreDigits[i * 5] * 10000 + scoreDigits[i * 5 + 1] * 1000 + scoreDigits[i * 5 + 2] * 100 + scoreDigits[i * 5 + 3] * 10 + scoreDigits[i * 5 + 4];
        }
    }

    /**
     * Keeps one 31-byte record in the store named Level, creating the store if needed; the first
     * save adds record 1 and later saves overwrite it.
     */
    public static void saveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Level", true);
            saveScores(scores);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveData, 0, 31);
            } else {
                rs.setRecord(1, saveData, 0, 31);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty store means nothing was saved, so all six scores become 0 and unlockedLevels keeps
     * its current value.
     */
    private static void loadSaveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Level", true);
            if (rs.getNumRecords() == 0) {
                for (int i = 0; i < 6; i++) {
                    scores[i] = 0;
                }
                rs.closeRecordStore();
            } else {
                rs.getRecord(1, saveData, 0);
                loadScores();
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each paint is one frame: it takes one input snapshot, runs the branch for the current state,
     * then updates frame timing and stateTimer.
     */
    protected final void paint(Graphics g) {
        currentGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Input is read here, once per frame, so isPressed and isHeld give the same answer to
        // every check within one paint.
        updateInput();
        // Compared at the end so stateTimer stays 0 in any frame that switched state.
        int previousState = state;
        switch (state) {
            // Free movement: a held direction moves the player and the view centre by stateTimer *
            // 2 pixels, up to 72, so speed grows while a key is held and drops back when none is;
            // the 8192 bit ('9') returns to play.
            case -1: {
                if (stateTimer > 36) {
                    stateTimer = 36;
                }
                int step = stateTimer * 2;
                if (isPressed(8192)) {
                    setState(10);
                } else if (isHeld(4)) {
                    Actor.player.x -= step << 8;
                    viewCenterX -= step;
                } else if (isHeld(8)) {
                    Actor.player.x += step << 8;
                    viewCenterX += step;
                } else if (isHeld(1)) {
                    Actor.player.y -= step << 8;
                    viewCenterY -= step;
                } else if (isHeld(2)) {
                    Actor.player.y += step << 8;
                    viewCenterY += step;
                } else {
                    stateTimer = 0;
                }
                updateCamera(false);
                updateTileCache(cameraX, cameraY);
                drawActors(g);
                break;
            }
            // Shows the logo; once stateTimer passes 12 it switches to state 2 and, in the same
            // frame, reads the sprite index resource /a.
            case 0:
            case 1:
                try {
                    if (logoImage == null) {
                        logoImage = Image.createImage("/logo.png");
                    }
                    g.setColor(16777215);
                    g.clipRect(0, 0, 176, 208);
                    g.drawImage(logoImage, 0, 0, 0);
                    if (stateTimer > 12) {
                        setState(2);
                        // Layout of /a: an entry count, then a type byte and an eight-byte key per
                        // entry, then each entry's body in the same order.
                        splashStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
                        splashCount = splashStream.readUnsignedShort();
                        splashTypes = new byte[splashCount];
                        SpriteSheet.entryKeys = new long[splashCount];
                        for (int i = 0; i < splashCount; i++) {
                            splashTypes[i] = splashStream.readByte();
                            SpriteSheet.entryKeys[i] = splashStream.readLong();
                        }
                        levelSprites = new SpriteSheet[splashCount];
                        SpriteSheet.frameCounts = new int[splashCount];
                        for (int i = 0; i < splashCount; i++) {
                            // A set high bit marks an entry that shares another entry's sheet.
                            if ((splashTypes[i] & 0x80) != 0) {
                                levelSprites[i] = levelSprites[splashTypes[i] & 0x7f];
                                SpriteSheet.frameCounts[i] = splashStream.readInt();
                            } else {
                                try {
                                    // A non-shared entry begins with a two-byte value that is read
                                    // and dropped before the sheet data; a sheet that fails to
                                    // load leaves its slot null.
                                    splashStream.readUnsignedShort();
                                    SpriteSheet sheet = new SpriteSheet();
                                    levelSprites[i] = sheet;
                                    sheet.load(splashStream);
                                    SpriteSheet.frameCounts[i] = sheet.frameCount;
                                } catch (IOException e) {
                                } catch (Exception e) {
                                }
                            }
                        }
                        splashStream.close();
                        splashStream = null;
                    }
                    break;
                } catch (IOException e) {
                    break;
                }
            // Loads title_1..title_14 into titleImages[0..13], the value images, the strings and
            // the glyph and overlay images, then moves to the sound prompt. A failed image ends
            // the rest of its group, leaving later slots null.
            case 2:
                try {
                    titleImages = new Image[14];
                    for (int i = 1; i <= titleImages.length; i++) {
                        if (titleImages[i - 1] == null) {
                            titleImages[i - 1] = Image.createImage(new StringBuffer().append("/title_").append(i)
                                    .append(".png").toString());
                        }
                    }
                    valueImages = new Image[2];
                    for (int i = 0; i < valueImages.length; i++) {
                        if (valueImages[i] == null) {
                            valueImages[i] = Image.createImage(new StringBuffer().append("/value_").append(i)
                                    .append(".png").toString());
                        }
                    }
                    splashImage = Image.createImage("/logo_2007.png");
                } catch (IOException e) {
                }
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                loadStrings();
                try {
                    if (cursorImages[0] == null) {
                        cursorImages[0] = Image.createImage("/f.png");
                    }
                    if (cursorImages[1] == null) {
                        cursorImages[1] = Image.createImage("/bf.png");
                    }
                    if (overlayImages[0] == null) {
                        overlayImages[0] = Image.createImage("/or.png");
                    }
                    if (overlayImages[1] == null) {
                        overlayImages[1] = Image.createImage("/or_01.png");
                    }
                } catch (IOException e) {
                }
                g.setColor(16777215);
                g.clipRect(0, 0, 176, 208);
                g.drawImage(logoImage, 0, 0, 0);
                setState(35);
                break;
            // Text screen reached from menu code 48; the 65536 bit returns to the main menu.
            case 6: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawBackdrop(g, false, false, false);
                drawWrappedText(strings[menuCodesMain[5]].toUpperCase(), 0, 95, 48, 1, 1, 80, false, 0, 0, true);
                drawWrappedText(strings[0], 0, 10, 65, 4, 8, 80, true, 0, 0, false);
                drawFooterLabels(strings[10], null);
                if (isPressed(65536)) {
                    setState(7);
                }
                break;
            }
            case 7: {
                // Entering the key sequence in levelSelectKeys opens the level select.
                if (isPressed(levelSelectKeys[menuRepeatCounter])) {
                    // menuRepeatCounter counts matching presses; the fourth one (counter 3 before
                    // the increment) sets menuSelectFlag and restarts the count, and any other new
                    // press starts it over.
                    if (menuRepeatCounter++ >= 3) {
                        menuSelectFlag = true;
                        menuRepeatCounter = 0;
                    }
                } else if (hasKeyPressed()) {
                    menuRepeatCounter = 0;
                }
                // Set every frame so screens opened from here come back to the main menu.
                returnState = 7;
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                // The highlight image moves 18 pixels per item, matching the row spacing
                // drawMenuList uses.
                g.drawImage(titleImages[8], 88, 49 + 18 * menuSelection, 3);
                drawBackdrop(g, true, false, false);
                drawMenuList(g, menuCodesMain, menuSelection, 95, 55, 16777215);
                drawFooterLabels(strings[8], strings[9]);
                navigateMenu(menuCodesMain.length);
                handleMenuInput(menuCodesMain[menuSelection]);
                if (menuSelectFlag) {
                    setState(8);
                }
                break;
            }
            // Level select; drawMenu handles both drawing and input.
            case 8:
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawBackdrop(g, false, false, false);
                drawMenu();
                break;
            // Level intro and loading: each frame redraws the intro text and progress bar and runs
            // one loader step; resetStats also runs each frame, so the stats match levelIndex when
            // play begins.
            case 9: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawWrappedText(strings[35 + levelIndex], 0, 10, 68, 2, 10, 100, true, 0, 0, false);
                g.setColor(0);
                g.setClip(0, 0, 176, 66);
                g.fillRect(0, 0, 176, 66);
                g.drawImage(titleImages[0], 0, 0, 20);
                g.drawImage(titleImages[12], 107, 0, 20);
                g.drawImage(titleImages[5], 0, 55, 20);
                g.setClip(0, 170, 176, 38);
                g.fillRect(0, 170, 176, 38);
                g.drawImage(titleImages[5], 0, 175, 20);
                drawLevelHud(g);
                resetStats();
                loadLevelStep();
                break;
            }
            case 10:
                // The 131072 bit (codes -6 and '*') pauses, but not while a sequence or message is
                // running.
                if (!inScript && !messageActive && isPressed(131072)) {
                    if (soundOn) {
                        playOrStopMusic(currentSoundId, true);
                    }
                    setState(11);
                }
                // updateTimeMs and paintTimeMs end up holding how long the update and the drawing
                // took in milliseconds.
                updateTimeMs = System.currentTimeMillis();
                updateActors();
                updateTimeMs = System.currentTimeMillis() - updateTimeMs;
                paintTimeMs = System.currentTimeMillis();
                if (stateTimer % 12 >= 0) {
                    showValueImage = true;
                }
                drawActors(g);
                drawHud(g);
                drawShowValues(g);
                drawMessage(g, messageTextId, messagePageCount);
                valueFrame++;
                paintTimeMs = System.currentTimeMillis() - paintTimeMs;
                break;
            // The scene stays frozen because updateActors is not called; only drawing and menu
            // handling run.
            case 11: {
                drawActors(g);
                drawMenuList(g, pauseMenuItems, menuSelection, 95, 186, 0);
                navigateMenu(pauseMenuItems.length);
                handleMenuInput(pauseMenuItems[menuSelection]);
                returnState = 10;
                drawFooterLabels(strings[8], strings[9]);
                break;
            }
            // Sound settings, drawn over the menu backdrop or over the frozen scene depending on
            // where they were opened from.
            case 18:
                if (returnState == 7) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    drawBackdrop(g, false, false, false);
                    drawWrappedText(strings[52], 0, 95, 47, 1, 1, 80, false, 0, 1, true);
                } else {
                    drawActors(g);
                    drawDiamonds(g, 2, 8421504);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 40);
                    g.fillRect(0, 165, 176, 43);
                    g.drawImage(titleImages[5], 0, 40, 20);
                    g.drawImage(titleImages[1], 75, 25, 20);
                    g.drawImage(titleImages[5], 0, 165, 20);
                    g.drawImage(titleImages[0], 0, 0, 20);
                    g.drawImage(titleImages[12], 107, 0, 20);
                }
                g.setColor(16777215);
                drawFooterLabels(strings[8], strings[9]);
                drawMenuList(g, soundMenuItems, menuSelection, 67, 75, 0);
                if (isPressed(65536)) {
                    if (returnState == 7) {
                        setState(7);
                        break;
                    }
                    if (soundOn) {
                        playOrStopMusic(currentSoundId, true);
                    }
                    setState(11);
                    break;
                }
                if (!isPressed(131072) && !isPressed(1048576)) {
                    break;
                }
                // Either confirm bit toggles sound; switching on from the main menu starts the
                // current track, switching off stops it.
                soundOn = !soundOn;
                if (soundOn) {
                    if (returnState == 7) {
                        playMusic(currentSoundId);
                        break;
                    }
                    // Switching on from the pause path returns at once, skipping the frame timing
                    // and stateTimer update below; music then restarts when play resumes through
                    // the pause menu.
                    return;
                }
                playOrStopMusic(currentSoundId, true);
                break;
            // Title screen: reloads the saved record each frame, shows the prompt on every third
            // frame and goes to the main menu on any new key press.
            case 26: {
                loadSaveRecord();
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(splashImage, 0, 0, 0);
                g.drawImage(titleImages[6], 88, 208, 33);
                String prompt = "\u8bf7\u6309\u4efb\u610f\u952e\u5f00\u59cb";
                if (stateTimer % 3 == 0) {
                    drawWrappedText(prompt, 0, 88, 168, 1, 1, 80, false, 0, 16777215, false);
                }
                if (hasKeyPressed()) {
                    setState(7);
                }
                break;
            }
            // From the main menu it draws a plain backdrop; from pause it draws the frozen scene
            // and sets returnState to 11, so backing out returns to the pause menu.
            case 27: {
                if (returnState == 7) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    drawBackdrop(g, false, false, false);
                    drawWrappedText(strings[1].toUpperCase(), 0, 95, 47, 1, 1, 80, false, 0, 0, true);
                } else {
                    drawActors(g);
                    drawDiamonds(g, 2, 8421504);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 40);
                    g.fillRect(0, 165, 176, 43);
                    g.drawImage(titleImages[5], 0, 40, 20);
                    g.drawImage(titleImages[1], 75, 25, 20);
                    g.drawImage(titleImages[5], 0, 165, 20);
                    g.drawImage(titleImages[0], 0, 0, 20);
                    g.drawImage(titleImages[12], 107, 0, 20);
                    returnState = 11;
                }
                drawMenuList(g, helpMenuItems, menuSelection, 95, 75, 0);
                drawFooterLabels(strings[10], strings[11]);
                navigateMenu(helpMenuItems.length);
                handleMenuInput(helpMenuItems[menuSelection]);
                break;
            }
            case 28: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawBackdrop(g, false, false, false);
                drawWrappedText(strings[59].toUpperCase(), 0, 95, 47, 1, 1, 80, false, 0, 0, true);
                drawFooterLabels(strings[10], null);
                // Bubble sort into descending order, in place, so scores stays sorted after this
                // screen; scores[5] carries the running total and takes its rank among the saved
                // ones.
                for (int i = 1; i < scores.length; i++) {
                    for (int j = 0; j <= scores.length - i - 1; j++) {
                        if (scores[j] < scores[j + 1]) {
                            int tmp = scores[j];
                            scores[j] = scores[j + 1];
                            scores[j + 1] = tmp;
                        }
                    }
                }
                g.setColor(16777215);
                // Only the top five are listed, beside the five rank labels.
                for (int i = 0; i < scores.length - 1; i++) {
                    drawWrappedText(new StringBuffer().append("").append(scores[i]).toString(), 0, 120, 70 + 20 * i, 4, 1, 80,
                            false, 0, 0, false);
                }
                String[] ranks = {"\u7b2c\u4e00\u540d", "\u7b2c\u4e8c\u540d", "\u7b2c\u4e09\u540d",
                        "\u7b2c\u56db\u540d", "\u7b2c\u4e94\u540d"};
                for (int i = 0; i < ranks.length; i++) {
                    drawWrappedText(ranks[i], 0, 25, 70 + 20 * i, 4, 1, 80, false, 0, 0, false);
                }
                if (isPressed(65536)) {
                    setState(7);
                }
                break;
            }
            case 29: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawBackdrop(g, false, false, false);
                drawWrappedText(strings[1], 0, 95, 47, 1, 1, 80, false, 0, 0, true);
                drawFooterLabels(strings[70], strings[71]);
                if (isPressed(65536)) {
                    setState(27);
                }
                // The 131072 bit cycles through pages 0, 1 and 2.
                if (isPressed(131072)) {
                    helpPage++;
                    if (helpPage > 2) {
                        helpPage = 0;
                    }
                }
                if (helpPage == 0) {
                    drawWrappedText(strings[66], 0, 20, 66, 4, 20, 120, true, 0, 0, false);
                    break;
                }
                if (helpPage == 1) {
                    drawWrappedText(strings[67], 0, 20, 66, 4, 20, 120, true, 0, 0, false);
                    break;
                }
                if (helpPage == 2) {
                    drawWrappedText(strings[68], 0, 20, 66, 4, 20, 120, true, 0, 0, false);
                }
                break;
            }
            case 30: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawBackdrop(g, false, false, false);
                drawWrappedText(strings[58].toUpperCase(), 0, 95, 47, 1, 1, 80, false, 0, 0, true);
                drawWrappedText(strings[69].toUpperCase(), 0, 20, 66, 4, 20, 120, true, 0, 0, false);
                drawFooterLabels(strings[10], null);
                if (isPressed(65536)) {
                    setState(27);
                }
                break;
            }
            // Results screen shown after the last stage of a level; levelStartTime holds the
            // elapsed milliseconds by now.
            case 31: {
                drawLetterbox();
                playOrStopMusic(currentSoundId, false);
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawBackdrop(g, false, false, false);
                // Level score is 300 minus elapsed seconds, plus 200 minus health lost, plus 10
                // per hitTotal, plus triggerTotal. Example: 120 s, 30 health lost, hitTotal 5 and
                // triggerTotal 40 give 180 + 170 + 50 + 40 = 440.
                levelScore = 300 - (int) levelStartTime / 1000 + 200 - (Actor.maxHealth - Actor.healthAmount) + 10 * Actor.hitTotal + Actor.triggerTotal;
                String grade;
                // Grade bands: above 1000 S, 601 to 1000 A, 501 to 600 B, 201 to 500 C, 101 to 200
                // D, otherwise F; the 440 in the example above is a C.
                if (levelScore > 1000) {
                    grade = "S";
                } else if (levelScore <= 1000 && levelScore > 600) {
                    grade = "A";
                } else if (levelScore <= 600 && levelScore > 500) {
                    grade = "B";
                } else if (levelScore <= 500 && levelScore > 200) {
                    grade = "C";
                } else if (levelScore <= 200 && levelScore > 100) {
                    grade = "D";
                } else {
                    grade = "F";
                }
                // The four parts of levelScore, listed in the same order as the labels.
                int[] results = {300 - (int) levelStartTime / 1000, 200 - (Actor.maxHealth - Actor.healthAmount), 10 * Actor.hitTotal, Actor.triggerTotal};
                for (int i = 0; i < resultLabels.length; i++) {
                    drawWrappedText(strings[resultLabels[i]], 0, 25, 70 + 20 * i, 4, 1, 80, false, 0, 0, false);
                }
                for (int i = 0; i < results.length; i++) {
                    drawWrappedText(new StringBuffer().append("").append(results[i]).toString(), 0, 120, 70 + 20 * i, 4, 1, 80,
                            false, 0, 0, false);
                }
                drawWrappedText(grade, 0, 125, 149, 4, 1, 80, false, 0, 0, false);
                drawWrappedText(strings[60], 0, 88, 37, 1, 1, 80, false, 0, 1, false);
                drawFooterLabels(null, strings[12]);
                if (isPressed(1179648)) {
                    // levelIndex has already moved on in completeStage, so finishing the first
                    // level makes unlockedLevels 2. The count stops at 6.
                    if (unlockedLevels <= levelIndex && unlockedLevels < 6) {
                        unlockedLevels = levelIndex + 1;
                    }
                    // totalScore accumulates across levels and is copied into scores[5], the slot
                    // the high-score screen ranks.
                    totalScore += levelScore;
                    scores[5] = totalScore;
                    levelScore = 0;
                    // After the sixth level the ending text follows; otherwise the letterbox opens
                    // and the next level loads.
                    if (gameOverFlag) {
                        gameOverFlag = false;
                        playOrStopMusic(currentSoundId, false);
                        setState(44);
                        playMusic(0);
                        break;
                    }
                    setState(36);
                }
                break;
            }
            // Sound prompt: the 65536 bit starts with sound off, though the menu track is still
            // loaded; either confirm bit turns sound on and starts the menu track.
            case 35:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(16777215);
                g.drawString(strings[24], 88, 84, 17);
                drawFooterLabels(strings[6], strings[7]);
                if (isPressed(65536)) {
                    soundOn = false;
                    loadSound(0);
                    setState(26);
                    break;
                }
                if (!isPressed(131072) && !isPressed(1048576)) {
                    break;
                }
                soundOn = true;
                setState(26);
                playMusic(0);
                break;
            // Opens the letterbox until fadeOut reaches viewRadius, then loads the next level
            // through state 9.
            case 36:
                updateFade(true);
                break;
            case 37:
                updateFade(false);
                drawLetterbox();
                break;
            // Stage change within a level: the stage's map, blob and actors are swapped while the
            // tile sheets stay loaded for the whole level.
            case 38:
                updateFadeTransition(true);
                drawStripes();
                drawLetterbox();
                transitionDone = true;
                if (transitionDone) {
                    // false keeps the tile sheets and levelImages, and the stage-specific images
                    // are then swapped by imageStage.
                    unloadLevel(false);
                    unloadLevelImages();
                    try {
                        loadStageExtraImages();
                        loadLevelData(levelIndex);
                        loadLevelBlob(imageStage);
                    } catch (Exception e) {
                    }
                    // actorSlots must be resized to the new stage's actor count before resetLevel
                    // clears it.
                    loadActorData();
                    actorSlots = new short[actorCount];
                    resetLevel();
                    updateCamera(true);
                    updateTileCache(cameraX, cameraY);
                    setTransition(false);
                    setState(39);
                }
                break;
            // The stripes shrink from 26 pixels to nothing, then play resumes with the level's
            // track.
            case 39:
                updateFadeTransition(false);
                drawStripes();
                if (transitionDone) {
                    setState(10);
                    if (soundOn) {
                        playMusic(levelIndex + 1);
                    }
                }
                break;
            // Manual pan: held directions move the view centre by stateTimer pixels, up to 18,
            // which updateCamera follows while manualCamera is set; the 2048 bit ('7') returns to
            // play and forces a full tile redraw.
            case 40: {
                if (stateTimer > 18) {
                    stateTimer = 18;
                }
                int step = stateTimer;
                if (isPressed(2048)) {
                    manualCamera = false;
                    cameraDirty = true;
                    setState(10);
                } else if (isHeld(4)) {
                    viewCenterX -= step;
                } else if (isHeld(8)) {
                    viewCenterX += step;
                } else if (isHeld(1)) {
                    viewCenterY -= step;
                } else if (isHeld(2)) {
                    viewCenterY += step;
                } else {
                    stateTimer = 0;
                }
                updateCamera(false);
                updateTileCache(cameraX, cameraY);
                updateActors();
                drawActors(g);
                break;
            }
            // Retry prompt: confirm reloads the level at levelIndex from its first stage, and the
            // 65536 bit returns to the main menu.
            case 41: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawWrappedText(strings[25].toUpperCase(), 0, 88, 84, 1, 2, 80, true, 0, 0, false);
                drawFooterLabels(strings[41], strings[42]);
                if (isPressed(65536)) {
                    setState(7);
                    playMusic(0);
                }
                if (isPressed(1179648)) {
                    resetStats();
                    playOrStopMusic(currentSoundId, false);
                    setState(9);
                }
                break;
            }
            // Exit confirmation: confirm shuts the application down, the 65536 bit returns to the
            // main menu.
            case 42: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawBackdrop(g, false, false, false);
                drawWrappedText(strings[26].toUpperCase(), 0, 88, 104, 1, 1, 80, false, 0, 0, false);
                drawFooterLabels(strings[6], strings[7]);
                if (isPressed(65536)) {
                    setState(7);
                    playMusic(0);
                    break;
                }
                if (isPressed(1179648)) {
                    exitGame();
                }
                break;
            }
            case 43: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                // Scrolling text: it starts at y 160 and rises one pixel per frame; after 500
                // frames or a confirm the level at levelIndex loads.
                drawWrappedText(strings[89], 0, 10, 160 - stateTimer, 2, 22, 100, true, 0, 0, false);
                g.setColor(0);
                g.setClip(0, 0, 176, 66);
                g.fillRect(0, 0, 176, 66);
                g.drawImage(titleImages[0], 0, 0, 20);
                g.drawImage(titleImages[12], 107, 0, 20);
                g.drawImage(titleImages[5], 0, 55, 20);
                g.setClip(0, 166, 176, 42);
                g.fillRect(0, 166, 176, 42);
                g.drawImage(titleImages[5], 0, 175, 20);
                g.drawImage(titleImages[1], 75, 166, 20);
                drawFooterLabels(strings[8], strings[12]);
                if (stateTimer > 500 || isPressed(1179648)) {
                    resetStats();
                    playOrStopMusic(currentSoundId, false);
                    setState(9);
                }
                if (isPressed(65536)) {
                    setState(7);
                }
                break;
            }
            // Ending text, scrolling the same way; after 360 frames or a confirm the game returns
            // to the main menu.
            case 44: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawWrappedText(strings[90], 0, 10, 160 - stateTimer, 2, 22, 100, true, 0, 0, false);
                g.setColor(0);
                g.setClip(0, 0, 176, 66);
                g.fillRect(0, 0, 176, 66);
                g.drawImage(titleImages[0], 0, 0, 20);
                g.drawImage(titleImages[12], 107, 0, 20);
                g.drawImage(titleImages[5], 0, 55, 20);
                g.setClip(0, 166, 176, 42);
                g.fillRect(0, 166, 176, 42);
                g.drawImage(titleImages[5], 0, 175, 20);
                g.drawImage(titleImages[1], 75, 166, 20);
                drawFooterLabels(null, strings[12]);
                // Stays on this screen while stateTimer is at most 360 and no confirm bit was
                // pressed.
                if (stateTimer <= 360 && !isPressed(1179648)) {
                    break;
                }
                playOrStopMusic(currentSoundId, false);
                setState(7);
                playMusic(0);
                break;
            }
            default:
                break;
        }
        // frameStartMs held the start of the previous paint, so this is the time between paints;
        // every tenth frame it sets fps, where 80 ms gives 12.
        frameStartMs = System.currentTimeMillis() - frameStartMs;
        frameCounter++;
        if (frameCounter >= 10) {
            if (frameStartMs != 0L) {
                fps = (int) (1000L / frameStartMs);
            }
            frameCounter = 0;
        }
        frameStartMs = System.currentTimeMillis();
        // stateTimer counts frames spent in the current state and stops at 0x0FFFFFFF.
        if (previousState == state && stateTimer <= 268435455) {
            stateTimer++;
        }
    }

    /**
     * Frame loop; each pass paints one frame synchronously through repaint and serviceRepaints
     * before waiting.
     */
    public final void run() {
        while (!quitRequested) {
            loopStartMs = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // Frame pacing: about 80 ms per frame, also stops waiting if the clock goes backwards.
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < loopStartMs + 80L && System.currentTimeMillis() >= loopStartMs);
        }
        // Reached once quitRequested is set, and shuts the application down.
        exitGame();
    }

    /**
     * When the canvas shows again during resource loading or the main menu with sound on, the
     * current track restarts.
     */
    protected final void showNotify() {
        if ((state == 2 || state == 7) && soundOn) {
            playMusic(currentSoundId);
        }
    }
}
