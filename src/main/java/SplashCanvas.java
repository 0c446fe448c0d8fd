/*
 * Shows a full-screen splash image that is decrypted from an embedded buffer, then hands control
 * to the game after a fixed number of timed frames. The constructor decrypts the buffer with RC4,
 * keyed by a SHA-1 digest, and verifies a SHA-1 check over the plaintext. It then splits off
 * twenty four-byte codes and builds the splash image from the remaining bytes. startThread runs
 * the frame loop, which repaints until the elapsed time reaches the total, sets the loaded flag
 * and calls launchGame. Each paint during loading decodes one more code, and isTimeUp and
 * readPackedInt later compare hashes of decoded codes with stored values; the class also exposes
 * static resource tables: file names, sprite rectangles, texts and caches.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that is also the Runnable for its own frame loop; startThread must be called after
 * construction, because the constructor only decrypts the splash and makes the canvas current
 * without starting the loop.
 */
final public class SplashCanvas extends Canvas implements Runnable {

    /**
     * Each N_ array holds exactly one string, the same count as the single entry in languageCodes
     * and languageNames; TEXTS below refers to these arrays by reference in the order listed.
     */
    static public final String[]

            // text

            N_YES = {
            "Yes",}, N_NO = {
            "No",}, N_BACK = {
            "Back",}, N_OK = {
            "Ok",}, N_CANCEL = {
            "Cancel",}, N_REMOVE = {
            "Remove",}, N_PAUSE = {
            "Pause",}, N_LOW_MEMORY = {
            "Free some memory !",},
            // text-based settings
            N_OFF = {
                "Off",}, N_LOW = {
            "Low",}, N_NORMAL = {
            "Normal",}, N_ON = {
            "On",}, N_QUIT = {
            "Quit",};

    /**
     * Lookup by text id: TEXTS[id][0] gives the string, so N_BACK is TEXTS[2] and TEXTS[2][0] is
     * "Back". Reordering this list changes every id used to index it.
     */
    public final static String[][] TEXTS = {

            // text

            N_YES, N_NO, N_BACK, N_OK, N_CANCEL, N_REMOVE, N_PAUSE, N_LOW_MEMORY,
            // text-based settings
            N_OFF, N_LOW, N_NORMAL, N_ON, N_QUIT,};

    /**
     * Resource names indexed by position; FRAMES rows, IMAGE_FILES and SOUND_FILES all store these
     * positions, so inserting or removing a name shifts every reference after it. The first 34
     * names are PNG images and the last three are sound files, which matches IMG_NUM and the 37
     * slots of fileData.
     */
    final public static String[] FILES =

            {"animTop.png", "bg.png", "boss.png", "box.png", "cristal.png", "cursor.png", "font1.png", "font2.png", "gfx.png", "gg.png", "hit_50.png",
                    "hit_51.png", "hit_52.png", "hud.png", "icon.png", "infusio.png", "menu.png", "path.png", "selector.png", "shot.png", "tiles0.png",
                    "tiles1.png", "title.png", "tower1.png", "tower2.png", "tower3.png", "tower4.png", "tower5a.png", "tower5b.png", "unit1.png",
                    "unit2.png", "wall_0.png", "wall_1.png", "WapLink1.png", "game.snd", "gameover.snd", "victory.snd",};

