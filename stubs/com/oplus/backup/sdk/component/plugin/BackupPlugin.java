package com.oplus.backup.sdk.component.plugin;

import android.os.Bundle;

/**
 * Stand-in for the backup SDK's backup plugin base: the shared plugin base plus onBackup, which the host calls
 * after onPreview.
 */
public abstract class BackupPlugin extends BRPlugin {
    public abstract void onBackup(Bundle bundle);
}
