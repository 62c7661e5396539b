/*
 * Wraps a thrown exception as a serializable value whose equality and hash code follow the wrapped
 * exception.
 */
package app.kotlin.core

import java.io.Serializable

class Failure(val exception: Throwable) : Serializable {

    override fun equals(other: Any?): Boolean {
        return other is Failure && exception == other.exception
    }

    override fun hashCode(): Int {
        return exception.hashCode()
    }

    override fun toString(): String {
        return "Failure($exception)"
    }
}
