/*
 * Wraps an IBinder so it can be passed around as a HephaestusService; asBinder returns the very
 * binder the proxy was built with.
 */
package app.hephaestus;

import android.os.IBinder;

/**
 * Client side of HephaestusService: holds the remote binder that HephaestusClient transacts on.
 */
public final class HephaestusServiceProxy implements HephaestusService {
    public final IBinder remote;

    public HephaestusServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
