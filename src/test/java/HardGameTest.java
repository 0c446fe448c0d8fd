/*
 * Plays a Hard map and checks the route the board computes. assertRoute() walks pathCells to
 * confirm a connected run of free, towerless cells from column 0 to the middle row of the last
 * column. The test then rewrites the walls to force a bend, builds a tower the route must go
 * round, and tries one that would cut it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play → Hard: a maze of walls, the A* route round them and round towers; a blocking tower is refused. */
public class HardGameTest {

    static void assertRoute(int cols, int mid) {
        byte[][] p = GameBoard.pathCells;
        int len = GameBoard.pathLength;
        assertEquals(0, p[0][0]);
        assertEquals(cols - 1, p[len - 1][0]);
        assertEquals(mid, p[len - 1][1]);
        for (int i = 1; i < len; i++) {
            // Each step moves exactly one cell in one direction; the first cell is not checked for
            // walls.
            assertEquals("one step", 1, Math.abs(p[i][0] - p[i - 1][0]) + Math.abs(p[i][1] - p[i - 1][1]));
            assertEquals("free cell", 0, GameBoard.cellState[p[i][0]][p[i][1]]);
            assertNull(GameBoard.towerGrid[p[i][0]][p[i][1]]);
        }
    }

    @Test
    public void routeGoesRoundWallsAndTowersAndABlockingTowerIsRefused() {
        Host.start();
        Host.play(2);
        Host.set("waveCountdown", 1000000);
        // Shift binds looser than minus: with 15 rows, (13 >> 1) + 1 = 7, the middle of interior
        // rows 1..13.
        int cols = Host.num("mapColumns"), rows = Host.num("mapRows"), mid = (rows - 2 >> 1) + 1, walls = 0;
        for (int c = 1; c < cols - 1; c++) {
            for (int r = 1; r < rows - 1; r++) {
                walls += GameBoard.cellState[c][r] != 0 ? 1 : 0;
            }
        }
        assertTrue("walls placed", walls > 0);
        assertRoute(cols, mid);

        // walls everywhere but the middle row and a bend over columns 3..5
        for (int c = 1; c < cols - 1; c++) {
            for (int r = 1; r < rows - 1; r++) {
                // && binds before ||, so row mid is free everywhere, and row mid-1 is free only in
                // columns 3 to 5.
                GameBoard.cellState[c][r] = (byte) (r == mid || r == mid - 1 && c >= 3 && c <= 5 ? 0 : 1);
            }
        }
        GameBoard.recalculatePath = true;
        Host.waitFor("pathLength", cols, 2000);
        Host.cursorTo(4, mid);
        Host.key(Host.FIRE);
        Host.waitFor("currentState", 2, 2000);
        Host.waitFor("menuOpenAmount", Display2.toFixed(1), 2000);
        Host.key('1');
        Host.waitFor("currentState", 1, 2000);
        Host.waitFor("cursorState", 2, 2000);
        int gold = GameBoard.playerGold;
        Host.key(Host.FIRE);
        assertNotNull("a tower with a way round is built", GameBoard.towerGrid[4][mid]);
        assertEquals(gold - Tower.price[0], GameBoard.playerGold);
        assertEquals("the route takes the bend", cols + 2, GameBoard.pathLength);
        assertRoute(cols, mid);
        // Route indices run 0..3 along columns 0..3, then 4 at (3, mid-1) and 5 at (4, mid-1); the
        // bend adds two cells.
        assertEquals("over the tower", 5, GameBoard.pathIndexGrid[4][mid - 1]);

        Host.waitFor("towersBuilding", 0, 2000);
        gold = GameBoard.playerGold;
        Host.cursorTo(7, mid);
        Host.key(Host.FIRE);
        // Column 7 has no bend beside it, so a tower there would cut the only route.
        assertNull("a tower on the only way is refused", GameBoard.towerGrid[7][mid]);
        assertEquals(gold, GameBoard.playerGold);
        assertEquals(cols + 2, GameBoard.pathLength);
    }
}
