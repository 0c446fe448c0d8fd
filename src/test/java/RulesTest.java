/*
 * Checks GameBoard internals directly by reflection once the game has reached the menu. One test
 * loads each of the six campaign levels and compares the result with the level files, read
 * separately here. The other saves and reloads the three record stores. The menu is reached once
 * for the whole class, and the tests then set and read static fields themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the game rests on: loading the campaign levels, and the record stores' round trip. */
public class RulesTest {

    @BeforeClass
    public static void toMenu() {
        Host.start();
        Host.toMenu(false); // the menu leaves the level and store fields alone
    }

    /**
     * Looks the private method up by its exact signature, with no parameters when type is null,
     * and invokes it statically. Any exception the method throws reaches the test wrapped by
     * reflection.
     */
    private static void call(String name, Class type, Object arg) throws Exception {
        Method m = GameBoard.class.getDeclaredMethod(name, type == null ? new Class[0] : new Class[] {type});
        m.setAccessible(true);
        m.invoke(null, type == null ? new Object[0] : new Object[] {arg});
    }

    @Test
    public void campaignLevelsLoadMapPathAndTowers() throws Exception {
        for (int n = 0; n < 6; n++) {
            // Each file holds three bytes (theme, columns, rows), a 4-byte gold int, then columns
            // by rows tile bytes, column by column.
            DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/" + n + ".lvl"));
            byte theme = in.readByte(), cols = in.readByte(), rows = in.readByte();
            int gold = in.readInt();
            byte[][] tiles = new byte[cols][rows];
            int road = 0;
            for (int x = 0; x < cols; x++) {
                for (int y = 0; y < rows; y++) {
                    tiles[x][y] = in.readByte();
                    // Tiles 100 and 101 are road, and their count is the expected path length.
                    road += tiles[x][y] == 100 || tiles[x][y] == 101 ? 1 : 0;
                }
            }
            in.close();
            call("loadCampaignLevel", int.class, Integer.valueOf(n));
            String at = "/" + n + ".lvl ";
            assertEquals(at + "theme", theme, Host.num("mapTheme"));
            assertEquals(at + "columns", cols, Host.num("mapColumns"));
            assertEquals(at + "rows", rows, Host.num("mapRows"));
            assertEquals(at + "gold", gold, GameBoard.playerGold);

            byte[][] path = GameBoard.pathCells;
            assertEquals(at + "path length", road, GameBoard.pathLength);
            // The path must begin on a 101 tile, the entrance.
            assertEquals(at + "path starts at the entrance", 101, tiles[path[0][0]][path[0][1]]);
            assertEquals(road, GameBoard.cellEnemies.length);
            for (int i = 0; i < road; i++) {
                int x = path[i][0], y = path[i][1];
                assertEquals(at + "path index", i, GameBoard.pathIndexGrid[x][y]);
                // Road cells hold 16 plus the shape, the same shape kept in the path entry's third
                // byte.
                int shape = GameBoard.cellState[x][y] - 16;
                assertEquals(at + "road layer", path[i][2], shape);
                if (i > 0) {
                    assertEquals(at + "steps to a neighbour", 1, Math.abs(x - path[i - 1][0]) + Math.abs(y - path[i - 1][1]));
                }
                // Inner cells are checked against their two neighbours. Equal y means a horizontal
                // run, shape 1, and equal x a vertical one, shape 0; a corner only has to lie in 0
                // to 5. For example, neighbours (2,4) and (4,4) give dy 0, so the shape is 1.
                if (i > 0 && i < road - 1) {
                    int dx = path[i + 1][0] - path[i - 1][0], dy = path[i + 1][1] - path[i - 1][1];
                    int expected = dy == 0 ? 1 : dx == 0 ? 0 : shape;
                    assertEquals(at + "straight road shape", expected, shape);
                    assertTrue(at + "corner shape", shape >= 0 && shape <= 5);
                }
            }
            int x = path[road - 1][0], y = path[road - 1][1];
            assertTrue(at + "path ends on the border", x == 0 || y == 0 || x == cols - 1 || y == rows - 1);

            for (x = 0; x < cols; x++) {
                for (y = 0; y < rows; y++) {
                    Tower tower = GameBoard.towerGrid[x][y];
                    // Tiles 10 to 18 are prebuilt towers: the slot is the tile minus 10 and the
                    // era is the level number. Every other cell must have no tower.
                    if (tiles[x][y] >= 10 && tiles[x][y] <= 18) {
                        assertEquals(at + "prebuilt tower slot", tiles[x][y] - 10, tower.slot);
                        assertEquals(at + "prebuilt tower era", n, tower.towerEra);
                    } else {
                        assertNull(at + "no tower", tower);
                    }
                    // Tiles 0 to 4 are ground and are copied into cellState unchanged.
                    if (tiles[x][y] >= 0 && tiles[x][y] <= 4) {
                        assertEquals(at + "ground", tiles[x][y], GameBoard.cellState[x][y]);
                    }
                }
            }
        }
    }

