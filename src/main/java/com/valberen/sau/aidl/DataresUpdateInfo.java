/*
 * Carries one data resource's update state across a Binder boundary as a Parcelable. writeToParcel
 * fixes the field order that the reader behind CREATOR must follow, and toString gives a one-line
 * form for logs.
 */
package com.valberen.sau.aidl;

import parcel.ParcelableFactory;

import android.os.Parcel;
import android.os.Parcelable;

public class DataresUpdateInfo implements Parcelable {

    public int currentVersion;
    public int flag = 0;
    public int versionCode;
    public String busCode;
    public long currentSize;
    public long downloadSpeed;
    public long totalSize;
    public int downloadStatus;

    public DataresUpdateInfo(){
    }

    /**
     * Whatever this factory builds must read the fields in exactly the order writeToParcel writes
     * them, or every later field is misread.
     */
    public static final Parcelable.Creator<DataresUpdateInfo> CREATOR = new ParcelableFactory(6);

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * totalSize is left out of this text, though it is parceled.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("busCode=");
        sb.append(this.busCode);
        sb.append(", currentVersion=");
        sb.append(this.currentVersion);
        sb.append(", versionCode=");
        sb.append(this.versionCode);
        sb.append(", currentSize=");
        sb.append(this.currentSize);
        sb.append(", downloadSpeed=");
        sb.append(this.downloadSpeed);
        sb.append(", downloadStatus=");
        sb.append(this.downloadStatus);
        sb.append(", flag=");
        sb.append(this.flag);
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int n) {
        parcel.writeString(this.busCode);
        parcel.writeInt(this.currentVersion);
        parcel.writeInt(this.versionCode);
        parcel.writeLong(this.currentSize);
        parcel.writeLong(this.totalSize);
        parcel.writeLong(this.downloadSpeed);
        parcel.writeInt(this.downloadStatus);
        parcel.writeInt(this.flag);
    }
}
