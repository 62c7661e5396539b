/*
 * Dialog button handler whose behavior is chosen by the action code given at construction, with
 * the payload cast to match. Actions 0 and 1 expect a Context; any other action expects an
 * OpexNotificationHelper. Action 0 handles the install prompt, and action 1 hands off to
 * OpexDialogHelper.onDownloadDialogClick. Every other action reboots the device through the
 * helper's system service.
 */
package app.opex2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.widget.Toast;

import com.oplus.sau.R;
import com.valberen.sau.opex.service.OpexWorkService;

import app.opex.common.Logger;
import app.opex.common.OpexHelper;

public final class OpexDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object payload;

    public OpexDialogClickListener(int action, Object payload) {
        this.action = action;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                Context context0 = (Context) payload;
                // The positive, negative and neutral button constants are negative, so the cases
                // 0, 1 and 2 match item positions. Any other value only reaches the dismiss below.
                switch (which) {
                    case 0: {
                        Logger.logInfoC("OpexDialogHelper", "User manual install opex ");

                        OpexHelper.uploadInstallReminder(context0, "install_now");
                        // Both the install-now and install-tonight choices start task 11 first,
                        // then their own task: 95 for now, 96 for tonight.
                        OpexWorkService.startTask(context0, 11, null, 0L);
                        OpexWorkService.startTask(context0, 95, null, 0L);
                        break;
                    }
                    case 1: {
                        Logger.logInfoC("OpexDialogHelper", "User manual install opex tonight ");
                        OpexHelper.uploadInstallReminder(context0, "install_tonight");
                        OpexWorkService.startTask(context0, 11, null, 0L);
                        OpexWorkService.startTask(context0, 96, null, 0L);
                        Toast.makeText(context0.getApplicationContext(), context0.getString(R.string.tonight_install_toast), Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 2: {
                        OpexHelper.uploadInstallReminder(context0, "later");
                        break;
                    }

                }
                // Dismissal follows every choice of action 0, including unmatched values of which.
                dialog.dismiss();
                break;
            // Requires a payload built as an OpexNotificationHelper of type 1, whose systemService
            // is the PowerManager; a helper of any other type fails the cast.
            default:
                ((PowerManager) ((OpexNotificationHelper) payload).systemService).reboot("reboot");
                break;
            case 1:
                Context context = (Context) payload;
                OpexDialogHelper.onDownloadDialogClick(context, dialog, which);
                break;
        }
    }
}
