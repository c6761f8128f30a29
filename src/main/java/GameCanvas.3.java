import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
    int frameCounter2;
    int height;
    int cursorPos;
    short[] lookupShorts;
    byte[] bossBytes;
    byte[] colorMap;
    byte[] enemyMap;
    byte[] mapData;
    byte[] portraitBytes;
    byte[] directionTable;
    byte[] introBytes;
    byte[] bandTable;
    byte[] angleTable;
    short[] columnOffsets;
    byte[] fontWidths;
    byte[] levelGrid;
    byte[] cellTable;
    byte[] bandData;
    short[] heightTable;
    byte spriteCount;
    int cameraX;
    int cameraY;
    int boundWidth;
    int boundHeight;
    int columnsX;
    int rowsY;
    short[] animPhases;
    int[] intTable5;
    byte lastKey;
    short heroX;
    int[] enemyTimers;
    byte animStep;
    short[] eventData;
    byte eventCount;
    int frameStart;
    byte level;
    Car gameState;
    Car2[] actors;
    byte enemyCount;
    byte fallSpeed;
    byte flashIndex;
    int altitude;
    int bulletCount;
    int animTimer;
    short bombs;
    short ammo;
    short energy;
    short messageDuration;
    String message;
    int frameTick;
    Car player;
    byte animFrame;
    byte dialogKind;
    int countdown;
    byte[] checksumBytes;
    int deltaX;
    int deltaY;
    byte cutsceneState;
    short actionTimer;
    byte actionType;
    boolean[] eventFlags;
    byte[] saveData;

    // Per-frame update: pending key, timers, pickups, actors, camera and visible objects.
    private void tick2() {
        // pending key codes: '6', '4', '8', '0', '5'
        if (this.frameStart == 54) {
            this.player.steer(2);
        } else if (this.frameStart == 52) {
            this.player.steer(1);
        } else if (this.frameStart == 56) {
            this.player.pressDown();
        } else if (this.frameStart == 48) {
            this.player.pressZero();
        } else if (this.frameStart == 53) {
            if (this.flashIndex == 5 && this.player.specialState == 0) {
                this.player.specialValue = 3072;
                this.player.specialCounter = 0;
                this.player.specialFlag = 1;
                this.player.specialState = 6;
            } else if (this.flashIndex == 3) {
                this.player.weaponActive = 1;
                this.player.weaponTimer = 25;
            }
            this.frameStart = 0;
        }
        this.altitude -= 10;
        this.frameTick += 10;
        if (this.altitude <= 0) {
            this.dialogKind = 2;
            this.showMessage((byte) (this.randomBelow(1) + 16), true);
            this.queueCommand(3);
            this.countdown = -1;
            this.altitude = 0;
        }
        this.bulletCount += 10;
        if (this.animTimer != 0) {
            this.animTimer -= 10;
            if (this.animTimer <= 0) {
                this.animTimer = 0;
                this.fallSpeed = 16;
            }
        }
        if (this.player.health <= 0) {
            this.player.health = 0;
            if (this.animFrame == -1) {
                this.animFrame = 0;
            }
            if (this.animFrame == 12) {
                this.dialogKind = 3;
                this.showMessage((byte) (this.randomBelow(1) + 10), true);
                this.queueCommand(3);
                this.countdown = -1;
            }
        }
        if (this.ammo != 0) {
            --this.ammo;
        }
        this.eventCount = 0;
        if (this.recordMove() == 1) {
            if (this.bombs == 0) {
                this.dialogKind = 4;
                this.showMessage((byte) (this.randomBelow(1) + 14), true);
                this.queueCommand(2);
            } else {
                this.dialogKind = 5;
            }
            this.countdown = -1;
        }
        this.updateFrame();
        for (int slot = 0; slot < this.enemyCount; ++slot) {
            if (this.actors[slot].dataOffset != 0) {
                if (this.actors[slot].spin != -1) {
                    ++this.actors[slot].spin;
                    if (this.actors[slot].spin == 10) {
                        this.actors[slot].reset();
                        continue;
                    }
                }
                int dx;
                if ((dx = ((this.actors[slot].posX >> 8) - this.cameraX) / 768) < 0) {
                    dx = -dx;
                }
                int dy;
                if ((dy = ((this.actors[slot].posY >> 8) - this.cameraY) / 384) < 0) {
                    dy = -dy;
                }
                if (dx <= 0 && dy <= 0) {
                    this.actors[slot].move();
                    if (this.collidesWithOthers(slot) != 0) {
                        this.actors[slot].posX = this.actors[slot].prevX;
                        this.actors[slot].posY = this.actors[slot].prevY;
                        this.actors[slot].stopped = 1;
                    }
                    this.eventData[this.eventCount * 2] = (short) ((this.actors[slot].posY >> 8) - this.cameraY);
                    this.eventData[this.eventCount * 2 + 1] = (short) (slot << 3 | 1);
                    ++this.eventCount;
                } else {
                    this.actors[slot].reset();
                }
            }
        }
        if (this.animFrame == -1 && this.dialogKind == 0) {
            for (int n = 0; n < this.lastKey; ++n) {
                final int dxA = (this.intTable5[n * 3] << 8) - this.player.posX + this.player.offsetX >> 8;
                final int dyA = (this.intTable5[n * 3 + 1] << 8) - this.player.posY + this.player.offsetY >> 7;
                final int distA = dxA * dxA + dyA * dyA;
                final int dxB = (this.intTable5[n * 3] << 8) - this.player.posX - this.player.offsetX >> 8;
                final int dyB = (this.intTable5[n * 3 + 1] << 8) - this.player.posY - this.player.offsetY >> 7;
                final int distB = dxB * dxB + dyB * dyB;
                int radius;
                final int radiusSq = (radius = this.colorMap[0] << 1) * radius;
                if (distA < radiusSq || distB < radiusSq) {
                    if ((this.animPhases[this.intTable5[n * 3 + 2]] & 0xF) == 6) {
                        if (this.bombs > 0) {
                            final byte[] levelGrid;
                            final int n2;
                            final int n3;
                            (levelGrid = this.levelGrid)[n3 = (n2 = this.animPhases[this.intTable5[n * 3 + 2] - 1] % 30) * 15 + (this.animPhases[this.intTable5[n * 3 + 2] - 2] % 15)] = (byte) (levelGrid[n3] | 0x80);
                            --this.bombs;
                            this.animPhases[this.intTable5[n * 3 + 2]] = 0;
                        }
                        this.ammo = 8;
                        if (this.bombs > 0) {
                            this.eventFlags[7] = true;
                        } else {
                            this.eventFlags[8] = true;
                        }
                    } else {
                        byte itemType;
                        switch (itemType = (byte) (this.animPhases[this.intTable5[n * 3 + 2]] & 0xF)) {
                            case 0: {
                                if (this.altitude < 2560) {
                                    this.showMessage((byte) (this.randomBelow(1) + 6), false);
                                }
                                this.altitude += 2560;
                                if (this.altitude > this.angleTable[this.level] + 1 << 8) {
                                    this.altitude = this.angleTable[this.level] + 1 << 8;
                                }
                                this.eventFlags[1] = true;
                                break;
                            }
                            case 1:
                            case 2:
                            case 3:
                            case 5: {
                                this.animTimer = 2560;
                                this.flashIndex = itemType;
                                this.fallSpeed = 6;
                                this.player.powerState = -1;
                                if (itemType == 1) {
                                    this.eventFlags[2] = true;
                                }
                                if (itemType == 2) {
                                    this.eventFlags[3] = true;
                                }
                                if (itemType == 3) {
                                    this.eventFlags[4] = true;
                                }
                                if (itemType == 5) {
                                    this.eventFlags[5] = true;
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                if (this.player.health < 400) {
                                    this.showMessage((byte) (this.randomBelow(1) + 4), false);
                                }
                                this.player.health = 1000;
                                this.eventFlags[6] = true;
                                break;
                            }
                        }
                        this.animPhases[this.intTable5[n * 3 + 2]] = 0;
                        --this.introBytes[itemType];
                    }
                }
            }
        }
        if (this.animFrame == -1 && this.dialogKind == 0) {
            this.player.update(this.enemyCount);
        }
        if (this.gameState.activeState != 0) {
            this.gameState.update(this.enemyCount);
        }
        this.computeOffsets((short) this.player.angle);
        this.deltaX = this.cameraX - this.boundWidth;
        this.deltaY = this.cameraY - this.boundHeight;
        if (this.deltaX < 0) {
            if (-this.deltaX > 24) {
                this.deltaX = -24;
            }
        } else if (this.deltaX > 24) {
            this.deltaX = 24;
        }
        if (this.deltaY < 0) {
            if (-this.deltaY > 18) {
                this.deltaY = -18;
            }
        } else if (this.deltaY > 18) {
            this.deltaY = 18;
        }
        this.boundWidth += this.deltaX;
        this.cameraX = this.boundWidth;
        this.boundHeight += this.deltaY;
        this.cameraY = this.boundHeight;
        this.columnsX = (this.cameraX + 168) / 768 - this.cameraX / 768 + 1;
        this.rowsY = (this.cameraY + 168) / 384 - this.cameraY / 384 + 1;
        this.spriteCount = 0;
        int count = 0;
        final int cols = (this.cameraX + 168) / 96 - this.cameraX / 96 + 1;
        final int rows = (this.cameraY + 168) / 96 - this.cameraY / 96 + 1;
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                final int px = this.cameraX + col * 96;
                final int py;
                final int cell;
                final byte tile;
                if ((tile = this.cellTable[(((this.levelGrid[cell = (py = this.cameraY + row * 96) % 11520 / 384 * 15 + px % 11520 / 768] & Byte.MAX_VALUE) * 4 * 8 + py % 11520 % 384 / 96 * 8 + px % 11520 % 768 / 96) * 2) + 1]) == -1) {
                }
                else {
                    final byte flip = this.cellTable[((this.levelGrid[cell] & Byte.MAX_VALUE) * 4 * 8 + py % 11520 % 384 / 96 * 8 + px % 11520 % 768 / 96) * 2];
                    final int blockX = px / 96 * 96;
                    final int blockY = py / 96 * 96;
                    int off = this.bandData[tile * 2] << 8 | (this.bandData[tile * 2 + 1] & 0xFF);
                    final byte entriesCount = this.bandData[off++];
                    int k = 0;
                    while (k < entriesCount) {
                        int sx;
                        if (flip < 0) {
                            sx = 95 - this.bandData[off + k * 3] + (blockX - this.cameraX);
                        }
                        else {
                            sx = this.bandData[off + k * 3] + (blockX - this.cameraX);
                        }
                        final int sy = this.bandData[off + (k * 3 + 1)] + (blockY - this.cameraY);
                        if (sx + 48 < 0 || sx - 48 > 168 || sy + 48 < 0 || sy - 48 > 168) {
                            ++k;
                        }
                        else {
                            this.heightTable[this.spriteCount * 3] = (short)sx;
                            this.heightTable[this.spriteCount * 3 + 1] = (short)sy;
                            this.heightTable[this.spriteCount * 3 + 2] = this.bandData[off + (k * 3 + 2)];
                            if (flip < 0) {
                                this.heightTable[this.spriteCount * 3 + 2] ^= 0x80;
                            }
                            ++this.spriteCount;
                            ++k;
                        }
                    }
                }
            }
        }
        for (int row = 0; row < this.rowsY; ++row) {
            for (int col = 0; col < this.columnsX; ++col) {
                final int ex = (this.cameraX + col * 768) / 768;
                final int ey = (this.cameraY + row * 384) / 384;
                final byte cellValue;
                if ((cellValue = this.levelGrid[ey % 30 * 15 + ex % 15]) >= 0) {
                    int idx = this.columnOffsets[cellValue];
                    final byte entries = this.fontWidths[idx++];
                    for (int e = 0; e < entries; ++e) {
                        if (this.fontWidths[idx + (e * 7 + 6)] == 5) {
                            for (int s = 0; s < 25; ++s) {
                                if ((this.animPhases[s * 5 + 4] >> 15 & 0x1) == 0) {
                                    this.animPhases[s * 5] = (short)(this.fontWidths[idx + e * 7] << 8 | (this.fontWidths[idx + (e * 7 + 1)] & 0xFF));
                                    this.animPhases[s * 5 + 1] = (short)(this.fontWidths[idx + (e * 7 + 2)] << 8 | (this.fontWidths[idx + (e * 7 + 3)] & 0xFF));
                                    this.animPhases[s * 5 + 2] = (short)ex;
                                    this.animPhases[s * 5 + 3] = (short)ey;
                                    int fresh = 1;
                                    for (int other = 0; other < 25; ++other) {
                                        if ((this.animPhases[other * 5 + 4] >> 15 & 0x1) != 0 && this.animPhases[s * 5] == this.animPhases[other * 5] && this.animPhases[s * 5 + 1] == this.animPhases[other * 5 + 1] && this.animPhases[s * 5 + 2] == this.animPhases[other * 5 + 2] && this.animPhases[s * 5 + 3] == this.animPhases[other * 5 + 3]) {
                                            fresh = 0;
                                        }
                                    }
                                    if (fresh == 1) {
                                        this.animPhases[s * 5 + 4] = -32762;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        this.planRoute();
        this.animStep = 0;
        for (int row = 0; row < this.rowsY; ++row) {
            for (int col = 0; col < this.columnsX; ++col) {
                final int ex = (this.cameraX + col * 768) / 768;
                final int ey = (this.cameraY + row * 384) / 384;
                final int cellIdx = this.levelGrid[ey % 30 * 15 + ex % 15] & 0x7F;
                int idx = this.columnOffsets[cellIdx];
                final byte entries = this.fontWidths[idx++];
                for (int e = 0; e < entries && this.animStep < 10; ++e) {
                    if (this.fontWidths[idx + e * 7 + 6] != 5) {
                        final int bankOff = this.findRecord(cellIdx, this.fontWidths[idx + e * 7 + 5] >> 2 & 0x3F);
                        final int ox = ex * 768 + (this.fontWidths[bankOff] << 8 | (this.fontWidths[bankOff + 1] & 0xFF));
                        final int oy = ey * 384 + (this.fontWidths[bankOff + 2] << 8 | (this.fontWidths[bankOff + 3] & 0xFF));
                        if (ox - this.cameraX + 36 >= 0 && ox - this.cameraX - 36 <= 168 && oy - this.cameraY + 36 >= 0 && oy - this.cameraY - 36 <= 168) {
                            this.enemyTimers[this.animStep * 3] = ex * 768 + (this.fontWidths[idx + e * 7] << 8 | (this.fontWidths[idx + (e * 7 + 1)] & 0xFF));
                            this.enemyTimers[this.animStep * 3 + 1] = ey * 384 + (this.fontWidths[idx + (e * 7 + 2)] << 8 | (this.fontWidths[idx + (e * 7 + 3)] & 0xFF));
                            this.enemyTimers[this.animStep * 3 + 2] = idx + (e * 7 + 4);
                            ++this.animStep;
                        }
                    }
                }
            }
        }
        this.lastKey = 0;
        for (int row = 0; row < this.rowsY; ++row) {
            for (int col = 0; col < this.columnsX; ++col) {
                final int px = this.cameraX + col * 768;
                final int py = this.cameraY + row * 384;
                final int cx = px / 768;
                final int cy = py / 384;
                for (int s = 0; s < 25 && this.lastKey < 10; ++s) {
                    if ((this.animPhases[s * 5 + 4] >> 15 & 0x1) != 0) {
                        if (this.animPhases[s * 5 + 2] == cx && this.animPhases[s * 5 + 3] == cy) {
                            final int ox = cx * 768 + this.animPhases[s * 5];
                            final int oy = cy * 384 + this.animPhases[s * 5 + 1];
                            if (ox - this.cameraX + 36 >= 0 && ox - this.cameraX - 36 <= 168 && oy - this.cameraY + 36 >= 0 && oy - this.cameraY - 36 <= 168) {
                                this.intTable5[this.lastKey * 3] = ox;
                                this.intTable5[this.lastKey * 3 + 1] = oy;
                                this.intTable5[this.lastKey * 3 + 2] = s * 5 + 4;
                                ++this.lastKey;
                            }
                        }
                        else {
                            int dxC;
                            if ((dxC = this.animPhases[s * 5 + 2] - cx) < 0) {
                                dxC = -dxC;
                            }
                            int dyC;
                            if ((dyC = this.animPhases[s * 5 + 3] - cy) < 0) {
                                dyC = -dyC;
                            }
                            if (dxC <= 2 || dyC <= 2) {
                                continue;
                            }
                            this.animPhases[s * 5 + 4] = 0;
                        }
                    }
                }
            }
        }
        if (this.eventCount > 1) {
            for (int pass = 0; pass < this.eventCount; ++pass) {
                for (int j = 0; j < this.eventCount - 1; ++j) {
                    if (this.eventData[j * 2] > this.eventData[(j + 1) * 2]) {
                        for (int k = 0; k < 2; ++k) {
                            final short tmp = this.eventData[j * 2 + k];
                            this.eventData[j * 2 + k] = this.eventData[(j + 1) * 2 + k];
                            this.eventData[(j + 1) * 2 + k] = tmp;
                        }
                    }
                }
            }
        }
        if (this.dialogKind == 0) {
            this.updateLighting();
        }
    }

    public final void showMessage(final byte msgId, final boolean force) {
        if (this.energy != -1 && !force) {
            return;
        }
        this.message = this.loadText(this.checksumBytes, msgId, (byte) 3);
        this.messageDuration = (short)((this.textWidth(this.message, 200) + 176) / 6);
        this.energy = 0;
    }

    private void startAction(final byte action) {
        this.actionType = 37;
        this.actionTimer = 4;
        this.cutsceneState = action;
    }

    private void trySpawnEnemy(final int group, final byte kind) {
        for (int e = 0; e < this.animStep; ++e) {
            final int entry = this.enemyTimers[e * 3 + 2];
            final byte dirKind = this.directionTable[this.fontWidths[entry + 1] & 0x3];
            if ((this.fontWidths[entry + 1] >> 2 & 0x3F) != group) {
                continue;
            }
            if (dirKind != kind) {
                continue;
            }
            if ((this.fontWidths[entry + 2] & 0x7) == 3) {
                final int chance = 20 + (this.readInt(this.saveData, 30) << 1);
                if (this.randomBelow(100) < chance + 5 * this.level && this.angleTable[this.level] + 1 - (this.altitude >> 8) > 5 && this.gameState.activeState == 0) {
                    this.gameState.spawn(this.enemyTimers[e * 3], this.enemyTimers[e * 3 + 1], entry);
                    this.gameState.start();
                    this.resetRace();
                }
            }
            else {
                final int chance = 40 + (this.readInt(this.saveData, 30) << 1);
                if (this.randomBelow(100) < chance + 5 * this.level) {
                    int found = 0;
                    for (int s = 0; s < this.enemyCount; ++s) {
                        if (this.actors[s].dataOffset == entry) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 1) {
                        for (int s = 0; s < this.enemyCount; ++s) {
                            if (this.actors[s].dataOffset == 0) {
                                this.actors[s].setup(this.enemyTimers[e * 3], this.enemyTimers[e * 3 + 1], entry);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private byte collidesWithOthers(final int index) {
        int hit = 0;
        if (this.actors[index].spin != -1) {
            return 0;
        }
        final int x1 = this.actors[index].posX + this.actors[index].velX;
        final int y1 = this.actors[index].posY + this.actors[index].velY;
        final int x2 = this.actors[index].posX - this.actors[index].velX;
        final int y2 = this.actors[index].posY - this.actors[index].velY;
        final int limit = this.colorMap[this.actors[index].surface << 1] * this.colorMap[this.actors[index].surface << 1];
        for (int other = 0; other < this.enemyCount; ++other) {
            byte hitResult;
            if (other != index && this.actors[other].dataOffset != 0 && (hitResult = this.actors[other].probeSides(x1, y1, x2, y2, limit)) != 0 && relativeSide(this.actors[index].posX, this.actors[index].posY, this.actors[index].angleIndex, this.actors[other].posX, this.actors[other].posY) < 0) {
                hit = 1;
                break;
            }
        }
        return (byte)hit;
    }
}
