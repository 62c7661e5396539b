package com.oplus.romupdate.provider;

import com.oplus.host.RowStoreProvider;

/**
 * Stand-in for the host's rom-update (remote config) provider
 * (content://com.oplus.romupdate.provider.db/update_list): rows with filtername, version, xml,
 * kept as inserted and queried by filtername. Empty on a stock device; a test or the start
 * registers it.
 */
public class RomUpdateProvider extends RowStoreProvider {
    public static final String AUTHORITY = "com.oplus.romupdate.provider.db";
}
