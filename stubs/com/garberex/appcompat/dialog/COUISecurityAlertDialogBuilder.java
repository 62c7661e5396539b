package com.garberex.appcompat.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import app.dialog.DialogButtonListener;

/**
 * Stand-in for the maker's UI library security alert dialog builder: an alert dialog with an
 * optional "don't ask again" check box. G shows the check box, H is its state (the initial
 * state, then kept up to date), J receives the result through the button listeners.
 */
public class COUISecurityAlertDialogBuilder extends COUIAlertDialogBuilder {
    public DialogButtonListener J;
    public boolean G;
    public boolean H;

    public COUISecurityAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    protected View createContentView() {
        if (!G) {
            return null;
        }
        CheckBox box = new CheckBox(mContext);
        box.setText("Don't ask again");
        box.setChecked(H);
        box.setOnCheckedChangeListener((view, checked) -> H = checked);
        return box;
    }
}
