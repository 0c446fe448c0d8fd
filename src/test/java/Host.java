import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game as its host does, in this JVM (MicroEmulator's Headless launcher with the
 * system class loader), and lets a test press keys and read the game's own state.
 */
final class Host {

    /**
     * Codes as they are passed to the board's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    static GameBoard board;

    /** Starts the MIDlet with the build's JAD, or another one, and waits for the sound prompt. */
    static void start(String jad) {
        // The system class loader gives the game and this test the same classes, so the GameBoard
        // statics read here belong to the running game. The screen is 240 by 320.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", jad, "TowerWars"});
        // Waits up to 20 s for state 98, the sound prompt.
        waitFor("state", 98, 20000);
        // Kept so that key() always reaches the same board.
        board = GameBoard.instance;
    }

    static void start() {
        start("target/TowerWars.jad");
    }

    /** Answers the sound prompt and passes the title: the main menu is shown. */
    static void toMenu(boolean sound) {
        // LSK answers the prompt with sound on, RSK with sound off.
        key(sound ? LSK : RSK);
        waitFor("currentState", 4, 5000);
        key(FIRE);
        waitFor("currentState", 0, 5000);
        waitUntilMenuReady();
    }

    /** From the main menu, with the first-run flag cleared: Play, then entry 1 (Normal) or 2 (Hard) of the Play page. */
    static void play(int entry) {
        set("tutorialPending", Boolean.FALSE);
        toMenu(false);
        key(FIRE);
        waitFor("menuState", 1, 5000);
        sleep(50);
        waitUntilMenuReady();
        for (int i = 0; i < entry; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("currentState", 1, 10000);
    }

    /** From play, the pause menu's Quit: back on the main menu. */
    static void quit() {
        key(LSK);
        waitFor("currentState", 7, 3000);
        waitUntilMenuReady();
        // UP then FIRE picks Quit on the pause menu.
        keys(UP, FIRE);
        waitFor("currentState", 0, 8000);
        waitUntilMenuReady();
    }

    /** Moves the play cursor to a cell with the arrow keys. */
    static void cursorTo(int col, int row) {
        // At most 60 presses. The column is matched first, then the row.
        for (int i = 0; i < 60 && (num("cursorCol") != col || num("cursorRow") != row); i++) {
            key(num("cursorCol") != col ? (num("cursorCol") < col ? RIGHT : LEFT) : (num("cursorRow") < row ? DOWN : UP));
        }
        if (num("cursorCol") != col || num("cursorRow") != row) {
            throw new AssertionError("cursor never reached " + col + "," + row);
        }
    }

    static void waitUntilMenuReady() {
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for a cursor of 0 or more, then 100 ms longer.
        while (((Integer) get("cursor")).intValue() < 0 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        sleep(100);
    }

    /** One key press and release, with time for the game loop to see it. */
    static void key(int code) {
        board.keyPressed(code);
        sleep(80);
        board.keyReleased(code);
        sleep(80);
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void waitFor(String field, int value, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // "state" is shorthand for currentState.
        String name = field.equals("state") ? "currentState" : field;
        while (System.currentTimeMillis() < end) {
            // Skips reading until the board exists.
            if (GameBoard.instance != null && ((Number) get(name)).intValue() == value) {
                return;
            }
            sleep(20);
        }
        // The failure message shows the value last read.
        throw new AssertionError(field + " never became " + value + " (is " + get(name) + ")");
    }

    static Object get(String name) {
        return get(GameBoard.class, null, name);
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static Object get(Class type, Object owner, String name) {
        try {
            Field f = field(type, name);
            // With a null owner this reads a static field.
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(GameBoard.class, name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        // Walks up the superclasses so inherited fields are found. setAccessible lets private ones
        // be read.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Builds by keys the tower of slot key ('1'..'9') on the first free cell beside path cell
     * from or later, leaves build mode and returns the tower once it is ready.
     */
    static Tower build(int slotKey, int from) {
        byte[][] cells = (byte[][]) get("cellState");
        byte[][] path = (byte[][]) get("pathCells");
        int col = 0, row = 0;
        // col == 0 ends both loops at the first match. Column 0 is border and is never chosen.
        for (int i = from; col == 0 && i < num("pathLength"); i++) {
            for (int d = 0; col == 0 && d < 4; d++) {
                // d from 0 to 3 means right, left, below, above.
                int c = path[i][0] + (d == 0 ? 1 : d == 1 ? -1 : 0), r = path[i][1] + (d == 2 ? 1 : d == 3 ? -1 : 0);
                // Only inner cells that are free and hold no tower.
                if (c > 0 && r > 0 && c < cells.length - 1 && r < cells[0].length - 1 && cells[c][r] == 0
                        && GameBoard.towerGrid[c][r] == null) {
                    col = c;
                    row = r;
                }
            }
        }
        cursorTo(col, row);
        waitFor("cursorState", 0, 2000);
        key(FIRE);
        waitFor("menuOpenAmount", Display2.toFixed(1), 5000);
        key(slotKey);
        waitFor("currentState", 1, 5000);
        waitFor("cursorState", 2, 5000);
        key(FIRE);
        // '*' leaves build mode right after placing.
        key('*');
        // Read after the placing keys. It is null if the build was refused.
        Tower tower = GameBoard.towerGrid[col][row];
        waitFor("towersBuilding", 0, 5000);
        return tower;
    }

    /** The one record of a record store, as the game saved it. */
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // Record 1 is the first id a new store hands out.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
