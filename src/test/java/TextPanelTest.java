import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.ui.text.TextPanel;

public class TextPanelTest {

    private static int charW;
    private static int lineH;
    private static Graphics g;

    @BeforeClass
    public static void device() {
        TestDevice.start();
        charW = Font.getDefaultFont().charWidth('a');
        lineH = Font.getDefaultFont().getHeight();
        g = Image.createImage(240, 320).getGraphics();
    }

    @Test
    public void wrapsAndPages() {
        TextPanel panel = new TextPanel();
        assertTrue(panel.isEmpty());
        // "aaaa" wraps after 3 characters, "#r" breaks: 3 lines, 2 a page
        panel.setText("aaaa#rbb", 3 * charW, 2 * lineH + 1, false, 0, 0);
        assertEquals(2, panel.getPageCount());
        assertEquals(1, panel.getPage());
        assertFalse(panel.isFinished());
        assertFalse(panel.nextPage());
        assertEquals(2, panel.getPage());
        assertTrue(panel.isFinished());
        assertTrue(panel.nextPage());
        panel.scrollDown();
        assertEquals(2, panel.getPage());
        panel.scrollUp();
        panel.scrollUp();
        assertEquals(1, panel.getPage());
        // a box lower than a line still holds one line a page; the line gap counts
        panel.setText("aaaa#rbb", 3 * charW, 1, false, 0, 0);
        assertEquals(3, panel.getPageCount());
        panel.setText("aaaa#rbb", 3 * charW, 2 * lineH + 1, false, 1, 0);
        assertEquals(3, panel.getPageCount());
        // drawn with a wider gap than it was set with, a page holds the lines that fit at that gap
        panel.setText("a#rb#rc", 3 * charW, 3 * lineH, false, 0, 0);
        assertEquals(1, panel.getPageCount());
        panel.draw(g, 0, 0, -2, 5, true);
        assertEquals(2, panel.getPageCount());
        panel.clear();
        assertTrue(panel.isEmpty());
    }

    @Test
    public void typesOutAndKeepsSameText() {
        TextPanel panel = new TextPanel();
        panel.setText("abc#rde", 10 * charW, lineH, true, 0, 0);
        assertFalse(panel.isReady());
        for (int i = 0; i < 3; i++) {
            panel.draw(g, 0, 0, true);
            // the screens set the same text every frame: the typing goes on
            panel.setText("abc#rde", 10 * charW, lineH, true, 0, 0);
        }
        assertTrue(panel.isReady());
        assertFalse(panel.isComplete());
        assertFalse(panel.nextPage());
        panel.draw(g, 0, 0, -2, 5, false);
        // nextPage on a page still typing shows it whole first
        assertFalse(panel.nextPage());
        assertTrue(panel.isComplete());
        panel.setText("abc#rde", 10 * charW, lineH, true, 0, 0);
        assertEquals(2, panel.getPage());
        assertTrue(panel.nextPage());
        // other text starts again at page 1, typing
        panel.setText("xyz", 10 * charW, lineH, true, 0, 0);
        assertEquals(1, panel.getPage());
        assertFalse(panel.isReady());
    }
}
