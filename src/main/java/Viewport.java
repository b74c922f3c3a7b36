import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.core.PlayerState;
import engine.map.Camera;
import engine.map.DataReader;
import engine.map.ResourceTable;

/**
 * The view of the level in play: loads the level file and hands the map to Camera, keeps the
 * camera on the hero, shakes it, and draws the map.
 *
 * Level file /map/&lt;level&gt;.txt, plain UTF-8 text read with DataReader:
 *
 * <pre>
 * map                        the tile rows follow, one line a row, one character a tile:
 *                            '.' 0 floor, 'X' 1 wall, '~' 2 water (the hero is put back), '=' 3
 *                            groove (stops the hero, carries push blocks), 'r' 4 rails (no saving),
 *                            's' 20 save reminder, 'b' 55 (blue on the minimap)
 * end                        ends the rows
 * entry &lt;n&gt; &lt;tileX&gt; &lt;tileY&gt; &lt;facing&gt;
 * exit &lt;n&gt; &lt;tileX&gt; &lt;tileY&gt; &lt;w&gt; &lt;h&gt; &lt;approach&gt; &lt;level&gt; &lt;entry&gt;
 *                            approach: 0 facing down, 1 up, 2 right, 3 left
 * sprite &lt;type&gt; &lt;name&gt;      registers /sprite/&lt;name&gt;.txt for the actor type
 * put &lt;pool&gt; &lt;type&gt; &lt;tileX&gt; &lt;tileY&gt; &lt;variant&gt; &lt;mode&gt; &lt;flip&gt; &lt;sub&gt; &lt;dir&gt; &lt;state&gt; &lt;id&gt;
 *                            a placement; pool is monsters or objects; flip is 0 or 1; the
 *                            values are the spawn values of PlayerState
 * </pre>
 */
public class Viewport {

    static final String TILE_CHARS = ".X~=rsb";
    static final byte[] TILE_CODES = {0, 1, 2, 3, 4, 20, 55};
    static final int[] TILE_COLORS = {0x3a5f2a, 0x5a4632, 0x2a4f9f, 0x7a7a7a, 0x8a6a3a, 0x4f7f3a, 0x3a3a9f};

    GameContext context;
    public int shakeX;
    public int shakeY;
    public int shakeDx;
    public int shakeDy;

    public Viewport(GameContext context) {
        this.context = context;
    }

    /**
     * Reads the level file and hands the map to Camera, after clearing the pools of the level
     * before. slot is added to 16 for the cache slots of the
     * level's own sprites (0 to 15 are the game's); placements are read, and spawned into their
     * pools, only when actors is set (a new level and a restored one alike).
     */
    public void load(short level, int slot, boolean actors) {
        context.screen.clearLevelPools();
        context.objects.release();
        Vector rows = new Vector();
        Vector entries = new Vector();
        Vector exits = new Vector();
        try {
            String[] lines = DataReader.readLines("/map/" + level + ".txt");
            int i = 0;
            while (i < lines.length) {
                String[] parts = DataReader.split(lines[i]);
                if (parts[0].equals("map")) {
                    while (!lines[++i].equals("end")) {
                        byte[] row = new byte[lines[i].length()];
                        for (int c = 0; c < row.length; c++) {
                            row[c] = TILE_CODES[TILE_CHARS.indexOf(lines[i].charAt(c))];
                        }
                        rows.addElement(row);
                    }
                } else if (parts[0].equals("entry")) {
                    put(entries, parts);
                } else if (parts[0].equals("exit")) {
                    put(exits, parts);
                } else if (parts[0].equals("sprite")) {
                    ResourceTable.register(Short.parseShort(parts[1]), parts[2], 16 + slot++);
                } else if (parts[0].equals("put") && actors) {
                    PlayerState pool = parts[1].equals("objects") ? context.objects : context.monsters;
                    int[] v = DataReader.ints(lines[i].substring(4 + parts[1].length()));
                    pool.spawn(v[1] * FrameDrawer.tileSize, v[2] * FrameDrawer.tileSize, (short) v[0], (byte) v[3], (byte) v[4],
                            v[5] != 0, "", (byte) v[6], (byte) v[7], (byte) v[8], (short) v[9]);
                }
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[][] map = new byte[rows.size()][];
        rows.copyInto(map);
        Camera.setMap(map, table(entries), table(exits));
    }

    /** Stores a numbered line's values at its number. */
    static void put(Vector table, String[] parts) {
        short[] values = new short[parts.length - 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = Short.parseShort(parts[i + 2]);
        }
        int n = Integer.parseInt(parts[1]);
        if (table.size() <= n) {
            table.setSize(n + 1);
        }
        table.setElementAt(values, n);
    }

    static short[][] table(Vector list) {
        short[][] result = new short[list.size()][];
        list.copyInto(result);
        return result;
    }

    /** Centres the view on a tile (script command 0). */
    public void setFocus(int tileX, int tileY, int tile) {
        Camera.focus(tileX, tileY, tile);
    }

    /**
     * Keeps the hero at (centerX + offsetX, centerY + offsetY) on screen, closing 1 / divX and 1 /
     * divY of the distance each frame, then adds the shake. A running script moves the camera
     * itself, so the view does not follow then.
     */
    public void setView(int offsetX, int offsetY, int centerX, int centerY, int divX, int divY) {
        if (context.story.waiting) {
            return;
        }
        int targetX = context.player.getX(0) - centerX - offsetX;
        int targetY = context.player.getY(0) - centerY - offsetY;
        Camera.setPosition(Camera.getX() + (targetX - Camera.getX()) / divX + shakeX,
                Camera.getY() + (targetY - Camera.getY()) / divY + shakeY);
        if (shakeDx != 0 || shakeDy != 0) {
            shakeX = shakeX > 0 ? -shakeDx : shakeDx;
            shakeY = shakeY > 0 ? -shakeDy : shakeDy;
        } else {
            shakeX = 0;
            shakeY = 0;
        }
    }

    /** Draws the map's tiles at the camera, one colour a tile code. */
    public static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        int size = FrameDrawer.tileSize;
        for (int ty = Camera.getY() / size; ty * size < Camera.getY() + GameContext.screenHeight; ty++) {
            for (int tx = Camera.getX() / size; tx * size < Camera.getX() + GameContext.screenWidth; tx++) {
                int code = Camera.tileAt(tx * size, ty * size);
                int kind = 0;
                while (kind < TILE_CODES.length - 1 && TILE_CODES[kind] != code) {
                    kind++;
                }
                g.setColor(TILE_COLORS[kind]);
                g.fillRect(Camera.toScreenX(tx * size), Camera.toScreenY(ty * size), size, size);
            }
        }
    }
}
