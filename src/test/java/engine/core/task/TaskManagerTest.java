/*
 * Checks that TaskManager.add keeps each task id once in the order first added, and that reset
 * empties it: adding 0, 3, 0, 1 leaves 0, 3, 1.
 */
package engine.core.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TaskManagerTest {

    @Test
    public void keepsFinishedTasksInOrderOnce() {
        TaskManager.init(80, 2, 2);
        TaskManager.add(0);
        TaskManager.add(3);
        TaskManager.add(0);
        TaskManager.add(1);
        assertEquals(3, TaskManager.count());
        assertEquals(1, TaskManager.taskAt(2));
        TaskManager.reset();
        assertEquals(0, TaskManager.count());
    }
}
