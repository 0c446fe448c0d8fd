import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Base of GameBoard: the game canvas, screen sizes, fixed point with 12 fraction bits and the
 * stroke font.
 */
abstract class Display2 extends GameCanvas implements Runnable {

    // fixed point fraction bits
    private static final int SHIFT = 12;

    // logical screen size (set by GameBoard) and canvas size
    static int width, height, displayWidth, displayHeight;

    // id of the looping sound that plays, 0 if none (kept by GlyphMetrics)
    static int loopingSound;

    // null ends the game loop
    Display display;

    static Hashtable fontIndex;
    static byte[] glyphWidths;
    static byte[] glyphData;
    static int[] glyphOffsets;

    Display2(TowerWars midlet) {
        // With false, the key event methods go on being called.
        super(false);
        display = Display.getDisplay(midlet);
        displayWidth = getWidth();
        displayHeight = getHeight();
    }

    /**
     * Keeps the canvas size current whenever the platform reports a new size.
     */
    protected void sizeChanged(int w, int h) {
        displayWidth = w;
        displayHeight = h;
    }

    static int toFixed(int v) {
        return v << SHIFT;
    }

    static int fromFixed(int v) {
        // The arithmetic shift rounds towards minus infinity, so fromFixed(-1) is -1, not 0.
        return v >> SHIFT;
    }

    static int fixedMul(int a, int b) {
        // The product is widened to long so it cannot overflow before the shift. For example,
        // toFixed(2) and toFixed(3) give toFixed(6).
        return (int) (((long) a * b) >> SHIFT);
    }

    // renormalises a product of two fixed point values
    static long renormalize(long v) {
        return v >> SHIFT;
    }

    // length of (dx, dy) in whole pixels: integer square root, bit by bit
    static int distance(int dx, int dy) {
        // The squared length must fit in an int. The result is the floor of the root, so (3, 5)
        // gives 5 because 34 lies between 25 and 36.
        int n = dx * dx + dy * dy;
        int root = 0;
        // bit starts at the highest even power of two in an int, so the loop covers every
        // non-negative n.
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    // each glyph is stored as a list of horizontal or vertical strokes
    private static void loadFont() {
        try {
            // The layout is an int byte length, a short glyph count, then for each glyph a header
            // and a stroke list, and finally one char per glyph in glyph order. On any error the
            // font arrays may be left partly filled.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/fnt.pak"));
            int dataLength = stream.readInt();
            short glyphCount = stream.readShort();
            glyphWidths = new byte[glyphCount];
            glyphData = new byte[dataLength];
            glyphOffsets = new int[glyphCount];
            fontIndex = new Hashtable<>(glyphCount);
            int offset = 0;
            for (int n = 0; n < glyphCount; n++) {
                glyphOffsets[n] = offset;
                // The mask reads the byte unsigned, so values up to 255 are possible.
                int header = stream.readByte() & 0xff;
                // The low nibble stores the width minus 1, so widths run from 1 to 16.
                glyphWidths[n] = (byte) ((header & 0xf) + 1);
                int strokes = stream.readByte() & 0xff;
                // Each glyph's data starts at glyphOffsets[n] with its stroke count, followed by
                // two bytes per stroke. dataLength must cover all of them.
                glyphData[offset++] = (byte) strokes;
                for (int s = 0; s < strokes; s++) {
                    glyphData[offset++] = stream.readByte();
                    glyphData[offset++] = stream.readByte();
                }
            }
            for (int n = 0; n < glyphCount; n++) {
                // The keys are one-character strings, which is the form drawGlyph looks them up
                // in.
                fontIndex.put(new StringBuffer().append(stream.readChar()).toString(), new Short((short) n));
            }
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one glyph and returns its advance width. A null graphics only measures. Characters not
     * in the font use glyph 99.
     */
    static final int drawGlyph(Graphics graphics, char ch, int x, int y) {
        if (fontIndex == null) {
            // The font loads on first use.
            loadFont();
        }
        Object entry = fontIndex.get(new StringBuffer().append(ch).toString());
        // Glyph 99 must exist, so the font needs at least 100 glyphs.
        short glyph = 99;
        if (entry != null) {
            glyph = (Short) entry;
        }
        if (graphics != null) {
            int thickness = 1;
            for (int s = 0; s < glyphData[glyphOffsets[glyph]]; s++) {
                // In the first stroke byte, the high nibble is the x offset and the low nibble is
                // the y offset. In the second byte, bit 0 picks vertical and the remaining bits
                // give the length.
                int dx = (glyphData[glyphOffsets[glyph] + s * 2 + 1] & 0xff) >> 4;
                int dy = glyphData[glyphOffsets[glyph] + s * 2 + 1] & 0xf;
                // A second byte of 0x09 gives a vertical stroke of length 4, drawn 5 px long with
                // the thickness added.
                int length = glyphData[glyphOffsets[glyph] + s * 2 + 2] >> 1;
                if ((glyphData[glyphOffsets[glyph] + s * 2 + 2] & 1) == 0) {
                    graphics.fillRect(x + dx, y + dy, length + thickness, thickness);
                } else {
                    graphics.fillRect(x + dx, y + dy, thickness, length + thickness);
                }
            }
        }
        return glyphWidths[glyph];
    }
}
