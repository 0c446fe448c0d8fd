import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The three key sequences: campaign at stage 4, at stage 5, and 10000 gold in play. */
public class KeySequenceTest {

    /**
     * Types one of the game's key sequences code by code: 0 starts the campaign at stage 4, 1 at
     * stage 5, and 2 gives gold, as the test below uses them.
     */
    private static void type(int sequence) {
        int[] codes = ((int[][]) Host.get("keySequences"))[sequence];
        for (int i = 0; i < codes.length; i++) {
            Host.key(codes[i]);
        }
    }

    /** Play from the menu (first run: the campaign), past the intro to the stage's briefing. */
    private static void playCampaign(int stage, int columns) {
        Host.key(Host.FIRE);
        Host.waitFor("state", 9, 8000);
        Host.key(Host.FIRE);
        Host.waitFor("state", 10, 8000);
        assertEquals(stage, GameBoard.campaignStage);
        assertEquals(GameBoard.messages[66 + stage], Host.get("bannerText"));
        assertEquals(columns, Host.num("mapColumns"));
        Host.key(Host.FIRE);
        Host.waitFor("state", 1, 3000);
    }

    @Test
    public void sequencesStartLaterStagesAndGiveGold() {
        Host.start();
        Host.toMenu(true);
        type(0);
        playCampaign(4, 15);

        type(2);
        Host.sleep(100);
        assertTrue("gold", GameBoard.playerGold >= 10000);

        // Typed during play; after quitting to the menu, the next campaign start opens at stage 5
        // with 16 columns.
        type(1);
        Host.quit();
        playCampaign(5, 16);
    }
}
