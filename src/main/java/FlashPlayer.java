import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.image.ImageLoader;
import engine.map.DataReader;

/**
 * Plays a sequence of still frames, one draw call a paint.
 *
 * Frames: loadFrames(prefix, n) loads the images prefix + "0.dat" .. prefix + (n - 1) + ".dat".
 *
 * Sequence file format (loadData; plain UTF-8 text read with DataReader.readLines, so blank and
 * '#' lines do not count): one step a line, two integers:
 *
 *   frameIndex paints
 *
 * the frame to show and for how many draw calls it stays. The sequence plays once, in line
 * order; then isFinished is true and draw draws nothing. Without frames or a sequence, start,
 * draw and release do nothing and the player counts as finished.
 */
public class FlashPlayer {

    private Image[] frames;
    /** Per step: {frameIndex, paints}. */
    private int[][] steps;
    private int step;
    private int shown;

    public void loadFrames(String prefix, int count) throws IOException {
        frames = new Image[count];
        for (int i = 0; i < count; i++) {
            frames[i] = ImageLoader.load(prefix + i + ".dat");
        }
    }

    public void loadData(String path) throws IOException {
        String[] lines = DataReader.readLines(path);
        steps = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            steps[i] = DataReader.ints(lines[i]);
        }
    }

    /** Rewinds to the first step. */
    public void start() {
        step = 0;
        shown = 0;
    }

    /** Draws the current step's frame centred at x, y and moves on one paint. */
    public void draw(Graphics g, int x, int y) {
        if (frames == null || isFinished()) {
            return;
        }
        g.drawImage(frames[steps[step][0]], x, y, Graphics.HCENTER | Graphics.VCENTER);
        shown++;
        if (shown >= steps[step][1]) {
            step++;
            shown = 0;
        }
    }

    public boolean isFinished() {
        return steps == null || step >= steps.length;
    }

    public void release() {
        frames = null;
        steps = null;
    }
}
