package com.oplus.app;

import android.content.pm.ApplicationInfo;

/** Stand-in for the vendor framework's OplusAppInfo: one app in front (the member the app reads). */
public class OplusAppInfo {
    public ApplicationInfo appInfo;

    public OplusAppInfo(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }
}
