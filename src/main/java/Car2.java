/**
 * Drives one car along road segments stored in GameCanvas.roadData. setup decodes a spawn record
 * into kind, top speed, world block, segment and heading. move advances the fixed-point position
 * by speed along trigTable, keeps a point across the road from the car, and stops the car at a
 * segment's end unless crossGate, helped by scanSegment, finds a linked segment in the same or a
 * neighbouring block. loadSegment, crossGate and scanSegment share their segment state through
 * roadPos. draw renders the chosen frame, and probeSides and markBlockedSides test given points
 * against the car.
 */
final class Car2 {

    byte carKind;           // car kind: selects sprite set and size tables
    int dataOffset;         // offset of this car's record in the level data
    short lastFrame;        // last drawn sprite frame
    short spriteFrame;      // current sprite appearance frame index
    int spriteFlip;         // sprite flip/variant flag
    short angle;            // current direction index, wraps at 12
    int angleIndex;         // angle * 16, index into the trig table
    int posX;               // world X position (fixed point, <<8)
    int posY;               // world Y position (fixed point, <<8)
    int acrossX;            // point beside the car in the other lane, X
    int acrossY;            // point beside the car in the other lane, Y
    int prevX;              // previous X position (before last move)
    int prevY;              // previous Y position (before last move)
    int speed;              // current movement speed
    int maxSpeed;           // maximum speed cap
    int targetSpeed;        // target speed (buildup/decel)
    byte collided;          // collision state flag
    byte stopped;           // stopped/waiting flag
    byte knockTimer;        // -1, or ticks since the taxi knocked the car away
    /**
     * Slots as used here: [0] record index within the block, [1] that record's offset in roadData,
     * [2] kind of the last same-block link taken, [3] segment direction index, [4] and [5] segment
     * point in world pixels <<8, [6] signed distance along that direction when the segment was
     * loaded, [7] and [8] block column and row.
     */
    int[] roadPos;          // path segment state (10 ints)
    int dirX;               // half-length forward vector X (<<8)
    int dirY;               // half-length forward vector Y (<<8)

    public Car2() {
        roadPos = new int[10];
        this.dataOffset = 0;
    }

    // reset: clear the data offset
    final void reset() {
        dataOffset = 0;
    }

    // setup: place the car at world position (x, y) using the record at entry
    final void setup(int x, int y, int entry) {
        carKind = (byte) (GameCanvas.instance.roadData[entry + 2] & 7);
        lastFrame = 31;
        posX = x << 8;
        posY = y << 8;
        this.prevX = posX;
        this.prevY = posY;
        // Bits 3 to 7 of the third record byte are a 0–31 speed code scaled to 0–5760; code 16
        // gives 16*5760/31 = 2972, and code 0 leaves the car stopped.
        maxSpeed = ((GameCanvas.instance.roadData[entry + 2] >> 3) & 31) * 5760 / 31;
        updateSpeed();
        stopped = 0;
        if (maxSpeed == 0) {
            stopped = 1;
        }
        collided = 0;
        // Blocks are 768 pixels wide and 384 tall, so x=1000, y=500 gives block (1, 1). posX and
        // posY must already be set here because loadSegment measures roadPos[6] from them.
        roadPos[7] = x / 768;
        roadPos[8] = y / 384;
        roadPos[0] = (GameCanvas.instance.roadData[entry] >> 2) & 63;
        loadSegment();
        // The low 2 bits of the first record byte pick a heading from dirAngles; angleIndex =
        // angle*16 addresses trigTable pairs, the even entry driving X and the odd one Y.
        angle = GameCanvas.instance.dirAngles[GameCanvas.instance.roadData[entry] & 3];
        angleIndex = angle * 16;
        dirX = GameCanvas.instance.carSizes[(carKind << 1) + 1] * GameCanvas.instance.trigTable[angleIndex << 1] >> 6;
        dirY = -(GameCanvas.instance.carSizes[(carKind << 1) + 1] * GameCanvas.instance.trigTable[(angleIndex << 1) + 1] >> 7);
        this.dataOffset = entry;
        knockTimer = -1;
    }

    // updateSpeed: update speed based on angle difference with player (acceleration/deceleration)
    private void updateSpeed() {
        int steps;
        // angleIndex is angle*16, so dividing the difference by 16 counts heading steps. At 6
        // steps the target becomes 960, otherwise maxSpeed; a change of target sets speed to it at
        // once, and speed gains 105 per call only while the target stays maxSpeed.
        if ((steps = GameCanvas.angleDiff(angleIndex, GameCanvas.instance.player.angleIndex) / 16) == 6) {
            if (targetSpeed != 960) {
                targetSpeed = 960;
                speed = targetSpeed;
            }
        } else if (targetSpeed != maxSpeed) {
            targetSpeed = maxSpeed;
            speed = targetSpeed;
        } else if (speed < targetSpeed) {
            speed += 105;
        }
        if (speed > targetSpeed) {
            speed = targetSpeed;
        }
    }

