final class Car2 {

    byte surface;           // car kind: selects sprite set and size tables
    int dataOffset;         // offset of this car's record in the level data
    short lastFrame;        // last drawn sprite frame
    short spriteX;          // current sprite appearance frame index
    int spriteY;            // sprite flip/variant flag
    short angle;            // current direction index, wraps at 12
    int angleIndex;         // angle * 16, index into the trig table
    int posX;               // world X position (fixed point, <<8)
    int posY;               // world Y position (fixed point, <<8)
    int projX;              // projected X position
    int projY;              // projected Y position
    int prevX;              // previous X position (before last move)
    int prevY;              // previous Y position (before last move)
    int speed;              // current movement speed
    int maxSpeed;           // maximum speed cap
    int targetSpeed;        // target speed (buildup/decel)
    byte collided;          // collision state flag
    byte stopped;           // stopped/waiting flag
    byte spin;              // -1 = not spinning, otherwise spinning
    int[] params;           // path segment state (10 ints)
    int velX;               // velocity X component
    int velY;               // velocity Y component

    public Car2() {
        params = new int[10];
        this.dataOffset = 0;
    }

    // reset: clear the data offset
    final void reset() {
        dataOffset = 0;
    }

    // setup: place the car at world position (tileX, tileY) using the record at offset
    final void setup(int tileX, int tileY, int offset) {
        surface = (byte) (GameCanvas.instance.fontWidths[offset + 2] & 7);
        lastFrame = 31;
        posX = tileX << 8;
        posY = tileY << 8;
        this.prevX = posX;
        this.prevY = posY;
        maxSpeed = ((GameCanvas.instance.fontWidths[offset + 2] >> 3) & 31) * 5760 / 31;
        updateSpeed();
        stopped = 0;
        if (maxSpeed == 0) {
            stopped = 1;
        }
        collided = 0;
        params[7] = tileX / 768;
        params[8] = tileY / 384;
        params[0] = (GameCanvas.instance.fontWidths[offset] >> 2) & 63;
        loadSegment();
        angle = (short) GameCanvas.instance.directionTable[GameCanvas.instance.fontWidths[offset] & 3];
        angleIndex = angle * 16;
        velX = GameCanvas.instance.colorMap[(surface << 1) + 1] * GameCanvas.instance.cosTable[angleIndex << 1] >> 6;
        velY = -(GameCanvas.instance.colorMap[(surface << 1) + 1] * GameCanvas.instance.cosTable[(angleIndex << 1) + 1] >> 7);
        this.dataOffset = offset;
        spin = -1;
    }

