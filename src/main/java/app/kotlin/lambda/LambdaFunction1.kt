package app.kotlin.lambda

import app.kotlin.core.Unit
import app.ranges.IntRange
import kotlinx.coroutines.sync.h_2

class LambdaFunction1(val kind: Int, val captured: Any) : Function1<Any?, Any> {

    override fun invoke(p1: Any?): Any {
        return when (kind) {
            // A collection that contains itself prints a marker instead of recursing forever.
            0 -> if(p1 === captured) "(this Collection)" else p1.toString()
            1 -> { (captured as h_2).b(); Unit }
            else -> (p1 as IntRange).let {
                (captured as String).subSequence(it.first, it.last + 1).toString()
            }
        }
    }
}
