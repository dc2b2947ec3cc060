import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the one GameCanvas and its game thread.
 */
public final class Ushuffle extends MIDlet {
    protected final void startApp() {
        // startApp runs again after each pause; the null check keeps one canvas and one thread.
        if (GameCanvas.gameThread == null) {
            GameCanvas.gameThread = new Thread(new GameCanvas(this));
            GameCanvas.gameThread.start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // Stops the music before the MIDlet ends.
        GameCanvas.saver.stop();
        notifyDestroyed();
    }
}
