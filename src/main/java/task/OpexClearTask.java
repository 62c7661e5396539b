/*
 * A task that always runs. prepareState logs and asks the notification helper to cancel with true.
 * updateOpexReminder is overridden with an empty body, so the base class's reminder update does
 * nothing for this task.
 */
package task;

import android.content.Context;
import android.os.Bundle;

import app.opex.common.Logger;
import app.opex2.OpexNotificationHelper;
import app.opex3.OpexTask;

/**
 * Task 91, run on oplus.intent.action.OPEX_SHOW_WARNING_DIALOG (event 60): while that warning is
 * shown, the app's own opex reminder is cleared - the status flags are reset (base run) and the
 * opex notification is cancelled. The flags are not re-derived afterwards.
 */
public final class OpexClearTask extends OpexTask {

    public OpexClearTask(Context context, Bundle bundle) {
        super(context, bundle);
    }

    /**
     * No condition is checked; the task runs whenever it is started.
     */
    @Override
    public boolean shouldRun() {
        return true;
    }

    @Override
    public void prepareState() {
        Logger.logDebug("O", "OpexClearTask", "clear opex reminder");
        OpexNotificationHelper.getInstance(context).cancelNotification(true);
    }

    @Override
    public void updateOpexReminder() {
    }
}
