import com.nokia.mid.ui.DirectGraphics;

/**
 * One class drives both the player's taxi (carKind 0) and the rival; the taxi-only rules in
 * update(int) and refresh() are guarded by carKind == 0. World Y runs at half scale (blocks are
 * 768 by 384), so every Y step carries one extra shift and Y differences are doubled back when
 * measured.
 */
final class Car {

    byte active;            // non-zero while the rival is in play
    byte carKind;           // car kind: 0 = taxi, 3 = rival (index into carSizes)
    int posX;               // world X position (fixed point, <<8)
    int posY;               // world Y position (fixed point, <<8)
    int angleIndex;         // driving direction 0..191 (0 = east, 48 = north)
    int heading;            // drawn direction, kept equal to angleIndex
    int spinAngle;          // drawn angle during a spin-out, else equal to angleIndex
    int dirX;               // half-length forward vector X (<<8)
    int dirY;               // half-length forward vector Y (<<8)
    int acrossX;            // point beside the car in the other lane, X
    int acrossY;            // point beside the car in the other lane, Y
    int forwardSpeed;       // forward speed in 1/256 px per tick
    int centreDistance;     // lateral distance from the road centre line (lanes at 12..24)
    int shiftDir;           // lateral motion this tick: -1 left, 0 none, 1 right
    byte currentLane;       // lane side (0 left, 1 right of the centre line); taxi: its target lane
    byte targetLane;        // lane the car is pushed to (taxi: also steered to), -1 = none
    byte mode;              // 0 normal, 1/2 turn, 3 brake, 4/5 shift right/left, 6 jump
    byte kicked;            // set by GameCanvas after a kick, cleared by updateLane
    byte lockTimer;         // ticks after a kick in which the AI keeps its lane
    byte turnFlag;          // 1 when move() gave an extra step
    int knockTimer;         // -1, or ticks since the rival was knocked away
    int spinTimer;          // -1, or ticks into the rival's spin-out
    int[] roadPos;          // current gate record (Car2 roadPos layout, [9] = top speed)
    int[][] exits;          // records after the next gate: straight, left, right, back
    int nextExit;           // row of exits taken at the next gate, -1 = none
    int heldKey;            // held key: 1 left, 2 right, 3 brake, 5/6 left/right turn taken (until released), -1 none
    byte contactKind;       // side of the last rival contact (1..4), 0 = none
    byte contactTimer;      // contact ticks left, also the damage cooldown
    short health;           // damage meter 0..1000
    short shownHealth;      // same meter as health
    short hitHealth;        // same meter as health
    byte weaponArmed;       // rear weapon armed (copy of weaponActive)
    byte jumpState;         // 6 while jumping
    int jumpLength;         // jump length (256 per tick)
    int jumpTicks;          // ticks into the jump
    byte inJump;            // 1 while a jump runs
    byte weaponActive;      // 1 while the weapon runs
    int weaponTimer;        // ticks left for the weapon
    byte powerState;        // -1 when a new power-up was picked

    public Car() {
        roadPos = new int[10];
        exits = new int[4][10];
        for (int r = 0; r < 4; r++) {
            // A -1 in column 2 marks a row of exits as empty; every exit test in this class reads
            // that column.
            exits[r][2] = -1;
        }
        nextExit = -1;
        targetLane = -1;
        heldKey = -1;
        knockTimer = -1;
        spinTimer = -1;
    }

