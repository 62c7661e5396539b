/*
 * Carries a label, loop count and vibration interval across parcels, written in that order.
 */
package com.lanratro.haptic.sync;

import parcel.ParcelableFactory;

import android.os.Parcel;
import android.os.Parcelable;

public class HapticSyncConfig implements Parcelable {

    public String label;
    /**循环次数*/
    public int loop;
    /**震动间隔*/
    public int interval;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The write order must match the order the creator reads, or the fields come back shifted.
        dest.writeString(label);
        dest.writeInt(loop);
        dest.writeInt(interval);
    }

    @Override
    public final String toString() {
        // For example, loop 3, interval 100 and label "a" give loop='3',interval='100',a.
        return "loop='" + loop + "',interval='" + interval + "'," + label;
    }

    public static final Parcelable.Creator CREATOR = new ParcelableFactory(1);
}
