/*
 * Calls GameBoard's private static path methods by reflection on hand-built grids, without driving
 * the game: the Normal path generator, the Hard wall placer, the route search and the loop trim.
 * The methods take few or no arguments and read shared static fields instead. Each test therefore
 * sets the seed, map mode, map size and start and end cells before calling. Results are read back
 * from pathCells, pathLength, pathIndexGrid and cellState.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/**
 * The path rules of the random maps, called directly (no host needed): the Normal path generator,
 * the Hard wall placer and A* route, and the loop trim of a rebuilt route.
 */
public class PathRulesTest {

    /**
     * Invokes the first declared method with this name, whatever its parameters, as a static call.
     * Any reflection error or exception from the method is rethrown unchecked, and an unknown name
     * throws with the name as its message.
     */
    static Object call(String name, Object... args) {
        try {
            for (Method m : GameBoard.class.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new RuntimeException(name);
    }

    /**
     * Fresh grids for every map keep cells from an earlier run out of the check. pathCells gets a
     * one-entry placeholder that the method under test replaces.
     */
    static void size(int cols, int rows) {
        Host.set("mapColumns", (byte) cols);
        Host.set("mapRows", (byte) rows);
        GameBoard.cellState = new byte[cols][rows];
        GameBoard.pathIndexGrid = new byte[cols][rows];
        GameBoard.towerGrid = new Tower[cols][rows];
        GameBoard.pathCells = new byte[1][3];
    }

    @Test
    public void normalPathIsOneCellWideFromBorderToBorder() {
        // The fixed seed makes the 40 maps per difficulty the same on every run.
        Host.set("random", new Random(7));
        Host.set("mapMode", (byte) 0);
        for (int d = 0; d < 4; d++) {
            Host.set("skillLevel", (byte) d);
            // Row 0 of the size tables serves mapMode 0, and the column within it is the
            // difficulty.
            int cols = ((byte[][]) Host.get("mapColumnTable"))[0][d], rows = ((byte[][]) Host.get("mapRowTable"))[0][d];
            for (int n = 0; n < 40; n++) {
                size(cols, rows);
                call("generatePathPoints");
                byte[][] p = GameBoard.pathCells;
                int len = GameBoard.pathLength;
                assertEquals(len, p.length);
                assertTrue("length " + len, len > ((byte[]) Host.get("minPathPoints"))[d] + 2
                        && len <= ((byte[]) Host.get("maxPathPoints"))[d]);
                int onPath = 0;
                for (int x = 0; x < cols; x++) {
                    for (int y = 0; y < rows; y++) {
                        boolean border = x == 0 || y == 0 || x == cols - 1 || y == rows - 1;
                        int i = GameBoard.pathIndexGrid[x][y];
                        // Cells off the path hold a negative index. A cell with an index must be
                        // exactly that path entry, so the grid and the list agree.
                        if (i >= 0) {
                            onPath++;
                            assertTrue("(" + x + "," + y + ") is path entry " + i, p[i][0] == x && p[i][1] == y);
                            assertEquals("only the ends on the border", border, i == 0 || i == len - 1);
                            // A road tile is stored as 16 plus the shape byte kept in the third
                            // slot of its path entry.
                            assertEquals("road tile of its shape", 16 + p[i][2], GameBoard.cellState[x][y]);
                        }
                    }
                }
                // The count matches the length only if no cell is used twice.
                assertEquals("no cell twice", len, onPath);
                // Over all pairs, consecutive entries are one step apart and any other two are at
                // Manhattan distance 2 or more. So the road never touches itself and stays one
                // cell wide.
                for (int i = 1; i < len; i++) {
                    for (int j = 0; j < i; j++) {
                        int dist = Math.abs(p[i][0] - p[j][0]) + Math.abs(p[i][1] - p[j][1]);
                        assertTrue("steps join, other cells never touch", j == i - 1 ? dist == 1 : dist > 1);
                    }
                }
            }
        }
    }

    @Test
    public void mazeWallsKeepTheBorderOpenAtBothEnds() {
        // Node coordinates are one less than map coordinates (the 9 by 13 inner area). So
        // Cell(0,6) and Cell(8,6) sit next to the border cells (0,7) and (10,7).
        Host.set("random", new Random(3));
        Host.set("mapMode", (byte) 1);
        size(11, 15);
        Host.set("startCell", new Cell(0, 6));
        Host.set("endCell", new Cell(8, 6));
        // Argument 6 is the density, one wall per six inner cells: 9*13/6 = 117/6 = 19 with
        // integer division.
        call("placeWalls", (byte) 6);
        int walls = 0;
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 15; y++) {
                int s = GameBoard.cellState[x][y];
                if (x == 0 || y == 0 || x == 10 || y == 14) {
                    // Border cells are state 5, except the two with y == 7, (0,7) and (10,7),
                    // which stay 0 as the openings.
                    assertEquals("border (" + x + "," + y + ")", y == 7 ? 0 : 5, s);
                } else if (s != 0) {
                    // Inner walls use states 1 to 4.
                    assertTrue(s >= 1 && s <= 4);
                    walls++;
                }
            }
        }
        assertEquals("inner cells / density", 9 * 13 / 6, walls);
    }