    // load: put the taxi on the marked start record of block (column, row) and reset it for a new game
    final void load(int column, int row) {
        GameCanvas gc = GameCanvas.instance;
        carKind = 0;
        // The large base keeps block indices positive when scanSegment steps west or north, so the
        // % 15 and % 30 grid lookups never see a negative value; 1500 and 3000 are multiples of 15
        // and 30, so column 3 becomes 1503 and 1503 % 15 = 3.
        roadPos[7] = column % 15 + 1500;
        roadPos[8] = row % 30 + 3000;
        roadPos[0] = gc.findMarkedRecord(gc.levelGrid[(roadPos[8] % 30) * 15 + roadPos[7] % 15] & 127);
        roadPos[2] = 0;
        roadPos[9] = 5760;
        // This first load uses a dummy heading only to fetch the gate's axis (roadPos[3]) and
        // point (roadPos[4], roadPos[5]) that the next lines need.
        loadSegment(roadPos, 0);
        // Scaled by 16 onto the 0..191 angle scale.
        angleIndex = gc.dirAngles[roadPos[3]] * 16;
        posX = roadPos[4];
        posY = roadPos[5];
        // Reloaded because the approach sign depends on position and heading; with the car
        // standing on the gate the measured distance is 0, so the heading alone forces it to 1 or
        // -1.
        loadSegment(roadPos, angleIndex);
        forwardSpeed = 1920;
        health = 1000;
        shownHealth = 1000;
        hitHealth = 1000;
        mode = 0;
        kicked = 0;
        lockTimer = 0;
        turnFlag = 0;
        targetLane = -1;
        heldKey = -1;
        nextExit = -1;
        contactKind = 0;
        contactTimer = 0;
        jumpState = 0;
        inJump = 0;
        jumpTicks = 0;
        weaponActive = 0;
        weaponTimer = 0;
        weaponArmed = 0;
        powerState = 0;
        gc.homeBlockX = roadPos[7];
        gc.homeBlockY = roadPos[8];
        // Gate coordinates are big-endian 16-bit values with a signed high byte and a masked low
        // byte.
        gc.homeGateX = (short) ((gc.roadData[roadPos[1]] << 8) | (gc.roadData[roadPos[1] + 1] & 0xff));
        gc.homeGateY = (short) ((gc.roadData[roadPos[1] + 2] << 8) | (gc.roadData[roadPos[1] + 3] & 0xff));
        syncHeading();
    }

    // update: derive exits, next exit, vectors and lane data without moving
    final void update() {
        buildExits();
        nextExit = defaultExit();
        refresh();
    }

    // update: one tick; the taxi drives, both cars run into traffic
    final void update(int actorCount) {
        GameCanvas gc = GameCanvas.instance;
        // callers write health (repair) and hitHealth (damage): apply both changes
        int newHealth = health + hitHealth - shownHealth;
        if (newHealth > 1000) {
            newHealth = 1000;
        } else if (newHealth < 0) {
            newHealth = 0;
        }
        health = (short) newHealth;
        if (carKind == 0) {
            // A fresh pickup cancels a weapon that is still running.
            if (powerState == -1) {
                weaponActive = 0;
                weaponTimer = 0;
                powerState = 0;
            }
            if (jumpState == 6) {
                mode = 6;
                // jumpLength holds 256 per tick, so a length of 2560 ends the jump after 10 ticks.
                if (++jumpTicks << 8 >= jumpLength) {
                    jumpState = 0;
                    inJump = 0;
                    jumpTicks = 0;
                    mode = 0;
                }
            }
            // The timer only counts down while the weapon runs.
            if (weaponActive != 0 && --weaponTimer <= 0) {
                weaponActive = 0;
                weaponTimer = 0;
            }
            weaponArmed = weaponActive;
            if (heldKey == 3) {
                forwardSpeed -= 320;
            } else {
                forwardSpeed += 105;
            }
            // The floor is applied last, so it wins over a top speed below 1920.
            if (forwardSpeed > roadPos[9]) {
                forwardSpeed = roadPos[9];
            }
            if (forwardSpeed < 1920) {
                forwardSpeed = 1920;
            }
            drive();
            if (mode != 6) {
                // The lane target lies 18 units either side of the centre line, with a 2-unit dead
                // band around it. A taxi at 0 heading for the left lane (target -18) is above -16,
                // so it gets mode 5 and moves left.
                int lane = centreOffset();
                int target = 18;
                if ((targetLane == -1 ? currentLane : targetLane) == 0) {
                    target = -18;
                }
                // Any mode 1..3 left on the taxi is overwritten here every tick.
                mode = 0;
                if (lane < target - 2) {
                    mode = 4;
                } else if (lane > target + 2) {
                    mode = 5;
                }
            }
            updateLane();
        }
        // A jumping car passes over traffic.
        if (mode != 6) {
            // Even carSizes entries are radii, odd entries are half-lengths (see refresh).
            int radius = gc.carSizes[carKind << 1];
            for (int i = 0; i < actorCount; i++) {
                Car2 c = gc.actors[i];
                // Unused actors (dataOffset 0) and cars already knocked away are skipped; both
                // ends of this car are tested against the squared radius.
                if (c.dataOffset != 0 && c.knockTimer == -1
                        && c.probeSides(posX + dirX, posY + dirY, posX - dirX, posY - dirY, radius * radius) != 0) {
                    c.collided = 1;
                    // Above 3840, twice the floor speed, the traffic car is knocked away.
                    if (forwardSpeed > 3840) {
                        c.knockTimer = 0;
                    }
                    if (contactTimer == 0 && carKind == 0) {
                        // At the floor speed a hit costs 50; at the top speed of 5760 it costs 50
                        // + 60 = 110.
                        health -= 50 + 60 * (forwardSpeed - 1920) / 3840;
                    }
                    // The timer is set again on every touching tick, so it only runs down after
                    // contact ends and one long contact costs health once.
                    contactTimer = 7;
                    if (forwardSpeed > 1920) {
                        forwardSpeed = 1920;
                    }
                }
            }
        }
        if (contactTimer > 0 && --contactTimer == 0) {
            contactKind = 0;
        }
        refresh();
        // Rebasing both meters here makes next tick's deltas start from this value.
        shownHealth = health;
        hitHealth = health;
    }

