/*
 * A serializable pair of untyped values, printed as "(first, second)".
 */
package app.kotlin.core

import java.io.Serializable

data class Pair2(val first: Any?, val second: Any?) : Serializable {

    override fun toString(): String {
        return "($first, $second)"
    }
}
