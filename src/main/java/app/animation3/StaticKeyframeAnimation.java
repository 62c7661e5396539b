/*
 * A keyframe-less animation whose value always comes from its value callback, fed the fixed value
 * given at construction; progress is only stored and passed along.
 */
package app.animation3;

import app.animation2.Keyframe;
import app.opex.OpexLocalCfg;

import java.util.Collections;

public final class StaticKeyframeAnimation extends AnimationValue {
    public final Object value;

    public StaticKeyframeAnimation(OpexLocalCfg composition, Object value) {
        super(Collections.emptyList());
        setValueCallback(composition);
        this.value = value;
    }

    @Override // app.animation3.AnimationValue
    public final float getEndProgress() {
        return 1.0f;
    }

    @Override // app.animation3.AnimationValue
    public final Object getValue() {
        // The stored value is passed as both start and end value and the current progress fills
        // all three progress slots, so the callback alone decides the result.
        return this.valueCallback.compute(0.0f, 0.0f, this.value, this.value, this.progress, this.progress, this.progress);
    }

    @Override // app.animation3.AnimationValue
    public final Object getValue(Keyframe keyframe, float keyframeProgress) {
        return getValue();
    }

    @Override // app.animation3.AnimationValue
    public final void notifyListeners() {
        if (this.valueCallback != null) {
            super.notifyListeners();
        }
    }

    @Override // app.animation3.AnimationValue
    public final void setProgress(float progress) {
        this.progress = progress;
    }
}
