import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.map.DataReader;

import stubs.SmsBilling;

/**
 * The confirm screen's purchase dialog (context.messageBox). A purchase is one SMS to the
 * operator's billing service; here that service is the stand-in stubs.SmsBilling, which always
 * answers unpaid.
 *
 * Purchase table /sms.dat (UTF-8 text, read with DataReader.readLines: '#' comments and blank
 * lines are skipped): one purchase a line, line n is purchase n, in the form
 *   code price description
 * code is the SMS code sent to the billing service, price the charge in yuan, and description
 * the rest of the line ("#r" breaks a line). Purchases: 0 full version, 1 1000 gold, 2 double
 * pickups, 3 revive.
 *
 * Phases: 0 closed; 1 asking (the question, paged by advance/back); phaseAfter (2) sending: the
 * next draw asks the billing service once; 3 the purchase was not made; phaseShow (4) paid, which
 * GameScreen grants and moves on to phaseNext; phaseNext (5) done.
 */
public class MessageBox {

    private static final int CLOSED = 0;
    private static final int ASKING = 1;
    private static final int NOT_MADE = 3;

    private static final int NO_ANSWER = 0;
    private static final int PAID = 1;
    private static final int UNPAID = 2;

    public final int phaseAfter = 2;
    public final int phaseShow = 4;
    public final int phaseNext = 5;
    public int phase = CLOSED;

    /** The billing service each purchase goes to. A test may install its own subclass. */
    static SmsBilling billing = new SmsBilling();

    /** The billing service's answer to the last SMS sent, NO_ANSWER until one is sent. */
    private static int answer = NO_ANSWER;

    private String[] purchases;
    private int purchase;
    private int page;
    private int pageCount = 1;

    /** Clears the last billing answer, so that the sending phase sends again. */
    public static void reset() {
        answer = NO_ANSWER;
    }

    /** The offer text of purchase n, as the confirm screen shows it before asking. */
    public String getText(int n) {
        return field(n, 2) + "#r\u8d44\u8d39\uff1a" + field(n, 1) + "\u5143\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09";
    }

    /** Starts purchase n: the question, from its first page. */
    public void open(int n, int unused) {
        purchase = n;
        phase = ASKING;
        page = 0;
    }

    public void advance() {
        if (page < pageCount - 1) {
            page++;
        }
    }

    public void back() {
        if (page > 0) {
            page--;
        }
    }

    /** Acknowledges that the purchase was not made. */
    public void finish() {
        phase = phaseNext;
    }

    public void close() {
        phase = CLOSED;
        page = 0;
    }

    public void draw(Graphics g) {
        int width = GameContext.screenWidth;
        int height = GameContext.screenHeight;
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int perPage = Math.max(1, (height - 40) / lineHeight);
        Vector lines = wrap(textOf(phase), font, width - 20);
        int first = 0;
        if (phase == ASKING) {
            pageCount = (lines.size() + perPage - 1) / perPage;
            if (page >= pageCount) {
                page = pageCount - 1;
            }
            first = page * perPage;
        }
        g.setColor(16777215);
        for (int i = first; i < lines.size() && i < first + perPage; i++) {
            g.drawString((String) lines.elementAt(i), 10, 10 + (i - first) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (phase == ASKING && pageCount > 1) {
            g.drawString((page + 1) + " / " + pageCount, width / 2, height - 25, 17);
        }
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, as on GameScreen's other screens.
        if (phase != phaseAfter) {
            g.drawString("\u786e\u5b9a", 0, height, 36);
        }
        if (phase == ASKING || phase == NOT_MADE) {
            g.drawString("\u8fd4\u56de", width, height, 40);
        }
        send();
    }

    /**
     * In the sending phase, sends the purchase's code to the billing service once (until reset)
     * and moves on to phaseShow when it was paid, else to NOT_MADE.
     */
    void send() {
        if (phase != phaseAfter) {
            return;
        }
        if (answer == NO_ANSWER) {
            answer = billing.send(field(purchase, 0)) ? PAID : UNPAID;
        }
        phase = answer == PAID ? phaseShow : NOT_MADE;
    }

    private String textOf(int p) {
        if (p == ASKING) {
            return "\u60a8\u5c06\u8d2d\u4e70\uff1a" + field(purchase, 2) + "#r\u8d44\u8d39" + field(purchase, 1)
                    + "\u5143\uff0c\u901a\u8fc7\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u6536\u53d6\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002#r\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f";
        }
        if (p == phaseAfter) {
            return "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u7a0d\u5019\u2026\u2026";
        }
        if (p == NOT_MADE) {
            return "\u8d2d\u4e70\u672a\u6210\u529f\uff0c\u6ca1\u6709\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002";
        }
        if ((p == phaseShow || p == phaseNext) && answer == PAID) {
            return "\u8d2d\u4e70\u6210\u529f\uff01";
        }
        if (p == phaseNext) {
            return "\u672c\u6b21\u8d2d\u4e70\u672a\u5b8c\u6210\uff0c\u6309\u786e\u5b9a\u8fd4\u56de\u6e38\u620f\u3002";
        }
        return "";
    }

    /** Field f of purchase n: 0 code, 1 price, 2 description. */
    private String field(int n, int f) {
        if (purchases == null) {
            try {
                purchases = DataReader.readLines("/sms.dat");
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
        String line = purchases[n];
        String[] parts = DataReader.split(line);
        if (f < 2) {
            return parts[f];
        }
        int start = line.indexOf(parts[1], parts[0].length()) + parts[1].length();
        return line.substring(start).trim();
    }

    /** Breaks text into lines no wider than width, with "#r" as a line break. */
    private static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf("#r", start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end);
            int from = 0;
            for (int i = 1; i <= part.length(); i++) {
                if (i - 1 > from && font.substringWidth(part, from, i - from) > width) {
                    lines.addElement(part.substring(from, i - 1));
                    from = i - 1;
                }
            }
            lines.addElement(part.substring(from));
            start = end + 2;
        }
        return lines;
    }
}
