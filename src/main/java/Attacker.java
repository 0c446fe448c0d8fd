/*
 * Models one tower shot from launch to impact: the constructor places it at the firing tower's
 * muzzle, then `update` moves it toward its target enemy each tick, lands it, deals damage and
 * plays an explosion. `shotTable` is indexed by the tower's `spriteRow`, and its visual column
 * picks the speed, the movement model, the animation rule and the drawing branch. `state` is the
 * shared phase: 1 while flying, 2 while exploding. `update`, `isVisible` and `draw` all branch on
 * it. The shot turns itself inactive through the inherited `active` flag once its explosion time
 * is over.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Uses the inherited `x`, `y`, `active` and `particles` from `Sprite`; `x`/`y` are world
 * coordinates, and `height` is only subtracted from y at draw time, so hit tests and damage use
 * the ground point.
 */
final class Attacker extends Sprite {

    /**
     * One row per tower `spriteRow`. Column 0 picks the starting state (-1 gives state 1, as in
     * every row here), 1 is the visual, 2 the explosion kind (5 draws no explosion image), 3 the
     * base height above ground, 4 the muzzle distance and 5 a muzzle multiplier (1, 0 or -1).
     */
    public static final byte shotTable[][] = {                      // atkKind, atkVisual, atkEffect
        { -1, 0, 5, 28, 8, 1 },
        { -1, 1, 5, 46, 10, -1 },
        { -1, 10, 5, 22, 10, 1 },
        { -1, 11, 5, 8, 14, 1 },
        { -1, 2, 0, 20, 0, 0 },
        { -1, 10, 5, 26, 10, 1 },
        { -1, 11, 5, 12, 14, 1 },
        { -1, 2, 0, 32, 0, 0 },
        { -1, 3, 4, 26, 16, 1 },
        { -1, 10, 5, 22, 12, 1 },
        { -1, 12, 5, 20, 12, 1 },
        { -1, 13, 5, 16, 14, 1 },
        { -1, 2, 0, 26, 0, 0 },
        { -1, 3, 4, 18, 14, 1 },
        { -1, 12, 5, 30, 12, 1 },
        { -1, 12, 4, 34, 14, 1 },
        { -1, 13, 5, 8, 12, 1 },
        { -1, 13, 5, 18, 18, 1 },
        { -1, 2, 0, 36, 0, 0 },
        { -1, 4, 4, 18, 0, 0 },
        { -1, 12, 5, 14, 12, 1 },
        { -1, 12, 4, 38, 12, 1 },
        { -1, 13, 5, 18, 22, 1 },
        { -1, 14, 3, 36, 0, 0 },
        { -1, 15, 5, 26, 0, 0 },
        { -1, 6, 5, 28, 18, 1 },
        { -1, 9, 1, 26, 0, 0 },
        { -1, 5, 2, 32, 0, 0 },
        { -1, 17, 5, 24, 12, 1 },
        { -1, 7, 4, 30, 16, 1 },
        { -1, 16, 5, 28, 20, 1 },
        { -1, 14, 3, 36, 0, 1 },
        { -1, 18, 5, 30, 0, 1 }
    };

    /**
     * Speed per visual, indexed by `shotTable` column 1. `update` multiplies it by the elapsed
     * time and divides by 1000, so a speed of 100 moves 5 pixels in 50 time units.
     */
    static int shotSpeeds[] = { 120, 100, 80, 140, 120, 600, 100, 100, 100, 80,
            140, 100, 300, 300, 100, 300, 300, 400, 600 };
    /**
     * movement models, indexed by attack visual. 0 = straight line, 1/2 = arc using the matching column of arcTable,
     * 3 = rises straight up, then drops onto the target
     */
    private static final byte moveKind[] = { 0, 1, 1, 2, 0, 3, 0, 0, 0, 1, 0, 1, -1, -1, -1, 0, 0, 0, 3 };
    /**
     * frame counts of the explosion animations
     */
    public static final byte explosionFrameCounts[] = { 3, 3, 3, 3, 3, 3 };

    /**
     * Frame counts per shot visual; only visuals 0 to 9 have entries here.
     */
    public static final byte shotFrameCounts[] = { 1, 1, 1, 1, 8, 2, 2, 2, 2, 2 };

    private final static int arcTable[][] =
              // progress, height factor for model 1, height factor for model 2
            {{ 0, Display2.toFixed( 1 ), Display2.toFixed( 1 ) }, { Display2.toFixed( 25 )
                    / 100, Display2.toFixed( 137 ) / 100, Display2.toFixed( 1 ) }, { ( Display2.toFixed( 1 ) >> 1 ), Display2.toFixed( 15 )
                    / 10, Display2.toFixed( 95 ) / 100 }, { Display2.toFixed( 75 ) / 100, Display2.toFixed( 137 ) / 100,
                    Display2.toFixed( 72 ) / 100 }, { Display2.toFixed( 1 ), 0, 0 } };

    /**
     * Tower that fired the shot; its `spriteRow` selects the `shotTable` row and its `statRow`
     * selects power, splash radius and slow from the `Tower` tables.
     */
    Tower owner;
    /**
     * Enemy the shot homes on; its position is read again every update and draw, so the shot
     * follows it while it moves.
     */
    Enemy target;

