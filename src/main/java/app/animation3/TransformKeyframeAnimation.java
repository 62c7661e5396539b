/*
 * Builds a 2D transform matrix for a layer from up to nine optional animations (anchor point,
 * position, scale, rotation, skew, skew axis and three opacity values) created from an
 * AnimatableShapeContent. The animations are handed to a layer and a status reporter, and value
 * callbacks can add or take over any of them later through applyValueCallback. getMatrix composes
 * the full transform in a fixed order, while getMatrixForAmount builds a partial position, scale
 * and rotation transform for a fraction. Both methods reset and return the same Matrix instance,
 * so a caller that keeps a result must copy it before the next call.
 */
package app.animation3;

import android.graphics.Matrix;
import android.graphics.PointF;

import app.animation2.Keyframe;
import app.animation2.ScaleFactor;
import app.keyframe.AnimatableShapeContent;
import app.layer.AnimationOptions;
import app.opex.OpexLocalCfg;

import java.util.Collections;

public final class TransformKeyframeAnimation {
    public AnimationValue anchorPoint;
    public AnimationValue endOpacity;
    public final Matrix matrix = new Matrix();
    public final Matrix rotationMatrix;
    public AnimationValue rotation;
    public AnimationValue scale;
    public ShapeAnimation skew;
    public ShapeAnimation skewAxis;
    public final Matrix skewMatrix;
    public final Matrix skewRotationMatrix;
    /**
     * Scratch array of nine values in Android Matrix setValues order, reused to fill the three
     * skew matrices one after another.
     */
    public final float[] matrixValues;
    public AnimationValue opacity;
    public AnimationValue startOpacity;
    public AnimationValue position;

    public TransformKeyframeAnimation(AnimatableShapeContent layerTransform) {
        // Each target field is null when its source property is absent; the mapping follows the
        // source fields exactly as written here (for example scale comes from xPosition), which
        // matters when adding a property.
        this.anchorPoint = layerTransform.shape == null ? null : layerTransform.shape.createAnimation();
        this.position = layerTransform.position == null ? null : layerTransform.position.createAnimation();
        this.scale = layerTransform.xPosition == null ? null : layerTransform.xPosition.createAnimation();
        this.rotation = layerTransform.rotation == null ? null : layerTransform.rotation.createAnimation();
        this.skew = layerTransform.inTangent == null ? null : (ShapeAnimation) layerTransform.inTangent.createAnimation();
        // The skew buffers are always created, since a skew callback may add skew later.
        // getMatrix touches them only while skew is non-null.
        this.rotationMatrix = new Matrix();
        this.skewMatrix = new Matrix();
        this.skewRotationMatrix = new Matrix();
        this.matrixValues = new float[9];
        this.skewAxis = layerTransform.outTangent != null ? (ShapeAnimation) layerTransform.outTangent.createAnimation() : null;
        if (layerTransform.scale != null) {
            this.opacity = layerTransform.scale.createAnimation();
        }
        if (layerTransform.opacity != null) {
            this.startOpacity = layerTransform.opacity.createAnimation();
        } else {
            this.startOpacity = null;
        }
        if (layerTransform.skew != null) {
            this.endOpacity = layerTransform.skew.createAnimation();
        } else {
            this.endOpacity = null;
        }
    }

    /**
     * Hands every animation field to the layer, null ones included, the three opacity values first
     * and the geometric ones after.
     */
    public final void addAnimationsToLayer(AnimationOptions layer) {
        layer.addAnimation(this.opacity);
        layer.addAnimation(this.startOpacity);
        layer.addAnimation(this.endOpacity);
        layer.addAnimation(this.anchorPoint);
        layer.addAnimation(this.position);
        layer.addAnimation(this.scale);
        layer.addAnimation(this.rotation);
        layer.addAnimation(this.skew);
        layer.addAnimation(this.skewAxis);
    }

    /**
     * Registers the reporter on each non-null animation so a change in any transform value reaches
     * it; animations created later by applyValueCallback get the reporter only if this is called
     * again.
     */
    public final void addListener(OpexStatusReporter statusReporter) {
        if (this.opacity != null) {
            this.opacity.addUpdateListener(statusReporter);
        }
        if (this.startOpacity != null) {
            this.startOpacity.addUpdateListener(statusReporter);
        }
        if (this.endOpacity != null) {
            this.endOpacity.addUpdateListener(statusReporter);
        }
        if (this.anchorPoint != null) {
            this.anchorPoint.addUpdateListener(statusReporter);
        }
        if (this.position != null) {
            this.position.addUpdateListener(statusReporter);
        }
        if (this.scale != null) {
            this.scale.addUpdateListener(statusReporter);
        }
        if (this.rotation != null) {
            this.rotation.addUpdateListener(statusReporter);
        }
        if (this.skew != null) {
            this.skew.addUpdateListener(statusReporter);
        }
        if (this.skewAxis != null) {
            this.skewAxis.addUpdateListener(statusReporter);
        }
    }

