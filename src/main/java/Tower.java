import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A tower on the map. Its era (towerEra) and build slot pick the sprite row spriteRow, which gives
 * its pictures and its shot (Attacker.shotTable[spriteRow]); slot and upgrade level pick the stat row
 * statRow. It builds up (state 0..3), fires while ready (state 4) and crumbles once sold or
 * demolished (state 5).
 */
class Tower extends Sprite {

    /** highest upgrade level per [era][slot]; -1 = slot not built in that era */
    static final byte[][] maxLevel = {
        { 1, 1, -1, -1, -1, -1, -1, -1, -1 },
        { 2, 2, 1, -1, -1, -1, -1, -1, -1 },
        { 2, 2, 2, 1, 1, -1, -1, -1, -1 },
        { 3, 3, 2, 2, 1, 1, -1, -1, -1 },
        { 3, 3, 3, 2, 2, 2, 1, 1, -1 },
        { 4, 4, 3, 3, 2, 2, 2, 1, 1 }
    };
    /** first sprite row of an era: spriteRow = spriteRowOffsets[era] + slot */
    static final byte[] spriteRowOffsets = { 0, 2, 5, 10, 16, 24 };
    /** first stat row of a slot: statRow = statIndex[slot] + level */
    static final byte[] statIndex = { 0, 5, 10, 14, 18, 21, 24, 27, 29 };

    // Stat rows, grouped by slot (statIndex): 0 gun, 1 frost (slows), 2 cannon, 3 rockets, 4 machine
    // gun, 5 plasma, 6 laser, 7 tesla (slows), 8 sky beam. Price of building (level 0) or of
    // upgrading to the row's level; damage per hit; range and splash radius in px; ms between shots.
    static final int[] price = { /*0*/ 20, 25, 40, 60, 90, /*1*/ 30, 30, 45, 65, 90, /*2*/ 45, 40, 60, 90, /*3*/ 60, 60, 90, 130,
            /*4*/ 80, 70, 110, /*5*/ 100, 90, 140, /*6*/ 120, 110, 160, /*7*/ 150, 150, /*8*/ 250, 250 };
    static final int[] power = { /*0*/ 4, 6, 9, 13, 18, /*1*/ 2, 3, 4, 6, 8, /*2*/ 10, 15, 22, 32, /*3*/ 14, 20, 28, 40,
            /*4*/ 8, 12, 17, /*5*/ 20, 28, 40, /*6*/ 12, 17, 24, /*7*/ 30, 45, /*8*/ 120, 180 };
    static final int[] range = { /*0*/ 55, 58, 62, 66, 70, /*1*/ 50, 53, 57, 61, 66, /*2*/ 66, 70, 74, 77, /*3*/ 77, 84, 92, 99,
            /*4*/ 66, 70, 74, /*5*/ 72, 77, 83, /*6*/ 77, 81, 88, /*7*/ 77, 88, /*8*/ 110, 132 };
    static final int[] reload = { /*0*/ 600, 550, 500, 450, 400, /*1*/ 900, 850, 800, 750, 700, /*2*/ 1500, 1400, 1300, 1200,
            /*3*/ 1800, 1700, 1600, 1500, /*4*/ 300, 280, 250, /*5*/ 1000, 950, 900, /*6*/ 250, 230, 200, /*7*/ 1200, 1100,
            /*8*/ 3000, 2800 };
    static final int[] radius = { /*0*/ 0, 0, 0, 0, 0, /*1*/ 0, 0, 0, 0, 0, /*2*/ 22, 24, 27, 30, /*3*/ 26, 28, 30, 33,
            /*4*/ 0, 0, 0, /*5*/ 22, 24, 27, /*6*/ 0, 0, 0, /*7*/ 0, 0, /*8*/ 33, 44 };
    /** speed factor left by a hit, fixed point; toFixed(1) = no slowing (percent here, converted below) */
    static final int[] slowTable = { /*0*/ 100, 100, 100, 100, 100, /*1*/ 80, 75, 70, 65, 60, /*2*/ 100, 100, 100, 100,
            /*3*/ 100, 100, 100, 100, /*4*/ 100, 100, 100, /*5*/ 100, 100, 100, /*6*/ 100, 100, 100, /*7*/ 50, 40, /*8*/ 100, 100 };

