package com.garberex.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** Stand-in for the maker's UI library edit text: a platform EditText; i(focused) redraws its line. */
public class COUIEditText extends EditText {
    private boolean mFocusedLine;

    public COUIEditText(Context context) {
        super(context);
    }

    public COUIEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void i(boolean focused) {
        if (mFocusedLine != focused) {
            mFocusedLine = focused;
            invalidate();
        }
    }
}
