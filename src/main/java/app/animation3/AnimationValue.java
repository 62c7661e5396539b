/*
 * Holds the keyframes and the current overall progress that every animated value type shares.
 * setProgress clamps and stores the progress and notifies listeners only on a change. getValue
 * finds the keyframe whose range holds that progress, turns the position inside it into a 0 to 1
 * fraction, runs that fraction through the keyframe's interpolator, and lets a subclass blend the
 * start and end values with it.
 */
package app.animation3;

import android.view.animation.Interpolator;

import app.animation2.Keyframe;
import app.opex.OpexLocalCfg;

import java.util.ArrayList;
import java.util.List;

/**
 * An animated value over a list of keyframes. setProgress moves it (clamped to the keyframes'
 * range) and tells the listeners; getValue gives the value at the current progress, or what the
 * value callback computes from it when one is set.
 */
public abstract class AnimationValue {
    /**
     * A raw list of Keyframe objects, cast on each read; the caller's list is kept, not copied.
     */
    public final List keyframes;
    public final List<OpexStatusReporter> listeners = new ArrayList<>(1);
    public float progress = 0.0f;
    public OpexLocalCfg valueCallback;

    public AnimationValue(List keyframes) {
        this.keyframes = keyframes;
    }

    public void addUpdateListener(OpexStatusReporter listener) {
        listeners.add(listener);
    }

    public void setValueCallback(OpexLocalCfg valueCallback) {
        this.valueCallback = valueCallback;
    }

    public void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onValueChanged();
        }
    }

    public float getStartProgress() {
        return keyframes.isEmpty() ? 0.0f : ((Keyframe) keyframes.get(0)).getStartProgress();
    }

    public float getEndProgress() {
        return keyframes.isEmpty() ? 1.0f : ((Keyframe) keyframes.get(keyframes.size() - 1)).getEndProgress();
    }

    public void setProgress(float progress) {
        if (keyframes.isEmpty()) {
            return;
        }
        // Clamping keeps progress inside the keyframes: with keyframes spanning 0.2 to 0.8,
        // setProgress(1.0) stores 0.8.
        progress = Math.max(getStartProgress(), Math.min(getEndProgress(), progress));
        // An unchanged value notifies no one.
        if (progress == this.progress) {
            return;
        }
        this.progress = progress;
        notifyListeners();
    }

    /** The keyframe whose range holds the current progress (the last one past the end). */
    public Keyframe getCurrentKeyframe() {
        for (int i = 0; i < keyframes.size(); i++) {
            Keyframe keyframe = (Keyframe) keyframes.get(i);
            // Ranges are half-open, so a progress equal to the last keyframe's end, which clamping
            // allows, matches none and falls to the last keyframe below. An empty list makes that
            // get throw.
            if (progress >= keyframe.getStartProgress() && progress < keyframe.getEndProgress()) {
                return keyframe;
            }
        }
        return (Keyframe) keyframes.get(keyframes.size() - 1);
    }

    /** Progress inside the current keyframe, 0 to 1, before its interpolator. */
    public float getLinearProgress() {
        Keyframe keyframe = getCurrentKeyframe();
        float start = keyframe.getStartProgress();
        float end = keyframe.getEndProgress();
        // A zero-length keyframe gives 0 instead of dividing by zero. For a keyframe from 0.2 to
        // 0.6 and progress 0.3 the result is 0.25.
        if (end <= start) {
            return 0.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, (progress - start) / (end - start)));
    }

    public Object getValue() {
        Keyframe keyframe = getCurrentKeyframe();
        float linear = getLinearProgress();
        Interpolator interpolator = keyframe.interpolator;
        float keyframeProgress = interpolator == null ? linear : interpolator.getInterpolation(linear);
        if (valueCallback != null) {
            Float endFrame = keyframe.endFrame;
            // A missing end frame is passed as Float.MAX_VALUE and a missing end value as the
            // start value, so the callback always gets both.
            return valueCallback.compute(keyframe.startFrame, endFrame == null ? Float.MAX_VALUE : endFrame,
                    keyframe.startValue, keyframe.endValue == null ? keyframe.startValue : keyframe.endValue,
                    linear, keyframeProgress, progress);
        }
        return getValue(keyframe, keyframeProgress);
    }

    public abstract Object getValue(Keyframe keyframe, float keyframeProgress);

    /** Linear blend of two numbers. */
    public static float lerp(float start, float end, float fraction) {
        // lerp(10, 20, 0.25) gives 12.5; fractions outside 0 to 1 extrapolate.
        return start + fraction * (end - start);
    }
}
