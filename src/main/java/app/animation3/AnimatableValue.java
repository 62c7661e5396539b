/*
 * Lets callers query a keyframe list through one shape: its range, emptiness, current keyframe,
 * and whether a cached value still holds at a progress.
 */
package app.animation3;

import app.animation2.Keyframe;

/**
 * A keyframe list as an animation sees it: its progress range, the keyframe at the current
 * progress, and whether the value changed since it was last read.
 */
public interface AnimatableValue {
    float getStartProgress();

    float getEndProgress();

    boolean isEmpty();

    boolean isCacheUsable(float progress);

    boolean hasChangedAt(float progress);

    Keyframe getCurrentKeyframe();
}
