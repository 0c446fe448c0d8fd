/*
 * Drives a running game through Host to test the tower menu and the enemy level-up banner, and
 * both tests share one board. play starts the game once and tops up gold, menu confirms a menu
 * row, and until polls a boolean flag. Tests run in name order, so the tech purchase comes before
 * the boss wave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tower menu (state 3) on a random map, and the enemy level-up banner (state 5) after a boss wave. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TowerMenuTest {

    private static void play() {
        // The board is null only before the first start, so later tests reuse the same game.
        if (Host.board == null) {
            Host.start();
            Host.play(1);
        }
        // Gold is reset so purchases succeed whatever earlier tests spent.
        GameBoard.playerGold = 2000;
    }

    private static void until(String flag) {
        long end = System.currentTimeMillis() + 5000;
        // Host.get returns an Object, so the flag is cast to Boolean, and an AssertionError naming
        // the flag is thrown after 5000 ms.
        while (!((Boolean) Host.get(flag)).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(flag);
            }
            Host.sleep(20);
        }
    }

    /** FIRE on the tower, then rows moved down and FIRE: the menu closes and acts */
    private static void menu(int down) {
        Host.key(Host.FIRE);
        // Keys are sent only once menuOpenAmount reaches Display2.toFixed(1).
        Host.waitFor("menuOpenAmount", Display2.toFixed(1), 5000);
        for (int i = 0; i < down; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
    }

    @Test
    public void towerMenuUpgradesSellsAndBuysTech() {
        play();
        Tower tower = Host.build('1', 1);
        int gold = GameBoard.playerGold;
        // Row 3 buys tech, which enters state 5 with banner kind 1.
        menu(3);
        Host.waitFor("currentState", 5, 5000);
        Host.waitFor("phase", 1, 5000);
        assertEquals("tech banner", 1, Host.num("transitionKind"));
        until("transitionApplied");
        // The charge, the first eraPrice entry, is checked only once transitionApplied is true.
        assertEquals("tech paid", gold - ((int[]) Host.get("eraPrice"))[0], GameBoard.playerGold);
        assertEquals("next era", 1, GameBoard.towerEra);
        assertEquals("towers too", 1, tower.towerEra);
        Host.key(Host.FIRE);
        Host.waitFor("currentState", 1, 5000);

        gold = GameBoard.playerGold;
        menu(0);
        Host.waitFor("currentState", 1, 5000);
        assertEquals("upgraded", 1, tower.level);
        assertEquals("upgrade paid", gold - Tower.price[1], GameBoard.playerGold);

        menu(1);
        Host.waitFor("currentState", 1, 5000);
        // The sale refunds half of price[1] by shifting right, so a price of 100 gives back 50.
        assertEquals("half back", gold - Tower.price[1] + (Tower.price[1] >> 1), GameBoard.playerGold);
        Host.sleep(1000);
        assertNull("tower gone", GameBoard.towerGrid[tower.gridX][tower.gridY]);
    }

    @Test
    public void upgradeOfEnemiesAfterBossWave() {
        play();
        Host.build('1', 1);
        int level = Host.num("level");
        // Wave index 7 and a short countdown bring on the boss wave at once.
        Host.set("waveIndex", Byte.valueOf((byte) 7));
        Host.set("waveCountdown", Integer.valueOf(100));
        until("bossWave");
        // Waits up to 250 × 20 ms, which is 5 s, for the boss to spawn.
        for (int i = 0; i < 250 && GameBoard.enemies.isEmpty(); i++) {
            Host.sleep(20);
        }
        // the boss falls to the first shot
        ((Enemy) GameBoard.enemies.elementAt(0)).health = 1;
        Host.waitFor("currentState", 5, 30000);
        Host.waitFor("phase", 1, 5000);
        assertEquals("enemy level-up banner", 0, Host.num("transitionKind"));
        // Addition binds before the shift, so the index is 54 + 2 × (level + 1), and level 0 reads
        // message 56.
        assertEquals(GameBoard.messages[54 + (level + 1 << 1)], Host.get("transitionLine1"));
        Host.key(Host.FIRE);
        Host.waitFor("currentState", 1, 5000);
        Host.set("waveCountdown", Integer.valueOf(100));
        Host.waitFor("level", level + 1, 5000);
    }
}
