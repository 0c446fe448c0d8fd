import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of everything in the draw list (towers, enemies, shots): a world position in pixels, the
 * active flag (false = the owner drops it from its lists), the depth that orders the draw list
 * and the debris particles of an explosion.
 */
abstract class Sprite {

    int x, y;
    boolean active = true;
    /** ascending sort key of the draw list; towers and enemies use their y, shots keep this and draw on top */
    int depth = Integer.MAX_VALUE;
    Particle[] particles;

    abstract void update(int time);

    abstract void draw(Graphics g, int vx, int vy);

    void updateParticles(int time) {
        // A null particles array makes the loop do nothing.
        for (int i = 0; particles != null && i < particles.length; i++) {
            particles[i].update(time);
        }
    }

    void drawParticles(Graphics g, int vx, int vy) {
        for (int i = 0; particles != null && i < particles.length; i++) {
            particles[i].draw(g, vx, vy);
        }
    }

    /** whether the sprite, taken as 64 px around its position, meets the view (vx, vy, w, h) */
    boolean isVisible(int vx, int vy, int w, int h) {
        // An inactive sprite never counts as visible. A sprite 60 px left of the view still
        // counts, because of the 64 px margin.
        return active && x + 64 > vx && x - 64 < vx + w && y + 64 > vy && y - 64 < vy + h;
    }

    /** draws frame id centred at (x, y) mirrored left to right: the pictures of left-facing views */
    static void drawMirrored(Graphics g, int id, int x, int y) {
        // id must be a frame id, FIRST_FRAME or above.
        short[] frame = SplashCanvas.FRAMES[id - GlyphMetrics.FIRST_FRAME];
        Image image = SplashCanvas.images[frame[0]];
        // If the image file is not loaded, this falls back to the unmirrored draw.
        if (image == null) {
            GameBoard.drawAligned(g, id, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawRegion(image, frame[1], frame[2], frame[3], frame[4], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
