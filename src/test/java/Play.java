import java.util.Random;

/** Steps every game test takes: a fresh CTmidlet in MicroEmulator, driven with the phone's keys. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet from the JAD (keepRms: with the record store of the previous start), skips the logo
     *  with a key as a user may, and waits for the main menu. */
    static GameCanvas menu(boolean keepRms) throws Exception {
        // Read before stop(); the new start replaces the instance.
        final GameCanvas old = GameCanvas.instance;
        GameHarness.stop();
        if (old != null) {
            // let the last game's thread end (it calls notifyDestroyed) before the next MIDlet starts
            old.exiting = true;
            until(() -> {
                // Each poll clears the wait flag and wakes anything waiting on the canvas, so the
                // old game thread can reach its end.
                old.awaitingPaint = false;
                synchronized (old) {
                    old.notifyAll();
                }
                return !gameThreadAlive();
            });
        }
        // Statics are shared across non-isolated starts. Clearing them keeps the waits below from
        // seeing the previous game.
        CTmidlet.instance = null;
        GameCanvas.instance = null;
        GameHarness.keyPauseMs = 150;
        GameHarness.start("taxi.jad", keepRms, false);
        // The logo must have run some loop ticks before the key skips it.
        until(() -> GameCanvas.instance != null && GameCanvas.instance.appMode == 3 && GameCanvas.instance.loopTicks > 16);
        GameHarness.press('5');
        final GameCanvas g = GameCanvas.instance;
        until(() -> g.currentScreen == 1 && g.screenTicks > 6);
        return g;
    }

    /** From the main menu: New game (confirming the overwrite when asked), the first driver, the level intro. */
    static GameCanvas game(GameCanvas g) throws Exception {
        pick(g, 2);
        // The overwrite box only opens when a save exists.
        if (g.modalOpen) {
            GameHarness.press(SOFT_LEFT);
        }
        until(() -> g.currentScreen == 8);
        GameHarness.press(SOFT_LEFT);
        until(() -> g.currentScreen == 3);
        GameHarness.press(SOFT_LEFT);
        until(() -> g.currentScreen == 4 && g.wipeTimer == 0);
        return g;
    }

    /** Scrolls the menu bar to entry and picks it with the left soft key. */
    static void pick(GameCanvas g, int entry) throws Exception {
        // entry must be an index of the current menu. Right is pressed until the bar reaches it,
        // wrapping at the end.
        while ((Byte) GameHarness.field(g, "menuEntry") != entry) {
            key(g, RIGHT);
        }
        key(g, SOFT_LEFT);
    }

    /** Presses a key and waits until the game has taken it and the menu bar stands still. */
    static void key(GameCanvas g, int code) throws Exception {
        GameHarness.press(code);
        // The bar only matters on the menu screen without a box open; otherwise, the key being
        // taken is enough.
        until(() -> g.pendingKey == 0 && ((Byte) GameHarness.field(g, "barMotion") == 0 || g.currentScreen != 1 || g.modalOpen));
    }

    /** Makes every random draw of the game the lowest one, so that chances always hit. */
    static void luck(GameCanvas g) {
        g.random = new Random() {
            // Only the no-argument nextInt() returns 0; the other methods of Random still draw.
            public int nextInt() {
                return 0;
            }
        };
    }

    private static boolean gameThreadAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                // The game thread is found by its run frame, since no reference to it is kept.
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    static void until(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // Shorter than the tests' 20 s timeouts, so a failed wait reports its own message.
        GameHarness.waitFor(cond, 15000);
    }

    private Play() {
    }
}
