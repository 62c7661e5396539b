/*
 * Opens the soft keyboard for a COUICardMultiInputView's field a when a touch is released away
 * from the view's side edges. It consumes every touch event it receives.
 */
package span;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garberex.appcompat.edittext.COUICardMultiInputView;

public final class InputViewTouchListener implements View.OnTouchListener {

    public final int touchPadding;
    public final COUICardMultiInputView inputView;

    public InputViewTouchListener(COUICardMultiInputView inputView, int touchPadding) {
        this.inputView = inputView;
        this.touchPadding = touchPadding;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Only an up inside the band opens the keyboard; other actions are ignored but still
        // consumed.
        switch(event.getAction()) {
            case MotionEvent.ACTION_UP: 
            case MotionEvent.ACTION_CANCEL: {
                // The band excludes touchPadding pixels at each side: with width 300 and padding
                // 24, x must lie strictly between 24 and 276.
                if(event.getAction() == MotionEvent.ACTION_UP && event.getX() > this.touchPadding && 
                        event.getX() < this.inputView.getWidth() - this.touchPadding) {
                    // The InputMethodManager is fetched on first use and cached in e.
                    if (this.inputView.e == null) {
                        this.inputView.e = (InputMethodManager) this.inputView.getContext().getSystemService("input_method");
                    }
                    // The field is made focusable and focused first, because showSoftInput acts on
                    // the focused view.
                    this.inputView.a.setFocusable(true);
                    this.inputView.a.requestFocus();
                    this.inputView.e.showSoftInput(this.inputView.a, 0);
                }
                break;
            }
            default: {
                break;
            }
        }

        // Returning true keeps the touched view from handling any of these events itself.
        return true;
    }
}
