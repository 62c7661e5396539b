/*
 * When the remote observer's process dies, removes that observer's entry from the service's
 * request map so no further results are looked up for it.
 */
package app.sau.binder2;

import android.os.IBinder;

import com.valberen.sau.aidl.SauBinderUpdateService;

import app.opex.common.Logger;

import app.sau.binder.SauBinderStub;

public final class ObserverDeathRecipient implements IBinder.DeathRecipient {
    public final SauBinderStub owner;
    public final String observerKey;

    public final void binderDied() {
        // A null key means there is no map entry to remove, so only a named observer is dropped.
        if (this.observerKey != null) {
            Logger.logC("SauBinderUpdateService", "observer of " + this.observerKey + " death");
            ((SauBinderUpdateService) this.owner.service).requestMap.remove(this.observerKey);
        }
    }

    public ObserverDeathRecipient(SauBinderStub owner, String observerKey) {
        this.owner = owner;
        this.observerKey = observerKey;
    }
}
