/*
 * Player controller for a tile-based game on the MIDP lcdui platform. Phone key codes enter
 * through mapKeyDown and mapKeyUp, which turn them into signed action codes for handleAction;
 * handleAction turns the hero, works grabbed blocks and switches through tryAction, and starts NPC
 * dialogue, attacks and skills. The per-entity callbacks onKeyInput and onKeyRelease, overridden
 * from PlayerState, advance the hero (map exits, blocking tiles, collisions, mission triggers) and
 * the entities it spawns (types 209 and 221). Most behaviour is a state machine over the byte
 * state codes declared below, read and written with getState and setState. The input and update
 * paths share facing, comboIndex, ringSlots and directionHeld. drawEffect and updateFrame draw and
 * decorate a shrinking beam during the spell states, and reset must run before play so that
 * counters and slots hold their starting values.
 */
import engine.core.data.MissionData;
import engine.map.Camera;
import engine.core.PlayerState;
import javax.microedition.lcdui.Graphics;

/**
 * 主角玩家角色。
 * 处理按键输入，管理移动、攻击、对话、地图切换。
 */
public class PlayerActor extends PlayerState {

	/**
	 * Shared game context; all instance access to the screen, story, monster list, object list and
	 * effects in this class goes through it.
	 */
	private GameContext world;

	/**
	 * Armed by the key-3 skill (handleAction code 8). Both the key-1 and key-3 skills need
	 * actionTimer at 0, so neither fires again once the countdown has begun. The key-1 skill also
	 * refuses while this flag is true.
	 */
	public boolean pendingAction;
	public int actionTimer = 0;
	
	/**
	 * State codes for setState and getState. Code elsewhere does arithmetic and range checks on
	 * them, such as idleFacing0 + facing, weaponSlot1 + slot*3 + facing, fxStateF..fxStateH and
	 * weaponSlot1..spellSlot3. Each facing triple must therefore stay consecutive in facing order
	 * 0, 1, 2, and codes 18 to 29 must stay contiguous.
	 */
	public byte stateNone = 0;
	public byte turnLeft = 1;
	public byte turnRight = 2;
	public byte idleFacing0 = 3;
	public byte idleFacing1 = 4;
	public byte idleFacing2 = 5;
	public byte walkFacing0 = 6;
	public byte walkFacing1 = 7;
	public byte walkFacing2 = 8;
	public byte attackFacing0 = 9;
	public byte attackFacing1 = 10;
	public byte attackFacing2 = 11;
	public byte busyGrab = 12;
	public byte busyCarry = 13;
	public byte busyPush = 14;
	public byte stateWait = 15;
	public byte stateLift = 16;
	public byte stateDrop = 17;
	/**
	 * The twelve slot states form four groups of three. Ring slot value r and facing f give
	 * weaponSlot1 + 3r + f: r = 0 gives 18-20, 1 gives 21-23, 2 gives 24-26 and 3 gives 27-29. For
	 * example, r = 2 facing up is 18 + 6 + 1 = 25, which is magicSlot2.
	 */
	public byte weaponSlot1 = 18;
	public byte weaponSlot2 = 19;
	public byte weaponSlot3 = 20;
	public byte shieldSlot1 = 21;
	public byte shieldSlot2 = 22;
	public byte shieldSlot3 = 23;
	public byte magicSlot1 = 24;
	public byte magicSlot2 = 25;
	public byte magicSlot3 = 26;
	public byte spellSlot1 = 27;
	public byte spellSlot2 = 28;
	public byte spellSlot3 = 29;
	public byte pullBlockFacing1 = 30;
	public byte pullBlockFacing0 = 31;
	public byte pushBlockFacing2 = 32;
	/**
	 * fxStateD, fxStateE and battleState are the switch states chosen when the grabbed object's
	 * sayType is 0, and fxStateF, fxStateG and fxStateH are chosen otherwise. Of these, only F, G
	 * and H make handleAction ignore keys and make onKeyInput skip the tile-2 and object checks.
	 */
	public byte fxStateD = 33;
	public byte fxStateE = 34;
	public byte battleState = 35;
	public byte fxStateF = 36;
	public byte fxStateG = 37;
	public byte fxStateH = 38;
	/**
	 * Set when the hero steps onto tile code 2. The value 42 sits between the push/pull codes and
	 * the talk codes and belongs to no arithmetic group.
	 */
	public byte stateBlocked = 42;
	public byte pushBlockFacing1 = 39;
	public byte pushBlockFacing0 = 40;
	public byte pullBlockFacing2 = 41;

	// Grab states, set on walking into a block (type 18) or a switch or lever (types 19, 25),
	// in facing order 1, 0, 2.
	public byte grabBlockFacing1 = 49;
	public byte grabBlockFacing0 = 50;
	public byte grabBlockFacing2 = 51;
	public byte grabSwitchFacing1 = 52;
	public byte grabSwitchFacing0 = 53;
	public byte grabSwitchFacing2 = 54;
	/**
	 * Talk states entered from idle by tryTalk. At animation step 2, onKeyInput spawns a type-209
	 * entity and returns the hero to idle.
	 */
	public byte talkFacing0 = 43;
	public byte talkFacing1 = 44;
	public byte talkFacing2 = 45;
	public byte hitFacing0 = 46;
	public byte hitFacing1 = 47;
	public byte hitFacing2 = 48;
	
	// 朝向：0=下，1=上，2=左右
	public byte facing;
	/**
	 * Entity index of the hero in the PlayerState tables; onKeyInput also treats an entity whose
	 * type equals it as the hero. Nothing in this class assigns it, and code here mixes ownIndex
	 * with the literal 0 for the hero, so both must name the same entity.
	 */
	public byte ownIndex;
	/**
	 * Four ring slots that reset fills with -1 (empty). A non-negative value selects one of the
	 * slot state groups for the attack chain that comboIndex walks in onKeyRelease.
	 */
	public byte[] ringSlots;
	/**
	 * Position in ringSlots of the next chain step. onKeyRelease wraps 4 back to 0 before
	 * indexing, and resetDirection clears it whenever the hero goes idle.
	 */
	public byte comboIndex;

	/**
	 * Beam width in pixels. drawEffect draws with it and subtracts 2 per draw while a beam
	 * sub-state is shown, and updateFrame spawns particles as it passes 16, 14, 12, 10 and 8. It
	 * returns to 20 once the hero leaves the spell states.
	 */
	public byte effectWidth = 20;
	/**
	 * Distance from the hero to the screen edge in the beam direction, in units of 50 pixels,
	 * recomputed on each updateFrame call.
	 */
	public byte step = 0;
	/**
	 * Incremented by updateFrame once per particle spawned; reset clears it together with
	 * blinkCount.
	 */
	public byte spawnCount = 0;
	public byte blinkCount = 0;
	
	/**
	 * Grab targets, with -1 meaning none. tryAction reads only entry 0 and uses it as an index
	 * into world.objects.
	 */
	public int[] targetIds = { -1, -1 };
	/**
	 * Monster index of the NPC that the Ok key talks to, or -1. When it is -1, or the story is
	 * busy, the Ok key attacks instead.
	 */
	public int targetNpc;
	
	/**
	 * Kind of grabbed object. tryAction compares it with roleSwitch, roleBlock and roleLever to
	 * choose how direction keys act.
	 */
	public byte role;
	static byte roleSwitch = 0;
	static byte roleBlock = 1;
	static byte roleLever = 2;
	
	/**
	 * Added to getHitDx and getHitDy to form the hit point passed to FrameDrawer.collide. The
	 * monster and object overlap tests use the unadjusted deltas.
	 */
	public byte hitOffsetX;
	public byte hitOffsetY;

	/**
	 * Press latch: any press with code 1 to 12 sets it, and further presses are ignored until a
	 * release clears it, so only one key acts at a time. onKeyRelease also continues an attack
	 * chain only while it is true.
	 */
	public boolean directionHeld;
	/**
	 * When true, one hero update skips the tile-2 blocking check and clears the flag.
	 */
	public boolean skipNextInput;

