/*
 * Checks the title menu's entries by their values in MainScreen.sequence, not by their positions.
 * choose() moves the selection with key 54 until that value is selected and then picks it. state()
 * reads MainScreen's private state byte through reflection, so each test can assert which screen
 * the title moved to.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The title's entries: continue, gallery, options and exit, sound. */
public class TitleTest {

    static GameContext game;
    /**
     * Counts the calls to quit() on the CMidlet that the exit test installs.
     */
    static int quits;

    static Byte state() {
        return (Byte) TestDevice.get(game.mainScreen, "state");
    }

    /** Selects entry value `entry` on the title menu. */
    static MainScreen choose(int entry) {
        game = TestDevice.start();
        MainScreen title = TestDevice.title();
        // Loops without end if the value is not in sequence.
        while (title.sequence[title.selectIndex] != entry) {
            TestDevice.press(54);
        }
        TestDevice.press(53);
        return title;
    }

    @Test
    public void continueWithNoSaveStartsTheIntro() throws Exception {
        // The store is removed so that continue finds no save. RecordStore throws when no store
        // exists, so the exception is swallowed.
        try {
            RecordStore.deleteRecordStore(Hud.STORE);
        } catch (Exception e) {
        }
        choose(1);
        assertEquals(Byte.valueOf((byte) 10), state());
        assertFalse(game.resumed);
    }

    @Test
    public void galleryWrapsOverSevenHeroes() {
        MainScreen title = choose(2);
        assertEquals(Byte.valueOf((byte) 5), state());
        // Key 50 from hero 0 wraps to 6. Two forward steps from 6 wrap through 0 to 1.
        TestDevice.press(50);
        assertEquals(6, title.subIndex);
        TestDevice.press(6);
        TestDevice.press(56);
        assertEquals(1, title.subIndex);
        TestDevice.press(-7);
        assertEquals(Byte.valueOf((byte) 3), state());
    }

    @Test
    public void optionsAndExitDialogFollowTheTable() {
        choose(6);
        assertEquals(Byte.valueOf((byte) 7), state());
        TestDevice.press(-7);
        assertEquals(Byte.valueOf((byte) 3), state());
        choose(6);
        // The options page's second row opens the exit dialog (state 12) in mode 2, and back
        // returns to the title with mode reset to 0.
        TestDevice.press(56);
        TestDevice.press(53);
        assertEquals(Byte.valueOf((byte) 12), state());
        assertEquals(2, StoryController.mode);
        TestDevice.press(-7);
        assertEquals(Byte.valueOf((byte) 3), state());
        assertEquals(0, StoryController.mode);
        choose(5);
        assertEquals(Byte.valueOf((byte) 12), state());
        TestDevice.press(-7);
        assertEquals(Byte.valueOf((byte) 3), state());
        choose(5);
        // A CMidlet whose quit only counts replaces the real one. The first confirm moves the
        // dialog to mode 1, and the second quits once.
        game.mainScreen.initialize(game, new CMidlet() {
            public void quit() {
                quits++;
            }
        });
        TestDevice.press(53);
        assertEquals(1, StoryController.mode);
        TestDevice.press(53);
        assertEquals(1, quits);
    }

    @Test
    public void soundEntryTogglesTheMusic() {
        boolean sound = GameContext.soundOn;
        choose(4);
        assertEquals(!sound, GameContext.soundOn);
        TestDevice.press(53);
        assertEquals(sound, GameContext.soundOn);
        // soundOn is static and shared by all tests, so it is forced back off.
        GameContext.soundOn = false;
    }
}
