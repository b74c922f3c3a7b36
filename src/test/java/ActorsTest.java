/*
 * Runs a fresh game frame by frame through TestDevice and checks the actors by reading their
 * public state: wandering, hurting and dying monsters, pickups, the NPC marker, a chest, and level
 * 17's blocks, switches, lever, platform and boss. Each test first calls start(), which builds a
 * new game and caches the hero and monster pool in static fields. The level-17 tests go through
 * level17(), which reloads that level and then caches the object pool. The helpers hold, grab and
 * use build on one another, and each ends with spare frames so that moves and releases have landed
 * before the caller asserts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Monsters, pickups, NPCs and map objects at work in the shipped levels. */
public class ActorsTest {

    /**
     * These fields are shared by every test and are replaced only by start(), so a test that skips
     * start() would read the previous test's game.
     */
    static GameContext game;
    static PlayerActor hero;
    static MonsterActor monsters;

    static void start() {
        game = TestDevice.newGame();
        hero = game.player;
        monsters = game.monsters;
    }

    /**
     * Maps a spawn id to its slot in the monster pool; indexOf takes a short id, hence the cast.
     */
    static int slot(int id) {
        return monsters.indexOf((short) id);
    }

    @Test
    public void monsterWandersTurnsHurtsTakesDamageAndDies() {
        start();
        int m = slot(10);
        int x = monsters.getX(m);
        int y = monsters.getY(m);
        boolean moved = false;
        // Wandering need not begin on the first frame, so this allows up to 200 frames and stops
        // at the first change of position.
        for (int i = 0; i < 200 && !moved; i++) {
            TestDevice.frames(1);
            moved = monsters.getX(m) != x || monsters.getY(m) != y;
        }
        assertTrue(moved);
        // Tiles are 16 pixels, so the monster sits at tile (24, 12) with the hero 20 pixels above
        // it; HP is set to 15 and stunFrames to -1 so the coming hit is counted against a known
        // value.
        monsters.setPosition(m, 24 * 16, 12 * 16);
        hero.setPosition(0, 24 * 16, 12 * 16 - 20);
        hero.counters[PlayerActor.COUNTER_HP] = 15;
        hero.stunFrames = -1;
        // With its action timer at zero the monster chooses again on the next frame, and the hero
        // straight above gives direction 9 a weight of 50.
        monsters.actionTimers[m] = 0;
        TestDevice.frames(1);
        assertEquals(50, monsters.directionWeights[m][9]);
        // Forcing action 7 with the hero in reach costs exactly one HP, 15 to 14, and leaves the
        // hero in hitFacing1.
        monsters.setAction(m, 7, 0);
        TestDevice.frames(1);
        assertEquals(14, hero.counters[PlayerActor.COUNTER_HP]);
        assertEquals(hero.hitFacing1, hero.getState(0));
        hero.stunFrames = -1;
        // The hero attacks facing 0 with the monster 16 pixels below him; stat 1, the HP, must
        // fall below its starting 50, and at least three of the first 100 particles must be alive.
        hero.setState(0, hero.attackFacing0, 0);
        monsters.setAction(m, 0, 0);
        monsters.setPosition(m, hero.getX(0), hero.getY(0) + 16);
        TestDevice.frames(1);
        assertTrue(monsters.statTable[m][1] < 50);
        int particles = 0;
        for (int i = 0; i < 100; i++) {
            particles += game.screen.particleLife[i] > 0 ? 1 : 0;
        }
        assertTrue(particles >= 3);
        // With stat 1 at zero, the next frame kills the monster and leaves a live effect of type
        // 211.
        monsters.statTable[m][1] = 0;
        TestDevice.frames(1);
        assertTrue(monsters.isDead(m));
        boolean puff = false;
        for (int i = 0; i < game.effects.size(); i++) {
            puff |= !game.effects.isDead(i) && game.effects.getType(i) == 211;
        }
        assertTrue(puff);
    }

    @Test
    public void pickupsGiveWhatTheirActionSays() {
        start();
        hero.counters[PlayerActor.COUNTER_HP] = 10;
        int gold = hero.counters[PlayerActor.COUNTER_GOLD];
        // Ids 12 to 19 are the eight pickups; the hero is put on each one in turn, and one frame
        // is enough to consume it.
        for (int id = 12; id <= 19; id++) {
            hero.setPosition(0, monsters.getX(slot(id)), monsters.getY(slot(id)));
            int s = slot(id);
            TestDevice.frames(1);
            assertTrue(monsters.isDead(s));
        }
        assertEquals(1, hero.counters[PlayerActor.potionCount]);
        assertEquals(1, hero.counters[PlayerActor.scrollCount]);
        assertEquals(1, hero.counters[PlayerActor.bombCount]);
        // The heal is not fixed: HP must end at the base 10 plus screen.shopState.
        assertEquals(10 + game.screen.shopState, hero.counters[PlayerActor.COUNTER_HP]);
        assertTrue(hero.counters[PlayerActor.COUNTER_GOLD] > gold);
        assertEquals(3, game.screen.recipeBook.getCount());
    }

