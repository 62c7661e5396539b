package com.garberex.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the maker's UI library input view (obfuscated member names kept): f the edit
 * field, b the counter, c counter on, d the max length, t number formatting on, A/z the last
 * raw and formatted text, g the link to a lock-screen PIN layout.
 */
public class COUIInputView extends LinearLayout {
    public EditText f;
    public TextView b;
    public boolean c;
    public int d;
    public boolean t;
    public String A;
    public String z;
    public androidx.core.view.inputmethod.a_2 g;

    public COUIInputView(Context context) {
        this(context, null);
    }

    public COUIInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        f = new EditText(context);
        b = new TextView(context);
        addView(f);
        addView(b);
    }

    /** Shows the counter only while focused and counting. */
    public static void a(COUIInputView view, boolean hasFocus) {
        view.b.setVisibility(view.c && hasFocus ? VISIBLE : GONE);
    }

    /** Re-lays out the view after a change. */
    public void n(boolean animate) {
        requestLayout();
    }
}
