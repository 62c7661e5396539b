/*
 * A Parcelable snapshot of one fence's state change: the current and previous state values, when
 * each was recorded, and an optional Bundle of extra data. Every field takes part in equals,
 * hashCode and toString, so two snapshots match only when all of them agree.
 */
package com.oplus.deepthinker.sdk.app.awareness.fence

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class AwarenessFenceState : Parcelable {
    /**
     * fence name
     */
    var fenceName: String? = null

    /**
     * current state
     */
    var currentState: Int = 0

    /**
     * last state
     */
    var lastState: Int = 0

    /**
     * current update time
     */
    var currentUpdateTime: Long = 0

    /**
     * last update time
     */
    var lastUpdateTime: Long = 0

    /**
     * extra info
     */
    var extra: Bundle? = null

    /**
     * Two states are equal when the name, both states, both update times and extra match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AwarenessFenceState) return false

        if (fenceName != other.fenceName) return false
        if (currentState != other.currentState) return false
        if (lastState != other.lastState) return false
        if (currentUpdateTime != other.currentUpdateTime) return false
        if (lastUpdateTime != other.lastUpdateTime) return false
        // Bundle does not override equals, so two states holding separate Bundles with identical
        // contents still compare unequal; only the same instance, or both null, passes.
        if (extra != other.extra) return false

        return true
    }

    /**
     * Uses a 31-multiplier hash over the same six fields that equals checks; a null name or extra
     * contributes 0, and the Long times go through their own hashCode.
     */
    override fun hashCode(): Int {
        var result = fenceName.hashCode()
        result = 31 * result + currentState
        result = 31 * result + lastState
        result = 31 * result + currentUpdateTime.hashCode()
        result = 31 * result + lastUpdateTime.hashCode()
        result = 31 * result + extra.hashCode()
        return result
    }

    override fun toString(): String {
        return "AwarenessFenceState(fenceName=$fenceName, currentState=$currentState, lastState=$lastState, currentUpdateTime=$currentUpdateTime, lastUpdateTime=$lastUpdateTime, extra=$extra)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This field order is the parcel layout: name, the two Int states, the two Long times, then
     * the Bundle. A reader must match it exactly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fenceName)
        dest.writeInt(currentState)
        dest.writeInt(lastState)
        dest.writeLong(currentUpdateTime)
        dest.writeLong(lastUpdateTime)
        dest.writeBundle(extra)
    }
}
