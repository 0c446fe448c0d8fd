import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameBoard extends Display2
{

    static GameBoard instance;
    private static final int[][] costTable;
    private static final int SCROLL_SPEED;
    private static final int[] LEVEL_TIMINGS;
    static final int frameScale;
    private static long pressedKeys;
    private static boolean paused;
    static String[] messages;
    static byte difficulty;
    static boolean isGameOver;
    private static byte nextState;
    private static int frameDelta;
    static TowerWars game;
    static int screenWidth;
    static int screenHeight;
    private static byte campaignSaved;
    private static int[] enemyHp;
    private static int[] enemyCounts;
    static int[] bulletSprites;
    private static int[] explosionFrames;
    private static int[] baseIcons;
    private static int[][] panelFrames;
    static int cursorX;
    static int cursorY;
    private static int[] cursorSprite;
    private static int[] costValues;
    private static int buildTicks;
    private static int hintSprite;
    private static int introY;
    private static byte mapColumns;
    private static byte mapRows;
    static byte[][] basePositions;
    static byte pathLength;
    static short[][] barPositions;
    static Vector activeMonsters;
    static Tower[][] towerGrid;
    private static final byte[] enemyTypeByLevel;
    private static int keyPressTime;
    private static int keyHoldCount;
    private static int scrollX;
    private static int scrollY;
    private static int cursorCol;
    private static int cursorRow;
    private static Boss boss;
    static Vector bulletList;
    static Vector effectList;
    private static Vector entities;
    static boolean musicEnabled;
    private static byte difficulty3;
    private static byte enemyKind;
    static int gold2;
    static int baseHealth;
    static int campaignProgress;
    static int bannerTimer;
    private static int spawnTimer;
    private static final int[] levelCost;
    static int killsThisWave;
    private static byte gameSpeed;
    private static int frameCounter2;
    private static byte menuCursor;
    private static int menuOpenAmount;
    private static int menuCloseAmount;
    private static byte menuDir;
    private static int animTime;
    private static int animStep;
    private static int[] curRangeBar;
    private static int[] curDamageBar;
    private static int[] curRateBar;
    private static int[] curSpeedBar;
    private static int[] backSprites;
    private static int[] hitSprites;
    private static int[] deathSprites;
    private static int[] idleSprites;
    private static int[] nextSpeedBar;
    private static int[] attackSprites;
    private static String towerName;
    private static int[] curPairX;
    private static int[] curPairY;
    private static int[] costPair;
    private static int[] goldPair;
    private static int[] lostPair;
    private static int[] buildQueue;
    private static int[] bonusPair;
    private static String hintText;
    private static byte gameDifficulty;
    private static final byte[] frameOrder;
    private static int blinkTimer;
    private static int blinkFrame;
    private static SoundThread soundThread;
    private static int fadeOffset;
    private static byte phase;
    private static byte bannerPhase;
    private static boolean textShown;
    private static byte animFrame;
    private static int[][] arcData;
    static byte needsReload;
    static int hoverTimer;
    private static int bestScore;
    private static int bestEasyScore;
    private static int bestHardScore;
    private static int firstTileX;
    private static int firstTileY;
    private static int lastTileX;
    private static int lastTileY;
    private static int cameraX2;
    private static int cameraY2;
    private static boolean earthquakeActive;
    private static int[] arcColors;
    private static String line1;
    private static String hintText2;
    static byte campaignStage;
    static Vector particles;

    private static void updateSelection()
    {
        // Upgrading is offered only while the tower's level is below the maximum for its variant
        // and kind. This flag also shifts every menu index below.
        boolean canUpgrade = (towerGrid[cursorCol][cursorRow].level < Tower.maxLevel[towerGrid[cursorCol][cursorRow].variant][
            towerGrid[cursorCol][cursorRow].kind]);

        // The setup runs once, when the menu is entered. It resets both open animations and fills
        // the digit buffers the menu draws.
        if (applyPendingState())
        {
            menuCloseAmount = 0;
            menuOpenAmount = 0;
            animStep = 0;
            animTime = 0;
            menuDir = 1;

            towerName = passThrough(messages[enemyTypeByLevel[towerGrid[cursorCol][cursorRow].kind]]);

            // The stats for a tower's current level sit at its kind's first row plus the level.
            // The next level is one row further on.
            int base = Tower.firstStat[towerGrid[cursorCol][cursorRow].kind] + towerGrid[cursorCol][cursorRow].level;

            writeDigits(Tower.price[base], curRangeBar, false, 0);

            writeDigits(Tower.power[base], curDamageBar, false, 0);

            // This converts range to tile tenths: 11 pixels are subtracted and the rest is divided
            // by the 22-pixel tile. For example, a range of 55 gives 44 * 10 / 22 = 20.
            writeDigits((Tower.range[base] - 11) * 10 / 22, curPairX, true, 0);

            // Shows shots per ten seconds, for example a reload of 500 gives 20. A reload of zero
            // would throw here.
            writeDigits(10000 / Tower.reload[base], curPairY, true, 0);

            // The radius is also shown in tile tenths, for example 33 gives 15.
            writeDigits(Tower.radius[base] * 10 / 22, costPair, true, 0);

            // Half the price is shown next to the demolish option, for example 150 gives 75.
            writeDigits(Tower.price[base] >> 1, buildQueue, false, 0);

            // The buy option exists only outside the campaign (stage -1) and while enemyKind is
            // below 5.
            if ((campaignStage == -1) && (enemyKind < 5))
            {
                writeDigits(levelCost[enemyKind], bonusPair, false, 0);
            }
            else
            {
                // Clears slot 1 first, then uses that zero as the index, so slots 1 and 0 both end
                // up 0.
                bonusPair[(bonusPair[1] = 0)] = 0;
            }

            // Only slots 0 and 2 take digits. Slot 1 of each bar is left as it is.
            curRateBar[0] = curPairX[0];
            curRateBar[2] = curPairX[1];
            curSpeedBar[0] = curPairY[0];
            curSpeedBar[2] = curPairY[1];
            backSprites[0] = costPair[0];
            backSprites[2] = costPair[1];

            if (canUpgrade)
            {
                // Preview of the next level's stats. This is only read when an upgrade exists, so
                // the row is always in range.
                base = Tower.firstStat[towerGrid[cursorCol][cursorRow].kind] + towerGrid[cursorCol][cursorRow].level + 1;

                writeDigits(Tower.price[base], hitSprites, false, 0);

                writeDigits(Tower.power[base], deathSprites, false, 0);

                writeDigits((Tower.range[base] - 11) * 10 / 22, curPairX, true, 0);

                writeDigits(10000 / Tower.reload[base], curPairY, true, 0);

                writeDigits(Tower.radius[base] * 10 / 22, costPair, true, 0);

                idleSprites[0] = curPairX[0];
                idleSprites[2] = curPairX[1];
                nextSpeedBar[0] = curPairY[0];
                nextSpeedBar[2] = curPairY[1];
                attackSprites[0] = costPair[0];
                attackSprites[2] = costPair[1];

                menuCursor = 0;
            }
            else
            {
                menuCursor = 1;
            }
        }

        // Every handled key clears all of pressedKeys, so at most one menu action runs per frame.
        if ((pressedKeys & 0x1000040L) != 0L)
        {
            // The cursor moves only once the menu is fully open.
            if (menuOpenAmount == Display2.toFixed(1))
            {
                menuCursor = (byte)(menuCursor + 1);

                // Indices with an upgrade option are: 0 upgrade, 1 demolish, 2 close, 3 buy.
                // Without it, everything shifts down by one. The last index wraps round to 0.
                if (menuCursor > (canUpgrade ? 2 : 1) + (((campaignStage != -1) || (enemyKind >= 5)) ? 0 : 1))
                {
                    menuCursor = 0;
                }
            }

            pressedKeys = 0L;
        }
        if ((pressedKeys & 0x40002 & 0xFFFFFFFF) != 0L)
        {
            if (menuOpenAmount == Display2.toFixed(1))
            {
                menuCursor = (byte)(menuCursor - 1);

                if (menuCursor < 0)
                {
                    menuCursor = (byte)((canUpgrade ? 2 : 1) + (((campaignStage != -1) || (enemyKind >= 5)) ? 0 : 1));
                }
            }

            pressedKeys = 0L;
        }
        if ((pressedKeys & 0x200100 & 0xFFFFFFFF) != 0L)
        {
            // Confirming is only allowed when the chosen option is affordable
            if (((menuCursor != (byte)(canUpgrade ? 0 : -1)) || (Tower.price[(Tower.firstStat[towerGrid[
                cursorCol][cursorRow].kind] +
                towerGrid[cursorCol][cursorRow].level + 1)] <= gold2)) && ((menuCursor != (byte)(canUpgrade ? 3 : 2)) ||
                (levelCost[enemyKind] <= gold2)))
            {
                // Closing starts the reverse animation. The chosen action waits until both
                // animations are back at zero.
                menuDir = -1;
            }

            pressedKeys = 0L;
        }
        if ((pressedKeys & 0x400L) != 0L)
        {
            menuDir = -1;
            // Puts the cursor on the close option, so this key shuts the menu without acting.
            menuCursor = (byte)(canUpgrade ? 2 : 1);

            pressedKeys = 0L;
        }

        // animTime in ms maps to a fixed-point fraction, so the open and close takes 300 ms. It is
        // clamped to the range 0..1.
        if (((menuOpenAmount != Display2.toFixed(1)) && (menuDir == 1)) || ((menuOpenAmount != 0) && (menuDir == -1)))
        {
            animTime += menuDir * frameDelta;
            menuOpenAmount = Math.min(Display2.toFixed(1),
                Math.max(0, Display2.toFixed(animTime) / 300));
        }
        else if ((menuDir == -1) && (menuCloseAmount == 0))
        {
            // Reached only when fully closed. The cursor index is mapped back to an action using
            // the same layout as the wrap-around above.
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
            else if ((campaignStage == -1) && (menuCursor == (byte)(canUpgrade ? 3 : 2)) && (enemyKind < 5) &&
                (gold2 >= levelCost[enemyKind]))
            {
                nextState = 5;
                bannerPhase = 1;
            }
            else
            {
                nextState = 1;
                // The close option, or an unaffordable choice, only gives feedback.
                triggerFeedback(5, 1);
            }
            hoverTimer = 0;
        }
        // The second panel starts 150 ms into opening. On closing, it starts only once animTime
        // has fallen to 100.
        if (((menuCloseAmount != Display2.toFixed(1)) &&
            (menuDir == 1) &&
            (animTime >= 150)) ||
            ((menuCloseAmount != 0) && ((menuDir == -1) && (animTime <= 100))))
        {
            animStep += menuDir * frameDelta;
            menuCloseAmount = Math.min(Display2.toFixed(1),
                Math.max(0, Display2.toFixed(animStep) / 300));
        }
        draw2(false, false);
    }

    private static void paintWorld(Graphics g)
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

        drawAligned(g, baseIcons[frameOrder[blinkFrame]],
            basePositions[(pathLength - 1)][0] * 22 - scrollX,
            (basePositions[(pathLength - 1)][1] + 1) * 22 - scrollY, 36);

        drawHud(g);

        drawAligned(g, introY, screenWidth >> 1, screenHeight >> 1, 3);

        // Bit 9 of the clock flips every 512 ms and makes the hint blink.
        if ((System.currentTimeMillis() >> 9 & 1L) == 1L)
        {
            drawText(g, cursorSprite, hintText,
                screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 20 - 3,
                false);
        }
    }

    private static void updateGameplay()
    {
        // Entering this state moves on to the next campaign stage and starts the looping track.
        if (applyPendingState())
        {
            GameBoard.gameSpeed = 1;
            GameBoard.campaignStage += 1;
            GameBoard.needsReload = 1;
            GameBoard.musicEnabled = false;

            GlyphMetrics.load(36);
            GlyphMetrics.play(36, true);
        }

        if ((pressedKeys & 0x100L) != 0L)
        {
            // Stage 6 ends the campaign. Its saved record is removed and the best score is kept.
            // Earlier stages save the campaign instead.
            if (GameBoard.campaignStage == 6)
            {
                GameBoard.deleteCampaignRecord();

                if (GameBoard.campaignProgress > GameBoard.bestScore)
                {
                    GameBoard.bestScore = GameBoard.campaignProgress;
                    GameBoard.saveRecordStore("tow_scores");
                }

                GameBoard.nextState = 12;
            }
            else
            {
                GameBoard.saveRecordStore("tow_campaign");
                GameBoard.campaignSaved = 1;
                GameBoard.nextState = 6;
            }

            // Any health or gold still untallied is added at once when the player skips.
            GameBoard.campaignProgress += (GameBoard.gold2 + GameBoard.baseHealth);
            GameBoard.gold2 = (baseHealth = 0);
            pressedKeys = 0L;
        }
        // The tally runs only after the banner has fully opened (killsThisWave at fixed 1).
        if ((killsThisWave == Display2.toFixed(1)) && (gameSpeed == 1))
        {
            // Count the remaining base health, then the gold, into the score
            if (baseHealth > 0)
            {
                // Base health is counted at frameDelta/16 per frame, and gold at frameDelta/32,
                // each at least 1. For example, frameDelta 64 moves 4 health or 2 gold into the
                // score.
                int addedGold = Math.min(
                    Math.max(1, frameDelta >> 4), baseHealth);

                GameBoard.campaignProgress += addedGold;
                GameBoard.baseHealth -= addedGold;
                writeDigits(campaignProgress, goldPair, false, 0);

                for (int i = 0; i < 8; ++i)
                {
                    particles.addElement(new Particle(
                        2 + (GlyphMetrics.width(cursorX) >> 1),
                        2 + (GlyphMetrics.height(cursorX) >> 1),
                        random(100) - 50, -random(50),
                        200 + random(200), hsvToRgb(212,
                        random(100), 100), 2));
                }
            }
            else if (gold2 > 0)
            {
                int addedGold = Math.min(
                    Math.max(1, frameDelta >> 5), gold2);

                GameBoard.campaignProgress += addedGold;
                GameBoard.gold2 -= addedGold;
                writeDigits(campaignProgress, goldPair, false, 0);
                writeDigits(gold2, lostPair, false, 0);

                for (int i = 0; i < 8; ++i)
                {
                    particles.addElement(new Particle(
                        2 + (GlyphMetrics.width(cursorX) >> 1),
                        2 + (GlyphMetrics.height(cursorX) >> 1),
                        random(100) - 50, -random(50),
                        200 + random(200), hsvToRgb(212,
                        random(100), 100), 2));
                }
            }
            else
            {
                // Once both are empty, gameSpeed -1 plays the banner animation backwards.
                GameBoard.gameSpeed = -1;
            }
        }

        for (int i = 0; i < particles.size(); ++i)
        {
            Particle particle;
            (particle = (Particle)particles.elementAt(i)).update(frameDelta);

            if (!particle.alive)
            {
                particles.removeElement(particle);
            }
        }

        blinkTimer += frameDelta;

        // The base icon advances every 200 ms through four frames, picked via frameOrder.
        if (blinkTimer >= 200)
        {
            blinkTimer = 0;
            blinkFrame += 1;
            blinkFrame &= 3;
        }

        // Ease the camera towards the base while the map is larger than the screen
        if ((keyPressTime >= 0) && (keyPressTime <= 22 * mapColumns - screenWidth) &&
            (keyHoldCount >= 0) && (keyHoldCount <= 22 * mapRows - screenHeight))
        {
            int dx = basePositions[pathLength - 1][0] * 22 + 11 - keyPressTime - (screenWidth >> 1);
            int dy = basePositions[pathLength - 1][1] * 22 + 11 - keyHoldCount - (screenHeight >> 1);
            int dist;
            // distScale is the fixed-point share of the remaining distance covered this frame, at
            // SCROLL_SPEED pixels per second. It is capped at 1 so the camera never overshoots. It
            // is 0 when already centred.
            int distScale = (dist = Display2.distance(dx, dy)) != 0 ? Math.min(
                Display2.toFixed(1), Display2.toFixed(SCROLL_SPEED *
                frameDelta / 1000 / dist)) : 0;

            keyPressTime = Math.max(0, Math.min(22 * mapColumns - screenWidth, keyPressTime +
                Display2.fromFixed(dx * distScale)));

            keyHoldCount = Math.max(0, Math.min(22 * mapRows - screenHeight, keyHoldCount +
                Display2.fromFixed(dy * distScale)));

            scrollX = keyPressTime;
            scrollY = keyHoldCount;
        }

        // These are the visible tile bounds for 22-pixel tiles. For example, scrollX 50 with width
        // 176 gives columns 2 up to min(mapColumns, 11).
        firstTileX = Math.max(0, scrollX / 22);
        firstTileY = Math.max(0, scrollY / 22);
        lastTileX = Math.min(mapColumns, (scrollX + screenWidth) / 22 + 1);
        lastTileY = Math.min(mapRows, (scrollY + screenHeight) / 22 + 1);

        if (((killsThisWave != Display2.toFixed(1)) && (gameSpeed == 1)) ||
            ((killsThisWave != 0) && (gameSpeed == -1)))
        {
            frameCounter2 += gameSpeed * frameDelta;
            killsThisWave = Math.min(Display2.toFixed(1),
                Math.max(0, Display2.toFixed(frameCounter2) / 300));
        }
    }

    private static void paintMap(Graphics g)
    {
        // Outside the scrollable area the map is replaced by a black fill.
        if ((keyPressTime >= 0) && (keyPressTime <= 22 * mapColumns - screenWidth) &&
            (keyHoldCount >= 0) && (keyHoldCount <= 22 * mapRows - screenHeight))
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

        // The bolt is drawn before the base icon when it is in the upper half of the screen, and
        // after the icon otherwise, so the icon covers only a high strike.
        if ((earthquakeActive) && (cameraY2 < screenHeight >> 1))
        {
            drawBolt(g, cameraX2, 0, cameraX2,
                cameraY2, 0, 0, cameraY2 / 22 + 1);
        }

        drawAligned(g, baseIcons[frameOrder[blinkFrame]],
            basePositions[(pathLength - 1)][0] * 22 - scrollX,
            (basePositions[(pathLength - 1)][1] + 1) * 22 - scrollY, 36);

        if ((earthquakeActive) && (cameraY2 >= screenHeight >> 1))
        {
            drawBolt(g, cameraX2, 0, cameraX2,
                cameraY2, 0, 0, cameraY2 / 22 + 1);
        }

        for (int i = 0; i < particles.size(); ++i)
        {
            ((Particle)particles.elementAt(i)).draw(g, scrollX, scrollY);
        }

        drawHud(g);

        // The hint shows only once the camera is exactly centred on the base.
        if ((scrollX == basePositions[pathLength - 1][0] * 22 + 11 - (screenWidth >> 1)) &&
            (scrollY == basePositions[pathLength - 1][1] * 22 + 11 - (screenHeight >> 1)))
        {
            drawAligned(g, hintSprite,
                screenWidth >> 1, screenHeight - 14 - 7,
                33);

            if ((System.currentTimeMillis() >> 9 & 1L) == 1L)
            {
                drawText(g, cursorSprite, hintText,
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
            // alpha is the fixed-point fraction i+1 of segments+1. The points are interpolated
            // between the two ends and then jittered.
            int alpha = Display2.toFixed(i + 1) / (segments + 1);

            int xNext = Display2.fromFixed(alpha * x2 + (Display2.toFixed(1) - alpha) * x1) + random(9) - 4;

            int yNext = Display2.fromFixed(alpha * y2 + (Display2.toFixed(1) - alpha) * y1) + random(9) - 4;

            g.drawLine(xPrev - offsetX, yPrev - offsetY, xNext - offsetX, yNext - offsetY);

            xPrev = xNext;
            yPrev = yNext;
        }

        g.drawLine(xPrev - offsetX, yPrev - offsetY, x2 - offsetX, y2 - offsetY);

        // The second pass restarts from the start with fresh jitter, so the two colours trace
        // different paths.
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

    private static void updateWaves()
    {
        if (applyPendingState())
        {
            // The game-over setup clears bullets, effects and the boss from the draw list.
            int i = 0;
            while (bulletList.size() > 0)
            {
                entities.removeElement(getBubble(0));
                bulletList.removeElementAt(0);
            }

            while (effectList.size() > 0)
            {
                entities.removeElement(
                    (Attacker)effectList.elementAt(0));

                effectList.removeElementAt(0);
            }

            if (boss != null)
            {
                entities.removeElement(boss);
            }

            // The path is cut to two points, the second being the base, so later code indexing
            // pathLength - 1 still finds the base.
            basePositions[1][0] = basePositions[pathLength - 1][0];
            basePositions[1][1] = basePositions[pathLength - 1][1];
            pathLength = 2;

            short[] result = barPositions[0];

            barPositions[1][2] = -1;
            result[2] = -1;

            barPositions[1][0] = (short)(basePositions[pathLength - 1][0] * 22 + 11);

            barPositions[1][1] = (short)(basePositions[pathLength - 1][1] * 22 + 11);

            musicEnabled = false;
            gameSpeed = -1;

            // Outside the campaign, the best score is kept per difficulty (0 and 1). In the
            // campaign, it is kept as one score.
            if (campaignStage == -1)
            {
                if ((gameDifficulty == 0) && (campaignProgress > bestEasyScore))
                {
                    bestEasyScore = campaignProgress;
                }
                else if ((gameDifficulty == 1) && (campaignProgress > bestHardScore))
                {
                    bestHardScore = campaignProgress;
                }
            }
            else
            {
                if (campaignProgress > bestScore)
                {
                    bestScore = campaignProgress;
                }
            }

            saveRecordStore("tow_scores");

            GlyphMetrics.load(35);
            GlyphMetrics.play(35, false);
        }

        if ((pressedKeys & 0x100L) != 0L)
        {
            campaignSaved = 0;

            GlyphMetrics.stopAll();

            nextState = 6;
            pressedKeys = 0L;
        }

        // Every tower is demolished each frame, and each one is removed once it is no longer
        // alive. The index steps back after each removal so that no tower is skipped.
        for (int i = 0; i < activeMonsters.size(); ++i)
        {
            Tower tower;
            (tower = (Tower)activeMonsters.elementAt(i)).demolish();

            tower.update(frameDelta);

            if (!((Sprite)tower).alive)
            {
                entities.removeElement(tower);

                activeMonsters.removeElementAt(i);

                tower.dispose();

                towerGrid[tower.gridX][tower.gridY] = null;

                i--;
            }
        }

        for (int i = 0; i < bulletList.size(); ++i)
        {
            Enemy bullet = getBubble(i);
            Sprite sprite = bullet;
            bullet.update(frameDelta);

            // Each finished enemy leaves an explosion within one tile of the base.
            if (!sprite.alive)
            {
                int x = random(22) +
                    basePositions[pathLength - 1][0] * 22 + 11 - 11;
                int y = -random(44) +
                    basePositions[pathLength - 1][1] * 22 + 11 + 11;

                particles.addElement(new Particle(x, y,
                    0, 0,
                    200 + random(200), explosionFrames));

                entities.removeElement(sprite);
                bulletList.removeElementAt(i);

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
            }
        }

        blinkTimer += frameDelta;

        if (blinkTimer >= 200)
        {
            blinkTimer = 0;
            blinkFrame += 1;
            blinkFrame &= 3;
        }

        if ((scrollX == basePositions[pathLength - 1][0] * 22 + 11 - (screenWidth >> 1)) &&
            (scrollY == basePositions[pathLength - 1][1] * 22 + 11 - (screenHeight >> 1)))
        {
            spawnTimer += frameDelta;

            // Once the camera has reached the base, an enemy is spawned every 200 ms. There is a
            // 1-in-8 chance to toggle the strike.
            if (spawnTimer >= 200)
            {
                barPositions[0][0] = (short)random(screenWidth + screenHeight);
                barPositions[0][1] = (short)random(screenWidth + screenHeight);

                Enemy bullet = new Enemy(difficulty3, (byte)random(
                    difficulty3 > 1 ? 5 : 4));

                bulletList.addElement(bullet);
                entities.addElement(bullet);

                spawnTimer = 0;

                if (random(8) == 0)
                {
                    earthquakeActive = (!earthquakeActive);

                    if (earthquakeActive)
                    {
                        cameraX2 = random(screenWidth);
                        cameraY2 = random(screenHeight);
                    }
                }

                if (earthquakeActive)
                {
                    particles.addElement(new Particle(cameraX2 +
                        Display2.fromFixed((random(5) - 2) * frameScale) +
                        scrollX, cameraY2 +
                        Display2.fromFixed((random(5) - 2) * frameScale) +
                        scrollY,
                        0, -random(50),
                        400 + random(200), bulletSprites));
                }
            }
        }
        else
        {
            int dx = basePositions[pathLength - 1][0] * 22 + 11 - keyPressTime - (screenWidth >> 1);
            int dy = basePositions[pathLength - 1][1] * 22 + 11 - keyHoldCount - (screenHeight >> 1);
            int dist;
            int distScale = (dist = Display2.distance(dx, dy)) != 0 ? Math.min(
                Display2.toFixed(1), SCROLL_SPEED *
                frameDelta / 1000 / dist) : 0;

            // The camera snaps to the base when this step would reach it or overshoot it, or when
            // it is already there.
            if ((distScale >= Display2.toFixed(1)) || (distScale == 0))
            {
                keyPressTime = (basePositions[pathLength - 1][0] * 22 + 11 - (screenWidth >> 1));

                keyHoldCount = (basePositions[pathLength - 1][1] * 22 + 11 - (screenHeight >> 1));
            }
            else
            {
                keyPressTime += Display2.fromFixed(dx * distScale);
                keyHoldCount += Display2.fromFixed(dy * distScale);
            }

            scrollX = keyPressTime;
            scrollY = keyHoldCount;
        }

        // Sorting runs after spawning, so the new enemies are drawn in order in the same frame.
        sortDrawables();

        firstTileX = Math.max(0, scrollX / 22);
        firstTileY = Math.max(0, scrollY / 22);
        lastTileX = Math.min(mapColumns, (scrollX + screenWidth) / 22 + 1);
        lastTileY = Math.min(mapRows, (scrollY + screenHeight) / 22 + 1);

        if (((killsThisWave != Display2.toFixed(1)) && (gameSpeed == 1)) ||
            ((killsThisWave != 0) && (gameSpeed == -1)))
        {
            frameCounter2 += gameSpeed * frameDelta;
            killsThisWave = Math.min(Display2.toFixed(1),
                Math.max(0, Display2.toFixed(frameCounter2) / 300));
        }
    }

    private static void paintEndScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawAligned(g, buildTicks, screenWidth >> 1, screenHeight, 33);

        if ((int)(System.currentTimeMillis() >> 9 & 1L) == 1)
        {
            drawText(g, cursorSprite, hintText,
                screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 7, false);
        }
    }

    private static void updateIntro()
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

    private static void paintTransition(Graphics g)
    {
        switch (phase)
        {
        case 0:
        case 2:
            {
                drawScene(g);
                int d = screenHeight + screenWidth;
                g.setColor(hsvToRgb(arcColors[bannerPhase], 100, 25));

                // The four arcs start 90 degrees apart and each sweeps fadeOffset degrees. At -90
                // they cover the whole screen around the corner point 24 pixels from the bottom
                // left.
                g.fillArc(24 - d, screenHeight - 24 - d, d << 1, d << 1, 0, fadeOffset);

                g.fillArc(24 - d, screenHeight - 24 - d, d << 1, d << 1, 90, fadeOffset);

                g.fillArc(24 - d, screenHeight - 24 - d, d << 1, d << 1, 180, fadeOffset);

                g.fillArc(24 - d, screenHeight - 24 - d, d << 1, d << 1, 270, fadeOffset);
                break;
            }
        case 1:
            g.setColor(hsvToRgb(arcColors[bannerPhase], 100, 25));

            g.fillRect(0, 0, screenWidth, screenHeight);

            for (int i = 0; i < 12; ++i)
            {
                if (arcData[i][0] == 0)
                    continue;
                g.setColor(hsvToRgb(arcColors[bannerPhase], 100, arcData[i][2]));

                g.drawArc(
                    24 - arcData[i][0],
                    screenHeight - 24 - arcData[i][0],
                    arcData[i][0] << 1,
                    arcData[i][0] << 1, 0,
                    360);
            }

            drawAligned(g, costValues[animFrame],
                24, screenHeight - 24,
                3);

            g.setColor(16777215);

            g.drawString(messages[52 + bannerPhase],
                screenWidth >> 1, (screenHeight >> 1) - 4 -
                Font.getDefaultFont().getHeight(),
                33);

            g.drawString(line1, screenWidth >> 1,
                screenHeight >> 1,
                33);

            g.drawString(hintText2, screenWidth >> 1, (screenHeight >> 1) + 4 +
                Font.getDefaultFont().getHeight(),
                33);

            if (((System.currentTimeMillis() >> 9 & 1L) == 1L) && (textShown))
            {
                drawText(g, cursorSprite, hintText,
                    screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 3,
                    false);
            }

            break;
        default:
            break;
        }
    }

    private static void updateTransition()
    {
        if (applyPendingState())
        {
            if (soundThread == null)
            {
                soundThread = new SoundThread(instance, null);
            }

            phase = 0;
            fadeOffset = 0;

            // There are two text lines per entry, starting at 54. For example, enemyKind 2 gives
            // lines 60 and 61. bannerPhase 0 uses difficulty3 instead.
            line1 = messages[54 +
                ((bannerPhase != 0 ? enemyKind + 1 : difficulty3 + 1) << 1)];

            hintText2 = messages[54 +
                ((bannerPhase != 0 ? enemyKind + 1 : difficulty3 + 1) << 1) + 1];

            textShown = false;
        }

        switch (phase)
        {
        case 0:
            // This closes in by at least 1 degree per frame, about 150 degrees per second.
            fadeOffset -= Math.max(1, 150 * frameDelta / 1000);

            if (fadeOffset <= -90)
            {
                soundThread.start();

                phase += 1;
                return;
            }

            break;
        case 1:
            // The textShown flag makes the loading below run once, on the first frame the banner
            // is up.
            if (!textShown)
            {
                int i = 0;
                while (effectList.size() > 0)
                {
                    entities.removeElement(
                        (Attacker)effectList.elementAt(0));

                    effectList.removeElementAt(0);
                }

                if (bannerPhase == 0)
                {
                    loadTowerSprites((byte)(difficulty3 + 1));
                }
                else if (bannerPhase == 1)
                {
                    // The cost is paid here, not in the menu. The enemy kind never goes above 5.
                    gold2 -= levelCost[enemyKind];

                    enemyKind = (byte)Math.min(5, ++enemyKind);

                    loadEnemySprites(enemyKind);

                    // Existing towers and the boss are switched to the new enemy kind, so they all
                    // use the same sprites.
                    for (int n = 0; n < activeMonsters.size(); ++n)
                    {
                        ((Tower)activeMonsters.elementAt(n)).setEnemyKind(enemyKind);
                    }

                    if (boss != null)
                    {
                        boss.setEnemyKind(enemyKind);
                    }
                }

                textShown = true;
            }

            if ((pressedKeys & 0x100L) == 0L)
                break;
            // Confirming reopens from 90 degrees and stops the sound thread. A new thread is
            // created on the next entry.
            if (textShown)
            {
                fadeOffset = 90;
                bannerTimer = -1;

                phase += 1;

                if (soundThread != null)
                {
                    soundThread.finish();

                    soundThread = null;
                }
            }

            pressedKeys = 0L;

            return;
        case 2:
            // Phase 2 shrinks the cover back to 0, then play resumes in state 1.
            fadeOffset -= Math.max(1, 150 * frameDelta / 1000);

            if (fadeOffset <= 0)
            {
                nextState = 1;
            }

            break;
        default:
            break;
        }
    }
}
