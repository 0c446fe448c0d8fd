/*
 * Checks what a single shot does on arrival at enemies placed by hand. wave() fixes the path and
 * every multiplier before each test. enemy() and tower() build the pieces, and shoot() steps the
 * shot's update until its private state reads 2. Damage, splash, slowing and kill rewards are each
 * compared with the stat tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Hits of a shot (Attacker) on enemies placed by hand: damage by stat row, splash, slowing, rewards. */
public class AttackerRulesTest {

    /** the game waits at the sound prompt, away from the lists set here */
    @BeforeClass
    public static void start() {
        Host.start();
    }

    /**
     * Runs before each test, so damage and rewards are computed with wave multipliers of one, no
     * boss and no campaign stage, and with no enemies left over from an earlier test.
     */
    @Before
    public void wave() {
        GameBoard.waypoints = new short[][] { { 0, 33, 0 }, { 22, 33, 0 } };
        GameBoard.waveHealth = GameBoard.waveSpeed = Display2.toFixed(1);
        GameBoard.bossWave = false;
        GameBoard.campaignStage = -1;
        GameBoard.skillLevel = 0;
        GameBoard.enemies.removeAllElements();
    }

    /**
     * Adding it to the board's list is what lets splash find it as well as the target.
     */
    private static Enemy enemy(int type, int x, int y) {
        Enemy enemy = new Enemy((byte) 0, (byte) type);
        enemy.x = x;
        enemy.y = y;
        GameBoard.enemies.addElement(enemy);
        return enemy;
    }

    private static Tower tower(int era, int slot) {
        Tower tower = new Tower((byte) era, (byte) slot, (byte) 1, (byte) 1);
        return tower;
    }

    /** fires once at the target and flies the shot until it has hit */
    private static void shoot(Tower tower, Enemy target) {
        Attacker shot = new Attacker(tower, target);
        // Up to 500 updates of 20 each; state is private, so it is read by reflection, and 2 marks
        // arrival.
        for (int i = 0; i < 500 && ((Number) Host.get(Attacker.class, shot, "state")).intValue() != 2; i++) {
            shot.update(20);
        }
        assertEquals("arrived", 2, ((Number) Host.get(Attacker.class, shot, "state")).intValue());
    }

    @Test
    public void aStraightShotDescendsStepByStepFromItsBaseHeight() {
        Tower gun = tower(0, 0);
        Attacker shot = new Attacker(gun, enemy(0, 200, 33));
        // The start height is column 3 of the tower's shotTable row. With the target 200 away,
        // each of five updates of 100 must lower the height yet keep it above zero.
        int last = Attacker.shotTable[gun.spriteRow][3];
        for (int i = 0; i < 5; i++) {
            shot.update(100);
            int height = ((Number) Host.get(Attacker.class, shot, "height")).intValue();
            assertTrue("height " + height + " after " + last, height > 0 && height < last);
            last = height;
        }
    }

    @Test
    public void singleShotHitsOnlyItsTargetForThePowerOfTheStatRow() {
        Tower gun = tower(0, 0);
        // One upgrade moves the gun to stat row 1, which is why the expected loss is power[1].
        gun.upgrade();
        Enemy target = enemy(0, 100, 33), beside = enemy(0, 104, 33);
        int health = target.health;
        shoot(gun, target);
        assertEquals(health - Tower.power[1], target.health);
        assertEquals(health, beside.health);
        assertEquals("not slowed", Display2.toFixed(1), target.speedFactor);
    }

    @Test
    public void aShotAtAnEnemyStandingOnItsMuzzleHitsIt() {
        Tower laser = tower(4, 6);
        // Column 4 of the shot row is the muzzle's x offset, so the target stands where the shot
        // starts, and a distance of zero must still count as a hit.
        Enemy target = enemy(0, laser.x + Attacker.shotTable[laser.spriteRow][4], laser.y);
        int health = target.health;
        shoot(laser, target);
        assertEquals(health - Tower.power[laser.statRow], target.health);
    }

    @Test
    public void splashHurtsEveryEnemyWithinTheRadiusOnce() {
        Tower cannon = tower(1, 2);
        int r = Tower.radius[cannon.statRow];
        // inside lies exactly r below the target, so the radius counts inclusively; outside lies r
        // right and 1 down, for r = 20 about 20.02 away, just beyond it.
        Enemy target = enemy(2, 100, 33), inside = enemy(2, 100, 33 + r), outside = enemy(2, 100 + r, 34);
        int health = target.health;
        shoot(cannon, target);
        int hurt = health - Tower.power[cannon.statRow];
        assertEquals(hurt, target.health);
        assertEquals(hurt, inside.health);
        assertEquals(health, outside.health);
    }

    @Test
    public void slowingTakesTheStrongerSlowAndSparesType2() {
        Tower frost = tower(0, 1);
        Enemy walker = enemy(0, 100, 33), heavy = enemy(2, 100, 60);
        shoot(frost, walker);
        assertEquals(0, walker.speed);
        assertEquals(Tower.slowTable[frost.statRow], walker.speedFactor);
        // Half speed is a stronger slow than the frost row's, so the second hit must not replace
        // it.
        walker.speedFactor = Display2.toFixed(1) / 2;
        shoot(frost, walker);
        assertEquals("the stronger slow stays", Display2.toFixed(1) / 2, walker.speedFactor);
        int health = heavy.health;
        shoot(frost, heavy);
        assertEquals(health - Tower.power[frost.statRow], heavy.health);
        assertEquals(Display2.toFixed(1), heavy.speedFactor);
        assertEquals(Enemy.speeds[2] * GameBoard.waveSpeed, heavy.speed);
    }

    @Test
    public void aKillPaysByWaveBossAndModeOnce() {
        Tower gun = tower(0, 0);
        GameBoard.waveHealth = Display2.toFixed(2);
        GameBoard.skillLevel = 2;
        int gold = GameBoard.playerGold, score = GameBoard.score;
        Enemy enemy = enemy(0, 100, 33);
        enemy.health = 1;
        shoot(gun, enemy);
        assertFalse(enemy.alive);
        // With waveHealth 2 the reward doubles: if rewards[0] were 10, a kill gives 20 gold and 20
        // times REWARD_PERCENT[2] points.
        int reward = Enemy.rewards[0] * 2;
        assertEquals(gold + reward, GameBoard.playerGold);
        assertEquals(score + reward * GameBoard.REWARD_PERCENT[2], GameBoard.score);
        shoot(gun, enemy);
        assertEquals("a dead enemy pays once", gold + reward, GameBoard.playerGold);

        GameBoard.bossWave = true;
        GameBoard.campaignStage = 1;
        enemy = enemy(0, 100, 33);
        enemy.health = 1;
        shoot(gun, enemy);
        // A boss kill pays five rewards (100 gold for a reward of 20), six in all since the first
        // kill; in the campaign the score percent comes from index 0, not from the skill level.
        assertEquals("boss reward", gold + reward * 6, GameBoard.playerGold);
        assertEquals("campaign percent", score + reward * GameBoard.REWARD_PERCENT[2] + reward * 5 * GameBoard.REWARD_PERCENT[0],
                GameBoard.score);
    }
}
