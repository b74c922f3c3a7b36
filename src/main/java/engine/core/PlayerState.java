package engine.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import engine.map.Camera;
import engine.map.ResourceTable;

/**
 * A fixed pool of actor slots; every per-slot value is an array indexed by slot. A slot is in use
 * from spawn until it is freed (setFree, finishAction or lockState with true). Slots below the
 * reserved count are filled only by index; the plain spawn takes the first free slot above them.
 *
 * Spawn values, the same for every pool and for the level data: spawn(x, y, type, variant, mode,
 * flip, name, sub, dir, state, id). variant is getVariant; mode is the placed actor's mode byte
 * (getFacing, stateOf, getSayType); sub is getSub; dir is getDir, directionOf, getSayIndex; state
 * is the state it starts in; id is what indexOf finds and is also the NPC id.
 *
 * Each slot plays the animation of its state from ResourceTable. draw runs the update hook
 * onKeyInput of every active slot in use; the hook ends in updateAnim, which draws the slot and
 * advances its animation one tick. When a state's animation ends the end hook onKeyRelease runs,
 * then, unless the hook changed the state, the animation goes on as its data says: loop, another
 * state, or free the slot.
 */
public class PlayerState {

    /** Mirroring flips an actor within the 16-pixel cell that starts at its x. */
    static final int CELL = 16;

    /** Pools built with true are drawn; false keeps their slots out of sight. */
    protected boolean visible;
    protected int reserved;

    short[] types;
    int[] posX;
    int[] posY;
    byte[] variants;
    byte[] modes;
    boolean[] flips;
    String[] names;
    byte[] subs;
    short[] dirs;
    short[] states;
    short[] ids;
    short[] life;
    boolean[] used;
    boolean[] active;
    boolean[] hidden;
    int[] stepIndex;
    int[] ticks;
    boolean[] changed;
    int[][] current;

    /** Where draw(g, camera, top) hands the sprites while it runs; null draws straight to graphics. */
    Camera target;
    boolean targetTop;
    Graphics graphics;

    public PlayerState(boolean visible) {
        this.visible = visible;
        setRange(0, (byte) 0);
    }

    // ---------- sizing ----------

    public void setRange(int n, byte reserved) {
        this.reserved = reserved;
        types = new short[n];
        posX = new int[n];
        posY = new int[n];
        variants = new byte[n];
        modes = new byte[n];
        flips = new boolean[n];
        names = new String[n];
        subs = new byte[n];
        dirs = new short[n];
        states = new short[n];
        ids = new short[n];
        life = new short[n];
        used = new boolean[n];
        active = new boolean[n];
        hidden = new boolean[n];
        stepIndex = new int[n];
        ticks = new int[n];
        changed = new boolean[n];
        current = new int[n][];
    }

    public void initSlots(int n) {
        setRange(n, (byte) 0);
    }

    public void init(int n, byte reserved) {
        setRange(n, reserved);
    }

    public int count() {
        return used.length;
    }

    public int slotCount() {
        return count();
    }

    public int size() {
        return count();
    }

    // ---------- spawn and removal ----------

    /** Spawns into the first free slot at or above the reserved ones; -1 when the pool is full. */
    public int spawn(int x, int y, short type, byte variant, byte mode, boolean flip, String name, byte sub,
            byte dir, byte state, short id) {
        for (int i = reserved; i < used.length; i++) {
            if (!used[i]) {
                return spawn(i, x, y, type, variant, mode, flip, name, sub, dir, state, id);
            }
        }
        return -1;
    }

    public int spawnEvent(int x, int y, short type, byte variant, byte mode, boolean flip, String name, byte sub,
            byte dir, byte state, short id) {
        return spawn(x, y, type, variant, mode, flip, name, sub, dir, state, id);
    }

    public int spawnFx(int x, int y, short type, byte variant, byte mode, boolean flip, String name, byte sub,
            byte dir, byte state, short id) {
        return spawn(x, y, type, variant, mode, flip, name, sub, dir, state, id);
    }

