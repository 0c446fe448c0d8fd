import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameBoard extends Display2 {
    static GameBoard instance;
    private static final int[][] fixedTable;
    private static final int[] fixedValues;
    static final int frameScale;
    private static long heldKeys;
    private static long pressedKeys;
    static String[] messages;
    static byte optionValue;
    static boolean isGameOver;
    private static byte nextState;
    private static int frameDelta;
    static int screenWidth;
    static int screenHeight;
    private static byte cursorCol2;
    private static byte bannerType;
    private static int[] enemyHp;
    private static int[][] enemyPaths;
    private static int[] enemyCounts;
    static int[][] mapTable;
    static int bigSprite;
    static int[][] slotIcons;
    static int[] enemyHealth;
    static int[] bulletSprites;
    static int[][] mapLayout;
    static int[][] spawnPoints;
    static int[][] buildableTiles;
    static int[] enemySpeeds;
    static int[] goldRewards;
    static int[] bonusValues;
    static int gold;
    static int startLives;
    private static int[] buttonX;
    private static int[] baseIcons;
    private static int[][] panelFrames;
    private static int[][] buttonImages;
    private static int coinIcon;
    static int cursorX;
    private static int baseGold;
    static int baseLives;
    private static int hpIcon;
    private static int buildDelay;
    private static int hitCount;
    private static int repairCost;
    private static int rangeBonus;
    private static int[] enemyTypes;
    private static int ammoCount;
    private static int hoverTower;
    private static int[] cursorSprite;
    private static int bulletCount;
    private static int buildTicks;
    private static int splashImage;
    private static int incomeRate;
    private static int interestRate;
    private static int campaignCost;
    private static int hudImage;
    private static int hudImageAlt;
    private static int killBonus;
    private static byte mapColumns;
    private static byte mapRows;
    static byte[][] cellState;
    static byte[][] levelMapB;
    static byte[][] basePositions;
    static Tower[][] towerGrid;
    private static int scrollX;
    private static int scrollY;
    static byte difficulty2;
    private static byte mapTheme;
    static int campaignProgress;
    private static int effectTime;
    private static int animTime;
    private static String helpText;
    private static String aboutText;
    private static String errorText;
    private static String buttonText;
    private static String hintText;
    private static Cell cursorCell;
    private static Cell endCell;
    private static Cell[][] enemyGrid;
    private static byte difficulty;
    private static byte animFrame;
    private static int animTicks;
    private static int bestScore;
    private static int bestEasyScore;
    private static int bestHardScore;
    private static Vector menuLines;
    private static int visibleLines;
    private static String bannerText;
    private static boolean campaignWon;
    private static int firstTileX;
    private static int firstTileY;
    private static int lastTileX;
    private static int lastTileY;
    private static int cameraX;
    private static int cameraY;
    private static boolean earthquakeActive;
    private static int creditsOffset;
    private static final byte[][] buildRules;
    static byte campaignStage;
    private static int panelColumns;
    private static int menuRows;
    private static byte menuState;
    private static byte menuCount;
    private static int cursor;
    private static Vector activeEffects;
    static Vector particles;
    private static byte pauseState;

    private static void drawLoading(Graphics graphics) {
        if (cursorCol2 == 98) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawAligned(graphics, splashImage, screenWidth >> 1, screenHeight >> 1, 3);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(messages[44], screenWidth >> 1, screenHeight >> 1, 33);
        }
    }

    private static void loadLevelData() {
        // Loading runs only on a frame where applyPendingState reports false. cursorCol2 selects
        // which resource set to release and which to load: 98 or 0 for the splash or title set, 1
        // for the level set, 9 for the other screen set.
        if (!applyPendingState()) {
            particles.removeAllElements();

            if (cursorCol2 == 98 || cursorCol2 == 0) {
                // Taken before releasing so the two-second minimum splash time below also counts
                // the release and load work.
                long startTime = System.currentTimeMillis();
                releaseIdGrid(buttonImages);
                releaseId(coinIcon);
                releaseId(cursorX);
                releaseId(baseGold);
                releaseId(baseLives);
                releaseId(hpIcon);
                releaseId(buildDelay);
                releaseId(hitCount);
                releaseId(repairCost);
                releaseId(rangeBonus);
                releaseIds(enemyTypes);
                releaseId(ammoCount);
                releaseId(ammoCount);
                releaseId(hoverTower);
                releaseIds(enemyHp);
                releaseIdGrid(enemyPaths);
                releaseIds(enemyHealth);
                releaseIds(enemySpeeds);
                releaseIdGrid(mapLayout);
                releaseIdGrid(spawnPoints);
                releaseIdGrid(buildableTiles);
                releaseIds(goldRewards);
                releaseIds(bonusValues);
                releaseId(gold);
                releaseId(startLives);
                releaseIds(baseIcons);
                releaseIds(baseIcons);
                releaseIdGrid(mapTable);
                releaseIds(enemyCounts);
                releaseId(bigSprite);
                releaseIdGrid(slotIcons);
                releaseIdGrid(slotIcons);
                releaseId(bulletCount);
                releaseId(hudImage);
                releaseId(hudImageAlt);
                releaseId(killBonus);
                cellState = null;
                basePositions = null;
                levelMapB = null;
                towerGrid = null;
                enemyGrid = null;
                cursorCell = null;
                endCell = null;
                // Lets freed resources be collected before the new set is resolved, so the old and
                // new sets are not both held at once.
                gcAndSleep(200L);
                incomeRate = resolve(1);
                interestRate = resolve(463);
                campaignCost = resolve(478);
                // Three button resources come from consecutive ids 10 to 12.
                buttonX = new int[3];
                for (int i1 = 0; i1 < buttonX.length; i1++) {
                    buttonX[i1] = resolve(10 + i1);
                }

                GlyphMetrics.prepare(34);
                // keep the splash screen up for at least two seconds
                if (cursorCol2 == 98)
                    while (System.currentTimeMillis() - startTime < 2000L) {
                    }
            } else if (cursorCol2 == 1 || cursorCol2 == 9) {
                // Frees the splash and title resources before loading either the level set or the
                // screen set.
                releaseId(splashImage);
                releaseId(buildTicks);
                releaseId(incomeRate);
                releaseIds(buttonX);
                releaseIds(enemyHp);
                gcAndSleep(200L);
                if (cursorCol2 == 1) {
                    buttonImages = new int[3][3];
                    for (int i1 = 0; i1 < buttonImages.length; i1++) {
                        for (int i2 = 0; i2 < buttonImages[i1].length; i2++) {
                            // Ids run row-major from 414: row i1, column i2 is 414 + 3*i1 + i2, so
                            // [2][2] is 422.
                            buttonImages[i1][i2] = resolve(3 * i1 + i2 + 414);
                        }
                    }

                    coinIcon = resolve(439);
                    cursorX = resolve(435);
                    baseGold = resolve(431);
                    baseLives = resolve(440);
                    hpIcon = resolve(436);
                    buildDelay = resolve(434);
                    hitCount = resolve(437);
                    repairCost = resolve(432);
                    rangeBonus = resolve(464);
                    enemyTypes = new int[9];
                    for (int i2 = 0; i2 < enemyTypes.length; i2++) {
                        enemyTypes[i2] = resolve(i2 + 479);
                    }

                    ammoCount = resolve(438);
                    hoverTower = resolve(433);
                    enemyPaths = new int[5][3];
                    for (int i3 = 0; i3 < enemyPaths.length; i3++) {
                        for (int i4 = 0; i4 < enemyPaths[i3].length; i4++) {
                            // Five rows of three ids from 160: row 2, column 1 is 160 + 6 + 1 =
                            // 167.
                            enemyPaths[i3][i4] = resolve(160 + 3 * i3 + i4);
                        }
                    }
                    enemyHealth = new int[5];
                    for (int i4 = 0; i4 < enemyHealth.length; i4++) {
                        enemyHealth[i4] = resolve(40 + i4);
                    }

                    enemySpeeds = new int[4];
                    for (int i5 = 0; i5 < enemySpeeds.length; i5++) {
                        enemySpeeds[i5] = resolve(447 + i5);
                    }
                    // i5 keeps counting across all rows, so the ids from 286 are packed with no
                    // gaps for unused columns; a row uses only Attacker.stateCounts[i7] of its 8
                    // slots, and those counts must not exceed 8.
                    int i5 = 0;
                    mapLayout = new int[10][8];
                    for (int i7 = 0; i7 < mapLayout.length; i7++) {
                        for (int i8 = 0; i8 < Attacker.stateCounts[i7]; i8++) {
                            mapLayout[i7][i8] = resolve(i5++ + 286);
                        }

                    }

                    spawnPoints = new int[6][5];
                    for (i5 = 0; i5 < spawnPoints.length; i5++) {
                        // Each row uses Attacker.frameCounts[i5] entries, which must stay at or
                        // below 5. The id does not depend on the row, so every row starts again at
                        // id 10.
                        for (int i8 = 0; i8 < Attacker.frameCounts[i5]; i8++) {
                            spawnPoints[i5][i8] = resolve(i8 + 10);
                        }
                    }

                    buildableTiles = new int[3][2];
                    for (i5 = 0; i5 < buildableTiles.length; i5++) {
                        for (int i8 = 0; i8 < buildableTiles[i5].length; i8++) {
                            buildableTiles[i5][i8] = resolve(441 + 2 * i5 + i8);
                        }
                    }

                    goldRewards = new int[2];
                    for (i5 = 0; i5 < goldRewards.length; i5++) {
                        goldRewards[i5] = resolve(i5 + 175);
                    }

                    bonusValues = new int[5];
                    for (i5 = 0; i5 < bonusValues.length; i5++) {
                        bonusValues[i5] = resolve(i5 + 45);
                    }

                    gold = resolve(457);
                    startLives = resolve(458);
                    baseIcons = new int[3];
                    for (int i9 = 0; i9 < baseIcons.length; i9++) {
                        baseIcons[i9] = resolve(i9 + 37);
                    }

                    hudImage = resolve(429);
                    hudImageAlt = resolve(430);
                    GlyphMetrics.prepare(34);
                    // The level is reset before the theme tiles are resolved, while mapTheme still
                    // picks the tile set.
                    resetLevel();

                    // first resource id of the tile set for the current map theme
                    int i9;
                    switch (mapTheme) {
                        case 1:
                            i9 = 488;
                            break;
                        case 2:
                            i9 = 493;
                            break;
                        case 3:
                            i9 = 258;
                            break;
                        case 4:
                            i9 = 263;
                            break;
                        case 5:
                            i9 = 498;
                            break;
                        default:
                            i9 = 253;
                            break;
                    }
                    // Slots 0 to 4 hold the theme tiles. Slot 5 is filled only on difficulty 1;
                    // otherwise it stays 0 and killBonus is resolved instead.
                    enemyHp = new int[6];
                    for (int i11 = 0; i11 < 5; i11++) {
                        enemyHp[i11] = resolve(i9 + i11);
                    }

                    if (difficulty == 1)
                        enemyHp[5] = resolve(31);
                    else
                        killBonus = resolve(32);
                    helpText = passThrough(messages[31]);
                    errorText = passThrough(messages[32]);
                    aboutText = passThrough(messages[33]);
                    buttonText = passThrough(messages[34]);
                } else {
                    gcAndSleep(1000L);
                    mapTable = new int[19][2];
                    int i9 = 0;
                    // Builds 19 rows in four groups: the first of 4 entries from id 50, then
                    // groups of 5 from ids 74, 104 and 134. Each entry takes the pair at base +
                    // 6*i12 + 4, except the last entry of the last group, which takes the pair at
                    // base + 24.
                    for (int i10 = 0; i10 < 4; i10++) {
                        int i11 = 50;
                        switch (i10) {
                            case 1:
                                i11 = 74;
                                break;
                            case 2:
                                i11 = 104;
                                break;
                            case 3:
                                i11 = 134;
                                break;
                        }
                        byte b12 = (byte) ((i10 != 0) ? 5 : 4);
                        for (int i12 = 0; i12 < b12; i12++) {
                            // For group 1, entry 2 the ids are 74 + 12 + 4 = 90 and 91.
                            mapTable[i9][0] = resolve(i11 + i12 * 6 + ((i10 == 3 && i12 == 4) ? 0 : 4));
                            mapTable[i9++][1] = resolve(i11 + i12 * 6 + ((i10 == 3 && i12 == 4) ? 0 : 4) + 1);
                        }

                    }

                    enemyHp = new int[3];
                    enemyHp[0] = resolve(258);
                    enemyHp[1] = resolve(258 + 4);
                    enemyHp[2] = resolve(258 + 2);
                    // The wrapped text is sized to the screen width less 18 pixels.
                    wrapText(messages[45], screenWidth - 18, menuLines);
                }
            }

            // Recording cursorCol2 as the next state is the step that moves on from loading once
            // the resources are ready.
            nextState = cursorCol2;
        }
    }

    private static void drawTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(messages[0], screenWidth >> 1, screenHeight >> 1, 33);
        graphics.drawString(messages[1], 3, screenHeight - 3, 36);
        graphics.drawString(messages[2], screenWidth - 3, screenHeight - 3, 40);
    }

    private static void handleKeyFlags() {
        applyPendingState();
        // Either bit moves to state 4. One turns SplashCanvas.ready on and the other turns it off,
        // with the off bit checked last.
        if ((pressedKeys & 0x20000000L) != 0L) {
            nextState = 4;
            SplashCanvas.ready = true;
        }
        if ((pressedKeys & 0x40000000L) != 0L) {
            nextState = 4;
            SplashCanvas.ready = false;
        }
    }

    private static void drawByMode(Graphics graphics) {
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

    private static void updateMenu() {
        if (applyPendingState()) {
            menuState = 6;
            setMenuState(menuState, false, false);
        }

        // On select, the pressed bits are cleared at the end so the same press is not also handled
        // by the up and down checks below.
        if ((pressedKeys & 0x200100L) != 0L) {
            switch (cursor) {
                case 0:
                    nextState = pauseState;
                    break;
                case 1:
                    // The assignment toggles the flag and tests the new value in one step: true
                    // starts looping playback, false stops it.
                    if (SplashCanvas.ready = !SplashCanvas.ready) {
                        GlyphMetrics.prepare(34);
                        GlyphMetrics.play(34, true);
                    } else
                        GlyphMetrics.stop();

                    setMenuState(menuState, false, true);
                    break;
                case 2:
                    isGameOver = !isGameOver;
                    SplashCanvas.running = isGameOver;
                    if (SplashCanvas.running) {
                        GlyphMetrics.vibrate(200);
                    }
                    // The options toggle is saved right away, so it persists even if the menu is
                    // left another way.
                    saveRecordStore("tow_options");
                    setMenuState(menuState, false, true);
                    break;
                case 3:
                    if (campaignStage == -1) {
                        nextState = 6;
                    } else {
                        loadCampaign();
                        nextState = 6;
                    }
                    cursorCol2 = 1;
                    break;
                case 4:
                    if (campaignStage == -1) {
                        // Single-level mode (stage -1) keeps a separate best score for each
                        // difficulty; campaign mode keeps one best score.
                        if (difficulty == 0 && campaignProgress > bestEasyScore)
                            bestEasyScore = campaignProgress;
                        else if (difficulty == 1 && campaignProgress > bestHardScore)
                            bestHardScore = campaignProgress;
                    } else if (campaignProgress > bestScore)
                        bestScore = campaignProgress;

                    saveRecordStore("tow_scores");
                    cursorCol2 = 0;
                    GlyphMetrics.stop();
                    nextState = 6;
                    break;
                default:
                    break;
            }

            pressedKeys = 0L;
        }

        if ((pressedKeys & 0x40002L) != 0L) {
            // A negative cursor means the menu lines are still being revealed, so up and down are
            // ignored until it reaches 0.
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

        // Removing an element shifts later ones down, so the element after a removed one is
        // skipped this frame.
        for (int i1 = 0; i1 < activeEffects.size(); i1++) {
            Particle effect;
            (effect = (Particle) activeEffects.elementAt(i1)).update(frameDelta);
            if (!effect.alive)
                activeEffects.removeElement(effect);
            else if (effect.phase == 0)
                effect.step(frameDelta);
        }

        if (cursor >= 0) {
            if ((animTicks += frameDelta) >= 100) {
                // Cycles the frame 0 to 3, advancing every 100 ms or more of accumulated frame
                // time.
                animFrame = (byte) (++animFrame & 3);
                animTicks = 0;
            }
        } else if ((animTime += frameDelta) >= 100) {
            // a negative cursor counts down while the menu lines are revealed one by one
            animTime = 0;
            // With menuCount 5, the cursor steps -1, -2, ... -5, revealing lines 0 to 4, and
            // returns to 0 once it reaches -6.
            if (--cursor == -(menuCount + 1))
                cursor = 0;
            else if (cursor < 0)
                drawMenuLine(false, -cursor - 1);
        }
    }

    /**
     * A missing store makes deleteRecordStore throw; the exception is only printed, so deleting
     * twice is harmless.
     */
    private static void deleteCampaignRecord() {
        try {
            RecordStore.deleteRecordStore("tow_campaign");
        } catch (Exception e) {
            System.out.println("Exception while deleting data : " + e);
        }

    }

    private static void saveRecordStore(String name) {
        RecordStore store = null;
        byte[] data = (byte[]) null;
        int offset = 0;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Each store name has its own fixed layout, and loadRecordStore reads back the same
            // offsets, so both methods must change together. Options take 3 bytes: flag at 0,
            // difficulty2 at 1, optionValue at 2.
            if (name.compareTo("tow_options") == 0) {
                writeBoolean(isGameOver, data = new byte[3], offset);
                offset++;
                writeByte(difficulty2, data, offset);
                writeByte(optionValue, data, offset + 1);
            } else if (name.compareTo("tow_scores") == 0) {
                // Scores take 13 bytes: three ints at offsets 0, 4 and 8, then the flag at 12
                // (offset is 8 when offset + 4 is taken).
                writeInt(bestScore, data = new byte[13], offset);
                writeInt(bestEasyScore, data, offset += 4);
                writeInt(bestHardScore, data, offset += 4);
                writeBoolean(campaignWon, data, offset + 4);
            } else if (name.compareTo("tow_campaign") == 0) {
                // Campaign takes 5 bytes: the stage byte at 0 and the progress int at 1.
                writeByte(campaignStage, data = new byte[5], offset);
                writeInt(campaignProgress, data, offset + 1);
            }

            // The whole store holds a single record; the first save adds it, and later saves
            // overwrite record id 1, which is the id the first added record gets.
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

            // The close is retried on the error path because the store may have opened before the
            // failure; if opening itself failed, store is null and the close throws, which the
            // inner catch swallows.
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }

        }

    }

    private static void loadRecordStore(String name) {
        RecordStore store = null;
        byte[] record = (byte[]) null;
        try {
            // Opens without creating, so a store that was never saved throws here and the loaded
            // fields keep their current values.
            record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            if (name.compareTo("tow_options") == 0) {
                isGameOver = readBoolean(record, 0);
                // The loaded flag is mirrored into SplashCanvas.running, as the options menu does
                // when it toggles it.
                SplashCanvas.running = isGameOver;
                difficulty2 = readByte2(record, 1);
                optionValue = readByte2(record, 2);
            } else if (name.compareTo("tow_scores") == 0) {
                bestScore = readInt(record, 0);
                bestEasyScore = readInt(record, 4);
                bestHardScore = readInt(record, 8);
                campaignWon = readBoolean(record, 12);
            } else if (name.compareTo("tow_campaign") == 0) {
                campaignStage = readByte2(record, 0);
                campaignProgress = readInt(record, 1);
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

    private static void writeByte(byte value, byte[] bar, int off) {
        bar[off] = value;
    }

    // little-endian
    private static void writeInt(int i, byte[] bar, int off) {
        bar[off++] = (byte) (i & 0xff);
        bar[off++] = (byte) (i >> 8 & 0xff);
        bar[off++] = (byte) (i >> 16 & 0xff);
        bar[off] = (byte) (i >> 24 & 0xff);
    }

    private static void writeBoolean(boolean b, byte[] bar, int i) {
        bar[i] = (b ? (byte) 1 : (byte) 0);
    }

    private static byte readByte2(byte[] b, int off) {
        return b[off];
    }

    private static int readInt(byte[] bar, int off) {
        // Reads four bytes little-endian, low byte first, matching writeInt; each shifted byte is
        // masked so sign extension from a negative byte cannot spill into the higher bits.
        // Example: bytes 0x2C,0x01,0,0 give 300.
        return ((bar[off] & 0xff) | bar[off + 1] << 8 & 0xff00 | bar[off + 2] << 16 & 0xff0000 | bar[off + 3] << 24 & 0xff000000);
    }

    private static boolean readBoolean(byte[] bar, int off) {
        return bar[off] != 0;
    }

    private static void drawScores(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // creditsOffset is a fixed-point scroll distance, and the text starts 34 pixels below the
        // bottom edge.
        int y = 34 + screenHeight - Display2.fromFixed(creditsOffset);
        boolean isBottom = false;
        for (int line = 0; line < menuLines.size(); line++) {
            if (y > screenHeight + Font.getDefaultFont().getHeight()) {
                isBottom = true;
                break;
            }
            if (y > 0) {
                graphics.setColor(0xFFFFFF);
                graphics.drawString((String) menuLines.elementAt(line), screenWidth >> 1, y, 33);
                isBottom = true;
            }
            y += Font.getDefaultFont().getHeight() + 4;
        }

        // The hint blinks about every 512 ms and shows only once no line of text is still on or
        // below the screen.
        if ((System.currentTimeMillis() >> 9 & 1L) == 1L && !isBottom)
            drawText(graphics, cursorSprite, hintText, screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 3, false);
    }

    private static void updateScores() {
        if (applyPendingState()) {
            creditsOffset = 0;
            wrapText(messages[50], screenWidth - 18, menuLines);
        }

        if ((pressedKeys & 0x100L) != 0L) {
            cursorCol2 = 0;
            GlyphMetrics.stop();
            nextState = 6;
            pressedKeys = 0L;
        }

        // The scroll speed is about 7 pixels per second in fixed point; frameDelta is in
        // milliseconds.
        creditsOffset += Display2.toFixed(7 * frameDelta) / 1000;
    }

    private static void drawMapAndWaves(Graphics graphics) {
        int i;
        // This centres the 22-pixel tile grid horizontally. Example: width 176 gives (8 + 1) * 22
        // - 176 = 22, so offsetX is 11.
        int offsetX = (screenWidth / 22 + 1) * 22 - screenWidth >> 1;
        for (i = 0; i < screenWidth / 22 + 1; ++i)
            for (int j = 0; j < screenHeight / 22 + 1; ++j)
                if (i == 0 && j == screenHeight / 22 - 3)
                    drawAligned(graphics, enemyHp[2], 22 * i - offsetX, 22 * j, 0);
                else if (i == 0 || i == screenWidth / 22)
                    drawAligned(graphics, enemyHp[1], 22 * i - offsetX, 22 * j, 0);
                else
                    drawAligned(graphics, enemyHp[0], 22 * i - offsetX, 22 * j, 0);
        boolean isBottom = (System.currentTimeMillis() >> 8 & 1L) == 1L;
        // Centres the rows on a 16-pixel column pitch. The animation frame (0 or 1) flips every
        // 256 ms.
        int startX = screenWidth - (buildRules[0].length - 1) * 16 >> 1;

        for (i = buildRules.length - 1; i >= 0; --i) {
            int msgY;
            // Rows are drawn bottom-up, 11 pixels apart, starting 68 pixels above the top and
            // scrolling down with creditsOffset. Once a row is more than 32 pixels below the
            // screen, every earlier row is lower still, so the loop stops.
            if ((msgY = Display2.fromFixed(Display2.toFixed(-68) + creditsOffset) - i * 11) > screenHeight + 32)
                break;

            if (msgY > -32)
                for (int i3 = 0; i3 < buildRules[i].length; ++i3)
                    if (buildRules[i][i3] != -1)
                        drawAligned(graphics, mapTable[buildRules[i][i3]][isBottom ? 1 : 0], startX + 16 * i3 - Enemy.frameOffsetX[buildRules[i][i3]][isBottom ? 1 : 0], msgY - -Enemy.frameOffsetY[buildRules[i][i3]][isBottom ? 1 : 0], 0);
        }
        if (earthquakeActive)
            drawBolt(graphics, cameraX, 0, cameraX, cameraY, 0, 0, cameraY / 22 + 1);

        for (i = 0; i < particles.size(); i++) {
            ((Particle) particles.elementAt(i)).draw(graphics, scrollX, scrollY);
        }

        int targetY = Display2.fromFixed(Display2.toFixed(34 + screenHeight) - creditsOffset);
        boolean isBottomnow = false;
        for (int line = 0; line < menuLines.size(); line++) {
            if (targetY > screenHeight + Font.getDefaultFont().getHeight()) {
                isBottomnow = true;
                break;
            }
            if (targetY > 0) {
                // black outline around the white text
                graphics.setColor(0);

                for (int ox = -1; ox <= 1; ox++) {
                    for (int oy = -1; oy <= 1; oy++) {
                        // Draws the four side-adjacent offsets only, without the diagonals or the
                        // centre.
                        if ((ox == 0 && oy != 0) || (oy == 0 && ox != 0)) {
                            graphics.drawString((String) menuLines.elementAt(line), (screenWidth >> 1) + ox, targetY + oy, 33);
                        }
                    }
                }

                graphics.setColor(0xFFFFFF);
                graphics.drawString((String) menuLines.elementAt(line), screenWidth >> 1, targetY, 33);
                isBottomnow = true;
            }
            targetY += Font.getDefaultFont().getHeight() + 4;
        }

        if ((System.currentTimeMillis() >> 9 & 1L) == 1L && !isBottomnow) {
            drawText(graphics, cursorSprite, hintText, screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 3, false);
        }
    }

    private static void updateEffects() {
        if (applyPendingState()) {
            effectTime = 0;
            earthquakeActive = false;
            GlyphMetrics.prepare(34);
            GlyphMetrics.play(34, true);
            creditsOffset = 0;
        }

        if ((pressedKeys & 0x100L) != 0L) {
            cursorCol2 = 1;
            nextState = 6;
            pressedKeys = 0L;
        }

        creditsOffset += Display2.toFixed(7 * frameDelta) / 1000;
        for (int i1 = 0; i1 < particles.size(); i1++) {
            Particle particle;
            (particle = (Particle) particles.elementAt(i1)).update(frameDelta);
            if (particle.alive) {
                continue;
            }

            particles.removeElement(particle);
        }

        if ((effectTime += frameDelta) >= 200) {
            effectTime = 0;
            // Every 200 ms, a 1-in-8 chance toggles the bolt, and it picks a new random screen
            // position when switched on.
            if (randomInt(8) == 0) {
                earthquakeActive = !earthquakeActive;
                if (earthquakeActive) {
                    cameraX = randomInt(screenWidth);
                    cameraY = randomInt(screenHeight);
                }

            }

            // Spawns a particle within ±2 units of frameScale of the bolt point, in world
            // coordinates, rising at a random speed of up to 50 (in fixed point) and living 400 to
            // 599 ms.
            if (earthquakeActive)
                particles.addElement(new Particle(Display2.toFixed(cameraX + scrollX) + (randomInt(5) - 2) * frameScale, Display2.toFixed(cameraY + scrollY) + (randomInt(5) - 2) * frameScale, 0, -Display2.toFixed(randomInt(50)), 400 + randomInt(200), bulletSprites));
        }

    }

    private static void drawPause(Graphics graphics) {
        drawScene(graphics);
        drawNineSlice(graphics, panelFrames, 24, screenWidth - 24 * panelColumns >> 1, screenHeight - 24 * menuRows >> 1, panelColumns, menuRows, true, visibleLines < menuLines.size());
        // Centres the visible lines vertically; the two 24*menuRows terms cancel, leaving
        // (screenHeight - text height - 4) / 2.
        int i = screenHeight - 24 * menuRows + 24 * menuRows - Math.min(visibleLines, menuLines.size()) * (Font.getDefaultFont().getHeight() + 4) - 4 >> 1;
        graphics.setColor(0);
        for (int i1 = cursor; i1 < Math.min(cursor + visibleLines, menuLines.size()); i1++) {
            graphics.drawString((String) menuLines.elementAt(i1), screenWidth >> 1, i, 17);
            i += Font.getDefaultFont().getHeight() + 4;
        }

        if ((System.currentTimeMillis() >> 9 & 1L) == 1L)
            drawText(graphics, cursorSprite, hintText, screenWidth - measureText(hintText, false) >> 1, screenHeight - 7 - 20 - 3, false);

    }

    private static void updatePause1() {
        if (applyPendingState()) {
            setMessage(bannerText);
            // Computes the visible tile range once on entry, clamped to the map size; the extra
            // column and row cover partly visible tiles.
            firstTileX = Math.max(0, scrollX / 22);
            firstTileY = Math.max(0, scrollY / 22);
            lastTileX = Math.min(mapColumns, (scrollX + screenWidth) / 22 + 1);
            lastTileY = Math.min(mapRows, (scrollY + screenHeight) / 22 + 1);
        }

        if ((pressedKeys & 0x100L) != 0L) {
            nextState = bannerType;
            pressedKeys = 0L;
        }

        if ((pressedKeys & 0x40002L) != 0L) {
            cursor = Math.max(cursor - 1, 0);
            pressedKeys = 0L;
        }

        if ((pressedKeys & 0x1000040L) != 0L) {
            // The cursor here is the first visible line. It is clamped so the last page stays
            // full, and it is 0 when everything fits.
            cursor = Math.min(cursor + 1, Math.max(0, menuLines.size() - visibleLines));
            pressedKeys = 0L;
        }
    }

}
