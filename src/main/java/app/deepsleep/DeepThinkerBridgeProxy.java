/*
 * Client-side binder proxy that turns predictDeepSleep into a transaction on the wrapped remote
 * binder and rebuilds the result from the reply.
 */
package app.deepsleep;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.deepthinker.sdk.app.aidl.proton.deepsleep.DeepSleepPredictResult;

public final class DeepThinkerBridgeProxy implements DeepThinkerBridge {
	/**
	 * Set by DeepThinkerBridgeStub.asInterface right after construction; it must be non-null
	 * before any call.
	 */
	public IBinder remote;

	@Override
	public final IBinder asBinder() {
		return this.remote;
	}

	@Override
	public final DeepSleepPredictResult predictDeepSleep() throws RemoteException {
		DeepSleepPredictResult result = null;
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();

		try {
			_data.writeInterfaceToken("com.oplus.deepthinker.platform.server.IDeepThinkerBridge");
			if (!this.remote.transact(3001, _data, _reply, 0)) {
				int version = DeepThinkerBridgeStub.VERSION;
			}

			// Rethrows any exception the remote side wrote into the reply; after that, a nonzero
			// int means a result parcel follows, and zero leaves the result null.
			_reply.readException();
			if (_reply.readInt() != 0) {
				result = (DeepSleepPredictResult) DeepSleepPredictResult.CREATOR.createFromParcel(_reply);
			}

		} finally {
			_reply.recycle();
			_data.recycle();
		}

		return result;
	}
}
