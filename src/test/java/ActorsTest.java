import static org.junit.Assert.*;

import org.junit.Test;

/** Monsters, pickups, NPCs and map objects at work in the shipped levels. */
public class ActorsTest {

    static GameContext game;
    static PlayerActor hero;
    static MonsterActor monsters;

    static void start() {
        game = TestDevice.newGame();
        hero = game.player;
        monsters = game.monsters;
    }

    static int slot(int id) {
        return monsters.indexOf((short) id);
    }

    @Test
    public void monsterWandersTurnsHurtsTakesDamageAndDies() {
        start();
        int m = slot(10);
        int x = monsters.getX(m);
        int y = monsters.getY(m);
        TestDevice.frames(200);
        assertTrue(monsters.getX(m) != x || monsters.getY(m) != y);
        monsters.setPosition(m, 24 * 16, 12 * 16);
        hero.setPosition(0, 24 * 16, 12 * 16 - 20);
        hero.counters[PlayerActor.COUNTER_HP] = 15;
        monsters.actionTimers[m] = 0;
        TestDevice.frames(1);
        assertEquals(50, monsters.directionWeights[m][9]);
        monsters.setAction(m, 7, 0);
        TestDevice.frames(1);
        assertEquals(14, hero.counters[PlayerActor.COUNTER_HP]);
        assertEquals(hero.hitFacing1, hero.getState(0));
        hero.stunFrames = -1;
        hero.setState(0, hero.attackFacing0, 0);
        monsters.setAction(m, 0, 0);
        monsters.setPosition(m, hero.getX(0), hero.getY(0) + 16);
        TestDevice.frames(1);
        assertTrue(monsters.statTable[m][1] < 50);
        int particles = 0;
        for (int i = 0; i < 100; i++) {
            particles += game.gameScreen.particleX[i] > 0 ? 1 : 0;
        }
        assertTrue(particles >= 3);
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
        for (int id = 12; id <= 19; id++) {
            hero.setPosition(0, monsters.getX(slot(id)), monsters.getY(slot(id)));
            int s = slot(id);
            TestDevice.frames(1);
            assertTrue(monsters.isDead(s));
        }
        assertEquals(1, hero.counters[PlayerActor.potionCount]);
        assertEquals(1, hero.counters[PlayerActor.scrollCount]);
        assertEquals(1, hero.counters[PlayerActor.bombCount]);
        assertEquals(10 + game.gameScreen.shopState, hero.counters[PlayerActor.COUNTER_HP]);
        assertTrue(hero.counters[PlayerActor.COUNTER_GOLD] > gold);
        assertEquals(3, game.gameScreen.recipeBook.getCount());
    }

    @Test
    public void standingByAnNpcShowsItsMarker() {
        start();
        int npc = slot(6);
        hero.setPosition(0, monsters.getX(npc), monsters.getY(npc) + 16);
        TestDevice.frames(1);
        assertEquals(npc, hero.targetNpc);
        assertEquals(27, game.gameScreen.spriteLayer.getType(0));
        assertFalse(game.gameScreen.spriteLayer.isHidden(0));
        hero.setPosition(0, monsters.getX(npc), monsters.getY(npc) + 80);
        TestDevice.frames(1);
        assertEquals(-1, hero.targetNpc);
        assertTrue(game.gameScreen.spriteLayer.isHidden(0));
    }

    @Test
    public void chestOpensOnTouchAndPays() {
        start();
        EnemyAgent objects = game.objects;
        int chest = objects.indexOf((short) 40);
        int before = hero.counters[PlayerActor.COUNTER_GOLD] + hero.counters[PlayerActor.COUNTER_HP]
                + game.gameScreen.recipeBook.getCount();
        hero.counters[PlayerActor.COUNTER_HP] = 14;
        before--;
        hero.setPosition(0, objects.getX(chest), objects.getY(chest) + 8);
        TestDevice.frames(10);
        assertTrue(objects.isDead(chest));
        assertTrue(game.animator.showText);
        assertTrue(hero.counters[PlayerActor.COUNTER_GOLD] + hero.counters[PlayerActor.COUNTER_HP]
                + game.gameScreen.recipeBook.getCount() > before);
    }

