/*
 * Runs work handed over with up to two objects, whose types depend on kind and are cast in run.
 * Kind 4 finishes an install attempt as a timeout, kind 5 hands a drawable to the check box, and
 * kind 9 passes a context to the event cache. Any other kind does nothing.
 */
package androidx.core.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.datares.SauTaskRunnable;
import app.update.sau.AppUpdateInfo2;

import cache.EventCache;

import com.garberex.appcompat.checkbox.COUICheckBox;

/**
 * The app's own runnable (not androidx); kind picks the work: 4 an install that got no result in
 * time is reported as failed, 5 applies a drawable to a check box, 9 flushes the counted events.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public DeferredAction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 4: {
                AppUpdateInfo2 info = (AppUpdateInfo2) this.second;
                // The shared info is marked before it is sent, so whoever receives the install
                // result sees status 2 and the timeout message.
                info.status = 2;
                info.errorMessage = "install timeout";
                ((SauTaskRunnable) this.first).sendInstallResult(info);
                return;
            }
            case 5:
                COUICheckBox.applyDrawable((COUICheckBox) this.first, (Drawable) this.second);
                return;
            case 9:
                ((EventCache) this.first).flushEvents((Context) this.second);
                return;
            default:
                return;
        }
    }
}
