package app.opex.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

public final class SauSettingsEntry {
    public String authority;
    public Context context;

    public final Bundle buildSettingsBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.android.settings.category", "com.oplus.settings.category.ia.strengthen_service");
        if (!TextUtils.isEmpty(null)) {
            bundle.putString("com.oplus.settings.visibility_uri", null);
        }
        String uri = new Uri.Builder().scheme("content").authority(authority).build().toString();
        bundle.putString("com.android.settings.keyhint", "sau_app_auto_update_enhanced_service");
        bundle.putString("com.android.settings.switch_uri", uri);
        return bundle;
    }

    public final boolean isSauSwitchOn() {
        // Only an exact value of 1 counts as on; an absent setting reads as 0 and so as off.
        if (Settings.System.getInt(context.getContentResolver(), "can_sau_app_auto_update", 0) == 1) {
            Logger.logC("SAUEnhancedSwitchController", "sau auto update switch on");
            return true;
        }
        Logger.logC("SAUEnhancedSwitchController", "sau auto update switch off");
        return false;
    }
}
