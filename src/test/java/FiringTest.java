import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Towers fire: a shot per reload hits its target for the tower's power, slows, and a kill pays. */
public class FiringTest {

    @Test
    public void towersHitSlowAndKillForGold() {
        Host.start();
        Host.play(1);
        GameBoard.playerGold = 1000;
        Tower gun = Host.build('1', 1);
        assertEquals("gun paid", 1000 - Tower.price[0], GameBoard.playerGold);
        // The first wave starts after 100 ms of countdown.
        Host.set("waveCountdown", Integer.valueOf(100));

        // Any live target with health up to 100. Its health before the hit is kept in the fields
        // below.
        Attacker shot = shotInFlight(gun, 0, 100);
        waitExploded(shot);
        assertEquals("hit for power", health - Tower.power[gun.statRow], shot.target.health);

        assertEquals("first wave", Display2.toFixed(1), GameBoard.waveHealth);
        // Health of at most one gun hit, so this shot kills.
        shot = shotInFlight(gun, 0, Tower.power[gun.statRow]);
        int reward = Enemy.rewards[shot.target.type];
        waitExploded(shot);
        assertFalse("killed", shot.target.alive);
        assertEquals("kill pays", gold + reward, GameBoard.playerGold);
        assertEquals("and scores", score + reward * GameBoard.REWARD_PERCENT[GameBoard.skillLevel], GameBoard.score);

        Tower frost = Host.build('2', 5);
        // one more hit of the gun on the way leaves it alive
        shot = shotInFlight(frost, Tower.power[gun.statRow], 100);
        Enemy enemy = shot.target;
        waitExploded(shot);
        assertEquals("slowed", Tower.slowTable[frost.statRow], enemy.speedFactor);
    }

    /**
     * Written by shotInFlight for each shot it looks at. It returns on a match, so they keep the
     * values of the shot it returns.
     */
    private static int health, gold, score;

    /** a shot of the tower in flight at a target with health in (above, atMost]; health, gold, score as it flies */
    private static Attacker shotInFlight(Tower tower, int above, int atMost) {
        // 20 s leaves time for the wave to spawn and a tower to reload.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object[] shots = GameBoard.projectiles.toArray();
            for (int i = 0; i < shots.length; i++) {
                Attacker shot = (Attacker) shots[i];
                health = shot.target.health;
                gold = GameBoard.playerGold;
                score = GameBoard.score;
                // State 1 means in flight. owner tells the gun's shots from the frost's.
                if (shot.owner == tower && health > above && health <= atMost && shot.target.alive && state(shot) == 1) {
                    return shot;
                }
            }
            Host.sleep(5);
        }
        throw new AssertionError("no shot");
    }

    private static void waitExploded(Attacker shot) {
        long end = System.currentTimeMillis() + 5000;
        while (state(shot) != 2) {
            assertTrue("shot arrives", System.currentTimeMillis() < end);
            Host.sleep(5);
        }
        // the hit follows within the same frame
        Host.sleep(50);
    }

    private static int state(Attacker shot) {
        return ((Number) Host.get(Attacker.class, shot, "state")).intValue();
    }
}