	/**
	 * Twenty ints indexed by the static constants below. Several constants share an index:
	 * COUNTER_HP, HEALTH_SLOT, counterCharges and coinsFound are all 0, so a write through any one
	 * of them is seen through the others.
	 */
	public int[] counters;

	/**
	 * Index 4 gates the key-0 talk action, and indices 5, 6 and 7 gate the skills on keys 1, 3 and
	 * 7. A value of 1 unlocks each one, and reset sets all four to 0.
	 */
	public static int counterCharges = 0;
	public static int counterMax = 1;
	public static int counterEnabled = 2;
	public static int counterUnused3 = 3;
	public static int counterTalk = 4;
	public static int counterFlag5 = 5;
	public static int counterFlag6 = 6;
	public static int counterFlag7 = 7;
	public static int counterUnused8 = 8;
	public static int counterUnused9 = 9;
	public static int counterUnused10 = 10;
	public static int counterUnused11 = 11;
	public static int counterUnused12 = 12;
	public static int counterUnused13 = 13;
	public static int counterUnused14 = 14;
	public static int counterUnused15 = 15;
	/**
	 * takeHit lowers index 0 and reset fills it from index 1, so these aliases carry the hero's
	 * current and maximum hit points.
	 */
	public static int COUNTER_HP = 0;
	public static int HEALTH_SLOT = 0;
	public static int coinsFound = 0;
	public static int COUNTER_MAX_HP = 1;
	public static int MAX_HEALTH_SLOT = 1;
	public static int coinCap = 1;
	public static int COUNTER_GOLD = 3;
	public static int GOLD_SLOT = 3;
	public static int goldTotal = 3;
	public static int bonusIndex = 3;
	public static int COUNTER_FLAG_ONE = 4;
	public static int COUNTER_SLOT_BASE = 5;
	public static int potionCount = 5;
	public static int COUNTER_ITEM_B = 6;
	public static int scrollCount = 6;
	public static int COUNTER_ITEM_C = 7;
	public static int bombCount = 7;
	public static int damage = 8;
	public static int COUNTER_ITEM_COUNT = 10;
	public static int COUNTER_TIP_STEP = 11;
	
	/**
	 * takeHit sets this to 30 and reset sets it to -1; nothing else in this class reads or changes
	 * it.
	 */
	public byte stunFrames = 0;
	
	/**
	 * Byte form of the last line index picked by FrameDrawer.pickSayIndex. The story label is
	 * "say" followed by it, so index 3 runs "say3".
	 */
	public byte lastSayId = -1;

	/**
	 * Latch for enterMap. It is set when the hero is first seen on an exit tile, before the facing
	 * and key checks, and cleared only when the hero stands on no exit. An exit therefore fires at
	 * most once per arrival, and a rejected exit stays quiet until the hero steps off it.
	 */
	boolean mapBusy = false;
	public boolean addItem;
	public boolean showAlt;

	/**
	 * Java zeroes new arrays, so until reset runs, ringSlots hold 0 rather than -1 and every
	 * counter, hit points included, is 0.
	 */
	public PlayerActor(GameContext world) {
		super(true);
		this.world = world;
		ringSlots = new byte[4];
		counters = new int[20];
		setRange(30, (byte) 3);
	}

	/**
	 * Puts the hero in its starting condition. The maximum must be written before it is copied
	 * into the current value.
	 */
	public void reset() {
		counters[COUNTER_MAX_HP] = 15;
		counters[counterEnabled] = 1;
		counters[COUNTER_HP] = counters[COUNTER_MAX_HP];
		counters[counterUnused10] = 0;
		counters[counterTalk] = 0;

		counters[counterFlag5] = 0;
		counters[counterFlag6] = 0;
		counters[counterFlag7] = 0;

		counters[COUNTER_GOLD] = 0;
		comboIndex = 0;
		// Facing 3 matches none of the 0/1/2 branches in resetDirection, setWalkState, tryAttack
		// or tryTalk, so those do nothing until a direction key sets facing.
		facing = 3;
		effectWidth = 20;
		spawnCount = 0;
		step = 0;
		blinkCount = 0;
		directionHeld = false;

		skipNextInput = false;
		stunFrames = -1;
		counters[counterUnused11] = 0;

		targetIds[0] = -1;
		targetIds[1] = -1;
		targetNpc = -1;
		// Empties every ring slot, so the attack chain falls back to the plain attack.
		for (byte i = 0; i < ringSlots.length; i++) {
			ringSlots[i] = -1;
		}

		pendingAction = false;
		actionTimer = 0;
	}

	/**
	 * The lifecycle hooks do nothing for the hero.
	 */
	@Override
	public void onEnter() {
	}