    // Pictures by sprite row, in the order loadTowerImages loads them from the era's first image id.
    /** 8 facings: frames 0-5 and 12-15 (facings 0-2, 6, 7); facings 3-5 are drawn mirrored */
    static final boolean[] hasFacings = { /*era 0*/ true, false, /*1*/ false, false, false, /*2*/ true, false, false, true, false,
            /*3*/ false, true, false, true, false, true, /*4*/ false, true, false, true, false, true, true, false,
            /*5*/ false, true, false, false, false, true, true, false, false };
    /** two animation frames (per facing with hasFacings, else the whole picture) */
    static final boolean[] hasTwoFrames = { /*era 0*/ false, false, /*1*/ false, true, true, /*2*/ false, true, true, false, false,
            /*3*/ false, false, true, false, false, false, /*4*/ false, false, true, false, false, false, false, false,
            /*5*/ false, false, true, true, true, false, false, false, false };
    /** frames of a looping animation when neither flag is set */
    static final byte[] loopFrameCounts = { /*era 0*/ 0, 6, /*1*/ 1, 0, 0, /*2*/ 0, 0, 0, 0, 1, /*3*/ 1, 0, 0, 0, 1, 0,
            /*4*/ 1, 0, 0, 0, 1, 0, 0, 3, /*5*/ 1, 0, 0, 0, 0, 0, 0, 3, 4 };
    /** the info panel shows frame 2, a turned view */
    static final boolean[] usesAltFrame = hasFacings;
    /** offset of the picture from the middle of the backdrop, by [row][frame 0..2] */
    static final byte[][] iconOffsetX = new byte[33][3], iconOffsetY = new byte[33][3];
    /** the pixel tables that GameBoard scales by frameScale */
    static final byte[][] scaledIconOffsetX = iconOffsetX, scaledIconOffsetY = iconOffsetY;
    /**
     * These names refer to the same arrays as range and radius, so a change through one shows in
     * the other.
     */
    static final int[] towerRanges = range, towerRadii = radius;

    static {
        for (int i = 0; i < slowTable.length; i++) {
            // This runs once when the class loads: 80 becomes toFixed(80) / 100 = 3276, just under
            // 0.8 in fixed point.
            slowTable[i] = Display2.toFixed(slowTable[i]) / 100;
        }
    }

    byte spriteRow, level, slot, towerEra, statRow, state, gridX, gridY, facing;
    Enemy target;
    /** cellEnemies lists of the path cells in range, farthest along the path first */
    private Vector[] cells;
    private int timer, reloadTimer, anim;

    Tower(byte era, byte slot, byte col, byte row) {
        this.slot = slot;
        setEra(era);
        // The tower starts at level 0 of its slot.
        statRow = statIndex[slot];
        gridX = col;
        gridY = row;
        x = 22 * col + 11;
        y = 22 * row + 11;
        depth = y;
        // the cursor waits until the tower is built (readyToFire), or until a refused one is undone
        GameBoard.towersBuilding++;
    }

    static int priceIndex(byte slot, int level) {
        return statIndex[slot] + level;
    }

    /**
     * anim restarts so the new row's animation begins at frame 0.
     */
    void setEra(byte era) {
        towerEra = era;
        spriteRow = (byte) (spriteRowOffsets[era] + slot);
        anim = 0;
    }

    void refresh() {
        Vector found = new Vector();
        // The loop walks back from the base end, so cells farther along the path come first and
        // readyToFire picks the leading enemy.
        for (int i = GameBoard.pathLength - 1; i >= 0; i--) {
            int dx = GameBoard.pathCells[i][0] * 22 + 11 - x;
            int dy = GameBoard.pathCells[i][1] * 22 + 11 - y;
            // Squares are compared to avoid a root. Range 55 reaches a cell centre at dx 33, dy
            // 44, which is exactly 55.
            if (dx * dx + dy * dy <= range[statRow] * range[statRow]) {
                // The lists themselves are stored, so enemies that arrive later are seen without
                // another refresh. New lists from a rebuilt path are not seen until refresh runs
                // again.
                found.addElement(GameBoard.cellEnemies[i]);
            }
        }
        cells = new Vector[found.size()];
        found.copyInto(cells);
    }

    /** runs the tower; true when a target is in range and the reload has elapsed */
    boolean readyToFire(int time) {
        // update runs first, so building and animation go on even when there is no target.
        update(time);
        if (state != 4) {
            return false;
        }
        // Reload counts only while the tower is ready and stops at the reload time, so a tower
        // that waited fires at once.
        if (reloadTimer < reload[statRow]) {
            reloadTimer += time;
        }
        target = null;
        // cells is null until refresh runs, so refresh must run before the tower reaches state 4.
        for (int i = 0; target == null && i < cells.length; i++) {
            for (int j = 0; target == null && j < cells[i].size(); j++) {
                Enemy enemy = (Enemy) cells[i].elementAt(j);
                if (enemy.alive) {
                    target = enemy;
                }
            }
        }
        if (target == null) {
            return false;
        }
        int dx = target.x - x;
        int dy = target.y - y;
        // More than twice as far across as up or down gives a side facing. dx 30, dy 10 faces 0,
        // and dx 10, dy 10 faces 7.
        if (Math.abs(dx) > Math.abs(dy) << 1) {
            facing = (byte) (dx > 0 ? 0 : 4);
        } else if (Math.abs(dy) > Math.abs(dx) << 1) {
            facing = (byte) (dy > 0 ? 6 : 2);
        } else {
            facing = (byte) (dx > 0 ? (dy > 0 ? 7 : 1) : (dy > 0 ? 5 : 3));
        }
        // The tower turns towards the target even while it is reloading.
        if (reloadTimer < reload[statRow]) {
            return false;
        }
        reloadTimer = 0;
        return true;
    }

