/*
 * Exercises Tower and Enemy directly on a hand-made path while the started game waits at the sound
 * prompt. Before each test, a six-cell path along row 1 is rebuilt with waypoints at x = 22·i, y =
 * 33 and an empty enemy list per cell, and wave health and speed are set to fixed-point 1. Enemies
 * are placed by adding them to those cell lists, where the towers find their targets. Time
 * advances only through the milliseconds passed to readyToFire and update.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Towers pick, reload, upgrade and refund; enemies walk the waypoints through the cell lists to the base. */
public class TowerEnemyRulesTest {

    /** the game waits at the sound prompt, away from the lists set here */
    @BeforeClass
    public static void start() {
        Host.start();
    }

    /** a path along row 1 from column 0 to 5, waypoints on the cells' left edges */
    @Before
    public void path() {
        GameBoard.pathLength = 6;
        GameBoard.pathCells = new byte[6][3];
        GameBoard.waypoints = new short[6][];
        GameBoard.cellEnemies = new Vector[6];
        for (int i = 0; i < 6; i++) {
            GameBoard.pathCells[i][0] = (byte) i;
            GameBoard.pathCells[i][1] = 1;
            GameBoard.waypoints[i] = new short[] { (short) (22 * i), 33, 0 };
            GameBoard.cellEnemies[i] = new Vector();
        }
        GameBoard.waveHealth = GameBoard.waveSpeed = Display2.toFixed(1);
    }

    /**
     * x is the middle of the cell's 22-pixel span, 22·cell + 11.
     */
    private static Enemy enemy(int cell, boolean alive) {
        Enemy enemy = new Enemy((byte) 0, (byte) 0);
        enemy.x = 22 * cell + 11;
        enemy.alive = alive;
        GameBoard.cellEnemies[cell].addElement(enemy);
        return enemy;
    }

    /** calls readyToFire every 100 ms; the number of the call that fires, 0 if none in n */
    private static int firesAfter(Tower tower, int n) {
        // Each call advances the tower by 100 ms, so call number k means k·100 ms.
        for (int i = 1; i <= n; i++) {
            if (tower.readyToFire(100)) {
                return i;
            }
        }
        return 0;
    }

    @Test
    public void towerAimsAtTheLiveEnemyFarthestInRangeOncePerReload() {
        Tower gun = new Tower((byte) 0, (byte) 0, (byte) 2, (byte) 2);
        gun.refresh();
        enemy(1, true);
        Enemy aim = enemy(2, true);
        enemy(3, false);
        enemy(5, true);
        // With reload[0] = R ms, the first shot comes after the 400 ms build plus one reload,
        // minus one step: 4 + R/100 − 1 calls. The dead enemy in cell 3 is skipped and the one in
        // cell 5 is out of reach, so the target is the live enemy in cell 2.
        assertEquals("built in 400 ms, then the reload", 4 + Tower.reload[0] / 100 - 1, firesAfter(gun, 20));
        assertSame(aim, gun.target);
        // After the first shot, each further one takes exactly R/100 calls.
        assertEquals(Tower.reload[0] / 100, firesAfter(gun, 20));
        assertEquals(Tower.reload[0] / 100, firesAfter(gun, 20));
    }

    @Test
    public void upgradePaysTheNextRowAndReachesFarther() {
        // From (5,0) the base row can't reach cell 3. Each upgrade then pays the next price row
        // and moves level and statRow up by one, to 3 in the end.
        Tower gun = new Tower((byte) 5, (byte) 0, (byte) 1, (byte) 3);
        gun.refresh();
        enemy(3, true);
        assertEquals("out of range", 0, firesAfter(gun, 20));
        GameBoard.playerGold = 1000;
        for (int i = 1; i <= 3; i++) {
            gun.upgrade();
            assertEquals(i, gun.level);
            assertEquals(i, gun.statRow);
        }
        assertEquals(1000 - Tower.price[1] - Tower.price[2] - Tower.price[3], GameBoard.playerGold);
        assertTrue("in range of row 3", firesAfter(gun, 1) > 0);
    }

    @Test
    public void demolishRefundsHalfOnceThenTheTowerCrumbles() {
        Tower gun = new Tower((byte) 0, (byte) 0, (byte) 2, (byte) 2);
        // One paid upgrade, then half of price[1] (>> 1 rounds down) is refunded only once; 600 ms
        // later the tower is inactive.
        gun.upgrade();
        GameBoard.playerGold = 0;
        gun.demolish();
        gun.demolish();
        assertEquals(Tower.price[1] >> 1, GameBoard.playerGold);
        gun.update(600);
        assertFalse(gun.active);
    }

    @Test
    public void enemyWalksTheWaypointsThroughTheCellListsAndHurtsTheBase() {
        GameBoard.pathLength = 4;
        GameBoard.waypoints = new short[][] { { 0, 33, 0 }, { 22, 33, 0 }, { 33, 44, 1 }, { 33, 66, 0 } };
        GameBoard.gameInProgress = true;
        GameBoard.baseHealth = 4;
        Enemy enemy = new Enemy((byte) 0, (byte) 0);
        // At fixed-point speed 1 an enemy covers 12 px per 500 ms: x goes from 0 to 12, then to
        // 22, plus 2 px on to y 35.
        enemy.update(500);
        assertEquals(12, enemy.x);
        assertTrue(GameBoard.cellEnemies[0].contains(enemy));
        enemy.update(500);
        // x·1000 + y packs both coordinates into one value for a single assertion.
        assertEquals("y first to the next waypoint", 22 * 1000 + 35, enemy.x * 1000 + enemy.y);
        assertFalse("left the old cell", GameBoard.cellEnemies[0].contains(enemy));
        assertTrue(GameBoard.cellEnemies[1].contains(enemy));
        // 1000 ms is 24 px: 9 down to y 44, 11 right to x 33, then 4 toward (33,66), giving
        // (33,48).
        enemy.update(1000);
        assertEquals(33 * 1000 + 48, enemy.x * 1000 + enemy.y);
        assertEquals(2, Enemy.maxPathIndex);
        // At half speed 1000 ms moves 12 px, from y 48 to 60. The next 1000 ms passes the last
        // waypoint, y 66, where the base loses level + 4 = 4 and reaches 0.
        enemy.speedFactor = Display2.toFixed(1) / 2;
        enemy.update(1000);
        assertEquals("half speed", 60, enemy.y);
        enemy.update(1000);
        assertEquals("base hurt by level + 4", 0, GameBoard.baseHealth);
        assertTrue(GameBoard.baseDestroyed);
        assertFalse(enemy.alive || enemy.active || GameBoard.cellEnemies[2].contains(enemy));
    }
}
