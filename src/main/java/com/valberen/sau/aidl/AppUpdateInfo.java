/*
 * Marshals an app update's thirteen fields: writeToParcel writes them and CREATOR reads them back
 * in one fixed order, so a field that is added or moved must change in both places together.
 */
package com.valberen.sau.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/** An app's update as reported to binder clients: one update_info row and its download state. */
public class AppUpdateInfo implements Parcelable {
    public String pkgName;
    public int newVersionCode;
    public String newVersionName;
    public String description;
    public long size;
    public int forceDownload;
    public int forceInstall;
    public int canUseOld;
    /** The icon_exists column, which holds the app's flag bits. */
    public int iconExists;
    public String fileName;
    public long downloadedSize;
    /** 1, 2, 4 downloading states, 32 downloaded, -1 failed. */
    public int status;
    /** What the client may do now: 2, 4, 8 as set by the binder handler. */
    public int availableFlags;

    public AppUpdateInfo() {
    }

    public static final Parcelable.Creator<AppUpdateInfo> CREATOR = new Parcelable.Creator<AppUpdateInfo>() {
        @Override
        public AppUpdateInfo createFromParcel(Parcel parcel) {
            // Reads run in the same order as writeToParcel below: strings, ints and longs
            // interleave, and any mismatch shifts every later field.
            AppUpdateInfo info = new AppUpdateInfo();
            info.pkgName = parcel.readString();
            info.newVersionCode = parcel.readInt();
            info.newVersionName = parcel.readString();
            info.description = parcel.readString();
            // size and later downloadedSize are longs, read with readLong to match the 8-byte
            // writes.
            info.size = parcel.readLong();
            info.forceDownload = parcel.readInt();
            info.forceInstall = parcel.readInt();
            info.canUseOld = parcel.readInt();
            info.iconExists = parcel.readInt();
            info.fileName = parcel.readString();
            info.downloadedSize = parcel.readLong();
            info.status = parcel.readInt();
            info.availableFlags = parcel.readInt();
            return info;
        }

        @Override
        public AppUpdateInfo[] newArray(int size) {
            return new AppUpdateInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.pkgName);
        parcel.writeInt(this.newVersionCode);
        parcel.writeString(this.newVersionName);
        parcel.writeString(this.description);
        parcel.writeLong(this.size);
        parcel.writeInt(this.forceDownload);
        parcel.writeInt(this.forceInstall);
        parcel.writeInt(this.canUseOld);
        parcel.writeInt(this.iconExists);
        parcel.writeString(this.fileName);
        parcel.writeLong(this.downloadedSize);
        parcel.writeInt(this.status);
        parcel.writeInt(this.availableFlags);
    }

    @Override
    public String toString() {
        // Only five fields appear; description and the flag fields are left out.
        return "AppUpdateInfo{pkgName=" + pkgName + ", newVersionCode=" + newVersionCode
                + ", status=" + status + ", size=" + size + ", downloadedSize=" + downloadedSize + "}";
    }
}
