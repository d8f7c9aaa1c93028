import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameEngine extends Canvas implements LevelStats, ActionTables, Runnable {
   private static SpriteSheet activeSprite;
   private static SpriteSheet frontSprite;
   public static SpriteSheet[] sprites;
   private static SpriteSheet backdrop;
   private static Random random;
   public static int cameraY;
   public static int cameraTargetX;
   public static short[] shortValues = new short[4];
   public static Actor attachedActor;
   public static Actor borderActor;
   private static int cachedLevel = -1;
   static int phase;
   public static int playerIndex;
   public static int score;
   public static int[] slotX = new int[2];
   public static int[] slotY = new int[2];
   public static int[] currentPos = new int[2];
   public static int[] energyMax = new int[2];
   public static int[] accumX = new int[2];
   public static int[] accumY = new int[2];
   public static int[] armorValues = new int[2];
   private static int[] hitCounts = new int[2];
   public static boolean paused;
   private static int[] counts = new int[2];
   public static int combo;
   public static boolean paused2;
   public static int lastWeapon = -1;
   public static int lastRecord;
   public static boolean flipped = false;
   public static int gameOverTimer = 0;
   private static boolean hasShield = false;
   private static boolean hasSpeed = false;
   private static boolean hasMagnet = false;
   private static boolean hasJump = false;
   private static boolean allPressed = false;
   private static Actor slotItem1 = null;
   private static Actor slotItem2 = null;
   private static Actor slotItem3 = null;
   private static Actor slotItem4 = null;
   private static boolean levelLoaded;
   static int coins;
   public static int[] frameFlags;
   private static int centerX;
   private static int centerY;
   private static int boundsWidth;
   private static int boundsHeight;
   public static int drawX;
   public static int stageIndex;
   public static boolean initialized;
   public static boolean enemyRolled;
   public static boolean confirmed;
   private static Actor dialogActor;
   private static boolean keepSprites;
   public static int[] gridPos;
   public static int[][] entityTable;
   private static int entityCount;
   public static Actor enemyActor;
   public static boolean guardActive;
   private static boolean effectActive;
   private static Actor resetEntity;
   public static Actor bonusActor;
   public static int frameTick;
   private static Image backImage;
   private static Image frameImage;
   private static Graphics bufferGraphics;
   public static int mapLeft;
   public static int mapRight;
   public static Actor player;
   public static Actor leadEntity;
   private static int maxEntities;
   public static Actor[] actors;
   public static int actorCount;
   private static Actor[] cachedEntities;
   private static int[] freeSlots;
   private static int freeSlotCount;
   private static int maxTransient;
   private static Actor[] activeObjects;
   private static int activeCount;
   private static byte[] saveBuffer;
   private static byte[] slotStates;
   private static byte[] levelData;
   private static int introStage;
   private static int entityStage;
   private static int[] spriteNeeded;
   private static int[] tileUsed;
   private static int[] itemUsed;
   public static int levelCols;
   private static int levelRows;
   private static int mapWidth;
   private static int mapHeight;
   private static byte[] tileIndexes;
   private static byte[] heightMap;
   private static byte[] collisionMap;
   private static byte[] bgTileIndexes;
   private static byte[] bgTileFlags;
   private static int bgMapWidth;
   private static int bgMapHeight;
   private static int[] randomTable;
   private static String[][] stringTable;
   private static byte[][][] animFrames;
   private static short[] animIds;
   private static short[] animCounters;
   private static int[][] animOffsets;
   private static boolean captureNext;
   private static int pendingCount;
   private static byte[] saveData;
   static boolean tutorialShown;
   private static Image[] itemImages;
   private static int lastImage;
   public static int bannerSlot;
   public static boolean focusChanged;

   public static Actor findNearestTarget(boolean isLeft) {
      Actor nearest = null;
      // The search starts from the map's right edge at 20 pixels per tile. It returns null when no
      // kind 2 actor of subtype 10 (left) or 11 (right) lies on the requested side.
      int nearestX = levelCols * 20;

      for(int index = 0; index < actorCount; ++index) {
         if (actors[index] != null && actors[index].kind == 2) {
            if (isLeft && actors[index].subtype == 10 && actors[index].X < player.X) {
               if (Math.abs(actors[index].X - player.X) < Math.abs(nearestX - player.X)) {
                  nearestX = actors[index].X;
                  nearest = actors[index];
               }
            } else if (!isLeft && actors[index].subtype == 11 && actors[index].X > player.X && Math.abs(actors[index].X - player.X) < Math.abs(nearestX - player.X)) {
               nearestX = actors[index].X;
               nearest = actors[index];
            }
         }
      }

      return nearest;
   }

   public static void addEntity(Actor actor) {
      // -98 marks an actor with no save slot, and removeEntity only records a removal for actors
      // with a real slot.
      actor.sortKey = -98;
      // Freed indexes are reused most recent first before actorCount grows. If the table is full
      // and no index is free, the actor is dropped without notice.
      if (freeSlotCount > 0) {
         actors[freeSlots[--freeSlotCount]] = actor;
         return;
      }

      if (actorCount >= maxEntities) {
         return;
      }

      actors[actorCount++] = actor;
   }

   public static void removeEntity(Actor actor) {
      if (actor == null) {
         return;
      }

      for(int index = 0; index < actorCount; ++index) {
         if (actors[index] == actor) {
            if (actor.sortKey != -98) {
               slotStates[actor.sortKey] = -99;
            }

            actors[index].release();
            actors[index] = null;
            // actorCount never shrinks here, so every loop over actors has to skip null entries.
            freeSlots[freeSlotCount++] = index;
            return;
         }
      }
   }

   public static Actor findEntityById(int id) {
      // The player is checked first because it is never stored in actors.
      if (player != null && player.uid == id) {
         return player;
      }

      for(int index = 0; index < actorCount; ++index) {
         if (actors[index] != null && actors[index].uid == id) {
            return actors[index];
         }
      }

      return null;
   }

   private static void addTransientEntity(Actor actor) {
      if (activeCount >= maxTransient) {
         return;
      }

      activeObjects[activeCount++] = actor;
   }

   private static Actor findTransientEntity(int id) {
      for(int index = 0; index < activeCount; ++index) {
         if (activeObjects[index] != null && activeObjects[index].uid == id) {
            return activeObjects[index];
         }
      }

      return null;
   }

   private static void loadLevelEntities(boolean restore) {
      short[] values = new short[20];
      int pos = 0;
      Actor.resetStatics();
      if (!restore) {
         for(int slot = 0; slot < maxEntities; ++slot) {
            slotStates[slot] = 0;
         }
      }

      int saved = 0;

      while(pos < levelData.length) {
         byte valueCount = levelData[pos++];

         for(int value = 0; value < valueCount; ++value) {
            // Each record is a count byte followed by that many little-endian shorts, with the
            // high byte signed. A record may hold at most 20 values, the size of the values array.
            values[value] = (short)((levelData[pos++] & 255) + (levelData[pos++] << 8));
         }

         Actor actor;
         if ((actor = new Actor(values)).kind != 0 && actor.kind != 131) {
            // Only kinds other than 0 and 131 get a 14-byte save slot. sortKey becomes the slot
            // number, starting at 0.
            actor.sortKey = saved++;
            // each saved entity takes 14 bytes: state, substate, x, y, stance, flags
            int offset = (saved - 1) * 14;
            if (!restore) {
               saveBuffer[offset] = (byte)actor.state;
               saveBuffer[offset + 1] = (byte)actor.substate;
               writeShort(saveBuffer, offset + 2, (short)actor.X);
               writeShort(saveBuffer, offset + 4, (short)actor.Y);
               writeInt(saveBuffer, offset + 6, actor.stance);
               writeInt(saveBuffer, offset + 10, actor.flags);
            } else {
               // A state byte of -99 drops the entity on restore, and this continue keeps it out
               // of actors.
               if (saveBuffer[offset] == -99) {
                  continue;
               }

               actor.state = saveBuffer[offset];
               actor.substate = saveBuffer[offset + 1];
               actor.X = readShort(saveBuffer, offset + 2);
               actor.Y = readShort(saveBuffer, offset + 4);
               actor.stance = readInt(saveBuffer, offset + 6);
               actor.flags = readInt(saveBuffer, offset + 10);
            }
         }

         if (actor.kind != 0 && actor.kind != 36) {
            addEntity(actor);
            // addEntity resets sortKey to -98, so the slot number has to be written back
            // afterwards.
            actors[actorCount - 1].sortKey = saved - 1;
            continue;
         }

         // The first kind 0 or 36 record becomes the player, which is kept out of actors and gets
         // kind 0. Later records of these kinds are added as ordinary entities.
         if (player == null) {
            player = actor;
            actor.kind = 0;
            continue;
         }

         addEntity(actor);
         actors[actorCount - 1].sortKey = saved - 1;
      }
   }

   private static void clearEntities() {
      for(int index = 0; index < actorCount; ++index) {
         if (actors[index] != null) {
            actors[index].release();
            actors[index] = null;
         }
      }

      actorCount = 0;
      freeSlotCount = 0;
      player = null;
      leadEntity = null;
      borderActor = null;
      restoreTiles();
   }

   /**
    * Each call does one loading step and returns true only once step passes entityStage. Any
    * exception is printed and returns false, so the caller keeps stepping.
    */
   private static boolean loadStage(int step) {
      try {
         if (step == 1) {
            return false;
         }

         if (step == 2) {
            if (frameImage == null) {
               frameImage = Image.createImage(240, 320);
            }

            if (bufferGraphics == null) {
               bufferGraphics = frameImage.getGraphics();
            }

            return false;
         }

         if (step == 3) {
            // Reloading the maps is skipped when they are already loaded and the stage at
            // stageGraph[stageIndex][3] shares this stage's levelFlags entry.
            if (tileIndexes != null && ActionTables.levelFlags[ActionTables.stageGraph[stageIndex][3]] == ActionTables.levelFlags[stageIndex]) {
               return false;
            }

            int level = stageIndex;
            loadResource("/15");
            // readSection overwrites levelCols and levelRows, so the background size must be
            // copied right after this read and before the level sections replace them.
            bgTileIndexes = readSection(ActionTables.levelFlags[level]);
            bgTileFlags = readRecord(ActionTables.levelFlags[level] + 2);
            bgMapWidth = levelCols;
            bgMapHeight = levelRows;
            closeStream();
            loadResource(ActionTables.levelPaths[level]);
            // After readSection(3), levelCols and levelRows hold the level map's size, and
            // mapWidth and mapHeight are taken from that at 20 pixels per tile.
            collisionMap = readSection(1);
            tileIndexes = readSection(3);
            heightMap = readRecord(5);
            mapWidth = levelCols * 20;
            mapHeight = levelRows * 20;
            closeStream();

            for(int cell = 0; cell < collisionMap.length; ++cell) {
               if (collisionMap[cell] == -1) {
                  collisionMap[cell] = 0;
               }
            }

            cachedLevel = -1;
            return false;
         }

         if (step < 8) {
            int imageSet;
            // Image set 0 is skipped when the stage shares graphics as in step 3, while sets 1 to
            // 3 always load.
            if ((imageSet = step - 4) > 0) {
               loadStageImages(imageSet);
               return false;
            }

            if (activeSprite != null && ActionTables.levelFlags[ActionTables.stageGraph[stageIndex][3]] == ActionTables.levelFlags[stageIndex]) {
               return false;
            }

            loadStageImages(imageSet);
            return false;
         }

         if (step == 8) {
            int level = stageIndex;
            loadResource(ActionTables.levelPaths[level]);
            byte[] entityRecord = readRecord(0);
            byte[] scripts = readRecord(6);
            closeStream();
            levelData = entityRecord;
            int pos = 0;
            pos++;
            short animCount;
            // The first byte of the script record is the animation count, so pos starts at 1. Each
            // animation has a 2-byte id, a frame-count byte and two bytes that are skipped.
            animFrames = new byte[animCount = (short)scripts[0]][][];
            animIds = new short[animCount];
            animOffsets = new int[animCount][];

            for(int anim = 0; anim < animCount; ++anim) {
               animIds[anim] = (short)((scripts[pos] & 255) + ((scripts[pos + 1] & 255) << 8));
               pos += 2;
               byte frameCount = scripts[pos++];
               pos += 2;
               animFrames[anim] = new byte[frameCount][];
               animOffsets[anim] = new int[frameCount];

               for(int frame = 0; frame < frameCount; ++frame) {
                  int start = pos;
                  byte frameType = scripts[pos++];
                  pos++;
                  switch(frameType) {
                  case 2:
                     pos += 2;
                     break;
                  case 3:
                     pos += 2;
                     break;
                  default:
                     break;
                  }

                  short stepCount = (short)((scripts[pos] & 255) + ((scripts[pos + 1] & 255) << 8));
                  pos += 2;
                  int body = pos;

                  // walk the commands only to find where this frame's data ends
                  for(int stepIndex = 0; stepIndex < stepCount; ++stepIndex) {
                     pos += 2;
                     byte opCount = scripts[pos++];

                     for(int op = 0; op < opCount; ++op) {
                        byte opcode;
                        if ((opcode = scripts[pos++]) >= 100) {
                           // Byte opcodes of 100 and above take their operand length from
                           // getResult.
                           pos += getResult(opcode);
                        } else {
                           switch(opcode) {
                           case 11:
                           case 12:
                           case 21:
                           case 41:
                              pos += 2;
                              pos += 2;
                              break;
                           case 22:
                           case 32:
                           case 42:
                              ++pos;
                              break;
                           case 23:
                           case 24:
                           case 43:
                           case 44:
                              pos += 4;
                              break;
                           case 31:
                              pos += 4;
                              break;
                           case 34:
                           case 35:
                           case 36:
                              // Operand widths are ((opcode - 34) % 3 + 1) * 2 + 2, so 34, 35 and
                              // 36 skip 4, 6 and 8 bytes.
                              pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                              break;
                           case 37:
                           case 38:
                           case 39:
                              // 37, 38 and 39 skip 2, 4 and 6 bytes. An opcode with operands that
                              // is not listed here throws off every later offset in the record.
                              pos += (opcode - 34) % 3 + 1 << 1;
                              break;
                           default:
                              break;
                           }
                        }
                     }
                  }

                  // Each frame is copied whole with two extra bytes, which hold the offset of its
                  // first step in little-endian order. A frame of type 2 or 3 has that offset at
                  // 6, and any other type has it at 4.
                  int length = pos - start;
                  animFrames[anim][frame] = new byte[length + 2];
                  animOffsets[anim][frame] = body - start;
                  System.arraycopy(scripts, start, animFrames[anim][frame], 0, length);
                  animFrames[anim][frame][length] = (byte)animOffsets[anim][frame];
                  animFrames[anim][frame][length + 1] = (byte)(animOffsets[anim][frame] >> 8);
               }
            }

            animCounters = new short[animCount];
            resetScripts();
            return false;
         }

         if (step == 9) {
            loadResource("/2");

            for(int index = 0; index < 43; ++index) {
               spriteNeeded[index] = 0;
            }

            for(int index = 0; index < tileUsed.length; ++index) {
               tileUsed[index] = 0;
            }

            for(int index = 0; index < itemUsed.length; ++index) {
               itemUsed[index] = 0;
            }

            short[] values = new short[20];
            int pos = 0;

            while(pos < levelData.length) {
               byte valueCount = levelData[pos++];

               for(int value = 0; value < valueCount; ++value) {
                  values[value] = (short)((levelData[pos++] & 255) + (levelData[pos++] << 8));
               }

               // Actor.typeSheetIndex maps an entity type to a sheet index, and -1 or an
               // out-of-range type needs no sheet.
               if (values[0] < Actor.typeSheetIndex.length && Actor.typeSheetIndex[values[0]] != -1) {
                  spriteNeeded[Actor.typeSheetIndex[values[0]]] = 1;
               }

               // Types 20 and 22 mark a tile from values[4], and types 21 and 23 mark an item from
               // the same field.
               if (values[0] != 22 && values[0] != 20) {
                  if (values[0] == 21 || values[0] == 23) {
                     itemUsed[values[4]] = 1;
                  }
               } else {
                  tileUsed[values[4]] = 1;
               }

               if (isSpecialType(values[0])) {
               }
            }

            return false;
         }

         if (step < 53) {
            // Steps 10 to 52 map to sheets 0 to 42. A sheet already loaded is kept, and its raw
            // data is released once images are built.
            int sheet = step - 10;
            if (spriteNeeded[sheet] == 1) {
               if (sheet != 0 && sheet != 1 && sprites[sheet] == null) {
                  sprites[sheet] = loadSprite(sheet);
                  if (sprites[sheet] != null) {
                     sprites[sheet].buildImages(0, 0, -1, -1);
                     sprites[sheet].releaseData();
                     return false;
                  }
               }

               return false;
            }

            // An unneeded sheet is cleared here only when StartupLoader.isSpecialId accepts it.
            if (StartupLoader.isSpecialId(sheet)) {
               sprites[sheet] = null;
            }

            return false;
         }

         if (step == 53) {
            if (itemImages == null) {
               itemImages = new Image[10];
            }

            // Sheet 27 is loaded only long enough to take the two item images, then dropped. An
            // item index of -1 means none, and any other index must be below 10.
            sprites[27] = loadSprite(27);
            int firstItem = ActionTables.stageGraph[stageIndex][0];
            int secondItem = ActionTables.stageGraph[stageIndex][1];
            if (firstItem != -1) {
               sprites[27].buildImages(0, firstItem, firstItem, -1);
               itemImages[firstItem] = sprites[27].images[0][firstItem];
            }

            if (secondItem != -1) {
               sprites[27].buildImages(0, secondItem, secondItem, -1);
               itemImages[secondItem] = sprites[27].images[0][secondItem];
            }

            sprites[27] = null;
            if (!StartupLoader.loadComplete) {
               StartupLoader.resetLoader();
            }

            return false;
         }

         if (step < introStage) {
            if (!StartupLoader.loadComplete) {
               StartupLoader.advanceLoad();
            }

            return false;
         }

         if (step == introStage) {
            if (dialogActor == null) {
               dialogActor = new Actor();
               dialogActor.sheet = sprites[9];
               dialogActor.X = 120;
               dialogActor.Y = 128;
            }

            closeStream();
            return false;
         }

         if (step == entityStage) {
            loadLevelEntities(false);
            return false;
         }

         if (step <= entityStage) {
            return false;
         }

         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private static void releaseResources() {
      clearEntities();
      levelData = null;
      backdrop = null;
      Actor.resetStatics();
      animFrames = null;
      animIds = null;
      animCounters = null;
      animOffsets = null;
      backImage = null;
      tileIndexes = null;
      heightMap = null;
      collisionMap = null;
      bgTileIndexes = null;
      bgTileFlags = null;
      activeSprite = null;
      frontSprite = null;
      backImage = null;

      for(int index = 0; index < 43; ++index) {
         // Sheets pass through only when keepSprites is set and isSpecialId accepts them, and that
         // exemption lasts for one release.
         if ((!keepSprites || sprites[index] == null || !StartupLoader.isSpecialId(index)) && sprites[index] != null) {
            sprites[index] = null;
         }
      }

      keepSprites = false;

      for(int index = 0; index < maxEntities; ++index) {
         if (cachedEntities[index] != null) {
            cachedEntities[index].sheet = null;
            cachedEntities[index] = null;
         }
      }

      if (attachedActor != null) {
         attachedActor.sheet = null;
      }

      attachedActor = null;
      itemImages = null;
      lastImage = -1;
      frameFlags = null;
      enemyActor = null;
      resetEntity = null;
      bonusActor = null;
      frameImage = null;
      bufferGraphics = null;
   }

   private static void enterLevel() {
      resetCamera();
      resetState();
      Actor.summonCount = 0;
      bannerSlot = -1;
      focusChanged = false;
      initialized = true;
      enemyRolled = false;
      guardActive = false;
      resetPositions();
      paused2 = false;
      combo = 0;
      captureNext = false;
      Actor leftBound = findNearestTarget(true);
      Actor rightBound = findNearestTarget(false);
      if (leftBound == null) {
         mapLeft = 0;
      } else {
         // The scroll limits sit 20 pixels outside the nearest boundary actors, or at the map
         // edges when there are none.
         mapLeft = leftBound.X - 20;
      }

      if (rightBound == null) {
         mapRight = levelCols * 20;
      } else {
         mapRight = rightBound.X + 20;
      }

      // Bit 9 of the mask selects stage 9 only.
      if ((1L << stageIndex & 0x200L) != 0L) {
         entityCount = 0;
         entityTable = null;

         for(int index = 0; index < actorCount; ++index) {
            if (actors[index] != null && isSelectable(actors[index])) {
               ++entityCount;
            }
         }

         entityTable = new int[entityCount][4];
         int row = 0;

         for(int index = 0; index < actorCount; ++index) {
            if (actors[index] != null && isSelectable(actors[index])) {
               entityTable[row][0] = actors[index].kind;
               entityTable[row][1] = actors[index].animId;
               entityTable[row][2] = actors[index].state;
               entityTable[row][3] = isSpecialType(actors[index].kind) ? 1 : 0;
               ++row;
            }
         }

         // This division truncates, so a slotX of 21 gives grid column 2.
         gridPos[0] = (slotX[0] - 1) / 10;
         gridPos[1] = (slotX[1] - 1) / 10;
      }

      // The mask covers stages 11 and 27 to 34. Every other stage takes the union of the frame
      // bounds from sheet 12.
      if ((1L << stageIndex & 0x7f8000800L) == 0L) {
         drawX = 1;
         // Sheet 12 needs at least three frames for this stage, because two flags are set right
         // below.
         frameFlags = new int[sprites[12].frameCounts[stageIndex] - 1];
         frameFlags[0] = 1;
         frameFlags[1] = 1;
         int minX = 255;
         int minY = 255;
         int maxX = 0;
         int maxY = 0;

         // union of the bounding boxes of all frames in this stage's set
         for(int frame = 0; frame < frameFlags.length; ++frame) {
            short[] bounds = new short[4];
            sprites[12].getFrameBounds(bounds, stageIndex, frame, -1, 0, 0, 0);
            // Bound bytes are masked to 0 to 255 before comparison.
            if ((bounds[0] & 255) < minX) {
               minX = bounds[0] & 255;
            }

            if ((bounds[1] & 255) < minY) {
               minY = bounds[1] & 255;
            }

            if ((bounds[2] & 255) > maxX) {
               maxX = bounds[2] & 255;
            }

            if ((bounds[3] & 255) > maxY) {
               maxY = bounds[3] & 255;
            }
         }

         boundsWidth = maxX - minX;
         boundsHeight = maxY - minY;
         // The shift binds after the subtraction, so a width of 100 gives (240 - 100) / 2 = 70. A
         // height of 60 gives centerY = 100 - 30 = 70.
         centerX = 240 - boundsWidth >> 1;
         centerY = 100 - (boundsHeight >> 1);
      }

      resetCounters();
      lastWeapon = -1;
      effectActive = true;
      lastRecord = 0;
      frameTick = 0;
      levelLoaded = false;
      tutorialShown = false;
      resetScripts();
      pendingCount = -1;
      confirmed = false;
      enemyRolled = false;
      activeSprite.setPalette(ActionTables.tileFlags[stageIndex]);
      frontSprite.setPalette(ActionTables.tileFlags[stageIndex]);
      if (stageIndex == 11) {
         flipped = false;
         gameOverTimer = 0;
         hasShield = false;
         hasSpeed = false;
         hasMagnet = false;
         hasJump = false;
         allPressed = false;
         slotItem1 = null;
         slotItem2 = null;
         slotItem3 = null;
         slotItem4 = null;
         flipped = false;
         coins = 0;
         playerIndex = 1;
         player.sheet = sprites[1];
      } else if (stageIndex != 9) {
         playerIndex = ActionTables.itemRules[stageIndex];
         player.sheet = sprites[ActionTables.itemRules[stageIndex]];
      } else {
         // Stage 9 swaps the player between sheets 0 and 1, so playerIndex must already be 0 or 1.
         playerIndex = 1 - playerIndex;
         player.sheet = sprites[playerIndex];
      }

      if (stageIndex != 11) {
         if (playerIndex == 0) {
            coins = saveData[49];
            player.sheet.setVariant(coins - 1);
         } else {
            coins = saveData[50];
            player.sheet.setVariant(-1);
         }
      }

      // Sheets 0 and 1 are never loaded by loadStage, so stage 9 loads sheet 1 here if it is
      // missing.
      if (stageIndex == 9 && sprites[1] == null) {
         try {
            loadResource("/2");
            sprites[1] = loadSprite(1);
            sprites[1].buildImages(0, 0, -1, -1);
            sprites[1].releaseData();
            closeStream();
            sprites[1].setFrameSet(0, LevelStats.frameSetA);
            sprites[1].setFrameSet(1, LevelStats.frameSetB);
            sprites[1].setFrameSet(2, LevelStats.frameSetC);
            sprites[1].setFrameSet(3, LevelStats.frameSetD);
            sprites[1].setFrameSet(4, LevelStats.frameSetE);
         } catch (Exception e) {
         }
      }
   }

   public static void resetPositions() {
      currentPos[0] = energyMax[0];
      currentPos[1] = energyMax[1];
      accumY[0] = 0;
      accumY[1] = 0;
      accumX[0] = 0;
      accumX[1] = 0;
      paused = false;
      counts[0] = hitCounts[0];
      counts[1] = hitCounts[1];
   }

   private static byte[] readSection(int record) {
      byte[] data = readRecord(record);
      // The record after the data starts with two shorts, columns then rows, and these replace the
      // global level size.
      openRecord(record + 1);
      levelCols = readStreamShort();
      levelRows = readStreamShort();
      return data;
   }

   public static int getTile(int column, int row) {
      if (column >= 0 && column < levelCols && row < levelRows) {
         // Columns outside the map, rows below it and rows above it all read as tile 20.
         return row < 0 ? 20 : collisionMap[column + row * levelCols];
      } else {
         return 20;
      }
   }

   // maps an angle in degrees onto the 256-step table
   private static int sinLookup(int angle) {
      // An angle of -90 becomes 270, which gives table index (270 * 256) / 360 = 192.
      while(angle < 0) {
         angle += 360;
      }

      return randomTable[(angle % 360 << 8) / 360];
   }

   public static int randomRange(int min, int max) {
      if (max == min) {
         return max;
      } else {
         int value;
         if ((value = random.nextInt()) < 0) {
            value = -value;
         }

         // When max is greater than min the result lies in min to max - 1. When they are equal,
         // max is returned.
         return min + value % (max - min);
      }
   }

   public static SpriteSheet loadSprite(int record) {
      if (record == -1) {
         return null;
      } else {
         SpriteSheet sheet = new SpriteSheet();
         sheet.load(readRecord(record), 0);
         return sheet;
      }
   }

   public static SpriteSheet getSprite(int index) {
      return sprites[index];
   }

   private static void loadStrings(int table) {
      loadResource("/16");
      byte[] data = readRecord(table);
      closeStream();
      if (data != null) {
         try {
            InputStream input = new ByteArrayInputStream(data);
            DataInputStream reader;
            (reader = new DataInputStream(input)).skip(6L);
            short count = reader.readShort();
            stringTable[table] = new String[count];

            for(int index = 0; index < count; ++index) {
               stringTable[table][index] = reader.readUTF();
            }

            reader.close();
            input.close();
         } catch (Exception e) {
         }
      }
   }

   static String getString(int table, int index) {
      return stringTable[table][index];
   }

   private static int writeByte(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)value;
      return offset;
   }

   /**
    * Little-endian order, so 0x1234 is stored as 0x34 then 0x12. The return value is the offset
    * just past the written bytes.
    */
   private static int writeShort(byte[] buffer, int offset, short value) {
      buffer[offset++] = (byte)value;
      buffer[offset++] = (byte)(value >>> 8);
      return offset;
   }

   private static int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)value;
      buffer[offset++] = (byte)(value >>> 8);
      buffer[offset++] = (byte)(value >>> 16);
      buffer[offset++] = (byte)(value >>> 24);
      return offset;
   }

   private static short readShort(byte[] buffer, int offset) {
      // The value is sign-extended, so saved coordinates must fit in a signed 16-bit value.
      return (short)((buffer[offset++] & 255) | (buffer[offset] & 255) << 8);
   }

   private static int readInt(byte[] buffer, int offset) {
      return (buffer[offset++] & 255) | (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255) << 16 | (buffer[offset] & 255) << 24;
   }
}
