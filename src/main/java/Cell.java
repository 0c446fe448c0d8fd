/**
 * A node of the path search over the inner map cells (GameBoard.computePath). x and y are map
 * coordinates; cost is the steps from the start plus the Manhattan distance to the target, the
 * key that GameBoard.sortOpenList keeps the open list sorted by.
 */
final class Cell {

    byte x, y;

    short cost;

    // parent towards the start
    Cell parent;

    // steps from the start
    private short steps;

    private boolean opened, closed;

    Cell(int col, int row) {
        // Map coordinates are one more than the inner grid, so inner column 0 is map x 1.
        x = (byte) (col + 1);
        y = (byte) (row + 1);
    }

    void reset() {
        opened = closed = false;
        steps = cost = 0;
        parent = null;
    }

    void open() {
        if (!opened) {
            opened = true;
            GameBoard.openNodes.addElement(this);
        }
    }

    void close() {
        closed = true;
        GameBoard.openNodes.removeElement(this);
    }

    // Looks at this cell as a neighbour of node. Walls and towers block it.
    void evaluate(Cell node, Cell target) {
        if (closed || GameBoard.cellState[x][y] != 0 || GameBoard.towerGrid[x][y] != null) {
            return;
        }
        int newSteps = node.steps + 1;
        // An unopened cell, or an open one reached by a shorter route, takes node as parent. Cost
        // is steps plus Manhattan distance, so 3 steps with the target 2 across and 1 down gives
        // 6.
        if (!opened || newSteps < steps) {
            steps = (short) newSteps;
            cost = (short) (newSteps + Math.abs(target.x - x) + Math.abs(target.y - y));
            parent = node;
            // open() adds the cell only once, so a lowered cost does not move it in openNodes.
            open();
        }
    }
}
