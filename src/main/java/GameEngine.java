import app.platform.host.PlatformHost;
import com.nokia.mid.ui.DirectGraphics;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
   private static SpriteSheet activeSprite;
   private static SpriteSheet frontSprite;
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
   private int frameCount = 0;
   private static int screenState;
   private static int lastScreen;
   public static int frameCounter;
   private static long frameStartTime;
   private static long frameElapsed;
   private static int countdown;
   private static int elapsedTicks;
   private static boolean paused3;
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
   public static short[] shortValues = new short[4];
   private static int scrollMode = 1;
   public static int layoutMode = 2;
   private static int stepUnit = 4;
   private static boolean muted = false;
   public static Actor attachedActor;
   private static int mapOffsetY;
   public static Actor borderActor;
   private static int focusTimer = 0;
   /**
    * Fixed room for 500 entries.
    */
   private static int[] tileUndo = new int[500];
   private static int cachedLevel = -1;
   static int pendingCount;
   private static boolean shakeRight;
   private static Image logoImage1;
   private static Image logoImage2;
   private static SpriteSheet splashSprite;
   private static SpriteSheet gameOverSprite;
   private static SpriteSheet uiSprites;
   private static SpriteSheet hudSprite;
   private static SpriteSheet overlaySprite;
   private static SpriteSheet flashSprite;
   private static SpriteSheet enemySpriteA;
   private static SpriteSheet borderSprite;
   private static int animStep;
   private static boolean flashOn;
   private static int charIndex;
   private static int charX;
   private static int charTimer;
   private static int pageIndex;
   private static int animChoice;
   private static int animStep2;
   public static int playerIndex;
   public static int score;
   private static int ammo2;
   /**
    * Each of these per-side arrays has exactly two entries, so any index into them must be 0 or 1.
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
   private static int[] heights = new int[2];
   public static int lastAction = 0;
   public static int[] ammoCounts = new int[2];
   public static int[] kills = new int[2];
   public static int ammoRegen = 2400;
   public static int boostCharge = 300;
   public static int[] dataB = new int[2];
   private static int[] rubyCount = new int[2];
   private static int[] swapCounts = new int[2];
   public static int[] bombCounts = new int[2];
   private static int[] hitCounts = new int[2];
   private static int[] counters = new int[12];
   private static int countZero;
   private static int ammo;
   private static int countTwo;
   private static int countThree;
   private static int combo2;
   public static boolean paused;
   private static int idleTicks;
   private static int[] counts = new int[2];
   private static boolean hasSaveSlot;
   public static int combo;
   public static boolean paused2;
   public static int lastWeapon = -1;
   public static String message;
   private static int stateTimer;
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
   private static int textWidth;
   private static int textHeight;
   private static boolean levelLoaded;
   private static int screenState2 = 0;
   static int coins;
   private static int cursorIndex;
   private static int cursorIndex2 = 0;
   private static byte bossState = 0;
   private static int difficulty;
   private static boolean dialogOpen;
   private static String dialogText;
   private static int dialogId;
   private static int[] itemIndexes;
   private static int menuChoice;
   public static int[] frameFlags;
   private static int centerX;
   private static int centerY;
   private static int boundsWidth;
   private static int boundsHeight;
   public static int drawX;
   private static int flashPhase;
   public static int stageIndex;
   private static boolean isFirstRun;
   private static boolean gameOver;
   private static boolean vibrateOn;
   public static boolean inPlayScreen;
   public static boolean showingBattleEnd;
   public static boolean initialized;
   public static boolean enemyRolled;
   public static boolean confirmed;
   private static int menuCount;
   private static int[] counters2;
   static boolean[] unlocked;
   private static boolean[] clearedFlags;
   private static Actor dialogActor;
   private static boolean keepSprites;
   private static boolean pendingLoad = false;
   public static int[] gridPos;
   public static int[][] entityTable;
   private static int entityCount;
   public static Actor enemyActor;
   public static boolean guardActive;
   private static int enemyDelay;
   private static int fadeAlpha2;
   private static int fadeTimer2;
   private static int bonusFrame;
   private static Actor targetActor;
   private static int slideOffset;
   private static int fadeTimer3;
   private static String loadingText;
   private static int messageId;
   private static int[] menuMain;
   private static int[] menuSub;
   private static int[] menuOptions;
   private static int[] menuExtra;
   private static int[] menuPause;
   private static int[] menuItemsPause;
   private static int[] menuHelp;
   private static int[] menuItemsLoad;
   private static int menuIndex;
   private static int prevMenuIndex;
   private static boolean slidingLeft;
   private static boolean slidingRight;
   private static int slideX;
   private static int menuSubIndex;
   private static int spriteTimer;
   private static int listSelected;
   private static int listTop;
   private static boolean introDone;
   private static int fadeState;
   private static int fadeAlpha;
   private static boolean fadeIn;
   private static int fadeLevel;
   private static int fadeTimer;
   private static int fadeIndex;
   private static int fadeStage;
   private static Image snapshotImage;
   private static int fadeX;
   private static int cameraOffsetY;
   private static boolean fadeActive;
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
   private static Actor resetEntity;
   static SpriteSheet bossSprite;
   public static int score2;
   public static int lives;
   public static long comboTime;
   public static int comboCount;
   public static boolean comboSkip;
   private static int bestCombo;
   public static int bannerTimer;
   public static Actor bonusActor;
   public static int bonusHits;
   public static boolean bossDefeated;
   public static boolean keyCollected;
   public static boolean doorOpened;
   private static String bannerText;
   private static int bannerX;
   private static int bannerEnd;
   public static Actor bossActor;
   private static int flashColor;
   private static boolean flashUp = true;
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
   public static Actor leadEntity;
   public static Actor[] actors;
   public static int actorCount;
   private static int maxEntities;
   private static Actor[] cachedEntities;
   private static int drawQueueCount;
   private static int[] freeSlots;
   private static int freeSlotCount;
   private static int maxTransient;
   private static Actor[] activeObjects;
   private static int activeCount;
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
   private static byte[] collisionMap;
   private static byte[] heightMap;
   private static byte[] tileFlags2;
   private static byte[] bgTileIndexes;
   private static byte[] bgTileFlags;
   private static int bgMapWidth;
   private static int bgMapHeight;
   private static int[] randomTable;
   private static String[][] stringTable;
   private static String resourcePath;
   private static InputStream dataStream;
   private static int streamPos;
   private static short totalSize;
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
   private static byte[][][] animFrames;
   private static short[] animIds;
   private static short[] animCounters;
   private static int[][] animOffsets;
   private static boolean scriptsDirty;
   private static int fadeCountdown;
   private static boolean messageShown = false;
   private static boolean captureNext = false;
   private static int pendingChoice = -1;
   static boolean choiceMade;
   private static int[] resultTable;
   private static byte[] saveData;
   private static int prevKeys;
   private static int pressedKeys;
   private static int heldKeys;
   private static int heldNow;
   static int lastKey;
   private static int prevReleased;
   private static int releasedKeys;
   private static int pressTicks;
   private static int[] cheatSequence;
   private static boolean cheatEnabled;
   private static int cheatIndex;
   static boolean cutsceneRunning;
   private static boolean cheatArmed = false;
   private static int[] bubbleX;
   private static int[] bubbleY;
   private static byte[] bubbleSize;
   private static byte[] bubbleType;
   private static boolean starsReady;
   private static int starCount;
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
   private static boolean dirty = true;
   private static int currentTrack;
   /**
    * A value of -1 means there is no track to resume; hideNotify sets it, and showNotify only
    * reads it when it is zero or more.
    */
   private static int nextTrack = -1;
   private static int stageTimer;
   private static InputStream[] midiStreams;
   private static int shotCount;
   private static int[] volumeLevels;
   public static int menuType;
   private static int itemIndex;
   private static int itemCount2;
   private static String[] itemTexts;
   private static int[] itemIcons;
   public static int bannerSlot;
   private static int slideHeight;
   private static Image[] itemImages;
   private static int scrollY;
   private static int slideRange;
   private static boolean fromStart;
   private static int lastImage = -1;
   private static short[][] animFrames2;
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
   public static boolean focusChanged;
   private static int transitionType;
   private static int transitionStep;
   public static boolean transitionReverse;
   private static boolean captureDone;
   private static String exitUrl;
   private static int enemyCount;
   private static boolean battleOver = true;
   private static int[] palette = new int[]{-1141336064, -1711761408, 2012780544, 1442355200, 2012780544, -1711761408};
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
      int[] sides = {0, 1};
      int[] facings = {0, 1};
      // Four consecutive ids, 232 to 235.
      itemIndexes = new int[]{232, 233, 234, 235};
      String[] comboPatterns = {"5-5-5-5-5", "9,9,9", "5-9", "5-5-9", "5-5-5-9", "5-5-5-5-9", "5-5-5", "9-9-9", "5-5-9",
            "5-5-5-9", "5-5-5", "9-9-9", "5-5-9", "5-5-5-9", "5-5-5", "9-9-9", "5-9", "5-5-9", "5-5-5-9"};
      menuCount = 5;
      // Has one entry for each of the menuCount (5) entries set on the line above.
      counters2 = new int[5];
      unlocked = new boolean[3];
      clearedFlags = new boolean[12];
      gridPos = new int[2];
      bonusFrame = 0;
      targetActor = null;
      menuMain = new int[]{49, 50};
      menuSub = new int[]{28, 29, 31, 33, 34, 35};
      menuOptions = new int[]{28, 29, 21, 31, 33, 34, 35};
      menuExtra = new int[]{28, 29, 26, 31, 33, 34, 35};
      menuPause = new int[]{1, 2, 3, 4, 5, 6};
      menuItemsPause = new int[]{1, 2, 152, 3, 4, 5, 6};
      menuHelp = new int[]{1, 2, 151, 3, 4, 5, 6};
      menuItemsLoad = new int[]{46, 18, 31, 33};
      (new int[1])[0] = 60;
      int[] waveProfileLong = {0, 0, 0, 0, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, -5701889, -5701889,
            -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, 0, 0, 0, 0, 0, 0, 0,
            5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889,
            5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889};
      int[] waveProfileDeep = {0, 0, 0, 0, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, -5701889, -5701889, -5701889,
            -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889,
            -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889,
            -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, 5701889, 5701889, 5701889,
            5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889};
      int[] waveProfileShort = {0, 0, 0, 5701889, 5701889, 5701889, 5701889, -5701889, -5701889, -5701889};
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
      // The literal 600 must stay equal to maxEntities, because cachedEntities, freeSlots and
      // slotStates are all sized from maxEntities.
      actors = new Actor[600];
      cachedEntities = new Actor[maxEntities];
      freeSlots = new int[maxEntities];
      freeSlotCount = 0;
      maxTransient = 10;
      // The size must stay equal to maxTransient, which is set on the line above.
      activeObjects = new Actor[10];
      // Fourteen bytes are reserved for each entity slot: 600 * 14 = 8400 bytes.
      saveBuffer = new byte[maxEntities * 14];
      // One state byte for each entity slot, parallel to actors.
      slotStates = new byte[maxEntities];
      // three consecutive offsets behind the fixed-size header and the record table
      transitionDuration = (loadStage = (introStage = 54 + GameData.records.length + 18) + 1) + 1;
      spriteNeeded = new int[43];
      tileUsed = new int[]{0, 0, 0, 0};
      itemUsed = new int[]{0, 0};
      stringTable = new String[2][];
      choiceMade = false;
      resultTable = new int[]{6, 2, 2, 0, 2};
      saveData = new byte[67];
      int[] maskRule512 = {4, 2, 2, 512};
      int[] maskRule256 = {4, 2, 2, 256};
      int[] maskRule128 = {4, 2, 2, 128};
      int[] maskRule2 = {4, 2, 2, 2};
      int[] maskRule4 = {4, 2, 2, 4};
      int[] maskRule8 = {4, 2, 2, 8};
      int[] maskRuleShort = {2, 2, 2, 2};
      // A four-step key sequence.
      cheatSequence = new int[]{2, 1, 1, 512};
      int[] grayLevels = {128, 128, 128, 128};
      starsReady = false;
      starCount = 20;
      snowReady = false;
      int[] signs = {-1, 1};
      // Room for 14 MIDI streams; a track number must stay below 14 to index this array.
      midiStreams = new InputStream[14];
      // Four volume steps, ranging from 0 to 100.
      volumeLevels = new int[]{0, 30, 60, 100};
      // itemTexts and itemIcons are parallel, with 30 entries each, so an item index must stay
      // below 30.
      itemTexts = new String[30];
      itemIcons = new int[30];
      // Rows have 16, 20, 18 and 26 entries, so a frame index has to be bounded by the length of
      // its own row, not a shared length.
      animFrames2 = new short[][]{{84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1},
            {42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45},
            {45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46},
            {40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36}};
      byte[][] panelRects = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
      short[][] weaponParams = {{300, 45, 0, 1000, 20, 0, 20, 100, 200, 200, 1},
            {300, 45, 5000, 2500, 200, 0, 10, 100, 200, 200, 1}, {300, 45, 0, 0, 0, 0, 1, 20, 10, 200, 1},
            {300, 45, 0, 0, 0, 0, 1, 100, 2, 200, 1}, {200, 90, 1000, 4000, 80, 0, 20, 300, 200, 200, 1},
            {300, 45, 5000, 2500, 200, 0, 20, 500, 40, 200, 1}, {200, 180, 2000, 4000, 50, 0, 10, 100, 200, 200, 1},
            {300, 90, 5000, 1000, 100, 0, 20, 100, 200, 200, 1},
            {15, 135, 5000, 1500, 200, 0, 100, 100, 900, 200, 1}, {245, 120, 0, 0, 40, 0, 4, 200, 10, 500, 1},
            {265, 15, 0, 0, 100, 0, 4, 90, 100, 200, 1}, {30, 100, -3000, 2000, 80, 0, 7, 90, 40, 200, 1},
            {270, 1, -100, 0, 0, 0, 1, 10, 20, 200, 1}, {270, 1, 1500, 0, 150, 0, 1, 100, 30, 200, 1},
            {240, 18, 6000, 1100, 150, 0, 3, 100, 50, 200, 1}, {282, 18, 6000, 1100, 150, 0, 3, 100, 50, 200, 1}};
      short[][] attackParams = {{0, 0, 600, 180, 0, 0, 0}, {0, 0, 600, 180, 0, 0, 0}, {1, 0, 250, 75, 0, 0, 0},
            {2, 0, 500, 50, 0, 0, 0}, {3, 0, 1000, 300, 0, 0, 5}, {3, 0, 500, 225, 0, 0, 5},
            {3, 0, 1000, 300, 0, 0, 5}, {0, 0, 500, 150, 0, 0, 0}, {0, 0, 600, 180, 0, 0, 0},
            {4, 0, 400, 1600, 0, 0, 30}, {3, 0, 1000, 4000, 0, 0, 30}, {4, 0, 400, 1600, 0, 0, 30},
            {1, 5, 200, 2, 0, 0, 30}, {5, 0, 1000, 10, 0, 0, 0}, {6, 0, 1100, 11, 0, 0, 0},
            {6, 0, 1100, 11, 0, 0, 0}};
      short[][] hitBoxes = {{-7, -44, -16, -17, 0, 16}, {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30},
            {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30},
            {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30}, {-16, -1, -30, -50, 0, 30},
            {-16, -1, -30, -50, 0, 30}, {-15, -2, -30, -50, 0, 30}, {0, -55, -30, -50, 0, 30}};
      lines = new String[10];
      String[] resourceIds = {"id:ASSASSIN", "id:ZHAOWU", "id:BOSS_GIRL", "id:ITEM", "id:EAGLE", "id:EFFECT ", "id:HINT ",
            "id:INTERFACE ", "id:face\t", "id:FONT_LEVEL", "id:EXIT", "id:HOSTAGE", "id:MAP", "id:EFFECT_HIT",
            "id:BLOOD", "id:RAIN", "id:TUFEI", "id:gamedo", "id:BING", "id:NUM_0", "id:ROCK", "1id:NPC",
            "id:EFFECT_LEVEUP", "id:ACTOR", "id:XIANG_BING", "id:BOSS_FINAL", "id:CUTSCENE", "id:BONUS",
            "id:firefly", "id:fireflya", "id:open_top", "id:open_top_alpha", "id:ACTOR_TILE1", "id:ACTOR_TILE2",
            "id:SPLASH", "id:EFFECT_1", "id:GPLUS", "id:ACTOR_TILE3", "id:EFFECT_BURST", "id:EFFECT_BURST2",
            "id:ACTOR_TILE4", "id:TOUXIANG", "id:44", "id:45", "", "", "", ""};
   }

   /**
    * Sets up the platform host and the initial screen state before the canvas is shown.
    */
   GameEngine(cMidlet midlet) {
      host = new PlatformHost(midlet);
      // Replaces the -1 starting value of itemKind with the host's status code.
      itemKind = PlatformHost.getStatusCode();
      paused3 = false;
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
      // The value 400 is the MMAPI Player.STARTED state, so only a track that was actually playing
      // is remembered in nextTrack for resuming later.
      if(currentTrack >= 0 && bgmPlayer != null && bgmPlayer.getState() == 400) {
         nextTrack = currentTrack;
         stopPlayer();
         stopPlayer();
      }

      // This is set after the player has been stopped, and showNotify clears it.
      paused3 = true;
   }

   protected final void showNotify() {
      paused3 = false;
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
         // The track is not started directly here; setting stageTimer to 3 hands the restart to
         // code that runs later.
         stageTimer = 3;
      }

      // Drops key state left over from before the canvas was hidden, so input starts from a clean
      // state.
      clearKeys();
   }

}
