/*
 * A Parcelable record of a fence's name, type, duration, argument Bundle, category and two
 * pending-intent strings, flattened field by field for passing through a Parcel.
 */
package com.oplus.deepthinker.sdk.app.awareness.fence

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class AwarenessFence : Parcelable {

    /**
     * fence name
     */
    var fenceName: String? = null

    /**
     * fence type
     */
    var fenceType: String? = null

    /**
     * fence duration
     */
    var fenceDuration: Long = 0

    /**
     * fence args
     */
    var fenceArgs: Bundle? = null

    /**
     * fence category
     */
    var fenceCategory: Int = 0

    var pendingIntentUid: String? = null

    var pendingIntentPackage: String? = null

    /**
     * Equality compares only name, type, duration and args; category and both pending-intent
     * fields are ignored, so fences that differ only there are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AwarenessFence) return false
        if (fenceName != other.fenceName) return false
        if (fenceType != other.fenceType) return false
        if (fenceDuration != other.fenceDuration) return false
        if (fenceArgs != other.fenceArgs) return false
        return true
    }

    /**
     * Hashes the same four fields that equals compares, keeping the two consistent; a null name,
     * type or args hashes to 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode(): Int {
        var result = fenceName.hashCode()
        result = 31 * result + fenceType.hashCode()
        result = 31 * result + fenceDuration.hashCode()
        result = 31 * result + fenceArgs.hashCode()
        return result
    }

    override fun toString(): String {
        return "AwarenessFence(fenceName=$fenceName, fenceType=$fenceType, fenceDuration=$fenceDuration, fenceArgs=$fenceArgs, fenceCategory=$fenceCategory)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in a fixed order, and any reader must read them back in this same order
     * and with the same types.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fenceName)
        dest.writeString(fenceType)
        dest.writeLong(fenceDuration)
        dest.writeBundle(fenceArgs)
        dest.writeInt(fenceCategory)
        dest.writeString(pendingIntentUid)
        dest.writeString(pendingIntentPackage)
    }
}
