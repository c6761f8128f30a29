import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	private static final int TILE_SIZE = 12;
	private static final int WORLD_W = 11520;
	private static final int WORLD_H = 11520;
	private static final int VISIBLE_W = 168;
	private static final int VISIBLE_H = 168;

	private static final int FACE_W = 37;
	private static final int FACE_H = 43;
	private static final int VIEW_W = 176;
	private static final int VIEW_H = 208;
	private static final int GRID_DIM = 5;

	int currentLevel;
	int blinkCounter;
	int gap;
	int margin;
	byte[] buffer;
	byte[] hudPositions;
	byte[] gridCells;
	byte[] iconOffsets;
	byte[] colorMap;
	byte[] passBytes;
	byte[] tilePalettes;
	boolean hidden;
	short[] cosTable;
	byte[] levelGrid;
	short[] noiseTable;
	byte[] cellTable;
	int cameraX;
	int cameraY;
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
	int[] intTable5;
	byte lastKey;
	short heroX;
	short heroY;
	int cameraX2;
	int cameraY2;
	short[] eventData;
	byte eventCount;
	Graphics canvasGraphics;
	boolean firstRun;
	Car gameState;
	Car2[] actors;
	byte fallSpeed;
	byte flashIndex;
	byte flashTimer;
	int altitude;
	int animTimer;
	byte invincibleTimer;
	byte lastUnitsDigit;
	short lastSpeedBar;
	byte colorTheme;
	short bombs;
	short ammo;
	int hitTimer;
	int bonusTimer;
	int boostActive;
	byte dirX;
	byte dirY;
	int maxColor;
	int brightLevel;
	int lastRed;
	int frameCounter;
	byte bonusState;
	Car player;
	byte animFrame;
	int frameNumber;
	int deltaX;// bkgd offset
	int deltaY;// bkgd offset
	int labelIndexF;
	int columnCount;
	byte cheatState;
	byte tileOffsetY;
	byte attackState;
	short actionTimer;
	byte actionType;
	final short[] alphaTable;
	int flipFlag;
	int spriteIndex;
	int baseFrame;
	int boundsRight;
	int hudX1;
	int colorIndex;
	int frameCounter2;
	int waitTicks;
	int holdTicks;
	int delayTicks;
	int pauseTicks;
	int idleTicks;
	public static GameCanvas instance = null;

	private void drawScene() {
		if (!hidden) {
			resetClip();
			drawHud();
			canvasGraphics.setClip(4, 40, VISIBLE_W, VISIBLE_H);
			canvasGraphics.clipRect(4, 40, VISIBLE_W, VISIBLE_H);
			this.updateScroll();
			this.drawSprites((byte) 0);

			for (int n = 0; n < lastKey; ++n) {
				int screenX = this.intTable5[n * 3] - this.cameraX + 4;
				int screenY = this.intTable5[n * 3 + 1] - this.cameraY + 40;
				// the sprite bank base is kept in the upper 16 bits
				this.spriteIndex = 35 + (this.boundsRight & -65536) / 65536;

				int drawX = screenX - (instance.spriteWidths[this.spriteIndex] >> 1);
				int drawY = screenY - (instance.heights[this.spriteIndex] >> 1);

				drawSprite(canvasGraphics, drawX, drawY, this.spriteIndex, 0, instance.getFrame(colorIndex, 13));
				int phase = this.animPhases[this.intTable5[n * 3 + 2]] & 15;
				this.spriteIndex = 36 + phase + ((this.boundsRight & -65536) / 65536);

				int labelX = drawX - ((instance.spriteWidths[this.spriteIndex] >> 1) + this.iconOffsets[8 * 3]);
				int labelY = drawY - ((instance.heights[this.spriteIndex] >> 1) + this.iconOffsets[8 * 3 + 1]);

				int labelFrame = 8;
				if (phase > 3) {
					++labelFrame;
				}

				drawSprite(canvasGraphics, labelX, labelY, this.spriteIndex, 0, instance.getFrame(this.colorIndex, labelFrame));
			}

			this.drawObjectMarker((byte) 31);
			this.drawObjectMarker((byte) 32);

			for (int n = 0; n < this.eventCount; ++n) {
				byte kind = (byte) (this.eventData[n * 2 + 1] & 7);
				short idx = (short) (this.eventData[n * 2 + 1] >> 3);
				if (kind == 0) {
					if (this.animFrame == -1) {
						this.player.draw();
					} else {
						int playerX = (this.player.posX >> 8) - this.cameraX + 4;
						int playerY = (this.player.posY >> 8) - this.cameraY + 40;
						this.spriteIndex = 51 + (this.boundsRight & -65536) / 65536;
						short spriteW = instance.spriteWidths[this.spriteIndex];
						short spriteH = instance.heights[this.spriteIndex];

						drawSprite(canvasGraphics, playerX - (spriteW >> 1), playerY - (spriteH >> 1), spriteIndex, 0, instance.getFrame(colorIndex, 6));
					}
				} else if (kind == 1) {
					this.actors[idx].draw();
				} else if (kind == 2) {
					this.gameState.draw();
				}
			}
			drawSprites((byte) 1);
			if (this.animFrame != -1) {
				this.bonusState = -1;
			}
			if (this.bonusState >= 0) {
				int px = (this.player.posX >> 8) - this.cameraX + 4;
				int py = (this.player.posY >> 8) - this.cameraY + 40 - 20;
				int off = 0;
				if (this.bonusState > 1) {
					off = 1;
				}
				if (this.bonusState < 6) {

					this.spriteIndex = 46 + (this.boundsRight & -65536) / 65536 + off;
					short w = instance.spriteWidths[this.spriteIndex];
					short h = instance.heights[this.spriteIndex];
					drawSprite(canvasGraphics, px - (w >> 1), py - (h >> 1), spriteIndex, 0, instance.getFrame(colorIndex, 2));
				}
				++this.bonusState;
				if (this.bonusState > 15) {
					this.bonusState = -1;
				}
			}

			if (this.animFrame >= 0) {
				int px = (this.player.posX >> 8) - this.cameraX + 4;
				int py = (this.player.posY >> 8) - this.cameraY + 40 - 5;
				byte stage = 0;

				if (this.animFrame > 1) {
					stage = 1;
				}

				if (this.animFrame > 3) {
					++stage;
				}

				if (this.animFrame < 8) {

					this.spriteIndex = 53 + (this.boundsRight & -65536) / 65536 + stage;
					short spriteW = instance.spriteWidths[this.spriteIndex];
					short spriteH = instance.heights[this.spriteIndex];
					drawSprite(canvasGraphics, px - (spriteW >> 1), py - (spriteH >> 1), spriteIndex, 0, instance.getFrame(colorIndex, 4));
				}

				int dxFlame = this.animFrame * 900 >> 8;
				int dyFlame = this.animFrame * (4500 - this.animFrame * 450) >> 8;
				int flip = 0;

				if (this.frameNumber % 2 == 0) {
					flip = 8192;
				}

				int rx = (this.player.posX + this.player.sideX >> 8) - this.cameraX + 4;
				int ry = (this.player.posY + this.player.sideY >> 8) - this.cameraY + 40;
				this.spriteIndex = 22 + (this.boundsRight & -65536) / 65536;

				drawSprite(canvasGraphics, rx + dxFlame - (instance.spriteWidths[this.spriteIndex] >> 1), ry - dyFlame, spriteIndex, flip, instance.getFrame(colorIndex, 5));

				int lx = (this.player.posX - this.player.sideX >> 8) - this.cameraX + 4;
				int ly = (this.player.posY - this.player.sideY >> 8) - this.cameraY + 40;

				drawSprite(canvasGraphics, lx - dxFlame - (instance.spriteWidths[this.spriteIndex] >> 1), ly - dyFlame, spriteIndex, flip, instance.getFrame(colorIndex, 5));
				++this.animFrame;
			}

			if (this.ammo != 0) {
				int dxOff = this.colorMap[0] * 3 * this.cosTable[this.player.heading << 1] >> 6;
				int dyOff = -(this.colorMap[0] * 3 * this.cosTable[(this.player.heading << 1) + 1] >> 7);
				int bx = (dxOff + this.player.posX >> 8) - this.cameraX + 4;
				int by = (dyOff + this.player.posY >> 8) - this.cameraY + 40 - 10;

				if (this.colorTheme == 1) {
					canvasGraphics.setColor(16727935);
				} else {
					canvasGraphics.setColor(6289919);
				}

				int max = Math.max(12, Font.getFont(64, 1, 0).getHeight() + 2);

				canvasGraphics.setClip(bx - max, by - 1, 2 * max, max);
				canvasGraphics.clipRect(bx - max, by - 1, 2 * max, max);
				canvasGraphics.fillRect(bx - max, by - 1, 2 * max, max);
				canvasGraphics.setColor(0);
				canvasGraphics.setFont(Font.getFont(64, 1, 0));
				canvasGraphics.drawString(Integer.toString(this.bombs), bx,
						by + (max >> 1) - 1 - (Font.getFont(64, 1, 0).getHeight() >> 1), 17);// TOP | HCENTER
			}
		}
	}

	private void updateScroll() {
		this.labelIndexF = this.cameraX % WORLD_W;
		this.columnCount = this.cameraY % WORLD_H;

		short tileX = (short) (this.labelIndexF / TILE_SIZE * TILE_SIZE);
		short tileY = (short) (this.columnCount / TILE_SIZE * TILE_SIZE);
		this.cheatState = (byte) (this.labelIndexF % TILE_SIZE);
		this.tileOffsetY = (byte) (this.columnCount % TILE_SIZE);

		if (this.firstRun) {
			this.bgA = this.backBuffer;
			this.backMap = this.bufferB2;
			this.backGraphics2 = this.backGraphics;
			this.bgGfxB = this.bufferGraphicsB;

			this.drawTileBlockAlt(tileX, tileY, 15, 15, -this.cheatState, -this.tileOffsetY);

			canvasGraphics.setClip(0, 0, VIEW_W, VIEW_H);
			canvasGraphics.clipRect(0, 0, VIEW_W, VIEW_H);
			canvasGraphics.drawImage(this.bgA, 4, 40, 0);
			this.swapBuffers();
			this.firstRun = false;
		} else {
			// shift the previous frame and redraw only the newly exposed tiles
			backGraphics2.setClip(0, 0, VISIBLE_W, VISIBLE_H);
			backGraphics2.clipRect(0, 0, VISIBLE_W, VISIBLE_H);
			this.backGraphics2.drawImage(this.backMap, -deltaX, -deltaY, 0);

			int cellX;
			byte dx = (byte) ((cellX = this.cameraX / 12) - this.cellsWide);
			if (cellX != this.cellsWide) {
				this.cellsWide = cellX;
			}

			int cellY;
			byte dy = (byte) ((cellY = this.cameraY / 12) - this.cellsHigh);
			if (cellY != this.cellsHigh) {
				this.cellsHigh = cellY;
			}

			int offX;
			if ((offX = dx * 12) < 0) {
				offX = -offX;
			}

			if (this.deltaX < 0) {
				this.drawTileBlock(tileX, tileY, 1 - dx, 15, -this.cheatState, -this.tileOffsetY);
			} else if (this.deltaX > 0) {
				offX = 0;
				this.drawTileBlock(tileX + VISIBLE_W - dx * 12, tileY, dx + 1, 15,
						VISIBLE_W - (dx * 12 + this.cheatState), -this.tileOffsetY);
			}

			if (this.deltaY < 0) {
				this.drawTileBlockAlt(tileX + offX, tileY, 15 - dx, 1 - dy,
						offX - this.cheatState, -this.tileOffsetY);
			} else if (this.deltaY > 0) {
				this.drawTileBlockAlt(tileX + offX, tileY + VISIBLE_H - dy * 12, 15 - dx, dy + 1,
						offX - this.cheatState, VISIBLE_H - (dy * 12 + this.tileOffsetY));
			}

			canvasGraphics.setClip(0, 0, VIEW_W, VIEW_H);
			canvasGraphics.clipRect(0, 0, VIEW_W, VIEW_H);
			canvasGraphics.drawImage(this.bgA, 4, 40, 0);
			this.swapBuffers();
		}

		this.deltaX = 0;
		this.deltaY = 0;
	}

	private void swapBuffers() {
		Graphics front = this.backGraphics2;
		this.backGraphics2 = this.bgGfxB;
		this.bgGfxB = front;
		Image frontImage = this.bgA;
		this.bgA = this.backMap;
		this.backMap = frontImage;
	}

	private void drawTileBlock(int tileX, int tileY, int count, int rows, int destX,
			int destY) {
		this.backGraphics2.setClip(0, 0, VISIBLE_W, VISIBLE_H);
		this.backGraphics2.clipRect(0, 0, VISIBLE_W, VISIBLE_H);

		for (int col = 0; col < count; ++col) {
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
					flip = (byte) ((packed = (short) (this.noiseTable[(byte) (code & 127) * 8 * 8
							+ worldY % 96 / 12 * 8 + 8 - 1 - subCol] >> 5)) & 7 ^ 1);
				} else {
					flip = (byte) ((packed = (short) (this.noiseTable[code * 8 * 8
							+ worldY % 96 / 12 * 8 + subCol] >> 5)) & 7);
				}

				short frameIdx = (short) ((short) (packed >> 3) & 255);

				drawSprite(this.backGraphics2, drawX, drawY,
						(this.baseFrame & -65536) / 65536 + frameIdx,
						this.alphaTable[flip],
						instance.getFrame(hudX1, (int) this.tilePalettes[frameIdx]));
			}
		}

		canvasGraphics.setClip(4, 40, VISIBLE_W, VISIBLE_H);
		canvasGraphics.clipRect(4, 40, VISIBLE_W, VISIBLE_H);
	}

	private void drawTileBlockAlt(int tileX, int tileY, int count, int rows, int destX,
			int destY) {
		this.backGraphics2.setClip(0, 0, VISIBLE_W, VISIBLE_H);
		this.backGraphics2.clipRect(0, 0, VISIBLE_W, VISIBLE_H);

		for (int row = 0; row < rows; ++row) {
			int worldY = (tileY + row * 12) % WORLD_H;
			int drawY = destY + row * 12;
			int rowBase = worldY / 384 * 15;
			int cellRowBase = worldY % 384 / 96 * 8;
			int subRowBase = worldY % 96 / 12 * 8;

			for (int col = 0; col < count; ++col) {
				int worldX = (tileX + col * 12) % WORLD_W;
				int drawX = destX + col * 12;
				byte code;
				short packed;
				byte flip;

				if ((code = this.cellTable[((this.levelGrid[rowBase + worldX / 768] & 127) * 4 * 8
						+ (cellRowBase + worldX % 768 / 96)) * 2]) < 0) {
					// mirrored cell: read the row backwards and toggle the flip bit
					flip = (byte) ((packed = (short) (this.noiseTable[(byte) (code & 127) * 8 * 8
							+ subRowBase + 8 - 1 - worldX % 96 / 12] >> 5)) & 7 ^ 1);
				} else {
					flip = (byte) ((packed = (short) (this.noiseTable[code * 8 * 8
							+ subRowBase + worldX % 96 / 12] >> 5)) & 7);
				}

				short frameIdx = (short) ((short) (packed >> 3) & 255);

				drawSprite(this.backGraphics2, drawX, drawY,
						(this.baseFrame & -65536) / 65536 + frameIdx,
						this.alphaTable[flip],
						instance.getFrame(hudX1, (int) this.tilePalettes[frameIdx]));
			}
		}

		canvasGraphics.setClip(4, 40, VISIBLE_W, VISIBLE_H);
		canvasGraphics.clipRect(4, 40, VISIBLE_W, VISIBLE_H);
	}

	private void updateWipe() {
		if (this.actionTimer == 0) {
			return;
		}

		resetClip();
		canvasGraphics.setColor(0);
		int n = 0;
		if (this.attackState == 0) {
			short shift = 0;
			short timer;
			if ((timer = this.actionTimer) > this.actionType) {
				shift = (short) (this.actionTimer - this.actionType);
				timer = (short) this.actionType;
			}

			for (; n < GRID_DIM * GRID_DIM; ++n) {
				int px = VIEW_W * (this.buffer[n] % GRID_DIM) / 5;
				int py = VIEW_H * (this.buffer[n] / GRID_DIM) / 5;
				if (n >= shift) {
					int shrink;
					if ((shrink = timer - (n - shift)) >= 0) {
						canvasGraphics.fillRect(px + (shrink >> 1), py + (shrink >> 1), FACE_W - shrink, FACE_H - shrink);
					} else {
						canvasGraphics.fillRect(px, py, FACE_W, FACE_H);
					}
				}
			}

			this.actionTimer += 4;
			if (shift >= GRID_DIM * GRID_DIM) {
				this.actionTimer = 0;
			}

			this.flashTimer = 1;
			return;
		}

		short shift = 0;
		short timer;
		if ((timer = this.actionTimer) > this.actionType) {
			shift = (short) (this.actionTimer - this.actionType);
			timer = (short) this.actionType;
		}

		for (; n < GRID_DIM * GRID_DIM; ++n) {
			int px = VIEW_W * (this.buffer[n] % GRID_DIM) / 5;
			int py = VIEW_H * (this.buffer[n] / GRID_DIM) / 5;
			if (n < shift) {
				canvasGraphics.fillRect(px, py, FACE_W, FACE_H);
			} else {
				int shrink;
				if ((shrink = timer - (n - shift)) >= 0) {
					int inset = this.actionType - shrink;
					canvasGraphics.fillRect(px + (inset >> 1), py + (inset >> 1), FACE_W - inset, FACE_H - inset);
				}
			}
		}

		this.actionTimer += 4;
		if (shift >= GRID_DIM * GRID_DIM) {
			this.actionTimer = 0;
		}
	}

	private void drawHud() {
		if (!this.hidden) {
			int color;
			color = 1401445;
			if (colorTheme == 1) {
				color = 6636901;
			}

			canvasGraphics.setColor(color);
			if (this.flashTimer == 1) {
				canvasGraphics.setClip(0, 0, VIEW_W, VIEW_H);
				canvasGraphics.clipRect(0, 0, VIEW_W, VIEW_H);
				canvasGraphics.fillRect(0, 0, VIEW_W, VIEW_H);
				canvasGraphics.drawImage(this.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				canvasGraphics.drawImage(this.fontImage, VIEW_W / 2 - (fontImage.getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
				canvasGraphics.drawImage(hudRight, VIEW_W - hudRight.getWidth(),
						0, Graphics.TOP | Graphics.LEFT);
				canvasGraphics.fillRect(149, 1, 26, 26);
				canvasGraphics.fillRect(149, 28, 26, 10);
			}

			if (this.fallSpeed > 0 && this.frameNumber % 3 == 0
					&& this.flashIndex != -1) {
				--this.fallSpeed;
				canvasGraphics.fillRect(149, 1, 26, 26);
				if (this.fallSpeed == 0 && this.animTimer == 0) {
					this.flashIndex = -1;
				} else if (this.fallSpeed % 2 == 0) {
					int labelFrame = 8;
					if (this.flashIndex > 3) {
						++labelFrame;
					}

					drawSprite(canvasGraphics, 149 + (26 - instance.spriteWidths[36
							+ (this.boundsRight & -65536)
							/ 65536] >> 1), 1 + (26 - instance.heights[36
							+ (this.boundsRight & -65536) / 65536] >> 1),
							36 + (this.boundsRight & -65536) / 65536 + this.flashIndex,
							0, instance.getFrame(this.colorIndex, labelFrame));
				}
			}

			if (this.flashIndex != -1 && this.flashTimer == 1) {
				int labelFrame = 8;
				if (this.flashIndex > 3) {
					++labelFrame;
				}

				drawSprite(canvasGraphics, 149 + (26 - instance.spriteWidths[36
						+ (this.boundsRight & -65536) / 65536] >> 1), 1 + (26 - instance.heights[36
						+ (this.boundsRight & -65536) / 65536] >> 1),
						36 + (this.boundsRight & -65536) / 65536 + this.flashIndex,
						0, instance.getFrame(this.colorIndex, labelFrame));
			}

			byte tens = (byte) ((this.altitude >> 8) / 10);
			byte units = (byte) ((this.altitude >> 8) % 10);
			// blink the altitude digits while it is low
			if (this.altitude < 2560 && this.frameNumber % 3 == 0) {
				tens = -1;
				units = -1;
			}

			if (tens != this.invincibleTimer || this.flashTimer == 1) {
				this.spriteIndex = 25 + (this.boundsRight & -65536) / 65536;
				canvasGraphics.setClip(155, 29, instance.spriteWidths[this.spriteIndex],
						instance.heights[this.spriteIndex]);
				canvasGraphics.clipRect(155, 29, instance.spriteWidths[this.spriteIndex],
						instance.heights[this.spriteIndex]);
				canvasGraphics.fillRect(155, 29, instance.spriteWidths[this.spriteIndex],
						instance.heights[this.spriteIndex]);
				if (tens != -1) {
					drawSprite(canvasGraphics, 155, 29, this.spriteIndex + tens, 0,
							instance.getFrame(this.colorIndex, 3));
				}

				this.invincibleTimer = tens;
			}

			if (units != this.lastUnitsDigit || this.flashTimer == 1) {
				this.spriteIndex = 25 + (this.boundsRight & -65536) / 65536;
				canvasGraphics.setClip(162, 29, instance.spriteWidths[this.spriteIndex],
						instance.heights[this.spriteIndex]);
				canvasGraphics.clipRect(162, 29, instance.spriteWidths[this.spriteIndex],
						instance.heights[this.spriteIndex]);
				canvasGraphics.fillRect(162, 29, instance.spriteWidths[this.spriteIndex],
						instance.heights[this.spriteIndex]);
				if (units != -1) {
					drawSprite(canvasGraphics, 162, 29, this.spriteIndex + units, 0,
							instance.getFrame(this.colorIndex, 3));
				}

				this.lastUnitsDigit = units;
			}

			if (this.dirX != -1
					&& (this.dirY != this.dirX || this.flashTimer == 1
					|| this.maxColor != this.lastRed || this.brightLevel != this.frameCounter)) {
				canvasGraphics.setClip(0, 0, VIEW_W, VIEW_H);
				canvasGraphics.clipRect(0, 0, VIEW_W, VIEW_H);

				if (this.dirY != this.dirX) {
					canvasGraphics.drawImage(this.fontImage, VIEW_W / 2 - (fontImage.getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
				}

				this.dirY = this.dirX;
				int icon = this.dirX;
				this.spriteIndex = 9;
				this.flipFlag = 0;
				if (this.boostActive != 0) {
					this.flipFlag = 8192;
					icon += 9;
				}

				canvasGraphics.setColor(this.maxColor << 16 | this.brightLevel << 8 | 0);
				canvasGraphics.fillRect(hudImage.getWidth() + this.hudPositions[icon << 1], this.hudPositions[(icon << 1) + 1],
						instance.spriteWidths[(this.boundsRight & -65536) / 65536 + (this.spriteIndex + this.dirX)],
						instance.heights[(this.boundsRight & -65536) / 65536 + (this.spriteIndex + this.dirX)]);
				this.lastRed = this.maxColor;
				this.frameCounter = this.brightLevel;

				drawSprite(canvasGraphics, hudImage.getWidth() + this.hudPositions[icon << 1], this.hudPositions[(icon << 1) + 1],
						(this.boundsRight & -65536) / 65536 + (this.spriteIndex + this.dirX), this.flipFlag,
						instance.getFrame(this.colorIndex, 0));
			}

			if (this.flashTimer == 1) {
				drawSprite(canvasGraphics, 0, 0, (this.boundsRight & -65536) / 65536
						+ (23 + this.colorTheme), 0, instance.getFrame(this.colorIndex, 11));
			}

			if (this.player.energy != this.lastSpeedBar || this.flashTimer == 1) {
				canvasGraphics.setClip(1, 1, 36, 6);
				canvasGraphics.clipRect(1, 1, 36, 6);
				this.lastSpeedBar = this.player.energy;
				canvasGraphics.setColor(0);
				canvasGraphics.fillRect(1, 1, 36, 6);
				int barColor = 65280;
				if (this.player.energy < 400) {
					barColor = 16711680;
				}

				canvasGraphics.setColor(barColor);
				canvasGraphics.fillRect(2, 2, this.player.energy * 34 / 1000, 4);
			}

			this.flashTimer = 0;
		}
	}

	private void drawObjectMarker(byte kind) {
		int x = this.hitTimer >> 8;
		int y = this.bonusTimer >> 8;
		if (kind == 31) {
			x = this.cameraX2 * 768 + this.heroX;
			y = this.cameraY2 * 384 + this.heroY;
		}

		int dx = x - this.cameraX;
		int dy = y - this.cameraY;

		this.spriteIndex = 18 + (kind == 31 ? 0 : 1) + (this.boundsRight & -65536) / 65536;
		int half = instance.heights[this.spriteIndex] + instance.heights[20] >> 1;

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

		this.spriteIndex = 35 + (this.boundsRight & -65536) / 65536;
		int bodyX = dx - (instance.spriteWidths[this.spriteIndex] >> 1);
		int bodyY = dy - (instance.heights[this.spriteIndex] >> 1);

		drawSprite(canvasGraphics, bodyX, bodyY, spriteIndex, 0, instance.getFrame(colorIndex, 13));

		this.spriteIndex = 18 + (kind == 31 ? 0 : 1) + (this.boundsRight & -65536) / 65536;
		int labelX = bodyX - ((instance.spriteWidths[this.spriteIndex] >> 1) + this.iconOffsets[26]);
		int labelY = bodyY - ((instance.heights[this.spriteIndex] + instance.heights[20] >> 1) + this.iconOffsets[27]);

		drawSprite(canvasGraphics, labelX, labelY, spriteIndex, 0, instance.getFrame(colorIndex, 7));
		drawSprite(canvasGraphics, labelX, labelY + instance.heights[spriteIndex], 20 + (boundsRight & -65536) / 65536, 0, instance.getFrame(colorIndex, 7));
	}
}
