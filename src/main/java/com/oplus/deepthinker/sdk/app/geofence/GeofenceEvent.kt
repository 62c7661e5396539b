/*
 * A Parcelable event carrying the geofences that fired, the location that triggered them and the
 * transition value.
 */
package com.oplus.deepthinker.sdk.app.geofence

import android.location.Location
import android.os.Parcel
import android.os.Parcelable


class GeofenceEvent : Parcelable {
    /**
     * 当前已经进入区域的围栏列表
     */
    var triggeringGeofences: List<Geofence>? = null

    /**
     * 围栏区域中的位置信息
     */
    var triggeringLocation: Location? = null

    /**
     * 围栏的状态
     */
    var geofenceTransition: Int? = null


    override fun describeContents(): Int {
        return 0
    }

    /**
     * writeTypedList flattens each Geofence through its own writeToParcel; the location follows,
     * then the transition as an Int.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(this.triggeringGeofences)
        dest.writeParcelable(this.triggeringLocation, flags)
        // an unset transition is written as 0
        dest.writeInt(this.geofenceTransition ?: 0)
    }

    override fun toString(): String {
        return "GeofenceEvent(" +
                "triggeringGeofences=$triggeringGeofences, " +
                "triggeringLocation=$triggeringLocation, " +
                "geofenceTransition=" + this.geofenceTransition + ")"
    }
}