    // move: advance car trajectory and handle collisions
    public final void move() {
        // A knocked car turns a quarter (3 of 12 headings) per call and moves at the fixed speed
        // 11520; angleIndex is not updated here, so it keeps sliding along its old heading while
        // only the sprite turns. Road and tile checks are skipped.
        if (knockTimer != -1) {
            angle = (short) (angle + 3);
            if (angle >= 12) {
                angle = (short) (angle - 12);
            }
            loadFrame();
            posX += 11520 * GameCanvas.instance.trigTable[angleIndex << 1] >> 14;
            posY -= (11520 * GameCanvas.instance.trigTable[(angleIndex << 1) + 1]) >> 15;
            return;
        }
        loadFrame();
        if (collided != 1 && stopped != 1) {
            prevX = posX;
            this.prevY = posY;
            posX += speed * GameCanvas.instance.trigTable[angleIndex << 1] >> 14;
            posY -= (speed * GameCanvas.instance.trigTable[(angleIndex << 1) + 1]) >> 15;
            updateSpeed();
        }
        // Vector from the car to the segment point in pixels; Y uses one shift less than X to undo
        // the halved Y step used when moving.
        int dx = roadPos[4] - posX >> 8;
        int dy = roadPos[5] - posY >> 7;
        short sin = GameCanvas.instance.trigTable[(angleIndex << 1) + 1];
        short cos = GameCanvas.instance.trigTable[angleIndex << 1];
        int across;
        // Sideways offset of the segment point from the car's heading, pushed 37 further from zero
        // on its own side; acrossX and acrossY put a point that far beside the car.
        if ((across = sin * dx + cos * dy >> 14) < 0) {
            across = across - 37;
        } else {
            across += 37;
        }
        acrossX = (across * sin >> 6) + posX;
        acrossY = (across * cos >> 7) + posY;
        int overshoot;
        // A non-zero overshoot means the car passed the segment end with no link to follow, so it
        // stops and is pulled back by that amount along its heading.
        if ((overshoot = crossGate(dx, dy)) != 0) {
            stopped = 1;
            posX -= overshoot * GameCanvas.instance.trigTable[angleIndex << 1] >> 6;
            posY += overshoot * GameCanvas.instance.trigTable[(angleIndex << 1) + 1] >> 7;
            prevX = posX;
            this.prevY = posY;
            return;
        }
        byte tile;
        if ((tile = GameCanvas.instance.tileAt(posX >> 8, posY >> 8)) == 5 || tile == 6) {
            stopped = 1;
            prevX = posX;
            this.prevY = posY;
        }
    }

    // loadFrame: pick the sprite frame and flip for the current direction and car kind
    private void loadFrame() {
        if (carKind == 1) {
            spriteFrame = GameCanvas.instance.kind1Frames[angle / 3][0];
            spriteFlip = GameCanvas.instance.kind1Frames[angle / 3][1];
            return;
        }
        if (carKind == 2) {
            spriteFrame = GameCanvas.instance.kind2Frames[angle / 3][0];
            spriteFlip = GameCanvas.instance.kind2Frames[angle / 3][1];
            return;
        }
        if (carKind == 4) {
            spriteFrame = GameCanvas.instance.kind4Frames[angle / 3][0];
            spriteFlip = GameCanvas.instance.kind4Frames[angle / 3][1];
        }
    }