    /** Spawns into the given slot, replacing whatever it held. */
    public int spawn(int slot, int x, int y, short type, byte variant, byte mode, boolean flip, String name,
            byte sub, byte dir, byte state, short id) {
        types[slot] = type;
        posX[slot] = x;
        posY[slot] = y;
        variants[slot] = variant;
        modes[slot] = mode;
        flips[slot] = flip;
        names[slot] = name;
        subs[slot] = sub;
        dirs[slot] = dir;
        ids[slot] = id;
        life[slot] = 1;
        used[slot] = true;
        active[slot] = true;
        hidden[slot] = false;
        setState(slot, state, 0);
        return slot;
    }

    public int spawnOnLayer(int slot, int x, int y, short type, byte variant, byte mode, boolean flip, String name,
            byte sub, byte dir, byte state, short id) {
        return spawn(slot, x, y, type, variant, mode, flip, name, sub, dir, state, id);
    }

    public int addActor(int slot, int x, int y, short type, byte variant, byte mode, boolean flip, String name,
            byte sub, byte dir, byte state, short id) {
        return spawn(slot, x, y, type, variant, mode, flip, name, sub, dir, state, id);
    }

    public boolean isDead(int i) {
        return !used[i];
    }

    public boolean isRemoved(int i) {
        return isDead(i);
    }

    public boolean isInactive(int i) {
        return isDead(i);
    }

    /** With true the slot is spent and freed. */
    public void setFree(int i, boolean free) {
        if (free) {
            used[i] = false;
            current[i] = null;
        }
    }

    public void finishAction(int i, boolean free) {
        setFree(i, free);
    }

    public void lockState(int i, boolean free) {
        setFree(i, free);
    }

    public void release() {
        for (int i = 0; i < used.length; i++) {
            setFree(i, true);
        }
    }

    public void clearActors() {
        release();
    }

    public boolean isActive(int i) {
        return active[i];
    }

    public void setActive(int i, boolean on) {
        active[i] = on;
    }

    public boolean isHidden(int i) {
        return hidden[i];
    }

    public void setHidden(int i, boolean on) {
        hidden[i] = on;
    }

    // ---------- spawn values ----------

    public short typeOf(int i) {
        return types[i];
    }

    public short getType(int i) {
        return typeOf(i);
    }

    public short kind(int i) {
        return typeOf(i);
    }

