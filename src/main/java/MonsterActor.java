/*
 * Runs the enemies and pickups held in the inherited PlayerState slot store, each addressed by a
 * slot index. onKeyInput passes an index to updateBehavior. That method seeds the slot's stats
 * with initState, then either hands the slot to one of four boss routines (updateCharge,
 * updateSummoner, updatePatrol, updateRush) or runs the shared hit, wander and pickup logic, and
 * draws it. onKeyRelease passes an index to castSpell, which acts on the action the slot has
 * reached: it clears skill timers, spawns decoys or spawns effects. Per-slot arrays hold stats and
 * random-walk votes, and instance-wide fields hold boss timers, the decoy budget and the kill
 * count, so allocateArrays must run before any update.
 */
import engine.map.Camera;
import engine.core.PlayerState;

public class MonsterActor extends PlayerState {

    /**
     * Shared game state (player, screen, story, effects and objects), set once in the constructor
     * and read by every method.
     */
    private GameContext context;

    // ---------- kind constants ----------
    public final int kindWander = 17;
    /**
     * Has the same value, 17, as kindWander, so castSpell's kindWanderAlt branch applies to the
     * same slots that updateBehavior handles as kindWander.
     */
    public final int kindWanderAlt = 17;
    public final int kindDecoy = 23;
    /**
     * Kinds 90 to 93 each get 350 hit points in initState, set bossBarShown while they update, and
     * load and run a story script in onDeath.
     */
    public final int kindCharge = 90;
    public final int kindSummon = 91;
    public final int kindPatrol = 92;
    public final int kindRush = 93;


    /**
     * Every kind from 100 up also passes updateBehavior's kind >= 90 test. Kinds with no branch of
     * their own there, such as 100, reach the default draw at the end of updateBehavior with no
     * other logic.
     */
    public final int kindItemA = 100;
    public final int kindItemB = 101;
    public final int kindItemC = 102;
    /**
     * kindTrap is one of the five kinds (with kindSpecialE, F, G and H) whose statTable column 4
     * initState sets to 1, which enables the random drop in onDeath.
     */
    public final int kindTrap = 103;
    public final int kindTrapAlt = 104;
    public final int kindSpecialA = 105;
    public final int kindSpecialB = 106;
    public final int kindSpecialC = 107;
    public final int kindSpecialD = 108;
    public final int kindSpecialE = 109;
    public final int kindSpecialF = 110;
    public final int kindSpecialG = 111;
    public final int kindSpecialH = 112;
    public final int kindSpecialI = 114;
    public final int kindSpecialJ = 119;

    // ---------- state constants ----------
    public final int stateIdle = 0;
    public final int stateActive = 1;
    public final int stateAlert = 2;
    public final int stateFlee = 3;
    public final int stateHurt = 4;
    public final int stateStun = 5;
    public final int stateDead = 6;
    public final int stateDying = 7;

    // ---------- arrays & bookkeeping ----------
    public byte[] actionTimers;
    /**
     * Per-slot vote counters, 14 per slot. changeAction and dominantDirection read indices 0 to
     * 11, and the clearing loops reset indices 0 to 12.
     */
    public byte[][] directionWeights;
    /**
     * Set to 14 on a critical hit, and only if it is currently 0.
     */
    public byte[] attackCooldowns;
    /**
     * Per-slot stats, 10 columns: column 0 marks the slot as initialised, column 1 holds hit
     * points and column 4 is the drop flag read by onDeath.
     */
    public int[][] statTable;
    /**
     * One counter for the whole actor, not per slot. onDeath raises it on levels 26, 37 and 63,
     * and nothing in the shown code resets it.
     */
    public int killCounter;
    /**
     * A single timer shared by all slots, with a meaning that depends on the boss updating. It is
     * the charge countdown to 100 in updateCharge, the 126-update wave cycle in updateSummoner,
     * the 30-update re-arm delay in updatePatrol and the countdown to 50 in updateRush.
     */
    public int skillOneTimer;
    /**
     * Used only by updateCharge, which starts its second skill once this reaches 300. castSpell
     * clears it when action 11 is released.
     */
    public int skillTwoTimer;
    public int cooldownC;
    public int cooldownD;



    /**
     * The amount updateRush adds to skillOneTimer. updateRush resets it to 1 on every update, and
     * chaseTarget may raise it to 2 within the same update.
     */
    int stepA = 1;
    int stepB = 1;
    /**
     * Counts live decoys. castSpell adds a random batch only while the count is below 20, so it
     * can end above 20 (18 plus 5 gives 23). Each decoy death subtracts one.
     */
    public byte summonBudget;
    /**
     * Arms the patrol boss's row check in updatePatrol. allocateArrays starts it as true, the
     * check clears it, and 30 updates later it is set again.
     */
    public boolean alerted;
    // ---- spawn / patrol / mover helpers ----
    public int[][] spawnPoints = new int[][]{ {200,240}, {200,256}, {200,272}, {200,288}, {200,132}, {200,148}, {200,164}, {200,180}, {95,197}, {111,197}, {127,197}, {143,197}, {224,197}, {240,197}, {256,197}, {272,197} };
    /**
     * Top-left tile corners of four zones. updateSummoner treats the player as inside a zone when
     * the player's tile is within corner to corner + 4 on both axes, a 5 by 5 tile square.
     */
    public int[][] guardZones = new int[][]{ {9,15}, {13,12}, {5,12}, {9,8} };

    public MonsterActor(boolean visible, GameContext context) {
        // The visible flag goes straight to PlayerState.
        super(visible);
        this.context = context;
    }

    /**
     * Sizes every per-slot array by count(), so it must run after the slots exist and before any
     * update. Slots added later would index past the arrays.
     */
    public void allocateArrays() {
        actionTimers = new byte[count()];
        directionWeights = new byte[count()][14];
        attackCooldowns = new byte[count()];
        statTable = new int[count()][10];
        // Starts the decoy budget and patrol alert fresh for each allocation.
        summonBudget = 0;
        alerted = true;

    }

