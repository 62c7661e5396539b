package com.oplus.backup.sdk.component;

import android.os.Bundle;

/** Stand-in for the backup SDK's plugin handler: keeps the progress a plugin reports. */
public class BRPluginHandler {
    /** The last progress bundle reported. */
    public volatile Bundle lastProgress;

    public void updateProgress(Bundle bundle) {
        lastProgress = bundle;
    }
}