    void update(int time) {
        timer += time;
        if (state < 4) {
            // Each build stage takes at least 100 ms, so a tower is ready no sooner than 400 ms
            // after it is placed.
            if (timer >= 100) {
                timer = 0;
                if (++state == 4) {
                    GameBoard.towersBuilding--;
                }
            }
        } else if (state > 4) {
            updateParticles(time);
            // The tower crumbles for 600 ms, longer than any debris particle lives.
            if (timer >= 600) {
                active = false;
            }
        } else if (timer >= 150) {
            timer = 0;
            // anim steps every 150 ms while the tower is ready.
            anim++;
        }
    }

    void upgrade() {
        // This charges the next row's price, so slot 0 at level 0 pays 25 to reach level 1.
        GameBoard.playerGold -= price[statRow + 1];
        level++;
        statRow++;
        // The range may grow, so the cells in range are collected again.
        refresh();
    }

    void demolish() {
        // A second demolish pays nothing.
        if (state > 4) {
            return;
        }
        // The refund is half the current row's price, rounded down, so 45 gives 22.
        GameBoard.playerGold += price[statRow] >> 1;
        state = 5;
        timer = 0;
        particles = new Particle[8];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle(x + GameBoard.random(16) - 8, y - GameBoard.random(16), GameBoard.random(80) - 40, -GameBoard.random(60),
                    400 + GameBoard.random(200), 0x806040, 2 + GameBoard.random(2));
        }
    }

    void dispose() {
        target = null;
        cells = null;
    }

    /** one pass of the cell outline, grown by -inset and opened up by progress (0..toFixed(1)) */
    void drawHighlight(Graphics g, int vx, int vy, int inset, int color, int progress) {
        // Inset 2 at half progress gives (18 * 2048) >> 12 = 9 px.
        int size = Display2.fromFixed((22 - (inset << 1)) * progress);
        g.setColor(color);
        g.drawRect(x - vx - (size >> 1), y - vy - (size >> 1), size - 1, size - 1);
    }

    /** the range circle, growing from r0 to the full range with progress (0..toFixed(1)); always outlined */
    void drawRange(Graphics g, int vx, int vy, int r0, int progress, boolean outline) {
        // With r0 10, range 50 and half progress, r is 10 + 20 = 30.
        int r = r0 + Display2.fromFixed((range[statRow] - r0) * progress);
        g.setColor(0xffffff);
        g.drawArc(x - vx - r, y - vy - r, r << 1, r << 1, 0, 360);
    }

    void draw(Graphics g, int vx, int vy) {
        if (state > 4) {
            drawParticles(g, vx, vy);
            return;
        }
        // blinks while it is being built
        if ((state & 1) != 0) {
            return;
        }
        int bottom = y + 11 - vy;
        // Slot 8 is drawn without the base picture.
        if (slot != 8) {
            GameBoard.drawAligned(g, GameBoard.towerBaseImage, x - vx, bottom, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // facings 3-5 (left) use the pictures of facings 1, 0 and 7, mirrored
        boolean mirror = hasFacings[spriteRow] && facing >= 3 && facing <= 5;
        // max(1, ...) keeps the modulus from being zero when there is no loop.
        int frame = anim % Math.max(1, loopFrameCounts[spriteRow]);
        if (hasFacings[spriteRow]) {
            // (4 - facing) & 7 maps facing 3 to 1, 4 to 0 and 5 to 7. Facing 6 uses frames 12 and
            // 13.
            frame = ((mirror ? 4 - facing & 7 : facing) << 1) + (hasTwoFrames[spriteRow] ? anim & 1 : 0);
        } else if (hasTwoFrames[spriteRow]) {
            frame = anim & 1;
        }
        int id = GameBoard.slotIcons[slot][frame];
        int cx = x - vx + iconOffsetX[spriteRow][0];
        // The picture is centred half the base picture's height above the cell bottom, plus the
        // row's offset.
        int cy = bottom - (GlyphMetrics.imageHeight(GameBoard.towerBaseImage) >> 1) + iconOffsetY[spriteRow][0];
        if (mirror) {
            drawMirrored(g, id, cx, cy);
        } else {
            GameBoard.drawAligned(g, id, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
