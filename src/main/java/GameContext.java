import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import engine.core.data.MissionData;
import engine.map.Camera;
import engine.ui.text.TextPanel;

/**
 * The game's full-screen canvas and its loop. The loop applies a pending state switch, runs the
 * loading of a game when one is due, repaints, and keeps the music playing. Everything else runs
 * inside paint, keys included: they are queued as they come and handled at the start of the next
 * paint.
 *
 * States: 1 loading a game, 2 the title (MainScreen, which shows its own splash at the start),
 * 3 the game (GameScreen, whose states draw GameScreen2's overlay), 4 the confirm screen.
 */
public class GameContext extends Canvas implements Runnable {

    static final int FRAME_MS = 60;
    /** advanceLoading calls of a new game, for the loading bar. */
    static final int LOADING_STEPS = 26;
    static final int BAR_WIDTH = 50;

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    public static Font font = Font.getDefaultFont();
    public static boolean firstRun = true;
    public static boolean soundOn;
    public static String bgmName = "menu.mid";
    /** A state to switch to at the start of the next frame, or -1. */
    public static byte nextState = -1;

    CMidlet midlet;
    byte state;
    int loadingStep;
    boolean painting;
    boolean running;
    Vector keys = new Vector();
    Player music;
    String musicName;

    MainScreen mainScreen;
    public GameScreen screen;
    public GameScreen2 story;
    public PlayerActor player;
    /** The monsters, bosses, NPCs and pickups. */
    public MonsterActor monsters;
    /** The map objects: blocks, switches, chests, platforms, shooters. */
    public EnemyAgent objects;
    public SpriteLayer effects;
    public SpriteLayer messages;
    public Viewport viewport;
    /** The view's sprite list, the game's Camera (GameScreen.tileMap). */
    public Camera camera;
    public TextPanel textPanel = new TextPanel();
    public MessageBox messageBox = new MessageBox();

    /** The save store. */
    public Hud storage = new Hud(this);
    public int progress;
    public boolean resumed;
    public int pendingEvent;
    public int bootStep;

    public CMidlet browser;
    public String[] links = new String[3];
    public Image logoImage;
    public Image splashImage;
    public boolean soundDefault = true;
    public int offsetX;
    public int screenOffsetX;
    public int sideMargin;

