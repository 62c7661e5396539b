package com.android.id.impl;

import android.content.Context;

/**
 * Stand-in for the vendor open-id provider. Ids are host state: none on a stock device.
 */
public class IdProviderImpl {
    /** Host state: the device GUID, or null. */
    public static volatile String guid;

    public IdProviderImpl() {
    }

    public String getGUID(Context context) {
        return guid;
    }

    /** Reached by reflection with the id name ("GUID"). */
    public String getOpenid(Context context, String name) {
        return "GUID".equals(name) ? guid : null;
    }
}
