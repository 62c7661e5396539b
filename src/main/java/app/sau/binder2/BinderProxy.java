/*
 * Transport shared by the observer proxies: start makes a parcel headed by the descriptor, the
 * subclass appends its arguments, and call sends the parcel synchronously on remote and rethrows
 * any exception the remote side wrote back.
 */
package app.sau.binder2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The client side that the observer proxies share: each call starts a parcel with the
 * interface's descriptor and transacts it on the remote binder, then reads back any exception.
 */
public abstract class BinderProxy implements IInterface {
    /**
     * call dereferences this without a check, so it must be assigned before the first transaction.
     */
    public IBinder remote;
    private final String descriptor;

    protected BinderProxy(String descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    protected void call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 makes this a two-way call that blocks until the remote side replies.
            this.remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            // Both parcels are recycled even when transact or readException throws, so call owns
            // data once it is passed in.
            reply.recycle();
            data.recycle();
        }
    }

    protected Parcel start() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }
}
