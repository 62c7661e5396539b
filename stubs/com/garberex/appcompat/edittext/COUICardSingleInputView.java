package com.garberex.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for the maker's UI library single-line card input view. */
public class COUICardSingleInputView extends COUIInputView {
    public COUICardSingleInputView(Context context) {
        super(context);
    }

    public COUICardSingleInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
