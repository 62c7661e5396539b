/*
 * Decides whether a download reminder is needed and, if so, posts the progress notification.
 * shouldRun refuses for a secondary user or when no OpexInfo record has a status from 0 to 4.
 * Otherwise prepareState shows the notification, and the remaining hooks do nothing.
 */
package app.opex.reboot;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;
import app.opex.common.OpexHelper;
import app.opex.data.OpexInfo;
import app.opex2.OpexNotificationHelper;
import app.opex3.OpexTask;

public final class DownloadReminderTask extends OpexTask {
    private static final String TAG = "OpexDownloadReminderTask";

    public DownloadReminderTask(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    public boolean shouldRun()
    {
        if (CommonUtil.isSecondaryUser())
        {
            Logger.logError("O", TAG, "is sub-suer, return");
            return false;
        }
        // Both bounds are inclusive, so records at status 4, which DownloadCallbackTask sets on
        // failure, still count as waiting, while succeeded records at 5 do not.
        ArrayList waitList = OpexHelper.queryOpexInfosBySelection(context, OpexInfo.PROJECTION, "status >=? and status <=?", new String[]{ "0", "4" });
        Logger.logDebug("O", TAG, "download list num: " + waitList.size());
        if (waitList.isEmpty()) {
            Logger.logDebug("O", TAG, "wait to download list is empty, return");
        }
        // An empty list logs a second message and stops the task.
        if (waitList.isEmpty()) {
            Logger.logDebug("O", TAG, "no opex need download, return");
            return false;
        }
        return true;
    }

    @Override
    public void updateOpexReminder() {
    }

    @Override
    public void prepareState() {
        // the reminder has to be shown from the main thread
        context.getMainThreadHandler().post(() -> OpexNotificationHelper.getInstance(context).notifyProgress());
    }

    @Override
    public void resetOpexStatus() {
    }

    @Override
    public void runTask() {
    }
}
