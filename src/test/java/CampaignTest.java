/*
 * Plays scenes 1 to 3 in one run: each scene is swept with Play.sweep and its results are read,
 * then RIGHT_SOFT leads through the loading screen (state 13) to the next scene.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** With the billing stand-in paid by this test, scenes 1, 2 and 3 play to their ends, then the credits. */
public class CampaignTest {
    @Test
    void scenes1To3PlayToTheirEndsAndTheCreditsLeadToTheMenu() {
        // Set before Play.menu() starts the game, so the flag is already set when the game begins.
        org.microemu.cldc.sms.Connection.paid = true;
        Play.menu();
        Play.levelSelect(1);
        assertEquals(111, World.s_gameState);
        Emulator.key('1');
        Emulator.waitUntil(20_000, () -> World.s_gameState == 5);
        Play.briefing();
        Emulator.key(Emulator.POUND);
        Play.keys("19666");
        Play.sweep(240, 670);
        for (int scene = 2; scene <= 3; scene++) {
            Play.results();
            Emulator.key(Emulator.RIGHT_SOFT);
            Emulator.waitUntil(60_000, () -> World.s_gameState == 13);
            assertEquals(scene, World.s_sceneCur);
            Play.play();
            assertEquals(5, World.s_gameState);
            Play.sweep(270, 620);
        }
        Play.results();
        Emulator.key(Emulator.RIGHT_SOFT);
        // After scene 3, RIGHT_SOFT on the results leads to state 11 instead of a loading screen,
        // and FIRE there brings back the main menu (state 4).
        Emulator.waitUntil(10_000, () -> World.s_gameState == 11);
        Emulator.key(Emulator.FIRE);
        Play.waitState(4);
    }
}