    // crossGate: returns how far the car passed the current segment boundary,
    // or 0 when it moved on to a linked segment
    private int crossGate(int dx, int dy) {
        int result = 0;
        int dot;
        // roadPos[6] holds the same dot product taken when the segment was loaded; a product of
        // the two that is zero or negative means the sign changed, so the car reached or passed
        // the segment point. Otherwise 0 is returned.
        if ((dot = GameCanvas.instance.dirVectors[roadPos[3] << 1] * dx + GameCanvas.instance.dirVectors[(roadPos[3] << 1) + 1] * dy >> 14) * roadPos[6] <= 0) {
            result = dot;
            if (dot < 0) {
                result = -dot;
            }
            // Byte 4 of a record holds the link count in bits 0–4 and the direction in bits 5–6,
            // followed by two bytes per link. Only links whose bit 2 matches the side the car came
            // from (1 when roadPos[6] is negative) are tried.
            byte nseg = (byte) (GameCanvas.instance.roadData[roadPos[1] + 4] & 31);
            int side = 0;
            if (roadPos[6] < 0) {
                side = 1;
            }
            for (int j = 0; j < nseg; j++) {
                if ((((GameCanvas.instance.roadData[roadPos[1] + 5 + (j << 1)] >> 2) & 1) == side)) {
                    // Kind 3 links lead to the neighbouring block in the direction held in the
                    // second byte; kind 0 links name another record in the same block. The first
                    // link that works reloads the segment and returns 0; if none does, the
                    // absolute overshoot is returned.
                    if ((GameCanvas.instance.roadData[roadPos[1] + 5 + (j << 1)] & 3) == 3) {
                        if (scanSegment(GameCanvas.instance.roadData[roadPos[1] + 5 + (j << 1) + 1]) != 0) {
                            loadSegment();
                            return 0;
                        }
                    } else if ((GameCanvas.instance.roadData[roadPos[1] + 5 + (j << 1)] & 3) == 0) {
                        roadPos[2] = GameCanvas.instance.roadData[roadPos[1] + 5 + (j << 1)] & 3;
                        roadPos[0] = GameCanvas.instance.roadData[roadPos[1] + 5 + (j << 1) + 1];
                        loadSegment();
                        return 0;
                    }
                }
            }
        }
        return result;
    }

    // scanSegment: look in the neighbouring tile in direction dir for a linked segment
    // close to the current boundary and switch to it if found
    private byte scanSegment(int dir) {
        int newDir = 1;
        int blockX = roadPos[7];
        int blockY = roadPos[8];
        // Each direction steps one block and expects the neighbour's link to point back: 0 (x+1)
        // wants 1, 1 (x-1) wants 0, 2 (y-1) wants 3, 3 (y+1) wants 2. Any other value keeps the
        // block and wants 1.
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
        byte tile = GameCanvas.instance.levelGrid[(blockY % 30) * 15 + blockX % 15];
        short seg;
        // The block's data begins with a count of 7-byte entries that is skipped, then a record
        // count; each record is 5 bytes plus 2 per link, so ptr advances by nseg*2+5.
        int ptr = (seg = GameCanvas.instance.blockOffsets[tile & 127]) + (GameCanvas.instance.roadData[seg] * 7 + 1);
        byte nrecs = GameCanvas.instance.roadData[ptr++];
        for (int k = 0; k < nrecs; k++) {
            int nseg = GameCanvas.instance.roadData[ptr + 4] & 31;
            for (int m = 0; m < nseg; m++) {
                if ((GameCanvas.instance.roadData[ptr + 5 + (m << 1)] & 3) == 3 && GameCanvas.instance.roadData[ptr + 5 + (m << 1) + 1] == newDir) {
                    int baseX = (GameCanvas.instance.roadData[ptr] << 8) | (GameCanvas.instance.roadData[ptr + 1] & 0xff);
                    int baseY = (GameCanvas.instance.roadData[ptr + 2] << 8) | (GameCanvas.instance.roadData[ptr + 3] & 0xff);
                    int dxPix = roadPos[4] - ((blockX * 768 + baseX) << 8) >> 8;
                    int dyPix = roadPos[5] - ((blockY * 384 + baseY) << 8) >> 7;
                    int dot;
                    // Cross product with the current direction gives the sideways gap; a neighbour
                    // record under 10 away from the current line becomes the current block and
                    // record.
                    if ((dot = GameCanvas.instance.dirVectors[roadPos[3] << 1] * dyPix - GameCanvas.instance.dirVectors[(roadPos[3] << 1) + 1] * dxPix >> 14) < 0) {
                        dot = -dot;
                    }
                    if (dot < 10) {
                        roadPos[7] = blockX;
                        roadPos[8] = blockY;
                        roadPos[0] = k;
                        return 1;
                    }
                }
            }
            ptr += nseg * 2 + 5;
        }
        return 0;
    }

    // loadSegment: load all boundary/segment properties of current map position into roadPos
    private void loadSegment() {
        byte tile = GameCanvas.instance.levelGrid[(roadPos[8] % 30) * 15 + roadPos[7] % 15];
        roadPos[1] = GameCanvas.instance.findRecord(tile & 127, roadPos[0]);
        roadPos[4] = ((GameCanvas.instance.roadData[roadPos[1]] << 8) | (GameCanvas.instance.roadData[roadPos[1] + 1] & 0xff));
        roadPos[5] = ((GameCanvas.instance.roadData[roadPos[1] + 2] << 8) | (GameCanvas.instance.roadData[roadPos[1] + 3] & 0xff));
        // Addition binds tighter than the shift, so this is (block*768 + local) << 8, the
        // block-relative point turned into world fixed point.
        roadPos[4] = roadPos[7] * 768 + roadPos[4] << 8;
        roadPos[5] = roadPos[8] * 384 + roadPos[5] << 8;
        roadPos[3] = (GameCanvas.instance.roadData[roadPos[1] + 4] >> 5) & 3;
        int dx = roadPos[4] - posX >> 8;
        int dy = roadPos[5] - posY >> 7;
        // Signed distance from the car to the point along the segment direction, kept for
        // crossGate's sign test; the direction index comes from bits 5–6 of byte 4.
        roadPos[6] = GameCanvas.instance.dirVectors[roadPos[3] << 1] * dx + GameCanvas.instance.dirVectors[(roadPos[3] << 1) + 1] * dy >> 14;
    }