    /** x/y holds current position. originX/Y holds origin coordinates */
    private int originX, originY;
    /** for parabolic movement */
    private int height;

    /**
     * state for attacker. 1 = in motion, 2 = exploding
     */
    private byte state;
    /**
     * Meaning depends on the visual: a direction frame, a two-frame toggle, a muzzle-flash phase,
     * the rise or drop phase of model 3, or an explosion frame in state 2.
     */
    private byte frame;
    /**
     * Time collected since the last frame change, in the same units as `update`'s argument; it is
     * reset to 0 on landing so the explosion counts from zero.
     */
    private int timer;
    /**
     * Per-line offsets for the three copies of the visual 11 beam; they are allocated only for
     * that visual and read only by its drawing branch.
     */
    private byte[] wobbleX;
    private byte[] wobbleY;

    /**
     * Needs a tower whose `spriteRow` is a valid `shotTable` row and a non-null target, because
     * every later method dereferences both.
     */
    public Attacker( Tower towerFiring, Enemy targetEnemy ) {
        owner = towerFiring;
        target = targetEnemy;
        // The muzzle point is the tower position pushed along its facing by column 4 and then
        // multiplied by column 5. Row 0 (distance 8, multiplier 1) facing 0 starts 8 pixels to the
        // right; row 1 (multiplier -1) starts 10 pixels to the left.
        x = originX = towerFiring.x + offsetX( towerFiring.facing, shotTable[ towerFiring.spriteRow ][ 4 ] ) * shotTable[ towerFiring.spriteRow ][ 5 ];
        y = originY = towerFiring.y + offsetY( towerFiring.facing, shotTable[ towerFiring.spriteRow ][ 4 ] ) * shotTable[ towerFiring.spriteRow ][ 5 ];

        // Starting height comes from column 3, so a shot appears at the muzzle's height before
        // `computeHeight` takes over.
        height = shotTable[ towerFiring.spriteRow ][ 3 ];

        // Column 0 chooses the starting phase; -1 starts the shot in flight.
        if( shotTable[ towerFiring.spriteRow ][ 0 ] != -1 ) {
            state = 0;
        } else {
            state = 1;
        }

        // jitter offsets for the multi-line beam
        if( shotTable[ towerFiring.spriteRow ][ 1 ] == 11 ) {
            // Each of the three lines gets its own x and y jitter, from `GameBoard.random(13) - 6`
            // scaled by `GameBoard.frameScale`, fixed once for the shot's life.
            wobbleX = new byte[ 3 ];
            wobbleY = new byte[ 3 ];
            for( int i = 0; i < 3; i++ ) {
                wobbleX[ i ] = ( byte )Display2.fromFixed( ( GameBoard.random( 13 ) - 6 ) * GameBoard.frameScale );
                wobbleY[ i ] = ( byte )Display2.fromFixed( ( GameBoard.random( 13 ) - 6 ) * GameBoard.frameScale );
            }
        }

    }

