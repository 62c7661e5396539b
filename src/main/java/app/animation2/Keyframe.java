/*
 * Holds one animated segment: a start and end value, optional interpolators and a frame span,
 * which it turns into progress fractions measured against the composition's j and k fields. Each
 * constructor seeds the cached float, int, progress and point fields with markers, so readers can
 * tell a cache that was never filled from a computed one. getStartProgress and getEndProgress fill
 * the progress caches lazily on their first call, and getEndProgress builds on getStartProgress. A
 * keyframe built without a composition is treated as static: its progress runs from 0 to 1 and its
 * frames cover the whole float range.
 */
package app.animation2;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.animation.KeyframeValue;

public class Keyframe {
    public final com.oplus.anim.a_2 composition;
    public final Object startValue;
    /**
     * Not final, unlike startValue, so the end value can be reassigned after construction.
     */
    public Object endValue;
    public final Interpolator interpolator;
    /**
     * Cache for getStartProgress, and endProgress below is the cache for getEndProgress;
     * Float.MIN_VALUE means the value has not been computed yet.
     */
    public float startProgress;

    public float endProgress;
    public final Interpolator xInterpolator;
    public final Interpolator yInterpolator;

    public final float startFrame;
    /**
     * Boxed so that null can mean an open end, which getEndProgress maps to progress 1.
     */
    public Float endFrame;
    public float startValueFloat;
    public float endValueFloat;
    public int startValueInt;
    public int endValueInt;

    /**
     * For the points, null plays the role that the sentinel numbers play for the float and int
     * caches.
     */
    public PointF startPoint;
    public PointF endPoint;

    /**
     * Single-interpolator form: the x and y interpolators stay null, so hasNoInterpolator depends
     * only on the interpolator passed here.
     */
    public Keyframe(com.oplus.anim.a_2 composition, @Nullable Object startValue, @Nullable Object endValue,
                    @Nullable Interpolator interpolator, float startFrame, @Nullable Float endFrame) {
        // sentinel values marking the cached values as not yet computed
        this.startValueFloat = -3.9876458E6F;
        this.endValueFloat = -3.9876458E6F;
        this.startValueInt = 784923401;
        this.endValueInt = 784923401;
        this.startProgress = Float.MIN_VALUE;
        this.endProgress = Float.MIN_VALUE;
        this.startPoint = null;
        this.endPoint = null;
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Split-axis form: the shared interpolator and endFrame are null, so with a composition set
     * getEndProgress returns 1.
     */
    public Keyframe(com.oplus.anim.a_2 composition, @Nullable Object startValue, @Nullable Object endValue,
                    @Nullable Interpolator xInterpolator, @Nullable Interpolator yInterpolator, float startFrame) {
        this.startValueFloat = -3.9876458E6F;
        this.endValueFloat = -3.9876458E6F;
        this.startValueInt = 784923401;
        this.endValueInt = 784923401;
        this.startProgress = Float.MIN_VALUE;
        this.endProgress = Float.MIN_VALUE;
        this.startPoint = null;
        this.endPoint = null;
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = null;
    }

    /**
     * Sets all three interpolators and both frames exactly as given.
     */
    public Keyframe(com.oplus.anim.a_2 composition, @Nullable Object startValue, @Nullable Object endValue,
                    @Nullable Interpolator interpolator, @Nullable Interpolator xInterpolator,
                    @Nullable Interpolator yInterpolator, float startFrame, @Nullable Float endFrame) {
        this.startValueFloat = -3.9876458E6F;
        this.endValueFloat = -3.9876458E6F;
        this.startValueInt = 784923401;
        this.endValueInt = 784923401;
        this.startProgress = Float.MIN_VALUE;
        this.endProgress = Float.MIN_VALUE;
        this.startPoint = null;
        this.endPoint = null;
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Static keyframe: the end value equals the start value and there is no composition, so the
     * progress span is 0 to 1 and the frames run from Float.MIN_VALUE to Float.MAX_VALUE.
     */
    public Keyframe(@Nullable Object startValue) {
        this.startValueFloat = -3.9876458E6F;
        this.endValueFloat = -3.9876458E6F;
        this.startValueInt = 784923401;
        this.endValueInt = 784923401;
        this.startProgress = Float.MIN_VALUE;
        this.endProgress = Float.MIN_VALUE;
        this.startPoint = null;
        this.endPoint = null;
        this.composition = null;
        this.startValue = startValue;
        this.endValue = startValue;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * Same static layout as the single-value form, but with separate start and end values.
     */
    public Keyframe(@Nullable KeyframeValue startValue, @Nullable KeyframeValue endValue) {
        this.startValueFloat = -3.9876458E6F;
        this.endValueFloat = -3.9876458E6F;
        this.startValueInt = 784923401;
        this.endValueInt = 784923401;
        this.startProgress = Float.MIN_VALUE;
        this.endProgress = Float.MIN_VALUE;
        this.startPoint = null;
        this.endPoint = null;
        this.composition = null;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * True only when all three interpolators are null, as with both no-composition constructors or
     * when the other constructors receive nulls.
     */
    public final boolean hasNoInterpolator() {
        return (this.interpolator == null) && (this.xInterpolator == null) && (this.yInterpolator == null);
    }

    public final float getStartProgress() {
        if (this.composition == null) {
            return 0.0F;
        }
        // Float.MIN_VALUE is the smallest positive float, not the most negative one, so it serves
        // as the "not computed" marker. A real result equal to it is recomputed on every call.
        // Example: startFrame 30, j 0 and k 120 give 30 / 120 = 0.25.
        if (this.startProgress == Float.MIN_VALUE) {
            this.startProgress = (this.startFrame - this.composition.j)
                    / (this.composition.k - this.composition.j);
        }
        return this.startProgress;
    }

    public final float getEndProgress() {
        if (this.composition == null) {
            return 1.0F;
        }
        if (this.endProgress == Float.MIN_VALUE) {
            // A null endFrame means the segment lasts to the end, so progress is 1.
            if (this.endFrame == null) {
                this.endProgress = 1.0F;
            } else {
                // End progress is start progress plus the frame length scaled by the same span.
                // Example: startFrame 30, endFrame 60, j 0 and k 120 give 0.25 + 30 / 120 = 0.5.
                float startProgress = this.getStartProgress();
                float endProgress = (this.endFrame - this.startFrame)
                        / (this.composition.k - this.composition.j);
                this.endProgress = startProgress + endProgress;
            }
        }
        return this.endProgress;
    }

    @NonNull
    @Override
    public final String toString() {
        // Leaves out the x and y interpolators and all cached fields.
        return "Keyframe{" + "startValue=" + this.startValue + ", endValue=" + this.endValue
                + ", startFrame=" + this.startFrame + ", endFrame=" + this.endFrame
                + ", interpolator=" + this.interpolator + '}';
    }
}
