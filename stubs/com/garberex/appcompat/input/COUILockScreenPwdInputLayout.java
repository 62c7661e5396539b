package com.garberex.appcompat.input;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the maker's UI library lock-screen PIN layout: b the input, d(ready) enables the
 * confirm action once the PIN is long enough.
 */
public class COUILockScreenPwdInputLayout extends LinearLayout {
    public COUILockScreenPwdInputView b;
    public boolean confirmEnabled;

    public COUILockScreenPwdInputLayout(Context context) {
        this(context, null);
    }

    public COUILockScreenPwdInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        b = new COUILockScreenPwdInputView(context);
        addView(b);
    }

    public void d(boolean ready) {
        confirmEnabled = ready;
    }
}
