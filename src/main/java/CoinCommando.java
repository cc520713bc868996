import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point for Coin Commando.
 */
public class CoinCommando extends MIDlet {
    /** Singleton instance reference for cleanup operations */
    static CoinCommando instance;
    
    /** Game view canvas */
    private GameView canvas;

    /**
     * Constructor - sets singleton instance.
     */
    public CoinCommando() {
        // Kept in a static field so the static exit() can reach the MIDlet to call destroyApp and
        // notifyDestroyed.
        instance = this;
    }

    /**
     * Called when the application starts or resumes.
     */
    protected void startApp() {
        // The canvas and its thread are created only on the first start; a resume after pauseApp
        // re-shows the same canvas so a second game thread is never started.
        if (canvas == null) {
            canvas = new GameView();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * Called when the application is paused.
     */
    protected void pauseApp() {
        // Pause the game
        GameView.pauseGame();
        // Stop background music
        SoundPlayer.stop();
    }

    /**
     * Called when the application is destroyed.
     * @param unconditional true if the application must terminate immediately
     */
    protected void destroyApp(boolean unconditional) {
        // Signal the game thread to stop
        GameView.running = false;
        // Stop background music
        SoundPlayer.stop();
        // Persist progress
        GameView.saveProgress();
    }

    /**
     * Terminates the application gracefully.
     */
    static void exit() {
        // Progress is saved here and again inside destroyApp, and the music is stopped twice; both
        // calls are repeated on this path.
        GameView.saveProgress();
        SoundPlayer.stop();
        if (instance != null) {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
    }
}