    /**
     * Installs a value callback for one transform property and returns true when the property was
     * recognised. A missing animation is replaced by a StaticKeyframeAnimation holding a default
     * (origin point, default ScaleFactor, zero rotation, opacity 100) that the callback then
     * drives; an existing one just receives the callback. Unknown properties return false without
     * changes.
     */
    public final boolean applyValueCallback(Object property, OpexLocalCfg json) {
        if (property == com.oplus.anim.AnimationProperty.TRANSFORM_ANCHOR_POINT) {
            if (this.anchorPoint == null) {
                this.anchorPoint = new StaticKeyframeAnimation(json, new PointF());
            } else {
                this.anchorPoint.setValueCallback(json);
            }
        } else if (property == com.oplus.anim.AnimationProperty.TRANSFORM_POSITION) {
            if (this.position == null) {
                this.position = new StaticKeyframeAnimation(json, new PointF());
            } else {
                this.position.setValueCallback(json);
            }
        } else {
            // Position X and Y callbacks apply only when position is a SplitAnimation; they are
            // stored on it directly and return at once, otherwise the property falls through to
            // the remaining comparisons.
            if (property == com.oplus.anim.AnimationProperty.TRANSFORM_POSITION_X && (this.position instanceof SplitAnimation)) {
                SplitAnimation split = (SplitAnimation) this.position;
                OpexLocalCfg oldX = split.xValueCallback;
                split.xValueCallback = json;
                return true;
            }
            if (property == com.oplus.anim.AnimationProperty.TRANSFORM_POSITION_Y && (this.position instanceof SplitAnimation)) {
                SplitAnimation split2 = (SplitAnimation) this.position;
                OpexLocalCfg oldY = split2.yValueCallback;
                split2.yValueCallback = json;
                return true;
            }
            if (property == com.oplus.anim.AnimationProperty.TRANSFORM_SCALE) {
                if (this.scale == null) {
                    this.scale = new StaticKeyframeAnimation(json, new ScaleFactor());
                } else {
                    this.scale.setValueCallback(json);
                }
            } else if (property == com.oplus.anim.AnimationProperty.TRANSFORM_ROTATION) {
                if (this.rotation == null) {
                    this.rotation = new StaticKeyframeAnimation(json, 0.0f);
                } else {
                    this.rotation.setValueCallback(json);
                }
            } else if (property == Integer.valueOf(3)) {
                // the opacity property is keyed by the boxed integer 3
                if (this.opacity == null) {
                    // The == test on a boxed 3 works because Integer.valueOf returns a cached
                    // instance for small values, so an autoboxed 3 is the same object. Opacity's
                    // default is an Integer 100, while start and end opacity use Float 100.0f, so
                    // readers must cast them differently.
                    this.opacity = new StaticKeyframeAnimation(json, 100);
                } else {
                    this.opacity.setValueCallback(json);
                }
            } else if (property == com.oplus.anim.AnimationProperty.TRANSFORM_START_OPACITY) {
                if (this.startOpacity == null) {
                    this.startOpacity = new StaticKeyframeAnimation(json, 100.0f);
                } else {
                    this.startOpacity.setValueCallback(json);
                }
            } else if (property == com.oplus.anim.AnimationProperty.TRANSFORM_END_OPACITY) {
                if (this.endOpacity == null) {
                    this.endOpacity = new StaticKeyframeAnimation(json, 100.0f);
                } else {
                    this.endOpacity.setValueCallback(json);
                }
            } else if (property == com.oplus.anim.AnimationProperty.TRANSFORM_SKEW) {
                if (this.skew == null) {
                    // Skew and skew axis have no static form: a ShapeAnimation with one keyframe
                    // is created so getFloatValue has something to evaluate, and the callback is
                    // set in both the new and the existing case.
                    this.skew = new ShapeAnimation(Collections.singletonList(new Keyframe(0.0f)));
                }
                this.skew.setValueCallback(json);
            } else {
                if (property != com.oplus.anim.AnimationProperty.TRANSFORM_SKEW_ANGLE) {
                    return false;
                }
                if (this.skewAxis == null) {
                    this.skewAxis = new ShapeAnimation(Collections.singletonList(new Keyframe(0.0f)));
                }
                this.skewAxis.setValueCallback(json);
            }
        }
        return true;
    }

    /**
     * Zeroes all nine entries so each matrix built in getMatrix starts clean.
     */
    public final void clearMatrixValues() {
        for (int i = 0; i < 9; i++) {
            this.matrixValues[i] = 0.0f;
        }
    }

