/*
 * Unlocks scene 3 through level select, triggers the ability with key '3' and follows
 * Knight.abilityTimer: it rises while the cloak runs, then ends at -1 with the ability unavailable
 * once World.s_strings[30] is shown.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The cloak, in scene 3 unlocked through the billing stand-in that this test sets to paid. */
public class CloakTest {
    @Test
    void cloakRunsOnItsTimerThenRechargesAndSaysSo() {
        org.microemu.cldc.sms.Connection.paid = true;
        Play.menu();
        Play.levelSelect(3);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitUntil(20_000, () -> World.s_gameState == 5);
        Play.briefing();
        // Key '3' is pressed only after Actor.player.state has dropped below 5 following the
        // briefing.
        Emulator.waitUntil(5_000, () -> Actor.player.state < 5);
        Emulator.key('3');
        Emulator.waitUntil(2_000, Knight::canUseAbility);
        int timer = Knight.abilityTimer;
        Emulator.waitFrames(10);
        assertTrue(Knight.abilityTimer > timer, "the cloak timer runs on the HUD");
        Emulator.waitUntil(40_000, () -> PlayTest.contains(World.s_strings[30]));
        assertTrue(Knight.abilityTimer == -1 && !Knight.canUseAbility());
    }
}
