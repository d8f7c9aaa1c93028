import app.platform.host.PlatformHost;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * GameEngine - Main game engine class.
 * Extends LCDUI Canvas. Uses a single 'screenState' field to track
 * the current screen/mode.
 */
final class GameEngine extends Canvas implements LevelStats, ActionTables, Runnable {
   /**
    * All engine state is static, so building a second GameEngine replaces host and resets
    * screenState and frameCounter for every user of this class.
    */
   private static SpriteSheet tileSprite;
   private static SpriteSheet bgTileSprite;
   public static SpriteSheet[] sprites;
   private static Image tempImage;
   private static SpriteSheet backdrop;
   private static Random random;
   private static Graphics graphics;
   private static Graphics savedGraphics;
   private static PlatformHost host = null;
   /**
    * Stays -1 until the constructor replaces it with the host's status code.
    */
   private static int itemKind = -1;
   private int paintScreen = 0;
   private static int screenState;
   private static int lastScreen;
   public static int frameCounter;
   private static long frameStartTime;
   private static long frameElapsed;
   private static int countdown;
   private static int elapsedTicks;
   private static boolean suspended;
   private static int scrollOffset;
   private static int[] itemIndices;
   private static int itemCount;
   public static int cameraX;
   public static int cameraY;
   public static int cameraTargetX;
   public static int cameraTargetY;
   private static int cameraVelX;
   private static int cameraVelY;
   private static int lastFocusX;
   private static int lastFocusY;
   public static int cameraMinX;
   public static int cameraMaxX;
   public static int cameraMinY;
   public static int cameraMaxY;
   private static int transitionFrames;
   private static int lastLayer;
   private static boolean cameraLocked;
   public static short[] viewBounds = new short[4];
   private static int cameraFollowFlag = 1;
   public static int cameraSnapFlag = 2;
   private static int cameraEaseXFlag = 4;
   private static boolean muted = false;
   public static Actor attachedActor;
   private static int shakeOffset;
   public static Actor zoneActor;
   private static int hudOffsetY = 0;
   /**
    * Fixed room for 500 entries.
    */
   private static int[] tileUndo = new int[500];
   private static int tileUndoTop = -1;
   static int shakeFrames;
   private static boolean shakeRight;
   private static Image logoImage1;
   private static Image logoImage2;
   private static SpriteSheet splashSprite;
   private static SpriteSheet gameOverSprite;
   private static SpriteSheet uiSprites;
   private static SpriteSheet hudSprite;
   private static SpriteSheet overlaySprite;
   private static SpriteSheet flashSprite;
   private static SpriteSheet introFrameSprite;
   private static SpriteSheet borderSprite;
   private static int animStep;
   private static boolean flashOn;
   private static int charIndex;
   private static int charX;
   private static int charTimer;
   private static int pageIndex;
   private static int animChoice;
   private static int helpAnimFrame;
   public static int playerIndex;
   public static int cash;
   private static int chestCount;
   /**
    * Each of these per-side arrays has exactly two entries, so any index into them must be 0 or 1.
    */
   public static int[] heroLevel = new int[2];
   public static int[] heroExp = new int[2];
   public static int[] heroExpNeeded = new int[2];
   public static int[] currentEnergy = new int[2];
   public static int[] energyMax = new int[2];
   public static int[] chargeGauge = new int[2];
   public static int[] chargeRate = new int[2];
   public static int[] rageGauge = new int[2];
   public static int[] armorValues = new int[2];
   private static int[] levelAttack = new int[2];
   public static int critBonus = 0;
   public static int[] rageGain = new int[2];
   public static int[] kills = new int[2];
   public static int partnerCharge = 2400;
   public static int boostCharge = 300;
   public static int[] killPower = new int[2];
   private static int[] rubyCount = new int[2];
   private static int[] swapCounts = new int[2];
   public static int[] killPowerLimit = new int[2];
   private static int[] hitCounts = new int[2];
   private static int[] weaponLevels = new int[12];
   private static int countZero;
   private static int ammo;
   private static int countTwo;
   private static int countThree;
   private static int combo2;
   public static boolean paused;
   private static int idleTicks;
   private static int[] goalsReached = new int[2];
   private static boolean noSaveRecord;
   public static int levelUpFrame;
   public static boolean levelUpShowing;
   public static int tutorialStep = -1;
   public static String message;
   private static int stateTimer;
   public static int lastRecord;
   public static boolean rageTried = false;
   public static int tutorialHintTimer = 0;
   private static boolean triedUp = false;
   private static boolean triedLeft = false;
   private static boolean triedDown = false;
   private static boolean triedRight = false;
   private static boolean allPressed = false;
   private static Actor slotItem1 = null;
   private static Actor slotItem2 = null;
   private static Actor slotItem3 = null;
   private static Actor slotItem4 = null;
   private static int textWidth;
   private static int textHeight;
   private static boolean levelLoaded;
   private static int armorShopStep = 0;
   static int equippedWeapon;
   private static int weaponCursor;
   private static int armorCursor = 0;
   private static byte armorOwned = 0;
   private static int armorTier;
   private static boolean dialogOpen;
   private static String dialogText;
   private static int dialogId;
   private static int[] itemIndexes;
   private static int menuChoice;
   public static int[] visitedRooms;
   private static int centerX;
   private static int centerY;
   private static int boundsWidth;
   private static int boundsHeight;
   public static int currentRoom;
   private static int flashPhase;
   public static int stageIndex;
   private static boolean isFirstRun;
   private static boolean gameOver;
   private static boolean vibrateOn;
   public static boolean inPlayScreen;
   public static boolean rageFlashShowing;
   public static boolean initialized;
   public static boolean specialFlash;
   public static boolean specialWhiteout;
   private static int menuCount;
   private static int[] playStats;
   static boolean[] unlocked;
   private static boolean[] weaponsOwned;
   private static Actor titleActor;
   private static boolean keepSprites;
   private static boolean pendingLoad = false;
   public static int[] summonTier;
   public static int[][] entityTable;
   private static int entityCount;
   public static Actor partnerActor;
   public static boolean partnerActive;
   private static int partnerTicks;
   private static int dimAlpha;
   private static int fadeTimer2;
   private static int rageFlashFrame;
   private static Actor partnerTarget;
   private static int slideOffset;
   private static int titleOffsetY;
   private static String loadingText;
   private static int messageId;
   private static int[] confirmMenu;
   private static int[] shortMenuIds;
   private static int[] altMenuIds;
   private static int[] mainMenuIds;
   private static int[] shortMenuFrames;
   private static int[] mainMenuFrames;
   private static int[] altMenuFrames;
   private static int[] pauseMenu;
   private static int menuIndex;
   private static int prevMenuIndex;
   private static boolean slidingLeft;
   private static boolean slidingRight;
   private static int slideX;
   private static int menuSubIndex;
   private static int spriteTimer;
   private static int listSelected;
   private static int listTop;
   private static boolean showLevelTitles;
   private static int fadeState;
   private static int fadeAlpha;
   private static boolean fadeIn;
   private static int fadeLevel;
   private static int fadeTimer;
   private static int fadeIndex;
   private static int closeUpStep;
   private static Image snapshotImage;
   private static int closeUpZoom;
   private static int cameraOffsetY;
   private static boolean closeUpActive;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int waveAmplitude;
   private static int waveOffset;
   private static boolean effectActive;
   private static Actor[] particles;
   private static int spawnCooldown;
   private static int activeParticles;
   private static int letterboxTarget;
   private static int letterboxSize;
   private static Actor hitEffect;
   static SpriteSheet particleSprite;
   public static int objectsBroken;
   public static int hitEffectFrames;
   public static long comboTime;
   public static int comboCount;
   public static boolean comboSkip;
   private static int bestCombo;
   public static int bannerTimer;
   public static Actor bonusActor;
   public static int bonusHits;
   public static boolean targetADefeated;
   public static boolean targetBDefeated;
   public static boolean targetCDefeated;
   private static String bannerText;
   private static int bannerX;
   private static int bannerEnd;
   public static Actor bossActor;
   private static int flashColor;
   private static boolean flashUp = true;
   private static int flashTick;
   private static int partnerJoined;
   public static int[] popupValues;
   public static int popupCount;
   public static int[] popupOffsets;
   public static int[] popupTypes;
   private static Image bgTileImage;
   private static Image frameImage;
   private static Graphics bufferGraphics;
   public static int mapLeft;
   public static int mapRight;
   public static Actor player;
   public static Actor leadEntity;
   public static Actor[] actors;
   public static int actorCount;
   private static int maxEntities;
   private static Actor[] drawQueue;
   private static int drawQueueCount;
   private static int[] freeSlots;
   private static int freeSlotCount;
   private static int maxTransient;
   private static Actor[] transientEntities;
   private static int transientCount;
   private static byte[] saveBuffer;
   private static byte[] slotStates;
   private static byte[] levelData;
   private static int introStage;
   private static int loadStage;
   private static int transitionDuration;
   private static int[] spriteNeeded;
   private static int[] tileUsed;
   private static int[] itemUsed;
   public static int levelCols;
   private static int levelRows;
   private static int mapWidth;
   private static int mapHeight;
   private static byte[] fgTileIndexes;
   private static byte[] fgTileFlips;
   private static byte[] collisionTiles;
   private static byte[] bgTileIndexes;
   private static byte[] bgTileFlags;
   private static int bgMapWidth;
   private static int bgMapHeight;
   private static int[] sinTable;
   private static String[][] stringTable;
   private static String resourcePath;
   private static InputStream dataStream;
   private static int streamPos;
   private static short entryCount;
   private static int[] offsets;
   private static short chunkCount;
   private static short[] chunkStarts;
   private static int currentChunk;
   private static byte[] skipBuffer;
   /**
    * Starts as an empty array rather than null, so it can be iterated before any labels are
    * loaded.
    */
   private static String[] labelList = new String[0];
   private static byte[][][] scriptTracks;
   private static short[] scriptIds;
   private static short[] scriptClocks;
   private static int[][] trackPositions;
   private static boolean scriptsDirty;
   private static int fadeCountdown;
   private static boolean messageShown = false;
   private static boolean captureNext = false;
   private static int pendingScript = -1;
   static boolean partnerPrompt;
   private static int[] extArgLengths;
   private static byte[] saveData;
   private static int prevKeys;
   private static int pressedKeys;
   private static int heldKeys;
   private static int heldNow;
   static int heldFrames;
   private static int prevReleased;
   private static int releasedKeys;
   private static int pressTicks;
   private static int[] cheatSequence;
   private static boolean cheatEnabled;
   private static int cheatIndex;
   static boolean closeUpShowing;
   private static boolean cheatArmed = false;
   private static int[] rainX;
   private static int[] rainY;
   private static byte[] rainFall;
   private static byte[] rainDrift;
   private static boolean rainReady;
   private static int rainCount;
   private static int[] snowX;
   private static int[] snowY;
   private static int[] snowPhase;
   private static int[] snowSpeed;
   private static byte[] snowDot;
   private static int windStrength;
   private static int spawnTimer;
   private static boolean snowReady;
   private static int flashTimer;
   public static DirectGraphics directGraphics;
   private static Player bgmPlayer;
   private static boolean soundOn = true;
   private static int currentTrack;
   /**
    * A value of -1 means there is no track to resume; hideNotify sets it, and showNotify only
    * reads it when it is zero or more.
    */
   private static int nextTrack = -1;
   private static int musicDelay;
   private static InputStream[] midiStreams;
   private static int volumeStep;
   private static int[] volumeLevels;
   public static int speechType;
   private static int speechLine;
   private static int speechLineCount;
   private static String[] speechLines;
   private static int[] speechPortraits;
   public static int speechEndScript;
   private static int slideHeight;
   private static Image[] itemImages;
   private static int scrollY;
   private static int slideRange;
   private static boolean fromStart;
   private static int lastImage = -1;
   private static short[][] layerOffsets;
   private static Image[] animImages;
   public static int displayMode;
   private static Font bannerFont;
   private static Font bodyFont;
   private static int charWidth;
   private static int lineHeight;
   private static int pageIndex2;
   private static int pageCount;
   private static int offsetX;
   private static int offsetY;
   private static int drawOffset;
   public static boolean transitionActive;
   private static int transitionType;
   private static int transitionStep;
   public static boolean transitionReverse;
   private static boolean captureDone;
   private static String exitUrl;
   private static int enemyCount;
   private static boolean battleOver = true;
   private static int[] ringColors = new int[]{-1141336064, -1711761408, 2012780544, 1442355200, 2012780544, -1711761408};
   private static int textY;
   private static int textHeight2;
   private static int delay;
   public static int phase;
   public static int stepCount = 1;
   private static int exitCode;
   private static String textSource;
   private static int lineCount;
   private static String[] lines;
   private static int lineTimer;