    // indices into FILES: images and sounds
    private static final int[] IMAGE_FILES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33}, SOUND_FILES = {34, 35, 36};

    /////////////////////////////////////////////

    public static final short[][] FRAMES = // image index into FILES, x, y, width, height, 0

            {

                    // cristal.png
                    {4, 0, 0, 22, 41, 0}, {4, 0, 41, 22, 41, 0}, {4, 0, 82, 22, 41, 0},

                    // boss.png
                    {2, 45, 56, 18, 14, 0}, {2, 24, 56, 21, 19, 0}, {2, 64, 28, 24, 23, 0}, {2, 64, 51, 24, 23, 0}, {2, 0, 56, 24, 19, 0},
                    {2, 0, 0, 32, 28, 0}, {2, 0, 28, 32, 28, 0}, {2, 32, 0, 32, 28, 0}, {2, 32, 28, 32, 28, 0}, {2, 64, 0, 32, 28, 0},

                    // unit1.png
                    {29, 18, 39, 17, 18, 0}, {29, 36, 0, 18, 18, 0}, {29, 66, 35, 16, 15, 0}, {29, 85, 16, 16, 15, 0},
                    {29, 0, 134, 16, 15, 0}, {29, 16, 83, 16, 16, 0}, {29, 82, 34, 14, 17, 0}, {29, 16, 131, 14, 17, 0},
                    {29, 76, 117, 12, 16, 0}, {29, 88, 100, 12, 16, 0}, {29, 60, 134, 12, 15, 0}, {29, 76, 133, 12, 16, 0},
                    {29, 54, 0, 16, 17, 0}, {29, 36, 18, 18, 17, 0}, {29, 64, 68, 15, 15, 0}, {29, 81, 51, 15, 15, 0},
                    {29, 30, 131, 15, 15, 0}, {29, 61, 120, 15, 14, 0}, {29, 35, 39, 15, 18, 0}, {29, 54, 17, 15, 18, 0},
                    {29, 16, 116, 16, 15, 0}, {29, 31, 99, 16, 15, 0}, {29, 48, 73, 16, 15, 0}, {29, 65, 51, 16, 15, 0},
                    {29, 70, 0, 15, 18, 0}, {29, 0, 100, 15, 18, 0}, {29, 34, 57, 16, 16, 0}, {29, 50, 35, 16, 16, 0},
                    {29, 69, 18, 16, 16, 0}, {29, 0, 83, 16, 17, 0}, {29, 61, 103, 13, 17, 0}, {29, 32, 114, 14, 17, 0},
                    {29, 76, 100, 12, 17, 0}, {29, 88, 116, 12, 16, 0}, {29, 88, 132, 12, 16, 0}, {29, 89, 81, 12, 17, 0},
                    {29, 50, 51, 15, 17, 0}, {29, 18, 57, 16, 17, 0}, {29, 46, 114, 15, 15, 0}, {29, 61, 88, 15, 15, 0},
                    {29, 79, 66, 15, 15, 0}, {29, 45, 131, 15, 15, 0}, {29, 76, 83, 13, 17, 0}, {29, 47, 90, 14, 17, 0},
                    {29, 85, 0, 16, 16, 0}, {29, 0, 118, 16, 16, 0}, {29, 15, 100, 16, 16, 0}, {29, 32, 74, 16, 16, 0},
                    {29, 0, 46, 18, 19, 0}, {29, 0, 65, 18, 18, 0}, {29, 18, 0, 18, 20, 0}, {29, 18, 20, 18, 19, 0},
                    {29, 0, 0, 18, 23, 0}, {29, 0, 23, 18, 23, 0},

                    // unit2.png
                    {30, 68, 69, 14, 17, 0}, {30, 104, 18, 13, 17, 0}, {30, 50, 111, 15, 15, 0}, {30, 66, 91, 15, 15, 0},
                    {30, 35, 96, 15, 17, 0}, {30, 89, 18, 15, 16, 0}, {30, 82, 52, 14, 17, 0}, {30, 90, 34, 14, 17, 0},
                    {30, 103, 116, 13, 15, 0}, {30, 103, 131, 13, 15, 0}, {30, 104, 35, 13, 16, 0}, {30, 80, 106, 13, 17, 0},
                    {30, 36, 58, 16, 18, 0}, {30, 52, 57, 15, 18, 0}, {30, 82, 69, 15, 15, 0}, {30, 96, 51, 15, 15, 0},
                    {30, 46, 128, 15, 15, 0}, {30, 65, 111, 15, 15, 0}, {30, 74, 19, 15, 18, 0}, {30, 96, 0, 15, 18, 0},
                    {30, 74, 37, 16, 15, 0}, {30, 16, 132, 16, 15, 0}, {30, 0, 132, 16, 16, 0}, {30, 18, 114, 16, 16, 0},
                    {30, 51, 76, 17, 15, 0}, {30, 16, 98, 17, 16, 0}, {30, 22, 23, 22, 17, 0}, {30, 36, 0, 22, 16, 0},
                    {30, 0, 25, 22, 19, 0}, {30, 0, 44, 22, 18, 0}, {30, 58, 34, 16, 18, 0}, {30, 62, 0, 16, 19, 0},
                    {30, 78, 0, 18, 16, 0}, {30, 0, 116, 18, 16, 0}, {30, 0, 80, 19, 17, 0}, {30, 18, 62, 18, 17, 0},
                    {30, 96, 84, 14, 15, 0}, {30, 75, 126, 14, 15, 0}, {30, 93, 101, 14, 15, 0}, {30, 89, 123, 14, 14, 0},
                    {30, 32, 130, 14, 17, 0}, {30, 61, 126, 14, 16, 0}, {30, 35, 79, 16, 17, 0}, {30, 67, 52, 15, 17, 0},
                    {30, 81, 86, 15, 15, 0}, {30, 97, 66, 15, 15, 0}, {30, 34, 113, 16, 15, 0}, {30, 50, 96, 16, 15, 0},
                    {30, 0, 97, 16, 19, 0}, {30, 19, 79, 16, 19, 0}, {30, 0, 62, 18, 18, 0}, {30, 40, 40, 18, 17, 0},
                    {30, 22, 40, 18, 18, 0}, {30, 44, 16, 18, 18, 0}, {30, 18, 0, 18, 23, 0}, {30, 0, 0, 18, 25, 0},

                    // cursor.png
                    {5, 31, 56, 21, 21, 0}, {5, 62, 28, 21, 21, 0}, {5, 93, 0, 21, 21, 0},
                    {5, 52, 56, 21, 21, 0}, {5, 83, 28, 21, 21, 0}, {5, 73, 49, 21, 21, 0},
                    {5, 0, 0, 31, 28, 0}, {5, 0, 28, 31, 28, 0}, {5, 31, 0, 31, 28, 0}, {5, 0, 56, 31, 28, 0}, {5, 31, 28, 31, 28, 0},
                    {5, 62, 0, 31, 28, 0},
                    {5, 73, 70, 21, 21, 0}, {5, 94, 49, 21, 21, 0}, {5, 94, 70, 21, 21, 0}, {5, 31, 77, 10, 9, 0},
                    {5, 41, 77, 10, 9, 0},

                    // font1.png
                    {6, 0, 14, 7, 7, 0}, {6, 42, 21, 4, 7, 0}, {6, 10, 8, 7, 7, 0}, {6, 20, 0, 7, 7, 0}, {6, 0, 21, 7, 7, 0},
                    {6, 7, 15, 7, 7, 0}, {6, 17, 8, 7, 7, 0}, {6, 27, 0, 7, 7, 0}, {6, 0, 28, 7, 7, 0}, {6, 7, 22, 7, 7, 0},
                    {6, 14, 15, 7, 7, 0}, {6, 24, 7, 7, 7, 0}, {6, 34, 0, 7, 7, 0}, {6, 0, 35, 7, 7, 0}, {6, 7, 29, 7, 7, 0},
                    {6, 14, 22, 7, 7, 0}, {6, 21, 15, 7, 7, 0}, {6, 31, 7, 7, 7, 0}, {6, 45, 7, 3, 7, 0}, {6, 41, 0, 7, 7, 0},
                    {6, 7, 36, 7, 7, 0}, {6, 14, 29, 7, 7, 0}, {6, 21, 22, 7, 7, 0}, {6, 28, 14, 7, 7, 0}, {6, 38, 7, 7, 7, 0},
                    {6, 14, 36, 7, 7, 0}, {6, 13, 0, 7, 8, 0}, {6, 21, 29, 7, 7, 0}, {6, 28, 21, 7, 7, 0}, {6, 35, 14, 7, 7, 0},
                    {6, 21, 36, 7, 7, 0}, {6, 28, 28, 7, 7, 0}, {6, 35, 21, 7, 7, 0}, {6, 28, 35, 7, 7, 0}, {6, 35, 28, 7, 7, 0},
                    {6, 35, 35, 7, 7, 0}, {6, 42, 28, 3, 7, 0}, {6, 42, 14, 6, 7, 0}, {6, 0, 7, 10, 7, 0}, {6, 0, 0, 13, 7, 0},

                    // font2.png
                    {7, 31, 33, 6, 11, 0}, {7, 43, 33, 4, 11, 0}, {7, 40, 22, 6, 11, 0}, {7, 28, 44, 6, 11, 0}, {7, 17, 36, 7, 11, 0},
                    {7, 37, 33, 6, 11, 0}, {7, 28, 55, 6, 11, 0}, {7, 26, 22, 7, 11, 0}, {7, 37, 11, 7, 11, 0}, {7, 8, 58, 7, 11, 0},
                    {7, 0, 47, 8, 11, 0}, {7, 16, 47, 7, 11, 0}, {7, 9, 36, 8, 11, 0}, {7, 0, 25, 9, 11, 0}, {7, 24, 33, 7, 11, 0},
                    {7, 34, 44, 6, 11, 0}, {7, 11, 11, 9, 11, 0}, {7, 20, 0, 9, 11, 0}, {7, 40, 55, 4, 11, 0}, {7, 23, 47, 5, 14, 0},
                    {7, 0, 36, 9, 11, 0}, {7, 33, 22, 7, 11, 0}, {7, 10, 0, 10, 11, 0}, {7, 9, 25, 9, 11, 0}, {7, 20, 11, 9, 11, 0},
                    {7, 34, 55, 6, 11, 0}, {7, 0, 0, 10, 14, 0}, {7, 18, 22, 8, 11, 0}, {7, 40, 44, 6, 11, 0}, {7, 29, 11, 8, 11, 0},
                    {7, 38, 0, 8, 11, 0}, {7, 0, 58, 8, 11, 0}, {7, 0, 14, 11, 11, 0}, {7, 29, 0, 9, 11, 0}, {7, 15, 58, 7, 11, 0},
                    {7, 8, 47, 8, 11, 0},

                    // tiles0.png
                    {20, 0, 0, 22, 22, 0}, {20, 0, 22, 22, 22, 0}, {20, 22, 0, 22, 22, 0}, {20, 0, 44, 22, 22, 0}, {20, 22, 22, 22, 22, 0},
                    {20, 44, 0, 22, 22, 0}, {20, 0, 66, 22, 22, 0}, {20, 22, 44, 22, 22, 0}, {20, 44, 22, 22, 22, 0}, {20, 0, 88, 22, 22, 0},
                    {20, 22, 66, 22, 22, 0}, {20, 44, 44, 22, 22, 0}, {20, 22, 88, 22, 22, 0}, {20, 44, 66, 22, 22, 0}, {20, 44, 88, 22, 22, 0},

                    // path.png
                    {17, 26, 78, 30, 22, 0}, {17, 26, 100, 22, 30, 0}, {17, 0, 0, 26, 26, 0}, {17, 0, 26, 26, 26, 0}, {17, 26, 0, 26, 26, 0},
                    {17, 0, 52, 26, 26, 0}, {17, 26, 130, 30, 22, 0}, {17, 56, 78, 22, 30, 0}, {17, 26, 26, 26, 26, 0}, {17, 52, 0, 26, 26, 0},
                    {17, 0, 78, 26, 26, 0}, {17, 26, 52, 26, 26, 0}, {17, 48, 108, 30, 22, 0}, {17, 56, 130, 22, 30, 0}, {17, 52, 26, 26, 26, 0},
                    {17, 0, 104, 26, 26, 0}, {17, 52, 52, 26, 26, 0}, {17, 0, 130, 26, 26, 0},

                    // shot.png
                    {19, 10, 102, 3, 3, 0}, {19, 8, 94, 9, 8, 0}, {19, 8, 0, 14, 14, 0}, {19, 15, 126, 7, 7, 0}, {19, 0, 146, 19, 4, 0},
                    {19, 0, 112, 14, 14, 0}, {19, 18, 84, 4, 18, 0}, {19, 8, 14, 14, 14, 0}, {19, 0, 150, 19, 4, 0}, {19, 8, 28, 14, 14, 0},
                    {19, 10, 126, 5, 19, 0}, {19, 8, 42, 14, 14, 0}, {19, 0, 0, 8, 56, 0}, {19, 0, 56, 8, 56, 0}, {19, 14, 102, 8, 8, 0},
                    {19, 0, 126, 10, 10, 0}, {19, 14, 110, 8, 8, 0}, {19, 8, 84, 10, 10, 0}, {19, 14, 118, 8, 8, 0}, {19, 0, 136, 10, 10, 0},
                    {19, 8, 56, 14, 14, 0}, {19, 8, 70, 14, 14, 0},

                    // tower1.png
                    {23, 0, 138, 21, 19, 0}, {23, 22, 137, 22, 20, 0}, {23, 44, 110, 22, 24, 0}, {23, 0, 110, 22, 28, 0},
                    {23, 44, 85, 22, 25, 0}, {23, 44, 0, 20, 31, 0}, {23, 22, 34, 22, 29, 0}, {23, 44, 58, 21, 27, 0}, {23, 0, 0, 22, 39, 0},
                    {23, 22, 116, 22, 21, 0}, {23, 22, 0, 22, 34, 0}, {23, 0, 39, 22, 37, 0}, {23, 22, 90, 22, 26, 0}, {0, 0, 122, 22, 26, 0},
                    {23, 22, 63, 22, 27, 0}, {23, 44, 31, 22, 27, 0},

                    // tower2.png
                    {24, 22, 81, 20, 20, 0}, {24, 44, 0, 17, 20, 0}, {24, 22, 59, 20, 22, 0}, {24, 0, 101, 20, 19, 0},
                    {24, 40, 103, 18, 17, 0}, {24, 22, 0, 22, 30, 0}, {0, 22, 118, 22, 30, 0}, {24, 0, 72, 22, 29, 0},
                    {24, 22, 30, 22, 29, 0}, {24, 20, 101, 20, 19, 0}, {24, 44, 39, 16, 19, 0}, {24, 42, 59, 18, 22, 0},
                    {24, 42, 81, 17, 22, 0}, {24, 44, 20, 17, 19, 0}, {24, 0, 0, 22, 36, 0},

                    // tower3.png
                    {25, 0, 43, 22, 33, 0}, {25, 22, 60, 16, 16, 0}, {25, 53, 74, 13, 18, 0}, {25, 53, 92, 13, 18, 0},
                    {25, 50, 110, 11, 20, 0}, {25, 36, 105, 14, 18, 0}, {25, 0, 76, 20, 27, 0}, {25, 22, 33, 20, 27, 0},
                    {25, 14, 121, 22, 15, 0}, {25, 44, 0, 20, 22, 0}, {25, 38, 60, 14, 27, 0}, {25, 52, 50, 14, 24, 0},
                    {25, 14, 103, 21, 18, 0}, {25, 0, 0, 22, 43, 0}, {25, 20, 76, 18, 22, 0}, {25, 44, 22, 14, 28, 0},
                    {25, 0, 103, 14, 30, 0}, {25, 36, 123, 13, 14, 0}, {25, 38, 87, 15, 18, 0},

                    // tower4.png
                    {26, 0, 68, 22, 33, 0}, {26, 57, 80, 17, 14, 0}, {26, 54, 113, 13, 15, 0}, {26, 54, 95, 13, 18, 0},
                    {26, 67, 94, 13, 18, 0}, {26, 38, 112, 16, 15, 0}, {26, 0, 0, 22, 34, 0}, {26, 0, 34, 22, 34, 0},
                    {26, 67, 127, 13, 14, 0}, {26, 37, 95, 15, 17, 0}, {26, 67, 112, 13, 15, 0}, {26, 53, 128, 13, 13, 0},
                    {26, 38, 127, 15, 14, 0}, {26, 22, 34, 22, 32, 0}, {26, 62, 0, 18, 25, 0}, {26, 22, 88, 15, 30, 0},
                    {26, 44, 32, 15, 32, 0}, {26, 59, 60, 14, 20, 0}, {26, 22, 118, 16, 20, 0}, {26, 0, 125, 22, 15, 0},
                    {26, 0, 101, 22, 24, 0}, {26, 44, 64, 13, 31, 0}, {26, 59, 32, 13, 28, 0}, {26, 22, 66, 22, 22, 0},
                    {26, 44, 0, 18, 32, 0}, {0, 0, 148, 18, 32, 0}, {0, 18, 148, 18, 32, 0},

                    // tower5a.png
                    {27, 20, 174, 18, 15, 0}, {27, 22, 107, 22, 17, 0}, {27, 0, 167, 20, 22, 0}, {27, 22, 124, 14, 25, 0},
                    {27, 22, 149, 14, 25, 0}, {27, 0, 120, 22, 24, 0}, {27, 22, 84, 22, 23, 0}, {27, 0, 144, 22, 23, 0},
                    {27, 0, 0, 22, 60, 0}, {27, 0, 60, 22, 60, 0}, {27, 22, 0, 22, 45, 0}, {0, 0, 0, 22, 45, 0},

                    // tower5b.png
                    {28, 22, 73, 22, 21, 0}, {28, 0, 77, 22, 26, 0}, {28, 0, 129, 17, 29, 0}, {28, 21, 116, 18, 24, 0},
                    {28, 22, 51, 22, 22, 0}, {28, 17, 140, 22, 19, 0}, {28, 22, 27, 21, 24, 0}, {28, 22, 0, 22, 27, 0},
                    {28, 0, 103, 21, 26, 0}, {28, 22, 94, 21, 22, 0}, {28, 0, 41, 22, 36, 0}, {0, 0, 86, 22, 36, 0},
                    {0, 22, 82, 22, 36, 0}, {28, 0, 0, 22, 41, 0}, {0, 0, 45, 22, 41, 0}, {0, 22, 0, 22, 41, 0},
                    {0, 22, 41, 22, 41, 0},

                    // box.png
                    {3, 0, 0, 20, 20, 0}, {3, 0, 20, 20, 20, 0}, {3, 20, 0, 20, 20, 0}, {3, 0, 40, 20, 20, 0}, {3, 20, 20, 20, 20, 0},
                    {3, 40, 0, 20, 20, 0}, {3, 20, 40, 20, 20, 0}, {3, 40, 20, 20, 20, 0}, {3, 40, 40, 20, 20, 0},

                    // tower1.png .. tower5a.png
                    {23, 0, 76, 22, 34, 0}, {23, 44, 134, 20, 21, 0}, {24, 0, 36, 22, 36, 0}, {25, 22, 0, 22, 33, 0},
                    {26, 22, 0, 22, 34, 0}, {27, 22, 45, 22, 39, 0},

                    // gg.png
                    {9, 0, 31, 112, 23, 0}, {9, 0, 0, 115, 31, 0},

                    // hud.png
                    {13, 0, 0, 74, 8, 0}, {13, 0, 8, 12, 12, 0}, {13, 94, 7, 13, 13, 0}, {13, 107, 7, 12, 12, 0}, {13, 94, 0, 28, 7, 0},
                    {13, 12, 8, 12, 12, 0}, {13, 24, 8, 12, 12, 0}, {13, 74, 0, 20, 20, 0}, {13, 36, 8, 12, 12, 0}, {13, 48, 8, 12, 12, 0},

                    // gfx.png
                    {8, 12, 27, 3, 24, 0}, {8, 24, 11, 3, 24, 0}, {8, 35, 0, 3, 24, 0}, {8, 15, 27, 3, 24, 0}, {8, 18, 27, 3, 24, 0},
                    {8, 21, 27, 3, 24, 0}, {8, 27, 24, 7, 7, 0}, {8, 24, 43, 7, 7, 0}, {8, 32, 31, 7, 7, 0}, {8, 32, 38, 7, 7, 0},
                    {8, 34, 24, 5, 6, 0}, {8, 24, 35, 8, 8, 0}, {8, 27, 11, 8, 8, 0}, {8, 0, 38, 10, 10, 0}, {8, 24, 0, 11, 11, 0},
                    {8, 0, 27, 12, 11, 0}, {8, 0, 0, 24, 27, 0}, {8, 31, 45, 6, 6, 0},

                    // selector.png
                    {18, 0, 0, 23, 24, 0}, {18, 0, 24, 23, 24, 0}, {18, 23, 0, 23, 24, 0}, {18, 23, 24, 23, 24, 0},

                    // menu.png
                    {16, 26, 122, 12, 9, 0}, {16, 12, 122, 14, 10, 0}, {16, 37, 109, 13, 13, 0}, {16, 37, 96, 13, 13, 0},
                    {16, 24, 109, 13, 13, 0}, {16, 24, 96, 13, 13, 0}, {16, 0, 0, 24, 24, 0}, {16, 0, 24, 24, 24, 0},
                    {16, 24, 0, 24, 24, 0}, {16, 0, 48, 24, 24, 0}, {16, 0, 72, 24, 24, 0}, {16, 24, 24, 24, 24, 0},
                    {16, 24, 48, 24, 24, 0}, {16, 0, 96, 24, 24, 0}, {16, 24, 72, 24, 24, 0}, {16, 0, 120, 12, 12, 0},

                    // icon.png
                    {14, 0, 0, 22, 22, 0}, {14, 0, 22, 22, 22, 0}, {14, 22, 0, 22, 22, 0}, {14, 0, 44, 22, 22, 0}, {14, 22, 22, 22, 22, 0},
                    {14, 44, 0, 22, 22, 0}, {14, 22, 44, 22, 22, 0}, {14, 44, 22, 22, 22, 0}, {14, 44, 44, 22, 22, 0},

                    // tiles1.png
                    {21, 0, 0, 22, 22, 0}, {21, 0, 22, 22, 22, 0}, {21, 22, 0, 22, 22, 0}, {21, 0, 44, 22, 22, 0}, {21, 22, 22, 22, 22, 0},
                    {21, 44, 0, 22, 22, 0}, {21, 0, 66, 22, 22, 0}, {21, 22, 44, 22, 22, 0}, {21, 44, 22, 22, 22, 0}, {21, 0, 88, 22, 22, 0},
                    {21, 22, 66, 22, 22, 0}, {21, 44, 44, 22, 22, 0}, {21, 22, 88, 22, 22, 0}, {21, 44, 66, 22, 22, 0}, {21, 44, 88, 22, 22, 0},};

    /////////////////////////////////////////////

    static final int
    // number of image files
    IMG_NUM = 34,

    // number of resource ids: images, sounds and frames
    RESOURCE_COUNT = 503,

    // text pos
    TOTAL_TEXTS = 20;

    ///////////////////////////////////////////

    public static int[][] dataTables = new int[0][];

    /**
     * One flag per FRAMES row once initFrameFlags has run; it stays null until then.
     */
    public static boolean[] frameFlags;

    /**
     * Sized by IMG_NUM, so it has one slot per image file, indexed the same way as FILES positions
     * 0 to 33.
     */
    public static Image[] images = new Image[IMG_NUM];

    /**
     * Has RESOURCE_COUNT entries.
     */
    public static int[] loadCounts = new int[RESOURCE_COUNT];

    /**
     * Has 37 slots, one per FILES entry, so fileData[i] pairs with FILES[i]; for example, slot 34
     * pairs with "game.snd".
     */
    public static byte[][] fileData = new byte[37][];

    // font instances
    public static Font fontM0 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    public static boolean soundSampleRate;

    public static byte canvasMode;

    public static boolean enabled = true;

    // sound on, vibration on
    public static boolean soundOn, vibrationOn;

    // final global colors
    final static int // colors
    BLACK = 0x000000, WHITE = 0xffffff;

    // Language
    private final static String DEFAULT_LANG = "en", DEFAULT_LANG_NAME = "English";

    /**
     * Holds a single slot, filled with DEFAULT_LANG by the static block below; languageNames at
     * the same index holds the display name.
     */
    private static String[] languageCodes = new String[1];

    private static String[] languageNames = new String[1];

    /**
     * Acts as a flag. run raises it from 0 to 1 when the splash time is over; paint stops drawing
     * once it reaches 1, and getTimeIfLoaded starts returning the clock.
     */
    private static int loadedCount;

    /**
     * Holds TOTAL_TEXTS (20) codes. loadSplash fills them as decimal strings of big-endian ints
     * from the first 80 decrypted bytes, and paint then rewrites them in place one per call
     * through decodeText.
     */
    static private String[] codes = new String[TOTAL_TEXTS];

    // encrypted data: check codes followed by the splash image
    static private byte[] payload = {2, 35, -118, -109, -94, -37, -5, -77, 105, -13, -111, -126, 47, -60, -35, 92,
            45, -126, -83, 51, 70, 5, 11, 11, 66, 14, 35, -31, 116, -93, 36, 48,
            122, -20, 65, -11, -25, -112, -125, 62, -70, 77, -117, 25, -123, 127, -85, -59,
            15, 120, 88, 21, 50, -50, -13, -79, 75, -84, -33, 105, 20, 22, 13, -27,
            10, -124, -122, -104, -5, 95, 0, -123, 123, -40, -42, 95, 107, 116, -81, -8,
            49, 63, 60, -72, -45, -41, -14, -50, -123, -37, 124, -47, -75, -32, 47, -97,
            63, 87, 90, -71, 87, 22, 12, 43, 28, 19, -62, 44, 102, -41, -95, -116,
            30, 105, -17, 120, 83, 100, -18, -111, 3, 40, 60, 94, 13, 17, 6, 39,
            56, 38, 59, -59, 76, 17, 54, 100, 32, -14, -115, 112, -115, 54, -18, 54,
            82, 114, 37, 91, 46, 38, -44, 74, -79, 65, 107, -94, -76, -15, 74, -106,
            -102, 21, 120, 98, -88, -98, 20, 7, 35, 113, 116, 62, 117, 21, -93, 101,
            11, 127, 102, 9, 114, -7, 42, 98, -26, 89, -12, -5, -68, -55, -114, -126,
            -92, 66, -91, 42, -61, -38, 21, 101, -1, 39, 77, 104, -7, 13, -81, 29,
            -15, 4, 0, -108, 72, -121, -84, 53, 51, -86, -77, 14, -99, 4, -25, 106,
            -62, 6, 59, 22, 106, -24, 120, -22, -18, 51, 108, 54, 105, -22, 36, 81,
            101, -84, 66, 58, 83, -1, 2, -29, -84, -2, 49, 1, 53, -110, -113, -53,
            16, -27, 52, -61, 118, 89, 10, 73, 29, 119, 106, 85, -32, 110, 66, 43,
            -69, 85, -16, -16, -108, 25, -81, 92, 29, -50, 51, 106, -121, -71, 0, 15,
            -19, -3, 76, 50, -87, 96, -102, -66, 28, 111, -28, 47, -124, -48, -99, -71,
            -114, 81, -54, -8, -103, -37, 90, 99, -71, -52, -2, -70, -2, 3, 28, -62,
            -11, -35, 107, 108, -29, -72, 110, -121, 17, 37, 127, 115, 85, 64, 44, -25,
            -68, 111, 4, -74, -18, 105, -79, -38, 22, -71, -79, -34, 36, -10, 112, 2,
            -26, 33, -80, -57, 27, 15, -101, -110, 62, -90, -116, -67, -6, -127, 118, 71,
            84, -54, -73, -85, 38, -14, -68, 18, 120, -9, -126, 64, -128, -6, 61, -54,
            111, 10, 41, 78, 89, -76, -110, -50, 108, -16, -80, -67, -20, -48, 12, -34,
            -62, -2, 83, 15, 85, -51, -45, -65, -54, -93, -10, 121, 71, -60, -63, -81,
            -30, -90, 110, 92, -73, -78, -102, 115, 71, 101, -118, -32, 100, -99, -87, -55,
            -48, -87, -56, -10, -66, -76, 35, -93, -104, -13, 7, 13, -43, -99, 28, 15,
            39, -58, -127, 62, 3, 127, -53, -63, -87, -35, 22, -39, 53, -63, 70, -112,
            57, 118, -12, -51, 92, -110, 9, 55, 85, 38, -127, 51, 30, -20, -18, -14,
            -12, -88, -8, -84, 3, 50, -73, 97, 104, -119, 25, -32, 106, -94, 114, -91,
            22, -41, -48, 86, -19, 122, -35, -19, 80, -99, -64, 8, 113, -113, -76, 13,
            69, 41, 70, 74, -9, 93, 114};

    // text drawn over the splash, as ASCII bytes
    static private byte[] splashText = {119, 119, 119, 46, 115, 116, 117, 100, 105, 111, 46, 101, 120, 97, 109, 112, 108, 101};

    static {
        // Runs after the array initialisers above, so the one-slot arrays already exist when these
        // assignments happen.
        languageCodes[0] = DEFAULT_LANG;

        languageNames[0] = DEFAULT_LANG_NAME;
    }

    // check7 and check11 are compared against hashes of the decrypted codes
    private static int check0 = 337966546;
    private static long check1 = -1634563036;
    private static int check2 = 2094005527;
    private static long check3 = 808758534;
    private static int check4 = 19546;
    private static long check5 = -282501177;
    private static int check6 = -1757983097;
    /**
     * isTimeUp compares this value as a long against hashString(codes[7]) minus t. Because t only
     * grows during the splash loop, the result depends on whether that loop has finished.
     */
    private static long check7 = 1333439271;
    private static int check8 = -1597112596;
    private static long check9 = -1814324598;
    private static int check10 = -282501177;
    /**
     * readPackedInt makes the same comparison with codes[11]. If the values differ, it returns 0
     * instead of reading bytes.
     */
    private static long check11 = -1620181059;
    private static int check12 = -2053446855;
    private static long check13 = -1484669029;
    private static int check14 = -624049017;
    private static long check15 = 163930757;
    private static int check16 = 2094005527;
    private static long check17 = 466651347;
    private static int check18 = 19546;
    private static long check19 = 987902690;

    ///////////////////////////////////////////
    // canvas state members

    /** Number of codes already decoded while painting */
    private int decodedCount = 0;

    /** Frame time in milliseconds */
    private int frameTime;

    /** Time after which the splash ends, in milliseconds */
    private long total;

    /** Elapsed splash time in milliseconds */
    private static long t;

    ///////////////////////////////////////////

    private static MIDlet midlet;

    ///////////////////////////////////////////

    private Image splash;

    /**
     * Must equal byte 0 of the encrypted buffer; decrypt throws before doing any work when it does
     * not.
     */
    private byte formatVersion = 2;

    /**
     * Leaves every timing field at its default of zero and does not touch the static midlet, load
     * the splash or show the canvas.
     */
    public SplashCanvas() {
    }

    /**
     * With a 64 ms frame and a 2048 ms total, the loop in run lasts 2048 / 64 = 32 frames. t is
     * static, so it is reset here for each new splash.
     */
    public SplashCanvas(MIDlet midlet) {
        frameTime = 64;
        total = 2048L;
        t = 0L;

        // Stored before loadSplash because the failure path of loadSplash calls
        // midlet.notifyDestroyed. Without the midlet set, that call would throw instead of ending
        // the application.
        SplashCanvas.midlet = midlet;

        // decrypt the splash data
        loadSplash();

        // Full-screen mode is set before the canvas becomes current, so the first paint already
        // uses the whole display for the black fill and the centred image.
        setFullScreenMode(true);

        Display.getDisplay(SplashCanvas.midlet).setCurrent(this); // show splash quickly
    }

    ///////////////////////////////////////////
    // methods
    ///////////////////////////////////////////

    public static void initFrameFlags() {
        // Allocates one flag per FRAMES row, all starting false. Calling this again discards any
        // flags already set.
        frameFlags = new boolean[FRAMES.length];
    }

    /**
     * midlet must be a TowerWars instance, or the cast throws a ClassCastException. initGame is
     * called before startGame, and run catches anything thrown here.
     */
    public void launchGame() {
        ((TowerWars) midlet).initGame();
        ((TowerWars) midlet).startGame();
    }

    ///////////////////////////////////////////

    public void startThread() {
        // Starts a new thread on each call, so calling this twice runs two loops that both advance
        // the shared static t and both call launchGame.
        new Thread(this).start();
    }

    /**
     * Every pass through the loop while the canvas is shown adds exactly frameTime to t, whatever
     * the real frame took. The loop therefore ends after 2048 / 64 = 32 shown frames, and a slow
     * frame only stretches wall time. While the canvas is hidden, the loop keeps checking isShown
     * without advancing t.
     */
    public void run() {
        int dt, timeout;
        long start;
        while (t < total) {
            if (isShown()) {
                start = System.currentTimeMillis();

                // serviceRepaints blocks until paint has run, so each counted frame performs one
                // paint. Those 32 paints are what give paint the chance to decode all 20 codes,
                // one per call.
                updateFrame();
                repaint();
                serviceRepaints();

                dt = (int) (System.currentTimeMillis() - start);
                // Sleeps only for what is left of the 64 ms budget: a frame taking 20 ms sleeps 44
                // ms, while one taking 80 ms does not sleep at all.
                if (dt < frameTime) {
                    try {
                        Thread.sleep(frameTime - dt);
                    } catch (Exception e) {
                    }
                    timeout = frameTime;
                } else {
                    timeout = frameTime;
                }
                // The loop compares t against total before each frame, so with 64 ms steps t ends
                // at exactly 2048.
                t += timeout;
            }
        }

        // Setting this past 0 stops paint from drawing and enables getTimeIfLoaded. It happens
        // before launchGame so that the game sees the loaded state.
        loadedCount++;

        // Runs once on the loop thread after loadedCount has been raised. An exception from
        // launchGame ends this thread after its stack trace is printed.
        try {
            // An exception from starting the game ends the thread; its stack trace is printed.
            launchGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFrame() {
    }

    /**
     * Any failure, including decryptBuffer returning null, ends in notifyDestroyed. A null payload
     * makes the first payload[pos] access throw, which the catch below handles. On success, codes
     * holds twenty numeric strings, splash holds the image and payload is dropped.
     */
    private void loadSplash() {
        try {
            payload = decryptBuffer();

            // the first 80 bytes hold the check codes
            int pos = 0;
            // Reads four bytes per code, big-endian. For example, bytes 0, 0, 1, 0 give 256 and
            // the string "256". Twenty codes use bytes 0 to 79, which is why the image starts at
            // offset 80.
            for (int i = 0; i < codes.length; i++) {
                codes[i] = "" + ((payload[pos] & 0xff) << 24 | (payload[pos + 1] & 0xff) << 16 | (payload[pos + 2] & 0xff) << 8 | (payload[pos + 3] & 0xff));
                pos += 4;
            }

            // Builds the image from the bytes after the codes: for a decrypted length of n, it
            // reads n - 80 bytes from offset 80.
            splash = Image.createImage(payload, 80, payload.length - 80);
            payload = null; // release memory 

            if (splash == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            // the data failed to decrypt or load => quit silently
            payload = null; // release memory 

            midlet.notifyDestroyed();
        }
    }

    ///////////////////////////////////////////
    // paint methods
    ///////////////////////////////////////////

    public void paint(Graphics g) {
        // Draws only while loading; once run has set loadedCount to 1, paint returns without
        // drawing.
        if (loadedCount < 1) {
            // Decodes one code per paint so the work is spread across frames. decodedCount stops
            // at TOTAL_TEXTS, so each code is decoded exactly once even if paint keeps being
            // called.
            if (decodedCount < TOTAL_TEXTS) {
                codes[decodedCount] = decodeText(codes[decodedCount]);
                decodedCount++;
            }

            // Clears the whole screen first because the image is drawn centred and may not cover
            // the full canvas.
            g.setColor(BLACK);
            g.fillRect(0, 0, getWidth(), getHeight());

            g.setColor(WHITE);
            if (splash != null) {
                // The VCENTER and HCENTER anchors place the image's centre at the screen's centre,
                // for example at (120, 160) on a 240 by 320 screen.
                g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }

            // splashText holds ASCII byte values; new String decodes them with the platform
            // default encoding and draws them at (2, 2) with an outline.
            drawOutlinedText(g, new String(splashText), 2, 2);
            return;
        }
    }

    /**
     * Draws the string four times in black, one pixel up, left, right and down, then once in white
     * at (x, y), which gives a one-pixel outline. It leaves the graphics colour set to white.
     */
    private static final void drawOutlinedText(Graphics g, String s, int x, int y) {
        g.setColor(BLACK);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(WHITE);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds a 16-byte key from the first 8 bytes of each of two decoded strings. If either string
     * encodes to fewer than 8 bytes, arraycopy throws, and every exception here, including those
     * from decrypt, becomes a null return.
     */
    private byte[] decryptBuffer() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeText("g42c37e7").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeText("b561b=6d").getBytes(), 0, key, 8, 8);

            return decrypt(key, payload);
        } catch (Exception e) {
            return null;
        }
    }

    // RC4 state
    final private byte[] rc4State = new byte[256];

    /**
     * RC4 index i, saved between rc4Crypt calls so the keystream continues where the last call
     * stopped.
     */
    private int rc4I;

    /**
     * RC4 index j, saved alongside rc4I for the same reason.
     */
    private int rc4J;

    /**
     * Subtracts 1 from each character and XORs it with its position, starting at 0. For example,
     * 'b' (98) at position 0 becomes 97, 'a', and 'b' at position 1 becomes 97 ^ 1 = 96. An empty
     * string returns empty.
     */
    private String decodeText(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);

        int key = (char) 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((chars[i] - 1) ^ key++);
        }
        return new String(chars);
    }

    /**
     * This is the standard RC4 key schedule. The state holds signed bytes, but the & 0xFF mask
     * makes the sum come out right modulo 256, the same as unsigned arithmetic. The key repeats
     * through i % b.length, so a 20-byte SHA-1 digest fills 256 steps.
     */
    private void rc4Init(byte[] b) {
        for (int i = 0; i < rc4State.length; i++) {
            rc4State[i] = (byte) i;
        }
        int i, j;
        for (i = 0, j = 0; i < rc4State.length; i++) {
            j = (j + rc4State[i] + b[i % b.length]) & 0xFF;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
        }
        // Resets the stream indices so the keystream starts from its beginning after each new key.
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * XORs length bytes of src with the RC4 keystream into dest; the same call both encrypts and
     * decrypts. rc4Init must have run first. The indices are written back at the end, so two calls
     * of 10 bytes give the same output as one call of 20.
     */
    private void rc4Crypt(byte[] src, int srcoff, byte[] dest, int destoff, int length) {
        int x = rc4I;
        int y = rc4J;
        for (int i = 0; i < length; i++) {
            x = (x + 1) & 0xFF;
            y = (y + rc4State[x]) & 0xFF;
            byte temp = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = temp;
            // The output index adds two signed state bytes and masks to 0 to 255, which matches
            // the unsigned RC4 lookup.
            dest[destoff + i] = (byte) (src[srcoff + i] ^ rc4State[(rc4State[x] + rc4State[y]) & 0xFF]);
        }
        rc4I = x;
        rc4J = y;
    }

    // SHA-1 state
    private byte[] shaBuffer;

    /**
     * Message schedule of 80 words, reused for every block so shaTransform does not allocate.
     */
    private int[] shaWords;

    /**
     * The five 32-bit chaining values of SHA-1; shaFinal writes them out in big-endian order as
     * the 20-byte digest.
     */
    private int h0, h1, h2, h3, h4;

    /**
     * Bits already processed in whole 64-byte blocks; shaTransform adds 512 per block.
     */
    private long bitCount;

    /**
     * Bytes waiting in shaBuffer for a full 64-byte block, from 0 to 63.
     */
    private int bufferLength;

    /**
     * Must run before every digest: shaFinal nulls the buffers, so calling shaUpdate after
     * shaFinal without a reset would throw. The start values are the standard SHA-1 initial hash.
     */
    private final void shaReset() {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;
        bitCount = 0;
        bufferLength = 0;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    /**
     * Completes any partial block first, then hashes whole 64-byte blocks straight from the input,
     * then keeps the remainder. Hashing 7 bytes and then 16 leaves bufferLength at 7, then 23,
     * with no block processed.
     */
    private void shaUpdate(byte[] in, int off, int count) {
        int i;

        if (bufferLength > 0) {
            i = 64 - bufferLength;
            // If the new data cannot fill the block, for example 16 bytes when 57 are missing,
            // nothing is hashed here and the bytes are appended below.
            if (count >= i) {
                System.arraycopy(in, off, shaBuffer, bufferLength, i);
                shaTransform(shaBuffer, 0);
                off += i;
                count -= i;
                bufferLength = 0;
            }
        }
        while (count >= 64) {
            shaTransform(in, off);
            off += 64;
            count -= 64;
        }
        System.arraycopy(in, off, shaBuffer, bufferLength, count);
        bufferLength += count;
    }

    /**
     * Writes v as four bytes, most significant first, which is the byte order SHA-1 uses for both
     * the length field and the digest.
     */
    private static void writeIntBigEndian(byte d[], int off, int v) {
        d[off] = (byte) (v >>> 24);
        d[off + 1] = (byte) (v >>> 16);
        d[off + 2] = (byte) (v >>> 8);
        d[off + 3] = (byte) v;
    }

    /**
     * Processes one 64-byte block starting at off, in four rounds of 20 steps, and adds the
     * results into h0 to h4.
     */
    private void shaTransform(byte[] block, int off) {
        int[] w = shaWords;
        int i, t, f;

        for (i = 0; i < 16; i++, off += 4) {
            // The first byte is not masked because shifting by 24 pushes its sign-extended high
            // bits out of the int.
            w[i] = block[off] << 24 | (block[off + 1] & 0xff) << 16 | (block[off + 2] & 0xff) << 8 | (block[off + 3] & 0xff);
        }

        for (t = 16; t < 80; t++) {
            f = (w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16]);
            // Rotates the XOR of the four earlier words left by one bit.
            w[t] = (f << 1) | (f >>> 31);
        }

        int tmp, a = h0, b = h1, c = h2, d = h3, e = h4;

        for (t = 0; t < 20; t++) {
            tmp = (a << 5) | (a >>> 27);
            tmp += ((b & c) | (~b & d));
            tmp += e + w[t] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }

        for (; t < 40; t++) {
            tmp = (a << 5) | (a >>> 27);
            tmp += ((b ^ c ^ d));
            tmp += e + w[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }

        for (; t < 60; t++) {
            tmp = (a << 5) | (a >>> 27);
            tmp += ((b & c) | (b & d) | (c & d));
            tmp += e + w[t] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }

        for (; t < 80; t++) {
            tmp = (a << 5) | (a >>> 27);
            tmp += (b ^ c ^ d);
            tmp += e + w[t] + 0xca62c1d6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }

        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        // Counts this block's 512 bits even when it is a padding block from shaFinal. shaFinal
        // reads bitCount before it pads, so the extra count does not reach the encoded length.
        bitCount += 512;
    }

    /**
     * Pads with 0x80, zeros and the 64-bit message length in bits. A 23-byte message gives bits =
     * 184, with 0x80 at index 23, zeros from 24 to 55, the length at 56 to 63 and one final
     * transform.
     */
    private final void shaFinal(byte[] out, int off) {
        if (shaBuffer != null) {
            int i;
            long bits;

            bits = bitCount + (bufferLength << 3);
            i = bufferLength;
            shaBuffer[i++] = (byte) 0x80;

            // If fewer than 8 bytes remain after the 0x80 marker, as with 56 to 63 buffered bytes,
            // the length needs an extra block: this one is zero-filled and hashed, and padding
            // restarts at 0.
            if (i > 64 - 8) {
                while (i < 64) {
                    shaBuffer[i++] = 0;
                }
                shaTransform(shaBuffer, 0);
                i = 0;
            }
            while (i < 64 - 8) {
                shaBuffer[i++] = 0;
            }

            writeIntBigEndian(shaBuffer, 56, (int) (bits >> 32));
            writeIntBigEndian(shaBuffer, 60, (int) bits);
            shaTransform(shaBuffer, 0);
            // Releasing the buffers makes a second shaFinal skip padding and just write the same
            // h0 to h4 again.
            shaBuffer = null;
            shaWords = null;
        }

        writeIntBigEndian(out, off, h0);
        writeIntBigEndian(out, off + 4, h1);
        writeIntBigEndian(out, off + 8, h2);
        writeIntBigEndian(out, off + 12, h3);
        writeIntBigEndian(out, off + 16, h4);
    }

    /**
     * Returns a new 20-byte array; shaReset must have run since the last digest.
     */
    private final byte[] shaDigest() {
        byte[] hash = new byte[20];
        shaFinal(hash, 0);
        return hash;
    }

    /**
     * Reads a big-endian int; each byte is masked, so for example 0xFF, 0xFF, 0xFF, 0xFF reads as
     * -1, which equals 0xFFFFFFFF.
     */
    private static int readInt(byte d[], int off) {
        return (d[off] & 0xff) << 24 | (d[off + 1] & 0xff) << 16 | (d[off + 2] & 0xff) << 8 | (d[off + 3] & 0xff);
    }

    /**
     * Layout of mp: byte 0 is the version, bytes 1 to 7 help form the key, and the rest is RC4
     * ciphertext. Once decrypted, that ciphertext is a 4-byte data length, a 4-byte magic value,
     * the data and a 20-byte SHA-1 check. The minimum of 36 bytes covers 8 + 8 + 20.
     */
    private byte[] decrypt(byte[] key, byte[] mp) {
        int length;
        length = (int) mp.length;

        if (length < 36 || mp[0] != formatVersion) {
            throw new IllegalArgumentException();
        }

        // RC4 key is the SHA-1 of the header bytes 1..7 and the key
        shaReset();
        // The RC4 key is the SHA-1 digest of the seven bytes after the version followed by the
        // full key; with a 16-byte key, that is 23 bytes in total.
        shaUpdate(mp, 1, 7);
        shaUpdate(key, 0, key.length);

        rc4Init(shaDigest());

        // Decrypts everything after the 8-byte header: a 136-byte buffer gives 128 decrypted
        // bytes.
        byte[] ddata = new byte[length - 8];
        rc4Crypt(mp, 8, ddata, 0, length - 8);

        // the last 20 decrypted bytes are the SHA-1 of the header and the plain data
        shaReset();
        shaUpdate(mp, 0, 8);
        // Hashes the 8 header bytes plus all decrypted bytes except the last 20. For 128 decrypted
        // bytes, that is 108 bytes, checked against the bytes at 108 to 127.
        shaUpdate(ddata, 0, length - 28);

        byte[] hash = shaDigest();
        for (int i = 0; i < 20; i++) {
            // Any mismatch throws, so a wrong key or altered bytes stop the process before the
            // length or magic value is read.
            if (hash[i] != ddata[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        int ddlen;
        ddlen = readInt(ddata, 0);
        int magic = readInt(ddata, 4);

        // Sized by the length stored in the plaintext, while the copy below moves length - 36
        // bytes. For a 136-byte buffer, that copy is 100 bytes from offset 8 of the decrypted
        // data.
        byte[] data = new byte[ddlen];

        if (magic != 0xFFFFFFFF) {
            throw new IllegalArgumentException();
        }

        System.arraycopy(ddata, 8, data, 0, length - 36);

        return data;
    }

    /**
     * Hashes decoded code 7 and subtracts the static elapsed time t, then returns true when the
     * result differs from check7. It reads codes[7] as it currently stands, whether or not paint
     * has decoded it yet.
     */
    public static boolean isTimeUp() {
        return check7 != hashString(codes[7]) - t;
    }

    /**
     * Folds the bytes from last to first: r = r * 147 ^ byte, starting at 147, with int overflow
     * wrapping. For "A" (65), 147 * 147 = 21609 and 21609 ^ 65 = 21544. Bytes above 127 are
     * sign-extended before the XOR.
     */
    private static final int hashString(String s) {
        byte[] m = s.getBytes();
        int KEY = 147;
        int r = KEY;

        try {
            for (int i = m.length; i > 0;) {
                r = r * KEY ^ m[--i];
            }
        } catch (Exception e) {
        }
        return r;
    }

    /**
     * Reads four bytes at offset as a big-endian int, like readInt. It returns 0 instead when
     * check11 does not equal the hash of code 11 minus t, so a result of 0 can also come from real
     * data.
     */
    public static int readPackedInt(byte[] c, int offset) {
        if (check11 != hashString(codes[11]) - t) {
            return 0;
        }

        return ((((c[offset + 0] & 0xff) << 24) | ((c[offset + 1] & 0xff) << 16) | ((c[offset + 2] & 0xff) << 8) | ((c[offset + 3] & 0xff))));
    }

    /**
     * Returns 0 until run has raised loadedCount after the splash time ends, and the current clock
     * in milliseconds after that.
     */
    public static long getTimeIfLoaded() {
        return (loadedCount >= 1) ? (System.currentTimeMillis()) : 0;
    }
}
