/*
 * Drives two float animations with one progress and returns their values as a point, so x and y
 * can have separate keyframes and callbacks. It holds no keyframes of its own, which is why
 * setProgress and getValue are overridden to skip the base class's keyframe lookup.
 */
package app.animation3;

import android.graphics.PointF;

import app.animation2.Keyframe;
import app.opex.OpexLocalCfg;

import java.util.Collections;

/**
 * A point whose x and y are two float animations; each may have its own value callback.
 */
public class SplitAnimation extends AnimationValue {
    public final ShapeAnimation xAnimation;
    public final ShapeAnimation yAnimation;
    public OpexLocalCfg xValueCallback;
    public OpexLocalCfg yValueCallback;

    public SplitAnimation(ShapeAnimation xAnimation, ShapeAnimation yAnimation) {
        super(Collections.emptyList());
        this.xAnimation = xAnimation;
        this.yAnimation = yAnimation;
        // Pushes the initial progress 0 into both axes while there are still no listeners.
        setProgress(this.progress);
    }

    @Override
    public void setProgress(float progress) {
        xAnimation.setProgress(progress);
        yAnimation.setProgress(progress);
        this.progress = progress;
        notifyListeners();
    }

    @Override
    public Object getValue() {
        return getValue(null, 0.0f);
    }

    @Override
    public Object getValue(Keyframe keyframe, float keyframeProgress) {
        xAnimation.setValueCallback(xValueCallback);
        yAnimation.setValueCallback(yValueCallback);
        return new PointF(xAnimation.getFloatValue(), yAnimation.getFloatValue());
    }
}
