/*
 * Passes focus changes on to the container view. Kind 0 treats the container as a
 * COUICodeInputView and updates one of the IndicatorView items in its list f. Any other kind
 * passes the focus state to COUIInputView.a and then calls n(true).
 */
package span;

import android.view.View;
import android.view.ViewGroup;

import com.garberex.appcompat.edittext.COUICodeInputView;
import com.garberex.appcompat.edittext.COUIInputView;

public final class InputFocusChangeListener implements View.OnFocusChangeListener {

    public final int kind;
    public final ViewGroup container;

     public InputFocusChangeListener(ViewGroup container, int kind) {
         this.kind = kind;
         this.container = container;
     }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch(this.kind) {
            case 0: {
                COUICodeInputView codeInputView = (COUICodeInputView)this.container;
                // The index is c.size() capped at a - 1: with a = 4 it is 2 when c holds two
                // items, and 3 once c holds four.
                IndicatorView indicatorView = (IndicatorView)codeInputView.f.get(Math.min(codeInputView.c.size(), codeInputView.a - 1));
                indicatorView.setFocusedState(hasFocus);
                indicatorView.invalidate();
                return;
            }
        }

        COUIInputView inputView = (COUIInputView)this.container;
        COUIInputView.a(inputView, hasFocus);
        inputView.n(true);
    }
}
