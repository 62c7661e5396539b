/*
 * Combines two ShapeKeyframes into one KeyframeData that animates them together as a
 * SplitAnimation. It counts as static only when both parts are static. getKeyframes always throws,
 * so callers must read horizontal and vertical directly.
 */
package app.keyframe;

import java.util.List;

import app.animation3.AnimationValue;
import app.animation3.ShapeAnimation;
import app.animation3.SplitAnimation;

public final class SplitDimensionKeyframes implements KeyframeData {
    public final ShapeKeyframes horizontal;
    public final ShapeKeyframes vertical;

    public SplitDimensionKeyframes(
            ShapeKeyframes horizontal,
            ShapeKeyframes vertical
    ) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    public final AnimationValue createAnimation() {
        // These casts hold because ShapeKeyframes.createAnimation returns a ShapeAnimation.
        return new SplitAnimation(
                (ShapeAnimation) this.horizontal.createAnimation(),
                (ShapeAnimation) this.vertical.createAnimation()
        );
    }

    @Override
    public final List getKeyframes() {
        throw new UnsupportedOperationException(
                "Cannot call getKeyframes on AnimatableSplitDimensionPathValue."
        );
    }

    @Override
    public final boolean isStatic() {
        return this.horizontal.isStatic() && this.vertical.isStatic();
    }
}
