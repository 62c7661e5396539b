/*
 * Runs posted work for a COUICardMultiInputView. Mode 0 sets the bottom padding of a to the
 * measured height of c and keeps a's other paddings. Any other mode, when flag i is set, passes h
 * and the neutral hint color to COUICardMultiInputView.a and then clears i.
 */
package span;

import com.garberex.appcompat.edittext.COUICardMultiInputView;
import com.oplus.sau.R;

import app.crypto.util.SauUtils;

public final class InputViewRunnable implements Runnable {
    public final int mode;
    public final COUICardMultiInputView inputView;

    public InputViewRunnable(COUICardMultiInputView view, int mode) {
        this.mode = mode;
        this.inputView = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.inputView.a.setPadding(this.inputView.a.getPaddingLeft(),
                        this.inputView.a.getPaddingTop(), this.inputView.a.getPaddingRight(),
                        this.inputView.c.getMeasuredHeight());
                break;
            default:
                // Checking i makes this a no-op when InputViewTextWatcher has already restored the
                // neutral color and cleared i.
                if (this.inputView.i) {
                    COUICardMultiInputView.a(this.inputView, this.inputView.h,
                            SauUtils.getThemeColor(R.attr.couiColorHintNeutral, this.inputView.getContext()));
                    this.inputView.i = false;
                }
        }
    }
}
