package com.oplus.deepthinker.platform.server;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.deepthinker.sdk.app.aidl.proton.deepsleep.DeepSleepPredictResult;

/**
 * Stand-in for the deep-sleep prediction service the app's bridge talks to (descriptor
 * com.oplus.deepthinker.platform.server.IDeepThinkerBridge). Transaction 3001 answers the
 * prediction held in {@link #prediction}: no exception, then 1 + the parcel, or 0 for none.
 */
public class DeepThinkerBridgeHost extends Binder {
    public static final String DESCRIPTOR = "com.oplus.deepthinker.platform.server.IDeepThinkerBridge";
    public static final int TRANSACTION_PREDICT_DEEP_SLEEP = 3001;

    /** Host state: the prediction to answer, or null. */
    public volatile DeepSleepPredictResult prediction;

    public DeepThinkerBridgeHost(DeepSleepPredictResult prediction) {
        this.prediction = prediction;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_PREDICT_DEEP_SLEEP) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        DeepSleepPredictResult result = prediction;
        if (result == null) {
            reply.writeInt(0);
        } else {
            reply.writeInt(1);
            result.writeToParcel(reply, 0);
        }
        return true;
    }
}
