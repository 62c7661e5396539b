/*
 * Process-wide holder for the currently shown opex dialog, plus static helpers used by the dialog
 * listeners. showDialog never builds a dialog on the calling thread. It posts a DialogShowTask to
 * the context's main-thread handler, and that task reads and replaces currentDialog.
 * ignoreMenuHomeKey marks a window so that it ignores the home and menu keys.
 * onDownloadDialogClick handles the three choices of the download prompt.
 */
package app.opex2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.OplusBaseLayoutParams;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.oplus.util.OplusTypeCastingHelper;
import com.valberen.sau.opex.service.OpexWorkService;

import app.opex.common.Logger;
import app.opex.common.OpexHelper;

public final class OpexDialogHelper {
    /**
     * volatile is what makes the double-checked locking in getInstance correct, so no thread sees
     * a partly built instance.
     */
    public static volatile OpexDialogHelper instance = null;

    public AlertDialog updateDialog;
    public AlertDialog installDialog;
    /**
     * Read and replaced by DialogShowTask on the main thread each time a new dialog is shown.
     */
    public AlertDialog currentDialog;

    public OpexDialogHelper() {
        updateDialog = null;
        installDialog = null;
        currentDialog = null;
    }

    public void showDialog(final int dialogId, final Context context) {
        Handler handler = context.getMainThreadHandler();
        handler.post(new DialogShowTask(this, dialogId, context));
    }

    /**
     * The first, unsynchronized check skips the lock once the instance exists. The second check,
     * inside the lock, stops two racing threads from both creating one.
     */
    public static OpexDialogHelper getInstance() {
        if (instance == null) {
            synchronized (OpexDialogHelper.class) {
                if (instance == null) {
                    instance = new OpexDialogHelper();
                }
            }
        }
        return instance;
    }

    public static void ignoreMenuHomeKey(Window window) {
        if (window == null) {
            Logger.logInfoC("OpexDialogHelper", "ignoreMenuHOmeKey: window is null!");
            return;
        }

        WindowManager.LayoutParams attributes = window.getAttributes();
        try {
            // The casting helper gives access to the extended layout params. Any exception it
            // throws is caught and logged, and setAttributes still runs afterwards.
            OplusBaseLayoutParams baseLayoutParams = (OplusBaseLayoutParams) OplusTypeCastingHelper.typeCasting(OplusBaseLayoutParams.class, attributes);
            if (baseLayoutParams != null) {
                baseLayoutParams.ignoreHomeMenuKey = 1;
            }
        } catch (Exception e) {
            try {
                Logger.logErrorC("WindowManagerNative", e.toString());
            } catch (Exception ex) {
                Logger.logC("OpexDialogHelper", "Have some exception");
            }
        }
        // Changing the returned params alone does not update the window; setAttributes applies
        // them.
        window.setAttributes(attributes);
    }


    public static void onDownloadDialogClick(Context context, DialogInterface dialog, int which) {
        switch (which) {
            case 0: {
                Logger.logInfoC("OpexDialogHelper", "User manual download opex ");
                OpexHelper.uploadDownloadReminder(context, "download_and_install");
                OpexWorkService.startTask(context, 11, null, 0L);
                OpexWorkService.startTask(context, 92, null, 0L);
                dialog.dismiss();
                break;
            }
            case 1: {
                OpexHelper.uploadDownloadReminder(context, "show_description");
                Logger.logInfoC("OpexDialogHelper", "User view opex description ");
                // Unlike the other two choices, viewing the description leaves the dialog open.
                PendingIntent mWpPendingIntent = OpexUtils.createOtaPendingIntent(context);
                if (mWpPendingIntent != null)
                    context.startActivity(mWpPendingIntent.getIntent());
                break;
            }
            case 2: {
                OpexHelper.uploadDownloadReminder(context, "later");
                Logger.logInfoC("OpexDialogHelper", "User cancel download opex ");
                dialog.dismiss();
                break;
            }
        }
    }
}
