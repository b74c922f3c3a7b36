package engine.core.script;

/**
 * What a SceneHost hands the lines of a running script to (GameScreen2).
 */
public interface Listener {

    /**
     * Runs script command cmdId; its arguments are read from the host with argInt(i) and
     * argString(i). Returns true when the step is done, so the next line becomes current, and
     * false to be called again with the same command on the next tick.
     */
    boolean runCommand(int cmdId);

    /**
     * Answers value id for an "until" line, whose arguments are read from the host the same way.
     */
    int queryValue(int id);
}