	@Override
	public void onExit() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	/** 主逻辑入口。 */
	@Override
	public void onKeyInput(int i) {
		// Entity collision box in world pixels: for x 100, box left -8 and width 16, the edges are
		// 92 and 108. hitX and hitY add the hero's hit offsets to the entity's hit deltas.
		short type = getType(i);
		byte variant = getVariant(i);
		int left = getX(i) + getBoxLeft(i);
		int top = getY(i) + getBoxTop(i);
		int right = left + getBoxWidth(i);
		int bottom = top + getBoxHeight(i);
		int hitX = getHitDx(i) + hitOffsetX;
		int hitY = getHitDy(i) + hitOffsetY;
		// The mission lookup always uses entity 0's tile, whatever i is. Early returns below skip
		// the mission start for this call, and some skip updateAnim.
		int missionId = MissionData.findMission(world.screen.levelId,
				0,
				getX(0) / FrameDrawer.tileSize,
				getY(0) / FrameDrawer.tileSize
				
				);
		
		// levelFlag latches, so the tile-20 message appears only once until something clears it.
		if (world.screen.levelFlag == false) {
			if (Camera.tileCode(getX(0), getY(0)) == 20) {
				world.screen.levelFlag = true;
				world.story.showText = true;
				world.story.text = "\u6ce8\u610f\u4fdd\u5b58";
				world.story.textTimer = 30;
			}
		}

		
		// A type equal to ownIndex selects the hero path, and types 209 and 221 have their own
		// branches. Any other type only runs the mission check and the animation.
		if (type == ownIndex) {
			// Key 8 sets pendingAction. After 30 player updates hitAllMonsters runs once and the timer
			// clears.
			if (pendingAction == true) {
				if (actionTimer < 30) {
					actionTimer++;
				} else {
					hitAllMonsters();
					pendingAction = false;
					actionTimer = 0;
				}
				
				
			}
			
			// A blocked player skips exits and collisions but plays its animation; when it ends,
			// onKeyRelease moves it back to the entry tile.
			if (getState(ownIndex) == stateBlocked) {
				updateAnim(i);
				return;
			}
			// Map changes are held off while a dialog is locked. enterMap can load a new level
			// during this call, after which the box values above still describe the old position.
			if (world.screen.dialogLocked == false) {
				enterMap();
			}
			
			
			if (skipNextInput == false) {
				// Stepping onto tile code 2 switches the hero to stateBlocked and returns at once,
				// with no collision or animation for this update. States F, G and H are exempt.
				if (Camera.tileCode(getX(i), getY(i)) == 2
						&& getState(ownIndex) != fxStateF
						&& getState(ownIndex) != fxStateG
						&& getState(ownIndex) != fxStateH
						&& getState(ownIndex) != stateBlocked) {
					setState(ownIndex, stateBlocked, 0);

					return;
				}
			} else {
				skipNextInput = false;
			}
			

			// The grab, carry and push states get collision only. They skip firing, the overlap
			// tests, the talk spawn, the mission check and the animation update.
			if (isBusy()) {
				FrameDrawer.collide(this, ownIndex, left, top, right, bottom, hitX, hitY, 1, 3);
				return;
			}
			// Runs on each update outside the attack states. fireProjectile adds an item only in
			// the slot states, and for magic and spell only on particular sub-states, so this call
			// is what emits items during the slot animations.
			if (getState(0) != attackFacing0 && getState(0) != attackFacing1
					&& getState(0) != attackFacing2) {
				// 检查是否处于攻击状态
				fireProjectile();
			}
			// A boxOverlap hit against any live type-17 monster ends the call before the step, the
			// talk spawn and the mission check; the hero is still drawn.
			for (int m = 0; m < world.monsters.count(); m++) {
				short monsterType = world.monsters.getType(m);
				if ((monsterType == 17)) {
					if ((world.monsters.isDead(m)) || (!world.monsters.isActive(m)))
 {
						continue;
					}
					// The hero box is tested at its position plus the hit deltas, which is the
					// position it is about to move to, without hitOffsetX or hitOffsetY.
					if (world.screen.boxOverlap(   left + getHitDx(i),
							top + getHitDy(i),
							getBoxWidth(i),
							getBoxHeight(i),
							world.monsters.getBoxLeft(m)
									+ world.monsters.getX(m),
							world.monsters.getY(m)
									+ world.monsters.getBoxTop(m),
							world.monsters.getBoxWidth(m),
							world.monsters.getBoxHeight(m))) {
						updateAnim(i);
						return;
					}
				}
			}

			
			// Object overlap is not checked in fxStateF, G or H. Objects of types 15, 25, 19 and
			// 18 with zero box width are ignored. An overlap at the next step keeps it from being
			// taken.
			if (!(getState(ownIndex) == fxStateF
					|| getState(ownIndex) == fxStateG || getState(ownIndex) == fxStateH)) {
				for (int obj = 0; obj < world.objects.count(); obj++) {

					if (world.objects.getType(obj) == 15
							|| world.objects.getType(obj) == 25

							|| world.objects.getType(obj) == 19
							|| world.objects.getType(obj) == 18
							) {
						if (world.objects.isDead(obj)
								|| !world.objects.isActive(obj)) {
							continue;
						}

						// 只检有box的物体
						if (world.objects.getBoxWidth(obj) == 0) {
							continue;
						}
						if (world.screen.boxOverlap(
								left + getHitDx(i),
								top + getHitDy(i),
								 getBoxWidth(i),
								  getBoxHeight(i),
								  
								world.objects.getBoxLeft(obj)
										+ world.objects.getX(obj),
								world.objects.getY(obj)
										+ world.objects.getBoxTop(obj),
								world.objects.getBoxWidth(obj),
								world.objects.getBoxHeight(obj))) {
							updateAnim(i);
							return;
						}
					}
				}
			}
			// Reached only when nothing above returned; the result is not used for the hero.
			FrameDrawer.collide(this, ownIndex, left, top, right, bottom, hitX, hitY, 1, 3);
			if ((getState(i) == talkFacing0
					|| getState(i) == talkFacing1
					|| getState(i) == talkFacing2)) {

				// resetDirection switches the hero to idle straight after the spawn. The type-209
				// entity is therefore created once per talk rather than on every update that shows
				// step 2. It starts 10 pixels above the hero, with the hero's mirror and facing.
				if (getAnimStep(i) == 2) {
					spawnEvent(
							getX(ownIndex),
							getY(ownIndex) - 10,
							(short) 209,
							(byte) 0, (byte) 0, isMirrored(ownIndex),
							"", (byte)0, (byte)0, facing, (short)0);
					resetDirection();
				}
			}
		} else {
			// A type-209 entity goes to state 3 once collide reports a hit or the entity becomes
			// inactive; onKeyRelease then locks it in that state.
			if (type == 209) {

				if (FrameDrawer.collide(this, i, left, top, right, bottom, hitX, hitY, 1, 1) != 0
						|| !isActive(i)) {

					if (getState(i) != 3) {
						setState(i, 3, (byte) 0);
					}

				}
			} else if (type == 221) {
				// Variant 0 to 7 picks one of eight 6-pixel steps, applied every update: variant 3
				// moves by (6, 6) and variant 7 by (0, -6). Any other variant leaves dx and dy at
				// 0. These eight variants are the ones the key-7 skill spawns.
				int dx = 0;
				int dy = 0;
				if (variant == 0)
					dx = -6;
				else if (variant == 1) {
					dx = -6;
					dy = 6;
				} else if (variant == 2) {
					dx = -6;
					dy = -6;
				} else if (variant == 3) {
					dx = 6;
					dy = 6;
				} else if (variant == 4) {
					dx = 6;
					dy = -6;
				} else if (variant == 5) {
					dx = 6;
				} else if (variant == 6) {
					dy = 6;
				} else if (variant == 7) {
					dy = -6;
				}
				moveBy(i, (byte) dx, (byte) dy);
			}
		}

        // Also reached from updates of other entities, since only the hero path has early returns.
        // The hero is first put into the idle state for its facing (facing 2 gives 3 + 2 = 5). The
        // mission's script file is then loaded and its label run.
        if (missionId >= 0) {
        	setState(ownIndex, (byte) (idleFacing0 + facing), (byte)0);
			world.story.loadFile(MissionData.missionScript(missionId));
			world.story.runSequence(MissionData.missionLabel(missionId));
			// clearMission(0) runs before updateTaskKeys, the same order the NPC mission path in
			// handleAction uses.
			MissionData.clearMission(0);
            world.screen.updateTaskKeys();
        }

		// Applies a zero-length move in states 21 to 29 (the shield, magic and spell groups), but
		// not in the weapon states 18 to 20.
		if (type == ownIndex
				&& (getState(i) >= shieldSlot1) && getState(i) <= spellSlot3) {
			moveBy(i, (byte) 0, (byte) 0);
		}
		
		// Every path that reaches here animates entity i once per update.
		updateAnim(i);
	}

	/**
	 * Follow-up handler per entity. For the hero it advances the attack chain, puts a blocked hero
	 * back at world.screen.playerTileX and playerTileY, and ends talking. Type 209 in state 3, and
	 * types 216, 221 and 212 in any state, are locked in their current state.
	 */
	@Override
	public void onKeyRelease(int i) {
		int comboFrame = 0;
		short type = getType(i);
		getVariant(i);
		int state = getState(i);

		// comboIndex can reach 4 after the last slot, so it wraps here before ringSlots is
		// indexed. comboFrame is used only when that slot is not empty: slot value 1 facing left
		// gives 1*3 + 18 + 2 = 23.
		if (comboIndex == (byte)4) {
			comboIndex = (byte)0;
		}

		comboFrame = ringSlots[comboIndex] * 3 + weaponSlot1 + facing;
		if (type == ownIndex) {

			// The chain continues from a plain attack only while the key is still held. A release
			// clears directionHeld, which stops the chain at the next call.
			if (directionHeld == true && state >= attackFacing0 && state <= attackFacing2) 
			

			{

				// 检查是否处于攻击状态
				if (ringSlots[comboIndex] == -1) {
					setFrame(ownIndex, (byte) (attackFacing0 + facing));

					comboIndex = (byte) 0;
				} else {
					setFrame(ownIndex, (byte) comboFrame);
					comboIndex++;
					if (comboIndex == 5) {
						setFrame(ownIndex, (byte) (attackFacing0 + facing));
					}
				}
				fireProjectile();

			}

			// Inside the slot chain, an empty slot restarts at slot 0 and restores effectWidth to
			// 20 for the next beam, and a filled slot moves on to its state. state was read before
			// the block above, so one call never takes both branches.
			if (state >= weaponSlot1 && state <= spellSlot3) {
				if (ringSlots[comboIndex] == -1) {
					comboIndex = 0;
					setFrame(
							ownIndex,
							(byte) (ringSlots[comboIndex] * 3 + weaponSlot1 + facing));
					comboIndex++;
					effectWidth = 20;
				} else {

					setFrame(ownIndex, (byte) comboFrame);

					comboIndex++;
					if (comboIndex == 5) {
						comboIndex = (byte) 0;
						setFrame(ownIndex, (byte) (ringSlots[comboIndex] * 3 + weaponSlot1 + facing));

					}

				}
			}

			// playerTileX and playerTileY are tile coordinates, scaled to pixels by
			// FrameDrawer.tileSize.
			if (getState(i) == stateBlocked) {
				setPosition(i, world.screen.playerTileX * FrameDrawer.tileSize,
						world.screen.playerTileY * FrameDrawer.tileSize);
				resetDirection();
			}

			if ((getState(i) == talkFacing0
					|| getState(i) == talkFacing1 || getState(i) == talkFacing2)) {
				resetDirection();
			}

		} else if (type == 209) {
			
			if (getState(i) == 3) {
				lockState(i, true);
			}
		} else if (type == 216 || type == 221 || type == 212) {
			lockState(i, true);
		}
	}

