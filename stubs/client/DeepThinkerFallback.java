package client;

import android.os.IBinder;

import app.deepsleep.DeepThinkerBridge;

import com.oplus.deepthinker.sdk.app.aidl.proton.deepsleep.DeepSleepPredictResult;

/**
 * Stand-in for the deep-sleep prediction SDK client's fallback bridge, used when no prediction
 * service is reachable: it predicts nothing.
 */
public class DeepThinkerFallback {
    public static final DeepThinkerBridge defaultBridge = new DeepThinkerBridge() {
        @Override
        public DeepSleepPredictResult predictDeepSleep() {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };
}