    public GameContext(CMidlet midlet) {
        this.midlet = midlet;
        browser = midlet;
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        viewport = new Viewport(this);
        for (int i = 0; i < links.length; i++) {
            links[i] = midlet.getAppProperty("Tj" + (i + 1) + "Url");
        }
        try {
            logoImage = Image.createImage("/img/logo.png");
            splashImage = Image.createImage("/img/splash.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The first title shows the splash; its first-run step (MainScreen state 1) follows it.
        MainScreen.flashPending = true;
        firstRun = false;
        changeState((byte) 2);
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = viewWidth = w;
        screenHeight = viewHeight = h;
        offsetX = screenOffsetX = sideMargin = w - 240;
    }

    // ---------- state switch ----------

    public static void changeState(byte n) {
        nextState = n;
    }

    public static void setState(byte n) {
        changeState(n);
    }

    public static void setMode(byte n) {
        changeState(n);
    }

    /** Script command 2. */
    public void enterState(int n) {
        changeState((byte) n);
    }

    /** Applies a switch: the title comes back over a dropped game, and a game leaves the title through loading. */
    void enter(byte n) {
        if (n == 1 || n == 2 || (n == 3 && state == 2)) {
            if (mainScreen != null) {
                mainScreen.release();
                mainScreen = null;
            }
            if (screen != null) {
                screen.clearScene();
                screen.releaseRefs();
                story.reset();
                screen = null;
                camera = null;
            }
        }
        if (n == 2) {
            mainScreen = new MainScreen();
            mainScreen.initialize(this, midlet);
            textPanel.clear();
        }
        state = n == 3 && screen == null ? 1 : n;
    }

    // ---------- the loop ----------

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
        playMusic(null);
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            long rest = FRAME_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame of the loop. */
    void frame() {
        if (nextState >= 0) {
            byte n = nextState;
            nextState = -1;
            enter(n);
        }
        if (state == 1) {
            loadGame();
        }
        repaint();
        serviceRepaints();
        playMusic(soundOn && state >= 2 ? bgmName : null);
    }

    /** Builds a game under the loading bar, resuming the save when resumed is set. */
    void loadGame() {
        loadingStep = 0;
        GameScreen.state = 0;
        screen = new GameScreen(this);
        story = new GameScreen2(this);
        player = new PlayerActor(this);
        monsters = new MonsterActor(true, this);
        monsters.setRange(40, (byte) 0);
        monsters.allocateArrays();
        objects = new EnemyAgent(true, this);
        objects.allocateBuffers();
        effects = new SpriteLayer(true, this);
        effects.init(40, (byte) 1);
        messages = new SpriteLayer(true, this);
        messages.init(10, (byte) 0);
        player.reset();
        for (int i = 0; i < MissionData.missionCount(); i++) {
            MissionData.resetMission(i);
        }
        screen.restartPending = resumed;
        resumed = false;
        screen.loadImages();
        screen.initLevel();
        camera = screen.tileMap;
        screen.loadLevel();
        state = 3;
    }

    /** One step of the loading bar; outside paint it shows at once. */
    public void advanceLoading() {
        loadingStep++;
        if (!painting) {
            repaint();
            serviceRepaints();
        }
    }

    public void dispatchMidKey(int keyCode) {
        screen.dispatchMidKey(keyCode);
    }

    // ---------- drawing and keys ----------

    protected void paint(Graphics g) {
        painting = true;
        try {
            handleKeys();
            g.setClip(0, 0, screenWidth, screenHeight);
            switch (state) {
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (screen != null) {
                        screen.drawLoading(g, Math.min(BAR_WIDTH, loadingStep * BAR_WIDTH / LOADING_STEPS), screenHeight);
                    }
                    break;
                case 2:
                    mainScreen.paint(g);
                    break;
                case 3:
                    screen.paint(g);
                    break;
                case 4:
                    screen.drawConfirmPanel(g);
                    break;
                default:
                    break;
            }
        } finally {
            painting = false;
        }
    }

    protected void keyPressed(int keyCode) {
        keys.addElement(new int[] {gameKey(keyCode), 1});
    }

    protected void keyReleased(int keyCode) {
        keys.addElement(new int[] {gameKey(keyCode), 0});
    }

    /** Digits, star, pound and the soft keys stay as they are; other keys become their game action. */
    int gameKey(int keyCode) {
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND
                || keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        try {
            int action = getGameAction(keyCode);
            return action != 0 ? action : keyCode;
        } catch (IllegalArgumentException e) {
            return keyCode;
        }
    }

    void handleKeys() {
        while (!keys.isEmpty()) {
            int[] key = (int[]) keys.elementAt(0);
            keys.removeElementAt(0);
            if (state == 2 && key[1] == 1) {
                mainScreen.onKey(key[0]);
            } else if (state == 3) {
                if (key[1] == 1) {
                    screen.handleKey(key[0]);
                } else {
                    dispatchMidKey(key[0]);
                }
            } else if (state == 4 && key[1] == 1) {
                screen.handleKeyState(key[0]);
            }
        }
    }

    // ---------- music ----------

    /** Plays the named MIDI file from /music/, looping; null stops the music. */
    void playMusic(String name) {
        if (name == null ? musicName == null : name.equals(musicName)) {
            return;
        }
        musicName = name;
        try {
            if (music != null) {
                music.close();
                music = null;
            }
            if (name != null) {
                InputStream in = getClass().getResourceAsStream("/music/" + name);
                music = Manager.createPlayer(in, "audio/midi");
                music.setLoopCount(-1);
                music.start();
            }
        } catch (Exception e) {
            System.out.println("music: " + e);
        }
    }
}
