import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

/** Jobs 10-13 of JOBS.md (drive, traffic, pickups, rival) played with the phone's keys through the game's own
 *  loop, then the rules they rest on. Block (bx, by) is the taxi's home block: the level starts with the taxi
 *  heading east on its top road (y = 64), the passenger at x = 500 ahead, and one junction per block corner. */
public class DrivingTest {
    /**
     * Keypad digits as key codes.
     */
    static final int LEFT = '4', RIGHT = '6', BRAKE = '8', FIRE = '5';
    static final int SOUTH = 144; // angleIndex: 0 east, 48 north
    GameCanvas g;
    Car taxi;
    int bx, by;

    /** New game, tips off; setup runs while the level's start message freezes the game; fire starts the level. */
    void start(Runnable setup) throws Exception {
        g = Play.menu(false);
        // Bit 0 of this save byte switches tips on.
        g.saveData[37] &= ~1;   // tips off
        Play.game(g);
        g.tipEvents[9] = true; // the "now go to the destination" tip shows even with tips off
        taxi = g.player;
        bx = taxi.roadPos[7];
        by = taxi.roadPos[8];
        setup.run();
        GameHarness.press(FIRE);
        Play.until(() -> g.playState == 0);
    }

    /** Every random chance fails: no traffic, no rival, no random pickups. */
    void noLuck() {
        // Every draw returns 99, so every chance in the game fails.
        g.random = new Random() {
            public int nextInt() {
                return 99;
            }
        };
    }

    /** The offset of placement entry e of the home block (what Car2.dataOffset holds). */
    int entry(int e) {
        // Skips the block's count byte, then 7 bytes per placement entry.
        return g.blockOffsets[0] + 1 + 7 * e + 4;
    }

    int wx(int x) {
        // Home-block local coordinates to world fixed point with 768 by 384 blocks.
        return (bx * 768 + x) << 8;
    }

    int wy(int y) {
        return (by * 384 + y) << 8;
    }

    /** Local x of a world position in the home block. */
    int lx(int posX) {
        return (posX >> 8) - bx * 768;
    }

    /** An item of the given type on the road of the home block at (x, y), in a free itemSlots slot. */
    void item(int slot, int x, int y, int type) {
        // Five shorts per slot: x, y, block x, block y, and the type with bit 15 as the in-use
        // flag.
        assertEquals(0, g.itemSlots[slot * 5 + 4] & 0x8000);
        short[] a = g.itemSlots;
        a[slot * 5] = (short) x;
        a[slot * 5 + 1] = (short) y;
        a[slot * 5 + 2] = (short) bx;
        a[slot * 5 + 3] = (short) by;
        a[slot * 5 + 4] = (short) (0x8000 | type);
    }

    /** A traffic car of placement entry e at home-block (x, y). */
    Car2 car(int slot, int e, int x, int y) {
        Car2 c = g.actors[slot];
        c.setup(wx(x) >> 8, wy(y) >> 8, entry(e));
        return c;
    }

    Car2 actor(int dataOffset) {
        for (Car2 c : g.actors) {
            if (c.dataOffset == dataOffset) {
                return c;
            }
        }
        return null;
    }

    // ---- job 10: drive the taxi ----