    // draw: render the car sprite like Car2.draw (taxi frames 9/10, rival 11/12)
    final void draw() {
        GameCanvas gc = GameCanvas.instance;
        int dir = heading;
        if (spinTimer != -1 || knockTimer != -1) {
            dir = spinAngle;
        }
        // Rounds the direction to the nearest quarter: 0 east, 1 north, 2 west, 3 south. For
        // example 170 gives 194 % 192 / 48 = 0, east. Odd quarters take the second frame, and only
        // west is mirrored.
        int quarter = (dir + 24) % 192 / 48;
        short frame = (short) ((carKind == 0 ? 9 : 11) + (quarter & 1));
        int flip = 0;
        if (quarter == 2) {
            flip = DirectGraphics.FLIP_HORIZONTAL;
        }
        int anchorX = gc.frameAnchors[frame << 1];
        if (flip != 0) {
            // Mirroring the frame mirrors its anchor within the frame width.
            anchorX = gc.frameSizes[frame << 1] - 1 - anchorX;
        }
        int lift = 0;
        if (jumpState == 6) {
            // A parabola over the jump's N = jumpLength >> 8 ticks that is zero at both ends; with
            // N = 10, tick 5 lifts by 5 * 5 >> 1 = 12 px.
            lift = jumpTicks * ((jumpLength >> 8) - jumpTicks) >> 1;
        }
        int x = (posX >> 8) - gc.cameraX - anchorX + 4;
        int y = (posY >> 8) - gc.cameraY - gc.frameAnchors[(frame << 1) + 1] + 40 - lift;
        gc.carSpriteIndex = gc.carSpriteFor(carKind, frame);
        gc.flipFlag = flip;
        gc.drawSprite(gc.canvasGraphics, x, y, ((gc.carGroup & ~65535) >> 16) + gc.carSpriteIndex, gc.flipFlag, gc.getPalette(gc.carSpriteColors, 10));
    }

    // steer: 1 = left, 2 = right; turn there at the next gate, else change lane
    final void steer(int k) {
        // drive adds 4 to a key after it has taken a turn, so a held key turns once until it is
        // released.
        if (heldKey == k + 4) {
            return;
        }
        heldKey = k;
        // Keys 1 and 2 match the left and right rows of exits. Without that turn at the next gate,
        // the key only picks a lane: left is lane 0, right is lane 1.
        if (exits[k][2] != -1) {
            nextExit = k;
            return;
        }
        nextExit = defaultExit();
        targetLane = (byte) (k == 1 ? 0 : 1);
    }