    public void releaseArrays() {
        // After this call, any update or castSpell that touches these arrays throws a
        // NullPointerException until allocateArrays runs again.
        actionTimers = null;
        directionWeights = null;
        attackCooldowns = null;
        statTable = null;


    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onKeyInput(int idx) {
        // Key input is the per-slot tick: the slot index goes straight to the main update.
        updateBehavior(idx);
    }

    @Override
    public void onKeyRelease(int idx) {
        // Key release is where actions take effect: castSpell checks the action the slot is in and
        // fires its result.
        castSpell(idx);
    }

    // ---------- main update ----------
    public void updateBehavior(int idx) {
        // The aligned box (position plus offset, extended by the hit size) computed below is the
        // slot's hit box. It is passed to every drawMonster call in this method.
        short kind = kind(idx);
        byte state = stateOf(idx);
        // compute alignment
        int alignedX = posX(idx) + offX(idx);
        // Offsets are added so the box matches the collision box that boxOverlap uses elsewhere.
        int alignedY = posY(idx) + offY(idx);
        // right and bottom are exclusive edges derived from the hit size. For example, x 100 with
        // hitW 24 gives right 124.
        int right = alignedX + hitW(idx);
        int bottom = alignedY + hitH(idx);
        // player-related
        int px = context.player.posX(0) + context.player.offX(0);
        // The player is always read from slot 0 of the player store.
        int py = context.player.posY(0) + context.player.offY(0);
        short pw = context.player.hitW(0);
        short ph = context.player.hitH(0);
        byte playerSlot = context.player.ownIndex;
        context.player.animId(playerSlot);
        context.player.frameTick(playerSlot);
        // While a dialog is open the slot is neither updated nor drawn on this call.
        if (context.screen.dialogOpen) {
            return;
        }
        // While a story script waits, the slot is drawn but runs no logic, so every actor holds
        // still during scripts.
        if (context.story.waiting) {
            FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 2);
            drawSprite(idx);
            return;
        }
        // init state if not initialized
        initState(idx);
        // Bosses and every kind from 100 up take this branch. The hit-point check comes first, so
        // a slot at zero or below dies before it can move or attack again.
        if (kind >= 90) {
            // death check
            if (statTable[idx][1] <= 0) {
                // Dies with the three burst effects and returns without drawing, since onDeath may
                // have removed the slot.
                onDeath(idx, true);
                return;
            }
            // Touch damage to the player is applied before the per-kind logic, for every kind in
            // this branch that is still alive.
            applyTouchEffect(idx);
            // The six listed kinds (103, 109, 110, 111, 112 and 218) take the shared
            // hit-and-wander path in the else branch. All other kinds try the per-kind branches
            // here.
            if (kind != kindTrap && kind != kindSpecialE && kind != kindSpecialF && kind != kindSpecialG && kind != kindSpecialH && kind != 218) {
                // updateCharge draws the slot itself, so this return skips the default draw.
                if (kind == kindCharge) {
                    updateCharge(idx);
                    return;
                } else if (kind == kindSummon) {
                    // Only the sprite is drawn for the summoner, not the drawMonster frame.
                    updateSummoner(idx);
                    drawSprite(idx);
                    return;
                } else if (kind == kindPatrol) {
                    // Unlike the other bosses, the patrol boss gets its frame and sprite drawn
                    // here after its update, in addition to any draw that updatePatrol already
                    // made after a hit.
                    updatePatrol(idx);
                    FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 2);
                    drawSprite(idx);
                    return;
                } else if (kind == kindRush) {
                    updateRush(idx);
                    return;
                } else if (kind == kindItemC || kind == kindSpecialD || kind == kindSpecialI || kind == kindSpecialJ || kind == kindTrapAlt || kind == 120) {
                    // show a marker above the actor while the player overlaps it
                    if (context.screen.boxOverlap(posX(idx) + offX(idx), posY(idx) + offY(idx), hitW(idx), hitH(idx), px, py, pw, ph)) {
                        // Only one slot can hold the player's target at a time. The first
                        // overlapping slot to update claims it and spawns the marker in
                        // sprite-layer slot 0, 30 pixels above itself. Later overlapping slots
                        // only draw.
                        if (context.player.targetNpc == -1) {
                            context.player.targetNpc = idx;
                            context.screen.spriteLayer.spawn(0, posX(idx), posY(idx) - 30, (short) 27, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 4, (short) 0);
                        }
                        FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 2);
                        drawSprite(idx);
                        return;
                    } else {
                        // The marker is hidden only by the slot that owns the target, so walking
                        // off one actor does not clear a marker that another actor holds.
                        if (context.player.targetNpc == idx) {
                            context.player.targetNpc = -1;
                            context.screen.spriteLayer.setHidden(0, true);
                        }
                        FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 2);
                        drawSprite(idx);
                        return;
                    }
                }
            }
            else {
                // other branches (special states)
                if (kind == kindSpecialG && state == 1) {
                    // In state 1, when action 12 to 17 is running, the actor faces the player.
                    // directionToward looks 50 pixels along the facing axis and 30 across it, and
                    // its -1 result leaves chooseBehavior doing nothing.
                    if (isSpecialAction(idx)) {
                        chooseBehavior(idx, directionToward(idx, 50, 30));
                        FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 2);
                        drawSprite(idx);
                        return;
                    }
                } else if (kind == kindSpecialF) {
                    // handle monster in kind 110: state checks
                    if (directionOf(idx) == 1) {
                        // Direction 1 waits until the player is less than 50 pixels away
                        // horizontally, then switches to direction 2 with action 12. It returns
                        // without drawing in either case.
                        int dx = posX(idx) - context.player.posX(playerSlot);
                        if (Math.abs(dx) < 50) {
                            setDirection(idx, (byte) 2);
                            if (action(idx) != 12) {
                                setAction(idx, 12, 0);
                            }
                        }
                        // This return also skips the hit check, so a kindSpecialF slot in
                        // direction 1 cannot be damaged.
                        return;
                    } else if (directionOf(idx) == 2) {
                        // Divides the pixel y by 16 to get the tile row. At row 16 or below, which
                        // starts at y = 256, it switches to direction 0 and action 13. For
                        // example, y 250 gives row 15 and no switch, and y 256 gives row 16.
                        int gridY = posY(idx) / 16;
                        if (gridY >= 16 && action(idx) != 13) {
                            setDirection(idx, (byte) 0);
                            setAction(idx, 13, 0);
                        }
                        drawSprite(idx);
                        return;
                    }
                } else if (kind == 218) {
                    // Counts down one hit point per update from the 100 that initState sets. When
                    // it reaches 0, the hit-point check at the top of this branch ends the slot on
                    // the next update, with effects. So the slot lives about 101 updates if it is
                    // not hit.
                    if (statTable[idx][1] > 0) {
                        statTable[idx][1]--;
                    } else if (statTable[idx][1] <= 0) {
                        setAction(idx, 12, 0);
                        onDeath(idx, false);
                        return;
                    }
                }

                // hasHitTarget also writes the player's current damage into the counter that
                // performAttack reads, so these two calls must stay in this order. The 9, 10 and
                // 11 are the hurt actions chosen by the player's facing.
                if (hasHitTarget(idx)) {
                    performAttack(idx, 9, 10, 11);
                    FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 2);
                    drawSprite(idx);
                    return;
                } else {
                    // Close range (within the player's hit size plus 30 on both axes) aims an
                    // attack. At medium range (the player's box overlaps a 100 by 100 square
                    // around this slot's position) the slot steers toward the player. Farther away
                    // it only wanders.
                    if (isNearTarget(idx, context.player)) {
                        aimWeightsAtTarget(idx, context.player);

                    } else {
                        if (collidesWithTarget(idx, posX(idx) - 50, posY(idx) - 50, 100, 100, context.player)) {
                            steerTowards(idx, context.player);
                        }

                    }
                    // Runs on every non-hit update, so the votes written just above take effect
                    // through it.
                    changeAction(idx);
                }
            }
        }
        else {
            // other actors (kind < 90)
            if (kind == kindWander) {
                // A hit on kind 17 only moves it from action 0 to action 1. It takes no hit-point
                // damage here.
                if (hasHitTarget(idx)) {
                    if (action(idx) == 0) {
                        if (action(idx) != 1) {
                            setAction(idx, 1, 0);
                        }
                    }
                }
            } else if (kind == kindDecoy) {
                // A decoy starts with 1 hit point, so the first hit that reaches performAttack
                // kills it. The budget is returned first so the summoner can summon again.
                if (statTable[idx][1] <= 0) {
                    if (summonBudget > 0) {
                        summonBudget--;
                    }
                    onDeath(idx, true);
                    setAction(idx, 1, 0);
                    return;
                }
                // Decoys hurt the player by touch. applyTouchEffect calls takeHit once more for
                // them on every overlapping update.
                applyTouchEffect(idx);
                if (hasHitTarget(idx)) {
                    // Passing 0 for all three hurt actions puts the decoy in action 0 whatever way
                    // the player faces.
                    performAttack(idx, 0, 0, 0);
                }
            } else if (kind == 35) {
                // pickup: the action number selects what the player receives
                if (context.screen.boxOverlap(posX(idx) + offX(idx), posY(idx) + offY(idx), hitW(idx), hitH(idx), px, py, pw, ph)) {
                    // The pickup's action number picks the reward. Each handled case calls
                    // finishAction right after granting, so a pickup pays out once.
                    if (action(idx) == 0) {
                        // Sets the count to 1 rather than adding, so picking up a second one while
                        // holding one leaves it at 1.
                        context.player.counters[PlayerActor.potionCount] = 1;
                        finishAction(idx, true);
                    } else if (action(idx) == 1) {
                        context.player.counters[PlayerActor.scrollCount] = 1;
                        finishAction(idx, true);
                    } else if (action(idx) == 3) {
                        context.player.counters[PlayerActor.bombCount] = 1;
                        finishAction(idx, true);
                    } else if (action(idx) == 4) {
                        // One HP per shopState step, stopping at the maximum HP.
                        for (int k = 0; k < context.screen.shopState; k++) {
                            // For example, with shopState 3, HP 46 and max 48, the loop gives 47,
                            // then 48, and the third step is skipped.
                            if (context.player.counters[PlayerActor.COUNTER_HP] < context.player.counters[PlayerActor.COUNTER_MAX_HP]) {
                                context.player.counters[PlayerActor.COUNTER_HP]++;
                            }
                        }
                        finishAction(idx, true);
                    } else if (action(idx) == 5) {
                        // Grants item 0 in a quantity equal to shopState.
                        context.screen.recipeBook.addItem(0, 1*context.screen.shopState);
                        finishAction(idx, true);
                    } else if (action(idx) == 6) {
                        // The cap is checked before the award is added, so the total can pass 9000
                        // by up to one award. For example, 8999 plus an award of 18 gives 9017.
                        if (context.player.counters[PlayerActor.goldTotal] < 9000) {
                            context.player.counters[PlayerActor.goldTotal] += FrameDrawer.randomRange(1, 10)*context.screen.shopState;
                        }
                        finishAction(idx, true);
                    } else if (action(idx) == 7) {
                        context.screen.recipeBook.addItem(12, 1);
                        finishAction(idx, true);
                    } else if (action(idx) == 8) {
                        context.screen.recipeBook.addItem(13, 1);
                        finishAction(idx, true);
                    } else if (action(idx) >= 9) {
                        // Action 9 and above map to item ids counting from 0. For example, action
                        // 9 gives item 0 and action 12 gives item 3.
                        context.screen.recipeBook.addItem(action(idx) - 9, 1);
                        finishAction(idx, true);
                    }
                }
            }
        }

        // final draw default
        FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 2);
        // The default draw for every path above that did not return early.
        drawSprite(idx);
    }


    public void castSpell(int idx) {
        // Reads the action the slot is in when its key is released. Each kind below reacts only to
        // specific action numbers.
        short kind = kind(idx);
        byte state = stateOf(idx);
        if (kind == kindCharge || kind == kindRush) {
            // Clearing the timer after the skill action lets updateCharge and updateRush go back to
            // chasing.
            if (action(idx) == 10) {
                skillOneTimer = 0;
            } else if (action(idx) == 11) {
                skillTwoTimer = 0;
            }
        } else if (kind == kindSummon) {
            // The batch size is drawn before the action is checked, and each summon action adds
            // the whole batch to the budget before spawning. Decoys are spawned through this
            // actor's own spawn, so they become slots of this actor.
            if (summonBudget < 20) {
                int count = FrameDrawer.randomRange(3, 6);
                // Action 12 fills a band of tile rows starting at 19 and action 13 fills a band
                // starting at row 5. Tile numbers are multiplied by 16 to get pixels, so tile 10
                // becomes x 160.
                if (action(idx) == 12) {
                    summonBudget += count;
                    for (int i = 0; i < count; i++) {
                        spawn(FrameDrawer.randomRange(5, 16) * 16, FrameDrawer.randomRange(19, 21) * 16, (short) kindDecoy, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    }
                } else if (action(idx) == 13) {
                    summonBudget += count;
                    for (int i = 0; i < count; i++) {
                        spawn(FrameDrawer.randomRange(5, 16) * 16, FrameDrawer.randomRange(5, 7) * 16, (short) kindDecoy, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    }
                } else if (action(idx) == 14) {
                    summonBudget += count;
                    // A flipped summoner spawns in tile columns starting at 2 and an unflipped one
                    // in columns starting at 17. updateSummoner flips the summoner when the player
                    // stands in the left columns 1 to 4.
                    if (isFlipped(idx)) {
                        for (int i = 0; i < count; i++) {
                            spawn(FrameDrawer.randomRange(2, 4) * 16, FrameDrawer.randomRange(8, 18) * 16, (short) kindDecoy, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            spawn(FrameDrawer.randomRange(17, 19) * 16, FrameDrawer.randomRange(8, 18) * 16, (short) kindDecoy, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                        }
                    }
                }
            }
        } else if (kind == kindPatrol) {
            if (action(idx) == 2) {
                // Strikes where the player stood when updatePatrol picked action 2. updatePatrol
                // stored the player's x in lastY and y in lastX, and they are passed back here in
                // that order as x and y. The slot then returns to idle action 0.
                context.effects.spawn(context.effects.lastY, context.effects.lastX, (short) 213, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                setAction(idx, 0, 0);
            } else if (action(idx) == 3) {
                // Scatters a random number of effect-214 strikes over tiles starting at column 8
                // and row 11, then returns to idle.
                int num = FrameDrawer.randomRange(3, 6);
                for (int i = 0; i < num; i++) {
                    context.effects.spawn(FrameDrawer.randomRange(8, 15) * 16, FrameDrawer.randomRange(11, 18) * 16, (short) 214, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
                setAction(idx, 0, 0);
            }
        } else if (kind == kindWanderAlt && action(idx) == 2) {
            // A kind 17 slot that releases action 2 dies with no effects, which also triggers its
            // guaranteed drop in onDeath.
            onDeath(idx, false);
        }
    }


    /**
     * Scans votes 0 to 11 with <=, so on a tie the higher index wins, and all-zero votes return
     * 11. For example, with votes[2] = 3 and votes[5] = 3 and all others lower, it returns 5.
     */
    public byte dominantDirection(int idx) {
        byte best = 0;
        for (byte i = 1; i < 12; i++) {
            if (directionWeights[idx][best] <= directionWeights[idx][i]) {
                best = i;
            }
        }
        return best;
    }


    // ---------- changeAction ----------
    public void changeAction(int idx) {
        // For the first 20 calls after a reset, each call adds one random vote to a low index and
        // stops. aimWeightsAtTarget and steerTowards write a vote of 50, which no run of 20 random
        // votes can outvote. steerTowards also sets the timer to 20 so the choice happens at once.
        if (actionTimers[idx] < 20) {
            directionWeights[idx][FrameDrawer.randomRange(0, 8)]++;
            actionTimers[idx]++;
            return;
        }
        // choose direction based on weight
        if (dominantDirection(idx) == 0) {
            if (action(idx) != 0) {
                setFlipped(idx, false);
                setAction(idx, 0, 0);
            }
        } else if (dominantDirection(idx) == 1) {
            if (action(idx) != 1) {
                setFlipped(idx, false);
                setAction(idx, 1, 0);
            }
        } else if (dominantDirection(idx) == 2) {
            if (action(idx) != 2) {
                setFlipped(idx, false);
                setAction(idx, 2, 0);
            }
        } else if (dominantDirection(idx) == 3) {
            if (action(idx) != 2) {
                setFlipped(idx, true);
                setAction(idx, 2, 0);
            }
        } else if (dominantDirection(idx) == 4) {
            if (action(idx) != 3) {
                setFlipped(idx, false);
                setAction(idx, 3, 0);
            }
        } else if (dominantDirection(idx) == 5) {
            if (action(idx) != 4) {
                setFlipped(idx, false);
                setAction(idx, 4, 0);
            }
        } else if (dominantDirection(idx) == 6) {
            if (action(idx) != 5) {
                setFlipped(idx, false);
                setAction(idx, 5, 0);
            }
        } else if (dominantDirection(idx) == 7) {
            if (action(idx) != 5) {
                setFlipped(idx, true);
                setAction(idx, 5, 0);
            }
        } else if (dominantDirection(idx) == 8) {
            if (action(idx) != 6) {
                setFlipped(idx, false);
                setAction(idx, 6, 0);
            }
        } else if (dominantDirection(idx) == 9) {
            if (action(idx) != 7) {
                setFlipped(idx, false);
                setAction(idx, 7, 0);
            }
        } else if (dominantDirection(idx) == 10) {
            if (action(idx) != 8) {
                setFlipped(idx, false);
                setAction(idx, 8, 0);
            }
        } else if (dominantDirection(idx) == 11) {
            if (action(idx) != 8) {
                setFlipped(idx, true);
                setAction(idx, 8, 0);
            }
        }
        // reset weights
        for (int i = 0; i < 13; i++) directionWeights[idx][i] = 0;
        // Together with the clearing loop above, this restarts a fresh 20-update voting round
        // after every choice, including when the action did not change.
        actionTimers[idx] = 0;
    }


    // ---------- util methods ----------
    // onDeath
    public void onDeath(int idx, boolean playEffects) {
        // A removed slot is skipped, so a second death call for the same slot has no effect.
        if (isRemoved(idx)) return;
        // 掉落逻辑
        if (statTable[idx][4] == 1) {
            int droprandom = FrameDrawer.randomRange(0, 15);
            if (droprandom < 3) {
                spawn(posX(idx), posY(idx), (short) 35, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 4, (short) 0);
            } else if (droprandom > 2 && droprandom < 5) {
            } else if (droprandom > 5 && droprandom < 7) {
                spawn(posX(idx), posY(idx), (short) 35, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 6, (short) 0);
            }
        }
        // Kind 17 always leaves a kind-35 pickup, in addition to any random drop.
        if (kind(idx) == kindWander) {
            spawn(posX(idx), posY(idx), (short) 35, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 4, (short) 0);
        }

        // Clearing the stats also clears the initialised flag, so initState would seed the slot
        // again if it were used later.
        actionTimers[idx] = 0;
        for (int k = 0; k < 13; k++) directionWeights[idx][k] = 0;
        for (int k = 0; k < 10; k++) statTable[idx][k] = 0;

        // Three effect-211 bursts, each jittered by up to 10 pixels from a point 10 pixels above
        // the slot.
        if (playEffects) {
            context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 211, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 211, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 211, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        }
        // Each boss death resets the sprite layer, clears effects, runs its story script, ends the
        // slot's life and adds 10 to statCounters[2]. It raises max HP by 3 only while max HP is
        // below 48, so 45 becomes 48 and 47 becomes 50. Setting stunFrames to -1 lets
        // applyTouchEffect hurt the player again. The return skips the kill tally below.
        if (kind(idx) == kindCharge) {
            context.screen.spriteLayer.reset();
            context.effects.clear();
            context.story.loadFile("t_plot12");
            context.story.runScript("t_plot12_finish");
            setLife(idx, (short) 0);
            context.screen.statCounters[2] = context.screen.statCounters[2] + 10;
            if (context.player.counters[PlayerActor.COUNTER_MAX_HP] < 48) {
                context.player.counters[PlayerActor.COUNTER_MAX_HP] += 3;
            }
            context.screen.bossBarShown = false;
            context.player.stunFrames = -1;
            return;
        } else if (kind(idx) == kindSummon) {
            context.screen.spriteLayer.reset();
            context.effects.clear();
            setLife(idx, (short) 0);
            context.player.mapBusy = true;
            context.story.loadFile("t_plot17");
            context.story.runScript("t_plot17_finish");
            context.screen.statCounters[2] = context.screen.statCounters[2] + 10;
            if (context.player.counters[PlayerActor.COUNTER_MAX_HP] < 48) {
                context.player.counters[PlayerActor.COUNTER_MAX_HP] += 3;
            }
            context.screen.bossBarShown = false;
            context.player.mapBusy = false;
            context.player.stunFrames = -1;
            return;
        } else if (kind(idx) == kindPatrol) {
            context.screen.spriteLayer.reset();
            context.effects.clear();
            // The patrol boss also leaves a kind-35 pickup, passing 3, before its script runs.
            spawn(posX(idx), posY(idx), (short) 35, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 3, (short) 0);
            context.story.loadFile("t_plot23");
            context.story.runScript("t_plot23_finish");
            setLife(idx, (short) 0);
            context.screen.statCounters[2] = context.screen.statCounters[2] + 10;
            if (context.player.counters[PlayerActor.COUNTER_MAX_HP] < 48) {
                context.player.counters[PlayerActor.COUNTER_MAX_HP] += 3;
            }
            context.screen.bossBarShown = false;
            context.player.stunFrames = -1;
            return;
        } else if (kind(idx) == kindRush) {
            context.screen.spriteLayer.reset();
            context.effects.clear();
            context.story.loadFile("t_plot27");
            context.story.runScript("t_plot27_finish");
            setLife(idx, (short) 0);
            context.screen.statCounters[2] = context.screen.statCounters[2] + 10;
            if (context.player.counters[PlayerActor.COUNTER_MAX_HP] < 48) {
                context.player.counters[PlayerActor.COUNTER_MAX_HP] += 3;
            }
            context.screen.bossBarShown = false;
            context.player.stunFrames = -1;
            return;

        } else {
            // Levels 26 and 37 count kills of kindTrap and kindSpecialH. Once killCounter is 6,
            // each further such kill runs the script and sets the enemy found by lookup 4 to
            // action 1. killCounter is not reset here.
            finishAction(idx, true);
            if (context.screen.levelId == 26 || context.screen.levelId == 37) {
                if (kind(idx) == kindTrap || kind(idx) == kindSpecialH) {
                    if (killCounter < 6) {
                        killCounter++;
                    } else {
                        context.player.resetDirection();
                        context.story.loadFile("zhuzi");
                        context.story.runScript("close_zhuzi");
                        context.objects.setAction(context.objects.lookup((short) 4), 1, 0);
                    }
                }
            }  else if(context.screen.levelId == 63){
                // Level 63 counts every non-boss death of any kind. The first 19 deaths only
                // count, and from the 20th death on, each one sets scene objects 0, 1 and 2 to
                // action 1.
                if (killCounter < 19) {
                    killCounter++;
                } else {
                    context.player.resetDirection();
                    context.objects.setAction(context.objects.lookup((short) 0), 1, 0);
                    context.objects.setAction(context.objects.lookup((short) 1), 1, 0);
                    context.objects.setAction(context.objects.lookup((short) 2), 1, 0);
                }
            }
        }
        //  死怪加一分
        context.screen.statCounters[1] = context.screen.statCounters[1] + 1;
    }

    // initState
    public void initState(int idx) {
        // The flag in column 0 makes this run once per slot life. The hit points it sets are 350
        // for the bosses, 100 for kind 218, 1 for decoys and 50 for every other kind.
        if (isRemoved(idx) || statTable[idx][0] != 0) return;
        statTable[idx][0] = 1;
        statTable[idx][2] = 10;
        if (kind(idx) == kindTrap || kind(idx) == kindSpecialE || kind(idx) == kindSpecialG || kind(idx) == kindSpecialH || kind(idx) == kindSpecialF) {
            statTable[idx][4] = 1;
        }
        if (kind(idx) == kindCharge || kind(idx) == kindSummon || kind(idx) == kindPatrol || kind(idx) == kindRush) {
            statTable[idx][1] = 350;
        } else if (kind(idx) == 218) {
            statTable[idx][1] = 100;
        } else if (kind(idx) == kindDecoy) {
            statTable[idx][1] = 1;
        } else {
            statTable[idx][1] = 50;
        }
    }

    // clearState
    public void clearState() {
        // Zeroes the timers, votes and stats of every slot, including the initialised flag, so
        // every slot is seeded again on its next update. attackCooldowns, summonBudget and the
        // shared timers are left as they are. Row 0's length is used for every row, which holds
        // because allocateArrays builds rectangular arrays.
        for (int i = 0; i < actionTimers.length; i++) actionTimers[i] = 0;
        for (int i = 0; i < directionWeights.length; i++) {
            for (int j = 0; j < directionWeights[0].length; j++) directionWeights[i][j] = 0;
        }
        for (int i = 0; i < statTable.length; i++) {
            for (int j = 0; j < statTable[0].length; j++) statTable[i][j] = 0;
        }
    }

    // hasHitTarget
    public boolean hasHitTarget(int idx) {
        // Checks each player slot's attack box against this slot's hit box. As a side effect it
        // writes that player slot's damage into the damage counter, which the caller reads right
        // after. It returns on the first overlap, so the counter then holds the damage of the slot
        // that hit.
        for (int i = 0; i < context.player.count(); i++) {
            int hx = context.player.posX(i) + context.player.hitOffX(i);
            int hy = context.player.posY(i) + context.player.hitOffY(i);
            int w = context.player.bodyW(i);
            int h = context.player.bodyH(i);
            // determine based on player's state
            if (w == 2 && h == 2) {
                // A 2 by 2 body marks a screen-wide attack. The box is shifted by the camera
                // conversion of its own corner and stretched to the view size, with damage 20.
                hx -= Camera.toTileX(hx);
                hy -= Camera.toTileY(hy);
                w = GameContext.viewWidth;
                h = GameContext.viewHeight;
                context.player.counters[PlayerActor.damage] = 20;

            } else if (w == 3 && h == 3) {
                // A 3 by 3 body marks a spell. The player's current action picks the shape: a
                // 20-pixel-wide column for the first two spell slots, or a 20-pixel-high row for
                // the third. Damage is 20.
                if (context.player.action(0) == context.player.spellSlot1) {
                    hx -= 20;
                    w = 20;
                    h = 320;
                } else if (context.player.action(0) == context.player.spellSlot2) {
                    hx -= 20;
                    w = 20;
                    h = -320;
                } else if (context.player.action(0) == context.player.spellSlot3) {
                    // The third spell's row extends left of the player by the camera conversion of
                    // the player's x when the player is flipped, and 240 pixels to the right
                    // otherwise.
                    if (context.player.isFlipped(0)) {
                        hx -= Camera.toTileX(context.player.posX(0));
                        w = Camera.toTileX(context.player.posX(0));
                    } else {
                        w = 240;
                    }
                    h = 20;
                }
                context.player.counters[PlayerActor.damage] = 20;
            } else {
                // Ordinary player slots deal 1 damage per hit.
                context.player.counters[PlayerActor.damage] = 1;
            }
            // hit intersection

            if (context.player.bodyW(i) != 0 && !context.player.isRemoved(i) && hitW(idx) != 0) {
                if (context.screen.boxOverlap(posX(idx) + offX(idx), posY(idx) + offY(idx), hitW(idx), hitH(idx), hx, hy, w, h)) {
                    return true;
                }
            }
        }
        return false;
    }

    // doActionOneOf
    public boolean doActionOneOf(int idx, int a, int b, int c) {
        return action(idx) == a || action(idx) == b || action(idx) == c;
    }

    // isNearTarget
    public boolean isNearTarget(int idx, PlayerState b) {
        // Uses positions without offsets. For example, with a player hitW of 20, a slot is near
        // only when the x gap is below 50 pixels and the y gap is below the player's hitH plus 30.
        if (Math.abs(b.posX(0) - posX(idx)) < b.hitW(0) + 30 && Math.abs(b.posY(0) - posY(idx)) < b.hitH(0) + 30) {
            return true;
        }
        return false;
    }

    // aimWeightsAtTarget
    public void aimWeightsAtTarget(int idx, PlayerState b) {
        // Picks the dominant axis, with an equal gap counting as horizontal. It votes 50 for 8
        // (player below), 9 (above), 10 (right) or 11 (left). If the two positions are equal on
        // the chosen axis, it writes no vote.
        if (Math.abs(posY(idx) - b.posY(0)) > Math.abs(b.posX(0) - posX(idx))) {
            if (posY(idx) < b.posY(0)) {
                directionWeights[idx][8] = 50;
            } else if (posY(idx) > b.posY(0)) {
                directionWeights[idx][9] = 50;
            }
        } else {
            if (posX(idx) < b.posX(0)) {
                directionWeights[idx][10] = 50;
            } else if (posX(idx) > b.posX(0)) {
                directionWeights[idx][11] = 50;
            }
        }
    }

    // collidesWithTarget
    public boolean collidesWithTarget(int idx, int x1, int y1, int w1, int h1, PlayerState b) {
        // Compares the player's offset hit box from slot 0 with the box passed in. The idx
        // argument is not read.
        int hx = b.posX(0) + b.offX(0);
        int hy = b.posY(0) + b.offY(0);
        int w = b.hitW(0);
        int h = b.hitH(0);
        if (context.screen.boxOverlap(x1, y1, w1, h1, hx, hy, w, h)) {
            return true;
        }
        return false;
    }

    // steerTowards
    public void steerTowards(int idx, PlayerState b) {
        // On one outcome of the random draw the slot first lines up with the player horizontally:
        // when within the player's width it votes vertically (4 below, 5 above), otherwise
        // horizontally (6 right, 7 left). On other outcomes it checks vertical alignment first.
        // Every vote also sets the timer to 20 so changeAction chooses on this same update.
        if (FrameDrawer.randomRange(0, 2) == 0) {
            if (Math.abs(b.posX(0) - posX(idx)) < b.hitW(0)) {
                if (posY(idx) < b.posY(0)) {
                    directionWeights[idx][4] = 50;
                    actionTimers[idx] = 20;
                } else if (posY(idx) > b.posY(0)) {
                    directionWeights[idx][5] = 50;
                    actionTimers[idx] = 20;
                }
            } else if (posX(idx) < b.posX(0)) {
                directionWeights[idx][6] = 50;
                actionTimers[idx] = 20;
            } else if (posX(idx) > b.posX(0)) {
                directionWeights[idx][7] = 50;
                actionTimers[idx] = 20;
            }
        } else if (Math.abs(b.posY(0) - posY(idx)) < b.hitH(0)) {
            if (posX(idx) < b.posX(0)) {
                directionWeights[idx][6] = 50;
                actionTimers[idx] = 20;
            } else if (posX(idx) > b.posX(0)) {
                directionWeights[idx][7] = 50;
                actionTimers[idx] = 20;
            }
        } else if (posY(idx) < b.posY(0)) {
            directionWeights[idx][4] = 50;
            actionTimers[idx] = 20;
        } else if (posY(idx) > b.posY(0)) {
            directionWeights[idx][5] = 50;
            actionTimers[idx] = 20;
        }
    }

    // performAttack
    public void performAttack(int idx, int a, int b, int c) {
        // Takes the damage that hasHitTarget has just written, so it must be called after that
        // check.
        int dmg = context.player.counters[PlayerActor.damage];
        // set default actions depending on player direction
        if (context.player.facing == 0) {
            setAction(idx, b, 0);
        } else if (context.player.facing == 1) {
            setAction(idx, a, 0);
        } else if (context.player.facing == 2) {
            if (kind(idx) != kindCharge && kind(idx) != kindRush) {
                setFlipped(idx, !context.player.isFlipped(0));
            }
            setAction(idx, c, 0);
        }
        // critical chance
        int chance = FrameDrawer.randomRange(0, 10);
        // A critical hit doubles the damage, requests a screen shake and starts the cooldown. For
        // example, 20 damage becomes 40, so a 350-point boss needs 9 critical spell hits.
        if (chance > 5) {
            if (attackCooldowns[idx] == 0) attackCooldowns[idx] = 14;
            context.dispatchMidKey(1);
            dmg *= 2;
            context.screen.shakeRequested = true;
        }
        // spawn effects and apply damage effects
        context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 201, (byte) 1, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        context.screen.spawnParticles(chance, FrameDrawer.randomRange(3, 5), Camera.toTileX(posX(idx)), Camera.toTileY(posY(idx)));
        boolean flip = (FrameDrawer.randomRange(0, 2) != 1);
        context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 210, (byte) 1, (byte) 0, flip, "", (byte) 0, (byte) 0, (byte) FrameDrawer.randomRange(0, 2), (short) 0);
        // damage subtract
        if (statTable[idx][1] > 0) {
            statTable[idx][1] -= dmg;
        }
    }

    // applyTouchEffect: knocks the player back when an attack frame of this actor overlaps the player
    public void applyTouchEffect(int idx) {
        // Uses the slot's body box (hit offset plus body size) against the player's offset hit
        // box, and only while stunFrames is -1, so a player who is already stunned is not hit
        // again.
        int px = context.player.posX(0) + context.player.offX(0);
        int py = context.player.posY(0) + context.player.offY(0);
        short pw = context.player.hitW(0);
        short ph = context.player.hitH(0);
        int playerAction = context.player.action(0);
        if (bodyW(idx) != 0 && context.player.stunFrames == -1
                && context.screen.boxOverlap(posX(idx) + hitOffX(idx), posY(idx) + hitOffY(idx), bodyW(idx), bodyH(idx), px, py, pw, ph)) {
            // Actions 6, 7 and 8 push the player into matching hit actions. Each checks that the
            // player is not already in that action, so takeHit runs once per knockback rather than
            // on every overlapping update.
            if (action(idx) == 6) {
                if (playerAction != context.player.hitFacing0) {
                    context.player.setAction(0, context.player.hitFacing0, 0);
                    context.player.takeHit();
                }
            } else if (action(idx) == 7) {
                if (playerAction != context.player.hitFacing1) {
                    context.player.setAction(0, context.player.hitFacing1, 0);
                    context.player.takeHit();
                }
            } else if (action(idx) == 8 && playerAction != context.player.hitFacing2) {
                // For a sideways hit, the player is flipped opposite to this slot so the knockback
                // faces away from it.
                context.player.setFlipped(0, !isFlipped(idx));
                context.player.setAction(0, context.player.hitFacing2, 0);
                context.player.takeHit();
            }
            if (kind(idx) == kindDecoy) {
                context.player.takeHit();
            }
            // Effect slot 0 is reused for the hit spark and is filled only when free, so at most
            // one spark shows at a time.
            if (context.effects.isRemoved(0)) {
                context.effects.spawn(0, context.player.posX(0), context.player.posY(0) - 10, (short) 210, (byte) 1, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            }
        }
    }

    // isSpecialAction
    public boolean isSpecialAction(int idx) {
        return (action(idx) == 12 || action(idx) == 13 || action(idx) == 14 || action(idx) == 15 || action(idx) == 16 || action(idx) == 17);
    }

    // directionToward
    public byte directionToward(int idx, int armslengthX, int armslengthY) {
        // Returns -1 while action 15, 16 or 17 is running, which makes chooseBehavior leave that
        // action alone.
        if (action(idx) == 15 || action(idx) == 16 || action(idx) == 17) return -1;
        // The first test uses a box that is armslengthX wide and armslengthY tall, and the second
        // swaps them. For example, with 50 and 30, a player 40 pixels to the right and 10 below
        // gives 1. When the x values are exactly equal in the first box, the result falls through
        // to -1.
        if (Math.abs(posX(idx) - context.player.posX(0)) <= armslengthX && Math.abs(posY(idx) - context.player.posY(0)) <= armslengthY) {
            if (posX(idx) > context.player.posX(0)) {
                return 0;
            } else if (posX(idx) < context.player.posX(0)) {
                return 1;
            }
        } else if (Math.abs(posY(idx) - context.player.posY(0)) <= armslengthX && Math.abs(posX(idx) - context.player.posX(0)) <= armslengthY) {
            if (posY(idx) > context.player.posY(0)) {
                return 2;
            } else if (posY(idx) < context.player.posY(0)) {
                return 3;
            }
        }
        return -1;
    }

    // chooseBehavior
    public void chooseBehavior(int idx, int side) {
        // Sides 0 and 1 give action 17, mirrored for side 0. Side 3 gives 15 and side 2 gives 16,
        // and any other side changes nothing.
        if (side == 0) {
            if (action(idx) != 17) {
                setFlipped(idx, true);
                setAction(idx, 17, 0);
            }
        } else if (side == 1) {
            if (action(idx) != 17) {
                setFlipped(idx, false);
                setAction(idx, 17, 0);
            }
        } else if (side == 3) {
            if (action(idx) != 15) {
                setAction(idx, 15, 0);
            }
        } else if (side == 2) {
            if (action(idx) != 16) {
                setAction(idx, 16, 0);
            }
        }
    }

    // isNearCenter
    public boolean isNearCenter(int idx) {
        // Uses a 20-pixel window around the screen center. Levels 9 and 62 use a fixed center row
        // instead of half the screen height.
        int cx = Camera.screenWidth() / 2;
        int cy = Camera.screenHeight() / 2;
        if (context.screen.levelId == 9) cy = 160;
        if (context.screen.levelId == 62) cy = 272;
        int mx = posX(idx);
        int my = posY(idx);
        if (Math.abs(mx - cx) < 20 && Math.abs(my - cy) < 20) {
            return true;
        }
        return false;
    }

    // moveTowardCenter
    public void moveTowardCenter(int idx) {
        int cx = Camera.screenWidth() / 2;
        int cy = Camera.screenHeight() / 2;
        if (context.screen.levelId == 9) cy = 160;
        if (context.screen.levelId == 62) cy = 272;
        int mx = posX(idx);
        int my = posY(idx);
        // Moves 4 pixels per call, fixing x before y, with a 10-pixel dead zone. This always lands
        // inside isNearCenter's 20-pixel window. For example, x at center + 12 moves to center + 8
        // and stops there.
        if (mx + 10 < cx) {
            nudge(idx, (byte) 4, (byte) 0);
        } else if (mx - 10 > cx) {
            nudge(idx, (byte) -4, (byte) 0);
        } else if (my + 10 < cy) {
            nudge(idx, (byte) 0, (byte) 4);
        } else if (my - 10 > cy) {
            nudge(idx, (byte) 0, (byte) -4);
        }
    }

    // updateCharge (kind 90)
    public void updateCharge(int idx) {
        // A slot with no life left returns without drawing. updateBehavior returns right after
        // this call, so the slot vanishes from the screen.
        if (lifeTicks(idx) == 0) return;
        if (!context.screen.bossBarShown) {
            context.screen.bossBarShown = true;
        }
        // alignment
        int alignedX = posX(idx) + offX(idx);
        int alignedY = posY(idx) + offY(idx);
        int right = alignedX + hitW(idx);
        int bottom = alignedY + hitH(idx);
        // player center
        int px = context.player.posX(0);
        int py = context.player.posY(0);
        int skillOneStep = 1;
        int skillTwoStep = 1;
        // ensure effect offsets update
        context.effects.lastY = posX(idx);
        context.effects.lastX = posY(idx);
        // first spawn (bubble) when action/variant matches
        if ((action(idx) == 12) && (shownFrame(idx) == 9) && (bodyW(idx) == 2)) {
            context.effects.spawn(posX(idx), posY(idx), (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            context.effects.spawn(posX(idx) + 20, posY(idx) - 20, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            context.effects.spawn(posX(idx) - 20, posY(idx) - 20, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            context.effects.spawn(posX(idx) + 50, posY(idx) - 50, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            context.effects.spawn(posX(idx) - 50, posY(idx) - 50, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            context.effects.spawn(posX(idx) + 80, posY(idx) - 80, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            context.effects.spawn(posX(idx) - 80, posY(idx) - 80, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        }
        // skill 1 when skillOneTimer >= 100, skill 2 when skillTwoTimer >= 300, else chase
        if (skillOneTimer >= 100) {
            // Once the first timer reaches 100, the boss walks to the center before casting. After
            // it arrives it holds action 10 and returns each update until castSpell clears the
            // timer when action 10 is released. The first skill is checked before the second.
            if (!isNearCenter(idx)) {
                moveTowardCenter(idx);
                FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 1);
                drawSprite(idx);
                return;
            } else {
                if (action(idx) != 10) {
                    setAction(idx, 10, 0);
                    context.effects.spawn(posX(idx), posY(idx) - 25, (short) 222, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                    context.effects.messageX = 40;
                }
                drawSprite(idx);
                return;
            }
        } else if (skillTwoTimer >= 300) {
            if (!isNearCenter(idx)) {
                moveTowardCenter(idx);
                FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 1);
                drawSprite(idx);
                return;
            } else {
                // The second skill spawns one effect-222 burst and six effect-215 effects placed
                // by the effects offset table, using the loop index as their variant.
                if (action(idx) != 11) {
                    setAction(idx, 11, 0);
                    context.effects.spawn(posX(idx), posY(idx), (short) 222, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                    for (int g = 0; g < 6; g++) {
                        context.effects.spawn(posX(idx) + context.effects.offsets[0][g], posY(idx) + context.effects.offsets[1][g], (short) 215, (byte) g, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                    }
                }
                drawSprite(idx);
                return;
            }
        } else {
            // Chases with a 50-pixel vertical gate and a 70-pixel close range.
            chaseTarget(idx, 50, 70);
            FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 1);
            // The sprite is drawn only while no effects are alive.
            if (context.effects.count == 0) {
                drawSprite(idx);
            }
            // Both timers advance one step per update, and only while no effects are alive and the
            // boss is not in action 6 or 12. For example, the first skill fires after 100 such
            // updates.
            if (action(idx) == 12 || action(idx) == 6) {

            } else {
                System.out.println("个数："+context.effects.count);
                if (skillOneTimer < 100&&context.effects.count ==0) {
                    System.out.println("-------");
                    skillOneTimer += skillOneStep;
                }
                if (skillTwoTimer < 300&&context.effects.count ==0) {
                    System.out.println("======");
                    skillTwoTimer += skillTwoStep;
                }
            }
            System.out.println("技能1时间："+skillOneTimer+"技能2时间："+skillTwoTimer+"动作号"+action(idx)+"针号："+shownFrame(idx));
            // During hurt actions 7 to 9 the hit check is skipped, so one hurt action plays out
            // before another hit can land.
            if (doActionOneOf(idx, 7, 8, 9)) {
                FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 1);
                drawSprite(idx);
                return;
            } else if (hasHitTarget(idx)) {
                // perform attack using patterns 7,8,9
                performAttack(idx, 7, 8, 9);
                FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 1);
                drawSprite(idx);
                return;
            }
        }
    }

    // updateSummoner (kind 91)
    public void updateSummoner(int idx) {
        // A slot with no life left returns without drawing, as in the other boss routines.
        if (lifeTicks(idx) == 0) return;
        if (!context.screen.bossBarShown) {
            context.screen.bossBarShown = true;
        }
        int dmg = context.player.counters[PlayerActor.damage];
        int alignedX = posX(idx) + offX(idx);
        int alignedY = posY(idx) + offY(idx);
        int right = alignedX + hitW(idx);
        int bottom = alignedY + hitH(idx);
        int px = context.player.posX(0);
        int py = context.player.posY(0);
        int gridX = px / 16;
        int gridY = py / 16;
        // summon timer
        if (skillOneTimer < 125) {
            skillOneTimer++;
        } else {
            // actions rotate
            if (action(idx) == 0) {
                setAction(idx, 18, 0);
                spawnWave(120);
            } else if (action(idx) == 1) {
                setAction(idx, 19, 0);
                spawnWave(120);
            } else if (action(idx) == 2) {
                setAction(idx, 20, 0);
                spawnWave(120);
            } else if (action(idx) == 18) {
                setAction(idx, 0, 0);
            } else if (action(idx) == 19) {
                setAction(idx, 1, 0);
            } else if (action(idx) == 20) {
                setAction(idx, 2, 0);
            }
            skillOneTimer = 0;
        }
        // Actions 15 and up, and 9 to 11, form the phase in which the summoner can be damaged.
        // During this phase, standing in any guard zone sets mapBusy, and the loop stops at the
        // first matching zone.
        if (action(idx) >= 15 || action(idx) == 9 || action(idx) == 10 || action(idx) == 11) {
            for (int zone = 0; zone < 4; zone++) {
                if (gridX >= guardZones[zone][0] && gridX <= guardZones[zone][0] + 4 && gridY >= guardZones[zone][1] && gridY <= guardZones[zone][1] + 4) {
                    context.player.mapBusy = true;
                    break;
                }
            }
            // now attack on collision
            if (hasHitTarget(idx)) {
                // The same critical-hit rule as performAttack, except that the summoner's action
                // is left unchanged.
                int chance = FrameDrawer.randomRange(0, 10);
                if (chance > 5) {
                    if (attackCooldowns[idx] == 0)
                        attackCooldowns[idx] = 14;
                    context.dispatchMidKey(1);
                    dmg *= 2;
                    context.screen.shakeRequested = true;
                }
                context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 201, (byte) 1, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                context.screen.spawnParticles(chance, FrameDrawer.randomRange(3, 5), Camera.toTileX(posX(idx)), Camera.toTileY(posY(idx)));
                boolean flip = (FrameDrawer.randomRange(0, 2) != 1);
                context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 210, (byte) 1, (byte) 0, flip, "", (byte) 0, (byte) 0, (byte) FrameDrawer.randomRange(0, 2), (short) 0);
                if (statTable[idx][1] > 0) {
                    statTable[idx][1] -= dmg;
                }
                // Returning after a hit skips the facing update below for this update.
                return;
            }
        } else {
            // In the other phases, every 110th animCounter sets the effects cooldown, and mapBusy
            // is cleared on every update.
            if (context.screen.animCounter % 110 == 0) {
                context.effects.cooldown = 40;
            }
            context.player.mapBusy = false;
            // For the first 110 updates of each cycle, idle poses move to summon actions 12 to 14
            // on multiples of 50, and to touch attacks 6 to 8 on the other multiples of 10. For
            // example, animCounter 100 summons and 30 attacks. The summon itself happens in
            // castSpell on release.
            if (skillOneTimer < 110) {
                if (context.screen.animCounter % 50 == 0) {
                    if (action(idx) == 0) {
                        setAction(idx, 12, 0);
                    } else if (action(idx) == 1) {
                        setAction(idx, 13, 0);
                    } else if (action(idx) == 2) {
                        setAction(idx, 14, 0);
                    }
                } else if (context.screen.animCounter % 10 == 0) {
                    if (action(idx) == 0) {
                        setAction(idx, 6, 0);
                    } else if (action(idx) == 1) {
                        setAction(idx, 7, 0);
                    } else if (action(idx) == 2) {
                        setAction(idx, 8, 0);
                    }
                }
            }
        }
        // Only the idle poses 0 to 2 reach the facing logic.
        if (action(idx) > 2) return;
        // face the side of the arena the player stands in
        if (action(idx) < 15) {
            // Chooses the pose by the player's tile. Rows 18 to 20 across columns 5 to 16 give 0,
            // rows 4 to 7 give 1, columns 1 to 4 give 2 mirrored, and columns 15 to 20 give 2
            // unmirrored. Where the bands overlap, for example row 18 at column 15, the earlier
            // test wins.
            if (gridY >= 18 && gridY <= 20 && gridX >= 5 && gridX <= 16) {
                if (action(idx) != 0) setAction(idx, 0, 0);
            } else if (gridY >= 4 && gridY <= 7 && gridX >= 5 && gridX <= 16) {
                if (action(idx) != 1) setAction(idx, 1, 0);
            } else if (gridY >= 8 && gridY <= 18 && gridX >= 1 && gridX <= 4) {
                setFlipped(idx, true);
                if (action(idx) != 2) setAction(idx, 2, 0);
            } else if (gridY >= 8 && gridY <= 18 && gridX >= 15 && gridX <= 20) {
                setFlipped(idx, false);
                if (action(idx) != 2) setAction(idx, 2, 0);
            }
        }
    }

    // updatePatrol (kind 92)
    public void updatePatrol(int idx) {
        if (lifeTicks(idx) == 0) return;
        if (!context.screen.bossBarShown) {
            context.screen.bossBarShown = true;
        }
        int dmg = context.player.counters[PlayerActor.damage];
        int alignedX = posX(idx) + offX(idx);
        int alignedY = posY(idx) + offY(idx);
        int right = alignedX + hitW(idx);
        int bottom = alignedY + hitH(idx);
        int px = context.player.posX(0);
        int py = context.player.posY(0);
        int gridX = px / 16;
        int gridY = py / 16;
        // On a hit the patrol boss takes damage and is drawn here, then carries on with its update
        // on the same call.
        if (hasHitTarget(idx)) {
            int chance = FrameDrawer.randomRange(0, 10);
            if (chance > 5) {
                if (attackCooldowns[idx] == 0) attackCooldowns[idx] = 14;
                context.dispatchMidKey(1);
                dmg *= 2;
                context.screen.shakeRequested = true;
            }
            context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 201, (byte) 1, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            context.screen.spawnParticles(chance, FrameDrawer.randomRange(3, 5), Camera.toTileX(posX(idx)), Camera.toTileY(posY(idx)));
            boolean flip = (FrameDrawer.randomRange(0, 2) != 1);
            context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 210, (byte) 1, (byte) 0, flip, "", (byte) 0, (byte) 0, (byte) FrameDrawer.randomRange(0, 2), (short) 0);
            if (statTable[idx][1] > 0) {
                statTable[idx][1] -= dmg;
            }
            FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 1);
            drawSprite(idx);
        }
        // After a trigger, the boss waits 30 updates before alerted is set again. If alerted is
        // already true, it stays true.
        if (skillOneTimer < 30 && !alerted) {
            skillOneTimer++;
        } else {
            alerted = true;
        }
        // Triggers when the boss's tile row is within 2 of the player's while the boss is alerted
        // and idle. For example, a boss at y 160 (row 10) with the player on row 12 triggers.
        if (Math.abs((posY(idx) / 16) - gridY) < 3 && alerted && action(idx) == 0) {
            setAction(idx, 1, 0);
            alerted = false;
            skillOneTimer = 0;
            return;
        }
        // While idle, multiples of 80 in animCounter pick the scatter action 3 and other multiples
        // of 50 pick the strike action 2. Both are checked, so 400 picks 3. The player's position
        // is stored when action 2 is chosen so that castSpell can strike there later.
        if (action(idx) == 0) {
            if (context.screen.animCounter % 80 == 0) {
                setAction(idx, 3, 0);
                System.out.println("111");
            } else if (context.screen.animCounter % 50 == 0) {
                setAction(idx, 2, 0);
                context.effects.lastY = context.player.posX(0);
                context.effects.lastX = context.player.posY(0);
            }
        }
    }

    // updateRush (kind 93)
    public void updateRush(int idx) {
        if (lifeTicks(idx) == 0) return;
        if (!context.screen.bossBarShown) {
            context.screen.bossBarShown = true;
        }
        int dmg = context.player.counters[PlayerActor.damage];
        int alignedX = posX(idx) + offX(idx);
        int alignedY = posY(idx) + offY(idx);
        int right = alignedX + hitW(idx);
        int bottom = alignedY + hitH(idx);


        // Reset on every update, so chaseTarget's raise to 2 lasts for this update only.
        stepB = 1;
        stepA = 1;
        // ensure effect offsets update
        context.effects.lastY = posX(idx);
        context.effects.lastX = posY(idx);
        if (hasHitTarget(idx)) {
            int chance = FrameDrawer.randomRange(0, 10);
            if (chance > 5) {
                if (attackCooldowns[idx] == 0) attackCooldowns[idx] = 14;
                context.dispatchMidKey(1);
                dmg *= 2;
                context.screen.shakeRequested = true;
            }
            context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 201, (byte) 1, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            context.screen.spawnParticles(chance, FrameDrawer.randomRange(3, 5), Camera.toTileX(posX(idx)), Camera.toTileY(posY(idx)));
            boolean flip = (FrameDrawer.randomRange(0, 2) != 1);
            context.effects.spawn(posX(idx) + FrameDrawer.randomUpTo(10), (posY(idx) - 10) + FrameDrawer.randomUpTo(10), (short) 210, (byte) 1, (byte) 0, flip, "", (byte) 0, (byte) 0, (byte) FrameDrawer.randomRange(0, 2), (short) 0);
            if (statTable[idx][1] > 0) {
                statTable[idx][1] -= dmg;
            }
            FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 1);
            drawSprite(idx);
        }


        // After castSpell clears the timer on releasing action 10, the boss goes back to idle on
        // its next update.
        if (skillOneTimer == 0 && action(idx) == 10) {
            setAction(idx, 0, 0);
        }
        // At 50 it switches to action 10 once, spawning one effect 219 120 pixels above with a
        // random variant. It then holds and returns each update until the release clears the
        // timer.
        if (skillOneTimer >= 50) {
            if (action(idx) != 10) {
                setAction(idx, 10, 0);
                context.effects.spawn(posX(idx), posY(idx) - 120 , (short) 219, (byte) FrameDrawer.randomRange(0,3), (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            }
            drawSprite(idx);
            return;
        } else {
            chaseTarget(idx, 20, 40);
            FrameDrawer.drawMonster(this, idx, alignedX, alignedY, right, bottom, animId(idx), frameTick(idx), 1, 1);
            drawSprite(idx);
            // The timer is paused during actions 6 and 12. When chaseTarget has set stepA to 2, it
            // advances by 2, so from 48 it reaches 50 and the skill starts on the next update.
            if (!(action(idx) == 12 || action(idx) == 6)&&skillOneTimer<50) {
                   skillOneTimer += stepA;
            }
        }

    }

    // chaseTarget: moves toward the player and picks an attack when close
    public void chaseTarget(int idx, int gateAxis, int chaseRadius) {
        int mx = posX(idx);
        int my = posY(idx);
        int px = context.player.posX(0);
        int py = context.player.posY(0);
        // The charge boss chases only while the player is more than gateAxis pixels below it. It
        // lines up x within 10 pixels in 4-pixel steps, then closes y to within chaseRadius, then
        // randomly starts action 6 (with an effect-203 spark) or action 12, unless one of them is
        // already running.
        if (kind(idx) == kindCharge) {
            // For example, with gateAxis 50 and the boss at y 100, a player at y 160 is chased. A
            // player at y 140 makes the boss back up 4 pixels instead.
            if (my + gateAxis < py) {
                if (Math.abs(posX(idx) - context.player.posX(0)) > 10) {
                    if (mx < px) {
                        nudge(idx, (byte) 4, (byte) 0);
                    } else if (mx > px) {
                        nudge(idx, (byte) -4, (byte) 0);
                    }
                    if (action(idx) == 6 || action(idx) == 12) {
                        nudge(idx, (byte) 0, (byte) 0);
                    }
                } else if (Math.abs(posY(idx) - context.player.posY(0)) > chaseRadius) {
                    if (my < py) {
                        nudge(idx, (byte) 0, (byte) 4);
                    } else if (my > py) {
                        nudge(idx, (byte) 0, (byte) -4);
                    }
                } else {
                    if (FrameDrawer.randomRange(0, 2) == 0) {
                        if (!(action(idx) == 12 || action(idx) == 6)) {
                            setAction(idx, 6, 0);
                            context.effects.spawn(posX(idx), posY(idx), (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                        }
                    } else if (!(action(idx) == 12 || action(idx) == 6)) {
                        setAction(idx, 12, 0);
                    }
                }
            } else if (!(action(idx) == 12 || action(idx) == 6)) {

                    // Backing up also sets stepA or stepB to 2 at random.
                    nudge(idx, (byte) 0, (byte) -4);
                    if (FrameDrawer.randomRange(0, 2) == 0) {
                        stepA = 2;
                    } else {
                        stepB = 2;
                    }

            }
        } else if (kind(idx) == kindRush) {
            // The rush boss aligns x, then y, in the same way as the charge boss, but with no
            // vertical gate, and then attacks with action 6 only.
            if (Math.abs(posX(idx) - context.player.posX(0)) > 10) {
                if (mx < px) {
                    nudge(idx, (byte) 4, (byte) 0);
                } else if (mx > px) {
                    nudge(idx, (byte) -4, (byte) 0);
                }
                if (action(idx) == 6 || action(idx) == 12) {
                    nudge(idx, (byte) 0, (byte) 0);
                }

            } else if (Math.abs(posY(idx) - context.player.posY(0)) > chaseRadius) {
                if (my < py) {
                    nudge(idx, (byte) 0, (byte) 4);
                } else if (my > py) {
                    nudge(idx, (byte) 0, (byte) -4);
                }
            }  else {
                if (action(idx) != 6) {
                    setAction(idx, 6, 0);
                }
            }
            // Doubles the timer step in updateRush when the player is less than gateAxis pixels
            // below the boss, or above it.
            if (my + gateAxis > py) {
                stepA = 2;
            }
        }
    }

    // spawnWave: spawns enemies and markers at every spawn point
    public void spawnWave(int sub) {
        // sub is cast to byte, so values above 127 wrap. The 120 passed by updateSummoner fits.
        for (int i = 0; i < spawnPoints.length; i++) {
            // Enemies go into the scene object store, not this actor. The eight column points pass
            // 4 and get markers offset 25 pixels left and 25 down. The eight row points pass 7 and
            // get markers 40 pixels below.
            if (i < 8) {
                context.objects.spawn(spawnPoints[i][0], spawnPoints[i][1], (short) 20, (byte) 0, (byte) 0, true, "", (byte) sub, (byte) 0, (byte) 4, (short) 0);
                context.effects.spawn(spawnPoints[i][0] - 25, spawnPoints[i][1] + 25, (short) 216, (byte) 0, (byte) 0, true, "", (byte) sub, (byte) 0, (byte) 0, (short) 0);
            } else {
                context.objects.spawn(spawnPoints[i][0], spawnPoints[i][1], (short) 20, (byte) 0, (byte) 0, true, "", (byte) sub, (byte) 0, (byte) 7, (short) 0);
                context.effects.spawn(spawnPoints[i][0], spawnPoints[i][1] + 40, (short) 216, (byte) 0, (byte) 0, true, "", (byte) sub, (byte) 0, (byte) 0, (short) 0);
            }
        }
    }
}
