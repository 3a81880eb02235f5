/*
 * Plays one game session as a player would, through nine tests that run in a fixed order and share
 * all game state: startScene0 opens the menu and enters scene 0 by level select, and each test
 * carries on from wherever the previous one left the player. The tests press keys through Play and
 * Emulator and read the game's static fields in World, Actor and Knight directly.
 * Emulator.waitUntil bounds each wait with a timeout. Health is compared against 80 throughout, so
 * later tests depend on the healing and the cheat keys of earlier ones.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Playing scene 0, reached with the level-select code, as a player does. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PlayTest {
    /**
     * Runs once for the whole class, so game state 5 and scene 0 are checked here instead of in
     * each test.
     */
    @BeforeAll
    static void startScene0() {
        Play.menu();
        Play.levelSelect(0);
        assertEquals(5, World.s_gameState);
        assertEquals(0, World.s_sceneCur);
    }

    /**
     * Returns the first live actor (health above zero) of the given type, skipping null slots, or
     * null when there is none; callers for types 6 and 17 use the result without a null check.
     */
    static Actor actorOfType(int type) {
        for (Actor a : World.s_actors) {
            if (a != null && a.type == type && a.health > 0) {
                return a;
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void walksWithoutPassingWallsAndTheMapScrolls() {
        // Asks for x = -40, left of the map; the player must be stopped with its pixel x (posX >>
        // 8, the units walk takes) in 16..29.
        Play.walk(-40, 270, 40);
        int x = Actor.player.posX >> 8;
        assertTrue(x >= 16 && x < 30, "stopped by the border wall at " + x);
        // Walking right to x = 190 must pass 180 and move cameraX above zero.
        Play.walk(190, 270, 120);
        assertTrue(Actor.player.posX >> 8 > 180);
        assertTrue(Actor.cameraX > 0, "the map scrolled");
    }

    @Test
    @Order(2)
    void isHitAndTheHealthDrops() {
        // Needs a blow to drop health below the full 80 that later tests compare against.
        Emulator.waitUntil(30_000, () -> Actor.player.health < 80);
    }

    @Test
    @Order(3)
    void strikesAnEnemyInFrontUntilItDies() {
        // Kills and health are recorded first so the one extra kill and the first blow's damage
        // can be checked.
        Actor enemy = actorOfType(16);
        assertNotNull(enemy);
        int kills = World.s_kills;
        int health = enemy.health;
        Play.strike(enemy);
        assertTrue(enemy.health < health, "the blow landed");
        // Strikes until health reaches zero; this loop has no bound of its own.
        while (enemy.health > 0) {
            Play.strike(enemy);
        }
        assertEquals(kills + 1, World.s_kills);
        // The dead actor must be replaced in its s_actors slot, by another object or null, within
        // 5 s.
        Emulator.waitUntil(5_000, () -> World.s_actors[enemy.id] != enemy);
    }

    @Test
    @Order(4)
    void isHealedByTheMedic() {
        Emulator.waitUntil(30_000, () -> Actor.player.health < 80);
        // The count taken before the walk proves that a heal raised health, not some other path
        // back to 80.
        int charges = Knight.healCount;
        Play.clearEnemies(400);
        Play.walk(40, 290, 200);
        Emulator.waitUntil(30_000, () -> Actor.player.health == 80);
        assertTrue(Knight.healCount > charges);
    }

    @Test
    @Order(5)
    void godModeKeepsTheHealthFullUnderBlows() {
        Emulator.key(Emulator.POUND);
        Play.keys("19666");
        Play.walk(330, 260, 100);
        // Checks every frame for 120 frames, so a hit that is healed back before the end still
        // fails.
        for (int i = 0; i < 120; i++) {
            Emulator.waitFrames(1);
            if (Actor.player.health < 80) {
                fail("hurt in god mode");
            }
        }
    }

    @Test
    @Order(6)
    void boardsAndLeavesTheVehicle() {
        Actor vehicle = actorOfType(6);
        // Stops 8 pixels above the vehicle's position before '0' is pressed.
        Play.walk(vehicle.posX >> 8, (vehicle.posY >> 8) - 8, 200);
        Emulator.key('0');
        // Actor.selected becoming the vehicle marks boarding; two more frames pass before
        // player.hidden is read.
        Emulator.waitUntil(2_000, () -> Actor.selected == vehicle);
        Emulator.waitFrames(2);
        assertTrue(Actor.player.hidden);
        Play.walk((vehicle.posX >> 8) + 60, vehicle.posY >> 8, 60);
        // Equal posX after driving 60 pixels right shows the player was moved with the vehicle.
        assertEquals(Actor.player.posX, vehicle.posX, "the vehicle carries the player");
        Emulator.key('0');
        Emulator.waitUntil(2_000, () -> Actor.selected == null);
        Emulator.waitFrames(2);
        assertTrue(!Actor.player.hidden);
    }

    @Test
    @Order(7)
    void locksDownAUnitWhileTheTimerRuns() {
        Play.walk(380, 290, 300);
        Actor turret = actorOfType(17);
        Play.walk(turret.posX >> 8, turret.posY >> 8, 1);
        // The first '1' must stall the type-17 unit and count exactly one lockdown; lockdownTimer
        // is 0 or more while it runs and -1 once it ends.
        Emulator.key('1');
        Emulator.waitUntil(5_000, () -> ((Unit) turret).stalled);
        assertEquals(1, Knight.lockdownCount);
        int timer = Knight.lockdownTimer;
        assertTrue(timer >= 0, "the lockdown timer runs on the HUD");
        Emulator.key('1');
        // The second '1' must queue s_strings[24], and s_strings[23] must follow within 20 s.
        Emulator.waitUntil(2_000, () -> contains(World.s_strings[24]));
        Emulator.waitUntil(20_000, () -> contains(World.s_strings[23]));
        assertEquals(-1, Knight.lockdownTimer);
    }

    /**
     * Compares with == so the queue must hold the very String object from World.s_strings, not
     * merely equal text.
     */
    static boolean contains(String message) {
        for (String m : World.s_messageQueue) {
            if (m == message) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Order(8)
    void opensTheMapScreenShowingTheMapAndGoesBack() throws Exception {
        assertEquals(80, Actor.player.health);
        BufferedImage screen = Emulator.screen();
        int lit = 0;
        // ORs the RGB of pixels x 59..108 on row 308; any non-black pixel makes lit non-zero, e.g.
        // one 0x102030 pixel gives 0x102030.
        for (int x = 59; x < 109; x++) {
            lit |= screen.getRGB(x, 308) & 0xffffff;
        }
        assertTrue(lit != 0, "the health bar shows under its shine");
        Emulator.key(Emulator.RIGHT_SOFT);
        // Three frames pass after state 12 is reached so the screen is grabbed only after it has
        // been drawn.
        Emulator.waitUntil(2_000, () -> World.s_gameState == 12);
        Emulator.waitFrames(3);
        // Scales the player's pixel position onto the 150-pixel map image: x 300 on a 600-pixel
        // map gives 300*150/600 + 8 = 83; the +8 is added to x only.
        int x = (Actor.player.posX >> 8) * 150 / World.s_mapPixWidth + 8;
        int y = (Actor.player.posY >> 8) * 150 / World.s_mapPixHeight;
        BufferedImage map = ImageIO.read(World.class.getResourceAsStream("/_wmv1.png"));
        // The screen must show that map pixel shifted by 45 in both directions.
        assertEquals(map.getRGB(x, y), Emulator.screen().getRGB(x + 45, y + 45), "the map shows round the player");
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitUntil(2_000, () -> World.s_gameState == 5);
    }

    @Test
    @Order(9)
    void skipEndsTheMissionWon() {
        Emulator.key(Emulator.POUND);
        Play.keys("3456888");
        // State 14 must follow within 5 s with the player still alive.
        Emulator.waitUntil(5_000, () -> World.s_gameState == 14);
        assertTrue(Actor.player.health > 0);
    }
}
