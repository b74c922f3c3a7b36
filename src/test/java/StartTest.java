/*
 * Walks the start of the game: the boot screens, the wrap-around of the title menu, and a new game
 * through intro and loading into play and back to the title. It reads MainScreen's private state
 * through TestDevice.get, and it samples the painted screen with pixel().
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start: boot screens, the title menu, a new game through loading, and back to the title. */
public class StartTest {

    @Test
    public void bootShowsLogoThenSplashThenTitle() {
        GameContext game = TestDevice.start();
        // With flashPending set, entering the title first plays the boot screens.
        MainScreen.flashPending = true;
        GameContext.changeState((byte) 2);
        TestDevice.frames(10);
        assertEquals(Byte.valueOf((byte) 0), TestDevice.get(game.mainScreen, "state"));
        // After 10 frames the top-left pixel is white, and after 30 it is black.
        assertEquals(0xffffff, pixel());
        TestDevice.frames(20);
        assertEquals(0, pixel());
        // By 63 frames the title menu (state 3) is up and flashPending is cleared, so a second
        // entry skips the boot screens.
        TestDevice.frames(33);
        assertEquals(2, game.state);
        assertEquals(Byte.valueOf((byte) 3), TestDevice.get(game.mainScreen, "state"));
        assertFalse(MainScreen.flashPending);
        GameContext.changeState((byte) 2);
        TestDevice.frames(1);
        assertEquals(Byte.valueOf((byte) 3), TestDevice.get(game.mainScreen, "state"));
    }

    private static int pixel() {
        int[] rgb = new int[1];
        TestDevice.screen.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The mask drops the alpha byte so that only RGB is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void firstKeyEndsPromptThenEntriesWrap() {
        GameContext game = TestDevice.start();
        GameContext.changeState((byte) 2);
        TestDevice.frames(2);
        MainScreen title = game.mainScreen;
        // The first key only dismisses the prompt and leaves entry 0 selected.
        TestDevice.press(52);
        assertTrue(title.promptDismissed);
        assertEquals(0, title.selectIndex);
        // Key 2 steps back from 0 and wraps to 6. Then 54 wraps 6 to 0, and 5 moves on to 1.
        TestDevice.press(2);
        assertEquals(6, title.selectIndex);
        TestDevice.press(54);
        TestDevice.press(5);
        assertEquals(1, title.selectIndex);
    }

    @Test
    public void newGameGoesThroughIntroAndLoadingIntoLevel12AndBack() {
        GameContext game = TestDevice.start();
        TestDevice.title();
        TestDevice.press(53);
        int frames = 0;
        // Capped at 1000 frames so that a load which never ends fails the asserts instead of
        // hanging.
        while (game.state == 2 && frames++ < 1000) {
            TestDevice.frames(1);
        }
        assertEquals(3, game.state);
        // Loading ran all its steps and placed the hero at tile (18, 20).
        assertEquals(GameContext.LOADING_STEPS, game.loadingStep);
        assertEquals(12, game.screen.levelId);
        assertEquals(18 * 16, game.player.getX(0));
        assertEquals(20 * 16, game.player.getY(0));
        TestDevice.frames(25);
        // From the system menu, four rows down and two -6 presses return to the title, and the
        // level screen is released.
        TestDevice.press(-6);
        for (int i = 0; i < 4; i++) {
            TestDevice.press(56);
        }
        TestDevice.press(-6);
        TestDevice.press(-6);
        TestDevice.frames(1);
        assertEquals(2, game.state);
        assertNull(game.screen);
    }
}
