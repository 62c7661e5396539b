/*
 * Describes one cubic piece of a curve with three points; the fields are final, but they hold the
 * given PointF objects themselves, so later changes to those points show through.
 */
package app.curve;

import android.graphics.PointF;

/**
 * One cubic Bezier piece of a shape: two control points and the point it ends at.
 */
public class CubicSegment {
    public final PointF control1;
    public final PointF control2;
    public final PointF vertex;

    public CubicSegment(PointF control1, PointF control2, PointF vertex) {
        this.control1 = control1;
        this.control2 = control2;
        this.vertex = vertex;
    }
}
