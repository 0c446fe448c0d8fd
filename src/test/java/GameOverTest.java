import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** The base destroyed: game over (state 8), best score saved, FIRE back to the menu. */
public class GameOverTest {

    @Test
    public void baseDestroyedEndsTheGameAndKeepsTheBestScore() throws Exception {
        Host.start();
        Host.play(1);
        Tower tower = Host.build('1', 1);
        // A single base point, so the first enemy to reach the base ends the game.
        GameBoard.baseHealth = 1;
        GameBoard.score = 1234;
        Host.set("waveCountdown", Integer.valueOf(100));
        // Waits up to 5 s for the first enemy to spawn.
        for (int i = 0; i < 250 && GameBoard.enemies.isEmpty(); i++) {
            Host.sleep(20);
        }
        // the first enemy runs the path 20 times as fast
        ((Enemy) GameBoard.enemies.elementAt(0)).speedFactor = Display2.toFixed(20);
        Host.set("cameraX", Integer.valueOf(0));
        Host.set("cameraY", Integer.valueOf(0));
        Host.waitFor("currentState", 8, 10000);
        // the camera eases from the map's corner to the base, through points on the way
        byte[] base = GameBoard.pathCells[GameBoard.pathLength - 1];
        // The scroll target is the centre of the base cell (22 px per cell, 11 to the middle)
        // minus half the screen.
        int toX = base[0] * 22 + 11 - (GameBoard.screenWidth >> 1), toY = base[1] * 22 + 11 - (GameBoard.screenHeight >> 1);
        int fromX = Host.num("scrollX"), fromY = Host.num("scrollY"), between = 0;
        for (int i = 0; i < 1000 && (Host.num("scrollX") != toX || Host.num("scrollY") != toY); i++) {
            int x = Host.num("scrollX"), y = Host.num("scrollY");
            // Counts the samples that are neither the start nor the end position.
            between += (x != fromX || y != fromY) && (x != toX || y != toY) ? 1 : 0;
            // Samples every 2 ms so the positions in between are caught.
            Host.sleep(2);
        }
        assertTrue("camera on the way to the base", between > 0);
        assertEquals(toX, Host.num("scrollX"));
        assertEquals(toY, Host.num("scrollY"));
        Host.sleep(1000);
        // without an audio line here only the loading of gameover.snd shows
        assertNotNull("game-over sound", SplashCanvas.fileData[35]);
        assertTrue("towers demolished", GameBoard.towers.isEmpty());
        assertNull(GameBoard.towerGrid[tower.gridX][tower.gridY]);

        byte[] scores = Host.record("tow_scores");
        // Bytes 4 and 5 hold the Normal best score, low byte first.
        assertEquals("best normal score saved", 1234, scores[4] & 255 | (scores[5] & 255) << 8);

        Host.key(Host.FIRE);
        Host.waitFor("currentState", 0, 10000);
    }
}