    @Test
    public void recordStoresRoundTrip() throws Exception {
        // Options round trip: the values are saved, overwritten, then loaded back. Loading also
        // sets SplashCanvas.vibrationOn.
        GameBoard.vibrationEnabled = true;
        GameBoard.skillLevel = 3;
        call("saveRecordStore", String.class, "tow_options");
        GameBoard.vibrationEnabled = SplashCanvas.vibrationOn = false;
        GameBoard.skillLevel = 0;
        call("loadRecordStore", String.class, "tow_options");
        assertTrue(GameBoard.vibrationEnabled && SplashCanvas.vibrationOn);
        assertEquals(3, GameBoard.skillLevel);

        // Saving twice must still leave a single record, which is checked below.
        Host.set("bestScore", Integer.valueOf(1)); // saved, then overwritten
        call("saveRecordStore", String.class, "tow_scores");
        // Every byte of these values differs and several have the top bit set, so each byte must
        // come back in its own position without sign extension.
        Host.set("bestScore", Integer.valueOf(0x7F80C0E0));
        Host.set("bestNormalMapScore", Integer.valueOf(200));
        Host.set("bestHardScore", Integer.valueOf(0x00FF8001));
        Host.set("tutorialPending", Boolean.FALSE);
        call("saveRecordStore", String.class, "tow_scores");
        Host.set("bestScore", Integer.valueOf(0));
        Host.set("bestNormalMapScore", Integer.valueOf(0));
        Host.set("bestHardScore", Integer.valueOf(0));
        Host.set("tutorialPending", Boolean.TRUE);
        call("loadRecordStore", String.class, "tow_scores");
        assertEquals(0x7F80C0E0, Host.num("bestScore"));
        assertEquals(200, Host.num("bestNormalMapScore"));
        assertEquals(0x00FF8001, Host.num("bestHardScore"));
        assertFalse(((Boolean) Host.get("tutorialPending")).booleanValue());
        RecordStore store = RecordStore.openRecordStore("tow_scores", false);
        assertEquals("one record", 1, store.getNumRecords());
        store.closeRecordStore();

        // The campaign store carries both the stage and the running score.
        GameBoard.campaignStage = 3;
        Host.set("score", Integer.valueOf(40000));
        call("saveRecordStore", String.class, "tow_campaign");
        GameBoard.campaignStage = 0;
        Host.set("score", Integer.valueOf(0));
        call("loadRecordStore", String.class, "tow_campaign");
        assertEquals(3, GameBoard.campaignStage);
        assertEquals(40000, Host.num("score"));
        // After the delete, loading finds no store and leaves the stage at the value set
        // beforehand.
        call("deleteCampaignRecord", null, null);
        GameBoard.campaignStage = 0; // as loadCampaign starts: a missing save keeps stage 0
        call("loadRecordStore", String.class, "tow_campaign");
        assertEquals(0, GameBoard.campaignStage);
    }
}