    // holdBrake: hold the brake
    final void holdBrake() {
        heldKey = 3;
    }

    // releaseBrake: let go of the brake
    final void releaseBrake() {
        if (heldKey == 3) {
            heldKey = -1;
        }
    }

    // releaseKeys: no key held any more
    final void releaseKeys() {
        heldKey = -1;
    }

    // spawn: place the rival on a placement entry like Car2.setup
    final void spawn(int x, int y, int entry) {
        GameCanvas gc = GameCanvas.instance;
        // The low 3 bits give the kind; bits 3..7 scale the top speed from 0..31 onto 0..5760, so
        // 31 gives 5760 and 16 gives 2972.
        carKind = (byte) (gc.roadData[entry + 2] & 7);
        posX = x << 8;
        posY = y << 8;
        roadPos[9] = ((gc.roadData[entry + 2] >> 3) & 31) * 5760 / 31;
        roadPos[7] = x / 768;
        roadPos[8] = y / 384;
        // Bits 2..7 give the record index and the low 2 bits the direction.
        roadPos[0] = (gc.roadData[entry] >> 2) & 63;
        roadPos[2] = 0;
        angleIndex = gc.dirAngles[gc.roadData[entry] & 3] * 16;
        loadSegment(roadPos, angleIndex);
        forwardSpeed = roadPos[9];
        knockTimer = -1;
        spinTimer = -1;
        // Exits are built before the first move, so drive can follow gates at once.
        update();
    }

    // start: put the spawned rival in play
    final void start() {
        active = 1;
        knockTimer = -1;
        spinTimer = -1;
        mode = 0;
        kicked = 0;
        lockTimer = 0;
        turnFlag = 0;
        nextExit = -1;
        targetLane = -1;
        forwardSpeed = roadPos[9];
    }

    // reset: take the rival out of play
    final void reset() {
        active = 0;
    }

    // rivalStep: the rival's own step along the road; 1 when it entered a new record
    final byte rivalStep() {
        GameCanvas gc = GameCanvas.instance;
        if (knockTimer != -1) {
            // knocked away: fly off spinning, like a Car2 spin
            posX += 11520 * gc.trigTable[angleIndex << 1] >> 14;
            posY -= (11520 * gc.trigTable[(angleIndex << 1) + 1]) >> 15;
            spinAngle = (spinAngle + 48) % 192;
            refresh();
            return 0;
        }
        if (spinTimer != -1) {
            // During a spin-out the car moves only through move().
            return 0;
        }
        // Mode 3 holds the braked speed until drive clears it at the next gate.
        if (mode != 3 && forwardSpeed < roadPos[9]) {
            forwardSpeed += 105;
            if (forwardSpeed > roadPos[9]) {
                forwardSpeed = roadPos[9];
            }
        }
        byte entered = (byte) drive();
        refresh();
        return entered;
    }

    // updateLane: carry out a lane shift (mode 4 right, 5 left), refresh lane data
    final void updateLane() {
        int u = 0;
        if (mode == 4) {
            u = 3;
        } else if (mode == 5) {
            u = -3;
        }
        // Taken before clamping, so it reports the intended direction even when the edge cuts the
        // step.
        shiftDir = u / 3;
        int lane = centreOffset();
        // The car stays within 32 units of the centre line.
        if (lane + u > 32) {
            u = 32 - lane;
        } else if (lane + u < -32) {
            u = -32 - lane;
        }
        shift(u);
        refresh();
        if (lockTimer > 0) {
            lockTimer--;
        }
        kicked = 0;
    }

    // syncHeading: keep the drawn direction in step with the driving direction
    final void syncHeading() {
        heading = angleIndex;
        if (spinTimer == -1 && knockTimer == -1) {
            spinAngle = angleIndex;
        }
    }