	/** 处理按键，handleKey>0表示按下，<0表示松开。 */
	public void handleAction(int handleKey) {
		// The busy states and states F to H drop releases as well as presses. A release that
		// arrives during them leaves directionHeld set.
		if (isBusy() == true) {
			return;
		}

		if (getState(0) >= fxStateF && getState(0) <= fxStateH) {
			// 主角处于特殊状态时不接受输入
			return;
		}

		// Codes 10 to 12 have no press branch but still set directionHeld, so they hold off other
		// keys until released.
		if (handleKey > 0) {
			if (directionHeld == true) {
				// 防止重复按键
				return;
			}
			directionHeld = true;
			// Each direction is first offered to tryAction. Only when no grab state takes it does
			// the hero face that way and walk.
			if (handleKey == 1) {
				// up
				if (tryAction(handleKey)==true) {
					// 尝试执行动作，成功则返回
				} else {
					facing = 1;
					setWalkState();
				}
			} else if (handleKey == 2) {
				// down
				if (tryAction(handleKey)==true) {
					// 尝试执行动作，成功则返回
				} else {
					facing = 0;
					setWalkState();
				}

			} else if (handleKey == 3) {
				// left
				if (tryAction(handleKey)==true) {
					// 尝试执行动作，成功则返回
				} else {
					// Left and right share facing 2 and differ only in the mirror flag: true for
					// left, false for right.
					setFlip(ownIndex, true);
					facing = 2;
					setWalkState();

				}
			} else if (handleKey == 4) {
				// right
				if (tryAction(handleKey)==true) {
					// 尝试执行动作，成功则返回
				} else {
				setFlip(ownIndex, false);
				facing = 2;
				setWalkState();

				}
			} else if (handleKey == 5) {
				// Ok

				if (targetNpc != -1 && world.story.busy == false) {
					resetDirection();
					if (MissionData.matchNpcMission(0,
							world.screen.levelId,
							world.monsters.getNpcId(targetNpc)) == -1) {	
						//查找NPC对应的任务
						world.story.loadFile("npcsay");
						lastSayId = (byte)FrameDrawer.pickSayIndex(
								world.monsters.getSayType(targetNpc), world.monsters
										.getSayIndex(targetNpc));
						world.story.runSequence("say" + lastSayId);

					} else {
						int npcMission = MissionData.findNpcMission(world.monsters.getNpcId(targetNpc));
						if (npcMission >= 0) {
							world.story.loadFile(MissionData
									.missionScript(npcMission));
							world.story.runSequence(MissionData
									.missionLabel(npcMission));
							MissionData.clearMission(0);
							world.screen.updateTaskKeys();
						} else {
							world.story.loadFile("npcsay");
							lastSayId = (byte)FrameDrawer.pickSayIndex(
									world.monsters.getSayType(targetNpc),
									world.monsters.getSayIndex(targetNpc));
							world.story.runSequence("say" + lastSayId);
							resetDirection();

						}

					}
				} else {
					tryAttack();

				}

			} else if (handleKey == 6) {
				// 说话
				if (counters[counterTalk] == 1) {
					tryTalk();

				}

			} else if (handleKey == 7) {
				// Key-1 skill: it needs counter 5 at 1, no armed countdown and actionTimer at 0.
				// It counts one use in statCounters[6] when facing is 0 to 2, and sets
				// effects.flashTimer to 20 whatever the facing.
				if (counters[counterFlag5] == 1) {
					if (pendingAction == false) {
						if (actionTimer == 0) {
							
							if (facing == 0) {
							world.screen.statCounters[6] = world.screen.statCounters[6] + 1;
						} else if (facing == 1) {
							world.screen.statCounters[6] = world.screen.statCounters[6] + 1;
						} else if (facing == 2) {
							world.screen.statCounters[6] = world.screen.statCounters[6] + 1;
						}

						
							world.effects.flashTimer = 20;

						}
					}
				}
				// Every key-1 press ends in idle, whether the skill fired or not.
				resetDirection();

			} else if (handleKey == 8) {
				// Key-3 skill: counter 6 must be 1 and actionTimer 0. It counts a use, sets
				// glowTimer to 40 and arms pendingAction. Like key 1, it always ends in idle.
				if (counters[counterFlag6] == 1) {
					if (actionTimer == 0) {
						
						if (facing == 0) {
						world.screen.statCounters[6] = world.screen.statCounters[6] + 1;
					} else if (facing == 1) {
						world.screen.statCounters[6] = world.screen.statCounters[6] + 1;
					} else if (facing == 2) {
						world.screen.statCounters[6] = world.screen.statCounters[6] + 1;
					}

					// This starts the 30-update countdown that ends in hitAllMonsters.
					world.effects.glowTimer =40;
					if (pendingAction == false) {
					pendingAction = true;
					}
					}
				}
				resetDirection();

			} else if (handleKey == 9) {

				// The key-7 skill has no timer. Each allowed press counts a use and spawns eight
				// type-221 entities at the hero, with variants 0 to 7, which spread outward 6
				// pixels per update. Only an allowed press returns the hero to idle.
				if (counters[counterFlag7] == 1) {
					
					if (facing == 0) {
						world.screen.statCounters[6] = world.screen.statCounters[6] + 1;
					} else if (facing == 1) {
						world.screen.statCounters[6] = world.screen.statCounters[6] + 1;
					} else if (facing == 2) {
						world.screen.statCounters[6] = world.screen.statCounters[6] + 1;
					}

					// 向8个方向生成
					int dirIndex = 0;
					for (dirIndex = 0; dirIndex < 8; dirIndex++) {
						spawnEvent(getX(0), getY(0),
								(short) 221, (byte) dirIndex, (byte) 0, false,
								"", (byte)0, (byte)0, (byte)0, (short)0);
					}
					resetDirection();
				}

			}
		} else if (handleKey < 0) {
			// A release during stateBlocked returns before directionHeld is cleared.
			if (getState(0) == stateBlocked) {
				return;
			}
			if (directionHeld == false) {
				return;
			}
			directionHeld = false;
			// Attack states keep running after release. Only the latch is cleared, and that ends
			// the chain in onKeyRelease.
			if (getState(0) >= attackFacing0
					&& getState(0) <= attackFacing2) {
				// 如果主角正处于攻击状态，则不执行
				return;
			}
			// Block pushes and pulls keep running after release; directionHeld is still cleared above.
			if (getState(0) == pullBlockFacing1 || getState(0) == pullBlockFacing0
					|| getState(0) == pushBlockFacing2
					|| getState(0) == pushBlockFacing1
					|| getState(0) == pushBlockFacing0
					|| getState(0) == pullBlockFacing2) {
				return;
			}

			// Every release from -1 to -12 that gets this far returns the hero to idle; other
			// negative codes are ignored.
			if (handleKey <= -1 && handleKey >= -4) {
				resetDirection();
			} else if (handleKey == -5) {
				resetDirection();

			} else if (handleKey == -6) {

				resetDirection();
			} else if (handleKey == -7) {

				resetDirection();
			} else if (handleKey == -8) {

				resetDirection();
			} else if (handleKey == -9) {

				resetDirection();
			} else if (handleKey == -10) {

				resetDirection();
			} else if (handleKey == -11) {

				resetDirection();
			} else if (handleKey == -12) {
				resetDirection();
			}
		}
	}

