/*
 * Holds a shape source and eight keyframe properties as public final fields, all set once by the
 * constructor. As a ContentFactory it is asked for a content node through createContent, which
 * returns null here.
 */
package app.keyframe;

import app.layer.AnimationOptions;
import app.content.ContentNode;
import app.model.ContentFactory;

public final class AnimatableShapeContent implements ContentFactory {
   public final ShapeData shape;
   public final KeyframeData position;
   public final TypedKeyframes xPosition;
   public final ShapeKeyframes rotation;
   public final TypedKeyframes scale;
   public final ShapeKeyframes opacity;
   public final ShapeKeyframes skew;
   public final ShapeKeyframes inTangent;
   public final ShapeKeyframes outTangent;

   /**
    * Stores the given references as they are, with no null checks.
    */
   public AnimatableShapeContent(ShapeData shape, KeyframeData position, TypedKeyframes xPosition, ShapeKeyframes rotation, TypedKeyframes scale, ShapeKeyframes opacity, ShapeKeyframes skew, ShapeKeyframes inTangent, ShapeKeyframes outTangent) {
      this.shape = shape;
      this.position = position;
      this.xPosition = xPosition;
      this.rotation = rotation;
      this.scale = scale;
      this.opacity = opacity;
      this.skew = skew;
      this.inTangent = inTangent;
      this.outTangent = outTangent;
   }

   @Override
   public final ContentNode createContent(com.oplus.anim.g_2 drawable, com.oplus.anim.a_2 composition, AnimationOptions options) {
      return null;
   }
}