    // move: an extra step forward; during a spin-out the car turns and slides
    final void move() {
        turnFlag = 1;
        if (knockTimer != -1) {
            return;
        }
        if (spinTimer != -1) {
            // 18 angle units per call, and speed falls by an eighth, for example 1920 to 1680.
            spinAngle = (spinAngle + 18) % 192;
            forwardSpeed = forwardSpeed * 7 / 8;
        }
        drive();
        if (spinTimer >= 22) {
            // GameCanvas then sets angleIndex = spinAngle - 1: back on the road direction
            spinAngle = (angleIndex + 1) % 192;
        }
        refresh();
    }

    // commitTurn: commit to the turn row nextExit at the next gate (mode 1/2);
    // without one, state 2 takes the link-type-1 row and state 1 the type-2 row
    // (the pairing updateRival uses)
    final void commitTurn(int s) {
        // A queued row with no exit counts as no choice.
        if (nextExit < 0 || exits[nextExit][2] == -1) {
            nextExit = s == 2 ? 1 : 2;
        }
        // Still nothing there: fall back, and leave mode unchanged.
        if (exits[nextExit][2] == -1) {
            nextExit = defaultExit();
            return;
        }
        mode = (byte) s;
    }

    // brake: slow down to the floor speed until the next gate (mode 3)
    final void brake() {
        mode = 3;
        if (forwardSpeed > 1920) {
            forwardSpeed = 1920;
        }
    }

    // isOneWay: true when the next gate leaves no choice
    final boolean isOneWay() {
        int count = 0;
        for (int r = 0; r < 4; r++) {
            if (exits[r][2] != -1) {
                count++;
            }
        }
        // Also true when the gate has no exit at all.
        return count <= 1;
    }

    // randomExit: a random valid row of exits
    final int randomExit() {
        int count = 0;
        for (int r = 0; r < 4; r++) {
            if (exits[r][2] != -1) {
                count++;
            }
        }
        // Returns 0 even when row 0 is empty.
        if (count == 0) {
            return 0;
        }
        int k = GameCanvas.instance.randomUpTo(count - 1);   // 0..count-1
        for (int r = 0; r < 4; r++) {
            if (exits[r][2] != -1) {
                if (k == 0) {
                    return r;
                }
                k--;
            }
        }
        return 0;
    }

    // applyKick: push the car toward the lane holding (x, y); targetLane = that lane or -1
    final void applyKick(int x, int y) {
        int lane = centreOffset();
        // The position of (x, y) relative to the road centre line; beyond 48 units either side the
        // kick has no effect.
        int lat = laneOffset(x, y, angleIndex) + lane;
        if (lat > 48 || lat < -48) {
            targetLane = -1;
            return;
        }
        targetLane = (byte) (lat < 0 ? 0 : 1);
        int u = lat < 0 ? -4 : 4;
        if (lane + u > 32) {
            u = 32 - lane;
        } else if (lane + u < -32) {
            u = -32 - lane;
        }
        shift(u);
        // For 4 ticks the AI keeps the lane it was pushed into.
        lockTimer = 4;
        refresh();
    }

    // startRecoil: knocked back: floor speed and a small step backwards
    final void startRecoil() {
        GameCanvas gc = GameCanvas.instance;
        int back = gc.carSizes[carKind << 1];
        forwardSpeed = 1920;
        // Steps back by the car's radius in pixels; <<8 fixed point over the trig scale gives >>6,
        // and >>7 for the halved Y.
        posX -= back * gc.trigTable[angleIndex << 1] >> 6;
        posY += back * gc.trigTable[(angleIndex << 1) + 1] >> 7;
        refresh();
    }

    // checkSides: like Car2.probeSides with this car's ends; 0 or the side 1..4
    final byte checkSides(int x1, int y1, int x2, int y2, int r) {
        // The other car's squared radius, passed in as r, plus this car's squared radius. The
        // first match wins: point 1 front or back end, then point 2.
        int threshold = r + GameCanvas.instance.carSizes[carKind << 1] * GameCanvas.instance.carSizes[carKind << 1];
        if (GameCanvas.distanceSq(1, dirX, dirY, posX, posY, x1, y1) < threshold) {
            return 1;
        }
        if (GameCanvas.distanceSq(-1, dirX, dirY, posX, posY, x1, y1) < threshold) {
            return 2;
        }
        if (GameCanvas.distanceSq(1, dirX, dirY, posX, posY, x2, y2) < threshold) {
            return 3;
        }
        if (GameCanvas.distanceSq(-1, dirX, dirY, posX, posY, x2, y2) < threshold) {
            return 4;
        }
        return 0;
    }

