/*
 * Starts a Normal game and checks the generated path: only the first and last cells lie on the map
 * border, each cell is indexed back in pathIndexGrid, and consecutive cells are orthogonal
 * neighbours. It then brings the wave forward and follows the first enemy through the per-cell
 * enemy lists until the base loses health. Between samples the enemy may only stay in its cell or
 * move one index forward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Play → Normal: a random single path from border to border; a wave walks it and hurts the base. */
public class NormalGameTest {

    @Test
    public void waveWalksTheRandomPathToTheBase() {
        Host.start();
        Host.play(1);
        int cols = Host.num("mapColumns"), rows = Host.num("mapRows"), len = GameBoard.pathLength;
        byte[][] p = GameBoard.pathCells;
        assertEquals(len, p.length);
        for (int i = 0; i < len; i++) {
            boolean border = p[i][0] == 0 || p[i][1] == 0 || p[i][0] == cols - 1 || p[i][1] == rows - 1;
            assertEquals("only the two ends on the border", i == 0 || i == len - 1, border);
            assertEquals(i, GameBoard.pathIndexGrid[p[i][0]][p[i][1]]);
            if (i > 0) {
                assertEquals("one step", 1, Math.abs(p[i][0] - p[i - 1][0]) + Math.abs(p[i][1] - p[i - 1][1]));
            }
        }

        // A countdown of 1 brings the wave almost at once instead of after the normal delay.
        Host.set("waveCountdown", 1);
        Vector enemies = (Vector) Host.get("enemies");
        long end = System.currentTimeMillis() + 5000;
        while (enemies.isEmpty() && System.currentTimeMillis() < end) {
            Host.sleep(20);
        }
        Enemy first = (Enemy) enemies.elementAt(0);
        int at = 0;
        end = System.currentTimeMillis() + 60000;
        // The loop ends when baseHealth falls below its starting 100, or after 60 s.
        while (GameBoard.baseHealth == 100 && System.currentTimeMillis() < end) {
            for (int i = 0; i < len; i++) {
                if (GameBoard.cellEnemies[i].contains(first)) {
                    assertTrue("path index " + at + " then " + i, i == at || i == at + 1);
                    at = i;
                }
            }
            Host.sleep(20);
        }
        // The enemy is last seen at index len-2, never in the final path cell's list, and it is
        // dead once the base has been hit.
        assertEquals("walked to the last cell before the base", len - 2, at);
        assertTrue("base hurt", GameBoard.baseHealth < 100);
        assertFalse("the enemy that got there is gone", first.alive);
    }
}
