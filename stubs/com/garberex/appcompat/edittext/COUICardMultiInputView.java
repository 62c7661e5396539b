package com.garberex.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the maker's UI library multi-line card input view (obfuscated member names kept):
 * a the edit field, c the counter, d the max length, e the input method manager, h the view
 * recoloured on error, i the error state, k a pending layout task.
 */
public class COUICardMultiInputView extends LinearLayout {
    public EditText a;
    public TextView c;
    public int d;
    public InputMethodManager e;
    public TextView h;
    public boolean i;
    public Runnable k;

    public COUICardMultiInputView(Context context) {
        this(context, null);
    }

    public COUICardMultiInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        a = new EditText(context);
        c = new TextView(context);
        h = c;
        addView(a);
        addView(c);
    }

    public static void a(COUICardMultiInputView view, TextView target, int color) {
        if (target != null) {
            target.setTextColor(color);
        }
    }
}
