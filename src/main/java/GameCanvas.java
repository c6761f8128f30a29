import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    int musicCommand;
    int musicTrack;
    SoundPlayer soundPlayer = new SoundPlayer();
    DataInputStream resourceStream;
    String[] spriteFiles = {"/11", "/35", "/26", "/33", "/36", "/13", "/14", "/8"};
    byte[] dataTable = new byte[1940];
    int groupCount;
    int[] groupFiles;
    int spriteCount;
    int[] frameSetOffsets;
    String[] frameSetFiles;
    int frameSetCount;
    int frameSlotCount;
    short[][] frames;
    short[] spriteWidths;
    short[] spriteHeights;
    short[] spriteOffsetsX;
    short[] spriteOffsetsY;
    byte[] spriteFormats;
    short[][] spritePixels;
    Image[] spriteImages;
    short[] fileSpriteCounts = new short[spriteFiles.length];
    byte[] levelValues;
    byte[] levelFlags;
    byte[] tileTypes;
    byte[] tileFlags;
    byte[] mapRows;
    byte[] mapColumns;
    byte[] objectTypes;
    short[] tileOffsets;
    byte[] objectStates;
    byte[] objectFlags;
    short[] objectPositions;
    byte[] itemTypes;
    byte[] itemCounts;
    byte[] menuItems;
    byte[] menuFlags;
    byte[] textIndices;
    byte[][] textLines;
    byte[] colorIndices;
    short[] colorValues;
    byte[] paletteIndices;
    short[] paletteValues;
    byte[] stageParams;
    byte[] stageFlags;
    byte[] trackParams;
    byte[] trackFlags;
    byte[] carParams;
    byte[] carStats;
    byte[] carColors;
    byte[] carFlags;
    byte[][] pathPoints;
    byte[] speedTable;
    int[] carSpeeds;
    short[] trackLengths;
    byte[] gearTable;
    int[] carPositionsX;
    int[] carPositionsY;
    int[] carDistances;
    byte[] scoreTable;
    short[][] tileMaps;
    short[][] objectMaps;
    short[][] pathMaps;
    short[][] spriteMaps;
    short[][] animationTables;
    short[][] collisionTables;
    String[] menuTexts;
    boolean initialized;
    short[] roadCurves;
    short[] roadHeights;
    byte[] bonusTable;
    int[] lapTimes;
    byte[] timerTable;
    short[] timerValues;
    int loadProgress;
    byte[] lapTable;
    byte[] rankTable;
    short[] scoreValues;
    byte gameState;
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    int frameCounter;
    Image backBuffer;
    Image screenImage;
    Graphics backGraphics;
    Graphics screenGraphics;
    Image layerImage;
    Image overlayImage;
    Graphics layerGraphics;
    Graphics overlayGraphics;
    Image titleImage;
    Image logoImage;
    Image fontImage;
    short[] colorTable;
    int[] screenColors;
    byte subState;
    boolean redrawNeeded;
    short speedValue;
    short maxSpeed;
    int cameraX;
    int cameraY;
    short acceleration;
    short braking;
    int targetX;
    int targetY;
    byte menuIndex;
    int[] rankOrder;
    byte menuState;
    short[] effectValues;
    byte selectedLevel;
    Graphics currentGraphics;
    byte selectedTrack;
    byte difficulty;
    byte[] keyStates;
    byte[] keyBuffer;
    long startTime;
    int elapsedTime;
    byte gameMode;
    boolean loading;
    Car playerCar;
    int playerX;
    int playerY;
    int playerSpeed;
    int playerAngle;
    CarEntry[] opponents;
    byte lapCount;
    byte currentLap;
    byte racePosition;
    byte gear;
    int raceTime;
    int lapTime;
    int bestLapTime;
    short steering;
    byte boostCount;
    byte damageLevel;
    short grip;
    byte weatherType;
    byte timeOfDay;
    byte soundVolume;
    byte vibrationLevel;
    byte language;
    short turnRate;
    short driftAmount;
    short skidAmount;
    short engineSound;
    String statusText;
    int score;
    int hiScore;
    int bonus;
    byte controlMode;
    byte cursorIndex;
    int distance;
    int trackLength;
    int finishLine;
    int checkpoint;
    byte cursorRow;
    byte cursorColumn;
    byte pageCount;
    int fuel;
    int[] bestTimes;
    byte dialogState;
    byte dialogIndex;
    short rpm;
    short boostTime;
    byte textSpeed;
    byte fadeState;
    byte transitionState;
    byte loadingStep;
    byte loadingState;
    int selectedCar;
    Car rivalCar;
    byte resultState;
    byte pauseIndex;
    byte optionIndex;
    byte confirmIndex;
    int menuTimer;
    byte unlockedLevels;
    int menuScroll;
    byte unlockedCars;
    byte[] optionValues;
    byte carIndex;
    byte[] unlockFlags;
    byte[] recordValues;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    byte colorIndex;
    byte trackIndex;
    byte cupIndex;
    short damageTime;
    byte raceIndex;
    final short[] baseColors;
    int horizonY;
    int roadWidth;
    int roadCenter;
    int roadCurve;
    int roadPitch;
    int segmentIndex;
    int segmentOffset;
    int skyOffset;
    int hillOffset;
    int groundOffset;
    int stripeOffset;
    int fogLevel;
    int zoomLevel;
    int shakeX;
    int shakeY;
    int flashTimer;
    int fadeLevel;
    boolean paused;
    boolean[] levelCompleted;
    boolean[] carUnlocked;
    boolean gameOver;
    private byte playerCount;
    private byte countdownStep;
    private byte flagState;
    private byte blinkState;
    private byte animationStep;
    private short crashTime;
    private short respawnTime;
    private short blinkTimer;
    byte effectState;
    private String[] dialogTexts;
    private byte crashState;
    private byte hornState;
    short messageTimer;
    short cursorTimer;
    short scrollTimer;
    String[] helpTexts;
    byte turboState;
    byte checkpointIndex;
    byte menuDepth;
    boolean soundEnabled;
    int countdown;
    byte inputDelay;
    byte keyRepeat;
    byte helpPage;
    byte creditPage;
    int pauseTimer;
    int idleTimer;
    boolean highScoreSet;
    boolean newRecord;
    Image[] iconImages;
    String[] optionTexts;
    String[] creditTexts;
    String[][] textPages;
    int pageIndex;
    String[] messageTexts;
    boolean textVisible;
    int scrollOffset;
    Image[] fontImages;
    Image cursorImage;
    int[] fontWidths;
    int fontHeight;
    public static GameCanvas instance = null;
    CTmidlet midlet;
    Display display;
    volatile boolean running;
    volatile boolean paintPending;
    volatile boolean shown;
    volatile boolean hideRequested;
    boolean threadStarted;
    volatile boolean musicSuspended;
    boolean keyLocked;
    int threadDelay;
    Random random;
    boolean musicDisabled;
    long lastFrameTime;
    boolean vibrationEnabled;
    int frameTime;
    long pauseTime;
    byte[] saveData;

    private void shutdown() {
        while (soundPlayer.busy) {
            try {
                Thread.sleep(1L);
            } catch (Exception z) {
            }
        }
        soundPlayer.stopTrack(-1);
        musicCommand = -1;
    }

    private void queueCommand(int i) {
        if (musicDisabled) {
            return;
        }
        if (i == -1 || instance.saveData[0] == 0 || musicSuspended) {
            return;
        }
        musicCommand = 1;
        musicTrack = i;
    }

    private void playSound(int i) {
        if (i == -1 || instance.saveData[0] == 0) {
            return;
        }
        while (soundPlayer.busy) {
            try {
                Thread.sleep(1L);
            } catch (Exception z) {
            }
        }
        soundPlayer.playTrack(i, 2);
    }
    // Open resource file
    private void openResource(String filename, int offset) {
        DataInputStream in;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(new String(filename)));
            resourceStream = in;
            skipBytes(offset);
        } catch (Exception z) {
        }
    }
    // Skip bytes
    private void skipBytes(int n) {
        if (n > 0) {
            try {
                resourceStream.skipBytes(n);
            } catch (Exception z) {
            }
        }
    }
    // Close resource file
    private void closeResource() {
        try {
            resourceStream.close();
        } catch (Exception z) {
        }
    }

    // Read short
    private short readShort() {
        short value = -1;
        try {
            value = resourceStream.readShort();
        } catch (Exception z) {
        }
        return value;
    }

    // Read byte
    private byte readByte() {
        byte value = -1;
        try {
            value = resourceStream.readByte();
        } catch (Exception z) {
        }
        return value;
    }
    // Read fully
    private int readFully(byte[] buf, int offset, int len) {
        try {
            int totalRead = 0;
            int bytesRead;

            while (len != 0 && (bytesRead = resourceStream.read(buf, offset, len)) != -1) {
                offset += bytesRead;
                totalRead += bytesRead;
                len -= bytesRead;
            }

            return totalRead;
        } catch (Exception z) {
            return -1;
        }
    }

    // Read fully
    private void readFully(byte[] buf) {
        readFully(buf, 0, buf.length);
    }

    // Read shorts
    private void readShorts(short[] buffer) {
        byte[] bytes = new byte[buffer.length * 2];
        readFully(bytes, 0, bytes.length);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (short) ((0xFF & bytes[i * 2]) << 8 | (0xFF & bytes[i * 2 + 1]));
        }
    }

    // Load the data table
    private void loadHeader() {
        openResource("/23", 16);
        readFully(dataTable, 0, dataTable.length);
        closeResource();
    }

    // Read int array
    private int[] readIntArray(int offset) {
        int len = ((dataTable[offset * 2] & 0xFF) << 8)
                | (dataTable[offset * 2 + 1] & 0xFF);
        offset = offset * 2 + len;
        int[] buffer = new int[((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF)];
        for (len = 0; len < buffer.length; len++) {
            buffer[len] = ((dataTable[offset++] & 0xFF) << 24)
                    | ((dataTable[offset++] & 0xFF) << 16)
                    | ((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF);
        }
        return buffer;
    }

    // Read short array
    private short[] readShortArray(int offset) {

        int len = (0xFF & dataTable[offset * 2]) << 8
                | (0xFF & dataTable[offset * 2 + 1]);
        offset = offset * 2 + len;
        short[] buffer = new short[((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF)];
        for (len = 0; len < buffer.length; len++) {
            buffer[len] = (short) (((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF));
        }
        return buffer;
    }

    // Read byte array
    final byte[] readByteArray(int offset) {

        int len = (0xFF & dataTable[offset * 2]) << 8
                | (0xFF & dataTable[offset * 2 + 1]);
        offset = offset * 2 + len;
        byte[] buffer = new byte[((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF)];
        for (len = 0; len < buffer.length; len++) {
            buffer[len] = (byte) ((int) dataTable[offset++] & 0xFF);
        }
        return buffer;
    }

    // Read short matrix
    private short[][] readShortMatrix(int offset) {

        int len = (0xFF & dataTable[offset * 2]) << 8
                | (0xFF & dataTable[offset * 2 + 1]);
        offset = offset * 2 + len;
        short[][] matrix = new short[((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF)][];
        for (len = 0; len < matrix.length; len++) {
            matrix[len] = new short[((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF)];
            for (int i = 0; i < matrix[len].length; i++) {
                matrix[len][i] = (short) (((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF));
            }
        }
        return matrix;
    }

    // Read byte matrix
    private byte[][] readByteMatrix(int offset) {

        int len = ((dataTable[offset * 2] & 0xFF) << 8)
                | (dataTable[offset * 2 + 1] & 0xFF);
        offset = offset * 2 + len;
        byte[][] matrix = new byte[((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF)][];
        for (len = 0; len < matrix.length; len++) {
            matrix[len] = new byte[((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF)];
            for (int i = 0; i < matrix[len].length; i++) {
                matrix[len][i] = (byte) (dataTable[offset++] & 0xFF);
            }
        }
        return matrix;
    }

    // Read resource
    final byte[] readResource(String filename) {

        byte[][] buffer = new byte[32][];
        buffer[0] = new byte[8192];

        openResource(filename, 0);

        int len = 0;
        int index = 0;
        int offset = 0;

        while ((len = readFully(buffer[offset], 0, 8192)) > 0) {

            if (len > 0) {
                index += len;
            }

            if (len == 8192) {
                offset++;
                buffer[offset] = new byte[8192];
            }
        }

        int i = index;
        closeResource();

        byte[] result = new byte[i];

        int pos = 0;
        offset = 0;

        do {
            len = i < 8192 ? i : 8192;
            System.arraycopy(buffer[offset], 0, result, pos, len);
            buffer[offset++] = null;
            pos += len;
            i -= len;
        } while (i > 0);

        return result;
    }

    // Load image
    private static Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Exception z) {
            return null;
        }
    }

    // Load record
    private static boolean loadRecord(String key, byte[] buffer) {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore(key, true))
                    .getNumRecords() == 0) {
                return false;
            } else {
                recordStore.getRecord(1, buffer, 0);
                recordStore.closeRecordStore();
                return true;
            }
        } catch (Exception z) {
            return false;
        }
    }

    // Save record
    private static void saveRecord(String key, byte[] buffer, int length) {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore(key, true))
                    .getNumRecords() == 0) {
                recordStore.addRecord(buffer, 0, length);
            } else {
                recordStore.setRecord(1, buffer, 0, length);
            }

            recordStore.closeRecordStore();
        } catch (Exception z) {
        }
    }

    private void resetBuffers() {
        groupFiles = new int[10];
        groupCount = 0;
        spriteCount = 0;
        frameSetFiles = new String[10];
        frameSetOffsets = new int[10];
        frameSlotCount = 0;
        frameSetCount = 0;
        spriteFormats = null;
        if (spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
            }
        }
        spriteImages = null;
        frames = (short[][]) null;
        spritePixels = (short[][]) null;
        spriteWidths = null;
        spriteHeights = null;
        spriteOffsetsX = null;
        spriteOffsetsY = null;
    }

    // Read the sprite count of each sprite file
    private void loadSpriteSizes() {

        for (int i = 0; i < spriteFiles.length; i++) {

            openResource(spriteFiles[i], 0);
            byte[] buffer;
            readFully(buffer = new byte[32], 0, buffer.length);
            closeResource();
            fileSpriteCounts[i] = (short) (((0xFF & buffer[6]) << 8) | (0xFF & buffer[7]));
        }
    }

    // Returns a handle packing the group index and its first sprite id
    private int registerGroup(String filename) {

        int handle = groupCount << 12 & 0xF000 | spriteCount << 16 & ~0xFFFF;

        int groupId;

        for (groupId = 0; groupId < spriteFiles.length
                && spriteFiles[groupId].compareTo(filename) != 0; groupId++) {
        }
        spriteCount += fileSpriteCounts[groupId];
        groupFiles[groupCount] = groupId;
        groupCount++;
        return handle;
    }

    // Load sprites
    private void loadSprites() {

        short spriteId = 0;
        spriteWidths = new short[spriteCount];
        spriteHeights = new short[spriteCount];
        spriteOffsetsX = new short[spriteCount];
        spriteOffsetsY = new short[spriteCount];
        spriteFormats = new byte[spriteCount];
        spritePixels = new short[spriteCount][];
        spriteImages = new Image[spriteCount];
        for (int i = 0; i < groupCount; i++) {

            byte[] buffer = readResource(spriteFiles[groupFiles[i]]);

            int format = ((buffer[4] & 0xFF) << 8) | (buffer[5] & 0xFF);
            int frameCount = ((buffer[6] & 0xFF) << 8) | (buffer[7] & 0xFF);
            // Frame records follow a 20-byte file header
            int pos = 20;
            short firstId = spriteId;

            for (int i1 = 0; i1 < frameCount; i1++) {

                int header = ((buffer[pos++] & 0xFF) << 8) | (buffer[pos++] & 0xFF);

                if ((header & 0x4000) == 16384) {
                    // Bit 14 marks a reference to an earlier sprite of the same file
                    short ref = (short) ((short) (header & ~0x4000) + firstId);
                    spriteWidths[spriteId] = spriteWidths[ref];
                    spriteHeights[spriteId] = spriteHeights[ref];
                    spriteOffsetsX[spriteId] = spriteOffsetsX[ref];
                    spriteOffsetsY[spriteId] = spriteOffsetsY[ref];
                    spritePixels[spriteId] = spritePixels[ref];
                } else {
                    int size = (buffer[pos++] & 0xFF) << 8 | (buffer[pos++] & 0xFF);
                    spriteWidths[spriteId] = (short) ((size & 0xFF00) >> 8);
                    spriteHeights[spriteId] = (short) (size & 0xFF);

                    spriteOffsetsX[spriteId] = (short) (((buffer[pos++] & 0xFF) << 8) | (buffer[pos++] & 0xFF));
                    spriteOffsetsY[spriteId] = (short) (((buffer[pos++] & 0xFF) << 8) | (buffer[pos++] & 0xFF));

                    spritePixels[spriteId] = new short[header];
                    for (int j = 0; j < header; j++) {
                        spritePixels[spriteId][j] = (short) (((buffer[pos++] & 0xFF) << 8) | (buffer[pos++] & 0xFF));
                    }
                }
                spriteFormats[spriteId] = (byte) (format & 0xFF);
                spriteId++;
            }
        }
    }

    private int registerEntry(String resourceKey, int offset) {
        int slot = frameSlotCount;
        frameSlotCount += 18;
        frameSetFiles[frameSetCount] = resourceKey;
        frameSetOffsets[frameSetCount] = offset;
        frameSetCount++;
        return slot;
    }

    private void loadFrames() {
        int count = 0;
        frames = new short[frameSlotCount][];
        for (int i = 0; i < frameSetCount; i++) {
            openResource(frameSetFiles[i], frameSetOffsets[i]);
            short frameLength = readShort();
            short frameTotal = readShort();
            for (int i1 = 0; i1 < frameTotal; i1++) {
                frames[i1 + count] = new short[frameLength];
                readShorts(frames[count + i1]);
            }

            count += 18;
            closeResource();
        }
    }

    final short[] getFrame(int frameSetId, int frameId) {
        return frames[frameSetId + frameId];
    }

    private void buildImages(int offset, int length, short[] palette) {
        int len = offset + length;
        while (length != 0) {
            length--;
            len--;
            if (spriteFormats[len] != 0 && spritePixels[len] != null) {
                spriteImages[len] = Image.createImage(spriteWidths[len], spriteHeights[len]);
                Graphics g = spriteImages[len].getGraphics();
                g.setClip(0, 0, spriteImages[len].getWidth(), spriteImages[len].getHeight());
                g.clipRect(0, 0, spriteImages[len].getWidth(), spriteImages[len].getHeight());
                drawSprite(g, 0, 0, len, 0, palette);
                spriteImages[len] = Image.createImage(spriteImages[len]);
                spritePixels[len] = null;
                spriteFormats[len] = 0;
            }
        }
    }

    final void drawSprite(Graphics g, int x, int y, int index, int mode,
            short[] palette) {
        int x1 = x + spriteOffsetsX[index];
        int y1 = y + spriteOffsetsY[index];
        if (x1 < 176 && y1 < 208 && x1 + spriteWidths[index] > 0
                && y1 + spriteHeights[index] > 0) {
            if (spriteFormats[index] == 0) {
                if (mode == 0) {
                    g.drawImage(spriteImages[index], x1, y1, 0);
                } else {
                    DirectUtils.getDirectGraphics(g).drawImage(spriteImages[index],
                            x1, y1, 0, mode);
                }
            } else {
                short[] pixels = new short[spriteWidths[index] * spriteHeights[index] + 32];
                DirectUtils
                        .getDirectGraphics(g).drawPixels(
                                decodePixels(index, palette, pixels), true, 0,
                                spriteWidths[index], x1, y1, spriteWidths[index],
                                spriteHeights[index], mode, 4444);
            }
        }
    }

    private short[] decodePixels(int i, short[] colorList, short[] pixels) {
        switch (spriteFormats[i]) {
            case 2:
                unpackCrumbs(pixels, spritePixels[i], colorList);
                return pixels;
            case 4:
                unpackNibbles(pixels, spritePixels[i], colorList);
                return pixels;
            default:
                return null;
        }
    }

    private static void unpackNibbles(short[] pixels, short[] data, short[] colorList) {
        int i = 0;
        int j = 0;
        int n;
        if ((n = data.length) != 0) {
            do {
                short s = data[i++];
                pixels[j++] = colorList[s & 15];
                pixels[j++] = colorList[s >> 4 & 15];
                pixels[j++] = colorList[s >> 8 & 15];
                pixels[j++] = colorList[s >> 12 & 15];
            } while (--n != 0);
        }
    }

    private static void unpackCrumbs(short[] pixels, short[] data, short[] colorList) {
        int i = 0;
        int j = 0;
        int n;
        if ((n = data.length) != 0) {
            do {
                short s = data[i++];
                pixels[j++] = colorList[s & 3];
                pixels[j++] = colorList[s >> 2 & 3];
                pixels[j++] = colorList[s >> 4 & 3];
                pixels[j++] = colorList[s >> 6 & 3];
                pixels[j++] = colorList[s >> 8 & 3];
                pixels[j++] = colorList[s >> 10 & 3];
                pixels[j++] = colorList[s >> 12 & 3];
                pixels[j++] = colorList[s >> 14 & 3];
            } while (--n != 0);
        }
    }

    // Initialize settings
    private void initSettings() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveData[0] = 1;
        saveData[1] = 1;

        // Write values
        writeInt(1172747858, saveData, 2);
        writeInt(-1, saveData, 6);
        writeInt(-1, saveData, 10);
        writeInt(0, saveData, 14);
        writeInt(0, saveData, 18);
        writeInt(0, saveData, 22);
        writeInt(0, saveData, 26);
        writeInt(0, saveData, 30);
        writeInt(1, saveData, 34);
        saveRecord("S", saveData, 38);
    }

    // Read int
    private static int readInt(byte[] buffer, int pos) {
        return ((buffer[pos++] & 255) << 24) | ((buffer[pos++] & 255) << 16)
                | ((buffer[pos++] & 255) << 8) | (buffer[pos] & 255);
    }

    // Write int
    private static void writeInt(int value, byte[] buffer, int pos) {
        buffer[pos++] = (byte) (value >> 24 & 255);
        buffer[pos++] = (byte) (value >> 16 & 255);
        buffer[pos++] = (byte) (value >> 8 & 255);
        buffer[pos] = (byte) (value & 255);
    }

    private void addToInt(int delta, byte[] buffer, int pos) {
        writeInt(readInt(buffer, pos) + delta, buffer, pos);
    }
}
