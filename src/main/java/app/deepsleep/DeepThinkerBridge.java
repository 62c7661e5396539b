/*
 * Binder interface exposing one call that asks a remote service for a deep-sleep prediction.
 */
package app.deepsleep;

import android.os.IInterface;
import android.os.RemoteException;

import com.oplus.deepthinker.sdk.app.aidl.proton.deepsleep.DeepSleepPredictResult;

public interface DeepThinkerBridge extends IInterface {
	DeepSleepPredictResult predictDeepSleep() throws RemoteException;
}
