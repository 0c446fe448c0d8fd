/*
 * Presses the play-time HUD keys on a Normal game at skill level 2 and reads the board's flags and
 * counters after each: grid and range toggles, the HUD sliding out and back, and an early wave
 * whose bonus depends on the time left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In play: 0 grid, 7 HUD out and in, 9 ranges, # calls the next wave early for a bonus. */
public class HudKeysTest {

    static boolean flag(String name) {
        return ((Boolean) Host.get(name)).booleanValue();
    }

    @Test
    public void gridHudRangesAndEarlyWave() {
        Host.start();
        Host.set("skillLevel", (byte) 2);
        Host.play(1);
        Host.waitFor("hudVisibility", Display2.toFixed(1), 2000);
        Host.key('0');
        assertTrue("grid on", flag("gridVisible"));
        Host.key('0');
        assertFalse("grid off", flag("gridVisible"));
        Host.key('9');
        assertTrue("ranges on", flag("rangesVisible"));
        Host.key('7');
        Host.waitFor("hudVisibility", 0, 2000);
        assertEquals(-1, Host.num("hudSlideDirection"));
        Host.key('7');
        Host.waitFor("hudVisibility", Display2.toFixed(1), 2000);

        int left = Host.num("waveCountdown");
        assertTrue("counting down", left > 10000);
        Host.key('#');
        int bonus = GameBoard.score;
        assertEquals("wave started", -1, Host.num("waveCountdown"));
        // Allows up to 1000 of the countdown to pass before the press: with 20000 left, the bonus
        // must lie between 23750 and 25000.
        assertTrue("bonus " + bonus + " for " + left + " ms at 125 %",
                bonus <= left * 125 / 100 && bonus >= (left - 1000) * 125 / 100);
        Host.waitFor("spawnedCount", 1, 3000);
        // While the wave runs the countdown stays -1, so a second # scores nothing.
        Host.key('#');
        assertEquals("no bonus while a wave runs", bonus, GameBoard.score);
    }
}
