/*
 * Drives the in-game pause menu, the system menu, saving and reloading, and the two-choice panel
 * by sending key codes and frames through TestDevice, then asserts on the fields of GameScreen,
 * PlayerActor and the story. Each test first calls start(), which builds a new game and caches its
 * context, screen and hero in static fields that the helpers also use. page() opens the menu and
 * turns it to a given page. live() counts the entries in an actor pool that are not dead, so the
 * save test can check that a reload restores the same population. GameScreen.state is static, and
 * some tests set it directly to open a panel without the game reaching it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import engine.core.data.MissionData;

/** The pause menu's pages, the system menu, saving and the two-choice panel. */
public class MenuTest {

    /**
     * These are reassigned by start() at the head of every test because TestDevice keeps one game
     * per JVM, so a value left by an earlier test must not be relied on.
     */
    static GameContext game;
    static GameScreen screen;
    static PlayerActor hero;

    static void start() {
        game = TestDevice.newGame();
        screen = game.screen;
        hero = game.player;
    }

    /** Opens the pause menu on page n. */
    static void page(int n) {
        // The first press opens the menu, and three frames let its slide finish (fadeStep reaches
        // 3 after three frames, as the first test checks). Each press of 54 then turns one page
        // forward, so page(2) lands on the item page.
        TestDevice.press(-7);
        TestDevice.frames(3);
        for (int i = 0; i < n; i++) {
            TestDevice.press(54);
        }
    }

