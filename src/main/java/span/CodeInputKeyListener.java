/*
 * Handles the delete key for a COUICodeInputView: a press removes the last item of the view's list
 * c, passes the view to COUICodeInputView.a and consumes the event.
 */
package span;

import android.view.KeyEvent;
import android.view.View;

import com.garberex.appcompat.edittext.COUICodeInputView;

public final class CodeInputKeyListener implements View.OnKeyListener {

    public final COUICodeInputView codeInput;

    public CodeInputKeyListener(COUICodeInputView codeInput) {
        this.codeInput = codeInput;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // 67 is KeyEvent.KEYCODE_DEL and action 0 is ACTION_DOWN, so key releases, other keys and
        // an empty list all return false.
        if(!this.codeInput.c.isEmpty() && keyCode == 67 && event.getAction() == 0) {
            if(this.codeInput.c.size() > 0) {
                this.codeInput.c.remove(this.codeInput.c.size() - 1);
                COUICodeInputView.a(this.codeInput);
                return true;
            }
        }

        return false;
    }
}
