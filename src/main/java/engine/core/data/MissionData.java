package engine.core.data;

import java.io.IOException;

import engine.core.task.TaskManager;
import engine.map.DataReader;

/**
 * The mission table: the goals shown on the mission page and the story events that fire when the
 * hero reaches a tile or talks to an NPC.
 *
 * File format (/mission.dat, plain UTF-8 read with DataReader: blank lines and '#' lines
 * skipped), three lines a mission:
 *
 *   id channel state level tileX tileY npcId script label
 *   title
 *   description
 *
 *   id           the mission number (script command 17 n, GameScreen2.loadMission(n)).
 *   channel      the story line the mission belongs to (0 is the main story, the only one the
 *                game uses). Each channel has its own current mission (the one getTitle and
 *                getDescription show) and its own started mission (the one clearMission ends);
 *                the lookups search one channel.
 *   state        the state at the start of a game: 1 armed (its trigger fires), 2 done (it never
 *                fires). While it runs a mission also has state 0, started: a lookup found it and
 *                clearMission has not yet ended it (it still fires; resetMission makes it armed).
 *   level        the level the trigger is on, -1 for a mission without a trigger.
 *   tileX tileY  the trigger tile (with npcId -1), or -1 -1.
 *   npcId        the NPC whose talk triggers it, or -1.
 *   script label the script file and the label its trigger runs, "-" for none.
 *   title, description  the whole line each; "#r" breaks a line of the description.
 *
 * A trigger fires once: clearMission marks the mission done and adds its id to the finished
 * tasks (TaskManager). Missions are read once per path and keep their states for the run;
 * resetMission(i) puts mission i back to the state its line gives.
 */
public class MissionData {

    private static final int STARTED = 0;
    private static final int DONE = 2;

    private static String loadedPath;
    private static int[] ids = new int[0];
    private static int[] channels;
    private static int[] states;
    private static int[] firstStates;
    private static int[] levels;
    private static int[] tileXs;
    private static int[] tileYs;
    private static int[] npcIds;
    private static String[] scripts;
    private static String[] labels;
    private static String[] titles;
    private static String[] descriptions;
    /** Per channel: the table index of the current mission and of the started one, or -1. */
    private static int[] currentMission = new int[0];
    private static int[] startedMission = new int[0];