    // laneOffset: how far (x, y) lies to the right of this car for direction a
    final int laneOffset(int x, int y, int a) {
        // A cross product with the heading, in pixels, with Y doubled back.
        return GameCanvas.instance.trigTable[(a << 1) + 1] * (x - posX >> 8) + GameCanvas.instance.trigTable[a << 1] * (y - posY >> 7) >> 14;
    }

    // drive: move forward by forwardSpeed and follow the gates like Car2.move;
    // returns 1 when the car entered a new record
    private int drive() {
        GameCanvas gc = GameCanvas.instance;
        int cos = gc.trigTable[angleIndex << 1];
        int sin = gc.trigTable[(angleIndex << 1) + 1];
        // The >>14 removes the trig table's scale. Y takes one more shift and is subtracted
        // because north (48) points up the screen.
        int nx = posX + (forwardSpeed * cos >> 14);
        int ny = posY - (forwardSpeed * sin >> 15);
        byte tile = gc.tileAt(nx >> 8, ny >> 8);
        // Tiles 5 and 6 block a car that is not jumping: it does not move and drops to the floor
        // speed.
        if (mode != 6 && (tile == 5 || tile == 6)) {
            if (forwardSpeed > 1920) {
                forwardSpeed = 1920;
            }
            return 0;
        }
        posX = nx;
        posY = ny;
        // Signed distance from the car to the gate along the gate's axis. While it keeps the sign
        // stored by loadSegment, the gate is still ahead.
        int dot = gc.dirVectors[roadPos[3] << 1] * (roadPos[4] - posX >> 8) + gc.dirVectors[(roadPos[3] << 1) + 1] * (roadPos[5] - posY >> 7) >> 14;
        if (dot * roadPos[6] > 0) {
            return 0;
        }
        // passed the gate: take the queued row, else the one without a choice
        if (dot < 0) {
            dot = -dot;
        }
        int r = nextExit;
        if (r < 0 || exits[r][2] == -1) {
            r = defaultExit();
        }
        if (r < 0) {
            // no way on: stop on the gate
            posX -= dot * cos >> 6;
            posY += dot * sin >> 7;
            if (forwardSpeed > 1920) {
                forwardSpeed = 1920;
            }
            return 0;
        }
        // Taken before roadPos is overwritten, because it measures against the old gate.
        int side = -laneOffset(roadPos[4], roadPos[5], angleIndex);
        int gateX = roadPos[4];
        int gateY = roadPos[5];
        // Only 9 columns are copied, so the top speed in roadPos[9] survives.
        for (int i = 0; i < 9; i++) {
            roadPos[i] = exits[r][i];
        }
        if (roadPos[2] == 1 || roadPos[2] == 2) {
            // turn where the car's lane crosses the new record line: on the new road's right-hand lane
            angleIndex = (angleIndex + (roadPos[2] == 1 ? 48 : 144)) % 192;
            cos = gc.trigTable[angleIndex << 1];
            sin = gc.trigTable[(angleIndex << 1) + 1];
            // On the new heading the car lands its old lateral offset plus the overshoot past the
            // gate.
            int ahead = (roadPos[2] == 1 ? -side : side) + dot;
            posX = gateX + (ahead * cos >> 6);
            posY = gateY - (ahead * sin >> 7);
            targetLane = -1;
            if (heldKey == 1 || heldKey == 2) {
                // one turn a key press
                heldKey += 4;
            }
        }
        loadSegment(roadPos, angleIndex);
        // Modes 1..3 last only to the gate; lane shifts and jumps carry on.
        if (mode > 0 && mode < 4) {
            mode = 0;
        }
        buildExits();
        if (roadPos[4] == gateX && roadPos[5] == gateY) {
            // a record on the same crossing: no turning again there
            exits[1][2] = -1;
            exits[2][2] = -1;
        }
        nextExit = defaultExit();
        return 1;
    }

