/*
 * Drives a pool of objects set up with initSlots(20), where each slot's type code picks its
 * behaviour. A slot may grab the player and snap it into place, sweep along a path and hit the
 * player on contact, fire bullets after a three-input sequence, count down to a removal effect, or
 * grant a random reward. updateEnemy is the per-slot update, and applyPickup is a follow-up that
 * links one slot to another through its dir value; onKeyInput and onKeyRelease call them. The
 * per-slot byte arrays must be created by allocateBuffers before either runs. The player's
 * targetIds[0] works as a lock naming the one slot holding the player, and each slot clears only a
 * lock it owns.
 */
import engine.core.PlayerState;

/**
 * PlayerState supplies the slot pool and the per-slot accessors used throughout (position, boxes,
 * mode, sub, dir, facing); game gives the player, screen, effects and story.
 */
public class EnemyAgent extends PlayerState {

    /**
     * Every method treats slot 0 of game.player as the player.
     */
    private GameContext game;

    /**
     * 22 and 21 select the moving branch of updateEnemy; the other values equal the literal type
     * codes 18, 19, 20, 25 and 26 that updateEnemy compares directly.
     */
    public final int stateWalk = 15;
    public final int stateAttack = 18;
    public final int stateHurt = 19;
    public final int stateDeath = 20;
    public final int stateEat = 25;
    public final int stateUse = 0x1a;
    public final int stateMove = 22;
    public final int stateTurn = 21;
    /**
     * Same value as the countdown updateEnemy loads into cooldowns.
     */
    public final byte fullTimer = 100;

    /**
     * Per slot: for movers, the updates left before applyState runs again (checkTriggers sets 20);
     * for type 19, a 1 marks the current press as handled until the cooldown resets it to 0.
     */
    public byte[] stunTimers;
    /**
     * -1 means idle; a positive value drops by one per update, and 0 returns the slot to mode 0
     * and back to -1.
     */
    public byte[] cooldowns;
    /**
     * Loaded with 16 when a type-19 slot is pressed; it counts down while the slot fires, and a
     * bullet is fired at each multiple of 4.
     */
    public byte[] blinkTimers;
    /**
     * Per slot, which of four consecutive tiles the next bullet uses; spawnBullet wraps it from 4
     * back to 0.
     */
    public byte[] spawnCounters;

    /**
     * One row per dir value of a type-19 slot. Columns 0 and 1 hold the first bullet's tile, 2 the
     * axis (0 steps x, anything else y), 3 to 6 the tile rectangle minX, minY, maxX, maxY that
     * sets skipNextInput, and 7 the variant passed to spawnBullet.
     */
    public final int[][] shooterTable = new int[][] {{15, 0xa, 0, 0xe, 0xa, 0x12, 0xc, 0}, {0xa, 0x22, 0x01, 0xa, 0x22, 0xc, 0x26, 0}, {0xd, 0x8, 1, 0xd, 7, 0xf, 0xc, 0}, {0xd, 0xa, 0x00, 0xd, 0xa, 0x11, 0xc, 0}, {0xd, 0xa, 0x00, 0xd, 0xa, 0x11, 0xc, 1}, {0xd, 0xf, 0x00, 0xd, 0xf, 0x10, 0x11, 0x00}, {7, 0xe, 1, 7, 0xd, 9, 0x11, 0}, {3, 0xe, 1, 3, 0xd, 5, 0x11, 0}, {0xc, 7, 0x00, 0xb, 7, 0x10, 0x09, 0x00}, {0xc, 0xa, 0x00, 0xb, 0xa, 0xf, 12, 0x00}, {15, 0xd, 1, 15, 0xc, 17, 16, 0}, {9, 0xb, 0, 8, 0xb, 13, 13, 0}, {4, 0xb, 1, 4, 0xb, 6, 14, 0}, {0xa, 7, 1, 0xa, 7, 12, 10, 00}, {0xe, 5, 0x00, 0xe, 5, 0x12, 7, 0}};
    /**
     * Three negative dirs that must be entered in this order; level 42 checks keyPatternB and
     * every other level keyPatternA.
     */
    public final byte[] keyPatternA = new byte[] {-1, -3, -2};
    public final byte[] keyPatternB = new byte[] {-3, -2, -1};
    /**
     * One buffer and count serve all slots, so inputs from different type-19 slots join the same
     * sequence; inputCount resets to 0 as soon as it reaches 3.
     */
    public byte[] inputBuffer = new byte[] {0, 0, 0};
    public byte inputCount = 0;

    final byte dirNone = 0;
    final byte dirUp = 1;
    final byte dirDown = 2;
    final byte dirLeft = 3;
    final byte dirRight = 4;
    final byte dirUpLeft = 5;
    final byte dirUpRight = 6;
    final byte dirDownLeft = 7;

