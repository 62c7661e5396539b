/*
 * Reacts to window insets by deciding whether the status bar is hidden, then adjusts the top inset
 * of the dialog layout's InsetDrawable background when that decision changes. With a host
 * Activity, its window's fullscreen flags and status-bar insets decide. With no Activity, the root
 * view's status-bar visibility decides. The layout's t field keeps the last decision, so the
 * background is rebuilt only on a change, and b and h are updated alongside it. The insets are
 * returned unchanged.
 */
package app.insets;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

import app.opex.common.Logger;

import com.garberex.appcompat.dialog.widget.COUIAlertDialogMaxLinearLayout;

public final class MaxLayoutInsetsListener implements View.OnApplyWindowInsetsListener {
    public final COUIAlertDialogMaxLinearLayout layout;

    public MaxLayoutInsetsListener(COUIAlertDialogMaxLinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        boolean z;
        boolean isHideNavigationBarStatusBar;
        int i = COUIAlertDialogMaxLinearLayout.v;
        COUIAlertDialogMaxLinearLayout layout = this.layout;
        Context context = layout.getContext();
        // Unwraps base contexts until an Activity turns up. Reaching a context that is not a
        // ContextWrapper ends the walk with null.
        while (true) {
            if (!(context instanceof ContextWrapper)) {
                context = null;
                break;
            } else if (context instanceof Activity) {
                break;
            } else {
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        Activity findHostActivity = (Activity) context;
        if (findHostActivity != null) {
            Window window = findHostActivity.getWindow();
            if (window.getDecorView().getRootWindowInsets() == null) {
                z = false;
            } else {
                Insets insets2 = window.getDecorView().getRootWindowInsets().getInsets(WindowInsetsCompat.Type.statusBars());
                z = insets2 != null && insets2.top == 0;
            }
            // Either the window flag 1024 (FLAG_FULLSCREEN) or the SYSTEM_UI_FLAG_FULLSCREEN
            // visibility bit counts as hidden. When neither is set, a status-bar inset with a top
            // of zero decides.
            if ((window.getAttributes().flags & 1024) == 1024) {
                isHideNavigationBarStatusBar = true;
            } else {
                isHideNavigationBarStatusBar = false;
            }
            if ((View.SYSTEM_UI_FLAG_FULLSCREEN & window.getDecorView().getSystemUiVisibility()) == 4) {
                isHideNavigationBarStatusBar = true;
            }
            if (!isHideNavigationBarStatusBar) {
                isHideNavigationBarStatusBar = z;
            }
        } else {
            isHideNavigationBarStatusBar = layout.getRootView().getRootWindowInsets() != null ? !layout.getRootView().getRootWindowInsets().isVisible(WindowInsetsCompat.Type.statusBars()) : false;
        }
        // Acts only when the state changes and only for an InsetDrawable background, so repeated
        // insets passes do not stack the change to b.
        if ((layout.t != isHideNavigationBarStatusBar) && (layout.getBackground() instanceof InsetDrawable)) {
            Drawable background = layout.getBackground();
            InsetDrawable insetDrawable = (InsetDrawable) background;
            Rect rect = new Rect();
            insetDrawable.getPadding(rect);
            // When hidden, the top inset copies the bottom one, so a bottom of 24 gives a top of
            // 24 and b grows by 24. When shown, top drops to 0 and b shrinks by the same bottom
            // value, undoing that growth.
            if (isHideNavigationBarStatusBar) {
                int paddingBottom = rect.bottom;
                rect.top = paddingBottom;
                layout.b += paddingBottom;
            } else {
                rect.top = 0;
                layout.b -= rect.bottom;
            }
            Logger.logC("DialogMaxLinearLayout", "refresh paddingTop:" + rect.top);
            Drawable currentDrawable = insetDrawable.getDrawable();
            layout.setBackground(new InsetDrawable(currentDrawable, rect.left, rect.top, rect.right, rect.bottom));
            // h holds the total vertical inset: 24 + 24 = 48 when hidden, and 0 + 24 = 24 when
            // shown.
            layout.h = rect.top + rect.bottom;
        }
        layout.t = isHideNavigationBarStatusBar;
        return insets;
    }
}
