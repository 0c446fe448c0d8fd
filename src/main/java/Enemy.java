import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A creep. It walks the waypoints GameBoard.waypoints from the entrance to the base, listed in
 * the cellEnemies list of the path cell it is in so that towers find it, and hurts the base when it
 * gets there. Killed, it plays a death effect before it leaves the lists.
 */
final class Enemy extends Sprite {

    /** highest path index reached in the wave; lowest path index of a live enemy (GameBoard resets both) */
    static int maxPathIndex, minPathIndex;
    /** by type: base speed in px/s, base hit points, gold per kill */
    static final byte[] speeds = { 24, 36, 18, 28, 22 };
    static final int[] baseHitPoints = { 16, 12, 40, 26, 60 };
    static final int[] rewards = { 2, 2, 4, 3, 6 };
    /** offsets that centre the 19 pictures of the campaign intro parade, by [picture][frame] */
    static final byte[][] frameOffsetX = { { 8, 8 }, { 6, 6 }, { 7, 7 }, { 8, 8 }, { 8, 8 }, { 6, 6 }, { 7, 7 }, { 8, 8 }, { 9, 9 },
            { 7, 7 }, { 6, 6 }, { 7, 7 }, { 8, 8 }, { 11, 11 }, { 9, 9 }, { 7, 7 }, { 8, 8 }, { 9, 9 }, { 9, 9 } };
    static final byte[][] frameOffsetY = { { -7, -8 }, { -7, -8 }, { -7, -7 }, { -7, -7 }, { -8, -8 }, { -8, -8 }, { -7, -7 },
            { -8, -8 }, { -11, -11 }, { -8, -8 }, { -8, -8 }, { -7, -7 }, { -8, -8 }, { -9, -9 }, { -8, -8 }, { -8, -8 }, { -7, -7 },
            { -9, -9 }, { -11, -12 } };
    /** the pixel tables that GameBoard scales by frameScale */
    static final byte[][] scaledOffsetX = frameOffsetX, scaledOffsetY = frameOffsetY;

    boolean alive = true;
    byte type;
    int health, speed, speedFactor = Display2.toFixed(1), poisonTimer, burnTimer;
    private boolean boss;
    private int damage, topSpeed, travel, waypoint = 1, timer, dir;
    private Vector cell;

    Enemy(byte level, byte type) {
        this.type = type;
        boss = GameBoard.bossWave;
        // health grows with the wave like the reward does (Attacker), bosses by enemyHealthMult
        health = Display2.fromFixed(baseHitPoints[type]
                * Display2.fixedMul(GameBoard.waveHealth, boss ? GameBoard.enemyHealthMult[type] : Display2.toFixed(1)));
        // speed is in fixed point px/s, because travel counts whole pixels in toFixed(1) units.
        // With waveSpeed = toFixed(1), type 0 walks 24 px/s.
        speed = topSpeed = speeds[type] * GameBoard.waveSpeed;
        // A level 0 enemy costs the base 4 health, and a boss costs four times that, 16.
        damage = (level + 4) * (boss ? 4 : 1);
        x = GameBoard.waypoints[0][0];
        y = GameBoard.waypoints[0][1];
        depth = y;
    }

    void update(int time) {
        timer += time;
        if (!alive) {
            // the death effect plays, then the enemy leaves the lists
            updateParticles(time);
            // Particle 0 stands for the whole effect. kill makes it the only particle.
            active = particles[0].alive;
            return;
        }
        // a slowing hit stops the enemy; it gets back up to its slowed top speed in half a second
        int top = Display2.fixedMul(topSpeed, speedFactor);
        speed = Math.min(top, speed + top * time / 500);
        // Pixels are taken one at a time in the loop below, so a long frame cannot skip past a
        // waypoint or a corner.
        travel += speed * time / 1000;
        while (travel >= Display2.toFixed(1)) {
            travel -= Display2.toFixed(1);
            short[] point = GameBoard.waypoints[waypoint];
            int dx = point[0] - x;
            int dy = point[1] - y;
            // axis flag of the waypoint: 1 = reach its y first, 0 = its x first, -1 = head straight on
            if (dy != 0 && (point[2] == 1 || dx == 0 || point[2] == -1 && Math.abs(dy) > Math.abs(dx))) {
                y += dy > 0 ? 1 : -1;
                dir = dy > 0 ? 3 : 1;
            } else if (dx != 0) {
                x += dx > 0 ? 1 : -1;
                dir = dx > 0 ? 0 : 2;
            }
            // waypoint advances only when its point is reached exactly. Reaching index pathLength
            // - 1 means the enemy is at the base.
            if (x == point[0] && y == point[1] && ++waypoint == GameBoard.pathLength) {
                // the base; after game over (gameInProgress off) the swarm does no harm
                if (GameBoard.gameInProgress) {
                    // The damage is clamped at zero.
                    GameBoard.baseHealth = Math.max(0, GameBoard.baseHealth - damage);
                    GameBoard.baseHitTimer = 0;
                    if (GameBoard.baseHealth <= 0) {
                        GameBoard.baseDestroyed = true;
                    }
                }
                if (cell != null) {
                    cell.removeElement(this);
                }
                // Reaching the base plays no death effect. With active false, the owner drops the
                // enemy.
                alive = active = false;
                return;
            }
        }
        depth = y;
        // waypoint is the next point, so waypoint - 1 is the path index last reached, and it
        // selects the cellEnemies list.
        int pathIndex = waypoint - 1;
        if (cell != GameBoard.cellEnemies[pathIndex]) {
            // a new cell, or a new list after the path was rebuilt
            if (cell != null) {
                cell.removeElement(this);
            }
            (cell = GameBoard.cellEnemies[pathIndex]).addElement(this);
        }
        maxPathIndex = Math.max(maxPathIndex, pathIndex);
        minPathIndex = Math.min(minPathIndex, pathIndex);
    }

    void kill() {
        alive = false;
        if (cell != null) {
            cell.removeElement(this);
        }
        // Once the enemy is dead, update returns before touching any cell list.
        cell = null;
        // This is a 300 ms death animation that stays where the enemy died.
        particles = new Particle[] { new Particle(x, y, 0, 0, 300, GameBoard.enemyDeathFrames) };
    }

    void draw(Graphics g, int vx, int vy) {
        if (!alive) {
            drawParticles(g, vx, vy);
            return;
        }
        if (boss) {
            GameBoard.drawAligned(g, GameBoard.bossAuraFrames[GameBoard.bossAnimFrame], x - vx, y - vy, Graphics.HCENTER | Graphics.VCENTER);
        }
        // left shares the pictures of right, mirrored
        int id = GameBoard.enemyFrames[type][(dir << 1) + (timer >> 7 & 1)];
        if (dir == 2) {
            drawMirrored(g, id, x - vx, y - vy);
        } else {
            GameBoard.drawAligned(g, id, x - vx, y - vy, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (speedFactor < Display2.toFixed(1)) {
            GameBoard.drawAligned(g, GameBoard.slowedFrames[timer >> 7 & 3], x - vx, y - vy - 12, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
