/*
 * Wraps the platform RippleDrawable so that a MaskState helper drives its press ripple, while
 * StateAnimator springs paint hover and focus overlays beneath it. onStateChange only hands the
 * five state attributes to the helper and returns false, so the ripple never sees raw view states.
 * updateState forwards pressed changes to RippleDrawable.onStateChange as small state arrays. draw
 * clips for shape 1, paints hover and then focus, and draws the ripple last.
 */
package app.ui.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.SparseIntArray;

import com.oplus.sau.R;

import app.crypto.util.SauUtils;

public final class MaskRippleDrawable extends RippleDrawable implements MaskStateful, FocusableDrawable {

    /**
     * Shared by all instances. updateState overwrites element 0 before each use, so the contents
     * hold only until the next call.
     */
    public static final int[] enabledPressedStates = new int[]{android.R.attr.state_enabled,
            android.R.attr.state_pressed};
    public static final int[] enabledStates = new int[]{android.R.attr.state_enabled};

    public final MaskState stateHelper = new MaskState("COUIMaskRippleDrawable", this);

    /**
     * Reused for the shape 1 clip outline, so draw does not allocate a Path each frame.
     */
    public final Path clipPathBuffer = new Path();
    public final StateAnimator hoverEffect;
    public final StateAnimator focusEffect;
    public final Paint paint = new Paint(1);
    /**
     * Captured once from getBounds in the constructor and used for the shape 0 circle centre;
     * shape 1 calls getBounds on every draw instead.
     */
    public final Rect bounds;

    public Path clipPath;

    /**
     * Radius of the shape 0 overlay circle, kept apart from the ripple's own setRadius.
     */
    public int radius;
    /**
     * 0 draws the overlays as a centred circle. 1 clips everything to clipPath or to a pill from
     * the bounds. Other values draw no overlays.
     */
    public int shape;
    public boolean enabled = true;


    public MaskRippleDrawable(Context context) {
        // Starts with a transparent ripple colour; the themed press colour replaces it below.
        super(ColorStateList.valueOf(0), null, null);
        int pressColor = SauUtils.getThemeColor(R.attr.couiColorPress, context);
        // API level 34 takes the press colour from couiColorPressBackground instead.
        if (Build.VERSION.SDK_INT == 34) {
            pressColor = SauUtils.getThemeColor(R.attr.couiColorPressBackground, context);
        }
        setColor(ColorStateList.valueOf(pressColor));
        this.shape = 0;
        setRadius(0);
        this.radius = 0;
        this.hoverEffect = new StateAnimator(this, null, "hover",
                SauUtils.getThemeColor(R.attr.couiColorHover, context));
        this.focusEffect = new StateAnimator(this, null, "focus",
                SauUtils.getThemeColor(R.attr.couiColorFocus, context));
        StateAnimator hoverAnimator = this.hoverEffect;
        hoverAnimator.cancelAnimation();
        hoverAnimator.setLowDamping();
        StateAnimator focusAnimator = this.focusEffect;
        focusAnimator.cancelAnimation();
        focusAnimator.setLowDamping();
        this.bounds = getBounds();
    }

    @Override
    public final void updateState(int state) {
        MaskState maskState = this.stateHelper;
        // A disabled helper blocks every key, including pressed.
        if (!maskState.isEnabled()) {
            return;
        }
        // Focus and hover each drive their own overlay and skip keys the helper holds. They
        // animate only when the enabled flag is set.
        if (state == android.R.attr.state_focused
                && !maskState.isHeld(android.R.attr.state_focused)) {
            float targetValue;
            targetValue = maskState.isFocused() ? 10000.0f : 0.0f;
            boolean animate = this.enabled;
            this.focusEffect.animateTo(targetValue, animate);
        } else {
            SparseIntArray stateMapping = maskState.stateBits;
            if (state == android.R.attr.state_hovered
                    && !maskState.isHeld(android.R.attr.state_hovered)) {
                int hoverMask = stateMapping.get(android.R.attr.state_hovered);
                float targetValue = (maskState.stateFlags & hoverMask) != 0 ? 10000.0f : 0.0f;
                boolean animate = this.enabled;
                this.hoverEffect.animateTo(targetValue, animate);
            } else if (state == android.R.attr.state_pressed) {
                int pressMask = stateMapping.get(android.R.attr.state_pressed);
                if ((maskState.stateFlags & pressMask) != 0) {
                    // A state set holding enabled and pressed makes RippleDrawable show its press
                    // ripple; one without pressed lets the ripple fade.
                    int[] statesPressed = enabledPressedStates;
                    int enabledState = maskState.isEnabled()
                            ? android.R.attr.state_enabled
                            : -android.R.attr.state_enabled;
                    statesPressed[0] = enabledState;
                    super.onStateChange(statesPressed);
                } else {
                    int[] statesNormal = enabledStates;
                    int enabledState = maskState.isEnabled()
                            ? android.R.attr.state_enabled
                            : -android.R.attr.state_enabled;
                    statesNormal[0] = enabledState;
                    super.onStateChange(statesNormal);
                }
                // Invalidate explicitly, since the ripple's return value from onStateChange is
                // ignored.
                this.invalidateSelf();
            }
        }
    }