    /**
     * Advances one tick of `time`. In flight, it animates the frame, moves the shot and updates
     * its height. On arrival, it switches to state 2, spawns debris and applies damage once. In
     * state 2, it runs the explosion timer until `active` turns false.
     */
    public final void update( int time ) {

        // Offset to the target's current position, recomputed each tick. It serves both as the
        // direction frame input and as the movement vector.
        int dx = target.x - x;
        int dy = target.y - y;

        switch( state ) {
        case 1:

            switch( shotTable[ owner.spriteRow ][ 1 ] ) {
            // Picks one of eight direction frames: even frames 0, 2, 4 and 6 point right, up, left
            // and down, and odd frames are diagonals. A component counts as dominant when it is
            // more than twice the other. For example, dx = 10 and dy = 3 gives 10 > 6, so frame 0.
            // A dx of 0 falls into the left-facing branch.
            case 4:
                // facing direction
                if( dx > 0 ) {
                    if( dy > 0 ) {
                        if( Math.abs( dx ) > Math.abs( dy ) << 1 ) {
                            frame = 0;
                        } else if( Math.abs( dy ) > Math.abs( dx ) << 1 ) {
                            frame = 6;
                        } else {
                            frame = 7;
                        }
                    } else {
                        if( Math.abs( dx ) > Math.abs( dy ) << 1 ) {
                            frame = 0;
                        } else if( Math.abs( dy ) > Math.abs( dx ) << 1 ) {
                            frame = 2;
                        } else {
                            frame = 1;
                        }
                    }
                } else {
                    if( dy > 0 ) {
                        if( Math.abs( dx ) > Math.abs( dy ) << 1 ) {
                            frame = 4;
                        } else if( Math.abs( dy ) > Math.abs( dx ) << 1 ) {
                            frame = 6;
                        } else {
                            frame = 5;
                        }
                    } else {
                        if( Math.abs( dx ) > Math.abs( dy ) << 1 ) {
                            frame = 4;
                        } else if( Math.abs( dy ) > Math.abs( dx ) << 1 ) {
                            frame = 2;
                        } else {
                            frame = 3;
                        }
                    }
                }
                break;
            // These visuals alternate between frames 0 and 1 every 100 time units; `draw` uses
            // this for the laser muzzle sprites.
            case 6:
            case 7:
            case 8:
            case 9:
            case 15:
            case 16:
            case 17:
                timer += time;
                if( timer >= 100 ) {
                    timer = 0;
                    frame = ( byte )( 1 - frame );
                }
                break;
            // Frame 0 lasts 100 time units and then stays 1; `draw` shows the muzzle flash only
            // while the frame is 0.
            case 12:
                if( frame == 0 ) {
                    timer += time;
                    if( timer >= 100 ) {
                        timer = 0;
                        frame = 1;
                    }
                }
                break;
            // After 40 time units, frame 0 gives way to a new random value from
            // `GameBoard.random(4)` every tick, which also ends the muzzle flash.
            case 13:
                if( frame == 0 ) {
                    timer += time;
                    if( timer >= 40 ) {
                        timer = 0;
                        frame = 1;
                    }
                } else {
                    frame = ( byte )GameBoard.random( 4 );
                }
                break;
            default:
                break;
            }

            // Distance to travel this tick, in fixed point. `distanceRatio` is that step divided
            // by the remaining distance, so 1.0 or more means the target is reached within this
            // tick.
            int stepFixed = Display2.toFixed( shotSpeeds[ shotTable[ owner.spriteRow ][ 1 ] ] * time ) / 1000;
            int distanceRatio = 0;
            // Models other than 3 move a fraction of the remaining vector. With a 5-pixel step and
            // 20 pixels left, the ratio is 0.25 and the shot covers a quarter of dx and dy. If the
            // shot already sits on the target, the ratio is set to 1.0 so it lands.
            if( moveKind[ shotTable[ owner.spriteRow ][ 1 ] ] != 3 ) {
                if( dx != 0 || dy != 0 ) {
                    distanceRatio = stepFixed / Display2.distance( dx, dy );
                } else {
                    distanceRatio = Display2.toFixed( 1 );
                }
                // The ratio is capped at 1.0 so the shot never steps past the target.
                x += Display2.fromFixed( dx * Math.min( Display2.toFixed( 1 ), distanceRatio ) );
                y += Display2.fromFixed( dy * Math.min( Display2.toFixed( 1 ), distanceRatio ) );
                // calculate height
                if( Math.abs( target.x - originX ) >= Math.abs( target.y - originY ) ) {
                    height = computeHeight( target.x - originX, target.x - x );
                } else {
                    height = computeHeight( target.y - originY, target.y - y );
                }
            } else {
                // rise straight up, then drop onto the target
                if( frame == 0 ) {
                    // Model 3 first climbs by one step per tick until it reaches twice the screen
                    // height. Frame 1 then pins the shot over the target and lowers it. At 37 or
                    // below, height snaps to 0 and the ratio is forced to 1.0 so the landing
                    // branch runs.
                    height += stepFixed;
                    if( height >= ( GameBoard.screenHeight << 1 ) ) {
                        height = GameBoard.screenHeight << 1;
                        frame = 1;
                    }
                } else {
                    x = target.x;
                    y = target.y;
                    height -= stepFixed;
                    if( height <= 37 ) {
                        height = 0;
                        distanceRatio = Display2.toFixed( 1 );
                    }
                }
            }

            // Landing happens exactly once, because state changes to 2 here. The shot snaps onto
            // the target, and its height is cleared so the explosion is drawn at ground level.
            if( distanceRatio >= Display2.toFixed( 1 ) ) {
                state = 2;
                frame = 0;
                timer = 0;
                x = target.x;
                y = target.y;
                height = 0;

                // explode!
                int flightDx = target.x - originX;
                int flightDy = target.y - originY;
                // Scales the origin-to-target direction to a length of about 50 for the debris
                // velocity. A target on the origin itself, such as an enemy at the muzzle of a tower
                // whose column 4 distance is one cell, gives no direction and a divisor of 1.
                int debrisScale = Display2.toFixed( 50 ) / Math.max( 1, Display2.distance( flightDx, flightDy ) );
                int velx = Display2.fromFixed( flightDx * debrisScale );
                int vely = Display2.fromFixed( flightDy * debrisScale );
                // Four debris particles share a base velocity of roughly 50 along the flight
                // direction, each with a random spread of `random(40) - 20` per axis and a
                // randomised lifetime argument around 400.
                particles = new Particle[ 4 ];
                for( int i = 0; i < particles.length; i++ ) {
                    particles[ i ] = new Particle( x, y, velx + GameBoard.random( 40 ) - 20, vely + GameBoard.random( 40 ) - 20, 400
                            + GameBoard.random( 100 ) - 50, ( GameBoard.random( 136 ) + 128 ) << 16, 2 );
                }

                // A splash radius of 0 means single-target damage. Otherwise every entry of
                // enemies within the radius is hit, including the target.
                if( Tower.radius[ owner.statRow ] != 0 ) {
                    // search for other enemies inside the radius and
                    // damage them
                    int radiusSquared = Tower.radius[ owner.statRow ] * Tower.radius[ owner.statRow ];

                    for( int i = 0; i < GameBoard.enemies.size(); i++ ) {
                        Enemy curEnemy;
                        curEnemy = ( Enemy )GameBoard.enemies.elementAt( i );
                        int splashDx = x - curEnemy.x;
                        int splashDy = y - curEnemy.y;
                        if( radiusSquared >= ( splashDx * splashDx ) + ( splashDy * splashDy ) ) {
                            damageEnemy( curEnemy );
                        }
                    }
                } else {
                    // The single-target hit is skipped when the target has already died or been
                    // deactivated during the flight.
                    if( target.active && target.alive ) {
                        damageEnemy( target );
                    }
                }
            }
            break;
        case 2:
            timer += time;

            // Explosion kind 3 is a lightning strike that follows the moving target and flickers
            // every tick, ending after 500 time units.
            if( shotTable[ owner.spriteRow ][ 2 ] == 3 ) {
                x = target.x;
                y = target.y;
                frame = ( byte )( 1 - frame ); // flicker
                if( timer >= 500 ) {
                    active = false;
                }
            } else if( shotTable[ owner.spriteRow ][ 1 ] == 18 ) {
                if( timer >= 500 ) {
                    active = false;
                }
            } else {
                // Other explosions split 500 time units evenly over their frames; with 3 frames,
                // each lasts 166 units.
                if( timer >= 500 / explosionFrameCounts[ shotTable[ owner.spriteRow ][ 2 ] ] ) {
                    frame++;
                    timer = 0;
                    if( frame >= explosionFrameCounts[ shotTable[ owner.spriteRow ][ 2 ] ] ) {
                        // Frame is clamped to the last valid index before deactivating, so a draw
                        // in the same frame still indexes inside `explosionFrames`.
                        frame = ( byte )( explosionFrameCounts[ shotTable[ owner.spriteRow ][ 2 ] ] - 1 );
                        active = false;
                    }
                }
            }
            // Debris keeps moving for every explosion kind while the shot is in state 2.
            updateParticles( time );
            break;
        }

    }