    @Test
    public void standingByAnNpcShowsItsMarker() {
        start();
        int npc = slot(6);
        hero.setPosition(0, monsters.getX(npc), monsters.getY(npc) + 16);
        TestDevice.frames(1);
        assertEquals(npc, hero.targetNpc);
        assertEquals(27, game.screen.spriteLayer.getType(0));
        assertFalse(game.screen.spriteLayer.isHidden(0));
        hero.setPosition(0, monsters.getX(npc), monsters.getY(npc) + 80);
        TestDevice.frames(1);
        assertEquals(-1, hero.targetNpc);
        assertTrue(game.screen.spriteLayer.isHidden(0));
    }

    @Test
    public void chestOpensOnTouchAndPays() {
        start();
        EnemyAgent objects = game.objects;
        int chest = objects.indexOf((short) 40);
        // The sum of gold, HP and recipes gives one number to compare. HP is then set to 14, and
        // before drops by one, which matches a new game starting at 15 HP, the value HeroTest's
        // first hit takes down to 14.
        int before = hero.counters[PlayerActor.COUNTER_GOLD] + hero.counters[PlayerActor.COUNTER_HP]
                + game.screen.recipeBook.getCount();
        hero.counters[PlayerActor.COUNTER_HP] = 14;
        before--;
        hero.setPosition(0, objects.getX(chest), objects.getY(chest) + 8);
        // Ten frames cover the touch, the opening, the payout and the text box.
        TestDevice.frames(10);
        assertTrue(objects.isDead(chest));
        assertTrue(game.story.showText);
        assertTrue(hero.counters[PlayerActor.COUNTER_GOLD] + hero.counters[PlayerActor.COUNTER_HP]
                + game.screen.recipeBook.getCount() > before);
    }

    static EnemyAgent objects;

    /**
     * levelId is set to 17 and lastLevelId to 0 before loadLevel, then 20 frames let the level
     * settle; objects is read only after the load.
     */
    static void level17() {
        start();
        game.screen.levelId = 17;
        game.screen.lastLevelId = 0;
        game.screen.loadLevel();
        TestDevice.frames(20);
        objects = game.objects;
    }

    /** Level 17 with its boss and monster kept out of the hero's way. */
    static void level17Alone() {
        level17();
        monsters.setActive(slot(0), false);
        monsters.setActive(slot(30), false);
    }

    /** Holds key for n frames, then lets go. */
    static void hold(int key, int n) {
        // The extra frame after keyReleased lets the release take effect before the caller reads
        // any state.
        game.keyPressed(key);
        TestDevice.frames(n);
        game.keyReleased(key);
        TestDevice.frames(1);
    }

    /** The player's way to object id: from (dx, dy) off it, walks into it with key, lets go and waits; returns its slot. */
    static int grab(int id, int dx, int dy, int key) {
        // Two frames settle the teleport before the walk, and five more after letting go let the
        // object finish reacting.
        int s = objects.indexOf((short) id);
        hero.setPosition(0, objects.getX(s) + dx, objects.getY(s) + dy);
        TestDevice.frames(2);
        hold(key, 16);
        TestDevice.frames(5);
        return s;
    }

    /** Grabs object id, holds key again through its press, then walks back the way he came (keys 2/8, 4/6 sum to 106). */
    static int use(int id, int dx, int dy, int key) {
        // Holding the key for 8 frames presses the grabbed object; 106 - key is the opposite
        // direction, so after key 50 he walks back with key 56.
        int s = grab(id, dx, dy, key);
        hold(key, 8);
        TestDevice.frames(5);
        hold(106 - key, 16);
        return s;
    }

