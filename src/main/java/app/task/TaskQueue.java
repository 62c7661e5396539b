/*
 * Appends task items to a list under the instance lock.
 */
package app.task;

import java.util.LinkedList;

import app.task.model.TaskItem;

/**
 * Keeps the task items handed to it in arrival order. Its only caller (MultiTaskRunnable's default
 * action) is never constructed in the app.
 */
public class TaskQueue {
    /**
     * The single-type import makes this app.task.model.TaskItem, not the app.task.TaskItem of the
     * same package.
     */
    private final LinkedList<TaskItem> items = new LinkedList<>();

    /**
     * synchronized, so concurrent callers cannot corrupt the LinkedList.
     */
    public synchronized void handleTask(TaskItem item) {
        this.items.add(item);
    }
}
