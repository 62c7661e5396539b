/*
 * Keyframe list that animates through a ShapeAnimation over the same list; storage and the static
 * test come from BaseKeyframeData.
 */
package app.keyframe;

import java.util.List;

import app.animation3.AnimationValue;
import app.animation3.ShapeAnimation;

public final class ShapeKeyframes extends BaseKeyframeData {
   public ShapeKeyframes(List keyframes) {
      super(keyframes);
   }

   @Override
   public final AnimationValue createAnimation() {
      return new ShapeAnimation(this.keyframes);
   }
}
