/*
 * Drives whole games through key presses and checks the canvas's public state along the way: new
 * game, continue, level end, pause, tips, game over, and how each of these is saved. Each test
 * gets a canvas from Play.menu, presses keys with GameHarness.press, and waits on fields such as
 * currentScreen, playState and pauseOpen with Play.until. The steps at the end combine these
 * presses into shared moves. Play.menu(true) is used wherever the record store written by the
 * earlier run has to be read back. The save record is read and written as big-endian ints at fixed
 * offsets: offset 10 holds the level and 34 holds the tip bits.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Jobs 9 and 14-17 of JOBS.md (new game, level end, continue, pause, tips), driven with the phone's keys. */
public class GameFlowTest {
    /**
     * Key codes as the harness sends them: negative codes for the arrows, fire and soft keys, and
     * character codes for the digits, so KEY5 is 53 and KEY8 is 56.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY5 = '5', KEY8 = '8';

    // ---- the jobs ----

    @Test(timeout = 20000)
    public void newGameAsksBeforeOverwritingThenDriverIntroAndStartMessage() throws Exception {
        // savedLevel makes a save appear to exist, so New game has to ask before it overwrites it;
        // SOFT_LEFT confirms and leads to screen 8, where the driver is chosen.
        GameCanvas g = Play.menu(false);
        savedLevel(g, 1);
        Play.pick(g, 2);
        assertTrue("overwrite box", g.modalOpen);
        GameHarness.press(SOFT_LEFT);
        Play.until(() -> g.currentScreen == 8);
        // RIGHT then LEFT have to change the driver and then restore it, and each press is
        // awaited, so the check proves that both directions are handled.
        int driver = g.driverChoice;
        GameHarness.press(RIGHT);
        Play.until(() -> g.driverChoice != driver);
        GameHarness.press(LEFT);
        Play.until(() -> g.driverChoice == driver);
        GameHarness.press(SOFT_LEFT);
        Play.until(() -> g.currentScreen == 3);
        assertEquals("a new game starts at the first level", 0, g.level);
        // playState 1 is the start message; it turns to 0 once the message has finished, as the
        // last wait shows.
        GameHarness.press(SOFT_LEFT);
        started(g);
        assertEquals(1, g.playState);
        assertTrue(g.message, g.message.equals("Pick up the passengers!") || g.message.equals("Let's go, driver!"));
        Play.until(() -> g.playState == 0); // the message has crossed the screen: play
    }

    @Test(timeout = 20000)
    public void levelCompleteSavesProgressAndShowsTheNextIntro() throws Exception {
        GameCanvas g = Play.menu(false);
        // Finishing level 0 moves the canvas to level 1 and writes 1 to the save at offset 10; the
        // second canvas reads that value back from the kept record store.
        finishLevel(Play.game(g));
        assertEquals(1, g.level);
        assertEquals("next level saved", 1, at(g.saveData, 10));
        GameCanvas r = Play.menu(true);
        assertEquals("saved across a restart", 1, at(r.saveData, 10));
    }

    @Test(timeout = 20000)
    public void continueResumesTheSavedLevel() throws Exception {
        GameCanvas old = Play.menu(false);
        // The record is cloned from a fresh run so that the header bytes stay valid; the level at
        // offset 10 and the driver at offset 14 are both set to 1.
        byte[] rec = old.saveData.clone();
        put(rec, 10, 1);
        put(rec, 14, 1);
        RecordStore rs = RecordStore.openRecordStore("S", true); // a game saved in an earlier session
        // A store that is still empty gets its first record added; otherwise record 1, the one the
        // game reads, is overwritten. Both writes are 38 bytes long.
        if (rs.getNumRecords() == 0) rs.addRecord(rec, 0, 38);
        else rs.setRecord(1, rec, 0, 38);
        rs.closeRecordStore();
        GameCanvas g = Play.menu(true);
        Play.pick(g, 1);
        Play.until(() -> g.currentScreen == 3);
        assertEquals(1, g.level);
        assertEquals("the saved driver", 1, g.driverChoice);
        GameHarness.press(SOFT_LEFT);
        started(g);
        assertEquals(1, g.level);
        assertEquals(1, g.playState);
    }

    @Test(timeout = 20000)
    public void pauseStopsTheGameAndItsMenuResumesOrQuits() throws Exception {
        // While the game is paused, timeLeft has to stay the same across 10 loop ticks.
        GameCanvas g = Play.game(Play.menu(false));
        skipStart(g);
        GameHarness.press(SOFT_RIGHT);
        Play.until(() -> g.pauseOpen == 1);
        int time = g.timeLeft;
        ticks(g, 10);
        assertEquals("paused: time stands", time, g.timeLeft);
        GameHarness.press(DOWN);
        Play.until(() -> g.cursorRow == 1);
        GameHarness.press(UP);
        Play.until(() -> g.cursorRow == 0);
        // requestedTrack is cleared to 0 first, so the later 5 proves that Resume asked for the
        // game music again instead of leaving an older value in place.
        g.requestedTrack = 0;
        GameHarness.press(FIRE); // Resume
        Play.until(() -> g.pauseOpen == 0 && g.timeLeft < time);
        assertEquals("game music requested again", 5, g.requestedTrack);
        // SOFT_LEFT reopens the pause menu here; KEY8 then moves the cursor down to row 1, and
        // SOFT_LEFT on that row quits to screen 1.
        GameHarness.press(SOFT_LEFT);
        Play.until(() -> g.pauseOpen == 1);
        GameHarness.press(KEY8);
        Play.until(() -> g.cursorRow == 1);
        GameHarness.press(SOFT_LEFT); // Quit
        Play.until(() -> g.currentScreen == 1);
    }

    @Test(timeout = 20000)
    public void aTipShowsTheFirstTimeAndIsRememberedAcrossARestart() throws Exception {
        GameCanvas g = Play.game(Play.menu(false));
        // Skipping the start message brings up tip 0; while a tip is shown the clock stands still,
        // and KEY5 dismisses it.
        GameHarness.press(FIRE); // skips the start message: its event's tip follows
        Play.until(() -> g.tipShown);
        assertEquals(0, g.tipIndex);
        int time = g.timeLeft;
        ticks(g, 5);
        assertEquals("a tip stops the game", time, g.timeLeft);
        GameHarness.press(KEY5);
        Play.until(() -> !g.tipShown && g.timeLeft < time);
        GameHarness.press(SOFT_LEFT);
        Play.until(() -> g.pauseOpen == 1);
        GameHarness.press(KEY8);
        Play.until(() -> g.cursorRow == 1);
        GameHarness.press(SOFT_LEFT); // pause menu: Quit
        // The new canvas is created only after screenTicks passes 6 on the menu; the same wait is
        // used wherever the menu bar has to be in place first.
        Play.until(() -> g.currentScreen == 1 && g.screenTicks > 6); // the menu bar is in
        GameCanvas r = Play.menu(true);
        // The int at 34 ends in byte 37: bit 0 is tips on and bit 1 is tip 0 seen, so both set
        // gives 3.
        assertEquals("tip 0 seen, tips on", 3, at(r.saveData, 34) & 3);
        assertTrue(r.tipsSeen[0]);
    }

    // ---- rules these jobs rest on ----

    @Test(timeout = 20000)
    public void continueWithoutSaveShowsTheNotice() throws Exception {
        // Choosing Continue with no save opens a notice; even after it is closed no screen is
        // queued, so pendingScreen stays 0.
        GameCanvas g = Play.menu(false);
        Play.pick(g, 1);
        assertTrue("notice box", g.modalOpen);
        ticks(g, 5);
        assertEquals("no level starts", 1, g.currentScreen);
        GameHarness.press(SOFT_LEFT);
        Play.until(() -> !g.modalOpen);
        ticks(g, 5);
        assertEquals(1, g.currentScreen);
        assertEquals(0, g.pendingScreen);
    }

    /**
     * This is the same path as Continue, but taken from the next level's intro after going back
     * with SOFT_RIGHT, just after the save was written.
     */
    @Test(timeout = 20000)
    public void backFromTheNextIntroContinueResumesTheLevelJustSaved() throws Exception {
        GameCanvas g = Play.menu(false);
        finishLevel(Play.game(g));
        GameHarness.press(SOFT_RIGHT);
        Play.until(() -> g.currentScreen == 1 && g.screenTicks > 6); // the menu bar is in
        Play.pick(g, 1);
        assertFalse("'No saved game' though level 2 was just saved", g.modalOpen);
        Play.until(() -> g.currentScreen == 3);
        assertEquals(1, g.level);
    }

