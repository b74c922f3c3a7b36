package engine.core.sprite;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.map.DataReader;

/**
 * Frames built from the parts of an image pack (DataReader.readImages), such as the UI frames
 * in /img/ui.bin drawn from /da/ui.dat.
 *
 * Frame file format (plain UTF-8 text read with DataReader.readLines, so blank lines and '#'
 * comment lines do not count): one line a frame, frame n is line n. A line is groups of four
 * integers, one group a part:
 *
 *   imageIndex dx dy transform
 *
 * imageIndex is a line of the image pack, dx dy is the part's top-left corner relative to the
 * point the frame is drawn at, transform is a javax.microedition.lcdui.game.Sprite TRANS_*
 * value (0 none, 2 mirror, 1 mirror rot180, 3 rot180, 5 rot90, 6 rot270, 4, 7). Parts are
 * drawn in line order, later ones on top. A frame with no part is written "-".
 */
public class CharacterSprite {

    private Image[] images;
    /** Per frame, its parts as groups of four ints. */
    private int[][] frames;

    public CharacterSprite(Image[] images, String path) throws IOException {
        this.images = images;
        String[] lines = DataReader.readLines(path);
        frames = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals("-")) {
                frames[i] = new int[0];
            } else {
                frames[i] = DataReader.ints(lines[i]);
                if (frames[i].length % 4 != 0) {
                    throw new IOException(path + ": frame " + i + " is not groups of four");
                }
            }
        }
    }

    /**
     * Draws frame at x, y. images is another pack to take the parts from; null uses the pack
     * given to the constructor.
     */
    public void draw(Graphics g, int frame, Image[] images, int x, int y) {
        if (images == null) {
            images = this.images;
        }
        int[] parts = frames[frame];
        for (int p = 0; p < parts.length; p += 4) {
            Image image = images[parts[p]];
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), parts[p + 3],
                    x + parts[p + 1], y + parts[p + 2], Graphics.TOP | Graphics.LEFT);
        }
    }
}
