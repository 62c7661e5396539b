/*
 * Both queries answer from the public static fields; the app list is returned as a copy made under
 * its lock.
 */
package android.app;

import android.content.ComponentName;
import android.os.RemoteException;

import com.oplus.app.OplusAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor framework's OplusActivityManager. It answers from host state: the
 * host part (a test or the start) may set the top activity and the top apps; by default there is
 * none, as on a stock device with nothing in front.
 */
public class OplusActivityManager {
    /** Host state: the activity in front, or null. */
    public static volatile ComponentName topActivity;
    /** Host state: the apps in front. */
    public static final List<OplusAppInfo> topAppInfos = new ArrayList<>();

    public OplusActivityManager() {
    }

    public ComponentName getTopActivityComponentName() throws RemoteException {
        return topActivity;
    }

    public List<OplusAppInfo> getAllTopAppInfos() throws RemoteException {
        synchronized (topAppInfos) {
            return new ArrayList<>(topAppInfos);
        }
    }
}