    @Test
    public void blocksArePushedAndPulledFromEachSideAfterTheSnap() {
        level17Alone();
        // block 20 from below and above, block 21 from the right and the left: start, walk key, pull key
        int[][] ways = {{20, 0, 48, 50, 56}, {20, 0, -48, 56, 50}, {21, 48, 0, 52, 54}, {21, -32, 0, 54, 52}};
        for (int[] way : ways) {
            int s = objects.indexOf((short) way[0]);
            int x = objects.getX(s);
            int y = objects.getY(s);
            grab(way[0], way[1], way[2], way[3]);
            // Each press is followed by 13 frames, enough for a full one-tile slide.
            TestDevice.press(way[3]);
            TestDevice.frames(13);
            // A push moves the block one tile away from the hero: from below (dy = 48) signum is
            // 1, so y ends at y - 16; the pull then brings it back to the exact start.
            assertEquals(x - 16 * Integer.signum(way[1]), objects.getX(s));
            assertEquals(y - 16 * Integer.signum(way[2]), objects.getY(s));
            TestDevice.press(way[4]);
            TestDevice.frames(13);
            assertEquals(x, objects.getX(s));
            assertEquals(y, objects.getY(s));
        }
    }

    @Test
    public void switchAndLeverOpenTheirLinkedChestsAndTheHeroWalksOn() {
        level17Alone();
        int chest = objects.indexOf((short) 22);
        // Pressing switch 23 from below must move chest 22 out of mode 0; the lever (id 24),
        // pressed from above, goes to mode 6 and object 25 to mode 1.
        use(23, 0, 48, 50);
        assertNotEquals(0, objects.getMode(chest));
        int lever = use(24, 0, -48, 56);
        assertEquals(6, objects.getMode(lever));
        assertEquals(1, objects.getMode(objects.indexOf((short) 25)));
        int y = hero.getY(0);
        // Ten frames of walking down with key 56 must carry him more than one tile, so the way
        // past the lever is open.
        hold(56, 10);
        assertTrue(hero.getY(0) > y + 16);
    }

    @Test
    public void switchPuzzleComparesThePatternAndHintsOnAMismatch() {
        level17Alone();
        // The order 1, 0, 2 is a mismatch: the hint text appears and switch 0 is back in mode 0,
        // while the order 0, 1, 2 sets object 3's direction to 3.
        use(1, 0, 48, 50);
        use(0, 0, 48, 50);
        use(2, 0, 48, 50);
        assertEquals("\u4ed4\u7ec6\u89c2\u5bdf\u5730\u9762", game.story.text);
        assertEquals(0, objects.getMode(objects.indexOf((short) 0)));
        use(0, 0, 48, 50);
        use(1, 0, 48, 50);
        use(2, 0, 48, 50);
        assertEquals(3, objects.getDir(objects.indexOf((short) 3)));
    }

    @Test
    public void platformMovesBetweenWallsAndCarriesTheHeroOverWater() {
        level17();
        int p = objects.indexOf((short) 26);
        int x = objects.getX(p);
        TestDevice.frames(5);
        // The platform moves 2 pixels a frame: five frames give x + 10.
        assertEquals(x + 10, objects.getX(p));
        // He is put 8 pixels above the platform first and then onto it; after 4 more frames he has
        // moved the same 8 pixels as the platform and is not blocked.
        hero.setPosition(0, objects.getX(p) + 8, objects.getY(p) - 8);
        TestDevice.frames(1);
        hero.setPosition(0, objects.getX(p) + 8, objects.getY(p));
        TestDevice.frames(2);
        int hx = hero.getX(0);
        TestDevice.frames(4);
        assertEquals(hx + 8, hero.getX(0));
        assertTrue(hero.getState(0) != hero.stateBlocked);
        // With the hero away, 90 frames bring the platform to sub-state 4 and back left of x =
        // 240.
        hero.setPosition(0, 20 * 16, 14 * 16);
        TestDevice.frames(90);
        assertEquals(4, objects.getSub(p));
        assertTrue(objects.getX(p) < 15 * 16);
    }

    @Test
    public void bossShowsItsBarStrikesFromAboveCastsTakesDamageAndDiesWithItsScript() {
        level17();
        int b = monsters.indexOf((short) 0);
        // Standing at tile (20, 14) is enough to show the boss bar; over the next 20 frames the
        // boss moves down.
        hero.setPosition(0, 20 * 16, 14 * 16);
        TestDevice.frames(1);
        assertTrue(game.screen.bossBarShown);
        int y = monsters.getY(b);
        TestDevice.frames(20);
        assertTrue(monsters.getY(b) > y);
        // Action 6 with the boss 60 pixels above the hero costs exactly one HP.
        monsters.setPosition(b, hero.getX(0), hero.getY(0) - 60);
        monsters.setAction(b, 6, 0);
        hero.stunFrames = -1;
        int hp = hero.counters[PlayerActor.COUNTER_HP];
        TestDevice.frames(1);
        assertEquals(hp - 1, hero.counters[PlayerActor.COUNTER_HP]);
        monsters.skillOneTimer = 100;
        // The effect pool is released and its count zeroed, so the boss's cast starts from an
        // empty pool; after one frame the boss stands at x = 316.
        game.effects.release();
        game.effects.count = 0;
        TestDevice.frames(1);
        assertEquals(316, monsters.getX(b));
        // Up to 80 frames are allowed for the boss to reach action 10 within 20 pixels of (120,
        // 160); 20 frames later skillOneTimer has counted down from 100.
        for (int i = 0; i < 80 && monsters.action(b) != 10; i++) {
            TestDevice.frames(1);
        }
        assertEquals(10, monsters.action(b));
        assertTrue(Math.abs(monsters.getX(b) - 120) < 20 && Math.abs(monsters.getY(b) - 160) < 20);
        TestDevice.frames(20);
        assertTrue(monsters.skillOneTimer < 100);
        monsters.setAction(b, 0, 0);
        game.effects.count = 0;
        strikeAndKill(b);
        // The death script ends by giving exactly one item.
        assertEquals(1, hero.counters[PlayerActor.COUNTER_ITEM_COUNT]);
    }

