/*
 * Passes every emitted value straight to the downstream collector while open; releaseIntercepted
 * closes it for good.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * The collector a flow body emits into: each value goes on to the downstream collector.
 * releaseIntercepted ends the scope; after it, emit is refused.
 */
class FlowScope(
    @JvmField val collector: FlowCollector<Any?>,
    @JvmField val collectContext: CoroutineContext
) : FlowCollector<Any?> {
    private var released = false

    override suspend fun emit(value: Any?) {
        // check throws IllegalStateException, so an emit after release fails at once instead of
        // reaching the collector.
        check(!released) { "Flow scope is released" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
