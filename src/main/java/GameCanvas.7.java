import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: owns the game loop thread and draws the loading and game screens.
public final class GameCanvas extends FullCanvas implements Runnable {
	int stateCode;
	int stateArg;
	AudioManager audio = new AudioManager();
	int posX;
	int posY;
	int speedX;
	int speedY;
	short[] heights;
	short[] frameData;
	byte[] levelData;
	Image[] images;
	byte[] mapData;
	byte[] tileData;
	byte[] objectData;
	byte[] pathData;
	byte[][] resourceGroups;
	byte[] textData;
	int[] frameDurations;
	short[] shortTable1;
	byte[] bgBytes;
	String[] labelNames;
	boolean hidden;
	short[] cosTable;
	int[] colorTable;
	int phase;
	byte[] localeData;
	short[] heightTable;
	byte spriteCount;
	Graphics bufferGraphics;
	Graphics canvasGraphics;
	byte fadeState;
	byte cursorRow;
	int frameStart;
	boolean firstRun;
	byte attackState;
	byte colorTheme;
	byte currentLevel;
	byte fadePos;
	byte difficulty;
	byte bannerPhase;
	int maxColor;
	int brightLevel;
	int lastRed;
	int frameCounter;
	int[] cycleTable;
	byte doorKey;
	byte subState;
	int frameNumber;
	byte armorState;
	final short[] alphaTable;
	int boundsRight;
	int labelIndexF;
	int frameCount;
	boolean busy;
	boolean confirming;
	short attackPower;
	boolean dirty;
	int introTimer;
	byte keyLeft;
	byte keyRight;
	byte inputMode;
	byte keyDown;
	int cursorX;
	int cursorY;
	boolean gameOver;
	boolean loadingFlag;
	String[] imagePaths;
	String[] gameNames;
	String[][] promoTexts;
	String[] hintLines;
	boolean exitRequested;
	int lastTime;
	Image[] frames;
	Image pauseImage;
	int[] highlightColors;
	int fpsCounter;
	public static GameCanvas instance = null;
	CTmidlet midlet;
	Display display;
	volatile boolean running;
	volatile boolean renderRequested;
	volatile boolean inputLocked;
	volatile boolean exitRequested2;
	boolean initialized;
	volatile boolean hidden2;
	boolean needsRedraw;
	int frameNumber2;
	Random random;
	boolean dirty2;
	long deadline;
	boolean soundLoaded;
	int idleFrames;
	long lastSaveTime;
	byte[] saveData;

