import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import platform.support.device.DeviceInfo;

// 游戏核心引擎
final class GameEngine extends Canvas implements LevelStats, ActionTables, Runnable {
   private static SpriteSheet backgroundSheet;
   private static SpriteSheet foregroundSheet;
   public static SpriteSheet[] sprites;
   private static SpriteSheet backdrop;
   private static Graphics graphics;
   private static int lastScreen;
   public static int frameCounter;
   private static int timeLimitMs;
   public static int cameraX;
   public static int cameraY;
   public static int viewOffsetX;
   public static int viewOffsetY;
   public static short[] stateShorts = new short[4];
   public static Actor primaryActor;
   public static Actor secondaryActor;
   static int sceneCounter;
   private static SpriteSheet uiSprites;
   private static SpriteSheet overlaySprite;
   public static int score;
   private static int ammo2;
   public static int[] slotX = new int[2];
   public static int[] slotY = new int[2];
   public static int[] armorValues = new int[2];
   public static int ammoRegen = 0;
   public static int[] kills = new int[2];
   public static int regenLimit = 2400;
   public static int regenStep = 300;
   public static int[] dataB = new int[2];
   public static int[] bombCounts = new int[2];
   private static int[] counters = new int[12];
   private static int countZero;
   private static int ammo;
   private static int countTwo;
   private static int countThree;
   private static int combo2;
   private static int bannerTick;
   private static boolean gameInProgress;
   public static String message;
   private static int waveFrames;
   private static byte bossState = 0;
   private static int difficulty;
   public static int stageIndex;
   private static boolean isFirstRun;
   private static boolean soundOn;
   private static boolean vibrateOn;
   static boolean[] unlocked;
   private static boolean[] clearedFlags;
   private static Actor dialogActor;
   private static int slideOffset;
   private static int letterboxSize;
   private static String loadingTip;
   private static int confirmTextId;
   private static int[] menuConfirm;
   private static int[] menuSub;
   private static int[] menuOptions;
   private static int[] menuExtra;
   private static int[] menuMain;
   private static int[] menuItemsPause;
   private static int[] menuHelp;
   private static int[] menuItemsLoad;
   private static int menuIndex;
   private static int prevMenuIndex;
   private static boolean slidingLeft;
   private static boolean slidingRight;
   private static int examineDistance;
   private static int listSelected;
   private static int listTop;
   private static boolean introDone;
   private static int fadeX;
   private static int cameraOffsetY;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int waveAmplitude;
   private static int wavePhase;
   private static boolean effectActive;
   static SpriteSheet bossSprite;
   private static Actor[] backParticles;
   private static int particleSpawnDelay;
   private static int activeParticles;
   private static int transitionStep;
   private static int transitionTarget;
   private static Actor comboActor;
   public static int score2;
   public static int lives;
   public static long comboTime;
   public static int comboCount;
   public static Actor bonusActor;
   public static int bonusHits;
   public static boolean objectiveOneCleared;
   public static boolean objectiveTwoCleared;
   public static boolean objectiveThreeCleared;
   private static String bannerText;
   private static int bannerX;
   private static int bannerWidth;
   public static Actor bossActor;
   private static int flagMode;
   private static Image layerImage;
   public static Actor player;
   private static int loadingProgress;
   private static int transitionDuration;
   private static String[][] stringTable;
   private static byte[] saveData;
   private static int[] cheatSequence;
   private static boolean cheatEnabled;
   private static int cheatIndex;
   private static boolean suspended;
   private static Image[] itemImages;
   private static int messageY;
   private static int lastImage;
   private static int charWidth;
   private static int lineHeight;
   private static String exitUrl;

   public static boolean isGameKey(int key) {
      return key == 4 || key == 25 || key == 26 || key == 27 || key == 30;
   }

   public static boolean isSelectable(Actor actor) {
      return actor.kind == 21 || actor.kind == 23 || actor.kind == 22 || actor.kind == 20 || actor.kind == 12 || actor.kind == 35;
   }