	/** 按键映射：2/8=上/下，4/6=左/右，5=确定，0=说话。 */
	public void mapKeyDown(int key) {
		// Codes 48 to 57, 42 and 35 are the MIDP Canvas KEY_NUM0 to KEY_NUM9, KEY_STAR and
		// KEY_POUND values, and 1, 6, 2, 5 and 8 match the Canvas game actions UP, DOWN, LEFT,
		// RIGHT and FIRE. Direction keys also shift screenCenterX or screenCenterY by 1, even when
		// handleAction ignores the press.
		if (key == 50 || key == 1) {
			handleAction(1);
			world.screen.screenCenterY = world.screen.screenCenterY - 1;
		} else if (key == 56 || key == 6) {
			handleAction(2);
			world.screen.screenCenterY = world.screen.screenCenterY + 1;
		} else if (key == 52 || key == 2) {
			world.screen.screenCenterX = world.screen.screenCenterX - 1;
			handleAction(3);
		} else if (key == 54 || key == 5) {
			world.screen.screenCenterX = world.screen.screenCenterX + 1;
			handleAction(4);
		} else if (key == 53 || key == 8) {
			handleAction(5);
		} else if (key == 48) {
			handleAction(6);
		} else if (key == 49) {
			handleAction(7);
		} else if (key == 51) {
			handleAction(8);
		} else if (key == 55) {
			handleAction(9);
		} else if (key == 57) {
			handleAction(10);
		} else if (key == 42) {
			handleAction(11);
		} else if (key == 35) {
			handleAction(12);
		}
	}

	public void mapKeyUp(int key) {
		// Mirrors mapKeyDown with negated codes and no screen-center change.
		if (key == 50 || key == 1) {
			handleAction(-1);
		} else if (key == 56 || key == 6) {
			handleAction(-2);
		} else if (key == 52 || key == 2) {
			handleAction(-3);
		} else if (key == 54 || key == 5) {
			handleAction(-4);
		} else if (key == 53 || key == 8) {
			handleAction(-5);
		} else if (key == 48) {
			handleAction(-6);
		} else if (key == 49) {
			handleAction(-7);
		} else if (key == 51) {
			handleAction(-8);
		} else if (key == 55) {
			handleAction(-9);
		} else if (key == 57) {
			handleAction(-10);
		} else if (key == 42) {
			handleAction(-11);
		} else if (key == 35) {
			handleAction(-12);
		}
	}

	/**
	 * Idle counterpart of setWalkState. It also clears comboIndex, so every return to idle
	 * restarts the attack chain at slot 0. For facing 3 only comboIndex is cleared.
	 */
	public void resetDirection() {
		if (facing == 0) {
			setFlip(ownIndex, false);
			if (getState(ownIndex)
					!= idleFacing0) {
				setState(ownIndex, idleFacing0, (byte)0);
			}
		} else if (facing == 1) {
			setFlip(ownIndex, false);
			if (getState(ownIndex)
					!= idleFacing1) {
				setState(ownIndex, idleFacing1, (byte)0);
			}
		} else if (facing == 2) {
			// setFlip with the current mirror flag keeps the left or right side chosen by the last
			// horizontal key.
			setFlip(ownIndex, isMirrored(ownIndex));
			if (getState(ownIndex)
					!= idleFacing2) {
				setState(ownIndex, idleFacing2, (byte)0);
			}
		}
		comboIndex = (byte)0;
	}

	/**
	 * This sets the walk state for the current facing.
	 */
	public void setWalkState() {
		// setState is skipped when the hero is already in the target walk state.
		if (facing == 0) {
			setFlip(ownIndex, false);
			if (getState(ownIndex) != walkFacing0) {
				setState(ownIndex, walkFacing0, (byte)0);
			}
		} else if (facing == 1) {
			setFlip(ownIndex, false);
			if (getState(ownIndex) != walkFacing1) {
				setState(ownIndex, walkFacing1, (byte)0);
			}
		} else if (facing == 2) {
			setFlip(ownIndex, isMirrored(ownIndex));
			if (getState(ownIndex) != walkFacing2) {
				setState(ownIndex, walkFacing2, (byte)0);
			}
		}
	}

	/**
	 * An attack starts only from the idle state of the current facing, so the Ok key does nothing
	 * while walking, talking or already attacking. fireProjectile then adds the plain attack item
	 * at once.
	 */
	public void tryAttack() {
		if (facing == 0) {
			setFlip(ownIndex, false);
			if (getState(ownIndex) == idleFacing0
					&& getState(ownIndex) != attackFacing0) {
				setState(ownIndex, attackFacing0, (byte)0);
				fireProjectile();
			}
		} else if (facing == 1) {
			setFlip(ownIndex, false);
			if (getState(ownIndex) == idleFacing1
					&& getState(ownIndex) != attackFacing1) {
				setState(ownIndex, attackFacing1, (byte)0);
				fireProjectile();
			}
		} else if (facing == 2) {
			setFlip(ownIndex, isMirrored(ownIndex));
			if (getState(ownIndex) == idleFacing2
					&& getState(ownIndex) != attackFacing2) {
				setState(ownIndex, attackFacing2, (byte)0);
				fireProjectile();
			}
		}
	}

	/**
	 * Talk starts only from idle for the current facing; the spawn and the return to idle happen
	 * later, in onKeyInput.
	 */
	public void tryTalk() {
		if (facing == 0) {
			setFlip(ownIndex, false);
			if (getState(ownIndex) == idleFacing0) {
				setState(ownIndex, talkFacing0, (byte)0);
			}
		} else if (facing == 1) {
			setFlip(ownIndex, false);
			if (getState(ownIndex) == idleFacing1) {
				setState(ownIndex, talkFacing1, (byte)0);
			}
		} else if (facing == 2) {
			setFlip(ownIndex, isMirrored(ownIndex));
			if (getState(ownIndex) == idleFacing2) {
				setState(ownIndex, talkFacing2, (byte)0);
			}
		}
	}

