import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameEngine extends Canvas implements LevelStats, ActionTables, Runnable
{
    private static SpriteSheet activeSprite;
    public static SpriteSheet[] sprites;
    private static Graphics graphics;
    private static Graphics savedGraphics;
    private static int screenState;
    public static int frameCounter;
    private static long frameStartTime;
    private static int countdown;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMode;
    public static int difficulty = 2;
    public static Actor targetActor;
    private static int mapOffsetY;
    public static Actor borderActor;
    private static int focusTimer = 0;
    public static int playerIndex;
    public static int[] slotX = new int[2];
    public static int[] slotY = new int[2];
    public static int[] currentPos = new int[2];
    public static int[] energyMax = new int[2];
    public static int[] accumX = new int[2];
    public static int[] accumY = new int[2];
    public static int[] scoreValues = new int[2];
    public static int[] expValues = new int[2];
    public static int[] levelExp = new int[2];
    public static int ammoRegen = 2400;
    public static int boostCharge = 300;
    public static int[] weaponLevels = new int[2];
    private static int idleTicks;
    public static int bossIndex;
    public static boolean paused;
    public static int lastWeapon = -1;
    public static boolean tutorialDone = false;
    public static int comboBonus = 0;
    static int stageTimer;
    public static int selectedItem;
    public static int stageIndex;
    public static boolean enemyRolled;
    public static boolean confirmed;
    private static int[] counters2;
    public static Actor enemyActor;
    public static boolean guardActive;
    private static int enemyDelay;
    private static int fadeState;
    private static int fadeAlpha;
    private static boolean fadeIn;
    private static int fadeLevel;
    private static int fadeTimer;
    private static int fadeStage;
    private static Image snapshotImage;
    private static int fadeX;
    private static boolean fadeActive;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int letterboxTarget;
    private static int letterboxSize;
    private static Actor resetEntity;
    public static int lives;
    public static long comboTime;
    public static int comboCount;
    public static boolean comboSkip;
    private static int bestCombo;
    public static int bannerTimer;
    public static Actor bonusActor;
    public static int bonusHits;
    private static String bannerText;
    private static int bannerX;
    private static int bannerEnd;
    public static Actor bossActor;
    private static int flashColor;
    private static boolean flashUp;
    private static int flashTick;
    private static int flagMode;
    public static int[] popupValues;
    public static int frameTick;
    public static int[] popupOffsets;
    public static int[] popupTypes;
    private static Image backImage;
    private static Image frameImage;
    private static Graphics bufferGraphics;
    public static int mapLeft;
    public static int mapRight;
    public static Actor player;
    public static Actor[] actors;
    public static int actorCount;
    private static Actor[] cachedEntities;
    private static int drawQueueCount;
    private static Actor[] activeObjects;
    private static int activeCount;
    public static int levelCols;
    private static int levelRows;
    private static byte[] collisionMap;
    private static byte[] heightMap;
    private static byte[] bgTileIndexes;
    private static byte[] bgTileFlags;
    private static int bgMapWidth;
    private static int bgMapHeight;
    private static String[][] stringTable;
    private static int fadeCountdown;
    private static boolean messageShown;
    private static boolean captureNext;
    static boolean cutsceneRunning;
    public static DirectGraphics directGraphics;
    public static int bannerSlot;
    private static Font bannerFont;
    private static int lineHeight;
    private static boolean captureDone;

    public static void incrementCounter(int index)
    {
        counters2[3]++;
    }

    private static void clearCounters()
    {
        // counters2 needs at least five slots.
        for(int i = 0; i < 5; i++)
            counters2[i] = 0;

    }

    private static void render()
    {
        // The world is drawn into the buffer. Actor.graphics and directGraphics must be switched
        // along with graphics so that actor sprites and ARGB fills land on the same target.
        savedGraphics = graphics;
        graphics = bufferGraphics;
        Actor.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        if(enemyRolled)
        {
            if(player.state == 8 && player.frameIndex < 14)
                graphics.setColor(0);
            else
            if(frameCounter % 4 > 1)
                graphics.setColor(0);
            else
                graphics.setColor(0xff0000);
            graphics.fillRect(0, 0, 240, 320);
        } else
        if(confirmed)
        {
            graphics.setColor(0x00ffffff);
            graphics.fillRect(0, 0, 240, 320);
        } else
        {
            // The background scrolls at its own rate: the camera's travel across the level is
            // mapped onto the background map's width less 13 tiles. It divides by zero if the
            // level spans exactly 13 tiles or levelRows is 18.
            int scaleX = ((cameraX - mapLeft) * (bgMapWidth - 13)) / ((mapRight - mapLeft) / 20 - 13);
            int scaleY = (cameraY * (bgMapHeight - 18)) / (levelRows - 18);
            int startX = scaleX;
            int startY = scaleY;
            if(mapOffsetY != 0)
                startY -= mapOffsetY;
            // Integer division truncates toward zero, so a negative startY is shifted one tile
            // down first to make tileY round toward minus infinity. With startY -5, tileY becomes
            // -25/20 = -1 rather than 0.
            if(startY < 0)
                startY -= 20;
            int tileX = startX / 20;
            int tileY = startY / 20;
            int endTileX = (startX + 240 - 1) / 20;
            int endTileY = (startY + 320 - 1) / 20;
            // The shift is undone so that offsetY keeps the true sub-tile offset. With startY -5
            // and tileY -1, offsetY starts at -20 + 5 = -15.
            if(startY < 0)
                startY += 20;
            int offsetX = tileX * 20 - startX;
            for(int x = tileX; x <= endTileX; x++)
            {
                int offsetY = tileY * 20 - startY;
                for(int y = tileY; y <= endTileY; y++)
                {
                    if(bgTileIndexes != null && x + y * bgMapWidth >= 0 && x + y * bgMapWidth < bgTileIndexes.length && (bgTileIndexes[x + y * bgMapWidth] & 0xff) != 255)
                    {
                        int index = x + y * bgMapWidth;
                        int rotation = 0;
                        int tile = bgTileIndexes[index] & 0xff;
                        // two flip bits per tile, four tiles per byte
                        int tileMapByte = bgTileFlags[index >> 2] & 0xff;
                        // Shift binds looser than minus, so this is (3 - (index & 3)) << 1. Tile 0
                        // of a byte takes bits 7-6 and tile 3 takes bits 1-0; index 5 reads byte 1
                        // shifted by 4.
                        int tileMapData = tileMapByte >> (3 - (index & 3) << 1) & 3;
                        if(tileMapData != 0)
                        {
                            // These are the MIDP Sprite transform values: bit 0 gives 2 (mirror),
                            // bit 1 gives 1 (mirror rotated 180), and both give 3 (rotate 180).
                            if((tileMapData & 1) != 0)
                                rotation = 2;
                            if((tileMapData & 2) != 0)
                                rotation |= 1;
                        }
                        // The atlas holds 20-pixel tiles row by row. With a 100-pixel-wide image,
                        // tile 7 is read from (40, 20).
                        int srcX = tile * 20 % backImage.getWidth();
                        int srcY = (tile * 20 / backImage.getWidth()) * 20;
                        graphics.drawRegion(backImage, srcX, srcY, 20, 20, rotation, offsetX, offsetY, 20);
                    }
                    offsetY += 20;
                }
                offsetX += 20;
            }

            startX = cameraX;
            startY = cameraY;
            if(startY < 0)
                startY = 0;
            tileX = startX / 20;
            tileY = startY / 20;
            endTileX = (startX + 240 - 1) / 20;
            endTileY = (startY + 320 - 1) / 20;
            setClipRegion(0, 0, 240, 320);
            offsetX = tileX * 20 - startX;
            for(int x = tileX; x <= endTileX; x++)
            {
                int offsetY = tileY * 20 - startY;
                int y = tileY;
                while (y <= endTileY) {
                    if(y >= levelRows || y < 0) {
                        y++;
                        continue;
                    }

                    int index = x + y * levelCols;
                    if(index >= 0 && index < collisionMap.length && (collisionMap[index] & 0xff) != 255) {
                        int rotation = 0;
                        int tile = collisionMap[index] & 0xff;
                        int tileHeightByte = heightMap[index >> 2] & 0xff;
                        int tileHeightData = tileHeightByte >> (3 - (index & 3) << 1) & 3;
                        // Without prebuilt frames, bit 0 gives 1 and bit 1 gives 2, the reverse of
                        // the drawRegion branch below. Changing one mapping does not change the
                        // other.
                        if(activeSprite.frames == null)
                        {
                            if(tileHeightData != 0)
                            {
                                if((tileHeightData & 1) != 0)
                                    rotation = 1;
                                if((tileHeightData & 2) != 0)
                                    rotation |= 2;
                            }
                            activeSprite.drawTile(graphics, tile, offsetX, offsetY, rotation);
                        } else
                        {
                            if(tileHeightData != 0)
                            {
                                if((tileHeightData & 1) != 0)
                                    rotation = 2;
                                if((tileHeightData & 2) != 0)
                                    rotation |= 1;
                            }
                            graphics.drawRegion(activeSprite.frames[activeSprite.frame][tile], 0, 0, 20, 20, rotation, offsetX, offsetY, 20);
                        }
                    }
                    offsetY += 20;
                    y++;
                }
                offsetX += 20;
            }

        }
        if(screenState == 65 && fadeStage == 0)
        {
            // Setting fadeState to 2 here means only case 2 of the switch runs from this block.
            fadeState = 2;
            if(fadeState != 0)
            {
                int rgba = 0;
                switch(fadeState)
                {
                case 1: // '\001'
                case 5: // '\005'
                    if(fadeIn)
                    {
                        fadeAlpha += fadeLevel;
                        if(fadeAlpha >= 255)
                        {
                            fadeAlpha = 255;
                            fadeIn = false;
                        }
                    } else
                    {
                        // When fadeLevel is 50, the first steps below full alpha go one at a time:
                        // 255, 254, 253, 252, and only then down by 50.
                        if(fadeLevel == 50 && fadeAlpha > 252)
                            fadeAlpha--;
                        else
                            fadeAlpha -= fadeLevel;
                        if(fadeAlpha <= 0)
                        {
                            fadeAlpha = 0;
                            fadeState = 0;
                        }
                    }
                    // fillQuad takes ARGB, so alpha sits in the top byte: white for state 1, black
                    // for state 5.
                    rgba = fadeAlpha << 24;
                    if(fadeState == 1)
                        rgba |= 0xffffff;
                    else
                        rgba |= 0;
                    fillQuad(rgba, 0, 0, 240, 320);
                    break;

                case 2: // '\002'
                    // Alpha rises by fadeLevel each frame until it passes 255. With fadeLevel 50
                    // that is six frames, and then fadeStage moves off 0, which stops this block.
                    fadeAlpha += fadeLevel;
                    if(fadeAlpha > 255)
                    {
                        fadeAlpha = 255;
                        fadeTimer = 0;
                        fadeState = 0;
                        if(screenState == 65)
                        {
                            fadeStage++;
                            player.heldTarget = null;
                        }
                    }
                    rgba = fadeAlpha << 24;
                    fillQuad(rgba, 0, 0, 240, 320);
                    break;
                }
            }
        }
        setClipRegion(0, 0, 240, 320);
        drawQueueCount = 0;
        for(int i = 0; i < actorCount; i++)
        {
            // An actor is skipped if it is null or is a kind 2 or kind 146 actor. It is also
            // skipped if it is out of range, unless flag 0x10 or flag 0x100 keeps it drawn.
            if(actors[i] == null || !actors[i].isInRange() && (actors[i].flags & 0x10) == 0 && (actors[i].flags & 0x100) == 0 || actors[i].kind == 2 || actors[i].kind == 146)
                continue;
            addActor(actors[i]);
        }

        if(anyScriptRunning())
        {
            for(int i = 0; i < activeCount; i++)
                if(activeObjects[i] != null && activeObjects[i].isInRange() && (activeObjects[i].flags & 0x80) == 0)
                    addActor(activeObjects[i]);

        }
        if((player.flags & 0x80) == 0)
            addActor(player);
        if(guardActive)
            addActor(enemyActor);
        // Drawing follows the order that addActor built. A linked sprite is drawn under its actor,
        // and a held target is drawn over it.
        for(int i = 0; i < drawQueueCount; i++)
        {
            Actor actor = cachedEntities[i];
            if(actor.linkedSprite != null)
                actor.linkedSprite.updateAndRender();
            actor.updateAndRender();
            if(actor.heldTarget != null && actor.heldTarget.isInRange() && (actor.heldTarget.flags & 0x80) == 0)
                actor.heldTarget.updateAndRender();
            Actor current = actor;
            // Damage text rises as aimTimer falls by 5 each frame, ending at savedY - 30. An
            // aimTimer of 20 shows for four frames.
            if(isSelectable(cachedEntities[i]))
            {
                if(current.aimTimer > 0)
                {
                    current.aimTimer -= 5;
                    drawText(graphics, current.damageDealt, current.worldX - cameraX, (current.savedY - 30 + current.aimTimer) - cameraY, 20, 2);
                }
                continue;
            }
            if(current.kind == 100)
            {
                if(enemyDelay > 0)
                    drawText(graphics, String.valueOf(enemyDelay), current.worldX - cameraX, current.worldY - cameraY, 20, 2);
                continue;
            }
            if(current.kind != 0)
                continue;
            String t = null;
            int color = 0;
            // Only actors of kind 0 show the popup queue. The loop stops at the first entry still
            // below 95 pixels of rise, so each popup waits until the one before it has risen that
            // far.
            for(int j = 0; j < frameTick; j++)
            {
                if(popupTypes[j] == 0)
                {
                    t = stringTable[0][70] + " " + popupValues[j];
                    color = 0xffff00;
                } else
                if(popupTypes[j] == 1)
                {
                    t = stringTable[0][71] + " " + popupValues[j];
                    color = 0xff2800;
                } else
                if(popupTypes[j] == 2)
                {
                    t = stringTable[0][67];
                    color = 0xff1dd2;
                } else
                if(popupTypes[j] == 3)
                {
                    t = "POWER UP";
                    color = 0xff1dd2;
                } else
                if(popupTypes[j] == 4)
                {
                    t = stringTable[0][68];
                    color = 0xff1dd2;
                } else
                if(popupTypes[j] == 5)
                {
                    t = stringTable[0][72] + " " + popupValues[j];
                    color = 0xff1dd2;
                }
                int px = current.worldX - cameraX;
                int py = (current.worldY - cameraY) - popupOffsets[j];
                // Four black copies offset by one pixel, followed by a colored copy one pixel
                // lower, give the text a dark outline.
                drawColoredText(graphics, 0, t, px - 1, py, 17);
                drawColoredText(graphics, 0, t, px, py - 1, 17);
                drawColoredText(graphics, 0, t, px, py, 17);
                drawColoredText(graphics, 0, t, px + 1, py, 17);
                drawColoredText(graphics, color, t, px, py + 1, 17);
                popupOffsets[j] += 4;
                if(popupOffsets[j] < 95)
                    break;
            }
            // Once the oldest popup has risen 120 pixels, the remaining entries move down one slot
            // and the count drops.
            if(popupOffsets[0] >= 120)
            {
                popupOffsets[0] = 0;
                popupValues[0] = 0;
                for(int j = 0; j < frameTick - 1; j++)
                {
                    popupValues[j] = popupValues[j + 1];
                    popupOffsets[j] = popupOffsets[j + 1];
                }

                frameTick--;
            }

        }

        switch(ActionTables.levelInitData[stageIndex])
        {
        case 1: // '\001'
            drawAnimations();
            break;

        case 2: // '\002'
            updateParticles();
            break;

        case 3: // '\003'
            drawSnow(graphics, 0x00ffffff);
            break;

        default:
            break;
        }
        // The snapshot is cut from the finished buffer before compositing. Below, it is scaled by
        // 25600 / fadeX, so fadeX must not be 0: a fadeX of 100 gives 256.
        if(fadeActive)
        {
            computeViewport();
            snapshotImage = Image.createImage(frameImage, clipX, clipY, clipWidth, clipHeight, 0);
        }
        // The whole 240x320 frame is read back, tinted and written into the buffer. A failure is
        // only printed, and the untinted frame is shown.
        if(captureNext)
        {
            int v = 1;
            int threshold = 120;
            int height = 320;
            int width = 240;
            int y = 0;
            int x = 0;
            try
            {
                int nPix = 240 * 320;
                int imgData[] = new int[nPix];
                frameImage.getRGB(imgData, 0, 240, 0, 0, 240, 320);
                tintPixels(240 * 320, imgData, 120);
                bufferGraphics.drawRGB(imgData, 0, 240, 0, 0, 240, 320, false);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            graphics = savedGraphics;
            Actor.graphics = graphics;
            captureDone = false;
        }
        // From here on, drawing goes straight to the screen. The HUD below is painted over the
        // composited buffer, so this restore must come before the HUD code.
        graphics = savedGraphics;
        Actor.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        if(fadeActive)
        {
            graphics.drawImage(scaleImage(snapshotImage, 25600 / fadeX, 255), 0, 0, 0);
        } else
        {
            graphics.drawImage(frameImage, 0, 0, 0);
        }
        if(!anyScriptRunning() && screenState != 21 && screenState != 65)
        {
            if(stageIndex != 10 && stageIndex != 100 && !cutsceneRunning)
            {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                // focusTimer is zeroed on every frame, so all HUD offsets that add it stay fixed.
                focusTimer = 0;
                sprites[7].drawFrame(graphics, 45, 0, focusTimer, 0, 0, 0);
                if(playerIndex == 0)
                    sprites[7].drawFrame(graphics, 24, 0, 4 + focusTimer, 0, 0, 0);
                else
                    sprites[7].drawFrame(graphics, 0, 0, 4 + focusTimer, 0, 0, 0);
                drawText(graphics, slotX[playerIndex] <= 9 ? "0" + slotX[playerIndex] : slotX[playerIndex] + "", 42, 49 + focusTimer, 20, 1);
                // Bar widths are scaled clips over a full-width sprite. An energy of 50 out of 100
                // shows 34 of 68 pixels, and energyMax must not be 0.
                graphics.setClip(47, 16 + focusTimer, (68 * currentPos[playerIndex]) / energyMax[playerIndex], 8);
                sprites[7].drawFrame(graphics, 1, 47, 16 + focusTimer, 0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                // accumX fills out of 300, and every third frame the bar flashes yellow from 100,
                // red from 200 and white at exactly 300.
                graphics.setClip(51, 28 + focusTimer, (68 * accumX[playerIndex]) / 300, 8);
                sprites[7].drawFrame(graphics, 2, 51, 28 + focusTimer, 0, 0, 0);
                if(frameCounter % 3 == 0)
                    if(accumX[playerIndex] == 300)
                    {
                        graphics.setColor(0x00ffffff);
                        graphics.fillRect(51, 28 + focusTimer, 68, 8);
                    } else
                    if(accumX[playerIndex] >= 200)
                    {
                        graphics.setColor(0xff0000);
                        graphics.fillRect(51, 28 + focusTimer, 68, 8);
                    } else
                    if(accumX[playerIndex] >= 100)
                    {
                        graphics.setColor(0xffff00);
                        graphics.fillRect(51, 28 + focusTimer, 68, 8);
                    }
                graphics.setClip(0, 0, 240, 320);
                graphics.setClip(48, 40 + focusTimer, (65 * accumY[playerIndex]) / 250, 5);
                sprites[7].drawFrame(graphics, 4, 48, 40 + focusTimer, 0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                sprites[7].drawFrame(graphics, 44, 0, 289, 0, 0, 0);
                if((stageIndex != 11 || lastWeapon == 2) && accumY[playerIndex] == 250)
                {
                    sprites[7].drawFrame(graphics, 28, 61, 298, 0, 0, 0);
                } else
                {
                    sprites[7].drawFrame(graphics, 33, 61, 298, 0, 0, 0);
                }
                if(stageIndex == 11 && lastWeapon != 4)
                    sprites[7].drawFrame(graphics, 34, 86, 298, 0, 0, 0);
                else
                    sprites[7].drawFrame(graphics, 29, 86, 298, 0, 0, 0);
                boolean ammoReady;
                if(boostCharge >= 300)
                {
                    sprites[7].drawFrame(graphics, 30, 111, 298, 0, 0, 0);
                } else
                {
                    sprites[7].drawFrame(graphics, 35, 111, 298, 0, 0, 0);
                    // The boost icon is refilled by clip height. A boostCharge of 150 reveals 10
                    // of 21 pixels.
                    graphics.setClip(111, 298, 23, (21 * boostCharge) / 300);
                    sprites[7].drawFrame(graphics, 30, 111, 298, 0, 0, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                if(stageIndex != 11 || lastWeapon == 4)
                {
                    // In flagMode 0, ammoRegen is zeroed on every frame, so this icon stays empty.
                    if(flagMode == 0)
                        ammoRegen = 0;
                    ammoReady = false;
                    if(!guardActive && ammoRegen >= 2400)
                        ammoReady = true;
                } else
                {
                    ammoReady = false;
                }
                if(ammoReady)
                {
                    sprites[7].drawFrame(graphics, 31, 136, 298, 0, 0, 0);
                } else
                {
                    sprites[7].drawFrame(graphics, 36, 136, 298, 0, 0, 0);
                    // ammoRegen fills out of 2400. At 1200 the icon shows 10 of 21 pixels.
                    graphics.setClip(136, 298, 23, (21 * ammoRegen) / 2400);
                    sprites[7].drawFrame(graphics, 31, 136, 298, 0, 0, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                if(stageIndex != 11)
                    sprites[7].drawFrame(graphics, 32, 161, 298, 0, 0, 0);
                else
                    sprites[7].drawFrame(graphics, 37, 161, 298, 0, 0, 0);
                // While lives is above 0, the reset effect follows the player, and lives drops by
                // one each frame.
                if(lives > 0)
                {
                    resetEntity.worldX = player.worldX;
                    resetEntity.worldY = player.worldY;
                    resetEntity.draw(cameraX, cameraY);
                    resetEntity.advanceFrame();
                    lives--;
                }
                if(bossActor != null)
                {
                    int maxHealth = bossActor.maxHealth;
                    sprites[7].drawFrame(graphics, bossActor.spriteGroup, 135, 0, 0, 0, 0);
                    graphics.setClip(150, 27, 80, 7);
                    sprites[7].drawFrame(graphics, 8, 150, 27, 0, 0, 0);
                    // The boss bar spans 80 pixels. Half health shows 40, and maxHealth must not
                    // be 0.
                    graphics.setClip(150, 27, (80 * bossActor.health) / maxHealth, 7);
                    sprites[7].drawFrame(graphics, 9, 150, 27, 0, 0, 0);
                    graphics.setClip(0, 0, 240, 320);
                }
                long deltaTime;
                // A combo lapses once more than 2000 ms separate the frame start from the last
                // combo time. bestCombo is updated before the count is shown.
                if((deltaTime = Math.abs(frameStartTime - comboTime)) > 2000L)
                    comboCount = 0;
                if(bestCombo < comboCount)
                    bestCombo = comboCount;
                if(comboCount > 0)
                    if(comboSkip)
                    {
                        comboSkip = false;
                    } else
                    {
                        sprites[7].drawFrame(graphics, 5, 14, 80, 0, 0, 0);
                        drawNumber(graphics, comboCount, 50, 80, 0, 0);
                    }
                if(bannerTimer > 0)
                    bannerTimer--;
                if(bonusActor != null && countdown > 0)
                {
                    // countdown is in milliseconds and is shown in whole seconds.
                    int display = countdown / 1000;
                    sprites[7].drawAnimFrame(graphics, 1, 1, 175, 58, 0, 0, 0);
                    drawNumber(graphics, display, 200, 60, 0, 2);
                    switch(bonusActor.state)
                    {
                    case 1: // '\001'
                        if(bonusActor.subtype > 0)
                        {
                            sprites[7].drawAnimFrame(graphics, 0, frameCounter / 2 % 2, 185, 58, 0, 0, 0);
                            drawText(graphics, bonusHits + "/" + bonusActor.subtype, 200, 60, 0, 2);
                        }
                        break;

                    case 3: // '\003'
                        if(bonusActor.subtype > 0)
                        {
                            sprites[7].drawAnimFrame(graphics, 0, 0, 185, 80, 0, 0, 0);
                            drawText(graphics, bonusHits + "/" + bonusActor.subtype, 200, 80, 0, 2);
                        }
                        break;

                    default:
                        break;
                    }
                }
                if(bannerText != null)
                {
                    fillRectColor(graphics, 0, 0, 268, 240, lineHeight + 2);
                    applyFont(graphics, bannerFont, 0x00ffffff);
                    drawLabel(graphics, bannerText, bannerX, 270, 20);
                    // The banner scrolls 5 pixels left per frame and is dropped once its end has
                    // passed the left edge. idleTicks stays 0 while it is on screen.
                    if((bannerX -= 5) < -bannerEnd)
                        bannerText = null;
                    idleTicks = 0;
                }
                sprites[7].drawFrame(graphics, 7, 215, 326, 0, 0, 0);
                if(stageIndex != 11)
                    sprites[7].drawFrame(graphics, 6, 1, 326, 0, 0, 0);
                if(stageIndex == 11)
                    updateTutorial();
            }
            if(borderActor != null)
            {
                int h = 320;
                int w = 240;
                int x = 0;
                int y = 0;
                // The red channel moves by 0x11 for 14 steps, so it runs between 0x11 and 0xff
                // exactly. The reset at step 14 pins the end value.
                flashTick++;
                if(flashUp)
                {
                    flashColor += 0x110000;
                    if(flashTick >= 14)
                    {
                        flashColor = 0xff0000;
                        flashTick = 0;
                        flashUp = false;
                    }
                } else
                {
                    flashColor -= 0x110000;
                    if(flashTick >= 14)
                    {
                        flashColor = 0x110000;
                        flashTick = 0;
                        flashUp = true;
                    }
                }
                graphics.setColor(flashColor);
                fillRectColor(graphics, flashColor, x, y, 246, 3);
                fillRectColor(graphics, flashColor, x, y, 3, h);
                fillRectColor(graphics, flashColor, 237, y, 3, h);
                fillRectColor(graphics, flashColor, x, 317, 246, 3);
            }
        }
        byte offset = 20;
        // The bars move 20 pixels per frame toward the target and snap to it when less than 20
        // away. Going from 0 to 50 gives 20, 40 and then 50.
        if(letterboxTarget != letterboxSize)
        {
            int remainder;
            if((remainder = letterboxTarget - letterboxSize) > -offset && remainder < offset)
                letterboxSize = letterboxTarget;
            else
                letterboxSize += remainder <= 0 ? -offset : offset;
        }
        graphics.setClip(0, 0, 240, 320);
        if(letterboxSize > 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, letterboxSize);
            graphics.fillRect(0, 320 - letterboxSize, 240, letterboxSize);
        }
        if(stageIndex == 10 && screenState != 21)
        {
            // Anchor 17 centres the line at x 120. With lineHeight 20 its top is at 290.
            drawLabel(graphics, "按5键跳过", 120, 320 - (lineHeight >> 1) - lineHeight, 17);
        }
        updateTransition();
        if(stageIndex == 10 && screenState != 21)
            drawSoftKeyLabels(-1, 33);
        // bannerSlot advances 80 per frame, from 0 through 80, 160, 240 and 320, and then rests at
        // -1. A negative value means the slot is idle.
        int dy = 80;
        if(bannerSlot >= 0)
        {
            if(bannerSlot <= 240)
                bannerSlot += dy;
            else
                bannerSlot = -1;
        }
        if(stageIndex == 10 && anyScriptRunning())
        {
            if(fadeCountdown > 0)
            {
                // The white overlay fades over five frames at alpha 204, 153, 102, 51 and 0.
                int df = --fadeCountdown * 255 / 5;
                int c = df << 24;
                c |= 0xffffff;
                fillQuad(c, 0, 0, 240, 320);
            } else
            if(messageShown)
                drawLines();
        }
        // Placing default before case 0 does not matter: stage 0 still takes the case 0 branch.
        switch(stageIndex)
        {
        case 1: // '\001'
        case 3: // '\003'
        case 4: // '\004'
        case 9: // '\t'
            drawStageEffect(1);
            break;

        default:
            break;

        case 0: // '\0'
            drawStageEffect(0);
            break;
        }
    }

}
