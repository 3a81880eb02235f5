/*
 * Two ordered tests share one running game, since the emulator starts once per JVM: the first
 * starts a new game in scene 4 and plays it back to the main menu, and the second starts again
 * from that menu and lands in scene 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A new player's first two games: the training, then scene 0 up to scene 1's unlock dialog. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FirstGameTest {
    @Test
    @Order(1)
    void firstGamePlaysTheTrainingToItsEndAndTheMenu() {
        Play.menu();
        Play.newGame();
        assertEquals(4, World.s_sceneCur);
        Play.sweep(200, 400);
        Emulator.waitUntil(10_000, () -> World.s_gameState == 22);
        Emulator.waitFrames(40);
        Emulator.key(Emulator.FIRE);
        Play.waitState(4);
    }

    @Test
    @Order(2)
    void nextGamePlaysScene0ToItsResultsAndMovesOnToScene1() {
        // No Play.menu() here, because the first test already left the game on the main menu.
        Play.newGame();
        assertEquals(0, World.s_sceneCur);
        Emulator.key(Emulator.POUND);
        Play.keys("19666");
        Play.sweep(270, 620);
        Play.results();
        assertTrue(World.s_kills >= 6);
        // Points must equal 100 per kill, e.g. 7 kills give 700, so any other score earned in
        // scene 0 fails this.
        assertEquals(World.s_kills * 100, World.s_points);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitUntil(60_000, () -> World.s_gameState == 13);
        assertEquals(1, World.s_sceneCur);
        Play.play();
        assertEquals(111, World.s_gameState);
    }
}