	// Draws all entities belonging to a specific sprite group within the game viewport.
	private void drawSprites(byte group) {
		canvasGraphics.setClip(4, 40, 168, 168); // Restricts drawing to the playable field.
		canvasGraphics.clipRect(4, 40, 168, 168);
		for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
			// Check if the sprite belongs to the requested group.
			if (((heightTable[spriteIndex * 3 + 2] >> 6) & 0x1) == group) { // Bit 6: layer flag.
				int frameId = heightTable[spriteIndex * 3 + 2] & 0x3F; // Bits 0-5: frame index.
				// Remap frames 6 and 7 to their alternate versions.
				if (frameId == 6) {
					if (((heightTable[spriteIndex * 3 + 2] >> 7) & 0x1) != 0) { // Bit 7: alternate flag.
						frameId = 7;
					}
				} else if (frameId == 7) {
					frameId = 8;
				}
				drawSprite(canvasGraphics,
						heightTable[spriteIndex * 3] - (shortTable1[frameId * 2] >> 1) + 4, // Centered horizontally, offset by play area X.
						heightTable[spriteIndex * 3 + 1] - (shortTable1[frameId * 2 + 1] >> 1) + 40, // Centered vertically, offset by play area Y.
						((labelIndexF & 0xFFFF0000) >> 16) + frameDurations[frameId],
						0,
						instance.getFrame(frameCount, bgBytes[frameId]));
			}
		}
	}

	/**
	 * Draws the top and bottom bands and the middle panel with its random noise rectangles.
	 */
	private void drawScrollBands(byte splitY) {
		// Middle panel background.
		if (attackPower != 0 || fadePos != splitY || colorTheme != currentLevel) {
			if (colorTheme == 1) canvasGraphics.setColor(0xDFA09E);
			else canvasGraphics.setColor(0x1E9FBF);
			canvasGraphics.fillRect(0, attackPower + 31, 176, Math.max(59 + heights[((boundsRight & 0xFFFF0000) >> 16) + 18] + 5, ((188 - heights[((boundsRight & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) - 1 - 30 - 1 - 0);
		}

		if (bannerPhase == 0) {
			// Top band: white background
			canvasGraphics.setColor(0xFFFFFF);
			canvasGraphics.fillRect(0, attackPower + 0, 176, 30);
			// Bottom band: white background
			canvasGraphics.fillRect(0, attackPower + Math.max(59 + heights[((boundsRight & 0xFFFF0000) >> 16) + 18] + 5, ((188 - heights[((boundsRight & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)), 176, 30);
			// Top separator line: black
			canvasGraphics.setColor(0x000000);
			canvasGraphics.fillRect(0, attackPower + 30, 176, 1);
			// Bottom separator line: black
			canvasGraphics.fillRect(0, attackPower + (Math.max(59 + heights[((boundsRight & 0xFFFF0000) >> 16) + 18] + 5, ((188 - heights[((boundsRight & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) - 1) - 0, 176, 1);
			// Red stripe in the top band
			canvasGraphics.setColor(0xFF0000);
			canvasGraphics.fillRect(0, attackPower + 10, 176, 10);

			// Red stripe in the bottom band
			canvasGraphics.fillRect(0, attackPower + (Math.max(59 + heights[((boundsRight & 0xFFFF0000) >> 16) + 18] + 5, ((188 - heights[((boundsRight & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) + 10), 176, 10);

			// Area below the bottom band
			canvasGraphics.setColor(0x04029C);
			canvasGraphics.fillRect(0, attackPower + (Math.max(59 + heights[((boundsRight & 0xFFFF0000) >> 16) + 18] + 5, ((188 - heights[((boundsRight & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) + 30) - 0, 176, 188 - (Math.max(59 + heights[((boundsRight & 0xFFFF0000) >> 16) + 18] + 5, ((188 - heights[((boundsRight & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) + 30) + 0);
		}

		if (attackPower == 0) {

			// Random light rectangles inside the middle panel once the fade is complete.
			if (fadePos == splitY && colorTheme == currentLevel) {
				for (int particleIndex = 0; particleIndex < 10; particleIndex++) {
					canvasGraphics.setColor((150 + randomBelow(100)) << 16 | (150 + randomBelow(100)) << 8 | (150 + randomBelow(100)));
					int midBottomStart = 31;
					int scrollerHeight = Math.max(59 + heights[((boundsRight & 0xFFFF0000) >> 16) + 18] + 5, ((188 - heights[((boundsRight & 0xFFFF0000) >> 16) + 42]) - 2 - 14 - 2 - 30 - 5)) - 1 - 30 - 1;
					int startX0 = randomBelow(100) * 2 - 20;
					int startY1 = Math.min(Math.max(randomBelow(100) + 20, midBottomStart), midBottomStart + scrollerHeight);
					int width = 10 + randomBelow(50);
					int height = 10 + randomBelow(40);
					if (startY1 + height > (midBottomStart + scrollerHeight))
						height = Math.max(midBottomStart + scrollerHeight - startY1, 0);
					canvasGraphics.fillRect(startX0, startY1, width, height);
				}
			}

			fadePos += difficulty;
			if (fadePos > splitY) fadePos = splitY;
			else if (fadePos < 0) fadePos = 0;


		}
	}

	private void loadResources() {
		resetBuffers();
		registerGroup(new String("/11"));
		fpsCounter = registerEntry(new String("/17"), 1808);
		loadFrames();
		loadSprites();
		short[] mouseCursorFrame = instance.getFrame(fpsCounter, 0);
		mouseCursorFrame[0x0f] &= ~0xf000;
		mouseCursorFrame[0x0e] &= ~0xf000;
		mouseCursorFrame[0x0d] &= ~0xf000;
		mouseCursorFrame[0x0c] &= ~0xf000;
		mouseCursorFrame[0x0f] = (short) (3 << 12);
		mouseCursorFrame[0x0e] = (short) (6 << 12);
		mouseCursorFrame[0x0d] = (short) (9 << 12);
		mouseCursorFrame[0x0c] = (short) (12 << 12);
		// Create 4 rotated background tiles.
		frames = new Image[4];
		for (int rotationFrame = 0; rotationFrame < 4; rotationFrame++) {
			frames[rotationFrame] = Image.createImage(32, 32);
			Graphics tmpGfx = frames[rotationFrame].getGraphics();
			tmpGfx.setClip(0, 0, 32, 32);
			tmpGfx.clipRect(0, 0, 32, 32);
			drawSprite(tmpGfx, 0, 0, 1, highlightColors[rotationFrame], instance.getFrame(fpsCounter, 1));
			frames[rotationFrame] = Image.createImage(frames[rotationFrame]);
		}
		pauseImage = loadImage(new String("/19"));
		playSound(0);
		setPhase(3, 12000);
		exitRequested = false;
		idleFrames = 0;
		armorState = (byte) readInt(saveData, 6);
		loadLocale();
		phase = Font.getFont(64, 0, 0).stringWidth(labelNames[armorState]);
	}

	private void setPhase(int newPhase, int duration) {
		this.lastTime = newPhase;
		setDelay(duration);
	}

	/**
	 * Drops the loading tiles, frees buffers and switches to screen 2.
	 */
	private void resetScreen() {
		frames = null;
		resetBuffers();
		setScreen((byte) 2);
		subState = 0;
	}

	/**
	 * Advances the loading sequence according to 'lastTime'.
	 *
	 * @return 2 when the game screen should take over, 0 otherwise
	 */
	private byte updateState() {
		switch (lastTime) {
			case 0:
				soundLoaded = true;
				return 2;
			case 2:
				setPhase(0, 0);
				break;
			case 1:
			case 3:
				if (idleFrames == 1) {
					queueCommand(0);
				} else {
					if (idleFrames == 2 || idleFrames <= 15) {
						break;
					}
					if (exitRequested) {
						stopAudio();
						resetBuffers();
						resetScreen();
					}
					if (soundLoaded || frameStart != 0) {
						frameStart = 0;
						lastTime++;
						break;
					}
				}
				break;
			case 4:
				setPhase(1, 1);
				exitRequested = true;
				break;
		}
		return 0;
	}

	/**
	 * Draws the loading sequence:
	 * - phases 1 and 2: the splash image above a bottom bar.
	 * - phases 3 and 4: scrolling rotated tiles with a scanline overlay and flickering sprites.
	 */
	private void paintPhase(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.clipRect(0, 0, 176, 208);
		switch (lastTime) {
			case 1:
			case 2:
				if (pauseImage != null) {
					g.setColor(0x550033);
					g.fillRect(0, 60 + 64 + 64, 176, 20);
					g.drawImage(pauseImage, 0, 0, 0);
				}
				break;
			case 3:
			case 4:
				int scrollMap = randomBelow(15) + 1;
				int scrollOffset = idleFrames % scrollMap * 2 / scrollMap;
				int stripOffset = idleFrames;
				for (int row = 0; row < 7; row++) {
					stripOffset = idleFrames + row;
					for (int col = 0; col < 6; col++)
						g.drawImage(frames[(stripOffset++) & 3], col * 32, row * 32, 0);
				}
				// Draw scanline effect.
				g.setColor(0x99AA00);
				for (int y = 0; y < 104; y++)
					g.drawLine(0, y * 2, 176, y * 2);
				// Two jittering sprites that skip a frame now and then.
				if (0 != idleFrames % (30 + randomBelow(5)))
					drawSprite(g, 0 + randomBelow(4) * scrollOffset, 88 + randomBelow(3) * scrollOffset, 0, 0, instance.getFrame(fpsCounter, 0));
				if (0 != idleFrames % (20 + randomBelow(6)))
					drawSprite(g, 92 + randomBelow(2) * scrollOffset, 64 + 64 + 28 + randomBelow(1) * scrollOffset, 2, 0, instance.getFrame(fpsCounter, 0));
				break;
		}
	}

	public GameCanvas(CTmidlet midlet) {
		boolean[] buffer = new boolean[1];
		buffer[0] = false;
		boolean[] buffer2 = new boolean[1];
		buffer2[0] = true;
		labelNames = new String[]{"Loading", "Cargando", "Laden", "Chargem.", "Carica", "Carreg."};
		hidden = false;
		cosTable = new short[384];
		colorTable = new int[10];
		maxColor = 255;
		brightLevel = 0;
		lastRed = 255;
		frameCounter = 0;
		cycleTable = new int[24];
		alphaTable = new short[]{0, 8192, 16384, 180, 90, 8282, 16474, 270};
		introTimer = 0;
		keyLeft = 0;
		keyRight = 0;
		inputMode = 0;
		keyDown = 0;
		cursorX = 0;
		cursorY = 0;
		dirty = false;
		gameOver = true;
		loadingFlag = true;
		imagePaths = new String[]{"/21", "/20", "/22"};
		gameNames = new String[]{"Roland Garros", "Ebola Crisis", "Sudoku Man\u00eda"};
		promoTexts = new String[][]{{
				"\u00a1Consigue nuevos juegos", "Acme! Videojuegos", "de verdad en tu m\u00f3vil.",
				"Pulsa la tecla aceptar", "para acceder a la compra."}, {
				"Disfruta del torneo", "Roland Garros de la forma", "m\u00e1s realista y divertida"}, {
				"Un nuevo virus mortal", "amenaza al mundo, ", "\u00bfqui\u00e9n nos salvar\u00e1 ...?"}, {
				"Apuntate a la fiebre sudoku", "que hace vibrar a millones de", "personas en todo el mundo."}};
		hintLines = new String[]{"",
				"v1.6", // Version
				"",
				"",
				""};
		highlightColors = new int[]{0, 0x5A, 0xB4, 0x10E}; // Rotation angles: 0°, 90°, 180°, 270°
		needsRedraw = false;
		saveData = new byte[39];
		instance = this;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		renderRequested = false;
		inputLocked = false;
		exitRequested2 = false;
		running = false;
		hidden2 = false;
		dirty2 = false;
		initialized = true;
		Thread runtime = new Thread(this);
		runtime.start();
	}

	/**
	 * One-time initialization executed on the game thread.
	 * Shows the canvas, loads the saved record, sounds and loading-screen resources.
	 *
	 * @return always true
	 */
	private boolean initialize() {
		if (initialized) {
			System.gc();
			try {
				long b4gc = Runtime.getRuntime().totalMemory();
				System.gc();
				if (Runtime.getRuntime().totalMemory() / 1024 != b4gc / 1024) {
					for (int itimes = 0; itimes < 10; itimes++) {
						Runtime.getRuntime().totalMemory();
						System.gc();
					}
				}

			} catch (Exception exception) {
			}

			display.setCurrent(this);

			instance.renderRequested = true;

			((Canvas) instance).repaint(0, 0, 176, 208);
			((Canvas) instance).serviceRepaints();

			while (true) {
				try {
					Thread.sleep(1);
				} catch (Exception ignored) {
				}
				if (!instance.renderRequested) {
					break;
				}
			}

			soundLoaded = true;
			random = new Random(System.currentTimeMillis());

			audio.init();

			if (!loadRecord("S", saveData) || !verifyRecord()) {
				initSettings();
			}

			loadHeader();
			loadSpriteSizes();
			audio.loadAll();

			lastSaveTime = System.currentTimeMillis();
			idleFrames = 0;
			loadResources();
			frameNumber2 = 3;  // Loading screen.
			System.gc();
			initialized = false;
		}
		return true;
	}

	public final void run() {
		if (!initialize()) {
			running = true;
		}
		while (!running) {
			if (hidden2) {
				synchronized (this) {
					try {
						instance.wait();
					} catch (Exception ignored) {
					}
				}
			}
			if (frameNumber2 == 2) // Game state
			{
				tick();
			}
			if (frameNumber2 == 3 && 2 == updateState()) // Loading state
			{
				frameNumber2 = 2;
			}
			audio.notifyWorker();

			if (!hidden2) {
				instance.renderRequested = true;
				((Canvas) instance).repaint(0, 0, 176, 208);
				((Canvas) instance).serviceRepaints();

				while (true) {
					try {
						Thread.sleep(1);
					} catch (Exception ignored) {
					}
					if (!instance.renderRequested) {
						break;
					}
				}
			}

			// Sleep until next frame is due (66 ms per frame).
			do {
				Thread.yield();
			} while (lastSaveTime > System.currentTimeMillis());
			lastSaveTime = System.currentTimeMillis() + 66L;
			idleFrames++;
			if (!soundLoaded && System.currentTimeMillis() >= deadline) {
				soundLoaded = true;
			}
		}

		stopAudio();
		audio = null;
		midlet.shutdown();
	}

	// MIDP paint callback
	// While initialization is still running, draws a "please wait" screen instead
	protected final void paint(Graphics g) {
		if (!initialized) {
			if (exitRequested2) {
				exitRequested2 = false;
				renderRequested = true;
				inputLocked = true;
			}
			if (renderRequested) {
				if (frameNumber2 == 2) {
					paintScene(g);
				}
				if (frameNumber2 == 3) {
					paintPhase(g);
				}
			}
		}
		if (initialized) {
			g.setClip(0, 0, 176, 208);
			g.clipRect(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setFont(Font.getFont(64, 0, 8));
			g.setColor(0xffffff);
			g.drawString("Please be patient...", (176 - Font.getFont(64, 0, 8).stringWidth("Please be patient...")) >> 1, 88 + Font.getFont(64, 0, 8).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		}

		renderRequested = false;
		inputLocked = false;
	}

	/** Called when canvas is hidden (user switches away). Pauses the game. */
	protected synchronized final void hideNotify() {
		if (hidden2 || running) {
			return;
		}
		hidden2 = true;
		System.gc();

		stopAudio();

		dirty2 = true;

		if (doorKey == 4)
		{
			if (!busy) {
				fadeState = (byte) 1;
				cursorRow = 0;
			} else {
				this.confirming = false;
			}

		}
	}

	/** Called when canvas is shown (user returns). Resumes the game. */
	protected synchronized final void showNotify() {
		if ((!hidden2) || (running)) {
			return;
		}
		hidden2 = false;
		System.gc();

		if ((!running) && (!initialized)) {
			try {
				instance.notify();
			} catch (Exception e) {
			}

		}
		exitRequested2 = true;
		lastSaveTime = System.currentTimeMillis();

		if ((doorKey != 4) && (doorKey != 8) && (doorKey != 3)) {
			frameNumber = 0;
		}
		bannerPhase = 0;
		attackState = 1;
		firstRun = true;

		if ((doorKey == 4) && (5 < audio.trackPaths.length)) {
			queueCommand(5);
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
		soundLoaded = false;
	}

}
