package com.garberex.appcompat.input;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the maker's UI library lock-screen PIN input (obfuscated member names kept):
 * f the edit field, c limits on, E the minimum and d the maximum length.
 */
public class COUILockScreenPwdInputView extends LinearLayout {
    public EditText f;
    public boolean c;
    public int E;
    public int d;

    public COUILockScreenPwdInputView(Context context) {
        this(context, null);
    }

    public COUILockScreenPwdInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        f = new EditText(context);
        addView(f);
    }
}
