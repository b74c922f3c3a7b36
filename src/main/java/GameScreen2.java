/*
 * Runs the engine commands a scripted scene issues, and draws the screen overlays those commands
 * drive. A SceneHost holds the script and reports back to this object. runCommand reads each
 * command's arguments from the host and acts on the shared GameContext, such as the player,
 * monsters, camera, effects and screen state. Multi-frame commands like dialogs, titles, captions,
 * waits, fades and the hero zoom are split into a start step and a finish step. The start step
 * sets flags. paint, updateSelection and the paint helpers advance those flags. The command
 * reports done only on a later call, once the flags show the work has finished.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.script.Listener;
import engine.core.script.SceneHost;
import engine.map.Camera;
import engine.core.PlayerState;
import engine.core.data.MissionData;
import engine.core.image.ImageLoader;

/**
 * Passes itself to SceneHost as the Listener, so the host reaches runCommand and queryValue
 * through that interface.
 */
public class GameScreen2 implements Listener {

    /**
     * Created in the constructor and released in reset; every script load, run, post and argument
     * read goes through it.
     */
    public SceneHost host;

    int frameCount = 0;              // 帧数

    boolean active = false;
    GameContext context;
    Animator animator;

    /**
     * Set once by showCaption from the full caption string; paintCaption subtracts half of it from
     * the screen centre to centre the text.
     */
    int captionWidth;                  // 字幕宽度

    /**
     * Command ids that runCommand switches on; the host passes one of these numbers, and a
     * command's arguments are read positionally with host.argInt and host.argString.
     */
    final int cmdFocusView = 0;
    final int cmdMoveCamera = 1;
    final int cmdLoadGame = 2;
    final int cmdWalkVertical = 3;
    final int cmdWalkHorizontal = 4;
    final int cmdPlaceUnit = 5;
    final int cmdSetAction = 6;
    final int cmdActivateActor = 7;
    final int cmdLoadScript = 8;
    final int cmdQueueSequences = 9;
    final int cmdEnd = 10;

    final int cmdDialog = 11;
    final int cmdToggleInputLock = 12;
    final int cmdToggleDialogLock = 13;
    /**
     * Ids 14, 15, 24, 26 and 49 either have no case in runCommand or a case that only returns
     * true, so sending them completes at once with no effect.
     */
    final int cmdId14 = 14;
    final int cmdId15 = 15;

    final int cmdLoadLevel = 16;
    final int cmdLoadMission = 17;
    final int cmdSpawnOnTile = 18;
    final int cmdWait = 19;
    final int cmdTitle = 20;

    final int cmdToggleWaves = 21;
    final int cmdSetFacing = 22;
    final int cmdNextMapPhase = 23;
    final int cmdId24 = 24;
    final int cmdAddItem = 25;

    final int cmdId26 = 26;
    final int cmdToggleOverlay = 27;
    final int cmdCaption = 28;
    final int cmdAllocFlags = 29;
    final int cmdMarkFlag = 30;

    final int cmdWaitFlags = 31;
    final int cmdSpawnAt = 32;
    final int cmdShowText = 33;
    final int cmdShortWait = 34;
    final int cmdFlash = 35;

    final int cmdSetActorState = 36;
    final int cmdFocusCamera = 37;
    final int cmdSetCounter = 38;
    final int cmdSpawnOverActor = 39;
    final int cmdSpawnOverPlayer = 40;

    final int cmdGoldOffer = 41;
    final int cmdToggleHero = 42;
    final int cmdHeroZoom = 43;
    final int cmdToggleStun = 44;
    final int cmdEffect = 45;

    final int cmdFadeOut = 46;
    final int cmdFadeIn = 47;
    final int cmdAddStat5 = 48;
    final int cmdId49 = 49;
    final int cmdTallyStats = 50;

    final int cmdRandomReward = 51;
    final int cmdEndStun = 52;

    /**
     * Dialog state pair. loading is true from the first showDialog call until completion;
     * handleLoadKey sets loadConfirmed once the text panel reports its last page; showDialog then
     * clears both.
     */
    public boolean loading = false;
    public boolean loadConfirmed = false;
    public boolean ready = false;

    public boolean bannerFlag = false;
    public boolean alerted = false;
    public boolean pending = false;
    public byte messageX = 0;
    public byte messageY = 0;

    public byte dialogSide;
    public byte dialogKind;
    public Image dialogImage;            // 对话框图片

    /**
     * Title state pair, the same two-phase scheme as the dialog, driven by showTitle, paintTitle
     * and handleTitleKey.
     */
    public boolean bannerActive = false;
    public boolean bannerDone = false;

    /**
     * Caption state pair, driven by showCaption, paintCaption and handleCaptionKey.
     */
    public boolean captionActive = false;
    public boolean captionDone = false;

    /**
     * Toggled by cmdToggleOverlay and by cmdLoadMission with argument 100; paint fills it first,
     * so the hero, dialog and other overlays still draw on top of the black.
     */
    public boolean overlayOn;         // 黑幕是否启用

    /**
     * Read cursors for nextInt/nextString. queryValue and resetState reset stepIndex to zero;
     * runCommand resets argIndex to zero before each command.
     */
    int stepIndex = 0;
    int argIndex;               // 索引参数
    /**
     * Shared by cmdWait and cmdShortWait through tickWait, and cleared when a wait completes or by
     * resetState.
     */
    int waitTicks = 0;              // 等待计数
    /**
     * Id of the last logged command. It is set to -1 when a command completes through the break
     * path, so the next command is logged even if it has the same id.
     */
    int lastCmd = 0;
    /**
     * Static, so it is shared by all instances: set true at the start of runCommand and cleared in
     * paint, the constructor, reset and resetState.
     */
    static boolean busy = false;

    // 每组三个图标索引，-1 表示不绘制
    public int[][] slotTable;

    /**
     * allocFlags fills every entry with -1 and cmdMarkFlag writes 0 to one index, so cmdWaitFlags
     * passes once each allocated index has been marked.
     */
    public byte[] flags;   // 全部不为 -1 时检查通过