    /** The hero strikes boss slot b below him, which takes damage; then it dies and its death script is read to the end. */
    static void strikeAndKill(int b) {
        // The boss is placed 20 pixels below the hero, who faces 0 and attacks with stunFrames at
        // 0; its HP stat starts at 350.
        game.monsters.setPosition(b, hero.getX(0), hero.getY(0) + 20);
        hero.stunFrames = 0;
        hero.facing = 0;
        hero.setState(0, hero.attackFacing0, 0);
        TestDevice.frames(1);
        assertTrue(game.monsters.statTable[b][1] < 350);
        // Zeroing its HP makes the next frame hide the bar, zero its life ticks and start the
        // script waiting for input.
        game.monsters.statTable[b][1] = 0;
        TestDevice.frames(1);
        assertFalse(game.screen.bossBarShown);
        assertEquals(0, game.monsters.lifeTicks(b));
        assertTrue(game.story.waiting);
        // Presses key 48 every four frames to page through the script, for up to 60 pages or until
        // it stops waiting.
        for (int i = 0; i < 60 && game.story.waiting; i++) {
            TestDevice.frames(4);
            TestDevice.press(48);
        }
    }

    @Test
    public void rulesOfMonstersAndObjects() {
        level17();
        int m = monsters.indexOf((short) 30);
        // With all 14 weights zero, dominantDirection answers 11; with weights 4 and 7 tied at 3,
        // it answers 7.
        for (int i = 0; i < 14; i++) {
            monsters.directionWeights[m][i] = 0;
        }
        assertEquals(11, monsters.dominantDirection(m));
        monsters.directionWeights[m][4] = 3;
        monsters.directionWeights[m][7] = 3;
        assertEquals(7, monsters.dominantDirection(m));
        // From action 0 with its timer at 20, changeAction picks action 5, flips the monster and
        // resets its timer to 0.
        monsters.actionTimers[m] = 20;
        monsters.setAction(m, 0, 0);
        monsters.changeAction(m);
        assertEquals(5, monsters.action(m));
        assertTrue(monsters.isFlipped(m));
        assertEquals(0, monsters.actionTimers[m]);
        // With stat 0 cleared, initState restores 50 HP and sets stat 4 to 1; the boss's HP stat
        // is 350.
        monsters.statTable[m][0] = 0;
        monsters.initState(m);
        assertEquals(50, monsters.statTable[m][1]);
        assertEquals(1, monsters.statTable[m][4]);
        assertEquals(350, monsters.statTable[monsters.indexOf((short) 0)][1]);
        int p = objects.indexOf((short) 26);
        // With the platform at x = 240 in mode 3, stepMovement returns 4 and also sets sub-state
        // 4.
        objects.setX(p, 15 * 16);
        objects.setMode(p, 3, 0);
        assertEquals(4, objects.stepMovement(p, 1, 2, 3));
        assertEquals(4, objects.getSub(p));
        // A lift spawned at tile (4, 27) becomes the hero's first target when he stands on it and
        // moves right; once he leaves, one frame puts it at x = 66.
        int lift = objects.spawn(4 * 16, 27 * 16, (short) 22, (byte) 0, (byte) 1, false, "", (byte) 3, (byte) 0, (byte) 0, (short) 50);
        hero.setPosition(0, 4 * 16 + 8, 27 * 16 - 8);
        TestDevice.frames(1);
        assertEquals(lift, hero.targetIds[0]);
        TestDevice.frames(5);
        assertTrue(objects.getX(lift) > 4 * 16);
        hero.setPosition(0, 20 * 16, 14 * 16);
        TestDevice.frames(1);
        assertEquals(4 * 16 + 2, objects.getX(lift));
    }
}
