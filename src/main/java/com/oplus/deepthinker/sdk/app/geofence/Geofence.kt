/*
 * An immutable geofence definition built only by reading a Parcel: id, longitude and latitude,
 * radius, transition types, loitering delay and expiration.
 */
package com.oplus.deepthinker.sdk.app.geofence

import android.os.Parcel
import android.os.Parcelable

class Geofence(
    parcel: Parcel
) : Parcelable {
    val geofenceId: String?
    val longitude: Double
    val latitude: Double
    val radius: Int
    val transitionTypes: Int
    val loiteringDelay: Long
    val expiration: Long

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a written Geofence reads
     * back field for field; changing either order alone shifts and corrupts every later field.
     */
    init {
        this.geofenceId = parcel.readString()
        this.longitude = parcel.readDouble()
        this.latitude = parcel.readDouble()
        this.radius = parcel.readInt()
        this.transitionTypes = parcel.readInt()
        this.loiteringDelay = parcel.readLong()
        this.expiration = parcel.readLong()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(geofenceId)
        dest.writeDouble(longitude)
        dest.writeDouble(latitude)
        dest.writeInt(radius)
        dest.writeInt(transitionTypes)
        dest.writeLong(loiteringDelay)
        dest.writeLong(expiration)
    }

    override fun toString(): String {
        return "Geofence: GeofenceId=$geofenceId, Longitude=$longitude, Latitude=$latitude, " +
                "Radius=$radius, TransitionTypes=$transitionTypes, LoiteringDelay=$loiteringDelay, " +
                "Expiration=$expiration"
    }

}
