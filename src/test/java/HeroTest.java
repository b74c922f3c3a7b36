/*
 * Checks the hero in a fresh game, driving him with key presses and TestDevice frames: walking and
 * walls, drawing, attacks, ring skills, item keys, talking and taking hits. It also checks the
 * slot pool and animation machinery of SpriteLayer and PlayerState on their own. Each test calls
 * start(), which replaces the static game and hero, so no test depends on another's state.
 * Monsters are found by spawn id through game.monsters.indexOf and moved into place with monsterAt
 * before the frames that should reach them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import engine.core.PlayerState;

/** The hero in level 12: walking, attacking, ring skills, items, talking and being hit. */
public class HeroTest {

    static GameContext game;
    static PlayerActor hero;

    static void start() {
        game = TestDevice.newGame();
        hero = game.player;
    }

    /** Puts monster id at (x, y) and returns its slot. */
    static int monsterAt(int id, int x, int y) {
        int slot = game.monsters.indexOf((short) id);
        game.monsters.setPosition(slot, x, y);
        return slot;
    }

    @Test
    public void walksWithArrowsAndDigitsUntilAWallAndStopsOnRelease() {
        start();
        int x = hero.getX(0);
        // Key 52 (digit 4) walks left with the hero mirrored; two frames after release he is idle
        // facing 2. Key -2 walks down, so y grows, facing 0 and not mirrored.
        game.keyPressed(52);
        TestDevice.frames(5);
        assertEquals(hero.walkFacing2, hero.getState(0));
        assertTrue(hero.isMirrored(0));
        assertTrue(hero.getX(0) < x);
        game.keyReleased(52);
        TestDevice.frames(2);
        assertEquals(hero.idleFacing2, hero.getState(0));
        int y = hero.getY(0);
        game.keyPressed(-2);
        TestDevice.frames(3);
        assertEquals(hero.walkFacing0, hero.getState(0));
        assertFalse(hero.isMirrored(0));
        assertTrue(hero.getY(0) > y);
        game.keyReleased(-2);
        // From tile (3, 23), holding -3 for 30 frames stops him at x = 15 against the wall.
        hero.setPosition(0, 3 * 16, 23 * 16);
        game.keyPressed(-3);
        TestDevice.frames(30);
        game.keyReleased(-3);
        assertEquals(15, hero.getX(0));
    }

    @Test
    public void heroIsDrawnWhileHeWalks() {
        start();
        game.keyPressed(-2);
        TestDevice.frames(3);
        assertEquals(hero.walkFacing0, hero.getState(0));
        // Copies the whole 240 × 320 screen and counts pixels of exactly one colour; 16 × 24 = 384
        // is the size of one full hero frame.
        int[] rgb = new int[240 * 320];
        TestDevice.screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        game.keyReleased(-2);
        int heroPixels = 0; // hero.png's colour under level 12's half-dark overlay
        for (int i = 0; i < rgb.length; i++) {
            heroPixels += (rgb[i] & 0xffffff) == 0x142d6e ? 1 : 0;
        }
        assertEquals(16 * 24, heroPixels);
    }

    @Test
    public void attackShowsItsEffectAndHurtsTheMonsterInItsBox() {
        start();
        // Key 53 starts the attack with an effect of type 205 in item slot 0; after two frames the
        // monster 16 pixels below has less than its 50 HP, and about twelve frames end the attack.
        int slot = monsterAt(10, hero.getX(0), hero.getY(0) + 16);
        TestDevice.press(53);
        assertEquals(hero.attackFacing0, hero.getState(0));
        assertFalse(game.screen.itemLayer.isDead(0));
        assertEquals(205, game.screen.itemLayer.getType(0));
        TestDevice.frames(2);
        assertTrue(game.monsters.statTable[slot][1] < 50);
        TestDevice.frames(10);
        assertEquals(hero.idleFacing0, hero.getState(0));
    }

    @Test
    public void holdingFireStepsIntoTheRingSkillsAndTheSpellDrawsItsBeam() {
        start();
        // Four items, with ring slots 0 and 3 filled. Holding 53 reaches weaponSlot1 (item slot 1
        // of type 204) after 7 frames and spellSlot1 after 10 more; then live sparks of type 208
        // are counted over 12 frames.
        hero.counters[PlayerActor.COUNTER_ITEM_COUNT] = 4;
        hero.ringSlots[0] = 0;
        hero.ringSlots[1] = 3;
        game.keyPressed(53);
        TestDevice.frames(7);
        assertEquals(hero.weaponSlot1, hero.getState(0));
        assertEquals(204, game.screen.itemLayer.getType(1));
        TestDevice.frames(10);
        assertEquals(hero.spellSlot1, hero.getState(0));
        int sparks = 0;
        for (int i = 0; i < 12; i++) {
            TestDevice.frames(1);
            for (int s = 0; s < game.effects.size(); s++) {
                if (!game.effects.isDead(s) && game.effects.getType(s) == 208) {
                    sparks++;
                }
            }
        }
        game.keyReleased(53);
        assertTrue(sparks > 0);
    }

