package app.task.model;

/**
 * One queued unit of work handed to TaskQueue.handleTask. Its only caller (MultiTaskRunnable's
 * default action) is never constructed in the app, so no field of it is read anywhere.
 */
public class TaskItem {
}
