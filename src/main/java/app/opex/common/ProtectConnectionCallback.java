package app.opex.common;

import com.oplus.app.IOplusProtectConnection;

/**
 * Binder callback for addStageProtectInfo. Each outcome is only logged, and nothing is written
 * while Logger is disabled.
 */
public final class ProtectConnectionCallback extends IOplusProtectConnection.Stub {
    public final void onError(int i) {
        Logger.logC("SelfProtectManager", "addStageProtectInfo error:" + i);
    }

    public final void onSuccess() {
        Logger.logC("SelfProtectManager", "addStageProtectInfo success");
    }

    public final void onTimeout() {
        Logger.logC("SelfProtectManager", "addStageProtectInfo timeout");
    }
}
