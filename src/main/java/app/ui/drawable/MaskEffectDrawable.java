/*
 * Paints flat hover, focus and press overlays whose colours fade in and out on springs. View
 * states reach updateState per state key. Each StateAnimator turns its 0 to 10000 value into a
 * colour and invalidates this drawable, which repaints the overlays in layer order. mode 0 shows
 * only hover and press. mode 1 adds focus and the 16842913 key, and both of those feed the focus
 * overlay. The outline comes from path, else rectF, else the bounds.
 */
package app.ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseIntArray;

import com.oplus.sau.R;

import java.util.ArrayList;

import spring.SpringMotion;
import app.crypto.util.SauUtils;

public final class MaskEffectDrawable extends BaseMaskDrawable {

    /**
     * draw reads only each animator's current colour, so a zero colour means that layer is
     * skipped.
     */
    public final StateAnimator hoverEffect;
    public final StateAnimator focusEffect;
    public final StateAnimator pressEffect;
    public final Paint paint = new Paint(1);
    public Path path;
    public RectF rectF;
    /**
     * Selects which overlays draw and which keys react; values other than 0 and 1 draw nothing.
     */
    public int mode;
    public final boolean selectable = true;
    public final boolean focusable = true;
    public final boolean roundCorners = true;
    /**
     * Strength a released tap must still reach before fading: 10000 * 0.7 = 7000.
     */
    public final float pressScale = 0.7f;
    /**
     * Whether transitions animate or jump straight to the target. It is separate from the helper's
     * isEnabled, which gates all state handling.
     */
    public boolean enabled = true;

    public MaskEffectDrawable(Context context, int mode) {
        super("COUIMaskEffectDrawable");
        this.mode = mode;
        this.hoverEffect = new StateAnimator(this, null, "hover",
                SauUtils.getThemeColor(R.attr.couiColorHover, context));
        this.focusEffect = new StateAnimator(this, null, "focus",
                SauUtils.getThemeColor(R.attr.couiColorFocus, context));
        this.pressEffect = new StateAnimator(this, null, "press",
                SauUtils.getThemeColor(R.attr.couiColorPress, context));
        hoverEffect.setLowDamping();
        hoverEffect.cancelAnimation();
        focusEffect.setLowDamping();
        focusEffect.cancelAnimation();
        pressEffect.setLowDamping();
        pressEffect.cancelAnimation();
    }

    @Override
    public final void updateState(int state) {
        StateAnimator pressAnimator = this.pressEffect;
        StateAnimator hoverAnimator = this.hoverEffect;
        StateAnimator focusAnimator = this.focusEffect;
        MaskState stateHelper = this.stateHelper;
        // Losing the enabled state snaps all three overlays to zero without animation.
        if (state == android.R.attr.state_enabled && !stateHelper.isEnabled()) {
            pressAnimator.animateTo(0.0f, false);
            hoverAnimator.animateTo(0.0f, false);
            focusAnimator.animateTo(0.0f, false);
            return;
        }
        // While the helper is disabled, every other key is ignored.
        if (!stateHelper.isEnabled()) {
            return;
        }
        // key 1 is the custom state set by start()
        if (state == 1
                && !stateHelper.isHeld(1)) {
            int stateFlag = stateHelper.stateBits.get(1);
            // Key 1 set means press-down, so the press overlay fades in from its current value.
            if ((stateHelper.stateFlags & stateFlag) != 0) {
                pressAnimator.animateTo(10000.0f, true);
            } else {
                // Release path: work out the minimum strength, 7000, that a short tap should still
                // show.
                float downScale = 10000.0f * pressScale;
                pressAnimator.ensureAnimator();
                ArrayList listeners = pressAnimator.springAnimation.endListeners;
                AnimationEndHandler handler = pressAnimator.endListener;
                // Detach the end listener by nulling its slot, as animateTo does, so it is not
                // attached for this release.
                int index = listeners.indexOf(handler);
                if (index >= 0) {
                    listeners.set(index, null);
                }
                SpringMotion anim = pressAnimator.springAnimation;
                if (anim.running) {
                    float current = pressAnimator.value;
                    // Already past 7000: restart the spring from the current value toward 0.
                    if (current > downScale) {
                        anim.startValue = current;
                        anim.startValueSet = true;
                        anim.animateToPosition(0.0f);
                    } else {
                        // Still rising and below 7000: the press keeps going. Once a frame pushes
                        // the value past 7000, applyValue disarms the threshold and calls
                        // animateTo(0, true). Example: released at 4000, a frame at 7200 starts
                        // the fade from 7200.
                        pressAnimator.threshold = downScale;
                    }
                } else {
                    anim.startValue = pressAnimator.value;
                    anim.startValueSet = true;
                    anim.animateToPosition(0.0f);
                    pressAnimator.threshold = downScale;
                }
            }
        } else {
            SparseIntArray stateMapping = stateHelper.stateBits;
            if (state == android.R.attr.state_hovered
                    && !stateHelper.isHeld(android.R.attr.state_hovered)) {
                int hoverMask = stateMapping.get(android.R.attr.state_hovered);
                // stateBits maps a state attribute to its bit in stateFlags. SparseIntArray
                // returns 0 for an unmapped key, which makes the target 0.
                float targetValue = (stateHelper.stateFlags & hoverMask) != 0 ? 10000.0f : 0.0f;
                boolean animate = this.enabled;
                hoverAnimator.animateTo(targetValue, animate);
            } else if (this.focusable && state == android.R.attr.state_focused
                    && !stateHelper.isHeld(android.R.attr.state_focused)) {
                // Focus drives the focus overlay only in mode 1; in mode 0 the key is accepted but
                // does nothing.
                if (mode == 1) {
                    float targetValue = stateHelper.isFocused() ? 10000.0f : 0.0f;
                    boolean animate = this.enabled;
                    focusAnimator.animateTo(targetValue, animate);
                }
            } else if (this.selectable && state == 16842913
                    && !stateHelper.isHeld(16842913)
                    && mode == 1) {
                // Key 16842913 shares the focus overlay and likewise reacts only in mode 1.
                int selectedMask = stateMapping.get(16842913);
                float targetValue = (stateHelper.stateFlags & selectedMask) != 0 ? 10000.0f : 0.0f;
                boolean animate = this.enabled;
                focusAnimator.animateTo(targetValue, animate);
            }
        }
    }