    // updateSpeed: update speed based on angle difference with player (acceleration/deceleration)
    private void updateSpeed() {
        int steps;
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
        if (spin != -1) {
            angle = (short) (angle + 3);
            if (angle >= 12) {
                angle = (short) (angle - 12);
            }
            loadFrame();
            posX += 11520 * GameCanvas.instance.cosTable[angleIndex << 1] >> 14;
            posY -= (11520 * GameCanvas.instance.cosTable[(angleIndex << 1) + 1]) >> 15;
            return;
        }
        loadFrame();
        if (collided != 1 && stopped != 1) {
            prevX = posX;
            this.prevY = posY;
            posX += speed * GameCanvas.instance.cosTable[angleIndex << 1] >> 14;
            posY -= (speed * GameCanvas.instance.cosTable[(angleIndex << 1) + 1]) >> 15;
            updateSpeed();
        }
        int dx = params[4] - posX >> 8;
        int dy = params[5] - posY >> 7;
        short dirY = GameCanvas.instance.cosTable[(angleIndex << 1) + 1];
        short dirX = GameCanvas.instance.cosTable[angleIndex << 1];
        int i2;
        if ((i2 = dirY * dx + dirX * dy >> 14) < 0) {
            i2 = i2 - 37;
        } else {
            i2 += 37;
        }
        projX = (i2 * dirY >> 6) + posX;
        projY = (i2 * dirX >> 7) + posY;
        int a1;
        if ((a1 = checkCollision(dx, dy)) != 0) {
            stopped = 1;
            posX -= a1 * GameCanvas.instance.cosTable[angleIndex << 1] >> 6;
            posY += a1 * GameCanvas.instance.cosTable[(angleIndex << 1) + 1] >> 7;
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
        if (surface == 1) {
            spriteX = GameCanvas.instance.collisionMaps[angle / 3][0];
            spriteY = GameCanvas.instance.collisionMaps[angle / 3][1];
            return;
        }
        if (surface == 2) {
            spriteX = GameCanvas.instance.routeMaps[angle / 3][0];
            spriteY = GameCanvas.instance.routeMaps[angle / 3][1];
            return;
        }
        if (surface == 4) {
            spriteX = GameCanvas.instance.hitboxMaps[angle / 3][0];
            spriteY = GameCanvas.instance.hitboxMaps[angle / 3][1];
        }
    }

    // checkCollision: returns how far the car passed the current segment boundary,
    // or 0 when it moved on to a linked segment
    private int checkCollision(int dx, int dy) {
        int result = 0;
        int dot;
        if ((dot = GameCanvas.instance.dirVectors[params[3] << 1] * dx + GameCanvas.instance.dirVectors[(params[3] << 1) + 1] * dy >> 14) * params[6] <= 0) {
            result = dot;
            if (dot < 0) {
                result = -dot;
            }
            byte nseg = (byte) (GameCanvas.instance.fontWidths[params[1] + 4] & 31);
            int side = 0;
            if (params[6] < 0) {
                side = 1;
            }
            for (int j = 0; j < nseg; j++) {
                if ((((GameCanvas.instance.fontWidths[params[1] + 5 + (j << 1)] >> 2) & 1) == side)) {
                    if ((GameCanvas.instance.fontWidths[params[1] + 5 + (j << 1)] & 3) == 3) {
                        if (scanSegment(GameCanvas.instance.fontWidths[params[1] + 5 + (j << 1) + 1]) != 0) {
                            loadSegment();
                            return 0;
                        }
                    } else if ((GameCanvas.instance.fontWidths[params[1] + 5 + (j << 1)] & 3) == 0) {
                        params[2] = (byte) (GameCanvas.instance.fontWidths[params[1] + 5 + (j << 1)] & 3);
                        params[0] = GameCanvas.instance.fontWidths[params[1] + 5 + (j << 1) + 1];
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
        int tileX = params[7];
        int tileY = params[8];
        if (dir == 0) {
            tileX++;
        } else if (dir == 1) {
            tileX--;
            newDir = 0;
        } else if (dir == 2) {
            tileY--;
            newDir = 3;
        } else if (dir == 3) {
            tileY++;
            newDir = 2;
        }
        byte tile = GameCanvas.instance.levelGrid[(tileY % 30) * 15 + tileX % 15];
        short seg;
        int ptr = (seg = GameCanvas.instance.columnOffsets[tile & 127]) + (GameCanvas.instance.fontWidths[seg] * 7 + 1);
        byte nrecs = GameCanvas.instance.fontWidths[ptr++];
        for (int k = 0; k < nrecs; k++) {
            int nseg = GameCanvas.instance.fontWidths[ptr + 4] & 31;
            for (int m = 0; m < nseg; m++) {
                if ((GameCanvas.instance.fontWidths[ptr + 5 + (m << 1)] & 3) == 3 && GameCanvas.instance.fontWidths[ptr + 5 + (m << 1) + 1] == newDir) {
                    int baseX = (GameCanvas.instance.fontWidths[ptr] << 8) | (GameCanvas.instance.fontWidths[ptr + 1] & 0xff);
                    int baseY = (GameCanvas.instance.fontWidths[ptr + 2] << 8) | (GameCanvas.instance.fontWidths[ptr + 3] & 0xff);
                    int dxPix = params[4] - ((tileX * 768 + baseX) << 8) >> 8;
                    int dyPix = params[5] - ((tileY * 384 + baseY) << 8) >> 7;
                    int dot;
                    if ((dot = GameCanvas.instance.dirVectors[params[3] << 1] * dyPix - GameCanvas.instance.dirVectors[(params[3] << 1) + 1] * dxPix >> 14) < 0) {
                        dot = -dot;
                    }
                    if (dot < 10) {
                        params[7] = tileX;
                        params[8] = tileY;
                        params[0] = (byte) k;
                        return 1;
                    }
                }
            }
            ptr += nseg * 2 + 5;
        }
        return 0;
    }

    // loadSegment: load all boundary/segment properties of current map position into params
    private void loadSegment() {
        byte tile = GameCanvas.instance.levelGrid[(params[8] % 30) * 15 + params[7] % 15];
        params[1] = GameCanvas.instance.findRecord(tile & 127, params[0]);
        params[4] = ((GameCanvas.instance.fontWidths[params[1]] << 8) | (GameCanvas.instance.fontWidths[params[1] + 1] & 0xff));
        params[5] = ((GameCanvas.instance.fontWidths[params[1] + 2] << 8) | (GameCanvas.instance.fontWidths[params[1] + 3] & 0xff));
        params[4] = params[7] * 768 + params[4] << 8;
        params[5] = params[8] * 384 + params[5] << 8;
        params[3] = (byte) ((GameCanvas.instance.fontWidths[params[1] + 4] >> 5) & 3);
        int dx = params[4] - posX >> 8;
        int dy = params[5] - posY >> 7;
        params[6] = GameCanvas.instance.dirVectors[params[3] << 1] * dx + GameCanvas.instance.dirVectors[(params[3] << 1) + 1] * dy >> 14;
    }

    // draw: render car sprite on screen with flipping and positioning
    public final void draw() {
        if (lastFrame != spriteX) {
            lastFrame = spriteX;
        }
        int base = GameCanvas.instance.colorMap2[spriteX << 1];
        if (spriteY != 0) {
            base = GameCanvas.instance.paletteIndexes[spriteX << 1] - 1 - base;
        }
        int screenX = (posX >> 8) - GameCanvas.instance.cameraX - base + 4;
        int screenY = (posY >> 8) - GameCanvas.instance.cameraY - GameCanvas.instance.colorMap2[(spriteX << 1) + 1] + 40;
        GameCanvas.instance.offsetX = GameCanvas.instance.computeOffset(surface, spriteX);
        GameCanvas.instance.flipFlag = spriteY;
        int frame;
        if (surface == 1) {
            frame = 0;
        } else if (surface == 2) {
            frame = 8;
        } else {
            frame = 10;
        }
        GameCanvas.instance.drawSprite(GameCanvas.instance.canvasGraphics, screenX, screenY, ((GameCanvas.instance.boundsTop & ~65535) >> 16) + GameCanvas.instance.offsetX, GameCanvas.instance.flipFlag, GameCanvas.instance.getFrame(GameCanvas.instance.hudX2, frame));
    }

    // probeSides: returns which side (1-4) of the car is within range of either point, or 0
    public final byte probeSides(int x1, int y1, int x2, int y2, int radius) {
        collided = 0;
        int threshold = radius + GameCanvas.instance.colorMap[surface << 1] * GameCanvas.instance.colorMap[surface << 1];
        if (GameCanvas.sideDistance(1, velX, velY, posX, posY, x1, y1) < threshold) {
            return 1;
        }
        if (GameCanvas.sideDistance(-1, velX, velY, posX, posY, x1, y1) < threshold) {
            return 2;
        }
        if (GameCanvas.sideDistance(1, velX, velY, posX, posY, x2, y2) < threshold) {
            return 3;
        }
        if (GameCanvas.sideDistance(-1, velX, velY, posX, posY, x2, y2) < threshold) {
            return 4;
        }
        return 0;
    }

    // markBlockedSides: check all probe points against threshold, set bits in collisionMask
    public final void markBlockedSides(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int radius) {
        int threshold = radius + GameCanvas.instance.colorMap[surface << 1] * GameCanvas.instance.colorMap[surface << 1];
        if (GameCanvas.sideDistance(1, velX, velY, posX, posY, x0, y0) < threshold) {
            GameCanvas.instance.collisionMask |= 1;
        }
        if (GameCanvas.sideDistance(-1, velX, velY, posX, posY, x0, y0) < threshold) {
            GameCanvas.instance.collisionMask |= 2;
        }
        if (GameCanvas.sideDistance(1, velX, velY, posX, posY, x1, y1) < threshold) {
            GameCanvas.instance.collisionMask |= 4;
        }
        if (GameCanvas.sideDistance(-1, velX, velY, posX, posY, x1, y1) < threshold) {
            GameCanvas.instance.collisionMask |= 8;
        }
        if (GameCanvas.sideDistance(1, velX, velY, posX, posY, x2, y2) < threshold) {
            GameCanvas.instance.collisionMask |= 16;
        }
        if (GameCanvas.sideDistance(-1, velX, velY, posX, posY, x2, y2) < threshold) {
            GameCanvas.instance.collisionMask |= 32;
        }
        if (GameCanvas.sideDistance(1, velX, velY, posX, posY, x3, y3) < threshold) {
            GameCanvas.instance.collisionMask |= 64;
        }
        if (GameCanvas.sideDistance(-1, velX, velY, posX, posY, x3, y3) < threshold) {
            GameCanvas.instance.collisionMask |= 128;
        }
    }
}
