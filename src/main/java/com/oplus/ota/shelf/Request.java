/*
 * Marshals a method name and a Bundle: writeToParcel and the Parcel constructor handle the same
 * fields in the same order, and CREATOR is how the binder layer rebuilds an instance.
 */
package com.oplus.ota.shelf;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable argument of IShelfCtrl.call: the shelf method name and its extras.
 */
public class Request implements Parcelable {
    public String methodName;
    public Bundle bundle;

    public Request() {
    }

    protected Request(Parcel in) {
        methodName = in.readString();
        // Reading with this class's loader lets Parcelable values inside the bundle be rebuilt.
        bundle = in.readBundle(Request.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(methodName);
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
