import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

/**
 * Starts the game once per JVM in MicroEmulator's headless device (240x320, record store in
 * memory), stops its loop, and lets tests drive it frame by frame as the loop would.
 */
public class TestDevice {

    private static GameContext game;

    public static synchronized GameContext start() {
        if (game == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                    "--appclassloader", "system", "CMidlet"});
            game = ((CMidlet) MIDletBridge.getCurrentMIDlet()).game;
            game.stop();
            game.soundDefault = false;
            GameContext.soundOn = false;
            try {
                Thread.sleep(2 * GameContext.FRAME_MS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return game;
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.frame();
        }
    }

    /** A key pressed and released, a frame each. */
    public static void press(int key) {
        game.keyPressed(key);
        game.frame();
        game.keyReleased(key);
        game.frame();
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
