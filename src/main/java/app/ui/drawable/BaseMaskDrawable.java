/*
 * Base for the mask drawables. It owns a MaskState helper built with this drawable and sends start
 * and cancel to it. On every view state change it hands five platform state attributes to the
 * helper in a fixed order, then defers to Drawable. Subclasses supply updateState, reset and
 * drawing.
 */
package app.ui.drawable;

import android.graphics.drawable.Drawable;

public abstract class BaseMaskDrawable extends Drawable implements MaskStateful, FocusableDrawable {

    public final MaskState stateHelper;

    public BaseMaskDrawable(String stateName) {
        stateHelper = new MaskState(stateName, this);
    }

    @Override
    public final void cancel() {
        stateHelper.clear();
    }

    @Override
    public final void start() {
        // Turns on custom key 1; cancel wipes it again through clear.
        stateHelper.setState(1, true);
    }

    @Override
    public final boolean onStateChange(int[] state) {
        MaskState helper = stateHelper;
        helper.applyState(state, android.R.attr.state_enabled);
        helper.applyState(state, android.R.attr.state_focused);
        helper.applyState(state, android.R.attr.state_hovered);
        helper.applyState(state, android.R.attr.state_selected);
        helper.applyState(state, android.R.attr.state_pressed);
        return super.onStateChange(state);
    }

    @Override
    public final boolean isStateful() {
        // Always reports stateful, so the framework keeps passing view state sets to
        // onStateChange.
        stateHelper.getClass();
        return true;
    }
}