    @Test(timeout = 20000)
    public void afterTheLastLevelTheGameIsCompletedAndNothingLeftToContinue() throws Exception {
        // Level 1 is the last one here: finishing it leads to screen 6 and stores -1 at offset 10,
        // so Continue shows the notice and New game does not ask to overwrite.
        GameCanvas g = Play.menu(false);
        continueLevel(g, 1);
        finishLevel(g, 6);
        Play.until(() -> g.currentScreen == 6 && g.screenTicks > 3);
        assertEquals(-1, at(g.saveData, 10));
        GameHarness.press(KEY5);
        Play.until(() -> g.currentScreen == 1 && g.screenTicks > 6); // the menu bar is in
        Play.pick(g, 1);
        assertTrue("'No saved game'", g.modalOpen);
        GameHarness.press(SOFT_LEFT);
        Play.until(() -> !g.modalOpen && g.screenTicks > 6);
        Play.pick(g, 2);
        assertFalse("New game asks to overwrite a saved game that is not there", g.modalOpen);
    }

    @Test(timeout = 20000)
    public void timeOutEndsInGameOverThenMenuAndKeepsTheSave() throws Exception {
        GameCanvas g = Play.menu(false);
        continueLevel(g, 1);
        skipStart(g);
        // A low timeLeft makes the clock run out quickly: playState 2 then leads to game-over
        // screen 5, and the level saved at offset 10 stays 1.
        g.timeLeft = 30; // the clock is about to run out
        Play.until(() -> g.playState == 2);
        Play.until(() -> g.currentScreen == 5 && g.screenTicks > 3);
        GameHarness.press(KEY5);
        Play.until(() -> g.currentScreen == 1 && g.screenTicks > 6); // the menu bar is in
        assertEquals(1, at(g.saveData, 10));
        Play.pick(g, 1);
        Play.until(() -> g.currentScreen == 3);
        assertEquals(1, g.level);
    }

