import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

/**
 * Starts the game once per JVM in MicroEmulator's headless device (240x320, record store in
 * memory), stops its loop, and lets tests drive it frame by frame as the loop would.
 */
public class TestDevice {

    private static GameContext game;
    /** The screen the tests paint into, so that a fault in paint fails the test. */
    public static javax.microedition.lcdui.Image screen;

    public static synchronized GameContext start() {
        if (game == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                    "--appclassloader", "system", "CMidlet"});
            game = ((CMidlet) MIDletBridge.getCurrentMIDlet()).game;
            screen = javax.microedition.lcdui.Image.createImage(240, 320);
            game.soundDefault = false;
            GameContext.soundOn = false;
            try {
                // the loop's first frame builds the title; it is left to finish before the loop stops
                while (game.state != 2) {
                    Thread.sleep(10);
                }
                game.stop();
                Thread.sleep(2 * GameContext.FRAME_MS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return game;
    }

    /** n frames as the loop runs them, painted in the test's thread. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            if (GameContext.nextState >= 0) {
                byte next = GameContext.nextState;
                GameContext.nextState = -1;
                game.enter(next);
            }
            if (game.state == 1) {
                game.loadGame();
            }
            game.paint(screen.getGraphics());
        }
    }

    /** A key pressed and released, a frame each. */
    public static void press(int key) {
        game.keyPressed(key);
        frames(1);
        game.keyReleased(key);
        frames(1);
    }

    /** Back to the title menu with its prompt ended. */
    public static MainScreen title() {
        start();
        GameContext.changeState((byte) 2);
        frames(2);
        press(54);
        return game.mainScreen;
    }

    /** A new game on level 12, past its opening transition. */
    public static GameContext newGame() {
        title();
        GameContext.setState((byte) 3);
        frames(25);
        return game;
    }

    public static Object getSuper(Object target, String name) {
        try {
            Field f = engine.core.PlayerState.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