    /**
     * Applies the owner's power, its slow and kill rewards, but only to an enemy that is still
     * active and alive. A second hit on the same dead enemy does nothing, so splash damage cannot
     * reward one kill twice.
     */
    private void damageEnemy( Enemy attackedEnemy ) {
        if( attackedEnemy.active && attackedEnemy.alive ) {
            attackedEnemy.health -= Tower.power[ owner.statRow ];
            // slowing, except for enemy type 2
            if( Tower.slowTable[ owner.statRow ] != Display2.toFixed( 1 ) && attackedEnemy.type != 2 ) {
                attackedEnemy.speed = 0;
                attackedEnemy.speedFactor = Math.min( attackedEnemy.speedFactor, Tower.slowTable[ owner.statRow ] );
            }
            if( attackedEnemy.health <= 0 ) {
                // The reward is the type's base reward times the wave health factor, which is
                // multiplied by the type's health multiplier on boss waves and by 1.0 otherwise.
                // Both fixed-point products are converted back to integers.
                int reward = Display2.fromFixed( Enemy.rewards[ attackedEnemy.type ]
                        * Display2.fromFixed( GameBoard.waveHealth * ( GameBoard.bossWave ? GameBoard.enemyHealthMult[ attackedEnemy.type ] : Display2.toFixed( 1 ) ) ) );
                GameBoard.playerGold += reward;
                // The score uses the difficulty multiplier only when campaignStage is -1; otherwise
                // it uses index 0.
                GameBoard.score += reward
                        * GameBoard.REWARD_PERCENT[ GameBoard.campaignStage == -1 ? GameBoard.skillLevel : 0 ];
                attackedEnemy.alive = false;
                attackedEnemy.poisonTimer = 0;
                attackedEnemy.burnTimer = 0;
                attackedEnemy.kill();
                // particle bursts at the HUD icons
                if( GameBoard.hudVisibility == Display2.toFixed( 1 ) ) {
                    for( int i = 0; i < 8; i++ ) {
                        GameBoard.particles.addElement( new Particle( GameBoard.screenWidth - 50 + ( GlyphMetrics.imageWidth( GameBoard.goldIcon ) >> 1 ),
                                ( GlyphMetrics.imageHeight( GameBoard.goldIcon ) >> 1 ), GameBoard.random( 100 ) - 50,
                                -GameBoard.random( 50 ), 200 + GameBoard.random( 200 ), GameBoard.hsvToRgb( 54, GameBoard.random( 100 ), 100 ),
                                2 ) );
                        GameBoard.particles.addElement( new Particle( 2 + ( GlyphMetrics.imageWidth( GameBoard.scoreIcon ) >> 1 ),
                                2 + ( GlyphMetrics.imageHeight( GameBoard.scoreIcon ) >> 1 ), GameBoard.random( 100 ) - 50, -GameBoard.random( 50 ), 200 + GameBoard.random( 200 ),
                                GameBoard.hsvToRgb( 212, GameBoard.random( 100 ), 100 ), 2 ) );
                    }
                }

            }
        }
    }

