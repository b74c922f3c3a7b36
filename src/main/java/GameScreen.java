/*
 * Runs the in-game screen of a MIDP game: it loads level resources, draws the world and its menus,
 * and turns key presses into player, menu and script actions. The static byte state picks the mode
 * for both paint and handleKey: 0 world, 1 status menu, 2 blank, 3 fade, 4 system menu, 5 black
 * text screen, 6 world with a two-row chooser. Call order matters: the constructor stores the
 * context, loadImages creates hud, initLevel (which needs hud) builds the session, loadLevel
 * enters each map, and clearScene tears the session down. Menus, the map marker, particles and
 * transitions keep their progress in fields that advance one step per paint call.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.image.ImageLoader;
import engine.core.item.data.FusionBook;
import engine.core.item.data.RecipeBook;
import engine.core.item.data.RecipeUtil;
import engine.core.sprite.CharacterSprite;
import engine.core.task.TaskManager;
import engine.map.Camera;
import engine.map.DataReader;
import engine.map.ResourceTable;

public class GameScreen {
    byte modeFlag;
    /**
     * 0 normally. System-menu action 4 sets it to 1 on the first confirm and calls
     * GameContext.changeState(2) only on the second. Key -7 in state 4 drops it back to 0 before
     * anything else, and drawSystemMenu draws the return question while it is 1.
     */
    int confirmStep = 0;
    GameContext context;
    SpriteLayer spriteLayer;
    ItemLayer itemLayer;
    CharacterSprite charSprite;
    RecipeBook recipeBook;
    FusionBook hechengBook;
    Hud hud;
    /**
     * Static, so every GameScreen shares it. paint and handleKey both switch on it. handleKey sets
     * 1 and 4 from the world and returns to 0 from state 6, the closing slides in drawMenuPanel
     * and drawSystemMenu reset it to 0, and beginFadeIn and beginFadeOut set 3.
     */
    static byte state = 0;
    int animCounter = 0;

    static final byte menuStart = 0;
    static final byte menuPlain = 1;
    static final byte menuTwo = 2;
    static final byte menuStep2 = 3;
    static final byte menuStep = 4;
    static final byte sceneFlag = 5;
    static final byte menuSix = 6;

    // 黑屏效果
    private final byte transitionMax = 16;
    /**
     * Edge in pixels of each black square (drawFadeOut, drawFadeOutStep), or the base width of the
     * vertical strips (drawFadeIn, drawFadeInStep). At 16 the squares fill each 16 px grid cell,
     * and at 0 nothing is drawn.
     */
    private byte transitionSize = 0;
    /**
     * Gates drawTransition, which paint runs after every state. beginTransition, beginFadeIn and
     * beginFadeOut set it, and the draw helpers clear it when their size runs out.
     */
    private boolean transitionActive = false;
    /**
     * Frames since beginTransition. drawFadeOut and drawFadeIn keep the full size until it passes
     * 10, so a level opens behind a fully covered screen for 11 frames.
     */
    private int transitionTick = 0;
    /**
     * State handed to GameContext.changeState when a state-3 fade completes: beginFadeIn stores 2
     * and beginFadeOut stores 3.
     */
    private int transitionTarget = 0;

    static final byte borderDepth = 50;
    static final byte defaultTimer = 20;
    /**
     * The first value is the same RGB that the boss bar fill in drawStatusPanel sets as a literal.
     */
    static final int[] barColors = {16711786, 744186, 16777215};
    static final byte zeroA = 0;
    static final byte zeroB = 0;
    static final byte defaultWidth = 100;
    static final byte defaultHeight = 80;
    static final byte rechargeMax = 80;
    static final byte maxByteValue = 127;
    static final String splashText = "abc";
    static final byte speedNumber = 3;
    static final boolean noneFlag = false;
    static final boolean noneFlag2 = false;
    static final boolean noneFlag3 = false;
    static final boolean debugEnabled = true;
    static final boolean rechargeOn = true;
    static final byte backRow = 12;
    static final byte homeRow = 12;
    static final boolean noneFlag4 = false;
    static final boolean noneFlag5 = false;
    static final boolean noneFlag6 = false;
    static final boolean noneFlag7 = false;
    static final boolean noneFlag8 = false;
    static final String codeText = "015";
    static final String titleText = "\u4fee\u771f\u4f20\u5947-\u5929\u542f";
    static final String saveFileName = "/sms.dat";
    public static final String deviceModel = "N73";
    public static final String saveFolder = "sms";
    public static final String platformName = "Nokia";
    public static final boolean debugFlagTrue = true;
    /**
     * Picks the pattern in both drawTransition and drawFadeTransition: 0 is the grid of centered
     * squares and 1 the vertical strips from the right edge. Any other value draws nothing, and in
     * state 3 the fade would then never reach changeState.
     */
    private byte transitionType = 0;

    static final int menuZero = 0;
    /**
     * These ids repeat the short keys that initLevel passes to ResourceTable.register (201, 204 to
     * 212, 216, 217, 221) and the effect types that drawWorld spawns (217, 212). Those call sites
     * use literals, so a change here must be made there as well.
     */
    static final int coinSlot = 201;
    static final int skillFxId = 210;
    static final int battleFxId = 211;
    static final int flashFxId = 204;
    static final int trailFxId = 205;
    static final int shieldFxId = 206;
    static final int healFxId = 207;
    static final int pickupFxId = 208;
    static final int hpSlot = 209;
    static final int landFxId = 203;
    static final int sparkFxId = 215;
    static final int starFxId = 216;
    static final int bossFxId = 217;
    static final int dropFxId = 212;
    static final int burstFxId = 213;
    static final int hitFxId = 214;
    static final int bonusFxId = 218;
    static final int cloudFxId = 219;
    static final int miscFxId = 220;
    static final int rewardFxId = 221;
    static final int lastFxId = 222;
    /**
     * 27 and 35 are also the keys that initLevel registers for dj027 and dj, again as literals.
     */
    static final int stepBase = 27;
    static final int stepLimit = 35;

    /**
     * Created in initLevel with the screen size and a 16 px tile. releaseRefs drops it.
     */
    public Camera tileMap;
    public byte stateByte = 0;
    /**
     * Map id passed to context.viewport.load. Many methods branch on literal values of it (music,
     * clouds, overlay, marker, map page, tips, task keys, saving), so adding a level means
     * checking each of those lists.
     */
    public byte levelId = 0;
    /**
     * Passed to Camera.getEntry in loadLevel to fetch the layout that places the player. This
     * class never writes it.
     */
    public byte lastLevelId = 0;
    /**
     * Player tile column. initLevel starts it at 18, which is pixel 288, and loadLevel recomputes
     * it as pixel x / 16 cast to byte.
     */
    public byte playerTileX = 18;
    public static byte soundEnabled = 0;
    public byte playerTileY = 20;
    public static byte numClicks = 0;
    /**
     * Static frame counter that paint cycles from 0 to 99. Cursor code uses animTick / 2 % 2,
     * which gives 0, 0, 1, 1 and so on, so the corner frames shift 1 px every two frames.
     */
    public static int animTick;

    /**
     * Particle pool of six parallel arrays with 100 slots each, allocated in initLevel.
     * spawnParticles fills slots starting at particleCount, drawWorld moves and draws each slot
     * whose life is above 0, and clearScene nulls the arrays. Neither method may run before
     * initLevel or after clearScene.
     */
    public int[] particleLife;
    public int[] particleVelX;
    public int[] particleVelY;
    public int[] particleLeft;
    public int[] particleTop;
    public int[] particleFrame;
    /**
     * Next slot that spawnParticles writes. It wraps to 0 once it reaches 90 and does not track
     * which slots are still alive.
     */
    public int particleCount;
    /**
     * 13 slots, of which initLevel loads star0 to star7. particleFrame indexes into this array.
     */
    public Image[] starImages;
    /**
     * Frame image that drawCornerFlash draws four times, once per screen corner.
     */
    public Image txcCurrent;
    /**
     * Six pieces loaded from yuan0 to yuan5. bubbleFrames holds indices into this array.
     */
    public Image[] yuanImages;
    /**
     * When set, drawCornerFlash turns it into shakeTimer = 6 and clears it.
     */
    public boolean shakeRequested;
    public byte shakeTimer;
    /**
     * -1 after resetLevelState and 4 on level 0. This class does not read it.
     */
    public byte entryMode;
    /**
     * Image atlas read from /da/ui.dat. Everything here indexes it by literal numbers: 0 to 4 HP
     * icons, 6 and 7 cursor corners, 20 and up skill icons, 104 to 112 the region grid, 223 to 231
     * HUD parts.
     */
    public Image[] uiImages;
    /**
     * Five slots, four loaded. [2] is the end cap and [3] the repeated middle piece of the boss
     * bar in drawStatusPanel.
     */
    public Image[] bossHpBars;
    public int screenCenterX = 53;
    public int screenCenterY = 6;

    /**
     * Frame of the menu slide, 0 to 3, which is also the charSprite frame that slideMenu draws.
     * enterMenu resets it to 0, and state 1 ignores keys until it reaches 2.
     */
    public byte fadeStep;
    /**
     * Current page of the status menu, matched against the five *MenuOption fields in
     * drawMenuPanel and handleKey.
     */
    public byte optionMode;
    /**
     * Cursor shared by several screens. Its range depends on the screen: 0 to 4 on the status
     * tabs, a skill row, 0 or 1 in the item picker and in state 6, and 0 to 5 in the system menu.
     */
    public byte menuIndex = 0;
    public byte subIndex = 0;
    /**
     * menuIndex saved when a page opens. It is restored when the page is left with -7 or runs out
     * of items, so the tab cursor comes back where it was.
     */
    public byte lastSubmenuOption = 0;
    /**
     * Page ids 0 to 4. handleKey also tests optionMode against the literals 0, 3 and 4, so these
     * values must stay as they are.
     */
    public byte statusMenuOption = 0;
    public byte skillMenuOption = 1;
    public byte itemMenuOption = 2;
    public byte missionMenuOption = 3;
    public byte mapMenuOption = 4;
    /**
     * True while keys go to the open page (skills or items) instead of the tab row.
     */
    public boolean itemOpen;
    /**
     * True while the second-level picker is open: ring-slot choice on the skill page, or the
     * two-choice picker on the item page.
     */
    public boolean subMenuOpen;
    /**
     * Cleared to start the closing slide. drawMenuPanel and drawSystemMenu then run slideMenu
     * backwards and reset state to 0 once fadeStep is back at 0.
     */
    public boolean menuVisible;

    /** 各个技能的简介 */
    public String[] skillNames = {"\u5411\u524d\u51b2\u950b\u540e4\u8fde\u51fb",
            "\u5feb\u901f\u653b\u51fb\uff0c\u8fde\u7eed\u7684\u523a",
            "\u65cb\u8f6c\u653b\u51fb\uff0c\u89d2\u8272\u653b\u51fb\u65f6\u65cb\u8f6c\u4e00\u5468",
            "\u91cd\u51fb\uff0c\u5728\u76f4\u7ebf\u65b9\u5411\u53d1\u51fa\u5149\u6ce2"};
    /**
     * While set, handleKey drops every state-0 key after the script has seen it, and
     * dispatchMidKey drops key releases.
     */
    public boolean wavesBlocked;
    public boolean dialogLocked;
    /**
     * While false, drawWorld calls context.viewport.setView on every frame. initLevel clears it.
     */
    public boolean mapLoaded;
    /**
     * [0] is drawn as a single title line and [1] is wrapped by textPanel in drawMissionScreen.
     */
    public String[] missionTexts = {"\u4e0a\u5343\u5c71",
            "\u8d76\u5feb\u8ffd\u4e0a\u53f6\u99a8\u4e00\u8d77\u4e0a\u5343\u5c71\u62dc\u5e08\u5b66\u827a~"};
    /**
     * resetLevelState clears all three. updateMarkerShown sets mapShowing, startMarkerClose sets
     * mapClosing, and drawMapMarker clears both when it sets mapDone.
     */
    public boolean mapShowing;
    public boolean mapDone;
    public boolean mapClosing;
    /**
     * Row of bubbleFrames used for the marker pieces, 0 to 4. startMarkerClose begins the close
     * only when it is 4.
     */
    public int mapPhase;
    /**
     * One row per marker phase and one column per animation frame. Each value is a yuanImages
     * index, and phases 2 to 4 share the same pair.
     */
    public int[][] bubbleFrames = {{1, 2}, {2, 3}, {3, 4}, {3, 4}, {3, 4}};
    public int spareValue;

    /**
     * Marker spread in pixels, grown while closing. arrowOffsetX lifts the top pieces toward
     * arrowTargetY, arrowOffsetY lowers the bottom pieces toward arrowTargetH, arrowShiftX moves
     * the left pieces toward arrowTargetX, and arrowShiftY moves the right pieces toward
     * arrowTargetW. The names cross, so pair them by these uses.
     */
    int arrowOffsetX = 0;
    int arrowOffsetY = 0;
    int arrowTargetY = 0;
    int arrowTargetH = 0;
    int arrowShiftX = 0;
    int arrowShiftY = 0;
    int arrowTargetX = 0;
    int arrowTargetW = 0;
    /**
     * updateTaskKeys resets all three to true and then clears some per task and level. This class
     * does not read them.
     */
    boolean taskKeyA = false;
    boolean taskKeyB = false;
    boolean taskKeyC = false;

    /**
     * When set, initLevel restores save slot 0 instead of loading a mission, and loadLevel keeps
     * the restored position and clears the flag. clearScene clears it too.
     */
    public boolean restartPending;
    /**
     * One of the three flags, with wavesBlocked and mapClosing, that keep state-0 keys from
     * reaching the player.
     */
    public boolean inputLocked;
    /**
     * loadLevel clears it, and resetLevelState sets it again on levels 10, 13, 17, 19 and 35, so
     * clouds show only there.
     */
    public boolean cloudsEnabled = true;
    public boolean eventFlag;
    /**
     * Four rows of eight ints. drawCloudPanel uses columns 0 to 3 of a row as active flag, speed,
     * y and x. It only ever activates rows 0 and 1, which matches the two cloudImages.
     */
    public int[][] cloudInfo;
    public Image[] cloudImages;
    /**
     * Camera position at the end of the last world paint. drawCloudPanel treats 0 as "no previous
     * frame" and applies no scroll delta.
     */
    int lastScrollX;
    int lastScrollY;
    /**
     * Levels that show the 3 × 3 region map and that skip the music and skill-timer reset in
     * resetLevelState. The -1 entries pad the table to the eight entries the loop reads.
     */
    public byte[] specialLevelIds = {19, 20, 21, 22, 35, 57, -1, -1};
    public boolean mapVisible;
    /**
     * Turns on the boss bar in drawStatusPanel. resetLevelState clears it.
     */
    public boolean bossBarShown;
    public String[] tipTexts = {"\u5fc3\u7075\u788e\u7247\u5408\u6210\u540e\u80fd\u591f\u589e\u52a0\u751f\u547d\u503c\u3002",
            "\u5728\u8c1c\u5bab\u4e2d\u80fd\u591f\u627e\u5230\u5fc3\u7075\u788e\u7247\u3002",
            "\u5728\u8c1c\u5bab\u4e2d\u80fd\u591f\u627e\u5230\u5fc3\u7075\u788e\u7247\u3002",
            "\u5c0f\u6e38\u620f\u5c06\u4f1a\u82b1\u8d39\u5c0f\u6e38\u620f\u91d1\u5e01\uff0c\u9700\u8981\u5728\u6e38\u620f\u4e2d\u6536\u96c6\u3002",
            "\u6e38\u620f\u4e2d\u7684\u575b\u5b50\u6253\u788e\u540e\u4f1a\u51fa\u73b0\u8865\u8840\u7684\u5fc3\u3002",
            "\u6280\u80fd\u5377\u8f74\u80fd\u591f\u6309\u7167\u81ea\u5df1\u7684\u559c\u597d\u968f\u610f\u53d8\u5316\u4f4d\u7f6e\u3002",
            "BOSS\u6b7b\u4ea1\u540e\u80fd\u591f\u83b7\u5f97BOSS\u7684\u6280\u80fd\u3002"};
    public Image[] flashImages;
    /**
     * Ten counters reset in initLevel. This class adds 5 to index 3, 4 or 7 on certain purchases
     * and item uses.
     */
    public int[] statCounters;

    final int indexZero = 0;
    final int indexOne = 1;
    final int indexTwo = 2;
    final int indexThree = 3;
    final int indexFour = 4;
    final int indexFive = 5;
    final int indexSix = 6;
    final int indexSeven = 7;
    final int indexEight = 8;

    /**
     * While true in state 0, paint shows only drawDialogScreen and handleKey sends every key to
     * the dialog.
     */
    public boolean dialogOpen;
    /**
     * Dialog step. handleKey moves it from 0 to 1 on -6. On -7 it closes the dialog from step 0 or
     * 2, or goes from step 3 back to 0.
     */
    public byte dialogStep;
    public boolean helpShown;
    /**
     * Second page of the system menu. Action 6 opens it when hasFullVersion is 1, and saveChoice
     * picks its row.
     */
    public boolean rechargeOpen;
    /**
     * Maps each system-menu row to an action code. initLevel fills [0] to [4] with 0 to 4, so [5]
     * keeps the default 0 and its row closes the menu like row 0.
     */
    public int[] menuActions;
    /**
     * drawConfirmPanel sets it to 1 for menuCursor 0. Action 6 opens the recharge page only while
     * it is 1.
     */
    public byte hasFullVersion = 0;
    /**
     * Stays 1 until drawConfirmPanel applies menuCursor 2, which sets it to 2. Choice 1 on the
     * recharge page goes on only while it is 1.
     */
    public byte shopState = 1;
    public byte extraOption = 0;
    /**
     * Selects which text and grant drawConfirmPanel and handleKeyState work with. resetMenu sets
     * it to 0.
     */
    public byte menuCursor;
    /**
     * Step of the confirm panel: 0 while reading text, 1 while the message box runs.
     */
    public byte clickState;
    /**
     * Row 0 or 1 on the recharge page.
     */
    public byte saveChoice;
    /**
     * In state 5, 0 shows the closing text and any key leaves. Other values show the two-choice
     * screen.
     */
    public byte endingPhase;
    public int extraCounter = 0;
    boolean levelFlag = false;

    /**
     * Keeps only the context. loadImages and then initLevel must run before anything is drawn.
     */
    public GameScreen(GameContext context) {
        this.context = context;
    }

    /**
     * Drops the context reference. Almost every other method dereferences context, so they must
     * not run after this.
     */
    public void clearContext() {
        context = null;
    }

    /**
     * Creates hud before initLevel uses it, then loads two flash frames. An IOException is
     * printed, and it leaves the failed slot and any slot after it null.
     */
    public void loadImages() {
        hud = new Hud(context);
        flashImages = new Image[2];
        try {
            flashImages[0] = ImageLoader.load("/flash/m20.dat");
            flashImages[1] = ImageLoader.load("/flash/m21.dat");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the camera and hud. initLevel then needs loadImages again to recreate hud.
     */
    public void releaseRefs() {
        tileMap = null;
        hud = null;
    }

    /**
     * Starts a play session. It creates the camera, registers resource names, loads the recipe
     * books, resets counters, restores save slot 0 or loads mission 16, adds the player actor,
     * creates both layers and the particle pool, and loads images. context.advanceLoading is
     * called 17 times here, once after the camera and once after each registration, so the loading
     * bar moves in step.
     */
    public void initLevel() {
        tileMap = new Camera(GameContext.screenWidth, GameContext.screenHeight, 16, false);
        context.advanceLoading();
        // Each registration pairs a short id with a resource name and a slot number. Slots run
        // from 0 to 15 in order, and the ids match the constants above.
        ResourceTable.register((short) 0, "hero002", 0);
        context.advanceLoading();
        ResourceTable.register((short) 204, "txh001", 1);
        context.advanceLoading();
        ResourceTable.register((short) 205, "txh002", 2);
        context.advanceLoading();
        ResourceTable.register((short) 206, "txh003", 3);
        context.advanceLoading();
        ResourceTable.register((short) 207, "txh004", 4);
        context.advanceLoading();
        ResourceTable.register((short) 208, "txh005", 5);
        context.advanceLoading();
        ResourceTable.register((short) 201, "tx002", 6);
        context.advanceLoading();
        ResourceTable.register((short) 210, "tx004", 7);
        context.advanceLoading();
        ResourceTable.register((short) 211, "tx005", 8);
        context.advanceLoading();
        ResourceTable.register((short) 217, "txb104", 9);
        context.advanceLoading();
        ResourceTable.register((short) 221, "txb403", 10);
        context.advanceLoading();
        ResourceTable.register((short) 212, "txb201", 11);
        context.advanceLoading();
        ResourceTable.register((short) 27, "dj027", 12);
        context.advanceLoading();
        ResourceTable.register((short) 209, "txh006", 13);
        context.advanceLoading();
        ResourceTable.register((short) 35, "dj", 14);
        context.advanceLoading();
        ResourceTable.register((short) 216, "txb103", 15);
        context.advanceLoading();

        // recipeBook and hechengBook exist only after this call. The item page and upgradeRecipe
        // depend on them.
        loadRecipes();

        stateByte = 0;
        // Each session starts on level 12 at tile (18, 20).
        levelId = 12;
        playerTileX = 18;
        playerTileY = 20;
        statCounters = new int[10];
        dialogOpen = false;
        helpShown = false;
        rechargeOpen = false;
        dialogStep = 0;
        endingPhase = 0;
        for (int j = 0; j < statCounters.length; j++) {
            statCounters[j] = 0;
        }
        hud.setMode(2);
        // A restart restores save slot 0 instead of loading mission 16. The flag itself is cleared in
        // loadLevel.
        if (restartPending) {
            context.player.clearActors();
            hud.restore(0);
        } else {
            context.player.clearActors();
            context.story.loadMission(16);
        }
        menuActions = new int[6];
        menuActions[0] = 0;
        menuActions[1] = 1;
        menuActions[2] = 2;
        menuActions[3] = 3;
        menuActions[4] = 4;
        // The player is actor 0, placed at pixel (18 * 16, 20 * 16) = (288, 320). loadLevel later
        // moves it by the level's entry layout, except after a restart.
        context.player.addActor(0, playerTileX * 16, playerTileY * 16, (short) 0, (byte) 0, (byte) 0,
                false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        spriteLayer = new SpriteLayer(true, context);
        itemLayer = new ItemLayer(true, context);
        spriteLayer.init(70, (byte) 4);
        itemLayer.init(30, (byte) 5);

        cloudInfo = new int[4][8];
        particleLife = new int[100];
        particleVelX = new int[100];
        particleVelY = new int[100];
        particleLeft = new int[100];
        particleTop = new int[100];
        particleFrame = new int[100];

        starImages = new Image[13];
        wavesBlocked = false;
        dialogLocked = false;
        mapLoaded = false;
        animTick = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                cloudInfo[i][j] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                cloudInfo[i][j] = 0;
            }
        }
        // Any IOException ends this block where it happens and is ignored. The images that follow,
        // uiImages and charSprite then stay null.
        try {
            bossHpBars = new Image[5];
            yuanImages = new Image[6];
            cloudImages = new Image[2];
            cloudImages[0] = ImageLoader.load("/img/yun1.dat");
            cloudImages[1] = ImageLoader.load("/img/yun2.dat");
            bossHpBars[0] = ImageLoader.load("/img/0_1.dat");
            bossHpBars[1] = ImageLoader.load("/img/0_2.dat");
            bossHpBars[2] = ImageLoader.load("/img/bosshp.dat");
            bossHpBars[3] = ImageLoader.load("/img/bosshp2.dat");
            for (int i = 0; i < 8; i++) {
                starImages[i] = ImageLoader.load("/img/star" + i + ".dat");
            }
            txcCurrent = ImageLoader.load("/img/txc.dat");
            for (int i = 0; i < yuanImages.length; i++) {
                yuanImages[i] = ImageLoader.load("/img/yuan" + i + ".dat");
            }
            for (int i = 0; i < 8; i++) {
                starImages[i] = ImageLoader.load("/img/star" + i + ".dat");
            }
            // uiImages must be loaded before CharacterSprite, which draws from it using the layout
            // in /img/ui.bin.
            uiImages = DataReader.readImages("/da/ui.dat");
            charSprite = new CharacterSprite(uiImages, "/img/ui.bin");
            particleCount = 0;
        } catch (IOException ignore) {
        }
    }

    /**
     * Ends the session. It releases and nulls the layers, pools, books, images and particle
     * arrays, resets TaskManager, pauses Camera and asks for garbage collection. Afterwards
     * initLevel has to run again before paint or handleKey, which dereference these fields. state
     * is not reset here.
     */
    public void clearScene() {
        particleLife = null;
        particleVelX = null;
        particleVelY = null;
        particleLeft = null;
        particleTop = null;
        uiImages = null;
        particleFrame = null;
        starImages = null;
        if (txcCurrent != null) {
            txcCurrent = null;
        }
        // Each layer is released before it is nulled. The context pools are released first and
        // then reset further down.
        spriteLayer.release();
        itemLayer.release();
        context.monsters.release();
        context.objects.release();
        context.effects.release();
        context.player.release();
        spriteLayer.stopEffects();
        itemLayer.switchLayersOff();
        itemLayer = null;
        spriteLayer = null;
        shakeTimer = 0;
        context.monsters.releaseArrays();
        context.objects.freeBuffers();
        context.effects.reset();
        context.player.reset();
        recipeBook.release();
        recipeBook = null;
        hechengBook.release();
        hechengBook = null;
        bossHpBars = null;
        if (cloudImages != null) {
            cloudImages = null;
        }
        cloudInfo = null;
        yuanImages = null;
        charSprite = null;
        TaskManager.reset();
        context.story.host.release();
        Camera.setPaused(true);
        restartPending = false;
        menuActions = null;
        Overlay.release();
        context.effects.sparkTimer = 0;
        context.effects.dropTimer = 0;
        wavesBlocked = false;
        context.effects.effectState = 0;
        System.gc();
    }

    /**
     * Loads the map for levelId and places the player. Each step is followed by advanceLoading to
     * move the loading bar. viewport.load runs before Camera.getEntry, and the returned layout is
     * passed to placeActors.
     */
    public void loadLevel() {
        // Clouds and the event flag start cleared. resetLevelState turns on the ones this level
        // needs.
        cloudsEnabled = false;
        eventFlag = false;
        context.viewport.load((short) levelId, 0, true);
        context.advanceLoading();
        // The entry layout is looked up by lastLevelId, the level the player came from, not by
        // levelId.
        short[] layout = Camera.getEntry(lastLevelId);
        context.advanceLoading();
        // After a restart the restored position is kept and placeActors is skipped, so this branch
        // moves the loading bar one step less.
        if (restartPending) {
            restartPending = false;
            context.player.resetDirection();
        } else {
            FrameDrawer.placeActors(layout, context.player);
            context.advanceLoading();
        }
        // Tiles are 16 px. The byte cast wraps for tile indexes above 127.
        playerTileX = (byte) (context.player.getPosX(0) / 16);
        context.advanceLoading();
        playerTileY = (byte) (context.player.getPosY(0) / 16);
        context.advanceLoading();
        // The focus uses FrameDrawer.tileSize rather than the 16 used for playerTileX and
        // playerTileY.
        context.viewport.setFocus(context.player.getPosX(0) / FrameDrawer.tileSize,
                context.player.getPosY(0) / FrameDrawer.tileSize, FrameDrawer.tileSize);
        context.advanceLoading();
        // Starts the square-grid cover over the new level. paint draws it after everything else.
        beginTransition();
        context.advanceLoading();
        // The order matters: resetLevelState sets the per-level flags, showTaskTips may start
        // scripts for this level, and updateTaskKeys reads the current task.
        resetLevelState();
        context.advanceLoading();
        showTaskTips();
        context.advanceLoading();
        updateTaskKeys();
        // Levels 63 and 22 clear the script's input lock on entry.
        if (levelId == 63 || levelId == 22) {
            inputLocked = false;
        }
        // Clears story text and the player's pending action, so nothing from the previous level
        // carries over.
        context.story.textTimer = 0;
        context.story.showText = false;
        context.player.pendingAction = false;
        context.player.actionTimer = 0;
    }

    /**
     * Sets the per-level flags after a map loads. It clears the input buffer and marker state,
     * turns on clouds and the Overlay for listed levels, then picks the music. Levels in
     * specialLevelIds return early with mapVisible set, keeping the previous bgmName and monster
     * skill timers.
     */
    public void resetLevelState() {
        entryMode = -1;
        context.monsters.killCounter = 0;
        if (levelId == 0) {
            entryMode = 4;
            context.effects.sparkTimer = 0;
        }
        // Clears the three-entry input buffer and its count.
        byte[] buffer = context.objects.inputBuffer;
        buffer[2] = 0;
        buffer[1] = 0;
        buffer[0] = 0;
        context.objects.inputCount = 0;
        mapDone = false;
        mapClosing = false;
        mapShowing = false;
        context.player.addItem = false;
        mapVisible = false;
        context.player.showAlt = false;
        levelFlag = false;
        bossBarShown = false;
        mapPhase = 0;
        arrowShiftY = 0;
        arrowShiftX = 0;
        arrowOffsetY = 0;
        arrowOffsetX = 0;
        context.player.targetNpc = -1;
        if (levelId == 10 || levelId == 13 || levelId == 17 || levelId == 19 || levelId == 35) {
            cloudsEnabled = true;
        }
        Overlay.reset();
        // Levels 11 and 12 use Overlay mode 50 and slot value 0, with commit before setSlot. The
        // listed levels use mode 20 and value 1, with setSlot before commit. All other levels keep
        // the Overlay as Overlay.reset left it.
        if (levelId != 11 && levelId != 12) {
            if (levelId == 19 || levelId == 22 || levelId == 35 || levelId == 20 || levelId == 18
                    || levelId == 21 || levelId == 62 || levelId == 57) {
                Overlay.setMode(20);
                Overlay.setSlot((byte) -3, (byte) 12, (short) 200, (byte) 1, 0, 0);
                Overlay.commit();
            }
        } else {
            Overlay.setMode(50);
            Overlay.commit();
            Overlay.setSlot((byte) -3, (byte) 12, (short) 200, (byte) 0, 0, 0);
        }
        for (int i = 0; i < 8; i++) {
            if (levelId == specialLevelIds[i]) {
                mapVisible = true;
                return;
            }
        }
        // Music by level. Levels 10 to 13 get z1.mid and 14 to 18 get home.mid. Of the rest, 9,
        // 34, 56 and 63 get z2.mid and all others get z1.mid. For example, level 15 plays
        // home.mid, level 9 plays z2.mid and level 40 plays z1.mid.
        if (levelId >= 10 && levelId <= 13) {
            GameContext.bgmName = "z1.mid";
        } else if (levelId >= 14 && levelId <= 18) {
            GameContext.bgmName = "home.mid";
        } else if (levelId != 9 && levelId != 34 && levelId != 56 && levelId != 63) {
            GameContext.bgmName = "z1.mid";
        } else {
            GameContext.bgmName = "z2.mid";
        }
        // Only levels outside specialLevelIds reach these resets.
        context.monsters.skillOneTimer = 0;
        context.monsters.skillTwoTimer = 0;
        context.monsters.cooldownC = 0;
        context.monsters.cooldownD = 0;
    }

    /**
     * Releases the monster and effect pools and clears the monster state and object buffers. The
     * player pool is left untouched.
     */
    public void clearLevelPools() {
        context.monsters.release();
        context.effects.release();
        context.monsters.clearState();
        context.objects.resetBuffers();
    }

    /**
     * Draws the loading screen: a black background, a white caption, and a red fill inside a 52 ×
     * 4 outline at x 93, two thirds of the way down. width is the fill length in pixels, so 51
     * fills the inside starting at x 94.
     */
    public void drawLoading(Graphics g, int width, int height) {
        int total = 201;
        g.setColor(0);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        int percent = width * 1000 / total;
        g.setColor(16777215);
        g.drawString("\u52a0\u8f09\u4e2d..", GameContext.screenWidth / 2, GameContext.screenHeight * 2 / 3 - 20, 0x10 | 1);
        g.drawRect(93, GameContext.screenHeight * 2 / 3, 52, 4);
        g.setColor(16711680);
        g.fillRect(94, GameContext.screenHeight * 2 / 3 + 1, width, 3);
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenWidth);
        if (state == 0 && levelId != 19) {
        }
    }

    /**
     * Paints the confirm panel that handleKeyState drives. In clickState 0 it pages menuCursor's
     * text through textPanel. In clickState 1 it draws messageBox, and when the phase reaches
     * phaseShow it applies one grant for menuCursor and moves the phase to phaseNext, so the grant
     * is applied only once.
     */
    public void drawConfirmPanel(Graphics g) {
        int panelW = GameContext.screenWidth;
        int panelH = GameContext.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, panelW, panelH);
        g.setColor(16777215);
        switch (clickState) {
            case 0:
                // showText lays the text out only when textPanel is ready, so the layout is not
                // redone every frame.
                if (context.textPanel.isReady()) {
                    context.textPanel.showText(context.messageBox.getText(menuCursor), panelW - 10, panelH - 25, false, 0, 16777215);
                }
                context.textPanel.draw(g, 10, 10, false);
                // A page counter such as "2 / 3" shows only for text that spans several pages.
                if (context.textPanel.getPageCount() > 1) {
                    g.drawString(context.textPanel.getPage() + " / " + context.textPanel.getPageCount(),
                            GameContext.screenWidth / 2, GameContext.screenHeight - 25, 17);
                }
                // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which puts the two labels in
                // the lower corners.
                g.drawString("\u786e\u5b9a", 0, panelH, 36);
                g.drawString("\u8fd4\u56de", panelW, panelH, 40);
                break;
            case 1:
                context.messageBox.draw(g);
                if (context.messageBox.phase == context.messageBox.phaseShow) {
                    context.messageBox.phase = context.messageBox.phaseNext;
                    // Cursor 0 sets hasFullVersion, 1 adds 1000 gold, 2 sets shopState to 2, and 3
                    // returns to state 0 with item slot 0 set and HP refilled to max. The recharge
                    // page sends cursor 1 only while gold is under 9000, so one grant from there
                    // lifts gold to at most 9999.
                    if (menuCursor == 0) {
                        hasFullVersion = 1;
                    } else if (menuCursor == 1) {
                        context.player.counters[PlayerActor.COUNTER_GOLD] = context.player.counters[PlayerActor.COUNTER_GOLD] + 1000;
                    } else if (menuCursor == 2) {
                        shopState = 2;
                    } else if (menuCursor == 3) {
                        state = 0;
                        context.player.setItemSlot(0, 0, 3);
                        context.player.counters[PlayerActor.COUNTER_HP] = context.player.counters[PlayerActor.COUNTER_MAX_HP];
                    }
                    hud.open(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 主游戏渲染
     */
    private void drawWorld(Graphics g) {
        // Until mapLoaded is set, the view is reset to half the screen on every frame.
        if (!mapLoaded) {
            context.viewport.setView(0, 0, GameContext.screenWidth / 2, GameContext.screenHeight / 2, 1, 1);
        }
        // Draw order sets the layering: monsters, player, the level-13 black fill, backdrop,
        // objects, camera layers, sprite and item layers, effects, messages, particles, corner
        // flash, then marker and HUD last.
        context.monsters.draw(g, context.camera, true);
        // stunFrames counts down below on each frame, so its parity changes every frame and the
        // player alternates between the two draw calls while stunned.
        if (context.player.stunFrames % 2 == 0) {
            context.player.draw(g);
        } else {
            context.player.draw(g, context.camera, true);
        }
        // The counter stops at -1. On level 12 it does not count down while
        // inputLocked is set.
        if (context.player.stunFrames >= 0) {
            if (levelId == 12) {
                if (!inputLocked) {
                    context.player.stunFrames--;
                }
            } else {
                context.player.stunFrames--;
            }
        }
        // On level 13, once monster id 8 is visible with type 9, the screen is filled black after
        // the monsters and player are drawn. This hides them while the layers drawn later still
        // appear.
        if (levelId == 13) {
            int bossIndex = context.monsters.indexOf((short) 8);
            if (!context.monsters.isHidden(bossIndex) && context.monsters.typeOf(bossIndex) == 9) {
                g.setColor(0);
                g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
            }
        }
        Viewport.drawBackdrop(g);
        if (context.player.showAlt) {
            context.objects.draw(g);
        } else {
            context.objects.draw(g, context.camera, true);
        }
        context.camera.draw(g);
        context.camera.drawTop(g);
        spriteLayer.draw(g);
        itemLayer.draw(g);
        context.effects.draw(g);
        context.messages.draw(g);
        g.setColor(255, 0, 0);
        // A particle is alive while particleLife is above 0. Velocities are never damped, so
        // each particle moves in a straight line until its lifetime runs out.
        for (int i = 0; i < 100; i++) {
            // All 100 slots are scanned whatever particleCount is, so slots that particleCount has
            // wrapped past keep moving until their life ends.
            if (particleLife[i] > 0) {
                particleLife[i]--;
                particleLeft[i] = particleLeft[i] + particleVelX[i];
                particleTop[i] = particleTop[i] + particleVelY[i];
                g.drawImage(starImages[particleFrame[i]], particleLeft[i], particleTop[i], 0);
            }
        }
        context.player.drawEffect(g, 0);
        drawCornerFlash(g);
        // While sparkTimer runs, effect 217 spawns 20 px inside the camera's top-left corner
        // whenever the decremented value is divisible by 4. A start of 12 spawns at 8, 4 and 0,
        // three times in all.
        if (context.effects.sparkTimer > 0) {
            context.effects.sparkTimer--;
            if (context.effects.sparkTimer % 4 == 0) {
                context.effects.spawn(Camera.getX() + 20, Camera.getY() + 20, (short) 217, (byte) 0, (byte) 0,
                        false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            }
        }
        if (context.effects.dropTimer > 0) {
            // The check runs before the decrement, so dispatchMidKey(2) fires on the one frame
            // that finds 39.
            if (context.effects.dropTimer == 39) {
                context.dispatchMidKey(2);
            }
            context.effects.dropTimer--;
            // Every fourth value spawns effect 212 at a random x across a 240 px span from the
            // camera's left edge, 20 px below its top.
            if (context.effects.dropTimer % 4 == 0) {
                int x = FrameDrawer.randomInt(Camera.getX(), Camera.getX() + 240);
                context.effects.spawn(x, Camera.getY() + 20, (short) 212, (byte) 0, (byte) 0,
                        false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                System.out.println("\u5217\uff1a" + x);
            }
        }
        drawMapMarker(g, mapPhase);
        drawStatusPanel(g);
    }

    /**
     * Pages by optionMode: 0 drawMainPanel, 1 drawSkillScreen, 2 drawItemScreen,
     * 3 drawMissionScreen, 4 drawMapScreen. Closing plays the slide back before state returns to 0.
     */
    private void drawMenuPanel(Graphics g) {
        int panelW = GameContext.screenWidth;
        int panelH = GameContext.screenHeight;
        int baseX = (panelW - 170) / 2;
        int baseY = (panelH - 200) / 2;
        // When closing, slideMenu counts fadeStep down, and state returns to 0 once it reaches 0.
        if (!menuVisible) {
            if (slideMenu(g, false)) {
                state = 0;
            }
            return;
        }
        // The page is drawn only after the opening slide finishes at fadeStep 3.
        if (slideMenu(g, true)) {
            if (optionMode == statusMenuOption) {
                drawMainPanel(g);
            } else if (optionMode == skillMenuOption) {
                drawSkillScreen(g);
            } else if (optionMode == itemMenuOption) {
                drawItemScreen(g);
            } else if (optionMode == missionMenuOption) {
                drawMissionScreen(g);
            } else if (optionMode == mapMenuOption) {
                drawMapScreen(g);
            }
        }
    }

    private void drawNothing(Graphics g) {
    }

    /**
     * Sets the same three story fields that several branches set inline. time goes to textTimer
     * and is 10 or 30 in this class.
     */
    private void showPopup(String text, int time) {
        context.story.text = text;
        context.story.textTimer = time;
        context.story.showText = true;
    }

    /**
     * Routes one key press by state. Keys are compared against both MIDP number keys
     * (Canvas.KEY_NUM2 = 50, KEY_NUM4 = 52, KEY_NUM5 = 53, KEY_NUM6 = 54, KEY_NUM8 = 56, KEY_NUM9
     * = 57) and game actions (UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8), so either form
     * works. Throughout, -6 acts as confirm and -7 as back.
     */
    public void handleKey(int key) {
        switch (state) {
            case 0:
                // While the dialog is open it takes every key, and nothing reaches the script or
                // the player.
                if (dialogOpen) {
                    if (key == -6) {
                        if (dialogStep == 0) {
                            dialogStep = 1;
                        } else if (dialogStep == 2) {
                        }
                    } else if (key == -7) {
                        if (dialogStep == 0) {
                            context.textPanel.clear();
                            dialogOpen = false;
                        } else if (dialogStep == 2) {
                            context.textPanel.clear();
                            dialogOpen = false;
                        } else if (dialogStep == 3) {
                            dialogStep = 0;
                            context.textPanel.clear();
                        }
                    } else if (key == 50 || key == 1) {
                        if (dialogStep == 0) {
                            context.textPanel.scrollUp();
                        } else if (dialogStep == 2) {
                            context.textPanel.scrollUp();
                        }
                    } else if (key == 52 || key == 6) {
                        if (dialogStep == 0) {
                            context.textPanel.scrollDown();
                        } else if (dialogStep == 2) {
                            context.textPanel.scrollDown();
                        }
                    }
                    return;
                }
                // The script sees every key, even when the checks below then keep it from the
                // player.
                context.story.updateSelection(key);
                if (wavesBlocked || inputLocked || mapClosing) {
                    return;
                }
                // The player gets the key before the menu checks, and resetDirection then undoes
                // any movement it started.
                context.player.mapKeyDown(key);
                // -7 opens the status menu on its first page, -6 opens the system menu on row 0,
                // and KEY_NUM9 opens the status menu directly on the map page.
                if (key == -7) {
                    context.player.resetDirection();
                    enterMenu();
                    state = 1;
                } else if (key == -6) {
                    menuIndex = 0;
                    context.player.resetDirection();
                    state = 4;
                    helpShown = false;
                    rechargeOpen = false;
                    menuVisible = true;
                } else if (key == 57) {
                    context.player.resetDirection();
                    enterMenu();
                    menuIndex = 4;
                    optionMode = mapMenuOption;
                    state = 1;
                }
                break;

            case 1:
                // Keys are ignored until the opening slide has reached frame 2.
                if (fadeStep < 2) {
                    break;
                }
                if (!itemOpen) {
                    // Tab row: left and right move menuIndex within 0 to 4 without wrapping.
                    if (key == 52 || key == 2) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                    } else if (key == 54 || key == 5) {
                        if (menuIndex < 4) {
                            menuIndex++;
                        }
                    } else if (key == 53 || key == 8 || key == -6) {
                        // Confirm opens only pages 1 and 2 (skills and items). On pages 0, 3 and 4
                        // it falls through and only sets optionMode again. An empty recipe book
                        // refuses to open the item page.
                        if (optionMode != 0 && optionMode != 3 && optionMode != 4) {
                            if (optionMode == itemMenuOption && recipeBook.getCount() <= 0) {
                                context.story.text = "\u6ca1\u6709\u7269\u54c1";
                                context.story.showText = true;
                                context.story.textTimer = 20;
                                return;
                            }
                            itemOpen = true;
                            lastSubmenuOption = menuIndex;
                            menuIndex = 0;
                            return;
                        }
                    } else if (key == -7) {
                        menuVisible = false;
                    }
                    // optionMode follows the cursor, so the page under the tab previews as the
                    // cursor moves.
                    optionMode = menuIndex;
                    context.textPanel.clear();
                    break;
                }
                if (optionMode == skillMenuOption) {
                    // Up and down cycle menuIndex over the learned skills and wrap: with three
                    // skills, up from 0 gives 2. They do nothing with a single skill or while the
                    // slot picker is open.
                    if (key == 1 || key == 50) {
                        if (itemOpen && context.player.counters[PlayerActor.COUNTER_ITEM_COUNT] > 1 && !subMenuOpen) {
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = (byte) (context.player.counters[PlayerActor.COUNTER_ITEM_COUNT] - 1);
                            }
                            context.textPanel.clear();
                        }
                    } else if (key == 6 || key == 56) {
                        if (itemOpen && context.player.counters[PlayerActor.COUNTER_ITEM_COUNT] > 1 && !subMenuOpen) {
                            if (menuIndex < (byte) context.player.counters[PlayerActor.COUNTER_ITEM_COUNT] - 1) {
                                menuIndex++;
                            } else {
                                menuIndex = 0;
                            }
                            context.textPanel.clear();
                        }
                    } else if (key == 52 || key == 2) {
                        // Left and right cycle subIndex, the target ring slot, wrapping at the
                        // skill count minus 1: with four skills, right from 3 gives 0.
                        if (subMenuOpen) {
                            if (subIndex > 0) {
                                subIndex--;
                            } else {
                                subIndex = (byte) (context.player.counters[PlayerActor.COUNTER_ITEM_COUNT] - 1);
                            }
                        }
                    } else if (key == 54 || key == 5) {
                        if (subMenuOpen) {
                            if (subIndex < (byte) context.player.counters[PlayerActor.COUNTER_ITEM_COUNT] - 1) {
                                subIndex++;
                            } else {
                                subIndex = 0;
                            }
                        }
                    } else if (key == 53 || key == 8 || key == -6) {
                        // The first confirm opens the slot picker. The second writes the skill
                        // into the chosen ring slot and closes the picker.
                        if (context.player.counters[PlayerActor.COUNTER_ITEM_COUNT] <= 0) {
                            return;
                        }
                        if (!subMenuOpen && context.player.counters[PlayerActor.COUNTER_ITEM_COUNT] > 0) {
                            subMenuOpen = true;
                            break;
                        }
                        // a skill occupies only one ring slot
                        for (int i = 0; i < 4; i++) {
                            if (context.player.ringSlots[i] == menuIndex) {
                                context.player.ringSlots[i] = -1;
                            }
                        }
                        context.player.ringSlots[subIndex] = menuIndex;
                        subMenuOpen = false;
                    } else if (key == -7) {
                        if (subMenuOpen) {
                            subMenuOpen = false;
                            break;
                        }
                        if (itemOpen) {
                            itemOpen = false;
                            menuIndex = lastSubmenuOption;
                        }
                    }
                } else if (optionMode == itemMenuOption) {
                    if (key == 1 || key == 50) {
                        if (itemOpen && !subMenuOpen) {
                            context.textPanel.clear();
                            // Up and down move recipeBook's cursor by recipeBook.cols, but only
                            // while the picker is closed.
                            recipeBook.moveUp(recipeBook.cols);
                        }
                    } else if (key == 6 || key == 56) {
                        if (itemOpen && !subMenuOpen) {
                            context.textPanel.clear();
                            recipeBook.moveDown(recipeBook.cols);
                        }
                    } else if (key == 52 || key == 2) {
                        // Left and right toggle the picker between 0 (upgradeRecipe) and 1 (sell),
                        // wrapping both ways.
                        if (itemOpen && subMenuOpen) {
                            if (menuIndex > 0) {
                                menuIndex--;
                            } else {
                                menuIndex = 1;
                            }
                        }
                    } else if (key == 54 || key == 5) {
                        if (itemOpen && subMenuOpen) {
                            if (menuIndex < 1) {
                                menuIndex++;
                            } else {
                                menuIndex = 0;
                            }
                        }
                    } else if (key == 53 || key == 8 || key == -6) {
                        if (!itemOpen) {
                            itemOpen = true;
                            break;
                        }
                        if (!subMenuOpen) {
                            subMenuOpen = true;
                            break;
                        }
                        // With the picker open, confirm runs upgradeRecipe for 0 or sells one of
                        // the selected item for 1, then closes the picker.
                        if (menuIndex == 0) {
                            upgradeRecipe();
                            context.textPanel.clear();
                        } else {
                            context.textPanel.clear();
                            if (recipeBook.getCount() <= 0) {
                                context.story.text = "\u6ca1\u6709\u7269\u54c1";
                                context.story.showText = true;
                                context.story.textTimer = 20;
                                return;
                            }
                            // selling returns half the price
                            context.player.counters[PlayerActor.COUNTER_GOLD] = context.player.counters[PlayerActor.COUNTER_GOLD]
                                    + RecipeUtil.numberField(recipeBook.getSelected(), 3) / 2;
                            // A price field of 150 adds 75 gold above, and 151 also adds 75
                            // because the halving truncates. One of the item is then removed.
                            recipeBook.removeSelected(1);
                            // Selling the last item leaves the page and restores the tab cursor.
                            if (recipeBook.getCount() <= 0 && itemOpen) {
                                itemOpen = false;
                                menuIndex = lastSubmenuOption;
                            }
                        }
                        subMenuOpen = false;
                    } else if (key == -7) {
                        if (subMenuOpen) {
                            subMenuOpen = false;
                            break;
                        }
                        if (itemOpen) {
                            itemOpen = false;
                            menuIndex = lastSubmenuOption;
                        }
                    }
                } else if (optionMode == missionMenuOption || optionMode != mapMenuOption) {
                }
                break;

            case 4:
                // System menu: up and down scroll the help text, move saveChoice between 0 and 1
                // on the recharge page, or move menuIndex within 0 to 5 (menuActions.length - 1),
                // all without wrapping.
                if (key == 1 || key == 50) {
                    if (helpShown) {
                        context.textPanel.scrollUp();
                        return;
                    }
                    if (rechargeOpen) {
                        if (saveChoice > 0) {
                            saveChoice--;
                        }
                        return;
                    }
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                } else if (key == 6 || key == 56) {
                    if (helpShown) {
                        context.textPanel.scrollDown();
                        return;
                    }
                    if (rechargeOpen) {
                        if (saveChoice < 1) {
                            saveChoice++;
                        }
                        return;
                    }
                    if (menuIndex < menuActions.length - 1) {
                        menuIndex++;
                    }
                } else if (key == 53 || key == 8 || key == -6) {
                    if (helpShown) {
                        return;
                    }
                    if (rechargeOpen) {
                        // Choice 0 requests menuCursor 1 (the 1000-gold grant in drawConfirmPanel)
                        // only while gold is under 9000. Choice 1 requests menuCursor 2 only while
                        // shopState is still 1. Both set GameContext.nextState to 4 and clickState
                        // to 0 on context.screen.
                        if (saveChoice == 0) {
                            if (context.player.counters[PlayerActor.COUNTER_GOLD] < 9000) {
                                GameContext.nextState = 4;
                                context.screen.clickState = 0;
                                context.screen.menuCursor = 1;
                            } else {
                                showPopup("\u91d1\u94b1\u8fbe\u5230\u4e0a\u9650", 30);
                            }
                        } else if (shopState == 1) {
                            GameContext.nextState = 4;
                            context.screen.clickState = 0;
                            context.screen.menuCursor = 2;
                        } else {
                            showPopup("\u65e0\u9700\u8d2d\u4e70", 30);
                        }
                        return;
                    }
                    // Otherwise the row's action code decides: 0 closes, 1 saves to slot 0, 2
                    // opens help, 3 toggles sound, 4 asks before returning to GameContext state 2,
                    // and 6 opens the recharge page.
                    if (menuActions[menuIndex] == 0) {
                        menuVisible = false;
                        break;
                    }
                    if (menuActions[menuIndex] == 1) {
                        // Saving is refused on levels 10, 63, 18, 9, 34, 62 and 56, and when the
                        // tile code under the player is 4.
                        if (levelId != 10 && levelId != 63 && levelId != 18 && levelId != 9 && levelId != 34
                                && levelId != 62 && levelId != 56) {
                            if (Camera.tileAt(context.player.getPosX(0), context.player.getPosY(0)) == 4) {
                                showPopup("\u8f68\u9053\u4e2d\u65e0\u6cd5\u4fdd\u5b58", 10);
                                return;
                            }
                            hud.save(0);
                            showPopup("\u4fdd\u5b58\u6210\u529f", 10);
                            break;
                        }
                        showPopup("\u65e0\u6cd5\u4fdd\u5b58", 10);
                        break;
                    }
                    if (menuActions[menuIndex] == 2) {
                        context.textPanel.clear();
                        helpShown = true;
                        break;
                    }
                    if (menuActions[menuIndex] == 3) {
                        GameContext.soundOn = !GameContext.soundOn;
                        break;
                    }
                    if (menuActions[menuIndex] == 4) {
                        // asks for confirmation before returning to the main menu
                        if (confirmStep == 0) {
                            confirmStep = 1;
                            break;
                        }
                        if (confirmStep == 1) {
                            GameContext.changeState((byte) 2);
                            confirmStep = 0;
                        }
                        break;
                    }
                    // Only code 6 gets past this test. Code 5 and unknown codes do nothing.
                    if (menuActions[menuIndex] == 5 || menuActions[menuIndex] != 6) {
                        break;
                    }
                    if (hasFullVersion == 1) {
                        rechargeOpen = true;
                        saveChoice = 0;
                        break;
                    }
                    showPopup("\u6b63\u7248\u6fc0\u6d3b\u5f00\u542f\u540e\u53ef\u7528", 30);
                } else if (key == -7) {
                    // Back unwinds one layer at a time: first the return question, then help, then
                    // the recharge page, and only then does it close the menu.
                    if (confirmStep == 1) {
                        confirmStep = 0;
                        break;
                    }
                    context.textPanel.clear();
                    if (helpShown) {
                        helpShown = false;
                        return;
                    }
                    if (rechargeOpen) {
                        rechargeOpen = false;
                        return;
                    }
                    menuVisible = false;
                }
                break;

            case 5:
                // With endingPhase 0, any key changes GameContext to state 2.
                if (endingPhase == 0) {
                    System.out.println("7777777777");
                    GameContext.changeState((byte) 2);
                    break;
                }
                System.out.println("88888");
                // -6 sets clickState 0, menuCursor 3 and GameContext.nextState 4, the same
                // hand-off the recharge page uses. drawConfirmPanel's grant for cursor 3 returns
                // to state 0 with HP refilled. -7 switches to the endingPhase 0 text.
                if (key == -6) {
                    clickState = 0;
                    menuCursor = 3;
                    GameContext.nextState = 4;
                    break;
                }
                if (key == -7) {
                    endingPhase = 0;
                }
                break;

            case 6:
                // State 6 chooser with rows 0 and 1. Every confirm and every back returns to state
                // 0.
                if (key == 50 || key == 1) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                } else if (key == 56 || key == 6) {
                    if (menuIndex < 1) {
                        menuIndex++;
                    }
                } else if (key == 53 || key == 8 || key == -6) {
                    if (menuIndex == 0) {
                        // When lastSayId is 10, row 0 costs 50 gold and refills HP. Otherwise it
                        // costs 100 gold and runs the t_plot31_finish sequence. In both cases a
                        // shortfall only shows a message.
                        if (context.player.lastSayId == 10) {
                            if (context.player.counters[PlayerActor.COUNTER_GOLD] >= 50) {
                                context.player.counters[PlayerActor.COUNTER_GOLD] = context.player.counters[PlayerActor.COUNTER_GOLD] - 50;
                                context.player.counters[PlayerActor.COUNTER_HP] = context.player.counters[PlayerActor.COUNTER_MAX_HP];
                                context.story.text = "\u6062\u590d\u6210\u529f";
                                statCounters[4] = statCounters[4] + 5;
                            } else {
                                context.story.text = "\u91d1\u94b1\u4e0d\u8db3";
                            }
                            context.story.textTimer = 30;
                            context.story.showText = true;
                            state = 0;
                            break;
                        }
                        if (context.player.counters[PlayerActor.COUNTER_GOLD] >= 100) {
                            context.player.counters[PlayerActor.COUNTER_GOLD] = context.player.counters[PlayerActor.COUNTER_GOLD] - 100;
                            state = 0;
                            context.story.loadFile("t_plot31");
                            context.story.runSequence("t_plot31_finish");
                            statCounters[4] = statCounters[4] + 5;
                            statCounters[3] = statCounters[3] + 5;
                        } else {
                            showPopup("\u91d1\u94b1\u4e0d\u8db3", 30);
                        }
                        state = 0;
                        break;
                    }
                    state = 0;
                } else if (key == -7) {
                    state = 0;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Forwards key releases to the player in state 0 unless wavesBlocked is set. Unlike handleKey
     * it does not check inputLocked or mapClosing, so a release still reaches the player while
     * those are set.
     */
    public void dispatchMidKey(int keyCode) {
        switch (state) {
            case 0:
                if (wavesBlocked) {
                    return;
                }
                context.player.mapKeyUp(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Keys for the confirm panel that drawConfirmPanel paints. In clickState 0, -6 opens
     * messageBox for menuCursor every time, but moves to clickState 1 only once textPanel reports
     * the text finished. -7 leaves through resetMenu.
     */
    public void handleKeyState(int key) {
        switch (clickState) {
            case 0:
                if (key == 50 || key == 1) {
                    context.textPanel.prevPage();
                } else if (key == 56 || key == 6) {
                    context.textPanel.scrollDown();
                } else if (key == -6) {
                    if (context.textPanel.isFinished()) {
                        clickState = 1;
                    }
                    context.messageBox.open(menuCursor, 0);
                } else if (key == -7) {
                    resetMenu();
                }
                break;
            case 1:
                if (handleMenuKey(key)) {
                    resetMenu();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles a key by messageBox phase and returns true when the panel should close. That happens
     * on back in phase 1, on back in phase 3 after close(), or on -6 in phase 5. Phases not listed
     * ignore keys.
     */
    private boolean handleMenuKey(int key) {
        switch (context.messageBox.phase) {
            case 1:
                if (key == 50 || key == 1) {
                    context.messageBox.advance();
                } else if (key == 56 || key == 6) {
                    context.messageBox.back();
                } else if (key == -6) {
                    context.messageBox.phase = context.messageBox.phaseAfter;
                    MessageBox.reset();
                } else if (key == -7) {
                    return true;
                }
                break;
            case 3:
                if (key == -6) {
                    context.messageBox.finish();
                } else if (key == -7) {
                    context.messageBox.close();
                    return true;
                }
                break;
            case 5:
                if (key == -6) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Leaves the confirm panel with GameContext.nextState 3 and clears the cursor, step and text
     * for the next use.
     */
    private void resetMenu() {
        menuCursor = 0;
        clickState = 0;
        GameContext.nextState = 3;
        context.textPanel.clear();
    }

    public void onTouchMove(int x, int y) {
    }

    public void onTouchPress(int x, int y) {
    }

    public void onTouchEnd(int x, int y) {
    }

    public void onTouchCancel(int x, int y) {
    }

    /**
     * 重置视角到初始位置
     */
    public void resetViewport(byte mode, int respawnAction) {
        // Only mode 1 has an effect: it zeroes the viewport shake offsets and deltas.
        if (mode == 1) {
            context.viewport.shakeX = 0;
            context.viewport.shakeY = 0;
            context.viewport.shakeDx = 0;
            context.viewport.shakeDy = 0;
        }
    }

    /**
     * Draws one frame for the current state and then the transition overlay, so a transition
     * covers every state.
     */
    public void paint(Graphics g) {
        animTick++;
        if (animTick >= 100) {
            animTick = 0;
        }
        switch (state) {
            case 0:
                // While the dialog is open it replaces the world completely.
                if (dialogOpen) {
                    drawDialogScreen(g);
                    return;
                }
                drawWorld(g);
                Overlay.drawPanel(g, 50, 50);
                drawCloudPanel(g);
                // The clip is reset so the story draws across the whole screen, whatever clip the
                // earlier steps left.
                g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                context.story.paint(g);
                // Marker visibility is updated after drawing, so a change shows from the next
                // frame.
                updateMarkerShown();
                // Saved for drawCloudPanel, which uses it to compute the next frame's scroll
                // delta.
                lastScrollX = Camera.getX();
                lastScrollY = Camera.getY();
                g.setClip(0, 0, 240, 320);
                break;
            case 1:
                Viewport.drawBackdrop(g);
                drawWorldItems(g);
                drawMenuPanel(g);
                context.story.paint(g);
                break;
            case 2:
                drawNothing(g);
                break;
            case 3:
                drawFadeTransition(g);
                break;
            case 4:
                Viewport.drawBackdrop(g);
                drawWorldItems(g);
                drawSystemMenu(g);
                context.story.paint(g);
                break;
            case 5:
                g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                g.setColor(16777215);
                // With endingPhase 0 it draws five centered lines and a prompt near the bottom.
                // Otherwise it draws a question with two answers in the lower corners, matching
                // the keys handleKey accepts in state 5.
                if (endingPhase == 0) {
                    g.drawString("\u6e38\u620f\u7ed3\u675f", GameContext.screenWidth / 2, 25, 17);
                    g.drawString("\u5723\u5251\u957f\u7a7a\u661f\u65e0\u5c18,", GameContext.screenWidth / 2, 50, 17);
                    g.drawString("\u7384\u95e8\u4e07\u8f7d\u4e16\u4e0d\u5bb9\u3002", GameContext.screenWidth / 2, 75, 17);
                    g.drawString("\u5343\u5e74\u6028\u94fa\u7ea2\u5c18\u5916,", GameContext.screenWidth / 2, 100, 17);
                    g.drawString("\u5b64\u82b3\u4fa0\u5f71\u7b11\u82cd\u751f\u3002", GameContext.screenWidth / 2, 125, 17);
                    g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", GameContext.screenWidth / 2, GameContext.screenHeight - 30, 17);
                    break;
                }
                g.drawString("\u662f\u5426\u4f7f\u7528\u539f\u5730\u590d\u6d3b", GameContext.screenWidth / 2, 25, 17);
                g.drawString("\u662f", 0, GameContext.screenHeight, 36);
                g.drawString("\u5426", GameContext.screenWidth, GameContext.screenHeight, 40);
                break;
            case 6:
                // State 6 repeats the state-0 world pass and adds a chooser: panel frame 17 and a
                // cursor whose rows are 30 px apart, at menuIndex 0 or 1.
                drawWorld(g);
                Overlay.drawPanel(g, 50, 50);
                drawCloudPanel(g);
                g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                context.story.paint(g);
                updateMarkerShown();
                lastScrollX = Camera.getX();
                lastScrollY = Camera.getY();
                int panelW = GameContext.screenWidth;
                int panelH = GameContext.screenHeight;
                int baseX = (panelW - 170) / 2;
                int baseY = (panelH - 200) / 2;
                g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                charSprite.draw(g, 17, null, GameContext.screenWidth / 2 - 25, GameContext.screenHeight / 2 - 30);
                // Four corners of uiImages[6], frames 0 to 3. animTick / 2 % 2 pulls them 1 px
                // inward and back every two frames. Every menu marks its cursor with the same
                // pattern.
                FrameDrawer.drawFrame(uiImages[6], g, 0, baseX + 60 + animTick / 2 % 2, baseY + 85 + animTick / 2 % 2 + menuIndex * 30);
                FrameDrawer.drawFrame(uiImages[6], g, 2, baseX + 104 - animTick / 2 % 2, baseY + 85 + animTick / 2 % 2 + menuIndex * 30);
                FrameDrawer.drawFrame(uiImages[6], g, 1, baseX + 60 + animTick / 2 % 2, baseY + 100 - animTick / 2 % 2 + menuIndex * 30);
                FrameDrawer.drawFrame(uiImages[6], g, 3, baseX + 104 - animTick / 2 % 2, baseY + 100 - animTick / 2 % 2 + menuIndex * 30);
                break;
            default:
                break;
        }
        drawTransition(g);
        animCounter++;
    }

    /** Draws every visible object of the world layers, darkened while the pillars are shown. */
    private void drawWorldItems(Graphics g) {
        // Used behind the status and system menus. The pools draw back to front: objects,
        // monsters, player, sprite layer, effects, messages, each skipping hidden or inactive
        // entries. The black fill after them covers all of them.
        for (int i = 0; i < context.objects.size(); i++) {
            if (!context.objects.isHidden(i) && context.objects.isActive(i)) {
                context.objects.drawItem(g, i);
            }
        }
        for (int i = 0; i < context.monsters.size(); i++) {
            if (!context.monsters.isHidden(i) && context.monsters.isActive(i)) {
                context.monsters.drawItem(g, i);
            }
        }
        for (int i = 0; i < context.player.size(); i++) {
            if (!context.player.isHidden(i) && context.player.isActive(i)) {
                context.player.drawItem(g, i);
            }
        }
        for (int i = 0; i < spriteLayer.size(); i++) {
            if (!spriteLayer.isHidden(i) && spriteLayer.isActive(i)) {
                spriteLayer.drawItem(g, i);
            }
        }
        for (int i = 0; i < context.effects.size(); i++) {
            if (!context.effects.isHidden(i) && context.effects.isActive(i)) {
                context.effects.drawItem(g, i);
            }
        }
        for (int i = 0; i < context.messages.size(); i++) {
            if (!context.messages.isHidden(i) && context.messages.isActive(i)) {
                context.messages.drawItem(g, i);
            }
        }
        if (mapShowing) {
            g.setColor(0);
            g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        }
    }

    /**
     * Starts the square-grid cover at full size without changing state or transitionTarget. With
     * transitionType 0, drawFadeOut keeps size 16 for 11 frames and then shrinks by 2 per frame,
     * ending about 20 frames after the start.
     */
    public void beginTransition() {
        transitionActive = true;
        transitionSize = 16;
        transitionTick = 0;
    }

    /**
     * Enters state 3 with the squares growing from 0. drawFadeOutStep draws sizes 0, 2, ..., 16
     * over nine frames, and at the end of the ninth it changes GameContext to state 2.
     */
    public void beginFadeIn() {
        transitionSize = 0;
        transitionActive = true;
        state = 3;
        transitionTarget = 2;
    }

    /**
     * Works like beginFadeIn but ends in GameContext state 3 and clears textPanel first.
     */
    public void beginFadeOut() {
        transitionSize = 0;
        transitionActive = true;
        state = 3;
        transitionTarget = 3;
        context.textPanel.clear();
    }

    private void drawFadeOut(Graphics g) {
        // Squares are centered at (8 + 16j, 8 + 16k). The <= bounds reach one cell past
        // screenWidth / 16 and screenHeight / 16, so a partial edge cell is also covered.
        for (int j = 0; j <= GameContext.screenWidth / 16; j++) {
            for (int k = 0; k <= GameContext.screenHeight / 16; k++) {
                g.fillRect(8 + j * 16 - transitionSize / 2, 8 + k * 16 - transitionSize / 2, transitionSize, transitionSize);
            }
        }
        // Shrinking starts once transitionTick passes 10. The size goes 16, 14, ..., 0, then -2,
        // which ends the effect.
        if (transitionTick > 10) {
            transitionSize -= 2;
        }
        if (transitionSize < 0) {
            transitionSize = 0;
            transitionActive = false;
        }
        transitionTick++;
    }

    private void drawFadeIn(Graphics g) {
        for (int i = 0; i < GameContext.screenWidth / 16; i++) {
            // The shift binds after the subtraction, so this reads (transitionSize - 16) >> 1 > i.
            // Strip i, counted leftward from the right edge with width transitionSize - i, is
            // drawn only while transitionSize is at least 18 + 2i.
            if (transitionSize - 16 >> 1 > i) {
                g.fillRect(GameContext.screenWidth - i * 16 - 16, 0, transitionSize - i, GameContext.screenHeight);
            }
        }
        // Same hold as in drawFadeOut, then the size shrinks by one pixel per frame.
        if (transitionTick > 10) {
            transitionSize--;
        }
        if (transitionSize <= 0) {
            transitionActive = false;
        }
        transitionTick++;
    }

    private void drawTransition(Graphics g) {
        if (!transitionActive) {
            return;
        }
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        g.setColor(0);
        switch (transitionType) {
            case 0:
                drawFadeOut(g);
                break;
            case 1:
                drawFadeIn(g);
                break;
            default:
                break;
        }
    }

    private void drawFadeOutStep(Graphics g) {
        for (int j = 0; j <= GameContext.screenWidth / 16; j++) {
            for (int k = 0; k <= GameContext.screenHeight / 16; k++) {
                g.fillRect(8 + j * 16 - transitionSize / 2, 8 + k * 16 - transitionSize / 2, transitionSize, transitionSize);
            }
        }
        // Grows by 2 per frame. Passing 16 ends the fade and switches to transitionTarget in the
        // same call.
        transitionSize += 2;
        if (transitionSize > 16) {
            transitionSize = 0;
            transitionActive = false;
            GameContext.changeState((byte) transitionTarget);
        }
    }

    private void drawFadeInStep(Graphics g) {
        for (int i = 0; i < GameContext.screenWidth / 16; i++) {
            // Strip i is drawn once transitionSize exceeds 8 + i, with width transitionSize - i.
            // The size grows by 1 per frame, and on reaching 32 the state switches.
            if (transitionSize - 8 > i) {
                g.fillRect(GameContext.screenWidth - i * 16 - 16, 0, transitionSize - i, GameContext.screenHeight);
            }
        }
        transitionSize++;
        if (transitionSize >= 32) {
            transitionSize = 0;
            transitionActive = false;
            GameContext.changeState((byte) transitionTarget);
        }
    }

    /**
     * Paints state 3 only: the growing pattern whose end calls GameContext.changeState.
     */
    private void drawFadeTransition(Graphics g) {
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        g.setColor(0);
        switch (transitionType) {
            case 0:
                drawFadeOutStep(g);
                break;
            case 1:
                drawFadeInStep(g);
                break;
            default:
                break;
        }
    }

    /**
     * Box test on centers: the boxes overlap when the center distance is under half the summed
     * size on both axes. Boxes (0, 0, 10, 10) and (8, 0, 10, 10) have centers 8 apart on x, which
     * is under 10, so they overlap. At x 10 they only touch and the result is false. The halves
     * are integer divisions, so odd sizes round down.
     */
    public boolean boxOverlap(int x, int y, int w, int h, int otherX, int otherY, int otherW, int otherH) {
        boolean overlap = false;
        if (Math.abs(x + w / 2 - (otherX + otherW / 2)) < Math.abs((w + otherW) / 2)
                && Math.abs(y + h / 2 - (otherY + otherH / 2)) < Math.abs((h + otherH) / 2)) {
            overlap = true;
        }
        return overlap;
    }

    /**
     * Writes count particles at (baseX, baseY) starting at slot particleCount, without wrapping
     * inside the loop. spawnParticles leaves particleCount below 90, so a count of at most 11
     * stays within the 100 slots.
     */
    public void spawnParticles(int type, int count, int baseX, int baseY) {
        for (int i = 0; i < count; i++) {
            // particleLife holds the remaining lifetime in frames. drawWorld counts
            // it down and draws the particle while it is above 0.
            particleLife[particleCount + i] = FrameDrawer.randomInt(5, 11);
            particleLeft[particleCount + i] = baseX;
            particleTop[particleCount + i] = baseY;
            // Types above 5 take their frame from randomInt(0, 8) over the loaded star images.
            // Lower types use randomInt(0, 2).
            if (type > 5) {
                particleFrame[particleCount + i] = FrameDrawer.randomInt(0, 8);
            } else {
                particleFrame[particleCount + i] = FrameDrawer.randomInt(0, 2);
            }
            particleVelX[particleCount + i] = FrameDrawer.randomInt(10);
            particleVelY[particleCount + i] = FrameDrawer.randomInt(10);
            // A zero velocity is replaced with 3, so no particle stands still on either axis.
            if (particleVelX[particleCount + i] == 0) {
                particleVelX[particleCount + i] = 3;
            }
            if (particleVelY[particleCount + i] == 0) {
                particleVelY[particleCount + i] = 3;
            }
        }
        particleCount += count;
        // For example, particleCount 85 with count 6 fills slots 85 to 90, reaches 91 and wraps to
        // 0. The next burst then overwrites slot 0 onwards even if those particles are still
        // alive.
        if (particleCount >= 90) {
            particleCount = 0;
        }
    }

    public void drawCornerFlash(Graphics g) {
        // A request arms a 6-frame timer. The decrement comes before the parity test, so frames
        // see 5, 4, 3, 2, 1, 0 and the image shows on 5, 3 and 1: three flashes.
        if (shakeRequested) {
            shakeTimer = 6;
            shakeRequested = false;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        if (shakeTimer % 2 != 0) {
            // Four copies fill the corners: unchanged at the top left, Sprite.TRANS_MIRROR (2)
            // anchored TOP|RIGHT, TRANS_ROT180 (3) anchored BOTTOM|RIGHT, and TRANS_MIRROR_ROT180
            // (1) anchored BOTTOM|LEFT.
            g.drawImage(txcCurrent, 0, 0, 0);
            g.drawRegion(txcCurrent, 0, 0, txcCurrent.getWidth(), txcCurrent.getHeight(),
                    2, GameContext.screenWidth, 0, 24);
            g.drawRegion(txcCurrent, 0, 0, txcCurrent.getWidth(), txcCurrent.getHeight(),
                    3, GameContext.screenWidth, GameContext.screenHeight, 40);
            g.drawRegion(txcCurrent, 0, 0, txcCurrent.getWidth(), txcCurrent.getHeight(),
                    1, 0, GameContext.screenHeight, 36);
        }
    }

    /**
     * Draws the HUD over the world: HP icons, gold through FrameDrawer.drawNumber, four skill
     * slots along the bottom, corner images, and the boss bar when bossBarShown is set.
     */
    public void drawStatusPanel(Graphics g) {
        int panelWidth = GameContext.screenWidth;
        int panelHeight = GameContext.screenHeight;
        drawHpIcons(g, true, 55, 8);
        g.drawImage(uiImages[231], 0, 0, 0);
        g.drawImage(uiImages[40], 51, 30, 0);
        FrameDrawer.drawNumber(g, uiImages[230], context.player.counters[PlayerActor.COUNTER_GOLD], 76, 34, 8, 10, 4, true);
        g.drawImage(uiImages[223], 1, 46, 0);
        g.drawImage(uiImages[228], 25, 63, 0);
        if (context.player.counters[PlayerActor.COUNTER_FLAG_ONE] == 1) {
            g.drawImage(uiImages[37], 13, 56, 3);
        }
        // i runs from -2 to 1, giving four slots centered on the screen and spaced by the image
        // width + 10. On a 240 px screen with a 20 px slot image, slotX is 75, 105, 135 and 165.
        // Only the first three (i < 1) show an icon, read from COUNTER_SLOT_BASE + 0 to 2.
        for (int i = -2; i < 2; i++) {
            int slotX = panelWidth / 2 + i * (uiImages[223].getWidth() + 10) + uiImages[223].getWidth() / 2 + 5;
            int slotY = panelHeight - uiImages[223].getHeight() / 2;
            g.drawImage(uiImages[223], slotX, panelHeight - uiImages[223].getHeight() / 2, 3);
            // Each slot's label image, 224 to 227, sits to its right.
            g.drawImage(uiImages[224 + (2 + i)], slotX + uiImages[223].getWidth() / 2 + 5, panelHeight - uiImages[224].getHeight() / 2, 3);
            if (i < 1) {
                if (context.player.counters[PlayerActor.COUNTER_SLOT_BASE + (i + 2)] == 1) {
                    g.drawImage(uiImages[11 + (i + 2)], slotX, slotY - 6, 3);
                }
            }
        }
        // Its x moves by half of context.screenOffsetX.
        g.drawImage(uiImages[19], 168 + context.screenOffsetX / 2, panelHeight - 15, 3);
        g.drawImage(uiImages[57], panelWidth, panelHeight, 40);
        g.drawImage(uiImages[229], 0, panelHeight, 36);
        if (bossBarShown) {
            g.setClip(0, 0, panelWidth, panelHeight);
            // segments is how many middle pieces fit between the caps, minus 2. segmentStep spaces
            // them using the screen width less context.screenOffsetX.
            int segments = (panelWidth - 30) / bossHpBars[3].getWidth() - 2;
            int segmentStep = (panelWidth - context.screenOffsetX) / bossHpBars[3].getWidth();
            for (int i = 0; i < segments; i++) {
                g.drawImage(bossHpBars[3], 30 + bossHpBars[2].getWidth() + i * segmentStep, panelHeight - 50, 0);
            }
            g.drawImage(bossHpBars[3], panelWidth - 40, panelHeight - 50, 8 | 0x10);
            g.drawImage(bossHpBars[2], 30, panelHeight - 50, 0);
            FrameDrawer.drawFrame(bossHpBars[2], g, 2, panelWidth - 40, panelHeight - 50);
            g.setColor(16711786);
            // Column 1 of the stat row for monster id 0 is scaled to per-mille of 350, then to the
            // track between the end caps. A value of 175 gives hpPermille = 500 and fills half of
            // panelWidth - 2 * capWidth - 60. A value of 350 fills the whole track, and anything
            // above it is wider than the track.
            int hpPermille = context.monsters.statTable[context.monsters.indexOf((short) 0)][1] * 1000 / 350;
            g.setClip(0, 0, panelWidth, panelHeight);
            g.fillRect(34, panelHeight - 48, hpPermille * (panelWidth - bossHpBars[2].getWidth() * 2 - 60) / 1000, bossHpBars[3].getHeight() - 4);
        }
    }

    /**
     * Draws HP as icons worth 3 HP each, eight per row. It draws outlines for maxHp / 3, full
     * icons for hp / 3, and uiImages[hp % 3] after the last full one. For hp 7 the loop draws full
     * at 0, partial at 1, full at 1 over it, then partial at 2, ending as full, full, partial. The
     * partial row switches one index earlier (i > 6) because the partial icon sits at i + 1.
     */
    public void drawHpIcons(Graphics g, boolean withOutline, int x, int y) {
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        int outlineRow = 0;
        int fullRow = 0;
        int partialRow = 0;
        int hp = context.player.counters[PlayerActor.COUNTER_HP];
        int maxHp = context.player.counters[PlayerActor.COUNTER_MAX_HP];
        if (withOutline) {
            // A max HP of 48, the cap that upgradeRecipe holds when starting from a multiple of 3,
            // gives 16 outlines: exactly two rows.
            for (int i = 0; i < maxHp / 3; i++) {
                if (i > 7) {
                    outlineRow = 1;
                }
                g.drawImage(uiImages[4], x - 2 + (i - outlineRow * 8) * 15, y - 2 + uiImages[4].getHeight() * outlineRow, 0);
            }
        }
        for (int i = 0; i < hp / 3; i++) {
            if (i > 7) {
                fullRow = 1;
            }
            g.drawImage(uiImages[0], x + (i - fullRow * 8) * 15, y + (uiImages[0].getHeight() + 4) * fullRow, 0);
            if (hp % 3 != 0) {
                if (i > 6) {
                    partialRow = 1;
                }
                g.drawImage(uiImages[hp % 3], x + (i + 1 - partialRow * 8) * 15, y + (uiImages[hp % 3].getHeight() + 4) * partialRow, 0);
            }
        }
        // Below 3 HP the loop draws nothing, so one partial icon, or an outline at 0 HP, is drawn
        // in the first position.
        if (hp < 3) {
            if (hp > 0) {
                g.drawImage(uiImages[hp], x, y, 0);
            } else {
                g.drawImage(uiImages[4], x - 2, y - 2, 0);
            }
        }
    }

    /**
     * 初始化菜单状态
     */
    public void enterMenu() {
        // fadeStep 0 makes drawMenuPanel run the opening slide, and the first page shown is the
        // status page.
        fadeStep = 0;
        optionMode = statusMenuOption;
        menuIndex = 0;
        subIndex = 0;
        itemOpen = false;
        subMenuOpen = false;
        menuVisible = true;
    }

    /** Steps the menu frame open or closed; returns true when the animation has finished. */
    public boolean slideMenu(Graphics g, boolean opening) {
        // Each call draws charSprite frame fadeStep and moves it one step. Opening returns false
        // at frames 0 to 2 and true at 3, and closing returns true once it is back at 0. The panel
        // is placed at half of screenOffsetX and centered vertically as a 320 px panel.
        int panelW = GameContext.screenWidth;
        int panelH = GameContext.screenHeight;
        int baseX = (panelW - 170) / 2;
        int baseY = (panelH - 200) / 2;
        if (opening) {
            charSprite.draw(g, fadeStep, null, context.screenOffsetX / 2, (GameContext.screenHeight - 320) / 2);
            if (fadeStep < 3) {
                fadeStep++;
                return false;
            }
            return true;
        }
        charSprite.draw(g, fadeStep, null, context.screenOffsetX / 2, (GameContext.screenHeight - 320) / 2);
        if (fadeStep > 0) {
            fadeStep--;
            return false;
        }
        return true;
    }

    /**
     * Status page on panel frame 3: HP icons, gold, and three images that show when their counters
     * are nonzero.
     */
    public void drawMainPanel(Graphics g) {
        int panelW = GameContext.screenWidth;
        int panelH = GameContext.screenHeight;
        int baseX = (panelW - 170) / 2;
        int baseY = (panelH - 200) / 2;
        charSprite.draw(g, 3, null, context.screenOffsetX / 2, (GameContext.screenHeight - 320) / 2);
        drawHpIcons(g, true, baseX + 26, baseY + 25);
        FrameDrawer.drawNumber(g, uiImages[230], context.player.counters[PlayerActor.COUNTER_GOLD], baseX + 50, baseY + 60, 8, 10, 4, true);
        if (context.player.counters[PlayerActor.COUNTER_SLOT_BASE] != 0) {
            g.drawImage(uiImages[11], baseX + 75, baseY + 76, 0);
        }
        if (context.player.counters[PlayerActor.COUNTER_ITEM_B] != 0) {
            g.drawImage(uiImages[12], baseX + 36, baseY + 115, 0);
        }
        if (context.player.counters[PlayerActor.COUNTER_ITEM_C] != 0) {
            g.drawImage(uiImages[13], baseX + 116, baseY + 115, 0);
        }
        g.setClip(0, 0, panelW, panelH);
        g.setColor(16777215);
        g.drawImage(uiImages[58], baseX + 160, baseY + 200, 40);
    }

    /**
     * Skill page on panel frame 4. The top row shows the ring slots (skill icon uiImages[20 + id],
     * 32 px apart, with -1 meaning empty). Below it is one 25 px row per learned skill, up to
     * COUNTER_ITEM_COUNT. While the page is open, the cursor and skillNames[menuIndex] are drawn,
     * and the slot picker adds frame 11 with a cursor that moves 33 px per subIndex.
     */
    public void drawSkillScreen(Graphics g) {
        int panelW = GameContext.screenWidth;
        int panelH = GameContext.screenHeight;
        int baseX = (panelW - 170) / 2;
        int baseY = (panelH - 200) / 2;
        int listTop = 30;
        int rowStep = 25;
        int gap = 30;
        int xx = 60;
        charSprite.draw(g, 4, null, context.screenOffsetX / 2, (GameContext.screenHeight - 320) / 2);
        for (int i = 0; i < context.player.ringSlots.length; i++) {
            if (context.player.ringSlots[i] != -1) {
                g.drawImage(uiImages[20 + context.player.ringSlots[i]], baseX + 28 + i * 32, baseY + 23, 0);
            }
        }
        if (context.player.counters != null && context.player.counters[PlayerActor.COUNTER_ITEM_COUNT] != 0) {
            for (int i = 0; i < context.player.counters[PlayerActor.COUNTER_ITEM_COUNT]; i++) {
                g.drawImage(uiImages[20 + i], baseX + 28, baseY + 52 + i * 25, 0);
                g.drawImage(uiImages[237 + i], baseX + 60, baseY + 54 + i * 25, 0);
                g.drawImage(uiImages[241], baseX + 100, baseY + 54 + i * 25, 0);
            }
        }
        if (itemOpen) {
            FrameDrawer.drawFrame(uiImages[6], g, 0, baseX + 22 + animTick / 2 % 2, baseY + 20 + animTick / 2 % 2 + listTop + menuIndex * rowStep);
            FrameDrawer.drawFrame(uiImages[6], g, 2, baseX + 40 - animTick / 2 % 2, baseY + 20 + animTick / 2 % 2 + listTop + menuIndex * rowStep);
            FrameDrawer.drawFrame(uiImages[6], g, 1, baseX + 22 + animTick / 2 % 2, baseY + 38 - animTick / 2 % 2 + listTop + menuIndex * rowStep);
            FrameDrawer.drawFrame(uiImages[6], g, 3, baseX + 40 - animTick / 2 % 2, baseY + 38 - animTick / 2 % 2 + listTop + menuIndex * rowStep);
            if (context.player.counters[PlayerActor.COUNTER_ITEM_COUNT] != 0) {
                // skillNames has four entries, so menuIndex must stay below four here.
                context.textPanel.showText(skillNames[menuIndex], 130, 25, true, 0, 16777215);
                context.textPanel.draw(g, baseX + 30, baseY + 155, -2, 5, true);
                g.setClip(0, 0, panelW, panelH);
            }
            if (subMenuOpen) {
                charSprite.draw(g, 11, null, baseX, baseY + 50);
                for (int i = 0; i < context.player.ringSlots.length; i++) {
                    if (context.player.ringSlots[i] != -1) {
                        g.drawImage(uiImages[20 + context.player.ringSlots[i]], baseX + 28 + i * 32, baseY + 63, 0);
                    }
                }
                FrameDrawer.drawFrame(uiImages[7], g, 0, baseX + 21 + animTick / 2 % 2 + subIndex * 33, baseY + 59 + animTick / 2 % 2);
                FrameDrawer.drawFrame(uiImages[7], g, 2, baseX + 39 - animTick / 2 % 2 + subIndex * 33, baseY + 59 + animTick / 2 % 2);
                FrameDrawer.drawFrame(uiImages[7], g, 1, baseX + 21 + animTick / 2 % 2 + subIndex * 33, baseY + 77 - animTick / 2 % 2);
                FrameDrawer.drawFrame(uiImages[7], g, 3, baseX + 39 - animTick / 2 % 2 + subIndex * 33, baseY + 77 - animTick / 2 % 2);
            }
        }
        g.setClip(0, 0, panelW, panelH);
        g.setColor(16777215);
        g.drawImage(uiImages[58], baseX + 160, baseY + 200, 40);
        g.drawImage(uiImages[56], baseX + 10, baseY + 200, 36);
    }

    /**
     * Item page on panel frame 5. With items present, textPanel shows fields 1 and 2 of the
     * selected entry. Each grid cell shows the name (field 1) and the icon uiImages[field 4], and
     * the cell under recipeBook's cursor also gets the corner frame and the text. The picker adds
     * frame 12 with a cursor that moves 33 px per menuIndex.
     */
    public void drawItemScreen(Graphics g) {
        int panelW = GameContext.screenWidth;
        int panelH = GameContext.screenHeight;
        int baseX = (panelW - 170) / 2;
        int baseY = (panelH - 200) / 2;
        int outc = 0;
        int listTop = 5;
        int rowStep = 25;
        int pickerX = 32;
        int pickerY = 62;
        charSprite.draw(g, 5, null, context.screenOffsetX / 2, (GameContext.screenHeight - 320) / 2);
        if (recipeBook.getCount() > 0) {
            int selected = recipeBook.getSelected();
            context.textPanel.showText(RecipeUtil.textField(selected, 1) + ":" + RecipeUtil.textField(selected, 2),
                    130, 50, false, 0, 16777215);
            for (int i = 0; i < recipeBook.rows; i++) {
                for (int j = 0; j < recipeBook.cols; j++) {
                    int item = recipeBook.getItem(j, i);
                    if (item >= 0) {
                        g.setColor(16777215);
                        g.drawString(RecipeUtil.textField(item, 1), baseX + 87, baseY + i * 25 + 30, 17);
                        g.setClip(0, 0, panelW, panelH);
                        g.drawImage(uiImages[RecipeUtil.numberField(item, 4)], baseX + 25, baseY + i * 25 + 28, 0);
                    }
                    if (recipeBook.cursorCol() == j && recipeBook.cursorRow() == i && itemOpen) {
                        FrameDrawer.drawFrame(uiImages[6], g, 0, baseX + 22 + animTick / 2 % 2, baseY + 20 + animTick / 2 % 2 + listTop + i * rowStep);
                        FrameDrawer.drawFrame(uiImages[6], g, 2, baseX + 40 - animTick / 2 % 2, baseY + 20 + animTick / 2 % 2 + listTop + i * rowStep);
                        FrameDrawer.drawFrame(uiImages[6], g, 1, baseX + 22 + animTick / 2 % 2, baseY + 38 - animTick / 2 % 2 + listTop + i * rowStep);
                        FrameDrawer.drawFrame(uiImages[6], g, 3, baseX + 40 - animTick / 2 % 2, baseY + 38 - animTick / 2 % 2 + listTop + i * rowStep);
                        context.textPanel.draw(g, baseX + 30, baseY + 137, -2, 5, true);
                        g.setClip(0, 0, panelW, panelH);
                    }
                }
            }
        }
        if (subMenuOpen) {
            charSprite.draw(g, 12, null, baseX + 43, baseY + 78);
            FrameDrawer.drawFrame(uiImages[7], g, 0, menuIndex * 33 + pickerX + baseX + 22 + animTick / 2 % 2, pickerY + baseY + 20 + animTick / 2 % 2);
            FrameDrawer.drawFrame(uiImages[7], g, 2, menuIndex * 33 + pickerX + baseX + 40 - animTick / 2 % 2, pickerY + baseY + 20 + animTick / 2 % 2);
            FrameDrawer.drawFrame(uiImages[7], g, 1, menuIndex * 33 + pickerX + baseX + 22 + animTick / 2 % 2, pickerY + baseY + 38 - animTick / 2 % 2);
            FrameDrawer.drawFrame(uiImages[7], g, 3, menuIndex * 33 + pickerX + baseX + 40 - animTick / 2 % 2, pickerY + baseY + 38 - animTick / 2 % 2);
        }
        g.setClip(0, 0, panelW, panelH);
        g.setColor(16777215);
        g.drawImage(uiImages[58], baseX + 160, baseY + 200, 40);
        g.drawImage(uiImages[56], baseX + 10, baseY + 200, 36);
    }

    /**
     * Mission page on frame 6. Both missionTexts use the same color, and [1] is wrapped to 110 px.
     */
    public void drawMissionScreen(Graphics g) {
        int panelW = GameContext.screenWidth;
        int panelH = GameContext.screenHeight;
        int baseX = (panelW - 170) / 2;
        int baseY = (panelH - 200) / 2;
        charSprite.draw(g, 6, null, context.screenOffsetX / 2, (GameContext.screenHeight - 320) / 2);
        g.setColor(12072886);
        g.drawString(missionTexts[0], baseX + 30, baseY + 50, 0);
        context.textPanel.showText(missionTexts[1], 110, 75, true, 0, 12072886);
        context.textPanel.draw(g, baseX + 30, baseY + 100, -2, 5, true);
        g.setClip(0, 0, panelW, panelH);
        g.setColor(16777215);
        g.drawImage(uiImages[58], baseX + 160, baseY + 200, 40);
    }

    /**
     * Map page on frame 7. Levels outside specialLevelIds scale the whole tile map into 120 × 144
     * px. Levels inside it show the 3 × 3 region grid instead.
     */
    public void drawMapScreen(Graphics g) {
        int panelW = GameContext.screenWidth;
        int panelH = GameContext.screenHeight;
        int baseX = (panelW - 170) / 2;
        int baseY = (panelH - 200) / 2;
        int mapCols = Camera.mapWidth() / 16;
        int mapRows = Camera.mapHeight() / 16;
        // Cell size comes from integer division, so a 30-column map (480 px) gives 4 px cells.
        // More than 120 columns gives a width of 0, and a map narrower than 16 px gives 0 columns
        // and an ArithmeticException.
        int cellW = 120 / mapCols;
        int cellH = 144 / mapRows;
        charSprite.draw(g, 7, null, context.screenOffsetX / 2, (GameContext.screenHeight - 320) / 2);
        g.setColor(255, 0, 0);
        if (!mapVisible) {
            for (int col = 0; col < mapCols; col++) {
                for (int row = 0; row < mapRows; row++) {
                    // Tiles with codes 1, 55 and 2 are filled: 55 in blue, 2 in its own color, 1
                    // in red. All other codes stay blank.
                    if (Camera.tileAt(col * 16, row * 16) == 55) {
                        g.setColor(0, 0, 255);
                    } else if (Camera.tileAt(col * 16, row * 16) == 2) {
                        g.setColor(16644787);
                    } else {
                        g.setColor(255, 0, 0);
                    }
                    if (Camera.tileAt(col * 16, row * 16) == 1 || Camera.tileAt(col * 16, row * 16) == 55
                            || Camera.tileAt(col * 16, row * 16) == 2) {
                        g.fillRect(baseX + 24 + col * cellW, baseY + 44 + row * cellH, cellW, cellH);
                    }
                    // The player's tile gets uiImages[0], centered on its cell.
                    if (context.player.getPosX(0) / 16 == col && context.player.getPosY(0) / 16 == row) {
                        g.drawImage(uiImages[0], baseX + 24 + col * cellW, baseY + 44 + row * cellH, 3);
                    }
                }
            }
        } else {
            for (int col = 0; col < 3; col++) {
                for (int row = 0; row < 3; row++) {
                    g.drawImage(uiImages[104 + row * 3 + col], baseX + col * uiImages[104].getWidth() + 23,
                            46 + baseY + row * uiImages[104].getHeight(), 0);
                }
            }
            int taskRow = 0;
            int markCol = 0;
            int markRow = 0;
            // Region grid: markCol/markRow is the highlighted cell of the 3 × 3 grid, and taskRow
            // is the row of context.story.slotTable shown. Levels 35 and 22 share row 34, and
            // 19 and 62 share row 30. Any other level uses row 0 and cell (0, 0).
            if (levelId == 20) {
                taskRow = 29;
                markCol = 1;
                markRow = 0;
            } else if (levelId == 19) {
                taskRow = 30;
                markCol = 1;
                markRow = 1;
            } else if (levelId == 57) {
                taskRow = 31;
                markCol = 0;
                markRow = 0;
            } else if (levelId == 21) {
                taskRow = 32;
                markCol = 2;
                markRow = 0;
            } else if (levelId == 35) {
                markCol = 2;
                markRow = 1;
                taskRow = 34;
            } else if (levelId == 22) {
                taskRow = 34;
                markCol = 0;
                markRow = 1;
            } else if (levelId == 18) {
                taskRow = 35;
                markCol = 1;
                markRow = 2;
            } else if (levelId == 62) {
                taskRow = 30;
                markCol = 2;
                markRow = 2;
            }
            FrameDrawer.drawFrame(uiImages[7], g, 0, 20 + baseX + markCol * uiImages[104].getWidth() + animTick / 2 % 2,
                    45 + baseY + markRow * uiImages[104].getHeight() + animTick / 2 % 2);
            FrameDrawer.drawFrame(uiImages[7], g, 2, 18 + uiImages[104].getWidth() + baseX + markCol * uiImages[104].getWidth() - animTick / 2 % 2,
                    45 + baseY + markRow * uiImages[104].getHeight() + animTick / 2 % 2);
            FrameDrawer.drawFrame(uiImages[7], g, 1, 20 + baseX + markCol * uiImages[104].getWidth() + animTick / 2 % 2,
                    40 + uiImages[104].getHeight() + baseY + markRow * uiImages[104].getHeight() + animTick / 2 % 2);
            FrameDrawer.drawFrame(uiImages[7], g, 3, 18 + uiImages[104].getWidth() + baseX + markCol * uiImages[104].getWidth() - animTick / 2 % 2,
                    40 + uiImages[104].getHeight() + baseY + markRow * uiImages[104].getHeight() + animTick / 2 % 2);
            // Draws up to three icons from the chosen slotTable row. -1 marks an empty entry.
            for (int i = 0; i < 3; i++) {
                if (context.story.slotTable[taskRow][i] != -1) {
                    g.drawImage(context.screen.uiImages[context.story.slotTable[taskRow][i]], baseX + 60 + i * 18, baseY + 26, 0);
                }
            }
        }
        g.setClip(0, 0, panelW, panelH);
        g.setColor(16777215);
        g.drawImage(uiImages[58], baseX + 160, baseY + 200, 40);
    }

    /**
     * RecipeUtil.load runs first, then both books are sized and TaskManager is set up. An
     * IOException is printed and skips everything after the failing call, leaving those books
     * null.
     */
    public void loadRecipes() {
        try {
            RecipeUtil.load("/good/good.bin");
            recipeBook = new RecipeBook(100, 1);
            recipeBook.setup(1, 4, false);
            hechengBook = new FusionBook("/good/hecheng.bin");
            hechengBook.setup(1, 6, false);
            TaskManager.init(80, 2, 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the selected entry by its kind, field 0 of RecipeUtil.numberField. Kind 0 raises max HP, and
     * kinds 1 and 2 fuse through hechengBook. The result is added before consume removes the
     * ingredients.
     */
    public void upgradeRecipe() {
        // Kind 0 raises max HP by 3 up to the cap: 45 becomes 48 and one item is used up. At 48
        // only the message shows and nothing is used.
        int kind = RecipeUtil.numberField(recipeBook.getSelected(), 0);
        if (kind == 0) {
            if (context.player.counters[PlayerActor.COUNTER_MAX_HP] < 48) {
                context.player.counters[PlayerActor.COUNTER_MAX_HP] = context.player.counters[PlayerActor.COUNTER_MAX_HP] + 3;
                recipeBook.removeSelected(1);
                statCounters[7] = statCounters[7] + 5;
            } else {
                context.story.showText = true;
                context.story.text = "\u4e0a\u9650\u5df2\u6ee1";
                context.story.textTimer = 30;
            }
        } else if ((kind == 1 || kind == 2)
                && hechengBook.hasIngredients(recipeBook, hechengBook.selectedRecipe(), 1)
                && hechengBook.canFuse(recipeBook, hechengBook.selectedRecipe(), 1)) {
            // Fusion needs both hasIngredients and canFuse to pass for hechengBook's selected
            // recipe. Other kinds do nothing.
            int recipe = hechengBook.selectedRecipe();
            recipeBook.add(hechengBook.resultOf(recipe, 1), 1);
            hechengBook.consume(recipeBook, hechengBook.selectedRecipe(), 1);
        }
        // If that emptied the book, the page closes back to the tab row.
        if (recipeBook.getCount() <= 0 && itemOpen) {
            itemOpen = false;
            menuIndex = lastSubmenuOption;
        }
    }

    /**
     * Runs level-entry scripts. Listed levels load zhuzi and run open_zhuzi, the sequence that
     * startMarkerClose later follows with close_zhuzi. Tutorial tips then fire once each in the
     * level order 58, 59, 25, 27, 28, 30, gated by COUNTER_TIP_STEP. For example, on level 25 with
     * step 2, t_tishi_2 runs and the step becomes 3, so a second visit shows nothing.
     */
    public void showTaskTips() {
        if (levelId == 37 || levelId == 26 || levelId == 58 || levelId == 0 || levelId == 38 || levelId == 8
                || levelId == 54 || levelId == 52) {
            context.story.loadFile("zhuzi");
            context.story.runSequence("open_zhuzi");
        }
        if (levelId == 58 && context.player.counters[PlayerActor.COUNTER_TIP_STEP] == 0) {
            context.story.loadFile("tishi_0");
            context.story.runSequence("t_tishi_0");
            context.player.counters[PlayerActor.COUNTER_TIP_STEP]++;
            return;
        }
        if (levelId == 59 && context.player.counters[PlayerActor.COUNTER_TIP_STEP] == 1) {
            context.story.loadFile("tishi_0");
            context.story.runSequence("t_tishi_1");
            context.player.counters[PlayerActor.COUNTER_TIP_STEP]++;
            return;
        }
        if (levelId == 25 && context.player.counters[PlayerActor.COUNTER_TIP_STEP] == 2) {
            context.story.loadFile("tishi_0");
            context.story.runSequence("t_tishi_2");
            context.player.counters[PlayerActor.COUNTER_TIP_STEP]++;
            return;
        }
        if (levelId == 27 && context.player.counters[PlayerActor.COUNTER_TIP_STEP] == 3) {
            context.story.loadFile("tishi_0");
            context.story.runSequence("t_tishi_3");
            context.player.counters[PlayerActor.COUNTER_TIP_STEP]++;
            return;
        }
        if (levelId == 28 && context.player.counters[PlayerActor.COUNTER_TIP_STEP] == 4) {
            context.story.loadFile("tishi_0");
            context.story.runSequence("t_tishi_4");
            context.player.counters[PlayerActor.COUNTER_TIP_STEP]++;
            return;
        }
        if (levelId == 30 && context.player.counters[PlayerActor.COUNTER_TIP_STEP] == 5) {
            context.story.loadFile("tishi_0");
            context.story.runSequence("t_tishi_5");
            context.player.counters[PlayerActor.COUNTER_TIP_STEP]++;
        }
    }

    /**
     * Darkens the screen around the player using four corner pieces from yuanImages, with dark
     * fill outside them. While mapClosing is set, the pieces move outward 6 px per frame
     * vertically and 3 px horizontally until every offset reaches its target. mapDone then
     * latches, so updateMarkerShown does not show the marker again on this level.
     */
    public void drawMapMarker(Graphics g, int phase) {
        // Nothing is drawn unless updateMarkerShown has set mapShowing.
        if (!mapShowing) {
            return;
        }
        // The pieces are placed relative to the player's screen position, offset 43 px left and 15
        // px up.
        int x = Camera.toScreenX(context.player.getPosX(0)) - 43;
        int y = Camera.toScreenY(context.player.getPosY(0)) - 15;
        int frame;
        if (animTick / 2 % 2 == 0) {
            frame = 0;
        } else {
            frame = 1;
        }
        // While closing, the pieces stay on phase 3, frame 1, the same image startMarkerClose used
        // to size the targets.
        if (mapClosing) {
            frame = 1;
            phase = 3;
        }
        int w = yuanImages[bubbleFrames[phase][frame]].getWidth();
        int h = yuanImages[bubbleFrames[phase][frame]].getHeight();
        // The top-left piece is anchored BOTTOM|LEFT (36). The other three use drawFrame variants
        // 1 to 3 and are placed around it.
        g.drawImage(yuanImages[bubbleFrames[phase][frame]], x - arrowShiftX - 33, y - arrowOffsetX, 36);
        FrameDrawer.drawFrame(yuanImages[bubbleFrames[phase][frame]], g, 1, x - arrowShiftX - 33, y + arrowOffsetY);
        FrameDrawer.drawFrame(yuanImages[bubbleFrames[phase][frame]], g, 2, x + w + arrowShiftY - 33, y - h - arrowOffsetX);
        FrameDrawer.drawFrame(yuanImages[bubbleFrames[phase][frame]], g, 3, x + w + arrowShiftY - 33, y + arrowOffsetY);
        // Four dark rectangles then cover the areas above, below, left and right of the pieces.
        g.setColor(20, 20, 20);
        g.fillRect(0, 0, GameContext.screenWidth, y - h - arrowOffsetX + 5);
        g.fillRect(0, y + h + arrowOffsetY, GameContext.screenWidth, GameContext.screenHeight - (y + h));
        g.fillRect(0, 0, x - arrowShiftX - 33, GameContext.screenHeight);
        g.fillRect(x + w * 2 + arrowShiftY - 33, 0, GameContext.screenWidth, GameContext.screenHeight);
        if (mapClosing) {
            // Each offset grows until it reaches its target. The last step can overshoot by up to
            // 5 px vertically or 2 px horizontally.
            if (arrowOffsetX < arrowTargetY) {
                arrowOffsetX += 6;
            }
            if (arrowOffsetY < arrowTargetH) {
                arrowOffsetY += 6;
            }
            if (arrowShiftX < arrowTargetX) {
                arrowShiftX += 3;
            }
            if (arrowShiftY < arrowTargetW) {
                arrowShiftY += 3;
            }
            if (arrowOffsetX >= arrowTargetY && arrowOffsetY >= arrowTargetH
                    && arrowShiftX >= arrowTargetX && arrowShiftY >= arrowTargetW) {
                mapShowing = false;
                mapDone = true;
                mapClosing = false;
                return;
            }
        }
        // Checked on every frame the marker shows. It starts the close once mapPhase reaches 4.
        startMarkerClose();
    }

    /** Starts moving the pillars apart once the marker phase reaches 4. */
    public void startMarkerClose() {
        if (!mapClosing && mapPhase == 4) {
            // Example target values with screenHeight 320, y 150 and piece height 40: the top
            // pieces lift by 110, the bottom pieces drop by 130, and the right pieces shift by the
            // screen width. The left shift uses x plus the height.
            int x = Camera.toScreenX(context.player.getPosX(0)) - 38;
            int y = Camera.toScreenY(context.player.getPosY(0)) - 15;
            yuanImages[bubbleFrames[3][1]].getWidth();
            int h = yuanImages[bubbleFrames[3][1]].getHeight();
            arrowTargetY = y - h;
            arrowTargetH = GameContext.screenHeight - (y + h);
            arrowTargetX = x + h;
            arrowTargetW = GameContext.screenWidth;
            mapClosing = true;
            context.story.loadFile("zhuzi");
            context.story.runSequence("close_zhuzi");
        }
    }

    public void updateMarkerShown() {
        // Decides mapShowing for the next frame, unless the marker has already closed on this
        // level. Levels 0 and 58 show it only while the player's tile row is 19 to 48. Levels 38,
        // 51, 8, 52 and 54 show it on entry. Other levels leave it unchanged.
        if (mapDone) {
            return;
        }
        if (levelId != 0 && levelId != 58) {
            if ((levelId == 38 || levelId == 51 || levelId == 8 || levelId == 52 || levelId == 54) && !mapShowing) {
                mapShowing = true;
            }
        } else if (context.player.getPosY(0) / 16 >= 19 && context.player.getPosY(0) / 16 <= 48) {
            if (!mapShowing) {
                mapShowing = true;
            }
        } else {
            mapShowing = false;
        }
    }

    public void drawSystemMenu(Graphics g) {
        // Uses the same open and close slide as drawMenuPanel, and shows panel frame 10 once open.
        if (!menuVisible) {
            if (slideMenu(g, false)) {
                state = 0;
            }
            return;
        }
        if (slideMenu(g, true)) {
            int panelW = GameContext.screenWidth;
            int panelH = GameContext.screenHeight;
            int baseX = (panelW - 170) / 2;
            int baseY = (panelH - 200) / 2;
            charSprite.draw(g, 10, null, context.screenOffsetX / 2, (GameContext.screenHeight - 320) / 2);
            int rowStep = 26;
            int iconY = 120;
            int topOffset = 30;
            // Help replaces the menu: checkerboard, paged text and a page counter, then the method
            // returns.
            if (helpShown) {
                drawCheckerboard(g);
                g.setColor(16777215);
                g.drawString("\u5e2e\u52a9", GameContext.screenWidth / 2, 5, 17);
                context.textPanel.showText("\u5411\u53f3\u884c\u8d70\uff1a\u65b9\u5411\u952e\u53f3\u6216\u6570\u5b57\u952e6#r\u5411\u5de6\u884c\u8d70\uff1a\u65b9\u5411\u952e\u5de6\u6216\u6570\u5b57\u952e4#r\u5411\u4e0a\u884c\u8d70\uff1a\u65b9\u5411\u952e\u4e0a\u6216\u6570\u5b57\u952e2#r\u5411\u4e0b\u884c\u8d70\uff1a\u65b9\u5411\u952e\u4e0b\u6216\u6570\u5b57\u952e8#r\u653b\u51fb\u786e\u5b9a\uff1a\u5f00\u706b\u952e\u6216\u6570\u5b57\u952e5#r\u83b7\u5f97\u98ce\u4ed7\u540e0\u53f7\u952e\u4f7f\u7528#r\u5feb\u6377\u952e\uff1a\u6570\u5b57\u952e1\uff0c\u6570\u5b57\u952e3\uff0c\u6570\u5b57\u952e7#r\u6570\u5b57\u952e9\uff1a\u67e5\u770b\u5730\u56fe#r\u6e38\u620f\u4e2d\u89d2\u8272\u62e5\u67094\u4e2a\u5377\u8f74\uff0c\u53ef\u4ee5\u4efb\u610f\u8bbe\u7f6e\u5377\u8f74\u7684\u4f4d\u7f6e\u3002\u6309\u4f4f\u653b\u51fb\u952e\u53d1\u51fa\u5377\u8f74\u7684\u5a01\u529b\u3002#r\u5728\u6e38\u620f\u4e2d\u6d88\u706dBOSS\u5c31\u80fd\u591f\u83b7\u5f97\u6280\u80fd\u3002\u5feb\u6377\u952e\u4f7f\u7528\u6280\u80fd\u3002",
                        GameContext.screenWidth - 10, GameContext.screenHeight - 56, false, 0, 16777215);
                context.textPanel.draw(g, 10, 28, false);
                if (context.textPanel.getPageCount() > 1) {
                    g.drawString(context.textPanel.getPage() + " / " + context.textPanel.getPageCount(),
                            GameContext.screenWidth / 2, GameContext.screenHeight - 25, 17);
                }
                g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
                g.drawImage(uiImages[58], GameContext.screenWidth, GameContext.screenHeight, 40);
                return;
            }
            // Recharge page on frame 19, with two rows 32 px apart chosen by saveChoice. The -(H -
            // 320) / 2 term cancels the vertical centering in baseY, so the cursor stays about 60
            // px lower than it otherwise would, whatever the screen height.
            if (rechargeOpen) {
                charSprite.draw(g, 19, null, context.screenOffsetX / 2, (GameContext.screenHeight - 320) / 2);
                g.drawImage(uiImages[58], baseX + 160, baseY + 200, 40);
                g.drawImage(uiImages[56], baseX + 10, baseY + 200, 36);
                FrameDrawer.drawFrame(uiImages[6], g, 0, baseX + 32 + animTick / 2 % 2,
                        -(GameContext.screenHeight - 320) / 2 + baseY + topOffset + 20 + animTick / 2 % 2 + saveChoice * 32 - 15);
                FrameDrawer.drawFrame(uiImages[6], g, 2, baseX + 130 - animTick / 2 % 2,
                        -(GameContext.screenHeight - 320) / 2 + baseY + topOffset + 20 + animTick / 2 % 2 + saveChoice * 32 - 15);
                FrameDrawer.drawFrame(uiImages[6], g, 1, baseX + 32 + animTick / 2 % 2,
                        -(GameContext.screenHeight - 320) / 2 + baseY + topOffset + 35 - animTick / 2 % 2 + saveChoice * 32 - 15);
                FrameDrawer.drawFrame(uiImages[6], g, 3, baseX + 130 - animTick / 2 % 2,
                        -(GameContext.screenHeight - 320) / 2 + baseY + topOffset + 35 - animTick / 2 % 2 + saveChoice * 32 - 15);
                g.setClip(0, 0, panelW, panelH);
                return;
            }
            // Main list: rows are 26 px apart by menuIndex, with sound icon 186 when sound is on
            // and 188 when it is off.
            FrameDrawer.drawFrame(uiImages[6], g, 0, baseX + 32 + animTick / 2 % 2, baseY + topOffset + animTick / 2 % 2 + menuIndex * rowStep);
            FrameDrawer.drawFrame(uiImages[6], g, 2, baseX + 130 - animTick / 2 % 2, baseY + topOffset + animTick / 2 % 2 + menuIndex * rowStep);
            FrameDrawer.drawFrame(uiImages[6], g, 1, baseX + 32 + animTick / 2 % 2, baseY + topOffset + 15 - animTick / 2 % 2 + menuIndex * rowStep);
            FrameDrawer.drawFrame(uiImages[6], g, 3, baseX + 130 - animTick / 2 % 2, baseY + topOffset + 15 - animTick / 2 % 2 + menuIndex * rowStep);
            g.setClip(0, 0, panelW, panelH);
            g.drawImage(uiImages[58], baseX + 160, baseY + 200, 40);
            g.drawImage(uiImages[56], baseX + 10, baseY + 200, 36);
            if (GameContext.soundOn) {
                g.drawImage(uiImages[186], baseX + 123, baseY + iconY, 3);
            } else {
                g.drawImage(uiImages[188], baseX + 123, baseY + iconY, 3);
            }
        }
        // The return question is drawn over the menu. Help and recharge return early, so it never
        // shows over them.
        if (confirmStep == 1) {
            int panelW = GameContext.screenWidth;
            int panelH = GameContext.screenHeight;
            int baseX = (panelW - 170) / 2;
            int baseY = (panelH - 200) / 2;
            charSprite.draw(g, 2, null, context.screenOffsetX / 2, (GameContext.screenHeight - 320) / 2);
            g.setColor(12072886);
            g.drawString("\u662f\u5426\u8fd4\u56de", GameContext.screenWidth / 2, GameContext.screenHeight / 2 - 15, 0x10 | 1);
            g.drawString("\u4e3b\u83dc\u5355\uff1f", GameContext.screenWidth / 2, GameContext.screenHeight / 2 + 10, 0x10 | 1);
            g.drawImage(uiImages[58], baseX + 160, baseY + 200, 40);
            g.drawImage(uiImages[56], baseX + 10, baseY + 200, 36);
        }
    }

    public void drawCloudPanel(Graphics g) {
        // The scroll delta is how far the camera moved since the last paint.
        int scrollDx = 0;
        int scrollDy = 0;
        if (lastScrollX != 0) {
            scrollDx = Camera.getX() - lastScrollX;
        }
        if (lastScrollY != 0) {
            scrollDy = Camera.getY() - lastScrollY;
        }
        if (cloudsEnabled) {
            for (int i = 0; i < 4; i++) {
                if (cloudInfo[i][0] == 1) {
                    // x advances by the cloud's speed minus the horizontal scroll, and y follows
                    // the vertical scroll. Speed 3 with the camera moving 2 px right gives +1. A
                    // cloud is retired once Camera.toScreenX of its x passes 240.
                    cloudInfo[i][3] = cloudInfo[i][3] + cloudInfo[i][1] - scrollDx;
                    cloudInfo[i][2] = cloudInfo[i][2] - scrollDy;
                    g.drawImage(cloudImages[i], cloudInfo[i][3], cloudInfo[i][2], 0);
                    if (Camera.toScreenX(cloudInfo[i][3]) > 240) {
                        cloudInfo[i][0] = 0;
                    }
                }
            }
            // Retired clouds 0 and 1 respawn in the same frame with speed randomInt(2, 5), 10 px
            // below the camera top and 240 px left of its x.
            for (int i = 0; i < 2; i++) {
                if (cloudInfo[i][0] == 0) {
                    cloudInfo[i][0] = 1;
                    cloudInfo[i][1] = FrameDrawer.randomInt(2, 5);
                    cloudInfo[i][2] = Camera.getY() + 10;
                    cloudInfo[i][3] = Camera.getX() - 240;
                }
            }
        }
    }

    public void updateTaskKeys() {
        // All three keys start true on each call.
        taskKeyA = true;
        taskKeyB = true;
        taskKeyC = true;
        int taskId = 0;
        // Only the last entry survives the loop, so the decision uses TaskManager.taskAt(count -
        // 1), or 0 when there are no tasks.
        for (int i = 0; i < TaskManager.count(); i++) {
            taskId = TaskManager.taskAt(i);
        }
        // Each task id clears keys on certain levels. For example, task 1 on level 35 clears B and
        // C, and task 11 clears only C, and only on level 35.
        switch (taskId) {
            case 0:
                if (levelId == 58) {
                    taskKeyA = false;
                }
                break;
            case 1:
                if (levelId == 21 || levelId == 57 || levelId == 35) {
                    taskKeyB = false;
                }
                if (levelId == 35) {
                    taskKeyC = false;
                }
                break;
            case 2:
                if (levelId == 57 || levelId == 35) {
                    taskKeyB = false;
                }
                if (levelId == 35) {
                    taskKeyC = false;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (levelId == 6 || levelId == 57 || levelId == 35) {
                    taskKeyB = false;
                }
                if (levelId == 35) {
                    taskKeyC = false;
                }
                break;
            case 6:
                if (levelId == 6 || levelId == 35) {
                    taskKeyB = false;
                }
                if (levelId == 35) {
                    taskKeyC = false;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                if (levelId == 6 || levelId == 33) {
                    taskKeyB = false;
                }
                if (levelId == 35) {
                    taskKeyC = false;
                }
                break;
            case 11:
                if (levelId == 35) {
                    taskKeyC = false;
                }
                break;
            case 12:
                if (levelId == 6 || levelId == 33 || levelId == 48) {
                    taskKeyB = false;
                }
                if (levelId == 35) {
                    taskKeyC = false;
                }
                break;
            case 13:
            case 14:
                if (levelId == 6 || levelId == 33 || levelId == 48) {
                    taskKeyB = false;
                }
                break;
            case 15:
                if (levelId == 6 || levelId == 33 || levelId == 48) {
                    taskKeyB = false;
                }
                if (levelId == 35) {
                    taskKeyC = false;
                }
                break;
            default:
                break;
        }
        System.out.println("\u4efb\u52a1\uff1a" + taskId);
    }

    /**
     * No text is drawn here. handleKey only scrolls and clears textPanel for the dialog.
     */
    public void drawDialogScreen(Graphics g) {
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        drawCheckerboard(g);
    }

    /**
     * Fills the screen with one color, then draws 32 px squares in a second color on alternating
     * columns, shifted by one column on odd rows. Only screenHeight / 32 whole rows are drawn, so
     * 320 gives 10 rows, while 330 leaves the last 10 px in the base color.
     */
    public void drawCheckerboard(Graphics g) {
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        g.setColor(15154063);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        g.setColor(16010406);
        for (int col = 0; col < GameContext.screenWidth + 1; col++) {
            for (int row = 0; row < GameContext.screenHeight / 32; row++) {
                if (row % 2 == 0) {
                    if (col % 2 == 0) {
                        g.fillRect(col * 32, row * 32, 32, 32);
                    }
                } else if (col % 2 != 0) {
                    g.fillRect(col * 32, row * 32, 32, 32);
                }
            }
        }
    }
}
