/*
 * Holds the values an IndicatorView draws from: a fade of its focus border, started by
 * IndicatorView.setFocusedState, and a scale-and-fade of its text, started by animateText.
 * IndicatorUpdateListener copies each frame into these fields and IndicatorAnimatorListener clears
 * the running flags, and both call invalidate on view, so view must be set before either animation
 * starts.
 */
package span;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;

import anim.PresetInterpolator;

public final class IndicatorAnimator {
    public static final PresetInterpolator interpolator = new PresetInterpolator(2);

    // 状态
    public boolean fadeRunning, scaleRunning, checked;
    public float currentAlpha, startAlpha, endAlpha;
    public float startScale, lastAlpha, lastScale;
    public ValueAnimator fadeAnimator, scaleAnimator;
    public String text;
    public IndicatorView view;

    public final void animateText(String text, boolean checked) {
        this.text = text;
        this.checked = checked;
        if (this.scaleRunning && this.scaleAnimator != null && this.scaleRunning) {
            this.scaleAnimator.cancel();
        }
        if (checked) {
            // Resuming from a partial alpha avoids a jump: if an earlier run was cut off at 0.4,
            // the new fade-in goes from 0.4 to 1 instead of from 0 to 1.
            if (this.lastAlpha > 0f && this.lastAlpha < 1f) {
                this.startAlpha = this.lastAlpha;
            } else {
                this.startAlpha = 0f;
            }
            this.endAlpha = 1f;
            this.startScale = 0.6f;
        } else {
            if (this.lastAlpha > 0f && this.lastAlpha < 1f) {
                this.startAlpha = this.lastAlpha;
            } else {
                this.startAlpha = 1f;
            }
            this.endAlpha = 0f;
            this.startScale = 1f;
        }
        // Scale always ends at 1, so a checked run grows from 0.6 while an unchecked run only
        // fades.
        scaleAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("scaleHolder", startScale, 1f),
                PropertyValuesHolder.ofFloat("alphaHolder", startAlpha, endAlpha));
        scaleAnimator.setDuration(100);
        scaleAnimator.setStartDelay(checked ? 0 : 33);
        scaleAnimator.setInterpolator(IndicatorAnimator.interpolator);
        scaleAnimator.addUpdateListener(new IndicatorUpdateListener(this, 0));
        scaleAnimator.addListener(new IndicatorAnimatorListener(this, 0));
        scaleAnimator.start();
        this.scaleRunning = true;
        // Seeding lastAlpha and lastScale with the start values makes a draw before the first
        // frame use them.
        this.lastAlpha = this.startAlpha;
        this.lastScale = this.startScale;
    }
}
