/*
 * Component-wise point sum; a new PointF is returned and both inputs stay unchanged.
 */
package app.utils;

import android.graphics.PointF;

/**
 * Point arithmetic of the shape parser.
 */
public final class PointMath {
    public static PointF add(PointF a, PointF b) {
        return new PointF(a.x + b.x, a.y + b.y);
    }
}
