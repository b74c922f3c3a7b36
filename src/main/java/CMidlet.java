import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts. It creates the game canvas once, shows it and starts its loop.
 */
public class CMidlet extends MIDlet {

    GameContext game;

    protected void startApp() throws MIDletStateChangeException {
        if (game == null) {
            game = new GameContext(this);
            Display.getDisplay(this).setCurrent(game);
            game.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }

    /** Opens a web address on the phone (the title's links). */
    public void open(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Ends the application. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
