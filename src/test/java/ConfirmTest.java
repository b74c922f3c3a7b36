/*
 * Covers game over, the purchase confirm screen and the rewards, using the billing service held in
 * MessageBox.billing. buy() sets GameContext.nextState to 4 and the menu cursor to the purchase
 * index, then presses key -6 until clickState changes, at most five times. That leaves the message
 * box in phase 1, and one more press sends the purchase. With the default SmsBilling every
 * purchase comes back unpaid. The paid test installs a subclass whose paid returns true, and in
 * finally it restores the old service and deletes the record store Hud.STORE so that what the
 * purchases saved does not carry into later tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import stubs.SmsBilling;

/** Game over, the confirm screen with the billing stand-in unpaid, and each reward when paid. */
public class ConfirmTest {

    static GameContext game;
    static GameScreen screen;
    static PlayerActor hero;

    static void start() {
        game = TestDevice.newGame();
        screen = game.screen;
        hero = game.player;
    }

    /** Opens the confirm screen on purchase n and confirms it through the box. */
    static void buy(int n) {
        GameContext.nextState = 4;
        screen.clickState = 0;
        screen.menuCursor = (byte) n;
        TestDevice.frames(1);
        assertEquals(4, game.state);
        assertFalse(game.textPanel.isEmpty());
        for (int i = 0; i < 5 && screen.clickState == 0; i++) {
            TestDevice.press(-6);
        }
        assertEquals(1, game.messageBox.phase);
        TestDevice.press(-6);
    }

    @Test
    public void gameOverShowsItsLinesAndAnyKeyReturnsToTheTitle() {
        start();
        // With HP at 0, a hit moves the screen state to 5 on the next frame; any key, here 49,
        // then returns the game to state 2.
        hero.counters[PlayerActor.COUNTER_HP] = 0;
        hero.takeHit();
        TestDevice.frames(1);
        assertEquals(5, GameScreen.state);
        assertEquals(0, screen.endingPhase);
        TestDevice.press(49);
        TestDevice.frames(1);
        assertEquals(2, game.state);
    }

    @Test
    public void confirmAsksTheBillingServiceWhichAnswersNotPaid() {
        start();
        int gold = hero.counters[PlayerActor.COUNTER_GOLD];
        buy(1);
        // An unpaid answer takes the box to phase 3 and then 5, the game goes back to state 3, and
        // gold does not change.
        assertEquals(3, game.messageBox.phase);
        TestDevice.press(-6);
        assertEquals(5, game.messageBox.phase);
        TestDevice.press(-6);
        TestDevice.frames(1);
        assertEquals(3, game.state);
        assertEquals(gold, hero.counters[PlayerActor.COUNTER_GOLD]);
        GameContext.nextState = 4;
        screen.menuCursor = 0;
        TestDevice.frames(1);
        // Key -7 cancels the confirm for purchase 0, so hasFullVersion stays 0.
        TestDevice.press(-7);
        TestDevice.frames(1);
        assertEquals(3, game.state);
        assertEquals(0, screen.hasFullVersion);
    }

    @Test
    public void eachRewardIsGrantedOnceWhenTheServiceAnswersPaid() throws Exception {
        start();
        SmsBilling unpaid = MessageBox.billing;
        MessageBox.billing = new SmsBilling() {
            protected boolean paid(String code) {
                return true;
            }
        };
        try {
            int gold = hero.counters[PlayerActor.COUNTER_GOLD];
            buy(0);
            TestDevice.frames(3);
            assertEquals(1, screen.hasFullVersion);
            buy(1);
            TestDevice.frames(3);
            // Purchase 1 adds exactly 1000 gold, and purchase 2 sets shopState to 2.
            assertEquals(gold + 1000, hero.counters[PlayerActor.COUNTER_GOLD]);
            buy(2);
            assertEquals(2, screen.shopState);
            // Purchase 3 is made from game over (state 5 with HP 0); it revives the hero at 15 HP
            // and returns the screen to state 0.
            hero.counters[PlayerActor.COUNTER_HP] = 0;
            GameScreen.state = 5;
            buy(3);
            assertEquals(0, GameScreen.state);
            assertEquals(15, hero.counters[PlayerActor.COUNTER_HP]);
            TestDevice.press(-6);
            TestDevice.frames(1);
            assertEquals(3, game.state);
        } finally {
            MessageBox.billing = unpaid;
            javax.microedition.rms.RecordStore.deleteRecordStore(Hud.STORE);
        }
    }
}
