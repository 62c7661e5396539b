/*
 * Same scheme as Request, with a result code between name and bundle: the write order in
 * writeToParcel and the read order in the Parcel constructor must stay identical, or the int and
 * the bundle are misread.
 */
package com.oplus.ota.shelf;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable result of ICallObserver.onCallResult: the shelf method name, its result code
 * (ShelfConstants.CALL_RESULT) and its extras.
 */
public class Response implements Parcelable {
    public String methodName;
    public int resultCode;
    public Bundle bundle;

    public Response() {
    }

    protected Response(Parcel in) {
        methodName = in.readString();
        resultCode = in.readInt();
        // A null bundle written by writeBundle reads back as null.
        bundle = in.readBundle(Response.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(methodName);
        dest.writeInt(resultCode);
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Response> CREATOR = new Creator<Response>() {
        @Override
        public Response createFromParcel(Parcel in) {
            return new Response(in);
        }

        @Override
        public Response[] newArray(int size) {
            return new Response[size];
        }
    };
}
