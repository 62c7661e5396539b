package com.oplus.backup.sdk.component.plugin;

import android.os.Bundle;

/**
 * Stand-in for the backup SDK's restore plugin base: the shared plugin base plus onRestore, which the host calls
 * after onPreview.
 */
public abstract class RestorePlugin extends BRPlugin {
    public abstract void onRestore(Bundle bundle);
}
