package engine.core.script;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import engine.map.DataReader;

/**
 * Runs the cutscene scripts: it loads a script file, starts a labelled sequence and, on every
 * tick, hands the current line to its Listener.
 *
 * Script files: load(name) reads the resource "/script/" + name + ".txt" (plain UTF-8, read with
 * DataReader.readLines: every line trimmed, blank lines and lines starting with '#' skipped).
 * Each remaining line is one of:
 *
 *   @label                         starts the sequence named label. A sequence runs to the next
 *                                  '@' line or the end of the file.
 *   id arg arg ...                 a command: listener.runCommand(id), with the arguments
 *                                  readable through argInt(i) and argString(i), i from 0.
 *   until query value arg arg ...  waits until listener.queryValue(query) returns value; the
 *                                  arguments after value are readable the same way while it asks
 *                                  (e.g. "until 15 1 3 0": until the hero plays action 1).
 *
 * Arguments are separated by spaces or tabs. An argument is a number, a word, or text between
 * double quotes, which may hold spaces and runs to the next '"' (there is no escape: write the
 * full-width quotes inside text). argInt gives a number argument (0 for any other), argString
 * the text of any argument; an argument past the last is 0 or "". For example:
 *
 *   @t_demo
 *   11 0 0 0 "师兄，等等我！"
 *   19 2
 *   10
 *
 * A command comes after a label; a label is named once a file; a line that breaks these rules
 * makes load throw an IOException naming it.
 *
 * Running: run/runLabel start a sequence of the current file at once, in place of the one that
 * runs, unless that one has not run a line yet: then the new one is queued after it, as post
 * does; post queues one to start when the current sequence ends (or at once when none runs). A
 * sequence ends when endSequence() is called (the listener's "end" command) or when it runs past its
 * last line. Each tick runs lines while they finish at once: a line whose call returns false
 * stays current and is called again on the next tick.
 *
 * Constructor: SceneHost(listener, enabled, queueSize, cacheSize, linesPerTick):
 *   enabled       whether ticks run lines from the start; setEnabled switches it (a paused host
 *                 keeps its place), and run, runLabel and post switch it on.
 *   queueSize     the most labels post keeps waiting; one posted past it is dropped.
 *   cacheSize     the most script files kept parsed, so loading a recent name again reads
 *                 nothing.
 *   linesPerTick  the most lines one tick runs.
 * GameScreen2 builds it as new SceneHost(this, false, 3, 6, 6): off until a sequence starts, three
 * posted labels, six files kept, six lines a tick.
 */
public class SceneHost {

    private static final byte LINE_LABEL = 0;
    private static final byte LINE_COMMAND = 1;
    private static final byte LINE_UNTIL = 2;

    private Listener listener;
    private boolean enabled;
    private int queueSize;
    private int cacheSize;
    private int linesPerTick;

    /** Parsed files by name, and their names from the least to the most recently loaded. */
    private Hashtable files = new Hashtable();
    private Vector fileOrder = new Vector();
    /** The file labels are looked up in. */
    private Script file;

    /** The running sequence: its file (null when none runs) and its current line. */
    private Script sequenceFile;
    private int line;
    /** Counts sequence starts and ends, so tick sees when a call replaced or ended its sequence. */
    private int generation;
    /** Whether the running sequence has run no line yet. */
    private boolean fresh;

    /** Posted sequences waiting: their files and first lines (Integer). */
    private Vector postedFiles = new Vector();
    private Vector postedLines = new Vector();

    /** The arguments of the line being run. */
    private String[] argTexts;
    private int[] argNumbers;

    public SceneHost(Listener listener, boolean enabled, int queueSize, int cacheSize, int linesPerTick) {
        this.listener = listener;
        this.enabled = enabled;
        this.queueSize = queueSize;
        this.cacheSize = cacheSize < 1 ? 1 : cacheSize;
        this.linesPerTick = linesPerTick < 1 ? 1 : linesPerTick;
    }

    /** Makes script file name (e.g. "npcsay") the current one; a running sequence goes on. */
    public void load(String name) throws IOException {
        Script loaded = (Script) this.files.get(name);
        if (loaded == null) {
            loaded = parse(name, DataReader.readLines("/script/" + name + ".txt"));
            this.files.put(name, loaded);
        } else {
            this.fileOrder.removeElement(name);
        }
        this.fileOrder.addElement(name);
        if (this.fileOrder.size() > this.cacheSize) {
            this.files.remove(this.fileOrder.elementAt(0));
            this.fileOrder.removeElementAt(0);
        }
        this.file = loaded;
    }

    public void run(String label) {
        this.runLabel(label);
    }

    /**
     * Starts sequence label of the current file now, in place of the one that runs; after one
     * that has not run a line yet (two starts in one frame), once it ends.
     */
    public void runLabel(String label) {
        if (this.sequenceFile != null && this.fresh) {
            this.post(label);
            return;
        }
        int start = this.findLabel(label);
        if (start < 0) {
            return;
        }
        this.startSequence(this.file, start);
        this.enabled = true;
    }

    /** Starts sequence label when the current one ends, or now if none runs. */
    public void post(String label) {
        int start = this.findLabel(label);
        if (start < 0) {
            return;
        }
        if (this.sequenceFile == null) {
            this.startSequence(this.file, start);
        } else if (this.postedFiles.size() < this.queueSize) {
            this.postedFiles.addElement(this.file);
            this.postedLines.addElement(new Integer(start));
        } else {
            System.out.println("script queue full, dropped: " + label);
        }
        this.enabled = true;
    }

