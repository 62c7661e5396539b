/*
 * Shared state for delayed flushes: the handler and the tasks waiting for it.
 */
package cache;

import android.os.Handler;
import android.util.SparseArray;

/**
 * The handler that runs delayed event flushes. Until a handler is set, work is parked in
 * pendingTasks by message id. Lock on the instance.
 */
public final class HandlerGroup {
    public static final int TYPE = 1;
    public Handler handler;
    /**
     * SparseArray keeps one entry per id, so parking a second task under the same id replaces the
     * first.
     */
    public final SparseArray<Object> pendingTasks = new SparseArray<>();
}
