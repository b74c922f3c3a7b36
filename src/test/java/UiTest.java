/*
 * Opens every title screen and every in-game page from their shipped resources, then checks
 * text-panel paging, intro typing, and drawing of the HP icons and numbers. openEntry() selects a
 * title entry by its value, as TitleTest does, and draws three frames of it. titleState() reads
 * MainScreen's private state through reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Every screen draws from its shipped resources; text panels page; hearts and numbers draw. */
public class UiTest {

    static GameContext game;

    static Byte titleState() {
        return (Byte) TestDevice.get(game.mainScreen, "state");
    }

    /** Opens title entry value `entry` and draws a few frames of it. */
    static void openEntry(int entry) {
        MainScreen title = TestDevice.title();
        while (title.sequence[title.selectIndex] != entry) {
            TestDevice.press(54);
        }
        TestDevice.press(53);
        TestDevice.frames(3);
    }

    @Test
    public void everyScreenOpens() {
        game = TestDevice.start();
        // Each pair is an entry value and the title state that entry should reach.
        int[][] entries = {{2, 5}, {3, 6}, {6, 7}, {5, 12}, {0, 10}};
        for (int i = 0; i < entries.length; i++) {
            openEntry(entries[i][0]);
            assertEquals(Byte.valueOf((byte) entries[i][1]), titleState());
        }
        TestDevice.newGame();
        for (int page = 0; page < 5; page++) {
            // The first pass opens the menu with -7 and each later pass turns a page with 54, so
            // optionMode equals the page number.
            TestDevice.press(page == 0 ? -7 : 54);
            TestDevice.frames(4);
            assertEquals(page, game.screen.optionMode);
        }
        TestDevice.press(-7);
        TestDevice.frames(4);
        assertEquals(0, GameScreen.state);
        // The third row of the system menu shows help, which fills the text panel.
        TestDevice.press(-6);
        TestDevice.frames(4);
        TestDevice.press(56);
        TestDevice.press(56);
        TestDevice.press(53);
        assertTrue(game.screen.helpShown);
        assertTrue(game.textPanel.getPageCount() >= 1);
        assertFalse(game.textPanel.isEmpty());
        // Taking a hit at 0 HP puts the screen into state 5 within two frames.
        game.player.counters[PlayerActor.COUNTER_HP] = 0;
        game.player.takeHit();
        TestDevice.frames(2);
        assertEquals(5, GameScreen.state);
    }

    @Test
    public void aboutPagesUpAndDownWhenItRunsOver() {
        game = TestDevice.start();
        openEntry(3);
        int pages = game.textPanel.pageCount();
        assertTrue(pages >= 1);
        TestDevice.press(56);
        // Paging down is clamped, so with a single page the number stays at 1.
        assertEquals(Math.min(2, pages), game.textPanel.pageNumber());
        TestDevice.press(50);
        assertEquals(1, game.textPanel.pageNumber());
        TestDevice.press(-7);
        assertEquals(Byte.valueOf((byte) 3), titleState());
    }

    @Test
    public void introTypesEachPageAndHoldsIt() {
        game = TestDevice.start();
        openEntry(0);
        MainScreen title = game.mainScreen;
        TestDevice.frames(2);
        assertFalse(game.textPanel.isComplete());
        int typing = 0;
        // Typing must finish within 200 frames. The finished page then stays up for 59 more
        // frames, and by 61 the intro has moved to page 1.
        while (!game.textPanel.isComplete() && typing++ < 200) {
            TestDevice.frames(1);
        }
        assertEquals(0, title.pageIndex);
        TestDevice.frames(59);
        assertEquals(0, title.pageIndex);
        TestDevice.frames(2);
        assertEquals(1, title.pageIndex);
    }

    @Test
    public void statusHeartsAndNumbersDraw() {
        game = TestDevice.newGame();
        Image image = Image.createImage(200, 40);
        Graphics g = image.getGraphics();
        game.player.counters[PlayerActor.COUNTER_HP] = 7;
        // With 7 HP, the icon at x 20 matches uiImages[0], the one at x 35 matches uiImages[1],
        // and x 50 matches a fresh blank image, so nothing is drawn there.
        game.screen.drawHpIcons(g, false, 0, 0);
        assertEquals(pixel(game.screen.uiImages[0], 5, 5), pixel(image, 20, 5));
        assertEquals(pixel(game.screen.uiImages[1], 5, 5), pixel(image, 35, 5));
        assertEquals(pixel(Image.createImage(1, 1), 0, 0), pixel(image, 50, 5));
        int[] digits = new int[10 * 8 * 10];
        // A fake digit strip 80 px wide and 10 px high: the column band i % 80 / 8 gives digit d,
        // and each pixel is opaque with blue value d * 20 (0 to 180), so any sampled pixel shows
        // which digit was drawn.
        for (int i = 0; i < digits.length; i++) {
            digits[i] = 0xff000000 | (i % 80 / 8 * 20);
        }
        FrameDrawer.drawNumber(g, Image.createRGBImage(digits, 80, 10, false), 907, 100, 20, 8, 10, 4, true);
        int[] shown = {0, 9, 0, 7};
        for (int i = 0; i < 4; i++) {
            // Each sample is 4 px into its 8-px cell at y 25. Reading 0, 9, 0, 7 shows that 907
            // was padded to four digits.
            assertEquals(0xff000000 | shown[i] * 20, pixel(image, 104 + i * 8, 25));
        }
    }

    /**
     * Returns the full ARGB value, alpha included.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
