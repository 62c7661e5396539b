/*
 * Re-shows an update dialog after it is dismissed, using the builder and dialog held by the given
 * UpdateDialogManager, and logs any failure instead of throwing.
 */
package app.opex.common;

import android.content.DialogInterface;

import com.garberex.appcompat.dialog.COUISecurityAlertDialogBuilder;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final UpdateDialogManager dialogHolder;

    public DialogDismissListener(UpdateDialogManager updateDialogManager) {
        this.dialogHolder = updateDialogManager;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        UpdateDialogManager updateDialogManager = this.dialogHolder;
        try {
            COUISecurityAlertDialogBuilder builder = updateDialogManager.builder;
            // Re-shows only when both the builder and an earlier dialog exist; the new dialog
            // replaces the manager's reference and gets no dismiss listener, so dismissing it ends
            // the cycle.
            if (!(builder == null || updateDialogManager.dialog == null)) {
                updateDialogManager.dialog = builder.show();
                updateDialogManager.dialog.setOnDismissListener(null);
            }
        } catch (Exception e) {
            Logger.logErrorC("AppDialogUtil", "show failed:" + e.getMessage());
        }
    }
}
