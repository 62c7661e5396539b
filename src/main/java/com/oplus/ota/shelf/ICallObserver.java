/*
 * Defines a one-way result callback across processes: a service holding the observer calls
 * onCallResult, the Proxy marshals the Response into a oneway transaction, and the Stub on the
 * receiving side unmarshals it and calls the implementation. asInterface chooses between the local
 * object and a Proxy, so in-process callers skip parceling.
 */
package com.oplus.ota.shelf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of IShelfCtrl.call, written as the AIDL tool would write it: one oneway method,
 * onCallResult(Response).
 */
public interface ICallObserver extends IInterface {
    String DESCRIPTOR = "com.oplus.ota.shelf.ICallObserver";

    void onCallResult(Response response) throws RemoteException;

    abstract class Stub extends Binder implements ICallObserver {
        /**
         * FIRST_CALL_TRANSACTION is the lowest code for user methods; both sides must agree on it.
         */
        static final int TRANSACTION_onCallResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallObserver asInterface(IBinder obj) {
            // A null binder gives a null observer, which IShelfCtrl's stub passes on when no
            // observer was sent.
            if (obj == null) {
                return null;
            }
            // Returns the implementation itself when the binder lives in this process.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICallObserver) {
                return (ICallObserver) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onCallResult) {
                // Throws SecurityException when the parcel's interface token differs from
                // DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                // 0 marks a null Response; otherwise the Response's fields follow.
                Response response = data.readInt() != 0 ? Response.CREATOR.createFromParcel(data) : null;
                onCallResult(response);
                return true;
            }
            // Answers the framework's descriptor query.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallObserver {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCallResult(Response response) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (response != null) {
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // With a null reply and FLAG_ONEWAY, transact returns without waiting, and no
                    // exception from the receiver reaches the caller.
                    mRemote.transact(TRANSACTION_onCallResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
