/*
 * Moves a point in a straight line between each keyframe's start and end points, by the
 * interpolated fraction.
 */
package app.animation3;

import android.graphics.PointF;

import app.animation2.Keyframe;

import java.util.List;

/**
 * A point moving between keyframe points.
 */
public class PathAnimation extends AnimationValue {
    public PathAnimation(List keyframes) {
        super(keyframes);
    }

    @Override
    public Object getValue(Keyframe keyframe, float f) {
        PointF start = (PointF) keyframe.startValue;
        // Without an end point the point stays at its start.
        PointF end = keyframe.endValue == null ? start : (PointF) keyframe.endValue;
        return new PointF(lerp(start.x, end.x, f), lerp(start.y, end.y, f));
    }
}
