/*
 * Handles the answer to the update dialog. A positive answer stores the user's confirmation and
 * asks the service to start the download; a negative answer either skips this version or is only
 * logged, depending on the check box.
 */
package app.opex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import app.dialog.DialogButtonListener;
import app.sau.binder.UpdateRecord;

/**
 * Result listener of the download-and-install dialog. Positive: the answer is stored (1) and the
 * service is asked to download the package (message 7001, arg1 1 = started by the user, arg2 1
 * when the user was told the download uses mobile data). Negative with the check box: the update
 * is skipped (cancelAndSkip); negative alone is only logged.
 */
public final class UpdateDialogListener implements DialogButtonListener {
    public final UpdateDialogManager dialogManager;
    public final UpdateRecord record;
    public final int networkState;
    public final Handler handler;

    public UpdateDialogListener(UpdateDialogManager dialogManager, UpdateRecord record, int networkState, Handler handler) {
        this.dialogManager = dialogManager;
        this.record = record;
        this.networkState = networkState;
        this.handler = handler;
    }

    @Override
    public void onButtonClick(int which, boolean checked) {
        // -1 and -2 are the platform's positive and negative button codes; any other value, such
        // as the neutral button, does nothing.
        if (which == -1) {
            Context context = dialogManager.context;
            Logger.logA("AppDialogUtil", "download and install button is clicked");
            SharedPreferences.Editor edit = context.getSharedPreferences("app_pop_dialog_confirm_info", 0).edit();
            // The confirmation is keyed by what TextOutlines.concat builds from the package name,
            // "_" and the version code, so each version has its own entry.
            edit.putInt(androidx.activity.result.TextOutlines.concat(record.pkgName, "_", record.versionCode), 1);
            // commit writes to disk synchronously, so the answer is stored before the download
            // message is sent.
            edit.commit();
            Message msg = handler.obtainMessage(7001);
            msg.obj = record.pkgName;
            msg.arg1 = 1;
            // Only network state 1 sets arg2 to 1; every other state sends 0.
            msg.arg2 = networkState == 1 ? 1 : 0;
            handler.sendMessage(msg);
        } else if (which == -2) {
            if (checked) {
                UpdateDialogManager.cancelAndSkip(dialogManager, dialogManager.context, record.pkgName, record.versionCode);
            } else {
                Logger.logA("AppDialogUtil", "cancel is selected");
            }
        }
    }
}