    public int savedX;
    public int savedY;

    /**
     * visible goes to PlayerState; no arrays are created here, so allocateBuffers must follow
     * before any update.
     */
    public EnemyAgent(boolean visible, GameContext game) {
        super(visible);
        this.game = game;
    }

    /**
     * Java fills new arrays with zeros, so stunTimers starts at 0 without the loop; the loop is
     * needed for the -1 in cooldowns.
     */
    public void allocateBuffers() {
        initSlots(20);
        cooldowns = new byte[slotCount()];
        blinkTimers = new byte[slotCount()];
        spawnCounters = new byte[slotCount()];
        stunTimers = new byte[slotCount()];
        for (int i = 0; i < slotCount(); i++) {
            cooldowns[i] = -1;
            blinkTimers[i] = 0;
            spawnCounters[i] = 0;
        }
    }

    /**
     * After this, allocateBuffers must run again before any update, reset or pickup touches a
     * slot.
     */
    public void freeBuffers() {
        cooldowns = null;
        blinkTimers = null;
        spawnCounters = null;
        stunTimers = null;
    }

    /**
     * Returns every slot to the values allocateBuffers leaves, without reallocating, so the arrays
     * must already exist.
     */
    public void resetBuffers() {
        for (int i = 0; i < slotCount(); i++) {
            cooldowns[i] = -1;
            blinkTimers[i] = 0;
            spawnCounters[i] = 0;
            stunTimers[i] = 0;
        }
    }

    /**
     * Both hooks do nothing.
     */
    public void onEnter() {
    }

    public void onExit() {
    }

    /**
     * Runs one update of slot idx.
     */
    public void onKeyInput(int idx) {
        updateEnemy(idx);
    }

    /**
     * Runs the follow-up on slot idx, which may switch a linked slot or grant a reward.
     */
    public void onKeyRelease(int idx) {
        applyPickup(idx);
    }

