/*
 * The test class is the Listener of a SceneHost running the script host_test: runCommand and
 * queryValue append to log, so each test compares the exact order of calls. command5Waits makes
 * command 5 report unfinished once, and command 10 calls endSequence.
 */
package engine.core.script;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class SceneHostTest implements Listener {

    private SceneHost host;
    private StringBuffer log = new StringBuffer();
    private int answer;
    private boolean command5Waits = true;

    /** Logs each call; command 5 is unfinished on its first call; command 10 ends the sequence. */
    public boolean runCommand(int cmdId) {
        log.append(cmdId).append(' ');
        if (cmdId == 5 && command5Waits) {
            command5Waits = false;
            return false;
        }
        if (cmdId == 10) {
            host.endSequence();
        }
        return true;
    }

    public int queryValue(int id) {
        log.append('q').append(id).append(host.argInt(0)).append(' ');
        return answer;
    }

    @Before
    public void setUp() throws Exception {
        host = new SceneHost(this, false, 3, 6, 1);
        host.load("host_test");
    }

    @Test
    public void runsLinesWithArgumentsAndRepeatsUnfinishedOnes() {
        // After the first tick the argument slots hold the last command's arguments: int 7 first,
        // string slots keep inner spacing, and an absent one reads as empty.
        host.run("first");
        host.tick();
        assertEquals(7, host.argInt(0));
        assertEquals(0, host.argInt(1));
        assertEquals("word", host.argString(1));
        assertEquals("two  words", host.argString(2));
        assertEquals("", host.argString(3));
        host.tick();
        host.tick();
        host.tick();
        answer = 4;
        host.tick();
        host.tick();
        host.tick();
        // Command 5 is logged twice because it returned false once; the query is logged on two
        // ticks while answer is 0, then on a third after answer becomes 4, followed by command 10,
        // and the last two ticks log nothing.
        assertEquals("5 5 q153 q153 q153 10 ", log.toString());
    }

    @Test
    public void postedLabelsRunAfterTheCurrentSequenceEnds() throws Exception {
        host = new SceneHost(this, false, 3, 6, 6);
        host.load("host_test");
        host.post("second");
        host.post("first");
        host.post("second");
        answer = 4;
        for (int i = 0; i < 5; i++) {
            host.tick();
        }
        // Posted labels run in posting order, duplicates included (second, first, second), each
        // starting only after command 10 ends the sequence before it.
        assertEquals("6 10 5 5 q153 10 6 10 ", log.toString());
    }
}
