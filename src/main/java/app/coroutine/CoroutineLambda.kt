/*
 * Lets a lambda serve as a suspend block whose only input is the flow scope it emits into.
 */
package app.coroutine

import app.coroutines.FlowScope
import functions.SuspendBlock

/**
 * A flow body written as a lambda: AnimationCacheLoader type 5 runs it in collect.
 */
abstract class CoroutineLambda : SuspendBlock {
    abstract override suspend fun invoke(scope: FlowScope)
}
