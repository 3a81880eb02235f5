/*
 * Checks sound effects and mission music by switching them in Settings with key presses, in three
 * ordered tests that share one emulator, which the first test starts. Effect players are read by
 * reflection from World's private s_players array, and the music player from
 * SoundManager.s_player. Each test starts from the menu (state 4), where the previous test left
 * it, and keeps the settings it toggled, so the tests cannot run alone. Settings is left with
 * RIGHT_SOFT, and the helper waits for the menu before it returns.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Effects and mission music, switched in Settings as a player does; one emulator for all three. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SoundTest {
    /**
     * Returns null while the array itself is still null; any reflection failure becomes a test
     * failure instead of a skipped check.
     */
    static Player player(int index) {
        try {
            Field field = World.class.getDeclaredField("s_players");
            field.setAccessible(true);
            Player[] players = (Player[]) field.get(null);
            return players == null ? null : players[index];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds the key until World's effect player of that index has started. */
    static void pressStarts(int key, int index) {
        Emulator.press(key);
        // The key stays held for the whole wait and is released only after that effect player
        // reports STARTED.
        Emulator.waitUntil(2_000, () -> player(index) != null && player(index).getState() == Player.STARTED);
        Emulator.release(key);
    }

    static void type(int... keys) {
        for (int key : keys) {
            Emulator.key(key);
        }
    }

    /** Entering Settings: presses FIRE on the item (toggling it) unless -1, goes back to the menu. */
    static void settings(int item) {
        Emulator.waitUntil(10_000, () -> World.s_gameState == 6);
        Emulator.waitFrames(12);
        if (item >= 0) {
            // A single DOWN is assumed to reach the item from the current selection, as it does
            // for items 0 and 1.
            if (World.s_menuSel != item) {
                Emulator.key(Emulator.DOWN);
            }
            Emulator.key(Emulator.FIRE);
        }
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitUntil(10_000, () -> World.s_gameState == 4);
        Emulator.waitFrames(12);
    }

    @Test
    @Order(1)
    void bothOffStartNothing() {
        Emulator.start();
        Emulator.waitUntil(20_000, () -> World.s_gameState == 4);
        Emulator.waitFrames(12);
        // DOWN and FIRE open Settings from the menu; settings(-1) then leaves without toggling
        // anything.
        type(Emulator.DOWN, Emulator.FIRE);
        settings(-1);
        // With both settings off, no effect index may have a player, and no music player may
        // exist.
        for (int i = 0; i < World.s_soundFiles.length; i++) {
            assertNull(player(i));
        }
        assertNull(SoundManager.s_player);
    }

    @Test
    @Order(2)
    void soundOnStartsMenuEffects() {
        // The menu cursor is still on the entry that opened Settings before, so FIRE alone opens
        // it again.
        Emulator.key(Emulator.FIRE);
        settings(0);
        assertTrue(World.s_soundEnabled);
        // DOWN must start effect player 1; after UP, FIRE must start effect player 2.
        pressStarts(Emulator.DOWN, 1);
        Emulator.key(Emulator.UP);
        pressStarts(Emulator.FIRE, 2);
        settings(-1);
    }

    @Test
    @Order(3)
    void musicPlaysThroughAMission() {
        Emulator.key(Emulator.FIRE);
        settings(1);
        assertTrue(World.s_musicEnabled);
        type(Emulator.POUND, '2', '0', '0', '7');
        // The typed code must reach state 17; UP and FIRE then pick an entry, and loading must
        // reach step 169 within 60 s.
        Emulator.waitUntil(10_000, () -> World.s_gameState == 17);
        Emulator.waitFrames(12);
        type(Emulator.UP, Emulator.FIRE);
        Emulator.waitUntil(60_000, () -> World.s_loadStep >= 169);
        Emulator.key(Emulator.FIRE); // music starts as scene 3 loads; its unlock dialog follows
        Emulator.waitUntil(10_000, () -> World.s_gameState == 111);
        Player music = SoundManager.s_player;
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
        Emulator.waitFrames(50);
        // The same player must still be STARTED 50 frames later.
        assertEquals(Player.STARTED, music.getState(), "still playing after 4 s: track1.wav (3.2 s) loops");
        // Lets the SMS stub accept sends, so LEFT_SOFT in the dialog can succeed and return to
        // state 5.
        org.microemu.cldc.sms.Connection.paid = true;
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitUntil(10_000, () -> World.s_gameState == 5);
        // the cheat that ends the mission; a mission message showing eats the '5', so try again
        for (int i = 0; i < 10 && World.s_gameState == 5; i++) {
            for (int j = 0; j < 40 && World.s_messageCount > 0; j++) {
                Emulator.key(Emulator.FIRE);
                Emulator.waitFrames(3);
            }
            type(Emulator.POUND, '3', '4', '5', '6', '8', '8', '8');
        }
        // Once the mission ends in state 15 or 16, SoundManager must have dropped the music player
        // and the player must be closed.
        Emulator.waitUntil(10_000, () -> World.s_gameState == 15 || World.s_gameState == 16);
        assertNull(SoundManager.s_player);
        assertEquals(Player.CLOSED, music.getState());
    }
}