    @Override
    public final boolean isStateful() {
        stateHelper.getClass();
        return true;
    }

    /**
     * Returns false: redraws come from the animators and from updateState, not from the state
     * change itself.
     */
    @Override
    public final boolean onStateChange(int[] state) {
        MaskState helper = stateHelper;
        helper.applyState(state, android.R.attr.state_enabled);
        helper.applyState(state, android.R.attr.state_focused);
        helper.applyState(state, android.R.attr.state_hovered);
        helper.applyState(state, android.R.attr.state_selected);
        helper.applyState(state, android.R.attr.state_pressed);
        return false;
    }

    /**
     * Snaps hover and focus to zero; the press ripple is left to RippleDrawable.
     */
    @Override
    public final void reset() {
        StateAnimator hoverAnimator = this.hoverEffect;
        hoverAnimator.animateTo(0.0f, false);
        StateAnimator focusAnimator = this.focusEffect;
        focusAnimator.animateTo(0.0f, false);
    }

    @Override
    public final void setEnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (!stateHelper.visible) {
            return;
        }
        Paint paint = this.paint;
        // Shape 1 saves the canvas and clips both the overlays and the ripple. The matching
        // restore below uses the same test, so the two must change together.
        if (this.shape == 1) {
            canvas.save();
            if (this.clipPath != null) {
                canvas.clipPath(this.clipPath);
            } else {
                Rect bounds = this.getBounds();
                // Pill outline radius is half the shorter side, so 120 x 48 gives 24.
                float radius = Math.max(0, Math.min(bounds.width(), bounds.height())) / 2.0f;
                Path pathBuffer = this.clipPathBuffer;
                pathBuffer.reset();
                pathBuffer.addRoundRect(
                        (float) bounds.left, (float) bounds.top,
                        (float) bounds.right, (float) bounds.bottom,
                        radius, radius, Path.Direction.CCW
                );
                canvas.clipPath(pathBuffer);
            }
        }
        int hoverColor = this.hoverEffect.color;
        if (hoverColor != 0) {
            paint.setColor(hoverColor);
            drawRipple(canvas);
        }
        int focusColor = this.focusEffect.color;
        if (focusColor != 0) {
            paint.setColor(focusColor);
            drawRipple(canvas);
        }
        // The platform ripple is drawn last, above both overlays.
        super.draw(canvas);
        if (this.shape == 1) {
            canvas.restore();
        }
    }

    /**
     * Shape 0 paints a circle of the radius field at the centre of the captured bounds. Shape 1
     * paints clipPath or the bounds pill. Any other shape paints nothing.
     */
    public final void drawRipple(Canvas canvas) {
        int shape = this.shape;
        Paint paint = this.paint;
        if (shape == 0) {
            Rect bounds = this.bounds;
            float cx = bounds.centerX();
            float cy = bounds.centerY();
            float r = (float) this.radius;
            canvas.drawCircle(cx, cy, r, paint);
        } else if (shape == 1) {
            Path clipPath = this.clipPath;
            if (clipPath != null) {
                canvas.drawPath(clipPath, paint);
            } else {
                Rect bounds = this.getBounds();
                float radius = Math.max(0, Math.min(bounds.width(), bounds.height())) / 2.0f;
                canvas.drawRoundRect(
                        (float) bounds.left, (float) bounds.top,
                        (float) bounds.right, (float) bounds.bottom,
                        radius, radius, paint
                );
            }
        }
    }

    @Override
    public final void cancel() {
        stateHelper.clear();
    }

    @Override
    public final void start() {
        stateHelper.setState(1, true);
    }

}
