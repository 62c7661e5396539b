package com.garberex.appcompat.couiswitch;

import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/** Stand-in for the maker's UI library switch: a platform Switch; j_2 is its toggle animation. */
public class COUISwitch extends Switch {
    public AnimatorSet j_2;

    public COUISwitch(Context context) {
        super(context);
    }

    public COUISwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
