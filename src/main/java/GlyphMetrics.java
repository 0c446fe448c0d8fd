import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The image and sound manager. One id space of SplashCanvas.RESOURCE_COUNT ids: 0..33 are the whole
 * images FILES[id], 34..36 the sounds FILES[id], 37..502 the rectangles FRAMES[id - 37] of an
 * image file. The storage is SplashCanvas's: images holds each image file, fileData each sound,
 * and loadCounts counts the loads of each id. An image file stays loaded while its own id or one
 * of its frames has a load that is not released.
 */
final class GlyphMetrics {

    // first sound id and first frame id
    static final int FIRST_SOUND = 34, FIRST_FRAME = 37;

    // the player of the sound that plays
    private static Player playing;

    // the image file of an image or frame id, -1 for sounds and other ids
    private static int fileOf(int id) {
        // 0..33 are whole images, each its own file.
        if (id >= 0 && id < FIRST_SOUND) {
            return id;
        }
        if (id >= FIRST_FRAME && id < SplashCanvas.RESOURCE_COUNT) {
            return SplashCanvas.FRAMES[id - FIRST_FRAME][0];
        }
        return -1;
    }

    static void load(int id) {
        try {
            // Sound bytes are read once and never counted, so release ignores sound ids.
            if (id >= FIRST_SOUND && id < FIRST_FRAME) {
                if (SplashCanvas.fileData[id] == null) {
                    InputStream in = GlyphMetrics.class.getResourceAsStream("/" + SplashCanvas.FILES[id]);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // read returns -1 at the end of the stream, and a result of 0 also ends the
                    // loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    SplashCanvas.fileData[id] = out.toByteArray();
                }
                return;
            }
            int file = fileOf(id);
            if (file >= 0) {
                // The count rises before the image is read, so a failed read still needs its
                // release.
                SplashCanvas.loadCounts[id]++;
                if (SplashCanvas.images[file] == null) {
                    SplashCanvas.images[file] = Image.createImage("/" + SplashCanvas.FILES[file]);
                }
            }
        } catch (Throwable e) {
        }
    }

    static void release(int id) {
        int file = fileOf(id);
        // A release with no load outstanding does nothing.
        if (file < 0 || SplashCanvas.loadCounts[id] <= 0) {
            return;
        }
        // The file is kept while this id or the file's own id is still held. When id is the file,
        // both checks read the same count.
        if (--SplashCanvas.loadCounts[id] > 0 || SplashCanvas.loadCounts[file] > 0) {
            return;
        }
        // Any frame of the same file that is still held also keeps the file.
        for (int n = 0; n < SplashCanvas.FRAMES.length; n++) {
            if (SplashCanvas.FRAMES[n][0] == file && SplashCanvas.loadCounts[FIRST_FRAME + n] > 0) {
                return;
            }
        }
        // The next load of this file reads it again.
        SplashCanvas.images[file] = null;
    }

    static int imageWidth(int id) {
        if (id >= FIRST_FRAME && id < SplashCanvas.RESOURCE_COUNT) {
            // Frame sizes come from the table, so they are known before loading. Whole images
            // report 0 until they are loaded.
            return SplashCanvas.FRAMES[id - FIRST_FRAME][3];
        }
        Image image = id >= 0 && id < FIRST_SOUND ? SplashCanvas.images[id] : null;
        return image == null ? 0 : image.getWidth();
    }

    static int imageHeight(int id) {
        if (id >= FIRST_FRAME && id < SplashCanvas.RESOURCE_COUNT) {
            return SplashCanvas.FRAMES[id - FIRST_FRAME][4];
        }
        Image image = id >= 0 && id < FIRST_SOUND ? SplashCanvas.images[id] : null;
        return image == null ? 0 : image.getHeight();
    }

    // draws the image or frame with its top-left corner at (x, y)
    static void draw(Graphics g, int id, int x, int y) {
        int file = fileOf(id);
        if (file < 0 || SplashCanvas.images[file] == null) {
            return;
        }
        if (id < FIRST_SOUND) {
            g.drawImage(SplashCanvas.images[file], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            short[] frame = SplashCanvas.FRAMES[id - FIRST_FRAME];
            // A frame row holds file, x, y, width and height within the file's image.
            g.drawRegion(SplashCanvas.images[file], frame[1], frame[2], frame[3], frame[4], 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Plays a loaded sound from its start when sound is on, after stopping the one that plays, on a
     * new player: a player that has stopped may be closed. A looping sound is kept in
     * Display2.loopingSound, so that it can be resumed.
     */
    static void play(int id, boolean loop) {
        if (!SplashCanvas.soundOn || id < FIRST_SOUND || id >= FIRST_FRAME || SplashCanvas.fileData[id] == null) {
            return;
        }
        stopAll();
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(SplashCanvas.fileData[id]), "audio/x-wav");
            player.realize();
            player.prefetch();
            if (loop) {
                // A loop count of -1 repeats the sound without end.
                player.setLoopCount(-1);
            }
            player.start();
            playing = player;
            // A one-shot sound stores 0, so only a loop can be resumed.
            Display2.loopingSound = loop ? id : 0;
        } catch (Throwable e) {
        }
    }

    static void stopAll() {
        try {
            if (playing != null) {
                playing.stop();
                playing.close();
            }
        } catch (Throwable e) {
        }
        // This is cleared even if stop or close threw, so isPlaying turns false.
        playing = null;
        Display2.loopingSound = 0;
    }

    // whether a sound plays
    static boolean isPlaying() {
        return playing != null;
    }

    static void vibrate(int ms) {
        Display.getDisplay(GameBoard.game).vibrate(ms);
    }
}