    /** Ends the running sequence, so the next posted one starts. */
    public void endSequence() {
        this.sequenceFile = null;
        this.generation++;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Forgets every file, the running sequence and the posted ones, and switches ticks off. */
    public void release() {
        this.files.clear();
        this.fileOrder.removeAllElements();
        this.file = null;
        this.sequenceFile = null;
        this.postedFiles.removeAllElements();
        this.postedLines.removeAllElements();
        this.argTexts = null;
        this.argNumbers = null;
        this.enabled = false;
    }

    /** Runs the current line, and the lines after it while they finish at once; once a frame. */
    public void tick() {
        int ran = 0;
        while (this.enabled && ran < this.linesPerTick) {
            if (this.sequenceFile == null) {
                if (this.postedFiles.isEmpty()) {
                    return;
                }
                Script next = (Script) this.postedFiles.elementAt(0);
                int start = ((Integer) this.postedLines.elementAt(0)).intValue();
                this.postedFiles.removeElementAt(0);
                this.postedLines.removeElementAt(0);
                this.startSequence(next, start);
            }
            Script script = this.sequenceFile;
            int at = this.line;
            if (at >= script.kinds.length || script.kinds[at] == LINE_LABEL) {
                this.endSequence();
                continue;
            }
            int started = this.generation;
            this.argTexts = script.texts[at];
            this.argNumbers = script.numbers[at];
            boolean done;
            if (script.kinds[at] == LINE_UNTIL) {
                done = this.listener.queryValue(script.ids[at]) == script.values[at];
            } else {
                done = this.listener.runCommand(script.ids[at]);
            }
            ran++;
            this.fresh = false;
            if (!done) {
                return;
            }
            if (started == this.generation) {
                this.line++;
            }
        }
    }

    /** Number argument i of the line being run; 0 for text or past the last argument. */
    public int argInt(int i) {
        if (this.argNumbers == null || i < 0 || i >= this.argNumbers.length) {
            return 0;
        }
        return this.argNumbers[i];
    }

    /** Argument i of the line being run as text; "" past the last argument. */
    public String argString(int i) {
        if (this.argTexts == null || i < 0 || i >= this.argTexts.length) {
            return "";
        }
        return this.argTexts[i];
    }

    public int queryInt(int i) {
        return this.argInt(i);
    }

    public String queryString(int i) {
        return this.argString(i);
    }

    private void startSequence(Script script, int labelLine) {
        this.sequenceFile = script;
        this.line = labelLine + 1;
        this.generation++;
        this.fresh = true;
    }

    /** The line of label in the current file, or -1 (reported). */
    private int findLabel(String label) {
        Integer at = this.file == null ? null : (Integer) this.file.labels.get(label);
        if (at == null) {
            System.out.println("script label not found: " + label);
            return -1;
        }
        return at.intValue();
    }

    private static Script parse(String name, String[] lines) throws IOException {
        Script script = new Script(lines.length);
        for (int i = 0; i < lines.length; i++) {
            String text = lines[i];
            if (text.charAt(0) == '@') {
                String label = text.substring(1).trim();
                if (label.length() == 0 || script.labels.containsKey(label)) {
                    throw new IOException("script " + name + ": bad label: " + text);
                }
                script.labels.put(label, new Integer(i));
                script.kinds[i] = LINE_LABEL;
                continue;
            }
            if (script.labels.isEmpty()) {
                throw new IOException("script " + name + ": command before any label: " + text);
            }
            String[] parts = tokens(name, text);
            int first = 1;
            try {
                if (parts[0].equals("until")) {
                    if (parts.length < 3) {
                        throw new IOException("script " + name + ": until needs a query and a value: " + text);
                    }
                    script.kinds[i] = LINE_UNTIL;
                    script.ids[i] = Integer.parseInt(parts[1]);
                    script.values[i] = Integer.parseInt(parts[2]);
                    first = 3;
                } else {
                    script.kinds[i] = LINE_COMMAND;
                    script.ids[i] = Integer.parseInt(parts[0]);
                }
            } catch (NumberFormatException ex) {
                throw new IOException("script " + name + ": not a number in: " + text);
            }
            String[] args = new String[parts.length - first];
            int[] numbers = new int[args.length];
            for (int k = 0; k < args.length; k++) {
                args[k] = parts[first + k];
                try {
                    numbers[k] = Integer.parseInt(args[k]);
                } catch (NumberFormatException ex) {
                    numbers[k] = 0;
                }
            }
            script.texts[i] = args;
            script.numbers[i] = numbers;
        }
        return script;
    }

    /** Splits a line as DataReader.split does, keeping each "quoted text" as one part. */
    private static String[] tokens(String name, String text) throws IOException {
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            int quote = text.indexOf('"', start);
            String[] words = DataReader.split(quote < 0 ? text.substring(start) : text.substring(start, quote));
            for (int k = 0; k < words.length; k++) {
                parts.addElement(words[k]);
            }
            if (quote < 0) {
                break;
            }
            int close = text.indexOf('"', quote + 1);
            if (close < 0) {
                throw new IOException("script " + name + ": unclosed quote: " + text);
            }
            parts.addElement(text.substring(quote + 1, close));
            start = close + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** One parsed script file: per line its kind, id, until value and arguments. */
    private static class Script {
        byte[] kinds;
        int[] ids;
        int[] values;
        String[][] texts;
        int[][] numbers;
        Hashtable labels = new Hashtable();

        Script(int lineCount) {
            this.kinds = new byte[lineCount];
            this.ids = new int[lineCount];
            this.values = new int[lineCount];
            this.texts = new String[lineCount][];
            this.numbers = new int[lineCount][];
        }
    }
}
