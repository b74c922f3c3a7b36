import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import engine.core.PlayerState;
import engine.map.Camera;

/**
 * Static helpers: random numbers, moving a slot against the map, placing a level's actors, and
 * drawing images, numbers and panels.
 */
public class FrameDrawer {

    public static final int tileSize = 16;

    static Random rand = new Random();

    /** A number in [from, to). */
    public static int randomInt(int from, int to) {
        return to <= from ? from : from + (rand.nextInt() >>> 1) % (to - from);
    }

    /** A number in [0, n). */
    public static int randomInt(int n) {
        return randomInt(0, n);
    }

    public static int random(int from, int to) {
        return randomInt(from, to);
    }

    public static int randomRange(int from, int to) {
        return randomInt(from, to);
    }

    public static int randomUpTo(int n) {
        return randomInt(n);
    }

    /**
     * Moves slot i of pool by (dx, dy) unless the map blocks its box (left, top, right, bottom in
     * world pixels). Walls (code 1, and the outside of the map) block when blockWalls is not 0, and
     * the tiles of code blockCode block. x moves first, then y. Returns 0 when free, 1 blocked above, 2 below, 3 left, 4
     * right (the last block met).
     */
    public static int collide(PlayerState pool, int i, int left, int top, int right, int bottom, int dx, int dy,
            int blockWalls, int blockCode) {
        int result = 0;
        if (dx != 0) {
            if (blocked(left + dx, top, right + dx, bottom, blockWalls, blockCode)) {
                result = dx < 0 ? 3 : 4;
            } else {
                pool.setX(i, pool.getX(i) + dx);
                left += dx;
                right += dx;
            }
        }
        if (dy != 0) {
            if (blocked(left, top + dy, right, bottom + dy, blockWalls, blockCode)) {
                result = dy < 0 ? 1 : 2;
            } else {
                pool.setY(i, pool.getY(i) + dy);
            }
        }
        return result;
    }

    public static int sweep(PlayerState pool, int i, int left, int top, int right, int bottom, int dx, int dy,
            int blockWalls, int blockCode) {
        return collide(pool, i, left, top, right, bottom, dx, dy, blockWalls, blockCode);
    }

    public static int drawMonster(PlayerState pool, int i, int left, int top, int right, int bottom, int dx, int dy,
            int blockWalls, int blockCode) {
        return collide(pool, i, left, top, right, bottom, dx, dy, blockWalls, blockCode);
    }

    static boolean blocked(int left, int top, int right, int bottom, int blockWalls, int blockCode) {
        for (int y = top; ; y += tileSize) {
            int py = Math.min(y, bottom - 1);
            for (int x = left; ; x += tileSize) {
                int code = Camera.tileAt(Math.min(x, right - 1), py);
                if ((blockWalls != 0 && code == 1) || code == blockCode) {
                    return true;
                }
                if (x >= right - 1) {
                    break;
                }
            }
            if (y >= bottom - 1) {
                return false;
            }
        }
    }

    /**
     * Puts the hero (slot 0) at the entry {tileX, tileY, facing} in its idle pose. The level's
     * placements were spawned when Viewport.load read them.
     */
    public static void placeActors(short[] layout, PlayerActor player) {
        player.setPosition(0, layout[0] * tileSize, layout[1] * tileSize);
        player.facing = (byte) layout[2];
        player.resetDirection();
    }

    /** The "say" line an NPC speaks: its say type picks a group of ten, its say index the line. */
    public static int pickSayIndex(int sayType, int sayIndex) {
        return sayType * 10 + sayIndex;
    }

    /** Draws an image with a MIDP Sprite transform, its top-left at x, y. */
    public static void drawFrame(Image image, Graphics g, int transform, int x, int y) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTransformed(Image image, Graphics g, int transform, int x, int y) {
        drawFrame(image, g, transform, x, y);
    }

    /**
     * Draws value with a strip of ten digit images (0 to 9, each w x h), at least digits wide,
     * zero-padded when pad is set.
     */
    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int w, int h, int digits,
            boolean pad) {
        String text = String.valueOf(Math.max(0, value));
        while (pad && text.length() < digits) {
            text = "0" + text;
        }
        for (int i = 0; i < text.length(); i++) {
            g.drawRegion(strip, (text.charAt(i) - '0') * w, 0, w, h, 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A panel of one colour with a border: edge is the top and bottom edge image, side the left
     * and right one, each repeated along its side.
     */
    public static void drawPanel(Graphics g, int color, int x, int y, int w, int h, Image side, Image edge) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        for (int px = x; px < x + w; px += edge.getWidth()) {
            g.drawImage(edge, px, y, Graphics.TOP | Graphics.LEFT);
            drawFrame(edge, g, Sprite.TRANS_MIRROR_ROT180, px, y + h - edge.getHeight());
        }
        for (int py = y; py < y + h; py += side.getHeight()) {
            g.drawImage(side, x, py, Graphics.TOP | Graphics.LEFT);
            drawFrame(side, g, Sprite.TRANS_MIRROR, x + w - side.getWidth(), py);
        }
    }
}
