import javax.microedition.lcdui.Graphics;

import engine.core.PlayerState;

/**
 * A pool of plain sprites that only animate: GameScreen's sprite layer and the game's effects
 * and messages. The effects pool also carries the screen effects' timers: while flashTicks or
 * flashTimer run the screen flashes white, quakeTicks shakes the view and glowTimer lights the
 * screen's edges; each counts down once a draw. The other timers and values are plain fields the
 * game code keeps here.
 */
public class SpriteLayer extends PlayerState {

    GameContext context;

    public int sparkTimer;
    public int dropTimer;
    public int flashTicks;
    public int quakeTicks;
    public int flashTimer;
    public int glowTimer;
    public int cooldown;
    public int messageX;
    public int effectState;
    /** Slots in use at the last draw. */
    public int count;
    public int lastX;
    public int lastY;
    /** Spawn offsets of a ring of six effects around a point: x in row 0, y in row 1. */
    public int[][] offsets = {{-40, -20, 20, 40, 20, -20}, {0, -35, -35, 0, 35, 35}};

    public SpriteLayer(boolean visible, GameContext context) {
        super(visible);
        this.context = context;
    }

    public void draw(Graphics g) {
        super.draw(g);
        count = 0;
        for (int i = 0; i < size(); i++) {
            if (!isDead(i)) {
                count++;
            }
        }
        int w = GameContext.screenWidth;
        int h = GameContext.screenHeight;
        if (flashTicks > 0 || flashTimer > 0) {
            if ((flashTicks + flashTimer) % 4 < 2) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, w, h);
            }
            flashTicks = Math.max(0, flashTicks - 1);
            flashTimer = Math.max(0, flashTimer - 1);
        }
        if (quakeTicks > 0) {
            quakeTicks--;
            context.viewport.shakeDx = quakeTicks > 0 ? 4 : 0;
            context.viewport.shakeDy = quakeTicks > 0 ? 3 : 0;
        }
        if (glowTimer > 0) {
            glowTimer--;
            g.setColor(0xffe060);
            int edge = 2 + glowTimer % 4;
            g.fillRect(0, 0, w, edge);
            g.fillRect(0, h - edge, w, edge);
            g.fillRect(0, 0, edge, h);
            g.fillRect(w - edge, 0, edge, h);
        }
    }

    /** Ends the screen effects that are running. */
    public void stopEffects() {
        flashTicks = 0;
        flashTimer = 0;
        glowTimer = 0;
        if (quakeTicks > 0) {
            quakeTicks = 0;
            context.viewport.shakeDx = 0;
            context.viewport.shakeDy = 0;
        }
    }

    /** Frees every sprite. */
    public void clear() {
        release();
    }

    /** Frees every sprite and zeroes the timers. */
    public void reset() {
        clear();
        stopEffects();
        sparkTimer = 0;
        dropTimer = 0;
        cooldown = 0;
        messageX = 0;
        effectState = 0;
        count = 0;
    }
}
