package client;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;

import app.deepsleep.DeepThinkerBridge;
import app.deepsleep.DeepThinkerBridgeStub;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the deep-sleep prediction SDK client. It reaches the prediction service through
 * host state: the binder the host part registers in {@link #service} (see
 * com.oplus.deepthinker.platform.server.DeepThinkerBridgeHost); none on a stock device.
 */
public class DeepSleepClient {
    /** Host state: the prediction service's binder, or null. */
    public static volatile IBinder service;

    private final Context mContext;
    private final ExecutorService mExecutor;
    private final Handler mHandler;
    private boolean mClosed;

    public DeepSleepClient(Context context, ExecutorService executor, Handler handler) {
        mContext = context;
        mExecutor = executor;
        mHandler = handler;
    }

    /** The bridge to the prediction service, or null when there is none (or after close). */
    public DeepThinkerBridge getBridge() {
        IBinder binder = service;
        if (mClosed || binder == null || !binder.isBinderAlive()) {
            return null;
        }
        return DeepThinkerBridgeStub.asInterface(binder);
    }

    public void close() {
        mClosed = true;
    }
}
