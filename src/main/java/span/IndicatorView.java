/*
 * Draws a single indicator cell: a rounded border, a second inset border while focused or while
 * its fade runs, and then either a centered dot in circular mode or the centered text. The
 * animation values come from animState. setFocusedState starts its fade, and the IndicatorAnimator
 * listeners invalidate this view on each frame, so onDraw picks up currentAlpha, lastAlpha and
 * lastScale.
 */
package span;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import app.crypto.util.SauUtils;

public final class IndicatorView extends View {
    public boolean focused;
    public Path borderPath;
    public Paint borderPaint, focusPaint, dotPaint;
    public TextPaint textPaint;
    public String text;
    /**
     * Must be set before setFocusedState or onDraw runs, because both read it without a null
     * check.
     */
    public IndicatorAnimator animState;
    public boolean circular;
    public int strokeWidth, cornerRadius, circleRadius;

    /**
     * Returns the baseline that centers the text vertically, using integer steps: for height 100
     * with ascent -30 and descent 8, (8 - 30) / 2 = -11, and 50 + 11 = 61.
     */
    public final float baselineOffset(int height) {
        Paint.FontMetricsInt fm = this.textPaint.getFontMetricsInt();
        return height / 2 - (fm.descent + fm.ascent) / 2;
    }

    public final void setFocusedState(boolean focused) {
        // Only a change starts a fade, but the flag is stored below either way.
        if (focused != this.focused) {
            IndicatorAnimator animState = this.animState;
            if (animState.fadeRunning && animState.fadeAnimator != null && animState.fadeRunning) {
                animState.fadeAnimator.cancel();
            }
            if (focused) {
                // A fade that was cut off resumes from its current alpha, so 0.3 goes to 1 when
                // gaining focus and to 0 when losing it. Otherwise the fade starts from the
                // opposite end.
                if (animState.currentAlpha > 0f && animState.currentAlpha < 1f) {
                    animState.startAlpha = animState.currentAlpha;
                } else {
                    animState.startAlpha = 0f;
                }
                animState.endAlpha = 1f;
            } else {
                if (animState.currentAlpha > 0f && animState.currentAlpha < 1f) {
                    animState.startAlpha = animState.currentAlpha;
                } else {
                    animState.startAlpha = 1f;
                }
                animState.endAlpha = 0f;
            }
            animState.fadeAnimator = ValueAnimator.ofFloat(animState.startAlpha, animState.endAlpha);
            animState.fadeAnimator.setDuration(100);
            // Gaining focus waits 33 ms, the reverse of animateText, where the unchecked run is
            // the delayed one.
            animState.fadeAnimator.setStartDelay(focused ? 33 : 0);
            animState.fadeAnimator.setInterpolator(IndicatorAnimator.interpolator);
            animState.fadeAnimator.addUpdateListener(new IndicatorUpdateListener(animState, 1));
            animState.fadeAnimator.addListener(new IndicatorAnimatorListener(animState, 1));
            animState.fadeAnimator.start();
            animState.fadeRunning = true;
            animState.currentAlpha = animState.startAlpha;
        }
        this.focused = focused;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        RectF ovalRect = new RectF(0f, 0f, (float)width, (float)height);
        SauUtils.addRoundRect(this.borderPath, ovalRect, this.cornerRadius);
        canvas.drawPath((Path)this.borderPath, this.borderPaint);
        // While the fade runs, the border keeps drawing after focus is lost, so the fade-out stays
        // visible.
        boolean running = this.focused || this.animState.fadeRunning;
        if(running) {
            // Insetting by half the stroke keeps it inside the view: strokeWidth 4 insets the rect
            // by 2 on each side. currentAlpha 0.5 gives a paint alpha of 127.
            int _width = this.strokeWidth >> 1;
            float scale = (float)_width;
            RectF _ovalRect = new RectF(scale, scale, (float)(width - _width), (float)(height - _width));
            float currentAlpha = this.animState.currentAlpha;
            this.focusPaint.setAlpha((int)(currentAlpha * 0xff));
            SauUtils.addRoundRect(this.borderPath, _ovalRect, this.cornerRadius);
            canvas.drawPath((Path) this.borderPath, this.focusPaint);
        }

        // A running scale animation still draws after the text is emptied, so an unchecked
        // fade-out of the old text can finish.
        if(!TextUtils.isEmpty(this.text) || this.animState.scaleRunning) {
            if(this.circular) {
                canvas.drawCircle((float)(width / 2), (float)(height / 2), (float)this.circleRadius, this.dotPaint);
                return;
            }

            boolean running2 = this.animState.scaleRunning;
            TextPaint tpaint = this.textPaint;
            if(running2) {
                float alpha = this.animState.lastAlpha;
                String txt = this.text;
                tpaint.setAlpha((int)(alpha * 255f));
                float startX, txtY;
                // A checked run scales the current text by lastScale about its left end at the
                // baseline. An unchecked run draws the text stored by animateText at full size
                // while it fades.
                if(this.animState.checked) {
                    startX = (float)(width / 2) - this.textPaint.measureText(txt) / 2f;
                    txtY = this.baselineOffset(height);
                    float lastScale = this.animState.lastScale;
                    canvas.scale(lastScale, lastScale, startX, txtY);
                } else {
                    txt = this.animState.text;
                    startX = (float)(width / 2) - this.textPaint.measureText(txt) / 2f;
                    txtY = this.baselineOffset(height);
                }
                canvas.drawText(txt, startX, txtY, tpaint);
                return;
            }

            float txtwidth = tpaint.measureText(this.text);
            float txtY = this.baselineOffset(height);
            // Outside animations the text is drawn fully opaque, which undoes any alpha left by
            // the last frame.
            tpaint.setAlpha(255);
            canvas.drawText(this.text, (float)(width / 2) - txtwidth / 2f, txtY, tpaint);
        }
    }

    public IndicatorView(Context ctx) {
        super(ctx);
    }
}
