/*
 * OpexTask subclass with no conditions and no preparation: shouldRun is always true and
 * prepareState does nothing, so a run consists only of the base task's work.
 */
package mount;

import android.content.Context;
import android.os.Bundle;

import app.opex3.OpexTask;

/**
 * Task 100, started only by a push "opexTask". Nothing in the code names work of its own, so a
 * run is the base one: the opex status flags are reset and re-derived from the stored rows.
 */
public final class MountSyncTask extends OpexTask {

    public MountSyncTask(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    public boolean shouldRun() {
        return true;
    }

    @Override
    public void prepareState() {
    }
}
