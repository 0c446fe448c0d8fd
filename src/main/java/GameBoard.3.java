import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameBoard extends Display2 {

    // Cursor sprite offsets and key repeat rate
    private static final int[]  LEVEL_TIMINGS;
    private static final int    SCROLL_SPEED;

    private static boolean[]    keyMatched;
    private static       byte   countdownLevel;
    private static       int    killBonus;
    private static       int    coinBonus;

    // Menu flags
    private static final boolean[]   enabledButtons;
    private static final boolean[]   enabledKeys;

    // Keys
    private static       long        pressedKeys;
    private static       long        heldKeys;
    private static       int         holdTimer;
    private static       boolean     keyJustPressed;
    // End Keys

    private static Boss boss;
    private static boolean buildMode;

    // Menu
    private static int        visibleLines;
    private static Vector     menuLines;
    private static String[]   labels2;
    private static int        menuRows;
    private static int        cursor;
    private static byte       menuState;
    private static int        blinkTicks;
    private static       byte menuCount;
    private static Vector     activeEffects;
    // End Menu

    // Static Animation
    private static final int[] frameSequence;
    private static final byte[] frameOrder;
    private static int animFrame2;
    // End Static Animation

    // Movement
    private static final int[] knockbackX;
    private static int cursorCol;
    private static int cursorRow;
    private static Cell cursorCell;
    // End Movement

    // Tower
    static   byte      needsReload;
    static   Tower[][] towerGrid;
    static   Tower     hoverTower;
    static   int       hoverTimer;
    // End Tower

    // Text
    static private int[] bottomLabel;
    static private int[] statusLabel;
    static private int[] goldPair;
    static private int[] lostPair;
    static private String statusText;
    // End Text

    // Enemy and path
    private static int[] enemyHp;
    private static int[] enemyCounts;
    private static int[] baseIcons;
    private static int[] arrowImages;
    private static int[] enemyPathY;
    static byte pathLength;

    static Vector  activeMonsters;
    static int     killsThisWave;

    private static int[] costValues;
    private static final int[][] costTable;
    private static Cell[][] enemyGrid;
    // End Enemy and path

    // Game Variables
    private static byte gameDifficulty;
    private static boolean gameOver;
    static byte cursorState;

    static boolean isGameOver;
    static boolean alertMode;

    static byte[][] cellState;
    static byte[][] levelMapB;
    static byte[][] basePositions;

    private static byte mapColumns;
    private static byte mapRows;
    private static byte gameSpeed;

    static int gold2;
    static int baseHealth;
    static int baseLives;
    static int bannerTimer;
    private static int blinkFrame;
    private static byte animFrame;
    private static int lastTileX;
    private static int lastTileY;
    // End Game Variables

    // Draw Variables
    static private Vector entities;
    static Vector particles;

    private static boolean gridVisible;
    private static boolean rangesVisible;

    private static int frameDelta;
    private static int scrollX;
    private static int scrollY;
    static TowerWars game;
    private static int firstTileX;
    private static int firstTileY;
    private static byte nextState;

    // Images
    private static int  cursorImage;
    private static int  baseGold;
    private static int  coinIcon;
    static         int  cursorX;
    private static int  bulletCount;
    static         int  screenWidth;
    static         int  screenHeight;
    private static int[][] buttonImages;
    private static       int[][]   panelFrames;
    private static       int[][]   enemyPath;
    private static       int[]     cursorSprite;

    /**
     * Converts HSV to a packed 0xRRGGBB int using Display2 fixed-point arithmetic. Example:
     * hsvToRgb(0, 100, 100) gives sector 0 with value 1, t 0, p 0, so the result is 0xFF0000.
     */
    static int hsvToRgb(int hue, int saturation, int value) {

        // Inputs are degrees 0..360 and percentages 0..100, turned into Display2 fixed-point
        // fractions in 0..1 before the conversion.
        hue        = Display2.toFixed(hue)        / 360;
        saturation = Display2.toFixed(saturation) / 100;
        value      = Display2.toFixed(value)      / 100;

        int r, g, b;

        if (saturation == 0) {
            // With no saturation every channel equals the value; adding fixed 0.5 makes the later
            // toInt round to nearest instead of truncating.
            r = g = b = value * 255 + Display2.toFixed(5) / 10;
        }

        else {

            // Scaling hue by 6 picks one of six sectors; exactly 6.0 (hue 360) would index a
            // seventh sector, so it wraps to 0, the same color as hue 0.
            if ((hue = hue * 6) == Display2.toFixed(6)) {
                hue = 0;
            }

            // hs is the whole-number sector 0..5, kept in fixed-point so it can be compared
            // against toFixed(n) and subtracted from hue to get the fractional part.
            int hs = Display2.toFixed(Display2.toInt(hue));

            // p, q and t are the three intermediate channel levels of the sector formula; each
            // sector assigns value, p, q or t to r, g and b in a different order.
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

            r = rFix * 255 + Display2.toFixed(5) / 10;
            g = gFix * 255 + Display2.toFixed(5) / 10;
            b = bFix * 255 + Display2.toFixed(5) / 10;
        }

        // Each channel is 0..255 after rounding, so shifting by 16 and 8 packs them without
        // overlap.
        return (Display2.toInt(r) << 16) + (Display2.toInt(g) << 8) + (Display2.toInt(b));
    }

    /**
     * Draws a columns by rows panel of size-pixel tiles from a 3x3 frame grid: index 0 for the
     * first row or column, 2 for the last and 1 for the rest. With a single column or row, index 0
     * wins, so the corner frame is used.
     */
    private static void drawNineSlice(final Graphics graphics, final int[][] frames, final int size,
                                      final int x, final int y, final int columns, final int rows,
                                      final boolean drawCorners, final boolean drawArrows) {
        for (int dx = 0; dx < columns; dx++) {

            for (int dy = 0; dy < rows; dy++) {

                int imageX;
                int imageY;

                if      (dx == 0) {
                    imageX = 0;
                }
                else if (dx == columns - 1) {
                    imageX = 2;
                }
                else {
                    imageX = 1;
                }

                if      (dy == 0) {
                    imageY = 0;
                }
                else if (dy == rows - 1) {
                    imageY = 2;
                }
                else {
                    imageY = 1;
                }

                drawAligned(graphics, frames[imageY][imageX], x + dx * size, y + dy * size, 0);
            }
        }

        if (drawCorners) {

            // Up and down arrows blink when drawArrows is set
            if (!drawArrows || (System.currentTimeMillis() >> 9 & 1L) == 1L) {
                drawAligned(graphics, arrowImages[0], x + (columns * size >> 1), y,              33);
                drawAligned(graphics, arrowImages[2], x + (columns * size >> 1), y +  rows * size, 17);
            }
            drawAligned(graphics, arrowImages[1], x + columns * size, y + ( rows * size >> 1),  6);
            drawAligned(graphics, arrowImages[3], x,                  y + ( rows * size >> 1), 10);
        }
    }

    private static void drawMenu(final Graphics graphics, final boolean mode) {

        // The panel is centered from killBonus columns and menuRows rows of 24-pixel tiles; mode
        // moves it down by one tile.
        drawNineSlice(
            graphics, panelFrames, 24,
            (screenWidth - killBonus * 24) >> 1,
            ((screenHeight - 24 * menuRows) >> 1) - 0 + (mode ? 24 : 0),
            killBonus, menuRows, true,
            enabledButtons[menuState] && visibleLines < menuLines.size()
                );

        int y;
        if (!enabledButtons[menuState]) {

            y = ((screenHeight - 24 * menuRows) >> 1) + coinBonus + (mode ? 24 : 0);
            int spaceOffset;

            // A negative cursor means no selection: no marker is drawn, and -cursor is used as the
            // count of labels to show.
            if (cursor >= 0 && enabledKeys[menuState]) {
                // Half the width of the first glyph, rounded up, moves the marker in to line up
                // with the start of the centered label.
                spaceOffset = (Display2.drawGlyph(null, labels2[cursor].charAt(0), 0, 0) + 1) >> 1;
                drawAligned(graphics, costValues[animFrame],
                            (screenWidth - measureText(labels2[cursor], false) >> 1) + spaceOffset,
                            y + 17 * cursor + 5 - 0, 3);
            }

            for (int i = 0; i < (cursor < 0 ? -cursor : menuCount); i++) {
                drawText(graphics, enemyPathY, labels2[i], screenWidth - measureText(labels2[i], false) >> 1, y - 0, false);
                y += 17;
            }

            for (int i = 0; i < activeEffects.size(); i++) {
                ((Particle) activeEffects.elementAt(i)).draw(graphics, 0, 0);
            }
        }

        else {

            y = ((screenHeight - 24 * menuRows) >> 1) + 9 + (mode ? 24 : 0);
            graphics.setColor(0);
            // In the scrolling-text state cursor is the first visible line, and at most
            // visibleLines lines are drawn, stopping at the end of menuLines.
            for (int dy = cursor; dy < Math.min(cursor + visibleLines, menuLines.size()); dy++) {
                graphics.drawString((String) menuLines.elementAt(dy),
                                    ((screenWidth - 24 * killBonus) >> 1) + 9,
                                    y - 0, 0);
                y += Font.getDefaultFont().getHeight() + 4;
            }
        }
    }

    private static void drawMap(final Graphics graphics) {

        for (int dx = firstTileX; dx < lastTileX; dx++) {

            for (int dy = firstTileY; dy < lastTileY; dy++) {

                // The high nibble of cellState selects the layer and the low nibble the image
                // index; only layer 0 tiles are drawn in this pass.
                if (cellState[dx][dy] >> 4 == 0) {
                    drawAligned(graphics, enemyHp[cellState[dx][dy] & 0x0F],
                                22 * dx - scrollX, 22 * dy - scrollY, 0);

                    if (gameDifficulty == 0 && (dx == 0 || dx == mapColumns - 1 || dy == 0 || dy == mapRows - 1)) {
                        drawAligned(graphics, cursorImage,
                                    22 * dx - scrollX + 11, 22 * dy - scrollY + 11, 3);
                    }
                }
            }
        }

        if (gameDifficulty == 0) {

            // Layer 1 images are offset by costTable and can reach past their own tile, so this
            // pass scans one tile beyond the visible range, clamped to the map.
            for (int dx = Math.max(0, firstTileX - 1); dx < Math.min(mapColumns, lastTileX + 1); dx++) {

                for (int dy = Math.max(0, firstTileY - 1); dy < Math.min(mapRows, lastTileY + 1); dy++) {

                    if (cellState[dx][dy] >> 4 == 1) {
                        drawAligned(graphics, enemyCounts[cellState[dx][dy] & 0x0F],
                                    22 * dx - scrollX + costTable[cellState[dx][dy] & 0x0F][0],
                                    22 * dy - scrollY + costTable[cellState[dx][dy] & 0x0F][1], 0);
                    }
                }
            }
        }

        if (gridVisible) {

            graphics.setColor(0);
            // Grid lines start at index 1 and stop before the last row and column, so the outer
            // tiles get no lines; each end is also clamped to the screen.
            for (int dx = Math.max(1, firstTileX); dx < Math.min(mapColumns, lastTileX + 1); dx++) {
                graphics.drawLine(22 * dx - scrollX, Math.max(0, 22 - scrollY),
                                  22 * dx - scrollX,
                                  Math.min(screenHeight, (mapRows - 1) * 22 - scrollY));
            }

            for (int dy = Math.max(1, firstTileY); dy < Math.min(mapRows, lastTileY + 1); dy++) {
                graphics.drawLine(Math.max(0, 22 - scrollX), 22 * dy - scrollY,
                                  Math.min(screenWidth, (mapColumns - 1) * 22 - scrollX),
                                  22 * dy - scrollY);
            }
        }
    }

    private static void drawHud(final Graphics graphics) {

        if (killsThisWave == 0) {
            return;
        }

        // killsThisWave is used here as a fixed-point fraction: at 1.0 the offset is 0, and
        // smaller values push the HUD up to 20 pixels off each screen edge. Example: 0.5 gives an
        // offset of 10.
        int hudOffset = Display2.toInt(20 * (Display2.toFixed(1) - killsThisWave) + Display2.toFixed(5) / 10);

        // [top-left buttons]
        for (int i = 0; i < 4; i++) {
            drawAligned(graphics, buttonImages[2][1], -hudOffset + 20 * i, -hudOffset, 20);
        }
        drawAligned(graphics, buttonImages[2][2], -hudOffset + 80, -hudOffset, 20);

        drawAligned(graphics, cursorX, -hudOffset + 2, -hudOffset + 2, 0);
        drawGlyphs(graphics, cursorSprite, goldPair, -hudOffset + 31, -hudOffset + 2, true);
        // [/top-left buttons]

        // [top-right buttons]
        for (int i = 0; i < 2; i++) {
            drawAligned(graphics, buttonImages[2][1], hudOffset + screenWidth - 20 * i, -hudOffset, 24);
        }
        drawAligned(graphics, buttonImages[2][0], hudOffset + screenWidth - 40, -hudOffset, 24);
        drawAligned(graphics, baseLives, hudOffset + screenWidth - 50, -hudOffset + 0, 0);

        drawGlyphs(graphics, cursorSprite, lostPair, hudOffset + screenWidth - 38, -hudOffset + 2, true);
        // [/top-right buttons]

        // [bottom-right buttons]
        for (int i = 0; i < 4; i++) {
            drawAligned(graphics, buttonImages[0][1], hudOffset + screenWidth - 20 * i, hudOffset + screenHeight, 40);
        }
        drawAligned(graphics, buttonImages[0][0], hudOffset + screenWidth - 80, hudOffset + screenHeight, 40);

        drawAligned(graphics, coinIcon, hudOffset + screenWidth - 92, hudOffset + screenHeight - 12, 0);
        drawAligned(graphics, baseGold, hudOffset + screenWidth - 78, hudOffset + screenHeight - 10, 0);
        // [/bottom-right buttons]

        // Base HP Bar: blacks out the missing part
        if (baseHealth < 100) {
            graphics.setColor(0);

            // fill is the black part of a 72-pixel bar, rounded. Example: baseHealth 75 gives 72 -
            // 54 = 18 pixels, drawn from the right end.
            int fill = Display2.toInt(Display2.toFixed(72) - Display2.toFixed(baseHealth * 72) / 100 + Display2.toFixed(5) / 10);
            graphics.fillRect(hudOffset + screenWidth - 78 + 1 + 72 - fill,
                              hudOffset + screenHeight - 10 + 1, fill, 6);
        }
        // [/Base HP Bar]

        // [bottom-left buttons]
        for (int i = 0; i < 2; i++) {
            drawAligned(graphics, buttonImages[0][1], -hudOffset + 20 * i, hudOffset + screenHeight, 36);
        }
        drawAligned(graphics, buttonImages[0][2], -hudOffset + 40, hudOffset + screenHeight, 36);

        drawAligned(graphics, bulletCount, -hudOffset + 4, hudOffset + screenHeight - 10, 0);
        if (gameOver) {
            drawGlyphs(graphics, cursorSprite, statusLabel, -hudOffset + 24, hudOffset + screenHeight - 9, true);
        }

        drawGlyphs(graphics, cursorSprite, bottomLabel, -hudOffset + 36, hudOffset + screenHeight - 9, true);
        // [/bottom-left buttons]

        for (int i = 0; i < particles.size(); i++) {
            ((Particle) particles.elementAt(i)).draw(graphics, 0, 0);
        }
    }

    /**
     * Writes value as decimal digits into target, right to left. Unless leadingZeros is set,
     * leading zero digits become -2, which the glyph routines skip as a 7-pixel gap.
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

            // When i exceeds target.length - 1 - offset, the index i + offset falls outside the
            // array, so any nonzero offset must fit within the array bounds.
            target[i + offset] = value % 10;
            value /= 10;
            i--;
        }
    }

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

    private static int measureText(final String text, final boolean skipSpaces) {

        int textWidth  = 0;
        int firstIndex = 0;

        while (true) {
            if (skipSpaces) {
                break;
            }
            if (firstIndex >= text.length()) {
                break;
            }
            // A char is never below '\0', so this check always stops at the first character and
            // the skip loop never moves.
            if (text.charAt(firstIndex) >= '\0') {
                break;
            }
            firstIndex++;
        }

        for (int dx = firstIndex; dx < text.length(); dx++) {

            if (text.charAt(dx) >= '\0') {
                textWidth += Display2.drawGlyph(null, text.charAt(dx), 0, 0) + 1;
                continue;
            }

            // A char is never equal to -1, so this branch is never taken.
            if (text.charAt(dx) == -1) {
                textWidth += 2;
            }
            else {
                textWidth += 7;
            }
        }
        return textWidth;
    }

    /**
     * Returns the pixel width of a glyph-index array: a glyph's advance for each index >= 0, 2
     * pixels for -1 and 7 for any other negative value.
     */
    private static int measureGlyphs(final int[] cursorSprite, final int[] statusLabel,
                                     final boolean skipSpaces) {
        int gapWidth = 0;

        int firstIndex = 0;

        while (true) {
            if (skipSpaces) {
                break;
            }
            if (firstIndex >= statusLabel.length) {
                break;
            }
            // Unless skipSpaces is set, leading negative entries are skipped here and take no
            // width.
            if (statusLabel[firstIndex] >= 0) {
                break;
            }
            firstIndex++;
        }

        for (int dx = firstIndex; dx < statusLabel.length; dx++) {

            if (statusLabel[dx] >= 0) {
                gapWidth += GlyphMetrics.advanceWidth(cursorSprite[ statusLabel[dx]]);
                continue;
            }

            if (statusLabel[dx] == -1) {
                gapWidth += 2;
            }
            else {
                gapWidth += 7;
            }
        }
        return gapWidth;
    }

    private static void drawText(final Graphics graphics, final int[] cursorSprite,
                                 final String text, int offsetX, final int offsetY,
                                 final boolean skipSpaces) {

        // The white color is chosen by comparing the array reference to the HUD glyph set, not its
        // contents.
        if (GameBoard.cursorSprite == cursorSprite) {
            graphics.setColor(0xFFFFFF);
        }
        else {
            graphics.setColor(0x000000);
        }

        int firstIndex = 0;

        while (true) {
            if (skipSpaces) {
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

        for (int dx = firstIndex; dx < text.length(); dx++) {

            if (text.charAt(dx) >= '\0') {
                offsetX += Display2.drawGlyph(graphics, text.charAt(dx), offsetX, offsetY) + 1;
                continue;
            }

            if (text.charAt(dx) == -1) {
                offsetX += 2;
            }
            else {
                offsetX += 7;
            }
        }
    }

    private static void drawGlyphs(final Graphics graphics, final int[] cursorSprite,
                                   final int[] statusLabel, int x, final int y,
                                   final boolean skipSpaces) {
        int firstIndex = 0;

        while (true) {
            if (skipSpaces) {
                break;
            }
            if (firstIndex >= statusLabel.length) {
                break;
            }
            if (statusLabel[firstIndex] >= 0) {
                break;
            }
            firstIndex++;
        }

        for (int dx = firstIndex; dx < statusLabel.length; dx++) {

            if (statusLabel[dx] >= 0) {

                drawAligned(graphics, cursorSprite[ statusLabel[dx]], x, y, 0);
                x += GlyphMetrics.advanceWidth(cursorSprite[ statusLabel[dx]]);

                // With the HUD glyph set, neighboring glyphs overlap by one pixel, which makes
                // those strings narrower than measureGlyphs reports.
                if (GameBoard.cursorSprite == cursorSprite) {
                    x--;
                }
            }

            else if (statusLabel[dx] == -1) {
                x += 2;
            }
            else {
                x += 7;
            }
        }
    }

    /**
     * Splits text into lines no wider than maxWidth in the default font, putting the result in
     * out, which is cleared first. Lines break at spaces and always at '\n'.
     */
    private static void wrapText(final String text, final int maxWidth, final Vector out) {

        int          previousSplitIndex = -1;
        int          currentSplitIndex  = 0;
        boolean      splitMade      = false;
        int charIndex   = 0;

        out.removeAllElements();

        while (charIndex < text.length()) {

            int newLine = 0;

            int spaceIndex   = text.indexOf(' ',  currentSplitIndex);
            int newlineIndex = text.indexOf('\n', currentSplitIndex);

            // If only one separator is left, the larger index is the one that exists; if both
            // exist, the nearer one comes next.
            if (spaceIndex == -1 || newlineIndex == -1) {
                newLine = Math.max(spaceIndex, newlineIndex);
            }

            else {
                newLine = Math.min(spaceIndex, newlineIndex);
            }

            if (newLine == -1) {

                // The remaining text is emitted whole if it fits, or when no earlier break point
                // was found on this line.
                if (Font.getDefaultFont().stringWidth(
                    text.substring(charIndex, text.length())) <= maxWidth || previousSplitIndex == -1) {

                    previousSplitIndex = text.length();
                }
                splitMade = true;
            }

            else if (newLine == spaceIndex) {
                if (Font.getDefaultFont().stringWidth(text.substring(charIndex, newLine)) <= maxWidth) {
                    previousSplitIndex = newLine;
                }
                else if (previousSplitIndex == -1) {
                    previousSplitIndex = newLine;
                }
                else {
                    splitMade = true;
                }
            }
            else if (newLine == newlineIndex) {
                if (Font.getDefaultFont().stringWidth(text.substring(charIndex, newLine)) <= maxWidth) {
                    previousSplitIndex = newLine;
                }
                else if (previousSplitIndex == -1) {
                    previousSplitIndex = newLine;
                }
                splitMade = true;
            }

            if (splitMade) {

                boolean hyphenAdded = false;
                // A single word wider than maxWidth or the screen is cut down one character at a
                // time until it fits.
                while (Font.getDefaultFont().stringWidth(text.substring(charIndex, previousSplitIndex)) > maxWidth
                    || Font.getDefaultFont().stringWidth(text.substring(charIndex, previousSplitIndex)) > screenWidth) {

                    hyphenAdded = true;
                    previousSplitIndex--;
                }

                // A word that had to be cut loses one more character to make room for the hyphen,
                // unless the cut already ends in '-'.
                if (hyphenAdded && text.charAt(previousSplitIndex - 1) != '-') {
                    previousSplitIndex--;
                    out.addElement(new StringBuffer(String.valueOf(text.substring(charIndex, previousSplitIndex))).append('-').toString());
                }
                else {
                    out.addElement(text.substring(charIndex, previousSplitIndex));
                }

                // The next line starts after the break character; that space, newline or cut
                // character is not copied.
                currentSplitIndex  = previousSplitIndex + 1;
                charIndex   = currentSplitIndex;
                previousSplitIndex = -1;

                splitMade = false;
            }

            else {
                currentSplitIndex = Math.max(currentSplitIndex, newLine) + 1;
            }
        }
    }

    /**
     * Drawing order decides what overlaps what: map, build preview and highlight, entities, the
     * base, ranges and cursor, the HUD, status text, then the banner stripes on top.
     */
    private static void drawScene(final Graphics graphics) {

        drawMap(graphics);
        Tower currentTower = null;

        // Cursor, highlight and range overlays are drawn only while needsReload is 0.
        if (needsReload == 0) {

            if (buildMode) {

                drawAligned(graphics, enemyPath[cursorState][frameSequence[animFrame2]],
                            22 * cursorCol + 1 - scrollX + knockbackX[cursorState],
                            22 * cursorRow + 1 - scrollY + LEVEL_TIMINGS[cursorState], 0);

                if (cursorState == 2) {
                    currentTower = boss;
                }
            }

            else {
                currentTower = hoverTower;
            }

            if (currentTower != null) {

                // Three passes at offsets 0, -1 and -2 with rising brightness draw the highlight
                // as a layered outline.
                currentTower.drawHighlight(graphics, scrollX, scrollY, 0, brighten(9688063, -80), hoverTimer);
                currentTower.drawHighlight(graphics, scrollX, scrollY, -1, brighten(9688063, 0),   hoverTimer);
                currentTower.drawHighlight(graphics, scrollX, scrollY, -2, brighten(9688063, 64),  hoverTimer);
            }
        }

        for (int i = 0; i < entities.size(); i++) {

            Sprite drawable;

            if ((drawable = (Sprite) entities.elementAt(i)).isInRange(scrollX, scrollY,
                    screenWidth, screenHeight)) {
                drawable.draw(graphics, scrollX, scrollY);
            }
        }

        // The base icon is drawn at the last entry of basePositions, so pathLength must be at
        // least 1.
        drawAligned(graphics, baseIcons[frameOrder[blinkFrame]],
                    basePositions[pathLength - 1][0] * 22 - scrollX,
                    (basePositions[pathLength - 1][1] + 1) * 22 - scrollY, 36);

        if (needsReload == 0) {

            if (rangesVisible) {

                for (int dx = firstTileX; dx < lastTileX; dx++) {

                    for (int dy = firstTileY; dy < lastTileY; dy++) {

                        if (towerGrid[dx][dy] != null) {
                            towerGrid[dx][dy].drawRange(graphics, scrollX, scrollY, 0, Display2.toFixed(1), true);
                        }
                    }
                }
            }

            else if (hoverTower != null) {
                hoverTower.drawRange(graphics, scrollX, scrollY, 22, hoverTimer, true);
            }

            if (!buildMode) {
                drawAligned(graphics, enemyPath[cursorState][frameSequence[animFrame2]],
                            22 * cursorCol + 1 - scrollX + knockbackX[cursorState],
                            22 * cursorRow + 1 - scrollY + LEVEL_TIMINGS[cursorState], 0);
            }
        }

        drawHud(graphics);

        if (statusText != null) {
            drawText(graphics, cursorSprite, statusText,
                     screenWidth - measureText(statusText, false) >> 1,
                     screenHeight - 7 - 20 - 3, false);
        }

        // The stripe overlay is shown whenever bannerTimer is not -1; its color depends on
        // alertMode.
        if (bannerTimer != 0xFFFFFFFF) {

            if (!alertMode) {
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

    private static void handleInput() {

        boolean updateTouch       = false;
        boolean updateTouchHeld   = false;

        // Setting keyMatched[2] raises gold2 to at least 10000 once and then clears the flag.
        if (keyMatched[2]) {

            if (gold2 < 10000) {
                gold2 = 10000;
            }

            keyMatched[2] = false;
        }

        if (applyPendingState()) {

            frameDelta = 0;
            enterInitialLetter(0, 1);
        }

        // While countdownLevel is in 1..5, every 8000 ms of frame time moves it down one step.
        // blinkTicks is not reset here, so once it reaches 8000, later frames step again unless
        // other code clears it.
        if (countdownLevel >= 1 && countdownLevel <= 5) {

            blinkTicks += frameDelta;
            if (blinkTicks >= 8000) {
                countdownLevel--;
                enterInitialLetter(countdownLevel, 1);
            }
        }

        boolean move = false;

        // up
        if ((pressedKeys & 0x40002L) != 0L) {

            if (needsReload == 0) {
                cursorRow = (byte) Math.max(1, cursorRow - 1);
            }

            move = true;
        }

        // down
        if ((pressedKeys & 0x1000040L) != 0L) {

            if (needsReload == 0) {
                cursorRow = (byte) Math.min(mapRows - 2, cursorRow + 1);
            }
            move = true;
        }

        // left
        if ((pressedKeys & 0x100004L) != 0L) {

            if (needsReload == 0) {
                cursorCol = Math.max(1, cursorCol - 1);
            }
            move = true;
        }

        // right
        if ((pressedKeys & 0x400020L) != 0L) {

            if (needsReload == 0) {
                cursorCol = Math.min(mapColumns - 2, cursorCol + 1);
            }
            move = true;
        }

        if (move) {

            if (needsReload == 0) {
                holdTimer       = 0;
                keyJustPressed  = true;
                updateTouchHeld = true;
            }

            // Clearing pressedKeys after a move also drops any fire or toggle key pressed in the
            // same frame.
            pressedKeys = 0;
        }

        // Held keys repeat: a longer delay after the first press, then every 22000 / SCROLL_SPEED
        if (needsReload == 0 && ((heldKeys & 0x40002L) != 0L ||
            (heldKeys & 0x1000040L) != 0L ||
            (heldKeys & 0x100004L) != 0L ||
            (heldKeys & 0x400020L) != 0L)) {

            holdTimer += frameDelta;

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
                updateTouchHeld = true;
            }
        }
        else {
            keyJustPressed = false;
        }

        // fire
        if ((pressedKeys & 0x200100L) != 0L) {

            if (!buildMode) {

                // Assumes a tower exists under the cursor when cursorState is 1; a null cell here
                // would throw.
                if (cursorState == 1 && towerGrid[cursorCol][cursorRow].kind == 4) {
                    nextState = 3;
                }
                else if (cursorState == 0) {
                    nextState = 2;
                    enterInitialLetter(1, 2);
                }
            }

            else if (cursorState == 2 && gold2 >= Tower.costs[Tower.towerIndex(boss.level, 0)]) {

                // The tower is put into the grid before validation so that findPath treats the
                // cell as blocked; it is removed again if placement fails.
                Tower newTower = towerGrid[cursorCol][cursorRow] = new Tower(boss.towerType, boss.level,
                                      (byte) cursorCol, (byte) cursorRow);

                int levelIndex;
                boolean placedTower = false;

                if (gameDifficulty == 0) {
                    placedTower = true;
                }

                else {

                    // A cell whose levelMapB value falls in the current enemy level range, or the
                    // cell held by cursorCell, is refused outright.
                    if ((levelMapB[cursorCol][cursorRow]
                         <= Enemy.level + 1
                         && levelMapB[cursorCol][cursorRow]
                         >= Enemy.minLevel)
                        || (cursorCol == cursorCell.cellCol && cursorRow == cursorCell.cellRow)) {
                        placedTower = false;
                    }
                    else {

                        // Capped at pathLength - 2 so the index stays inside basePositions.
                        levelIndex = Math.min(pathLength - 2, Enemy.level + 1);

                        // The tower may not block the enemies' path
                        if (findPath(enemyGrid[basePositions[levelIndex][0] - 1][basePositions[levelIndex][1] - 1],
                                     false, levelMapB[cursorCol][cursorRow] < Enemy.minLevel,
                                     levelMapB[cursorCol][cursorRow] < Enemy.minLevel)) {
                            placedTower = true;
                        }
                    }
                }

                if (placedTower) {

                    // The cost is taken from the new tower's typeIndex, which may differ from the
                    // level-0 index used in the gold check above.
                    gold2 -= Tower.costs[newTower.typeIndex];
                    activeMonsters.addElement(newTower);
                    entities.addElement(newTower);
                    newTower.place();
                    updateTouch = true;
                }

                else {
                    towerGrid[cursorCol][cursorRow] = null;
                    // A refused placement decrements needsReload, so it becomes nonzero and the
                    // cursor overlays and movement stop until it is reset elsewhere.
                    needsReload--;
                }

            }
            pressedKeys = 0;
        }

        // Cancelling build mode also drops the preview tower from entities.
        if ((pressedKeys & 0x400L) != 0L) {

            if (buildMode) {
                buildMode = false;
                entities.removeElement(boss);
                boss = null;
                enterInitialLetter(4, 1);
            }
            pressedKeys = 0;
        }

        if ((pressedKeys & 0x10000L) != 0L) {
            gridVisible = !gridVisible;
            pressedKeys = 0;
        }

        if ((pressedKeys & 0x800000L) != 0L) {
            // The speed toggle only flips the sign, so gameSpeed keeps its size and alternates
            // between two states.
            gameSpeed = (byte) -gameSpeed;
            pressedKeys = 0;
        }

        if ((pressedKeys & 0x2000000L) != 0L) {
            rangesVisible = !rangesVisible;
            pressedKeys = 0;
        }

        updateGame(updateTouch, updateTouchHeld);
    }

}