    static EnemyAgent objects;

    static void level17() {
        start();
        game.gameScreen.levelId = 17;
        game.gameScreen.lastLevelId = 0;
        game.gameScreen.loadLevel();
        TestDevice.frames(20);
        objects = game.objects;
    }

    /** Stands idle by object id on the side its facing wants and presses key; returns its slot. */
    static int use(int id, int dy, int facing, int key) {
        int s = objects.indexOf((short) id);
        hero.setPosition(0, objects.getX(s), objects.getY(s) + dy);
        hero.facing = (byte) facing;
        hero.setState(0, hero.idleFacing0 + facing, 0);
        TestDevice.frames(1);
        game.keyPressed(key);
        TestDevice.frames(1);
        game.keyReleased(key);
        TestDevice.frames(12);
        game.keyReleased(key);
        TestDevice.frames(1);
        return s;
    }

    @Test
    public void pushBlockMovesWithTheKeysOnceGrabbed() {
        level17();
        int block = objects.indexOf((short) 20);
        int y = objects.getY(block);
        int s = use(20, 18, 1, 50);
        assertEquals(block, s);
        assertEquals(y - 16, objects.getY(block));
        assertEquals(hero.pairStateA, hero.getState(0));
    }

    /** Stands idle beside the sideways block (id 21), mirrored or not, and presses key; returns the block's x. */
    static int side(int dx, boolean mirrored, int key) {
        int s = objects.indexOf((short) 21);
        hero.setPosition(0, objects.getX(s) + dx, objects.getY(s));
        hero.facing = 2;
        hero.setState(0, hero.idleFacing0 + 2, 0);
        hero.setFlip(0, mirrored);
        TestDevice.frames(1);
        TestDevice.press(key);
        TestDevice.frames(13);
        return objects.getX(s);
    }

    @Test
    public void sidewaysBlockStopsTheHeroAndIsGrabbedFacingItFromEitherSide() {
        level17();
        monsters.setActive(slot(0), false);
        int x = objects.getX(objects.indexOf((short) 21));
        hero.setPosition(0, x + 48, objects.getY(objects.indexOf((short) 21)));
        game.keyPressed(52);
        TestDevice.frames(16);
        // 3 px steps from x + 48: the last free one leaves his box (2 to 14) 1 px off the block's edge
        assertEquals(x + 15, hero.getX(0));
        game.keyReleased(52);
        TestDevice.frames(1);
        assertEquals(x - 16, side(18, true, 52));
        assertEquals(x, side(18, true, 54));
        assertEquals(x + 16, side(-18, false, 54));
        assertEquals(x, side(-18, false, 52));
    }

    @Test
    public void switchesOpenTheirLinkedChests() {
        level17();
        int chest = objects.indexOf((short) 22);
        use(23, 18, 1, 50);
        assertEquals(1, objects.getMode(chest));
        int lever = use(24, -18, 0, 56);
        assertEquals(6, objects.getMode(lever));
        assertEquals(1, objects.getMode(objects.indexOf((short) 25)));
    }

    @Test
    public void switchPuzzleComparesThePatternAndHintsOnAMismatch() {
        level17();
        use(1, 18, 1, 50);
        use(0, 18, 1, 50);
        use(2, 18, 1, 50);
        assertEquals("\u4ed4\u7ec6\u89c2\u5bdf\u5730\u9762", game.animator.text);
        assertEquals(0, objects.getMode(objects.indexOf((short) 0)));
        use(0, 18, 1, 50);
        use(1, 18, 1, 50);
        use(2, 18, 1, 50);
        assertEquals(3, objects.getDir(objects.indexOf((short) 3)));
    }