    @Test
    public void aStarTakesTheShortestRouteAndRefusesABlockedOne() {
        Host.set("mapMode", (byte) 1);
        size(11, 15);
        Cell[][] grid = new Cell[9][13];
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 13; y++) {
                grid[x][y] = new Cell(x, y);
            }
        }
        Host.set("nodeGrid", grid);
        Host.set("startCell", grid[0][6]);
        Host.set("endCell", grid[8][6]);
        // On the open map the route is row 7 straight across: the 9 inner cells plus the two
        // border ends make 11 entries.
        assertTrue(((Boolean) call("computePath", grid[0][6], true, false, false)).booleanValue());
        assertEquals("open map: the straight row", 11, GameBoard.pathLength);
        for (int i = 0; i < 11; i++) {
            assertArrayEquals(new byte[] {(byte) i, 7}, new byte[] {GameBoard.pathCells[i][0], GameBoard.pathCells[i][1]});
        }
        // a wall across column 5 with its only gap in row 1
        for (int y = 2; y < 14; y++) {
            GameBoard.cellState[5][y] = 1;
        }
        assertTrue(((Boolean) call("computePath", grid[0][6], false, false, false)).booleanValue());
        byte[][] p = GameBoard.pathCells;
        // 22 steps in all: one into the map to (1,7), 6 up to row 1, 4 right to the gap (5,1) at
        // index 11, then 11 more to (10,7).
        assertEquals("6 up, 4 right, 6 down, 4 right, plus both ends", 23, GameBoard.pathLength);
        assertArrayEquals(new byte[] {0, 7}, new byte[] {p[0][0], p[0][1]});
        assertArrayEquals(new byte[] {10, 7}, new byte[] {p[22][0], p[22][1]});
        for (int i = 1; i < 23; i++) {
            assertEquals("adjacent", 1, Math.abs(p[i][0] - p[i - 1][0]) + Math.abs(p[i][1] - p[i - 1][1]));
            assertEquals("free", 0, GameBoard.cellState[p[i][0]][p[i][1]]);
            assertEquals(i, GameBoard.pathIndexGrid[p[i][0]][p[i][1]]);
        }
        assertArrayEquals(new byte[] {5, 1}, new byte[] {p[11][0], p[11][1]});
        // a test search finds a way without rebuilding; closing the gap leaves no way
        assertTrue(((Boolean) call("computePath", grid[0][6], false, true, false)).booleanValue());
        GameBoard.cellState[5][1] = 1;
        // A blocked search returns false and leaves the previous route array in place.
        assertFalse(((Boolean) call("computePath", grid[0][6], false, false, false)).booleanValue());
        assertSame("the route is kept", p, GameBoard.pathCells);
    }

    @Test
    public void removeLoopsCutsTheLoopOncePerRequest() {
        // The route visits (2,1) twice, with a detour to (2,2) in between. Cutting the loop leaves
        // (1,1), (2,1), (3,1).
        byte[][] cells = {{1, 1}, {2, 1}, {2, 2}, {2, 1}, {3, 1}};
        // Without trimPending the very same array comes back.
        assertSame("nothing requested", cells, call("removeLoops", (Object) cells));
        Host.set("trimPending", Boolean.TRUE);
        byte[][] cut = (byte[][]) call("removeLoops", (Object) cells);
        assertEquals(3, cut.length);
        assertArrayEquals(new byte[] {2, 1}, cut[1]);
        assertArrayEquals(new byte[] {3, 1}, cut[2]);
        // One trim uses up the request, so a second call returns its input unchanged.
        assertSame("one pass a request", cells, call("removeLoops", (Object) cells));
    }
}
