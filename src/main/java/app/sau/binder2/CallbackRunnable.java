/*
 * Holds one callback's key, value and code so the call into the owning binder stub can run later,
 * on whatever thread executes it. run chooses checkApp or checkDatares by action.
 */
package app.sau.binder2;

import app.sau.binder.SauBinderStub;

public final class CallbackRunnable implements Runnable {
    public final SauBinderStub owner;
    public final String key;
    public final String value;
    public final int action;
    public final int code;

    public final void run() {
        // Action 0 goes to checkApp. Every other value, negatives included, goes to
        // checkDatares.
        switch (this.action) {
            case 0:
                this.owner.checkApp(this.code, this.key, this.value);
                return;
            default:
                this.owner.checkDatares(this.code, this.key, this.value);
                return;
        }
    }

    /**
     * The parameters take code before action, the reverse of the field order, so callers must keep
     * that order.
     */
    public CallbackRunnable(SauBinderStub owner, String key, String value, int code, int action) {
        this.action = action;
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.code = code;
    }
}