    /**
     * Sets or clears the hovered bit in heldFlags. It then animates the hover overlay to 10000
     * when isInside, else to 0, and always animates whatever the enabled flag says.
     */
    public final void setHovered(boolean hovered, boolean isInside) {
        MaskState helper = this.stateHelper;
        SparseIntArray stateMapping = helper.stateBits;
        if (hovered) {
            int hoverMask = stateMapping.get(android.R.attr.state_hovered);
            helper.heldFlags |= hoverMask;
        } else {
            int hoverMask = stateMapping.get(android.R.attr.state_hovered);
            helper.heldFlags &= ~hoverMask;
        }
        float targetValue = isInside ? 10000.0f : 0.0f;
        StateAnimator hoverAnimator = this.hoverEffect;
        hoverAnimator.animateTo(targetValue, true);
    }

    /**
     * Snaps every overlay to zero at once, without animation.
     */
    @Override
    public final void reset() {
        StateAnimator hoverAnimator = this.hoverEffect;
        hoverAnimator.animateTo(0.0f, false);
        StateAnimator focusAnimator = this.focusEffect;
        focusAnimator.animateTo(0.0f, false);
        StateAnimator pressAnimator = this.pressEffect;
        pressAnimator.animateTo(0.0f, false);
    }

    @Override
    public final void draw(Canvas canvas) {
        // A hidden mask draws nothing, even while animators still hold colour.
        if (!stateHelper.visible) {
            return;
        }
        Paint paint = this.paint;
        // Layers are painted in order, so press covers focus and focus covers hover.
        if (this.mode == 0) {
            if (this.hoverEffect.color != 0) {
                paint.setColor(this.hoverEffect.color);
                drawMask(canvas);
            }
            if (this.pressEffect.color != 0) {
                paint.setColor(this.pressEffect.color);
                drawMask(canvas);
            }
        } else if (this.mode == 1) {
            if (this.hoverEffect.color != 0) {
                paint.setColor(this.hoverEffect.color);
                drawMask(canvas);
            }
            if (this.focusEffect.color != 0) {
                paint.setColor(this.focusEffect.color);
                drawMask(canvas);
            }
            if (this.pressEffect.color != 0) {
                paint.setColor(this.pressEffect.color);
                drawMask(canvas);
            }
        }
    }

    /**
     * Uses the first outline available: path, then rectF with square corners, then the bounds.
     * With roundCorners the bounds become a pill, so 200 x 80 gives radius 40. Math.max keeps the
     * radius from going negative for inverted bounds.
     */
    public final void drawMask(Canvas canvas) {
        Path path = this.path;
        Paint paint = this.paint;
        if (path != null) {
            canvas.drawPath(path, paint);
        } else {
            RectF rectF = this.rectF;
            if (rectF != null) {
                canvas.drawRoundRect(rectF, 0.0f, 0.0f, paint);
            } else {
                Rect bounds = this.getBounds();
                float radius = 0.0f;
                if (this.roundCorners) {
                    radius = Math.max(0, Math.min(bounds.width(), bounds.height())) / 2.0f;
                }
                canvas.drawRoundRect(
                        (float) bounds.left, (float) bounds.top,
                        (float) bounds.right, (float) bounds.bottom,
                        radius, radius, paint
                );
            }
        }
    }

    /**
     * Hiding also snaps all overlays to zero, so a later show starts from no colour instead of
     * finishing an old fade.
     */
    public final void setMaskVisible(boolean visible) {
        this.stateHelper.visible = visible;
        if (!visible) {
            float targetValue = 0.0f;
            StateAnimator pressAnimator = this.pressEffect;
            pressAnimator.animateTo(targetValue, false);
            StateAnimator hoverAnimator = this.hoverEffect;
            hoverAnimator.animateTo(targetValue, false);
            StateAnimator focusAnimator = this.focusEffect;
            focusAnimator.animateTo(targetValue, false);
        }
    }

    @Override
    public final void setEnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final int getOpacity() {
        return 0;
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