    @Test
    public void pauseMenuSlidesOpenTurnsPagesAndSlidesShut() {
        start();
        TestDevice.press(-7);
        // Straight after the press, state is already 1 while fadeStep is still below 3, so the
        // menu counts as open during its slide.
        assertEquals(1, GameScreen.state);
        assertTrue(screen.fadeStep < 3);
        TestDevice.frames(3);
        assertEquals(3, screen.fadeStep);
        TestDevice.press(54);
        TestDevice.press(54);
        assertEquals(screen.itemMenuOption, screen.optionMode);
        // Key 52 turns back one page, from the item page to the skill page.
        TestDevice.press(52);
        assertEquals(screen.skillMenuOption, screen.optionMode);
        TestDevice.press(-7);
        // Closing also slides, and state only returns to 0 after four more frames.
        TestDevice.frames(4);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void skillsGoIntoTheRingOneSlotEach() {
        start();
        // The counter is raised before the page is built, so the down press below has a row 1 to
        // land on.
        hero.counters[PlayerActor.COUNTER_ITEM_COUNT] = 2;
        page(1);
        TestDevice.press(53);
        TestDevice.press(56);
        assertEquals(1, screen.menuIndex);
        // One frame is enough to draw the highlighted row's text into the text panel.
        TestDevice.frames(1);
        assertFalse(game.textPanel.isEmpty());
        // Pick the skill on row 1, move one slot right with 54, and place it, which puts skill 1
        // into ring slot 1.
        TestDevice.press(53);
        TestDevice.press(54);
        TestDevice.press(53);
        assertEquals(1, hero.ringSlots[1]);
        // Placing the same skill into slot 0 also clears slot 1 to -1, so a skill holds at most
        // one slot.
        TestDevice.press(53);
        TestDevice.press(52);
        TestDevice.press(53);
        assertEquals(1, hero.ringSlots[0]);
        assertEquals(-1, hero.ringSlots[1]);
    }

    @Test
    public void bagUsesSellsAndFuses() {
        start();
        page(2);
        // With an empty bag the item view stays shut, and a message goes to the story text
        // instead.
        TestDevice.press(53);
        assertFalse(screen.itemOpen);
        assertEquals("\u6ca1\u6709\u7269\u54c1", game.story.text);
        screen.recipeBook.add(12, 1);
        screen.recipeBook.add(13, 1);
        screen.recipeBook.add(5, 1);
        TestDevice.press(53);
        assertTrue(screen.itemOpen);
        // The first action on row 0 takes the entries from three down to two and leaves item 0 at
        // row 1.
        TestDevice.press(53);
        TestDevice.press(53);
        assertEquals(2, screen.recipeBook.getCount());
        assertEquals(0, screen.recipeBook.itemAt(1));
        TestDevice.press(56);
        assertEquals(0, screen.recipeBook.getSelected());
        // Using the selected item raises max HP to 18.
        TestDevice.press(53);
        TestDevice.press(53);
        assertEquals(18, hero.counters[PlayerActor.COUNTER_MAX_HP]);
        int gold = hero.counters[PlayerActor.COUNTER_GOLD];
        // Key 54 moves to the second action, which sells the item for 60 gold. The bag empties and
        // the item view closes once nothing is left.
        TestDevice.press(53);
        TestDevice.press(54);
        TestDevice.press(53);
        assertEquals(gold + 60, hero.counters[PlayerActor.COUNTER_GOLD]);
        assertEquals(0, screen.recipeBook.getCount());
        assertFalse(screen.itemOpen);
        // At 48 max HP, upgradeRecipe leaves the value as it is and puts a different message in
        // the story text.
        hero.counters[PlayerActor.COUNTER_MAX_HP] = 48;
        screen.recipeBook.add(0, 1);
        screen.upgradeRecipe();
        assertEquals(48, hero.counters[PlayerActor.COUNTER_MAX_HP]);
        assertEquals("\u4e0a\u9650\u5df2\u6ee1", game.story.text);
    }

    @Test
    public void missionPageShowsTheCurrentMission() {
        start();
        page(3);
        assertEquals(screen.missionMenuOption, screen.optionMode);
        // At the start of a new game, mission slot 0 holds the first mission's text.
        assertEquals("\u4e0a\u5343\u5c71", screen.missionTexts[0]);
        TestDevice.frames(1);
        assertFalse(game.textPanel.isEmpty());
    }

    @Test
    public void systemMenuSavesAndTheTitleContinuesTheSave() throws Exception {
        start();
        // The store is deleted so the save starts from nothing. The exception is swallowed because
        // RecordStore throws when no store exists yet.
        try {
            RecordStore.deleteRecordStore(Hud.STORE);
        } catch (Exception e) {
        }
        game.storage.load(100);
        assertEquals(0, game.progress);
        // The number of live actors before the save, compared after the reload.
        int actors = live(game.monsters) + live(game.objects);
        // Stepping onto tile (18, 24) starts a mission sequence. Key 48 advances it at most 20
        // times, until the story stops waiting.
        hero.setPosition(0, 18 * 16, 24 * 16);
        TestDevice.frames(2);
        for (int i = 0; i < 20 && game.story.waiting; i++) {
            TestDevice.press(48);
            TestDevice.frames(2);
        }
        // Kept so it can be compared with the mission text after the reload.
        String mission = screen.missionTexts[0];
        // These values are what the save must bring back: position tile (10, 23), 9 HP, 321 gold
        // and two of item 7.
        hero.setPosition(0, 10 * 16, 23 * 16);
        hero.counters[PlayerActor.COUNTER_HP] = 9;
        hero.counters[PlayerActor.COUNTER_GOLD] = 321;
        screen.recipeBook.add(7, 2);
        // Key -6 opens the system menu. One row down is the save entry, and picking it shows the
        // success message.
        TestDevice.press(-6);
        TestDevice.press(56);
        TestDevice.press(53);
        assertEquals("\u4fdd\u5b58\u6210\u529f", game.story.text);
        // Two rows further down is the sound toggle. soundOn is static and shared by every test,
        // so it is forced back off afterwards.
        TestDevice.press(56);
        TestDevice.press(56);
        boolean sound = GameContext.soundOn;
        TestDevice.press(53);
        assertEquals(!sound, GameContext.soundOn);
        GameContext.soundOn = false;
        // The next row leads back to the title. After the first pick the game is still in state 3,
        // and the confirming press plus one frame moves it to state 2.
        TestDevice.press(56);
        TestDevice.press(53);
        assertEquals(3, game.state);
        TestDevice.press(53);
        TestDevice.frames(1);
        assertEquals(2, game.state);
        // as after a restart of the phone, no mission table is read yet
        Field path = MissionData.class.getDeclaredField("loadedPath");
        // Clearing loadedPath and emptying ids makes the reload read the mission table itself
        // instead of reusing the cached one.
        path.setAccessible(true);
        path.set(null, null);
        Field ids = MissionData.class.getDeclaredField("ids");
        ids.setAccessible(true);
        ids.set(null, new int[0]);
        MainScreen title = TestDevice.title();
        // One step to the next title entry, then a pick; two frames later the saved game is
        // running again in state 3.
        TestDevice.press(54);
        TestDevice.press(53);
        TestDevice.frames(2);
        assertEquals(3, game.state);
        assertEquals(12, game.screen.levelId);
        assertEquals(10 * 16, game.player.getX(0));
        assertEquals(23 * 16, game.player.getY(0));
        assertEquals(9, game.player.counters[PlayerActor.COUNTER_HP]);
        assertEquals(321, game.player.counters[PlayerActor.COUNTER_GOLD]);
        assertEquals(2, game.screen.recipeBook.countAt(0));
        assertEquals(actors, live(game.monsters) + live(game.objects));
        assertTrue(game.monsters.indexOf((short) 3) >= 0);
        assertEquals(mission, game.screen.missionTexts[0]);
        // The tile that started the mission no longer starts a sequence, which shows the mission's
        // progress was saved.
        game.player.setPosition(0, 18 * 16, 24 * 16);
        TestDevice.frames(2);
        assertFalse(game.story.waiting);
        int master = game.monsters.indexOf((short) 3);
        // Standing one tile (16 px) below monster 3 and pressing 53 starts a talk, so that NPC
        // still reacts after the reload.
        game.player.setPosition(0, game.monsters.getX(master), game.monsters.getY(master) + 16);
        TestDevice.frames(1);
        TestDevice.press(53);
        TestDevice.frames(1);
        assertTrue(game.story.waiting);
    }

    /**
     * Walks every index of the pool and counts those that isDead rejects. An empty pool gives 0.
     */
    static int live(engine.core.PlayerState pool) {
        int n = 0;
        for (int i = 0; i < pool.count(); i++) {
            if (!pool.isDead(i)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void savingIsRefusedOnTheListedLevels() {
        start();
        // Setting levelId directly to 10 makes the save entry refuse, with its own message.
        screen.levelId = 10;
        TestDevice.press(-6);
        TestDevice.press(56);
        TestDevice.press(53);
        assertEquals("\u65e0\u6cd5\u4fdd\u5b58", game.story.text);
    }

    @Test
    public void twoChoicePanelHealsOrPlaysThePaidPlotForGold() {
        start();
        // Setting state 6 opens the panel directly. With lastSayId 10 and the new game's gold, the
        // first choice is refused and HP stays at 3.
        hero.counters[PlayerActor.COUNTER_HP] = 3;
        hero.lastSayId = 10;
        GameScreen.state = 6;
        TestDevice.press(53);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3", game.story.text);
        assertEquals(3, hero.counters[PlayerActor.COUNTER_HP]);
        // With 60 gold the same choice heals to 15 and costs 50, which leaves 10.
        hero.counters[PlayerActor.COUNTER_GOLD] = 60;
        GameScreen.state = 6;
        TestDevice.press(53);
        assertEquals(15, hero.counters[PlayerActor.COUNTER_HP]);
        assertEquals(10, hero.counters[PlayerActor.COUNTER_GOLD]);
        // With lastSayId 9 the first choice costs all 100 gold and closes the panel to state 0,
        // and the next frame starts a story sequence.
        hero.lastSayId = 9;
        hero.counters[PlayerActor.COUNTER_GOLD] = 100;
        GameScreen.state = 6;
        TestDevice.press(53);
        assertEquals(0, hero.counters[PlayerActor.COUNTER_GOLD]);
        assertEquals(0, GameScreen.state);
        TestDevice.frames(1);
        assertTrue(game.story.waiting);
        GameScreen.state = 6;
        // Key 56 moves to the second choice, and picking it closes the panel without either
        // effect.
        TestDevice.press(56);
        TestDevice.press(53);
        assertEquals(0, GameScreen.state);
    }
}
