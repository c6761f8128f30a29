import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable { // Canvas for displaying the game
    int primaryValue;
    int secondaryValue;
    SoundPlayer audio = new SoundPlayer();
    int cursorPos;
    int[] entryIndexes;
    Image[] sprites;
    byte[] enemyBytes;
    byte[] bossBytes;
    byte[] iconOffsets;
    byte[] colorMap;
    byte[] colorMap2;
    byte[] pathMap;
    byte[] dialogBytes;
    byte[] enemyMap;
    byte[] introBytes;
    byte[] angleTable;
    byte[] gridBytes;
    byte[] carSprite;
    byte[] posTableA;
    byte[] bgBytes;
    byte[] passBytes;
    byte[] fontWidths;
    byte[] levelGrid;
    short[] noiseTable;
    byte[] bandData;
    byte spriteCount;
    int cameraX;
    int cameraY;
    int boundWidth;
    int boundHeight;
    int cellsWide;
    int cellsHigh;
    Image backBuffer;
    Image bufferB2;
    Graphics backGraphics;
    Graphics bufferGraphicsB;
    Image bgA;
    Image backMap;
    Graphics backGraphics2;
    Graphics bgGfxB;
    Image hudImage;
    Image fontImage;
    Image hudRight;
    short[] animPhases;
    byte lastKey;
    boolean paused;
    int cameraX2;
    int cameraY2;
    short camX;
    short camY;
    int goalX;
    int goalY;
    byte direction;
    Graphics canvasGraphics;
    byte fadeState;
    byte[] bufferA;
    byte[] bufferB;
    int frameStart;
    byte level;
    boolean firstRun;
    byte fallSpeed;
    byte flashIndex;
    byte attackState;
    int altitude;
    int bulletCount;
    int animTimer;
    short bossHealth;
    byte invincibleTimer;
    byte flashTimer;
    short lastSpeedBar;
    short bombs;
    short ammo;
    short energy;
    int hitTimer;
    int bonusTimer;
    byte dirX;
    byte dirY;
    int[] cycleTable;
    int frameTick;
    Car player;
    byte animFrame;
    byte doorKey;
    byte subState;
    byte dialogKind;
    int countdown;
    byte gearState;
    int frameNumber;
    int deltaY;
    short actionTimer;
    int flipFlag;
    int baseFrame;
    int blinkCounter;
    int clipRight;
    int clipTop;
    int clipBottom;
    int margin;
    boolean busy;
    boolean[] keysDown;
    boolean[] eventFlags;
    boolean confirming;
    boolean dirty;
    public static GameCanvas instance = null;
    boolean needsRedraw;
    Random random;
    byte[] saveData;

    private int textWidth(String s, int i) {
        int fontInfo;
        int i1;
        int i2;
        if (i == 200) {
            fontInfo = this.clipTop;
            i1 = 1;
            i2 = i - 200;
        } else {
            fontInfo = blinkCounter;
            i1 = -1;
            i2 = i;
        }
        char[] cs = s.toCharArray();
        int length = s.length();
        int i3 = 0;
        for (int i4 = 0; i4 < length; i4++) {
            short s1;
            short s2;
            // characters above 0x7f are mapped to glyph indexes through a per-font table
            if ((s1 = (short) (byte) cs[i4]) < 0) {
                if (i == 200) {
                    s2 = (short) ((bufferB[s1 + 256 - 192] + 256) % 256);
                } else {
                    s2 = (short) ((bufferA[s1 + 256 - 161] + 256) % 256);
                }
            } else {
                s2 = (short) (s1 - 32);
            }
            if (s2 != 0) {
                i3 += instance.spriteWidths[((fontInfo & ~0xffff) >> 16) + (i2 + s2)] + i1;
            } else {
                i3 += instance.spriteWidths[((fontInfo & ~0xffff) >> 16) + (i2 + 1)];
            }
            if (i != 200 && (s2 == 0 || s2 == 28 || s2 == 26)) {
                i3 += 3;
            }
        }
        return i3;
    }

    private void drawAligned(String s, int i, int i1, int i2, int i3) {
        int width = textWidth(s, i3);
        if (i2 == 8) {
            i -= width;
        } else if (i2 == 1) {
            i -= width / 2;
        }
        if (i3 == 200) {
            drawGlyphs(s, i, i1, i3, 1, clipTop, 200, clipBottom);
            return;
        }
        drawGlyphs(s, i, i1, i3, -1, blinkCounter, 0, clipRight);
    }

    private void drawGlyphs(String s, int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        byte[] bytes = s.getBytes();
        for (int i7 = 0; i7 < s.length(); i7++) {
            short s1 = (short) bytes[i7];
            if (i > -10 || i < 176) {
                if (s1 < 0) {
                    if (i2 == 200) {
                        s1 = (short) ((bufferB[s1 + 256 - 192] + 256) % 256);
                    } else {
                        s1 = (short) ((bufferA[s1 + 256 - 161] + 256) % 256);
                    }
                } else {
                    s1 -= 32;
                }
                int i8 = 0;
                if (i2 == 0) {
                    i8 = 1;
                }
                drawSprite(canvasGraphics, i, i1, ((i4 & ~0xffff) >> 16) + (i2 - i5 + s1), 0, instance.getFrame(i6, i8));
            }
            i += instance.spriteWidths[((i4 & ~0xffff) >> 16) + (i2 - i5 + s1)] + i3;
            if (i2 != 200 && (s1 == 0 || s1 == 28 || s1 == 26)) {
                i += 3;
            }
        }
    }

    public final int randomBelow(int i) {
        int i1;
        int i2;
        if ((i2 = (i1 = Math.abs(random.nextInt()) % 100) / (101 / (i + 1))) > i) {
            i2 = i;
        }
        return i2;
    }

    public static int angleDiff(int i, int i1) {
        int i2 = 0;
        if (i1 > i)
            i2 = 0xc0;
        int i3 = i - i1 + i2;
        int i4 = 0;
        if (i1 <= i)
            i4 = 0xc0;
        int i5;
        if ((i5 = i1 - i + i4) < i3) {
            i3 = i5;
        }
        return i3;
    }

    private void initArrays() {
        keysDown = new boolean[10];
        eventFlags = new boolean[10];
        busy = false;
        margin = 0;
        confirming = false;
    }

    private void saveOptions() {
        int stored;
        int i = (stored = readInt(saveData, 34)) & 1 | 0x7fe;
        for (int i1 = 0; i1 < 10; i1++) {
            if (!keysDown[i1]) {
                i &= ~(2 << i1);
            }
        }
        writeInt(i, saveData, 34);
        saveRecord("S", saveData, 38);
    }

    private void loadOptions() {
        int stored = readInt(saveData, 34);
        for (int i = 0; i < 10; i++) {
            keysDown[i] = (stored >> 1 + i & 1) != 0;
        }
    }

    private void startGame() {
        bgA = null;
        backMap = null;
        backGraphics2 = null;
        bgGfxB = null;
        backBuffer = null;
        bufferB2 = null;
        backGraphics = null;
        bufferGraphicsB = null;
        if (readInt(saveData, 10) != -1) {
            enemyBytes[0] = 1;
        }
        openResource("/3", 0);
        readFully(levelGrid);
        closeResource();
        bombs = (short) gridBytes[level];
        altitude = angleTable[level] + 1 << 8;
        frameTick = 0;
        bossHealth = 0x600;
        bulletCount = 0;
        animTimer = 0;
        firstRun = true;
        player.load(readInt(saveData, 18), readInt(saveData, 22));
        for (int i = 0; i < 8; i++) {
            cycleTable[i * 3] = player.state[7];
            cycleTable[i * 3 + 1] = player.state[8];
            cycleTable[i * 3 + 2] = player.state[0];
        }
        player.update();
        computeOffsets((short) player.heading);
        animFrame = -1;
        goalX = cameraX2 + carSprite[level];
        if (readInt(saveData, 26) == 1) {
            goalX = cameraX2 - carSprite[level];
        }
        goalY = cameraY2 - carSprite[level];
        direction = 0;
        int record = findRecord(levelGrid[goalY % 30 * 15 + goalX % 15] & 0x7f, direction);
        camX = (short) (fontWidths[record] << 8 | fontWidths[record + 1] & 0xff);
        camY = (short) (fontWidths[record + 2] << 8 | fontWidths[record + 3] & 0xff);
        hitTimer = goalX * 768 + camX << 8;
        bonusTimer = goalY * 384 + camY << 8;
        dirX = -1;
        dirY = -1;
        boundWidth = cameraX;
        boundHeight = cameraY;
        cellsWide = cameraX / 12;
        cellsHigh = cameraY / 12;
        for (int i = 0; i < 25; i++) {
            animPhases[i * 5 + 4] = 0;
        }
        paused = false;
        lastKey = 0;
        introBytes = readByteArray(31);
        fallSpeed = 0;
        flashIndex = -1;
        attackState = 1;
        invincibleTimer = -1;
        flashTimer = -1;
        lastSpeedBar = -1;
        ammo = 0;
        energy = -1;
        dialogKind = 0;
        tick2();
        dialogKind = 1;
        showMessage((byte) (randomBelow(1) + 8), false);
        countdown = -1;
        if (hudImage == null) {
            hudImage = loadImage(new String("/0"));
            fontImage = loadImage(new String("/1"));
            hudRight = loadImage(new String("/2"));
        }
        backBuffer = Image.createImage(168, 168);
        bufferB2 = Image.createImage(168, 168);
        backGraphics = backBuffer.getGraphics();
        bufferGraphicsB = bufferB2.getGraphics();
        if ((readInt(saveData, 34) & 1) == 0) {
            for (int i = 0; i < 10; i++) {
                keysDown[i] = true;
            }
        }
    }

    private void loadNoiseTable() {
        openResource("/5", 0);
        for (int i = 0; i < 2624; i++) {
            noiseTable[i] = readShort();
        }
        closeResource();
    }

    private void loadBands() {
        openResource("/4", 0);
        byte bandCount;
        int i = (bandCount = readByte()) * 2;
        readFully(bandData, 0, i);
        for (int i1 = 0; i1 < bandCount; i1++) {
            byte pointCount = readByte();
            bandData[i] = pointCount;
            readFully(bandData, i + 1, pointCount * 3);
            i += pointCount * 3 + 1;
        }
        closeResource();
        // scale the x and y of every point by 12/8
        for (int i1 = 0; i1 < bandCount; i1++) {
            int i2 = bandData[i1 * 2] << 8 | bandData[i1 * 2 + 1] & 0xff;
            byte points = bandData[i2++];
            for (int i3 = 0; i3 < points; i3++) {
                bandData[i2 + i3 * 3] = (byte) (bandData[i2 + i3 * 3] * 12 / 8);
                bandData[i2 + i3 * 3 + 1] = (byte) (bandData[i2 + i3 * 3 + 1] * 12 / 8);
            }
        }
    }

    private int tick() {
        if (subState != 0 && actionTimer == 0) {
            skipBytes(subState);
            subState = 0;
            return 0;
        }
        if (fadeState == 0) {
            frameNumber++;
        }
        if (dirty) {
            updatePhase();
            return 0;
        }
        if (doorKey == 9) {
            updateDistance();
        } else if (doorKey == 10) {
            updateSpeed();
        } else if (doorKey == 2) {
            if (gearState != 0) {
                loadState();
            } else {
                subState = 127;
            }
        } else if (doorKey == 1) {
            updateDoor();
        } else if (doorKey == 7) {
            updateDialog();
        } else if (doorKey == 8) {
            updateMenuInput();
        } else if (doorKey == 3) {
            handleSoftKeys();
        } else if (doorKey == 4) {
            if (!busy) {
                for (int i = 0; i < 10; i++) {
                    if (eventFlags[i] & !keysDown[i]) {
                        busy = true;
                        margin = i;
                        break;
                    }
                }
                if (!busy && eventFlags[8] && !eventFlags[9]) {
                    eventFlags[9] = true;
                    busy = true;
                    margin = 9;
                }
            } else if (frameStart == -6 || frameStart == -7 || frameStart == 53) {
                busy = false;
                keysDown[margin] = true;
                confirming = false;
                fadeState = 0;
                frameStart = 0;
            }
            handleToggle();
            if (dialogKind == 0 && fadeState == 0 && actionTimer == 0 && !busy) {
                tick2();
            }
        }
        if (needsRedraw) {
            needsRedraw = false;
            if (doorKey == 1 || doorKey == 7 || doorKey == 8 || doorKey == 10) {
                queueCommand(1);
            }
        }
        return 0;
    }

}
