package com.oplus.content;

import android.os.RemoteException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor framework's feature switch service. The feature set is host state:
 * empty on a stock device; the host part may add names, and enableFeature adds one.
 */
public class OplusFeatureConfigManager {
    /** Host state: the features present. */
    public static final Set<String> features = ConcurrentHashMap.newKeySet();

    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String name) {
        return name != null && features.contains(name);
    }

    public boolean enableFeature(String name) throws RemoteException {
        return name != null && features.add(name);
    }
}
