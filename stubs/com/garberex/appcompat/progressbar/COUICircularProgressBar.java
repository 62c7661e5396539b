package com.garberex.appcompat.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Stand-in for the maker's UI library progress bar: a platform ProgressBar. */
public class COUICircularProgressBar extends ProgressBar {
    public COUICircularProgressBar(Context context) {
        super(context);
    }

    public COUICircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