   public static boolean isMovable(Actor actor) {
      return isSpecialType(actor.kind);
   }

   private static boolean isSpecialType(int type) {
      return type == 23 || type == 11 || type == 12 || type == 33;
   }

   private static void drawLoading() {
      // The tip and item image are chosen only once, while lastImage is still -1.
      if (lastImage == -1) {
         int textIndex = randomRange(161, 170);
         loadingTip = stringTable[0][textIndex];

         try {
            loadResource("/2");
            lastImage = randomRange(0, 10);
            if (itemImages == null) {
               itemImages = new Image[10];
            }

            // The sheet is loaded only to pull out one frame image. It is dropped right after so
            // it does not stay in memory.
            sprites[27] = loadSprite(27);
            sprites[27].setFrame(0, lastImage, lastImage, -1);
            itemImages[lastImage] = sprites[27].frames[0][lastImage];
            sprites[27] = null;
            closeStream();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      graphics.setClip(0, 0, 240, 320);
      // Phases by frameCounter: the progress screen runs up to loadingProgress + 1, then a 9-frame
      // slide, then the title animation.
      if (frameCounter <= loadingProgress + 1) {
         // 加载阶段：显示进度条 + 加载提示文字
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         int progress = frameCounter;
         int duration = transitionDuration;
         if (stageIndex == 10) {
            // 第10关：滚动显示长文本
            graphics.setClip(0, 50, 240, 170);
            String loadingText = stringTable[0][285];
            int areaWidth = 200;
            drawWrappedLines(graphics, 16777215, loadingText, 25, messageY, 20, areaWidth, 100);
            // The text scrolls up in step with progress. For example, with charWidth 10 there are
            // 20 characters per line, so 400 characters make 20 lines; at half progress, messageY
            // = 220 - 12 * lineHeight.
            messageY = 220 - lineHeight * (progress * (loadingText.length() / (areaWidth / charWidth)) / duration + 2);
            graphics.setClip(0, 0, 240, 320);
         } else {
            if (itemImages[lastImage] != null) {
               graphics.drawImage(itemImages[lastImage], 120, 125, 33);
            }

            drawWrappedLines(graphics, 16777215, loadingTip, 30, 140, 20, 190, 3);
         }

         // 底部进度条
         graphics.setClip(60, 240, 120, 22);
         graphics.setColor(4737096);
         graphics.fillRect(60, 240, 120, 2);
         if (progress > 0) {
            graphics.setColor(16711680);
            // For example, progress 30 of duration 60 fills 60 of the 120 px and shows 50%.
            graphics.fillRect(60, 240, progress * 120 / duration, 2);
         }

         drawText(graphics, "" + (progress * 100 / duration) + "%", 120, 240, 17);
         slideOffset = 0;
         letterboxSize = -1;
      } else if (frameCounter <= loadingProgress + 10) {
         // 加载完成后的短暂过渡
         slideOffset += 25;
         // On the last slide frame the title animation restarts, and letterboxSize is set to 5 so
         // the title can settle.
         if (frameCounter == loadingProgress + 10) {
            dialogActor.setState(2);
            dialogActor.frameIndex = 0;
            dialogActor.frameTick = 0;
            letterboxSize = 5;
         }
      } else {
         // 显示关卡标题动画与按键提示
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         dialogActor.draw(0, 0);
         dialogActor.advanceFrame();
         if (dialogActor.isAnimationDone()) {
            dialogActor.sheet.drawFrame(graphics, stageIndex, 120, 128 - letterboxSize, 0, 0, 0);
            // The title moves down 1 px every other frame until letterboxSize reaches 0. Only then
            // does the key prompt blink, 5 frames on and 5 off.
            if (letterboxSize > 0 && frameCounter % 2 == 0) {
               --letterboxSize;
            }
         }

         if (letterboxSize == 0 && frameCounter % 10 < 5) {
            uiSprites.drawFrame(graphics, 60, 0, 0, 0, 0, 0);
         }
      }

      // Stages 10 and 11 advance without a key press. Other stages wait for the title to settle
      // and for a press.
      if (loadStage(frameCounter) && (stageIndex == 10 || letterboxSize == 0 && hasPressed() || stageIndex == 11)) {
         // 切换到游戏场景
         overlaySprite = null;
         enterLevel();
         transitionTarget = 160;
         transitionStep = 0;
         message = null;
         // A stage with a graph entry goes to screen 52. Otherwise screen 21 is used when loadMenu
         // succeeds, and screen 8 when it does not.
         if (ActionTables.stageGraph[stageIndex][0] != -1) {
            setScreen(52);
         } else if (loadMenu(1, 1, ActionTables.stageOffsets[stageIndex << 2], ActionTables.stageOffsets[(stageIndex << 2) + 1])) {
            setScreen(21);
         } else {
            setScreen(8);
         }

         // -1 means the stage has no start script.
         if (ActionTables.stageBonus[stageIndex] != -1) {
            startScript(ActionTables.stageBonus[stageIndex]);
         }
      }

      System.gc();
   }

   private static void drawMenu(int[] items) {
      int offset;
      if (items == menuItemsLoad) {
         // For the load menu, the frame drawn is 9 + menuIndex.
         offset = 9;
      } else {
         offset = -100;
      }

      if (items == menuMain || items == menuHelp || items == menuItemsPause) {
         // Without a backdrop nothing is drawn, not even the soft-key labels.
         if (backdrop == null) {
            return;
         }

         // 背景图层
         backdrop.drawFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
         backdrop.drawFrame(graphics, 1, 0, 120, 160, 0, 0, 0);
         backdrop.drawFrame(graphics, 2, 0, 120, 160, 0, 0, 0);
         uiSprites.drawFrame(graphics, 144, 5, 180, 0, 0, 0);
         uiSprites.drawFrame(graphics, 21, 53, 260, 0, 0, 0, true);
         uiSprites.drawFrame(graphics, 20, 168, 260, 0, 0, 0, true);
         // At 28 px per frame starting from 5, the position goes 5, -23, -51, -79, so the slide
         // lasts three frames. The incoming item is drawn 100 px to the right of the outgoing one.
         if (slidingLeft) {
            graphics.setClip(78, 200, 75, 75);
            uiSprites.drawFrame(graphics, items[prevMenuIndex], examineDistance, 180, 0, 0, 0);
            uiSprites.drawFrame(graphics, items[menuIndex], examineDistance + 100, 180, 0, 0, 0);
            examineDistance -= 28;
            if (examineDistance < -75) {
               slidingLeft = false;
            }

            graphics.setClip(0, 0, 240, 320);
         } else if (slidingRight) {
            graphics.setClip(78, 200, 75, 75);
            uiSprites.drawFrame(graphics, items[prevMenuIndex], examineDistance, 180, 0, 0, 0);
            uiSprites.drawFrame(graphics, items[menuIndex], examineDistance - 100, 180, 0, 0, 0);
            examineDistance += 28;
            // The position goes 5, 33, 61, 89, so this slide also ends after three frames.
            if (examineDistance > 85) {
               slidingRight = false;
            }

            graphics.setClip(0, 0, 240, 320);
         } else {
            uiSprites.drawFrame(graphics, items[menuIndex], 5, 180, 0, 0, 0);
            uiSprites.drawFrame(graphics, items[menuIndex], 5, 180, 0, 0, 0);
         }

         if (cheatEnabled) {
            graphics.setColor(16744192);
            graphics.drawString("\u5f00\u542f\u9009\u5173", 240, 250, 24);
         }
      } else if (items == menuItemsLoad) {
         uiSprites.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
         uiSprites.drawFrame(graphics, 2, frameCounter / 3 % 2, 0, 0, 0, 0, 0);
         uiSprites.drawFrame(graphics, offset + menuIndex, 0, 0, 0, 0, 0);
      }

      drawSoftKeyLabels(32, -1);
   }

   private static void handleMenuInput(int[] items) {
      // 秘籍按键序列
      if (isJustPressed(cheatSequence[cheatIndex])) {
         ++cheatIndex;
         if (cheatIndex == cheatSequence.length) {
            cheatIndex = 0;
            cheatEnabled = !cheatEnabled;
            System.out.println("CHEAT: ACTIVE CHEAT MODE");
            clearKeys();
         }
      } else if (hasPressed()) {
         cheatIndex = 0;
      }

      // Navigation is ignored while a slide is running. Only menuSub and menuOptions animate,
      // starting the slide at x = 5.
      if (isJustPressed(4112) && !slidingRight && !slidingLeft) {
         if (items == menuSub || items == menuOptions) {
            prevMenuIndex = menuIndex;
            slidingRight = true;
            examineDistance = 5;
         }

         --menuIndex;
         if (menuIndex < 0) {
            // The index wraps around at both ends of the list.
            menuIndex = items.length - 1;
         }
      } else if (isJustPressed(8256) && !slidingRight && !slidingLeft) {
         if (items == menuSub || items == menuOptions) {
            prevMenuIndex = menuIndex;
            slidingLeft = true;
            examineDistance = 5;
         }

         ++menuIndex;
         if (menuIndex >= items.length) {
            menuIndex = 0;
         }
      }

      // This second pair of keys moves the index the same way but never starts a slide.
      if (isJustPressed(16388) && !slidingRight && !slidingLeft) {
         if (items == menuSub || items == menuOptions) {
            prevMenuIndex = menuIndex;
            examineDistance = 5;
         }

         --menuIndex;
         if (menuIndex < 0) {
            menuIndex = items.length - 1;
         }
      } else if (isJustPressed(33024) && !slidingRight && !slidingLeft) {
         if (items == menuSub || items == menuOptions) {
            prevMenuIndex = menuIndex;
            examineDistance = 5;
         }

         ++menuIndex;
         if (menuIndex >= items.length) {
            menuIndex = 0;
         }
      } else if (isJustPressed(327712)) {
         if (items == menuConfirm) {
            if (confirmTextId == 35) {
               setScreen(11);
            } else if (confirmTextId == 27) {
               releaseResources();
               setScreen(2);
            } else if (confirmTextId == 174) {
               resetGameData();
               setScreen(9);
            }
         } else if (items != menuSub && items != menuOptions && items != menuExtra || slidingLeft || slidingRight) {
            if (items == menuItemsLoad) {
               if (items[menuIndex] == 46) {
                  setScreen(8);
               } else if (items[menuIndex] == 18) {
                  confirmTextId = 27;
                  setScreen(48);
               } else if (items[menuIndex] == 31) {
                  setScreen(3);
               } else if (items[menuIndex] == 33) {
                  setScreen(5);
               } else if (items[menuIndex] == 35) {
                  confirmTextId = 35;
                  setScreen(48);
               }
            }
         } else if (items[menuIndex] == 28) {
            if (gameInProgress) {
               resetGameData();
               setScreen(9);
            } else {
               confirmTextId = 174;
               setScreen(48);
            }
         } else if (items[menuIndex] == 29) {
            if (gameInProgress) {
               resetGameData();
            } else {
               // 从存档数据恢复进度
               slotX[0] = saveData[0];
               slotX[1] = saveData[1];
               slotY[0] = readShort(saveData, 2);
               slotY[1] = readShort(saveData, 4);
               kills[0] = readShort(saveData, 6);
               kills[1] = readShort(saveData, 8);
               stageIndex = saveData[12];
               isFirstRun = saveData[13] == 1;
               soundOn = saveData[14] == 1;
               vibrateOn = saveData[15] == 1;
               loadLevelTables(false);

               for (int i = 0; i < counters.length; ++i) {
                  counters[i] = saveData[i + 37];
               }

               countZero = saveData[16];
               ammo = saveData[17];
               countTwo = saveData[18];
               countThree = saveData[19];
               combo2 = saveData[20];
               ammo2 = readInt(saveData, 19);

               for (int i = 0; i < 3; ++i) {
                  unlocked[i] = saveData[i + 22] > 0;
               }

               score = readInt(saveData, 51);
               ammo2 = readInt(saveData, 55);
               bossState = saveData[63];
               difficulty = saveData[64];
               flagMode = saveData[65];

               // This loop only ever sets flags to true, so flags already set before loading stay
               // set.
               for (int i = 0; i < 12; ++i) {
                  if (saveData[i + 25] > 0) {
                     clearedFlags[i] = true;
                  }
               }
            }

            // The cheat goes to stage select (screen 50). Otherwise, when isFirstRun is false the
            // stage is forced to 11.
            if (cheatEnabled) {
               introDone = false;
               setScreen(50);
               listSelected = 0;
               listTop = 0;
            } else if (!isFirstRun) {
               stageIndex = 11;
               setScreen(9);
            } else {
               setScreen(9);
            }
         } else if (items[menuIndex] == 26) {
            exitUrl = DeviceInfo.getExitUrl();
            setScreen(63);
         } else if (items[menuIndex] == 33) {
            setScreen(5);
         } else if (items[menuIndex] == 31) {
            setScreen(3);
         } else if (items[menuIndex] == 34) {
            setScreen(6);
         } else if (items[menuIndex] == 35) {
            confirmTextId = 35;
            setScreen(48);
         }
      } else if (isJustPressed(131072) && items == menuConfirm) {
         if (confirmTextId == 35) {
            if (lastScreen == 14) {
               menuIndex = 0;
            }

            setScreen(lastScreen);
         } else if (confirmTextId == 27) {
            if (lastScreen == 14) {
               menuIndex = 0;
            }

            setScreen(lastScreen);
         } else if (confirmTextId == 174) {
            if (lastScreen == 14) {
               menuIndex = 0;
            }

            setScreen(lastScreen);
         }
      }
   }

   private static void computeViewport() {
      int width = 240 * fadeX / 100;
      int height = 320 * fadeX / 100;
      int xPos;
      // 边界修正
      for (xPos = player.worldX - cameraX - width / 2; xPos < 0; ++xPos) {
      }

      while (xPos + width > 240) {
         --xPos;
      }

      // The window sits above the player's feet and is raised further by cameraOffsetY.
      int yPos = player.worldY - cameraY - height;

      for (yPos -= cameraOffsetY; yPos < 0; ++yPos) {
      }

      while (yPos + height > 320) {
         --yPos;
      }

      clipX = xPos;
      clipY = yPos;
      clipWidth = width;
      clipHeight = height;
   }

   private static Image scaleImage(Image image, int scaleX, int scaleY) {
      int width = image.getWidth();
      int height = image.getHeight();
      Image subImage = Image.createImage(width, height);
      Graphics subGraphics = subImage.getGraphics();
      // getDisplayColor gives the magenta the device can actually show, so the match below still
      // works on screens with reduced color depth. Pixels that end up as that color are left at 0
      // in the output, which is fully transparent.
      int purpleRGB = subGraphics.getDisplayColor(16711935) & 0xFFFFFF;
      subGraphics.setColor(16711935);
      subGraphics.fillRect(0, 0, width, height);
      subGraphics.drawImage(image, 0, 0, 0);
      // This shared buffer must hold at least width * height ints.
      int[] pixels = SpriteSheet.pixels;
      int actualW = width;
      subImage.getRGB(pixels, 0, actualW, 0, 0, actualW, height);
      int rowGap = width - actualW;
      int offsetP = rowGap * height;
      if (offsetP != 0) {
         for (int r = height - 1; r >= 0; --r) {
            offsetP -= rowGap;
            int rowSrc = r * actualW;

            for (int c = 0; c < actualW; ++c) {
               pixels[rowSrc + offsetP + c] = pixels[rowSrc + c];
               pixels[rowSrc + c] = 0;
            }
         }
      }

      // Scale is 8.8 fixed point, with 256 meaning 1.0. For example, a width of 40 at scale 128
      // gives destW 20. Both output sides use scaleX, and each side is at least 1.
      int destW = width * scaleX >> 8;
      int destH = height * scaleX >> 8;
      if (destW <= 0) {
         destW = 1;
      }

      if (destH <= 0) {
         destH = 1;
      }

      int[] imageData = new int[destW * destH];

      for (int destY = 0; destY < destH; ++destY) {
         for (int destX = 0; destX < destW; ++destX) {
            // Each destination pixel maps back to a source pixel measured from the center, so
            // scaling shrinks or grows the image around its middle. With destW 20, width 40 and
            // scale 128, destX 0 maps to (-10 << 8) / 128 + 20 = 0.
            int srcX = ((destX - (destW >> 1)) << 8) / scaleX + (width >> 1);
            int srcY = ((destY - (destH >> 1)) << 8) / scaleX + (height >> 1);
            if (srcX < 0) {
               srcX = 0;
            }

            if (srcX >= width) {
               srcX = width - 1;
            }

            if (srcY < 0) {
               srcY = 0;
            }

            if (srcY >= height) {
               srcY = height - 1;
            }

            int color = SpriteSheet.pixels[srcX + srcY * width];
            if ((color & 0xFFFFFF) == purpleRGB) {
               // 将紫色转透明
               color = 16711935;
            }

            if (color != 16711935) {
               // The alpha is forced to opaque. Any color other than the key keeps its RGB value.
               imageData[destX + destY * destW] = color & 16777215 | -16777216;
            }
         }
      }

      Image returnedImage = Image.createRGBImage(imageData, destW, destH, true);
      return returnedImage;
   }

   private static void drawWaveBackground(Graphics graphics) {
      // The amplitude drops by 8 each frame and stops once it reaches 0 or below, so the wave dies
      // out.
      wavePhase -= 10;
      if (waveAmplitude > 0) {
         waveAmplitude -= 8;
      }

      for (int y = 0; y < 320; ++y) {
         int shift = sinLookup(90 - ((y << 3) + wavePhase)) * waveAmplitude * 30 >> 16;
         // Each row is clipped to 1 px and drawn shifted. The uncovered strip is filled from the
         // opposite edge so the row wraps around.
         graphics.setClip(0, y, 240, 1);
         graphics.drawImage(null, shift, 0, 20);
         if (shift > 0) {
            graphics.setClip(0, y, shift, 1);
            graphics.drawImage(null, shift - 240, 0, 20);
         } else {
            graphics.setClip(shift + 240, y, -shift, 1);
            graphics.drawImage(null, shift + 240, 0, 20);
         }
      }

      ++waveFrames;
   }

   private static void updateParticles(int mode) {
      if (effectActive) {
         --particleSpawnDelay;
         int maxParticles = 15;
         if (mode == 0) {
            maxParticles = 20;
         }

         // Slots are created lazily. backParticles must have at least 20 entries for mode 0.
         for (int i = 0; i < maxParticles; ++i) {
            if (backParticles[i] == null) {
               backParticles[i] = new Actor();
               backParticles[i].sheet = bossSprite;
               int state;
               if (mode == 0) {
                  state = randomRange(0, 3);
                  backParticles[i].velX = randomRange(-3, 3);
                  backParticles[i].velY = randomRange(-1, -3);
               } else {
                  state = randomRange(3, 5);
                  backParticles[i].velX = randomRange(-4, 4);
                  backParticles[i].velY = randomRange(-3, -4);
               }

               backParticles[i].setState(state);
               backParticles[i].worldX = cameraX + randomRange(0, 240);
               backParticles[i].worldY = cameraY + randomRange(240, 320);
               ++activeParticles;
            } else if (backParticles[i].worldX - cameraX <= 240 && backParticles[i].worldX - cameraX >= 0 && backParticles[i].worldY - cameraY <= 320 && backParticles[i].worldY - cameraY >= 0) {
               backParticles[i].worldX += backParticles[i].velX;
               backParticles[i].worldY += backParticles[i].velY;
               backParticles[i].draw(cameraX, cameraY);
               backParticles[i].advanceFrame();
               if (backParticles[i].worldX > 240 || backParticles[i].worldX < 0 || backParticles[i].worldY > 320 || backParticles[i].worldY < 0) {
                  --activeParticles;
               }
            } else if (particleSpawnDelay < 0 && activeParticles < maxParticles) {
               int state;
               if (mode == 0) {
                  state = randomRange(0, 3);
                  backParticles[i].velX = randomRange(-3, 3);
                  backParticles[i].velY = randomRange(-1, -3);
               } else {
                  state = randomRange(3, 5);
                  backParticles[i].velX = randomRange(-4, 4);
                  backParticles[i].velY = randomRange(-3, -4);
               }

               backParticles[i].setState(state);
               ++activeParticles;
               particleSpawnDelay = randomRange(1, 10);
               backParticles[i].worldX = cameraX + randomRange(0, 240);
               backParticles[i].worldY = cameraY + randomRange(240, 320);
            }
         }
      }
   }

   private static void resetCombo() {
      score2 = 0;
      comboActor = null;
      comboActor = new Actor();
      // sprites[6] must already be loaded before this runs.
      comboActor.sheet = sprites[6];
      comboActor.setState(12);
      lives = 0;
      comboCount = 0;
      comboTime = 0L;
      bossActor = null;
   }

   public static void setBonusActor(Actor actor) {
      bonusActor = actor;
      if (actor.timeLimit > 0) {
         // timeLimit is in seconds; for example, 30 gives 30000 ms. A value of 0 or less means no
         // limit.
         timeLimitMs = bonusActor.timeLimit * 1000;
      } else {
         timeLimitMs = 0;
      }

      // -1 表示没有该目标
      if (bonusActor.objectiveOne != -1) {
         objectiveOneCleared = false;
      } else {
         objectiveOneCleared = true;
      }

      if (bonusActor.objectiveTwo != -1) {
         objectiveTwoCleared = false;
      } else {
         objectiveTwoCleared = true;
      }

      if (bonusActor.objectiveThree != -1) {
         objectiveThreeCleared = false;
      } else {
         objectiveThreeCleared = true;
      }

      bonusHits = 0;
   }

   public static void showBanner(String text, boolean force) {
      // Without force, a new banner is ignored while another one is still showing.
      if (force || bannerText == null) {
         bannerText = text;
         // The banner starts at the right edge. For example, 8 characters at charWidth 12 give a
         // width of 96.
         bannerX = 240;
         bannerWidth = bannerText.length() * charWidth;
         bannerTick = 0;
      }
   }

   // 分步加载关卡背景图层
   private static void loadStageLayer(int step) {
      if (step == 0) {
         loadResource("/17");
         backgroundSheet = loadSprite(ActionTables.stageSheets[stageIndex << 1]);
         return;
      }

      if (step == 1) {
         // stageSheets holds two entries per stage, background then foreground. -1 means the stage
         // has no foreground.
         if (ActionTables.stageSheets[(stageIndex << 1) + 1] != -1) {
            foregroundSheet = loadSprite(ActionTables.stageSheets[(stageIndex << 1) + 1]);
         }

         closeStream();
         return;
      }

      if (step == 2) {
         backgroundSheet.toggleImageSet(ActionTables.stageFrameSets[stageIndex]);
         backgroundSheet.setFrame(ActionTables.stageFrameSets[stageIndex], 0, -1, -1);
         backgroundSheet.toggleImageSet(ActionTables.stageFrameSets[stageIndex]);
         backgroundSheet.flushFrames();
         return;
      }

      // When there is no foreground, layerImage keeps its previous value.
      if (step == 3 && foregroundSheet != null) {
         foregroundSheet.toggleImageSet(ActionTables.stageFrameSets[stageIndex]);
         foregroundSheet.setFrame(ActionTables.stageFrameSets[stageIndex], 0, -1, -1);
         foregroundSheet.toggleImageSet(ActionTables.stageFrameSets[stageIndex]);
         foregroundSheet.flushFrames();
         layerImage = foregroundSheet.frames[ActionTables.stageFrameSets[stageIndex]][0];
      }
   }
}
