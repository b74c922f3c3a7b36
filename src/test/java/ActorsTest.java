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
        assertEquals(11, hero.counters[PlayerActor.COUNTER_HP]);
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
        hero.setPosition(0, objects.getX(chest), objects.getY(chest) + 12);
        TestDevice.frames(10);
        assertTrue(objects.isDead(chest));
        assertTrue(game.animator.showText);
        assertTrue(hero.counters[PlayerActor.COUNTER_GOLD] + hero.counters[PlayerActor.COUNTER_HP]
                + game.gameScreen.recipeBook.getCount() > before);
    }
}