    /** Reads the table at path unless it is the one read already, then selects mission. */
    public static void load(String path, int mission) {
        if (!path.equals(loadedPath)) {
            try {
                read(path);
                loadedPath = path;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        select(mission);
    }

    /** Makes mission the current one of its channel. */
    public static void select(int mission) {
        int i = indexOf(mission);
        if (i < 0) {
            System.out.println("no mission " + mission);
            return;
        }
        currentMission[channels[i]] = i;
    }

    /** The title of the channel's current mission, "" when there is none. */
    public static String getTitle(int channel) {
        int i = slot(currentMission, channel);
        return i < 0 ? "" : titles[i];
    }

    public static String getDescription(int channel) {
        int i = slot(currentMission, channel);
        return i < 0 ? "" : descriptions[i];
    }

    /** The id of the channel's armed mission triggered at that tile of that level, or -1. */
    public static int findMission(int level, int channel, int tileX, int tileY) {
        for (int i = 0; i < ids.length; i++) {
            if (channels[i] == channel && levels[i] == level && npcIds[i] < 0
                    && tileXs[i] == tileX && tileYs[i] == tileY && states[i] != DONE) {
                return start(i);
            }
        }
        return -1;
    }

    /** The id of the channel's armed mission of that NPC on that level, or -1. */
    public static int matchNpcMission(int channel, int level, int npcId) {
        for (int i = 0; i < ids.length; i++) {
            if (channels[i] == channel && levels[i] == level && npcId >= 0 && npcIds[i] == npcId
                    && states[i] != DONE) {
                return start(i);
            }
        }
        return -1;
    }

    /** The id of an armed mission of that NPC, the one just matched first, or -1. */
    public static int findNpcMission(int npcId) {
        int found = -1;
        for (int i = 0; i < ids.length; i++) {
            if (npcId >= 0 && npcIds[i] == npcId && states[i] != DONE
                    && (found < 0 || states[i] == STARTED && states[found] != STARTED)) {
                found = i;
            }
        }
        return found < 0 ? -1 : start(found);
    }

    /** The script file the mission's trigger runs. */
    public static String missionScript(int mission) {
        int i = indexOf(mission);
        return i < 0 ? "" : scripts[i];
    }

    /** The label in that file. */
    public static String missionLabel(int mission) {
        int i = indexOf(mission);
        return i < 0 ? "" : labels[i];
    }

    /** Ends the channel's started mission: it is done and its task is recorded. */
    public static void clearMission(int channel) {
        int i = slot(startedMission, channel);
        if (i < 0) {
            return;
        }
        states[i] = DONE;
        startedMission[channel] = -1;
        TaskManager.add(ids[i]);
    }

    public static int missionCount() {
        return ids.length;
    }

    /** The state of the i-th mission of the table (0 started, 1 armed, 2 done). */
    public static int missionState(int i) {
        return states[i];
    }

    /** Puts the i-th mission of the table back to the state its line gives. */
    public static void resetMission(int i) {
        states[i] = firstStates[i];
        if (startedMission[channels[i]] == i) {
            startedMission[channels[i]] = -1;
        }
    }

    /** The id of the channel's current mission, or -1 (a save keeps it). */
    public static int currentId(int channel) {
        int i = slot(currentMission, channel);
        return i < 0 ? -1 : ids[i];
    }

    /** Gives the i-th mission the state a save holds; a started one is its channel's started mission again. */
    public static void restoreMission(int i, int state) {
        states[i] = state;
        if (state == STARTED) {
            startedMission[channels[i]] = i;
        }
    }

    private static int start(int i) {
        states[i] = STARTED;
        startedMission[channels[i]] = i;
        return ids[i];
    }

    private static int slot(int[] perChannel, int channel) {
        return channel < 0 || channel >= perChannel.length ? -1 : perChannel[channel];
    }

    private static int indexOf(int mission) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == mission) {
                return i;
            }
        }
        return -1;
    }

    private static void read(String path) throws IOException {
        String[] lines = DataReader.readLines(path);
        if (lines.length % 3 != 0) {
            throw new IOException(path + ": three lines a mission expected");
        }
        int count = lines.length / 3;
        int[] newIds = new int[count];
        int[] newChannels = new int[count];
        int[] newStates = new int[count];
        int[] newLevels = new int[count];
        int[] newTileXs = new int[count];
        int[] newTileYs = new int[count];
        int[] newNpcIds = new int[count];
        String[] newScripts = new String[count];
        String[] newLabels = new String[count];
        String[] newTitles = new String[count];
        String[] newDescriptions = new String[count];
        int channelCount = 1;
        for (int i = 0; i < count; i++) {
            String[] parts = DataReader.split(lines[i * 3]);
            if (parts.length != 9) {
                throw new IOException(path + ": bad mission line: " + lines[i * 3]);
            }
            try {
                newIds[i] = Integer.parseInt(parts[0]);
                newChannels[i] = Integer.parseInt(parts[1]);
                newStates[i] = Integer.parseInt(parts[2]);
                newLevels[i] = Integer.parseInt(parts[3]);
                newTileXs[i] = Integer.parseInt(parts[4]);
                newTileYs[i] = Integer.parseInt(parts[5]);
                newNpcIds[i] = Integer.parseInt(parts[6]);
            } catch (NumberFormatException ex) {
                throw new IOException(path + ": bad mission line: " + lines[i * 3]);
            }
            if (newChannels[i] < 0) {
                throw new IOException(path + ": bad channel: " + lines[i * 3]);
            }
            newScripts[i] = parts[7].equals("-") ? "" : parts[7];
            newLabels[i] = parts[8].equals("-") ? "" : parts[8];
            newTitles[i] = lines[i * 3 + 1];
            newDescriptions[i] = lines[i * 3 + 2];
            if (newChannels[i] >= channelCount) {
                channelCount = newChannels[i] + 1;
            }
        }
        ids = newIds;
        channels = newChannels;
        states = newStates;
        firstStates = new int[count];
        System.arraycopy(newStates, 0, firstStates, 0, count);
        levels = newLevels;
        tileXs = newTileXs;
        tileYs = newTileYs;
        npcIds = newNpcIds;
        scripts = newScripts;
        labels = newLabels;
        titles = newTitles;
        descriptions = newDescriptions;
        currentMission = new int[channelCount];
        startedMission = new int[channelCount];
        for (int c = 0; c < channelCount; c++) {
            currentMission[c] = -1;
            startedMission[c] = -1;
        }
    }
}
