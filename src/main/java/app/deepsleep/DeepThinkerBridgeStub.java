/*
 * Converts a raw binder into a DeepThinkerBridge. A null binder gives null, and a same-process
 * object registered under the descriptor is returned directly. Any other binder is wrapped in a
 * new DeepThinkerBridgeProxy.
 */
package app.deepsleep;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class DeepThinkerBridgeStub extends Binder implements DeepThinkerBridge {
	public static final int VERSION = 0;

	public static DeepThinkerBridge asInterface(IBinder remoteBinder) {
		if (null == remoteBinder) {
			return null;
		}
		IInterface localInterface = remoteBinder.queryLocalInterface("com.oplus.deepthinker.platform.server.IDeepThinkerBridge");
		if (localInterface instanceof DeepThinkerBridge) {
			return (DeepThinkerBridge) localInterface;
		}
		DeepThinkerBridgeProxy proxy = new DeepThinkerBridgeProxy();
		proxy.remote = remoteBinder;
		return proxy;
	}
}
