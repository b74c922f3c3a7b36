package engine.core.item.data;

import java.io.IOException;

import engine.map.DataReader;

/**
 * The item table.
 *
 * Format of /good/good.bin (plain UTF-8 text, read with DataReader.readLines, so blank lines and
 * lines starting with '#' are skipped): one item a line, line n is item n. Five fields separated
 * by spaces (so no field contains a space):
 *
 *   kind name description price icon
 *
 * kind:        0 a heart, raises max HP when used; 1 and 2 fusion ingredients (the heart
 *              fragments); 3 a treasure, only sold.
 * name:        the name shown in the bag.
 * description: the text shown under the bag.
 * price:       its worth in gold; selling returns half.
 * icon:        index of its picture in the ui image pack /da/ui.dat.
 *
 * Fields are numbered 0 to 4 in that order: numberField(item, field) reads the numbers (0, 3, 4),
 * textField(item, field) the texts (1, 2).
 */
public class RecipeUtil {

    /** The fields of each item as written. */
    private static String[][] fields;
    /** The number fields of each item (kind, price, icon) by field index; the text fields are 0. */
    private static int[][] values;

    /** Reads the item table from path (see the format above). */
    public static void load(String path) throws IOException {
        String[] lines = DataReader.readLines(path);
        fields = new String[lines.length][];
        values = new int[lines.length][5];
        for (int i = 0; i < lines.length; i++) {
            fields[i] = DataReader.split(lines[i]);
            values[i][0] = Integer.parseInt(fields[i][0]);
            values[i][3] = Integer.parseInt(fields[i][3]);
            values[i][4] = Integer.parseInt(fields[i][4]);
        }
    }

    /** A number field of an item: 0 kind, 3 price, 4 icon. */
    public static int numberField(int item, int field) {
        return values[item][field];
    }

    /** A text field of an item: 1 name, 2 description. */
    public static String textField(int item, int field) {
        return fields[item][field];
    }
}
