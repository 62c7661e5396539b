package com.oplus.inner.view;

import android.view.View;

/**
 * Stand-in for the vendor framework's view wrapper, reached by reflection: scrolls a view (the
 * vendor version also scrolls its color layer).
 */
public class ViewWrapper {
    public static void setScrollXForColor(View view, int x) {
        view.setScrollX(x);
    }

    public static void setScrollYForColor(View view, int y) {
        view.setScrollY(y);
    }
}
