/*
 * Four ordered tests share one game, each continuing where the previous one left it: the first
 * names the player BOB, finishes the first game and enters scene 0 through level select; the
 * second abandons scene 0 after a kill and retries; the third abandons it again and quits, then
 * reads the saved high scores; the fourth starts scene 0 anew and checks its screen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Losing scene 0 by abandoning it on the map screen: retry from the checkpoint, or quit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LostMissionTest {
    /** In the name entry: the letters changed with DOWN, the cursor moved with RIGHT. */
    static void enterName(String name) {
        // Play.get reads the field by reflection; the loop rereads letters[i] after each DOWN
        // until it matches name.charAt(i), then RIGHT moves to the next of the three positions, so
        // only the first three characters of name are used.
        char[] letters = (char[]) Play.get("s_playerName");
        for (int i = 0; i < 3; i++) {
            while (letters[i] != name.charAt(i)) {
                Emulator.key(Emulator.DOWN);
            }
            Emulator.key(Emulator.RIGHT);
        }
    }

    /** Fights eastward until n more enemies are down. */
    static void kill(int n) {
        // The goal counts from the current kills, e.g. 3 kills and n = 2 give 5; at most 12 rounds
        // of fighting plus a 40-pixel step east along row 270 are tried before the assertion.
        int goal = World.s_kills + n;
        for (int i = 0; i < 12 && World.s_kills < goal; i++) {
            Play.clearEnemies(150);
            Play.walk((Actor.player.posX >> 8) + 40, 270, 30);
        }
        assertTrue(World.s_kills >= goal);
    }

    @Test
    @Order(1)
    void levelSelectReachesScene0() {
        Play.menu();
        Emulator.key(Emulator.FIRE);
        Play.waitState(18);
        enterName("BOB");
        Emulator.key(Emulator.RIGHT_SOFT);
        Play.play();
        Emulator.key(Emulator.POUND);
        Play.keys("3456888");
        Emulator.waitUntil(10_000, () -> World.s_gameState == 22);
        Emulator.key(Emulator.FIRE);
        Play.waitState(4);
        Play.levelSelect(0);
        assertEquals(5, World.s_gameState);
        assertEquals(0, World.s_sceneCur);
        Emulator.key(Emulator.POUND);
        Play.keys("19666");
    }

    @Test
    @Order(2)
    void lostMissionRetriedPlaysAgainFromTheCheckpoint() {
        kill(1);
        Play.abandon();
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitUntil(10_000, () -> World.s_gameState == 5);
        // The retry restores health 80 and the position (60, 270) in pixels; posX and posY carry 8
        // fraction bits.
        assertEquals(80, Actor.player.health);
        assertEquals(60, Actor.player.posX >> 8);
        assertEquals(270, Actor.player.posY >> 8);
        int enemy = World.s_actorOffsets[3];
        assertEquals(16, World.s_sceneData[enemy + 1]);
        assertTrue((World.s_sceneData[enemy + 3] & 8) != 0, "the enemy killed before is back");
    }

    @Test
    @Order(3)
    void lostMissionQuitPutsTheNameAndScoreIntoHighScores() throws Exception {
        Emulator.waitFrames(30);
        kill(2);
        int points = World.s_points;
        assertTrue(points > 100);
        Play.abandon();
        Emulator.key(Emulator.RIGHT_SOFT);
        Play.waitState(4);
        RecordStore store = RecordStore.openRecordStore("/score.sav", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readByte();
        assertEquals("BOB", in.readUTF());
        // With points above 100 the score beats each default 100 entry, so BOB's name and score
        // are expected as the first entry after the count byte.
        assertEquals(points, in.readInt());
    }

    @Test
    @Order(4)
    void sceneStartedAgainDrawsItsWholePlayfield() {
        Play.levelSelect(0);
        BufferedImage screen = Emulator.screen();
        int white = 0;
        for (int x = 0; x < 240; x++) {
            white += screen.getRGB(x, 200) == 0xffffffff ? 1 : 0;
        }
        assertTrue(white < 24, white + " of the row's 240 pixels are blank");
    }
}
