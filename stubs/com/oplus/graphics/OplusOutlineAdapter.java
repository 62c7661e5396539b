package com.oplus.graphics;

import android.graphics.Outline;
import android.graphics.Rect;

/** Stand-in for the vendor smooth-corner outline helper: a plain rounded rectangle. */
public class OplusOutlineAdapter {
    private final Outline mOutline;

    public OplusOutlineAdapter(Outline outline, int type) {
        mOutline = outline;
    }

    public void setSmoothRoundRect(Rect rect, float radius) {
        mOutline.setRoundRect(rect, radius);
    }
}
