import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows the splash once, and the splash thread then builds and starts the game
 * board through initGame and startGame.
 */
public class TowerWars extends MIDlet implements Runnable {

    private SplashCanvas splash;

    protected void startApp() {
        if (splash == null) {
            // Only one splash: a second one would reset its shared elapsed time.
            splash = new SplashCanvas(this);
            // Its thread starts once the splash is shown: it waits for that in a loop that
            // reads no other state, so a splash not yet shown could keep it waiting.
            Display.getDisplay(this).callSerially(this);
        } else if (GameBoard.instance != null) {
            // Back from pauseApp: the board is still current, so it is told it is shown again.
            GameBoard.instance.showNotify();
        }
    }

    /**
     * Runs through callSerially, after the display work already queued.
     */
    public void run() {
        splash.startThread();
    }

    /**
     * Run by the splash thread. The frame flags are set before getInstance builds the board.
     */
    public void initGame() {
        SplashCanvas.initFrameFlags();
        GameBoard.getInstance(this);
    }

    /**
     * Needs initGame first, because GameBoard.instance is read here with no null check.
     */
    public void startGame() {
        Display.getDisplay(this).setCurrent(GameBoard.instance);
        new Thread(GameBoard.instance).start();
    }

    /** Ends the MIDlet as the menu's Exit does. */
    public void exit() {
        // destroyApp is called first because notifyDestroyed does not call it.
        destroyApp(true);
        notifyDestroyed();
    }

    /** The host puts the game in the background: the board pauses as when it is hidden. */
    protected void pauseApp() {
        if (GameBoard.instance != null) {
            GameBoard.instance.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GlyphMetrics.stopAll();
        // Both exit() and the host reach this, so a board that was never built must be allowed.
        if (GameBoard.instance != null) {
            GameBoard.instance.display = null;
        }
    }
}
