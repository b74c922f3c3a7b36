import javax.microedition.lcdui.Graphics;

/**
 * The title's options page (MainScreen state 7) and exit dialog (state 12).
 *
 * Options page: two rows, back to the menu and quit. Up/down move, confirm picks; handleOptionsKey
 * returns 0 (back to the menu), 1 (open the exit dialog in mode 2) or -1 (stay).
 *
 * Exit dialog, by mode: 0 is the freshly opened dialog from the menu (confirm goes on to mode 1,
 * back returns 0); 1 asks again (confirm returns 1, back sets mode 0 and returns 0); 2 is the
 * dialog opened from the options page (confirm returns 1, back returns 2). Any other key returns
 * -1. MainScreen reads the result together with mode.
 */
public class StoryController {

    public static int mode = 0;

    private static final String[] optionRows = {"\u8fd4\u56de\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
    private static int optionRow = 0;

    /** Clears the whole screen to black and sets white for the text. */
    private static void clear(Graphics g, int width, int height) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
    }

    public static void drawOptions(Graphics g) {
        int width = GameContext.screenWidth;
        int height = GameContext.screenHeight;
        clear(g, width, height);
        g.drawString("\u9009\u9879", width / 2, 10, 17);
        int lineHeight = g.getFont().getHeight();
        for (int i = 0; i < optionRows.length; i++) {
            int y = height / 2 - 30 + i * 30;
            if (i == optionRow) {
                g.drawRect(width / 2 - 50, y - 4, 100, lineHeight + 8);
            }
            g.drawString(optionRows[i], width / 2, y, 17);
        }
        drawSoftKeys(g, width, height);
    }

    public static int handleOptionsKey(int key, int confirmKey, int backKey, int fireKey, int fiveKey, CMidlet midlet) {
        if (key == 50 || key == 1) {
            if (optionRow > 0) {
                optionRow--;
            }
        } else if (key == 56 || key == 6) {
            if (optionRow < optionRows.length - 1) {
                optionRow++;
            }
        } else if (key == confirmKey || key == fireKey || key == fiveKey) {
            int picked = optionRow;
            optionRow = 0;
            return picked;
        } else if (key == backKey) {
            optionRow = 0;
            return 0;
        }
        return -1;
    }

    public static void drawExitDialog(Graphics g) {
        int width = GameContext.screenWidth;
        int height = GameContext.screenHeight;
        clear(g, width, height);
        if (mode == 1) {
            g.drawString("\u771f\u7684\u8981\u9000\u51fa\u5417\uff1f", width / 2, height / 2 - 10, 17);
        } else {
            g.drawString("\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", width / 2, height / 2 - 10, 17);
        }
        drawSoftKeys(g, width, height);
    }

    public static int handleExitKey(int key, int confirmKey, int backKey, int fireKey, int fiveKey, CMidlet midlet) {
        boolean confirm = key == confirmKey || key == fireKey || key == fiveKey;
        if (mode == 0) {
            if (confirm) {
                mode = 1;
            } else if (key == backKey) {
                return 0;
            }
        } else if (mode == 1) {
            if (confirm) {
                return 1;
            }
            if (key == backKey) {
                mode = 0;
                return 0;
            }
        } else if (mode == 2) {
            if (confirm) {
                return 1;
            }
            if (key == backKey) {
                return 2;
            }
        }
        return -1;
    }

    /** Anchor 36 is BOTTOM|LEFT and 40 BOTTOM|RIGHT: the two labels in the lower corners. */
    private static void drawSoftKeys(Graphics g, int width, int height) {
        g.drawString("\u786e\u5b9a", 0, height, 36);
        g.drawString("\u8fd4\u56de", width, height, 40);
    }
}
