/*
 * Clears the running flag of one IndicatorAnimator animation when it ends or is canceled and
 * redraws the view, so IndicatorView.onDraw stops using that animation's values. Mode 0 tracks the
 * scale animator started by animateText, and any other mode tracks the fade animator started by
 * setFocusedState.
 */
package span;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

 public final class IndicatorAnimatorListener extends AnimatorListenerAdapter {

    public final int mode;
    public final IndicatorAnimator owner;

    public IndicatorAnimatorListener(IndicatorAnimator owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onAnimationEnd(Animator anim) {
        switch (this.mode) {
            case 0:
                this.owner.scaleRunning = false;
                this.owner.view.invalidate();
                break;
            default:
                this.owner.fadeRunning = false;
                this.owner.view.invalidate();
        }
    }


    @Override
    public final void onAnimationCancel(Animator animation) {
        switch (this.mode) {
            case 0:
                super.onAnimationCancel(animation);
                this.owner.scaleRunning = false;
                this.owner.view.invalidate();
                break;
            default:
                super.onAnimationCancel(animation);
                this.owner.fadeRunning = false;
                this.owner.view.invalidate();
        }
    }
}
