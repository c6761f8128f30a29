import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Font;

// Main game canvas: owns the game loop thread and draws the loading and game screens.
public final class GameCanvas extends FullCanvas implements Runnable {
    int musicCommand;
    /**
     * Sound player shared with the loop: run calls notifyWorker on it every frame, and the direct
     * calls in stopAudio and prefetchTrack first wait for its locked flag to drop.
     */
    SoundPlayer audio = new SoundPlayer();
    /**
     * The one resource open at a time: openResource replaces it, the read helpers read from it and
     * closeResource closes it, so reads of two files must not be interleaved.
     */
    DataInputStream resourceStream;
    /**
     * Sprite files in a fixed order; registerGroup stores a file's index here in groupFiles, and
     * fileSpriteCounts is parallel to this array.
     */
    String[] spriteFiles = {"/11", "/35", "/26", "/33", "/36", "/13", "/14", "/8"};
    /**
     * Packed table of small typed arrays loaded from resource /23; the readXxxArray and
     * readXxxMatrix helpers address it by item number, not by byte offset.
     */
    byte[] dataTable = new byte[1940];
    int groupCount;
    int[] groupFiles;
    int spriteCount;
    int[] paletteOffsets;
    String[] paletteFiles;
    int paletteSetCount;
    int paletteSlotCount;
    short[][] palettes;
    short[] spriteWidths;
    short[] spriteHeights;
    short[] spriteOffsetsX;
    short[] spriteOffsetsY;
    byte[] spriteFormats;
    short[][] spritePixels;
    Image[] spriteImages;
    /**
     * Frame count of each file in spriteFiles, read from the file headers by loadSpriteCounts
     * before any pixels are loaded.
     */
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
    boolean initPending;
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
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    int lastArrowGreen;
    Image mapBufferA;
    Image screenImage;
    Graphics mapGraphicsA;
    Graphics screenGraphics;
    Image layerImage;
    Image overlayImage;
    Graphics layerGraphics;
    Graphics overlayGraphics;
    Image titleImage;
    Image logoImage;
    Image hudCenter;
    /**
     * Ten-int road record walked by spawnItem and advanceSegment: [0] record index, [1] its
     * roadData offset, [2] link kind, [3] direction 0–3, [4] and [5] world position in 8.8 fixed
     * point, [6] signed distance from the player along [3], [7] and [8] block x and y.
     */
    int[] aheadRecord;
    int[] screenColors;
    /**
     * 0 means no change queued; any other value is applied by tick once wipeTimer is 0, with 127
     * standing for setScreen's successor rule.
     */
    byte pendingScreen;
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
    byte fadeStep;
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
    Car[] opponents;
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
    byte modalKind;
    byte modalTarget;
    short rpm;
    short boostTime;
    byte textSpeed;
    byte pauseOpen;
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
    int hudColors;
    byte trackIndex;
    byte cupIndex;
    short damageTime;
    byte raceIndex;
    short[] baseColors;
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
    byte hudRedraw;
    int fadeLevel;
    boolean placePending;
    boolean[] levelCompleted;
    boolean[] carUnlocked;
    boolean showMenuBar;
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
    int stateFrames;
    byte inputDelay;
    byte keyRepeat;
    byte helpPage;
    byte creditPage;
    int pauseTimer;
    private byte idleTimer;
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
    byte[] roadData;
    int fontHeight;
    /**
     * Set by the constructor; static code and the many instance.xxx accesses reach the single
     * canvas through it.
     */
    public static GameCanvas instance = null;
    CTmidlet midlet;
    Display display;
    volatile boolean exiting;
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
    int primaryValue;
    int secondaryValue;
    int cursorPos;
    int[] entryIndexes;
    Image[] sprites;
    byte[] continueFlag;
    byte[] arrowFrames;
    byte[] iconOffsets;
    byte[] carSizes;
    byte[] frameAnchors;
    byte[] pathMap;
    byte[] dialogBytes;
    byte[] enemyMap;
    byte[] itemStock;
    byte[] timeLimits;
    byte[] passengerCounts;
    byte[] goalDistances;
    byte[] posTableA;
    byte[] decorationPalettes;
    byte[] tilePalettes;
    /**
     * The 15×30 world grid of blocks, indexed row·15 + column; bits 0–6 are the block type and bit
     * 7 is set once that block's passenger has been picked up.
     */
    byte[] levelGrid;
    /**
     * 41 cell layouts of 8×8 tile words (2624 shorts): bits 0–4 tile type, bits 5–7 a transform
     * index into tileTransforms, bits 8–15 the tile frame.
     */
    short[] cellTiles;
    /**
     * Decoration bands from resource /4: a table of 16-bit offsets, then per band a point count
     * and 3 bytes per point (x, y, flags).
     */
    byte[] bandData;
    byte decorationCount;
    int easedCamX;
    int easedCamY;
    int mapCol;
    int mapRow;
    Image mapBufferB;
    Graphics mapGraphicsB;
    Image mapImage;
    Image prevMapImage;
    Graphics mapGraphics;
    Graphics prevMapGraphics;
    Image hudLeft;
    Image hudRight;
    /**
     * 25 item slots of 5 shorts each: x and y inside the block, block x, block y, and a word whose
     * bit 15 marks the slot active and bits 0–3 hold the item type (6 is a passenger).
     */
    short[] itemSlots;
    byte visibleItemCount;
    int homeBlockX;
    int homeBlockY;
    short goalOffsetX;
    short goalOffsetY;
    int goalBlockX;
    int goalBlockY;
    byte goalRecord;
    Graphics canvasGraphics;
    byte[] textGlyphMap;
    byte[] tickerGlyphMap;
    /**
     * Latest key as translated by keyPressed; screen updates act on it and reset it to 0 once
     * handled, except that held direction keys stay until keyReleased.
     */
    int pendingKey;
    byte level;
    boolean redrawMap;
    byte itemBlinks;
    byte powerUp;
    /**
     * Remaining time in 1/256 display units: the HUD shows timeLeft >> 8.
     */
    int timeLeft;
    int itemSpawnTimer;
    int powerUpTimer;
    short itemRampTime;
    byte lastTensDigit;
    byte lastUnitsDigit;
    short lastHealthBar;
    short passengersLeft;
    short countPopupTimer;
    short tickerFrame;
    int destPosX;
    int destPosY;
    byte arrowDir;
    byte lastArrowDir;
    /**
     * The player's last 8 road positions as (block x, block y, record) triples, newest first;
     * recordMove shifts it each time the player enters a new record and updateRivalRoute follows
     * it.
     */
    int[] taxiTrail;
    int playTime;
    Car player;
    byte wreckFrame;
    /**
     * Screen ids used by tick, setScreen and paintScene: 1 main menu, 2 loading, 3 level intro, 4
     * driving, 5 and 6 result pages, 7 help, 8 driver choice, 9 the promotional pages, 10 about.
     */
    byte currentScreen;
    /**
     * 0 driving, 1 waiting for the intro ticker, 2 out of time, 3 wrecked, 4 level won, 5
     * destination reached with passengers still left.
     */
    byte playState;
    byte loadSteps;
    int screenTicks;
    int deltaY;
    short wipeTimer;
    int flipFlag;
    int tileGroup;
    int textFont;
    int fontColors;
    int tickerFont;
    int tickerColors;
    int tipIndex;
    boolean tipShown;
    boolean[] tipsSeen;
    boolean[] tipEvents;
    boolean tipDrawn;
    boolean modalOpen;
    boolean needsRedraw;
    int musicRequest;
    int requestedTrack;
    short[] lookupShorts;
    byte[] mapData;
    byte[] portraitBytes;
    byte[] dirAngles;
    byte[] itemChance;
    short[] blockOffsets;
    byte[] cellTable;
    /**
     * Up to 127 visible decoration points of 3 shorts each: x and y relative to the view, then
     * flags with bits 0–5 frame, bit 6 layer and bit 7 the alternate marker.
     */
    short[] decorations;
    int columnsX;
    int rowsY;
    /**
     * Up to 10 visible items of 3 ints: world x, world y, and the index of the slot's active/type
     * word in itemSlots.
     */
    int[] visibleItems;
    short homeGateX;
    /**
     * Up to 10 traffic spawn points of 3 ints: world x, world y and the roadData offset that
     * trySpawnCars reads as the entry.
     */
    int[] spawnPoints;
    byte spawnPointCount;
    /**
     * Pairs of (screen y, code) where the code's low 3 bits give the kind (0 player, 1 traffic, 2
     * rival) and the rest the traffic slot; sorted by y before drawing.
     */
    short[] drawList;
    byte drawCount;
    Car rival;
    Car2[] actors;
    byte trafficCount;
    short messageDuration;
    String message;
    byte[] languageText;
    int deltaX;
    byte wipeKind;
    byte wipeSize;
   int width;
   byte[] frameBuffer = new byte[1940];
   int[] entryArgs;
   byte[] mirrorTypes;
   short[] dirVectors;
   byte[] fogBytes;
   byte[] itemOdds;
   byte[][] itemKinds;
   /**
    * 192 angle steps of 1.875 degrees, cos at [2i] and sin at [2i+1], scaled by 16384; filled
    * during the last loading step.
    */
   short[] trigTable;
   short homeGateY;
   int aheadDist;
   int absAheadDist;
   int lateralDist;
   int absLateralDist;
   int arrowFlip;
   int arrowRed;
   int arrowGreen;
   byte desiredLane;
   byte collisionMask;
   byte laneMode;
   int lastAction;
   byte rivalTrailPos;
   byte rivalMoved;
   short boostTimer;
   short slowTimer;
   byte cooldown;
   byte ramTimer;
   byte routeChoice;
   byte rivalRow;
   byte actionDelay;
    private static final int MENU_GAP = 22;
    byte[] menuSizes;
    byte[] helpPageLines;
    int[] frameTable;
    byte[] extraBytes;
    byte driverChoice;
    int decorationColors;
    byte currentLanguage;
    byte[] localeKeys;
    byte localeCount;
    byte[] languageOffered;
    int levelIndex;
    int scrollWorldY;
    int progressMax;
    int iconSprite;
    int carGroup;
    int hudGroup;
    int iconGroup;
    int tileColors;
    int iconColors;
    private byte menuEntry;
    private byte currentMenu;
    private byte pendingAction;
    private byte barMotion;
    private short barX;
    private short barTargetX;
    private short barY;
    byte menuStart;
    private String[] menuLabels;
    private byte showLeftIcon;
    private byte showRightIcon;
    short pageX;
    short pageTargetX;
    short slideY;
    String[] helpLines;
    byte firstPage;
    byte currentPage;
    byte pageStep;
    Image[] iconList;
    String[] gameNames;
    String[][] promoTexts;
    int spriteIndex;
    String[] aboutLines;
    Image splashImage;
    volatile boolean repaintAll;
	/**
	 * Map tiles are 12 pixels square; a 768×384 block holds 8×4 cells of 96×96, and each cell
	 * holds 8×8 tiles.
	 */
	private static final int TILE_SIZE = 12;
	/**
	 * The world wraps at 15 blocks × 768 horizontally and 30 blocks × 384 vertically, both 11520
	 * pixels.
	 */
	private static final int WORLD_W = 11520;
	private static final int WORLD_H = 11520;
	/**
	 * Size of the map view and of its two back buffers; the view is drawn at (4, 40) on the
	 * 176×208 screen.
	 */
	private static final int VISIBLE_W = 168;
	private static final int VISIBLE_H = 168;
	/**
	 * Size of one cell of the 5×5 wipe grid, slightly larger than a fifth of the screen so
	 * neighbouring cells overlap.
	 */
	private static final int WIPE_CELL_W = 37;
	private static final int WIPE_CELL_H = 43;
	private static final int VIEW_W = 176;
	private static final int VIEW_H = 208;
	private static final int GRID_DIM = 5;
    byte lastDriverChoice;
	int gap;
	byte[] wipeOrder;
	byte[] arrowPositions;
	byte[] gridCells;
	boolean sceneHidden;
	int lastArrowRed;
	byte bonusState;
	int scrollWorldX;
	byte tileOffsetX;
	byte tileOffsetY;
	/**
	 * Indexed by the 3-bit transform of a tile word; XOR with 1 swaps entries 0/1, 2/3, 4/5 and
	 * 6/7, which is how mirrored cells change a tile's transform.
	 */
	final short[] tileTransforms;
	int waitTicks;
	int holdTicks;
	int delayTicks;
	int pauseTicks;
	int idleTicks;
	int stateCode;
	int stateArg;
	int posX;
	int posY;
	int speedX;
	int speedY;
	short[] frameData;
	byte[] levelData;
	Image[] images;
	byte[] tileData;
	byte[] objectData;
	byte[] pathData;
	byte[][] resourceGroups;
	byte[] textData;
	int[] decorationSprites;
	short[] decorationSizes;
	String[] loadingLabels;
	int loadingLabelWidth;
	byte[] localeData;
	Graphics bufferGraphics;
	byte fadePos;
	byte bandsDrawn;
	int decorationGroup;
	int introTimer;
	byte keyLeft;
	byte keyRight;
	byte inputMode;
	byte keyDown;
	int cursorX;
	int cursorY;
	boolean loadingFlag;
	String[] imagePaths;
	boolean bootEnding;
	int bootPhase;
	Image[] logoTiles;
	int[] logoRotations;
	int loadingColors;
	/**
	 * Handshake with paint: the game thread sets it, requests a repaint and spins until paint
	 * clears it at the end of its callback.
	 */
	volatile boolean awaitingPaint;
	volatile boolean justShown;
	volatile boolean canvasHidden;
	/**
	 * 3 while the boot logo and title run (updateBoot and paintBoot), 2 once the screen state
	 * machine takes over (tick and paintScene).
	 */
	int appMode;
	boolean musicPaused;
	long deadline;
	boolean delayOver;
	int loopTicks;
	/**
	 * Earliest time the next loop iteration may start; showNotify resets it to now so a resumed
	 * game does not wait.
	 */
	long nextFrameTime;
    short[][] kind1Frames;
    short[][] kind2Frames;
    short[][] kind4Frames;
    byte[] frameSizes;
    int carSpriteIndex;
    int carSpriteColors;

    private void stopAudio() {
        // Polls every millisecond until the audio object releases its lock, so the stop call does
        // not run while the player is busy.
        while (audio.locked) {
            try {
                Thread.sleep(1L);
            } catch (Exception z) {
            }
        }
        audio.stopTrack(-1);
        // Clears any pending music request together with the stop, so a request made before the
        // stop is not left behind.
        musicRequest = -1;
    }

    private void requestMusic(int track) {
        // Only stores the wish in musicRequest and requestedTrack; no audio call is made here.
        // Nothing is recorded while music is paused, for track -1, with sound switched off in
        // saveData[0], or while the canvas is hidden.
        if (musicPaused) {
            return;
        }
        if (track == -1 || instance.saveData[0] == 0 || canvasHidden) {
            return;
        }
        musicRequest = 1;
        requestedTrack = track;
    }