   static {
      // Four consecutive ids, 232 to 235.
      itemIndexes = new int[]{232, 233, 234, 235};
      menuCount = 5;
      // Has one entry for each of the menuCount (5) entries set on the line above.
      playStats = new int[5];
      unlocked = new boolean[3];
      weaponsOwned = new boolean[12];
      summonTier = new int[2];
      rageFlashFrame = 0;
      partnerTarget = null;
      confirmMenu = new int[]{49, 50};
      shortMenuIds = new int[]{28, 29, 31, 33, 34, 35};
      altMenuIds = new int[]{28, 29, 21, 31, 33, 34, 35};
      mainMenuIds = new int[]{28, 29, 26, 31, 33, 34, 35};
      shortMenuFrames = new int[]{1, 2, 3, 4, 5, 6};
      mainMenuFrames = new int[]{1, 2, 152, 3, 4, 5, 6};
      altMenuFrames = new int[]{1, 2, 151, 3, 4, 5, 6};
      pauseMenu = new int[]{46, 18, 31, 33};
      // The particle pool holds at most 30 actors.
      particles = new Actor[30];
      flashColor = 0;
      flashTick = 0;
      // popupValues, popupOffsets and popupTypes are parallel arrays, so all three must keep the
      // same length of 5.
      popupValues = new int[5];
      popupOffsets = new int[5];
      popupTypes = new int[5];
      maxEntities = 600;
      actors = new Actor[maxEntities];
      drawQueue = new Actor[maxEntities];
      freeSlots = new int[maxEntities];
      freeSlotCount = 0;
      maxTransient = 10;
      transientEntities = new Actor[maxTransient];
      // Fourteen bytes are reserved for each entity slot: 600 * 14 = 8400 bytes.
      saveBuffer = new byte[maxEntities * 14];
      // One state byte for each entity slot, parallel to actors.
      slotStates = new byte[maxEntities];
      // three consecutive offsets behind the fixed-size header and the record table
      transitionDuration = (loadStage = (introStage = 54 + LevelStats.records.length + 18) + 1) + 1;
      spriteNeeded = new int[43];
      tileUsed = new int[]{0, 0, 0, 0};
      itemUsed = new int[]{0, 0};
      stringTable = new String[2][];
      partnerPrompt = false;
      extArgLengths = new int[]{6, 2, 2, 0, 2};
      saveData = new byte[67];
      // A four-step key sequence.
      cheatSequence = new int[]{2, 1, 1, 512};
      rainReady = false;
      rainCount = 20;
      snowReady = false;
      // Room for 14 MIDI streams; a track number must stay below 14 to index this array.
      midiStreams = new InputStream[14];
      // Four volume steps, ranging from 0 to 100.
      volumeLevels = new int[]{0, 30, 60, 100};
      // speechLines and speechPortraits are parallel, with 30 entries each, so an item index must stay
      // below 30.
      speechLines = new String[30];
      speechPortraits = new int[30];
      // Rows have 16, 20, 18 and 26 entries, so a frame index has to be bounded by the length of
      // its own row, not a shared length.
      layerOffsets = new short[][]{{84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
            {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
            {45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46},
            {40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36}};
      lines = new String[10];
   }

   /**
    * Sets up the platform host and the initial screen state before the canvas is shown.
    */
   GameEngine(cMidlet midlet) {
      host = new PlatformHost(midlet);
      // Replaces the -1 starting value of itemKind with the host's status code.
      itemKind = PlatformHost.getStatusCode();
      suspended = false;
      // Seeded from the clock, so random sequences differ from run to run and cannot be replayed.
      random = new Random(System.currentTimeMillis());
      screenState = 0;
      // A value of -1 matches no screen, so the first screen that is set always counts as a
      // change.
      lastScreen = -1;
      frameCounter = 0;
      // The canvas covers the whole display from here on, so size queries return the full-screen
      // size.
      setFullScreenMode(true);
   }

   protected final void hideNotify() {
      // Only a track that was actually playing is remembered in nextTrack for resuming later.
      if(currentTrack >= 0 && bgmPlayer != null && bgmPlayer.getState() == Player.STARTED) {
         nextTrack = currentTrack;
         stopMusic();
         stopMusic();
      }

      // This is set after the player has been stopped, and showNotify clears it.
      suspended = true;
   }

   protected final void showNotify() {
      suspended = false;
      // Frame counting carries on across a hide and show only on screens 1, 9, 15, 26, 18 and 62;
      // every other screen restarts its count from zero.
      if(screenState != 1 && screenState != 9 && screenState != 15 && screenState != 26 && screenState != 18 && screenState != 62) {
         frameCounter = 0;
      }

      // Screen 8 is left for screen 14 only when no script is running, so an active script keeps
      // screen 8 after the canvas returns.
      if(screenState == 8 && !anyScriptRunning()) {
         setScreen(14);
      }

      // The screen switch above runs first, so moving from 8 to 14 also stops the remembered track
      // from being scheduled here.
      if(nextTrack >= 0 && screenState != 14 && screenState != 17) {
         // The track is not started directly here; setting musicDelay to 3 hands the restart to
         // code that runs later.
         musicDelay = 3;
      }

      // Drops key state left over from before the canvas was hidden, so input starts from a clean
      // state.
      clearKeys();
   }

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
            // paintScreen keeps the state this frame started in, even if setScreen changes
            // screenState during the switch.
            paintScreen = screenState;

            switch (screenState) {
                case 0: {
                    // State 0 runs once. It sets up the 43 sprite slots and the fonts, then moves
                    // straight on to the splash.
                    GameEngine.sprites = new SpriteSheet[43];
                    bodyFont = Font.getFont(0, 0, 8);
                    bannerFont = Font.getFont(0, 0, 8);
                    graphics.setFont(bodyFont);
                    // charWidth is measured on one fixed character and used later to estimate how
                    // many characters fit on a 200-pixel line.
                    charWidth = bodyFont.charWidth('\u6676');
                    lineHeight = bodyFont.getHeight();

                    loadMusic();
                    setScreen(1);

                    break;
                }

                case 1:
                    clearScreen();
                    if (splashSprite == null) {
                        openResource("/2");
                        splashSprite = loadSprite(17);
                        splashSprite.buildImages(0, 0, -1, -1);
                        splashSprite.releaseData();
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
                        splashSprite.drawAnimFrame(graphics, 0,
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
                        openResource("/18");
                        openRecord(0);

                        // The table always holds exactly 256 ints, read in order from record 0 of
                        // the "/18" resource.
                        sinTable = new int[256];

                        for (int i = 0; i < 256; i++) {
                            sinTable[i] = readInt();
                        }

                        closeStream();
                    } else if (frameCounter == 8) {
                        loadStrings(1);

                        loadStrings(0);
                    } else if (frameCounter == 15) {
                        loadUiSprites();

                        loadStageSprites();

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
                    handleMenuInput(mainMenuIds);
                    drawMenu(mainMenuFrames);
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
                        if (volumeStep > i) {
                            graphics.fillRect(130 + i * 7, 150 - (i << 1), 4, 5 + (i << 1));
                        }
                    }

                    drawSoftKeyLabels(-1, 33);

                    if (isJustPressed(4112)) {
                        // volumeStep is clamped to 0..3, one step per key press. Reaching 0 clears
                        // soundOn and stops the music, and any value above 0 sets soundOn again.
                        volumeStep--;
                        if (volumeStep < 0) {
                            volumeStep = 0;
                        }
                        if (volumeStep == 0) {
                            soundOn = false;
                        }
                        if (!soundOn) {
                            stopMusic();
                        }
                        break;
                    }
                    if (isJustPressed(8256)) {
                        volumeStep++;
                        if (volumeStep > 3) {
                            volumeStep = 3;
                        }
                        if (volumeStep > 0) {
                            soundOn = true;
                        }
                        if (!soundOn) {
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
                    updateHelp();
                    break;

                case 6:
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    uiSprites.drawFrame(GameEngine.graphics, 20, 0, 0, 0, 0, 0);
                    GameEngine.graphics.setClip(0, 52, 240, 210);
                    GameEngine.graphics.setColor(0xFFFFFF);
                    for (int i = 0; i < itemCount; i++) {
                        int textY;
                        if ((textY = scrollOffset + lineHeight * i) > 52 - lineHeight || textY < 262) {
                            drawText(GameEngine.graphics,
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
                    introFrameSprite.drawModule(graphics, 0, 0, 0, 0);
                    introFrameSprite.drawModule(graphics, 0, 0, 289, 0);
                    flashSprite.drawAnimated(graphics, 19, 0, 29, 0, 0, 0, true);
                    flashSprite.drawAnimated(graphics, 20, 0, 320, 0, 0, 0, true);
                    borderSprite.drawModule(graphics, 0, 0, 0, 0);
                    borderSprite.drawModule(graphics, 0, 0, 289, 0);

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
                            drawShortText(graphics, stringTable[0][269 + animStep + charIndex], charX, 120, 17);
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
                            drawShortText(graphics, stringTable[0][269 + animStep], 120, 120, 17);
                            drawShortText(graphics, stringTable[0][269 + animStep + charIndex], charX, 160, 17);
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
                                drawShortText(graphics, stringTable[0][277 + (animStep - 8 << 1) + charIndex], charX, 120, 17);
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
                                drawShortText(graphics, stringTable[0][277 + (animStep - 8 << 1)], 120, 120, 17);
                                drawShortText(graphics, getString(0, 277 + (animStep - 8 << 1) + charIndex), charX, 160, 17);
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
                                            introFrameSprite = null;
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
                    resetClip(0, 0, 240, 320);
                    drawSoftKeyLabels(-1, 33);
                    if (isJustPressed(131072)) {
                        setScreen(18);
                        flashSprite = null;
                        introFrameSprite = null;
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
                            skipScript();
                            break;
                        }
                    } else if (anyScriptRunning()) {
                        runScripts();
                    } else {
                        updateActors();
                    }

                    updatePartner();
                    updateTick();
                    if (bonusActor != null) {
                        // For bonusActor state 2, screen 15 is reached only when all three of
                        // targetADefeated, targetBDefeated and targetCDefeated are set. For state 3,
                        // bonusHits must reach bonusActor.subtype. When countdown goes negative,
                        // only state 4 leads to screen 15 and every other state leads to screen
                        // 12.
                        switch (bonusActor.state) {
                            case 2:
                                if (targetADefeated && targetBDefeated && targetCDefeated) {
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

                    updateCamera(cameraFollowFlag);
                    break;

                case 9:
                    drawLoading();
                    break;

                case 12:
                case 13:
                    updateBattleFailed();
                    break;

                case 14:
                    handleMenuInput(pauseMenu);
                    drawMenu(pauseMenu);
                    break;

                case 15:
                    paintStageClear();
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
                    backdrop.drawAnimFrame(GameEngine.graphics, 1, 0, 120, 160, 0, 0, 0);
                    backdrop.drawAnimFrame(GameEngine.graphics, 2, 0, 120, 160, 0, 0, 0);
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

                    if (speechType == 7) {
                        GameEngine.graphics.setColor(0x000000);
                        GameEngine.graphics.fillRect(0, 0, 240, 320);
                    } else if (speechType == 6) {
                        GameEngine.graphics.setColor(0x000000);
                        GameEngine.graphics.fillRect(0, 0, 240, 320);
                    } else {
                        render();
                    }

                    int barY = 260;
                    switch (speechType) {
                        case 0:
                        case 4:
                        case 5:
                        case 7: {
                            if (speechType == 4 || speechType == 5) {
                                barY = 60;
                            } else {
                                barY = 240;
                            }

                            if (speechType == 4 || speechType == 5) {
                                drawDialogBand(0, barY, 240, 240);
                            } else {
                                drawDialogBand(0, barY, 240, 60);
                            }

                            if (speechType == 4 || speechType == 5) {
                                drawShortText(GameEngine.graphics, speechLines[0], 120, barY + 120, 3);
                            } else {
                                drawShortText(GameEngine.graphics, speechLines[0], 120, barY + 30, 3);
                            }

                            if (isJustPressed(327712)) {
                                if (speechType == 7) {
                                    setScreen(27);
                                } else if (speechType == 5) {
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
                            if (speechType == 6) {
                                barY = 232;
                            } else {
                                if (speechPortraits[speechLine] == 0) {
                                    barY = 260;
                                } else if (speechPortraits[speechLine] == 1) {
                                    barY = 260;
                                } else if (speechPortraits[speechLine] == 2) {
                                    barY = 260;
                                } else if (speechPortraits[speechLine] == 3) {
                                    barY = 260;
                                } else if (speechPortraits[speechLine] == 4) {
                                    barY = 260;
                                }
                            }

                            // The bar grows from its middle by 40 per frame up to 58 pixels.
                            // Starting from 5 it goes 45, then 58 after clamping, and the text and
                            // keys appear only once it is at full height.
                            drawDialogBand(0, barY + (58 - slideHeight >> 1), 240, slideHeight);
                            if (slideHeight < 58) {
                                slideHeight += 40;
                                if (slideHeight > 58) {
                                    slideHeight = 58;
                                }
                                break;
                            }

                            int nextOffset = drawHighlightedText(GameEngine.graphics, 0xFFFFFF, speechLines[speechLine], 30, barY + 10, 20, 200, 2);
                            if (speechType == 11) {
                                drawSoftKeyLabels(32, 34);
                            } else {
                                drawSoftKeyLabels(32, -1);
                            }

                            if (isJustPressed(327712)) {
                                // A return of -1 resets drawOffset and moves on to the next item.
                                // Any other return value is kept in drawOffset and redrawn on the
                                // next confirm.
                                if (nextOffset == -1) {
                                    drawOffset = 0;
                                    if (speechLine < speechLineCount) {
                                        speechLine++;
                                        slideHeight = 5;
                                    }
                                } else {
                                    drawOffset = nextOffset;
                                }
                            } else if (isJustPressed(131072) && speechType == 11) {
                                setScreen(8);
                                captureNext = false;
                            }

                            // Once speechLine reaches speechLineCount, the box closes. Where it goes
                            // next depends on speechType: for type 10, a positive chestCount calls
                            // openChest, and otherwise menu 11 is loaded.
                            if (speechLine == speechLineCount) {
                                if (speechType == 6) {
                                    setScreen(27);
                                } else if (speechType == 1) {
                                    captureNext = false;
                                    setScreen(8);
                                } else if (speechType == 10) {
                                    if (chestCount > 0) {
                                        openChest();
                                    } else {
                                        openDialog(11, 0, 291, 291);
                                    }
                                } else if (speechType == 11) {
                                    exitCode = 1;
                                    setScreen(39);
                                    menuChoice = 6;
                                    resetTextState();
                                } else if (speechType == 3) {
                                    setScreen(15);
                                } else {
                                    // A negative speechEndScript starts no script. Stage 10 keeps
                                    // captureNext set when the box closes.
                                    if (speechEndScript >= 0) {
                                        startScript(speechEndScript);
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
                            drawDialogBand(0, 260, 240, 58);
                            int nextOffset = drawHighlightedText(GameEngine.graphics, 0xFFFFFF, message, 120, 270, 17, 200, 2);
                            drawDefaultSoftKeys();
                            if (isJustPressed(327712)) {
                                if (nextOffset == -1) {
                                    drawOffset = 0;
                                    setScreen(8);
                                } else {
                                    drawOffset = nextOffset;
                                }
                            }
                            break;
                        }
                        case 9: {
                            if (speechType == 6) {
                                barY = 232;
                            } else {
                                if (speechPortraits[speechLine] == 0) {
                                    barY = 260;
                                } else if (speechPortraits[speechLine] == 1) {
                                    barY = 260;
                                } else if (speechPortraits[speechLine] == 2) {
                                    barY = 260;
                                } else if (speechPortraits[speechLine] == 3) {
                                    barY = 60;
                                }
                            }

                            drawDialogBand(0, barY + (58 - slideHeight >> 1), 240, slideHeight);
                            if (slideHeight < 58) {
                                slideHeight += 40;
                                if (slideHeight > 58) {
                                    slideHeight = 58;
                                }
                                break;
                            }

                            String text = speechLines[speechLine];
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
                        soundOn = false;
                        setScreen(67);
                        break;
                    }
                    if (isJustPressed(327712)) {
                        // Choosing sound sets volumeStep to 2 of 3, marks soundOn and starts track 0.
                        // Declining only clears soundOn.
                        soundOn = true;
                        volumeStep = 2;
                        setScreen(67);
                        playMusic(0, 0, 1, false);
                    }
                    break;

                case 31: {
                    uiSprites.drawFrame(GameEngine.graphics, 150, 0, 0, 0, 0, 0);
                    uiSprites.drawAnimFrame(GameEngine.graphics, 3, frameCounter / 2 % 2, 6809, 16, 0, 0, 0);
                    drawSoftKeyLabels(-1, 33);
                    if (frameCounter < 8) {
                        // The portrait animates through frames 0 to 7 over the first 8 frames,
                        // then holds on frame 7.
                        hudSprite.drawAnimFrame(GameEngine.graphics, playerIndex, frameCounter, 0, 0, 0, 0, 0);
                    } else {
                        hudSprite.drawAnimFrame(GameEngine.graphics, playerIndex, 7, 0, 0, 0, 0, 0);
                    }

                    hudSprite.drawAnimFrame(GameEngine.graphics, 2, playerIndex, 0, 0, 0, 0, 0);
                    uiSprites.drawAnimated(GameEngine.graphics, 3, 10, 16, 0, 0, 0, true);
                    // Experience is shown scaled by 10, so heroExp 3 with heroExpNeeded 5 reads "30/50".
                    // A heroExpNeeded of -1 shows "0/0" and also zeroes heroExp for this player.
                    drawNumber(GameEngine.graphics, heroLevel[playerIndex], 188, 106, 17, 2);
                    if (heroExpNeeded[playerIndex] != -1) {
                        drawText(GameEngine.graphics,
                                new StringBuffer()
                                        .append(heroExp[playerIndex] * 10)
                                        .append("/")
                                        .append(heroExpNeeded[playerIndex]
                                                * 10)
                                        .toString(),
                                188,
                                124,
                                17, 2);
                    } else {
                        heroExp[playerIndex] = 0;
                        drawText(GameEngine.graphics, "0/0", 188, 124, 17, 2);
                    }

                    drawText(GameEngine.graphics,
                            new StringBuffer()
                                    .append(currentEnergy[playerIndex])
                                    .append("/")
                                    .append(energyMax[playerIndex])
                                    .toString(),
                            188, 142, 17, 2);
                    drawText(GameEngine.graphics,
                            new StringBuffer()
                                    .append(rageGauge[playerIndex])
                                    .append("/").append(250)
                                    .toString(),
                            188, 160, 17, 2);
                    drawNumber(GameEngine.graphics, chargeRate[playerIndex], 188, 178, 17, 2);
                    if (Actor.altMode) {
                        drawText(GameEngine.graphics, new StringBuffer().append(getAttack(equippedWeapon, 0)).append("+").append(getAttack(equippedWeapon, 1) + getAttack(equippedWeapon, 2)).toString(), 188,
                                196, 17, 2);
                    } else {
                        drawText(GameEngine.graphics,
                                new StringBuffer()
                                        .append(getAttack(equippedWeapon, 0))
                                        .append("+").append(0)
                                        .toString(),
                                188, 196, 17, 2);
                    }

                    if (armorTier != 0) {
                        // armorTier 0 draws no marker. Tier 1 uses frame 41, and each
                        // higher armorTier uses the next frame.
                        hudSprite.drawFrame(GameEngine.graphics, 41 + armorTier - 1, 60, 228, 0, 0, 0);
                    }

                    drawNumber(GameEngine.graphics, rageGain[playerIndex], 188, 214, 17, 2);
                    drawNumber(GameEngine.graphics, kills[playerIndex], 188, 232, 17, 2);
                    hudSprite.drawFrame(GameEngine.graphics, 28, 45, 155, 0, 0, 0);
                    if (playerIndex == 0) {
                        hudSprite.drawFrame(GameEngine.graphics, 30 + player.sheet.getVariant(), 60, 176, 0, 0, 0);
                    } else {
                        hudSprite.drawFrame(GameEngine.graphics, 36 + player.sheet.getVariant(), 60, 176, 0, 0, 0);
                    }

                    hudSprite.drawFrame(GameEngine.graphics, 27, 45, 210, 0, 0, 0);
                    drawNumber(GameEngine.graphics, cash, 188, 250, 17, 2);
                    hudSprite.drawFrame(GameEngine.graphics, 46, 30, 252, 0, 0, 0);
                    drawNumber(GameEngine.graphics, chestCount, 70, 252, 17, 2);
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
                        uiSprites.drawFrame(GameEngine.graphics, 158 + GameEngine.weaponCursor, 0, 0, 0, 0, 0);
                    } else {
                        uiSprites.drawFrame(GameEngine.graphics, 164 + GameEngine.weaponCursor, 0, 0, 0, 0, 0);
                    }

                    uiSprites.drawFrame(
                            GameEngine.graphics, 170 + getWeaponLevel(GameEngine.weaponCursor, playerIndex), 0, 0, 0,
                            0, 0);
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    uiSprites.drawAnimated(GameEngine.graphics, 18, 40, 46, 0, 0, 0, true);
                    uiSprites.drawAnimated(GameEngine.graphics, 19, 40, 96, 0, 0, 0, true);
                    // The info line cycles every 60 frames in three 20-frame thirds. The first
                    // shows reward plus upgradeTable[3 * slot + 2], the second shows the bonus
                    // percent, and the third shows "30%" only for cursor positions 1, 3 and 4.
                    if (frameCounter % 60 < 20) {
                        uiSprites.drawFrame(GameEngine.graphics, 184, 40, 243, 0, 0, 0);
                        drawText(GameEngine.graphics,
                                new StringBuffer()
                                        .append(LevelStats.weaponAttack[GameEngine.weaponCursor])
                                        .append("+")
                                        .append(LevelStats.upgradeTable[3 * getWeaponLevel(GameEngine.weaponCursor,
                                                playerIndex)
                                                + 2])
                                        .toString(),
                                90, 248, 20, 2);
                    } else if (frameCounter % 60 < 40) {
                        uiSprites.drawFrame(GameEngine.graphics, 185, 40, 243, 0, 0, 0);
                        drawText(GameEngine.graphics, new StringBuffer().append(LevelStats.critByPower[GameEngine.weaponCursor]).append("%").toString(),
                                90, 248, 20, 2);
                    } else if (GameEngine.weaponCursor != 2 && GameEngine.weaponCursor != 5 && GameEngine.weaponCursor != 0) {
                        if (GameEngine.weaponCursor == 1) {
                            uiSprites.drawFrame(GameEngine.graphics, 186, 40, 243, 0, 0, 0);
                        } else if (GameEngine.weaponCursor == 3) {
                            uiSprites.drawFrame(GameEngine.graphics, 187, 40, 243, 0, 0, 0);
                        } else if (GameEngine.weaponCursor == 4) {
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
                            int slot = getWeaponLevel(GameEngine.weaponCursor, playerIndex);
                            drawCenteredMessage(GameEngine.graphics, dialogText, 120, 160, 3, 200, 100);
                            drawSoftKeyLabels(32, 34);
                            if (isJustPressed(327712)) {
                                dialogOpen = false;
                                dialogId = -1;
                                // The roll passes when randomRange(1, 101) is below the threshold
                                // stored at upgradeTable[3 * (slot + 1) + 1]. Both outcomes deduct
                                // the same upgradeTable[3 * (slot + 1)] from cash: the success
                                // branch does it here, and the failure branch does it below.
                                if (randomRange(1, 101)
                                        < LevelStats.upgradeTable[3 * (slot + 1) + 1]) {
                                    dialogOpen = true;
                                    cash -= LevelStats.upgradeTable[3 * (slot + 1)];
                                    dialogId = 298;
                                    dialogText = getString(0, dialogId);
                                    dialogText = replaceMarker(dialogText, "X",
                                            new StringBuffer()
                                                    .append("")
                                                    .append(LevelStats.upgradeTable[3 * (slot + 1)])
                                                    .toString());
                                    if (playerIndex == 0) {
                                        // weaponLevels holds two blocks of six, one level per cursor
                                        // position. Player 0 uses indices 0 to 5 and player 1 uses
                                        // 6 to 11, which is why the array has 12 entries.
                                        weaponLevels[GameEngine.weaponCursor]++;
                                        break;
                                    }
                                    weaponLevels[GameEngine.weaponCursor + 6]++;
                                    break;
                                }
                                dialogOpen = true;
                                dialogId = 299;
                                dialogText = getString(0, dialogId);
                                dialogText = replaceMarker(dialogText, "X",
                                        new StringBuffer()
                                                .append("")
                                                .append(LevelStats.upgradeTable[3 * (slot + 1)])
                                                .toString());
                                cash -= LevelStats.upgradeTable[3 * (slot + 1)];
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
                            drawCenteredMessage(GameEngine.graphics, dialogText, 120, 160, 3, 200, 100);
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
                            drawCenteredMessage(GameEngine.graphics, dialogText, 120, 160, 3, 200, 100);
                        } else if (dialogId >= 0) {
                            drawCenteredMessage(GameEngine.graphics, getString(0, dialogId), 120, 160, 3, 200, 100);
                        }

                        drawSoftKeyLabels(32, -1);
                        if (isJustPressed(327712)) {
                            dialogOpen = false;
                            dialogId = -1;
                        }
                        break;
                    }

                    if (GameEngine.weaponCursor == equippedWeapon) {
                        uiSprites.drawFrame(GameEngine.graphics, 181, 0, 0, 0, 0, 0);
                        drawSoftKeyLabels(-1, 33);
                    } else if (!isWeaponOwned(GameEngine.weaponCursor, playerIndex)) {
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
                        GameEngine.weaponCursor--;
                        // Adding 6 before the modulo wraps -1 to 5. Java's % would otherwise leave
                        // -1, so the cursor always stays in 0 to 5.
                        GameEngine.weaponCursor = (GameEngine.weaponCursor + 6) % 6;
                    } else if (isJustPressed(33024)) {
                        GameEngine.weaponCursor++;
                        GameEngine.weaponCursor = (GameEngine.weaponCursor + 6) % 6;
                    } else if (isJustPressed(327712)) {
                        int selected;
                        int usable;
                        if ((selected = GameEngine.weaponCursor) == -1) {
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
                        } else if (isWeaponOwned(selected, playerIndex)) {
                            usable = 1;
                        } else {
                            dialogText = "\u53ea\u6709\u5728\u5f00\u542f\u5b9d\u7bb1\u4e2d\u83b7\u5f97\u8be5\u6b66\u5668\u4e4b\u540e\u624d\u80fd\u4f7f\u7528";
                            usable = 0;
                        }

                        if (usable != 0) {
                            equippedWeapon = GameEngine.weaponCursor;
                            if (playerIndex == 0) {
                                // Only player 0's sheet frame follows the equipped index, offset
                                // by one.
                                player.sheet.setVariant(equippedWeapon - 1);
                            }

                        } else if (GameEngine.weaponCursor == 5) {
                            exitCode = 0;
                            setScreen(39);
                            menuChoice = 0;
                            resetTextState();
                        } else {
                            dialogOpen = true;
                        }
                    }

                    if (isJustPressed(1)) {
                        int slot = getWeaponLevel(GameEngine.weaponCursor, playerIndex);
                        // The checks run in order and the first match wins. They are not unlocked
                        // (294), slot already 10 or more (295), cash below the cost in
                        // upgradeTable[3 * (slot + 1)] (296), and otherwise the confirmation with the
                        // cost filled in for X (297).
                        if (!isWeaponOwned(GameEngine.weaponCursor, playerIndex)) {
                            dialogOpen = true;
                            dialogId = 294;
                            dialogText = getString(0, dialogId);
                        } else if (slot >= 10) {
                            dialogOpen = true;
                            dialogId = 295;
                            dialogText = getString(0, dialogId);
                        } else if (cash < LevelStats.upgradeTable[3 * (slot + 1)]) {
                            dialogOpen = true;
                            dialogId = 296;
                            dialogText = getString(0, dialogId);
                        } else {
                            dialogOpen = true;
                            dialogId = 297;
                            dialogText = getString(0, dialogId);
                            dialogText = replaceMarker(dialogText, "X",
                                    String.valueOf(LevelStats.upgradeTable[3 * (slot + 1)]));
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
                    updatePartnerEntry();
                    break;

                case 48: {
                    handleMenuInput(confirmMenu);
                    fillRectColor(GameEngine.graphics, 0, 0, 0, 240, 320);
                    String text;
                    // This estimates the line count from characters per 200-pixel line, plus 2 for
                    // margin, then centres the block on y = 160. For example, with charWidth 12
                    // there are 16 characters per line, so 40 characters give 2 + 2 = 4 lines and
                    // textTop = 160 - 2 * lineHeight.
                    int lineEstimate = (text = getString(0, messageId)).length() / (200 / charWidth) + 2;
                    int textTop = 160 - lineHeight * (lineEstimate >> 1);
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
                        if (showLevelTitles) {
                            GameEngine.graphics.drawString(ActionTables.levelTitles[row], 120, 30 + 30 * (row - listTop), 17);
                        } else {
                            GameEngine.graphics.drawString(ActionTables.levelNames[row], 120, 30 + 30 * (row - listTop), 17);
                        }
                    }
                    drawDefaultSoftKeys();
                    if (isJustPressed(2048)) {
                        showLevelTitles = !showLevelTitles;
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

                    int storyPage;
                    if (fromStart) {
                        // stageGraph gives two page indices per stage, column 0 when entering from
                        // the start and column 1 otherwise. The same index selects both the image
                        // and string index + 175.
                        storyPage = ActionTables.stageGraph[stageIndex][0];
                    } else {
                        storyPage = ActionTables.stageGraph[stageIndex][1];
                    }

                    if (itemImages[storyPage] != null) {
                        GameEngine.graphics.drawImage(itemImages[storyPage], 120, 125, 33);
                    }

                    GameEngine.graphics.setClip(0, 150, 240, 130);
                    drawWrappedLines(GameEngine.graphics, 0xFFFFFF, getString(0, storyPage + 175), 25, scrollY, 20, 200, 100);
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
                            itemImages[storyPage] = null;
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
                    updateMoreGames();
                    break;

                case 63:
                    updateExitConfirm();
                    break;

                case 64:
                    updatePartnerExit();
                    break;

                case 65:
                    // The transition waits for fadeState 0 and clears the player's pending target.
                    // It then slides closeUpZoom left by 8 per frame until it clamps at 60. Finally it
                    // restores time scale 1 and returns to gameplay.
                    if (closeUpStep == 0) {
                        if (fadeState == 0) {
                            player.pendingTarget = null;
                            closeUpStep++;
                        }

                    } else if (closeUpStep == 1) {
                        cameraOffsetY = -20;
                        closeUpZoom -= 8;
                        if (closeUpZoom <= 60) {
                            closeUpZoom = 60;
                            closeUpStep++;
                            frameCounter = 0;
                        }

                        closeUpActive = true;
                    } else if (closeUpStep == 2) {
                        cameraOffsetY = -10;
                        closeUpStep++;
                        closeUpActive = false;
                        fadeIndex = 0;
                        Actor.setTimeScale(1);
                        setScreen(8);
                        break;
                    }

                    updateCamera(cameraFollowFlag);
                    render();
                    break;

                case 66:
                    paintRageFlash();
                    break;

                case 67:
                    updateSkipPrompt();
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
                    drawCenteredMessage(GameEngine.graphics, text, 120, 160, 3, 200, 100);
                    drawSoftKeyLabels(32, -1);
                    if (isJustPressed(327712)) {
                        dialogOpen = false;
                        setScreen(8);
                        captureNext = false;
                        // Closing the dialog sends event 5 to the focused actor, if there is one.
                        if (Actor.lastTarget != null) {
                            Actor.lastTarget.setState(5);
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
            updateKeyState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =========================== 剧情效果和开场动画 ===============================

    /**
     * Arriving from screen 23, the animation plays once and then moves to screen 67. Otherwise the
     * first key sets or clears the page that is opened when the loop ends.
     */
    private static void updateMoreGames() {
        if (lastScreen == 23) {
            clearScreen();
            ((SpriteSheet) null).drawAnimFrame(graphics, 2, frameCounter, 0, 0, 0, 0, 0);
            if (frameCounter >= ((SpriteSheet) null).frameCount(2) - 1) {
                gameOverSprite = null;
                setScreen(67);
                playMusic(0, 0, 1, true);
                return;
            }
        } else {
            clearScreen();
            try {
                releaseResources();
                openResource("/2");
                closeStream();
            } catch (Exception e) {}
            ((SpriteSheet) null).drawAnimFrame(graphics, 3, 0, 0, 0, 0, 0, 0);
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
        drawShortText(graphics, "是否退出游戏访问网页？", 120, 106, 17);
        if (isJustPressed(327712)) {
            setScreen(11);
        } else {
            if (isJustPressed(131072)) {
                exitUrl = null;
                if (soundOn) {
                    playMusic(0, 0, 1, false);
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
        playMusic(0, ActionTables.stageMusic[stageIndex], -1, true);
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
                slideRange = measureTextHeight(stringTable[0][175], 200);
            }
            backdrop = null;
            stopMusic();
            stopMusic();
        } else if (screen == 12 || screen == 13) {
            clearKeys();
            stopMusic();
            stopMusic();
            playMusic(0, 11, 1, true);
        } else if (screen == 15) {
            clearKeys();
            stopMusic();
            stopMusic();
            playMusic(0, 10, 1, true);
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
            String versionText;
            int markerAt;
            versionText = stringTable[0][133];
            String newVersion;
            newVersion = cMidlet.instance.getAppProperty("MIDlet-Version");
            // Replaces the five-character placeholder with a space and the application version.
            // The placeholder is removed by this, so later visits leave the text unchanged. Index
            // 239 uses a lowercase placeholder.
            if ((markerAt = versionText.indexOf("X.X.X")) != -1) {
                stringTable[0][133] = versionText.substring(0, markerAt) + " " + newVersion + versionText.substring(markerAt + 5);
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
            String versionText;
            int markerAt;
            versionText = stringTable[1][239];
            String newVersion;
            newVersion = cMidlet.instance.getAppProperty("MIDlet-Version");
            if ((markerAt = versionText.indexOf("x.x.x")) != -1) {
                stringTable[1][239] = versionText.substring(0, markerAt) + " " + newVersion + versionText.substring(markerAt + 5);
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
                if (noSaveRecord) {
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
                    playMusic(0, 0, 1, true);
                    break;
            }
        }
        // Tracks 1–9 are remembered here so that returning to screen 8 can resume them.
        if (screen == 14) {
            if (currentTrack > 0 && currentTrack <= 9) {
                nextTrack = currentTrack;
            }
            stopMusic();
            stopMusic();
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
            int storyPage;
            if (fromStart) {
                storyPage = ActionTables.stageGraph[stageIndex][0];
            } else {
                storyPage = ActionTables.stageGraph[stageIndex][1];
            }
            scrollY = 280;
            slideRange = measureTextHeight(stringTable[0][storyPage + 175], 200);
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
                screen == 14 ||
                screen == 40 ||
                screen == 43 ||
                screen == 47 ||
                screen == 51) {
            inPlayScreen = true;
        }
        if (screen == 8 && nextTrack >= 0 && screenState == 14) {
            playMusic(0, nextTrack, 1, false);
        }
        if (screen == 60) {
            scrollY = 265;
        }

        if (screen == 65) {
            closeUpZoom = 70;
            closeUpStep = 0;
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
            if (!suspended) {
                if (musicDelay > 0) {
                    // Counts down once per frame; the queued track starts on the frame it reaches
                    // zero.
                    while (--musicDelay == 0) {
                        playMusic(0, nextTrack, 1, false);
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
                    !suspended) {
                playStats[2] += System.currentTimeMillis() - frameStartTime;

                elapsedTicks += System.currentTimeMillis() - frameStartTime;
                if (countdown > 0 && (countdown -= (int) (System.currentTimeMillis() -
                        frameStartTime)) <= 0) {
                    countdown = -1;
                }
            }
        }
        // The page is requested only after the loop exits on screen 11, and before the MIDlet is
        // destroyed.
        if (exitUrl != null) {
            try {
                cMidlet.instance.platformRequest(exitUrl);
            } catch (Exception e) {
            }
        }
        cMidlet.instance.destroyApp(true);
    }

    public final void resume() {
        if (suspended) {
            suspended = false;
            setFullScreenMode(true);
        }
    }

    /**
     * The current track is remembered only if a player exists, so that it can be resumed later.
     */
    public static void pause() {
        suspended = true;
        if (currentTrack >= 0) {
            if (bgmPlayer != null) {
                nextTrack = currentTrack;
            }
        }
        stopMusic();
        stopMusic();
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
        updateCamera(cameraSnapFlag);
    }

    /**
     * When a flag matches cameraSnapFlag, focus is rebound to player, any zone actor is dropped,
     * and the camera snaps to its target with no easing.
     */
    public static void updateCamera(int flags) {
        // The shake offset added at the end of the previous call is taken back first.
        cameraY -= shakeOffset;
        if ((flags & cameraSnapFlag) != 0) {
            player.updateBounds();
            attachedActor = player;
            Actor.pendingTarget = null;
            zoneActor = null;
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
            if (zoneActor != null && zoneActor.outerBounds != null) {
                switch (zoneActor.subtype) {
                    case 0:
                        cameraTargetX = attachedActor.worldX - (zoneActor.outerBounds[2] - zoneActor.worldX);
                        cameraTargetY = attachedActor.worldY - (zoneActor.outerBounds[3] - zoneActor.worldY);
                        forced = true;
                        lockY = true;
                        lockX = true;
                        break;
                    case 1:
                    default:
                        break;
                    case 2:
                        int offsetX = zoneActor.outerBounds[2] - zoneActor.worldX;
                        int offsetY = zoneActor.outerBounds[3] - zoneActor.worldY;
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
                if (attachedActor.bounds[1] < cameraTargetY + 40) {
                    cameraTargetY = attachedActor.bounds[1] - 40;
                } else if (attachedActor.bounds[3] > cameraTargetY + 320 - 40) {
                    cameraTargetY = attachedActor.bounds[3] + 40 - 320;
                }
            }
            // A subtype 1 zone confines the view horizontally to bounds[0]..bounds[2] and
            // vertically to the map height.
            if (zoneActor != null && zoneActor.bounds != null && zoneActor.subtype == 1) {
                int left = zoneActor.bounds[0];
                int right = zoneActor.bounds[2];
                if (cameraTargetX < left) {
                    cameraTargetX = left;
                } else if (cameraTargetX + 240 > right) {
                    cameraTargetX = right - 240;
                }
                if (cameraTargetY < 0) {
                    cameraTargetY = 0;
                } else if (cameraTargetY + 320 > mapHeight) {
                    cameraTargetY = mapHeight - 320;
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
            if ((flags & cameraSnapFlag) != 0) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                cameraVelX = 0;
                cameraVelY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                if (attachedActor.velX != 0 || (flags & cameraEaseXFlag) != 0 || bossActor != null || forced) {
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
        if (shakeFrames > 0) {
            int offset = shakeFrames;
            if ((shakeFrames & 1) != 0) {
                offset = -offset;
            }
            cameraY += offset;
            shakeOffset = offset;
            --shakeFrames;
        } else {
            shakeOffset = 0;
        }
        // Visible rectangle as left, top, right, bottom. The short cast only holds while map
        // coordinates stay below 32768.
        viewBounds[0] = (short) cameraX;
        viewBounds[1] = (short) cameraY;
        viewBounds[2] = (short) (cameraX + 240);
        viewBounds[3] = (short) (cameraY + 320);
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
        zoneActor = target;
        hudOffsetY = -52;
        if (zoneActor.subtype == 1) {
            int left = zoneActor.bounds[0] / 20;
            int top = zoneActor.bounds[1] / 20;
            int right = zoneActor.bounds[2] / 20;
            int bottom = zoneActor.bounds[3] / 20;

            if (left != 0 && right != 0) {
                for (int row = top; row < bottom; ++row) {
                    blockTile(left, row, 20);
                    blockTile(left - 1, row, 20);
                    blockTile(right, row, 20);
                    blockTile(right + 1, row, 20);
                }
            }
        }
    }

    /**
     * Tiles are restored only for subtype 1, the only subtype that enterZone blocks.
     */
    public static void leaveZone() {
        if (zoneActor.subtype == 1) {
            restoreTiles();
        }
        hudOffsetY = -1;
        zoneActor = null;
    }

    // 把格子改为 20，并把原值和下标压入撤销栈
    private static void blockTile(int tileX, int tileY, int value) {
        int tileIndex;
        if ((tileIndex = tileX + tileY * levelCols) < collisionTiles.length) {
            tileUndo[++tileUndoTop] = collisionTiles[tileIndex];
            tileUndo[++tileUndoTop] = tileIndex;
            collisionTiles[tileIndex] = (byte) value;
        }
    }

    /**
     * Pops the index and then the value, in reverse push order, so a tile blocked twice gets its
     * earliest value back. After the last pair is restored, tileUndoTop ends at -1, ready for the
     * next blockTile.
     */
    private static void restoreTiles() {
        while (tileUndoTop > 0) {
            int tileIndex = tileUndo[tileUndoTop--];
            collisionTiles[tileIndex] = (byte) tileUndo[tileUndoTop--];
        }
    }

    /**
     * A new shake is ignored while one is running. The magnitude is the number of frames, and the
     * sign only sets shakeRight.
     */
    static void shake(int value) {
        if (shakeFrames == 0) {
            if (value > 0) {
                shakeFrames = value;
                shakeRight = true;
            } else {
                shakeFrames = -value;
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
            openResource("/2");
            backdrop = loadSprite(35);
            backdrop.buildImages(0, 0, -1, -1);
            backdrop.releaseData();
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadStageSprites() {
        try {
            openResource("/2");
            particleSprite = loadSprite(29);
            sprites[30] = loadSprite(30);
            particleSprite.buildImages(0, 0, -1, sprites[30]);
            sprites[30] = null;
            introFrameSprite = loadSprite(31);
            borderSprite = loadSprite(31);
            sprites[32] = loadSprite(32);
            borderSprite.buildImages(0, 0, -1, sprites[32]);
            sprites[32] = null;
            flashSprite = loadSprite(8);
            flashSprite.buildImages(0, 0, -1, -1);
            flashSprite.releaseData();
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadUiSprites() {
        try {
            openResource("/1");
            if (uiSprites == null) {
                uiSprites = loadSprite(0);
                uiSprites.buildImages(0, 0, -1, -1);
                uiSprites.releaseData();
            }
            if (hudSprite == null) {
                hudSprite = loadSprite(2);
                hudSprite.buildImages(0, 0, -1, -1);
                hudSprite.releaseData();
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
        if (titleActor == null) {
            drawColoredText(graphics, 16711680, "战役失败", 120, 160, 3);
        } else {
            titleActor.setState(1);
            titleActor.draw(0, 0);
            titleActor.advanceFrame();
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
        if (frameCounter > 10 && hasPressed()) {
            // Stage 11 is restarted in place; any other stage goes back to stage 0 through screen
            // 9.
            if (stageIndex == 11) {
                stopMusic();
                stopMusic();
                dropStageEntities();
                loadLevelEntities(true);
                if (titleActor != null) {
                    titleActor.frameIndex = 0;
                }
                resetHeroGauges();
                resetCombo();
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

    /**
     * Play time and the countdown stand still while a script runs.
     */
    private static boolean isTimerHalted() {
        return anyScriptRunning();
    }

    /**
     * Drops the stage's entities and the zone walls. levelData stays loaded, so the entities can
     * be rebuilt from it in place.
     */
    private static void dropStageEntities() {
        clearEntities();
    }

    /**
     * Redoes the level start for the rebuilt entities as the loading screen does: enterLevel sets
     * the scroll limits, the stage 11 tutorial state and the player's sheet, and then the stage's
     * start script runs again.
     */
    private static void spawnActors() {
        enterLevel();
        if (ActionTables.stageScripts[stageIndex] != -1) {
            startScript(ActionTables.stageScripts[stageIndex]);
        }
    }

    /**
     * Eight help pages. Memory is freed first by dropping the background, and then any missing
     * sprite sheets are loaded from resource "/2".
     */
    private static void updateHelp() {
        if (backdrop != null) {
            backdrop = null;
            System.gc();
        }
        if (sprites[6] == null || sprites[0] == null) {
            try {
                openResource("/2");
                if (sprites[6] == null) {
                    sprites[6] = loadSprite(6);
                    sprites[6].buildImages(0, 0, -1, -1);
                    sprites[6].releaseData();
                }
                if (sprites[0] == null) {
                    sprites[0] = loadSprite(0);
                    sprites[0].buildImages(0, 0, -1, -1);
                    sprites[0].releaseData();
                }
                if (sprites[1] == null) {
                    sprites[1] = loadSprite(1);
                    sprites[1].buildImages(0, 0, -1, -1);
                    sprites[1].releaseData();
                }
                if (sprites[20] == null) {
                    sprites[20] = loadSprite(20);
                    sprites[20].buildImages(0, 0, -1, -1);
                    sprites[20].releaseData();
                }
                closeStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        graphics.setColor(0x330D03);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0x7E3203);
        graphics.fillRect(0, 0, 240, 5);
        graphics.fillRect(0, 315, 240, 5);
        graphics.drawLine(0, 6, 240, 6);
        graphics.drawLine(0, 8, 240, 8);
        graphics.drawLine(0, 313, 240, 313);
        graphics.drawLine(0, 311, 240, 311);
        graphics.setColor(0xB3B98D);
        graphics.fillRect(4, 22, 232, 276);
        graphics.setColor(0x068880);
        graphics.fillRect(7, 25, 226, 270);
        graphics.setColor(0xCA7910);
        graphics.drawRect(4, 22, 231, 276);
        graphics.drawRect(7, 25, 225, 269);
        graphics.drawRect(9, 27, 221, 265);
        graphics.setColor(0xF9C202);
        graphics.fillRect(77, 0, 86, 20);
        graphics.setColor(0x9C050C);
        graphics.fillRect(80, 0, 80, 19);
        graphics.setColor(0x740603);
        graphics.fillRect(80, 0, 80, 3);
        graphics.fillRect(80, 12, 80, 4);
        graphics.setColor(0x3A0302);
        graphics.fillRect(80, 16, 80, 3);
        drawColoredText(graphics, 0xFFFFFF, stringTable[0][3], 120, 10, 3);
        if (pageIndex == 0) {
            uiSprites.drawFrame(graphics, 18, 0, 0, 0, 0, 0);
            drawSymbolText(graphics, stringTable[0][93], 40, 60);
            drawSymbolText(graphics, stringTable[0][94], 40, 90);
            // The animation frame advances every second tick and loops. For example, frameCounter
            // 37 gives frame 18 modulo the frame count.
            sprites[0].drawAnimFrame(graphics, 2, frameCounter / 2 % sprites[0].frameCount(2), 80, 230, 0, 0, 0);
            sprites[1].drawAnimFrame(graphics, 2, frameCounter / 2 % sprites[1].frameCount(2), 160, 230, 1, 0, 0);
        } else if (pageIndex == 1) {
            uiSprites.drawFrame(graphics, 18, 0, 0, 0, 0, 0);
            drawSymbolText(graphics, stringTable[0][95], 40, 60);
            drawSymbolText(graphics, stringTable[0][96], 40, 90);
            // A new random animation is picked every 30 ticks.
            if (frameCounter % 30 == 0) {
                animChoice = randomRange(3, 6);
            }
            sprites[0].drawAnimFrame(graphics, animChoice, frameCounter / 2 % sprites[0].frameCount(animChoice), 180, 230, 1, 0, 0);
            sprites[1].drawAnimFrame(graphics, animChoice, frameCounter / 2 % sprites[1].frameCount(animChoice), 60, 230, 0, 0, 0);
        } else if (pageIndex == 2) {
            uiSprites.drawFrame(graphics, 18, 0, 0, 0, 0, 0);
            drawSymbolText(graphics, stringTable[0][97], 40, 60);
            drawSymbolText(graphics, stringTable[0][98], 40, 90);
            if (frameCounter % 30 == 0) animChoice = randomRange(18, 21);
            sprites[0].drawAnimFrame(graphics, animChoice, frameCounter / 2 % sprites[0].frameCount(animChoice), 60, 230, 0, 0, 0);
        } else if (pageIndex == 3) {
            uiSprites.drawFrame(graphics, 18, 0, 0, 0, 0, 0);
            // The sequence restarts every 20 ticks. Frames are clamped at 15 and 8 so that the
            // last frame holds until the restart.
            if (frameCounter % 20 == 0) {
                animChoice = 17;
                helpAnimFrame = 0;
            }
            sprites[6].drawAnimFrame(graphics, 38, helpAnimFrame <= 15 ? helpAnimFrame : 15, 180, 200, 1, 0, 0);
            sprites[0].drawAnimFrame(graphics, animChoice, helpAnimFrame <= 8 ? helpAnimFrame : 8, 180, 230, 1, 0, 0);
            sprites[6].drawAnimFrame(graphics, 38, helpAnimFrame <= 15 ? helpAnimFrame : 15, 60, 200, 0, 0, 0);
            sprites[1].drawAnimFrame(graphics, animChoice, helpAnimFrame <= 8 ? helpAnimFrame : 8, 60, 230, 0, 0, 0);

            drawSymbolText(graphics, stringTable[0][99], 40, 60);
            drawSymbolText(graphics, stringTable[0][100], 40, 90);
            helpAnimFrame++;
        } else if (pageIndex == 4) {
            uiSprites.drawFrame(graphics, 18, 0, 0, 0, 0, 0);
            drawSymbolText(graphics, stringTable[0][101], 40, 60);
            drawSymbolText(graphics, stringTable[0][102], 40, 90);
            do {
                if (frameCounter % 30 == 0) animChoice = randomRange(0, 18);
            } while (animChoice == 12 || animChoice == 13);
            sprites[0].drawAnimFrame(graphics, animChoice, frameCounter / 2 % sprites[0].frameCount(animChoice), 60, 230, 0, 0, 0);
            sprites[1].drawAnimFrame(graphics, animChoice, frameCounter / 2 % sprites[1].frameCount(animChoice), 80, 230, 0, 0, 0);
        } else if (pageIndex == 5) {
            uiSprites.drawFrame(graphics, 18, 0, 0, 0, 0, 0);
            drawSymbolText(graphics, stringTable[0][103], 40, 60);
            drawSymbolText(graphics, stringTable[0][104], 40, 90);
            if (frameCounter % 30 == 0) {
                animChoice = randomRange(6, 9);
            }
            sprites[0].drawAnimFrame(graphics, animChoice, frameCounter / 2 % sprites[0].frameCount(animChoice), 180, 230, 1, 0, 0);
            sprites[1].drawAnimFrame(graphics, animChoice, frameCounter / 2 % sprites[1].frameCount(animChoice), 60, 230, 0, 0, 0);
        } else if (pageIndex == 6) {
            uiSprites.drawFrame(graphics, 18, 0, 0, 0, 0, 0);
            drawSymbolText(graphics, stringTable[0][111], 40, 60);
            drawSymbolText(graphics, stringTable[0][112], 40, 90);
            if (frameCounter % 30 == 0) animChoice = 14;
            sprites[0].drawAnimFrame(graphics, animChoice, frameCounter / 2 % sprites[0].frameCount(animChoice), 180, 230, 1, 0, 0);
            sprites[1].drawAnimFrame(graphics, animChoice, frameCounter / 2 % sprites[1].frameCount(animChoice), 60, 230, 0, 0, 0);
        } else if (pageIndex == 7) {
            uiSprites.drawFrame(graphics, 19, 0, 0, 0, 0, 0);
            for (int i = 105; i <= 110; i++) {
                drawText(graphics, stringTable[0][i], 120, 100 + lineHeight * (i - 105), 17);
            }
        }

        // The page indicator is 1-based, showing "1/8" through "8/8".
        drawText(graphics, (pageIndex + 1) + "/" + 8, 187, 246, 0, 2);
        drawSoftKeyLabels(-1, 33);

        // Paging wraps in both directions, from 7 to 0 and from 0 to 7. The animation is reset so
        // that the new page starts from its first animation.
        if (isJustPressed(8256)) {
            pageIndex++;
            animChoice = 0;
            if (pageIndex >= 8) {
                pageIndex = 0;
            }
        } else if (isJustPressed(4112)) {
            pageIndex--;
            animChoice = 0;
            if (pageIndex < 0) pageIndex = 7;
        }

        if (isJustPressed(131072)) {
            // Returning to state 2 releases the two sheets that this screen may have loaded.
            if (lastScreen == 2) {
                sprites[6] = null;
                sprites[0] = null;
                System.gc();
            }
            if (lastScreen == 14) {
                menuIndex = 0;
            }
            setScreen(lastScreen);
        }
    }

    private static void clearScreen() {
        // The clip is reset first so that the fill covers the full 240x320 screen even after an
        // earlier draw narrowed it.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * weaponLevels keeps six slots per player: 0-5 for player 0 and 6-11 for player 1. weapon must
     * stay within 0..5.
     */
    private static int getWeaponLevel(int weapon, int owner) {
        if (owner == 0) return weaponLevels[weapon];
        else return weaponLevels[weapon + 6];
    }

    /**
     * Index 0 or below always counts as set. Index 5 depends on counter 0 for either player. Other
     * indices read the player's half of weaponsOwned, with player 1 offset by 6.
     */
    private static boolean isWeaponOwned(int weapon, int owner) {
        if (weapon <= 0) {
            return true;
        } else if (weapon == 5) {
            return isCounterReady(0);
        } else {
            if (owner == 0) {
                return weaponsOwned[weapon];
            } else {
                return weaponsOwned[weapon + 6];
            }
        }
    }

    private static void updateTick() {
        // Both resources regenerate by one per tick up to their caps of 2400 and 300.
        if (partnerCharge < 2400) partnerCharge++;
        if (boostCharge < 300) boostCharge++;
        if (Actor.altMode) {
            // Alt mode drains one unit per tick. It ends at zero unless specialFlash holds it, and
            // leaving alt mode resets the player state and attack power.
            rageGauge[playerIndex]--;
            if (rageGauge[playerIndex] <= 0 && !specialFlash) {
                Actor.altMode = false;
                player.setState(0);
                critBonus = 0;
                if (playerIndex == 1) player.sheet.setVariant(-1);
            }
        }
        if (idleTicks > 500) {
            int hint = 0;
            // From stage 3 on, hint stays 0, so only text 161 can appear. Note that the text indices
            // are not in the same order as hint.
            if (stageIndex < 3) hint = randomRange(0, 9);
            if (hint == 0) showBanner(stringTable[0][161], false);
            else if (hint == 1) showBanner(stringTable[0][162], false);
            else if (hint == 2) showBanner(stringTable[0][164], false);
            else if (hint == 3) showBanner(stringTable[0][165], false);
            else if (hint == 4) showBanner(stringTable[0][166], false);
            else if (hint == 5) showBanner(stringTable[0][167], false);
            else if (hint == 6) showBanner(stringTable[0][168], false);
            else if (hint == 7) showBanner(stringTable[0][169], false);
            else if (hint == 8) showBanner(stringTable[0][163], false);
        }
        idleTicks++;

        // each bit of goalsReached marks a goal from the table that has already been reached
        for (int j = 0; j < goals.length; j++) {
            if ((goalsReached[playerIndex] & (1 << j)) != 0) continue;
            boolean reached = false;
            switch (goals[j][0]) {
                case 0:
                    if (objectsBroken >= goals[j][1]) reached = true;
                    break;
                case 1:
                    if (kills[playerIndex] >= goals[j][1]) reached = true;
                    break;
                case 2:
                    if (elapsedTicks >= goals[j][1]) reached = true;
                    break;
                case 3:
                    if (rubyCount[playerIndex] >= goals[j][1]) reached = true;
                    break;
                default:
                    break;
            }
            if (reached) {
                goalsReached[playerIndex] |= (1 << j);
                showBanner(stringTable[0][169], true);
            }
        }
    }

    /**
     * heroLevel starts at 1 because it indexes the level tables. The two item choices are kept from the
     * stored record while their counts are cleared.
     */
    private static void resetGameData() {
        heroLevel[0] = 1;
        heroLevel[1] = 1;
        heroExp[0] = 0;
        heroExp[1] = 0;
        kills[0] = 0;
        kills[1] = 0;
        killPower[0] = 0;
        killPower[1] = 0;
        rubyCount[0] = 1;
        rubyCount[1] = 1;
        swapCounts[0] = 0;
        swapCounts[1] = 0;
        hitCounts[0] = 0;
        hitCounts[1] = 0;
        stageIndex = 10;
        isFirstRun = true;
        gameOver = false;
        vibrateOn = false;
        noSaveRecord = false;

        for (int n = 0; n < 12; n++) {
            weaponLevels[n] = 0;
        }

        countZero = saveData[16];
        ammo = 0;
        countTwo = saveData[18];
        countThree = 0;
        combo2 = 0;
        chestCount = 0;

        for (int n = 0; n < 3; n++) {
            unlocked[n] = false;
        }

        cash = 0;
        armorOwned = 0;
        armorTier = 0;
        partnerJoined = 0;
        equippedWeapon = 0;
        for (int n = 0; n < 12; n++) {
            weaponsOwned[n] = false;
        }
        // Writes the reset values back at once so the record matches memory.
        saveGame();
    }

    /**
     * Save record layout: heroLevel bytes at 0-1, heroExp and kills shorts at 2-9, flags at 13-15, items
     * at 16-20, unlocked at 22-24, weaponsOwned at 25-36, weaponLevels at 37-48, equippedWeapon per player at
     * 49/50, cash int at 51, chestCount int at 55, and bytes at 63-65.
     */
    private static void saveGame() {
        System.out.println("Saving Game Data.... now save level " + stageIndex);
        writeByte(saveData, 0, heroLevel[0]);
        writeByte(saveData, 1, heroLevel[1]);
        // The cast to short keeps only the low 16 bits, so values above 32767 are stored wrapped.
        writeShort(saveData, 2, (short) heroExp[0]);
        writeShort(saveData, 4, (short) heroExp[1]);

        writeShort(saveData, 6, (short) kills[0]);
        writeShort(saveData, 8, (short) kills[1]);

        writeByte(saveData, 13, isFirstRun ? 1 : 0);
        writeByte(saveData, 14, gameOver ? 1 : 0);
        writeByte(saveData, 15, vibrateOn ? 1 : 0);
        // Recomputes the derived stats from the heroLevel levels. false leaves currentEnergy untouched.
        loadLevelTables(false);
        for (int n = 0; n < 12; n++) {
            writeByte(saveData, 37 + n, weaponLevels[n]);
        }
        // Stage 11 never writes the equipped weapon, so the stored one for that player is kept.
        if (stageIndex != 11) {
            if (playerIndex == 0) writeByte(saveData, 49, equippedWeapon);
            else writeByte(saveData, 50, equippedWeapon);
        }

        writeByte(saveData, 16, countZero);
        writeByte(saveData, 17, ammo);
        writeByte(saveData, 18, countTwo);
        writeByte(saveData, 19, countThree);
        writeByte(saveData, 20, combo2);
        for (int n = 0; n < 3; n++) {
            // Only enabled entries are written. For a false entry, whatever byte is already at
            // that offset stays.
            if (unlocked[n]) writeByte(saveData, 22 + n, 1);
        }
        writeInt(saveData, 51, cash);
        writeInt(saveData, 55, chestCount);
        writeByte(saveData, 63, armorOwned);
        writeByte(saveData, 64, armorTier);
        writeByte(saveData, 65, partnerJoined);
        syncSaveRecord(true);

        for (int n = 0; n < 12; n++) {
            if (weaponsOwned[n]) writeByte(saveData, 25 + n, 1);
            else writeByte(saveData, 25 + n, 0);
        }
    }

    public static void levelUp() {
        // Both players advance together, but only while the active player is below level 29. This
        // keeps heroLevel a valid table index and a byte in the save.
        if (heroLevel[playerIndex] < 29) {
            heroLevel[playerIndex]++;
            heroLevel[(playerIndex + 1) % 2]++;
        }
        heroExp[playerIndex] = 0;
        heroExp[(playerIndex + 1) % 2] = 0;
        levelUpFrame = 0;
        paused = false;
        levelUpShowing = true;
        loadLevelTables(true);
    }

    /**
     * The tables are indexed by heroLevel (1..29). baseMaxHp and chargePerTick step every 3 levels and
     * baseDefense every 5. For example, heroLevel 14 reads baseMaxHp[4] and baseDefense[2].
     */
    private static void loadLevelTables(boolean refill) {
        heroExpNeeded[0] = EXP_NEEDED[heroLevel[0]];
        heroExpNeeded[1] = EXP_NEEDED[heroLevel[1]];

        if (armorTier > 0) {
            // armorTier is 1-based, and a value of n adds armorHpBonus[n - 1] on top of the base
            // enemy value.
            energyMax[0] = baseMaxHp[heroLevel[0] / 3] + armorHpBonus[armorTier - 1];
            energyMax[1] = baseMaxHp[heroLevel[1] / 3] + armorHpBonus[armorTier - 1];
        } else {
            energyMax[0] = baseMaxHp[heroLevel[0] / 3];
            energyMax[1] = baseMaxHp[heroLevel[1] / 3];
        }
        armorValues[0] = baseDefense[heroLevel[0] / 5];
        armorValues[1] = baseDefense[heroLevel[0] / 5];
        chargeRate[0] = chargePerTick[heroLevel[0] / 3];
        chargeRate[1] = chargePerTick[heroLevel[0] / 3];
        levelAttack[0] = baseAttack[heroLevel[0]];
        levelAttack[1] = baseAttack[heroLevel[1]];
        rageGain[0] = ragePerHit[heroLevel[0]];
        rageGain[1] = ragePerHit[heroLevel[1]];
        if (refill) {
            // Only a level change or a purchase refills the active player's currentEnergy from energyMax.
            currentEnergy[playerIndex] = energyMax[playerIndex];
        }
    }

    /**
     * Tutorial step machine driven by tutorialStep, running from -1 up to 9. Each step advances
     * when the running script stops, and most steps restart the scripts for the next one.
     */
    private static void updateTutorial() {
        if (!triedUp) {
            player.spawnEffect(158, 6, 34, 302);
        }
        if (!triedLeft) {
            player.spawnEffect(158, 6, 36, 302);
        }
        if (!triedDown) {
            player.spawnEffect(158, 6, 35, 302);
        }
        if (!triedRight) {
            player.spawnEffect(158, 6, 37, 302);
        }
        if (tutorialHintTimer > 0 && tutorialStep != -1) {
            // Maps the objective to the actor state that shows its hint. Objective 2 picks 16 or
            // 17 by rageTried, and state 15 is never spawned.
            int hintState = 15 + tutorialStep;
            if (tutorialStep == 0) hintState = 15;
            else if (tutorialStep == 2) {
                if (rageTried) {
                    hintState = 16;
                } else {
                    hintState = 17;
                }
            }
            // The hint is spawned only when childSprite is not already showing it and the player is
            // not in states 6-8.
            if (player.childSprite == null || player.childSprite.state != hintState) {
                if (hintState != 15 && player.state != 6 && player.state != 7 && player.state != 8)
                    player.spawnIfEmpty(hintState, player.worldX, player.worldY);
            }
        }

        // Resources are zeroed every tick, so they are only available in the steps that set them
        // again below (250 in step 2, 300 boostCharge in step 3).
        rageGauge[playerIndex] = 0;
        boostCharge = 0;
        partnerCharge = 0;

        switch (tutorialStep) {
            case -1:
                Actor.lockTimer = 1;
                tutorialHintTimer = 30;
                tutorialStep += 1;
                triedUp = false;
                triedLeft = false;
                triedDown = false;
                triedRight = false;
                break;
            case 0:
                if (isJustPressed(16388)) {
                    triedUp = true;
                }
                if (isJustPressed(4112)) {
                    triedLeft = true;
                }
                if (isJustPressed(8256)) {
                    triedRight = true;
                }
                if (isJustPressed(33024)) {
                    triedDown = true;
                }
                // Movement is unlocked once all four inputs have been seen, and allPressed
                // keeps this from repeating.
                if (triedUp && triedLeft && triedDown && triedRight && allPressed == false) {
                    Actor.stopped = false;
                    Actor.lockTimer = 10;
                    allPressed = true;
                }
                if (Actor.stopped && allPressed == true) {
                    tutorialHintTimer = 30;
                    Actor.stopped = false;
                    tutorialStep += 1;
                    resetScripts();
                    startScript(tutorialStep);
                    Actor.lockTimer = 1;
                }
                break;
            case 1:
                if (Actor.stopped) {
                    Actor.stopped = false;
                    tutorialHintTimer = 30;
                    tutorialStep += 1;
                    resetScripts();
                    startScript(tutorialStep);
                    Actor.lockTimer = 1;
                }
                break;
            case 2:
                rageGauge[playerIndex] = 250;
                if (Actor.stopped) {
                    Actor.stopped = false;
                    tutorialStep += 1;
                    tutorialHintTimer = 30;
                    resetScripts();
                    startScript(tutorialStep);
                    Actor.lockTimer = 1;
                }
                break;
            case 3:
                boostCharge = 300;
                if (Actor.stopped) {
                    Actor.stopped = false;
                    tutorialStep = 4;
                    tutorialHintTimer = 30;
                    resetScripts();
                    startScript(4);
                    Actor.lockTimer = 1;
                }
                break;
            case 4:
                if (Actor.stopped) {
                    Actor.stopped = false;
                    tutorialHintTimer = 30;
                    // Step 4 jumps straight to objective 7 while starting script 5.
                    tutorialStep = 7;
                    resetScripts();
                    startScript(5);
                }
                break;
            case 5:
                boostCharge = 0;
                if (Actor.stopped) {
                    Actor.stopped = false;
                    tutorialStep += 1;
                    resetScripts();
                    startScript(tutorialStep);
                }
                break;
            case 6:
                if (Actor.stopped) {
                    Actor.stopped = false;
                    tutorialStep += 1;
                    resetScripts();
                    startScript(tutorialStep);
                }
                break;
            case 7:
                if (Actor.stopped) {
                    Actor.stopped = false;
                    tutorialStep += 1;
                    player.setState(0);
                }
                break;
            default:
                break;
        }
        // Script 8 is started exactly once, and then the screen changes after every script has
        // finished.
        if (tutorialStep == 8) {
            resetScripts();
            startScript(tutorialStep);
            tutorialStep += 1;
        }
        if (tutorialStep == 9 && !anyScriptRunning()) {
            setScreen(15);
        }
    }

    private static void drawText(Graphics g, String text, int x, int y, int format, int fontType) {
        drawGlyphs(text, x, y, format, fontType, -1);
    }

    private static void drawNumber(Graphics g, int value, int x, int y, int format, int fontType) {
        drawGlyphs(value + "", x, y, format, fontType, -1);
    }

    private static void drawGlyphs(String text, int x, int y, int format, int fontType, int buffer) {
        // glyph offset, glyph width, glyph height and letter spacing of the chosen font
        int[] info = new int[4];
        if (fontType == 0) {
            info[0] = 14;
            info[1] = 16;
            info[2] = 16;
            info[3] = 0;
        } else if (fontType == 1) {
            info[0] = 0;
            info[1] = 8;
            info[2] = 8;
            info[3] = 0;
        } else if (fontType == 2) {
            info[0] = 28;
            info[1] = 8;
            info[2] = 8;
            info[3] = -1;
        }

        // Aligns the string when an anchor other than top-left is given
        if ((format & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            measureText(text, info); // Sends values to measureText to size the string
            if ((format & Graphics.RIGHT) != 0) { // if its right-justified...
                x -= textWidth;
            } else if ((format & Graphics.HCENTER) != 0) { // if its center-justified...
                // Halves the width to centre the text. For example, a width of 30 shifts it left
                // by 15.
                x -= textWidth >> 1;
            }
            if ((format & Graphics.BOTTOM) != 0) {
                y -= textHeight;
            } else if ((format & Graphics.VCENTER) != 0) {
                y -= textHeight >> 1;
            }
        }
        int txtX = x;
        int txtY = y;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Digits map to frames offset + 0..9, and the symbols sit at offset + 10..14. For
            // example, with fontType 2, '7' draws frame 35 and '/' draws frame 40.
            int frame = c - '0' + info[0];
            if (c == '/') frame = info[0] + 12;
            else if (c == '+') frame = info[0] + 10;
            else if (c == '-') frame = info[0] + 11;
            else if (c == ':') frame = info[0] + 13;
            else if (c == '%') frame = info[0] + 14;
            // frameModules holds four entries per module reference, so frameOffsets[frame] << 2 finds
            // the first module of that glyph frame, and its low byte selects the width in
            // moduleWidths. Each glyph advances the pen by that width plus the font's letter
            // spacing.
            int module = sprites[20].frameModules[sprites[20].frameOffsets[frame] << 2] & 0xFF;
            sprites[20].drawFrame(graphics, frame, txtX, txtY, 0, 0, 0);
            txtX += (sprites[20].moduleWidths[module] & 0xFF) + info[3];
        }
    }

    private static void measureText(String text, int[] info) {
        textWidth = 0;
        textHeight = info[2];
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only '/' is remapped here, and it goes to frame 40 (font 2 offset 28 + 12). The
            // width is the sum of glyph advances, and the height is the font's glyph height.
            int frame = c - '0' + info[0];
            if (c == '/') frame = 28 + 12;
            int module = sprites[20].frameModules[sprites[20].frameOffsets[frame] << 2] & 0xFF;
            width += (sprites[20].moduleWidths[module] & 0xFF) + info[3];
        }
        if (width > textWidth) textWidth = width;
    }

    /**
     * part selects one value: 0 is the level base, 1 is weaponAttack[weapon], and 2 is the upgrade bonus. Any
     * other part gives the sum of all three in alt mode, otherwise just the base.
     */
    static int getAttack(int weapon, int part) {
        int level = heroLevel[playerIndex];
        int base = baseAttack[level];
        int reward = weaponAttack[weapon];
        // upgradeTable stores three values per upgrade level, and this reads the third. For
        // example, slot level 2 reads index 8.
        int bonus = upgradeTable[3 * getWeaponLevel(weapon, playerIndex) + 2];
        if (part == 0) {
            return base;
        } else if (part == 1) {
            return reward;
        } else if (part == 2) {
            return bonus;
        } else {
            if (Actor.altMode) return base + reward + bonus;
            return base;
        }
    }

private static void updateStoreMenu() {

    switch (armorShopStep) {
	    case 0:
	        graphics.setClip(0, 0, 240, 320);

	        // Test for changing screen state
	        if (isJustPressed(4112)) {
	            setScreen(33);
	        } else if (isJustPressed(8256)) {
	            setScreen(38);
	            menuIndex = 0;
	        } else if (isJustPressed(131072)) {
	            setScreen(8);
	        }

	        // Draw buttons
	        uiSprites.drawFrame(graphics, armorCursor + 125, 0, 0, 0, 0, 0);
	        uiSprites.drawAnimFrame(graphics, 3, frameCounter / 2 % 2, 113, 16, 0, 0, 0);
	        drawSoftKeyLabels(32, 33);

	        {

	            int curX      = 170;

	            // mark the items already purchased
	            if ((armorOwned & 0x02) != 0) {
	                uiSprites.drawFrame(graphics, 135, 66, 82, 0, 0, 0);
	            }
	            if ((armorOwned & 0x04) != 0) {
	                uiSprites.drawFrame(graphics, 135, 66, 119, 0, 0, 0);
	            }
	            if ((armorOwned & 0x08) != 0) {
	                uiSprites.drawFrame(graphics, 135, 66, 154, 0, 0, 0);
	            }
	            if ((armorOwned & 0x10) != 0) {
	                uiSprites.drawFrame(graphics, 135, 66, 191, 0, 0, 0);
	            }
	            if ((armorOwned & 0x20) != 0) {
	                uiSprites.drawFrame(graphics, 135, 66, 227, 0, 0, 0);
	            }

	            for (int i = 0; i < 5; i++) {
	                drawNumber(graphics, goldPrices[i], curX, 85 + (i * 37), 20, 2);
	            }
	        }

	        // Handle indicator movement
	        if (isJustPressed(16388)) {
	            // Wraps by menuCount, while the price column always draws five rows.
	            armorCursor--;
	            if (armorCursor < 0) {
	                armorCursor = menuCount - 1;
	            }
	        } else if (isJustPressed(33024)) {
	            armorCursor++;
	            if (armorCursor == menuCount) {
	                armorCursor = 0;
	            }
	        }
	        // test for cancel
	        else if (isJustPressed(131072)) {
	            armorShopStep--;
	        }
	        // test for ok
	        else if (isJustPressed(327712)) {

	            // Clears any popup left from an earlier visit so the purchase screen opens in
	            // normal mode.
	            dialogOpen = false;

	            // not purchased yet: go to the purchase screen
	            if ((armorOwned & (1 << (armorCursor + 1))) == 0) {
	                armorShopStep++;
	            }
	        }
	        break;

	    case 1:
	        uiSprites.drawFrame(graphics, armorCursor + 130, 0, 0, 0, 0, 0);
	        {
	            drawNumber(graphics, cash, 112, 210, 20, 2);
	            drawNumber(graphics, goldPrices[armorCursor], 112, 115, 20, 2);
	            String tip = "生命值增加" + armorHpBonus[armorCursor] + "点。";
	            drawOutlinedText(graphics, tip, 120, 175, 0xffffff, 0, 3);
	        }

	        // Draw the message box
	        if (dialogOpen) {
	            drawDialogBand();

	            drawWrappedText(graphics, dialogText, 120, 160, 17, 0x00ffffff, 0, 200, 100);
	            drawSoftKeyLabels(32, -1);

	            if (isJustPressed(327712)) {
	                // Here the popup came from one of two causes. If a better item is owned, OK
	                // only closes it. Otherwise money was short, and OK opens item text 3, whose
	                // cancel returns to screen 32.
	                if (armorTier > armorCursor + 1) {
	                    dialogOpen = false;
	                    return;
	                } else {
	                    exitCode = 3;
	                    setScreen(39);
	                    menuChoice = 8;
	                    resetTextState();

	                }
	            }
	            // Returns so the same key press is not handled again by the normal-mode branch
	            // below.
	            return;
	        } else										// normal mode
	        {
	            drawSoftKeyLabels(32, 33);

	            // test for cancel
	            if (isJustPressed(131072)) {
	                armorShopStep--;
	            }

	            // OK soft key
	            else if (isJustPressed(327712)) {
	                // already has better goods
	                if (armorTier > armorCursor + 1) {
	                    dialogOpen = true;
	                    dialogText = "您已经购买了更高级的装备，无需购买此装备！";
	                } // can afford it
	                else if (cash >= goldPrices[armorCursor]) {

	                	cash -= goldPrices[armorCursor];
	                    armorTier = armorCursor + 1;
	                    // Sets the same bit that case 0 tests, so a bought item is marked and the
	                    // purchase screen is not opened for it again.
	                    armorOwned |= 1 << armorTier;

	                    loadLevelTables(true);

	                    armorShopStep--;
	                }
	                // not enough money
	                else {
	                    dialogOpen = true;
	                    dialogText = "金钱不足！";

	                }
	            }
	        }
	        break;
		default:
			break;
    }

}

private static void drawItemText() {
    drawBackground();
    
    int curTextID = itemIndexes[exitCode];
    
    String msg = stringTable[0][curTextID];
    
    
    if (itemKind == 0) {
        // The markers are filled by successive calls. For itemKind 0, a value of 6 fills 6, 3, 2
        // and a value of 5 fills 5, 5, 1.
        msg = replaceMarker(msg, "X", String.valueOf(smsRoutes[exitCode]));
        
        if (smsRoutes[exitCode] % 2 == 0) {
            msg = replaceMarker(msg, "X", String.valueOf(smsRoutes[exitCode] / 2));
            msg = replaceMarker(msg, "X", String.valueOf(2));
        } else {
            msg = replaceMarker(msg, "X", String.valueOf(smsRoutes[exitCode]));
            msg = replaceMarker(msg, "X", String.valueOf(1));
        }
    } else if (itemKind == 1) {
        msg = replaceMarker(msg, "X", String.valueOf(smsFallbackRoutes[exitCode]));
        msg = replaceMarker(msg, "X", String.valueOf(1));
        msg = replaceMarker(msg, "X", String.valueOf(smsFallbackRoutes[exitCode]));
    }
    
    applyFont(graphics, bannerFont, 0);    
    graphics.setClip(0, 0,240,320);

    graphics.setClip(25, 45, 190, 160);
    int linesPerPage = 160 / lineHeight;
    // Keeps the page size at least 1 so the division below cannot divide by zero when lineHeight
    // exceeds 160.
    if (linesPerPage <= 0) {
        linesPerPage = 1;
    }

    // count the lines of the text
    String rest = msg;
    int lineCount = 0;
    // Runs once. The inner loop counts each break, and the line after the last break is counted
    // below. An empty message gives 0 lines and 0 pages.
    while (rest.length() > 0) {
        int breakAt = findLineBreak(rest, bodyFont, 190);
        while (breakAt > 0) {
            rest.substring(0, breakAt);
            rest = rest.substring(breakAt, rest.length());
            breakAt = findLineBreak(rest, bodyFont, 190);
            lineCount++;
        }
        rest = "";
        lineCount++;
    }
    int pages = lineCount / linesPerPage;
    // Rounds up: 17 lines at 8 per page gives 2 full pages plus 1, so 3 pages.
    pageCount = lineCount % linesPerPage == 0 ? pages : pages + 1;

    if (lineCount > linesPerPage) {
        String page;
        // The page end is estimated from a pixel budget: the box width less one character, times
        // lines per page, times the page index.
        offsetX = findLineBreak(msg, bodyFont, (190 - bodyFont.charWidth(stringTable[0][0].charAt(0))) * linesPerPage * pageIndex2);
        if (offsetX > 0) {
            page = msg.substring(offsetY, offsetX);
        } else {
            page = msg.substring(offsetY, msg.length());
        }
        drawParagraph(graphics, page, 25, 45, 20, 190);
    } else {
        drawParagraph(graphics, msg, 25, 45, 20, 190);
    }
    graphics.setClip(0, 0, 240, 320);

    String costMsg = "当前已发送" + getCounterValue(exitCode) + stringTable[0][256];
    drawWrappedLines(graphics, 0, costMsg, 120, 232, 17, 210, 3);

    drawSoftKeyLabels(32, 33);

    // next page
    if (isJustPressed(262144)) {

        pageIndex2++;
        // The next page starts where the current one ended.
        offsetY = offsetX;
        
        boolean finished;

        // if its the last page you're on
        if (pageIndex2 > pageCount) {
            resetTextState();
            finished = true;
        } else {
            finished = false;
        }

        // past the last page of the message
        if (finished) {
            delay = 30;
            Billing.sendSms(exitCode);

            setScreen(61);
        }
    } // back to where the text was opened from
    else if (isJustPressed(131072)) {
        // menuChoice records which screen opened the text. Choices 4 and 7 also release resources
        // before going to screen 2.
        if (menuChoice == 0) {
            setScreen(33);
        } else if (menuChoice == 1) {
            setScreen(38);
        } else if (menuChoice == 4) {
            releaseResources();
            setScreen(2);
        } else if (menuChoice == 6) {
            setScreen(8);
            captureNext = false;
        } else if (menuChoice == 7) {
            releaseResources();
            setScreen(2);
        } else if (menuChoice == 8) {
            setScreen(32);
        }
    }
}

private static void updateMainMenu() {
    uiSprites.drawFrame(graphics, 25, 0, 0, 0, 0, 0);
    
    uiSprites.drawAnimated(graphics, 3, 165, 16, 0, 0, 0, true);
    
    uiSprites.drawFrame(graphics, 154 + menuIndex, 0, 0, 0, 0, 0);
    
    // Draw soft key text
    drawSoftKeyLabels(32, 33);

    // test for key presses
    if (isJustPressed(4112)) {
        setScreen(32);
    } else if (isJustPressed(8256)) {
        setScreen(31);
    } else if (isJustPressed(16388)) {
        // Adds 3 before the modulo so moving up from 0 gives 2, not -1.
        menuIndex = (menuIndex - 1 + 3) % 3;
    } else if (isJustPressed(33024)) {
        menuIndex = (menuIndex + 1) % 3;
    } // test for ok
    else if (isJustPressed(327712)) {
        if (menuIndex == 0) {
            setScreen(33);
            weaponCursor = 5;
        } else if (menuIndex == 1) {
            exitCode = 3;
            setScreen(39);
            menuChoice = 1;
            resetTextState();
        } else if (menuIndex == 2) {
            exitCode = 1;
            setScreen(39);
            menuChoice = 1;
            resetTextState();
        }
    } 
    else if (isJustPressed(131072)) {
        setScreen(8);
    } 
    
}

private static void drawPanel() {

    try {
        // The panel sprite is loaded only on first use and then kept in sprites[12].
        if (sprites[12] == null) {
			openResource("/"+"2");	
	        sprites[12] = loadSprite(12);
			sprites[12].buildImages(0,0,0xffffffff,0xffffffff);
			closeStream();			
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    
    //dim background
    fillQuad(0x90000000, 0, 0, 240, 320);

    graphics.setColor(0xcccccc);
    // flashPhase steps by 5 and drops to 50 after passing 200. The alpha rises up to 125, then
    // falls as 200 - flashPhase. For example, 150 gives alpha 50.
    flashPhase += 5;
    if (flashPhase > 200) {
        flashPhase = 50;
    }
    
    // The phase goes into the top byte as alpha, over the grey 0xcccccc.
    if (flashPhase < 125) {
        //draw rectangles
        fillQuad(flashPhase << 24 | 0x00cccccc, centerX - 4, centerY - 4, boundsWidth + 8, 4);//-------top
        fillQuad(flashPhase << 24 | 0x00cccccc, centerX - 4, centerY, 4, boundsHeight);//-------left
        fillQuad(flashPhase << 24 | 0x00cccccc, centerX + boundsWidth, centerY, 4, boundsHeight);//---------right
        fillQuad(flashPhase << 24 | 0x00cccccc, centerX - 4, centerY + boundsHeight, boundsWidth + 8, 4);//-------bottom
    } else {        //draw rectangles
        fillQuad((200 - flashPhase) << 24 | 0x00cccccc, centerX - 4, centerY - 4, boundsWidth + 8, 4);//----------top
        fillQuad((200 - flashPhase) << 24 | 0x00cccccc, centerX - 4, centerY, 4, boundsHeight);//-------------left
        fillQuad((200 - flashPhase) << 24 | 0x00cccccc, centerX + boundsWidth, centerY, 4, boundsHeight);//------right
        fillQuad((200 - flashPhase) << 24 | 0x00cccccc, centerX - 4, centerY + boundsHeight, boundsWidth + 8, 4);//------bottom
    }

    int width;
    // Starts at 1 because frame 0 is drawn after the loop, on top of every part.
    for (int  i= 1; i < visitedRooms.length; i++) {
        if (visitedRooms[i] == 1) {
            sprites[12].drawAnimFrame( graphics, stageIndex, i, centerX, centerY, 0, 0, 0);

            if (i == currentRoom) {
                // blink the selected part
                short[] box = new short[4];
                sprites[12].animFrameBox(box, stageIndex, i, 0, 0, 0, 0);
                // Switches between the two reds every two ticks.
                if ((frameCounter % 4) > 1) {
                    graphics.setColor(0x00AD030C);
                } else {
                    graphics.setColor(0x00EB030C);
                }
                // Bounds are read as unsigned bytes, so values above 127 do not turn negative.
                graphics.fillRect(centerX + (box[0] & 0xFF), centerY + (box[1] & 0xFF), (box[2] & 0xFF) - (box[0] & 0xFF), (box[3] & 0xFF) - (box[1] & 0xFF));

            }
        }
    }

    sprites[12].drawAnimFrame(graphics,stageIndex, 0, centerX, centerY, 0, 0, 0);

    width = 200;

    // A tall region gets its marker at the right edge and its text 40 below. A wide one gets the
    // marker below the centre and the text 70 below.
    if (boundsHeight > boundsWidth) {
    	sprites[12].drawAnimFrame(graphics,13, 0, centerX + boundsWidth, centerY + (boundsHeight >> 1), 0, 0, 0);
        drawWrappedLines(GameEngine.graphics, 0xffffff, stringTable[0][199 + stageIndex], 120, centerY + boundsHeight + 40, 17, width, 100);
    } else {
    	sprites[12].drawAnimFrame(graphics,12, 0, 120, centerY + boundsHeight, 0, 0, 0);
        drawWrappedLines(GameEngine.graphics, 0xffffff, stringTable[0][199 + stageIndex], 120, centerY + boundsHeight + 70, 17, width, 100);
    }

    drawSoftKeyLabels(-1, 33);

    // back to the game
    if (isJustPressed(131072)) {
        setScreen(8);
    }
}


//Add an entity to be sorted by its Y position
private static void addToDrawQueue(Actor actor) {
    // test where to sort
    int index = 0;

    // The strict < places an actor after any with an equal worldY, so equal actors keep their
    // insertion order.
    while ((index < drawQueueCount) && (drawQueue[index].worldY < actor.worldY)) {
        index++;
    }

    // Shifts from the end so no entry is overwritten before it moves.
    for (int i = drawQueueCount; i > index; i--) {
        drawQueue[i] = drawQueue[i - 1];
    }

    // place it
    drawQueue[index] = actor;
    drawQueueCount++;

}

//Update all entities (includes player entity).
 
private static void updateActors() {
	
    // update the player
    player.updateMonster();

    // A rider is stepped right after its carrier.
    if (player.childSprite != null) {
        player.childSprite.updateMonster();
    }

    // Cleared before the actor steps, so it reflects only this frame's updates.
    Actor.exitReached = false;

    // update all enitities
    for (int i = 0; i < actorCount; i++) {
        if (actors[i] != null) {
            // no update for flagged actors
            if (((actors[i].flags & 0x100) != 0)) {
                // Actors with flag 0x100 are skipped entirely.
                ;
            } // only near actors, or those flagged to always update
            else if (((actors[i].distance < 2) && ((actors[i].flags & 0x20) == 0))
                    || ((actors[i].flags & 0x10) != 0)) {
                actors[i].updateMonster();

                // The slot is tested again after stepping, before its rider is read.
                if (actors[i] != null) {
                    // update the rider too
                    if (actors[i].childSprite != null) {
                        actors[i].childSprite.updateMonster();
                    }
                }
            }
        }
    }
}

    public static void incrementCounter(int index)
    {
        playStats[index]++;
    }

    private static void clearCounters()
    {
        // playStats needs at least five slots.
        for(int i = 0; i < 5; i++)
            playStats[i] = 0;

    }

    private static void render()
    {
        // The world is drawn into the buffer. Actor.graphics and directGraphics must be switched
        // along with graphics so that actor sprites and ARGB fills land on the same target.
        savedGraphics = graphics;
        graphics = bufferGraphics;
        Actor.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        if(specialFlash)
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
        if(specialWhiteout)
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
            if(shakeOffset != 0)
                startY -= shakeOffset;
            // Integer division truncates toward zero, so a negative startY is shifted one tile
            // down first to make tileY round toward minus infinity. With startY -5, tileY becomes
            // -25/20 = -1 rather than 0.
            if(startY < 0)
                startY -= 20;
            int tileX = startX / 20;
            int tileY = startY / 20;
            int endTileX = (startX + 240 - 1) / 20;
            // The shift is undone so that offsetY keeps the true sub-tile offset. With startY -5
            // and tileY -1, offsetY starts at -20 + 5 = -15.
            if(startY < 0)
                startY += 20;
            int endTileY = (startY + 320 - 1) / 20;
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
                        int flipByte = bgTileFlags[index >> 2] & 0xff;
                        // Shift binds looser than minus, so this is (3 - (index & 3)) << 1. Tile 0
                        // of a byte takes bits 7-6 and tile 3 takes bits 1-0; index 5 reads byte 1
                        // shifted by 4.
                        int flipBits = flipByte >> (3 - (index & 3) << 1) & 3;
                        if(flipBits != 0)
                        {
                            // These are the MIDP Sprite transform values: bit 0 gives 2 (mirror),
                            // bit 1 gives 1 (mirror rotated 180), and both give 3 (rotate 180).
                            if((flipBits & 1) != 0)
                                rotation = 2;
                            if((flipBits & 2) != 0)
                                rotation |= 1;
                        }
                        // The atlas holds 20-pixel tiles row by row. With a 100-pixel-wide image,
                        // tile 7 is read from (40, 20).
                        int srcX = tile * 20 % bgTileImage.getWidth();
                        int srcY = (tile * 20 / bgTileImage.getWidth()) * 20;
                        graphics.drawRegion(bgTileImage, srcX, srcY, 20, 20, rotation, offsetX, offsetY, 20);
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
            resetClip(0, 0, 240, 320);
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
                    if(index >= 0 && index < fgTileIndexes.length && (fgTileIndexes[index] & 0xff) != 255) {
                        int rotation = 0;
                        int tile = fgTileIndexes[index] & 0xff;
                        int flipByte = fgTileFlips[index >> 2] & 0xff;
                        int flipBits = flipByte >> (3 - (index & 3) << 1) & 3;
                        // Without prebuilt frames, bit 0 gives 1 and bit 1 gives 2, the reverse of
                        // the drawRegion branch below. Changing one mapping does not change the
                        // other.
                        if(tileSprite.images == null)
                        {
                            if(flipBits != 0)
                            {
                                if((flipBits & 1) != 0)
                                    rotation = 1;
                                if((flipBits & 2) != 0)
                                    rotation |= 2;
                            }
                            tileSprite.drawModule(graphics, tile, offsetX, offsetY, rotation);
                        } else
                        {
                            if(flipBits != 0)
                            {
                                if((flipBits & 1) != 0)
                                    rotation = 2;
                                if((flipBits & 2) != 0)
                                    rotation |= 1;
                            }
                            graphics.drawRegion(tileSprite.images[tileSprite.palette][tile], 0, 0, 20, 20, rotation, offsetX, offsetY, 20);
                        }
                    }
                    offsetY += 20;
                    y++;
                }
                offsetX += 20;
            }

        }
        if(screenState == 65 && closeUpStep == 0)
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
                    fillQuad(rgba, 0, 0, 240, 320);
                    break;

                case 2: // '\002'
                    // Alpha rises by fadeLevel each frame until it passes 255. With fadeLevel 50
                    // that is six frames, and then closeUpStep moves off 0, which stops this block.
                    fadeAlpha += fadeLevel;
                    if(fadeAlpha > 255)
                    {
                        fadeAlpha = 255;
                        fadeTimer = 0;
                        fadeState = 0;
                        if(screenState == 65)
                        {
                            closeUpStep++;
                            player.childSprite = null;
                        }
                    }
                    rgba = fadeAlpha << 24;
                    fillQuad(rgba, 0, 0, 240, 320);
                    break;
                }
            }
        }
        resetClip(0, 0, 240, 320);
        drawQueueCount = 0;
        for(int i = 0; i < actorCount; i++)
        {
            // An actor is skipped if it is null or is a kind 2 or kind 146 actor. It is also
            // skipped if it is out of range, unless flag 0x10 or flag 0x100 keeps it drawn.
            if(actors[i] == null || !actors[i].isInRange() && (actors[i].flags & 0x10) == 0 && (actors[i].flags & 0x100) == 0 || actors[i].kind == 2 || actors[i].kind == 146)
                continue;
            addToDrawQueue(actors[i]);
        }

        if(anyScriptRunning())
        {
            for(int i = 0; i < transientCount; i++)
                if(transientEntities[i] != null && transientEntities[i].isInRange() && (transientEntities[i].flags & 0x80) == 0)
                    addToDrawQueue(transientEntities[i]);

        }
        if((player.flags & 0x80) == 0)
            addToDrawQueue(player);
        if(partnerActive)
            addToDrawQueue(partnerActor);
        // Drawing follows the order that addToDrawQueue built. A linked sprite is drawn under its actor,
        // and a held target is drawn over it.
        for(int i = 0; i < drawQueueCount; i++)
        {
            Actor current = drawQueue[i];
            if(current.linkedSprite != null)
                current.linkedSprite.updateAndRender();
            current.updateAndRender();
            if(current.childSprite != null && current.childSprite.isInRange() && (current.childSprite.flags & 0x80) == 0)
                current.childSprite.updateAndRender();
            // Damage text rises as damageTextTimer falls by 5 each frame, ending at damageTextY - 30. A
            // damageTextTimer of 20 shows for four frames.
            if(isEnemy(drawQueue[i]))
            {
                if(current.damageTextTimer > 0)
                {
                    current.damageTextTimer -= 5;
                    drawNumber(graphics, current.damageDealt, current.worldX - cameraX, (current.damageTextY - 30 + current.damageTextTimer) - cameraY, 20, 2);
                }
                continue;
            }
            if(current.kind == 100)
            {
                if(partnerTicks > 0)
                    drawText(graphics, String.valueOf(partnerTicks), current.worldX - cameraX, current.worldY - cameraY, 20, 2);
                continue;
            }
            if(current.kind != 0)
                continue;
            String t = null;
            int color = 0;
            // Only actors of kind 0 show the popup queue. The loop stops at the first entry still
            // below 95 pixels of rise, so each popup waits until the one before it has risen that
            // far.
            for(int j = 0; j < popupCount; j++)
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
                for(int j = 0; j < popupCount - 1; j++)
                {
                    popupValues[j] = popupValues[j + 1];
                    popupOffsets[j] = popupOffsets[j + 1];
                    popupTypes[j] = popupTypes[j + 1];
                }

                popupCount--;
            }

        }

        switch(ActionTables.stageAmbience[stageIndex])
        {
        case 1: // '\001'
            drawAnimations();
            break;

        case 2: // '\002'
            updateParticles();
            break;

        case 3: // '\003'
            drawWeather(graphics, 0x00ffffff);
            break;

        default:
            break;
        }
        // The snapshot is cut from the finished buffer before compositing. Below, it is scaled by
        // 25600 / closeUpZoom, so closeUpZoom must not be 0: a closeUpZoom of 100 gives 256.
        if(closeUpActive)
        {
            computeViewport();
            snapshotImage = Image.createImage(frameImage, clipX, clipY, clipWidth, clipHeight, 0);
        }
        // The whole 240x320 frame is read back, tinted and written into the buffer. A failure is
        // only printed, and the untinted frame is shown.
        if(captureNext)
        {
            try
            {
                int imgData[] = new int[240 * 320];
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
        if(closeUpActive)
        {
            graphics.drawImage(scaleImage(snapshotImage, 25600 / closeUpZoom, 255), 0, 0, 0);
        } else
        {
            graphics.drawImage(frameImage, 0, 0, 0);
        }
        if(!anyScriptRunning() && screenState != 21 && screenState != 65)
        {
            if(stageIndex != 10 && stageIndex != 100 && !closeUpShowing)
            {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                // hudOffsetY is zeroed on every frame, so all HUD offsets that add it stay fixed.
                hudOffsetY = 0;
                sprites[7].drawFrame(graphics, 45, 0, hudOffsetY, 0, 0, 0);
                if(playerIndex == 0)
                    sprites[7].drawFrame(graphics, 24, 0, 4 + hudOffsetY, 0, 0, 0);
                else
                    sprites[7].drawFrame(graphics, 0, 0, 4 + hudOffsetY, 0, 0, 0);
                drawText(graphics, heroLevel[playerIndex] <= 9 ? "0" + heroLevel[playerIndex] : heroLevel[playerIndex] + "", 42, 49 + hudOffsetY, 20, 1);
                // Bar widths are scaled clips over a full-width sprite. An energy of 50 out of 100
                // shows 34 of 68 pixels, and energyMax must not be 0.
                graphics.setClip(47, 16 + hudOffsetY, (68 * currentEnergy[playerIndex]) / energyMax[playerIndex], 8);
                sprites[7].drawFrame(graphics, 1, 47, 16 + hudOffsetY, 0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                // chargeGauge fills out of 300, and every third frame the bar flashes yellow from 100,
                // red from 200 and white at exactly 300.
                graphics.setClip(51, 28 + hudOffsetY, (68 * chargeGauge[playerIndex]) / 300, 8);
                sprites[7].drawFrame(graphics, 2, 51, 28 + hudOffsetY, 0, 0, 0);
                if(frameCounter % 3 == 0)
                    if(chargeGauge[playerIndex] == 300)
                    {
                        graphics.setColor(0x00ffffff);
                        graphics.fillRect(51, 28 + hudOffsetY, 68, 8);
                    } else
                    if(chargeGauge[playerIndex] >= 200)
                    {
                        graphics.setColor(0xff0000);
                        graphics.fillRect(51, 28 + hudOffsetY, 68, 8);
                    } else
                    if(chargeGauge[playerIndex] >= 100)
                    {
                        graphics.setColor(0xffff00);
                        graphics.fillRect(51, 28 + hudOffsetY, 68, 8);
                    }
                graphics.setClip(0, 0, 240, 320);
                graphics.setClip(48, 40 + hudOffsetY, (65 * rageGauge[playerIndex]) / 250, 5);
                sprites[7].drawFrame(graphics, 4, 48, 40 + hudOffsetY, 0, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                sprites[7].drawFrame(graphics, 44, 0, 289, 0, 0, 0);
                if((stageIndex != 11 || tutorialStep == 2) && rageGauge[playerIndex] == 250)
                {
                    sprites[7].drawFrame(graphics, 28, 61, 298, 0, 0, 0);
                } else
                {
                    sprites[7].drawFrame(graphics, 33, 61, 298, 0, 0, 0);
                }
                if(stageIndex == 11 && tutorialStep != 4)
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
                if(stageIndex != 11 || tutorialStep == 4)
                {
                    // While partnerJoined is 0, partnerCharge is zeroed on every frame, so this icon stays empty.
                    if(partnerJoined == 0)
                        partnerCharge = 0;
                    ammoReady = false;
                    if(!partnerActive && partnerCharge >= 2400)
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
                    // partnerCharge fills out of 2400. At 1200 the icon shows 10 of 21 pixels.
                    graphics.setClip(136, 298, 23, (21 * partnerCharge) / 2400);
                    sprites[7].drawFrame(graphics, 31, 136, 298, 0, 0, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                if(stageIndex != 11)
                    sprites[7].drawFrame(graphics, 32, 161, 298, 0, 0, 0);
                else
                    sprites[7].drawFrame(graphics, 37, 161, 298, 0, 0, 0);
                // While hitEffectFrames is above 0, the hit effect follows the player, and hitEffectFrames drops by
                // one each frame.
                if(hitEffectFrames > 0)
                {
                    hitEffect.worldX = player.worldX;
                    hitEffect.worldY = player.worldY;
                    hitEffect.draw(cameraX, cameraY);
                    hitEffect.advanceFrame();
                    hitEffectFrames--;
                }
                if(bossActor != null)
                {
                    int maxHealth = bossActor.maxHealth;
                    sprites[7].drawFrame(graphics, bossActor.hudFrame, 135, 0, 0, 0, 0);
                    graphics.setClip(150, 27, 80, 7);
                    sprites[7].drawFrame(graphics, 8, 150, 27, 0, 0, 0);
                    // The boss bar spans 80 pixels. Half health shows 40, and maxHealth must not
                    // be 0.
                    graphics.setClip(150, 27, (80 * bossActor.health) / maxHealth, 7);
                    sprites[7].drawFrame(graphics, 9, 150, 27, 0, 0, 0);
                    graphics.setClip(0, 0, 240, 320);
                }
                // A combo lapses once more than 2000 ms separate the frame start from the last
                // combo time. bestCombo is updated before the count is shown.
                if(Math.abs(frameStartTime - comboTime) > 2000L)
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
                    drawText(graphics, bannerText, bannerX, 270, 20);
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
            if(zoneActor != null)
            {
                int h = 320;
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
            drawText(graphics, "按5键跳过", 120, 320 - (lineHeight >> 1) - lineHeight, 17);
        }
        updateTransition();
        if(stageIndex == 10 && screenState != 21)
            drawSoftKeyLabels(-1, 33);
        // displayMode advances 80 per frame, from 0 through 80, 160, 240 and 320, and then rests at
        // -1. A negative value means the slot is idle.
        int dy = 80;
        if(displayMode >= 0)
        {
            if(displayMode <= 240)
                displayMode += dy;
            else
                displayMode = -1;
        }
        if(stageIndex == 10 && anyScriptRunning())
        {
            if(fadeCountdown > 0)
            {
                // The white overlay fades over five frames at alpha 204, 153, 102, 51 and 0.
                int alpha = --fadeCountdown * 255 / 5;
                int color = alpha << 24;
                color |= 0xffffff;
                fillQuad(color, 0, 0, 240, 320);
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
            updateParticles(1);
            break;

        default:
            break;

        case 0: // '\0'
            updateParticles(0);
            break;
        }
    }

   public static boolean usesStagePalette(int key) {
      return key == 4 || key == 25 || key == 26 || key == 27 || key == 30;
   }

   public static boolean isEnemy(Actor actor) {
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
         loadingText = stringTable[0][textIndex];

         try {
            openResource("/2");
            lastImage = randomRange(0, 10);
            if (itemImages == null) {
               itemImages = new Image[10];
            }

            // The sheet is loaded only to pull out one frame image. It is dropped right after so
            // it does not stay in memory.
            sprites[27] = loadSprite(27);
            sprites[27].buildImages(0, lastImage, lastImage, -1);
            itemImages[lastImage] = sprites[27].images[0][lastImage];
            sprites[27] = null;
            closeStream();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      graphics.setClip(0, 0, 240, 320);
      // Phases by frameCounter: the progress screen runs up to loadStage + 1, then a 9-frame
      // slide, then the title animation.
      if (frameCounter <= loadStage + 1) {
         // 加载阶段：显示进度条 + 加载提示文字
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         int progress = frameCounter;
         int duration = transitionDuration;
         if (stageIndex == 10) {
            // 第10关：滚动显示长文本
            graphics.setClip(0, 50, 240, 170);
            String storyText = stringTable[0][285];
            int areaWidth = 200;
            drawWrappedLines(graphics, 16777215, storyText, 25, scrollY, 20, areaWidth, 100);
            // The text scrolls up in step with progress. For example, with charWidth 10 there are
            // 20 characters per line, so 400 characters make 20 lines; at half progress, scrollY
            // = 220 - 12 * lineHeight.
            scrollY = 220 - lineHeight * (progress * (storyText.length() / (areaWidth / charWidth)) / duration + 2);
            graphics.setClip(0, 0, 240, 320);
         } else {
            if (itemImages[lastImage] != null) {
               graphics.drawImage(itemImages[lastImage], 120, 125, 33);
            }

            drawWrappedLines(graphics, 16777215, loadingText, 30, 140, 20, 190, 3);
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
         titleOffsetY = -1;
      } else if (frameCounter <= loadStage + 10) {
         // 加载完成后的短暂过渡
         slideOffset += 25;
         // On the last slide frame the title animation restarts, and titleOffsetY is set to 5 so
         // the title can settle.
         if (frameCounter == loadStage + 10) {
            titleActor.setState(2);
            titleActor.frameIndex = 0;
            titleActor.frameTick = 0;
            titleOffsetY = 5;
         }
      } else {
         // 显示关卡标题动画与按键提示
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         titleActor.draw(0, 0);
         titleActor.advanceFrame();
         if (titleActor.isAnimationDone()) {
            titleActor.sheet.drawFrame(graphics, stageIndex, 120, 128 - titleOffsetY, 0, 0, 0);
            // The title moves down 1 px every other frame until titleOffsetY reaches 0. Only then
            // does the key prompt blink, 5 frames on and 5 off.
            if (titleOffsetY > 0 && frameCounter % 2 == 0) {
               --titleOffsetY;
            }
         }

         if (titleOffsetY == 0 && frameCounter % 10 < 5) {
            uiSprites.drawFrame(graphics, 60, 0, 0, 0, 0, 0);
         }
      }

      // Stages 10 and 11 advance without a key press. Other stages wait for the title to settle
      // and for a press.
      if (loadStage(frameCounter) && (stageIndex == 10 || titleOffsetY == 0 && hasPressed() || stageIndex == 11)) {
         // 切换到游戏场景
         overlaySprite = null;
         enterLevel();
         letterboxSize = 160;
         letterboxTarget = 0;
         message = null;
         // A stage with a graph entry goes to screen 52. Otherwise screen 21 is used when openDialog
         // succeeds, and screen 8 when it does not.
         if (ActionTables.stageGraph[stageIndex][0] != -1) {
            setScreen(52);
         } else if (openDialog(1, 1, ActionTables.stageMessageIds[stageIndex << 2], ActionTables.stageMessageIds[(stageIndex << 2) + 1])) {
            setScreen(21);
         } else {
            setScreen(8);
         }

         // -1 means the stage has no start script.
         if (ActionTables.stageScripts[stageIndex] != -1) {
            startScript(ActionTables.stageScripts[stageIndex]);
         }
      }

      System.gc();
   }

   private static void drawMenu(int[] items) {
      int offset;
      if (items == pauseMenu) {
         // For the load menu, the frame drawn is 9 + menuIndex.
         offset = 9;
      } else {
         offset = -100;
      }

      if (items == shortMenuFrames || items == altMenuFrames || items == mainMenuFrames) {
         // Without a backdrop nothing is drawn, not even the soft-key labels.
         if (backdrop == null) {
            return;
         }

         // 背景图层
         backdrop.drawAnimFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
         backdrop.drawAnimFrame(graphics, 1, 0, 120, 160, 0, 0, 0);
         backdrop.drawAnimFrame(graphics, 2, 0, 120, 160, 0, 0, 0);
         uiSprites.drawFrame(graphics, 144, 5, 180, 0, 0, 0);
         uiSprites.drawAnimated(graphics, 21, 53, 260, 0, 0, 0, true);
         uiSprites.drawAnimated(graphics, 20, 168, 260, 0, 0, 0, true);
         // At 28 px per frame starting from 5, the position goes 5, -23, -51, -79, so the slide
         // lasts three frames. The incoming item is drawn 100 px to the right of the outgoing one.
         if (slidingLeft) {
            graphics.setClip(78, 200, 75, 75);
            uiSprites.drawFrame(graphics, items[prevMenuIndex], slideX, 180, 0, 0, 0);
            uiSprites.drawFrame(graphics, items[menuIndex], slideX + 100, 180, 0, 0, 0);
            slideX -= 28;
            if (slideX < -75) {
               slidingLeft = false;
            }

            graphics.setClip(0, 0, 240, 320);
         } else if (slidingRight) {
            graphics.setClip(78, 200, 75, 75);
            uiSprites.drawFrame(graphics, items[prevMenuIndex], slideX, 180, 0, 0, 0);
            uiSprites.drawFrame(graphics, items[menuIndex], slideX - 100, 180, 0, 0, 0);
            slideX += 28;
            // The position goes 5, 33, 61, 89, so this slide also ends after three frames.
            if (slideX > 85) {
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
      } else if (items == pauseMenu) {
         uiSprites.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
         uiSprites.drawAnimFrame(graphics, 2, frameCounter / 3 % 2, 0, 0, 0, 0, 0);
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

      // Navigation is ignored while a slide is running. Only shortMenuIds and altMenuIds animate,
      // starting the slide at x = 5.
      if (isJustPressed(4112) && !slidingRight && !slidingLeft) {
         if (items == shortMenuIds || items == altMenuIds) {
            prevMenuIndex = menuIndex;
            slidingRight = true;
            slideX = 5;
         }

         --menuIndex;
         if (menuIndex < 0) {
            // The index wraps around at both ends of the list.
            menuIndex = items.length - 1;
         }
      } else if (isJustPressed(8256) && !slidingRight && !slidingLeft) {
         if (items == shortMenuIds || items == altMenuIds) {
            prevMenuIndex = menuIndex;
            slidingLeft = true;
            slideX = 5;
         }

         ++menuIndex;
         if (menuIndex >= items.length) {
            menuIndex = 0;
         }
      }

      // This second pair of keys moves the index the same way but never starts a slide.
      if (isJustPressed(16388) && !slidingRight && !slidingLeft) {
         if (items == shortMenuIds || items == altMenuIds) {
            prevMenuIndex = menuIndex;
            slideX = 5;
         }

         --menuIndex;
         if (menuIndex < 0) {
            menuIndex = items.length - 1;
         }
      } else if (isJustPressed(33024) && !slidingRight && !slidingLeft) {
         if (items == shortMenuIds || items == altMenuIds) {
            prevMenuIndex = menuIndex;
            slideX = 5;
         }

         ++menuIndex;
         if (menuIndex >= items.length) {
            menuIndex = 0;
         }
      } else if (isJustPressed(327712)) {
         if (items == confirmMenu) {
            if (messageId == 35) {
               setScreen(11);
            } else if (messageId == 27) {
               releaseResources();
               setScreen(2);
            } else if (messageId == 174) {
               resetGameData();
               setScreen(9);
            }
         } else if (items != shortMenuIds && items != altMenuIds && items != mainMenuIds || slidingLeft || slidingRight) {
            if (items == pauseMenu) {
               if (items[menuIndex] == 46) {
                  setScreen(8);
               } else if (items[menuIndex] == 18) {
                  messageId = 27;
                  setScreen(48);
               } else if (items[menuIndex] == 31) {
                  setScreen(3);
               } else if (items[menuIndex] == 33) {
                  setScreen(5);
               } else if (items[menuIndex] == 35) {
                  messageId = 35;
                  setScreen(48);
               }
            }
         } else if (items[menuIndex] == 28) {
            if (noSaveRecord) {
               resetGameData();
               setScreen(9);
            } else {
               messageId = 174;
               setScreen(48);
            }
         } else if (items[menuIndex] == 29) {
            if (noSaveRecord) {
               resetGameData();
            } else {
               // 从存档数据恢复进度
               heroLevel[0] = saveData[0];
               heroLevel[1] = saveData[1];
               heroExp[0] = readShort(saveData, 2);
               heroExp[1] = readShort(saveData, 4);
               kills[0] = readShort(saveData, 6);
               kills[1] = readShort(saveData, 8);
               stageIndex = saveData[12];
               isFirstRun = saveData[13] == 1;
               gameOver = saveData[14] == 1;
               vibrateOn = saveData[15] == 1;

               for (int i = 0; i < weaponLevels.length; ++i) {
                  weaponLevels[i] = saveData[i + 37];
               }

               countZero = saveData[16];
               ammo = saveData[17];
               countTwo = saveData[18];
               countThree = saveData[19];
               combo2 = saveData[20];
               chestCount = readInt(saveData, 19);

               for (int i = 0; i < 3; ++i) {
                  unlocked[i] = saveData[i + 22] > 0;
               }

               cash = readInt(saveData, 51);
               chestCount = readInt(saveData, 55);
               armorOwned = saveData[63];
               armorTier = saveData[64];
               partnerJoined = saveData[65];
               loadLevelTables(false);

               // This loop only ever sets flags to true, so flags already set before loading stay
               // set.
               for (int i = 0; i < 12; ++i) {
                  if (saveData[i + 25] > 0) {
                     weaponsOwned[i] = true;
                  }
               }
            }

            // The cheat goes to stage select (screen 50). Otherwise, when isFirstRun is false the
            // stage is forced to 11.
            if (cheatEnabled) {
               showLevelTitles = false;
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
            exitUrl = PlatformHost.getExitUrl();
            setScreen(63);
         } else if (items[menuIndex] == 33) {
            setScreen(5);
         } else if (items[menuIndex] == 31) {
            setScreen(3);
         } else if (items[menuIndex] == 34) {
            setScreen(6);
         } else if (items[menuIndex] == 35) {
            messageId = 35;
            setScreen(48);
         }
      } else if (isJustPressed(131072) && items == confirmMenu) {
         if (messageId == 35) {
            if (lastScreen == 14) {
               menuIndex = 0;
            }

            setScreen(lastScreen);
         } else if (messageId == 27) {
            if (lastScreen == 14) {
               menuIndex = 0;
            }

            setScreen(lastScreen);
         } else if (messageId == 174) {
            if (lastScreen == 14) {
               menuIndex = 0;
            }

            setScreen(lastScreen);
         }
      }
   }

   private static void computeViewport() {
      int width = 240 * closeUpZoom / 100;
      int height = 320 * closeUpZoom / 100;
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

      return Image.createRGBImage(imageData, destW, destH, true);
   }

   private static void drawWaveBackground(Graphics graphics) {
      // The amplitude drops by 8 each frame and stops once it reaches 0 or below, so the wave dies
      // out.
      waveOffset -= 10;
      if (waveAmplitude > 0) {
         waveAmplitude -= 8;
      }

      for (int y = 0; y < 320; ++y) {
         int shift = sinLookup(90 - ((y << 3) + waveOffset)) * waveAmplitude * 30 >> 16;
         // Each row is clipped to 1 px and drawn shifted. The uncovered strip is filled from the
         // opposite edge so the row wraps around.
         graphics.setClip(0, y, 240, 1);
         graphics.drawImage(tempImage, shift, 0, 20);
         if (shift > 0) {
            graphics.setClip(0, y, shift, 1);
            graphics.drawImage(tempImage, shift - 240, 0, 20);
         } else {
            graphics.setClip(shift + 240, y, -shift, 1);
            graphics.drawImage(tempImage, shift + 240, 0, 20);
         }
      }

      ++stateTimer;
   }

   private static void updateParticles(int mode) {
      if (effectActive) {
         --spawnCooldown;
         int maxParticles = 15;
         if (mode == 0) {
            maxParticles = 20;
         }

         // Slots are created lazily. particles must have at least 20 entries for mode 0.
         for (int i = 0; i < maxParticles; ++i) {
            if (particles[i] == null) {
               particles[i] = new Actor();
               particles[i].sheet = particleSprite;
               int state;
               if (mode == 0) {
                  state = randomRange(0, 3);
                  particles[i].velX = randomRange(-3, 3);
                  particles[i].velY = randomRange(-1, -3);
               } else {
                  state = randomRange(3, 5);
                  particles[i].velX = randomRange(-4, 4);
                  particles[i].velY = randomRange(-3, -4);
               }

               particles[i].setState(state);
               particles[i].worldX = cameraX + randomRange(0, 240);
               particles[i].worldY = cameraY + randomRange(240, 320);
               ++activeParticles;
            } else if (particles[i].worldX - cameraX <= 240 && particles[i].worldX - cameraX >= 0 && particles[i].worldY - cameraY <= 320 && particles[i].worldY - cameraY >= 0) {
               particles[i].worldX += particles[i].velX;
               particles[i].worldY += particles[i].velY;
               particles[i].draw(cameraX, cameraY);
               particles[i].advanceFrame();
               if (particles[i].worldX - cameraX > 240 || particles[i].worldX - cameraX < 0 || particles[i].worldY - cameraY > 320 || particles[i].worldY - cameraY < 0) {
                  --activeParticles;
               }
            } else if (spawnCooldown < 0 && activeParticles < maxParticles) {
               int state;
               if (mode == 0) {
                  state = randomRange(0, 3);
                  particles[i].velX = randomRange(-3, 3);
                  particles[i].velY = randomRange(-1, -3);
               } else {
                  state = randomRange(3, 5);
                  particles[i].velX = randomRange(-4, 4);
                  particles[i].velY = randomRange(-3, -4);
               }

               particles[i].setState(state);
               ++activeParticles;
               spawnCooldown = randomRange(1, 10);
               particles[i].worldX = cameraX + randomRange(0, 240);
               particles[i].worldY = cameraY + randomRange(240, 320);
            }
         }
      }
   }

   private static void resetCombo() {
      objectsBroken = 0;
      hitEffect = new Actor();
      // sprites[6] must already be loaded before this runs.
      hitEffect.sheet = sprites[6];
      hitEffect.setState(12);
      hitEffectFrames = 0;
      comboCount = 0;
      comboTime = 0L;
      bossActor = null;
   }

   public static void setBonusActor(Actor actor) {
      bonusActor = actor;
      if (actor.offsetY > 0) {
         // timeLimit is in seconds; for example, 30 gives 30000 ms. A value of 0 or less means no
         // limit.
         countdown = bonusActor.offsetY * 1000;
      } else {
         countdown = 0;
      }

      // -1 表示没有该目标
      if (bonusActor.targetIdA != -1) {
         targetADefeated = false;
      } else {
         targetADefeated = true;
      }

      if (bonusActor.targetIdB != -1) {
         targetBDefeated = false;
      } else {
         targetBDefeated = true;
      }

      if (bonusActor.targetIdC != -1) {
         targetCDefeated = false;
      } else {
         targetCDefeated = true;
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
         bannerEnd = bannerText.length() * charWidth;
         idleTicks = 0;
      }
   }

   // 分步加载关卡背景图层
   private static void loadStageLayer(int step) {
      if (step == 0) {
         openResource("/17");
         tileSprite = loadSprite(ActionTables.stageSheets[stageIndex << 1]);
         return;
      }

      if (step == 1) {
         // stageSheets holds two entries per stage, background then foreground. -1 means the stage
         // has no foreground.
         if (ActionTables.stageSheets[(stageIndex << 1) + 1] != -1) {
            bgTileSprite = loadSprite(ActionTables.stageSheets[(stageIndex << 1) + 1]);
         }

         closeStream();
         return;
      }

      if (step == 2) {
         tileSprite.setPalette(ActionTables.stageFrameSets[stageIndex]);
         tileSprite.buildImages(ActionTables.stageFrameSets[stageIndex], 0, -1, -1);
         tileSprite.setPalette(ActionTables.stageFrameSets[stageIndex]);
         tileSprite.releaseData();
         return;
      }

      // When there is no foreground, bgTileImage keeps its previous value.
      if (step == 3 && bgTileSprite != null) {
         bgTileSprite.setPalette(ActionTables.stageFrameSets[stageIndex]);
         bgTileSprite.buildImages(ActionTables.stageFrameSets[stageIndex], 0, -1, -1);
         bgTileSprite.setPalette(ActionTables.stageFrameSets[stageIndex]);
         bgTileSprite.releaseData();
         bgTileImage = bgTileSprite.images[ActionTables.stageFrameSets[stageIndex]][0];
      }
   }

   public static Actor findNearestTarget(boolean isLeft) {
      Actor nearest = null;
      // The search starts from the map's edge on that side (0, or the right edge at 20 pixels per
      // tile). It returns null when no kind 2 actor of subtype 10 (left) or 11 (right) lies there.
      int nearestX = isLeft ? 0 : levelCols * 20;

      for(int index = 0; index < actorCount; ++index) {
         if (actors[index] != null && actors[index].kind == 2) {
            if (isLeft && actors[index].subtype == 10 && actors[index].worldX < player.worldX) {
               if (Math.abs(actors[index].worldX - player.worldX) < Math.abs(nearestX - player.worldX)) {
                  nearestX = actors[index].worldX;
                  nearest = actors[index];
               }
            } else if (!isLeft && actors[index].subtype == 11 && actors[index].worldX > player.worldX && Math.abs(actors[index].worldX - player.worldX) < Math.abs(nearestX - player.worldX)) {
               nearestX = actors[index].worldX;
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
      if (transientCount >= maxTransient) {
         return;
      }

      transientEntities[transientCount++] = actor;
   }

   private static Actor findTransientEntity(int id) {
      for(int index = 0; index < transientCount; ++index) {
         if (transientEntities[index] != null && transientEntities[index].uid == id) {
            return transientEntities[index];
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
               saveBuffer[offset + 1] = (byte)actor.subtype;
               writeShort(saveBuffer, offset + 2, (short)actor.worldX);
               writeShort(saveBuffer, offset + 4, (short)actor.worldY);
               writeInt(saveBuffer, offset + 6, actor.stance);
               writeInt(saveBuffer, offset + 10, actor.flags);
            } else {
               // A state byte of -99 drops the entity on restore, and this continue keeps it out
               // of actors.
               if (saveBuffer[offset] == -99) {
                  continue;
               }

               actor.state = saveBuffer[offset];
               actor.subtype = saveBuffer[offset + 1];
               actor.worldX = readShort(saveBuffer, offset + 2);
               actor.worldY = readShort(saveBuffer, offset + 4);
               actor.stance = readInt(saveBuffer, offset + 6);
               actor.flags = readInt(saveBuffer, offset + 10);
            }
         }

         if (actor.kind != 0 && actor.kind != 36) {
            addEntity(actor);
            // addEntity resets sortKey to -98, so the slot number has to be written back
            // afterwards; kind 131 has no slot and keeps -98.
            if (actor.kind != 131)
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
         if (actor.kind == 36)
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
      zoneActor = null;
      restoreTiles();
   }

   /**
    * Each call does one loading step and returns true only once step passes loadStage. Any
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
            // stageGraph[stageIndex][3] shares this stage's stageBackgrounds entry.
            if (fgTileIndexes != null && ActionTables.stageBackgrounds[ActionTables.stageGraph[stageIndex][3]] == ActionTables.stageBackgrounds[stageIndex]) {
               return false;
            }

            int level = stageIndex;
            openResource("/15");
            // readSection overwrites levelCols and levelRows, so the background size must be
            // copied right after this read and before the level sections replace them.
            bgTileIndexes = readSection(ActionTables.stageBackgrounds[level]);
            bgTileFlags = readRecord(ActionTables.stageBackgrounds[level] + 2);
            bgMapWidth = levelCols;
            bgMapHeight = levelRows;
            closeStream();
            openResource(ActionTables.levelPaths[level]);
            // After readSection(3), levelCols and levelRows hold the level map's size, and
            // mapWidth and mapHeight are taken from that at 20 pixels per tile.
            collisionTiles = readSection(1);
            fgTileIndexes = readSection(3);
            fgTileFlips = readRecord(5);
            mapWidth = levelCols * 20;
            mapHeight = levelRows * 20;
            closeStream();

            for(int cell = 0; cell < collisionTiles.length; ++cell) {
               if (collisionTiles[cell] == -1) {
                  collisionTiles[cell] = 0;
               }
            }

            tileUndoTop = -1;
            return false;
         }

         if (step < 8) {
            int imageSet;
            // Image set 0 is skipped when the stage shares graphics as in step 3, while sets 1 to
            // 3 always load.
            if ((imageSet = step - 4) > 0) {
               loadStageLayer(imageSet);
               return false;
            }

            if (tileSprite != null && ActionTables.stageBackgrounds[ActionTables.stageGraph[stageIndex][3]] == ActionTables.stageBackgrounds[stageIndex]) {
               return false;
            }

            loadStageLayer(imageSet);
            return false;
         }

         if (step == 8) {
            int level = stageIndex;
            openResource(ActionTables.levelPaths[level]);
            byte[] entityRecord = readRecord(0);
            byte[] scripts = readRecord(6);
            closeStream();
            levelData = entityRecord;
            int pos = 0;
            pos++;
            short scriptCount;
            // The first byte of the script record is the script count, so pos starts at 1. Each
            // script has a 2-byte id, a track-count byte and two bytes that are skipped.
            scriptTracks = new byte[scriptCount = (short)scripts[0]][][];
            scriptIds = new short[scriptCount];
            trackPositions = new int[scriptCount][];

            for(int scriptIndex = 0; scriptIndex < scriptCount; ++scriptIndex) {
               scriptIds[scriptIndex] = (short)((scripts[pos] & 255) + ((scripts[pos + 1] & 255) << 8));
               pos += 2;
               byte trackCount = scripts[pos++];
               pos += 2;
               scriptTracks[scriptIndex] = new byte[trackCount][];
               trackPositions[scriptIndex] = new int[trackCount];

               for(int track = 0; track < trackCount; ++track) {
                  int start = pos;
                  byte trackType = scripts[pos++];
                  pos++;
                  switch(trackType) {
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

                  // walk the commands only to find where this track's data ends
                  for(int stepIndex = 0; stepIndex < stepCount; ++stepIndex) {
                     pos += 2;
                     byte opCount = scripts[pos++];

                     for(int op = 0; op < opCount; ++op) {
                        byte opcode;
                        if ((opcode = scripts[pos++]) >= 100) {
                           // Byte opcodes of 100 and above take their operand length from
                           // extArgLength.
                           pos += extArgLength(opcode);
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

                  // Each track is copied whole with two extra bytes, which hold the offset of its
                  // first step in little-endian order. A track of type 2 or 3 has that offset at
                  // 6, and any other type has it at 4.
                  int length = pos - start;
                  scriptTracks[scriptIndex][track] = new byte[length + 2];
                  trackPositions[scriptIndex][track] = body - start;
                  System.arraycopy(scripts, start, scriptTracks[scriptIndex][track], 0, length);
                  scriptTracks[scriptIndex][track][length] = (byte)trackPositions[scriptIndex][track];
                  scriptTracks[scriptIndex][track][length + 1] = (byte)(trackPositions[scriptIndex][track] >> 8);
               }
            }

            scriptClocks = new short[scriptCount];
            resetScripts();
            return false;
         }

         if (step == 9) {
            openResource("/2");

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

            // An unneeded sheet is cleared here only when StartupLoader.isStageSheet accepts it.
            if (StartupLoader.isStageSheet(sheet)) {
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
            if (titleActor == null) {
               titleActor = new Actor();
               titleActor.sheet = sprites[9];
               titleActor.worldX = 120;
               titleActor.worldY = 128;
            }

            closeStream();
            return false;
         }

         if (step == loadStage) {
            loadLevelEntities(false);
            return false;
         }

         if (step <= loadStage) {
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
      scriptTracks = null;
      scriptIds = null;
      scriptClocks = null;
      trackPositions = null;
      bgTileImage = null;
      fgTileIndexes = null;
      fgTileFlips = null;
      collisionTiles = null;
      bgTileIndexes = null;
      bgTileFlags = null;
      tileSprite = null;
      bgTileSprite = null;

      for(int index = 0; index < 43; ++index) {
         // Sheets pass through only when keepSprites is set and isStageSheet accepts them, and that
         // exemption lasts for one release.
         if ((!keepSprites || sprites[index] == null || !StartupLoader.isStageSheet(index)) && sprites[index] != null) {
            sprites[index] = null;
         }
      }

      keepSprites = false;

      for(int index = 0; index < maxEntities; ++index) {
         if (drawQueue[index] != null) {
            drawQueue[index].sheet = null;
            drawQueue[index] = null;
         }
      }

      if (attachedActor != null) {
         attachedActor.sheet = null;
      }

      attachedActor = null;
      itemImages = null;
      lastImage = -1;
      visitedRooms = null;
      partnerActor = null;
      hitEffect = null;
      bonusActor = null;
      frameImage = null;
      bufferGraphics = null;
   }

   private static void enterLevel() {
      resetCamera();
      resetCombo();
      Actor.summonCount = 0;
      displayMode = -1;
      transitionActive = false;
      initialized = true;
      specialFlash = false;
      partnerActive = false;
      resetHeroGauges();
      levelUpShowing = false;
      levelUpFrame = 0;
      captureNext = false;
      Actor leftBound = findNearestTarget(true);
      Actor rightBound = findNearestTarget(false);
      if (leftBound == null) {
         mapLeft = 0;
      } else {
         // The scroll limits sit 20 pixels outside the nearest boundary actors, or at the map
         // edges when there are none.
         mapLeft = leftBound.worldX - 20;
      }

      if (rightBound == null) {
         mapRight = levelCols * 20;
      } else {
         mapRight = rightBound.worldX + 20;
      }

      // Bit 9 of the mask selects stage 9 only.
      if ((1L << stageIndex & 0x200L) != 0L) {
         entityCount = 0;
         entityTable = null;

         for(int index = 0; index < actorCount; ++index) {
            if (actors[index] != null && isEnemy(actors[index])) {
               ++entityCount;
            }
         }

         entityTable = new int[entityCount][4];
         int row = 0;

         for(int index = 0; index < actorCount; ++index) {
            if (actors[index] != null && isEnemy(actors[index])) {
               entityTable[row][0] = actors[index].kind;
               entityTable[row][1] = actors[index].paletteId;
               entityTable[row][2] = actors[index].state;
               entityTable[row][3] = isSpecialType(actors[index].kind) ? 1 : 0;
               ++row;
            }
         }

         // This division truncates, so a heroLevel of 21 gives grid column 2.
         summonTier[0] = (heroLevel[0] - 1) / 10;
         summonTier[1] = (heroLevel[1] - 1) / 10;
      }

      // The mask covers stages 11 and 27 to 34. Every other stage takes the union of the frame
      // bounds from sheet 12.
      if ((1L << stageIndex & 0x7f8000800L) == 0L) {
         currentRoom = 1;
         // Sheet 12 needs at least three frames for this stage, because two flags are set right
         // below.
         visitedRooms = new int[sprites[12].frameCounts[stageIndex] - 1];
         visitedRooms[0] = 1;
         visitedRooms[1] = 1;
         int minX = 255;
         int minY = 255;
         int maxX = 0;
         int maxY = 0;

         // union of the bounding boxes of all frames in this stage's set
         for(int frame = 0; frame < visitedRooms.length; ++frame) {
            short[] bounds = new short[4];
            sprites[12].animFrameBox(bounds, stageIndex, frame, -1, 0, 0, 0);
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

      clearCounters();
      tutorialStep = -1;
      effectActive = true;
      lastRecord = 0;
      popupCount = 0;
      levelLoaded = false;
      closeUpShowing = false;
      resetScripts();
      pendingScript = -1;
      specialWhiteout = false;
      tileSprite.setPalette(ActionTables.tilePalettes[stageIndex]);
      bgTileSprite.setPalette(ActionTables.tilePalettes[stageIndex]);
      if (stageIndex == 11) {
         rageTried = false;
         tutorialHintTimer = 0;
         triedUp = false;
         triedLeft = false;
         triedDown = false;
         triedRight = false;
         allPressed = false;
         slotItem1 = null;
         slotItem2 = null;
         slotItem3 = null;
         slotItem4 = null;
         equippedWeapon = 0;
         playerIndex = 1;
         player.sheet = sprites[1];
      } else if (stageIndex != 9) {
         playerIndex = ActionTables.stageHeroes[stageIndex];
         player.sheet = sprites[ActionTables.stageHeroes[stageIndex]];
      } else {
         // Stage 9 swaps the player between sheets 0 and 1, so playerIndex must already be 0 or 1.
         playerIndex = 1 - playerIndex;
         player.sheet = sprites[playerIndex];
      }

      // Sheets 0 and 1 are never loaded by loadStage, so stage 9 loads sheet 1 here if it is
      // missing, before the player's sheet is used.
      if (stageIndex == 9 && sprites[1] == null) {
         try {
            openResource("/2");
            sprites[1] = loadSprite(1);
            sprites[1].buildImages(0, 0, -1, -1);
            sprites[1].releaseData();
            closeStream();
            sprites[1].setFrameSet(0, LevelStats.frameSetA);
            sprites[1].setFrameSet(1, LevelStats.frameSetB);
            sprites[1].setFrameSet(2, LevelStats.frameSetC);
            sprites[1].setFrameSet(3, LevelStats.frameSetD);
            sprites[1].setFrameSet(4, LevelStats.frameSetE);
            player.sheet = sprites[playerIndex];
         } catch (Exception e) {
         }
      }

      if (stageIndex != 11) {
         if (playerIndex == 0) {
            equippedWeapon = saveData[49];
            player.sheet.setVariant(equippedWeapon - 1);
         } else {
            equippedWeapon = saveData[50];
            player.sheet.setVariant(-1);
         }
      }
   }

   public static void resetHeroGauges() {
      currentEnergy[0] = energyMax[0];
      currentEnergy[1] = energyMax[1];
      rageGauge[0] = 0;
      rageGauge[1] = 0;
      chargeGauge[0] = 0;
      chargeGauge[1] = 0;
      paused = false;
      goalsReached[0] = hitCounts[0];
      goalsReached[1] = hitCounts[1];
   }

   private static byte[] readSection(int record) {
      byte[] data = readRecord(record);
      // The record after the data starts with two shorts, columns then rows, and these replace the
      // global level size.
      openRecord(record + 1);
      levelCols = readShort();
      levelRows = readShort();
      return data;
   }

   public static int getTile(int column, int row) {
      if (column >= 0 && column < levelCols && row < levelRows) {
         // Columns outside the map, rows below it and rows above it all read as tile 20.
         return row < 0 ? 20 : collisionTiles[column + row * levelCols];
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

      return sinTable[(angle % 360 << 8) / 360];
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
      openResource("/16");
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

	/**
	 * Opening the same path again is a no-op, so the stream position and the loaded chunk offsets
	 * are kept. A different path closes the old stream and reads the header: total entry count,
	 * chunk count, each chunk's first entry index, then chunk 0's offset table.
	 */
	static void openResource(String path)
	{
		if (resourcePath != null && path.compareTo(resourcePath) == 0)
			return;
		if (dataStream != null)
			closeStream();
		resourcePath = path;
		dataStream = path.getClass().getResourceAsStream(resourcePath);
		entryCount = (short)readShort();
		chunkStarts = new short[chunkCount = (short)readShort()];
		for (int i = 0; i < chunkCount; i++)
		{
			chunkStarts[i] = (short)readShort();
		}
		currentChunk = 0;
		readChunkOffsets();
	}

	/**
	 * A chunk holds the entries from its start up to the next chunk's start, or up to entryCount
	 * for the last chunk. One more offset than entries is read, so each entry's end is the next
	 * entry's start. For example, starts {0, 40} with entryCount 100 give chunk 1 sixty entries and
	 * 61 offsets.
	 */
	private static void readChunkOffsets()
	{
		int chunkLength;
		if (currentChunk == chunkCount - 1)
		{
			chunkLength = entryCount - chunkStarts[currentChunk];
		}
		else
		{
			chunkLength = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
		}
		offsets = new int[chunkLength + 1];
		for (int i = 0; i < chunkLength + 1; i++)
		{
			offsets[i] = readInt();
		}
	}

	static void closeStream()
	{
		try
		{
			if (dataStream != null)
			{
				dataStream.close();
				dataStream = null;
			}
			streamPos = 0;
			System.gc();
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Positions the stream at entry index and returns its payload length. Chunk 0 lives in the
	 * base resource after the header, and chunk n lives in "path.n".
	 */
	private static int openRecord(int index)
	{
		int targetChunk;
		// Picks the last chunk whose first entry is not above index.
		for (targetChunk = chunkCount - 1; targetChunk >= 0 && chunkStarts[targetChunk] > index; targetChunk--)
			;
		if (currentChunk != targetChunk)
		{
			currentChunk = targetChunk;
			closeStream();
			if (currentChunk == 0)
			{
				// Reopening chunk 0 must step over the header (two shorts plus one per chunk)
				// before the offset table can be read.
				dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
				readShort();
				readShort();
				for (int i = 0; i < chunkCount; i++)
				{
					readShort();
				}
			}
			else
			{
				dataStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
			}
			readChunkOffsets();
		}
		else if (dataStream == null)
		{
			if (currentChunk == 0)
			{
				dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			}
			else
			{
				dataStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
			}
		}
		// Offsets are byte positions in the chunk's file, compared against streamPos. The stream
		// only moves forward, so a target behind the current position reopens the file and skips
		// from its start.
		int entryIndex = index - chunkStarts[currentChunk];
		// One byte at the entry start is consumed and not returned, hence the -1. Offsets 10 and
		// 15 skip to byte 10, drop it, and leave 4 bytes to read.
		int length = offsets[entryIndex + 1] - offsets[entryIndex] - 1;
		int skip = offsets[entryIndex];
		if (streamPos != skip)
		{
			if (streamPos > skip)
			{
				closeStream();
				if (currentChunk == 0)
				{
					dataStream = resourcePath.getClass().getResourceAsStream(resourcePath);
				}
				else
				{
					dataStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + currentChunk);
				}
			}
			else
			{
				skip -= streamPos;
			}
			skipBytes(skip);
		}
		readByte();
		return length;
	}

	private static byte[] readRecord(int index)
	{
		int length;
		// A negative length, such as equal neighbouring offsets, yields null.
		if ((length = openRecord(index)) < 0)
			return null;
		byte[] data = new byte[length];
		readFully(data, 0, data.length);
		return data;
	}

	/**
	 * Skips by reading into a shared 256-byte scratch buffer, so streamPos stays exact.
	 */
	private static void skipBytes(int n)
	{
		if (n == 0)
			return;
		if (skipBuffer == null)
			skipBuffer = new byte[256];
		while (n > 256)
		{
			readFully(skipBuffer, 0, 256);
			n -= 256;
		}
		if (n > 0)
			readFully(skipBuffer, 0, n);
	}

	private static int readByte()
	{
		try
		{
			int b;
			// streamPos advances only for a real byte. At end of stream -1 is returned and the
			// position is unchanged.
			if ((b = dataStream.read()) >= 0)
				streamPos++;
			return b;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	private static int readShort()
	{
		// Little-endian: the low byte comes first.
		return readByte() & 0xFF | (readByte() & 0xFF) << 8;
	}

	private static int readInt()
	{
		return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
	}

	// Always fills the buffer from index 0; the start argument is not used.
	private static int readFully(byte[] buffer, int start, int n)
	{
		try
		{
			int off = 0;
			int remaining = n;
			while (remaining > 0)
			{
				int read = dataStream.read(buffer, off, remaining);
				remaining -= read;
				off += read;
			}
			streamPos += n;
			return n;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public static void resetScripts()
	{
		scriptsDirty = false;
		// -1 marks a script as idle. anyScriptRunning and runScripts only treat counters of 0 or
		// more as running.
		for (int i = 0; i < scriptClocks.length; i++)
		{
			scriptClocks[i] = -1;
		}
		for (int i = 0; i < scriptIds.length; i++)
		{
			byte[][] tracks = scriptTracks[i];
			for (int j = 0; j < tracks.length; j++)
			{
				byte[] track = tracks[j];
				// Each track's starting read position comes from its last two bytes. A track
				// counts as finished once its position reaches length - 2.
				trackPositions[i][j] = (track[track.length - 2] & 0xFF) + ((track[track.length - 1] & 0xFF) << 8);
			}
		}
		resetText();
	}

	public static void startScript(int index)
	{
		cameraLocked = true;
		scriptClocks[index] = 0;
		letterboxTarget = 35;
		// Clears input so keys pressed before the scene do not leak into it.
		clearKeys();
		paused = false;
	}

	private static void stopScript(int index)
	{
		cameraLocked = false;
		// -2 marks a finished script, which is kept apart from the -1 idle state set by
		// resetScripts.
		scriptClocks[index] = -2;
		letterboxTarget = 0;
		messageShown = false;
		captureNext = false;
		resetText();
		int j;
		for (j = 0; j < transientCount; j++)
		{
			transientEntities[j] = null;
		}
		transientCount = 0;
		// A chained script recorded by event 998 is started here, after resetScripts has set every
		// counter back to idle.
		if (pendingScript != -1)
		{
			fadeCountdown = 5;
			resetScripts();
			startScript(pendingScript);
			pendingScript = -1;
		}
		else if (stageIndex == 0)
		{
			if (index == 1)
			{
				chestCount++;
				if (openDialog(2, 0, 313, 313))
					setScreen(21);
			}
			if (index == 3)
			{
				if (!isCounterReady(2))
				{
					exitCode = 2;
					setScreen(39);
					menuChoice = 7;
					resetTextState();
				}
			}
		}
	}

	private static boolean anyScriptRunning()
	{
		if (scriptClocks != null)
			for (int i = 0; i < scriptClocks.length; i++)
				if (scriptClocks[i] >= 0)
					return true;
		return false;
	}

	private static void runScripts()
	{
		Actor linkedActor = null;
		for (int i = 0; i < scriptIds.length; i++)
		{
			if (scriptClocks[i] < 0)
				continue;
			boolean done = true;
			byte[][] tracks = scriptTracks[i];
			// Post-increment, so a script's first tick runs with frame 0.
			short frame = scriptClocks[i]++;
			for (int j = 0; j < tracks.length; j++)
			{
				Actor actor = null;
				byte[] track = tracks[j];
				if (trackPositions[i][j] < track.length - 2)
				{
					byte type;
					// Byte 0 is the track type. Type 2 drives an existing entity by id. Type 3
					// drives a spawned entity. Any other type, including 1, moves the camera.
					switch (type = track[0])
					{
					case 2:
					{
						actor = findEntityById((track[2] & 0xFF) + ((track[3] & 0xFF) << 8));
					}
						break;

					case 3:
					{
						short spriteId = (short)((track[2] & 0xFF) + ((track[3] & 0xFF) << 8));
						// Packs sprite, script and track into one id so the same spawned entity is
						// found again on later ticks. Sprite 5, script 2, track 3 gives 0x50203.
						int uid = (spriteId << 16) + (i << 8) + j;
						if ((actor = findTransientEntity(uid)) == null)
						{
							player.spawnSprite(0, spriteId, 0, 200);
							actor = Actor.lastSpawned;
							Actor.lastSpawned = null;
							actor.uid = uid;
							actor.facingLeft = false;
							addTransientEntity(actor);
						}
					}
						break;

					default:
						break;
					}
					int pos = trackPositions[i][j];
					int x = 0;
					int y = 0;
					short moveEnd = -1;
					// Each keyframe is a 16-bit time, a command count byte, then the commands.
					short time = (short)((track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8));
					pos += 2;
					byte count = track[pos++];
					for (int p = 0; p < count; p++)
					{
						byte cmd;
						if ((cmd = track[pos++]) >= 100)
						{
							// Commands from 100 up take their argument length from extArgLengths.
							pos += runExtCommand(cmd, track, pos, frame, time);
							continue;
						}
						switch (cmd)
						{
						case 11:
						case 12:
						case 21:
						case 41:
						{
							// Arguments are read whether or not the keyframe is due, so pos stays
							// aligned with the command stream.
							short valueX = (short)((track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8));
							pos += 2;
							short valueY = (short)((track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8));
							pos += 2;
							if (frame <= time)
							{
								x = valueX;
								y = valueY;
								if (cmd == 12)
								{
									// Turns a centre point into a top-left corner for a 240x320
									// view.
									x -= 120;
									y -= 160;
								}
								if (cmd == 11 || cmd == 12)
								{
									// Clamps the target so the view stays inside the map.
									if (x < 0)
										x = 0;
									else if (x > mapWidth - 240)
										x = mapWidth - 240;
									if (y < 0)
										y = 0;
									else if (y > mapHeight - 320)
										y = mapHeight - 320;
								}
								moveEnd = time;
							}
							if (type == 3 && frame == 0 && time == 0)
							{
								actor.worldX = valueX;
								actor.worldY = valueY;
							}
						}
							continue;

						case 22:
						case 32:
						case 42:
						{
							if (time <= frame)
							{
								int state;
								if ((state = track[pos]) < 0)
									state += 256;
								actor.setState(state);
							}
							pos++;
						}
							continue;

						case 23:
						case 43:
						{
							if (time <= frame)
							{
								// '+' binds before '<<': the sum of the first three terms is shifted left by 16
								int value = (track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8)
										+ (track[pos + 2] & 0xFF) << 16 + ((track[pos + 3] & 0xFF) << 24);
								actor.flags |= value >> 16;
								actor.facingLeft = (actor.flags & 1) != 0;
							}
							pos += 4;
						}
							continue;

						case 24:
						case 44:
						{
							if (time <= frame)
							{
								int value = (track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8)
										+ (track[pos + 2] & 0xFF) << 16 + ((track[pos + 3] & 0xFF) << 24);
								actor.flags &= ~(value >> 16);
								actor.facingLeft = (actor.flags & 1) != 0;
							}
							pos += 4;
						}
							continue;

						case 31:
						{
							if (time == frame)
							{
								short eventId = (short)((track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8));
								pos += 2;
								short eventArg = (short)((track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8));
								pos += 2;
								boolean handled = false;
								switch (eventId)
								{
								case 994:
									handled = true;
									break;

								case 995:
									handled = true;
									partnerPrompt = true;
									player.spawnIfEmpty(46, player.worldX, player.worldY);
									partnerJoined = 1;
									partnerCharge = 2400;
									break;

								case 996:
									handled = true;
									break;

								case 997:
									handled = true;
									captureNext = !captureNext;
									break;

								case 998:
									handled = true;
									pendingScript = eventArg;
									System.out.println("change to trailer: " + pendingScript);
									break;

								case 999:
									handled = true;
									messageShown = true;
									splitLines(stringTable[1][eventArg]);
									break;

								default:
									break;
								}
								if (!handled)
								{
									int menu = 2;
									if (stageIndex == -1)
										menu = 9;
									if (openDialog(menu, 1, eventId, eventArg))
									{
										setScreen(21);
										speechEndScript = -1;
									}
								}
							}
							else
								pos += 4;
						}
							continue;

						case 34:
						case 35:
						case 36:
						{
							int entityId = (track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8);
							pos += 2;
							linkedActor = findEntityById(entityId);
						}
							break;

						case 37:
						case 38:
						case 39:
							break;

						default:
							continue;
						}
						// commands 34..39 carry one to three 16-bit arguments
						int argCount = (cmd - 34) % 3 + 1;
						int arg = -1;
						if (argCount > 0)
						{
							arg = (track[pos] & 0xFF) + ((track[pos + 1] & 0xFF) << 8);
							pos += 2;
						}
						if (argCount >= 2)
							pos += 2;
						if (argCount >= 3)
							pos += 2;
						if (linkedActor != null)
							linkedActor = null;
						else if (time == frame)
							runSceneCommand(arg, argCount);
					}
					// The read position only moves past a keyframe once its time is reached. Until
					// then the same keyframe is parsed again on every tick.
					if (time == frame)
					{
						trackPositions[i][j] = pos;
					}
					else if (time < frame)
					{
						trackPositions[i][j] = pos;
					}
					if (trackPositions[i][j] < track.length - 2)
						done = false;
					else if (type == 3)
						removeEntity(actor);
					if (moveEnd >= 0)
						if (type == 1)
						{
							// Each tick covers the remaining distance divided by the remaining
							// frames, so the target is reached exactly at moveEnd. Going from 0 to
							// 100 with moveEnd 4 moves 20 on frame 0.
							cameraX += (x - cameraX) / (moveEnd - frame + 1);
							cameraY += (y - cameraY) / (moveEnd - frame + 1);
						}
						else
						{
							actor.worldX += (x - actor.worldX) / (moveEnd - frame + 1);
							actor.worldY += (y - actor.worldY) / (moveEnd - frame + 1);
							actor.isInRange();
						}
				}
			}
			if (done)
				stopScript(i);
		}
	}

	private static void runSceneCommand(int command, int argCount)
	{
		// Only the two-argument form of commands 34..39 does anything.
		if (argCount == 2)
		{
			switch (command)
			{
			case 0:
				letterboxTarget = 160;
				return;

			case 1:
				letterboxTarget = 35;
				return;

			case 2:
				letterboxTarget = 0;
				return;

			case 3:
				// stageMessageIds holds four entries per stage.
				if (openDialog(3, 1, ActionTables.stageMessageIds[(stageIndex << 2) + 2], ActionTables.stageMessageIds[(stageIndex << 2) + 3]))
				{
					setScreen(21);
					return;
				}
				setScreen(15);
				break;

			default:
				break;
			}
		}
	}

	private static int extArgLength(int index)
	{
		// Extended command ids start at 100.
		return extArgLengths[index - 100];
	}

	private static int runExtCommand(int id, byte[] data, int pos, int frame, int keyframeTime)
	{
		int result = extArgLength(id);
		// The effect fires only on the keyframe's own frame. The argument length is always
		// returned so parsing stays aligned.
		if (frame != keyframeTime)
			return result;
		switch (id)
		{
		case 100:
		{
			short entityId = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
			pos += 2;
			short first = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
			pos += 2;
			short second = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
			findEntityById(entityId).applyCommand(first, second);
			break;
		}

		case 104:
		{
			short strength = (short)((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
			shake(strength);
			break;
		}

		default:
			break;
		}
		return result;
	}

	/**
	 * The save is a single 67-byte record with id 1. Loading with no record sets noSaveRecord, and
	 * saving with no record adds one. Any exception leaves saveData as it was.
	 */
	private static void syncSaveRecord(boolean save)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("/sacrifice", true);
			if (store.getNumRecords() <= 0)
			{
				if (!save)
				{
					noSaveRecord = true;
					store.closeRecordStore();
					return;
				}
				store.addRecord(saveData, 0, 67);
			}
			else if (save)
				store.setRecord(1, saveData, 0, 67);
			else
				store.getRecord(1, saveData, 0);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// A failed read or write still closes the store.
			try
			{
				if (store != null)
					store.closeRecordStore();
			}
			catch (Exception closeFailed)
			{
			}
			return;
		}
	}

	/**
	 * Maps each key to one bit, and unmapped keys give 0. Codes 48..57 are the digit keys, 42 is
	 * '*' and 35 is '#'.
	 */
	private static int keyToMask(int keyCode)
	{
		int mask;
		switch (keyCode)
		{
		default:
			mask = 0;
			break;

		case 48:
			mask = 1;
			break;

		case 49:
			mask = 2;
			break;

		case 50:
			mask = 4;
			break;

		case 51:
			mask = 8;
			break;

		case 52:
			mask = 16;
			break;

		case 53:
			mask = 32;
			break;

		case 54:
			mask = 64;
			break;

		case 55:
			mask = 128;
			break;

		case 56:
			mask = 256;
			break;

		case 57:
			mask = 512;
			break;

		case 42:
			mask = 2048;
			break;

		case 35:
			mask = 1024;
			break;

		case -5:
			mask = 65536;
			break;

		case -2:
			mask = 32768;
			break;

		case -1:
			mask = 16384;
			break;

		case -4:
			mask = 8192;
			break;

		case -3:
			mask = 4096;
			break;

		case -7:
			mask = 131072;
			break;

		case -6:
			mask = 262144;
			break;
		}
		return mask;
	}

	/**
	 * Runs once per frame. This frame's press and release events move into prevKeys and
	 * prevReleased, so a press reads as just-pressed for one frame only. heldFrames returns to -1
	 * whenever the held set changes, then counts frames held.
	 */
	private static void updateKeyState()
	{
		if (prevKeys != 0)
			pressTicks = 0;
		pressTicks++;
		if (heldNow != heldKeys)
			heldFrames = -1;
		if (heldNow != 0)
			heldFrames++;
		heldNow = heldKeys;
		prevKeys = pressedKeys;
		prevReleased = releasedKeys;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	protected final void keyPressed(int keyCode)
	{
		pressedKeys |= keyToMask(keyCode);
		// While a script runs on screen 8, only a lone press of one of three keys gets through.
		// Any other press, or any combination, clears input.
		if (anyScriptRunning() && pressedKeys != 131072 && pressedKeys != 32 && pressedKeys != 65536)
			if (screenState == 8)
			{
				clearKeys();
				return;
			}
		heldNow |= pressedKeys;
		heldKeys |= pressedKeys;
	}

	protected final void keyReleased(int keyCode)
	{
		releasedKeys |= keyToMask(keyCode);
		heldKeys &= ~releasedKeys;
	}

	public static boolean isHeld(int mask)
	{
		if ((heldNow & mask) != 0)
			return true;
		return false;
	}

	public static boolean isJustPressed(int mask)
	{
		if ((prevKeys & mask) != 0)
			return true;
		return false;
	}

	public static boolean isJustReleased(int mask)
	{
		if ((prevReleased & mask) != 0)
			return true;
		return false;
	}

	private static boolean hasPressed()
	{
		if (prevKeys != 0)
			return true;
		return false;
	}

	private static void clearKeys()
	{
		heldKeys = 0;
		heldNow = 0;
		prevKeys = 0;
		prevReleased = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	protected final void pointerPressed(int x, int y)
	{
	}

	private static void updateParticles()
	{
		if (spawnTimer > 1)
		{
			spawnTimer--;
		}
		else
		{
			// The streak count is rolled again whenever the timer runs out. It never exceeds the
			// 60 slots allocated below.
			spawnTimer = 200 + randomRange(0, 300);
			rainCount = randomRange(5, 60);
		}
		if (!rainReady)
		{
			if (rainX == null)
			{
				rainX = new int[60];
				rainY = new int[60];
				rainFall = new byte[60];
				rainDrift = new byte[60];
				snowX = new int[120];
				snowY = new int[120];
				snowPhase = new int[120];
				snowSpeed = new int[120];
				snowDot = new byte[120];
			}
			for (int i = 0; i < 60; i++)
			{
				rainX[i] = i << 3;
				rainY[i] = randomRange(0, 100) * 320 / 100;
				rainFall[i] = (byte)(10 + randomRange(0, 8));
				rainDrift[i] = (byte)(7 + randomRange(0, 6));
			}
			rainReady = true;
		}
		graphics.setColor(-2368549);
		int reseedGroup = frameCounter % 3;
		for (int i = 0; i < rainCount; i++)
		{
			rainY[i] += rainFall[i];
			rainX[i] -= rainDrift[i];
			// Wraps positions into the 240x320 screen.
			for (; rainY[i] < 0; rainY[i] += 320)
				;
			for (; rainY[i] > 320; rainY[i] -= 320)
				;
			for (; rainX[i] > 240; rainX[i] -= 240)
				;
			for (; rainX[i] < 0; rainX[i] += 240)
				;
			graphics.drawLine(rainX[i], rainY[i], rainX[i] - 7, rainY[i] + 13);
			// Only every third particle is moved on a given frame.
			if (reseedGroup == i % 3)
			{
				snowSpeed[i] = randomRange(0, 100) * 240 / 100;
				snowPhase[i] = randomRange(0, 100) * 320 / 100;
			}
			if (i % 2 == 0 && snowPhase[i] > 180)
			{
				sprites[15].drawAnimFrame(graphics, 0, frameCounter % 3, snowSpeed[i], snowPhase[i], 0, 0, 0);
			}
		}
		// Flashes happen only when more than 30 streaks are active.
		if (rainCount > 30)
			if (flashTimer > 0)
			{
				if (++flashTimer >= randomRange(2, 3))
					flashTimer = 0;
			}
			else if (randomRange(0, 200) < 2)
				flashTimer = 1;
	}

    /**
     * Drifting particles over the view, pushed sideways by random gusts of wind.
     */
    private static void drawWeather(Graphics g, int layer) {
        Random random = new Random();
        // The arrays are allocated only once. Clearing snowReady only reseeds the positions.
        if (!snowReady) {
            if (snowX == null) {
                rainX = new int[60];
                rainY = new int[60];
                rainFall = new byte[60];
                rainDrift = new byte[60];
                snowX = new int[120];
                snowY = new int[120];
                snowPhase = new int[120];
                snowSpeed = new int[120];
                snowDot = new byte[120];
            }
            for (int i = 0; i < 120; i++) {
                // nextInt() % 100 lies in -99..99, so particles start up to 237 px either side of
                // the view origin and the wrap below folds them back. Drift comes out as -1, 0 or
                // 1, and kind as -1, 0 or 1.
                snowX[i] = random.nextInt() % 100 * 240 / 100 + cameraX;
                snowY[i] = random.nextInt() % 100 * 320 / 100 + cameraY;
                snowSpeed[i] = random.nextInt() % 2;
                snowDot[i] = (byte) (random.nextInt() % 2);
            }
            snowReady = true;
        }
        g.setColor(0xFFFFFF);
        // A calm period lasts 80 + nextInt() % 30 frames, that is 51..109, and then a new gust is
        // set. A gust loses one unit every 3 frames, so a wind of 5 dies out in 15 frames before
        // the next calm.
        if (spawnTimer > 1) {
            spawnTimer--;
        } else if (windStrength != 0) {
            // Gust dies down one step at a time
            windStrength -= windStrength > 0 ? 1 : -1;
            spawnTimer = 3;
            if (windStrength == 0) {
                spawnTimer = 80 + random.nextInt() % 30;
            }
        } else {
            spawnTimer = 80 + random.nextInt() % 30;
            windStrength = randomRange(-7, 7);
        }
        for (int i = 0; i < 120; i++) {
            snowX[i] += snowSpeed[i] + windStrength;
            snowY[i]++;
            // Kind 0 falls 2 px per frame and draws as a 2x2 square. Other kinds fall 1 px and
            // draw a single pixel.
            if (snowDot[i] == 0) {
                snowY[i]++;
            }
            // Wrap around the 240x320 view
            snowX[i] = (snowX[i] - cameraX + 240) % 240 + cameraX;
            snowY[i] = (snowY[i] - cameraY + 320) % 320 + cameraY;
            if (snowDot[i] != 0) {
                g.drawLine(snowX[i] - cameraX, snowY[i] - cameraY, snowX[i] - cameraX, snowY[i] - cameraY);
            } else {
                g.drawRect(snowX[i] - cameraX, snowY[i] - cameraY, 1, 1);
            }
        }
    }

    private static void loadMusic() {
        try {
            openResource("/19");
            // Fills midiStreams slots 0-13, which must already exist. A track without data keeps
            // its slot null. An exception leaves the later slots as they were and skips
            // closeStream.
            for (int track = 0; track < 14; track++) {
                byte[] data = readRecord(track);
                if (data != null) {
                    midiStreams[track] = new ByteArrayInputStream(data);
                }
            }
            closeStream();
        } catch (Exception e) {
            // missing sound data is ignored
        }
    }

    private static void playMusic(int channel, int track, int loopCount, boolean restart) {
        if (track != -1 && soundOn) {
            Player current = bgmPlayer;
            // Without restart, a playing player is left alone, even if it plays another track.
            if (!restart && current != null && current.getState() == Player.STARTED) {
                return;
            }
            // The old player is stopped, closed and garbage collected before a new one is created.
            if (current != null) {
                stopMusic();
                current.close();
                currentTrack = -1;
                System.gc();
            }
            currentTrack = track;
            try {
                InputStream stream = midiStreams[track];
                // reset() rewinds the ByteArrayInputStream to its start and close() has no effect
                // on it, so the same stream can be replayed later.
                stream.reset();
                bgmPlayer = Manager.createPlayer(stream, "audio/midi");
                bgmPlayer.realize();
                stream.close();
            } catch (Exception e) {
                // playback is attempted below regardless
            }
            Player created = bgmPlayer;
            try {
                int level = volumeLevels[volumeStep];
                Controllable controllable = created;
                try {
                    // A missing VolumeControl leaves the volume at the device default.
                    if (controllable != null) {
                        ((VolumeControl) controllable.getControl("VolumeControl")).setLevel(level);
                    }
                } catch (Exception e) {
                    // volume control is optional
                }
                created.setLoopCount(loopCount);
                created.start();
                // nextTrack is cleared only after start() succeeds.
                nextTrack = -1;
            } catch (Exception e) {
                // playback failures are ignored
            }
        }
    }

    private static void stopAllMusic() {
        stopMusic();
        stopMusic();
    }

    private static void stopMusic() {
        try {
            Player current = bgmPlayer;
            if (current == null) {
                return;
            }
            if (current.getState() == Player.STARTED) {
                current.stop();
            }
            // The state is read again after stop(), so a started player goes from STARTED to
            // PREFETCHED to REALIZED in one call. It is not closed here.
            if (current.getState() == Player.PREFETCHED) {
                current.deallocate();
            }
            currentTrack = -1;
        } catch (Exception e) {
            // stopping failures are ignored
        }
    }

    /**
     * Loads the dialog lines first..last of the given table. A leading digit
     * 0-5 on a line selects its portrait, except for dialog type 6.
     */
    public static boolean openDialog(int type, int table, int first, int last) {
        // first == -1 means no dialog: nothing changes and false is returned.
        if (first == -1) {
            return false;
        }
        speechType = type;
        // Types 0, 4, 5 and 7 show the single line first unchanged. last is ignored and no
        // portrait digit is read.
        if (type != 0 && type != 4 && type != 5 && type != 7) {
            // A reversed range shrinks to one line. speechLines and speechPortraits must hold last
            // - first + 1 entries, and every entry needs at least one character.
            if (last < first) {
                last = first;
            }
            speechLineCount = last - first + 1;
            for (int line = 0; line < speechLineCount; line++) {
                String entry = stringTable[table][first + line];
                int portrait = entry.charAt(0) - '0';
                // Example: "3Hello" gives portrait 3 and the line "Hello"; with type 6 the line
                // stays "3Hello".
                if (portrait >= 0 && portrait <= 5 && type != 6) {
                    speechPortraits[line] = portrait;
                    speechLines[line] = entry.substring(1, entry.length());
                } else {
                    speechLines[line] = entry.substring(0, entry.length());
                    speechPortraits[line] = -1;
                }
            }
            speechLine = 0;
        } else {
            speechLines[0] = stringTable[table][first];
        }
        slideHeight = 5;
        player.setState(1);
        // Clearing both flags keeps a press made before the dialog opened from acting on it at
        // once.
        specialWhiteout = false;
        specialFlash = false;
        return true;
    }

    private static void drawDialogBand(int x, int y, int width, int height) {
        // The band always spans the full 240 px width; x and width are not used. Two-tone border
        // lines sit above and below it.
        fillQuad(0xCC706848, 0, y, 240, height);
        graphics.setColor(0xB0A870);
        graphics.drawLine(0, y - 2, 240, y - 2);
        graphics.drawLine(0, y + height + 1, 240, y + height + 1);
        graphics.setColor(0xD0D0A0);
        graphics.drawLine(0, y - 1, 240, y - 1);
        graphics.drawLine(0, y + height, 240, y + height);
        // The portrait appears only once slideHeight reaches 58. Indices outside 0-4, including -1
        // and 5, draw nothing.
        if (slideHeight >= 58 && speechPortraits[speechLine] >= 0 && speechPortraits[speechLine] <= 4) {
            hudSprite.drawAnimFrame(graphics, 5, speechPortraits[speechLine], 0, y - 1, 0, 0, 0);
        }
    }

    /**
     * Rolls a random event, applies its reward and returns the event index.
     */
    private static int openChest() {
        // Each roll costs one chest. The first roll, while unlocked[2] is false, always gives
        // entry 11. After that, pick selects a band: 1-5 gives entry 8, 6-15 entry 9 and 16-25
        // entry 10. 26-50, 51-70, 71-85 and 86-100 give entries 0-3 when playerIndex is 0 and 4-7
        // otherwise.
        chestCount--;
        int entryId = 0;
        int pick = randomRange(1, 101);
        if (!unlocked[2]) {
            unlocked[2] = true;
            entryId = 11;
            dialogId = 311;
        } else if (pick > 0 && pick <= 5) {
            entryId = 8;
            if (!isCounterReady(0)) {
                dialogOpen = true;
                dialogId = 312;
                cash += 10000;
            } else {
                // When counter 0 is ready, byte 16 of saveData is set to 10 instead of awarding
                // points.
                writeByte(saveData, 16, 10);
                dialogOpen = true;
                dialogId = 308;
            }
        } else if (pick >= 6 && pick <= 15) {
            entryId = 9;
            if (!unlocked[0]) {
                unlocked[0] = true;
                dialogOpen = true;
                dialogId = 309;
            } else {
                dialogOpen = true;
                dialogId = 312;
                cash += 10000;
            }
        } else if (pick >= 16 && pick <= 25) {
            entryId = 10;
            if (!unlocked[1]) {
                unlocked[1] = true;
                dialogOpen = true;
                dialogId = 310;
            } else {
                dialogOpen = true;
                dialogId = 312;
                cash += 10000;
            }
        } else if (playerIndex == 0) {
            if (pick >= 26 && pick <= 50) {
                entryId = 0;
                if (!isWeaponOwned(1, 0)) {
                    weaponsOwned[1] = true;
                    dialogId = 300;
                } else {
                    dialogOpen = true;
                    dialogId = 312;
                    cash += 10000;
                }
            } else if (pick >= 51 && pick <= 70) {
                entryId = 1;
                if (!isWeaponOwned(2, 0)) {
                    weaponsOwned[2] = true;
                    dialogId = 301;
                } else {
                    dialogOpen = true;
                    dialogId = 312;
                    cash += 10000;
                }
            } else if (pick >= 71 && pick <= 85) {
                entryId = 2;
                if (!isWeaponOwned(3, 0)) {
                    weaponsOwned[3] = true;
                    dialogOpen = true;
                    dialogId = 302;
                } else {
                    dialogOpen = true;
                    dialogId = 312;
                    cash += 10000;
                }
            } else if (pick >= 86 && pick <= 100) {
                entryId = 3;
                if (!isWeaponOwned(4, 0)) {
                    weaponsOwned[4] = true;
                    dialogId = 303;
                } else {
                    dialogOpen = true;
                    dialogId = 312;
                    cash += 10000;
                }
            }
        } else if (pick >= 26 && pick <= 50) {
            entryId = 4;
            if (!isWeaponOwned(1, 1)) {
                weaponsOwned[7] = true;
                dialogId = 304;
            } else {
                dialogOpen = true;
                dialogId = 312;
                cash += 10000;
            }
        } else if (pick >= 51 && pick <= 70) {
            entryId = 5;
            if (!isWeaponOwned(2, 1)) {
                weaponsOwned[8] = true;
                dialogOpen = true;
                dialogId = 305;
            } else {
                dialogOpen = true;
                dialogId = 312;
                cash += 10000;
            }
        } else if (pick >= 71 && pick <= 85) {
            entryId = 6;
            if (!isWeaponOwned(3, 1)) {
                weaponsOwned[9] = true;
                dialogOpen = true;
                dialogId = 306;
            } else {
                dialogOpen = true;
                dialogId = 312;
                cash += 10000;
            }
        } else if (pick >= 86 && pick <= 100) {
            entryId = 7;
            if (!isWeaponOwned(4, 1)) {
                weaponsOwned[10] = true;
                dialogOpen = true;
                dialogId = 307;
            } else {
                dialogOpen = true;
                dialogId = 312;
                cash += 10000;
            }
        }
        // Runs for every outcome. A pick outside 1-100 returns entry 0 and leaves dialogId
        // unchanged.
        setScreen(100);
        return entryId;
    }

    /**
     * Draws each animation layer at the offset its frame table gives for
     * the current frame; a negative offset hides the layer.
     */
    private static void drawAnimations() {
        // Needs at least four layers. Each table entry is a y offset.
        for (int i = 0; i < layerOffsets.length; i++) {
            int frame = frameCounter % layerOffsets[i].length;
            short offset = layerOffsets[i][frame];
            if (offset >= 0) {
                graphics.drawImage(animImages[i], 0, offset, 0);
            }
        }
        // Layer 3's first entry also moves. It climbs by one per call from -50 to 90 and then
        // wraps to -50, and while it is negative, frame 0 hides the layer.
        layerOffsets[3][0]++;
        if (layerOffsets[3][0] > 90) {
            layerOffsets[3][0] = -50;
        }
    }

    /**
     * Writes an alpha gradient into a pixel buffer: direction 0 fills rows
     * with faded edges, otherwise a stepped run of columns is filled.
     */
    private static void fillGradient(int x, int y, int direction, int steps,
                                     int startValue, int endValue, int length,
                                     int[] pixels, int stride) {
        // Alpha is kept in 8.8 fixed point so the per-row step keeps its fraction. (value &
        // 0xFF00) << 16 moves the integer part into the alpha byte over white. Example: startValue
        // 0, endValue 255 and steps 5 give a step of 13056, so the rows get alpha 0, 51, 102, 153
        // and 204.
        if (direction == 0) {
            int dst = 0;
            int value = startValue << 8;
            int step = ((endValue << 8) - value) / steps;
            for (int i = 0; i < steps; i++) {
                int j = 0;
                int coord = dst;
                // The first four pixels get 1/5 to 4/5 of the row alpha and the last four get 4/5
                // down to 1/5, which softens both edges. x and y are not used; rows start at index
                // 0.
                for (; j < 4; j++) {
                    pixels[coord++] = (value / 5 * (j + 1) & 0xFF00) << 16 | 0xFFFFFF;
                }
                int fill = (value & 0xFF00) << 16 | 0xFFFFFF;
                for (; j < length - 4; j++) {
                    pixels[coord++] = fill;
                }
                for (; j < length; j++) {
                    pixels[coord++] = (value / 5 * (length - j) & 0xFF00) << 16 | 0xFFFFFF;
                }
                value += step;
                dst += stride;
            }
            return;
        }

        // The stepped run uses a Bresenham-style error term. Each column moves one pixel right,
        // and one row down whenever the error reaches zero, giving a slope of steps/direction.
        // Example: direction 4 and steps 2 move down at columns 0 and 2. Only a positive direction
        // enters the loop.
        int remaining = direction > 0 ? -direction : direction;
        int stepDirection = direction > 0 ? 1 : -1;
        int column = 0;
        int value = startValue << 8;
        int step = ((endValue << 8) - value) / direction;
        for (int i = 0; i < direction; i++) {
            int row = column;
            // The top byte takes the integer part of value. Each column is a vertical run of
            // length pixels.
            int color = value << 16 | 0xDBDAB2;
            for (int j = 0; j < length; j++) {
                pixels[row] = color;
                row += stride;
            }
            value += step;
            column += stepDirection;
            remaining += steps << 1;
            if (remaining >= 0) {
                column += stride;
                remaining -= direction << 1;
            }
        }
    }

    private static void applyFont(Graphics g, Font font, int color) {
        bodyFont = font;
        g.setColor(color);
        g.setFont(font);
    }

    /**
     * Only ASCII letters and digits count as word characters; everything else is a break point.
     */
    private static boolean isAlphanumeric(char ch) {
        return ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z'
                || ch >= 'A' && ch <= 'Z';
    }

    /**
     * Returns the index where a line wider than maxWidth should break,
     * moved back to the start of a word, or -1 if the text fits.
     */
    private static int findLineBreak(String text, Font font, int maxWidth) {
        if (text == null) {
            return -1;
        }

        int width = 0;
        // The break lands on the character whose width reaches maxWidth. If that character is
        // inside a word, the scan backs up to the word's first character. Example: a break at the
        // 'r' of "hello world" returns 6, the 'w'.
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
            if (width >= maxWidth) {
                if (isAlphanumeric(text.charAt(i))) {
                    int start = i;
                    while (start > 0 && isAlphanumeric(text.charAt(start - 1))) start--;
                    // A word that starts the text is broken where it overflows.
                    return start > 0 ? start : i;
                }
                return i;
            }
        }
        return -1;
    }

    private static String replaceMarker(String text, String marker, String replacement) {
        int index = text.indexOf(marker);
        if (index >= 0) {
            // Only the first occurrence is replaced, and only one character is cut at index, so
            // marker must be one character long.
            text = text.substring(0, index) + replacement + text.substring(index + 1);
        }
        return text;
    }

    private static void resetTextState() {
        pageIndex2 = 1;
        pageCount = 1;
        offsetX = 0;
        offsetY = 0;
    }

    private static void drawText(Graphics g, String text, int x, int y, int align) {
        // The small system font is set on every call, replacing any font set before.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // drawString does not accept VCENTER, so it becomes TOP with y raised by half a line.
        if ((align & Graphics.VCENTER) != 0) {
            align &= ~Graphics.VCENTER;
            align |= Graphics.TOP;
            y -= lineHeight >> 1;
        }
        g.drawString(text, x, y, align);
    }

    private static void drawColoredText(Graphics g, int color, String text, int x, int y, int align) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(color);
        if ((align & Graphics.VCENTER) != 0) {
            align &= ~Graphics.VCENTER;
            align |= Graphics.TOP;
            y -= lineHeight >> 1;
        }
        g.drawString(text, x, y, align);
    }

    private static void drawSymbolText(Graphics g, String text, int x, int y) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        // Drawing starts at 40 whatever x is.
        int pen = 40;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                // Symbol token: next character selects the sprite icon
                if (text.charAt(i + 1) == '0') {
                    sprites[6].drawAnimFrame(graphics, 9, (frameCounter / 2) % 2, pen, y + 13, 0, 0, 0);
                } else {
                    sprites[6].drawAnimFrame(graphics, text.charAt(i + 1) - '1', (frameCounter / 2) % 2, pen, y + 13, 0, 0, 0);
                }
                // Together with the loop's i++, this skips three characters: '|', the digit and
                // the one after it. '|0' picks icon 9 and '|1' to '|9' pick icons 0-8. Icons
                // alternate between frames 0 and 1 every 2 frames and take 26 px.
                i += 2;
                pen += 26;
            } else {
                g.drawChar(text.charAt(i), pen, y, 0);
                pen += charWidth;
            }
        }
    }

    private static void drawCenteredMessage(Graphics g, String text, int x, int y, int align,
                                            int maxWidth, int maxLines) {
        // Always centered on (120, 160) with align 3 (HCENTER | VCENTER), 200 px wide and in
        // white. Only g and text are used.
        drawWrappedLines(g, 0xFFFFFF, text, 120, 160, 3, 200, 100);
    }

    private static void drawParagraph(Graphics g, String text, int x, int y, int align, int maxWidth) {
        drawWrappedLines(g, g.getColor(), text, x, y, align, maxWidth, 100);
    }

    private static void drawShortText(Graphics g, String text, int x, int y, int align) {
        drawWrappedLines(g, 0xFFFFFF, text, x, y, align, 200, 2);
    }

    /**
     * Parses an 8-character "0xRRGGBB" string; any other length yields red.
     */
    private static int parseHexColor(String text) {
        if (text.length() != 8) {
            return 0xFF0000;
        }
        int color = 0;
        // Characters 0-1, the "0x", are skipped. The digit at position i is shifted by 4 * (7 - i)
        // bits, so "0x12AB34" yields 0x12AB34.
        for (int i = 2; i < 8; i++) {
            int digit;
            switch (text.charAt(i)) {
                case 'A':
                case 'a':
                    digit = 10;
                    break;
                case 'B':
                case 'b':
                    digit = 11;
                    break;
                case 'C':
                case 'c':
                    digit = 12;
                    break;
                case 'D':
                case 'd':
                    digit = 13;
                    break;
                case 'E':
                case 'e':
                    digit = 14;
                    break;
                case 'F':
                case 'f':
                    digit = 15;
                    break;
                default:
                    digit = text.charAt(i) - '0';
                    break;
            }
            for (int shift = 0; shift < 7 - i; shift++) {
                digit <<= 4;
            }
            color += digit;
        }
        return color;
    }

    private static void drawWrappedText(Graphics g, String text, int x, int y, int color,
                                        int outlineColor, int align, int maxWidth, int lineLimit) {
        int textLen = text.length();
        int lineStart = 0;
        int maxLines = 100;
        // Only text is used. Lines of 200 / charWidth characters are drawn white with a black
        // outline, centered at x 120 from y 160; align 0x11 is HCENTER | TOP. Example: charWidth
        // 10 gives 20 characters per line.
        for (int lineIdx = 0; lineIdx < maxLines && lineStart < textLen; lineIdx++) {
            int wrapEdge = 200;
            int lineChars = wrapEdge / charWidth;
            int lineLen = lineChars;
            if (lineStart + lineChars >= textLen) {
                lineLen = textLen - lineStart;
            }
            drawOutlinedText(g, text.substring(lineStart, lineStart + lineLen), 120,
                    160 + lineIdx * lineHeight, 0xFFFFFF, 0, 0x11);
            lineStart += lineLen;
        }
    }

    /**
     * Draws text wrapped to wrapEdge pixels. A '^'-delimited "0xRRGGBB" code
     * starts a colored run that ends at the next '^' marker.
     */
    private static int drawWrappedLines(Graphics g, int defaultColor, String text, int x, int y,
                                        int align, int wrapEdge, int maxLines) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(defaultColor);

        int totalLen = text.length();
        int lineChars = wrapEdge / charWidth;
        int lineStart = 0;
        int lineLen = lineChars;

        int highlightStart = text.indexOf('^');
        int highlightStop = -1;
        int highlightColor = 0xFF0000;
        int wrappedLines = 0;

        // drawString does not accept VCENTER, so the block is centered by hand. Lines are counted
        // in fixed chunks of lineChars characters, and y moves up by half their total height.
        // Example: 45 characters at 20 per line give 3 lines, so y rises by 1.5 lines. A text
        // needing maxLines or more counts as maxLines.
        if ((align & Graphics.VCENTER) != 0) {
            int scanned = 0;
            int chunk = lineChars;
            for (int i = 0; i < maxLines; i++) {
                if (scanned >= totalLen) {
                    wrappedLines = i;
                    break;
                }
                if (scanned + lineChars >= totalLen) {
                    chunk = totalLen - scanned;
                }
                scanned += chunk;
            }
            if (wrappedLines == 0) {
                wrappedLines = maxLines;
            }
            y -= lineHeight * wrappedLines / 2;
            align &= ~Graphics.VCENTER;
            align |= Graphics.TOP;
        }

        // Markup is "^0xRRGGBB^" before the colored run and a second '^' pair, such as "^^", after
        // it. Both pairs are removed, and both must be present. Example: "Get ^0xFF0000^gold^^
        // now" becomes "Get gold now" with highlightStart 4 and highlightStop 8.
        if (highlightStart != -1) {
            int closing = text.indexOf('^', highlightStart + 1);
            String colorCode = text.substring(highlightStart + 1, closing);
            highlightColor = parseHexColor(colorCode);
            String strippedText = text.substring(0, highlightStart)
                    + text.substring(closing + 1, text.length());
            highlightStop = strippedText.indexOf('^');
            int stopEnd = strippedText.indexOf('^', highlightStop + 1);
            text = strippedText.substring(0, highlightStop)
                    + strippedText.substring(stopEnd + 1, strippedText.length());
            totalLen = text.length();
        }

        for (int line = 0; line < maxLines; line++) {
            int lineWidth = 0;
            // Characters up to 126 count half a charWidth and all others a full one. On overflow
            // the line ends before the character that crossed wrapEdge, and that shorter length
            // carries over to later lines.
            for (int i = lineStart; i < totalLen; i++) {
                if (text.charAt(i) >= 0 && text.charAt(i) <= 126) {
                    lineWidth += charWidth >> 1;
                } else {
                    lineWidth += charWidth;
                }
                if (lineWidth > wrapEdge) {
                    lineChars = lineLen = i - lineStart;
                    wrappedLines = line;
                    break;
                }
            }
            // Returns the number of lines drawn once the text runs out.
            if (lineStart >= totalLen) {
                return line;
            }
            if (lineStart + lineChars >= totalLen) {
                lineLen = totalLen - lineStart;
            }

            // The colored run is drawn in up to three pieces: the text before it in the current
            // color, the run in highlightColor, and, if it ends on this line, the rest in
            // defaultColor. Each piece is placed by measuring the text before it.
            if (lineStart <= highlightStart && highlightStart < lineStart + lineLen) {
                g.drawSubstring(text, lineStart, highlightStart - lineStart,
                        x, y + line * lineHeight, align);
                graphics.setColor(highlightColor);
                if (lineStart < highlightStop && highlightStop < lineStart + lineLen) {
                    g.drawSubstring(text, highlightStart, highlightStop - highlightStart,
                            x + measureText(text.substring(lineStart, highlightStart)),
                            y + line * lineHeight, align);
                    graphics.setColor(defaultColor);
                    g.drawSubstring(text, highlightStop,
                            lineLen - (highlightStop - lineStart),
                            x + measureText(text.substring(lineStart, highlightStop)),
                            y + line * lineHeight, align);
                } else {
                    g.drawSubstring(text, highlightStart,
                            lineStart + lineLen - highlightStart,
                            x + measureText(text.substring(lineStart, highlightStart)),
                            y + line * lineHeight, align);
                }
            } else if (lineStart <= highlightStop && highlightStop < lineStart + lineLen) {
                g.drawSubstring(text, lineStart, highlightStop - lineStart,
                        x, y + line * lineHeight, align);
                graphics.setColor(defaultColor);
                g.drawSubstring(text, highlightStop, lineLen - (highlightStop - lineStart),
                        x + measureText(text.substring(lineStart, highlightStop)),
                        y + line * lineHeight, align);
            } else {
                g.drawSubstring(text, lineStart, lineLen, x, y + line * lineHeight, align);
            }

            lineStart += lineLen;
        }
        return wrappedLines;
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y,
                                         int textColor, int outlineColor, int align) {
        // The outline is four copies shifted by one pixel. The text is drawn last so it sits on
        // top.
        applyFont(g, bannerFont, outlineColor);
        drawText(g, text, x, y + 1, align);
        drawText(g, text, x, y - 1, align);
        drawText(g, text, x + 1, y, align);
        drawText(g, text, x - 1, y, align);
        applyFont(g, bannerFont, textColor);
        drawText(g, text, x, y, align);
    }

    private static int measureTextHeight(String text, int wrapEdge) {
        // wrapEdge is not used. Lines hold 200 / charWidth characters and a partial line counts as
        // a whole one. Example: 45 characters at 20 per line make 3 lines.
        int lineChars = 200 / charWidth;
        int rows = text.length() / lineChars + (text.length() % lineChars == 0 ? 0 : 1);
        return rows * lineHeight;
    }

    // Draws up to two rows of text starting at drawOffset. A '^colour^' marker starts a
    // highlighted span that ends at the next '^...^' marker; both markers are stripped.
    // Returns the offset of the first undrawn character, or -1 when all text was drawn.
    private static int drawHighlightedText(Graphics g, int defaultColor, String text, int x, int y, int anchor, int wrapEdge, int maxLines) {
        g.setColor(16777215);
        g.setFont(Font.getFont(0, 0, 8));

        int totalLen = text.length();
        int lineStart = drawOffset;

        int lineChars;
        // This starts as the number of full-width characters that fit in 200 px, so charWidth must
        // not be 0. It is replaced by the measured count whenever a row overflows.
        int lineLen = lineChars = 200 / charWidth;

        int highlightColor = 16711680;
        int highlightStop = -1;

        // Text with a '^' must carry two complete markers, and the colour text in the second
        // marker is dropped.
        int highlightStart = text.indexOf('^');
        if (highlightStart != -1) {
            int closing = text.indexOf('^', highlightStart + 1);
            String colorCode = text.substring(highlightStart + 1, closing);
            highlightColor = parseHexColor(colorCode);
            text = new StringBuffer().append(text.substring(0, highlightStart)).append(text.substring(closing + 1, text.length())).toString();
            // Past the first marker, highlightStop is where the highlight ends in the stripped
            // text. highlightStart is still its start, as the text before it is unchanged.
            highlightStop = text.indexOf('^');
            int stopEnd = text.indexOf('^', highlightStop + 1);
            text = new StringBuffer().append(text.substring(0, highlightStop)).append(text.substring(stopEnd + 1, text.length())).toString();
            totalLen = text.length();
        }

        for (int row = 0; row < 2; row++) {
            int rowWidth = 0;
            // Characters outside 0..126 count as full width, the rest as half. With charWidth 12,
            // a row of ASCII breaks after 33 characters, since the 34th would bring the width to
            // 204.
            for (int col = lineStart; col < totalLen; col++) {
                if (text.charAt(col) < 0 || text.charAt(col) > 126) {
                    rowWidth += charWidth;
                } else {
                    rowWidth += charWidth >> 1;
                }
                if (rowWidth > 200) {
                    lineChars = col - lineStart;
                    lineLen = col - lineStart;
                    break;
                }
            }

            // Drawing stops once the text is used up, so a short text draws one row.
            if (lineStart >= totalLen) {
                break;
            }

            // The last row is cut to the characters that remain.
            if (lineStart + lineChars >= totalLen) {
                lineLen = totalLen - lineStart;
            }

            // The highlight starts within this row.
            if (lineStart < highlightStart && highlightStart < lineStart + lineLen) {
                switch (row) {
                    case 0:
                        g.drawSubstring(text, lineStart, highlightStart - lineStart, x, y + row * lineHeight, anchor);
                        GameEngine.graphics.setColor(highlightColor);
                        if (highlightStop < lineStart + lineLen) {
                            g.drawSubstring(text, highlightStart, highlightStop - highlightStart, x + measureText(text.substring(lineStart, highlightStart)), y + row * lineHeight, anchor);
                            GameEngine.graphics.setColor(16777215);
                            g.drawSubstring(text, highlightStop, lineLen - (highlightStop - lineStart), x + measureText(text.substring(lineStart, highlightStop)), y + row * lineHeight, anchor);
                        } else {
                            g.drawSubstring(text, highlightStart, lineStart + lineLen - highlightStart, x + measureText(text.substring(lineStart, highlightStart)), y + row * lineHeight, anchor);
                        }
                        break;

                    case 1:
                        g.drawSubstring(text, lineStart, highlightStart - lineStart, x, y + row * lineHeight, anchor);
                        GameEngine.graphics.setColor(highlightColor);
                        if (highlightStop < lineStart + lineLen) {
                            g.drawSubstring(text, highlightStart, highlightStop - highlightStart, x + measureText(text.substring(lineStart, highlightStart)), y + row * lineHeight, anchor);
                            GameEngine.graphics.setColor(16777215);
                            g.drawSubstring(text, highlightStop, lineLen - (highlightStop - lineStart), x + measureText(text.substring(lineStart, highlightStop)), y + row * lineHeight, anchor);
                        } else {
                            g.drawSubstring(text, highlightStart, lineStart + lineLen - highlightStart, x + measureText(text.substring(lineStart, highlightStart)), y + row * lineHeight, anchor);
                        }
                        break;
                }
            } else if (lineStart < highlightStop && highlightStop < lineStart + lineLen) {
                GameEngine.graphics.setColor(highlightColor);
                g.drawSubstring(text, lineStart, highlightStop - lineStart, x, y + row * lineHeight, anchor);
                GameEngine.graphics.setColor(16777215);
                g.drawSubstring(text, highlightStop, lineLen - (highlightStop - lineStart), x + measureText(text.substring(lineStart, highlightStop)), y + row * lineHeight, anchor);
            } else {
                g.drawSubstring(text, lineStart, lineLen, x, y + row * lineHeight, anchor);
            }

            lineStart += lineLen;
        }

        if (lineStart >= totalLen) {
            return -1;
        }
        return lineStart;
    }

    /**
     * This uses the same width rule as the row measuring in drawHighlightedText, so both must
     * change together.
     */
    private static int measureText(String text) {
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < 0 || text.charAt(i) > 126) {
                totalWidth += charWidth;
            } else {
                totalWidth += charWidth >> 1;
            }
        }
        return totalWidth;
    }

    private static void fillRectColor(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void fillQuad(int color, int x, int y, int width, int height) {
        // Drawing goes through DirectGraphics so the alpha byte of color is blended, unlike
        // fillRectColor.
        directGraphics.fillPolygon(new int[]{x, x + width, x + width, x}, 0, new int[]{y, y, y + height, y + height}, 0, 4, color);
    }

    /**
     * Starting a transition always begins from step 0 in the covering direction, replacing any
     * transition already running.
     */
    public static void startTransition(int type) {
        transitionActive = true;
        transitionType = type;
        transitionStep = 0;
        transitionReverse = false;
    }

    // Draws the running transition: 0 horizontal wipe, 1 vertical wipe, 2 fade through white.
    private static void updateTransition() {
        if (!transitionActive) {
            return;
        }

        directGraphics.setARGBColor(-16777216);
        graphics.setColor(0);

        if (transitionType == 0) {
            if (!transitionReverse) {
                // Even rows grow from the left and odd rows from the right, 30 px per frame. The
                // screen is covered at step 8 and stays covered through step 10 before the lines
                // shrink back.
                for (int y = 0; y < 320; y++) {
                    if (y % 2 == 0) {
                        graphics.drawLine(0, y, transitionStep * 30, y);
                    } else {
                        graphics.drawLine(240 - transitionStep * 30, y, 240, y);
                    }
                }
                transitionStep++;
                if (transitionStep > 10) {
                    transitionReverse = true;
                }
            } else {
                for (int y = 0; y < 320; y++) {
                    if (y % 2 == 0) {
                        graphics.drawLine(0, y, transitionStep * 30, y);
                    } else {
                        graphics.drawLine(240 - transitionStep * 30, y, 240, y);
                    }
                }
                transitionStep--;
                // The transition ends once step 0 has been drawn and the step goes below 0.
                if (transitionStep < 0) {
                    transitionReverse = false;
                    transitionActive = false;
                }
            }
            return;
        }

        if (transitionType == 1) {
            if (!transitionReverse) {
                for (int x = 0; x < 240; x++) {
                    if (x % 2 == 0) {
                        // This works like the horizontal wipe but with columns, 40 px per frame,
                        // covering 320 px at step 8.
                        graphics.drawLine(x, 0, x, transitionStep * 40);
                    } else {
                        graphics.drawLine(x, 320 - transitionStep * 40, x, 320);
                    }
                }
                transitionStep++;
                if (transitionStep > 10) {
                    transitionReverse = true;
                }
            } else {
                for (int x = 0; x < 240; x++) {
                    if (x % 2 == 0) {
                        graphics.drawLine(x, 0, x, transitionStep * 40);
                    } else {
                        graphics.drawLine(x, 320 - transitionStep * 40, x, 320);
                    }
                }
                transitionStep--;
                if (transitionStep < 0) {
                    transitionReverse = false;
                    transitionActive = false;
                }
            }
            return;
        }

        if (transitionType == 2) {
            if (!transitionReverse) {
                // The white overlay's alpha rises by 30 per frame up to 255, then falls back by 30.
                fillQuad(transitionStep << 24 | 0xffffff, 0, 0, 240, 320);
                transitionStep += 30;
                if (transitionStep > 255) {
                    transitionStep = 255;
                    transitionReverse = true;
                }
            } else {
                fillQuad(transitionStep << 24 | 0xffffff, 0, 0, 240, 320);
                transitionStep -= 30;
                if (transitionStep < 0) {
                    transitionReverse = false;
                    transitionActive = false;
                }
            }
        }
    }

    // Blends each pixel towards its grey level by amount / 128.
    private static void tintPixels(int count, int[] pixels, int amount) {
        for (int index = 0; index < count; index++) {
            int pixel = pixels[index];
            int red = pixel & 0xff0000;
            int green = pixel & 0xff00;
            int blue = pixel & 0xff;

            // The sum is divided by 4, not 3, so the grey is darker than the true mean: white
            // gives (765 + 16) >> 2 = 195.
            int avg = ((red >> 16) + (green >> 8) + blue + 16) >> 2;

            // amount is a fraction of 128 and should stay within 0..128. At 128 a pure red pixel
            // becomes (67, 67, 67), and at 64 its red drops to 161. Larger amounts can overflow
            // this product, since 0xFF0000 * 128 is already near the int limit.
            int newRed = red + (((avg << 16) - red) * amount >> 7);
            int newGreen = green + (((avg << 8) - green) * amount >> 7);
            int newBlue = blue + ((avg - blue) * amount >> 7);

            // Alpha is always forced to opaque, so any alpha in the input is dropped.
            pixels[index] = (newRed & 0xff0000) | (newGreen & 0xff00) | newBlue | 0xff000000;
        }
    }

    static void setPosition(int index, int x, int y) {
        if (index >= 0 && index < ((Object[]) null).length) {
            ((int[]) null)[0] = x + ((int[]) null)[11];
            ((int[]) null)[1] = y + ((int[]) null)[12];
        }
    }

    // Draws two circles and two triangles rotated by angle around (x, y).
    private static void drawRingEmblem(Graphics graphics, int centerX, int centerY, int x, int y, int innerRadius, int outerRadius, int angle, boolean inline) {

        int upTopX;
        int upTopY;
        int downTopX;
        int downTopY;
        int downRightX;
        int downRightY;

        int upLeftX;
        int upLeftY;
        int upRightX;
        int upRightY;
        int downLeftX;
        int downLeftY;

        // ringColors needs at least 6 entries, and the colour changes every frame, repeating every 6.
        directGraphics.setARGBColor(ringColors[frameCounter % 6]);
        // The outer circle has radius 80 around (x, y), and the inner one radius 50 around
        // (centerX, centerY).
        graphics.drawArc(x - 80, y - 80, 160, 160, 0, 360);
        graphics.drawArc(centerX - 50, centerY - 50, 100, 100, 0, 360);

        int[] buf = new int[2];

        // Both triangles have their apex 80 px from (x, y), one pointing up and one down, and both
        // turn by the same angle.
        int topX = x;
        int topY = y - 80;
        int leftX = x - (80 * sinLookup(90 - 60) >> 8);
        int leftY = y + 40;
        int rightX = x + (80 * sinLookup(90 - 60) >> 8);
        int rightY = y + 40;

        rotatePoint(x, y, topX, topY, angle, buf);
        upTopX = buf[0];
        upTopY = buf[1];
        rotatePoint(x, y, leftX, leftY, angle, buf);
        upLeftX = buf[0];
        upLeftY = buf[1];
        rotatePoint(x, y, rightX, rightY, angle, buf);
        upRightX = buf[0];
        upRightY = buf[1];

        topX = x;
        topY = y + 80;
        leftX = x - (80 * sinLookup(90 - 60) >> 8);
        leftY = y - 40;
        rightX = x + (80 * sinLookup(90 - 60) >> 8);
        rightY = y - 40;

        rotatePoint(x, y, topX, topY, angle, buf);
        downTopX = buf[0];
        downTopY = buf[1];
        rotatePoint(x, y, leftX, leftY, angle, buf);
        downLeftX = buf[0];
        downLeftY = buf[1];
        rotatePoint(x, y, rightX, rightY, angle, buf);
        downRightX = buf[0];
        downRightY = buf[1];

        graphics.drawLine(upTopX, upTopY, upLeftX, upLeftY);
        graphics.drawLine(upTopX, upTopY, upRightX, upRightY);
        graphics.drawLine(upLeftX, upLeftY, upRightX, upRightY);
        graphics.drawLine(downTopX, downTopY, downLeftX, downLeftY);
        graphics.drawLine(downTopX, downTopY, downRightX, downRightY);
        graphics.drawLine(downLeftX, downLeftY, downRightX, downRightY);
    }

    private static void rotatePoint(int centerX, int centerY, int x, int y, int angle, int[] out) {
        // Offsets are scaled by 256 and the sine values are taken as fractions of 256, so the >> 8
        // and / 256 below bring the result back to whole pixels.
        int dx = (x - centerX) << 8;
        int dy = (y - centerY) << 8;

        // Angle 0 does not leave the point in place: with sinLookup(0) = 0 and sinLookup(90) =
        // 256, (dx, dy) maps to (-dy, dx).
        out[0] = (dx * sinLookup(angle) - dy * sinLookup(90 - angle) >> 8) / 256;
        out[1] = (dx * sinLookup(90 - angle) + dy * sinLookup(angle) >> 8) / 256;

        out[0] += centerX;
        out[1] += centerY;
    }

    /**
     * An even total needs half its value, an odd total all of it: total 4 is reached at 2, total 3
     * only at 3.
     */
    private static boolean reachedThreshold(int total, int value) {
        if (total % 2 == 0) {
            if (value >= total / 2) {
                return true;
            }
        } else if (value >= total) {
            return true;
        }
        return false;
    }

    private static boolean isCounterReady(int counter) {
        // As a side effect, this overwrites itemKind with the device mode, replacing any value
        // given to setState.
        itemKind = PlatformHost.getStatusCode();
        // In mode 1 any count above 0 is enough; otherwise the threshold comes from smsRoutes.
        // Only counters 0..3 can be ready.
        if (itemKind == 1) {
            switch (counter) {
                case 0:
                    if (countZero > 0) {
                        return true;
                    }
                    break;
                case 1:
                    if (ammo > 0) {
                        return true;
                    }
                    break;
                case 2:
                    if (countTwo > 0) {
                        return true;
                    }
                    break;
                case 3:
                    if (countThree > 0) {
                        return true;
                    }
                    break;
            }
            return false;
        }

        switch (counter) {
            case 0:
                if (reachedThreshold(LevelStats.smsRoutes[counter], countZero)) {
                    return true;
                }
                break;
            case 1:
                if (reachedThreshold(LevelStats.smsRoutes[counter], ammo)) {
                    return true;
                }
                break;
            case 2:
                if (reachedThreshold(LevelStats.smsRoutes[counter], countTwo)) {
                    return true;
                }
                break;
            case 3:
                if (reachedThreshold(LevelStats.smsRoutes[counter], countThree)) {
                    return true;
                }
                break;
        }
        return false;
    }

    private static int getCounterValue(int counter) {
        int value = 0;
        // Counter 5 reads the same count as 0; any other value, including 4, yields 0.
        if (counter == 0 || counter == 5) {
            value = countZero;
        } else if (counter == 1) {
            value = ammo;
        } else if (counter == 2) {
            value = countTwo;
        } else if (counter == 3) {
            value = countThree;
        }
        return value;
    }

    /**
     * Offsets 16 to 20 and 55 of saveData hold the counters. They must be written before
     * syncSaveRecord so the record includes them.
     */
    private static void saveCounters() {
        writeByte(saveData, 16, countZero);
        writeByte(saveData, 17, ammo);
        writeByte(saveData, 18, countTwo);
        writeByte(saveData, 19, countThree);
        writeByte(saveData, 20, combo2);
        writeByte(saveData, 55, chestCount);
        syncSaveRecord(true);
    }

    private static void drawBackground() {
        if (uiSprites != null) {
            // Falls back to plain white when uiSprites is not loaded.
            uiSprites.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
        } else {
            fillRectColor(graphics, 16777215, 0, 0, 240, 320);
        }
    }

    private static void updateMenu() {
        int linesNeeded;
        int i;

        drawBackground();
        switch (phase) {
            case 0:
                drawWrappedLines(graphics, 0, stringTable[0][250], 120, 232, 17, 210, 3);
                return;

            case 1:
                // A countdown from delay 30 shows string 250 for 15 frames and string 251 for 15
                // more before the counter is updated.
                if (delay > 15) {
                    delay--;
                    drawWrappedLines(graphics, 0, stringTable[0][250], 120, 232, 17, 210, 3);
                } else if (delay > 0) {
                    delay--;
                    drawWrappedLines(graphics, 0, stringTable[0][251], 120, 232, 17, 210, 3);
                } else {
                    // Each case increases the counter named by exitCode, and 5 shares countZero
                    // with 0. A counter that becomes ready moves to phase 4 and saves at once.
                    switch (exitCode) {
                        case 0:
                            countZero++;
                            if (isCounterReady(0)) {
                                phase = 4;
                                textY = 200;
                                saveCounters();
                                return;
                            }
                            break;

                        case 1:
                            ammo++;
                            if (isCounterReady(1)) {
                                textY = 200;
                                phase = 4;
                                // Completing counter 1 resets ammo and counts the completion in
                                // chestCount.
                                ammo = 0;
                                chestCount++;
                                levelUpShowing = false;
                                saveCounters();
                                return;
                            }
                            break;

                        case 2:
                            countTwo++;
                            if (isCounterReady(2)) {
                                textY = 200;
                                phase = 4;
                                saveCounters();
                                return;
                            }
                            break;

                        case 3:
                            countThree++;
                            if (isCounterReady(3)) {
                                textY = 200;
                                countThree = 0;
                                cash += 30000;
                                phase = 4;
                                // The cash is written at offset 51 before saveCounters, so it is
                                // in saveData when the record is synced.
                                writeInt(saveData, 51, cash);
                                saveCounters();
                                return;
                            }
                            break;

                        case 4:
                            combo2++;
                            if (isCounterReady(4)) {
                                textY = 200;
                                combo2 = 0;
                                phase = 4;
                                saveCounters();
                                return;
                            }
                            break;

                        case 5:
                            countZero++;
                            if (isCounterReady(0)) {
                                textY = 200;
                                phase = 4;
                                saveCounters();
                                return;
                            }
                            break;
                    }

                    // Every path out of the finished countdown leaves phase 1 on this frame, so a
                    // counter is increased only once per countdown.
                    saveCounters();
                    // isCounterReady never reports counters 4 and 5 ready, so they always land in
                    // phase 3 here.
                    if (!isCounterReady(exitCode)) {
                        phase = 3;
                    }
                    drawSoftKeyLabels(-1, 33);
                    drawColoredText(graphics, 0, stringTable[0][251], 120, 232, 17);
                }
                return;

            case 2:
                // Here delay 30 shows string 250 for 10 frames before waiting for a press.
                if (delay > 20) {
                    delay--;
                    drawWrappedLines(graphics, 0, stringTable[0][250], 120, 232, 17, 210, 3);
                } else {
                    if (hasPressed()) {
                        setScreen(39);
                    }
                    drawWrappedLines(graphics, 0, stringTable[0][252], 120, 232, 17, 210, 3);
                    drawSoftKeyLabels(32, 33);
                }
                return;

            case 3:
                String sb = new StringBuffer().append(stringTable[0][239]).append(getCounterValue(exitCode)).append(stringTable[0][240]).toString();
                int threshold = LevelStats.smsRoutes[exitCode];
                // This uses the same rule as reachedThreshold: an even threshold needs half its
                // value, an odd one all of it. With threshold 6 and a count of 1, the text shows 2
                // remaining.
                if (threshold % 2 == 0) {
                    linesNeeded = threshold / 2;
                } else {
                    linesNeeded = threshold;
                }
                String message = new StringBuffer().append(sb).append(linesNeeded - getCounterValue(exitCode)).append(stringTable[0][241]).toString();
                textHeight2 = measureTextHeight(message, 200);
                // Text scrolls up one pixel per frame inside the band y 50..200. It restarts at
                // 200 once it has fully passed the top. The clip must be reset afterwards so later
                // drawing covers the whole screen.
                graphics.setClip(0, 50, 240, 150);
                drawWrappedLines(graphics, 0, message, 120, textY, 17, 200, 30);
                graphics.setClip(0, 0, 240, 320);

                textY--;
                if (textY < 50 - textHeight2) {
                    textY = 200;
                }

                if (isJustPressed(262144)) {
                    textY = 200;
                    // 30 is the start value that the countdowns in phases 1 and 2 count down from.
                    delay = 30;
                    Billing.sendSms(exitCode);
                } else if (isJustPressed(131072)) {
                    setScreen(39);
                }

                String lore = new StringBuffer().append(stringTable[0][255]).append(getCounterValue(exitCode)).append(stringTable[0][256]).toString();
                drawWrappedLines(graphics, 0, lore, 120, 232, 17, 210, 3);
                drawSoftKeyLabels(32, 33);
                break;

            case 4:
                // smsChannelIds maps exitCode to the string-table entry shown in this phase.
                i = LevelStats.smsChannelIds[exitCode];
                textHeight2 = measureTextHeight(stringTable[0][i], 200);
                graphics.setClip(0, 50, 240, 150);
                drawWrappedLines(graphics, 0, stringTable[0][i], 120, textY, 17, 200, 30);
                graphics.setClip(0, 0, 240, 320);

                textY--;
                if (textY < 50 - textHeight2) {
                    textY = 200;
                }

                drawSoftKeyLabels(-1, 33);
                if (isJustPressed(131072)) {
                    if (menuChoice == 0) {
                        setScreen(33);
                    } else if (menuChoice == 2) {
                        Actor.rewardPlayer();
                        setScreen(8);
                        enterMenu();
                    } else if (menuChoice == 4) {
                        stageIndex = 1;
                        // stageIndex is stored at offset 12 before switching screens.
                        writeByte(saveData, 12, stageIndex);
                        setScreen(9);
                    } else if (menuChoice == 1) {
                        setScreen(38);
                    } else if (menuChoice == 6) {
                        setScreen(8);
                        enterMenu();
                        openChest();
                    } else if (menuChoice == 7) {
                        setScreen(8);
                        enterMenu();
                    } else if (menuChoice == 8) {
                        setScreen(32);
                    }
                }
                break;
        }
    }

    private static void resetText() {
        messageShown = false;
        textSource = null;
    }

    // Splits the text at literal "\n" sequences into lines.
    private static void splitLines(String text) {
        // Resetting lineTimer restarts the reveal in drawLines.
        lineTimer = 0;
        textSource = text;
        lineCount = 0;
        int startIndex = 0;
        // The separator is the two characters backslash and 'n', not a newline, hence the step of
        // 2 below.
        int newlineIndex = textSource.indexOf("\\n", 0);

        while (startIndex != -1 && startIndex < textSource.length() && newlineIndex != -1) {
            lines[lineCount] = textSource.substring(startIndex, newlineIndex);
            lineCount++;
            startIndex = newlineIndex + 2;
            newlineIndex = textSource.indexOf("\\n", startIndex);
        }

        // The rest after the last separator is always stored. Empty text gives one empty line, and
        // a trailing separator gives an empty last line. lines must have room for one more entry
        // than the separator count.
        lines[lineCount] = textSource.substring(startIndex);
        lineCount++;
    }

    // Reveals the lines as vertical columns one after another, fading each one in.
    private static void drawLines() {
        lineTimer++;
        int centerX = (240 - ((lineCount - 1) * 40)) / 2;
        for (int i = 0; i < lineCount; i++) {
            // Line i appears only after i * 10 frames, so later lines stay hidden until their
            // turn.
            if (lineTimer <= i * 10) {
                break;
            }

            drawWrappedLines(graphics, 16777215, lines[i], centerX + 40 * (lineCount - 1 - i), 53, 17, 20, 100);
            if (lineTimer < (i + 1) * 10) {
                // The black overlay fades over the line's ten frames. One frame after the line
                // appears, alpha is 115, because -128 / 10 truncates to -12. Nine frames after, it
                // is 12, and from frame (i + 1) * 10 on no overlay is drawn.
                int fade = (((i * 10) - lineTimer) << 7) / 10 + 127;
                fillQuad(fade << 24, (centerX + 40 * (lineCount - 1 - i)) - 15, 53, 30, 214);
            }
        }
    }

    /**
     * itemKind is also overwritten by isCounterReady, so this value may not survive a menu update.
     */
    static int setState(int state) {
        itemKind = state;
        return state;
    }

    static PlatformHost getHost() {
        return host;
    }

    static int getState() {
        return itemKind;
    }

    static int getMenuIndex() {
        return exitCode;
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Back in play after a purchase: the dialog screen's grey capture is switched off, as the
    // cancel path of the same screen does.
    private static void enterMenu() {
        captureNext = false;
    }

	private static void paintStageClear()
	{
        fillQuad(0x30000000, 0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
		// During the first 10 frames the overlay is drawn twice, which darkens the screen more.
		if(frameCounter < 10)
            fillQuad(0x30000000, 0, 0, 240, 320);
		else
        if (stageIndex != 11)
        {
            if (titleActor == null)
            {
					drawColoredText(graphics, 0xff0000, "\u6218\u5f79\u80dc\u5229", 120, 160, 3);
            } else
            {
                titleActor.setState(0);
                titleActor.draw(0, 0);
                titleActor.advanceFrame();
            }
        }
        if (stageIndex == 11)
            isFirstRun = true;
        if (stageIndex == 0)
            gameOver = true;
		if(frameCounter > 10 && (titleActor == null || titleActor.isAnimationDone()) && stageIndex != 11)
        {
		    // The UI sprite is loaded once and then reused; a load failure is only printed.
		    if(uiSprites == null)
			try
			{
				openResource("/1");
                (uiSprites = loadSprite(0)).buildImages(0, 0, -1, -1);
                uiSprites.releaseData();
				closeStream();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		    // This blinks five frames on and five frames off.
		    if(frameCounter % 10 < 5)
                uiSprites.drawFrame(graphics, 60, 0, 0, 0, 0, 0);
		}
		// && binds tighter than ||, so stage 11 proceeds at once without waiting for input.
		if(frameCounter > 10
            && (titleActor == null || titleActor.isAnimationDone())
            && hasPressed()
				|| stageIndex == 11)
        {
            // A stage with a second graph entry other than -1 goes to screen 52 instead of
            // advancing.
            if (ActionTables.stageGraph[stageIndex][1] != -1)
            {
                setScreen(52);
                return;
            }
            advanceStage();
		}
	}

    /**
     * This moves to the next stage from stageGraph[stage][2] and stores it at byte 12 of the save
     * record (saveGame runs before the stage changes, so the byte is synced after it). Stage 0
     * first requires counter 2; otherwise it goes to screen 39. -100 ends the chain and sets stage
     * -1, and 99 goes to screen 6.
     */
    private static void advanceStage() {
        if (titleActor != null) {
            titleActor.frameIndex = 0;
        }
        keepSprites = true;
        releaseResources();
        // Stage 10 is not saved before advancing.
        if (stageIndex != 10) {
            saveGame();
        }
        if (stageIndex == 11 || stageIndex == 0) {
            if (stageIndex == 0 && !isCounterReady(2)) {
                exitCode = 2;
                setScreen(39);
                menuChoice = 4;
                resetTextState();
                return;
            }
            stageIndex = ActionTables.stageGraph[stageIndex][2];
            writeByte(saveData, 12, stageIndex);
            syncSaveRecord(true);
        } else if (ActionTables.stageGraph[stageIndex][2] == -100) {
            vibrateOn = true;
            saveGame();
            stageIndex = -1;
        } else {
            stageIndex = ActionTables.stageGraph[stageIndex][2];
            writeByte(saveData, 12, stageIndex);
            if (stageIndex == 99) {
                setScreen(6);
                return;
            }
            syncSaveRecord(true);
        }
        setScreen(9);
    }

	/**
	 * Each script i has tracks j. Byte 0 is the track kind: 1 moves the camera, 2 drives an
	 * existing entity whose id is in bytes 2 and 3, and 3 drives an actor spawned on demand.
	 * Commands are a 2-byte little-endian frame id, a count, then that many opcodes with operands.
	 */
	private static void skipScript()
	{
        Actor linkedActor = null;
        for (int i = 0; i < scriptIds.length; i++) {
			// A negative counter marks a script that is not running.
			if(scriptClocks[i] < 0)
				continue;
            boolean done = false;
            while (!done) {
				done = true;
				byte[][] tracks = scriptTracks[i];
				// frame is the tick before the increment; commands whose frame id is at or below
				// it apply.
				short frame = scriptClocks[i]++;
                for (int j = 0; j < tracks.length; j++) {
					Actor actor = null;
                    byte[] track = tracks[j];
					// At least a 2-byte frame id must remain past the offset, or the track is
					// finished.
					if(trackPositions[i][j] < track.length - 2)
					{
						int id;
						switch(track[0])
						{
                        case 1: // '\001'
							break;

                        case 2: // '\002'
							id = (track[2] & 0xff) + ((track[3] & 0xff) << 8);
                            actor = findEntityById(id);
							break;

						case 3: // '\003'
                            short spriteId = (short) ((track[2] & 0xff)
                                    + ((track[3] & 0xff) << 8));
                            // The uid packs the sprite id, script index and track index, e.g.
                            // spriteId 5, i 2, j 3 gives 0x50203. It stays distinct per track only
                            // while i and j are below 256.
                            id = (spriteId << 16)
                                    + (i << 8)
                                    + j;                                                   // id is the uid
                            actor = findTransientEntity(id);
                            if (actor == null) {
                                player.spawnSprite(0, spriteId, 0, 200);
                                actor = Actor.lastSpawned;
                                Actor.lastSpawned = null;
                                actor.uid = id;
                                actor.facingLeft = false;
                                addTransientEntity(actor);
                            }
                            break;

						default:
							break;
						}
						int ptr = trackPositions[i][j];
						int x = 0;
						int y = 0;
						short moveEnd = -1;
						// Low byte first, e.g. bytes 0x34,0x12 give 0x1234.
						short time = (short)((track[ptr] & 0xff) + ((track[ptr + 1] & 0xff) << 8));
						ptr += 2;
                        int count = track[ptr++];    // 获取参数数量
                        for (int k = 0; k < count; k++) {            // 循环处理参数列表，根据当前命令执行相应操作
                            byte opcode;
                            // Extension opcodes return how many operand bytes they used.
                            if ((opcode = track[ptr++]) >= 100) {    // 判断当前命令是否为扩展命令
                                ptr += runExtCommand(opcode, track, ptr, frame, time);        // 若是扩展命令，则调用运行扩展命令的方法
                            } else {
                                switch (opcode) {        // 若不是扩展命令，则根据具体命令类型进行操作
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 41:
                                        short valueX = (short) ((track[ptr] & 0xff) +
                                                ((track[ptr + 1] & 0xff) << 8));
                                        ptr += 2;
                                        int valueY = (short) ((track[ptr] & 0xff) +
                                                ((track[ptr + 1] & 0xff) << 8));
                                        ptr += 2;
                                        if (frame <= time) {
                                            x = valueX;
                                            y = valueY;
                                            if (opcode == 12) {
                                                // Opcode 12 centres the target on the 240x320 view,
                                                // e.g. point 500,400 gives camera 380,240.
                                                x = valueX - 120;
                                                y = valueY - 160;
                                            }
                                            if (opcode == 11 || opcode == 12) {
                                                // Opcodes 11 and 12 keep the view inside the map; 21
                                                // and 41 are not clamped.
                                                if (x < 0) {
                                                    x = 0;
                                                } else if (x > mapWidth - 240) {
                                                    x = mapWidth - 240;
                                                }
                                                if (y < 0) {
                                                    y = 0;
                                                } else if (y > mapHeight - 320) {
                                                    y = mapHeight - 320;
                                                }
                                            }
                                            moveEnd = time;
                                        }
                                        if (track[0] == 3) {
                                            // A spawned actor is placed directly only for a
                                            // frame-0 command on the first tick; later moves
                                            // interpolate.
                                            if (frame == 0 && time == 0) {
                                                actor.worldX = valueX;
                                                actor.worldY = valueY;
                                            }
                                        }
                                        continue;
                                    case 22:
                                    case 32:
                                    case 42:
										if(time <= frame)
										{
											int newstate = track[ptr];
											if(newstate < 0)
												newstate += 256;
											actor.setState(newstate);
										}
										ptr++;
										continue;

								case 23: // '\027'
								case 43: // '+'
										if(time <= frame)
										{
											// the shift binds looser than the additions: the three low bytes are shifted left by 16
											int value = (track[ptr] & 0xff) + ((track[ptr + 1] & 0xff) << 8) + (track[ptr + 2] & 0xff) << 16 + ((track[ptr + 3] & 0xff) << 24);
											// Java uses only the low five bits of an int shift
											// count, and the fourth byte lands at bit 24 and
											// above, so the count is always 16. After the shift
											// back, the mask is track[ptr] + (track[ptr+1] << 8) +
											// track[ptr+2]; for example, bytes 1,0,0,x give 1.
											actor.flags |= value >> 16;
											actor.facingLeft = (actor.flags & 1) != 0;
										}
										ptr += 4;
										continue;

								case 24: // '\030'
								case 44: // ','
										if(time <= frame)
										{
											int value = (track[ptr] & 0xff) + ((track[ptr + 1] & 0xff) << 8) + (track[ptr + 2] & 0xff) << 16 + ((track[ptr + 3] & 0xff) << 24);
											actor.flags &= ~(value >> 16);
											actor.facingLeft = (actor.flags & 1) != 0;
										}
										ptr += 4;
										continue;

								case 25: // '\031'
								case 26: // '\032'
								case 27: // '\033'
								case 28: // '\034'
								case 29: // '\035'
								case 30: // '\036'
								case 33: // '!'
								default:
										continue;

								case 31: // '\037'
										// Type 31 fires only on its exact tick; its four operand
										// bytes are skipped on the other ticks.
										if(frame == time)
										{
											short eventId = (short)((track[ptr] & 0xff) + ((track[ptr + 1] & 0xff) << 8));
											ptr += 2;
											short eventArg = (short)((track[ptr] & 0xff) + ((track[ptr + 1] & 0xff) << 8));
											ptr += 2;
											boolean handled = false;
											switch(eventId)
											{
											default:
												break;

											case 999:
												handled = true;
												messageShown = true;
												splitLines(stringTable[1][eventArg]);
												break;

											case 998:
												handled = true;
                                                pendingScript = eventArg;
												break;

											case 997:
												handled = true;
                                                captureNext = !captureNext;
												break;

											case 996:
												handled = true;
												break;

											case 995:
												handled = true;
										    partnerPrompt = true;
											    player.spawnIfEmpty(46, player.worldX, player.worldY);
											    partnerJoined = 1;
                                                partnerCharge = 2400;
												break;

											case 994:
												handled = true;
												break;
											}
											if(!handled)
											{
												int menu = 2;
												// Menu group 9 is used when no stage is active, 2
												// otherwise.
												if(stageIndex == -1)
													menu = 9;
												if(openDialog(menu, 1, eventId, eventArg))
												{
													setScreen(21);
                                                    speechEndScript = -1;
												}
												
											}
										} else
											ptr += 4;
										continue;

								case 34: // '"'
								case 35: // '#'
								case 36: // '$'
										{
											int entityId = (track[ptr] & 0xff) + ((track[ptr + 1] & 0xff) << 8);
											ptr += 2;
											linkedActor = findEntityById(entityId);
											break;
										}

								case 37: // '%'
								case 38: // '&'
								case 39: // '\''
										break;
						}
							// Only opcodes 34 to 39 reach this point, because the other cases
							// continue. Length cycles 1,2,3 over 34..36 and 37..39, and each unit
							// is two operand bytes; only the first pair is kept as arg. For
							// example, opcode 38 gives argCount 2 and consumes 4 bytes.
							int argCount = (opcode - 34) % 3 + 1;
							int arg = -1;
							if(argCount > 0)
							{
                                arg = (track[ptr] & 0xff) + ((track[ptr + 1] & 0xff) << 8);
								ptr += 2;
							}
							if(argCount >= 2)
								ptr += 2;
							if(argCount >= 3)
								ptr += 2;
							// For 34 to 36, linkedActor was just set by the same command, so no
							// effect is applied and the link is cleared again.
							if(linkedActor != null)
							{
								linkedActor = null;
							} else
							if(frame == time)
                                runSceneCommand(arg, argCount);
						}
						}
						// The offset advances only once the command's frame id has been reached;
						// otherwise the same command is parsed again on the next pass.
						if(time == frame)
						{
							trackPositions[i][j] = ptr;
						} else
						if(time < frame)
							trackPositions[i][j] = ptr;
						// The while loop repeats, bumping the tick counter each pass, until every
						// track of this script has used up its bytes. Finished tracks of type 3
						// drop their spawned actor.
						if(trackPositions[i][j] < track.length - 2)
						{
							done = false;
						} else
						if(track[0] == 3)
							removeEntity(actor);
						if(moveEnd >= 0)
						{
							if(track[0] == 1)
							{
								// This moves by the remaining distance divided by the ticks left
								// plus one, so the target is reached on tick moveEnd. For
								// example, from 0 toward 100 with 4 ticks left, the step is 20.
								// Integer division truncates.
								cameraX += (x - cameraX) / ((moveEnd - frame) + 1);
								cameraY += (y - cameraY) / ((moveEnd - frame) + 1);
							} else
							{
							    actor.worldX += (x - actor.worldX) / ((moveEnd - frame) + 1);
							    actor.worldY += (y - actor.worldY) / ((moveEnd - frame) + 1);
							    actor.isInRange();
							}
						}
                    }
                }
            }
            // Only the first active script is run per call; it runs to its end and then the scene
            // stops.
            stopScript(i);
            setScreen(8);
            return;
        }
    }

	/**
	 * This prepares partnerActor at the player's position and facing. After 300 ticks of partnerTicks,
	 * updatePartner may start the exit sequence.
	 */
	public static void callPartner()
	{
		if(partnerActor == null)
		{
				(partnerActor = new Actor()).kind = 100;
		}
		partnerTicks = 300;
		partnerActive = true;
		// Player 0 uses sheet 1 for the enemy, and any other player uses sheet 0.
		if(playerIndex == 0)
			partnerActor.sheet = sprites[1];
		else
			partnerActor.sheet = sprites[0];
		if(playerIndex == 0)
			partnerActor.setState(6);
		else
			partnerActor.setState(8);
		partnerActor.frameIndex = 0;
		partnerActor.frameTick = 0;
		partnerActor.elapsedTicks = 0;
		player.velX = 0;
	    player.velY = 0;
		player.accelY = 0;
		partnerActor.worldX = player.worldX;
		partnerActor.worldY = player.worldY;
		partnerActor.facingLeft = player.facingLeft;
		// Bit 0 of flags mirrors facingLeft; -2 clears only that bit.
		if(partnerActor.facingLeft)
	        partnerActor.flags |= 1;
		else
            partnerActor.flags &= -2;
		dimAlpha = 16;
		fadeTimer2 = 50;
		displayMode = 0;
		// The sheet's variant is saved in subtype so updatePartnerExit can restore it after the random
		// pick.
		partnerActor.subtype = partnerActor.sheet.getVariant();
	    partnerActor.sheet.setVariant(randomRange(0, 3));
	 	setScreen(47);
	}

	private static void updatePartnerEntry()
	{
		partnerActor.updateBounds();
		render();
        dimAlpha += 20;
		if(dimAlpha > 204)
			dimAlpha = 204;
		// Black with alpha in the top byte. Starting from 16 and rising 20 per frame, it reaches
		// the 204 cap on the tenth frame.
		fillQuad(dimAlpha << 24, 0, 0, 240, 320);
		if(partnerActor.frameIndex >= 5 && partnerActor.frameIndex <= 14)
        {
            // This is the box centre minus the camera; the shift binds looser than the minus, so
            // it halves the width.
            drawRingEmblem(graphics,
					partnerActor.bounds[0] + (partnerActor.bounds[2] - partnerActor.bounds[0] >> 1) - cameraX,
					partnerActor.bounds[1] + (partnerActor.bounds[3] - partnerActor.bounds[1] >> 1) - cameraY,
					partnerActor.bounds[0] + (partnerActor.bounds[2] - partnerActor.bounds[0] >> 1) - cameraX,
					partnerActor.bounds[1] + (partnerActor.bounds[3] - partnerActor.bounds[1] >> 1) - cameraY,
					50, 80, (frameCounter * 5), true);
            fadeTimer2 -= 5;
		}
		partnerActor.draw(cameraX, cameraY);
		partnerActor.advanceFrame();
		// Frame 23 ends the entry animation.
		if(partnerActor.frameIndex == 23)
        {
			partnerActor.setState(0);
			setScreen(8);
		}
	}

	public static void startRageFlash()
	{
		dimAlpha = 16;
		fadeTimer2 = 50;
		displayMode = 0;
		rageFlashFrame = 0;
		rageFlashShowing = true;
        setScreen(66);
	}

	private static void paintRageFlash()
	{
		if(rageFlashFrame < 10)
        {
			render();
			dimAlpha += 20;
			if(dimAlpha > 204)
				dimAlpha = 204;
			fillQuad(dimAlpha << 24, 0, 0, 240, 320);
			drawRingEmblem(graphics,
					player.bounds[0] + (player.bounds[2] - player.bounds[0] >> 1) - cameraX,
					player.bounds[1] + (player.bounds[3] - player.bounds[1] >> 1) - cameraY,
					player.bounds[0] + (player.bounds[2] - player.bounds[0] >> 1) - cameraX,
					player.bounds[1] + (player.bounds[3] - player.bounds[1] >> 1) - cameraY,
					50, 80, (frameCounter * 5), true);
            fadeTimer2 -= 5;
			player.draw(cameraX, cameraY);
			rageFlashFrame++;
		} else
		{
			rageFlashShowing = false;
            setScreen(8);
		}
	}

	private static void updatePartnerExit()
	{
		partnerActor.updateBounds();
		render();
        dimAlpha += 20;
		if(dimAlpha > 204)
			dimAlpha = 204;
		fillQuad(dimAlpha << 24, 0, 0, 240, 320);
		partnerActor.draw(cameraX, cameraY);
		partnerActor.advanceFrame();
		// Frame 8 ends the exit animation, and the enemy is then released.
		if(partnerActor.frameIndex == 8)
        {
            partnerActor.sheet.setVariant(partnerActor.subtype);
			partnerActive = false;
			partnerActor.release();
			partnerActor = null;
			partnerTarget = null;
			setScreen(8);
		}
	}

	/**
	 * The per-tick AI runs while partnerActive. It picks a target among recent ids, moves in fixed
	 * point, and chooses a new action when waitTicks runs out.
	 */
	private static void updatePartner()
	{
		if(partnerActive)
        {
			if(zoneActor != null)
            {
				if(partnerTarget == null)
					partnerTarget = findEntityById(Actor.arenaIds[randomRange(0, Actor.summonCount)]);
                if (partnerTarget != null && partnerTarget.health <= 0) {
                    partnerTarget = findEntityById(Actor.arenaIds[randomRange(0, Actor.summonCount)]);
                }
            }
			int rangeBand = -1;
			partnerTicks--;
			// Once the delay has expired and the current animation is done, this switches to the
			// exit state 17 and screen 64.
			if(partnerTicks < 0 && GameEngine.partnerActor.isAnimationDone())
			{
				GameEngine.partnerActor.setState(17);
				GameEngine.partnerActor.frameIndex = 0;
				GameEngine.partnerActor.frameTick = 0;
				GameEngine.partnerActor.elapsedTicks = 0;
				player.velX = 0;
				player.velY = 0;
				player.accelY = 0;
				if(GameEngine.partnerActor.facingLeft)
	            	GameEngine.partnerActor.flags |= 1;
				else
					GameEngine.partnerActor.flags &= -2;
				dimAlpha = 16;
				fadeTimer2 = 50;
				displayMode = 0;
                setScreen(64);
			}
			if(partnerTarget != null)
			{
				int dx = partnerTarget.worldX - GameEngine.partnerActor.worldX;
				int dy = partnerTarget.worldY - GameEngine.partnerActor.worldY;
				int distSq = dx * dx + dy * dy;
				// Squared distances are compared to avoid a root: 19600 is 140 squared. Far
				// targets give 0, near targets within 22 rows give 2, and anything else, including
				// exactly 140, gives 1.
				if(distSq > 19600)
					rangeBand = 0;
				else if(distSq < 19600 && Math.abs(dy) < 22)
					rangeBand = 2;
				else
					rangeBand = 1;
			}
			// Positions are fixed point with 8 fractional bits. This resets the integer part to
			// worldX and keeps the fraction, e.g. fixedX 0x1280 with worldX 20 becomes 0x1480.
			GameEngine.partnerActor.fixedX += GameEngine.partnerActor.worldX - (GameEngine.partnerActor.fixedX >> 8) << 8;
			GameEngine.partnerActor.fixedY += GameEngine.partnerActor.worldY - (GameEngine.partnerActor.fixedY >> 8) << 8;
            GameEngine.partnerActor.fixedX += GameEngine.partnerActor.velX;
			GameEngine.partnerActor.fixedY += GameEngine.partnerActor.velY;
            GameEngine.partnerActor.velX += GameEngine.partnerActor.accelX;
            GameEngine.partnerActor.accelX = 0;
            GameEngine.partnerActor.accelY = 0;
            GameEngine.partnerActor.worldX = GameEngine.partnerActor.fixedX >> 8;
            GameEngine.partnerActor.worldY = GameEngine.partnerActor.fixedY >> 8;
            GameEngine.partnerActor.updateBounds();
			if(partnerTarget != null)
				GameEngine.partnerActor.facingLeft = partnerTarget.worldX < GameEngine.partnerActor.worldX;
			int aiNode = 0;
			switch(GameEngine.partnerActor.state)
			{
			case 0: // '\0'
				GameEngine.partnerActor.velX = 0;
				GameEngine.partnerActor.velY = 0;
				GameEngine.partnerActor.waitTicks--;
				if(GameEngine.partnerActor.waitTicks <= 0)
				{
					switch(rangeBand)
					{
					case -1: 
						aiNode = -1;
						break;

					case 0: // '\0'
						aiNode = randomRange(0, 4);
						break;

					case 1: // '\001'
						int roll = randomRange(0, 100);
						if(roll < 70)
							aiNode = randomRange(1, 4);
						else
						if(roll >= 80)
							aiNode = 0;
						else
							aiNode = randomRange(6, 9);
						break;

					case 2: // '\002'
						int roll2 = randomRange(0, 100);
						if(roll2 < 90)
							aiNode = 5;
						else
							aiNode = randomRange(6, 9);
						break;
					}
					if(aiNode == -1)
					{
						int px = player.worldX - GameEngine.partnerActor.worldX;
						int py = player.worldY - GameEngine.partnerActor.worldY;
						int pd = px * px + py * py;
						// 3600 is 60 squared, so the enemy only closes in when it is more than 60
						// pixels from the player.
						if(pd > 3600)
						{
							GameEngine.partnerActor.waitTicks = randomRange(5, 10);
							GameEngine.partnerActor.setState(2);
							switch(randomRange(0, 6))
							{
							case 0: // '\0'
							case 1: // '\001'
								GameEngine.partnerActor.velY = 0;
								if(player.worldX > GameEngine.partnerActor.worldX)
								{
									// In 8.8 fixed point, 0xa00 is 10 pixels per tick, and 0x500
									// is 5.
									GameEngine.partnerActor.velX = 0xa00;
									GameEngine.partnerActor.facingLeft = false;
								} else
								if(player.worldX < GameEngine.partnerActor.worldX)
								{
									GameEngine.partnerActor.velX = -2560;
									GameEngine.partnerActor.facingLeft = true;
								}
								break;

							case 2: // '\002'
							case 3: // '\003'
								GameEngine.partnerActor.velX = 0;
								if(player.worldY > GameEngine.partnerActor.worldY)
								{
									GameEngine.partnerActor.velY = 0x500;
								} else
								if(player.worldY < GameEngine.partnerActor.worldY)
								{
									GameEngine.partnerActor.velY = -1280;
								}
								break;

							case 4: // '\004'
							case 5: // '\005'
								if(player.worldX > GameEngine.partnerActor.worldX)
								{
									GameEngine.partnerActor.velX = 0xa00;
									GameEngine.partnerActor.facingLeft = false;
								} else
								if(player.worldX < GameEngine.partnerActor.worldX)
								{
									GameEngine.partnerActor.velX = -2560;
									GameEngine.partnerActor.facingLeft = true;
								}
								if(player.worldY > GameEngine.partnerActor.worldY)
								{
									GameEngine.partnerActor.velY = 0x500;
								} else
								if(player.worldY < GameEngine.partnerActor.worldY)
								{
									GameEngine.partnerActor.velY = -1280;
								}
								break;
							}
						} else
						{
							GameEngine.partnerActor.waitTicks = randomRange(5, 10);
							GameEngine.partnerActor.setState(0);
						}
					} else
					if(aiNode == 5)
					{
						GameEngine.partnerActor.velX = 0;
						GameEngine.partnerActor.velY = 0;
						int roll4 = randomRange(0, 100);
						if(roll4 < 60)
							GameEngine.partnerActor.setState(randomRange(3, 6));
						else
						if(roll4 < 80)
							GameEngine.partnerActor.setState(randomRange(6, 9));
						else
							GameEngine.partnerActor.setState(randomRange(18, 21));
						GameEngine.partnerActor.waitTicks = 0;
					} else
					if(aiNode == 0)
					{
						GameEngine.partnerActor.setState(0);
						GameEngine.partnerActor.waitTicks = randomRange(5, 10);
					} else
					{
						GameEngine.partnerActor.setState(2);
						GameEngine.partnerActor.waitTicks = randomRange(5, 10);
						switch(aiNode)
						{
						case 1: // '\001'
							GameEngine.partnerActor.velY = 0;
							// 0x400 is 4 pixels per tick and 512 is 2; the retreat cases 6 to 8
							// back off at 2 and approach at 4.
							if(partnerTarget.worldX > GameEngine.partnerActor.worldX)
								GameEngine.partnerActor.velX = 0x400;
							else
							if(partnerTarget.worldX < GameEngine.partnerActor.worldX)
								GameEngine.partnerActor.velX = -1024;
							break;

						case 2: // '\002'
							GameEngine.partnerActor.velX = 0;
							if(partnerTarget.worldY > GameEngine.partnerActor.worldY)
								GameEngine.partnerActor.velY = 512;
							else
							if(partnerTarget.worldY < GameEngine.partnerActor.worldY)
								GameEngine.partnerActor.velY = -512;
							break;

						case 3: // '\003'
							if(partnerTarget.worldX > GameEngine.partnerActor.worldX)
								GameEngine.partnerActor.velX = 0x400;
							else
							if(partnerTarget.worldX < GameEngine.partnerActor.worldX)
								GameEngine.partnerActor.velX = -1024;
							if(partnerTarget.worldY > GameEngine.partnerActor.worldY)
								GameEngine.partnerActor.velY = 512;
							else
							if(partnerTarget.worldY < GameEngine.partnerActor.worldY)
								GameEngine.partnerActor.velY = -512;
							break;

						case 6: // '\006'
							GameEngine.partnerActor.velY = 0;
							if(partnerTarget.worldX < GameEngine.partnerActor.worldX)
								GameEngine.partnerActor.velX = 512;
							else
							if(partnerTarget.worldX > GameEngine.partnerActor.worldX)
								GameEngine.partnerActor.velX = -1024;
							break;

						case 7: // '\007'
							GameEngine.partnerActor.velX = 0;
							if(GameEngine.partnerActor.worldY < partnerTarget.worldY)
								GameEngine.partnerActor.velY = -512;
							else
								GameEngine.partnerActor.velY = 512;
							break;

						case 8: // '\b'
							if(partnerTarget.worldX < GameEngine.partnerActor.worldX)
								GameEngine.partnerActor.velX = 512;
							else
							if(partnerTarget.worldX > GameEngine.partnerActor.worldX)
								GameEngine.partnerActor.velX = -1024;
							if(GameEngine.partnerActor.worldY < partnerTarget.worldY)
								GameEngine.partnerActor.velY = -512;
							else
								GameEngine.partnerActor.velY = 512;
							break;
						}
					}
				}
				break;

			case 2: // '\002'
				GameEngine.partnerActor.facingLeft = GameEngine.partnerActor.velX < 0;
			GameEngine.partnerActor.moveWithTiles(false, true);
				GameEngine.partnerActor.waitTicks--;
				// Leaving zoneActor's box turns the partner back toward it at 10 pixels per tick.
				if(zoneActor != null)
					if(!Actor.boxesOverlap(GameEngine.partnerActor.bounds, zoneActor.bounds))
				{
					if(GameEngine.partnerActor.worldX > zoneActor.worldX)
						GameEngine.partnerActor.velX = -2560;
					else
						GameEngine.partnerActor.velX = 0xa00;
				}
				if(GameEngine.partnerActor.waitTicks <= 0)
				{
					GameEngine.partnerActor.setState(0);
					GameEngine.partnerActor.waitTicks = randomRange(0, 5);
				}
				break;

			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
			case 6: // '\006'
			case 7: // '\007'
			case 8: // '\b'
			case 18: // '\022'
			case 19: // '\023'
			case 20: // '\024'
				GameEngine.partnerActor.velX = 0;
				GameEngine.partnerActor.velY = 0;
				if(GameEngine.partnerActor.isAnimationDone())
					GameEngine.partnerActor.setState(0);
				break;
			}
			if(GameEngine.partnerActor.facingLeft)
	            GameEngine.partnerActor.flags |= 1;
			else
				GameEngine.partnerActor.flags &= -2;
		}
	}
}