    /**
     * Set true at the start of every command; only cmdEnd and the cmdLoadMission 100 case clear it
     * here.
     */
    public boolean waiting;

    public boolean showText;
    /**
     * Frames left for the centred message; paintText decrements it and hides the text when it
     * reads 0.
     */
    public int textTimer;
    public String text;

    public boolean showHero;

    /**
     * heroZoom is true while paintHero runs the scale animation. heroFlag records that a zoom has
     * been started. heroScale is passed to Animator.drawScaled, and zoomPhase is 0 while growing
     * and 1 while shrinking.
     */
    public boolean heroZoom;
    public boolean heroFlag;
    public Image heroImage;
    public int heroScale;
    public int zoomPhase;

    /**
     * fadeHeight is the height of each of the two black bars drawn from the top and bottom edges;
     * the started/done pairs follow the same two-phase scheme as the dialog.
     */
    public int fadeHeight;
    public boolean fadeInStarted;
    public boolean fadeInDone;
    public boolean fadeOutStarted;
    public boolean fadeOutDone;

    public GameScreen2(GameContext context) {
        // Thirty-six rows of three uiImages indices, chosen by dialogKind in paintDialog; -1
        // entries are skipped, and row 20 draws no icon at all.
        this.slotTable = new int[][]{{123, -1, 138}, {126, 127, 140}, {128, -1, 141}, {135, 129, 130}, {134, 232, 135}, {155, 135, 129}, {125, -1, 126}, {147, 128, 141}, {136, -1, 129}, {147, -1, 148}, {124, -1, 139}, {156, -1, 157}, {160, -1, 161}, {137, 142, 130}, {137, 142, 131}, {137, 142, 132}, {146, -1, 146}, {235, -1, 236}, {123, 233, 234}, {149, 150, 151}, {-1, -1, -1}, {164, -1, 165}, {144, -1, 145}, {166, -1, 167}, {125, 126, 130}, {125, 126, 131}, {125, 126, 132}, {159, -1, 158}, {90, -1, 141}, {95, -1, -1}, {168, 169, 96}, {99, -1, -1}, {98, -1, -1}, {137, -1, 142}, {97, -1, -1}, {136, -1, -1},};
        this.host = new SceneHost(this, false, 3, 6, 6);
        this.context = context;
        // The host starts disabled; nothing in this class enables it again.
        this.host.setEnabled(false);
        busy = false;
        this.heroFlag = false;
        this.animator = new Animator();
        this.heroScale = 100;
        this.zoomPhase = 0;
        try {
            // A failed load is only printed, which leaves heroImage null.
            this.heroImage = Image.createImage("/img/hero.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases the host and drops context and heroImage. Call it only when the screen is being
     * discarded, because most commands and paintHero dereference those fields.
     */
    public void reset() {

        this.host.release();
        busy = false;
        this.context = null;
        this.heroImage = null;
        this.showHero = false;
        this.heroZoom = false;
    }

    /**
     * Load failures of any exception type are printed and swallowed, so the caller cannot tell
     * whether the script was loaded.
     */
    public void loadFile(String filePath) {
        try {
            this.host.load(filePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void runScript(String code) {
        this.host.run(code);
    }

    public void runSequence(String markName) {
        this.host.runLabel(markName);
    }

    /**
     * Always returns true once the message is posted; the result does not depend on the host.
     */
    public boolean showBanner(String message) {
        this.host.post(message);
        return true;
    }

    /**
     * Reads the next query value and advances stepIndex; nextString shares the same cursor, so
     * mixed reads consume consecutive positions.
     */
    private int nextInt() {
        return this.host.queryInt(this.stepIndex++);
    }

    private String nextString() {
        return this.host.queryString(this.stepIndex++);
    }

    /**
     * Only id 15 is answered. With argument 0 equal to 3 it returns the action of player slot 0.
     * With argument 0 equal to 2 it returns the action of the monster whose id is argument 1. Any
     * other id or target yields 0.
     */
    public int queryValue(int id) {
        int queried = 0;
        // Resetting the cursor makes each query start its nextInt/nextString reads at position 0.
        this.stepIndex = 0;
        switch (id) {
            case 15:
                if (this.host.argInt(0) == 3) {
                    queried = this.context.player.getAction(0);
                } else if (this.host.argInt(0) == 2) {
                    queried = this.context.monsters.getAction(this.context.monsters.indexOf((short) (this.host.argInt(1))));
                }
        }
        return queried;
    }

    private int nextIntArg() {
        return this.host.argInt(this.argIndex++);
    }

    private String nextStringArg() {
        return this.host.argString(this.argIndex++);
    }

    /**
     * Executes one command and returns whether it has finished. Immediate commands return true at
     * once. Multi-frame commands break out with the helper's result, which stays false until their
     * state flags show completion, because those helpers only advance when called again. An id
     * with no case falls out of the switch and returns true.
     */
    public boolean runCommand(int cmdId) {
        // Logs only on a change of id, so a multi-frame command that returns false is printed once
        // rather than every call.
        if (this.lastCmd != cmdId) {
            this.lastCmd = (byte) cmdId;
            System.out.println(new StringBuffer().append("发布命令 runCmd：").append(lastCmd).toString());
        }
        busy = true;
        this.waiting = true;
        boolean stepOk = true;
        this.argIndex = 0;

        switch (cmdId) {
            case cmdFocusView:
                this.context.viewport.setFocus(this.host.argInt(0), this.host.argInt(1), this.host.argInt(2));
                break;
            case cmdMoveCamera:
                stepOk = this.moveCameraTo(this.host.argInt(0), this.host.argInt(1), this.host.argInt(2), this.host.argInt(3));
                break;
            case cmdLoadGame:
                this.context.enterState(1);
                break;
            // Vertical walking goes through stepUnit (tile rows) and horizontal walking through
            // moveUnitTo (tile columns); target 3 means the player and anything else the monster
            // list.
            case cmdWalkVertical:
                stepOk = this.stepUnit(this.host.argInt(0), this.host.argInt(1), this.host.argInt(2), this.host.argInt(3), this.host.argInt(4), this.host.argInt(5), this.host.argInt(6));
                break;
            case cmdWalkHorizontal:
                stepOk = this.moveUnitTo(this.host.argInt(0), this.host.argInt(1), this.host.argInt(2), this.host.argInt(3), this.host.argInt(4));
                break;
            case cmdPlaceUnit:
                stepOk = this.placeUnit(this.host.argInt(0), this.host.argInt(1), this.host.argInt(2), this.host.argInt(3));
                break;
            case cmdSetAction:
                stepOk = this.setUnitValue(this.host.argInt(0), this.host.argInt(1), this.host.argInt(2));
                break;
            // Immediate commands like this one return true directly, which skips the lastCmd reset
            // at the end of the method.
            case cmdActivateActor:
                this.context.monsters.setActive(this.context.monsters.indexOf((short) (this.host.argInt(0))), true);
                return true;
            case cmdLoadScript:
                // 读取script
                try {
                    this.host.load(this.host.argString(0));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return true;
            case cmdQueueSequences:
                // Argument 0 is a count and arguments 1 to count are label strings, so a count of
                // 2 posts argString(1) and argString(2); a count of 0 posts nothing.
                for (int i = 0; i < this.host.argInt(0); i++) {
                    this.host.post(this.host.argString(i + 1));
                }
                return true;
            case cmdEnd:
                // Ending the sequence also clears waiting, one of only two places here that clear
                // it.
                this.host.endSequence();
                this.waiting = false;
                return true;
            case cmdDialog:
                stepOk = this.showDialog(this.host.argInt(0), this.host.argInt(1), this.host.argInt(2), this.host.argString(3));
                break;
            case cmdToggleInputLock:
                this.context.screen.inputLocked = !this.context.screen.inputLocked;
                return true;
            case cmdToggleDialogLock:
                this.context.screen.dialogLocked = !this.context.screen.dialogLocked;
                return true;
            case cmdLoadLevel:
                this.context.screen.levelId = (byte) this.host.argInt(0);
                this.context.screen.loadLevel();
                return true;
            case cmdLoadMission:
                // Mission number 100 does not load a mission; it switches GameContext to mode 2
                // and toggles the black overlay instead.
                if (this.host.argInt(0) == 100) {
                    GameContext.setMode((byte) 2);
                    this.overlayOn = !(this.overlayOn);
                    this.waiting = false;
                    return true;
                }
                stepOk = this.loadMission(this.host.argInt(0));
                break;
            case cmdSpawnOnTile:
                this.spawnSprite(this.host.argInt(0), this.host.argInt(1), this.host.argInt(2), this.host.argInt(3), this.host.argInt(4));
                return true;
            case cmdWait:
                // 待机
                stepOk = this.tickWait(this.host.argInt(0) * 15);
                break;
            case cmdTitle:
                stepOk = this.showTitle(this.host.argString(0));
                break;
            case cmdToggleWaves:
                this.context.screen.wavesBlocked = !this.context.screen.wavesBlocked;
                return true;
            case cmdSetFacing:
                // Target 3 always uses player slot 0 and ignores argument 1. A third argument of 0
                // sets flipped, which matches how stepUnitValue faces a unit walking toward a
                // lower tile column.
                if (this.host.argInt(0) == 3) {
                    if (this.host.argInt(2) == 0) {
                        this.context.player.setFlipped(0, true);
                    } else {
                        this.context.player.setFlipped(0, false);
                    }
                } else if (this.host.argInt(2) == 0) {
                    this.context.monsters.setFlipped(this.context.monsters.indexOf((short) this.host.argInt(1)), true);
                } else {
                    this.context.monsters.setFlipped(this.context.monsters.indexOf((short) this.host.argInt(1)), false);
                }
                return true;
            case cmdNextMapPhase:
                this.context.screen.mapPhase++;
                return true;
            case cmdId24:
                return true;
            case cmdAddItem:
                this.context.screen.recipeBook.add(this.host.argInt(0), this.host.argInt(1));
                return true;
            case cmdToggleOverlay:
                this.overlayOn = !(this.overlayOn);
                return true;
            case cmdCaption:
                stepOk = this.showCaption(this.host.argString(0));
                break;
            case cmdAllocFlags:
                stepOk = this.allocFlags(this.host.argInt(0));
                break;
            case cmdMarkFlag:
                // Marking before any allocFlags call is silently ignored.
                if (this.flags == null) {
                    return true;
                }
                // Writing 0 clears the -1 set by allocFlags, which allFlagsSet treats as marked.
                this.flags[this.host.argInt(0)] = (byte) 0;
                return true;
            case cmdWaitFlags:
                stepOk = this.allFlagsSet();
                break;
            case cmdSpawnAt:
                this.spawnAt(this.host.argInt(0), this.host.argInt(1), this.host.argInt(2), this.host.argInt(3), this.host.argInt(4));
                return true;
            case cmdShowText:
                this.text = this.host.argString(0);
                this.textTimer = 30;
                this.showText = true;
                return true;
            case cmdShortWait:
                // Same counter as cmdWait, but five ticks per argument unit: an argument of 4
                // gives a limit of 20 and finishes on the 21st call.
                stepOk = this.tickWait(this.host.argInt(0) * 5);
                break;
            case cmdFlash:
                this.context.effects.flashTicks = 40;
                return true;
            case cmdSetActorState:
                // The double cast keeps only the low byte, so a state of 200 reaches setState as
                // -56.
                this.context.monsters.setState(this.context.monsters.indexOf((short) (this.host.argInt(0))), (short) (byte) this.host.argInt(1));
                return true;
            case cmdFocusCamera:
                Camera.focus(this.host.argInt(0), this.host.argInt(1), (byte) this.host.argInt(2));
                return true;
            case cmdSetCounter:
                this.context.player.counters[this.host.argInt(0)] = this.host.argInt(1);
                return true;
            case cmdSpawnOverActor:
                int slot = this.context.monsters.indexOf((short) (this.host.argInt(0)));
                // The spawn point is the monster's position 28 pixels higher on screen;
                // cmdSpawnOverPlayer uses the same offset for player slot 0.
                this.spawnAt(this.context.monsters.getX(slot), this.context.monsters.getY(slot) - 28, this.host.argInt(1), this.host.argInt(2), this.host.argInt(3));
                return true;
            case cmdSpawnOverPlayer:
                this.spawnAt(this.context.player.getX(0), this.context.player.getY(0) - 28, this.host.argInt(0), this.host.argInt(1), this.host.argInt(2));
                return true;
            case cmdGoldOffer:
                // Switches GameScreen's static state to 6 and resets the menu cursor so the menu
                // starts at its first entry.
                GameScreen.state = 6;
                this.context.screen.menuIndex = 0;
                return true;
            case cmdToggleHero:
                // 显示英雄
                this.showHero = !(this.showHero);
                return true;
            case cmdHeroZoom:
                // 英雄 缩放
                if ((!this.heroZoom) && (!this.heroFlag)) {
                    this.heroZoom = true;
                    this.heroFlag = true;
                }
                stepOk = !this.heroZoom;
                break;
            case cmdToggleStun:
                // Any nonzero value, including the -1 written by cmdEndStun, toggles back to 0.
                if (this.context.player.stunFrames == 0) {
                    this.context.player.stunFrames = 1;
                } else {
                    this.context.player.stunFrames = 0;
                }
                return true;
            case cmdEffect:
                // Argument 0 gives a 20-tick flash, 1 gives a 40-tick quake, and any other value
                // bursts effects at the monster with id 1.
                if (this.host.argInt(0) == 0) {
                    this.context.effects.flashTicks = 20;
                } else if (this.host.argInt(0) == 1) {
                    this.context.effects.quakeTicks = 40;
                } else {
                    // Eight spawns of sprite 221 at the same point, each with its loop index 0 to
                    // 7 in the same parameter slot.
                    for (int i = 0; i < 8; i++) {
                        this.context.effects.spawn(this.context.monsters.getX(this.context.monsters.indexOf((short) 1)), this.context.monsters.getY(this.context.monsters.indexOf((short) 1)), (short) 221, (byte) i, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                    }
                }
                return true;
            case cmdFadeOut:
                stepOk = this.fadeOutStep();
                break;
            case cmdFadeIn:
                stepOk = this.fadeInStep();
                break;
            case cmdAddStat5:
                this.context.screen.statCounters[5] = this.context.screen.statCounters[5] + 5;
                return true;
            case cmdId49:
                return true;
            case cmdTallyStats:
                // Adds 5 to entry 8, then accumulates entries 1 to the end into entry 0 on top of
                // its current value; for [2, 1, 3] entry 0 becomes 6.
                this.context.screen.statCounters[8] = this.context.screen.statCounters[8] + 5;
                for (int k = 1; k < this.context.screen.statCounters.length; k++) {
                    this.context.screen.statCounters[0] = this.context.screen.statCounters[0] + this.context.screen.statCounters[k];
                }
                return true;
            case cmdRandomReward:
                // When random(0, 15) is below 10 the player gets random(5, 20) gold; otherwise one
                // copy of a random recipe-book entry from random(0, 8) is added.
                if (FrameDrawer.random(0, 15) < 10) {
                    this.context.player.counters[PlayerActor.COUNTER_GOLD] = this.context.player.counters[PlayerActor.COUNTER_GOLD] + FrameDrawer.random(5, 20);
                } else {
                    this.context.screen.recipeBook.add(FrameDrawer.random(0, 8), 1);
                }
                return true;
            case cmdEndStun:
                this.context.player.stunFrames = -1;
                return true;
        }
        // 命令执行完毕
        if (stepOk) {
            // Only the break path reaches here, so a finished multi-frame command clears lastCmd
            // and its next use is logged again.
            this.lastCmd = -1;
        }
        return stepOk;
    }

    /**
     * Draws in a fixed order, so later layers cover earlier ones. The black overlay comes first,
     * then the hero, dialog, caption, title and text, and the fade bars go on top.
     */
    public void paint(Graphics g) {
        if (this.overlayOn) {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        }

        if (this.showHero) {
            this.paintHero(g);
        }

        this.paintDialog(g);
        this.paintCaption(g);
        this.paintTitle(g);
        this.paintText(g);
        this.paintFadeOut(g);
        this.paintFadeIn(g);
        this.frameCount++;
        // busy is cleared before host.tick(), so commands run during the tick set it again and it
        // stays set until the next paint.
        busy = false;
        this.host.tick();
    }

    /**
     * Gives the key to the dialog, then the title, then the caption. The first handler that
     * consumes it locks input, otherwise input is unlocked. The title and caption consume only key
     * 48, while an open dialog consumes every key.
     */
    public void updateSelection(int keyCode) {
        if (this.handleLoadKey(keyCode)) {
            this.context.screen.inputLocked = true;
        } else if (this.handleTitleKey(keyCode)) {
            this.context.screen.inputLocked = true;
        } else if (this.handleCaptionKey(keyCode)) {
            this.context.screen.inputLocked = true;
        } else {
            this.context.screen.inputLocked = false;
        }
    }

    /**
     * Returns all command cursors and counters to their idle values without touching the host or
     * any overlay state.
     */
    public void resetState() {
        this.stepIndex = 0;
        this.lastCmd = 0;
        this.argIndex = 0;
        busy = false;
        this.waitTicks = 0;
    }

    /**
     * Centres the camera on a tile, moves it at most moveX/moveY pixels per call and returns true
     * once it has snapped onto the target.
     */
    public boolean moveCameraTo(int tileX, int tileY, int moveX, int moveY) {
        boolean camOk = false;

        int viewW = GameContext.screenWidth;
        int viewH = GameContext.screenHeight;

        int targetX = tileX * FrameDrawer.tileSize;
        int targetY = tileY * FrameDrawer.tileSize;

        // For example, with a 240x320 view and a tile size of 16, tile (20, 5) targets pixel (320,
        // 80); the camera corner becomes (200, -80), and y is then clamped to 0.
        int x = targetX - viewW / 2;
        int y = targetY - viewH / 2;

        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        // Keeps the view inside the map. This runs after the zero clamp, so on a map smaller than
        // the view the corner goes negative.
        if (x + viewW > Camera.mapWidth()) {
            x = Camera.mapWidth() - viewW;
        }
        if (y + viewH > Camera.mapHeight()) {
            y = Camera.mapHeight() - viewH;
        }

        if (Camera.getX() != x) {
            if (Camera.getX() > x) {
                Camera.setSpeedX(-moveX);
            } else if (Camera.getX() < x) {
                Camera.setSpeedX(moveX);
            }
        }
        // Stops the axis once the remaining gap is within one step, so Camera.update cannot
        // overshoot and oscillate around the target.
        if (Math.abs(Camera.getX() - x) <= moveX) {
            Camera.setSpeedX(0);
        }

        if (Camera.getY() != y) {
            if (Camera.getY() > y) {
                Camera.setSpeedY(-moveY);
            } else if (Camera.getY() < y) {
                Camera.setSpeedY(moveY);
            }
        }
        if (Math.abs(Camera.getY() - y) <= moveY) {
            Camera.setSpeedY(0);
        }
        Camera.update();

        // When both axes are within a step, the position is set exactly; without this the camera
        // could end a few pixels short of the target.
        if (Math.abs(Camera.getX() - x) <= moveX && Math.abs(Camera.getY() - y) <= moveY) {
            Camera.setSpeedX(0);
            Camera.setSpeedY(0);
            Camera.setPosition(x, y);
            Camera.update();
            camOk = true;
        }

        return camOk;
    }

    /**
     * Horizontal walk toward a tile column. Target 3 looks up the player by id and any other
     * target looks up a monster, and each call takes one step in stepUnitValue.
     */
    public boolean moveUnitTo(int target, int id, int targetTileX, int valueUpdate, int valueHold) {
        int currentTileX;
        if (target == 3) {
            int slot = this.context.player.indexOf((short) id);
            currentTileX = this.context.player.getX(slot) / FrameDrawer.tileSize;
            return this.stepUnitValue(this.context.player, slot, valueUpdate, valueHold, currentTileX, targetTileX);
        }
        int slot = this.context.monsters.indexOf((short) id);
        currentTileX = this.context.monsters.getX(slot) / FrameDrawer.tileSize;
        return this.stepUnitValue(this.context.monsters, slot, valueUpdate, valueHold, currentTileX, targetTileX);
    }

    /**
     * Faces the unit toward the target column and sets the walking action, or sets the hold action
     * and returns true once the columns match. It only chooses facing and action; any actual
     * movement comes from outside this method.
     */
    public boolean stepUnitValue(PlayerState state, int slot, int valueUpdate, int valueHold, int currentTileX, int targetTileX) {
        boolean posOk = false;
        state.refresh();

        if (currentTileX > targetTileX) {
            state.setFlipped(slot, true);
            // The action is set only when it differs, so a walk already in progress is not set
            // again on every call.
            if (state.getAction(slot) != valueUpdate) {
                state.setAction(slot, valueUpdate, 0);
            }
        } else if (currentTileX < targetTileX) {
            state.setFlipped(slot, false);
            if (state.getAction(slot) != valueUpdate) {
                state.setAction(slot, valueUpdate, 0);
            }
        } else {
            // The hold action is set on every call that finds the unit at the target, not only the
            // first time.
            state.setAction(slot, valueHold, 0);
            posOk = true;
        }

        return posOk;
    }

    /**
     * Vertical counterpart of moveUnitTo: it passes tile rows, not columns, into stepUnitTable.
     */
    public boolean stepUnit(int target, int id, int targetTileY, int turnLeftA, int turnLeftB, int turnRightC, int turnRightD) {
        int currentTileY;
        if (target == 3) {
            int slot = this.context.player.indexOf((short) id);
            currentTileY = this.context.player.getY(slot) / FrameDrawer.tileSize;
            return this.stepUnitTable(this.context.player, slot, turnLeftA, turnLeftB, turnRightC, turnRightD, currentTileY, targetTileY);
        }
        int slot = this.context.monsters.indexOf((short) id);
        currentTileY = this.context.monsters.getY(slot) / FrameDrawer.tileSize;
        return this.stepUnitTable(this.context.monsters, slot, turnLeftA, turnLeftB, turnRightC, turnRightD, currentTileY, targetTileY);
    }

    /**
     * Receives tile rows from stepUnit despite the parameter names. Rows above the target use
     * action turnLeftA and rows below use turnLeftB.
     */
    public boolean stepUnitTable(PlayerState state, int slot, int turnLeftA, int turnLeftB, int turnRightC, int turnRightD, int currentTileX, int targetTileX) {
        boolean arrived = false;
        state.refresh();

        if (currentTileX > targetTileX) {
            if (state.getAction(slot) != turnLeftA) {
                state.setAction(slot, turnLeftA, 0);
            }
        } else if (currentTileX < targetTileX) {
            if (state.getAction(slot) != turnLeftB) {
                state.setAction(slot, turnLeftB, 0);
            }
        } else {
            // On arrival the walking action is swapped for its matching stop action (A to C, B to
            // D). Any other action is left as it is, but the call still reports arrival.
            if (state.getAction(slot) == turnLeftA) {
                state.setAction(slot, turnRightC, 0);
            } else if (state.getAction(slot) == turnLeftB) {
                state.setAction(slot, turnRightD, 0);
            }

            arrived = true;
        }

        return arrived;
    }

    /**
     * Converts tile coordinates to pixels and places the unit at once; it always completes in a
     * single call.
     */
    public boolean placeUnit(int target, int id, int tileX, int tileY) {
        int posX = tileX * FrameDrawer.tileSize;
        int posY = tileY * FrameDrawer.tileSize;
        if (target == 3) {
            this.context.player.setPosition(this.context.player.indexOf((short) id), posX, posY);
        } else {
            int slot = this.context.monsters.indexOf((short) id);
            this.context.monsters.setPosition(slot, posX, posY);
        }

        return true;
    }

    /**
     * Target 1 and every target other than 3 take the same monster path, so only 3 changes
     * behaviour.
     */
    public boolean setUnitValue(int target, int id, int value) {
        if (target == 3) {
            this.context.player.setAction(this.context.player.indexOf((short) id), value, 0);
        } else if (target == 1) {
            int slot = this.context.monsters.indexOf((short) id);
            this.context.monsters.setAction(slot, value, 0);
        } else {
            int slot = this.context.monsters.indexOf((short) id);
            this.context.monsters.setAction(slot, value, 0);
        }

        return true;
    }

    /**
     * First call, while not loading, lays out the text, records side and kind, loads the portrait
     * and returns false. Later calls return false until handleLoadKey sets loadConfirmed, then
     * clear the panel and return true.
     */
    public boolean showDialog(int kind, int valueX, int valueY, String message) {
        int viewW = GameContext.screenWidth;
        int viewH = GameContext.screenHeight;
        if (!this.loading) {
            this.messageX = (byte) valueX;
            this.messageY = (byte) valueY;
            this.context.textPanel.clear();
            // Screens narrower than 240 pixels wrap the text at width minus 10. Wider ones also
            // subtract 20 and the side margin, so a 240-wide screen with a margin of 0 wraps at
            // 220.
            if (GameContext.screenWidth < 240) {
                this.context.textPanel.setText(message, viewW - 10, 50, true, 0, 16777215);
            } else {
                this.context.textPanel.setText(message, viewW - 20 - this.context.sideMargin, 50, true, 0, 16777215);
            }

            this.loading = true;
            this.loadConfirmed = false;
            // dialogSide is taken from valueX, the same value as messageX. paintDialog uses 1 to
            // draw the box on one side and anything else for the other side.
            this.dialogSide = (byte) valueX;
            // dialogKind indexes slotTable, which has 36 rows, so kind must be 0 to 35. It also
            // picks the portrait below.
            this.dialogKind = (byte) kind;
            // Any previous portrait is dropped before loading, so kinds without a portrait leave
            // dialogImage null.
            if (this.dialogImage != null) {
                this.dialogImage = null;
            }

            try {
                // Only kinds 0, 19, 16 and 10 have a portrait file; paintDialog draws kind 19
                // through a transform instead of a plain drawImage.
                if (kind == 0) {
                    this.dialogImage = ImageLoader.load("/img/h1.dat");
                } else if (kind == 19) {
                    this.dialogImage = ImageLoader.load("/img/h2.dat");
                } else if (kind == 16) {
                    this.dialogImage = ImageLoader.load("/img/h3.dat");
                } else if (kind == 10) {
                    this.dialogImage = ImageLoader.load("/img/h4.dat");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (this.loadConfirmed) {
            this.context.textPanel.clear();
            this.loadConfirmed = false;
            this.loading = false;
            return true;
        }

        return false;
    }

    /**
     * While a dialog is open it returns true for every key, so updateSelection keeps input locked;
     * only key 48 turns the page, and the last page sets loadConfirmed.
     */
    public boolean handleLoadKey(int keyCode) {
        if (!this.loading) {
            return false;
        }
        if (keyCode == 48) {
            if (this.context.textPanel.nextPage()) {
                this.loadConfirmed = true;
            }

            return true;
        }
        return true;
    }

    /**
     * Draws only between the dialog's start and confirmation. Side 1 puts the icons on the left
     * and the portrait on the right, and any other side mirrors that layout. The page text and a
     * blinking indicator are drawn last.
     */
    public void paintDialog(Graphics g) {
        if (this.loading && !this.loadConfirmed) {
            int viewW = GameContext.screenWidth;
            int viewH = GameContext.screenHeight;
            g.setClip(0, 0, viewW, GameContext.screenHeight);

            int shift = 0;
            int viewX = this.context.sideMargin / 2;
            // shift is always 0, so positions depend only on viewX, half the side margin.
            if (this.dialogSide == 1) {
                this.context.screen.charSprite.draw(g, 14, null, viewX + shift, GameContext.screenHeight - 320);

                for (int i = 0; i < 3; i++) {
                    // Each of the three icons sits 18 pixels to the right of the previous one; for
                    // side 1 the first is at x 19 plus viewX.
                    if (this.slotTable[this.dialogKind][i] != -1) {
                        g.drawImage(this.context.screen.uiImages[this.slotTable[this.dialogKind][i]], 19 + i * 18 + viewX + shift, viewH - 67, 0);
                    }
                }

                // The portrait is never drawn while levelId is 15 or 13.
                if (this.dialogImage != null && this.context.screen.levelId != 15 && this.context.screen.levelId != 13) {
                    if (this.dialogKind == 19) {
                        FrameDrawer.drawTransformed(this.dialogImage, g, 2, viewW - this.dialogImage.getWidth() - viewX - shift, viewH - this.dialogImage.getHeight() - 50);
                    } else {
                        // Anchor 8|0x20 is RIGHT|BOTTOM, so the portrait's bottom-right corner
                        // sits at the right edge minus viewX, 50 pixels above the bottom.
                        g.drawImage(this.dialogImage, viewW - viewX - shift, viewH - 50, 8 | 0x20);
                    }
                }
            } else {
                this.context.screen.charSprite.draw(g, 13, null, viewX - shift, GameContext.screenHeight - 320);

                for (int i = 0; i < 3; i++) {
                    if (this.slotTable[this.dialogKind][i] != -1) {
                        g.drawImage(this.context.screen.uiImages[this.slotTable[this.dialogKind][i]], viewW - 73 + i * 18 - viewX - shift, viewH - 67, 0);
                    }
                }

                if (this.dialogImage != null && this.context.screen.levelId != 15 && this.context.screen.levelId != 13) {
                    g.drawImage(this.dialogImage, 0 + viewX - shift, viewH - 50, 4 | 0x20);
                }
            }

            g.setColor(16777215);
            // Half the margin is used as the text offset, except that an offset below -10 is
            // replaced by 0.
            int textX = this.context.sideMargin / 2 < -10 ? 0 : this.context.sideMargin / 2;
            this.context.textPanel.draw(g, 5 + textX, GameContext.screenHeight - 44, true);
            // Translating by minus half the margin and back again keeps the RIGHT|BOTTOM indicator
            // in the screen corner; the frame alternates between the two bossHpBars images every
            // two animTick counts.
            g.translate(-this.context.sideMargin / 2, 0);
            g.drawImage(this.context.screen.bossHpBars[GameScreen.animTick / 2 % 2], viewW, viewH, 8 | 0x20);
            g.translate(this.context.sideMargin / 2, 0);
            g.setClip(0, 0, viewW, GameContext.screenHeight);
        }
    }

    /**
     * Converts tile coordinates to pixels, then spawns like spawnAt: channel 2 adds to the monster
     * list and any other channel to the screen's sprite layer.
     */
    public boolean spawnSprite(int tileX, int tileY, int spriteId, int state, int channel) {
        int posX = tileX * FrameDrawer.tileSize;
        int posY = tileY * FrameDrawer.tileSize;
        if (channel == 2) {
            this.context.monsters.spawn(posX, posY, (short) spriteId, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) state, (short) -1);
        } else {
            this.context.screen.spriteLayer.spawn(posX, posY, (short) spriteId, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) state, (short) -1);
        }

        return true;
    }

    public boolean spawnAt(int posX, int posY, int spriteId, int state, int channel) {
        if (channel == 2) {
            this.context.monsters.spawn(posX, posY, (short) spriteId, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) state, (short) -1);
        } else {
            this.context.screen.spriteLayer.spawn(posX, posY, (short) spriteId, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) state, (short) -1);
        }

        return true;
    }

    /**
     * Counts calls, not time. The limit is exceeded on call limit+1, which resets the counter, so
     * a limit of 0 finishes on the first call.
     */
    public boolean tickWait(int limit) {
        boolean timerOk = false;
        ++this.waitTicks;
        if (this.waitTicks > limit) {
            this.waitTicks = 0;
            timerOk = true;
        }

        return timerOk;
    }

    /**
     * Same two-phase pattern as showDialog. The text fills nearly the whole screen, and completion
     * waits for handleTitleKey to set bannerDone.
     */
    public boolean showTitle(String title) {
        boolean done = false;
        if (!this.bannerActive) {
            this.bannerActive = true;
            this.bannerDone = false;
            this.context.textPanel.clear();
            if (GameContext.screenWidth < 240) {
                this.context.textPanel.setText(title, GameContext.screenWidth - 20, GameContext.screenHeight - 10, true, 0, 16777215);
            } else {
                this.context.textPanel.setText(title, GameContext.screenWidth - this.context.sideMargin - 20, GameContext.screenHeight - 20, true, 0, 16777215);
            }
        } else if (this.bannerDone) {
            this.bannerActive = false;
            this.bannerDone = false;
            done = true;
        }

        return done;
    }

    public void paintTitle(Graphics g) {
        int viewW = GameContext.screenWidth;
        if (this.bannerActive && !this.bannerDone) {
            g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            this.context.textPanel.draw(g, 10, 10, false);
            // The indicator blinks as in paintDialog, anchored RIGHT|BOTTOM at the horizontal
            // centre, 30 pixels above the bottom edge.
            g.drawImage(this.context.screen.bossHpBars[GameScreen.animTick / 2 % 2], viewW / 2, GameContext.screenHeight - 30, 8 | 0x20);
        }
    }

    /**
     * Unlike handleLoadKey, keys other than 48 return false, so they fall through to the caption
     * handler and may unlock input.
     */
    public boolean handleTitleKey(int keyCode) {
        if (!this.bannerActive) {
            return false;
        }
        if (keyCode == 48) {
            if (this.context.textPanel.nextPage()) {
                this.bannerDone = true;
            }

            return true;
        }
        return false;
    }

    /**
     * Two-phase like showTitle, keyed on captionActive/captionDone and drawn by paintCaption.
     * captionWidth is measured once here to centre the text.
     */
    public boolean showCaption(String caption) {
        boolean done = false;
        if (!this.captionActive) {
            this.captionActive = true;
            this.captionDone = false;
            this.context.textPanel.clear();
            // Measured on the whole caption with the context font, so centring assumes the text
            // fits on one line.
            this.captionWidth = GameContext.font.stringWidth(caption);
            if (GameContext.screenWidth < 240) {
                this.context.textPanel.setText(caption, GameContext.screenWidth - this.context.sideMargin - 10, GameContext.screenHeight - 20, true, 0, 16777215);
            } else {
                this.context.textPanel.setText(caption, GameContext.screenWidth - this.context.sideMargin - 20, GameContext.screenHeight - 20, true, 0, 16777215);
            }
        } else if (this.captionDone) {
            this.captionActive = false;
            this.captionDone = false;
            done = true;
        }

        return done;
    }

    /**
     * Blacks out the screen and draws frame 16 at y -90. The text starts at the centre minus half
     * the caption width and 40 pixels down, and the indicator uses HCENTER|BOTTOM.
     */
    public void paintCaption(Graphics g) {
        int viewW = GameContext.screenWidth;
        if (this.captionActive && !this.captionDone) {
            g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            this.context.screen.charSprite.draw(g, 16, null, this.context.sideMargin / 2, -90);
            g.setColor(16777215);
            this.context.textPanel.draw(g, GameContext.screenWidth / 2 - this.captionWidth / 2, 40, false);
            g.setClip(0, 0, viewW, GameContext.screenHeight);
            g.drawImage(this.context.screen.bossHpBars[GameScreen.animTick / 2 % 2], viewW / 2, GameContext.screenHeight - 30, 1 | 0x20);
        }
    }

    /**
     * Consumes only key 48; the panel's last page marks the caption done for the next showCaption
     * call.
     */
    public boolean handleCaptionKey(int keyCode) {
        if (!this.captionActive) {
            return false;
        }
        if (keyCode == 48) {
            if (this.context.textPanel.nextPage()) {
                this.captionDone = true;
            }

            return true;
        }
        return false;
    }

    /**
     * Replaces any previous array and fills every entry with -1. A count of 0 gives an empty
     * array, which allFlagsSet reports as all marked.
     */
    public boolean allocFlags(int count) {
        if (this.flags != null) {
            this.flags = null;
        }

        this.flags = new byte[count];

        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = (byte) -1;
        }

        return true;
    }

    /**
     * Returns false on the first entry still at -1 and true only when no entry is -1.
     */
    public boolean allFlagsSet() {
        for (int i = 0; i < this.flags.length; i++) {
            if (this.flags[i] == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Anchor 17 is HCENTER|TOP, so the message is centred horizontally 25 pixels above the screen
     * middle over sprite frame 16.
     */
    public void paintText(Graphics g) {
        if (!this.showText) {
            return;
        }
        this.context.screen.charSprite.draw(g, 16, null, this.context.sideMargin / 2, (GameContext.screenHeight - 320) / 2);
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("").append(this.text).toString(), GameContext.screenWidth / 2, GameContext.screenHeight / 2 - 25, 17);
        // Post-decrement: a timer of 30 keeps the text for 31 paints, hiding it on the paint that
        // reads 0 and leaving the timer at -1.
        if (this.textTimer-- == 0) {
            this.showText = false;
        }
    }

    /**
     * Loads and selects the mission, stores its title and description, and shows the title as
     * centred text for 30 frames; it always completes in one call.
     */
    public boolean loadMission(int mission) {
        MissionData.load("/mission.dat", mission);
        MissionData.select(mission);
        this.context.textPanel.clear();
        this.context.screen.missionTexts[0] = MissionData.getTitle(0);
        this.context.screen.missionTexts[1] = MissionData.getDescription(0);
        // Mission 1's description is replaced by a fixed string instead of the loaded one.
        if (mission == 1) {
            this.context.screen.missionTexts[1] = "按照师傅的命令夜晚到碧云顶找他。从千山派上面的入口进入碧云顶。";
        }

        this.text = this.context.screen.missionTexts[0];
        this.textTimer = 30;
        this.showText = true;
        return true;
    }

    /**
     * Draws the hero image over the monster with id 0, converted to screen coordinates; while
     * heroZoom is set it draws through Animator and advances the scale once per paint.
     */
    public void paintHero(Graphics g) {
        if (!this.showHero) {
            return;
        }
        short heroX = Camera.toScreenX(this.context.monsters.getX(this.context.monsters.indexOf((short) 0)));
        short heroY = Camera.toScreenY(this.context.monsters.getY(this.context.monsters.indexOf((short) 0)));
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        if (this.heroZoom) {
            this.animator.drawScaled(g, this.heroScale, 100, 0, this.heroImage, heroX - this.heroImage.getWidth() / 2, heroY - this.heroImage.getHeight() / 2, 0 | 0x2);
            // The scale grows by 5 from 100 until it reaches 500 (80 frames), switches phase on
            // the next frame, then shrinks back to 100 and clears heroZoom. zoomPhase is left at 1
            // afterwards.
            if (this.zoomPhase == 0) {
                if (this.heroScale < 500) {
                    this.heroScale += 5;
                } else {
                    this.zoomPhase = 1;
                }
            } else if (this.heroScale > 100) {
                this.heroScale -= 5;
            } else {
                this.heroZoom = false;
            }
        } else {
            // Anchor 0x3 is HCENTER|VCENTER, so the unscaled image is centred on the hero.
            g.drawImage(this.heroImage, heroX, heroY, 0 | 0x3);
        }

    }

    /**
     * The first call sets each bar to half the screen height so the screen starts fully black;
     * paintFadeOut shrinks the bars and sets fadeOutDone, and the next call returns true.
     */
    public boolean fadeOutStep() {
        if (!this.fadeOutStarted) {
            this.fadeOutStarted = true;
            this.fadeOutDone = false;
            this.fadeHeight = GameContext.screenHeight / 2;
        } else if (this.fadeOutDone) {
            this.fadeOutStarted = false;
            this.fadeOutDone = false;
            return true;
        }

        return false;
    }

    /**
     * The first call starts with no bars; paintFadeIn grows them until they meet in the middle,
     * and the next call after fadeInDone returns true.
     */
    public boolean fadeInStep() {
        if (!this.fadeInStarted) {
            this.fadeInStarted = true;
            this.fadeInDone = false;
            this.fadeHeight = 0;
        } else if (this.fadeInDone) {
            this.fadeInStarted = false;
            this.fadeInDone = false;
            return true;
        }

        return false;
    }

    public void paintFadeIn(Graphics g) {
        g.setColor(0);
        // The bars are drawn on every frame whether or not a fade is running, so a finished
        // fade-in leaves the screen covered until a fade-out shrinks fadeHeight.
        g.fillRect(0, 0, GameContext.screenWidth, this.fadeHeight);
        g.fillRect(0, GameContext.screenHeight - this.fadeHeight, GameContext.screenWidth, GameContext.screenHeight);
        if (this.fadeInStarted) {
            // Grows 4 pixels per frame; on a 320-high screen the bars reach 160 after 40 frames
            // and the next frame sets fadeInDone.
            if (this.fadeHeight < GameContext.screenHeight / 2) {
                this.fadeHeight += 4;
            } else {
                this.fadeInDone = true;
            }
        }

    }

    public void paintFadeOut(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameContext.screenWidth, this.fadeHeight);
        g.fillRect(0, GameContext.screenHeight - this.fadeHeight, GameContext.screenWidth, GameContext.screenHeight);
        if (this.fadeOutStarted) {
            // Shrinks 4 pixels per frame. When half the height is not a multiple of 4 it can go
            // slightly negative before fadeOutDone is set, and a negative-height rectangle draws
            // nothing.
            if (this.fadeHeight > 0) {
                this.fadeHeight -= 4;
            } else {
                this.fadeOutDone = true;
            }
        }

    }
}
