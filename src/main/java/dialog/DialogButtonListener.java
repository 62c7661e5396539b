/*
 * Bridges the platform dialog click callback to the builder's own listener, passing on the button
 * index together with the builder's H.
 */
package dialog;

import android.content.DialogInterface;

import com.garberex.appcompat.dialog.COUISecurityAlertDialogBuilder;

/**
 * Button listener of a security alert dialog: hands the pressed button and the check box state
 * to the builder's result listener.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final COUISecurityAlertDialogBuilder builder;

    public DialogButtonListener(COUISecurityAlertDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // When J is null, the click is ignored here.
        if (builder.J != null) {
            builder.J.onButtonClick(which, builder.H);
        }
    }
}
