import javax.microedition.lcdui.Graphics;

/**
 * A short effect outside the draw list: a coloured square, or an image animation played once
 * over its life. Positions are pixels and speeds pixels per second (kept in fixed point).
 */
final class Particle {

    /** pull of applyGravity(), px/s per second */
    private static final int GRAVITY = 300;

    boolean alive = true;
    /** start delay in ms; 0 = running (update counts it down before the particle ages) */
    int delay;
    private int x, y, speedX, speedY;
    private int age, life, color, size;
    private int[] frames;

    Particle(int x, int y, int vx, int vy, int life, int color, int size) {
        this.x = Display2.toFixed(x);
        this.y = Display2.toFixed(y);
        speedX = Display2.toFixed(vx);
        speedY = Display2.toFixed(vy);
        this.life = life;
        this.color = color;
        this.size = size;
    }

    Particle(int x, int y, int vx, int vy, int life, int[] frames) {
        this(x, y, vx, vy, life, 0, 0);
        this.frames = frames;
    }

    /** ages and moves the particle */
    void update(int time) {
        if (delay > 0) {
            delay = Math.max(0, delay - time);
            return;
        }
        age += time;
        // alive turns false once age reaches life, and the position still moves in that update.
        alive = age < life;
        // Speeds are in fixed point px/s, so toFixed(40) over 50 ms moves toFixed(2), which is 2
        // px.
        x += speedX * time / 1000;
        y += speedY * time / 1000;
    }

    /** lets the particle fall */
    void applyGravity(int time) {
        // The multiplication comes before the division to keep the fraction, so 50 ms adds 15
        // px/s.
        speedY += Display2.toFixed(GRAVITY * time) / 1000;
    }

    void draw(Graphics g, int vx, int vy) {
        if (!alive || delay > 0) {
            return;
        }
        int px = Display2.fromFixed(x) - vx;
        int py = Display2.fromFixed(y) - vy;
        if (frames != null) {
            // Drawing needs age below life, which keeps the index inside frames. With 3 frames
            // over 300 ms, the picture changes at 100 and 200 ms.
            GameBoard.drawAligned(g, frames[age * frames.length / life], px, py, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(color);
            g.fillRect(px - (size >> 1), py - (size >> 1), size, size);
        }
    }
}