    @Test
    public void job10_steerBrakePowerUpsScrollingAndHud() throws Exception {
        start(() -> {
            noLuck();
            taxi.health = 500;
        });
        int cam0 = g.cameraX;
        // '6' held: the next junction with a right turn is record 0 of the next block, where the taxi turns south
        GameHarness.hold(RIGHT);
        Play.until(() -> taxi.angleIndex == SOUTH);
        GameHarness.release(RIGHT);
        assertEquals(bx + 1, taxi.roadPos[7]);
        // The taxi is now in the next block, so 768 is taken off; it sits at x 32 within 2.
        assertEquals(32, lx(taxi.posX) - 768, 2);
        // the city scrolled with the taxi, which stays in the 168x168 view
        assertTrue(g.cameraX > cam0 + 600);
        assertTrue((taxi.posX >> 8) - g.cameraX > 0 && (taxi.posX >> 8) - g.cameraX < 168);
        assertTrue((taxi.posY >> 8) - g.cameraY > 0 && (taxi.posY >> 8) - g.cameraY < 168);
        // brake
        int v = taxi.forwardSpeed;
        assertTrue(v > 3000);
        GameHarness.hold(BRAKE);
        Play.until(() -> taxi.forwardSpeed == 1920);
        GameHarness.release(BRAKE);
        // power-up 5: fire jumps; power-up 3: fire arms the weapon
        g.powerUp = 5;
        GameHarness.press(FIRE);
        Play.until(() -> taxi.jumpState == 6);
        Play.until(() -> taxi.jumpState == 0);
        g.powerUp = 3;
        GameHarness.press(FIRE);
        Play.until(() -> taxi.weaponActive == 1);
        // HUD: time digits, damage bar (500 of 1000 = 17 of 34 px), compass arrow drawn
        Play.until(() -> g.lastTensDigit == (g.timeLeft >> 8) / 10 && g.lastUnitsDigit == (g.timeLeft >> 8) % 10);
        int[] px = GameHarness.screen();
        // Rows are 176 px. The bar at 500 of 1000 ends between columns 18 and 19 of row 3.
        assertEquals(0xff00ff00, px[3 * 176 + 18]);
        assertEquals(0xff000000, px[3 * 176 + 19]);
        assertTrue(g.arrowDir >= 0);
        Play.until(() -> g.lastArrowDir == g.arrowDir);
    }

    // ---- job 11: traffic ----

    @Test
    public void job11_trafficAppearsFollowsTheRoadsAndCostsHealth() throws Exception {
        start(() -> Play.luck(g));
        // entering record 1 heading east brings out the home block's westbound car, ahead on the other lane
        Play.until(() -> actor(entry(0)) != null);
        Car2 west = actor(entry(0));
        assertEquals(bx, west.roadPos[7]);
        // '6' held: the taxi turns south at the next block, which brings out that block's northbound car ahead
        GameHarness.hold(RIGHT);
        Play.until(() -> taxi.angleIndex == SOUTH && actor(entry(2)) != null);
        Car2 north = actor(entry(2));
        assertTrue(north.posY > taxi.posY + (100 << 8));
        // '4' (no turn here: into the left lane), then brake: the northbound car meets the taxi head-on
        GameHarness.hold(LEFT);
        Play.until(() -> taxi.targetLane == 0);
        GameHarness.hold(BRAKE);
        // meanwhile the westbound car has followed its road into the next block west
        Play.until(() -> west.roadPos[7] == bx - 1);
        Play.until(() -> taxi.health < 1000);
        GameHarness.release(LEFT);
        GameHarness.release(BRAKE);
    }

    // ---- job 12: pickups ----

    @Test
    public void job12_pickupsActWhenDrivenOverAndPassengersCountDown() throws Exception {
        start(() -> {
            noLuck();
            g.timeLeft = 20 << 8;
            taxi.health = 300;
            item(20, 150, 64, 0); // time
            item(21, 250, 64, 3); // power-up 3
            item(22, 350, 64, 4); // repair
        });
        int bombs = g.passengersLeft;
        // The pickups at 150, 250 and 350 lie on the way to the passenger.
        Play.until(() -> g.passengersLeft == bombs - 1); // the passenger at x = 500
        assertTrue(g.timeLeft > 20 << 8);
        assertEquals(3, g.powerUp);
        assertEquals(1000, taxi.health);
        for (int s = 20; s < 23; s++) {
            assertEquals(0, g.itemSlots[s * 5 + 4]);
        }
        // the HUD's item box (149..174, 1..26) shows the held power-up over its background
        Play.until(() -> (GameHarness.screen()[14 * 176 + 161] & 0xffffff) != 0x156265);
    }

    // ---- job 13: rival ----

    @Test
    public void job13_rivalAppearsRamsTheTaxiAndFollowsIt() throws Exception {
        start(() -> {
            Play.luck(g);
            g.timeLeft = 50 << 8; // 10 s gone: the rival may come now
        });
        Car rival = g.rival;
        // entering record 1 heading east brings the rival out just behind the taxi; it rams it from the side
        Play.until(() -> rival.active != 0);
        Play.until(() -> taxi.contactKind == 1 || taxi.contactKind == 2);
        // '6' held: the taxi turns south at the next block; the rival takes the same turn on the taxi's trail
        GameHarness.hold(RIGHT);
        Play.until(() -> taxi.angleIndex == SOUTH);
        GameHarness.release(RIGHT);
        Play.until(() -> rival.angleIndex == SOUTH && rival.roadPos[7] == bx + 1 && g.rivalTrailPos >= 0);
        assertTrue("the rival's side ram cost the taxi no health", taxi.health < 1000);
    }

