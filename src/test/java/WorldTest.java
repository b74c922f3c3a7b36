/*
 * Drives whole levels through TestDevice: each test loads a level with level(n), places or walks
 * the hero, steps frames and checks screen, story and monster state. The static fields are shared
 * with ActorsTest, so its use and strikeAndKill helpers act on the same game, and level must run
 * before any of them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The levels past 17: the tips on the way, the pillar gate of the dark shaft, a boss of the way. */
public class WorldTest {

    static GameContext game;
    static PlayerActor hero;
    static GameScreen2 story;

    static void level(int n) {
        game = TestDevice.newGame();
        hero = game.player;
        story = game.story;
        game.screen.levelId = (byte) n;
        game.screen.lastLevelId = 0;
        game.screen.loadLevel();
        TestDevice.frames(20);
        // ActorsTest's helpers act on this game
        ActorsTest.game = game;
        ActorsTest.hero = hero;
        ActorsTest.objects = game.objects;
    }

    /** Key 0 until the running sequence ends. */
    static void readToTheEnd() {
        // At most 20 presses, so a sequence that never ends fails the assertion instead of hanging
        // the test.
        for (int i = 0; i < 20 && story.waiting; i++) {
            TestDevice.press(48);
            TestDevice.frames(2);
        }
        assertFalse(story.waiting);
    }

    /** Walks from two tiles beside tile (x, y) into it, with key 6 (right) or 4 (left). */
    static void walkInto(int x, int y, int key) {
        hero.stunFrames = -1;
        // Key code 54 is the character '6', so the hero starts two tiles left of the target,
        // otherwise two tiles right; with 16 pixels a tile, walkInto(29, 14, 54) starts at (432,
        // 224).
        hero.setPosition(0, (key == 54 ? x - 2 : x + 2) * 16, y * 16);
        TestDevice.frames(1);
        game.keyPressed(key);
        TestDevice.frames(14);
        game.keyReleased(key);
        TestDevice.frames(1);
    }

    @Test
    public void tipsPlayOnceEachInOrderOnTheWayFromLevel17() {
        level(17);
        // levels[i] is the level reached by walking right into tile exits[i] of the level before
        // it, starting from level 17.
        int[] levels = {58, 59, 25, 27, 28, 30, 26};
        int[][] exits = {{29, 14}, {11, 49}, {15, 5}, {15, 4}, {15, 3}, {15, 7}, {21, 1}};
        Object tip = null;
        for (int i = 0; i < levels.length; i++) {
            walkInto(exits[i][0], exits[i][1], 54);
            assertEquals(levels[i], game.screen.levelId);
            // The tip step rises by one per crossing but stops at 6: on the seventh crossing (i =
            // 6), Math.min(7, 6) gives 6.
            assertEquals(Math.min(i + 1, 6), hero.counters[PlayerActor.COUNTER_TIP_STEP]);
            if (i == 0) {
                // Only the first crossing checks the story text, compared literally.
                assertEquals("\u77f3\u67f1\u5c01\u4f4f\u4e86\u53bb\u8def", story.text);
            }
            // Each of the first six crossings opens a tip whose text differs from the previous one
            // and starts with the shown prefix; the crossing into level 26 opens none.
            if (i < 6) {
                assertTrue(story.waiting);
                assertNotEquals(tip, TestDevice.get(game.textPanel, "text"));
                tip = TestDevice.get(game.textPanel, "text");
                assertTrue(tip.toString().startsWith("\u63d0\u793a"));
                readToTheEnd();
            }
        }
        // Walking left from level 26 back into level 30 must not replay a tip: the story stays
        // idle and the step stays at 6.
        walkInto(0, 7, 52);
        assertEquals(30, game.screen.levelId);
        TestDevice.frames(1);
        assertFalse(story.waiting);
        assertEquals(6, hero.counters[PlayerActor.COUNTER_TIP_STEP]);
    }

