/*
 * Pairs a coroutine context with a throwable; fold, get, minusKey and plus all forward unchanged
 * to left, so failure never changes a lookup and is reachable only through its field.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Context that carries a throwable and delegates every operation to the wrapped context.
 */
public final class CombinedContext implements CoroutineContext {

    public final CoroutineContext left;
    public final Throwable failure;

    public CombinedContext(CoroutineContext left, Throwable failure) {
        this.failure = failure;
        this.left = left;
    }

    @Override
    public Object fold(Object r, Function2 operation) {
        return left.fold(r, operation);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return left.get(key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return left.minusKey(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // Returns left's result, so the new context drops failure; minusKey behaves the same way.
        return left.plus(context);
    }
}
