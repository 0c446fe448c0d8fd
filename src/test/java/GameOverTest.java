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
        GameBoard.baseHealth = 1;
        GameBoard.campaignProgress = 1234;
        Host.set("waveCountdown", Integer.valueOf(100));
        for (int i = 0; i < 250 && GameBoard.bulletList.isEmpty(); i++) {
            Host.sleep(20);
        }
        // the first enemy runs the path 20 times as fast
        ((Enemy) GameBoard.bulletList.elementAt(0)).slowLevel = Display2.toFixed(20);
        Host.waitFor("currentState", 8, 10000);
        Host.sleep(1000);
        // without an audio line here only the loading of gameover.snd shows
        assertNotNull("game-over sound", SplashCanvas.fileData[35]);
        assertTrue("towers demolished", GameBoard.activeMonsters.isEmpty());
        assertNull(GameBoard.towerGrid[tower.gridX][tower.gridY]);

        byte[] scores = Host.record("tow_scores");
        assertEquals("best normal score saved", 1234, scores[4] & 255 | (scores[5] & 255) << 8);

        Host.key(Host.FIRE);
        Host.waitFor("currentState", 0, 10000);
    }
}
