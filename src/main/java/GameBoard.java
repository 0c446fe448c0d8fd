import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameBoard extends Display2 {

    static GameBoard instance;
    private static final int[][] costTable;
    private static final int[] LEVEL_TIMINGS;
    static final int frameScale;
    private static long heldKeys;
    private static long pressedKeys;
    private static boolean paused;
    static String[] messages;
    static final String[] labels;
    static byte difficulty;
    private static boolean shown;
    static boolean isGameOver;
    private static byte currentState;
    private static byte nextState;
    private static long elapsedTime;
    private static int frameDelta;
    static Random random;
    static TowerWars game;
    static int screenWidth;
    static int screenHeight;
    private static byte cursorCol2;
    private static byte bannerType;
    private static int[] enemyHp;
    private static int[] enemyCounts;
    static int[][] mapTable;
    static int bigSprite;
    static int[] bulletSprites;
    static int gold;
    static int startLives;
    private static int[] buttonX;
    private static int[] baseIcons;
    private static int[][] panelFrames;
    static int cursorX;
    private static int[] cursorSprite;
    private static int[] enemyPathY;
    private static int[] arrowImages;
    private static int bulletCount;
    private static boolean gameOver;
    private static int[] costValues;
    private static int buildTicks;
    private static int incomeRate;
    private static byte mapColumns;
    private static byte mapRows;
    static byte[][] cellState;
    static byte[][] levelMapB;
    static byte[][] basePositions;
    static byte pathLength;
    static Vector[] cellEnemies;
    private static byte currentUnit;
    static Vector activeMonsters;
    static Tower[][] towerGrid;
    private static int keyPressTime;
    private static int keyHoldCount;
    private static int scrollX;
    private static int scrollY;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean buildMode;
    private static final byte[][] mapRowTable;
    private static final byte[][] mapColumnTable;
    private static final byte[] branchLimit;
    private static final byte[] towerDamageBase;
    private static final byte[] enemyLayers;
    private static final byte[] enemyRanges;
    private static final byte[] enemyDamage;
    static byte difficulty2;
    private static byte currentTower;
    static Vector bulletList;
    static Vector effectList;
    private static Vector entities;
    static boolean musicEnabled;
    private static byte campaignLevel;
    private static byte difficulty3;
    private static byte stageStyle;
    static int gold2;
    static int baseHealth;
    static int campaignProgress;
    static int bannerTimer;
    static boolean alertMode;
    static boolean fastForward;
    private static int[] sellValues;
    private static int lastWaveStart;
    private static byte selectedCategory;
    private static byte selectedSubItem;
    private static byte hoverCategory;
    private static int spawnTimer;
    static boolean inMenu;
    static int killsThisWave;
    private static byte gameSpeed;
    private static int frameCounter2;
    private static int[] goldPair;
    private static int[] lostPair;
    private static int[] bottomLabel;
    private static String hintText;
    private static Cell cursorCell;
    private static Cell endCell;
    private static Cell[][] enemyGrid;
    private static byte gameDifficulty;
    private static byte phase;
    static byte needsReload;
    private static String bannerText;
    private static byte countdownLevel;
    private static boolean earthquakeActive;
    static byte campaignStage;
    static byte levelWavesDone;
    private static String[][] helpLines;
    private static boolean advancedUnlocked;
    private static boolean keyboardEnabled;
    private static String appProperty;
    private static int[][] keySequences;
    private static int[] keyProgress;
    private static boolean[] keyMatched;
    private static int selectedWave;
    private static byte pauseState;
    public static boolean debugMode;

    public static GameBoard getInstance(TowerWars game) {
        if (instance == null) {
            instance = new GameBoard(game);
        }
        return instance;
    }

    /**
     * Singleton constructor: it loads the stored options and scores, fixes the logical screen at
     * 240x320, and then scales the shared unit tables in place.
     */
    private GameBoard(TowerWars game) {
        super(game);
        GameBoard.game = game;
        loadRecordStore("tow_options");
        loadRecordStore("tow_scores");
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        width = screenWidth;
        height = screenHeight;
        int row_index;
        int col_index;
        // Scale the shared unit tables to the screen.
        for (row_index = 0; row_index < Enemy.stats.length; row_index++) {
            for (col_index = 0; col_index < Enemy.stats[row_index].length; col_index++) {
                // The result is cast back to byte, so any scaled value outside -128..127 wraps
                // around.
                Enemy.stats[row_index][col_index] = (byte) scale(Enemy.stats[row_index][col_index] * frameScale);
            }
        }
        for (row_index = 0; row_index < Enemy.bounds.length; row_index++) {
            for (col_index = 0; col_index < Enemy.bounds[row_index].length; col_index++) {
                Enemy.bounds[row_index][col_index] = (byte) scale(Enemy.bounds[row_index][col_index] * frameScale);
            }
        }
        for (row_index = 0; row_index < Enemy.speeds.length; row_index++) {
            Enemy.speeds[row_index] = (byte) scale(Enemy.speeds[row_index] * frameScale);
        }
        for (row_index = 0; row_index < Tower.towerStats.length; row_index++) {
            for (col_index = 0; col_index < Tower.towerStats[row_index].length; col_index++) {
                Tower.towerStats[row_index][col_index] = (byte) scale(Tower.towerStats[row_index][col_index] * frameScale);
            }
        }
        for (row_index = 0; row_index < Tower.towerCosts.length; row_index++) {
            for (col_index = 0; col_index < Tower.towerCosts[row_index].length; col_index++) {
                Tower.towerCosts[row_index][col_index] = (byte) scale(Tower.towerCosts[row_index][col_index] * frameScale);
            }
        }
        for (row_index = 0; row_index < Attacker.attackerStats.length; row_index++) {
            // Only columns 3 and 4 of each attacker row are scaled; the other columns are left as
            // they are.
            Attacker.attackerStats[row_index][3] = (byte) scale(Attacker.attackerStats[row_index][3] * frameScale);
            Attacker.attackerStats[row_index][4] = (byte) scale(Attacker.attackerStats[row_index][4] * frameScale);
        }
        for (row_index = 0; row_index < Tower.towerRanges.length; row_index++) {
            Tower.towerRanges[row_index] = scale(Tower.towerRanges[row_index] * frameScale);
        }
        for (row_index = 0; row_index < Tower.towerPower.length; row_index++) {
            Tower.towerPower[row_index] = scale(Tower.towerPower[row_index] * frameScale);
        }
        for (row_index = 0; row_index < Enemy.weights.length; row_index++) {
            Enemy.weights[row_index] = scale(Enemy.weights[row_index] * frameScale);
        }
        for (row_index = 0; row_index < Attacker.attackerRanges.length; row_index++) {
            Attacker.attackerRanges[row_index] = scale(Attacker.attackerRanges[row_index] * frameScale);
        }
        random = new Random();
        GameBoard.incomeRate = resolve(15);
        buildTicks = resolve(22);
        bulletSprites = new int[6];
        for (row_index = 0; row_index < bulletSprites.length; row_index++) {
            bulletSprites[row_index] = resolve(row_index + 451);
        }
        costValues = new int[4];
        for (row_index = 0; row_index < costValues.length; row_index++) {
            costValues[row_index] = resolve(row_index + 459);
        }
        cursorSprite = new int[40];
        for (row_index = 0; row_index < 40; row_index++) {
            cursorSprite[row_index] = resolve(row_index + 177);
        }
        enemyPathY = new int[36];
        for (row_index = 0; row_index < 36; row_index++) {
            enemyPathY[row_index] = resolve(row_index + 217);
        }
        panelFrames = new int[3][3];
        for (row_index = 0; row_index < 3; row_index++) {
            for (col_index = 0; col_index < 3; col_index++) {
                panelFrames[row_index][col_index] = resolve(469 + row_index * 3 + col_index);
            }
        }
        arrowImages = new int[4];
        for (row_index = 0; row_index < 4; row_index++) {
            arrowImages[row_index] = resolve(465 + row_index);
        }
        // The text file name is built from labels[difficulty]; for example, label "en" gives
        // "/text_en.str".
        messages = loadStrings(new StringBuffer("/text_").append(labels[difficulty]).append(".str").toString());
        hintText = passThrough(messages[3]);
        cursorCol2 = 98;
        nextState = 6;
        elapsedTime = GameClock.getTimeIfLoaded();
        // If the WAP-LINK property is absent, advanced options stay locked; the value "no", in any
        // letter case, turns keyboard input off.
        appProperty = game.getAppProperty("WAP-LINK");
        if (appProperty == null) {
            helpLines[0] = new String[5];
            advancedUnlocked = false;
        } else {
            advancedUnlocked = true;
            if (appProperty.toLowerCase().equals("no")) {
                keyboardEnabled = false;
            } else {
                keyboardEnabled = true;
            }
        }
    }

    /**
     * Returns a value in 0..limit-1 for a positive limit. A limit of zero throws
     * ArithmeticException. Math.abs(Integer.MIN_VALUE) stays negative, so in that one case the
     * result can be negative.
     */
    public static int randomBelow(int limit) {
        int value = random.nextInt();
        value = Math.abs(value) % limit;
        return value;
    }

    /**
     * Resets the per-level state before a level starts. A campaignStage of -1 builds a random map;
     * any other value loads that campaign stage.
     */
    private static void resetLevel() {
        musicEnabled = true;
        currentUnit = -1;
        currentTower = -1;
        Enemy.spawnCount = 0;
        alertMode = false;
        fastForward = false;
        buildMode = false;
        earthquakeActive = false;
        inMenu = false;
        gameOver = false;
        bannerTimer = -1;
        keyPressTime = 0;
        keyHoldCount = 0;
        scrollX = 0;
        scrollY = 0;
        spawnTimer = -1;
        gameSpeed = 1;
        killsThisWave = 0;
        frameCounter2 = 0;
        hoverCategory = 0;
        spawnTimer = -1;
        needsReload = 0;
        // These lists are emptied, not replaced, so they must already exist before the first call.
        bulletList.removeAllElements();
        activeMonsters.removeAllElements();
        effectList.removeAllElements();
        entities.removeAllElements();
        baseHealth = 100;
        countdownLevel = -1;
        if (campaignStage == -1) {
            selectedCategory = -1;
            campaignProgress = 0;
            selectedSubItem = 0;
            stageStyle = 0;
            difficulty3 = 0;
            gold2 = 70;
            mapColumns = mapColumnTable[gameDifficulty][difficulty2];
            mapRows = mapRowTable[gameDifficulty][difficulty2];
            // campaignLevel is picked at random from 0..5.
            campaignLevel = (byte) randomBelow(6);
            cellState = new byte[mapColumns][mapRows];
            basePositions = new byte[1][3];
            levelMapB = new byte[mapColumns][mapRows];
            towerGrid = new Tower[mapColumns][mapRows];
            if (gameDifficulty == 0) {
                generatePathPoints();
                cellEnemies = new Vector[pathLength];
                for (int i = 0; i < pathLength; i++) {
                    cellEnemies[i] = new Vector();
                }
            } else if (gameDifficulty == 1) {
                // The wall grid leaves out a one-cell border, so it is two cells smaller than the
                // map in each direction.
                enemyGrid = new Cell[mapColumns - 2][mapRows - 2];
                for (int col = 0; col < mapColumns - 2; col++) {
                    for (int row = 0; row < mapRows - 2; row++) {
                        enemyGrid[col][row] = new Cell(col, row);
                    }
                }
                // The start cell and the end cell both sit on the middle row of the inner grid, at
                // the left and right edges. For 7 map rows that is row (7-2)>>1 = 2.
                cursorCell = enemyGrid[0][mapRows - 2 >> 1];
                endCell = enemyGrid[mapColumns - 3][mapRows - 2 >> 1];
                // Place walls until the start cell still has a way through.
                do {
                    placeWalls(enemyDamage[difficulty2]);
                    // The start cell is cleared after each round of walls, so a wall can never sit
                    // on it; the loop then repeats until findPath succeeds.
                    cellState[cursorCell.x][cursorCell.y] = 0;
                } while (!findPath(cursorCell, true, false, false));
            }
            // The wave-start value comes from sellValues times 4 here, and times 8 for campaign
            // stages.
            lastWaveStart = sellValues[difficulty2] << 2;
            debugMode = true;
        } else {
            if (campaignStage == 0) {
                selectedCategory = -1;
                countdownLevel = 0;
                campaignProgress = 0;
            } else {
                selectedCategory = 1;
            }
            byte stage = campaignStage;
            selectedSubItem = stage;
            stageStyle = stage;
            difficulty3 = stage;
            loadCampaignLevel(campaignStage);
            lastWaveStart = sellValues[1] << 3;
            levelWavesDone = 0;
            bannerText = messages[66 + campaignStage];
            cursorCol2 = 10;
            bannerType = 1;
        }
        setupTerrain(difficulty3);
        setupScenery(stageStyle);
        bulletCount = mapTable[0][6];
        // The value is rounded up to whole thousands for the label; for example, 1500 shows as 2.
        setDigits((lastWaveStart + 999) / 1000, bottomLabel, true, 0);
        setDigits(campaignProgress, goldPair, false, 0);
        setDigits(gold2, lostPair, false, 0);
        GlyphMetrics.setSize(34);
        GlyphMetrics.setEnabled(34, true);
        // This reads row 1 of basePositions, so basePositions needs at least two rows at this
        // point.
        cursorCol = basePositions[1][0];
        cursorRow = basePositions[1][1];
    }

    public final void keyPressed(int keyCode) {
        int keys = keyCode;
        // Device soft keys and arrow codes are remapped to the game's own negative codes before
        // any other handling; keyReleased must use the same mapping.
        switch (keyCode) {
            case -4:
                keys = -5;
                break;
            case -5:
                keys = -20;
                break;
            case -3:
                keys = -2;
                break;
            case -2:
                keys = -6;
                break;
            case -7:
                keys = -22;
                break;
            case -6:
                keys = -21;
                break;
            case -1:
                keys = -1;
        }
        updateKeyProgress(keys);
        int action = keys;
        if (keys < 0) {
            if (keys == -21) {
                // The two soft keys only set the high bits 29 and 30 of pressedKeys and never set
                // heldKeys.
                pressedKeys |= 536870912L;
                return;
            }
            if (keys == -22) {
                pressedKeys |= 1073741824L;
                return;
            }
        }
        if (keys < 0) {
            action = mapKeyToAction(keys);
        }
        // 1 << action is an int shift, so only action values 0..31 land on the intended bit; any
        // other value wraps to a different bit.
        pressedKeys |= 1 << action;
        heldKeys |= 1 << action;
    }

    public final void keyReleased(int keyCode) {
        if (GameClock.isTimeUp()) {
            return;
        }
        int keys = keyCode;
        switch (keyCode) {
            case -4:
                keys = -5;
                break;
            case -5:
                keys = -20;
                break;
            case -3:
                keys = -2;
                break;
            case -2:
                keys = -6;
                break;
            case -7:
                keys = -22;
                break;
            case -6:
                keys = -21;
                break;
            case -1:
                keys = -1;
        }
        int action = keys;
        if (keys < 0) {
            action = mapKeyToAction(keys);
        }
        // This clears the bit that keyPressed set for the same key.
        heldKeys = (heldKeys &= ~(long) (1 << action));
    }

    // Advances each key sequence that matches the pressed key.
    private static void updateKeyProgress(int keyCode) {
        for (int i = 0; i < keySequences.length; i++) {
            if (!keyMatched[i]) {
                // A wrong key restarts that sequence from the beginning; once a sequence is
                // matched, it stops advancing.
                if (keyCode == keySequences[i][keyProgress[i]]) {
                    keyProgress[i]++;
                } else {
                    keyProgress[i] = 0;
                    keyMatched[i] = false;
                }
                if (keyProgress[i] == keySequences[i].length) {
                    keyMatched[i] = true;
                    keyProgress[i] = 0;
                }
            }
        }
    }

    protected final void showNotify() {
        if (!shown) {
            shown = true;
            resetInput();
        }
    }

    /**
     * When the screen is hidden during states 1 to 3, the current state is saved and the game
     * switches to state 7.
     */
    protected final void hideNotify() {
        if (currentState == 1 || currentState == 2 || currentState == 3) {
            pauseState = currentState;
            nextState = 7;
        }
        try {
            selectedWave = savedWave;
            GlyphMetrics.reset();
        } catch (Exception ex) {
        }
        shown = false;
    }

    static void resetInput() {
        pressedKeys = 0L;
        heldKeys = 0L;
        if (selectedWave > 0) {
            GlyphMetrics.setSize(selectedWave);
            GlyphMetrics.setEnabled(selectedWave, true);
        }
    }

    /**
     * Main loop: the state handler runs first, then rendering, and the loop aims for about 20 ms
     * per frame.
     */
    public final void run() {
        GameClock.getTimeIfLoaded();
        while (super.display != null) {
            try {
                long frameTime = GameClock.getTimeIfLoaded();
                long frameStart = frameTime;
                // frameDelta is capped at 200 ms, so a long stall cannot make the game jump far
                // ahead in one frame.
                frameDelta = Math.min((int) (frameTime - elapsedTime), 200);
                elapsedTime = frameStart;
                switch (nextState) {
                    case 0:
                        updateMenu2();
                        break;
                    case 1:
                        handleInput();
                        break;
                    case 2:
                        handleInput2();
                        break;
                    case 3:
                        updateSelection();
                        break;
                    case 4:
                        updateIntro();
                        break;
                    case 5:
                        updateTransition();
                        break;
                    case 6:
                        loadLevelData();
                        break;
                    case 7:
                        updateMenu();
                        break;
                    case 8:
                        updateWaves();
                        break;
                    case 9:
                        updateEffects();
                        break;
                    case 10:
                        updateScroll();
                        break;
                    case 11:
                        updateGameplay();
                        break;
                    case 12:
                        updateScores();
                        break;
                    case 98:
                        handleKeyFlags();
                }
                // Drawing is skipped during phase 1 of the transition state.
                if (currentState != 5 || phase != 1) {
                    render(getGraphics());
                    flushGraphics();
                }
                long renderTime;
                if ((renderTime = GameClock.getTimeIfLoaded() - frameStart) < 20L) {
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

    public final void render(Graphics g) {
        if (super.display == null) {
            return;
        }
        switch (currentState) {
            case 98:
                drawTitle(g);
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
                paintEndScreen(g);
                break;
            case 5:
                paintTransition(g);
                break;
            case 6:
                drawLoading(g);
                break;
            case 7:
                drawByMode(g);
                break;
            case 8:
                paintMap(g);
                break;
            case 9:
                drawMapAndWaves(g);
                break;
            case 10:
                drawPause(g);
                break;
            case 11:
                paintWorld(g);
                break;
            case 12:
                drawScores(g);
                break;
            default:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    private static boolean applyPendingState() {
        // Pending key presses are cleared on a state change, so a key pressed in one state cannot
        // act in the next.
        if (currentState != nextState) {
            currentState = nextState;
            pressedKeys = 0L;
            return true;
        }
        return false;
    }

    private static void gcAndSleep(long millis) {
        try {
            System.gc();
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Computes base raised to exp with a long accumulator. When mod is true, limit is applied
     * after each multiply. An exp of 0 or less returns 1, or limit(1) when mod is true.
     */
    private static int power(int base, int exp, boolean mod) {
        if (exp <= 0) {
            return mod ? limit(1) : 1;
        }
        long result = base;
        for (int i = 0; i < exp - 1; i++) {
            result = result * base;
            if (mod) {
                result = limit(result);
            }
        }
        return (int) result;
    }

    // Carves a random path of straight segments from one map edge to another, retrying until one fits.
    private static void generatePathPoints() {
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        boolean retry = false;
        do {
            retry = false;
            // Each attempt starts from a fresh grid and a fresh path buffer.
            cellState = new byte[mapColumns][mapRows];
            byte[][] path = new byte[mapColumns * mapRows][3];
            int pathIndex = 0;
            boolean done = false;
            int stuckCount = 0;
            int lastDirection = -1;
            int dx = 0;
            int dy = 0;
            // The path starts on a random edge; startX and startY record the outward direction
            // from that edge.
            switch (randomBelow(4)) {
                case 0:
                    path[0][0] = 0;
                    path[0][1] = (byte) randomBelow(mapRows);
                    startX = -1;
                    startY = 0;
                    break;
                case 1:
                    path[0][0] = (byte) (mapColumns - 1);
                    path[0][1] = (byte) randomBelow(mapRows);
                    startX = 1;
                    startY = 0;
                    break;
                case 2:
                    path[0][0] = (byte) randomBelow(mapColumns);
                    path[0][1] = 0;
                    startX = 0;
                    startY = -1;
                    break;
                case 3:
                    path[0][0] = (byte) randomBelow(mapColumns);
                    path[0][1] = (byte) (mapRows - 1);
                    startX = 0;
                    startY = 1;
                    break;
            }
            cellState[path[0][0]][path[0][1]] = -1;
            while (!done) {
                stuckCount++;
                boolean blocked = false;
                int newDirection;
                // A new direction is always different from the previous one, so two segments in a
                // row are never in the same direction.
                do {
                    newDirection = randomBelow(4);
                } while (newDirection == lastDirection);
                // Segment length falls in enemyLayers..enemyRanges-1 for the current difficulty;
                // those two must differ, or randomBelow divides by zero.
                int segmentLen = randomBelow(enemyRanges[difficulty2] - enemyLayers[difficulty2]) + enemyLayers[difficulty2];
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
                    for (int step = 0; step < segmentLen; step++) {
                        // While a step stays inside the one-cell border the path just extends; a
                        // step onto the border ends the path, but only after more than branchLimit
                        // points.
                        if (path[pathIndex][0] + dx <= mapColumns - 2 && path[pathIndex][0] + dx >= 1 &&
                            path[pathIndex][1] + dy <= mapRows - 2 && path[pathIndex][1] + dy >= 1) {
                        } else {
                            if (pathIndex <= branchLimit[difficulty2]) break;
                            switch (newDirection) {
                                case 0: endX = 1; endY = 0; break;
                                case 1: endX = -1; endY = 0; break;
                                case 2: endX = 0; endY = 1; break;
                                case 3: endX = 0; endY = -1; break;
                            }
                            done = true;
                            // pathLength counts the points up to and including the border cell.
                            pathLength = (byte) (pathIndex + 2);
                        }
                        cellState[path[pathIndex][0] + dx][path[pathIndex][1] + dy] = -1;
                        pathIndex++;
                        // A path that reaches towerDamageBase points is thrown away and the whole
                        // attempt is retried.
                        if (pathIndex >= towerDamageBase[difficulty2]) retry = true;
                        path[pathIndex][0] = (byte) (path[pathIndex - 1][0] + dx);
                        path[pathIndex][1] = (byte) (path[pathIndex - 1][1] + dy);
                        if (done) break;
                    }
                }
                // After more than 10 blocked tries in a row, the whole path is regenerated.
                if (stuckCount > 10) {
                    retry = true;
                    break;
                }
            }
            if (!retry) {
                basePositions = new byte[pathLength][3];
                System.arraycopy(path, 0, basePositions, 0, pathLength);
            }
        } while (retry);

        placeWalls((byte) 4);
        buildPath(basePositions, 0, startX, startY, endX, endY);
    }
}
