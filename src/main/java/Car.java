final class Car {

    byte active;            // non-zero while the rival is in play
    byte activeState;       // same flag as active (callers use both names)
    byte sizeIndex;         // car kind: 0 = taxi, 3 = rival (index into colorMap)
    int posX;               // world X position (fixed point, <<8)
    int posY;               // world Y position (fixed point, <<8)
    int angleIndex;         // driving direction 0..191 (0 = east, 48 = north)
    int heading;            // drawn direction, kept equal to angleIndex
    int angle;              // camera direction, kept equal to angleIndex
    int spin;               // drawn angle during a spin-out, else equal to angleIndex
    int dirX;               // half-length forward vector X (<<8)
    int dirY;               // half-length forward vector Y (<<8)
    int offsetX;            // same vector as dirX (pickup test)
    int offsetY;            // same vector as dirY
    int sideX;              // same vector as dirX (wreck debris)
    int sideY;              // same vector as dirY
    int snapX;              // point beside the car in the other lane, X
    int snapY;              // point beside the car in the other lane, Y
    int distance;           // forward speed in 1/256 px per tick
    int speed;              // lateral distance from the road centre line (lanes at 12..24)
    int steer;              // lateral motion this tick: -1 left, 0 none, 1 right
    byte preferredSide;     // lane side (0 left, 1 right of the centre line); taxi: its target lane
    byte lastSide;          // lane the car is pushed to (taxi: also steered to), -1 = none
    byte mode;              // 0 normal, 1/2 turn, 3 brake, 4/5 shift right/left, 6 jump
    byte busy;              // set by GameCanvas after a kick, cleared by updateLane
    byte lockTimer;         // ticks after a kick in which the AI keeps its lane
    byte turnFlag;          // 1 when move() gave an extra step
    int stepCount;          // -1, or ticks since the rival was knocked away
    int moveTimer;          // -1, or ticks into the rival's spin-out
    int[] state;            // current gate record (Car2 params layout, [9] = top speed)
    int[] flags;            // the same array as state
    int[][] table;          // records after the next gate: straight, left, right, back
    int queuedAction;       // row of table taken at the next gate, -1 = none
    int lastAction;         // held key: 1 left, 2 right, 3 brake, 5/6 left/right turn taken (until released), -1 none
    byte targetKind;        // side of the last rival contact (1..4), 0 = none
    byte targetTimer;       // contact ticks left, also the damage cooldown
    short health;           // damage meter 0..1000
    short energy;           // same meter as health
    short wait;             // same meter as health
    byte hasTarget;         // rear weapon armed (copy of weaponActive)
    byte specialState;      // 6 while jumping
    int specialValue;       // jump length (256 per tick)
    int specialCounter;     // ticks into the jump
    byte specialFlag;       // 1 while a jump runs
    byte weaponActive;      // 1 while the weapon runs
    int weaponTimer;        // ticks left for the weapon
    byte powerState;        // -1 when a new power-up was picked

    public Car() {
        state = new int[10];
        flags = state;
        table = new int[4][10];
        for (int r = 0; r < 4; r++) {
            table[r][2] = -1;
        }
        queuedAction = -1;
        lastSide = -1;
        lastAction = -1;
        stepCount = -1;
        moveTimer = -1;
    }

    // load: put the taxi on the marked start record of block (a, b) and reset it for a new game
    final void load(int a, int b) {
        GameCanvas gc = GameCanvas.instance;
        sizeIndex = 0;
        state[7] = a % 15 + 1500;
        state[8] = b % 30 + 3000;
        state[0] = gc.countRecordFlags(gc.levelGrid[(state[8] % 30) * 15 + state[7] % 15] & 127);
        state[2] = 0;
        state[9] = 5760;
        loadSegment(state, 0);
        angleIndex = gc.directionTable[state[3]] * 16;
        posX = state[4];
        posY = state[5];
        loadSegment(state, angleIndex);
        distance = 1920;
        health = 1000;
        energy = 1000;
        wait = 1000;
        mode = 0;
        busy = 0;
        lockTimer = 0;
        turnFlag = 0;
        lastSide = -1;
        lastAction = -1;
        queuedAction = -1;
        targetKind = 0;
        targetTimer = 0;
        specialState = 0;
        specialFlag = 0;
        specialCounter = 0;
        weaponActive = 0;
        weaponTimer = 0;
        hasTarget = 0;
        powerState = 0;
        gc.cameraX2 = state[7];
        gc.cameraY2 = state[8];
        gc.heroX = (short) ((gc.fontWidths[state[1]] << 8) | (gc.fontWidths[state[1] + 1] & 0xff));
        gc.heroY = (short) ((gc.fontWidths[state[1] + 2] << 8) | (gc.fontWidths[state[1] + 3] & 0xff));
        updateAnim();
    }

    // update: derive table, queued row, vectors and lane data without moving
    final void update() {
        buildTable();
        queuedAction = defaultRow();
        refresh();
    }

    // update: one tick; the taxi drives, both cars run into traffic
    final void update(int n) {
        GameCanvas gc = GameCanvas.instance;
        // callers write health (repair) and wait (damage): apply both changes
        int v = health + wait - energy;
        if (v > 1000) {
            v = 1000;
        } else if (v < 0) {
            v = 0;
        }
        health = (short) v;
        if (sizeIndex == 0) {
            if (powerState == -1) {
                weaponActive = 0;
                weaponTimer = 0;
                powerState = 0;
            }
            if (specialState == 6) {
                mode = 6;
                if (++specialCounter << 8 >= specialValue) {
                    specialState = 0;
                    specialFlag = 0;
                    specialCounter = 0;
                    mode = 0;
                }
            }
            if (weaponActive != 0 && --weaponTimer <= 0) {
                weaponActive = 0;
                weaponTimer = 0;
            }
            hasTarget = weaponActive;
            if (lastAction == 3) {
                distance -= 320;
            } else {
                distance += 105;
            }
            if (distance > state[9]) {
                distance = state[9];
            }
            if (distance < 1920) {
                distance = 1920;
            }
            drive();
            if (mode != 6) {
                int lane = lane();
                int target = 18;
                if ((lastSide == -1 ? preferredSide : lastSide) == 0) {
                    target = -18;
                }
                mode = 0;
                if (lane < target - 2) {
                    mode = 4;
                } else if (lane > target + 2) {
                    mode = 5;
                }
            }
            updateLane();
        }
        if (mode != 6) {
            int r = gc.colorMap[sizeIndex << 1];
            for (int i = 0; i < n; i++) {
                Car2 c = gc.actors[i];
                if (c.dataOffset != 0 && c.spin == -1
                        && c.probeSides(posX + dirX, posY + dirY, posX - dirX, posY - dirY, r * r) != 0) {
                    c.collided = 1;
                    if (distance > 3840) {
                        c.spin = 0;
                    }
                    if (targetTimer == 0 && sizeIndex == 0) {
                        health -= 50 + 60 * (distance - 1920) / 3840;
                    }
                    targetTimer = 7;
                    if (distance > 1920) {
                        distance = 1920;
                    }
                }
            }
        }
        if (targetTimer > 0 && --targetTimer == 0) {
            targetKind = 0;
        }
        refresh();
        energy = health;
        wait = health;
    }

    // draw: render the car sprite like Car2.draw (taxi frames 9/10, rival 11/12)
    final void draw() {
        GameCanvas gc = GameCanvas.instance;
        int a = heading;
        if (moveTimer != -1 || stepCount != -1) {
            a = spin;
        }
        int q = (a + 24) % 192 / 48;
        short f = (short) ((sizeIndex == 0 ? 9 : 11) + (q & 1));
        int flip = 0;
        if (q == 2) {
            flip = 8192;
        }
        int ax = gc.colorMap2[f << 1];
        if (flip != 0) {
            ax = gc.paletteIndexes[f << 1] - 1 - ax;
        }
        int lift = 0;
        if (specialState == 6) {
            lift = specialCounter * ((specialValue >> 8) - specialCounter) >> 1;
        }
        int x = (posX >> 8) - gc.cameraX - ax + 4;
        int y = (posY >> 8) - gc.cameraY - gc.colorMap2[(f << 1) + 1] + 40 - lift;
        gc.offsetX = gc.computeOffset(sizeIndex, f);
        gc.flipFlag = flip;
        gc.drawSprite(gc.canvasGraphics, x, y, ((gc.boundsTop & ~65535) >> 16) + gc.offsetX, gc.flipFlag, gc.getFrame(gc.hudX2, 10));
    }

    // steer: 1 = left, 2 = right; turn there at the next gate, else change lane
    final void steer(int k) {
        if (lastAction == k + 4) {
            return;
        }
        lastAction = k;
        if (table[k][2] != -1) {
            queuedAction = k;
            return;
        }
        queuedAction = defaultRow();
        lastSide = (byte) (k == 1 ? 0 : 1);
    }

    // pressDown: hold the brake
    final void pressDown() {
        lastAction = 3;
    }

    // pressZero: let go of the brake
    final void pressZero() {
        if (lastAction == 3) {
            lastAction = -1;
        }
    }

    // releaseKeys: no key held any more
    final void releaseKeys() {
        lastAction = -1;
    }

    // spawn: place the rival on a placement entry like Car2.setup
    final void spawn(int x, int y, int entry) {
        GameCanvas gc = GameCanvas.instance;
        sizeIndex = (byte) (gc.fontWidths[entry + 2] & 7);
        posX = x << 8;
        posY = y << 8;
        state[9] = ((gc.fontWidths[entry + 2] >> 3) & 31) * 5760 / 31;
        state[7] = x / 768;
        state[8] = y / 384;
        state[0] = (gc.fontWidths[entry] >> 2) & 63;
        state[2] = 0;
        angleIndex = gc.directionTable[gc.fontWidths[entry] & 3] * 16;
        loadSegment(state, angleIndex);
        distance = state[9];
        stepCount = -1;
        moveTimer = -1;
        update();
    }

    // start: put the spawned rival in play
    final void start() {
        active = 1;
        activeState = 1;
        stepCount = -1;
        moveTimer = -1;
        mode = 0;
        busy = 0;
        lockTimer = 0;
        turnFlag = 0;
        queuedAction = -1;
        lastSide = -1;
        distance = state[9];
    }

    // reset: take the rival out of play
    final void reset() {
        active = 0;
        activeState = 0;
    }

    // nextFrame: the rival's own step along the road; 1 when it entered a new record
    final byte nextFrame() {
        GameCanvas gc = GameCanvas.instance;
        if (stepCount != -1) {
            // knocked away: fly off spinning, like a Car2 spin
            posX += 11520 * gc.cosTable[angleIndex << 1] >> 14;
            posY -= (11520 * gc.cosTable[(angleIndex << 1) + 1]) >> 15;
            spin = (spin + 48) % 192;
            refresh();
            return 0;
        }
        if (moveTimer != -1) {
            return 0;
        }
        if (mode != 3 && distance < state[9]) {
            distance += 105;
            if (distance > state[9]) {
                distance = state[9];
            }
        }
        byte ec = (byte) drive();
        refresh();
        return ec;
    }

    // updateLane: carry out a lane shift (mode 4 right, 5 left), refresh lane data
    final void updateLane() {
        int u = 0;
        if (mode == 4) {
            u = 3;
        } else if (mode == 5) {
            u = -3;
        }
        steer = u / 3;
        int lane = lane();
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
        busy = 0;
    }

    // updateAnim: keep the drawn direction in step with the driving direction
    final void updateAnim() {
        heading = angleIndex;
        angle = angleIndex;
        if (moveTimer == -1 && stepCount == -1) {
            spin = angleIndex;
        }
    }

    // move: an extra step forward; during a spin-out the car turns and slides
    final void move() {
        turnFlag = 1;
        if (stepCount != -1) {
            return;
        }
        if (moveTimer != -1) {
            spin = (spin + 18) % 192;
            distance = distance * 7 / 8;
        }
        drive();
        if (moveTimer >= 22) {
            // GameCanvas then sets angleIndex = spin - 1: back on the road direction
            spin = (angleIndex + 1) % 192;
        }
        refresh();
    }

    // setState: commit to the turn row queuedAction at the next gate (mode 1/2);
    // without one, state 2 takes the link-type-1 row and state 1 the type-2 row
    // (the pairing updateFrame uses)
    final void setState(int s) {
        if (queuedAction < 0 || table[queuedAction][2] == -1) {
            queuedAction = s == 2 ? 1 : 2;
        }
        if (table[queuedAction][2] == -1) {
            queuedAction = defaultRow();
            return;
        }
        mode = (byte) s;
    }

    // brake: slow down to the floor speed until the next gate (mode 3)
    final void brake() {
        mode = 3;
        if (distance > 1920) {
            distance = 1920;
        }
    }

    // isIdle: true when the next gate leaves no choice
    final boolean isIdle() {
        int count = 0;
        for (int r = 0; r < 4; r++) {
            if (table[r][2] != -1) {
                count++;
            }
        }
        return count <= 1;
    }

    // pickNextIndex: a random valid row of table
    final int pickNextIndex() {
        int count = 0;
        for (int r = 0; r < 4; r++) {
            if (table[r][2] != -1) {
                count++;
            }
        }
        if (count == 0) {
            return 0;
        }
        int k = GameCanvas.instance.randomBelow(count - 1);   // 0..count-1
        for (int r = 0; r < 4; r++) {
            if (table[r][2] != -1) {
                if (k == 0) {
                    return r;
                }
                k--;
            }
        }
        return 0;
    }

    // applyKick: push the car toward the lane holding (x, y); lastSide = that lane or -1
    final void applyKick(int x, int y) {
        int lane = lane();
        int lat = laneOffset(x, y, angleIndex) + lane;
        if (lat > 48 || lat < -48) {
            lastSide = -1;
            return;
        }
        lastSide = (byte) (lat < 0 ? 0 : 1);
        int u = lat < 0 ? -4 : 4;
        if (lane + u > 32) {
            u = 32 - lane;
        } else if (lane + u < -32) {
            u = -32 - lane;
        }
        shift(u);
        lockTimer = 4;
        refresh();
    }

    // startRecoil: knocked back: floor speed and a small step backwards
    final void startRecoil() {
        GameCanvas gc = GameCanvas.instance;
        int back = gc.colorMap[sizeIndex << 1];
        distance = 1920;
        posX -= back * gc.cosTable[angleIndex << 1] >> 6;
        posY += back * gc.cosTable[(angleIndex << 1) + 1] >> 7;
        refresh();
    }

    // checkSides: like Car2.probeSides with this car's ends; 0 or the side 1..4
    final byte checkSides(int x1, int y1, int x2, int y2, int r) {
        int threshold = r + GameCanvas.instance.colorMap[sizeIndex << 1] * GameCanvas.instance.colorMap[sizeIndex << 1];
        if (GameCanvas.sideDistance(1, dirX, dirY, posX, posY, x1, y1) < threshold) {
            return 1;
        }
        if (GameCanvas.sideDistance(-1, dirX, dirY, posX, posY, x1, y1) < threshold) {
            return 2;
        }
        if (GameCanvas.sideDistance(1, dirX, dirY, posX, posY, x2, y2) < threshold) {
            return 3;
        }
        if (GameCanvas.sideDistance(-1, dirX, dirY, posX, posY, x2, y2) < threshold) {
            return 4;
        }
        return 0;
    }

    // laneOffset: how far (x, y) lies to the right of this car for direction a
    final int laneOffset(int x, int y, int a) {
        return GameCanvas.instance.cosTable[(a << 1) + 1] * (x - posX >> 8) + GameCanvas.instance.cosTable[a << 1] * (y - posY >> 7) >> 14;
    }

    // drive: move forward by distance and follow the gates like Car2.move;
    // returns 1 when the car entered a new record
    private int drive() {
        GameCanvas gc = GameCanvas.instance;
        int c = gc.cosTable[angleIndex << 1];
        int s = gc.cosTable[(angleIndex << 1) + 1];
        int nx = posX + (distance * c >> 14);
        int ny = posY - (distance * s >> 15);
        byte tile = gc.tileAt(nx >> 8, ny >> 8);
        if (mode != 6 && (tile == 5 || tile == 6)) {
            if (distance > 1920) {
                distance = 1920;
            }
            return 0;
        }
        posX = nx;
        posY = ny;
        int dot = gc.dirVectors[state[3] << 1] * (state[4] - posX >> 8) + gc.dirVectors[(state[3] << 1) + 1] * (state[5] - posY >> 7) >> 14;
        if (dot * state[6] > 0) {
            return 0;
        }
        // passed the gate: take the queued row, else the one without a choice
        if (dot < 0) {
            dot = -dot;
        }
        int r = queuedAction;
        if (r < 0 || table[r][2] == -1) {
            r = defaultRow();
        }
        if (r < 0) {
            // no way on: stop on the gate
            posX -= dot * c >> 6;
            posY += dot * s >> 7;
            if (distance > 1920) {
                distance = 1920;
            }
            return 0;
        }
        int side = -laneOffset(state[4], state[5], angleIndex);
        int gx = state[4];
        int gy = state[5];
        for (int i = 0; i < 9; i++) {
            state[i] = table[r][i];
        }
        if (state[2] == 1 || state[2] == 2) {
            // turn where the car's lane crosses the new record line: on the new road's right-hand lane
            angleIndex = (angleIndex + (state[2] == 1 ? 48 : 144)) % 192;
            c = gc.cosTable[angleIndex << 1];
            s = gc.cosTable[(angleIndex << 1) + 1];
            int ahead = (state[2] == 1 ? -side : side) + dot;
            posX = gx + (ahead * c >> 6);
            posY = gy - (ahead * s >> 7);
            lastSide = -1;
            if (lastAction == 1 || lastAction == 2) {
                // one turn a key press
                lastAction += 4;
            }
        }
        loadSegment(state, angleIndex);
        if (mode > 0 && mode < 4) {
            mode = 0;
        }
        buildTable();
        if (state[4] == gx && state[5] == gy) {
            // a record on the same crossing: no turning again there
            table[1][2] = -1;
            table[2][2] = -1;
        }
        queuedAction = defaultRow();
        return 1;
    }

    // buildTable: load the records reachable from the current gate into table
    private void buildTable() {
        GameCanvas gc = GameCanvas.instance;
        for (int r = 0; r < 4; r++) {
            table[r][2] = -1;
        }
        int count = gc.fontWidths[state[1] + 4] & 31;
        int side = 0;
        if (state[6] < 0) {
            side = 1;
        }
        for (int j = 0; j < count; j++) {
            int link = gc.fontWidths[state[1] + 5 + (j << 1)];
            int arg = gc.fontWidths[state[1] + 6 + (j << 1)];
            int type = link & 3;
            int[] row = table[type == 3 ? 0 : type];
            if (((link >> 2) & 1) != side || row[2] != -1) {
                continue;
            }
            if (type == 3) {
                if (scanSegment(arg, row) == 0) {
                    continue;
                }
                type = 0;
            } else {
                row[7] = state[7];
                row[8] = state[8];
                row[0] = arg;
            }
            row[2] = type;
            int a = angleIndex;
            if (type == 1) {
                a += 48;
            } else if (type == 2) {
                a += 144;
            }
            loadSegment(row, a % 192);
        }
    }

    // defaultRow: the row taken without a choice: straight, else a single turn, else -1
    private int defaultRow() {
        if (table[0][2] != -1) {
            return 0;
        }
        int found = -1;
        for (int r = 1; r < 4; r++) {
            if (table[r][2] != -1) {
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
        int newDir = 1;
        int blockX = state[7];
        int blockY = state[8];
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
        short seg = gc.columnOffsets[tile & 127];
        int ptr = seg + (gc.fontWidths[seg] * 7 + 1);
        byte nrecs = gc.fontWidths[ptr++];
        for (int k = 0; k < nrecs; k++) {
            int nseg = gc.fontWidths[ptr + 4] & 31;
            for (int m = 0; m < nseg; m++) {
                if ((gc.fontWidths[ptr + 5 + (m << 1)] & 3) == 3 && gc.fontWidths[ptr + 6 + (m << 1)] == newDir) {
                    int baseX = (gc.fontWidths[ptr] << 8) | (gc.fontWidths[ptr + 1] & 0xff);
                    int baseY = (gc.fontWidths[ptr + 2] << 8) | (gc.fontWidths[ptr + 3] & 0xff);
                    int dx = state[4] - ((blockX * 768 + baseX) << 8) >> 8;
                    int dy = state[5] - ((blockY * 384 + baseY) << 8) >> 7;
                    int dot = gc.dirVectors[state[3] << 1] * dy - gc.dirVectors[(state[3] << 1) + 1] * dx >> 14;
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
        row[4] = (gc.fontWidths[row[1]] << 8) | (gc.fontWidths[row[1] + 1] & 0xff);
        row[5] = (gc.fontWidths[row[1] + 2] << 8) | (gc.fontWidths[row[1] + 3] & 0xff);
        row[4] = row[7] * 768 + row[4] << 8;
        row[5] = row[8] * 384 + row[5] << 8;
        row[3] = (gc.fontWidths[row[1] + 4] >> 5) & 3;
        int vx = gc.dirVectors[row[3] << 1];
        int vy = gc.dirVectors[(row[3] << 1) + 1];
        row[6] = vx * (row[4] - posX >> 8) + vy * (row[5] - posY >> 7) >> 14;
        int h = vx * gc.cosTable[a << 1] - vy * gc.cosTable[(a << 1) + 1];
        if (h > 0 && row[6] <= 0) {
            row[6] = 1;
        } else if (h < 0 && row[6] >= 0) {
            row[6] = -1;
        }
    }

    // lane: signed distance (+ = right) from the road centre line; the records mark
    // the right-hand lane (lane side 1) and the centre line runs 18 units left of them
    private int lane() {
        return 18 - laneOffset(state[4], state[5], angleIndex);
    }

    // shift: move the car u units sideways (positive = to the right of the heading)
    private void shift(int u) {
        posX += u * GameCanvas.instance.cosTable[(angleIndex << 1) + 1] >> 6;
        posY += u * GameCanvas.instance.cosTable[angleIndex << 1] >> 7;
    }

    // refresh: forward vectors, lane side and distance, snap point and drawn direction
    private void refresh() {
        GameCanvas gc = GameCanvas.instance;
        int c = gc.cosTable[angleIndex << 1];
        int s = gc.cosTable[(angleIndex << 1) + 1];
        int len = gc.colorMap[(sizeIndex << 1) + 1];
        dirX = len * c >> 6;
        dirY = -(len * s >> 7);
        offsetX = dirX;
        offsetY = dirY;
        sideX = dirX;
        sideY = dirY;
        int i2 = -lane();
        preferredSide = (byte) (i2 > 0 ? 0 : 1);
        if (sizeIndex == 0 && lastSide != -1) {
            // the taxi's lane is the one it steers to
            preferredSide = lastSide;
        }
        speed = i2 < 0 ? -i2 : i2;
        if (i2 < 0) {
            i2 -= 37;
        } else {
            i2 += 37;
        }
        snapX = (i2 * s >> 6) + posX;
        snapY = (i2 * c >> 7) + posY;
        updateAnim();
    }
}