    /**
     * Updates slot idx once according to its type code; inactive slots go straight to applyState.
     * Any exception inside is caught and dropped, so the slot simply ends this update.
     */
    public void updateEnemy(int idx) {
        try {
            short type = typeOf(idx);
            refresh(idx);
            // Player position in 16-pixel tiles, read only by the type-19 rectangle test.
            int playerTileX = game.player.getX(0) / 16;
            int playerTileY = game.player.getY(0) / 16;
            // Collision box corners, passed to the sweep for type 18.
            int x = getX(idx) + boxOffsetX(idx);
            int y = getY(idx) + boxOffsetY(idx);
            int x2 = x + getW(idx);
            int y2 = y + getH(idx);
            int offsetX = attackOffsetX(idx);
            int offsetY = attackOffsetY(idx);
            // Player collision box, used by the type-26 overlap test.
            int playerX = game.player.getX(0) + game.player.boxOffsetX(0);
            int playerY = game.player.getY(0) + game.player.boxOffsetY(0);
            short playerW = game.player.getW(0);
            short playerH = game.player.getH(0);
            if (!isInactive(idx)) {
                // Type 18 grows both boxes by 7 to the right and down; on contact
                // grabPlayerBothSides may snap the player, and the player's role is set either
                // way.
                if (type == 18) {
                    if (hitTest(idx, 0, 0, 7, 7)) {
                        grabPlayerBothSides(idx);
                        game.player.role = PlayerActor.roleBlock;
                    } else {
                        // The lock is released only when targetIds[0] is this slot, so one enemy
                        // never clears another's lock; -1 means no lock.
                        if (game.player.targetIds[0] == idx) {
                            game.player.targetIds[0] = -1;
                            game.player.resetDirection();
                        }
                    }
                    // If this slot's box, moved by its attack offsets, overlaps the player, the
                    // update ends without applyState.
                    FrameDrawer.sweep(this, idx, x, y, x2, y2, offsetX, offsetY, 0, 1);
                    if (game.screen.boxOverlap(x + attackOffsetX(idx), y + attackOffsetY(idx), getW(idx), getH(idx), game.player.boxOffsetX(0) + game.player.getX(0), game.player.getY(0) + game.player.boxOffsetY(0), game.player.getW(0), game.player.getH(0))) {
                        return;
                    }
                    applyState(idx);
                    return;
                }
                // Type 26: sub 1 starts it in mode 1, and touching the player in any nonzero mode
                // moves it to mode 2, which applyPickup turns into a reward.
                if (type == 26) {
                    if (getSub(idx) == 1 && getMode(idx) != 1 && getMode(idx) != 2) {
                        setMode(idx, 1, 0);
                    }

                    if (getMode(idx) != 0 && game.screen.boxOverlap(getX(idx) + boxOffsetX(idx), getY(idx) + boxOffsetY(idx), getW(idx), getH(idx), playerX, playerY, playerW, playerH)) {
                        if (getMode(idx) != 2) {
                            setMode(idx, 2, 0);
                        }
                    }
                } else {
                    // Movers: with these arguments hitTestWide's box is 1 right, 2 up, 6 narrower
                    // and 2 shorter than the collision box, while the player's box is 4 narrower
                    // and 2 shorter.
                    if (type == stateMove || type == stateTurn) {
                        if (hitTestWide(idx, -4, -5, -4, -2)) {
                            // While in contact the player skips its next input and carries this
                            // slot's attack offsets as its hit offsets.
                            game.player.skipNextInput = true;
                            beginMove(idx);
                            game.player.hitOffsetX = (byte) attackOffsetX(idx);
                            game.player.hitOffsetY = (byte) attackOffsetY(idx);
                            if (game.player.targetIds[0] != idx) {
                                // The position is saved only when this slot first becomes the lock
                                // target, so later frames of contact do not overwrite it. One pair
                                // serves all slots, and only the slot in targetIds[0] writes or
                                // reads it.
                                savedX = getX(idx);
                                savedY = getY(idx);
                                game.player.targetIds[0] = idx;
                            }
                        } else {
                            // Leaving contact drops only this slot's lock and hit offsets; a
                            // facing-1 mover also jumps back to the position saved when it took
                            // the lock.
                            if (game.player.targetIds[0] == idx) {
                                game.player.targetIds[0] = -1;
                                game.player.hitOffsetY = 0;
                                game.player.hitOffsetX = 0;
                                if (getFacing(idx) == 1) {
                                    setX(idx, savedX);
                                    setY(idx, savedY);
                                }
                            }
                        }
                        // Sub 0 is an idle mover: no movement, no applyState and no contact
                        // damage.
                        if (getSub(idx) == 0) {
                            return;
                        }
                        // Moves the slot and stuns it for 20 updates when the sweep reports a
                        // nonzero result.
                        checkTriggers(idx);


                        // Facing 1 applies its state only while it holds the player, and other
                        // facings always do. During a stun applyState is skipped and the held
                        // player's hit offsets are zeroed each update.
                        if (stunTimers[idx] == 0) {
                            if (getFacing(idx) == 1) {
                                if (game.player.targetIds[0] == idx) {
                                    applyState(idx);
                                }
                            } else {
                                applyState(idx);
                            }


                        } else {
                            stunTimers[idx]--;
                            if (game.player.targetIds[0] == idx) {
                                game.player.hitOffsetX = 0;
                                game.player.hitOffsetY = 0;
                            }
                        }


                        // Type 21 only: removing a type-209 object sets mode 2 once and flips dir
                        // between 0 and 1, which makes checkTriggers swap between modes 3-5 and
                        // 6-8.
                        if (type == stateTurn) {

                            if (findCollidingObject(idx)) {
                                if (getMode(idx) != 2) {
                                    setMode(idx, 2, 0);
                                    if (getDir(idx) == 0) {
                                        setDir(idx, (short) 1);
                                    } else {
                                        setDir(idx, (short) 0);
                                    }
                                }
                            }
                            // Contact damage runs whether or not the slot is stunned.
                            triggerContact(idx);
                        }
                        // Movers return here and never reach the final applyState.
                        return;
                    }

                    // Types 25 and 19 share the cooldown and grab logic; only type 19 in mode 4
                    // with sub 1 or more reads code input and fires.
                    if (type == 25 || type == 0x13) {


                        if (type == 0x13 && (getMode(idx) == 4) && getSub(idx) >= 1) {
                            // A stun of 0 means this press is not yet handled; the 1 blocks a
                            // second handling until the cooldown resets it.
                            if (stunTimers[idx] == 0) {
                                stunTimers[idx] = 1;
                                blinkTimers[idx] = 0x10;
                                // collect three negative directions, then compare them with the level's pattern
                                if (inputCount < 3 && getDir(idx) < 0) {
                                    inputBuffer[inputCount] = (byte) getDir(idx);
                                    inputCount++;
                                }
                                if (inputCount == 3) {
                                    inputCount = 0;
                                    // A mismatch returns before applyState. Example: on any level
                                    // but 42, inputs -1, -3, -2 match keyPatternA, while -3, -2,
                                    // -1 fail at the first element.
                                    for (int i = 0; i < 3; i++) {
                                        byte[] pattern;
                                        if (game.screen.levelId == 42) {
                                            pattern = keyPatternB;
                                        } else {
                                            pattern = keyPatternA;
                                        }
                                        if (inputBuffer[i] != pattern[i]) {
                                            // slotOf resolves ids 0 to 3 to slots; a cooldown of 0
                                            // sends each of them back to mode 0 on its next
                                            // update.
                                            cooldowns[slotOf((short) 0)] = 0;
                                            cooldowns[slotOf((short) 1)] = 0;
                                            cooldowns[slotOf((short) 2)] = 0;
                                            cooldowns[slotOf((short) 3)] = 0;
                                            // A hint text is shown for 30.
                                            game.story.text = "仔细观察地面";
                                            game.story.textTimer = 30;
                                            game.story.showText = true;
                                            return;
                                        }
                                    }


                                    // On a full match the slot with id 3 gets a new dir, which
                                    // selects its row in shooterTable.
                                    if (game.screen.levelId == 53) {
                                        setDir(slotOf((short) 3), (short) 10);
                                    } else if (game.screen.levelId == 42) {
                                        setDir(slotOf((short) 3), (short) 11);
                                    } else {
                                        setDir(slotOf((short) 3), (short) 3);
                                    }
                                }
                            }
                            // Recorded input directions are negative and have no row, so the table
                            // is read only for dir 0 or more. Both bounds of the player's tile
                            // rectangle are inclusive.
                            if (getDir(idx) >= 0) {
                                if (playerTileX >= shooterTable[getDir(idx)][3] && playerTileX <= shooterTable[getDir(idx)][5] && playerTileY >= shooterTable[getDir(idx)][4] && playerTileY <= shooterTable[getDir(idx)][6]) {
                                    game.player.skipNextInput = true;
                                }
                            }
                            // An idle slot (cooldown -1) in sub 2 starts a 100-update countdown
                            // that later returns it to mode 0.
                            if (cooldowns[idx] == -1) {
                                if (getSub(idx) == 2) {
                                    cooldowns[idx] = 100;
                                }
                            }


                            // blinkTimers starts at 16 and is decremented before the test, so
                            // bullets fire at 12, 8, 4 and 0. These four bullets, with
                            // spawnCounters going 0 to 3, cover four adjacent tiles from the row's
                            // start tile.
                            if (getDir(idx) >= 0) {
                                if (blinkTimers[idx] > 0) {
                                    blinkTimers[idx]--;

                                    if (blinkTimers[idx] % 4 == 0) {
                                        spawnBullet(shooterTable[getDir(idx)][2], shooterTable[getDir(idx)][7], shooterTable[getDir(idx)][0], shooterTable[getDir(idx)][1], idx);
                                    }
                                }
                            }
                        }

                        // When the cooldown reaches 0, a slot not in mode 0 returns to mode 0 with
                        // cooldown -1 and stun 0, which also re-arms a type-19 slot for its next
                        // press.
                        if (cooldowns[idx] > 0) {
                            cooldowns[idx]--;
                        } else if (cooldowns[idx] == 0) {
                            if (getMode(idx) != 0) {
                                setMode(idx, 0, 0);
                                cooldowns[idx] = -1;
                                stunTimers[idx] = 0;
                            }
                        }
                        // Contact uses boxes grown by 8 to the right and down. It hands the player
                        // to grabPlayer and skips applyState. In modes 3 and up there is no
                        // grab, and any lock this slot holds is dropped.
                        if (getMode(idx) < 3) {
                            if (hitTest(idx, 0, 0, 8, 8)) {
                                grabPlayer(idx);
                                if (type == 25) {
                                    game.player.role = PlayerActor.roleLever;
                                } else {
                                    game.player.role = PlayerActor.roleSwitch;
                                }
                                return;
                            } else {
                                if (game.player.targetIds[0] == idx) {
                                    game.player.targetIds[0] = -1;
                                }
                            }
                        } else {
                            if (game.player.targetIds[0] == idx) {
                                game.player.targetIds[0] = -1;
                            }
                        }
                    } else if (type == 20) {
                        if ((getMode(idx) == 4 || getMode(idx) == 7) && getSub(idx) != -1) {
                            if (getSub(idx) > 0) {
                                setSub(idx, (byte) (getSub(idx) - 1));
                            } else {
                                if (getMode(idx) == 4) {
                                    game.effects.spawn(getX(idx) - 23, getY(idx), (short) 216, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                                } else {
                                    game.effects.spawn(getX(idx), getY(idx) + 23, (short) 216, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                                }
                                setFree(idx, true);
                            }
                        }
                    }
                }

            }


            // Reached by inactive slots, type 26, and types 25, 19 and 20 when no earlier return
            // was taken.
            applyState(idx);
        } catch (Exception e) {
        }
    }

    /**
     * The slot's dir is read as an id and resolved with slotOf to the linked slot next.
     */
    public void applyPickup(int idx) {
        short type = typeOf(idx);
        refresh(idx);

        int next = slotOf(getDir(idx));
        int mode = getMode(idx);
        // Type 25 past mode 5: with sub 0 it switches the linked slot to mode 1 once, counting a
        // map phase if the map is showing. Otherwise it lowers its own mode by 6, so 6, 7 and 8
        // become 0, 1 and 2.
        if (type == 25) {
            if (mode > 5) {
                if (getSub(idx) == 0) {
                    if (getMode(next) != 1) {
                        setMode(next, 1, 0);
                        if (game.screen.mapShowing) {
                            game.screen.mapPhase++;
                        }
                    }
                } else {
                    if (getMode(idx) == 6) {
                        setMode(idx, 0, 0);
                    } else if (getMode(idx) == 7) {
                        setMode(idx, 1, 0);
                    } else if (getMode(idx) == 8) {
                        setMode(idx, 2, 0);
                    }
                }
            }
        } else if (type == 0x13) {
            // Type 19 in mode 4 with sub 0 links to its slot the same way.
            if (mode == 4) {
                if (getSub(idx) == 0) {


                    if (getMode(next) != 1) {
                        setMode(next, 1, 0);
                        if (game.screen.mapShowing) {
                            game.screen.mapPhase++;
                        }
                    }
                }
            }
        } else if (type == 26) {
            // Type 26 in mode 2 grants one reward by roll. A roll of 2 or less adds a random item
            // scaled by shopState. A roll of 3 to 6 adds random(30, 150) gold unless gold is
            // already 9000 or more. A higher roll raises health by one, up to the maximum.
            if (getMode(idx) == 2) {
                int result = FrameDrawer.random(0, 10);
                if (result <= 2) {
                    game.screen.recipeBook.addItem(FrameDrawer.random(0, 9), 1 * game.screen.shopState);
                    game.story.text = "获得珍品";
                    game.story.textTimer = 30;
                    game.story.showText = true;
                } else if (result > 2 && result < 7) {
                    if (game.player.counters[PlayerActor.GOLD_SLOT] < 9000) {
                        int gold = FrameDrawer.random(30, 150);
                        game.player.counters[PlayerActor.GOLD_SLOT] += gold;
                        game.story.text = "获得金钱" + gold;
                        game.story.textTimer = 30;
                        game.story.showText = true;
                    }
                } else {
                    if (game.player.counters[PlayerActor.HEALTH_SLOT] < game.player.counters[PlayerActor.MAX_HEALTH_SLOT]) {
                        game.player.counters[PlayerActor.HEALTH_SLOT]++;
                    }
                    // The health message shows even when health was already full.
                    game.story.text = "气血增加";
                    game.story.textTimer = 30;
                    game.story.showText = true;
                }
                // The slot is freed after any reward, and a sub of 10 also loads and announces a
                // story file.
                setFree(idx, true);
                if (getSub(idx) == 10) {
                    game.story.loadFile("t_plot32");
                    game.story.showBanner("t_plot32_finish");
                }
            }
        }
    }

    /**
     * Grows both boxes by offsetW and offsetH to the right and down, and shifts only this slot's
     * box by offsetX and offsetY; a slot of height 0 never hits. Example: with (0, 0, 8, 8), a
     * 16-wide slot and a 16-wide player both test as 24 wide.
     */
    public boolean hitTest(int idx, int offsetX, int offsetY, int offsetW, int offsetH) {
        if (getH(idx) != 0) {
            return (game.screen.boxOverlap(getX(idx) + boxOffsetX(idx) + offsetX,
                    getY(idx) + boxOffsetY(idx) + offsetY,
                    getW(idx) + offsetW,
                    getH(idx) + offsetH,
                    game.player.getX(0) + game.player.boxOffsetX(0),
                    game.player.getY(0) + game.player.boxOffsetY(0),
                    game.player.getW(0) + offsetW,
                    game.player.getH(0) + offsetH));
        }
        return false;
    }

    // like hitTest, but this enemy's box is shifted by (5, 3) and narrowed by 2
    public boolean hitTestWide(int idx, int offsetX, int offsetY, int offsetW, int offsetH) {
        // The player's box gets offsetW and offsetH without the extra 2 of narrowing.
        if (getH(idx) != 0) {
            return (game.screen.boxOverlap(getX(idx) + boxOffsetX(idx) + offsetX + 5,
                    getY(idx) + boxOffsetY(idx) + offsetY + 3,
                    getW(idx) + offsetW - 2,
                    getH(idx) + offsetH,
                    game.player.getX(0) + game.player.boxOffsetX(0),
                    game.player.getY(0) + game.player.boxOffsetY(0),
                    game.player.getW(0) + offsetW,
                    game.player.getH(0) + offsetH));
        }
        return false;
    }

    /**
     * Both lock entries are taken before any test, so the lock is held even when no snap happens;
     * updateEnemy clears targetIds[0] once contact ends. Facing picks the side the player must be
     * on and the player mode needed. On a match the player is snapped to this slot, given a grab
     * mode and shown an effect.
     */
    public void grabPlayer(int idx) {
        int selfX = getX(idx);
        int selfY = getY(idx);
        int playerX = game.player.getX(0);
        int playerY = game.player.getY(0);
        short playerW = game.player.getW(0);
        short playerH = game.player.getH(0);
        int playerMode = game.player.getMode(0);
        game.player.targetIds[0] = idx;
        game.player.targetIds[1] = idx;
        // Facing 1: player below, within one player width and in mode 4; placed at the slot's
        // bottom edge, y plus height.
        if (getFacing(idx) == 1) {
            if (Math.abs(playerX - selfX) < playerW && playerY > selfY) {
                if (playerMode == 4) {
                    game.player.setX(0, selfX);
                    game.player.setY(0, getY(idx) + getH(idx));
                    game.player.setMode(0, game.player.grabSwitchFacing1, 0);
                    game.effects.spawnOnLayer(0, getX(idx), getY(idx), (short) 27, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 8, (short) 0);
                }
            }
        } else if (getFacing(idx) == 0) {
            // Facing 0: player above in mode 3; placed 2 above the top of the collision box.
            if (Math.abs(playerX - selfX) < playerW && playerY < selfY) {
                if (playerMode == 3) {
                    game.player.setX(0, selfX);
                    game.player.setY(0, getY(idx) + boxOffsetY(idx) - 2);
                    game.player.setMode(0, game.player.grabSwitchFacing0, 0);
                    game.effects.spawn(getX(idx), getY(idx), (short) 27, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 5, (short) 0);
                }
            }
        } else if (getFacing(idx) == 3) {
            // Facing 3: player to the right, in mode 5 and mirrored; placed 15 past the box's
            // right edge.
            if (Math.abs(playerY - selfY) < playerH && playerX > selfX) {
                if (playerMode == 5 && game.player.isMirrored(0)) {
                    game.player.setX(0, getX(idx) + boxOffsetX(idx) + getW(idx) + 15);
                    game.player.setY(0, selfY);
                    game.player.setMode(0, game.player.grabSwitchFacing2, 0);
                    game.effects.spawn(getX(idx), getY(idx), (short) 27, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 7, (short) 0);
                }
            }
        } else if (getFacing(idx) == 2) {
            // Facing 2: player to the left, in mode 5 and not mirrored; placed 15 before the box's
            // left edge, with the same grab mode as facing 3.
            if (Math.abs(playerY - selfY) < playerH && playerX < selfX) {
                if (playerMode == 5 && !game.player.isMirrored(0)) {
                    System.out.println("是这里嘛");
                    game.player.setX(0, getX(idx) + boxOffsetX(idx) - 15);
                    game.player.setY(0, selfY);
                    game.player.setMode(0, game.player.grabSwitchFacing2, 0);
                    game.effects.spawn(getX(idx), getY(idx), (short) 27, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 6, (short) 0);
                }
            }
        }


    }

    /**
     * Spawns a type-0x14 bullet at tile (tileX, tileY) times 16, moved along one axis by
     * spawnCounters[id] tiles. Variant 0 passes -1 and any other variant 100, and the last byte is
     * 7 for the x axis and 4 for y. Example: tileX 5, tileY 2, axis 0, counter 3 gives pixel (128,
     * 32).
     */
    public void spawnBullet(int axis, int variant, int tileX, int tileY, int id) {
        if (axis == 0) {
            if (variant == 0) {
                spawn((tileX + spawnCounters[id]) * 16, (tileY) * 16, (short) 0x14, (byte) 0, (byte) 0, false, "", (byte) 0xffffffff, (byte) 0, (byte) 7, (short) 0);
            } else {
                spawn((tileX + spawnCounters[id]) * 16, (tileY) * 16, (short) 0x14, (byte) 0, (byte) 0, false, "", (byte) 100, (byte) 0, (byte) 7, (short) 0);
            }
        } else {
            if (variant == 0) {
                spawn((tileX) * 16, (tileY + spawnCounters[id]) * 16, (short) 0x14, (byte) 0, (byte) 0, false, "", (byte) 0xffffffff, (byte) 0, (byte) 0x04, (short) 0);
            } else {
                spawn((tileX) * 16, (tileY + spawnCounters[id]) * 16, (short) 0x14, (byte) 0, (byte) 0, false, "", (byte) 100, (byte) 0, (byte) 0x04, (short) 0);
            }
        }
        // After four bullets the counter wraps to 0, so the next run starts again from the row's
        // start tile.
        spawnCounters[id]++;
        if (spawnCounters[id] == 4) {
            spawnCounters[id] = 0;
        }
    }

    /**
     * Unlike grabPlayer, facing 0 covers both above and below, and facing 1 covers both sides.
     * The player lands 15 below, 25 above, or 25 to either side and 3 up.
     */
    public void grabPlayerBothSides(int idx) {
        int selfX = getX(idx);
        int selfY = getY(idx);
        int playerX = game.player.getX(0);
        int playerY = game.player.getY(0);
        short selfW = getW(idx);
        short selfH = getH(idx);
        int playerMode = game.player.getMode(0);
        // As in grabPlayer, the lock is taken before any position test.
        game.player.targetIds[0] = idx;
        game.player.targetIds[1] = idx;
        // Distances are compared with this slot's own width or height, not the player's.
        if (getFacing(idx) == 0) {
            if (Math.abs(playerX - selfX) < selfW && playerY > selfY) {
                if (playerMode == 4) {
                    game.player.setX(0, selfX);
                    game.player.setY(0, selfY + 15);
                    game.player.setMode(0, game.player.grabBlockFacing1, 0);
                    game.effects.spawnOnLayer(0, game.player.getX(0), game.player.getY(0) - 10, (short) 27, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 10, (short) 0);
                }
            } else if (Math.abs(playerX - selfX) < selfW && playerY < selfY) {
                if (playerMode == 3) {
                    game.player.setX(0, selfX);
                    game.player.setY(0, selfY - 25);
                    game.player.setMode(0, game.player.grabBlockFacing0, 0);
                    game.effects.spawnOnLayer(0, game.player.getX(0), game.player.getY(0), (short) 27, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 10, (short) 0);
                }
            }
        }
        if (getFacing(idx) == 1) {
            if (Math.abs(playerY - selfY) < selfH && playerX > selfX) {
                if (playerMode == 5 && game.player.isMirrored(0)) {
                    game.player.setY(0, selfY - 3);
                    game.player.setX(0, selfX + 25);
                    game.player.setMode(0, game.player.grabBlockFacing2, 0);
                    game.effects.spawn(game.player.getX(0), game.player.getY(0), (short) 27, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 9, (short) 0);
                }
            } else if (Math.abs(playerY - selfY) < selfH && playerX < selfX) {

                if (playerMode == 5 && !game.player.isMirrored(0)) {
                    game.player.setY(0, selfY - 3);
                    game.player.setX(0, selfX - 25);
                    game.player.setMode(0, game.player.grabBlockFacing2, 0);
                    game.effects.spawn(game.player.getX(0), game.player.getY(0), (short) 27, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 9, (short) 0);
                }
            }
        }
    }

    /**
     * Only an idle (sub 0) type-22 slot is switched to mode 4, and only once; updateEnemy then
     * returns on sub 0, so the slot keeps mode 4 while idle and in contact.
     */
    public void beginMove(int idx) {
        if (getSub(idx) == 0 && typeOf(idx) == stateMove && getMode(idx) != 4) {
            setMode(idx, 4, 0);
        }
    }

    /**
     * Picks the three modes for stepMovement by type and dir: 22 gets 1, 2, 3; 21 with dir 0 gets
     * 3, 4, 5, and any other dir 6, 7, 8. A nonzero sweep result stuns the slot for 20 updates,
     * which updateEnemy counts down before it applies state again.
     */
    public void checkTriggers(int idx) {
        int x = getX(idx) + boxOffsetX(idx);
        int y = getY(idx) + boxOffsetY(idx);
        int x2 = x + getW(idx);
        int y2 = y + getH(idx);

        if (typeOf(idx) == stateMove) {
            if ((stepMovement(idx, 1, 2, 3)) != 0) {
                stunTimers[idx] = 20;
            }
        } else if (typeOf(idx) == stateTurn) {
            if (getDir(idx) == 0) {
                if ((stepMovement(idx, 3, 4, 5)) != 0) {
                    stunTimers[idx] = 20;
                }
            } else {
                if ((stepMovement(idx, 6, 7, 8)) != 0) {
                    stunTimers[idx] = 20;
                }
            }
        }
    }

    /**
     * Sub acts as a phase. Subs 1 and 2 alternate between stateA and stateB, switching when the
     * sweep returns 2 or 1. Subs 3 and 4 both use stateC, flipped for 3 and unflipped for 4,
     * switching when the sweep returns 4 or 3. Any other sub falls back to mode 0 for dir 0 and
     * mode 1 otherwise. Example: sub 1 with result 2 sets stateA now and sub 2, so the next call
     * sets stateB.
     */
    public int stepMovement(int idx, int stateA, int stateB, int stateC) {
        int x = getX(idx) + boxOffsetX(idx);
        int y = getY(idx) + boxOffsetY(idx);
        int x2 = x + getW(idx);
        int y2 = y + getH(idx);
        int offsetX = attackOffsetX(idx);
        int offsetY = attackOffsetY(idx);
        int result = FrameDrawer.sweep(this, idx, x, y, x2, y2, offsetX, offsetY, 0, 1);
        if (getSub(idx) == 1) {
            if (getMode(idx) != stateA) {
                setMode(idx, stateA, 0);
            }
            if (result == 2) {
                setSub(idx, (byte) 2);
            }
        } else if (getSub(idx) == 2) {
            if (getMode(idx) != stateB) {
                setMode(idx, stateB, 0);
            }
            if (result == 1) {
                setSub(idx, (byte) 1);
            }
        } else if (getSub(idx) == 3) {
            // Subs 1 and 2 set their mode only on change, but subs 3 and 4 call setMode on every
            // call.
            setFlip(idx, true);
            setMode(idx, stateC, 0);
            if (result == 4) {
                setSub(idx, (byte) 4);
            }
        } else if (getSub(idx) == 4) {
            setFlip(idx, false);
            setMode(idx, stateC, 0);
            if (result == 3) {
                setSub(idx, (byte) 3);
            }
        } else {
            if (getDir(idx) == 0) {
                if (getMode(idx) != 0) {
                    setMode(idx, 0, 0);
                }
            } else {
                if (getMode(idx) != 1) {
                    setMode(idx, 1, 0);
                }
            }
        }
        return result;
    }

    /**
     * Scans the player's pool for type-209 slots that are active, have a nonzero body width and
     * overlap this slot's collision box; the first one found is freed and true is returned. While
     * this slot holds the player lock, nothing is matched.
     */
    public boolean findCollidingObject(int idx) {
        for (int i = 0; i < game.player.slotCount(); i++) {
            if (game.player.typeOf(i) == 209) {
                int otherX = game.player.getX(i) + game.player.bodyOffsetX(i);
                int otherY = game.player.getY(i) + game.player.bodyOffsetY(i);
                short otherW = game.player.bodyW(i);
                short otherH = game.player.bodyH(i);
                if (game.player.targetIds[0] != idx) {
                    if (game.player.bodyW(i) != 0) {
                        if (!game.player.isInactive(i)) {
                            if (game.screen.boxOverlap(getX(idx) + boxOffsetX(idx), getY(idx) + boxOffsetY(idx), getW(idx), getH(idx), otherX,
                                    otherY,
                                    otherW,
                                    otherH)) {
                                game.player.setFree(i, true);
                                return true;
                            }

                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Contact uses the body box, and bodyW 0 means no contact. The effects and takeHit run on
     * every overlapping update, whatever the mode.
     */
    public void triggerContact(int idx) {
        int playerX = game.player.getX(0) + game.player.boxOffsetX(0);
        int playerY = game.player.getY(0) + game.player.boxOffsetY(0);
        short playerW = game.player.getW(0);
        short playerH = game.player.getH(0);
        int playerMode = game.player.getMode(0);

        if (bodyW(idx) != 0) {
            if (game.screen.boxOverlap(getX(idx) + bodyOffsetX(idx), getY(idx) + bodyOffsetY(idx), bodyW(idx), bodyH(idx),
                    playerX,
                    playerY,
                    playerW,
                    playerH)) {
                // Modes 6, 7 and 8, the stepMovement modes of a type-21 slot with nonzero dir,
                // pick the player's hit mode, which is set only when it differs. Example: such a
                // slot in sub 2 is in mode 7 and sends the player to hitFacing1.
                if (getMode(idx) == 6) {
                    if (playerMode != game.player.hitFacing0) {
                        game.player.setMode(0, game.player.hitFacing0, 0);
                    }
                } else if (getMode(idx) == 7) {
                    if (playerMode != game.player.hitFacing1) {
                        game.player.setMode(0, game.player.hitFacing1, 0);
                    }
                } else if (getMode(idx) == 8) {
                    if (playerMode != game.player.hitFacing2) {
                        // Mode 8 also sets the player's flip to the opposite of this slot's mirror
                        // state before the hit mode.
                        game.player.setFlip(0, !isMirrored(idx));
                        game.player.setMode(0, game.player.hitFacing2, 0);
                    }
                }
                game.effects.spawn(game.player.getX(0), game.player.getY(0) - 10, (short) 201, (byte) 1, (byte) 0, isMirrored(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.effects.spawn(game.player.getX(0), game.player.getY(0) - 10, (short) 210, (byte) 1, (byte) 0, isMirrored(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.player.takeHit();
            }
        }
    }
}
