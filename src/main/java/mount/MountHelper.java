/*
 * OpexTask subclass that always agrees to run and prepares no state of its own, so a run consists
 * only of the base task's work; handleUpdateFlag is a logging hook for the upgrade task.
 */
package mount;

import android.content.Context;
import android.os.Bundle;

import app.opex.common.Logger;
import app.opex3.OpexTask;

/**
 * Task 81, the last step of the night event 50 after the mount task (50). Nothing in the code
 * names further work for it, so a run is the base one: the opex status flags are reset and
 * re-derived from the stored rows.
 */
public final class MountHelper extends OpexTask {

    public MountHelper(Context context, Bundle bundle) {
        super(context, bundle);
    }

    /**
     * Called by the system-upgrade task once /cache/recovery/opex_update holds "1"; the flag file
     * itself is the whole hand-over to recovery, so this only logs it.
     */
    public static void handleUpdateFlag() {
        // Only logs; no file is read or written here.
        Logger.logC("OpexSystemUpgradeHandleTask", "handleUpdateFlag: opex update flag is set");
    }

    @Override
    public boolean shouldRun() {
        // Always true, so this task is never skipped.
        return true;
    }

    @Override
    public void prepareState() {
    }
}
