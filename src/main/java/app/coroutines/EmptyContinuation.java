package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Continuation with an empty context that ignores any result it is resumed with.
 */
public final class EmptyContinuation implements Continuation {

    /**
     * Stateless, so one shared instance serves every caller.
     */
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();

    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    /**
     * Values and failures alike are dropped.
     */
    @Override
    public void resumeWith(Object result) {
    }
}
