/*
 * Keyframe list plus an integer type that picks which animation class and mode createAnimation
 * builds.
 */
package app.keyframe;

import java.util.List;

import app.animation3.AnimationValue;
import app.animation3.ColorAnimation;
import app.animation3.SingleAnimation;
import app.animation3.ValueAnimation;

public final class TypedKeyframes extends BaseKeyframeData {
    public final int type;

    public TypedKeyframes(List list, int i) {
        super(list);
        this.type = i;
    }

    @Override
    public final AnimationValue createAnimation() {
        // Types 0 and 2 give ValueAnimation modes 0 and 1. Types 1, 3 and 4 give ColorAnimation
        // modes 0, 1 and 2. Type 5 gives SingleAnimation, and any other value falls back to
        // ValueAnimation mode 2.
        switch (this.type) {
            case 0:
                return new ValueAnimation(this.keyframes, 0);
            case 1:
                return new ColorAnimation(this.keyframes, 0);
            case 2:
                return new ValueAnimation(this.keyframes, 1);
            case 3:
                return new ColorAnimation(this.keyframes, 1);
            case 4:
                return new ColorAnimation(this.keyframes, 2);
            case 5:
                return new SingleAnimation(this.keyframes);
            default:
                return new ValueAnimation(this.keyframes, 2);
        }
    }
}
