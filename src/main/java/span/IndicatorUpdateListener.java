/*
 * Copies each frame's animated values into IndicatorAnimator and redraws the view. Mode 0 reads
 * the "alphaHolder" and "scaleHolder" values, which must match the holder names set in
 * animateText. Any other mode reads the single float of the fade animator into currentAlpha.
 */
package span;

import android.animation.ValueAnimator;

public final class IndicatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final int mode;
    public final IndicatorAnimator owner;

    public IndicatorUpdateListener(IndicatorAnimator owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (this.mode) {
            case 0:
                this.owner.lastAlpha = (Float)animation.getAnimatedValue("alphaHolder");
                this.owner.lastScale = (Float)animation.getAnimatedValue("scaleHolder");
                this.owner.view.invalidate();
                break;
            default:
                this.owner.currentAlpha = (Float)animation.getAnimatedValue();
                this.owner.view.invalidate();
        }
    }
}
