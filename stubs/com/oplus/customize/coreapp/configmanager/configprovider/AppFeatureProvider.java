package com.oplus.customize.coreapp.configmanager.configprovider;

import com.oplus.host.RowStoreProvider;

/**
 * Stand-in for the host's app-feature provider
 * (content://com.oplus.customize.coreapp.configmanager.configprovider.AppFeatureProvider/app_feature):
 * rows with featurename, parameters ("key:value;..."), lists, kept as inserted and queried by
 * featurename. Empty on a stock device; a test or the start registers it.
 */
public class AppFeatureProvider extends RowStoreProvider {
    public static final String AUTHORITY = "com.oplus.customize.coreapp.configmanager.configprovider.AppFeatureProvider";
}
