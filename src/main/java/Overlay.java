import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The darkening laid over the world on some levels. setMode gives its strength in percent,
 * setSlot a lit window, and commit builds the overlay from what is set at that moment (a window
 * set after commit is not in it). drawPanel draws the built overlay each frame.
 */
public class Overlay {

    static int strength;
    static int[] light;
    static Image image;

    public static void reset() {
        strength = 0;
        light = null;
        image = null;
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
        int width = GameContext.screenWidth;
        int height = GameContext.screenHeight;
        int[] pixels = new int[width * height];
        int dark = (strength * 255 / 100) << 24;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            int y = i / width;
            boolean lit = light != null && Math.abs(x - width / 2 - light[0]) < light[2] / 2
                    && Math.abs(y - height / 2 - light[1]) < light[2] / 2;
            pixels[i] = lit ? 0 : dark;
        }
        image = Image.createRGBImage(pixels, width, height, true);
    }

    /** Draws the overlay with its top-left at (x - 50, y - 50), so (50, 50) covers the screen. */
    public static void drawPanel(Graphics g, int x, int y) {
        if (image != null && strength > 0) {
            g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            g.drawImage(image, x - 50, y - 50, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void release() {
        reset();
    }
}
