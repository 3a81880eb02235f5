import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/**
 * The paid features, played with the billing stand-in as shipped (refusing) and switched to paid
 * from here. One running game for the class, so the order matters: the unpaid death comes before
 * the revive is bought. Buying all scenes needs a profile with no purchase yet: BillingUnlockAllTest.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class BillingTest {
    /** What record store "XJZB" holds, as saveSettings writes it. */
    record Saved(boolean[] cleared, boolean speedBoost, boolean hasSavedGame, boolean musicOn, int firstTime) {
        static Saved read() throws Exception {
            RecordStore store = RecordStore.openRecordStore("XJZB", false);
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))) {
                boolean[] cleared = new boolean[5];
                for (int i = 0; i < 5; i++) {
                    cleared[i] = in.readBoolean();
                }
                return new Saved(cleared, in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readInt());
            } finally {
                store.closeRecordStore();
            }
        }
    }

    static World world() { return ((SCC) MIDletBridge.getCurrentMIDlet()).world; }

    static void await(String what, long millis, BooleanSupplier condition) {
        try {
            Emulator.waitUntil(millis, condition);
        } catch (AssertionError e) {
            throw new AssertionError("waiting for " + what + " (state " + World.s_gameState + ", firstTime " + World.firstTime
                    + ", confirmPressed " + World.confirmPressed + ", sent " + Connection.sent + "): " + e.getMessage());
        }
    }

    /** Presses a send key with the gateway refusing; the send thread gets time to fail. */
    static void refusedSend(int key) {
        int sent = Connection.sent;
        Connection.paid = false;
        Emulator.key(key);
        Emulator.waitFrames(15);
        assertEquals(sent, Connection.sent);
        assertFalse(World.confirmPressed);
    }

    /** Presses a send key with the gateway paid until the grant shows; checks the messages sent. */
    static void paidSend(int key, int messages, String what, BooleanSupplier granted) {
        int sent = Connection.sent;
        Connection.paid = true;
        try {
            Emulator.key(key);
            await(what, 20_000, granted);
        } finally {
            Connection.paid = false;
        }
        assertEquals(sent + messages, Connection.sent);
    }

    /** Stands still near scene 0's enemies until the player dies. */
    static void dieInScene0() {
        Play.walk(250, 270, 200);
        await("death", 120_000, () -> World.s_gameState != 5);
    }

    /** In play in scenes 1..3: starts the cloak if it is off, then asks for it again. */
    static void askCloakWhileRunning() {
        readMessages();
        if (Knight.abilityTimer == -1) {
            Emulator.key('3');
            await("cloak on", 5_000, () -> Knight.abilityTimer != -1);
        }
        Emulator.key('3');
        await("upgrade offer", 5_000, () -> World.s_gameState == 110 && World.menuOption == 2);
    }

    /** Reads away the messages that hold the game (briefings), as Play.play does. */
    static void readMessages() {
        Emulator.waitFrames(3);
        while (World.s_gameState == 5 && World.s_messageCount > 0 && World.s_messageTypes[World.s_messageHead] > 10) {
            Emulator.key(Emulator.FIRE);
            Emulator.waitFrames(3);
        }
    }

    /** From play: pause, abort (a lost mission), quit to the main menu. */
    static void abortToMenu() {
        Play.abandon();
        quitLost();
    }

    /** From a lost mission's results (state 16): quit to the main menu. */
    static void quitLost() {
        Play.waitState(16);
        Emulator.key(Emulator.RIGHT_SOFT);
        Play.waitState(4);
    }

    /** From the menu, the level-select code, then the scene; checks for its dialog. */
    static void enter(int scene, boolean dialog) {
        Play.menu();
        Play.levelSelect(scene);
        assertEquals(dialog ? 111 : 5, World.s_gameState, "scene " + scene);
    }

    @Test
    @Order(1)
    void deathOfferRefusedThenBackLosesAndTheResultsTimeThePlay() throws Exception {
        long begun = System.currentTimeMillis();
        enter(0, false);
        dieInScene0();
        assertEquals(110, World.s_gameState);
        assertEquals(1, World.menuOption);
        refusedSend(Emulator.LEFT_SOFT);
        assertEquals(110, World.s_gameState);
        assertFalse(world().hasSavedGame);
        Emulator.key(Emulator.RIGHT_SOFT);
        Play.waitState(16);
        long beforeDeath = Knight.playedMillis;
        assertTrue(beforeDeath > 0, "time played before the death");
        Emulator.key(Emulator.LEFT_SOFT);
        await("retry", 10_000, () -> World.s_gameState == 5);
        long retried = System.currentTimeMillis();
        Emulator.waitFrames(20);
        long hidden = System.currentTimeMillis();
        world().hideNotify();
        Thread.sleep(2_000);
        world().showNotify();
        long shown = System.currentTimeMillis();
        await("map on show", 2_000, () -> World.s_gameState == 12);
        Emulator.key(Emulator.RIGHT_SOFT);
        await("back to play", 2_000, () -> World.s_gameState == 5);
        Play.abandon();
        long played = Knight.playedMillis;
        assertTrue(played >= beforeDeath + hidden - retried, played + " ms played, " + beforeDeath + " before the death");
        assertTrue(played <= System.currentTimeMillis() - begun - (shown - hidden), played + " ms played");
        quitLost();
    }

    @Test
    @Order(2)
    void sceneDialogsRefusedStayLockedAndExitToMenu() {
        for (int scene = 1; scene <= 3; scene++) {
            enter(scene, true);
            if (scene == 1) {
                refusedSend('1');
                refusedSend('2');
            } else {
                refusedSend(Emulator.LEFT_SOFT);
            }
            assertEquals(111, World.s_gameState);
            assertFalse(World.levelCleared[scene] || World.musicOn);
            Emulator.key(Emulator.RIGHT_SOFT);
            Play.waitState(4);
        }
    }

    @Test
    @Order(3)
    void paidUnlocksOneScene() throws Exception {
        enter(2, true);
        paidSend(Emulator.LEFT_SOFT, 1, "scene unlocked", () -> World.s_gameState == 5);
        assertArrayEquals(new boolean[] {false, false, true, false, false}, World.levelCleared);
        Saved saved = Saved.read();
        assertArrayEquals(World.levelCleared, saved.cleared());
        assertFalse(saved.musicOn());
        assertEquals(2, saved.firstTime());
        world().loadSettings();
        assertTrue(World.levelCleared[2]);
    }

    @Test
    @Order(4)
    void cloakOfferRefusedThenBackGoesOn() {
        assertEquals(5, World.s_gameState);
        askCloakWhileRunning();
        refusedSend(Emulator.LEFT_SOFT);
        assertFalse(World.speedBoost);
        Emulator.key(Emulator.RIGHT_SOFT);
        await("back to play", 5_000, () -> World.s_gameState == 5);
        assertEquals(80, Knight.abilityLimit);
        assertEquals(300, Knight.abilityDuration);
    }

    @Test
    @Order(5)
    void paidCloakUpgrade() throws Exception {
        askCloakWhileRunning();
        paidSend(Emulator.LEFT_SOFT, 1, "upgrade", () -> World.s_gameState == 5);
        assertEquals(800, Knight.abilityLimit);
        assertEquals(10, Knight.abilityDuration);
        Saved saved = Saved.read();
        assertTrue(saved.speedBoost());
        assertEquals(3, saved.firstTime());
        world().loadSettings();
        assertTrue(World.speedBoost);
    }

    @Test
    @Order(6)
    void paidReviveThenAutoRevive() throws Exception {
        abortToMenu();
        enter(0, false);
        dieInScene0();
        assertEquals(110, World.s_gameState);
        paidSend(Emulator.LEFT_SOFT, 1, "revive at 80", () -> World.s_gameState == 5 && Actor.player.health == 80);
        int sent = Connection.sent;
        Saved saved = Saved.read();
        assertTrue(saved.hasSavedGame());
        assertEquals(4, saved.firstTime());
        world().loadSettings();
        assertTrue(world().hasSavedGame);
        assertFalse(world().autoRevive);
        await("auto-revive", 120_000, () -> world().autoRevive || World.s_gameState != 5);
        assertEquals(5, World.s_gameState);
        assertTrue(Actor.player.health > 0);
        assertEquals(sent, Connection.sent);
    }
}

/** Option 1 of scene 1's dialog counts its two messages with firstTime, so it runs on a fresh profile. */
class BillingUnlockAllTest {
    @Test
    void paidUnlocksAllScenesWithTwoMessages() throws Exception {
        BillingTest.enter(1, true);
        assertEquals(1, World.firstTime);
        BillingTest.paidSend('1', 2, "all scenes unlocked", () -> World.musicOn && World.s_gameState == 5);
        BillingTest.Saved saved = BillingTest.Saved.read();
        assertTrue(saved.musicOn());
        assertEquals(3, saved.firstTime());
        BillingTest.world().loadSettings();
        assertTrue(World.musicOn);
        BillingTest.abortToMenu();
        BillingTest.enter(3, false);
    }
}
