/*
 * Drives the started game through the main-menu pages with key presses and checks what each one
 * shows or changes: scores drawn as glyph digits, the help, credits and about texts, option
 * toggles saved to tow_options, the score and save resets, the difficulty entry, and the exit that
 * destroys the MIDlet. The helpers open, back, label and assertText all read the host's menu
 * fields. Each step waits for the expected menuState and for the menu to be ready before the next
 * key. DOWN counts are relative to where the cursor was left, so the steps only work in this
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's pages: high scores, help, options, credits, about, difficulty, exit. */
public class MenuPagesTest {

    /** Moves the cursor down, selects and waits for the page. */
    private static void open(int down, int page) {
        // The DOWN count is taken from the cursor's current position, not from a fixed entry.
        for (int i = 0; i < down; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        Host.waitFor("menuState", page, 3000);
        Host.waitUntilMenuReady();
    }

    /**
     * The caller names the page that should appear after going back one level.
     */
    private static void back(int page) {
        Host.key(Host.RSK);
        Host.waitFor("menuState", page, 3000);
        Host.waitUntilMenuReady();
    }

    private static String label(int page, int entry) {
        return ((String[][]) Host.get("pageLabels"))[page][entry];
    }

    /** The text page shows the message: its wrapped lines joined again. */
    private static void assertText(int message) {
        StringBuffer text = new StringBuffer();
        Vector lines = (Vector) Host.get("menuLines");
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i));
        }
        // Whitespace is stripped on both sides, so wrapping at spaces doesn't matter and only the
        // character sequence is compared.
        assertEquals(GameBoard.messages[message].replaceAll("\\s", ""), text.toString().replaceAll("\\s", ""));
    }

    @Test
    public void pagesOptionsDifficultyAndExit() throws Exception {
        Host.start();
        Host.toMenu(true);

        // Three different values let each shown score row be matched to its own field.
        Host.set("bestScore", Integer.valueOf(321));
        Host.set("bestNormalMapScore", Integer.valueOf(54));
        Host.set("bestHardScore", Integer.valueOf(9876));
        open(1, 2); // High scores
        String[] shown = (String[]) Host.get("shownLabels");
        StringBuffer digits = new StringBuffer();
        // Rows 1, 3 and 5 of the shown labels hold the three scores. Digits are stored as glyph
        // codes 0 to 9, and every other character, such as the 0xFFFE blanks, is dropped. For
        // example, 321 shows as chars 3, 2, 1 and becomes "321 ".
        for (int k = 1; k < 6; k += 2) { // glyph digits, blanks 0xFFFE
            for (int i = 0; i < shown[k].length(); i++) {
                digits.append(shown[k].charAt(i) < 10 ? String.valueOf((int) shown[k].charAt(i)) : "");
            }
            digits.append(' ');
        }
        assertEquals("321 54 9876 ", digits.toString());
        back(0);

        open(2, 3); // Help
        // Each round presses DOWN i times, so coming back to the help page must put the cursor on
        // its first entry again. Entries 0 to 4 open pages 9 to 13 with messages 45 to 49.
        for (int i = 0; i < 5; i++) {
            open(i, 9 + i);
            assertText(45 + i);
            back(3);
        }
        back(0);

        open(3, 4); // Options
        // A selection toggles the entry. Sound is expected off afterwards, and its label must end
        // in message 2.
        open(0, 4); // Sound
        assertFalse(SplashCanvas.soundOn);
        assertTrue(label(4, 0).endsWith(GameBoard.messages[2]));
        open(1, 4); // Vibration
        assertTrue(GameBoard.vibrationEnabled);
        // Byte 0 of tow_options holds vibration as 1. Byte 1, the skill level, is checked later.
        assertEquals("saved", 1, Host.record("tow_options")[0]);

        open(1, 8); // Reset scores (the cursor stays on a toggled entry)
        open(1, 4); // Yes
        // The reset clears all three bests at once, so their sum is zero. The first 12 bytes of
        // tow_scores, three 4-byte score slots, must be zero as well.
        assertEquals(0, Host.num("bestScore") + Host.num("bestNormalMapScore") + Host.num("bestHardScore"));
        assertTrue("zeroes saved", Arrays.equals(new byte[12], Arrays.copyOf(Host.record("tow_scores"), 12)));

        // A campaign save is planted first so that Delete save has a store to remove. Stage 3 in
        // memory shows that deleting also resets the stage to -1.
        RecordStore save = RecordStore.openRecordStore("tow_campaign", true);
        save.addRecord(new byte[] {3, 0, 0, 0, 0}, 0, 5);
        save.closeRecordStore();
        GameBoard.campaignStage = 3;
        open(3, 7); // Delete save
        open(1, 4); // Yes
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("tow_campaign"));
        assertEquals(-1, GameBoard.campaignStage);

        open(4, 14); // Credits
        assertText(50);
        Host.key(Host.FIRE); // back to the page before
        Host.waitFor("menuState", 4, 3000);
        Host.waitUntilMenuReady();
        open(5, 15); // About
        assertText(51);
        assertTrue(GameBoard.messages[51].indexOf("Version 1.0.0") >= 0);
        back(4);
        back(0);

        Host.set("tutorialPending", Boolean.FALSE); // past the first run: Play opens its page
        open(0, 1);
        // Entry 3 of the Play page is the difficulty label. One selection leaves skillLevel at 1,
        // changes the label to message 14 and records the level in tow_options byte 1.
        open(3, 1); // the difficulty label
        assertEquals(1, GameBoard.skillLevel);
        assertEquals(GameBoard.messages[14], label(1, 3));
        assertEquals("saved", 1, Host.record("tow_options")[1]);
        back(0);

        // Choosing No on the exit page returns to the main menu, page 0.
        open(4, 5); // Exit
        open(0, 0); // No
        Host.key(Host.LSK); // the exit page from any page
        Host.waitFor("menuState", 5, 3000);
        Host.waitUntilMenuReady();
        Host.keys(Host.DOWN, Host.FIRE); // Yes
        // The MIDlet is destroyed asynchronously, so the loop polls its emulator context for up to
        // 3 s. A null context means it is gone.
        long end = System.currentTimeMillis() + 3000;
        while (MIDletBridge.getMIDletContext(GameBoard.game) != null && System.currentTimeMillis() < end) {
            Host.sleep(20);
        }
        assertNull("the MIDlet destroyed", MIDletBridge.getMIDletContext(GameBoard.game));
    }
}