    // draw: render car sprite on screen with flipping and positioning
    public final void draw() {
        if (lastFrame != spriteFrame) {
            lastFrame = spriteFrame;
        }
        int anchorX = GameCanvas.instance.frameAnchors[spriteFrame << 1];
        if (spriteFlip != 0) {
            anchorX = GameCanvas.instance.frameSizes[spriteFrame << 1] - 1 - anchorX;
        }
        int screenX = (posX >> 8) - GameCanvas.instance.cameraX - anchorX + 4;
        int screenY = (posY >> 8) - GameCanvas.instance.cameraY - GameCanvas.instance.frameAnchors[(spriteFrame << 1) + 1] + 40;
        GameCanvas.instance.carSpriteIndex = GameCanvas.instance.carSpriteFor(carKind, spriteFrame);
        GameCanvas.instance.flipFlag = spriteFlip;
        int frame;
        if (carKind == 1) {
            frame = 0;
        } else if (carKind == 2) {
            frame = 8;
        } else {
            frame = 10;
        }
        // The sprite index is the high 16 bits of carGroup plus the per-kind frame index; kind 1
        // uses palette 0, kind 2 palette 8, every other kind palette 10.
        GameCanvas.instance.drawSprite(GameCanvas.instance.canvasGraphics, screenX, screenY, ((GameCanvas.instance.carGroup & ~65535) >> 16) + GameCanvas.instance.carSpriteIndex, GameCanvas.instance.flipFlag, GameCanvas.instance.getPalette(GameCanvas.instance.carSpriteColors, frame));
    }

    // probeSides: returns which side (1-4) of the car is within range of either point, or 0
    public final byte probeSides(int x1, int y1, int x2, int y2, int radius) {
        collided = 0;
        // Threshold is radius plus the square of the kind's first size entry. Point 1 is tested
        // with sign 1 then -1 of the (dirX, dirY) offset, then point 2 the same way; the first hit
        // decides the result.
        int threshold = radius + GameCanvas.instance.carSizes[carKind << 1] * GameCanvas.instance.carSizes[carKind << 1];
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

    // markBlockedSides: check all probe points against threshold, set bits in collisionMask
    public final void markBlockedSides(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int radius) {
        int threshold = radius + GameCanvas.instance.carSizes[carKind << 1] * GameCanvas.instance.carSizes[carKind << 1];
        // All eight tests run; point k with sign 1 sets bit 2k and with sign -1 bit 2k+1, so a hit
        // at (x2, y2) with -1 sets 32. Bits are only added here, never cleared.
        if (GameCanvas.distanceSq(1, dirX, dirY, posX, posY, x0, y0) < threshold) {
            GameCanvas.instance.collisionMask |= 1;
        }
        if (GameCanvas.distanceSq(-1, dirX, dirY, posX, posY, x0, y0) < threshold) {
            GameCanvas.instance.collisionMask |= 2;
        }
        if (GameCanvas.distanceSq(1, dirX, dirY, posX, posY, x1, y1) < threshold) {
            GameCanvas.instance.collisionMask |= 4;
        }
        if (GameCanvas.distanceSq(-1, dirX, dirY, posX, posY, x1, y1) < threshold) {
            GameCanvas.instance.collisionMask |= 8;
        }
        if (GameCanvas.distanceSq(1, dirX, dirY, posX, posY, x2, y2) < threshold) {
            GameCanvas.instance.collisionMask |= 16;
        }
        if (GameCanvas.distanceSq(-1, dirX, dirY, posX, posY, x2, y2) < threshold) {
            GameCanvas.instance.collisionMask |= 32;
        }
        if (GameCanvas.distanceSq(1, dirX, dirY, posX, posY, x3, y3) < threshold) {
            GameCanvas.instance.collisionMask |= 64;
        }
        if (GameCanvas.distanceSq(-1, dirX, dirY, posX, posY, x3, y3) < threshold) {
            GameCanvas.instance.collisionMask |= 128;
        }
    }
}