    /**
     * Culls against a view of size `w` by `h` at world offset `vx`, `vy`. It returns false when
     * inactive or when the sprite's screen box lies fully outside the view. In any state other
     * than 1 or 2 the box stays all zero and is reported as not visible.
     */
    public final boolean isVisible( int vx, int vy, int w, int h ) {
        if( !active ) {
            return false;
        }
        int sx1 = 0, sy1 = 0, sx2 = 0, sy2 = 0;
        switch( state ) {
        case 1:
            // These visuals draw lines, beams or trails that can reach far from the shot's point,
            // so their box is the whole view and they count as visible whenever the view has a
            // size.
            switch( shotTable[ owner.spriteRow ][ 1 ] ) {
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // special non-laser attacks
                sx1 = 0;
                sy1 = 0;
                sx2 = w;
                sy2 = h;
                break;
            // Box of the current shot frame image, centred on the ground position.
            default:
                sx1 = ( x - vx ) - ( GlyphMetrics.imageWidth( GameBoard.shotFrames[ shotTable[ owner.spriteRow ][ 1 ] ][ frame ] ) >> 1 );
                sy1 = ( y - vy ) - ( GlyphMetrics.imageHeight( GameBoard.shotFrames[ shotTable[ owner.spriteRow ][ 1 ] ][ frame ] ) >> 1 );

                sx2 = sx1 + GlyphMetrics.imageWidth( GameBoard.shotFrames[ shotTable[ owner.spriteRow ][ 1 ] ][ frame ] );
                sy2 = sy1 + GlyphMetrics.imageHeight( GameBoard.shotFrames[ shotTable[ owner.spriteRow ][ 1 ] ][ frame ] );

                break;
            }
            break;
        // Box of the current explosion frame, centred on the landing point.
        case 2:
            sx1 = ( x - vx ) - ( GlyphMetrics.imageWidth( GameBoard.explosionFrames[ shotTable[ owner.spriteRow ][ 2 ] ][ frame ] ) >> 1 );
            sy1 = ( y - vy ) - ( GlyphMetrics.imageHeight( GameBoard.explosionFrames[ shotTable[ owner.spriteRow ][ 2 ] ][ frame ] ) >> 1 );

            sx2 = sx1 + GlyphMetrics.imageWidth( GameBoard.explosionFrames[ shotTable[ owner.spriteRow ][ 2 ] ][ frame ] );
            sy2 = sy1 + GlyphMetrics.imageHeight( GameBoard.explosionFrames[ shotTable[ owner.spriteRow ][ 2 ] ][ frame ] );
            break;
        }

        // Overlap test: the box is outside when it starts at or past the right or bottom edge, or
        // ends at or before the left or top edge.
        if( ( sx1 >= w || sx2 <= 0 || sy1 >= h || sy2 <= 0 ) ) {
            return false;
        }
        return true;
    }

