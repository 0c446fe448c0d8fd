import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** With WAP-LINK in the JAD: the "More games" entry and its link page. */
public class LinkPageTest {

    /** Opens "More games" and returns the width of the picture shown, then goes back. */
    private static int linkPage() {
        Host.keys(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitFor("menuState", 16, 3000);
        long end = System.currentTimeMillis() + 3000;
        // The page state can change before its picture is loaded, so poll for the picture for up
        // to 3 seconds.
        while (Host.get("linkImage") == null && System.currentTimeMillis() < end) {
            Host.sleep(20);
        }
        int width = ((Image) Host.get("linkImage")).getWidth();
        Host.key(Host.RSK); // back; LSK would open the link and end the game
        Host.waitFor("menuState", 0, 3000);
        Host.waitUntilMenuReady();
        // Going back to the menu must release the picture.
        assertNull("picture dropped", Host.get("linkImage"));
        return width;
    }

    @Test
    public void moreGamesOpensTheLinkPage() throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("target/TowerWars.jad")), "UTF-8");
        FileWriter out = new FileWriter("target/link.jad");
        // Written to a copy so the built JAD is left as it is; trimming first puts the added
        // attribute on its own line.
        out.write(jad.trim() + "\nWAP-LINK: example.invalid\n");
        out.close();
        Host.start("target/link.jad");
        Host.toMenu(false);
        assertEquals("six entries", 6, ((String[][]) Host.get("pageLabels"))[0].length);
        assertEquals(GameBoard.messages[6], ((String[]) Host.get("shownLabels"))[2]);
        assertEquals("/WapLink1.png", 240, linkPage());

        // The same page with the flag off shows the other picture, 160 wide instead of 240.
        Host.set("wapLinkEnabled", Boolean.FALSE); // as WAP-LINK "no" sets it
        assertEquals("/NoWapLink1.png", 160, linkPage());
    }
}
