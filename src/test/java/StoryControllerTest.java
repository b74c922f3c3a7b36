import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryControllerTest {

    private static int exitKey(int key) {
        return StoryController.handleExitKey(key, -6, -7, 8, 53, null);
    }

    private static int optionsKey(int key) {
        return StoryController.handleOptionsKey(key, -6, -7, 8, 53, null);
    }

    @Test
    public void exitDialogModes() {
        // mode 0 (opened from the menu): back leaves, confirm asks again in mode 1
        StoryController.mode = 0;
        assertEquals(0, exitKey(-7));
        assertEquals(0, StoryController.mode);
        assertEquals(-1, exitKey(-6));
        assertEquals(1, StoryController.mode);
        // mode 1: back returns to the menu in mode 0, confirm quits
        assertEquals(0, exitKey(-7));
        assertEquals(0, StoryController.mode);
        assertEquals(-1, exitKey(53));
        assertEquals(1, exitKey(8));
        // mode 2 (opened from the options page): confirm quits, back returns 2; other keys stay
        StoryController.mode = 2;
        assertEquals(-1, exitKey(50));
        assertEquals(1, exitKey(-6));
        assertEquals(2, exitKey(-7));
        assertEquals(2, StoryController.mode);
    }

    @Test
    public void optionsPage() {
        assertEquals(0, optionsKey(-6));
        assertEquals(-1, optionsKey(56));
        assertEquals(-1, optionsKey(6));
        assertEquals(1, optionsKey(53));
        // a pick starts the page again at row 0; back always returns to the menu
        assertEquals(-1, optionsKey(6));
        assertEquals(-1, optionsKey(1));
        assertEquals(0, optionsKey(8));
        assertEquals(-1, optionsKey(56));
        assertEquals(0, optionsKey(-7));
        assertEquals(0, optionsKey(-6));
    }
}
