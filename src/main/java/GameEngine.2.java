import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas whose paint is one game frame. The frame is chosen by screenState, with frameCounter as
 * the shared frame clock.
 */
final class GameEngine extends Canvas implements LevelStats, ActionTables, Runnable {
    public static SpriteSheet[] sprites;
    private static Image tempImage;
    private static SpriteSheet backdrop;
    private static Graphics graphics;
    private int frameCount = 0;

    private static int screenState;
    private static int lastScreen;
    public static int frameCounter;
    private static int countdown;
    private static int scrollOffset;
    private static int[] itemIndices;
    private static int itemCount;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static short[] shortValues = new short[4];
    private static int fadeMode = 1;
    public static int stepRate = 2;
    public static Actor attachedActor;
    private static Image logoImage1;
    private static Image logoImage2;

    private static SpriteSheet splashSprite;

    private static SpriteSheet uiSprites;
    private static SpriteSheet hudSprite;
    private static SpriteSheet flashSprite;
    private static SpriteSheet enemySpriteA;
    private static SpriteSheet borderSprite;

    private static int animStep;
    private static boolean flashOn;
    private static int charIndex;
    private static int charX;
    private static int charTimer;
    public static int playerIndex;

    public static int score;
    private static int ammo2;

    /**
     * These two-element arrays are per-player values, indexed by playerIndex, which is 0 or 1.
     */
    public static int[] slotX = new int[2];
    public static int[] slotY = new int[2];
    public static int[] healthValues = new int[2];
    public static int[] currentPos = new int[2];
    public static int[] energyMax = new int[2];
    public static int[] accumX = new int[2];
    public static int[] oldY = new int[2];
    public static int[] accumY = new int[2];
    public static int[] armorValues = new int[2];
    public static int[] ammoCounts = new int[2];
    public static int[] kills = new int[2];

    public static int ammoRegen = 2400;
    public static int[] dataB = new int[2];
    /**
     * The array holds six counters per player: player 0 at 0 to 5 and player 1 at 6 to 11.
     */
    private static int[] counters = new int[12];

    public static boolean paused;
    public static String message;

    private static int stateTimer;
    private static boolean levelLoaded;
    static int coins;

    private static int cursorIndex;
    private static int difficulty;

    private static boolean dialogOpen;
    private static String dialogText;
    private static int dialogId;
    private static int menuChoice;

    public static int drawX;
    public static int stageIndex;
    static boolean[] unlocked;

    private static int messageId;

    private static int[] menuMain;
    private static int[] menuExtra;
    private static int[] menuItemsPause;
    private static int[] menuItemsLoad;

    private static int menuIndex;
    private static int spriteTimer;

    private static int listSelected;
    private static int listTop;
    private static boolean introDone;

    private static int fadeState;
    private static int fadeIndex;
    private static int fadeStage;
    private static int fadeX;
    private static int cameraOffsetY;
    private static boolean fadeActive;

    private static boolean effectActive;
    private static int activeParticles;

    public static Actor bonusActor;
    public static int bonusHits;
    public static boolean bossDefeated;
    public static boolean keyCollected;
    public static boolean doorOpened;
    public static Actor player;

    /**
     * This array is filled with 256 values during splash frame 1.
     */
    private static int[] randomTable;
    private static String[][] stringTable;
    private static boolean captureNext;

    public static DirectGraphics directGraphics;

    /**
     * dirty is set while shotCount is above 0 and cleared when it reaches 0.
     */
    private static boolean dirty;
    /**
     * This is clamped to 0..3 and drawn as three filled bars on screen 3.
     */
    private static int shotCount;

    public static int menuType;
    private static int itemIndex;
    private static int itemCount2;
    private static String[] itemTexts;
    private static int[] itemIcons;

    public static int pendingAction;
    private static int slideHeight;
    private static Image[] itemImages;
    private static int scrollY;
    private static int slideRange;
    private static boolean fromStart;
    private static int lastImage;
    private static Image[] animImages;
    private static Font bannerFont;
    private static Font bodyFont;
    private static int charWidth;
    private static int lineHeight;
    private static int drawOffset;
    private static int exitCode;

