import javax.microedition.lcdui.Graphics;

/**
 * The build preview: a ready Tower that follows the cursor in build mode, showing the era and
 * slot to build. It is never built, so it leaves towersBuilding alone, and it blinks where the
 * tower cannot be placed.
 */
final class Boss extends Tower {

    Boss(byte era, byte slot, byte col, byte row) {
        super(era, slot, col, row);
        // Takes back the count the Tower constructor added, because the preview is never built and
        // must not hold the cursor back.
        GameBoard.towersBuilding--;
        state = 4;
    }

    /** moves to the cursor cell; true when the cell changed */
    boolean moveTo(int col, int row) {
        if (col == gridX && row == gridY) {
            return false;
        }
        gridX = (byte) col;
        gridY = (byte) row;
        // This is the cell centre with 22 px cells, so column 2 gives x = 55.
        x = 22 * col + 11;
        y = 22 * row + 11;
        depth = y;
        return true;
    }

    void draw(Graphics g, int vx, int vy) {
        if (GameBoard.cursorState != 3 || (System.currentTimeMillis() >> 8 & 1L) == 1L) {
            super.draw(g, vx, vy);
        }
    }
}
