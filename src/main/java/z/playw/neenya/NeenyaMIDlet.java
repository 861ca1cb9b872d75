package z.playw.neenya;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import app.game.BaseMIDlet;
import app.game.GameEngine;
import app.game.ScreenManager;

public class NeenyaMIDlet extends  BaseMIDlet implements Runnable {

    /** The display for the midlet */
    public static Display display;

    public static GameEngine engine;

    public static NeenyaMIDlet instance = null;
    public Thread thread;

    /**
     * Initializes the application <br>
     * Shows the display and starts the thread
     */
    public void startApp() throws MIDletStateChangeException {
        instance = this;
        // A resume after pauseApp only clears the flag, keeping the display, screens and game
        // thread from the first start, so no second engine thread is created.
        if (GameEngine.paused) {
            GameEngine.paused = false;
            return;
        }
        display = Display.getDisplay(this);
        //Starts the game
        ScreenManager.setScreen(ScreenManager.startScreen);
        display.setCurrent(ScreenManager.screen);
        //Create the thread
        thread = new Thread(this);
        //Starts the thread for the game
        thread.start();
    }

    public void run() {
        engine = new GameEngine();
        ScreenManager.setScreen(engine);
        display.setCurrent(ScreenManager.screen);
        engine.start();

        // When game ends
        try {
            // Reached once engine.start() returns; the MIDlet then exits, and any exception is
            // ignored.
            destroyApp(true);
        } catch (Exception e) {
        }
    }

    public void destroyApp(boolean b) throws MIDletStateChangeException {
        notifyDestroyed();
    }

    public final void pauseApp() {
        GameEngine.paused = true;
        GameEngine.pauseGame();
    }

}