    /**
     * Draws in view coordinates by subtracting `vx` and `vy`. Flying shots are lifted by `height`,
     * and muzzle-anchored effects are lifted by column 3.
     */
    public final void draw( Graphics g, int vx, int vy ) {
        switch( state ) {
        case 1:
            switch( shotTable[ owner.spriteRow ][ 1 ] ) {
            // Beam visuals draw a short dash centred on the shot, aligned with the target
            // direction. The scale makes the longer axis component 4 pixels; for example, dx = 40
            // and dy = 10 gives half-lengths of 4 and 1. If both offsets are 0, the scale stays 0
            // and the dash collapses to a point.
            case 10:
            case 11:
                int beamDx = target.x - x;
                int beamDy = target.y - y;
                int beamScale = 0;
                if( beamDx != 0 && Math.abs( beamDx ) >= Math.abs( beamDy ) ) {
                    beamScale = Display2.toFixed( 4 ) / Math.abs( beamDx );
                } else if( beamDy != 0 ) {
                    beamScale = Display2.toFixed( 4 ) / Math.abs( beamDy );
                }

                int beamHalfX = Display2.fromFixed( beamDx * beamScale );
                int beamHalfY = Display2.fromFixed( beamDy * beamScale );

                if( shotTable[ owner.spriteRow ][ 1 ] == 10 ) {
                    drawDoubleLine( g, x - beamHalfX - vx, y - height - beamHalfY - vy, x + beamHalfX - vx, y - height + beamHalfY - vy, 0x532500, 0xcfaa7e );
                } else {
                    // Visual 11 repeats the dash three times, each shifted by its own wobble
                    // offsets from the constructor.
                    for( int i = 0; i < 3; i++ ) {
                        drawDoubleLine( g, x - beamHalfX - vx + wobbleX[ i ], y - height - beamHalfY - vy + wobbleY[ i ], x + beamHalfX - vx + wobbleX[ i ],
                                y - height + beamHalfY - vy + wobbleY[ i ], 0x532500, 0xcfaa7e );
                    }
                }
                break;
            // The muzzle flash and a short streak toward the target show only while the frame is
            // still 0. The streak is 12 pixels along the longer axis, and its scale is capped at
            // 1.0 so it never goes past a target closer than that.
            case 12:
            case 13:
                if( frame != 0 ) {
                    break;
                }

                int muzzleDx = target.x - originX;
                int muzzleDy = target.y - originY;
                int muzzleScale = 0;
                if( Math.abs( muzzleDx ) >= Math.abs( muzzleDy ) ) {
                    muzzleScale = Display2.toFixed( 12 ) / Math.abs( muzzleDx );
                } else if( muzzleDy != 0 ) {
                    muzzleScale = Display2.toFixed( 12 ) / Math.abs( muzzleDy );
                }
                muzzleScale = Math.min( Display2.toFixed( 1 ), muzzleScale );

                int muzzleX = Display2.fromFixed( muzzleDx * muzzleScale );
                int muzzleY = Display2.fromFixed( muzzleDy * muzzleScale );

                GameBoard.drawAligned( g, GameBoard.muzzleFlashImage, originX - vx, originY - shotTable[ owner.spriteRow ][ 3 ] - vy, Graphics.VCENTER | Graphics.HCENTER );

                drawDoubleLine( g, originX - vx, originY - shotTable[ owner.spriteRow ][ 3 ] - vy, originX + muzzleX - vx, originY
                        - shotTable[ owner.spriteRow ][ 3 ] + muzzleY - vy, 0xffee92, 0xfffdef );

                break;
            // Visual 14 draws two jagged four-segment lines, white then light blue. Each starts at
            // the tower top, and every vertex is within `random(22) - 11` of that point, so it
            // crackles at the tower rather than reaching the target.
            case 14:
                int sourceX = owner.x;
                int sourceY = owner.y - shotTable[ owner.spriteRow ][ 3 ];
                g.setColor( 0xffffff );
                for( int i = 0; i < 4; i++ ) {
                    int nextX = owner.x + GameBoard.random( 22 ) - 11;
                    int nextY = owner.y - shotTable[ owner.spriteRow ][ 3 ] + GameBoard.random( 22 ) - 11;
                    g.drawLine( sourceX - vx, sourceY - vy, nextX - vx, nextY - vy );
                    sourceX = nextX;
                    sourceY = nextY;
                }
                sourceX = owner.x;
                sourceY = owner.y - shotTable[ owner.spriteRow ][ 3 ];
                g.setColor( 0x8cbce8 );
                for( int i = 0; i < 4; i++ ) {
                    int nextX = owner.x + GameBoard.random( 22 ) - 11;
                    int nextY = owner.y - shotTable[ owner.spriteRow ][ 3 ] + GameBoard.random( 22 ) - 11;
                    g.drawLine( sourceX - vx, sourceY - vy, nextX - vx, nextY - vy );
                    sourceX = nextX;
                    sourceY = nextY;
                }
                break;
            // While rising, a red line of random brightness runs up from the muzzle. Once height
            // passes the screen height, the line keeps a fixed length of `screenHeight` minus
            // column 3 instead of growing.
            case 18:
                if( frame == 0 ) {
                    g.setColor( GameBoard.hsvToRgb( 0, 100, 50 + GameBoard.random( 50 ) ) );
                    if( height <= GameBoard.screenHeight ) {
                        g.drawLine( originX - vx, originY - shotTable[ owner.spriteRow ][ 3 ] - vy, originX - vx, originY - height - vy );
                    } else {
                        g.drawLine( originX - vx, originY - shotTable[ owner.spriteRow ][ 3 ] - height + GameBoard.screenHeight - vy, originX - vx, originY
                                - height - vy );
                    }
                    break;
                }
                // In the dropping phase, beam tiles are stacked from the shot's raised point up to
                // the top of the screen.
                int endY = target.y - height - vy;
                drawTrail( g, target.x - vx, endY, 0, 2 );
                break;
            // Laser visuals draw a white centre line from the muzzle to the shot. Lines one and
            // two pixels to each side, across the main axis, add an inner and an outer colour pair
            // per visual, giving a beam five lines wide. The toggled muzzle sprite from
            // `shotFrames` 6, 7 or 8 is drawn on top.
            case 15:
            case 16:
            case 17:
                g.setColor( 0xffffff );
                g.drawLine( originX - vx, originY - shotTable[ owner.spriteRow ][ 3 ] - vy, x - vx, y - height - vy );
                // A mostly horizontal beam is thickened vertically, and a mostly vertical one
                // horizontally.
                int offx = 0, offy = 0;
                if( Math.abs( originX - x ) >= Math.abs( originY - y ) ) {
                    offy = 1;
                } else {
                    offx = 1;
                }
                if( shotTable[ owner.spriteRow ][ 1 ] == 15 ) {
                    g.setColor( 0x00FFFF );
                } else if( shotTable[ owner.spriteRow ][ 1 ] == 16 ) {
                    g.setColor( 0xd2ff00 );
                } else {
                    g.setColor( 0xe64dfd );
                }
                g.drawLine( originX - vx + offx, originY - vy - shotTable[ owner.spriteRow ][ 3 ] + offy, x - vx + offx, y - height - vy + offy );
                g.drawLine( originX - vx - offx, originY - vy - shotTable[ owner.spriteRow ][ 3 ] - offy, x - vx - offx, y - height - vy - offy );

                if( shotTable[ owner.spriteRow ][ 1 ] == 15 ) {
                    g.setColor( 0x0072FF );
                } else if( shotTable[ owner.spriteRow ][ 1 ] == 16 ) {
                    g.setColor( 0x24ff00 );
                } else {
                    g.setColor( 0x7e16ff );
                }
                g.drawLine( originX - vx + ( offx << 1 ), originY - vy - shotTable[ owner.spriteRow ][ 3 ] + ( offy << 1 ), x - vx + ( offx << 1 ),
                        y - height - vy + ( offy << 1 ) );
                g.drawLine( originX - vx - ( offx << 1 ), originY - vy - shotTable[ owner.spriteRow ][ 3 ] - ( offy << 1 ), x - vx - ( offx << 1 ),
                        y - height - vy - ( offy << 1 ) );

                if( shotTable[ owner.spriteRow ][ 1 ] == 15 ) {
                    GameBoard.drawAligned( g, GameBoard.shotFrames[ 6 ][ frame ], originX - vx, originY - shotTable[ owner.spriteRow ][ 3 ] - vy, Graphics.VCENTER
                            | Graphics.HCENTER );
                } else if( shotTable[ owner.spriteRow ][ 1 ] == 16 ) {
                    GameBoard.drawAligned( g, GameBoard.shotFrames[ 8 ][ frame ], originX - vx, originY - shotTable[ owner.spriteRow ][ 3 ] - vy, Graphics.VCENTER
                            | Graphics.HCENTER );
                } else {
                    GameBoard.drawAligned( g, GameBoard.shotFrames[ 7 ][ frame ], originX - vx, originY - shotTable[ owner.spriteRow ][ 3 ] - vy, Graphics.VCENTER
                            | Graphics.HCENTER );
                }

                break;
            default:
                GameBoard.drawAligned( g, GameBoard.shotFrames[ shotTable[ owner.spriteRow ][ 1 ] ][ frame ], x - vx, y - height - vy, Graphics.VCENTER
                        | Graphics.HCENTER );
                break;
            }
            break;
        case 2:
            // Explosion kind 3 draws two lightning bolts, white then light blue, from the tower
            // top to the target. Vertex i sits at fraction (i + 1) / 5 along the line with a
            // jitter of `random(12) - 6`, and a final segment closes on the target's ground point.
            if( shotTable[ owner.spriteRow ][ 2 ] == 3 ) {
                int sourceX = owner.x;
                int sourceY = owner.y - shotTable[ owner.spriteRow ][ 3 ];
                g.setColor( 0xffffff );
                for( int i = 0; i < 4; i++ ) {
                    // Linear blend in fixed point. For i = 0, the point is 0.2 of the target plus
                    // 0.8 of the tower.
                    int nextX = Display2.fromFixed( Display2.toFixed( i + 1 ) / 5 * target.x + ( Display2.toFixed( 1 ) - Display2.toFixed( i + 1 ) / 5 )
                            * owner.x )
                            + GameBoard.random( 12 ) - 6;
                    int nextY = Display2.fromFixed( Display2.toFixed( i + 1 ) / 5 * target.y + ( Display2.toFixed( 1 ) - Display2.toFixed( i + 1 ) / 5 )
                            * ( owner.y - shotTable[ owner.spriteRow ][ 3 ] ) )
                            + GameBoard.random( 12 ) - 6;
                    g.drawLine( sourceX - vx, sourceY - vy, nextX - vx, nextY - vy );
                    sourceX = nextX;
                    sourceY = nextY;
                }
                // Closes the bolt on the exact target point, because the loop's last vertex stops
                // at four fifths of the way.
                g.drawLine( sourceX - vx, sourceY - vy, target.x - vx, target.y - vy );
                sourceX = owner.x;
                sourceY = owner.y - shotTable[ owner.spriteRow ][ 3 ];
                g.setColor( 0x8cbce8 );
                for( int i = 0; i < 4; i++ ) {
                    int nextX = Display2.fromFixed( Display2.toFixed( i + 1 ) / 5 * target.x + ( Display2.toFixed( 1 ) - Display2.toFixed( i + 1 ) / 5 )
                            * owner.x )
                            + GameBoard.random( 12 ) - 6;
                    int nextY = Display2.fromFixed( Display2.toFixed( i + 1 ) / 5 * target.y + ( Display2.toFixed( 1 ) - Display2.toFixed( i + 1 ) / 5 )
                            * ( owner.y - shotTable[ owner.spriteRow ][ 3 ] ) )
                            + GameBoard.random( 12 ) - 6;
                    g.drawLine( sourceX - vx, sourceY - vy, nextX - vx, nextY - vy );
                    sourceX = nextX;
                    sourceY = nextY;
                }
                g.drawLine( sourceX - vx, sourceY - vy, target.x - vx, target.y - vy );
            } else if( shotTable[ owner.spriteRow ][ 1 ] == 18 ) {
                int w;
                if( timer <= 250 ) {
                    w = ( 22 * timer ) / 250;
                } else {
                    w = ( 22 * ( 500 - timer ) / 250 );
                }
                g.setColor( 0xffffff );
                g.fillRect( target.x - vx - ( w >> 1 ), 0, w, target.y - vy );
                drawTrail( g, target.x - vx, target.y - vy, w >> 1, 2 );
            }

            // Explosion kind 5 has no image; the others are centred 8 pixels above the landing
            // point. Debris is drawn for every kind.
            if( shotTable[ owner.spriteRow ][ 2 ] != 5 ) {
                GameBoard.drawAligned( g, GameBoard.explosionFrames[ shotTable[ owner.spriteRow ][ 2 ] ][ frame ], x - vx, y - height - vy - 8, Graphics.VCENTER
                        | Graphics.HCENTER );
            }
            drawParticles( g, vx, vy );
            break;
        }
    }

