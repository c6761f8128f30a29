/*
 * Checks the start-up sequence, the main menu and each of its screens by pressing keys and reading
 * the canvas. Most tests begin from Play.menu and read private fields by reflection through
 * GameHarness.field. Labels are compared as menuLabels entries, and the emulator is stopped after
 * every test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 1-8: the start, the main menu and its screens, driven with the phone's keys. */
public class ScreensTest {

    @After
    public void stop() {
        GameHarness.stop();
    }

    private static Object get(Object target, String name) throws Exception {
        return GameHarness.field(target, name);
    }

    /**
     * The labels of the menu currently shown; the tests read the sound row at index 8 and the tips
     * row at index 10.
     */
    private static String[] hints(GameCanvas g) throws Exception {
        return (String[]) get(g, "menuLabels");
    }

    @Test
    public void startShowsLogoTitleLoadingThenMenuWithMusic() throws Exception {
        // The static instances survive a stop, so they are cleared to make the poll below see only
        // this run's canvas.
        CTmidlet.instance = null;
        GameCanvas.instance = null;
        GameHarness.start("taxi.jad");
        StringBuffer seen = new StringBuffer();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            GameCanvas g = GameCanvas.instance;
            if (g == null) {
                continue;
            }
            // A step is added to the trace only when it differs from the last one, so a run gives
            // something like " wait logo title screen2 screen1"; the regex needs logo and then
            // title, and it must end on screen2 followed by screen1.
            String step = g.initPending ? "wait" : g.appMode == 3 ? (g.bootPhase == 3 ? "logo" : "title") : "screen" + g.currentScreen;
            if (seen.length() == 0 || !seen.toString().endsWith(step)) {
                seen.append(' ').append(step);
            }
            // On the logo, once more than 16 loop ticks have passed and no track has been
            // requested, 5 is pressed.
            if (step.equals("logo") && g.requestedTrack == 0 && g.loopTicks > 16) {
                GameHarness.press('5');
            }
            if (g.currentScreen == 1 && g.requestedTrack == 1) {
                break;
            }
        }
        assertTrue(seen.toString(), seen.toString().matches(".*logo title.* screen2 screen1"));
        assertEquals("menu music", 1, GameCanvas.instance.requestedTrack);
        assertEquals("Help", hints(GameCanvas.instance)[0]);
    }

    @Test
    public void menuScrollsBothWaysAndFirePicks() throws Exception {
        final GameCanvas g = Play.menu(false);
        // RIGHT then LEFT move between entries 0 and 1; a further LEFT from 0 wraps round to 5,
        // the last of the six entries.
        Play.key(g, Play.RIGHT);
        assertEquals((byte) 1, get(g, "menuEntry"));
        Play.key(g, Play.LEFT);
        assertEquals((byte) 0, get(g, "menuEntry"));
        Play.key(g, Play.LEFT);
        assertEquals((byte) 5, get(g, "menuEntry"));
        assertEquals("About is last without Other games", "About", hints(g)[5]);
        GameHarness.press(Play.FIRE);
        Play.until(() -> g.currentScreen == 10);
    }

    @Test
    public void optionsToggleSoundAndTipsAndAreKept() throws Exception {
        final GameCanvas g = Play.menu(false);
        Play.pick(g, 3);
        Play.until(() -> (Byte) get(g, "currentMenu") == 1);
        assertEquals("Sound: On", hints(g)[8]);
        GameHarness.press(Play.SOFT_LEFT);
        // saveData[0] is the sound flag: turning it off sets musicRequest to -1. requestedTrack is
        // set to -1 first, so that 1 proves the menu music was requested when sound came back on.
        Play.until(() -> g.saveData[0] == 0 && hints(g)[8].equals("Sound: Off"));
        assertEquals("music stopped", -1, g.musicRequest);
        g.requestedTrack = -1;
        GameHarness.press(Play.SOFT_LEFT);
        Play.until(() -> g.saveData[0] == 1 && g.requestedTrack == 1);
        GameHarness.press(Play.SOFT_LEFT);
        Play.until(() -> g.saveData[0] == 0);
        Play.pick(g, 2);
        Play.until(() -> hints(g)[10].equals("Tips: Off"));
        GameHarness.press(Play.SOFT_RIGHT);
        Play.until(() -> (Byte) get(g, "currentMenu") == 0);
        GameCanvas again = Play.menu(true);
        assertEquals("sound kept off", 0, again.saveData[0]);
        // Byte 37 is the low byte of the int at 34, so bit 0 is the same tips flag that
        // GameFlowTest reads.
        assertEquals("tips kept off", 0, again.saveData[37] & 1);
    }

    @Test
    public void languageSwitchesEveryTextAndIsKept() throws Exception {
        final GameCanvas g = Play.menu(false);
        // Options, then Language (currentMenu 2), then entry 1 switches to Spanish and returns to
        // the main menu.
        Play.pick(g, 3);
        Play.until(() -> (Byte) get(g, "currentMenu") == 1);
        Play.pick(g, 1);
        Play.until(() -> (Byte) get(g, "currentMenu") == 2);
        assertEquals("English", hints(g)[0]);
        Play.pick(g, 1);
        Play.until(() -> (Byte) get(g, "currentMenu") == 0);
        assertEquals(1, g.currentLanguage);
        assertEquals("Ayuda", hints(g)[0]);
        assertEquals("Conduces un taxi.", g.helpLines[0]);
        GameCanvas again = Play.menu(true);
        assertEquals("Ayuda", hints(again)[0]);
    }

    @Test
    public void helpPagesUpAndDownThenBack() throws Exception {
        final GameCanvas g = Play.menu(false);
        Play.pick(g, 0);
        // A pageX of 88 is half of the 176-pixel width, so the wait ends only when the page has
        // stopped moving.
        Play.until(() -> g.currentScreen == 7 && g.pageX == 88);
        GameHarness.press(Play.UP);
        // UP on the first page must change nothing, so the test waits a fixed time and then checks
        // the page instead of polling.
        Thread.sleep(300);
        assertEquals("no page before the first", 0, g.currentPage);
        GameHarness.press(Play.DOWN);
        Play.until(() -> g.currentPage == 1 && g.pageX == 88);
        GameHarness.press(Play.UP);
        Play.until(() -> g.currentPage == 0 && g.pageX == 88);
        GameHarness.press(Play.SOFT_RIGHT);
        Play.until(() -> g.currentScreen == 1);
    }

    @Test
    public void aboutShowsTheJadsNameVersionAndVendor() throws Exception {
        final GameCanvas g = Play.menu(false);
        Play.pick(g, 5);
        Play.until(() -> g.currentScreen == 10 && g.pageX == 88);
        assertEquals("Taxi", g.aboutLines[0]);
        assertEquals("v1.6", g.aboutLines[1]);
        assertEquals("Acme Videojuegos", g.aboutLines[3]);
        assertEquals("info@games.example", GameHarness.midlet().getAppProperty("mailAbout"));
        GameHarness.press(Play.SOFT_RIGHT);
        Play.until(() -> g.currentScreen == 1);
    }

    @Test
    public void otherGamesInSpanishPagesPromosAndOpensTheStore() throws Exception {
        final GameCanvas g = Play.menu(false);
        // In English the menu has six entries; switching to Spanish adds Other games at 5, making
        // seven.
        assertEquals("no Other games in English", 6, g.menuSizes[0]);
        Play.pick(g, 3);
        Play.pick(g, 1);
        Play.pick(g, 1);
        Play.until(() -> g.currentLanguage == 1 && g.menuSizes[0] == 7);
        assertEquals("Otros juegos", hints(g)[5]);
        Play.pick(g, 5);
        Play.until(() -> g.currentScreen == 9 && g.pageX == 88);
        assertNotNull(g.iconList[2]);
        GameHarness.press(Play.DOWN);
        Play.until(() -> g.currentPage == 1 && g.pageX == 88);
        GameHarness.press(Play.SOFT_LEFT);
        // SOFT_LEFT on a promo page sends one platformRequest and sets exiting.
        Play.until(() -> GameHarness.platformRequests.size() == 1 && g.exiting);
    }

    @Test
    public void exitAsksAndOnlyYesEndsTheMidlet() throws Exception {
        final GameCanvas g = Play.menu(false);
        Play.pick(g, 4);
        Play.until(() -> g.modalOpen);
        // SOFT_RIGHT answers no: the box closes and the MIDlet keeps running. SOFT_LEFT answers
        // yes and destroys it.
        GameHarness.press(Play.SOFT_RIGHT);
        Play.until(() -> !g.modalOpen && (Byte) get(g, "barMotion") == 0);
        assertFalse(g.exiting);
        Play.pick(g, 4);
        Play.until(() -> g.modalOpen);
        GameHarness.press(Play.SOFT_LEFT);
        Play.until(GameHarness::destroyed);
    }

    @Test
    public void aFirstRunTakesThePhonesLanguage() throws Exception {
        // The locale is cleared in finally so that later tests start in English.
        System.setProperty("microedition.locale", "es-ES");
        try {
            GameCanvas g = Play.menu(false);
            assertEquals(1, g.currentLanguage);
            assertEquals("Ayuda", hints(g)[0]);
        } finally {
            System.clearProperty("microedition.locale");
        }
    }

    @Test
    public void aRecordWithoutTheGamesHeaderIsReplacedByDefaults() throws Exception {
        GameCanvas old = Play.menu(false);
        byte[] bad = old.saveData.clone();
        // Zeroing bytes 0 and 2 breaks the header. The reload then falls back to defaults: sound
        // on, and -1 in byte 13, the low byte of the level at offset 10.
        bad[0] = 0;
        bad[2] = 0;
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("S", true);
        rs.setRecord(1, bad, 0, 38);
        rs.closeRecordStore();
        GameCanvas g = Play.menu(true);
        assertEquals("sound back on", 1, g.saveData[0]);
        assertEquals("no level to continue", -1, g.saveData[13]);
    }
}
