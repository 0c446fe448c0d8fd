import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameBoard extends Display2
{
    private static final int SCROLL_SPEED;
    private static final int[] VALUE_TABLE;
    private static long pressedKeys;
    static String[] texts;
    static byte currentMode;
    static boolean enabled;
    private static byte currentState;
    private static byte nextState;
    private static int deltaTime;
    static Random random;
    static TowerWars midlet;
    static int viewWidth;
    static int viewHeight;
    private static byte stateAfterMessage;
    private static int[] scratchValues;
    static int[][] enemyImages;
    static int[] imageIds;
    private static int[][] tileImages;
    static int baseImage;
    static int frameImage;
    private static int nextWaveImage;
    private static boolean nextIsBoss;
    private static byte mapColumns;
    private static byte mapRows;
    static byte[][] terrain;
    static byte[][] pathSteps;
    static byte[][] pathPoints;
    static byte pathLength;
    static Vector[] entityLists;
    static Vector towers;
    static Tower[][] towerGrid;
    private static int cameraX;
    private static int cameraY;
    private static int viewX;
    private static int viewY;
    private static int cursorColumn;
    private static int cursorRow;
    private static final int[] BLINK_DURATIONS;
    private static int blinkFrame;
    private static int blinkTimer;
    static byte cursorState;
    private static boolean placingTower;
    private static BuildCursor placement;
    static byte difficulty;
    static final int[] REWARD_PERCENT;
    static Vector enemies;
    static Vector projectiles;
    private static Vector drawList;
    private static final byte[] TIER_BY_LEVEL;
    private static byte level;
    static int gold;
    static int baseHealth;
    static int score;
    static int shownGold;
    static int shownScore;
    static int shakeTimer;
    static boolean gameOver;
    static boolean challengeWon;
    private static final byte[] WAVES_PER_LEVEL;
    private static final int HEALTH_GROWTH;
    private static final int SPEED_GROWTH;
    private static final byte[] WAVE_TYPES;
    private static int[] waveDelays;
    private static int waveCountdown;
    private static byte waveIndex;
    private static byte cycle;
    private static byte spawnedCount;
    private static int spawnTimer;
    static int waveHealth;
    static int waveSpeed;
    static final byte[] BOSS_COUNTS;
    private static int bossAnimInterval;
    private static int bossAnimTimer;
    static byte bossAnimFrame;
    private static byte bossType;
    static boolean bossWave;
    static int fastForward;
    private static byte fastForwardDirection;
    private static int fastForwardTime;
    private static int[] scoreDigits;
    private static int[] goldDigits;
    private static int[] countdownDigits;
    private static String waveTitle;
    static Vector openNodes;
    private static PathNode startNode;
    private static PathNode[][] nodes;
    private static boolean wasOnPath;
    private static boolean onPath;
    private static byte mapMode;
    private static int cursorAnimTimer;
    private static int cursorAnimFrame;
    private static byte menuIndex;
    private static byte stepCounter;
    private static int[][] gridData;
    static byte towerCount;
    static Tower selectedTower;
    static int panelProgress;
    private static String resultMessage;
    private static byte tutorialStep;
    private static int firstVisibleColumn;
    private static int firstVisibleRow;
    private static int lastVisibleColumn;
    private static int lastVisibleRow;
    static byte challenge;
    static byte[] challengeGoals;
    static byte bossesReached;
    static Vector particles;
    private static boolean pathChanged;
    private static byte savedState;
    public static boolean recalculatePath;
    static Hashtable fontIndex;
    static byte[] glyphWidths;
    static byte[] glyphData;
    static int[] glyphOffsets;

    /**
     * Runs one frame of play. Input first, then the wave clock, spawning, enemies, projectiles,
     * towers, cursor, camera and HUD. deltaTime is in milliseconds, and resort forces a depth sort
     * even when no enemy moved.
     */
    private static void updateGame(boolean resort, boolean forceRefresh) {
        // Either key in this mask leaves play for state 7 and remembers the current state in
        // savedState so it can be resumed.
        if ((pressedKeys & 0x60000000L) != 0L) {
            savedState = currentState;
            nextState = 7;
        }
        // fastForward is a fixed-point factor from 0 to toFixed(1). It ramps over 300 ms in
        // whichever direction fastForwardDirection points and stops once it reaches the end it is
        // heading for.
        if (fastForward != Display2.toFixed(1) && fastForwardDirection == 1 || fastForward != 0 && fastForwardDirection == -1) {
            fastForwardTime += fastForwardDirection * deltaTime;
            fastForward = Math.min(Display2.toFixed(1), Math.max(0, Display2.toFixed(fastForwardTime) / 300));
        }
        int startWave = 0;
        if ((pressedKeys & 8L) != 0L) {
            // calling the next wave early pays out the remaining countdown
            if (waveCountdown != -1 && (tutorialStep == -1 || tutorialStep > 5)) {
                startWave = 1;
                // The bonus is the milliseconds still left times the difficulty percentage. For
                // example, 4000 ms left at 50 gives 2000 points. Challenges always use entry 0.
                score += waveCountdown * REWARD_PERCENT[challenge != -1 ? (byte) 0 : difficulty] / 100;
                if (fastForward == Display2.toFixed(1)) {
                    for (int n = 0; n < 8; n++) {
                        particles.addElement(new Particle(2 + (ImageBank.width(baseImage) >> 1), 2 + (ImageBank.height(baseImage) >> 1), randomInt(100) - 50, -randomInt(50),
                                200 + randomInt(200), mixColor(212, randomInt(100), 100), 2));
                    }
                }
            }
            // The key mask is cleared whether or not a wave could be called, so one press never
            // triggers twice.
            pressedKeys = 0L;
        }
        if (waveCountdown != -1 && (tutorialStep == -1 || tutorialStep > 5)) {
            waveCountdown -= deltaTime;
            if (waveCountdown <= 0) {
                startWave = 1;
            } else {
                // This rounds up to whole seconds, so 1 ms left still shows 1 and 1000 ms shows 1.
                setDigits((waveCountdown + 999) / 1000, countdownDigits, true, 0);
            }
        }
        if (mapMode == 1 && recalculatePath) {
            pathChanged = true;
            recalculatePath = false;
            // pathPoints holds 1-based coordinates, hence the -1. The search restarts from the
            // point just past the farthest enemy, so only the route still ahead is rebuilt.
            computePath(nodes[pathPoints[Enemy.maxPathIndex + 1][0] - 1][pathPoints[Enemy.maxPathIndex + 1][1] - 1], false, false, false);
        }
        if (startWave != 0) {
            if (mapMode == 1) {
                pathChanged = true;
                computePath(nodes[pathPoints[Enemy.maxPathIndex + 1][0] - 1][pathPoints[Enemy.maxPathIndex + 1][1] - 1], false, false, false);
            }
            waveCountdown = -1;
            int[] digits = countdownDigits;
            // Both countdown digits are set to index 36 while a wave runs.
            countdownDigits[1] = 36;
            digits[0] = 36;
            spawnTimer = 1000;
            waveIndex++;
            // waveIndex reaching the wave count of the level makes that wave the boss. Going past
            // it ends the cycle.
            if (waveIndex == WAVES_PER_LEVEL[level]) {
                bossWave = true;
                // WAVE_TYPES holds pairs. Entry (cycle % 5) * 2 + 1 is the boss of a cycle, so the
                // boss repeats every five cycles.
                bossType = WAVE_TYPES[(cycle % 5 << 1) + 1];
                if (challenge != -1) {
                    bossesReached++;
                }
            } else if (waveIndex > WAVES_PER_LEVEL[level]) {
                bossWave = false;
                // Level stops rising at 5, which keeps it inside TIER_BY_LEVEL. Challenges never
                // change the level.
                if (level <= 4 && challenge == -1) {
                    level++;
                }
                // After a boss, counting restarts at 2, so later cycles skip the first two slots
                // of WAVE_TYPES.
                waveIndex = 2;
                cycle++;
            }
            // No preview is prepared once a challenge has reached its target boss count.
            if (challenge == -1 || bossesReached != challengeGoals[Math.max(0, challenge)]) {
                // pick the preview image of the following wave
                int next;
                if ((next = waveIndex + 1) == WAVES_PER_LEVEL[level]) {
                    nextIsBoss = true;
                    nextWaveImage = enemyImages[WAVE_TYPES[(cycle % 5 << 1) + 1]][6];
                } else {
                    nextIsBoss = false;
                    if (next > WAVES_PER_LEVEL[level]) {
                        // A preview image is loaded only when the next level moves to another
                        // tier. Otherwise the preview shows the usual enemy sprite.
                        if (TIER_BY_LEVEL[Math.min(level, 5)] != TIER_BY_LEVEL[Math.min(level + 1, 5)] && challenge == -1) {
                            int imageId;
                            switch (TIER_BY_LEVEL[Math.min(level + 1, 5)]) {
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
                            nextWaveImage = loadImage(imageId);
                        } else {
                            nextWaveImage = enemyImages[WAVE_TYPES[2]][6];
                        }
                    } else if (WAVE_TYPES[next] == 4) {
                        nextWaveImage = enemyImages[WAVE_TYPES[next]][0];
                    } else {
                        nextWaveImage = enemyImages[WAVE_TYPES[next]][6];
                    }
                }
            }
            // Growth runs on a step counter that keeps going across cycles, cycle * (length - 2) +
            // waveIndex - 2. If WAVE_TYPES held 12 entries, cycle 1 with waveIndex 3 would give
            // step 11. Speed is capped at toFixed(60).
            waveHealth = growth(HEALTH_GROWTH, cycle * (WAVE_TYPES.length - 2) + waveIndex - 2, true);
            waveSpeed = Math.min(Display2.toFixed(60), growth(SPEED_GROWTH, cycle * (WAVE_TYPES.length - 2) + waveIndex - 2, true));
        }
        if (spawnTimer != -1) {
            spawnTimer += deltaTime;
            // One enemy is spawned per 1000 ms. At most 10 are spawned, or BOSS_COUNTS of the boss
            // type on a boss wave.
            if (spawnTimer >= 1000) {
                // The count also rises on the tick that stops spawning. So spawnedCount stays
                // nonzero until the wave is cleared, and the end-of-wave check relies on that.
                spawnedCount++;
                if (spawnedCount <= 10 && (!bossWave || spawnedCount <= BOSS_COUNTS[bossType])) {
                    spawnTimer = 0;
                    Enemy enemy;
                    if (bossWave) {
                        enemies.addElement(enemy = new Enemy(level, bossType));
                    } else {
                        enemies.addElement(enemy = new Enemy(level, WAVE_TYPES[waveIndex]));
                    }
                    drawList.addElement(enemy);
                } else {
                    spawnTimer = -1;
                }
                // The wave title shows for exactly one spawn interval, from the first spawn to the
                // second.
                if (spawnedCount == 1) {
                    waveTitle = formatText(texts[bossWave ? 97 : 92 + WAVE_TYPES[waveIndex]]);
                } else if (spawnedCount == 2) {
                    waveTitle = null;
                }
            }
        }
        if (enemies.size() > 0) {
            // Setting 127 lets the enemy updates lower minPathIndex to the smallest index any
            // enemy still holds. When there are no enemies, it keeps its last value.
            Enemy.minPathIndex = 127;
        }
        // Stepping n back after a removal keeps the next element from being skipped. The same
        // applies in the loops below.
        for (int n = 0; n < enemies.size(); n++) {
            Enemy enemy = getEnemy(n);
            Entity entity = enemy;
            enemy.update(deltaTime);
            if (!entity.alive) {
                drawList.removeElement(entity);
                enemies.removeElementAt(n);
                n--;
            }
        }
        // A wave is over only when spawning has stopped, no enemy is left and at least one was
        // spawned.
        if (spawnTimer == -1 && enemies.size() == 0 && spawnedCount != 0) {
            if (challenge != -1 && bossesReached == challengeGoals[challenge]) {
                challengeWon = true;
            }
            showBanner(6, 1);
            spawnedCount = 0;
            Enemy.minPathIndex = 0;
            Enemy.maxPathIndex = 0;
            waveCountdown = waveDelays[challenge != -1 ? (byte) 1 : difficulty];
            if (mapMode == 1) {
                computePath(startNode, false, false, false);
            }
            if (!gameOver) {
                // Each cleared wave heals the base by 2, capped at 100.
                baseHealth = Math.min(100, baseHealth + 2);
            }
            // A campaign boss below level 5 opens state 5 with the first menu entry selected.
            if (bossWave && level <= 4 && challenge == -1) {
                nextState = 5;
                menuIndex = 0;
            }
        }
        for (int n = 0; n < projectiles.size(); n++) {
            Projectile projectile = (Projectile) projectiles.elementAt(n);
            Entity entity = projectile;
            projectile.update(deltaTime);
            if (!entity.alive) {
                drawList.removeElement(entity);
                projectiles.removeElementAt(n);
                n--;
            }
        }
        for (int n = 0; n < towers.size(); n++) {
            Tower tower;
            // A target that has died is dropped before readyToFire is asked, so no projectile is
            // aimed at it.
            if ((tower = (Tower) towers.elementAt(n)).target != null && !((Entity) tower.target).alive) {
                tower.target = null;
            }
            if (tower.readyToFire(deltaTime)) {
                Projectile projectile;
                projectiles.addElement(projectile = new Projectile(tower, tower.target));
                drawList.addElement(projectile);
            }
            // A removed tower frees its grid cell. On mode 1 maps it also reopens the route, so
            // the path is rebuilt.
            if (!((Entity) tower).alive) {
                drawList.removeElement(tower);
                towers.removeElementAt(n);
                tower.dispose();
                towerGrid[tower.gridX][tower.gridY] = null;
                if (mapMode == 1) {
                    computePath(nodes[pathPoints[Enemy.maxPathIndex + 1][0] - 1][pathPoints[Enemy.maxPathIndex + 1][1] - 1], false, false, false);
                }
                n--;
            }
        }
        if (mapMode == 1) {
            wasOnPath = onPath;
            // The cursor counts as on the path when its step number lies in the part of the route
            // still ahead of the enemies.
            onPath = pathSteps[cursorColumn][cursorRow] <= Enemy.maxPathIndex + 1 && pathSteps[cursorColumn][cursorRow] >= Enemy.minPathIndex;
        }
        Tower previousSelection = selectedTower;
        selectedTower = null;
        if (!placingTower) {
            if (towerGrid[cursorColumn][cursorRow] != null) {
                cursorState = 1;
                selectedTower = towerGrid[cursorColumn][cursorRow];
            } else if (terrain[cursorColumn][cursorRow] >> 4 != 0 && mapMode == 0 || terrain[cursorColumn][cursorRow] != 0) {
                cursorState = 4;
            } else {
                cursorState = 0;
            }
        } else if (towerGrid[cursorColumn][cursorRow] == null && terrain[cursorColumn][cursorRow] == 0 && gold >= Tower.PRICES[Tower.priceIndex(placement.towerType, 0)]) {
            // The costly path check is redone only when forced, when the cursor crosses the path
            // boundary, or when gold has just become enough.
            if (forceRefresh || onPath != wasOnPath || shownGold < Tower.PRICES[Tower.priceIndex(placement.towerType, 0)] && gold >= Tower.PRICES[Tower.priceIndex(placement.towerType, 0)]) {
                cursorState = 3;
            }
            if (cursorState != 2) {
                if (mapMode == 0) {
                    panelProgress = 0;
                    cursorState = 2;
                } else if (forceRefresh || onPath != wasOnPath || shownGold < Tower.PRICES[Tower.priceIndex(placement.towerType, 0)] && gold >= Tower.PRICES[Tower.priceIndex(placement.towerType, 0)]) {
                    // a tower may only go where the enemies still find a way through
                    int canBuild = 0;
                    // The path test places a trial tower, searches the path, then removes it. It
                    // refuses outright on the live path or on the start node.
                    if (!onPath && (cursorColumn != startNode.column || cursorRow != startNode.row)) {
                        towerGrid[cursorColumn][cursorRow] = new Tower(placement.towerVariant, placement.towerType, (byte) cursorColumn, (byte) cursorRow);
                        // The index is capped at pathLength - 2 so that +1 never runs off
                        // pathPoints.
                        if (computePath(nodes[pathPoints[Math.min(pathLength - 2, Enemy.maxPathIndex + 1)][0] - 1][pathPoints[Math.min(pathLength - 2, Enemy.maxPathIndex + 1)][1] - 1],
                                false, true, pathSteps[cursorColumn][cursorRow] < Enemy.minPathIndex)) {
                            canBuild = 1;
                        }
                        towerGrid[cursorColumn][cursorRow] = null;
                        // This balances towerCount for the trial tower.
                        towerCount--;
                    } else {
                        canBuild = 0;
                    }
                    if (canBuild != 0) {
                        cursorState = 2;
                        panelProgress = 0;
                    }
                }
            }
            if (placement.moveTo(cursorColumn, cursorRow)) {
                resort = true;
            }
        } else {
            cursorState = 3;
        }
        if (previousSelection != selectedTower) {
            panelProgress = 0;
        }
        if (panelProgress != Display2.toFixed(1)) {
            // The info panel slides in over 200 ms. It restarts whenever the selected tower
            // changes.
            panelProgress = Math.min(Display2.toFixed(1), panelProgress + Display2.toFixed(deltaTime) / 200);
        }
        cursorAnimTimer += deltaTime;
        if (cursorAnimTimer >= 200) {
            cursorAnimTimer = 0;
            // & 3 cycles through four frames, and so does the blink below.
            cursorAnimFrame = ++cursorAnimFrame & 3;
        }
        blinkTimer += deltaTime;
        if (blinkTimer >= BLINK_DURATIONS[blinkFrame]) {
            blinkTimer = 0;
            blinkFrame = ++blinkFrame & 3;
        }
        if (enemies.size() != 0 || resort) {
            sortEntities();
        }
        if (shakeTimer != -1) {
            if (shakeTimer >= 200) {
                shakeTimer = -1;
            } else {
                shakeTimer += deltaTime;
                // The shake moves the camera up to 20 px either way each frame, kept inside the
                // map. Tiles are 22 px.
                cameraX = Math.min(22 * mapColumns - viewWidth, Math.max(0, cameraX + randomInt(40) - 20));
                cameraY = Math.min(22 * mapRows - viewHeight, Math.max(0, cameraY + randomInt(40) - 20));
            }
        } else if (gameOver) {
            if (challenge != -1) {
                resultMessage = texts[78 + challenge];
                nextState = 10;
                stateAfterMessage = 8;
            } else {
                nextState = 8;
            }
        } else if (challengeWon) {
            resultMessage = texts[72 + challenge];
            nextState = 10;
            stateAfterMessage = 11;
        }
        // scroll the camera so the cursor keeps one tile of margin
        if (22 * cursorColumn - viewX < 22) {
            cameraX = Math.max(Math.max(0, 22 * (cursorColumn - 1)), cameraX - SCROLL_SPEED * deltaTime / 1000);
        }
        if (22 * cursorColumn - viewX + 22 > viewWidth - 22) {
            cameraX = Math.min(Math.min(22 * mapColumns - viewWidth, 22 * (cursorColumn + 2) - viewWidth), cameraX + SCROLL_SPEED * deltaTime / 1000);
        }
        if (22 * cursorRow - viewY < 22) {
            cameraY = Math.max(Math.max(0, 22 * (cursorRow - 1)), cameraY - SCROLL_SPEED * deltaTime / 1000);
        }
        if (22 * cursorRow - viewY + 22 > viewHeight - 22) {
            cameraY = Math.min(Math.min(22 * mapRows - viewHeight, 22 * (cursorRow + 2) - viewHeight), cameraY + SCROLL_SPEED * deltaTime / 1000);
        }
        viewX = cameraX + 1;
        viewY = cameraY + 1;
        if (bossWave) {
            bossAnimTimer += deltaTime;
            if (bossAnimTimer >= bossAnimInterval) {
                bossAnimTimer = 0;
                bossAnimFrame = (byte) (++bossAnimFrame % 5);
            }
        }
        if (shownGold != gold) {
            setDigits(gold, goldDigits, false, 0);
            shownGold = gold;
        }
        if (shownScore != score) {
            setDigits(score, scoreDigits, false, 0);
            shownScore = score;
        }
        // The visible tile range gets +1 so that a partly shown last tile is still drawn. It is
        // clamped to the map size.
        firstVisibleColumn = Math.max(0, viewX / 22);
        firstVisibleRow = Math.max(0, viewY / 22);
        lastVisibleColumn = Math.min(mapColumns, (viewX + viewWidth) / 22 + 1);
        lastVisibleRow = Math.min(mapRows, (viewY + viewHeight) / 22 + 1);
        for (int n = 0; n < particles.size(); n++) {
            Particle particle;
            (particle = (Particle) particles.elementAt(n)).update(deltaTime);
            particle.animate(deltaTime);
            if (!particle.alive) {
                particles.removeElement(particle);
                n--;
            }
        }
    }

    private static Enemy getEnemy(int index) {
        return (Enemy) enemies.elementAt(index);
    }

    private static int depthAt(int index) {
        return ((Entity) drawList.elementAt(index)).depth;
    }

    // insertion sort of the draw list by depth
    private static void sortEntities() {
        for (int n = 1; n < drawList.size(); n++) {
            int pos = n;
            while (depthAt(pos) < depthAt(pos - 1)) {
                Object swapped = drawList.elementAt(pos - 1);
                drawList.setElementAt(drawList.elementAt(pos), pos - 1);
                drawList.setElementAt(swapped, pos);
                if (--pos < 1) {
                    break;
                }
            }
        }
    }

    private static short nodeCostAt(int index) {
        return ((PathNode) openNodes.elementAt(index)).cost;
    }

    // insertion sort of the open nodes by path cost
    private static void sortNodes() {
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

    static boolean isInside(int column, int row) {
        if (column >= 0 && column <= mapColumns - 1 && row >= 0 && row <= mapRows - 1) {
            return true;
        }
        return false;
    }

    /**
     * The anchor values are MIDP Graphics combinations, such as 20 = TOP|LEFT, 3 = HCENTER|VCENTER
     * and 40 = BOTTOM|RIGHT. An unlisted anchor draws at top-left after a log line.
     */
    public static void drawImage(Graphics graphics, int imageId, int x, int y, int anchor) {
        int width = ImageBank.width(imageId);
        int height = ImageBank.height(imageId);
        switch (anchor) {
            case 0:
            case 20:
                break;
            case 3:
                x -= width >> 1;
                y -= height >> 1;
                break;
            case 6:
                y -= height >> 1;
                break;
            case 10:
                x -= width;
                y -= height >> 1;
                break;
            case 17:
                x -= width >> 1;
                break;
            case 24:
                x -= width;
                break;
            case 33:
                x -= width >> 1;
                y -= height;
                break;
            case 36:
                y -= height;
                break;
            case 40:
                x -= width;
                y -= height;
                break;
            default:
                System.out.println(new StringBuffer("fuck:").append(anchor).toString());
                break;
        }
        ImageBank.draw(graphics, imageId, x, y);
    }

    private static void releaseImage(int imageId) {
        ImageBank.release(imageId);
    }

    private static void releaseImages(int[] imageIds) {
        if (imageIds == null) {
            return;
        }
        for (int n = 0; n < imageIds.length; n++) {
            ImageBank.release(imageIds[n]);
        }
    }

    private static void releaseImageTable(int[][] imageIds) {
        if (imageIds == null) {
            return;
        }
        for (int n = 0; n < imageIds.length; n++) {
            for (int m = 0; m < imageIds[n].length; m++) {
                ImageBank.release(imageIds[n][m]);
            }
        }
    }

    static Graphics graphicsOf(GameBoard board) {
        return ((GameCanvas) board).getGraphics();
    }

    static int[][] getGridData() {
        return gridData;
    }

    static byte setStepCounter(byte value) {
        stepCounter = value;
        return value;
    }

    static byte nextStep() {
        return ++stepCounter;
    }

    // each glyph is stored as a list of horizontal or vertical strokes
    private static void loadFont() {
        try {
            // The layout is an int byte length, a short glyph count, then for each glyph a header
            // and a stroke list, and finally one char per glyph in glyph order. On any error the
            // font arrays may be left partly filled.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/fnt.pak"));
            int dataLength = stream.readInt();
            short glyphCount = stream.readShort();
            glyphWidths = new byte[glyphCount];
            glyphData = new byte[dataLength];
            glyphOffsets = new int[glyphCount];
            fontIndex = new Hashtable<>(glyphCount);
            int offset = 0;
            for (int n = 0; n < glyphCount; n++) {
                glyphOffsets[n] = offset;
                int header = stream.readByte() & 0xff;
                // The low nibble stores the width minus 1, so widths run from 1 to 16.
                glyphWidths[n] = (byte) ((header & 0xf) + 1);
                int strokes = stream.readByte() & 0xff;
                glyphData[offset++] = (byte) strokes;
                for (int s = 0; s < strokes; s++) {
                    glyphData[offset++] = stream.readByte();
                    glyphData[offset++] = stream.readByte();
                }
            }
            for (int n = 0; n < glyphCount; n++) {
                fontIndex.put(new StringBuffer().append(stream.readChar()).toString(), new Short((short) n));
            }
            stream.close();
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Draws one glyph and returns its advance width. A null graphics only measures. Characters not
     * in the font use glyph 99.
     */
    private static final int drawChar(Graphics graphics, char ch, int x, int y) {
        if (fontIndex == null) {
            loadFont();
        }
        Object entry = fontIndex.get(new StringBuffer().append(ch).toString());
        short glyph = 99;
        if (entry != null) {
            glyph = (Short) entry;
        }
        if (graphics != null) {
            int thickness = 1;
            for (int s = 0; s < glyphData[glyphOffsets[glyph]]; s++) {
                // In the first stroke byte, the high nibble is the x offset and the low nibble is
                // the y offset. In the second byte, bit 0 picks vertical and the remaining bits
                // give the length.
                int dx = (glyphData[glyphOffsets[glyph] + s * 2 + 1] & 0xff) >> 4;
                int dy = glyphData[glyphOffsets[glyph] + s * 2 + 1] & 0xf;
                int length = glyphData[glyphOffsets[glyph] + s * 2 + 2] >> 1;
                if ((glyphData[glyphOffsets[glyph] + s * 2 + 2] & 1) == 0) {
                    graphics.fillRect(x + dx, y + dy, length + thickness, thickness);
                } else {
                    graphics.fillRect(x + dx, y + dy, thickness, length + thickness);
                }
            }
        }
        return glyphWidths[glyph];
    }

    /**
     * Maps raw device key codes to action codes. Every other code, like -21 and -22, gives 0.
     */
    public int gameActionCode(int keyCode) {
        switch (keyCode) {
            case -22:
            case -21:
                return 0;
            case -20:
                return 8;
            case -6:
                return 6;
            case -5:
                return 5;
            case -2:
                return 2;
            case -1:
                return 1;
            default:
                return 0;
        }
    }
}
