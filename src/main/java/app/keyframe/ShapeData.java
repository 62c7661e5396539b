/*
 * Holds a list that is read in two ways: as Keyframe items when building an animation, and as
 * PathSegment items when trimming a Path in addToPath. Each caller needs the list to hold the
 * matching item type.
 */
package app.keyframe;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import app.animation2.Keyframe;
import app.animation3.AnimationValue;
import app.animation3.ColorAnimation;
import app.animation3.PathAnimation;
import app.content.PathSegment;
import app.path.PathCanvas;
import app.path.PathHelper;

public final class ShapeData implements KeyframeData {
   public final ArrayList keyframes;

   public ShapeData() {
      this.keyframes = new ArrayList();
   }

   public ShapeData(ArrayList keyframes) {
      this.keyframes = keyframes;
   }

   @Override
   public AnimationValue createAnimation() {
      // The first keyframe decides the animation type, so the list must not be empty.
      if (((Keyframe)this.keyframes.get(0)).hasNoInterpolator()) {
         return new ColorAnimation(this.keyframes, 1);
      } else {
         return new PathAnimation(this.keyframes);
      }
   }

   @Override
   public List getKeyframes() {
      return this.keyframes;
   }

   @Override
   public boolean isStatic() {
      // Unlike BaseKeyframeData, an empty list here does not count as static.
      return this.keyframes.size() == 1 && ((Keyframe)this.keyframes.get(0)).hasNoInterpolator();
   }

   public void addToPath(Path path) {
      // segments are applied from the last one to the first
      for(int index = this.keyframes.size() - 1; index >= 0; --index) {
         PathSegment segment = (PathSegment)this.keyframes.get(index);
         PathHelper helper = PathCanvas.helper;
         // Null or hidden segments are skipped.
         if (segment != null && !segment.hidden) {
            // Start and end are divided by 100 and offset by 360. For example, values of 25, 75
            // and 90 become 0.25, 0.75 and 0.25.
            PathCanvas.drawTrimPath(path, segment.start.getFloatValue() / 100.0F, segment.end.getFloatValue() / 100.0F, segment.offset.getFloatValue() / 360.0F);
         }
      }
   }
}
