import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import engine.core.data.MissionData;
import engine.core.task.TaskManager;

/**
 * The save store, on the phone's record store "save". Record 1 is the game (save slot 0), record 2
 * the purchases. The game record holds: the number of saves, the level, the entry, the hero's
 * tile and facing, his counters and ring, the game's stat counters, the bag, the finished tasks,
 * the mission page's title and description, the current mission and each mission's state. The
 * purchase record holds the full-version flag and the shop state.
 */
public class Hud {

    static final String STORE = "save";
    static final int PURCHASES = 2;

    GameContext context;

    public Hud(GameContext context) {
        this.context = context;
    }

    /** Saves the game in save slot n. */
    public void save(int n) {
        GameScreen screen = context.screen;
        PlayerActor player = context.player;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            DataInputStream old = read(n + 1);
            out.writeInt(old == null ? 1 : old.readInt() + 1);
            out.writeByte(screen.levelId);
            out.writeByte(screen.lastLevelId);
            out.writeByte(player.getX(0) / FrameDrawer.tileSize);
            out.writeByte(player.getY(0) / FrameDrawer.tileSize);
            out.writeByte(player.facing);
            writeInts(out, player.counters);
            out.write(player.ringSlots);
            writeInts(out, screen.statCounters);
            out.writeInt(screen.recipeBook.getCount());
            for (int i = 0; i < screen.recipeBook.getCount(); i++) {
                out.writeInt(screen.recipeBook.itemAt(i));
                out.writeInt(screen.recipeBook.countAt(i));
            }
            out.writeInt(TaskManager.count());
            for (int i = 0; i < TaskManager.count(); i++) {
                out.writeInt(TaskManager.taskAt(i));
            }
            out.writeUTF(screen.missionTexts[0]);
            out.writeUTF(screen.missionTexts[1]);
            out.writeInt(MissionData.currentId(0));
            out.writeInt(MissionData.missionCount());
            for (int i = 0; i < MissionData.missionCount(); i++) {
                out.writeByte(MissionData.missionState(i));
            }
            write(n + 1, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Restores save slot n into a game being set up (GameScreen.initLevel, before the hero is placed). */
    public void restore(int n) {
        GameScreen screen = context.screen;
        PlayerActor player = context.player;
        try {
            DataInputStream in = read(n + 1);
            if (in == null) {
                return;
            }
            in.readInt();
            screen.levelId = in.readByte();
            screen.lastLevelId = in.readByte();
            screen.playerTileX = in.readByte();
            screen.playerTileY = in.readByte();
            player.facing = in.readByte();
            readInts(in, player.counters);
            in.readFully(player.ringSlots);
            readInts(in, screen.statCounters);
            screen.recipeBook.release();
            for (int i = in.readInt(); i > 0; i--) {
                screen.recipeBook.add(in.readInt(), in.readInt());
            }
            TaskManager.reset();
            for (int i = in.readInt(); i > 0; i--) {
                TaskManager.add(in.readInt());
            }
            screen.missionTexts[0] = in.readUTF();
            screen.missionTexts[1] = in.readUTF();
            MissionData.load("/mission.dat", in.readInt());
            int missions = in.readInt();
            for (int i = 0; i < missions; i++) {
                MissionData.restoreMission(i, in.readByte());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes record n of the store from the game: 1 the game (as save(0)), 2 the purchases. */
    public void open(int n) {
        if (n != PURCHASES) {
            save(n - 1);
            return;
        }
        try {
            write(PURCHASES, new byte[] {context.screen.hasFullVersion, context.screen.shopState});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads record n of the store into the game: 1 the game (as restore(0)), 2 the purchases. */
    public void setMode(int n) {
        if (n != PURCHASES) {
            restore(n - 1);
            return;
        }
        try {
            DataInputStream in = read(PURCHASES);
            if (in != null) {
                context.screen.hasFullVersion = in.readByte();
                context.screen.shopState = in.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sets context.progress to the number of saves of the game, at most limit (0: no save). */
    public void load(int limit) {
        context.progress = 0;
        try {
            DataInputStream in = read(1);
            if (in != null) {
                context.progress = Math.min(in.readInt(), limit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    static void readInts(DataInputStream in, int[] values) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int value = in.readInt();
            if (i < values.length) {
                values[i] = value;
            }
        }
    }

    /** Record id's bytes, or null when it holds nothing yet. */
    static DataInputStream read(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            if (store.getNextRecordID() <= id || store.getRecordSize(id) == 0) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } finally {
            store.closeRecordStore();
        }
    }

    static void write(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            while (store.getNextRecordID() <= id) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }
}
