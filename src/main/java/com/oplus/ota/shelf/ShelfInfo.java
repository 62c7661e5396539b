/*
 * Carries one package's install request and its result across processes as a Parcelable, with a
 * copy constructor and a log string. Fields are public and are written and read by position, so
 * writeToParcel and the Parcel constructor must keep the same order.
 */
package com.oplus.ota.shelf;

import android.os.Parcel;
import android.os.Parcelable;

public class ShelfInfo implements Parcelable {
    public String packageName = "";
    public int versionCode = 0;
    public String versionName = "";
    public int type = 0;
    public String path = "";
    public int filterResult = 0;
    /**
     * Until a result is recorded the state is -1000, with its message looked up from RESULT_MAP
     * when the object is built.
     */
    public int installState = -1000;
    public String installStateMsg = (String) ShelfConstants.RESULT_MAP.get(-1000);
    public String extendedParams = "";

    /**
     * Rebuilds entries through the Parcel constructor whenever a list of ShelfInfo is read back
     * out of a Bundle or Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public ShelfInfo createFromParcel(Parcel parcel) {
            return new ShelfInfo(parcel);
        }

        public ShelfInfo[] newArray(int size) {
            return new ShelfInfo[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public ShelfInfo() {

    }

    /**
     * Field-by-field copy; the strings are shared, which is harmless because Java strings are
     * immutable.
     */
    public ShelfInfo(ShelfInfo other) {
        this.packageName = other.packageName;
        this.versionCode = other.versionCode;
        this.versionName = other.versionName;
        this.type = other.type;
        this.path = other.path;
        this.filterResult = other.filterResult;
        this.installState = other.installState;
        this.installStateMsg = other.installStateMsg;
        this.extendedParams = other.extendedParams;
    }

    /**
     * Used by the feedback logs, so it prints every field.
     */
    public String toString() {
        return "pkg=" + this.packageName + ",versionCode=" + this.versionCode + ",verName=" + this.versionName + ",type=" + this.type + ",path=" + this.path + ",filterResult=" + this.filterResult + ",installState=" + this.installState + ",installStateMsg=" + this.installStateMsg + ",extendedParams=" + this.extendedParams;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must go at the same
     * position in both.
     */
    public ShelfInfo(Parcel parcel) {
        this.packageName = parcel.readString();
        this.versionCode = parcel.readInt();
        this.versionName = parcel.readString();
        this.type = parcel.readInt();
        this.path = parcel.readString();
        this.filterResult = parcel.readInt();
        this.installState = parcel.readInt();
        this.installStateMsg = parcel.readString();
        this.extendedParams = parcel.readString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.packageName);
        parcel.writeInt(this.versionCode);
        parcel.writeString(this.versionName);
        parcel.writeInt(this.type);
        parcel.writeString(this.path);
        parcel.writeInt(this.filterResult);
        parcel.writeInt(this.installState);
        parcel.writeString(this.installStateMsg);
        parcel.writeString(this.extendedParams);
    }

}
