package com.garberex.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's UI library verification-code input (obfuscated member names kept):
 * a the code length, c the characters entered, d the hidden edit field, f the cell views.
 */
public class COUICodeInputView extends LinearLayout {
    public int a = 6;
    public List<String> c = new ArrayList<>();
    public EditText d;
    public List f = new ArrayList();

    public COUICodeInputView(Context context) {
        this(context, null);
    }

    public COUICodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        d = new EditText(context);
        addView(d);
    }

    /** Redraws the cells after the entered characters changed. */
    public static void a(COUICodeInputView view) {
        for (Object cell : view.f) {
            if (cell instanceof View) {
                ((View) cell).invalidate();
            }
        }
        view.invalidate();
    }
}
