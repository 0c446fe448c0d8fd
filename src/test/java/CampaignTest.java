import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The campaign: intro, stage 0 with briefing and tutorial, a won stage, save, continue, credits. */
public class CampaignTest {

    /** Waits for the message page (state 10) showing the text. */
    private static void page(String text) {
        // Gives up after 8 s. The asserts below then report the text actually shown.
        long end = System.currentTimeMillis() + 8000;
        while (!(Host.num("currentState") == 10 && text.equals(Host.get("bannerText")))
                && System.currentTimeMillis() < end) {
            Host.sleep(20);
        }
        assertEquals(text, Host.get("bannerText"));
        assertEquals(10, Host.num("currentState"));
    }

    private static void hint(int step) {
        // Tutorial hints are the messages from 85 on, one per step, and each is dismissed by FIRE.
        page(GameBoard.messages[85 + step]);
        Host.key(Host.FIRE);
    }

    /** Arranges the bosses of the stage's goal as reached and a wave as just cleared. */
    private static void winStage() {
        // Written by reflection from the test thread. The game loop sees them on a later frame.
        Host.set("bossesReached", Byte.valueOf(GameBoard.challengeGoals[GameBoard.campaignStage]));
        Host.set("spawnedCount", Byte.valueOf((byte) 1));
    }

    @Test
    public void introStagesTutorialSaveContinueCredits() throws Exception {
        Host.start();
        Host.toMenu(true);
        Host.key(Host.FIRE); // Play: the first run starts the campaign
        Host.waitFor("state", 9, 8000);
        Host.key(Host.FIRE);
        page(GameBoard.messages[66]);
        assertEquals(0, GameBoard.campaignStage);
        assertEquals("/0.lvl size", 11, Host.num("mapColumns"));
        assertEquals(15, Host.num("mapRows"));
        assertEquals("/0.lvl gold", 120, GameBoard.playerGold);
        Host.key(Host.FIRE);

        hint(0); // entering play
        Host.key(Host.DOWN); // from the road to a free cell
        Host.key(Host.FIRE);
        hint(1); // build menu
        Host.waitFor("state", 2, 3000);
        // The menu must be fully open before FIRE reaches it.
        Host.waitFor("menuOpenAmount", 1 << 12, 3000); // the menu opens
        Host.key(Host.FIRE);
        hint(2); // tower chosen
        Host.waitFor("state", 1, 3000);
        Host.key(Host.FIRE);
        hint(3); // tower placed
        assertNotNull(GameBoard.towerGrid[Host.num("cursorCol")][Host.num("cursorRow")]);
        // Only the first tower has been bought: 120 starting gold minus Tower.price[0].
        assertEquals(120 - Tower.price[0], GameBoard.playerGold);
        Host.key('*');
        hint(4); // placing cancelled
        Host.waitFor("towersBuilding", 0, 3000); // the tower is built
        Host.key(Host.FIRE);
        Host.waitFor("state", 3, 3000);
        Host.waitFor("menuOpenAmount", 1 << 12, 3000);
        Host.key('*');
        hint(5); // tower menu closed

        Host.set("spawnedCount", Byte.valueOf((byte) 1)); // a wave cleared
        hint(6);
        assertFalse("tutorial done", ((Boolean) Host.get("tutorialPending")).booleanValue());
        Host.waitFor("state", 1, 3000);
        winStage();
        page(GameBoard.messages[72]);
        Host.key(Host.FIRE);
        Host.waitFor("state", 11, 3000);
        assertEquals(1, GameBoard.campaignStage);
        // the camera, put back in the map's corner, moves towards the base
        Host.set("cameraX", Integer.valueOf(0));
        Host.set("cameraY", Integer.valueOf(0));
        Host.sleep(300);
        assertTrue("camera moved", Host.num("scrollX") + Host.num("scrollY") > 0);
        Host.key(Host.FIRE);
        page(GameBoard.messages[67]);
        // The save keeps the next stage in its first byte.
        assertEquals("saved stage", 1, Host.record("tow_campaign")[0]);
        assertEquals("/1.lvl size", 12, Host.num("mapColumns"));

        // quit, then Play > Campaign continues at the saved stage
        Host.key(Host.FIRE);
        Host.waitFor("state", 1, 3000);
        Host.quit();
        Host.key(Host.FIRE);
        Host.waitFor("menuState", 1, 3000);
        Host.waitUntilMenuReady();
        Host.key(Host.FIRE); // Campaign
        page(GameBoard.messages[67]);
        assertEquals(1, GameBoard.campaignStage);

        // the last stage won: credits
        Host.key(Host.FIRE);
        Host.waitFor("state", 1, 3000);
        // Stage 5 is taken as the last stage, so winning it leads to the credits.
        GameBoard.campaignStage = 5;
        // A best score of 0 means the final total must become the new best.
        Host.set("bestScore", Integer.valueOf(0));
        winStage();
        page(GameBoard.messages[77]);
        // The total is score plus remaining gold plus base health, read before the tally runs.
        int score = Host.num("score") + GameBoard.playerGold + GameBoard.baseHealth;
        Host.key(Host.FIRE);
        Host.waitFor("state", 11, 3000);
        Host.key(Host.FIRE); // skips the tally: the rest counts at once
        Host.waitFor("state", 12, 3000);
        // Winning the last stage deletes the campaign save.
        assertFalse("save deleted", java.util.Arrays.asList(RecordStore.listRecordStores()).contains("tow_campaign"));
        assertEquals(score, Host.num("bestScore"));
        Host.key(Host.FIRE);
        Host.waitFor("state", 0, 8000);
    }
}