    @Test(timeout = 20000)
    public void aWreckedTaxiEndsInGameOverThenMenu() throws Exception {
        GameCanvas g = Play.game(Play.menu(false));
        skipStart(g);
        // No health gives playState 3 and, like a timeout, screen 5.
        g.player.health = 0;
        Play.until(() -> g.playState == 3);
        Play.until(() -> g.currentScreen == 5 && g.screenTicks > 3);
        GameHarness.press(SOFT_LEFT);
        Play.until(() -> g.currentScreen == 1 && g.screenTicks > 6); // the menu bar is in
    }

    @Test(timeout = 20000)
    public void aGameHiddenStaysPausedWithItsTimeUntilResumed() throws Exception {
        GameCanvas g = Play.game(Play.menu(false));
        skipStart(g);
        // The time is read after hideNotify, so it is the value the pause froze; after showNotify
        // and 10 ticks, both the pause and the time are unchanged.
        GameHarness.hide();
        int time = g.timeLeft;
        GameHarness.show();
        ticks(g, 10);
        assertEquals("shown again: still paused", 1, g.pauseOpen);
        assertEquals(time, g.timeLeft);
        g.requestedTrack = 0;
        GameHarness.press(SOFT_LEFT); // Resume
        Play.until(() -> g.pauseOpen == 0 && g.timeLeft < time);
        assertEquals("game music requested again", 5, g.requestedTrack);
        assertEquals(4, g.currentScreen);
    }

    @Test(timeout = 20000)
    public void aSeenTipDoesNotShowAgainAtTheNextLevel() throws Exception {
        GameCanvas g = Play.game(Play.menu(false));
        GameHarness.press(FIRE);
        Play.until(() -> g.tipShown);
        // SOFT_RIGHT closes the tip without opening the pause menu; the tip marked as seen then
        // stays hidden at the next level, even after 5 ticks of play.
        GameHarness.press(SOFT_RIGHT);
        Play.until(() -> !g.tipShown);
        assertEquals("the soft key dismissing the tip does not pause", 0, g.pauseOpen);
        finishLevel(g);
        GameHarness.press(SOFT_LEFT);
        started(g);
        GameHarness.press(FIRE);
        Play.until(() -> g.playState == 0);
        ticks(g, 5);
        assertFalse(g.tipShown);
    }

