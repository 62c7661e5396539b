/*
 * Rebuilds a COUICheckBox$SavedState from a parcel, then reads its check state as a boxed value.
 */
package com.garberex.appcompat.checkbox;

import android.os.Parcel;
import android.os.Parcelable;

public final class CheckBoxSavedStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        COUICheckBox$SavedState savedState = new COUICheckBox$SavedState(parcel);
        savedState.checkState = 0;
        // The value is unboxed here, so a null in the parcel throws NullPointerException.
        savedState.checkState = (Integer) parcel.readValue(null);
        return savedState;
    }

    @Override
    public final Object[] newArray(int n) {
        return new COUICheckBox$SavedState[n];
    }
}
