/*
 * Every call builds a new instance, and all instances return the one static update result.
 */
package android.content.pm;

import android.content.Context;
import android.os.RemoteException;

import com.oplus.ota.OplusSystemUpdateInfo;

/**
 * Stand-in for the vendor framework's OplusPackageManager (the member the app calls). The system
 * update result comes from host state: no update pending unless the host part sets one.
 */
public class OplusPackageManager {
    /** Host state: the result of the last system update. */
    public static volatile OplusSystemUpdateInfo systemUpdateInfo = new OplusSystemUpdateInfo();

    private final Context mContext;

    private OplusPackageManager(Context context) {
        mContext = context;
    }

    public static OplusPackageManager getOplusPackageManager(Context context) {
        return new OplusPackageManager(context);
    }

    public OplusSystemUpdateInfo getSystemUpdateInfo() throws RemoteException {
        return systemUpdateInfo;
    }
}
