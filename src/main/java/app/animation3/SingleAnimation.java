/*
 * Steps from the start value to the end value only when the interpolated fraction reaches 1, with
 * nothing blended in between.
 */
package app.animation3;

import app.animation2.Keyframe;

import java.util.List;

/**
 * A shape (or other whole value) animation: the keyframe's start value, the end value once the
 * keyframe is done.
 */
public class SingleAnimation extends AnimationValue {
    public SingleAnimation(List keyframes) {
        super(keyframes);
    }

    @Override
    public Object getValue(Keyframe keyframe, float keyframeProgress) {
        return keyframeProgress < 1.0f || keyframe.endValue == null ? keyframe.startValue : keyframe.endValue;
    }
}
