import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
   int width;
   int height;
   SoundPlayer audio = new SoundPlayer();
   byte[] frameBuffer = new byte[1940];
   int cursorPos;
   int[] entryArgs;
   byte[] bufferB3;
   byte[] bossBytes;
   byte[] iconOffsets;
   byte[] colorMap;
   byte[] mapData;
   byte[] portraitBytes;
   byte[] directionTable;
   short[] dirVectors;
   byte[] introBytes;
   byte[] bandTable;
   byte[] angleTable;
   byte[] gridBytes;
   byte[] carSprite;
   byte[] fogBytes;
   byte[] effectBytes;
   byte[][] animationBytes;
   short[] cosTable;
   short[] columnOffsets;
   byte[] fontWidths;
   int[] colorTable;
   byte[] levelGrid;
   short[] noiseTable;
   byte[] cellTable;
   byte spriteCount;
   int cameraX;
   int cameraY;
   short[] animPhases;
   boolean paused;
   short heroX;
   short heroY;
   int cameraX2;
   int cameraY2;
   short camX;
   short camY;
   int goalX;
   int goalY;
   short[] eventData;
   byte eventCount;
   long startTime;
   Car gameState;
   int sideDist;
   int absSideDist;
   int frontDist;
   int absFrontDist;
   Obstacle[] actors;
   byte enemyCount;
   byte flashIndex;
   int altitude;
   int bulletCount;
   short bossHealth;
   int hitTimer;
   int bonusTimer;
   int boostActive;
   byte dirX;
   int maxColor;
   int brightLevel;
   byte desiredLane;
   byte collisionMask;
   byte leverState;
   int lastAction;
   byte aiPhase;
   byte padState;
   short boostTimer;
   short slowTimer;
   byte cooldown;
   byte fadeTimer;
   byte lastDirection;
   byte comboState;
   byte actionDelay;
   Car player;
   byte animFrame;
   byte dialogKind;
   int frameNumber;
   byte[] saveData;

   // Picks an item kind from the tables and places it in a free slot of animPhases
   // on a road segment ahead of the player.
   private void planRoute() {
      int maxTab;
      if ((maxTab = this.bulletCount) > bossHealth) {
         maxTab = bossHealth;
      }

      int aim = maxTab * 9 / bossHealth;
      if (frameNumber % 3 != 0 && !paused) {
         return;
      }

      if (!(randomBelow(100) < bandTable[aim]) && !paused) {
         return;
      }

      int st = 0;
      byte ee = 0;
      int em = 0;
      if (gameState.active != 0) {
         st = 1;
         em = 2;
      }
      if (altitude < 3840) {
         st = 3;
         ee = (byte) (-readInt(saveData, 30) * 3);
      }
      if (player.wait < 400) {
         st = 2;
         ee = (byte) (-readInt(saveData, 30) * 3);
      }
      if (st == 0) {
         em = 1;
      }

      int dur2 = randomBelow(100);
      byte effect = 5;

      int special;
      for (special = 0; special < 5; ++special) {
         if (dur2 < this.effectBytes[em * 5 + special] + ee) {
            effect = (byte) special;
            break;
         }
      }

      for (special = effect = animationBytes[st][effect];
         special < 6 && introBytes[effect] <= 0;
         ++special) {
         if (effect < 5) {
            ++effect;
         }
      }

      if (effect == 0 && altitude > 23040) {
         ++effect;
      }

      if (effect == 4 && player.wait > 500) {
         ++effect;
      }

      paused = true;
      if (player.queuedAction == -1) {
         return;
      }

      for (special = 0; special < 10; ++special) {
         colorTable[special] = player.table[player.queuedAction][special];
      }

      boolean r = false;

      for (special = 0; special < 5; ++special) {
         int dist = (colorTable[4] - player.posX >> 8) * dirVectors[colorTable[3] << 1]
            + (colorTable[5] - player.posY >> 7) * dirVectors[(colorTable[3] << 1) + 1] >> 14;
         if (dist < 0) {
            dist = -dist;
         }

         if (dist > 168) {
            r = true;
            break;
         }

         if (!(r = advanceSegment())) {
            break;
         }
      }

      if (!r) {
         return;
      }

      for (special = 0; special < 25; ++special) {
         if ((animPhases[special * 5 + 4] >> 15 & 1) == 0) {
            int dist = colorTable[1];
            animPhases[special * 5]
               = (short) (fontWidths[dist] << 8 | fontWidths[dist + 1] & 255);
            animPhases[special * 5 + 1]
               = (short) (fontWidths[dist + 2] << 8 | fontWidths[dist + 3] & 255);
            animPhases[special * 5 + 2] = (short) colorTable[7];
            animPhases[special * 5 + 3] = (short) colorTable[8];
            if (animPhases[special * 5] == heroX
               && animPhases[special * 5 + 1] == heroY
               && animPhases[special * 5 + 2] == cameraX2
               && animPhases[special * 5 + 3] == cameraY2) {
               return;
            }

            if (animPhases[special * 5] == camX
               && animPhases[special * 5 + 1] == camY
               && animPhases[special * 5 + 2] == goalX
               && animPhases[special * 5 + 3] == goalY) {
               return;
            }

            animPhases[special * 5 + 1] -= iconOffsets[25] >> 1;

            for (int other = 0; other < 25; ++other) {
               if ((animPhases[other * 5 + 4] >> 15 & 1) != 0
                  && animPhases[special * 5] == animPhases[other * 5]
                  && animPhases[special * 5 + 1] == animPhases[other * 5 + 1]
                  && animPhases[special * 5 + 2] == animPhases[other * 5 + 2]
                  && animPhases[special * 5 + 3] == animPhases[other * 5 + 3]) {
                  paused = false;
                  break;
               }
            }

            if (paused) {
               animPhases[special * 5 + 4] = (short) (effect | 32768);
               paused = false;
               this.bulletCount = 0;
               return;
            }

            return;
         }
      }
   }

   private boolean advanceSegment() {
      int aux = 0;
      int bug = 0;
      boolean ok = false;
      byte gg = 0;
      byte rec = (byte) (fontWidths[colorTable[1] + 4] & 31);
      int ds = 0;
      if (colorTable[6] < 0) {
         ds = 1;
      }

      for (int oh = 0; oh < rec; ++oh) {
         if ((fontWidths[colorTable[1] + 5 + (oh << 1)] >> 2 & 1) == ds) {
            if ((fontWidths[colorTable[1] + 5 + (oh << 1)] & 3) == 3) {
               bug = 1;
               break;
            }

            ++gg;
            colorTable[2] = (byte) (fontWidths[colorTable[1] + 5 + (oh << 1)] & 3);
            colorTable[0] = fontWidths[colorTable[1] + 5 + (oh << 1) + 1];
            if (colorTable[2] == 0) {
               aux = 1;
               break;
            }
         }
      }

      if ((gg != 1 && aux != 1) || bug != 0) {
         return ok;
      }

      ok = true;
      int tm = levelGrid[colorTable[8] % 30 * 15 + colorTable[7] % 15] & 127;
      colorTable[1] = findRecord(tm, colorTable[0]);
      colorTable[4] = fontWidths[colorTable[1]] << 8 | fontWidths[colorTable[1] + 1] & 255;
      colorTable[5] = fontWidths[colorTable[1] + 2] << 8 | fontWidths[colorTable[1] + 3] & 255;
      colorTable[4] = (colorTable[7] * 768 + colorTable[4]) * 256;
      colorTable[5] = (colorTable[8] * 384 + colorTable[5]) * 256;
      colorTable[3] = (byte) (fontWidths[colorTable[1] + 4] >> 5 & 3);
      int ew = (colorTable[4] - player.posX >> 8) * dirVectors[colorTable[3] << 1]
         + (colorTable[5] - player.posY >> 7)
            * dirVectors[(colorTable[3] << 1) + 1] >> 14;
      colorTable[6] = ew;
      return ok;
   }

   public final int findRecord(int rg, int nc) {
      short ng;
      int price = (ng = columnOffsets[rg]) + (fontWidths[ng] * 7 + 1);
      byte ej = fontWidths[price++];

      for (int xgrand = 0; xgrand < ej && nc != xgrand; ++xgrand) {
         price += (fontWidths[price + 4] & 31) * 2 + 5;
      }

      return price;
   }

   public final int countRecordFlags(int rg) {
      short ng;
      int price = (ng = columnOffsets[rg]) + (fontWidths[ng] * 7 + 1);
      byte ej = fontWidths[price++];

      int cymax;
      for (cymax = 0; cymax < ej && (fontWidths[price + 4] >> 7 & 1) != 1; ++cymax) {
         price += (fontWidths[price + 4] & 31) * 2 + 5;
      }

      return cymax;
   }

   public final byte tileAt(int xx, int yy) {
      xx %= 11520;
      yy %= 11520;
      int ggg = xx / 768 + yy / 384 * 15;
      int px = xx % 768 / 96 + yy % 384 / 96 * 8;
      int py = xx % 96 / 12;

      byte cx;
      byte num;
      if ((num = cellTable[((levelGrid[ggg] & 127) * 4 * 8 + px) * 2]) < 0) {
         cx = (byte) (noiseTable[(num & 127) * 8 * 8 + yy % 96 / 12 * 8 + 8 - 1 - py]
            & 31);
         num = bufferB3[cx];
      } else {
         num = (byte) (noiseTable[num * 8 * 8 + yy % 96 / 12 * 8 + py] & 31);
      }

      return num;
   }

   private void updateLighting() {
      int dx = hitTimer - player.posX >> 8;
      int dy = bonusTimer - player.posY >> 7;
      boostActive = 0;
      if (dx < 0) {
         boostActive = 8192;
      }

      int sld = 0;
      if (dx >= 0 && dy < 0) {
         sld = 1;
      } else if (dx < 0 && dy >= 0) {
         sld = 3;
      } else if (dx < 0 && dy < 0) {
         sld = 2;
      }

      int smax = 2147483647;
      int dsm = sld * 48 + 24;

      for (int i = 0; i < 5; ++i) {
         int stm;
         if ((stm = (dx * (cosTable[(dsm << 1) + 1] >> 2) >> 12)
               + (dy * (cosTable[dsm << 1] >> 2) >> 12))
            < 0) {
            stm = -stm;
         }

         if (stm < smax) {
            smax = stm;
            int ci = sld * 4 + i;
            if (ci < 0) {
               ci = 0;
            }

            if (ci > 16) {
               ci = 16;
            }

            dirX = bossBytes[ci];
         }

         if ((dsm += 12) >= 192) {
            dsm -= 192;
         }
      }

      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      int mag;
      if ((mag = dx + dy) > 5760) {
         mag = 5760;
      } else if (mag < 384) {
         mag = 384;
      }

      if (mag < 3072) {
         maxColor = (short) ((mag - 384) * 255 / 2688);
         brightLevel = 255;
      } else {
         maxColor = 255;
         brightLevel = (short) ((5760 - mag) * 255 / 2688);
      }
   }

   private void updateFrame() {
      if (gameState.active != 0) {
         padState = 0;
         slowTimer = 0;
         boostTimer = 0;
         if (gameState.stepCount != -1) {
            ++gameState.stepCount;
            if (gameState.stepCount == 10) {
               gameState.reset();
               return;
            }
         }

         int dgx;
         if ((dgx = ((gameState.posX >> 8) - cameraX) / 768) < 0) {
            dgx = -dgx;
         }

         int dgy;
         if ((dgy = ((gameState.posY >> 8) - cameraY) / 384) < 0) {
            dgy = -dgy;
         }

         if (dgx > 0 || dgy > 0) {
            gameState.reset();
            return;
         }

         if (gameState.moveTimer != -1) {
            ++gameState.moveTimer;
            gameState.move();
            padState = 1;
            if (gameState.moveTimer == 22) {
               gameState.moveTimer = -1;
               if ((gameState.angleIndex = gameState.spin - 1) < 0) {
                  gameState.angleIndex += 192;
               }
            }
         } else if (player.hasTarget != 0 && sideDist < 0 && absSideDist < colorMap[1] << 3) {
            gameState.moveTimer = 0;
            if (randomBelow(10) < 2) {
               showMessage((byte)(randomBelow(1) + 18), false);
            }
         }

         updateDistances();
         updateRivalBehaviour();
         byte ec;
         ec = gameState.nextFrame();
         updateRivalInteraction();
         checkObstacleCollisions();
         updateSelection(ec);
         if (lastDirection != -1 && actionDelay-- <= 0) {
            if (lastDirection == 2) {
               gameState.queuedAction = comboState;
               gameState.setState(2);
            } else if (lastDirection == 1) {
               gameState.queuedAction = comboState;
               gameState.setState(1);
            } else if (lastDirection == 3) {
               gameState.queuedAction = comboState;
               gameState.brake();
            } else {
               boolean mns;
               if (lastDirection == 0 && !(mns = gameState.isIdle())) {
                  gameState.queuedAction = gameState.pickNextIndex();
                  if (gameState.table[gameState.queuedAction][2] == 1) {
                     gameState.setState(2);
                  } else if (gameState.table[gameState.queuedAction][2] == 2) {
                     gameState.setState(1);
                  }
               }
            }

            lastDirection = -1;
         }

         gameState.updateLane();
         updatePlayerState();
         gameState.updateAnim();
         eventData[eventCount * 2] = (short)((gameState.posY >> 8) - cameraY);
         eventData[eventCount * 2 + 1] = 2;
         ++eventCount;
         if (padState == 0) {
            gameState.turnFlag = 0;
         }
      }
   }

   private void updateDistances() {
      frontDist = player.laneOffset(gameState.posX, gameState.posY, player.angleIndex);
      absFrontDist = frontDist < 0 ? -frontDist : frontDist;
      sideDist = sideDistance(gameState.posX, gameState.posY, player.angleIndex, player.posX, player.posY);
      absSideDist = sideDist < 0 ? -sideDist : sideDist;
   }

   private void resetRace() {
      leverState = 0;
      desiredLane = 1;
      lastAction = -1;
      player.lastAction = lastAction;
      aiPhase = -1;
      cooldown = 0;
      lastDirection = -1;
      updateDistances();
   }

   private void checkObstacleCollisions() {
      collisionMask = 0;
      if (enemyCount != 0 && gameState.moveTimer == -1) {
         int vx1 = gameState.posX + gameState.dirX * 4;
         int vy1 = gameState.posY + gameState.dirY * 4;
         int vx2 = gameState.posX + gameState.dirX * 6;
         int vy2 = gameState.posY + gameState.dirY * 6;
         int tx1 = colorMap[(gameState.sizeIndex << 1) + 1]
            * cosTable[(gameState.angleIndex << 1) + 1]
            >> 5;
         int ty1 = colorMap[(gameState.sizeIndex << 1) + 1]
            * cosTable[gameState.angleIndex << 1]
            >> 6;
         int p1x = gameState.posX - tx1;
         int p1y = gameState.posY - ty1;
         int p2x = gameState.posX + tx1;
         int p2y = gameState.posY + ty1;
         int grad = colorMap[gameState.sizeIndex << 1] * colorMap[gameState.sizeIndex << 1];
         int sx0 = Integer.MAX_VALUE;
         byte jk = -1;

         for (int hijk = 0; hijk < enemyCount; ++hijk) {
            if (actors[hijk].dataOffset != 0) {
               actors[hijk].markBlockedSides(vx1, vy1, vx2, vy2, p1x, p1y, p2x, p2y, grad);
               if ((collisionMask & 15) != 0 && jk == -1) {
                  jk = (byte)hijk;
               }

               int ox = gameState.posX - actors[hijk].posX >> 8;
               int oy = gameState.posY - actors[hijk].posY >> 7;
               int val;
               if ((val = ox * ox + oy * oy) < sx0) {
                  sx0 = val;
               }
            }
         }

         if (sx0 > colorMap[0] * colorMap[0] << 6 && leverState != 1) {
            leverState = 0;
            desiredLane = 1;
         }

         if ((collisionMask & 15) != 0) {
            gameState.applyKick(actors[jk].projX, actors[jk].projY);
            if (gameState.mode != 2 && gameState.mode != 1 && gameState.mode != 3 && gameState.lastSide != -1) {
               desiredLane = gameState.lastSide;
            }

            if ((collisionMask & 3) != 0) {
               boostTimer = 960;
            }

            gameState.move();
            padState = 1;
            leverState = 2;
         }
      }
   }

   private void updateRivalBehaviour() {
      if (animFrame == -1 && dialogKind == 0 && gameState.moveTimer == -1) {
         if (cooldown > 0) {
            --cooldown;
         }

         if (aiPhase == -1) {
            if (gameState.distance > player.distance * 9 / 10) {
               gameState.move();
               padState = 1;
               boostTimer = 960;
            }
         } else {
            slowTimer = 1440;
            if (aiPhase == 0) {
               if (leverState != 2) {
                  leverState = 1;
               }

               if (gameState.flags[2] == 0 && player.flags[2] == 0 && gameState.angleIndex == player.angleIndex) {
                  if (absSideDist < colorMap[1] * 2) {
                     slowTimer = 0;
                     if (cooldown == 0 && gameState.distance > 3840 && player.mode != 6) {
                        desiredLane = player.preferredSide;
                        cooldown = (byte)(40 - readInt(this.saveData, 30));
                     }
                  } else if (sideDist < 0) {
                     if (absSideDist < colorMap[1] * 10 && absSideDist > colorMap[1] * 3) {
                        slowTimer = 720;
                        if (leverState != 2) {
                           desiredLane = (byte)(player.preferredSide == 0 ? 1 : 0);
                        }
                     }
                  } else {
                     gameState.move();
                     padState = 1;
                  }
               }
            } else if (aiPhase > 1 && leverState == 1) {
               leverState = 0;
            }
         }
      }
   }

   private void updateRivalInteraction() {
      if (animFrame == -1 && dialogKind == 0 && player.mode != 6 && gameState.moveTimer == -1) {
         if (player.mode == 3 || gameState.mode == 3) {
            return;
         }

         int val0 = 8;
         int val1 = 8;
         int v0x1 = gameState.posX + gameState.dirX;
         int v0y1 = gameState.posY + gameState.dirY;
         int v0x2 = gameState.posX - gameState.dirX;
         int v0y2 = gameState.posY - gameState.dirY;
         int stm = colorMap[gameState.sizeIndex << 1] * colorMap[gameState.sizeIndex << 1];
         byte sld;
         if ((sld = player.checkSides(v0x1, v0y1, v0x2, v0y2, stm)) == 0) {
            return;
         }

         if (absFrontDist > colorMap[0] >> 2 && absSideDist <= colorMap[0] << 2) {
            player.targetKind = 2;
            if (frontDist < 0) {
               player.targetKind = 1;
            }
         } else {
            player.targetKind = 3;
            if (sideDist < 0) {
               player.targetKind = 4;
            }
         }

         player.targetTimer = 7;
         if (player.targetKind != 4 && flashIndex == 2) {
            gameState.stepCount = 0;
            gameState.angleIndex = player.spin;
            if (randomBelow(10) < 2) {
               showMessage((byte)(randomBelow(1) + 18), false);
            }

            return;
         }

         if (player.targetKind == 3) {
            val0 = 7;
            player.startRecoil();
            player.applyKick(gameState.snapX, gameState.snapY);
            player.busy = 1;
         } else if (player.targetKind == 4) {
            val1 = 2;
            gameState.startRecoil();
            gameState.applyKick(player.snapX, player.snapY);
            gameState.busy = 1;
         } else {
            val0 = 7;
            val1 = 2;
            player.busy = 1;
            gameState.busy = 1;
            int smd = 0;
            if (gameState.steer * player.steer > 0 && gameState.speed >= player.speed) {
               smd = 1;
            }

            if (smd == 0) {
               gameState.applyKick(player.snapX, player.snapY);
               player.lastSide = (byte)(gameState.lastSide == 0 ? 1 : 0);
            } else {
               player.applyKick(gameState.snapX, gameState.snapY);
               gameState.lastSide = (byte)(player.lastSide == 0 ? 1 : 0);
            }

            if (fadeTimer == -1 && flashIndex != 1) {
               if (player.wait < 400) {
                  showMessage((byte)(randomBelow(1) + 12), false);
               }

               player.wait -= 50 + 60 * (player.distance - 1920) / 3840;
               fadeTimer = 0;
            }
         }

         player.distance = player.distance * val0 / 8;
         if (player.distance < 1920) {
            player.distance = 1920;
         }

         gameState.distance = gameState.distance * val1 / 8;
         desiredLane = (byte)(player.preferredSide == 0 ? 1 : 0);
         cooldown = (byte)(40 - readInt(this.saveData, 30));
      }
   }

   private void updatePlayerState() {
      if (gameState.mode != 2
         && gameState.mode != 1
         && gameState.mode != 3
         && gameState.busy == 0) {
         gameState.mode = 0;
         if (gameState.preferredSide != -1 && gameState.lockTimer == 0 && gameState.busy == 0) {
            if (desiredLane != gameState.preferredSide) {
               if (desiredLane == 1) {
                  gameState.mode = 4;
               } else if (desiredLane == 0) {
                  gameState.mode = 5;
               }
            } else if (desiredLane == 0) {
               if (gameState.speed > 24) {
                  gameState.mode = 4;
               } else if (gameState.speed < 12) {
                  gameState.mode = 5;
               }
            } else if (desiredLane == 1) {
               if (gameState.speed > 24) {
                  gameState.mode = 5;
               } else if (gameState.speed < 12) {
                  gameState.mode = 4;
               }
            }
         }
      }
   }
}