    @Test
    public void fourSwitchesUnderTheMarkerSinkThePillarsOfTheDarkShaft() {
        level(58);
        readToTheEnd();
        EnemyAgent objects = game.objects;
        assertFalse(game.screen.mapShowing);
        // Standing on tile (5, 19) of level 58 shows the map from the next frame.
        hero.setPosition(0, 5 * 16, 19 * 16);
        TestDevice.frames(1);
        assertTrue(game.screen.mapShowing);
        // facing 0 passes offsets -48 and 56, facing 1 passes 48 and 50; for i = 1 this is use(21,
        // 0, 48, 50).
        int[] facing = {0, 1, 0, 1};
        for (int i = 0; i < 4; i++) {
            ActorsTest.use(20 + i, 0, facing[i] == 0 ? -48 : 48, facing[i] == 0 ? 56 : 50);
            assertEquals(i + 1, game.screen.mapPhase);
            // Each switch raises mapPhase by one and sets the box width of object 10 + i to zero.
            assertEquals(0, objects.getBoxWidth(objects.indexOf((short) (10 + i))));
        }
        // After the fourth switch the map is closing; 90 frames later it is done and hidden.
        assertTrue(game.screen.mapClosing);
        assertEquals("\u77f3\u67f1\u7f13\u7f13\u6c89\u5165\u4e86\u5730\u4e0b", story.text);
        TestDevice.frames(90);
        assertTrue(game.screen.mapDone);
        assertFalse(game.screen.mapShowing);
    }

    @Test
    public void rushBossChasesHurtsTheHeroTakesDamageAndDiesWithItsScript() {
        level(28);
        MonsterActor monsters = game.monsters;
        int b = monsters.indexOf((short) 0);
        assertTrue(game.screen.bossBarShown);
        hero.setPosition(0, 3 * 16, 7 * 16);
        int hp = hero.counters[PlayerActor.COUNTER_HP];
        // Waits at most 40 frames and stops at the first frame in which the hero's HP changes.
        for (int i = 0; i < 40 && hero.counters[PlayerActor.COUNTER_HP] == hp; i++) {
            TestDevice.frames(1);
        }
        // The boss is in action 6 when the hit lands, and exactly one HP is lost.
        assertEquals(6, monsters.action(b));
        assertEquals(hp - 1, hero.counters[PlayerActor.COUNTER_HP]);
        ActorsTest.strikeAndKill(b);
        assertEquals(4, hero.counters[PlayerActor.COUNTER_ITEM_COUNT]);
    }

    @Test
    public void summonerCallsDecoysAndTheRushChasesAgainAfterItsCharge() {
        level(30);
        hero.setPosition(0, 8 * 16, 19 * 16);
        int decoys = 0;
        // Waits up to 200 frames for a living monster of kind 23; HP is set back to 15 each frame
        // so the hero lasts the whole wait.
        for (int i = 0; i < 200 && decoys == 0; i++) {
            TestDevice.frames(1);
            hero.counters[PlayerActor.COUNTER_HP] = 15;
            for (int k = 0; k < game.monsters.count(); k++) {
                if (!game.monsters.isDead(k) && game.monsters.kind(k) == 23) {
                    decoys++;
                }
            }
        }
        assertTrue(decoys > 0);
        // level builds a new game, so the boss of level 28 starts fresh here.
        level(28);
        int b = game.monsters.indexOf((short) 0);
        hero.setPosition(0, 3 * 16, 7 * 16);
        boolean charged = false;
        // Runs up to 300 frames until action 10 has been seen and action 6 follows; the |= keeps
        // charged true once action 10 appears.
        for (int i = 0; i < 300 && !(charged && game.monsters.action(b) == 6); i++) {
            TestDevice.frames(1);
            hero.counters[PlayerActor.COUNTER_HP] = 15;
            charged |= game.monsters.action(b) == 10;
        }
        assertTrue(charged);
        assertEquals(6, game.monsters.action(b));
    }
}