    @Test(timeout = 20000)
    public void withTipsOffNoTipShows() throws Exception {
        GameCanvas g = Play.menu(false);
        // Options is entry 3 of the menu and tips is entry 2 of the options; one pick turns bit 0
        // at offset 34 off.
        Play.pick(g, 3);
        Play.pick(g, 2); // options: tips on/off
        assertEquals("tips off", 0, at(g.saveData, 34) & 1);
        GameHarness.press(SOFT_RIGHT);
        // These private fields are read by reflection; the game is started only once the main menu
        // is back and its bar has stopped moving.
        Play.until(() -> (Byte) GameHarness.field(g, "currentMenu") == 0 && (Byte) GameHarness.field(g, "barMotion") == 0);
        Play.game(g);
        GameHarness.press(FIRE);
        Play.until(() -> g.playState == 0);
        ticks(g, 10);
        assertFalse(g.tipShown);
    }

    // ---- steps ----

    /** What loading a record with a saved level gives: the level at offset 10 and the "save exists" flag. */
    static void savedLevel(GameCanvas g, int level) {
        // Writes the level as an int at offset 10 and sets continueFlag[0], with no record store
        // involved.
        put(g.saveData, 10, level);
        g.continueFlag[0] = 1;
    }

    /** Continues the given saved level from the menu until it runs. */
    static void continueLevel(GameCanvas g, int level) throws Exception {
        savedLevel(g, level);
        Play.pick(g, 1);
        Play.until(() -> g.currentScreen == 3);
        GameHarness.press(SOFT_LEFT);
        started(g);
    }

    /** Skips the level's start message with 5 and dismisses the start tip if one follows. */
    static void skipStart(GameCanvas g) throws Exception {
        // FIRE skips the start message; the 3 ticks give a tip time to appear before tipShown is
        // checked.
        GameHarness.press(FIRE);
        Play.until(() -> g.playState == 0);
        ticks(g, 3);
        if (g.tipShown) {
            GameHarness.press(KEY5);
            Play.until(() -> !g.tipShown);
        }
    }

    /** Plays the running level to its end with every passenger aboard; waits for the next level's intro. */
    static void finishLevel(GameCanvas g) throws Exception {
        finishLevel(g, 3);
    }

    /** The same, waiting for screen next; the destination point is put under the taxi, as if it had driven there. */
    static void finishLevel(GameCanvas g, int next) throws Exception {
        skipStart(g);
        // With no passengers left and the destination set under the taxi, the level ends in
        // playState 4; the wait then goes on to screen next, which is 3 by default.
        g.passengersLeft = 0;
        g.destPosX = g.player.posX;
        g.destPosY = g.player.posY;
        Play.until(() -> g.playState == 4);
        Play.until(() -> g.currentScreen == next);
    }

    /** Waits until the level runs: its wipe is over. */
    static void started(GameCanvas g) throws Exception {
        // A level counts as running only once it is on screen 4, has ticked at least once, and its
        // wipe has run down to 0.
        Play.until(() -> g.currentScreen == 4 && g.screenTicks > 0 && g.wipeTimer == 0);
    }

    static void ticks(GameCanvas g, int n) throws Exception {
        // The end is fixed before waiting, so n ticks are counted from now; for example, 40 and n
        // 10 wait until loopTicks reaches 50.
        int end = g.loopTicks + n;
        Play.until(() -> g.loopTicks >= end);
    }

    /** Big-endian ints of the save record. */
    static int at(byte[] b, int o) {
        // The top byte is not masked because its sign carries into the result, so four 0xFF bytes
        // read as -1.
        return b[o] << 24 | (b[o + 1] & 255) << 16 | (b[o + 2] & 255) << 8 | b[o + 3] & 255;
    }

    static void put(byte[] b, int o, int v) {
        // Shift binds more loosely than minus, so the shifts are 24, 16, 8 and 0; put(b, 10, 1)
        // writes 0, 0, 0, 1 into bytes 10 to 13.
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >> 24 - 8 * i);
    }
}
