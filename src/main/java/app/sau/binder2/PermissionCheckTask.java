/*
 * Decides whether a calling package may use the update service and reports the result to the
 * observer registered for that package in the service's request map. Callers whose aar version is
 * below 4 are denied without running the check. If no observer is registered, the result is
 * dropped.
 */
package app.sau.binder2;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valberen.sau.aidl.SauBinderUpdateService;

import app.opex.common.Logger;

import app.sau.binder.SauBinderStub;

public final class PermissionCheckTask implements Runnable {
    public final SauBinderStub owner;
    public final int aarVersion;
    public final String packageName;
    public final int uid;

    public final void run() {
        // flags starts with bit 0 set and is cleared to 0 on denial, so it mirrors the granted
        // result.
        int flags = 1;
        boolean canUpdate = true;
        boolean isGrantPermission = false;
        if (this.aarVersion < 4) {
            canUpdate = false;
            Logger.logC("SauBinderUpdateService", "the aar is less than 4 permission denied, aarversion=" + this.aarVersion);
        }
        long startTime = System.currentTimeMillis();
        // The && short-circuits, so grantSauPermission is skipped entirely when canUpdate is
        // false.
        if (canUpdate && SauBinderUpdateService.grantSauPermission(SauBinderUpdateService.getContext((SauBinderUpdateService) this.owner.service), SauBinderUpdateService.getPermissionLevels((SauBinderUpdateService) this.owner.service), this.packageName, this.uid)) {
            isGrantPermission = true;
        }
        Logger.logInfoC("SauBinderUpdateService", "check permission cost time " + (System.currentTimeMillis() - startTime));

        UpdateAppObserver observer = (UpdateAppObserver) SauBinderUpdateService.getRequestMap((SauBinderUpdateService) this.owner.service).get(this.packageName);
        if (observer != null) {
            try {
                // Granted with the property set gives first argument 1 and string "3". Denied with
                // it unset gives 0 and "0". Denied with it set gives 0 and "2".
                if (!isGrantPermission) {
                    Logger.logC("SauBinderUpdateService", this.packageName + " permission denied!");
                    flags = 0;
                }
                // Bit 0: permission granted; bit 1: assert-panic debug property set
                observer.onPermissionChecked(isGrantPermission ? 1 : 0, this.packageName, String.valueOf(SystemProperties.getBoolean("persist.sys.assert.panic", false) ? flags | 2 : flags));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public PermissionCheckTask(SauBinderStub owner, int aarVersion, String packageName, int uid) {
        this.owner = owner;
        this.aarVersion = aarVersion;
        this.packageName = packageName;
        this.uid = uid;
    }
}