    public final void paint(Graphics g) {
        try {
            // Drawing helpers and Actor read the context from these statics instead of taking it
            // as a parameter, so they must be set before any drawing in the switch.
            GameEngine.graphics = g;
            Actor.graphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
            // frameCounter rises once per paint and acts as the per-screen timer. Several screens
            // compare it against fixed frame numbers, and some reset it themselves.
            frameCounter++;
            // frameCount keeps the state this frame started in, even if setScreen changes
            // screenState during the switch.
            frameCount = screenState;

            switch (screenState) {
                case 0: {
                    // State 0 runs once. It sets up the 43 sprite slots and the fonts, then moves
                    // straight on to the splash.
                    GameEngine.sprites = new SpriteSheet[43];
                    bodyFont = Font.getFont(0, 0, 8);
                    bannerFont = Font.getFont(0, 0, 8);
                    graphics.setFont(bodyFont);
                    Font.getFont(0, 1, 16);
                    // charWidth is measured on one fixed character and used later to estimate how
                    // many characters fit on a 200-pixel line.
                    charWidth = bodyFont.charWidth('\u6676');
                    lineHeight = bodyFont.getHeight();

                    loadMidiStreams();
                    setScreen(1);

                    break;
                }

                case 1:
                    clearScreen();
                    if (splashSprite == null) {
                        loadResource("/2");
                        splashSprite = loadSprite(17);
                        splashSprite.setBounds(0, 0, -1, -1);
                        splashSprite.load();
                        closeStream();
                    }

                    if (frameCounter < 18) {
                        if (logoImage1 == null) {
                            logoImage1 = Image.createImage("/logo1.png");
                        }

                        graphics.setColor(0xFC9404);
                        graphics.fillRect(0, 0, 240, 320);

                        // The screen is 240 by 320, and anchor 3 (HCENTER | VCENTER) centres
                        // images on (120, 160). Anchor 17 elsewhere is TOP | HCENTER, 20 is TOP |
                        // LEFT, and 33 is BOTTOM | HCENTER.
                        graphics.drawImage(logoImage1, 120, 160, 3);
                    } else if (frameCounter < 37) {
                        if (logoImage2 == null) {
                            try {
                                logoImage2 = Image.createImage("/logo2.png");
                            } catch (Exception e) {
                                frameCounter = 37;
                            }
                        }
                        if (logoImage2 != null) {
                            graphics.setColor(0x000000);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.drawImage(logoImage2, 120, 160, 3);
                        }
                    } else {
                        int WHITE = 0xFFFFFF;

                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(WHITE);
                        graphics.fillRect(0, 0, 240, 320);

                        // This branch runs only when frameCounter is at least 37, so the clamp to
                        // 15 always selects frame 15.
                        splashSprite.drawFrameAt(graphics, 0,
                                frameCounter > 15 ? 15 : frameCounter,
                                240 >> 1, 320 >> 1, 0, 0, 0);
                    }

                    // Startup loading is spread across splash frames so that no single paint does
                    // all the work. The random table loads at frame 1, the strings at 8, menu and
                    // boss resources plus gradient images at 15, and the loader resets at 17.
                    // Anything that reads these must not run before the splash reaches the
                    // matching frame.
                    if (frameCounter == 1) {
                        syncSaveRecord(false);
                        loadResource("/18");
                        openRecord(0);

                        // The table always holds exactly 256 ints, read in order from record 0 of
                        // the "/18" resource.
                        randomTable = new int[256];

                        for (int i = 0; i < 256; i++) {
                            randomTable[i] = readInt();
                        }

                        closeStream();
                    } else if (frameCounter == 8) {
                        loadStrings(1);

                        loadStrings(0);
                    } else if (frameCounter == 15) {
                        loadMenuResources();

                        loadBossResources();

                        animImages = new Image[6];

                        // createRGBImage needs an array of at least width * height entries, so
                        // each buffer is sized to match its image. For example, 44 * 34 = 1496,
                        // 107 * 93 = 9951, 68 * 52 = 3536, 26 * 26 = 676 and 16 * 72 = 1152.
                        int[] pixels0 = new int[1496];
                        fillGradient(0, 0, 44, 24, 180, 0, 10, pixels0, 44);
                        animImages[0] = Image.createRGBImage(pixels0, 44, 34, true);

                        int[] pixels1 = new int[9951];
                        fillGradient(0, 0, 107, 53, 85, 0, 40, pixels1, 107);
                        animImages[1] = Image.createRGBImage(pixels1, 107, 93, true);

                        int[] pixels2 = new int[3536];
                        fillGradient(0, 0, 68, 32, 120, 0, 20, pixels2, 68);
                        animImages[2] = Image.createRGBImage(pixels2, 68, 52, true);

                        // Slot 3 shares the same Image instance as slot 1 instead of building a
                        // second gradient.
                        animImages[3] = animImages[1];

                        int[] pixels4 = new int[676];
                        fillGradient(0, 0, 26, 26, 0, 250, 1, pixels4, 26);
                        animImages[4] = Image.createRGBImage(pixels4, 26, 26, true);

                        int[] pixels5 = new int[1152];
                        fillGradient(0, 0, 0, 71, 0, 250, 16, pixels5, 16);
                        animImages[5] = Image.createRGBImage(pixels5, 16, 72, true);
                    } else if (frameCounter == 17) {
                        StartupLoader.resetLoader();
                    } else if (frameCounter >= 37 && frameCounter >= 74) {
                        splashSprite = null;
                        logoImage2 = null;
                        logoImage1 = null;
                        setScreen(23);
                    }

                    break;

                case 2:
                    handleMenuInput(menuExtra);
                    drawMenu(menuItemsPause);
                    break;

                case 3:
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    uiSprites.drawFrame(GameEngine.graphics, 14, 0, 0, 0, 0, 0);

                    graphics.setColor(0x787060);
                    for (int i = 0; i < 3; i++) {
                        // Each bar is 7 pixels further right, 2 pixels taller and 2 pixels higher
                        // than the one before. The bottom edges all line up at y = 150 + 5 = 155,
                        // so the three bars form a rising volume-style graphic.
                        graphics.drawRect(130 + i * 7, 150 - (i << 1), 4, 5 + (i << 1));
                        if (shotCount > i) {
                            graphics.fillRect(130 + i * 7, 150 - (i << 1), 4, 5 + (i << 1));
                        }
                    }

                    drawSoftKeyLabels(-1, 33);

                    if (isJustPressed(4112)) {
                        // shotCount is clamped to 0..3, one step per key press. Reaching 0 clears
                        // dirty and stops the music, and any value above 0 sets dirty again.
                        shotCount--;
                        if (shotCount < 0) {
                            shotCount = 0;
                        }
                        if (shotCount == 0) {
                            dirty = false;
                        }
                        if (!dirty) {
                            stopMusic();
                        }
                        break;
                    }
                    if (isJustPressed(8256)) {
                        shotCount++;
                        if (shotCount > 3) {
                            shotCount = 3;
                        }
                        if (shotCount > 0) {
                            dirty = true;
                        }
                        if (!dirty) {
                            stopMusic();
                        }
                        break;
                    }
                    if (isJustPressed(131072)) {
                        // Returning to screen 14 restarts its menu at the first entry.
                        if (lastScreen == 14) {
                            menuIndex = 0;
                        }
                        setScreen(lastScreen);
                    }
                    break;

                case 5:
                    drawLevelSelect();
                    break;

                case 6:
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    uiSprites.drawFrame(GameEngine.graphics, 20, 0, 0, 0, 0, 0);
                    GameEngine.graphics.setClip(0, 52, 240, 210);
                    GameEngine.graphics.setColor(0xFFFFFF);
                    for (int i = 0; i < itemCount; i++) {
                        int textY;
                        if ((textY = scrollOffset + lineHeight * i) > 52 - lineHeight || textY < 262) {
                            drawPlainText(GameEngine.graphics,
                                    getString(0, itemIndices[i]),
                                    240 >> 1,
                                    textY,
                                    17);
                        }
                    }

                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    // The list scrolls up 2 pixels per frame. Once the last line has passed the
                    // top of the clip, which spans y 52 to 262, it wraps to start again at the
                    // bottom. For example, with 10 items and a lineHeight of 16, the wrap happens
                    // when scrollOffset drops below 52 - 160 = -108.
                    scrollOffset -= 2;

                    if (scrollOffset < 52 - itemCount * lineHeight) {
                        scrollOffset = 262;
                    }

                    drawSoftKeyLabels(-1, 33);

                    if (isJustPressed(131072)) {
                        if (lastScreen == 14) {
                            menuIndex = 0;
                        }

                        // A stageIndex of 99 returns to screen 2 instead of lastScreen.
                        if (stageIndex != 99) {
                            setScreen(lastScreen);
                        } else {
                            setScreen(2);
                        }
                    }
                    break;

                case 7: {
                    drawSoftKeyLabels(32, 33);
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    enemySpriteA.drawAt(graphics, 0, 0, 0, 0);
                    enemySpriteA.drawAt(graphics, 0, 0, 289, 0);
                    flashSprite.drawAnimated(graphics, 19, 0, 29, 0, 0, 0, true);
                    flashSprite.drawAnimated(graphics, 20, 0, 320, 0, 0, 0, true);
                    borderSprite.drawAt(graphics, 0, 0, 0, 0);
                    borderSprite.drawAt(graphics, 0, 0, 289, 0);

                    graphics.setClip(0, 31, 240, 258);
                    if (flashOn) {
                        fillQuad(805306368, 0, 31, 240, 258);
                    } else {
                        fillRectColor(graphics, 0, 0, 31, 240, 258);
                    }

                    // Even steps 0, 2, 4 and 6 show a pair of strings, 269 + animStep and the one
                    // after it. The first string slides in from the left, 8 pixels per frame from
                    // x = 0, and holds for 20 frames at the centre x = 120. The second then slides
                    // in from x = 360 at 25 pixels per frame, and holds for 40 frames before the
                    // next step.
                    if (animStep == 0 || animStep == 2 || animStep == 4 || animStep == 6) {
                        flashOn = false;
                        if (charIndex <= 0) {
                            drawCenteredText(graphics, stringTable[0][269 + animStep + charIndex], charX, 120, 17);
                            if (charX == 120) {
                                charTimer++;
                                if (charTimer >= 20) {
                                    charTimer = 0;
                                    charIndex++;
                                    charX = 360;
                                }
                            } else if (charX < 120) {
                                // 120 is a multiple of 8, so a slide starting at x = 0 lands
                                // exactly on 120 after 15 frames. The snap in the else branch only
                                // catches other start values.
                                charX += 8;
                            } else {
                                charX = 120;
                            }
                        } else {
                            drawCenteredText(graphics, stringTable[0][269 + animStep], 120, 120, 17);
                            drawCenteredText(graphics, stringTable[0][269 + animStep + charIndex], charX, 160, 17);
                            if (charX == 120) {
                                charTimer++;
                                if (charTimer >= 40) {
                                    charIndex = 0;
                                    charX = 0;
                                    charTimer = 0;
                                    animStep++;
                                    flashOn = true;
                                    fillRectColor(graphics, 0, 0, 29, 240, 262);
                                }
                            } else if (charX > 120) {
                                // Starting from 360 in steps of 25, x goes 335, 310, ... 135, then
                                // 110. At 110 the else branch snaps it to 120, so the second line
                                // stops on centre after 10 frames.
                                charX -= 25;
                            } else {
                                charX = 120;
                            }
                        }
                    } else {
                        if (animStep >= 8) {
                            if (charIndex <= 0) {
                                // Steps 8 to 10 use pairs two apart, starting at 277. Step 8 reads
                                // 277 and 278, step 9 reads 279 and 280, and step 10 reads 281 and
                                // 282.
                                drawCenteredText(graphics, stringTable[0][277 + (animStep - 8 << 1) + charIndex], charX, 120, 17);
                                if (charX == 120) {
                                    charTimer++;
                                    if (charTimer >= 20) {
                                        charTimer = 0;
                                        charIndex++;
                                        charX = 360;
                                    }
                                } else if (charX < 120) {
                                    charX += 8;
                                } else {
                                    charX = 120;
                                }
                            } else {
                                drawCenteredText(graphics, stringTable[0][277 + (animStep - 8 << 1)], 120, 120, 17);
                                drawCenteredText(graphics, getString(0, 277 + (animStep - 8 << 1) + charIndex), charX, 160, 17);
                                if (charX == 120) {
                                    charTimer++;
                                    if (charTimer >= 40) {
                                        charIndex = 0;
                                        charX = 0;
                                        charTimer = 0;
                                        // After step 10 finishes, the intro ends on screen 18 and
                                        // drops its three sprite sheets. The skip key further down
                                        // does the same thing at any step, and also zeroes
                                        // activeParticles.
                                        if (++animStep == 11) {
                                            setScreen(18);
                                            flashSprite = null;
                                            enemySpriteA = null;
                                            borderSprite = null;
                                            effectActive = false;
                                            flashOn = true;
                                            fillRectColor(graphics, 0, 0, 29, 240, 262);
                                        }
                                    }
                                } else if (charX > 120) {
                                    charX -= 25;
                                } else {
                                    charX = 120;
                                }
                            }
                        } else if (animStep == 1) {
                            // Odd steps draw a stack of flashSprite layers. Only the last layer's
                            // drawAnimated result decides when the step is done, and then
                            // frameCounter restarts and animStep moves to the next text pair.
                            flashSprite.drawAnimated(graphics, 9, 120, 160, 0, 0, 0, false);
                            flashSprite.drawAnimated(graphics, 8, 120, 160, 0, 0, 0, false);
                            flashSprite.drawAnimated(graphics, 7, 120, 160, 0, 0, 0, false);
                            boolean done = flashSprite.drawAnimated(graphics, 6, 120, 160, 0, 0, 0, false);
                            if (done) {
                                flashOn = false;
                            }
                            if (done) {
                                frameCounter = 0;
                                animStep++;
                            }
                        } else if (animStep == 3) {
                            flashSprite.drawAnimated(graphics, 12, 120, 160, 0, 0, 0, false);
                            flashSprite.drawAnimated(graphics, 11, 120, 160, 0, 0, 0, false);
                            boolean done = flashSprite.drawAnimated(graphics, 10, 120, 160, 0, 0, 0, false);
                            if (done) {
                                flashOn = false;
                            }
                            if (done) {
                                frameCounter = 0;
                                animStep++;
                                flashOn = true;
                            }
                        } else if (animStep == 5) {
                            flashSprite.drawAnimated(graphics, 15, 120, 160, 0, 0, 0, false);
                            flashSprite.drawAnimated(graphics, 14, 120, 160, 0, 0, 0, false);
                            boolean done = flashSprite.drawAnimated(graphics, 13, 120, 160, 0, 0, 0, false);
                            if (done) {
                                flashOn = false;
                            }
                            if (done) {
                                frameCounter = 0;
                                animStep++;
                                flashOn = true;
                            }
                        } else if (animStep == 7) {
                            flashSprite.drawAnimated(graphics, 18, 120, 160, 0, 0, 0, false);
                            flashSprite.drawAnimated(graphics, 17, 120, 160, 0, 0, 0, false);
                            boolean done = flashSprite.drawAnimated(graphics, 16, 120, 160, 0, 0, 0, false);
                            if (done) {
                                flashOn = false;
                            }
                            if (done) {
                                frameCounter = 0;
                                animStep++;
                            }
                        }
                    }

                    updateParticles(1);
                    setClipRegion(0, 0, 240, 320);
                    drawSoftKeyLabels(-1, 33);
                    if (isJustPressed(131072)) {
                        setScreen(18);
                        flashSprite = null;
                        enemySpriteA = null;
                        borderSprite = null;
                        effectActive = false;
                        flashOn = true;
                        activeParticles = 0;
                    }
                    break;
                }

                case 8:
                    // A stageIndex of -1 is a script-only scene that returns to screen 2 once no
                    // script is running. Stage 10 advances as soon as its scripts end or are
                    // skipped. On every other stage, running scripts replace the actor update for
                    // that frame.
                    if (stageIndex == -1) {
                        if (!anyScriptRunning()) {
                            releaseResources();
                            setScreen(2);
                            break;
                        }
                        runScripts();
                    } else if (stageIndex == 10) {
                        if (!anyScriptRunning()) {
                            advanceStage();
                            break;
                        }
                        runScripts();
                        if (isJustPressed(131072)) {
                            advanceStage();
                            break;
                        }
                        if (isJustPressed(32) || isJustPressed(65536)) {
                            runScript();
                            break;
                        }
                    } else if (anyScriptRunning()) {
                        runScripts();
                    } else {
                        updateActors();
                    }

                    updateHud();
                    updateTick();
                    if (bonusActor != null) {
                        // For bonusActor state 2, screen 15 is reached only when all three of
                        // bossDefeated, keyCollected and doorOpened are set. For state 3,
                        // bonusHits must reach bonusActor.subtype. When countdown goes negative,
                        // only state 4 leads to screen 15 and every other state leads to screen
                        // 12.
                        switch (bonusActor.state) {
                            case 2:
                                if (bossDefeated && keyCollected && doorOpened) {
                                    setScreen(15);
                                }
                                break;

                            case 3:
                                if (bonusHits >= bonusActor.subtype) {
                                    setScreen(15);
                                }
                                break;
                            default:
                                break;
                        }

                        if (countdown < 0) {
                            if (bonusActor.state == 4) {
                                setScreen(15);
                            } else {
                                setScreen(12);
                            }
                        }
                    }

                    render();
                    // stages whose bit is set in the mask cannot open screen 19
                    if (isJustPressed(1) && (1L << stageIndex & 0x7f8000800L) == 0L) {
                        setScreen(19);
                    }

                    // The menu keys are ignored while a script is running. Opening screen 31 is
                    // refused on stage 11 and clears levelLoaded.
                    if (!anyScriptRunning()) {
                        if (isJustPressed(131072)) {
                            setScreen(14);
                        } else if (isJustPressed(262144) && stageIndex != 11) {
                            setScreen(31);
                            levelLoaded = false;
                        }
                    }

                    updateCamera(fadeMode);
                    break;

                case 9:
                    drawLoading();
                    break;

                case 12:
                case 13:
                    updateBattle();
                    break;

                case 14:
                    handleMenuInput(menuItemsLoad);
                    drawMenu(menuItemsLoad);
                    break;

                case 15:
                    paintMenu();
                    break;

                case 16:
                    render();
                    break;

                case 18: {
                    GameEngine.graphics.setClip(0, 0, 240, 320);

                    // Core resources load only once, the first time this screen runs with no
                    // backdrop.
                    if (backdrop == null) {
                        loadCoreResources();
                    }

                    if (frameCounter < 40) {
                        fillQuad(184549375, 0, 0, 240, 320);
                        break;
                    }
                    backdrop.drawAnimated(GameEngine.graphics, 0, 120, 160, 0, 0, 0, false);
                    backdrop.drawFrameAt(GameEngine.graphics, 1, 0, 120, 160, 0, 0, 0);
                    backdrop.drawFrameAt(GameEngine.graphics, 2, 0, 120, 160, 0, 0, 0);
                    // The prompt frame is drawn when frameCounter % 10 is 6 to 9, which is 4
                    // frames in every 10, so it blinks.
                    if (frameCounter % 10 > 5) {
                        uiSprites.drawFrame(GameEngine.graphics, 60, 0, 0, 0, 0, 0);
                    }

                    if (hasPressed()) {
                        tempImage = null;
                        spriteTimer = 0;
                        setScreen(2);
                    }

                    break;
                }

                case 19:
                    drawPanel();
                    break;

                case 21: {
                    GameEngine.graphics.setClip(0, 0, 240, 320);

                    if (menuType == 7) {
                        GameEngine.graphics.setColor(0x000000);
                        GameEngine.graphics.fillRect(0, 0, 240, 320);
                    } else if (menuType == 6) {
                        GameEngine.graphics.setColor(0x000000);
                        GameEngine.graphics.fillRect(0, 0, 240, 320);
                    } else {
                        render();
                    }

                    int barY = 260;
                    switch (menuType) {
                        case 0:
                        case 4:
                        case 5:
                        case 7: {
                            if (menuType == 4 || menuType == 5) {
                                barY = 60;
                            } else {
                                barY = 240;
                            }

                            if (menuType == 4 || menuType == 5) {
                                drawSelectionBar(0, barY, 240, 240);
                            } else {
                                drawSelectionBar(0, barY, 240, 60);
                            }

                            if (menuType == 4 || menuType == 5) {
                                drawCenteredText(GameEngine.graphics, itemTexts[0], 120, barY + 120, 3);
                            } else {
                                drawCenteredText(GameEngine.graphics, itemTexts[0], 120, barY + 30, 3);
                            }

                            if (isJustPressed(327712)) {
                                if (menuType == 7) {
                                    setScreen(27);
                                } else if (menuType == 5) {
                                    setScreen(15);
                                } else {
                                    setScreen(8);
                                }
                            }
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 10:
                        case 11: {
                            if (menuType == 6) {
                                barY = 232;
                            } else {
                                if (itemIcons[itemIndex] == 0) {
                                    barY = 260;
                                } else if (itemIcons[itemIndex] == 1) {
                                    barY = 260;
                                } else if (itemIcons[itemIndex] == 2) {
                                    barY = 260;
                                } else if (itemIcons[itemIndex] == 3) {
                                    barY = 260;
                                } else if (itemIcons[itemIndex] == 4) {
                                    barY = 260;
                                }
                            }

                            // The bar grows from its middle by 40 per frame up to 58 pixels.
                            // Starting from 5 it goes 45, then 58 after clamping, and the text and
                            // keys appear only once it is at full height.
                            drawSelectionBar(0, barY + (58 - slideHeight >> 1), 240, slideHeight);
                            if (slideHeight < 58) {
                                slideHeight += 40;
                                if (slideHeight > 58) {
                                    slideHeight = 58;
                                }
                                break;
                            }

                            int highlightedText = drawHighlightedText(GameEngine.graphics, 0xFFFFFF, itemTexts[itemIndex], 30, barY + 10, 20, 200, 2);
                            if (menuType == 11) {
                                drawSoftKeyLabels(32, 34);
                            } else {
                                drawSoftKeyLabels(32, -1);
                            }

                            if (isJustPressed(327712)) {
                                // A return of -1 resets drawOffset and moves on to the next item.
                                // Any other return value is kept in drawOffset and redrawn on the
                                // next confirm.
                                if (highlightedText == -1) {
                                    drawOffset = 0;
                                    if (itemIndex < itemCount2) {
                                        itemIndex++;
                                        slideHeight = 5;
                                    }
                                } else {
                                    drawOffset = highlightedText;
                                }
                            } else if (isJustPressed(131072) && menuType == 11) {
                                setScreen(8);
                                captureNext = false;
                            }

                            // Once itemIndex reaches itemCount2, the box closes. Where it goes
                            // next depends on menuType: for type 10, a positive ammo2 calls
                            // chooseEvent, and otherwise menu 11 is loaded.
                            if (itemIndex == itemCount2) {
                                if (menuType == 6) {
                                    setScreen(27);
                                } else if (menuType == 1) {
                                    captureNext = false;
                                    setScreen(8);
                                } else if (menuType == 10) {
                                    if (ammo2 > 0) {
                                        chooseEvent();
                                    } else {
                                        loadMenu(11, 0, 291, 291);
                                    }
                                } else if (menuType == 11) {
                                    exitCode = 1;
                                    setScreen(39);
                                    menuChoice = 6;
                                    resetTextState();
                                } else if (menuType == 3) {
                                    setScreen(15);
                                } else {
                                    // A negative pendingAction starts no script. Stage 10 keeps
                                    // captureNext set when the box closes.
                                    if (pendingAction >= 0) {
                                        startScript(pendingAction);
                                    }
                                    if (stageIndex != 10) {
                                        captureNext = false;
                                    }
                                    setScreen(8);
                                }
                            }
                            break;
                        }
                        case 8: {
                            drawSelectionBar(0, 260, 240, 58);
                            int highlightedText = drawHighlightedText(GameEngine.graphics, 0xFFFFFF, message, 120, 270, 17, 200, 2);
                            drawPressButtons();
                            if (isJustPressed(327712)) {
                                if (highlightedText == -1) {
                                    drawOffset = 0;
                                    setScreen(8);
                                } else {
                                    drawOffset = highlightedText;
                                }
                            }
                            break;
                        }
                        case 9: {
                            if (menuType == 6) {
                                barY = 232;
                            } else {
                                if (itemIcons[itemIndex] == 0) {
                                    barY = 260;
                                } else if (itemIcons[itemIndex] == 1) {
                                    barY = 260;
                                } else if (itemIcons[itemIndex] == 2) {
                                    barY = 260;
                                } else if (itemIcons[itemIndex] == 3) {
                                    barY = 60;
                                }
                            }

                            drawSelectionBar(0, barY + (58 - slideHeight >> 1), 240, slideHeight);
                            if (slideHeight < 58) {
                                slideHeight += 40;
                                if (slideHeight > 58) {
                                    slideHeight = 58;
                                }
                                break;
                            }

                            String text = itemTexts[itemIndex];
                            int textY = barY + 10;
                            GameEngine.graphics.setFont(Font.getFont(0, 0, 8));
                            GameEngine.graphics.setColor(0xFFFFFF);
                            // the text holds up to four lines separated by '|'
                            String[] lines = new String[4];
                            int lineCount = 0;
                            int start = 0;
                            int separator;
                            // A separator at index 0 of the text stops the split, because the test
                            // needs indexOf to return more than 0. The text may hold at most three
                            // separators, since the remainder is always written to
                            // lines[lineCount]. For example, "A|B|C" gives lines A, B and C, and
                            // the fourth stays null and is not drawn.
                            for (; lineCount < 4 && (separator = text.indexOf('|', start)) > 0; lineCount++, start = separator + 1) {
                                lines[lineCount] = text.substring(start, separator);
                            }
                            lines[lineCount] = text.substring(start);
                            for (int line = 0; line < 4; line++) {
                                if (lines[line] != null) {
                                    GameEngine.graphics.drawString(lines[line], 120, textY + line * lineHeight, 17);
                                }
                            }
                            drawSoftKeyLabels(32, -1);
                            if (isJustPressed(327712)) {
                                setScreen(8);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

                case 23:
                    clearScreen();
                    uiSprites.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
                    drawColoredText(graphics, 0xFFFFFF, stringTable[0][57], 120, 160, 3);
                    drawSoftKeyLabels(32, 33);
                    if (isJustPressed(131072)) {
                        dirty = false;
                        setScreen(67);
                        break;
                    }
                    if (isJustPressed(327712)) {
                        // Choosing sound sets shotCount to 2 of 3, marks dirty and starts track 0.
                        // Declining only clears dirty.
                        dirty = true;
                        shotCount = 2;
                        setScreen(67);
                        int i = 1;
                        int i1 = 0;
                        int i2 = 0;
                        playTrack(0, i1, 1, false);
                    }
                    break;

                case 31: {
                    int panelTop = 150;
                    uiSprites.drawFrame(GameEngine.graphics, 150, 0, 0, 0, 0, 0);
                    uiSprites.drawFrameAt(GameEngine.graphics, 3, frameCounter / 2 % 2, 6809, 16, 0, 0, 0);
                    drawSoftKeyLabels(-1, 33);
                    if (frameCounter < 8) {
                        // The portrait animates through frames 0 to 7 over the first 8 frames,
                        // then holds on frame 7.
                        hudSprite.drawFrameAt(GameEngine.graphics, playerIndex, frameCounter, 0, 0, 0, 0, 0);
                    } else {
                        hudSprite.drawFrameAt(GameEngine.graphics, playerIndex, 7, 0, 0, 0, 0, 0);
                    }

                    hudSprite.drawFrameAt(GameEngine.graphics, 2, playerIndex, 0, 0, 0, 0, 0);
                    uiSprites.drawAnimated(GameEngine.graphics, 3, 10, 16, 0, 0, 0, true);
                    // Health is shown scaled by 10, so slotY 3 with healthValues 5 reads "30/50".
                    // A healthValues of -1 shows "0/0" and also zeroes slotY for this player.
                    drawNumber(GameEngine.graphics, slotX[playerIndex], 188, 106, 17, 2);
                    if (healthValues[playerIndex] != -1) {
                        drawText(GameEngine.graphics,
                                new StringBuffer()
                                        .append(slotY[playerIndex] * 10)
                                        .append("/")
                                        .append(healthValues[playerIndex]
                                                * 10)
                                        .toString(),
                                188,
                                124,
                                17, 2);
                    } else {
                        slotY[playerIndex] = 0;
                        drawText(GameEngine.graphics, "0/0", 188, 124, 17, 2);
                    }

                    drawText(GameEngine.graphics,
                            new StringBuffer()
                                    .append(currentPos[playerIndex])
                                    .append("/")
                                    .append(energyMax[playerIndex])
                                    .toString(),
                            188, 142, 17, 2);
                    drawText(GameEngine.graphics,
                            new StringBuffer()
                                    .append(accumY[playerIndex])
                                    .append("/").append(250)
                                    .toString(),
                            188, 160, 17, 2);
                    drawNumber(GameEngine.graphics, oldY[playerIndex], 188, 178, 17, 2);
                    if (Actor.altMode) {
                        drawText(GameEngine.graphics, new StringBuffer().append(getStat(coins, 0)).append("+").append(getStat(coins, 1) + getStat(coins, 2)).toString(), 188,
                                196, 17, 2);
                    } else {
                        drawText(GameEngine.graphics,
                                new StringBuffer()
                                        .append(getStat(coins, 0))
                                        .append("+").append(0)
                                        .toString(),
                                188, 196, 17, 2);
                    }

                    if (difficulty != 0) {
                        // difficulty 0 draws no marker. Difficulty 1 uses frame 41, and each
                        // higher difficulty uses the next frame.
                        hudSprite.drawFrame(GameEngine.graphics, 41 + difficulty - 1, 60, 228, 0, 0, 0);
                    }

                    drawNumber(GameEngine.graphics, ammoCounts[playerIndex], 188, 214, 17, 2);
                    drawNumber(GameEngine.graphics, kills[playerIndex], 188, 232, 17, 2);
                    hudSprite.drawFrame(GameEngine.graphics, 28, 45, 155, 0, 0, 0);
                    if (playerIndex == 0) {
                        hudSprite.drawFrame(GameEngine.graphics, 30 + player.sheet.getFrame(), 60, 176, 0, 0, 0);
                    } else {
                        hudSprite.drawFrame(GameEngine.graphics, 36 + player.sheet.getFrame(), 60, 176, 0, 0, 0);
                    }

                    hudSprite.drawFrame(GameEngine.graphics, 27, 45, 210, 0, 0, 0);
                    drawNumber(GameEngine.graphics, score, 188, 250, 17, 2);
                    hudSprite.drawFrame(GameEngine.graphics, 46, 30, 252, 0, 0, 0);
                    drawNumber(GameEngine.graphics, ammo2, 70, 252, 17, 2);
                    if (isJustPressed(8256)) {
                        setScreen(33);
                        break;
                    }
                    if (isJustPressed(4112)) {
                        setScreen(38);
                        menuIndex = 0;
                        break;
                    }
                    if (isJustPressed(131072)) {
                        // Memory is collected before going back to gameplay, while the status
                        // screen is still showing.
                        System.gc();
                        setScreen(8);
                    }
                    break;
                }

                case 32:
                    updateStoreMenu();
                    break;

                case 33: {
                    uiSprites.drawFrame(GameEngine.graphics, 23, 0, 0, 0, 0, 0);
                    uiSprites.drawAnimated(GameEngine.graphics, 3, 59, 16, 0, 0, 0, true);
                    if (playerIndex == 0) {
                        uiSprites.drawFrame(GameEngine.graphics, 158 + GameEngine.cursorIndex, 0, 0, 0, 0, 0);
                    } else {
                        uiSprites.drawFrame(GameEngine.graphics, 164 + GameEngine.cursorIndex, 0, 0, 0, 0, 0);
                    }

                    uiSprites.drawFrame(
                            GameEngine.graphics, 170 + getSlot(GameEngine.cursorIndex, playerIndex), 0, 0, 0,
                            0, 0);
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    uiSprites.drawAnimated(GameEngine.graphics, 18, 40, 46, 0, 0, 0, true);
                    uiSprites.drawAnimated(GameEngine.graphics, 19, 40, 96, 0, 0, 0, true);
                    // The info line cycles every 60 frames in three 20-frame thirds. The first
                    // shows reward plus dropTable[3 * slot + 2], the second shows the bonus
                    // percent, and the third shows "30%" only for cursor positions 1, 3 and 4.
                    if (frameCounter % 60 < 20) {
                        uiSprites.drawFrame(GameEngine.graphics, 184, 40, 243, 0, 0, 0);
                        drawText(GameEngine.graphics,
                                new StringBuffer()
                                        .append(LevelStats.rewardAmounts[GameEngine.cursorIndex])
                                        .append("+")
                                        .append(LevelStats.dropTable[3 * getSlot(GameEngine.cursorIndex,
                                                playerIndex)
                                                + 2])
                                        .toString(),
                                90, 248, 20, 2);
                    } else if (frameCounter % 60 < 40) {
                        uiSprites.drawFrame(GameEngine.graphics, 185, 40, 243, 0, 0, 0);
                        drawText(GameEngine.graphics, new StringBuffer().append(LevelStats.bonusValues[GameEngine.cursorIndex]).append("%").toString(),
                                90, 248, 20, 2);
                    } else if (GameEngine.cursorIndex != 2 && GameEngine.cursorIndex != 5 && GameEngine.cursorIndex != 0) {
                        if (GameEngine.cursorIndex == 1) {
                            uiSprites.drawFrame(GameEngine.graphics, 186, 40, 243, 0, 0, 0);
                        } else if (GameEngine.cursorIndex == 3) {
                            uiSprites.drawFrame(GameEngine.graphics, 187, 40, 243, 0, 0, 0);
                        } else if (GameEngine.cursorIndex == 4) {
                            uiSprites.drawFrame(GameEngine.graphics, 188, 40, 243, 0, 0, 0);
                        }

                        drawText(GameEngine.graphics, "30%", 90, 248, 20, 2);
                    }

                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    // While a dialog is open, every path ends in break. Cursor movement, equip and
                    // upgrade input further down are therefore not read until the dialog closes.
                    if (dialogOpen) {
                        updateKeyState();
                        if (dialogId == 297) {
                            int slot = getSlot(GameEngine.cursorIndex, playerIndex);
                            drawCentered(GameEngine.graphics, dialogText, 120, 160, 3, 200, 100);
                            drawSoftKeyLabels(32, 34);
                            if (isJustPressed(327712)) {
                                dialogOpen = false;
                                dialogId = -1;
                                // The roll passes when randomRange(1, 101) is below the threshold
                                // stored at dropTable[3 * (slot + 1) + 1]. Both outcomes deduct
                                // the same dropTable[3 * (slot + 1)] from score: the success
                                // branch does it here, and the failure branch does it below.
                                if (randomRange(1, 101)
                                        < LevelStats.dropTable[3 * (slot + 1) + 1]) {
                                    dialogOpen = true;
                                    score -= LevelStats.dropTable[3 * (slot + 1)];
                                    dialogId = 298;
                                    dialogText = getString(0, dialogId);
                                    dialogText = replaceMarker(dialogText, "X",
                                            new StringBuffer()
                                                    .append("")
                                                    .append(LevelStats.dropTable[3 * (slot + 1)])
                                                    .toString());
                                    int weapon = GameEngine.cursorIndex;
                                    int owner = playerIndex;
                                    int index = weapon;
                                    if (owner == 0) {
                                        // counters holds two blocks of six, one counter per cursor
                                        // position. Player 0 uses indices 0 to 5 and player 1 uses
                                        // 6 to 11, which is why the array has 12 entries.
                                        counters[index + 0]++;
                                        break;
                                    }
                                    counters[index + 6]++;
                                    break;
                                }
                                dialogOpen = true;
                                dialogId = 299;
                                dialogText = getString(0, dialogId);
                                dialogText = replaceMarker(dialogText, "X",
                                        new StringBuffer()
                                                .append("")
                                                .append(LevelStats.dropTable[3 * (slot + 1)])
                                                .toString());
                                score -= LevelStats.dropTable[3 * (slot + 1)];
                                break;
                            }
                            if (isJustPressed(131072)) {
                                dialogOpen = false;
                                dialogId = -1;
                            }
                            break;
                        }
                        // Confirming dialog 296 leaves for screen 39 with exitCode 3.
                        if (dialogId == 296) {
                            drawCentered(GameEngine.graphics, dialogText, 120, 160, 3, 200, 100);
                            drawSoftKeyLabels(32, -1);
                            if (isJustPressed(327712)) {
                                exitCode = 3;
                                setScreen(39);
                                menuChoice = 0;
                                resetTextState();
                            }
                            break;
                        }
                        if (dialogText != null) {
                            drawCentered(GameEngine.graphics, dialogText, 120, 160, 3, 200, 100);
                        } else if (dialogId >= 0) {
                            drawCentered(GameEngine.graphics, getString(0, dialogId), 120, 160, 3, 200, 100);
                        }

                        drawSoftKeyLabels(32, -1);
                        if (isJustPressed(327712)) {
                            dialogOpen = false;
                            dialogId = -1;
                        }
                        break;
                    }

                    if (GameEngine.cursorIndex == coins) {
                        uiSprites.drawFrame(GameEngine.graphics, 181, 0, 0, 0, 0, 0);
                        drawSoftKeyLabels(-1, 33);
                    } else if (!isFlagSet(GameEngine.cursorIndex, playerIndex)) {
                        uiSprites.drawFrame(GameEngine.graphics, 182, 0, 0, 0, 0, 0);
                        drawSoftKeyLabels(32, 33);
                    } else {
                        uiSprites.drawAnimated(GameEngine.graphics, 0, 0, 10, 0, 0, 0, true);
                        drawSoftKeyLabels(32, 33);
                    }

                    if (isJustPressed(4112)) {
                        setScreen(31);
                    } else if (isJustPressed(8256)) {
                        setScreen(32);
                    } else if (isJustPressed(131072)) {
                        setScreen(8);
                    }

                    drawSoftKeyLabels(-1, 33);
                    if (isJustPressed(16388)) {
                        GameEngine.cursorIndex--;
                        // Adding 6 before the modulo wraps -1 to 5. Java's % would otherwise leave
                        // -1, so the cursor always stays in 0 to 5.
                        GameEngine.cursorIndex = (GameEngine.cursorIndex + 6) % 6;
                    } else if (isJustPressed(33024)) {
                        GameEngine.cursorIndex++;
                        GameEngine.cursorIndex = (GameEngine.cursorIndex + 6) % 6;
                    } else if (isJustPressed(327712)) {
                        int selected;
                        int usable;
                        if ((selected = GameEngine.cursorIndex) == -1) {
                            usable = 1;
                        } else if (selected == 5) {
                            // Cursor 5 can only be equipped when counter 0 is ready. If it is not,
                            // confirming goes to screen 39 with exitCode 0 instead of opening a
                            // dialog.
                            if (isCounterReady(0)) {
                                usable = 1;
                            } else {
                                usable = 0;
                            }
                        } else if (isFlagSet(selected, playerIndex)) {
                            usable = 1;
                        } else {
                            dialogText = "\u53ea\u6709\u5728\u5f00\u542f\u5b9d\u7bb1\u4e2d\u83b7\u5f97\u8be5\u6b66\u5668\u4e4b\u540e\u624d\u80fd\u4f7f\u7528";
                            usable = 0;
                        }

                        if (usable != 0) {
                            coins = GameEngine.cursorIndex;
                            if (playerIndex == 0) {
                                // Only player 0's sheet frame follows the equipped index, offset
                                // by one.
                                player.sheet.setFrame(coins - 1);
                            }

                        } else if (GameEngine.cursorIndex == 5) {
                            exitCode = 0;
                            setScreen(39);
                            menuChoice = 0;
                            resetTextState();
                        } else {
                            dialogOpen = true;
                        }
                    }

                    if (isJustPressed(1)) {
                        int slot = getSlot(GameEngine.cursorIndex, playerIndex);
                        // The checks run in order and the first match wins. They are not unlocked
                        // (294), slot already 10 or more (295), score below the cost in
                        // dropTable[3 * (slot + 1)] (296), and otherwise the confirmation with the
                        // cost filled in for X (297).
                        if (!isFlagSet(GameEngine.cursorIndex, playerIndex)) {
                            dialogOpen = true;
                            dialogId = 294;
                            dialogText = getString(0, dialogId);
                        } else if (slot >= 10) {
                            dialogOpen = true;
                            dialogId = 295;
                            dialogText = getString(0, dialogId);
                        } else if (score < LevelStats.dropTable[3 * (slot + 1)]) {
                            dialogOpen = true;
                            dialogId = 296;
                            dialogText = getString(0, dialogId);
                        } else {
                            dialogOpen = true;
                            dialogId = 297;
                            dialogText = getString(0, dialogId);
                            dialogText = replaceMarker(dialogText, "X",
                                    String.valueOf(LevelStats.dropTable[3 * (slot + 1)]));
                        }
                    }
                    break;
                }

                case 38:
                    updateMainMenu();
                    break;

                case 39:
                    drawItemText();
                    break;

                case 47:
                    updateCutscene();
                    break;

                case 48: {
                    handleMenuInput(menuMain);
                    int textId = messageId;
                    fillRectColor(GameEngine.graphics, 0, 0, 0, 240, 320);
                    String text;
                    // This estimates the line count from characters per 200-pixel line, plus 2 for
                    // margin, then centres the block on y = 160. For example, with charWidth 12
                    // there are 16 characters per line, so 40 characters give 2 + 2 = 4 lines and
                    // textTop = 160 - 2 * lineHeight.
                    int lines = (text = getString(0, textId)).length() / (200 / charWidth) + 2;
                    int textTop = 160 - lineHeight * (lines >> 1);
                    drawWrappedLines(GameEngine.graphics, 0xFFFFFF, text, 120, textTop, 17, 200, 30);
                    drawSoftKeyLabels(32, 33);
                    break;
                }

                case 50:
                    GameEngine.graphics.setColor(0x000000);
                    GameEngine.graphics.fillRect(0, 0, 240, 320);
                    // Eight rows, listTop to listTop + 7, are drawn at 30-pixel spacing. Both name
                    // tables therefore need at least listTop + 8 entries.
                    for (int row = listTop; row < listTop + 7 + 1; row++) {
                        if (listSelected == row) {
                            GameEngine.graphics.setColor(0xFF0000);
                        } else {
                            GameEngine.graphics.setColor(0xFFFFFF);
                        }
                        if (introDone) {
                            GameEngine.graphics.drawString(ActionTables.levelTitles[row], 120, 30 + 30 * (row - listTop), 17);
                        } else {
                            GameEngine.graphics.drawString(ActionTables.levelNames[row], 120, 30 + 30 * (row - listTop), 17);
                        }
                    }
                    drawPressButtons();
                    if (isJustPressed(2048)) {
                        introDone = !introDone;
                    }
                    if (isJustPressed(16388)) {
                        // Moving up from row 0 wraps to the last row and scrolls the window so
                        // that row is at the bottom. Moving down from the last row wraps to 0 and
                        // resets the window to the top.
                        if ((listSelected = listSelected - 1 < 0 ? ActionTables.levelList.length - 1 : listSelected - 1) >= 0
                                && listSelected == listTop - 1) {
                            listTop = listSelected;
                            break;
                        }
                        if (listSelected == ActionTables.levelList.length - 1) {
                            listTop = ActionTables.levelList.length - 1 - 7;
                        }
                        break;
                    }
                    if (isJustPressed(33024)) {
                        if ((listSelected = ++listSelected % ActionTables.levelList.length) - listTop > 7) {
                            listTop = listSelected - 7;
                            break;
                        }
                        if (listSelected == 0) {
                            listTop = 0;
                        }
                        break;
                    }
                    if (isJustPressed(65568)) {
                        // The chosen list row becomes the stage index directly, and the stage then
                        // loads through screen 9.
                        stageIndex = listSelected;
                        System.gc();
                        setScreen(9);
                        break;
                    }
                    if (isJustPressed(131072)) {
                        setScreen(lastScreen);
                    }
                    break;

                case 52: {
                    GameEngine.graphics.setColor(0x000000);
                    GameEngine.graphics.fillRect(0, 0, 240, 320);

                    int i;
                    if (fromStart) {
                        // stageGraph gives two page indices per stage, column 0 when entering from
                        // the start and column 1 otherwise. The same index selects both the image
                        // and string index + 175.
                        i = ActionTables.stageGraph[stageIndex][0];
                    } else {
                        i = ActionTables.stageGraph[stageIndex][1];
                    }

                    if (itemImages[i] != null) {
                        GameEngine.graphics.drawImage(itemImages[i], 120, 125, 33);
                    }

                    GameEngine.graphics.setClip(0, 150, 240, 130);
                    drawWrappedLines(GameEngine.graphics, 0xFFFFFF, getString(0, i + 175), 25, scrollY, 20, 200, 100);
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    // The text scrolls up 1 pixel per frame, or 5 while the key is held. The page
                    // ends once scrollY falls below 150 - slideRange.
                    scrollY--;
                    if (isHeld(327712)) {
                        scrollY -= 4;
                    }

                    if (scrollY < 150 - slideRange) {
                        // Entering from the start goes into gameplay and releases both page
                        // images. Otherwise the stage advances.
                        if (fromStart) {
                            setScreen(8);
                            itemImages[i] = null;
                            itemImages[lastImage] = null;
                            lastImage = -1;
                            break;
                        }
                        advanceStage();
                    }
                    break;
                }

                case 53:
                    drawWaveBackground(GameEngine.graphics);
                    stateTimer++;
                    // This screen holds for 80 frames before returning to gameplay and dropping
                    // tempImage.
                    if (stateTimer >= 80) {
                        setScreen(8);
                        tempImage = null;
                    }
                    break;

                case 61:
                    updateMenu();
                    break;

                case 62:
                    updateStoryPage();
                    break;

                case 63:
                    updateEnding();
                    break;

                case 64:
                    updateOverlay();
                    break;

                case 65:
                    // The transition waits for fadeState 0 and clears the player's pending target.
                    // It then slides fadeX left by 8 per frame until it clamps at 60. Finally it
                    // restores time scale 1 and returns to gameplay.
                    if (fadeStage == 0) {
                        if (fadeState == 0) {
                            player.pendingTarget = null;
                            fadeStage++;
                        }

                    } else if (fadeStage == 1) {
                        cameraOffsetY = -20;
                        fadeX -= 8;
                        if (fadeX <= 60) {
                            fadeX = 60;
                            fadeStage++;
                            frameCounter = 0;
                        }

                        fadeActive = true;
                    } else if (fadeStage == 2) {
                        cameraOffsetY = -10;
                        fadeActive = true;
                        fadeStage++;
                        fadeActive = false;
                        fadeIndex = 0;
                        Actor.setTimeScale(1);
                        setScreen(8);
                        break;
                    }

                    updateCamera(fadeMode);
                    render();
                    break;

                case 66:
                    updateResults();
                    break;

                case 67:
                    updateOpening();
                    break;

                case 100: {
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    render();
                    updateKeyState();
                    String text = getString(0, dialogId);
                    // Dialog 312 has its X marker filled with the fixed value 10000.
                    if (dialogId == 312) {
                        text = replaceMarker(text, "X", "10000");
                    }
                    drawCentered(GameEngine.graphics, text, 120, 160, 3, 200, 100);
                    drawSoftKeyLabels(32, -1);
                    if (isJustPressed(327712)) {
                        dialogOpen = false;
                        setScreen(8);
                        captureNext = false;
                        // Closing the dialog sends event 5 to the focused actor, if there is one.
                        if (Actor.focus != null) {
                            Actor.focus.onEvent(5);
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            // The Graphics passed to paint is only valid during this call, so the static reference
            // is dropped afterwards.
            GameEngine.graphics = null;
            resumeDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
