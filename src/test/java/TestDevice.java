/**
 * Brings up MicroEmulator's device once per JVM, so tests can use lcdui (Font, Image, Graphics).
 */
public class TestDevice {

    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CMidlet"});
        }
    }
}