    private void prefetchTrack(int track) {
        // Unlike requestMusic this ignores the paused and hidden flags and calls the player
        // directly with mode 2, after the same lock wait as stopAudio; -1 and sound off return at
        // once.
        if (track == -1 || instance.saveData[0] == 0) {
            return;
        }
        while (audio.locked) {
            try {
                Thread.sleep(1L);
            } catch (Exception z) {
            }
        }
        audio.playTrack(track, 2);
    }
    // Open resource file
    private void openResource(String filename, int offset) {
        try {
            // Errors are swallowed; the read helpers then fall back to their error results (-1
            // from readShort and readByte, -1 or a short count from readFully).
            resourceStream = new DataInputStream(getClass().getResourceAsStream(filename));
            skipBytes(offset);
        } catch (Exception z) {
        }
    }
    // Skip bytes
    private void skipBytes(int n) {
        // Zero or negative counts are ignored; the stream may skip fewer bytes than asked when it
        // ends first.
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
            // Closing errors, including a missing stream, are ignored.
            resourceStream.close();
        } catch (Exception z) {
        }
    }

    // Read short
    private short readShort() {
        short value = -1;
        try {
            // Big-endian as DataInputStream reads; returns -1 at end of stream or on error.
            value = resourceStream.readShort();
        } catch (Exception z) {
        }
        return value;
    }

    // Read byte
    private byte readByte() {
        byte value = -1;
        try {
            // Signed byte; -1 at end of stream or on error.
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

            // Loops because one read may deliver fewer bytes than asked; stops when len bytes are
            // in or the stream reports end (-1). Returns the count that arrived, which is below
            // len at end of file, or -1 if an exception was thrown, with bytes already copied left
            // in buf. Example: reading 8192 at a time from a 10000-byte file gives 8192, then
            // 1808, then 0.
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
        // Reads 2·n bytes in one go and joins big-endian pairs: 0x12, 0x34 becomes 0x1234. Masking
        // with 0xFF stops the sign of the low byte from spreading into the high byte.
        byte[] bytes = new byte[buffer.length * 2];
        readFully(bytes, 0, bytes.length);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (short) ((0xFF & bytes[i * 2]) << 8 | (0xFF & bytes[i * 2 + 1]));
        }
    }

    // Load the data table
    private void loadDataTable() {
        // The first 16 bytes of /23 are skipped; every readXxxArray or readXxxMatrix call indexes
        // into this table, so this must run before them (initialize calls it before loadResources
        // and loadStep).
        openResource("/23", 16);
        readFully(dataTable, 0, dataTable.length);
        closeResource();
    }

    // Read int array
    private int[] readIntArray(int offset) {
        // Item offset names an entry in a table of 16-bit values at the start of dataTable: entry
        // k sits at bytes 2k and 2k+1 and holds the distance from itself to item k, where a 16-bit
        // count is followed by that many big-endian 32-bit values. Example: entry 18 at bytes
        // 36–37 holding 256 puts the count at byte 292 and the values from byte 294.
        int len = ((dataTable[offset * 2] & 0xFF) << 8)
                | (dataTable[offset * 2 + 1] & 0xFF);
        // len is reused: first as the entry's relative distance, then as the loop counter.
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

        // Same index lookup as readIntArray; the elements are 16-bit big-endian values.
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

        // Same index lookup; one signed byte per element, copied as stored.
        int len = (0xFF & dataTable[offset * 2]) << 8
                | (0xFF & dataTable[offset * 2 + 1]);
        offset = offset * 2 + len;
        byte[] buffer = new byte[((dataTable[offset++] & 0xFF) << 8) | (dataTable[offset++] & 0xFF)];
        for (len = 0; len < buffer.length; len++) {
            buffer[len] = dataTable[offset++];
        }
        return buffer;
    }

    // Read short matrix
    private short[][] readShortMatrix(int offset) {

        // After the index lookup a 16-bit row count follows, then each row as its own 16-bit
        // length and that many 16-bit values, so rows may differ in length.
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

        // Same layout as readShortMatrix with one byte per value.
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

        // Reads a whole resource into one exactly sized array without knowing its length first:
        // data goes into 8 KB chunks, a new chunk starts each time one fills completely, and
        // reading stops at the first call that returns 0 or less. At most 32 chunks (256 KB) are
        // available.
        byte[][] chunks = new byte[32][];
        chunks[0] = new byte[8192];

        openResource(filename, 0);

        int len = 0;
        int total = 0;
        int chunk = 0;

        // Example: a 20000-byte file fills chunks 0 and 1 and leaves 3616 bytes in chunk 2, so
        // total ends at 20000.
        while ((len = readFully(chunks[chunk], 0, 8192)) > 0) {

            if (len > 0) {
                total += len;
            }

            // A short read means end of file, so a new chunk is only needed after a full one; when
            // the size is an exact multiple of 8192 the last chunk just receives 0 bytes and ends
            // the loop.
            if (len == 8192) {
                chunk++;
                chunks[chunk] = new byte[8192];
            }
        }

        int remaining = total;
        closeResource();

        byte[] result = new byte[remaining];

        int pos = 0;
        chunk = 0;

        // Copies chunk by chunk into the result and drops each chunk reference once copied; the
        // do-while makes an empty resource return a zero-length array after a single zero-length
        // copy.
        do {
            len = remaining < 8192 ? remaining : 8192;
            System.arraycopy(chunks[chunk], 0, result, pos, len);
            chunks[chunk++] = null;
            pos += len;
            remaining -= len;
        } while (remaining > 0);

        return result;
    }

    // Load image
    private static Image loadImage(String filename) {
        // Returns null rather than throwing when the image cannot be created.
        try {
            return Image.createImage(filename);
        } catch (Exception z) {
            return null;
        }
    }

    // Load record
    private static boolean loadRecord(String key, byte[] buffer) {
        RecordStore recordStore = null;
        // Opens the store named by key, creating it if absent, and copies record 1 into buffer.
        // Returns false for a new empty store or on any error; buffer must be big enough for the
        // stored record.
        try {
            if ((recordStore = RecordStore.openRecordStore(key, true))
                    .getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return false;
            } else {
                recordStore.getRecord(1, buffer, 0);
                recordStore.closeRecordStore();
                return true;
            }
        } catch (Exception z) {
            closeRecord(recordStore);
            return false;
        }
    }

    // Save record
    private static void saveRecord(String key, byte[] buffer, int length) {
        RecordStore recordStore = null;
        // Keeps exactly one record: the first save adds record 1, later saves overwrite it with
        // the first length bytes of buffer. Failures are swallowed after an attempt to close the
        // store.
        try {
            if ((recordStore = RecordStore.openRecordStore(key, true))
                    .getNumRecords() == 0) {
                recordStore.addRecord(buffer, 0, length);
            } else {
                recordStore.setRecord(1, buffer, 0, length);
            }

            recordStore.closeRecordStore();
        } catch (Exception z) {
            closeRecord(recordStore);
        }
    }

    // Close a record store left open by a failed read or write
    private static void closeRecord(RecordStore recordStore) {
        // Also called when opening failed and the store is null; the resulting exception is caught
        // here.
        try {
            recordStore.closeRecordStore();
        } catch (Exception z) {
        }
    }

    private void resetSprites() {
        // Empties the sprite and palette registries so a new set of groups can be registered: ten
        // group and ten palette-set slots, zero counts, and all cached images and pixel arrays
        // released. Runs before the boot art is registered and again when the boot ends, before
        // loadStep registers the game's groups.
        groupFiles = new int[10];
        groupCount = 0;
        spriteCount = 0;
        paletteFiles = new String[10];
        paletteOffsets = new int[10];
        paletteSlotCount = 0;
        paletteSetCount = 0;
        spriteFormats = null;
        if (spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
            }
        }
        spriteImages = null;
        palettes = null;
        spritePixels = null;
        spriteWidths = null;
        spriteHeights = null;
        spriteOffsetsX = null;
        spriteOffsetsY = null;
    }

    // Read the sprite count of each sprite file
    private void loadSpriteCounts() {

        // Reads only the first 32 bytes of each sprite file; the frame count at bytes 6–7 is what
        // registerGroup adds to spriteCount, so sprite id ranges are fixed before any pixel data
        // is read.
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

        // Bits 16–31 of the handle hold spriteCount before this group (its first sprite id) and
        // bits 12–15 the group number; callers recover the first id with (handle & 0xFFFF0000) >>
        // 16. Example: after groups of 3 and 40 frames a third registration returns 43 << 16 | 2
        // << 12. The file name must be one of spriteFiles, and the same registration order must
        // hold when loadSprites runs.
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

        // Fills the per-sprite arrays for every registered group in registration order, so a
        // sprite's id is its group's first id plus its frame index. Each file has a 20-byte header
        // with the pixel format at bytes 4–5 and the frame count at bytes 6–7; each frame record
        // starts with a 16-bit header giving the number of packed pixel shorts, unless bit 14
        // marks a reuse.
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

            for (int frame = 0; frame < frameCount; frame++) {

                int header = ((buffer[pos++] & 0xFF) << 8) | (buffer[pos++] & 0xFF);

                if ((header & 0x4000) != 0) {
                    // Bit 14 marks a reference to an earlier sprite of the same file
                    short ref = (short) ((header & ~0x4000) + firstId);
                    spriteWidths[spriteId] = spriteWidths[ref];
                    spriteHeights[spriteId] = spriteHeights[ref];
                    spriteOffsetsX[spriteId] = spriteOffsetsX[ref];
                    spriteOffsetsY[spriteId] = spriteOffsetsY[ref];
                    spritePixels[spriteId] = spritePixels[ref];
                } else {
                    // Width is the high byte and height the low byte: 0x1008 gives a 16×8 sprite.
                    // The two signed offsets that follow are added to the draw position by
                    // drawSprite.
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
                // Only the low byte of the file's format is kept; 2 and 4 select the packed
                // decoders in decodePixels, and buildImages later sets 0 to mean that an Image
                // exists.
                spriteFormats[spriteId] = (byte) (format & 0xFF);
                spriteId++;
            }
        }
    }

    private int registerPalettes(String file, int offset) {
        // Reserves 18 consecutive palette slots for the palette set at offset in file and returns
        // the first slot; nothing is read until loadPalettes. Registering the same file and offset
        // twice reserves two separate ranges.
        int slot = paletteSlotCount;
        paletteSlotCount += 18;
        paletteFiles[paletteSetCount] = file;
        paletteOffsets[paletteSetCount] = offset;
        paletteSetCount++;
        return slot;
    }

    private void loadPalettes() {
        // For each registered set: open the file at its offset, read the palette length and
        // palette count, then that many palettes of 16-bit colours into the set's slots. A set
        // must hold at most 18 palettes, the size of its reserved range.
        int firstSlot = 0;
        palettes = new short[paletteSlotCount][];
        for (int i = 0; i < paletteSetCount; i++) {
            openResource(paletteFiles[i], paletteOffsets[i]);
            short paletteSize = readShort();
            short paletteCount = readShort();
            for (int j = 0; j < paletteCount; j++) {
                palettes[j + firstSlot] = new short[paletteSize];
                readShorts(palettes[firstSlot + j]);
            }

            firstSlot += 18;
            closeResource();
        }
    }

    final short[] getPalette(int paletteSet, int index) {
        // paletteSet is the first-slot value from registerPalettes and index selects a palette
        // within that set.
        return palettes[paletteSet + index];
    }

    private void buildImages(int offset, int length, short[] palette) {
        // Converts sprites offset to offset+length-1 from packed pixels into Images, walking
        // backwards. Each is drawn once with drawSprite and the given palette into a fresh mutable
        // image, then replaced by an immutable copy; its pixels are freed and its format set to 0,
        // so later drawSprite calls blit the Image and ignore their palette argument. Sprites
        // already at format 0 or without pixels are skipped, so a sprite is converted at most
        // once.
        int sprite = offset + length;
        while (length != 0) {
            length--;
            sprite--;
            if (spriteFormats[sprite] != 0 && spritePixels[sprite] != null) {
                spriteImages[sprite] = Image.createImage(spriteWidths[sprite], spriteHeights[sprite]);
                Graphics g = spriteImages[sprite].getGraphics();
                g.setClip(0, 0, spriteImages[sprite].getWidth(), spriteImages[sprite].getHeight());
                g.clipRect(0, 0, spriteImages[sprite].getWidth(), spriteImages[sprite].getHeight());
                drawSprite(g, 0, 0, sprite, 0, palette);
                spriteImages[sprite] = Image.createImage(spriteImages[sprite]);
                spritePixels[sprite] = null;
                spriteFormats[sprite] = 0;
            }
        }
    }

    final void drawSprite(Graphics g, int x, int y, int index, int mode,
            short[] palette) {
        // The stored offsets shift the sprite from (x, y); it is skipped when its rectangle lies
        // entirely outside the 176×208 screen.
        int x1 = x + spriteOffsetsX[index];
        int y1 = y + spriteOffsetsY[index];
        if (x1 < 176 && y1 < 208 && x1 + spriteWidths[index] > 0
                && y1 + spriteHeights[index] > 0) {
            // Built sprites are blitted as Images, through DirectGraphics only when a flip or
            // rotation mode is asked for; packed sprites are decoded on every call with the
            // supplied palette into a new 4444 ARGB buffer, so palette swaps are free but decoding
            // is paid per draw.
            if (spriteFormats[index] == 0) {
                if (mode == 0) {
                    g.drawImage(spriteImages[index], x1, y1, 0);
                } else {
                    DirectUtils.getDirectGraphics(g).drawImage(spriteImages[index],
                            x1, y1, 0, mode);
                }
            } else {
                // The unpack routines write 4 or 8 entries per packed short, so the extra 32 slots
                // leave room when that total runs past width × height.
                short[] pixels = new short[spriteWidths[index] * spriteHeights[index] + 32];
                DirectUtils
                        .getDirectGraphics(g).drawPixels(
                                decodePixels(index, palette, pixels), true, 0,
                                spriteWidths[index], x1, y1, spriteWidths[index],
                                spriteHeights[index], mode, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
    }

    private short[] decodePixels(int sprite, short[] palette, short[] pixels) {
        // Format 2 holds eight 2-bit palette indexes per short, format 4 four 4-bit indexes; any
        // other format returns null.
        switch (spriteFormats[sprite]) {
            case 2:
                unpackCrumbs(pixels, spritePixels[sprite], palette);
                return pixels;
            case 4:
                unpackNibbles(pixels, spritePixels[sprite], palette);
                return pixels;
            default:
                return null;
        }
    }

    private static void unpackNibbles(short[] pixels, short[] data, short[] palette) {
        // Lowest nibble first: the short 0x4321 yields palette[1], palette[2], palette[3],
        // palette[4]. The & 15 after each shift drops the sign bits that the arithmetic shift
        // brings in for negative shorts.
        int i = 0;
        int j = 0;
        int n;
        if ((n = data.length) != 0) {
            do {
                short s = data[i++];
                pixels[j++] = palette[s & 15];
                pixels[j++] = palette[s >> 4 & 15];
                pixels[j++] = palette[s >> 8 & 15];
                pixels[j++] = palette[s >> 12 & 15];
            } while (--n != 0);
        }
    }

    private static void unpackCrumbs(short[] pixels, short[] data, short[] palette) {
        // Two bits per pixel, lowest pair first: 0x001B (binary 00 01 10 11) yields palette[3],
        // palette[2], palette[1], palette[0] followed by four palette[0].
        int i = 0;
        int j = 0;
        int n;
        if ((n = data.length) != 0) {
            do {
                short s = data[i++];
                pixels[j++] = palette[s & 3];
                pixels[j++] = palette[s >> 2 & 3];
                pixels[j++] = palette[s >> 4 & 3];
                pixels[j++] = palette[s >> 6 & 3];
                pixels[j++] = palette[s >> 8 & 3];
                pixels[j++] = palette[s >> 10 & 3];
                pixels[j++] = palette[s >> 12 & 3];
                pixels[j++] = palette[s >> 14 & 3];
            } while (--n != 0);
        }
    }

    // Initialize settings
    private void initSettings() {
        // Rebuilds the save block with defaults and writes it as record S. Layout of the 38 saved
        // bytes: [0] sound on or off, [1] set to 1, [2–5] the header marker that checkHeader
        // compares, [6–9] language (-1 means pick from the device locale), [10–13] level to
        // continue (-1 none), [14–17] driver, [18–21] and [22–25] the player's block position at
        // level end, [26–29] the goal side flag, [30–33] levels completed, [34–37] bit 0 tips on
        // and bits 1–10 tips seen.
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
        // Big-endian: bytes 0x00, 0x00, 0x01, 0x2C at pos give 300.
        return ((buffer[pos++] & 255) << 24) | ((buffer[pos++] & 255) << 16)
                | ((buffer[pos++] & 255) << 8) | (buffer[pos] & 255);
    }

    // Write int
    private static void writeInt(int value, byte[] buffer, int pos) {
        // Inverse of readInt: 300 is written as 0x00, 0x00, 0x01, 0x2C.
        buffer[pos++] = (byte) (value >> 24 & 255);
        buffer[pos++] = (byte) (value >> 16 & 255);
        buffer[pos++] = (byte) (value >> 8 & 255);
        buffer[pos] = (byte) (value & 255);
    }

    private void addToInt(int delta, byte[] buffer, int pos) {
        // Read-modify-write of a stored big-endian int; updateOverlays uses it to count completed
        // levels at saveData[30].
        writeInt(readInt(buffer, pos) + delta, buffer, pos);
    }

    private int textWidth(String text, int style) {
        // Sums the glyph widths of text as drawGlyphs would place them. Style 200 measures with
        // the ticker font and +1 spacing; any other style uses the text font with -1 spacing, the
        // style value acting as an offset into the font's glyphs (0 and 160 are used). Example:
        // "AB" in style 0 measures width(base + 33) - 1 + width(base + 34) - 1.
        int font;
        int spacing;
        int glyphBase;
        if (style == 200) {
            font = this.tickerFont;
            spacing = 1;
            glyphBase = style - 200;
        } else {
            font = textFont;
            spacing = -1;
            glyphBase = style;
        }
        char[] cs = text.toCharArray();
        int length = text.length();
        int total = 0;
        for (int i = 0; i < length; i++) {
            short code;
            short glyph;
            // characters above 0x7f are mapped to glyph indexes through a per-font table
            if ((code = (short) (byte) cs[i]) < 0) {
                // Example: character 0xE9 casts to byte -23, giving index -23 + 256 - 192 = 41 in
                // tickerGlyphMap or 72 in textGlyphMap; the + 256 % 256 turns the signed table
                // byte back into 0–255.
                if (style == 200) {
                    glyph = (short) ((tickerGlyphMap[code + 256 - 192] + 256) % 256);
                } else {
                    glyph = (short) ((textGlyphMap[code + 256 - 161] + 256) % 256);
                }
            } else {
                // Printable ASCII maps to code - 32, so a space is glyph 0 and 'A' (65) is glyph
                // 33.
                glyph = (short) (code - 32);
            }
            // A space is measured with glyph 1's width and no spacing.
            if (glyph != 0) {
                total += instance.spriteWidths[((font & ~0xffff) >> 16) + (glyphBase + glyph)] + spacing;
            } else {
                total += instance.spriteWidths[((font & ~0xffff) >> 16) + (glyphBase + 1)];
            }
            // Outside the ticker, glyphs 0, 26 and 28 (character codes 32, 58 and 60) get 3 extra
            // pixels; drawGlyphs advances by the same 3 pixels.
            if (style != 200 && (glyph == 0 || glyph == 28 || glyph == 26)) {
                total += 3;
            }
        }
        return total;
    }

    private void drawAligned(String text, int x, int y, int anchor, int style) {
        // Anchor 8 makes x the right edge, 1 the centre and any other value (4 is used) the left
        // edge. Example: a 60-pixel string centred at x 88 starts at 58.
        int width = textWidth(text, style);
        if (anchor == 8) {
            x -= width;
        } else if (anchor == 1) {
            x -= width / 2;
        }
        // Ticker text uses the ticker font, +1 spacing and the ticker palette; all other styles
        // use the text font with -1 spacing, styleBase 0 and the font palette.
        if (style == 200) {
            drawGlyphs(text, x, y, style, 1, tickerFont, 200, tickerColors);
            return;
        }
        drawGlyphs(text, x, y, style, -1, textFont, 0, fontColors);
    }

    private void drawGlyphs(String text, int x, int y, int style, int spacing, int font, int styleBase, int palette) {
        // Walks the string's bytes, maps each to a glyph as textWidth does, draws sprite (font's
        // first id + style - styleBase + glyph) and advances x by that glyph's width plus spacing.
        // Style 0 takes palette 1 of the colour set and every other style palette 0. Draws on
        // canvasGraphics, so it is only usable during paint.
        byte[] bytes = text.getBytes();
        for (int i = 0; i < text.length(); i++) {
            short glyph = (short) bytes[i];
            if (x > -10 || x < 176) {
                if (glyph < 0) {
                    if (style == 200) {
                        glyph = (short) ((tickerGlyphMap[glyph + 256 - 192] + 256) % 256);
                    } else {
                        glyph = (short) ((textGlyphMap[glyph + 256 - 161] + 256) % 256);
                    }
                } else {
                    glyph -= 32;
                }
                int shade = 0;
                if (style == 0) {
                    shade = 1;
                }
                drawSprite(canvasGraphics, x, y, ((font & ~0xffff) >> 16) + (style - styleBase + glyph), 0, instance.getPalette(palette, shade));
            }
            x += instance.spriteWidths[((font & ~0xffff) >> 16) + (style - styleBase + glyph)] + spacing;
            if (style != 200 && (glyph == 0 || glyph == 28 || glyph == 26)) {
                x += 3;
            }
        }
    }

    public final int randomUpTo(int max) {
        int percent;
        int result;
        // Maps a 0–99 roll onto 0..max by dividing by 101 / (max + 1) and clamping. Example: max 1
        // divides by 50, giving 0 or 1 evenly; max 10 divides by 9, so 0–8 give 0 and the values
        // above 10 are clamped. max must stay below 101, or the divisor becomes 0.
        if ((result = (percent = Math.abs(random.nextInt()) % 100) / (101 / (max + 1))) > max) {
            result = max;
        }
        return result;
    }

    public static int angleDiff(int a, int b) {
        // Angles run 0–191 around the circle (0xC0 = 192 steps) and the result is the shorter way
        // round. Example: a 10 and b 180 give 10 - 180 + 192 = 22 one way and 170 the other, so
        // 22; equal angles give 0.
        int wrap = 0;
        if (b > a)
            wrap = 0xc0;
        int diff = a - b + wrap;
        int reverseWrap = 0;
        if (b <= a)
            reverseWrap = 0xc0;
        int reverseDiff;
        if ((reverseDiff = b - a + reverseWrap) < diff) {
            diff = reverseDiff;
        }
        return diff;
    }

    private void resetTips() {
        // Ten tips: tipsSeen records which were shown and tipEvents which triggering events
        // happened in this session (0 the level start, 1 a time bonus, 2–5 power-ups 1, 2, 3 and
        // 5, 6 a repair, 7 a passenger with more left, 8 the last passenger, 9 set once tip 9 is
        // queued).
        tipsSeen = new boolean[10];
        tipEvents = new boolean[10];
        tipShown = false;
        tipIndex = 0;
        tipDrawn = false;
    }

    private void saveTips() {
        // Stores tip progress in saveData[34]: bit 0 keeps its value (tips on or off) and bit i+1
        // is set for each seen tip i. Example: tips on with only tips 0 and 3 seen gives 1 | 2 |
        // 16 = 19. The whole block is then written to the record store.
        int bits = readInt(saveData, 34) & 1 | 0x7fe;
        for (int i = 0; i < 10; i++) {
            if (!tipsSeen[i]) {
                bits &= ~(2 << i);
            }
        }
        writeInt(bits, saveData, 34);
        saveRecord("S", saveData, 38);
    }

    private void loadTips() {
        int stored = readInt(saveData, 34);
        for (int i = 0; i < 10; i++) {
            // The shift count is 1 + i, since + binds tighter than >>; tip i reads bit i+1.
            tipsSeen[i] = (stored >> 1 + i & 1) != 0;
        }
    }

    private void startGame() {
        // The map buffers are released first so their memory can be reclaimed before the grid and
        // the new buffers are allocated.
        mapImage = null;
        prevMapImage = null;
        mapGraphics = null;
        prevMapGraphics = null;
        mapBufferA = null;
        mapBufferB = null;
        mapGraphicsA = null;
        mapGraphicsB = null;
        // A saved level other than -1 marks a game that can be continued.
        if (readInt(saveData, 10) != -1) {
            continueFlag[0] = 1;
        }
        // Reloads the 450-byte block grid, replacing any pickup marks that updateDriving set in
        // bit 7 during an earlier run.
        openResource("/3", 0);
        readFully(levelGrid);
        closeResource();
        passengersLeft = (short) passengerCounts[level];
        // (limit + 1) << 8, as + binds before the shift: a limit of 59 gives 60 << 8 = 15360.
        timeLeft = timeLimits[level] + 1 << 8;
        playTime = 0;
        itemRampTime = 0x600;
        itemSpawnTimer = 0;
        powerUpTimer = 0;
        redrawMap = true;
        // The player starts on the block saved at the end of the previous level (0, 0 after a new
        // game).
        player.load(readInt(saveData, 18), readInt(saveData, 22));
        // Fills all eight trail entries with the start position so updateRivalRoute compares
        // against it rather than a previous level's path.
        for (int i = 0; i < 8; i++) {
            taxiTrail[i * 3] = player.roadPos[7];
            taxiTrail[i * 3 + 1] = player.roadPos[8];
            taxiTrail[i * 3 + 2] = player.roadPos[0];
        }
        player.update();
        aimCamera((short) player.heading);
        wreckFrame = -1;
        // The goal lies goalDistances[level] blocks up and to the right, or to the left when saved
        // flag [26] is 1; that flag flips after each won level. Example: home block (5, 20) and
        // distance 3 give (8, 17) or (2, 17).
        goalBlockX = homeBlockX + goalDistances[level];
        if (readInt(saveData, 26) == 1) {
            goalBlockX = homeBlockX - goalDistances[level];
        }
        goalBlockY = homeBlockY - goalDistances[level];
        goalRecord = 0;
        // The destination is road record 0 of the goal block: its first two words are the offset
        // inside the block, and destPos is (block · size + offset) << 8, the 8.8 fixed point used
        // by all positions.
        int record = findRecord(levelGrid[goalBlockY % 30 * 15 + goalBlockX % 15] & 0x7f, goalRecord);
        goalOffsetX = (short) (roadData[record] << 8 | roadData[record + 1] & 0xff);
        goalOffsetY = (short) (roadData[record + 2] << 8 | roadData[record + 3] & 0xff);
        destPosX = goalBlockX * 768 + goalOffsetX << 8;
        destPosY = goalBlockY * 384 + goalOffsetY << 8;
        arrowDir = -1;
        lastArrowDir = -1;
        easedCamX = cameraX;
        easedCamY = cameraY;
        mapCol = cameraX / 12;
        mapRow = cameraY / 12;
        // Frees all 25 item slots by clearing their active/type word.
        for (int i = 0; i < 25; i++) {
            itemSlots[i * 5 + 4] = 0;
        }
        placePending = false;
        visibleItemCount = 0;
        itemStock = readByteArray(31);
        itemBlinks = 0;
        powerUp = -1;
        hudRedraw = 1;
        lastTensDigit = -1;
        lastUnitsDigit = -1;
        lastHealthBar = -1;
        countPopupTimer = 0;
        tickerFrame = -1;
        // One updateDriving pass with playState 0 fills items, spawn points, decorations and the
        // draw list, so the first frame has content; playState 1 then holds the level until the
        // intro ticker has run.
        playState = 0;
        updateDriving();
        playState = 1;
        showMessage((byte) (randomUpTo(1) + 8), false);
        stateFrames = -1;
        // The HUD frame images are loaded once and kept across levels.
        if (hudLeft == null) {
            hudLeft = loadImage("/0");
            hudCenter = loadImage("/1");
            hudRight = loadImage("/2");
        }
        mapBufferA = Image.createImage(168, 168);
        mapBufferB = Image.createImage(168, 168);
        mapGraphicsA = mapBufferA.getGraphics();
        mapGraphicsB = mapBufferB.getGraphics();
        // With tips switched off (bit 0 clear) every tip counts as seen, so none is shown.
        if ((readInt(saveData, 34) & 1) == 0) {
            for (int i = 0; i < 10; i++) {
                tipsSeen[i] = true;
            }
        }
    }

    private void loadCellTiles() {
        // 2624 shorts are 41 cell layouts of 8×8 tile words, read big-endian in one pass.
        openResource("/5", 0);
        for (int i = 0; i < 2624; i++) {
            cellTiles[i] = readShort();
        }
        closeResource();
    }

    private void loadBands() {
        // Resource /4 starts with a band count n and n 16-bit offsets, then for each band a point
        // count followed by 3 bytes per point. The bytes are copied into bandData in file order,
        // so the stored offsets stay valid within the array.
        openResource("/4", 0);
        byte bandCount;
        int pos = (bandCount = readByte()) * 2;
        readFully(bandData, 0, pos);
        for (int band = 0; band < bandCount; band++) {
            byte pointCount = readByte();
            bandData[pos] = pointCount;
            readFully(bandData, pos + 1, pointCount * 3);
            pos += pointCount * 3 + 1;
        }
        closeResource();
        // scale the x and y of every point by 12/8
        for (int band = 0; band < bandCount; band++) {
            int offset = bandData[band * 2] << 8 | bandData[band * 2 + 1] & 0xff;
            byte points = bandData[offset++];
            for (int point = 0; point < points; point++) {
                // Scales x and y by 3/2 with integer division: a point at (40, 21) becomes (60,
                // 31). The flags byte is left unchanged.
                bandData[offset + point * 3] = (byte) (bandData[offset + point * 3] * 12 / 8);
                bandData[offset + point * 3 + 1] = (byte) (bandData[offset + point * 3 + 1] * 12 / 8);
            }
        }
    }

    private int tick() {
        // One update of the screen state machine, run on the game thread while appMode is 2. A
        // queued screen change is applied only once the current wipe has finished, and that tick
        // does nothing else; while the yes/no box is open only the box is updated. Returns 0 in
        // every path.
        if (pendingScreen != 0 && wipeTimer == 0) {
            setScreen(pendingScreen);
            pendingScreen = 0;
            return 0;
        }
        if (pauseOpen == 0) {
            // screenTicks stops while the pause menu is open; keyPressed, drawMenuBar and
            // paintScene test small values of it to recognise a screen's first frames.
            screenTicks++;
        }
        if (modalOpen) {
            updateModal();
            return 0;
        }
        if (currentScreen == 9) {
            tickGames();
        } else if (currentScreen == 10) {
            tickAbout();
        } else if (currentScreen == 2) {
            // One loadStep per tick lets the loading screen repaint between steps; when the
            // counter reaches 0 the successor of screen 2, the main menu, is queued.
            if (loadSteps != 0) {
                loadStep();
            } else {
                pendingScreen = 127;
            }
        } else if (currentScreen == 1) {
            tickMenu();
        } else if (currentScreen == 7) {
            tickHelp();
        } else if (currentScreen == 8) {
            updateDriverChoice();
        } else if (currentScreen == 3) {
            updateLevelIntro();
        } else if (currentScreen == 4) {
            // Shows the first tip whose event has happened but which has not been seen yet; tip 9
            // is additionally queued once after event 8, whether or not it was seen before.
            if (!tipShown) {
                for (int i = 0; i < 10; i++) {
                    if (tipEvents[i] & !tipsSeen[i]) {
                        tipShown = true;
                        tipIndex = i;
                        break;
                    }
                }
                if (!tipShown && tipEvents[8] && !tipEvents[9]) {
                    tipEvents[9] = true;
                    tipShown = true;
                    tipIndex = 9;
                }
            } else if (pendingKey == KEY_SOFTKEY1 || pendingKey == KEY_SOFTKEY2 || pendingKey == KEY_NUM5) {
                tipShown = false;
                tipsSeen[tipIndex] = true;
                tipDrawn = false;
                pauseOpen = 0;
                pendingKey = 0;
            }
            updateOverlays();
            // Driving advances only while the level runs and no pause menu, wipe or tip is in
            // front.
            if (playState == 0 && pauseOpen == 0 && wipeTimer == 0 && !tipShown) {
                updateDriving();
            }
        }
        // setScreen and showNotify set needsRedraw; on menu-like screens it also asks for menu
        // music once.
        if (needsRedraw) {
            needsRedraw = false;
            if (currentScreen == 1 || currentScreen == 7 || currentScreen == 8 || currentScreen == 10) {
                requestMusic(1);
            }
        }
        return 0;
    }


    // Per-frame update: pending key, timers, pickups, actors, camera and visible objects.
    private void updateDriving() {
        // pending key codes: '6', '4', '8', '0', '5'
        if (this.pendingKey == KEY_NUM6) {
            this.player.steer(2);
        } else if (this.pendingKey == KEY_NUM4) {
            this.player.steer(1);
        } else if (this.pendingKey == KEY_NUM8) {
            this.player.holdBrake();
        } else if (this.pendingKey == KEY_NUM0) {
            this.player.releaseBrake();
        } else if (this.pendingKey == KEY_NUM5) {
            // Power-up 5 starts a jump of length 3072 when none is in progress; power-up 3 sets
            // the weapon active for 25 ticks.
            if (this.powerUp == 5 && this.player.jumpState == 0) {
                this.player.jumpLength = 3072;
                this.player.jumpTicks = 0;
                this.player.inJump = 1;
                this.player.jumpState = 6;
            } else if (this.powerUp == 3) {
                this.player.weaponActive = 1;
                this.player.weaponTimer = 25;
            }
            this.pendingKey = 0;
        }
        // Time drops by 10 units a tick against 256 units per displayed step, so each step of the
        // HUD clock lasts 25.6 ticks. Running out ends the level as playState 2 with a forced
        // ticker message.
        this.timeLeft -= 10;
        this.playTime += 10;
        if (this.timeLeft <= 0) {
            this.playState = 2;
            this.showMessage((byte) (this.randomUpTo(1) + 16), true);
            this.requestMusic(3);
            this.stateFrames = -1;
            this.timeLeft = 0;
        }
        this.itemSpawnTimer += 10;
        // powerUpTimer also drops by 10 per tick, so a pickup's 2560 lasts 256 ticks; at zero the
        // HUD icon blinks 16 times before drawGameHud clears powerUp.
        if (this.powerUpTimer != 0) {
            this.powerUpTimer -= 10;
            if (this.powerUpTimer <= 0) {
                this.powerUpTimer = 0;
                this.itemBlinks = 16;
            }
        }
        // At zero health wreckFrame starts counting; drawScene advances it once per paint, and at
        // 12 the level ends as playState 3.
        if (this.player.health <= 0) {
            this.player.health = 0;
            if (this.wreckFrame == -1) {
                this.wreckFrame = 0;
            }
            if (this.wreckFrame == 12) {
                this.playState = 3;
                this.showMessage((byte) (this.randomUpTo(1) + 10), true);
                this.requestMusic(3);
                this.stateFrames = -1;
            }
        }
        if (this.countPopupTimer != 0) {
            --this.countPopupTimer;
        }
        // drawCount restarts each tick; recordMove queues the player first, then the rival and the
        // traffic are appended.
        this.drawCount = 0;
        // recordMove returns 1 inside the destination circle: with no passengers left the level is
        // won (playState 4), otherwise playState 5 makes updateOverlays swap the destination.
        if (this.recordMove() == 1) {
            if (this.passengersLeft == 0) {
                this.playState = 4;
                this.showMessage((byte) (this.randomUpTo(1) + 14), true);
                this.requestMusic(2);
            } else {
                this.playState = 5;
            }
            this.stateFrames = -1;
        }
        this.updateRival();
        for (int slot = 0; slot < this.trafficCount; ++slot) {
            if (this.actors[slot].dataOffset != 0) {
                // A knocked traffic car is removed after 10 ticks.
                if (this.actors[slot].knockTimer != -1) {
                    ++this.actors[slot].knockTimer;
                    if (this.actors[slot].knockTimer == 10) {
                        this.actors[slot].reset();
                        continue;
                    }
                }
                int dx;
                // Integer division truncates toward zero, so dx and dy stay 0 while the car is
                // less than one block width (768) or height (384) from the camera corner in either
                // direction; cars farther out are recycled.
                if ((dx = ((this.actors[slot].posX >> 8) - this.cameraX) / 768) < 0) {
                    dx = -dx;
                }
                int dy;
                if ((dy = ((this.actors[slot].posY >> 8) - this.cameraY) / 384) < 0) {
                    dy = -dy;
                }
                if (dx <= 0 && dy <= 0) {
                    this.actors[slot].move();
                    // On contact with a car ahead the move is undone from prevX and prevY and the
                    // car is marked stopped.
                    if (this.collidesWithOthers(slot) != 0) {
                        this.actors[slot].posX = this.actors[slot].prevX;
                        this.actors[slot].posY = this.actors[slot].prevY;
                        this.actors[slot].stopped = 1;
                    }
                    // Draw entry: screen y for depth sorting and slot << 3 | 1, kind 1 being
                    // traffic.
                    this.drawList[this.drawCount * 2] = (short) ((this.actors[slot].posY >> 8) - this.cameraY);
                    this.drawList[this.drawCount * 2 + 1] = (short) (slot << 3 | 1);
                    ++this.drawCount;
                } else {
                    this.actors[slot].reset();
                }
            }
        }
        // Pickups happen only while driving and not wrecked. Test circles at the car's front and
        // back (position ± direction vector) must come within twice carSizes[0] of the item; y
        // differences are shifted by 7, counting double. Example: carSizes[0] 6 gives radius 12
        // and radiusSq 144.
        if (this.wreckFrame == -1 && this.playState == 0) {
            for (int n = 0; n < this.visibleItemCount; ++n) {
                final int dxA = (this.visibleItems[n * 3] << 8) - this.player.posX + this.player.dirX >> 8;
                final int dyA = (this.visibleItems[n * 3 + 1] << 8) - this.player.posY + this.player.dirY >> 7;
                final int distA = dxA * dxA + dyA * dyA;
                final int dxB = (this.visibleItems[n * 3] << 8) - this.player.posX - this.player.dirX >> 8;
                final int dyB = (this.visibleItems[n * 3 + 1] << 8) - this.player.posY - this.player.dirY >> 7;
                final int distB = dxB * dxB + dyB * dyB;
                int radius;
                final int radiusSq = (radius = this.carSizes[0] << 1) * radius;
                if (distA < radiusSq || distB < radiusSq) {
                    // Type 6 is a passenger: the block gets bit 7 so its passenger entry is not
                    // recreated, and the slot is freed only while passengers remain; the count
                    // popup shows for 8 ticks either way.
                    if ((this.itemSlots[this.visibleItems[n * 3 + 2]] & 0xF) == 6) {
                        if (this.passengersLeft > 0) {
                            // visibleItems[n·3+2] points at word 4 of the slot, so the block y and
                            // x sit one and two shorts before it.
                            final int passengerBlock = (this.itemSlots[this.visibleItems[n * 3 + 2] - 1] % 30) * 15 + (this.itemSlots[this.visibleItems[n * 3 + 2] - 2] % 15);
                            this.levelGrid[passengerBlock] = (byte) (this.levelGrid[passengerBlock] | 0x80);
                            --this.passengersLeft;
                            this.itemSlots[this.visibleItems[n * 3 + 2]] = 0;
                        }
                        this.countPopupTimer = 8;
                        if (this.passengersLeft > 0) {
                            this.tipEvents[7] = true;
                        } else {
                            this.tipEvents[8] = true;
                        }
                    } else {
                        byte itemType;
                        switch (itemType = (byte) (this.itemSlots[this.visibleItems[n * 3 + 2]] & 0xF)) {
                            case 0: {
                                // Time bonus: +2560 (10 displayed steps), capped at the level's
                                // starting time; the message appears only when fewer than 10 steps
                                // were left.
                                if (this.timeLeft < 2560) {
                                    this.showMessage((byte) (this.randomUpTo(1) + 6), false);
                                }
                                this.timeLeft += 2560;
                                if (this.timeLeft > this.timeLimits[this.level] + 1 << 8) {
                                    this.timeLeft = this.timeLimits[this.level] + 1 << 8;
                                }
                                this.tipEvents[1] = true;
                                break;
                            }
                            case 1:
                            case 2:
                            case 3:
                            case 5: {
                                // Power-ups 1, 2, 3 and 5 replace any current one and last 2560
                                // time units; itemBlinks 6 makes the HUD icon blink in.
                                this.powerUpTimer = 2560;
                                this.powerUp = itemType;
                                this.itemBlinks = 6;
                                this.player.powerState = -1;
                                if (itemType == 1) {
                                    this.tipEvents[2] = true;
                                }
                                if (itemType == 2) {
                                    this.tipEvents[3] = true;
                                }
                                if (itemType == 3) {
                                    this.tipEvents[4] = true;
                                }
                                if (itemType == 5) {
                                    this.tipEvents[5] = true;
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                // Repair restores full health 1000, with a message when health was
                                // under 400.
                                if (this.player.health < 400) {
                                    this.showMessage((byte) (this.randomUpTo(1) + 4), false);
                                }
                                this.player.health = 1000;
                                this.tipEvents[6] = true;
                                break;
                            }
                        }
                        // The slot is freed and that type's stock counted down; spawnItem skips
                        // types whose stock is used up.
                        this.itemSlots[this.visibleItems[n * 3 + 2]] = 0;
                        --this.itemStock[itemType];
                    }
                }
            }
        }
        if (this.wreckFrame == -1 && this.playState == 0) {
            this.player.update(this.trafficCount);
        }
        if (this.rival.active != 0) {
            this.rival.update(this.trafficCount);
        }
        // Camera easing: the aimed position is approached by at most 24 pixels horizontally and 18
        // vertically per tick. Example: a target 60 pixels to the right moves 24, then 24, then
        // 12. drawMap scrolls the previous frame by the same deltas.
        this.aimCamera((short) this.player.heading);
        this.deltaX = this.cameraX - this.easedCamX;
        this.deltaY = this.cameraY - this.easedCamY;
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
        this.easedCamX += this.deltaX;
        this.cameraX = this.easedCamX;
        this.easedCamY += this.deltaY;
        this.cameraY = this.easedCamY;
        // Number of 768×384 blocks the 168-pixel view touches: camera x 700 gives 868/768 -
        // 700/768 + 1 = 2.
        this.columnsX = (this.cameraX + 168) / 768 - this.cameraX / 768 + 1;
        this.rowsY = (this.cameraY + 168) / 384 - this.cameraY / 384 + 1;
        this.decorationCount = 0;
        int count = 0;
        // Decorations: for each 96×96 cell the view touches, cellTable's second byte names a band
        // of points, or -1 for none. Points of mirrored cells (first byte negative) get x mirrored
        // to 95 - x and bit 7 of their flags toggled; points whose 48-pixel surroundings miss the
        // view are left out.
        final int cols = (this.cameraX + 168) / 96 - this.cameraX / 96 + 1;
        final int rows = (this.cameraY + 168) / 96 - this.cameraY / 96 + 1;
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                final int px = this.cameraX + col * 96;
                final int py;
                final int cell;
                final byte tile;
                // The grid index is block row·15 + block column, and cellTable is indexed by
                // (block type·32 + cell row·8 + cell column)·2.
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
                            this.decorations[this.decorationCount * 3] = (short)sx;
                            this.decorations[this.decorationCount * 3 + 1] = (short)sy;
                            this.decorations[this.decorationCount * 3 + 2] = this.bandData[off + (k * 3 + 2)];
                            if (flip < 0) {
                                this.decorations[this.decorationCount * 3 + 2] ^= 0x80;
                            }
                            ++this.decorationCount;
                            ++k;
                        }
                    }
                }
            }
        }
        // Passenger spawns: type 5 road entries of blocks whose grid byte is non-negative (bit 7
        // clear) become item type 6; -32762 is 0x8006, the active bit plus type 6. The entry is
        // written into each free slot in turn, but only the first one is activated, since later
        // free slots then find it as an active duplicate.
        for (int row = 0; row < this.rowsY; ++row) {
            for (int col = 0; col < this.columnsX; ++col) {
                final int ex = (this.cameraX + col * 768) / 768;
                final int ey = (this.cameraY + row * 384) / 384;
                final byte blockType;
                if ((blockType = this.levelGrid[ey % 30 * 15 + ex % 15]) >= 0) {
                    int idx = this.blockOffsets[blockType];
                    final byte entries = this.roadData[idx++];
                    for (int e = 0; e < entries; ++e) {
                        if (this.roadData[idx + (e * 7 + 6)] == 5) {
                            for (int s = 0; s < 25; ++s) {
                                if ((this.itemSlots[s * 5 + 4] >> 15 & 0x1) == 0) {
                                    this.itemSlots[s * 5] = (short)(this.roadData[idx + e * 7] << 8 | (this.roadData[idx + (e * 7 + 1)] & 0xFF));
                                    this.itemSlots[s * 5 + 1] = (short)(this.roadData[idx + (e * 7 + 2)] << 8 | (this.roadData[idx + (e * 7 + 3)] & 0xFF));
                                    this.itemSlots[s * 5 + 2] = (short)ex;
                                    this.itemSlots[s * 5 + 3] = (short)ey;
                                    int fresh = 1;
                                    for (int other = 0; other < 25; ++other) {
                                        if ((this.itemSlots[other * 5 + 4] >> 15 & 0x1) != 0 && this.itemSlots[s * 5] == this.itemSlots[other * 5] && this.itemSlots[s * 5 + 1] == this.itemSlots[other * 5 + 1] && this.itemSlots[s * 5 + 2] == this.itemSlots[other * 5 + 2] && this.itemSlots[s * 5 + 3] == this.itemSlots[other * 5 + 3]) {
                                            fresh = 0;
                                        }
                                    }
                                    if (fresh == 1) {
                                        this.itemSlots[s * 5 + 4] = -32762;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Item placement runs after the passenger pass so it sees the slots just taken.
        this.spawnItem();
        // Traffic spawn points: up to 10 road entries other than passengers whose record, named by
        // bits 2–7 of entry byte 5, lies within 36 pixels of the view. The stored offset points at
        // entry byte 4, which trySpawnCars reads as entry, entry+1 and entry+2.
        this.spawnPointCount = 0;
        for (int row = 0; row < this.rowsY; ++row) {
            for (int col = 0; col < this.columnsX; ++col) {
                final int ex = (this.cameraX + col * 768) / 768;
                final int ey = (this.cameraY + row * 384) / 384;
                final int blockType = this.levelGrid[ey % 30 * 15 + ex % 15] & 0x7F;
                int idx = this.blockOffsets[blockType];
                final byte entries = this.roadData[idx++];
                for (int e = 0; e < entries && this.spawnPointCount < 10; ++e) {
                    if (this.roadData[idx + e * 7 + 6] != 5) {
                        final int gateOff = this.findRecord(blockType, this.roadData[idx + e * 7 + 5] >> 2 & 0x3F);
                        final int ox = ex * 768 + (this.roadData[gateOff] << 8 | (this.roadData[gateOff + 1] & 0xFF));
                        final int oy = ey * 384 + (this.roadData[gateOff + 2] << 8 | (this.roadData[gateOff + 3] & 0xFF));
                        if (ox - this.cameraX + 36 >= 0 && ox - this.cameraX - 36 <= 168 && oy - this.cameraY + 36 >= 0 && oy - this.cameraY - 36 <= 168) {
                            this.spawnPoints[this.spawnPointCount * 3] = ex * 768 + (this.roadData[idx + e * 7] << 8 | (this.roadData[idx + (e * 7 + 1)] & 0xFF));
                            this.spawnPoints[this.spawnPointCount * 3 + 1] = ey * 384 + (this.roadData[idx + (e * 7 + 2)] << 8 | (this.roadData[idx + (e * 7 + 3)] & 0xFF));
                            this.spawnPoints[this.spawnPointCount * 3 + 2] = idx + (e * 7 + 4);
                            ++this.spawnPointCount;
                        }
                    }
                }
            }
        }
        // Visible items: active slots in the blocks the view touches that lie within 36 pixels of
        // the view, up to 10.
        this.visibleItemCount = 0;
        for (int row = 0; row < this.rowsY; ++row) {
            for (int col = 0; col < this.columnsX; ++col) {
                final int px = this.cameraX + col * 768;
                final int py = this.cameraY + row * 384;
                final int cx = px / 768;
                final int cy = py / 384;
                for (int s = 0; s < 25 && this.visibleItemCount < 10; ++s) {
                    if ((this.itemSlots[s * 5 + 4] >> 15 & 0x1) != 0) {
                        if (this.itemSlots[s * 5 + 2] == cx && this.itemSlots[s * 5 + 3] == cy) {
                            final int ox = cx * 768 + this.itemSlots[s * 5];
                            final int oy = cy * 384 + this.itemSlots[s * 5 + 1];
                            if (ox - this.cameraX + 36 >= 0 && ox - this.cameraX - 36 <= 168 && oy - this.cameraY + 36 >= 0 && oy - this.cameraY - 36 <= 168) {
                                this.visibleItems[this.visibleItemCount * 3] = ox;
                                this.visibleItems[this.visibleItemCount * 3 + 1] = oy;
                                this.visibleItems[this.visibleItemCount * 3 + 2] = s * 5 + 4;
                                ++this.visibleItemCount;
                            }
                        }
                        else {
                            int dxC;
                            if ((dxC = this.itemSlots[s * 5 + 2] - cx) < 0) {
                                dxC = -dxC;
                            }
                            int dyC;
                            if ((dyC = this.itemSlots[s * 5 + 3] - cy) < 0) {
                                dyC = -dyC;
                            }
                            // An active slot of another block is freed only when it is more than 2
                            // blocks away on both axes from the block being scanned.
                            if (dxC <= 2 || dyC <= 2) {
                                continue;
                            }
                            this.itemSlots[s * 5 + 4] = 0;
                        }
                    }
                }
            }
        }
        // Bubble sort of (y, code) pairs by screen y so drawScene paints lower cars last, over
        // higher ones; at most 6 entries.
        if (this.drawCount > 1) {
            for (int pass = 0; pass < this.drawCount; ++pass) {
                for (int j = 0; j < this.drawCount - 1; ++j) {
                    if (this.drawList[j * 2] > this.drawList[(j + 1) * 2]) {
                        for (int k = 0; k < 2; ++k) {
                            final short tmp = this.drawList[j * 2 + k];
                            this.drawList[j * 2 + k] = this.drawList[(j + 1) * 2 + k];
                            this.drawList[(j + 1) * 2 + k] = tmp;
                        }
                    }
                }
            }
        }
        if (this.playState == 0) {
            this.updateGoalArrow();
        }
    }

    public final void showMessage(final byte msgId, final boolean force) {
        // A running ticker is kept unless force is true.
        if (this.tickerFrame != -1 && !force) {
            return;
        }
        // Text section 3 holds the ticker lines; callers pass base + randomUpTo(1) to pick one of
        // two alternatives.
        this.message = this.readEntry(this.languageText, msgId, (byte) 3);
        // The ticker moves 6 pixels per frame in from the right edge, so (text width + 176) / 6
        // frames let it cross completely: a 124-pixel message runs 50 frames.
        this.messageDuration = (short)((this.textWidth(this.message, 200) + 176) / 6);
        this.tickerFrame = 0;
    }

    private void startWipe(final byte action) {
        // Action 0 opens (black cells shrink away), any other value closes (cells grow to black);
        // updateWipe adds 4 per frame from the starting 4.
        this.wipeSize = 37;
        this.wipeTimer = 4;
        this.wipeKind = action;
    }

    private void trySpawnCars(final int segment, final byte heading) {
        // Called when the player enters a new road record. For each spawn point whose record (bits
        // 2–7 of entry byte 1) equals segment and whose direction, mapped through dirAngles,
        // equals the player's heading sector, a car may appear.
        for (int e = 0; e < this.spawnPointCount; ++e) {
            final int entry = this.spawnPoints[e * 3 + 2];
            final byte triggerDir = this.dirAngles[this.roadData[entry + 1] & 0x3];
            if ((this.roadData[entry + 1] >> 2 & 0x3F) != segment) {
                continue;
            }
            if (triggerDir != heading) {
                continue;
            }
            // Entry type 3 spawns the rival. Example: 2 completed levels on level 2 give chance 24
            // + 10 = 34, so rolls 0–33 of 0–99 succeed. It also needs more than 5 displayed steps
            // elapsed and no active rival.
            if ((this.roadData[entry + 2] & 0x7) == 3) {
                final int chance = 20 + (this.readInt(this.saveData, 30) << 1);
                if (this.randomUpTo(100) < chance + 5 * this.level && this.timeLimits[this.level] + 1 - (this.timeLeft >> 8) > 5 && this.rival.active == 0) {
                    this.rival.spawn(this.spawnPoints[e * 3], this.spawnPoints[e * 3 + 1], entry);
                    this.rival.start();
                    this.resetRivalAi();
                }
            }
            else {
                // Traffic chance starts at 40 plus 2 per completed level, plus 5 per level.
                final int chance = 40 + (this.readInt(this.saveData, 30) << 1);
                if (this.randomUpTo(100) < chance + 5 * this.level) {
                    // A car already driving from this entry blocks a second one; otherwise the
                    // first free actor (dataOffset 0) takes it, and nothing spawns when all are
                    // busy.
                    int found = 0;
                    for (int s = 0; s < this.trafficCount; ++s) {
                        if (this.actors[s].dataOffset == entry) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 1) {
                        for (int s = 0; s < this.trafficCount; ++s) {
                            if (this.actors[s].dataOffset == 0) {
                                this.actors[s].setup(this.spawnPoints[e * 3], this.spawnPoints[e * 3 + 1], entry);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private byte collidesWithOthers(final int index) {
        // Returns 1 when this actor's front or back point touches another active actor that lies
        // ahead of it; actors being knocked away never collide.
        int hit = 0;
        if (this.actors[index].knockTimer != -1) {
            return 0;
        }
        final int x1 = this.actors[index].posX + this.actors[index].dirX;
        final int y1 = this.actors[index].posY + this.actors[index].dirY;
        final int x2 = this.actors[index].posX - this.actors[index].dirX;
        final int y2 = this.actors[index].posY - this.actors[index].dirY;
        // Radius is the actor kind's first carSizes entry, compared squared.
        final int radiusSq = this.carSizes[this.actors[index].carKind << 1] * this.carSizes[this.actors[index].carKind << 1];
        for (int other = 0; other < this.trafficCount; ++other) {
            byte hitResult;
            // projectPoint from the other car to this one along this car's heading is negative
            // only when the other car is ahead, so cars are only stopped by what is in front of
            // them.
            if (other != index && this.actors[other].dataOffset != 0 && (hitResult = this.actors[other].probeSides(x1, y1, x2, y2, radiusSq)) != 0 && projectPoint(this.actors[index].posX, this.actors[index].posY, this.actors[index].angleIndex, this.actors[other].posX, this.actors[other].posY) < 0) {
                hit = 1;
                break;
            }
        }
        return (byte)hit;
    }

   // Picks an item kind from the tables and places it in a free slot of itemSlots
   // on a road segment ahead of the player.
   private void spawnItem() {
      int waited;
      // The chance grows with time since the last placement: min(timer, itemRampTime)·9 /
      // itemRampTime picks one of ten itemChance entries. Example: timer 768 with ramp 1536 gives
      // step 4.
      if ((waited = this.itemSpawnTimer) > itemRampTime) {
         waited = itemRampTime;
      }

      int step = waited * 9 / itemRampTime;
      // Normally an attempt needs every third tick and a passed itemChance roll; a choice still
      // waiting for a spot (placePending) skips both checks and tries again each tick, choosing
      // the type anew.
      if (screenTicks % 3 != 0 && !placePending) {
         return;
      }

      if (!(randomUpTo(100) < itemChance[step]) && !placePending) {
         return;
      }

      // Situation 0 normal (odds row 1), 1 rival on the road (row 2), 3 under 15 displayed steps
      // left, 2 hit health under 400; later tests override earlier ones, and the last two lower
      // the odds by 3 per completed level.
      int situation = 0;
      byte bias = 0;
      int oddsRow = 0;
      if (rival.active != 0) {
         situation = 1;
         oddsRow = 2;
      }
      if (timeLeft < 3840) {
         situation = 3;
         bias = (byte) (-readInt(saveData, 30) * 3);
      }
      if (player.hitHealth < 400) {
         situation = 2;
         bias = (byte) (-readInt(saveData, 30) * 3);
      }
      if (situation == 0) {
         oddsRow = 1;
      }

      // The first index i whose odds threshold, shifted by bias, exceeds the roll becomes the
      // choice, none gives 5. Example: thresholds 10, 30, 50, 70, 90 and roll 42 give index 2.
      int roll = randomUpTo(100);
      byte itemType = 5;

      int i;
      for (i = 0; i < 5; ++i) {
         if (roll < this.itemOdds[oddsRow * 5 + i] + bias) {
            itemType = (byte) i;
            break;
         }
      }

      // itemKinds maps situation and index to an item type; when that type's stock is used up the
      // next type is tried, at most six checks, never past type 5.
      for (i = itemType = itemKinds[situation][itemType];
         i < 6 && itemStock[itemType] <= 0;
         ++i) {
         if (itemType < 5) {
            ++itemType;
         }
      }

      // No time bonus with more than 90 displayed steps left (23040 = 90 << 8) and no repair above
      // 500 hit health; both move to the next type.
      if (itemType == 0 && timeLeft > 23040) {
         ++itemType;
      }

      if (itemType == 4 && player.hitHealth > 500) {
         ++itemType;
      }

      // From here the choice stays pending until an item is actually placed.
      placePending = true;
      if (player.nextExit == -1) {
         return;
      }

      // aheadRecord starts as a copy of the player's next exit row and is walked forward by
      // advanceSegment.
      for (i = 0; i < 10; ++i) {
         aheadRecord[i] = player.exits[player.nextExit][i];
      }

      boolean offscreen = false;

      // Up to five segments: stop as soon as a record's distance from the player along its
      // direction exceeds 168 pixels (the view size), so the item appears out of sight. A fork or
      // blocked link ends the walk, and the pending choice is retried on the next tick.
      for (i = 0; i < 5; ++i) {
         int dist = (aheadRecord[4] - player.posX >> 8) * dirVectors[aheadRecord[3] << 1]
            + (aheadRecord[5] - player.posY >> 7) * dirVectors[(aheadRecord[3] << 1) + 1] >> 14;
         if (dist < 0) {
            dist = -dist;
         }

         if (dist > 168) {
            offscreen = true;
            break;
         }

         if (!(offscreen = advanceSegment())) {
            break;
         }
      }

      if (!offscreen) {
         return;
      }

      // Only the first free slot is considered; it receives the chosen record's position. When
      // that is the home gate or the destination the method returns with the choice still pending.
      for (i = 0; i < 25; ++i) {
         if ((itemSlots[i * 5 + 4] >> 15 & 1) == 0) {
            int gateOff = aheadRecord[1];
            itemSlots[i * 5]
               = (short) (roadData[gateOff] << 8 | roadData[gateOff + 1] & 255);
            itemSlots[i * 5 + 1]
               = (short) (roadData[gateOff + 2] << 8 | roadData[gateOff + 3] & 255);
            itemSlots[i * 5 + 2] = (short) aheadRecord[7];
            itemSlots[i * 5 + 3] = (short) aheadRecord[8];
            if (itemSlots[i * 5] == homeGateX
               && itemSlots[i * 5 + 1] == homeGateY
               && itemSlots[i * 5 + 2] == homeBlockX
               && itemSlots[i * 5 + 3] == homeBlockY) {
               return;
            }

            if (itemSlots[i * 5] == goalOffsetX
               && itemSlots[i * 5 + 1] == goalOffsetY
               && itemSlots[i * 5 + 2] == goalBlockX
               && itemSlots[i * 5 + 3] == goalBlockY) {
               return;
            }

            // Lifts the item by half of iconOffsets[25].
            itemSlots[i * 5 + 1] -= iconOffsets[25] >> 1;

            // A duplicate of an active slot cancels the placement (placePending false); otherwise
            // the slot is activated with bit 15 plus the type and the spawn timer restarts.
            for (int other = 0; other < 25; ++other) {
               if ((itemSlots[other * 5 + 4] >> 15 & 1) != 0
                  && itemSlots[i * 5] == itemSlots[other * 5]
                  && itemSlots[i * 5 + 1] == itemSlots[other * 5 + 1]
                  && itemSlots[i * 5 + 2] == itemSlots[other * 5 + 2]
                  && itemSlots[i * 5 + 3] == itemSlots[other * 5 + 3]) {
                  placePending = false;
                  break;
               }
            }

            if (placePending) {
               itemSlots[i * 5 + 4] = (short) (itemType | 32768);
               placePending = false;
               this.itemSpawnTimer = 0;
               return;
            }

            return;
         }
      }
   }

   private boolean advanceSegment() {
      // Moves aheadRecord one record further along the road and returns false when the way on is
      // not unique.
      int straight = 0;
      int blocked = 0;
      byte links = 0;
      byte linkCount = (byte) (roadData[aheadRecord[1] + 4] & 31);
      int side = 0;
      // side selects the links for the direction of travel: a negative distance (record behind the
      // player along its direction) uses the links whose bit 2 is 1.
      if (aheadRecord[6] < 0) {
         side = 1;
      }

      for (int link = 0; link < linkCount; ++link) {
         if ((roadData[aheadRecord[1] + 5 + (link << 1)] >> 2 & 1) == side) {
            // Link kind 3 blocks the way; a straight link (kind 0) is taken at once, other kinds
            // only when they are the single link on this side.
            if ((roadData[aheadRecord[1] + 5 + (link << 1)] & 3) == 3) {
               blocked = 1;
               break;
            }

            ++links;
            aheadRecord[2] = (byte) (roadData[aheadRecord[1] + 5 + (link << 1)] & 3);
            aheadRecord[0] = roadData[aheadRecord[1] + 5 + (link << 1) + 1];
            if (aheadRecord[2] == 0) {
               straight = 1;
               break;
            }
         }
      }

      // Fails on a blocking link, when no link leads on, or when several do and none is straight.
      if ((links != 1 && straight != 1) || blocked != 0) {
         return false;
      }

      // The next record is looked up in the same block ([7] and [8] unchanged); its position
      // becomes 8.8 world coordinates, its direction comes from bits 5–6 of byte 4, and [6]
      // becomes its signed distance from the player along that direction.
      int block = levelGrid[aheadRecord[8] % 30 * 15 + aheadRecord[7] % 15] & 127;
      aheadRecord[1] = findRecord(block, aheadRecord[0]);
      aheadRecord[4] = roadData[aheadRecord[1]] << 8 | roadData[aheadRecord[1] + 1] & 255;
      aheadRecord[5] = roadData[aheadRecord[1] + 2] << 8 | roadData[aheadRecord[1] + 3] & 255;
      aheadRecord[4] = (aheadRecord[7] * 768 + aheadRecord[4]) * 256;
      aheadRecord[5] = (aheadRecord[8] * 384 + aheadRecord[5]) * 256;
      aheadRecord[3] = (byte) (roadData[aheadRecord[1] + 4] >> 5 & 3);
      int approach = (aheadRecord[4] - player.posX >> 8) * dirVectors[aheadRecord[3] << 1]
         + (aheadRecord[5] - player.posY >> 7)
            * dirVectors[(aheadRecord[3] << 1) + 1] >> 14;
      aheadRecord[6] = approach;
      return true;
   }

   public final int findRecord(int block, int record) {
      short base;
      // roadData at blockOffsets[block] holds a count of 7-byte entries, the entries, then a count
      // of road records; the pointer starts at the record count.
      int ptr = (base = blockOffsets[block]) + (roadData[base] * 7 + 1);
      byte count = roadData[ptr++];

      for (int i = 0; i < count && record != i; ++i) {
         // Each record is x (2 bytes), y (2 bytes), a flags byte whose bits 0–4 count its links,
         // then 2 bytes per link, so skipping one advances 5 + 2·links. Returns the offset of the
         // record's x bytes; an index past the count yields the offset just after the last record.
         ptr += (roadData[ptr + 4] & 31) * 2 + 5;
      }

      return ptr;
   }

   public final int findMarkedRecord(int block) {
      short base;
      int ptr = (base = blockOffsets[block]) + (roadData[base] * 7 + 1);
      byte count = roadData[ptr++];

      int record;
      // Returns the index of the first record whose flags byte has bit 7 set, or the record count
      // when none is marked.
      for (record = 0; record < count && (roadData[ptr + 4] >> 7 & 1) != 1; ++record) {
         ptr += (roadData[ptr + 4] & 31) * 2 + 5;
      }

      return record;
   }

   public final byte tileAt(int xx, int yy) {
      // Returns the 5-bit tile type at world pixel (xx, yy), wrapped to the 11520×11520 world;
      // coordinates must be non-negative since % keeps the sign. Example: (800, 100) is block 1,
      // cell 8 (column 0 of cell row 1), tile column 2, tile row 0.
      xx %= 11520;
      yy %= 11520;
      int block = xx / 768 + yy / 384 * 15;
      int cell = xx % 768 / 96 + yy % 384 / 96 * 8;
      int col = xx % 96 / 12;

      byte raw;
      byte tile;
      // Mirrored cells read the tile row right to left and translate the type through mirrorTypes.
      if ((tile = cellTable[((levelGrid[block] & 127) * 4 * 8 + cell) * 2]) < 0) {
         raw = (byte) (cellTiles[(tile & 127) * 8 * 8 + yy % 96 / 12 * 8 + 8 - 1 - col]
            & 31);
         tile = mirrorTypes[raw];
      } else {
         tile = (byte) (cellTiles[tile * 8 * 8 + yy % 96 / 12 * 8 + col] & 31);
      }

      return tile;
   }

   private void updateGoalArrow() {
      // Offset to the destination with y doubled (shift 7) as in other distances; a negative dx
      // mirrors the arrow sprite.
      int dx = destPosX - player.posX >> 8;
      int dy = destPosY - player.posY >> 7;
      arrowFlip = 0;
      if (dx < 0) {
         arrowFlip = DirectGraphics.FLIP_HORIZONTAL;
      }

      // Quadrant 0 for dx ≥ 0, dy ≥ 0; 1 for dx ≥ 0, dy < 0; 2 for both negative; 3 for dx < 0, dy
      // ≥ 0.
      int quadrant = 0;
      if (dx >= 0 && dy < 0) {
         quadrant = 1;
      } else if (dx < 0 && dy >= 0) {
         quadrant = 3;
      } else if (dx < 0 && dy < 0) {
         quadrant = 2;
      }

      int bestMiss = Integer.MAX_VALUE;
      int dir = quadrant * 48 + 24;

      // Tests five directions 12 steps (22.5 degrees) apart starting at quadrant·48 + 24 and keeps
      // the one with the smallest |dx·sin + dy·cos|, the one most nearly in line with the offset.
      // Its sector quadrant·4 + i, clamped to 0–16, selects the arrow frame.
      for (int i = 0; i < 5; ++i) {
         int miss;
         if ((miss = (dx * (trigTable[(dir << 1) + 1] >> 2) >> 12)
               + (dy * (trigTable[dir << 1] >> 2) >> 12))
            < 0) {
            miss = -miss;
         }

         if (miss < bestMiss) {
            bestMiss = miss;
            int sector = quadrant * 4 + i;
            if (sector < 0) {
               sector = 0;
            }

            if (sector > 16) {
               sector = 16;
            }

            arrowDir = arrowFrames[sector];
         }

         if ((dir += 12) >= 192) {
            dir -= 192;
         }
      }

      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      int dist;
      // The colour depends on |dx| + |dy| clamped to 384–5760: below 3072 red rises from 0 to 255
      // with green at 255, above it green falls from 255 to 0 with red at 255. Example: distance
      // 1728 gives red (1344·255)/2688 = 127.
      if ((dist = dx + dy) > 5760) {
         dist = 5760;
      } else if (dist < 384) {
         dist = 384;
      }

      if (dist < 3072) {
         arrowRed = (short) ((dist - 384) * 255 / 2688);
         arrowGreen = 255;
      } else {
         arrowRed = 255;
         arrowGreen = (short) ((5760 - dist) * 255 / 2688);
      }
   }

   private void updateRival() {
      // Runs the rival for one tick when it is active: per-tick flags are reset first, a knocked
      // rival disappears after 10 ticks and one more than a block from the camera corner is
      // recycled.
      if (rival.active != 0) {
         rivalMoved = 0;
         slowTimer = 0;
         boostTimer = 0;
         if (rival.knockTimer != -1) {
            ++rival.knockTimer;
            if (rival.knockTimer == 10) {
               rival.reset();
               return;
            }
         }

         int blocksX;
         if ((blocksX = ((rival.posX >> 8) - cameraX) / 768) < 0) {
            blocksX = -blocksX;
         }

         int blocksY;
         if ((blocksY = ((rival.posY >> 8) - cameraY) / 384) < 0) {
            blocksY = -blocksY;
         }

         if (blocksX > 0 || blocksY > 0) {
            rival.reset();
            return;
         }

         // A spinning rival keeps moving for 22 ticks, then resumes at spinAngle - 1, wrapped
         // below 0 by adding 192.
         if (rival.spinTimer != -1) {
            ++rival.spinTimer;
            rival.move();
            rivalMoved = 1;
            if (rival.spinTimer == 22) {
               rival.spinTimer = -1;
               if ((rival.angleIndex = rival.spinAngle - 1) < 0) {
                  rival.angleIndex += 192;
               }
            }
         } else if (player.weaponArmed != 0 && aheadDist < 0 && absAheadDist < carSizes[1] << 3) {
            rival.spinTimer = 0;
            if (randomUpTo(10) < 2) {
               showMessage((byte)(randomUpTo(1) + 18), false);
            }
         }

         // Order matters: distances first, then behaviour and rivalStep (whose result says whether
         // a new record was entered), then contacts with the player and with traffic, then the
         // route choice for that record.
         updateDistances();
         updateRivalBehaviour();
         byte entered;
         entered = rival.rivalStep();
         updateRivalInteraction();
         checkObstacleCollisions();
         updateRivalRoute(entered);
         // updateRivalRoute sets actionDelay 0, so a choice runs on the same tick. Choices 1 and 2
         // turn into the matching exit row and 3 brakes; choice 0 picks a random exit unless the
         // road is one-way and turns by that exit's link kind.
         if (routeChoice != -1 && actionDelay-- <= 0) {
            if (routeChoice == 2) {
               rival.nextExit = rivalRow;
               rival.commitTurn(2);
            } else if (routeChoice == 1) {
               rival.nextExit = rivalRow;
               rival.commitTurn(1);
            } else if (routeChoice == 3) {
               rival.nextExit = rivalRow;
               rival.brake();
            } else {
               if (routeChoice == 0 && !rival.isOneWay()) {
                  rival.nextExit = rival.randomExit();
                  if (rival.exits[rival.nextExit][2] == 1) {
                     rival.commitTurn(2);
                  } else if (rival.exits[rival.nextExit][2] == 2) {
                     rival.commitTurn(1);
                  }
               }
            }

            routeChoice = -1;
         }

         // Lane steering and heading sync come last; the rival is queued for drawing with kind 2.
         rival.updateLane();
         updateRivalLane();
         rival.syncHeading();
         drawList[drawCount * 2] = (short)((rival.posY >> 8) - cameraY);
         drawList[drawCount * 2 + 1] = 2;
         ++drawCount;
         // turnFlag is cleared when no extra move happened this tick.
         if (rivalMoved == 0) {
            rival.turnFlag = 0;
         }
      }
   }

   private void updateDistances() {
      // Rival relative to the player along the player's heading: aheadDist > 0 means ahead in
      // projectPoint's sign convention, lateralDist comes from player.laneOffset. The absolute
      // values are cached for the rules that follow.
      lateralDist = player.laneOffset(rival.posX, rival.posY, player.angleIndex);
      absLateralDist = lateralDist < 0 ? -lateralDist : lateralDist;
      aheadDist = projectPoint(rival.posX, rival.posY, player.angleIndex, player.posX, player.posY);
      absAheadDist = aheadDist < 0 ? -aheadDist : aheadDist;
   }

   private void resetRivalAi() {
      // Fresh AI state for a newly spawned rival: no ram cooldown (-1), lane mode 0 aiming for
      // lane 1, no trail position, no route, and the player's heldKey also set to -1.
      ramTimer = -1;
      laneMode = 0;
      desiredLane = 1;
      lastAction = -1;
      player.heldKey = lastAction;
      rivalTrailPos = -1;
      cooldown = 0;
      routeChoice = -1;
      updateDistances();
   }

   private void checkObstacleCollisions() {
      // Looks for traffic around the rival and steers it away from the first blocking car; skipped
      // while the rival spins or when no traffic slots exist.
      collisionMask = 0;
      if (trafficCount != 0 && rival.spinTimer == -1) {
         int nearX = rival.posX + rival.dirX * 4;
         int nearY = rival.posY + rival.dirY * 4;
         int farX = rival.posX + rival.dirX * 6;
         int farY = rival.posY + rival.dirY * 6;
         // Side offsets scale the kind's second carSizes entry by the heading's sine for x and
         // cosine for y, with one more bit of shift on y.
         int sideX = carSizes[(rival.carKind << 1) + 1]
            * trigTable[(rival.angleIndex << 1) + 1]
            >> 5;
         int sideY = carSizes[(rival.carKind << 1) + 1]
            * trigTable[rival.angleIndex << 1]
            >> 6;
         int leftX = rival.posX - sideX;
         int leftY = rival.posY - sideY;
         int rightX = rival.posX + sideX;
         int rightY = rival.posY + sideY;
         int radiusSq = carSizes[rival.carKind << 1] * carSizes[rival.carKind << 1];
         int nearest = Integer.MAX_VALUE;
         byte blocker = -1;

         for (int i = 0; i < trafficCount; ++i) {
            if (actors[i].dataOffset != 0) {
               actors[i].markBlockedSides(nearX, nearY, farX, farY, leftX, leftY, rightX, rightY, radiusSq);
               // collisionMask is cleared above and read after each markBlockedSides call, so the
               // blocker is the first actor after whose call its low four bits are set.
               if ((collisionMask & 15) != 0 && blocker == -1) {
                  blocker = (byte)i;
               }

               int ox = rival.posX - actors[i].posX >> 8;
               int oy = rival.posY - actors[i].posY >> 7;
               int distSq;
               if ((distSq = ox * ox + oy * oy) < nearest) {
                  nearest = distSq;
               }
            }
         }

         // When every active actor is farther than 8 × carSizes[0] (its square times 64) and the
         // rival is not trailing in mode 1, the lane preference resets to lane 1.
         if (nearest > carSizes[0] * carSizes[0] << 6 && laneMode != 1) {
            laneMode = 0;
            desiredLane = 1;
         }

         // A blocking car pushes the rival sideways along its across vector; bits 0–1 of the mask
         // also boost. The extra move and laneMode 2 commit to steering around it.
         if ((collisionMask & 15) != 0) {
            rival.applyKick(actors[blocker].acrossX, actors[blocker].acrossY);
            if (rival.mode != 2 && rival.mode != 1 && rival.mode != 3 && rival.targetLane != -1) {
               desiredLane = rival.targetLane;
            }

            if ((collisionMask & 3) != 0) {
               boostTimer = 960;
            }

            rival.move();
            rivalMoved = 1;
            laneMode = 2;
         }
      }
   }

   private void updateRivalBehaviour() {
      // Speed and lane policy while the level runs and the rival is not spinning; cooldown counts
      // down once per tick.
      if (wreckFrame == -1 && playState == 0 && rival.spinTimer == -1) {
         if (cooldown > 0) {
            --cooldown;
         }

         if (rivalTrailPos == -1) {
            // Off the trail the rival gets an extra move and a boost when it is faster than 90% of
            // the player. Example: player speed 4000 gives a threshold of 3600.
            if (rival.forwardSpeed > player.forwardSpeed * 9 / 10) {
               rival.move();
               rivalMoved = 1;
               boostTimer = 960;
            }
         } else {
            // On the trail the rival is slowed; on the player's own record (position 0) it may
            // keep to or change the player's lane.
            slowTimer = 1440;
            if (rivalTrailPos == 0) {
               if (laneMode != 2) {
                  laneMode = 1;
               }

               if (rival.roadPos[2] == 0 && player.roadPos[2] == 0 && rival.angleIndex == player.angleIndex) {
                  if (absAheadDist < carSizes[1] * 2) {
                     slowTimer = 0;
                     // Close beside the player on the same heading it tries to cut into the
                     // player's lane when cooldown is 0, its speed is above 3840 and the player is
                     // not in mode 6; the cooldown becomes 40 minus completed levels.
                     if (cooldown == 0 && rival.forwardSpeed > 3840 && player.mode != 6) {
                        desiredLane = player.currentLane;
                        cooldown = (byte)(40 - readInt(this.saveData, 30));
                     }
                  } else if (aheadDist < 0) {
                     // 3 to 10 lengths behind, it slows less (720) and picks the other lane; ahead
                     // of the player it gets an extra move.
                     if (absAheadDist < carSizes[1] * 10 && absAheadDist > carSizes[1] * 3) {
                        slowTimer = 720;
                        if (laneMode != 2) {
                           desiredLane = (byte)(player.currentLane == 0 ? 1 : 0);
                        }
                     }
                  } else {
                     rival.move();
                     rivalMoved = 1;
                  }
               }
            } else if (rivalTrailPos > 1 && laneMode == 1) {
               laneMode = 0;
            }
         }
      }
   }

   private void updateRivalInteraction() {
      // Resolves a contact between the player and the rival; skipped while wrecked, outside
      // driving, in player mode 6, while the rival spins, or with either car in mode 3.
      if (wreckFrame == -1 && playState == 0 && player.mode != 6 && rival.spinTimer == -1) {
         if (player.mode == 3 || rival.mode == 3) {
            return;
         }

         int taxiKeep = 8;
         int rivalKeep = 8;
         int frontX = rival.posX + rival.dirX;
         int frontY = rival.posY + rival.dirY;
         int backX = rival.posX - rival.dirX;
         int backY = rival.posY - rival.dirY;
         int radiusSq = carSizes[rival.carKind << 1] * carSizes[rival.carKind << 1];
         byte contact;
         if ((contact = player.checkSides(frontX, frontY, backX, backY, radiusSq)) == 0) {
            return;
         }

         // Sideways contact (kinds 1 and 2, by the lateral sign) when the rival is more than a
         // quarter car size to the side and within four car sizes along the heading; otherwise 3
         // when the rival is ahead or level, 4 when it is behind.
         if (absLateralDist > carSizes[0] >> 2 && absAheadDist <= carSizes[0] << 2) {
            player.contactKind = 2;
            if (lateralDist < 0) {
               player.contactKind = 1;
            }
         } else {
            player.contactKind = 3;
            if (aheadDist < 0) {
               player.contactKind = 4;
            }
         }

         player.contactTimer = 7;
         // With power-up 2 any contact except kind 4 knocks the rival away, with an 18% chance of
         // a message.
         if (player.contactKind != 4 && powerUp == 2) {
            rival.knockTimer = 0;
            rival.angleIndex = player.spinAngle;
            if (randomUpTo(10) < 2) {
               showMessage((byte)(randomUpTo(1) + 18), false);
            }

            return;
         }

         // Kind 3 recoils and pushes the player, kind 4 the rival; side contacts push one car and
         // send the other to the opposite lane.
         if (player.contactKind == 3) {
            taxiKeep = 7;
            player.startRecoil();
            player.applyKick(rival.acrossX, rival.acrossY);
            player.kicked = 1;
         } else if (player.contactKind == 4) {
            rivalKeep = 2;
            rival.startRecoil();
            rival.applyKick(player.acrossX, player.acrossY);
            rival.kicked = 1;
         } else {
            taxiKeep = 7;
            rivalKeep = 2;
            player.kicked = 1;
            rival.kicked = 1;
            int kickTaxi = 0;
            // The player is pushed only when both shift the same way and the rival is at least as
            // far from the centre line.
            if (rival.shiftDir * player.shiftDir > 0 && rival.centreDistance >= player.centreDistance) {
               kickTaxi = 1;
            }

            if (kickTaxi == 0) {
               rival.applyKick(player.acrossX, player.acrossY);
               player.targetLane = (byte)(rival.targetLane == 0 ? 1 : 0);
            } else {
               player.applyKick(rival.acrossX, rival.acrossY);
               rival.targetLane = (byte)(player.targetLane == 0 ? 1 : 0);
            }

            // Ramming costs health at most once until ramTimer runs out, and power-up 1 prevents
            // it. Damage is 50 + 60·(speed - 1920)/3840: speed 5760 costs 110, speed 1920 costs
            // 50.
            if (ramTimer == -1 && powerUp != 1) {
               if (player.hitHealth < 400) {
                  showMessage((byte)(randomUpTo(1) + 12), false);
               }

               player.hitHealth -= 50 + 60 * (player.forwardSpeed - 1920) / 3840;
               ramTimer = 0;
            }
         }

         // Keep factors are eighths: 7 keeps 87.5% and 2 keeps 25%. Example: player speed 4000
         // becomes 3500; the player never drops below 1920.
         player.forwardSpeed = player.forwardSpeed * taxiKeep / 8;
         if (player.forwardSpeed < 1920) {
            player.forwardSpeed = 1920;
         }

         rival.forwardSpeed = rival.forwardSpeed * rivalKeep / 8;
         desiredLane = (byte)(player.currentLane == 0 ? 1 : 0);
         cooldown = (byte)(40 - readInt(this.saveData, 30));
      }
   }

   private void updateRivalLane() {
      // Turns desiredLane into a steering mode for rivals not in modes 1–3 and not being pushed: 4
      // toward lane 1 and 5 toward lane 0. Inside the desired lane it keeps centreDistance between
      // 12 and 24 by steering back.
      if (rival.mode != 2
         && rival.mode != 1
         && rival.mode != 3
         && rival.kicked == 0) {
         rival.mode = 0;
         if (rival.currentLane != -1 && rival.lockTimer == 0 && rival.kicked == 0) {
            if (desiredLane != rival.currentLane) {
               if (desiredLane == 1) {
                  rival.mode = 4;
               } else if (desiredLane == 0) {
                  rival.mode = 5;
               }
            } else if (desiredLane == 0) {
               if (rival.centreDistance > 24) {
                  rival.mode = 4;
               } else if (rival.centreDistance < 12) {
                  rival.mode = 5;
               }
            } else if (desiredLane == 1) {
               if (rival.centreDistance > 24) {
                  rival.mode = 5;
               } else if (rival.centreDistance < 12) {
                  rival.mode = 4;
               }
            }
         }
      }
   }


    /**
     * Rebuilds the entries of the current menu bar; 127 keeps the selected entry.
     */
    private void showMenu(byte entry) {
        // The main menu is reset to 7 entries on every rebuild; the check at the end may drop it
        // to 6.
        menuSizes[0] = 7;
        if (entry != 127) {
            menuEntry = entry;
        }
        // menuStart is the index of the current menu's first label: the sizes of the menus before
        // it, plus 1 for any menu after the main one.
        menuStart = 0;
        // offIndex points past all menu labels, where the on/off suffixes sit.
        int offIndex = 1;
        for (int i = 0; i < menuSizes.length; i++) {
            offIndex += menuSizes[i];
            if (i < currentMenu) {
                menuStart += menuSizes[i];
            }
        }
        if (currentMenu != 0) {
            ++menuStart;
        }
        // While labels are built, the language menu's size is swapped for the number of offered
        // languages and restored afterwards.
        byte saveHeader = menuSizes[2];
        menuSizes[2] = localeCount;
        showLeftIcon = 1;
        showRightIcon = 1;
        for (int i = 0; i < menuSizes[currentMenu]; ++i) {
            // Options entries 0 and 2 show their label plus the on/off suffix: sound from
            // saveData[0] and tips from bit 0 of saveData[34].
            if (currentMenu == 1) {
                if (i == 0) {
                    menuLabels[menuStart + i] = new StringBuffer().append(
                            readEntry(languageText, (byte) (menuStart + i), (byte) 1))
                            .append(menuLabels[offIndex + instance.saveData[0]]).toString();
                }
                if (i == 2) {
                    menuLabels[menuStart + i] = new StringBuffer().append(
                            readEntry(languageText, (byte) (menuStart + i), (byte) 1))
                            .append(menuLabels[offIndex + (readInt(saveData, 34) & 1)]).toString();
                }
                continue;
            }
            if (currentMenu == 2) {
                // The language menu lists only offered languages: visible entry i is the i-th
                // language whose languageOffered flag is 1.
                int visibleIndex = -1;
                for (byte lang = 0; lang < languageOffered.length; ++lang) {
                    if (languageOffered[lang] == 1) {
                        ++visibleIndex;
                    }
                    if (visibleIndex == i) {
                        menuLabels[i] = readEntry(languageText, (byte) (menuStart + lang), (byte) 1);
                        break;
                    }
                }
                continue;
            }
            menuLabels[i] = readEntry(languageText, (byte) (menuStart + i), (byte) 1);
        }
        menuSizes[2] = saveHeader;
        // The bar restarts centred at x 88 below the screen (y 208) and slides up (motion 3).
        barX = 88;
        barY = 208;
        barTargetX = 0;
        barMotion = 3;
        spriteIndex = 6;
        // The main menu keeps its seventh entry only when the language key starts with "es" and a
        // particular application property is present. Otherwise it has 6 entries and spriteIndex 5
        // names the about entry, whose label is taken from the next text line.
        if (currentMenu == 0
                && (!readEntry(localeKeys, currentLanguage, (byte) 0).startsWith("es")
                        || midlet.getAppProperty("teletienda") == null)) {
            menuSizes[0] = 6;
            spriteIndex = 5;
        }
        if (spriteIndex == 5) {
            menuLabels[spriteIndex] = readEntry(languageText, (byte) (menuStart + spriteIndex + 1), (byte) 1);
        }
    }

    private void initHelpScreen() {
        currentPage = firstPage;
        pageStep = 0;
        pageX = 352;
        pageTargetX = 88;
        slideY = 208;
        barX = 88;
        barMotion = 3;
        barY = 208;
        showLeftIcon = 0;
        showRightIcon = 1;
    }

    /**
     * Scrolls the bottom menu bar and reacts to the soft keys.
     */
    private void updateMenuBar() {
        byte count = menuSizes[currentMenu];
        if (barMotion == 0) {
            // Soft keys hide the bar (motion 4) and remember which key was used; confirmChoice
            // runs when the bar is fully down.
            if (pendingKey == KEY_SOFTKEY1) {
                barMotion = 4;
                pendingAction = 1;
                pendingKey = 0;
            } else if (pendingKey == KEY_SOFTKEY2) {
                barMotion = 4;
                pendingAction = 2;
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM4) {
                // Moving left targets the x at which the previous label becomes centred: half the
                // widths of the previous (style 160) and current (style 0) labels.
                int previous = (menuEntry + (count - 1)) % count;
                barTargetX = (short) (barX + (textWidth(menuLabels[menuStart + previous], 160)
                        + textWidth(menuLabels[menuStart + menuEntry], 0)) / 2);
                barMotion = 1;
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM6) {
                int next = (menuEntry + 1) % count;
                barTargetX = (short) (barX - (textWidth(menuLabels[menuStart + next], 160)
                        + textWidth(menuLabels[menuStart + menuEntry], 0)) / 2);
                barMotion = 2;
                pendingKey = 0;
            }
        } else if (barMotion == 1) {
            // Each step covers half of the remaining distance, at least 1 pixel: from 88 toward
            // 128 the steps are 20, 10, 5, 2 and so on. On arrival the selection changes and barX
            // returns to 88 with the new labels.
            if (barX == barTargetX) {
                menuEntry = (byte) ((menuEntry + (count - 1)) % count);
                barX = 88;
                barMotion = 0;
            } else barX += (short) Math.max((barTargetX - barX) / 2, 1);
        } else if (barMotion == 2) {
            if (barX == barTargetX) {
                menuEntry = (byte) ((menuEntry + 1) % count);
                barX = 88;
                barMotion = 0;
            } else barX -= (short) Math.max((barX - barTargetX) / 2, 1);
        } else if (barMotion == 3) {
            // Slides up 5 pixels per tick from 208: 203, 198, 193, then snaps to 191.
            if (barY > 196) barY -= 5;
            else {
                barY = 191;
                barMotion = 0;
            }
        } else if (barMotion == 4) {
            // Slides down to 208 and only then runs the chosen action.
            if (barY < 208) barY += 5;
            else {
                barY = 208;
                confirmChoice();
            }
        }
    }

    /**
     * Runs the action of the selected menu bar entry.
     */
    private void confirmChoice() {
        if (currentMenu == 0) {
            // Main menu: the right soft key or entry 4 asks about exiting; 0 opens help, 1
            // continues a saved game or shows notice 3, 2 starts a new game, 3 opens the options,
            // and the about and promotional entries open their screens.
            if (pendingAction == 2 || menuEntry == 4) openModal(1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
            else if (menuEntry == 0) pendingScreen = 7;
            else if (menuEntry == 1) {
                level = 0;
                driverChoice = 0;
                // Continue resumes the saved level and driver at the level intro.
                if (continueFlag[0] == 1 && readInt(saveData, 10) != -1) {
                    level = (byte) readInt(saveData, 10);
                    driverChoice = (byte) readInt(saveData, 14);
                    pendingScreen = 3;
                } else openModal(3, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
            } else if (menuEntry == 2) {
                // With a saved game, box 2 asks before the new game overwrites it; its target 127
                // leads from the menu to the driver choice.
                if (continueFlag[0] == 1) openModal(2, (byte) 1, (byte) 127, (byte) 1, (byte) 1);
                else {
                    pendingScreen = 127;
                    resetTips();
                }
            } else if (menuEntry == 3) openMenu((byte) 1);
            else if (menuEntry == spriteIndex) pendingScreen = 10;
            else if (menuEntry == 5) pendingScreen = 9;
        } else if (currentMenu == 1) {
            // Options: the right soft key saves the settings and returns to the main menu.
            if (pendingAction == 2) {
                saveRecord("S", saveData, 38);
                openMenu((byte) 0);
            } else if (menuEntry == 0) {
                // Toggles sound; switching it off stops audio at once.
                instance.saveData[0] ^= 1;
                if (instance.saveData[0] == 0) {
                    stopAudio();
                } else {
                    requestMusic(1);
                }
                showMenu((byte) 127);
            } else if (menuEntry == 1) openMenu((byte) 2);
            else if (menuEntry == 2) {
                // Toggles tips; writing 0 or 1 also clears the seen bits 1–10, and switching on
                // resets the session's tip state.
                int i = readInt(this.saveData, 34);
                if ((i & 1) != 0) {
                    i = 0;
                } else {
                    i = 1;
                    resetTips();
                }
                writeInt(i, this.saveData, 34);
                showMenu((byte) 127);
            }
        } else if (currentMenu == 2) {
            // Maps the visible entry back to a language index, counting only offered languages.
            int visibleIndex = -1;
            for (byte i = 0; i < languageOffered.length; ++i) {
                if (languageOffered[i] == 1) {
                    ++visibleIndex;
                }
                if (visibleIndex == menuEntry) {
                    currentLanguage = i;
                    break;
                }
            }
            // The left soft key commits: the choice is saved, and the texts, menu labels and help
            // lines are reloaded in the new language.
            if (pendingAction == 1) {
                writeInt(currentLanguage, saveData, 6);
                saveRecord("S", saveData, 38);
                loadLanguageText();
                loadMenuLabels();
                byte helpLineCount = 0;
                for (int index = 0; index < helpPageLines.length; ++index) {
                    helpLineCount += helpPageLines[index];
                }
                helpLines = readStrings(helpLineCount, (byte) 2);
            }
            if (pendingAction == 1) openMenu((byte) 0);
            else openMenu((byte) 1);
        }
        pendingAction = 0;
    }

    /**
     * Builds the dialog hint collection.
     */
    private void loadMenuLabels() {
        // Allocates one label per entry of all menus plus 3 + (7 - menuSizes[0]) further lines and
        // reads them in order from text section 1; the extra lines include the on/off suffixes
        // that showMenu appends.
        int i = 0;
        for (int index = 0; index < menuSizes.length; ++index) {
            i += menuSizes[index];
        }
        menuLabels = new String[i += 3 + (7 - menuSizes[0])];
        for (byte entry = 0; entry < i; ++entry) {
            menuLabels[entry] = readEntry(languageText, entry, (byte) 1);
        }
    }

    private void updateHelpScreen() {
        // The page first slides up 15 pixels a tick; then its text moves 20 pixels a tick toward
        // pageTargetX.
        if (slideY > 15) {
            slideY -= 15;
        } else {
            slideY = 0;
            if (Math.abs(pageTargetX - pageX) > 20) {
                int direction = (pageTargetX - pageX) / Math.abs(pageTargetX - pageX);
                pageX = (short) (pageX + direction * 20);
            } else {
                pageX = pageTargetX;
            }
        }
        if (pageX == pageTargetX) {
            // A page that left to -176 is swapped for the next or previous one, which enters from
            // 352 toward the centre 88.
            if (pageX == -176) {
                currentPage = (byte) (currentPage + pageStep);
                pageStep = 0;
                pageX = 352;
                pageTargetX = 88;
                return;
            }
            // Soft keys return to the main menu; 2 and 8 turn pages within 0–9.
            if (pendingKey == KEY_SOFTKEY1) {
                pendingAction = 1;
                pendingScreen = 1;
                idleTimer = 0;
                pendingKey = 0;
            } else if (pendingKey == KEY_SOFTKEY2) {
                pendingAction = 2;
                pendingScreen = 1;
                idleTimer = 0;
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM2) {
                if (currentPage != 0) {
                    pageStep = -1;
                    pageX = 88;
                    pageTargetX = -176;
                    pendingKey = 0;
                }
            } else if (pendingKey == KEY_NUM8 && currentPage < 9) {
                pageStep = 1;
                pageX = 88;
                pageTargetX = -176;
                pendingKey = 0;
            }
        }
    }

    private void initGamesScreen() {
        // The screen enters from below (slideY 208) and the first page from the right (352).
        currentPage = firstPage;
        pageStep = 0;
        pageX = 352;
        pageTargetX = 88;
        slideY = 208;
        barX = 88;
        barMotion = 3;
        barY = 208;
        showLeftIcon = 1;
        showRightIcon = 1;
    }

    private void drawGamesScreen() {
        canvasGraphics.setColor(11184810);
        canvasGraphics.fillRect(0, slideY, 176, 208 + slideY);
        canvasGraphics.setColor(5570611);
        canvasGraphics.fillRect(0, slideY, 176, 16);
        String title = "Otros Juegos";
        if (currentPage > 0) {
            title = gameNames[currentPage - 1];
        }
        drawAligned(title, 88, 2 + slideY + 0, 1, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 188, 176, 20);
        if (slideY == 0) {
            // Rows fan in: while sliding in from the right a row's x is max(pageX + 20·row, 88),
            // so each lower row trails by 20 pixels. Pages after the first end with an icon below
            // the text.
            for (int row = 0; row < promoTexts[currentPage].length + 1; ++row) {
                int x = pageX;
                if (pageX > 88) x = Math.max(pageX + row * 20, 88);
                else if (pageX < 88) x = Math.min(pageX + row * 20, 88);
                if (row < promoTexts[currentPage].length)
                    drawAligned(promoTexts[currentPage][row], 7 + x, 28 + row * 22, 1, 160);
                if (currentPage > 0 && row == promoTexts[currentPage].length) {
                    canvasGraphics.setClip(0, 0, 176, 208);
                    canvasGraphics.clipRect(0, 0, 176, 208);
                    canvasGraphics.drawImage(iconList[currentPage - 1],
                            x - (iconList[currentPage - 1].getWidth() >> 1), 28 + row * 22, 0);
                }
            }
        }
        drawMenuBar();
        if (currentPage > 0) drawAligned("^", 88, 188, 1, 160);
        if (currentPage < 3) drawAligned("_", 88, 193, 1, 160);
    }

    private void updateGamesScreen() {
        // Same page mechanics as the help screen with pages 0–3. The left soft key requests exit
        // and asks the platform to open a link, then returns to the main menu.
        if (slideY > 15) {
            slideY -= 15;
        } else {
            slideY = 0;
            if (Math.abs(pageTargetX - pageX) > 20) {
                int direction = (pageTargetX - pageX) / Math.abs(pageTargetX - pageX);
                pageX = (short) (pageX + direction * 20);
            } else {
                pageX = pageTargetX;
            }
        }
        if (pageX == pageTargetX) {
            if (pageX == -176) {
                currentPage = (byte) (currentPage + pageStep);
                pageStep = 0;
                pageX = 352;
                pageTargetX = 88;
                return;
            }
            if (pendingKey == KEY_SOFTKEY1) {
                try {
                    exiting = true;
                    midlet.platformRequest("http://games.example/index.php?ref=store");
                } catch (Exception exc) {
                }
                pendingAction = 1;
                pendingScreen = 1;
                idleTimer = 0;
                pendingKey = 0;
            } else if (pendingKey == KEY_SOFTKEY2) {
                pendingAction = 2;
                pendingScreen = 1;
                idleTimer = 0;
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM2) {
                if (currentPage != 0) {
                    pageStep = -1;
                    pageX = 88;
                    pageTargetX = -176;
                    pendingKey = 0;
                }
            } else if (pendingKey == KEY_NUM8 && currentPage < 3) {
                pageStep = 1;
                pageX = 88;
                pageTargetX = -176;
                pendingKey = 0;
            }
        }
    }

    private void initAboutScreen() {
        // The name and vendor lines come from the application properties when present.
        pageX = 352;
        pageTargetX = 88;
        slideY = 208;
        barX = 88;
        barMotion = 3;
        barY = 208;
        showRightIcon = 1;
        showLeftIcon = 0;
        if (midlet.getAppProperty("MIDlet-Name") != null)
            aboutLines[0] = midlet.getAppProperty("MIDlet-Name");
        if (midlet.getAppProperty("MIDlet-Vendor") != null)
            aboutLines[3] = midlet.getAppProperty("MIDlet-Vendor");
    }

    private void updateAboutScreen() {
        // Only the right soft key is handled, returning to the main menu.
        if (slideY > 15) {
            slideY -= 15;
        } else {
            slideY = 0;
            if (Math.abs(pageTargetX - pageX) > 20) {
                int direction = (pageTargetX - pageX) / Math.abs(pageTargetX - pageX);
                pageX = (short) (pageX + direction * 20);
            } else {
                pageX = pageTargetX;
            }
        }
        if (pageX == pageTargetX) {
            if (pageX == -176) {
                currentPage = (byte) (currentPage + pageStep);
                pageStep = 0;
                pageX = 352;
                pageTargetX = 88;
                return;
            }
            if (pendingKey == KEY_SOFTKEY2) {
                pendingAction = 2;
                pendingScreen = 1;
                idleTimer = 0;
                pendingKey = 0;
            }
        }
    }

    private void drawAboutScreen() {
        // The lines are spaced 22 pixels apart; the contact line from an application property
        // follows below.
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.clipRect(0, 0, 176, 208);
        canvasGraphics.setColor(11184810);
        canvasGraphics.fillRect(0, slideY, 176, 208 + slideY);
        canvasGraphics.setColor(5570611);
        canvasGraphics.fillRect(0, slideY, 176, 16);
        drawAligned(readEntry(languageText, (byte) 8, (byte) 0), 88, 2 + slideY + 0, 1, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 188, 176, 20);
        if (slideY == 0) {
            short x = 0;
            int i;
            for (i = 0; i < aboutLines.length; ++i) {
                x = pageX;
                drawAligned(aboutLines[i], x + 2, 27 + i * MENU_GAP + (0 << 1), 1, 160);
            }
            String string = "";
            if (midlet.getAppProperty("mailAbout") != null) string = midlet.getAppProperty("mailAbout");
            drawAligned(string, x + 2, 27 + i * 18, 1, 160);
        }
        drawMenuBar();
    }

    /**
     * Reads count strings from the given section of the text resource.
     */
    private String[] readStrings(byte count, byte section) {
        String[] result = new String[count];
        for (byte i = 0; i < count; ++i) {
            result[i] = readEntry(languageText, i, section);
        }
        return result;
    }

    /**
     * Returns one line of a text resource: skips `section` '|'-separated sections,
     * then `line` lines, and reads up to the next '\r'.
     */
    private static String readEntry(byte[] source, byte line, byte section) {
        String strLine = "";
        byte[] oneByte = new byte[1];
        int index = 0;
        byte count = 0;
        while (count != section) {
            if (source[index] == '|') {
                count++;
            }
            index++;
        }
        count = 0;
        while (count != line) {
            if (source[index] == 0x0a) {
                count++;
            }
            index++;
        }
        while (source[index] != '\r') {
            oneByte[0] = source[index++];
            strLine = strLine + new String(oneByte);
        }
        return strLine;
    }

    static int distanceSq(int side, int vx, int vy, int px, int py, int x, int y) {
        // Squared distance from (px + vx·side, py + vy·side) to (x, y) in pixels with y doubled;
        // side ±1 picks a car's front or back point.
        int dx = px + vx * side - x >> 8;
        int dy = py + vy * side - y >> 7;
        return dx * dx + dy * dy;
    }

    protected final void keyReleased(int keyCode) {
        // While driving, releasing any key ends the held action.
        if (currentScreen == 4) {
            pendingKey = 0;
            player.releaseKeys();
        }
    }

    /**
     * Maps soft and direction keys to the numeric key codes the screens expect.
     */
    protected final void keyPressed(int keyCode) {
        // The middle soft key acts as the left soft key outside driving and in the pause menu;
        // while driving it becomes key 5.
        if (keyCode == KEY_SOFTKEY3 && (currentScreen != 4 || pauseOpen != 0)) {
            keyCode = KEY_SOFTKEY1;
        }
        if (keyCode != KEY_SOFTKEY1 && keyCode != KEY_SOFTKEY2) {
            if (keyCode == KEY_DOWN_ARROW) {
                pendingKey = KEY_NUM8;
            } else if (keyCode == KEY_UP_ARROW) {
                pendingKey = KEY_NUM2;
            } else if (keyCode == KEY_LEFT_ARROW) {
                pendingKey = KEY_NUM4;
            } else if (keyCode == KEY_RIGHT_ARROW) {
                pendingKey = KEY_NUM6;
            } else if (keyCode == KEY_SOFTKEY3) {
                pendingKey = KEY_NUM5;
            } else {
                // Other keys keep their code cut to a byte.
                pendingKey = (byte) keyCode;
            }
            // Result pages 5 and 6 advance on any other key after their first 3 ticks.
            if (pauseOpen == 0 && screenTicks > 3 && (currentScreen == 6 || currentScreen == 5)) {
                pendingScreen = 127;
                pendingKey = 0;
            }
        } else {
            pendingKey = keyCode;
            // On the menu and help screens a soft key only triggers a repaint here; the update
            // then handles it.
            if (currentScreen == 1 || currentScreen == 7) {
                repaint();
                return;
            }
            if ((currentScreen == 5 || currentScreen == 6) && screenTicks > 1) {
                pendingScreen = 127;
                pendingKey = 0;
            }
        }
    }

    private boolean checkHeader() {
        // Compares the stored header marker with the value initSettings writes.
        return readInt(saveData, 2) == 1172747858;
    }

    final int getFrameOffset(int frameIndex, int offset) {
        // Frame 0 stands for 0 on the first level and 5 on later ones; the result is frameTable of
        // that index plus offset.
        if (frameIndex == 0) {
            frameIndex = level == 0 ? 0 : 5;
        }
        return frameTable[frameIndex] + offset;
    }

    private void buildTileImages() {
        // Every tile frame becomes an Image once, each with its own palette from tilePalettes.
        for (int i = 0; i < tilePalettes.length; i++) {
            buildImages(((tileGroup & 0xffff0000) >> 16) + i, 1, instance.getPalette(tileColors, tilePalettes[i]));
        }
    }

    /**
     * Projects coordinates through trigTable.
     */
    private int projectPoint(int x, int y, int angle, int originX, int originY) {
        // cos·dx - sin·dy in 2.14 fixed point, with x in pixels (>> 8) and y doubled (>> 7), gives
        // pixels along the heading. Example: heading 0 and a point 10 pixels to the right of the
        // origin give (16384·10) >> 14 = 10.
        return trigTable[angle << 1] * (x - originX >> 8) + -trigTable[(angle << 1) + 1] * (y - originY >> 7) >> 14;
    }

    /**
     * Draws the bottom bar with the scrolling menu entries and the soft key icons.
     */
    private void drawMenuBar() {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.clipRect(0, 0, 176, 208);
        // The menu background image is drawn on the menu's first tick or on a full repaint.
        if (showMenuBar && (screenTicks == 1 || repaintAll) && currentScreen == 1) {
            canvasGraphics.drawImage(splashImage, 0, 0, 0);
        }
        // On the first tick only the background is laid; bar and icons follow from the next frame.
        if (screenTicks != 1) {
            if (showMenuBar) {
                canvasGraphics.setColor(5570611);
                canvasGraphics.fillRect(0, 188, 176, 20);
                int leftFont = 0;
                int centerFont = 160;
                int rightFont = 0;
                if (menuLabels != null) {
                    int width;
                    // halfWidth rounds up: a 25-pixel label gives 13.
                    int halfWidth = (width = textWidth(menuLabels[menuStart + menuEntry], 160)) % 2 + width / 2;
                    byte count = menuSizes[currentMenu];
                    int next = (menuEntry + 1) % count;
                    int previous = (menuEntry + count - 1) % count;
                    byte current = menuEntry;
                    // During a slide the label beyond the incoming one is drawn too, and the style
                    // 160 highlight moves to the incoming label.
                    if (barMotion == 1) {
                        int beforePrevious = (menuEntry + count - 2) % count;
                        int offset = (halfWidth = (width = textWidth(menuLabels[menuStart + menuEntry], 0)) % 2 + width / 2)
                                + textWidth(menuLabels[menuStart + previous], 160);
                        drawAligned(menuLabels[menuStart + beforePrevious], barX - offset + width % 2, barY - 1, 8, 0);
                        leftFont = 160;
                        centerFont = 0;
                    } else if (barMotion == 2) {
                        int afterNext = (menuEntry + 2) % count;
                        width = textWidth(menuLabels[menuStart + menuEntry], 0);
                        int offset = (halfWidth = width % 2 + width / 2) + textWidth(menuLabels[menuStart + next], 160);
                        drawAligned(menuLabels[menuStart + afterNext], barX + offset, barY - 1, 4, 0);
                        rightFont = 160;
                        centerFont = 0;
                    }
                    // Previous label right-aligned left of the selected one, next label
                    // left-aligned right of it, selected label centred at barX.
                    drawAligned(menuLabels[menuStart + previous], barX - halfWidth + width % 2, barY - 1, 8, leftFont);
                    drawAligned(menuLabels[menuStart + next], barX + halfWidth, barY - 1, 4, rightFont);
                    drawAligned(menuLabels[menuStart + current], barX, barY - 1, 1, centerFont);
                }
            }
            // Soft key icons: 6 and 8 normally, 7 and 9 for the key just used, and 10 or 11 on the
            // right on the main menu unless a screen change is queued.
            int leftIcon = 0;
            int rightIcon = 2;
            if (pendingAction == 1) {
                leftIcon++;
            } else if (pendingAction == 2) {
                rightIcon++;
            }
            if (currentScreen == 1 && currentMenu == 0 && pendingScreen != 127 && showMenuBar) {
                rightIcon += 2;
            }
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.clipRect(0, 0, 176, 208);
            if (showLeftIcon == 1) {
                iconSprite = ((iconGroup & 0xffff0000) >> 16) + (6 + leftIcon);
                drawSprite(canvasGraphics, -1, 188, iconSprite, 0, instance.getPalette(iconColors, 5));
            }
            if (showRightIcon == 1) {
                iconSprite = ((iconGroup & 0xffff0000) >> 16) + (6 + rightIcon);
                drawSprite(canvasGraphics, 157, 188, iconSprite, 0, instance.getPalette(iconColors, 5));
            }
            // paintScene clears showMenuBar before each paint of a non-menu screen; it is restored
            // here after drawing.
            showMenuBar = true;
        }
    }




	private void drawScene() {
		// Paints the driving view in layers: HUD, map, lower decorations, items, home and
		// destination markers, cars in drawList order, upper decorations, then bonus, wreck and
		// passenger-count effects. Everything is clipped to the 168×168 view at (4, 40) and offset
		// by (4, 40) minus the camera; nothing is drawn while sceneHidden.
		if (!sceneHidden) {
			resetClip();
			drawGameHud();
			canvasGraphics.setClip(4, 40, VISIBLE_W, VISIBLE_H);
			canvasGraphics.clipRect(4, 40, VISIBLE_W, VISIBLE_H);
			this.drawMap();
			this.drawDecorations((byte) 0);

			for (int n = 0; n < visibleItemCount; ++n) {
				int screenX = this.visibleItems[n * 3] - this.cameraX + 4;
				int screenY = this.visibleItems[n * 3 + 1] - this.cameraY + 40;
				// the sprite bank base is kept in the upper 16 bits
				this.spriteIndex = 35 + (this.hudGroup & -65536) / 65536;

				// Items are centred on their position: base sprite 35 in palette 13, then the item
				// sprite 36 + type placed using iconOffsets[24] and [25], in palette 9 for types
				// above 3 and 8 otherwise.
				int drawX = screenX - (instance.spriteWidths[this.spriteIndex] >> 1);
				int drawY = screenY - (instance.spriteHeights[this.spriteIndex] >> 1);

				drawSprite(canvasGraphics, drawX, drawY, this.spriteIndex, 0, instance.getPalette(hudColors, 13));
				int itemType = this.itemSlots[this.visibleItems[n * 3 + 2]] & 15;
				this.spriteIndex = 36 + itemType + ((this.hudGroup & -65536) / 65536);

				int labelX = drawX - ((instance.spriteWidths[this.spriteIndex] >> 1) + this.iconOffsets[8 * 3]);
				int labelY = drawY - ((instance.spriteHeights[this.spriteIndex] >> 1) + this.iconOffsets[8 * 3 + 1]);

				int labelFrame = 8;
				if (itemType > 3) {
					++labelFrame;
				}

				drawSprite(canvasGraphics, labelX, labelY, this.spriteIndex, 0, instance.getPalette(this.hudColors, labelFrame));
			}

			this.drawObjectMarker((byte) 31);
			this.drawObjectMarker((byte) 32);

			for (int n = 0; n < this.drawCount; ++n) {
				byte kind = (byte) (this.drawList[n * 2 + 1] & 7);
				short idx = (short) (this.drawList[n * 2 + 1] >> 3);
				// Kind 0 is the player, drawn as wreck sprite 51 once wrecked; 1 is a traffic slot
				// and 2 the rival.
				if (kind == 0) {
					if (this.wreckFrame == -1) {
						this.player.draw();
					} else {
						int playerX = (this.player.posX >> 8) - this.cameraX + 4;
						int playerY = (this.player.posY >> 8) - this.cameraY + 40;
						this.spriteIndex = 51 + (this.hudGroup & -65536) / 65536;
						short spriteW = instance.spriteWidths[this.spriteIndex];
						short spriteH = instance.spriteHeights[this.spriteIndex];

						drawSprite(canvasGraphics, playerX - (spriteW >> 1), playerY - (spriteH >> 1), spriteIndex, 0, instance.getPalette(hudColors, 6));
					}
				} else if (kind == 1) {
					this.actors[idx].draw();
				} else if (kind == 2) {
					this.rival.draw();
				}
			}
			drawDecorations((byte) 1);
			// A wreck cancels the bonus effect.
			if (this.wreckFrame != -1) {
				this.bonusState = -1;
			}
			// The bonus effect lasts 16 paints; its sprite shows for the first 6, changing frame
			// after the second.
			if (this.bonusState >= 0) {
				int px = (this.player.posX >> 8) - this.cameraX + 4;
				int py = (this.player.posY >> 8) - this.cameraY + 40 - 20;
				int off = 0;
				if (this.bonusState > 1) {
					off = 1;
				}
				if (this.bonusState < 6) {

					this.spriteIndex = 46 + (this.hudGroup & -65536) / 65536 + off;
					short w = instance.spriteWidths[this.spriteIndex];
					short h = instance.spriteHeights[this.spriteIndex];
					drawSprite(canvasGraphics, px - (w >> 1), py - (h >> 1), spriteIndex, 0, instance.getPalette(hudColors, 2));
				}
				++this.bonusState;
				if (this.bonusState > 15) {
					this.bonusState = -1;
				}
			}

			// Advanced once per paint: stage 0 for frames 0–1, 1 for 2–3, 2 from 4, and the burst
			// sprite shows for frames 0–7. Two debris sprites leave the car's ends: x spreads by
			// wreckFrame·900/256 and height wreckFrame·(4500 - 450·wreckFrame)/256 peaks at 43
			// pixels at frame 5 and returns to 0 at frame 10; they flip every other tick.
			if (this.wreckFrame >= 0) {
				int px = (this.player.posX >> 8) - this.cameraX + 4;
				int py = (this.player.posY >> 8) - this.cameraY + 40 - 5;
				byte stage = 0;

				if (this.wreckFrame > 1) {
					stage = 1;
				}

				if (this.wreckFrame > 3) {
					++stage;
				}

				if (this.wreckFrame < 8) {

					this.spriteIndex = 53 + (this.hudGroup & -65536) / 65536 + stage;
					short spriteW = instance.spriteWidths[this.spriteIndex];
					short spriteH = instance.spriteHeights[this.spriteIndex];
					drawSprite(canvasGraphics, px - (spriteW >> 1), py - (spriteH >> 1), spriteIndex, 0, instance.getPalette(hudColors, 4));
				}

				int dxFlame = this.wreckFrame * 900 >> 8;
				int dyFlame = this.wreckFrame * (4500 - this.wreckFrame * 450) >> 8;
				int flip = 0;

				if (this.screenTicks % 2 == 0) {
					flip = DirectGraphics.FLIP_HORIZONTAL;
				}

				int rx = (this.player.posX + this.player.dirX >> 8) - this.cameraX + 4;
				int ry = (this.player.posY + this.player.dirY >> 8) - this.cameraY + 40;
				this.spriteIndex = 22 + (this.hudGroup & -65536) / 65536;

				drawSprite(canvasGraphics, rx + dxFlame - (instance.spriteWidths[this.spriteIndex] >> 1), ry - dyFlame, spriteIndex, flip, instance.getPalette(hudColors, 5));

				int lx = (this.player.posX - this.player.dirX >> 8) - this.cameraX + 4;
				int ly = (this.player.posY - this.player.dirY >> 8) - this.cameraY + 40;

				drawSprite(canvasGraphics, lx - dxFlame - (instance.spriteWidths[this.spriteIndex] >> 1), ly - dyFlame, spriteIndex, flip, instance.getPalette(hudColors, 5));
				++this.wreckFrame;
			}

			// The remaining passenger count appears in a box three car sizes ahead of the player,
			// sized to the medium bold font and at least 12 pixels.
			if (this.countPopupTimer != 0) {
				int dxOff = this.carSizes[0] * 3 * this.trigTable[this.player.heading << 1] >> 6;
				int dyOff = -(this.carSizes[0] * 3 * this.trigTable[(this.player.heading << 1) + 1] >> 7);
				int bx = (dxOff + this.player.posX >> 8) - this.cameraX + 4;
				int by = (dyOff + this.player.posY >> 8) - this.cameraY + 40 - 10;

				if (this.driverChoice == 1) {
					canvasGraphics.setColor(16727935);
				} else {
					canvasGraphics.setColor(6289919);
				}

				int boxSize = Math.max(12, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 2);

				canvasGraphics.setClip(bx - boxSize, by - 1, 2 * boxSize, boxSize);
				canvasGraphics.clipRect(bx - boxSize, by - 1, 2 * boxSize, boxSize);
				canvasGraphics.fillRect(bx - boxSize, by - 1, 2 * boxSize, boxSize);
				canvasGraphics.setColor(0);
				canvasGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				canvasGraphics.drawString(Integer.toString(this.passengersLeft), bx,
						by + (boxSize >> 1) - 1 - (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private void drawMap() {
		// Tile-aligned origin and sub-tile offset: camera x 130 gives tileX 120 and tileOffsetX
		// 10.
		this.scrollWorldX = this.cameraX % WORLD_W;
		this.scrollWorldY = this.cameraY % WORLD_H;

		short tileX = (short) (this.scrollWorldX / TILE_SIZE * TILE_SIZE);
		short tileY = (short) (this.scrollWorldY / TILE_SIZE * TILE_SIZE);
		this.tileOffsetX = (byte) (this.scrollWorldX % TILE_SIZE);
		this.tileOffsetY = (byte) (this.scrollWorldY % TILE_SIZE);

		// Full redraw: 15 tiles × 12 = 180 pixels cover the 168-pixel view plus the partial tiles
		// at both edges.
		if (this.redrawMap) {
			this.mapImage = this.mapBufferA;
			this.prevMapImage = this.mapBufferB;
			this.mapGraphics = this.mapGraphicsA;
			this.prevMapGraphics = this.mapGraphicsB;

			this.drawTileBlockAlt(tileX, tileY, 15, 15, -this.tileOffsetX, -this.tileOffsetY);

			canvasGraphics.setClip(0, 0, VIEW_W, VIEW_H);
			canvasGraphics.clipRect(0, 0, VIEW_W, VIEW_H);
			canvasGraphics.drawImage(this.mapImage, 4, 40, 0);
			this.swapBuffers();
			this.redrawMap = false;
		} else {
			// shift the previous frame and redraw only the newly exposed tiles
			mapGraphics.setClip(0, 0, VISIBLE_W, VISIBLE_H);
			mapGraphics.clipRect(0, 0, VISIBLE_W, VISIBLE_H);
			// prevMapImage holds the last frame; drawing it shifted by the eased delta reuses
			// every pixel still in view.
			this.mapGraphics.drawImage(this.prevMapImage, -deltaX, -deltaY, 0);

			int cellX;
			// dx and dy count the 12-pixel tile columns and rows crossed since the last frame;
			// mapCol and mapRow remember the last tile position. Example: camera x from 130 to 154
			// crosses from tile 10 to tile 12, so dx is 2.
			byte dx = (byte) ((cellX = this.cameraX / 12) - this.mapCol);
			if (cellX != this.mapCol) {
				this.mapCol = cellX;
			}

			int cellY;
			byte dy = (byte) ((cellY = this.cameraY / 12) - this.mapRow);
			if (cellY != this.mapRow) {
				this.mapRow = cellY;
			}

			int offX;
			if ((offX = dx * 12) < 0) {
				offX = -offX;
			}

			// The exposed column strip is redrawn at the left or right edge, one tile wider than
			// the tiles crossed to cover the sub-tile offset.
			if (this.deltaX < 0) {
				this.drawTileBlock(tileX, tileY, 1 - dx, 15, -this.tileOffsetX, -this.tileOffsetY);
			} else if (this.deltaX > 0) {
				offX = 0;
				this.drawTileBlock(tileX + VISIBLE_W - dx * 12, tileY, dx + 1, 15,
						VISIBLE_W - (dx * 12 + this.tileOffsetX), -this.tileOffsetY);
			}

			// The exposed row strip follows; offX skips columns the left strip already drew.
			if (this.deltaY < 0) {
				this.drawTileBlockAlt(tileX + offX, tileY, 15 - dx, 1 - dy,
						offX - this.tileOffsetX, -this.tileOffsetY);
			} else if (this.deltaY > 0) {
				this.drawTileBlockAlt(tileX + offX, tileY + VISIBLE_H - dy * 12, 15 - dx, dy + 1,
						offX - this.tileOffsetX, VISIBLE_H - (dy * 12 + this.tileOffsetY));
			}

			canvasGraphics.setClip(0, 0, VIEW_W, VIEW_H);
			canvasGraphics.clipRect(0, 0, VIEW_W, VIEW_H);
			canvasGraphics.drawImage(this.mapImage, 4, 40, 0);
			// The finished frame becomes prevMapImage for the next scroll.
			this.swapBuffers();
		}

		// Deltas are cleared so a repaint without a new update does not shift the map again.
		this.deltaX = 0;
		this.deltaY = 0;
	}

	private void swapBuffers() {
		// Exchanges front and back buffer images and their Graphics together so each pair stays
		// matched.
		Graphics front = this.mapGraphics;
		this.mapGraphics = this.prevMapGraphics;
		this.prevMapGraphics = front;
		Image frontImage = this.mapImage;
		this.mapImage = this.prevMapImage;
		this.prevMapImage = frontImage;
	}

	private void drawTileBlock(int tileX, int tileY, int cols, int rows, int destX,
			int destY) {
		this.mapGraphics.setClip(0, 0, VISIBLE_W, VISIBLE_H);
		this.mapGraphics.clipRect(0, 0, VISIBLE_W, VISIBLE_H);

		for (int col = 0; col < cols; ++col) {
			int worldX = (tileX + col * 12) % WORLD_W;
			int drawX = destX + col * 12;
			int blockCol = worldX / 768;
			int cellCol = worldX % 768 / 96;
			int subCol = worldX % 96 / 12;

			for (int row = 0; row < rows; ++row) {
				int worldY = (tileY + row * 12) % WORLD_H;
				int drawY = destY + row * 12;
				byte code;
				short packed;
				byte flip;

				if ((code = this.cellTable[((this.levelGrid[blockCol + worldY / 384 * 15] & 127) * 4 * 8
						+ (cellCol + worldY % 384 / 96 * 8)) * 2]) < 0) {
					// mirrored cell: read the row backwards and toggle the flip bit
					flip = (byte) ((packed = (short) (this.cellTiles[(byte) (code & 127) * 8 * 8
							+ worldY % 96 / 12 * 8 + 8 - 1 - subCol] >> 5)) & 7 ^ 1);
				} else {
					flip = (byte) ((packed = (short) (this.cellTiles[code * 8 * 8
							+ worldY % 96 / 12 * 8 + subCol] >> 5)) & 7);
				}

				// Frame index from bits 8–15 of the tile word.
				short frameIdx = (short) (packed >> 3 & 255);

				drawSprite(this.mapGraphics, drawX, drawY,
						(this.tileGroup & -65536) / 65536 + frameIdx,
						this.tileTransforms[flip],
						instance.getPalette(tileColors, this.tilePalettes[frameIdx]));
			}
		}

		canvasGraphics.setClip(4, 40, VISIBLE_W, VISIBLE_H);
		canvasGraphics.clipRect(4, 40, VISIBLE_W, VISIBLE_H);
	}

	private void drawTileBlockAlt(int tileX, int tileY, int cols, int rows, int destX,
			int destY) {
		this.mapGraphics.setClip(0, 0, VISIBLE_W, VISIBLE_H);
		this.mapGraphics.clipRect(0, 0, VISIBLE_W, VISIBLE_H);

		for (int row = 0; row < rows; ++row) {
			int worldY = (tileY + row * 12) % WORLD_H;
			int drawY = destY + row * 12;
			int rowBase = worldY / 384 * 15;
			int cellRowBase = worldY % 384 / 96 * 8;
			int subRowBase = worldY % 96 / 12 * 8;

			for (int col = 0; col < cols; ++col) {
				int worldX = (tileX + col * 12) % WORLD_W;
				int drawX = destX + col * 12;
				byte code;
				short packed;
				byte flip;

				if ((code = this.cellTable[((this.levelGrid[rowBase + worldX / 768] & 127) * 4 * 8
						+ (cellRowBase + worldX % 768 / 96)) * 2]) < 0) {
					// mirrored cell: read the row backwards and toggle the flip bit
					flip = (byte) ((packed = (short) (this.cellTiles[(byte) (code & 127) * 8 * 8
							+ subRowBase + 8 - 1 - worldX % 96 / 12] >> 5)) & 7 ^ 1);
				} else {
					flip = (byte) ((packed = (short) (this.cellTiles[code * 8 * 8
							+ subRowBase + worldX % 96 / 12] >> 5)) & 7);
				}

				short frameIdx = (short) (packed >> 3 & 255);

				drawSprite(this.mapGraphics, drawX, drawY,
						(this.tileGroup & -65536) / 65536 + frameIdx,
						this.tileTransforms[flip],
						instance.getPalette(tileColors, this.tilePalettes[frameIdx]));
			}
		}

		canvasGraphics.setClip(4, 40, VISIBLE_W, VISIBLE_H);
		canvasGraphics.clipRect(4, 40, VISIBLE_W, VISIBLE_H);
	}

	private void updateWipe() {
		// Draws one frame of the 5×5 block wipe on top of the current screen; does nothing when no
		// wipe runs.
		if (this.wipeTimer == 0) {
			return;
		}

		resetClip();
		canvasGraphics.setColor(0);
		int n = 0;
		if (this.wipeKind == 0) {
			short shift = 0;
			short timer;
			// Cells take turns in wipeOrder: cell n starts changing once the timer passes n, and
			// after wipeSize steps shift counts how many cells have finished.
			if ((timer = this.wipeTimer) > this.wipeSize) {
				shift = (short) (this.wipeTimer - this.wipeSize);
				timer = (short) this.wipeSize;
			}

			for (; n < GRID_DIM * GRID_DIM; ++n) {
				// wipeOrder[n] names the n-th grid cell: cell 7 is column 2, row 1, at (70, 41).
				int px = VIEW_W * (this.wipeOrder[n] % GRID_DIM) / 5;
				int py = VIEW_H * (this.wipeOrder[n] / GRID_DIM) / 5;
				// Opening: finished cells are no longer drawn, changing cells shrink around their
				// centre, later cells stay fully black.
				if (n >= shift) {
					int shrink;
					if ((shrink = timer - (n - shift)) >= 0) {
						canvasGraphics.fillRect(px + (shrink >> 1), py + (shrink >> 1), WIPE_CELL_W - shrink, WIPE_CELL_H - shrink);
					} else {
						canvasGraphics.fillRect(px, py, WIPE_CELL_W, WIPE_CELL_H);
					}
				}
			}

			// The timer steps 4 → 64, so a wipe lasts 16 frames; the HUD is marked for redraw
			// while it is uncovered.
			this.wipeTimer += 4;
			if (shift >= GRID_DIM * GRID_DIM) {
				this.wipeTimer = 0;
			}

			this.hudRedraw = 1;
			return;
		}

		short shift = 0;
		short timer;
		if ((timer = this.wipeTimer) > this.wipeSize) {
			shift = (short) (this.wipeTimer - this.wipeSize);
			timer = (short) this.wipeSize;
		}

		for (; n < GRID_DIM * GRID_DIM; ++n) {
			int px = VIEW_W * (this.wipeOrder[n] % GRID_DIM) / 5;
			int py = VIEW_H * (this.wipeOrder[n] / GRID_DIM) / 5;
			// Closing: finished cells are fully black and changing cells grow from their centre;
			// later cells are not drawn yet.
			if (n < shift) {
				canvasGraphics.fillRect(px, py, WIPE_CELL_W, WIPE_CELL_H);
			} else {
				int shrink;
				if ((shrink = timer - (n - shift)) >= 0) {
					int inset = this.wipeSize - shrink;
					canvasGraphics.fillRect(px + (inset >> 1), py + (inset >> 1), WIPE_CELL_W - inset, WIPE_CELL_H - inset);
				}
			}
		}

		this.wipeTimer += 4;
		if (shift >= GRID_DIM * GRID_DIM) {
			this.wipeTimer = 0;
		}
	}

	private void drawGameHud() {
		// Incremental HUD: everything is repainted when hudRedraw is 1, otherwise only the
		// power-up icon, time digits, arrow and health bar when their values change.
		if (!this.sceneHidden) {
			int color;
			color = 1401445;
			if (driverChoice == 1) {
				color = 6636901;
			}

			canvasGraphics.setColor(color);
			if (this.hudRedraw == 1) {
				canvasGraphics.setClip(0, 0, VIEW_W, VIEW_H);
				canvasGraphics.clipRect(0, 0, VIEW_W, VIEW_H);
				canvasGraphics.fillRect(0, 0, VIEW_W, VIEW_H);
				canvasGraphics.drawImage(this.hudLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
				canvasGraphics.drawImage(this.hudCenter, VIEW_W / 2 - (hudCenter.getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
				canvasGraphics.drawImage(hudRight, VIEW_W - hudRight.getWidth(),
						0, Graphics.TOP | Graphics.LEFT);
				canvasGraphics.fillRect(149, 1, 26, 26);
				canvasGraphics.fillRect(149, 28, 26, 10);
			}

			// Power-up icon blinks: every third tick the box is cleared and the icon redrawn on
			// even counts; the last blink of an expired power-up clears it.
			if (this.itemBlinks > 0 && this.screenTicks % 3 == 0
					&& this.powerUp != -1) {
				--this.itemBlinks;
				canvasGraphics.fillRect(149, 1, 26, 26);
				if (this.itemBlinks == 0 && this.powerUpTimer == 0) {
					this.powerUp = -1;
				} else if (this.itemBlinks % 2 == 0) {
					int labelFrame = 8;
					if (this.powerUp > 3) {
						++labelFrame;
					}

					drawSprite(canvasGraphics, 149 + (26 - instance.spriteWidths[36
							+ (this.hudGroup & -65536)
							/ 65536] >> 1), 1 + (26 - instance.spriteHeights[36
							+ (this.hudGroup & -65536) / 65536] >> 1),
							36 + (this.hudGroup & -65536) / 65536 + this.powerUp,
							0, instance.getPalette(this.hudColors, labelFrame));
				}
			}

			if (this.powerUp != -1 && this.hudRedraw == 1) {
				int labelFrame = 8;
				if (this.powerUp > 3) {
					++labelFrame;
				}

				drawSprite(canvasGraphics, 149 + (26 - instance.spriteWidths[36
						+ (this.hudGroup & -65536) / 65536] >> 1), 1 + (26 - instance.spriteHeights[36
						+ (this.hudGroup & -65536) / 65536] >> 1),
						36 + (this.hudGroup & -65536) / 65536 + this.powerUp,
						0, instance.getPalette(this.hudColors, labelFrame));
			}

			// Time digits from timeLeft >> 8, drawn as sprites 25 + digit at x 155 and 162.
			byte tens = (byte) ((this.timeLeft >> 8) / 10);
			byte units = (byte) ((this.timeLeft >> 8) % 10);
			// blink the time digits while it is low
			if (this.timeLeft < 2560 && this.screenTicks % 3 == 0) {
				tens = -1;
				units = -1;
			}

			// A digit is repainted only when it changes; the value -1 from blinking leaves its box
			// empty.
			if (tens != this.lastTensDigit || this.hudRedraw == 1) {
				this.spriteIndex = 25 + (this.hudGroup & -65536) / 65536;
				canvasGraphics.setClip(155, 29, instance.spriteWidths[this.spriteIndex],
						instance.spriteHeights[this.spriteIndex]);
				canvasGraphics.clipRect(155, 29, instance.spriteWidths[this.spriteIndex],
						instance.spriteHeights[this.spriteIndex]);
				canvasGraphics.fillRect(155, 29, instance.spriteWidths[this.spriteIndex],
						instance.spriteHeights[this.spriteIndex]);
				if (tens != -1) {
					drawSprite(canvasGraphics, 155, 29, this.spriteIndex + tens, 0,
							instance.getPalette(this.hudColors, 3));
				}

				this.lastTensDigit = tens;
			}

			if (units != this.lastUnitsDigit || this.hudRedraw == 1) {
				this.spriteIndex = 25 + (this.hudGroup & -65536) / 65536;
				canvasGraphics.setClip(162, 29, instance.spriteWidths[this.spriteIndex],
						instance.spriteHeights[this.spriteIndex]);
				canvasGraphics.clipRect(162, 29, instance.spriteWidths[this.spriteIndex],
						instance.spriteHeights[this.spriteIndex]);
				canvasGraphics.fillRect(162, 29, instance.spriteWidths[this.spriteIndex],
						instance.spriteHeights[this.spriteIndex]);
				if (units != -1) {
					drawSprite(canvasGraphics, 162, 29, this.spriteIndex + units, 0,
							instance.getPalette(this.hudColors, 3));
				}

				this.lastUnitsDigit = units;
			}

			// The goal arrow is repainted when its direction or colour changes; the frame under it
			// is restored only on a direction change.
			if (this.arrowDir != -1
					&& (this.lastArrowDir != this.arrowDir || this.hudRedraw == 1
					|| this.arrowRed != this.lastArrowRed || this.arrowGreen != this.lastArrowGreen)) {
				canvasGraphics.setClip(0, 0, VIEW_W, VIEW_H);
				canvasGraphics.clipRect(0, 0, VIEW_W, VIEW_H);

				if (this.lastArrowDir != this.arrowDir) {
					canvasGraphics.drawImage(this.hudCenter, VIEW_W / 2 - (hudCenter.getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
				}

				this.lastArrowDir = this.arrowDir;
				int icon = this.arrowDir;
				this.spriteIndex = 9;
				this.flipFlag = 0;
				if (this.arrowFlip != 0) {
					this.flipFlag = DirectGraphics.FLIP_HORIZONTAL;
					icon += 9;
				}

				// A rectangle in the arrow's distance colour (red << 16 | green << 8) fills the
				// sprite's bounds before the arrow is drawn on it.
				canvasGraphics.setColor(this.arrowRed << 16 | this.arrowGreen << 8 | 0);
				canvasGraphics.fillRect(hudLeft.getWidth() + this.arrowPositions[icon << 1], this.arrowPositions[(icon << 1) + 1],
						instance.spriteWidths[(this.hudGroup & -65536) / 65536 + (this.spriteIndex + this.arrowDir)],
						instance.spriteHeights[(this.hudGroup & -65536) / 65536 + (this.spriteIndex + this.arrowDir)]);
				this.lastArrowRed = this.arrowRed;
				this.lastArrowGreen = this.arrowGreen;

				drawSprite(canvasGraphics, hudLeft.getWidth() + this.arrowPositions[icon << 1], this.arrowPositions[(icon << 1) + 1],
						(this.hudGroup & -65536) / 65536 + (this.spriteIndex + this.arrowDir), this.flipFlag,
						instance.getPalette(this.hudColors, 0));
			}

			// Driver portrait, sprite 23 + driverChoice.
			if (this.hudRedraw == 1) {
				drawSprite(canvasGraphics, 0, 0, (this.hudGroup & -65536) / 65536
						+ (23 + this.driverChoice), 0, instance.getPalette(this.hudColors, 11));
			}

			// Health bar 34 pixels wide for 1000 health: 500 gives 17 pixels, drawn red below 400.
			if (this.player.shownHealth != this.lastHealthBar || this.hudRedraw == 1) {
				canvasGraphics.setClip(1, 1, 36, 6);
				canvasGraphics.clipRect(1, 1, 36, 6);
				this.lastHealthBar = this.player.shownHealth;
				canvasGraphics.setColor(0);
				canvasGraphics.fillRect(1, 1, 36, 6);
				int barColor = 65280;
				if (this.player.shownHealth < 400) {
					barColor = 16711680;
				}

				canvasGraphics.setColor(barColor);
				canvasGraphics.fillRect(2, 2, this.player.shownHealth * 34 / 1000, 4);
			}

			this.hudRedraw = 0;
		}
	}

	private void drawObjectMarker(byte kind) {
		// Kind 31 marks the home gate, kind 32 the destination. The marker is skipped when its
		// half size of label plus sprite 20 keeps it fully outside the view; otherwise base sprite
		// 35 is drawn with the label (18 or 19) and sprite 20 stacked above it.
		int x = this.destPosX >> 8;
		int y = this.destPosY >> 8;
		if (kind == 31) {
			x = this.homeBlockX * 768 + this.homeGateX;
			y = this.homeBlockY * 384 + this.homeGateY;
		}

		int dx = x - this.cameraX;
		int dy = y - this.cameraY;

		this.spriteIndex = 18 + (kind == 31 ? 0 : 1) + (this.hudGroup & -65536) / 65536;
		int half = instance.spriteHeights[this.spriteIndex] + instance.spriteHeights[20] >> 1;

		if (dx + half < 0) {
			return;
		}
		if (dx - half > VISIBLE_W) {
			return;
		}
		if (dy + half < 0) {
			return;
		}
		if (dy - half > VISIBLE_H) {
			return;
		}

		dx = dx + 4;
		dy = dy + 40;

		this.spriteIndex = 35 + (this.hudGroup & -65536) / 65536;
		int bodyX = dx - (instance.spriteWidths[this.spriteIndex] >> 1);
		int bodyY = dy - (instance.spriteHeights[this.spriteIndex] >> 1);

		drawSprite(canvasGraphics, bodyX, bodyY, spriteIndex, 0, instance.getPalette(hudColors, 13));

		this.spriteIndex = 18 + (kind == 31 ? 0 : 1) + (this.hudGroup & -65536) / 65536;
		int labelX = bodyX - ((instance.spriteWidths[this.spriteIndex] >> 1) + this.iconOffsets[26]);
		int labelY = bodyY - ((instance.spriteHeights[this.spriteIndex] + instance.spriteHeights[20] >> 1) + this.iconOffsets[27]);

		drawSprite(canvasGraphics, labelX, labelY, spriteIndex, 0, instance.getPalette(hudColors, 7));
		drawSprite(canvasGraphics, labelX, labelY + instance.spriteHeights[spriteIndex], 20 + (hudGroup & -65536) / 65536, 0, instance.getPalette(hudColors, 7));
	}

	// Draws the visible decorations of one layer (depth 0 below the cars, 1 above) within the game viewport.
	private void drawDecorations(byte depth) {
		canvasGraphics.setClip(4, 40, 168, 168); // Restricts drawing to the playable field.
		canvasGraphics.clipRect(4, 40, 168, 168);
		for (int deco = 0; deco < decorationCount; deco++) {
			// Check if the decoration belongs to the requested layer.
			if (((decorations[deco * 3 + 2] >> 6) & 0x1) == depth) { // Bit 6: layer flag.
				int frameId = decorations[deco * 3 + 2] & 0x3F; // Bits 0-5: frame index.
				// Remap frames 6 and 7 to their alternate versions.
				if (frameId == 6) {
					if (((decorations[deco * 3 + 2] >> 7) & 0x1) != 0) { // Bit 7: alternate flag.
						frameId = 7;
					}
				} else if (frameId == 7) {
					frameId = 8;
				}
				drawSprite(canvasGraphics,
						decorations[deco * 3] - (decorationSizes[frameId * 2] >> 1) + 4, // Centered horizontally, offset by play area X.
						decorations[deco * 3 + 1] - (decorationSizes[frameId * 2 + 1] >> 1) + 40, // Centered vertically, offset by play area Y.
						((decorationGroup & 0xFFFF0000) >> 16) + decorationSprites[frameId],
						0,
						instance.getPalette(decorationColors, decorationPalettes[frameId]));
			}
		}
	}

	/**
	 * Draws the top and bottom bands and the middle panel with its random noise rectangles.
	 */
	private void drawScrollBands(byte splitY) {
		// Middle panel background.
		if (slideY != 0 || fadePos != splitY || driverChoice != lastDriverChoice) {
			if (driverChoice == 1) canvasGraphics.setColor(0xDFA09E);
			else canvasGraphics.setColor(0x1E9FBF);
			// The expression max(59 + h(18) + 5, 188 - h(42) - 53) recurs below as the top of the
			// lower band, call it B: the middle panel runs from y 31 with height B - 32 and is
			// repainted while sliding, until the fade settles, or after the driver changed.
			canvasGraphics.fillRect(0, slideY + 31, 176, Math.max(59 + spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 18] + 5, ((188 - spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) - 1 - 30 - 1 - 0);
		}

		// The bands are drawn once per screen: bandsDrawn is cleared by setScreen and showNotify
		// and set by paintScene after this call.
		if (bandsDrawn == 0) {
			// Top band: white background
			canvasGraphics.setColor(0xFFFFFF);
			canvasGraphics.fillRect(0, slideY + 0, 176, 30);
			// Bottom band: white background
			canvasGraphics.fillRect(0, slideY + Math.max(59 + spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 18] + 5, ((188 - spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)), 176, 30);
			// Top separator line: black
			canvasGraphics.setColor(0x000000);
			canvasGraphics.fillRect(0, slideY + 30, 176, 1);
			// Bottom separator line: black
			canvasGraphics.fillRect(0, slideY + (Math.max(59 + spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 18] + 5, ((188 - spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) - 1) - 0, 176, 1);
			// Red stripe in the top band
			canvasGraphics.setColor(0xFF0000);
			canvasGraphics.fillRect(0, slideY + 10, 176, 10);

			// Red stripe in the bottom band
			canvasGraphics.fillRect(0, slideY + (Math.max(59 + spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 18] + 5, ((188 - spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) + 10), 176, 10);

			// Area below the bottom band
			canvasGraphics.setColor(0x04029C);
			// Below the lower band, from B + 30 down to 188, the area is filled dark blue.
			canvasGraphics.fillRect(0, slideY + (Math.max(59 + spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 18] + 5, ((188 - spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) + 30) - 0, 176, 188 - (Math.max(59 + spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 18] + 5, ((188 - spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) + 30) + 0);
		}

		if (slideY == 0) {

			// Random light rectangles inside the middle panel once the fade is complete.
			if (fadePos == splitY && driverChoice == lastDriverChoice) {
				// Ten rectangles with each colour component 150–249, x from -20 to 178, kept
				// inside the panel's height.
				for (int particleIndex = 0; particleIndex < 10; particleIndex++) {
					canvasGraphics.setColor((150 + randomUpTo(100)) << 16 | (150 + randomUpTo(100)) << 8 | (150 + randomUpTo(100)));
					int panelTop = 31;
					int panelHeight = Math.max(59 + spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 18] + 5, ((188 - spriteHeights[((hudGroup & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) - 1 - 30 - 1;
					int rectX = randomUpTo(100) * 2 - 20;
					int rectY = Math.min(Math.max(randomUpTo(100) + 20, panelTop), panelTop + panelHeight);
					int width = 10 + randomUpTo(50);
					int height = 10 + randomUpTo(40);
					if (rectY + height > (panelTop + panelHeight))
						height = Math.max(panelTop + panelHeight - rectY, 0);
					canvasGraphics.fillRect(rectX, rectY, width, height);
				}
			}

			// fadePos moves by fadeStep and is clamped to 0..splitY.
			fadePos += fadeStep;
			if (fadePos > splitY) fadePos = splitY;
			else if (fadePos < 0) fadePos = 0;


		}
	}

	private void loadResources() {
		// Registers only the boot sprite file and its palette set, loads them, then prepares the
		// boot art.
		resetSprites();
		registerGroup("/11");
		loadingColors = registerPalettes("/17", 1808);
		loadPalettes();
		loadSprites();
		short[] palette = instance.getPalette(loadingColors, 0);
		// Palette entries 12–15 become black with alpha levels 3, 6, 9 and 12 of 15 in the 4444
		// ARGB format.
		palette[0x0f] &= ~0xf000;
		palette[0x0e] &= ~0xf000;
		palette[0x0d] &= ~0xf000;
		palette[0x0c] &= ~0xf000;
		palette[0x0f] = (short) (3 << 12);
		palette[0x0e] = (short) (6 << 12);
		palette[0x0d] = (short) (9 << 12);
		palette[0x0c] = (short) (12 << 12);
		// Create 4 rotated background tiles.
		logoTiles = new Image[4];
		for (int rotation = 0; rotation < 4; rotation++) {
			logoTiles[rotation] = Image.createImage(32, 32);
			Graphics tmpGfx = logoTiles[rotation].getGraphics();
			tmpGfx.setClip(0, 0, 32, 32);
			tmpGfx.clipRect(0, 0, 32, 32);
			drawSprite(tmpGfx, 0, 0, 1, logoRotations[rotation], instance.getPalette(loadingColors, 1));
			// Immutable copies of the four rotated tiles are kept for paintBoot.
			logoTiles[rotation] = Image.createImage(logoTiles[rotation]);
		}
		splashImage = loadImage("/19");
		prefetchTrack(0);
		// The title phase (3) runs for 12000 ms unless a key ends it sooner.
		setBootPhase(3, 12000);
		bootEnding = false;
		loopTicks = 0;
		// The saved language may be -1; loadLocale then picks one from the device locale.
		currentLanguage = (byte) readInt(saveData, 6);
		loadLocale();
		// Width of the loading label, used to centre it on screen 2.
		loadingLabelWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(loadingLabels[currentLanguage]);
	}

	private void setBootPhase(int newPhase, int duration) {
		// Changes boot phase and restarts the phase timer; delayOver turns true once the run loop
		// sees the deadline pass.
		this.bootPhase = newPhase;
		setDelay(duration);
	}

	/**
	 * Drops the loading tiles, frees buffers and switches to screen 2.
	 */
	private void endBoot() {
		logoTiles = null;
		resetSprites();
		// The loading screen is installed while appMode is still 3; its steps run once updateBoot
		// hands over.
		setScreen((byte) 2);
		pendingScreen = 0;
	}

	/**
	 * Advances the boot sequence (logo, title) according to 'bootPhase'.
	 *
	 * @return 2 when the boot is over and the screens take over, 0 otherwise
	 */
	private byte updateBoot() {
		switch (bootPhase) {
			case 0:
				delayOver = true;
				return 2;
			case 2:
				setBootPhase(0, 0);
				break;
			case 1:
			case 3:
				// Phases 3 and 1: music 0 is requested on the first frame, nothing advances during
				// the first 15 frames, and afterwards the phase moves on when its delay ends or a
				// key was pressed.
				if (loopTicks == 1) {
					requestMusic(0);
				} else {
					if (loopTicks == 2 || loopTicks <= 15) {
						break;
					}
					// Phase 1 is reached from phase 4 with bootEnding set: the boot art is dropped
					// and screen 2 installed; the 1 ms delay then moves on to phase 2, then 0,
					// which returns 2.
					if (bootEnding) {
						stopAudio();
						resetSprites();
						endBoot();
					}
					if (delayOver || pendingKey != 0) {
						pendingKey = 0;
						bootPhase++;
						break;
					}
				}
				break;
			case 4:
				setBootPhase(1, 1);
				bootEnding = true;
				break;
		}
		return 0;
	}

	/**
	 * Draws the loading sequence:
	 * - phases 1 and 2: the splash image above a bottom bar.
	 * - phases 3 and 4: scrolling rotated tiles with a scanline overlay and flickering sprites.
	 */
	private void paintBoot(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.clipRect(0, 0, 176, 208);
		switch (bootPhase) {
			case 1:
			case 2:
				if (splashImage != null) {
					g.setColor(0x550033);
					g.fillRect(0, 60 + 64 + 64, 176, 20);
					g.drawImage(splashImage, 0, 0, 0);
				}
				break;
			case 3:
			case 4:
				// Phases 3 and 4: jitter is 0 in the first half of a random 1–16 frame period and
				// 1 in the second. Example: period 4 at loopTicks 6 gives 2·2/4 = 1.
				int jitterPeriod = randomUpTo(15) + 1;
				int jitter = loopTicks % jitterPeriod * 2 / jitterPeriod;
				int tile = loopTicks;
				for (int row = 0; row < 7; row++) {
					// Row r starts with tile (loopTicks + r) & 3 and steps one rotation per
					// column, so the pattern shifts every frame; 6×7 tiles of 32 pixels cover the
					// screen.
					tile = loopTicks + row;
					for (int col = 0; col < 6; col++)
						g.drawImage(logoTiles[(tile++) & 3], col * 32, row * 32, 0);
				}
				// Draw scanline effect.
				g.setColor(0x99AA00);
				// Lines on every even row, 0 to 206.
				for (int y = 0; y < 104; y++)
					g.drawLine(0, y * 2, 176, y * 2);
				// Two jittering sprites that skip a frame now and then.
				if (0 != loopTicks % (30 + randomUpTo(5)))
					drawSprite(g, 0 + randomUpTo(4) * jitter, 88 + randomUpTo(3) * jitter, 0, 0, instance.getPalette(loadingColors, 0));
				if (0 != loopTicks % (20 + randomUpTo(6)))
					drawSprite(g, 92 + randomUpTo(2) * jitter, 64 + 64 + 28 + randomUpTo(1) * jitter, 2, 0, instance.getPalette(loadingColors, 0));
				break;
		}
	}

	public GameCanvas(CTmidlet midlet) {
		// Only sets up fields and starts the game thread; the loading runs in initialize on that
		// thread while paint shows a waiting message.
		loadingLabels = new String[]{"Loading", "Cargando", "Laden", "Chargem.", "Carica", "Carreg."};
		sceneHidden = false;
		trigTable = new short[384];
		aheadRecord = new int[10];
		arrowRed = 255;
		arrowGreen = 0;
		lastArrowRed = 255;
		lastArrowGreen = 0;
		taxiTrail = new int[24];
		tileTransforms = new short[]{0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL, DirectGraphics.ROTATE_180,
				DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90,
				DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_270};
		introTimer = 0;
		keyLeft = 0;
		keyRight = 0;
		inputMode = 0;
		keyDown = 0;
		cursorX = 0;
		cursorY = 0;
		modalOpen = false;
		showMenuBar = true;
		loadingFlag = true;
		imagePaths = new String[]{"/21", "/20", "/22"};
		gameNames = new String[]{"Roland Garros", "Ebola Crisis", "Sudoku Man\u00eda"};
		promoTexts = new String[][]{{
				"\u00a1Consigue nuevos juegos", "Acme! Videojuegos", "de verdad en tu m\u00f3vil.",
				"Pulsa la tecla aceptar", "para acceder a la compra."}, {
				"Disfruta del torneo", "Roland Garros de la forma", "m\u00e1s realista y divertida"}, {
				"Un nuevo virus mortal", "amenaza al mundo, ", "\u00bfqui\u00e9n nos salvar\u00e1 ...?"}, {
				"Apuntate a la fiebre sudoku", "que hace vibrar a millones de", "personas en todo el mundo."}};
		aboutLines = new String[]{"",
				"v1.6", // Version
				"",
				"",
				""};
		logoRotations = new int[]{0, DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_270};
		needsRedraw = false;
		saveData = new byte[39];
		// Published before the thread starts, since run and paint reach the canvas through
		// instance.
		instance = this;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		awaitingPaint = false;
		repaintAll = false;
		justShown = false;
		exiting = false;
		canvasHidden = false;
		musicPaused = false;
		initPending = true;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * One-time initialization executed on the game thread.
	 * Shows the canvas, loads the saved record, sounds and loading-screen resources.
	 *
	 * @return always true
	 */
	private boolean initialize() {
		if (initPending) {
			// If a collection changed the reported total heap size, ten more rounds follow.
			System.gc();
			try {
				long totalBefore = Runtime.getRuntime().totalMemory();
				System.gc();
				if (Runtime.getRuntime().totalMemory() / 1024 != totalBefore / 1024) {
					for (int i = 0; i < 10; i++) {
						Runtime.getRuntime().totalMemory();
						System.gc();
					}
				}

			} catch (Exception exception) {
			}

			// Shows the canvas and waits until the waiting message has been painted before the
			// long loads below start.
			display.setCurrent(this);

			instance.awaitingPaint = true;

			instance.repaint(0, 0, 176, 208);
			instance.serviceRepaints();

			while (true) {
				try {
					Thread.sleep(1);
				} catch (Exception ignored) {
				}
				if (!instance.awaitingPaint) {
					break;
				}
			}

			delayOver = true;
			random = new Random(System.currentTimeMillis());

			audio.init();

			// A missing record or a wrong header marker resets all settings and progress.
			if (!loadRecord("S", saveData) || !checkHeader()) {
				initSettings();
			}

			// Order matters: dataTable and sprite counts must be in place before loadResources
			// registers groups and reads tables.
			loadDataTable();
			loadSpriteCounts();
			audio.loadAll();

			nextFrameTime = System.currentTimeMillis();
			loopTicks = 0;
			loadResources();
			appMode = 3;  // Boot logo and title.
			System.gc();
			initPending = false;
		}
		return true;
	}

	public final void run() {
		// initialize always returns true, so the loop is entered.
		if (!initialize()) {
			exiting = true;
		}
		while (!exiting) {
			// hideNotify sets canvasHidden; showNotify's notify, under the same monitor, wakes
			// this wait.
			synchronized (this) {
				if (canvasHidden) {
					try {
						instance.wait();
					} catch (Exception ignored) {
					}
				}
			}
			if (appMode == 2) // Screens
			{
				tick();
			}
			// updateBoot returning 2 hands control to the screens from the next frame.
			if (appMode == 3 && 2 == updateBoot()) // Boot logo and title
			{
				appMode = 2;
			}
			audio.notifyWorker();

			if (!canvasHidden) {
				// Spins until paint has run and cleared awaitingPaint, so the next update starts
				// after the frame is drawn.
				instance.awaitingPaint = true;
				instance.repaint(0, 0, 176, 208);
				instance.serviceRepaints();

				while (true) {
					try {
						Thread.sleep(1);
					} catch (Exception ignored) {
					}
					if (!instance.awaitingPaint) {
						break;
					}
				}
			}

			// Sleep until next frame is due (66 ms per frame).
			do {
				Thread.yield();
			} while (nextFrameTime > System.currentTimeMillis());
			// The next deadline counts from the end of this wait, so a slow frame delays later
			// frames instead of being made up.
			nextFrameTime = System.currentTimeMillis() + 66L;
			loopTicks++;
			// Marks the setDelay deadline as reached once its time has passed.
			if (!delayOver && System.currentTimeMillis() >= deadline) {
				delayOver = true;
			}
		}

		stopAudio();
		audio = null;
		midlet.shutdown();
	}

	// MIDP paint callback
	// While initialization is still running, draws a "please wait" screen instead
	protected final void paint(Graphics g) {
		if (!initPending) {
			// The first paint after showNotify draws everything and forces a full repaint.
			if (justShown) {
				justShown = false;
				awaitingPaint = true;
				repaintAll = true;
			}
			// Screens are drawn only when the game thread asked for this paint, or after a show.
			if (awaitingPaint) {
				if (appMode == 2) {
					paintScene(g);
				}
				if (appMode == 3) {
					paintBoot(g);
				}
			}
		}
		if (initPending) {
			g.setClip(0, 0, 176, 208);
			g.clipRect(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(0xffffff);
			g.drawString("Please be patient...", (176 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Please be patient...")) >> 1, 88 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		}

		// Clearing the flags releases the game thread waiting in run.
		awaitingPaint = false;
		repaintAll = false;
	}

	/** Called when canvas is hidden (user switches away). Pauses the game. */
	protected synchronized final void hideNotify() {
		// Hiding stops audio, pauses music, and while driving opens the pause menu or, with a tip
		// showing, marks the tip for redraw.
		if (canvasHidden || exiting) {
			return;
		}
		canvasHidden = true;
		System.gc();

		stopAudio();

		musicPaused = true;

		if (currentScreen == 4)
		{
			if (!tipShown) {
				pauseOpen = 1;
				cursorRow = 0;
			} else {
				this.tipDrawn = false;
			}

		}
	}

	/** Called when canvas is shown (user returns). Resumes the game. */
	protected synchronized final void showNotify() {
		if ((!canvasHidden) || (exiting)) {
			return;
		}
		canvasHidden = false;
		System.gc();

		// Wakes run's wait only once loading is done.
		if ((!exiting) && (!initPending)) {
			try {
				instance.notify();
			} catch (Exception e) {
			}

		}
		justShown = true;
		nextFrameTime = System.currentTimeMillis();

		// Screens other than driving, driver choice and level intro restart their tick count, so
		// their first-frame drawing happens again.
		if ((currentScreen != 4) && (currentScreen != 8) && (currentScreen != 3)) {
			screenTicks = 0;
		}
		// Forces bands, HUD and map to be redrawn in full, since the display content may be gone.
		bandsDrawn = 0;
		hudRedraw = 1;
		redrawMap = true;

		if ((currentScreen == 4) && (5 < audio.trackPaths.length)) {
			requestMusic(5);
		}

		needsRedraw = true;
	}

	/**
	 * Sets the timer deadline for state transitions.
	 *
	 * @param delay Milliseconds from now when the deadline should expire
	 */
	private void setDelay(int delay) {
		deadline = System.currentTimeMillis() + delay;
		delayOver = false;
	}

    // Sets the current screen and runs its init; 127 means the current screen's successor
    private void setScreen(byte screen) {
        // 127 means the successor: 1 → 8 (driver choice), 8 → 3 (level intro), 3 → 4 (driving),
        // anything else → 1 (main menu).
        if (screen == 127) {
            screen = 1;
            if (currentScreen == 1) {
                screen = 8;
            } else if (currentScreen == 8) {
                screen = 3;
            } else if (currentScreen == 3) {
                screen = 4;
            }
        }
        // Each screen starts with a fresh tick count, no pending key or soft key action, no pause,
        // and both soft key icons visible.
        currentScreen = screen;
        screenTicks = 0;
        pendingKey = 0;
        pendingAction = 0;
        pauseOpen = 0;
        musicPaused = false;
        needsRedraw = true;
        showLeftIcon = 1;
        showRightIcon = 1;
        if (screen == 1) {
            openMenu((byte) 0);
        } else if (screen == 2) {
            // Three loading steps follow, one per tick.
            loadSteps = 3;
        } else if (screen == 3 || screen == 8) {
            slideY = 208;
            bandsDrawn = 0;
        } else if (screen == 4) {
            // Entering the level: tips hidden, scene visible, the level set up, driving music and
            // an opening wipe.
            tipShown = false;
            sceneHidden = false;
            startGame();
            requestMusic(5);
            startWipe((byte) 0);
        } else if (screen == 7) {
            initHelpScreen();
        } else if (screen == 9) {
            initGamesScreen();
            // The promotional icons are loaded each time the screen opens.
            iconList = new Image[imagePaths.length];
            for (int i = 0; i < iconList.length; i++) {
                iconList[i] = loadImage(imagePaths[i]);
            }
        } else if (screen == 10) {
            initAboutScreen();
        }
    }

    // Puts the menu bar on the main menu (0), the options (1) or the languages (2)
    private void openMenu(byte menu) {
        byte entry = 0;
        // Leaving a submenu for the main menu selects entry 3 (options), returning to options from
        // languages selects entry 1, and the language menu opens on the current language's
        // position among offered ones.
        if (menu == 0) {
            entry = currentMenu != 0 ? 3 : menuEntry;
        } else if (menu == 1 && currentMenu == 2) {
            entry = 1;
        } else if (menu == 2) {
            for (int i = 0; i < currentLanguage; i++) {
                entry += languageOffered[i];
            }
        }
        currentMenu = menu;
        showMenu(entry);
    }

    // Opens the yes/no box: kind 1 exit, 2 overwrite the saved game, 3 a notice
    private void openModal(int kind, byte yes, byte target, byte no, byte ok) {
        modalKind = (byte) kind;
        modalTarget = target;
        modalOpen = true;
    }

    private void updateModal() {
        // Box 1 exits the game and box 2 confirms the new game; the left soft key on box 3 only
        // closes it. Either soft key closes the box and rebuilds the menu bar.
        if (pendingKey == KEY_SOFTKEY1) {
            if (modalKind == 1) {
                exiting = true;
            } else if (modalKind == 2) {
                resetTips();
                pendingScreen = modalTarget;
            }
        }
        if (pendingKey == KEY_SOFTKEY1 || pendingKey == KEY_SOFTKEY2) {
            modalOpen = false;
            pendingKey = 0;
            screenTicks = 0;
            showMenu((byte) 127);
        }
    }

    private void drawModal() {
        resetClip();
        canvasGraphics.setColor(5570611);
        canvasGraphics.fillRect(8, 70, 160, 60);
        drawAligned(readEntry(languageText, modalKind, (byte) 0), 88, 80, 1, 160);
        drawAligned(readEntry(languageText, (byte) 12, (byte) 0), 14, 110, 4, 0);
        if (modalKind != 3) {
            drawAligned(readEntry(languageText, (byte) 13, (byte) 0), 162, 110, 8, 0);
        }
    }

    private void tickMenu() {
        updateMenuBar();
    }

    private void tickHelp() {
        updateHelpScreen();
    }

    private void tickGames() {
        updateGamesScreen();
    }

    private void tickAbout() {
        updateAboutScreen();
    }

    // Level intro: left soft key starts the level, right goes back to the menu
    private void updateLevelIntro() {
        // Slides the page up 15 pixels per tick until it rests at 0.
        if (slideY > 15) {
            slideY -= 15;
        } else {
            slideY = 0;
        }
        if (pendingKey == KEY_SOFTKEY1) {
            pendingScreen = 4;
            pendingKey = 0;
        } else if (pendingKey == KEY_SOFTKEY2) {
            pendingScreen = 1;
            pendingKey = 0;
        }
    }

    // Driver choice of a new game: left/right change the driver
    private void updateDriverChoice() {
        if (slideY > 15) {
            slideY -= 15;
        } else {
            slideY = 0;
        }
        if (pendingKey == KEY_NUM4 || pendingKey == KEY_NUM6) {
            // Left and right toggle between drivers 0 and 1.
            driverChoice = (byte) (1 - driverChoice);
            pendingKey = 0;
        } else if (pendingKey == KEY_SOFTKEY1) {
            // Starting a new game clears the continue level, position, goal side and progress
            // counter in saveData; they reach the record store at the next saveRecord.
            level = 0;
            writeInt(-1, saveData, 10);
            continueFlag[0] = 0;
            writeInt(0, saveData, 18);
            writeInt(0, saveData, 22);
            writeInt(0, saveData, 26);
            writeInt(0, saveData, 30);
            pendingScreen = 127;
            pendingKey = 0;
        } else if (pendingKey == KEY_SOFTKEY2) {
            pendingScreen = 1;
            pendingKey = 0;
        }
    }

    // Loads the game's sprites, palettes, tables, map and cars, one step a tick
    private void loadStep() {
        // Step 3: tips, then all game sprite groups and palette sets in a fixed order (the handles
        // give each group's first sprite id), then palettes and sprites are loaded.
        if (loadSteps == 3) {
            resetTips();
            loadTips();
            hudGroup = registerGroup("/35");
            tileGroup = registerGroup("/26");
            decorationGroup = registerGroup("/33");
            carGroup = registerGroup("/36");
            tickerFont = registerGroup("/13");
            textFont = registerGroup("/14");
            iconGroup = registerGroup("/8");
            hudColors = registerPalettes("/17", 0);
            carSpriteColors = registerPalettes("/17", 452);
            tileColors = registerPalettes("/17", 904);
            decorationColors = registerPalettes("/17", 1356);
            fontColors = registerPalettes("/17", 1876);
            tickerColors = fontColors;
            iconColors = fontColors;
            loadPalettes();
            loadSprites();
        } else if (loadSteps == 2) {
            // Step 2: all tables from dataTable items 0–32, then tile images built with their
            // palettes.
            carSizes = readByteArray(0);
            frameAnchors = readByteArray(1);
            frameSizes = readByteArray(2);
            kind1Frames = readShortMatrix(3);
            kind2Frames = readShortMatrix(4);
            kind4Frames = readShortMatrix(5);
            dirAngles = readByteArray(6);
            dirVectors = readShortArray(7);
            arrowFrames = readByteArray(8);
            arrowPositions = readByteArray(9);
            iconOffsets = readByteArray(10);
            timeLimits = readByteArray(11);
            passengerCounts = readByteArray(12);
            goalDistances = readByteArray(13);
            itemChance = readByteArray(14);
            itemOdds = readByteArray(15);
            itemKinds = readByteMatrix(16);
            tilePalettes = readByteArray(17);
            decorationSprites = readIntArray(18);
            decorationSizes = readShortArray(19);
            decorationPalettes = readByteArray(20);
            textGlyphMap = readByteArray(21);
            tickerGlyphMap = readByteArray(22);
            mirrorTypes = readByteArray(23);
            wipeOrder = readByteArray(24);
            continueFlag = readByteArray(25);
            blockOffsets = readShortArray(29);
            cellTable = readByteArray(30);
            roadData = readByteArray(32);
            buildTileImages();
        } else {
            // Step 1: the sine and cosine table, rounded to nearest, then the world arrays, cell
            // tiles, bands, four traffic cars, player and rival.
            for (int i = 0; i < 192; i++) {
                trigTable[i << 1] = (short) Math.floor(16384 * Math.cos(i * Math.PI / 96) + 0.5);
                trigTable[(i << 1) + 1] = (short) Math.floor(16384 * Math.sin(i * Math.PI / 96) + 0.5);
            }
            levelGrid = new byte[450];
            cellTiles = new short[2624];
            bandData = new byte[readResource("/4").length];
            loadCellTiles();
            loadBands();
            itemSlots = new short[125];
            visibleItems = new int[30];
            spawnPoints = new int[30];
            decorations = new short[381];
            trafficCount = 4;
            actors = new Car2[trafficCount];
            for (int i = 0; i < trafficCount; i++) {
                actors[i] = new Car2();
            }
            // Room in drawList for the player, the rival and every traffic car.
            drawList = new short[(trafficCount + 2) * 2];
            player = new Car();
            rival = new Car();
            if (readInt(saveData, 10) != -1) {
                continueFlag[0] = 1;
            }
        }
        loadSteps--;
    }

    // Reads the locale list, makes the language valid and loads its texts
    private void loadLocale() {
        // Reads menu sizes, help page line counts and offered-language flags, then localeKeys, one
        // locale prefix per line.
        menuSizes = readByteArray(26);
        helpPageLines = readByteArray(27);
        languageOffered = readByteArray(28);
        localeKeys = readResource("/24");
        localeCount = 0;
        for (byte i = 0; i < languageOffered.length; i++) {
            localeCount += languageOffered[i];
        }
        // With no saved language the last offered language whose key prefixes the device locale
        // wins, else language 0.
        if (currentLanguage == -1) {
            currentLanguage = 0;
            String locale = System.getProperty("microedition.locale");
            for (byte i = 0; i < languageOffered.length; i++) {
                if (languageOffered[i] == 1 && locale != null && locale.startsWith(readEntry(localeKeys, i, (byte) 0))) {
                    currentLanguage = i;
                }
            }
        }
        loadLanguageText();
        loadMenuLabels();
        byte count = 0;
        for (int i = 0; i < helpPageLines.length; i++) {
            count += helpPageLines[i];
        }
        helpLines = readStrings(count, (byte) 2);
    }

    private void loadLanguageText() {
        // Language n reads resource "/" + (27 + n): language 0 reads /27.
        languageText = readResource("/" + (27 + currentLanguage));
    }

    private void resetClip() {
        // setClip followed by clipRect on the same rectangle leaves exactly the full 176×208
        // screen as the clip.
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.clipRect(0, 0, 176, 208);
    }

    // Draws the current screen, the yes/no box and the wipe
    private void paintScene(Graphics g) {
        // Drawing helpers use canvasGraphics, so they only work while this paint runs.
        canvasGraphics = g;
        // Only the main menu draws its background image through drawMenuBar.
        showMenuBar = currentScreen == 1;
        if (currentScreen == 2) {
            resetClip();
            g.drawImage(splashImage, 0, 0, 0);
            g.setColor(0x550033);
            g.fillRect(0, 188, 176, 20);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.drawString(loadingLabels[currentLanguage], 176 - loadingLabelWidth >> 1, 190, Graphics.TOP | Graphics.LEFT);
        } else if (currentScreen == 1) {
            drawMenuBar();
        } else if (currentScreen == 7) {
            drawHelpScreen();
        } else if (currentScreen == 9) {
            drawGamesScreen();
        } else if (currentScreen == 10) {
            drawAboutScreen();
        } else if (currentScreen == 3 || currentScreen == 8) {
            resetClip();
            drawScrollBands((byte) 0);
            String title = readEntry(languageText, (byte) 10, (byte) 0);
            int sprite = 23 + driverChoice;
            int frame = 11;
            if (currentScreen == 3) {
                title = readEntry(languageText, (byte) 11, (byte) 0) + " " + (level + 1);
                sprite = 42;
                frame = 9;
            }
            drawAligned(title, 88, slideY + 40, 1, 160);
            sprite += (hudGroup & -65536) >> 16;
            drawSprite(g, 88 - (spriteWidths[sprite] >> 1), slideY + 80, sprite, 0, getPalette(hudColors, frame));
            drawMenuBar();
            bandsDrawn = 1;
            lastDriverChoice = driverChoice;
        } else if (currentScreen == 4) {
            drawScene();
            // The ticker scrolls left 6 pixels per frame from x 176 and stops after
            // messageDuration frames.
            if (tickerFrame != -1 && !sceneHidden) {
                canvasGraphics.setClip(4, 40, 168, 168);
                canvasGraphics.clipRect(4, 40, 168, 168);
                drawAligned(message, 176 - tickerFrame * 6, 44, 4, 200);
                if (++tickerFrame > messageDuration) {
                    tickerFrame = -1;
                }
            }
            // A tip box is drawn once; tipDrawn is cleared when it must be redrawn.
            if (tipShown && !tipDrawn) {
                resetClip();
                canvasGraphics.setColor(5570611);
                canvasGraphics.fillRect(4, 90, 168, 40);
                drawAligned(readEntry(languageText, (byte) tipIndex, (byte) 4), 88, 100, 1, 160);
                tipDrawn = true;
            }
            // Pause box with two rows; the row under the cursor uses style 0, the other 160.
            if (pauseOpen != 0) {
                resetClip();
                canvasGraphics.setColor(5570611);
                canvasGraphics.fillRect(28, 80, 120, 70);
                drawAligned(readEntry(languageText, (byte) 4, (byte) 0), 88, 86, 1, 160);
                for (int row = 0; row < 2; row++) {
                    drawAligned(readEntry(languageText, (byte) (5 + row), (byte) 0), 88, 108 + row * 18, 1, cursorRow == row ? 0 : 160);
                }
            }
        } else if (screenTicks <= 1 || repaintAll) {
            resetClip();
            g.drawImage(splashImage, 0, 0, 0);
            drawAligned(readEntry(languageText, (byte) (currentScreen == 5 ? 7 : 9), (byte) 0), 88, 90, 1, 160);
            drawAligned(readEntry(languageText, (byte) 14, (byte) 0), 88, 190, 1, 160);
        }
        if (modalOpen) {
            drawModal();
        }
        // The wipe is painted last, over everything else.
        updateWipe();
    }

    // Help: the lines of the current page, drawn as drawGamesScreen draws its promos
    private void drawHelpScreen() {
        resetClip();
        canvasGraphics.setColor(11184810);
        canvasGraphics.fillRect(0, slideY, 176, 208 + slideY);
        canvasGraphics.setColor(5570611);
        canvasGraphics.fillRect(0, slideY, 176, 16);
        drawAligned(readEntry(languageText, (byte) 0, (byte) 0), 88, 2 + slideY, 1, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 188, 176, 20);
        if (slideY == 0) {
            int first = 0;
            for (int i = 0; i < currentPage; i++) {
                first += helpPageLines[i];
            }
            for (int row = 0; row < helpPageLines[currentPage]; row++) {
                drawAligned(helpLines[first + row], pageX, 28 + row * 22, 1, 160);
            }
        }
        drawMenuBar();
        if (currentPage > 0) drawAligned("^", 88, 188, 1, 160);
        if (currentPage < 9) drawAligned("_", 88, 193, 1, 160);
    }

    // Pause menu, tips, the level's dialogs and the end of the level
    private void updateOverlays() {
        // Nothing changes while a screen switch is queued.
        if (pendingScreen != 0) {
            return;
        }
        // Either soft key opens the pause menu while no tip is shown.
        if (pauseOpen == 0 && !tipShown && (pendingKey == KEY_SOFTKEY1 || pendingKey == KEY_SOFTKEY2)) {
            pauseOpen = 1;
            cursorRow = 0;
            pendingKey = 0;
        }
        if (pauseOpen != 0) {
            // In the pause menu 2 and 8 toggle the row; the left soft key on row 1 saves tips and
            // leaves for the menu with a closing wipe, any other soft key resumes.
            if (pendingKey == KEY_NUM2 || pendingKey == KEY_NUM8) {
                cursorRow = (byte) (1 - cursorRow);
            } else if (pendingKey == KEY_SOFTKEY1 && cursorRow == 1) {
                saveTips();
                startWipe((byte) 1);
                pendingScreen = 1;
            } else if (pendingKey == KEY_SOFTKEY1 || pendingKey == KEY_SOFTKEY2) {
                pauseOpen = 0;
                musicPaused = false;
                requestMusic(5);
            }
            pendingKey = 0;
        }
        // Pause and tips hide the scene; when both are gone the map and HUD are redrawn in full.
        if (pauseOpen != 0 || tipShown) {
            sceneHidden = true;
            return;
        }
        if (sceneHidden) {
            sceneHidden = false;
            redrawMap = true;
            hudRedraw = 1;
        }
        if (playState == 0) {
            return;
        }
        stateFrames++;
        // The intro waits until the ticker has finished or 5 is pressed.
        if (playState == 1) {
            if (tickerFrame == -1 || pendingKey == KEY_NUM5) {
                playState = 0;
                tipEvents[0] = true;
                pendingKey = 0;
            }
        } else if (playState == 5) {
            // passengers are left: drive on between home and the destination
            int homeX = homeBlockX * 768 + homeGateX << 8;
            int homeY = homeBlockY * 384 + homeGateY << 8;
            // The destination alternates between home gate and goal block.
            if (destPosX == homeX && destPosY == homeY) {
                homeX = goalBlockX * 768 + goalOffsetX << 8;
                homeY = goalBlockY * 384 + goalOffsetY << 8;
            }
            destPosX = homeX;
            destPosY = homeY;
            playState = 0;
        } else if (tickerFrame == -1 && stateFrames > 15) {
            pendingScreen = 5;
            if (playState == 4) {
                writeInt(level + 1, saveData, 10);
                continueFlag[0] = 1;
                writeInt(driverChoice, saveData, 14);
                writeInt(player.roadPos[7], saveData, 18);
                writeInt(player.roadPos[8], saveData, 22);
                writeInt(readInt(saveData, 26) ^ 1, saveData, 26);
                addToInt(1, saveData, 30);
                level++;
                pendingScreen = 3;
                if (level >= timeLimits.length) {
                    writeInt(-1, saveData, 10);
                    continueFlag[0] = 0;
                    pendingScreen = 6;
                }
            }
            saveTips();
            startWipe((byte) 1);
        }
    }

    // aimCamera: camera target = top-left of the 168x168 view centred on the
    // taxi, looking a little ahead along direction a
    private void aimCamera(short a) {
        // Example: player at (1000, 500) pixels facing angle 0 gives camera (1000 - 84 + 24, 500 -
        // 84) = (940, 416).
        cameraX = (player.posX >> 8) - 84 + (trigTable[a << 1] * 24 >> 14);
        cameraY = (player.posY >> 8) - 84 - (trigTable[(a << 1) + 1] * 12 >> 14);
    }

    // carSpriteFor: car frames are already indexes into the car sprite group
    final int carSpriteFor(byte kind, short frame) {
        return frame;
    }

    // recordMove: queue the taxi for drawing, log its trail (spawning cars at
    // trigger records) and return 1 when it reached the destination
    private int recordMove() {
        drawList[drawCount * 2] = (short) ((player.posY >> 8) - cameraY);
        drawList[drawCount * 2 + 1] = 0;
        drawCount++;
        // A new (block, record) position shifts the trail and gives traffic spawn points of that
        // record a chance; angleIndex / 16 turns 192 angles into 12 heading sectors.
        if (taxiTrail[0] != player.roadPos[7] || taxiTrail[1] != player.roadPos[8] || taxiTrail[2] != player.roadPos[0]) {
            for (int i = 23; i >= 3; i--) {
                taxiTrail[i] = taxiTrail[i - 3];
            }
            taxiTrail[0] = player.roadPos[7];
            taxiTrail[1] = player.roadPos[8];
            taxiTrail[2] = player.roadPos[0];
            trySpawnCars(player.roadPos[0], (byte) (player.angleIndex / 16));
        }
        // Box test first, then the circle of radius 2 × carSizes[1].
        int radius = carSizes[1] * 2;
        int dx = destPosX - player.posX >> 8;
        int dy = destPosY - player.posY >> 7;
        if (dx > radius || dx < -radius || dy > radius || dy < -radius) {
            return 0;
        }
        return dx * dx + dy * dy < radius * radius ? 1 : 0;
    }

    // updateRivalRoute: rival AI; every tick rivalTrailPos = the rival's place in the taxi's
    // trail taxiTrail (-1 = off it); at a new record (event != 0) rivalRow =
    // the rival's exits row that leads where the taxi went next, routeChoice =
    // 2 for a row with link type 1, 1 for link type 2 (the commitTurn mapping of
    // updateRival), -1 when that row is straight, 0 (any) off the trail, 3 (brake)
    // when the rival cannot follow
    private void updateRivalRoute(byte event) {
        // a ram costs the taxi health again once the fade time after the last one is over
        if (ramTimer != -1 && ++ramTimer > 10) {
            ramTimer = -1;
        }
        rivalTrailPos = -1;
        for (int i = 0; i < 8; i++) {
            if (taxiTrail[i * 3] == rival.roadPos[7] && taxiTrail[i * 3 + 1] == rival.roadPos[8] && taxiTrail[i * 3 + 2] == rival.roadPos[0]) {
                rivalTrailPos = (byte) i;
                break;
            }
        }
        if (event == 0) {
            return;
        }
        routeChoice = -1;
        rivalRow = -1;
        if (rivalTrailPos == -1) {
            routeChoice = 0;
            actionDelay = 0;
            return;
        }
        int bx;
        int by;
        int rec;
        // The trail entry one newer than the rival's is where the taxi went after the rival's
        // record; at position 0 the rival shares the taxi's record, so the taxi's planned exit is
        // used, and without one there is nothing to follow.
        if (rivalTrailPos > 0) {
            bx = taxiTrail[(rivalTrailPos - 1) * 3];
            by = taxiTrail[(rivalTrailPos - 1) * 3 + 1];
            rec = taxiTrail[(rivalTrailPos - 1) * 3 + 2];
        } else if (player.nextExit != -1) {
            bx = player.exits[player.nextExit][7];
            by = player.exits[player.nextExit][8];
            rec = player.exits[player.nextExit][0];
        } else {
            return;
        }
        // Among the rival's four exit rows, the last valid row leading to that block and record
        // wins.
        for (int r = 0; r < 4; r++) {
            if (rival.exits[r][2] != -1 && rival.exits[r][7] == bx && rival.exits[r][8] == by && rival.exits[r][0] == rec) {
                rivalRow = (byte) r;
            }
        }
        // No matching exit: brake when the taxi's route came from the trail, otherwise leave
        // routeChoice at -1.
        if (rivalRow == -1) {
            if (rivalTrailPos > 0) {
                routeChoice = 3;
                actionDelay = 0;
            }
            return;
        }
        if (rival.exits[rivalRow][2] == 1) {
            routeChoice = 2;
        } else if (rival.exits[rivalRow][2] == 2) {
            routeChoice = 1;
        } else {
            return;
        }
        actionDelay = 0;
    }
}