    /** The slot in use with this id, or -1. */
    public int indexOf(short id) {
        for (int i = 0; i < used.length; i++) {
            if (used[i] && ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public int slotOf(short id) {
        return indexOf(id);
    }

    public int lookup(short id) {
        return indexOf(id);
    }

    public byte getVariant(int i) {
        return variants[i];
    }

    public byte getFacing(int i) {
        return modes[i];
    }

    public byte stateOf(int i) {
        return getFacing(i);
    }

    public byte getSayType(int i) {
        return getFacing(i);
    }

    public short getDir(int i) {
        return dirs[i];
    }

    public byte directionOf(int i) {
        return (byte) getDir(i);
    }

    public byte getSayIndex(int i) {
        return (byte) getDir(i);
    }

    public void setDir(int i, short dir) {
        dirs[i] = dir;
    }

    public void setDirection(int i, byte dir) {
        setDir(i, dir);
    }

    public short getNpcId(int i) {
        return ids[i];
    }

    public byte getSub(int i) {
        return subs[i];
    }

    public void setSub(int i, byte sub) {
        subs[i] = sub;
    }

    public short lifeTicks(int i) {
        return life[i];
    }

    public short getHp(int i) {
        return lifeTicks(i);
    }

    public void setLife(int i, short value) {
        life[i] = value;
    }

    // ---------- position ----------

    public int getX(int i) {
        return posX[i];
    }

    public int getY(int i) {
        return posY[i];
    }

    public int posX(int i) {
        return getX(i);
    }

    public int posY(int i) {
        return getY(i);
    }

    public int getPosX(int i) {
        return getX(i);
    }

    public int getPosY(int i) {
        return getY(i);
    }

    public void setX(int i, int x) {
        posX[i] = x;
    }

    public void setY(int i, int y) {
        posY[i] = y;
    }

    public void setPosition(int i, int x, int y) {
        posX[i] = x;
        posY[i] = y;
    }

    public void moveBy(int i, byte dx, byte dy) {
        posX[i] += dx;
        posY[i] += dy;
    }

    public void nudge(int i, byte dx, byte dy) {
        moveBy(i, dx, dy);
    }

    // ---------- mirror ----------

    public boolean isMirrored(int i) {
        return flips[i];
    }

    public boolean isFlipped(int i) {
        return isMirrored(i);
    }

    public void setFlip(int i, boolean flip) {
        flips[i] = flip;
    }

    public void setFlipped(int i, boolean flip) {
        setFlip(i, flip);
    }

    // ---------- state and animation ----------

    public short getState(int i) {
        return states[i];
    }

    public short getMode(int i) {
        return getState(i);
    }

    public short action(int i) {
        return getState(i);
    }

    public short getAction(int i) {
        return getState(i);
    }

    /** Sets the state and restarts its animation at step start. */
    public void setState(int i, int state, int start) {
        states[i] = (short) state;
        stepIndex[i] = start;
        ticks[i] = 0;
        changed[i] = true;
        refresh(i);
    }

    public void setState(int i, int state) {
        setState(i, state, 0);
    }

    public void setMode(int i, int state, int start) {
        setState(i, state, start);
    }

    public void setAction(int i, int state, int start) {
        setState(i, state, start);
    }

    public void setFrame(int i, int state) {
        setState(i, state, 0);
    }

    /** The revive call: slot, starting step, state. */
    public void setItemSlot(int i, int start, int state) {
        setState(i, state, start);
    }

    /** The step within the state's animation. */
    public int getAnimStep(int i) {
        return stepIndex[i];
    }

    /** The sprite frame shown. */
    public int getSubState(int i) {
        return current[i] == null ? -1 : current[i][ResourceTable.FRAME];
    }

    public int shownFrame(int i) {
        return getSubState(i);
    }

    /** Brings the slot's frame data up to date with its type, state and step. */
    public void refresh(int i) {
        int[][] steps = ResourceTable.steps(types[i], states[i]);
        current[i] = steps == null || stepIndex[i] >= steps.length ? null : steps[stepIndex[i]];
    }

    public void refresh() {
        for (int i = 0; i < used.length; i++) {
            refresh(i);
        }
    }

    // ---------- boxes of the current frame, relative to x, y ----------

    short value(int i, int column) {
        return current[i] == null ? 0 : (short) current[i][column];
    }

    /** A box's left edge, mirrored with the sprite. */
    short left(int i, int column) {
        return flips[i] ? (short) (CELL - value(i, column) - value(i, column + 2)) : value(i, column);
    }

    public short boxOffsetX(int i) {
        return left(i, ResourceTable.BOX);
    }

    public short boxOffsetY(int i) {
        return value(i, ResourceTable.BOX + 1);
    }

    public short getW(int i) {
        return value(i, ResourceTable.BOX + 2);
    }

    public short getH(int i) {
        return value(i, ResourceTable.BOX + 3);
    }

    public short getBoxLeft(int i) {
        return boxOffsetX(i);
    }

    public short getBoxTop(int i) {
        return boxOffsetY(i);
    }

    public short getBoxWidth(int i) {
        return getW(i);
    }

    public short getBoxHeight(int i) {
        return getH(i);
    }

    public short offX(int i) {
        return boxOffsetX(i);
    }

    public short offY(int i) {
        return boxOffsetY(i);
    }

    public short hitW(int i) {
        return getW(i);
    }

    public short hitH(int i) {
        return getH(i);
    }

    public short bodyOffsetX(int i) {
        return left(i, ResourceTable.ATTACK);
    }

    public short bodyOffsetY(int i) {
        return value(i, ResourceTable.ATTACK + 1);
    }

    public short bodyW(int i) {
        return value(i, ResourceTable.ATTACK + 2);
    }

    public short bodyH(int i) {
        return value(i, ResourceTable.ATTACK + 3);
    }

    public short hitOffX(int i) {
        return bodyOffsetX(i);
    }

    public short hitOffY(int i) {
        return bodyOffsetY(i);
    }

    /** The move the current frame asks for, mirrored with the sprite. */
    public int attackOffsetX(int i) {
        return flips[i] ? -value(i, ResourceTable.DX) : value(i, ResourceTable.DX);
    }

    public int attackOffsetY(int i) {
        return value(i, ResourceTable.DY);
    }

    public int getHitDx(int i) {
        return attackOffsetX(i);
    }

    public int getHitDy(int i) {
        return attackOffsetY(i);
    }

    public int animId(int i) {
        return attackOffsetX(i);
    }

    public int frameTick(int i) {
        return attackOffsetY(i);
    }

    // ---------- per frame ----------

    public void draw(Graphics g) {
        drawAll(g, null, false);
    }

    /** Like draw(g), but the sprites are handed to camera, to its top layer when top is set. */
    public void draw(Graphics g, Camera camera, boolean top) {
        drawAll(g, camera, top);
    }

    void drawAll(Graphics g, Camera camera, boolean top) {
        graphics = g;
        target = camera;
        targetTop = top;
        for (int i = 0; i < used.length; i++) {
            if (used[i] && active[i]) {
                onKeyInput(i);
            }
        }
        target = null;
    }

    /** Draws one slot as it stands, without updating it. */
    public void drawItem(Graphics g, int i) {
        Camera camera = target;
        target = null;
        graphics = g;
        paintSlot(i);
        target = camera;
    }

    /** The update hook; plain pools just animate. */
    public void onKeyInput(int i) {
        updateAnim(i);
    }

    /** The end hook, run when a state's animation ends. */
    public void onKeyRelease(int i) {
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /** Puts the slot on screen and advances its animation one tick. */
    public void updateAnim(int i) {
        if (!used[i]) {
            return;
        }
        paintSlot(i);
        int[][] steps = ResourceTable.steps(types[i], states[i]);
        if (current[i] != null && ++ticks[i] < current[i][ResourceTable.TICKS]) {
            return;
        }
        ticks[i] = 0;
        stepIndex[i]++;
        if (steps != null && stepIndex[i] < steps.length) {
            refresh(i);
            return;
        }
        int state = states[i];
        changed[i] = false;
        onKeyRelease(i);
        if (used[i] && !changed[i]) {
            int next = ResourceTable.next(types[i], state);
            if (next < 0) {
                setFree(i, true);
            } else {
                setState(i, next, 0);
            }
        }
    }

    public void applyState(int i) {
        updateAnim(i);
    }

    public void drawSprite(int i) {
        updateAnim(i);
    }

    void paintSlot(int i) {
        if (!visible || hidden[i] || current[i] == null || graphics == null) {
            return;
        }
        int[] frame = ResourceTable.frame(types[i], current[i][ResourceTable.FRAME]);
        Image image = frame == null ? null : ResourceTable.image(types[i], frame[0]);
        if (image == null) {
            return;
        }
        int x = Camera.toScreenX(posX[i]);
        int y = Camera.toScreenY(posY[i]) + frame[2];
        int transform = Sprite.TRANS_NONE;
        if (flips[i]) {
            x += CELL - frame[1] - image.getWidth();
            transform = Sprite.TRANS_MIRROR;
        } else {
            x += frame[1];
        }
        if (target != null) {
            target.add(image, x, y, transform, posY[i], targetTop);
        } else {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
