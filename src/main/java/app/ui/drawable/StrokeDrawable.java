/*
 * Draws a focus ring just outside a shape and fades its colour in and out with one StateAnimator.
 * Focus changes reach updateState through the inherited state handling. The animator then
 * recolours and invalidates, and draw strokes the outline while clipping away its inside.
 */
package app.ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.oplus.sau.R;

import app.crypto.util.SauUtils;

public final class StrokeDrawable extends BaseMaskDrawable {
    public final StateAnimator focusEffect;
    public final Paint paint = new Paint(1);
    public final Path pathBuffer = new Path();
    public RectF strokeRect;
    public Path strokePath;
    public float cornerX;
    public float cornerY;
    public boolean enabled = true;

    public StrokeDrawable(Context context) {
        super("COUIStrokeDrawable");
        Paint fillPaint = this.paint;
        fillPaint.setStyle(Paint.Style.STROKE);
        // Width is twice the dimension because the stroke is centred on the outline and draw clips
        // away the inner half. A 3 px dimension leaves a 3 px ring.
        fillPaint.setStrokeWidth((float) (context
                .getResources()
                .getDimensionPixelOffset(R.dimen.default_focus_stroke_radius) * 2));
        this.focusEffect = new StateAnimator(this, null, "focus",
                SauUtils.getThemeColor(R.attr.couiColorFocusOutline, context));
        this.focusEffect.cancelAnimation();
        this.focusEffect.setLowDamping();
    }

    @Override
    public final void updateState(int state) {
        StateAnimator focusAnimator = this.focusEffect;
        MaskState stateHelper = this.stateHelper;
        // Losing enabled snaps the ring off without animation.
        if (state == android.R.attr.state_enabled && !stateHelper.isEnabled()) {
            focusAnimator.animateTo(0.0f, false);
            return;
        }
        if (!stateHelper.isEnabled()) {
            return;
        }
        // Only focus matters here, and unlike the mask drawables it does not check isHeld.
        if (state == android.R.attr.state_focused) {
            float targetValue = stateHelper.isFocused() ? 10000.0f : 0.0f;
            focusAnimator.animateTo(targetValue, this.enabled);
        }
    }

    @Override
    public final void setEnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void reset() {
        this.focusEffect.animateTo(0.0f, false);
    }

    @Override
    public final void draw(Canvas canvas) {
        if (!stateHelper.visible) {
            return;
        }
        int color = this.focusEffect.color;
        // A transparent colour means the ring has fully faded, so nothing is drawn.
        if (color == 0) {
            return;
        }
        Paint paint = this.paint;
        paint.setColor(color);
        // restore undoes the DIFFERENCE clip, so it does not leak into later drawing.
        canvas.save();
        Path strokePath = this.strokePath;
        Path pathBuffer = this.pathBuffer;
        if (strokePath != null) {
            // draw only the outline outside the shape
            canvas.clipPath(strokePath, Region.Op.DIFFERENCE);
            canvas.drawPath(this.strokePath, paint);
        } else if (strokeRect != null) {
            pathBuffer.reset();
            pathBuffer.addRoundRect(this.strokeRect, this.cornerX, this.cornerY, Path.Direction.CCW);
            canvas.clipPath(pathBuffer, Region.Op.DIFFERENCE);
            canvas.drawPath(pathBuffer, paint);
        } else {
            Rect bounds = this.getBounds();
            // Fallback pill: half the shorter side of the bounds, so 100 x 40 gives radius 20.
            float radius = Math.max(0, Math.min(bounds.width(), bounds.height())) / 2.0f;
            pathBuffer.reset();
            pathBuffer.addRoundRect((float) bounds.left, (float) bounds.top, (float) bounds.right, (float) bounds.bottom, radius, radius, Path.Direction.CCW);
            canvas.clipPath(pathBuffer, Region.Op.DIFFERENCE);
            canvas.drawPath(pathBuffer, paint);
        }
        canvas.restore();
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
