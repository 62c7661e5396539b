package com.oplus.statistics.provider;

import com.oplus.host.RowStoreProvider;

/**
 * Stand-in for the host's statistics provider (content://com.oplus.statistics.provider): keeps
 * every event inserted (tables support and track_event) so they can be queried back. A test or
 * the start registers it.
 */
public class StatisticsProvider extends RowStoreProvider {
    public static final String AUTHORITY = "com.oplus.statistics.provider";
}
