/*
 * Starts the game and walks the opening screens. The splash must have loaded the texts first. LSK
 * answers the sound prompt with sound on and reaches state 4, and FIRE then leads to the main menu
 * in state 0, whose first page has five entries without WAP-LINK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: splash, sound prompt, title, main menu. */
public class StartTest {

    @Test
    public void splashThenSoundPromptThenTitleThenMenu() {
        Host.start();
        assertTrue("the splash thread started the game", SplashCanvas.getTimeIfLoaded() > 0);
        assertNotNull("texts loaded", GameBoard.messages);
        Host.key(Host.LSK);
        Host.waitFor("currentState", 4, 5000);
        assertTrue("sound on", SplashCanvas.soundOn);
        Host.key(Host.FIRE);
        Host.waitFor("currentState", 0, 5000);
        Host.waitUntilMenuReady();
        assertEquals("main menu page", 0, Host.num("menuState"));
        assertEquals("five entries without WAP-LINK", 5, ((String[][]) Host.get("pageLabels"))[0].length);
    }
}
