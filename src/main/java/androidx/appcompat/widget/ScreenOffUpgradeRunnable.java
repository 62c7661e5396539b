/*
 * Carries one piece of deferred work, chosen by kind, to be run on whatever thread executes it.
 * For kind 14, run only logs and posts an empty message to the service's handler, so the
 * installing itself is done later by that handler, not inside run.
 */
package androidx.appcompat.widget;

import com.valberen.sau.service.SAUAppService;

import app.opex.common.Logger;

/**
 * The app's own runnable (not androidx); kind picks the work. 14: the screen-off upgrade work
 * (action com.valberen.sau.SCREENOFF_UPGRADE_EXECUTE, thread "sau_screen_off_event") asks the
 * service handler to install what waits for the screen to be off (message 4004: pending patches
 * and module updates, then the reboot check).
 */
public final class ScreenOffUpgradeRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ScreenOffUpgradeRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 14: {
                // For kind 14 the target must be the service, or this cast throws
                // ClassCastException.
                SAUAppService service = (SAUAppService) this.target;
                Logger.logC("SAUAppService", "screen off upgrade execute");
                service.serviceHandler.sendEmptyMessage(4004);
                return;
            }
            default:
                return;
        }
    }
}
