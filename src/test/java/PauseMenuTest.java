/*
 * Starts a Normal game and drives the pause menu. Either soft key pauses play into state 7 with
 * pauseState 1, and Resume returns to state 1. Play also pauses by itself when another Displayable
 * covers the board, or when the host pauses the MIDlet, and the wave countdown stands still
 * meanwhile. The test then toggles sound and vibration, restarts with a new map and the start
 * gold, and quits to the menu. On quitting, the score is kept as the best normal-map score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu of play: resume, sound, vibration, restart, quit; the automatic pause. */
public class PauseMenuTest {

    /**
     * pauseState 1 records that the pause menu was opened from play, state 1.
     */
    private static void pause(int key) {
        Host.key(key);
        Host.waitFor("state", 7, 3000);
        Host.waitUntilMenuReady();
        assertEquals("paused from play", 1, Host.num("pauseState"));
    }

    /**
     * Counts DOWN presses from the menu's first entry, where the cursor starts when the menu
     * opens.
     */
    private static void select(int entry) {
        for (int i = 0; i < entry; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
    }

    @Test
    public void pauseMenuEntriesAndAutomaticPause() throws Exception {
        Host.start();
        Host.toMenu(true);
        Host.set("tutorialPending", Boolean.FALSE); // past the first run: Play opens its page
        Host.key(Host.FIRE);
        Host.waitFor("menuState", 1, 3000);
        Host.waitUntilMenuReady();
        select(1); // Normal map
        Host.waitFor("state", 1, 8000);

        pause(Host.LSK);
        select(0); // Resume
        Host.waitFor("state", 1, 3000);

        // the screen hidden by another Displayable, then shown again
        Display display = Display.getDisplay(GameBoard.game);
        // Any other Canvas made current hides the board, and that alone must pause play.
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        Host.waitFor("state", 7, 3000);
        assertEquals(1, Host.num("pauseState"));
        // Showing the board again leaves the pause menu up, so Resume is still needed.
        display.setCurrent(Host.board);
        Host.waitUntilMenuReady();
        select(0);
        Host.waitFor("state", 1, 3000);

        // the host puts the MIDlet in the background, as when its window is minimised, then back
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameBoard.game);
        host.pauseApp();
        Host.waitFor("state", 7, 3000);
        assertEquals(1, Host.num("pauseState"));
        int countdown = Host.num("waveCountdown");
        // The countdown is unchanged after half a second, so the wave clock is frozen while
        // paused.
        Host.sleep(500);
        assertEquals("the wave clock stands", countdown, Host.num("waveCountdown"));
        host.startApp();
        Host.sleep(200);
        assertEquals("shown again", Boolean.TRUE, Host.get("shown"));
        Host.waitUntilMenuReady();
        select(0);
        Host.waitFor("state", 1, 3000);

        pause(Host.RSK);
        select(1); // Sound
        Host.sleep(100);
        assertFalse("sound off", SplashCanvas.soundOn);
        // The cursor stays on Sound after the toggle, so one DOWN reaches Vibration.
        boolean vibration = GameBoard.vibrationEnabled;
        Host.key(Host.DOWN);
        Host.key(Host.FIRE); // Vibration
        Host.sleep(100);
        assertEquals(!vibration, GameBoard.vibrationEnabled);
        assertEquals("saved", !vibration, Host.record("tow_options")[0] != 0);
        // Toggling leaves the game in the pause menu, state 7.
        assertEquals(7, Host.num("currentState"));

        // Keeping the old map array and setting an unusual gold amount show that Restart builds a
        // new map and resets gold to 70.
        Object map = GameBoard.cellState;
        GameBoard.playerGold = 12345;
        Host.key(Host.DOWN);
        Host.key(Host.FIRE); // Restart
        Host.waitFor("state", 1, 8000);
        assertNotSame("a new map", map, GameBoard.cellState);
        assertEquals("start gold", 70, GameBoard.playerGold);

        Host.set("score", Integer.valueOf(777));
        pause(Host.LSK);
        // UP from the first entry wraps round to the last one, Quit.
        Host.keys(Host.UP, Host.FIRE); // Quit
        Host.waitFor("state", 0, 8000);
        assertEquals("best normal-map score", 777, Host.num("bestNormalMapScore"));
        byte[] scores = Host.record("tow_scores");
        // Bytes 4 and 5 are the low two bytes of the score, little-endian: 777 = 0x0309 is stored
        // as 0x09, then 0x03.
        assertEquals("saved", 777, (scores[4] & 0xff) | (scores[5] & 0xff) << 8);
    }
}
