/*
 * Drives building with key presses on a running Normal game. openBuildMenu() walks the cursor to
 * the nearest free cell and opens the build menu. The test then picks a tower, places it, cancels
 * build mode, and tries to place one without enough gold, reading the board's fields after each
 * step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Building on a Normal map: build menu, pick, place, cancel, and placing without the gold. */
public class BuildTest {

    /** Cursor to the nearest free buildable cell, then the build menu open. */
    static void openBuildMenu() {
        // Searches interior cells only, by Manhattan distance from the cursor, and strict < keeps
        // the first of equal ones: from (3,4), both (3,6) and (5,4) are 2 away, and (3,6), scanned
        // first, wins.
        int c0 = Host.num("cursorCol"), r0 = Host.num("cursorRow"), best = 999, col = 0, row = 0;
        for (int c = 1; c < Host.num("mapColumns") - 1; c++) {
            for (int r = 1; r < Host.num("mapRows") - 1; r++) {
                int d = Math.abs(c - c0) + Math.abs(r - r0);
                if (GameBoard.cellState[c][r] == 0 && GameBoard.towerGrid[c][r] == null && d < best) {
                    best = d;
                    col = c;
                    row = r;
                }
            }
        }
        Host.cursorTo(col, row);
        Host.waitFor("cursorState", 0, 2000);
        Host.key(Host.FIRE);
        Host.waitFor("currentState", 2, 2000);
        Host.waitFor("menuOpenAmount", Display2.toFixed(1), 2000);
    }

    @Test
    public void pickPlaceCancelAndTooLittleGold() {
        Host.start();
        Host.play(1);
        openBuildMenu();
        int col = Host.num("cursorCol"), row = Host.num("cursorRow"), gold = GameBoard.playerGold;
        // Key 2 picks slot 1, and the price is read through that slot's stat row.
        Host.key('2');
        Host.waitFor("currentState", 1, 2000);
        assertTrue("build mode", ((Boolean) Host.get("buildMode")).booleanValue());
        assertTrue("preview shown", GameBoard.entities.contains(Host.get("buildPreview")));
        Host.waitFor("cursorState", 2, 2000);
        Host.key(Host.FIRE);
        Tower tower = GameBoard.towerGrid[col][row];
        assertNotNull("placed", tower);
        assertEquals("slot of key 2", 1, tower.slot);
        assertEquals("paid its row's price", gold - Tower.price[Tower.statIndex[1]], GameBoard.playerGold);
        Host.waitFor("towersBuilding", 0, 2000);
        assertEquals("ready", 4, tower.state);
        assertTrue(GameBoard.towers.contains(tower));

        Object preview = Host.get("buildPreview");
        gold = GameBoard.playerGold;
        // * leaves build mode without touching the gold and keeps play state 1.
        Host.key('*');
        assertFalse("build mode off", ((Boolean) Host.get("buildMode")).booleanValue());
        assertFalse("preview removed", GameBoard.entities.contains(preview));
        assertEquals(1, Host.num("currentState"));
        assertEquals("nothing paid", gold, GameBoard.playerGold);

        openBuildMenu();
        col = Host.num("cursorCol");
        row = Host.num("cursorRow");
        Host.key(Host.FIRE);
        Host.waitFor("currentState", 1, 2000);
        // One gold short of the price of slot 0, which the menu's first pick is taken to be here.
        GameBoard.playerGold = Tower.price[Tower.statIndex[0]] - 1;
        Host.key(Host.FIRE);
        assertNull("too little gold: nothing built", GameBoard.towerGrid[col][row]);
        assertEquals(Tower.price[Tower.statIndex[0]] - 1, GameBoard.playerGold);
    }
}
