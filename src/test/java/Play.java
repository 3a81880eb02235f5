import java.lang.reflect.Field;

/** A player's moves through the running game, on top of Emulator: keys in, World's state out. */
final class Play {
    private Play() {
    }

    static Object get(String field) {
        try {
            Field f = World.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the state, its screen slid in and settled. */
    static void waitState(int state) {
        Emulator.waitUntil(60_000, () -> World.s_gameState == state && (Integer) get("s_menuStatus") == 0);
        Emulator.waitFrames(2);
    }

    static void keys(String keys) {
        for (char c : keys.toCharArray()) {
            Emulator.key(c);
        }
    }

    /** Starts the game and waits for the main menu. */
    static void menu() {
        Emulator.start();
        waitState(4);
    }

    /** From the main menu: New game, the name as it is, then the loading screen until play. */
    static void newGame() {
        Emulator.key(Emulator.FIRE);
        waitState(18);
        Emulator.key(Emulator.RIGHT_SOFT);
        play();
    }

    /** From the menu: the level-select code, then the scene picked with the arrows. */
    static void levelSelect(int scene) {
        Emulator.key(Emulator.POUND);
        keys("2007");
        waitState(17);
        while (World.s_levelSel != scene) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        play();
    }

    /** Waits out the loading screen, starts the mission and reads its briefing. */
    static void play() {
        Emulator.waitUntil(60_000, () -> World.s_gameState == 13 && World.s_loadStep == (Integer) get("s_loadTotal"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(10_000, () -> World.s_gameState == 5 || World.s_gameState == 111);
        briefing();
    }

    /** Reads the mission's briefing to its end. */
    static void briefing() {
        Emulator.waitFrames(3);
        while (World.s_gameState == 5 && World.s_messageCount > 0) {
            Emulator.key(Emulator.FIRE);
            Emulator.waitFrames(3);
        }
    }

    /** Sweeps east along row y up to x, fighting what comes, until the mission ends. */
    static void sweep(int y, int x) {
        for (int i = 0; i < 16 && World.s_gameState == 5; i++) {
            clearEnemies(300);
            walk(Math.min((Actor.player.posX >> 8) + 80, x), y, 60);
        }
    }

    /** From play: the map screen, then abandon the mission, up to its lost results. */
    static void abandon() {
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitUntil(2_000, () -> World.s_gameState == 12);
        Emulator.waitFrames(3);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitUntil(10_000, () -> World.s_gameState == 16);
        Play.waitState(16);
    }

    /** Waits for the mission's end and reads "mission complete" up to the results. */
    static void results() {
        Emulator.waitUntil(30_000, () -> World.s_gameState == 14 || World.s_gameState == 15);
        while (World.s_gameState == 14) {
            Emulator.key(Emulator.FIRE);
            Emulator.waitFrames(5);
        }
        waitState(15);
    }

    /** Holds the arrow keys toward the point (pixels) for at most n frames, as a player steers. */
    static void walk(int x, int y, int frames) {
        int h = 0;
        int v = 0;
        for (int i = 0; i < frames; i++) {
            int dx = x - (Actor.player.posX >> 8);
            int dy = y - (Actor.player.posY >> 8);
            int nh = dx > 3 ? Emulator.RIGHT : dx < -3 ? Emulator.LEFT : 0;
            int nv = dy > 3 ? Emulator.DOWN : dy < -3 ? Emulator.UP : 0;
            if (nh != h && h != 0) {
                Emulator.release(h);
            }
            if (nv != v && v != 0) {
                Emulator.release(v);
            }
            if (nh != h && nh != 0) {
                Emulator.press(nh);
            }
            if (nv != v && nv != 0) {
                Emulator.press(nv);
            }
            h = nh;
            v = nv;
            if (h == 0 && v == 0 || World.s_gameState != 5) {
                break;
            }
            Emulator.waitFrames(1);
        }
        for (int k = Emulator.RIGHT; k <= Emulator.UP; k++) {
            Emulator.release(k);
        }
        Emulator.waitFrames(1);
    }

    /** Turns toward the actor with a tap of its arrows, then strikes and waits for the blow. */
    static void strike(Actor target) {
        int dx = target.posX - Actor.player.posX;
        int dy = target.posY - Actor.player.posY;
        int h = dx * 2 > Math.abs(dy) ? Emulator.RIGHT : -dx * 2 > Math.abs(dy) ? Emulator.LEFT : 0;
        int v = dy * 2 > Math.abs(dx) ? Emulator.DOWN : -dy * 2 > Math.abs(dx) ? Emulator.UP : 0;
        for (int k : new int[] {h, v}) {
            if (k != 0) {
                Emulator.press(k);
            }
        }
        Emulator.waitFrames(1);
        Emulator.release(h);
        Emulator.release(v);
        Emulator.waitFrames(2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFrames(10);
    }

    /** Fights every enemy of the scene that comes on screen until none is left or time runs out. */
    static void clearEnemies(int frames) {
        int end = World.s_frameCount + frames;
        while (World.s_gameState == 5 && World.s_frameCount < end) {
            Actor near = null;
            for (Actor a : World.s_actors) {
                if (a != null && a.type >= 16 && a.type <= 31 && a.health > 0 && !a.hidden
                        && (near == null || Actor.player.approxDistance(a.posX, a.posY) < Actor.player.approxDistance(near.posX, near.posY))) {
                    near = a;
                }
            }
            if (near == null) {
                return;
            }
            if (Actor.player.approxDistance(near.posX, near.posY) > 0x6000) {
                walk(near.posX >> 8, near.posY >> 8, 8);
            } else {
                strike(near);
            }
            while (World.s_gameState == 5 && World.s_messageCount > 0 && World.s_messageTypes[World.s_messageHead] > 10) {
                Emulator.key(Emulator.FIRE);
                Emulator.waitFrames(2);
            }
        }
    }
}