    /**
     * Stacks pairs of beam tiles upward from `ty` in 22-pixel steps until `ty` reaches 0. The left
     * tile's right edge sits at `tx - offset` and the right tile's left edge at `tx + offset`, so
     * `offset` sets the gap between them.
     */
    private static void drawTrail( Graphics g, int tx, int ty, int offset, int tileRow ) {
        while( ty > 0 ) {
            GameBoard.drawAligned( g, GameBoard.beamImages[ tileRow ][ 1 ], tx - offset, ty, Graphics.BOTTOM | Graphics.RIGHT );
            GameBoard.drawAligned( g, GameBoard.beamImages[ tileRow ][ 0 ], tx + offset, ty, Graphics.BOTTOM | Graphics.LEFT );

            ty -= 22;
        }
    }

    /**
     * Draws the line in `color`, then a copy shifted one pixel right and down in `edgeColor`, so
     * later calls can reset the colour freely.
     */
    private static void drawDoubleLine( Graphics g, int x1, int y1, int x2, int y2, int color, int edgeColor ) {
        g.setColor( color );
        g.drawLine( x1, y1, x2, y2 );
        g.setColor( edgeColor );
        g.drawLine( x1 + 1, y1 + 1, x2 + 1, y2 + 1 );
    }

    /**
     * Horizontal part of a muzzle distance for facings 0 to 7, counted counter-clockwise from 0
     * (right) through 2 (up), 4 (left) and 6 (down). Diagonals use 0.7 of the distance plus a half
     * before converting from fixed point. Any other facing gives 0.
     */
    private static int offsetX( byte facing, byte dist ) {
        switch( facing ) {
        case 0:
            return dist;
        case 1:
        case 7:
            return Display2.fromFixed( ( ( ( dist * Display2.toFixed( 7 ) ) / 10 ) + ( Display2.toFixed( 1 ) >> 1 ) ) );
        case 2:
        case 6:
            return 0;
        case 3:
        case 5:
            return -Display2.fromFixed( ( ( ( dist * Display2.toFixed( 7 ) ) / 10 ) + ( Display2.toFixed( 1 ) >> 1 ) ) );
        case 4:
            return -dist;
        }
        return 0;
    }