    /**
     * Composes position, rotation, skew, scale and anchor with pre-operations, so a point is
     * transformed in reverse order: moved by minus the anchor, scaled, skewed, rotated, then moved
     * to position. Example: anchor (10,10), scale 2 and position (100,0) map the anchor point
     * itself to (100,0). Steps are skipped when a value is zero or, for scale, exactly 1.
     */
    public final Matrix getMatrix() {
        this.matrix.reset();
        if (this.position != null) {
            PointF position = (PointF) this.position.getValue();
            if (position != null && (position.x != 0.0f || position.y != 0.0f)) {
                this.matrix.preTranslate(position.x, position.y);
            }
        }
        if (this.rotation != null) {
            // A callback-driven StaticKeyframeAnimation yields a boxed Float; any other rotation
            // animation is read as a ShapeAnimation float.
            float rotation = this.rotation instanceof StaticKeyframeAnimation ? (Float) this.rotation.getValue() : ((ShapeAnimation) this.rotation).getFloatValue();
            if (rotation != 0.0f) {
                this.matrix.preRotate(rotation);
            }
        }
        if (this.skew != null) {
            // Since cos(90 - a) equals sin(a) and sin(90 - a) equals cos(a), tanSkew holds the
            // sine and rotCos the cosine of the skew axis angle; with no skew axis they take 0 and
            // 1, the values for an angle of 0.
            float tanSkew = this.skewAxis == null ? 0.0f : (float) Math.cos(Math.toRadians(90.0f + (-this.skewAxis.getFloatValue())));
            float rotCos = this.skewAxis == null ? 1.0f : (float) Math.sin(Math.toRadians(90.0f + (-this.skewAxis.getFloatValue())));
            float tanSkew2 = (float) Math.tan(Math.toRadians(this.skew.getFloatValue()));
            // rotationMatrix is a rotation built from the axis angle, skewMatrix a shear by the
            // tangent of the skew angle in its MSKEW_Y slot, and skewRotationMatrix the transpose
            // of rotationMatrix, which is its inverse.
            clearMatrixValues();
            this.matrixValues[0] = tanSkew;
            this.matrixValues[1] = rotCos;
            this.matrixValues[3] = -rotCos;
            this.matrixValues[4] = tanSkew;
            this.matrixValues[8] = 1.0f;
            this.rotationMatrix.setValues(this.matrixValues);
            clearMatrixValues();
            this.matrixValues[0] = 1.0f;
            this.matrixValues[3] = tanSkew2;
            this.matrixValues[4] = 1.0f;
            this.matrixValues[8] = 1.0f;
            this.skewMatrix.setValues(this.matrixValues);
            clearMatrixValues();
            this.matrixValues[0] = tanSkew;
            this.matrixValues[1] = -rotCos;
            this.matrixValues[3] = rotCos;
            this.matrixValues[4] = tanSkew;
            this.matrixValues[8] = 1.0f;
            this.skewRotationMatrix.setValues(this.matrixValues);
            // The preConcat chain yields inverse rotation times shear times rotation, a shear
            // along the rotated axis. Example: no skew axis and skew 45 give x' = x - y, so (0,1)
            // maps to (-1,1).
            this.skewMatrix.preConcat(this.rotationMatrix);
            this.skewRotationMatrix.preConcat(this.skewMatrix);
            this.matrix.preConcat(this.skewRotationMatrix);
        }
        if (this.scale != null) {
            ScaleFactor scale = (ScaleFactor) this.scale.getValue();
            if (scale.scaleX != 1.0f || scale.scaleY != 1.0f) {
                this.matrix.preScale(scale.scaleX, scale.scaleY);
            }
        }
        if (this.anchorPoint != null) {
            PointF anchorPoint = (PointF) this.anchorPoint.getValue();
            if (anchorPoint != null && (anchorPoint.x != 0.0f || anchorPoint.y != 0.0f)) {
                this.matrix.preTranslate(-anchorPoint.x, -anchorPoint.y);
            }
        }
        return this.matrix;
    }

    /**
     * Builds a partial transform for the fraction parentAlpha: position and rotation are scaled
     * linearly and scale is raised to that power, so 0 yields identity and 1 the full values;
     * scale 4 at 0.5 becomes 2. Rotation turns around the anchor point, and skew and the anchor
     * offset used by getMatrix are left out.
     */
    public final Matrix getMatrixForAmount(float parentAlpha) {
        PointF position = this.position == null ? null : (PointF) this.position.getValue();
        ScaleFactor scale = this.scale == null ? null : (ScaleFactor) this.scale.getValue();
        this.matrix.reset();
        if (position != null) {
            this.matrix.preTranslate(position.x * parentAlpha, position.y * parentAlpha);
        }
        if (scale != null) {
            double scale2 = parentAlpha;
            this.matrix.preScale((float) Math.pow(scale.scaleX, scale2), (float) Math.pow(scale.scaleY, scale2));
        }
        if (this.rotation != null) {
            float rotation = (Float) this.rotation.getValue();
            PointF anchorPoint = this.anchorPoint == null ? null : (PointF) this.anchorPoint.getValue();
            this.matrix.preRotate(rotation * parentAlpha, anchorPoint == null ? 0.0f : anchorPoint.x, anchorPoint != null ? anchorPoint.y : 0.0f);
        }
        return this.matrix;
    }
}
