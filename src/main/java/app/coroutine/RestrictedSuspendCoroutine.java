/*
 * Base for coroutine continuations that must run with EmptyCoroutineContext. The constructor
 * rejects a non-null completion whose context is anything else, and getContext always reports the
 * empty context.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class RestrictedSuspendCoroutine extends ContinuationImpl {
	public RestrictedSuspendCoroutine(Continuation continuation) {
		super(continuation);
		if (continuation != null && continuation.getContext() != EmptyCoroutineContext.INSTANCE) {
			throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
		}
	}

	@Override
	public CoroutineContext getContext() {
		return EmptyCoroutineContext.INSTANCE;
	}
}