	/**
	 * Adds the item for the hero's current state to a layer of world.screen.itemLayer. Plain
	 * attacks use layer 0 and type 205 with codes 6, 7, 8 by facing, and switch that layer on if
	 * needed. Weapon slots use layer 1 and type 204, shield slots layer 2 and type 205, both with
	 * codes 3, 4, 5. Magic slots use layer 3 and type 206, spell slots layer 4 and type 207, with
	 * codes 0, 1, 2. Layers 1 to 4 are used only if already on.
	 */
	public void fireProjectile() {

		if (getState(ownIndex) == attackFacing0) {
			if (world.screen.itemLayer.isLayerOn(0) == false) {
				world.screen.itemLayer.setLayerOn(0, true);
			}
			world.screen.itemLayer.addItem(
					0,
					getX(ownIndex),
					getY(ownIndex),
					(short) 205,
					(byte) 1,
					(byte) 0,
					isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)6, (short)0);
		} else if (getState(ownIndex) == attackFacing1) {
			if (world.screen.itemLayer.isLayerOn(0) == false) {
				world.screen.itemLayer.setLayerOn(0, true);
			}
			world.screen.itemLayer.addItem(
					0,
					getX(ownIndex),
					getY(ownIndex),
					(short) 205,
					(byte) 1,
					(byte) 0,
					isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)7, (short)0);

		} else if (getState(ownIndex) == attackFacing2) {
			if (world.screen.itemLayer.isLayerOn(0) == false) {
				world.screen.itemLayer.setLayerOn(0, true);
			}
			world.screen.itemLayer.addItem(
					0,
					getX(ownIndex),
					getY(ownIndex),
					(short) 205,
					(byte) 1,
					(byte) 0,
					isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)8, (short)0);

		} else if (getState(ownIndex) == weaponSlot1) {
			if (world.screen.itemLayer.isLayerOn(1)) {
				world.screen.itemLayer.addItem(
						1,
						getX(ownIndex),
						getY(ownIndex),
						(short) 204,
						(byte) 1,
						(byte) 0,
						isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)3, (short)0);
			}
		} else if (getState(ownIndex) == weaponSlot2) {
			if (world.screen.itemLayer.isLayerOn(1)) {
				world.screen.itemLayer.addItem(
						1,
						getX(ownIndex),
						getY(ownIndex),
						(short) 204,
						(byte) 1,
						(byte) 0,
						isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)4, (short)0);
			}
		} else if (getState(ownIndex) == weaponSlot3) {
			if (world.screen.itemLayer.isLayerOn(1)) {
				world.screen.itemLayer.addItem(
						1,
						getX(ownIndex),
						getY(ownIndex),
						(short) 204,
						(byte) 1,
						(byte) 0,
						isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)5, (short)0);
			}
		} else if (getState(ownIndex) == shieldSlot1) {
			if (world.screen.itemLayer.isLayerOn(2)) {
				world.screen.itemLayer.addItem(
						2,
						getX(ownIndex),
						getY(ownIndex),
						(short) 205,
						(byte) 1,
						(byte) 0,
						isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)3, (short)0);
			}
		} else if (getState(ownIndex) == shieldSlot2) {
			if (world.screen.itemLayer.isLayerOn(2)) {
				world.screen.itemLayer.addItem(
						2,
						getX(ownIndex),
						getY(ownIndex),
						(short) 205,
						(byte) 1,
						(byte) 0,
						isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)4, (short)0);
			}
		} else if (getState(ownIndex) == shieldSlot3) {
			if (world.screen.itemLayer.isLayerOn(2)) {
				world.screen.itemLayer.addItem(
						2,
						getX(ownIndex),
						getY(ownIndex),
						(short) 205,
						(byte) 1,
						(byte) 0,
						isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)5, (short)0);
			}
		} else if (getState(ownIndex) == magicSlot1) {
			// Magic and spell items are added only while the sub-state has one particular value
			// per state: 30, 46 and 59 for magic, 33, 49 and 61 for spell.
			if (getSubState(ownIndex) == 30) {
				if (world.screen.itemLayer.isLayerOn(3)) {
					world.screen.itemLayer.addItem(
							3,
							getX(ownIndex),
							getY(ownIndex),
							(short) 206,
							(byte) 1,
							(byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);
				}
			}
		} else if (getState(ownIndex) == magicSlot2) {
			if (getSubState(ownIndex)==46) {

				if (world.screen.itemLayer.isLayerOn(3)) {
					world.screen.itemLayer.addItem(
							3,
							getX(ownIndex),
							getY(ownIndex),
							(short) 206,
							(byte) 1,
							(byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)1, (short)0);
				}
			}
		} else if (getState(ownIndex) == magicSlot3) {
			if (getSubState(ownIndex) == 59) {
				if (world.screen.itemLayer.isLayerOn(3)) {
					world.screen.itemLayer.addItem(
							3,
							getX(ownIndex),
							getY(ownIndex),
							(short) 206,
							(byte) 1,
							(byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)2, (short)0);
				}
			}
		} else if (getState(ownIndex) == spellSlot1) {
			if (getSubState(ownIndex) == 33) {
				if (world.screen.itemLayer.isLayerOn(4)) {
					world.screen.itemLayer.addItem(
							4,
							getX(ownIndex),
							getY(ownIndex),
							(short) 207,
							(byte) 1,
							(byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);
				}
			}
		} else if (getState(ownIndex) == spellSlot2) {
			if (getSubState(ownIndex) == 49) {
				if (world.screen.itemLayer.isLayerOn(4)) {
					world.screen.itemLayer.addItem(
							4,
							getX(ownIndex),
							getY(ownIndex),
							(short) 207,
							(byte) 1,
							(byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)1, (short)0);
				}
			}
		} else if (getState(ownIndex) == spellSlot3) {
			if (getSubState(ownIndex) == 61) {
				if (world.screen.itemLayer.isLayerOn(4)) {
					world.screen.itemLayer.addItem(
							4,
							getX(ownIndex),
							getY(ownIndex),
							(short) 207,
							(byte) 1,
							(byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)2, (short)0);
				}
			}
		}
	}

	/**
	 * Draws the beam for the spell states as two nested rectangles, the inner one narrower, from
	 * the hero toward one screen edge. spellSlot1 at sub-state 39 goes down from 17 pixels below
	 * the hero, and spellSlot2 at 54 goes from the top edge to 35 pixels above. spellSlot3 at 66
	 * goes left or right by the mirror flag, starting 27 pixels out.
	 */
	public void drawEffect(Graphics g, int rotation) {
		short sx = Camera.screenX(getX(ownIndex));
		short sy = Camera.screenY(getY(ownIndex));

		if (getState(ownIndex) == spellSlot1) {
			if (getSubState(ownIndex) == 39) {

				System.out.println("texiao_w:" + effectWidth);
				g.setColor(0xFFFA6F);
				g.fillRect(sx - effectWidth / 2, sy + 17, effectWidth,
						GameContext.screenHeight - sy
				);
				g.setColor(0xFFFEF8);
				g.fillRect(sx - effectWidth / 2 + 2, sy + 17,
						effectWidth - 4, GameContext.screenHeight - sy
				);
				// The width shrinks before updateFrame runs, so the first draw hands it 18 and
				// particles start on the second draw. At width 20 the downward outer band is 20
				// wide and the inner one 16.
				effectWidth -= 2;
				updateFrame();
			}
		} else if (getState(ownIndex) == spellSlot2
				&& getSubState(ownIndex) == 54) {
			g.setColor(0xFFFA6F);
			g.fillRect(sx - effectWidth / 2 + 2, 0, effectWidth, sy - 35);
			g.setColor(0xFFFEF8);
			g.fillRect(sx - effectWidth / 2 + 4, 0, effectWidth - 6, sy - 35);
			effectWidth -= 2;
			updateFrame();
		} else if ((getState(ownIndex) == spellSlot3)
				&& getSubState(ownIndex) == 66) {
			if (isMirrored(ownIndex)) {

				g.setColor(0xFFFA6F);
				g.fillRect(0, sy - effectWidth / 2 - 2, sx - 27,
						effectWidth);
				g.setColor(0xFFFEF8);
				g.fillRect(0, sy - effectWidth / 2, sx - 27,
						effectWidth - 4);
				effectWidth -= 2;
				updateFrame();

			} else {
				g.setColor(0xFFFA6F);
				g.fillRect(sx + 27, sy - effectWidth / 2 - 2,
						GameContext.screenWidth - sx, effectWidth);
				g.setColor(0xFFFEF8);
				g.fillRect(sx + 27, sy - effectWidth / 2,
						GameContext.screenWidth - sx, effectWidth - 4);
				effectWidth -= 2;
				updateFrame();

			}

		} else if (getState(ownIndex) != spellSlot1
				&& getState(ownIndex) != spellSlot2
				&& getState(ownIndex) != spellSlot3) {
			effectWidth = 20;
		}
	}

	/**
	 * Called from drawEffect after each shrink. It spawns one type-208 particle each time
	 * effectWidth lands on 16, 14, 12, 10 or 8, further along the beam each time. Spawns fall 20,
	 * 90, 160, 230 and 300 pixels below the hero, 40, 110, 180, 290 and 360 above, or 20 to 300 to
	 * the side, with a FrameDrawer.randomInt(10) offset across the beam.
	 */
	public void updateFrame() {
		int sx = 0;
		int sy = 0;

		sx = Camera.screenX(getX(ownIndex));
		sy = Camera.screenY(getY(ownIndex));
		int screenW = GameContext.screenWidth;
		int screenH = GameContext.screenHeight;
		if (facing == 0) {
			// For example, a screen height of 320 with the hero at sy 120 gives (320 - 120) / 50 =
			// 4.
			step = (byte) ((screenH - sy) / 50);
			if (effectWidth == 16) {
				spawnCount++;
				world.effects.spawnFx(
						getX(ownIndex) + FrameDrawer.randomInt( 10),
						getY(ownIndex) + 20, (short) 208,
						(byte) 0, (byte) 0, isMirrored(ownIndex),
						"", (byte)0, (byte)0, (byte)0, (short)0);
			} else if (effectWidth == 14) {
				spawnCount++;
				world.effects.spawnFx(
						getX(ownIndex) + FrameDrawer.randomInt( 10),
						getY(ownIndex) + 90, (short) 208,
						(byte) 0, (byte) 0, isMirrored(ownIndex),
						 "", (byte)0, (byte)0, (byte)0, (short)0);

			} else if (effectWidth == 12) {
				spawnCount++;
				world.effects.spawnFx(
						getX(ownIndex) + FrameDrawer.randomInt( 10),
						getY(ownIndex) + 160, (short) 208,
						(byte) 0, (byte) 0, isMirrored(ownIndex),
						"", (byte)0, (byte)0, (byte)0, (short)0);

			} else if (effectWidth == 10) {
				spawnCount++;
				world.effects.spawnFx(
						getX(ownIndex) + FrameDrawer.randomInt( 10),
						getY(ownIndex) + 230, (short) 208,
						(byte) 0, (byte) 0, isMirrored(ownIndex),
						"", (byte)0, (byte)0, (byte)0, (short)0);

			} else if (effectWidth == 8) {
				spawnCount++;
				world.effects.spawnFx(
						getX(ownIndex) + FrameDrawer.randomInt( 10),
						getY(ownIndex) + 300, (short) 208,
						(byte) 0, (byte) 0, isMirrored(ownIndex),
						"", (byte)0, (byte)0, (byte)0, (short)0);

			}
		} else if (facing == 1) {
			step = (byte) (sy / 50);
			if (effectWidth == 16) {
				spawnCount++;
				world.effects.spawnFx(
						getX(ownIndex) + FrameDrawer.randomInt( 10),
						getY(ownIndex) - 40, (short) 208,
						(byte) 0, (byte) 0, isMirrored(ownIndex),
						"", (byte)0, (byte)0, (byte)0, (short)0);
			} else if (effectWidth == 14) {
				spawnCount++;
				world.effects.spawnFx(
						getX(ownIndex) + FrameDrawer.randomInt( 10),
						getY(ownIndex) - 110, (short) 208,
						(byte) 0, (byte) 0, isMirrored(ownIndex),
						"", (byte)0, (byte)0, (byte)0, (short)0);

			} else if (effectWidth == 12) {
				spawnCount++;
				world.effects.spawnFx(
						getX(ownIndex) + FrameDrawer.randomInt( 10),
						getY(ownIndex) - 180, (short) 208,
						(byte) 0, (byte) 0, isMirrored(ownIndex),
						"", (byte)0, (byte)0, (byte)0, (short)0);

			} else if (effectWidth == 10) {
				spawnCount++;
				world.effects.spawnFx(
						getX(ownIndex) + FrameDrawer.randomInt( 10),
						getY(ownIndex) - 290, (short) 208,
						(byte) 0, (byte) 0, isMirrored(ownIndex),
						"", (byte)0, (byte)0, (byte)0, (short)0);

			} else if (effectWidth == 8) {
				spawnCount++;
				world.effects.spawnFx(
						getX(ownIndex) + FrameDrawer.randomInt( 10),
						getY(ownIndex) - 360, (short) 208,
						(byte) 0, (byte) 0, isMirrored(ownIndex),
						"", (byte)0, (byte)0, (byte)0, (short)0);

			}

		} else if (facing == 2) {
			if (isMirrored(ownIndex)) {

				step = (byte) (sx / 50);
				if (effectWidth == 16) {
					spawnCount++;
					world.effects.spawnFx(
							getX(ownIndex) - 20,
							getY(ownIndex) + FrameDrawer.randomInt( 10),
							(short) 208, (byte) 0, (byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);
				} else if (effectWidth == 14) {
					spawnCount++;
					world.effects.spawnFx(
							getX(ownIndex) - 90,
							getY(ownIndex) + FrameDrawer.randomInt( 10),
							(short) 208, (byte) 0, (byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);

				} else if (effectWidth == 12) {
					spawnCount++;
					world.effects.spawnFx(
							getX(ownIndex) - 160,
							getY(ownIndex) + FrameDrawer.randomInt( 10),
							(short) 208, (byte) 0, (byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);

				} else if (effectWidth == 10) {
					spawnCount++;
					world.effects.spawnFx(
							getX(ownIndex) - 230,
							getY(ownIndex) + FrameDrawer.randomInt( 10),
							(short) 208, (byte) 0, (byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);

				} else if (effectWidth == 8) {
					spawnCount++;
					world.effects.spawnFx(
							getX(ownIndex) - 300,
							getY(ownIndex) + FrameDrawer.randomInt( 10),
							(short) 208, (byte) 0, (byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);

				}

			} else {
				step = (byte) ((screenW - sx) / 50);
				if (effectWidth == 16) {
					spawnCount++;
					world.effects.spawnFx(
							getX(ownIndex) + 20,
							getY(ownIndex) + FrameDrawer.randomInt( 10),
							(short) 208, (byte) 0, (byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);
				} else if (effectWidth == 14) {
					spawnCount++;
					world.effects.spawnFx(
							getX(ownIndex) + 90,
							getY(ownIndex) + FrameDrawer.randomInt( 10),
							(short) 208, (byte) 0, (byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);

				} else if (effectWidth == 12) {
					spawnCount++;
					world.effects.spawnFx(
							getX(ownIndex) + 160,
							getY(ownIndex) + FrameDrawer.randomInt( 10),
							(short) 208, (byte) 0, (byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);

				} else if (effectWidth == 10) {
					spawnCount++;
					world.effects.spawnFx(
							getX(ownIndex) + 230,
							getY(ownIndex) + FrameDrawer.randomInt( 10),
							(short) 208, (byte) 0, (byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);

				} else if (effectWidth == 8) {
					spawnCount++;
					world.effects.spawnFx(
							getX(ownIndex) + 300,
							getY(ownIndex) + FrameDrawer.randomInt( 10),
							(short) 208, (byte) 0, (byte) 0,
							isMirrored(ownIndex), "", (byte)0, (byte)0, (byte)0, (short)0);

				}
			}
		}
	}

	/**
	 * True in the grab, carry and push states (12 to 14). In these states handleAction ignores
	 * keys and onKeyInput runs only collision.
	 */
	public boolean isBusy() {
		if (getState(ownIndex) == busyGrab
				|| getState(ownIndex) == busyCarry
				|| getState(ownIndex) == busyPush) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Called on each hero update while no dialog is locked. findExit gives the target level, the
	 * entry point and the exit index, with -1 in the first entry when off any exit. Entry 4 from
	 * getExit sets the required heading: 0 down, 1 up, 2 facing right and 3 facing left, by the
	 * mirror flag. Exit index 0, 1 or 2 also needs taskKeyA, B or C.
	 */
	public void enterMap() {
		byte targetLevel = 0;
		short exit[] = Camera.findExit(getX(0), getY(0));
		if (exit[0] != -1) {
			targetLevel = (byte) exit[0];
			if (mapBusy) {
				return;
			}
			mapBusy = true;
			byte entryPoint = (byte) exit[1];
			byte exitType = (byte) exit[2];
			short exitInfo[] = Camera.getExit((byte) exit[2]);
			if (exitInfo[4] == 0) {
				if (facing != 0) {
					return;
				}
			} else if (exitInfo[4] == 1) {
				if (facing != 1) {
					return;
				}
			} else if (exitInfo[4] == 2) {
				if (facing != 2 || isMirrored(0)) {
					return;
				}
			} else if (exitInfo[4] == 3) {
				if (facing != 2 || isMirrored(0) == false) {
					return;
				}
			}
			// For example, an exit of {7, 2, 1} needs taskKeyB. Without it, the message is shown
			// with textTimer 30 and the hero stays on this level.
			if (exitType == 0) {
				if (world.screen.taskKeyA == false) {

					world.story.text = "\u65e0\u6cd5\u8fdb\u5165";
					world.story.showText = true;

					world.story.textTimer = 30;
				 return ;

				}
			} else if (exitType == 1) {
				if (world.screen.taskKeyB == false) {

					world.story.text = "\u65e0\u6cd5\u8fdb\u5165";
					world.story.showText = true;

					world.story.textTimer = 30;
				 return ;

				}
			} else if (exitType == 2) {
				if (world.screen.taskKeyC == false) {

					world.story.text = "\u65e0\u6cd5\u8fdb\u5165";
					world.story.showText = true;

					world.story.textTimer = 30;
				 return ;

				}
			}

			// lastLevelId receives the entry point, not the old level. Missions still in state 0
			// are reset before loadLevel, and mapBusy stays set, so an exit under the new position
			// does not fire until the hero steps off it.
			world.screen.levelId = targetLevel;
			world.screen.lastLevelId = entryPoint;

			for (int i = 0; i < MissionData.missionCount(); i++) {
				if (MissionData.missionState(i) == 0) {
					MissionData.resetMission(i);

				}
			}
			world.screen.loadLevel();
			resetDirection();
		} else {
			mapBusy = false;
		}
	}

	/**
	 * Grab states are grouped by facing: the facing-1 and facing-0 groups map the up and down
	 * keys, and the facing-2 group maps left and right. A switch answers one key and moves the
	 * object to state 4, 3 or 5. A block pushes or pulls with object state 2 or 3 vertically and 4
	 * sideways. The lever role appears only in the facing-0 group.
	 */
	public boolean tryAction(int dir) {
		int state = 0;
		int targetSayType = -1;

		state = getState(0);

		// 第一个目标sayType
		if (targetIds[0] >= 0) {
			targetSayType = world.objects.getSayType(targetIds[0]);
		}

		// A true return means the direction key was used by a grab state, and handleAction then
		// skips the normal turn. The block role returns false on a repeated key so the key falls
		// through to turning.
		if (state == grabSwitchFacing1 || state == grabBlockFacing1) {
			if (role == roleSwitch) {
				if (dir == 1) {
					// sayType 0 picks the D, E or battle switch state, and any other value picks
					// F, G or H. With no target the value stays -1, so F, G or H is chosen.
					if(targetSayType==0){
						setState(0, fxStateD, (byte)0);

					}else{
						setState(0, fxStateF, (byte)0);
					}
					world.objects.setState(targetIds[0], 4, (byte)0);

				} else {
					return false;
				}
			} else if (role == roleBlock) {
				if (dir == 1) {
					if (getState(0) != pushBlockFacing1) {
						world.objects.setState(targetIds[0], 2, (byte)0);
						setState(0, pushBlockFacing1, (byte)0);
					} else {
						return false;
					}

				} else if (dir == 2) {
					if (getState(0) != pullBlockFacing1) {
						setState(0, pullBlockFacing1, (byte)0);
						world.objects.setState(targetIds[0], 3, (byte)0);
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;
		}
		if (state == grabSwitchFacing0 || state == grabBlockFacing0) {
			if (role == roleSwitch) {

				if (dir == 2) {
					
					if(targetSayType==0){
						setState(0, fxStateE, (byte)0);
					}else{
					setState(0, fxStateG, (byte)0);
					}

					world.objects.setState(targetIds[0], 3, (byte)0);
				} else {
					return false;
				}
			} else if (role == roleBlock) {
				if (dir == 1) {
					if (getState(0) != pullBlockFacing0) {
						setState(0, pullBlockFacing0, (byte)0);
						world.objects.setState(targetIds[0], 2, (byte)0);
					} else {
						return false;
					}

				} else if (dir == 2) {
					if (getState(0) != pushBlockFacing0) {
						setState(0, pushBlockFacing0, (byte)0);
						world.objects.setState(targetIds[0], 3, (byte)0);
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else if (role == roleLever) {
				if (dir == 2) {
					setState(0, fxStateE, (byte)0);

					world.objects.setState(targetIds[0], 3, (byte)0);
				} else {
					return false;
				}
			}

			return true;
		}

		if (state == grabSwitchFacing2 || state == grabBlockFacing2) {
			if (role == roleSwitch) {
				// The switch role accepts only the key opposite its current side: right while
				// mirrored, left while not.
				if (dir == 4 && isMirrored(0) == true) {
					if(targetSayType==0){
						setState(0, battleState, (byte)0);
					}else{
					setState(0, fxStateH, (byte)0);
					}

					world.objects.setFlip(targetIds[0], isMirrored(0));
					world.objects.setState(targetIds[0], 5, (byte)0);
				} else if (dir == 3 && isMirrored(0) == false) {

					if(targetSayType==0){
						setState(0, battleState, (byte)0);
					}else{
					setState(0, fxStateH, (byte)0);
					}

					world.objects.setFlip(targetIds[0], isMirrored(0));
					world.objects.setState(targetIds[0], 5, (byte)0);

				} else {
					return false;
				}
			} else if (role == roleBlock) {
				// Mirrored means facing left. Pushing follows the facing key and gives the object
				// the hero's mirror flag; pulling uses the opposite key and the opposite flag. For
				// example, mirrored plus key 3 pushes.
				if (isMirrored(0) == true) {
					if (dir == 3 && getState(0) != pushBlockFacing2) {
						setState(0, pushBlockFacing2, (byte)0);
						world.objects.setFlip(targetIds[0], isMirrored(0));
						world.objects.setState(targetIds[0], 4, (byte)0);
					} else if (dir == 4 && getState(0) != pullBlockFacing2) {
						setState(0, pullBlockFacing2, (byte)0);
						world.objects.setFlip(targetIds[0],
								!isMirrored(0));
						world.objects.setState(targetIds[0], 4, (byte)0);
					} else {
						return false;
					}
				} else {
					if (dir == 3 && getState(0) != pullBlockFacing2) {
						setState(0, pullBlockFacing2, (byte)0);
						world.objects.setFlip(targetIds[0],
								!isMirrored(0));
						world.objects.setState(targetIds[0], 4, (byte)0);
					} else if (dir == 4 && getState(0) != pushBlockFacing2) {
						setState(0, pushBlockFacing2, (byte)0);
						world.objects.setFlip(targetIds[0], isMirrored(0));
						world.objects.setState(targetIds[0], 4, (byte)0);
					} else {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * stunFrames is set to 30 on every hit, the last one included, and endingPhase restarts at 0
	 * together with the state change.
	 */
	public void takeHit() {
		stunFrames = 30;
		if (counters[COUNTER_HP] > 0) {
			counters[COUNTER_HP] -= 1;
			// 减能量
		} else {
			// HP starts at 15 after reset. Fifteen hits empty it, and the 16th switches
			// GameScreen to state 5.
			GameScreen.state = 5;
			world.screen.endingPhase = 0;

		}
	}

	/**
	 * 为场上存活的怪物生成对话特效。
	 * */
	public void hitAllMonsters() {
		// For each active, living monster outside levels 19 to 22 and 35, spawns a type-210 effect
		// at the monster. It also lowers statTable[i][1] by one while that value is above 0 and
		// the monster's hp is not 0, so 2 becomes 1 and 0 stays 0. The prints are console output
		// only.
		for (int i = 0; i < world.monsters.count(); i++) {
			if (world.monsters.isActive(i)
					&& !world.monsters.isDead(i)) {
				if (world.screen.levelId != 35
						&& world.screen.levelId != 19
						&& world.screen.levelId != 20
						&& world.screen.levelId != 22
						&& world.screen.levelId != 21
						) {
					System.out.println("-------");
					world.effects.spawnFx(
							world.monsters.getX(i),
							world.monsters.getY(i), (short) 210,
							(byte) 1, (byte) 0, false, "", (byte)0, (byte)0, (byte)0, (short)0);
					System.out.println("======");
					System.out.println("\\\\\\\\");
					if (world.monsters.statTable[i][1] > 0) {
						if (world.monsters.getHp(i) != 0) {
							world.monsters.statTable[i][1]--;
						}
					}
				}
			}
		}
	}
}
