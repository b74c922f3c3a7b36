package engine.core.task;

import java.util.Vector;

/**
 * The story tasks finished so far (task ids 0 to 15), in the order they were finished. The last
 * one decides which exits of a level are open (GameScreen.updateTaskKeys). A mission adds its task
 * when it is cleared; the save store adds them back in order on restore.
 *
 * init(capacity, initialSize, growth): capacity is the most tasks the list holds (a task past it
 * is not taken); initialSize and growth size the store as in Vector(initialSize, growth):
 * initialSize tasks of room at first, growing by growth at a time.
 */
public class TaskManager {

    private static Vector tasks = new Vector();
    private static int capacity;

    public static void init(int capacity, int initialSize, int growth) {
        TaskManager.capacity = capacity;
        tasks = new Vector(initialSize, growth);
    }

    /** Forgets every task. */
    public static void reset() {
        tasks.removeAllElements();
    }

    public static int count() {
        return tasks.size();
    }

    /** The i-th task finished, from 0. */
    public static int taskAt(int i) {
        return ((Integer) tasks.elementAt(i)).intValue();
    }

    /** Records a finished task; one already in the list stays where it is. */
    public static void add(int task) {
        Integer id = new Integer(task);
        if (!tasks.contains(id) && tasks.size() < capacity) {
            tasks.addElement(id);
        }
    }
}
