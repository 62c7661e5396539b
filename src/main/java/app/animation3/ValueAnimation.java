/*
 * Produces a keyframe's value at the interpolated fraction: an Integer in modes 0 and 1, and the
 * start or end object in other modes. A missing end value makes the keyframe hold its start value.
 */
package app.animation3;

import android.graphics.Color;

import app.animation2.Keyframe;

import java.util.List;

/**
 * Mode 0: an integer value (blended and rounded). Mode 1: a colour (each ARGB channel blended).
 * Other modes: a value that does not blend (the start value until the keyframe ends).
 */
public class ValueAnimation extends AnimationValue {
    public final int mode;

    public ValueAnimation(List keyframes, int mode) {
        super(keyframes);
        this.mode = mode;
    }

    @Override
    public Object getValue(Keyframe keyframe, float keyframeProgress) {
        Object end = keyframe.endValue == null ? keyframe.startValue : keyframe.endValue;
        if (mode == 0) {
            // This is Math.round of the float blend: from 10 to 20 at 0.25 the blend is 12.5,
            // which rounds to 13.
            return Math.round(lerp(((Number) keyframe.startValue).floatValue(), ((Number) end).floatValue(), keyframeProgress));
        }
        if (mode == 1) {
            return blendColor(((Number) keyframe.startValue).intValue(), ((Number) end).intValue(), keyframeProgress);
        }
        return keyframeProgress < 1.0f ? keyframe.startValue : end;
    }

    public static int blendColor(int start, int end, float fraction) {
        // Each channel rounds separately: black to white at 0.5 gives 127.5 per colour channel,
        // rounded to 128, with alpha kept at 255.
        return Color.argb(
                Math.round(lerp(Color.alpha(start), Color.alpha(end), fraction)),
                Math.round(lerp(Color.red(start), Color.red(end), fraction)),
                Math.round(lerp(Color.green(start), Color.green(end), fraction)),
                Math.round(lerp(Color.blue(start), Color.blue(end), fraction)));
    }
}
