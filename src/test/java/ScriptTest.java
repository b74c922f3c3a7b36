/*
 * Checks NPC talk, the two ways a mission starts, the script commands of a test script, and the
 * two-phase showDialog, showTitle and showCaption steps of GameScreen2, each on a fresh game from
 * TestDevice.newGame. start() caches the game, hero and story in static fields. readToTheEnd()
 * drives a running sequence with key 48 until the story stops waiting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import engine.map.Camera;

/** NPC talk, missions and the script commands, through GameScreen2 (tips and pillars: WorldTest). */
public class ScriptTest {

    static GameContext game;
    static PlayerActor hero;
    static GameScreen2 story;

    static void start() {
        game = TestDevice.newGame();
        hero = game.player;
        story = game.story;
    }

    /** Key 0 until the running sequence ends. */
    static void readToTheEnd() {
        // The bound of 20 rounds keeps a sequence that never ends from hanging the test, and the
        // assert below turns that case into a failure.
        for (int i = 0; i < 20 && story.waiting; i++) {
            TestDevice.press(48);
            TestDevice.frames(2);
        }
        assertFalse(story.waiting);
    }

    @Test
    public void talkingToAnNpcRunsItsSayAndHoldsTheHero() {
        start();
        int npc = game.monsters.indexOf((short) 6);
        // The NPC with id 6 is found by id, and the hero is placed one tile (16 px) below it so
        // that key 53 talks to it.
        hero.setPosition(0, game.monsters.getX(npc), game.monsters.getY(npc) + 16);
        TestDevice.frames(1);
        TestDevice.press(53);
        TestDevice.frames(1);
        assertEquals(1, hero.lastSayId);
        assertTrue(story.loading);
        assertTrue(story.waiting);
        int y = hero.getY(0);
        // Holding key 56 for four frames leaves the hero's y unchanged, so movement is held while
        // the talk runs.
        game.keyPressed(56);
        TestDevice.frames(4);
        game.keyReleased(56);
        assertEquals(y, hero.getY(0));
        readToTheEnd();
        assertFalse(story.loading);
    }

    @Test
    public void missionsStartByTileAndByNpc() {
        start();
        // Entering tile (18, 24) starts the mission, and both the mission slot and the story text
        // end up with the same text.
        hero.setPosition(0, 18 * 16, 24 * 16);
        TestDevice.frames(2);
        assertTrue(story.loading);
        readToTheEnd();
        assertEquals("\u62dc\u89c1\u5e08\u5085", game.screen.missionTexts[0]);
        assertEquals("\u62dc\u89c1\u5e08\u5085", story.text);
        // Returning to the same tile does not start the sequence again.
        hero.setPosition(0, 18 * 16, 24 * 16);
        TestDevice.frames(2);
        assertFalse(story.waiting);
        int master = game.monsters.indexOf((short) 3);
        // Talking to NPC id 3 moves the mission on: slot 0 changes and slot 1 gains a second line.
        hero.setPosition(0, game.monsters.getX(master), game.monsters.getY(master) + 16);
        TestDevice.frames(1);
        TestDevice.press(53);
        TestDevice.frames(1);
        readToTheEnd();
        assertEquals("\u591c\u4e0a\u78a7\u4e91\u9876", game.screen.missionTexts[0]);
        assertTrue(game.screen.missionTexts[1].startsWith("\u6309\u7167"));
    }

    @Test
    public void commandsMoveShowSpawnLockAndDraw() {
        start();
        // Loads the cmd_test script and runs its "flags" sequence, which sets the locks, spawns
        // the monster with id -1, and starts flash, quake and text.
        story.loadFile("cmd_test");
        story.runSequence("flags");
        TestDevice.frames(3);
        assertTrue(game.screen.inputLocked);
        assertTrue(game.screen.dialogLocked);
        assertTrue(game.screen.wavesBlocked);
        assertEquals(35, game.monsters.getType(game.monsters.indexOf((short) -1)));
        assertTrue(game.effects.flashTicks > 0);
        assertTrue(game.effects.quakeTicks > 0);
        assertEquals(4, game.viewport.shakeDx);
        assertEquals("text", story.text);
        // After 40 frames, monster id 10 has moved to tile (22, 22); pixel positions are divided
        // by 16.
        TestDevice.frames(40);
        int m = game.monsters.indexOf((short) 10);
        assertEquals(22, game.monsters.getX(m) / 16);
        assertEquals(22, game.monsters.getY(m) / 16);
        // A monster with id 102 is spawned at tile (5, 5) before "view" runs.
        game.monsters.spawn(5 * 16, 5 * 16, (short) 102, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        story.runSequence("view");
        TestDevice.frames(40);
        assertEquals(0, Camera.getX());
        // Any one of the four view effects being active is accepted.
        assertTrue(story.heroZoom || story.heroScale > 100 || story.fadeInStarted || story.fadeOutStarted);
        TestDevice.frames(300);
        assertFalse(story.waiting);
        // At 5 frames the wait is still running, and by 15 frames it has set its text.
        story.runSequence("wait");
        TestDevice.frames(5);
        assertNotEquals("waited", story.text);
        TestDevice.frames(10);
        assertEquals("waited", story.text);
    }

    @Test
    public void dialogTitleAndCaptionAreTwoPhaseSteps() {
        start();
        // Each show call returns false until its two key presses have gone through. Id 33 also
        // returns false at first.
        assertFalse(story.showDialog(33, 1, 0, "a"));
        TestDevice.frames(1);
        assertFalse(story.showDialog(0, 1, 0, "a"));
        story.handleLoadKey(48);
        story.handleLoadKey(48);
        assertTrue(story.showDialog(0, 1, 0, "a"));
        assertFalse(story.showTitle("t"));
        story.handleTitleKey(48);
        story.handleTitleKey(48);
        assertTrue(story.showTitle("t"));
        assertFalse(story.showCaption("c"));
        // A key other than 48 does not complete the caption.
        assertFalse(story.handleCaptionKey(5));
        story.handleCaptionKey(48);
        story.handleCaptionKey(48);
        assertTrue(story.showCaption("c"));
    }
}
