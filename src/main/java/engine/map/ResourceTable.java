package engine.map;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Sprite data by actor type. register(type, name, slot) loads /sprite/<name>.txt, a plain UTF-8
 * text file read with DataReader (blank lines and '#' comments skipped):
 *
 * <pre>
 * img &lt;png path&gt;                     image n (in order of the img lines)
 * frame &lt;id&gt; &lt;img&gt; &lt;ox&gt; &lt;oy&gt;         frame id shows image img with its top-left at (x + ox, y + oy)
 * state &lt;n&gt; &lt;next&gt;                  starts state n; when its animation ends it goes on to
 *                                    state next (next = n loops, -1 frees the slot)
 * &lt;frame&gt; &lt;ticks&gt; &lt;dx&gt; &lt;dy&gt; &lt;bx&gt; &lt;by&gt; &lt;bw&gt; &lt;bh&gt; &lt;ax&gt; &lt;ay&gt; &lt;aw&gt; &lt;ah&gt;
 *                                    one step of the state above: the frame shown for ticks
 *                                    paints, the move it asks for each paint, the collision box
 *                                    and the attack box (both relative to x, y; 0 size = none)
 * </pre>
 *
 * Everything is given for a sprite facing right; a mirrored actor mirrors images, boxes and
 * steps within the 16-pixel cell that starts at its x. slot is the cache slot the loading screen numbers; the data is kept by type.
 */
public class ResourceTable {

    /** Columns of a step row. */
    public static final int FRAME = 0, TICKS = 1, DX = 2, DY = 3, BOX = 4, ATTACK = 8;

    static Hashtable names = new Hashtable();
    static Hashtable images = new Hashtable();
    static Hashtable frames = new Hashtable();
    static Hashtable states = new Hashtable();
    static Hashtable nexts = new Hashtable();

    public static void register(short type, String name, int slot) {
        Integer key = new Integer(type);
        if (name.equals(names.get(key))) {
            return;
        }
        try {
            String[] lines = DataReader.readLines("/sprite/" + name + ".txt");
            Vector imageList = new Vector();
            Hashtable frameTable = new Hashtable();
            Hashtable stateTable = new Hashtable();
            Hashtable nextTable = new Hashtable();
            Vector steps = null;
            for (int i = 0; i < lines.length; i++) {
                String[] parts = DataReader.split(lines[i]);
                if (parts[0].equals("img")) {
                    imageList.addElement(Image.createImage(parts[1]));
                } else if (parts[0].equals("frame")) {
                    int[] values = DataReader.ints(lines[i].substring(5));
                    frameTable.put(Integer.valueOf(parts[1]), new int[] {values[1], values[2], values[3]});
                } else if (parts[0].equals("state")) {
                    steps = new Vector();
                    stateTable.put(Integer.valueOf(parts[1]), steps);
                    nextTable.put(Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
                } else {
                    steps.addElement(DataReader.ints(lines[i]));
                }
            }
            Image[] imageArray = new Image[imageList.size()];
            imageList.copyInto(imageArray);
            images.put(key, imageArray);
            frames.put(key, frameTable);
            nexts.put(key, nextTable);
            Hashtable stepTable = new Hashtable();
            for (java.util.Enumeration e = stateTable.keys(); e.hasMoreElements();) {
                Object state = e.nextElement();
                Vector list = (Vector) stateTable.get(state);
                int[][] rows = new int[list.size()][];
                list.copyInto(rows);
                stepTable.put(state, rows);
            }
            states.put(key, stepTable);
            names.put(key, name);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The steps of a type's state, or null when the type or state has no data. */
    public static int[][] steps(int type, int state) {
        Hashtable table = (Hashtable) states.get(new Integer(type));
        return table == null ? null : (int[][]) table.get(new Integer(state));
    }

    /** The state a state goes on to when its animation ends (-1 frees the slot). */
    public static int next(int type, int state) {
        Hashtable table = (Hashtable) nexts.get(new Integer(type));
        Integer next = table == null ? null : (Integer) table.get(new Integer(state));
        return next == null ? -1 : next.intValue();
    }

    /** A frame as {image, ox, oy}, or null. */
    public static int[] frame(int type, int frame) {
        Hashtable table = (Hashtable) frames.get(new Integer(type));
        return table == null ? null : (int[]) table.get(new Integer(frame));
    }

    public static Image image(int type, int index) {
        Image[] list = (Image[]) images.get(new Integer(type));
        return list == null || index < 0 || index >= list.length ? null : list[index];
    }
}
