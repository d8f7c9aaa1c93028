import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameEngine
        extends Canvas
        implements LevelStats, ActionTables, Runnable {

    // 精灵、图形、画布
    public static SpriteSheet[] sprites;
    private static SpriteSheet backdrop;
    private static Graphics graphics;
    // 屏幕状态
    private static int screenState;
    private static int lastScreen;
    public static int frameCounter;
    // 计时器
    private static long frameStartTime;
    private static long frameElapsed;
    private static int countdown;
    private static int elapsedTicks;
    // 循环控制
    private static boolean paused3;
    // 标题、菜单
    private static int scrollOffset;
    private static int[] itemIndices;
    private static int itemCount;
    // 摄影机
    public static int cameraX, cameraY;
    public static int cameraTargetX, cameraTargetY;
    private static int cameraVelX, cameraVelY;
    private static int lastFocusX;
    private static int lastFocusY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    private static int transitionFrames;
    private static int lastLayer;
    private static boolean cameraLocked;
    public static short[] shortValues = new short[4];
    public static int resetMask = 2;
    private static int smoothFlag = 4;
    public static Actor attachedActor;
    private static int mapOffsetY;
    public static Actor player;
    private static int focusTimer = 0;
    // 地图格子改写的撤销栈：依次压入原值和下标
    private static int[] tileUndo = new int[500];
    private static int cachedLevel = -1;
    static int pendingCount;
    private static boolean shakeRight;
    private static SpriteSheet gameOverSprite;
    private static SpriteSheet uiSprites;
    private static SpriteSheet hudSprite;
    private static SpriteSheet flashSprite;
    private static SpriteSheet enemySpriteA;
    private static SpriteSheet borderSprite;
    private static int pageIndex;
    public static int playerIndex;
    public static int score;
    // 玩家插槽数组（2）
    public static int[] slotX = new int[2];
    public static int[] slotY = new int[2];
    public static int[] energyMax = new int[2];
    public static int[] accumX = new int[2];
    public static int[] oldY = new int[2];
    public static int[] armorValues = new int[2];
    public static int specialCounter = 0;
    public static int[] kills = new int[2];
    public static int boostCharge = 300;
    // Pause and level control
    public static boolean paused;
    private static boolean hasSaveSlot;
    public static int lastRecord;
    // 对话状态
    private static boolean dialogOpen;
    public static int stageIndex;
    public static boolean inPlayScreen;
    // 循环/战斗控制
    public static boolean initialized;
    private static int[] counters2;
    private static Actor dialogActor;
    // 菜单选择
    private static int menuIndex;
    private static int menuSubIndex;
    // 淡入/淡出
    private static int fadeState;
    private static int fadeAlpha;
    private static boolean fadeIn;
    private static int fadeLevel;
    private static int fadeStage;
    private static int fadeX;
    private static boolean effectActive;
    static SpriteSheet bossSprite;
    public static Actor bossActor;
    public static Actor borderActor;
    // 地图
    public static int levelCols;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] tileFlags2;
    private static String[][] stringTable;
    private static boolean captureNext;
    // 音频状态
    private static Player bgmPlayer;
    private static boolean dirty;
    private static int currentTrack;
    private static int nextTrack;
    // 延迟播放音乐的计时
    private static int stageTimer;

    // =========================== 剧情效果和开场动画 ===============================
    private static int scrollY;
    private static int slideRange;
    private static boolean fromStart;
    private static Font bannerFont;
    private static int drawOffset;
    private static String exitUrl;
    private static int enemyCount;
    private static boolean battleOver;

    /**
     * Arriving from screen 23, the animation plays once and then moves to screen 67. Otherwise the
     * first key sets or clears the page that is opened when the loop ends.
     */
    private static void updateMoreGames() {
        if (lastScreen == 23) {
            clearScreen();
            ((SpriteSheet) null).drawAnimation(graphics, 2, frameCounter, 0, 0, 0, 0, 0);
            if (frameCounter >= ((SpriteSheet) null).frameCount(2) - 1) {
                gameOverSprite = null;
                setScreen(67);
                playTrack(0, 0, 1, true);
                return;
            }
        } else {
            clearScreen();
            try {
                releaseResources();
                loadResource("/2");
                closeStream();
            } catch (Exception e) {}
            ((SpriteSheet) null).drawAnimation(graphics, 3, 0, 0, 0, 0, 0, 0);
            if (isJustPressed(327712)) {
                exitUrl = "http://portal.example/gamecms/go/jpgd";
                setScreen(11);
                return;
            } else {
                if (isJustPressed(131072)) {
                    exitUrl = null;
                    setScreen(11);
                }
            }
        }
    }

    /**
     * Confirming keeps exitUrl so that run opens it. Cancelling clears it; from screen 48 the game
     * still ends, but without opening the page.
     */
    private static void updateExitConfirm() {
        clearScreen();
        uiSprites.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
        drawSoftKeyLabels(32, 33);
        drawCenteredText(graphics, "是否退出游戏访问网页？", 120, 106, 17);
        if (isJustPressed(327712)) {
            setScreen(11);
        } else {
            if (isJustPressed(131072)) {
                exitUrl = null;
                if (dirty) {
                    playTrack(0, 0, 1, false);
                }
                if (lastScreen == 48) {
                    setScreen(11);
                } else {
                    setScreen(2);
                }
            }
        }
    }

    private static void playStageMusic() {
        playTrack(0, ActionTables.levelOrder[stageIndex], -1, true);
    }

    /**
     * Does nothing if the screen is already current. All the checks of screenState below refer to
     * the screen being left, because it is only replaced at the end.
     */
    public static void setScreen(int screen) {
        if (screenState == screen) return;
        dialogOpen = false;
        if (screen == 9) {
            if (stageIndex == 10) {
                scrollY = 220;
                slideRange = wrapHeight(stringTable[0][175], 200);
            }
            backdrop = null;
            stopPlayer();
            stopPlayer();
        } else if (screen == 12 || screen == 13) {
            clearKeys();
            stopPlayer();
            stopPlayer();
            playTrack(0, 11, 1, true);
        } else if (screen == 15) {
            clearKeys();
            stopPlayer();
            stopPlayer();
            playTrack(0, 10, 1, true);
        } else if ((screen == 8 || screen == 21) && (screenState == 9 || screenState == 14 || screenState == 52 || screenState == 54)) {
            playStageMusic();
        } else if (screen == 8 && lastScreen == 17) {
            screen = 17;
        }
        if (screen == 7) {
            effectActive = true;
        }
        if (screen == 21) {
            captureNext = true;
        } else if (screen == 8) {
            Actor.pauseTicks = 1;
        }
        if (screen == 6) {
            String v;
            int p;
            v = stringTable[0][133];
            String newVersion;
            newVersion = ((MIDlet) cMidlet.instance).getAppProperty("MIDlet-Version");
            // Replaces the five-character placeholder with a space and the application version.
            // The placeholder is removed by this, so later visits leave the text unchanged. Index
            // 239 uses a lowercase placeholder.
            if ((p = v.indexOf("X.X.X")) != -1) {
                stringTable[0][133] = v.substring(0, p) + " " + newVersion + v.substring(p + 5);
            }
            // The entries are text indices 131–139 followed by 155–160.
            scrollOffset = 262;
            itemCount = 15;
            itemIndices = new int[15];

            for (int i = 0; i <= 8; i++) {
                itemIndices[i] = 131 + i;
            }
            for (int i = 0; i <= 5; i++) {
                itemIndices[9 + i] = 155 + i;
            }
        }
        if (screen == 8 && stageIndex == -1) {
            // 更新本游戏版本号
            String v;
            int p;
            v = stringTable[1][239];
            String newVersion;
            newVersion = ((MIDlet) cMidlet.instance).getAppProperty("MIDlet-Version");
            if ((p = v.indexOf("x.x.x")) != -1) {
                stringTable[1][239] = v.substring(0, p) + " " + newVersion + v.substring(p + 5);
            }
        }
        if (screen == 5) {
            pageIndex = 0;
        }
        if (screen == 18) {
            fillQuad(16777215, 0, 0, 240, 320);
        }
        if (screen == 2) {
            loadCoreResources();
            menuSubIndex = 0;
            if (screenState == 18) {
                if (hasSaveSlot) {
                    menuIndex = 0;
                } else {
                    menuIndex = 1;
                }
            }
            // Arriving from screen 18 keeps the current music instead of restarting the menu
            // track.
            switch (screenState) {
                case 18:
                    break;
                default:
                    playTrack(0, 0, 1, true);
                    break;
            }
        }
        // Tracks 1–9 are remembered here so that returning to screen 8 can resume them.
        if (screen == 14) {
            if (currentTrack > 0 && currentTrack <= 9) {
                nextTrack = currentTrack;
            }
            stopPlayer();
            stopPlayer();
            menuIndex = 0;
        }
        if (screen == 52) {
            // Column 0 of stageGraph is used when arriving from screen 9, and column 1 otherwise.
            // The chosen value is offset by 175 into the text table.
            if (screenState == 9) {
                fromStart = true;
            } else {
                fromStart = false;
            }
            int k;
            if (fromStart) {
                k = ActionTables.stageGraph[stageIndex][0];
            } else {
                k = ActionTables.stageGraph[stageIndex][1];
            }
            scrollY = 280;
            slideRange = wrapHeight(stringTable[0][k + 175], 200);
        }
        if (screen == 39) {
            resetTextState();
        }
        inPlayScreen = false;
        if (screen == 21 ||
                screen == 13 ||
                screen == 12 ||
                screen == 17 ||
                screen == 16 ||
                screen == 28 ||
                screen == 15 ||
                screen == 12 ||
                screen == 13 ||
                screen == 14 ||
                screen == 40 ||
                screen == 43 ||
                screen == 47 ||
                screen == 51) {
            inPlayScreen = true;
        }
        if (screen == 8 && nextTrack >= 0 && screenState == 14) {
            playTrack(0, nextTrack, 1, false);
        }
        if (screen == 60) {
            scrollY = 265;
        }

        if (screen == 65) {
            fadeX = 70;
            fadeStage = 0;
            fadeState = 2;
            fadeIn = true;
            fadeLevel = 85;
            fadeAlpha = 0;

            Actor.setTimeScale(3);
        }
        if (screen == 21) {
            drawOffset = 0;
        }
        // Every screen starts at frame 0 with no held keys.
        frameCounter = 0;
        lastScreen = screenState;
        screenState = screen;
        clearKeys();
    }

    public final void run() {
        while (screenState != 11) {
            frameStartTime = System.currentTimeMillis();
            if (!paused3) {
                if (stageTimer > 0) {
                    // Counts down once per frame; the queued track starts on the frame it reaches
                    // zero.
                    while (--stageTimer == 0) {
                        playTrack(0, nextTrack, 1, false);
                    }
                }
                this.repaint();
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
            // Yields until about 66 ms have passed since the frame started, which holds the loop
            // near 15 frames a second.
            while ((frameElapsed = System.currentTimeMillis() - frameStartTime) > 0 && frameElapsed < 66) {
                Thread.yield();
            }
            // Play time and the countdown advance only on screen 8, and only while the timer is
            // not halted and the game is not paused. Both are measured in milliseconds.
            if (screenState == 8 && !isTimerHalted() && System.currentTimeMillis() > frameStartTime &&
                    !paused3) {
                counters2[2] += System.currentTimeMillis() - frameStartTime;

                elapsedTicks += System.currentTimeMillis() - frameStartTime;
                if (countdown > 0 && (countdown -= (int) (System.currentTimeMillis() -
                        frameStartTime)) == 0) {
                    countdown = -1;
                }
            }
        }
        // The page is requested only after the loop exits on screen 11, and before the MIDlet is
        // destroyed.
        if (exitUrl != null) {
            try {
                ((MIDlet) cMidlet.instance).platformRequest(exitUrl);
            } catch (Exception e) {
            }
        }
        cMidlet.instance.destroyApp(true);
    }

    public final void resume() {
        if (paused3) {
            paused3 = false;
            setFullScreenMode(true);
        }
    }

    /**
     * The current track is remembered only if a player exists, so that it can be resumed later.
     */
    public static void pause() {
        paused3 = true;
        if (currentTrack >= 0) {
            if (bgmPlayer != null) {
                nextTrack = currentTrack;
            }
        }
        stopPlayer();
        stopPlayer();
        paused3 = true;
    }

    /**
     * The arguments are not used; the clip always returns to the full 240×320 screen.
     */
    private static void resetClip(int x, int y, int w, int h) {
        graphics.setClip(0, 0, 240, 320);
    }


    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraVelY = 0;
        cameraVelX = 0;
        cameraLocked = false;
        transitionFrames = 0;
        updateCamera(resetMask);
    }

    /**
     * When a flag matches resetMask, focus is rebound to borderActor, any zone actor is dropped,
     * and the camera snaps to its target with no easing.
     */
    public static void updateCamera(int flags) {
        if ((flags & resetMask) != 0) {
            borderActor.updateBounds();
            attachedActor = borderActor;
            Actor.pendingTarget = null;
            player = null;
            lastFocusY = 0;
            lastFocusX = 0;
        }

        if (!cameraLocked) {
            boolean lockX = false;
            boolean lockY = false;
            boolean forced = false;
            // Subtype 0 keeps the followed actor at the same offset as the zone actor's
            // outerBounds corner. Subtype 2 does this per axis; an offset of exactly 1 locks that
            // axis without moving the target.
            if (player != null && player.outerBounds != null) {
                switch (player.subtype) {
                    case 0:
                        cameraTargetX = attachedActor.worldX - (player.outerBounds[2] - player.worldX);
                        cameraTargetY = attachedActor.worldY - (player.outerBounds[3] - player.worldY);
                        forced = true;
                        lockY = true;
                        lockX = true;
                        break;
                    case 1:
                    default:
                        break;
                    case 2:
                        int offsetX = player.outerBounds[2] - player.worldX;
                        int offsetY = player.outerBounds[3] - player.worldY;
                        if (offsetX == 1) {
                            lockX = true;
                        } else if (offsetX > 1) {
                            cameraTargetX = attachedActor.worldX - offsetX;
                            lockX = true;
                        }

                        if (offsetY == 1) {
                            lockY = true;
                        } else if (offsetY > 1) {
                            cameraTargetY = attachedActor.worldY - offsetY;
                            lockY = true;
                        }
                }
            }
            // Facing left places the actor 200 px from the left edge of the 240 px view; otherwise
            // it is placed 40 px from it.
            if (!lockX) {
                cameraTargetX = attachedActor.facingLeft ? attachedActor.worldX - 200 : attachedActor.worldX - 40;
            }
            if (!lockY) {
                // Holding up puts the actor 240 px down the 320 px view, and holding down puts it
                // 80 px down. The collision box is then kept at least 40 px inside the top and
                // bottom edges.
                if (attachedActor.upHeld) {
                    cameraTargetY = attachedActor.worldY - 240;
                } else if (attachedActor.downHeld) {
                    cameraTargetY = attachedActor.worldY - 80;
                }
                if (attachedActor.collisionBox[1] < cameraTargetY + 40) {
                    cameraTargetY = attachedActor.collisionBox[1] - 40;
                } else if (attachedActor.collisionBox[3] > cameraTargetY + 320 - 40) {
                    cameraTargetY = attachedActor.collisionBox[3] + 40 - 320;
                }
            }
            // A subtype 1 zone confines the view horizontally to bounds[0]..bounds[2] and
            // vertically to the map height.
            if (player != null && player.bounds != null && player.subtype == 1) {
                int left = player.bounds[0];
                int right = player.bounds[2];
                int height = mapHeight;
                if (cameraTargetX < left) {
                    cameraTargetX = left;
                } else if (cameraTargetX + 240 > right) {
                    cameraTargetX = right - 240;
                }
                if (cameraTargetY < 0) {
                    cameraTargetY = 0;
                } else if (cameraTargetY + 320 > height) {
                    cameraTargetY = height - 320;
                }
            }
            // The step cap stays at 14 while fixedX is unchanged from the previous frame. It grows
            // by one per frame, up to 28, on each frame where fixedX differs.
            if (lastLayer != attachedActor.fixedX) {
                if (transitionFrames < 28) {
                    ++transitionFrames;
                }
            } else {
                transitionFrames = 14;
            }
            lastLayer = attachedActor.fixedX;
            // Snapping also clears the extra Min/Max limits, which are only applied when greater
            // than zero.
            if ((flags & resetMask) != 0) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                cameraVelX = 0;
                cameraVelY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                if (attachedActor.velX != 0 || (flags & smoothFlag) != 0 || bossActor != null || forced) {
                    cameraVelX = limitCameraStep(cameraTargetX - cameraX, transitionFrames);
                } else {
                    cameraVelX = 0;
                }
                if (attachedActor.velY != 0) {
                    cameraVelY = limitCameraStep(cameraTargetY - cameraY, transitionFrames);
                } else {
                    cameraVelY = 0;
                }
                cameraX += cameraVelX;
                cameraY += cameraVelY;
            }
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth - 240) {
            cameraX = mapWidth - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight - 320) {
            cameraY = mapHeight - 320;
        }
        // The extra limits are checked after the map clamp, so they take priority over it.
        if (cameraMinX > 0 && cameraX < cameraMinX) {
            cameraX = cameraMinX;
        } else if (cameraMaxX > 0 && cameraX > cameraMaxX - 240) {
            cameraX = cameraMaxX - 240;
        }
        if (cameraMinY > 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        } else if (cameraMaxY > 0 && cameraY > cameraMaxY - 320) {
            cameraY = cameraMaxY - 320;
        }
        // 震屏：偏移量逐帧递减并交替正负
        if (pendingCount > 0) {
            int offset = pendingCount;
            if ((pendingCount & 1) != 0) {
                offset = -offset;
            }
            cameraY += offset;
            mapOffsetY = offset;
            --pendingCount;
        } else {
            mapOffsetY = 0;
        }
        // Visible rectangle as left, top, right, bottom. The short cast only holds while map
        // coordinates stay below 32768.
        shortValues[0] = (short) cameraX;
        shortValues[1] = (short) cameraY;
        shortValues[2] = (short) (cameraX + 240);
        shortValues[3] = (short) (cameraY + 320);
    }

    /**
     * Moves half of the remaining distance each frame, capped at plus or minus maxStep. With a cap
     * of 14, a delta of 100 gives 14, a delta of 10 gives 5, and a delta of -3 gives -1. Integer
     * division truncates toward zero, so a delta of 1 or -1 gives 0 and the camera settles one
     * pixel short of its target.
     */
    private static int limitCameraStep(int delta, int maxStep)
    {
        int step;
        if ((step = delta / 2) > maxStep)
            step = maxStep;
        else if (step < -maxStep)
            step = -maxStep;

        return step;
    }

    /**
     * Bounds are in pixels and are divided by 20 to get tile coordinates. Walls two tiles thick
     * are placed outside each side edge for rows top to bottom-1. No walls are placed if either
     * edge falls in tile column 0.
     */
    public static void enterZone(Actor target) {
        player = target;
        focusTimer = -52;
        if (player.subtype == 1) {
            int left = player.bounds[0] / 20;
            int top = player.bounds[1] / 20;
            int right = player.bounds[2] / 20;
            int bottom = player.bounds[3] / 20;

            if (left != 0 && right != 0) {
                for (int grabY = top; grabY < bottom; ++grabY) {
                    blockTile(left, grabY, 20);
                    blockTile(left - 1, grabY, 20);
                    blockTile(right, grabY, 20);
                    blockTile(right + 1, grabY, 20);
                }
            }
        }
    }

    /**
     * Tiles are restored only for subtype 1, the only subtype that enterZone blocks.
     */
    public static void leaveZone() {
        if (player.subtype == 1) {
            restoreTiles();
        }
        focusTimer = -1;
        player = null;
    }

    // 把格子改为 20，并把原值和下标压入撤销栈
    private static void blockTile(int tileX, int tileY, int value) {
        int tileValue = 20;
        int tileIndex;
        if ((tileIndex = tileX + tileY * levelCols) < tileFlags2.length) {
            tileUndo[++cachedLevel] = tileFlags2[tileIndex];
            tileUndo[++cachedLevel] = tileIndex;
            tileFlags2[tileIndex] = (byte) tileValue;
        }
    }

    /**
     * Pops the index and then the value, in reverse push order, so a tile blocked twice gets its
     * earliest value back. After the last pair is restored, cachedLevel ends at -1, ready for the
     * next blockTile.
     */
    private static void restoreTiles() {
        while (cachedLevel > 0) {
            int tileIndex = tileUndo[cachedLevel--];
            tileFlags2[tileIndex] = (byte) tileUndo[cachedLevel--];
        }
    }

    /**
     * A new shake is ignored while one is running. The magnitude is the number of frames, and the
     * sign only sets shakeRight.
     */
    static void shake(int value) {
        if (pendingCount == 0) {
            if (value > 0) {
                pendingCount = value;
                shakeRight = true;
            } else {
                pendingCount = -value;
                shakeRight = false;
            }
        }
    }

    private static void drawDefaultSoftKeys() {
        drawSoftKeyLabels(32, 33);
    }

    private static void drawSoftKeyLabels(int okLabel, int cancelLabel) {
        if (okLabel != -1) {
            uiSprites.drawFrame(graphics, okLabel, 0, 0, 0, 0, 0);
        }
        if (cancelLabel != -1) {
            uiSprites.drawFrame(graphics, cancelLabel, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Fills rows 80–240 and outlines them with two-pixel lines just outside the band.
     */
    private static void drawDialogBand() {
        fillQuad(-865048504, 0, 80, 240, 160);
        graphics.setColor(11577456);
        graphics.drawLine(0, 78, 240, 78);
        graphics.drawLine(0, 241, 240, 241);
        graphics.setColor(13684896);
        graphics.drawLine(0, 79, 240, 79);
        graphics.drawLine(0, 240, 240, 240);
    }

    private static void loadCoreResources() {
        try {
            loadResource("/2");
            backdrop = loadSprite(35);
            backdrop.loadFrames(0, 0, -1, -1);
            backdrop.prepare();
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadStageSprites() {
        try {
            loadResource("/2");
            bossSprite = loadSprite(29);
            sprites[30] = loadSprite(30);
            bossSprite.loadFramesFrom(0, 0, -1, sprites[30]);
            sprites[30] = null;
            enemySpriteA = loadSprite(31);
            borderSprite = loadSprite(31);
            sprites[32] = loadSprite(32);
            borderSprite.loadFramesFrom(0, 0, -1, sprites[32]);
            sprites[32] = null;
            flashSprite = loadSprite(8);
            flashSprite.loadFrames(0, 0, -1, -1);
            flashSprite.prepare();
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadUiSprites() {
        try {
            loadResource("/1");
            if (uiSprites == null) {
                uiSprites = loadSprite(0);
                uiSprites.loadFrames(0, 0, -1, -1);
                uiSprites.prepare();
            }
            if (hudSprite == null) {
                hudSprite = loadSprite(2);
                hudSprite.loadFrames(0, 0, -1, -1);
                hudSprite.prepare();
            }
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateSkipPrompt() {
        uiSprites.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
        applyFont(graphics, bannerFont, 0);
        drawText(graphics, "按右软键可跳过开场动画", 120, 160, 3);
        drawSoftKeyLabels(32, 33);
        if (isJustPressed(327712) || isJustPressed(131072)) {
            setScreen(7);
        }
    }

    /**
     * Input is ignored for the first 10 frames. After that, the prompt blinks for 5 frames out of
     * every 10.
     */
    private static void updateBattleFailed() {
        clearScreen();
        if (frameCounter < 10) {
            fillQuad(805306368, 0, 0, 240, 320);
        } else {
            if (frameCounter % 10 == 0) {
                fillQuad(805306368, 0, 0, 240, 320);
            }
            int spawnX = randomRange(60, 180);
            int spawnY = randomRange(64, 192);
            if (!battleOver && enemyCount <= 0) {
                for (int i = 0; i <= 0; i++) {
                    if (((Actor) null).state < 0) {
                        int effect = randomRange(7, 11);
                        ((Actor) null).worldX = spawnX;
                        ((Actor) null).worldY = spawnY;
                        ((Actor) null).setState(effect);
                        enemyCount++;
                    }
                }
            }
        }
        if (dialogActor == null) {
            drawColoredText(graphics, 16711680, "战役失败", 120, 160, 3);
        } else {
            dialogActor.setState(1);
            dialogActor.draw(0, 0);
            dialogActor.advanceFrame();
        }
        if (!battleOver && enemyCount > 0) {
            for (int i = 0; i <= 0; i++) {
                if (((Actor) null).state >= 0) {
                    ((Actor) null).draw(0, 0);
                }
            }
        }
        if (frameCounter % 3 == 0 && !battleOver && enemyCount > 0) {
            for (int i = 0; i <= 0; i++) {
                if (((Actor) null).state >= 0) {
                    if (((Actor) null).isAnimationDone()) {
                        ((Actor) null).state = -1;
                        enemyCount--;
                    } else {
                        ((Actor) null).advanceFrame();
                    }
                }
            }
        }
        if (frameCounter > 10 && frameCounter % 10 < 5) {
            uiSprites.drawFrame(graphics, 60, 0, 0, 0, 0, 0);
        }
        if (frameCounter > 10 && anyKeyPressed()) {
            // Stage 11 is restarted in place; any other stage goes back to stage 0 through screen
            // 9.
            if (stageIndex == 11) {
                stopPlayer();
                stopPlayer();
                loadStageData();
                resetPlayers(true);
                if (dialogActor != null) {
                    dialogActor.frameIndex = 0;
                }
                resetActors();
                resetHud();
                resetCamera();
                spawnActors();
                setScreen(8);
                playStageMusic();
                return;
            }
            stageIndex = 0;
            releaseResources();
            setScreen(9);
        }
    }

}
