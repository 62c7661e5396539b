/*
 * Supplies list storage, the static test and toString for keyframe classes, and leaves
 * createAnimation to each subclass.
 */
package app.keyframe;

import java.util.Arrays;
import java.util.List;

import app.animation2.Keyframe;

public abstract class BaseKeyframeData implements KeyframeData {
   public final List keyframes;

   public BaseKeyframeData(List keyframes) {
      this.keyframes = keyframes;
   }

   @Override
   public final List getKeyframes() {
      return this.keyframes;
   }

   @Override
   public final boolean isStatic() {
      // An empty list counts as static. A single keyframe is static only if it has no
      // interpolator, and two or more keyframes never are.
      return this.keyframes.isEmpty() || this.keyframes.size() == 1 && ((Keyframe)this.keyframes.get(0)).hasNoInterpolator();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      // An empty list gives an empty string.
      if (!this.keyframes.isEmpty()) {
         builder.append("values=");
         builder.append(Arrays.toString(this.keyframes.toArray()));
      }

      return builder.toString();
   }
}
