/*
 * Turns keyframes of numbers into a float that moves linearly by the interpolated fraction;
 * getFloatValue unboxes the result.
 */
package app.animation3;

import app.animation2.Keyframe;

import java.util.List;

/**
 * A float value animated between keyframes.
 */
public class ShapeAnimation extends AnimationValue {
    public ShapeAnimation(List keyframes) {
        super(keyframes);
    }

    public float getFloatValue() {
        // A value callback that is set must return a Number, or this cast fails.
        return ((Number) getValue()).floatValue();
    }

    @Override
    public Object getValue(Keyframe keyframe, float keyframeProgress) {
        float start = ((Number) keyframe.startValue).floatValue();
        float end = keyframe.endValue == null ? start : ((Number) keyframe.endValue).floatValue();
        return lerp(start, end, keyframeProgress);
    }
}
