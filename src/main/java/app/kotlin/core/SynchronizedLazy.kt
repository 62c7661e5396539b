/*
 * Computes a value on first access under a lock and caches it. A private sentinel marks the
 * uninitialized state, and the volatile field lets later reads skip the lock.
 */
package app.kotlin.core

import java.io.Serializable

class SynchronizedLazy<out T>(initializer: () -> T) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    @Volatile private var _value: Any? = UninitializedValue
    // monitor guarding the one-time initialization
    private val lock = this

    override val value: T
        get() {
            val _v1 = _value

            // Fast path: once the value is set, it is returned without taking the lock.
            if (_v1 !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                val _v2 = _value

                // Checks again under the lock, because another thread may have finished
                // initializing while this one waited.
                if (_v2 !== UninitializedValue) {
                    @Suppress("UNCHECKED_CAST")
                    (_v2 as T)
                }
                else {
                    val typedValue = initializer!!()
                    _value = typedValue
                    // Dropping the initializer releases whatever it captured, and it is never
                    // called again.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean {
        return _value !== UninitializedValue
    }

    override fun toString(): String {
        return if (isInitialized()) value.toString() else "Lazy value not initialized yet."
    }
}

private object UninitializedValue
