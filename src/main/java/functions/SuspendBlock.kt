/*
 * Functional interface that lets a suspending lambda be passed wherever a flow body is needed.
 */
package functions

import app.coroutines.FlowScope

/**
 * A suspending block that emits into a FlowScope (the body of a flow built by AnimationCacheLoader).
 */
fun interface SuspendBlock {
    suspend fun invoke(scope: FlowScope)
}
