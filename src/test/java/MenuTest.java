/*
 * Six ordered tests drive one running game through its menus with key presses and read World's
 * statics to see the result. open() moves the main-menu selection and selects it, back() returns
 * with RIGHT_SOFT, and settle() waits both for the state and for s_menuStatus to reach 0, so keys
 * are sent only once a screen has stopped sliding. Every test but the last begins and ends on the
 * settled main menu; the last exits the game.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** The main menu and its screens, driven by keys; one running game for the class, exit last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MenuTest {
    /**
     * Runs Emulator.waitUntil with a 10 s limit and names what was awaited in the failure message.
     */
    static void await(String what, BooleanSupplier condition) {
        try {
            Emulator.waitUntil(10_000, condition);
        } catch (AssertionError e) {
            throw new AssertionError("waiting for " + what + ": " + e.getMessage());
        }
    }

    /** Waits for the slide-in of the screen in state to finish. */
    static void settle(int state) {
        await("state " + state, () -> World.s_gameState == state);
        await("slide to end", () -> {
            try {
                // s_menuStatus is read by reflection with setAccessible; a missing field fails the
                // test with an AssertionError.
                Field field = World.class.getDeclaredField("s_menuStatus");
                field.setAccessible(true);
                return field.getInt(null) == 0;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** From the settled main menu, moves to item and selects it; waits for its screen. */
    static void open(int item, int state) {
        // Emulator.start() initializes the emulator only on its first call; later calls just wait
        // for the game's Canvas.
        Emulator.start();
        settle(4);
        // DOWN is pressed until s_mainSel equals item; because the six items wrap, any item from 0
        // to 5 is reached.
        while (World.s_mainSel != item) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        settle(state);
    }

    static void back() {
        Emulator.key(Emulator.RIGHT_SOFT);
        settle(4);
    }

    /** Presses one key and waits until the game has handled it. */
    static void key(int key, String what, BooleanSupplier condition) {
        Emulator.key(key);
        await(what, condition);
    }

    @Test
    @Order(1)
    void coverThenMainMenu() {
        Emulator.start();
        await("cover", () -> World.s_gameState == 3);
        settle(4);
        assertEquals(0, World.s_mainSel);
    }

    @Test
    @Order(2)
    void mainMenuWrapsAround() {
        Emulator.start();
        settle(4);
        for (int i = 1; i <= 6; i++) {
            // i % 6 gives 1, 2, 3, 4, 5, then 0, so the sixth DOWN checks the wrap from the last
            // item back to the first.
            int sel = i % 6;
            key(Emulator.DOWN, "item " + sel, () -> World.s_mainSel == sel);
        }
        key(Emulator.UP, "item 5", () -> World.s_mainSel == 5);
        key(Emulator.DOWN, "item 0", () -> World.s_mainSel == 0);
    }

    @Test
    @Order(3)
    void settingsTogglesExcludeEachOther() {
        open(1, 6);
        assertEquals(0, World.s_menuSel);
        // Both toggles start off: FIRE on item 0 turns sound on while music stays off.
        key(Emulator.FIRE, "sound on", () -> World.s_soundEnabled);
        assertFalse(World.s_musicEnabled);
        key(Emulator.DOWN, "item 1", () -> World.s_menuSel == 1);
        key(Emulator.FIRE, "music on", () -> World.s_musicEnabled);
        assertFalse(World.s_soundEnabled, "music switches sound off");
        key(Emulator.FIRE, "music off", () -> !World.s_musicEnabled);
        key(Emulator.UP, "item 0", () -> World.s_menuSel == 0);
        key(Emulator.FIRE, "sound on", () -> World.s_soundEnabled);
        key(Emulator.FIRE, "sound off", () -> !World.s_soundEnabled);
        assertFalse(World.s_musicEnabled);
        back();
    }

    @Test
    @Order(4)
    void highScoresStartAsThreeAaa100() throws Exception {
        open(2, 9);
        RecordStore store = RecordStore.openRecordStore("/score.sav", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // The record holds a count byte followed by that many pairs of a UTF name and an int
        // score.
        assertEquals(3, in.readByte());
        for (int i = 0; i < 3; i++) {
            assertEquals("AAA", in.readUTF());
            assertEquals(100, in.readInt());
        }
        assertEquals(9, World.s_gameState);
        back();
    }

    @Test
    @Order(5)
    void helpScrollsWithinItsLinesAndAboutOpens() {
        open(3, 8);
        assertEquals(0, World.s_stateTimer);
        Emulator.press(Emulator.DOWN);
        // Holding DOWN moves s_stateTimer up to 13 - 8 = 5; five more frames with the key held
        // check that it stays there, and the same is then done with UP at 0.
        await("last page", () -> World.s_stateTimer == 13 - 8);
        Emulator.waitFrames(5);
        assertEquals(13 - 8, World.s_stateTimer, "stops at the last page");
        Emulator.release(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        await("first line", () -> World.s_stateTimer == 0);
        Emulator.waitFrames(5);
        assertEquals(0, World.s_stateTimer, "stops at the first line");
        Emulator.release(Emulator.UP);
        back();
        open(4, 7);
        assertEquals(0, World.s_stateTimer);
        back();
    }

    @Test
    @Order(6)
    void exitEndsTheGame() {
        Emulator.start();
        settle(4);
        // This test must run last: start() skips initialization once it has run, so later tests in
        // this JVM would not get a new game.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof SCC);
        while (World.s_mainSel != 5) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        // World.midlet becoming null marks the end of the game loop, after which the bridge's
        // current MIDlet differs from the one captured above.
        await("game loop end", () -> World.midlet == null);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet(), "the MIDlet is no longer current");
    }
}
