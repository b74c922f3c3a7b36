/*
 * Checks the level map in a fresh game at level 12: camera clamping, exits between levels 12 and
 * 17, the save reminder and water reset, refused saving on rails, the map page and the collision
 * sides. Each test calls start() for a new game. hold() presses a key for n frames and adds one
 * frame after release, so positions and texts have settled when they are read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import engine.map.Camera;

/** The map of the levels: the camera, exits, special tiles, saving on rails and the minimap. */
public class MapTest {

    static GameContext game;
    static PlayerActor hero;

    static void start() {
        game = TestDevice.newGame();
        hero = game.player;
    }

    /** Holds a key for n frames. */
    static void hold(int key, int n) {
        game.keyPressed(key);
        TestDevice.frames(n);
        game.keyReleased(key);
        TestDevice.frames(1);
    }

    @Test
    public void cameraFollowsTheHeroAndStaysInTheMap() {
        start();
        assertNotNull(Overlay.image);
        // At the start the camera x is 18 × 16 - 120 = 168, half the 240-pixel screen width left
        // of x = 288.
        assertEquals(18 * 16 - 120, Camera.getX());
        // Near the top-left corner the camera clamps to 0; near tile (28, 28) it clamps to the map
        // size less the 240 × 320 screen, and toScreenX subtracts the camera x.
        hero.setPosition(0, 2 * 16, 2 * 16);
        TestDevice.frames(1);
        assertEquals(0, Camera.getX());
        assertEquals(0, Camera.getY());
        hero.setPosition(0, 28 * 16, 28 * 16);
        TestDevice.frames(1);
        assertEquals(Camera.mapWidth() - 240, Camera.getX());
        assertEquals(Camera.mapHeight() - 320, Camera.getY());
        assertEquals(28 * 16 - Camera.getX(), Camera.toScreenX(hero.getX(0)));
    }

    @Test
    public void exitsLeadToTheNextLevelAndBackOnlyWhenApproachedRightAndOpen() {
        start();
        // Walking in with -3 and -4 and then being put at x = 464 facing the other way does not
        // change the level.
        hero.setPosition(0, 27 * 16, 14 * 16);
        hold(-3, 2);
        hold(-4, 1);
        hero.setFlip(0, true);
        hero.setPosition(0, 29 * 16, 14 * 16);
        TestDevice.frames(1);
        assertEquals(12, game.screen.levelId);
        hero.setPosition(0, 27 * 16, 14 * 16);
        // While taskKeyA is false, walking into the exit shows the refusal text and stays on level
        // 12; once it is true, the hero enters level 17 at (32, 224), and 14 frames of -3 take him
        // back to x = 432 on level 12.
        game.screen.taskKeyA = false;
        hold(-4, 12);
        assertEquals(12, game.screen.levelId);
        assertEquals("\u65e0\u6cd5\u8fdb\u5165", game.story.text);
        hero.setPosition(0, 27 * 16, 14 * 16);
        TestDevice.frames(1);
        game.screen.taskKeyA = true;
        hold(-4, 12);
        assertEquals(17, game.screen.levelId);
        assertEquals(1, game.screen.cloudInfo[0][0]);
        assertEquals(2 * 16, hero.getX(0));
        assertEquals(14 * 16, hero.getY(0));
        hold(-3, 14);
        assertEquals(12, game.screen.levelId);
        assertEquals(27 * 16, hero.getX(0));
    }

    @Test
    public void saveReminderShowsOnceAndWaterPutsTheHeroBack() {
        start();
        // The reminder shows the first time he walks with key 52 and not again after walking 54
        // and 52.
        hold(52, 8);
        assertTrue(game.story.showText);
        assertEquals("\u6ce8\u610f\u4fdd\u5b58", game.story.text);
        game.story.showText = false;
        hold(54, 8);
        hold(52, 8);
        assertFalse(game.story.showText);
        // Walking from tile (3, 5) into water blocks him, and ten frames later he is put back at
        // (288, 320).
        hero.setPosition(0, 3 * 16, 5 * 16);
        hold(-4, 7);
        assertEquals(hero.stateBlocked, hero.getState(0));
        TestDevice.frames(10);
        assertEquals(18 * 16, hero.getX(0));
        assertEquals(20 * 16, hero.getY(0));
    }

    @Test
    public void savingOnRailsIsRefused() {
        start();
        // At tile (20, 22) the save chosen from the -6 menu is refused; the text stays for 8
        // frames and is gone on the 9th.
        hero.setPosition(0, 20 * 16, 22 * 16);
        TestDevice.press(-6);
        TestDevice.frames(4);
        TestDevice.press(56);
        TestDevice.press(53);
        assertEquals("\u8f68\u9053\u4e2d\u65e0\u6cd5\u4fdd\u5b58", game.story.text);
        TestDevice.frames(8);
        assertTrue(game.story.showText);
        TestDevice.frames(1);
        assertFalse(game.story.showText);
    }

    @Test
    public void mapPageShowsTheMinimapOrTheRegionGrid() {
        start();
        // Key 57 opens menu state 1 on the map option; level 12 shows no minimap, and level 19
        // shows one after resetLevelState.
        TestDevice.press(57);
        TestDevice.frames(4);
        assertEquals(1, GameScreen.state);
        assertEquals(game.screen.mapMenuOption, game.screen.optionMode);
        assertFalse(game.screen.mapVisible);
        game.screen.levelId = 19;
        game.screen.resetLevelState();
        assertTrue(game.screen.mapVisible);
        TestDevice.frames(1);
    }

    @Test
    public void collisionReportsTheBlockedSide() {
        start();
        // collide returns the blocked side: moving left at the left edge gives 3, up at the top 1,
        // right at x 452 to 464 gives 4, and down at the bottom 2.
        assertEquals(3, FrameDrawer.collide(hero, 0, 16, 32, 28, 44, -3, 0, 1, 3));
        assertEquals(1, FrameDrawer.collide(hero, 0, 32, 16, 44, 28, 0, -3, 1, 3));
        assertEquals(4, FrameDrawer.collide(hero, 0, 452, 32, 464, 44, 3, 0, 1, 3));
        assertEquals(2, FrameDrawer.collide(hero, 0, 32, 452, 44, 464, 0, 3, 1, 3));
        int x = hero.getX(0);
        // With nothing in the way it returns 0 and moves the hero by the step, here x + 3.
        assertEquals(0, FrameDrawer.collide(hero, 0, 64, 64, 76, 76, 3, 0, 1, 3));
        assertEquals(x + 3, hero.getX(0));
        // The same box at tile (3, 5) passes with a last argument of 3 and is blocked with 2.
        assertEquals(0, FrameDrawer.collide(hero, 0, 3 * 16 + 2, 5 * 16, 3 * 16 + 14, 5 * 16 + 12, 3, 0, 1, 3));
        assertEquals(4, FrameDrawer.collide(hero, 0, 3 * 16 + 2, 5 * 16, 3 * 16 + 14, 5 * 16 + 12, 3, 0, 1, 2));
        // findExit at (464, 240) gives target level 17 with (0, 0); one tile to the left there is
        // no exit, and -1 is the first element.
        assertArrayEquals(new short[] {17, 0, 0}, Camera.findExit(29 * 16, 15 * 16));
        assertEquals(-1, Camera.findExit(28 * 16, 15 * 16)[0]);
        assertEquals(2, Camera.getExit((byte) 0)[4]);
    }
}
