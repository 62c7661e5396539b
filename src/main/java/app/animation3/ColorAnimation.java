/*
 * Blends the start and end of the current keyframe by the interpolated fraction, with the value
 * type picked by mode. A missing end value makes the keyframe hold its start value, and any mode
 * other than 0 or 1 is treated as a scale.
 */
package app.animation3;

import android.graphics.PointF;

import app.animation2.Keyframe;
import app.animation2.ScaleFactor;
import model.GradientColor;

import java.util.List;

/**
 * Mode 0: a gradient (stop positions and colours blended). Mode 1: a point. Mode 2: a scale.
 */
public class ColorAnimation extends AnimationValue {
    public final int mode;

    public ColorAnimation(List keyframes, int mode) {
        super(keyframes);
        this.mode = mode;
    }

    @Override
    public Object getValue(Keyframe keyframe, float f) {
        Object endValue = keyframe.endValue == null ? keyframe.startValue : keyframe.endValue;
        if (mode == 0) {
            GradientColor start = (GradientColor) keyframe.startValue;
            GradientColor end = (GradientColor) endValue;
            // Only the stops both gradients have are blended: three stops against five give a
            // three-stop gradient, and both position arrays must have at least that many entries.
            int count = Math.min(start.colors.length, end.colors.length);
            float[] positions = new float[count];
            int[] colors = new int[count];
            for (int i = 0; i < count; i++) {
                positions[i] = lerp(start.positions[i], end.positions[i], f);
                // Colours blend channel by channel through ValueAnimation.blendColor.
                colors[i] = ValueAnimation.blendColor(start.colors[i], end.colors[i], f);
            }
            return new GradientColor(positions, colors);
        }
        if (mode == 1) {
            PointF start = (PointF) keyframe.startValue;
            PointF end = (PointF) endValue;
            return new PointF(lerp(start.x, end.x, f), lerp(start.y, end.y, f));
        }
        ScaleFactor start = (ScaleFactor) keyframe.startValue;
        ScaleFactor end = (ScaleFactor) endValue;
        return new ScaleFactor(lerp(start.scaleX, end.scaleX, f), lerp(start.scaleY, end.scaleY, f));
    }
}
