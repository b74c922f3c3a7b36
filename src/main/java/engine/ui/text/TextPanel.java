package engine.ui.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped, paged text that can type itself out.
 *
 * Text format: plain text; "#r" is a line break. Lines wrap by character width to the panel
 * width (per character, so Chinese text without spaces wraps too; ASCII words may split).
 * Measured with Font.getDefaultFont(), which is also the font drawn with.
 *
 * Pages: a page holds height / (font height + lineGap) lines, at least one, counted with the
 * line gap it was last drawn with (setText's until then). Page numbers are 1-based for display
 * (getPage / getPageCount).
 *
 * Typing: with typeOut, the current page shows one more character each time it is drawn, until
 * it is whole; nextPage first completes a page that is still typing. Without typeOut every page
 * shows whole at once.
 *
 * setText with the same text, width, height and line gap as the current one keeps the page and
 * the typing (the screens call it every frame); only the colour is taken. clear forgets the text.
 */
public class TextPanel {

    private String text;
    private int width;
    private int height;
    private int lineGap;
    private int color;
    private boolean typeOut;

    /** The wrapped lines of the whole text. */
    private String[] lines;
    private int linesPerPage;
    /** Current page, 0-based. */
    private int page;
    /** Characters of the current page shown so far. */
    private int typed;

    public void setText(String text, int width, int height, boolean typeOut, int lineGap, int color) {
        this.color = color;
        if (text != null && text.equals(this.text) && width == this.width && height == this.height
                && lineGap == this.lineGap) {
            return;
        }
        this.text = text;
        this.width = width;
        this.height = height;
        this.lineGap = lineGap;
        this.typeOut = typeOut;
        if (text == null) {
            lines = null;
            return;
        }
        Font font = Font.getDefaultFont();
        lines = wrap(text, width, font);
        linesPerPage = height / (font.getHeight() + lineGap);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        showPage(0);
    }

    public void showText(String text, int width, int height, boolean typeOut, int lineGap, int color) {
        setText(text, width, height, typeOut, lineGap, color);
    }

    /** Splits text into lines at "#r" and wherever the next character would pass width. */
    private static String[] wrap(String text, int width, Font font) {
        Vector result = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '#' && i + 1 < text.length() && text.charAt(i + 1) == 'r') {
                result.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                i += 2;
                continue;
            }
            int w = font.charWidth(c);
            if (lineWidth + w > width && line.length() > 0) {
                result.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
            i++;
        }
        result.addElement(line.toString());
        String[] out = new String[result.size()];
        result.copyInto(out);
        return out;
    }

    /** Number of characters on the current page. */
    private int pageLength() {
        int n = 0;
        int end = Math.min(lines.length, (page + 1) * linesPerPage);
        for (int i = page * linesPerPage; i < end; i++) {
            n += lines[i].length();
        }
        return n;
    }

    private void showPage(int p) {
        page = p;
        typed = typeOut ? 0 : pageLength();
    }

    public void draw(Graphics g, int x, int y, boolean clip) {
        drawBlock(g, x, y, 0, lineGap, clip);
    }

    public void draw(Graphics g, int x, int y, int charGap, int lineGap, boolean clip) {
        drawBlock(g, x, y, charGap, lineGap, clip);
    }

    /**
     * Draws the current page at x, y: charGap extra pixels after each character, lineGap extra
     * pixels between lines; clip limits the drawing to the panel box (the caller restores its
     * clip). A page that is typing gains one character here.
     */
    public void drawBlock(Graphics g, int x, int y, int charGap, int lineGap, boolean clip) {
        if (lines == null) {
            return;
        }
        Font font = Font.getDefaultFont();
        linesPerPage = Math.max(1, height / (font.getHeight() + lineGap));
        if (typed < pageLength()) {
            typed++;
        }
        g.setFont(font);
        g.setColor(color);
        if (clip) {
            g.clipRect(x, y, width, height);
        }
        int left = typed;
        int end = Math.min(lines.length, (page + 1) * linesPerPage);
        int lineY = y;
        for (int i = page * linesPerPage; i < end && left > 0; i++) {
            String line = lines[i];
            int charX = x;
            for (int j = 0; j < line.length() && left > 0; j++, left--) {
                char c = line.charAt(j);
                g.drawChar(c, charX, lineY, Graphics.TOP | Graphics.LEFT);
                charX += font.charWidth(c) + charGap;
            }
            lineY += font.getHeight() + lineGap;
        }
    }

    public int getPageCount() {
        if (lines == null) {
            return 0;
        }
        return (lines.length + linesPerPage - 1) / linesPerPage;
    }

    public int pageCount() {
        return getPageCount();
    }

    public int getPage() {
        return page + 1;
    }

    public int pageNumber() {
        return getPage();
    }

    /** Goes to the previous page; stays at the first. */
    public void scrollUp() {
        if (lines != null && page > 0) {
            showPage(page - 1);
        }
    }

    public void prevPage() {
        scrollUp();
    }

    /** Goes to the next page; stays at the last. */
    public void scrollDown() {
        if (lines != null && page < getPageCount() - 1) {
            showPage(page + 1);
        }
    }

    /**
     * A page still typing is shown whole (false). Otherwise true at the last page (or with no
     * text), else the next page starts (false).
     */
    public boolean nextPage() {
        if (lines == null) {
            return true;
        }
        if (typed < pageLength()) {
            typed = pageLength();
            return false;
        }
        if (page >= getPageCount() - 1) {
            return true;
        }
        showPage(page + 1);
        return false;
    }

    /** The last page is showing and fully typed. */
    public boolean isComplete() {
        return lines != null && page >= getPageCount() - 1 && typed >= pageLength();
    }

    /** The last page is showing (or there is no text). */
    public boolean isFinished() {
        return lines == null || page >= getPageCount() - 1;
    }

    /** No text, or the current page is fully typed. */
    public boolean isReady() {
        return lines == null || typed >= pageLength();
    }

    public boolean isEmpty() {
        return lines == null;
    }

    public void clear() {
        text = null;
        lines = null;
        page = 0;
        typed = 0;
    }

    public void reset() {
        clear();
    }

    /** A filled triangle pointing left in the box (x, y, size, 2 * size). */
    public static void drawLeftArrow(Graphics g, int x, int y, int color, int outlineColor, int size) {
        drawTriangle(g, x, y + size, x + size, y, x + size, y + 2 * size, color, outlineColor);
    }

    /** A filled triangle pointing right in the box (x, y, size, 2 * size). */
    public static void drawRightArrow(Graphics g, int x, int y, int color, int outlineColor, int size) {
        drawTriangle(g, x + size, y + size, x, y, x, y + 2 * size, color, outlineColor);
    }

    /** A filled triangle pointing up in the box (x, y, 2 * size, size). */
    public static void drawUpArrow(Graphics g, int x, int y, int color, int outlineColor, int size) {
        drawTriangle(g, x + size, y, x, y + size, x + 2 * size, y + size, color, outlineColor);
    }

    /** A filled triangle pointing down in the box (x, y, 2 * size, size). */
    public static void drawDownArrow(Graphics g, int x, int y, int color, int outlineColor, int size) {
        drawTriangle(g, x + size, y + size, x, y, x + 2 * size, y, color, outlineColor);
    }

    private static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3,
            int color, int outlineColor) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(outlineColor);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }
}
