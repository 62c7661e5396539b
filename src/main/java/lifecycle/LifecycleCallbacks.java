/*
 * Empty implementation of all seven activity lifecycle callbacks, so registering it leaves
 * activities unaffected.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The statistics library's activity callbacks, registered once per process (registered guards
 * that under the instance lock). Nothing in the app reads activity state, so they record nothing.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * kind and registered are plain fields with no locking of their own; any guard comes from
     * whichever code sets them under its own lock.
     */
    public int kind;
    public boolean registered;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
