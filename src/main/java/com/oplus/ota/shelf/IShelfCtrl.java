/*
 * Carries shelf method calls across processes: the Proxy writes the Request and the observer's
 * binder, blocks for the reply and rethrows any exception, while the Stub rebuilds both, runs call
 * and reports success. Results travel separately through the observer, so call returning carries
 * no result itself.
 */
package com.oplus.ota.shelf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the shelf service, written as the AIDL tool would write it: one call,
 * call(Request, ICallObserver); results come back through ICallObserver.onCallResult.
 */
public interface IShelfCtrl extends IInterface {
    String DESCRIPTOR = "com.oplus.ota.shelf.IShelfCtrl";

    void call(Request request, ICallObserver callObserver) throws RemoteException;

    abstract class Stub extends Binder implements IShelfCtrl {
        static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IShelfCtrl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IShelfCtrl) {
                return (IShelfCtrl) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_call) {
                data.enforceInterface(DESCRIPTOR);
                Request request = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                // readStrongBinder may give null, and asInterface then yields a null observer; a
                // binder from another process comes back as a Proxy.
                ICallObserver observer = ICallObserver.Stub.asInterface(data.readStrongBinder());
                call(request, observer);
                // Written only after call returns; an exception thrown by call skips it and is
                // left to the Binder framework.
                reply.writeNoException();
                return true;
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IShelfCtrl {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void call(Request request, ICallObserver callObserver) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Sent as a strong binder so the receiver holds a live reference it can call
                    // back on; null is allowed.
                    data.writeStrongBinder(callObserver != null ? callObserver.asBinder() : null);
                    mRemote.transact(TRANSACTION_call, data, reply, 0);
                    // Turns an exception recorded in the reply into a thrown one; after
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    // Recycled in finally so the pooled parcels are returned even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
