package engine.map;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The camera over the loaded map. Its position, the map and its entries and exits are static, as
 * the game has one view. An instance, built once per game, is the list of sprites handed to the
 * view while the world draws (PlayerState.draw(g, camera, top)); it draws them after the map.
 *
 * Exits are numbered; an exit's number is also its type (exits 0, 1 and 2 want a task key).
 */
public class Camera {

    static int x;
    static int y;
    static int speedX;
    static int speedY;
    static boolean paused;
    static int viewW = 240;
    static int viewH = 320;
    static int tile = 16;

    static byte[][] tiles = new byte[1][1];
    /** Per entry: tile x, tile y, facing. */
    static short[][] entries = new short[0][];
    /** Per exit: tile x, tile y, tiles wide, tiles high, approach, target level, target entry. */
    static short[][] exits = new short[0][];

    Vector sprites = new Vector();
    Vector topSprites = new Vector();

    public Camera(int viewWidth, int viewHeight, int tileSize, boolean pause) {
        viewW = viewWidth;
        viewH = viewHeight;
        tile = tileSize;
        paused = pause;
        x = 0;
        y = 0;
        speedX = 0;
        speedY = 0;
    }

    // ---------- the loaded map ----------

    /** Takes a map from its loader: tile codes by [row][column], entries and exits as above. */
    public static void setMap(byte[][] codes, short[][] entryList, short[][] exitList) {
        tiles = codes;
        entries = entryList;
        exits = exitList;
        setPosition(x, y);
    }

    /** The tile code under a pixel; outside the map counts as wall (1). */
    public static int tileAt(int px, int py) {
        if (px < 0 || py < 0 || py / tile >= tiles.length || px / tile >= tiles[0].length) {
            return 1;
        }
        return tiles[py / tile][px / tile];
    }

    public static int tileCode(int px, int py) {
        return tileAt(px, py);
    }

    public static int mapWidth() {
        return tiles[0].length * tile;
    }

    public static int mapHeight() {
        return tiles.length * tile;
    }

    public static int screenWidth() {
        return viewW;
    }

    public static int screenHeight() {
        return viewH;
    }

    /** The entry's layout for placing the hero: tile x, tile y, facing. */
    public static short[] getEntry(int entry) {
        return entries[entry < entries.length ? entry : 0];
    }

    /** {target level, target entry, exit number} of the exit under a pixel, or {-1, -1, -1}. */
    public static short[] findExit(int px, int py) {
        int tx = px / tile;
        int ty = py / tile;
        for (short n = 0; n < exits.length; n++) {
            short[] e = exits[n];
            if (e != null && tx >= e[0] && tx < e[0] + e[2] && ty >= e[1] && ty < e[1] + e[3]) {
                return new short[] {e[5], e[6], n};
            }
        }
        return new short[] {-1, -1, -1};
    }

    /** Exit n as listed above; [4] is the approach it wants. */
    public static short[] getExit(byte n) {
        return exits[n];
    }

    // ---------- position ----------

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    /** Moves the camera, kept inside the map. */
    public static void setPosition(int px, int py) {
        x = Math.max(0, Math.min(px, mapWidth() - viewW));
        y = Math.max(0, Math.min(py, mapHeight() - viewH));
    }

    public static void setSpeedX(int speed) {
        speedX = speed;
    }

    public static void setSpeedY(int speed) {
        speedY = speed;
    }

    /** One step at the set speeds, unless paused. */
    public static void update() {
        if (!paused) {
            setPosition(x + speedX, y + speedY);
        }
    }

    /** Centres the view on a tile of the given size. */
    public static void focus(int tileX, int tileY, int size) {
        setPosition(tileX * size + size / 2 - viewW / 2, tileY * size + size / 2 - viewH / 2);
    }

    public static void setPaused(boolean pause) {
        paused = pause;
    }

    public static short toScreenX(int worldX) {
        return (short) (worldX - x);
    }

    public static short toScreenY(int worldY) {
        return (short) (worldY - y);
    }

    public static short screenX(int worldX) {
        return toScreenX(worldX);
    }

    public static short screenY(int worldY) {
        return toScreenY(worldY);
    }

    public static short toTileX(int worldX) {
        return toScreenX(worldX);
    }

    public static short toTileY(int worldY) {
        return toScreenY(worldY);
    }

    // ---------- the sprites handed to the view ----------

    /** Hands a sprite to the view, to be drawn in order of depth (world y). */
    public void add(Image image, int screenX, int screenY, int transform, int depth, boolean top) {
        Vector list = top ? topSprites : sprites;
        Object[] entry = new Object[] {image, new int[] {screenX, screenY, transform, depth}};
        int at = list.size();
        while (at > 0 && ((int[]) ((Object[]) list.elementAt(at - 1))[1])[3] > depth) {
            at--;
        }
        list.insertElementAt(entry, at);
    }

    /** Draws and forgets the sprites handed to the base layer. */
    public void draw(Graphics g) {
        drawList(g, sprites);
    }

    /** Draws and forgets the sprites handed to the top layer. */
    public void drawTop(Graphics g) {
        drawList(g, topSprites);
    }

    static void drawList(Graphics g, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            Image image = (Image) entry[0];
            int[] at = (int[]) entry[1];
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), at[2], at[0], at[1], Graphics.TOP | Graphics.LEFT);
        }
        list.removeAllElements();
    }
}
