package com.garberex.appcompat.checkbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the maker's UI library check box: a platform CheckBox whose button drawable is
 * loaded once (drawableLoadStarted) and set through applyDrawable.
 */
public class COUICheckBox extends CheckBox {
    public static boolean DEBUG = false;
    public final AtomicBoolean drawableLoadStarted = new AtomicBoolean(false);

    public COUICheckBox(Context context) {
        super(context);
    }

    public COUICheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void applyDrawable(COUICheckBox box, Drawable drawable) {
        box.setButtonDrawable(drawable);
    }
}