    // ---- rules ----

    /** Contact with power-up 2 held knocks the rival away (knockTimer counts), and 10 ticks later it is gone. */
    @Test
    public void rivalRammingATaxiWithPowerUp2SpinsOutAndLeaves() throws Exception {
        start(() -> {
            Play.luck(g);
            g.timeLeft = 50 << 8;
            g.powerUp = 2;
        });
        Car rival = g.rival;
        Play.until(() -> rival.active != 0);
        Play.until(() -> rival.knockTimer != -1);
        Play.until(() -> rival.active == 0);
    }

    /** A car closing on a stopped car in its lane stops right behind it (collidesWithOthers), and stays. */
    @Test
    public void trafficStopsBehindACarAhead() throws Exception {
        Car2[] cars = new Car2[2];
        start(() -> {
            noLuck();
            cars[0] = car(2, 1, 200, 64);
            cars[1] = car(3, 1, 260, 64);
            cars[1].stopped = 1;
        });
        GameHarness.hold(BRAKE);
        Play.until(() -> cars[0].stopped == 1);
        int x = cars[0].posX;
        // Wall-clock time for further ticks; the position must not change.
        Thread.sleep(300);
        GameHarness.release(BRAKE);
        assertEquals(x, cars[0].posX);
        int gap = lx(cars[1].posX) - lx(cars[0].posX);
        assertTrue("gap " + gap, gap > 20 && gap < 45);
    }

    /** A car reaching a tile of type 5 stops on it and stays. */
    @Test
    public void trafficStopsOnABlockedTile() throws Exception {
        Car2[] cars = new Car2[1];
        start(() -> {
            noLuck();
            g.cellTiles[4 * 8 + 4] = 5; // road cells: tile type 5 at x 48..59, y 48..59 of each 96 px cell
            cars[0] = car(2, 0, 400, 48); // westbound on y = 48
        });
        Play.until(() -> cars[0].stopped == 1);
        int x = lx(cars[0].posX);
        // Cell 3 starts at 288, so the blocked tile covers 336..347.
        assertTrue("stopped at x " + x, x >= 336 && x < 348);
        Thread.sleep(300);
        assertEquals(x, lx(cars[0].posX));
    }

    /** Braking through a stopped car is one contact over several ticks: one hit at floor speed, 50 of 1000. */
    @Test
    public void taxiTakesDamageOnceForOneLongContact() throws Exception {
        Car2[] cars = new Car2[1];
        start(() -> {
            noLuck();
            cars[0] = car(3, 1, 200, 64);
            cars[0].stopped = 1;
        });
        GameHarness.hold(BRAKE);
        Play.until(() -> lx(taxi.posX) > 260);
        GameHarness.release(BRAKE);
        // One hit at the floor speed costs 50 + 60 * 0 / 3840 = 50.
        assertEquals(950, taxi.health);
    }

    /** A time pickup with the clock nearly full fills it up to the level's time and no further. */
    @Test
    public void timePickupNeverExceedsTheLevelTime() throws Exception {
        start(() -> {
            noLuck();
            item(20, 150, 64, 0);
        });
        // The shift binds after the addition: (limit + 1) << 8.
        int max = g.timeLimits[g.level] + 1 << 8;
        Play.until(() -> g.itemSlots[20 * 5 + 4] == 0);
        assertTrue(g.timeLeft <= max && g.timeLeft > max - 100);
    }

    /** Holding 4 from before the next block's crossing takes one left turn: the taxi then drives on north instead
     *  of circling, on the northbound lane (x = 64), though 4 first moved it toward the left lane (no left turn at
     *  the block's first record). */
    @Test
    public void holdingATurnKeyTakesOneTurn() throws Exception {
        start(this::noLuck);
        Play.until(() -> lx(taxi.posX) > 600);
        GameHarness.hold(LEFT);
        Play.until(() -> taxi.angleIndex == 48);
        Play.until(() -> taxi.roadPos[8] == by - 1);
        GameHarness.release(LEFT);
        assertEquals(48, taxi.angleIndex);
        // In the next block the northbound lane is at x 64, within 2.
        assertEquals(64, lx(taxi.posX) - 768, 2);
    }
}
