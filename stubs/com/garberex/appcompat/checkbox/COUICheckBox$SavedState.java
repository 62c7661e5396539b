package com.garberex.appcompat.checkbox;

import android.os.Parcel;
import android.view.View;

/**
 * Stand-in for the maker's UI library check box saved state (the callers name it with its binary
 * name): the view state, then the check state as a boxed value.
 */
public class COUICheckBox$SavedState extends View.BaseSavedState {
    public Integer checkState;

    public COUICheckBox$SavedState(Parcel source) {
        super(source);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeValue(checkState);
    }
}