    // buildExits: load the records reachable from the current gate into exits
    private void buildExits() {
        GameCanvas gc = GameCanvas.instance;
        for (int r = 0; r < 4; r++) {
            exits[r][2] = -1;
        }
        // The low 5 bits count 2-byte links starting at offset 5.
        int count = gc.roadData[roadPos[1] + 4] & 31;
        int side = 0;
        // Bit 2 of a link picks which approach it serves; a negative approach sign selects side 1.
        if (roadPos[6] < 0) {
            side = 1;
        }
        for (int j = 0; j < count; j++) {
            int link = gc.roadData[roadPos[1] + 5 + (j << 1)];
            int arg = gc.roadData[roadPos[1] + 6 + (j << 1)];
            int type = link & 3;
            // Type 3 leads into the neighbouring block and fills the straight row; the first link
            // for a row wins.
            int[] row = exits[type == 3 ? 0 : type];
            if (((link >> 2) & 1) != side || row[2] != -1) {
                continue;
            }
            if (type == 3) {
                if (scanSegment(arg, row) == 0) {
                    continue;
                }
                type = 0;
            } else {
                // Types 0..2 stay in this block, and arg is the record index.
                row[7] = roadPos[7];
                row[8] = roadPos[8];
                row[0] = arg;
            }
            row[2] = type;
            int a = angleIndex;
            // On the new record, a left turn is +48 and a right turn +144 (that is, -48).
            if (type == 1) {
                a += 48;
            } else if (type == 2) {
                a += 144;
            }
            loadSegment(row, a % 192);
        }
    }

    // defaultExit: the row taken without a choice: straight, else a single turn, else -1
    private int defaultExit() {
        if (exits[0][2] != -1) {
            return 0;
        }
        int found = -1;
        for (int r = 1; r < 4; r++) {
            if (exits[r][2] != -1) {
                // Two or more turns and no straight need a choice.
                if (found != -1) {
                    return -1;
                }
                found = r;
            }
        }
        return found;
    }

    // scanSegment: find the record of the neighbouring block in direction dir
    // that continues the current gate, like Car2.scanSegment; fills row[7], [8], [0]
    private int scanSegment(int dir, int[] row) {
        GameCanvas gc = GameCanvas.instance;
        // newDir is the opposite side: the neighbour's link that points back here.
        int newDir = 1;
        int blockX = roadPos[7];
        int blockY = roadPos[8];
        if (dir == 0) {
            blockX++;
        } else if (dir == 1) {
            blockX--;
            newDir = 0;
        } else if (dir == 2) {
            blockY--;
            newDir = 3;
        } else if (dir == 3) {
            blockY++;
            newDir = 2;
        }
        byte tile = gc.levelGrid[(blockY % 30) * 15 + blockX % 15];
        short seg = gc.blockOffsets[tile & 127];
        // Skips the block's count of 7-byte placement entries (the ones spawn reads) to reach the
        // record count.
        int ptr = seg + (gc.roadData[seg] * 7 + 1);
        byte nrecs = gc.roadData[ptr++];
        for (int k = 0; k < nrecs; k++) {
            int nseg = gc.roadData[ptr + 4] & 31;
            for (int m = 0; m < nseg; m++) {
                if ((gc.roadData[ptr + 5 + (m << 1)] & 3) == 3 && gc.roadData[ptr + 6 + (m << 1)] == newDir) {
                    int baseX = (gc.roadData[ptr] << 8) | (gc.roadData[ptr + 1] & 0xff);
                    int baseY = (gc.roadData[ptr + 2] << 8) | (gc.roadData[ptr + 3] & 0xff);
                    // Distance of the current gate from the candidate across the current axis.
                    // Under 10 px counts as the same road.
                    int dx = roadPos[4] - ((blockX * 768 + baseX) << 8) >> 8;
                    int dy = roadPos[5] - ((blockY * 384 + baseY) << 8) >> 7;
                    int dot = gc.dirVectors[roadPos[3] << 1] * dy - gc.dirVectors[(roadPos[3] << 1) + 1] * dx >> 14;
                    if (dot < 0) {
                        dot = -dot;
                    }
                    if (dot < 10) {
                        row[7] = blockX;
                        row[8] = blockY;
                        row[0] = k;
                        return 1;
                    }
                }
            }
            // A record is 5 bytes plus 2 per link.
            ptr += nseg * 2 + 5;
        }
        return 0;
    }