    /**
     * Vertical counterpart of `offsetX`. Up is negative y, so facings 1 to 3 give negative values
     * and 5 to 7 positive ones; facings 0, 4 and any other value give 0.
     */
    private static int offsetY( byte facing, byte dist ) {
        switch( facing ) {
        case 0:
        case 4:
            return 0;
        case 1:
        case 3:
            return -Display2.fromFixed( ( ( ( dist * Display2.toFixed( 7 ) ) / 10 ) + ( Display2.toFixed( 1 ) >> 1 ) ) );
        case 2:
            return -dist;
        case 5:
        case 7:
            return Display2.fromFixed( ( ( ( dist * Display2.toFixed( 7 ) ) / 10 ) + ( Display2.toFixed( 1 ) >> 1 ) ) );
        case 6:
            return dist;
        }
        return 0;
    }

    /**
     * distance is origin-to-enemy and remaining is distance to enemy.
     */
    private int computeHeight( int distance, int remaining ) {
        // Models 1 and 2 select their column of `arcTable`. Other visuals, such as 12 to 14 with
        // model -1, fall through to a height of 0.
        switch( moveKind[ shotTable[ owner.spriteRow ][ 1 ] ] ) {
        case 0:
            // Straight-line model: the share of the distance still to fly, in fixed point, times
            // the base height, so the shot descends evenly from the base height to the target.
            return Display2.fromFixed( Display2.toFixed( remaining ) / distance * shotTable[ owner.spriteRow ][ 3 ] );
        case 1:
        case 2:
            // Progress along the path in fixed point: 0 at the origin, toFixed(1) at the target.
            // With remaining equal to half of distance, pos is toFixed(1) >> 1.
            int pos = Display2.toFixed( 1 ) - Display2.toFixed( remaining ) / distance;
            // Index of the `arcTable` interval holding `pos`. If `pos` is beyond every breakpoint,
            // the loop leaves it at 0.
            int segment = 0;

            // determine which in range
            for( int ii = 0; ii < arcTable.length - 1; ii++ ) {
                if( pos <= arcTable[ ii + 1 ][ 0 ] ) {
                    segment = ii;
                    break;
                }
            }

            // Position inside the segment, scaled to run from 0 to 1.0. Each interval is a quarter
            // wide, so the factor is 4. For example, `pos` 0.375 lies in segment 1 and gives 0.5.
            int posScaled = ( pos - arcTable[ segment ][ 0 ] ) * ( Display2.toFixed( 1 ) / ( arcTable[ segment + 1 ][ 0 ] - arcTable[ segment ][ 0 ] ) );
            // Linear interpolation of the height factor between the segment ends, using column 1
            // or 2 of arcTable as chosen by the move model. The result is then multiplied by the
            // base height from shotTable column 3. For example, at pos = toFixed(1) >> 1 with
            // model 1, the factor is 1.5, so a base height of 20 gives 30.
            return Display2.fromFixed( ( arcTable[ segment ][ moveKind[ shotTable[ owner.spriteRow ][ 1 ] ] ] + Display2.fromFixed( posScaled
                    * ( arcTable[ segment + 1 ][ moveKind[ shotTable[ owner.spriteRow ][ 1 ] ] ] - arcTable[ segment ][ moveKind[ shotTable[ owner.spriteRow ][ 1 ] ] ] ) ) )
                    * shotTable[ owner.spriteRow ][ 3 ] );
        default:
            break;
        }
        return 0;
    }

}
