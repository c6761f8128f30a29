import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static final int MENU_GAP = 22;
    int cursorPos;
    int deltaX;
    int deltaY;
    int height;
    int frameTick;
    short[] heights;
    byte[] headerBytes;
    byte[] levelBytes;
    byte[] enemyBytes;
    byte[] bossBytes;
    byte[] introBytes;
    int[] frameTable;
    byte[] passBytes;
    short[] cosTable;
    byte[] extraBytes;
    Graphics canvasGraphics;
    byte fadeState;
    int frameStart;
    byte colorTheme;
    byte level;
    int frameCount;
    Car player;
    byte gameState;
    byte subState;
    int frameCounter2;
    int frameNumber;
    byte armorState;
    byte[] localeKeys;
    byte localeCount;
    byte[] checksumBytes;
    byte[] chunkOk;
    int levelIndex;
    int columnCount;
    int progressMax;
    int flipFlag;
    int countdown;
    int iconY;
    int baseFrame;
    int boundsTop;
    int boundsRight;
    int boundsBottom;
    int hudX1;
    int fontIndex;
    private byte prevState;
    private byte nextState;
    private byte idleTimer;
    private byte pendingAction;
    private byte jumpTimer;
    private short gravity;
    private short friction;
    private short bounceFactor;
    byte musicTrack;
    private String[] hints;
    private byte sfxVolume;
    private byte musicVolume;
    short damage;
    short defense;
    short attackPower;
    String[] messages;
    byte cheatEnabled;
    byte currentStage;
    byte debugMode;
    boolean gameOver;
    Image[] iconList;
    String[] gameNames;
    String[][] promoTexts;
    int spriteIndex;
    String[] hintLines;
    Image pauseImage;
    public static GameCanvas instance = null;
    CTmidlet midlet;
    volatile boolean running;
    volatile boolean inputLocked;
    byte[] saveData;

    /**
     * Rebuilds the entries of the current menu bar; 127 keeps the selected entry.
     */
    private void applyState(byte selection) {
        headerBytes[0] = 7;
        if (selection != 127) {
            prevState = selection;
        }
        musicTrack = 0;
        int total = 0;
        total++;
        for (int i = 0; i < headerBytes.length; i++) {
            total += headerBytes[i];
            if (i < nextState) {
                musicTrack += headerBytes[i];
            }
        }
        if (nextState != 0) {
            ++musicTrack;
        }
        byte saveHeader = headerBytes[2];
        headerBytes[2] = localeCount;
        sfxVolume = 1;
        musicVolume = 1;
        for (int i = 0; i < headerBytes[nextState]; ++i) {
            if (nextState == 1) {
                if (i == 0) {
                    hints[musicTrack + i] = new StringBuffer().append(
                            readEntry(checksumBytes, (byte) (musicTrack + i), (byte) 1))
                            .append(hints[total + instance.saveData[0]]).toString();
                }
                if (i == 2) {
                    hints[musicTrack + i] = new StringBuffer().append(
                            readEntry(checksumBytes, (byte) (musicTrack + i), (byte) 1))
                            .append(hints[total + (readInt(saveData, 34) & 1)]).toString();
                }
                continue;
            }
            if (nextState == 2) {
                int visibleIndex = -1;
                for (byte chunk = 0; chunk < chunkOk.length; ++chunk) {
                    if (chunkOk[chunk] == 1) {
                        ++visibleIndex;
                    }
                    if (visibleIndex == i) {
                        hints[i] = readEntry(checksumBytes, (byte) (musicTrack + chunk), (byte) 1);
                        break;
                    }
                }
                continue;
            }
            hints[i] = readEntry(checksumBytes, (byte) (musicTrack + i), (byte) 1);
        }
        headerBytes[2] = saveHeader;
        gravity = 88;
        bounceFactor = 208;
        friction = 0;
        jumpTimer = 3;
        spriteIndex = 6;
        if (nextState == 0
                && (!readEntry(localeKeys, armorState, (byte) 0).startsWith("es")
                        || ((MIDlet) midlet).getAppProperty("teletienda") == null)) {
            headerBytes[0] = 6;
            spriteIndex = 5;
        }
        if (spriteIndex == 5) {
            hints[spriteIndex] = readEntry(checksumBytes, (byte) (musicTrack + spriteIndex + 1), (byte) 1);
        }
    }

    private void initPagedScreen() {
        currentStage = cheatEnabled;
        debugMode = 0;
        damage = 352;
        defense = 88;
        attackPower = 208;
        gravity = 88;
        jumpTimer = 3;
        bounceFactor = 208;
        sfxVolume = 0;
        musicVolume = 1;
    }

    /**
     * Scrolls the bottom menu bar and reacts to the soft keys.
     */
    private void updateMenuBar() {
        byte count = headerBytes[nextState];
        if (jumpTimer == 0) {
            if (frameStart == -6) {
                jumpTimer = 4;
                pendingAction = 1;
                frameStart = 0;
            } else if (frameStart == -7) {
                jumpTimer = 4;
                pendingAction = 2;
                frameStart = 0;
            } else if (frameStart == 52) {
                int previous = (prevState + (count - 1)) % count;
                friction = (short) (gravity + (textWidth(hints[musicTrack + previous], 160)
                        + textWidth(hints[musicTrack + prevState], 0)) / 2);
                jumpTimer = 1;
                frameStart = 0;
            } else if (frameStart == 54) {
                int next = (prevState + 1) % count;
                friction = (short) (gravity - (textWidth(hints[musicTrack + next], 160)
                        + textWidth(hints[musicTrack + prevState], 0)) / 2);
                jumpTimer = 2;
                frameStart = 0;
            }
        } else if (jumpTimer == 1) {
            if (gravity == friction) {
                prevState = (byte) ((prevState + (count - 1)) % count);
                gravity = 88;
                jumpTimer = 0;
            } else gravity += (short) Math.max((friction - gravity) / 2, 1);
        } else if (jumpTimer == 2) {
            if (gravity == friction) {
                prevState = (byte) ((prevState + 1) % count);
                gravity = 88;
                jumpTimer = 0;
            } else gravity -= (short) Math.max((gravity - friction) / 2, 1);
        } else if (jumpTimer == 3) {
            if (bounceFactor > 196) bounceFactor -= 5;
            else {
                bounceFactor = 191;
                jumpTimer = 0;
            }
        } else if (jumpTimer == 4) {
            if (bounceFactor < 208) bounceFactor += 5;
            else {
                bounceFactor = 208;
                confirmChoice();
            }
        }
    }

    /**
     * Runs the action of the selected menu bar entry.
     */
    private void confirmChoice() {
        if (nextState == 0) {
            if (pendingAction == 2 || prevState == 4) setPhase(1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
            else if (prevState == 0) subState = 7;
            else if (prevState == 1) {
                level = 0;
                colorTheme = 0;
                if (enemyBytes[0] == 1 && readInt(saveData, 10) != -1) {
                    level = (byte) readInt(saveData, 10);
                    colorTheme = (byte) readInt(saveData, 14);
                    subState = 3;
                } else setPhase(3, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
            } else if (prevState == 2) {
                if (enemyBytes[0] == 1) setPhase(2, (byte) 1, (byte) 127, (byte) 1, (byte) 1);
                else {
                    subState = 127;
                    initArrays();
                }
            } else if (prevState == 3) selectSlot((byte) 1);
            else if (prevState == spriteIndex) subState = 10;
            else if (prevState == 5) subState = 9;
        } else if (nextState == 1) {
            if (pendingAction == 2) {
                saveRecord("S", saveData, 38);
                selectSlot((byte) 0);
            } else if (prevState == 0) {
                int i;
                instance.saveData[0] ^= 1;
                i = instance.saveData[0];
                if (i == 0) {
                    stopAudio();
                } else {
                    queueCommand(1);
                }
                applyState((byte) 127);
            } else if (prevState == 1) selectSlot((byte) 2);
            else if (prevState == 2) {
                int i = readInt(this.saveData, 34);
                if ((i & 1) != 0) {
                    i = 0;
                } else {
                    i = 1;
                    initArrays();
                }
                writeInt(i, this.saveData, 34);
                applyState((byte) 127);
            }
        } else if (nextState == 2) {
            int visibleIndex = -1;
            for (byte i = 0; i < chunkOk.length; ++i) {
                if (chunkOk[i] == 1) {
                    ++visibleIndex;
                }
                if (visibleIndex == prevState) {
                    armorState = i;
                    break;
                }
            }
            if (pendingAction == 1) {
                writeInt(armorState, saveData, 6);
                saveRecord("S", saveData, 38);
                loadChunk();
                buildHints();
                byte i = 0;
                for (int index = 0; index < levelBytes.length; ++index) {
                    i += levelBytes[index];
                }
                messages = readStrings(i, (byte) 2);
            }
            if (pendingAction == 1) selectSlot((byte) 0);
            else selectSlot((byte) 1);
        }
        pendingAction = 0;
    }

    /**
     * Builds the dialog hint collection.
     */
    private void buildHints() {
        int i = 0;
        for (int index = 0; index < headerBytes.length; ++index) {
            i += headerBytes[index];
        }
        hints = new String[i += 3 + (7 - headerBytes[0])];
        for (byte entry = 0; entry < i; ++entry) {
            hints[entry] = readEntry(checksumBytes, entry, (byte) 1);
        }
    }

    private void updatePagedScreen() {
        if (attackPower > 15) {
            attackPower -= 15;
        } else {
            attackPower = 0;
            if (Math.abs(defense - damage) > 20) {
                int direction = (defense - damage) / Math.abs(defense - damage);
                damage = (short) (damage + direction * 20);
            } else {
                damage = defense;
            }
        }
        if (damage == defense) {
            if (damage == -176) {
                currentStage = (byte) (currentStage + debugMode);
                debugMode = 0;
                damage = 352;
                defense = 88;
                return;
            }
            if (frameStart == -6) {
                pendingAction = 1;
                subState = 1;
                idleTimer = 0;
                frameStart = 0;
            } else if (frameStart == -7) {
                pendingAction = 2;
                subState = 1;
                idleTimer = 0;
                frameStart = 0;
            } else if (frameStart == 50) {
                if (currentStage != 0) {
                    debugMode = -1;
                    damage = 88;
                    defense = -176;
                    frameStart = 0;
                }
            } else if (frameStart == 56 && currentStage < 9) {
                debugMode = 1;
                damage = 88;
                defense = -176;
                frameStart = 0;
            }
        }
    }

    private void initGamesScreen() {
        currentStage = cheatEnabled;
        debugMode = 0;
        damage = 352;
        defense = 88;
        attackPower = 208;
        gravity = 88;
        jumpTimer = 3;
        bounceFactor = 208;
        sfxVolume = 1;
        musicVolume = 1;
    }

    private void drawGamesScreen() {
        canvasGraphics.setColor(11184810);
        canvasGraphics.fillRect(0, attackPower, 176, 208 + attackPower);
        canvasGraphics.setColor(5570611);
        canvasGraphics.fillRect(0, attackPower, 176, 16);
        String title = "Otros Juegos";
        if (currentStage > 0) {
            title = gameNames[currentStage - 1];
        }
        drawAligned(title, 88, 2 + attackPower + 0, 1, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 188, 176, 20);
        if (attackPower == 0) {
            for (int row = 0; row < promoTexts[currentStage].length + 1; ++row) {
                int x = damage;
                if (damage > 88) x = Math.max(damage + row * 20, 88);
                else if (damage < 88) x = Math.min(damage + row * 20, 88);
                if (row < promoTexts[currentStage].length)
                    drawAligned(promoTexts[currentStage][row], 7 + x, 28 + row * 22, 1, 160);
                if (currentStage > 0 && currentStage > 0 && row == promoTexts[currentStage].length) {
                    canvasGraphics.setClip(0, 0, 176, 208);
                    canvasGraphics.clipRect(0, 0, 176, 208);
                    canvasGraphics.drawImage(iconList[currentStage - 1],
                            x - (iconList[currentStage - 1].getWidth() >> 1), 28 + row * 22, 0);
                }
            }
        }
        drawHud();
        if (currentStage > 0) drawAligned("^", 88, 188, 1, 160);
        if (currentStage < 3) drawAligned("_", 88, 193, 1, 160);
    }

    private void updateGamesScreen() {
        if (attackPower > 15) {
            attackPower -= 15;
        } else {
            attackPower = 0;
            if (Math.abs(defense - damage) > 20) {
                int direction = (defense - damage) / Math.abs(defense - damage);
                damage = (short) (damage + direction * 20);
            } else {
                damage = defense;
            }
        }
        if (damage == defense) {
            if (damage == -176) {
                currentStage = (byte) (currentStage + debugMode);
                debugMode = 0;
                damage = 352;
                defense = 88;
                return;
            }
            if (frameStart == -6) {
                try {
                    running = true;
                    ((MIDlet) midlet).platformRequest("http://games.example/index.php?ref=store");
                } catch (Exception exc) {
                }
                pendingAction = 1;
                subState = 1;
                idleTimer = 0;
                frameStart = 0;
            } else if (frameStart == -7) {
                pendingAction = 2;
                subState = 1;
                idleTimer = 0;
                frameStart = 0;
            } else if (frameStart == 50) {
                if (currentStage != 0) {
                    debugMode = -1;
                    damage = 88;
                    defense = -176;
                    frameStart = 0;
                }
            } else if (frameStart == 56 && currentStage < 3) {
                debugMode = 1;
                damage = 88;
                defense = -176;
                frameStart = 0;
            }
        }
    }

    private void initAboutScreen() {
        damage = 352;
        defense = 88;
        attackPower = 208;
        gravity = 88;
        jumpTimer = 3;
        bounceFactor = 208;
        musicVolume = 1;
        sfxVolume = 0;
        if (((MIDlet) midlet).getAppProperty("MIDlet-Name") != null)
            hintLines[0] = ((MIDlet) midlet).getAppProperty("MIDlet-Name");
        if (((MIDlet) midlet).getAppProperty("MIDlet-Vendor") != null)
            hintLines[3] = ((MIDlet) midlet).getAppProperty("MIDlet-Vendor");
    }

    private void updateAboutScreen() {
        if (attackPower > 15) {
            attackPower -= 15;
        } else {
            attackPower = 0;
            if (Math.abs(defense - damage) > 20) {
                int direction = (defense - damage) / Math.abs(defense - damage);
                damage = (short) (damage + direction * 20);
            } else {
                damage = defense;
            }
        }
        if (damage == defense) {
            if (damage == -176) {
                currentStage = (byte) (currentStage + debugMode);
                debugMode = 0;
                damage = 352;
                defense = 88;
                return;
            }
            if (frameStart == -7) {
                pendingAction = 2;
                subState = 1;
                idleTimer = 0;
                frameStart = 0;
            }
        }
    }

    private void drawAboutScreen() {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.clipRect(0, 0, 176, 208);
        canvasGraphics.setColor(11184810);
        canvasGraphics.fillRect(0, attackPower, 176, 208 + attackPower);
        canvasGraphics.setColor(5570611);
        canvasGraphics.fillRect(0, attackPower, 176, 16);
        drawAligned(readEntry(checksumBytes, (byte) 8, (byte) 0), 88, 2 + attackPower + 0, 1, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 188, 176, 20);
        if (attackPower == 0) {
            short x = 0;
            int i;
            for (i = 0; i < hintLines.length; ++i) {
                x = damage;
                drawAligned(hintLines[i], x + 2, 27 + i * MENU_GAP + (0 << 1), 1, 160);
            }
            String string = "";
            if (((MIDlet) midlet).getAppProperty("mailAbout") != null) string = ((MIDlet) midlet).getAppProperty("mailAbout");
            drawAligned(string, x + 2, 27 + i * 18, 1, 160);
        }
        drawHud();
    }

    /**
     * Reads count strings from the given section of the text resource.
     */
    private String[] readStrings(byte count, byte seek) {
        String[] result = new String[count];
        for (byte i = 0; i < count; ++i) {
            result[i] = readEntry(checksumBytes, i, seek);
        }
        return result;
    }

    /**
     * Returns one line of a text resource: skips subEnd '|'-separated sections,
     * then subStart lines, and reads up to the next '\r'.
     */
    private static String readEntry(byte[] source, byte subStart, byte subEnd) {
        String strLine = "";
        byte[] dColumns = new byte[1];
        int index = 0;
        byte nextLength = 0;
        while (nextLength != subEnd) {
            if (source[index] == '|') {
                nextLength++;
            }
            index++;
        }
        nextLength = 0;
        while (nextLength != subStart) {
            if (source[index] == 0x0a) {
                nextLength++;
            }
            index++;
        }
        while (source[index] != '\r') {
            dColumns[0] = source[index++];
            strLine = strLine + new String(dColumns);
        }
        return strLine;
    }

    static int distanceSq(int currentLap, int leaderFixed, int secondLeaderFixed, int car1Fixed, int car2Fixed, int car3Fixed, int car4Fixed) {
        int dx = car1Fixed + leaderFixed * currentLap - car3Fixed >> 8;
        int dy = car2Fixed + secondLeaderFixed * currentLap - car4Fixed >> 7;
        return dx * dx + dy * dy;
    }

    protected final void keyReleased(int keyCode) {
        if (gameState == 4) {
            frameStart = 0;
            player.releaseKeys();
        }
    }

    /**
     * Maps soft and direction keys to the numeric key codes the screens expect.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -5 && (gameState != 4 || fadeState != 0)) {
            keyCode = -6;
        }
        if (keyCode != -6 && keyCode != -7) {
            if (keyCode == -2) {
                frameStart = 56;
            } else if (keyCode == -1) {
                frameStart = 50;
            } else if (keyCode == -3) {
                frameStart = 52;
            } else if (keyCode == -4) {
                frameStart = 54;
            } else if (keyCode == -5) {
                frameStart = 53;
            } else {
                frameStart = (byte) keyCode;
            }
            if (fadeState == 0 && frameNumber > 3 && (gameState == 6 || gameState == 5)) {
                subState = 127;
                frameStart = 0;
            }
        } else {
            frameStart = keyCode;
            if (gameState == 1 || gameState == 7) {
                repaint();
                return;
            }
            if ((gameState == 5 || gameState == 6) && frameNumber > 1) {
                subState = 127;
                frameStart = 0;
            }
        }
    }

    private boolean checkHeader() {
        return readInt(saveData, 2) == 1172747858;
    }

    final int getFrame(int frameIndex, int offset) {
        if (frameIndex == 0) {
            frameIndex = level == 0 ? 0 : 5;
        }
        return frameTable[frameIndex] + offset;
    }

    private void drawRows() {
        for (int i = 0; i < passBytes.length; i++) {
            drawRow(((baseFrame & 0xffff0000) >> 16) + i, 1, instance.resolveFrame(hudX1, (int) passBytes[i]));
        }
    }

    /**
     * Projects coordinates through cosTable.
     */
    private int projectPoint(int distance, int target, int flags, int lightX, int lightY) {
        return cosTable[flags << 1] * (distance - lightX >> 8) + -cosTable[(flags << 1) + 1] * (target - lightY >> 7) >> 14;
    }

    /**
     * Draws the bottom bar with the scrolling menu entries and the soft key icons.
     */
    private void drawHud() {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.clipRect(0, 0, 176, 208);
        if (gameOver && (frameNumber == 1 || inputLocked) && gameState == 1) {
            canvasGraphics.drawImage(pauseImage, 0, 0, 0);
        }
        if (frameNumber != 1) {
            if (gameOver) {
                canvasGraphics.setColor(5570611);
                canvasGraphics.fillRect(0, 188, 176, 20);
                int leftAnchor = 0;
                int centerAnchor = 160;
                int rightAnchor = 0;
                if (hints != null) {
                    int width;
                    int halfWidth = (width = textWidth(hints[musicTrack + prevState], 160)) % 2 + width / 2;
                    byte count = headerBytes[nextState];
                    int next = (prevState + 1) % count;
                    int previous = (prevState + count - 1) % count;
                    byte current = prevState;
                    if (jumpTimer == 1) {
                        int beforePrevious = (prevState + count - 2) % count;
                        int offset = (halfWidth = (width = textWidth(hints[musicTrack + prevState], 0)) % 2 + width / 2)
                                + textWidth(hints[musicTrack + previous], 160);
                        drawAligned(hints[musicTrack + beforePrevious], gravity - offset + width % 2, bounceFactor - 1, 8, 0);
                        leftAnchor = 160;
                        centerAnchor = 0;
                    } else if (jumpTimer == 2) {
                        int afterNext = (prevState + 2) % count;
                        width = textWidth(hints[musicTrack + prevState], 0);
                        int offset = (halfWidth = width % 2 + width / 2) + textWidth(hints[musicTrack + next], 160);
                        drawAligned(hints[musicTrack + afterNext], gravity + offset, bounceFactor - 1, 4, 0);
                        rightAnchor = 160;
                        centerAnchor = 0;
                    }
                    drawAligned(hints[musicTrack + previous], gravity - halfWidth + width % 2, bounceFactor - 1, 8, leftAnchor);
                    drawAligned(hints[musicTrack + next], gravity + halfWidth, bounceFactor - 1, 4, rightAnchor);
                    drawAligned(hints[musicTrack + current], gravity, bounceFactor - 1, 1, centerAnchor);
                }
            }
            int leftIcon = 0;
            int rightIcon = 2;
            if (pendingAction == 1) {
                leftIcon++;
            } else if (pendingAction == 2) {
                rightIcon++;
            }
            if (gameState == 1 && nextState == 0 && subState != 127 && gameOver) {
                rightIcon += 2;
            }
            canvasGraphics.setClip(0, 0, 176, 208);
            canvasGraphics.clipRect(0, 0, 176, 208);
            if (sfxVolume == 1) {
                iconY = ((boundsBottom & 0xffff0000) >> 16) + (6 + leftIcon);
                drawSprite(canvasGraphics, -1, 188, iconY, 0, instance.resolveFrame(fontIndex, 5));
            }
            if (musicVolume == 1) {
                iconY = ((boundsBottom & 0xffff0000) >> 16) + (6 + rightIcon);
                drawSprite(canvasGraphics, 157, 188, iconY, 0, instance.resolveFrame(fontIndex, 5));
            }
            gameOver = true;
        }
    }
}
