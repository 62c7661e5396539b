/*
 * Immutable holder of one outline; each curve runs from the end of the one before it, and the
 * first starts at initialPoint. The list and points are kept as passed, not copied.
 */
package app.model;

import android.graphics.PointF;

import app.curve.CubicSegment;

import java.util.List;

/**
 * A shape outline: its start point, whether it closes, and its cubic pieces.
 */
public class ShapeData {
    public final PointF initialPoint;
    public final boolean closed;
    public final List<CubicSegment> curves;

    public ShapeData(PointF initialPoint, boolean closed, List<CubicSegment> curves) {
        this.initialPoint = initialPoint;
        this.closed = closed;
        this.curves = curves;
    }
}
