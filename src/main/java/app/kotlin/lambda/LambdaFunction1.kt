/*
 * Dispatches on kind. Kind 0 renders an element, printing "(this Collection)" when the element is
 * the captured object itself. Kind 1 releases the captured semaphore. Any other kind cuts the
 * captured string by an inclusive range, so 2..4 yields characters 2 through 4.
 */
package app.kotlin.lambda

import kotlin.Unit
import kotlin.ranges.IntRange
import kotlinx.coroutines.sync.Semaphore

class LambdaFunction1(val kind: Int, val captured: Any) : Function1<Any?, Any> {

    override fun invoke(p1: Any?): Any {
        return when (kind) {
            0 -> if(p1 === captured) "(this Collection)" else p1.toString()
            1 -> { (captured as Semaphore).release(); Unit }
            else -> (p1 as IntRange).let {
                (captured as String).subSequence(it.first, it.last + 1).toString()
            }
        }
    }
}