    @Test
    public void platformMovesBetweenWallsAndCarriesTheHeroOverWater() {
        level17();
        int p = objects.indexOf((short) 26);
        int x = objects.getX(p);
        TestDevice.frames(5);
        assertEquals(x + 10, objects.getX(p));
        hero.setPosition(0, objects.getX(p) + 8, objects.getY(p) - 8);
        TestDevice.frames(1);
        hero.setPosition(0, objects.getX(p) + 8, objects.getY(p));
        TestDevice.frames(2);
        int hx = hero.getX(0);
        TestDevice.frames(4);
        assertEquals(hx + 8, hero.getX(0));
        assertTrue(hero.getState(0) != hero.stateBlocked);
        hero.setPosition(0, 20 * 16, 14 * 16);
        TestDevice.frames(90);
        assertEquals(4, objects.getSub(p));
        assertTrue(objects.getX(p) < 15 * 16);
    }

    @Test
    public void bossShowsItsBarStrikesFromAboveCastsTakesDamageAndDiesWithItsScript() {
        level17();
        int b = monsters.indexOf((short) 0);
        hero.setPosition(0, 20 * 16, 14 * 16);
        TestDevice.frames(1);
        assertTrue(game.gameScreen.bossBarShown);
        int y = monsters.getY(b);
        TestDevice.frames(20);
        assertTrue(monsters.getY(b) > y);
        monsters.setPosition(b, hero.getX(0), hero.getY(0) - 60);
        monsters.setAction(b, 6, 0);
        hero.stunFrames = -1;
        int hp = hero.counters[PlayerActor.COUNTER_HP];
        TestDevice.frames(1);
        assertEquals(hp - 1, hero.counters[PlayerActor.COUNTER_HP]);
        monsters.skillOneTimer = 100;
        game.effects.release();
        game.effects.count = 0;
        TestDevice.frames(1);
        assertEquals(10, monsters.action(b));
        TestDevice.frames(20);
        assertTrue(monsters.skillOneTimer < 100);
        monsters.setAction(b, 0, 0);
        game.effects.count = 0;
        strikeAndKill(b);
        assertEquals(1, hero.counters[PlayerActor.COUNTER_ITEM_COUNT]);
    }

    /** The hero strikes boss slot b below him, which takes damage; then it dies and its death script is read to the end. */
    static void strikeAndKill(int b) {
        game.monsters.setPosition(b, hero.getX(0), hero.getY(0) + 20);
        hero.stunFrames = 0;
        hero.facing = 0;
        hero.setState(0, hero.attackFacing0, 0);
        TestDevice.frames(1);
        assertTrue(game.monsters.statTable[b][1] < 350);
        game.monsters.statTable[b][1] = 0;
        TestDevice.frames(1);
        assertFalse(game.gameScreen.bossBarShown);
        assertEquals(0, game.monsters.lifeTicks(b));
        assertTrue(game.animator.waiting);
        for (int i = 0; i < 60 && game.animator.waiting; i++) {
            TestDevice.frames(4);
            TestDevice.press(48);
        }
    }

    @Test
    public void rulesOfMonstersAndObjects() {
        level17();
        int m = monsters.indexOf((short) 30);
        for (int i = 0; i < 14; i++) {
            monsters.directionWeights[m][i] = 0;
        }
        assertEquals(11, monsters.dominantDirection(m));
        monsters.directionWeights[m][4] = 3;
        monsters.directionWeights[m][7] = 3;
        assertEquals(7, monsters.dominantDirection(m));
        monsters.actionTimers[m] = 20;
        monsters.setAction(m, 0, 0);
        monsters.changeAction(m);
        assertEquals(5, monsters.action(m));
        assertTrue(monsters.isFlipped(m));
        assertEquals(0, monsters.actionTimers[m]);
        monsters.statTable[m][0] = 0;
        monsters.initState(m);
        assertEquals(50, monsters.statTable[m][1]);
        assertEquals(1, monsters.statTable[m][4]);
        assertEquals(350, monsters.statTable[monsters.indexOf((short) 0)][1]);
        int p = objects.indexOf((short) 26);
        objects.setX(p, 15 * 16);
        objects.setMode(p, 3, 0);
        assertEquals(4, objects.stepMovement(p, 1, 2, 3));
        assertEquals(4, objects.getSub(p));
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
