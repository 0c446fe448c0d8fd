/*
 * Runs a tower defence game on one full-screen canvas. The main loop in run takes the frame time
 * and calls the update method chosen by nextState. It then paints through render, which chooses by
 * currentState, and sleeps so that each pass lasts at least 20 ms. Any code asks for a new state
 * by writing nextState. Each update method calls applyPendingState, which copies that value into
 * currentState, clears unconsumed key presses and returns true once so the method can run its
 * setup. Key events set bits in pressedKeys and heldKeys, which the update methods test and clear.
 * Game state lives in static fields shared by several groups of methods: the map builders (random
 * road, walled open map with a route search, or a level file), the per-frame updateGame, the
 * drawing methods, and the record-store load and save. State 6 releases and loads image ids and
 * then moves on to stateAfterLoading.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import java.util.Hashtable;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameBoard extends Display2 {

    /**
     * The single board created by getInstance. SoundThread renders and flushes through it while
     * the main loop is not drawing.
     */
    static GameBoard instance;
    /**
     * Pixel shift of each road image, indexed by the tile shape in pathCells[i][2] (low four bits
     * of cellState). drawMap adds it in its road pass.
     */
    private static final int[][] roadOffsets;
    /**
     * Vertical pixel shift of the cursor image, indexed by cursorState 0..4, used wherever the
     * cursor is drawn.
     */
    private static final int[] CURSOR_OFFSET_Y;
    /**
     * Fixed-point scale factor. The constructor multiplies the shared unit tables by it and
     * converts back with fromFixed, and spark particles use it to jitter their start point.
     */
    static final int frameScale;
    /**
     * Keys that are currently down, as bits. keyPressed sets them and keyReleased clears them.
     * handleInput uses them for cursor auto-repeat; soft keys never appear here.
     */
    private static long heldKeys;
    /**
     * Key presses not yet handled, as bits. Each update method clears this after acting on a key,
     * and applyPendingState clears it on every state change, so a press never carries over into a
     * new screen.
     */
    private static long pressedKeys;
    private static boolean paused;
    /**
     * Text table read by loadStrings. Every message id used in this class (hints, labels, banners,
     * tutorial steps) is an index into it.
     */
    static String[] messages;
    static final String[] languageCodes;
    /**
     * Index into languageCodes and languageDisplayNames. It is loaded from byte 2 of the options
     * record before the text file name is built.
     */
    static byte language;
    /**
     * True between showNotify and hideNotify. Key state is reset and sound resumed only on the
     * first showNotify after a hide.
     */
    private static boolean shown;
    /**
     * Byte 0 of the options record. Every change is copied to SplashCanvas.vibrationOn and saved
     * at once.
     */
    static boolean vibrationEnabled;
    /**
     * State that render draws. Only applyPendingState changes it, by copying nextState.
     */
    private static byte currentState;
    /**
     * Requested state. run calls the update method for this value each frame, and that method's
     * applyPendingState call copies it into currentState, so the new state is drawn on that same
     * frame.
     */
    private static byte nextState;
    private static long lastFrameTime;
    /**
     * Milliseconds since the previous frame, capped at 200 in run. Timers, animations, unit
     * movement and scrolling all advance by it.
     */
    private static int frameDelta;
    static Random random;
    static TowerWars game;
    static int screenWidth;
    static int screenHeight;
    /**
     * State that loadScreenResources moves to when it has finished. Its value also decides which
     * image set is released and which is loaded.
     */
    private static byte stateAfterLoading;
    /**
     * State that the banner (state 10) returns to when fire is pressed. It is set together with
     * bannerText.
     */
    private static byte stateAfterBanner;
    /**
     * Ground tile image ids. drawMap indexes it with the low four bits of cellState; slot 5 is
     * filled only for the walled map.
     */
    private static int[] groundTiles;
    /**
     * Road image ids for tile shapes 0..5. They are loaded only in mapMode 0.
     */
    private static int[] roadImages;
    /**
     * Enemy image ids. During play each row is an enemy type with eight frames; the campaign intro
     * rebuilds it as 19 parade images with two frames each.
     */
    static int[][] enemyFrames;
    static int towerBaseImage;
    static int[] sparkFrames;
    static int unusedImage;
    static int muzzleFlashImage;
    private static int[] baseExplosionFrames;
    private static int[] baseIcons;
    /**
     * Nine-slice pieces of the 24-pixel menu panel, indexed [row][column] as top/middle/bottom and
     * left/centre/right.
     */
    private static int[][] panelFrames;
    static int scoreIcon;
    /**
     * HUD glyph images. Digit buffers store values 0..9 as indices into this array, so
     * hudGlyphs[d] draws the digit d. drawText and drawGlyphs use white text and one pixel tighter
     * spacing when they are given this array.
     */
    private static int[] hudGlyphs;
    private static int[] menuGlyphs;
    private static int[] arrowImages;
    private static int nextWaveImage;
    private static boolean nextWaveIsBoss;
    private static int[] selectorFrames;
    private static int titleImage;
    private static int splashImage;
    /**
     * Map width in 22-pixel tiles, counting the one-tile border. The cursor is kept on columns
     * 1..mapColumns-2.
     */
    private static byte mapColumns;
    private static byte mapRows;
    /**
     * Content of each map cell. During road generation -1 marks the path. 0 is empty; 1..4 are
     * ground variants or walls; 5 is the border of the walled map; 16 plus a tile shape marks a
     * road cell. Any nonzero value stops building, and the high four bits choose drawMap's layer.
     */
    static byte[][] cellState;
    /**
     * Index of each cell on the current path, or -1. constructPath rewrites it and computePath
     * reads it to decide how much of the old path to keep.
     */
    static byte[][] pathIndexGrid;
    /**
     * Path as rows of {column, row, tile shape} in map coordinates. Row 0 is where enemies enter
     * and the last row holds the base.
     */
    static byte[][] pathCells;
    /**
     * Number of rows in pathCells. It is a byte, so callers depend on paths staying short.
     */
    static byte pathLength;
    /**
     * One enemy list per path index. It is rebuilt each time the path changes length or order.
     */
    static Vector[] cellEnemies;
    /**
     * Era whose images loadTowerImages last loaded. resetLevel sets it to -1 to force a reload.
     */
    private static byte loadedTowerEra;
    static Vector towers;
    static Tower[][] towerGrid;
    /**
     * Camera position in pixels, kept inside the map bounds by the scroll and shake code.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Drawing offset copied from the camera: cameraX + 1 during play, and equal to cameraX in the
     * end-of-level states.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Map column under the cursor. handleInput keeps it on 1..mapColumns-2.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * True while a chosen tower type follows the cursor as buildPreview, waiting to be placed with
     * fire.
     */
    private static boolean buildMode;
    private static final byte[][] mapRowTable;
    private static final byte[][] mapColumnTable;
    private static final byte[] minPathPoints;
    private static final byte[] maxPathPoints;
    private static final byte[] minSegmentLength;
    private static final byte[] maxSegmentLength;
    private static final byte[] wallDensity;
    static final int[] enemyHealthMult;
    /**
     * Difficulty 0..3 stored in byte 1 of the options record. It indexes the map size, path limit,
     * wall, wave delay and reward tables.
     */
    static byte skillLevel;
    private static byte loadedEnemyTier;
    static Vector enemies;
    static Vector projectiles;
    static Vector entities;
    static boolean gameInProgress;
    /**
     * Chooses the ground tile set in loadScreenResources. It is random 0..5 in free play or read
     * from the level file.
     */
    private static byte mapTheme;
    /**
     * Enemy and road tier. Outside the campaign it goes up after each boss cycle and stops at 5;
     * it indexes tierByLevel, roadSetByLevel and WAVES_PER_LEVEL.
     */
    private static byte level;
    /**
     * Tower generation 0..5. It chooses the tower images, the build grid's available slots and the
     * next era price.
     */
    static byte towerEra;
    static int playerGold;
    /**
     * Base health, 0..100. It drops when enemies reach the base, gains 2 per cleared wave, and is
     * added to the score at the end of a stage.
     */
    static int baseHealth;
    static int score;
    /**
     * -1 when idle. Otherwise it counts up to 200 ms while the camera shakes and the stripe
     * overlay is shown.
     */
    static int baseHitTimer;
    static boolean baseDestroyed;
    static boolean challengeWon;
    private static int[] waveDelays;
    /**
     * Milliseconds until the next wave, or -1 while a wave is spawning or running.
     */
    private static int waveCountdown;
    /**
     * Position in WAVE_TYPES. The wave equal to WAVES_PER_LEVEL[level] is the boss wave; the wave
     * after it restarts at index 2 in the next cycle.
     */
    private static byte waveIndex;
    /**
     * Number of completed boss cycles. It feeds the health and speed growth exponents and chooses
     * the next boss type.
     */
    private static byte cycle;
    private static byte spawnedCount;
    /**
     * -1 when nothing is spawning. Otherwise it holds the milliseconds since the last spawn, and a
     * new enemy comes every 1000 ms.
     */
    private static int spawnTimer;
    static boolean bossWave;
    /**
     * Fixed-point 0..1 slide of the HUD panels, advanced from slideTime in the direction given by
     * hudSlideDirection.
     */
    static int hudVisibility;
    /**
     * +1 slides the HUD in and -1 slides it out. The play key only flips the sign.
     */
    private static byte hudSlideDirection;
    private static int slideTime;
    private static int[] scoreDigits;
    private static int[] goldDigits;
    private static int[] countdownDigits;
    private static String hintText;
    private static Cell startCell;
    private static Cell endCell;
    /**
     * Search cells for the inner map. computePath indexes nodeGrid[x - 1][y - 1] for a cell whose
     * x and y are map coordinates, so the grid leaves out the border ring.
     */
    private static Cell[][] nodeGrid;
    /**
     * 0 builds a map with a generated winding road. 1 builds an open map with walls, where the
     * route is searched and towers change it.
     */
    private static byte mapMode;
    /**
     * Step of the banner transition in state 5: 0 wipes in, 1 shows the rings while loading, 2
     * wipes back out.
     */
    private static byte phase;
    /**
     * While this is nonzero the cursor does not move and the cursor, highlight and range overlays
     * are hidden. This class decrements it after a trial or refused tower, and updateStageWon sets
     * it to 1.
     */
    static byte towersBuilding;
    private static String bannerText;
    /**
     * -1 when the tutorial is off. Otherwise it is the only step number that showTutorialStep will
     * accept next.
     */
    private static byte tutorialStep;
    private static boolean boltActive;
    /**
     * -1 in free play, otherwise the stage 0..5. It is saved with the score in the campaign record
     * and chooses the level file and banner messages.
     */
    static byte campaignStage;
    static byte bossesReached;
    private static String[][] pageLabels;
    private static boolean wapLinkPresent;
    private static boolean wapLinkEnabled;
    private static String wapLink;
    /**
     * Digit-key sequences checked on every press by updateKeyProgress.
     */
    private static int[][] keySequences;
    private static int[] keyProgress;
    private static boolean[] keyMatched;
    /**
     * loopingSound saved when the canvas was hidden. resetInput loads and replays it when it is
     * positive.
     */
    private static int pausedSound;
    /**
     * Play state (1, 2 or 3) that the pause menu resumes, and that drawPauseMenu draws underneath
     * the menu.
     */
    private static byte pauseState;
    /**
     * When set on the walled map, updateGame rebuilds the route ahead of the enemies on its next
     * frame and clears the flag.
     */
    public static boolean recalculatePath;
    private static long lastTime;
    private static int[] monsterHit;
    static int[][] slotIcons;
    private static int[][] auxGrid;
    static short[][] waypoints;
    private static byte loadedRoadSet;
    private static final byte[] tierByLevel;
    private static final byte[] roadSetByLevel;
    /**
     * Open list of the route search. sortOpenList keeps it ordered by cost, and computePath always
     * expands element 0.
     */
    static Vector openNodes;
    /**
     * Makes the next constructPath call drop loops through removeLoops exactly once. It is set
     * before the route rebuilds in updateGame.
     */
    private static boolean trimPending;
    /**
     * Camera speed in pixels per second. It also sets the held-key repeat time, 22000 / 220 = 100
     * ms per tile.
     */
    private static final int SCROLL_SPEED;
    private static int menuColumns;
    private static       int    menuTextOffset;
    /**
     * For each menuState, true on pages that show scrolled text lines instead of selectable
     * labels. Indices 9..15 are the text pages.
     */
    private static final boolean[]   textPages;
    /**
     * For each menuState, whether drawMenu draws the animated selector next to the cursor label.
     */
    private static final boolean[]   showsSelector;
    private static       int         holdTimer;
    private static       boolean     keyJustPressed;
    /**
     * Preview tower that follows the cursor in build mode. It is in the draw list only while
     * buildMode is set.
     */
    private static Boss buildPreview;
    private static int visibleLines;
    /**
     * Wrapped text lines for text pages, banners, credits and the campaign intro. Each use
     * rewrites it through wrapText.
     */
    private static Vector menuLines;
    private static String[]   shownLabels;
    private static int menuRows;
    /**
     * Selected label on label pages, or the first visible line on text pages. A negative value -n
     * means the reveal has shown n labels so far.
     */
    private static int cursor;
    /**
     * Current menu page: 0..8 have labels, 9..15 show text, 16 is the link screen and 6 is the
     * pause page.
     */
    private static byte menuState;
    private static int        tutorialTimer;
    private static byte menuCount;
    /**
     * Particles of the menu label reveal. They are updated by the menu update methods and drawn by
     * drawMenu.
     */
    static Vector     activeEffects;
    /**
     * Cursor image per animation step: 0, 1, 2, 1, a back-and-forth over three images.
     */
    private static final int[] frameSequence;
    private static final byte[] frameOrder;
    private static int cursorFrame;
    private static final int[] cursorOffsetX;
    static   Tower     selectedTower;
    /**
     * Fixed-point 0..1 grow-in of the selected tower's highlight and range circle. It restarts at
     * 0 whenever the selection changes.
     */
    static int highlightProgress;
    static private int[] bossMarkGlyphs;
    static private String statusText;
    /**
     * What the cursor shows: 0 empty cell, 1 tower, 2 valid build spot, 3 build spot not accepted,
     * 4 occupied cell. It indexes cursorFrames and both offset tables.
     */
    static byte cursorState;
    static int goldIcon;
    /**
     * Base animation step 0..3, mapped through frameOrder to one of three base images.
     */
    private static int baseIconFrame;
    private static byte selectorFrame;
    /**
     * Visible tile range: first tiles inclusive, last tiles exclusive. It is recomputed from
     * scrollX and scrollY at the end of each update.
     */
    private static int lastTileX;
    private static int lastTileY;
    static Vector particles;
    private static boolean gridVisible;
    private static boolean rangesVisible;
    private static int firstTileX;
    private static int firstTileY;
    private static int  borderImage;
    private static int  healthBarImage;
    private static int  healthIcon;
    private static int[][] smallPanelFrames;
    private static       int[][]   cursorFrames;
    static int[] levelStars;
    private static int powerIcon;
    private static int rangeIcon;
    private static int rateIcon;
    private static int radiusIcon;
    private static int upgradeArrow;
    private static int[] buildSlotIcons;
    private static int lockedSlotOverlay;
    private static int highlightIcon;
    private static final byte[] towerNameIds;
    private static final int[] eraPrice;
    /**
     * Selected slot 0..8 in the build grid, or selected row in the tower action panel.
     */
    private static byte menuCursor;
    /**
     * Fixed-point 0..1 slide of the build grid or action panel. Keys act only once it reaches 1.
     */
    private static int menuOpenAmount;
    private static int infoOpenAmount;
    /**
     * +1 while a panel opens and -1 while it closes. When the close finishes, the chosen action
     * runs.
     */
    private static byte menuDir;
    /**
     * Milliseconds behind menuOpenAmount, with 300 ms for full travel. The menu pages reuse it to
     * time the label reveal.
     */
    private static int animTime;
    private static int infoAnimTime;
    private static int[] priceDigits;
    private static int[] powerDigits;
    private static int[] rangeDigits;
    private static int[] rateDigits;
    private static int[] radiusDigits;
    private static int[] upgradePriceDigits;
    private static int[] nextPowerDigits;
    private static int[] nextRangeDigits;
    private static int[] nextRateDigits;
    private static int[] nextRadiusDigits;
    private static String towerName;
    private static String upgradeLabel;
    private static String closeLabel;
    private static String sellLabel;
    private static String techUpLabel;
    /**
     * Two-digit scratch buffers. Their digits are copied into entries 0 and 2 of the three-entry
     * stat buffers, around the decimal glyph.
     */
    private static int[] rangePair;
    private static int[] ratePair;
    private static int[] radiusPair;
    private static int[] sellPriceDigits;
    private static int[] eraPriceDigits;
    static int cursorY;
    private static int gameOverImage;
    private static int stageWonImage;
    private static int baseIconTimer;
    /**
     * Thread that paints the banner while phase 1 loads. It is created on entering state 5,
     * started when the wipe closes, and dropped after finish.
     */
    private static SoundThread ringThread;
    /**
     * Sweep of each wipe arc in degrees. It is negative while covering the screen and positive
     * while uncovering it.
     */
    private static int wipeAngle;
    /**
     * Kind of banner: 0 after a boss wave (next enemy level), 1 after buying the next tower era.
     * It chooses the ring hue and the text lines.
     */
    private static byte transitionKind;
    /**
     * True once phase 1 has done its loading. Fire is accepted and the hint is drawn only after
     * that.
     */
    private static boolean transitionApplied;
    /**
     * Twelve rings: [n][0] is the radius in pixels and [n][2] the HSV value. SoundThread writes
     * them and paintTransition reads them.
     */
    private static int[][] ringData;
    private static int bestScore;
    /**
     * Best free-play score on each map kind. They are stored at offsets 4 and 8 of the scores
     * record.
     */
    private static int bestNormalMapScore;
    private static int bestHardScore;
    private static int boltX;
    private static int boltY;
    private static int[] ringHues;
    private static String transitionLine1;
    private static String transitionLine2;
    static int[] enemyDeathFrames;
    static int[][] shotFrames;
    static int[][] explosionFrames;
    static int[][] beamImages;
    static int[] slowedFrames;
    static int[] bossAuraFrames;
    private static int menuBackground;
    private static int leftKeyIcon;
    private static int rightKeyIcon;
    private static int selectorTimer;
    /**
     * True until the tutorial has been completed; stored in the scores record. While it is set,
     * New game goes straight into the campaign.
     */
    private static boolean tutorialPending;
    /**
     * Fixed-point scroll distance of the credits and campaign intro. It grows by 7 pixels per
     * second.
     */
    private static int scrollOffset;
    private static final byte[][] paradeRows;
    /**
     * Milliseconds left of the menu sky flash, or -1 when none is showing.
     */
    private static int flashTicks;
    private static final byte[] skillNameIds;
    /**
     * Page shown before the current one. Confirming on a page without its own case returns there.
     */
    private static byte previousMenuState;
    static final String[] languageDisplayNames;
    /**
     * Message id of each label on menu pages 0..8. 100 leaves the label to setMenuState's own
     * code.
     */
    private static byte optionIds[][];
    private static Image linkImage;
    static byte currentMode;
    static boolean enabled;
    static TowerWars midlet;
    private static int[] scratchValues;
    static int[] imageIds;
    private static int[][] tileImages;
    static int frameImage;
    static Vector[] entityLists;
    /**
     * Milliseconds each cursor animation step stays up, indexed by cursorFrame.
     */
    private static final int[] CURSOR_FRAME_TIMES;
    private static int cursorAnimTimer;
    static final int[] REWARD_PERCENT;
    /**
     * Gold value last written into goldDigits. updateGame rewrites the digits only when playerGold
     * differs from it.
     */
    static int shownGold;
    static int shownScore;
    private static final byte[] WAVES_PER_LEVEL;
    /**
     * Fixed-point growth factor per wave. waveHealth is this factor raised to the number of waves
     * played so far.
     */
    private static final int HEALTH_GROWTH;
    private static final int SPEED_GROWTH;
    private static final byte[] WAVE_TYPES;
    /**
     * Fixed-point multipliers for the current wave, computed by growth when the wave starts. Speed
     * is capped at 60.
     */
    static int waveHealth;
    static int waveSpeed;
    /**
     * Number of bosses spawned in a boss wave, indexed by boss type.
     */
    static final byte[] BOSS_COUNTS;
    private static int bossAnimInterval;
    private static int bossAnimTimer;
    static byte bossAnimFrame;
    private static byte bossType;
    /**
     * Whether the cursor cell lies in the stretch of path held by enemies, on the last frame and
     * on this one. A change reruns the build check.
     */
    private static boolean wasOnPath;
    private static boolean onPath;
    /**
     * Number of bosses that must be reached to win each campaign stage, compared with
     * bossesReached.
     */
    static byte[] challengeGoals;


    // Values of the static tables, and the lists and buffers that are created once.
    static {
        // road piece offsets by shape 0..5 (30x22, 22x30, four 26x26 corners)
        roadOffsets = new int[][] {{-4, 0}, {0, -4}, {-4, -4}, {0, -4}, {0, 0}, {-4, 0}};
        // cursor image offsets by cursorState (states 2 and 3 are 31x28)
        CURSOR_OFFSET_Y = new int[] {0, 0, -7, -7, 0};
        cursorOffsetX = new int[] {0, 0, -5, -5, 0};
        frameScale = Display2.toFixed(1);
        languageCodes = new String[] {"en"};
        languageDisplayNames = new String[] {"English"};
        // message ids of the difficulty names and of the tower names
        skillNameIds = new byte[] {13, 14, 15, 16};
        towerNameIds = new byte[] {35, 36, 37, 38, 39, 40, 41, 42, 43};
        // random map size [mapMode][skillLevel] and path generator limits
        mapColumnTable = new byte[][] {{12, 14, 16, 18}, {11, 11, 11, 11}};
        mapRowTable = new byte[][] {{16, 18, 20, 22}, {15, 15, 15, 15}};
        minPathPoints = new byte[] {10, 12, 14, 16};
        maxPathPoints = new byte[] {40, 50, 60, 70};
        minSegmentLength = new byte[] {2, 2, 2, 2};
        maxSegmentLength = new byte[] {6, 6, 7, 8};
        wallDensity = new byte[] {6, 5, 4, 3};
        // enemy image tier and road image set by level
        tierByLevel = new byte[] {0, 0, 1, 2, 3, 3};
        roadSetByLevel = new byte[] {0, 0, 1, 1, 2, 2};
        SCROLL_SPEED = 220;
        textPages = new boolean[] {false, false, false, false, false, false, false, false, false,
                true, true, true, true, true, true, true, false};
        showsSelector = new boolean[] {true, true, false, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true};
        // Both tables step back and forth over three images in four steps.
        frameSequence = new int[] {0, 1, 2, 1};
        frameOrder = new byte[] {0, 1, 2, 1};
        CURSOR_FRAME_TIMES = new int[] {150, 150, 150, 150};
        // gold price of the next tower era on random maps
        eraPrice = new int[] {300, 500, 800, 1200, 1600};
        // Enemy type per wave index; the odd entries are the bosses of cycles 0..4. Type 4 only
        // at index 9, the boss of cycle 4 (level 4 or higher on random maps)
        WAVE_TYPES = new byte[] {0, 1, 0, 2, 1, 3, 2, 3, 1, 4};
        // Eight waves per level: the wave with index 8 is the boss wave, and its type comes from
        // the odd entries of WAVE_TYPES.
        WAVES_PER_LEVEL = new byte[] {8, 8, 8, 8, 8, 8};
        BOSS_COUNTS = new byte[] {1, 1, 2, 2, 3};
        // per-wave growth of enemy health and speed
        HEALTH_GROWTH = Display2.toFixed(108) / 100;
        SPEED_GROWTH = Display2.toFixed(102) / 100;
        // Skill 0 and 1 pay the plain countdown as score; skill 3 pays 150 percent.
        REWARD_PERCENT = new int[] {100, 100, 125, 150};
        // boss health and reward factor by enemy type
        enemyHealthMult = new int[] {Display2.toFixed(5), Display2.toFixed(5), Display2.toFixed(5),
                Display2.toFixed(5), Display2.toFixed(5)};
        // enemy parade of the campaign intro: rows of enemy images 0..18, -1 = empty
        paradeRows = new byte[][] {
                {0, 1, 2, 3, 3, 2, 1, 0},
                {4, 5, 6, 7, 7, 6, 5, 4},
                {9, 10, 11, 12, 12, 11, 10, 9},
                {14, 15, 16, 17, 17, 16, 15, 14},
                {-1, -1, 8, 13, 13, 8, -1, -1},
                {-1, -1, -1, 18, 18, -1, -1, -1}};

        // Shared lists are created once here. resetLevel empties enemies, towers, projectiles and
        // entities with removeAllElements instead of replacing them.
        enemies = new Vector();
        towers = new Vector();
        projectiles = new Vector();
        entities = new Vector();
        particles = new Vector();
        activeEffects = new Vector();
        menuLines = new Vector();
        openNodes = new Vector();
        // Twelve rings, each with three ints, shared with SoundThread.
        ringData = new int[12][3];
        // hues of the banner rings by transitionKind
        ringHues = new int[] {200, 40};
        // digit buffers; glyph 36 is the decimal point of the tenths, glyph 38 the boss mark
        scoreDigits = new int[8];
        goldDigits = new int[5];
        countdownDigits = new int[2];
        bossMarkGlyphs = new int[] {38};
        // Scratch pairs used while building the stat buffers below.
        rangePair = new int[2];
        ratePair = new int[2];
        radiusPair = new int[2];
        rangeDigits = new int[] {0, 36, 0};
        rateDigits = new int[] {0, 36, 0};
        radiusDigits = new int[] {0, 36, 0};
        nextRangeDigits = new int[] {0, 36, 0};
        nextRateDigits = new int[] {0, 36, 0};
        nextRadiusDigits = new int[] {0, 36, 0};
        // Four-digit buffers for prices and power. Leading zeros become -2 entries when they are
        // written.
        priceDigits = new int[4];
        powerDigits = new int[4];
        upgradePriceDigits = new int[4];
        nextPowerDigits = new int[4];
        sellPriceDigits = new int[4];
        eraPriceDigits = new int[4];
        // ms between waves by skillLevel
        waveDelays = new int[] {10000, 8000, 6000, 5000};
        // Key codes after keyPressed's remapping: [0] 1379004 starts the campaign at stage 4,
        // [1] 1379006 at stage 5, [2] 9731000 gives 10000 gold.
        keySequences = new int[][] {{49, 51, 55, 57, 48, 48, 52}, {49, 51, 55, 57, 48, 48, 54},
                {57, 55, 51, 49, 48, 48, 48}};
        // keyProgress[i] is how many keys of sequence i have matched so far. keyMatched[i] stays
        // set from completion until the code that acts on it clears it.
        keyProgress = new int[3];
        keyMatched = new boolean[3];
        // menu pages 0..8: the label slots, and the message id of each label (100 = set in code)
        pageLabels = new String[][] {new String[6], new String[4], new String[6], new String[5],
                new String[6], new String[2], new String[5], new String[2], new String[2]};
        optionIds = new byte[][] {{4, 5, 6, 7, 8, 9}, {10, 11, 12, 100}, {10, 100, 11, 100, 12, 100},
                {17, 18, 19, 20, 24}, {100, 100, 25, 26, 27, 28}, {2, 1}, {29, 100, 100, 30, 9}, {2, 1},
                {2, 1}};
        // bosses to reach in campaign stages 0..5
        challengeGoals = new byte[] {1, 1, 2, 2, 3, 3};
        // Milliseconds between boss animation frames.
        bossAnimInterval = 100;
        // -1 matches no road set, so the first road load in mapMode 0 always resolves the road
        // images.
        loadedRoadSet = -1;
        // The tutorial counts as pending until the scores record is read and says otherwise.
        tutorialPending = true;
    }


    /**
     * Creates the board on the first call and returns the same instance afterwards. The game
     * argument matters only on that first call.
     */
    public static GameBoard getInstance(TowerWars game) {
        if (instance == null) {
            instance = new GameBoard(game);
        }
        return instance;
    }


    /**
     * Loads the options and scores, fixes the layout size at 240x320 and scales the shared unit
     * tables once. It then resolves the menu images, loads the language text and queues the
     * loading screen (state 6), which continues to the sound prompt (state 98). It also reads the
     * WAP-LINK application property.
     */
    private GameBoard(TowerWars game) {
        super(game);
        GameBoard.game = game;
        // Options are read first because the language they contain picks the text file that
        // loadStrings reads below.
        loadRecordStore("tow_options");
        loadRecordStore("tow_scores");
        setFullScreenMode(true);
        // Layout uses these fixed values, not the real display size; width and height are set to
        // match.
        screenWidth = 240;
        screenHeight = 320;
        width = screenWidth;
        height = screenHeight;
        int i;
        int j;
        // Scale the shared unit tables to the screen.
        for (i = 0; i < Enemy.scaledOffsetX.length; i++) {
            for (j = 0; j < Enemy.scaledOffsetX[i].length; j++) {
                Enemy.scaledOffsetX[i][j] = (byte) fromFixed(Enemy.scaledOffsetX[i][j] * frameScale);
            }
        }
        for (i = 0; i < Enemy.scaledOffsetY.length; i++) {
            for (j = 0; j < Enemy.scaledOffsetY[i].length; j++) {
                Enemy.scaledOffsetY[i][j] = (byte) fromFixed(Enemy.scaledOffsetY[i][j] * frameScale);
            }
        }
        for (i = 0; i < Enemy.speeds.length; i++) {
            Enemy.speeds[i] = (byte) fromFixed(Enemy.speeds[i] * frameScale);
        }
        for (i = 0; i < Tower.scaledIconOffsetX.length; i++) {
            for (j = 0; j < Tower.scaledIconOffsetX[i].length; j++) {
                Tower.scaledIconOffsetX[i][j] = (byte) fromFixed(Tower.scaledIconOffsetX[i][j] * frameScale);
            }
        }
        for (i = 0; i < Tower.scaledIconOffsetY.length; i++) {
            for (j = 0; j < Tower.scaledIconOffsetY[i].length; j++) {
                Tower.scaledIconOffsetY[i][j] = (byte) fromFixed(Tower.scaledIconOffsetY[i][j] * frameScale);
            }
        }
        for (i = 0; i < Attacker.shotTable.length; i++) {
            // Only columns 3 and 4 of each shot row are scaled; the other columns keep their
            // values.
            Attacker.shotTable[i][3] = (byte) fromFixed(Attacker.shotTable[i][3] * frameScale);
            Attacker.shotTable[i][4] = (byte) fromFixed(Attacker.shotTable[i][4] * frameScale);
        }
        for (i = 0; i < Tower.towerRanges.length; i++) {
            Tower.towerRanges[i] = fromFixed(Tower.towerRanges[i] * frameScale);
        }
        for (i = 0; i < Tower.towerRadii.length; i++) {
            Tower.towerRadii[i] = fromFixed(Tower.towerRadii[i] * frameScale);
        }
        for (i = 0; i < Enemy.baseHitPoints.length; i++) {
            Enemy.baseHitPoints[i] = fromFixed(Enemy.baseHitPoints[i] * frameScale);
        }
        for (i = 0; i < Attacker.shotSpeeds.length; i++) {
            Attacker.shotSpeeds[i] = fromFixed(Attacker.shotSpeeds[i] * frameScale);
        }
        random = new Random();
        GameBoard.splashImage = resolve(15);
        titleImage = resolve(22);
        // Menu and effect images are resolved by consecutive ids from a fixed start, one per array
        // entry.
        sparkFrames = new int[6];
        for (i = 0; i < sparkFrames.length; i++) {
            sparkFrames[i] = resolve(i + 451);
        }
        selectorFrames = new int[4];
        for (i = 0; i < selectorFrames.length; i++) {
            selectorFrames[i] = resolve(i + 459);
        }
        hudGlyphs = new int[40];
        for (i = 0; i < 40; i++) {
            hudGlyphs[i] = resolve(i + 177);
        }
        menuGlyphs = new int[36];
        for (i = 0; i < 36; i++) {
            menuGlyphs[i] = resolve(i + 217);
        }
        // Panel piece [i][j] is id 469 + 3*i + j, so the pieces run row by row.
        panelFrames = new int[3][3];
        for (i = 0; i < 3; i++) {
            for (j = 0; j < 3; j++) {
                panelFrames[i][j] = resolve(469 + i * 3 + j);
            }
        }
        arrowImages = new int[4];
        for (i = 0; i < 4; i++) {
            arrowImages[i] = resolve(465 + i);
        }
        // The text file name is built from languageCodes[language]; for example, code "en" gives
        // "/text_en.str".
        messages = loadStrings(new StringBuffer("/text_").append(languageCodes[language]).append(".str").toString());
        hintText = passThrough(messages[3]);
        // The loading screen shows the splash while stateAfterLoading is 98, and then moves to the
        // sound prompt.
        stateAfterLoading = 98;
        nextState = 6;
        // Starts the frame clock, so the first frameDelta in run is measured from here.
        lastFrameTime = SplashCanvas.getTimeIfLoaded();
        wapLink = game.getAppProperty("WAP-LINK");
        if (wapLink == null) {
            // Without the property, page 0 gets five label slots, and setMenuState fills them from
            // a fixed list of messages.
            pageLabels[0] = new String[5];
            wapLinkPresent = false;
        } else {
            wapLinkPresent = true;
            // Any value other than "no" (case ignored) enables the link screen's request; "no"
            // shows the other picture.
            if (wapLink.toLowerCase().equals("no")) {
                wapLinkEnabled = false;
            } else {
                wapLinkEnabled = true;
            }
        }
    }


    /**
     * Returns a value in 0..limit-1 taken from the shared generator. limit must be positive; 0
     * throws ArithmeticException.
     */
    public static int random(int limit) {
        int value = random.nextInt();
        value = Math.abs(value) % limit;
        return value;
    }


    /**
     * Starts a level. It clears the lists and the per-level flags and then builds the map. In free
     * play (campaignStage -1) it chooses the size and theme, then either carves a road (mapMode 0)
     * or places walls until a route exists (mapMode 1); a campaign stage reads its level file
     * instead. Afterwards it loads the images, fills the HUD digits, starts sound 34 and puts the
     * cursor on path row 1.
     */
    private static void resetLevel() {
        gameInProgress = true;
        loadedTowerEra = -1;
        loadedEnemyTier = -1;
        Enemy.maxPathIndex = 0;
        baseDestroyed = false;
        challengeWon = false;
        buildMode = false;
        boltActive = false;
        bossWave = false;
        nextWaveIsBoss = false;
        // -1 means no base-hit shake is running.
        baseHitTimer = -1;
        cameraX = 0;
        cameraY = 0;
        scrollX = 0;
        scrollY = 0;
        spawnTimer = -1;
        hudSlideDirection = 1;
        hudVisibility = 0;
        slideTime = 0;
        spawnedCount = 0;
        spawnTimer = -1;
        towersBuilding = 0;
        // These four lists are emptied before the map code adds campaign towers to towers and
        // entities.
        enemies.removeAllElements();
        towers.removeAllElements();
        projectiles.removeAllElements();
        entities.removeAllElements();
        baseHealth = 100;
        tutorialStep = -1;
        if (campaignStage == -1) {
            waveIndex = -1;
            score = 0;
            cycle = 0;
            towerEra = 0;
            level = 0;
            // Free play always starts with 70 gold; a campaign level reads its gold from the file.
            playerGold = 70;
            mapColumns = mapColumnTable[mapMode][skillLevel];
            mapRows = mapRowTable[mapMode][skillLevel];
            // mapTheme is picked at random from 0..5.
            mapTheme = (byte) random(6);
            cellState = new byte[mapColumns][mapRows];
            // One-row placeholder. On the road map generatePathPoints replaces it. On the walled
            // map pathIndexGrid is still all zero here, so computePath's keep is 0 and none of
            // this row is copied.
            pathCells = new byte[1][3];
            pathIndexGrid = new byte[mapColumns][mapRows];
            towerGrid = new Tower[mapColumns][mapRows];
            if (mapMode == 0) {
                generatePathPoints();
                // One enemy list per road row, sized after generatePathPoints has set pathLength.
                cellEnemies = new Vector[pathLength];
                for (int i = 0; i < pathLength; i++) {
                    cellEnemies[i] = new Vector();
                }
            } else if (mapMode == 1) {
                // The search grid has two columns and two rows fewer than the map, leaving out the
                // border.
                nodeGrid = new Cell[mapColumns - 2][mapRows - 2];
                for (int col = 0; col < mapColumns - 2; col++) {
                    for (int row = 0; row < mapRows - 2; row++) {
                        nodeGrid[col][row] = new Cell(col, row);
                    }
                }
                // Start and end lie on the middle inner row of the first and last inner columns.
                // On the 11x15 walled map that is nodeGrid[0][6] and nodeGrid[8][6].
                startCell = nodeGrid[0][mapRows - 2 >> 1];
                endCell = nodeGrid[mapColumns - 3][mapRows - 2 >> 1];
                // Place walls until the start cell still has a way through.
                do {
                    placeWalls(wallDensity[skillLevel]);
                    // The start cell is cleared after each round of walls, so a wall can never sit
                    // on it; the loop then repeats until computePath succeeds.
                    cellState[startCell.x][startCell.y] = 0;
                } while (!computePath(startCell, true, false, false));
            }
            // The wave-start value comes from waveDelays times 4 here, and times 8 for campaign
            // stages.
            waveCountdown = waveDelays[skillLevel] << 2;
            // The first updateGame frame on the walled map then rebuilds the route from just past
            // the farthest enemy.
            recalculatePath = true;
        } else {
            if (campaignStage == 0) {
                waveIndex = -1;
                tutorialStep = 0;
                score = 0;
            } else {
                // Stages after the first start at index 1, so their first wave is index 2 and they
                // never see waves 0 and 1.
                waveIndex = 1;
            }
            cycle = campaignStage;
            towerEra = campaignStage;
            level = campaignStage;
            loadCampaignLevel(campaignStage);
            // Campaign stages always use the skill-1 delay, so the first wave comes after 8000 <<
            // 3 = 64000 ms.
            waveCountdown = waveDelays[1] << 3;
            bossesReached = 0;
            // resetLevel runs inside loadScreenResources before it reads stateAfterLoading.
            // Setting it to 10 here therefore ends loading on the stage banner, which then returns
            // to play (state 1).
            bannerText = messages[66 + campaignStage];
            stateAfterLoading = 10;
            stateAfterBanner = 1;
        }
        loadEnemyAndRoadImages(level);
        loadTowerImages(towerEra);
        // Frame 6 of enemy type 0 previews the first wave in the HUD.
        nextWaveImage = enemyFrames[0][6];
        // Adding 999 rounds up to whole seconds: 40000 ms shows 40, and so does 39001 ms.
        writeDigits((waveCountdown + 999) / 1000, countdownDigits, true, 0);
        writeDigits(score, scoreDigits, false, 0);
        writeDigits(playerGold, goldDigits, false, 0);
        GlyphMetrics.load(34);
        GlyphMetrics.play(34, true);
        // This reads row 1 of pathCells, so pathCells needs at least two rows at this
        // point.
        cursorCol = pathCells[1][0];
        cursorRow = pathCells[1][1];
    }


    /**
     * Translates raw key codes, feeds them to the sequence matcher, then records them. The two
     * soft keys set bit 29 or 30 of pressedKeys only. Other negative codes become GameCanvas
     * actions through mapKeyToAction. Zero and positive codes are used directly as the shift
     * distance.
     */
    public final void keyPressed(int keyCode) {
        int mappedKey = keyCode;
        // Raw codes are folded onto the codes that mapKeyToAction knows: -2 becomes -6 (DOWN), -3
        // becomes -2 (LEFT), -4 becomes -5 (RIGHT), -5 becomes -20 (FIRE), and -6 and -7 become
        // the soft-key codes -21 and -22.
        switch (keyCode) {
            case -4:
                mappedKey = -5;
                break;
            case -5:
                mappedKey = -20;
                break;
            case -3:
                mappedKey = -2;
                break;
            case -2:
                mappedKey = -6;
                break;
            case -7:
                mappedKey = -22;
                break;
            case -6:
                mappedKey = -21;
                break;
            case -1:
                mappedKey = -1;
        }
        // The matcher sees the translated code, so the digit sequences compare against key codes
        // 48..57 just as they arrive.
        updateKeyProgress(mappedKey);
        int action = mappedKey;
        if (mappedKey < 0) {
            if (mappedKey == -21) {
                // Soft keys go to pressedKeys only, never heldKeys: 536870912 is bit 29 and
                // 1073741824 is bit 30, tested elsewhere as 0x20000000 and 0x40000000.
                pressedKeys |= 536870912L;
                return;
            }
            if (mappedKey == -22) {
                pressedKeys |= 1073741824L;
                return;
            }
        }
        if (mappedKey < 0) {
            action = mapKeyToAction(mappedKey);
        }
        // The shift works on an int, so Java uses only the low five bits of action. FIRE (8) sets
        // 0x100 and key '5' (53) sets bit 21; together they form the fire mask 0x200100. Digits
        // '0'..'9' land on bits 16..25.
        pressedKeys |= 1 << action;
        heldKeys |= 1 << action;
    }


    /**
     * Clears the held bit of the released key, translating it the same way as keyPressed. The
     * release is ignored while SplashCanvas.isTimeUp reports true.
     */
    public final void keyReleased(int keyCode) {
        if (SplashCanvas.isTimeUp()) {
            return;
        }
        int mappedKey = keyCode;
        switch (keyCode) {
            case -4:
                mappedKey = -5;
                break;
            case -5:
                mappedKey = -20;
                break;
            case -3:
                mappedKey = -2;
                break;
            case -2:
                mappedKey = -6;
                break;
            case -7:
                mappedKey = -22;
                break;
            case -6:
                mappedKey = -21;
                break;
            case -1:
                mappedKey = -1;
        }
        // For the soft keys mapKeyToAction returns 0, so only bit 0 is cleared. Their bits are
        // kept in pressedKeys only.
        int action = mappedKey;
        if (mappedKey < 0) {
            action = mapKeyToAction(mappedKey);
        }
        heldKeys = (heldKeys &= ~(long) (1 << action));
    }


    // Advances each key sequence that matches the pressed key.
    private static void updateKeyProgress(int keyCode) {
        for (int i = 0; i < keySequences.length; i++) {
            if (!keyMatched[i]) {
                // A key that does not continue sequence i sets it back to zero. The digits must
                // therefore be typed with no other key between them, and the key that broke the
                // match is not retried as a first digit.
                if (keyCode == keySequences[i][keyProgress[i]]) {
                    keyProgress[i]++;
                } else {
                    keyProgress[i] = 0;
                    keyMatched[i] = false;
                }
                // When a sequence completes, the flag stays set and progress goes back to zero.
                // While the flag is set, the outer test skips that sequence.
                if (keyProgress[i] == keySequences[i].length) {
                    keyMatched[i] = true;
                    keyProgress[i] = 0;
                }
            }
        }
    }


    /**
     * Runs setup only when the canvas has been hidden since the last show, so repeated show
     * notifications do not clear keys.
     */
    protected final void showNotify() {
        if (!shown) {
            shown = true;
            resetInput();
        }
    }


    /**
     * When hidden during play (states 1, 2 or 3), it asks for the pause menu and remembers the
     * state to resume. It also saves loopingSound and stops all sound, ignoring any exception from
     * these calls.
     */
    protected final void hideNotify() {
        if (currentState == 1 || currentState == 2 || currentState == 3) {
            pauseState = currentState;
            nextState = 7;
        }
        try {
            pausedSound = loopingSound;
            GlyphMetrics.stopAll();
        } catch (Exception ex) {
        }
        shown = false;
    }


    static void resetInput() {
        pressedKeys = 0L;
        heldKeys = 0L;
        // Sound is resumed only if something was playing when the canvas was hidden.
        if (pausedSound > 0) {
            GlyphMetrics.load(pausedSound);
            GlyphMetrics.play(pausedSound, true);
        }
    }


    /**
     * Main loop, which runs while display is not null. Each pass updates the state named by
     * nextState and draws currentState, then sleeps the rest of 20 ms. An exception is printed
     * with both states and the loop continues.
     */
    public final void run() {
        SplashCanvas.getTimeIfLoaded();
        while (display != null) {
            try {
                long frameTime = SplashCanvas.getTimeIfLoaded();
                // The cap keeps a long gap, such as a blocking load, from moving timers and units
                // one huge step at once.
                frameDelta = Math.min((int) (frameTime - lastFrameTime), 200);
                lastFrameTime = frameTime;
                switch (nextState) {
                    case 0:
                        updateMainMenu();
                        break;
                    case 1:
                        handleInput();
                        break;
                    case 2:
                        updateBuildMenu();
                        break;
                    case 3:
                        updateTowerPanel();
                        break;
                    case 4:
                        updateTitleScreen();
                        break;
                    case 5:
                        updateTransition();
                        break;
                    case 6:
                        loadScreenResources();
                        break;
                    case 7:
                        updatePauseMenu();
                        break;
                    case 8:
                        updateGameOver();
                        break;
                    case 9:
                        updateCampaignIntro();
                        break;
                    case 10:
                        updateMessageBox();
                        break;
                    case 11:
                        updateStageWon();
                        break;
                    case 12:
                        updateCredits();
                        break;
                    case 98:
                        updateSoundPrompt();
                }
                // In state 5, phase 1, SoundThread renders and flushes by itself, so the main loop
                // does not draw.
                if (currentState != 5 || phase != 1) {
                    render(getGraphics());
                    flushGraphics();
                }
                long renderTime;
                // Sleeps the rest of 20 ms; a pass that took 15 ms sleeps 5 ms, and a pass of 20
                // ms or more does not sleep.
                if ((renderTime = SplashCanvas.getTimeIfLoaded() - frameTime) < 20L) {
                    synchronized (this) {
                        Thread.sleep(20L - renderTime);
                    }
                }
                Thread.yield();
            } catch (Exception ex) {
                System.out.println(new StringBuffer(" ex in timer run ").append(ex).append(" ").append(currentState)
                        .append(" ").append(nextState).toString());
                ex.printStackTrace();
            }
        }
    }


    /**
     * Draws the screen for currentState. Unknown states get a white fill. Both run and SoundThread
     * call it.
     */
    public final void render(Graphics g) {
        if (display == null) {
            return;
        }
        switch (currentState) {
            case 98:
                drawSoundPrompt(g);
                break;
            case 0:
                paintMenu(g);
                break;
            case 1:
                drawScene(g);
                break;
            case 2:
                drawBuildMenu(g);
                break;
            case 3:
                drawTowerPanel(g);
                break;
            case 4:
                drawTitleScreen(g);
                break;
            case 5:
                paintTransition(g);
                break;
            case 6:
                drawLoading(g);
                break;
            case 7:
                drawPauseMenu(g);
                break;
            case 8:
                drawGameOver(g);
                break;
            case 9:
                drawCampaignIntro(g);
                break;
            case 10:
                drawMessageBox(g);
                break;
            case 11:
                drawStageWon(g);
                break;
            case 12:
                drawCredits(g);
                break;
            default:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }


    /**
     * Copies nextState into currentState and clears key presses. It returns true only on the frame
     * the state changed, and the update methods use that to run their setup once.
     */
    private static boolean applyPendingState() {
        if (currentState != nextState) {
            currentState = nextState;
            pressedKeys = 0L;
            return true;
        }
        return false;
    }


    /**
     * Asks for a collection and pauses before large image sets are loaded. Interruption and other
     * exceptions are ignored.
     */
    private static void gcAndSleep(long millis) {
        try {
            System.gc();
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }


    /**
     * Computes base raised to exp with a long accumulator. When fixedPoint is true, renormalize is
     * applied after each multiply. An exp of 0 or less returns 1, or toFixed(1) when fixedPoint is true.
     */
    private static int growth(int base, int exp, boolean fixedPoint) {
        // The loop runs exp - 1 times: exp 1 returns base unchanged, and exp 3 multiplies twice.
        // The long accumulator keeps the products from overflowing between steps.
        if (exp <= 0) {
            return fixedPoint ? toFixed(1) : 1;
        }
        long result = base;
        for (int i = 0; i < exp - 1; i++) {
            result = result * base;
            if (fixedPoint) {
                result = renormalize(result);
            }
        }
        return (int) result;
    }


    // Carves a random path of straight segments from one map edge to another, retrying until one fits.
    private static void generatePathPoints() {
        // The start and end directions are declared outside the retry loop because constructPath
        // needs the direction off the map at both ends after it.
        int startDx = 0;
        int startDy = 0;
        int endDx = 0;
        int endDy = 0;
        boolean retry = false;
        do {
            retry = false;
            // Each attempt starts on a fresh grid, where -1 marks the cells already taken by the
            // path.
            cellState = new byte[mapColumns][mapRows];
            // Sized for every map cell, which is more than the maxPathPoints limit on any skill
            // level, so the path index stays in range before a retry is triggered.
            byte[][] path = new byte[mapColumns * mapRows][3];
            int pathIndex = 0;
            boolean done = false;
            // stuckCount counts tries since the last segment that fitted. More than 10 in a row
            // throws the attempt away.
            int stuckCount = 0;
            int lastDirection = -1;
            int dx = 0;
            int dy = 0;
            // The path starts on a random edge; startDx and startDy record the outward direction
            // from that edge.
            switch (random(4)) {
                // Edge 0 is the left column, 1 the right column, 2 the top row and 3 the bottom
                // row; the other coordinate is random.
                case 0:
                    path[0][0] = 0;
                    path[0][1] = (byte) random(mapRows);
                    startDx = -1;
                    startDy = 0;
                    break;
                case 1:
                    path[0][0] = (byte) (mapColumns - 1);
                    path[0][1] = (byte) random(mapRows);
                    startDx = 1;
                    startDy = 0;
                    break;
                case 2:
                    path[0][0] = (byte) random(mapColumns);
                    path[0][1] = 0;
                    startDx = 0;
                    startDy = -1;
                    break;
                case 3:
                    path[0][0] = (byte) random(mapColumns);
                    path[0][1] = (byte) (mapRows - 1);
                    startDx = 0;
                    startDy = 1;
                    break;
            }
            cellState[path[0][0]][path[0][1]] = -1;
            while (!done) {
                stuckCount++;
                boolean blocked = false;
                int newDirection;
                // A new direction always differs from the last one. It may be the reverse, but
                // then the cell just laid blocks it at once.
                do {
                    newDirection = random(4);
                } while (newDirection == lastDirection);
                // Segment length falls in minSegmentLength..maxSegmentLength-1 for the current difficulty;
                // those two must differ, or random divides by zero.
                int segmentLen = random(maxSegmentLength[skillLevel] - minSegmentLength[skillLevel]) + minSegmentLength[skillLevel];
                switch (newDirection) {
                    case 0:
                        dx = 1;
                        dy = 0;
                        break;
                    case 1:
                        dx = -1;
                        dy = 0;
                        break;
                    case 2:
                        dx = 0;
                        dy = 1;
                        break;
                    case 3:
                        dx = 0;
                        dy = -1;
                        break;
                }
                // The segment may not touch the existing path, not even from the side.
                for (int step = 0; step < segmentLen + 1; step++) {
                    // Coordinates are clamped to the map, and the check reaches one cell beyond
                    // the segment, so a segment cannot end right next to the path ahead.
                    int nx = path[pathIndex][0] + dx * (step + 1);
                    nx = Math.min(mapColumns - 1, Math.max(0, nx));
                    int ny = path[pathIndex][1] + dy * (step + 1);
                    ny = Math.min(mapRows - 1, Math.max(0, ny));
                    if (cellState[nx][ny] == -1) {
                        blocked = true;
                    }
                    if (dx != 0) {
                        if (cellState[Math.min(mapColumns - 1, Math.max(0, path[pathIndex][0] + dx * (step + 1)))][Math.min(mapRows - 1, Math.max(0, path[pathIndex][1] + 1))] == -1 ||
                            cellState[Math.min(mapColumns - 1, Math.max(0, path[pathIndex][0] + dx * (step + 1)))][Math.min(mapRows - 1, Math.max(0, path[pathIndex][1] - 1))] == -1) {
                            blocked = true;
                        }
                    } else if (cellState[Math.min(mapColumns - 1, Math.max(0, path[pathIndex][0] + 1))][Math.min(mapRows - 1, Math.max(0, path[pathIndex][1] + dy * (step + 1)))] == -1 ||
                               cellState[Math.min(mapColumns - 1, Math.max(0, path[pathIndex][0] - 1))][Math.min(mapRows - 1, Math.max(0, path[pathIndex][1] + dy * (step + 1)))] == -1) {
                        blocked = true;
                    }
                    if (blocked) break;
                }
                if (!blocked) {
                    lastDirection = newDirection;
                    stuckCount = 0;
                    // The segment is laid one cell at a time so the border test below can end the
                    // path partway through it.
                    for (int step = 0; step < segmentLen; step++) {
                        // While a step stays inside the one-cell border the path just extends; a
                        // step onto the border ends the path, but only after more than minPathPoints
                        // points.
                        if (path[pathIndex][0] + dx <= mapColumns - 2 && path[pathIndex][0] + dx >= 1 &&
                            path[pathIndex][1] + dy <= mapRows - 2 && path[pathIndex][1] + dy >= 1) {
                        } else {
                            // If the path would touch the border before it has enough points, this
                            // segment stops here and the outer loop picks another direction from
                            // the last cell.
                            if (pathIndex <= minPathPoints[skillLevel]) break;
                            switch (newDirection) {
                                case 0: endDx = 1; endDy = 0; break;
                                case 1: endDx = -1; endDy = 0; break;
                                case 2: endDx = 0; endDy = 1; break;
                                case 3: endDx = 0; endDy = -1; break;
                            }
                            done = true;
                            // The +2 counts the entrance row 0 and the border cell added just
                            // below: an old pathIndex of 20 gives 22 rows.
                            pathLength = (byte) (pathIndex + 2);
                        }
                        cellState[path[pathIndex][0] + dx][path[pathIndex][1] + dy] = -1;
                        pathIndex++;
                        // A path that reaches maxPathPoints points is thrown away and the whole
                        // attempt is retried.
                        if (pathIndex >= maxPathPoints[skillLevel]) retry = true;
                        path[pathIndex][0] = (byte) (path[pathIndex - 1][0] + dx);
                        path[pathIndex][1] = (byte) (path[pathIndex - 1][1] + dy);
                        if (done) break;
                    }
                }
                if (stuckCount > 10) {
                    retry = true;
                    break;
                }
            }
            // Only a finished path is kept. Its rows run from the entrance on one border to the
            // exit on another.
            if (!retry) {
                pathCells = new byte[pathLength][3];
                // arraycopy copies row references, so pathCells shares its rows with the scratch
                // array of this attempt.
                System.arraycopy(path, 0, pathCells, 0, pathLength);
            }
        } while (retry);

        // Fills the ground around the road. With density 4 a free cell keeps a value 1..4 with
        // chance 4/16, and cells with a path cell on a diagonal stay empty.
        placeWalls((byte) 4);
        // The road goes in after the ground: in mapMode 0, constructPath overwrites every path
        // cell with 16 plus its shape, including the two border cells that placeWalls cleared.
        constructPath(pathCells, 0, startDx, startDy, endDx, endDy);
    }


    // Searches a route from start to endCell and, unless testOnly is set, rebuilds the move path from it.
    private static boolean computePath(Cell start, boolean extendStart, boolean testOnly, boolean fromPathStart) {
        // A best-first search on nodeGrid. After each expansion the open list is sorted by each
        // Cell's cost, element 0 is expanded next, and only the four straight neighbours are
        // scored. Any exception is logged and reported as no route.
        try {
            if (fromPathStart) {
                start = startCell;
            }
            // keep is how many old pathCells entries are carried over in front of the new route. It is
            // pathIndexGrid at the start cell (that cell's index on the current path, or -1 off it),
            // but at least 1 when extendStart is false.
            int keep = Math.max(extendStart ? 0 : 1, pathIndexGrid[start.x][start.y]);
            // Each search starts clean: the open list is emptied and every cell's search data is
            // reset.
            openNodes.removeAllElements();
            for (int gx = 0; gx < mapColumns - 2; ++gx) {
                for (int gy = 0; gy < mapRows - 2; ++gy) {
                    nodeGrid[gx][gy].reset();
                }
            }

            start.open();
            boolean found = false;

            do {
                // The cheapest open cell is closed first, so it is not scored again as a
                // neighbour.
                Cell node = (Cell) openNodes.elementAt(0);
                node.close();
                if (node == endCell) {
                    found = true;
                    break;
                }

                // Subtracting 1 turns the node's map coordinates into its nodeGrid index.
                int nodeX = node.x - 1;
                int nodeY = node.y - 1;

                for (int dx = -1; dx <= 1; ++dx) {
                    for (int dy = -1; dy <= 1; ++dy) {
                        // Only cells one straight step away and inside the inner grid are scored;
                        // evaluate receives the current cell as the parent and endCell as the
                        // goal.
                        if ((dx == 0 && dy != 0 || dy == 0 && dx != 0) && nodeX + dx >= 0 && nodeX + dx < mapColumns - 2 && nodeY + dy >= 0 && nodeY + dy < mapRows - 2) {
                            nodeGrid[nodeX + dx][nodeY + dy].evaluate(node, endCell);
                        }
                    }
                }

                sortOpenList();
            } while (openNodes.size() > 0);

            // testOnly reports whether a route exists without touching pathCells or the enemy
            // lists.
            if (found && !testOnly) {
                // length starts at 2 for the two off-map end cells, plus one more when the start
                // is extended. The loop below adds one per link from endCell back to start.
                int length = extendStart ? 3 : 2;

                // Counts the parent links back to start to size the route. Two links without
                // extendStart give 2 + 2 = 4 rows: start, the middle cell, endCell, and the cell
                // beyond it.
                Cell step = endCell;
                do {
                    ++length;
                } while ((step = step.parent) != start);

                byte[][] route = new byte[length][3];
                if (extendStart) {
                    // With extendStart the route begins one column left of start, outside the
                    // search grid, so enemies enter from the left edge.
                    route[0][0] = (byte) (start.x - 1);
                    route[0][1] = start.y;
                } else {
                    route[0][0] = start.x;
                    route[0][1] = start.y;
                }

                // The last row is one column right of endCell, the border cell that placeWalls
                // cleared.
                route[length - 1][0] = (byte) (endCell.x + 1);
                route[length - 1][1] = endCell.y;
                int index = length - 2;

                step = endCell;
                // Fills backwards from endCell. The loop stops before index 0, which already holds
                // the start or its left neighbour.
                do {
                    route[index][0] = step.x;
                    route[index][1] = step.y;
                    step = step.parent;
                } while (--index > 0);

                // The route goes in after the first keep entries of the old pathCells; entry and exit
                // directions are fixed at -x and +x.
                constructPath(route, keep, -1, 0, 1, 0);
                // Each path cell gets its own fresh list, because path indices may have moved.
                // Towers are then refreshed against the new path.
                cellEnemies = new Vector[pathLength];

                // Length and order of the path may both have changed, so every list is rebuilt.
                for (int i = 0; i < pathLength; ++i) {
                    cellEnemies[i] = new Vector();
                }

                for (int i = 0; i < towers.size(); ++i) {
                    ((Tower) towers.elementAt(i)).refresh();
                }
            }

            return found;
        } catch (Exception ex) {
            System.out.println("Exception in path finding : " + ex);
            return false;
        }
    }


    /**
     * Lays out the cells around the path. Border cells get 5 in mapMode 1 and 0 otherwise. In
     * mapMode 0, each inner non-path cell with no path cell on a diagonal may keep a random value
     * 1..4; every other inner cell becomes 0. In mapMode 1 the inner map is cleared, random walls
     * are dropped, and the cells beside the start and end are opened.
     */
    private static void placeWalls(byte density) {
        for (int x = 0; x < mapColumns; ++x) {
            for (int y = 0; y < mapRows; ++y) {
                if (x == 0 || x == mapColumns - 1 || y == 0 || y == mapRows - 1) {
                    cellState[x][y] = (byte) (mapMode == 1 ? 5 : 0);
                } else {
                    if (mapMode != 1) {
                        // Path cells keep their -1 so the road can be laid over them later.
                        if (cellState[x][y] == -1) {
                            continue;
                        }
                        int nearPath = 0;

                        for (int dx = -1; dx <= 1; dx += 2) {
                            for (int dy = -1; dy <= 1; dy += 2) {
                                // The four diagonal neighbours are read with clamped coordinates,
                                // so cells on the first inner ring look at the border instead of
                                // leaving the array.
                                int nx = Math.max(0, Math.min(mapColumns - 1, x + dx));
                                int ny = Math.max(0, Math.min(mapRows - 1, y + dy));
                                if (cellState[nx][ny] == -1 && mapMode == 0) {
                                    nearPath = 1;
                                }
                            }
                        }

                        // Example with density 4: random(16) + 1 gives 1..16, so the cell keeps a
                        // value 1..4 one time in four and is cleared otherwise.
                        if (nearPath == 0 && density != 0) {
                            cellState[x][y] = (byte) (random(density << 2) + 1);
                            if (cellState[x][y] <= 4) {
                                continue;
                            }
                        }
                    }
                    cellState[x][y] = 0;
                }
            }
        }

        if (mapMode == 1) {
            if (density != 0) {
                // mapMode is 1 in this branch, so the path term is always 0. On the 11x15 map at
                // skill 0 this gives 9 * 13 / 6 = 19 walls.
                int count = ((mapColumns - 2) * (mapRows - 2) - (mapMode != 0 ? 0 : pathLength - 2)) / density;

                for (int n = 0; n < count; ++n) {
                    boolean placed = false;
                    int startX = random(mapColumns - 2) + 1;
                    int startY = random(mapRows - 2) + 1;

                    // try from the random cell towards the far corner, then from the near corner
                    for (int x = startX; x < mapColumns - 1; ++x) {
                        for (int y = startY; y < mapRows - 1; ++y) {
                            if (tryPlaceWall(x, y)) {
                                placed = true;
                                break;
                            }
                        }
                        if (placed) {
                            break;
                        }
                    }

                    // If neither rectangle scanned from the random cell has an empty cell, this
                    // wall is skipped and the count simply ends lower.
                    if (!placed) {
                        for (int x = 1; x < startX; ++x) {
                            for (int y = 1; y < startY; ++y) {
                                if (tryPlaceWall(x, y)) {
                                    placed = true;
                                    break;
                                }
                            }
                            if (placed) {
                                break;
                            }
                        }
                    }
                }
            }

            // The cells beside start and end are the entry and exit of the route. Clearing them
            // keeps the extended route rows off walls.
            cellState[startCell.x - 1][startCell.y] = 0;
            cellState[endCell.x + 1][endCell.y] = 0;
        }
    }


    private static boolean tryPlaceWall(int x, int y) {
        if (cellState[x][y] == 0) {
            // Only empty cells are filled, with a value from 1 to 4; tryPlaceWall returns whether it
            // placed one.
            cellState[x][y] = (byte) (random(4) + 1);
            return true;
        }
        return false;
    }


    // Drops the loop between two visits of the same cell.
    private static byte[][] removeLoops(byte[][] cells) {
        // Returns the array untouched unless trimPending is set, and clears the flag after one
        // trim, so each rebuild trims at most once.
        if (!trimPending) {
            return cells;
        }
        Vector kept = new Vector();

        // When a later row repeats cell i, the scan jumps to that later row and drops everything
        // in between. For example A B C B D becomes A B D, keeping the first B row.
        for (int i = 0; i < cells.length; ++i) {
            byte[] cell = cells[i];
            if (i < cells.length - 1) {
                for (int j = i + 1; j < cells.length; ++j) {
                    if (cell[0] == cells[j][0] && cell[1] == cells[j][1]) {
                        i = j;
                        break;
                    }
                }
            }

            kept.addElement(cell);
        }

        byte[][] result = new byte[kept.size()][];

        for (int i = 0; i < result.length; ++i) {
            result[i] = (byte[]) kept.elementAt(i);
        }

        trimPending = false;
        return result;
    }


    /**
     * Joins the first keep rows of the current pathCells with cells. For each row it then derives
     * the tile shape and the waypoint where enemies enter, and it fills pathIndexGrid; in mapMode
     * 0 it also writes the road values into cellState. The start and end directions act as the
     * neighbours before the first row and after the last. An exception is logged, leaving the
     * fields as far as they were set.
     */
    private static void constructPath(byte[][] cells, int keep, int startDx, int startDy, int endDx, int endDy) {
        try {
            // pathLength is a byte, so a path longer than 127 entries wraps around.
            pathLength = (byte) (keep + cells.length);
            byte[][] joined = new byte[pathLength][3];
            // keep rows come from the old path before it is replaced; with keep 0 nothing is
            // copied.
            System.arraycopy(pathCells, 0, joined, 0, keep);
            System.arraycopy(cells, 0, joined, keep, cells.length);
            pathCells = joined;
            if (mapMode == 1) {
                // Loops appear when a rebuilt route goes back through cells kept from the old
                // path, so only the walled map trims.
                pathCells = removeLoops(pathCells);
                pathLength = (byte) pathCells.length;
            }

            // Each waypoints row holds the pixel x and y where a creep enters cell i, plus an axis
            // flag. Tiles are 22 pixels wide.
            waypoints = new short[pathLength][3];

            for (int i = 0; i < pathLength; ++i) {
                int inX;
                int inY;
                if (i > 0) {
                    // The in-direction points from this cell back toward the cell the enemy came
                    // from.
                    inX = pathCells[i - 1][0] - pathCells[i][0];
                    inY = pathCells[i - 1][1] - pathCells[i][1];
                } else {
                    inX = startDx;
                    inY = startDy;
                    // The first waypoint lies on the cell edge the enemy comes through, centred on
                    // the other axis. Cell (0, 3) entered from the left gives x 0 and y 22 * 7 >>
                    // 1 = 77.
                    if (inX != 0) {
                        waypoints[0][2] = 0;
                        waypoints[0][1] = (short) (22 * ((pathCells[0][1] << 1) + 1) >> 1);
                        if (inX > 0) {
                            waypoints[0][0] = (short) (22 * (pathCells[0][0] + 1));
                        } else {
                            waypoints[0][0] = (short) (22 * pathCells[0][0]);
                        }
                    } else {
                        waypoints[0][2] = 1;
                        waypoints[0][0] = (short) (22 * ((pathCells[0][0] << 1) + 1) >> 1);
                        if (inY > 0) {
                            waypoints[0][1] = (short) (22 * (pathCells[0][1] + 1));
                        } else {
                            waypoints[0][1] = (short) (22 * pathCells[0][1]);
                        }
                    }
                }

                int outX;
                int outY;
                if (i < pathLength - 1) {
                    outX = pathCells[i + 1][0] - pathCells[i][0];
                    outY = pathCells[i + 1][1] - pathCells[i][1];
                } else {
                    outX = endDx;
                    outY = endDy;
                }

                // tile shape: straight pieces and the four corners
                if (inY == -outY && inY != 0) {
                    // In and out on opposite vertical sides give shape 0, opposite horizontal
                    // sides give shape 1, and the four corner pairs give shapes 2..5.
                    pathCells[i][2] = 0;
                } else if (inX == -outX) {
                    pathCells[i][2] = 1;
                } else if (inX == outY && inX == 1 || inY == outX && inY == 1) {
                    pathCells[i][2] = 2;
                } else if (inX == outY && inX == -1 || inY == outX && inY == -1) {
                    pathCells[i][2] = 4;
                } else if (inX == -outY && inX == -1 || inY == -outX && inY == 1) {
                    pathCells[i][2] = 3;
                } else if (inX == -outY && inX == 1 || inY == -outX && inY == -1) {
                    pathCells[i][2] = 5;
                }

                // The exit edge of cell i is also the entry waypoint of cell i + 1. Cell (2, 3)
                // left to the right puts waypoint i + 1 at x 22 * 3 = 66, y 77.
                if (i + 1 < pathLength) {
                    if (outX != 0) {
                        waypoints[i + 1][2] = 1;
                        waypoints[i + 1][1] = (short) (22 * ((pathCells[i][1] << 1) + 1) >> 1);
                        if (outX > 0) {
                            waypoints[i + 1][0] = (short) (22 * (pathCells[i][0] + 1));
                        } else {
                            waypoints[i + 1][0] = (short) (22 * pathCells[i][0]);
                        }
                    } else {
                        waypoints[i + 1][2] = 0;
                        waypoints[i + 1][0] = (short) (22 * ((pathCells[i][0] << 1) + 1) >> 1);
                        if (outY > 0) {
                            waypoints[i + 1][1] = (short) (22 * (pathCells[i][1] + 1));
                        } else {
                            waypoints[i + 1][1] = (short) (22 * pathCells[i][1]);
                        }
                    }
                }
            }

            for (int x = 0; x < mapColumns; ++x) {
                for (int y = 0; y < mapRows; ++y) {
                    // Every cell is reset to -1 (not on the path); path cells then store their
                    // index, which computePath reads as keep.
                    pathIndexGrid[x][y] = -1;
                }
            }

            for (int i = 0; i < pathLength; ++i) {
                // A cell listed twice keeps the later index.
                pathIndexGrid[pathCells[i][0]][pathCells[i][1]] = (byte) i;
                if (mapMode == 0) {
                    // 16 plus the shape puts road cells on layer 1 of drawMap (cellState >> 4 ==
                    // 1) and makes them nonzero, so they cannot be built on.
                    cellState[pathCells[i][0]][pathCells[i][1]] = (byte) (16 + pathCells[i][2]);
                }
            }

        } catch (Exception ex) {
            System.out.println("Exception in construct path : " + ex);
        }
    }


    /**
     * Reads /<stage>.lvl: theme, columns and rows as bytes, gold as an int, then one byte per
     * cell. Tile 101 is the entrance, 100 is road, 0..4 are kept as ground, and 10..18 place a
     * tower of slot tile - 10; other values become empty. The road is followed from the entrance
     * to build the path. A read error is logged and the level stays partly built.
     */
    private static void loadCampaignLevel(int stageIndex) {
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/" + stageIndex + ".lvl"));
            mapTheme = stream.readByte();
            mapColumns = stream.readByte();
            mapRows = stream.readByte();
            playerGold = stream.readInt();
            // Reads from a missing resource fail here, and the catch below logs them.
            byte[][] tiles = new byte[mapColumns][mapRows];
            // Level data is read column by column: index 1 is x, and the inner index runs over
            // mapRows.
            for (int col = 0; col < mapColumns; ++col) {
                int row;
                for (row = 0; row < mapRows; ++row) {
                    tiles[col][row] = stream.readByte();
                }
            }

            cellState = new byte[mapColumns][mapRows];
            for (byte col = 0; col < mapColumns; ++col) {
                for (byte row = 0; row < mapRows; ++row) {
                    // Entrance and road cells get -1 for now; constructPath replaces them with
                    // road values, since the campaign runs in mapMode 0.
                    if (tiles[col][row] == 100 || tiles[col][row] == 101) cellState[col][row] = -1;
                    else if (tiles[col][row] < 0 || tiles[col][row] > 4) cellState[col][row] = 0;
                    else cellState[col][row] = tiles[col][row];
                }
            }

            byte[][] route = new byte[mapColumns * mapRows][3];
            byte routeLength = 0;
            int startDx = 0;
            int startDy = 0;
            int endDx = 0;
            int endDy = 0;

            int i;
            int j;
            // entrance tiles (101) and the direction creeps come in from
            for (i = 0; i < mapColumns; ++i) {
                for (j = 0; j < mapRows; ++j) {
                    if (tiles[i][j] == 101) {
                        route[routeLength][0] = (byte) i;
                        route[routeLength][1] = (byte) j;
                        ++routeLength;
                        // The entrance's edge gives the outward start direction; on a corner the
                        // column tests win. If there are several 101 tiles, the walk continues
                        // from the last one appended.
                        if (i == 0) {
                            startDx = -1;
                            startDy = 0;
                        } else if (i == mapColumns - 1) {
                            startDx = 1;
                            startDy = 0;
                        } else if (j == 0) {
                            startDx = 0;
                            startDy = -1;
                        } else if (j == mapRows - 1) {
                            startDx = 0;
                            startDy = 1;
                        }
                    }
                }
            }

            // follow the road tiles (100) one orthogonal step at a time, never stepping back
            boolean extended;
            do {
                // The walk keeps going from the last cell it added and stops when no new road
                // neighbour is found. A road that loops back forever would overflow route.
                i = route[routeLength - 1][0];
                j = route[routeLength - 1][1];
                extended = false;
                for (int dx = -1; dx <= 1 && !extended; ++dx) {
                    for (int dy = -1; dy <= 1; ++dy) {
                        // Only straight neighbours count: exactly one of dx and dy must be
                        // nonzero.
                        if ((dx != 0) == (dy != 0)) continue;
                        if (i + dx < 0 || i + dx >= mapColumns || j + dy < 0 || j + dy >= mapRows) continue;
                        if (tiles[i + dx][j + dy] != 100) continue;
                        // Skips the cell the walk came from. On the first step routeLength - 2 is
                        // clamped to 0, so the comparison uses the entrance itself.
                        if (i + dx == route[Math.max(0, routeLength - 2)][0] && j + dy == route[Math.max(0, routeLength - 2)][1]) continue;
                        extended = true;
                        route[routeLength][0] = (byte) (i + dx);
                        route[routeLength][1] = (byte) (j + dy);
                        ++routeLength;
                        break;
                    }
                }
            } while (extended);

            // The end direction points off the map from the edge the last road cell lies on, like
            // the start direction.
            if (route[routeLength - 1][0] == 0) {
                endDx = -1;
                endDy = 0;
            } else if (route[routeLength - 1][0] == mapColumns - 1) {
                endDx = 1;
                endDy = 0;
            } else if (route[routeLength - 1][1] == 0) {
                endDx = 0;
                endDy = -1;
            } else if (route[routeLength - 1][1] == mapRows - 1) {
                endDx = 0;
                endDy = 1;
            }

            pathIndexGrid = new byte[mapColumns][mapRows];
            pathCells = new byte[routeLength][3];
            System.arraycopy(route, 0, pathCells, 0, routeLength);
            constructPath(pathCells, 0, startDx, startDy, endDx, endDy);
            towerGrid = new Tower[mapColumns][mapRows];
            // One enemy list per road cell; with keep 0, constructPath's pathLength equals
            // routeLength.
            cellEnemies = new Vector[routeLength];

            Tower tower;
            for (i = 0; i < routeLength; ++i) {
                cellEnemies[i] = new Vector();
            }

            for (i = 0; i < mapColumns; ++i) {
                for (j = 0; j < mapRows; ++j) {
                    if (tiles[i][j] < 10 || tiles[i][j] > 18) continue;
                    // Preset towers are built in the era numbered like the stage and refreshed
                    // against the finished path.
                    towerGrid[i][j] = tower = new Tower((byte) stageIndex, (byte) (tiles[i][j] - 10), (byte) i, (byte) j);
                    towers.addElement(tower);
                    entities.addElement(tower);
                    tower.refresh();
                }
            }

            try {
                stream.close();
            } catch (Exception closeEx) {
            }
        } catch (Exception ex) {
            System.out.println("Exception while reading level " + ex);

            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception closeEx) {
            }
        }
    }


    /**
     * Asks GlyphMetrics to load the id and returns the same id. Images are kept in this class as
     * plain ids.
     */
    static int resolve(int id) {
        GlyphMetrics.load(id);
        return id;
    }


    /**
     * Reads an unsigned 16-bit count, then that many UTF strings, from the resource at path.
     */
    private static String[] loadStrings(String path) {
        DataInputStream stream = null;
        String[] result = null;

        try {
            stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
            int count = stream.readUnsignedShort();
            result = new String[count];

            for (int i = 0; i < count; ++i) {
                result[i] = stream.readUTF();
            }

            try {
                stream.close();
            } catch (Exception closeEx) {
            }
        } catch (Exception ex) {
            System.out.println("Exception in loadStrings : " + ex);
            result = null;

            try {
                stream.close();
            } catch (Exception closeEx) {
            }
        }

        // put the installed version into the "1.0" placeholder of entry 51
        int versionAt = result[51].indexOf("1.0");
        result[51] = result[51].substring(0, versionAt) + game.getAppProperty("MIDlet-Version") + result[51].substring(versionAt + 3);
        return result;
    }


    /**
     * Loads the enemy frames for the level's tier and, on the road map, the road pieces for its
     * road set. Each set is cleared and a collection is requested before it is rebuilt.
     */
    private static void loadEnemyAndRoadImages(byte index) {
        // Graphics are reloaded only when the enemy tier changes. The old table is cleared and a
        // short pause comes before the new one is built.
        if (tierByLevel[index] != loadedEnemyTier) {
            enemyFrames = null;
            gcAndSleep(200L);
            // Rows are enemy types; each row holds eight frames, as four parts of two.
            enemyFrames = new int[5][8];
            int base;
            switch (tierByLevel[index]) {
                case 1:
                    base = 74;
                    break;
                case 2:
                    base = 104;
                    break;
                case 3:
                    base = 134;
                    break;
                default:
                    base = 50;
            }

            // Tier 0 has four enemy types, so row 4 stays zero there.
            byte rows = (byte) (tierByLevel[index] != 0 ? 5 : 4);

            for (int row = 0; row < rows; ++row) {
                for (int part = 0; part < 4; ++part) {
                    for (int half = 0; half < 2; ++half) {
                        // Row 4 of tier 3 uses ids 158 and 159 for all four parts.
                        if (tierByLevel[index] == 3 && row == 4) {
                            enemyFrames[row][(part << 1) + half] = resolve(158 + half);
                        } else if (part == 2) {
                            // Parts 2 and 3 shift down by 4 and 2, so six ids per row cover eight
                            // slots; parts 0 and 2 share the same ids.
                            enemyFrames[row][(part << 1) + half] = resolve(base + 6 * row + 2 * part + half - 4);
                        } else if (part == 3) {
                            enemyFrames[row][(part << 1) + half] = resolve(base + 6 * row + 2 * part + half - 2);
                        } else {
                            // Example with base 50 and row 1: parts 0..3 give ids 56-57, 58-59,
                            // 56-57 and 60-61.
                            enemyFrames[row][(part << 1) + half] = resolve(base + 6 * row + 2 * part + half);
                        }
                    }
                }
            }

            loadedEnemyTier = tierByLevel[index];
        }

        // The road images are reloaded here, but loadedRoadSet is never updated, so this runs on every
        // call whenever roadSetByLevel[index] differs from loadedRoadSet.
        if (roadSetByLevel[index] != loadedRoadSet && mapMode == 0) {
            roadImages = null;
            gcAndSleep(200L);
            roadImages = new int[6];

            for (int i = 0; i < 6; ++i) {
                // Each road set has six consecutive ids, one per tile shape, starting at 268.
                roadImages[i] = resolve(268 + 6 * roadSetByLevel[index] + i);
            }
        }
    }


    /**
     * Reloads slotIcons when era differs from loadedTowerEra. The base image and the first id come
     * from towerEra and the slot tables are read with era; both callers pass towerEra. Ids are
     * used in order from the era's base, so each slot takes as many ids as its frame rule calls
     * for.
     */
    private static void loadTowerImages(byte era) {
        // The pause for collection runs on every call, even when the era is already loaded.
        gcAndSleep(200L);
        if (era != loadedTowerEra) {
            towerBaseImage = resolve(423 + GameBoard.towerEra);
            slotIcons = new int[9][16];
            int base;
            switch (GameBoard.towerEra) {
                case 1:
                    base = 319;
                    break;
                case 2:
                    base = 324;
                    break;
                case 3:
                    base = 339;
                    break;
                case 4:
                    base = 358;
                    break;
                case 5:
                    base = 385;
                    break;
                default:
                    base = 308;
            }

            int next = 0;

            // Loading stops at the first slot whose maxLevel is -1, so slots after it get no
            // images.
            for (int slot = 0; slot < 9 && Tower.maxLevel[era][slot] != -1; ++slot) {
                int frame;
                if (Tower.hasFacings[Tower.spriteRowOffsets[era] + slot]) {
                    for (frame = 0; frame < 16; ++frame) {
                        // Slots with facings skip frames 6..11. Unless the slot also has two
                        // frames, they load only even frames, so odd frames stay 0.
                        if ((frame < 6 || frame > 11) && (Tower.hasTwoFrames[Tower.spriteRowOffsets[era] + slot] || (frame & 1) == 0)) {
                            slotIcons[slot][frame] = resolve(base + next++);
                        }
                    }
                } else if (Tower.hasTwoFrames[Tower.spriteRowOffsets[era] + slot]) {
                    for (frame = 0; frame < 2; ++frame) {
                        slotIcons[slot][frame] = resolve(base + next++);
                    }
                } else {
                    for (frame = 0; frame < Tower.loopFrameCounts[Tower.spriteRowOffsets[era] + slot]; ++frame) {
                        slotIcons[slot][frame] = resolve(base + next++);
                    }
                }
            }

            loadedTowerEra = era;
        }
    }


    /**
     * Switches to the campaign on the road map and reads the saved stage and score. Stage 0 loads
     * into the intro (state 9), and later stages go straight to play. Completed sequences 0 and 1
     * then jump to stage 4 or 5.
     */
    private static void loadCampaign() {
        // Reset before reading, so a missing campaign record leaves stage 0.
        campaignStage = 0;
        mapMode = 0;
        loadRecordStore("tow_campaign");
        if (campaignStage == 0) {
            stateAfterLoading = 9;
        } else {
            stateAfterLoading = 1;
        }

        nextState = 6;
        // These checks come after stateAfterLoading is chosen, so a jump from a saved stage 0
        // still passes through the intro.
        if (keyMatched[0]) {
            campaignStage = 4;
            keyMatched[0] = false;
        }

        if (keyMatched[1]) {
            campaignStage = 5;
            keyMatched[1] = false;
        }
    }


    private static int red(int color) {
        return color >> 16 & 255;
    }


    private static int green(int color) {
        return color >> 8 & 255;
    }


    private static int blue(int color) {
        return color & 255;
    }


    /**
     * Adds delta to each channel and clamps each one to 0..255: 0x102030 with 64 gives 0x506070.
     */
    static int brighten(int color, int delta) {
        int r = red(color);
        int g = green(color);
        int b = blue(color);
        return Math.max(0, Math.min(255, r + delta)) << 16 | Math.max(0, Math.min(255, g + delta)) << 8 | Math.max(0, Math.min(255, b + delta));
    }


    // Mixes from toward to by the ratio step / steps.
    static int blendColor(int step, int steps, int from, int to) {
        // weight is step / steps in 1/256 units, capped at 256. Step 1 of 4 gives 64, so each
        // channel is three quarters from and one quarter to. steps must not be 0.
        int weight = Math.min(256, (step << 8) / steps);
        return (256 - weight) * red(from) + weight * red(to) >> 8 << 16 | (256 - weight) * green(from) + weight * green(to) >> 8 << 8 | (256 - weight) * blue(from) + weight * blue(to) >> 8;
    }


    /**
     * Converts hue in degrees and saturation and value in percent to a packed RGB int, in fixed
     * point, with the usual six-sector HSV formula. Example: hue 0, 100, 100 lands in sector 0
     * with p and t at 0, giving 0xFF0000.
     */
    static int hsvToRgb(int hue, int saturation, int value) {

        hue        = Display2.toFixed(hue)        / 360;
        saturation = Display2.toFixed(saturation) / 100;
        value      = Display2.toFixed(value)      / 100;

        int r, g, b;

        if (saturation == 0) {
            // With no saturation every channel equals the value; adding fixed 0.5 makes the later
            // fromFixed round to nearest instead of truncating.
            r = g = b = value * 255 + Display2.toFixed(5) / 10;
        }

        else {

            // A hue of 360 wraps to 0, so the sector number stays in 0..5.
            if ((hue = hue * 6) == Display2.toFixed(6)) {
                hue = 0;
            }

            // hs is the whole sector number, still in fixed point; hue - hs is the fraction inside
            // the sector used for q and t.
            int hs = Display2.toFixed(Display2.fromFixed(hue));

            int p = Display2.fixedMul(value, Display2.toFixed(1) - saturation);
            int q = Display2.fixedMul(value, Display2.toFixed(1) - Display2.fixedMul(saturation, hue - hs));
            int t = Display2.fixedMul(value, Display2.toFixed(1) - Display2.fixedMul(saturation, Display2.toFixed(1) - (hue - hs)));

            int rFix, gFix, bFix;

            if      (hs == 0) {
                rFix = value;
                gFix = t;
                bFix = p;
            }
            else if (hs == Display2.toFixed(1)) {
                rFix = q;
                gFix = value;
                bFix = p;
            }
            else if (hs == Display2.toFixed(2)) {
                rFix = p;
                gFix = value;
                bFix = t;
            }
            else if (hs == Display2.toFixed(3)) {
                rFix = p;
                gFix = q;
                bFix = value;
            }
            else if (hs == Display2.toFixed(4)) {
                rFix = t;
                gFix = p;
                bFix = value;
            }
            else {
                rFix = value;
                gFix = p;
                bFix = q;
            }

            // Channels are scaled to 0..255 and 0.5 is added, so fromFixed rounds to the nearest
            // value.
            r = rFix * 255 + Display2.toFixed(5) / 10;
            g = gFix * 255 + Display2.toFixed(5) / 10;
            b = bFix * 255 + Display2.toFixed(5) / 10;
        }

        return (Display2.fromFixed(r) << 16) + (Display2.fromFixed(g) << 8) + (Display2.fromFixed(b));
    }


    /**
     * Tiles a columns by rows panel of size-pixel pieces, choosing corner, edge or centre images
     * by position. With a single column or row the first index wins, so one column uses the left
     * pieces. Arrows are drawn on the four sides when showArrows is set.
     */
    private static void drawNineSlice(final Graphics graphics, final int[][] frames, final int size,
                                      final int x, final int y, final int columns, final int rows,
                                      final boolean showArrows, final boolean blinkArrows) {
        for (int dx = 0; dx < columns; dx++) {

            for (int dy = 0; dy < rows; dy++) {

                int frameCol;
                int frameRow;

                if      (dx == 0) {
                    frameCol = 0;
                }
                else if (dx == columns - 1) {
                    frameCol = 2;
                }
                else {
                    frameCol = 1;
                }

                if      (dy == 0) {
                    frameRow = 0;
                }
                else if (dy == rows - 1) {
                    frameRow = 2;
                }
                else {
                    frameRow = 1;
                }

                drawAligned(graphics, frames[frameRow][frameCol], x + dx * size, y + dy * size, 0);
            }
        }

        if (showArrows) {

            // Up and down arrows blink when blinkArrows is set
            if (!blinkArrows || (System.currentTimeMillis() >> 9 & 1L) == 1L) {
                drawAligned(graphics, arrowImages[0], x + (columns * size >> 1), y,              Graphics.BOTTOM | Graphics.HCENTER);
                drawAligned(graphics, arrowImages[2], x + (columns * size >> 1), y +  rows * size, Graphics.TOP | Graphics.HCENTER);
            }
            // The side arrows never blink; only the top and bottom ones follow blinkArrows.
            drawAligned(graphics, arrowImages[1], x + columns * size, y + ( rows * size >> 1),  Graphics.VCENTER | Graphics.LEFT);
            drawAligned(graphics, arrowImages[3], x,                  y + ( rows * size >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }
    }


    private static void drawMenu(final Graphics graphics, final boolean lowered) {

        // The panel is centered from menuColumns columns and menuRows rows of 24-pixel tiles; lowered
        // moves it down by one tile.
        drawNineSlice(
            graphics, panelFrames, 24,
            (screenWidth - menuColumns * 24) >> 1,
            ((screenHeight - 24 * menuRows) >> 1) + (lowered ? 24 : 0),
            menuColumns, menuRows, true,
            textPages[menuState] && visibleLines < menuLines.size()
                );

        int y;
        // Label pages draw the selector, then as many labels as the reveal has reached, then the
        // reveal particles. Text pages draw plain lines starting at cursor.
        if (!textPages[menuState]) {

            y = ((screenHeight - 24 * menuRows) >> 1) + menuTextOffset + (lowered ? 24 : 0);
            int spaceOffset;

            if (cursor >= 0 && showsSelector[menuState]) {
                // drawGlyph with a null Graphics is used here for its width. The selector is
                // centred half a glyph into the label, over its first character.
                spaceOffset = (Display2.drawGlyph(null, shownLabels[cursor].charAt(0), 0, 0) + 1) >> 1;
                drawAligned(graphics, selectorFrames[selectorFrame],
                            (screenWidth - measureText(shownLabels[cursor], false) >> 1) + spaceOffset,
                            y + 17 * cursor + 5, Graphics.HCENTER | Graphics.VCENTER);
            }

            // While the reveal runs, -cursor labels are drawn (cursor -2 shows two); afterwards
            // all menuCount labels are drawn.
            for (int i = 0; i < (cursor < 0 ? -cursor : menuCount); i++) {
                drawText(graphics, menuGlyphs, shownLabels[i], screenWidth - measureText(shownLabels[i], false) >> 1, y, false);
                y += 17;
            }

            for (int i = 0; i < activeEffects.size(); i++) {
                ((Particle) activeEffects.elementAt(i)).draw(graphics, 0, 0);
            }
        }

        else {

            // Text lines start 9 pixels inside the panel and step by the font height plus 4.
            y = ((screenHeight - 24 * menuRows) >> 1) + 9 + (lowered ? 24 : 0);
            graphics.setColor(0);
            for (int lineIndex = cursor; lineIndex < Math.min(cursor + visibleLines, menuLines.size()); lineIndex++) {
                graphics.drawString((String) menuLines.elementAt(lineIndex),
                                    ((screenWidth - 24 * menuColumns) >> 1) + 9,
                                    y, 0);
                y += Font.getDefaultFont().getHeight() + 4;
            }
        }
    }


    /**
     * Draws the visible tiles in layers: ground for values 0..15 (with the border image on the
     * edge in mapMode 0), then road pieces for values 16..31, then grid lines if enabled. A value
     * of -1 matches neither layer.
     */
    private static void drawMap(final Graphics graphics) {

        for (int tileX = firstTileX; tileX < lastTileX; tileX++) {

            for (int tileY = firstTileY; tileY < lastTileY; tileY++) {

                if (cellState[tileX][tileY] >> 4 == 0) {
                    drawAligned(graphics, groundTiles[cellState[tileX][tileY] & 0x0F],
                                22 * tileX - scrollX, 22 * tileY - scrollY, 0);

                    if (mapMode == 0 && (tileX == 0 || tileX == mapColumns - 1 || tileY == 0 || tileY == mapRows - 1)) {
                        drawAligned(graphics, borderImage,
                                    22 * tileX - scrollX + 11, 22 * tileY - scrollY + 11, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }

        if (mapMode == 0) {

            // Layer 1 images are offset by roadOffsets and can reach past their own tile, so this
            // pass scans one tile beyond the visible range, clamped to the map.
            for (int tileX = Math.max(0, firstTileX - 1); tileX < Math.min(mapColumns, lastTileX + 1); tileX++) {

                for (int tileY = Math.max(0, firstTileY - 1); tileY < Math.min(mapRows, lastTileY + 1); tileY++) {

                    if (cellState[tileX][tileY] >> 4 == 1) {
                        drawAligned(graphics, roadImages[cellState[tileX][tileY] & 0x0F],
                                    22 * tileX - scrollX + roadOffsets[cellState[tileX][tileY] & 0x0F][0],
                                    22 * tileY - scrollY + roadOffsets[cellState[tileX][tileY] & 0x0F][1], 0);
                    }
                }
            }
        }

        if (gridVisible) {

            graphics.setColor(0);
            // Grid lines cover only the inner map, from 22 pixels to one tile before the far edge,
            // clipped to the screen.
            for (int tileX = Math.max(1, firstTileX); tileX < Math.min(mapColumns, lastTileX + 1); tileX++) {
                graphics.drawLine(22 * tileX - scrollX, Math.max(0, 22 - scrollY),
                                  22 * tileX - scrollX,
                                  Math.min(screenHeight, (mapRows - 1) * 22 - scrollY));
            }

            for (int tileY = Math.max(1, firstTileY); tileY < Math.min(mapRows, lastTileY + 1); tileY++) {
                graphics.drawLine(Math.max(0, 22 - scrollX), 22 * tileY - scrollY,
                                  Math.min(screenWidth, (mapColumns - 1) * 22 - scrollX),
                                  22 * tileY - scrollY);
            }
        }
    }


    private static void drawHud(final Graphics graphics) {

        if (hudVisibility == 0) {
            return;
        }

        // hudVisibility is used here as a fixed-point fraction: at 1.0 the offset is 0, and
        // smaller values push the HUD up to 20 pixels off each screen edge. Example: 0.5 gives an
        // offset of 10.
        int hudOffset = Display2.fromFixed(20 * (Display2.toFixed(1) - hudVisibility) + Display2.toFixed(5) / 10);

        // [top-left buttons]
        for (int i = 0; i < 4; i++) {
            drawAligned(graphics, smallPanelFrames[2][1], -hudOffset + 20 * i, -hudOffset, Graphics.TOP | Graphics.LEFT);
        }
        drawAligned(graphics, smallPanelFrames[2][2], -hudOffset + 80, -hudOffset, Graphics.TOP | Graphics.LEFT);

        drawAligned(graphics, scoreIcon, -hudOffset + 2, -hudOffset + 2, 0);
        drawGlyphs(graphics, hudGlyphs, scoreDigits, -hudOffset + 31, -hudOffset + 2, true);
        // [/top-left buttons]

        // [top-right buttons]
        for (int i = 0; i < 2; i++) {
            drawAligned(graphics, smallPanelFrames[2][1], hudOffset + screenWidth - 20 * i, -hudOffset, Graphics.TOP | Graphics.RIGHT);
        }
        drawAligned(graphics, smallPanelFrames[2][0], hudOffset + screenWidth - 40, -hudOffset, Graphics.TOP | Graphics.RIGHT);
        drawAligned(graphics, goldIcon, hudOffset + screenWidth - 50, -hudOffset, 0);

        drawGlyphs(graphics, hudGlyphs, goldDigits, hudOffset + screenWidth - 38, -hudOffset + 2, true);
        // [/top-right buttons]

        // [bottom-right buttons]
        for (int i = 0; i < 4; i++) {
            drawAligned(graphics, smallPanelFrames[0][1], hudOffset + screenWidth - 20 * i, hudOffset + screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        drawAligned(graphics, smallPanelFrames[0][0], hudOffset + screenWidth - 80, hudOffset + screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

        drawAligned(graphics, healthIcon, hudOffset + screenWidth - 92, hudOffset + screenHeight - 12, 0);
        drawAligned(graphics, healthBarImage, hudOffset + screenWidth - 78, hudOffset + screenHeight - 10, 0);
        // [/bottom-right buttons]

        // Base HP Bar: blacks out the missing part
        if (baseHealth < 100) {
            graphics.setColor(0);

            // fill is the missing share of the 72-pixel bar, rounded: health 75 gives 72 - 54 = 18
            // pixels blacked out from the right end.
            int fill = Display2.fromFixed(Display2.toFixed(72) - Display2.toFixed(baseHealth * 72) / 100 + Display2.toFixed(5) / 10);
            graphics.fillRect(hudOffset + screenWidth - 78 + 1 + 72 - fill,
                              hudOffset + screenHeight - 10 + 1, fill, 6);
        }
        // [/Base HP Bar]

        // [bottom-left buttons]
        for (int i = 0; i < 2; i++) {
            drawAligned(graphics, smallPanelFrames[0][1], -hudOffset + 20 * i, hudOffset + screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        drawAligned(graphics, smallPanelFrames[0][2], -hudOffset + 40, hudOffset + screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        // Bottom-left shows the next wave's image, the boss mark when it is a boss, and the
        // seconds left.
        drawAligned(graphics, nextWaveImage, -hudOffset + 4, hudOffset + screenHeight - 10, 0);
        if (nextWaveIsBoss) {
            drawGlyphs(graphics, hudGlyphs, bossMarkGlyphs, -hudOffset + 24, hudOffset + screenHeight - 9, true);
        }

        drawGlyphs(graphics, hudGlyphs, countdownDigits, -hudOffset + 36, hudOffset + screenHeight - 9, true);
        // [/bottom-left buttons]

        for (int i = 0; i < particles.size(); i++) {
            ((Particle) particles.elementAt(i)).draw(graphics, 0, 0);
        }
    }


    /**
     * Writes the decimal digits of value right-aligned into target, one per entry, and drops
     * higher digits that do not fit. Without leadingZeros, leading zero entries become -2
     * (0xFFFFFFFE), which the glyph drawers skip or space by 7 pixels. The clear loop stops one
     * entry before the end, so 0 still shows a single 0: 70 in five entries gives -2, -2, -2, 7,
     * 0.
     */
    private static void writeDigits(int value, int[] target, boolean leadingZeros, int offset) {

        int i = target.length - 1;
        while (true) {

            if (i < offset) {
                if (!leadingZeros) {
                    for (int j = offset; j < target.length - 1 && target[j + offset] == 0; j++) {
                        target[j + offset] = 0xFFFFFFFE;
                    }
                }
                return;
            }

            target[i + offset] = value % 10;
            value /= 10;
            i--;
        }
    }


    /**
     * char version used for the high-score labels. Digits are stored as values 0..9, not the
     * characters '0'..'9', and leading zeros become 0xFFFE.
     */
    private static void writeDigits(int value, char[] target, boolean leadingZeros, int offset) {

        int i = target.length - 1;
        while (true) {

            if (i < offset) {
                if (!leadingZeros) {
                    for (int j = offset; j < target.length - 1 && target[j + offset] == '\0'; j++) {
                        target[j + offset] = 0xFFFE;
                    }
                }
                return;
            }

            target[i + offset] = (char) (value % 10);
            value /= 10;
            i--;
        }
    }


    private static String passThrough(final String text) {
        return text;
    }


    /**
     * Width in pixels that drawText advances for text: each glyph's width from drawGlyph plus one
     * pixel.
     */
    private static int measureText(final String text, final boolean keepLeadingGaps) {

        int textWidth  = 0;
        int firstIndex = 0;

        while (true) {
            if (keepLeadingGaps) {
                break;
            }
            if (firstIndex >= text.length()) {
                break;
            }
            if (text.charAt(firstIndex) >= '\0') {
                break;
            }
            firstIndex++;
        }

        for (int charIndex = firstIndex; charIndex < text.length(); charIndex++) {

            if (text.charAt(charIndex) >= '\0') {
                textWidth += Display2.drawGlyph(null, text.charAt(charIndex), 0, 0) + 1;
                continue;
            }

            if (text.charAt(charIndex) == -1) {
                textWidth += 2;
            }
            else {
                textWidth += 7;
            }
        }
        return textWidth;
    }


    /**
     * Width of a row of glyph indices as laid out by the glyph drawers: the image width for each
     * index, 2 for -1 and 7 for other negative values.
     */
    private static int measureGlyphs(final int[] glyphImages, final int[] glyphIndices,
                                     final boolean keepLeadingGaps) {
        int totalWidth = 0;

        int firstIndex = 0;

        while (true) {
            if (keepLeadingGaps) {
                break;
            }
            if (firstIndex >= glyphIndices.length) {
                break;
            }
            // Unless keepLeadingGaps is set, leading negative entries are skipped here and take no
            // width.
            if (glyphIndices[firstIndex] >= 0) {
                break;
            }
            firstIndex++;
        }

        for (int index = firstIndex; index < glyphIndices.length; index++) {

            if (glyphIndices[index] >= 0) {
                totalWidth += GlyphMetrics.imageWidth(glyphImages[ glyphIndices[index]]);
                continue;
            }

            if (glyphIndices[index] == -1) {
                totalWidth += 2;
            }
            else {
                totalWidth += 7;
            }
        }
        return totalWidth;
    }


    /**
     * Draws text with Display2.drawGlyph from offsetX, advancing by the glyph width plus 1 per
     * character. glyphImages only chooses the colour: white for hudGlyphs, black otherwise.
     */
    private static void drawText(final Graphics graphics, final int[] glyphImages,
                                 final String text, int offsetX, final int offsetY,
                                 final boolean keepLeadingGaps) {

        if (GameBoard.hudGlyphs == glyphImages) {
            graphics.setColor(0xFFFFFF);
        }
        else {
            graphics.setColor(0x000000);
        }

        int firstIndex = 0;

        while (true) {
            if (keepLeadingGaps) {
                break;
            }
            if (firstIndex >= text.length()) {
                break;
            }
            if (text.charAt(firstIndex) >= '\0') {
                break;
            }
            firstIndex++;
        }

        for (int charIndex = firstIndex; charIndex < text.length(); charIndex++) {

            if (text.charAt(charIndex) >= '\0') {
                offsetX += Display2.drawGlyph(graphics, text.charAt(charIndex), offsetX, offsetY) + 1;
                continue;
            }

            if (text.charAt(charIndex) == -1) {
                offsetX += 2;
            }
            else {
                offsetX += 7;
            }
        }
    }


    /**
     * Draws a row of glyph indices as images. -1 advances 2 pixels and other negative values
     * advance 7; HUD glyphs overlap their neighbour by one pixel.
     */
    private static void drawGlyphs(final Graphics graphics, final int[] glyphImages,
                                   final int[] glyphIndices, int x, final int y,
                                   final boolean keepLeadingGaps) {
        int firstIndex = 0;

        while (true) {
            if (keepLeadingGaps) {
                break;
            }
            if (firstIndex >= glyphIndices.length) {
                break;
            }
            if (glyphIndices[firstIndex] >= 0) {
                break;
            }
            firstIndex++;
        }

        for (int index = firstIndex; index < glyphIndices.length; index++) {

            if (glyphIndices[index] >= 0) {

                drawAligned(graphics, glyphImages[ glyphIndices[index]], x, y, 0);
                x += GlyphMetrics.imageWidth(glyphImages[ glyphIndices[index]]);

                if (GameBoard.hudGlyphs == glyphImages) {
                    x--;
                }
            }

            else if (glyphIndices[index] == -1) {
                x += 2;
            }
            else {
                x += 7;
            }
        }
    }


    /**
     * Splits text into lines no wider than maxWidth in the default font, breaking at spaces and
     * newlines, and writes them into out. A newline always ends a line. A word too wide for any
     * line is cut and given a hyphen.
     */
    private static void wrapText(final String text, final int maxWidth, final Vector out) {

        int          lineEnd = -1;
        int          searchFrom = 0;
        boolean      splitMade      = false;
        int charIndex   = 0;

        out.removeAllElements();

        while (charIndex < text.length()) {

            int breakIndex = 0;

            int spaceIndex   = text.indexOf(' ',  searchFrom);
            int newlineIndex = text.indexOf('\n', searchFrom);

            // When one of the two is missing, max picks the one that was found (or -1 if neither
            // was); otherwise the nearer one is used.
            if (spaceIndex == -1 || newlineIndex == -1) {
                breakIndex = Math.max(spaceIndex, newlineIndex);
            }

            else {
                breakIndex = Math.min(spaceIndex, newlineIndex);
            }

            if (breakIndex == -1) {

                // With no break left, the rest becomes one line if it fits or if no earlier break
                // fitted. Otherwise the line ends at the last break that fitted, and the rest
                // comes on the next pass.
                if (Font.getDefaultFont().stringWidth(
                    text.substring(charIndex, text.length())) <= maxWidth || lineEnd == -1) {

                    lineEnd = text.length();
                }
                splitMade = true;
            }

            else if (breakIndex == spaceIndex) {
                if (Font.getDefaultFont().stringWidth(text.substring(charIndex, breakIndex)) <= maxWidth) {
                    lineEnd = breakIndex;
                }
                else if (lineEnd == -1) {
                    lineEnd = breakIndex;
                }
                else {
                    splitMade = true;
                }
            }
            else if (breakIndex == newlineIndex) {
                if (Font.getDefaultFont().stringWidth(text.substring(charIndex, breakIndex)) <= maxWidth) {
                    lineEnd = breakIndex;
                }
                else if (lineEnd == -1) {
                    lineEnd = breakIndex;
                }
                splitMade = true;
            }

            if (splitMade) {

                boolean wordCut = false;
                // Drops characters until the line fits both maxWidth and the screen width;
                // dropping any character marks the line as cut.
                while (Font.getDefaultFont().stringWidth(text.substring(charIndex, lineEnd)) > maxWidth
                    || Font.getDefaultFont().stringWidth(text.substring(charIndex, lineEnd)) > screenWidth) {

                    wordCut = true;
                    lineEnd--;
                }

                // A cut line gives up one more character to make room for the hyphen, unless it
                // already ends with one.
                if (wordCut && text.charAt(lineEnd - 1) != '-') {
                    lineEnd--;
                    out.addElement(new StringBuffer(String.valueOf(text.substring(charIndex, lineEnd))).append('-').toString());
                }
                else {
                    out.addElement(text.substring(charIndex, lineEnd));
                }

                // The next line starts after the break character, a space or newline, which is not
                // copied; after a cut it starts at the first character that was cut off.
                searchFrom  = wordCut ? lineEnd : lineEnd + 1;
                charIndex   = searchFrom;
                lineEnd = -1;

                splitMade = false;
            }

            else {
                searchFrom = Math.max(searchFrom, breakIndex) + 1;
            }
        }
    }


    /**
     * Draws play: the map, the cursor and highlight, every visible entity in list order (sorted by
     * depth), the base, the range circles, the cursor again outside build mode, the HUD, the
     * status line and the base-hit stripes.
     */
    private static void drawScene(final Graphics graphics) {

        drawMap(graphics);
        Tower currentTower = null;

        // Cursor, highlight and range overlays are drawn only while towersBuilding is 0.
        if (towersBuilding == 0) {

            // In build mode the cursor is drawn before the entities, so the preview tower appears
            // on top of it; otherwise it is drawn after them.
            if (buildMode) {

                drawAligned(graphics, cursorFrames[cursorState][frameSequence[cursorFrame]],
                            22 * cursorCol + 1 - scrollX + cursorOffsetX[cursorState],
                            22 * cursorRow + 1 - scrollY + CURSOR_OFFSET_Y[cursorState], 0);

                if (cursorState == 2) {
                    currentTower = buildPreview;
                }
            }

            else {
                currentTower = selectedTower;
            }

            if (currentTower != null) {

                // Three passes with offsets 0, -1 and -2, each in a brighter shade of one colour,
                // make up the highlight.
                currentTower.drawHighlight(graphics, scrollX, scrollY, 0, brighten(9688063, -80), highlightProgress);
                currentTower.drawHighlight(graphics, scrollX, scrollY, -1, brighten(9688063, 0),   highlightProgress);
                currentTower.drawHighlight(graphics, scrollX, scrollY, -2, brighten(9688063, 64),  highlightProgress);
            }
        }

        for (int i = 0; i < entities.size(); i++) {

            Sprite drawable;

            if ((drawable = (Sprite) entities.elementAt(i)).isVisible(scrollX, scrollY,
                    screenWidth, screenHeight)) {
                drawable.draw(graphics, scrollX, scrollY);
            }
        }

        // The base icon is drawn at the last entry of pathCells, so pathLength must be at
        // least 1.
        drawAligned(graphics, baseIcons[frameOrder[baseIconFrame]],
                    pathCells[pathLength - 1][0] * 22 - scrollX,
                    (pathCells[pathLength - 1][1] + 1) * 22 - scrollY, Graphics.BOTTOM | Graphics.LEFT);

        if (towersBuilding == 0) {

            // rangesVisible draws the full range of every tower in the visible tiles. Otherwise
            // only the selected tower's circle is drawn, growing with highlightProgress.
            if (rangesVisible) {

                for (int tileX = firstTileX; tileX < lastTileX; tileX++) {

                    for (int tileY = firstTileY; tileY < lastTileY; tileY++) {

                        if (towerGrid[tileX][tileY] != null) {
                            towerGrid[tileX][tileY].drawRange(graphics, scrollX, scrollY, 0, Display2.toFixed(1), true);
                        }
                    }
                }
            }

            else if (selectedTower != null) {
                selectedTower.drawRange(graphics, scrollX, scrollY, 22, highlightProgress, true);
            }

            if (!buildMode) {
                drawAligned(graphics, cursorFrames[cursorState][frameSequence[cursorFrame]],
                            22 * cursorCol + 1 - scrollX + cursorOffsetX[cursorState],
                            22 * cursorRow + 1 - scrollY + CURSOR_OFFSET_Y[cursorState], 0);
            }
        }

        drawHud(graphics);

        if (statusText != null) {
            drawText(graphics, hudGlyphs, statusText,
                     screenWidth - measureText(statusText, false) >> 1,
                     screenHeight - 7 - 20 - 3, false);
        }

        // The stripe overlay is shown whenever baseHitTimer is not -1; its color depends on
        // baseDestroyed.
        if (baseHitTimer != 0xFFFFFFFF) {

            if (!baseDestroyed) {
                graphics.setColor(0x880000);
            }
            else {
                graphics.setColor(0xFFFFFF);
            }

            for (int i = 0; i < screenHeight / 3; i++) {
                graphics.drawLine(0,           i * 3,
                                  screenWidth, i * 3 + 1);
            }
        }
    }


    /**
     * Input for play (state 1). It applies the gold sequence, runs the tutorial timer, moves the
     * cursor by press and auto-repeat, and uses fire to place or inspect towers. It also handles
     * leaving build mode and the grid, HUD and range toggles, then hands over to updateGame.
     */
    private static void handleInput() {

        boolean needsResort       = false;
        boolean cursorMoved   = false;

        // Setting keyMatched[2] raises playerGold to at least 10000 once and then clears the flag.
        if (keyMatched[2]) {

            if (playerGold < 10000) {
                playerGold = 10000;
            }

            keyMatched[2] = false;
        }

        if (applyPendingState()) {

            frameDelta = 0;
            // On entering play, tutorial step 0 is shown if it is the pending step; its banner
            // returns to state 1.
            showTutorialStep(0, 1);
        }

        // While tutorialStep is in 1..5, every 8000 ms of frame time shows the last hint again:
        // showTutorialStep steps tutorialStep back up and clears tutorialTimer.
        if (tutorialStep >= 1 && tutorialStep <= 5) {

            tutorialTimer += frameDelta;
            if (tutorialTimer >= 8000) {
                tutorialStep--;
                showTutorialStep(tutorialStep, 1);
            }
        }

        boolean move = false;

        // up
        if ((pressedKeys & 0x40002L) != 0L) {

            // Up is the UP action (bit 1) or key '2' (bit 18). The row is kept on 1..mapRows-2,
            // off the border.
            if (towersBuilding == 0) {
                cursorRow = (byte) Math.max(1, cursorRow - 1);
            }

            move = true;
        }

        // down
        if ((pressedKeys & 0x1000040L) != 0L) {

            if (towersBuilding == 0) {
                cursorRow = (byte) Math.min(mapRows - 2, cursorRow + 1);
            }
            move = true;
        }

        // left
        if ((pressedKeys & 0x100004L) != 0L) {

            if (towersBuilding == 0) {
                cursorCol = Math.max(1, cursorCol - 1);
            }
            move = true;
        }

        // right
        if ((pressedKeys & 0x400020L) != 0L) {

            if (towersBuilding == 0) {
                cursorCol = Math.min(mapColumns - 2, cursorCol + 1);
            }
            move = true;
        }

        if (move) {

            if (towersBuilding == 0) {
                holdTimer       = 0;
                keyJustPressed  = true;
                cursorMoved = true;
            }

            // Every press is consumed once any direction has moved, so a fire pressed in the same
            // frame is dropped.
            pressedKeys = 0;
        }

        // Held keys repeat: a longer delay after the first press, then every 22000 / SCROLL_SPEED
        if (towersBuilding == 0 && ((heldKeys & 0x40002L) != 0L ||
            (heldKeys & 0x1000040L) != 0L ||
            (heldKeys & 0x100004L) != 0L ||
            (heldKeys & 0x400020L) != 0L)) {

            holdTimer += frameDelta;

            // The first repeat comes after 500 ms of holding, then one every 22000 / 220 = 100 ms,
            // which is one 22-pixel tile at the camera's speed.
            if (holdTimer >= 500 && keyJustPressed || holdTimer >= 22000 / SCROLL_SPEED && !keyJustPressed) {

                holdTimer = 0;
                if ((heldKeys & 0x40002L) != 0L) {
                    cursorRow = Math.max(1, cursorRow - 1);
                }

                if ((heldKeys & 0x1000040L) != 0L) {
                    cursorRow = Math.min(mapRows - 2, cursorRow + 1);
                }

                if ((heldKeys & 0x100004L) != 0L) {
                    cursorCol = Math.max(1, cursorCol - 1);
                }

                if ((heldKeys & 0x400020L) != 0L) {
                    cursorCol = Math.min(mapColumns - 2, cursorCol + 1);
                }

                keyJustPressed  = false;
                cursorMoved = true;
            }
        }
        else {
            keyJustPressed = false;
        }

        // fire
        if ((pressedKeys & 0x200100L) != 0L) {

            if (!buildMode) {

                // Fire on a tower opens the tower panel only when the tower's state is 4. On an
                // empty cell it opens the build menu and offers tutorial step 1.
                if (cursorState == 1 && towerGrid[cursorCol][cursorRow].state == 4) {
                    nextState = 3;
                }
                else if (cursorState == 0) {
                    nextState = 2;
                    showTutorialStep(1, 2);
                }
            }

            else if (cursorState == 2 && playerGold >= Tower.price[Tower.priceIndex(buildPreview.slot, 0)]) {

                // The tower is put into the grid before validation so that computePath treats the
                // cell as blocked; it is removed again if placement fails.
                Tower newTower = towerGrid[cursorCol][cursorRow] = new Tower(buildPreview.towerEra, buildPreview.slot,
                                      (byte) cursorCol, (byte) cursorRow);

                int pathIndex;
                boolean placedTower = false;

                // On the road map any valid cell is accepted; the walled map must keep a route for
                // the enemies.
                if (mapMode == 0) {
                    placedTower = true;
                }

                else {

                    // A cell whose pathIndexGrid value falls in the current enemy level range, or the
                    // cell held by startCell, is refused outright.
                    if ((pathIndexGrid[cursorCol][cursorRow]
                         <= Enemy.maxPathIndex + 1
                         && pathIndexGrid[cursorCol][cursorRow]
                         >= Enemy.minPathIndex)
                        || (cursorCol == startCell.x && cursorRow == startCell.y)) {
                        placedTower = false;
                    }
                    else {

                        // Capped at pathLength - 2 so the index stays inside pathCells.
                        pathIndex = Math.min(pathLength - 2, Enemy.maxPathIndex + 1);

                        // The tower may not block the enemies' path
                        if (computePath(nodeGrid[pathCells[pathIndex][0] - 1][pathCells[pathIndex][1] - 1],
                                     false, pathIndexGrid[cursorCol][cursorRow] < Enemy.minPathIndex,
                                     pathIndexGrid[cursorCol][cursorRow] < Enemy.minPathIndex)) {
                            placedTower = true;
                        }
                    }
                }

                if (placedTower) {

                    // The cost is taken from the new tower's statRow, which may differ from the
                    // level-0 index used in the gold check above.
                    playerGold -= Tower.price[newTower.statRow];
                    towers.addElement(newTower);
                    entities.addElement(newTower);
                    // The new tower joins both lists and is refreshed against the current path.
                    // needsResort puts it at its depth in the draw list this frame.
                    newTower.refresh();
                    needsResort = true;
                    showTutorialStep(3, 1);
                }

                else {
                    towerGrid[cursorCol][cursorRow] = null;
                    // A refused placement decrements towersBuilding, balancing the count of the
                    // removed tower.
                    towersBuilding--;
                }

            }
            pressedKeys = 0;
        }

        if ((pressedKeys & 0x400L) != 0L) {

            if (buildMode) {
                // Key '*' (42, bit 10) leaves build mode and removes the preview from the draw
                // list.
                buildMode = false;
                entities.removeElement(buildPreview);
                buildPreview = null;
                showTutorialStep(4, 1);
            }
            pressedKeys = 0;
        }

        // Key '0' (48) lands on bit 16 and toggles the grid lines in drawMap.
        if ((pressedKeys & 0x10000L) != 0L) {
            gridVisible = !gridVisible;
            pressedKeys = 0;
        }

        // Key '7' (55) lands on bit 23.
        if ((pressedKeys & 0x800000L) != 0L) {
            // The HUD key only flips the sign, so hudSlideDirection keeps its size and alternates
            // between two states.
            hudSlideDirection = (byte) -hudSlideDirection;
            pressedKeys = 0;
        }

        // Key '9' (57) lands on bit 25 and toggles the range circles of every visible tower.
        if ((pressedKeys & 0x2000000L) != 0L) {
            rangesVisible = !rangesVisible;
            pressedKeys = 0;
        }

        updateGame(needsResort, cursorMoved);
    }


    // Draws the map with the 3x3 build grid and the info panel of the selected tower type.
    private static void drawBuildMenu(Graphics graphics) {
        drawMap(graphics);
        for (int i = 0; i < entities.size(); ++i) {
            Sprite sprite;
            if (!(sprite = (Sprite) entities.elementAt(i)).isVisible(scrollX, scrollY, screenWidth, screenHeight)) continue;
            sprite.draw(graphics, scrollX, scrollY);
        }
        drawAligned(graphics, baseIcons[frameOrder[baseIconFrame]], pathCells[pathLength - 1][0] * 22 - scrollX, (pathCells[pathLength - 1][1] + 1) * 22 - scrollY, Graphics.BOTTOM | Graphics.LEFT);
        drawHud(graphics);
        // gapFixed is a third of the height left after 220 pixels of panels: (320 - 220) / 3,
        // about 33 pixels.
        int gapFixed = Display2.toFixed(screenHeight - 220) / 3;
        // panels slide in from the right edge as the open amount goes from 0 to one (fixed point)
        int gridX = Display2.fromFixed(screenWidth * (Display2.toFixed(1) - menuOpenAmount) + menuOpenAmount * (screenWidth - 100 + 9) + Display2.toFixed(5) / 10);
        int gridY = 20 + Display2.fromFixed(gapFixed);
        drawNineSlice(graphics, smallPanelFrames, 20, gridX, gridY, 5, 5, false, false);
        for (int i = 0; i < 9; ++i) {
            // Slots are 26 pixels apart and start 13 pixels inside the panel; slot i sits at
            // column i % 3 and row i / 3.
            drawAligned(graphics, buildSlotIcons[i], gridX + 9 + 4 + 26 * (i % 3), gridY + 9 + 4 + 26 * (i / 3), 0);
            // A maxLevel of -1 marks a slot this era cannot build. It gets the empty overlay and
            // no number badge.
            if (Tower.maxLevel[towerEra][i] == -1) {
                drawAligned(graphics, lockedSlotOverlay, gridX + 9 + 4 + 26 * (i % 3) + 1, gridY + 9 + 4 + 26 * (i / 3) + 1, 0);
                continue;
            }
            // Digit buffers use hudGlyphs[d] for digit d, so slot i shows digit i + 1, the key
            // that picks it.
            drawAligned(graphics, hudGlyphs[i + 1], gridX + 9 + 4 + 26 * (i % 3) + 22 - 1, gridY + 9 + 4 + 26 * (i / 3) + 22 - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The highlight is offset by cursorFrame, so it moves as that value changes.
        drawAligned(graphics, highlightIcon, gridX + 9 + 4 + 26 * (menuCursor % 3) + 16 - cursorFrame, gridY + 9 + 4 + 26 * (menuCursor / 3) + 16 - cursorFrame, 0);
        // The info panel uses infoOpenAmount, which trails menuOpenAmount, so it slides in after
        // the grid.
        int infoX = Display2.fromFixed(screenWidth * (Display2.toFixed(1) - infoOpenAmount) + infoOpenAmount * (screenWidth - 160 + 9) + Display2.toFixed(5) / 10);
        int infoY = gridY + (100 + Display2.fromFixed(gapFixed));
        drawNineSlice(graphics, smallPanelFrames, 20, infoX, infoY, 8, 4, false, false);
        byte spriteIndex = (byte) (Tower.spriteRowOffsets[towerEra] + menuCursor);
        byte frame = (byte) (Tower.usesAltFrame[spriteIndex] ? 2 : 0);
        // Slot 8 is drawn without the towerBaseImage backdrop behind its icon.
        if (menuCursor != 8) {
            drawAligned(graphics, towerBaseImage, infoX + 9 + 3 + 11, infoY + 80 - 9, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawAligned(graphics, slotIcons[menuCursor][frame], infoX + 9 + 3 + 11 + Tower.iconOffsetX[spriteIndex][frame], infoY + 80 - 9 - (GlyphMetrics.imageHeight(towerBaseImage) >> 1) + Tower.iconOffsetY[spriteIndex][frame], Graphics.HCENTER | Graphics.VCENTER);
        infoY += 11;
        // toFixed(-2) / 4 is minus half a pixel, which shortens each 12-pixel line step once
        // fromFixed converts it.
        int lineGapFixed = Display2.toFixed(-2) / 4;
        drawText(graphics, hudGlyphs, towerName, infoX + 3 + 9, infoY, true);
        // the price blinks while the player cannot afford it
        if (Tower.price[Tower.statIndex[menuCursor]] <= playerGold || (System.currentTimeMillis() >> 9 & 1L) == 1L) {
            drawGlyphs(graphics, hudGlyphs, priceDigits, infoX + 3 + 9, infoY + (12 + Display2.fromFixed(lineGapFixed)) + 2, false);
            drawAligned(graphics, goldIcon, infoX + 3 + 9 + measureGlyphs(hudGlyphs, priceDigits, false) + 3, infoY + (12 + Display2.fromFixed(lineGapFixed)), 0);
        }
        // For the 160-pixel panel the right-hand term wins, putting the icons at infoX + 103
        // rather than infoX + 41.
        int iconX = Math.max(infoX + 9 + 3 + 22 + 7, infoX + 160 - 3 - 9 - 3 - 30 - 12);
        drawAligned(graphics, powerIcon, iconX, infoY + (12 + Display2.fromFixed(lineGapFixed)), 0);
        drawAligned(graphics, rangeIcon, iconX, infoY + (12 + Display2.fromFixed(lineGapFixed)) * 2, 0);
        drawAligned(graphics, rateIcon, iconX, infoY + (12 + Display2.fromFixed(lineGapFixed)) * 3, 0);
        drawAligned(graphics, radiusIcon, iconX, infoY + (12 + Display2.fromFixed(lineGapFixed)) * 4, 0);
        // Stat values are right-aligned on this edge, 12 pixels inside the panel.
        int valueRight = infoX + 160 - 3 - 9;
        infoY += 2;
        drawGlyphs(graphics, hudGlyphs, powerDigits, valueRight - measureGlyphs(hudGlyphs, powerDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)), false);
        drawGlyphs(graphics, hudGlyphs, rangeDigits, valueRight - measureGlyphs(hudGlyphs, rangeDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)) * 2, false);
        drawGlyphs(graphics, hudGlyphs, rateDigits, valueRight - measureGlyphs(hudGlyphs, rateDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)) * 3, false);
        drawGlyphs(graphics, hudGlyphs, radiusDigits, valueRight - measureGlyphs(hudGlyphs, radiusDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)) * 4, false);
        // red scanline overlay while the base-hit flash runs
        if (baseHitTimer != -1) {
            graphics.setColor(8912896);
            for (int i = 0; i < screenHeight / 3; ++i) {
                graphics.drawLine(0, i * 3, screenWidth, i * 3 + 1);
            }
            return;
        }
    }


    // Handles keys in the build menu and animates its panels.
    private static void updateBuildMenu() {
        byte previousCursor = menuCursor;
        // On entry the grid opens from closed, the cursor starts at slot 0, and previousCursor -1
        // forces the stat digits to be built.
        if (applyPendingState()) {
            infoOpenAmount = 0;
            menuOpenAmount = 0;
            infoAnimTime = 0;
            animTime = 0;
            menuDir = 1;
            menuCursor = 0;
            buildPreview = null;
            previousCursor = -1;
        }
        // Keys '1' to '9' arrive as bits 17..25 and pick slots 0..8 directly. A pick counts only
        // once the grid is fully open and only for an available slot, and it starts closing the
        // grid.
        if ((pressedKeys & 131072L) != 0L) {
            if (Tower.maxLevel[towerEra][0] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 0;
                    menuDir = -1;
                    // This first preview only records that a choice was made; a new one is built
                    // at the cursor when the close finishes.
                    buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 262144L) != 0L) {
            if (Tower.maxLevel[towerEra][1] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 1;
                    menuDir = -1;
                    buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 524288L) != 0L) {
            if (Tower.maxLevel[towerEra][2] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 2;
                    menuDir = -1;
                    buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 1048576L) != 0L) {
            if (Tower.maxLevel[towerEra][3] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 3;
                    menuDir = -1;
                    buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 2097152L) != 0L) {
            if (Tower.maxLevel[towerEra][4] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 4;
                    menuDir = -1;
                    buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 4194304L) != 0L) {
            if (Tower.maxLevel[towerEra][5] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 5;
                    menuDir = -1;
                    buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 8388608L) != 0L) {
            if (Tower.maxLevel[towerEra][6] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 6;
                    menuDir = -1;
                    buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 16777216L) != 0L) {
            if (Tower.maxLevel[towerEra][7] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 7;
                    menuDir = -1;
                    buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 33554432L) != 0L) {
            if (Tower.maxLevel[towerEra][8] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 8;
                    menuDir = -1;
                    buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        // Fire (bit 8) confirms the slot under the grid cursor under the same conditions.
        if ((pressedKeys & 256L) != 0L) {
            if (Tower.maxLevel[towerEra][menuCursor] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuDir = -1;
                    buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        // This key closes the menu without a choice. buildPreview stays null, so nothing is built when the
        // close finishes.
        if ((pressedKeys & 1024L) != 0L) {
            menuDir = -1;
            pressedKeys = 0L;
        }
        // cursor moves wrap within the 3x3 grid and skip unavailable slots
        if ((pressedKeys & 32L) != 0L) {
            if (menuOpenAmount == Display2.toFixed(1)) {
                do {
                    if (menuCursor % 3 == 2) {
                        menuCursor -= 2;
                        continue;
                    }
                    ++menuCursor;
                } while (Tower.maxLevel[towerEra][menuCursor] == -1);
            }
            pressedKeys = 0L;
        }
        // Left (bit 2) steps back along the row, wrapping from column 0 to column 2.
        if ((pressedKeys & 4L) != 0L) {
            if (menuOpenAmount == Display2.toFixed(1)) {
                do {
                    if (menuCursor % 3 == 0) {
                        menuCursor += 2;
                        continue;
                    }
                    --menuCursor;
                } while (Tower.maxLevel[towerEra][menuCursor] == -1);
            }
            pressedKeys = 0L;
        }
        // Down (bit 6) steps one row, wrapping from the bottom row to the top in the same column.
        if ((pressedKeys & 64L) != 0L) {
            if (menuOpenAmount == Display2.toFixed(1)) {
                do {
                    if (menuCursor / 3 == 2) {
                        menuCursor -= 6;
                        continue;
                    }
                    menuCursor += 3;
                } while (Tower.maxLevel[towerEra][menuCursor] == -1);
            }
            pressedKeys = 0L;
        }
        // Up (bit 1) steps one row up, wrapping from the top row to the bottom.
        if ((pressedKeys & 2L) != 0L) {
            if (menuOpenAmount == Display2.toFixed(1)) {
                do {
                    if (menuCursor / 3 == 0) {
                        menuCursor += 6;
                        continue;
                    }
                    menuCursor -= 3;
                } while (Tower.maxLevel[towerEra][menuCursor] == -1);
            }
            pressedKeys = 0L;
        }
        // These are rebuilt only when the cursor changes. Example: a range of 66 becomes (66 - 11)
        // * 10 / 22 = 25, a reload of 500 becomes 10000 / 500 = 20, and a radius of 44 becomes
        // 44 * 10 / 22 = 20.
        if (previousCursor != menuCursor) {
            towerName = passThrough(messages[towerNameIds[menuCursor]]);
            writeDigits(Tower.price[Tower.statIndex[menuCursor]], priceDigits, false, 0);
            writeDigits(Tower.power[Tower.statIndex[menuCursor]], powerDigits, false, 0);
            writeDigits((Tower.range[Tower.statIndex[menuCursor]] - 11) * 10 / 22, rangePair, true, 0);
            writeDigits(10000 / Tower.reload[Tower.statIndex[menuCursor]], ratePair, true, 0);
            writeDigits(Tower.radius[Tower.statIndex[menuCursor]] * 10 / 22, radiusPair, true, 0);
            rangeDigits[0] = rangePair[0];
            rangeDigits[2] = rangePair[1];
            rateDigits[0] = ratePair[0];
            rateDigits[2] = ratePair[1];
            radiusDigits[0] = radiusPair[0];
            radiusDigits[2] = radiusPair[1];
        }
        // Full travel takes 300 ms: 150 ms into opening, menuOpenAmount is one half.
        if (menuOpenAmount != Display2.toFixed(1) && menuDir == 1 || menuOpenAmount != 0 && menuDir == -1) {
            menuOpenAmount = Math.min(Display2.toFixed(1), Math.max(0, Display2.toFixed(animTime += menuDir * frameDelta) / 300));
        } else if (menuDir == -1 && infoOpenAmount == 0) {
            nextState = 1;
            if (buildPreview != null) {
                buildMode = true;
                buildPreview = new Boss(towerEra, menuCursor, (byte) cursorCol, (byte) cursorRow);
                entities.addElement(buildPreview);
                GameBoard.showTutorialStep(2, 1);
            }
        }
        // When opening, the info panel starts at animTime 150. When closing, it starts once
        // animTime is back to 100 or less. It uses its own counter, infoAnimTime, with the same 300
        // scale.
        if (infoOpenAmount != Display2.toFixed(1) && menuDir == 1 && animTime >= 150 || infoOpenAmount != 0 && menuDir == -1 && animTime <= 100) {
            infoOpenAmount = Math.min(Display2.toFixed(1), Math.max(0, Display2.toFixed(infoAnimTime += menuDir * frameDelta) / 300));
        }
        // Play keeps running under the menu. On the frame build mode starts, both flags are true,
        // which forces a depth sort and a new placement check.
        GameBoard.updateGame(buildMode, buildMode);
    }


    // Draws the map with the action menu and the info panel of the tower under the cursor.
    private static void drawTowerPanel(Graphics graphics) {
        drawMap(graphics);
        for (int i = 0; i < entities.size(); ++i) {
            Sprite sprite;
            if (!(sprite = (Sprite) entities.elementAt(i)).isVisible(scrollX, scrollY, screenWidth, screenHeight)) continue;
            sprite.draw(graphics, scrollX, scrollY);
        }
        drawAligned(graphics, baseIcons[frameOrder[baseIconFrame]], pathCells[pathLength - 1][0] * 22 - scrollX, (pathCells[pathLength - 1][1] + 1) * 22 - scrollY, Graphics.BOTTOM | Graphics.LEFT);
        drawHud(graphics);
        int gapFixed = Display2.toFixed(screenHeight - 220) / 3;
        int infoCols = 6;
        // There are two rows by default. An upgrade row is added while the tower can still level
        // up, and another row when campaignStage is -1 and towerEra is below 5.
        int menuRows = 2;
        // an upgrade entry is offered while the tower is below its maximum level
        if (towerGrid[cursorCol][cursorRow].level < Tower.maxLevel[towerGrid[cursorCol][cursorRow].towerEra][towerGrid[cursorCol][cursorRow].slot]) {
            ++menuRows;
            infoCols += 3;
        }
        if (campaignStage == -1) {
            if (towerEra < 5) ++menuRows;
        }
        // Adding fixed 0.5 before fromFixed rounds the slide position to the nearest pixel.
        int menuX = Display2.fromFixed(screenWidth * (Display2.toFixed(1) - menuOpenAmount) + menuOpenAmount * (screenWidth - 160 + 9) + (Display2.toFixed(1) >> 1));
        int menuY = screenHeight - 20 * (5 + menuRows) - Display2.fromFixed(gapFixed << 1);
        drawNineSlice(graphics, smallPanelFrames, 20, menuX, menuY, 8, menuRows, false, false);
        // rowGapFixed spreads the rows over the panel height minus 18 pixels of border: 3 rows
        // give (60 - 18) / 3 = 14 pixels each.
        int rowGapFixed = Display2.toFixed(20 * menuRows - 18) / menuRows;
        int rowY = menuY + (9 + (Display2.fromFixed(rowGapFixed) >> 1) + 2 - 6);
        if (towerGrid[cursorCol][cursorRow].level < Tower.maxLevel[towerGrid[cursorCol][cursorRow].towerEra][towerGrid[cursorCol][cursorRow].slot]) {
            drawText(graphics, hudGlyphs, upgradeLabel, menuX + 3 + 9, rowY, true);
            drawText(graphics, hudGlyphs, sellLabel, menuX + 3 + 9, rowY + Display2.fromFixed(rowGapFixed), true);
            drawText(graphics, hudGlyphs, closeLabel, menuX + 3 + 9, rowY + Display2.fromFixed(rowGapFixed << 1), true);
            if (campaignStage == -1) {
                if (towerEra < 5) drawText(graphics, hudGlyphs, techUpLabel, menuX + 3 + 9, rowY + Display2.fromFixed(rowGapFixed * 3), true);
            }
            // From here menuX marks the right edge of the price column, 148 pixels into the panel.
            menuX += 148;
            if (Tower.price[Tower.statIndex[towerGrid[cursorCol][cursorRow].slot] + towerGrid[cursorCol][cursorRow].level + 1] <= playerGold || (System.currentTimeMillis() >> 9 & 1L) == 1L) {
                drawGlyphs(graphics, hudGlyphs, upgradePriceDigits, menuX - measureGlyphs(hudGlyphs, upgradePriceDigits, false) - 3 - 12, rowY, false);
                drawAligned(graphics, goldIcon, menuX, rowY - 2, Graphics.TOP | Graphics.RIGHT);
            }
            drawGlyphs(graphics, hudGlyphs, sellPriceDigits, menuX - measureGlyphs(hudGlyphs, sellPriceDigits, false) - 3 - 12, rowY + Display2.fromFixed(rowGapFixed), false);
            drawAligned(graphics, goldIcon, menuX, rowY + Display2.fromFixed(rowGapFixed) - 2, Graphics.TOP | Graphics.RIGHT);
            if (campaignStage == -1) {
                // This row's price blinks on the same 512 ms rhythm when eraPrice[towerEra] exceeds
                // playerGold.
                if (towerEra < 5 && (eraPrice[towerEra] <= playerGold || (System.currentTimeMillis() >> 9 & 1L) == 1L)) {
                    drawGlyphs(graphics, hudGlyphs, eraPriceDigits, menuX - measureGlyphs(hudGlyphs, eraPriceDigits, false) - 3 - 12, rowY + Display2.fromFixed(rowGapFixed * 3), false);
                    drawAligned(graphics, goldIcon, menuX, rowY + Display2.fromFixed(rowGapFixed * 3) - 2, Graphics.TOP | Graphics.RIGHT);
                }
            }
        } else {
            drawText(graphics, hudGlyphs, sellLabel, menuX + 3 + 9, rowY, true);
            drawText(graphics, hudGlyphs, closeLabel, menuX + 3 + 9, rowY + Display2.fromFixed(rowGapFixed), true);
            if (campaignStage == -1) {
                if (towerEra < 5) drawText(graphics, hudGlyphs, techUpLabel, menuX + 3 + 9, rowY + Display2.fromFixed(rowGapFixed << 1), true);
            }
            menuX += 148;
            drawGlyphs(graphics, hudGlyphs, sellPriceDigits, menuX - measureGlyphs(hudGlyphs, sellPriceDigits, false) - 3 - 12, rowY, false);
            drawAligned(graphics, goldIcon, menuX, rowY - 2, Graphics.TOP | Graphics.RIGHT);
            if (campaignStage == -1) {
                if (towerEra < 5 && (eraPrice[towerEra] <= playerGold || (System.currentTimeMillis() >> 9 & 1L) == 1L)) {
                    drawGlyphs(graphics, hudGlyphs, eraPriceDigits, menuX - measureGlyphs(hudGlyphs, eraPriceDigits, false) - 3 - 12, rowY + Display2.fromFixed(rowGapFixed << 1), false);
                    drawAligned(graphics, goldIcon, menuX, rowY + Display2.fromFixed(rowGapFixed << 1) - 2, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
        // The highlight sits 52 pixels into the panel and moves down one row gap per menuCursor
        // step.
        drawAligned(graphics, highlightIcon, menuX - 120 + 24, rowY + Display2.fromFixed(rowGapFixed * menuCursor) - cursorFrame + 7, 0);
        // A tower at its maximum level has no second column, so the info panel gets two extra
        // columns instead of three.
        if (towerGrid[cursorCol][cursorRow].level >= Tower.maxLevel[towerGrid[cursorCol][cursorRow].towerEra][towerGrid[cursorCol][cursorRow].slot]) {
            infoCols += 2;
        }
        int infoX = Display2.fromFixed(screenWidth * (Display2.toFixed(1) - infoOpenAmount) + infoOpenAmount * (screenWidth - 20 * infoCols + 9) + (Display2.toFixed(1) >> 1));
        int infoY = screenHeight - 100 - Display2.fromFixed(gapFixed);
        drawNineSlice(graphics, smallPanelFrames, 20, infoX, infoY, infoCols, 4, false, false);
        byte spriteIndex = (byte) (Tower.spriteRowOffsets[towerEra] + towerGrid[cursorCol][cursorRow].slot);
        byte frame = (byte) (Tower.usesAltFrame[spriteIndex] ? 2 : 0);
        if (towerGrid[cursorCol][cursorRow].slot != 8) {
            drawAligned(graphics, towerBaseImage, infoX + 9 + 3 + 11, infoY + 80 - 9, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawAligned(graphics, slotIcons[towerGrid[cursorCol][cursorRow].slot][frame], infoX + 9 + 3 + 11 + Tower.iconOffsetX[spriteIndex][frame], infoY + 80 - 9 - (GlyphMetrics.imageHeight(towerBaseImage) >> 1) + Tower.iconOffsetY[spriteIndex][frame], Graphics.HCENTER | Graphics.VCENTER);
        infoY += 11;
        int lineGapFixed = Display2.toFixed(-2) / 4;
        drawText(graphics, hudGlyphs, towerName, infoX + 3 + 9, infoY, true);
        int starsX = infoX + (12 + measureText(towerName, true) + 3);
        // one mark per level, filled up to the current level
        for (int i = Tower.maxLevel[towerGrid[cursorCol][cursorRow].towerEra][towerGrid[cursorCol][cursorRow].slot]; i >= 0; --i) {
            drawAligned(graphics, i > towerGrid[cursorCol][cursorRow].level ? levelStars[1] : levelStars[0], starsX + i * (GlyphMetrics.imageWidth(levelStars[0]) >> 1), infoY + (7 - GlyphMetrics.imageHeight(levelStars[0]) >> 1), 0);
        }
        int iconX = Math.max(infoX + 9 + 3 + 22 + 7, infoX + 120 - 3 - 9 - 3 - 30 - 12);
        drawAligned(graphics, powerIcon, iconX, infoY + (12 + Display2.fromFixed(lineGapFixed)), 0);
        drawAligned(graphics, rangeIcon, iconX, infoY + (12 + Display2.fromFixed(lineGapFixed)) * 2, 0);
        drawAligned(graphics, rateIcon, iconX, infoY + (12 + Display2.fromFixed(lineGapFixed)) * 3, 0);
        drawAligned(graphics, radiusIcon, iconX, infoY + (12 + Display2.fromFixed(lineGapFixed)) * 4, 0);
        int valueRight = infoX + 120 - 3 - 9;
        infoY += 2;
        drawGlyphs(graphics, hudGlyphs, powerDigits, valueRight - measureGlyphs(hudGlyphs, powerDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)), false);
        drawGlyphs(graphics, hudGlyphs, rangeDigits, valueRight - measureGlyphs(hudGlyphs, rangeDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)) * 2, false);
        drawGlyphs(graphics, hudGlyphs, rateDigits, valueRight - measureGlyphs(hudGlyphs, rateDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)) * 3, false);
        drawGlyphs(graphics, hudGlyphs, radiusDigits, valueRight - measureGlyphs(hudGlyphs, radiusDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)) * 4, false);
        // second column with the values after the upgrade
        if (towerGrid[cursorCol][cursorRow].level < Tower.maxLevel[towerGrid[cursorCol][cursorRow].towerEra][towerGrid[cursorCol][cursorRow].slot]) {
            // The arrows sit 15 pixels right of the current values, and the next values are
            // right-aligned 60 pixels further on.
            int arrowX = valueRight - (GlyphMetrics.imageWidth(upgradeArrow) >> 1) + 15;
            valueRight += 60;
            drawAligned(graphics, upgradeArrow, arrowX, (infoY -= 2) + 12 + Display2.fromFixed(lineGapFixed), 0);
            drawAligned(graphics, upgradeArrow, arrowX, infoY + (12 + Display2.fromFixed(lineGapFixed)) * 2, 0);
            drawAligned(graphics, upgradeArrow, arrowX, infoY + (12 + Display2.fromFixed(lineGapFixed)) * 3, 0);
            drawAligned(graphics, upgradeArrow, arrowX, infoY + (12 + Display2.fromFixed(lineGapFixed)) * 4, 0);
            infoY += 2;
            drawGlyphs(graphics, hudGlyphs, nextPowerDigits, valueRight - measureGlyphs(hudGlyphs, nextPowerDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)), false);
            drawGlyphs(graphics, hudGlyphs, nextRangeDigits, valueRight - measureGlyphs(hudGlyphs, nextRangeDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)) * 2, false);
            drawGlyphs(graphics, hudGlyphs, nextRateDigits, valueRight - measureGlyphs(hudGlyphs, nextRateDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)) * 3, false);
            drawGlyphs(graphics, hudGlyphs, nextRadiusDigits, valueRight - measureGlyphs(hudGlyphs, nextRadiusDigits, false), infoY + (12 + Display2.fromFixed(lineGapFixed)) * 4, false);
        }
        // red scanline overlay while the base-hit flash runs
        if (baseHitTimer != -1) {
            graphics.setColor(8912896);
            for (int i = 0; i < screenHeight / 3; ++i) {
                graphics.drawLine(0, i * 3, screenWidth, i * 3 + 1);
            }
            return;
        }
    }


    /**
     * Action panel for the tower under the cursor. The rows are upgrade (only while it can level
     * up), sell, close, and buy next era (only in free play below era 5). menuCursor counts them
     * from 0 once the upgrade row is removed. The chosen action runs after both panels have
     * closed.
     */
    private static void updateTowerPanel()
    {
        // Upgrading is offered only while the tower's level is below the maximum for its slot
        // and era. This flag also shifts every menu index below.
        boolean canUpgrade = (towerGrid[cursorCol][cursorRow].level < Tower.maxLevel[towerGrid[cursorCol][cursorRow].towerEra][
            towerGrid[cursorCol][cursorRow].slot]);

        if (applyPendingState())
        {
            infoOpenAmount = 0;
            menuOpenAmount = 0;
            infoAnimTime = 0;
            animTime = 0;
            menuDir = 1;

            towerName = passThrough(messages[towerNameIds[towerGrid[cursorCol][cursorRow].slot]]);

            // The stats for a tower's current level sit at its slot's first row plus the level.
            // The next level is one row further on.
            int base = Tower.statIndex[towerGrid[cursorCol][cursorRow].slot] + towerGrid[cursorCol][cursorRow].level;

            writeDigits(Tower.price[base], priceDigits, false, 0);

            writeDigits(Tower.power[base], powerDigits, false, 0);

            writeDigits((Tower.range[base] - 11) * 10 / 22, rangePair, true, 0);

            writeDigits(10000 / Tower.reload[base], ratePair, true, 0);

            writeDigits(Tower.radius[base] * 10 / 22, radiusPair, true, 0);

            // Sell shows half the price of the current level's stat row: a price of 150 shows 75.
            writeDigits(Tower.price[base] >> 1, sellPriceDigits, false, 0);

            // The buy option exists only outside the campaign (stage -1) and while towerEra is
            // below 5.
            if ((campaignStage == -1) && (towerEra < 5))
            {
                writeDigits(eraPrice[towerEra], eraPriceDigits, false, 0);
            }
            else
            {
                // The inner assignment sets entry 1 to 0 and gives 0, so entry 0 is cleared too;
                // this row is not drawn in the campaign or from era 5.
                eraPriceDigits[(eraPriceDigits[1] = 0)] = 0;
            }

            rangeDigits[0] = rangePair[0];
            rangeDigits[2] = rangePair[1];
            rateDigits[0] = ratePair[0];
            rateDigits[2] = ratePair[1];
            radiusDigits[0] = radiusPair[0];
            radiusDigits[2] = radiusPair[1];

            if (canUpgrade)
            {
                base = Tower.statIndex[towerGrid[cursorCol][cursorRow].slot] + towerGrid[cursorCol][cursorRow].level + 1;

                writeDigits(Tower.price[base], upgradePriceDigits, false, 0);

                writeDigits(Tower.power[base], nextPowerDigits, false, 0);

                writeDigits((Tower.range[base] - 11) * 10 / 22, rangePair, true, 0);

                writeDigits(10000 / Tower.reload[base], ratePair, true, 0);

                writeDigits(Tower.radius[base] * 10 / 22, radiusPair, true, 0);

                nextRangeDigits[0] = rangePair[0];
                nextRangeDigits[2] = rangePair[1];
                nextRateDigits[0] = ratePair[0];
                nextRateDigits[2] = ratePair[1];
                nextRadiusDigits[0] = radiusPair[0];
                nextRadiusDigits[2] = radiusPair[1];

                // Without an upgrade row, sell is 0 and close is 1, so the cursor starts on close.
                menuCursor = 0;
            }
            else
            {
                menuCursor = 1;
            }
        }

        if ((pressedKeys & 0x1000040L) != 0L)
        {
            if (menuOpenAmount == Display2.toFixed(1))
            {
                menuCursor = (byte)(menuCursor + 1);

                // The highest row index is 1, plus one for the upgrade row and one for the era
                // row; with both rows present it is 3.
                if (menuCursor > (canUpgrade ? 2 : 1) + (((campaignStage != -1) || (towerEra >= 5)) ? 0 : 1))
                {
                    menuCursor = 0;
                }
            }

            pressedKeys = 0L;
        }
        if ((pressedKeys & 0x40002L) != 0L)
        {
            if (menuOpenAmount == Display2.toFixed(1))
            {
                menuCursor = (byte)(menuCursor - 1);

                if (menuCursor < 0)
                {
                    menuCursor = (byte)((canUpgrade ? 2 : 1) + (((campaignStage != -1) || (towerEra >= 5)) ? 0 : 1));
                }
            }

            pressedKeys = 0L;
        }
        if ((pressedKeys & 0x200100L) != 0L)
        {
            // Confirming is only allowed when the chosen option is affordable
            if (((menuCursor != (byte)(canUpgrade ? 0 : -1)) || (Tower.price[(Tower.statIndex[towerGrid[
                cursorCol][cursorRow].slot] +
                towerGrid[cursorCol][cursorRow].level + 1)] <= playerGold)) && ((menuCursor != (byte)(canUpgrade ? 3 : 2)) ||
                (eraPrice[towerEra] <= playerGold)))
            {
                // menuCursor is never -1, so without an upgrade row only the era price can refuse
                // the confirmation.
                menuDir = -1;
            }

            pressedKeys = 0L;
        }
        if ((pressedKeys & 0x400L) != 0L)
        {
            menuDir = -1;
            // Cancel ('*') moves the cursor to close, so the close ends with no action.
            menuCursor = (byte)(canUpgrade ? 2 : 1);

            pressedKeys = 0L;
        }

        if (((menuOpenAmount != Display2.toFixed(1)) && (menuDir == 1)) || ((menuOpenAmount != 0) && (menuDir == -1)))
        {
            animTime += menuDir * frameDelta;
            menuOpenAmount = Math.min(Display2.toFixed(1),
                Math.max(0, Display2.toFixed(animTime) / 300));
        }
        else if ((menuDir == -1) && (infoOpenAmount == 0))
        {
            // Actions run once, when the close reaches zero. Buying the era only switches to the
            // banner transition, which then takes the gold.
            if (menuCursor == (byte)(canUpgrade ? 0 : -1))
            {
                towerGrid[cursorCol][cursorRow].upgrade();
                nextState = 1;
            }
            else if (menuCursor == (byte)(canUpgrade ? 1 : 0))
            {
                towerGrid[cursorCol][cursorRow].demolish();
                nextState = 1;
            }
            else if ((campaignStage == -1) && (menuCursor == (byte)(canUpgrade ? 3 : 2)) && (towerEra < 5) &&
                (playerGold >= eraPrice[towerEra]))
            {
                nextState = 5;
                transitionKind = 1;
            }
            else
            {
                nextState = 1;
                showTutorialStep(5, 1);
            }
            // The next selection starts its highlight from zero.
            highlightProgress = 0;
        }
        if (((infoOpenAmount != Display2.toFixed(1)) &&
            (menuDir == 1) &&
            (animTime >= 150)) ||
            ((infoOpenAmount != 0) && ((menuDir == -1) && (animTime <= 100))))
        {
            infoAnimTime += menuDir * frameDelta;
            infoOpenAmount = Math.min(Display2.toFixed(1),
                Math.max(0, Display2.toFixed(infoAnimTime) / 300));
        }
        updateGame(false, false);
    }


    /**
     * Draws the frozen map, entities and HUD, with the stage-won image centred and the blinking
     * hint.
     */
    private static void drawStageWon(Graphics g)
    {
        drawMap(g);

        for (int i = 0; i < entities.size(); ++i)
        {
            Sprite s;
            if ((s = (Sprite)entities.elementAt(i)).isVisible(scrollX, scrollY,
                screenWidth,
                screenHeight))
            {
                s.draw(g, scrollX, scrollY);
            }
        }

        drawAligned(g, baseIcons[frameOrder[baseIconFrame]],
            pathCells[(pathLength - 1)][0] * 22 - scrollX,
            (pathCells[(pathLength - 1)][1] + 1) * 22 - scrollY, Graphics.BOTTOM | Graphics.LEFT);

        drawHud(g);

        drawAligned(g, stageWonImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        if ((System.currentTimeMillis() >> 9 & 1L) == 1L)
        {
            drawText(g, hudGlyphs, hintText,
                screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 20 - 3,
                false);
        }
    }


    /**
     * After a campaign stage, counts the remaining health and gold into the score, with particles.
     * Fire then saves and goes on to the next stage, or after stage 5 clears the campaign record
     * and shows the credits.
     */
    private static void updateStageWon()
    {
        if (applyPendingState())
        {
            GameBoard.hudSlideDirection = 1;
            // The stage number goes up on entry, so 6 here means the last stage has been won.
            GameBoard.campaignStage += 1;
            GameBoard.towersBuilding = 1;
            GameBoard.gameInProgress = false;

            GlyphMetrics.load(36);
            GlyphMetrics.play(36, true);
        }

        if ((pressedKeys & 0x100L) != 0L)
        {
            // Fire adds whatever is left in one go, so the result is the same as letting the count
            // finish.
            GameBoard.score += (GameBoard.playerGold + GameBoard.baseHealth);
            GameBoard.playerGold = (baseHealth = 0);
            if (GameBoard.campaignStage == 6)
            {
                GameBoard.deleteCampaignRecord();

                if (GameBoard.score > GameBoard.bestScore)
                {
                    GameBoard.bestScore = GameBoard.score;
                    GameBoard.saveRecordStore("tow_scores");
                }

                GameBoard.nextState = 12;
            }
            else
            {
                GameBoard.saveRecordStore("tow_campaign");
                GameBoard.stateAfterLoading = 1;
                GameBoard.nextState = 6;
            }

            pressedKeys = 0L;
        }
        // The tally runs only after the banner has fully opened (hudVisibility at fixed 1).
        if ((hudVisibility == Display2.toFixed(1)) && (hudSlideDirection == 1))
        {
            // Count the remaining base health, then the gold, into the score
            if (baseHealth > 0)
            {
                int addedHealth = Math.min(
                    Math.max(1, frameDelta >> 4), baseHealth);

                GameBoard.score += addedHealth;
                GameBoard.baseHealth -= addedHealth;
                writeDigits(score, scoreDigits, false, 0);

                for (int i = 0; i < 8; ++i)
                {
                    particles.addElement(new Particle(
                        2 + (GlyphMetrics.imageWidth(scoreIcon) >> 1),
                        2 + (GlyphMetrics.imageHeight(scoreIcon) >> 1),
                        random(100) - 50, -random(50),
                        200 + random(200), hsvToRgb(212,
                        random(100), 100), 2));
                }
            }
            else if (playerGold > 0)
            {
                int addedGold = Math.min(
                    Math.max(1, frameDelta >> 5), playerGold);

                GameBoard.score += addedGold;
                GameBoard.playerGold -= addedGold;
                writeDigits(score, scoreDigits, false, 0);
                writeDigits(playerGold, goldDigits, false, 0);

                for (int i = 0; i < 8; ++i)
                {
                    particles.addElement(new Particle(
                        2 + (GlyphMetrics.imageWidth(scoreIcon) >> 1),
                        2 + (GlyphMetrics.imageHeight(scoreIcon) >> 1),
                        random(100) - 50, -random(50),
                        200 + random(200), hsvToRgb(212,
                        random(100), 100), 2));
                }
            }
            else
            {
                // Once both are empty, hudSlideDirection -1 plays the banner animation backwards.
                GameBoard.hudSlideDirection = -1;
            }
        }

        for (int i = 0; i < particles.size(); ++i)
        {
            Particle particle;
            (particle = (Particle)particles.elementAt(i)).update(frameDelta);

            if (!particle.alive)
            {
                particles.removeElement(particle);

                --i;
            }
        }

        baseIconTimer += frameDelta;

        if (baseIconTimer >= 200)
        {
            baseIconTimer = 0;
            baseIconFrame += 1;
            baseIconFrame &= 3;
        }

        // Ease the camera towards the base while the map is larger than the screen
        if ((cameraX >= 0) && (cameraX <= 22 * mapColumns - screenWidth) &&
            (cameraY >= 0) && (cameraY <= 22 * mapRows - screenHeight))
        {
            int dx = pathCells[pathLength - 1][0] * 22 + 11 - cameraX - (screenWidth >> 1);
            int dy = pathCells[pathLength - 1][1] * 22 + 11 - cameraY - (screenHeight >> 1);
            int dist;
            // distScale is the share of the remaining distance to cover this frame at
            // SCROLL_SPEED, capped at 1: 200 pixels away with a 20 ms frame gives 4.4 / 200 =
            // 0.022.
            int distScale = (dist = Display2.distance(dx, dy)) != 0 ? Math.min(
                Display2.toFixed(1), Display2.toFixed(SCROLL_SPEED *
                frameDelta) / 1000 / dist) : 0;

            cameraX = Math.max(0, Math.min(22 * mapColumns - screenWidth, cameraX +
                Display2.fromFixed(dx * distScale)));

            cameraY = Math.max(0, Math.min(22 * mapRows - screenHeight, cameraY +
                Display2.fromFixed(dy * distScale)));

            scrollX = cameraX;
            scrollY = cameraY;
        }

        firstTileX = Math.max(0, scrollX / 22);
        firstTileY = Math.max(0, scrollY / 22);
        lastTileX = Math.min(mapColumns, (scrollX + screenWidth) / 22 + 1);
        lastTileY = Math.min(mapRows, (scrollY + screenHeight) / 22 + 1);

        if (((hudVisibility != Display2.toFixed(1)) && (hudSlideDirection == 1)) ||
            ((hudVisibility != 0) && (hudSlideDirection == -1)))
        {
            slideTime += hudSlideDirection * frameDelta;
            hudVisibility = Math.min(Display2.toFixed(1),
                Math.max(0, Display2.toFixed(slideTime) / 300));
        }
    }


    /**
     * Draws the end of the game: the map (or black when the camera is outside the map bounds),
     * entities, the base with a lightning bolt before or after it, particles and the HUD. Once the
     * camera is centred on the base, the game-over image and the blinking hint are added.
     */
    private static void drawGameOver(Graphics g)
    {
        if ((cameraX >= 0) && (cameraX <= 22 * mapColumns - screenWidth) &&
            (cameraY >= 0) && (cameraY <= 22 * mapRows - screenHeight))
        {
            drawMap(g);
        }
        else
        {
            g.setColor(0);

            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        for (int i = 0; i < entities.size(); ++i)
        {
            Sprite s;
            if ((s = (Sprite)entities.elementAt(i)).isVisible(scrollX, scrollY,
                screenWidth,
                screenHeight))
            {
                s.draw(g, scrollX, scrollY);
            }
        }

        // A bolt that ends in the upper half is drawn before the base, so the base covers it; one
        // in the lower half is drawn after the base.
        if ((boltActive) && (boltY < screenHeight >> 1))
        {
            drawBolt(g, boltX, 0, boltX,
                boltY, 0, 0, boltY / 22 + 1);
        }

        drawAligned(g, baseIcons[frameOrder[baseIconFrame]],
            pathCells[(pathLength - 1)][0] * 22 - scrollX,
            (pathCells[(pathLength - 1)][1] + 1) * 22 - scrollY, Graphics.BOTTOM | Graphics.LEFT);

        if ((boltActive) && (boltY >= screenHeight >> 1))
        {
            drawBolt(g, boltX, 0, boltX,
                boltY, 0, 0, boltY / 22 + 1);
        }

        for (int i = 0; i < particles.size(); ++i)
        {
            ((Particle)particles.elementAt(i)).draw(g, scrollX, scrollY);
        }

        drawHud(g);

        if ((scrollX == pathCells[pathLength - 1][0] * 22 + 11 - (screenWidth >> 1)) &&
            (scrollY == pathCells[pathLength - 1][1] * 22 + 11 - (screenHeight >> 1)))
        {
            drawAligned(g, gameOverImage,
                screenWidth >> 1, screenHeight - 14 - 7,
                Graphics.BOTTOM | Graphics.HCENTER);

            if ((System.currentTimeMillis() >> 9 & 1L) == 1L)
            {
                drawText(g, hudGlyphs, hintText,
                    screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 7,
                    false);
            }
        }
    }


    // Draws a jagged line from (x1, y1) to (x2, y2), first in white, then in a second colour
    private static void drawBolt(Graphics g, int x1, int y1, int x2, int y2, int offsetX, int offsetY, int segments)
    {
        int xPrev = x1;
        int yPrev = y1;

        g.setColor(16777215);

        for (int i = 0; i < segments; ++i)
        {
            // alpha is (i + 1) / (segments + 1) in fixed point: with 3 segments the kinks fall at
            // a quarter, a half and three quarters of the line, each moved by -4..4 pixels.
            int alpha = Display2.toFixed(i + 1) / (segments + 1);

            int xNext = Display2.fromFixed(alpha * x2 + (Display2.toFixed(1) - alpha) * x1) + random(9) - 4;

            int yNext = Display2.fromFixed(alpha * y2 + (Display2.toFixed(1) - alpha) * y1) + random(9) - 4;

            g.drawLine(xPrev - offsetX, yPrev - offsetY, xNext - offsetX, yNext - offsetY);

            xPrev = xNext;
            yPrev = yNext;
        }

        g.drawLine(xPrev - offsetX, yPrev - offsetY, x2 - offsetX, y2 - offsetY);

        // The second pass draws new random kinks in the second colour, so the two passes form a
        // doubled bolt.
        xPrev = x1;
        yPrev = y1;
        g.setColor(9223400);

        for (int i = 0; i < segments; ++i)
        {
            int alpha = Display2.toFixed(i + 1) / (segments + 1);

            int xNext = Display2.fromFixed(alpha * x2 + (Display2.toFixed(1) - alpha) * x1) + random(9) - 4;

            int yNext = Display2.fromFixed(alpha * y2 + (Display2.toFixed(1) - alpha) * y1) + random(9) - 4;

            g.drawLine(xPrev - offsetX, yPrev - offsetY, xNext - offsetX, yNext - offsetY);

            xPrev = xNext;
            yPrev = yNext;
        }

        g.drawLine(xPrev - offsetX, yPrev - offsetY, x2 - offsetX, y2 - offsetY);
    }


    /**
     * Game-over state. On entry it removes enemies and projectiles, shrinks the path to two rows
     * that both end at the base, stops play, records the best score and plays sound 35. Each frame
     * it demolishes the towers, pans the camera to the base, then spawns an enemy every 200 ms
     * with occasional lightning. Fire goes back to the menu through loading.
     */
    private static void updateGameOver()
    {
        if (applyPendingState())
        {
            // The game-over setup clears enemies, projectiles and the build preview from the draw list.
            while (enemies.size() > 0)
            {
                entities.removeElement(enemyAt(0));
                enemies.removeElementAt(0);
            }

            while (projectiles.size() > 0)
            {
                entities.removeElement(projectiles.elementAt(0));

                projectiles.removeElementAt(0);
            }

            if (buildPreview != null)
            {
                entities.removeElement(buildPreview);
            }

            // Row 1 becomes the base cell. Waypoint 1 is the centre of the base cell and waypoint
            // 0 is given a random value before each spawn.
            pathCells[1][0] = pathCells[pathLength - 1][0];
            pathCells[1][1] = pathCells[pathLength - 1][1];
            pathLength = 2;

            waypoints[1][2] = -1;
            waypoints[0][2] = -1;

            waypoints[1][0] = (short)(pathCells[pathLength - 1][0] * 22 + 11);

            waypoints[1][1] = (short)(pathCells[pathLength - 1][1] * 22 + 11);

            gameInProgress = false;
            hudSlideDirection = -1;

            // Free play keeps a best score per map kind, and the campaign keeps bestScore.
            if (campaignStage == -1)
            {
                if ((mapMode == 0) && (score > bestNormalMapScore))
                {
                    bestNormalMapScore = score;
                }
                else if ((mapMode == 1) && (score > bestHardScore))
                {
                    bestHardScore = score;
                }
            }
            else
            {
                if (score > bestScore)
                {
                    bestScore = score;
                }
            }

            saveRecordStore("tow_scores");

            GlyphMetrics.load(35);
            GlyphMetrics.play(35, false);
        }

        if ((pressedKeys & 0x100L) != 0L)
        {
            stateAfterLoading = 0;

            GlyphMetrics.stopAll();

            nextState = 6;
            pressedKeys = 0L;
        }

        // demolish is called on every tower each frame; towers that end inactive leave both lists
        // and the grid.
        for (int i = 0; i < towers.size(); ++i)
        {
            Tower tower;
            (tower = (Tower)towers.elementAt(i)).demolish();

            tower.update(frameDelta);

            if (!tower.active)
            {
                entities.removeElement(tower);

                towers.removeElementAt(i);

                tower.dispose();

                towerGrid[tower.gridX][tower.gridY] = null;

                i--;
            }
        }

        for (int i = 0; i < enemies.size(); ++i)
        {
            Enemy enemy = enemyAt(i);
            enemy.update(frameDelta);

            if (!enemy.active)
            {
                // A finished enemy leaves an explosion at a random point in the 22 x 44 area that
                // rises from the bottom of the base cell.
                int x = random(22) +
                    pathCells[pathLength - 1][0] * 22 + 11 - 11;
                int y = -random(44) +
                    pathCells[pathLength - 1][1] * 22 + 11 + 11;

                particles.addElement(new Particle(x, y,
                    0, 0,
                    200 + random(200), baseExplosionFrames));

                entities.removeElement(enemy);
                enemies.removeElementAt(i);

                --i;
            }
        }

        for (int i = 0; i < particles.size(); ++i)
        {
            Particle particle;
            (particle = (Particle)particles.elementAt(i)).update(frameDelta);

            if (!particle.alive)
            {
                particles.removeElement(particle);

                --i;
            }
        }

        baseIconTimer += frameDelta;

        if (baseIconTimer >= 200)
        {
            baseIconTimer = 0;
            baseIconFrame += 1;
            baseIconFrame &= 3;
        }

        if ((scrollX == pathCells[pathLength - 1][0] * 22 + 11 - (screenWidth >> 1)) &&
            (scrollY == pathCells[pathLength - 1][1] * 22 + 11 - (screenHeight >> 1)))
        {
            spawnTimer += frameDelta;

            if (spawnTimer >= 200)
            {
                // Each new enemy starts from a random waypoint 0 in 0..559 on both axes (240 +
                // 320).
                waypoints[0][0] = (short)random(screenWidth + screenHeight);
                waypoints[0][1] = (short)random(screenWidth + screenHeight);

                // Enemy type is 0..3, or 0..4 from level 2 on.
                Enemy enemy = new Enemy(level, (byte)random(
                    level > 1 ? 5 : 4));

                enemies.addElement(enemy);
                entities.addElement(enemy);

                spawnTimer = 0;

                if (random(8) == 0)
                {
                    boltActive = (!boltActive);

                    if (boltActive)
                    {
                        boltX = random(screenWidth);
                        boltY = random(screenHeight);
                    }
                }

                if (boltActive)
                {
                    particles.addElement(new Particle(boltX +
                        Display2.fromFixed((random(5) - 2) * frameScale) +
                        scrollX, boltY +
                        Display2.fromFixed((random(5) - 2) * frameScale) +
                        scrollY,
                        0, -random(50),
                        400 + random(200), sparkFrames));
                }
            }
        }
        else
        {
            int dx = pathCells[pathLength - 1][0] * 22 + 11 - cameraX - (screenWidth >> 1);
            int dy = pathCells[pathLength - 1][1] * 22 + 11 - cameraY - (screenHeight >> 1);
            int dist;
            int distScale = (dist = Display2.distance(dx, dy)) != 0 ? Math.min(
                Display2.toFixed(1), Display2.toFixed(SCROLL_SPEED *
                frameDelta) / 1000 / dist) : 0;

            // The camera snaps to the exact centre when this frame's step would reach it. The
            // exact match is what the spawning branch above waits for.
            if ((distScale >= Display2.toFixed(1)) || (distScale == 0))
            {
                cameraX = (pathCells[pathLength - 1][0] * 22 + 11 - (screenWidth >> 1));

                cameraY = (pathCells[pathLength - 1][1] * 22 + 11 - (screenHeight >> 1));
            }
            else
            {
                cameraX += Display2.fromFixed(dx * distScale);
                cameraY += Display2.fromFixed(dy * distScale);
            }

            scrollX = cameraX;
            scrollY = cameraY;
        }

        sortEntities();

        firstTileX = Math.max(0, scrollX / 22);
        firstTileY = Math.max(0, scrollY / 22);
        lastTileX = Math.min(mapColumns, (scrollX + screenWidth) / 22 + 1);
        lastTileY = Math.min(mapRows, (scrollY + screenHeight) / 22 + 1);

        if (((hudVisibility != Display2.toFixed(1)) && (hudSlideDirection == 1)) ||
            ((hudVisibility != 0) && (hudSlideDirection == -1)))
        {
            slideTime += hudSlideDirection * frameDelta;
            hudVisibility = Math.min(Display2.toFixed(1),
                Math.max(0, Display2.toFixed(slideTime) / 300));
        }
    }


    /**
     * Draws the title image on black, with the hint blinking every 512 ms.
     */
    private static void drawTitleScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawAligned(g, titleImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);

        if ((int)(System.currentTimeMillis() >> 9 & 1L) == 1)
        {
            drawText(g, hudGlyphs, hintText,
                screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 7, false);
        }
    }


    /**
     * Starts sound 34 on entry and opens the main menu on fire.
     */
    private static void updateTitleScreen()
    {
        if (applyPendingState())
        {
            GlyphMetrics.load(34);
            GlyphMetrics.play(34, true);
        }

        if ((pressedKeys & 0x100L) != 0L)
        {
            nextState = 0;

            pressedKeys = 0L;
        }
    }


    /**
     * Draws the banner transition by phase. Phases 0 and 2 draw the play scene under four arcs
     * that sweep wipeAngle degrees. Phase 1 fills the screen and draws the rings, the selector,
     * three text lines, and the hint once loading has run.
     */
    private static void paintTransition(Graphics g)
    {
        switch (phase)
        {
        case 0:
        case 2:
            {
                drawScene(g);
                // The radius is width plus height, so the arcs reach past every corner of the
                // screen.
                int radius = screenHeight + screenWidth;
                g.setColor(hsvToRgb(ringHues[transitionKind], 100, 25));

                // The four arcs start 90 degrees apart and each sweeps wipeAngle degrees. At -90
                // they cover the whole screen around the corner point 24 pixels from the bottom
                // left.
                g.fillArc(24 - radius, screenHeight - 24 - radius, radius << 1, radius << 1, 0, wipeAngle);

                g.fillArc(24 - radius, screenHeight - 24 - radius, radius << 1, radius << 1, 90, wipeAngle);

                g.fillArc(24 - radius, screenHeight - 24 - radius, radius << 1, radius << 1, 180, wipeAngle);

                g.fillArc(24 - radius, screenHeight - 24 - radius, radius << 1, radius << 1, 270, wipeAngle);
                break;
            }
        case 1:
            g.setColor(hsvToRgb(ringHues[transitionKind], 100, 25));

            g.fillRect(0, 0, screenWidth, screenHeight);

            for (int i = 0; i < 12; ++i)
            {
                if (ringData[i][0] == 0)
                    continue;
                // Each ring gets darker as it grows; SoundThread keeps updating ringData while
                // this draws on that thread.
                g.setColor(hsvToRgb(ringHues[transitionKind], 100, ringData[i][2]));

                g.drawArc(
                    24 - ringData[i][0],
                    screenHeight - 24 - ringData[i][0],
                    ringData[i][0] << 1,
                    ringData[i][0] << 1, 0,
                    360);
            }

            drawAligned(g, selectorFrames[selectorFrame],
                24, screenHeight - 24,
                Graphics.HCENTER | Graphics.VCENTER);

            g.setColor(16777215);

            // messages[52 + transitionKind] is the title line above the two description lines.
            g.drawString(messages[52 + transitionKind],
                screenWidth >> 1, (screenHeight >> 1) - 4 -
                Font.getDefaultFont().getHeight(),
                Graphics.BOTTOM | Graphics.HCENTER);

            g.drawString(transitionLine1, screenWidth >> 1,
                screenHeight >> 1,
                Graphics.BOTTOM | Graphics.HCENTER);

            g.drawString(transitionLine2, screenWidth >> 1, (screenHeight >> 1) + 4 +
                Font.getDefaultFont().getHeight(),
                Graphics.BOTTOM | Graphics.HCENTER);

            if (((System.currentTimeMillis() >> 9 & 1L) == 1L) && (transitionApplied))
            {
                drawText(g, hudGlyphs, hintText,
                    screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 3,
                    false);
            }

            break;
        default:
            break;
        }
    }


    /**
     * Drives the banner through its phases. Phase 0 sweeps wipeAngle to -90 at 150 degrees per
     * second and starts ringThread. Phase 1 loads once and then waits for fire to stop the thread.
     * Phase 2 sweeps back from 90 to 0 and returns to play.
     */
    private static void updateTransition()
    {
        if (applyPendingState())
        {
            if (ringThread == null)
            {
                // The thread is created here but started only when the wipe closes. A Thread can
                // be started only once, so the field is cleared after finish for the next
                // transition.
                ringThread = new SoundThread(instance, null);
            }

            phase = 0;
            wipeAngle = 0;

            // There are two text lines per entry, starting at 54. For example, towerEra 2 gives
            // lines 60 and 61. transitionKind 0 uses level instead.
            transitionLine1 = messages[54 +
                ((transitionKind != 0 ? towerEra + 1 : level + 1) << 1)];

            transitionLine2 = messages[54 +
                ((transitionKind != 0 ? towerEra + 1 : level + 1) << 1) + 1];

            transitionApplied = false;
        }

        switch (phase)
        {
        case 0:
            // At least 1 degree per frame: at 20 ms, 150 * 20 / 1000 = 3 degrees, so -90 is
            // reached after 30 frames.
            wipeAngle -= Math.max(1, 150 * frameDelta / 1000);

            if (wipeAngle <= -90)
            {
                // From here run stops drawing (state 5, phase 1) and the thread paints the screen.
                ringThread.start();

                phase += 1;
                return;
            }

            break;
        case 1:
            // The transitionApplied flag makes the loading below run once, on the first frame the banner
            // is up.
            if (!transitionApplied)
            {
                while (projectiles.size() > 0)
                {
                    entities.removeElement(projectiles.elementAt(0));

                    projectiles.removeElementAt(0);
                }

                if (transitionKind == 0)
                {
                    loadEnemyAndRoadImages((byte)(level + 1));
                }
                else if (transitionKind == 1)
                {
                    // The cost is paid here, not in the menu. The tower era never goes above 5.
                    playerGold -= eraPrice[towerEra];

                    // ++towerEra inside Math.min increments first; the result is then clamped to 5
                    // and stored.
                    towerEra = (byte)Math.min(5, ++towerEra);

                    loadTowerImages(towerEra);

                    // Existing towers and the build preview are switched to the new tower era, so they all
                    // use the same sprites.
                    for (int n = 0; n < towers.size(); ++n)
                    {
                        ((Tower)towers.elementAt(n)).setEra(towerEra);
                    }

                    if (buildPreview != null)
                    {
                        buildPreview.setEra(towerEra);
                    }
                }

                transitionApplied = true;
            }

            if ((pressedKeys & 0x100L) == 0L)
                break;
            if (transitionApplied)
            {
                wipeAngle = 90;
                // Any base-hit stripes still running are cleared before play resumes.
                baseHitTimer = -1;

                phase += 1;

                if (ringThread != null)
                {
                    // finish waits for the thread's last frame, so the two threads never draw at
                    // the same time.
                    ringThread.finish();

                    ringThread = null;
                }
            }

            pressedKeys = 0L;

            return;
        case 2:
            wipeAngle -= Math.max(1, 150 * frameDelta / 1000);

            if (wipeAngle <= 0)
            {
                nextState = 1;
            }

            break;
        default:
            break;
        }
    }


    /**
     * Shows the splash on white while the first load runs; every later load shows message 44 on
     * black.
     */
    private static void drawLoading(Graphics graphics) {
        if (stateAfterLoading == 98) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawAligned(graphics, splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(messages[44], screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }


    private static void loadScreenResources() {
        // Loading runs only on a frame where applyPendingState reports false. stateAfterLoading selects
        // which resource set to release and which to load: 98 or 0 for the splash or title set, 1
        // for the level set, 9 for the campaign intro set.
        if (!applyPendingState()) {
            // On the entry frame nothing is loaded, so the loading screen is painted once before
            // the blocking work starts.
            particles.removeAllElements();

            if (stateAfterLoading == 98 || stateAfterLoading == 0) {
                long startTime = System.currentTimeMillis();
                // Returning to the menus releases every play image and drops the map arrays.
                // Arrays that were never loaded are still null, and releaseIds and releaseIdGrid
                // skip them.
                releaseIdGrid(smallPanelFrames);
                releaseId(healthIcon);
                releaseId(scoreIcon);
                releaseId(healthBarImage);
                releaseId(goldIcon);
                releaseId(powerIcon);
                releaseId(rangeIcon);
                releaseId(rateIcon);
                releaseId(radiusIcon);
                releaseId(upgradeArrow);
                releaseIds(buildSlotIcons);
                releaseId(lockedSlotOverlay);
                releaseId(lockedSlotOverlay);
                releaseId(highlightIcon);
                releaseIds(groundTiles);
                releaseIdGrid(cursorFrames);
                releaseIds(enemyDeathFrames);
                releaseIds(slowedFrames);
                releaseIdGrid(shotFrames);
                releaseIdGrid(explosionFrames);
                releaseIdGrid(beamImages);
                releaseIds(levelStars);
                releaseIds(bossAuraFrames);
                releaseId(unusedImage);
                releaseId(muzzleFlashImage);
                releaseIds(baseIcons);
                releaseIds(baseIcons);
                releaseIdGrid(enemyFrames);
                releaseIds(roadImages);
                releaseId(towerBaseImage);
                releaseIdGrid(slotIcons);
                releaseIdGrid(slotIcons);
                releaseId(nextWaveImage);
                releaseId(gameOverImage);
                releaseId(stageWonImage);
                releaseId(borderImage);
                cellState = null;
                pathCells = null;
                pathIndexGrid = null;
                towerGrid = null;
                nodeGrid = null;
                startCell = null;
                endCell = null;
                gcAndSleep(200L);
                menuBackground = resolve(1);
                leftKeyIcon = resolve(463);
                rightKeyIcon = resolve(478);
                // Three explosion frames come from consecutive ids 10 to 12.
                baseExplosionFrames = new int[3];
                for (int i = 0; i < baseExplosionFrames.length; i++) {
                    baseExplosionFrames[i] = resolve(10 + i);
                }

                GlyphMetrics.load(34);
                // keep the splash screen up for at least two seconds
                if (stateAfterLoading == 98)
                    while (System.currentTimeMillis() - startTime < 2000L) {
                    }
            } else if (stateAfterLoading == 1 || stateAfterLoading == 9) {
                releaseId(splashImage);
                releaseId(titleImage);
                releaseId(menuBackground);
                releaseIds(baseExplosionFrames);
                releaseIds(groundTiles);
                gcAndSleep(200L);
                // Play loads the HUD, cursor, effect and base images before resetLevel builds the
                // map.
                if (stateAfterLoading == 1) {
                    smallPanelFrames = new int[3][3];
                    for (int row = 0; row < smallPanelFrames.length; row++) {
                        for (int col = 0; col < smallPanelFrames[row].length; col++) {
                            // Ids run row-major from 414: [row][col] is 414 + 3*row + col, so
                            // [2][2] is 422.
                            smallPanelFrames[row][col] = resolve(3 * row + col + 414);
                        }
                    }

                    healthIcon = resolve(439);
                    scoreIcon = resolve(435);
                    healthBarImage = resolve(431);
                    goldIcon = resolve(440);
                    powerIcon = resolve(436);
                    rangeIcon = resolve(434);
                    rateIcon = resolve(437);
                    radiusIcon = resolve(432);
                    upgradeArrow = resolve(464);
                    buildSlotIcons = new int[9];
                    for (int i = 0; i < buildSlotIcons.length; i++) {
                        buildSlotIcons[i] = resolve(i + 479);
                    }

                    lockedSlotOverlay = resolve(438);
                    highlightIcon = resolve(433);
                    cursorFrames = new int[5][3];
                    for (int row = 0; row < cursorFrames.length; row++) {
                        for (int col = 0; col < cursorFrames[row].length; col++) {
                            cursorFrames[row][col] = resolve(160 + 3 * row + col);
                        }
                    }
                    enemyDeathFrames = new int[5];
                    for (int i = 0; i < enemyDeathFrames.length; i++) {
                        enemyDeathFrames[i] = resolve(40 + i);
                    }

                    slowedFrames = new int[4];
                    for (int i = 0; i < slowedFrames.length; i++) {
                        slowedFrames[i] = resolve(447 + i);
                    }
                    // n keeps counting across all rows, so the ids from 286 are packed with no
                    // gaps for unused columns; a row uses only Attacker.shotFrameCounts[row] of its 8
                    // slots, and those counts must not exceed 8.
                    int n = 0;
                    // Ten shot kinds with room for eight frames each.
                    shotFrames = new int[10][8];
                    for (int row = 0; row < shotFrames.length; row++) {
                        for (int col = 0; col < Attacker.shotFrameCounts[row]; col++) {
                            shotFrames[row][col] = resolve(n++ + 286);
                        }

                    }

                    explosionFrames = new int[6][5];
                    for (n = 0; n < explosionFrames.length; n++) {
                        // Each row uses Attacker.explosionFrameCounts[n] entries, which must stay at or
                        // below 5. The id does not depend on the row, so every row starts again at
                        // id 10.
                        for (int col = 0; col < Attacker.explosionFrameCounts[n]; col++) {
                            explosionFrames[n][col] = resolve(col + 10);
                        }
                    }

                    beamImages = new int[3][2];
                    for (n = 0; n < beamImages.length; n++) {
                        for (int col = 0; col < beamImages[n].length; col++) {
                            beamImages[n][col] = resolve(441 + 2 * n + col);
                        }
                    }

                    levelStars = new int[2];
                    for (n = 0; n < levelStars.length; n++) {
                        levelStars[n] = resolve(n + 175);
                    }

                    bossAuraFrames = new int[5];
                    for (n = 0; n < bossAuraFrames.length; n++) {
                        bossAuraFrames[n] = resolve(n + 45);
                    }

                    unusedImage = resolve(457);
                    muzzleFlashImage = resolve(458);
                    baseIcons = new int[3];
                    for (int i = 0; i < baseIcons.length; i++) {
                        baseIcons[i] = resolve(i + 37);
                    }

                    gameOverImage = resolve(429);
                    stageWonImage = resolve(430);
                    GlyphMetrics.load(34);
                    // resetLevel runs before the tile set is chosen, because it sets mapTheme at
                    // random or from the level file.
                    resetLevel();

                    // first resource id of the tile set for the current map theme
                    int tileBaseId;
                    switch (mapTheme) {
                        case 1:
                            tileBaseId = 488;
                            break;
                        case 2:
                            tileBaseId = 493;
                            break;
                        case 3:
                            tileBaseId = 258;
                            break;
                        case 4:
                            tileBaseId = 263;
                            break;
                        case 5:
                            tileBaseId = 498;
                            break;
                        default:
                            tileBaseId = 253;
                            break;
                    }
                    // Slots 0 to 4 hold the theme tiles. Slot 5 is filled only on difficulty 1;
                    // otherwise it stays 0 and borderImage is resolved instead.
                    groundTiles = new int[6];
                    for (int i = 0; i < 5; i++) {
                        groundTiles[i] = resolve(tileBaseId + i);
                    }

                    // On the walled map the border cells hold 5, which drawMap draws with
                    // groundTiles[5].
                    if (mapMode == 1)
                        groundTiles[5] = resolve(31);
                    else
                        borderImage = resolve(32);
                    upgradeLabel = passThrough(messages[31]);
                    sellLabel = passThrough(messages[32]);
                    closeLabel = passThrough(messages[33]);
                    techUpLabel = passThrough(messages[34]);
                } else {
                    // Intro set: the parade images, three ground tiles and the wrapped intro text.
                    // The longer pause comes before 19 rows of images are resolved.
                    gcAndSleep(1000L);
                    enemyFrames = new int[19][2];
                    int row = 0;
                    // Builds 19 rows in four groups: the first of 4 entries from id 50, then
                    // groups of 5 from ids 74, 104 and 134. Each entry takes the pair at base +
                    // 6*entry + 4, except the last entry of the last group, which takes the pair at
                    // base + 24.
                    for (int group = 0; group < 4; group++) {
                        int groupBaseId = 50;
                        switch (group) {
                            case 1:
                                groupBaseId = 74;
                                break;
                            case 2:
                                groupBaseId = 104;
                                break;
                            case 3:
                                groupBaseId = 134;
                                break;
                        }
                        byte groupSize = (byte) ((group != 0) ? 5 : 4);
                        for (int entry = 0; entry < groupSize; entry++) {
                            // Example: group 1, entry 2 uses ids 74 + 12 + 4 = 90 and 91.
                            enemyFrames[row][0] = resolve(groupBaseId + entry * 6 + ((group == 3 && entry == 4) ? 0 : 4));
                            enemyFrames[row++][1] = resolve(groupBaseId + entry * 6 + ((group == 3 && entry == 4) ? 0 : 4) + 1);
                        }

                    }

                    groundTiles = new int[3];
                    groundTiles[0] = resolve(258);
                    groundTiles[1] = resolve(258 + 4);
                    groundTiles[2] = resolve(258 + 2);
                    // The intro text is wrapped to screenWidth - 18 = 222 pixels into menuLines,
                    // which drawCampaignIntro scrolls.
                    wrapText(messages[45], screenWidth - 18, menuLines);
                }
            }

            // Recording stateAfterLoading as the next state is the step that moves on from loading once
            // the resources are ready.
            nextState = stateAfterLoading;
        }
    }


    /**
     * Draws the sound question in the middle and the two soft-key labels in the bottom corners.
     */
    private static void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(messages[0], screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(messages[1], 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(messages[2], screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }


    private static void updateSoundPrompt() {
        // applyPendingState is called only to switch states and clear keys; this state has no
        // setup.
        applyPendingState();
        // Either bit moves to state 4. One turns SplashCanvas.soundOn on and the other turns it off,
        // with the off bit checked last.
        if ((pressedKeys & 0x20000000L) != 0L) {
            nextState = 4;
            SplashCanvas.soundOn = true;
        }
        if ((pressedKeys & 0x40000000L) != 0L) {
            nextState = 4;
            SplashCanvas.soundOn = false;
        }
    }


    /**
     * Draws the play screen that was paused, with the menu panel on top, not lowered.
     */
    private static void drawPauseMenu(Graphics graphics) {
        switch (pauseState) {
            case 1:
                drawScene(graphics);
                break;
            case 2:
                drawBuildMenu(graphics);
                break;
            case 3:
                drawTowerPanel(graphics);
                break;
        }

        drawMenu(graphics, false);
    }


    /**
     * Pause page 6: resume, sound, vibration, restart and quit to menu. The labels are revealed
     * one every 100 ms, as in the main menu.
     */
    private static void updatePauseMenu() {
        if (applyPendingState()) {
            menuState = 6;
            setMenuState(menuState, false, false);
        }

        if ((pressedKeys & 0x200100L) != 0L) {
            switch (cursor) {
                case 0:
                    nextState = pauseState;
                    break;
                case 1:
                    // The assignment flips soundOn and tests the new value.
                    if (SplashCanvas.soundOn = !SplashCanvas.soundOn) {
                        GlyphMetrics.load(34);
                        GlyphMetrics.play(34, true);
                    } else
                        GlyphMetrics.stopAll();

                    setMenuState(menuState, false, true);
                    break;
                case 2:
                    vibrationEnabled = !vibrationEnabled;
                    SplashCanvas.vibrationOn = vibrationEnabled;
                    if (SplashCanvas.vibrationOn) {
                        GlyphMetrics.vibrate(200);
                    }
                    saveRecordStore("tow_options");
                    setMenuState(menuState, false, true);
                    break;
                // Restart reloads the level, and in the campaign loadCampaign reads the saved
                // stage again. Setting stateAfterLoading to 1 afterwards overrides the intro
                // choice that loadCampaign made.
                case 3:
                    if (campaignStage == -1) {
                        nextState = 6;
                    } else {
                        loadCampaign();
                        nextState = 6;
                    }
                    stateAfterLoading = 1;
                    break;
                // Quitting records the best score in the same way as game over, then loads the
                // menus.
                case 4:
                    if (campaignStage == -1) {
                        if (mapMode == 0 && score > bestNormalMapScore)
                            bestNormalMapScore = score;
                        else if (mapMode == 1 && score > bestHardScore)
                            bestHardScore = score;
                    } else if (score > bestScore)
                        bestScore = score;

                    saveRecordStore("tow_scores");
                    stateAfterLoading = 0;
                    GlyphMetrics.stopAll();
                    nextState = 6;
                    break;
                default:
                    break;
            }

            pressedKeys = 0L;
        }

        if ((pressedKeys & 0x40002L) != 0L) {
            // Up and down wrap around, but only after the reveal has finished (cursor not
            // negative).
            if (cursor >= 0)
                if (--cursor < 0)
                    cursor = menuCount - 1;

            pressedKeys = 0L;
        }

        if ((pressedKeys & 0x1000040L) != 0L) {
            if (cursor >= 0)
                if (++cursor >= menuCount)
                    cursor = 0;

            pressedKeys = 0L;
        }

        // Removing an element shifts later ones down, so the index steps back after a removal.
        for (int i = 0; i < activeEffects.size(); i++) {
            Particle effect;
            (effect = (Particle) activeEffects.elementAt(i)).update(frameDelta);
            if (!effect.alive) {
                activeEffects.removeElement(effect);
                i--;
            } else if (effect.delay == 0)
                effect.applyGravity(frameDelta);
        }

        if (cursor >= 0) {
            if ((selectorTimer += frameDelta) >= 100) {
                selectorFrame = (byte) (++selectorFrame & 3);
                selectorTimer = 0;
            }
        } else if ((animTime += frameDelta) >= 100) {
            // a negative cursor counts down while the menu lines are revealed one by one
            animTime = 0;
            if (--cursor == -(menuCount + 1))
                cursor = 0;
            else if (cursor < 0)
                spawnMenuLineParticles(false, -cursor - 1);
        }
    }


    private static void deleteCampaignRecord() {
        try {
            RecordStore.deleteRecordStore("tow_campaign");
        } catch (Exception e) {
            System.out.println("Exception while deleting data : " + e);
        }

    }


    private static void saveRecordStore(String name) {
        RecordStore store = null;
        byte[] data = null;
        int offset = 0;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Each store name has its own fixed layout, and loadRecordStore reads back the same
            // offsets, so both methods must change together. Options take 3 bytes: flag at 0,
            // skillLevel at 1, language at 2.
            if (name.compareTo("tow_options") == 0) {
                writeBoolean(vibrationEnabled, data = new byte[3], offset);
                offset++;
                writeByte(skillLevel, data, offset);
                writeByte(language, data, offset + 1);
            } else if (name.compareTo("tow_scores") == 0) {
                // Scores take 13 bytes: three little-endian ints at 0, 4 and 8, then the tutorial
                // flag at 12.
                writeInt(bestScore, data = new byte[13], offset);
                writeInt(bestNormalMapScore, data, offset += 4);
                writeInt(bestHardScore, data, offset += 4);
                writeBoolean(tutorialPending, data, offset + 4);
            } else if (name.compareTo("tow_campaign") == 0) {
                // Campaign: stage byte at 0 and score int at 1, five bytes in all.
                writeByte(campaignStage, data = new byte[5], offset);
                writeInt(score, data, offset + 1);
            }

            // The data is always in record 1: added on the first save and overwritten afterwards.
            if (store != null) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else
                    store.setRecord(1, data, 0, data.length);
            }

            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }

        } catch (Exception e) {
            System.out.println(new StringBuffer("Exception while saving data : ").append(e).toString());

            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }

        }

    }


    /**
     * Reads record 1 of the named store, using the layouts that saveRecordStore writes. A missing
     * store or record throws inside the try and is logged, leaving the fields unchanged.
     */
    private static void loadRecordStore(String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            if (name.compareTo("tow_options") == 0) {
                vibrationEnabled = readBoolean(record, 0);
                // The loaded flag is mirrored into SplashCanvas.vibrationOn, as the options menu does
                // when it toggles it.
                SplashCanvas.vibrationOn = vibrationEnabled;
                skillLevel = readByteAt(record, 1);
                language = readByteAt(record, 2);
            } else if (name.compareTo("tow_scores") == 0) {
                bestScore = readInt(record, 0);
                bestNormalMapScore = readInt(record, 4);
                bestHardScore = readInt(record, 8);
                tutorialPending = readBoolean(record, 12);
            } else if (name.compareTo("tow_campaign") == 0) {
                campaignStage = readByteAt(record, 0);
                score = readInt(record, 1);
            }

            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }

        } catch (Exception e) {
            System.out.println(new StringBuffer("Exception while loading data : ").append(e).toString());

            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }

        }

    }


    private static void writeByte(byte value, byte[] buffer, int off) {
        buffer[off] = value;
    }


    // little-endian
    private static void writeInt(int value, byte[] buffer, int off) {
        // Example: 0x01020304 is stored as the bytes 04 03 02 01.
        buffer[off++] = (byte) (value & 0xff);
        buffer[off++] = (byte) (value >> 8 & 0xff);
        buffer[off++] = (byte) (value >> 16 & 0xff);
        buffer[off] = (byte) (value >> 24 & 0xff);
    }


    private static void writeBoolean(boolean value, byte[] buffer, int off) {
        buffer[off] = (value ? (byte) 1 : (byte) 0);
    }


    private static byte readByteAt(byte[] buffer, int off) {
        return buffer[off];
    }


    private static int readInt(byte[] buffer, int off) {
        // Masking each shifted byte undoes Java's sign extension, so the bytes 04 03 02 01 give
        // back 0x01020304.
        return ((buffer[off] & 0xff) | buffer[off + 1] << 8 & 0xff00 | buffer[off + 2] << 16 & 0xff0000 | buffer[off + 3] << 24 & 0xff000000);
    }


    private static boolean readBoolean(byte[] buffer, int off) {
        return buffer[off] != 0;
    }


    /**
     * Scrolls menuLines upward from 34 pixels below the screen. Lines above the top are skipped
     * and drawing stops past the bottom. The hint blinks only after every line has left the top.
     */
    private static void drawCredits(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // scrollOffset is a fixed-point scroll distance, and the text starts 34 pixels below the
        // bottom edge.
        int y = 34 + screenHeight - Display2.fromFixed(scrollOffset);
        boolean textRemaining = false;
        for (int line = 0; line < menuLines.size(); line++) {
            if (y > screenHeight + Font.getDefaultFont().getHeight()) {
                textRemaining = true;
                break;
            }
            if (y > 0) {
                graphics.setColor(0xFFFFFF);
                graphics.drawString((String) menuLines.elementAt(line), screenWidth >> 1, y, Graphics.BOTTOM | Graphics.HCENTER);
                textRemaining = true;
            }
            y += Font.getDefaultFont().getHeight() + 4;
        }

        if ((System.currentTimeMillis() >> 9 & 1L) == 1L && !textRemaining)
            drawText(graphics, hudGlyphs, hintText, screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 3, false);
    }


    /**
     * Wraps message 50 on entry and scrolls it at 7 pixels per second; fire goes back to the menu
     * through loading.
     */
    private static void updateCredits() {
        if (applyPendingState()) {
            scrollOffset = 0;
            wrapText(messages[50], screenWidth - 18, menuLines);
        }

        if ((pressedKeys & 0x100L) != 0L) {
            stateAfterLoading = 0;
            GlyphMetrics.stopAll();
            nextState = 6;
            pressedKeys = 0L;
        }

        scrollOffset += Display2.toFixed(7 * frameDelta) / 1000;
    }


    /**
     * Draws the campaign intro: a screen of ground tiles with a different tile down both sides and
     * one more on the left, the enemy parade moving down, lightning and sparks, and the intro text
     * moving up with a black outline.
     */
    private static void drawCampaignIntro(Graphics graphics) {
        int i;
        // Centres the tile grid: (240 / 22 + 1) * 22 = 242 pixels, so the grid starts 1 pixel left
        // of the screen.
        int offsetX = (screenWidth / 22 + 1) * 22 - screenWidth >> 1;
        for (i = 0; i < screenWidth / 22 + 1; ++i)
            for (int j = 0; j < screenHeight / 22 + 1; ++j)
                if (i == 0 && j == screenHeight / 22 - 3)
                    drawAligned(graphics, groundTiles[2], 22 * i - offsetX, 22 * j, 0);
                else if (i == 0 || i == screenWidth / 22)
                    drawAligned(graphics, groundTiles[1], 22 * i - offsetX, 22 * j, 0);
                else
                    drawAligned(graphics, groundTiles[0], 22 * i - offsetX, 22 * j, 0);
        // Parade images change frame every 256 ms.
        boolean altFrame = (System.currentTimeMillis() >> 8 & 1L) == 1L;
        // Parade columns are 16 pixels apart and centred: (240 - 7 * 16) / 2 = 64.
        int startX = screenWidth - (paradeRows[0].length - 1) * 16 >> 1;

        for (i = paradeRows.length - 1; i >= 0; --i) {
            int rowY;
            // Rows are drawn bottom-up, 11 pixels apart, starting 68 pixels above the top and
            // scrolling down with scrollOffset. Once a row is more than 32 pixels below the
            // screen, every earlier row is lower still, so the loop stops.
            if ((rowY = Display2.fromFixed(Display2.toFixed(-68) + scrollOffset) - i * 11) > screenHeight + 32)
                break;

            if (rowY > -32)
                for (int col = 0; col < paradeRows[i].length; ++col)
                    if (paradeRows[i][col] != -1)
                        drawAligned(graphics, enemyFrames[paradeRows[i][col]][altFrame ? 1 : 0], startX + 16 * col - Enemy.frameOffsetX[paradeRows[i][col]][altFrame ? 1 : 0], rowY + Enemy.frameOffsetY[paradeRows[i][col]][altFrame ? 1 : 0], 0);
        }
        if (boltActive)
            drawBolt(graphics, boltX, 0, boltX, boltY, 0, 0, boltY / 22 + 1);

        for (i = 0; i < particles.size(); i++) {
            ((Particle) particles.elementAt(i)).draw(graphics, scrollX, scrollY);
        }

        // The text starts 34 pixels below the screen and moves up as the parade moves down.
        int lineY = Display2.fromFixed(Display2.toFixed(34 + screenHeight) - scrollOffset);
        boolean textRemaining = false;
        for (int line = 0; line < menuLines.size(); line++) {
            if (lineY > screenHeight + Font.getDefaultFont().getHeight()) {
                textRemaining = true;
                break;
            }
            if (lineY > 0) {
                // black outline around the white text
                graphics.setColor(0);

                for (int ox = -1; ox <= 1; ox++) {
                    for (int oy = -1; oy <= 1; oy++) {
                        if ((ox == 0 && oy != 0) || (oy == 0 && ox != 0)) {
                            graphics.drawString((String) menuLines.elementAt(line), (screenWidth >> 1) + ox, lineY + oy, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }

                graphics.setColor(0xFFFFFF);
                graphics.drawString((String) menuLines.elementAt(line), screenWidth >> 1, lineY, Graphics.BOTTOM | Graphics.HCENTER);
                textRemaining = true;
            }
            lineY += Font.getDefaultFont().getHeight() + 4;
        }

        if ((System.currentTimeMillis() >> 9 & 1L) == 1L && !textRemaining) {
            drawText(graphics, hudGlyphs, hintText, screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 3, false);
        }
    }


    /**
     * Starts sound 34 on entry, scrolls the intro at 7 pixels per second, and every 200 ms may
     * switch the lightning on or off and add sparks. Fire starts stage loading.
     */
    private static void updateCampaignIntro() {
        if (applyPendingState()) {
            spawnTimer = 0;
            boltActive = false;
            GlyphMetrics.load(34);
            GlyphMetrics.play(34, true);
            scrollOffset = 0;
        }

        if ((pressedKeys & 0x100L) != 0L) {
            stateAfterLoading = 1;
            nextState = 6;
            pressedKeys = 0L;
        }

        scrollOffset += Display2.toFixed(7 * frameDelta) / 1000;
        for (int i = 0; i < particles.size(); i++) {
            Particle particle;
            (particle = (Particle) particles.elementAt(i)).update(frameDelta);
            if (particle.alive) {
                continue;
            }

            particles.removeElement(particle);
            i--;
        }

        if ((spawnTimer += frameDelta) >= 200) {
            spawnTimer = 0;
            if (random(8) == 0) {
                boltActive = !boltActive;
                if (boltActive) {
                    boltX = random(screenWidth);
                    boltY = random(screenHeight);
                }

            }

            // Spawns a particle within ±2 units of frameScale of the bolt point, in world
            // coordinates, rising at a random speed of up to 50 px/s and living 400 to
            // 599 ms.
            if (boltActive)
                particles.addElement(new Particle(Display2.fromFixed(Display2.toFixed(boltX + scrollX) + (random(5) - 2) * frameScale), Display2.fromFixed(Display2.toFixed(boltY + scrollY) + (random(5) - 2) * frameScale), 0, -random(50), 400 + random(200), sparkFrames));
        }

    }


    /**
     * Draws the play scene under a centred text panel that shows visibleLines lines from cursor,
     * with the blinking hint.
     */
    private static void drawMessageBox(Graphics graphics) {
        drawScene(graphics);
        drawNineSlice(graphics, panelFrames, 24, screenWidth - 24 * menuColumns >> 1, screenHeight - 24 * menuRows >> 1, menuColumns, menuRows, true, visibleLines < menuLines.size());
        // Centres the visible lines vertically: (screenHeight - text height - 4) / 2.
        int lineY = screenHeight - Math.min(visibleLines, menuLines.size()) * (Font.getDefaultFont().getHeight() + 4) - 4 >> 1;
        graphics.setColor(0);
        for (int line = cursor; line < Math.min(cursor + visibleLines, menuLines.size()); line++) {
            graphics.drawString((String) menuLines.elementAt(line), screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += Font.getDefaultFont().getHeight() + 4;
        }

        if ((System.currentTimeMillis() >> 9 & 1L) == 1L)
            drawText(graphics, hudGlyphs, hintText, screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 20 - 3, false);

    }


    /**
     * Banner state 10: wraps bannerText on entry and works out the visible tile range for the
     * scene behind it. Fire goes to stateAfterBanner, and up and down scroll the lines.
     */
    private static void updateMessageBox() {
        if (applyPendingState()) {
            setMessage(bannerText);
            firstTileX = Math.max(0, scrollX / 22);
            firstTileY = Math.max(0, scrollY / 22);
            lastTileX = Math.min(mapColumns, (scrollX + screenWidth) / 22 + 1);
            lastTileY = Math.min(mapRows, (scrollY + screenHeight) / 22 + 1);
        }

        if ((pressedKeys & 0x100L) != 0L) {
            nextState = stateAfterBanner;
            pressedKeys = 0L;
        }

        if ((pressedKeys & 0x40002L) != 0L) {
            cursor = Math.max(cursor - 1, 0);
            pressedKeys = 0L;
        }

        if ((pressedKeys & 0x1000040L) != 0L) {
            cursor = Math.min(cursor + 1, Math.max(0, menuLines.size() - visibleLines));
            pressedKeys = 0L;
        }
    }


	/**
	 * Main menu background: the lower ground in one colour, a sky whose colour changes while
	 * flashTicks is 0 or more, particles, the backdrop image, the lowered menu panel, and the
	 * soft-key icons. The right icon shows on every page except 0, the left on every page except
	 * 5. Page 16 draws the link screen instead.
	 */
	private static void paintMenu(Graphics g) {
		if (menuState == 16) {
			paintLink(g);
		} else {
			g.setColor(3287583);
			g.fillRect(0, 24 + (screenHeight / 3), screenWidth,
			           screenHeight - (screenHeight / 3) - 24);
			if (flashTicks
			        >= 0) {
				g.setColor(8088133);
			} else {
				g.setColor(6313277);
			}

			g.fillRect(0, 0, screenWidth, (screenHeight / 3) + 24);
			for (int i = 0; i < particles.size(); i++) {
				((Particle) particles.elementAt(i)).draw(g, 0, 0);
			}
			drawAligned(g, menuBackground, screenWidth >> 1, (screenHeight / 3) + 24,
			            Graphics.BOTTOM |
			            Graphics.HCENTER);
			drawMenu(g, true);
			if (menuState != 0) {
				drawAligned(g, rightKeyIcon, screenWidth - 3, screenHeight - 3,
				            Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (menuState != 5) {
				drawAligned(g, leftKeyIcon, 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}


	private static void paintLink(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, displayWidth, displayHeight);
		if (wapLinkEnabled) {
			if (linkImage == null) {
				try {
					linkImage = Image.createImage("/WapLink1.png");
				} catch (IOException exception) {}
			}
			g.drawImage(linkImage, 0, 0, 0);
			g.setColor(16777215);
			g.drawString(messages[1], 3, screenHeight - 3,
			             Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(messages[2], screenWidth - 3, screenHeight - 3,
			             Graphics.BOTTOM | Graphics.RIGHT);
			// Key handling for state 16 lives in the paint path because updateMainMenu returns early
			// for that state.
			if ((pressedKeys & 0x40000000L) != 0) {
				// Dropping the image makes the next visit reload whichever picture matches
				// wapLinkEnabled.
				linkImage = null;
				pressedKeys = 0;
				menuState = 0;
				setMenuState(menuState, true, false);
			} else if ((pressedKeys & 0x20000000L) != 0) {
				pressedKeys = 0;
				try {
					game.platformRequest(new StringBuffer().append("http://").append(wapLink).toString());
				} catch (Exception ex) {}
				// The game exits whether or not the request succeeded.
				game.exit();
			}
		} else {
			if (linkImage == null) {
				try {
					linkImage = Image.createImage("/NoWapLink1.png");
				} catch (IOException exception) {}
			}
			int imgW = linkImage.getWidth(), imgH = linkImage.getHeight();
			g.drawImage(linkImage, (screenWidth >> 1) - (imgW >> 1), (screenHeight >> 1) - (imgH >> 1), 0);
			drawAligned(g, rightKeyIcon, screenWidth - 3, screenHeight - 3,
			            Graphics.BOTTOM | Graphics.RIGHT);
			if ((pressedKeys & 0x40000000L) != 0) {
				linkImage = null;
				pressedKeys = 0;
				menuState = 0;
				setMenuState(menuState, true, false);
			}
		}
	}


	/**
	 * Runs the main menu pages. Fire acts on the selected label according to the page, the bit-29
	 * soft key opens the exit page, the bit-30 soft key goes back one level, and up and down move
	 * the cursor or scroll text pages. The reveal particles, sky flashes and selector animation
	 * also advance here.
	 */
	private static void updateMainMenu() {
		if (menuState == 16) {
			return;
		}
		// Once a pending state has been applied, return to the main menu, and start looping sound
		// 34 if nothing is playing.
		if (applyPendingState()) {
			menuState = 0;
			setMenuState(menuState, true, false);
			if (!GlyphMetrics.isPlaying()) {
				GlyphMetrics.load(34);
				GlyphMetrics.play(34, true);
			}
		}
		byte menuPrev = menuState;
		if ((pressedKeys & 0x200100L) != 0) {
			if (cursor >= 0) {
				switch (menuState) {
					case 0:
						// With a link present, page 0 has an extra entry at index 2 (the link page
						// 16), which moves the later entries down by one.
						if (wapLinkPresent) {
							switch (cursor) {
								case 0:
									// New game goes straight into the campaign while the tutorial
									// is pending; otherwise it opens the mode page 1.
									if (tutorialPending) {
										loadCampaign();
									} else {
										menuState = 1;
									}
									break;
								case 1:
									menuState = 2;
									break;
								case 2:
									menuState = 16;
									break;
								case 3:
									menuState = 3;
									break;
								case 4://options
									menuState = 4;
									break;
								case 5: //exit
									menuState = 5;
									break;
							}
						} else {
							switch (cursor) {
								case 0: //new game
									if (tutorialPending) {
										loadCampaign();
									} else {
										menuState = 1;
									}
									break;
								case 1:
									menuState = 2;
									break;
								case 2:
									menuState = 3;
									break;
								case 3:
									menuState = 4;
									break;
								case 4:
									menuState = 5;
									break;

							}
						}
						break;
					case 1:
						switch (cursor) {
							case 0: //campaign
								loadCampaign();
								break;
							case 1: //play normal
								campaignStage = -1;
								mapMode = 0;
								stateAfterLoading = 1;
								nextState = 6;

								break;
							case 2: //play hard
								campaignStage = -1;
								mapMode = 1;
								stateAfterLoading = 1;
								nextState = 6;
								break;
							case 3:
								// Cycles skillLevel through 0..3. It is saved at once and the
								// labels are rebuilt without replaying the reveal animation.
								skillLevel = (byte) (++skillLevel & 3);
								saveRecordStore("tow_options");
								setMenuState(menuState, true, true);
								break;
						}
						break;
					case 4:
						switch (cursor) {
							case 0:
								SplashCanvas.soundOn = !SplashCanvas.soundOn;
								if (SplashCanvas.soundOn) {
									GlyphMetrics.load(34);
									GlyphMetrics.play(34, true);
								} else {
									GlyphMetrics.stopAll();
								}
								setMenuState(menuState, true, true);
								break;

							case 1:
								vibrationEnabled = !vibrationEnabled;
								SplashCanvas.vibrationOn = vibrationEnabled;
								if (SplashCanvas.vibrationOn) {
									GlyphMetrics.vibrate(200);
								}
								saveRecordStore("tow_options");
								setMenuState(menuState, true, true);
								break;
							case 2:
								menuState = 8;
								break;
							case 3:
								menuState = 7;
								break;
							case 4:
								menuState = 14;
								setMessage(messages[50]);
								break;
							case 5:
								menuState = 15;
								setMessage(messages[51]);
								break;
						}
						break;
					case 3:
						switch (cursor) {
							case 0:
								menuState = 9;
								setMessage(messages[45]);
								break;
							case 1:
								menuState = 10;
								setMessage(messages[46]);
								break;
							case 2:
								menuState = 11;
								setMessage(messages[47]);
								break;
							case 3:
								menuState = 12;
								setMessage(messages[48]);
								break;
							case 4:
								menuState = 13;
								setMessage(messages[49]);
								break;

						}
						break;
					case 8:
						switch (cursor) {
							case 0:
								menuState = 4;
								break;
							// Reset clears all three best scores, saves them at once, and returns
							// to the options page.
							case 1: //reset
								bestScore = 0;
								bestNormalMapScore = bestHardScore = 0;
								saveRecordStore("tow_scores");
								menuState = 4;
								break;

						}
						break;
					case 5:

						switch (cursor) {
							case 0:
								menuState = 0;
								break;
							case 1:
								GlyphMetrics.stopAll();
								game.notifyDestroyed();
								break;
						}
						break;
					case 16:
						break;
					case 7:
						switch (cursor) {
							case 0:
								menuState = 4;
								break;
							case 1:
								deleteCampaignRecord();
								campaignStage = -1;
								menuState = 4;
								break;
						}
						break;
					// Pages without their own case, such as the text pages and the score page,
					// return to the page they came from.
					default:
						menuState = previousMenuState;
						break;
				}
			}
			pressedKeys = 0;
		}
		// Bit 29 opens the exit page 5 from any page except the link page.
		if ((pressedKeys & 0x20000000L) != 0 && menuState != 16) {
			menuState = 5;
			pressedKeys = 0;
		}
		if ((pressedKeys & 0x40000000L) != 0) {
			switch (menuState) {
				case 0:
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					menuState = 0;
					break;
				case 8:
				case 7:
				case 14:
				case 15:
					menuState = 4;
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					menuState = 3;
					break;
			}
			pressedKeys = 0;
		}
		// Any page change records the old page and rebuilds the labels, restarting the reveal.
		if (menuState != menuPrev) {
			previousMenuState = menuPrev;
			setMenuState(menuState, true, false);
		}
		if ((pressedKeys & 0x40002L) != 0) {
			// For states flagged in textPages the cursor scrolls text and stops at the ends.
			// Other menus wrap around.
			if (textPages[menuState]) {
				cursor = (byte) Math.max(cursor - 1, 0);
			} else if (cursor >= 0) {
				--cursor;
				if (cursor < 0) {
					cursor = (byte) (menuCount - 1);
				}
			}
			pressedKeys = 0;
		}
		if ((pressedKeys & 0x1000040L) != 0) {
			if (textPages[menuState]) {
				cursor = Math.min(cursor + 1, Math.max(0, menuLines.size() - visibleLines));
			} else if (cursor >= 0) {
				++cursor;
				if (cursor >= menuCount) {
					cursor = 0;
				}
			}
			pressedKeys = 0;
		}


		for (int i = 0; i < activeEffects.size(); ++i) {
			Particle p;
			(p = (Particle) activeEffects.elementAt(i)).update(frameDelta);
			if (!p.alive) {
				activeEffects.removeElement(p);
				--i;
			} else if (p.delay == 0) {
				p.applyGravity(frameDelta);
			}
		}
		for (int i = 0; i < particles.size(); ++i) {
			Particle p;
			(p = (Particle) particles.elementAt(i)).update(frameDelta);
			if (!p.alive) {
				particles.removeElement(p);
				--i;
			}
		}
		// About one flash per second: at 20 ms frames, random(50) is 0 once in 50 frames.
		if (random(1000 / frameDelta) == 0) {
			flashTicks = random(200);
			int x = random(screenWidth);
			// Flashes appear in a band starting 24 pixels below an eighth of the height: y 64..103
			// on a 320-pixel screen.
			int y = (screenHeight >> 3) + random(screenHeight >> 3) + 24;

			particles.addElement(new Particle(x, y, 0, 0, 200 +
			                                  random(200), baseExplosionFrames));
			for (int i = 0; i < 8; ++i) {
				particles.addElement(new Particle(x, y, random(120) - 60, random(120) - 60, 300 +
				                                  random(300), 3287583, 2 + random(2)));
			}
		} else {
			flashTicks = Math.max(flashTicks - frameDelta, -1);
		}
		if (cursor >= 0) {
			if ((selectorTimer += frameDelta) >= 100) {
				selectorFrame = (byte) (++selectorFrame & 3);
				selectorTimer = 0;
			}
		} else {
			if ((animTime += frameDelta) >= 100) {
				animTime = 0;
				--cursor;
				//stop animation
				if (cursor == -(menuCount + 1)) {
					cursor = 0;
				} else if (cursor < 0) {
					spawnMenuLineParticles(true, -cursor - 1);
				}
			}
		}
	}


	/**
	 * Shows tutorial message 85 + step as a banner and moves on, but only when step is the pending
	 * step; returnState is where the banner goes afterwards. Calls for any other step do nothing.
	 */
	static void showTutorialStep(int step, int returnState) {
		if (tutorialStep == step) {
			bannerText = messages[85 + step];
			nextState = 10;
			stateAfterBanner = (byte) returnState;
			tutorialStep++;
			tutorialTimer = 0;
			// After step 6 the tutorial is finished. Setting tutorialStep to -1 means no later
			// step can match.
			if (tutorialStep > 6) {
				tutorialPending = false;
				saveRecordStore("tow_scores");
				tutorialStep = -1;
			}
		}
	}


	/**
	 * Wraps s for an 8-column panel (8 * 24 - 18 = 174 pixels) and sizes the panel to the text, up
	 * to 6 rows. It then works out how many lines fit and resets cursor to the first line. Example
	 * with a 16-pixel font and 5 lines: (100 + 18) / 24 + 1 = 5 rows and (120 - 18) / 20 = 5
	 * visible lines.
	 */
	private static void setMessage(String s) {

		menuColumns = 8;
		wrapText(s, menuColumns * 24 - 18, menuLines);
		menuRows = Math.min((menuLines.size() * (Font.getDefaultFont().getHeight() + 4) +
		                     18) / 24 + 1, 6);
		visibleLines = (menuRows * 24 - 18) / (Font.getDefaultFont().getHeight() + 4);
		cursor = 0;
	}


	/**
	 * Builds shownLabels for page index from optionIds and the generated texts (scores, on and off
	 * states, skill name), then sizes the panel to the widest label and the number of labels.
	 * Example with five labels: (85 - 6 + 18) / 24 + 1 = 5 rows, and menuTextOffset 9 + (120 - 97)
	 * / 2 = 20.
	 */
	private static void setMenuState(byte index, boolean lowered, boolean keepCursor) {
		if (index >= pageLabels.length) {
			return;
		}
		// The number of entries comes from the pageLabels row. Indexes beyond the table are
		// ignored.
		menuCount = (byte) pageLabels[index].length;
		shownLabels = new String[menuCount];

		int labelWidth = 0, maxLabelWidth = 0;
		// The score page fills labels 1, 3 and 5 with digit strings directly; the loop below fills
		// 0, 2 and 4 from optionIds.
		if (index == 2) {
			char bestDigits[] = new char[8];
			char[] normalDigits = new char[8];
			char[] hardDigits = new char[8];
			writeDigits(bestScore, bestDigits, false, 0);
			writeDigits(bestNormalMapScore, normalDigits, false, 0);
			writeDigits(bestHardScore, hardDigits, false, 0);
			shownLabels[1] = new String(bestDigits);
			shownLabels[3] = new String(normalDigits);
			shownLabels[5] = new String(hardDigits);
		} else if (index == 4) {
			pageLabels[index][0] = new StringBuffer().append(messages[21]).append(" ").
			append(SplashCanvas.soundOn ? messages[1] : messages[2]).
			toString();
			pageLabels[index][1] = new StringBuffer().append(messages[22]).append(" ").
			append(vibrationEnabled ? messages[1] : messages[2]).
			toString();
			pageLabels[index][2] = new StringBuffer().append(messages[23]).append(" ").
			append(languageDisplayNames[language]).
			toString();
		} else if (index == 6) {

			pageLabels[index][1] = new StringBuffer().append(messages[21]).append(" ").
			append(SplashCanvas.soundOn ? messages[1] : messages[2]).
			toString();
			pageLabels[index][2] = new StringBuffer().append(messages[22]).append(" ").
			append(vibrationEnabled ? messages[1] : messages[2]).
			toString();
		} else if (index == 1) {
			pageLabels[index][3] = messages[skillNameIds[skillLevel]];
		}
		for (int i = 0; i < menuCount; ++i) {

			// Without a link, page 0 is rebuilt from a fixed list of five messages that leaves out
			// message 6, and the loop ends after its first pass.
			if (index == 0 && !wapLinkPresent) {
				pageLabels[index][0] = messages[4];
				pageLabels[index][1] = messages[5];
				pageLabels[index][2] = messages[7];
				pageLabels[index][3] = messages[8];
				pageLabels[index][4] = messages[9];
				shownLabels[0] = passThrough(pageLabels[index][0]);
				shownLabels[1] = passThrough(pageLabels[index][1]);
				shownLabels[2] = passThrough(pageLabels[index][2]);
				shownLabels[3] = passThrough(pageLabels[index][3]);
				shownLabels[4] = passThrough(pageLabels[index][4]);
				for (int j = 0; j < 5; ++j) {
					if ((labelWidth = measureText(shownLabels[j], false)) > maxLabelWidth) {
						maxLabelWidth = labelWidth;
					}
				}
				break;

			} else if (optionIds[index][i] != 100) {
				pageLabels[index][i] = messages[optionIds[index][i]];
			}
			if (pageLabels[index][i] != null) {
				shownLabels[i] = passThrough(pageLabels[index][i]);
			}
			if ((labelWidth = measureText(shownLabels[i], false)) > maxLabelWidth) {
				maxLabelWidth = labelWidth;
			}
		}
		// The widest label plus 18 pixels of border, in 24-pixel tiles, plus two.
		menuColumns = ((maxLabelWidth + 18) / 24) + 1 + 1;

		menuRows = ((15 + 2) * menuCount - 6 + 18) /
		           24 + 1;
		menuTextOffset = (9) +
		            ((menuRows * 24 - ((17) * menuCount - 6 + 18)) >> 1);
		if (!keepCursor) {
			cursor = -1;
		}
		animTime = 0;
		// With keepCursor false the cursor has just been set to -1, so -cursor - 1 is 0 and only
		// the first line is drawn here. updateMainMenu reveals the remaining lines one by one.
		spawnMenuLineParticles(lowered, keepCursor ? cursor : (-cursor - 1));
	}


	private static void spawnMenuLineParticles(boolean lowered, int index) {
		// The top of the vertically centred panel, plus the centring offset, plus 17 px per line.
		// When lowered, the line is drawn 24 px lower.
		int y = (screenHeight - 24 * menuRows >> 1) + menuTextOffset + 5 + 17 * index +
		        (lowered ? 24 : 0);
		// x starts at the centred label's left edge plus half the current glyph and then adds the
		// width of each earlier glyph.
		int x;
		for (int j = 0; j < shownLabels[index].length(); ++j) {
			if (shownLabels[index].charAt(j) >= 0) {
				x = screenWidth - measureText(shownLabels[index], false) + drawGlyph(null,
				                shownLabels[index].charAt(j), 0, 0) + 1 >> 1;
				for (int i = 0; i < (j); ++i) {
					if (shownLabels[index].charAt(i) >= 0) {
						x += drawGlyph(null, shownLabels[index].charAt(i), 0, 0) + 1;
					} else if (menuState != 2 || index == 0 && index == 2 && index == 4) {
						x += 6;
						Particle p;
						for (int k = 0; k < 3; ++k) {
							p = new Particle(x, y, random(screenWidth) -
							                 (screenWidth >> 1), -(screenHeight >> 2) + random(screenHeight >>
							                                 2), 750 + random(500), hsvToRgb(40, 32, 30 + random(40)), 2 + random(3));
							activeEffects.addElement(p);
						}
						p = (new Particle(x +
						                  Display2.fromFixed(frameScale *
						                                 (-2 + random(5))), y +
						                  Display2.fromFixed(frameScale *
						                                 (-2 + random(5))), 0, 0, 500 + random(500), sparkFrames));
						activeEffects.addElement(p);
					}
				}
			}
		}
	}


    /**
     * Runs one frame of play. Input first, then the wave clock, spawning, enemies, projectiles,
     * towers, cursor, camera and HUD. frameDelta is in milliseconds, and resort forces a depth sort
     * even when no enemy moved.
     */
    private static void updateGame(boolean resort, boolean forceRefresh) {
        // Either key in this mask leaves play for state 7 and remembers the current state in
        // pauseState so it can be resumed.
        if ((pressedKeys & 0x60000000L) != 0L) {
            pauseState = currentState;
            nextState = 7;
        }
        // hudVisibility is a fixed-point factor from 0 to toFixed(1). It ramps over 300 ms in
        // whichever direction hudSlideDirection points and stops once it reaches the end it is
        // heading for.
        if (hudVisibility != Display2.toFixed(1) && hudSlideDirection == 1 || hudVisibility != 0 && hudSlideDirection == -1) {
            slideTime += hudSlideDirection * frameDelta;
            hudVisibility = Math.min(Display2.toFixed(1), Math.max(0, Display2.toFixed(slideTime) / 300));
        }
        int startWave = 0;
        // Key '#' (35) lands on bit 3, the value 8.
        if ((pressedKeys & 8L) != 0L) {
            // calling the next wave early pays out the remaining countdown
            if (waveCountdown != -1 && (tutorialStep == -1 || tutorialStep > 5)) {
                startWave = 1;
                // The bonus is the milliseconds still left times the difficulty percentage. For
                // example, 4000 ms left at 125 gives 5000 points. Challenges always use entry 0.
                score += waveCountdown * REWARD_PERCENT[campaignStage != -1 ? 0 : skillLevel] / 100;
                if (hudVisibility == Display2.toFixed(1)) {
                    for (int n = 0; n < 8; n++) {
                        particles.addElement(new Particle(2 + (GlyphMetrics.imageWidth(scoreIcon) >> 1), 2 + (GlyphMetrics.imageHeight(scoreIcon) >> 1), random(100) - 50, -random(50),
                                200 + random(200), hsvToRgb(212, random(100), 100), 2));
                    }
                }
            }
            pressedKeys = 0L;
        }
        // The countdown stays frozen while tutorial steps 0..5 are pending.
        if (waveCountdown != -1 && (tutorialStep == -1 || tutorialStep > 5)) {
            waveCountdown -= frameDelta;
            if (waveCountdown <= 0) {
                startWave = 1;
            } else {
                // Shown in whole seconds, rounded up as in resetLevel.
                writeDigits((waveCountdown + 999) / 1000, countdownDigits, true, 0);
            }
        }
        if (mapMode == 1 && recalculatePath) {
            trimPending = true;
            recalculatePath = false;
            // pathCells holds 1-based coordinates, hence the -1. The search restarts from the
            // point just past the farthest enemy, so only the route still ahead is rebuilt.
            computePath(nodeGrid[pathCells[Enemy.maxPathIndex + 1][0] - 1][pathCells[Enemy.maxPathIndex + 1][1] - 1], false, false, false);
        }
        if (startWave != 0) {
            if (mapMode == 1) {
                trimPending = true;
                computePath(nodeGrid[pathCells[Enemy.maxPathIndex + 1][0] - 1][pathCells[Enemy.maxPathIndex + 1][1] - 1], false, false, false);
            }
            waveCountdown = -1;
            // Both countdown digits show glyph 36 while a wave runs.
            countdownDigits[1] = 36;
            countdownDigits[0] = 36;
            spawnTimer = 1000;
            waveIndex++;
            // Index 8 is the boss wave. The next start after it begins the next cycle at index 2.
            if (waveIndex == WAVES_PER_LEVEL[level]) {
                bossWave = true;
                // Boss type by cycle: cycle 0 uses WAVE_TYPES[1] = 1, cycle 2 uses WAVE_TYPES[5] =
                // 3, and cycle 5 wraps back to index 1.
                bossType = WAVE_TYPES[(cycle % 5 << 1) + 1];
                if (campaignStage != -1) {
                    bossesReached++;
                }
            } else if (waveIndex > WAVES_PER_LEVEL[level]) {
                bossWave = false;
                // Level stops rising at 5, which keeps it inside tierByLevel. Challenges never
                // change the level.
                if (level <= 4 && campaignStage == -1) {
                    level++;
                }
                waveIndex = 2;
                cycle++;
            }
            // In the campaign, once the stage's last boss has been reached, the preview is no
            // longer changed.
            if (campaignStage == -1 || bossesReached != challengeGoals[Math.max(0, campaignStage)]) {
                // pick the preview image of the following wave
                int next;
                if ((next = waveIndex + 1) == WAVES_PER_LEVEL[level]) {
                    nextWaveIsBoss = true;
                    nextWaveImage = enemyFrames[WAVE_TYPES[(cycle % 5 << 1) + 1]][6];
                } else {
                    nextWaveIsBoss = false;
                    if (next > WAVES_PER_LEVEL[level]) {
                        // When the next cycle moves to a new enemy tier in free play, the preview
                        // image is resolved directly, because enemyFrames still holds the current
                        // tier.
                        if (tierByLevel[Math.min(level, 5)] != tierByLevel[Math.min(level + 1, 5)] && campaignStage == -1) {
                            int imageId;
                            switch (tierByLevel[Math.min(level + 1, 5)]) {
                                case 1:
                                    imageId = 78;
                                    break;
                                case 2:
                                    imageId = 108;
                                    break;
                                case 3:
                                    imageId = 138;
                                    break;
                                default:
                                    imageId = 54;
                                    break;
                            }
                            nextWaveImage = resolve(imageId);
                        } else {
                            nextWaveImage = enemyFrames[WAVE_TYPES[2]][6];
                        }
                    } else if (WAVE_TYPES[next] == 4) {
                        nextWaveImage = enemyFrames[WAVE_TYPES[next]][0];
                    } else {
                        nextWaveImage = enemyFrames[WAVE_TYPES[next]][6];
                    }
                }
            }
            // The exponent counts waves played: 8 per cycle plus waveIndex - 2. Cycle 1, wave 4
            // gives 10, so health is about 1.08 to the 10th, 2.16. The first two waves give -2 and
            // -1, which growth turns into 1.0.
            waveHealth = growth(HEALTH_GROWTH, cycle * (WAVE_TYPES.length - 2) + waveIndex - 2, true);
            waveSpeed = Math.min(Display2.toFixed(60), growth(SPEED_GROWTH, cycle * (WAVE_TYPES.length - 2) + waveIndex - 2, true));
        }
        if (spawnTimer != -1) {
            spawnTimer += frameDelta;
            if (spawnTimer >= 1000) {
                spawnedCount++;
                // Up to 10 enemies per wave, or BOSS_COUNTS[bossType] in a boss wave. The first
                // tick past that limit stops spawning.
                if (spawnedCount <= 10 && (!bossWave || spawnedCount <= BOSS_COUNTS[bossType])) {
                    spawnTimer = 0;
                    Enemy enemy;
                    if (bossWave) {
                        enemies.addElement(enemy = new Enemy(level, bossType));
                    } else {
                        enemies.addElement(enemy = new Enemy(level, WAVE_TYPES[waveIndex]));
                    }
                    entities.addElement(enemy);
                } else {
                    spawnTimer = -1;
                }
                if (spawnedCount == 1) {
                    // The status line names the wave: message 97 for a boss, otherwise 92 + type.
                    // It is cleared at the second spawn.
                    statusText = passThrough(messages[bossWave ? 97 : 92 + WAVE_TYPES[waveIndex]]);
                } else if (spawnedCount == 2) {
                    statusText = null;
                }
            }
        }
        if (enemies.size() > 0) {
            // Reset to 127 before the enemy updates run, whenever there are enemies.
            Enemy.minPathIndex = 127;
        }
        for (int n = 0; n < enemies.size(); n++) {
            Enemy enemy = enemyAt(n);
            enemy.update(frameDelta);
            if (!enemy.active) {
                entities.removeElement(enemy);
                enemies.removeElementAt(n);
                n--;
            }
        }
        // A wave is over once spawning has stopped, every enemy is gone, and at least one was
        // spawned.
        if (spawnTimer == -1 && enemies.size() == 0 && spawnedCount != 0) {
            if (campaignStage != -1 && bossesReached == challengeGoals[campaignStage]) {
                challengeWon = true;
            }
            showTutorialStep(6, 1);
            spawnedCount = 0;
            Enemy.minPathIndex = 0;
            Enemy.maxPathIndex = 0;
            // The next countdown uses the skill delay, or the skill-1 delay in the campaign.
            waveCountdown = waveDelays[campaignStage != -1 ? 1 : skillLevel];
            if (mapMode == 1) {
                computePath(startCell, false, false, false);
            }
            if (!baseDestroyed) {
                // The base regains 2 health per cleared wave, up to 100.
                baseHealth = Math.min(100, baseHealth + 2);
            }
            // Outside the campaign, a boss wave below level 5 opens state 5 with transition kind 0.
            if (bossWave && level <= 4 && campaignStage == -1) {
                nextState = 5;
                transitionKind = 0;
            }
        }
        for (int n = 0; n < projectiles.size(); n++) {
            Attacker projectile = (Attacker) projectiles.elementAt(n);
            projectile.update(frameDelta);
            if (!projectile.active) {
                entities.removeElement(projectile);
                projectiles.removeElementAt(n);
                n--;
            }
        }
        for (int n = 0; n < towers.size(); n++) {
            Tower tower;
            // A target that has gone inactive is dropped before the tower is asked to fire.
            if ((tower = (Tower) towers.elementAt(n)).target != null && !tower.target.active) {
                tower.target = null;
            }
            // When readyToFire reports a shot, the new shot object joins projectiles and the draw
            // list.
            if (tower.readyToFire(frameDelta)) {
                Attacker projectile;
                projectiles.addElement(projectile = new Attacker(tower, tower.target));
                entities.addElement(projectile);
            }
            if (!tower.active) {
                entities.removeElement(tower);
                towers.removeElementAt(n);
                tower.dispose();
                towerGrid[tower.gridX][tower.gridY] = null;
                // Removing a tower on the walled map can open a shorter way, so the route is
                // rebuilt from just past the farthest enemy.
                if (mapMode == 1) {
                    computePath(nodeGrid[pathCells[Enemy.maxPathIndex + 1][0] - 1][pathCells[Enemy.maxPathIndex + 1][1] - 1], false, false, false);
                }
                n--;
            }
        }
        if (mapMode == 1) {
            wasOnPath = onPath;
            onPath = pathIndexGrid[cursorCol][cursorRow] <= Enemy.maxPathIndex + 1 && pathIndexGrid[cursorCol][cursorRow] >= Enemy.minPathIndex;
        }
        Tower previousSelection = selectedTower;
        selectedTower = null;
        if (!buildMode) {
            // Outside build mode: a tower gives state 1, any nonzero cell value gives 4 (this
            // includes road), and an empty cell gives 0.
            if (towerGrid[cursorCol][cursorRow] != null) {
                cursorState = 1;
                selectedTower = towerGrid[cursorCol][cursorRow];
            } else if (cellState[cursorCol][cursorRow] >> 4 != 0 && mapMode == 0 || cellState[cursorCol][cursorRow] != 0) {
                cursorState = 4;
            } else {
                cursorState = 0;
            }
        } else if (towerGrid[cursorCol][cursorRow] == null && cellState[cursorCol][cursorRow] == 0 && playerGold >= Tower.price[Tower.priceIndex(buildPreview.slot, 0)]) {
            // The route test reruns only when forced, when the cursor moves into or out of the
            // enemies' stretch, or when gold has just become enough. cursorState 3 holds until the
            // test passes.
            if (forceRefresh || onPath != wasOnPath || shownGold < Tower.price[Tower.priceIndex(buildPreview.slot, 0)] && playerGold >= Tower.price[Tower.priceIndex(buildPreview.slot, 0)]) {
                cursorState = 3;
            }
            if (cursorState != 2) {
                // The road map needs no route test, so every qualifying cell is valid.
                if (mapMode == 0) {
                    highlightProgress = 0;
                    cursorState = 2;
                } else if (forceRefresh || onPath != wasOnPath || shownGold < Tower.price[Tower.priceIndex(buildPreview.slot, 0)] && playerGold >= Tower.price[Tower.priceIndex(buildPreview.slot, 0)]) {
                    // a tower may only go where the enemies still find a way through
                    int canBuild = 0;
                    if (!onPath && (cursorCol != startCell.x || cursorRow != startCell.y)) {
                        // A trial tower is put into the grid so the search treats the cell as
                        // taken, and it is removed right after.
                        towerGrid[cursorCol][cursorRow] = new Tower(buildPreview.towerEra, buildPreview.slot, (byte) cursorCol, (byte) cursorRow);
                        // The index is capped at pathLength - 2 so that +1 never runs off
                        // pathCells.
                        if (computePath(nodeGrid[pathCells[Math.min(pathLength - 2, Enemy.maxPathIndex + 1)][0] - 1][pathCells[Math.min(pathLength - 2, Enemy.maxPathIndex + 1)][1] - 1],
                                false, true, pathIndexGrid[cursorCol][cursorRow] < Enemy.minPathIndex)) {
                            canBuild = 1;
                        }
                        towerGrid[cursorCol][cursorRow] = null;
                        // This balances towersBuilding for the trial tower.
                        towersBuilding--;
                    } else {
                        canBuild = 0;
                    }
                    if (canBuild != 0) {
                        cursorState = 2;
                        highlightProgress = 0;
                    }
                }
            }
            // A true result from moveTo forces a depth sort this frame.
            if (buildPreview.moveTo(cursorCol, cursorRow)) {
                resort = true;
            }
        } else {
            cursorState = 3;
        }
        if (previousSelection != selectedTower) {
            highlightProgress = 0;
        }
        if (highlightProgress != Display2.toFixed(1)) {
            // The highlight and range circle grow in over 200 ms. They restart whenever the
            // selected tower changes.
            highlightProgress = Math.min(Display2.toFixed(1), highlightProgress + Display2.toFixed(frameDelta) / 200);
        }
        baseIconTimer += frameDelta;
        if (baseIconTimer >= 200) {
            baseIconTimer = 0;
            baseIconFrame = ++baseIconFrame & 3;
        }
        cursorAnimTimer += frameDelta;
        // cursorFrame steps 0..3 every 150 ms; frameSequence turns that into images 0, 1, 2, 1.
        if (cursorAnimTimer >= CURSOR_FRAME_TIMES[cursorFrame]) {
            cursorAnimTimer = 0;
            cursorFrame = ++cursorFrame & 3;
        }
        if (enemies.size() != 0 || resort) {
            sortEntities();
        }
        if (baseHitTimer != -1) {
            // The base-hit shake lasts 200 ms and moves the camera by -20..19 pixels each frame,
            // kept within the map.
            if (baseHitTimer >= 200) {
                baseHitTimer = -1;
            } else {
                baseHitTimer += frameDelta;
                cameraX = Math.min(22 * mapColumns - screenWidth, Math.max(0, cameraX + random(40) - 20));
                cameraY = Math.min(22 * mapRows - screenHeight, Math.max(0, cameraY + random(40) - 20));
            }
        } else if (baseDestroyed) {
            if (campaignStage != -1) {
                bannerText = messages[78 + campaignStage];
                nextState = 10;
                stateAfterBanner = 8;
            } else {
                nextState = 8;
            }
        } else if (challengeWon) {
            // A won challenge shows message 72 + stage, then the stage-won state 11.
            bannerText = messages[72 + campaignStage];
            nextState = 10;
            stateAfterBanner = 11;
        }
        // scroll the camera so the cursor keeps one tile of margin
        if (22 * cursorCol - scrollX < 22) {
            // Moving left, the camera eases at 220 pixels per second but stops where the cursor
            // has one tile of margin, and never goes past 0.
            cameraX = Math.max(Math.max(0, 22 * (cursorCol - 1)), cameraX - SCROLL_SPEED * frameDelta / 1000);
        }
        if (22 * cursorCol - scrollX + 22 > screenWidth - 22) {
            cameraX = Math.min(Math.min(22 * mapColumns - screenWidth, 22 * (cursorCol + 2) - screenWidth), cameraX + SCROLL_SPEED * frameDelta / 1000);
        }
        if (22 * cursorRow - scrollY < 22) {
            cameraY = Math.max(Math.max(0, 22 * (cursorRow - 1)), cameraY - SCROLL_SPEED * frameDelta / 1000);
        }
        if (22 * cursorRow - scrollY + 22 > screenHeight - 22) {
            cameraY = Math.min(Math.min(22 * mapRows - screenHeight, 22 * (cursorRow + 2) - screenHeight), cameraY + SCROLL_SPEED * frameDelta / 1000);
        }
        // During play the drawing offset is one pixel past the camera.
        scrollX = cameraX + 1;
        scrollY = cameraY + 1;
        if (bossWave) {
            bossAnimTimer += frameDelta;
            if (bossAnimTimer >= bossAnimInterval) {
                bossAnimTimer = 0;
                bossAnimFrame = (byte) (++bossAnimFrame % 5);
            }
        }
        // Digit buffers are rewritten only when a value has changed since the last write.
        if (shownGold != playerGold) {
            writeDigits(playerGold, goldDigits, false, 0);
            shownGold = playerGold;
        }
        if (shownScore != score) {
            writeDigits(score, scoreDigits, false, 0);
            shownScore = score;
        }
        firstTileX = Math.max(0, scrollX / 22);
        firstTileY = Math.max(0, scrollY / 22);
        lastTileX = Math.min(mapColumns, (scrollX + screenWidth) / 22 + 1);
        lastTileY = Math.min(mapRows, (scrollY + screenHeight) / 22 + 1);
        // Play particles move, fall under applyGravity, and are removed once they are no longer
        // alive.
        for (int n = 0; n < particles.size(); n++) {
            Particle particle;
            (particle = (Particle) particles.elementAt(n)).update(frameDelta);
            particle.applyGravity(frameDelta);
            if (!particle.alive) {
                particles.removeElement(particle);
                n--;
            }
        }
    }


    private static Enemy enemyAt(int index) {
        return (Enemy) enemies.elementAt(index);
    }


    private static int depthAt(int index) {
        return ((Sprite) entities.elementAt(index)).depth;
    }


    // insertion sort of the draw list by depth
    private static void sortEntities() {
        // Insertion sort keeps equal depths in their current order, so sprites at the same depth
        // keep their drawing order.
        for (int n = 1; n < entities.size(); n++) {
            int pos = n;
            while (depthAt(pos) < depthAt(pos - 1)) {
                Object swapped = entities.elementAt(pos - 1);
                entities.setElementAt(entities.elementAt(pos), pos - 1);
                entities.setElementAt(swapped, pos);
                if (--pos < 1) {
                    break;
                }
            }
        }
    }


    private static short nodeCostAt(int index) {
        return ((Cell) openNodes.elementAt(index)).cost;
    }


    // insertion sort of the open nodes by path cost
    private static void sortOpenList() {
        // Ties keep their order, so of two cells with equal cost the one opened first is expanded
        // first.
        for (int n = 1; n < openNodes.size(); n++) {
            int pos = n;
            while (nodeCostAt(pos) < nodeCostAt(pos - 1)) {
                Object swapped = openNodes.elementAt(pos - 1);
                openNodes.setElementAt(openNodes.elementAt(pos), pos - 1);
                openNodes.setElementAt(swapped, pos);
                if (--pos < 1) {
                    break;
                }
            }
        }
    }


    /**
     * True when the cell lies on the map, border included.
     */
    static boolean isInside(int column, int row) {
        if (column >= 0 && column <= mapColumns - 1 && row >= 0 && row <= mapRows - 1) {
            return true;
        }
        return false;
    }


    /**
     * The anchor is a MIDP Graphics combination, or 0 for top-left. An unlisted anchor draws at
     * top-left after a log line.
     */
    public static void drawAligned(Graphics graphics, int imageId, int x, int y, int anchor) {
        // Image size comes from GlyphMetrics, and the switch turns the anchor point into the
        // top-left corner passed to GlyphMetrics.draw. BOTTOM | HCENTER on a 20 x 10 image at
        // (100, 50) draws from (90, 40).
        int width = GlyphMetrics.imageWidth(imageId);
        int height = GlyphMetrics.imageHeight(imageId);
        switch (anchor) {
            case 0:
            case Graphics.TOP | Graphics.LEFT:
                break;
            case Graphics.HCENTER | Graphics.VCENTER:
                x -= width >> 1;
                y -= height >> 1;
                break;
            case Graphics.VCENTER | Graphics.LEFT:
                y -= height >> 1;
                break;
            case Graphics.VCENTER | Graphics.RIGHT:
                x -= width;
                y -= height >> 1;
                break;
            case Graphics.TOP | Graphics.HCENTER:
                x -= width >> 1;
                break;
            case Graphics.TOP | Graphics.RIGHT:
                x -= width;
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                x -= width >> 1;
                y -= height;
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                y -= height;
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                x -= width;
                y -= height;
                break;
            default:
                System.out.println(new StringBuffer("unknown anchor: ").append(anchor).toString());
                break;
        }
        GlyphMetrics.draw(graphics, imageId, x, y);
    }


    private static void releaseId(int imageId) {
        GlyphMetrics.release(imageId);
    }


    /**
     * A null array is skipped, so ids of a set that was never loaded can be passed without error.
     */
    private static void releaseIds(int[] imageIds) {
        if (imageIds == null) {
            return;
        }
        for (int n = 0; n < imageIds.length; n++) {
            GlyphMetrics.release(imageIds[n]);
        }
    }


    private static void releaseIdGrid(int[][] imageIds) {
        if (imageIds == null) {
            return;
        }
        for (int n = 0; n < imageIds.length; n++) {
            for (int m = 0; m < imageIds[n].length; m++) {
                GlyphMetrics.release(imageIds[n][m]);
            }
        }
    }


    /**
     * Gives SoundThread the board's Graphics through a static helper.
     */
    static Graphics graphicsOf(GameBoard board) {
        return board.getGraphics();
    }


    static int[][] getRingData() {
        return ringData;
    }


    /**
     * Sets the selector step and returns it; SoundThread uses this to wrap the step to 0..3.
     */
    static byte setSelectorFrame(byte value) {
        selectorFrame = value;
        return value;
    }


    static byte nextSelectorFrame() {
        return ++selectorFrame;
    }


    /**
     * Maps raw device key codes to game actions. Every other code, like -21 and -22, gives 0.
     */
    public int mapKeyToAction(int keyCode) {
        // Translated codes map onto GameCanvas actions: -1 UP (bit 1), -2 LEFT (bit 2), -5 RIGHT
        // (bit 5), -6 DOWN (bit 6) and -20 FIRE (bit 8).
        switch (keyCode) {
            case -22:
            case -21:
                return 0;
            case -20:
                return FIRE;
            case -6:
                return DOWN;
            case -5:
                return RIGHT;
            case -2:
                return LEFT;
            case -1:
                return UP;
            default:
                return 0;
        }
    }


    /**
     * Paints the loading screen of state 5 (phase 1) while the main loop runs the loaders and
     * skips drawing. Every 50 ms it steps the selector frame and the 12 rings of ringData.
     */
    private static final class SoundThread extends Thread {
        /**
         * Board to render through; render draws currentState, which is state 5 during phase 1
         * while this thread runs.
         */
        private final GameBoard board;
        /**
         * volatile so that the loop sees the write made by finish on the main thread.
         */
        private volatile boolean finished;
        /**
         * Number of 50 ms ticks since the thread started; the ring ages are derived from it.
         */
        private int ticks;

        SoundThread(GameBoard board, Object unused) {
            this.board = board;
        }

        // stops the loop and waits until the last frame is drawn
        void finish() {
            finished = true;
            try {
                join();
            } catch (InterruptedException e) {
            }
        }

        public void run() {
            while (!finished) {
                // Advances the selector step and wraps it to 0..3 on every tick.
                setSelectorFrame((byte) (nextSelectorFrame() & 3));
                int[][] rings = getRingData();
                ticks++;
                for (int n = 0; n < rings.length; n++) {
                    // Ring n sets off 4 ticks after ring n - 1 and grows 8 px per tick from the
                    // selector, fading from value 100 to 25 over 48 ticks; then it starts again.
                    // A radius of 0 hides it.
                    int age = Math.max(0, ticks - 4 * n) % 48;
                    // Example at tick 20: ring 2 is 12 ticks old, so its radius is 96 and its
                    // value is 100 - 12 * 75 / 47 = 81.
                    rings[n][0] = age * 8;
                    rings[n][2] = 100 - age * 75 / 47;
                }
                // Draws and flushes from this thread, which the main loop does not do for state 5,
                // phase 1.
                board.render(graphicsOf(board));
                board.flushGraphics();
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
