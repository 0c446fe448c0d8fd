import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameBoard
        extends Display2 {
    private static final int[] LEVEL_TIMINGS;

    private static long pressedKeys;
    private static boolean paused;
    static String[] messages;
    private static byte nextState;
    private static int frameDelta;
    static TowerWars game;

    static int screenWidth;
    static int screenHeight;
    static int bigSprite;
    static int[][] slotIcons;
    static int[] goldRewards;
    private static int[] baseIcons;
    private static int[][] panelFrames;
    private static final int[][] costTable;
    private static int[][] buttonImages;
    static int baseLives;
    private static int hpIcon;
    private static int buildDelay;
    private static int hitCount;
    private static int repairCost;
    private static int rangeBonus;
    private static int[] enemyTypes;
    private static int emptyIcon;
    private static int hoverTower;
    private static int[] cursorSprite;
    static byte[][] basePositions;
    static byte pathLength;
    static Tower[][] towerGrid;

    private static final byte[] enemyTypeByLevel;
    private static int scrollX;
    private static int scrollY;
    private static int cursorCol;
    private static int cursorRow;
    private static int animFrame2;
    private static boolean buildMode;
    private static Boss boss;
    private static Vector entities;

    private static byte kind;
    static int gold2;
    static int bannerTimer;
    private static final int[] levelCost;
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
    private static String helpText;
    private static String aboutText;
    private static String errorText;
    private static String buttonText;
    private static int[] curPairX;
    private static int[] curPairY;
    private static int[] costPair;
    private static int[] buildQueue;
    private static int[] bonusPair;
    private static final byte[] frameOrder;
    private static int blinkFrame;
    static byte campaignStage;

    // Draws the map with the 3x3 build grid and the info panel of the selected tower type.
    private static void drawBuildMenu(Graphics graphics) {
        drawMap(graphics);
        for (int i = 0; i < entities.size(); ++i) {
            Sprite sprite;
            if (!(sprite = (Sprite) entities.elementAt(i)).isVisible(scrollX, scrollY, screenWidth, screenHeight)) continue;
            sprite.draw(graphics, scrollX, scrollY);
        }
        // The base icon sits at the last path node, so pathLength must be at least 1. Tiles are 22
        // px, and the row index is taken one tile lower.
        drawAligned(graphics, baseIcons[frameOrder[blinkFrame]], basePositions[pathLength - 1][0] * 22 - scrollX, (basePositions[pathLength - 1][1] + 1) * 22 - scrollY, 36);
        drawHud(graphics);
        // Spare height above 220 px is split into thirds and used as spacing. It is negative on
        // screens shorter than 220 px.
        int gapFixed = (Display2.toFixed(screenHeight - 220) - 0) / 3;
        // panels slide in from the right edge as the open amount goes from 0 to one (fixed point)
        int gridX = Display2.fromFixed(screenWidth * (Display2.toFixed(1) - menuOpenAmount) + menuOpenAmount * (screenWidth - 100 + 9) + Display2.toFixed(5) / 10);
        int gridY = 20 + Display2.fromFixed(gapFixed);
        drawNineSlice(graphics, buttonImages, 20, gridX, gridY, 5, 5, false, false);
        // Cells are 26 px apart, inside a 9 px border plus 4 px padding. Slot i is at column i % 3
        // and row i / 3.
        for (int i = 0; i < 9; ++i) {
            drawAligned(graphics, enemyTypes[i], gridX + 9 + 4 + 26 * (i % 3), gridY + 9 + 4 + 26 * (i / 3), 0);
            // A maxLevel of -1 marks a slot this kind cannot build. It gets the empty overlay and
            // no number badge.
            if (Tower.maxLevel[kind][i] == -1) {
                drawAligned(graphics, emptyIcon, gridX + 9 + 4 + 26 * (i % 3) + 1, gridY + 9 + 4 + 26 * (i / 3) + 1, 0);
                continue;
            }
            drawAligned(graphics, cursorSprite[i + 1], gridX + 9 + 4 + 26 * (i % 3) + 22 - 1, gridY + 9 + 4 + 26 * (i / 3) + 22 - 1, 40);
        }
        // The highlight is offset by animFrame2, so it moves as that value changes.
        drawAligned(graphics, hoverTower, gridX + 9 + 4 + 26 * (menuCursor % 3) + 16 - animFrame2, gridY + 9 + 4 + 26 * (menuCursor / 3) + 16 - animFrame2, 0);
        int infoLeft;
        // The info panel uses menuCloseAmount, which trails menuOpenAmount, so it slides in after
        // the grid.
        int infoX = infoLeft = Display2.fromFixed(screenWidth * (Display2.toFixed(1) - menuCloseAmount) + menuCloseAmount * (screenWidth - 160 + 9) + Display2.toFixed(5) / 10);
        // The info panel starts 100 px below the grid, plus one more third of the spare height.
        int infoY = gridY + (100 + Display2.fromFixed(gapFixed));
        drawNineSlice(graphics, buttonImages, 20, infoX, infoY, 8, 4, false, false);
        byte spriteIndex = (byte) (Tower.typeOffset[kind] + menuCursor);
        byte frame = (byte) (Tower.usesAltFrame[spriteIndex] ? 2 : 0);
        // Slot 8 is drawn without the bigSprite backdrop behind its icon.
        if (menuCursor != 8) {
            drawAligned(graphics, bigSprite, infoX + 9 + 3 + 11, infoY + 80 - 9, 33);
        }
        drawAligned(graphics, slotIcons[menuCursor][frame], infoX + 9 + 3 + 11 + Tower.iconOffsetX[spriteIndex][frame], infoY + 80 - 9 - (GlyphMetrics.imageHeight(bigSprite) >> 1) + Tower.iconOffsetY[spriteIndex][frame], 3);
        infoY += 11;
        // This is a negative quarter of two units. It pulls each stat line slightly above a plain
        // 12 px step.
        int lineGapFixed = (Display2.toFixed(-2) - 0) / 4;
        drawText(graphics, cursorSprite, towerName, infoX + 3 + 9, infoY, true);
        // the price blinks while the player cannot afford it
        if (Tower.cost[Tower.statIndex[menuCursor]] <= gold2 || (System.currentTimeMillis() >> 9 & 1L) == 1L) {
            drawGlyphs(graphics, cursorSprite, curRangeBar, infoX + 3 + 9, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) + 2, false);
            drawAligned(graphics, baseLives, infoX + 3 + 9 + measureGlyphs(cursorSprite, curRangeBar, false) + 3, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))), 0);
        }
        // The icon column keeps at least 7 px clear of the tower picture. Otherwise it sits a
        // fixed distance from the panel's right edge.
        int iconX = Math.max(infoX + 9 + 3 + 22 + 7, infoLeft + 160 - 3 - 9 - 3 - 30 - 12);
        drawAligned(graphics, hpIcon, iconX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))), 0);
        drawAligned(graphics, buildDelay, iconX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 2, 0);
        drawAligned(graphics, hitCount, iconX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 3, 0);
        drawAligned(graphics, repairCost, iconX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 4, 0);
        // Stat values are right-aligned against this x, each shifted left by its own measured
        // width.
        int valueRight = infoLeft + 160 - 3 - 9;
        infoY += 2;
        drawGlyphs(graphics, cursorSprite, curDamageBar, valueRight - measureGlyphs(cursorSprite, curDamageBar, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))), false);
        drawGlyphs(graphics, cursorSprite, curRateBar, valueRight - measureGlyphs(cursorSprite, curRateBar, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 2, false);
        drawGlyphs(graphics, cursorSprite, curSpeedBar, valueRight - measureGlyphs(cursorSprite, curSpeedBar, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 3, false);
        drawGlyphs(graphics, cursorSprite, backSprites, valueRight - measureGlyphs(cursorSprite, backSprites, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 4, false);
        // red scanline overlay while a banner is shown
        if (bannerTimer != -1) {
            graphics.setColor(8912896);
            // Every third row gets a line, covering the screen down to the last full group of
            // three.
            for (int i = 0; i < screenHeight / 3; ++i) {
                graphics.drawLine(0, i * 3, screenWidth, i * 3 + 1);
            }
            return;
        }
    }

    // Handles keys in the build menu and animates its panels.
    private static void handleInput2() {
        byte previousCursor = menuCursor;
        // When a pending state is applied, the menu restarts closed and opening, with the cursor
        // on slot 0 and no tower chosen. Setting previousCursor to -1 forces the texts and numbers
        // below to be rebuilt even if the cursor stays on 0.
        if (applyPendingState()) {
            menuCloseAmount = 0;
            menuOpenAmount = 0;
            animStep = 0;
            animTime = 0;
            menuDir = 1;
            menuCursor = 0;
            boss = null;
            previousCursor = -1;
        }
        // These nine bits pick slots 0 to 8 directly. A pick counts only for an available slot and
        // only once the grid is fully open. The bits are cleared either way, so an ignored press
        // is not kept for a later frame.
        if ((pressedKeys & 131072L) != 0L) {
            if (Tower.maxLevel[kind][0] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 0;
                    menuDir = -1;
                    // This Boss only marks that a choice was made. A fresh one is built when the
                    // close animation ends.
                    boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 262144L) != 0L) {
            if (Tower.maxLevel[kind][1] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 1;
                    menuDir = -1;
                    boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 524288L) != 0L) {
            if (Tower.maxLevel[kind][2] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 2;
                    menuDir = -1;
                    boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 1048576L) != 0L) {
            if (Tower.maxLevel[kind][3] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 3;
                    menuDir = -1;
                    boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 2097152L) != 0L) {
            if (Tower.maxLevel[kind][4] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 4;
                    menuDir = -1;
                    boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 4194304L) != 0L) {
            if (Tower.maxLevel[kind][5] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 5;
                    menuDir = -1;
                    boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 8388608L) != 0L) {
            if (Tower.maxLevel[kind][6] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 6;
                    menuDir = -1;
                    boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 16777216L) != 0L) {
            if (Tower.maxLevel[kind][7] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 7;
                    menuDir = -1;
                    boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 33554432L) != 0L) {
            if (Tower.maxLevel[kind][8] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuCursor = 8;
                    menuDir = -1;
                    boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        // This key confirms the highlighted slot, under the same rules as the direct picks.
        if ((pressedKeys & 256L) != 0L) {
            if (Tower.maxLevel[kind][menuCursor] != -1) {
                if (menuOpenAmount == Display2.toFixed(1)) {
                    menuDir = -1;
                    boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                }
            }
            pressedKeys = 0L;
        }
        // This key closes the menu without a choice. boss stays null, so nothing is built when the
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
                } while (Tower.maxLevel[kind][menuCursor] == -1);
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 4L) != 0L) {
            if (menuOpenAmount == Display2.toFixed(1)) {
                do {
                    if (menuCursor % 3 == 0) {
                        menuCursor += 2;
                        continue;
                    }
                    --menuCursor;
                } while (Tower.maxLevel[kind][menuCursor] == -1);
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 64L) != 0L) {
            if (menuOpenAmount == Display2.toFixed(1)) {
                do {
                    if (menuCursor / 3 == 2) {
                        menuCursor -= 6;
                        continue;
                    }
                    menuCursor += 3;
                } while (Tower.maxLevel[kind][menuCursor] == -1);
            }
            pressedKeys = 0L;
        }
        if ((pressedKeys & 2L) != 0L) {
            if (menuOpenAmount == Display2.toFixed(1)) {
                do {
                    if (menuCursor / 3 == 0) {
                        menuCursor += 6;
                        continue;
                    }
                    menuCursor -= 3;
                } while (Tower.maxLevel[kind][menuCursor] == -1);
            }
            pressedKeys = 0L;
        }
        // These are rebuilt only when the cursor changes. Example: a range of 66 becomes (66 - 11)
        // * 10 / 22 = 25, a reloadTime of 500 becomes 10000 / 500 = 20, and a speed of 44 becomes
        // 44 * 10 / 22 = 20.
        if (previousCursor != menuCursor) {
            towerName = passThrough(messages[enemyTypeByLevel[menuCursor]]);
            writeDigits(Tower.cost[Tower.statIndex[menuCursor]], curRangeBar, false, 0);
            writeDigits(Tower.damage[Tower.statIndex[menuCursor]], curDamageBar, false, 0);
            writeDigits((Tower.range[Tower.statIndex[menuCursor]] - 11) * 10 / 22, curPairX, true, 0);
            writeDigits(10000 / Tower.reloadTime[Tower.statIndex[menuCursor]], curPairY, true, 0);
            writeDigits(Tower.speed[Tower.statIndex[menuCursor]] * 10 / 22, costPair, true, 0);
            // Only entries 0 and 2 of each stat bar are overwritten with the two formatted digits.
            // Entry 1 is left as set elsewhere.
            curRateBar[0] = curPairX[0];
            curRateBar[2] = curPairX[1];
            curSpeedBar[0] = curPairY[0];
            curSpeedBar[2] = curPairY[1];
            backSprites[0] = costPair[0];
            backSprites[2] = costPair[1];
        }
        // The open amount is animTime scaled to fixed point over 300 and clamped to [0, one]. Once
        // it reaches the end in the current direction, it stops changing.
        if (menuOpenAmount != Display2.toFixed(1) && menuDir == 1 || menuOpenAmount != 0 && menuDir == -1) {
            menuOpenAmount = Math.min(Display2.toFixed(1), Math.max(0, Display2.toFixed(animTime += menuDir * frameDelta) / 300));
        } else if (menuDir == -1 && menuCloseAmount == 0) {
            nextState = 1;
            if (boss != null) {
                buildMode = true;
                boss = new Boss(kind, menuCursor, (byte) cursorCol, (byte) cursorRow);
                entities.addElement(boss);
                GameBoard.enterInitialLetter(2, 1);
            }
        }
        // When opening, the info panel starts at animTime 150. When closing, it starts once
        // animTime is back to 100 or less. It uses its own counter, animStep, with the same 300
        // scale.
        if (menuCloseAmount != Display2.toFixed(1) && menuDir == 1 && animTime >= 150 || menuCloseAmount != 0 && menuDir == -1 && animTime <= 100) {
            menuCloseAmount = Math.min(Display2.toFixed(1), Math.max(0, Display2.toFixed(animStep += menuDir * frameDelta) / 300));
        }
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
        drawAligned(graphics, baseIcons[frameOrder[blinkFrame]], basePositions[pathLength - 1][0] * 22 - scrollX, (basePositions[pathLength - 1][1] + 1) * 22 - scrollY, 36);
        drawHud(graphics);
        // Same spacing rule as the build menu: a third of the height beyond 220 px.
        int gapFixed = (Display2.toFixed(screenHeight - 220) - 0) / 3;
        int infoCols = 6;
        // There are two rows by default. An upgrade row is added while the tower can still level
        // up, and another row when campaignStage is -1 and kind is below 5.
        int menuRows = 2;
        // an upgrade entry is offered while the tower is below its maximum level
        if (towerGrid[cursorCol][cursorRow].level < Tower.maxLevel[towerGrid[cursorCol][cursorRow].kind][towerGrid[cursorCol][cursorRow].slot]) {
            ++menuRows;
            infoCols += 3;
        }
        if (campaignStage == -1) {
            if (kind < 5) ++menuRows;
        }
        int menuX = Display2.fromFixed(screenWidth * (Display2.toFixed(1) - menuOpenAmount) + menuOpenAmount * (screenWidth - 160 + 9) + (Display2.toFixed(1) >> 1));
        // The menu is anchored to the bottom of the screen. It grows upward 20 px per row and
        // leaves two thirds of the spare height below it.
        int menuY = screenHeight - 20 * (5 + menuRows) - Display2.fromFixed(gapFixed << 1);
        drawNineSlice(graphics, buttonImages, 20, menuX, menuY, 8, menuRows, false, false);
        // The inner height (20 px per row, minus 18) is shared equally between the rows.
        int rowGapFixed = (Display2.toFixed(20 * menuRows - 18) - 0) / menuRows;
        int rowY = menuY + (9 + (0 + (Display2.fromFixed(rowGapFixed) >> 1)) + 2 - 6);
        if (towerGrid[cursorCol][cursorRow].level < Tower.maxLevel[towerGrid[cursorCol][cursorRow].kind][towerGrid[cursorCol][cursorRow].slot]) {
            drawText(graphics, cursorSprite, helpText, menuX + 3 + 9, rowY, true);
            drawText(graphics, cursorSprite, errorText, menuX + 3 + 9, rowY + Display2.fromFixed(rowGapFixed), true);
            drawText(graphics, cursorSprite, aboutText, menuX + 3 + 9, rowY + Display2.fromFixed(rowGapFixed << 1), true);
            if (campaignStage == -1) {
                if (kind < 5) drawText(graphics, cursorSprite, buttonText, menuX + 3 + 9, rowY + Display2.fromFixed(rowGapFixed * 3), true);
            }
            // Prices are right-aligned 148 px into the menu, with the gold icon to their right.
            menuX += 148;
            // The upgrade price is the cost entry one level above the current level in this slot's
            // block, starting at statIndex.
            if (Tower.cost[Tower.statIndex[towerGrid[cursorCol][cursorRow].slot] + towerGrid[cursorCol][cursorRow].level + 1] <= gold2 || (System.currentTimeMillis() >> 9 & 1L) == 1L) {
                drawGlyphs(graphics, cursorSprite, hitSprites, menuX - measureGlyphs(cursorSprite, hitSprites, false) - 3 - 12, rowY, false);
                drawAligned(graphics, baseLives, menuX, rowY - 2, 24);
            }
            drawGlyphs(graphics, cursorSprite, buildQueue, menuX - measureGlyphs(cursorSprite, buildQueue, false) - 3 - 12, rowY + Display2.fromFixed(rowGapFixed), false);
            drawAligned(graphics, baseLives, menuX, rowY + Display2.fromFixed(rowGapFixed) - 2, 24);
            if (campaignStage == -1) {
                // This row's price blinks on the same 512 ms rhythm when levelCost[kind] exceeds
                // gold2.
                if (kind < 5 && (levelCost[kind] <= gold2 || (System.currentTimeMillis() >> 9 & 1L) == 1L)) {
                    drawGlyphs(graphics, cursorSprite, bonusPair, menuX - measureGlyphs(cursorSprite, bonusPair, false) - 3 - 12, rowY + Display2.fromFixed(rowGapFixed * 3), false);
                    drawAligned(graphics, baseLives, menuX, rowY + Display2.fromFixed(rowGapFixed * 3) - 2, 24);
                }
            }
        } else {
            drawText(graphics, cursorSprite, errorText, menuX + 3 + 9, rowY, true);
            drawText(graphics, cursorSprite, aboutText, menuX + 3 + 9, rowY + Display2.fromFixed(rowGapFixed), true);
            if (campaignStage == -1) {
                if (kind < 5) drawText(graphics, cursorSprite, buttonText, menuX + 3 + 9, rowY + Display2.fromFixed(rowGapFixed << 1), true);
            }
            menuX += 148;
            drawGlyphs(graphics, cursorSprite, buildQueue, menuX - measureGlyphs(cursorSprite, buildQueue, false) - 3 - 12, rowY, false);
            drawAligned(graphics, baseLives, menuX, rowY - 2, 24);
            if (campaignStage == -1) {
                if (kind < 5 && (levelCost[kind] <= gold2 || (System.currentTimeMillis() >> 9 & 1L) == 1L)) {
                    drawGlyphs(graphics, cursorSprite, bonusPair, menuX - measureGlyphs(cursorSprite, bonusPair, false) - 3 - 12, rowY + Display2.fromFixed(rowGapFixed << 1), false);
                    drawAligned(graphics, baseLives, menuX, rowY + Display2.fromFixed(rowGapFixed << 1) - 2, 24);
                }
            }
        }
        // menuCursor is a row index here, counted from the top of whichever rows are shown.
        drawAligned(graphics, hoverTower, menuX - 120 + 24, rowY + Display2.fromFixed(rowGapFixed * menuCursor) - animFrame2 + 7, 0);
        // A tower at maximum level gets two extra columns instead of the three for the upgrade
        // column. The panel still widens, but less.
        if (towerGrid[cursorCol][cursorRow].level >= Tower.maxLevel[towerGrid[cursorCol][cursorRow].kind][towerGrid[cursorCol][cursorRow].slot]) {
            infoCols += 2;
        }
        int infoLeft;
        int infoX = infoLeft = Display2.fromFixed(screenWidth * (Display2.toFixed(1) - menuCloseAmount) + menuCloseAmount * (screenWidth - 20 * infoCols + 9) + (Display2.toFixed(1) >> 1));
        // The info panel's top sits 100 px above the bottom, minus one third of the spare height.
        int infoY = screenHeight - 100 - Display2.fromFixed(gapFixed);
        drawNineSlice(graphics, buttonImages, 20, infoX, infoY, infoCols, 4, false, false);
        byte spriteIndex = (byte) (Tower.typeOffset[kind] + towerGrid[cursorCol][cursorRow].slot);
        byte frame = (byte) (Tower.usesAltFrame[spriteIndex] ? 2 : 0);
        if (towerGrid[cursorCol][cursorRow].slot != 8) {
            drawAligned(graphics, bigSprite, infoX + 9 + 3 + 11, infoY + 80 - 9, 33);
        }
        drawAligned(graphics, slotIcons[towerGrid[cursorCol][cursorRow].slot][frame], infoX + 9 + 3 + 11 + Tower.iconOffsetX[spriteIndex][frame], infoY + 80 - 9 - (GlyphMetrics.imageHeight(bigSprite) >> 1) + Tower.iconOffsetY[spriteIndex][frame], 3);
        infoY += 11;
        int lineGapFixed = (Display2.toFixed(-2) - 0) / 4;
        drawText(graphics, cursorSprite, towerName, infoX + 3 + 9, infoY, true);
        int starsX = infoX + (12 + measureText(towerName, true) + 3);
        // one mark per level, filled up to the current level
        for (int i = Tower.maxLevel[towerGrid[cursorCol][cursorRow].kind][towerGrid[cursorCol][cursorRow].slot]; i >= 0; --i) {
            drawAligned(graphics, i > towerGrid[cursorCol][cursorRow].level ? goldRewards[1] : goldRewards[0], starsX + i * (GlyphMetrics.imageWidth(goldRewards[0]) >> 1), infoY + (7 - GlyphMetrics.imageHeight(goldRewards[0]) >> 1), 0);
        }
        // This undoes the offset applied to starsX, so nameX equals infoX.
        int nameX = starsX - (12 + measureText(towerName, true) + 3);
        int iconX = Math.max(nameX + 9 + 3 + 22 + 7, infoLeft + 120 - 3 - 9 - 3 - 30 - 12);
        drawAligned(graphics, hpIcon, iconX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))), 0);
        drawAligned(graphics, buildDelay, iconX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 2, 0);
        drawAligned(graphics, hitCount, iconX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 3, 0);
        drawAligned(graphics, repairCost, iconX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 4, 0);
        int valueRight = infoLeft + 120 - 3 - 9;
        infoY += 2;
        drawGlyphs(graphics, cursorSprite, curDamageBar, valueRight - measureGlyphs(cursorSprite, curDamageBar, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))), false);
        drawGlyphs(graphics, cursorSprite, curRateBar, valueRight - measureGlyphs(cursorSprite, curRateBar, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 2, false);
        drawGlyphs(graphics, cursorSprite, curSpeedBar, valueRight - measureGlyphs(cursorSprite, curSpeedBar, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 3, false);
        drawGlyphs(graphics, cursorSprite, backSprites, valueRight - measureGlyphs(cursorSprite, backSprites, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 4, false);
        // second column with the values after the upgrade
        if (towerGrid[cursorCol][cursorRow].level < Tower.maxLevel[towerGrid[cursorCol][cursorRow].kind][towerGrid[cursorCol][cursorRow].slot]) {
            // The arrows sit 15 px right of the current values. The next-level values are
            // right-aligned 60 px further on.
            int arrowX = valueRight - (GlyphMetrics.imageWidth(rangeBonus) >> 1) + 15;
            valueRight += 60;
            // infoY is stepped back by the 2 px added for the value text, so the arrows line up
            // with the icons. Then it is stepped forward again for the new values.
            drawAligned(graphics, rangeBonus, arrowX, (infoY -= 2) + 12 + (0 + Display2.fromFixed(lineGapFixed)), 0);
            drawAligned(graphics, rangeBonus, arrowX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 2, 0);
            drawAligned(graphics, rangeBonus, arrowX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 3, 0);
            drawAligned(graphics, rangeBonus, arrowX, infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 4, 0);
            infoY += 2;
            drawGlyphs(graphics, cursorSprite, deathSprites, valueRight - measureGlyphs(cursorSprite, deathSprites, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))), false);
            drawGlyphs(graphics, cursorSprite, idleSprites, valueRight - measureGlyphs(cursorSprite, idleSprites, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 2, false);
            drawGlyphs(graphics, cursorSprite, nextSpeedBar, valueRight - measureGlyphs(cursorSprite, nextSpeedBar, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 3, false);
            drawGlyphs(graphics, cursorSprite, attackSprites, valueRight - measureGlyphs(cursorSprite, attackSprites, false), infoY + (12 + (0 + Display2.fromFixed(lineGapFixed))) * 4, false);
        }
        // red scanline overlay while a banner is shown
        if (bannerTimer != -1) {
            graphics.setColor(8912896);
            for (int i = 0; i < screenHeight / 3; ++i) {
                graphics.drawLine(0, i * 3, screenWidth, i * 3 + 1);
            }
            return;
        }
    }
}
