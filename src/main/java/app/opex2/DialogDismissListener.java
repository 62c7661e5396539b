/*
 * Button handler shared by the dialogs that DialogShowTask builds; the dialog id given at
 * construction decides what a click does. For the two low-space ids, the positive button starts a
 * storage-cleaning activity when one resolves. Every known id then dismisses the dialog. An
 * unknown id is only logged, and the dialog stays open.
 */
package app.opex2;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.opex.common.Logger;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final int dialogId;
    public final Context context;

    public DialogDismissListener(int dialogId, Context context) {
        this.dialogId = dialogId;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (dialogId) {
            case 123476:
            case 123480: {
                // Only the positive button launches the cleaner; any other button just logs and
                // falls through to the dismiss.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Logger.logC("OpexDialogHelper", "Click Dialog: FAILURE_NO_ENOUGH_SPACE Positive Button");
                    String ACTION_CLEAR_MAIN_ACTIVITY = "oplus.intent.action.CLEAR_MAIN_ACTIVITY";
                    String EXTRA_KEY_ENTER_FROM = "enter_from";
                    String EXTRA_KEY_ENTER_FROM_VALUE = "StorageMonitor";

                    String EXTRA_KEY_DEEP_CLEAN = "DEEP_CLEAN";
                    Intent cleanIntent = new Intent(ACTION_CLEAR_MAIN_ACTIVITY);
                    cleanIntent.putExtra(EXTRA_KEY_ENTER_FROM, EXTRA_KEY_ENTER_FROM_VALUE);
                    cleanIntent.putExtra(EXTRA_KEY_DEEP_CLEAN, 2);
                    // NEW_TASK lets startActivity work even when the context is not an activity.
                    cleanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // resolveActivity returns null when no installed activity handles the action.
                    // Checking it first keeps startActivity from throwing
                    // ActivityNotFoundException on devices without the cleaner.
                    ComponentName resolveInfo = cleanIntent.resolveActivity(context.getPackageManager());
                    if (resolveInfo != null) {
                        context.startActivity(cleanIntent);
                    }
                } else {
                    Logger.logC("OpexDialogHelper", "Click Dialog: FAILURE_NO_ENOUGH_SPACE Negative Button");
                }
                dialog.dismiss();
                break;
            }
            case 123479:{
                dialog.dismiss();
                break;
            }
            case 123477:
            case 123478:
            case 123481:{
                dialog.dismiss();
                break;
            }
            default:{
                Logger.logC("OpexDialogHelper", "the dialog id is not exist!");
                break;
            }
        }
    }
}
