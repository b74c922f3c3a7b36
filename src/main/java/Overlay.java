import javax.microedition.lcdui.Graphics;

/**
 * The darkening laid over the world on some levels. setMode gives its strength in percent,
 * setSlot a lit window, and commit builds the overlay from what is set at that moment (a window
 * set after commit is not in it). drawPanel draws the built overlay each frame.
 */
public class Overlay {

    static int strength;
    static int[] light;
    static int[] pixels;
    static int width;
    static int height;

    public static void reset() {
        strength = 0;
        light = null;
        pixels = null;
    }

    public static void setMode(int percent) {
        strength = percent;
    }

    /**
     * A lit window: a square of side size around the screen centre moved by (dx, dy); on 0 leaves
     * it dark. id and layer only name the window.
     */
    public static void setSlot(byte id, byte layer, short size, byte on, int dx, int dy) {
        light = on == 0 ? null : new int[] {dx, dy, size};
    }

    public static void commit() {
        width = GameContext.screenWidth;
        height = GameContext.screenHeight;
        pixels = new int[width * height];
        int dark = (strength * 255 / 100) << 24;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            int y = i / width;
            boolean lit = light != null && Math.abs(x - width / 2 - light[0]) < light[2] / 2
                    && Math.abs(y - height / 2 - light[1]) < light[2] / 2;
            pixels[i] = lit ? 0 : dark;
        }
    }

    /** Draws the overlay with its top-left at (x - 50, y - 50), so (50, 50) covers the screen. */
    public static void drawPanel(Graphics g, int x, int y) {
        if (pixels != null && strength > 0) {
            g.setClip(0, 0, width, height);
            g.drawRGB(pixels, 0, width, x - 50, y - 50, width, height, true);
        }
    }

    public static void release() {
        reset();
    }
}