    @Test
    public void itemKeysFlashGlowAndShoot() {
        start();
        // Flags 5, 6 and 7 enable the item keys 49, 51 and 55; key 49 starts the flash timer.
        hero.counters[PlayerActor.counterFlag5] = 1;
        hero.counters[PlayerActor.counterFlag6] = 1;
        hero.counters[PlayerActor.counterFlag7] = 1;
        TestDevice.press(49);
        assertTrue(game.effects.flashTimer > 0);
        int slot = game.monsters.indexOf((short) 10);
        TestDevice.press(51);
        // The glow takes exactly one HP from monster 10 within 31 frames.
        assertTrue(game.effects.glowTimer > 0);
        int hp = game.monsters.statTable[slot][1];
        TestDevice.frames(31);
        assertEquals(hp - 1, game.monsters.statTable[slot][1]);
        TestDevice.press(55);
        int shots = 0;
        // Key 55 fires eight shots of type 221 into the hero pool, none of them at the hero's own
        // position, and all are gone 12 frames later.
        for (int i = 0; i < hero.size(); i++) {
            if (!hero.isDead(i) && hero.getType(i) == 221) {
                assertTrue(hero.getX(i) != hero.getX(0) || hero.getY(i) != hero.getY(0));
                shots++;
            }
        }
        assertEquals(8, shots);
        TestDevice.frames(12);
        for (int i = 0; i < hero.size(); i++) {
            assertTrue(hero.isDead(i) || hero.getType(i) != 221);
        }
    }

    @Test
    public void talkingSendsABubble() {
        start();
        // counterTalk at 1 lets key 48 start talking; slot 0 is the hero, so the search for the
        // type-209 bubble starts at slot 1.
        hero.counters[PlayerActor.counterTalk] = 1;
        game.keyPressed(48);
        TestDevice.frames(1);
        assertEquals(hero.talkFacing0, hero.getState(0));
        TestDevice.frames(6);
        game.keyReleased(48);
        boolean bubble = false;
        for (int i = 1; i < hero.size(); i++) {
            bubble |= !hero.isDead(i) && hero.getType(i) == 209;
        }
        assertTrue(bubble);
    }

    @Test
    public void hitsTakeHpAndBlinkUntilGameOver() {
        start();
        // From a new game a hit takes 15 HP to 14 and sets 30 stun frames, which drop by one a
        // frame, so 25 are left after 5 frames.
        hero.takeHit();
        assertEquals(14, hero.counters[PlayerActor.COUNTER_HP]);
        assertEquals(30, hero.stunFrames);
        TestDevice.frames(5);
        assertEquals(25, hero.stunFrames);
        hero.counters[PlayerActor.COUNTER_HP] = 0;
        hero.takeHit();
        TestDevice.frames(1);
        assertEquals(5, GameScreen.state);
    }

    @Test
    public void slotsAreReusedStatesRestartAndTheEndHookRunsOnce() {
        start();
        SpriteLayer pool = game.messages;
        // Freeing slot a hides id 7 from indexOf, and the next spawn reuses slot a instead of
        // taking a new one.
        int a = pool.spawn(0, 0, (short) 201, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 7);
        int b = pool.spawn(0, 0, (short) 201, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 8);
        assertEquals(b, pool.indexOf((short) 8));
        pool.setFree(a, true);
        assertEquals(-1, pool.indexOf((short) 7));
        assertEquals(a, pool.spawn(0, 0, (short) 201, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 9));
        final int[] ends = new int[1];
        // onKeyRelease is overridden to count how many times the animation's end hook runs.
        PlayerState counted = new PlayerState(true) {
            public void onKeyRelease(int i) {
                ends[0]++;
            }
        };
        counted.setRange(2, (byte) 0);
        counted.spawn(0, 0, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, hero.attackFacing0, (short) 0);
        // Five updates stay inside the attack animation at step 2, without ending it; setState
        // restarts the step at 0.
        for (int i = 0; i < 5; i++) {
            counted.updateAnim(0);
        }
        assertEquals(0, ends[0]);
        assertEquals(2, counted.getAnimStep(0));
        counted.setState(0, hero.attackFacing0, 0);
        assertEquals(0, counted.getAnimStep(0));
        // Six updates run past the end: the hook runs exactly once and the state falls back to
        // idleFacing0.
        for (int i = 0; i < 6; i++) {
            counted.updateAnim(0);
        }
        assertEquals(1, ends[0]);
        assertEquals(hero.idleFacing0, counted.getState(0));
        counted.setState(0, hero.walkFacing2, 0);
        // Facing 2, the attack offset is 3 pixels, and flipping makes it -3.
        assertEquals(3, counted.attackOffsetX(0));
        counted.setFlip(0, true);
        assertEquals(-3, counted.attackOffsetX(0));
        counted.setState(0, hero.attackFacing2, 0);
        assertEquals(16 - 14 - 16, counted.bodyOffsetX(0));
        // The same box shifted by 10 on x is reported apart, while a shift of 9 on both axes
        // counts as overlapping.
        assertFalse(game.screen.boxOverlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertTrue(game.screen.boxOverlap(0, 0, 10, 10, 9, 9, 10, 10));
    }
}
