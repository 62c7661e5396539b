/*
 * A Parcelable request naming the geofences to watch and a callback time in milliseconds; both
 * properties can only be set from inside the class.
 */
package com.oplus.deepthinker.sdk.app.geofence

import android.os.Parcel
import android.os.Parcelable

class GeofenceRequest : Parcelable {

    /**
     * 需要监听的围栏列表
     */
    var geofenceList: List<Geofence>? = null
        private set

    /**
     * 收到围栏事件的回调时间，单位为毫秒
     */
    var callbackTimeInMillis: Long = 0
        private set

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The list is written first, each Geofence through its own writeToParcel, then the time as a
     * Long.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(geofenceList)
        dest.writeLong(this.callbackTimeInMillis)
    }

    override fun toString(): String {
        return "GeofenceRequest: geofenceList=$geofenceList, callbackTimeInMillis=$callbackTimeInMillis"
    }
    
}
