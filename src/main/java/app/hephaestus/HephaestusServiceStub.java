/*
 * Static helper that turns a raw binder into a HephaestusService, keyed by the service's interface
 * descriptor.
 */
package app.hephaestus;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Interface descriptor of the "hephaestus" service and the wrapping of its binder.
 */
public final class HephaestusServiceStub {
    public static final String DESCRIPTOR = "com.oplus.hephaestus.IHephaestusService";

    /**
     * Private, so the class is only used through its static members.
     */
    private HephaestusServiceStub() {
    }

    /** Null for a null binder; otherwise the local object or a proxy over the remote binder. */
    public static HephaestusService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // queryLocalInterface gives the in-process object registered under DESCRIPTOR, and null
        // when the binder belongs to another process.
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        // A local object that is not a HephaestusService falls through and gets wrapped in a proxy
        // like a remote binder.
        if (local instanceof HephaestusService) {
            return (HephaestusService) local;
        }
        return new HephaestusServiceProxy(binder);
    }
}
