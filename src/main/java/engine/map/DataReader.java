package engine.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's plain data files from the jar.
 *
 * Every text file is UTF-8. Blank lines and lines starting with '#' are comments and are skipped,
 * so "line n" below always means the n-th remaining line, counted from 0.
 *
 * Image pack format (readImages, e.g. /da/ui.dat): one PNG resource path a line; line n is image
 * n. A path named on several lines is loaded once and shared.
 */
public class DataReader {

    /** The remaining lines of a text resource, each trimmed. */
    public static String[] readLines(String path) throws IOException {
        InputStream in = DataReader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing resource " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        String text = new String(out.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Splits a line on spaces and tabs; runs of them count as one. */
    public static String[] split(String line) {
        Vector parts = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) != ' ' && line.charAt(i) != '\t') {
                i++;
            }
            if (i > start) {
                parts.addElement(line.substring(start, i));
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Splits a line as split does and parses every part as an int. */
    public static int[] ints(String line) {
        String[] parts = split(line);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    /** Loads an image pack: see the format above. */
    public static Image[] readImages(String path) throws IOException {
        String[] lines = readLines(path);
        Image[] images = new Image[lines.length];
        Hashtable loaded = new Hashtable();
        for (int i = 0; i < lines.length; i++) {
            Image image = (Image) loaded.get(lines[i]);
            if (image == null) {
                image = Image.createImage(lines[i]);
                loaded.put(lines[i], image);
            }
            images[i] = image;
        }
        return images;
    }
}