    // loadSegment: fill record offset, axis, gate point and signed approach of row
    // (block row[7], row[8], record row[0]) like Car2.loadSegment; a is the heading
    // on that record: a gate at or behind the car gets the heading's sign (passed at once)
    private void loadSegment(int[] row, int a) {
        GameCanvas gc = GameCanvas.instance;
        byte tile = gc.levelGrid[(row[8] % 30) * 15 + row[7] % 15];
        row[1] = gc.findRecord(tile & 127, row[0]);
        row[4] = (gc.roadData[row[1]] << 8) | (gc.roadData[row[1] + 1] & 0xff);
        row[5] = (gc.roadData[row[1] + 2] << 8) | (gc.roadData[row[1] + 3] & 0xff);
        // The shift binds after the addition: block 2 with x 100 gives (1536 + 100) << 8.
        row[4] = row[7] * 768 + row[4] << 8;
        row[5] = row[8] * 384 + row[5] << 8;
        // Bits 5..6 of byte 4 give the gate's axis.
        row[3] = (gc.roadData[row[1] + 4] >> 5) & 3;
        int vx = gc.dirVectors[row[3] << 1];
        int vy = gc.dirVectors[(row[3] << 1) + 1];
        row[6] = vx * (row[4] - posX >> 8) + vy * (row[5] - posY >> 7) >> 14;
        int facing = vx * gc.trigTable[a << 1] - vy * gc.trigTable[(a << 1) + 1];
        // A heading square to the axis keeps the measured sign.
        if (facing > 0 && row[6] <= 0) {
            row[6] = 1;
        } else if (facing < 0 && row[6] >= 0) {
            row[6] = -1;
        }
    }

    // centreOffset: signed distance (+ = right) from the road centre line; the records mark
    // the right-hand lane (lane side 1) and the centre line runs 18 units left of them
    private int centreOffset() {
        return 18 - laneOffset(roadPos[4], roadPos[5], angleIndex);
    }

    // shift: move the car u units sideways (positive = to the right of the heading)
    private void shift(int u) {
        posX += u * GameCanvas.instance.trigTable[(angleIndex << 1) + 1] >> 6;
        posY += u * GameCanvas.instance.trigTable[angleIndex << 1] >> 7;
    }

    // refresh: forward vectors, lane side and distance, across point and drawn direction
    private void refresh() {
        GameCanvas gc = GameCanvas.instance;
        int cos = gc.trigTable[angleIndex << 1];
        int sin = gc.trigTable[(angleIndex << 1) + 1];
        // Odd entry: half-length to each end of the car.
        int halfLength = gc.carSizes[(carKind << 1) + 1];
        dirX = halfLength * cos >> 6;
        dirY = -(halfLength * sin >> 7);
        int across = -centreOffset();
        // A positive value means the car is left of the centre line, which is lane 0.
        currentLane = (byte) (across > 0 ? 0 : 1);
        if (carKind == 0 && targetLane != -1) {
            // the taxi's lane is the one it steers to
            currentLane = targetLane;
        }
        centreDistance = across < 0 ? -across : across;
        if (across < 0) {
            // Pushes the point 37 units past the centre line: a car 18 right of centre gives -55
            // from the car, that is 37 left of centre.
            across -= 37;
        } else {
            across += 37;
        }
        acrossX = (across * sin >> 6) + posX;
        acrossY = (across * cos >> 7) + posY;
        syncHeading();
    }
}
